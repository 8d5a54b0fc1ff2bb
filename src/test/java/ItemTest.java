/*
 * Drives one running game through a camp session to check enemy shots, pickups, the revival drop,
 * the two camp people's prompts and a trap. The game is started once in newGameInTheCamp, and
 * every test shares the player p and the static state of GameCanvas. The tests therefore run in
 * name order, each leaving the player where the next one walks from. walkTo moves the player with
 * held keys. Tests then launch items or spawn effects straight into the canvas's shared arrays and
 * wait on their isActive flags. g_ moves the game to stage 1, so it must stay last.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Shots, drops, traps, the revival drop and the camp's two people, in the running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemTest {
    /**
     * The same player instance is read and moved by every test.
     */
    static Fighter p;

    @BeforeClass
    public static void newGameInTheCamp() throws Exception {
        Game.toMainMenu();
        // At most 40 presses, so a menu that never leaves state 3 fails in the wait below instead
        // of looping forever.
        for (int i = 0; i < 40 && Game.intOf("currentState") == 3; i++) {
            Game.press('5'); // "Trò chơi mới", once the menu's slide lets it
        }
        // Both camp people must be active before any test, because the shop and giver tests walk
        // up to them.
        Game.waitFor("the camp", () -> Game.intOf("currentState") == 4 && !GameCanvas.introPlaying
                && GameCanvas.campPeople[0].isActive() && GameCanvas.campPeople[1].isActive());
        p = GameCanvas.player;
    }

    /** Walks the player there with the direction keys (held as a person holds them). */
    static void walkTo(int x, int depth) throws Exception {
        // Moves horizontally first, then in depth. Each hold picks its key by which side the
        // target lies on and stops within 4 pixels across or 2 in depth, so the player need not
        // land exactly. Example: from posX 20 towards 120, '6' is held until posX reaches 116 or
        // more.
        Game.hold(x < p.posX ? '4' : '6', () -> Math.abs(p.posX - x) <= 4);
        Game.hold(depth < p.groundY ? '2' : '8', () -> Math.abs(p.groundY - depth) <= 2);
        // Gives the game loop a moment after the release before callers read positions or blood.
        Thread.sleep(200);
    }

    @Test
    public void a_enemyShotHitsThePlayer() throws Exception {
        // Depth 265 matches the arrow's depth below, so the player stands in its lane.
        walkTo(60, 265);
        int hp = p.getBlood();
        Item arrow = GameCanvas.shots[3];
        // The arrow starts at x 160, right of the player at 60. b_ launches a shot in the same
        // lane with 0 in place of this last 1 and expects no damage.
        arrow.launch(3, 2, 0, 160, 0, 265, 13, 0, 0, 0, 1); // an arrow flying left, as Enemy fires it
        // The shot ends either by hitting or by leaving the view, so the blood check tells which
        // happened.
        Game.waitFor("the arrow to reach the player", () -> !arrow.isActive());
        assertTrue(p.getBlood() < hp);
    }

    @Test
    public void b_shotInAnotherLaneOrFriendlyMisses() throws Exception {
        walkTo(60, 265);
        int hp = p.getBlood();
        // Depth 240 differs from the player's 265, so this shot passes in another lane.
        GameCanvas.shots[4].launch(4, 1, 0, 160, 0, 240, 5, 0, 0, 0, 1);
        GameCanvas.shots[5].launch(5, 1, 0, 160, 0, 265, 5, 0, 0, 0, 0);
        // Both shots must be gone before blood is compared, or a late hit could land after the
        // check.
        Game.waitFor("both shots to leave the view", () -> !GameCanvas.shots[4].isActive() && !GameCanvas.shots[5].isActive());
        assertEquals(hp, p.getBlood());
    }

    @Test
    public void c_dropsArePickedUpByWalkingOverThem() throws Exception {
        // Holds the type and argument of the last type-1 task event; -1 means none has arrived.
        int[] event = {-1, -1};
        MissionManager old = GameCanvas.missionManager;
        // The stub replaces the shared manager so the pickup's task event can be seen. The finally
        // block restores the real one for later tests.
        GameCanvas.missionManager = new MissionManager() {
            void onTaskEvent(int e, int arg) {
                if (e == 1) {
                    event[0] = e;
                    event[1] = arg;
                }
            }
        };
        try {
            // From x 20, every drop (x 120 to 180) starts out of pickup reach.
            walkTo(20, 265);
            // Known starting values let each pickup be compared exactly with Effect.values.
            p.gold = 0;
            p.setBlood(p.getMaxBlood() - 10);
            p.setDander(0);
            Effect[] fx = GameCanvas.drops;
            fx[0].spawn(0, 0, 120, -30, 265); // gold, dropped from a dying enemy
            fx[1].spawn(1, 1, 140, 0, 265); // HP
            fx[2].spawn(2, 4, 160, 0, 265); // MP
            fx[3].spawn(3, 2, 180, 0, 265); // mission item
            Thread.sleep(500);
            // Only the first and last drops are checked.
            assertTrue("nothing is picked up from afar", fx[0].isActive() && fx[3].isActive());
            for (int i = 0; i < 4; i++) {
                Effect e = fx[i];
                // The player walks onto each drop in turn, at x 120, 140, 160 and 180.
                walkTo(120 + 20 * i, 265);
                Game.waitFor("the pickup", () -> !e.isActive());
            }
            assertEquals(Effect.values[0], p.gold);
            assertEquals("HP stops at the maximum", p.getMaxBlood(), p.getBlood());
            assertEquals(Effect.values[4], p.getDander());
            // The argument matches the mission item's second spawn argument, 2.
            assertEquals(2, event[1]);
        } finally {
            GameCanvas.missionManager = old;
        }
    }

    @Test
    public void d_revivalDropBringsThePlayerBack() throws Exception {
        walkTo(40, 270);
        // The life count and depth are kept to check the death and the respawn spot.
        int lives = GameCanvas.lives, depth = p.groundY;
        // With one blood left, the arrow's hit is fatal.
        p.setBlood(1);
        GameCanvas.shots[3].launch(3, 2, 0, 140, 0, depth, 13, 0, 0, 0, 1);
        Game.waitFor("the death to spend a life", () -> GameCanvas.lives == lives - 1);
        // After the death, slot 0 of shots is read as the revival drop. Its x is taken before it
        // lands.
        Item drop = GameCanvas.shots[0];
        int x = drop.posX;
        // Blood stays at 0 until the drop lands.
        assertEquals(0, p.getBlood());
        Game.waitFor("the drop to land", () -> !drop.isActive());
        assertEquals(p.getMaxBlood(), p.getBlood());
        assertEquals(x, p.posX);
        assertEquals(depth, p.groundY);
    }

    @Test
    public void e_shopkeeperOpensTheShop() throws Exception {
        // At x 20 the player is out of the shopkeeper's reach, so no prompt shows yet.
        walkTo(20, 265);
        assertFalse(GameCanvas.nearShopkeeper);
        walkTo(190, 240);
        Game.waitFor("the shop prompt", () -> GameCanvas.nearShopkeeper);
        Game.press('5');
        Game.waitFor("the shop", () -> GameCanvas.shopOpen);
        // '6' moves to row 1 and '4' back to row 0.
        Game.press('6');
        assertEquals(1, Game.intOf("boardRow"));
        Game.press('4');
        assertEquals(0, Game.intOf("boardRow"));
        MissionManager.setMessageIndex(1); // a second column is open after the first mission
        // Gives the game a frame to see the new message index before the column key is pressed.
        Thread.sleep(150);
        Game.press('8');
        assertEquals(1, Game.intOf("boardCol"));
        Game.press('2');
        assertEquals(0, Game.intOf("boardCol"));
        // The index is restored so later tests see only the first column.
        MissionManager.setMessageIndex(0);

        // 100 gold is too little for row 0, column 0, so the two presses only set the message.
        p.gold = 100;
        Game.press('5');
        Game.press('5');
        assertEquals("Vàng chưa đủ", Game.get("shopMessage"));
        // The purchase costs 1000: 1500 leaves 500, and armour rises by 5.
        p.gold = 1500;
        int power = p.getArmour();
        Game.press('5');
        Game.press('5');
        assertEquals(500, p.gold);
        assertEquals(power + 5, p.getArmour());
        assertEquals(0, ((int[][]) Game.get("ownedUpgrades"))[0][0]);
        // Buying the owned item again shows the message and leaves the gold unchanged.
        Game.press('5');
        Game.press('5');
        assertEquals("Đã trang bị vật phẩm", Game.get("shopMessage"));
        assertEquals(500, p.gold);
        Game.press(Game.SOFT_RIGHT);
        assertFalse(GameCanvas.shopOpen);
    }

    @Test
    public void f_missionGiverStartsTheDialogue() throws Exception {
        // The mission giver stands near (100, 240), the shopkeeper near (190, 240).
        walkTo(100, 240);
        Game.waitFor("the talk prompt", () -> GameCanvas.nearGiver);
        assertFalse("the shop prompt is the other person's", GameCanvas.nearShopkeeper);
        // Walking away and back checks that the prompt clears and returns.
        walkTo(20, 265);
        Game.waitFor("the prompt to go", () -> !GameCanvas.nearGiver);
        walkTo(100, 240);
        Game.waitFor("the talk prompt", () -> GameCanvas.nearGiver);
        Game.press('5');
        Game.waitFor("the dialogue", () -> GameCanvas.dialogueShown);
        // Several frames pass in the dialogue before the prompt is checked again.
        Thread.sleep(300);
        assertFalse("no new prompt while talking", GameCanvas.nearGiver);
        // The flag is cleared directly so the player is not left in the dialogue.
        GameCanvas.dialogueShown = false;
    }

    @Test
    public void g_trapHurtsInReach() throws Exception {
        GameCanvas.currentStage = 1; // as advanceMission(1) enters the first stage
        // Entering state 4 again loads the stage that currentStage names.
        GameCanvas.changeState(4);
        Game.waitFor("stage 1 and its first trap", () -> Game.intOf("currentState") == 4
                && GameCanvas.traps[0].isActive());
        // With no waves, only the trap can change blood.
        Game.noWaves();
        walkTo(100, 265);
        int hp = p.getBlood();
        Thread.sleep(300);
        assertEquals("out of reach", hp, p.getBlood());
        // At x 160 the player is inside the trap's reach, which x 100 was not.
        walkTo(160, 265);
        Game.waitFor("the trap to hurt", () -> p.getBlood() < hp);
    }
}
