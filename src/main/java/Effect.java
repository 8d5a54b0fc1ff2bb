/*
 * Falls while its height is below 0, speeding up by 2 a frame, and lands clamped at height 0; only
 * a landed drop can be picked up, by the player coming within 16 px in x and 10 in depth. Pickup
 * adds the id's value from values to gold, HP or MP, reports other ids to the mission manager, and
 * frees the slot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What a dying enemy drops, picked up by walking over it.
 */
public class Effect extends Config2 {
    // per id: 0 gold, 1 HP, 2 and 3 mission items, 4 MP, 5 a bag of gold
    static short[] values = {50, 30, 0, 0, 20, 200};
    private static Image[] images = new Image[6];

    int fallSpeed;

    void spawn(int slot, int id, int x, int height, int depth) {
        place(slot, id, x, height, depth);
        fallSpeed = 0;
    }

    void update() {
        if (height < 0) {
            // e.g. from height -10: -8, then -4, then +2, which is clamped to 0.
            fallSpeed += 2;
            height += fallSpeed;
            if (height > 0) {
                height = 0;
            }
            return;
        }
        Fighter p = GameCanvas.player;
        if (Math.abs(posX - p.posX) < 16 && Math.abs(y - p.groundY) < 10) {
            switch (type) {
                case 0:
                case 5:
                    p.gold += values[type];
                    break;
                case 1:
                    p.setBlood(Math.min(p.getBlood() + values[type], p.getMaxBlood()));
                    break;
                case 4:
                    p.setDander(Math.min(p.getDander() + values[type], p.getMaxDander()));
                    break;
                default:
                    // Any other id, such as 2 or 3, counts as picking up a mission item.
                    GameCanvas.missionManager.onTaskEvent(1, type);
                    break;
            }
            slotId = -1;
        }
    }

    void draw(Graphics g) {
        drawAt(g, images, "/effect/");
    }
}
