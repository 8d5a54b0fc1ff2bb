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

    public boolean isActive() {
        return slotId != -1;
    }
}
