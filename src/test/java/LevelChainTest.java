/*
 * Plays the chain of levels as a player does: each level's way out shows the results and loads
 * the next level; the first level of a chapter opens the chapter in Select level; Continue resumes
 * the saved level and its time; New game over it asks before the progress is dropped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelChainTest {

    @Test(timeout = 180000)
    public void finishingTheFirstChapterOpensTheSecondAndContinueResumesIt() throws Exception {
        Player.newGame();
        Levels.finish();
        Levels.play(1);
        Levels.finish();
        Levels.play(2);
        // Continue in level 2 resumes the chapter's time stored in save bytes 10-13, here 125 s.
        Levels.quit();
        byte[] save = (byte[]) Player.field("saveData");
        save[10] = 125;
        Player.choose(0);
        Levels.play(2);
        assertEquals(125, save[10]);
        assertTrue((Long) Player.field("levelTimeMillis") >= 125000L);
        Levels.finish();
        Levels.play(4);
        // Level 4 is saved as reached (list index 4) and as the level to continue.
        assertEquals(4, save[8]);
        Levels.quit();

        // Continue, now the main menu's first entry, loads level 4.
        Player.choose(0);
        Levels.play(4);
        Levels.quit();

        // Select level: the second chapter opens (5 asks the difficulty), the third does not.
        Player.choose(Player.number("listLength") - 6);
        Player.waitState(7);
        Player.press(Player.RIGHT);
        Player.press(Player.FIVE);
        Player.waitDialog(41);
        Player.press(Player.BACK);
        Thread.sleep(500);
        Player.press(Player.RIGHT);
        Player.press(Player.FIVE);
        Thread.sleep(500);
        assertFalse((Boolean) Player.field("dialogActive"));

        // New game over the save asks first (dialog 48); yes drops the progress, then the difficulty.
        Player.press(Player.BACK);
        Player.waitState(6);
        Player.choose(1);
        Player.waitDialog(48);
        Player.text(48);
        Player.press(Player.UP);
        Player.press(Player.FIVE);
        Player.waitDialog(41);
        assertEquals(0, save[8]);
    }
}
