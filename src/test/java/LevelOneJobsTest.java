/*
 * Plays level 1's choices as a player meets them, from Select level: the drawer's object menu
 * after its use, the phone's carousel of whom to ask, and the desk's question list, each running
 * the block of the choice made (the question list's answer under the clerk's name).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelOneJobsTest {

    @Test(timeout = 120000)
    public void theObjectMenuTheCarouselAndTheQuestionList() throws Exception {
        Levels.select(0, 1, 1);

        // The drawer: its use opens the object menu (gameMode 7); right takes Leave, whose block
        // says so.
        Levels.use(Player.UP, 3);
        Levels.waitMode(7);
        Player.press(Player.RIGHT);
        assertEquals(1, Player.number("eventIndex"));
        Player.press(Player.FIVE);
        Levels.waitMode(1);
        assertTrue(Levels.shows("currentText", 613));
        Player.press(Player.FIVE);
        Levels.waitMode(0);

        // The phone: the carousel (gameMode 18); right moves to the witness, 5 runs its block.
        Levels.use(Player.RIGHT, 6);
        Levels.waitMode(18);
        Player.press(Player.RIGHT);
        assertEquals(1, Player.number("iconChoiceIndex"));
        Player.press(Player.FIVE);
        Levels.waitMode(1);
        assertTrue(Levels.shows("currentText", 619));
        Player.press(Player.FIVE);
        Levels.waitMode(0);

        // The desk: the question list (gameMode 6); down takes the second question.
        Player.holdUntil(Player.DOWN, () -> ((Actor) Player.field("playerUnit")).y >> 8 >= 78);
        Levels.use(Player.RIGHT, 2);
        Levels.waitMode(6);
        Player.press(Player.DOWN);
        assertEquals(1, Player.number("listIndex"));
        Player.press(Player.FIVE);
        Levels.waitMode(1);
        assertTrue(Levels.shows("currentText", 609));
        // The clerk answers under his name.
        assertTrue(Levels.shows("dialogSpeakerName", 621));
    }
}
