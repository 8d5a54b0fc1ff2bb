/**
 * Per-frame map update.
 */
public class MapRenderer {
    // TileMap draws its layers straight from cameraX and bounceOffset, which scrollCamera and
    // updateBounce keep, so the map has nothing left to update per frame
    static void update(GameCanvas canvas) {
    }
}
