/**
 * The exit zone at the right end of a stage.
 */
public class Config {
    private boolean armed;
    private int x, y, w, h;

    void start(int x, int y, int w, int h) {
        this.x = x; this.y = y; this.w = w; this.h = h;
        // start sets the rectangle and arms the zone. stop only disarms it and keeps the
        // rectangle.
        armed = true;
    }

    boolean isArmed() {
        return armed;
    }

    // the player stands in the zone, its right edge (the map's end) included
    boolean isPlayerInside() {
        Fighter p = GameCanvas.player;
        // A stopped zone never reports the player inside, wherever the player stands.
        return armed && p.posX >= x && p.posX <= x + w && p.groundY >= y && p.groundY <= y + h;
    }

    void stop() {
        armed = false;
    }
}
