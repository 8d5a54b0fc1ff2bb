import javax.microedition.lcdui.Graphics;

/**
 * The two people standing in the camp.
 */
public class Bullet extends Config2 {
    static byte[] stageSpawnIndex = new byte[21];
    static short[][] spawnData = {{}};

    void init(int slot, int type, int state, int x, int height, int depth) {
    }

    void update() {
    }

    void draw(Graphics g) {
    }
}
