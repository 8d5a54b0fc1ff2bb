import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertTrue;

/**
 * Boots the real FightMIDlet once per test JVM through MicroEmulator's Headless host and drives it
 * through its keys. State is read from the running game.
 */
final class Game {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Game() {
    }

    static GameCanvas boot() throws Exception {
        if (FightMIDlet.canvas == null) {
            org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory",
                    "--resizableDevice", "240", "320", "FightMIDlet"});
        }
        waitFor("the canvas", () -> FightMIDlet.canvas != null);
        return FightMIDlet.canvas;
    }

    /** Boots if needed and brings the game to the main menu. */
    static GameCanvas toMainMenu() throws Exception {
        GameCanvas c = boot();
        waitFor("the title or the menu", () -> intOf("currentState") == 1 || intOf("currentState") == 3);
        if (intOf("currentState") == 1) {
            press(SOFT_LEFT);
        }
        waitFor("the main menu", () -> intOf("currentState") == 3 && intOf("menuState") == 0);
        return c;
    }

    static void press(int key) throws Exception {
        call("keyPressed", key);
        Thread.sleep(120);
        call("keyReleased", key);
        Thread.sleep(120);
    }

    private static void call(String name, int key) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        m.invoke(FightMIDlet.canvas, key);
    }

    static Object get(String field) {
        try {
            Field f = GameCanvas.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(FightMIDlet.canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int intOf(String field) {
        return ((Number) get(field)).intValue();
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (check.ok()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("timed out waiting for " + what, check.ok());
    }
}
