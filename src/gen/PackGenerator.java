import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

// Writes the game's packed data files /a to /e (NOTES.md, section 3) into the folder it is given.
// Art and sounds are blank placeholders: plain single-colour images and frames of the sizes the code
// needs, and silent MIDI files. The level is the plainest working form of what the loaders read.
public final class PackGenerator
{
    // tile table entries, as the level map names them
    private static final String TILES = ".#=HT^*";

    // one level for all eight: '#' solid, '=' platform, 'H' ladder, 'T' ladder top, '^' edge to climb
    // down from, '*' a blinking light; the niche is the dip at column 11 (the code hides the player who
    // stands on its right, facing away from it), the crawl gap under row 5
    private static final String[] MAP = {
        "########################################################",
        "#......................................................#",
        "#..*...................................................#",
        "#......................................................#",
        "#......................................................#",
        "#.....................####.............................#",
        "#................^............^.........##T####..#######",
        "#................##############...........H............#",
        "#................##############...........H............#",
        "#............##################...........H............#",
        "###########.############################################",
        "###########=############################################",
    };

    // per actor: type, tile x, tile y, then its extra bytes
    private static final int[][] ACTORS = {
        {255, 2, 9},
        {250, 4, 9, 1},         // hint 1
        {246, 6, 9},            // ammo
        {247, 7, 9},            // grenade
        {248, 8, 9},            // noise maker
        {249, 9, 9},            // medkit
        {242, 20, 6, 1},        // terminal, group 1
        {243, 27, 6, 1},        // barrier, group 1
        {250, 32, 9, 100},      // checkpoint
        {252, 34, 9},           // guards: standing, turning, facing left, patrolling
        {251, 37, 9},
        {253, 39, 9},
        {245, 44, 9},           // mine
        {244, 47, 6, 10, 1},    // lift from row 6 to row 10, group 1
        {241, 50, 3, 1 << 5 | 2}, // camera looking down to the left, group 2
        {241, 53, 7, 4 << 5 | 3}, // turret facing left, over the dead end under the platform, group 3
        {254, 53, 5},
        {250, 54, 5, 0},        // exit
    };

    private static final int S = 0, C = 1;

    public static void main( String[] args) throws IOException
    {
        File folder = new File( args[ 0]);
        folder.mkdirs( );

        writePack( new File( folder, "a"), new byte[][] {
            png( 32, 8, 0x888888),                          // a0 soft-key icons, 4x1
            fill( new byte[ 10], 5),                        // a1 glyph widths of font 28
            frameSet( 5, 7, same( 10, frame( 5, 7, 0, 0, 0xffffff))), // a2 glyphs of font 28: the digits
            charIndex( ),                                   // a3 char index of font 28
            png( 64, 48, 0x02a3e9),                         // a4 loading-screen logo
            png( 66, 8, 0x444444, 0xff1100),                // a5 status bar: frame half, health half
            png( 16, 16, 0x888888),                         // a6 panel corners, 2x2
            png( 48, 24, 0x3a7706),                         // a7 speaker portraits, 2x1
            png( 38, 6, 0x444444, 0xffcc00),                // a8 power meter: frame half, fill half
            png( 118, 47, 0x4e0a09),                        // a9 title
        });

        writePack( new File( folder, "b"), new byte[][] {
            png( 32, 80, 0x221111),                         // b0 level background
            sheet( 7, 6),                                   // b1 tiles of levels 1-3
            sheet( 8, 5),                                   // b2 tiles of levels 4-8
        });

        writePack( new File( folder, "c"), new byte[][] {
            frameSet( 8, 8, frame( 8, 8, 0, 0, 0xffffff)),  // c0 camera
            frameSet( 8, 8, frame( 8, 8, 0, 0, 0xffdd00), frame( 8, 8, 0, 0, 0x33cc33),
                    frame( 8, 8, 0, 0, 0x33cccc), frame( 8, 8, 0, 0, 0xffffff)), // c1 ammo, grenade, noise maker, medkit
            frameSet( 8, 8, frame( 6, 6, 1, 2, 0x33cc33), frame( 6, 6, 1, 2, 0x33cccc),
                    frame( 8, 4, 0, 4, 0x999999), frame( 8, 4, 0, 4, 0xff0000)), // c2 grenade, noise maker, mine, mine triggered
            frameSet( 32, 32, frame( 32, 32, 0, 0, 0xff8800)), // c3 explosion
            frameSet( 16, 32, frame( 16, 32, 0, 0, 0x9933cc), frame( 16, 4, 0, 0, 0x9933cc)), // c4 barrier closed, open
            frameSet( 4, 4, frame( 4, 4, 0, 0, 0xffff66)),  // c5 spark
            frameSet( 32, 16, frame( 32, 16, 0, 0, 0x6688aa)), // c6 lift
            frameSet( 16, 32, frame( 16, 32, 0, 0, 0xcc2222), frame( 16, 8, 0, 24, 0x881111)), // c7 guard, dead guard
            frameSet( 16, 16, frame( 12, 16, 2, 0, 0x00ff66), frame( 12, 16, 2, 0, 0x667766)), // c8 terminal usable, used
            frameSet( 16, 32, frame( 16, 32, 0, 0, 0x3366ff), frame( 16, 16, 0, 16, 0x3366ff)), // c9 player standing, crouched
        });

        byte[][] d = new byte[ 20][];
        d[ 0] = table( new int[][] { {0}, {1}, {2}, {3}});  // pickups
        d[ 1] = table( new int[][] { {0}, {1}, {2}, {3, 2, 3}}); // grenade, noise maker, mine, mine triggered
        d[ 2] = table( new int[][] { same( 6, 0)});         // explosion
        d[ 3] = table( new int[][] { same( 3, 0)});         // spark
        d[ 4] = table( new int[][] {                        // guard: stand, walk, dead, dying, aim, shoot, hurt, then low
            {0}, same( 4, 0), {1}, same( 6, 0), same( 2, 0), same( 3, 0), same( 3, 0),
            same( 6, 0), same( 2, 0), same( 3, 0), same( 3, 0)});
        d[ 5] = table( new int[][] {                        // player, a sequence a state
            {S}, same( 4, S), same( 2, S), same( 3, S), same( 3, S), {S, C}, same( 3, S), {S},
            same( 3, S), {S}, same( 3, S), {S}, same( 2, S), same( 3, S), same( 2, S), same( 2, S),
            same( 2, S), {S}, {S}, same( 3, S), {C}, same( 4, C), same( 2, C), same( 3, C),
            same( 3, C), same( 2, C), same( 3, S), same( 2, S), same( 12, S), same( 12, C), same( 3, S), same( 3, C)});
        for( int i = 6; i < 20; i++ ) d[ i] = midi( );
        writePack( new File( folder, "d"), d);

        byte[][] e = new byte[ 10][];
        e[ 0] = e[ 1] = tileTable( );
        for( int i = 2; i < 10; i++ ) e[ i] = level( );
        writePack( new File( folder, "e"), e);
    }

    // one colour, or a left half and a right half of two colours
    private static byte[] png( int width, int height, int rgb) throws IOException
    {
        return png( width, height, rgb, rgb);
    }

    private static byte[] png( int width, int height, int leftRgb, int rightRgb) throws IOException
    {
        BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB);
        for( int x = 0; x < width; x++ )
            for( int y = 0; y < height; y++ )
                image.setRGB( x, y, x < width / 2 ? leftRgb : rightRgb);
        return encode( image);
    }

    private static byte[] encode( BufferedImage image) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream( );
        ImageIO.write( image, "png", output);
        return output.toByteArray( );
    }

    // a sheet of 16x16 tiles, each of one colour
    private static byte[] sheet( int cols, int rows) throws IOException
    {
        int[] colours = { 0x555566, 0x887755, 0xaa8833, 0xccaa44, 0xff2200, 0x661100};
        BufferedImage image = new BufferedImage( cols * 16, rows * 16, BufferedImage.TYPE_INT_RGB);
        for( int x = 0; x < cols * 16; x++ )
            for( int y = 0; y < rows * 16; y++ )
                image.setRGB( x, y, colours[ (y / 16 * cols + x / 16) % colours.length]);
        return encode( image);
    }

    private static byte[] fill( byte[] bytes, int value)
    {
        for( int i = bytes.length; --i >= 0; ) bytes[ i] = (byte) value;
        return bytes;
    }

    // chars from ' ' to '9': the digits are glyphs 0 to 9, the others have none
    private static byte[] charIndex( )
    {
        byte[] index = fill( new byte[ '9' - ' ' + 1], -1);
        for( int i = 0; i < 10; i++ ) index[ '0' - ' ' + i] = (byte) i;
        return index;
    }

    // a frame: its size, its place in the base box, its colour
    private static int[] frame( int width, int height, int x, int y, int rgb)
    {
        return new int[] { width, height, x, y, rgb};
    }

    private static int[] same( int count, int value)
    {
        int[] values = new int[ count];
        for( int i = count; --i >= 0; ) values[ i] = value;
        return values;
    }

    private static int[][] same( int count, int[] frame)
    {
        int[][] frames = new int[ count][];
        for( int i = count; --i >= 0; ) frames[ i] = frame;
        return frames;
    }

    // "SPR3", frame count, base size, one "FDAT" chunk of the frames, an end word
    private static byte[] frameSet( int baseWidth, int baseHeight, int[]... frames) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream( );
        DataOutputStream output = new DataOutputStream( bytes);

        output.writeInt( 0x53505233);
        output.writeShort( frames.length);
        output.writeShort( baseWidth);
        output.writeShort( baseHeight);
        output.writeInt( 0x46444154);
        output.writeInt( 0);
        for( int[] frame : frames)
        {
            byte[] image = png( frame[ 0], frame[ 1], frame[ 4]);
            output.writeByte( -frame[ 2]);
            output.writeByte( -frame[ 3]);
            output.writeInt( image.length);
            output.write( image);
        }
        output.writeInt( 0);
        return bytes.toByteArray( );
    }

    // animation table: sequence count, byte count, (frame count, offset) a sequence, the frame indices
    private static byte[] table( int[][] sequences) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream( );
        DataOutputStream output = new DataOutputStream( bytes);
        int total = 0;
        for( int[] sequence : sequences) total += sequence.length;

        output.writeShort( sequences.length);
        output.writeShort( total);
        int offset = 0;
        for( int[] sequence : sequences)
        {
            output.writeShort( sequence.length);
            output.writeShort( offset);
            offset += sequence.length;
        }
        for( int[] sequence : sequences)
            for( int frame : sequence) output.writeByte( frame);
        return bytes.toByteArray( );
    }

    // a silent MIDI file: the header and one track that only ends
    private static byte[] midi( ) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream( );
        DataOutputStream output = new DataOutputStream( bytes);
        output.writeInt( 0x4d546864);
        output.writeInt( 6);
        output.writeShort( 0);
        output.writeShort( 1);
        output.writeShort( 96);
        output.writeInt( 0x4d54726b);
        output.writeInt( 4);
        output.writeInt( 0x00ff2f00);
        return bytes.toByteArray( );
    }

    // tile ids (sheet index + 1, negative for an animation, 0 for none), tile types, then the animations
    private static byte[] tileTable( ) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream( );
        DataOutputStream output = new DataOutputStream( bytes);
        output.writeShort( TILES.length( ));
        output.write( new byte[] { 0, 1, 2, 3, 4, 0, -1});
        output.write( new byte[] { 0, 1, 2, 16, 18, 32, 0});
        output.writeShort( 1);
        output.write( new byte[] { 2, 0, 6});
        output.write( new byte[] { 5, 6});
        return bytes.toByteArray( );
    }

    // map size and cells, then the actors in groups of one type
    private static byte[] level( ) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream( );
        DataOutputStream output = new DataOutputStream( bytes);
        output.writeShort( MAP[ 0].length( ));
        output.writeShort( MAP.length);
        for( String row : MAP)
            for( int i = 0; i < row.length( ); i++ ) output.writeByte( TILES.indexOf( row.charAt( i)));

        output.writeByte( ACTORS.length);
        int groups = 0;
        for( int i = 0; i < ACTORS.length; i++ )
            if( i == 0 || ACTORS[ i][ 0] != ACTORS[ i - 1][ 0])
                groups++;
        output.writeByte( groups);
        for( int i = 0; i < ACTORS.length; )
        {
            int end = i;
            while( end < ACTORS.length && ACTORS[ end][ 0] == ACTORS[ i][ 0]) end++;
            output.writeByte( ACTORS[ i][ 0]);
            output.writeByte( end - i);
            for( ; i < end; i++ )
                for( int j = 1; j < ACTORS[ i].length; j++ ) output.writeByte( ACTORS[ i][ j]);
        }
        return bytes.toByteArray( );
    }

    // a table of (u16 offset, u16 length) per entry, then the entries
    private static void writePack( File file, byte[][] entries) throws IOException
    {
        DataOutputStream output = new DataOutputStream( new FileOutputStream( file));
        int offset = entries.length << 2;
        for( int i = 0; i < entries.length; i++ )
        {
            output.writeShort( offset);
            output.writeShort( entries[ i].length);
            offset += entries[ i].length;
        }
        if( offset > 0xffff)
            throw new IOException( file + " is past 64 KB");
        for( int i = 0; i < entries.length; i++ ) output.write( entries[ i]);
        output.close( );
    }
}
