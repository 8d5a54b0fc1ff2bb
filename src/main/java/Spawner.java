/**
 * What a dying boss leaves.
 */
public class Spawner {
    static void spawnAt(int x, int height, int depth) {
    }
}
