/*
 * Plays the last level's end as a player does: its case file's goals earn stars and a rank in the
 * results, which open Hard, and 114 -1 ends the game with its messages, back to the main menu
 * with nothing to continue.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameEndTest {

    @Test(timeout = 90000)
    public void theLastLevelEndsTheGameAndOpensHard() throws Exception {
        // The last chapter's third level.
        Levels.select(6, 2, 23);
        // The case file closes ten goals: the results score 3000, three stars, and show a rank
        // (step 8).
        Levels.use(Player.RIGHT, 2);
        Levels.waitMode(1);
        Player.press(Player.FIVE);
        Levels.exit();
        while (Player.number("dieDelay") != 8) {
            Player.press(Player.FIVE);
        }
        assertEquals(3000, Player.number("savedScore"));
        Player.press(Player.FIVE);
        byte[] save = (byte[]) Player.field("saveData");
        // Step 9 (its text 585): Hard opens (save byte 7).
        assertEquals(1, save[7]);
        // The game's end: message 164, then 251, then the main menu.
        Player.press(Player.FIVE);
        Player.waitDialog(164);
        Player.press(Player.FIVE);
        // The second message opens once the first has faded out (key 5 confirms once it is in).
        Player.waitDialog(251);
        Thread.sleep(800);
        Player.press(Player.FIVE);
        Player.waitState(6);
        assertEquals(1, save[9]);
        assertEquals(0, save[8]);

        // The difficulty prompt now offers Hard: up from Easy wraps to it.
        Player.choose(Player.number("listLength") - 6);
        Player.waitState(7);
        Player.press(Player.FIVE);
        Player.waitDialog(41);
        Thread.sleep(500);
        Player.press(Player.UP);
        assertEquals(2, Player.number("dialogSelection"));
    }
}
