import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Traps placed along a stage.
 */
public class Enemy2 extends Config2 {
    // per stage, rows of 5: x, height, depth (before groundOffset), trap type, group serial
    static short[][] stageTraps = new short[21][0];
    // [trap type][group serial]: triples dx, dy, dz added to the row
    static short[][][] trapGroups = {{{0, 0, 0}, {0, 0, 0, 40, 0, 30}, {0, 0, 0, 30, 0, -30, 60, 0, 0}}};
    private static Image[] images = new Image[1];

    static {
        for (int s = 1; s < stageTraps.length; s++) {
            // Every stage but 0 gets three type-0 traps, at x 160, 700 and 1300, with group
            // serials 0, 1 and 2.
            stageTraps[s] = new short[]{160, 0, 175, 0, 0, 700, 0, 150, 0, 1, 1300, 0, 180, 0, 2};
        }
    }

    int damage, cooldown;

    void init(int slot, int type, int state, int x, int height, int depth, int n) {
        place(slot, type, x, height, depth);
        // the last argument is taken as the damage of one hit
        damage = n;
        cooldown = 0;
    }

    void update() {
        // A trap more than 40 px left of the camera frees its slot.
        if (posX < GameCanvas.cameraX - 40) {
            slotId = -1;
            return;
        }
        if (cooldown > 0) {
            cooldown--;
            return;
        }
        Fighter p = GameCanvas.player;
        // The player's height must be above -10, so a jump higher than 10 px clears the trap.
        if (Math.abs(posX - p.posX) < 14 && Math.abs(y - p.groundY) < 8 && p.height > -10) {
            p.takeHit(damage, posX);
            // It waits 20 frames before the same trap can hit again.
            cooldown = 20;
        }
    }

    void draw(Graphics g) {
        drawAt(g, images, "/trap/");
    }
}
