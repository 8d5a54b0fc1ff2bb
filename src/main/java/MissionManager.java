/**
 * The ten missions: their data, progress and dialogues. Mission m is world-map node m + 1.
 */
public class MissionManager {
    // 0 not started, 1 running, 2 done
    static int[] missionStates = new int[10];
    static String[] missionTitles = {"Tiêu diệt Địa tinh", "Thu thập tinh thể", "Tiêu diệt Thú nhân nham thạch",
            "Ngăn cản quân địch", "Tìm kiếm Du hiệp tinh linh", "Tiêu diệt Hồng long", "Tìm kiếm Đại pháp sư Kent",
            "Mang Nấm độc trắng", "Ngăn cản quái thú", "Tiêu diệt Hắc long"};
    // "Còn cần " + [m][0] + count + [m][1]
    static String[][] taskTexts = {{"tiêu diệt ", " Địa tinh"}, {"", " tinh thể màu xanh lục"},
            {"tiêu diệt ", " Thú nhân nham thạch"}, {"cầm cự ", " giây"}, {"tìm ", " Du hiệp tinh linh"},
            {"tiêu diệt ", " Hồng long"}, {"tìm ", " Đại pháp sư Kent"}, {"", " Nấm độc trắng"},
            {"tiêu diệt ", " quái thú"}, {"tiêu diệt ", " Hắc long"}};
    /**
     * The stages of each mission. Every stage from 1 to 20 appears exactly once, and stage 0, the
     * camp, appears in none.
     */
    static int[][] stageLinks = {{1, 2}, {3, 4}, {5, 6}, {7}, {8, 9}, {10, 11}, {12, 13}, {14, 15}, {16, 17}, {18, 19, 20}};
    static String rewardType;
    static int rewardAmount;
    // per mission: condition type (0 kill the enemy type, 1 collect the Effect id, 2 hold out for
    // the seconds, 3 find at the far end of the last stage), extra, value
    private static int[][] conditions = {{0, 10, 1}, {1, 3, 17}, {0, 10, 1}, {2, 0, 60}, {3, 0, 1}, {0, 12, 1},
            {3, 0, 1}, {1, 2, 10}, {0, 10, 1}, {0, 12, 1}};
    private static int[] rewardAmounts = {500, 800, 1000, 1200, 1500, 1800, 2000, 2500, 3000, 5000};
    private static int currentMission, currentTask, messageIndex;
    private static int[] activeMissions = new int[0];

    int completedCount;
    int goodsCount;
    // pairs (mission, n): the camp offers the mission again every n completions
    int[] requiredCounts = {1, 3, 7, 4};
    private int rewardMission = -1;
    private boolean timerActive;
    private int ticks;

    static int getCurrentMission() { return currentMission; }

    static void setCurrentMission(int m) {
        currentMission = m;
        // Switching mission starts its count from 0.
        GameCanvas.missionManager.goodsCount = 0;
    }

    static int getCurrentTask() { return currentTask; }
    static void setCurrentTask(int t) { currentTask = t; }
    static int getMessageIndex() { return messageIndex; }
    static void setMessageIndex(int m) { messageIndex = m; }
    static int[] getActiveMissions() { return activeMissions; }

    static void addActiveMission(int m) {
        // A mission is pinned only once; the array grows by one per new mission.
        for (int i = 0; i < activeMissions.length; i++) {
            if (activeMissions[i] == m) {
                return;
            }
        }
        int[] a = new int[activeMissions.length + 1];
        System.arraycopy(activeMissions, 0, a, 0, activeMissions.length);
        a[activeMissions.length] = m;
        activeMissions = a;
    }

    static int getConditionType(int m) { return conditions[m][0]; }
    static int getConditionExtra(int m) { return conditions[m][1]; }
    static int getConditionValue(int m) { return conditions[m][2]; }

    int getCompletedCount() { return completedCount; }

    // on entering the world map: pays the mission just finished and opens the map's popup
    void giveReward() {
        // rewardMission is set only when onTaskEvent finishes a mission and is cleared below, so
        // each finish is paid once.
        if (rewardMission >= 0 && missionStates[rewardMission] == 2) {
            rewardType = "Vàng";
            rewardAmount = rewardAmounts[rewardMission];
            GameCanvas.player.gold += rewardAmount;
            completedCount++;
            GameCanvas.missionCompleteShown = true;
        } else if (missionStates[messageIndex] == 2) {
            // saved before the popup was closed: it opens once more, with nothing to pay
            rewardType = null;
            GameCanvas.missionCompleteShown = true;
        }
        rewardMission = -1;
    }

    // 2 = an enemy of the type died, 1 = the player picked up the Effect id, 8 = a frame passed
    void onTaskEvent(int event, int arg) {
        int m = currentMission;
        // Events count only while the current mission is running. Once finished, state 2 blocks
        // any further counting.
        if (missionStates[m] != 1) {
            return;
        }
        int type = conditions[m][0];
        if (event == 8) {
            if (!timerActive) {
                return;
            }
            if (type == 2) {
                // ticks / 20 counts seconds at 20 frames each. Mission 3 finishes after 1200
                // ticks.
                goodsCount = ++ticks / 20;
            } else if (type == 3 && GameCanvas.cameraX + GameCanvas.screenWidth >= IconNames.getWidth() - 6) {
                goodsCount = 1;
            } else {
                return;
            }
        } else if ((event == 2 && type == 0 || event == 1 && type == 1) && arg == conditions[m][1]) {
            goodsCount++;
        } else {
            return;
        }
        if (goodsCount >= conditions[m][2]) {
            missionStates[m] = 2;
            rewardMission = m;
            if (type == 2) {
                // the hold-out's endless generators stop with it
                GameCanvas.clearTrapSlots();
            }
        }
    }

    void resetAll() {
        missionStates = new int[10];
        currentMission = currentTask = messageIndex = 0;
        activeMissions = new int[0];
        completedCount = goodsCount = 0;
        rewardType = null;
        rewardMission = -1;
    }

    // closes a finished offer: the camp offers the next mission
    void resetProgress() {
        goodsCount = 0;
        // The offer moves past a finished mission but never beyond the last, index 9.
        if (missionStates[messageIndex] == 2 && messageIndex < missionStates.length - 1) {
            messageIndex++;
        }
    }

    void restartMission(int m, int v) {
        missionStates[m] = 1;
        goodsCount = v;
    }

    // offers a finished mission again; it is pinned on the map while it runs
    void startMission(int m, int v) {
        // Only a finished mission restarts; a running or unstarted one is left as it is.
        if (missionStates[m] == 2) {
            restartMission(m, v);
            addActiveMission(m);
        }
    }

    // on the mission's last stage: the hold-out counts its time, the find looks for the far end
    void setTimerActive(boolean b) {
        timerActive = b;
        // Every switch, on or off, restarts the tick count.
        ticks = 0;
    }

    // pages split by '\f', each starting with its speaker: 1 the mission giver, 0 the hero
    void showStartDialogue() {
        // questDescriptions is offset by one: mission m reads entry m + 1.
        GameCanvas.showText(0, "1" + GameCanvas.questDescriptions[messageIndex + 1] + "\f0Được, tôi đi ngay!");
    }

    void showProgressDialogue() {
        int m = messageIndex;
        int remaining = conditions[m][2] - goodsCount;
        // Never shows a negative count once the goal is passed.
        if (remaining < 0) {
            remaining = 0;
        }
        GameCanvas.showText(0, "1" + GameCanvas.questDescriptions[m + 1] + "\f1Còn cần " + taskTexts[m][0] + remaining
                + taskTexts[m][1]);
    }

    // the accepted offer becomes the story's current task (the map marks its node)
    void updateMission() {
        currentTask = messageIndex;
    }
}
