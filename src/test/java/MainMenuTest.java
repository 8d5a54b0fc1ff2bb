/*
 * Checks each main-menu item by pressing the game's own keys and reading GameCanvas fields through
 * Game's reflective helpers. pickable returns to the menu, waits until a paint has filled
 * menuSlideTargets, then steps the cursor until menuIndex matches, waiting out each slide. Items 0
 * to 6 are real, and index 7 is a copy of item 0 used for wrapping. The tests run in name order.
 * g_, h_ and i_ end or replace the running MIDlet and call reboot to start a fresh one, while j_,
 * the last, leaves it ended.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Every main-menu item, picked through the keys of the running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    /**
     * Keypad characters serve as the direction and fire keys.
     */
    static final int LEFT = '4', RIGHT = '6', UP = '2', DOWN = '8', FIRE = '5';

    /** Main menu painted once (it lays out the items), cursor moved item by item to the given item. */
    static void pickable(int item) throws Exception {
        Game.toMainMenu();
        // A nonzero target(7) shows that a paint has laid out the slide positions.
        Game.waitFor("the menu painted", () -> target(7) != 0);
        // Presses right only to reach item 0, left otherwise. The ten-press bound makes an
        // unreachable item fail the assert below instead of looping.
        for (int i = 0; i < 10 && Game.intOf("menuIndex") != item; i++) {
            Game.press(item == 0 ? RIGHT : LEFT);
            // Each press waits for its slide, since a press during a slide may be dropped.
            settled();
        }
        assertEquals(item, Game.intOf("menuIndex"));
    }

    static void settled() throws Exception {
        Game.waitFor("the slide", () -> !(Boolean) Game.get("slidingLeft") && !(Boolean) Game.get("slidingRight"));
    }

    static int target(int i) {
        // Each entry is the slide offset that brings its item into view, from 0 for item 0 to -240
        // for item 1.
        return ((int[]) Game.get("menuSlideTargets"))[i];
    }

    /** Paints the current screen into an image, as the display does. */
    static void paint() throws Exception {
        // paint is not public from here, so it is invoked reflectively onto a 240 by 320 image to
        // run the drawing code of the screen just entered.
        Method m = GameCanvas.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
        m.setAccessible(true);
        m.invoke(FightMIDlet.canvas, Image.createImage(240, 320).getGraphics());
    }

    static Player music() {
        return ((Player[]) Game.get("players"))[0];
    }

    /** Ends the old game's loop (if still running) and boots a fresh MIDlet. */
    static void reboot() throws Exception {
        // Clearing the static running flag stops the game loop.
        Field f = GameCanvas.class.getDeclaredField("running");
        f.setAccessible(true);
        f.set(null, false);
        Object old = FightMIDlet.midlet;
        // Booting waits until the old MIDlet is no longer current. The canvas reference is also
        // cleared, so the new boot does not find the old canvas.
        Game.waitFor("the old MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != old);
        FightMIDlet.canvas = null;
        Game.boot();
    }

    @Test
    public void a_leftRightSlideAndWrap() throws Exception {
        pickable(0);
        Game.press(LEFT);
        assertEquals(1, Game.intOf("menuIndex"));
        // Read mid-slide: an offset strictly between 0 and -240 shows the menu moves frame by
        // frame instead of jumping.
        int mid = Game.intOf("menuSlideX");
        assertTrue("slides, not jumps: " + mid, mid < 0 && mid > -240);
        settled();
        assertEquals(-240, Game.intOf("menuSlideX"));
        Game.press(RIGHT);
        settled();
        assertEquals(0, Game.intOf("menuIndex"));
        assertEquals(0, Game.intOf("menuSlideX"));
        // right from the first item wraps round to the last (Thoát) through the copy at 7
        Game.press(RIGHT);
        settled();
        assertEquals(6, Game.intOf("menuIndex"));
        assertEquals(target(6), Game.intOf("menuSlideX"));
        Game.press(LEFT);
        settled();
        // Left from item 6 lands on the copy at 7, not straight on 0.
        assertEquals(7, Game.intOf("menuIndex"));
        // left from the copy of the first item goes on to the second
        Game.press(LEFT);
        settled();
        // From the copy, left reaches item 1 at the same -240 offset as from item 0.
        assertEquals(1, Game.intOf("menuIndex"));
        assertEquals(-240, Game.intOf("menuSlideX"));
        // Returns to item 0, so the next test starts where this one did.
        Game.press(RIGHT);
        settled();
    }

    @Test
    public void b_continueWithoutSaveStaysInTheMenu() throws Exception {
        pickable(1);
        // No save exists yet, so loading fails and the state stays at the menu, 3.
        Game.press(FIRE);
        Game.waitFor("no record", () -> !(Boolean) Game.get("loadOk"));
        assertEquals(3, Game.intOf("currentState"));
        assertEquals(0, Game.intOf("menuState"));
        // Moving the cursor resets loadOk to true.
        Game.press(RIGHT);
        settled();
        assertTrue((Boolean) Game.get("loadOk"));
    }

    @Test
    public void c_musicScreenSwitchesThePlayer() throws Exception {
        pickable(3);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("the music screen", () -> Game.intOf("menuState") == 3);
        // Right selects option 1 and stops the first player; left selects option 0 and starts it
        // again.
        Game.press(RIGHT);
        Game.waitFor("music off", () -> music().getState() != Player.STARTED);
        assertEquals(1, Game.intOf("musicOption"));
        assertFalse(((boolean[]) Game.get("musicPlaying"))[0]);
        Game.press(LEFT);
        Game.waitFor("music on", () -> music().getState() == Player.STARTED);
        assertEquals(0, Game.intOf("musicOption"));
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor("back", () -> Game.intOf("menuState") == 0);
    }

    @Test
    public void d_helpPages() throws Exception {
        pickable(4);
        Game.press(FIRE);
        Game.waitFor("the help screen", () -> Game.intOf("menuState") == 4);
        assertEquals(0, Game.intOf("helpIndex"));
        Game.press(DOWN);
        Game.waitFor("page 2", () -> Game.intOf("helpIndex") == 1);
        paint();
        // A second down keeps index 1, so the help has two pages.
        Game.press(DOWN);
        assertEquals(1, Game.intOf("helpIndex"));
        Game.press(UP);
        Game.waitFor("page 1", () -> Game.intOf("helpIndex") == 0);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor("back", () -> Game.intOf("menuState") == 0);
    }

    @Test
    public void e_aboutTabsOpen() throws Exception {
        pickable(5);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("the credits screen", () -> Game.intOf("menuState") == 5);
        assertNotNull(Game.get("creditLines"));
        paint();
        Game.press(DOWN);
        Game.waitFor("tab 2", () -> Game.intOf("creditTab") == 1);
        paint();
        Game.press(UP);
        Game.waitFor("tab 1", () -> Game.intOf("creditTab") == 0);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor("back", () -> Game.intOf("menuState") == 0);
    }

    @Test
    public void f_pauseAndResume() throws Exception {
        pickable(0);
        // Showing another displayable hides the canvas. The game pauses into state 8 and remembers
        // the menu state 3 in pausedState.
        Display display = Display.getDisplay(FightMIDlet.midlet);
        display.setCurrent(new Form("call"));
        Game.waitFor("the pause", () -> Game.intOf("currentState") == 8);
        assertEquals(3, Game.intOf("pausedState"));
        Game.waitFor("music stopped", () -> music().getState() != Player.STARTED);
        // After the canvas is shown again, soft-right resumes the menu and its music.
        display.setCurrent(FightMIDlet.canvas);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor("the menu again", () -> Game.intOf("currentState") == 3);
        Game.waitFor("music again", () -> music().getState() == Player.STARTED);
    }

    @Test
    public void g_continueLoadsTheSave() throws Exception {
        pickable(1);
        Field lives = GameCanvas.class.getDeclaredField("lives");
        lives.setAccessible(true);
        // Lives are set to 7 and saved, then to 2, so only a successful load can bring back 7.
        lives.set(null, 7);
        Method save = GameCanvas.class.getDeclaredMethod("saveGame");
        save.setAccessible(true);
        assertTrue((Boolean) save.invoke(null));
        lives.set(null, 2);
        Game.press(FIRE);
        Game.waitFor("the stage", () -> Game.intOf("currentState") == 4);
        assertEquals(7, Game.intOf("lives"));
        // Continue lands on screen 1, where leaving the camp also lands, and without the intro.
        assertEquals(1, Game.intOf("screenState"));
        assertFalse((Boolean) Game.get("introPlaying"));
        // The loaded game is replaced by a fresh boot, so the next test starts from a new MIDlet.
        reboot();
    }

    @Test
    public void h_newGameLoads() throws Exception {
        pickable(0);
        // On item 0, soft-left starts a new game through the loading state 7.
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("the loading screen", () -> Game.intOf("currentState") == 7);
        assertNotNull(Game.get("loadingLines"));
        paint();
        Game.waitFor("the bar to grow", () -> Game.intOf("loadProgress") > 10);
        Game.waitFor("the stage", () -> Game.intOf("currentState") == 4);
        // Unlike continue, a new game plays the intro.
        assertTrue((Boolean) Game.get("introPlaying"));
        reboot();
    }

    @Test
    public void i_onlineRequestsThePortalAndEnds() throws Exception {
        pickable(2);
        // Fire on item 2 ends the loop and the MIDlet, so a reboot follows.
        Game.press(FIRE);
        Game.waitFor("the loop to end", () -> !(Boolean) Game.get("running"));
        Game.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != FightMIDlet.midlet);
        reboot();
    }

    @Test
    public void j_exitAsksThenEnds() throws Exception {
        pickable(0);
        // Right from item 0 wraps to item 6, the exit.
        Game.press(RIGHT);
        settled();
        Game.press(FIRE);
        Game.waitFor("the confirm", () -> Game.intOf("menuState") == 6);
        // Soft-right cancels the confirm and soft-left accepts it.
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor("back", () -> Game.intOf("menuState") == 0);
        Game.press(FIRE);
        Game.waitFor("the confirm", () -> Game.intOf("menuState") == 6);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("the loop to end", () -> !(Boolean) Game.get("running"));
        Game.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != FightMIDlet.midlet);
    }
}
