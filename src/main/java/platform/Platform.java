package platform;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.PrometheusMidlet;

// The game's hold on its MIDlet host: shows its screens, starts and ends it.
public final class Platform
{
    public static PrometheusMidlet midlet;

    public static final Engine engine = new Engine( );

    // starts the game, or resumes it when it runs already
    public static final class Engine
    {
        public void start( )
        {
            midlet.startGame( );
        }
    }

    public static void show( Display display, Displayable displayable)
    {
        display.setCurrent( displayable);
    }

    public static void exit( )
    {
        midlet.notifyDestroyed( );
    }
}
