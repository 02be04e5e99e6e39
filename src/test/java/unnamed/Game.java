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

    // starts the MIDlet and a new game, and reads the level's intro pages to the start of play
    static void play( )
    {
        startToMenu( );
        startGame( );
    }

    // selects Start in the main menu and reads the intro pages
    static void startGame( )
    {
        press( FIRE);
        waitFor( "the intro pages", ( ) -> i( "gameState") == 4);
        readPages( );
    }

    // presses Next on every page, through any loading, until play goes on
    static void readPages( )
    {
        waitFor( "play", ( ) -> {
            if( i( "gameState") == 4 && i( "stateCode") == 2)
                press( LEFT_SOFT);
            return i( "gameState") == 6 && i( "stateCode") == 2;
        });
    }

    // holds a key down until the condition holds, then lets it go
    static void hold( int key, String what, BooleanSupplier condition)
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess( ).getDisplayAccess( );
        display.keyPressed( key);
        try {
            waitFor( what, condition);
        } finally {
            display.keyReleased( key);
        }
    }

    // holds a key down for a while
    static void hold( int key, long ms)
    {
        long end = System.currentTimeMillis( ) + ms;
        hold( key, "the time", ( ) -> System.currentTimeMillis( ) > end);
    }

    // a field of the player
    static int player( String name)
    {
        return field( get( "playerActor"), name);
    }

    static int field( Object actor, String name)
    {
        try {
            return actor.getClass( ).getField( name).getInt( actor);
        } catch( ReflectiveOperationException e) {
            throw new AssertionError( e);
        }
    }

    static int col( )
    {
        return player( "posX") >> 16;
    }

    // holds a key until the player reaches the column or stops, then waits for the step to end
    static void walk( int key, int column)
    {
        int[] last = { 0, 0};
        hold( key, "column " + column, ( ) -> {
            sleep( 80);
            int x = player( "posX");
            last[ 1] = x == last[ 0] ? last[ 1] + 1 : 0;
            last[ 0] = x;
            return last[ 1] > 4 || (key == RIGHT ? col( ) >= column : col( ) <= column) || i( "gameState") != 6;
        });
        if( i( "gameState") == 6)
            settle( );
    }

    // waits until the player has been in one of its resting states for a tick
    static void settle( )
    {
        waitFor( "the player to settle", ( ) -> {
            int state = player( "state");
            return (state == 0 || state == 7 || state == 14 || state == 18 || state == 20) && player( "stateTimer") > 1;
        });
    }

    // puts the player, feet on the given row, facing left or right, between two ticks
    static void put( double x, int row, boolean left)
    {
        Object actor = get( "playerActor");
        synchronized( get( "screen"))
        {
            try {
                actor.getClass( ).getMethod( "setFacing", boolean.class).invoke( actor, left);
                for( String name : new String[] { "posX", "posY", "velocityX", "velocityY"})
                    actor.getClass( ).getField( name).setInt( actor, name.equals( "posX") ? (int) (x * 65536) : name.equals( "posY") ? row << 16 : 0);
            } catch( ReflectiveOperationException e) {
                throw new AssertionError( e);
            }
        }
        sleep( 300);
    }

    // the actors of a kind, in the order the level lists them
    static java.util.List<Object> actors( int kind)
    {
        java.util.List<Object> found = new java.util.ArrayList<>( );
        Object[] actors = (Object[]) get( "actors");
        for( int i = 0; i < actors.length; i++ )
            if( actors[ i] != null && field( actors[ i], "kind") == kind)
                found.add( actors[ i]);
        return found;
    }

    // the first actor of a kind and subtype (guards are all 251 and pickups 246, by subtype)
    static Object actor( int kind, int kindIndex)
    {
        for( Object actor : actors( kind))
            if( field( actor, "kindIndex") == kindIndex)
                return actor;
        return null;
    }

    // types a word in Help, where none of its keys does more than flip a page, and goes back to the main menu;
    // the '1' first clears what the fire key that opened Help began
    static void typeInHelp( String word)
    {
        press( DOWN);
        press( DOWN);
        press( FIRE);
        waitFor( "Help", ( ) -> menuOwner( ) == 2);
        press( 49);
        type( word);
        waitFor( "the message to end", ( ) -> i( "cheatTimer") == 0);
        press( RIGHT_SOFT);
        waitFor( "the main menu", ( ) -> menuOwner( ) == 0);
        press( UP);
        press( UP);
    }

    static void press( int key)
    {
        waitFor( "the menu to settle", ( ) -> i( "menuTimer") == 0 && i( "listScrollPos") == i( "listSelected") << 16);
        DisplayAccess display = MIDletBridge.getMIDletAccess( ).getDisplayAccess( );
        display.keyPressed( key);
        display.keyReleased( key);
        sleep( 200);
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

    // calls a static method of the MIDlet by name, between two ticks
    static Object call( String name, Object... args)
    {
        synchronized( get( "screen"))
        {
            try {
                for( java.lang.reflect.Method method : midlet.getClass( ).getDeclaredMethods( ))
                    if( method.getName( ).equals( name))
                    {
                        method.setAccessible( true);
                        return method.invoke( null, args);
                    }
            } catch( ReflectiveOperationException e) {
                throw new AssertionError( e);
            }
        }
        throw new AssertionError( "no method " + name);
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
