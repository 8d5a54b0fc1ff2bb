import javax.microedition.lcdui.Graphics;

/**
 * Hit sparks of one actor, and what a dying boss leaves.
 */
public class Spawner {
    static void spawnAt(int x, int height, int depth) {
    }

    void spawnProjectile(int type, int x, int height, int depth, int dir, int offset) {
    }

    void setPosition(int x, int height, int depth) {
    }

    void draw(Graphics g) {
    }
}
