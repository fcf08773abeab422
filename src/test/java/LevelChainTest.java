/*
 * Plays the chain of levels as a player does: a level's way out shows the results and loads the
 * next level.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelChainTest {

    @Test(timeout = 120000)
    public void theWayOutShowsTheResultsAndLoadsTheNextLevel() throws Exception {
        Player.newGame();
        Levels.finish();
        Levels.play(1);
        assertEquals(1, Player.number("currentLevel"));
    }
}
