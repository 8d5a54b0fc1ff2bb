import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animals that wander a stage.
 */
public class Animal extends Config2 {
    // per stage, rows of 10: type, x, height, depth (before groundOffset), x speed, height speed,
    // frames to live, camera trigger x, state, facing (1 right); null where a stage has none
    static short[][][] stageAnimals = new short[21][][];
    private static Image[] images = new Image[5];

    static {
        // Only the odd stages 1 to 19 get the sample animal; stage 0 and the even stages stay
        // null, as stageAnimals allows.
        for (int s = 1; s < stageAnimals.length; s += 2) {
            stageAnimals[s] = new short[][]{{0, 500, 0, 120, 2, 0, 200, 400, 0, 0}};
        }
    }

    int speedX, speedY, life, facing;

    void spawn(int slot, int type, int state, int x, int height, int depth, int a, int b, int c, int d) {
        place(slot, type, x, height, depth);
        speedX = a;
        speedY = b;
        life = c;
        facing = d;
    }

    void update() {
        // facing 1 moves right by speedX and any other value moves left; speedY changes height
        // every frame as well.
        posX += facing == 1 ? speedX : -speedX;
        height += speedY;
        // The slot frees itself after life frames. A life of 0 or less still gets one frame of
        // movement.
        if (--life <= 0) {
            slotId = -1;
        }
    }

    void draw(Graphics g) {
        drawAt(g, images, "/animal/");
    }
}
