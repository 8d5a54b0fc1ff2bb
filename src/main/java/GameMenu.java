import javax.microedition.lcdui.Graphics;

/**
 * Drawn over the play screen each frame.
 */
public class GameMenu {
    void draw(Graphics g) {
    }

    void reset() {
    }
}
