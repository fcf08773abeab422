/*
 * Plays level 0's jobs as a player meets them from New game: the note's dialog line and the goal,
 * log and team entries it adds to the info panel; the bell's key prompt, then its ticker, marker,
 * camera shake and the goal done, and the shake and mark ending; the way out's results with their
 * score, and the goal rows saved at the level's end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelZeroJobsTest {
    /** MicroEmulator's code of the left soft key. */
    static final int INFO = -6;

    @Test(timeout = 120000)
    public void theNoteTheBellAndTheResults() throws Exception {
        Player.newGame();
        final Actor player = (Actor) Player.field("playerUnit");

        // The note: a dialog line (gameMode 1) with its text; 5 closes it.
        Levels.use(Player.RIGHT, 2);
        Levels.waitMode(1);
        assertTrue(Levels.shows("currentText", 604));
        Player.press(Player.FIVE);
        Levels.waitMode(0);

        // Its goal, log and team entries, in the info panel's three tabs.
        int[][] goals = (int[][]) Player.field("itemTable");
        assertEquals(605, goals[0][0]);
        assertEquals(1, goals[0][2]);
        Player.press(INFO);
        Player.waitState(20);
        assertEquals(0, Player.number("activeTab"));
        Player.press(Player.RIGHT);
        assertEquals(1, Player.number("activeTab"));
        assertEquals(606, ((int[][]) Player.field("gridA"))[0][0]);
        Player.press(Player.RIGHT);
        assertEquals(2, Player.number("activeTab"));
        assertEquals(608, ((int[][]) Player.field("armySlots"))[0][0]);
        Player.press(Player.BACK);
        Player.waitState(16);

        // The bell: its key prompt waits for 5.
        Player.holdUntil(Player.LEFT, () -> player.x >> 8 <= 42);
        Levels.use(Player.UP, 3);
        assertEquals(2, Player.number("gameMode"));
        assertEquals(true, Player.field("inMenu"));
        assertEquals(610, Player.number("bannerTextId"));
        Player.press(Player.FIVE);
        // Then the ticker on the bell, its marker, the shake, and the goal done.
        assertTrue(Levels.shows("message", 611));
        assertEquals(3, ((Actor[]) Player.field("spriteSlots"))[0].actorId);
        assertEquals(4, Player.number("countC"));
        // It swings up and down, so it may be back where it was two frames later: poll.
        int shake = Player.number("countD");
        long end = System.currentTimeMillis() + 1000;
        while (Player.number("countD") == shake && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertNotEquals(shake, Player.number("countD"));
        assertEquals(1, goals[0][3]);
        // 40 frames later the shake and the mark end.
        Levels.waitMode(0);
        assertEquals(0, Player.number("countC"));
        assertEquals(null, ((Actor[]) Player.field("spriteSlots"))[0]);

        // The way out: the results count the goal done (100) in under a minute as 300.
        Levels.exit();
        while (Player.number("dieDelay") < 6) {
            Player.press(Player.FIVE);
        }
        assertEquals(300, Player.number("savedScore"));
        Levels.finish();
        // The level's goal rows are saved at its end: id 605, main, visible, done.
        byte[] save = (byte[]) Player.field("saveData");
        assertEquals(605, (save[39] & 255) + (save[40] << 8));
        assertEquals(0, save[41]);
        assertEquals(1, save[42]);
        assertEquals(1, save[43]);
        assertEquals(300, save[21] & 255 | save[22] << 8);
    }
}
