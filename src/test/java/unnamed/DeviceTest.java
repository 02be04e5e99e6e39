/*
 * Drives the level's terminal, lift and hint through the keys, using the Game helpers, and reads
 * the game's static fields and actor fields to check each step. Field values stand for states:
 * gameState 4 is the page reader, 5 the code game, 6 play, and 8 and 9 the view turning to each
 * device.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.Test;

// The terminal, the devices of its group, the lift, the hint.
public class DeviceTest
{
    // types the digits the code game shows until it ends
    static void crack( )
    {
        // Each press sends key 48 plus the digit on show, which is that digit's key code
        // (codeDigit 7 gives 55, the '7' key). It goes on until the code game ends or codeOutcome
        // turns nonzero.
        waitFor( "the code game", ( ) -> i( "gameState") == 5);
        while( i( "gameState") == 5 && i( "codeOutcome") == 0)
            press( 48 + i( "codeDigit"));
    }

    @Test
    public void terminalCodeGameSwitchesItsDevicesOneAfterAnotherWhileTheViewShowsEach( )
    {
        play( );
        Object barrier = actors( 243).get( 0);
        Object lift = actors( 244).get( 0);
        put( 20.5, 7, false);
        press( FIRE);
        crack( );
        waitFor( "the view on the first device", ( ) -> i( "gameState") == 8);
        // The lift is switched first; the barrier still reads 0 while the view rests on the lift.
        waitFor( "the view on the lift", ( ) -> get( "focusActor") == lift && i( "gameState") == 9);
        assertEquals( 1, field( lift, "state"));
        assertEquals( 0, field( barrier, "state"));
        waitFor( "the view on the barrier", ( ) -> get( "focusActor") == barrier && i( "gameState") == 9);
        assertEquals( 1, field( barrier, "state"));
        waitFor( "play", ( ) -> i( "gameState") == 6);
        assertEquals( 1, field( actors( 242).get( 0), "state"));
        hold( DOWN, 500);
        // Column 28 lies past the barrier at column 27, so reaching it shows the barrier no longer
        // blocks the way.
        walk( RIGHT, 28);
        assertEquals( 28, col( ));
    }

    @Test
    public void failingTheCodeReturnsToPlayAndAUsedTerminalSwitchesAtOnce( )
    {
        play( );
        Object barrier = actors( 243).get( 0);
        put( 20.5, 7, false);
        press( FIRE);
        waitFor( "the code game", ( ) -> i( "gameState") == 5);
        // This presses the digit one above the shown one, with 9 wrapping to 0, so the code is
        // always wrong.
        press( 48 + (i( "codeDigit") + 1) % 10);
        waitFor( "play", ( ) -> i( "gameState") == 6);
        assertEquals( 0, field( barrier, "state"));
        assertEquals( 0, field( actors( 242).get( 0), "state"));

        settle( );
        press( FIRE);
        crack( );
        waitFor( "play", ( ) -> i( "gameState") == 6);
        assertEquals( 1, field( barrier, "state"));
        settle( );
        press( FIRE);
        // There is no wait here: with a used terminal, FIRE starts no code game and flips the
        // barrier back at once.
        assertEquals( 6, i( "gameState"));
        assertEquals( 0, field( barrier, "state"));
    }

    @Test
    public void fireOnTheLiftMovesIt( )
    {
        play( );
        Object lift = actors( 244).get( 0);
        put( 47.5, 6, false);
        settle( );
        press( FIRE);
        waitFor( "the lift to go down", ( ) -> field( lift, "state") == 1);
        waitFor( "the lift to stop", ( ) -> field( lift, "state") == 0);
        // Positions are 16.16 fixed point, so 10 << 16 is row 10, the lift's lower stop. The
        // player rides down with it.
        assertEquals( 10 << 16, field( lift, "posY"));
        assertEquals( 10 << 16, player( "posY"));
    }

    @Test
    public void hintShowsItsPages( )
    {
        play( );
        hold( RIGHT, "the hint", ( ) -> i( "gameState") == 4);
        assertTrue( ((String[]) get( "sliderTexts"))[ 0].startsWith( "VV: Well, let's have a look"));
        readPages( );
        // PackGenerator lists three type-250 actors, so two left means the hint went away once its
        // pages were read.
        assertTrue( actors( 250).size( ) == 2);
    }
}
