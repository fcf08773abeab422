/*
 * Plays the game for the tests: starts the MIDlet in MicroEmulator's headless runtime, once per
 * test JVM (the runtime starts only once), follows World from start-up to the main menu, and then
 * presses keys as a player does and reads World's state.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.app.Headless;

class Player {
    /** MicroEmulator's key codes: the arrows, 5 and the right soft key. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIVE = 53, BACK = -7;

    /** The states passed on the way to the main menu, and the menu's entries when it opened. */
    static List<Object> startStates;
    static int[] menuEntries;

    static synchronized void start() throws Exception {
        if (startStates != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--rms", "memory", "--propertiesjad", "src/main/jad/World.jad",
            "--appclassloader", "system", "GameMidlet" });
        List<Object> states = new ArrayList<Object>();
        while (GameMidlet.instance == null || !Integer.valueOf(6).equals(field("currentState"))) {
            assertNull(field("lastError"));
            Object state = GameMidlet.instance == null ? null : field("currentState");
            if (state != null && !state.equals(1) && !states.contains(state)) {
                states.add(state);
            }
            // Key 5 answers the title screen's sound dialog, then opens the main menu.
            if (Integer.valueOf(3).equals(state)) {
                press(FIVE);
            }
            Thread.sleep(100);
        }
        states.add(6);
        Thread.sleep(500);
        assertNull(field("lastError"));
        menuEntries = Arrays.copyOf((int[]) field("listEntryIds"), (Integer) field("listLength"));
        startStates = states;
    }

    /** Presses and releases a key, and gives the game a few frames to take it. */
    static void press(int keyCode) throws Exception {
        GameMidlet.instance.keyPressed(keyCode);
        Thread.sleep(60);
        GameMidlet.instance.keyReleased(keyCode);
        Thread.sleep(140);
    }

    /** In the main menu, moves down to entry index and chooses it. */
    static void choose(int index) throws Exception {
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIVE);
    }

    /** Waits until World runs screen state, with no error on the way, and its fade-in is over. */
    static void waitState(int state) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!Integer.valueOf(state).equals(field("currentState"))) {
            assertNull(field("lastError"));
            assertTrue("state " + field("currentState") + " instead of " + state, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        Thread.sleep(500);
        assertNull(field("lastError"));
    }

    /** Waits until World shows dialog id. */
    static void waitDialog(int id) throws Exception {
        while (!Boolean.TRUE.equals(field("dialogActive")) || number("dialogTextId") != id) {
            assertNull(field("lastError"));
            Thread.sleep(50);
        }
    }

    /**
     * From the main menu: New game, the first difficulty, and the briefing of level 0 once it has
     * loaded, into play.
     */
    static void newGame() throws Exception {
        start();
        waitState(6);
        choose(0);
        waitDialog(41);
        press(FIVE);
        // The level loads behind its briefing, which waits for key 5 once loading is finished.
        while (number("loaderPhase") != 1 || !Boolean.TRUE.equals(field("finished"))) {
            assertNull(field("lastError"));
            Thread.sleep(50);
        }
        press(FIVE);
        waitState(16);
    }

    /** Holds a key down until the condition holds (at most 10 s), then lets it go. */
    static void holdUntil(int keyCode, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        GameMidlet.instance.keyPressed(keyCode);
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertNull(field("lastError"));
            assertTrue("key " + keyCode + " held 10 s", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        GameMidlet.instance.keyReleased(keyCode);
        Thread.sleep(100);
    }

    /** A static field of World or of its engine base class. */
    static Object field(String name) throws Exception {
        Field field;
        try {
            field = World.class.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            field = MathUtil.class.getDeclaredField(name);
        }
        field.setAccessible(true);
        return field.get(null);
    }

    static int number(String name) throws Exception {
        return (Integer) field(name);
    }

    /** The text World shows for string id, asserted to be there. */
    static String text(int id) throws Exception {
        Method getString = World.class.getDeclaredMethod("getString", int.class);
        getString.setAccessible(true);
        String text = (String) getString.invoke(null, id);
        assertTrue("no text for string " + id, text.trim().length() > 0);
        return text;
    }
}
