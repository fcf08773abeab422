/*
 * Plays the levels' jobs for the tests, on top of Player: walks the player to an actor of the room
 * and uses it, ends a level through its way out and its results, and follows World into the next
 * level's play.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

class Levels {
    /** Id of the way out that every level has, below the player. */
    static final int EXIT = 9;

    /** Walks with key until actor id is in reach, then uses it with 5. */
    static void use(int key, final int id) throws Exception {
        Player.holdUntil(key, () -> Actor.selectedId == id);
        Player.press(Player.FIVE);
    }

    /** Waits (at most 10 s) until World's gameMode is mode. */
    static void waitMode(int mode) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (Player.number("gameMode") != mode) {
            assertNull(Player.field("lastError"));
            assertTrue("gameMode " + Player.number("gameMode") + " instead of " + mode, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Walks left to the way out's column, then down to it, uses it: the results (gameMode 11). */
    static void exit() throws Exception {
        final Actor player = (Actor) Player.field("playerUnit");
        if (player.x >> 8 > 44) {
            Player.holdUntil(Player.LEFT, () -> player.x >> 8 <= 44);
        }
        use(Player.DOWN, EXIT);
        waitMode(11);
    }

    /**
     * Uses the way out (unless the results are on already): the results (gameMode 11), whose steps
     * 5 passes, until World leaves play.
     */
    static void finish() throws Exception {
        if (Player.number("gameMode") != 11) {
            exit();
        }
        long end = System.currentTimeMillis() + 20000;
        while (Integer.valueOf(16).equals(Player.field("currentState"))) {
            assertNull(Player.field("lastError"));
            assertTrue("still in play", System.currentTimeMillis() < end);
            Player.press(Player.FIVE);
        }
    }

    /** After finish: the next level loads behind its briefing, and 5 starts its play. */
    static void play(int level) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (Player.number("currentLevel") != level || Player.number("loaderPhase") != 1 || !Boolean.TRUE.equals(Player.field("finished"))) {
            assertNull(Player.field("lastError"));
            assertTrue("level " + level + " not loaded", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        Player.press(Player.FIVE);
        Player.waitState(16);
    }

    /** From play: the pause menu's Main menu, and yes, back to the main menu. */
    static void quit() throws Exception {
        Player.press(Player.BACK);
        Player.waitState(12);
        while (((int[]) Player.field("listEntryIds"))[Player.number("selectedIndex")] != 28) {
            Player.press(Player.DOWN);
        }
        Player.press(Player.FIVE);
        Player.waitDialog(55);
        Player.press(Player.UP);
        Player.press(Player.FIVE);
        Player.waitState(6);
    }

    /**
     * From the main menu: its cheat 6 6 7 7 3 3 (every level open, the choice of a level inside a
     * chapter), Select level, chapter row (LEFT from the first wraps to the last), its level
     * index, the first difficulty, into the level's play.
     */
    static void select(int row, int index, int level) throws Exception {
        Player.start();
        Player.waitState(6);
        if (!Boolean.TRUE.equals(Player.field("inSubMenu"))) {
            for (int key : new int[] { 54, 54, 55, 55, 51, 51 }) {
                Player.press(key);
            }
        }
        Player.choose(Player.number("listLength") - 6);
        Player.waitState(7);
        for (int i = 0; i < row; i++) {
            Player.press(Player.RIGHT);
        }
        for (int i = 0; i < index; i++) {
            Player.press(Player.DOWN);
        }
        Player.press(Player.FIVE);
        Player.waitDialog(41);
        Player.press(Player.FIVE);
        play(level);
    }

    /** World's field (a text it shows) holds level text id (as getString gives it, upper case). */
    static boolean shows(String field, int id) throws Exception {
        return Player.text(id).equals(String.valueOf(Player.field(field)).toUpperCase());
    }
}
