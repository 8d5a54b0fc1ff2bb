import javax.microedition.lcdui.Graphics;

/**
 * Sees every raw key code, and draws over every screen.
 */
public class GameRenderer {
    private final GameCanvas canvas;

    GameRenderer(GameCanvas canvas) {
        this.canvas = canvas;
    }

    void handleKey(int keyCode) {
    }

    void paint(Graphics g) {
    }
}
