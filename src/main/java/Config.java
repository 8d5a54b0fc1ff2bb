/**
 * The exit zone at the right end of a stage.
 */
public class Config {
    private boolean armed;
    private int x, y, w, h;

    void start(int x, int y, int w, int h) {
        this.x = x; this.y = y; this.w = w; this.h = h;
        armed = true;
    }

    boolean isBusy() {
        return armed;
    }

    boolean isRunning() {
        return armed && GameCanvas.player.posX >= x && GameCanvas.player.posX < x + w;
    }

    void stop() {
        armed = false;
    }
}
