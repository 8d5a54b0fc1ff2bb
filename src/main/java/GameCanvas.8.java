import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the whole game state in static fields, so every caller shares one session; resetGame and
 * resetLevel are the only places that put it back to a known state.
 */
public final class GameCanvas extends Canvas implements Runnable {
   

    private static int currentState, screenState;
    private static int gameTicks;
    public static int currentStage = 0;
    public static int lives = 3;

    private static boolean initialized;

    static GameUtils util = new GameUtils();
    static Fighter player = new Fighter();
    static Enemy[] enemies = new Enemy[20]; //enemy slots
    static Bullet[] bullets = new Bullet[2];
    static Enemy2[] sprites = new Enemy2[20]; //trap
    static Effect[] effects = new Effect[10];
    static Animal[] animals = new Animal[20]; //the  Animals
    static Item[] items = new Item[20]; //store the items
    static Config config = new Config();
    static MissionManager controls = new MissionManager();
    private static GameMenu gameMenu = new GameMenu();
    private static int heldKeys;
    private static int questIndex;
    public static int cameraX; //bg scroller related values
    public static int bounceOffset;
    public static int screenWidth;
    /**
     * Proportional face, plain style, small size.
     */
    public static Font font = Font.getFont(64, 0, 8);
    private static boolean flashEnabled;
    private static int cursorX, cursorY;
    private static boolean bounceActive;
    private static int bounceStep;
    private static int bounceCount;
    private static int bounceBase;

    public static int attackPower = 0;
    public static int bgOffsetY = 0;
    public static boolean isFreeScroll;
    private static int[][] generators;
    private static int[] generatorUsed;
    private static Image[] enemyImages;
    static Image[] dialogImages2;
    static boolean gameOver;
    private static int endNode;
    private static String[] itemNames;
    private static int[] counterTable;
    private static int[] itemCounts;
    public static Image[] hudImages;
    private static Image[] otherImages;
    private static Image[] backgroundImages;
    private static Image[] buttonImages;
    private static Image questIcon;
    private static int groundOffset;
    private static int currentVolume;
    private static byte soundOnByte;
    private static byte animalIndex;
    static byte effectIndex;
    private static byte spawnIndex;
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
    static boolean flagB, animalSpawned, bossActive;
    static boolean flagE;
    private static boolean locked;

    private static void resetFlags() {
        flagB = animalSpawned = bossActive = flagE = false;
        controls.resetProgress();
        screenState = 0;
    }

    public static void resetGame() {
        initialized = false;
        currentStage = 0;
        lives = 3;
        controls.resetAll();
        endNode = 0;
        itemNames = null;
        // The counter table starts with only entry 0 set to 1.
        int[] tmp1 = new int[11];
        tmp1[0] = 1;
        counterTable = tmp1;
        itemCounts = new int[13];
        resetFlags();
    }

    public static void startShake(int duration) {
        flashEnabled = true;
        cursorX = duration;
        cursorY = 0;
    }

    private static void updateShake() {
        // A shake started with duration n lasts for 2n + 1 ticks. For example, startShake(5)
        // clears flashEnabled on the tick where cursorY reaches 11.
        if ((flashEnabled) && ((++cursorY > cursorX << 1))) {
            cursorY = 0;
            flashEnabled = false;
        }
    }

    /**
     * Restores the offset to the saved base before starting, so a bounce that starts while another
     * is running does not leave the offset shifted. The step then alternates +2 and -2, so the
     * offset swings between base and base + 2 for duration ticks.
     */
    public static final void startBounce(int maxHeight, int duration) {
        bounceActive = false;
        bounceOffset = bounceBase;
        bounceStep = 2;
        bounceCount = duration;
        bounceActive = true;
        bounceBase = bounceOffset;
    }

    private static void updateBounce() {
        if (bounceActive) {
            if (bounceCount > 0) {
                bounceCount--;
                bounceOffset += bounceStep;
                bounceStep = -bounceStep;
            } else {
                // When the count runs out the offset snaps back to the base, so an odd duration
                // never leaves it at base + 2.
                bounceActive = false;
                bounceOffset = bounceBase;
            }
        }
    }

    static void clearTrapSlots() {
        for (int i = 0; i < generators.length; i++) {
            // Cleared slots become -1, not 0. hasFreeSlot looks only for 0, so it does not count a
            // cleared slot as free.
            if (generators[i][0] >= 0) {
                generators[i][0] = -1;
            }
        }
    }

    static void respawnEnemies(boolean fillTable) {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].isActive()) {
                if (fillTable) {
                    enemies[i].setMode(0);
                }
                // The target record holds the player's position, facing and frame, with 1 in slot
                // 5. Slots 6 and 7 stay 0.
                int[] d = new int[8];
                d[0] = player.posX;
                d[1] = player.posY;
                d[2] = player.posZ;
                d[3] = player.facing;
                d[4] = player.frame;
                d[5] = 1;
                enemies[i].setTarget(d);
                enemies[i].setAlert(true);
                enemies[i].setState(4);
            }
        }
    }

    private static int countActiveEnemies() {
        int hostiles = 0;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].isActive()) {
                hostiles++;
            }
        }
        return hostiles;
    }

    private static boolean hasFreeSlot() {
        for (int i = 0; i < generators.length; i++) {
            if (generators[i][0] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first slot whose slotId is -1, or -1 when every slot is taken. Callers must
     * check for -1 before indexing.
     */
    static int findFreeSlot(Config2[] table) {
        for (int i = 0; i < table.length; i++) {
            if (table[i].slotId == -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Enemy.infoData is a flat table with infoCount shorts per record. Field 1 of the record picks
     * the entry point: 0 is just left of the camera, 1 is just past the right screen edge, and 2
     * is the fixed x in field 4 with a velocity of -200. Any other value leaves x and both
     * velocities at 0.
     */
    static void spawnEnemy(int table, int index) {
        int length = Enemy.infoCount;
        int x = 0;
        short velocityX = 0, velocityY = 0;
        int h = 0;
        // h is 1 when the enemy starts left of the player.
        if (enemies[table].posX < player.posX) {
            h = 1;
        }
        switch (Enemy.infoData[index * length + 1]) {
            case 0:
                x = cameraX - enemies[table].width;
                velocityX = Enemy.infoData[index * length + 5];
                velocityY = Enemy.infoData[index * length + 6];
                break;
            case 1:
                x = cameraX + screenWidth + enemies[table].width;
                velocityX = Enemy.infoData[index * length + 5];
                velocityY = Enemy.infoData[index * length + 6];
                break;
            case 2:
                x = Enemy.infoData[index * length + 4];
                velocityX = (short) (-200);
                velocityY = Enemy.infoData[index * length + 6];
                break;
        }
        enemies[table].init(table, Enemy.infoData[index * length], 20, x, velocityX, velocityY + groundOffset, h,
                Enemy.infoData[index * length + 7], Enemy.infoData[index * length + 8]);
    }

    private static void spawnTraps() {
        if (currentStage == -1) {
            return;
        }
        // Each stageTraps row is 5 shorts: x, y, z, trap index and group serial. soundOnByte is
        // the cursor into these rows. Because it is a byte, a stage can hold at most 127 trap
        // rows.
        int length = Enemy2.stageTraps[currentStage].length / 5;
        if (soundOnByte < length) {
            // Consumes every row whose x is now at or before the right edge of the screen, so a
            // fast scroll spawns several rows in one call.
            while (cameraX + screenWidth >= Enemy2.stageTraps[currentStage][soundOnByte * 5]) {
                short trapIndex = Enemy2.stageTraps[currentStage][soundOnByte * 5 + 3];
                short trapSerial = Enemy2.stageTraps[currentStage][soundOnByte * 5 + 4];
                int table;
                // stops as soon as no free trap slot is left
                for (int j = 0; j < Enemy2.trapGroups[trapIndex][trapSerial].length / 3
                        && (table = findFreeSlot(sprites)) != -1; j++) {
                    // Group members are 3-short offsets that are added to the row's base position.
                    int x = Enemy2.stageTraps[currentStage][soundOnByte * 5]
                            + Enemy2.trapGroups[trapIndex][trapSerial][j * 3];
                    int y = Enemy2.stageTraps[currentStage][soundOnByte * 5 + 1]
                            + Enemy2.trapGroups[trapIndex][trapSerial][j * 3 + 1];
                    int z = Enemy2.stageTraps[currentStage][soundOnByte * 5 + 2]
                            + Enemy2.trapGroups[trapIndex][trapSerial][j * 3 + 2] + groundOffset;
                    sprites[table].init(table, trapIndex, 0, x, y, z, 4);
                    System.out.println("createtrap  succes");
                }
                // The cursor moves on even when the slots ran out partway through a group, so the
                // unspawned members of that group are never created.
                soundOnByte++;
                if (soundOnByte >= length) {
                    return;
                }
            }
        }
    }// end spawnTraps(){}

    private static void spawnAnimals() {
        if (currentStage == -1) {
            return;
        }
        if (Animal.stageAnimals[currentStage] == null) {

            return;
        }
        // Column 7 of each animal row is the camera position that triggers it. The animal index
        // moves on even when no slot was free, so that animal is skipped for good.
        int length = Animal.stageAnimals[currentStage].length;
        if (animalIndex < length) {
            do {
                if (cameraX + screenWidth < Animal.stageAnimals[currentStage][animalIndex][7]) {
                    return;
                }
                int serial = findFreeSlot(animals);
                System.out.println("AnimalInfoCount = " + animalIndex);
                if (serial != -1) {
                    int index = Animal.stageAnimals[currentStage][animalIndex][0];
                    int level = Animal.stageAnimals[currentStage][animalIndex][1];
                    int type = Animal.stageAnimals[currentStage][animalIndex][2];
                    int x = Animal.stageAnimals[currentStage][animalIndex][3] + groundOffset;
                    int y = Animal.stageAnimals[currentStage][animalIndex][4];
                    int va = Animal.stageAnimals[currentStage][animalIndex][5];
                    int vb = Animal.stageAnimals[currentStage][animalIndex][6];
                    int vc = Animal.stageAnimals[currentStage][animalIndex][8];
                    int vd = Animal.stageAnimals[currentStage][animalIndex][9];
                    animals[serial].init(serial, index, vc, level, type, x, y, va, vb, vd);
                    System.out.println("creat animal succes");
                }
                animalIndex++;
            } while (animalIndex < length);
        }
    }// end spawnAnimals()

    /**
     * Each spawnData row is 4 shorts: boss index, x, y and fire. Every row spawns in one call, and
     * the cursor then goes back to 0, so each call spawns the whole set again into whatever slots
     * are free. Only 2 bullet slots exist.
     */
    private static void spawnProjectiles() {
        if (Bullet.stageSpawnIndex[currentStage] == -1) {
            return;
        }
        int length = Bullet.spawnData[Bullet.stageSpawnIndex[currentStage]].length / 4;
        if (spawnIndex < length) {
            do {
                int entry;
                if ((entry = findFreeSlot(bullets)) != -1) {
                    int bossIndex =
                            Bullet.spawnData[Bullet.stageSpawnIndex[currentStage]][spawnIndex << 2];
                    int x = Bullet.spawnData[Bullet.stageSpawnIndex[currentStage]][(spawnIndex << 2) + 1];
                    int y = Bullet.spawnData[Bullet.stageSpawnIndex[currentStage]][(spawnIndex << 2) + 2];
                    int fire =
                            Bullet.spawnData[Bullet.stageSpawnIndex[currentStage]][(spawnIndex << 2) + 3];
                    bullets[entry].init(entry, bossIndex, 0, x, y, fire);
                }
                spawnIndex++;
            } while (spawnIndex < length);
            spawnIndex = 0;
        }
    }

    /**
     * Mode 0 moves to the next stage of the current mission, mode 1 starts the mission chosen on
     * the map (endNode is 1-based), and mode 2 returns to the camp stage 0.
     */
    private static void advanceMission(int mode) {
        switch (mode) {
            case 0: //next stage of the current mission

                // Leaving the camp stage, or finishing the last linked stage, goes to the world
                // map instead of another stage.
                if (currentStage == 0) {
                    setWorldMapState(1);
                    return;
                }
                for (int i = 0; i < MissionManager.stageLinks[controls.getCurrentMission()].length;
                     i++) {
                    if (currentStage == MissionManager.stageLinks[controls.getCurrentMission()][i]) {
                        if (i < MissionManager.stageLinks[controls.getCurrentMission()].length - 1) {
                            currentStage = MissionManager.stageLinks[controls.getCurrentMission()][i + 1];
                            System.out.println("Go to the next stage of this mission !" + currentStage);
                            locked = true;
                            setWorldMapState(0);
                            changeState(4);
                            return;
                        }
                        System.out.println("Have no more stages ,change gameState to  GAME_WORLD_MAP");
                        setWorldMapState(1);
                    }


                }
                return;
            case 1: //choice mission
                currentStage = MissionManager.stageLinks[endNode - 1][0];
                changeState(4);
                setWorldMapState(0);
                System.out.println("This is new mission,so let's go to the first stage of the mission!  " + currentStage);
                return;

            case 2: //back to the camp stage
                currentStage = 0;
                System.out.println("Go back to camp stage  immediate!  " + currentStage);
                changeState(4);
                setWorldMapState(0);
            default:
                break;
        }
    }

    /**
     * Spends one life. The guard stops it only when lives is already below zero, so a call with 0
     * lives still runs and leaves -1.
     */
    public static void updateGame() {
        if (lives < 0) {

            return;
        }
        lives--;
        // Clears every active item, then drops item 0 at the horizontal centre of the screen from
        // y = -200, above the top.
        for (int i = 0; i < items.length; i++) {
            if (items[i].isActive()) {
                items[i].remove();
            }
        }

        items[0].init(0, 5, 0, cameraX + (screenWidth >> 1), -200,
                player.posZ, 0, 2, 0, 1, 0);
        gameMenu.reset();
    }

    public static void reliveHero(int z, int d, int e) {
        player.setLife(player.getMaxLife());
        player.setState(0);
        player.init(0, 0, 20, z, 0, e, 1);
        respawnEnemies(false);
        System.out.println("relive role,remain life=" + lives);
    }


    private static void resetLevel() {
        soundOnByte = 0;
        animalIndex = 0;
        effectIndex = 0;
        spawnIndex = 0;
        flagB = animalSpawned = bossActive = flagE = false;
        cameraX = 0;
        bounceOffset = 0;
        // One usage counter per enemy record, so its length equals infoData.length / infoCount.
        generatorUsed = new int[Enemy.infoData.length
                / Enemy.infoCount];
        for (int x = 0; x < generators.length; x++) {
            for (int y = 0; y < generators[x].length; y++) {
                generators[x][y] = -1;
            }
        }
        // The player setup runs only once after each resetGame; later level resets only reposition
        // the player.
        if (!initialized) {
            initialized = true;
            player.setup();
        }
        player.init(0, 0, 0, -28, 0, 265, 1);
        player.resetState();

        // Every pool is rebuilt with fresh objects, so no entity from the previous level survives
        // the reset.
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = new Enemy();
        }
        for (int i = 0; i < items.length; i++) {
            items[i] = new Item();
        }
        for (int i = 0; i < bullets.length; i++) {
            bullets[i] = new Bullet();
        }
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new Enemy2();
        }
        for (int i = 0; i < effects.length; i++) {
            effects[i] = new Effect();
        }
        for (int i = 0; i < animals.length; i++) {
            animals[i] = new Animal();
        }
        for (int i = 0; i < bullets.length; i++) {
            bullets[i] = new Bullet();
        }
        // The mission timer runs only on the last stage in the current mission's stage list.
        if (currentStage == MissionManager.stageLinks[controls.getCurrentMission()][MissionManager.stageLinks[controls.getCurrentMission()].length - 1]) {
            controls.setTimerActive(true);

        } else {
            controls.setTimerActive(false);
        }
        currentVolume = 0;
        // Asks for a collection while the discarded pools are unreachable, before the level's
        // images load.
        System.gc();
    }

    private static void loadOtherImages() {

        for (int i = 0; i < otherImages.length; i++) {
            if (otherImages[i] == null) {
                otherImages[i] = GameUtils.loadResourceImage("/other/" + i + ".png");

            }
        }

    }

    private static void loadMainMenuImages() {
        for (int i = 0; i < backgroundImages.length; i++) {
            if (backgroundImages[i] == null) {
                backgroundImages[i] = GameUtils.loadResourceImage("/mainmenu/M" + i + ".png");

            }
        }
    }

    public static void unloadMainMenuImages() {
        for (int i = 0; i < backgroundImages.length; i++) {
            backgroundImages[i] = null;

        }
    }

    public static void loadStateBarImages() {
        for (int i = 0; i < enemyImages.length; i++) {
            if (enemyImages[i] == null) {
                enemyImages[i] = GameUtils.loadResourceImage("/statebar/S" + i + ".png");
            }
        }
        loadShopImages();
        loadDialogImages();
        loadGameMenuImages();
    }

    private static void loadDialogImages() {
        for (int i = 0; i < dialogImages2.length; i++) {
            if (dialogImages2[i] == null) {
                dialogImages2[i] = GameUtils.loadResourceImage("/dialog/D" + i + ".png");
            }
        }
    }

    private static void loadShopImages() {
        for (int i = 0; i < hudImages.length; i++) {
            if (hudImages[i] == null) {
                hudImages[i] = GameUtils.loadResourceImage("/shop/S" + i + ".png");
            }
        }
    }

    private static void loadGameMenuImages() {
        for (int i = 0; i < buttonImages.length; i++) {
            if (buttonImages[i] == null) {
                buttonImages[i] = GameUtils.loadResourceImage("/gamemenu/G" + i + ".png");
            }
        }
    }

    private static void loadTaskIcon() {
        // Maps a mission index to its icon file; missions 3 and 8 share icon 3.
        int[] iconNames = new int[10];
        iconNames[0] = 0;
        iconNames[1] = 1;
        iconNames[2] = 2;
        iconNames[3] = 3;
        iconNames[4] = 4;
        iconNames[5] = 5;
        iconNames[6] = 6;
        iconNames[7] = 7;
        iconNames[8] = 3;
        iconNames[9] = 8;
        int[] taskIcons = iconNames;
        // The old icon is dropped first, so a mission without an active state (1) leaves questIcon
        // null.
        if (questIcon != null) {
            questIcon = null;
        }
        if (currentStage == 0) {
            if (MissionManager.missionStates[controls.getMessageIndex()] != 0) {
                if (MissionManager.missionStates[controls.getMessageIndex()] == 1) {
                    try {
                        questIcon = GameUtils.loadResourceImage("/taskicons/" + taskIcons[controls.getMessageIndex()] + ".png");
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            }
            return;
        } else //get the task icon in gameMap
        if (MissionManager.missionStates[controls.getCurrentMission()] == 1) {
            try {
                questIcon = GameUtils.loadResourceImage("/taskicons/" + taskIcons[controls.getCurrentMission()] + ".png");
            } catch (Exception exc) {
                exc.printStackTrace();
            }
            return;
        }
        return;

    }//end loadTaskIcon(){}

    /**
     * The first character of each page is a digit that sets the dialog position; 0 and 1 swap,
     * while 2 to 4 map to themselves. It is stripped from the text. A non-digit first character
     * makes parseInt throw, and a digit above 4 stays in the text.
     */
    public static void showText(int type, String contents) {
        bossActive = true;
        codeInput = contents;
        codeText = nextTextLine();
        int firstDigit = (Integer.parseInt(codeText.substring(0, 1)));
        if (firstDigit == 0) {
            dialogPosition = 1;
            codeText = codeText.substring(1);
            return;
        }
        if (Integer.parseInt(codeText.substring(0, 1)) == 1) {
            dialogPosition = 0;
            codeText = codeText.substring(1);
            return;
        }
        if (Integer.parseInt(codeText.substring(0, 1)) == 2) {
            dialogPosition = 2;
            codeText = codeText.substring(1);
            return;
        }
        if (Integer.parseInt(codeText.substring(0, 1)) == 3) {
            dialogPosition = 3;
            codeText = codeText.substring(1);
            return;
        }
        if (Integer.parseInt(codeText.substring(0, 1)) == 4) {
            dialogPosition = 4;
            codeText = codeText.substring(1);
            return;
        }
        return;
    }

    /**
     * Pages are separated by '\f'. This returns the text before the first separator and keeps the
     * rest for the next call. With no separator it returns everything and leaves codeInput empty,
     * and an empty input returns "".
     */
    private static String nextTextLine() {
        for (int index = 0; index < codeInput.length(); index++) {
            if (codeInput.charAt(index) == '\f') {
                String line = codeInput.substring(0, index);
                codeInput = codeInput.substring(index + 1);
                return line;
            }
            if (index == codeInput.length() - 1) {
                String line = codeInput.substring(0);
                codeInput = "";
                return line;
            }
        }
        return codeInput;
    }

    private static void drawTypewriterText(Graphics graphics, String text, int x, int y, int areaHeight, int maxWidth, int speed, int delay, int extra) {
        // Three lines make up one dialog page.
        gameTimer = 3;
        // The text is wrapped only while endingIndex is 0, so the lines are built once and later
        // calls only advance the reveal.
        if (endingIndex == 0) {
            int width = maxWidth;
            Font font2 = font;
            String targetx = text;
            String tmp = text;
            int startindex = 1;
            int textIndex = 0;
            try {
                while (!tmp.equals("")) {
                    int splitIndex = tmp.indexOf("\n");//return number of first \n
                    // An explicit newline is used only when the text before it fits the width;
                    // otherwise the line is wrapped by width.
                    if (splitIndex <= 0
                            || font2.stringWidth(tmp.substring(0,
                            splitIndex - 1)) < width) {
                    } else {
                        splitIndex = -1;
                    }
                    if (splitIndex == -1) {
                        if (startindex > tmp.length()) {
                            splitIndex = tmp.length();
                        } else {
                            // The search starts from the previous line's length and moves one
                            // character at a time, up or down, until the prefix fits but one more
                            // character would not.
                            splitIndex = startindex;
                            int tmp2 = font2.stringWidth(tmp.substring(0,
                                    splitIndex)) <= width ? 1 : -1;
                            if (splitIndex < tmp.length()) {

                                do {
                                    do {
                                        if (font2.stringWidth(tmp.substring(0,
                                                splitIndex)) <= width
                                                && font2.stringWidth(tmp.substring(0,
                                                splitIndex + 1)) > width) {
                                            break;
                                        }
                                        splitIndex += tmp2;
                                    } while (splitIndex != tmp.length());
                                    break;
                                } while (true);
                            } else {
                            }
                        }
                    }
                    startindex = splitIndex;
                    endingLines[endingIndex++] = tmp.substring(0, splitIndex);
                    if (splitIndex == tmp.length()) {
                        tmp = "";
                    } else {
                        tmp = tmp.substring(splitIndex);
                        // A newline that ended the line is dropped so the next line does not start
                        // with it.
                        if (tmp.substring(0, 1).equals("\n")) {
                            tmp = tmp.substring(1);
                        }
                    }
                }
            } catch (Exception error) {
                System.out.println("getSubsection:" + error);
            }
        }
        // Reveals one character per call. When a line is done it moves to the next line on the
        // same page, or sets endingFlag at the end of the page or the text.
        if (bonusValue >= endingLines[bonusCount].length()) {
            if (bonusCount < (gameTimer - 1) + (pageIndex * gameTimer)) {
                bonusCount++;

                bonusValue = 0;
            } else {
                endingFlag = true;
            }
            if (bonusCount >= endingIndex) {
                bonusCount = endingIndex - 1;

                bonusValue = endingLines[bonusCount].length();
                endingFlag = true;
            }
        } else {
            bonusValue++;
        }
        String color = endingLines[bonusCount].substring(0, bonusValue);
        // cc is the number of finished lines above the one being typed. For example, bonusCount 4
        // on 3-line pages gives 1 finished line.
        int cc = bonusCount % gameTimer;
        for (int i = 0; i < cc; i++) {
            // Each line is drawn twice: a black copy one pixel left and up as a shadow, then the
            // yellow text (0xFFF000). Anchor 20 is TOP | LEFT.
            graphics.setColor(0);
            graphics.drawString(endingLines[i + pageIndex * gameTimer], 16, y + 1 + i * font.getHeight() - 2, 20);
            graphics.setColor(16773120);
            graphics.drawString(endingLines[i + pageIndex * gameTimer], 17, y + i * font.getHeight(), 20);
        }
        graphics.setColor(0);
        graphics.drawString(color, 16, y + cc * font.getHeight() - 1, 20);
        graphics.setColor(16773120);
        graphics.drawString(color, 17, y + cc * font.getHeight(), 20);
    }

    /**
     * Uses the same wrapping rules as drawTypewriterText but returns the lines as an array. If an
     * exception occurs, the lines collected so far are still returned.
     */
    private static String[] splitTextLines(String text, Font font, int maxWidth) {
        Vector container = new Vector();
        String tmp = text;
        int startindex = 1;


        int textIndex = 0;

        try {


            while (!tmp.equals("")) {
                int splitIndex = tmp.indexOf("\n");//return number of first \n
                if (splitIndex <= 0
                        || font.stringWidth(tmp.substring(0,
                        splitIndex - 1)) < maxWidth) {
                } else {
                    splitIndex = -1;
                }
                if (splitIndex == -1) {
                    if (startindex > tmp.length()) {
                        splitIndex = tmp.length();
                    } else {
                        splitIndex = startindex;
                        int tmp2 = font.stringWidth(tmp.substring(0,
                                splitIndex)) <= maxWidth ? 1 : -1;
                        if (splitIndex < tmp.length()) {

                            do {
                                do {
                                    if (font.stringWidth(tmp.substring(0,
                                            splitIndex)) <= maxWidth
                                            && font.stringWidth(tmp.substring(0,
                                            splitIndex + 1)) > maxWidth) {
                                        break;
                                    }
                                    splitIndex += tmp2;
                                } while (splitIndex != tmp.length());
                                break;
                            } while (true);
                        } else {
                        }
                    }
                }
                startindex = splitIndex;
                container.addElement(tmp.substring(0, splitIndex));//collect part of text from 0 to splitIndex
                if (splitIndex == tmp.length()) {
                    tmp = "";
                } else {
                    tmp = tmp.substring(splitIndex);
                    if (tmp.substring(0, 1).equals("\n")) {
                        tmp = tmp.substring(1);
                    }
                }
            }// end while

        } catch (Exception error) {
            error.printStackTrace();
        }

        String buffer[] = new String[container.size()];

        container.copyInto(buffer);
        return buffer;
    }
}
