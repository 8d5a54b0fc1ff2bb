import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The back and front layers of the stage map, drawn at cameraX and shaken by bounceOffset.
 */
public class TileMap {
    // the back layer is the sky over the ground tiles, the front layer a post every POST_GAP px
    static final int POST_GAP = 160;
    static Image sky, ground, post;

    // the images of the stage's area (IconNames.names), placeholders /map/<area>/0..2.png
    static void load(int stage) {
        // The folder is the area name indexed by stage.
        String dir = "/map/" + IconNames.names[stage] + "/";
        sky = GameUtils.loadResourceImage(dir + "0.png");
        ground = GameUtils.loadResourceImage(dir + "1.png");
        post = GameUtils.loadResourceImage(dir + "2.png");
    }

    static void drawBackLayer(Graphics g) {
        int y = GameCanvas.bounceOffset;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Anchor 20 is TOP and LEFT, so images are placed by their top-left corner.
        g.drawImage(sky, 0, y, 20);
        // ground tiles follow the camera; a 1 px seam between tiles shows the scroll
        int w = ground.getWidth();
        // Starts left of the screen by the camera's offset into a tile: w 64 and cameraX 100 give
        // -36.
        for (int x = -(GameCanvas.cameraX % w); x < GameCanvas.screenWidth; x += w) {
            g.drawImage(ground, x, y + sky.getHeight(), 20);
            // Drawn in the black set above.
            g.fillRect(x, y + sky.getHeight(), 1, ground.getHeight());
        }
    }

    static void drawFrontLayer(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Posts sit on the screen's bottom edge and shake with the bounce.
        int y = GameCanvas.screenHeight - post.getHeight() + GameCanvas.bounceOffset;
        for (int x = -(GameCanvas.cameraX % POST_GAP); x < GameCanvas.screenWidth; x += POST_GAP) {
            g.drawImage(post, x, y, 20);
        }
    }
}
