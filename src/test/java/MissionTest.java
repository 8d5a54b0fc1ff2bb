/*
 * Plays missions end to end on the running game. Each test starts its own game through toMenu and
 * newGame, walks the player to the camp people, crosses the map and checks mission states, rewards
 * and save and load. Most steps use the game's keys. To skip ahead, helpers set MissionManager and
 * GameCanvas statics directly, mark earlier missions done or force enemies to die. screenText
 * records the strings one paint draws, for checking painted text. pressUntil repeats a key until
 * its check holds, because a single press can fall between frames and be missed.
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDisplayGraphics;

import static org.junit.Assert.*;

public class MissionTest {
    /**
     * Shorthand for reading an int static of GameCanvas through Game.
     */
    static int st(String f) { return Game.intOf(f); }

    /**
     * Writes a private static field of GameCanvas by reflection.
     */
    static void set(String f, Object v) throws Exception {
        Field x = GameCanvas.class.getDeclaredField(f);
        x.setAccessible(true);
        x.set(null, v);
    }

    /** The strings one paint of the real canvas draws. */
    static List<String> screenText() throws Exception {
        List<String> out = new ArrayList<>();
        // An AWT image of the screen size, with a matching clip, backs the display graphics.
        java.awt.Graphics2D g2 = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB).createGraphics();
        g2.setClip(0, 0, 240, 320);
        Graphics g = new J2SEDisplayGraphics(g2, (MutableImage) Image.createImage(240, 320)) {
            // The override records each string instead of drawing it, so only text drawn through
            // drawString is captured.
            public void drawString(String s, int x, int y, int a) {
                out.add(s);
            }
        };
        Method m = GameCanvas.class.getDeclaredMethod("paint", Graphics.class);
        m.setAccessible(true);
        // The canvas's monitor is held during the paint, so game code that synchronizes on the
        // canvas cannot run in the middle of it.
        synchronized (FightMIDlet.canvas) {
            m.invoke(FightMIDlet.canvas, g);
        }
        return out;
    }

    /** Presses the key until the check holds (a press can fall between two frames). */
    static void pressUntil(int k, Game.Check c) throws Exception {
        // Up to 30 presses, each followed by up to ten 50 ms polls, so the assert fails after
        // roughly 15 seconds without success.
        for (int i = 0; i < 30 && !c.ok(); i++) {
            Game.press(k);
            for (int j = 0; j < 10 && !c.ok(); j++) {
                Thread.sleep(50);
            }
        }
        assertTrue(c.ok());
    }

    /** From anywhere to the main menu, by the game's own keys. */
    static void toMenu() throws Exception {
        Game.boot();
        // Each round picks one key from the current screen and presses it, up to 200 rounds 150 ms
        // apart, until state 1 or 3 is reached.
        for (int i = 0; i < 200 && st("currentState") != 1 && st("currentState") != 3; i++) {
            int s = st("screenState"), k = 0;
            // Outside play, or while input is locked, nothing is pressed and the loop only waits.
            if (st("currentState") != 4 || Game.get("locked").equals(true)) {
                k = 0;
            } else if (s == 0) {
                // The dialogue and shop flags are cleared so that soft-left opens the game menu
                // instead of acting inside them.
                GameCanvas.dialogueShown = GameCanvas.shopOpen = false;
                k = Game.SOFT_LEFT;
            } else if (s == 1) {
                // On screen 1, fire closes the mission-complete message or a pending back request;
                // otherwise soft-right is pressed.
                k = GameCanvas.missionCompleteShown || Game.get("backPressed").equals(true) ? '5' : Game.SOFT_RIGHT;
            } else if (s == 2) {
                int h = st("optionState");
                // In the game menu, fire confirms option state 6 and soft-right backs out of any
                // other sub-screen. From the top level, '8' moves to item 4 and fire picks it.
                k = h == 6 ? '5' : h != 0 ? Game.SOFT_RIGHT : st("menuIndex") != 4 ? '8' : '5';
            } else if (s == 3) {
                k = Game.SOFT_RIGHT;
            } else if (s == 6) {
                k = '5';
            }
            if (k != 0) {
                Game.press(k);
            }
            Thread.sleep(150);
        }
        Game.toMainMenu();
    }

    static void newGame() throws Exception {
        toMenu();
        // From the main menu, fire on the current item leaves state 3 for a new game.
        pressUntil('5', () -> st("currentState") != 3);
        inStage(0);
    }

    static void inStage(int stage) throws Exception {
        // The stage counts as entered only when the player can act: play screen 0, no intro and
        // input unlocked.
        Game.waitFor("stage " + stage, () -> st("currentState") == 4 && st("screenState") == 0
                && GameCanvas.currentStage == stage && !GameCanvas.introPlaying && Game.get("locked").equals(false));
    }

    /** The camp's exit: the player runs to the right end of the map. */
    static void leaveCamp() throws Exception {
        Game.press('6');
        // The press before the hold starts the run; the hold ends when the map, screen 1, appears.
        Game.hold('6', () -> st("screenState") == 1);
    }

    static void acceptOffer() throws Exception { // the player walks to the mission giver
        // First climbs to depth 244 or less, then walks towards x 100 until the giver's prompt
        // shows.
        Game.hold('2', () -> GameCanvas.player.groundY <= 244);
        Game.hold(GameCanvas.player.posX < 100 ? '6' : '4', () -> GameCanvas.nearGiver);
        pressUntil('5', () -> GameCanvas.dialogueShown);
        // The dialogue is opened and then closed; after this the tests expect the mission to be
        // accepted.
        pressUntil('5', () -> !GameCanvas.dialogueShown);
    }

    /** From the camp through the map into the mission's first stage (node reachable from 0). */
    static void enterMission(int m) throws Exception {
        leaveCamp();
        // Map node m + 1 is picked with '6', then confirmed twice: once to fix endNode and once to
        // leave state 4 for the stage.
        pressUntil('6', () -> st("cursorPoint") == m + 1);
        pressUntil('5', () -> st("endNode") == m + 1);
        pressUntil('5', () -> st("currentState") != 4);
        inStage(MissionManager.stageLinks[m][0]);
    }

    /** An enemy of the type dies at the player's feet. */
    static void kill(int type, int boss) {
        // Slot 19 is borrowed and the enemy spawned on the player's spot, so its drop lands
        // underfoot. The tests treat state 2 as dying.
        Enemy e = GameCanvas.enemies[19];
        e.spawn(19, type, 0, GameCanvas.player.posX, 0, GameCanvas.player.groundY, 0, 0, boss);
        e.setState(2);
    }

    /** Every enemy the stage's waves send dies until the stage is clear. */
    static void clearStage() throws Exception {
        // Every poll kills all active enemies again, so later waves die too; the wait ends when
        // the screen leaves play.
        Game.waitFor("a clear stage", () -> {
            for (Enemy e : GameCanvas.enemies) {
                if (e.isActive()) {
                    e.setState(2);
                }
            }
            return st("screenState") != 0;
        });
    }

    static void finishAndClose() throws Exception {
        clearStage();
        Game.waitFor("the result screen", () -> st("screenState") == 6);
        // Fire is pressed only after blinkTick reaches 10, once the result lines are showing.
        Game.waitFor("the result lines", () -> st("blinkTick") >= 10);
        pressUntil('5', () -> st("screenState") == 1);
    }

    @Test
    public void acceptedMissionShowsItsPageInTheMenu() throws Exception {
        newGame();
        acceptOffer();
        // State 1 marks a mission accepted, and 2 marks it done, as the later asserts show.
        assertEquals(1, MissionManager.missionStates[0]);
        assertEquals(0, MissionManager.getCurrentTask());
        // Soft-left opens the game menu, '8' moves to item 1 and fire opens its page, option state
        // 1.
        pressUntil(Game.SOFT_LEFT, () -> st("screenState") == 2);
        pressUntil('8', () -> st("menuIndex") == 1);
        pressUntil('5', () -> st("optionState") == 1);
        List<String> text = screenText();
        assertTrue(text.toString(), text.contains("Tiêu diệt Địa tinh"));
        assertTrue(text.toString(), text.contains("Còn cần tiêu diệt 1 Địa tinh"));
        assertNotNull(Game.get("questIcon"));
    }

    @Test
    public void killMissionPaysOnTheMap() throws Exception {
        newGame();
        acceptOffer();
        enterMission(0);
        assertEquals(0, MissionManager.getCurrentMission());
        int gold = GameCanvas.player.gold;
        // An ordinary kill, boss -1, leaves the mission open; only the boss kill completes it.
        kill(1, -1);
        assertEquals(1, MissionManager.missionStates[0]);
        kill(10, 0); // the Goblin, the boss of stage 2
        assertEquals(2, MissionManager.missionStates[0]);
        finishAndClose();
        assertTrue(GameCanvas.missionCompleteShown);
        assertTrue(screenText().contains("Vàng+500"));
        // At least 500, since kills can drop gold too.
        assertTrue(GameCanvas.player.gold >= gold + 500);
        pressUntil('5', () -> !GameCanvas.missionCompleteShown);
        assertEquals("the camp offers the next one", 1, MissionManager.getMessageIndex());
    }

    /** A new game whose first missions are done; the camp offers mission m. */
    static void offered(int m) throws Exception {
        newGame();
        for (int i = 0; i < m; i++) {
            MissionManager.missionStates[i] = 2;
        }
        MissionManager.setMessageIndex(m);
        acceptOffer();
    }

    @Test
    public void collectMissionCountsItsItem() throws Exception {
        offered(1);
        enterMission(1);
        // Argument 2 is some other mission's item, so the count stays 0.
        GameCanvas.missionManager.onTaskEvent(1, 2); // not this mission's item
        assertEquals(0, GameCanvas.missionManager.goodsCount);
        // Seventeen crystals: the mission stays at 1 before each one and turns 2 after the last.
        for (int i = 1; i <= 17; i++) {
            assertEquals(1, MissionManager.missionStates[1]);
            kill(4, -1); // drops the crystal (Effect 3) where the player stands
            int n = i;
            // Each crystal is awaited before the next kill, so two drops never overlap in slot 19.
            Game.waitFor("crystal " + i, () -> GameCanvas.missionManager.goodsCount == n);
        }
        assertEquals(2, MissionManager.missionStates[1]);
        finishAndClose();
        assertTrue(screenText().contains("Vàng+800"));
    }

    @Test
    public void holdOutEndsItsEndlessGenerators() throws Exception {
        offered(3);
        enterMission(3);
        int[][] gens = (int[][]) Game.get("generators");
        gens[0][0] = 0; // an endless generator running
        // Here goodsCount grows with the hold-out's clock, so 1 shows that the clock is running.
        Game.waitFor("the clock", () -> GameCanvas.missionManager.goodsCount >= 1);
        assertEquals(1, MissionManager.missionStates[3]);
        Field t = MissionManager.class.getDeclaredField("ticks");
        t.setAccessible(true);
        // 60 * 20 is 1200 ticks; starting at 1160 leaves about 40 ticks to the end.
        t.set(GameCanvas.missionManager, 60 * 20 - 40);
        Game.waitFor("the end of the hold-out", () -> MissionManager.missionStates[3] == 2);
        // Finishing the hold-out sets the endless generator to -1.
        assertEquals(-1, gens[0][0]);
        finishAndClose();
    }

    /** At the camp's shop the player buys column col of row 0 (armour) or 1 (weapon). */
    static void buy(int row, int col) throws Exception {
        Game.hold('2', () -> GameCanvas.player.groundY <= 244);
        Game.hold('6', () -> GameCanvas.nearShopkeeper);
        pressUntil('5', () -> GameCanvas.shopOpen);
        // '4' reaches row 0 and '6' row 1; '8' then steps to the column, and the two fire presses
        // buy.
        pressUntil(row == 0 ? '4' : '6', () -> st("boardRow") == row);
        pressUntil('8', () -> st("boardCol") == col);
        Game.press('5');
        Game.press('5');
        assertEquals(0, ((int[][]) Game.get("equippedUpgrades"))[row][col]);
        int got = row == 0 ? GameCanvas.player.getArmour() : GameCanvas.player.getWeaponBonus();
        List<String> shown = new ArrayList<>();
        for (String s : screenText()) shown.add(s.trim());
        // The list draws the bonus after a plus sign and two spaces, for example "+  10".
        assertTrue("the list shows what it gives: " + shown, shown.contains("+  " + got));
        pressUntil(Game.SOFT_RIGHT, () -> !GameCanvas.shopOpen);
    }

    @Test
    public void continueRestoresTheSavedGameAndWhatThePlayerWears() throws Exception {
        newGame();
        // After the 1000 armour and 800 weapon, exactly 1234 should be left, which the load must
        // bring back.
        GameCanvas.player.gold = 1234 + 1000 + 800;
        GameCanvas.player.setMaxBlood(150);
        GameCanvas.player.setAttack(33);
        GameCanvas.lives = 2;
        acceptOffer();
        buy(0, 0); // armour: 5 %
        buy(1, 0); // weapon: +10
        leaveCamp(); // entering the map saves
        // Resetting the player and lives means only the save can restore gold, health, attack and
        // lives.
        GameCanvas.player.setup(); // a fresh player, as after a new start
        GameCanvas.lives = 3;
        toMenu();
        // Mission 0 is cleared so the load must set it back to 1.
        MissionManager.missionStates[0] = 0;
        pressUntil('4', () -> st("menuIndex") == 1);
        Game.waitFor("the slide", () -> Game.get("slidingLeft").equals(false));
        pressUntil('5', () -> st("currentState") == 4 && st("screenState") == 1);
        assertEquals(1234, GameCanvas.player.gold);
        assertEquals(150, GameCanvas.player.getMaxBlood());
        // A base attack of 33 plus the first weapon's 10.
        assertEquals(43, GameCanvas.player.getAttack());
        assertEquals(2, GameCanvas.lives);
        assertEquals(1, MissionManager.missionStates[0]);
        int hp = GameCanvas.player.getBlood();
        GameCanvas.player.takeHit(20, 0);
        // 5 percent of 20 is 1, so a hit of 20 costs 19 blood.
        assertEquals("the armour takes its share", hp - 19, GameCanvas.player.getBlood());
        // back to the camp (node 0), where the next weapon (+20) replaces the first
        pressUntil('5', () -> Game.get("pendingConfirm").equals(true));
        pressUntil('5', () -> st("currentState") != 4);
        inStage(0);
        // 1100 gold pays for the second weapon. Attack becomes 33 + 20 = 53, because the +20
        // replaces the +10 instead of adding to it.
        GameCanvas.player.gold = 1100;
        MissionManager.setMessageIndex(1); // a second column is open after the first mission
        buy(1, 1);
        assertEquals(53, GameCanvas.player.getAttack());
    }

    @Test
    public void lastMissionShowsTheVictory() throws Exception {
        offered(9);
        set("endNode", 10);
        enterMission(9);
        kill(12, 0); // the Black Dragon
        clearStage();
        Game.waitFor("the result lines", () -> st("blinkTick") >= 10);
        // After the last mission, fire leads to victory screen 3 instead of the map.
        pressUntil('5', () -> st("screenState") == 3);
        assertTrue(screenText().contains("Trò chơi thắng lợi"));
        pressUntil(Game.SOFT_RIGHT, () -> st("currentState") == 3);
    }

    @Test
    public void lastLifeLostShowsGameOver() throws Exception {
        newGame();
        // With no lives left, the game shows the game-over screen 4. It stays in state 4 for at
        // least a second, then returns to the menu with lives reset to 3.
        GameCanvas.lives = -1;
        Game.waitFor("the game-over screen", () -> st("screenState") == 4);
        Thread.sleep(1000);
        assertEquals(4, st("currentState"));
        Game.waitFor("the main menu with 3 lives", () -> st("currentState") == 3 && GameCanvas.lives == 3);
    }
}
