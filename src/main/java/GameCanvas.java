import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Size and layout data are static, so every GameCanvas instance shares one copy.
     */
    private static int canvasWidth;
    private static int canvasHeight;
    private static int halfWidth;
    private static int halfHeight;
    /**
     * Fixed at four slots. releaseImages clears all of them except index 3.
     */
    private static Image[] commonImages = new Image[4];
    private static Image[] stageImages = new Image[8];

    public static int gameState = 0;

    public static boolean soundEnabled = true;

    public static int lifeCount = 3;

    private static boolean paused;

    static GameUtils utils = new GameUtils();

    static Fighter fighter = new Fighter();

    /**
     * Fixed pool: at most 20 enemies can exist at once, and there is no resizing.
     */
    static Enemy[] enemies = new Enemy[20];

    /**
     * Only two bullet slots, so at most two bullets can be live together.
     */
    static Bullet[] bullets = new Bullet[2];

    static Enemy2[] monsters = new Enemy2[20];

    /**
     * Ten effect slots. Any further effects have to reuse one of these slots.
     */
    static Effect[] effects = new Effect[10];

    static Animal[] animals = new Animal[20];

    static Item[] items = new Item[20];

    static Config config = new Config();

    static MissionManager missionManager = new MissionManager();

    /**
     * Instance initialisers like this run before the constructor body, so GameRenderer receives a
     * canvas whose constructor has not finished.
     */
    private GameRenderer renderer = new GameRenderer(this);

    private static GameMenu menu = new GameMenu();

    private static int cameraX;

    private static int cameraY;

    private static int mapWidth;

    private static int mapHeight;

    public static int score;

    public static int gold;

    public static int stageIndex;

    public static int comboCount;

    public static int maxCombo;

    private static boolean gameOver;

    /**
     * MIDP constants: 64 is FACE_PROPORTIONAL, 0 is STYLE_PLAIN and 8 is SIZE_SMALL.
     */
    public static Font smallFont = Font.getFont(64, 0, 8);

    /**
     * Same face and style as smallFont, with 16 for SIZE_LARGE.
     */
    private static Font largeFont = Font.getFont(64, 0, 16);

    private static long lastFrameTime;

    private static int frameDelay;

    private static boolean running;

    private static int frameCounter;

    private static int tickCounter;

    private static boolean loading;

    private static int loadProgress;

    private static int loadStep;

    private static int menuIndex;

    private static int menuOffset;

    private static int menuItemHeight = 10;

    private static Image backgroundImage;

    private static String[] textLines;

    private static int textScroll;

    /**
     * Ten tips. tipIndex must stay within 0..9.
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

    public static int pressedKey = 0;

    public static int heldKey = 0;

    /**
     * Index into tips, starting at the first entry.
     */
    private static int tipIndex = 0;

    public static int releasedKey = 0;

    public static boolean keyRepeat;

    private static final int[][] levelThresholds;

    private static int[][] statTable;

    private static int[] statValues;

    private static int particleCount;

    private static int[] particleX;

    private static int[] particleY;

    private static int[] particleLife;

    private static int shakeX;

    private static int shakeY;

    private static Image[] hudImages;

    private static int hudFrame;

    private static int hudBlink;

    private static boolean showHud;

    private static boolean showMap;

    private static int mapCursor;

    private static int mapCursorX;

    private static int mapCursorY;

    private static int mapScrollX;

    private static int mapScrollY;

    private static int mapAnimFrame;

    private static int mapAnimDelay;

    static Image[] titleImages;

    private static Image logoImage;

    private static int titleFrame;

    private static int titleStep;

    private static int storyScroll;

    private static int storyPage;

    private static String endingStory;

    private static String[] storyLines;

    private static Image dialogFrameImage;

    private static Image portraitImage;

    private static Image[] portraitImages;

    private static int dialogIndex;

    private static Vector dialogQueue;

    private static boolean dialogActive;

    private static boolean dialogWaiting;

    private static boolean dialogFinished;

    static boolean cutscenePlaying;

    private static int dialogX;

    private static int dialogY;

    private static int dialogWidth;

    private static int dialogHeight;

    private static int dialogLineCount;

    private static int dialogCharIndex;

    private static int dialogTimer;

    private static int selectedArea;

    private static int selectedMission;

    private static int areaCount;

    private static String[] areaNames;

    private static String[] missionDescriptions;

    private static String[] missionTitles;

    private static int[] missionStates;

    private static int[] routeStates;

    // x, y pairs of the map nodes
    private static int[] mapNodePositions;

    // node index pairs joined by a route
    private static int[][] mapRoutes;

    // x, y pairs of the dots drawn along each route
    private static int[][] routePaths;

    public static Image[] iconImages;

    private int shopCursor = 0;

    private int shopTab = 0;

    private int shopScroll = 0;

    private int shopSelection = 0;

    private int shopConfirm = 0;

    /**
     * Rows shown at once. shopScroll moves the visible window when shopCursor passes this count.
     */
    private int shopVisibleRows = 4;

    /**
     * Nine items per tab, equal to the column count of the upgrade tables.
     */
    private int shopItemCount = 9;

    private short shopMessageTimer = 0;

    private String shopMessage = "";

    private static int[][] ownedUpgrades;

    private static int[][] equippedUpgrades;

    /**
     * Display strings for the shop. Each row needs 9 entries so that any column valid in
     * upgradeBonus can be printed.
     */
    private String[][] upgradeBonusText = {{"+  5   ", "+  8  ", "+  12", "+  21", "+  25", "+  30", "+  40", "+  49", "+  55"},
            {"+  3   ", "+  5  ", "+  8", "+  12", "+  16", "+  22", "+  28", "+  35", "+  41"}};

    /**
     * One row per shop tab, one column per upgrade level. Columns must line up with upgradeCost
     * and upgradeBonusText.
     */
    private int[][] upgradeBonus = {{5, 8, 12, 21, 25, 30, 40, 49, 55}, {10, 20, 30, 40, 50, 60, 70, 80, 90}};

    /**
     * Price of each level, in the same column order as upgradeBonus. For example, column 3 of row
     * 0 costs 2400 and gives 21.
     */
    private int[][] upgradeCost = {{1000, 1300, 1700, 2400, 3100, 3800, 4600, 5200, 5800},
            {800, 1100, 1400, 1900, 2400, 2800, 3200, 3600, 4000}};

    private static VolumeControl volumeControl;

    private static Image[] shopImages;

    private static Image[] arrowImages;

    private int arrowFrame = 0;

    private static Image[] buttonImages;

    private static Image popupImage;

    private static String[] helpLines;

    private static String[] popupLines;

    private int popupScroll = 0;

    private int popupTimer;

    private static int saveSlot;

    /**
     * Declared final with no initialiser, so every constructor has to assign it exactly once.
     */
    private final byte[] recordData;

    /**
     * Final reference: the array itself can still change, but the field can never point to another
     * array.
     */
    private final short[][] tileLayer;

    private int tileCount;

    private final short[][] objectLayer;

    private int objectCount;

    private static int recordCount;

    private static int[] recordFlags;

    private static int recordIndex;

    private boolean jumpPressed;

    private boolean attackPressed;

    private boolean skillPressed;

    private int touchX;

    private int touchY;

    private String[] menuItems;

    private static int resultHp;

    private static int resultCombo;

    private static int resultScore;

    private static int resultStep;

    private static String[] resultLabels;

    private static int resultTimer;

    private int resultFrame;

    private static int currentSound;

    private static Player[] players;

    private static boolean[] playerReady;

    private static int volumeLevel;

    private static int soundDelay;

    private static byte keyMode;

    private static byte inputMode;

    static byte controlMode;

    private static byte menuMode;

    private static String titleText;

    private static String subtitleText;

    private static int textX;

    private static int textY;

    private static int messageTimer;

    private static int messageDuration;

    private static boolean messageVisible;

    private static int messageCount;

    private static String[] messages;

    private static int messageIndex;

    static boolean leftHeld;

    static boolean rightHeld;

    static boolean upHeld;

    static boolean downHeld;

    private int loopCounter;

    private int sleepTime;

    private static boolean hidden;

    private static boolean resumed;

    private static int[] keyBuffer;

    static {
        // experience needed for each level, one row per character level band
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
        // Four rows of five values, all zero until filled elsewhere.
        statTable = new int[4][5];
        particleCount = 0;
        // particleX, particleY and particleLife are parallel arrays of 50. particleCount must
        // never exceed 50.
        particleX = new int[50];
        particleY = new int[50];
        particleLife = new int[50];
        // Nineteen HUD frames. hudFrame must stay within 0..18.
        hudImages = new Image[19];
        mapAnimDelay = 10;
        titleImages = new Image[4];
        storyPage = 1;
        endingStory = "H\u1eafc long b\u1ecb ti\u00eau di\u1ec7t li\u1ec5u , Ryan Hart v\u00e0 Charles tr\u1edf l\u1ea1i Th\u00f4n Aruite, h\u1ecd quy\u1ebft \u0111\u1ecbnh chung s\u1ed1ng h\u1ea1nh ph\u00fac c\u00f9ng ng\u01b0\u1eddi d\u00e2n Aruite. Nh\u01b0ng m\u1ed9t khi th\u1ebf gi\u1edbi xu\u1ea5t hi\u1ec7n qu\u00e1i v\u1eadt l\u1ea7n n\u1eefa, h\u1ecd s\u1ebd kh\u00f4ng ch\u00fat do d\u1ef1 x\u00f4ng pha.";
        // Nine portrait slots, indexed 0..8.
        portraitImages = new Image[9];
        // An empty queue at start means no dialog is pending.
        dialogQueue = new Vector();
        dialogWidth = 40;
        dialogHeight = 50;
        areaNames = new String[]{"Th\u00f4n trang", "R\u1eebng qu\u00ean l\u00e3ng", "\u0110\u1ecba tinh", "Ma cung",
                "N\u00fai Aruite", "\u0110\u1ecba huy\u1ec7t", "R\u1eebng qu\u00ean l\u00e3ng",
                "\u0110\u1ed9ng Th\u00fa nh\u00e2n", "Nham th\u1ea1ch", "N\u00fai Aruite",
                "Cung \u0111i\u1ec7n Ma long"};
        missionDescriptions = new String[]{"T\u1ea1i th\u00f4n trang c\u00f3 th\u1ec3 nh\u1eadn nhi\u1ec7m v\u1ee5 m\u1edbi , c\u0169ng c\u00f3 th\u1ec3 th\u0103ng c\u1ea5p trang b\u1ecb.",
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
        // Eleven states, one per entry of missionDescriptions and areaNames. Only the first starts
        // at 1, so the three arrays must grow or shrink together.
        missionStates = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Thirteen entries, one per row of mapRoutes.
        routeStates = new int[13];
        // Flat x, y pairs: 22 values give 11 nodes, indexed 0 to 10. Every index used in mapRoutes
        // must stay below 11.
        mapNodePositions = new int[]{58, 148, 117, 142, 61, 174, 104, 67, 62, 111, 25, 87, 12, 145, 162, 164, 210, 50, 142, 102, 82,
                24};
        // Thirteen routes. Their order fixes the index into routeStates and routePaths, so all
        // three must stay aligned.
        mapRoutes = new int[][]{{0, 1}, {0, 2}, {0, 4}, {1, 3}, {1, 7}, {3, 4}, {3, 5}, {3, 8}, {4, 5}, {5, 6},
                {5, 10}, {8, 9}, {8, 10}};
        // Row n holds the dots for route n of mapRoutes. Each row has an even number of values;
        // the first row has 10 values, so 5 dots.
        routePaths = new int[][]{{69, 147, 78, 145, 87, 144, 96, 143, 106, 142}, {59, 158, 60, 166},
                {59, 140, 60, 131, 61, 121}, {115, 133, 114, 125, 112, 116, 111, 106, 109, 97, 108, 88, 106, 79},
                {126, 147, 134, 152, 143, 156, 151, 160}, {95, 76, 87, 84, 79, 93, 71, 102},
                {92, 70, 81, 73, 69, 76, 58, 79, 47, 82, 37, 84},
                {117, 65, 127, 64, 138, 62, 149, 60, 160, 58, 172, 56, 184, 55, 196, 53}, {52, 105, 44, 100, 36, 94},
                {22, 100, 20, 111, 18, 122, 15, 133}, {33, 77, 40, 70, 47, 62, 54, 54, 62, 46, 69, 38, 75, 32},
                {203, 58, 195, 65, 188, 70, 179, 77, 170, 84, 162, 89, 152, 95},
                {196, 47, 184, 46, 172, 44, 162, 42, 152, 40, 142, 38, 132, 36, 123, 34, 113, 32, 104, 30, 94, 27}};
        iconImages = new Image[16];
        // Two rows of 9 slots, matching the 9 columns of upgradeBonus and upgradeCost and
        // shopItemCount. Every slot starts at -1, outside the 0..8 column range.
        ownedUpgrades = new int[][]{{-1, -1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1}};
        // Same 2 by 9 shape and -1 start as ownedUpgrades, so a column index from one is valid in
        // the other.
        equippedUpgrades = new int[][]{{-1, -1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1}};
        shopImages = new Image[2];
        arrowImages = new Image[3];
        buttonImages = new Image[3];
        popupImage = null;
        popupLines = null;
        // One flag per entry of GameUtils.entries. Reading that array's length here forces
        // GameUtils to initialise first, so the array must already be built by then.
        recordFlags = new int[GameUtils.entries.length];
        recordIndex = 0;
        // Eleven labels laid out in rows: a caption, a separator and value slots. The empty
        // strings are slots left to be filled, so their positions matter.
        resultLabels = new String[]{"HP c\u00f2n l\u1ea1i", "\uff1a", "", "", "Li\u00ean k\u00edch l\u1edbn nh\u1ea5t ", "\uff1a",
                "", "x5", "T\u1ed5ng \u0111i\u1ec3m", "\uff1a", ""};
        resultTimer = 0;
        // -1 lies outside the players array, so it cannot be taken for a loaded sound.
        currentSound = -1;
        // A single player slot, paired index for index with playerReady.
        players = new Player[1];
        playerReady = new boolean[1];
        volumeLevel = 90;
        soundDelay = 0;
        controlMode = 0;
        messageTimer = 0;
        messageDuration = 0;
        // At most 20 queued messages.
        messages = new String[20];
        // -1 means no message has been selected yet. A read must check for it before indexing
        // messages.
        messageIndex = -1;
    }

    // frees the loaded images, keeping the fourth common image
    private static void releaseImages() {
        // Nulling these references lets the images be collected, but only if nothing else still
        // holds them.
        for (int index = 0; index < commonImages.length; index++) {
            // Slot 3 survives every release, so callers may rely on it staying loaded across
            // stages.
            if (index != 3) {
                commonImages[index] = null;
            }
        }
        // Every stage image is dropped and must be reloaded before the next stage draws.
        for (int index = 0; index < stageImages.length; index++) {
            stageImages[index] = null;
        }
    }
}
