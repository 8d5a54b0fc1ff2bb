import javax.microedition.lcdui.Graphics;

/**
 * Animals that wander a stage.
 */
public class Animal extends Config2 {
    static short[][][] stageAnimals = new short[21][][];

    void spawn(int slot, int type, int state, int x, int height, int depth, int a, int b, int c, int d) {
    }

    void update() {
    }

    void draw(Graphics g) {
    }
}
