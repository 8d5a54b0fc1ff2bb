import javax.microedition.lcdui.Graphics;

/**
 * Hit sparks of one actor, and what a dying boss leaves.
 */
public class Spawner {
    // a dying boss leaves a bag of gold (Effect id 5) where it fell
    static void spawnAt(int x, int height, int depth) {
        int slot = GameCanvas.findFreeSlot(GameCanvas.effects);
        if (slot != -1) {
            GameCanvas.effects[slot].spawn(slot, 5, x, height, depth);
        }
    }

    void spawnProjectile(int type, int x, int height, int depth, int dir, int offset) {
    }

    void setPosition(int x, int height, int depth) {
    }

    void draw(Graphics g) {
    }
}
