import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every object pool that GameCanvas.findFreeSlot scans.
 */
public class Config2 {
    static GameUtils util;
    // -1 while the slot is free
    int slotId = -1;
    int index;
    // depth, the draw-order key
    int y;
    int type, posX, height;

    public boolean isActive() {
        return slotId != -1;
    }

    // draws this slot's picture <dir><type>.png standing at its place, loading it on first use
    final void drawAt(Graphics g, Image[] images, String dir) {
        // type indexes the caller's array, so it must be below that array's length.
        if (images[type] == null) {
            images[type] = GameUtils.loadResourceImage(dir + type + ".png");
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Anchor 33 is HCENTER | BOTTOM. The picture is centred on posX with its foot at depth
        // plus height, and height is negative in the air.
        g.drawImage(images[type], posX - GameCanvas.cameraX, y + height, 33);
    }

    // takes the slot and sets what every pool's spawn passes first
    final void place(int slot, int type, int x, int height, int depth) {
        // slotId 0 marks the slot taken; the pool position lives in index.
        slotId = 0;
        index = slot;
        this.type = type;
        posX = x;
        this.height = height;
        y = depth;
    }
}
