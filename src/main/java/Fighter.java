import javax.microedition.lcdui.Graphics;

/**
 * The player.
 */
public class Fighter extends Sprite {
    int side, frame, scrollStep, gold, comboCount;
    boolean comboActive, knockedDown, fire;
    int hp = 100, maxHp = 100, mp = 50, maxMp = 50;
    int level = 1, experience, attack = 10, defense, powerB, maxCombo, fireTimer;

    void setup() {
    }

    void init(int slot, int type, int state, int x, int height, int depth, int facing) {
        index = slot;
        posX = x;
        this.height = height;
        groundY = depth;
        this.facing = facing;
        slotId = 0;
    }

    void resetState() {
    }

    // an enemy's melee, shot or trap reaches the player
    void takeHit(int damage, int attackerX) {
        hp -= damage;
    }

    int getState() {
        return state;
    }

    void applyState(int s) {
        setState(s);
    }

    void setFacing(int dir) {
        facing = dir;
    }

    void resetCombo() {
        comboCount = 0;
        comboActive = false;
    }

    void tick() {
    }

    void handleInput() {
    }

    void standUp() {
        knockedDown = false;
    }

    void render(Graphics g) {
    }

    void setFrame(int f) {
        frame = f;
    }

    boolean isDead() {
        return hp <= 0;
    }

    boolean isInvulnerable() {
        return fire;
    }

    void setInvulnerable(boolean b) {
        fire = b;
    }

    int getInvulnerableTimer() {
        return fireTimer;
    }

    boolean isInvulnerable2() {
        return false;
    }

    int getHp() { return hp; }
    int getMaxHp() { return maxHp; }
    int getEnergy() { return mp; }
    int getMaxEnergy() { return maxMp; }
    int getBlood() { return hp; }
    void setBlood(int v) { hp = v; }
    int getMaxBlood() { return maxHp; }
    void setMaxBlood(int v) { maxHp = v; }
    int getDander() { return mp; }
    void setDander(int v) { mp = v; }
    int getMaxDander() { return maxMp; }
    void setMaxDander(int v) { maxMp = v; }
    void setLife(int v) { hp = v; }
    int getMaxLife() { return maxHp; }
    int getMaxHealth() { return maxHp; }
    void setMaxHealth(int v) { maxHp = v; }
    int getSpeed() { return 0; }
    void setSpeed(int v) { }
    void addHealth(int v) { powerB = v; }
    int getAttack() { return attack; }
    void setAttack(int v) { attack = v; }
    int getDefense() { return defense; }
    void setDefense(int v) { defense = v; }
    int getPowerA() { return defense; }
    int getPowerB() { return powerB; }
    int getLevel() { return level; }
    void setLevel(int v) { level = v; }
    int getExperience() { return experience; }
    void setExperience(int v) { experience = v; }
    int getScore() { return gold; }
    int getPoints() { return gold; }
    void setPoints(int v) { gold = v; }
    int getBonusA() { return gold; }
    void setBonusA(int v) { gold = v; }
    int getBonusB() { return mp; }
    void setBonusB(int v) { mp = v; }
    int getBonusC() { return hp; }
    void setBonusC(int v) { hp = v; }
    int getCleared() { return hp; }
    int getTotal() { return maxHp; }
    int getMaxCombo() { return maxCombo; }
    void resetMaxCombo() { maxCombo = 0; }
}
