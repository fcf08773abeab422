/*
 * Plays level 2's quick-time events and gauges as a player meets them, from Select level: the
 * code, mash and timing bars each lost and won into their lose and win blocks, the tilt bar lost
 * and won by the direction last walked, the gauge emptying into its block and the check of it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTwoJobsTest {
    /** MicroEmulator's codes of the keys 1, 2 and 9. */
    static final int ONE = 49, TWO = 50, NINE = 57;

    @Test(timeout = 150000)
    public void theQuickTimeEventsAndTheGauge() throws Exception {
        Levels.select(0, 2, 2);

        // The code (12): a wrong digit loses, 1 then 2 wins.
        Levels.use(Player.UP, 3);
        Player.press(NINE);
        ends(606);
        Player.press(Player.FIVE);
        Player.press(ONE);
        Player.press(TWO);
        ends(605);

        // The mash: left alone it drains and loses; 5 pressed fast fills it and wins.
        Levels.use(Player.RIGHT, 4);
        ends(606);
        Player.press(Player.FIVE);
        while (Player.number("gameMode") != 1) {
            Player.press(Player.FIVE);
        }
        ends(605);

        // The tilt: after walking right it drains and loses; after walking left it fills and wins.
        Levels.use(Player.RIGHT, 5);
        tilt(false);
        Player.holdUntil(Player.RIGHT, () -> Actor.selectedId != 5);
        Levels.use(Player.LEFT, 5);
        tilt(true);

        // The gauge: it shows, drains, and empty runs its block.
        Levels.use(Player.RIGHT, 6);
        Levels.waitMode(0);
        assertTrue(((boolean[]) Player.field("gaugeActive"))[0]);
        int full = ((int[]) Player.field("gaugeValue"))[0];
        Thread.sleep(1000);
        assertTrue(((int[]) Player.field("gaugeValue"))[0] < full);
        long end = System.currentTimeMillis() + 10000;
        while (Player.number("gameMode") != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        ends(607);
        // Again, and its check while above half runs the check's block and hides it.
        Player.press(Player.FIVE);
        Levels.waitMode(0);
        Levels.use(Player.RIGHT, 7);
        ends(608);
        assertFalse(((boolean[]) Player.field("gaugeActive"))[0]);

        // The timing: left alone the bar fills and loses; 5 inside its window wins.
        Levels.use(Player.DOWN, 2);
        ends(606);
        Player.press(Player.FIVE);
        while (Player.number("qteFill") < Player.number("qteLeft") + 1) {
            Thread.sleep(5);
        }
        Player.press(Player.FIVE);
        ends(605);
    }

    /** The QTE ends into its block's dialog line, text id, which 5 closes. */
    static void ends(int id) throws Exception {
        Levels.waitMode(1);
        assertTrue(Levels.shows("currentText", id));
        Player.press(Player.FIVE);
        Levels.waitMode(0);
    }

    /** The tilt bar runs until it ends itself, won or lost, with no block after it. */
    static void tilt(boolean won) throws Exception {
        assertEquals(4, Player.number("qteKind"));
        while (Player.number("qteKind") >= 0) {
            Thread.sleep(50);
        }
        assertEquals(won, Player.field("qteWon"));
    }
}
