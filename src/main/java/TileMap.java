import javax.microedition.lcdui.Graphics;

/**
 * The back and front layers of the stage map.
 */
public class TileMap {
    static void load(int stage) {
    }

    static void drawBackLayer(Graphics g) {
        g.setColor(0x335533);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    static void drawFrontLayer(Graphics g) {
    }
}
