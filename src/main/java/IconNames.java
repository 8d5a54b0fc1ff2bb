/**
 * Per-stage map data: loading picture, map width and the walkable lane.
 */
public class IconNames {
    // the loading picture /icons/<name>.png and the map images /map/<name>/ of each stage: one per area
    static String[] names = {"0", "1", "1", "2", "2", "3", "3", "4", "5", "5", "1", "1", "6", "6", "7", "7", "4", "4", "8", "8", "8"};
    // map width of each stage: the camp is three screens, a mission stage its last camera
    // segment (levelThresholds) plus the screen
    static int[] widths = {720, 1770, 1770, 1770, 1770, 1770, 1770, 1770, 1770, 1770, 1770,
            1770, 1770, 1770, 1770, 1770, 1770, 1770, 1770, 1770, 1770};
    // the stage whose map is being played
    private static int stage;

    static void update() {
        stage = GameCanvas.currentStage;
    }

    static int getWidth() {
        return widths[stage];
    }

    // the lane is the ground from depth 230 to 300; the player starts at 265
    static int getMinY() {
        // The lane runs from getMinY to getMinY + getRange, which is 230 to 300.
        return 230;
    }

    static int getRange() {
        return 70;
    }
}
