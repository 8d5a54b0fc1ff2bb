/**
 * The new-game intro in the camp.
 */
public class Background {
    static void reset() {
    }

    static void update() {
        GameCanvas.initialized2 = false;
    }
}
