/*
 * Runs a MIDP fighting game on one full-screen Canvas whose own thread loops at about 20 frames a
 * second. Each pass of run() turns the latest key into actions for the current state,
 * updateState() advances timers and game objects, and repaint() with serviceRepaints() draws the
 * frame through paint(). Play is a set of nested state numbers in static fields: currentState for
 * the top level, menuState for title pages, screenState for gameplay, map, menus and end screens,
 * and optionState for the in-game menu. Nearly all data is static, so other classes read and drive
 * it directly, such as cameraX, the object pools and changeState. Entering a stage goes through a
 * LoadTask thread and a loading bar. The world map, shop, dialogue, draw-order sort and RMS save
 * and load also live here.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Extends Canvas for painting and key events, and implements Runnable so the constructor can run
 * the game loop on its own thread. The key callbacks only record actions, which run() then
 * consumes once per frame.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * The state machine is static, so every GameCanvas instance shares one copy.
     */
    private static int currentState;
    /**
     * Title-menu page while currentState is 3: 0 is the sliding item strip, 3 sound, 4 help, 5
     * credits, 6 exit confirm, and 7 and 8 are the network prompts. It is set through
     * setHelpState.
     */
    private static int menuState;
    /**
     * Gameplay sub-state while currentState is 4: 0 playing, 1 world map, 2 in-game menu, 3
     * victory story, 4 failure screen, 6 stage finish tally, and 5 is used by hideNotify and
     * showNotify. It is set through setWorldMapState so each value gets its setup.
     */
    private static int screenState;
    /**
     * Page of the in-game menu (screenState 2): 0 the list, 1 mission info, 3 sound, 4 help, 6
     * quit confirm. It is set through setOptionState.
     */
    private static int optionState;
    /**
     * Four images from /logo. releaseImages frees all but index 3, which the network prompt pages
     * still draw after the intro.
     */
    private static Image[] logoImages = new Image[4];
    /**
     * Eight images from /logonew. The intro roll clips pieces out of them through rollFrames, and
     * the logo screens draw index 3.
     */
    private static Image[] logoNewImages = new Image[8];

    /**
     * Stage being played. It indexes levelThresholds, the loading-screen icon name, and the trap,
     * animal and camp-people tables; 0 is the camp stage, where the giver and shop are.
     */
    public static int currentStage = 0;

    /**
     * While true, gameplay updates only the map, scenery, shots and drops, and takes no player
     * input or in-game menu key. New Game sets it and Continue clears it.
     */
    public static boolean introPlaying = true;

    /**
     * Remaining lives. updateGame spends one per death and does nothing once it is below zero;
     * gameplay then opens the failure screen as soon as the player is not mid-death.
     */
    public static int lives = 3;

    /**
     * Guards player.setup() in resetLevel so it runs once per new game. resetGame clears it, and
     * Continue sets it so a loaded player is not set up again.
     */
    private static boolean initialized;

    /**
     * Shared helper instance; the constructor also hands it to Config2.util.
     */
    static GameUtils util = new GameUtils();

    /**
     * The one player fighter. It is always entry 0 of the draw list built by drawSprites.
     */
    static Fighter player = new Fighter();

    /**
     * Pool of 20 enemies, rebuilt with fresh objects by resetLevel. findFreeSlot treats an entry
     * whose slotId is -1 as free.
     */
    static Enemy[] enemies = new Enemy[20];

    /**
     * Only two slots: the camp holds two people, the mission giver and the shopkeeper.
     */
    static Bullet[] campPeople = new Bullet[2];

    /**
     * Pool of 20 traps placed by spawnTraps from Enemy2.stageTraps; draw-list type tag 3.
     */
    static Enemy2[] traps = new Enemy2[20];

    /**
     * Ten drop slots. Any further drops have to wait for a free slot.
     */
    static Effect[] drops = new Effect[10];

    /**
     * Pool of 20 animals filled by spawnAnimals and by the free-scroll spawn in updateState; type
     * tag 5.
     */
    static Animal[] animals = new Animal[20];

    /**
     * Pool of 20 shots, type tag 2. updateGame clears them all and relaunches shots[0] after a
     * death.
     */
    static Item[] shots = new Item[20];

    /**
     * Exit strip at the map's right edge. Once armed and entered by the player it moves play on to
     * the next stage (see updateState).
     */
    static Config exitZone = new Config();

    /**
     * Tracks mission states, the current mission and task, and rewards; read by the map, shop, HUD
     * and save code.
     */
    static MissionManager missionManager = new MissionManager();

    /**
     * Receives every raw key code first and paints over every frame after the state screen.
     */
    private GameRenderer input = new GameRenderer(this);

    /**
     * In-game overlay drawn above the sprites; reset when the map opens and after each death.
     */
    private static GameMenu gameMenu = new GameMenu();

    /**
     * Action bit of the latest key press. consumeKey clears it when it matches, and any key
     * release clears it too, so it holds one action at a time.
     */
    private static int pressedKey;

    /**
     * Bitmask of the actions whose keys are down; bits are set on press and cleared on release.
     */
    private static int heldKeys;

    /**
     * ORs in every pressed action; keyReleased does not clear it.
     */
    private static int keyHistory;

    /**
     * Shared cursor: title strip item, position in the map's eventQueue, or in-game menu row,
     * depending on the state.
     */
    private static int menuIndex;

    /**
     * Left edge of the view in map pixels. scrollCamera keeps it within 0..IconNames.getWidth() -
     * screenWidth.
     */
    public static int cameraX;

    /**
     * Vertical shake offset moved by updateBounce. scrollCamera saves it and puts it back, so
     * camera moves leave it alone.
     */
    public static int bounceOffset;

    /**
     * Canvas width read once in the constructor; most layout is computed from it.
     */
    public static int screenWidth;

    /**
     * Fixed at 320 in the constructor, whatever the canvas reports.
     */
    public static int screenHeight;

    /**
     * How far the camera moved this frame. Zeroed whenever a clamp holds the camera, because the
     * generator trigger adds its absolute value as a look-ahead.
     */
    public static int cameraStep;

    /**
     * Loop flag of run(). Once it is false the loop ends and the MIDlet exits.
     */
    private static boolean running;

    /**
     * Small proportional font used for nearly all text and for every line-wrap width.
     */
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    /**
     * Time reference for timed changes: the 2 s logo, the 3 s failure screen, the 5 s wait before
     * victory, and the 10 s minimum of the story roll.
     */
    private static long lastTime;

    /**
     * Count of painted frames, wrapping to 0 after 1000. It picks flame and colour frames, and
     * other classes read it through getFrameCount.
     */
    private static int animFrame;

    /**
     * Set by startFlash. While it is set, the play area is filled white on every tick where
     * flashTick is a multiple of flashInterval.
     */
    private static boolean flashEnabled;

    private static int flashInterval;

    private static int flashTick;

    /**
     * Screen shake started by startBounce and advanced by updateBounce.
     */
    private static boolean bounceActive;

    private static int bounceStep;

    private static int bounceCount;

    /**
     * Offset the shake returns to when it ends or is restarted.
     */
    private static int bounceBase;

    /**
     * Loading bar value from 0 to 200.
     */
    private static int loadProgress;

    /**
     * Amount added to loadProgress each frame. It grows once loading is done and is reset to 10
     * after each load.
     */
    private static int loadStep = 10;

    /**
     * Icon of the stage being loaded, drawn in the middle of the loading screen.
     */
    private static Image loadingImage;

    /**
     * Chosen tip wrapped to the screen width minus 20; cleared once loading ends.
     */
    private static String[] loadingLines;

    private static int tipIndex;

    /**
     * Loading-screen tips, one chosen at random for each load. The pick uses tips.length, so
     * entries can be added or removed freely.
     */
    private static String[] tips = {"D\u00f2ng li\u00ean k\u00edch chia l\u00e0m 4 giai \u0111o\u1ea1n: v\u00e0ng, xanh, \u0111\u1ecf v\u00e0 \u0111\u1ea7y \u0111\u1ee7.",
            "Tr\u00ean b\u1ea3n \u0111\u1ed3 c\u00f3 \u0111\u00e1nh d\u1ea5u v\u1ecb tr\u00ed c\u00e1c nhi\u1ec7m v\u1ee5.",
            "D\u00f2ng li\u00ean k\u00edch \u0111\u1ea1t m\u00e0u m\u00e0u v\u00e0ng s\u1ebd nh\u1eadn \u0111\u01b0\u1ee3c m\u1ed9t l\u01b0\u1ee3ng v\u00e0ng.",
            "D\u00f2ng li\u00ean k\u00edch \u0111\u1ea1t m\u00e0u m\u00e0u xanh l\u1ee5c s\u1ebd kh\u00f4i ph\u1ee5c m\u1ed9t l\u01b0\u1ee3ng l\u1edbn MP.",
            "D\u00f2ng li\u00ean k\u00edch \u0111\u1ea1t m\u00e0u m\u00e0u \u0111\u1ecf s\u1ebd kh\u00f4i ph\u1ee5c m\u1ed9t l\u01b0\u1ee3ng nh\u1ecf HP.",
            "Khi d\u00f2ng li\u00ean k\u00edch \u0111\u1ea7y v\u0169 kh\u00ed s\u1ebd \u0111\u01b0\u1ee3c ph\u1ee5 th\u00eam l\u1eeda.",
            "N\u1ebfu MP \u0111\u1ee7 l\u00fac th\u00ec s\u1eed d\u1ee5ng k\u1ef9 n\u0103ng s\u1ebd t\u1ed5n th\u1ea5t HP.",
            "Gi\u00e1p c\u1ea5p cao c\u00f3 th\u1ec3 gi\u1ea3m l\u01b0\u1ee3ng l\u1edbn b\u1ecb t\u1ed5n th\u01b0\u01a1ng.",
            "N\u1ebfu MP \u0111\u1ee7 l\u00fac th\u00ec s\u1eed d\u1ee5ng k\u1ef9 n\u0103ng s\u1ebd t\u1ed5n th\u1ea5t HP.",
            "\u0110ang ch\u1ea1y nh\u1ea5n ph\u00edm  9 c\u00f3 th\u1ec3 thi tri\u1ec3n Li\u00ean k\u00edch nhanh."};

    /**
     * Camera limits for this frame. While enemies remain they are the current levelThresholds
     * segment, otherwise the whole map. canMove checks movement against them.
     */
    public static int scrollMin = 0;

    public static int scrollMax = 0;

    /**
     * Top of the walkable lane, refreshed by isInRange.
     */
    private static int laneMinY = 0;

    public static int laneMaxY = 0;

    /**
     * True when the camera limits span the whole map; it also allows the free-roaming animal
     * spawn.
     */
    public static boolean isFreeScroll;

    /**
     * One row per stage, indexed by currentStage; consecutive values bound the camera segments
     * used while fighting. Row 0 is empty, so on stage 0 scrollMin and scrollMax keep their last
     * values while enemies remain.
     */
    private static final int[][] levelThresholds;

    /**
     * Four enemy generators of five ints: [0] status (-1 free, 0 running), [1] mode, [2] spawns
     * left, [3] Enemy.infoData record, [4] enemy slot last spawned.
     */
    private static int[][] generators;

    /**
     * One flag per Enemy.infoData record, set once its generator has started, so each record fires
     * once per level. resetLevel rebuilds it.
     */
    private static int[] generatorUsed;

    /**
     * Number of active enemies, recounted each frame after all updates.
     */
    private static int activeEnemies;

    private static int[] drawIndex;

    private static int[] drawType;

    private static int[] drawKey;

    /**
     * Entry count while the draw list is built; the sort then counts it down.
     */
    private static int drawCount;

    private static int drawListSize;

    /**
     * HUD images S0..S18: panel, bars, gauge, flames, digit strips, burst strips, life icon and
     * boss panel.
     */
    private static Image[] stateBarImages;

    /**
     * Combo count copied from the player while a combo runs. At 50 it sets the player on fire;
     * when the combo ends it is turned into a burst reward and reset.
     */
    private static int chargeLevel;

    /**
     * Frame of the burst animation, used by both the flash and the flight phase.
     */
    private static int burstFrame;

    private static boolean burstFlashing;

    private static boolean burstFlying;

    /**
     * Burst kind: 0 pays gold, 1 dander, 2 HP. It also selects the strip image and the flight
     * path.
     */
    private static int burstType;

    private static int burstFrames;

    /**
     * Amount paid by applyBurstReward when the flying burst arrives.
     */
    private static int burstReward;

    private static int burstX;

    private static int burstY;

    /**
     * X of the combo gauge: -width when hidden, 0 when fully shown.
     */
    private static int gaugeSlideX;

    private static int gaugeSpeed;

    /**
     * Dialogue images: [0] text box, [1] portrait strip of five frames, [2] prompt icon.
     */
    static Image[] dialogImages;

    private static Image winImage;

    /**
     * Total height in pixels the victory story must scroll before it can end.
     */
    private static int storyLength;

    private static int storyStartY;

    /**
     * Current y of the first story line; decreases by storySpeed each frame.
     */
    private static int storyY;

    private static int storySpeed;

    /**
     * Ending text, wrapped into storyLines when the victory screen starts.
     */
    private static String endingStory;

    private static String[] storyLines;

    private static Image failImage;

    private static Image finishImage;

    /**
     * World map images: [0] map, [1] and [2] border tiles, [3] node dots, [4] route dots, [5]
     * cursor, [6] mission flag, [7] active mission pin, [8] marker on endNode.
     */
    private static Image[] worldMapImages;

    /**
     * Counter from 0 to 100 that drives the blinking and animated markers on the map.
     */
    private static int blinkTimer;

    /**
     * Node indices, as strings, that the map cursor may visit: endNode first, then its open
     * neighbours. computeConnections rebuilds it.
     */
    private static Vector eventQueue;

    /**
     * Set when a node's popup is confirmed; the map case of updateState consumes it and enters the
     * node.
     */
    private static boolean confirmed;

    /**
     * True while the node description popup waits for confirm or back.
     */
    private static boolean pendingConfirm;

    /**
     * True while the return-to-menu popup is open on the map.
     */
    private static boolean backPressed;

    /**
     * True while the mission-complete popup is open on the map.
     */
    static boolean missionCompleteShown;

    /**
     * Node under the map cursor.
     */
    private static int cursorPoint;

    /**
     * Node the player stands on. Node n above 0 stands for mission n-1; it is saved with the game.
     */
    private static int endNode;

    /**
     * Height of the black bands above and below the map; initMap enlarges it to centre a map that
     * fits.
     */
    private static int borderHeight;

    /**
     * Margin kept between the cursor node and the view edge while the map scrolls.
     */
    private static int edgeMargin;

    private static int scrollX;

    private static int scrollY;

    private static int viewWidth;

    private static int viewHeight;

    private static int mapWidth;

    private static int mapHeight;

    /**
     * Area titles, indexed by node for the map header and through stageHints on the loading
     * screen.
     */
    private static String[] areaNames;

    /**
     * One description per node, shown wrapped to 115 px in the map's confirm popup.
     */
    static String[] questDescriptions;

    private static String[] nodeDescriptionLines;

    /**
     * Per-node state: 0 hidden, positive opened, negative for the current node and its open
     * neighbours, which drawMap draws with the other dot cell.
     */
    private static int[] nodeStates;

    /**
     * Per route of mapRoutes: 0 hidden, 1 both ends open, -1 touching the current node.
     */
    private static int[] routeStates;

    // x, y pairs of the map nodes
    private static int[] mapNodePositions;

    // node index pairs joined by a route
    private static int[][] mapRoutes;

    // x, y pairs of the dots drawn along each route
    private static int[][] routePaths;

    /**
     * Shop images. Index 9 is a digit strip that the HUD also uses for gold.
     */
    public static Image[] shopImages;

    /**
     * Shop tab: 0 armour, 1 weapon.
     */
    private int boardRow = 0;

    /**
     * Highlighted item in the list, 0..boardSize-1.
     */
    private int boardCol = 0;

    /**
     * Screen row of the shop cursor, 0..3.
     */
    private int rowIndex = 0;

    /**
     * Choice in the buy prompt: 0 ok, 1 ko.
     */
    private int buttonIndex = 0;

    /**
     * 0 while browsing the list, 1 while the ok/ko buy prompt is shown.
     */
    private int cursorMode = 0;

    /**
     * Rows shown at once. The visible window moves when boardCol passes this count.
     */
    private int shopVisibleRows = 4;

    /**
     * Number of items listed, recomputed after every shop key as the mission message index plus
     * one, at most 9.
     */
    private int boardSize = 9;

    /**
     * Y shift of the listed text in 18 px steps as the list scrolls.
     */
    private short shopListOffset = 0;

    /**
     * Message shown under the shop panel; any shop key clears it.
     */
    private String shopMessage = "";

    /**
     * -1 for not bought, 0 for bought, per tab and item; saved with the game.
     */
    private static int[][] ownedUpgrades;

    /**
     * At most one entry per tab is 0 (equipped); equipUpgrade clears the others.
     */
    private static int[][] equippedUpgrades;

    /**
     * Display text matching upgradeBonus cell for cell.
     */
    private String[][] upgradeBonusText = {{"+  5   ", "+  8  ", "+  12", "+  21", "+  25", "+  30", "+  40", "+  49", "+  55"},
            {"+  10", "+  20", "+  30", "+  40", "+  50", "+  60", "+  70", "+  80", "+  90"}};

    /**
     * Row 0 is the armour value per item, row 1 the weapon bonus per item.
     */
    private int[][] upgradeBonus = {{5, 8, 12, 21, 25, 30, 40, 49, 55}, {10, 20, 30, 40, 50, 60, 70, 80, 90}};

    /**
     * Gold price per tab and item.
     */
    private int[][] upgradeCost = {{1000, 1300, 1700, 2400, 3100, 3800, 4600, 5200, 5800},
            {800, 1100, 1400, 1900, 2400, 2800, 3200, 3600, 4000}};

    private static VolumeControl volumeControl;

    /**
     * [0] header plate for area names, [1] popup background.
     */
    private static Image[] otherImages;

    /**
     * Title menu images: [0] scrolling background, [1] overlay, [2] page background.
     */
    private static Image[] backgroundImages;

    /**
     * Scroll of the title background, from 0 down to -screenWidth in 4 px steps.
     */
    private int titleScrollX = 0;

    /**
     * [0] menu frame, [1] selection arrow (mirrored for the right side), [2] up and down arrows
     * stacked as two halves.
     */
    private static Image[] buttonImages;

    private static Image questIcon;

    private static String[] helpLines;

    private static String[] creditLines;

    /**
     * First help line shown in the in-game help, or the 11-entry page shown on the title help
     * page.
     */
    private int helpIndex = 0;

    /**
     * Help lines shown at once.
     */
    private int helpLineCount;

    /**
     * Painted intro frames so far; the intro ends when it passes the last rollCommands index.
     */
    private static int rollTicks;

    /**
     * One entry per intro frame, each naming the layoutTable row to draw.
     */
    private final byte[] rollCommands;

    /**
     * Source rectangles x, y, width, height inside a logoNewImages image; layout groups refer to
     * them by a 1-based number.
     */
    private final short[][] rollFrames;

    private int rollIndex;

    /**
     * Rows made of four-short groups that describe the pieces drawn on one intro frame.
     */
    private final short[][] layoutTable;

    /**
     * First list item in the shop's visible window.
     */
    private int cursorPos;

    /**
     * Blink counter; isBlinkOn wraps it at 6 and the screens that blink advance it.
     */
    private static int animTick;

    /**
     * menuSlideX value that centres each title item; filled while the title strip is painted.
     */
    private static int[] menuSlideTargets;

    /**
     * Horizontal shift of the title item strip.
     */
    private static int menuSlideX;

    private boolean slidingLeft;

    private boolean slidingRight;

    /**
     * False after a Continue found no save; the title then shows a no-save notice.
     */
    private boolean loadOk;

    /**
     * Only ever passed to stepClamped with max 0, so it stays 0 and the sound page always draws
     * its triangles.
     */
    private int horizontalIndex;

    /**
     * Music setting: 0 on, 1 off.
     */
    private int musicOption;

    /**
     * Title help page lines, shown 11 per page, so these 16 entries make two pages.
     */
    private String[] helpEntries;

    /**
     * Credits tab, 0 or 1.
     */
    private static int creditTab;

    /**
     * Height of the finish screen's closing bars, growing to 44.
     */
    private static int barHeight;

    /**
     * Number of finishTexts cells revealed so far.
     */
    private static int fadeSteps;

    /**
     * Counts up to 10 once the tally is done; after that the continue prompt shows and keys work.
     */
    private static int blinkTick;

    /**
     * Label and value cells of the finish screen; initFinish fills cells 2, 3, 6 and 10.
     */
    private static String[] finishTexts;

    /**
     * Menu frames drawn since the last reset, deciding whether drawFrame shows the wipe buffer.
     */
    private static int frameDrawCount;

    /**
     * Quit confirm choice: 0 ok, 1 ko.
     */
    private int confirmIndex;

    /**
     * State to return to from the pause screen; set by hideNotify.
     */
    private static int pausedState;

    private static Player[] players;

    /**
     * Whether each music slot should be playing; kept through pauses so the track can be
     * restarted.
     */
    private static boolean[] musicPlaying;

    /**
     * Offset added to depths and positions read from the spawn tables.
     */
    private static int groundOffset;

    /**
     * Frames counted since the stage was cleared; the finish tally opens at 20.
     */
    private static int stageClearTicks;

    /**
     * Next row of the stage's trap table; spawnTraps consumes rows as the camera reaches them.
     */
    private static byte trapRow;

    /**
     * Next row of the stage's animal table.
     */
    private static byte animalIndex;

    /**
     * Number of free-roaming animals spawned; while it is above 0 no further one appears.
     */
    static byte freeAnimalCount;

    private static byte campPersonIndex;

    /**
     * Dialogue text after the current page; pages are separated by form feeds.
     */
    private static String dialogueRest;

    /**
     * Current page text with its leading speaker digit removed.
     */
    private static String dialoguePage;

    /**
     * Lines per dialogue page. drawTypewriterText sets it to 3, and it is zeroed between pages.
     */
    private static int linesPerPage;

    /**
     * Dialogue page being shown.
     */
    private static int pageIndex;

    /**
     * Dialogue line being typed.
     */
    private static int typedLine;

    /**
     * Characters of typedLine revealed so far.
     */
    private static int typedChars;

    /**
     * True when the whole current page is revealed; the next fire press then turns the page.
     */
    private static boolean pageShown;

    /**
     * Wrapped lines of the current page text; 0 means it still has to be wrapped.
     */
    private static int dialogueLineCount;

    private static String[] dialogueLines;

    /**
     * Portrait choice for the dialogue box; -1 draws none.
     */
    private static int dialogPosition;

    /**
     * Set near the mission giver; fire then opens its dialogue.
     */
    static boolean nearGiver;

    /**
     * Set near the shopkeeper; fire then opens the shop.
     */
    static boolean nearShopkeeper;

    static boolean dialogueShown;

    static boolean shopOpen;

    /**
     * Progress in pixels of the current wipe.
     */
    private int wipeOffset;

    /**
     * Frame counter that holds a wipe still at its start or end.
     */
    private int wipeHold;

    /**
     * While set, changeState and setWorldMapState return at once and the level neither updates nor
     * draws; paint runs the closing wipe, which clears it.
     */
    private static boolean locked;

    /**
     * Set after a load; paint runs the opening wipe, which clears it.
     */
    private static boolean exitRequested;

    /**
     * Pixel buffer drawn over the screen by drawWipeBuffer, built by createWipeBuffer.
     */
    private static int[] wipePixels;

    static {
        // camera-segment x bounds, one row per stage
        levelThresholds = new int[][]{{},
                {0, 250, 600, 900, 1200, 1530},
                {0, 250, 600, 900, 1200, 1530},
                {0, 250, 600, 900, 1200, 1530},
                {0, 250, 600, 900, 1200, 1530},
                {0, 250, 600, 900, 1200, 1530},
                {0, 250, 600, 900, 1200, 1530},
                {0, 250, 600, 900, 1200, 1530},
                {0, 250, 600, 900, 1200, 1530},
                {0, 250, 600, 900, 1200, 1530},
                {0, 250, 600, 900, 1200, 1530},
                {0, 250, 600, 900, 1200, 1530},
                {0, 250, 600, 900, 1200, 1530},
                {0, 250, 600, 900, 1200, 1530},
                {0, 250, 600, 900, 1200, 1530},
                {0, 250, 600, 900, 1200, 1530},
                {0, 250, 600, 900, 1200, 1530},
                {0, 250, 600, 900, 1200, 1530},
                {0, 250, 600, 900, 1200, 1530},
                {0, 250, 600, 900, 1200, 1530},
                {0, 250, 600, 900, 1200, 1530}};
        generators = new int[4][5];
        activeEnemies = 0;
        // drawIndex, drawType and drawKey are the parallel arrays of the 50-entry draw list.
        drawIndex = new int[50];
        drawType = new int[50];
        drawKey = new int[50];
        // Nineteen state-bar images, S0..S18.
        stateBarImages = new Image[19];
        // The combo gauge slides 10 px per frame.
        gaugeSpeed = 10;
        dialogImages = new Image[4];
        // The story scrolls 1 px per frame.
        storySpeed = 1;
        endingStory = "H\u1eafc long b\u1ecb ti\u00eau di\u1ec7t li\u1ec5u , Ryan Hart v\u00e0 Charles tr\u1edf l\u1ea1i Th\u00f4n Aruite, h\u1ecd quy\u1ebft \u0111\u1ecbnh chung s\u1ed1ng h\u1ea1nh ph\u00fac c\u00f9ng ng\u01b0\u1eddi d\u00e2n Aruite. Nh\u01b0ng m\u1ed9t khi th\u1ebf gi\u1edbi xu\u1ea5t hi\u1ec7n qu\u00e1i v\u1eadt l\u1ea7n n\u1eefa, h\u1ecd s\u1ebd kh\u00f4ng ch\u00fat do d\u1ef1 x\u00f4ng pha.";
        // Nine world-map images, indexed 0..8.
        worldMapImages = new Image[9];
        eventQueue = new Vector();
        // Default band height; initMap may enlarge it to centre a small map.
        borderHeight = 40;
        edgeMargin = 50;
        // Eleven names, one per map node.
        areaNames = new String[]{"Th\u00f4n trang", "R\u1eebng qu\u00ean l\u00e3ng", "\u0110\u1ecba tinh", "Ma cung",
                "N\u00fai Aruite", "\u0110\u1ecba huy\u1ec7t", "R\u1eebng qu\u00ean l\u00e3ng",
                "\u0110\u1ed9ng Th\u00fa nh\u00e2n", "Nham th\u1ea1ch", "N\u00fai Aruite",
                "Cung \u0111i\u1ec7n Ma long"};
        questDescriptions = new String[]{"T\u1ea1i th\u00f4n trang c\u00f3 th\u1ec3 nh\u1eadn nhi\u1ec7m v\u1ee5 m\u1edbi , c\u0169ng c\u00f3 th\u1ec3 th\u0103ng c\u1ea5p trang b\u1ecb.",
                "Ti\u00eau di\u1ec7t \u0110\u1ecba tinh trong R\u1eebng qu\u00ean l\u00e3ng.",
                "Thu th\u1eadp 17 tinh th\u1ec3 m\u00e0u xanh l\u1ee5c theo y\u00eau c\u1ea7u c\u1ee7a C\u00f4ng t\u01b0\u1edbc.",
                "Ti\u00eau di\u1ec7t qu\u00e1i th\u00fa chi\u1ebfm c\u1ee9 Ma cung - \u201cTh\u00fa nh\u00e2n nham th\u1ea1ch\u201d .",
                "Ng\u0103n c\u1ea3n qu\u00e2n \u0111\u1ecbch tr\u01b0\u1edbc n\u00fai Aruite, \u0111\u1ee3i qu\u00e2n ti\u1ebfp vi\u1ec7n \u0111\u1ebfn.",
                "T\u00ecm ki\u1ebfm Du hi\u1ec7p tinh linh th\u1ea5t l\u1ea1c trong \u0110\u1ecba huy\u1ec7t.",
                "Ti\u00eau di\u1ec7t H\u1ed3ng long xu\u1ea5t hi\u1ec7n trong R\u1eebng qu\u00ean l\u00e3ng.",
                "\u1ede Ma cung t\u00ecm ki\u1ebfm \u0110\u1ea1i ph\u00e1p s\u01b0 Kent \u0111ang c\u1ea7n N\u1ea5m \u0111\u1ed9c tr\u1eafng .",
                "Mang N\u1ea5m \u0111\u1ed9c tr\u1eafng \u0111\u1ebfn ch\u1ed7 \u0110\u1ea1i ph\u00e1p s\u01b0 Kent.",
                "M\u1ed9t l\u1ea7n n\u1eefa \u0111i t\u1edbi \u0111\u1ec9nh n\u00fai ng\u0103n c\u1ea3n qu\u00e1i th\u00fa .",
                "Ti\u00eau di\u1ec7t k\u1ebb chi ph\u1ed1i cung \u0111i\u1ec7n Ma long - qu\u00e1i th\u00fa \u201cH\u1eafc long\u201d ."};
        // Eleven states, one per entry of questDescriptions and areaNames. Only the first starts
        // at 1, so the three arrays must grow or shrink together.
        nodeStates = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // One route state per mapRoutes entry (13), all hidden at first.
        routeStates = new int[13];
        // Eleven x, y pairs, one per node; node n sits at indices 2n and 2n+1.
        mapNodePositions = new int[]{58, 148, 117, 142, 61, 174, 104, 67, 62, 111, 25, 87, 12, 145, 162, 164, 210, 50, 142, 102, 82,
                24};
        // Thirteen routes as node index pairs; computeConnections checks both ends, so order
        // inside a pair does not matter.
        mapRoutes = new int[][]{{0, 1}, {0, 2}, {0, 4}, {1, 3}, {1, 7}, {3, 4}, {3, 5}, {3, 8}, {4, 5}, {5, 6},
                {5, 10}, {8, 9}, {8, 10}};
        // One dot list per route in mapRoutes order, as x, y pairs; the first route has five dots.
        routePaths = new int[][]{{69, 147, 78, 145, 87, 144, 96, 143, 106, 142}, {59, 158, 60, 166},
                {59, 140, 60, 131, 61, 121}, {115, 133, 114, 125, 112, 116, 111, 106, 109, 97, 108, 88, 106, 79},
                {126, 147, 134, 152, 143, 156, 151, 160}, {95, 76, 87, 84, 79, 93, 71, 102},
                {92, 70, 81, 73, 69, 76, 58, 79, 47, 82, 37, 84},
                {117, 65, 127, 64, 138, 62, 149, 60, 160, 58, 172, 56, 184, 55, 196, 53}, {52, 105, 44, 100, 36, 94},
                {22, 100, 20, 111, 18, 122, 15, 133}, {33, 77, 40, 70, 47, 62, 54, 54, 62, 46, 69, 38, 75, 32},
                {203, 58, 195, 65, 188, 70, 179, 77, 170, 84, 162, 89, 152, 95},
                {196, 47, 184, 46, 172, 44, 162, 42, 152, 40, 142, 38, 132, 36, 123, 34, 113, 32, 104, 30, 94, 27}};
        shopImages = new Image[16];
        // Nothing owned or equipped at start: -1 in every cell, 2 tabs by 9 items.
        ownedUpgrades = new int[][]{{-1, -1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1}};
        equippedUpgrades = new int[][]{{-1, -1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1}};
        otherImages = new Image[2];
        backgroundImages = new Image[3];
        buttonImages = new Image[3];
        questIcon = null;
        creditLines = null;
        // One slide target per entry of GameUtils.menuItems. Reading that array's length here forces
        // GameUtils to initialise first, so the array must already be built by then.
        menuSlideTargets = new int[GameUtils.menuItems.length];
        menuSlideX = 0;
        // Eleven cells matching the positions in drawFinish; cells 2, 3, 6 and 10 are filled by
        // initFinish.
        finishTexts = new String[]{"HP c\u00f2n l\u1ea1i", "\uff1a", "", "", "Li\u00ean k\u00edch l\u1edbn nh\u1ea5t ", "\uff1a",
                "", "x5", "T\u1ed5ng \u0111i\u1ec3m", "\uff1a", ""};
        frameDrawCount = 0;
        // -1: no state has been saved by hideNotify yet.
        pausedState = -1;
        // A single player slot; musicPlaying has two, since New Game reads slot 1.
        players = new Player[1];
        musicPlaying = new boolean[2];
        // Added to depths and positions read from the spawn tables.
        groundOffset = 90;
        stageClearTicks = 0;
        freeAnimalCount = 0;
        typedLine = 0;
        typedChars = 0;
        // At most 20 dialogue lines.
        dialogueLines = new String[20];
        // -1 means no speaker portrait is drawn.
        dialogPosition = -1;
    }

    // frees the logo images, keeping the fourth one
    private static void releaseImages() {
        // Called when the intro ends. Index 3 stays because the network prompt pages still draw
        // it.
        for (int index = 0; index < logoImages.length; index++) {
            if (index != 3) {
                logoImages[index] = null;
            }
        }
        // The intro roll skips pieces whose image is null, so clearing these is safe after it has
        // finished.
        for (int index = 0; index < logoNewImages.length; index++) {
            logoNewImages[index] = null;
        }
    }

    /**
     * Sets up the fixed frame and layout tables, starts the looping background music, enters state
     * 0, records the screen size and starts the game thread.
     */
    public GameCanvas() {
        // The intro lasts as many painted frames as this array has entries, and each entry names
        // the layoutTable row drawn on that frame.
        rollCommands = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
                16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 33, 33, 33, 33, 33, 33, 33,
                33, 33, 33};
        rollFrames = new short[][]{{0, 0, 51, 60}, {0, 0, 49, 29}, {0, 0, 48, 29}, {0, 0, 48, 46},
                {0, 0, 46, 46}, {0, 0, 47, 40}, {0, 0, 48, 72}, {0, 0, 51, 60}};
        // Each row is a run of four-short groups: 1-based logoNewImages number, 1-based rollFrames
        // number, then x and y offsets that paint adds to 32 and 39.
        layoutTable = new short[][]{{4, 4, 13, 80, 2, 2, 64, 89, 3, 3, 116, 88}, {4, 4, 13, 80, 2, 2, 64, 97, 3, 3, 116, 91},
                {4, 4, 13, 92, 2, 2, 64, 106, 3, 3, 116, 100}, {4, 4, 13, 94, 2, 2, 64, 108, 3, 3, 116, 102},
                {4, 4, 300, 300, 2, 2, 300, 300, 3, 3, 300, 300}, {8, 8, 62, 73}, {7, 7, 67, 70}, {1, 1, 62, 72},
                {4, 4, 300, 300, 2, 2, 300, 300, 3, 3, 300, 300}, {8, 8, 62, 73}, {7, 7, 67, 70, 8, 8, 114, 73},
                {1, 1, 62, 72, 7, 7, 119, 70}, {8, 8, 10, 73, 1, 1, 114, 72}, {7, 7, 14, 70, 8, 8, 62, 73},
                {1, 1, 10, 72, 7, 7, 67, 70, 8, 8, 114, 73}, {1, 1, 62, 72, 7, 7, 119, 70},
                {8, 8, 10, 73, 1, 1, 114, 72}, {7, 7, 14, 70, 8, 8, 62, 73},
                {1, 1, 10, 72, 4, 4, 66, 94, 8, 8, 114, 73}, {4, 4, 66, 92, 7, 7, 119, 70},
                {8, 8, 10, 73, 4, 4, 66, 83, 1, 1, 114, 72}, {7, 7, 14, 70, 4, 4, 66, 79},
                {1, 1, 10, 72, 4, 4, 66, 75, 8, 8, 114, 73}, {4, 4, 66, 76, 7, 7, 119, 70},
                {6, 6, 12, 103, 4, 4, 66, 80, 1, 1, 114, 72}, {6, 6, 12, 101, 4, 4, 66, 80},
                {6, 6, 12, 92, 4, 4, 66, 80, 8, 8, 114, 73}, {6, 6, 12, 88, 4, 4, 66, 80, 7, 7, 119, 70},
                {6, 6, 12, 84, 4, 4, 66, 80, 1, 1, 114, 72}, {6, 6, 12, 83, 4, 4, 66, 80},
                {6, 6, 12, 89, 4, 4, 66, 80, 5, 5, 116, 102}, {6, 6, 12, 89, 4, 4, 66, 80, 5, 5, 116, 100},
                {6, 6, 12, 89, 4, 4, 66, 80, 5, 5, 116, 91}, {6, 6, 12, 89, 4, 4, 66, 80, 5, 5, 116, 88}};
        this.cursorPos = 0;
        this.loadOk = true;
        this.horizontalIndex = 0;
        this.musicOption = 0;
        // Title help lines, shown by paintState 11 per page.
        this.helpEntries = new String[]{"Giới thiệu: ", "Việt hóa bởi minhkhoa99", "www.gamesite.example",
                "www.forum.example", "contact@mail.example", "Thao tác: ",
                "Di chuyển: phím hướng", "Công kích: phím 5",
                "Nhảy: phím 1/3", "Chạy: nhấn 2 lần phím hướng",
                "Phím hướng phải",
                "Bán nguyệt trảm: nhấn giữ 5 để dồn lực",
                "Cột lửa: phím 7", "Liên kích: phím 9",
                "Menu: phím mềm trái", "Hủy bỏ: phím mềm phải"};
        this.confirmIndex = 0;
        this.wipeOffset = 0;
        this.wipeHold = 0;
        // Full-screen mode is set before getWidth is read below.
        this.setFullScreenMode(true);
        try {
            // players is static, so a second canvas reuses the existing music player.
            if (players[0] == null) {
                players[0] = Manager.createPlayer(this.getClass().getResourceAsStream("/res/game.mid"), "audio/midi");
                players[0].realize();
                volumeControl = (VolumeControl) players[0].getControl("VolumeControl");
                // The volume is set on the realized player, before prefetch.
                setVolume(70);
                players[0].prefetch();
                // A loop count of -1 repeats the track until it is stopped.
                players[0].setLoopCount(-1);
            }
        }
        catch (Exception e) {
            // An audio failure is only printed; the game then runs without music.
            System.out.println("load music = " + e);
        }
        GameUtils.loadMusic();
        // Config2 objects share this canvas's GameUtils instance.
        Config2.util = util;
        // State 0 loads the logo and menu images before the thread starts drawing.
        changeState(0);
        System.out.println("<start thread>");
        // screenHeight is fixed at 320 whatever the real canvas height is, while screenWidth
        // follows the canvas. Both are set before the thread starts, so its first frames see them.
        GameCanvas.screenWidth = this.getWidth();
        GameCanvas.screenHeight = 320;
        // running must be true before the thread starts, or run() would end at once.
        running = true;
        new Thread(this).start();
    }

    public static void changeState( int n ) {
        // Requests a top-level state. States 2 and 4 need stage data, so a LoadTask thread loads
        // it while the loading screen (state 7) shows, and updateLoadProgress enters
        // LoadTask.nextState when done. Other states are entered at once, and every request is
        // ignored while locked.
        try {
            if (GameCanvas.locked) {
                return;
            }
            System.out.println("<change state:" + n + ">");
            switch (n) {
                case 2:
                case 4:
                    // The title backgrounds are dropped before a stage loads; enterState(3)
                    // reloads them later.
                    clearImageCache();
                    // Background.reset runs only when the stage starts in intro mode.
                    if (GameCanvas.introPlaying) {
                        Background.reset();
                    }
                    // A request made while a load is already running is dropped.
                    if (!LoadTask.active) {
                        LoadTask loadTask = new LoadTask();
                        LoadTask.stateId = n;
                        LoadTask.active = true;
                        new Thread(loadTask).start();
                        // State 7 is set directly, without enterState, so lastTime keeps its old
                        // value.
                        GameCanvas.currentState = 7;
                        GameCanvas.tipIndex = GameUtils.randomBelow( GameCanvas.tips.length );
                        // The tip is wrapped to the screen width minus 20 px for
                        // drawLoadingScreen.
                        GameCanvas.loadingLines = splitTextLines( GameCanvas.tips[ GameCanvas.tipIndex ], GameCanvas.font, GameCanvas.screenWidth - 20);
                        // The icon name is looked up by currentStage, so the stage must be set
                        // before this call.
                        GameCanvas.loadingImage = GameUtils.loadResourceImage("/icons/" + IconNames.names[ currentStage ] + ".png");
                        return;
                    }
                    return;
            }
            enterState(n);
        }
        catch (Exception ex) {
            // currentState is already stored when enterState's image loads start, so a failed load
            // leaves the new state with missing images.
            ex.printStackTrace();
        }
    }

    private static void enterState( int state ) {
        // lastTime is reset on every entry, so the logo screen's 2 s counts from here.
        lastTime = System.currentTimeMillis();
        currentState = state;
        switch (state) {
            default: return;
            case 0: {
                // Logo: loads all logo and intro images plus the popup and menu images, once at
                // start-up.
                for (int i = 0; i < GameCanvas.logoImages.length; ++i) {
                    logoImages[i] = GameUtils.loadResourceImage("/logo/" + i + ".png");
                }
                for (int j = 0; j < GameCanvas.logoNewImages.length; ++j) {
                    logoNewImages[j] = GameUtils.loadResourceImage("/logonew/logo" + j + ".png");
                }
                loadOtherImages();
                loadMainMenuImages();
                return;
            }
            case 3: {
                // Title menu: reloads the backgrounds freed before stage loads and rebuilds
                // wipePixels as a strip 22 px tall.
                loadMainMenuImages();
                menuIndex = 0;
                createWipeBuffer(screenWidth, 22, -1996488705);
                return;
            }
            case 4: {
                // Gameplay: the cursor and slide reset, then resetLevel rebuilds every pool for
                // currentStage.
                menuIndex = 0;
                // Depends on menuSlideTargets already existing; it is filled while menu state 0 is
                // painted.
                menuSlideX = menuSlideTargets[menuIndex];
                resetLevel();
                return;
            }
            case 1: {
                return;
            }
        }
    }

    private void setHelpState( final int n ) {
        // Page text is prepared before menuState switches, so the first paint of the page already
        // has it.
        switch (n) {
            case 5: {
                // Credits are one wrapped string; if it wraps to 9 lines or fewer, the second tab
                // shows nothing.
                GameCanvas.creditLines = splitTextLines("www.gamesite.example", GameCanvas.font, GameCanvas.screenWidth - 20);
                break;
            }
            case 4: {
                this.helpIndex = 0;
                // Title help starts at the top and shows 9 lines.
                this.helpLineCount = 9;
                GameCanvas.helpLines = splitTextLines("Di chuyển: phím hướng \n Công kích: phím 5 \n Nhảy: phím 1/3 \n Chạy: 2 lần phím hướng \n Bán nguyệt trảm: nhấn giữ phím 5 \n Cột lửa: phím 7 \n Liên kích: phím 9 \n Menu: phím trái \n Hủy bỏ: phím phải", GameCanvas.font, GameCanvas.screenWidth - 20);
                break;
            }
        }
        GameCanvas.menuState = n;
    }

    public static void setWorldMapState(final int n) {
        if (locked) {
            return;
        }
        switch(n) {
            // Opening the world map: the player's state is re-applied, facing and combo reset,
            // burst effects cancelled and the in-game menu reset.
            case 1: {
                GameCanvas.player.applyState(GameCanvas.player.getState());
                GameCanvas.player.setFacing(0);
                GameCanvas.player.resetCombo();
                burstFlashing = false;
                burstReward = 0;
                GameCanvas.burstFrame = 0;
                burstFrame = 0;
                burstFlying = false;
                GameCanvas.gameMenu.reset();
                try {
                    // Map images are loaded only where missing; case 0 frees them again.
                    for (int i = 0; i < GameCanvas.worldMapImages.length; ++i) {
                        if (worldMapImages[i] == null) {
                            GameCanvas.worldMapImages[i] = GameUtils.loadResourceImage("/worldmap/" + i + ".png");
                        }
                    }
                }
                catch (Exception ex) { ex.printStackTrace(); }
                // The mission reward is paid before the map is built, then the game is saved, so
                // every visit to the map writes the save.
                missionManager.giveReward();
                initMap();
                GameCanvas.saveGame();
                break;
            }
            case 6: {
                // Finish tally over a full-screen wipe buffer; initFinish computes the bonus.
                createWipeBuffer(GameCanvas.screenWidth, GameCanvas.screenHeight, 872415231);
                initFinish();
                break;
            }
            case 2: {
                // In-game menu over a full-screen wipe buffer, which drawFrame shows for the first
                // 5 frames.
                createWipeBuffer(GameCanvas.screenWidth, GameCanvas.screenHeight, 872415231);
                break;
            }
            case 4: {
                createWipeBuffer(GameCanvas.screenWidth, GameCanvas.screenHeight, 872415231);
                // Failure screen: lastTime starts the 3 s countdown that updateState checks.
                lastTime = System.currentTimeMillis();
                try {
                    if (GameCanvas.failImage == null) {
                        GameCanvas.failImage = GameUtils.loadResourceImage("/fail/0.png");
                    }
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                break;
            }
            case 0: {
                // Back to play: map images and the wipe buffer are freed, and frameDrawCount is
                // reset so the next menu shows the wipe again.
                try {
                    for (int i = 0; i < GameCanvas.worldMapImages.length; ++i) {
                        GameCanvas.worldMapImages[i] = null;
                    }
                }
                catch (Exception ex3) {
                    ex3.printStackTrace();
                }
                GameCanvas.wipePixels = null;
                System.gc();
                GameCanvas.frameDrawCount = 0;
                break;
            }
            case 3: {
                GameCanvas.lastTime = System.currentTimeMillis();
                // Victory: the story starts 20 px above the screen bottom. Example: a font height
                // of 12 and 10 lines give storyLength 24 * 13 = 312 px to scroll.
                GameCanvas.storyLines = splitTextLines(GameCanvas.endingStory, GameCanvas.font, GameCanvas.screenWidth - 20);
                GameCanvas.storyY = GameCanvas.storyStartY = GameCanvas.screenHeight - 20;
                GameCanvas.storyLength = (GameCanvas.font.getHeight() << 1) * (GameCanvas.storyLines.length + 3);
                try {
                    if (GameCanvas.winImage == null) {
                        GameCanvas.winImage = GameUtils.loadResourceImage("/win/0.png");
                    }
                }
                catch (Exception ex4) {
                    ex4.printStackTrace();
                }
                break;
            }
        }
        // The new sub-state is stored after its setup, even when that setup printed an error.
        GameCanvas.screenState = n;
    }

    /**
     * Stores the option sub-state in optionState once any setup for states 1 and 4 is done.
     */
    private void setOptionState( final int n ) {
        switch (n) {
            case 4: {
                // In-game help shows 5 lines at a time, against 9 on the title help page.
                this.helpLineCount = 5;
                GameCanvas.helpLines = splitTextLines("Di chuyển: phím hướng \n Công kích: phím 5 \n Nhảy: phím 1/3 \n Chạy: 2 lần phím hướng \n Bán nguyệt trảm: nhấn giữ phím 5 \n Cột lửa: phím 7 \n Liên kích: phím 9 \n Menu: phím trái \n Hủy bỏ: phím phải", GameCanvas.font, GameCanvas.screenWidth - 20);
                break;
            }
            case 1: {
                // The mission page needs the icon of the mission it shows.
                loadTaskIcon();
                break;
            }
        }
        GameCanvas.optionState = n;
    }

    private void paintState( final Graphics graphics ) {
        // Draws the title-menu page chosen by menuState; pages 1 and 2 draw nothing.
        switch (GameCanvas.menuState) {
            default: {
                return;
            }

            case 1:
            case 2: {
                return;
            }

            case 3: {
                // The page background is centred, anchor 3 being HCENTER | VCENTER.
                graphics.drawImage(backgroundImages[2], screenWidth >> 1, screenHeight >> 1, 3);
                graphics.setColor(16777215);
                graphics.setFont(largeFont);
                graphics.drawString( "Âm nhạc", screenWidth >> 1, 124, 17);
                // Shows the current music setting: 0 on, 1 off.
                if (musicOption == 0) {
                    graphics.drawString( "Mở", screenWidth >> 1, 153, 17);
                }
                else {
                    graphics.drawString( "Tắt", screenWidth >> 1, 153, 17);
                }
                graphics.setFont( font );
                graphics.setColor(16777215);
                graphics.drawString( "Tắt", screenWidth - 25, screenHeight - 9, 40);
                if (horizontalIndex == 0) {
                    graphics.fillTriangle(57, 168, 63, 162, 63, 174);
                    graphics.fillTriangle(183, 168, 177, 162, 177, 174);
                    return;
                }
                return;
            }
            case 4: {
                graphics.drawImage(backgroundImages[2], screenWidth >> 1, screenHeight >> 1, 3);
                graphics.setFont(font);
                graphics.setColor(13943916);
                graphics.drawString("Trợ giúp", screenWidth >> 1, 10, 17);
                // Help pages hold 11 entries each. With helpIndex 1 and 16 entries, entries 11 to
                // 15 are drawn from y 35 in 23 px steps.
                for (int i = this.helpIndex * 11; i < ((11 * (this.helpIndex + 1) < this.helpEntries.length) ? (11 * (this.helpIndex + 1)) : this.helpEntries.length); ++i) {
                    graphics.drawString(this.helpEntries[i], 20, 35 + (i - this.helpIndex * 11) * 23, 20);
                }
                graphics.drawString( "Tắt", screenWidth - 25, screenHeight - 9, 40 );
                animTick++;
                return;
            }
            case 5: {
                graphics.drawImage(backgroundImages[2], screenWidth >> 1, screenHeight >> 1, 3);
                graphics.setFont(font);
                graphics.setColor(13943916);
                if (creditTab == 0) {
                    // The first credits tab draws up to 9 lines; the second tab draws whatever
                    // follows.
                    for (int j = 0; j < 9 && j < creditLines.length; ++j) {
                        graphics.drawString(( creditLines[ j ] ), 35, 55 + j * font.getHeight(), 20);
                    }
                }
                else {
                    // The second tab draws lines from index 9 on, starting at the same top.
                    for (int k = 9; k < creditLines.length; ++k) {
                            graphics.drawString( creditLines[ k ], 35, 55 + (k - 9) * font.getHeight(), 20);
                    }
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // A small triangle marks the other tab: at the top on tab 1, at the bottom on tab
                // 0.
                if (creditTab == 1) {
                    for (int l = 0; l < 3; ++l) {
                        graphics.drawLine(screenWidth / 2 - l, l + 35, screenWidth / 2 + l, l + 35);
                    }
                }
                if (creditTab == 0) {
                    for (int n3 = 0; n3 < 3; ++n3) {
                        graphics.drawLine(screenWidth / 2 - n3, screenHeight - 30 - n3, screenWidth / 2 + n3, screenHeight - 30 - n3);
                    }
                }
                graphics.drawString("Tắt", screenWidth - 25, screenHeight - 9, 40);
                return;
            }
            case 6: {
                graphics.setColor(0);
                graphics.fillRect( 0, 0, screenWidth, screenHeight );
                graphics.setColor(16777215);
                graphics.drawString("Xác định thoát", screenWidth >> 1, 117, 17);
                graphics.drawString("ok", 5, screenHeight - 25, 20);
                graphics.drawString("ko", screenWidth - 25, screenHeight - 25, 20);
                return;
            }
            case 7: {
                graphics.drawImage(logoImages[3], 0, 0, 20);
                graphics.setColor(16777215);
                graphics.drawString("Bạn quyết định vào mạng ", screenWidth >> 1, 110, 17);
                graphics.drawString("频道并退出游戏吗？", screenWidth >> 1, 135, 17);
                graphics.drawString("Xác định", 5, screenHeight - 25, 20);
                graphics.drawString("Trở về", screenWidth - (font.stringWidth("Vương") << 1) - 15, screenHeight - 25, 20);
                return;
            }
            case 8: {
                graphics.drawImage(logoImages[3], 0, 0, 20);
                graphics.setColor(16777215);
                graphics.drawString("Vào mạng", screenWidth >> 1, 117, 17);
                graphics.drawString("尽在游戏频道", screenWidth >> 1, 137, 17);
                graphics.drawString("wap.portal.example", screenWidth >> 1, 157, 17);
                graphics.drawString("Xác định", 2, screenHeight - 25, 20);
                graphics.drawString("Thoát", screenWidth - 50, screenHeight - 25, 20);
                return;
            }
            case 0: {
                // The background is drawn twice, one screen width apart, so as titleScrollX shifts
                // it the scroll wraps with no gap.
                graphics.drawImage(backgroundImages[0], titleScrollX, 0, 20);
                graphics.drawImage(backgroundImages[0], screenWidth + titleScrollX, 0, 20);
                graphics.drawImage(backgroundImages[1], 0, 0, 20);
                graphics.setFont(font);
                graphics.setColor(13157223);
                // All items share the x that centres item 0; each item sits one screen width
                // further right, and menuSlideX shifts them all.
                final int itemX = (screenWidth - font.stringWidth(GameUtils.menuItems[0])) / 2;
                final int itemY = screenHeight - 37;
                for (int item = 0; item < GameUtils.menuItems.length; ++item) {
                    // Targets are refreshed on every paint from the current width; item n is
                    // centred when menuSlideX is -n * screenWidth.
                    menuSlideTargets[item] = -item * screenWidth;
                    if (menuIndex == 2) {
                        graphics.setColor(16711731);
                    }
                    else {
                        graphics.setColor(0);
                    }
                    // Menu items are laid out one screen width apart and shifted by menuSlideX, so
                    // only the item scrolled into view is on screen.
                    graphics.drawString(GameUtils.menuItems[item], itemX + item * screenWidth + menuSlideX, itemY, 20);
                }
                // Shown after a Continue found no save.
                if (!loadOk) {
                    graphics.setColor(13157223);
                    graphics.drawString("Không có ghi chép", screenWidth - 50 - 4 - 6, itemY, 20);
                }
                // Side arrows are drawn only while the strip is still.
                if (!slidingRight && !slidingLeft) {
                    drawArrow( graphics, itemX - 7, itemY + 8, 2, 0 );
                    drawArrow( graphics, itemX + GameUtils.getTextWidth(GameUtils.menuItems[0]) + 5, itemY + 8, 3, 0);
                }
                ++animTick;
                return;
            }
        }
    }

   /**
    * Each call advances the load bar by loadStep. LoadTask.loading is true while the load runs
    * and false once it is done; from then loadStep grows by 2 per call, so the bar speeds up.
    * Progress is clamped to 200. If LoadTask.loading is set at that point, progress steps back
    * by loadStep and the bar hovers just below full. Otherwise the full bar is shown and the next
    * state is entered.
    */
   private void updateLoadProgress() {
      // Runs once per frame from updateState while the loading screen shows.
      System.gc();
      // Example once loading is done: steps of 10, 12, 14 and so on take the bar from 0 past 200
      // in 11 frames.
      loadProgress = loadProgress + loadStep;
      if (!LoadTask.loading) {
         loadStep += 2;
      }

      if (loadProgress >= 200) {
         loadProgress = 200;
         if (LoadTask.loading) {
            loadProgress -= loadStep;
         } else {
            // repaint plus serviceRepaints draws the full bar now, before the 500 ms pause on this
            // game thread.
            this.repaint();
            this.serviceRepaints();

            try {
               Thread.sleep(500L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }

            try {
               // The target is entered with enterState directly, because changeState would start
               // another load.
               enterState(LoadTask.nextState);
            } catch (Exception e) {
               e.printStackTrace();
            }

            // Every target except the title menu (3) starts the opening wipe.
            if (LoadTask.nextState != 3) {
               exitRequested = true;
            }

            // Reset for the next load.
            loadingLines = null;
            loadProgress = 0;
            loadStep = 10;
         }
      }
   }

   private static void drawLoadingScreen(Graphics gr) {
      // hint shown for each stage
      short[] stageHints = new short[21];
      // stageHints maps each stage to an areaNames entry: stages 1 and 2 to 1, 3 and 4 to 2, stage
      // 7 alone to 4, and stages 18 to 20 to 10; stage 0 stays 0.
      stageHints[1] = 1;
      stageHints[2] = 1;
      stageHints[3] = 2;
      stageHints[4] = 2;
      stageHints[5] = 3;
      stageHints[6] = 3;
      stageHints[7] = 4;
      stageHints[8] = 5;
      stageHints[9] = 5;
      stageHints[10] = 6;
      stageHints[11] = 6;
      stageHints[12] = 7;
      stageHints[13] = 7;
      stageHints[14] = 8;
      stageHints[15] = 8;
      stageHints[16] = 9;
      stageHints[17] = 9;
      stageHints[18] = 10;
      stageHints[19] = 10;
      stageHints[20] = 10;
      gr.setColor(0);
      gr.fillRect(0, 0, screenWidth, screenHeight);
      // Header plate for the area name at the top, then a panel centred 10 px above the middle
      // with the stage icon over it.
      gr.drawImage(otherImages[0], screenWidth >> 1, 5, 17);
      gr.drawImage(otherImages[1], screenWidth >> 1, (screenHeight - GameUtils.getImageHeight(otherImages[1])) / 2 - 10, 17);
      gr.drawImage(loadingImage, screenWidth >> 1, (screenHeight - GameUtils.getImageHeight(loadingImage)) / 2 - 10, 17);
      gr.setFont(font);
      gr.setColor(13154400);
      gr.drawString(areaNames[stageHints[currentStage]], screenWidth >> 1, 7, 17);

      // Tip lines start 14 px below the icon's bottom edge, since the icon's top is (screenHeight
      // - h) / 2 - 10.
      for (int line = 0; line < loadingLines.length; ++line) {
         int lineX = 10;
         int top = (screenHeight + loadingImage.getHeight() >> 1) + 4;
         int lineHeight = font.getHeight();
         gr.drawString(loadingLines[line], lineX, top + line * lineHeight, 20);
      }

      gr.setColor(4869448);
      gr.drawRect(0, screenHeight - 4, screenWidth, 4);
      // The bar colour shifts from one colour to the other as loadProgress goes from 0 to 200.
      gr.setColor(GameUtils.gradientColor(25343, 14083839, loadProgress, 200));
      // The width is scaled through 1000 to keep integer precision. With a 240 px screen, progress
      // 100 gives 240000 / 200 = 1200, times 100 over 1000 = 120 px.
      int barWidth = screenWidth * 1000 / 200 * loadProgress / 1000;
      gr.fillRect(0, screenHeight - 3, barWidth, 3);
   }

   /**
    * Paints the gameplay sub-state. For play it draws, in order, the level, HUD, boss bar, combo
    * gauge, bursts, and the dialogue or shop on top.
    */
   private void drawScreen(Graphics gr) {

      switch (screenState) {
      case 0:
         // While locked the level is not drawn at all.
         if (!locked) {
            try {
               TileMap.drawBackLayer(gr);
               if (flashEnabled) {
                  // Every flashInterval-th tick fills the screen white before the sprites;
                  // flashTick advances in updateFlash.
                  if (flashTick % flashInterval == 0) {
                     gr.setClip(0, 0, screenWidth, screenHeight);
                     gr.setColor(16777215);
                     gr.fillRect(0, 0, screenWidth, screenHeight);
                  }
               }

               // Sprites are drawn between the back and front map layers, so the front layer
               // covers them.
               this.drawSprites(gr);

               gameMenu.draw(gr);
               TileMap.drawFrontLayer(gr);

               for (int i = 0; i < enemies.length; i++) {
                  // Any active enemy with a visible bar draws the boss panel in the bottom right;
                  // only typeIndex 10 and 12 also get a name image and a health bar.
                  if (enemies[i].isBarVisible()) {
                     gr.setClip(0, 0, screenWidth, screenHeight);
                     int barX = screenWidth - GameUtils.getImageWidth(stateBarImages[18]);
                     int barY = screenHeight - GameUtils.getImageHeight(stateBarImages[18]);
                     gr.drawImage(stateBarImages[18], barX, barY, 20);
                     if (enemies[i].typeIndex == 10) {
                        gr.drawImage(stateBarImages[15], barX + 99, barY + 4, 20);
                     } else if (enemies[i].typeIndex == 12) {
                        gr.drawImage(stateBarImages[16], barX + 99, barY + 4, 20);
                     }
                     if (enemies[i].typeIndex == 10 || enemies[i].typeIndex == 12) {
                        // the health bar shrinks towards its right end
                        gr.setClip(barX + 4 + GameUtils.getImageWidth(stateBarImages[17])
                                    - enemies[i].getHp() * GameUtils.getImageWidth(stateBarImages[17]) / enemies[i].getMaxHp(),
                              barY + 18, enemies[i].getHp() * GameUtils.getImageWidth(stateBarImages[17]) / enemies[i].getMaxHp(),
                              GameUtils.getImageHeight(stateBarImages[17]));
                        // Example: bar image 100 px wide and hp 30 of 120 give a 25 px clip
                        // starting 75 px in, so only the last quarter of the image shows.
                        gr.drawImage(stateBarImages[17], barX + 4, barY + 18, 20);
                     }
                  }
               }

               gr.setClip(0, 0, screenWidth, screenHeight);

               // Player panel: HP and dander bars are clipped to a share of 113 px, so 50 of 100
               // HP shows 56 px.
               gr.drawImage(stateBarImages[0], 0, 0, 20);
               gr.setClip(25, 2, player.getBlood() * 113 / player.getMaxBlood(), 5);
               gr.drawImage(stateBarImages[1], 25, 2, 20);
               gr.setClip(24, 12, player.getDander() * 113 / player.getMaxDander(), 2);
               gr.drawImage(stateBarImages[2], 24, 12, 20);
               gr.setClip(0, 0, screenWidth, screenHeight);
               // One life icon per remaining life, 15 px apart from x 24.
               for (int i = 0; i < lives; ++i) {
                  gr.drawImage(stateBarImages[14], 24 + 15 * i, 18, 20);
               }

               // The array holds x,y pairs, one pair for each of the two icons. Icon i uses the 15
               // px wide cell at 15*i in stateBarImages[3].
               int[] iconPositions = new int[]{142, 4, 160, 4};

               for (int i = 0; i < 2; ++i) {
                  GameUtils.drawImageTransformed(gr, 15 * i, 0, 15, 16, iconPositions[i << 1], iconPositions[(i << 1) + 1], 0, stateBarImages[3]);
               }

               // The gold icon is the last quarter of stateBarImages[11], the same strip that
               // burst type 0 animates.
               int scoreIconX = stateBarImages[11].getWidth() * 3 / 4;
               int scoreIconWidth = stateBarImages[11].getWidth() / 4;
               int scoreIconHeight = stateBarImages[11].getHeight();
               int scoreY = screenHeight - 17;
               GameUtils.drawImageTransformed(gr, scoreIconX, 0, scoreIconWidth, scoreIconHeight, 10, scoreY, 0, stateBarImages[11]);
               gr.setClip(0, 0, screenWidth, screenHeight);
               gr.setFont(font);
               // Gold digits come from shopImages[9] in 7 by 8 px cells, just right of the icon.
               GameUtils.drawDigitsFromString(gr, player.gold + "", 7, 8, scoreIconWidth + 10 + 4 + 2, scoreY + 2, shopImages[9]);

               gr.setClip(0, 0, screenWidth, screenHeight);
               int gaugeWidth = stateBarImages[6].getWidth();
               // The gauge slides in or out by gaugeSpeed px per frame. While charge is above 1 it
               // moves toward x = 0 (fully shown); otherwise it moves toward -width (hidden).
               // Sliding stops once the charge reaches 50.
               if (chargeLevel < 50) {
                  gaugeSlideX = chargeLevel > 1 ? gaugeSlideX + gaugeSpeed : gaugeSlideX - gaugeSpeed;
                  if (gaugeSlideX < -stateBarImages[6].getWidth()) {
                     gaugeSlideX = -stateBarImages[6].getWidth();
                  } else if (gaugeSlideX >= 0) {
                     gaugeSlideX = 0;
                  }
               }

               // Gauge fill when not on fire: black covers the uncharged part, so charge 25 on a
               // 100 px gauge is covered from x 50 with 48 px.
               gr.drawImage(stateBarImages[6], gaugeSlideX, 60, 20);
               if (!player.isOnFire()) {
                  gr.setColor(0);
                  gr.fillRect(chargeLevel * gaugeWidth / 50 + gaugeSlideX, 62, gaugeWidth - chargeLevel * gaugeWidth / 50 - 2, 3);
               } else {
                  // On fire the gauge shows the fire timer against 350 instead, cycling flame
                  // images 7 to 9 each frame; a timer of 175 fills half.
                  int gaugeX = gaugeSlideX;
                  int fillWidth = player.getFireTimer() * gaugeWidth / 350;
                  gr.setColor(0);
                  gr.fillRect(gaugeX, 61, gaugeWidth - 2, 5);
                  gr.setClip(gaugeX, 61, fillWidth, 5);
                  gr.drawImage(stateBarImages[7 + animFrame % 3], gaugeX, 61, 20);
               }

               // Combo digits appear from a combo of 2, with the combo image just after the last
               // digit.
               if (player.comboCount > 1) {
                  int digitsX = 4;
                  if (chargeLevel < player.comboCount) {
                     digitsX = 8;
                  }

                  int digitWidth = stateBarImages[4].getWidth() / 10;
                  int digitHeight = stateBarImages[4].getHeight();
                  String comboText = player.comboCount + "";
                  GameUtils.drawDigitsFromString(gr, comboText, digitWidth, digitHeight, digitsX, 60 - stateBarImages[4].getHeight() - 2, stateBarImages[4]);
                  gr.setClip(0, 0, screenWidth, screenHeight);
                  gr.drawImage(stateBarImages[5], comboText.length() * digitWidth + 2 + digitsX, 60 - stateBarImages[5].getHeight(), 20);
               }

               // While the combo runs, chargeLevel follows it, and reaching 50 sets the player on
               // fire once.
               if (player.comboActive) {
                  chargeLevel = player.comboCount;
                  if (chargeLevel >= 50 && !player.isOnFire()) {
                     player.setOnFire(true);
                  }
               } else if (!player.isOnFire() && chargeLevel > 0) {
                  // The combo has ended while not on fire, so the charge turns into a burst
                  // starting at the gauge tip, with x at most 50.
                  int startX = chargeLevel * gaugeWidth / 50;
                  if (startX > 50) {
                     startX = 50;
                  }

                  int charge = chargeLevel;
                  burstFlashing = true;
                  burstX = startX;
                  burstY = 60;
                  // charge ranges picking the burst animation
                  int[] thresholds = new int[]{23, 39, 50};
                  // Example: charge 10 gives type 0 with 20 gold, charge 30 type 1 with (30 - 23)
                  // * 20 = 140 dander, and charge 45 type 2 with (45 - 39) * 10 = 60 HP.
                  if (charge <= thresholds[0]) {
                     burstReward = charge << 1;
                     burstType = 0;
                  } else if (charge <= thresholds[1]) {
                     burstReward = (charge - thresholds[0]) * 20;
                     burstType = 1;
                  } else {
                     burstReward = (charge - thresholds[1]) * 10;
                     burstType = 2;
                  }

                  // This is the frame count of strip stateBarImages[11 + burstType]. It is used as the
                  // divisor for the frame width when drawing.
                  int[] frameCounts = new int[]{4, 4, 1};
                  burstFrames = frameCounts[burstType];
                  // Zeroing the charge makes the conversion happen once per combo.
                  chargeLevel = 0;
               }

               // Flash phase: a frame of the five-frame effect strip, centred on the burst point.
               if (burstFlashing) {
                  gr.setClip(0, 0, screenWidth, screenHeight);
                  Image effect = stateBarImages[10];
                  // The effect strip holds 5 frames, and burstFrame picks the frame.
                  int frameWidth = effect.getWidth() / 5;
                  int frameHeight = effect.getHeight();
                  GameUtils.drawImageTransformed(gr, burstFrame * frameWidth, 0, frameWidth, frameHeight,
                        burstX - (frameWidth >> 1), burstY + 4 - (frameHeight >> 1), 0, effect);
               }

               // Flight phase: the reward sprite moves toward its counter; see updateBurst.
               if (burstFlying) {
                  Image effect = stateBarImages[11 + burstType];
                  int frameWidth = effect.getWidth() / burstFrames;
                  int frameHeight = effect.getHeight();
                  GameUtils.drawImageTransformed(gr, burstFrame * frameWidth, 0, frameWidth, frameHeight,
                        burstX - (frameWidth >> 1), burstY - 4 - (frameHeight >> 1), 0, effect);
               }

               if (dialogueShown) {
                  gr.setFont(font);
                  gr.setClip(0, 0, screenWidth, screenHeight);
                  // The box is anchored bottom-left (anchor 36, BOTTOM | LEFT), text starts three
                  // line heights above the bottom, and the prompt icon sits near the bottom-right
                  // corner.
                  gr.drawImage(dialogImages[0], 0, screenHeight, 36);
                  drawTypewriterText(gr, dialoguePage, 17, screenHeight - font.getHeight() * 3 + 3, 3, screenWidth - 25, 0, 0, 16773120);
                  gr.drawImage(dialogImages[2], screenWidth - 11, screenHeight - 11, 20);
                  Image portrait = dialogImages[1];
                  // dialogPosition picks a fifth of the portrait strip: 1 shows frame 0 at the
                  // left edge; 0, 2, 3 and 4 show frames 1, 2, 3 and 4 at the right edge; -1 draws
                  // none.
                  switch (dialogPosition) {
                  case 0:
                     GameUtils.drawImageTransformed(gr, GameUtils.getImageWidth(portrait) / 5, 0, GameUtils.getImageWidth(portrait) / 5, GameUtils.getImageHeight(portrait),
                           screenWidth - GameUtils.getImageWidth(portrait) / 5, screenHeight - GameUtils.getImageHeight(dialogImages[0]) - GameUtils.getImageHeight(portrait), 0, portrait);
                     break;
                  case 1:
                     GameUtils.drawImageTransformed(gr, 0, 0, GameUtils.getImageWidth(portrait) / 5, GameUtils.getImageHeight(portrait),
                           0, screenHeight - GameUtils.getImageHeight(dialogImages[0]) - GameUtils.getImageHeight(portrait), 0, portrait);
                     break;
                  case 2:
                     GameUtils.drawImageTransformed(gr, GameUtils.getImageWidth(portrait) / 5 << 1, 0, GameUtils.getImageWidth(portrait) / 5, GameUtils.getImageHeight(portrait),
                           screenWidth - GameUtils.getImageWidth(portrait) / 5, screenHeight - GameUtils.getImageHeight(dialogImages[0]) - GameUtils.getImageHeight(portrait), 0, portrait);
                     break;
                  case 3:
                     GameUtils.drawImageTransformed(gr, GameUtils.getImageWidth(portrait) / 5 * 3, 0, GameUtils.getImageWidth(portrait) / 5, GameUtils.getImageHeight(portrait),
                           screenWidth - GameUtils.getImageWidth(portrait) / 5, screenHeight - GameUtils.getImageHeight(dialogImages[0]) - GameUtils.getImageHeight(portrait), 0, portrait);
                     break;
                  case 4:
                     GameUtils.drawImageTransformed(gr, GameUtils.getImageWidth(portrait) / 5 << 2, 0, GameUtils.getImageWidth(portrait) / 5, GameUtils.getImageHeight(portrait),
                           screenWidth - GameUtils.getImageWidth(portrait) / 5, screenHeight - GameUtils.getImageHeight(dialogImages[0]) - GameUtils.getImageHeight(portrait), 0, portrait);
                     break;
                  default:
                     break;
                  }
               } else if (shopOpen) {
                  // The shop panel is drawn only when no dialogue is shown.
                  this.drawShopPanel(gr);
               }
            } catch (RuntimeException e) {
               // A failing draw call is printed and the rest of this level frame is skipped; the
               // next frame tries again.
               e.printStackTrace();
            }
         }
         break;
      case 1:
         drawMap(gr);
         break;
      case 2:
         // optionState selects the submenu page. Pages 2 and 5 draw nothing here.
         switch (optionState) {
         case 0:
            this.drawMainMenu(gr);
            break;
         case 1:
            // Mission page: frame with a back label, then the mission text.
            drawFrame(gr, 0);
            gr.setFont(font);
            gr.setColor(13943916);
            if (currentStage == 0) {
               // In the camp the page describes the giver's next mission by message index: state 0
               // shows a prompt to go and explore, state 1 its title, what is still needed and its
               // icon.
               int mission = MissionManager.getMessageIndex();
               if (MissionManager.missionStates[mission] == 0) {
                  gr.drawString("Đi thăm dò tình hình một chút", screenWidth >> 1, 103, 17);
               } else if (MissionManager.missionStates[mission] == 1) {
                  gr.drawString(MissionManager.missionTitles[mission], screenWidth >> 1, 103, 17);
                  int required = MissionManager.getConditionValue(mission);
                  int collected = missionManager.goodsCount;
                  // Remaining never goes below 0, so requiring 17 with 20 collected shows 0.
                  int remaining = 0;
                  if (required > collected) {
                     remaining = required - collected;
                  }

                  gr.drawString("Còn cần " + MissionManager.taskTexts[mission][0] + remaining + MissionManager.taskTexts[mission][1], screenWidth >> 1, 218, 17);
                  gr.drawImage(questIcon, screenWidth >> 1, (screenHeight - GameUtils.getImageHeight(questIcon)) / 2 + 8, 17);
               }
            } else {
               // On a mission stage it shows the current mission, or a congratulation once it is
               // complete.
               int mission = MissionManager.getCurrentMission();
               if (MissionManager.missionStates[mission] == 1) {
                  gr.drawString(MissionManager.missionTitles[mission], screenWidth >> 1, 103, 17);
                  int required = MissionManager.getConditionValue(mission);
                  int collected = missionManager.goodsCount;
                  int remaining = 0;
                  if (required > collected) {
                     remaining = required - collected;
                  }

                  gr.drawString("Còn cần " + MissionManager.taskTexts[mission][0] + remaining + MissionManager.taskTexts[mission][1], screenWidth >> 1, 218, 17);
                  gr.drawImage(questIcon, screenWidth >> 1, (screenHeight - GameUtils.getImageHeight(questIcon)) / 2 + 8, 17);
               } else if (MissionManager.missionStates[mission] == 2) {
                  gr.drawString("Chúc mừng, nhiệm vụ hoàn thành!", screenWidth >> 1, 103, 17);
               }
            }
            break;
         case 2:
         case 5:
            break;
         case 3:
            this.drawSoundMenu(gr);
            break;
         case 4:
            this.drawHelp(gr);
            break;
         case 6:
            this.drawConfirm(gr);
         }
         break;
      case 3:
         drawVictory(gr);
         break;
      case 4:
         // Anchor 3 is HCENTER|VCENTER, which centres failImage on the screen.
         drawWipeBuffer(gr, screenWidth, screenHeight, 0, 0);
         gr.setClip(0, 0, screenWidth, screenHeight);
         gr.drawImage(failImage, screenWidth >> 1, screenHeight >> 1, 3);
         break;
      case 6:
         drawFinish(gr);
      }

   }

   /**
    * Moves value one step. Directions 1 and 4 lower it to no less than 0, directions 2 and 8 raise
    * it to no more than max, and any other direction returns it unchanged. Example: stepClamped(0,
    * 0, 1, 8) gives 1, and stepClamped(0, 0, 1, 4) stays 0.
    */
   private static int stepClamped(int value, int extra, int max, int direction) {
      switch (direction) {
      case 1:
      case 4:
         if (value > 0) {
            --value;
         } else {
            value = 0;
         }
         break;
      case 2:
      case 8:
         if (value < max) {
            ++value;
         } else {
            value = max;
         }
      }

      return value;
   }

	private void drawShopPanel(Graphics g) {
		g.setFont(font);
		g.setClip(0, 0, screenWidth, screenHeight);
		// offSetX is the screen width left after two panel widths. The left half sits at offSetX /
		// 2, and a mirrored copy (transform 1) forms the right half, overlapping by 2 px.
		int offSetX = (screenWidth - shopImages[0].getWidth() * 2);
		int offSetY = (screenHeight - shopImages[0].getHeight()) / 2;
		g.drawImage(shopImages[0], offSetX / 2, (screenHeight - shopImages[0].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
		GameUtils.drawImageTransformed(g, 0, 0, shopImages[0].getWidth(), shopImages[0].getHeight(),
				(offSetX / 2 + shopImages[0].getWidth()) - 2, (screenHeight - shopImages[0].getHeight()) / 2,
				1, shopImages[0]);
		g.setColor(0xffffff);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(shopImages[13], screenWidth >> 1, offSetY + 2, Graphics.HCENTER | Graphics.TOP);
		// Both tabs come from the two halves of shopImages[6], 65 px apart; the selected tab is
		// then drawn over from shopImages[5] with a marker above it.
		for (int i = 0; i < 2; i++) {
			GameUtils.drawImageTransformed(g, i * shopImages[6].getWidth() / 2, 0, shopImages[6].getWidth() / 2,
					shopImages[6].getHeight(), (offSetX / 2) + 30 + i * 65, offSetY + 25, 0, shopImages[6]);
		}
		GameUtils.drawImageTransformed(g, this.boardRow * shopImages[5].getWidth() / 2, 0, shopImages[5].getWidth() / 2,
				shopImages[5].getHeight(), (offSetX / 2) + 30 + this.boardRow * 65, offSetY + 25, 0, shopImages[5]);
		GameUtils.drawImageTransformed(g, 0, 0, shopImages[7].getWidth(), shopImages[7].getHeight(),
				(offSetX / 2) + 23 + this.boardRow * 65, offSetY + 20, 0, shopImages[7]);
		String[] s = { "Vàng chưa đủ", "Đã trang bị vật phẩm" };
		// Scroll arrows blink: the one at y 210 while the list has more than 4 items and boardCol
		// is not 8, the mirrored one at y 136 once boardCol passes 3.
		if (isBlinkOn(3) == true) {
			if (this.boardSize > 4 && this.boardCol != 8) {
				GameUtils.drawImageTransformed(g, 0, 0, shopImages[2].getWidth(), shopImages[2].getHeight(), offSetX + 62, 210,
						0, shopImages[2]);
			}
			if (this.boardCol > 3) {
				GameUtils.drawImageTransformed(g, 0, 0, shopImages[2].getWidth(), shopImages[2].getHeight(), offSetX + 62, 136,
						2, shopImages[2]);
			}
		}
		// The cursor bar sits on rowIndex, 18 px per row from y 141.
		GameUtils.drawImageTransformed(g, 0, 0, shopImages[8].getWidth(), shopImages[8].getHeight(),
				(offSetX / 2) + 9, 141 + this.rowIndex * 18, 0, shopImages[8]);
		// Item text rows are clipped to a 72 px window (four 18 px rows) and shifted by
		// shopListOffset, which scrolling moves in 18 px steps.
		for (int i = 0; i < this.boardSize; i++) {
			g.setClip((offSetX / 2) + 2, 135, 150, 72);
			if (this.boardRow == 0) {
				g.drawImage(shopImages[15], (offSetX / 2) + 39, 142 + i * 18, Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawImage(shopImages[14], (offSetX / 2) + 39 , 142 + i * 18, Graphics.LEFT | Graphics.TOP);
			}
			g.drawString(this.upgradeBonusText[this.boardRow][i], (offSetX / 2) + 52 + 10, 138 + i * 18 + this.shopListOffset,
					Graphics.LEFT | Graphics.TOP);
		}

		// Compares the highlighted item with what is worn: image 12 when the current value is
		// higher, 11 when lower, nothing when equal.
		if (this.boardRow == 1) {
			if (player.getWeaponBonus() > this.upgradeBonus[this.boardRow][this.boardCol]) {
				g.drawImage(shopImages[12], (offSetX / 2) + 104 - 3, 142 + this.rowIndex * 18,
						Graphics.LEFT | Graphics.TOP);
			} else if (player.getWeaponBonus() < this.upgradeBonus[this.boardRow][this.boardCol]) {
				g.drawImage(shopImages[11], (offSetX / 2) + 104 - 3, 142 + this.rowIndex * 18,
						Graphics.LEFT | Graphics.TOP);
			}
		} else if (player.getArmour() > this.upgradeBonus[this.boardRow][this.boardCol]) {
			g.drawImage(shopImages[12], (offSetX / 2) + 104, 142 + this.rowIndex * 18, Graphics.LEFT | Graphics.TOP);
		} else if (player.getArmour() < this.upgradeBonus[this.boardRow][this.boardCol]) {
			g.drawImage(shopImages[11], (offSetX / 2) + 104, 142 + this.rowIndex * 18, Graphics.LEFT | Graphics.TOP);
		}

		// Visible window of at most four rows of the list
		int i = this.cursorPos;
		int k;
		// Example: boardCol 2 of 9 items draws from cursorPos with k = 6, and the j < 4 bound
		// still stops after four rows.
		if (this.boardCol < this.shopVisibleRows - 1) {
			k = this.boardSize < 4 ? this.boardSize : this.boardCol + 4;
		} else {
			i = this.cursorPos;
			k = this.cursorPos + 4;
		}

		int j = 0;
		for (; i < k & j < 4; j++) {
			// Equipped items get a marker.
			if (equippedUpgrades[this.boardRow][i] != -1) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(shopImages[10], (offSetX / 2) + 33 + 58 + 5, 143 + j * 18, Graphics.LEFT | Graphics.TOP);
			}
			// Item icon: a 16 by 16 cell of shopImages[3], with the column set by tab (boardRow *
			// 16) and the row set by item (i * 16).
			GameUtils.drawImageTransformed(g, this.boardRow << 4, i << 4, 16, 16, (offSetX / 2) + 10, 140 + j * 18,
					0, shopImages[3]);
			// Price in 7 px wide digits from shopImages[9].
			GameUtils.drawScore(g, shopImages[9], (offSetX / 2) + 136, 145 + j * 18, 7, shopImages[9].getHeight(),
					this.upgradeCost[this.boardRow][i], 3);
			i++;
		}

		if (this.cursorMode == 1) {
			GameUtils.drawOutlinedString("Xác định mua", offSetX - 28, 218, 0x928e68, 0x000000,
					g);
			GameUtils.drawOutlinedString("ok", 135, 218, 0x928e68, 0x000000, g);
			GameUtils.drawOutlinedString("ko", 160, 218, 0x928e68, 0x000000, g);
			if (isBlinkOn(3) == true) {
				GameUtils.drawImageTransformed(g, 0, 0, 4, 7, 122 + this.buttonIndex * 25 + 5, 223, 1,
						shopImages[1]);
			}
		} else {
			GameUtils.drawOutlinedString("Trở về", offSetX + 50 + 25, 216, 0x928e68, 0x000000,
					g);
		}
		  
		
		// The message shows when the highlighted item costs more than the player's gold, or when
		// it has the length of the already-equipped message.
		if (player.gold < this.upgradeCost[this.boardRow][this.boardCol]) {
			GameUtils.drawOutlinedString(this.shopMessage, (screenWidth - this.font.stringWidth(this.shopMessage)) / 2, 218, 0xffff008, 0x000000, g);
		}
		if (this.shopMessage.length() == s[1].length()) {
			GameUtils.drawOutlinedString(this.shopMessage, (screenWidth - this.font.stringWidth(this.shopMessage)) / 2, 218, 0xffff008, 0x000000, g);
		}

		// Drives the blink of the arrows and of the ok/ko marker through isBlinkOn.
		animTick++;
	}

	private static void equipUpgrade(int boardRow, int boardCol) {
		// Only one item per tab can be equipped: the tab's flags are cleared, then the chosen item
		// is set to 0 and marked owned. Example: buying armour item 2 leaves equippedUpgrades[0]
		// as -1, -1, 0, -1 and so on.
		for (int i = 0; i < equippedUpgrades[boardRow].length; i++) {
			equippedUpgrades[boardRow][i] = -1;
		}
		equippedUpgrades[boardRow][boardCol] = 0;
		ownedUpgrades[boardRow][boardCol] = 0;
	}

	// True during the first half of a six-tick blink cycle
	private static boolean isBlinkOn(int n) {
		// With callers advancing animTick once per frame, ticks 0 to 2 return true and 3 to 5
		// false, so a blink lasts three frames each way.
		if (animTick >= 6) {
			animTick = 0;
		}
		if (animTick / 3 % 2 == 0) {
			return true;
		}
		return false;
	}

	private static void clearImageCache() {
		// Only the title backgrounds are freed.
		for (int i = 0; i < backgroundImages.length; i++) {
			backgroundImages[i] = null;
		}
	}

	private static void initMap() {
		// The map size comes from the map image, so worldMapImages must already be loaded, as
		// setWorldMapState(1) does.
		mapWidth = worldMapImages[0].getWidth();
		mapHeight = worldMapImages[0].getHeight();
		// If the map fits between 40 px bands, the bands grow to centre it: a 320 px screen and a
		// 200 px map give 60 px bands.
		if (screenHeight - (borderHeight << 1) >= mapHeight) {
			borderHeight = (screenHeight - mapHeight) >> 1;
		}
		// Every started mission (state above 0) opens its node, mission i at node i + 1.
		for (int i = 0; i < MissionManager.missionStates.length; i++) {
			if (MissionManager.missionStates[i] > 0) {
				// nodeStates is offset by one from missionStates because index 0 is the starting
				// node.
				nodeStates[i + 1] = 1;
			}
		}
		// The cursor starts on the node the player stands on.
		cursorPoint = endNode;
		// Scrolling starts with the current task's node edgeMargin px from the top-left. Node n's
		// x is at index 2n, so task 2 reads indices 6 and 7.
		scrollX = mapNodePositions[MissionManager.getCurrentTask() + 1 << 1] - edgeMargin;
		scrollY = mapNodePositions[(MissionManager.getCurrentTask() + 1 << 1) + 1] - edgeMargin;
		// The view spans the full width and the height between the bands.
		viewWidth = screenWidth;
		viewHeight = screenHeight - (borderHeight << 1);
		computeConnections();
	}

	// Marks the links between opened nodes and queues the nodes reachable from the current one
	private static void computeConnections() {
		// menuIndex 0 points at endNode, which is always the first queue entry.
		menuIndex = 0;
		eventQueue.removeAllElements();
		// Entries are strings that run() parses back with Integer.parseInt when the cursor moves.
		eventQueue.addElement(new StringBuffer().append(endNode).toString());
		// The last call's negative marks are first turned back into plain open states.
		for (int i = 0; i < nodeStates.length; i++) {
			if (nodeStates[i] < 0) {
				nodeStates[i] = -nodeStates[i];
			}
		}
		for (int i = 0; i < mapRoutes.length; i++) {
			// A route lights up (1) once both of its ends are open.
			if (Math.abs(nodeStates[mapRoutes[i][0]]) > 0 && Math.abs(nodeStates[mapRoutes[i][1]]) > 0) {
				routeStates[i] = 1;
			}
			for (int j = 0; j < mapRoutes[i].length; j++) {
				if (mapRoutes[i][j] == endNode) {
					// k is the other end of the pair: j 0 gives 1 and j 1 gives 0.
					int k = (j + 1) % 2;
					// An open neighbour joins the queue, and both ends and the route get -1, the
					// highlighted look in drawMap.
					if (Math.abs(nodeStates[mapRoutes[i][k]]) > 0) {
						eventQueue.addElement(new StringBuffer().append(mapRoutes[i][k]).toString());
						nodeStates[mapRoutes[i][k]] = -1;
						nodeStates[mapRoutes[i][j]] = -1;
						routeStates[i] = -1;
					}
				}
			}
		}
	}

	private void drawMap(Graphics g) {
		// Draws, in order: map, node dots, route dots, cursor, mission markers, marker on endNode,
		// black bands with border tiles, header, then one popup or the soft keys.
		int centerX = screenWidth / 2;
		int j = 0;
		int k = 0;
		int m = 0;
		int n = 0;
		int i1 = 0;
		int i2 = 0;
		int lineH = font.getHeight();
		g.setFont(font);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// When the map is taller than the space between the bands, drawing is clipped to that
		// space.
		if (screenHeight - (borderHeight << 1) < mapHeight) {
			g.setClip(0, borderHeight, screenWidth, screenHeight - (borderHeight << 1));
		}
		// The map is offset by the scroll and moved down by borderHeight.
		g.drawImage(worldMapImages[0], -scrollX, borderHeight - scrollY, Graphics.LEFT | Graphics.TOP);
		Image linePointImg = worldMapImages[3];
		// Dot images hold two cells side by side; k picks the left cell for negative (current or
		// reachable) entries and the right cell for positive ones.
		n = linePointImg.getWidth() >> 1;
		i1 = linePointImg.getHeight();
		k = 0;
		m = 0;
		for (int i = 0; i < nodeStates.length; i++) {
			if (nodeStates[i] == 0) {
				continue;
			}
			if (nodeStates[i] < 0) {
				k = 0;
			} else if (nodeStates[i] > 0) {
				k = 0 + n;
			}
			// Dots are centred on their node position, and y adds 40.
			j = mapNodePositions[i << 1] - scrollX - (n >> 1);
			m = mapNodePositions[(i << 1) + 1] + 40 - scrollY - (i1 >> 1);
			g.setClip(j, m, n, i1);
			g.drawImage(linePointImg, j - k, m, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		Image lineImg = worldMapImages[4];
		n = lineImg.getWidth() >> 1;
		i1 = lineImg.getHeight();
		k = 0;
		for (int i = 0; i < routeStates.length; i++) {
			if (routeStates[i] == 0) {
				continue;
			}
			if (routeStates[i] < 0) {
				k = 0;
			} else if (routeStates[i] > 0) {
				k = 0 + n;
			}
			for (int subIdx = 0; subIdx < routePaths[i].length >> 1; subIdx++) {
				j = routePaths[i][subIdx << 1] - scrollX - (n >> 1);
				m = routePaths[i][(subIdx << 1) + 1] + 40 - scrollY - (i1 >> 1);
				g.setClip(j, m, n, i1);
				g.drawImage(lineImg, j - k, m, Graphics.LEFT | Graphics.TOP);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}
		Image imgX = worldMapImages[5];
		n = imgX.getWidth() / 2;
		i1 = imgX.getHeight();
		// The cursor cell alternates each frame with blinkTimer % 2.
		GameUtils.drawImageTransformed(g, blinkTimer % 2 * n, 0, n, i1,
				mapNodePositions[cursorPoint << 1] - (n >> 1) - scrollX,
				mapNodePositions[(cursorPoint << 1) + 1] - (i1 >> 1) + 40 - scrollY, 0,
				imgX);
		int missionIdx;
		// An in-progress current task gets an animated, bobbing flag over its node; a completed
		// one gets the flag over node 0, the camp.
		if (MissionManager.missionStates[MissionManager.getCurrentTask()] == 1) {
			Image img1 = worldMapImages[6];
			n = img1.getWidth() / 4;
			i1 = img1.getHeight();
			i2 = blinkTimer % 4 * n;
			GameUtils
					.drawImageTransformed(
							g,
							i2,
							0,
							n,
							i1,
							mapNodePositions[MissionManager.getCurrentTask() + 1 << 1] - (n >> 1) - scrollX,
							mapNodePositions[(MissionManager.getCurrentTask() + 1 << 1) + 1] - i1 + 40
									- scrollY - blinkTimer % 4, 0, img1);
		} else if (MissionManager.missionStates[MissionManager.getCurrentTask()] == 2) {
			Image flagImg = worldMapImages[6];
			n = flagImg.getWidth() / 4;
			i1 = flagImg.getHeight();
			GameUtils.drawImageTransformed(g, blinkTimer % 4 * n, 0, n, i1, mapNodePositions[0] - (n >> 1) - scrollX,
					mapNodePositions[1] - i1 + 40 - scrollY - blinkTimer % 4, 0,
					flagImg);
		}
		Image pinImg = worldMapImages[7];
		n = pinImg.getWidth() / 4;
		i1 = pinImg.getHeight();
		i2 = blinkTimer % 4 * n;
		// Every active mission that is in progress gets a pin at its node, mission i at node i +
		// 1.
		int activeTasks[] = MissionManager.getActiveMissions();
		for (int i = 0; i < activeTasks.length; i++) {
			missionIdx = MissionManager.missionStates[activeTasks[i]];
			if (missionIdx != 1) {
				continue;
			}
			m = mapNodePositions[activeTasks[i] + 1 << 1] - (n >> 1) - scrollX;
			k = mapNodePositions[(activeTasks[i] + 1 << 1) + 1] - i1 + 40 - scrollY - blinkTimer % 4;
			GameUtils.drawImageTransformed(g, i2, 0, n, i1, m, k, 0, pinImg);
		}
		Image startFlagImg = worldMapImages[8];
		n = startFlagImg.getWidth() / 3;
		i1 = startFlagImg.getHeight();
		i2 = blinkTimer % 3 * n;
		m = mapNodePositions[endNode << 1] - (n >> 1) - scrollX;
		k = mapNodePositions[(endNode << 1) + 1] - i1 + 40 - scrollY;
		// The marker on endNode is mirrored (transform 1) when the cursor lies to its left.
		if (mapNodePositions[cursorPoint << 1] < mapNodePositions[endNode << 1]) {
			GameUtils.drawImageTransformed(g, i2, 0, n, i1, m, k, 1, startFlagImg);
		} else {
			GameUtils.drawImageTransformed(g, i2, 0, n, i1, m, k, 0, startFlagImg);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		// The black bands cover any part of the map drawn outside the view.
		g.fillRect(0, 0, screenWidth, borderHeight);
		g.fillRect(0, screenHeight - borderHeight, screenWidth, borderHeight);
		Image borderImg = worldMapImages[1];
		Image border1 = worldMapImages[2];
		Image border2;
		n = borderImg.getWidth();
		// The tile count is rounded up to cover the width: width 240 and 100 px tiles give 3
		// tiles.
		int count = screenWidth / n;
		if (screenWidth % n != 0) {
			count = screenWidth / n + 1;
		}
		for (j = 0; j < count; j++) {
			g.drawImage(borderImg, 0 + j * n, borderHeight, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(border1, 0 + j * n, screenHeight - borderHeight, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xc8b860);
		border2 = otherImages[0];
		n = border2.getWidth();
		j = screenWidth - n >> 1;
		g.drawImage(otherImages[0], j, 5, Graphics.LEFT | Graphics.TOP);
		// The header shows the name of the node under the cursor.
		g.drawString(areaNames[cursorPoint],centerX , 7, Graphics.HCENTER | Graphics.TOP);
		// Popups have a fixed priority: return-to-menu, then node description, then mission
		// complete; with none open, the normal soft keys show.
		if (backPressed) {
			Image backBg = otherImages[1];
			n = backBg.getWidth();
			int k0 = backBg.getHeight();
			j = screenWidth - n >> 1;
			k = screenHeight - k0 >> 1;
			g.drawImage(backBg, j, k, Graphics.LEFT | Graphics.TOP);
			g.drawString("Trở về menu chính", centerX, k + 5 + lineH + 5, Graphics.HCENTER | Graphics.TOP);
			drawSoftKeys(g, "Xác định", "Hủy bỏ", 0xc8b860);
		} else if (pendingConfirm) {
			Image offSetXBg = otherImages[1];
			n = offSetXBg.getWidth();
			int k1 = offSetXBg.getHeight();
			j = screenWidth - n >> 1;
			k = screenHeight - k1 >> 1;
			g.drawImage(offSetXBg, j, k, Graphics.LEFT | Graphics.TOP);
			// Description lines come from questDescriptions wrapped to 115 px when the popup
			// opened.
			for (i2 = 0; i2 < nodeDescriptionLines.length; i2++) {
				g.drawString(nodeDescriptionLines[i2], j + 13, k - 10 + lineH + i2 * lineH + 2, Graphics.LEFT | Graphics.TOP);
			}
			drawSoftKeys(g, "Tiến vào ", "Hủy bỏ", 0xc8b860);
		} else if (missionCompleteShown) {
			Image offsetXBg = otherImages[1];
			n = offsetXBg.getWidth();
			int k2 = offsetXBg.getHeight();
			j = screenWidth - n >> 1;
			k = screenHeight - k2 >> 1;
			g.drawImage(offsetXBg, j, k, Graphics.LEFT | Graphics.TOP);
			g.drawString("Nhiệm vụ hoàn thành", centerX, k + 8, Graphics.HCENTER | Graphics.TOP);
			g.drawLine(j + 10, k + 9 + lineH, j + n - 10, k + 9 + lineH);
			if (MissionManager.rewardType != null) {
				// The reward text alternates between white and red every painted frame.
				if (animFrame % 2 == 0) {
					g.setColor(0xffffff);
				} else {
					g.setColor(0xff0000);
				}
			
				g.drawString(MissionManager.rewardType + "+" + MissionManager.rewardAmount, centerX, k - 15 + lineH * 3,
						Graphics.HCENTER | Graphics.TOP);
			}
			drawSoftKeys(g, "Xác định", null, 0xc8b860);
		} else {
			drawSoftKeys(g, "Lựa chọn", "Hủy bỏ", 0xc8b860);
		}
	}

	private static void drawSoftKeys(Graphics g, String leftText, String rightText, int color) {
		g.setFont(font);
		g.setClip(0, 0, screenWidth, screenHeight);
		// Each label is drawn black 1 px right and down, then in colour, which gives a shadow; a
		// null label leaves that side empty.
		if (leftText != null) {
			g.setColor(0);
			g.drawString(leftText, 5 + 1, screenHeight - 5 + 1, Graphics.LEFT | Graphics.BOTTOM);
			g.setColor(color);
			g.drawString(leftText, 5, screenHeight - 5, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (rightText != null) {
			g.setColor(0);
			g.drawString(rightText, screenWidth - 5 + 1, screenHeight - 5 + 1, Graphics.RIGHT | Graphics.BOTTOM);
			g.setColor(color);
			g.drawString(rightText, screenWidth - 5, screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	private void updateBurst() {
		// burstFlashing holds the transition for six ticks before the slide begins.
		if (burstFlashing) {
			burstFrame++;
			if (burstFrame > 5) {
				burstFrame = 0;
				burstFlashing = false;
				burstFlying = true;
			}
		}

		if (burstFlying) {
			// burstType selects the slide direction and also which bonus applyBurstReward raises
			// with the accumulated burstReward.
			switch (burstType) {
			// Type 0 (gold) falls 6 px and drifts 1 px left per frame, stopping at x 15, until it
			// is 5 px above the bottom. From y 60 on a 320 px screen that takes 43 frames.
			case 0:
				if (++burstFrame >= burstFrames) {
					burstFrame = 0;
				}
				burstX--;
				burstY += 6;
				if (burstX <= 15) {
					burstX = 15;
				}
				if (burstY >= screenHeight - 5) {
					burstY = screenHeight - 5;
					burstFlying = false;
					// On arrival the reward is paid once and the burst state is cleared.
					applyBurstReward(burstReward);
					burstReward = 0;
					burstFrame = 0;
					return;
				}
				break;
			// Types 1 and 2 rise 5 px and drift 1 px right per frame, stopping 40 px from the
			// right edge; type 1 lands at y 20 and type 2 at y 0.
			case 1:
				if (++burstFrame >= burstFrames) {
					burstFrame = 0;
				}
				burstX++;
				burstY -= 5;
				if (burstX >= screenWidth - 40) {
					burstX = screenWidth - 40;
				}
				if (burstY <= 20) {
					burstY = 20;
					burstFlying = false;
					applyBurstReward(burstReward);
					burstReward = 0;
					burstFrame = 0;
					return;
				}
				break;
			case 2:
				if (++burstFrame >= burstFrames) {
					burstFrame = 0;
				}
				burstX++;
				burstY -= 5;
				if (burstX >= screenWidth - 40) {
					burstX = screenWidth - 40;
				}
				if (burstY <= 0) {
					burstY = 0;
					burstFlying = false;
					applyBurstReward(burstReward);
					burstReward = 0;
					burstFrame = 0;
				}
				break;
			}
		}

	}

	private static void applyBurstReward(int loop) {
		// loop is the amount: gold for type 0, dander for type 1, HP for type 2.
		switch (burstType) {
		case 0:
			player.gold += loop;
			break;
		case 1:
			player.setDander(player.getDander() + loop);
			break;
		case 2:
			player.setBlood(player.getBlood() + loop);
			break;
		}
	}

	private static void setDrawEntry(int i, int x, int y, int v) {
		// x goes to drawIndex, y to drawType and v to drawKey, so callers pass the pool index,
		// then the type tag, then the sort key.
		drawIndex[i] = x;
		drawType[i] = y;
		drawKey[i] = v;
	}

    /**
     * Builds a draw list of every active object, sorts it by y and paints it. drawType holds the
     * type tag (0 player, 1 enemies, 2 shots, 3 traps, 4 drops, 5 animals, 6 campPeople), drawIndex
     * the array index and drawKey the y sort key.
     */
    private void drawSprites(Graphics graphics) {
        drawCount = 0;
        // The player always fills entry 0 and sorts by groundY like enemies; the other objects
        // sort by y.
        setDrawEntry(0, player.index, 0, player.groundY);
        ++drawCount;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].isActive()) {
                setDrawEntry(drawCount, enemies[i].index, 1, enemies[i].groundY);
                ++drawCount;
            }
        }
        for (int i = 0; i < shots.length; i++) {
            if (shots[i].isActive()) {
                setDrawEntry(drawCount, shots[i].index, 2, shots[i].y);
                ++drawCount;
            }
        }
        for (int i = 0; i < traps.length; i++) {
            if (traps[i].isActive()) {
                setDrawEntry(drawCount, traps[i].index, 3, traps[i].y);
                ++drawCount;
            }
        }
        for (int i = 0; i < drops.length; i++) {
            if (drops[i].isActive()) {
                setDrawEntry(drawCount, drops[i].index, 4, drops[i].y);
                ++drawCount;
            }
        }
        for (int i = 0; i < animals.length; i++) {
            if (animals[i].isActive()) {
                setDrawEntry(drawCount, animals[i].index, 5, animals[i].y);
                ++drawCount;
            }
        }
        for (int i = 0; i < campPeople.length; i++) {
            if (campPeople[i].isActive()) {
                setDrawEntry(drawCount, campPeople[i].index, 6, campPeople[i].y);
                ++drawCount;
            }
        }
        // drawListSize keeps the entry count because drawCount is counted down to zero by the sort
        // loop.
        drawListSize = drawCount;
        // sắp xếp nổi bọt theo khóa để vẽ từ sau ra trước
        int j;
        // Bubble sort over the draw list by the y key in drawKey, lowest y first, so objects lower
        // on screen are painted last and overlap those behind them. With drawListSize entries there
        // are drawListSize-1 passes. An empty list can't occur because the player is always entry
        // 0, so --drawCount never starts below zero.
        while (--drawCount != 0) {
            int i;
            for (i = 0; i < drawCount; i++) {
                // Equal keys are swapped too, so ties do not keep the order in which the list was
                // built.
                if (drawKey[i] >= drawKey[i + 1]) {
                    j = drawType[i];
                    drawType[i] = drawType[i + 1];
                    drawType[i + 1] = j;
                    j = drawIndex[i];
                    drawIndex[i] = drawIndex[i + 1];
                    drawIndex[i + 1] = j;
                    j = drawKey[i];
                    drawKey[i] = drawKey[i + 1];
                    drawKey[i + 1] = j;
                }
            }
        }
        try {
            for (int i = 0; i < drawListSize; i++) {
                // Each type tag dispatches to its pool's draw method with the stored index.
                switch (drawType[i]) {
                    case 0:
                        player.render(graphics);
                        break;
                    case 1:
                        enemies[drawIndex[i]].paint(graphics);
                        break;
                    case 2:
                        shots[drawIndex[i]].draw(graphics);
                        break;
                    case 3:
                        traps[drawIndex[i]].draw(graphics);
                        break;
                    case 4:
                        drops[drawIndex[i]].draw(graphics);
                        break;
                    case 5:
                        animals[drawIndex[i]].draw(graphics);
                        break;
                    case 6:
                        campPeople[drawIndex[i]].draw(graphics);
                        break;
                }
            }
        } catch (Exception ex) {
            // A failing draw is printed and the rest of this frame's sprites are skipped.
            ex.printStackTrace();
        }
    }

    /**
     * Story lines scroll through a clipped band of three line heights near the bottom, spaced two
     * line heights apart and moved by storyY.
     */
    private void drawVictory(Graphics graphics) {
        Font font = GameCanvas.font;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setFont(font);
        graphics.setColor(16777215);
        graphics.drawString("Trò chơi thắng lợi", screenWidth >> 1, 3, 17);
        // The win image sits under the title, one line height plus 6 px down.
        graphics.drawImage(winImage, screenWidth >> 1, font.getHeight() + 6, Graphics.TOP | Graphics.HCENTER);
        int w = screenWidth;
        int h = screenHeight;
        // The clip is three line heights tall and ends 20 px above the bottom, where storyY
        // starts, so lines scroll into it from below.
        graphics.setClip(0, h - font.getHeight() * 3 - 20, w, font.getHeight() * 3);
        graphics.setColor(16777215);
        for (int i = 0; i < storyLines.length; i++) {
            // Line i is drawn at storyY plus 2i line heights.
            graphics.drawString(storyLines[i], 10, storyY + i * (font.getHeight() << 1), Graphics.TOP | Graphics.LEFT);
        }
        drawSoftKeys(graphics, null, "Trở về", 16777215);
    }

    private static void releaseResources() {
        // Frees what the victory screen loaded, once it has been left.
        winImage = null;
        storyLines = null;
        System.gc();
    }

    /**
     * Draws the finish screen. The black bars of height barHeight close in from the top and
     * bottom, and fadeSteps lines of finishTexts are revealed one at a time. positions has 11
     * entries, so fadeSteps must not exceed 11 or the finishTexts length.
     */
    private static void drawFinish(Graphics graphics) {
        // Screen cells for finishTexts in three rows (y 92, 118, 142): label at x 30, separator at
        // 122, value at 134 and multiplier at 163.
        int[][] positions =
                {{30, 92}, {122, 92}, {134, 92}, {163, 92}, {30, 118}, {122, 118}, {134, 118}, {163, 118}, {30, 142}, {122, 142}, {134, 142}};
        graphics.setColor(0);
        // Bars grow in from the top and bottom edges, barHeight each.
        graphics.fillRect(0, 0, screenWidth, barHeight);
        graphics.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
        // The wipe buffer shows only while the bars are between 31 and 42 px.
        if (30 < barHeight && barHeight < 43) {
            drawWipeBuffer(graphics, screenWidth, screenHeight, 0, 0);
        }
        if (barHeight >= 44) {
            graphics.drawImage(finishImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setColor(16765955);
        // From the last cell on, the colour follows blinkTick's parity while it counts up to 10.
        if (fadeSteps >= finishTexts.length - 1) {
            if (blinkTick % 2 == 0) {
                graphics.setColor(65459);
            } else {
                graphics.setColor(16765955);
            }
        }
        // Once blinkTick reaches 10 the continue prompt blinks, and run() accepts confirm.
        if (blinkTick >= 10) {
            graphics.setColor(16777215);
            if (isBlinkOn(3)) {
                graphics.drawString("Nhấn xác nhận tiếp tục trò chơi", screenWidth >> 1, screenHeight - 30,
                        Graphics.TOP | Graphics.HCENTER);
            }
            graphics.setColor(65459);
            animTick++;
        }
        for (int i = 0; i < fadeSteps; i++) {
            graphics.drawString(finishTexts[i], positions[i][0], positions[i][1], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Computes the end-of-stage bonus into finishTexts and adds it to the player's points.
     * finishTexts must already hold at least 11 entries.
     */
    private static void initFinish() {
        try {
            if (finishImage == null) {
                finishImage = GameUtils.loadResourceImage("/finish/0.png");
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        barHeight = 0;
        fadeSteps = 0;
        blinkTick = 0;
        int bonus = 0;
        // Example: 100 of 100 HP gives x2 and 200; with a max combo of 12 the total is 200 + 60 =
        // 260 gold. At 60 of 100 HP the row reads x1 and adds 60.
        finishTexts[2] = String.valueOf(player.getBlood());
        if (player.getBlood() == player.getMaxBlood()) {
            finishTexts[3] = "x2";
            bonus = player.getBlood() << 1;
        } else if (player.getBlood() < player.getMaxBlood()) {
            finishTexts[3] = "x1";
            bonus = player.getBlood();
        }
        // Each hit of the best combo is worth 5.
        finishTexts[6] = String.valueOf(player.getMaxCombo());
        bonus += player.getMaxCombo() * 5;
        finishTexts[10] = String.valueOf(bonus);
        player.gold += bonus;
        // The best combo is reset so the next stage counts from zero.
        player.resetMaxCombo();
    }

    /**
     * Draws the shared menu frame. For the first 5 calls after frameDrawCount is reset, the wipe
     * buffer is drawn as the background. After that frameDrawCount is pinned to 10 and the background
     * becomes plain black.
     */
    private static void drawFrame(Graphics graphics, int mode) {
        // Five frames of wipe at 50 ms each is about a quarter of a second before the plain black
        // background.
        if (frameDrawCount < 5) {
            drawWipeBuffer(graphics, screenWidth, screenHeight, 0, 0);
        } else {
            // Setting frameDrawCount to 10 and then incrementing it to 11 keeps it at or above 5, so
            // the wipe branch stays off until frameDrawCount is reset elsewhere.
            frameDrawCount = 10;
        }
        if (frameDrawCount == 10) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        frameDrawCount++;
        // The frame image is centred. Mode 0 adds only a back label, mode 1 confirm and back
        // labels.
        graphics.drawImage(buttonImages[0], screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        if (mode == 0) {
            graphics.setColor(13943916);
            graphics.drawString("Trở về", screenWidth - 10, screenHeight - 9, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (mode == 1) {
            graphics.setColor(13943916);
            graphics.drawString("Xác định", 10, screenHeight - 9, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString("Trở về", screenWidth - 10, screenHeight - 9, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private void drawMainMenu(Graphics graphics) {
        drawFrame(graphics, 1);
        graphics.setFont(font);
        // Menu rows are 20 px apart from y 105; the selected one uses the bright colour.
        for (int i = 0; i < GameUtils.gameMenuItems.length; i++) {
            if (menuIndex == i) {
                graphics.setColor(13943916);
            } else {
                graphics.setColor(5590571);
            }
            graphics.drawString(GameUtils.gameMenuItems[i], screenWidth >> 1, 105 + i * 20,
                    Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setColor(13943916);
        graphics.drawString("Liên kích  ",
                (screenWidth - GameUtils.getTextWidth("Liên kích  ")) / 2 - 5, 218,
                Graphics.TOP | Graphics.LEFT);
        // The best combo value is printed to the right of its label.
        graphics.drawString(new StringBuffer(" ").append(player.getMaxCombo()).toString(),
                screenWidth - (screenWidth - GameUtils.getTextWidth("Liên kích  ")) / 2 + 1 - 5 - 2 - 1 - 1, 218,
                Graphics.TOP | Graphics.LEFT);
        // Selection arrows mark both sides of the row, the right one mirrored.
        graphics.drawImage(buttonImages[1], 55, 105 + menuIndex * 20, Graphics.TOP | Graphics.LEFT);
        GameUtils.drawImageTransformed(graphics, 0, 0, GameUtils.getImageWidth(buttonImages[1]),
                GameUtils.getImageHeight(buttonImages[1]),
                screenWidth - 68, 105 + menuIndex * 20 + 1, 1, buttonImages[1]);
    }

    private void drawHelp(Graphics graphics) {
        drawFrame(graphics, 0);
        graphics.setFont(font);
        graphics.setColor(13943916);
        // helpIndex is the first visible line. It must stay within 0..helpLines.length -
        // helpLineCount or indexing runs past the array.
        for (int i = 0; i < helpLineCount; i++) {
            graphics.drawString(helpLines[i + helpIndex], 56, 106 + i * 20, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawString("Phím phải để trở về menu", screenWidth >> 1, 218,
                Graphics.TOP | Graphics.HCENTER);
        // Blinking arrows: the upper half of buttonImages[2] once scrolled down, the lower half
        // until the last window shows.
        if (isBlinkOn(3)) {
            if (helpIndex > 0) {
                GameUtils.drawImageTransformed(graphics, 0, 0, GameUtils.getImageWidth(buttonImages[2]),
                        GameUtils.getImageHeight(buttonImages[2]) / 2,
                        124, 100, 0, buttonImages[2]);
            }
            if (helpIndex != helpLines.length - helpLineCount) {
                GameUtils.drawImageTransformed(graphics, 0, GameUtils.getImageHeight(buttonImages[2]) / 2,
                        GameUtils.getImageWidth(buttonImages[2]),
                        GameUtils.getImageHeight(buttonImages[2]) / 2,
                        124, 104, 0, buttonImages[2]);
            }
        }
        animTick++;
    }

    private void drawSoundMenu(Graphics graphics) {
        drawFrame(graphics, 0);
        String[] items = {"Mở âm nhạc", "Tắt âm nhạc"};
        graphics.setFont(font);
        // Two rows 28 px apart; musicOption picks the highlighted one.
        for (int i = 0; i < items.length; i++) {
            if (musicOption == i) {
                graphics.setColor(13943916);
            } else {
                graphics.setColor(5590571);
            }
            graphics.drawString(items[i], screenWidth >> 1, 125 + i * 28,
                    Graphics.TOP | Graphics.HCENTER);
        }
        graphics.drawImage(buttonImages[1], 55, 125 + musicOption * 28,
                Graphics.TOP | Graphics.LEFT);
        GameUtils.drawImageTransformed(graphics, 0, 0, GameUtils.getImageWidth(buttonImages[1]),
                GameUtils.getImageHeight(buttonImages[1]),
                screenWidth - 68, 125 + musicOption * 28, 1, buttonImages[1]);
    }

    private void drawConfirm(Graphics graphics) {
        drawFrame(graphics, 1);
        String[] items = {"ok", "ko"};
        graphics.setFont(font);
        graphics.setColor(5590571);
        graphics.drawString("Kết thúc nhiệm vụ trước mặt ?", screenWidth >> 1, 100,
                Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < items.length; i++) {
            graphics.drawString(items[i], screenWidth >> 1, 144 + i * 20,
                    Graphics.TOP | Graphics.HCENTER);
        }
        // One arrow marks the choice; confirmIndex 0 is ok.
        graphics.drawImage(buttonImages[1], 55, 144 + confirmIndex * 20,
                Graphics.TOP | Graphics.LEFT);
        graphics.drawString("Phím phải để trở về menu", screenWidth >> 1, 218,
                Graphics.TOP | Graphics.HCENTER);
    }

    // -------------------------------------------------------------------
    // showNotify / hideNotify – vòng đời ứng dụng
    // -------------------------------------------------------------------

    /**
     * Gọi khi ứng dụng bị ẩn.
     * Lưu trạng thái hiện tại, chuyển sang trạng thái 8 và dừng nhạc đang phát.
     */
    protected final  void hideNotify() {
        // currentState is saved before changeState(8) so Back in run() can return to it; once in
        // state 8, repeated hide calls do nothing.
        if (currentState != 8) {
            pausedState = currentState;
            changeState(8);

            // stopMusic with false keeps the playing flags, so Back can restart the track.
            for (int i = 0; i < musicPlaying.length; i++) {
                if (musicPlaying[i]) {
                    stopMusic(i, false);
                }
            }
            if (currentState == 4 && screenState == 0) {
                setWorldMapState(5);
            }
            System.out.println("<hideNotify>");
        }
    }

    /**
     * Gọi khi ứng dụng trở lại foreground.
     * Phát lại nhạc nền nếu đang bật.
     */
    protected final  void showNotify() {
        // While paused (state 8) nothing happens here; resuming waits for the Back key handled in
        // run().
        if (currentState != 8) {

            if (musicPlaying[0] && currentState == 4) {
                playMusic(0);
            }
            if (currentState == 4 && screenState == 5) {
                setWorldMapState(0);
            }
            System.out.println("<i>");
        }
    }

    // -------------------------------------------------------------------
    // Quản lý phím : keyPressed / keyReleased / consumeKey
    // -------------------------------------------------------------------

    /** true và xóa phím vừa nhấn nếu nó đúng là phím cần kiểm tra. */
    public static boolean consumeKey(int key) {
        // pressedKey holds one action, so of several consumeKey calls in a frame at most one can
        // return true.
        if (pressedKey == key) {
            pressedKey = 0;
            return true;
        }
        return false;
    }
    /** true nếu key đang nằm trong heldKeys mask */
    public static boolean isKeyHeld(int key) {
        return (heldKeys & key) != 0;
    }

    /** true nếu có một phím vừa nhấn chưa được xử lý */
    public static boolean hasKeyPressed() {
        return pressedKey != 0;
    }

    /**
     * pressedKey holds only the latest press, for a single consumeKey. heldKeys is a bitmask
     * cleared on release. keyHistory accumulates bits and is never cleared here.
     */
    protected final  void keyPressed(int keyCode) {
        try {
            // GameRenderer sees every raw key code before it is turned into an action.
            input.handleKey(keyCode);
            int action = keyToAction(keyCode);
            pressedKey = action;
            keyHistory |= action;
            // The catch keeps an input error from reaching the system event thread.
            heldKeys |= action;
        } catch (Exception e) {
            // ignore
        }
    }

    protected final  void keyReleased(int keyCode) {
        try {
            int action = keyToAction(keyCode);
            // Any release also clears pressedKey, so a press not yet consumed is lost if some key
            // is let go before run() reads it.
            heldKeys &= ~action;
            pressedKey = 0;
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Ánh xạ mã phím LCDUI sang bitmask hành động.
     * Phím số được kiểm tra trước, sau đó đến game action của Canvas.
     */
    private int keyToAction(int keyCode) {
        // Action bits: 1 up, 2 down, 4 left, 8 right, 16 fire (key 5), 32 key 0, 64 and 128 keys 1
        // and 3, 256 key 7, 512 key 9, 1024 star, 2048 hash. Key codes -6 and -7 give 4096 and
        // 8192, which run() treats as the confirm and back soft keys.
        if (keyCode == '5'){
            return 16;
        }else if (keyCode == '0'){
            return 32;
        }else if (keyCode == -6){
            return 4096;
        }else if (keyCode == -7){
            return 8192;
        }
        else if (keyCode == '2') {
            return 1;
        }else if (keyCode == '8') {
            return 2;
        }else if (keyCode == '4') {
            return 4;
        }else if (keyCode == '6') {
            return 8;
        }else if (keyCode == '1') {
            return 64;
        }else if (keyCode == '3') {
            return 128;
        }else if (keyCode == '7') {
            return 256;
        }else if (keyCode == '9') {
            return 512;
        }else if (keyCode == '*') {
            return 1024;
        }else if (keyCode == '#') {
            return 2048;
        }
        // Other keys fall back to the Canvas game action, so navigation keys give the same bits as
        // 2, 8, 4, 6 and 5; anything else gives 0.
        switch ((this).getGameAction(keyCode)) {
            case UP:    return 1;
            case DOWN:  return 2;
            case LEFT:  return 4;
            case RIGHT: return 8;
            case FIRE:  return 16;
            default:    return 0;
        }
    }

	

	




















	private void updateState() {
		// Runs after input each frame; for each state it advances timers, scrolling and all game
		// objects.
		switch (currentState) {
			case 0:
				// Logo screen: 2000 ms after enterState set lastTime, it moves to the music
				// prompt, state 1.
				if (System.currentTimeMillis() - lastTime > 2000L)
					changeState(1);
				break;

			case 3:
				switch (menuState) {
					case 0:
						// The title background scrolls 4 px per frame and jumps back to 0 after a
						// full screen width, matching the two copies paintState draws.
						if ((titleScrollX -= 4) <= -screenWidth)
							titleScrollX = 0;
						// Slides move 15 px per frame and snap to the target on reaching or
						// passing it; on a 240 px screen one item step takes 16 frames.
						if (slidingLeft && (menuSlideX -= 15) <= menuSlideTargets[menuIndex]) {
							menuSlideX = menuSlideTargets[menuIndex];
							slidingLeft = false;
						}
						if (slidingRight && (menuSlideX += 15) >= menuSlideTargets[menuIndex]) {
							menuSlideX = menuSlideTargets[menuIndex];
							slidingRight = false;
						}
						break;
				}
				break;

			case 4:
				switch (screenState) {
					case 0:
						if (!locked) {
							// While introPlaying is set, only the map, background, camera effects,
							// shots and drops run; generators, player, enemies and stage checks
							// wait.
							if (introPlaying) {

								MapRenderer.update(this);
								IconNames.update();

								Sprite.updateAll();
								Background.update();
								updateBurst();
								updateFlash();
								updateBounce();

								// update tiềm năng
								for (int i = 0; i < shots.length; i++) {
									if (shots[i].isActive()) {
										shots[i].update();
									}
								}

								// update hiệu ứng
								for (int i = 0; i < drops.length; i++) {
									if (drops[i].isActive()) {
										drops[i].update();
									}
								}

								// Returning here also skips the exit, clear, victory and failure
								// checks further down.
								return;
							}

							// Kích hoạt generator khi camera tới gần vị trí của nó
							try {
								// Generators start only while the current mission is not complete
								// (state 2), so a finished mission spawns no new waves.
								if (MissionManager.missionStates[missionManager.getCurrentMission()] != 2) {
									// Enemy.infoData is a flat table of Enemy.infoCount values per
									// record; field 9 is the x at which the record's generator
									// starts.
									for (int i = 0; i < Enemy.infoData.length / Enemy.infoCount; i++) {
										// The camera's right edge plus this frame's movement must
										// reach that x, and generatorUsed stops a record from
										// starting twice in one level.
										if ((cameraX + screenWidth) + Math.abs(cameraStep) >= Enemy.infoData
												[i * Enemy.infoCount + 9] && generatorUsed[i] == 0) {
											boolean added = false;
											int generator_id = i;
											// A record already held by a generator slot is
											// skipped.
											for (int j = 0; j < generators.length; j++) {
												if (generators[j][3] == generator_id) {
													added = true;
													break;
												}
											}
											if (added) {
												continue;
											}
											// add vào generators
											for (int j = 0; j < generators.length; j++) {
												// The first free slot (status -1) takes the record.
												// If all four are busy, generatorUsed stays 0 and
												// the record is tried again next frame.
												if (generators[j][0] == -1) {
													generatorUsed[generator_id] = 1;
													System.out.println(
															"generator i=" + j);
													generators[j][3] =
															generator_id;
													// Field 2 of the record gives the mode and field 3
													// the number of spawns; status 0 then marks the slot
													// running.
													generators[j][1] =
															Enemy.infoData[generator_id *
																	Enemy.infoCount + 2];
													generators[j][2] =
															Enemy.infoData
																	[generator_id * Enemy.infoCount + 3];
													generators[j][0] = 0;
													break;
												}
											}
										}
									}
								}


								// Runs each active generator once per frame. Each one keeps at
								// most one live enemy of its own, tracked by the enemy slot in
								// [4].
								for (int i = 0; i < generators.length; i++) {
									if (generators[i][0] == 0) {
										int gen_id = i;
										int slot = 0;
										switch (generators[gen_id][1]) {
											// Mode 1: while spawns remain, a new enemy appears
											// when none has been spawned yet or the last one is no
											// longer active; at zero the slot is freed.
											case 1:
												if (generators[gen_id][2] > 0) {
													// Có quái
													if (generators[gen_id][4]
															< 0) {
														int enemy_id =
																findFreeSlot(
																		enemies);
														System.out.println(
																"enemy_id:" +
																		enemy_id);
														// findFreeSlot returns -1 when all 20 enemy slots
														// are taken; the spawn then waits for a later frame
														// and the count is not spent.
														if (enemy_id >= 0) {
															generators[gen_id][4] =
																	enemy_id;
															spawnEnemy(enemy_id,
																	generators[gen_id][3]);
															generators[gen_id][2]--;
														}
													} else {
														if (!enemies
																[generators[gen_id][4]]
																.isActive()) {
															int enemy_id =
																	findFreeSlot(
																			enemies);
															System.out.println(
																	"enemy_id:" +
																			enemy_id);
															if (enemy_id >= 0) {
																generators[gen_id][4] =
																		enemy_id;
																spawnEnemy(
																		enemy_id,
																		generators[gen_id][3]);
																generators[gen_id][2]--;
															}
														}
													}
												} else {
													// Spawns used up: the slot becomes free, and
													// generatorUsed keeps the record from starting
													// again.
													generators[gen_id][0] =
															-1;
												}
												break;
											// Mode 2 spawns like mode 1, but only the first spawn
											// lowers the count and nothing here frees the slot, so
											// it keeps replacing its enemy until clearTrapSlots or
											// resetLevel stops it.
											case 2:
												if (generators[gen_id][4] < 0) {
													if ((slot =
															findFreeSlot(
																	enemies))
															>=
															0) {
														generators[gen_id][4] =
																slot;
														spawnEnemy(slot,
																generators[gen_id][3]);
														generators[gen_id][2]--;
													}
												} else {
													if (!enemies
															[generators[gen_id][4]]
															.isActive()) {
														if ((slot =
																findFreeSlot(
																		enemies))
																>=
																0) {
															generators[gen_id][4] =
																	slot;
															spawnEnemy(slot,
																	generators[gen_id][3]);
														}
													}
												}
												break;
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							// Full update order: map and icon data, player, new traps, animals and
							// camp people, then each pool's active objects.
							MapRenderer.update(this);
							IconNames.update();
							player.tick();
							spawnTraps();
							spawnAnimals();
							spawnProjectiles();

							for (int i = 0; i < enemies.length; i++) {
								if (enemies[i].isActive()) {
									enemies[i].update();
								}
							}

							for (int i = 0; i < campPeople.length; i++) {
								if (campPeople[i].isActive()) {
									campPeople[i].update();
								}
							}

							// update tiềm năng
							for (int i = 0; i < shots.length; i++) {

								if (shots[i].isActive()) {
									shots[i].update();
								}
							}

							for (int i = 0; i < traps.length; i++) {

								if (traps[i].isActive()) {
									traps[i].update();
								}
							}

							// update hiệu ứng
							for (int i = 0; i < drops.length; i++) {
								if (drops[i].isActive()) {
									drops[i].update();
								}
							}

							for (int i = 0; i < animals.length; i++) {
								if (animals[i].isActive()) {
									animals[i].update();
								}
							}

							updateBurst();
							// Counted after every object has updated, so scrollCamera and the
							// checks below see this frame's deaths.
							activeEnemies = countActiveEnemies();

							Sprite.updateAll();
							// The camera follows by the player's scrollStep, inside the limits
							// scrollCamera works out.
							scrollCamera(player.scrollStep);

							// On every stage except the last one linked to the current mission,
							// reaching within 6 px of the map's right edge with no enemies left
							// starts the exitZone transition across a 6 px strip at that edge.
							if (currentStage !=
									MissionManager.stageLinks
											[missionManager.getCurrentMission()]
									[MissionManager.stageLinks
											[missionManager.getCurrentMission()].length -
											1]) {
								// gate is 6 px left of the map's right end; exitZone.start covers
								// x gate..gate + 6 over the full screen height.
								int gate = IconNames.getWidth() - 6;
								if ((cameraX + screenWidth) >= gate) {
									// The zone is armed once, and only when no enemy is alive and
									// no generator is running.
									if (activeEnemies <= 0 && !hasFreeSlot() &&
											(!exitZone.isArmed())) {
										exitZone.start(gate, 0, 6, screenHeight);
									}
								}
							}

							// Mission complete on a non-camp stage with the field cleared: 20
							// frames later (about a second at 50 ms per frame) the finish tally
							// opens, held back while a dialogue is on screen.
							if (currentStage != 0 &&
									MissionManager.missionStates
											[missionManager.getCurrentMission()] == 2 &&
									(activeEnemies <= 0 && !hasFreeSlot())) {
								if (stageClearTicks >= 20 && !dialogueShown) {
									setWorldMapState(6);
								}
								stageClearTicks++;
							}

							// Entering the armed zone moves on to the next linked stage, unless
							// the shop or a dialogue is open.
							if (exitZone.isPlayerInside() && !shopOpen && !dialogueShown) {
								advanceMission(0);
								exitZone.stop();
							}

							updateFlash();
							updateBounce();

							// Final mission complete: the victory story starts after 5000 ms.
							// Otherwise lastTime is refreshed every frame, so the 5 s count only
							// from the frame the final mission ends.
							if (missionManager.getCurrentTask() ==
									MissionManager.missionStates.length - 1 &&
									MissionManager.missionStates[missionManager.getCurrentTask()] ==
											2) {
								if ((System.currentTimeMillis() -
										lastTime) >
										5000) {
									setWorldMapState(3);
								}
							} else {
								lastTime = System.currentTimeMillis();
							}

							// Waits for any death animation to finish before the failure screen
							// opens.
							if (!player.isDying()) {
								if (lives < 0) {
									setWorldMapState(4);
								}
							}

							missionManager.onTaskEvent(8, -1);

							// Thú
							if (isFreeScroll && freeAnimalCount <= 0) {
								// One free-roaming animal of index 4 is spawned, with cameraX
								// among its arguments, once the map scrolls freely;
								// freeAnimalCount then blocks further ones.
								int animalSlot = findFreeSlot(animals);
								if (animalSlot >= 0) {
									System.out.println("id = " + animalSlot);
									animals[animalSlot].spawn(animalSlot, 4,
											0, cameraX, -60, 0, 8,
											0, 20 * 8, 1);
									freeAnimalCount++;
								}
							}
						}
						break;

					case 1:
						// blinkTimer runs from 0 to 100 and drives the blinking and animated
						// markers drawn by drawMap.
						if (++blinkTimer > 100)
							blinkTimer = 0;

						// Keeps the selected node of itemWeights (x,y pairs, node n at 2n and
						// 2n+1) inside the view with an edgeMargin border, scrolling 2 px per
						// frame, then clamps to the map size mapWidth by mapHeight.
						if (mapNodePositions[cursorPoint << 1] < (scrollX + edgeMargin))
							scrollX -= 2;
						else if (mapNodePositions[cursorPoint << 1] >
								(scrollX + viewWidth - edgeMargin))
							scrollX += 2;

						if (mapNodePositions[(cursorPoint << 1) + 1] < (scrollY + edgeMargin))
							scrollY -= 2;
						else if (mapNodePositions[(cursorPoint << 1) + 1] >
								(scrollY + viewHeight - edgeMargin))
							scrollY += 2;

						// Scroll is clamped so the view never leaves the map image: scrollX within
						// 0..mapWidth - viewWidth, scrollY within 0..mapHeight - viewHeight.
						if (scrollX <= 0)
							scrollX = 0;
						else if ((scrollX + viewWidth) >= mapWidth)
							scrollX = mapWidth - viewWidth;
						if (scrollY <= 0)
							scrollY = 0;
						else if ((scrollY + viewHeight) >= mapHeight)
							scrollY = mapHeight - viewHeight;

						// For a mission node (endNode above 0), node n stands for mission n - 1. A
						// confirmed choice starts that mission only if it is in progress (state
						// 1); without a confirm the frame ends here.
						if (endNode > 0) {
							if (confirmed) {
								if (MissionManager.missionStates[endNode - 1] == 1) {
									missionManager.setCurrentMission(endNode - 1);
									advanceMission(1);
									confirmed = false;
								} else
									confirmed = false;
							} else
								return;
						}

						// Reached only with endNode 0: confirming the camp node returns to the
						// camp stage.
						if (confirmed) {
							advanceMission(2);
							confirmed = false;
						}
						break;

					case 2:
						break;
					case 3:
						// Story lines scroll up storySpeed px per frame.
						storyY -= storySpeed;
						// The credits roll moves up by storySpeed each frame and ends only when it has
						// scrolled past storyLength and at least 10 s have passed.
						if ((storyStartY - storyY) >= storyLength &&
								System.currentTimeMillis() - lastTime > 10000L) {
							// Back to the title menu, then the story lines and win image are
							// freed.
							changeState(3);
							setHelpState(0);
							releaseResources();
						}
						break;
					case 4:
						// The failure screen stays 3000 ms, then returns to the title with lives
						// restored to 3 and the failure image freed.
						if (System.currentTimeMillis() - lastTime > 3000L) {
							changeState(3);
							setHelpState(0);
							lives = 3;
							failImage = null;
							System.gc();
						}
						break;
					case 6:
						// Bars grow 8 px per frame up to 44. Then fadeSteps reveals finishTexts
						// one at a time and is held once all are shown, and blinkTick counts up
						// to 10 from the last one on.
						if ((barHeight += 8 ) > 44)
							barHeight = 44;
						// fadeSteps starts rising on the frame the bars reach 44 (the sixth: 8,
						// 16, 24, 32, 40, then 48 clamped to 44), one more text cell per frame
						// after that.
						if (barHeight == 44)
							fadeSteps++;
						if (fadeSteps > finishTexts.length)
							fadeSteps = finishTexts.length;
						if (fadeSteps >= finishTexts.length - 1)
							blinkTick++;
						if (blinkTick > 10)
							blinkTick = 10;
						break;
				}
				break;

			case 7:
				// Loading screen: advances the bar and switches state once LoadTask has finished.
				updateLoadProgress();
				break;
		}
	}

	protected final void paint(Graphics g) {

		// Runs for every repaint that run() forces through serviceRepaints; each case draws the
		// full screen for its state.
		switch (currentState) {
			case 0:
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.drawImage(logoImages[0], screenWidth >> 1, 40, Graphics.TOP | Graphics.HCENTER);
				g.drawImage(logoNewImages[3], screenWidth >> 1, 175, Graphics.TOP | Graphics.HCENTER);
				break;

			// Pause screen, drawn until Back in run() restores pausedState.
			case 8:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);
				g.drawString("Trò chơi tạm dừng", screenWidth >> 1, 80, Graphics.TOP | Graphics.HCENTER);
				g.drawString("Trở về", screenWidth - 50, screenHeight - 30, Graphics.TOP | Graphics.LEFT);
				break;

			// Music prompt: the logos plus logoImages[1] resting on the bottom edge.
			case 1:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(logoImages[0], screenWidth >> 1, 40, Graphics.TOP | Graphics.HCENTER);
				g.drawImage(logoNewImages[3], screenWidth >> 1, 175, Graphics.TOP | Graphics.HCENTER);
				g.drawImage(logoImages[1], screenWidth >> 1, screenHeight - logoImages[1].getHeight(), Graphics.TOP | Graphics.HCENTER);
				break;

			case 6:
				g.setColor(0xfff000);
				g.drawString("PAUSE", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
				break;

			case 7:
				drawLoadingScreen(g);
				break;

			case 3:
				paintState(g);
				break;

			case 9:
				// rollTicks counts painted frames. When it passes the number of roll commands,
				// the intro ends and the menu starts with music according to musicOption.
				rollTicks++;
				// While frames remain, each paint draws logoImages[2] and the layoutTable row
				// named by the next rollCommands entry.
				if (rollTicks <= rollCommands.length - 1) {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawImage(logoImages[2], screenWidth >> 1, screenHeight >> 3,
							Graphics.TOP | Graphics.HCENTER);
					// vẽ logo cuộn theo từng khung
					try {
						rollIndex++;
						// rollIndex wraps back to 0 after the last entry.
						if (rollIndex > rollCommands.length - 1) {
							rollIndex = 0;
						}
						byte command = rollCommands[rollIndex];
						// A negative command would draw no pieces, only the background and logo.
						if (command >= 0) {
							short[] frame = layoutTable[command];
							for (int i = 0; i < frame.length / 4; i++) {
								// Tracing group {4, 4, 13, 80}: clip = rollFrames[3] = {0, 0, 48,
								// 46}, x = 45, y = 119 and imageIndex = 3, so a 48 by 46 window of
								// logoNewImages[3] is drawn at (45, 119).
								short[] clip = rollFrames[Math.abs(frame[(i << 2) + 1]) - 1];
								int x = frame[(i << 2) + 2] + 32;
								int y = frame[(i << 2) + 3] + 39;
								int imageIndex = frame[i << 2] - 1;
								// Pieces whose image is null are skipped, as after releaseImages
								// has cleared logoNewImages.
								if (logoNewImages[imageIndex] != null) {
									g.setClip(x, y, clip[2], clip[3]);
									g.drawImage(logoNewImages[imageIndex], x - clip[0], y - clip[1],
											Graphics.TOP | Graphics.LEFT);
								}
							}
						}
					} catch (Exception e) {
						System.out.println("drawRollLogo er: " + e);
					}
					break;
				} else {
					// Intro finished: go to the title menu, free the intro images except
					// logoImages[3], stop the GameUtils music, and start or stop the looping track
					// as chosen on the music prompt.
					changeState(3);
					releaseImages();
					if (GameUtils.musicEnabled) {
						GameUtils.stopMusic();
					}
					if (musicOption == 0) {
						playMusic(0);
					} else {
						stopMusic(0, true);
					}
					rollTicks = 0;
				}
				rollTicks = 0;
				break;

			case 4:
				drawScreen(g);
				break;
		}
		// animFrame counts painted frames and wraps to 0 after 1000; other code reads it through
		// getFrameCount.
		if (++animFrame > 1000) {
			animFrame = 0;
		}
		// GameRenderer draws after the state screen, so its output lies over every state.
		input.paint(g);

		// Closing wipe while locked; the wipe itself clears locked and reloads gameplay when it is
		// done.
		if (locked) {
			drawWipe(g, false, 320 + 10);
		}

		// Opening wipe after a load; drawWipe clears exitRequested once the bars have left the
		// screen.
		if (exitRequested) {
			drawWipe(g, true, 320 + 10);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFF);

	}

	public static int getFrameCount() {
		return animFrame;
	}

	private static void scrollCamera(int step) {

		// Works on a copy of cameraX so the clamps run before the new value is stored.
		int newCameraX = cameraX;
		// bounceOffset is saved and put back at the end, so the camera move leaves the shake
		// offset unchanged.
		int savedOffset = bounceOffset;
		cameraStep = 0;

		
		// While enemies remain or a generator is running, the camera is held inside one
		// levelThresholds segment; with cameraX 700 on stage 1 the segment found is 600..900,
		// giving scrollMin 600 and scrollMax 900.
		if (activeEnemies > 0 || hasFreeSlot()) {
			for (int i = 0; i < levelThresholds[currentStage].length; i++) {
				if (i + 1 < levelThresholds[currentStage].length &&
						cameraX >= levelThresholds[currentStage][i] &&
						cameraX < levelThresholds[currentStage][i + 1]) {
					scrollMin = levelThresholds[currentStage][i];
					scrollMax = levelThresholds[currentStage][i + 1];
				}
			}
			isFreeScroll = false;
		} else {
			// Area cleared: the limits open to the whole map width.
			scrollMin = 0;
			scrollMax = IconNames.getWidth();
			isFreeScroll = true;
		}

		if (!player.isDead()) {
			// Alive: facing 0 moves the camera by step while the player is in the left half of the
			// view; any other facing moves it while the player is in the right half.
			if (player.facing == 0) {
				if (player.posX - cameraX < screenWidth >> 1) {
					cameraStep = step;
					newCameraX += step;
				}
			} else if (cameraX + screenWidth - player.posX <
					screenWidth >> 1) {
				cameraStep = step;
				newCameraX += step;
			}

		} else {
			// Dead: the camera drifts 4 px per frame, left for side 0 and right otherwise, while
			// the player is within 5/8 of the view from that side, 150 px on a 240 px screen.
			if (player.side == 0) {
				if (player.posX - cameraX < (screenWidth >> 3) * 5) {
					cameraStep = -4;
					newCameraX += -4;
				}
			} else if (cameraX + screenWidth - player.posX <
					(screenWidth >> 3) * 5) {
				cameraStep = 4;
				newCameraX += 4;
			}
		}

		// cameraStep is zeroed whenever a clamp stops the camera, because the generator trigger
		// uses it as this frame's real movement.
		if (newCameraX <= scrollMin) {
			newCameraX = scrollMin;
			cameraStep = 0;
		} else if (newCameraX >= (scrollMax - screenWidth)) {
			// The right limit is scrollMax minus the view width, so the view's right edge stops at
			// scrollMax; with the 600..900 segment and a 240 px view, cameraX stays within
			// 600..660.
			newCameraX = (scrollMax - screenWidth);
			cameraStep = 0;
		}

		cameraX = newCameraX;
		bounceOffset = savedOffset;

		// A final clamp keeps the view inside the map, 0..IconNames.getWidth() - screenWidth,
		// whatever the segment limits gave.
		if (cameraX < 0) {
			cameraX = 0;
			cameraStep = 0;
		} else if (cameraX + screenWidth > IconNames.getWidth()) {
			cameraX = IconNames.getWidth() - screenWidth;
			cameraStep = 0;
		}
	}

	/**
	 * Checks whether moving from x by step stays within the current scroll bounds
	 * scrollMin..scrollMax; a step of 0 is always allowed.
	 */
	public static boolean canMove(int x, int step) {
		// Example: with scrollMax 900, canMove(895, 4) is true and canMove(898, 4) is false.
		if (step > 0) {
			if (x + step > scrollMax) {
				return !true;
			}
		} else if (step < 0) {
			if (x + step < scrollMin) {
				return !true;
			}
		}
		return true;
	}

	/**
	 * Also refreshes laneMinY and laneMaxY from the map each call. Bounds are inclusive.
	 */
	public static boolean isInRange(int y) {
		// Example: getMinY 200 and getRange 60 accept y from 200 to 260.
		laneMinY = IconNames.getMinY();
		laneMaxY = laneMinY + IconNames.getRange();
		if (y >= laneMinY && y <= laneMaxY) {
			return true;
		}
		return !true;
	}

	private static int prevIndex(int current, int total) {
		if (total <= 0) {
			return current;
		}
		// Steps back one and wraps: prevIndex(0, 5) gives 4 and prevIndex(3, 5) gives 2; with
		// total 0 or less the index comes back unchanged.
		current--;

		if (current < 0) {
			current = total - 1;
		} else {
			current = current % total;
		}

		return current;
	}

	private static int nextIndex(int current, int total) {
		if (total <= 0) {
			return current;
		}
		// nextIndex(4, 5) wraps to 0; with total 0 or less the index comes back unchanged.
		current = (current + 1) % total;
		return current;
	}
	private static void playMusic(int which) {
		try {
			// Always drives the player in slot 0 and marks slot 0 as playing; a MediaException is
			// printed and leaves the flag as it was.
			players[0].prefetch();
			players[0].start();
			musicPlaying[0] = true;
		} catch (MediaException e) {
			System.err.println("music err: " + e + " 0");
		}
	}

	private static void stopMusic(int which, boolean activate) {
		try {
			// activate false stops the sound but keeps musicPlaying set, which the pause and the
			// return to the title rely on to restart it later; true records that music is off.
			players[which].prefetch();
			players[which].stop();
			if (activate) {
				musicPlaying[which] = false;
			}
		} catch (MediaException e) {
		}
	}

	private static void setVolume( int level) {
		try {
			// The control is null when the device gave no VolumeControl, and then no volume is
			// set.
			if (volumeControl != null) {
				volumeControl.setLevel(70);
			}
		} catch (Exception e) {
			System.out.println("setVolume " + e);
		}
	}

    //Shop方法（增加商店内部绘图变量）


    public final void run() {
        // One pass per frame: handle input for currentState, then updateState(), then repaint and
        // serviceRepaints so the frame is drawn before sleeping.
        while (running) {
            try {
                long start = System.currentTimeMillis();
                switch (currentState) {
                    case 1:
                        // Music prompt: the left soft key turns music on, the right soft key sets
                        // musicOption to off, and either one starts the intro roll (state 9).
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
                    case 3:
                        switch (menuState) {
                            case 0:
                                // slidingRight and slidingLeft block a new right or left move until the
                                // menu slide started by the last one has finished.
                                if (consumeKey(8) && !slidingRight && !slidingLeft) {
                                    //上
                                    if (menuIndex == 0) {
                                        // From item 0 the index first jumps to 7 and the view to
                                        // item 7's target; items 0 and 7 run the same action
                                        // below, so the step back lands on 6 from item 7's
                                        // position.
                                        menuIndex = 7;
                                        menuSlideX = menuSlideTargets[menuIndex];
                                    }
                                    menuIndex = prevIndex(menuIndex, GameUtils.menuItems.length);
                                    slidingRight = true;
                                    // Any move clears the no-save notice.
                                    loadOk = true;
                                    break;
                                }
                                if (consumeKey(4) && !slidingRight && !slidingLeft) {
                                    //下
                                    if (menuIndex == 7) {
                                        // From item 7 the index first becomes 0 and the view jumps
                                        // there, so the step forward lands on 1.
                                        menuIndex = 0;
                                        menuSlideX = menuSlideTargets[menuIndex];
                                    }
                                    menuIndex = nextIndex(menuIndex,
                                            GameUtils.menuItems.length);
                                    slidingLeft = true;
                                    loadOk = true;
                                    break;
                                }
                                // The left soft key always confirms, and fire confirms only when
                                // no slide is running. The || short-circuits, so fire is not
                                // consumed on a frame where the soft key was.
                                if (!consumeKey(0x1000) && (!consumeKey(0x10) || slidingRight || slidingLeft)) {
                                    break;
                                }
                                switch (menuIndex) {
                                    //创建新游戏
                                    case 0:
                                    // Items 0 and 7 both start a new game.
                                    case 7:
                                        // introPlaying is set first so the new stage starts in
                                        // intro mode; changeState(4) then starts the loader.
                                        introPlaying = true;
                                        //初始化游戏
                                        resetGame();
                                        changeState(4);
                                        setWorldMapState(0);
                                        if (musicPlaying[1]) {
                                            stopMusic(1, false);
                                        }
                                        break;
                                    case 1: //继续
                                        // Continue: loadGame restores the saved fields. On failure
                                        // loadOk is false and the menu shows the no-save notice.
                                        missionCompleteShown = false;
                                        initialized = true;
                                        introPlaying = false;
                                        loadOk = loadGame();
                                        if (loadOk) {
                                            // The save keeps what is equipped, not what it gives:
                                            // the player wears it again (attack already holds the weapon).
                                            player.setArmour(0);
                                            player.setWeaponBonus(0);
                                            // equipUpgrade leaves at most one equipped entry per
                                            // tab, so this loop sets at most one armour value and
                                            // one weapon bonus.
                                            for (int i = 0; i < upgradeBonus[0].length; i++) {
                                                if (equippedUpgrades[0][i] != -1) {
                                                    player.setArmour(upgradeBonus[0][i]);
                                                }
                                                if (equippedUpgrades[1][i] != -1) {
                                                    player.setWeaponBonus(upgradeBonus[1][i]);
                                                }
                                            }
                                            // A save made with no lives left resumes with 3.
                                            if (lives == 0) {
                                                lives = 3;
                                            }
                                            // The map opens through changeState(4) and
                                            // setWorldMapState(1), which also saves again.
                                            changeState(4);
                                            setWorldMapState(1);
                                        }
                                        break;
                                    case 2:
                                        try {
                                            // Hands a fixed web address to the platform and ends
                                            // the game loop if the request was accepted.
                                            FightMIDlet.midlet.
                                                    platformRequest(
                                                            "http://wap.gameportal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentId=YOUR_CONTENT_ID");
                                            running = false;
                                        } catch (ConnectionNotFoundException ex) {
                                            ex.printStackTrace();
                                        }
                                        break;
                                    // Items 3 to 6 open the sound, help, credits and exit pages of
                                    // the title menu.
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
                                // Sound page: the right soft key returns to the menu list.
                                if (consumeKey(0x2000)) {
                                    //返回上一界面
                                    setHelpState(0);
                                    break;
                                }
                                // Up and down only call stepClamped with max 0, so horizontalIndex
                                // stays 0.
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
                                // Left and right (bits 4 and 8) switch music between on (0) and
                                // off (1) and apply the change at once.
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
                                // Title help has two pages of 11 lines; up and down move helpIndex
                                // between 0 and 1.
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
                                // Up goes to the first credits tab and down to the second; both
                                // stop at the ends.
                                if (consumeKey(1)) {
                                    //不是第一个标帧
                                    if (creditTab != 0) {
                                        creditTab = creditTab != 0 ? --creditTab : 1;
                                    }
                                    break;
                                }
                                if ((consumeKey(2)) && (creditTab != 1)) {
                                    creditTab = creditTab != 1 ? ++creditTab : 0;
                                }
                                break;
                            case 6:
                                // Exit page: the right soft key cancels; the left soft key ends
                                // the loop, after which run() exits the MIDlet.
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
                                // Page 7: back returns to the menu, and confirm makes the platform
                                // request and ends the loop if it succeeds.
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
                                // Page 8: back ends the game, and confirm makes the same platform
                                // request.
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
                    case 4:
                        switch (screenState) {
                            case 0:
                                // Camp interaction: fire near the shopkeeper opens the shop, and
                                // fire near the giver starts or reviews a mission.
                                if (nearShopkeeper) {
                                    if (consumeKey(0x10)) {
                                        shopOpen = true;
                                        nearShopkeeper = false;
                                    }
                                } else if (nearGiver) {
                                    if (consumeKey(0x10)) {
                                        //任务未开始
                                        if (MissionManager.missionStates[missionManager.getMessageIndex()] == 0) {
                                            // Mission not yet started: it becomes current,
                                            // restarts at step 0, shows its opening dialogue and
                                            // updates.
                                            System.out.println("start mission and check!!!!");
                                            missionManager.setCurrentMission(missionManager.getMessageIndex());
                                            //开始任务
                                            missionManager.restartMission(missionManager.getMessageIndex(), 0);
                                            missionManager.showStartDialogue();

                                            //更新任务
                                            missionManager.updateMission();
                                        } //任务进行中
                                        else if (MissionManager.missionStates[missionManager.getMessageIndex()] == 1) {
                                            // Mission in progress: only the progress dialogue is
                                            // shown.
                                            System.out.println("mission  in progress!!");
                                            missionManager.showProgressDialogue();

                                        }

                                        System.out.println("finishNum=" +
                                                missionManager.getCompletedCount() +
                                                ",nextMissionID=" +
                                                missionManager.getMessageIndex());
                                        // restart an earlier mission whenever the completed count is a multiple of its interval
                                        for (int i = 0;
                                                i <
                                                (missionManager.requiredCounts.length >>
                                                1); i++) {
                                            // Pairs of mission id and interval; an interval of 3
                                            // matches completed counts 3, 6 and 9, and the count >
                                            // 0 test excludes 0.
                                            int missionId = missionManager.
                                                    requiredCounts[i << 1];
                                            int count = missionManager.
                                                    requiredCounts[(i << 1) + 1];
                                            if (missionId <
                                                    missionManager.getMessageIndex()) {
                                                int animalCount = missionManager.
                                                        getCompletedCount();
                                                if (animalCount > 0 &&
                                                        animalCount % count == 0) {
                                                    missionManager.startMission(
                                                            missionId, 0);
                                                }
                                            }
                                        }
                                        // Opens the dialogue box and freezes the player on frame
                                        // 0; the giver flag is cleared so this runs once per
                                        // approach.
                                        dialogueShown = true;
                                        nearGiver = false;
                                        player.setFrame(0);
                                    }
                                }

                                // Fire moves the dialogue on: with a page fully shown it turns the
                                // page or loads the next text, otherwise it finishes the page at
                                // once.
                                if (dialogueShown) {
                                    if (consumeKey(0x10)) {
                                        if (dialogueShown) {
                                            if (pageShown) {
                                                // When a page is fully shown, advance pageIndex
                                                // while more pages remain; dialogueLineCount / linesPerPage
                                                // is the page count, so 12 lines at 5 per page allow
                                                // pages 0 to 2. linesPerPage must be non-zero here or
                                                // the division throws.
                                                if (dialogueLineCount != -1 &&
                                                        pageIndex <
                                                        (dialogueLineCount / linesPerPage)) {
                                                    //总页数
                                                    pageIndex++;
                                                    pageShown = false;
                                                }
                                                // All lines typed: an empty rest closes the box;
                                                // otherwise the next form-feed page is taken and its
                                                // leading digit picks the portrait, as in showText.
                                                if (typedLine ==
                                                        dialogueLineCount - 1) {
                                                    // load the next line; its first digit selects the speaker
                                                    if (dialogueRest.equals("")) {
                                                        dialogueShown = false;
                                                    } else if (Integer.parseInt(
                                                            (dialoguePage = nextTextLine()).substring(0, 1)) == 0) {
                                                        dialogPosition = 1;
                                                        dialoguePage = dialoguePage.substring(
                                                                1);
                                                    } else if (Integer.parseInt(dialoguePage.substring(0, 1)) == 1) {
                                                        dialogPosition = 0;
                                                        dialoguePage = dialoguePage.substring(
                                                                1);
                                                    } else if (Integer.parseInt(dialoguePage.substring(0, 1)) == 2) {
                                                        dialogPosition = 2;
                                                        dialoguePage = dialoguePage.substring(
                                                                1);
                                                    } else if (Integer.parseInt(dialoguePage.substring(0, 1)) == 3) {
                                                        dialogPosition = 3;
                                                        dialoguePage = dialoguePage.substring(
                                                                1);
                                                    } else if (Integer.parseInt(dialoguePage.substring(0, 1)) == 4) {
                                                        dialogPosition = 4;
                                                        dialoguePage = dialoguePage.substring(
                                                                1);
                                                    }
                                                    // Clearing the count and the 20-slot line array
                                                    // makes drawTypewriterText wrap the new page on its
                                                    // next call, which also sets linesPerPage back to 3.
                                                    linesPerPage = 0;
                                                    pageIndex = 0;
                                                    typedLine = 0;
                                                    typedChars = 0;
                                                    pageShown = false;
                                                    dialogueLineCount = 0;
                                                    dialogueLines = null;
                                                    dialogueLines =
                                                            new String[20];
                                                    System.gc();
                                                }
                                            } else {
                                                // Skip typing: jump to the last line of this page,
                                                // or of the text if it ends sooner. With 3 lines per
                                                // page on page 0, 5 lines give typedLine 2 and 2
                                                // lines give typedLine 1.
                                                if (dialogueLineCount <=
                                                        (linesPerPage *
                                                        (pageIndex + 1))) {
                                                    //总句数
                                                    typedLine = dialogueLineCount -
                                                            1;
                                                } else {
                                                    typedLine = ((pageIndex + 1) *
                                                            linesPerPage) - 1;
                                                }
                                                //当前句的词语数
                                                typedChars = dialogueLines[typedLine].length();
                                            }
                                        }
                                    }
                                } else if (shopOpen) {
                                    // Shop keys: left and right switch tab while browsing and move
                                    // between ok and ko while confirming; up and down scroll the
                                    // item list.
                                    if (consumeKey(4)) {
                                        shopMessage = "";
                                        if (cursorMode == 0) {
                                            boardRow = stepClamped(boardRow,
                                                    0, 1, 4);
                                        } else { //cursorMode == 1
                                            buttonIndex = stepClamped(buttonIndex,
                                                    0, 1, 4);
                                        }
                                    } else if (consumeKey(8)) {
                                        shopMessage = "";
                                        if (cursorMode == 0) {
                                            boardRow = stepClamped(boardRow,
                                                    0, 1, 8);
                                        } else { //cursorMode == 1
                                            buttonIndex = stepClamped(buttonIndex,
                                                    0, 1, 8);
                                        }
                                    } else if (consumeKey(1)) {
                                        shopMessage = "";
                                        if (cursorMode == 0) {
                                            // The cursor row moves up until row 0; at row 0 the
                                            // list scrolls instead, moving the text down 18 px and
                                            // the window start back one item.
                                            if (rowIndex > 0) {
                                                --rowIndex;
                                            } else {
                                                rowIndex = 0;
                                                if (boardCol > 0) {
                                                    shopListOffset = (short) (shopListOffset +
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
                                        shopMessage = "";
                                        if (cursorMode == 0) {
                                            // Lists of four or more items use the scrolling
                                            // window: row 3 is the lowest cursor row, and beyond
                                            // it the list scrolls. Shorter lists keep the cursor
                                            // row equal to the item.
                                            if (boardSize > 3) {
                                                if (rowIndex < 3) {
                                                    ++rowIndex;
                                                } else {
                                                    rowIndex = 3;
                                                    if (boardCol != boardSize -
                                                            1) {
                                                        shopListOffset = (short) (shopListOffset -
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
                                        shopMessage = "";
                                        // Confirm mode: ok (button 0) tries to buy, and both ok
                                        // and ko return to browsing.
                                        if (cursorMode == 1) { // buttonIndex
                                            if (buttonIndex == 0) {
                                                // Only items not yet owned can be bought; owned ones
                                                // show the already-equipped message.
                                                if (ownedUpgrades[boardRow][boardCol] == -1) {
                                                    if (player.gold >=
                                                            upgradeCost[boardRow][boardCol]) {
                                                        shopMessage = "";
                                                        // equipUpgrade runs before the second gold check, so
                                                        // that check sees any gold change it makes before
                                                        // the stat is applied.
                                                        equipUpgrade(boardRow, boardCol);
                                                        if (player.gold >=
                                                                upgradeCost[
                                                                boardRow][
                                                                boardCol]) {
                                                            switch (boardRow) {
                                                            case 0:
                                                                // Armour is set to the item value, replacing the
                                                                // previous one.
                                                                player.setArmour(upgradeBonus[boardRow][boardCol]);
                                                                break;
                                                            case 1:
                                                                // The weapon bonus is added into attack, so the old bonus
                                                                // is taken out of attack before the new value
                                                                // replaces it and is added back, keeping attack at
                                                                // base plus current weapon bonus.
                                                                player.setAttack(player.getAttack() -
                                                                        player.
                                                                        getWeaponBonus());
                                                                player.setWeaponBonus(upgradeBonus[
                                                                        boardRow][
                                                                        boardCol]);
                                                                // Example: attack 30 holding bonus 10 and buying
                                                                // bonus 20 gives 30 - 10 = 20, then 20 + 20 = 40.
                                                                player.setAttack(player.
                                                                        getAttack() +
                                                                        player.
                                                                        getWeaponBonus());
                                                                break;
                                                            case 2: // add max health or speed

                                                                if (boardCol ==
                                                                        9) {
                                                                } else {
                                                                    if (boardCol % 2 == 0) {
                                                                        player.setMaxBlood(player.getMaxBlood() +
                                                                                upgradeBonus[
                                                                                boardRow][
                                                                                boardCol]);
                                                                    } else {
                                                                        player.setSpeed(player.getSpeed() +
                                                                                upgradeBonus[
                                                                                boardRow][
                                                                                boardCol]);
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            // Gold is taken after the stat is applied: 2000 gold
                                                            // buying weapon item 3 (cost 1900) leaves 100.
                                                            player.gold -= upgradeCost[
                                                                    boardRow][
                                                                    boardCol];
                                                        }
                                                    } else {
                                                        shopMessage =
                                                                "Vàng chưa đủ";
                                                    }
                                                } else {
                                                    shopMessage =
                                                            "Đã trang bị vật phẩm";
                                                }
                                            }
                                            cursorMode = 0;
                                        } else { //cursorMode == 0
                                            // Browsing: fire or the left soft key opens the ok/ko
                                            // prompt for the highlighted item.
                                            cursorMode = 1;
                                        }
                                    } else if (consumeKey(0x2000)) {
                                        // The right soft key closes the shop and resets the
                                        // prompt; nearShopkeeper is cleared so fire does not
                                        // reopen it at once.
                                        shopMessage = "";
                                        shopOpen = false;
                                        nearShopkeeper = false;
                                        cursorMode = 0;
                                    }
                                    // The list shows one item more than the mission message index,
                                    // at most 9, so message index 3 lists 4 items.
                                    boardSize = (missionManager.getMessageIndex() + 1 < 9) ? (missionManager.getMessageIndex() + 1) : 9;
                                } else if (!introPlaying) {
                                    // Normal play: a knocked-down player can only get up;
                                    // otherwise the player reads the held keys.
                                    if (player.knockedDown) {
                                        player.standUp();
                                    } else {
                                        player.handleInput();
                                    }
                                }
                                // The left soft key opens the in-game menu, but not during the
                                // intro.
                                if (!introPlaying && consumeKey(0x1000)) {
                                    setWorldMapState(2);
                                    setOptionState(0);
                                }
                                break;
                            case 1:
                                // World map: left or up moves to the previous node in eventQueue,
                                // right or down to the next, both wrapping; blocked while a popup
                                // is open.
                                if (consumeKey(1) || consumeKey(4)) {
                                    if (!pendingConfirm && !missionCompleteShown &&
                                            !backPressed) {
                                        menuIndex = prevIndex(menuIndex,
                                                eventQueue.size());
                                        cursorPoint = Integer.parseInt(
                                                eventQueue.elementAt(menuIndex).
                                                toString());
                                    }
                                } else if (consumeKey(2) || consumeKey(8)) {
                                    if (!pendingConfirm && !missionCompleteShown &&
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
                                    // Confirm on the back popup returns to the title and stops the
                                    // music while keeping its on flag.
                                    if (backPressed) {
                                        changeState(3);
                                        setHelpState(0);
                                        if (musicPlaying[0]) {
                                            stopMusic(0, false);
                                        }
                                        backPressed = false;
                                    } else if (missionCompleteShown) {
                                        // Dismissing the mission-complete popup resets mission
                                        // progress.
                                        missionManager.resetProgress();
                                        missionCompleteShown = false;
                                    } else if (!pendingConfirm) {
                                        if (!confirmed) {
                                            // A confirm with the cursor still on endNode opens the
                                            // description popup, for the camp or for a mission
                                            // node whose mission is in progress.
                                            if (endNode == 0 && cursorPoint ==
                                                    endNode) {
                                                //第一次按确定，没按方向键。
                                                pendingConfirm = true;
                                                nodeDescriptionLines = splitTextLines(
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
                                                nodeDescriptionLines = splitTextLines(
                                                        questDescriptions[
                                                        endNode],
                                                        font,
                                                        115);
                                            }

                                            // Any confirm here moves endNode to the cursor and
                                            // rebuilds the reachable set, so the first press walks
                                            // there and a second press on the same node opens the
                                            // popup.
                                            endNode = cursorPoint;
                                            computeConnections();
                                        }
                                    } else {
                                        // Confirm on the popup: updateState enters the node on the
                                        // next frame.
                                        confirmed = true;
                                        pendingConfirm = false;
                                        lastTime = System.currentTimeMillis();
                                    }
                                } else if (consumeKey(0x2000)) {
                                    // Back closes the open popup; with none open it asks about
                                    // returning to the menu when the cursor is on endNode,
                                    // otherwise it snaps the cursor back there.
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
                            case 2:
                                //游戏菜单选项
                                switch (optionState) {
                                    case 0:
                                        // In-game menu: up and down pick one of five rows, 0 to 4.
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
                                                // Row 0 resumes play; rows 1 to 4 open the mission
                                                // page, help, sound and quit confirm.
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
                                        // Mission page: only back does anything.
                                        if (consumeKey(0x2000)) {
                                            setOptionState(0);
                                            break;
                                        }
                                        break;
                                    //声音
                                    case 3:
                                        // Sound page: up and down switch music on and off at once.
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
                                        // Help scroll: helpIndex stays within 0..helpLines.length
                                        // - helpLineCount, the range drawHelp needs.
                                        if (consumeKey(1)) {
                                            //左
                                            helpIndex = stepClamped(helpIndex, 0, helpLines.length - helpLineCount, 1);
                                            break;
                                        } else if (consumeKey(2)) {
                                            //右
                                            helpIndex = stepClamped(helpIndex, 0, helpLines.length - helpLineCount, 2);
                                            break;
                                        }
                                        if (consumeKey(0x2000)) {
                                            setOptionState(0);
                                        }
                                        break;
                                    //退出确认
                                    case 6:
                                        // Quit confirm: up and down choose ok (0) or ko (1).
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
                                            // ok clears camp flags and mission progress and
                                            // returns to the title; ko goes back to the menu list.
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
                            case 3:
                                // Victory story: back returns to the title early and frees its
                                // images.
                                if (consumeKey(0x2000)) {
                                    changeState(3);
                                    setHelpState(0);
                                    releaseResources();
                                }
                                break;
                            case 6:
                                // Finish tally: keys are ignored until blinkTick reaches 10; then
                                // confirm goes to victory if the final mission is done, otherwise
                                // to the map.
                                if (blinkTick >= 10) {
                                    if (consumeKey(0x1000) || consumeKey(0x10)) {
                                        if (missionManager.getCurrentTask() ==
                                                MissionManager.missionStates.
                                                length - 1 && MissionManager.missionStates[missionManager.getCurrentTask()] == 2) {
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
                    case 6:
                        hasKeyPressed();
                        break;

                    case 8:
                        if (consumeKey(0x2000)) {
                            System.out.println("musicFlag = false");
                            // Back restores the state saved in pausedState and resumes track 0 if
                            // it was playing.
                            currentState = pausedState;
                            if (musicPlaying[0]) {
                                playMusic(0);
                            }
                        }
                        break;

                    default:
                        break;

                }

                updateState();
                repaint();
                // serviceRepaints waits for paint to finish, so updates and drawing never overlap.
                serviceRepaints();
                // keep about 50 ms per frame
                long elapsed = System.currentTimeMillis() - start;
                Thread.yield();
                // Example: a pass that took 20 ms sleeps 30 ms, and one that took 50 ms or more
                // sleeps only 1 ms.
                if (elapsed < 50L) {
                    Thread.sleep(50L - elapsed);
                } else {
                    Thread.sleep(1L);
                }
            } catch (Exception ex) {
                // The exception is printed and the loop goes on with the next frame.
                ex.printStackTrace();
            }
        }
        ((FightMIDlet) FightMIDlet.midlet).exit();
    }

   





    private static void resetFlags() {
        // Clears the camp interaction flags, resets mission progress and sets the gameplay
        // sub-state back to play without running setWorldMapState.
        nearGiver = nearShopkeeper = dialogueShown = shopOpen = false;
        missionManager.resetProgress();
        screenState = 0;
    }

    public static void resetGame() {
        // Fresh game: stage 0, three lives, all missions reset, the player back on node 0 with a
        // new 11-entry node table, the size loadGame and saveGame use, and no routes shown.
        initialized = false;
        currentStage = 0;
        lives = 3;
        missionManager.resetAll();
        endNode = 0;
        nodeDescriptionLines = null;
        // The node-state table starts with only entry 0 set to 1.
        nodeStates = new int[11];
        nodeStates[0] = 1;
        routeStates = new int[13];
        resetFlags();
    }

    public static void startFlash(int duration) {
        // flashInterval sets both how often the white fill shows and, through updateFlash, how
        // long the flash lasts.
        flashEnabled = true;
        flashInterval = duration;
        flashTick = 0;
    }

    private static void updateFlash() {
        // A flash started with duration n lasts for 2n + 1 ticks. For example, startFlash(5)
        // clears flashEnabled on the tick where flashTick reaches 11.
        if ((flashEnabled) && ((++flashTick > flashInterval << 1))) {
            flashTick = 0;
            flashEnabled = false;
        }
    }

    public static final void startBounce(int maxHeight, int duration) {
        // Any shake in progress is cut off by first returning to bounceBase.
        bounceActive = false;
        bounceOffset = bounceBase;
        // The offset then alternates each frame, base + 2, base, base + 2 and so on, for duration
        // frames; a duration of 4 ends back at base.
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
                bounceActive = false;
                bounceOffset = bounceBase;
            }
        }
    }

    static void clearTrapSlots() {
        // Stops every running enemy generator by marking its status -1, so the slots can take new
        // records.
        for (int i = 0; i < generators.length; i++) {
            if (generators[i][0] >= 0) {
                generators[i][0] = -1;
            }
        }
    }

    static void respawnEnemies(boolean fillTable) {
        // Every active enemy receives a hit built from the player's position, height, depth,
        // facing and frame, and goes to state 4; with fillTable true its health is first set to 0.
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].isActive()) {
                if (fillTable) {
                    enemies[i].setHealth(0);
                }
                int[] d = new int[8];
                d[0] = player.posX;
                d[1] = player.height;
                d[2] = player.groundY;
                d[3] = player.facing;
                d[4] = player.frame;
                d[5] = 1;
                enemies[i].setHit(d);
                enemies[i].setHitPending(true);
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
        // True while any generator is running (status 0); callers treat that as enemies still to
        // come.
        for (int i = 0; i < generators.length; i++) {
            if (generators[i][0] == 0) {
                return true;
            }
        }
        return false;
    }

    static int findFreeSlot(Config2[] table) {
        // Returns the first slot whose slotId is -1, or -1 when every slot is in use; works for
        // any Config2 pool.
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
     * is the fixed x in field 4, 200 px up. Any other value leaves x, the height and the depth
     * at 0.
     */
    static void spawnEnemy(int table, int index) {
        int length = Enemy.infoCount;
        int x = 0;
        short height = 0, depth = 0;
        int facing = 0;
        switch (Enemy.infoData[index * length + 1]) {
            case 0:
                x = cameraX - enemies[table].hitWidth;
                height = Enemy.infoData[index * length + 5];
                depth = Enemy.infoData[index * length + 6];
                break;
            case 1:
                // Example: cameraX 300, screen 240 and hitWidth 20 give x 560, just past the right
                // edge.
                x = cameraX + screenWidth + enemies[table].hitWidth;
                height = Enemy.infoData[index * length + 5];
                depth = Enemy.infoData[index * length + 6];
                break;
            case 2:
                x = Enemy.infoData[index * length + 4];
                height = -200;
                depth = Enemy.infoData[index * length + 6];
                break;
        }
        // facing is 1 when the enemy starts left of the player.
        if (x < player.posX) {
            facing = 1;
        }
        // Spawn arguments: record field 0, 20, x, height, depth plus groundOffset, facing, then
        // fields 7 and 8.
        enemies[table].spawn(table, Enemy.infoData[index * length], 20, x, height, depth + groundOffset, facing,
                Enemy.infoData[index * length + 7], Enemy.infoData[index * length + 8]);
    }

    private static void spawnTraps() {
        // Stage -1 has no trap table.
        if (currentStage == -1) {
            return;
        }
        // Each stageTraps row is 5 shorts: x, y, z, trap index and group serial. trapRow is
        // the cursor into these rows. Because it is a byte, a stage can hold at most 127 trap
        // rows.
        int length = Enemy2.stageTraps[currentStage].length / 5;
        // Every row whose x the camera's right edge has reached is consumed in the same frame, so
        // a fast scroll places several groups at once.
        if (trapRow < length) {
            while (cameraX + screenWidth >= Enemy2.stageTraps[currentStage][trapRow * 5]) {
                short trapIndex = Enemy2.stageTraps[currentStage][trapRow * 5 + 3];
                short trapSerial = Enemy2.stageTraps[currentStage][trapRow * 5 + 4];
                int table;
                // stops as soon as no free trap slot is left
                for (int j = 0; j < Enemy2.trapGroups[trapIndex][trapSerial].length / 3
                        && (table = findFreeSlot(traps)) != -1; j++) {
                    // Each trap is placed at the row origin plus its group offset, and z also gets
                    // groundOffset. Example: row x 400 and offset 16 give x 416.
                    int x = Enemy2.stageTraps[currentStage][trapRow * 5]
                            + Enemy2.trapGroups[trapIndex][trapSerial][j * 3];
                    int y = Enemy2.stageTraps[currentStage][trapRow * 5 + 1]
                            + Enemy2.trapGroups[trapIndex][trapSerial][j * 3 + 1];
                    int z = Enemy2.stageTraps[currentStage][trapRow * 5 + 2]
                            + Enemy2.trapGroups[trapIndex][trapSerial][j * 3 + 2] + groundOffset;
                    traps[table].init(table, trapIndex, 0, x, y, z, 4);
                    System.out.println("createtrap  succes");
                }
                // The row is consumed even when free slots ran out partway, so those traps are not
                // placed later.
                trapRow++;
                if (trapRow >= length) {
                    return;
                }
            }
        }
    }// end spawnTraps(){}

    private static void spawnAnimals() {
        if (currentStage == -1) {
            return;
        }
        // Stages with no animal table return at once.
        if (Animal.stageAnimals[currentStage] == null) {

            return;
        }
        int length = Animal.stageAnimals[currentStage].length;
        if (animalIndex < length) {
            do {
                // Rows are handled in table order: the first row whose field 7 lies beyond the
                // camera's right edge stops the scan until the camera gets there.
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
                    animals[serial].spawn(serial, index, vc, level, type, x, y, va, vb, vd);
                    System.out.println("creat animal succes");
                }
                animalIndex++;
            } while (animalIndex < length);
        }
    }// end spawnAnimals()

    private static void spawnProjectiles() {
        if (Bullet.stageSpawnIndex[currentStage] == -1) {
            return;
        }
        int length = Bullet.spawnData[Bullet.stageSpawnIndex[currentStage]].length / 4;
        if (campPersonIndex < length) {
            do {
                int entry;
                if ((entry = findFreeSlot(campPeople)) != -1) {
                    int bossIndex =
                            Bullet.spawnData[Bullet.stageSpawnIndex[currentStage]][campPersonIndex << 2];
                    int x = Bullet.spawnData[Bullet.stageSpawnIndex[currentStage]][(campPersonIndex << 2) + 1];
                    int y = Bullet.spawnData[Bullet.stageSpawnIndex[currentStage]][(campPersonIndex << 2) + 2];
                    int fire =
                            Bullet.spawnData[Bullet.stageSpawnIndex[currentStage]][(campPersonIndex << 2) + 3];
                    campPeople[entry].init(entry, bossIndex, 0, x, y, fire);
                }
                campPersonIndex++;
            } while (campPersonIndex < length);
            campPersonIndex = 0;
        }
    }

    private static void advanceMission(int mode) {
        switch (mode) {
            case 0: //next stage of the current mission

                if (currentStage == 0) {
                    setWorldMapState(1);
                    return;
                }
                for (int i = 0; i < MissionManager.stageLinks[missionManager.getCurrentMission()].length;
                     i++) {
                    if (currentStage == MissionManager.stageLinks[missionManager.getCurrentMission()][i]) {
                        if (i < MissionManager.stageLinks[missionManager.getCurrentMission()].length - 1) {
                            currentStage = MissionManager.stageLinks[missionManager.getCurrentMission()][i + 1];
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

    public static void updateGame() {
        if (lives < 0) {

            return;
        }
        lives--;
        for (int i = 0; i < shots.length; i++) {
            if (shots[i].isActive()) {
                shots[i].remove();
            }
        }

        shots[0].launch(0, 5, 0, cameraX + (screenWidth >> 1), -200,
                player.groundY, 0, 2, 0, 1, 0);
        gameMenu.reset();
    }

    public static void reliveHero(int x, int height, int depth) {
        player.setBlood(player.getMaxBlood());
        player.setState(0);
        player.init(0, 0, 20, x, 0, depth, 1);
        respawnEnemies(false);
        System.out.println("relive role,remain life=" + lives);
    }


    private static void resetLevel() {
        trapRow = 0;
        animalIndex = 0;
        freeAnimalCount = 0;
        campPersonIndex = 0;
        nearGiver = nearShopkeeper = dialogueShown = shopOpen = false;
        cameraX = 0;
        bounceOffset = 0;
        exitZone.stop();
        generatorUsed = new int[Enemy.infoData.length
                / Enemy.infoCount];
        for (int x = 0; x < generators.length; x++) {
            for (int y = 0; y < generators[x].length; y++) {
                generators[x][y] = -1;
            }
        }
        if (!initialized) {
            initialized = true;
            player.setup();
        }
        player.init(0, 0, 0, -28, 0, 265, 1);
        player.resetState();

        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = new Enemy();
        }
        for (int i = 0; i < shots.length; i++) {
            shots[i] = new Item();
        }
        for (int i = 0; i < campPeople.length; i++) {
            campPeople[i] = new Bullet();
        }
        for (int i = 0; i < traps.length; i++) {
            traps[i] = new Enemy2();
        }
        for (int i = 0; i < drops.length; i++) {
            drops[i] = new Effect();
        }
        for (int i = 0; i < animals.length; i++) {
            animals[i] = new Animal();
        }
        for (int i = 0; i < campPeople.length; i++) {
            campPeople[i] = new Bullet();
        }
        if (currentStage == MissionManager.stageLinks[missionManager.getCurrentMission()][MissionManager.stageLinks[missionManager.getCurrentMission()].length - 1]) {
            missionManager.setTimerActive(true);

        } else {
            missionManager.setTimerActive(false);
        }
        stageClearTicks = 0;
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
        for (int i = 0; i < stateBarImages.length; i++) {
            if (stateBarImages[i] == null) {
                stateBarImages[i] = GameUtils.loadResourceImage("/statebar/S" + i + ".png");
            }
        }
        loadShopImages();
        loadDialogImages();
        loadGameMenuImages();
    }

    private static void loadDialogImages() {
        for (int i = 0; i < dialogImages.length; i++) {
            if (dialogImages[i] == null) {
                dialogImages[i] = GameUtils.loadResourceImage("/dialog/D" + i + ".png");
            }
        }
    }

    private static void loadShopImages() {
        for (int i = 0; i < shopImages.length; i++) {
            if (shopImages[i] == null) {
                shopImages[i] = GameUtils.loadResourceImage("/shop/S" + i + ".png");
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
        int[] taskIcons = new int[10];
        taskIcons[0] = 0;
        taskIcons[1] = 1;
        taskIcons[2] = 2;
        taskIcons[3] = 3;
        taskIcons[4] = 4;
        taskIcons[5] = 5;
        taskIcons[6] = 6;
        taskIcons[7] = 7;
        taskIcons[8] = 3;
        taskIcons[9] = 8;
        if (questIcon != null) {
            questIcon = null;
        }
        if (currentStage == 0) {
            if (MissionManager.missionStates[missionManager.getMessageIndex()] != 0) {
                if (MissionManager.missionStates[missionManager.getMessageIndex()] == 1) {
                    try {
                        questIcon = GameUtils.loadResourceImage("/taskicons/" + taskIcons[missionManager.getMessageIndex()] + ".png");
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            }
            return;
        } else //get the task icon in gameMap
        if (MissionManager.missionStates[missionManager.getCurrentMission()] == 1) {
            try {
                questIcon = GameUtils.loadResourceImage("/taskicons/" + taskIcons[missionManager.getCurrentMission()] + ".png");
            } catch (Exception exc) {
                exc.printStackTrace();
            }
            return;
        }
        return;

    }

    public static void showText(int type, String contents) {
        dialogueShown = true;
        dialogueRest = contents;
        dialoguePage = nextTextLine();
        int firstDigit = Integer.parseInt(dialoguePage.substring(0, 1));
        if (firstDigit == 0) {
            dialogPosition = 1;
            dialoguePage = dialoguePage.substring(1);
            return;
        }
        if (Integer.parseInt(dialoguePage.substring(0, 1)) == 1) {
            dialogPosition = 0;
            dialoguePage = dialoguePage.substring(1);
            return;
        }
        if (Integer.parseInt(dialoguePage.substring(0, 1)) == 2) {
            dialogPosition = 2;
            dialoguePage = dialoguePage.substring(1);
            return;
        }
        if (Integer.parseInt(dialoguePage.substring(0, 1)) == 3) {
            dialogPosition = 3;
            dialoguePage = dialoguePage.substring(1);
            return;
        }
        if (Integer.parseInt(dialoguePage.substring(0, 1)) == 4) {
            dialogPosition = 4;
            dialoguePage = dialoguePage.substring(1);
            return;
        }
        return;
    }

    /**
     * Pages are separated by '\f'. This returns the text before the first separator and keeps the
     * rest for the next call. With no separator it returns everything and leaves dialogueRest empty,
     * and an empty input returns "".
     */
    private static String nextTextLine() {
        for (int index = 0; index < dialogueRest.length(); index++) {
            if (dialogueRest.charAt(index) == '\f') {
                String line = dialogueRest.substring(0, index);
                dialogueRest = dialogueRest.substring(index + 1);
                return line;
            }
            if (index == dialogueRest.length() - 1) {
                String line = dialogueRest.substring(0);
                dialogueRest = "";
                return line;
            }
        }
        return dialogueRest;
    }

    private static void drawTypewriterText(Graphics graphics, String text, int x, int y, int areaHeight, int maxWidth, int speed, int delay, int extra) {
        linesPerPage = 3;
        // The text is wrapped only while dialogueLineCount is 0, so the lines are built once and later
        // calls only advance the reveal.
        if (dialogueLineCount == 0) {
            String rest = text;
            int startIndex = 1;
            int textIndex = 0;
            try {
                while (!rest.equals("")) {
                    int splitIndex = rest.indexOf("\n");//return number of first \n
                    if (splitIndex <= 0
                            || font.stringWidth(rest.substring(0,
                            splitIndex - 1)) < maxWidth) {
                    } else {
                        splitIndex = -1;
                    }
                    if (splitIndex == -1) {
                        if (startIndex > rest.length()) {
                            splitIndex = rest.length();
                        } else {
                            splitIndex = startIndex;
                            int step = font.stringWidth(rest.substring(0,
                                    splitIndex)) <= maxWidth ? 1 : -1;
                            if (splitIndex < rest.length()) {

                                do {
                                    do {
                                        if (font.stringWidth(rest.substring(0,
                                                splitIndex)) <= maxWidth
                                                && font.stringWidth(rest.substring(0,
                                                splitIndex + 1)) > maxWidth) {
                                            break;
                                        }
                                        splitIndex += step;
                                    } while (splitIndex != rest.length());
                                    break;
                                } while (true);
                            } else {
                            }
                        }
                    }
                    startIndex = splitIndex;
                    dialogueLines[dialogueLineCount++] = rest.substring(0, splitIndex);
                    if (splitIndex == rest.length()) {
                        rest = "";
                    } else {
                        rest = rest.substring(splitIndex);
                        if (rest.substring(0, 1).equals("\n")) {
                            rest = rest.substring(1);
                        }
                    }
                }
            } catch (Exception error) {
                System.out.println("getSubsection:" + error);
            }
        }
        // Reveals one character per call. When a line is done it moves to the next line on the
        // same page, or sets pageShown at the end of the page or the text.
        if (typedChars >= dialogueLines[typedLine].length()) {
            if (typedLine < (linesPerPage - 1) + (pageIndex * linesPerPage)) {
                typedLine++;

                typedChars = 0;
            } else {
                pageShown = true;
            }
            if (typedLine >= dialogueLineCount) {
                typedLine = dialogueLineCount - 1;

                typedChars = dialogueLines[typedLine].length();
                pageShown = true;
            }
        } else {
            typedChars++;
        }
        String typed = dialogueLines[typedLine].substring(0, typedChars);
        // doneLines is the number of finished lines above the one being typed. For example, typedLine 4
        // on 3-line pages gives 1 finished line.
        int doneLines = typedLine % linesPerPage;
        for (int i = 0; i < doneLines; i++) {
            graphics.setColor(0);
            graphics.drawString(dialogueLines[i + pageIndex * linesPerPage], 16, y + 1 + i * font.getHeight() - 2, 20);
            graphics.setColor(16773120);
            graphics.drawString(dialogueLines[i + pageIndex * linesPerPage], 17, y + i * font.getHeight(), 20);
        }
        graphics.setColor(0);
        graphics.drawString(typed, 16, y + doneLines * font.getHeight() - 1, 20);
        graphics.setColor(16773120);
        graphics.drawString(typed, 17, y + doneLines * font.getHeight(), 20);
    }

    private static String[] splitTextLines(String text, Font font, int maxWidth) {
        Vector container = new Vector();
        String rest = text;
        int startIndex = 1;


        int textIndex = 0;

        try {


            while (!rest.equals("")) {
                int splitIndex = rest.indexOf("\n");//return number of first \n
                if (splitIndex <= 0
                        || font.stringWidth(rest.substring(0,
                        splitIndex - 1)) < maxWidth) {
                } else {
                    splitIndex = -1;
                }
                if (splitIndex == -1) {
                    if (startIndex > rest.length()) {
                        splitIndex = rest.length();
                    } else {
                        splitIndex = startIndex;
                        int step = font.stringWidth(rest.substring(0,
                                splitIndex)) <= maxWidth ? 1 : -1;
                        if (splitIndex < rest.length()) {

                            do {
                                do {
                                    if (font.stringWidth(rest.substring(0,
                                            splitIndex)) <= maxWidth
                                            && font.stringWidth(rest.substring(0,
                                            splitIndex + 1)) > maxWidth) {
                                        break;
                                    }
                                    splitIndex += step;
                                } while (splitIndex != rest.length());
                                break;
                            } while (true);
                        } else {
                        }
                    }
                }
                startIndex = splitIndex;
                container.addElement(rest.substring(0, splitIndex));//collect part of text from 0 to splitIndex
                if (splitIndex == rest.length()) {
                    rest = "";
                } else {
                    rest = rest.substring(splitIndex);
                    if (rest.substring(0, 1).equals("\n")) {
                        rest = rest.substring(1);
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

    // Save the current gameplay state into the "3win" RMS record store.
    private static boolean saveGame() {
        System.out.println("<saveGame>");
        Object placeholder = null;
        boolean result;
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dataOut;
            (dataOut = new DataOutputStream(bytes)).writeInt(endNode);
            for (int i = 0; i < ownedUpgrades.length; i++) {
                for (int j = 0; j < ownedUpgrades[i].length; j++) {
                    dataOut.writeInt(ownedUpgrades[i][j]);
                }
            }
            for (int i = 0; i < equippedUpgrades.length; i++) {
                for (int j = 0; j < equippedUpgrades[i].length; j++) {
                    dataOut.writeInt(equippedUpgrades[i][j]);
                }
            }
            for (int i = 0; i < nodeStates.length; i++) {
                dataOut.writeInt(nodeStates[i]);
            }
            for (int i = 0; i < MissionManager.missionStates.length; i++) {
                dataOut.writeInt(MissionManager.missionStates[i]);
            }
            MissionManager controls1 = missionManager;
            dataOut.writeInt(MissionManager.getCurrentMission());
            MissionManager controls2 = missionManager;
            dataOut.writeInt(MissionManager.getCurrentTask());
            MissionManager controls3 = missionManager;
            dataOut.writeInt(MissionManager.getMessageIndex());
            dataOut.writeInt(missionManager.getCompletedCount());
            MissionManager controls4 = missionManager;
            dataOut.writeInt(MissionManager.getActiveMissions().length);
            int idx = 0;
            while (true) {
                MissionManager controls5 = missionManager;
                if (idx >= MissionManager.getActiveMissions().length) {
                    break;
                }
                MissionManager controls6 = missionManager;
                dataOut.writeInt(MissionManager.getActiveMissions()[idx]);
                idx++;
            }
            dataOut.writeInt(lives);
            dataOut.writeInt(player.getLevel());
            dataOut.writeInt(player.getExperience());
            dataOut.writeInt(player.getAttack());
            dataOut.writeInt(player.getMaxBlood());
            dataOut.writeInt(player.getBlood());
            System.out.println(new StringBuffer("blood=").append(player.getBlood()).toString());
            System.out.println(new StringBuffer("maxblood=").append(player.getMaxBlood()).toString());
            dataOut.writeInt(player.getMaxDander());
            dataOut.writeInt(player.getDander());
            System.out.println(new StringBuffer("dander=").append(player.getDander()).toString());
            System.out.println(new StringBuffer("maxDander=").append(player.getMaxDander()).toString());
            dataOut.writeInt(player.gold);
            byte[] data = bytes.toByteArray();
            bytes.close();
            dataOut.close();
            if ((store = RecordStore.openRecordStore("3win", true)).getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        }
        catch (Exception e) {
            System.out.println(new StringBuffer("save game err--------").append(e).toString());
            closeStore(store);
            result = false;
        }
        return result;
    }

    // Restore gameplay state from the "3win" RMS record store (reverse of saveGame).
    private static boolean loadGame() {
        System.out.println("<readGame>");
        int stage = 0;
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore("3win", false)) == null) {
                return false;
            }
            ByteArrayInputStream input = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream dataIn = new DataInputStream(input);
            stage = 1;
            endNode = dataIn.readInt();
            for (int i = 0; i < ownedUpgrades.length; i++) {
                for (int j = 0; j < ownedUpgrades[i].length; j++) {
                    ownedUpgrades[i][j] = dataIn.readInt();
                }
            }
            for (int i = 0; i < equippedUpgrades.length; i++) {
                for (int j = 0; j < equippedUpgrades[i].length; j++) {
                    equippedUpgrades[i][j] = dataIn.readInt();
                }
            }
            for (int i = 0; i < nodeStates.length; i++) {
                nodeStates[i] = dataIn.readInt();
            }
            for (int i = 0; i < MissionManager.missionStates.length; i++) {
                MissionManager.missionStates[i] = dataIn.readInt();
            }
            MissionManager controls1 = missionManager;
            MissionManager.setCurrentMission(dataIn.readInt());
            MissionManager controls2 = missionManager;
            MissionManager.setCurrentTask(dataIn.readInt());
            MissionManager controls3 = missionManager;
            MissionManager.setMessageIndex(dataIn.readInt());
            missionManager.completedCount = dataIn.readInt();
            int count = dataIn.readInt();
            for (int i = 0; i < count; i++) {
                MissionManager controls4 = missionManager;
                MissionManager.addActiveMission(dataIn.readInt());
            }
            lives = dataIn.readInt();
            player.setLevel(dataIn.readInt());
            player.setExperience(dataIn.readInt());
            player.setAttack(dataIn.readInt());
            player.setMaxBlood(dataIn.readInt());
            player.setBlood(dataIn.readInt());
            System.out.println(new StringBuffer("--blood=").append(player.getBlood()).toString());
            System.out.println(new StringBuffer("--maxblood=").append(player.getMaxBlood()).toString());
            player.setMaxDander(dataIn.readInt());
            player.setDander(dataIn.readInt());
            System.out.println(new StringBuffer("--dander=").append(player.getDander()).toString());
            System.out.println(new StringBuffer("--maxDander=").append(player.getMaxDander()).toString());
            player.gold = dataIn.readInt();
            input.close();
            dataIn.close();
            store.closeRecordStore();
            return true;
        }
        catch (Exception e) {
            System.err.println(new StringBuffer("E: ").append(e).append(" debug=").append(stage).toString());
            closeStore(store);
            return false;
        }
    }

    // Closes the record store that a failed save or load left open.
    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("close store " + e);
        }
    }

    // Start a scene transition by raising the "locked" flag.
    public static void requestTransition() {
        locked = true;
    }

    // Full-screen wipe made of black bars, either opening from the centre or closing from the edges.
    private void drawWipe(Graphics graphics, boolean forward, int speed) {
        // Opening: bars move outward from the centre until the screen is clear
        if (forward) {
            int half = screenWidth >> 1;
            graphics.setClip(0, 0, screenWidth, 330);
            graphics.setColor(0);
            graphics.fillRect(half - 1 - 1 - this.wipeOffset, 0, 1, 330);
            graphics.fillRect(half + 1 + this.wipeOffset, 0, 1, 330);
            graphics.fillRect(half - 10 - 4 - this.wipeOffset, 0, 4, 330);
            graphics.fillRect(half + 10 + this.wipeOffset, 0, 4, 330);
            graphics.fillRect(half - 19 - 5 - this.wipeOffset, 0, 5, 330);
            graphics.fillRect(half + 19 + this.wipeOffset, 0, 5, 330);
            // Everything outside the outermost bar is filled solid; edge is the width of that
            // margin and shrinks as wipeOffset grows.
            int edge = half - 27 - this.wipeOffset;
            graphics.fillRect(0, 0, edge, 330);
            graphics.fillRect(half + 27 + this.wipeOffset, 0, edge, 330);
            // The first two frames only advance wipeHold, holding the bars still briefly before
            // they start moving 8 pixels per frame.
            if (this.wipeHold > 1) {
                this.wipeOffset += 8;
            } else {
                ++this.wipeHold;
            }
            if (this.wipeOffset >= half) {
                exitRequested = false;
                this.wipeHold = 0;
                this.wipeOffset = 0;
            }
            return;
        }
        // Closing: bars move inward from the edges; once closed, the state changes
        int half = screenWidth >> 1;
        graphics.setClip(0, 0, screenWidth, 330);
        graphics.setColor(0);
        // The closing wipe is done when the bars are within 4 pixels of the centre; it holds one
        // fully black frame, then switches state and leaves wipeHold at 0 and wipeOffset at 0 after
        // the increments below.
        if (this.wipeOffset >= half - 4) {
            if (this.wipeHold > 0) {
                graphics.fillRect(0, 0, screenWidth, 330);
                locked = false;
                GameCanvas.setWorldMapState(0);
                GameCanvas.changeState(4);
                this.wipeHold = -1;
                this.wipeOffset = -8;
            }
            ++this.wipeHold;
        }
        graphics.fillRect(0 + this.wipeOffset, 0, 1, 330);
        graphics.fillRect(screenWidth - this.wipeOffset, 0, 1, 330);
        graphics.fillRect(-10 + this.wipeOffset, 0, 4, 330);
        graphics.fillRect(screenWidth + 10 - this.wipeOffset, 0, 4, 330);
        graphics.fillRect(-19 + this.wipeOffset, 0, 5, 330);
        graphics.fillRect(screenWidth + 19 - this.wipeOffset, 0, 5, 330);
        // edge is negative until wipeOffset exceeds 27, so the margin fills draw nothing for the
        // first four frames.
        int edge = -27 + this.wipeOffset;
        graphics.fillRect(0, 0, edge, 330);
        graphics.fillRect(screenWidth + 27 - this.wipeOffset, 0, edge, 330);
        this.wipeOffset += 8;
    }

    // Build a black ARGB pixel buffer of the given size, masked to set its alpha.
    private static void createWipeBuffer(int width, int height, int mask) {
        wipePixels = new int[width * height];
        Image image;
        Graphics graphics;
        (graphics = (image = Image.createImage(width, height)).getGraphics()).setColor(0);
        graphics.fillRect(0, 0, width, height);
        image.getRGB(wipePixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < wipePixels.length; i++) {
            wipePixels[i] &= mask;
        }
    }

    // Draw the translucent pixel buffer at the top-left corner.
    private static void drawWipeBuffer(Graphics graphics, int width, int height, int extra1, int extra2) {
        graphics.drawRGB(wipePixels, 0, width, 0, 0, width, height, true);
    }

    // Draw a small blinking arrow at (x, y) pointing in the given direction.
    private static void drawArrow(Graphics graphics, int x, int y, int direction, int extra) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        if (isBlinkOn(3)) {
            switch (direction) {
                case 0: {
                    for (int n = 0; n < 3; n++) {
                        graphics.drawLine(x - n, y + n, x + n, y + n);
                    }
                    break;
                }
                case 1: {
                    for (int n = 0; n < 3; n++) {
                        graphics.drawLine(x - n, y - n, x + n, y - n);
                    }
                    break;
                }
                case 2: {
                    for (int n = 0; n < 3; n++) {
                        graphics.drawLine(x + n, y - n, x + n, y + n);
                    }
                    break;
                }
                case 3: {
                    for (int n = 0; n < 3; n++) {
                        graphics.drawLine(x - n, y - n, x - n, y + n);
                    }
                    break;
                }
            }
        }
    }
}
