import java.lang.reflect.Method;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** GameMenu (the play screen's soft-key label) and GameRenderer (raw key codes) in the real game. */
public class OverlayTest {
    /**
     * Colour of the soft-key label's pixels, searched in the 60 x 32 area at the bottom left, from
     * y 270.
     */
    private static final int LABEL = 0xc8b860;

    /** Starts a new game from the main menu and waits until the player has control. */
    private static void toPlay() throws Exception {
        Game.toMainMenu();
        Game.press('5');
        // Gives up after 60 s, and the assert below then fails.
        long end = System.currentTimeMillis() + 60000;
        while (!inPlay() && System.currentTimeMillis() < end) {
            frame(); // the headless host paints nothing itself, and the opening wipe moves per paint
            Thread.sleep(100);
        }
        assertTrue("timed out waiting for play", inPlay());
    }

    // the player has control and the opening wipe is over
    private static boolean inPlay() {
        return Game.intOf("currentState") == 4 && Game.intOf("screenState") == 0 && !GameCanvas.introPlaying
                && !((Boolean) Game.get("exitRequested"));
    }

    /** Paints one whole frame of the running game into an image. */
    private static Image frame() throws Exception {
        Image img = Image.createImage(240, 320);
        Method paint = GameCanvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(FightMIDlet.canvas, img.getGraphics());
        return img;
    }

    private static int count(Image img, int x, int y, int w, int h, int rgb) {
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, x, y, w, h);
        int n = 0;
        for (int p : px) {
            // getRGB returns ARGB, so the alpha byte is masked off before comparing.
            if ((p & 0xffffff) == rgb) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void playLabelsTheSoftKeyThatOpensTheMenu() throws Exception {
        toPlay();
        assertTrue("no menu label in play", count(frame(), 0, 270, 60, 32, LABEL) > 0);
        // in the shop the left soft key buys, so the label goes
        GameCanvas.shopOpen = true;
        try {
            // Reset in finally, so the shop flag does not leak into the rest of the test.
            assertEquals(0, count(frame(), 0, 270, 60, 32, LABEL));
        } finally {
            GameCanvas.shopOpen = false;
        }
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("the game menu", () -> Game.intOf("screenState") == 2);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor("play again", () -> Game.intOf("screenState") == 0);
    }

    @Test
    public void aKeyWithNoActionShowsItsCodeOverTheScreen() throws Exception {
        Game.boot(); // any screen: title, menu or play
        Game.waitFor("a screen past the splash", () -> Game.intOf("currentState") != 0);
        // The key code is drawn in white in the top-right 60 x 25 area. Nothing white may be there
        // before the press.
        assertEquals(0, count(frame(), 180, 0, 60, 25, 0xffffff));
        // 'a' has no action.
        Game.press('a');
        assertTrue("the code of a key without action is not shown", count(frame(), 180, 0, 60, 25, 0xffffff) > 0);
        // a game key (0 has an action) takes it away
        Game.press('0');
        assertEquals(0, count(frame(), 180, 0, 60, 25, 0xffffff));
    }
}
