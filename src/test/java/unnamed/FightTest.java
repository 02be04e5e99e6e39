/*
 * Plays the weapons, pickups, guards, camera, turret, mines and death through the keys, reading
 * the game's fields to check the results. pixel paints the current screen into an offscreen image
 * to check the status bar's colours.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// Weapons, pickups, guards, the camera, mines, dying.
public class FightTest
{
    // walks over the ammo, grenade and noise maker pickups
    static void pickUpWeapons( )
    {
        // Walking from 5.5 to column 8 crosses the ammo, grenade and noise maker at columns 6 to 8
        // but stops short of the medkit at 9.
        put( 5.5, 10, false);
        walk( RIGHT, 8);
    }

    @Test
    public void starCyclesTheWeaponsAndTheGunShootsAGuardThatLosesHealthAndDies( )
    {
        startToMenu( );
        typeInHelp( "EXOSKELETON");
        startGame( );
        press( STAR);
        assertEquals( 0, i( "selectedWeapon"));
        pickUpWeapons( );
        // Ammo is indexed by weapon: gun 12, grenade 3, noise maker 3. The value 7 has bits 0 to 2
        // set, one for each weapon.
        assertArrayEquals( new int[] { 12, 3, 3}, (int[]) get( "ammo"));
        assertEquals( 7, i( "unlockedWeapons"));
        for( int weapon : new int[] { 1, 2, 0})
        {
            press( STAR);
            assertEquals( weapon, i( "selectedWeapon"));
        }

        Object guard = actor( 251, 1);
        put( 36.5, 10, true);
        press( FIRE);
        assertEquals( 11, ((int[]) get( "ammo"))[ 0]);
        assertEquals( 2, field( guard, "hitPoints"));
        // The loop runs twice, with shots going 1 then 0. Each shot waits for settle so the player
        // is resting before FIRE.
        for( int shots = 2; --shots >= 0; )
        {
            settle( );
            press( FIRE);
        }
        assertTrue( field( guard, "hitPoints") <= 0);
        waitFor( "the guard to lie dead", ( ) -> field( guard, "state") == 2);
    }

    @Test
    public void grenadeFillsThePowerMeterThenExplodesHurtingThePlayerAndSettingOffTheMine( )
    {
        play( );
        pickUpWeapons( );
        press( STAR);
        put( 43.5, 10, false);
        // Fire is held until the throw is charging with holdTicks at least 2; letting go then
        // throws the grenade, which is actor 238 while it flies.
        hold( FIRE, "the power meter to fill", ( ) -> b( "holdingThrow") && i( "holdTicks") >= 2);
        waitFor( "the throw", ( ) -> !b( "holdingThrow"));
        assertEquals( 2, ((int[]) get( "ammo"))[ 1]);
        assertEquals( 1, actors( 238).size( ));
        waitFor( "the explosion", ( ) -> actors( 238).isEmpty( ));
        waitFor( "the mine to go off", ( ) -> actors( 245).isEmpty( ));
        // The grenade lands near the mine at column 44, beside the player at 43.5, and the blasts
        // take health to 0.
        assertEquals( 0, i( "health"));
    }

    @Test
    public void noiseMakerTurnsTheGuardsInReach( )
    {
        startToMenu( );
        typeInHelp( "EXOSKELETON");
        startGame( );
        pickUpWeapons( );
        press( STAR);
        // Two STAR presses go from weapon 0 to 2, the noise maker.
        press( STAR);
        Object guard = actor( 251, 1);
        assertEquals( 0, field( guard, "flags") & 1);
        put( 31.5, 10, false);
        press( FIRE);
        waitFor( "the noise", ( ) -> actors( 238).isEmpty( ) && (field( guard, "flags") & 1) != 0);
    }

    @Test
    public void pickupsAddAmmoWeaponsAndHealthUpToTheirMaximums( )
    {
        play( );
        put( 20.5, 4, false);
        type( "ARMOURY");
        pickUpWeapons( );
        assertArrayEquals( new int[] { 24, 9, 9}, (int[]) get( "ammo"));
        // After ARMOURY the walk fills ammo to 24, 9, 9, yet all four pickup subtypes are still
        // present. Subtype 3 is the medkit.
        assertEquals( 4, actors( 246).size( ));

        put( 36.0, 10, true);
        waitFor( "a guard's shot", ( ) -> i( "health") < 5);
        put( 9.5, 10, false);
        waitFor( "the medkit", ( ) -> actor( 246, 3) == null);
        assertEquals( 5, i( "health"));
        assertEquals( 3, actors( 246).size( ));
    }

    // the colour of a pixel of the screen the game paints now
    static int pixel( int x, int y) throws Exception
    {
        // The screen lock keeps a tick from running while paintState draws. The alpha byte is
        // masked off before the colour is returned.
        Image image = Image.createImage( 128, 160);
        synchronized( get( "screen"))
        {
            midlet.getClass( ).getMethod( "paintState", Graphics.class).invoke( null, image.getGraphics( ));
        }
        int[] rgb = new int[ 1];
        image.getRGB( rgb, 0, 1, x, y, 1, 1);
        return rgb[ 0] & 0xffffff;
    }

    static boolean red( int rgb)
    {
        return near( 0xff1100, rgb);
    }

    // the display keeps fewer bits a colour
    static boolean near( int expected, int rgb)
    {
        // Each 8-bit channel may differ by up to 16. For example, 0xf01000 passes as 0xff1100,
        // since red is off by 15, green by 1 and blue by 0.
        for( int shift = 0; shift < 24; shift += 8 )
            if( Math.abs( (expected >> shift & 0xff) - (rgb >> shift & 0xff)) > 16)
                return false;
        return true;
    }

    @Test
    public void statusBarShowsHealthTheWeaponIconAndItsAmmo( ) throws Exception
    {
        play( );
        pickUpWeapons( );
        // These colours are PackGenerator's: 0xff1100 is the health half of a5, 0xffdd00 the ammo
        // frame, 0x33cc33 the grenade and 0xffffff the digit glyphs.
        assertTrue( red( pixel( 35, 152)));
        assertTrue( near( 0xffdd00, pixel( 110, 152)));
        assertTrue( near( 0xffffff, pixel( 117, 152)));
        press( STAR);
        assertTrue( near( 0x33cc33, pixel( 110, 152)));

        put( 36.0, 10, true);
        waitFor( "a guard's shot", ( ) -> i( "health") < 5);
        assertTrue( red( pixel( 3, 152)));
        // After a hit, x 3 stays red while x 35 does not, so the health bar has shrunk from its
        // right end.
        assertTrue( !red( pixel( 35, 152)));
    }

    @Test
    public void guardsPatrolAndShootThePlayerTheySee( )
    {
        play( );
        Object patrol = actor( 251, 3);
        int x = field( patrol, "posX");
        waitFor( "the patrol to walk", ( ) -> field( patrol, "posX") != x);
        put( 36.0, 10, true);
        waitFor( "a guard's shot", ( ) -> i( "health") < 5);

        // a line shorter than a tile, left into the right side of the block, and a line of no length
        synchronized( get( "screen"))
        {
            // The values are 16.16 coordinates (16384 is 0.25 and 49152 is 0.75), so the line runs
            // left along y 8.5 from x 31.25 to 30.75. Row 8 is solid up to column 30, so the hit
            // lands on that tile's right edge, 31 << 16. The lock keeps a tick from overwriting
            // hitX before it is read.
            assertEquals( true, call( "lineHitsSolid", 31 << 16 | 16384, 8 << 16 | 32768, 30 << 16 | 49152, 8 << 16 | 32768));
            assertEquals( 31 << 16, i( "hitX"));
        }
        // A line of no length at open cell (10, 3) hits nothing.
        assertEquals( false, call( "lineHitsSolid", 10 << 16, 3 << 16, 10 << 16, 3 << 16));
    }

    @Test
    public void cameraSeesThePlayerAndCallsAGuard( )
    {
        play( );
        Object camera = actors( 241).get( 0);
        int guards = actors( 251).size( );
        // At (49, 6) the player is below and left of the camera at (50, 3). The called guard
        // appears at the camera's x, 3 rows lower.
        put( 49.0, 6, false);
        waitFor( "the called guard", ( ) -> actors( 251).size( ) == guards + 1);
        List<Object> called = actors( 251);
        Object guard = called.get( called.size( ) - 1);
        assertEquals( field( camera, "posX"), field( guard, "posX"));
        assertEquals( field( camera, "posY") + (3 << 16), field( guard, "posY"));
    }

    @Test
    public void turretSeesThePlayerAndFires( )
    {
        play( );
        // In level order the second type-241 actor is the turret at (53, 7).
        Object turret = actors( 241).get( 1);
        put( 50.5, 10, false);
        waitFor( "the turret's fire", ( ) -> field( turret, "state") == 1 && i( "health") < 5);
    }

    @Test
    public void checkpointThenTheMineKillsAndTheLevelRestartsThere( )
    {
        play( );
        put( 32.5, 10, false);
        // 32 << 16 | 1 << 15 is 32.5 in 16.16, the spot where the player stood when touching the
        // column-32 checkpoint.
        assertEquals( 32 << 16 | 1 << 15, i( "startX"));
        put( 44.5, 10, false);
        waitFor( "the mine to go off", ( ) -> actors( 245).isEmpty( ));
        waitFor( "the death animation", ( ) -> player( "state") == 28);
        assertEquals( 0, i( "health"));
        waitFor( "the restart", ( ) -> i( "gameState") == 7);
        // Here gameState 7 is the restart. Play resumes at the checkpoint with full health and the
        // mine put back.
        waitFor( "play", ( ) -> i( "gameState") == 6 && i( "stateCode") == 2);
        assertEquals( 32 << 16 | 1 << 15, player( "posX"));
        assertEquals( 10 << 16, player( "posY"));
        assertEquals( 5, i( "health"));
        assertNotEquals( 0, actors( 245).size( ));
    }
}
