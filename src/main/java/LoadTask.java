/**
 * Loads what the next state needs on its own thread while the loading screen is shown.
 */
public class LoadTask implements Runnable {
    static boolean active;
    static int stateId;
    // true while the load is still running
    static boolean loading;
    static int nextState;

    public LoadTask() {
        // loading is set here, before the thread runs, so the loading screen sees it at once.
        loading = true;
    }

    public void run() {
        // changeState has already dropped the main-menu images before starting this task
        nextState = stateId;
        // Only state 4 loads stage data; any other state finishes at once.
        if (stateId == 4) {
            try {
                Enemy.loadInfo(GameCanvas.currentStage);
            } catch (Exception e) {
                // A failure in the enemy data is printed, and the map and bars still load.
                e.printStackTrace();
            }
            TileMap.load(GameCanvas.currentStage);
            IconNames.update();
            GameCanvas.loadStateBarImages();
        }
        // loading before active: a load started once active is clear keeps its own loading = true
        loading = false;
        active = false;
    }
}
