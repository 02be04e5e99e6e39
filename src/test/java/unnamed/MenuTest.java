/*
 * Starts the MIDlet in the emulator through the Game helpers, drives its menus with key presses,
 * and identifies each screen by its menuOwner code: 0 main, 1 Settings, 2 Help, 3 About, 7 the
 * quit prompt. start() stops at the sound prompt. startToMenu() gets past it, and afterwards both
 * audio modes read 0, as after answering no. The settings, help and cheat checks read listLabels,
 * sliderIndex, cheatIndex and cheatEnabled directly after each press, with no wait between.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The jobs of the menus, played from the start of the MIDlet.
public class MenuTest
{
    @Test
    public void soundPromptYesSetsMusicAndSfxThenMainMenu( )
    {
        start( );
        // LEFT_SOFT answers yes to the sound prompt. By the order none, music, sfx used in the
        // settings test, the menu gets mode 1 (music) and the game gets mode 2 (sfx).
        press( LEFT_SOFT);
        waitFor( "the main menu", ( ) -> menuOwner( ) == 0);
        assertEquals( 1, i( "menuAudioMode"));
        assertEquals( 2, i( "audioMode"));
        assertArrayEquals( new String[] { "Start", "Settings", "Help", "About", "Quit"}, (String[]) get( "listLabels"));
    }

    @Test
    public void soundPromptNoSetsNone( )
    {
        startToMenu( );
        assertEquals( 0, i( "menuAudioMode"));
        assertEquals( 0, i( "audioMode"));
    }

    @Test
    public void upDownMoveTheSelectionAndFireSelects( )
    {
        startToMenu( );
        // Selected values are not list positions: Start is 1, Settings 2 and Help 4. The back
        // presses in the Help test confirm this, since they return 4 for Help and 5 for About.
        assertEquals( 1, selectedValue( ));
        press( DOWN);
        press( DOWN);
        assertEquals( 4, selectedValue( ));
        press( UP);
        assertEquals( 2, selectedValue( ));
        press( FIRE);
        waitFor( "Settings", ( ) -> menuOwner( ) == 1);
    }

    @Test
    public void settingsCycleAndVibraIsKeptForTheNextStart( )
    {
        startToMenu( );
        press( DOWN);
        press( FIRE);
        waitFor( "Settings", ( ) -> menuOwner( ) == 1);
        // Index 0 is the starting "none". Each FIRE moves one step through the modes and wraps
        // back to none after three presses.
        String[] modes = { "none", "music", "sfx", "none"};
        for( int n = 1; n <= 3; n++ )
        {
            press( FIRE);
            assertEquals( "Menu: " + modes[ n], ((String[]) get( "listLabels"))[ 0]);
        }
        press( DOWN);
        for( int n = 1; n <= 3; n++ )
        {
            press( FIRE);
            assertEquals( "In game: " + modes[ n], ((String[]) get( "listLabels"))[ 1]);
        }
        press( DOWN);
        // Vibra starts on, and one FIRE turns it off. Back at the main menu, Settings (2) is still
        // selected. After restart() vibra is still off, so the setting was stored.
        assertTrue( b( "vibrateOn"));
        press( FIRE);
        assertEquals( "Vibra: off", ((String[]) get( "listLabels"))[ 2]);
        press( RIGHT_SOFT);
        waitFor( "the main menu", ( ) -> menuOwner( ) == 0);
        assertEquals( 2, selectedValue( ));

        restart( );
        assertFalse( b( "vibrateOn"));
    }

    @Test
    public void helpAndAboutFlipPagesAndBackSelectsTheirItem( )
    {
        startToMenu( );
        press( DOWN);
        press( DOWN);
        press( FIRE);
        waitFor( "Help", ( ) -> menuOwner( ) == 2);
        // LEFT on page 0 wraps to page 2, so Help has three pages. RIGHT wraps back to 0, and FIRE
        // also moves forward one page.
        press( LEFT);
        assertEquals( 2, i( "sliderIndex"));
        press( RIGHT);
        assertEquals( 0, i( "sliderIndex"));
        press( FIRE);
        assertEquals( 1, i( "sliderIndex"));
        press( RIGHT_SOFT);
        waitFor( "the main menu", ( ) -> menuOwner( ) == 0);
        assertEquals( 4, selectedValue( ));

        press( DOWN);
        press( FIRE);
        waitFor( "About", ( ) -> menuOwner( ) == 3);
        press( FIRE);
        press( FIRE);
        // Two FIRE presses bring About back to page 0, so About has two pages.
        assertEquals( 0, i( "sliderIndex"));
        press( RIGHT_SOFT);
        waitFor( "the main menu", ( ) -> menuOwner( ) == 0);
        assertEquals( 5, selectedValue( ));
    }

    @Test
    public void quitAsksAndYesEndsTheMidlet( )
    {
        startToMenu( );
        press( RIGHT_SOFT);
        waitFor( "Really quit?", ( ) -> menuOwner( ) == 7);
        // On the quit prompt, RIGHT_SOFT answers no and LEFT_SOFT answers yes. After a yes, the
        // emulator's current MIDlet is no longer the one the test started.
        press( RIGHT_SOFT);
        waitFor( "the main menu", ( ) -> menuOwner( ) == 0);
        press( RIGHT_SOFT);
        waitFor( "Really quit?", ( ) -> menuOwner( ) == 7);
        press( LEFT_SOFT);
        waitFor( "the MIDlet to end", ( ) -> MIDletBridge.getCurrentMIDlet( ) != midlet);
        assertNotSame( midlet, MIDletBridge.getCurrentMIDlet( ));
    }

    @Test
    public void cheatWordsShowTheirMessageAndToggle( )
    {
        startToMenu( );
        press( DOWN);
        press( DOWN);
        press( FIRE);
        waitFor( "Help", ( ) -> menuOwner( ) == 2);
        // cheatIndex holds the last word recognised: EXOSKELETON is 0 and JETPACK is 1. Typing a
        // word again flips its cheatEnabled entry back off.
        type( "EXOSKELETON");
        assertEquals( 0, i( "cheatIndex"));
        assertTrue( ((boolean[]) get( "cheatEnabled"))[ 0]);
        waitFor( "the message to end", ( ) -> i( "cheatTimer") == 0);
        type( "JETPACK");
        assertEquals( 1, i( "cheatIndex"));
        assertTrue( ((boolean[]) get( "cheatEnabled"))[ 1]);
        waitFor( "the message to end", ( ) -> i( "cheatTimer") == 0);
        type( "EXOSKELETON");
        assertFalse( ((boolean[]) get( "cheatEnabled"))[ 0]);
    }
}
