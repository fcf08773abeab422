/*
 * Plays level 6's jobs as a player meets them, from Select level: the door's condition on a save
 * byte and a variable, which the lever sets; the clock's frozen world, ended by its background
 * block; the medal's badge and the badge cheat's, saved and shown under Awards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelSixJobsTest {

    @Test(timeout = 120000)
    public void theDoorAndLeverTheClockAndTheMedal() throws Exception {
        Levels.select(1, 1, 6);
        byte[] save = (byte[]) Player.field("saveData");
        int[] variables = (int[]) Player.field("scriptVars");

        // The door is locked; the lever down sets variable 0 and save byte 1520; then the door
        // opens; the lever up clears both.
        Levels.use(Player.UP, 3);
        says(609);
        Levels.use(Player.RIGHT, 4);
        says(606);
        assertEquals(1, variables[0]);
        assertEquals(1, save[1520]);
        Levels.use(Player.LEFT, 3);
        says(608);
        Levels.use(Player.RIGHT, 4);
        says(607);
        assertEquals(0, variables[0]);
        assertEquals(0, save[1520]);

        // The clock: the world freezes (gameMode 12) until the background block runs its line.
        Levels.use(Player.RIGHT, 5);
        Levels.waitMode(12);
        says(605);

        // The medal: the badge won (gameMode 10), 5 saves it and goes back to play.
        Levels.use(Player.DOWN, 2);
        badgeWon();
        assertEquals(1, save[27] & 7);
        // The badge cheat (1 3 5 2 4 6) wins the next one; its card ends while animations are
        // held, so 5 saves it too.
        for (int key : new int[] { 49, 51, 53, 50, 52, 54 }) {
            Player.press(key);
        }
        badgeWon();
        assertEquals(3, save[27] & 7);

        // Under Awards, the second chapter's first badge shows as won.
        Levels.quit();
        Player.choose(Player.number("listLength") - 5);
        Player.waitState(21);
        Player.press(Player.RIGHT);
        assertEquals(1, Player.number("cursorRow"));
        assertTrue(Player.text(((int[]) Player.field("listEntryIds"))[0]).length() > 0);
        assertEquals(1, save[26 + Player.number("cursorRow")] & 1);
    }

    /**
     * The badge won screen (gameMode 10) shows the badge's title and caption (the chapter's,
     * unmapped ids), and 5 goes back to play.
     */
    static void badgeWon() throws Exception {
        Levels.waitMode(10);
        int badge = Player.number("cursorRow") * 3 + Player.number("pendingAction");
        assertTrue(MathUtil.getText(103 + 2 * badge).length() > 0);
        assertTrue(MathUtil.getText(104 + 2 * badge).length() > 0);
        while (Player.number("gameMode") == 10) {
            Player.press(Player.FIVE);
        }
        Levels.waitMode(0);
    }

    /** A dialog line of text id shows, and 5 closes it. */
    static void says(int id) throws Exception {
        Levels.waitMode(1);
        assertTrue(Levels.shows("currentText", id));
        Player.press(Player.FIVE);
        Levels.waitMode(0);
    }
}
