/**
 * Per-frame map update.
 */
public class MapRenderer {
    static void update(GameCanvas canvas) {
    }
}
