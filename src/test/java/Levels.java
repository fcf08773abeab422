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

    /** Uses the way out: the results (gameMode 11), whose steps 5 passes, until World leaves play. */
    static void finish() throws Exception {
        use(Player.DOWN, EXIT);
        waitMode(11);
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
        while (Player.number("currentLevel") != level || Player.number("lives") != 1 || !Boolean.TRUE.equals(Player.field("finished"))) {
            assertNull(Player.field("lastError"));
            assertTrue("level " + level + " not loaded", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        Player.press(Player.FIVE);
        Player.waitState(16);
    }
}
