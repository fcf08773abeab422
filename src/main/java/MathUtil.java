/*
 * The engine base class of the game's canvas (World extends it). It owns the game thread, which
 * calls World's runFrame once a frame (runFrame ends with Sound.update(), which times the frame)
 * and then shows the drawn frame, and it holds, in static fields and methods, what the frame code
 * shares: frame timing and counters, the key state with the MIDP key codes mapped to the game's
 * key numbers, the back buffer and its Graphics with the colour, translucent fill and clip
 * helpers, resource packs read from the class path, the string table, record-store saves,
 * fixed-point maths, random numbers and vibration.
 *
 * The MIDlet creates the canvas with new World(midlet, display), calls start() from startApp,
 * pause() from pauseApp and stop() from destroyApp.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class MathUtil extends Canvas implements Runnable {

    /**
     * Milliseconds one frame aims to last (20 frames a second); Sound.update() waits out the rest.
     */
    static final int FRAME_MILLIS = 50;

    /**
     * Key codes of the left and right soft keys, which have no MIDP constant.
     */
    private static final int KEY_SOFT_LEFT = -6;
    private static final int KEY_SOFT_RIGHT = -7;

    /**
     * Angle units in a full turn, for sin: 64 is a quarter turn.
     */
    static final int fullCircle = 256;

    /**
     * The MIDlet that created the canvas (World reads its application properties).
     */
    static MIDlet midlet;
    private static Display display;
    private static Thread thread;

    /**
     * 1 while the game thread runs frames, 0 while it waits (canvas hidden or MIDlet paused), -1
     * to end the thread; World sets -1 to quit the game.
     */
    static int runState;
    /**
     * Set when the canvas is hidden or the MIDlet paused, and cleared after the first frame that
     * runs once it is back, so that frame redraws everything and gameplay opens its pause menu.
     */
    static boolean suspended;
    /**
     * System.currentTimeMillis() at which the current frame began, and the length in ms of the
     * last frame: the game thread sets frameStart when frames start or resume, and Sound.update()
     * sets both at the end of every frame.
     */
    static long frameStart;
    static int frameTime;
    /**
     * Frames run since the game started.
     */
    static int frameCounter;
    /**
     * Counter that World decrements once a frame while its timer runs.
     */
    static int countdown;

    /**
     * The back buffer, Screen.screenWidth by Screen.screenHeight, and the Graphics that draws on
     * it; paint shows the buffer.
     */
    private static Image buffer;
    static Graphics graphics;
    /**
     * ARGB colour of fillTranslucentRect, and the tile image of that colour it draws with.
     */
    private static int fillColor;
    private static Image fillImage;
    private static final int FILL_TILE = 32;

    /**
     * Key state, one bit per game key number (1 to 19). keysHeld follows the key events;
     * keysPressed and pressedKey hold the keys pressed before this frame started, collected in
     * keysPressedNext and nextKey by the event thread.
     */
    private static final Object keyLock = new Object();
    private static int keysHeld;
    private static int keysPressed;
    private static int keysPressedNext;
    private static int pressedKey = -1;
    private static int nextKey = -1;
    /**
     * Time of the last key press.
     */
    static long lastEventTime;
    /**
     * Game key numbers set with setOption: by key code, and by MIDP game action.
     */
    private static final Hashtable keyOptions = new Hashtable();
    private static final int[] actionKeys = new int[GAME_D + 1];

    /**
     * The open pack's entries (null when no pack is open).
     */
    private static byte[][] packEntries;

    /**
     * The string table: each string's bytes by id, decoded with encoding by getText.
     */
    private static byte[][] strings = new byte[0][];
    static String encoding;
    /**
     * The string pack of each language (a pack name without its leading slash).
     */
    private static final String[] LANGUAGE_PACKS = { "1" };

    private static final Random randomNumbers = new Random();
    private static final int[] SINES = new int[fullCircle];

    static {
        actionKeys[UP] = 1;
        actionKeys[DOWN] = 2;
        actionKeys[LEFT] = 3;
        actionKeys[RIGHT] = 4;
        actionKeys[FIRE] = 5;
        for (int i = 0; i < fullCircle; i++) {
            SINES[i] = (int) Math.floor(Math.sin(i * 2 * Math.PI / fullCircle) * 256 + 0.5);
        }
    }

    /**
     * Takes the MIDlet and its Display (typed Object as World passes them on) and makes the back
     * buffer.
     */
    MathUtil(Object midletObject, Object displayObject) {
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        setFullScreenMode(true);
        buffer = Image.createImage(Screen.screenWidth, Screen.screenHeight);
        graphics = buffer.getGraphics();
        setFillColor(0);
    }

    /**
     * One frame of the game: update and draw into graphics.
     */
    abstract void runFrame();

    /**
     * Called by the MIDlet's startApp: shows the canvas and runs frames, starting the game thread
     * the first time.
     */
    public void start() {
        runState = 1;
        display.setCurrent(this);
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Called by the MIDlet's pauseApp: frames stop until start.
     */
    public void pause() {
        suspended = true;
        runState = 0;
    }

    /**
     * Called by the MIDlet's destroyApp: the game thread ends after its current frame.
     */
    public void stop() {
        thread = null;
        runState = -1;
    }

    /**
     * The game thread: takes the keys pressed since the last frame, runs World's frame (which
     * ends with Sound.update(), the frame timer) and shows the buffer. When World sets runState
     * to -1, the MIDlet is destroyed.
     */
    public void run() {
        frameStart = System.currentTimeMillis();
        while (runState != -1) {
            if (runState == 0) {
                sleep(FRAME_MILLIS);
                frameStart = System.currentTimeMillis();
                continue;
            }
            synchronized (keyLock) {
                keysPressed = keysPressedNext;
                keysPressedNext = 0;
                pressedKey = nextKey;
                nextKey = -1;
            }
            // Each frame starts with the whole screen as the clip, as a fresh paint Graphics would;
            // screens that draw after a dialog's reveal clip do not reset it themselves.
            graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            runFrame();
            repaint();
            serviceRepaints();
            // Still set after a frame that the canvas was hidden during, for the next one.
            if (runState == 1) {
                suspended = false;
            }
            frameCounter++;
        }
        if (thread != null) {
            midlet.notifyDestroyed();
        }
    }

    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void hideNotify() {
        suspended = true;
        if (runState == 1) {
            runState = 0;
        }
    }

    protected void showNotify() {
        if (runState == 0) {
            runState = 1;
        }
    }

    // ---------------------------------------------------------------- keys

    protected void keyPressed(int keyCode) {
        int key = toGameKey(keyCode);
        if (key > 0) {
            synchronized (keyLock) {
                keysHeld |= 1 << key;
                keysPressedNext |= 1 << key;
                nextKey = key;
                lastEventTime = System.currentTimeMillis();
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int key = toGameKey(keyCode);
        if (key > 0) {
            synchronized (keyLock) {
                keysHeld &= ~(1 << key);
            }
        }
    }

    /**
     * The game's number for a key code, 0 for none: a number set with setOption for the code,
     * 18 and 19 for the left and right soft keys, the number of the code's game action (UP 1,
     * DOWN 2, LEFT 3, RIGHT 4, FIRE 5, or as set with setOption), digits 0 to 9 as 6 to 15, star
     * 16 and pound 17.
     */
    private int toGameKey(int keyCode) {
        Integer option = (Integer) keyOptions.get(new Integer(keyCode));
        if (option != null) {
            return option.intValue();
        }
        if (keyCode == KEY_SOFT_LEFT) {
            return 18;
        }
        if (keyCode == KEY_SOFT_RIGHT) {
            return 19;
        }
        int action = getGameAction(keyCode);
        if (action > 0 && action < actionKeys.length && actionKeys[action] != 0) {
            return actionKeys[action];
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0 + 6;
        }
        if (keyCode == KEY_STAR) {
            return 16;
        }
        if (keyCode == KEY_POUND) {
            return 17;
        }
        return 0;
    }

    /**
     * Maps a key to game key number key: code is a MIDP game action when byAction is true, a key
     * code otherwise (World maps the digits 2, 4, 5, 6 and 8, which phones also report as
     * directions and fire, back to their digit numbers this way).
     */
    static void setOption(boolean byAction, int code, int key) {
        if (byAction) {
            actionKeys[code] = key;
        } else {
            keyOptions.put(new Integer(code), new Integer(key));
        }
    }

    /**
     * True when game key key was pressed before this frame started.
     */
    static boolean isKeyPressed(int key) {
        return (keysPressed & 1 << key) != 0;
    }

    /**
     * True while game key key is held down, or was pressed for this frame.
     */
    static boolean isKeyHeld(int key) {
        return ((keysHeld | keysPressed) & 1 << key) != 0;
    }

    /**
     * The game key pressed last before this frame started, or -1; the same all through the frame
     * until clearKeys.
     */
    static int pollKey() {
        return pressedKey;
    }

    /**
     * Forgets the keys pressed for this frame.
     */
    static void clearKeys() {
        keysPressed = 0;
        pressedKey = -1;
    }

    /**
     * Forgets that game key key was pressed for this frame.
     */
    static void clearKey(int key) {
        keysPressed &= ~(1 << key);
        if (pressedKey == key) {
            pressedKey = -1;
        }
    }

    /**
     * Forgets all key state: this frame's presses, presses not yet taken and held keys.
     */
    static void resetKeys() {
        synchronized (keyLock) {
            clearKeys();
            keysPressedNext = 0;
            nextKey = -1;
            keysHeld = 0;
        }
    }

    // ---------------------------------------------------------------- drawing

    static void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    static void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    static void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void setRgb(int red, int green, int blue) {
        graphics.setColor(red, green, blue);
    }

    /**
     * Sets the ARGB colour that fillTranslucentRect fills with; the alpha byte gives its opacity.
     */
    static void setFillColor(int argb) {
        if (argb != fillColor || fillImage == null) {
            fillColor = argb;
            int[] pixels = new int[FILL_TILE * FILL_TILE];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = argb;
            }
            fillImage = Image.createRGBImage(pixels, FILL_TILE, FILL_TILE, true);
        }
    }

    /**
     * Blends the fill colour over the rectangle, inside g's clip, by tiling it with the fill
     * colour's tile image.
     */
    static void fillTranslucentRect(Graphics g, int x, int y, int width, int height) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, width, height);
        for (int tileY = y; tileY < y + height; tileY += FILL_TILE) {
            for (int tileX = x; tileX < x + width; tileX += FILL_TILE) {
                g.drawImage(fillImage, tileX, tileY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // ---------------------------------------------------------------- sound

    /**
     * Vibrates for the given milliseconds where the device can.
     */
    static void vibrate(int millis) {
        display.vibrate(millis);
    }

    // ---------------------------------------------------------------- packs

    /**
     * Reads a pack from the class path: int count, count ints (entry lengths), then the entries'
     * bytes one after another.
     */
    private static byte[][] readPack(String path) {
        try {
            InputStream in = MathUtil.class.getResourceAsStream(path);
            DataInputStream data = new DataInputStream(in);
            byte[][] entries = new byte[data.readInt()][];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = new byte[data.readInt()];
            }
            for (int i = 0; i < entries.length; i++) {
                data.readFully(entries[i]);
            }
            data.close();
            return entries;
        } catch (IOException e) {
            throw new RuntimeException(path + ": " + e);
        }
    }

    /**
     * Opens the pack at path (a class-path resource such as "/4") for readEntry and readObject.
     */
    static void openPack(String path) {
        packEntries = readPack(path);
    }

    static void closePack() {
        packEntries = null;
    }

    /**
     * Entry i of the open pack.
     */
    static byte[] readEntry(int i) {
        return packEntries[i];
    }

    /**
     * Entry i of the open pack read as a table: int count, then count shorts; returned as short[].
     */
    static Object readObject(int i) {
        try {
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(packEntries[i]));
            short[] table = new short[data.readInt()];
            for (int j = 0; j < table.length; j++) {
                table[j] = data.readShort();
            }
            return table;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    // ---------------------------------------------------------------- strings

    /**
     * Name of the string pack of a language, for "/" + recordName(language).
     */
    static String recordName(byte language) {
        return LANGUAGE_PACKS[language];
    }

    /**
     * Reads entry entry of the pack at path into the string table. The entry holds int first,
     * int count, then count strings (unsigned short byte length, then the bytes), which become
     * ids first to first + count - 1. With keep 0 the table starts empty; with keep 1 these ids
     * are added to it (replacing any with the same id).
     */
    static void loadStrings(String path, int keep, int entry) {
        try {
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(readPack(path)[entry]));
            int first = data.readInt();
            int count = data.readInt();
            if (keep == 0) {
                strings = new byte[0][];
            }
            if (strings.length < first + count) {
                byte[][] table = new byte[first + count][];
                System.arraycopy(strings, 0, table, 0, strings.length);
                strings = table;
            }
            for (int i = first; i < first + count; i++) {
                strings[i] = new byte[data.readUnsignedShort()];
                data.readFully(strings[i]);
            }
        } catch (IOException e) {
            throw new RuntimeException(path + ": " + e);
        }
    }

    /**
     * String id of the string table, decoded with encoding (the platform's default while
     * encoding is null).
     */
    static String getText(int id) {
        if (encoding == null) {
            return new String(strings[id]);
        }
        try {
            return new String(strings[id], encoding);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(encoding);
        }
    }

    // ---------------------------------------------------------------- record store

    /**
     * The first record of the record store name, or null when there is none.
     */
    static byte[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] record = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return record;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * Writes data as the first record of the record store name, creating the store if needed.
     */
    static void writeRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    // ---------------------------------------------------------------- maths

    /**
     * Sine of angle (fullCircle units a turn) times 256.
     */
    static int sin(int angle) {
        return SINES[(angle % fullCircle + fullCircle) % fullCircle];
    }

    /**
     * The colour the screen shows for rgb: Graphics.getDisplayColor, or where the host does not give
     * it (MicroEmulator's Graphics answers -1), rgb itself, as its screen shows 24-bit colours.
     */
    static int displayColor(int rgb) {
        int color = graphics.getDisplayColor(rgb);
        return color != -1 ? color : rgb & 0xFFFFFF;
    }

    /**
     * Integer square root: the largest r with r * r <= n (0 for n <= 0).
     */
    static int sqrt(int n) {
        int root = 0;
        for (int bit = 1 << 30; bit != 0; bit >>>= 2) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }

    /**
     * Fixed-point product, 8 fraction bits: a * b / 256.
     */
    static int multiply(int a, int b) {
        return (int) ((long) a * b >> 8);
    }

    /**
     * Fixed-point quotient, 8 fraction bits: a * 256 / b (a step that covers a in b).
     */
    static int angleOf(int a, int b) {
        return (int) (((long) a << 8) / b);
    }

    /**
     * a - b (an offset from b to a, e.g. a position relative to the camera centre).
     */
    static int difference(int a, int b) {
        return a - b;
    }

    /**
     * A random number from min to max, both included.
     */
    static int random(int min, int max) {
        return min + (int) ((long) (randomNumbers.nextInt() & 0xffff) * (max - min + 1) >> 16);
    }

    static void seedRandom(int seed) {
        randomNumbers.setSeed(seed);
    }

    static void copyArray(Object source, int sourceIndex, Object target, int targetIndex, int length) {
        System.arraycopy(source, sourceIndex, target, targetIndex, length);
    }
}
