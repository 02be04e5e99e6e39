/*
 * Drives the running MIDlet through whole levels with the static helpers from Game, and checks the
 * result by reading its fields by name: gameState, stateCode and menuOwner codes, the page texts
 * and the saved progress. Each test begins from play() or from startToMenu(). The level-list tests
 * first type JETPACK in Help and press FIRE to open the list. reachTheExit() is shared by the exit
 * test and the last-level test, and both then wait for the same end-of-level pages. restart() sits
 * between steps that must survive a new start of the MIDlet, such as the saved level.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

// The jobs around a level: starting it, pausing, leaving and resuming, finishing it, the cheats in play.
public class LevelTest
{
    // walks into the exit, at the end of the upper platform
    static void reachTheExit( )
    {
        put( 53.5, 6, false);
        walk( RIGHT, 55);
        // gameState 4 is the same code the other tests wait for on the intro, pause and hint
        // pages, so arriving at the exit is seen only through the end pages opening.
        waitFor( "the end-of-level pages", ( ) -> i( "gameState") == 4);
    }

    @Test
    public void startListsUnlockedLevelsLoadsShowsIntroAndPlaysThenAsksBeforeANewGame( ) throws Exception
    {
        startToMenu( );
        // a one-cell map with a tile number above 127
        byte[] types = new byte[ 256];
        // The only non-zero entry is at index 200, and (byte) 200 is -56 in Java. mapTypes[0] can
        // therefore be 3 only if the reader treats the tile number as 0 to 255 before using it as
        // an index into tileTypes.
        types[ 200] = 3;
        // getField finds only public fields, and the null receiver works only because tileTypes is
        // static.
        midlet.getClass( ).getField( "tileTypes").set( null, types);
        call( "readMapData", new DataInputStream( new ByteArrayInputStream( new byte[] { 0, 1, 0, 1, (byte) 200})));
        assertEquals( 3, ((byte[]) get( "mapTypes"))[ 0]);

        typeInHelp( "JETPACK");
        press( FIRE);
        waitFor( "the level list", ( ) -> menuOwner( ) == 5);
        // With JETPACK typed in Help, the list holds eight level labels.
        assertEquals( 8, ((String[]) get( "listLabels")).length);
        assertEquals( 37, selectedValue( ));
        // Six UP presses take the value from 37 to 31, one step per press.
        for( int n = 6; --n >= 0; ) press( UP);
        assertEquals( 31, selectedValue( ));
        press( FIRE);
        waitFor( "the loading bar with the level's name", ( ) -> i( "stateCode") == 1 && get( "loadingLines") != null
                && "Lookout point".equals( ((String[]) get( "loadingLines"))[ 0]));
        waitFor( "the intro pages", ( ) -> i( "gameState") == 4);
        assertEquals( 0, i( "textIconId"));
        readPages( );
        assertEquals( 1, i( "selectedLevel"));

        // From a running level, RIGHT_SOFT leads to the main menu, where Resume is now the first
        // label. Its second item asks before a new game, and LEFT_SOFT on that prompt goes on to
        // the level list.
        press( RIGHT_SOFT);
        waitFor( "the main menu", ( ) -> menuOwner( ) == 0);
        assertEquals( "Resume", ((String[]) get( "listLabels"))[ 0]);
        press( DOWN);
        press( FIRE);
        waitFor( "Are you sure you want to start a new game?", ( ) -> menuOwner( ) == 4);
        press( LEFT_SOFT);
        waitFor( "the level list", ( ) -> menuOwner( ) == 5);
    }

    @Test
    public void poundAndHidingPauseAndNextResumes( ) throws Exception
    {
        play( );
        // POUND pauses at once, without a wait: the pause appears as gameState 4 with the single
        // page "Paused".
        press( POUND);
        assertEquals( 4, i( "gameState"));
        assertArrayEquals( new String[] { "Paused"}, (String[]) get( "sliderTexts"));
        readPages( );

        Object screen = get( "screen");
        // hideNotify and showNotify are called by reflection as the platform would call them.
        // Afterwards the game must still show the same pause page rather than resume play.
        screen.getClass( ).getMethod( "hideNotify").invoke( screen);
        screen.getClass( ).getMethod( "showNotify").invoke( screen);
        assertEquals( 4, i( "gameState"));
        assertArrayEquals( new String[] { "Paused"}, (String[]) get( "sliderTexts"));
        readPages( );
    }

    @Test
    public void rightSoftKeyGoesToTheMenuResumeReturnsAndAfterARestartLoadsTheSavedLevel( )
    {
        play( );
        put( 9.5, 10, false);
        int x = player( "posX");
        press( RIGHT_SOFT);
        waitFor( "the main menu", ( ) -> menuOwner( ) == 0);
        press( FIRE);
        // menuOwner 8, stateCode 2 and a menuTimer of 0 together mark play running again, with
        // gameState 6. An unchanged posX shows the level was resumed, not reloaded.
        waitFor( "play", ( ) -> menuOwner( ) == 8 && i( "stateCode") == 2 && i( "menuTimer") == 0);
        assertEquals( 6, i( "gameState"));
        assertEquals( x, player( "posX"));

        restart( );
        press( RIGHT_SOFT);
        waitFor( "the main menu", ( ) -> menuOwner( ) == 0);
        assertEquals( "Resume", ((String[]) get( "listLabels"))[ 0]);
        press( FIRE);
        // After a restart, Resume first shows the shutdown notice (menuOwner 10), and LEFT_SOFT
        // then loads the saved level from its intro pages.
        waitFor( "the shutdown notice", ( ) -> menuOwner( ) == 10);
        press( LEFT_SOFT);
        waitFor( "the intro pages", ( ) -> i( "gameState") == 4);
        readPages( );
        assertEquals( 0, i( "selectedLevel"));
        // 2 << 16 | 1 << 15 is 131072 + 32768 = 163840, which is 2.5 in 16.16 fixed point. This is
        // level 0's start column, not the 9.5 set before the restart.
        assertEquals( 2 << 16 | 1 << 15, player( "posX"));
    }

    @Test
    public void exitShowsTheEndPagesLoadsTheNextLevelAndSavesTheProgress( )
    {
        play( );
        reachTheExit( );
        assertTrue( ((String[]) get( "sliderTexts"))[ 0].startsWith( "VV: This is ancient!"));
        readPages( );
        assertEquals( 1, i( "selectedLevel"));

        // Both savedLevel and currentLevel are 1 after the restart, so finishing level 0 was
        // stored.
        restart( );
        assertEquals( 1, i( "savedLevel"));
        assertEquals( 1, i( "currentLevel"));
    }

    @Test
    public void afterTheLastLevelTheWinPageThenTheMainMenu( )
    {
        startToMenu( );
        typeInHelp( "JETPACK");
        press( FIRE);
        waitFor( "the level list", ( ) -> menuOwner( ) == 5);
        // Index 7 is the last of the eight listed levels.
        startGame( );
        assertEquals( 7, i( "selectedLevel"));
        reachTheExit( );
        // The number of end pages is not fixed here, so LEFT_SOFT is pressed until the win page
        // (menuOwner 9) opens. One more press leaves that page.
        while( menuOwner( ) != 9)
            press( LEFT_SOFT);
        press( LEFT_SOFT);
        waitFor( "the main menu", ( ) -> menuOwner( ) == 0);
        // After the win, savedLevel is reset to -1.
        assertEquals( -1, i( "savedLevel"));
    }

    @Test
    public void cheatsInPlayGiveAllWeaponsStopDamageAndEndTheLevel( )
    {
        play( );
        put( 20.5, 4, false);
        type( "ARMOURY");
        // ARMOURY is cheat 3. unlockedWeapons 7 is binary 111, so three weapon bits are set,
        // matching the three ammo slots filled to 24, 9 and 9.
        assertEquals( 3, i( "cheatIndex"));
        assertArrayEquals( new int[] { 24, 9, 9}, (int[]) get( "ammo"));
        assertEquals( 7, i( "unlockedWeapons"));
        waitFor( "the message to end", ( ) -> i( "cheatTimer") == 0);

        type( "EXOSKELETON");
        assertTrue( ((boolean[]) get( "cheatEnabled"))[ 0]);
        waitFor( "the message to end", ( ) -> i( "cheatTimer") == 0);
        // This spot is near actor type 245, the mine. The test waits until no such actor is left,
        // then waits 500 ms so any damage would be applied. Health is still 5, so EXOSKELETON
        // blocks the blast.
        put( 44.5, 10, false);
        waitFor( "the mine to go off", ( ) -> actors( 245).isEmpty( ));
        sleep( 500);
        assertEquals( 5, i( "health"));

        settle( );
        // COPPERFIELD ends the level on the spot, opening the same first end page as walking into
        // the exit.
        type( "COPPERFIELD");
        waitFor( "the end-of-level pages", ( ) -> i( "gameState") == 4);
        assertTrue( ((String[]) get( "sliderTexts"))[ 0].startsWith( "VV: This is ancient!"));
    }
}
