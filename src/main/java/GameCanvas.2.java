import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
    private static int currentState;
    private static int menuState;
    private static int screenState;
    private static int hitCount;
    private static Image[] dialogImages = new Image[4];
    private static Image[] logoNewImages = new Image[8];
    public static int currentStage = 0;
    public static boolean initialized2 = true;
    static GameUtils util = new GameUtils();
    static Fighter player = new Fighter();
    static Bullet[] bullets = new Bullet[2];
    static Enemy2[] sprites = new Enemy2[20];
    static Actor[] actors = new Actor[20];
    static GameWorld world = new GameWorld();
    static MissionManager controls = new MissionManager();
    private static GameMenu gameMenu = new GameMenu();
    private static int selection;
    public static int screenWidth;
    public static int screenHeight;
    private static boolean running;
    public static Font font = Font.getFont(64, 0, 8);
    private static Font largeFont = Font.getFont(64, 0, 16);
    private static long lastTime;
    private static Image backgroundImage;
    private static String[] loadingLines;
    private static int chosenIndex;
    private static int animTimer;
    private static boolean mapMoving;
    private static boolean dirty;
    private static int counter;
    private static Image logoImage;
    private static int offsetY;
    private static int scoreX;
    private static int scoreY;
    private static String message;
    private static String[] helpLines;
    private static Image bgImage;
    private static Image[] iconImages;
    public static Image[] extraImages;
    private int stepCount = 9;
    private static VolumeControl volumeControl;
    private static Image[] backgroundImages;
    private int clickCount = 0;
    private static String[] helpLines2;
    private static String[] creditLines;
    private int helpIndex = 0;
    private int helpLineCount;
    private final byte[] frameIndices;
    private final short[][] frameRects;
    private final short[][] layoutTable;
    private int layoutIndex;
    private static int animTick;
    private static int[] classTable;
    private static int classCount;
    private boolean canScroll;
    private boolean canSelect;
    private boolean canConfirm;
    private int horizontalIndex;
    private int musicOption;
    private String[] helpEntries;
    private static int creditTab;
    private static int cacheIndex;
    private int stepIndex;
    private static Player[] players;
    static byte gameMode;
    static boolean flagB;
    private int pointerX;
    private int pointerY;
    private static boolean locked;
    private static int[] cachedTiles;

    /**
     * Sets up the fixed frame and layout tables, starts the looping background music, enters state
     * 0 and starts the game thread; the screen size is recorded only after the thread has started.
     */
    public GameCanvas() {
        // Maps a step counter to a frame number: the first eleven steps hold frame 0, then frames
        // climb by one per step and stay on 33 for the tail.
        frameIndices = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
                16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 33, 33, 33, 33, 33, 33, 33,
                33, 33, 33};
        // Each entry is x, y, width, height, all with a zero origin.
        frameRects = new short[][]{{0, 0, 51, 60}, {0, 0, 49, 29}, {0, 0, 48, 29}, {0, 0, 48, 46},
                {0, 0, 46, 46}, {0, 0, 47, 40}, {0, 0, 48, 72}, {0, 0, 51, 60}};
        // Each row is a run of four-value groups, repeated once, twice or three times per row.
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
        this.layoutIndex = 0;
        this.canConfirm = true;
        this.horizontalIndex = 0;
        this.musicOption = 0;
        this.helpEntries = new String[]{"Giới thiệu: ", "Việt hóa bởi minhkhoa99", "www.gamesite.example",
                "www.forum.example", "contact@mail.example", "Thao tác: ",
                "Di chuyển: phím hướng", "Công kích: phím 5",
                "Nhảy: phím 1/3", "Chạy: nhấn 2 lần phím hướng",
                "Phím hướng phải",
                "Bán nguyệt trảm: nhấn giữ 5 để dồn lực",
                "Cột lửa: phím 7", "Liên kích: phím 9",
                "Menu: phím mềm trái", "Hủy bỏ: phím mềm phải"};
        this.stepIndex = 0;
        this.pointerX = 0;
        this.pointerY = 0;
        this.setFullScreenMode(true);
        try {
            // Indexing players[0] throws when the players array has not been created, and that
            // exception is only printed, so music stays off while construction goes on.
            if (players[0] == null) {
                players[0] = Manager.createPlayer(this.getClass().getResourceAsStream("/res/game.mid"), "audio/midi");
                (players[0]).realize();
                // The volume control is fetched after realize() and before prefetch(), so
                // setVolume(70) applies before playback is prepared.
                volumeControl = (VolumeControl)((Controllable)players[0]).getControl("VolumeControl");
                setVolume(70);
                (players[0]).prefetch();
                (players[0]).setLoopCount(-1);
            }
        }
        catch (Exception e) {
            System.out.println("load music = " + e);
        }
        GameUtils.loadMusic();
        Config2.util = util;
        changeState(0);
        System.out.println("<start thread>");
        running = true;
        new Thread(this).start();
        // screenHeight is fixed at 320 whatever the real canvas height is, while screenWidth
        // follows the canvas. Both are set after the thread starts, so the first frames may see
        // them as 0.
        GameCanvas.screenWidth = this.getWidth();
        GameCanvas.screenHeight = 320;
    }

    /**
     * Switches the top-level state, doing nothing while locked. States 2 and 4 load on a
     * background LoadTask and show loading state 7 with a random tip in the meantime; every other
     * state is entered at once.
     */
    public static void changeState( int n ) {
        try {
            if (GameCanvas.locked) {
                return;
            }
            System.out.println("<change state:" + n + ">");
            switch (n) {
                case 2:
                case 4:
                    // Cached images are released before the load begins so the new stage's
                    // resources have room.
                    clearImageCache();
                    if (GameCanvas.initialized2) {
                        Background.reset();
                    }
                    // Only one LoadTask runs at a time. A request made while one is active is
                    // dropped, not queued.
                    if (!LoadTask.active) {
                        LoadTask loadTask = new LoadTask();
                        // The target state goes into a static field before the thread starts, so
                        // the task can read it when it runs.
                        LoadTask.stateId = n;
                        LoadTask.active = true;
                        Thread thread2;
                        thread2 = new Thread(loadTask);
                        thread2.start();
                        GameCanvas.currentState = 7;
                        GameCanvas.chosenIndex = GameUtils.randomBelow( GameCanvas.tipTexts.length );
                        // Tip text is wrapped to the screen width minus a 10-pixel margin on each
                        // side; the same margin is used for all wrapped text here.
                        GameCanvas.loadingLines = splitTextLines( GameCanvas.tipTexts[ GameCanvas.chosenIndex ], GameCanvas.font, GameCanvas.screenWidth - 20);
                        // The loading background is picked by currentStage, so currentStage has to
                        // be a valid index into IconNames.names.
                        GameCanvas.backgroundImage = GameUtils.loadResourceImage("/icons/" + IconNames.names[ currentStage ] + ".png");
                        return;
                    }
                    return;
            }
            enterState(n);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Records the entry time and the new state before loading that state's resources. Unlisted
     * states keep only those two changes.
     */
    private static void enterState( int state ) {
        lastTime = System.currentTimeMillis();
        currentState = state;
        switch (state) {
            default: return;
            case 0: {
                for (int i = 0; i < GameCanvas.dialogImages.length; ++i) {
                    // Loads logo images 0 to 3 and logonew images 0 to 7, matching the array
                    // lengths set in the field declarations.
                    dialogImages[i] = GameUtils.loadResourceImage("/logo/" + i + ".png");
                }
                for (int j = 0; j < GameCanvas.logoNewImages.length; ++j) {
                    logoNewImages[j] = GameUtils.loadResourceImage("/logonew/logo" + j + ".png");
                }
                loadOtherImages();
                loadMainMenuImages();
                return;
            }
            case 3: {
                loadMainMenuImages();
                selection = 0;
                createWipeBuffer(screenWidth, 22, -1996488705);
                return;
            }
            case 4: {
                selection = 0;
                // Depends on classTable already existing; it is filled while menu state 0 is
                // painted.
                classCount = classTable[selection];
                resetLevel();
                return;
            }
            case 1: {
                return;
            }
        }
    }

    /**
     * Builds the text for help menu state 4 or credits menu state 5, then stores the new menu
     * state whatever n is.
     */
    private void setHelpState( final int n ) {
        switch (n) {
            case 5: {
                GameCanvas.creditLines = splitTextLines("www.gamesite.example", GameCanvas.font, GameCanvas.screenWidth - 20);
                break;
            }
            case 4: {
                this.helpIndex = 0;
                this.helpLineCount = 9;
                // The help text is split on its embedded line breaks and wrapped; helpLineCount is
                // set to 9, one per listed line.
                GameCanvas.helpLines2 = splitTextLines("Di chuyển: phím hướng \n Công kích: phím 5 \n Nhảy: phím 1/3 \n Chạy: 2 lần phím hướng \n Bán nguyệt trảm: nhấn giữ phím 5 \n Cột lửa: phím 7 \n Liên kích: phím 9 \n Menu: phím trái \n Hủy bỏ: phím phải", GameCanvas.font, GameCanvas.screenWidth - 20);
                break;
            }
        }
        GameCanvas.menuState = n;
    }

    /**
     * Switches the world-map sub-state, doing nothing while locked. The sub-state is stored even
     * for values with no case.
     */
    public static void setWorldMapState(final int n) {
        if (locked) {
            return;
        }
        switch(n) {
            case 1: {
                // Re-applies the player's current state, faces them forward and clears their combo
                // before the map is shown.
                GameCanvas.player.applyState(GameCanvas.player.getState());
                GameCanvas.player.setFacing(0);
                GameCanvas.player.resetCombo();
                dirty = false;
                counter = 0;
                GameCanvas.animTimer = 0;
                animTimer = 0;
                mapMoving = false;
                GameCanvas.gameMenu.reset();
                try {
                    for (int i = 0; i < GameCanvas.iconImages.length; ++i) {
                        // Only missing icons are loaded, so images kept from an earlier visit are
                        // reused.
                        if (iconImages[i] == null) {
                            GameCanvas.iconImages[i] = GameUtils.loadResourceImage("/worldmap/" + i + ".png");
                        }
                    }
                }
                catch (Exception ex) { ex.printStackTrace(); }
                // The reward is granted before the map is built and the game is saved, so the
                // saved data includes the reward.
                controls.giveReward();
                initMap();
                GameCanvas.saveGame();
                break;
            }
            case 6: {
                // Dims the whole screen through a wipe buffer, drawn with a translucent ARGB
                // colour.
                createWipeBuffer(GameCanvas.screenWidth, GameCanvas.screenHeight, 872415231);
                initFinish();
                break;
            }
            case 2: {
                createWipeBuffer(GameCanvas.screenWidth, GameCanvas.screenHeight, 872415231);
                break;
            }
            case 4: {
                createWipeBuffer(GameCanvas.screenWidth, GameCanvas.screenHeight, 872415231);
                lastTime = System.currentTimeMillis();
                try {
                    if (GameCanvas.bgImage == null) {
                        GameCanvas.bgImage = GameUtils.loadResourceImage("/fail/0.png");
                    }
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                break;
            }
            case 0: {
                try {
                    for (int i = 0; i < GameCanvas.iconImages.length; ++i) {
                        // Clears the icons and tile cache and calls System.gc() so the memory can
                        // be reclaimed before gameplay.
                        GameCanvas.iconImages[i] = null;
                    }
                }
                catch (Exception ex3) {
                    ex3.printStackTrace();
                }
                GameCanvas.cachedTiles = null;
                System.gc();
                GameCanvas.cacheIndex = 0;
                break;
            }
            case 3: {
                GameCanvas.lastTime = System.currentTimeMillis();
                GameCanvas.helpLines = splitTextLines(GameCanvas.message, GameCanvas.font, GameCanvas.screenWidth - 20);
                GameCanvas.scoreY = GameCanvas.scoreX = GameCanvas.screenHeight - 20;
                // Sets the scroll extent to two line heights for each wrapped line plus three. For
                // example, a 12-pixel font with 4 lines gives 24 × 7 = 168.
                GameCanvas.offsetY = (GameCanvas.font.getHeight() << 1) * (GameCanvas.helpLines.length + 3);
                try {
                    if (GameCanvas.logoImage == null) {
                        GameCanvas.logoImage = GameUtils.loadResourceImage("/win/0.png");
                    }
                }
                catch (Exception ex4) {
                    ex4.printStackTrace();
                }
                break;
            }
        }
        GameCanvas.screenState = n;
    }

    /**
     * Stores the option sub-state in hitCount once any setup for states 1 and 4 is done.
     */
    private void setOptionState( final int n ) {
        switch (n) {
            case 4: {
                // The help text is the same as in setHelpState, but here the line count is set to
                // 5.
                this.helpLineCount = 5;
                GameCanvas.helpLines2 = splitTextLines("Di chuyển: phím hướng \n Công kích: phím 5 \n Nhảy: phím 1/3 \n Chạy: 2 lần phím hướng \n Bán nguyệt trảm: nhấn giữ phím 5 \n Cột lửa: phím 7 \n Liên kích: phím 9 \n Menu: phím trái \n Hủy bỏ: phím phải", GameCanvas.font, GameCanvas.screenWidth - 20);
                break;
            }
            case 1: {
                loadTaskIcon();
                break;
            }
        }
        GameCanvas.hitCount = n;
    }

    private void paintState( final Graphics graphics ) {
        switch (GameCanvas.menuState) {
            default: {
                return;
            }

            case 1:
            case 2: {
                return;
            }

            case 3: {
                graphics.drawImage(backgroundImages[2], screenWidth >> 1, screenHeight >> 1, 3);
                graphics.setColor(16777215);
                graphics.setFont(largeFont);
                graphics.drawString( "Âm nhạc", screenWidth >> 1, 124, 17);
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
                // Help is paged 11 entries at a time. Page p shows entries 11p up to min(11(p+1),
                // length), 23 pixels apart, so the 16 entries fill two pages: 11, then 5.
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
                    // The first credits tab always draws 9 lines, so creditLines must hold at
                    // least 9 entries. The second tab draws whatever follows.
                    for (int j = 0; j < 9; ++j) {
                        graphics.drawString(( creditLines[ j ] ), 35, 55 + j * font.getHeight(), 20);
                    }
                }
                else {
                    for (int k = 9; k < creditLines.length; ++k) {
                            graphics.drawString( creditLines[ k ], 35, 55 + (k - 9) * font.getHeight(), 20);
                    }
                }
                // Resets the clip to the full screen before the page-indicator marks are drawn.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (creditTab == 1) {
                    // Draws a small three-line triangle near the top on the second tab and near
                    // the bottom on the first, marking which way the other page lies.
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
                graphics.drawImage(dialogImages[3], 0, 0, 20);
                graphics.setColor(16777215);
                graphics.drawString("Bạn quyết định vào mạng ", screenWidth >> 1, 110, 17);
                graphics.drawString("频道并退出游戏吗？", screenWidth >> 1, 135, 17);
                graphics.drawString("Xác định", 5, screenHeight - 25, 20);
                graphics.drawString("Trở về", screenWidth - (font.stringWidth("Vương") << 1) - 15, screenHeight - 25, 20);
                return;
            }
            case 8: {
                graphics.drawImage(dialogImages[3], 0, 0, 20);
                graphics.setColor(16777215);
                graphics.drawString("Vào mạng", screenWidth >> 1, 117, 17);
                graphics.drawString("尽在游戏频道", screenWidth >> 1, 137, 17);
                graphics.drawString("wap.portal.example", screenWidth >> 1, 157, 17);
                graphics.drawString("Xác định", 2, screenHeight - 25, 20);
                graphics.drawString("Thoát", screenWidth - 50, screenHeight - 25, 20);
                return;
            }
            case 0: {
                // The background is drawn twice, one screen width apart, so as clickCount shifts
                // it the scroll wraps with no gap.
                graphics.drawImage(backgroundImages[0], clickCount, 0, 20);
                graphics.drawImage(backgroundImages[0], screenWidth + clickCount, 0, 20);
                graphics.drawImage(backgroundImages[1], 0, 0, 20);
                graphics.setFont(font);
                graphics.setColor(13157223);
                final int n4 = (screenWidth - font.stringWidth(GameUtils.menuItems[0])) / 2;
                final int n5 = screenHeight - 37;
                for (int n6 = 0; n6 < GameUtils.menuItems.length; ++n6) {
                    // Stores each item's horizontal scroll target: item n sits n screen widths to
                    // the left. For example, with width 240, item 2 gets -480.
                    classTable[n6] = -n6 * screenWidth;
                    if (selection == 2) {
                        graphics.setColor(16711731);
                    }
                    else {
                        graphics.setColor(0);
                    }
                    // Menu items are laid out one screen width apart and shifted by classCount, so
                    // only the item scrolled into view is on screen.
                    graphics.drawString(GameUtils.menuItems[n6], n4 + n6 * screenWidth + classCount, n5, 20);
                }
                if (!canConfirm) {
                    graphics.setColor(13157223);
                    graphics.drawString("Không có ghi chép", screenWidth - 50 - 4 - 6, n5, 20);
                }
                if (!canSelect && !canScroll) {
                    drawArrow( graphics, n4 - 7, n5 + 8, 2, 0 );
                    drawArrow( graphics, n4 + GameUtils.getTextWidth(GameUtils.menuItems[0]) + 5, n5 + 8, 3, 0);
                }
                ++animTick;
                return;
            }
        }
    }
}
