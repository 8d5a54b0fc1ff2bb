import javax.microedition.lcdui.Graphics;

/**
 * Base of the actors that walk the stage: position, velocity, facing, animation and hits.
 */
public abstract class Sprite extends Config2 {
    // view bounds, refreshed from the camera by updateAll
    static int minX, maxX, minY, maxY;
    static short[] sizeTable = new short[26];
    static short[][][] animTable = new short[13][][];
    static byte[][] stateAnims = new byte[13][27];
    static byte[] aiTypes = new byte[13];
    static byte[][] attackStates = new byte[13][];
    static byte[] patternGroups = new byte[13];
    static byte[][] patternAttacks = new byte[3][];
    static byte[][] patternRepeats = new byte[3][];
    static byte[] bulletTypes = new byte[13];
    int attackDivisor = 10;

    int posX, height, groundY, facing, state, kind, typeIndex, hitTimer;
    int hitWidth, hitHeight, spawnFlag, spawnCount, spawnIndex;
    boolean visible, ready, alert;
    int hitDelay, invincibleTimer, stateTimer, blinkCount;
    int speedScale, moveSpeed, jumpSpeed, depthSpeed, wobbleTimer;
    int[] params = new int[8];
    int health, maxHealth;
    int attackId, attackRepeat, attackStep;
    boolean attackDone;
    short[] frameList = new short[1];
    Spawner map = new Spawner();

    static void updateAll() {
        minX = GameCanvas.cameraX;
        maxX = GameCanvas.cameraX + GameCanvas.screenWidth;
        minY = 0;
        maxY = GameCanvas.screenHeight;
    }

    public void spawn(int slot, int type, int state, int x, int height, int depth, int facing, int direction, int mirrored) {
    }

    public void setState(int id) {
        this.state = id;
    }

    void setFacing(int dir, boolean faceMove) {
        facing = dir;
    }

    void setVelocity(int vx, int vy, int vz) {
        moveSpeed = facing == 1 ? vx : -vx;
        jumpSpeed = vy;
        depthSpeed = vz;
    }

    void setAnim(short[][] anims, int id) {
        hitTimer = 0;
    }

    void drawFrame(Graphics g, int n) {
    }

    void drawBody(Graphics g) {
    }

    void updateHitFlash() {
        hitTimer++;
    }

    boolean isIdle() {
        return hitTimer >= frameList.length - 1;
    }

    boolean hasSpace() {
        return posX > minX && posX < maxX;
    }

    int randomSpeed(int gravity, int h) {
        return -h / 2;
    }

    void setRange(int v) {
        health -= v;
    }

    void setDirection(int d) {
        health = maxHealth = 100;
    }

    void startAttack() {
    }

    boolean isAlert() {
        return alert;
    }

    void setAlert(boolean b) {
        alert = b;
    }

    void setTarget(int[] d) {
        params = d;
    }

    void setMode(int m) {
    }

    int getHp() {
        return health;
    }

    int getMaxHp() {
        return maxHealth;
    }

    boolean isBarVisible() {
        return false;
    }
}
