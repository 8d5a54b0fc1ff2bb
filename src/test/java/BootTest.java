/*
 * Boots the game and waits for the title (state 1). It checks that the left soft key leads to the
 * main menu (state 3, menu state 0) and that the title's music player gets closed. It also checks
 * that the main menu's first background image and first menu label are in place.
 */
import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class BootTest {
    @Test
    public void titleSoftKeyLeadsToTheMainMenu() throws Exception {
        Game.boot();
        Game.waitFor("the title", () -> Game.intOf("currentState") == 1);
        // Read before the key press, so the later check follows the title's own player whatever
        // this static field holds afterwards.
        Field f = GameUtils.class.getDeclaredField("musicPlayer");
        f.setAccessible(true);
        Player title = (Player) f.get(null);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("the main menu", () -> Game.intOf("currentState") == 3);
        assertEquals(0, Game.intOf("menuState"));
        Game.waitFor("the title's music let go", () -> title.getState() == Player.CLOSED);
        // the rolling logo freed its own images, not the main menu's
        assertNotNull(((Object[]) Game.get("backgroundImages"))[0]);
        assertEquals("Trò chơi mới", GameUtils.menuItems[0]);
    }
}
