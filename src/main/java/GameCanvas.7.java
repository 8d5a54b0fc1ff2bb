import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Game canvas whose run() loop polls input for the current screen, updates state, repaints, and
 * throttles each pass to about 50 ms; it exits the MIDlet only after running turns false.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static int currentState;
    private static int gameTicks;
    private static int screenState;
    private static int hitCount;

    public static boolean initialized2 = true;
    public static int lives = 3;
    private static boolean initialized;
    static GameUtils util = new GameUtils();
    static Fighter player = new Fighter();
    static Bullet[] bullets = new Bullet[2];
    static Enemy2[] sprites = new Enemy2[20];
    static Item[] items = new Item[20];
    static Config config = new Config();
    static MissionManager controls = new MissionManager();
    private static int menuIndex;
    public static int screenHeight;
    private static boolean running;
    public static Font font = Font.getFont(64, 0, 8);
    private static long lastTime;

    private static int maxSlots = 10;

    private static Vector eventQueue;
    private static boolean confirmed;
    private static boolean pendingConfirm;
    private static boolean backPressed;

    static boolean gameOver;
    private static int cursorPoint;
    private static int endNode;

    private static String[] questDescriptions;
    private static String[] itemNames;

    //Shop方法（增加商店内部绘图变量）
    private int boardRow = 0;
    private int boardCol = 0;
    private int rowIndex = 0;
    private int buttonIndex = 0;
    private int cursorMode = 0;
    private int boardSize = 9;
    private short frameCounter = 0;
    private String message2 = "";
    private static int[][] gridA;
    private int[][] priceValues = {
        {5, 8, 12, 21, 25, 30, 40, 49, 55},
        {10, 20, 30, 40, 50, 60, 70, 80, 90}
    };
    private int[][] goldValues = {
        {1000, 1300, 1700, 2400, 3100, 3800, 4600, 5200, 5800},
        {800, 1100, 1400, 1900, 2400, 2800, 3200, 3600, 4000}
    };
    private static String[] helpLines2;
    private int helpIndex = 0;
    private int helpLineCount;
    private int cursorPos;
    private static int[] classTable;
    private static int classCount;
    private boolean canScroll;
    private boolean canSelect;
    private boolean canConfirm;
    private int horizontalIndex;
    private int musicOption;
    private static int creditTab;
    private static int blinkTick;
    private int confirmIndex;
    private static int playingTrack;
    private static boolean[] musicPlaying;
    static byte gameMode;
    private static String codeInput;
    private static String codeText;
    private static int gameTimer;
    private static int pageIndex;
    private static int bonusCount;
    private static int bonusValue;
    private static boolean endingFlag;
    private static int endingIndex;
    private static String[] endingLines;
    private static int dialogPosition;
    static boolean flagB;
    static boolean animalSpawned;
    static boolean bossActive;
    static boolean flagE;


    /**
     * One pass per frame: dispatch on currentState, then on a nested sub-state, consume at most
     * one relevant key branch, then update, repaint and sleep. Any exception in a pass is printed
     * and the loop continues, so one bad frame never ends the game.
     */
    public final void run() {
        while (running) {
            try {
                long start = System.currentTimeMillis();
                switch (currentState) {
                    case 1: // '\001'
                        // 0x1000 turns music on before moving to state 9; 0x2000 moves there with
                        // musicOption set to 1.
                        if (consumeKey(0x1000)) {
                            util.musicEnabled = true;
                            GameUtils.playMusic();
                            changeState(9);
                            break;
                        }
                        if (consumeKey(0x2000)) {
                            musicOption = 1;
                            changeState(9);
                        }
                        break;
                    //开始(目录)
                    case 3: // '\003'
                        switch (gameTicks) {
                            case 0:   // '\0'
                                // canSelect and canScroll block a new up or down move until the
                                // menu slide started by the last one has finished.
                                if (consumeKey(8) && !canSelect && !canScroll) {
                                    //上
                                    if (menuIndex == 0) {
                                        menuIndex = 7;
                                        classCount = classTable[menuIndex];
                                    }
                                    menuIndex = prevIndex(menuIndex, GameUtils.menuItems.length);
                                    canSelect = true;
                                    canConfirm = true;
                                    break;
                                }
                                if (consumeKey(4) && !canSelect && !canScroll) {
                                    //下
                                    if (menuIndex == 7) {
                                        menuIndex = 0;
                                        classCount = classTable[menuIndex];
                                    }
                                    menuIndex = nextIndex(menuIndex,
                                            GameUtils.menuItems.length);
                                    canScroll = true;
                                    canConfirm = true;
                                    break;
                                }
                                // Proceed when 0x1000 is pressed, or when 0x10 is pressed with no
                                // slide running. The second consumeKey call is skipped if the
                                // first returns true.
                                if (!consumeKey(0x1000) && (!consumeKey(0x10) || canSelect || canScroll)) {
                                    break;
                                }
                                switch (menuIndex) {
                                    //创建新游戏
                                    case 0:
                                    // Items 0 and 7 both start a new game, since the wrap logic
                                    // lets the cursor rest on 7.
                                    case 7: // '\007'
                                        initialized2 = true;
                                        //初始化游戏
                                        resetGame();
                                        changeState(4);
                                        setWorldMapState(0);
                                        if (musicPlaying[1]) {
                                            stopMusic(1, false);
                                        }
                                        break;
                                    case 1: //继续
                                        gameOver = false;
                                        initialized = true;
                                        initialized2 = false;
                                        // Continue only enters the world map if loading succeeds;
                                        // a save with no lives left resumes with 3.
                                        canConfirm = loadGame();
                                        if (canConfirm) {
                                            if (lives == 0) {
                                                lives = 3;
                                            }
                                            changeState(4);
                                            setWorldMapState(1);
                                        }
                                        break;
                                    case 2:
                                        // Opening the portal request stops the loop so the
                                        // platform can handle it; if no handler exists the game
                                        // keeps running.
                                        try {
                                            FightMIDlet.midlet.
                                                    platformRequest(
                                                            "http://wap.gameportal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentId=YOUR_CONTENT_ID");
                                            running = false;
                                        } catch (ConnectionNotFoundException ex) {
                                            ex.printStackTrace();
                                        }
                                        break;
                                    case 3:
                                        setHelpState(3);
                                        break;
                                    case 4:
                                        setHelpState(4);
                                        break;
                                    case 5:
                                        setHelpState(5);
                                        break;
                                    case 6:
                                        setHelpState(6);
                                        break;
                                }

                                break;

                            case 3:
                                if (consumeKey(0x2000)) {
                                    //返回上一界面
                                    setHelpState(0);
                                    break;
                                }
                                if (consumeKey(1)) {
                                    //左
                                    horizontalIndex = stepClamped(horizontalIndex, 0, 0, 1);
                                    break;
                                }
                                if (consumeKey(2)) {
                                    //右
                                    horizontalIndex = stepClamped(horizontalIndex, 0, 0, 2);
                                    break;
                                }
                                // Up and down toggle music between 0 (on) and 1 (off), starting or
                                // stopping track 0 right away.
                                if (consumeKey(4)) {
                                    musicOption = stepClamped(musicOption, 0, 1, 4);
                                    if (musicOption == 0) {
                                        //开启背景音乐
                                        playMusic(0);
                                    } else {
                                        stopMusic(0, true);
                                    }
                                    break;
                                }
                                if (consumeKey(8)) {
                                    musicOption = stepClamped(musicOption, 0, 1, 8);
                                    if (musicOption == 0) {
                                        //开启背景音乐
                                        playMusic(0);
                                    } else {
                                        stopMusic(0, true);
                                    }
                                }
                                break;
                            case 4:
                                if (consumeKey(1)) {
                                    //左
                                    helpIndex = stepClamped(helpIndex, 0, 1, 1);
                                    break;
                                }
                                if (consumeKey(2)) {
                                    //右
                                    helpIndex = stepClamped(helpIndex, 0, 1, 2);
                                    break;
                                }
                                if (consumeKey(0x2000)) {
                                    setHelpState(0);
                                }

                                break;
                            case 5:
                                if (consumeKey(0x2000)) {
                                    //返回上一界面
                                    setHelpState(0);
                                    break;
                                }
                                if (consumeKey(1)) {
                                    //不是第一个标帧
                                    if (creditTab != 0) {
                                        // Tabs run 0 to 1 only; the guards stop moving left from 0
                                        // or right from 1, so the conditional fallbacks are not
                                        // reached.
                                        creditTab = creditTab != 0 ? --creditTab : 1;
                                    }
                                    break;
                                }
                                if ((consumeKey(2)) && (creditTab != 1)) {
                                    creditTab = creditTab != 1 ? ++creditTab : 0;
                                }
                                break;
                            case 6:
                                if (consumeKey(0x2000)) {
                                    setHelpState(0);
                                    break;
                                }
                                if (consumeKey(0x1000)) {
                                    //退出程序
                                    running = false;
                                }
                                break;
                            case 7:
                                if (consumeKey(0x2000)) {
                                    setHelpState(0);
                                    break;
                                }
                                if (consumeKey(0x1000)) {
                                    try {
                                        FightMIDlet.midlet.platformRequest(
                                                "http://wap.gameportal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentId=YOUR_CONTENT_ID");
                                        running = false;
                                    } catch (ConnectionNotFoundException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                break;
                            case 8:
                                if (consumeKey(0x2000)) {
                                    //退出程序
                                    running = false;
                                    break;
                                }
                                if (consumeKey(0x1000)) {
                                    try {
                                        FightMIDlet.midlet.
                                                platformRequest(
                                                        "http://wap.gameportal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentId=YOUR_CONTENT_ID");
                                        running = false;
                                    } catch (ConnectionNotFoundException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    //武侠
                    case 4: // '\004'
                        switch (screenState) {
                            case 0: // '\0'
                                if (animalSpawned) {
                                    if (consumeKey(0x10)) {
                                        flagE = true;
                                        animalSpawned = false;
                                    }
                                } else if (flagB) {
                                    if (consumeKey(0x10)) {
                                        //任务未开始
                                        if (MissionManager.missionStates[controls.getMessageIndex()] == 0) {
                                            System.out.println("start mission and check!!!!");
                                            controls.setCurrentMission(controls.getMessageIndex());
                                            //开始任务
                                            controls.restartMission(controls.getMessageIndex(), 0);
                                            controls.showStartDialogue();

                                            //更新任务
                                            controls.updateMission();
                                        } //任务进行中
                                        else if (MissionManager.missionStates[controls.getMessageIndex()] == 1) {
                                            System.out.println("mission  in progress!!");
                                            controls.showProgressDialogue();

                                        }

                                        System.out.println("finishNum=" +
                                                controls.getCompletedCount() +
                                                ",nextMissionID=" +
                                                controls.getMessageIndex());
                                        // restart an earlier mission whenever the completed count is a multiple of its interval
                                        for (int i = 0;
                                                i <
                                                (controls.requiredCounts.length >>
                                                1); i++) {
                                            int missionId = controls.
                                                    requiredCounts[i << 1];
                                            int count = controls.
                                                    requiredCounts[(i << 1) + 1];
                                            if (missionId <
                                                    controls.getMessageIndex()) {
                                                int animalCount = controls.
                                                        getCompletedCount();
                                                if (animalCount > 0 &&
                                                        animalCount % count == 0) {
                                                    controls.startMission(
                                                            missionId, 0);
                                                }
                                            }
                                        }
                                        // Confirming always opens the dialogue box and ends the
                                        // talk prompt, whatever the mission state was.
                                        bossActive = true;
                                        flagB = false;
                                        player.setFrame(0);
                                    }
                                }

                                //bossActive为对话出现
                                if (bossActive) {
                                    if (consumeKey(0x10)) {
                                        if (bossActive) {
                                            if (endingFlag) {
                                                // When a page is fully shown, advance pageIndex
                                                // while more pages remain; endingIndex / gameTimer
                                                // is the page count, so 12 lines at 5 per page allow
                                                // pages 0 to 2. gameTimer must be non-zero here or
                                                // the division throws.
                                                if (endingIndex != -1 &&
                                                        pageIndex <
                                                        (endingIndex / gameTimer)) {
                                                    //总页数
                                                    pageIndex++;
                                                    endingFlag = false;
                                                }
                                                // Only after the last line of the whole text has
                                                // been reached does confirm move on to the next
                                                // dialogue entry.
                                                if (bonusCount ==
                                                        endingIndex - 1) {
                                                    // load the next line; its first digit selects the speaker
                                                    if (codeInput.equals("")) {
                                                        bossActive = false;
                                                    } else if (Integer.parseInt(
                                                            (codeText = nextTextLine()).substring(0, 1)) == 0) {
                                                        dialogPosition = 1;
                                                        codeText = codeText.substring(
                                                                1);
                                                    } else if (Integer.parseInt(codeText.substring(0, 1)) == 1) {
                                                        dialogPosition = 0;
                                                        codeText = codeText.substring(
                                                                1);
                                                    } else if (Integer.parseInt(codeText.substring(0, 1)) == 2) {
                                                        dialogPosition = 2;
                                                        codeText = codeText.substring(
                                                                1);
                                                    } else if (Integer.parseInt(codeText.substring(0, 1)) == 3) {
                                                        dialogPosition = 3;
                                                        codeText = codeText.substring(
                                                                1);
                                                    } else if (Integer.parseInt(codeText.substring(0, 1)) == 4) {
                                                        dialogPosition = 4;
                                                        codeText = codeText.substring(
                                                                1);
                                                    }
                                                    // Reset all paging counters and give a fresh 20-slot
                                                    // line buffer for the next dialogue line; the old
                                                    // buffer is dropped before the gc hint.
                                                    gameTimer = 0;
                                                    pageIndex = 0;
                                                    bonusCount = 0;
                                                    bonusValue = 0;
                                                    endingFlag = false;
                                                    endingIndex = 0;
                                                    endingLines = null;
                                                    endingLines =
                                                            new String[20];
                                                    System.gc();
                                                }
                                            } else {
                                                // Skip to the end of the current page: the last
                                                // index is either the final line overall or the last
                                                // line of this page, e.g. 12 lines, 5 per page, page
                                                // 1 gives index 9, page 2 gives index 11.
                                                if (endingIndex <=
                                                        (gameTimer *
                                                        (pageIndex + 1))) {
                                                    //总句数
                                                    bonusCount = endingIndex -
                                                            1;
                                                } else {
                                                    bonusCount = ((pageIndex + 1) *
                                                            gameTimer) - 1;
                                                }
                                                //当前句的词语数
                                                bonusValue = endingLines[bonusCount].length();
                                            }
                                        }
                                    }
                                } else if (flagE) {
                                    if (consumeKey(4)) {
                                        message2 = "";
                                        if (cursorMode == 0) {
                                            boardRow = stepClamped(boardRow,
                                                    0, 1, 4);
                                        } else { //cursorMode == 1
                                            buttonIndex = stepClamped(buttonIndex,
                                                    0, 1, 4);
                                        }
                                    } else if (consumeKey(8)) {
                                        message2 = "";
                                        if (cursorMode == 0) {
                                            boardRow = stepClamped(boardRow,
                                                    0, 1, 8);
                                        } else { //cursorMode == 1
                                            buttonIndex = stepClamped(buttonIndex,
                                                    0, 1, 8);
                                        }
                                    } else if (consumeKey(1)) {
                                        message2 = "";
                                        if (cursorMode == 0) {
                                            if (rowIndex > 0) {
                                                --rowIndex;
                                            } else {
                                                rowIndex = 0;
                                                if (boardCol > 0) {
                                                    frameCounter = (short) (frameCounter +
                                                            18);
                                                    --cursorPos;
                                                }
                                            }
                                            if (boardCol > 0) {
                                                --boardCol;
                                            } else {
                                                boardCol = 0;
                                            }
                                        }
                                    } else if (consumeKey(2)) {
                                        message2 = "";
                                        if (cursorMode == 0) {
                                            // Only 4 columns show at once: the view scrolls by 18
                                            // pixels and cursorPos moves once rowIndex reaches the
                                            // right edge at 3, while boardCol stays within
                                            // 0..boardSize-1.
                                            if (boardSize > 3) {
                                                if (rowIndex < 3) {
                                                    ++rowIndex;
                                                } else {
                                                    rowIndex = 3;
                                                    if (boardCol != boardSize -
                                                            1) {
                                                        frameCounter = (short) (frameCounter -
                                                                18);
                                                        ++cursorPos;
                                                    }
                                                }
                                                if (boardCol < boardSize - 1) {
                                                    ++boardCol;
                                                } else {
                                                    boardCol = boardSize - 1;
                                                }
                                            } else {
                                                if (boardCol < boardSize - 1) {
                                                    ++boardCol;
                                                } else {
                                                    boardCol = boardSize - 1;
                                                }
                                                rowIndex = boardCol;
                                            }
                                        }
                                    } else if (consumeKey(0x10) ||
                                            consumeKey(0x1000)) {
                                        message2 = "";
                                        // The first confirm moves focus from the board to the
                                        // buttons; the second acts on buttonIndex, and only button
                                        // 0 buys. Focus always returns to the board afterwards.
                                        if (cursorMode == 1) { // buttonIndex
                                            if (buttonIndex == 0) {
                                                // A value of -1 in gridA marks a slot not yet
                                                // bought; anything else shows the owned message.
                                                if (gridA[boardRow][boardCol] == -1) {
                                                    if (player.gold >=
                                                            goldValues[boardRow][boardCol]) {
                                                        message2 = "";
                                                        // resetLevel runs before the second gold check, so
                                                        // that check sees any gold change it makes before
                                                        // the stat is applied.
                                                        resetLevel(boardRow, boardCol);
                                                        if (player.gold >=
                                                                goldValues[
                                                                boardRow][
                                                                boardCol]) {
                                                            switch (boardRow) {
                                                            case 0:
                                                                player.addHealth(priceValues[boardRow][boardCol]);
                                                                break;
                                                            case 1:
                                                                // Defense is added into attack, so the old defense
                                                                // is taken out of attack before the new value
                                                                // replaces it and is added back, keeping attack at
                                                                // base plus current defense.
                                                                player.setAttack(player.getAttack() -
                                                                        player.
                                                                        getDefense());
                                                                player.setDefense(priceValues[
                                                                        boardRow][
                                                                        boardCol]);
                                                                player.setAttack(player.
                                                                        getAttack() +
                                                                        player.
                                                                        getDefense());
                                                                break;
                                                            // priceValues and goldValues have two rows, so row 2
                                                            // indexes past them if boardRow ever reaches 2; with
                                                            // the clamp at 0..1 this case is not reached.
                                                            case 2: // add max health or speed

                                                                if (boardCol ==
                                                                        9) {
                                                                } else {
                                                                    if (boardCol % 2 == 0) {
                                                                        player.setMaxHealth(player.getMaxHealth() +
                                                                                priceValues[
                                                                                boardRow][
                                                                                boardCol]);
                                                                    } else {
                                                                        player.setSpeed(player.getSpeed() +
                                                                                priceValues[
                                                                                boardRow][
                                                                                boardCol]);
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            // Gold is charged only after the stat is applied and
                                                            // only if the second check passes.
                                                            player.gold -= goldValues[
                                                                    boardRow][
                                                                    boardCol];
                                                        }
                                                    } else {
                                                        message2 =
                                                                "Vàng chưa đủ";
                                                    }
                                                } else {
                                                    message2 =
                                                            "Đã trang bị vật phẩm";
                                                }
                                            }
                                            cursorMode = 0;
                                        } else { //cursorMode == 0
                                            cursorMode = 1;
                                        }
                                    } else if (consumeKey(0x2000)) {
                                        message2 = "";
                                        flagE = false;
                                        animalSpawned = false;
                                        cursorMode = 0;
                                    }
                                    // Unlocked columns follow mission progress: message index plus
                                    // one, capped at the 9 columns of the price tables.
                                    boardSize = (controls.getMessageIndex() + 1 < 9) ? (controls.getMessageIndex() + 1) : 9;
                                } else if (!initialized2) {
                                    if (player.knockedDown) {
                                        player.standUp();
                                    } else {
                                        player.handleInput();
                                    }
                                }
                                // The game menu opens with 0x1000 only when not in a new-game
                                // intro.
                                if (!initialized2 && consumeKey(0x1000)) {
                                    setWorldMapState(2);
                                    setOptionState(0);
                                }
                                break;
                            case 1: // '\001'
                                if (consumeKey(1) || consumeKey(4)) {
                                    // World-map cursor moves between the nodes in eventQueue, and
                                    // only when no confirm, game-over or back prompt is showing;
                                    // each entry's string must parse as an int node id.
                                    if (!pendingConfirm && !gameOver &&
                                            !backPressed) {
                                        menuIndex = prevIndex(menuIndex,
                                                eventQueue.size());
                                        cursorPoint = Integer.parseInt(
                                                eventQueue.elementAt(menuIndex).
                                                toString());
                                    }
                                } else if (consumeKey(2) || consumeKey(8)) {
                                    if (!pendingConfirm && !gameOver &&
                                            !backPressed) {
                                        menuIndex = nextIndex(menuIndex,
                                                eventQueue.size());
                                        cursorPoint = Integer.parseInt(
                                                eventQueue.elementAt(menuIndex).
                                                toString());
                                    }
                                } else if (consumeKey(0x10) || consumeKey(0x1000)) {
                                    System.out.println("wmCursorPoint:" +
                                            cursorPoint);
                                    if (backPressed) {
                                        // Leaving the map goes back to the title screen, stopping
                                        // track 0 if it is playing.
                                        changeState(3);
                                        setHelpState(0);
                                        if (musicPlaying[0]) {
                                            stopMusic(0, false);
                                        }
                                        backPressed = false;
                                    } else if (gameOver) {
                                        controls.resetProgress();
                                        gameOver = false;
                                    } else if (!pendingConfirm) {
                                        if (!confirmed) {
                                            // The first confirm on the current node opens its
                                            // description: node 0 is always open, and later nodes
                                            // need the previous mission in state 1. Text is
                                            // wrapped to 115 pixels.
                                            if (endNode == 0 && cursorPoint ==
                                                    endNode) {
                                                //第一次按确定，没按方向键。
                                                pendingConfirm = true;
                                                itemNames = splitTextLines(
                                                        questDescriptions[
                                                        endNode],
                                                        font,
                                                        115);
                                            } else if (endNode > 0 &&
                                                    MissionManager.
                                                    missionStates[
                                                    endNode - 1] ==
                                                    1 &&
                                                    cursorPoint == endNode) {
                                                //第一次按确定，没按方向键。
                                                pendingConfirm = true;
                                                itemNames = splitTextLines(
                                                        questDescriptions[
                                                        endNode],
                                                        font,
                                                        115);
                                            }

                                            // Confirming another node moves the current end node
                                            // there and recomputes the map links.
                                            endNode = cursorPoint;
                                            computeConnections();
                                        }
                                    } else {
                                        // A second confirm accepts the description and records the
                                        // time it was accepted.
                                        confirmed = true;
                                        pendingConfirm = false;
                                        lastTime = System.currentTimeMillis();
                                    }
                                } else if (consumeKey(0x2000)) {
                                    // Back clears an open prompt first; on the current node it
                                    // asks to leave, otherwise the cursor snaps back to the
                                    // current node.
                                    if (backPressed) {
                                        backPressed = false;
                                    } else if (pendingConfirm) {
                                        pendingConfirm = false;
                                    } else if (cursorPoint == endNode) {
                                        backPressed = true;
                                    } else {
                                        cursorPoint = endNode;
                                    }
                                }
                                break;
                            case 2: // '\002'
                                //游戏菜单选项
                                switch (hitCount) {
                                    case 0: // '\0'
                                        if (consumeKey(1)) {
                                            menuIndex = stepClamped(menuIndex,
                                                    0, 4, 1);
                                            break;
                                        }
                                        if (consumeKey(2)) {
                                            menuIndex = stepClamped(menuIndex,
                                                    0, 4, 2);
                                            break;
                                        }
                                        if (consumeKey(0x10) || consumeKey(0x1000)) {
                                            switch (menuIndex) {
                                                case 0:
                                                    setWorldMapState(0);
                                                    break;
                                                case 1:
                                                    setOptionState(1);
                                                    break;
                                                case 2:
                                                    setOptionState(4);
                                                    break;
                                                case 3:
                                                    setOptionState(3);
                                                    break;
                                                case 4:
                                                    setOptionState(6);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else if (consumeKey(0x2000)) {
                                            setWorldMapState(0);
                                            break;
                                        }

                                        break;
                                    case 1:
                                        if (consumeKey(0x2000)) {
                                            setOptionState(0);
                                            break;
                                        }
                                        break;
                                    //声音
                                    case 3:
                                        if (consumeKey(1)) {
                                            //左
                                            musicOption = stepClamped(musicOption, 0, 1, 1);
                                            if (musicOption == 0) {
                                                //开启背景音乐
                                                playMusic(0);
                                            } else {
                                                stopMusic(0, true);
                                            }
                                            break;
                                        }
                                        if (consumeKey(2)) {
                                            //右
                                            musicOption = stepClamped(musicOption, 0, 1, 2);
                                            if (musicOption == 0) {
                                                playMusic(0);
                                            } else {
                                                stopMusic(0, true);
                                            }

                                            break;
                                        }
                                        if (consumeKey(0x10) || consumeKey(0x1000)) {
                                            break;
                                        }
                                        if (consumeKey(0x2000)) {
                                            setOptionState(0);
                                        }
                                        break;
                                    case 4:
                                        if (consumeKey(1)) {
                                            //左
                                            helpIndex = stepClamped(helpIndex, 0, helpLines2.length - helpLineCount, 1);
                                            break;
                                        } else if (consumeKey(2)) {
                                            //右
                                            helpIndex = stepClamped(helpIndex, 0, helpLines2.length - helpLineCount, 2);
                                            break;
                                        }
                                        if (consumeKey(0x2000)) {
                                            setOptionState(0);
                                        }
                                        break;
                                    //退出确认
                                    case 6:
                                        if (consumeKey(1)) {
                                            //左
                                            confirmIndex = stepClamped(confirmIndex, 0, 1, 1);
                                            break;
                                        } else if (consumeKey(2)) {
                                            //右
                                            confirmIndex = stepClamped(confirmIndex, 0, 1, 2);
                                            break;
                                        }
                                        if (consumeKey(0x10) || consumeKey(0x1000)) {
                                            // Exit option 0 resets flags and returns to the title;
                                            // option 1 resumes the game menu.
                                            if (confirmIndex == 0) {
                                                resetFlags();
                                                setHelpState(0);
                                                changeState(3);
                                            } else {
                                                setOptionState(0);
                                            }
                                            break;
                                        }
                                        if (consumeKey(0x2000)) {
                                            setOptionState(0);
                                        }

                                        break;

                                }

                                break;
                            case 3: // '\003'
                                if (consumeKey(0x2000)) {
                                    changeState(3);
                                    setHelpState(0);
                                    releaseResources();
                                }
                                break;
                            case 6: // '\006'
                                // Input here is ignored for the first 10 ticks so a held key does
                                // not skip the result screen.
                                if (blinkTick >= 10) {
                                    if (consumeKey(0x1000) || consumeKey(0x10)) {
                                        // Clearing the last mission in state 2 leads to map state
                                        // 3; any other result goes back to the map.
                                        if (controls.getCurrentTask() ==
                                                MissionManager.missionStates.
                                                length - 1 && MissionManager.missionStates[controls.getCurrentTask()] == 2) {
                                            setWorldMapState(3);
                                        } else {
                                            setWorldMapState(1);
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6: // '\006'
                        hasKeyPressed();
                        break;

                    case 8: // '\b'
                        if (consumeKey(0x2000)) {
                            System.out.println("musicFlag = false");
                            // Back restores the state saved in playingTrack and resumes track 0 if
                            // it was playing.
                            currentState = playingTrack;
                            if (musicPlaying[0]) {
                                playMusic(0);
                            }
                        }
                        break;

                    default:
                        break;

                }

                // Update runs after input so a key handled this frame is reflected in the same
                // repaint; serviceRepaints blocks until paint finishes, keeping painting and the
                // next input pass from overlapping.
                updateState();
                repaint();
                serviceRepaints();
                // keep about 50 ms per frame
                long tmp = System.currentTimeMillis() - start;
                Thread.yield();
                if (tmp < 50L) {
                    Thread.sleep(50L - tmp);
                } else {
                    Thread.sleep(1L);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        ((FightMIDlet) FightMIDlet.midlet).exit();
    }

}
