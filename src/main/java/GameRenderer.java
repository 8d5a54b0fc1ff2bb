import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Sees every raw key code, and draws over every screen. GameCanvas turns a code it has no action
 * for into 0, which drops the press without a trace; this shows such a key's code for a moment.
 */
public class GameRenderer {
    private final GameCanvas canvas;
    // the code of the last key that has no action, and the frames it stays shown
    private int unknownKey;
    private int showFrames;

    GameRenderer(GameCanvas canvas) {
        this.canvas = canvas;
    }

    void handleKey(int keyCode) {
        if (isGameKey(keyCode)) {
            // A key that has an action hides the shown code at once.
            showFrames = 0;
        } else {
            unknownKey = keyCode;
            // The code stays shown for 20 paint calls; paint counts them down.
            showFrames = 20;
        }
    }

    // The keys GameCanvas.keyToAction gives an action.
    private boolean isGameKey(int keyCode) {
        // Digits, * and #, and the soft keys -6 and -7 are accepted without asking the platform.
        if ((keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#' || keyCode == -6 || keyCode == -7) {
            return true;
        }
        try {
            int action = canvas.getGameAction(keyCode);
            return action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.FIRE;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    void paint(Graphics g) {
        if (showFrames > 0) {
            showFrames--;
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setFont(GameCanvas.font);
            g.setColor(0xffffff);
            g.drawString(String.valueOf(unknownKey), GameCanvas.screenWidth - 5, 5, Graphics.RIGHT | Graphics.TOP);
        }
    }
}
