import javax.microedition.lcdui.Graphics;

/**
 * Enemy shots (types 1-4) and the revival drop (type 5).
 */
public class Item extends Config2 {
    static byte[][] offsets = {{0, 0, 0}};

    void launch(int slot, int type, int state, int x, int height, int depth, int speed, int gravity, int z0, int dir, int hostile) {
    }

    void update() {
    }

    void draw(Graphics g) {
    }

    void remove() {
        slotId = -1;
    }
}
