/**
 * The ten missions: their data, progress and dialogues.
 */
public class MissionManager {
    static int[] missionStates = new int[10];
    static String[] missionTitles = new String[10];
    static String[][] taskTexts = new String[10][2];
    static int[][] stageLinks = {{1, 2}, {3, 4}, {5, 6}, {7}, {8, 9}, {10, 11}, {12, 13}, {14, 15}, {16, 17}, {18, 19, 20}};
    static String rewardType;
    static int rewardAmount;
    private static int currentMission, currentTask = -1, messageIndex;
    private static int[] activeMissions = new int[0];

    int completedCount;
    int goodsCount;
    int[] requiredCounts = {};

    static int getCurrentMission() { return currentMission; }
    static void setCurrentMission(int m) { currentMission = m; }
    static int getCurrentTask() { return currentTask; }
    static void setCurrentTask(int t) { currentTask = t; }
    static int getMessageIndex() { return messageIndex; }
    static void setMessageIndex(int m) { messageIndex = m; }
    static int[] getActiveMissions() { return activeMissions; }

    static void addActiveMission(int m) {
        int[] a = new int[activeMissions.length + 1];
        System.arraycopy(activeMissions, 0, a, 0, activeMissions.length);
        a[activeMissions.length] = m;
        activeMissions = a;
    }

    static int getConditionType(int m) { return 0; }
    static int getConditionExtra(int m) { return 0; }
    static int getConditionValue(int m) { return 0; }

    int getCompletedCount() { return completedCount; }
    void giveReward() { }
    void onTaskEvent(int event, int arg) { }
    void resetAll() { }
    void resetProgress() { }
    void restartMission(int m, int v) { }
    void startMission(int m, int v) { }
    void setTimerActive(boolean b) { }
    void showStartDialogue() { }
    void showProgressDialogue() { }
    void updateMission() { }
}
