import javax.microedition.lcdui.Graphics;

/**
 * Traps placed along a stage.
 */
public class Enemy2 extends Config2 {
    static short[][] stageTraps = new short[21][0];
    static short[][][] trapGroups = new short[1][1][3];

    void init(int slot, int type, int state, int x, int height, int depth, int n) {
    }

    void update() {
    }

    void draw(Graphics g) {
    }
}
