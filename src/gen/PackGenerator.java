import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

// Writes the game's packed data files /a to /e (NOTES.md, section 3) into the folder it is given.
// Art is a blank placeholder: plain single-colour images and frames of the sizes the code needs.
public final class PackGenerator
{
    public static void main( String[] args) throws IOException
    {
        File folder = new File( args[ 0]);
        folder.mkdirs( );

        writePack( new File( folder, "a"), new byte[][] {
            png( 32, 8, 0x888888),                  // a0 soft-key icons, 4x1
            fill( new byte[ 10], 5),                // a1 glyph widths of font 28
            frameSet( 10, 5, 7, 5, 7, 0, 0, 0xffffff), // a2 glyphs of font 28: the digits
            charIndex( ),                           // a3 char index of font 28
            png( 64, 48, 0x02a3e9),                 // a4 loading-screen logo
            png( 66, 8, 0x444444, 0xff1100),        // a5 status bar: frame half, health half
            png( 16, 16, 0x888888),                 // a6 panel corners, 2x2
            png( 48, 24, 0x3a7706),                 // a7 speaker portraits, 2x1
            png( 38, 6, 0x444444, 0xffcc00),        // a8 power meter: frame half, fill half
            png( 118, 47, 0x4e0a09),                // a9 title
        });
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

        ByteArrayOutputStream output = new ByteArrayOutputStream( );
        ImageIO.write( image, "png", output);
        return output.toByteArray( );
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

    // a frame set of equal frames: "SPR3", frame count, base size, one "FDAT" chunk, an end word
    private static byte[] frameSet( int frameCount, int baseWidth, int baseHeight,
            int width, int height, int x, int y, int rgb) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream( );
        DataOutputStream output = new DataOutputStream( bytes);
        byte[] frame = png( width, height, rgb);

        output.writeInt( 0x53505233);
        output.writeShort( frameCount);
        output.writeShort( baseWidth);
        output.writeShort( baseHeight);
        output.writeInt( 0x46444154);
        output.writeInt( 0);
        for( int i = 0; i < frameCount; i++ )
        {
            output.writeByte( -x);
            output.writeByte( -y);
            output.writeInt( frame.length);
            output.write( frame);
        }
        output.writeInt( 0);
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
