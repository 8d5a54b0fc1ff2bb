import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the actors that walk the stage: position, velocity, facing, animation and hits.
 */
public abstract class Sprite extends Config2 {
    // view bounds, refreshed from the camera by updateAll
    static int minX, maxX, minY, maxY;
    // width and height of each enemy type, two entries per type; also the frame size of its sheet
    static short[] sizeTable = {0, 0, 32, 56, 36, 56, 32, 32, 32, 56, 36, 60, 40, 32, 44, 64,
            40, 60, 40, 36, 64, 80, 44, 64, 80, 56};
    // frame columns of each animation: idle, walk, stagger, down, melee, shoot, dash, landing
    static short[][] anims = {{0, 0, 0, 0, 0, 0}, {1, 1, 2, 2, 1, 1, 2, 2}, {3}, {4}, {5, 5, 6, 6, 6},
            {5, 5, 5, 6, 6}, {5, 5, 6}, {4, 4}};
    /**
     * Indexed by type 0..12; every type shares the same animation set.
     */
    static short[][][] animTable = {anims, anims, anims, anims, anims, anims, anims, anims, anims, anims,
            anims, anims, anims};
    // the animation of each state 0..26
    static byte[] stateRow = {0, 1, 3, 2, 3, 7, 4, 4, 5, 6, 0, 0, 3, 0, 5, 0, 0, 0, 0, 0, 3, 3, 0, 0, 0, 0, 0};
    /**
     * Indexed by type, then by state 0..26; every type shares one row, so EnemyTest needs each row
     * longer than 26.
     */
    static byte[][] stateAnims = {stateRow, stateRow, stateRow, stateRow, stateRow, stateRow, stateRow,
            stateRow, stateRow, stateRow, stateRow, stateRow, stateRow};
    /**
     * The tables from here on have one entry per type index 0..12, and stage records use types
     * 1..12.
     */
    static byte[] aiTypes = {0, 0, 1, 2, 2, 2, 1, 0, 3, 4, 5, 4, 5};
    static byte[][] attackStates = {{}, {6, 7}, {9}, {8}, {8}, {8}, {9}, {6, 7}, {6, 7}, {6, 7}, {6, 7},
            {6, 7}, {6, 7}};
    /**
     * Picks a row of patternAttacks; the patternRepeats row in the same place has one repeat count
     * for each of its attacks.
     */
    static byte[] patternGroups = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 1, 2};
    static byte[][] patternAttacks = {{0, 1}, {1, 2}, {0, 1, 2}};
    static byte[][] patternRepeats = {{3, 2}, {2, 2}, {3, 3, 2}};
    /**
     * Shot type 3 may only go to types divisible by 3, which EnemyTest checks.
     */
    static byte[] bulletTypes = {0, 0, 0, 3, 2, 1, 0, 0, 2, 3, 1, 1, 3};
    // what a melee or dash of each type takes from the player
    static byte[] damages = {0, 5, 6, 5, 5, 7, 6, 9, 8, 8, 12, 9, 14};
    /**
     * Types 10 and 12 are the bosses, at 400 and 500.
     */
    static short[] healths = {0, 40, 40, 30, 40, 50, 30, 60, 60, 50, 400, 70, 500};
    /**
     * Filled on first draw of each type and kept after that.
     */
    static Image[] sheets = new Image[13];
    int attackDivisor = 10;

    int groundY, facing, state, kind, typeIndex, frameTimer;
    int hitWidth, hitHeight, spawnFlag, spawnCount, spawnIndex;
    boolean visible, ready, hitPending;
    int hitDelay, invincibleTimer, stateTimer, blinkCount;
    int speedScale, moveSpeed, jumpSpeed, depthSpeed, wobbleTimer;
    int[] hitParams = new int[8];
    int health, maxHealth;
    int attackId, attackRepeat, attackStep;
    // no attack pattern is pending until the AI starts one
    boolean attackDone = true;
    /**
     * A one-entry list, so drawBody can index it before any setAnim.
     */
    short[] frameList = new short[1];
    MapRenderer map = new MapRenderer();
    // the way the image looks, and whether this attack has already struck the player
    int look;
    boolean struck;

    static void updateAll() {
        // The view spans one screen width from the camera, and the whole screen height.
        minX = GameCanvas.cameraX;
        maxX = GameCanvas.cameraX + GameCanvas.screenWidth;
        minY = 0;
        maxY = GameCanvas.screenHeight;
    }

    public void spawn(int slot, int type, int state, int x, int height, int depth, int facing, int direction, int bossMark) {
    }

    public void setState(int id) {
        this.state = id;
    }

    public boolean isBoss() {
        return false;
    }

    // dir is the way it moves; the image looks that way too, or back when faceMove is false
    void setFacing(int dir, boolean faceMove) {
        facing = dir;
        look = faceMove ? dir : 1 - dir;
    }

    void setVelocity(int vx, int vy, int vz) {
        // vx is given along the facing: facing 0 with vx 3 moves -3.
        moveSpeed = facing == 1 ? vx : -vx;
        jumpSpeed = vy;
        depthSpeed = vz;
    }

    void setAnim(short[][] anims, int id) {
        frameList = anims[id];
        frameTimer = 0;
    }

    // the shadow on the ground, n wide
    void drawFrame(Graphics g, int n) {
        g.setColor(0x202020);
        // An ellipse n wide and n/4 tall, centred on posX and starting n/8 above groundY: n 32
        // gives 32 by 8 from groundY-4.
        g.fillArc(posX - GameCanvas.cameraX - (n >> 1), groundY - (n >> 3), n, n >> 2, 0, 360);
    }

    void drawBody(Graphics g) {
        if (sheets[typeIndex] == null) {
            sheets[typeIndex] = GameUtils.loadResourceImage("/enemy/E" + typeIndex + ".png");
        }
        // Clamps the timer to the list: a 4-frame list at timer 9 shows frame 3, and a negative
        // timer shows frame 0.
        int f = frameTimer < 0 ? 0 : frameTimer < frameList.length ? frameTimer : frameList.length - 1;
        // The source x is column times hitWidth, so hitWidth must equal the sheet's frame width;
        // the feet are drawn at groundY plus height, where height is negative in the air.
        GameUtils.drawImageTransformed(g, frameList[f] * hitWidth, 0, hitWidth, hitHeight,
                posX - GameCanvas.cameraX - (hitWidth >> 1), groundY + height - hitHeight, look == 1 ? 0 : 1, sheets[typeIndex]);
        // Puts the full-screen clip back so later drawing is not cut to this frame.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // once a frame: the animation moves on, and a melee or dash in reach strikes the player once
    void updateAnimation() {
        frameTimer++;
        Fighter p = GameCanvas.player;
        // Strikes from the second-to-last frame on, within 60 px across and 15 px of depth; struck
        // keeps it to one blow until startAttack.
        if ((state == 6 || state == 7 || state == 9) && !struck && frameTimer >= frameList.length - 1
                && Math.abs(posX - p.posX) <= 60 && Math.abs(groundY - p.groundY) <= 15) {
            struck = true;
            p.takeHit(damages[typeIndex], posX);
        }
    }

    // the animation has played to its end
    boolean isAnimationDone() {
        return frameTimer >= frameList.length;
    }

    // some of it is inside the view
    boolean isInView() {
        // Only x is tested, using half the width on each side.
        return posX + (hitWidth >> 1) > minX && posX - (hitWidth >> 1) < maxX;
    }

    // the upward speed of a hop at least h high under gravity
    int hopSpeed(int gravity, int h) {
        // h grows by a random amount bounded by a quarter of itself.
        h += GameUtils.randomBelow((h >> 2) + 1);
        int v = 0;
        // Speed grows by gravity until the summed rise reaches h: gravity 2 and h 10 give rises 2,
        // 6, 12, so -6; gravity must be positive, or the loop never ends.
        for (int rise = 0; rise < h; rise += v) {
            v += gravity;
        }
        return -v;
    }

    // the hit's damage
    void takeDamage(int v) {
        health -= v;
        if (health < 0) {
            health = 0;
        }
    }

    // full health for the type; a hit left pending by the slot's last enemy is dropped
    void resetHealth(int d) {
        health = maxHealth = healths[typeIndex];
        hitPending = false;
    }

    void startAttack() {
        // The next attack may strike once more.
        struck = false;
    }

    boolean isHitPending() {
        return hitPending;
    }

    void setHitPending(boolean b) {
        hitPending = b;
    }

    void setHit(int[] d) {
        hitParams = d;
    }

    // a fallen boss leaves the others mode 0: no health left, so the knock-down that follows ends them
    void setHealth(int m) {
        health = m;
    }

    int getHp() {
        return health;
    }

    int getMaxHp() {
        return maxHealth;
    }

    boolean isBarVisible() {
        // Only an active boss shows a bar.
        return isActive() && isBoss();
    }
}
