import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// -----------------------------------------------------------------------
// GameCanvas : Canvas chính dùng làm khung đồ họa và điều khiển
// -----------------------------------------------------------------------
public final class GameCanvas extends Canvas implements Runnable {

    private static int currentState;
    private static int screenState;
    public static int lives = 3;

    // ---------------------------------------------------------------
    // Các đối tượng chơi chính
    // ---------------------------------------------------------------
    static GameUtils util = new GameUtils();
    static Fighter player = new Fighter();  // nhân vật người chơi
    static Enemy[] enemies = new Enemy[20]; // danh sách quái vật
    static Bullet[] bullets = new Bullet[2];
    static Enemy2[] sprites = new Enemy2[20];
    static Effect[] effects = new Effect[10];
    static Animal[] animals = new Animal[20];
    static Item[] items = new Item[20];
    static Config config = new Config();

    private GameRenderer input = new GameRenderer(this);  // nhận mã phím thô

    // ---------------------------------------------------------------
    // Trạng thái phím (bitmask)
    // ---------------------------------------------------------------
    private static int pressedKey;
    private static int heldKeys;
    private static int questIndex;

    private static int menuIndex;
    public  static int screenWidth;
    public  static int screenHeight;
    /**
     * Font.getFont(64, 0, 8) requests the proportional face, plain style and small size constants.
     */
    public  static Font font = Font.getFont(64, 0, 8);
    private static long lastTime;
    private static int cursorY;

    // ---------------------------------------------------------------
    // Danh sách vẽ: chỉ số đối tượng, loại đối tượng và khóa sắp xếp
    // ---------------------------------------------------------------
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] enemyHp;
    private static int battleTurn;
    private static int battleState;

    // ---------------------------------------------------------------
    //                   Đồ họa & thông báo kết thúc game
    // ---------------------------------------------------------------
    private static Image logoImage;
    private static int offsetY;
    private static String[] helpLines;
    private static Image finishImage;
    private static Image[] buttonImages;
    private static String[] helpLines2;
    private int helpIndex  = 0;

    // ---------------------------------------------------------------
    // trạng thái menu Help (helpIndex = dòng đầu đang hiển thị)
    // ---------------------------------------------------------------
    private int helpLineCount;

    private static int animTick;
    private int musicOption;
    private static int barHeight;
    private static int fadeSteps;
    private static int blinkTick;
    private static String[] textPairs;
    private static int cacheIndex;
    private int confirmIndex;

    private static int playingTrack;
    private static boolean[] musicPlaying;



    /**
     * Builds a draw list of every active object, sorts it by y and paints it. enemyY holds the
     * type tag (0 player, 1 enemies, 2 items, 3 sprites, 4 effects, 5 animals, 6 bullets), enemyX
     * the array index and enemyHp the y sort key.
     */
    private void drawSprites(Graphics graphics) {
        battleTurn = 0;
        // The player is added unconditionally as entry 0. The three arrays must hold at least
        // 1+20+20+20+10+20+2 = 93 entries if every slot is active.
        setNode(0, player.index, 0, player.y);
        ++battleTurn;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].isActive()) {
                setNode(battleTurn, enemies[i].index, 1, enemies[i].y);
                ++battleTurn;
            }
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i].isActive()) {
                setNode(battleTurn, items[i].index, 2, items[i].y);
                ++battleTurn;
            }
        }
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].isActive()) {
                setNode(battleTurn, sprites[i].index, 3, sprites[i].y);
                ++battleTurn;
            }
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].isActive()) {
                setNode(battleTurn, effects[i].index, 4, effects[i].y);
                ++battleTurn;
            }
        }
        for (int i = 0; i < animals.length; i++) {
            if (animals[i].isActive()) {
                setNode(battleTurn, animals[i].index, 5, animals[i].y);
                ++battleTurn;
            }
        }
        for (int i = 0; i < bullets.length; i++) {
            if (bullets[i].isActive()) {
                setNode(battleTurn, bullets[i].index, 6, bullets[i].y);
                ++battleTurn;
            }
        }
        // battleState keeps the entry count because battleTurn is counted down to zero by the sort
        // loop.
        battleState = battleTurn;
        // sắp xếp nổi bọt theo khóa để vẽ từ sau ra trước
        int j;
        // Bubble sort over the draw list by the y key in enemyHp, lowest y first, so objects lower
        // on screen are painted last and overlap those behind them. With battleState entries there
        // are battleState-1 passes. An empty list can't occur because the player is always entry
        // 0, so --battleTurn never starts below zero.
        while (--battleTurn != 0) {
            int i;
            for (i = 0; i < battleTurn; i++) {
                // Equal keys are swapped too (>=), so among objects with the same y the order is
                // not kept stable from frame to frame. The three parallel arrays must be swapped
                // together or type, index and key drift apart.
                if (enemyHp[i] >= enemyHp[i + 1]) {
                    j = enemyY[i];
                    enemyY[i] = enemyY[i + 1];
                    enemyY[i + 1] = j;
                    j = enemyX[i];
                    enemyX[i] = enemyX[i + 1];
                    enemyX[i + 1] = j;
                    j = enemyHp[i];
                    enemyHp[i] = enemyHp[i + 1];
                    enemyHp[i + 1] = j;
                }
            }
        }
        // An exception in one object's paint stops the rest of this frame's list, but the frame
        // itself still completes.
        try {
            for (int i = 0; i < battleState; i++) {
                switch (enemyY[i]) {
                    case 0:
                        player.render(graphics);
                        break;
                    case 1:
                        enemies[enemyX[i]].paint(graphics);
                        break;
                    case 2:
                        items[enemyX[i]].draw(graphics);
                        break;
                    case 3:
                        sprites[enemyX[i]].draw(graphics);
                        break;
                    case 4:
                        effects[enemyX[i]].draw(graphics);
                        break;
                    case 5:
                        animals[enemyX[i]].draw(graphics);
                        break;
                    case 6:
                        bullets[enemyX[i]].paint(graphics);
                        break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Help lines scroll through a clipped band of three line heights near the bottom, spaced two
     * line heights apart and moved by offsetY.
     */
    private void drawVictory(Graphics graphics) {
        Font font = GameCanvas.font;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setFont(font);
        graphics.setColor(16777215);
        graphics.drawString("Trò chơi thắng lợi", screenWidth >> 1, 3, 17);
        graphics.drawImage(logoImage, screenWidth >> 1, font.getHeight() + 6, Graphics.TOP | Graphics.HCENTER);
        int w = screenWidth;
        int h = screenHeight;
        graphics.setClip(0, h - font.getHeight() * 3 - 20, w, font.getHeight() * 3);
        graphics.setColor(16777215);
        for (int i = 0; i < helpLines.length; i++) {
            graphics.drawString(helpLines[i], 10, offsetY + i * (font.getHeight() << 1), Graphics.TOP | Graphics.LEFT);
        }
        drawSoftKeys(graphics, null, "Trở về", 16777215);
    }

    /**
     * The nulled logo and help text let System.gc reclaim them. drawVictory must not run again
     * until they are reloaded.
     */
    private static void releaseResources() {
        logoImage = null;
        helpLines = null;
        System.gc();
    }

    /**
     * Draws the finish screen. The black bars of height barHeight close in from the top and
     * bottom, and fadeSteps lines of textPairs are revealed one at a time. positions has 11
     * entries, so fadeSteps must not exceed 11 or the textPairs length.
     */
    private static void drawFinish(Graphics graphics) {
        int[][] positions =
                {{30, 92}, {122, 92}, {134, 92}, {163, 92}, {30, 118}, {122, 118}, {134, 118}, {163, 118}, {30, 142}, {122, 142}, {134, 142}};
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, barHeight);
        graphics.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
        // The wipe buffer is drawn only while barHeight is 31..42. From 44 the finish image is
        // drawn instead, so at exactly 43 neither is drawn.
        if (30 < barHeight && barHeight < 43) {
            drawWipeBuffer(graphics, screenWidth, screenHeight, 0, 0);
        }
        if (barHeight >= 44) {
            graphics.drawImage(finishImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setColor(16765955);
        // Once all but the last text line is shown, the colour alternates each blinkTick.
        if (fadeSteps >= textPairs.length - 1) {
            if (blinkTick % 2 == 0) {
                graphics.setColor(65459);
            } else {
                graphics.setColor(16765955);
            }
        }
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
            graphics.drawString(textPairs[i], positions[i][0], positions[i][1], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Computes the end-of-stage bonus into textPairs and adds it to the player's points. textPairs
     * must already hold at least 11 entries.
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
        textPairs[2] = String.valueOf(player.getCleared());
        // All cleared doubles the clear count, e.g. 8 of 8 gives 16. Fewer gives it once, e.g. 5
        // of 8 gives 5. More cleared than total adds nothing from clears.
        if (player.getCleared() == player.getTotal()) {
            textPairs[3] = "x2";
            bonus = player.getCleared() << 1;
        } else if (player.getCleared() < player.getTotal()) {
            textPairs[3] = "x1";
            bonus = player.getCleared();
        }
        textPairs[6] = String.valueOf(player.getMaxCombo());
        // Each combo point is worth 5, e.g. a max combo of 4 with 5 of 8 cleared gives 5 + 20 =
        // 25.
        bonus += player.getMaxCombo() * 5;
        textPairs[10] = String.valueOf(bonus);
        player.setPoints(player.getPoints() + bonus);
        // The max combo is cleared only after it has been shown and scored above.
        player.resetMaxCombo();
    }

    /**
     * Draws the shared menu frame. For the first 5 calls after cacheIndex is reset, the wipe
     * buffer is drawn as the background. After that cacheIndex is pinned to 10 and the background
     * becomes plain black.
     */
    private static void drawFrame(Graphics graphics, int mode) {
        if (cacheIndex < 5) {
            drawWipeBuffer(graphics, screenWidth, screenHeight, 0, 0);
        } else {
            // Setting cacheIndex to 10 and then incrementing it to 11 keeps it at or above 5, so
            // the wipe branch stays off until cacheIndex is reset elsewhere.
            cacheIndex = 10;
        }
        if (cacheIndex == 10) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        cacheIndex++;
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
        // The combo value is placed to the right of the centred label. The x offset mirrors the
        // label's left margin.
        graphics.drawString(new StringBuffer(" ").append(player.getMaxCombo()).toString(),
                screenWidth - (screenWidth - GameUtils.getTextWidth("Liên kích  ")) / 2 + 1 - 5 - 2 - 1 - 1, 218,
                Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(buttonImages[1], 55, 105 + menuIndex * 20, Graphics.TOP | Graphics.LEFT);
        // Transform 1 draws the cursor image at the right edge of the selected row, paired with
        // the plain copy on the left.
        GameUtils.drawImageTransformed(graphics, 0, 0, GameUtils.getImageWidth(buttonImages[1]),
                GameUtils.getImageHeight(buttonImages[1]),
                screenWidth - 68, 105 + menuIndex * 20 + 1, 1, buttonImages[1]);
    }

    private void drawHelp(Graphics graphics) {
        drawFrame(graphics, 0);
        graphics.setFont(font);
        graphics.setColor(13943916);
        // helpIndex is the first visible line. It must stay within 0..helpLines2.length -
        // helpLineCount or indexing runs past the array.
        for (int i = 0; i < helpLineCount; i++) {
            graphics.drawString(helpLines2[i + helpIndex], 56, 106 + i * 20, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawString("Phím phải để trở về menu", screenWidth >> 1, 218,
                Graphics.TOP | Graphics.HCENTER);
        // The upper half of buttonImages[2] is the scroll-up arrow and the lower half is the
        // scroll-down arrow. Each is shown only when more lines exist in that direction.
        if (isBlinkOn(3)) {
            if (helpIndex > 0) {
                GameUtils.drawImageTransformed(graphics, 0, 0, GameUtils.getImageWidth(buttonImages[2]),
                        GameUtils.getImageHeight(buttonImages[2]) / 2,
                        124, 100, 0, buttonImages[2]);
            }
            if (helpIndex != helpLines2.length - helpLineCount) {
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
        // State 8 is the paused state. The guard stops a second hide from overwriting the saved
        // state with 8.
        if (currentState != 8) {
            // Saves the state that was active before pausing.
            playingTrack = currentState;
            changeState(8);

            for (int i = 0; i < musicPlaying.length; i++) {
                if (musicPlaying[i]) {
                    stopMusic(i, false);
                }
            }
            // This check runs after changeState(8). It can only match if changeState does not
            // update currentState.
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
        // While paused in state 8 nothing resumes here. Music resumes only for state 4 with track
        // 0 flagged as playing.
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
     * cleared on release. questIndex accumulates bits and is never cleared here.
     */
    protected final  void keyPressed(int keyCode) {
        try {
            input.handleKey(keyCode);
            int action = keyToAction(keyCode);
            // A key that maps to 0 still overwrites, and so discards, an unconsumed earlier press.
            pressedKey = action;
            questIndex |= action;
            heldKeys |= action;
        } catch (Exception e) {
            // ignore
        }
    }

    protected final  void keyReleased(int keyCode) {
        try {
            int action = keyToAction(keyCode);
            heldKeys &= ~action;
            // Any release clears the pending press, even one from a different key still
            // unconsumed.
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
        // getGameAction may throw on an invalid code. Both callers catch this and drop the key.
        switch ((this).getGameAction(keyCode)) {
            case UP:    return 1;
            case DOWN:  return 2;
            case LEFT:  return 4;
            case RIGHT: return 8;
            case FIRE:  return 16;
            default:    return 0;
        }
    }
}
