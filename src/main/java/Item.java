import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Enemy shots (types 1-4) and the revival drop (type 5).
 */
public class Item extends Config2 {
    // burst patterns of type 4: triples dx, dy (height), dz (depth)
    static byte[][] offsets = {{-20, -40, 0, 0, -50, 0, 20, -40, 0}, {0, -60, -10, 0, -60, 10}};
    // damage of each shot type
    static byte[] damages = {0, 10, 8, 12, 6};
    /**
     * One picture per type, 0 to 5.
     */
    private static Image[] images = new Image[6];

    int speed, gravity, fallSpeed, facing, hostile;

    void launch(int slot, int type, int state, int x, int height, int depth, int speed, int gravity, int z0, int dir, int hostile) {
        place(slot, type, x, height, depth);
        this.speed = speed;
        this.gravity = gravity;
        fallSpeed = z0;
        facing = dir;
        this.hostile = hostile;
    }

    void update() {
        // facing 1 moves right and anything else moves left.
        posX += facing == 1 ? speed : -speed;
        fallSpeed += gravity;
        height += fallSpeed;
        // Only a falling shot, with gravity other than 0, ends on the ground. A flat shot flies on
        // until it hits or leaves the screen.
        if (gravity != 0 && height >= 0) {
            // a falling shot is spent on the ground; the revival drop brings the player back there
            if (type == 5) {
                // The player revives where the drop lands, at the drop's x and depth.
                GameCanvas.reliveHero(posX, 0, y);
            }
            remove();
            return;
        }
        Fighter p = GameCanvas.player;
        // Only hostile shots hurt, and one higher than 60 px passes over the player.
        if (hostile == 1 && Math.abs(posX - p.posX) < 16 && Math.abs(y - p.groundY) < 10 && height > -60) {
            p.takeHit(damages[type], posX);
            remove();
            return;
        }
        // A shot more than 40 px off either side of the screen is dropped.
        if (posX < GameCanvas.cameraX - 40 || posX > GameCanvas.cameraX + GameCanvas.screenWidth + 40) {
            remove();
        }
    }

    void draw(Graphics g) {
        drawAt(g, images, "/item/");
    }

    void remove() {
        slotId = -1;
    }
}
