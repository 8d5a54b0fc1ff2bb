/*
 * Tests enemies inside the running game. Each test enters a stage and replaces every shot and drop
 * slot with a spy object that only records its type or id. It may also pin GameUtils' random
 * source to a fixed roll through reflection. Enemies are spawned straight into GameCanvas.enemies
 * slots and hit by queuing a pending hit, then polled from the test thread with Game.waitFor while
 * the game thread updates them. The last test reads each stage's enemy records from resources and
 * checks them against Sprite's type tables.
 */
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class EnemyTest {
    /**
     * The value every Fixed returns from nextInt; fix sets it before installing the instance.
     */
    static int roll;

    /**
     * Only nextInt() is overridden, so other Random methods such as nextInt(int) still draw from
     * the usual seeded sequence.
     */
    static class Fixed extends Random {
        public int nextInt() {
            return roll;
        }
    }

    /**
     * Launch records the slot and the type and does nothing else, so a test sees which shots an
     * enemy fired without them flying or hitting.
     */
    static class SpyItem extends Item {
        int type;

        void launch(int slot, int type, int state, int x, int h, int d, int s, int g, int z, int dir, int hostile) {
            slotId = slot;
            this.type = type;
        }
    }

    /**
     * Spawn records the slot and the effect id only, so drops can be counted by id.
     */
    static class SpyEffect extends Effect {
        int id;

        void spawn(int slot, int id, int x, int h, int d) {
            slotId = slot;
            this.id = id;
        }
    }

    /**
     * The field is static, so it is read and written with a null target.
     */
    static Field random() throws Exception {
        Field f = GameUtils.class.getDeclaredField("random");
        f.setAccessible(true);
        return f;
    }

    /**
     * Roll is static, so a Fixed installed earlier would also return the new value.
     */
    static void fix(int v) throws Exception {
        roll = v;
        random().set(null, new Fixed());
    }

    @After
    public void unfix() throws Exception {
        random().set(null, new Random());
    }

    /**
     * Reaches the camp (state 4) from the main menu by pressing 5 if needed, then reloads state 4
     * for the given stage. The load counts as done once animal slot 19 holds a new object.
     */
    static void enter(int stage) throws Exception {
        if (Game.intOf("currentState") != 4) {
            Game.toMainMenu();
            Game.waitFor("the camp", () -> {
                if (Game.intOf("currentState") == 3) Game.press('5');
                return Game.intOf("currentState") == 4;
            });
        }
        // The state change below is made only while no LoadTask is active.
        Game.waitFor("no load running", () -> !LoadTask.active);
        Animal old = GameCanvas.animals[19];
        GameCanvas.currentStage = stage;
        GameCanvas.changeState(4);
        Game.waitFor("the stage", () -> Game.intOf("currentState") == 4 && GameCanvas.animals[19] != old);
        // The spies go in after the stage is loaded, so later checks on shots and drops see only
        // what this test causes.
        GameCanvas.introPlaying = false;
        GameCanvas.player.posX = 100;
        for (int i = 0; i < GameCanvas.shots.length; i++) {
            GameCanvas.shots[i] = new SpyItem();
        }
        for (int i = 0; i < GameCanvas.drops.length; i++) {
            GameCanvas.drops[i] = new SpyEffect();
        }
    }

    /**
     * Spawns in state 20 at height 0 on the player's ground line, with facing 0 and direction 0.
     * Boss is the boss mark: -1 for none, and 0 makes a boss in
     * aBossShowsItsBarAndItsFallEndsTheOthers.
     */
    static Enemy spawn(int slot, int type, int x, int boss) throws Exception {
        Enemy e = GameCanvas.enemies[slot];
        e.spawn(slot, type, 20, x, 0, GameCanvas.player.groundY, 0, 0, boss);
        return e;
    }

    // as GameCanvas.respawnEnemies and the player's attacks do
    static void hit(Enemy e, int damage, int reaction) {
        // Entry 4 is the damage and entry 5 the reaction: these tests use 0 for a stagger and 1
        // for a knock-down.
        e.setHit(new int[]{e.posX + 10, 0, 0, 0, damage, reaction, 0, 0});
        // The pending flag is set after the parameters, so the game thread does not take up the
        // hit before they are in place.
        e.setHitPending(true);
    }

    /**
     * True when some active spy shot was launched with this type.
     */
    static boolean launched(int type) {
        for (Item i : GameCanvas.shots) {
            if (i.isActive() && ((SpyItem) i).type == type) {
                return true;
            }
        }
        return false;
    }

    // random drops (id 0 while the roll is fixed at 0)
    static int drops() {
        int n = 0;
        for (Effect f : GameCanvas.drops) {
            // Only id 0 counts, so the gold bag a boss leaves (Effect id 5, as Spawner.spawnAt
            // shows) is left out.
            n += f.isActive() && ((SpyEffect) f).id == 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aWaveComesFromBothSidesAndAboveAndHoldsTheCamera() throws Exception {
        fix(0);
        enter(1);
        Set<String> seen = new HashSet<>();
        Game.waitFor("left, right and dropping enemies", () -> {
            for (Enemy e : GameCanvas.enemies) {
                if (e.isActive()) {
                    if (e.typeIndex == 1 && e.posX >= 240) seen.add("right");
                    if (e.typeIndex == 2 && e.posX <= 0) seen.add("left");
                    if (e.typeIndex == 3 && e.posX == 160 && e.height < 0) seen.add("drop");
                }
            }
            return seen.size() == 3;
        });
        // While the wave lives, the camera is pushed to 100 and must be back at 10 within 300 ms.
        GameCanvas.cameraX = 100;
        Thread.sleep(300);
        assertEquals("held in the first segment", 10, GameCanvas.cameraX);
        Game.waitFor("the wave cleared", () -> {
            boolean any = false;
            for (Enemy e : GameCanvas.enemies) {
                if (e.isActive()) {
                    any = true;
                    // Kills only enemies that can act, have no hit queued and still have health,
                    // so no hit lands on a dying one.
                    if (e.canAct() && !e.isHitPending() && e.health > 0) hit(e, 999, 1);
                }
            }
            // The wave counts as cleared only once no enemy is active and no generator has 0 in
            // its first entry.
            for (int[] g : (int[][]) Game.get("generators")) any |= g[0] == 0;
            return !any;
        });
        GameCanvas.cameraX = 100;
        Thread.sleep(300);
        assertEquals("free once clear", 100, GameCanvas.cameraX);
    }

    @Test
    public void hitsStaggerKnockDownAndKillWithADrop() throws Exception {
        fix(0);
        enter(0);
        Enemy e = spawn(0, 1, 160, -1);
        hit(e, 10, 0);
        Game.waitFor("a stagger", () -> e.state == 3);
        assertEquals(30, e.getHp());
        Game.waitFor("back on guard", () -> e.state != 3 && e.canAct());
        hit(e, 99, 1);
        Set<String> seen = new HashSet<>();
        Game.waitFor("death", () -> {
            if (e.state == 4 && e.height < 0) seen.add("down");
            if (e.state == 5 && !e.visible) seen.add("blink");
            return !e.isActive();
        });
        assertTrue(seen.toString(), seen.contains("down") && seen.contains("blink"));
        // Slot 0 is the lowest free slot again once the enemy is gone.
        assertEquals("the slot is free", 0, GameCanvas.findFreeSlot(GameCanvas.enemies));
        // With the roll fixed at 0, the kill leaves exactly one random drop.
        assertEquals("a drop", 1, drops());
    }

    @Test
    public void enemiesWalkAttackAndShootByAiType() throws Exception {
        enter(0);
        Fighter p = GameCanvas.player;
        fix(45);
        Enemy melee = spawn(0, 1, p.posX + 40, -1);
        int hp = p.getBlood();
        // A melee state (6 or 7) together with a drop in the player's blood shows the blow landed.
        Game.waitFor("a melee hit", () -> (melee.state == 6 || melee.state == 7) && p.getBlood() < hp);
        melee.slotId = -1;
        // a dash stays in reach for many frames but strikes once
        Enemy dash = spawn(1, 2, p.posX + 120, -1);
        Game.waitFor("a dash", () -> dash.state == 9);
        int before = p.getBlood();
        Set<Integer> hps = new HashSet<>();
        // Polls every 10 ms through the whole dash. The set holds the blood before the strike and
        // after it, so two values mean one strike, as Sprite's struck flag allows.
        while (dash.state == 9) {
            hps.add(p.getBlood());
            Thread.sleep(10);
        }
        // Starting at +120, the dash ends on the far side of the player.
        assertTrue("passed the player", dash.posX < p.posX);
        assertEquals("one strike", 2, hps.size());
        assertTrue(p.getBlood() < before);
        dash.slotId = -1;
        Enemy walker = spawn(2, 7, 400, -1);
        Game.waitFor("walking in", () -> walker.state == 1 && walker.posX < 390);
        walker.slotId = -1;
        fix(55);
        Enemy[] shooters = {spawn(3, 3, p.posX + 100, -1), spawn(4, 4, p.posX + 100, -1),
                spawn(5, 5, p.posX + 100, -1)};
        // bulletTypes gives 3, 2 and 1 for types 3, 4 and 5, so all three shot types must appear.
        Game.waitFor("wave, arrow and fire shots", () -> launched(1) && launched(2) && launched(3));
        for (Enemy s : shooters) s.slotId = -1;
        // Fresh spies, so the next check sees only the boss's shots.
        for (int i = 0; i < GameCanvas.shots.length; i++) GameCanvas.shots[i] = new SpyItem();
        fix(5);
        Enemy boss = spawn(6, 10, p.posX + 40, -1);
        // Shot type 4 is not in bulletTypes, so here it can only come from type 10's burst.
        Game.waitFor("a burst", () -> launched(4));
        boss.slotId = -1;
    }

    @Test
    public void aWaveEnemyFacesThePlayerFromWhereItEnters() throws Exception {
        enter(1);
        // With no waves, only spawnEnemy fills slot 0 here.
        Game.noWaves();
        GameCanvas.player.posX = GameCanvas.cameraX + 100;
        Enemy e = spawn(0, 2, GameCanvas.cameraX + 400, -1); // the slot's last one stood on the right
        e.slotId = -1;
        GameCanvas.spawnEnemy(0, 1); // stage 1's record 1 enters left of the camera
        assertTrue(e.posX < GameCanvas.player.posX);
        assertEquals("faces right, towards the player", 1, e.facing);
        e.slotId = -1;
    }

    @Test
    public void aBossShowsItsBarAndItsFallEndsTheOthers() throws Exception {
        fix(0);
        enter(0);
        Enemy boss = spawn(0, 10, 200, 0);
        Enemy minion = spawn(1, 1, 60, -1);
        assertTrue(boss.isBarVisible());
        // Slot 2 holds no spawned enemy, so its bar stays hidden too.
        assertFalse(minion.isBarVisible() || GameCanvas.enemies[2].isBarVisible());
        hit(boss, 100, 0);
        Game.waitFor("the bar down", () -> boss.getHp() == 300 && boss.getMaxHp() == 400);
        Game.waitFor("back on guard", () -> boss.state != 3 && boss.canAct());
        hit(boss, 999, 1);
        Game.waitFor("the boss gone", () -> !boss.isActive());
        assertFalse(boss.isBarVisible());
        // The minion is never hit; it falls through the boss's fall.
        Game.waitFor("the minion gone with it", () -> !minion.isActive());
        assertEquals("only the minion drops", 1, drops());
    }

    @Test
    public void everyStageHasItsWavesAndBosses() throws Exception {
        DataInputStream skip = new DataInputStream(getClass().getResourceAsStream("/res/data/enemyInfoSkip"));
        int count = skip.readInt();
        assertEquals(21, skip.readInt());
        Set<Integer> ai = new HashSet<>(), patterns = new HashSet<>();
        for (int s = 0; s < 21; s++) {
            // A fresh stream per stage, since each is skipped from its start to that stage's
            // offset.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/data/enemyInfo"));
            in.skip(skip.readInt());
            short[] d = new short[in.readInt()];
            for (int i = 0; i < d.length; i++) d[i] = in.readShort();
            boolean boss = false;
            // Steps one record at a time. Entry 0 is the type, entry 2 is 2 only in stage 7, entry
            // 6 plus 90 must fall in the lane range, and entry 8 at least 0 on type 10 or 12 marks
            // a boss.
            for (int r = 0; r < d.length; r += count) {
                int t = d[r];
                assertTrue(t >= 1 && t <= 12);
                assertTrue(GameCanvas.isInRange(d[r + 6] + 90));
                assertEquals("endless only in the hold-out", s == 7, d[r + 2] == 2);
                boss |= d[r + 8] >= 0 && (t == 10 || t == 12);
                ai.add((int) Sprite.aiTypes[t]);
                for (byte a : Sprite.patternAttacks[Sprite.patternGroups[t]]) patterns.add((int) a);
                // Every type maps each state 0 to 26 to an animation.
                assertTrue(Sprite.stateAnims[t].length > 26);
                // a fire shot falls from where it is thrown: only flyers (3, 6, 9, 12) throw it
                assertTrue("fire from type " + t, Sprite.bulletTypes[t] != 3 || t % 3 == 0);
            }
            // Bosses come only on stages 2, 6, 11, 17 and 20, and stage 0 has no records at all.
            assertEquals("stage " + s, s == 2 || s == 6 || s == 11 || s == 17 || s == 20, boss);
            assertEquals(s == 0, d.length == 0);
        }
        // Across all stages, six AI types and three pattern attacks are in use.
        assertEquals(6, ai.size());
        assertEquals(3, patterns.size());
    }
}
