import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The two people standing in the camp.
 */
public class Bullet extends Config2 {
    // row of spawnData per stage, -1 where a stage has nobody
    static byte[] stageSpawnIndex = {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    // quads: type (0 mission giver, 1 shopkeeper), x, height, depth
    static short[][] spawnData = {{0, 100, 0, 240, 1, 190, 0, 240}};
    /**
     * One picture per type, so type must be 0 or 1.
     */
    private static Image[] images = new Image[2];

    void init(int slot, int type, int state, int x, int height, int depth) {
        place(slot, type, x, height, depth);
    }

    void update() {
        // no prompt while the dialogue or the shop is open, or 5 would start it again
        if (GameCanvas.dialogueShown || GameCanvas.shopOpen) {
            return;
        }
        // In reach means under 24 px along x and under 12 px in depth, checked again every frame.
        boolean near = Math.abs(posX - GameCanvas.player.posX) < 24 && Math.abs(y - GameCanvas.player.groundY) < 12;
        // Each person writes only its own flag, so the giver and the shopkeeper never overwrite
        // each other.
        if (type == 0) {
            GameCanvas.nearGiver = near;
        } else {
            GameCanvas.nearShopkeeper = near;
        }
    }

    void draw(Graphics g) {
        drawAt(g, images, "/npc/");
    }
}
