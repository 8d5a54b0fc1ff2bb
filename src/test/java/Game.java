import java.lang.reflect.Field;

import static org.junit.Assert.assertTrue;

/**
 * Boots the real FightMIDlet once per test JVM through MicroEmulator's Headless host and drives it
 * through its keys. State is read from the running game.
 */
final class Game {
    /**
     * The key codes this canvas takes for the left and right soft keys.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Game() {
    }

    static GameCanvas boot() throws Exception {
        // Boots once per JVM, on a 240 by 320 device whose record stores live in memory only.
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

    /** Presses a key and lets go once a frame has taken it: a quicker release can fall between two frames. */
    static void press(int key) throws Exception {
        down(key);
        long end = System.currentTimeMillis() + 5000;
        // Waits until a frame has taken the key and cleared it to 0, at most 5 s.
        while (intOf("pressedKey") != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        up(key);
        Thread.sleep(60);
    }

    /** Holds a key down, as a person does, until the check holds. */
    static void hold(int key, Check done) throws Exception {
        // No key is pressed if the check already holds.
        if (!done.ok()) {
            down(key);
            try {
                waitFor("the held key", done);
            } finally {
                up(key);
            }
        }
    }

    static void down(int key) {
        FightMIDlet.canvas.keyPressed(key);
    }

    static void up(int key) {
        FightMIDlet.canvas.keyReleased(key);
    }

    static Object get(String field) {
        try {
            Field f = GameCanvas.class.getDeclaredField(field);
            f.setAccessible(true);
            // Reading a static field ignores the canvas argument.
            return f.get(FightMIDlet.canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int intOf(String field) {
        return ((Number) get(field)).intValue();
    }

    /** Switches off the stage's own enemy waves (each record fires once a level) and clears a started one. */
    static void noWaves() throws Exception {
        // Marks every wave record used so none fires again this level.
        java.util.Arrays.fill((int[]) get("generatorUsed"), 1);
        // twice: a generator the game thread was running may still spawn one enemy in between
        for (int n = 0; n < 2; n++) {
            GameCanvas.clearTrapSlots();
            for (int i = 0; i < GameCanvas.enemies.length; i++) {
                GameCanvas.enemies[i].slotId = -1;
            }
            Thread.sleep(200);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        // Gives up after 20 s, polling every 50 ms.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (check.ok()) {
                return;
            }
            Thread.sleep(50);
        }
        // One last check, so a condition met at the deadline passes and a failure names the wait.
        assertTrue("timed out waiting for " + what, check.ok());
    }
}
