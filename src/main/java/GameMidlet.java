/*
 * The MIDlet that starts the game: it creates World, the game's canvas, on this MIDlet's Display
 * and sets it going, and pauses and ends it with the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    /**
     * This MIDlet and the game's canvas, as World's loader hands them to the menu entry that
     * advertises other games.
     */
    public static MIDlet parser;
    public static World instance;

    protected void startApp() {
        if (instance == null) {
            parser = this;
            instance = new World(this, Display.getDisplay(this));
        }
        instance.start();
    }

    protected void pauseApp() {
        instance.pause();
    }

    protected void destroyApp(boolean unconditional) {
        instance.stop();
    }
}
