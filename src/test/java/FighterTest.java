/*
 * Tests the player's moves in a live stage by pressing and releasing keys on the canvas and
 * polling the player's fields. Before each test, inStage makes sure a stage is being fought with
 * its intro over, starting from menu entry 0 if not. It then stops the waves, revives a dead
 * player and, once the walk-in ends, resets blinking, lives, health, mana, armour, facing and
 * state. Foes are type 1 enemies spawned beside the player with 1000 health, so they survive the
 * blows a test counts.
 */
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FighterTest {
    /**
     * The live player, fetched again before each test.
     */
    static Fighter p;

    @Before
    public void inStage() throws Exception {
        GameCanvas c = Game.boot();
        if (!(Game.intOf("currentState") == 4 && Game.intOf("screenState") == 0 && !GameCanvas.introPlaying)) {
            Game.toMainMenu();
            // The left soft key picks the menu's current entry, so the index is set to 0 first.
            Field f = GameCanvas.class.getDeclaredField("menuIndex");
            f.setAccessible(true);
            f.set(null, 0);
            Game.press(Game.SOFT_LEFT);
            Game.waitFor("the stage", () -> Game.intOf("currentState") == 4 && Game.intOf("screenState") == 0
                    && !GameCanvas.introPlaying);
        }
        p = GameCanvas.player;
        // no waves of the stage's own: only the enemies a test spawns
        Game.noWaves();
        // A player killed by the last test is brought back at depth 265 before the resets below.
        if (p.isDead()) {
            GameCanvas.reliveHero(p.posX, 0, 265);
        }
        // the player walks in from the left edge by itself
        Game.waitFor("the walk-in", () -> p.posX >= 20 && p.state <= Fighter.RUN && p.height == 0);
        // Blinking is cleared, so the player can be hit again.
        p.blinkTimer = 0;
        GameCanvas.lives = 3;
        p.hp = p.maxHp;
        p.mp = p.maxMp;
        p.armour = 0;
        p.facing = 1;
        p.resetState();
    }

    /**
     * The 60 ms pause lets a frame take the key before the next press or release.
     */
    static void down(int key) throws Exception {
        FightMIDlet.canvas.keyPressed(key);
        Thread.sleep(60);
    }

    static void up(int key) throws Exception {
        FightMIDlet.canvas.keyReleased(key);
        Thread.sleep(60);
    }

    static void hold(int key, int ms) throws Exception {
        down(key);
        Thread.sleep(ms);
        up(key);
    }

    static Enemy foe(int i, int dx) {
        // the enemies' blows miss during the player's own tests
        p.blinkTimer = 100000;
        Enemy e = GameCanvas.enemies[i];
        e.spawn(i, 1, 20, p.posX + dx, 0, p.groundY, dx < 0 ? 1 : 0, 0, -1);
        e.health = 1000;
        return e;
    }

    static void idle() throws Exception {
        Game.waitFor("the player standing", () -> p.state == Fighter.STAND && p.height == 0);
    }

    @Test
    public void walkRunJumpAndStayInTheLane() throws Exception {
        int x = p.posX;
        down('6');
        Thread.sleep(1000);
        int walkSpeed = Math.abs(p.moveSpeed);
        up('6');
        int walked = p.posX - x;
        assertTrue("walked " + walked, walked > 20);
        assertEquals(1, p.facing);
        x = p.posX;
        // The short tap before holding 6 turns the hold into a run.
        hold('6', 40);
        down('6');
        Game.waitFor("a run", () -> p.state == Fighter.RUN);
        Thread.sleep(940);
        int runSpeed = Math.abs(p.moveSpeed);
        up('6');
        assertTrue("ran " + runSpeed + " walked " + walkSpeed, runSpeed > walkSpeed && p.posX - x > walked);
        hold('1', 100);
        Game.waitFor("the jump", () -> p.height < 0);
        assertEquals(0, p.facing);
        idle();
        hold('8', 3000);
        assertTrue("depth " + p.groundY, p.groundY > 265 && GameCanvas.isInRange(p.groundY));
    }

    @Test
    public void attackChainKnocksDownAnEnemy() throws Exception {
        Enemy e = foe(0, 25);
        // Waits until the foe has left its spawn state 20 and can act.
        Game.waitFor("the enemy", () -> e.canAct() && e.state != 20);
        int hp = e.health;
        for (int i = 0; i < 3; i++) {
            hold('5', 100);
        }
        Game.waitFor("the knock-down", () -> e.state == 4 || e.state == 21 || !e.isActive());
        assertTrue(e.health <= hp - 3 * p.attack);
        assertEquals(3, p.comboCount);
    }

    @Test
    public void holdingFiveChargesTheHalfMoonSlash() throws Exception {
        Enemy e = foe(0, -30);
        down('5');
        Game.waitFor("the charge", () -> p.state == Fighter.CHARGE);
        Thread.sleep(1000);
        up('5');
        Game.waitFor("the slash", () -> p.state == Fighter.SLASH);
        assertEquals(p.maxMp - Fighter.SLASH_COST, p.mp);
        // the half-moon reaches behind the player
        Game.waitFor("the slash hit", () -> e.health <= 1000 - 3 * p.attack);
    }

    @Test
    public void firePillarCostsMpThenHp() throws Exception {
        hold('7', 100);
        Game.waitFor("the pillar", () -> p.state == Fighter.PILLAR);
        assertEquals(p.maxMp - Fighter.PILLAR_COST, p.mp);
        assertEquals(p.maxHp, p.hp);
        idle();
        p.mp = 5;
        hold('7', 100);
        Game.waitFor("the pillar", () -> p.state == Fighter.PILLAR);
        assertEquals(5, p.mp);
        assertEquals(p.maxHp - Fighter.PILLAR_COST, p.hp);
    }

    @Test
    public void comboStrikeHitsFiveTimesAndQuicklyWhileRunning() throws Exception {
        Enemy e = foe(0, 30);
        e.health = 100000;
        hold('9', 100);
        Game.waitFor("the strike", () -> p.state == Fighter.STRIKE);
        assertFalse(p.quick);
        Game.waitFor("five blows", () -> p.comboCount == 5);
        idle();
        hold('6', 40);
        down('6');
        Game.waitFor("a run", () -> p.state == Fighter.RUN);
        hold('9', 100);
        up('6');
        Game.waitFor("the strike", () -> p.state == Fighter.STRIKE);
        assertTrue(p.quick);
    }

    @Test
    public void comboEndPaysGoldAndFiftyLightsTheFireBuff() throws Exception {
        Enemy e = foe(0, 30);
        e.health = 100000;
        int gold = p.gold;
        hold('9', 100);
        Game.waitFor("the combo", () -> p.comboActive);
        // a yellow combo pays gold once it ends
        Game.waitFor("the reward", () -> !p.comboActive && p.gold > gold);
        Enemy[] foes = {e, foe(1, 30), foe(2, 30)};
        // Up to ten more strikes, with three foes put back in reach at high health each round,
        // until the combo count reaches 50.
        for (int n = 0; n < 10 && p.comboCount < 50; n++) {
            for (Enemy f : foes) {
                f.health = 100000;
                f.posX = p.posX + 30;
                f.groundY = p.groundY;
            }
            idle();
            hold('9', 100);
            Game.waitFor("the strike", () -> p.state == Fighter.STRIKE);
            idle();
        }
        Game.waitFor("the fire buff", p::isOnFire);
        Game.waitFor("the timer", () -> p.getFireTimer() < 340);
        idle();
        e.posX = p.posX + 30;
        e.groundY = p.groundY;
        Game.waitFor("the enemy", e::canAct);
        hold('5', 100);
        // On fire, a blow deals attack * 3 / 2 in whole numbers: an attack of 15 gives 22 in entry
        // 4.
        Game.waitFor("a fiery hit", () -> e.hitParams[4] == p.attack * 3 / 2);
        // The player lives on into the next test, so the buff is put out here.
        p.setOnFire(false);
    }

    @Test
    public void armourLessensHitsAndHardHitsKnockDown() throws Exception {
        p.setArmour(55);
        p.takeHit(20, p.posX - 10);
        assertEquals(p.maxHp - 9, p.hp);
        assertFalse(p.knockedDown);
        idle();
        p.setArmour(0);
        p.takeHit(20, p.posX - 10);
        assertEquals(p.maxHp - 29, p.hp);
        assertTrue(p.knockedDown);
        Game.waitFor("the fall", () -> p.height == 0);
        // Pressing 5 while lying on the ground gets the player up.
        hold('5', 100);
        Game.waitFor("standing up", () -> !p.knockedDown);
        idle();
        p.takeHit(20, p.posX - 10);
        Game.waitFor("the fall", () -> p.height == 0);
        p.takeHit(5, p.posX - 10); // a light hit on the ground ends lying down
        assertFalse(p.knockedDown);
    }

    @Test
    public void deathSpendsALifeAndTheRevivalBringsThePlayerBack() throws Exception {
        p.takeHit(1000, p.posX + 10);
        assertTrue(p.isDead());
        assertTrue(p.isDying());
        Game.waitFor("a life spent", () -> GameCanvas.lives == 2);
        assertFalse(p.isDying());
        assertEquals(0, Game.intOf("screenState"));
        // what the revival item does when it lands
        GameCanvas.reliveHero(p.posX, 0, p.groundY);
        assertFalse(p.isDead());
        assertEquals(p.maxHp, p.hp);
    }

    @Test
    public void losingTheLastLifeEndsTheGameOnceTheFallIsOver() throws Exception {
        GameCanvas.lives = 0;
        p.takeHit(1000, p.posX + 10);
        Thread.sleep(500);
        assertEquals(0, Game.intOf("screenState"));
        Game.waitFor("the game-over screen", () -> Game.intOf("screenState") == 4);
        assertEquals(-1, GameCanvas.lives);
    }
}
