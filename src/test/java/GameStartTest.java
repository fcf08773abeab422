/*
 * Starts the game's MIDlet in MicroEmulator's headless runtime and follows World from start-up
 * through the logo, the loading screen and the title screen with its sound dialog to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.app.Headless;

public class GameStartTest {

    @Test(timeout = 60000)
    public void startReachesTheMainMenu() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--appclassloader", "system", "GameMidlet" });
        List<Object> states = new ArrayList<Object>();
        while (GameMidlet.instance == null || !Integer.valueOf(6).equals(field("currentState"))) {
            assertNull(field("lastError"));
            Object state = GameMidlet.instance == null ? null : field("currentState");
            if (state != null && !state.equals(1) && !states.contains(state)) {
                states.add(state);
            }
            // Key 5 answers the title screen's sound dialog, then opens the main menu.
            if (Integer.valueOf(3).equals(state)) {
                GameMidlet.instance.keyPressed(53);
                GameMidlet.instance.keyReleased(53);
            }
            Thread.sleep(100);
        }
        states.add(6);
        // The logo, the loading screen, the title screen, the main menu.
        assertEquals(Arrays.asList(2, 4, 3, 6), states);
        Thread.sleep(500);
        assertNull(field("lastError"));
        // With no saved level, Continue (52) is left out; with no service advertising other games,
        // so is its entry (31).
        int[] entries = Arrays.copyOf((int[]) field("itemTypes"), (Integer) field("exitX"));
        assertArrayEquals(new int[] { 29, 58, 33, 34, 35, 37, 39 }, entries);
    }

    private static Object field(String name) throws Exception {
        Field field = World.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
