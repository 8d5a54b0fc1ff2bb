import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-frame map update; an instance is the hit spark a Sprite carries as its map.
 */
public class MapRenderer {
    static Image spark;
    int x, height, depth, dir, offset;
    // frames the spark still shows
    int timer;

    // TileMap draws its layers straight from cameraX and bounceOffset, which scrollCamera and
    // updateBounce keep, so the map has nothing left to update per frame
    static void update(GameCanvas canvas) {
    }

    // a hit of effect type at (x, height, depth), offset pixels up the body
    void spawnSpark(int type, int x, int height, int depth, int dir, int offset) {
        this.dir = dir;
        this.offset = offset;
        setPosition(x, height, depth);
        // The spark shows for 4 draw calls.
        timer = 4;
    }

    void setPosition(int x, int height, int depth) {
        this.x = x;
        this.height = height;
        this.depth = depth;
    }

    void draw(Graphics g) {
        if (timer <= 0) {
            return;
        }
        timer--;
        // One image is shared by every spark and loaded on first draw.
        if (spark == null) {
            spark = GameUtils.loadResourceImage("/enemy/spark.png");
        }
        int w = spark.getWidth(), h = spark.getHeight();
        // The spark is centred on its point, with offset shifting it up the body and dir passed as
        // the transform.
        GameUtils.drawImageTransformed(g, 0, 0, w, h, x - GameCanvas.cameraX - (w >> 1),
                depth + height + offset - (h >> 1), dir, spark);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
