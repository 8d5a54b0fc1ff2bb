/**
 * The new-game intro in the camp: the player walks in from the left edge, then the game hands
 * over control by clearing GameCanvas.introPlaying.
 */
public class Background {
    // frames the player walks in, 2 px a frame from x -28, and the frames it then stands still
    static final int WALK = 44, LENGTH = 60;
    static int timer;

    static void reset() {
        timer = 0;
    }

    static void update() {
        timer++;
        // 44 frames at 2 px take the player from x -28 to 60. It then stands still until frame 60.
        if (timer <= WALK) {
            GameCanvas.player.facing = 1;
            GameCanvas.player.posX += 2;
        } else if (timer >= LENGTH) {
            GameCanvas.introPlaying = false;
        }
    }
}
