package unnamed;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the game in MicroEmulator, in this JVM, and plays it through its keys (NOTES.md, section 5).
final class Game
{
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, STAR = 42, POUND = 35;
    static final int LEFT_SOFT = -202, RIGHT_SOFT = -203;

    static MIDlet midlet;

    // starts the MIDlet with no record stores
    static void start( )
    {
        File[] stores = new File( System.getProperty( "user.home"), ".microemulator/suite-null").listFiles( );
        for( int i = 0; stores != null && i < stores.length; i++ )
            stores[ i].delete( );
        restart( );
    }

    // starts the MIDlet again, with the record stores as they are, and waits for "Enable sound?"
    static void restart( )
    {
        MIDlet previous = MIDletBridge.getCurrentMIDlet( );
        Headless.main( new String[] { "--rms", "file", "unnamed.PrometheusMidlet"});
        waitFor( "the MIDlet", ( ) -> MIDletBridge.getCurrentMIDlet( ) != previous);
        midlet = MIDletBridge.getCurrentMIDlet( );
        waitFor( "the sound prompt", ( ) -> menuOwner( ) == 6);
    }

    // answers the sound prompt and waits for the main menu
    static void startToMenu( )
    {
        start( );
        press( RIGHT_SOFT);
        waitFor( "the main menu", ( ) -> menuOwner( ) == 0);
    }

    static void press( int key)
    {
        waitFor( "the menu to settle", ( ) -> i( "menuTimer") == 0 && i( "listScrollPos") == i( "listSelected") << 16);
        DisplayAccess display = MIDletBridge.getMIDletAccess( ).getDisplayAccess( );
        display.keyPressed( key);
        sleep( 100);
        display.keyReleased( key);
        sleep( 100);
    }

    // types a word on the keypad, as the cheat codes are typed
    static void type( String word)
    {
        for( char ch : word.toCharArray( ))
            press( keyFor( ch));
    }

    private static int keyFor( char ch)
    {
        String[] keys = { "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
        for( int i = 0; i < keys.length; i++ )
            if( keys[ i].indexOf( ch) != -1)
                return 50 + i;
        throw new IllegalArgumentException( "" + ch);
    }

    // the owner of the menu on top: 0 main, 1 settings, 2 help, 3 about, 4 new game, 5 levels, 6 sound, 7 quit, 8 play, 9 won, 10 shutdown notice
    static int menuOwner( )
    {
        int[] stack = (int[]) get( "menuStack");
        int slot = stack[ 1] != -1 ? stack[ 1] : stack[ 0];
        return slot == -1 ? -1 : ((int[]) get( "slotOwner"))[ slot];
    }

    // the value of the selected line of the list on screen
    static int selectedValue( )
    {
        int[] values = (int[]) get( "listValues");
        return values[ Math.floorMod( i( "listSelected"), values.length)];
    }

    static Object get( String name)
    {
        try {
            Field field = midlet.getClass( ).getDeclaredField( name);
            field.setAccessible( true);
            return field.get( null);
        } catch( ReflectiveOperationException e) {
            throw new AssertionError( e);
        }
    }

    static int i( String name)
    {
        return ((Number) get( name)).intValue( );
    }

    static boolean b( String name)
    {
        return (Boolean) get( name);
    }

    static void waitFor( String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis( ) + 20000;
        while( !condition.getAsBoolean( ))
        {
            if( System.currentTimeMillis( ) > end)
                fail( "timed out waiting for " + what);
            sleep( 20);
        }
    }

    static void sleep( long ms)
    {
        try {
            Thread.sleep( ms);
        } catch( InterruptedException e) {
            throw new AssertionError( e);
        }
    }
}
