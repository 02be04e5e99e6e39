/*
 * Moves the player across the first level's map and checks the result through the player's fields.
 * The player is placed with put, moved with walk, hold or press, and the checks read the state
 * code, the flag bits, and posX and posY, which are 16.16 fixed point (row 9 is 9 << 16). settle()
 * is called before each check of state or position. The same put column can lead to different
 * moves: UP at 12.25 enters the niche, while UP at 12.75 steps up a row.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.Test;

// The player's movement on the level's map.
public class MoveTest
{
    static boolean facingLeft( )
    {
        // Bit 0 of flags marks facing left. Bit 3 (value 8) is the one set while hidden in a
        // niche.
        return (player( "flags") & 1) != 0;
    }

    @Test
    public void walkTurnAndTheViewFollows( )
    {
        play( );
        // The first step right opens a hint page (gameState 4), which is read away before walking
        // on.
        hold( RIGHT, "the hint", ( ) -> i( "gameState") == 4);
        readPages( );
        walk( RIGHT, 9);
        assertTrue( col( ) >= 9);
        assertTrue( i( "cameraX") > 0);
        hold( LEFT, "the turn", ( ) -> facingLeft( ));
        settle( );
        int x = player( "posX");
        walk( LEFT, 7);
        assertTrue( player( "posX") < x);
    }

    @Test
    public void stepUpCrouchCrawlThroughTheGapAndStandUp( )
    {
        play( );
        put( 21.5, 7, false);
        walk( RIGHT, 23);
        // Walking toward 23 stops at column 21. State 20 is taken by holding DOWN, and is the same
        // code seen after the ladder and after the pull-up.
        assertEquals( 21, col( ));
        hold( DOWN, 500);
        settle( );
        assertEquals( 20, player( "state"));
        walk( RIGHT, 24);
        assertTrue( col( ) >= 24);
        // UP at column 24 leaves state 20 in place. Further right, the walk stops at 26, where UP
        // returns the player to state 0.
        hold( UP, 500);
        settle( );
        assertEquals( 20, player( "state"));
        walk( RIGHT, 28);
        assertEquals( 26, col( ));
        hold( UP, 500);
        settle( );
        assertEquals( 0, player( "state"));

        put( 12.75, 10, false);
        press( UP);
        settle( );
        assertEquals( 20, player( "state"));
        // 9 << 16 is 589824, one row above the row 10 set by put, so UP here stepped up onto the
        // ledge.
        assertEquals( 9 << 16, player( "posY"));
    }

    @Test
    public void climbTheLadderUpAndDown( )
    {
        play( );
        put( 42.5, 10, false);
        hold( UP, "the top of the ladder", ( ) -> player( "state") == 20);
        settle( );
        // The ladder runs from row 10 up to row 6 (393216 in fixed point) and back down again.
        assertEquals( 6 << 16, player( "posY"));
        hold( DOWN, "the foot of the ladder", ( ) -> player( "state") == 0);
        settle( );
        assertEquals( 10 << 16, player( "posY"));
    }

    @Test
    public void hangFromAnEdgePullUpAndClimbDownAgain( )
    {
        play( );
        put( 16.5, 9, false);
        press( UP);
        settle( );
        // The sequence of states is: hang 18, pull-up 19, then 20 on row 7; climbing down goes 26
        // and back to 18; letting go goes 11, landing on row 9.
        assertEquals( 18, player( "state"));
        hold( UP, "the pull up", ( ) -> player( "state") == 19);
        settle( );
        assertEquals( 20, player( "state"));
        assertEquals( 7 << 16, player( "posY"));
        hold( DOWN, "the climb down", ( ) -> player( "state") == 26);
        settle( );
        assertEquals( 18, player( "state"));
        hold( DOWN, "the drop", ( ) -> player( "state") == 11);
        settle( );
        assertEquals( 9 << 16, player( "posY"));
    }

    @Test
    public void hideInANicheAndComeOut( )
    {
        play( );
        put( 12.25, 10, false);
        press( UP);
        settle( );
        assertEquals( 7, player( "state"));
        assertTrue( (player( "flags") & 8) != 0);
        press( DOWN);
        settle( );
        assertEquals( 0, player( "state"));
        assertEquals( 0, player( "flags") & 8);
    }
}
