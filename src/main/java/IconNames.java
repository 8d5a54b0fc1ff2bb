/**
 * Per-stage map data: loading picture, map width and the walkable lane.
 */
public class IconNames {
    static String[] names = {"0", "1", "1", "2", "2", "3", "3", "4", "5", "5", "1", "1", "6", "6", "7", "7", "4", "4", "8", "8", "8"};

    static void update() {
    }

    static int getWidth() {
        return 1800;
    }

    static int getMinY() {
        return 230;
    }

    static int getRange() {
        return 70;
    }
}
