/*
 * runs the whole game as one MIDlet whose state lives in static fields: resources are found
 * through a code-indexed path table and cached in fixed slots (code minus a per-kind offset), a
 * ring of queued events loads them one per update while a load screen is shown, and a two-entry
 * menu stack then draws, ticks and routes keys to typed menu slots. The in-game view is itself a
 * menu slot of type 1, which ticks the gameState machine, the actors, the tile map and the 16.16
 * fixed-point camera and collision code. startGame must run first: it builds the GameScreen, marks
 * the menu stack empty, reads the saved level and queues the intro events. The public static
 * paintState, updateState, handleKey and handleSoftKey entry points dispatch on the load/menu
 * state, and progress and the vibration setting persist in two record stores.
 */
package unnamed;

import platform.Platform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * every game field is static, so the instance only registers itself with Platform and serves as
 * the MIDlet for Display lookups and exit.
 */
public final class PrometheusMidlet extends MIDlet
{
    /**
     * registers with Platform as soon as the MIDlet is constructed, before any lifecycle call
     * reaches this class.
     */
    public PrometheusMidlet( ) { Platform.midlet = this; }

    /**
     * set by the first startGame call; quitGame and vibrate read it, so both depend on startGame
     * having run.
     */
    public static PrometheusMidlet instance;
    /**
     * null until the first startGame; once set, later startGame calls only show and resume it
     * instead of rebuilding the game.
     */
    public static GameScreen screen;
    private boolean started;

    public void setInstance( )
    {
        instance = this;
    }

    /**
     * the first call builds everything and starts the screen; any later call (for example after a
     * pause) just makes the existing screen current again and resumes it.
     */
    public void startGame( )
    {
        if( !this.started)
        {
            this.started = true;

            setInstance( );
        }
        if( screen == null)
        {
            screen = new GameScreen( );

            // must come before any slot is allocated, since it marks both menu stack entries empty
            // with -1 and measures the menu font to size list rows.
            initMenus( );

            // reads currentLevel and savedLevel now so hasContinue is already correct when the
            // main menu is built later.
            loadSaveGame( );
            // only queues events; queueEvent switches the state to 1 so the following ticks run
            // the loader and paint the splash.
            startIntro( );

            // the screen is made current before its start call so painting begins on a visible
            // display.
            Platform.show( Display.getDisplay( this), screen);

            screen.start( );
            return;
        }

        Platform.show( Display.getDisplay( this), screen);
        screen.resume( );
    }

    /**
     * defers to Platform.engine; the game setup itself lives in startGame.
     */
    public void startApp( )
    {
        Platform.engine.start( );
    }

    /**
     * pausing is skipped until startGame has created the screen.
     */
    public final void pauseApp( )
    {
        if( screen != null)
            GameScreen.pause( );
    }

    /**
     * all players are stopped and released before the MIDlet is destroyed.
     */
    private static void quitGame( )
    {
        stopSounds( );

        instance.destroyApp( false);

        Platform.exit( );
    }

    /**
     * stopping the screen is guarded because destroyApp can arrive before startGame has run.
     */
    public final void destroyApp( boolean unconditional)
    {
        if( screen != null)
            screen.stop( );

        Platform.exit( );
    }

    /**
     * 1 while the event queue is loading resources, 2 when menus or play are active; queueEvent
     * and dispatchQueued switch it.
     */
    private static int stateCode;

    /**
     * a running cheat message overrides the stored state with 3, which suspends key handling and
     * updates while the message is painted.
     */
    private static int currentState( )
    {
        if( cheatActive( ))
            return 3;
        return stateCode;
    }

    private static void setState( int state) { stateCode = state; }

    public static final void paintState( Graphics g)
    {
        // state 3 paints only the cheat message; drawCheatMessage counts cheatTimer down, so state
        // 3 ends after 12 paints.
        switch( currentState( ))
        {
        case 1: drawLoadScreen( g); break;
        case 2: drawMenus( g); break;
        case 3: drawCheatMessage( g); break;
        }
    }

    public static final void handleKey( int key)
    {
        // keys are ignored while loading and while a cheat message shows.
        if( currentState( ) == 2)
        {
            // cheat letters are tracked first but the same key still reaches the menus afterwards.
            trackCheatKeys( key);
            routeMenuInput( key);
        }
    }

    public static final void updateState( )
    {
        // state 1 dispatches one queued event per update; state 2 ticks the menu stack and then
        // plays at most one queued sound effect.
        switch( currentState( ))
        {
        case 1: tickEventQueue( ); break;
        case 2:
            tickMenus( );
            tickSound( );
            break;
        }
    }

    /**
     * soft keys act only on menus, and tryMenuAction also ignores them while a fade runs.
     */
    public static final void handleSoftKey( int key)
    {
        if( currentState( ) == 2)
            tryMenuAction( key);
    }

    /**
     * layout by image slot: [0..9] the first four bytes of the image data (0 means not loaded),
     * [10..19] width, [20..29] height.
     */
    private static int[] imageSizes = new int[30];

    /**
     * image slots equal image codes because every image accessor uses an offset of 0.
     */
    private static Image[] images = new Image[10];

    /**
     * copies the common prefix; any added tail stays zero and a shorter length truncates.
     */
    private static int[] resizeIntArray( int[] array, int newLength)
    {
        int[] newArray = new int[newLength];
        System.arraycopy( array, 0, newArray, 0, Math.min( array.length, newLength));
        return newArray;
    }

    /**
     * used to snapshot and restore ammo, so the backup and the live array are separate arrays.
     */
    private static int[] cloneIntArray( int[] items)
    {
        return resizeIntArray( items, items.length);
    }

    /**
     * returns the same array so a fill can be chained into an assignment.
     */
    private static int[] fillInts( int[] items, int value)
    {
        for( int i = items.length; --i >= 0; ) items[ i] = value;
        return items;
    }

    private static void drawRegion( Graphics graphics, Image image, int x, int y, int width, int height, int transform, int offsetX, int offsetY, int anchor)
    {
        graphics.drawRegion( image, x, y, width, height, transform, offsetX, offsetY, anchor);
    }

    private static void fillRect( Graphics graphics, int x, int y, int width, int height, int color)
    {
        graphics.setColor( color);
        graphics.fillRect( x, y, width, height);
    }

    /**
     * the size entries are written only after createImage succeeded; a decode failure throws out
     * to loadImageResource, leaving the slot unchanged.
     */
    private static final void loadImage( int index, byte[] bytes, int imageOffset, int imageLength)
    {
        images[ index] = createImage( bytes, imageOffset, imageLength);

        imageSizes[ 10 + index] = images[ index].getWidth( );
        imageSizes[ 20 + index] = images[ index].getHeight( );
    }

    // the stream starts with the image header word, which is put back in front of the data
    private static final void loadImageFromStream( int index, InputStream stream) throws IOException
    {
        // the header word doubles as the loaded marker that ensureImage tests, so any nonzero
        // header counts as loaded.
        imageSizes[ 0 + index] = readInt( stream);

        // readInt already consumed four bytes, so the full image bytes are rebuilt by putting them
        // back in front of the remainder.
        byte[] imageRaw = readAllBytes( stream);
        byte[] imageData = new byte[ 4 + imageRaw.length];

        System.arraycopy( imageRaw, 0, imageData, 4, imageRaw.length);

        // writes the word back big-endian, the same order readInt assembled it in.
        imageData[ 0] = (byte) (( imageSizes[ 0 + index] & 0xff000000) >> 24);
        imageData[ 1] = (byte) (( imageSizes[ 0 + index] & 0xff0000) >> 16);
        imageData[ 2] = (byte) (( imageSizes[ 0 + index] & 0xff00) >> 8);
        imageData[ 3] = (byte) (( imageSizes[ 0 + index] & 0xff) >> 0);

        loadImage( index, imageData, 0, imageData.length);
    }

    /**
     * any exception, from a missing resource to an undecodable image, is swallowed and leaves the
     * slot as it was, so ensureImage retries on its next call.
     */
    private static final void loadImageResource( int index, int imageCode)
    {
        try {
            InputStream stream = openResourceStream( imageCode);
            loadImageFromStream( index, stream);
            stream.close( );
        } catch (Exception e){ return; }
    }

    /**
     * loads even when the slot is already filled, unlike ensureImage; loadTileSheet relies on this
     * to get the slot index back.
     */
    private static int loadImageAt( int code)
    {
        int slot = code - 0;
        loadImageResource( slot, code);
        return slot;
    }

    /**
     * -1 is accepted and ignored; clearing the header makes ensureImage reload on next use.
     */
    private static void unloadImage( int index)
    {
        if( index != -1)
        {
            imageSizes[ 0 + index] = 0;
            images[ index] = null;
        }
    }

    /**
     * valid only after a successful load; an unloaded slot reports 0.
     */
    public static final int imageWidth( int code)
    {
        return imageSizes[ 10 + code];
    }

    public static final int imageHeight( int code)
    {
        return imageSizes[ 20 + code];
    }

    private static Image getImage( int code)
    {
        return images[ code];
    }

    /**
     * both paths draw the whole image: the listed header words go through Graphics.drawImage, any
     * other header through drawRegion over the full stored width and height with no transform.
     */
    private static void drawImage( int code, Graphics g, int x, int y, int anchor)
    {
        // the header words of PNG and JPEG data
        if( imageSizes[ 0 + code] != 0x89504e47 && imageSizes[ 0 + code] != 0xffd8ffe0 &&
            imageSizes[ 0 + code] != -1)
        {
            drawImageRegion( code, g, 0, 0, imageSizes[ 10 + code], imageSizes[ 20 + code], x, y, anchor);
            return;
        }
        g.drawImage( getImage( code), x, y, anchor);
    }

    /**
     * copies the source rectangle x, y, width, height to offsetX, offsetY with no transform.
     */
    public static final void drawImageRegion( int code, Graphics graphics, int x, int y,
            int width, int height, int offsetX, int offsetY, int anchor)
    {
        drawImageRegion( code, graphics, x, y, width, height, 0, offsetX, offsetY, anchor);
    }

    private static void drawImageRegion( int code, Graphics graphics, int x, int y, int width,
            int height, int transform, int offsetX, int offsetY, int anchor)
    {
        drawRegion( graphics, getImage( code), x, y, width, height, transform, offsetX, offsetY, anchor);
    }

    /**
     * lazy loader used throughout drawing; a failed load leaves the header at 0, so every later
     * call tries again.
     */
    public static final int ensureImage( int code)
    {
        int slot = code - 0;

        if( imageSizes[ 0 + slot] == 0)
            loadImageResource( slot, code);

        return slot;
    }

    private static void releaseImage( int code)
    {
        unloadImage( code - 0);
    }

    /**
     * layout by font slot: [0..1] type (0 not loaded, -1 system Font, -3 bitmap font from a frame
     * set), [2..3] spacing between glyphs, [4..5] baseline, [6..7] frame set slot of the glyphs.
     */
    private static int[] fontMetrics = new int[8];

    /**
     * per-glyph advance widths indexed by glyph index; null means every glyph is as wide as the
     * frame set's base width.
     */
    private static final byte[][] fontWidths = new byte[2][];

    /**
     * maps a character code minus 32 to a glyph index; null means the glyph index is the code
     * minus 32 itself.
     */
    private static final byte[][] fontCharIndex = new byte[2][];

    private static final Font[] fonts = new Font[2];

    /**
     * the spacing is what two spaces measure beyond twice one space, i.e. the extra gap Font adds
     * between glyphs; with "  " at 6 and ' ' at 3 it is 0.
     */
    private static void loadFont( int index, int face, int style, int size)
    {
        fonts[ index] = Font.getFont( face, style, size);

        // drawText and measureString use this spacing only for bitmap fonts; for the system font
        // it is read by wrapText.
        fontMetrics[ 2 + index] = fonts[ index].stringWidth( "  ") - 2 * fonts[ index].charWidth( ' ');
        fontMetrics[ 0 + index] = -1;
        fontMetrics[ 4 + index] = fonts[ index].getBaselinePosition( );
    }

    /**
     * the glyph frame set is loaded synchronously here, and type -3 is written last so the font is
     * marked loaded only after its tables are in place.
     */
    private static void setFontTable( int index, int frameCode, int spacing, int baseline,
            byte[] widths, byte[] charIndex)
    {
        fontMetrics[ 2 + index] = spacing;
        fontMetrics[ 4 + index] = baseline;
        fontWidths[ index] = widths;
        fontCharIndex[ index] = charIndex;

        fontMetrics[ 6 + index] = requireFrameSet( frameCode);

        fontMetrics[ 0 + index] = -3;
    }

    /**
     * when the resource opens, the stream is closed and nothing is loaded; only when
     * openResourceStream returns null does loadFontFallback build the font, and an exception
     * leaves the type at 0 so ensureFont tries again.
     */
    private static final void ensureTextFont( int index, int code)
    {
        try {
            InputStream stream;

            if(( stream = openResourceStream( code)) != null)
            {
                stream.close( );
                return;
            }
            loadFontFallback( index, code);
        } catch (Exception e){ return; }
    }

    /**
     * reads the type before clearing it, because only a bitmap font owns a frame set that has to
     * be released too.
     */
    private static void releaseFont( int index)
    {
        int type = fontMetrics[ 0 + index];
        fontMetrics[ 0 + index] = 0;

        fonts[ index] = null;

        if( type == -3)
            unloadFrameSet( fontMetrics[ 6 + index]);
    }

    /**
     * fixed glyph width of a bitmap font without a width table, taken from the frame set's base
     * width.
     */
    private static final int fontWidth( int index)
    {
        return frameBaseWidth( fontMetrics[ 6 + index]);
    }

    private static final int fontCharHeight( int index)
    {
        return frameBaseHeight( fontMetrics[ 6 + index]);
    }

    /**
     * system fonts defer to Font.stringWidth; bitmap fonts without widths use length times the
     * fixed width; otherwise glyph widths are summed plus spacing between neighbours, so "AB" with
     * widths 5 and 6 and spacing 1 measures 12.
     */
    private static int measureString( int index, String str)
    {
        if( fontMetrics[ 0 + index] == -1)
            return fonts[ index].stringWidth( str);
        if( fontWidths[ index] == null)
            return str.length( ) * fontWidth( index);

        // counts the gaps between characters, one fewer than the length, so an empty string yields
        // minus one spacing.
        int width = (str.length( ) - 1) * fontMetrics[ 2 + index];

        for( int i = str.length( ); --i >= 0; )
            width += measureChar( index, str.charAt( i));

        return width;
    }

    /**
     * unmapped characters measure 0, matching drawText, which skips them without advancing.
     */
    private static int measureChar( int index, char ch)
    {
        if( fontMetrics[ 0 + index] == -1)
            return fonts[ index].charWidth( ch);
        if( fontWidths[ index] == null)
            return fontWidth( index);

        int charIndex;
        if(( charIndex = charIndex( index, ch)) != -1)
            return fontWidths[ index][ charIndex];
        return 0;
    }

    /**
     * bitmap fonts take the base height of their glyph frame set.
     */
    private static int fontHeight( int index)
    {
        if( fontMetrics[ 0 + index] == -1)
            return fonts[ index].getHeight( );
        return fontCharHeight( index);
    }

    private static int fontSpacing( int index)
    {
        return fontMetrics[ 2 + index];
    }

    private static int fontBaseline( int index)
    {
        return fontMetrics[ 4 + index];
    }

    /**
     * without a table, space maps to 0 and 'A' to 33; with a table, codes outside its range give
     * -1, and any character below space gives -1 in both cases.
     */
    private static final int charIndex( int index, char ch)
    {
        int charCode = ch - 32;
        if( fontCharIndex[ index] != null)
        {
            if( charCode >= 0 && charCode < fontCharIndex[ index].length)
                return fontCharIndex[ index][ charCode];
            return -1;
        }
        if( charCode >= 0)
            return charCode;
        return -1;
    }

    /**
     * system fonts are drawn by Graphics.drawString; bitmap fonts apply the anchor by hand and
     * draw one frame per glyph from the top-left.
     */
    private static void drawText( int index, Graphics graphics, String str, int x, int y, int anchor)
    {
        if( fontMetrics[ 0 + index] == -1)
        {
            // drawString does not accept VCENTER (2), so it is turned into TOP (0x10) after moving
            // y up by half the font height; a 12 pixel font moves y up 6.
            if(( anchor & 2) != 0)
            {
                y -= fontHeight( index) >> 1;
                anchor = anchor & ~2 | 0x10;
            }

            graphics.setFont( fonts[ index]);
            graphics.drawString( str, x, y, anchor);
            return;
        }

        // RIGHT (8) shifts by the full width, HCENTER (1) by half.
        if(( anchor & 8) != 0)
            x -= measureString( index, str);
        else if(( anchor & 1) != 0)
            x -= measureString( index, str) >> 1;

        // BOTTOM (0x20), BASELINE (0x40) and VCENTER (2) move y up so glyph frames can be drawn
        // from their top edge.
        if(( anchor & 0x20) != 0)
            y -= fontHeight( index);
        else if(( anchor & 0x40) != 0)
            y -= fontBaseline( index);
        else if(( anchor & 2) != 0)
            y -= fontHeight( index) >> 1;

        int length = str.length( );
        for( int i = 0; i < length; i++ )
        {
            int charIndex;
            if(( charIndex = charIndex( index, str.charAt( i))) != -1)
            {
                // the glyph index is used as the frame index in the font's frame set.
                drawFrame( fontMetrics[ 6 + index], graphics, charIndex, x, y);

                x += fontMetrics[ 2 + index];
                // advance is spacing plus the glyph width, or plus the fixed width when the font
                // has no width table.
                x += fontWidths[ index] == null ? fontWidth( index) : fontWidths[ index][ charIndex];
            }
        }
    }

    /**
     * font codes 27 and 28 map to slots 0 and 1; loading happens only while the slot type is 0.
     */
    private static int ensureFont( int code)
    {
        int slot = code - 27;
        if( fontMetrics[ 0 + slot] == 0)
            ensureTextFont( slot, code);
        return slot;
    }

    private static void unloadFont( int code)
    {
        releaseFont( code - 27);
    }

    /**
     * assembles four bytes big-endian, the first byte ending up highest.
     */
    private static int readInt( InputStream stream) throws IOException
    {
        return ( stream.read( ) & 0xff) << 24
                | ( stream.read( ) & 0xff) << 16
                | ( stream.read( ) & 0xff) << 8
                | stream.read( ) & 0xff;
    }

    private static Image createImage( byte[] imageData, int imageOffset, int imageLength)
    {
        return Image.createImage( imageData, imageOffset, imageLength);
    }

    /**
     * values are 16.16 fixed point; clearing the low half floors toward negative infinity for
     * negative values too.
     */
    public static final int floorFixed( int value) { return value & 0xffff0000; }

    /**
     * rounds up to the next whole unit: 1.25 (0x14000) becomes 0x20000, while an exact 0x20000
     * stays.
     */
    public static final int ceilFixed( int value) { return value + 65536 - 1 & 0xffff0000; }

    /**
     * the long product keeps the 32 fractional bits before shifting back; 1.5 times 2.0 is 0x18000
     * * 0x20000 >> 16 = 0x30000.
     */
    private static int mulFixed( int a, int b) { return (int) ((long) a * b >> 16); }

    /**
     * b of zero throws ArithmeticException; lineIntersectParam checks its denominator first.
     */
    private static int divFixed( int a, int b) { return (int) (((long) a << 16) / b); }

    /**
     * t is 16.16 where 65536 returns b; lerpFixed(0, 32, 0x8000) is 16.
     */
    public static final int lerpFixed( int a, int b, int t)
    {
        return a + (int) ((long) (b - a) * t >> 16);
    }

    /**
     * per sound slot: 0 not loaded or not MIDI, 1 MIDI with a Player created.
     */
    private static final byte[] soundType = new byte[14];

    /**
     * sound slots 0..13 hold Player objects for sound codes 39..52.
     */
    private static final Object[] players = new Object[14];

    /**
     * the slot whose player was started last; -1 after stopSound stopped it or after a switch.
     */
    private static int currentSound;

    /**
     * a failure leaves the slot null; startSound then fails quietly on the cast or call.
     */
    private static final void loadPlayer( int index, int code, String type)
    {
        try {
            Player player = Manager.createPlayer( openResourceStream( code), type);
            players[ index] = player;
        } catch (Exception e){ return; }
    }

    // 0x4d546864 is the "MThd" header of a MIDI file
    private static byte isMidiStream( InputStream stream) throws IOException
    {
        if( new DataInputStream( stream).readInt( ) == 0x4d546864)
            return 1;
        return 0;
    }

    /**
     * the resource is opened twice, once to probe the header and once for the player, and only
     * MIDI data gets a player; other data keeps type 0 and is probed again on every ensureSound.
     */
    private static void loadSoundInfo( int index, int code)
    {
        try {
            byte type = isMidiStream( openResourceStream( code));

            if( type == 1)
                loadPlayer( index, code, "audio/midi");
            soundType[ index] = type;
        } catch (Exception e){ return; }
    }

    /**
     * stop, deallocate and close each run in one try, so a failure skips the rest, but the slot
     * and its type are cleared regardless.
     */
    private static void unloadPlayer( int index)
    {
        if( players[ index] != null)
        {
            try {
                Player player = (Player) players[ index];

                player.stop( );
                player.deallocate( );
                player.close( );
            } catch (Exception e){}
        }
        players[ index] = null;

        soundType[ index] = 0;
    }

    /**
     * a different player that is still playing is stopped and deallocated first, so at most one
     * sound plays; the requested player is then stopped to rewind, given its loop count (-1 loops
     * forever) and started.
     */
    private static final void startSound( int index, int count)
    {
        try {
            // each step has its own catch so a device that rejects one call still reaches the
            // next.
            if( currentSound >= 0 && players[ currentSound] != null && index != currentSound)
            {
                try {
                    ( (Player) players[ currentSound]).stop( );
                } catch (Exception e){}
                try {
                    ( (Player) players[ currentSound]).deallocate( );
                } catch (Exception e){}
                currentSound = -1;
            }

            try {
                ( (Player) players[ index]).stop( );
            } catch (Exception e){}
            try {
                ( (Player) players[ index]).setLoopCount( count);
            } catch (Exception e){}

            ( (Player) players[ index]).start( );
            // only reached when start succeeded; if the slot holds no player the outer catch ends
            // the call here.
            currentSound = index;
        } catch (Exception e){ return; }
    }

    private static void playSoundLoops( int index, int count)
    {
        startSound( index, count);
    }

    private static void playSound( int index)
    {
        playSoundLoops( index, 1);
    }

    /**
     * deallocates as well as stops, so the next start has to prefetch again.
     */
    private static void stopSound( int index)
    {
        if( players[ index] != null)
        {
            try {
                ( (Player) players[ index]).stop( );
                ( (Player) players[ index]).deallocate( );
            } catch (Exception e){}
        }
        // clears the marker so startSound will not try to stop this slot again.
        if( currentSound == index)
            currentSound = -1;
    }

    public static final void stopSounds( )
    {
        // walks every slot, loaded or not, since stopSound skips empty ones.
        for( int i = 14; --i >= 0; ) stopSound( i);
    }

    private static int ensureSound( int code)
    {
        // sound codes 39..52 map to slots 0..13.
        int slot = code - 39;

        if( soundType[ slot] == 0)
            loadSoundInfo( slot, code);

        return slot;
    }

    private static void unloadSound( int code)
    {
        unloadPlayer( code - 39);
    }

    /**
     * per table, two shorts per sequence: [2s] its frame count and [2s+1] its start offset into
     * the matching animFrames array.
     */
    private static final short[][] animSequences = new short[6][];

    /**
     * flat list of frame indices shared by all sequences of a table.
     */
    private static final byte[][] animFrames = new byte[6][];

    /**
     * format: unsigned short sequence count, unsigned short frame byte count, 2 unsigned shorts
     * per sequence, then the frame bytes.
     */
    private static final void readAnimTable( int index, InputStream stream) throws IOException
    {
        DataInputStream dataInputStream = new DataInputStream( stream);

        animSequences[ index] = new short[ dataInputStream.readUnsignedShort( ) << 1];
        animFrames[ index] = new byte[ dataInputStream.readUnsignedShort( )];

        for( int i = 0; i < animSequences[ index].length; i++ ) animSequences[ index][ i] = (short) dataInputStream.readUnsignedShort( );

        dataInputStream.readFully( animFrames[ index]);
    }

    private static final void loadAnimTableResource( int index, int code)
    {
        try {
            InputStream stream = openResourceStream( code);
            readAnimTable( index, stream);

            stream.close( );
        } catch (Exception e){ return; }
    }

    private static void unloadAnimTable( int index)
    {
        animSequences[ index] = null;
        animFrames[ index] = null;
    }

    public static final int sequenceLength( int code, int sequence)
    {
        // frame count of the sequence from its first short.
        return animSequences[ code][ sequence << 1];
    }

    public static final int sequenceFrame( int code, int sequence, int frame)
    {
        // sequence 2 starting at offset 10 gives frame 3 from animFrames[13].
        return animFrames[ code][ animSequences[ code][ ( sequence << 1) + 1] + frame];
    }

    /**
     * animation table codes 21..26 map to slots 0..5; the null sequence array marks an unloaded
     * slot.
     */
    public static final int ensureAnimTable( int code)
    {
        int slot = code - 21;

        if( animSequences[ slot] == null)
            loadAnimTableResource( slot, code);

        return slot;
    }

    private static void releaseAnimTable( int code)
    {
        unloadAnimTable( code - 21);
    }

    /**
     * layout by frame set slot: [0..10] the first word of the resource (0 not loaded), [11..21]
     * base width, [22..32] base height.
     */
    private static final int[] frameOffsets = new int[44];

    /**
     * four shorts per frame: width, height, then the hotspot x and y offsets subtracted when
     * drawing.
     */
    private static final short[][] frameRects = new short[11][];

    /**
     * one tag word per block appended by readFrameSet.
     */
    private static final int[][] frameTags = new int[11][];

    /**
     * decoded frame images, grown block by block when a resource holds several blocks.
     */
    private static final Image[][] frames = new Image[11][];

    /**
     * appends frameCount frames; the first block allocates the arrays, later blocks copy them into
     * longer arrays so earlier frames keep their indices.
     */
    private static final void readFrameSet( int index, DataInputStream stream, int frameCount) throws IOException
    {
        int oldFrameCount = frames[ index] != null ? frames[ index].length : 0;
        int oldRectCount = frameRects[ index] != null ? frameRects[ index].length : 0;
        int oldTagCount = frameTags[ index] != null ? frameTags[ index].length : 0;

        if( frames[ index] == null)
        {
            frames[ index] = new Image[ frameCount];
            frameRects[ index] = new short[ frameCount << 2];

            frameTags[ index] = new int[ 1];
        }
        else
        {
            Image[] newFrames = new Image[ oldFrameCount + frameCount];
            System.arraycopy( frames[ index], 0, newFrames, 0, oldFrameCount);
            frames[ index] = newFrames;

            short[] newRects = new short[ oldRectCount + (frameCount << 2)];
            System.arraycopy( frameRects[ index], 0, newRects, 0, oldRectCount);
            frameRects[ index] = newRects;

            int[] newTags = new int[ oldTagCount + 1];
            System.arraycopy( frameTags[ index], 0, newTags, 0, oldTagCount);

            frameTags[ index] = newTags;
        }

        // the block's tag word is stored in the slot past the previous tags.
        frameTags[ index][ oldTagCount] = stream.readInt( );

        for( int i = 0; i < frameCount; i++ )
        {
            // hotspot offsets are signed bytes, so a frame may sit left of or above its anchor
            // point.
            frameRects[ index][ oldRectCount + (i << 2) + 2] = (short) stream.readByte( );
            frameRects[ index][ oldRectCount + (i << 2) + 3] = (short) stream.readByte( );

            // each frame is an int length followed by that many bytes of image data.
            byte[] imgData = new byte[ stream.readInt( )];
            stream.readFully( imgData);

            frames[ index][ oldFrameCount + i] = createImage( imgData, 0, imgData.length);

            // width and height come from the decoded image, not from the data stream.
            frameRects[ index][ oldRectCount + (i << 2) + 0] = (short) frames[ index][ oldFrameCount + i].getWidth( );

            frameRects[ index][ oldRectCount + (i << 2) + 1] = (short) frames[ index][ oldFrameCount + i].getHeight( );
        }
    }

    /**
     * the frame count read here applies to every block; base width and height give the frame set's
     * nominal box used for mirrored offsets and font metrics.
     */
    private static final void readFrameHeader( int index, InputStream stream) throws IOException
    {
        DataInputStream dataInputStream = new DataInputStream( stream);
        int frameCount = dataInputStream.readUnsignedShort( );
        frameOffsets[ 11 + index] = dataInputStream.readUnsignedShort( );
        frameOffsets[ 22 + index] = dataInputStream.readUnsignedShort( );

        // each chunk with this tag holds another block of frames
        while( dataInputStream.readInt( ) == 0x46444154)
            readFrameSet( index, dataInputStream, frameCount);
    }

    /**
     * the first word is stored before parsing, so drawFrame can tell a parsed frame set by it;
     * when the stream ends after the last block, readInt throws and the catch keeps the blocks
     * read so far.
     */
    private static final void loadFrameSetResource( int index, int code)
    {
        try {
            InputStream stream = openResourceStream( code);

            frameOffsets[ 0 + index] = readInt( stream);
            if( frameOffsets[ 0 + index] == 0x53505233)
                readFrameHeader( index, stream);

            stream.close( );
        } catch( Exception e)
        {
            return;
        }
    }

    /**
     * loads without checking whether the slot is filled; setFontTable uses it to load its glyphs
     * immediately. Frame set codes 10..20 map to slots 0..10.
     */
    private static int requireFrameSet( int code)
    {
        int slot = code - 10;

        loadFrameSetResource( slot, code);

        return slot;
    }

    private static void unloadFrameSet( int index)
    {
        frameOffsets[ 0 + index] = 0;

        frameRects[ index] = null;
        frames[ index] = null;

        frameTags[ index] = null;
    }

    /**
     * a parsed frame set draws the frame unrotated with its hotspot at x, y and anchor 20
     * (TOP|LEFT); any other header goes through the transforming path with transform 0.
     */
    public static final void drawFrame( int code, Graphics graphics, int frameIndex, int x, int y)
    {
        if( frameOffsets[ 0 + code] == 0x53505233)
        {
            int drawX = x - frameRects[ code][ ( frameIndex << 2) + 2];
            int drawY = y - frameRects[ code][ ( frameIndex << 2) + 3];

            graphics.drawImage( frames[ code][ frameIndex], drawX, drawY, 20);
            return;
        }
        drawFrameScaled( code, graphics, frameIndex, x, y, 0);
    }

    /**
     * drawRegion applies the Sprite transform, and the offsets move the hotspot to where the
     * transformed frame puts it.
     */
    public static final void drawFrameScaled( int code, Graphics graphics, int frameIndex, int x, int y,
            int transform)
    {
        int drawX = x - frameDrawX( code, frameIndex, transform);
        int drawY = y - frameDrawY( code, frameIndex, transform);

        drawRegion( graphics, frames[ code][ frameIndex], 0, 0, frames[ code][ frameIndex].getWidth( ), frames[ code][ frameIndex].getHeight( ), transform, drawX, drawY, 20);
    }

    /**
     * Sprite transforms 4..7 (the 90 and 270 degree ones) swap width and height.
     */
    public static final int frameDrawWidth( int code, int frameIndex, int transform)
    {
        switch( transform)
        {
        case 4:
        case 5:
        case 6:
        case 7:
            return frameRects[ code][ ( frameIndex << 2) + 1];
        default:
            return frameRects[ code][ ( frameIndex << 2) + 0];
        }
    }

    public static final int frameDrawHeight( int code, int frameIndex, int transform)
    {
        switch( transform)
        {
        case 4:
        case 5:
        case 6:
        case 7:
            return frameRects[ code][ ( frameIndex << 2) + 0];
        default:
            return frameRects[ code][ ( frameIndex << 2) + 1];
        }
    }

    /**
     * for transforms 2 and 3 the x offset is mirrored inside the base box: base width 20, frame
     * width 10, offset 4 gives -(20 - 10 + 4) = -14.
     */
    public static final int frameDrawX( int code, int frameIndex, int transform)
    {
        short x = frameRects[ code][ ( frameIndex << 2) + 2];
        short y = frameRects[ code][ ( frameIndex << 2) + 3];
        short width = frameRects[ code][ ( frameIndex << 2) + 0];
        short height = frameRects[ code][ ( frameIndex << 2) + 1];
        switch( transform)
        {
        case 2:
        case 3:
            return -(frameOffsets[ 11 + code] - width + x);
        // rotating transforms take the x offset from the stored y offset and, for 5 and 7, mirror
        // it against the base height.
        case 4:
        case 6:
            return y;
        case 5:
        case 7:
            return -(frameOffsets[ 22 + code] - height + y);
        default:
            return x;
        }
    }

    /**
     * the vertical counterpart of frameDrawX: 1 and 3 mirror against the base height, 6 and 7 take
     * the mirrored x offset against the base width.
     */
    public static final int frameDrawY( int code, int frameIndex, int transform)
    {
        short x = frameRects[ code][ ( frameIndex << 2) + 2];
        short y = frameRects[ code][ ( frameIndex << 2) + 3];
        short width = frameRects[ code][ ( frameIndex << 2) + 0];
        short height = frameRects[ code][ ( frameIndex << 2) + 1];
        switch( transform)
        {
        case 1:
        case 3:
            return -(frameOffsets[ 22 + code] - height + y);
        case 4:
        case 5:
            return x;
        case 6:
        case 7:
            return -(frameOffsets[ 11 + code] - width + x);
        default:
            return y;
        }
    }

    public static final int frameBaseWidth( int code)
    {
        return frameOffsets[ 11 + code];
    }

    /**
     * width of the base box after the transform; frameSizeRotated is its height.
     */
    public static final int frameSizeFor( int code, int transform)
    {
        switch( transform)
        {
        case 4:
        case 5:
        case 6:
        case 7:
            return frameOffsets[ 22 + code];
        default:
            return frameOffsets[ 11 + code];
        }
    }

    public static final int frameBaseHeight( int code)
    {
        return frameOffsets[ 22 + code];
    }

    public static final int frameSizeRotated( int code, int transform)
    {
        switch( transform)
        {
        case 4:
        case 5:
        case 6:
        case 7:
            return frameOffsets[ 11 + code];
        default:
            return frameOffsets[ 22 + code];
        }
    }

    /**
     * lazy counterpart of requireFrameSet: loads only while the header word is 0.
     */
    public static final int ensureFrameSet( int code)
    {
        int slot = code - 10;

        if( frameOffsets[ 0 + slot] == 0)
            loadFrameSetResource( slot, code);

        return slot;
    }

    private static void releaseFrameSet( int code)
    {
        unloadFrameSet( code - 10);
    }

    /**
     * the part count is the delimiter count plus one; consecutive delimiters give empty strings,
     * while a trailing delimiter leaves the last element null, so "a\nb\n" becomes ["a", "b",
     * null] and "" becomes [null].
     */
    private static String[] splitText( String str, char ch)
    {
        int partCount = 1;

        for( int i = str.length( ); --i >= 0; ) if( str.charAt( i) == ch) partCount++;

        String[] parts = new String[ partCount];
        int lastIndex = 0;
        int partIndex = 0;
        // stops once lastIndex reaches the end, which is why a trailing delimiter produces no
        // empty last part.
        while( lastIndex < str.length( ))
        {
            int index;
            if(( index = str.indexOf( ch, lastIndex)) == -1)
            {
                parts[ partIndex] = str.substring( lastIndex);
                break;
            }

            parts[ partIndex] = str.substring( lastIndex, index);

            lastIndex = index + 1;
            partIndex++;
        }

        return parts;
    }

    /**
     * a multi-character delimiter is first turned into NUL and then split on, so "A\n\nB" with
     * "\n\n" gives ["A", "B"]; a NUL already in the text also splits.
     */
    private static String[] splitByDelimiter( String str, String delimiter)
    {
        return splitText( replaceAll( str, delimiter, "\0"), '\0');
    }

    /**
     * greedy wrapping: words are separated by any whitespace, joined with single spaces, and a
     * word wider than maxWidth is cut one character at a time until it fits, the rest continuing
     * as the next word.
     */
    private static final String wrapText( String str, int fontIndex, int maxWidth)
    {
        StringBuffer buffer = new StringBuffer( str.length( ));
        int spacing = fontSpacing( fontIndex);

        int lineWidth = 0;
        int end;
        for( int start = 0; start < str.length( ); start = end)
        {
            // skips leading whitespace, so runs of spaces collapse into one separator.
            for( ; start < str.length( ) && " \t\n\r".indexOf( str.charAt( start)) != -1; start++ );

            if(( end = indexOfAny( str, " \t\n\r", start)) == -1)
                end = str.length( );

            String word;
            int width;
            // shortens the candidate from the right until it fits the whole line width.
            while( true)
            {
                word = str.substring( start, end);
                if(( width = measureString( fontIndex, word)) <= maxWidth)
                    break;
                end--;
            }

            // a joining space costs its own width plus spacing on both sides; with lineWidth 90,
            // space 3, spacing 1 and a 10 pixel word in 100, 90 + 5 + 10 exceeds it and the word
            // starts a new line.
            int extra = lineWidth > 0 ? measureChar( fontIndex, ' ') + 2 * spacing : 0;

            if( lineWidth + extra + width > maxWidth)
            {
                buffer.append( '\n');
                lineWidth = 0;
            }

            if( lineWidth > 0)
            {
                buffer.append( ' ');
                lineWidth += extra;
            }

            buffer.append( word);
            lineWidth += width;
        }
        return buffer.toString( );
    }

    /**
     * each newline-separated paragraph is wrapped on its own and the newline kept, so "A\nB"
     * becomes wrapText("A") + "\n" + wrapText("B").
     */
    private static String wrapParagraphs( String str, int fontIndex, int maxWidth)
    {
        StringBuffer buffer = new StringBuffer( str.length( ));
        int start = 0;
        // the <= bound also runs once for the empty paragraph after a trailing newline.
        while( start <= str.length( ))
        {
            int end;
            if(( end = str.indexOf( '\n', start)) == -1)
                end = str.length( );

            buffer.append( wrapText( str.substring( start, end), fontIndex, maxWidth));

            if( end < str.length( ))
                buffer.append( str.charAt( end));
            start = end + 1;
        }
        return buffer.toString( );
    }

    /**
     * takes the smallest position found for any of the given characters at or after fromIndex, or
     * -1 when none lies before the end.
     */
    private static int indexOfAny( String str, String chars, int fromIndex)
    {
        int first = str.length( );

        for( int i = chars.length( ); --i >= 0; )
        {
            int charIndex;

            if(( charIndex = str.indexOf( chars.charAt( i), fromIndex)) > 0)
                first = Math.min( charIndex, first);
        }
        if( first < str.length( ))
            return first;
        return -1;
    }

    /**
     * replaces left to right recursively and never rescans inserted text, so replaceAll("a%%b",
     * "%%", "%") gives "a%b".
     */
    private static String replaceAll( String str, String search, String replacement)
    {
        int index;

        if(( index = str.indexOf( search)) < 0)
            return str;
        return new StringBuffer( ).append( str.substring( 0, index)).append( replacement).append( replaceAll( str.substring( index + search.length( )), search, replacement)).toString( );
    }

    /**
     * prepends fill characters up to the length; padLeft("7", 2, '0') is "07", and longer strings
     * come back unchanged.
     */
    private static String padLeft( String str, int length, char ch)
    {
        StringBuffer buffer = new StringBuffer( length);

        for( int i = length - str.length( ); --i >= 0; ) buffer.append( ch);

        return buffer.append( str).toString( );
    }

    /**
     * "%%" collapses before "%1" is substituted, and the argument is inserted last, so a "%1"
     * inside it stays literal.
     */
    private static String formatText( String format, String arg)
    {
        return replaceAll( replaceAll( format, "%%", "%"), "%1", arg);
    }

    /**
     * tile grid sizes per tile sheet slot 0..4, i.e. sheet codes 5..9.
     */
    public static final int[] tileSheetRows = {6, 5, 1, 2, 1};

    public static final int[] tileSheetCols = {7, 8, 4, 2, 2};

    /**
     * layout by sheet slot: [0..4] first word of the image resource (0 not loaded), [5..9]
     * columns, [10..14] rows, [15..19] tile width, [20..24] tile height, [25..29] image slot.
     */
    private static final int[] tileSheetInfo = new int[30];

    /**
     * tile size is the image size divided by the grid: a 112 pixel wide image with 7 columns has
     * 16 pixel tiles.
     */
    private static final void setTileGrid( int code, int imageCode, int cols, int rows)
    {
        tileSheetInfo[ 25 + code] = imageCode;

        tileSheetInfo[ 5 + code] = cols;
        tileSheetInfo[ 10 + code] = rows;
        tileSheetInfo[ 15 + code] = imageWidth( imageCode) / cols;
        tileSheetInfo[ 20 + code] = imageHeight( imageCode) / rows;
    }

    /**
     * the resource is opened once just for its first word, the loaded marker, and then loaded
     * again as an image through loadImageAt.
     */
    private static final void loadTileSheet( int code, int imageCode)
    {
        try {
            InputStream stream = openResourceStream( imageCode);
            tileSheetInfo[ 0 + code] = readInt( stream);

            stream.close( );

            setTileGrid( code, loadImageAt( imageCode), tileSheetCols[ code], tileSheetRows[ code]);
        } catch( Exception e)
        {
            return;
        }
    }

    /**
     * the loaded marker is cleared and the backing image released.
     */
    private static void resetTileSheet( int code)
    {
        tileSheetInfo[ 0 + code] = 0;

        unloadImage( tileSheetInfo[ 25 + code]);
    }

    private static int tileSheetWidth( int code)
    {
        return tileSheetInfo[ 15 + code];
    }

    private static int tileSheetHeight( int code)
    {
        return tileSheetInfo[ 20 + code];
    }

    /**
     * tiles are numbered row-major: with 7 columns of 16x16 tiles, tile 9 is taken from (32, 16).
     */
    private static void drawTile( int code, Graphics graphics, int tileIndex, int x, int y)
    {
        int offsetX = tileIndex % tileSheetInfo[ 5 + code] * tileSheetInfo[ 15 + code];
        int offsetY = tileIndex / tileSheetInfo[ 5 + code] * tileSheetInfo[ 20 + code];

        drawImageRegion( tileSheetInfo[ 25 + code], graphics, offsetX, offsetY, tileSheetInfo[ 15 + code], tileSheetInfo[ 20 + code], x, y, 20);
    }

    /**
     * tile sheet codes 5..9 map to slots 0..4, and the same code is used as the image code.
     */
    private static int ensureTileSheet( int code)
    {
        int slot = code - 5;
        if( tileSheetInfo[ 0 + slot] == 0)
            loadTileSheet( slot, code);
        return slot;
    }

    private static void unloadTileSheet( int code)
    {
        resetTileSheet( code - 5);
    }

    /**
     * needs the instance set by startGame.
     */
    private static void vibrate( int duration)
    {
        Display.getDisplay( instance).vibrate( duration);
    }

    /**
     * shown by showHint; blank lines split a hint into pages, "%X" markers become key digits in
     * expandKeyNames, and a "VV: " or "Aj: " prefix picks the portrait and text color in
     * setSliderIndex.
     */
    public static final String[] hintTexts = {
        "VV: Well, let's have a look... a grenade... how cute.\n"
        + "\nAj: If you want to throw it hold key %F and you'll see a power meter. Let go of the key when you think the power meter reaches the desired level. ",

        "VV: What is this weird thing?\n"
        + "\nAj: You can't hurt anyone with it, but you can make a lot of noise with it and attract guard to wherever you throw it. \n"
        + "\nAj: Throw it like a regular grenade to a spot where you'd like to attract guards.",

        "VV: Old piece of... but it works.\n"
        + "\nAj: This terminal controls the security systems, doors and elevators. The correct terminal will give you access to specific device.\n"
        + "\nVV: I'll try to hack in... can you help?\n"
        + "\nAj: Activate the terminal using the %F key.\n"
        + "I'll use the decoder and give you the code... but you'll have to be fast and enter it right away or we won't be able to hack in.\n"
        + "\nVV: I'll go as fast as I can.\n"
        + "\nAj: Press the numbers which I tell you bellow... but be fast.",

        "VV: Mines?! These guys don't kid around.",

        "Aj: These dark niches are excellent places to hide from the enemy.\n"
        + "\nAj: If you find yourself in front of a niche, press %U to hide in it, and %D to stop hiding.",

        "Aj: If I were you I would avoid these laser detectors connected to this turret... unless you lack some serious iron in your body.\n"
        + "\nVV: Was that a joke?\n"
        + "\nAj: From an AI?! Impossible!\n"
        + "\nVV: Sure...",

        "Aj: Caution! A security camera! Don\u2019t let it spot you, or we\u2019ll have tons of guards on our heads.",

        "Aj: I've detected a life form... distance 10 meters... be careful.\n"
    };

    /**
     * shown once per level start from tickState while gameState is 1, indexed by selectedLevel.
     */
    public static final String[] levelIntros = {
        "VV: Gloomy scenery... that's exactly the type of future Dominium is offering.\n"
        + "\nAj: I'm detecting remains of an obsolete network... you should look for the right network jack... maybe we can get some information...\n"
        + "\nVV: Let's move... we're open to attack by staying here.",

        "VV: If I only know I'd have to crawl through canals I would have stayed home.\n"
        + "\nAj: We're in the basement of this building... I'm detecting the presence of electromagnetic fields... watch yourself.\n"
        + "\nVV: Let's got to the roof and get out of here... This scenery gives me goose bumps.",

        "VV: That's a lot of soldiers... too much for it to be a routine patrol...\n"
        + "\nAj: This building is well shielded, but I'm detecting a strong electromagnetic field... underground.\n"
        + "\nVV: Basements again? I hope we don't get eaten down there.",

        "VV: Well, well\u2026 nice camouflage.\n"
        + "\nAj: You have to be careful. I'm detecting numerous safety circuits.\n"
        + "\nVV: Maybe at least here the network is at a civilized level here.\n"
        + "\nAj: I'm afraid that even here it's not.\n"
        + "\nVV: Barbarians!",

        "VV: I think we've entered a new section...\n"
        + "\nAj: According to the analysis of the plans we got a hold of while playing with the network here these are... barracks.\n"
        + "\nVV: Great! We'll meet new people... make new friends... \n"
        + "\nAj: I don't understand. We should be stealthy and leave this sector ASAP. Our chance of being detected is 0.73145 greater... that's an estimation of course.\n"
        + "\nVV: Whatever... let's move.",

        "Aj: According to my data we're in the research section... soon we'll reach the warehouse and then the sarcophagus which contains the central systems.\n"
        + "\nVV: Anything but the ventilation shafts to get there.\n"
        + "\nAj: If we're lucky you'll be able to get some fresh air soon.\n"
        + "\nVV: I can't imagine anything better... well maybe a warm bath.",

        "VV: Where are we?\n"
        + "\nAj: Warehouse... from here we'll get to  the central computer.\n"
        + "\nVV: They keep it in the warehouse?!\n"
        + "\nAj: I'll disregard that stupid comment... from here we can reach the sarcophagus which hold the central computer.\n"
        + "\nVV: If I know how life goes, we'll get there through ventilation shafts.",

        "VV: Is it far?\n"
        + "\nAj: We're almost there.\n"
        + "\nVV: Let's finish this and go home.\n"
        + "\nAj: Just don't get caught right at the end.\n"
        + "\nVV: No worries - I'm like a shadow..."
    };

    /**
     * shown by showBriefing when a level ends; closing its last page fades out and moves to the
     * next level.
     */
    public static final String[] levelBriefs = {
        "VV: This is ancient!\n"
        + "\nAj: Neural connection - impossible, you'll have to connect manually...\n"
        + "\nVV: Funny enough this actually make things more difficult... I'm not used to such... prehistoric methods.\n"
        + "\nAj: The database contains information about the tallest remaining building. You should make your way the roof of this building, it will be a great lookout point.\n"
        + "\nVV: Let's move.",

        "Aj: Mile and a half to the north-west... a building with a transmission tower... I'm detecting a strong radiation and the presence of life.\n"
        + "\nVV: maybe it's the savage inhabitants?\n"
        + "\nAj: Do they have high powered jamming equipment?... not likely... \n"
        + "\nVV: We won't know till we check.",

        "VV: Well, well, well... what do we have here?\n"
        + "\nAj: The pressure locks are neutralized... go in while they still are.\n"
        + "\nVV: Will do.",

        "VV: I've never seen so much security. They must really be afraid of intruders.\n"
        + "\nAj: I'm detecting an even higher concentration of security systems ahead.\n"
        + "\nVV: What are the they guarding?...",

        "VV: Oh man, only I have this kind of luck. Why did I have to get into the toilette ventilation shaft, out of the all the other ventilation shafts.\n"
        + "\nAj: This is the shortest way. My analysis shows...\n"
        + "\nVV: As long as it's fast.\n"
        + "\nAj: ... the shaft ends 30 meters from here...",

        "VV: Do you always choose a path through the ventilation shafts?\n"
        + "\nAj: I'm an artificial intelligence system... I'm oblivious to human feelings.\n"
        + "\nVV: Tere-fere... You better tell me to get out of here.",

        "VV: I don't believe it! A door! Are you sure we shouldn't look for a ventilation shaft?\n"
        + "\nAj: Are we going or waiting for the guards?",

        "VV: Did you see that? They though a stupid booby trap like that will slow me down!\n"
        + "\nAj: Concentrate and don't monkey around.\n"
        + "\nVV: There! I'm the best!\n"
        + "\nAj: Data copying procedure initiated.\n"
        + "\nVV: Oh, wow! Secret reports... about my father! I knew it!\n"
        + "\nAj: Copying done in 3... 2... 1... complete. \n"
        + "Let's get out of here ASAP!\n"
        + "\nVV: Sure."
    };

    /**
     * currentLevel is the highest level reached and is saved; selectedLevel is the one being
     * played or chosen.
     */
    public static int currentLevel, selectedLevel;

    /**
     * gameState 1 and 2 are one-tick starts, 3 briefing, 4 text pages, 5 terminal code entry, 6
     * play, 7 restart delay, 8 to 10 the device camera tour; stateTimer counts ticks in the
     * current state.
     */
    public static int gameState, stateTimer;
    /**
     * health ranges 0..5; groupLeft counts devices still to show in the camera tour.
     */
    public static int health, groupLeft;

    public static Actor focusActor;

    /**
     * 0 while menu audio settings apply, 1 in game; canPause requires 1.
     */
    private static int audioScene;
    /**
     * the pages of the text being shown, the next page index and the action for the last page.
     */
    private static String[] pageTexts;
    private static int pageIndex, pageNextState;

    /**
     * -1 means there is no level to continue.
     */
    public static int savedLevel = -1;

    private static void setSelectedLevel( int index)
    {
        selectedLevel = index;
    }

    private static void resetSelectedLevel( )
    {
        selectedLevel = savedLevel;
    }

    /**
     * restarts the chosen level from its beginning.
     */
    private static void reloadLevel( )
    {
        startLevel( selectedLevel);
    }

    /**
     * every state change restarts the tick counter that states 7 and 9 wait on.
     */
    private static final void setGameState( int state)
    {
        gameState = state;

        stateTimer = 0;
    }

    /**
     * saves progress before loading so a later continue restarts this level; state 1 makes
     * tickState show the intro, and mode 0 loads fresh inventory and actors.
     */
    private static final void startLevel( int index)
    {
        saveProgressCurrent( );
        health = 5;

        setGameState( 1);

        restartLevel( index, 0);
    }

    /**
     * state 7 keeps ticking actors for 24 ticks before playLevel reloads the checkpoint.
     */
    public static final void startRestartDelay( )
    {
        setGameState( 7);
    }

    /**
     * state 2 enters play without the intro text; startLevelByIndex reloads the map and actors
     * from the last checkpoint.
     */
    private static final void playLevel( )
    {
        health = 5;

        setGameState( 2);

        startLevelByIndex( selectedLevel);
    }

    // 0 = menu audio, 1 = in-game audio
    private static void setAudioScene( int scene)
    {
        // the menu scene stops everything first and plays sound code 39; the game scene plays 40
        // for levels 0..2 and 41 for the others.
        audioScene = scene;
        if( scene == 0)
        {
            applyAudio( true);
            playMusic( 39);
            return;
        }
        applyAudio( false);
        playMusic( 40 + groupIndex);
    }

    /**
     * after the last of 8 levels the save is cleared and the win page is queued instead of a
     * level.
     */
    private static void nextLevel( )
    {
        setGameState( 0);
        if( ++selectedLevel == 8)
        {
            clearProgress( );
            queueEndGame( );
            return;
        }
        // only raises the highest level reached, so replaying an earlier level keeps later ones
        // unlocked.
        currentLevel = maxInt( selectedLevel, currentLevel);

        startLevel( selectedLevel);
    }

    /**
     * currentLevel 2 offers levels 1 to 3 in the level list.
     */
    private static int unlockedLevelCount( )
    {
        if( isCheatOn( 1))
            return 8;
        return currentLevel + 1;
    }

    public static final void showBriefing( )
    {
        setGameState( 3);
        showText( levelBriefs[ selectedLevel], 107);
    }

    /**
     * called once per tick from the world slot; states below 6 other than 1 and 2 do nothing here,
     * so the game stands still while a dialog or the code entry is open.
     */
    private static void tickState( )
    {
        if( gameState == 1)
        {
            // set to 6 before showText, which then switches to 4 and shows the pages; closing them
            // with action 102 returns to 6.
            gameState = 6;
            showText( levelIntros[ selectedLevel], 102);
            return;
        }
        if( gameState == 2)
        {
            gameState = 6;
            return;
        }
        if( gameState >= 6)
        {
            // actors and collisions run in every state from 6 up, including the restart delay and
            // the camera tour.
            tickActors( );

            if( gameState == 6)
            {
                tickPlayState( );
                return;
            }
            if( gameState == 7)
            {
                // 24 ticks after death the level reloads from the checkpoint.
                if( ++stateTimer > 24)
                    playLevel( );
            } else if( gameState == 8)
            {
                // the next device is switched only once the camera has arrived, so the change is
                // seen.
                if( cameraSettled( ))
                {
                    switchDevice( focusActor);

                    setGameState( 9);
                }
            } else if( gameState == 9)
            {
                // holds each switched device on screen for 24 ticks.
                if( ++stateTimer > 24)
                    showNextDevice( );
            } else if( gameState == 10 && cameraSettled( ))
            {
                // the tour is over: the player can be touched again and the camera follows again.
                playerActor.makeTouchable( );
                setCameraMode( 0);

                setGameState( 6);
            }
        }
    }

    public static final void heal( int count)
    {
        // health never exceeds 5.
        health = minInt( health + count, 5);
    }

    public static final void loseHealth( int count)
    {
        // health never drops below 0.
        health = maxInt( health - count, 0);
    }

    private static void openMainMenu( )
    {
        showMainMenu( 2, 12);
    }

    /**
     * gameState 0 means no level is loaded, as after a new app start, so the player is told the
     * level restarts; otherwise the fade ends with key 41, which rebuilds the level keeping its
     * actors.
     */
    private static void resumeGame( )
    {
        if( gameState == 0)
        {
            openShutdownNotice( 2, 12);
            return;
        }
        startMenuFadeOut( 11, 41, 2);
    }

    /**
     * each marker becomes the keypad digit or symbol of its action; no replacement contains "%",
     * so the order does not matter.
     */
    private static String expandKeyNames( String text)
    {
        text = replaceAll( text, "%L", "4");
        text = replaceAll( text, "%R", "6");
        text = replaceAll( text, "%U", "2");
        text = replaceAll( text, "%D", "8");
        text = replaceAll( text, "%F", "5");
        text = replaceAll( text, "%P", "#");
        text = replaceAll( text, "%I", "*");
        return text;
    }

    /**
     * outside a level, continue exists only with a saved level; inside one there is always a game
     * to resume.
     */
    private static boolean hasContinue( )
    {
        if( gameState == 0)
            return savedLevel != -1;
        return true;
    }

    private static boolean canSave( )
    {
        return true;
    }

    /**
     * the record is two ints, and readSave must read them in the same order.
     */
    private static void writeSave( DataOutputStream stream) throws IOException
    {
        stream.writeInt( currentLevel);
        stream.writeInt( savedLevel);
    }

    private static void readSave( DataInputStream stream) throws IOException
    {
        currentLevel = stream.readInt( );
        savedLevel = stream.readInt( );
    }

    /**
     * the old store is deleted entirely and recreated with one record, so the new record gets id 1
     * again for loadSaveGame.
     */
    private static void saveGameToStore( )
    {
        try {
            RecordStore store = null;
            try {
                ( store = RecordStore.openRecordStore( "SaveGameStore", false)).deleteRecord( 1);
                store.closeRecordStore( );
            } catch (Exception e) {
                // store is still null when opening failed; that call then throws and is caught
                // too.
                try {
                    store.closeRecordStore( );
                } catch (Exception e1) {}
            }
            RecordStore.deleteRecordStore( "SaveGameStore");
        } catch (Exception e) {}

        // canSave returns true here, so the record is always rewritten.
        if( canSave( ))
        {
            RecordStore store = null;
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream( );
                DataOutputStream dataOutputStream = new DataOutputStream( byteArrayOutputStream);
                writeSave( dataOutputStream);
                dataOutputStream.close( );
                byte[] data = byteArrayOutputStream.toByteArray( );
                ( store = RecordStore.openRecordStore( "SaveGameStore", true)).addRecord( data, 0, data.length);
                store.closeRecordStore( );
            } catch (Exception e) {
                try {
                    store.closeRecordStore( );
                } catch (Exception e1) {}
            }
        }
    }

    /**
     * a missing store or record leaves currentLevel and savedLevel at their current values, so a
     * first run has no continue.
     */
    private static void loadSaveGame( )
    {
        RecordStore store = null;
        try {
            byte[] record = ( store = RecordStore.openRecordStore( "SaveGameStore", false)).getRecord( 1);
            DataInputStream stream = new DataInputStream( new ByteArrayInputStream( record));
            readSave( stream);
            stream.close( );
            store.closeRecordStore( );
        } catch (Exception e) {
            try {
                store.closeRecordStore( );
            } catch (Exception e1) {}
        }
    }

    public static final void showHint( int index)
    {
        showText( hintTexts[ index], 102);
    }

    /**
     * a blank line separates pages; a text without one is a single page.
     */
    private static final void showText( String text, int nextState)
    {
        showPages( splitByDelimiter( text, "\n\n"), nextState);
    }

    /**
     * state 4 marks a text page as open, which canPause checks to avoid stacking a pause page on
     * top.
     */
    private static final void showPages( String[] pages, int nextState)
    {
        pageNextState = nextState;
        pageIndex = 0;
        pageTexts = pages;
        setGameState( 4);
        showNextPage( );
    }

    private static final void showNextPage( )
    {
        // pageIndex is incremented before the comparison, so with 3 pages the first two close with
        // 108 (next page) and the third with pageNextState.
        showDialog( pageTexts[ pageIndex++], pageIndex < pageTexts.length ? 108 : pageNextState, 1);
    }

    /**
     * an overlay menu frame with clear flag 0 keeps the world visible underneath; it gets a
     * centered slider in color set 1 and a "Next" left soft key, and replaces whatever sat in
     * overlay slot 1.
     */
    private static final void showDialog( String text, int action, int align)
    {
        int menuId = newMenuWithFlag( 8, 0);
        // hides the title image that newMenuWithFlag turns on by default.
        setMessageVisible( false);
        setMenuItems( menuId, newSliderMenu( null, new String[] { expandKeyNames( text)}, align, 1));
        setMenuLabel( menuId, 0, "Next", action);
        setSubMenu( menuId);
    }

    /**
     * the overlay is removed before acting, so the action can open a new overlay.
     */
    private static void closePage( int action)
    {
        setSubMenu( -1);
        onPageClosed( action);
    }

    private static void useTerminal( )
    {
        // an unused terminal opens the code entry overlay and freezes the game in state 5 with the
        // player untouchable; a used one switches its device group at once.
        if( interactActor.isUnused( ))
        {
            playerActor.makeUntouchable( );
            setGameState( 5);
            int menuId = newMenuWithFlag( 8, 0);
            setMessageVisible( false);
            setMenuItems( menuId, newCodeEntry( menuId));
            setSubMenu( menuId);
            return;
        }
        queueSound( 49);
        switchGroup( interactActor.deviceGroup);
    }

    public static final boolean canPause( )
    {
        // pausing needs the in-game audio scene, a loaded level and no text page already open.
        return audioScene == 1 && gameState != 0 && gameState != 4;
    }

    public static final void showPaused( )
    {
        showText( "Paused", 102);
    }

    /**
     * 102 resumes play, 108 shows the next page, 107 fades into the next level, 109 (code solved)
     * starts the camera tour over the terminal's devices, 110 (code failed) just resumes play.
     */
    private static void onPageClosed( int action)
    {
        if( action == 102)
        {
            setGameState( 6);
            return;
        }
        if( action == 108)
        {
            showNextPage( );
            return;
        }
        if( action == 107)
        {
            startMenuFadeOut( 11, 46, 2);
            return;
        }
        if( action == 109)
        {
            collectGroup( interactActor.deviceGroup);
            // groupLeft starts at the group size, and showNextDevice counts it down.
            groupLeft = groupActors.length;
            // marked used so the next visit switches the group directly.
            interactActor.markUsed( );
            showNextDevice( );
            return;
        }
        if( action == 110)
        {
            playerActor.makeTouchable( );
            setGameState( 6);
        }
    }

    /**
     * takes devices from the end of groupActors; each one pans the slow camera to it in state 8,
     * and when none remain the camera returns to the player in state 10.
     */
    private static final void showNextDevice( )
    {
        if( groupLeft > 0)
        {
            focusActor = groupActors[ --groupLeft];
            setCameraMode( 1);
            setCameraTarget( focusActor.posX, focusActor.posY);
            setGameState( 8);
            return;
        }
        updateCameraTarget( false);
        setGameState( 10);
    }

    /**
     * savedLevel follows selectedLevel so continue restarts here.
     */
    private static void saveProgressCurrent( )
    {
        savedLevel = selectedLevel;

        saveGameToStore( );
    }

    private static void clearProgress( )
    {
        savedLevel = -1;

        saveGameToStore( );
    }

    /**
     * typed as keypad letters in menus or play; words 0 and 1 toggle a switch, 2 and 3 run once
     * and only during play.
     */
    private static final String[] cheatWords = { "EXOSKELETON", "JETPACK", "COPPERFIELD", "ARMOURY"};
    private static final String[] cheatNames = { "Invincibility", "All levels", "Next level", "All weapons"};
    private static final boolean[] cheatEnabled = new boolean[ 2];
    private static final int[] cheatProgress = new int[ 4];
    /**
     * cheatIndex is the cheat whose message shows; cheatTimer counts its remaining paints.
     */
    private static int cheatIndex = -1, cheatTimer;

    // key code of the phone keypad key carrying this letter
    private static final int keyForLetter( char ch)
    {
        // letters W..Z sit on key '9' (57) and P..V on '7' and '8' four per key, while A..O sit
        // three per key from '2' (50): 'E' gives 51, 'P' and 'S' 55, 'T' 56.
        if( ch >= 'W')
            return 57;
        if( ch >= 'P')
            return 55 + (ch - 80) / 4;
        return 50 + (ch - 65) / 3;
    }

    /**
     * each word keeps its own progress, so the same key can advance several words; a mismatching
     * key resets that word to 0 without testing it as a new first letter.
     */
    private static void trackCheatKeys( int key)
    {
        for( int i = 4; --i >= 0; )
        {
            if( keyForLetter( cheatWords[ i].charAt( cheatProgress[ i])) == key)
            {
                if( ++cheatProgress[ i] == cheatWords[ i].length( ))
                {
                    cheatProgress[ i] = 0;

                    // the message only appears when the toggle or action took effect, so words 2
                    // and 3 typed outside play show nothing.
                    if( i < 2 ? toggleCheat( i) : runCheat( i))
                    {
                        cheatIndex = i;
                        // 12 paints of the message, counted down in drawCheatMessage.
                        cheatTimer = 12;
                    }
                }
                continue;
            }
            cheatProgress[ i] = 0;
        }
    }

    private static boolean cheatActive( )
    {
        return cheatTimer > 0;
    }

    /**
     * paints over the whole 128x160 screen and uses anchor 0x41 (BASELINE|HCENTER) to center the
     * label; toggles also show their new state.
     */
    private static void drawCheatMessage( Graphics graphics)
    {
        cheatTimer--;
        fillRect( graphics, 0, 0, 128, 160, 0);

        StringBuffer buffer = new StringBuffer( cheatNames[ cheatIndex]);
        if( cheatIndex < 2)
            buffer.append( ' ').append( cheatEnabled[ cheatIndex] ? "on" : "off");
        graphics.setColor( 0xffffff);
        drawText( ensureFont( 27), graphics, buffer.toString( ), 64, 80, 0x41);
    }

    public static final boolean isCheatOn( int index)
    {
        return cheatEnabled[ index];
    }

    /**
     * the next-level cheat reuses the briefing path, so the level is finished as if completed.
     */
    private static final boolean runCheat( int index)
    {
        if( gameState == 6)
        {
            if( index == 2)
            {
                showBriefing( );
                return true;
            }
            if( index == 3)
            {
                unlockAllWeapons( );
                return true;
            }
        }
        return false;
    }

    private static final boolean toggleCheat( int index)
    {
        if( index < 2)
        {
            cheatEnabled[ index] = !cheatEnabled[ index];
            return true;
        }
        return false;
    }

    /**
     * picks the soft key icon tile in sheet 7 from the action key: 6 and 17 give tile 3, 11 tile
     * 2, 14, 102 and 108 tile 0, everything else tile 1.
     */
    private static int menuIconIndex( int key)
    {
        switch( key)
        {
        case 6:
        case 17:
            return 3;
        case 11:
            return 2;
        case 14:
        case 102:
        case 108:
            return 0;
        default:
            return 1;
        }
    }

    /**
     * [0] holds the full-screen menu or world slot, [1] an overlay such as a dialog; -1 marks an
     * empty entry.
     */
    public static int[] menuStack = new int[ 2];

    /**
     * fadePattern selects the pattern drawn during a fade, and menuTimerMax is its length for the
     * progress ratio.
     */
    public static int fadePattern, menuTimerMax;
    /**
     * the owner type and key dispatched when a fade-out (fadeDirection 2) ends; direction 1 is a
     * fade-in.
     */
    private static int fadeOwner, fadeKey, fadeDirection;
    public static int menuTimer, fadeColor;
    /**
     * computed in computeMenuLayout from the font height.
     */
    private static int menuPadding, menuBottomY;

    private static void initMenus( )
    {
        for( int i = 2; --i >= 0; ) menuStack[ i] = -1;

        computeMenuLayout( );
    }

    /**
     * the replaced slot is released first, which also frees its child slot.
     */
    private static final void replaceMenuSlot( int index, int newId)
    {
        if( menuStack[ index] != -1)
            releaseMenuSlot( menuStack[ index]);
        menuStack[ index] = newId;
    }

    private static void setMainMenu( int menuId)
    {
        replaceMenuSlot( 0, menuId);

        // cancels any running fade, including the fade-out that led here.
        menuTimer = 0;
    }

    private static void openMenuWith( int menuId, int fadeMode, int fadeTicks)
    {
        setMainMenu( menuId);
        if( fadeMode != 0)
            startMenuFadeIn( fadeMode, fadeTicks);
    }

    private static void setSubMenu( int menuId)
    {
        replaceMenuSlot( 1, menuId);
    }

    /**
     * the overlay is drawn after the main slot and the fade on top of both.
     */
    private static void drawMenus( Graphics graphics)
    {
        for( int i = 0; i < 2; i++ )
            if( menuStack[ i] != -1)
                drawMenuSlot( menuStack[ i], graphics);

        drawFade( graphics);
    }

    private static void drawFade( Graphics graphics)
    {
        if( menuTimer > 0)
            drawBackgroundPattern( graphics, fadePattern, menuFadeProgress( ), fadeColor);
    }

    /**
     * the overlay gets the first chance and the search stops at the first slot that handles the
     * key; nothing reacts during a fade.
     */
    private static void tryMenuAction( int key)
    {
        if( menuTimer <= 0)
            for( int i = 2; --i >= 0; )
                if( menuStack[ i] != -1 && trySlotAction( menuStack[ i], key))
                    break;
    }

    /**
     * only the topmost slot receives navigation keys.
     */
    private static void routeMenuInput( int key)
    {
        if( menuTimer > 0)
            return;
        for( int i = 2; --i >= 0; )
            if( menuStack[ i] != -1)
            {
                updateMenuSlot( menuStack[ i], key);
                return;
            }
    }

    private static void tickMenus( )
    {
        // while a fade runs nothing else ticks, not even the world slot, so play pauses during
        // fades.
        if( menuTimer > 0)
        {
            // when a fade-out reaches 0 its stored selection is dispatched, which usually replaces
            // the menu.
            if( --menuTimer == 0 && fadeDirection == 2)
                dispatchMenuSelect( fadeOwner, fadeKey);
            return;
        }
        for( int i = 2; --i >= 0; )
            if( menuStack[ i] != -1)
                tickMenuSlot( menuStack[ i]);
    }

    private static void dispatchMenuSelect( int type, int key) { onMenuSelect( type, key); }

    /**
     * 12 ticks to black, after which type and key go to onMenuSelect.
     */
    private static void startMenuFadeOut( int type, int key, int fadeMode)
    {
        fadePattern = fadeMode;
        fadeOwner = type;
        fadeKey = key;

        menuTimerMax = 12;
        menuTimer = 12;

        fadeDirection = 2;

        fadeColor = 0;
    }

    /**
     * the fade color from the last fade-out is kept.
     */
    private static void startMenuFadeIn( int fadeMode, int ticks)
    {
        fadePattern = fadeMode;

        menuTimerMax = ticks;
        menuTimer = ticks;
        fadeDirection = 1;
    }

    private static boolean isMenuAnimating( )
    {
        return menuTimer > 0;
    }

    /**
     * true while a fade uses pattern 1; drawMenuBlock hides its text then.
     */
    private static boolean isMenuFadingIn( )
    {
        return menuTimer > 0 && fadePattern == 1;
    }

    /**
     * a fade-in runs from 65536 down to 0 and a fade-out from 0 up; a 12 tick fade-out with 3
     * ticks left is 9 * 65536 / 12 = 49152.
     */
    private static int menuFadeProgress( )
    {
        if( fadeDirection == 1)
            return menuTimer * 65536 / menuTimerMax;
        if( fadeDirection == 2)
            return (menuTimerMax - menuTimer) * 65536 / menuTimerMax;
        return 0;
    }

    /**
     * queued rather than run directly so the menu music starts after the preceding load events.
     */
    private static void queueMenuAudio( )
    {
        queueEvent( 0x90000);
    }

    private static void resetAudioScene( )
    {
        setAudioScene( 0);
    }

    private static void clearScreen( Graphics graphics)
    {
        fillRect( graphics, 0, 0, 128, 160, 0);
    }

    public static int menuRows;

    /**
     * fits rows of line height plus one separator pixel into 93 pixels, at most 6; with a 12 pixel
     * font 93 / 13 = 7 becomes 6, padding is (93 - 78) / 3 = 5 and menuBottomY 5 + 5 + 47 = 57.
     */
    private static void computeMenuLayout( )
    {
        int lineHeight = fontHeight( ensureFont( 27));

        menuRows = 93 / (lineHeight + 1);
        menuRows = minInt( menuRows, 6);

        menuPadding = (93 - menuRows * (lineHeight + 1)) / 3;

        menuBottomY = 5 + menuPadding + 47;
    }

    /**
     * color set 0 and 1 both use the same base colors; entries are picked by colorSet.
     */
    public static final int[][] colorSetPairs = { {0x390706, 0x4e0a09}, {0x390706, 0x4e0a09} };

    public static final int[] menuOffsetX = {2, 5};

    public static final int[] sliderColors = {0xffffff, 0xffffff};

    public static final int[] menuInsets = {2, 6};

    /**
     * set 0 draws only a gradient outline and leaves the inside untouched; set 1 fills the inside
     * black and adds gray side rails, inner gradient lines and corner tiles from sheet 8.
     */
    private static void drawPanel( Graphics graphics, int x, int y, int width, int height,
            int setIndex)
    {
        if( setIndex == 0)
        {
            drawGradientLine( graphics, x, y, x, y + height - 1);
            drawGradientLine( graphics, x + width - 1, y, x + width - 1, y + height - 1);
            drawGradientLine( graphics, x, y, x + width - 1, y);
            drawGradientLine( graphics, x, y + height - 1, x + width - 1, y + height - 1);
            return;
        }

        int sheet = ensureTileSheet( 8);
        int cornerWidth = tileSheetWidth( sheet);
        int cornerHeight = tileSheetHeight( sheet);

        fillRect( graphics, x + 3, y + 3, width - 6, height - 6, 0);

        drawGradientLine( graphics, x + 3, y + 2, x + width - 1 - 3, y + 2);
        drawGradientLine( graphics, x + 3, y + height - 1 - 2, x + width - 1 - 3, y + height - 1 - 2);

        graphics.setColor( 0x444444);
        // the rails stop a corner tile height from each end so the corner tiles cover the gaps.
        graphics.drawLine( x, y + cornerHeight, x, y + height - 1 - cornerHeight);
        graphics.drawLine( x + 1 + 2, y + cornerHeight, x + 1 + 2, y + height - 1 - cornerHeight);
        fillRect( graphics, x + 1, y + cornerHeight, 2, height - 2 * cornerHeight, 0x888888);

        graphics.setColor( 0x444444);
        graphics.drawLine( x + width - 1, y + cornerHeight, x + width - 1, y + height - 1 - cornerHeight);
        graphics.drawLine( x + width - 1 - 1 - 2, y + cornerHeight, x + width - 1 - 1 - 2, y + height - 1 - cornerHeight);
        fillRect( graphics, x + width - 1 - 2, y + cornerHeight, 2, height - 2 * cornerHeight, 0x888888);

        drawTile( sheet, graphics, 0, x, y);
        drawTile( sheet, graphics, 1, x + width - cornerWidth, y);
        drawTile( sheet, graphics, 2, x, y + height - cornerHeight);
        drawTile( sheet, graphics, 3, x + width - cornerWidth, y + height - cornerHeight);
    }

    // draws either the upper or the lower half of a panel frame
    private static void drawHalfPanel( Graphics graphics, int x, int y, int width, int height,
            boolean top)
    {
        int sheet = ensureTileSheet( 8);
        int cornerWidth = tileSheetWidth( sheet);
        int cornerHeight = tileSheetHeight( sheet);

        // the top half skips the rail under the upper corners and the bottom half the rail above
        // the lower ones.
        int insetTop = top ? cornerHeight : 0;
        int insetBottom = top ? 0 : cornerHeight;

        graphics.setColor( 0x444444);
        graphics.drawLine( x, y + insetTop, x, y + height - 1 - insetBottom);
        graphics.drawLine( x + 1 + 2, y + insetTop, x + 1 + 2, y + height - 1 - insetBottom);
        fillRect( graphics, x + 1, y + insetTop, 2, height - insetTop - insetBottom, 0x888888);

        graphics.setColor( 0x444444);
        graphics.drawLine( x + width - 1, y + insetTop, x + width - 1, y + height - 1 - insetBottom);
        graphics.drawLine( x + width - 1 - 1 - 2, y + insetTop, x + width - 1 - 1 - 2, y + height - 1 - insetBottom);
        fillRect( graphics, x + width - 1 - 2, y + insetTop, 2, height - insetTop - insetBottom, 0x888888);

        if( top)
        {
            drawGradientLine( graphics, x + 3, y + 2, x + width - 1 - 3, y + 2);
            drawTile( sheet, graphics, 0, x, y);
            drawTile( sheet, graphics, 1, x + width - cornerWidth, y);
            return;
        }
        drawGradientLine( graphics, x + 3, y + height - 1 - 2, x + width - 1 - 3, y + height - 1 - 2);
        drawTile( sheet, graphics, 2, x, y + height - cornerHeight);
        drawTile( sheet, graphics, 3, x + width - cornerWidth, y + height - cornerHeight);
    }

    private static int menuPadY( int setIndex)
    {
        return menuInsets[ setIndex];
    }

    private static int colorBase( int setIndex)
    {
        return colorSetPairs[ setIndex][ 0];
    }

    /**
     * below the title image when one shows, below a one-line message panel when there is a
     * message, otherwise at the top margin.
     */
    private static int menuStartY( )
    {
        int slotIndex;

        if(( slotIndex = menuStack[ 0]) != -1 && slotType( slotIndex) == 3)
        {
            if( hasMessage)
                return menuBottomY;
            if( message != null)
                return 5 + menuLineHeight( 1);
        }

        return 5;
    }

    /**
     * the height available below menuStartY, since callers center content with menuStartY() +
     * (menuEndY() - height) / 2; with a title image it is the space from menuBottomY down to 145.
     */
    private static int menuEndY( )
    {
        int slotIndex;

        if(( slotIndex = menuStack[ 0]) != -1 && slotType( slotIndex) == 3)
        {
            if( hasMessage)
                return 145 - menuBottomY;
            if( message != null)
                return 140 - menuLineHeight( 1);
        }

        return 140;
    }

    /**
     * a one-line panel with a 12 pixel font and padding 2 is 16 pixels high.
     */
    private static final int menuLineHeight( int lineCount)
    {
        return lineCount * fontHeight( ensureFont( 27)) + 2 * menuPadY( 0);
    }

    /**
     * the panel is drawn even during a pattern 1 fade, only its text is held back.
     */
    private static void drawMenuBlock( Graphics graphics, String[] lines, int y)
    {
        int fontIndex = ensureFont( 27);

        drawPanel( graphics, 5, y, 118, menuLineHeight( lines.length), 0);

        if( !isMenuFadingIn( ))
        {
            graphics.setColor( 0xffffff);

            int currentY = y + menuPadY( 0);

            for( int i = 0; i < lines.length; i++ )
            {
                // anchor 17 (TOP|HCENTER) centers each line on the screen's middle column 64.
                drawText( fontIndex, graphics, lines[ i], 64, currentY, 17);

                currentY += fontHeight( fontIndex);
            }
        }
    }

    private static void drawMenuSingle( Graphics graphics, String str)
    {
        drawMenuBlock( graphics, new String[] { str}, 5);
    }

    private static void drawTitleImage( Graphics graphics)
    {
        // the title image (image code 1) centered at the top of the menu area.
        drawImage( ensureImage( 1), graphics, 64, 5 + menuPadding, 17);
    }

    /**
     * progress is in pixels from 0 to width: the filled part spans progress + 1 pixels and the
     * rest width - progress pixels of the empty color.
     */
    private static void drawProgressBar( Graphics graphics, int x, int y, int width, int height,
            int progress, int outlineColor, int shadeColor, int fillColor, int emptyColor)
    {
        graphics.setColor( outlineColor);

        graphics.drawLine( x - 1, y - 2, x + width + 1, y - 2);
        graphics.drawLine( x - 1, y + height + 1, x + width + 1, y + height + 1);

        graphics.drawLine( x - 2, y, x - 2, y + height);
        graphics.drawLine( x + width + 2, y, x + width + 2, y + height);

        graphics.drawLine( x - 1, y - 1, x + width + 1, y - 1);
        graphics.drawLine( x - 1, y - 1, x - 1, y + height);

        graphics.setColor( shadeColor);

        graphics.drawLine( x, y + height, x + width, y + height);
        graphics.drawLine( x + width + 1, y, x + width + 1, y + height);

        graphics.setColor( fillColor);
        graphics.fillRect( x, y, progress + 1, height);

        graphics.setColor( emptyColor);
        graphics.fillRect( x + progress + 1, y, width - progress, height);
    }

    /**
     * two vertical gradient lines offset by the color set's offset, both spanning top to bottom
     * relative to y.
     */
    private static void drawScrollBar( Graphics graphics, int setIndex, int x, int y, int top, int bottom)
    {
        int offset = menuOffsetX[ setIndex];
        drawGradientLine( graphics, x - offset, y + top, x - offset, y + bottom);
        drawGradientLine( graphics, x, y + top, x, y + bottom);
    }

    /**
     * anchor bit RIGHT (8) places the icon left of x, otherwise it starts 3 pixels right of x;
     * BOTTOM (0x20) lifts it 2 pixels, and the tile's bottom edge sits at y.
     */
    private static final void drawMenuIcon( Graphics graphics, int key, int x, int y, int anchor)
    {
        int sheet = ensureTileSheet( 7);
        int iconWidth = tileSheetWidth( sheet);

        if(( anchor & 8) != 0)
            x -= 3 + iconWidth;
        else
            x += 3;

        if(( anchor & 0x20) != 0)
            y -= 2;

        drawTile( sheet, graphics, menuIconIndex( key), x, y - tileSheetHeight( sheet));
    }

    /**
     * side 4 puts the icon in the bottom-left corner with anchor 36 (BOTTOM|LEFT), side 8 in the
     * bottom-right with 40 (BOTTOM|RIGHT); only the icon chosen from the key is drawn.
     */
    private static void drawSlotPanel( Graphics graphics, int key, String label, int side)
    {
        if( side == 8)
        {
            drawMenuIcon( graphics, key, 128, 160, 40);
            return;
        }
        if( side == 4)
            drawMenuIcon( graphics, key, 0, 160, 36);
    }

    /**
     * items are centered vertically; scrollPos is the 16.16 position of the highlight, so at 1.25
     * item 1 is blended 25% toward gray and item 2 75% toward gray, the rest plain gray.
     */
    private static void drawListBox( Graphics graphics, String[] items, int first, int visibleCount, int scrollPos)
    {
        int fontIndex = ensureFont( 27);
        int lineHeight = fontHeight( fontIndex);

        // each row takes the line height plus one separator pixel.
        int currentY = menuStartY( ) + (menuEndY( ) - visibleCount * (lineHeight + 1)) / 2;

        // a single visible row gets a separator above as well as below.
        if( visibleCount == 1)
            drawGradientLine( graphics, 5, currentY, 118, currentY);

        int currentItem = (scrollPos >> 16) % items.length;
        int nextItem = (scrollPos + 65536 >> 16) % items.length;

        for( int i = first; i < first + visibleCount; i++ )
        {
            // row numbers wrap, so a list scrolled past its end shows its first items again.
            int itemIndex = wrapIndex( i, 0, items.length);
            int color;

            if( itemIndex == currentItem)
                color = blendColor( 0xffffff, 0x7f7f7f, scrollPos % 65536);
            else if( itemIndex == nextItem)
                color = blendColor( 0xffffff, 0x7f7f7f, 65536 - scrollPos % 65536);
            else
                color = 0x7f7f7f;

            graphics.setColor( color);

            drawText( fontIndex, graphics, items[ itemIndex], 64, currentY, 17);

            currentY += lineHeight;

            if( visibleCount == 1 || i < first + visibleCount - 1)
            {
                drawGradientLine( graphics, 5, currentY, 118, currentY);
                currentY++;
            }
        }
    }

    /**
     * eight lines drawn from the full segment inward, each shorter at both ends and lighter, so
     * the ends are black and the middle white; with dx 112 the second line is inset 8 pixels at
     * each end.
     */
    private static void drawGradientLine( Graphics graphics, int x1, int y1, int x2, int y2)
    {
        int dx = x2 - x1;
        int dy = y2 - y1;

        for( int i = 0; i < 8; i++ )
        {
            int blend = i * 65536 / 7;
            int offsetX = i * dx / 7 / 2;
            int offsetY = i * dy / 7 / 2;

            graphics.setColor( blendColor( 0, 0xffffff, blend));

            graphics.drawLine( x1 + offsetX, y1 + offsetY, x2 - offsetX, y2 - offsetY);
        }
    }

    /**
     * level load phases queued as 0x7000n events: 0 background image, 1 tile map, 2 camera, 3
     * first list of on-screen actors.
     */
    private static void loadLevelPhase( int phase)
    {
        switch( phase)
        {
        case 0:
            // mapIndex is -groupIndex, so levels of group 0 get background 0 and the rest none.
            if( mapIndex != -1)
            {
                mapImage = ensureImage( mapImageIds[ mapIndex]);
                return;
            }
            mapImage = -1;
            return;
        case 1:
            // the tile tables and map data must already be read, since their arrays are passed by
            // reference.
            setTileMap( mapWidth, mapHeight, ensureTileSheet( tileSetId), mapData, tileIds,
                    tileFrameCounts, tileFrameData);
            return;
        case 2:
            startLevelCamera( );
            return;
        case 3:
            collectActiveActors( );
            break;
        }
    }

    private static void releaseLevelResources( )
    {
        unloadTileSheet( tileSetId);

        if( mapIndex != -1)
            releaseImage( mapImageIds[ mapIndex]);

        clearTileMap( );
    }

    /**
     * the image is centered vertically and repeated across the width, with the bands above and
     * below filled in the level's colors.
     */
    private static final void drawLevelBackground( Graphics graphics)
    {
        if( mapImage != -1)
        {
            int offsetY = (160 - imageHeight( mapImage)) / 2;
            fillRect( graphics, 0, 0, 128, offsetY, mapBgColors[ mapIndex]);

            for( int x = 0; x < 128; x += imageWidth( mapImage))
                drawImage( mapImage, graphics, x, offsetY, 20);

            int bottom = offsetY + imageHeight( mapImage);
            fillRect( graphics, 0, bottom, 128, 160 - bottom, mapFgColors[ mapIndex]);
        }
    }

    /**
     * the world is drawn in map pixels by translating by the camera, then translated back so the
     * status bar stays on screen.
     */
    private static void drawWorld( Graphics graphics, int cameraX, int cameraY)
    {
        drawLevelBackground( graphics);

        graphics.translate( -cameraX, -cameraY);
        drawTileMapView( graphics);

        drawActors( graphics);

        // the throw power meter is drawn in world space, on top of the actors.
        if( holdingThrow)
            playerActor.drawPowerMeter( graphics);

        graphics.translate( cameraX, cameraY);

        if( gameState == 6)
            drawStatusBar( graphics);
    }

    private static void tickLevel( )
    {
        tickCamera( );

        tickTileAnim( );
    }

    /**
     * owner 8 slot of type 1; the in-game audio scene is set before the view becomes current.
     */
    private static void openGameView( int fadeMode, int fadeTicks)
    {
        int slotIndex = newCustomSlot( 8);
        setAudioScene( 1);

        openMenuWith( slotIndex, fadeMode, fadeTicks);
    }

    /**
     * each entry's key is 30 plus the level index so onMenuSelect can derive the level; the last
     * unlocked level is preselected.
     */
    private static void openLevelList( int fadeMode, int fadeTicks)
    {
        int menuId = newMenu( 5);
        int listId = newListSlot( 5);

        int count = unlockedLevelCount( );
        String[] labels = new String[ count];
        int[] keys = new int[ count];
        for( int i = count; --i >= 0; )
        {
            labels[ i] = levelLabel( i);
            keys[ i] = 30 + i;
        }

        setListItems( labels, keys);
        setMenuItems( menuId, listId);

        setMenuLabel( menuId, 1, "Back", 11);

        selectByValue( menuId, keys[ count - 1]);

        openMenuWith( menuId, fadeMode, fadeTicks);
    }

    private static final String[] mainMenuItems = {
        "Resume",
        "Start",
        "Settings",
        "Help",
        "About",
        "Quit"
    };

    /**
     * keys parallel to mainMenuItems; key 0 is Resume.
     */
    private static final int[] mainMenuKeys = {0, 1, 2, 4, 5, 6};

    /**
     * keys of the three settings rows, in display order.
     */
    private static final int[] settingsKeys = {20, 21, 22};

    public static int mainMenuIds;

    private static int settingsList;

    private static void showMainMenu( int fadeMode, int fadeTicks)
    {
        int menuId = newMenu( 0);

        mainMenuIds = newListSlot( 0);
        setMainMenuItems( );
        setMenuItems( menuId, mainMenuIds);

        setMenuLabel( menuId, 1, "Quit", 6);

        openMenuWith( menuId, fadeMode, fadeTicks);
    }

    /**
     * drops the Resume entry without a game to continue: 6 items become 5, starting with Start.
     */
    private static final void setMainMenuItems( )
    {
        int count = mainMenuKeys.length;
        if( !hasContinue( ))
            count--;
        String[] labels = new String[ count];
        int[] keys = new int[ count];
        int j = 0;
        for( int i = 0; i < mainMenuItems.length; i++ )
        {
            if( mainMenuKeys[ i] != 0 || hasContinue( ))
            {
                labels[ j] = mainMenuItems[ i];
                keys[ j] = mainMenuKeys[ i];
                j++;
            }
        }

        setListItems( labels, keys);
    }

    /**
     * mode 0 is off, 2 effects only, 1 music, matching applyAudio.
     */
    private static final String audioModeName( int mode)
    {
        if( mode == 0)
            return "none";
        if( mode == 2)
            return "sfx";
        return "music";
    }

    /**
     * rebuilt after every change so the labels show the new values.
     */
    private static final void setSettingsItems( )
    {
        setListItems( new String[] { formatText( "Menu: %1", audioModeName( menuAudioMode)), formatText( "In game: %1", audioModeName( audioMode)), formatText( "Vibra: %1", vibrateOn ? "on" : "off")},
                settingsKeys);
    }

    private static void openSettings( int fadeMode, int fadeTicks)
    {
        int menuId = newMenu( 1);
        settingsList = newListSlot( 1);
        setSettingsItems( );
        setMenuItems( menuId, settingsList);

        setMenuLabel( menuId, 1, "Back", 11);

        openMenuWith( menuId, fadeMode, fadeTicks);
    }

    /**
     * with page names the slider shows a header with the title and "< name >" and pages change
     * with left/right.
     */
    private static void openHelp( int fadeMode, int fadeTicks)
    {
        int menuId = newMenu( 2);

        setMessageVisible( false);
        int pages = newSliderMenu( new String[] { "Objectives 1/3", "Controls 2/3", "Controls 3/3" }, new String[] {
            expandKeyNames( "Help Vicki find the Dominium complex hidden under the ruins, which probably contains information about the death of her father."),

            expandKeyNames( "MOVEMENT:\n" + "%L/%R - left / right;\n" + "%U - jump, pull up, climbing up a ladder, hiding in a niche;\n" + "%D - crouching, climb down an edge, climb down a ladder, coming out of a niche; \n" + "\nACTIONS:\n" + "%F - use selected weapon; (hold) - grenade throw power; use terminal or elevator\n" + "%P - pause;\n" + "%I - select weapon;"),

            expandKeyNames( "To hide in the niche use %U, use %D to stop hiding.\n" + "\nTo hang off an edge walk up to it and press %D.\n" + "\nTo control a device find the right control module, walk up to it and press %F. Quickly press the key corresponding to the numbers shown.")
        });

        setSliderTitle( "Help");
        setMenuItems( menuId, pages);

        setMenuLabel( menuId, 1, "Back", 11);

        openMenuWith( menuId, fadeMode, fadeTicks);
    }

    /**
     * Yes (16) enables menu music and in-game sound effects, No (17) turns both off.
     */
    private static void openSoundPrompt( int fadeMode, int fadeTicks)
    {
        int menuId = newMenu( 6);
        setMenuItems( menuId, newSliderMenu( null, new String[] { "Enable sound?" }, 1, 0));

        setMenuLabel( menuId, 0, "Yes", 16);
        setMenuLabel( menuId, 1, "No", 17);
        openMenuWith( menuId, fadeMode, fadeTicks);
    }

    private static void openQuitPrompt( int fadeMode, int fadeTicks)
    {
        int menuId = newMenu( 7);
        setMenuItems( menuId, newSliderMenu( null, new String[] { "Really quit?" }, 1, 0));

        setMenuLabel( menuId, 0, "Yes", 16);
        setMenuLabel( menuId, 1, "No", 17);
        openMenuWith( menuId, fadeMode, fadeTicks);
    }

    /**
     * Next (14) reloads the saved level from its start through onMenuSelect type 10.
     */
    private static void openShutdownNotice( int fadeMode, int fadeTicks)
    {
        int menuId = newMenu( 10);
        setMenuItems( menuId, newSliderMenu( null, new String[] {
            "Unfortunately the game was shutdown since the last time you played. You will have to start from the beginning of the last level."
        }));

        setMenuLabel( menuId, 0, "Next", 14);
        openMenuWith( menuId, fadeMode, fadeTicks);
    }

    /**
     * a two-page slider browsed left/right, with Back returning to the main menu.
     */
    private static void openAbout( int fadeMode, int fadeTicks)
    {
        int menuId = newMenu( 3);

        setMessageVisible( false);
        int pages = newSliderMenu( new String[] { "Page 1/2", "Team 2/2" }, new String[] {
            "Viki Vans: Codename Prometheus 1.0.2\n" +
            "\n(C) Example Studio Ltd. 2006. All rights reserved.\n" +
            "\nwww.studio.example\n" +
            "\nPowered by Example engine. (C) Example Studio Ltd. 2003-2006.\n" +
            "\nPlease write to contact@studio.example for distribution and licensing information.",

            "Design:\n" +
            "Alex Sample\n" +
            "\nProgramming:\n" +
            "Brian Sample\n" +
            "Carl Sample\n" +
            "\nGraphics:\n" +
            "David Sample\n" +
            "\nSound:\n" +
            "Eric Sample\n" +
            "\nSpecial thanks to:\n" +
            "Frank Sample\n" +
            "George Sample\n" +
            "Henry Sample\n" +
            "Ian Sample\n" +
            "Jack Sample"
        });

        setSliderTitle( "About");
        setMenuItems( menuId, pages);

        setMenuLabel( menuId, 1, "Back", 11);

        openMenuWith( menuId, fadeMode, fadeTicks);
    }

    /**
     * Select (15) goes on to level choice; Back returns with Start highlighted.
     */
    private static void openNewGamePrompt( int fadeMode, int fadeTicks)
    {
        int menuId;
        setMenuItems( menuId = newMenu( 4), newSliderMenu( null, new String[] {
            "Are you sure you want to start a new game? Current game will be lost."
        }));

        setMenuLabel( menuId, 1, "Back", 11);

        setMenuLabel( menuId, 0, "Select", 15);

        openMenuWith( menuId, fadeMode, fadeTicks);
    }

    /**
     * the menu is put on the stack before its slider is built, so setSliderIndex already measures
     * the space below the "You did it!" line.
     */
    private static void openWinPage( int fadeMode, int fadeTicks)
    {
        int menuId = newMenu( 9);

        setMessageVisible( false);
        setMessage( "You did it!");

        setMenuLabel( menuId, 0, "Next", 14);
        openMenuWith( menuId, fadeMode, fadeTicks);
        setMenuItems( menuId, newSliderMenu( null, new String[] {
            "When you  were embarking on this journey you had no idea what was to come. You were looking for information about your lost father, but you came across secret documents which could shake the grounds of civilization. Like Prometheus you'll bring the flame of truth.\n"
            + "\nIn the right time..."
        }));
    }

    /**
     * with more than one level unlocked the player chooses one; otherwise level 0 starts right
     * away.
     */
    private static void openLevelOrStart( )
    {
        if( unlockedLevelCount( ) > 1)
        {
            openLevelList( 2, 12);
            return;
        }
        requestLevel( 0);
    }

    /**
     * the fade ends with key 43, which starts the chosen level.
     */
    private static void requestLevel( int index)
    {
        setSelectedLevel( index);

        startMenuFadeOut( 11, 43, 2);
    }

    /**
     * dispatches by the owner type of the slot: 0 main, 1 settings, 2 help, 3 about, 4 new game
     * prompt, 5 level list, 6 sound prompt, 7 quit prompt, 8 dialog page, 9 win page, 10 shutdown
     * notice, 11 actions that run after a fade-out.
     */
    private static void onMenuSelect( int type, int key)
    {
        if( type == 6)
        {
            if( key == 16)
            {
                menuAudioMode = 1;
                audioMode = 2;
            } else
            {
                audioMode = 0;
                menuAudioMode = 0;
            }
            // the menu settings apply at once so the music starts or stops while still on the
            // prompt.
            applyAudio( true);

            showMainMenu( 2, 12);
            return;
        }
        if( type == 7)
        {
            if( key == 16)
            {
                quitGame( );
                return;
            }
            if( key == 17)
            {
                showMainMenu( 2, 12);
                return;
            }
        } else if( type == 5)
        {
            if( key == 11)
            {
                showMainMenu( 2, 12);
                return;
            }
            if( key >= 30)
            {
                requestLevel( key - 30);
                return;
            }
        } else if( type == 0)
        {
            if( key == 0)
            {
                resumeGame( );
                return;
            }
            if( key == 1)
            {
                if( hasContinue( ))
                {
                    openNewGamePrompt( 2, 12);
                    return;
                }
                openLevelOrStart( );
                return;
            }
            if( key == 5)
            {
                openAbout( 2, 12);
                return;
            }
            if( key == 2)
            {
                openSettings( 2, 12);
                return;
            }
            if( key == 4)
            {
                openHelp( 2, 12);
                return;
            }
            if( key == 6)
            {
                openQuitPrompt( 2, 12);
                return;
            }
        } else if( type == 1)
        {
            if( key == 20)
            {
                cycleMenuAudioMode( );
                setSettingsItems( );
                queueSound( 43);
                return;
            }
            if( key == 21)
            {
                cycleAudioMode( );
                queueSound( 43);
                setSettingsItems( );
                return;
            }
            if( key == 22)
            {
                togglePhoneVibrate( );
                setSettingsItems( );
                vibrate( 100);
                return;
            }
            if( key == 11)
            {
                // only the vibration flag is written; the audio modes are not part of the settings
                // record.
                saveSettings( );
                showMainMenu( 2, 12);
                // highlights the entry the player came from.
                selectByValue( mainMenuIds, 2);
                return;
            }
        } else if( type == 2)
        {
            showMainMenu( 2, 12);
            selectByValue( mainMenuIds, 4);
        } else if( type == 3)
        {
            showMainMenu( 2, 12);
            selectByValue( mainMenuIds, 5);
        } else if( type == 4)
        {
            if( key == 15)
            {
                openLevelOrStart( );
                return;
            }
            if( key == 11)
            {
                showMainMenu( 2, 12);
                selectByValue( mainMenuIds, 1);
                return;
            }
        } else if( type == 11)
        {
            // 44 sound prompt, 42 leave play for the main menu, 41 resume the level, 43 start the
            // selected level, 46 next level, 45 main menu after play.
            if( key == 44)
                openSoundPrompt( 2, 12);
            else if( key == 42)
                queueMenuFromPlay( );
            else if( key == 41)
                queueLevelReturn( );
            else if( key == 43)
                reloadLevel( );
            else if( key == 46)
                queueNextLevel( );
            else if( key == 45)
                queueMainMenu( );
        } else if( type == 8)
        {
            closePage( key);
        } else if( type == 9)
        {
            queueMainMenu( );
        } else if( type == 10)
        {
            resetSelectedLevel( );
            startMenuFadeOut( 11, 43, 2);
        }
    }

    /**
     * wraps into [start, end) for negative values too: wrapIndex(-1, 0, 5) gives -1 % 5 = -1,
     * below start, so 5 is added for 4.
     */
    public static final int wrapIndex( int value, int start, int end)
    {
        int wrapped;
        if(( wrapped = start + (value - start) % (end - start)) >= start)
            return wrapped;
        return wrapped + (end - start);
    }

    private static int minInt( int a, int b) { return a < b ? a : b; }

    private static int maxInt( int a, int b) { return a > b ? a : b; }

    /**
     * the min bound wins when min exceeds max.
     */
    public static final int clampInt( int value, int min, int max) { return maxInt( min, minInt( value, max)); }

    /**
     * inclusive ends, so ranges that only touch count as overlapping.
     */
    private static boolean rangeOverlaps( int a0, int a1, int b0, int b1) { return a1 >= b0 && a0 <= b1; }

    // checks if range [a0; a1] lies within range [b0; b1]
    public static final boolean rangesIntersect( int a0, int a1, int b0, int b1) { return a0 >= b0 && a1 <= b1; }

    /**
     * widths and heights are added to the origin with inclusive ends, so boxes sharing an edge
     * overlap.
     */
    public static final boolean rectsOverlap( int aX, int aY, int aW, int aH, int bX, int bY, int bW, int bH)
    {
        return rangeOverlaps( aX, aX + aW, bX, bX + bW) &&
               rangeOverlaps( aY, aY + aH, bY, bY + bH);
    }

    public static final boolean isBetween( int value, int min, int max) { return value >= min && value <= max; }

    /**
     * accepts the bounds in either order, as needed for segment endpoints.
     */
    private static boolean isBetweenAny( int value, int a, int b)
    {
        if( a < b)
            return value >= a && value <= b;
        return value >= b && value <= a;
    }

    private static Random random = new Random( );

    /**
     * the remainder lies between -(max-min-1) and max-min-1, and the absolute value makes it
     * 0..max-min-1.
     */
    private static int randomRange( int min, int max) { return min + Math.abs( random.nextInt( ) % (max - min)); }

    private static Actor[] resizeActors( Actor[] actors, int newLength)
    {
        Actor[] newActors = new Actor[ newLength];
        System.arraycopy( actors, 0, newActors, 0, Math.min( actors.length, newLength));
        return newActors;
    }

    /**
     * slotType 0 free, 1 world view, 2 list, 3 menu frame with soft keys and one child, 4 name
     * entry, 5 code entry, 6 text slider; slotOwner is the type handed to onMenuSelect.
     */
    public static final int[] slotType = new int[ 8];
    public static final int[] slotOwner = new int[ 8];

    /**
     * per slot, [0] left and [1] right soft key label, action and blink flag.
     */
    private static String[][] slotLabels = new String[8][2];
    private static int[][] slotActions = new int[8][2];
    private static boolean[][] slotBlink = new boolean[8][2];
    /**
     * a single tick counter for all slots, used for soft key blinking.
     */
    private static int slotTicks;
    private static int[] slotChild = new int[8];

    /**
     * message and hasMessage (title image shown) apply to whichever menu frame was created last,
     * as does slotClearFlag.
     */
    public static String message;
    public static boolean hasMessage;
    private static int slotClearFlag;

    /**
     * searches from the top index down and returns -1 when all 8 slots are taken.
     */
    private static int allocMenuSlot( int type)
    {
        int i = 8;
        while( --i >= 0)
            if( slotType[ i] == 0)
            {
                slotType[ i] = type;
                slotOwner[ i] = -1;
                break;
            }

        return i;
    }

    /**
     * a menu frame frees its child first, so releasing a frame frees the whole pair.
     */
    private static void releaseMenuSlot( int slotIndex)
    {
        if( slotType[ slotIndex] == 3)
            clearChildSlot( slotIndex);

        slotType[ slotIndex] = 0;
    }

    private static void drawMenuSlot( int slotIndex, Graphics graphics)
    {
        switch( slotType[ slotIndex])
        {
        case 1: drawWorldSlot( graphics); break;
        case 2: drawList( slotIndex, graphics); break;
        case 3: drawSlotMenu( slotIndex, graphics); break;
        case 4: drawNameEntry( slotIndex, graphics); break;
        case 5: drawCodeEntry( graphics); break;
        case 6: drawSlider( graphics); break;
        }
    }

    private static void updateMenuSlot( int slotIndex, int key)
    {
        switch( slotType[ slotIndex])
        {
        case 1: tickWorldSlotInput( key); break;
        case 2: handleListKey( slotIndex, key); break;
        case 3: handleSlotInput( slotIndex, key); break;
        case 4: handleNameKey( key); break;
        case 5: handleCodeKey( key); break;
        case 6: handleSliderKey( slotIndex, key); break;
        }
    }

    private static boolean trySlotAction( int slotIndex, int action)
    {
        switch( slotType[ slotIndex])
        {
        case 1: return openMenuFromPlay( );
        case 2: return trySelectList( slotIndex, action);
        case 3: return trySelectSlot( slotIndex, action);
        case 4: return trySaveName( slotIndex, action);
        case 5: return codeAction( slotIndex, action);
        case 6: return trySliderAction( slotIndex, action);
        default: return false;
        }
    }

    private static void tickMenuSlot( int slotIndex)
    {
        switch( slotType[ slotIndex])
        {
        case 1: tickWorldSlot( ); break;
        case 2: tickListScroll( slotIndex); break;
        case 3: tickSlot( slotIndex); break;
        case 4: tickNameEntry( ); break;
        case 5: tickCodeEntry( ); break;
        case 6: tickSlider( ); break;
        }
    }

    /**
     * selection goes to the owner type, not the slot index.
     */
    private static void dispatchSlotSelect( int slotIndex, int key)
    {
        dispatchMenuSelect( slotOwner[ slotIndex], key);
    }

    private static int slotType( int slotIndex)
    {
        return slotType[ slotIndex];
    }

    private static int newCustomSlot( int owner)
    {
        int slotIndex = allocMenuSlot( 1);

        slotOwner[ slotIndex] = owner;

        return slotIndex;
    }

    private static void drawWorldSlot( Graphics graphics)
    {
        drawWorld( graphics, cameraX, cameraY);
    }

    private static void tickWorldSlot( )
    {
        tickState( );
        tickLevel( );
    }

    /**
     * a soft key during play fades out and then unloads the game for the main menu (key 42);
     * returning true keeps other slots from seeing the key.
     */
    private static boolean openMenuFromPlay( )
    {
        startMenuFadeOut( 11, 42, 2);

        return true;
    }

    /**
     * key code 35 ('#') pauses; other keys become movement input only during play.
     */
    private static void tickWorldSlotInput( int key)
    {
        if( key == 35)
        {
            if( canPause( ))
                showPaused( );
        } else if( gameState == 6)
            setPlayerInput( key);
    }

    /**
     * clear flag 1 makes the frame clear the screen; dialogs use 0 to keep the world visible.
     */
    private static int newMenu( int owner)
    {
        return newMenuWithFlag( owner, 1);
    }

    /**
     * every new frame starts with no labels, no child, no message and the title image on, and
     * resets the shared blink counter.
     */
    private static int newMenuWithFlag( int owner, int clearFlag)
    {
        int slotIndex = allocMenuSlot( 3);

        slotLabels[ slotIndex][ 1] = null;
        slotLabels[ slotIndex][ 0] = null;
        slotActions[ slotIndex][ 1] = -1;
        slotActions[ slotIndex][ 0] = -1;
        slotBlink[ slotIndex][ 1] = false;
        slotBlink[ slotIndex][ 0] = false;
        slotChild[ slotIndex] = -1;

        message = null;
        hasMessage = true;
        slotClearFlag = clearFlag;
        slotTicks = 0;
        slotOwner[ slotIndex] = owner;
        return slotIndex;
    }

    private static void setMessage( String text)
    {
        message = text;
    }

    private static void setMessageVisible( boolean visible)
    {
        hasMessage = visible;
    }

    private static void clearChildSlot( int slotIndex)
    {
        if( slotChild[ slotIndex] != -1)
        {
            releaseMenuSlot( slotChild[ slotIndex]);
            slotChild[ slotIndex] = -1;
        }
    }

    /**
     * the soft key icons are hidden during fades; a blinking one shows during alternate 4-tick
     * spans.
     */
    private static void drawSlotMenu( int slotIndex, Graphics graphics)
    {
        if( slotClearFlag == 1)
            clearScreen( graphics);
        if( hasMessage)
            drawTitleImage( graphics);
        if( message != null)
            drawMenuSingle( graphics, message);
        if( slotChild[ slotIndex] != -1)
            drawMenuSlot( slotChild[ slotIndex], graphics);

        if( menuTimer == 0)
        {
            if( slotLabels[ slotIndex][ 0] != null && (!slotBlink[ slotIndex][ 0] || slotTicks / 4 % 2 != 0))
                drawSlotPanel( graphics, slotActions[ slotIndex][ 0], slotLabels[ slotIndex][ 0], 4);
            if( slotLabels[ slotIndex][ 1] != null && (!slotBlink[ slotIndex][ 1] || slotTicks / 4 % 2 != 0))
                drawSlotPanel( graphics, slotActions[ slotIndex][ 1], slotLabels[ slotIndex][ 1], 8);
        }
    }

    /**
     * the fire key acts as the left soft key when there is no child or the child is a slider,
     * because lists and other children handle fire themselves.
     */
    private static void handleSlotInput( int slotIndex, int key)
    {
        if( !isMenuAnimating( ))
        {
            if( GameScreen.keyBitFor( key) == 16 && (slotChild[ slotIndex] == -1 || slotType( slotChild[ slotIndex]) >= 6))
            {
                trySelectSlot( slotIndex, 0);
                return;
            }
            if( slotChild[ slotIndex] != -1)
                updateMenuSlot( slotChild[ slotIndex], key);
        }
    }

    private static void tickSlot( int slotIndex)
    {
        slotTicks++;
        if( slotChild[ slotIndex] != -1)
            tickMenuSlot( slotChild[ slotIndex]);
    }

    /**
     * the child gets the first chance; returning true even when nothing happened stops
     * tryMenuAction from passing the key to a lower slot.
     */
    private static boolean trySelectSlot( int slotIndex, int action)
    {
        if( !isMenuAnimating( ))
        {
            if( slotChild[ slotIndex] != -1 && trySlotAction( slotChild[ slotIndex], action))
                return true;
            if( slotActions[ slotIndex][ action] != -1)
                dispatchSlotSelect( slotIndex, slotActions[ slotIndex][ action]);
        }
        return true;
    }

    private static void setMenuLabel( int slotIndex, int side, String label, int action)
    {
        slotLabels[ slotIndex][ side] = label;
        slotActions[ slotIndex][ side] = action;
    }

    /**
     * the previous child is released, so a frame owns at most one child.
     */
    private static void setMenuItems( int slotIndex, int childIndex)
    {
        if( slotChild[ slotIndex] != -1)
        {
            releaseMenuSlot( slotChild[ slotIndex]);
            slotChild[ slotIndex] = -1;
        }
        slotChild[ slotIndex] = childIndex;
    }

    /**
     * list state is global, so only one list exists at a time; newListSlot resets it.
     */
    private static String[] listLabels;

    private static int[] listValues;

    private static int listSelected, listScroll, listScrollPos;

    private static int newListSlot( int owner)
    {
        listLabels = null;
        listValues = null;
        listSelected = 0;
        listScrollPos = 0;
        listScroll = 0;
        int slotIndex = allocMenuSlot( 2);
        slotOwner[ slotIndex] = owner;
        return slotIndex;
    }

    private static int listVisibleRows( )
    {
        return minInt( menuRows, listLabels.length);
    }

    private static void setListItems( String[] labels, int[] values)
    {
        listLabels = labels;
        listValues = values;
    }

    /**
     * the highlight jumps there without animation, and the first visible row advances until the
     * selection sits no lower than the second to last row: with 6 rows and selection 7 the first
     * row becomes 3.
     */
    private static void setListSelection( int slotIndex, int index)
    {
        listSelected = clampInt( index, 0, listValues.length - 1);
        listScrollPos = listSelected << 16;

        while( listScrollPos > listScroll + listVisibleRows( ) - 2 << 16)
            listScroll++;
    }

    /**
     * only the target moves; tickListScroll animates toward it, and wrapIndex folds values outside
     * the list when reading.
     */
    private static void setListIndex( int index)
    {
        listSelected = index;
    }

    private static void selectByValue( int slotIndex, int value)
    {
        for( int i = listValues.length; --i >= 0; )
            if( listValues[ i] == value)
            {
                setListSelection( slotIndex, i);
                break;
            }
    }

    private static void drawList( int slotIndex, Graphics graphics)
    {
        // the scroll position wraps into 0..count << 16 so moving past either end continues at the
        // other.
        drawListBox( graphics, listLabels, listScroll, listVisibleRows( ), wrapIndex( listScrollPos, 0, listValues.length << 16));

        if( menuTimer == 0)
            drawSlotPanel( graphics, 15, "Select", 4);
    }

    /**
     * bit 16 (fire) selects only once the highlight has settled; bits 1 and 2 move the selection
     * up and down with a click sound.
     */
    private static void handleListKey( int slotIndex, int key)
    {
        int keyBit;
        if(( keyBit = GameScreen.keyBitFor( key)) == 16)
        {
            if( listSlotDelta( ) == 0)
                trySelectList( slotIndex, 0);
            return;
        }
        if( keyBit == 1)
        {
            queueSound( 42);
            setListIndex( listSelected - 1);
            return;
        }
        if( keyBit == 2)
        {
            queueSound( 42);
            setListIndex( listSelected + 1);
        }
    }

    private static boolean trySelectList( int slotIndex, int action)
    {
        if( action == 0)
        {
            // the selection may lie outside the list after wrapping, so it is folded back first.
            int value = listValues[ wrapIndex( listSelected, 0, listValues.length)];

            queueSound( 43);
            dispatchSlotSelect( slotIndex, value);

            return true;
        }
        return false;
    }

    /**
     * 1 when the highlight must move down, -1 when up, 0 once it rests on the selection.
     */
    private static int listSlotDelta( )
    {
        int diff;
        if(( diff = listScrollPos - (listSelected << 16)) < 0)
            return 1;
        if( diff > 0)
            return -1;
        return 0;
    }

    /**
     * moves 10878 (about a sixth of an item) per tick and snaps when it overshoots by less than
     * one step, so one item takes 7 ticks.
     */
    private static void tickListScroll( int slotIndex)
    {
        if( listSlotDelta( ) == 0)
            return;
        if( listSlotDelta( ) == 1)
        {
            if( isBetween( listScrollPos += 10878, listSelected << 16, (listSelected << 16) + 10878))
                listScrollPos = listSelected << 16;

            // a one-row list shows whatever row the highlight is on.
            if( listVisibleRows( ) == 1)
            {
                listScroll = listScrollPos >> 16;
                return;
            }
            // keeps the highlight above the bottom row while moving down, and below the top row
            // while moving up.
            while( listScrollPos > listScroll + listVisibleRows( ) - 2 << 16)
                listScroll++;
        } else if( listSlotDelta( ) == -1)
        {
            if( isBetween( listScrollPos -= 10878, (listSelected << 16) - 10878, listSelected << 16))
                listScrollPos = listSelected << 16;

            if( listVisibleRows( ) == 1)
            {
                listScroll = listScrollPos >> 16;
                return;
            }
            while( listScrollPos >> 16 < listScroll + 1)
                listScroll--;
        }
    }

    /**
     * slider state is global, so only one slider exists at a time.
     */
    private static String sliderTitle;
    private static String[] sliderPageNames, sliderTexts;

    /**
     * sliderOffset is the target scroll in 16.16 lines, sliderAnim the animated value drawn.
     */
    private static int sliderIndex, sliderOffset, sliderAnim;

    private static boolean sliderScrollable;

    private static int sliderAlign, colorSet, sliderColor, sliderTick;

    /**
     * with color set 0 the text is 118 - 4 = 114 pixels wide, 111 when a scroll bar is needed.
     */
    private static final int sliderTextWidth( boolean withScrollBar)
    {
        int width = 118 - 2 * menuPadY( colorSet);
        if( withScrollBar)
            return width - 3;
        return width;
    }

    /**
     * left-aligned text (4) in color set 0.
     */
    private static int newSliderMenu( String[] labels, String[] texts)
    {
        return newSliderMenu( labels, texts, 4, 0);
    }

    private static int newSliderMenu( String[] labels, String[] texts, int align, int set)
    {
        int slotIndex = allocMenuSlot( 6);

        sliderTitle = null;
        sliderPageNames = labels;
        sliderTexts = texts;
        colorSet = set;
        sliderColor = sliderColors[ colorSet];
        sliderTick = 0;
        sliderAlign = align;
        setSliderIndex( 0);
        return slotIndex;
    }

    private static void setSliderTitle( String title)
    {
        sliderTitle = title;
    }

    /**
     * the header only exists with page names and more than one page; its height is taken from the
     * space before laying out the text.
     */
    private static void setSliderIndex( int index)
    {
        sliderIndex = index;
        sliderAnim = 0;
        sliderOffset = 0;

        int fontIndex = ensureFont( 27);
        int headerHeight = sliderPageNames != null && sliderTexts.length > 1 ? 2 * fontHeight( fontIndex) + 2 * menuPadY( colorSet) : 0;
        int maxHeight = menuEndY( ) - 2 * menuPadY( colorSet) - headerHeight;

        sliderColor = sliderColors[ colorSet];
        String text = sliderTexts[ sliderIndex];
        int icon = -1;
        // a speaker prefix selects the portrait and the text color
        if( text.startsWith( "VV: "))
        {
            text = text.substring( 4);
            icon = 0;
            sliderColor = 0x339900;
        } else if( text.startsWith( "Aj: "))
        {
            text = text.substring( 4);
            icon = 1;
            sliderColor = 0x00bbff;
        }

        setTextBlock( text, sliderTextWidth( false), maxHeight, sliderAlign, icon);
        // text that does not fit is laid out again 3 pixels narrower to leave room for the scroll
        // bar.
        sliderScrollable = visibleScrollPos( ) < maxScrollPos( );
        if( sliderScrollable)
            setTextBlock( text, sliderTextWidth( true), maxHeight, sliderAlign, icon);
    }

    private static void drawSlider( Graphics graphics)
    {
        int fontIndex = ensureFont( 27);
        boolean hasPages = sliderPageNames != null && sliderTexts.length > 1;
        int y = menuStartY( );
        int headerHeight = 2 * fontHeight( fontIndex) + 2 * menuPadY( colorSet);

        if( hasPages)
        {
            drawPanel( graphics, 5, y, 118, headerHeight, colorSet);

            // title and page name fade in over 12 ticks from the color set's base color.
            graphics.setColor( blendColor( colorBase( colorSet), sliderColors[ colorSet], clampInt( sliderTick * 65536 / 12, 0, 65536)));
            drawText( fontIndex, graphics, sliderTitle, 64, y + menuPadY( colorSet), 17);

            graphics.setColor( blendColor( colorBase( colorSet), 0xff0000, clampInt( sliderTick * 65536 / 12, 0, 65536)));
            drawText( fontIndex, graphics, "< " + sliderPageNames[ sliderIndex] + " >", 64,
                    y + menuPadY( colorSet) + fontHeight( fontIndex), 17);
        }

        int panelHeight = textHeight + 2 * menuPadY( colorSet);
        // with pages the text panel sits right under the header, overlapping by one pixel;
        // otherwise it is centered in the menu area.
        int panelY = hasPages ? y + headerHeight - 1 : menuStartY( ) + (menuEndY( ) - panelHeight) / 2;
        int textX = 5 + menuPadY( colorSet);
        int textY = panelY + menuPadY( colorSet);

        drawPanel( graphics, 5, panelY, 118, panelHeight, colorSet);

        graphics.setColor( blendColor( colorBase( colorSet), sliderColor, clampInt( sliderTick * 65536 / 12, 0, 65536)));

        setTextScroll( sliderAnim);
        drawTextBlock( graphics, textX, textY);

        if( sliderScrollable)
        {
            // the bar covers the visible share of the text: with 20 lines total and 10 visible it
            // spans half the panel height.
            int top = sliderOffset * textHeight / maxScrollPos( );
            int bottom = (sliderOffset + visibleScrollPos( )) * textHeight / maxScrollPos( );

            drawScrollBar( graphics, colorSet, 123, textY, top, bottom);
        }

        if( sliderPageNames != null && sliderPageNames.length > 1)
            drawSlotPanel( graphics, 14, "Next", 4);
    }

    private static void tickSlider( )
    {
        // a held up or down key scrolls one line per step, only after the animation caught up, and
        // within 0 .. total minus visible lines.
        if( sliderScrollable && sliderAnim == sliderOffset)
        {
            int maxOffset = maxScrollPos( ) - visibleScrollPos( );

            if( GameScreen.keyState == 1)
                sliderOffset = clampInt( sliderOffset - 65536, 0, maxOffset);
            else if( GameScreen.keyState == 2)
                sliderOffset = clampInt( sliderOffset + 65536, 0, maxOffset);
        }

        sliderTick++;
        // the drawn position catches up a quarter line per tick, so one line takes 4 ticks.
        if( sliderAnim < sliderOffset)
        {
            sliderAnim = minInt( sliderAnim + 16384, sliderOffset);
            return;
        }
        if( sliderAnim > sliderOffset)
            sliderAnim = maxInt( sliderAnim - 16384, sliderOffset);
    }

    /**
     * key bits 4 and 8 flip pages backward and forward with wrap-around.
     */
    private static void handleSliderKey( int slotIndex, int key)
    {
        int keyBit = GameScreen.keyBitFor( key);
        if( sliderPageNames != null && sliderPageNames.length > 1)
        {
            if( keyBit == 4)
            {
                setSliderIndex( wrapIndex( sliderIndex - 1, 0, sliderTexts.length));
                return;
            }
            if( keyBit == 8)
                setSliderIndex( wrapIndex( sliderIndex + 1, 0, sliderTexts.length));
        }
    }

    /**
     * the left soft key also turns to the next page when there are pages.
     */
    private static boolean trySliderAction( int slotIndex, int action)
    {
        if( action == 0 && sliderPageNames != null && sliderPageNames.length > 1)
        {
            setSliderIndex( wrapIndex( sliderIndex + 1, 0, sliderTexts.length));
            return true;
        }
        return false;
    }

    private static int mapCols;

    private static int mapRows;

    private static int tileSheetId;

    private static byte[] tileIndexMap;

    private static byte[] tileKindMap;

    /**
     * current frame value of each tile animation, recomputed every tick.
     */
    private static int[] tileCurrentFrames;

    private static byte[] tileAnimTimings;

    private static byte[][] tileAnimSequences;

    private static int tileAnimCount, tileAnimCounter;

    /**
     * keeps the arrays passed in rather than copying them; the level data arrays are the ones
     * passed.
     */
    private static void setTileMap( int cols, int rows, int sheet, byte[] map, byte[] kindMap,
            byte[] timings, byte[][] sequences)
    {
        mapCols = cols;
        mapRows = rows;

        tileSheetId = sheet;

        tileIndexMap = map;
        tileKindMap = kindMap;

        tileAnimTimings = timings;
        tileAnimSequences = sequences;

        tileAnimCount = sequences.length;
        tileAnimCounter = 0;

        initTileAnim( );
    }

    /**
     * starts each animation on its first frame.
     */
    private static final void initTileAnim( )
    {
        tileCurrentFrames = new int[ tileAnimCount];

        for( int i = tileAnimCount; --i >= 0; ) tileCurrentFrames[ i] = tileAnimSequences[ i][ 0];
    }

    // timings hold three bytes per animation: frame count at 0, ticks per frame at 2
    private static void tickTileAnim( )
    {
        if( tileAnimSequences != null)
        {
            tileAnimCounter++;

            int timingIndex = tileAnimCount * 3;
            for( int i = tileAnimCount; --i >= 0; )
            {
                timingIndex -= 3;
                // frame = sequence[(counter / ticks per frame) % frame count]; 4 ticks per frame,
                // 3 frames and counter 10 give entry 10 / 4 % 3 = 2.
                tileCurrentFrames[ i] = tileAnimSequences[ i][ tileAnimCounter / tileAnimTimings[ timingIndex + 2] % tileAnimTimings[ timingIndex]];
            }
        }
    }

    private static void clearTileMap( )
    {
        tileIndexMap = null;
        tileKindMap = null;
        tileCurrentFrames = null;
        tileAnimTimings = null;
        tileAnimSequences = null;
    }

    /**
     * only the tiles inside the clip rectangle and the map are visited: clipX 40 and width 128
     * with 16 pixel tiles draw columns 2 to 10.
     */
    private static final void drawTileMap( Graphics graphics, int screenX, int screenY, int clipX,
            int clipY, int clipWidth, int clipHeight)
    {
        int tileWidth = tileSheetWidth( tileSheetId);
        int tileHeight = tileSheetHeight( tileSheetId);

        int startCol = maxInt( clipX / tileWidth, 0);
        int endCol = minInt( (clipX + clipWidth - 1) / tileWidth, mapCols - 1);

        int startRow = maxInt( clipY / tileHeight, 0);
        int endRow = minInt( (clipY + clipHeight - 1) / tileHeight, mapRows - 1);

        int y = screenY + (startRow * tileHeight - clipY);
        for( int row = startRow; row <= endRow; row++, y += tileHeight)
        {
            int x = screenX + (startCol * tileWidth - clipX);
            int index = row * mapCols + startCol;
            for( int col = startCol; col <= endCol; col++, index++, x += tileWidth)
            {
                byte kind;
                // a kind above 0 is a static tile kind - 1, below 0 it names animation -kind - 1
                // whose current frame value minus 1 is the tile, and 0 is empty.
                if(( kind = tileKindMap[ tileIndexMap[ index] & 0xff]) > 0)
                    drawTile( tileSheetId, graphics, kind - 1, x, y);
                else if( kind < 0)
                    drawTile( tileSheetId, graphics, tileCurrentFrames[ -kind - 1] - 1, x, y);
            }
        }
    }

    /**
     * drawWorld has already translated by the camera, so the clip rectangle is in map pixels and
     * serves as both the screen and the map position.
     */
    private static void drawTileMapView( Graphics graphics)
    {
        drawTileMap( graphics, graphics.getClipX( ), graphics.getClipY( ), graphics.getClipX( ),
                graphics.getClipY( ), graphics.getClipWidth( ), graphics.getClipHeight( ));
    }

    /**
     * the laid-out text block shared by sliders: font slot, width, visible height and wrapped
     * lines.
     */
    public static int textFontId, textWidth, textHeight;

    public static String[] textLines;

    /**
     * textScroll is in 16.16 lines; textTotalHeight is the full height before clipping to the
     * visible height.
     */
    public static int textScroll, textAlignMode, textTotalHeight, textIconId;

    private static void setTextBlock( String str, int width, int maxHeight, int align, int icon)
    {
        textWidth = width;

        textFontId = ensureFont( 27);
        // newlines in the text are kept as line breaks and long lines wrapped to the width.
        textLines = splitText( wrapParagraphs( str, textFontId, textWidth), '\n');

        textIconId = icon;

        // the visible height is the full text height capped at maxHeight.
        textHeight = minInt( maxHeight, textTotalHeight = textBlockHeight( ));
        textScroll = 0;

        textAlignMode = align;
    }

    /**
     * a portrait adds the icon tile height plus one pixel; null lines from a trailing newline add
     * nothing.
     */
    private static final int textBlockHeight( )
    {
        int totalHeight = 0;

        if( textIconId != -1)
            totalHeight = tileSheetHeight( ensureTileSheet( 9)) + 1;

        for( int i = 0; i < textLines.length; i++ )
            if( textLines[ i] != null)
                totalHeight += fontHeight( textFontId);

        return totalHeight;
    }

    private static void drawTextBlock( Graphics graphics, int x, int y)
    {
        // clips to the block so scrolled lines do not spill out; the clip is reset to the full
        // screen afterwards.
        graphics.setClip( x, y, textWidth, textHeight);

        // scrolling by 1.5 lines with a 12 pixel font moves the text up 18 pixels.
        int lineY = y - textScroll * fontHeight( textFontId) / 65536;

        if( textIconId != -1)
        {
            int sheet = ensureTileSheet( 9);

            drawTile( sheet, graphics, textIconId, x, lineY);
            lineY += tileSheetHeight( sheet) + 1;
        }

        for( int i = 0; i < textLines.length; i++ )
        {
            String line;
            if(( line = textLines[ i]) != null)
            {
                // align 4 draws lines from the left edge, any other value centers them on the
                // block.
                if( textAlignMode == 4)
                    drawText( textFontId, graphics, line, x, lineY, 20);
                else
                    drawText( textFontId, graphics, line, x + textWidth / 2, lineY, 17);
                lineY += fontHeight( textFontId);
            }
        }
        graphics.setClip( 0, 0, 128, 160);
    }

    /**
     * the full text height in 16.16 lines: 120 pixels at 12 pixels per line give 10 lines.
     */
    private static int maxScrollPos( )
    {
        return textTotalHeight * 65536 / fontHeight( textFontId);
    }

    private static int visibleScrollPos( )
    {
        return textHeight * 65536 / fontHeight( textFontId);
    }

    private static void setTextScroll( int value)
    {
        textScroll = value;
    }

    /**
     * modes 0 off, 1 music, 2 effects, for the menu and for the game.
     */
    public static int menuAudioMode, audioMode;
    public static boolean vibrateOn;

    /**
     * the menu mode applies at once since the settings are shown with menu audio.
     */
    private static void cycleMenuAudioMode( )
    {
        menuAudioMode = (menuAudioMode + 1) % 3;
        applyAudio( true);
    }

    /**
     * takes effect the next time the in-game audio scene is set.
     */
    private static void cycleAudioMode( )
    {
        audioMode = (audioMode + 1) % 3;
    }

    private static void togglePhoneVibrate( )
    {
        vibrateOn = !vibrateOn;
    }

    /**
     * vibration defaults to on when no settings record exists.
     */
    private static void loadSettings( )
    {
        vibrateOn = true;

        RecordStore recordStore = null;
        try
        {
            byte[] data = ( recordStore = RecordStore.openRecordStore( "SettingsStore", false)).getRecord( 1);

            recordStore.closeRecordStore( );
            vibrateOn = new DataInputStream( new ByteArrayInputStream( data)).readBoolean( );
        } catch (Exception e)
        {
            try {
                recordStore.closeRecordStore( );
            } catch (Exception e1){}
        }
    }

    /**
     * record 1 is overwritten when present, otherwise added.
     */
    private static void saveSettings( )
    {
        RecordStore recordStore = null;
        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream( );
            DataOutputStream dataOutputStream;
            ( dataOutputStream = new DataOutputStream( byteArrayOutputStream)).writeBoolean( vibrateOn);

            dataOutputStream.close( );
            byte[] byteArray = byteArrayOutputStream.toByteArray( );
            if(( recordStore = RecordStore.openRecordStore( "SettingsStore", true)).getNumRecords( ) >= 1)
                recordStore.setRecord( 1, byteArray, 0, byteArray.length);
            else
                recordStore.addRecord( byteArray, 0, byteArray.length);

            recordStore.closeRecordStore( );
        } catch (Exception e)
        {
            try {
                recordStore.closeRecordStore( );
            } catch (Exception e1){}
        }
    }

    /**
     * reads in 256 byte chunks until read returns 0 or -1.
     */
    private static byte[] readAllBytes( InputStream stream) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream( );

        byte[] buffer = new byte[ 256];
        int bytesRead;
        while(( bytesRead = stream.read( buffer, 0, 256)) > 0)
            output.write( buffer, 0, bytesRead);
        return output.toByteArray( );
    }

    /**
     * indexed by resource code; a path with ':' names an entry in a packed file, the part before
     * ':' being the file and the number after it the entry index.
     */
    private static final String[] resourcePaths = {
        "/a:4", "/a:9", "/b:0", "/a:5", "/a:8", "/b:1", "/b:2", "/a:0", "/a:6", "/a:7",
        "/a:2", "/c:9", "/c:7", "/c:1", "/c:3", "/c:5", "/c:2", "/c:4", "/c:8", "/c:6", "/c:0", "/d:5", "/d:4",
        "/d:0", "/d:2", "/d:3", "/d:1", "", "", "/e:0", "/e:1", "/e:2", "/e:3", "/e:4", "/e:5", "/e:6", "/e:7",
        "/e:8", "/e:9", "/d:18", "/d:16", "/d:17", "/d:15", "/d:14", "/d:11", "/d:10", "/d:6", "/d:8", "/d:9",
        "/d:7", "/d:19", "/d:13", "/d:12", "/a:3", "/a:1"
    };

    /**
     * looked up through the class of a String array, so the paths resolve as absolute resource
     * names.
     */
    private static final InputStream openResource( String path)
    {
        return resourcePaths.getClass( ).getResourceAsStream( path);
    }

    // a packed file starts with a table of (offset, length) pairs
    private static final byte[] readPackedResource( String path, int index) throws IOException
    {
        // the entry for index i sits at byte 4 * i: two unsigned shorts for offset and length.
        DataInputStream dataInputStream;
        ( dataInputStream = new DataInputStream( openResource( path))).skip( index << 2);

        int offset = dataInputStream.readUnsignedShort( );
        int length = dataInputStream.readUnsignedShort( );

        // the stream is already 4 * index + 4 bytes in, so for index 2 and offset 100 it skips 88
        // bytes to reach the data.
        dataInputStream.skip( offset - (index << 2) - 4);

        byte[] data = new byte[ length];
        dataInputStream.readFully( data);

        dataInputStream.close( );
        return data;
    }

    /**
     * a packed entry is read wholly into memory and served from a byte array; other paths stream
     * directly.
     */
    private static InputStream openResourceStream( int code)
    {
        String path;

        if(( path = resourcePaths[ code]).indexOf( ':') != -1)
            return new ByteArrayInputStream( readResourceBytes( code));
        return openResource( path);
    }

    /**
     * any failure, including a missing resource, returns null.
     */
    private static byte[] readResourceBytes( int code)
    {
        try {
            String path;

            if(( path = resourcePaths[ code]).indexOf( ':') != -1)
                return readPackedResource( path.substring( 0, path.indexOf( ':')), Integer.parseInt(
                        path.substring( path.indexOf( ':') + 1)));
            // a path without ':' is read through openResourceStream, which opens it directly.
            InputStream input = openResourceStream( code);
            ByteArrayOutputStream output = new ByteArrayOutputStream( );

            byte[] buffer = new byte[ 256];
            int bytesRead;
            while(( bytesRead = input.read( buffer, 0, buffer.length)) > 0)
                output.write( buffer, 0, bytesRead);

            input.close( );
            return output.toByteArray( );
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * code 27 is a bold small proportional system font (face 64, style 1, size 8); code 28 a
     * bitmap font using frame set code 10 with widths from resource 54 and its character table
     * from resource 53.
     */
    private static void loadFontFallback( int index, int code)
    {
        if( code == 27)
        {
            loadFont( index, 64, 1, 8);
            return;
        }
        if( code == 28)
            setFontTable( index, 10, 0, 0, readResourceBytes( 54), readResourceBytes( 53));
    }

    /**
     * damage per shot kind passed to fireShot.
     */
    public static final int[] shotDamage = {1, 1, 1};

    /**
     * interactActor is the terminal the player touched this tick, or null.
     */
    public static Actor playerActor, interactActor;

    public static Actor[] actors;

    public static Actor[] groupActors;

    /**
     * actors visible this tick, filled by collectActiveActors; activeCount entries are valid.
     */
    public static Actor[] activeActors;

    public static int activeCount;

    public static int flagCount;

    /**
     * one bit per actor id; a set bit means the actor exists when the level is rebuilt from the
     * checkpoint.
     */
    public static int[] actorFlags;

    public static int startX, startY;

    /**
     * all bits start set so the first load creates every actor; 40 ids need 1 + 40 / 32 = 2 ints.
     */
    private static void initActorFlags( int count)
    {
        flagCount = count;
        actorFlags = new int[ 1 + flagCount / 32];

        fillInts( actorFlags, -1);
    }

    /**
     * stores the restart position and inventory and rebuilds the presence bits from the actors
     * that remain.
     */
    public static final void setCheckpoint( int x, int y)
    {
        startX = x;
        startY = y;

        backupInventory( );

        // bits are only ever set by setActorFlag, so they are cleared first.
        fillInts( actorFlags, 0);

        for( int i = actors.length; --i >= 0; )
        {
            Actor actor;
            int flagId;
            if(( actor = actors[ i]) != null && ( flagId = actor.id) > 0)
                setActorFlag( flagId, actor.canRemove( ));
        }
    }

    private static final void setActorFlag( int index, boolean value)
    {
        // a false value leaves the bit unchanged, so clearing relies on the fill before it.
        actorFlags[ index / 32] |= value ? 1 << index % 32 : 0;
    }

    private static final boolean isActorFlag( int index)
    {
        return ( actorFlags[ index / 32] & 1 << index % 32) != 0;
    }

    /**
     * format: actor count (also the highest id), group count, then per group a type byte, a count
     * and per actor tile x, tile y and for some types an extra byte; ids count down from the actor
     * count.
     */
    private static void readActors( DataInputStream dataInputStream, boolean first) throws IOException
    {
        clearActors( );

        int flagIndex = dataInputStream.readUnsignedByte( );

        if( first)
            initActorFlags( flagIndex);

        actors = new Actor[ flagIndex];

        int groupCount = dataInputStream.readUnsignedByte( );
        while( --groupCount >= 0)
        {
            int type = dataInputStream.readUnsignedByte( );
            int count = dataInputStream.readUnsignedByte( );
            while( --count >= 0)
            {
                int tileX = dataInputStream.readUnsignedByte( );
                // x is the center of the tile and y its bottom edge in 16.16: tile (3, 4) gives x
                // 3.5 and y 5.0.
                int x = (tileX << 16) + 32768;
                int tileY = dataInputStream.readUnsignedByte( );
                int y = tileY + 1 << 16;

                boolean present = isActorFlag( flagIndex);

                if( type == 255)
                {
                    playerActor = new Actor( );
                    // the first load starts at the file position, later loads at the last
                    // checkpoint.
                    if( first)
                    {
                        startX = x;
                        startY = y;
                        playerActor.initPlayer( x, y);
                    } else
                        playerActor.initPlayer( startX, startY);

                    setPlayerActor( );
                } else
                {
                    Actor actor;
                    // types 251..254 are guard variants 0..3 and are only created while present.
                    if( type >= 251)
                    {
                        if( present)
                        {
                            ( actor = new Actor( )).initGuard( type - 251, x, y);
                            addActorWithId( actor, flagIndex);
                        }
                    } else if( type == 250)
                    {
                        ( actor = new Actor( )).initTrigger( x, y, dataInputStream.readUnsignedByte( ));
                        if( present)
                            addActorWithId( actor, flagIndex);
                    } else if( type >= 246)
                    {
                        if( present)
                        {
                            ( actor = new Actor( )).initPickup( type - 246, x, y);
                            addActorWithId( actor, flagIndex);
                        }
                    } else if( type == 245)
                    {
                        if( present)
                        {
                            ( actor = new Actor( )).initMine( x, y);
                            addActorWithId( actor, flagIndex);
                        }
                    } else if( type == 244)
                    {
                        ( actor = new Actor( )).initLift( tileX << 16, tileY << 16, dataInputStream.readUnsignedByte( ) << 16,
                                dataInputStream.readUnsignedByte( ), present);
                        addActorWithId( actor, flagIndex);
                    } else if( type == 243)
                    {
                        ( actor = new Actor( )).initBarrier( tileX << 16, y, dataInputStream.readUnsignedByte( ), present);
                        addActorWithId( actor, flagIndex);
                    } else if( type == 242)
                    {
                        ( actor = new Actor( )).initTerminal( x, y, dataInputStream.readUnsignedByte( ), present);
                        addActorWithId( actor, flagIndex);
                    } else if( type == 241)
                    {
                        ( actor = new Actor( )).initCamera( x, tileY << 16, dataInputStream.readUnsignedByte( ), present);
                        addActorWithId( actor, flagIndex);
                    }
                }

                // ids are counted for every record, including the player and absent actors, so
                // they match the flag bits of later loads.
                flagIndex--;
            }
        }
    }

    private static void clearActors( )
    {
        playerActor = null;
        interactActor = null;
        actors = null;
        groupActors = null;
        activeActors = null;
    }

    /**
     * a hidden player is drawn first, then actors with flag 64, then a visible player, then the
     * rest on top.
     */
    private static void drawActors( Graphics graphics)
    {
        if( playerActor.isHidden( ))
            playerActor.drawPlayer( graphics);

        for( int i = activeCount; --i >= 0; )
        {
            Actor actor;
            if(( actor = activeActors[ i]).hasFlag( 64))
                actor.draw( graphics);
        }

        if( !playerActor.isHidden( ))
            playerActor.drawPlayer( graphics);

        for( int i = activeCount; --i >= 0; )
        {
            Actor actor;
            if( !( actor = activeActors[ i]).hasFlag( 64))
                actor.draw( graphics);
        }
    }

    /**
     * order matters: the active list is built first, every actor updates, then the player, and
     * only then are contacts and collisions checked on the new positions.
     */
    private static void tickActors( )
    {
        collectActiveActors( );

        updateActors( );

        playerActor.tickPlayer( );

        resolveContacts( );

        resolveCollisions( );
    }

    /**
     * the array is reused across ticks and only reallocated when actors grew.
     */
    private static void collectActiveActors( )
    {
        if( activeActors == null || activeActors.length < actors.length)
            activeActors = new Actor[ actors.length];

        activeCount = 0;
        for( int i = actors.length; --i >= 0; )
        {
            Actor actor;
            if(( actor = actors[ i]) != null && actor.isOnScreen( ))
                activeActors[ activeCount++] = actor;
        }
    }

    /**
     * all actors update, on screen or not.
     */
    private static void updateActors( )
    {
        for( int i = actors.length; --i >= 0; )
        {
            Actor actor;
            if(( actor = actors[ i]) != null)
                actor.update( );
        }
    }

    /**
     * mines (245) and cameras (241) are checked against guards (251): a mine touching a guard
     * detonates, a camera seeing one starts firing.
     */
    private static void resolveCollisions( )
    {
        for( int i = activeCount; --i >= 0; )
        {
            Actor actor = activeActors[ i];
            boolean isSimple = actor.kind == 245;
            if( !isSimple && actor.kind != 241)
                continue;
            for( int j = activeCount; --j >= 0; )
            {
                Actor other;
                if( i != j && ( other = activeActors[ j]).kind == 251 && collidesPair( actor, other))
                {
                    if( isSimple)
                        actor.detonate( );
                    else
                        actor.startFiring( );
                    break;
                }
            }
        }
    }

    /**
     * the blast box spans 2 * radius wide and radius high above y, so the blast reaches only up
     * from its point.
     */
    public static final void explodeAt( int x, int y, int radius, int damage)
    {
        vibrateIfOn( );
        queueSound( 48);

        int left = x - radius;
        int top = y - radius;

        if( overlapsActorBox( left, top, 2 * radius, radius, playerActor))
            playerActor.takeHit( damage);

        for( int i = actors.length; --i >= 0; )
        {
            Actor actor;
            if(( actor = actors[ i]) != null)
            {
                int kind = actor.kind;

                if( overlapsActorBox( left, top, 2 * radius, radius, actor))
                {
                    // mines in range detonate too, which lets explosions chain.
                    if( kind == 245)
                    {
                        actor.detonate( );
                        continue;
                    }
                    if( kind == 251)
                        actor.takeDamage( damage);
                }
            }
        }
    }

    /**
     * only guards within a one-tile-high box above y and halfWidth either side react, turning
     * toward x.
     */
    public static final void makeNoise( int x, int y, int halfWidth)
    {
        int left = x - halfWidth;
        int top = y - 65536;

        for( int i = actors.length; --i >= 0; )
        {
            Actor actor;
            if(( actor = actors[ i]) != null && actor.kind == 251 && overlapsActorBox( left, top, 2 * halfWidth, 65536, actor))
                actor.investigate( x);
        }
    }

    /**
     * kind 0 stops at walls and can only hit the player; kind 1 passes walls and hits the player
     * or else the nearest guard; kind 2 stops at walls and hits guards; an effect actor spawns
     * where a shot hit.
     */
    public static final void fireShot( int kind, int fromX, int fromY, int toX, int toY)
    {
        int damage = shotDamage[ kind];
        boolean hit = kind == 1;
        if( !hit && lineHitsSolid( fromX, fromY, toX, toY))
        {
            toX = hitX;
            toY = hitY;
            hit = true;
        }
        // overlapsActor leaves the entry point in hitX and hitY, which becomes the end of the
        // shot.
        if( kind <= 1 && overlapsActor( fromX, fromY, toX, toY, playerActor))
        {
            playerActor.takeHit( damage);

            toX = hitX;
            toY = hitY;
            hit = true;
        } else if( kind >= 1)
        {
            int nearest = -1;
            int distance = Math.abs( toX - fromX);
            for( int i = actors.length; --i >= 0; )
            {
                Actor actor;
                // a guard counts only when its entry point is not farther than the current end, so
                // the nearest guard along the shot wins.
                if(( actor = actors[ i]) != null && actor.kind == 251 && overlapsActor( fromX, fromY, toX, toY, actor) && Math.abs( hitX - fromX) <= distance)
                {
                    distance = Math.abs( hitX - fromX);
                    nearest = i;

                    toX = hitX;
                    toY = hitY;
                }
            }

            if( nearest != -1)
            {
                actors[ nearest].takeShot( damage, fromX);
                hit = true;
            }
        }

        if( hit)
            spawnActor( 1, toX, toY);
    }

    /**
     * flag 2 holds whether the actor touches the player now and flag 4 whether it did last tick;
     * pickups, terminals, triggers and mines react while touching, lifts and cameras only on the
     * first tick of contact.
     */
    private static void resolveContacts( )
    {
        interactActor = null;
        for( int i = activeCount; --i >= 0; )
        {
            Actor actor = activeActors[ i];
            int kind = actor.kind;

            boolean wasTouching = actor.hasFlag( 2);
            actor.setFlag( 4, wasTouching);

            boolean touching = collidesPair( actor, playerActor);
            actor.setFlag( 2, touching);

            if( touching)
            {
                if( kind == 246)
                {
                    // a pickup stays in the level when pickUp refuses it, for example when it
                    // cannot be taken.
                    if( Actor.pickUp( actor.kindIndex))
                        removeActor( actor);
                } else if( kind == 242)
                    interactActor = actor;
                else if( kind == 250)
                    actor.activate( );
                else if( kind == 245)
                    actor.detonate( );

                if( !wasTouching)
                {
                    if( kind == 244)
                    {
                        playerActor.attachTo( actor);
                        continue;
                    }
                    if( kind == 241)
                        actor.spotPlayer( );
                }
            }
        }
    }

    /**
     * effect actors have no id, so they are not part of the checkpoint bits.
     */
    public static final void spawnActor( int type, int x, int y)
    {
        Actor actor;
        ( actor = new Actor( )).initEffect( type, x, y);
        addActor( actor);
    }

    /**
     * fills the first free slot and doubles the array when all are taken.
     */
    public static final void addActor( Actor actor)
    {
        int i;
        for( i = 0; i < actors.length && actors[ i] != null; i++ );

        if( i >= actors.length)
            actors = resizeActors( actors, 2 * actors.length);
        actors[ i] = actor;
    }

    private static void addActorWithId( Actor actor, int id)
    {
        actor.id = id;
        addActor( actor);
    }

    /**
     * compares by identity and clears only the first match.
     */
    public static final void removeActor( Actor actor)
    {
        for( int i = actors.length; --i >= 0; )
            if( actors[ i] != null && actors[ i] == actor)
            {
                actors[ i] = null;
                break;
            }
    }

    /**
     * the first pass counts and the second fills from the end, so groupActors keeps ascending
     * actor order; terminals are left out so a group's own terminal is never switched.
     */
    private static void collectGroup( int group)
    {
        int count = 0;
        for( int i = actors.length; --i >= 0; )
        {
            Actor actor;
            if(( actor = actors[ i]) != null && actor.deviceGroup == group && actor.kind != 242)
                count++;
        }
        groupActors = new Actor[ count];
        for( int i = actors.length; --i >= 0; )
        {
            Actor actor;
            if(( actor = actors[ i]) != null && actor.deviceGroup == group && actor.kind != 242)
                groupActors[ --count] = actor;
        }
    }

    /**
     * switches every device of the group at once without the camera tour.
     */
    private static void switchGroup( int group)
    {
        collectGroup( group);

        for( int i = groupActors.length; --i >= 0; ) switchDevice( groupActors[ i]);

        groupActors = null;
    }

    /**
     * lifts start moving, barriers open or close and cameras turn on or off.
     */
    private static void switchDevice( Actor actor)
    {
        int kind;
        if(( kind = actor.kind) == 244)
        {
            actor.startMoving( );
            return;
        }
        if( kind == 243)
        {
            actor.toggleOpen( );
            return;
        }
        if( kind == 241)
            actor.toggleActive( );
    }

    /**
     * re-applies every barrier's cells after the map types were reread.
     */
    private static void restoreBarriers( )
    {
        for( int i = actors.length; --i >= 0; )
        {
            Actor actor;
            if(( actor = actors[ i]) != null && actor.kind == 243)
                actor.restoreCells( );
        }
    }

    /**
     * shown as loading text while a level loads.
     */
    public static final String[] levelNames = { "Ruins", "Lookout point", "Abandoned hospital", "Entrance to the complex",
        "Barracks", "Research section", "Warehouse", "Sarcophagus" };

    /**
     * background image per mapIndex; only index 0 exists.
     */
    public static final int[] mapImageIds = {2};

    public static final int[] mapBgColors = {0x110000};

    public static final int[] mapFgColors = {0};

    public static int mapImage;

    public static int mapWidth, mapHeight, tileSetId, mapIndex;

    /**
     * level data read by the load steps; tileTypes lives only until readMapData has turned it into
     * mapTypes.
     */
    public static byte[] mapData, mapTypes, tileIds, tileTypes, tileFrameCounts;

    public static byte[][] tileFrameData;

    /**
     * mapFileId is the map resource code; groupIndex picks the tile set, tile tables and music of
     * levels 0..2 (0) or the rest (1).
     */
    public static int mapFileId, groupIndex;

    /**
     * shared between load steps: step 1 opens it, steps 2 and 3 read actors from it and step 5
     * closes it, so they must run in that order.
     */
    public static DataInputStream loadStream;

    /**
     * level 0 uses map code 31 and tile sheet 5, level 5 map code 36 and tile sheet 6; mode 0
     * loads fresh inventory and actors, 1 restores the checkpoint, 2 and above keep the actors in
     * memory and only restore barrier cells on the reread map.
     */
    private static void queueLevelSetup( int index, int mode)
    {
        mapFileId = 31 + index;
        groupIndex = index < 3 ? 0 : 1;
        mapIndex = -groupIndex;
        tileSetId = 5 + groupIndex;
        // the events queue in order: tile sheet, background image, tile tables, map data, tile
        // map, actors or barriers, stream close, camera and the first active list.
        queueEvent( 0x60000 | tileSetId);
        queueEvent( 0x70000);
        queueEvent( 0xa0000);
        queueEvent( 0xa0001);
        queueEvent( 0x70001);
        queueEvent( mode <= 1 ? mode == 0 ? 0xa0002 : 0xa0003 : 0xa0004);
        queueEvent( 0xa0005);
        queueEvent( 0x70002);
        queueEvent( 0x70003);
    }

    /**
     * exceptions are swallowed, so a failing step leaves its data unset and the queue moves on.
     */
    private static void runLoadStep( int step)
    {
        try {
            switch( step)
            {
            case 0:
                loadStream = new DataInputStream( openResourceStream( 29 + groupIndex));
                readTileTables( loadStream);
                loadStream.close( );
                loadStream = null;
                return;
            case 1:
                loadStream = new DataInputStream( openResourceStream( mapFileId));
                readMapData( loadStream);
                return;
            case 2:
                initInventory( );
                readActors( loadStream, true);
                return;
            case 3:
                restoreInventory( );
                readActors( loadStream, false);
                return;
            case 4:
                restoreBarriers( );
                return;
            case 5:
                loadStream.close( );
                loadStream = null;
                break;
            }
        } catch (Exception e) {
            return;
        }
    }

    private static void clearLevelData( )
    {
        mapData = null;
        mapTypes = null;
        tileIds = null;
        tileTypes = null;
        tileFrameCounts = null;
        tileFrameData = null;
    }

    private static String levelLabel( int index)
    {
        return formatText( "Level %1", Integer.toString( index + 1));
    }

    /**
     * mapTypes is derived through tileTypes, so the tile tables must be read first, and tileTypes
     * is dropped afterwards.
     */
    private static final void readMapData( DataInputStream dataInputStream) throws IOException
    {
        mapWidth = dataInputStream.readUnsignedShort( );
        mapHeight = dataInputStream.readUnsignedShort( );
        int count = mapWidth * mapHeight;

        dataInputStream.readFully( mapData = new byte[ count]);
        mapTypes = new byte[ count];
        for( int i = count; --i >= 0; ) mapTypes[ i] = (byte) (tileTypes[ mapData[ i] & 0xff] & 0xff);

        tileTypes = null;
    }

    /**
     * tileFrameCounts holds three bytes per animation; its byte 0 also sizes that animation's
     * frame list.
     */
    private static final void readTileTables( DataInputStream dataInputStream) throws IOException
    {
        int count = dataInputStream.readUnsignedShort( );

        dataInputStream.readFully( tileIds = new byte[ count]);
        dataInputStream.readFully( tileTypes = new byte[ count]);

        int animCount = dataInputStream.readUnsignedShort( );
        dataInputStream.readFully( tileFrameCounts = new byte[ animCount * 3]);

        tileFrameData = new byte[ animCount][];
        for( int i = 0; i < animCount; i++ ) dataInputStream.readFully( tileFrameData[ i] = new byte[ tileFrameCounts[ i * 3]]);
    }

    /**
     * cells outside the map report type 1, the solid bit, so the map border blocks movement and
     * shots.
     */
    public static final int getMapCell( int x, int y)
    {
        if( x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
            return mapTypes[ mapWidth * y + x] & 0xff;
        return 1;
    }

    /**
     * no bounds check, unlike getMapCell.
     */
    public static final void setMapCell( int x, int y, int type)
    {
        mapTypes[ mapWidth * y + x] = (byte) (type & 0xff);
    }

    /**
     * 16.16 tile units to pixels at 16 pixels per tile: 2.5 tiles (0x28000) gives 40.
     */
    public static final int toPixelX( int value) { return value * 16 >> 16; }

    public static final int toPixelY( int value) { return value * 16 >> 16; }

    /**
     * 1 shows the white splash with the logo, 0 the black level loading screen.
     */
    private static int introMode;

    private static String[] loadingLines;

    private static void setLoadingText( String str)
    {
        if( str == null)
        {
            loadingLines = null;
            return;
        }

        // wrapped to the 118 pixel panel width.
        loadingLines = splitText( wrapParagraphs( str, ensureFont( 27), 118), '\n');
    }

    /**
     * ring buffer of 64 event ids; queueCount counts dispatched events and queueLength the pending
     * ones at the last enqueue, for the progress bar.
     */
    private static int[] eventQueue = new int[ 64];
    private static int queueHead, queueTail, queueCount, queueLength;

    private static void queueEvent( int event)
    {
        eventQueue[ queueTail] = event;
        queueTail = (queueTail + 1) % 64;

        // restarting the count with every enqueue makes the bar measure the current batch.
        queueCount = 0;
        queueLength = wrapIndex( queueTail - queueHead, 0, 64);

        // enqueueing switches to the load state at once, so the next update starts dispatching and
        // the next paint shows the load screen.
        setState( 1);
    }

    private static void tickEventQueue( )
    {
        // fades started by loaded events still animate on the load screen.
        if( menuTimer > 0)
            menuTimer--;
        dispatchQueued( );
    }

    /**
     * one event per update keeps the progress bar moving between loads.
     */
    private static final void dispatchQueued( )
    {
        if( queueHead != queueTail)
        {
            dispatchEvent( eventQueue[ queueHead]);

            queueCount++;

            queueHead = (queueHead + 1) % 64;
        }

        // returns to the menu state once the queue is empty, including right after the last event.
        if( queueHead == queueTail)
            setState( 2);
    }

    private static void drawLoadScreen( Graphics graphics)
    {
        // with 10 events and 4 done the bar shows (4 + 1) * 98 / 10 = 49 pixels.
        int barSteps = queueLength > 0 ? (queueCount + 1) * 98 / queueLength : 0;
        if( introMode == 0)
        {
            fillRect( graphics, 0, 0, 128, 160, 0);
            drawProgressBar( graphics, 15, 139, 98, 6, barSteps, 0x777777, 0x770000, 0xff1100, 0);
        } else if( introMode == 1)
        {
            fillRect( graphics, 0, 0, 128, 160, 0xffffff);

            // the splash logo is image code 0, centered with anchor 3 (VCENTER|HCENTER).
            drawImage( ensureImage( 0), graphics, 64, 80, 3);

            drawProgressBar( graphics, 15, 139, 98, 6, barSteps, 0x0781c0, 0x76cdf8, 0x02a3e9, 0xffffff);
        }

        if( loadingLines != null)
        {
            int fontIndex = ensureFont( 27);

            drawMenuBlock( graphics, loadingLines, 80 - loadingLines.length * fontHeight( fontIndex) / 2);
        }

        drawFade( graphics);
    }

    // the high word selects the kind of resource or action, the low word its argument
    private static final void dispatchEvent( int id)
    {
        // the high word selects the kind: 1 image, 2 sound, 3 frame set, 4 animation table, 5
        // font, 6 tile sheet, 7 level phase, 8 nothing, 9 menu audio, 10 load step; ids 1..6 are
        // single actions.
        if( id == 0)
            return;
        if(( id & ~0xffff) == 0x10000)
        {
            ensureImage( id & 0xffff);
            return;
        }
        if(( id & ~0xffff) == 0x20000)
        {
            ensureSound( id & 0xffff);
            return;
        }
        if(( id & ~0xffff) == 0x30000)
        {
            ensureFrameSet( id & 0xffff);
            return;
        }
        if(( id & ~0xffff) == 0x40000)
        {
            ensureAnimTable( id & 0xffff);
            return;
        }
        if(( id & ~0xffff) == 0x50000)
        {
            ensureFont( id & 0xffff);
            return;
        }
        if(( id & ~0xffff) == 0x70000)
        {
            loadLevelPhase( id & 0xffff);
            return;
        }
        if(( id & ~0xffff) == 0x90000)
        {
            resetAudioScene( );
            return;
        }
        if(( id & ~0xffff) == 0x80000)
            return;
        if(( id & ~0xffff) == 0xa0000)
        {
            runLoadStep( id & 0xffff);
            return;
        }
        if(( id & ~0xffff) == 0x60000)
        {
            ensureTileSheet( id & 0xffff);
            return;
        }
        if( id == 1)
        {
            // settings are read before the save so both are in place when the menus appear.
            loadSettings( );
            loadSaveGame( );
            return;
        }
        if( id == 2)
        {
            // the splash logo is released before the fade to the sound prompt (key 44).
            releaseImage( 0);
            startMenuFadeOut( 11, 44, 2);
            return;
        }
        if( id == 3)
        {
            openGameView( 2, 12);
            return;
        }
        if( id == 4)
        {
            showMainMenu( 2, 12);
            return;
        }
        if( id == 5)
        {
            openWinPage( 2, 12);
            return;
        }
        if( id == 6)
            openMainMenu( );
    }

    /**
     * title image 1 and sound codes 39, 42 and 43, then the menu music.
     */
    private static final void queueInitEvents( )
    {
        queueEvent( 0x10001);
        queueEvent( 0x20027);
        queueEvent( 0x2002a);
        queueEvent( 0x2002b);
        queueMenuAudio( );
    }

    /**
     * the counterpart of queueInitEvents, run before a level loads.
     */
    private static final void unloadMenuResources( )
    {
        playMusic( -1);
        releaseImage( 1);

        unloadSound( 39);
        unloadSound( 42);
        unloadSound( 43);
    }

    /**
     * HUD resources, frame sets 10 + 1..10, animation tables 21..26 and sound codes 44..52; the
     * level music codes 40 and 41 load on demand in playMusic.
     */
    private static final void queueLoadEvents( )
    {
        queueHudEvents( );

        for( int i = 11; i <= 20; i++ )
            queueEvent( 0x30000 | i);
        for( int i = 21; i <= 26; i++ )
            queueEvent( 0x40000 | i);
        for( int i = 44; i <= 52; i++ )
            queueEvent( 0x20000 | i);
    }

    /**
     * the counterpart of queueLoadEvents plus the level itself and its music.
     */
    private static final void releaseGameResources( )
    {
        releaseLevelResources( );
        releaseHudResources( );
        clearLevelData( );

        for( int i = 11; i <= 20; i++ )
            releaseFrameSet( i);

        for( int i = 21; i <= 26; i++ )
            releaseAnimTable( i);

        playMusic( -1);

        for( int i = 44; i <= 52; i++ )
            unloadSound( i);

        unloadSound( 40);
        unloadSound( 41);
    }

    /**
     * splash mode, then settings and save, the menu font 27, icon tile sheet 7 and finally action
     * 2, which fades to the sound prompt.
     */
    private static void startIntro( )
    {
        new Actor( );

        introMode = 1;

        setLoadingText( null);

        queueInitEvents( );

        queueEvent( 0x1);
        queueEvent( 0x5001b);
        queueEvent( 0x60007);
        queueEvent( 0x2);
    }

    /**
     * only the level and HUD are released and the level requeued with mode 1, so game-wide frame
     * sets, animations and sounds stay loaded.
     */
    private static void startLevelByIndex( int index)
    {
        introMode = 0;

        setLoadingText( levelNames[ index]);
        releaseLevelResources( );
        releaseHudResources( );
        clearLevelData( );
        playMusic( -1);

        queueLevelSetup( index, 1);
        queueEvent( 0x3);
    }

    /**
     * used when coming from the menus: menu resources are dropped and all game resources queued
     * before the level.
     */
    private static void restartLevel( int index, int mode)
    {
        introMode = 0;

        setLoadingText( levelNames[ index]);

        unloadMenuResources( );
        System.gc( );
        queueLoadEvents( );

        queueLevelSetup( index, mode);
        queueEvent( 0x3);
    }

    /**
     * unloads the game and ends the load with action 4, the main menu.
     */
    private static void queueMenuFromPlay( )
    {
        introMode = 0;

        setLoadingText( null);

        releaseGameResources( );

        System.gc( );
        queueInitEvents( );

        queueEvent( 0x4);
    }

    /**
     * unloads the game and ends with action 5, the win page.
     */
    private static void queueEndGame( )
    {
        introMode = 0;

        setLoadingText( null);

        releaseGameResources( );

        System.gc( );
        queueInitEvents( );

        queueEvent( 0x5);
    }

    /**
     * rebuilds the level in mode 2, keeping the actors and their states.
     */
    private static void queueLevelReturn( )
    {
        restartLevel( selectedLevel, 2);
    }

    /**
     * unloads the game and ends with action 6, the main menu.
     */
    private static void queueMainMenu( )
    {
        introMode = 0;

        setLoadingText( null);

        releaseGameResources( );

        System.gc( );

        queueInitEvents( );

        queueEvent( 0x6);
    }

    /**
     * unloads the game before nextLevel queues either the next level with all resources or the
     * ending.
     */
    private static void queueNextLevel( )
    {
        introMode = 0;

        setLoadingText( null);

        releaseGameResources( );

        System.gc( );

        nextLevel( );
    }

    /**
     * images 3 and 4, the HUD font 28 and tile sheets 8 and 9; 0x80000 is a no-op step.
     */
    private static void queueHudEvents( )
    {
        queueEvent( 0x10003);
        queueEvent( 0x10004);
        queueEvent( 0x80000);
        queueEvent( 0x5001c);
        queueEvent( 0x60008);
        queueEvent( 0x60009);
    }

    private static void releaseHudResources( )
    {
        releaseImage( 3);
        releaseImage( 4);

        unloadFont( 28);
        unloadTileSheet( 8);
        unloadTileSheet( 9);
    }

    /**
     * image 3 holds the frame on its left half and the health fill on its right half; health 3
     * draws 1 + 32 * 39321 >> 16 = 20 pixels of fill.
     */
    private static void drawStatusBar( Graphics graphics)
    {
        int imageIndex = ensureImage( 3);
        int halfWidth = imageWidth( imageIndex) / 2;
        int height = imageHeight( imageIndex);
        int y = 157 - height;
        int barWidth = 1 + lerpFixed( 0, 32, health * 65536 / 5);
        drawImageRegion( imageIndex, graphics, 0, 0, halfWidth, height, 3, y, 20);
        drawImageRegion( imageIndex, graphics, halfWidth, 0, barWidth, height, 3, y, 20);

        drawWeapons( graphics);
    }

    /**
     * the actor steered by input; setPlayerActor points it at the player.
     */
    public static Actor controlledActor;

    /**
     * pendingKeys holds the key bits of the last press, consumed once per tick; holdTicks counts
     * how long a throw is held.
     */
    public static int pendingKeys, holdTicks;

    public static boolean holdingThrow;

    private static void setPlayerActor( )
    {
        pendingKeys = 0;
        holdTicks = 0;
        controlledActor = playerActor;
        clearHolding( );
    }

    public static final void clearHolding( )
    {
        holdingThrow = false;
    }

    /**
     * a held throw or a moving lift takes over the controls for the tick.
     */
    private static void tickPlayState( )
    {
        if( holdingThrow)
        {
            tickThrowHold( );
            return;
        }
        if( Actor.isLiftMoving( ))
        {
            tickLiftControls( );
            return;
        }
        tickControls( );
    }

    /**
     * a newer press overwrites an unread one, so only the last press per tick counts.
     */
    private static void setPlayerInput( int key)
    {
        pendingKeys = GameScreen.keyBitFor( key);
    }

    /**
     * weapon 0 fires at once; the others start a held throw whose strength grows until release.
     */
    private static void useWeapon( )
    {
        if( hasAmmo( ))
        {
            if( selectedWeapon == 0)
            {
                useAmmo( );
                controlledActor.startShoot( );
                return;
            }
            holdingThrow = true;
            holdTicks = 0;
        }
    }

    /**
     * key bit 0x10 held keeps charging; at 24 ticks the throw goes off at full power.
     */
    private static void tickThrowHold( )
    {
        if(( GameScreen.keyState & 0x10) != 0)
        {
            holdTicks++;
            if( holdTicks == 24)
                releaseHold( );
            return;
        }
        releaseHold( );
    }

    private static void releaseHold( )
    {
        holdingThrow = false;
        useAmmo( );
        controlledActor.throwItem( selectedWeapon - 1, throwPower( ));
    }

    /**
     * 12 ticks held gives 32768, half power.
     */
    public static final int throwPower( )
    {
        return holdTicks * 65536 / 24;
    }

    /**
     * on a moving lift only weapon cycling, firing, turning and crouching or standing work; state
     * 0 counts as idle and 20 as crouched.
     */
    private static void tickLiftControls( )
    {
        if( pendingKeys != 0)
        {
            int keys = pendingKeys;
            pendingKeys = 0;
            if( keys == 32)
            {
                nextWeapon( );
                return;
            }
            int state;
            boolean idle;
            if(( idle = ( state = controlledActor.state) == 0) || state == 20)
            {
                // flipped is treated as facing left: left turns only when not flipped, right only
                // when flipped.
                boolean flipped = controlledActor.isFlipped( );
                if(( keys & 0x10) != 0)
                {
                    useWeapon( );
                    return;
                }
                if(( keys & 4) != 0)
                {
                    if( !flipped)
                        controlledActor.startTurn( idle);
                } else if(( keys & 8) != 0)
                {
                    if( flipped)
                        controlledActor.startTurn( idle);
                } else if(( keys & 1) != 0)
                {
                    if( !idle)
                        controlledActor.startStandUp( );
                } else if(( keys & 2) != 0 && idle)
                    controlledActor.startCrouch( );
            }
        }
    }

    /**
     * presses are handled first, for the current state; held directions come second, read from
     * keyState by exact match so combined keys are ignored.
     */
    private static void tickControls( )
    {
        int state = controlledActor.state;
        boolean flipped = controlledActor.isFlipped( );
        boolean keyRight = GameScreen.keyState == 8;
        boolean keyLeft = GameScreen.keyState == 4;
        boolean keyUp = GameScreen.keyState == 1;
        boolean keyDown = GameScreen.keyState == 2;

        if( pendingKeys != 0)
        {
            int keys = pendingKeys;
            pendingKeys = 0;
            if( keys == 32)
            {
                nextWeapon( );
                return;
            }
            if( state == 0)
            {
                // up tries in turn hiding, a ladder, a step, grabbing a ledge, jumping up and
                // jumping forward, and takes the first that applies.
                if(( keys & 1) != 0)
                {
                    if( controlledActor.canHide( ))
                    {
                        controlledActor.startHide( );
                        return;
                    }
                    if( controlledActor.isAtLadder( ))
                    {
                        controlledActor.startClimbLadder( );
                        return;
                    }
                    if( controlledActor.canStepUp( ))
                    {
                        controlledActor.startStepUp( );
                        return;
                    }
                    if( controlledActor.canGrabLedge( ))
                    {
                        controlledActor.startHang( );
                        return;
                    }
                    if( controlledActor.isHighLedgeAhead( ))
                    {
                        controlledActor.startJumpUp( );
                        return;
                    }
                    if( controlledActor.isClearAhead( ))
                    {
                        controlledActor.startJumpForward( );
                        return;
                    }
                } else if(( keys & 0x10) != 0)
                {
                    // fire starts a lift, else uses a touched terminal, else uses the weapon.
                    if( controlledActor.canStartLift( ))
                    {
                        Actor.startLift( );
                        return;
                    }
                    if( interactActor != null)
                    {
                        useTerminal( );
                        return;
                    }
                    useWeapon( );
                    return;
                }
            } else if( state == 8)
            {
                if(( keys & 1) != 0 && controlledActor.isClearAhead( ))
                {
                    controlledActor.startJumpForward( );
                    return;
                }
            } else if( state == 7)
            {
                if(( keys & 2) != 0)
                    controlledActor.startUnhide( );
            } else if( state == 1)
            {
                // a direction held toward the facing side here continues into running.
                if( keyLeft && flipped || keyRight && !flipped)
                {
                    controlledActor.startRun( );
                    return;
                }
            } else if( state == 20)
            {
                if(( keys & 0x10) != 0)
                {
                    if( controlledActor.canStartLift( ))
                    {
                        Actor.startLift( );
                        return;
                    }
                    if( interactActor != null)
                    {
                        useTerminal( );
                        return;
                    }
                    useWeapon( );
                    return;
                }
            } else if( state == 14 && (keys & 0x10) != 0)
            {
                controlledActor.startFall( );
                return;
            }
        }

        // held directions outside states 0, 1 and 8 only turn while hidden, climb or face on a
        // ladder (14), pull up or drop when hanging (18), and crawl, stand up or go down while
        // crouched (20, 21).
        if( state != 0 && state != 1 && state != 8)
        {
            if( state == 7)
            {
                if( keyLeft || keyRight)
                {
                    controlledActor.setFacing( keyLeft);
                    return;
                }
            } else if( state != 20 && state != 21)
            {
                if( state == 14)
                {
                    if( keyUp || keyDown)
                    {
                        controlledActor.setClimbing( keyUp);
                        return;
                    }
                    if( keyLeft || keyRight)
                    {
                        controlledActor.setFacing( keyLeft);
                        return;
                    }
                } else if( state == 18 && controlledActor.stateTimer > 0)
                {
                    if( keyUp)
                    {
                        controlledActor.startPullUp( );
                        return;
                    }
                    if( keyDown)
                        controlledActor.startFall( );
                }
            } else
            {
                if( state == 20 && controlledActor.stateTimer > 0)
                {
                    if( keyUp)
                    {
                        if( controlledActor.hasHeadroom( ))
                            controlledActor.startStandUp( );
                    } else if( keyDown)
                    {
                        if( controlledActor.isAtLadderTop( ))
                            controlledActor.startClimbDown( );
                        else if( controlledActor.isAtEdge( ))
                            controlledActor.startHangDown( );
                    }
                }
                if( keyLeft)
                {
                    if( flipped)
                    {
                        controlledActor.stepCrawl( );
                        return;
                    }
                    controlledActor.startTurn( false);
                    return;
                }
                if( keyRight)
                {
                    if( flipped)
                    {
                        controlledActor.startTurn( false);
                        return;
                    }
                    controlledActor.stepCrawl( );
                    return;
                }
            }
        } else
        {
            // after the first tick standing, up takes a ladder or step and down crouches; left and
            // right walk or turn in every state here.
            if( state == 0 && controlledActor.stateTimer > 0)
            {
                if( keyUp)
                {
                    if( controlledActor.isAtLadder( ))
                    {
                        controlledActor.startClimbLadder( );
                        return;
                    }
                    if( controlledActor.canStepUp( ))
                    {
                        controlledActor.startStepUp( );
                        return;
                    }
                } else if( keyDown)
                {
                    controlledActor.startCrouch( );
                    return;
                }
            }
            if( keyLeft)
            {
                if( flipped)
                {
                    controlledActor.stepWalk( );
                    return;
                }
                controlledActor.startTurn( true);
                return;
            }
            if( keyRight)
            {
                if( flipped)
                {
                    controlledActor.startTurn( true);
                    return;
                }
                controlledActor.stepWalk( );
                return;
            }
        }
    }

    /**
     * currentMusic is the looping sound code, -1 for none; pendingSound is an effect waiting for
     * tickSound.
     */
    private static int currentMusic = -1, pendingSound = -1;

    private static boolean sfxOn, musicOn;

    /**
     * the menu variant stops everything first so menu settings start from silence.
     */
    private static void applyAudio( boolean menu)
    {
        if( menu)
        {
            stopSounds( );
            setAudioFlags( menuAudioMode == 2, menuAudioMode == 1);
            refreshMusic( );
            return;
        }
        setAudioFlags( audioMode == 2, audioMode == 1);
    }

    private static final void setAudioFlags( boolean sfx, boolean music)
    {
        sfxOn = sfx;
        musicOn = music;

        refreshMusic( );
    }

    /**
     * plays at most one effect per tick, and drops it while music plays since one player at a time
     * is supported.
     */
    private static void tickSound( )
    {
        if( pendingSound != -1)
        {
            if( currentMusic != -1 && musicOn)
            {
                pendingSound = -1;
                return;
            }
            if( sfxOn)
                playSound( ensureSound( pendingSound));
            pendingSound = -1;
        }
    }

    /**
     * restarts the current music in a loop when music is on, otherwise stops it.
     */
    public static final void refreshMusic( )
    {
        if( currentMusic != -1 && musicOn)
        {
            playSoundLoops( ensureSound( currentMusic), -1);
            return;
        }
        if( currentMusic != -1)
            stopSound( ensureSound( currentMusic));
    }

    static void vibrateIfOn( )
    {
        if( vibrateOn)
            vibrate( 100);
    }

    /**
     * effects are ignored while music is active, so they never cut off the music.
     */
    public static final void queueSound( int code)
    {
        if( currentMusic == -1 || !musicOn)
            pendingSound = code;
    }

    /**
     * -1 stops the current music; asking for the music already set keeps it running.
     */
    private static void playMusic( int code)
    {
        if( currentMusic != -1 && code != currentMusic)
            stopSound( ensureSound( currentMusic));
        if( currentMusic != code)
        {
            currentMusic = code;
            if( currentMusic != -1 && musicOn)
                playSoundLoops( ensureSound( currentMusic), -1);
        }
    }

    /**
     * mode 2 fills an 8x8 grid of cells growing from their top-left corners, lower-right cells
     * faster: at progress 0.5 the cell in row 7, column 7 reaches 0.5 + 49/64 and is capped at
     * full size.
     */
    private static void drawBackgroundPattern( Graphics g, int mode, int progress, int color)
    {
        if( mode == 2)
        {
            g.setColor( color);
            for( int row = 0; row < 8; row++ )
                for( int col = 0; col < 8; col++ )
                {
                    int x = col * 128 / 8;
                    int y = row * 160 / 8;
                    int width = (col + 1) * 128 / 8 - x;
                    int height = (row + 1) * 160 / 8 - y;
                    int scale = minInt( progress + 2 * progress * (row * col) / 64, 65536);
                    g.fillRect( x, y, width * scale / 65536, height * scale / 65536);
                }
        }
    }

    /**
     * keeps a's top byte and lerps each color channel: blending black and white at 32768 gives
     * 0x7f7f7f.
     */
    private static int blendColor( int a, int b, int t)
    {
        return a & 0xff000000 | lerpFixed( (a & 0xff0000) >> 16, (b & 0xff0000) >> 16, t) << 16
                | lerpFixed( (a & 0xff00) >> 8, (b & 0xff00) >> 8, t) << 8 | lerpFixed( a & 0xff, b & 0xff, t);
    }

    /**
     * outputs of the sweep and line tests: the correction to add to a move for sweeps, the
     * intersection point for line tests.
     */
    public static int hitX, hitY;

    /**
     * scans columns from the leading edge leftward over rows from the top down to just above the
     * feet (1/16 tile up); flags of every scanned cell are OR-ed and returned.
     */
    private static final int sweepCollideLeft( int x, int y, int height, int dx)
    {
        int bottomRow = y - 4096 >> 16;
        int topRow = y - height >> 16;
        int startCol = x >> 16;
        int endCol = x + dx >> 16;
        int flags = 0;
        for( int col = startCol; col >= endCol; col-- )
        {
            for( int row = topRow; row <= bottomRow; row++ )
                flags |= getMapCell( col, row);

            if(( flags & 1) != 0)
            {
                // from 3.2 moving -0.5, a solid column 2 gives (3 << 16) - 2.7 tiles = 19661,
                // which stops the edge on the column's right side.
                hitX = (col + 1 << 16) - (x + dx);
                break;
            }
        }
        return flags;
    }

    private static final int sweepCollideRight( int x, int y, int height, int dx)
    {
        int bottomRow = y - 4096 >> 16;
        int topRow = y - height >> 16;
        int startCol = x >> 16;
        int endCol = x + dx >> 16;
        int flags = 0;
        for( int col = startCol; col <= endCol; col++ )
        {
            for( int row = topRow; row <= bottomRow; row++ )
                flags |= getMapCell( col, row);

            if(( flags & 1) != 0)
            {
                // stops 1/16 tile short of the solid column: reaching 5.3 into a solid column 5
                // gives -19661 - 4096, ending the edge at 4.9375.
                hitX = (col << 16) - (x + dx) - 4096;
                break;
            }
        }
        return flags;
    }

    /**
     * the sweep starts from the leading edge of the box, half its width from the center x.
     */
    public static final int sweepCollide( int x, int y, int width, int height, int dx)
    {
        hitX = 0;
        hitY = 0;
        if( dx < 0)
            return sweepCollideLeft( x - width / 2, y, height, dx);
        if( dx > 0)
            return sweepCollideRight( x + width / 2, y, height, dx);
        return 0;
    }

    private static int sweepCollideDown( int x, int y, int width, int dy)
    {
        // starting at the rounded-up row means feet exactly on a tile boundary test the row below
        // them; bits 1 and 2 both stop a fall, while upward and sideways sweeps stop only on bit
        // 1.
        int startRow = ceilFixed( y) >> 16;
        int endRow = y + dy >> 16;
        int startCol = x - width / 2 >> 16;
        int endCol = x + width / 2 >> 16;
        int flags = 0;
        for( int row = startRow; row <= endRow; row++ )
        {
            for( int col = startCol; col <= endCol; col++ )
                flags |= getMapCell( col, row);

            if(( flags & 3) != 0)
            {
                hitY = (row << 16) - (y + dy);
                break;
            }
        }
        return flags;
    }

    private static int sweepCollideUp( int x, int y, int width, int dy)
    {
        int startRow = y >> 16;
        int endRow = y + dy >> 16;
        int startCol = x - width / 2 >> 16;
        int endCol = x + width / 2 >> 16;
        int flags = 0;
        for( int row = startRow; row >= endRow; row-- )
        {
            for( int col = startCol; col <= endCol; col++ )
                flags |= getMapCell( col, row);

            if(( flags & 1) != 0)
            {
                hitY = (row + 1 << 16) - (y + dy);
                break;
            }
        }
        return flags;
    }

    /**
     * upward sweeps start from the head, height above y.
     */
    public static final int sweepCollideAxis( int x, int y, int width, int height, int dy)
    {
        hitX = 0;
        hitY = 0;
        if( dy > 0)
            return sweepCollideDown( x, y, width, dy);
        if( dy < 0)
            return sweepCollideUp( x, y - height, width, dy);
        return 0;
    }

    /**
     * flag 8 on either actor disables contact; lifts and cameras use their own tests, chosen by
     * the first actor's kind only.
     */
    private static boolean collidesPair( Actor a, Actor b)
    {
        if( !a.hasFlag( 8) && !b.hasFlag( 8))
        {
            int kind;
            if(( kind = a.kind) == 244)
                return a.overlapsOther( b);
            if( kind == 241)
                return a.sees( b);
            return rectsOverlap( a.posX + a.offsetX, a.posY + a.offsetY, a.scaledX, a.scaledY,
                    b.posX + b.offsetX, b.posY + b.offsetY, b.scaledX, b.scaledY);
        }
        return false;
    }

    private static boolean overlapsActorBox( int x, int y, int width, int height, Actor actor)
    {
        if( actor.hasFlag( 8))
            return false;
        return rectsOverlap( x, y, width, height, actor.posX + actor.offsetX, actor.posY + actor.offsetY, actor.scaledX, actor.scaledY);
    }

    public static final boolean overlapsActor( int x1, int y1, int x2, int y2, Actor actor)
    {
        if( actor.hasFlag( 8))
            return false;
        return sweepRect( x1, y1, x2, y2, actor.posX + actor.offsetX, actor.posY + actor.offsetY, actor.scaledX, actor.scaledY);
    }

    /**
     * the rounded-up row makes a foot exactly on a boundary test the tile below; bits 1 and 2 both
     * count as ground.
     */
    private static boolean isSolidAt( int x, int y)
    {
        return ( getMapCell( x >> 16, ceilFixed( y) >> 16) & 3) != 0;
    }

    /**
     * tests half the size ahead in the facing direction.
     */
    public static final boolean isSolidAhead( int x, int y, int size, boolean left)
    {
        return isSolidAt( x + (left ? -1 : 1) * size / 2, y);
    }

    // steps along the segment tile by tile and intersects it with the first solid tile
    public static final boolean lineHitsSolid( int x1, int y1, int x2, int y2)
    {
        hitX = 0;
        hitY = 0;
        int x = x1;
        int y = y1;
        int dx = x2 - x1;
        int dy = y2 - y1;
        // a diagonal segment is sampled four times per tile, an axis-aligned one once: 3.5 tiles
        // across and 1 down rounds to 4 tiles, << 16 >> 14 gives 16 steps.
        int shift = 14;
        if( dx == 0 || dy == 0)
            shift = 16;
        int steps = Math.max( 1, ceilFixed( Math.abs( Math.abs( dx) > Math.abs( dy) ? dx : dy)) >> shift);
        int stepX = dx / steps;
        int stepY = dy / steps;
        int lastCol = -1;
        int lastRow = -1;
        for( int i = steps; --i >= 0; )
        {
            x += stepX;
            y += stepY;
            int col = x >> 16;
            int row = y >> 16;
            // a cell already tested at the previous step is skipped.
            if( col == lastCol && row == lastRow)
                continue;
            lastCol = col;
            lastRow = row;
            // the first solid cell gives the exact entry point through sweepRect against the
            // cell's 1x1 box.
            if(( getMapCell( lastCol, lastRow) & 1) != 0)
                return sweepRect( x1, y1, x2, y2, floorFixed( x), floorFixed( y), 65536, 65536);
        }
        return false;
    }

    // intersects the segment with the rectangle edges it can enter through
    public static final boolean sweepRect( int x1, int y1, int x2, int y2, int rectX, int rectY, int rectWidth, int rectHeight)
    {
        // tests the horizontal edge facing the start (bottom edge when moving up, top when moving
        // down) and then the vertical one; a hit must lie on the edge and within the segment's
        // span.
        int right = rectWidth + rectX;
        int bottom = rectHeight + rectY;
        boolean hit = false;
        if( y2 < y1)
            hit = lineIntersect( x1, y1, x2, y2, rectX, bottom, right, bottom);
        else if( y2 > y1)
            hit = lineIntersect( x1, y1, x2, y2, rectX, rectY, right, rectY);

        if( hit && isBetweenAny( hitX, rectX, right) && isBetweenAny( hitY, y1, y2))
            return true;

        if( x2 < x1)
            hit = lineIntersect( x1, y1, x2, y2, right, rectY, right, bottom);
        else if( x2 > x1)
            hit = lineIntersect( x1, y1, x2, y2, rectX, rectY, rectX, bottom);

        return hit && isBetweenAny( hitY, rectY, bottom) && isBetweenAny( hitX, x1, x2);
    }

    /**
     * returns t in 16.16 along the first segment where it meets the line through the second, or
     * -65536 for parallel lines; segment (0,0)-(2,0) against the line x = 1 gives denominator 4,
     * numerator 2 and t 0.5.
     */
    private static int lineIntersectParam( int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
    {
        int denominator;
        if(( denominator = mulFixed( y4 - y3, x2 - x1) - mulFixed( x4 - x3, y2 - y1)) == 0)
            return -65536;
        return divFixed( mulFixed( x4 - x3, y1 - y3) - mulFixed( y4 - y3, x1 - x3), denominator);
    }

    /**
     * the point is p1 + t * (p2 - p1); the example above gives (1, 0).
     */
    private static boolean lineIntersect( int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
    {
        int t;
        if(( t = lineIntersectParam( x1, y1, x2, y2, x3, y3, x4, y4)) == -65536)
        {
            hitX = 0;
            hitY = 0;
            return false;
        }
        hitX = x1 + mulFixed( t, x2 - x1);
        hitY = y1 + mulFixed( t, y2 - y1);
        return true;
    }

    /**
     * cameraX and cameraY are the top-left in pixels, viewX and viewY the same in 16.16 tile
     * units.
     */
    public static int cameraX, cameraY, viewX, viewY;
    /**
     * camX and camY are the 16.16 view center easing toward the target; cameraMode 0 follows the
     * player, 1 pans to a set target.
     */
    private static int camY, camX, camTargetX, camTargetY, cameraMode;

    private static void startLevelCamera( )
    {
        setCameraMode( 0);
        updateCameraTarget( true);
        updateCameraScale( );
    }

    private static void setCameraMode( int mode)
    {
        cameraMode = mode;
    }

    /**
     * the center becomes a top-left by subtracting half the 128 pixel width, stays within 112
     * pixels of the target while following, then within the map; a map narrower than the screen
     * pins it to 0.
     */
    private static final int clampCameraX( )
    {
        int maxX = mapWidth * 16 - 128;
        int x = toPixelX( camX) - 64;
        if( cameraMode == 0)
            x = clampInt( x, toPixelX( camTargetX) - 112, toPixelX( camTargetX) + 112);
        return clampInt( x, 0, maxX);
    }

    private static final int clampCameraY( )
    {
        int maxY = mapHeight * 16 - 160;
        int y = toPixelY( camY) - 80;
        if( cameraMode == 0)
            y = clampInt( y, toPixelY( camTargetY) - 140, toPixelY( camTargetY) + 140);
        return clampInt( y, 0, maxY);
    }

    /**
     * settled means within half a tile of the target on both axes.
     */
    private static boolean cameraSettled( )
    {
        return isBetween( camX, camTargetX - 32768, camTargetX + 32768) && isBetween( camY, camTargetY - 32768, camTargetY + 32768);
    }

    private static void setCameraTarget( int targetX, int targetY)
    {
        camTargetX = targetX;
        camTargetY = targetY;
    }

    /**
     * jumps without easing by moving center and target together.
     */
    private static final void setCameraPos( int x, int y)
    {
        camX = x;
        camY = y;
        camTargetX = x;
        camTargetY = y;
    }

    private static void updateCameraTarget( boolean jump)
    {
        // looks one tile ahead in the facing direction, two while charging a throw, at the
        // player's middle height.
        int targetX = playerActor.posX + playerActor.facingSign( ) * 65536 * (holdingThrow ? 2 : 1);
        int targetY = playerActor.posY - playerActor.height / 2;
        if( jump)
        {
            setCameraPos( targetX, targetY);
            return;
        }
        setCameraTarget( targetX, targetY);
    }

    private static final void updateCameraScale( )
    {
        cameraX = clampCameraX( );
        // converts the clamped pixel position back to 16.16 tiles, 16 pixels per tile.
        viewX = (cameraX << 16) / 16;
        cameraY = clampCameraY( );
        viewY = (cameraY << 16) / 16;
    }

    /**
     * following covers a third of the gap per tick, panning a twelfth: a 12 tile gap pans 1 tile
     * on the next tick.
     */
    private static void tickCamera( )
    {
        int divisor = 12;
        if( cameraMode == 0)
        {
            updateCameraTarget( false);
            divisor = 3;
        }
        camX += (camTargetX - camX) / divisor;
        camY += (camTargetY - camY) / divisor;
        updateCameraScale( );
    }

    /**
     * characters reachable by each digit key, the first being the one typed first.
     */
    private static final String[] keypadLetters = {
        "0_", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
    };

    private static int nameMaxLength;
    private static StringBuffer nameBuffer;
    /**
     * nameIdle counts ticks since the last keypress, blinkTicks drives the cursor blink and
     * nameSubmit is the action sent on save.
     */
    private static int nameCursor, nameIdle, blinkTicks, nameSubmit;

    private static void drawNameEntry( int slotIndex, Graphics graphics)
    {
        int fontIndex = ensureFont( 27);
        int lineHeight = fontHeight( fontIndex);
        int y = menuStartY( ) + (menuEndY( ) - lineHeight) / 2;
        drawPanel( graphics, 5, y - menuPadY( 0), 118, lineHeight + 2 * menuPadY( 0), 0);

        String text = nameText( );
        // the text is centered on the screen by its measured width.
        int x = (128 - measureString( fontIndex, text)) / 2;
        graphics.setColor( 0xffffff);
        drawText( fontIndex, graphics, text, x, y, 20);

        int cursor = nameCursor;
        // the cursor box is one pixel wider than the character under it, or than a space at the
        // end.
        int cursorWidth = measureChar( fontIndex, cursor < text.length( ) ? text.charAt( cursor) : ' ') + 1;
        int cursorX = x + measureString( fontIndex, text.substring( 0, cursor));
        if( blinkOn( ))
            fillRect( graphics, cursorX, y, cursorWidth, lineHeight, 0xffffff);

        drawSlotPanel( graphics, 12, "Save", 4);
        drawSlotPanel( graphics, 11, "Delete", 8);
    }

    private static String nameText( )
    {
        return nameBuffer.toString( );
    }

    // cycles the letter under the cursor through the letters of the pressed key
    private static final void typeChar( int key)
    {
        // key codes 48..57 are the digits, so the digit indexes keypadLetters.
        int digit = key - 48;
        // at the end of the text the key appends its first character if there is room.
        if( nameCursor >= nameBuffer.length( ))
        {
            if( nameBuffer.length( ) < nameMaxLength)
                nameBuffer.append( keypadLetters[ digit].charAt( 0));
            return;
        }
        for( int i = 0; i < keypadLetters[ digit].length( ); i++ )
        {
            if( keypadLetters[ digit].charAt( i) == nameBuffer.charAt( nameCursor))
            {
                // a repeated press cycles the character under the cursor: on key '2', 'B' becomes
                // 'C', 'C' becomes '2' and '2' wraps to 'A'.
                nameBuffer.setCharAt( nameCursor, keypadLetters[ digit].charAt( wrapIndex( i + 1, 0, keypadLetters[ digit].length( ))));
                return;
            }
        }
        // a character not on the pressed key appends that key's first character instead and moves
        // the cursor.
        if( nameBuffer.length( ) < nameMaxLength)
            nameBuffer.append( keypadLetters[ digit].charAt( 0));

        advanceCursor( );
    }

    private static void handleNameKey( int key)
    {
        // typing resets the idle count so the cursor stays on the character being cycled.
        if( key >= 48 && key <= 57)
        {
            typeChar( key);
            nameIdle = 0;
        }
    }

    private static boolean trySaveName( int slotIndex, int action)
    {
        if( action == 0)
            dispatchSlotSelect( slotIndex, nameSubmit);
        else if( action == 1)
            backspaceName( );
        return true;
    }

    private static void tickNameEntry( )
    {
        blinkTicks++;
        // after 12 idle ticks the cursor moves past the current character, fixing it.
        if( ++nameIdle > 12)
            advanceCursor( );
    }

    private static final void backspaceName( )
    {
        // at the end the cursor steps back first, so the last character is the one removed.
        if( nameCursor >= nameBuffer.length( ))
            nameCursor = maxInt( nameCursor - 1, 0);
        nameBuffer.setLength( nameCursor);
    }

    private static final void advanceCursor( )
    {
        if( nameCursor < nameBuffer.length( ))
            nameCursor++;
    }

    private static final boolean blinkOn( )
    {
        // toggles every 4 ticks.
        return ( blinkTicks >> 2 & 1) != 0;
    }

    /**
     * per weapon: ammoMax caps ammo and ammoPickup is added per pickup or unlock.
     */
    public static final int[] ammoMax = {24, 9, 9};

    public static final int[] ammoPickup = {6, 3, 3};

    /**
     * unlockedWeapons has bit w set for each weapon w owned; unlockedSaved is its checkpoint copy.
     */
    public static int unlockedWeapons, unlockedSaved, selectedWeapon;

    public static int[] ammo, ammoSaved;

    /**
     * only weapon 0 is unlocked, with its pickup amount of 6 rounds, and this is backed up at once
     * as the checkpoint inventory.
     */
    private static void initInventory( )
    {
        ammo = new int[ 3];
        unlockedWeapons = 0;

        fillInts( ammo, 0);

        addWeapon( 0);
        selectedWeapon = 0;

        backupInventory( );
    }

    private static void backupInventory( )
    {
        unlockedSaved = unlockedWeapons;
        ammoSaved = cloneIntArray( ammo);
    }

    private static void restoreInventory( )
    {
        // the selection goes back to weapon 0 on every restore.
        selectedWeapon = 0;
        unlockedWeapons = unlockedSaved;
        ammo = cloneIntArray( ammoSaved);
    }

    /**
     * each weapon is unlocked and then filled to its maximum.
     */
    private static void unlockAllWeapons( )
    {
        for( int i = 3; --i >= 0; )
        {
            addWeapon( i);
            ammo[ i] = ammoMax[ i];
        }
    }

    public static final void addWeapon( int weapon)
    {
        unlockedWeapons |= 1 << weapon;
        addAmmo( weapon, ammoPickup[ weapon]);
    }

    private static void addAmmo( int weapon, int amount)
    {
        // ammo stays between 0 and the weapon's maximum.
        ammo[ weapon] = clampInt( ammo[ weapon] + amount, 0, ammoMax[ weapon]);
    }

    private static void useAmmo( )
    {
        if( ammo[ selectedWeapon] > 0)
            ammo[ selectedWeapon]--;
    }

    private static boolean hasAmmo( )
    {
        return ammo[ selectedWeapon] > 0;
    }

    public static final boolean canAddAmmo( int weapon)
    {
        return ammo[ weapon] < ammoMax[ weapon];
    }

    /**
     * steps to the next unlocked weapon, wrapping: with weapons 0 and 2 unlocked, 0 skips 1 and
     * lands on 2.
     */
    private static void nextWeapon( )
    {
        do {
            selectedWeapon = (selectedWeapon + 1) % 3;
        } while(( unlockedWeapons & 1 << selectedWeapon) == 0);
    }

    private static void drawWeapons( Graphics graphics)
    {
        int fontIndex = ensureFont( 28);
        // ammo is shown with two digits, 7 as "07".
        String text = padLeft( "" + ammo[ selectedWeapon], 2, '0');

        int frameSet = ensureFrameSet( 13);
        int height = frameBaseHeight( frameSet);
        int width = frameBaseWidth( frameSet);
        // icon and digits are right-aligned 3 pixels from the screen edge.
        int x = 128 - width - 3 - measureString( fontIndex, text);
        int y = 157 - height;

        drawFrame( frameSet, graphics, selectedWeapon, x, y);

        // anchor 6 (LEFT|VCENTER) puts the digits right of the icon at its middle height.
        drawText( fontIndex, graphics, text, x + width, y + height / 2, 6);
    }

    /**
     * codeOutcome is 0 while entering, 109 solved, 110 failed; codePos is the digit being entered
     * and codeDigit the digit to press.
     */
    private static int codeOutcome, codeMenuId, codePos, codeTimer;
    /**
     * the five shown digits; positions at and after codePos keep changing while the entered ones
     * stay.
     */
    private static int[] codeDigits = new int[5];
    private static int codeDigit;

    /**
     * codePos starts at -1 so the first nextDigit stores nothing and moves to position 0.
     */
    private static int newCodeEntry( int menuId)
    {
        codeMenuId = menuId;
        codeOutcome = 0;
        codePos = -1;

        nextDigit( );
        int slotIndex = allocMenuSlot( 5);
        slotOwner[ slotIndex] = menuId;
        return slotIndex;
    }

    /**
     * the outcome is sent at once through the menu frame whose owner 8 hands it to closePage.
     */
    private static void codeSolved( )
    {
        codeOutcome = 109;
        codeAction( codeMenuId, 0);
    }

    private static void codeFailed( )
    {
        codeOutcome = 110;
        codeAction( codeMenuId, 0);
    }

    /**
     * stores the digit just entered at its position; after the fifth the code is solved.
     */
    private static void nextDigit( )
    {
        if( codePos > -1)
            codeDigits[ codePos] = codeDigit;
        if( ++codePos == 5)
        {
            codeSolved( );
            return;
        }
        rollDigit( );
    }

    /**
     * a wrong key or timeout steps back one digit; failing on the first digit fails the code.
     */
    private static void prevDigit( )
    {
        if( codePos > 0)
        {
            codePos--;
            rollDigit( );
            return;
        }
        codeFailed( );
    }

    /**
     * 12 ticks to press the new digit.
     */
    private static void rollDigit( )
    {
        codeDigit = randomRange( 0, 10);
        codeTimer = 12;
    }

    private static void tickCodeEntry( )
    {
        if( --codeTimer == 0)
            prevDigit( );
        // scrambles the digits from codePos on every tick so unfinished positions flicker.
        for( int i = codeDigits.length; --i >= codePos; )
            codeDigits[ i] = randomRange( 0, 10);
    }

    private static void drawCodeEntry( Graphics graphics)
    {
        int cornerWidth = tileSheetWidth( ensureTileSheet( 8));
        int fontIndex = ensureFont( 27);
        int lineHeight = fontHeight( fontIndex);
        int digitWidth = measureChar( fontIndex, '0');
        int pad = menuPadY( 1);
        int panelHeight = 3 * lineHeight + 4 * pad;
        int panelY = (160 - panelHeight) / 2;
        drawPanel( graphics, 5, panelY, 118, panelHeight, 1);

        // the row of five digits is at most 15 digit widths wide and fits inside the panel
        // corners.
        int rowWidth = minInt( 15 * digitWidth, 118 - 2 * (cornerWidth + pad));
        int digitStep = (rowWidth - digitWidth) / 4;
        // digits are drawn from the rightmost (index 4) leftward, digitStep apart.
        int x = 5 + (118 + rowWidth - digitWidth) / 2;
        int y = panelY + pad;

        graphics.setColor( 0xff0000);
        for( int i = 5; --i >= 0; )
        {
            drawText( fontIndex, graphics, "" + codeDigits[ i], x, y, 17);
            // the position being entered gets a green half frame below it.
            if( i == codePos)
            {
                graphics.setColor( 0x00ff00);
                drawHalfPanel( graphics, x - cornerWidth, y - pad, 2 * cornerWidth, lineHeight + 2 * pad, false);
            }
            x -= digitStep;
        }

        int timerY = y + (lineHeight + pad);
        int timerHeight = lineHeight / 2;
        int timerX = 5 + (118 - rowWidth) / 2;
        // the bar shrinks with the remaining ticks: 6 of 12 ticks draws half the row width.
        int timerWidth = codeTimer * rowWidth / 12;
        fillRect( graphics, timerX, timerY + lineHeight / 4, timerWidth, timerHeight, 0xff0000);

        int targetY = timerY + (lineHeight + pad);
        graphics.setColor( 0xffffff);
        // the digit to press, centered in white under a top half frame.
        drawText( fontIndex, graphics, "" + codeDigit, 64, targetY, 17);
        drawHalfPanel( graphics, 64 - cornerWidth, targetY - pad, 2 * cornerWidth, lineHeight + 2 * pad, true);
    }

    private static void handleCodeKey( int key)
    {
        if( key >= 48 && key <= 57)
        {
            // a correct digit advances with sound 51, a wrong one steps back with sound 52.
            if( key - 48 == codeDigit)
            {
                queueSound( 51);
                nextDigit( );
                return;
            }
            queueSound( 52);
            prevDigit( );
        }
    }

    private static boolean codeAction( int slotIndex, int action)
    {
        // the left soft key only passes on a finished code; returning false lets the frame handle
        // it otherwise.
        if( action == 0 && codeOutcome != 0)
        {
            dispatchSlotSelect( slotIndex, codeOutcome);
            return true;
        }
        return false;
    }
}
