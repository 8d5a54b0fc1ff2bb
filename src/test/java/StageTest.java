
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** One game played in order: new game, the camp, its menu, the world map, a mission's stages. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {
    /**
     * These are the MIDP number-key codes, which equal the ASCII digits: '2' is 50, as in
     * Canvas.KEY_NUM2.
     */
    static final int UP = '2', DOWN = '8', RIGHT = '6', FIRE = '5';

    static void expect(String field, int value) throws Exception {
        Game.waitFor(field + " " + value, () -> Game.intOf(field) == value);
    }

    /** Runs right (6 twice, held) until done. */
    static void runRight(String what, Game.Check done) throws Exception {
        Game.press(RIGHT);
        Game.hold(RIGHT, done);
    }

    /**
     * The tests run in name order, a_ to g_, on one running game, so each starts where the
     * previous one left off.
     */
    @Test
    public void a_newGameShowsTheLoadingScreenThenTheCampIntroHandsOver() throws Exception {
        Game.toMainMenu();
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("the loading screen", () -> Game.intOf("currentState") == 7
                && Game.get("loadingImage") != null && Game.get("loadingLines") != null);
        // the bar never fills while the load runs
        while (Game.intOf("currentState") == 7) {
            // loading is read both before and after progress, so a value read just as the load
            // ends is not checked.
            boolean loading = LoadTask.loading;
            int progress = Game.intOf("loadProgress");
            if (loading && LoadTask.loading) {
                assertTrue(progress < 200);
            }
            Thread.sleep(5);
        }
        expect("currentState", 4);
        assertEquals(0, GameCanvas.currentStage);
        assertFalse(LoadTask.active);
        assertNotNull(TileMap.sky);
        assertNotNull(Enemy.infoData);
        Game.waitFor("the end of the intro", () -> !GameCanvas.introPlaying);
        // x is taken only once the intro has ended, so the player must have moved more than 20 on
        // the player's own input.
        int x = GameCanvas.player.posX;
        assertTrue(x > 40);
        runRight("the player to walk", () -> GameCanvas.player.posX > x + 20);
    }

    @Test
    public void b_theMapIsDrawnAtTheCameraAndShakenByTheBounce() throws Exception {
        Image img = Image.createImage(240, 320);
        Graphics g = img.getGraphics();
        int[] px = new int[1];
        int cam = GameCanvas.cameraX;
        GameCanvas.cameraX = 30;
        // With camera 30, screen x 80 shows world x 110 and screen x 100 shows world x 130.
        TileMap.drawBackLayer(g);
        // the tile seam of world x 80 is at screen x 50
        img.getRGB(px, 0, 1, 50, 250, 1, 1);
        assertEquals(0, px[0] & 0xFFFFFF);
        img.getRGB(px, 0, 1, 80, 250, 1, 1);
        assertEquals(0x7A6A40, px[0] & 0xFFFFFF);
        img.getRGB(px, 0, 1, 100, 201, 1, 1);
        assertEquals(0x7A6A40, px[0] & 0xFFFFFF);
        // The pixel at (100, 201) must change colour with bounceOffset 2, so the bounce has to
        // move the drawn layer.
        GameCanvas.bounceOffset = 2;
        TileMap.drawBackLayer(g);
        // Both values are restored before the assert so that a failure does not leave them set for
        // later tests.
        GameCanvas.bounceOffset = 0;
        GameCanvas.cameraX = cam;
        img.getRGB(px, 0, 1, 100, 201, 1, 1);
        assertEquals(0x6A8FC0, px[0] & 0xFFFFFF);
    }

    @Test
    public void c_eachItemOfTheGameMenu() throws Exception {
        Game.press(Game.SOFT_LEFT);
        expect("screenState", 2);
        Game.press(FIRE); // Tiếp tục
        expect("screenState", 0);
        Game.press(Game.SOFT_LEFT);
        Game.press(DOWN);
        Game.press(FIRE); // Nhiệm vụ
        expect("optionState", 1);
        // The menu keeps its cursor on Nhiệm vụ after SOFT_RIGHT, so one DOWN reaches the third
        // item.
        Game.press(Game.SOFT_RIGHT);
        Game.press(DOWN);
        Game.press(FIRE); // Thao tác
        expect("optionState", 4);
        Game.press(DOWN);
        expect("helpIndex", 1);
        Game.press(Game.SOFT_RIGHT);
        Game.press(DOWN);
        Game.press(FIRE); // Âm nhạc
        expect("optionState", 3);
        Game.press(DOWN);
        expect("musicOption", 1);
        Game.press(UP);
        expect("musicOption", 0);
        Game.press(Game.SOFT_RIGHT);
        expect("optionState", 0);
        Game.press(Game.SOFT_RIGHT);
        expect("screenState", 0);
    }

    @Test
    public void d_walkingRightToTheCampExitOpensTheWorldMap() throws Exception {
        // the first mission is taken, so the world map opens its node
        MissionManager.missionStates[0] = 1;
        // at the right end the zone is armed, but only standing in it leaves the camp
        runRight("the exit armed", () -> GameCanvas.exitZone.isArmed());
        // Half a second with the zone armed must not leave the camp.
        Thread.sleep(500);
        assertEquals(0, Game.intOf("screenState"));
        runRight("the world map", () -> Game.intOf("screenState") == 1);
    }

    @Test
    public void e_eachWaveStartsOnScreenAndTheStageExitLeadsThroughTheWipeToTheNextStage() throws Exception {
        Game.press(DOWN);
        expect("cursorPoint", 1);
        Game.press(FIRE);
        Game.press(FIRE);
        Game.press(FIRE);
        Game.waitFor("stage 1", () -> GameCanvas.currentStage == 1 && Game.intOf("currentState") == 4
                && Game.intOf("screenState") == 0);
        // the player runs right and beats each wave; a wave never pulls the camera back, and each
        // one after the opening (camera 0, the player still walking in) starts with the player on screen
        int[] cam = {GameCanvas.cameraX, 0};
        runRight("the closing wipe", () -> {
            int x = GameCanvas.cameraX, waves = 0, onScreen = GameCanvas.player.posX - x;
            // The sum of generatorUsed changes exactly when a generator is used, which marks the
            // poll where a wave starts.
            for (int used : (int[]) Game.get("generatorUsed")) {
                waves += used;
            }
            assertTrue("the camera went back from " + cam[0] + " to " + x, x >= cam[0]);
            assertTrue("wave " + waves + " starts with the player at " + onScreen,
                    waves == cam[1] || x == 0 || onScreen >= 0 && onScreen <= 240);
            cam[0] = x;
            cam[1] = waves;
            // Every poll forces each active enemy into state 2, so the run never waits on the
            // enemies.
            for (Enemy e : GameCanvas.enemies) {
                if (e.isActive()) {
                    e.setState(2);
                }
            }
            return (Boolean) Game.get("locked");
        });
        assertEquals(2, GameCanvas.currentStage);
        Game.waitFor("the loading screen", () -> Game.intOf("currentState") == 7);
        Game.waitFor("stage 2", () -> Game.intOf("currentState") == 4);
        expect("screenState", 0);
        // The player enters stage 2 to the left of the screen, at a negative x.
        assertTrue(GameCanvas.player.posX < 0);
    }

    @Test
    public void f_theCameraStopsAtTheSegmentEdgeUntilTheWaveIsCleared() throws Exception {
        Game.noWaves();
        int[] gen = ((int[][]) Game.get("generators"))[0];
        gen[1] = 9; // a running generator that spawns nothing
        gen[0] = 0;
        // the first segment ends at 250: the view stops with its right edge there
        runRight("the player at the segment's end", () -> GameCanvas.player.posX >= 240);
        Thread.sleep(500);
        // The segment ends at 250 and the view is 240 wide, so the camera stops at 10.
        assertEquals(250 - 240, GameCanvas.cameraX);
        gen[0] = -1;
        runRight("the camera to move on", () -> GameCanvas.cameraX > 100);
    }

    @Test
    public void g_endingTheMissionFromTheMenuReturnsToTheMainMenu() throws Exception {
        Game.press(Game.SOFT_LEFT);
        // Four DOWNs from the top select the fifth item.
        for (int i = 0; i < 4; i++) {
            Game.press(DOWN);
        }
        Game.press(FIRE); // Kết thúc
        expect("optionState", 6);
        Game.press(DOWN);
        Game.press(Game.SOFT_RIGHT); // "ko" and back are the same: the menu stays
        expect("optionState", 0);
        // FIRE on the still selected item opens the prompt again, and UP moves to the answer that
        // ends the mission.
        Game.press(FIRE);
        Game.press(UP);
        Game.press(FIRE);
        Game.waitFor("the main menu", () -> Game.intOf("currentState") == 3);
        expect("screenState", 0);
    }
}
