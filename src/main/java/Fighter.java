/*
 * Holds the player's stats and runs its state machine: handleInput turns keys into a state and
 * speeds, and tick moves the body, applies gravity, counts down timers and plays each state's
 * timed steps. Attacks reach enemies by writing a hit record into each Enemy in range, and
 * enemies, traps and shots hurt the player through takeHit. setState zeroes stateTimer and both
 * speeds, so a new state's velocity has to be set after it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player.
 */
public class Fighter extends Sprite {
    // states; the first three are the free ones that take every key
    static final int STAND = 0, WALK = 1, RUN = 2, JUMP = 3, ATTACK = 4, CHARGE = 5, SLASH = 6,
            PILLAR = 7, STRIKE = 8, HURT = 9, DOWN = 10, DEAD = 11;
    // skill costs in MP (in HP when MP is short)
    static final int SLASH_COST = 10, PILLAR_COST = 20, STRIKE_COST = 15;
    static Image sheet;

    /**
     * scrollStep is the x distance moved this tick, 0 when nothing moved or canMove refused; tick
     * clears it first.
     */
    int side, frame, scrollStep, gold, comboCount;
    boolean comboActive, knockedDown, fire;
    int hp = 100, maxHp = 100, mp = 100, maxMp = 100;
    // the weapon bonus (shop row 1) is added into attack; armour (shop row 0) lowers each hit taken
    int level = 1, experience, attack = 10, weaponBonus, armour, maxCombo, fireTimer;
    /**
     * tick counts comboTimer, tapTimer and blinkTimer down: the combo window, the double-tap
     * window and the hit-proof blinking; holdTimer counts up in handleInput while 5 is held.
     */
    int comboTimer, tapKey, tapTimer, holdTimer, hitStep, strikeHits, blinkTimer;
    boolean running, nextHit, quick, dying;

    void setup() {
        level = 1;
        experience = 0;
        attack = 10;
        weaponBonus = 0;
        armour = 0;
        hp = maxHp = 100;
        mp = maxMp = 100;
        gold = 0;
        maxCombo = 0;
    }

    /**
     * Takes the slot like Config2.place, but stores the depth in groundY and clears motion and the
     * knockdown and dying flags.
     */
    void init(int slot, int type, int state, int x, int height, int depth, int facing) {
        index = slot;
        posX = x;
        this.height = height;
        groundY = depth;
        this.facing = facing;
        slotId = 0;
        setState(STAND);
        jumpSpeed = 0;
        knockedDown = false;
        dying = false;
        // state 20 is a revival: a short spell of blinking in which hits miss
        blinkTimer = state == 20 ? 40 : 0;
    }

    void resetState() {
        setState(STAND);
        jumpSpeed = 0;
        knockedDown = false;
        running = false;
        setOnFire(false);
        resetCombo();
    }

    // an enemy's melee, shot or trap reaches the player
    void takeHit(int damage, int attackerX) {
        if (hp <= 0 || blinkTimer > 0) {
            return;
        }
        // armour takes its share in percent (tip 8)
        damage -= damage * armour / 100;
        if (damage < 1) {
            damage = 1;
        }
        hp -= damage;
        facing = attackerX < posX ? 0 : 1;
        if (hp <= 0) {
            hp = 0;
            side = facing;
            knockedDown = false;
            dying = true;
            setState(DEAD);
            setVelocity(-3, -10, 0);
        } else if (damage >= 10) {
            knockedDown = true;
            setState(DOWN);
            setVelocity(-3, -8, 0);
        } else {
            // a light hit also ends lying down: HURT hands back to handleInput
            knockedDown = false;
            setState(HURT);
        }
    }

    int getState() {
        return state;
    }

    void applyState(int s) {
        setState(s);
    }

    /**
     * Every state change restarts stateTimer and stops both speeds, which is why callers set
     * velocity only after it.
     */
    public void setState(int s) {
        state = s;
        stateTimer = 0;
        moveSpeed = 0;
        depthSpeed = 0;
    }

    void setFacing(int dir) {
        facing = dir;
    }

    void resetCombo() {
        comboCount = 0;
        comboActive = false;
    }

    /**
     * Order: timers, then movement, then gravity, then the state's timed steps, which read the
     * stateTimer counted just before them.
     */
    void tick() {
        scrollStep = 0;
        if (fire && --fireTimer <= 0) {
            setOnFire(false);
        }
        if (comboActive && --comboTimer <= 0) {
            resetCombo();
        }
        if (tapTimer > 0) {
            tapTimer--;
        }
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        if (moveSpeed != 0 && GameCanvas.canMove(posX, moveSpeed)) {
            posX += moveSpeed;
            scrollStep = moveSpeed;
        }
        if (depthSpeed != 0 && GameCanvas.isInRange(groundY + depthSpeed)) {
            groundY += depthSpeed;
        }
        // Height is negative above ground and jumpSpeed grows by 2 a tick; e.g. from jumpSpeed -14
        // the body peaks at -56 and lands on the 15th tick.
        if (height < 0 || jumpSpeed != 0) {
            height += jumpSpeed;
            jumpSpeed += 2;
            if (height >= 0) {
                height = 0;
                jumpSpeed = 0;
                // Only a jump ends in STAND on landing; other airborne states such as DOWN or DEAD
                // keep their state and just lose their drift.
                if (state == JUMP) {
                    setState(STAND);
                } else {
                    moveSpeed = 0;
                }
            }
        }
        int t = ++stateTimer;
        // Four animation columns, each shown for 2 ticks: t = 5 gives column 2.
        frame = t / 2 % 4;
        switch (state) {
            case ATTACK:
                // the third hit of the chain knocks down
                if (t == 2) {
                    hitEnemies(40, 10, attack, hitStep == 2 ? 1 : 0, 0);
                } else if (t >= 6) {
                    if (nextHit) {
                        nextHit = false;
                        hitStep = (hitStep + 1) % 3;
                        setState(ATTACK);
                    } else {
                        hitStep = 0;
                        setState(STAND);
                    }
                }
                break;
            case SLASH:
                // the half-moon sweeps both sides
                if (t == 3) {
                    hitEnemies(70, 70, attack * 3, 2, 0);
                } else if (t >= 10) {
                    setState(STAND);
                }
                break;
            // The pillar flashes the screen on tick 4 and hits 90 px ahead for double damage with
            // effect 1.
            case PILLAR:
                if (t == 4) {
                    GameCanvas.startFlash(3);
                    hitEnemies(90, 10, attack * 2, 2, 1);
                } else if (t >= 16) {
                    setState(STAND);
                }
                break;
            case STRIKE:
                // five blows, every 2 frames when started from a run, else every 4
                if (strikeHits < 5 && t % (quick ? 2 : 4) == 0) {
                    strikeHits++;
                    hitEnemies(45, 10, attack, strikeHits == 5 ? 1 : 0, 0);
                } else if (strikeHits >= 5 && t > (quick ? 14 : 24)) {
                    setState(STAND);
                }
                break;
            case HURT:
                if (t >= 8) {
                    setState(STAND);
                }
                break;
            case DEAD:
                // the fall ends, then a life goes and the revival item drops
                if (dying && t >= 40) {
                    // dying is cleared first, so updateGame runs once for this death.
                    dying = false;
                    GameCanvas.updateGame();
                }
                break;
        }
    }

    void handleInput() {
        // While charging, only the release of 5 counts: 12 or more ticks of charge spend the
        // slash, an earlier release cancels it.
        if (state == CHARGE) {
            if (!GameCanvas.isKeyHeld(0x10)) {
                if (stateTimer >= 12) {
                    useSkill(SLASH, SLASH_COST);
                } else {
                    setState(STAND);
                }
            }
            return;
        }
        if (state == ATTACK && GameCanvas.consumeKey(0x10)) {
            nextHit = true;
        }
        // holding 5 charges the half-moon slash
        if ((state <= RUN || state == ATTACK) && GameCanvas.isKeyHeld(0x10)) {
            // The counter rises only on consecutive held frames, so the ninth one starts the
            // charge; any other frame zeroes it.
            if (++holdTimer > 8) {
                holdTimer = 0;
                setState(CHARGE);
                return;
            }
        } else {
            holdTimer = 0;
        }
        if (state > RUN) {
            return;
        }
        if (GameCanvas.consumeKey(0x10)) {
            hitStep = 0;
            nextHit = false;
            setState(ATTACK);
            return;
        }
        // 1 jumps to the left, 3 to the right
        int jump = GameCanvas.consumeKey(0x40) ? 0 : GameCanvas.consumeKey(0x80) ? 1 : -1;
        if (jump != -1) {
            facing = jump;
            setState(JUMP);
            setVelocity(4, -14, 0);
            return;
        }
        if (GameCanvas.consumeKey(0x100)) {
            useSkill(PILLAR, PILLAR_COST);
            return;
        }
        if (GameCanvas.consumeKey(0x200)) {
            // The run is read before useSkill, whose setState overwrites state, and the dash
            // velocity is set after it, since setState zeroes speeds.
            boolean wasRunning = state == RUN;
            useSkill(STRIKE, STRIKE_COST);
            quick = wasRunning;
            strikeHits = 0;
            if (quick) {
                setVelocity(4, 0, 0);
            }
            return;
        }
        // a second press of the same direction soon after the first runs
        int tap = GameCanvas.consumeKey(4) ? 4 : GameCanvas.consumeKey(8) ? 8 : 0;
        if (tap != 0) {
            // A tap of the same direction while tapTimer, set to 8 frames, is still running starts
            // a run; any other tap walks.
            running = tap == tapKey && tapTimer > 0;
            tapKey = tap;
            tapTimer = 8;
        }
        int dx = GameCanvas.isKeyHeld(4) ? -1 : GameCanvas.isKeyHeld(8) ? 1 : 0;
        int dz = GameCanvas.isKeyHeld(1) ? -2 : GameCanvas.isKeyHeld(2) ? 2 : 0;
        // walk in from the left edge where a stage starts the player
        if (posX < 20 && dx == 0) {
            dx = 1;
        }
        if (dx == 0) {
            running = false;
        } else {
            facing = dx > 0 ? 1 : 0;
        }
        int s = dx == 0 && dz == 0 ? STAND : running ? RUN : WALK;
        // Setting the same state again would restart stateTimer and freeze the animation, so only
        // a change calls setState.
        if (s != state) {
            setState(s);
        }
        moveSpeed = dx * (running ? 8 : 4);
        depthSpeed = dz;
    }

    // a skill costs MP; with too little MP it costs HP instead (tip 7)
    private void useSkill(int s, int cost) {
        // e.g. MP 5 for the pillar's 20: MP stays 5 and HP 50 falls to 30; a skill never takes HP
        // below 1.
        if (mp >= cost) {
            mp -= cost;
        } else {
            hp = Math.max(1, hp - cost);
        }
        setState(s);
    }

    // hands every enemy in reach the hit record Enemy.update reads
    private void hitEnemies(int reach, int back, int damage, int reaction, int effect) {
        // Fire raises damage by half (10 becomes 15) and forces effect 1.
        if (fire) {
            damage = damage * 3 / 2;
            effect = 1;
        }
        for (int i = 0; i < GameCanvas.enemies.length; i++) {
            Enemy e = GameCanvas.enemies[i];
            // dx is the distance ahead of the player, so reach is measured in front and back
            // behind.
            int dx = facing == 1 ? e.posX - posX : posX - e.posX;
            if (e.isActive() && e.canAct() && dx > -back && dx < reach
                    && Math.abs(e.groundY - groundY) < 16) {
                // Experience is given for a hit that will finish a living enemy, before the enemy
                // applies it.
                if (e.health > 0 && e.health <= damage) {
                    addExperience(10);
                }
                e.setHit(new int[]{posX, height, groundY, facing, damage, reaction, effect, height < 0 ? 1 : 0});
                e.setHitPending(true);
                // Each enemy hit adds one to the combo and restarts its 40-frame window; tick ends
                // the combo when the window runs out.
                comboCount++;
                comboActive = true;
                comboTimer = 40;
                if (comboCount > maxCombo) {
                    maxCombo = comboCount;
                }
            }
        }
    }

    /**
     * At most one level per call: at level 1 with 95, +10 gives 105, so 5 carries over, level 2,
     * max HP +10 and refilled, attack +2.
     */
    private void addExperience(int n) {
        experience += n;
        if (experience >= level * 100) {
            experience -= level * 100;
            level++;
            maxHp += 10;
            hp = maxHp;
            attack += 2;
        }
    }

    // while knocked down; a key press gets up early
    void standUp() {
        // Only on the ground: after 30 ticks down, or sooner on any key.
        if (height == 0 && (stateTimer > 30 || GameCanvas.hasKeyPressed())) {
            knockedDown = false;
            setState(STAND);
        }
    }

    void render(Graphics g) {
        if (sheet == null) {
            sheet = GameUtils.loadResourceImage("/hero/hero.png");
        }
        int x = posX - GameCanvas.cameraX;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0x202020);
        // A shadow ellipse on the ground under the body, which stays put during a jump.
        g.fillArc(x - 14, groundY - 4, 28, 8, 0, 360);
        // Odd blinkTimer values skip the body, so a revival flickers.
        if (blinkTimer % 2 == 0) {
            // one 32x48 row of 4 frames per state, drawn facing right; mirrored when facing left
            GameUtils.drawImageTransformed(g, frame * 32, state * 48, 32, 48, x - 16, groundY + height - 48,
                    facing == 0 ? 1 : 0, sheet);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // a dialogue stops the player
    void setFrame(int f) {
        setState(STAND);
        frame = f;
    }

    boolean isDead() {
        return hp <= 0;
    }

    // the fire buff of a full combo gauge
    boolean isOnFire() {
        return fire;
    }

    void setOnFire(boolean b) {
        fire = b;
        fireTimer = b ? 350 : 0;
    }

    int getFireTimer() {
        return fireTimer;
    }

    // the death fall is still running: holds the game-over screen back
    boolean isDying() {
        return dying;
    }

    int getBlood() { return hp; }
    void setBlood(int v) { hp = Math.min(v, maxHp); }
    int getMaxBlood() { return maxHp; }
    void setMaxBlood(int v) { maxHp = v; }
    int getDander() { return mp; }
    void setDander(int v) { mp = Math.min(v, maxMp); }
    int getMaxDander() { return maxMp; }
    void setMaxDander(int v) { maxMp = v; }
    int getSpeed() { return 0; }
    void setSpeed(int v) { }
    // shop row 0: the armour worn
    void setArmour(int v) { armour = v; }
    int getAttack() { return attack; }
    void setAttack(int v) { attack = v; }
    int getWeaponBonus() { return weaponBonus; }
    void setWeaponBonus(int v) { weaponBonus = v; }
    int getArmour() { return armour; }
    int getLevel() { return level; }
    void setLevel(int v) { level = v; }
    int getExperience() { return experience; }
    void setExperience(int v) { experience = v; }
    int getMaxCombo() { return maxCombo; }
    void resetMaxCombo() { maxCombo = 0; }
}
