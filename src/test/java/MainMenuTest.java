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
    static final int LEFT = '4', RIGHT = '6', UP = '2', DOWN = '8', FIRE = '5';

    /** Main menu painted once (it lays out the items), cursor moved item by item to the given item. */
    static void pickable(int item) throws Exception {
        Game.toMainMenu();
        Game.waitFor("the menu painted", () -> target(7) != 0);
        for (int i = 0; i < 10 && Game.intOf("menuIndex") != item; i++) {
            press(item == 0 ? RIGHT : LEFT);
            settled();
        }
        assertEquals(item, Game.intOf("menuIndex"));
    }

    /** Holds the key until a frame takes it (Game.press may let go first on a busy machine). */
    static void press(int key) throws Exception {
        Method down = GameCanvas.class.getDeclaredMethod("keyPressed", int.class);
        Method up = GameCanvas.class.getDeclaredMethod("keyReleased", int.class);
        down.setAccessible(true);
        up.setAccessible(true);
        down.invoke(FightMIDlet.canvas, key);
        long end = System.currentTimeMillis() + 3000;
        while (Game.intOf("pressedKey") != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        up.invoke(FightMIDlet.canvas, key);
        Thread.sleep(60);
    }

    static void settled() throws Exception {
        Game.waitFor("the slide", () -> !(Boolean) Game.get("canScroll") && !(Boolean) Game.get("canSelect"));
    }

    static int target(int i) {
        return ((int[]) Game.get("classTable"))[i];
    }

    /** Paints the current screen into an image, as the display does. */
    static void paint() throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
        m.setAccessible(true);
        m.invoke(FightMIDlet.canvas, Image.createImage(240, 320).getGraphics());
    }

    static Player music() {
        return ((Player[]) Game.get("players"))[0];
    }

    /** Ends the old game's loop (if still running) and boots a fresh MIDlet. */
    static void reboot() throws Exception {
        Field f = GameCanvas.class.getDeclaredField("running");
        f.setAccessible(true);
        f.set(null, false);
        Object old = FightMIDlet.midlet;
        Game.waitFor("the old MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != old);
        FightMIDlet.canvas = null;
        Game.boot();
    }

    @Test
    public void a_leftRightSlideAndWrap() throws Exception {
        pickable(0);
        press(LEFT);
        assertEquals(1, Game.intOf("menuIndex"));
        int mid = Game.intOf("classCount");
        assertTrue("slides, not jumps: " + mid, mid < 0 && mid > -240);
        settled();
        assertEquals(-240, Game.intOf("classCount"));
        press(RIGHT);
        settled();
        assertEquals(0, Game.intOf("menuIndex"));
        assertEquals(0, Game.intOf("classCount"));
        // right from the first item wraps round to the last (Thoát) through the copy at 7
        press(RIGHT);
        settled();
        assertEquals(6, Game.intOf("menuIndex"));
        assertEquals(target(6), Game.intOf("classCount"));
        press(LEFT);
        settled();
        assertEquals(7, Game.intOf("menuIndex"));
        // left from the copy of the first item goes on to the second
        press(LEFT);
        settled();
        assertEquals(1, Game.intOf("menuIndex"));
        assertEquals(-240, Game.intOf("classCount"));
        press(RIGHT);
        settled();
    }

    @Test
    public void b_continueWithoutSaveStaysInTheMenu() throws Exception {
        pickable(1);
        press(FIRE);
        Game.waitFor("no record", () -> !(Boolean) Game.get("canConfirm"));
        assertEquals(3, Game.intOf("currentState"));
        assertEquals(0, Game.intOf("menuState"));
        press(RIGHT);
        settled();
        assertTrue((Boolean) Game.get("canConfirm"));
    }

    @Test
    public void c_musicScreenSwitchesThePlayer() throws Exception {
        pickable(3);
        press(Game.SOFT_LEFT);
        Game.waitFor("the music screen", () -> Game.intOf("menuState") == 3);
        press(RIGHT);
        Game.waitFor("music off", () -> music().getState() != Player.STARTED);
        assertEquals(1, Game.intOf("musicOption"));
        assertFalse(((boolean[]) Game.get("musicPlaying"))[0]);
        press(LEFT);
        Game.waitFor("music on", () -> music().getState() == Player.STARTED);
        assertEquals(0, Game.intOf("musicOption"));
        press(Game.SOFT_RIGHT);
        Game.waitFor("back", () -> Game.intOf("menuState") == 0);
    }

    @Test
    public void d_helpPages() throws Exception {
        pickable(4);
        press(FIRE);
        Game.waitFor("the help screen", () -> Game.intOf("menuState") == 4);
        assertEquals(0, Game.intOf("helpIndex"));
        press(DOWN);
        Game.waitFor("page 2", () -> Game.intOf("helpIndex") == 1);
        paint();
        press(DOWN);
        assertEquals(1, Game.intOf("helpIndex"));
        press(UP);
        Game.waitFor("page 1", () -> Game.intOf("helpIndex") == 0);
        press(Game.SOFT_RIGHT);
        Game.waitFor("back", () -> Game.intOf("menuState") == 0);
    }

    @Test
    public void e_aboutTabsOpen() throws Exception {
        pickable(5);
        press(Game.SOFT_LEFT);
        Game.waitFor("the credits screen", () -> Game.intOf("menuState") == 5);
        assertNotNull(Game.get("creditLines"));
        paint();
        press(DOWN);
        Game.waitFor("tab 2", () -> Game.intOf("creditTab") == 1);
        paint();
        press(UP);
        Game.waitFor("tab 1", () -> Game.intOf("creditTab") == 0);
        press(Game.SOFT_RIGHT);
        Game.waitFor("back", () -> Game.intOf("menuState") == 0);
    }

    @Test
    public void f_pauseAndResume() throws Exception {
        pickable(0);
        Display display = Display.getDisplay(FightMIDlet.midlet);
        display.setCurrent(new Form("call"));
        Game.waitFor("the pause", () -> Game.intOf("currentState") == 8);
        assertEquals(3, Game.intOf("playingTrack"));
        Game.waitFor("music stopped", () -> music().getState() != Player.STARTED);
        display.setCurrent(FightMIDlet.canvas);
        press(Game.SOFT_RIGHT);
        Game.waitFor("the menu again", () -> Game.intOf("currentState") == 3);
        Game.waitFor("music again", () -> music().getState() == Player.STARTED);
    }

    @Test
    public void g_continueLoadsTheSave() throws Exception {
        pickable(1);
        Field lives = GameCanvas.class.getDeclaredField("lives");
        lives.setAccessible(true);
        lives.set(null, 7);
        Method save = GameCanvas.class.getDeclaredMethod("saveGame");
        save.setAccessible(true);
        assertTrue((Boolean) save.invoke(null));
        lives.set(null, 2);
        press(FIRE);
        Game.waitFor("the stage", () -> Game.intOf("currentState") == 4);
        assertEquals(7, Game.intOf("lives"));
        assertEquals(1, Game.intOf("screenState"));
        assertFalse((Boolean) Game.get("initialized2"));
        reboot();
    }

    @Test
    public void h_newGameLoads() throws Exception {
        pickable(0);
        press(Game.SOFT_LEFT);
        Game.waitFor("the loading screen", () -> Game.intOf("currentState") == 7);
        assertNotNull(Game.get("loadingLines"));
        paint();
        Game.waitFor("the bar to grow", () -> Game.intOf("loadProgress") > 10);
        Game.waitFor("the stage", () -> Game.intOf("currentState") == 4);
        assertTrue((Boolean) Game.get("initialized2"));
        reboot();
    }

    @Test
    public void i_onlineRequestsThePortalAndEnds() throws Exception {
        pickable(2);
        press(FIRE);
        Game.waitFor("the loop to end", () -> !(Boolean) Game.get("running"));
        Game.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != FightMIDlet.midlet);
        reboot();
    }

    @Test
    public void j_exitAsksThenEnds() throws Exception {
        pickable(0);
        press(RIGHT);
        settled();
        press(FIRE);
        Game.waitFor("the confirm", () -> Game.intOf("menuState") == 6);
        press(Game.SOFT_RIGHT);
        Game.waitFor("back", () -> Game.intOf("menuState") == 0);
        press(FIRE);
        Game.waitFor("the confirm", () -> Game.intOf("menuState") == 6);
        press(Game.SOFT_LEFT);
        Game.waitFor("the loop to end", () -> !(Boolean) Game.get("running"));
        Game.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != FightMIDlet.midlet);
    }
}
