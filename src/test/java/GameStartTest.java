/*
 * Starts the game's MIDlet in MicroEmulator's headless runtime and follows World from start-up
 * through the logo, the loading screen and the title screen with its sound dialog to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class GameStartTest {

    @Test(timeout = 60000)
    public void startReachesTheMainMenu() throws Exception {
        Player.start();
        // The logo, the loading screen, the title screen, the main menu.
        assertEquals(Arrays.asList(2, 4, 3, 6), Player.startStates);
        // With no saved level, Continue (52) is left out; with no service advertising other games,
        // so is its entry (31).
        assertArrayEquals(new int[] { 29, 58, 33, 34, 35, 37, 39 }, Player.menuEntries);
    }
}
