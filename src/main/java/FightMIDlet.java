/*
 * Creates the game canvas only on the first startApp, so a resumed app keeps it, holds static
 * handles to the MIDlet and canvas, and exit ends the app through notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the one GameCanvas and shows it.
 */
public class FightMIDlet extends MIDlet {
    static MIDlet midlet;
    static GameCanvas canvas;

    protected void startApp() {
        midlet = this;
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
