/*
 * Plays the main menu's screens, other than New game, as a player does: each test chooses its
 * entry with the keys, checks what the screen does and shows (the texts of the string ids it
 * draws), and goes back to the main menu; the last one leaves the game through the exit dialog.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {
    /** The main menu's entries, Continue left out: the index of each. */
    static final int SELECT_LEVEL = 1, AWARDS = 2, OPTIONS = 3, HELP = 4, ABOUT = 5, EXIT = 6;

    @Before
    public void toMainMenu() throws Exception {
        Player.start();
        Player.waitState(6);
    }

    @Test(timeout = 60000)
    public void aboutScrollsTheCreditsWithTheVersion() throws Exception {
        Player.choose(ABOUT);
        Player.waitState(17);
        Player.text(252);
        // The MIDlet's version, from its descriptor, is filled in.
        assertTrue((String) Player.field("titleText"), ((String) Player.field("titleText")).contains("1.0"));
        int y = Player.number("loaderStep");
        Thread.sleep(300);
        assertTrue(Player.number("loaderStep") < y);
        Player.press(Player.BACK);
        Player.waitState(6);
    }

    @Test(timeout = 60000)
    public void awardsListEachChapterWithNoneWon() throws Exception {
        Player.choose(AWARDS);
        Player.waitState(21);
        Player.text(33);
        byte[] save = (byte[]) Player.field("saveData");
        for (int chapter = 0; chapter < 7; chapter++) {
            assertEquals(chapter, Player.number("cursorRow"));
            Player.text(59 + offset(chapter));
            assertEquals(3, Player.number("listLength"));
            for (int award = 0; award < 3; award++) {
                assertEquals(award, Player.number("selectedIndex"));
                Player.text(((int[]) Player.field("listEntryIds"))[award]);
                Player.text(104 + 2 * (chapter * 3 + award));
                assertEquals(0, save[26 + chapter] & 7);
                Player.press(Player.DOWN);
            }
            Player.press(Player.RIGHT);
        }
        assertEquals(0, Player.number("cursorRow"));
        Player.press(Player.BACK);
        Player.waitState(6);
    }

    @Test(timeout = 60000)
    public void helpPagesTurnBothWays() throws Exception {
        Player.choose(HELP);
        Player.waitState(11);
        List<Integer> pages = new ArrayList<Integer>();
        for (int i = 0; i < 8; i++) {
            pages.add(Player.number("selectedIndex"));
            Player.text(587 + Player.number("selectedIndex"));
            Player.press(Player.RIGHT);
        }
        // Eight pages, 5 left out, round to the first again; left goes back round to the last.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 6, 7, 8), pages);
        assertEquals(0, Player.number("selectedIndex"));
        Player.press(Player.LEFT);
        assertEquals(8, Player.number("selectedIndex"));
        Player.text(586);
        Player.press(Player.BACK);
        Player.waitState(6);
    }

    @Test(timeout = 60000)
    public void optionsSetSoundAndMusicAndResetKeepsSound() throws Exception {
        Player.choose(OPTIONS);
        Player.waitState(8);
        Player.text(34);
        assertArrayEquals(new int[] { 13, 20, 46 }, Arrays.copyOf((int[]) Player.field("listEntryIds"), 3));
        byte[] save = (byte[]) Player.field("saveData");
        // Sound: off, as the title screen's dialog was answered no; turned on.
        Player.press(Player.FIVE);
        Player.waitState(9);
        Player.text(13);
        Player.text(18);
        Player.text(19);
        assertEquals(1, Player.number("selectedIndex"));
        Player.press(Player.UP);
        Player.press(Player.FIVE);
        Player.waitState(8);
        assertEquals(1, save[1]);
        // Music: off; turned on.
        Player.press(Player.DOWN);
        Player.press(Player.FIVE);
        Player.waitState(10);
        Player.text(20);
        assertEquals(1, Player.number("selectedIndex"));
        Player.press(Player.UP);
        Player.press(Player.FIVE);
        Player.waitState(8);
        assertEquals(1, save[3]);
        // Reset progress asks first, then says it is done; the save written keeps the sound on.
        Player.press(Player.DOWN);
        Player.press(Player.DOWN);
        Player.press(Player.FIVE);
        waitDialog(47);
        Player.press(Player.UP);
        Player.press(Player.FIVE);
        waitDialog(-1);
        assertEquals(Player.text(49), Player.field("dialogText"));
        Player.press(Player.FIVE);
        Thread.sleep(500);
        assertFalse((Boolean) Player.field("dialogActive"));
        byte[] record = MathUtil.loadRecord("COPS_v002");
        assertEquals(1, record[1]);
        assertEquals(1, record[14]);
        // The sound screen opens on the setting kept.
        Player.press(Player.UP);
        Player.press(Player.UP);
        Player.press(Player.FIVE);
        Player.waitState(9);
        assertEquals(0, Player.number("selectedIndex"));
        Player.press(Player.BACK);
        Player.waitState(8);
        Player.press(Player.BACK);
        Player.waitState(6);
    }

    @Test(timeout = 60000)
    public void selectLevelOpensOnlyTheFirstChapter() throws Exception {
        Player.choose(SELECT_LEVEL);
        Player.waitState(7);
        Player.text(58);
        for (int chapter = 0; chapter < 7; chapter++) {
            assertEquals(chapter, Player.number("cursorRow"));
            Player.text(59 + offset(chapter));
            Player.text(427 + offset(chapter));
            Player.text(437 + offset(chapter));
            // 5 on the first chapter asks the difficulty (back closes it); on the others nothing.
            Player.press(Player.FIVE);
            Thread.sleep(500);
            assertEquals(chapter == 0, Player.field("dialogActive"));
            if (chapter == 0) {
                assertEquals(41, Player.number("dialogTextId"));
                for (int i = 41; i <= 44; i++) {
                    Player.text(i);
                }
                Player.press(Player.BACK);
                Thread.sleep(500);
                assertFalse((Boolean) Player.field("dialogActive"));
            }
            Player.press(Player.RIGHT);
        }
        assertEquals(0, Player.number("cursorRow"));
        Player.press(Player.BACK);
        Player.waitState(6);
    }

    @Test(timeout = 60000)
    public void theExitDialogAsksAndQuits() throws Exception {
        // No keeps the game in the main menu; yes ends the game thread.
        Player.choose(EXIT);
        waitDialog(24);
        Player.text(6);
        Player.text(7);
        Player.press(Player.FIVE);
        Thread.sleep(500);
        assertFalse((Boolean) Player.field("dialogActive"));
        assertEquals(1, Player.number("runState"));
        Player.press(Player.FIVE);
        waitDialog(24);
        Player.press(Player.UP);
        Player.press(Player.FIVE);
        Thread.sleep(500);
        assertEquals(-1, Player.number("runState"));
        assertFalse(((Thread) Player.field("thread")).isAlive());
    }

    /** The string offset of a chapter's title and texts: chapters 0 to 6 use 0, 2, 3, 4, 6, 7, 8. */
    private static int offset(int chapter) {
        return chapter + (chapter > 3 ? 2 : chapter > 0 ? 1 : 0);
    }

    /** Waits until dialog id (-1: the message after a reset) is open and shown. */
    private static void waitDialog(int id) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!(Boolean) Player.field("dialogActive") || Player.number("dialogTextId") != id) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        Thread.sleep(400);
        Player.text(id == -1 ? 49 : id);
    }
}
