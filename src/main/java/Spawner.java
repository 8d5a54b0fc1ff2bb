/**
 * What a dying boss leaves.
 */
public class Spawner {
    // a dying boss leaves a bag of gold (Effect id 5) where it fell
    static void spawnAt(int x, int height, int depth) {
        // findFreeSlot gives -1 when every drop slot is busy; then no bag falls.
        int slot = GameCanvas.findFreeSlot(GameCanvas.drops);
        if (slot != -1) {
            GameCanvas.drops[slot].spawn(slot, 5, x, height, depth);
        }
    }
}
