/*
 * Rules that need MicroEmulator's device (fonts, key actions, record store): the sheet format as
 * loaded, the animation player's stepping, text layout at a width, the key codes' game numbers,
 * and World's save bits through a write and a start-up read. The game is started headless once
 * and paused, so its frames do not touch the state used here.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class DeviceRulesTest {

    private static SpriteSheet sheet;

    @BeforeClass
    public static void pausedGameAndSheet() throws Exception {
        Player.start();
        GameMidlet.instance.pause();
        Thread.sleep(200);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Frames: 10 x 20 at -5, -20 in colour 0; 6 x 4 at 1, 2 in colour 1.
        out.writeShort(2);
        for (int[] f : new int[][] { { 10, 20, -5, -20, 0 }, { 6, 4, 1, 2, 1 } }) {
            for (int i = 0; i < 4; i++) {
                out.writeShort(f[i]);
            }
            out.writeByte(f[4]);
        }
        // Animation 0: frame 0 for 100 ms, frame 1 for 50 ms; animation 1: frame 1 for 30 ms.
        out.writeShort(2);
        for (int v : new int[] { 2, 0, 100, 1, 50, 1, 1, 30 }) {
            out.writeShort(v);
        }
        out.writeByte(2);
        out.writeByte(2);
        for (int c : new int[] { 0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004, 0xFFFFFFFF, 0xFF00FF00 }) {
            out.writeInt(c);
        }
        out.write(new byte[] { 0, 0, 3 });
        sheet = new SpriteSheet();
        sheet.load(bytes.toByteArray(), 0);
    }

    @Test
    public void sheetFramesAnimationsAndPalettesAsStored() {
        assertEquals(6, sheet.getFrameWidth(1));
        assertEquals(-5, sheet.frameOffsetX(0));
        assertEquals(2, sheet.frameOffsetY(1));
        assertEquals(2, sheet.animLength(0));
        assertEquals(1, sheet.animFrame(0, 1));
        assertEquals(50, sheet.animDuration(0, 1));
        assertEquals(0xFF000004, sheet.pixelRows[1][1]);
        assertArrayEquals(new int[] { 0xFFFFFFFF, 0xFF00FF00 }, sheet.palette);
        assertEquals(3, sheet.getLineSpacing());
    }

    @Test
    public void animationStepsByFrameTimeAndLoopsOrHolds() {
        Sprite sprite = new Sprite(sheet, 0, 0);
        MathUtil.frameTime = 10;
        sprite.setAnimation(0, -1);
        sprite.update(9);
        assertEquals(0, sprite.frame);
        sprite.update(1);
        assertEquals(1, sprite.frame);
        // One long step crosses several: 50 ms ends step 1, the loop starts over, 100 ms more.
        sprite.update(15);
        assertEquals(1, sprite.frame);
        assertFalse(sprite.isFinished());
        sprite.update(0);
        assertEquals(1, sprite.frame);

        // The animation it has goes on; World sets -1 first to start one again.
        sprite.setAnimation(0, 2);
        assertEquals(1, sprite.frame);
        sprite.setAnimation(-1, -1);
        sprite.setAnimation(0, 2);
        sprite.update(29);
        assertEquals(1, sprite.frame);
        assertFalse(sprite.isFinished());
        sprite.update(1);
        assertTrue(sprite.isFinished());
        assertEquals(1, sprite.frame);
        sprite.update(100);
        assertEquals(1, sprite.frame);

        sprite.setAnimation(-1, -1);
        assertTrue(sprite.isFinished());
    }

    private static int width(String s) {
        int w = 0;
        for (char c : s.toCharArray()) {
            w += sheet.charWidth(c);
        }
        return w;
    }

    @Test
    public void textBreaksAtSpacesWithinTheWidthAndCodesTakeNoRoom() {
        int max = width("aa bb");
        assertArrayEquals(new short[] { 2, 6, 9 }, sheet.layoutText("aa bb cc", max));
        assertEquals("aa bb\ncc", sheet.wrapText("aa bb cc", max));
        assertEquals("\\1aa bb\ncc", sheet.wrapText("\\1aa bb cc", max));
        assertArrayEquals(new short[] { 2, 3, 6 }, sheet.layoutText("aa\nbb", 1000));
        // A word wider than the width keeps a line of its own.
        assertEquals("aaaaaaaa\nbb", sheet.wrapText("aaaaaaaa bb", width("aaa")));
        sheet.measureText("aa bb cc", sheet.layoutText("aa bb cc", max));
        assertEquals(max, SpriteSheet.textWidth);
        assertEquals(2 * sheet.getFontHeight() + 3, SpriteSheet.textHeight);
    }

    private static int gameKey(int code) throws Exception {
        Method m = MathUtil.class.getDeclaredMethod("toGameKey", int.class);
        m.setAccessible(true);
        return (Integer) m.invoke(GameMidlet.instance, code);
    }

    @Test
    public void keyCodesMapToGameKeysAndPressesWaitForAFrame() throws Exception {
        World w = GameMidlet.instance;
        assertEquals(1, gameKey(Player.UP));
        assertEquals(5, gameKey(w.getKeyCode(Canvas.FIRE)));
        assertEquals(7, gameKey(Canvas.KEY_NUM1));
        // World maps digit 5 back to its own number.
        assertEquals(11, gameKey(Canvas.KEY_NUM5));
        assertEquals(16, gameKey(Canvas.KEY_STAR));
        assertEquals(17, gameKey(Canvas.KEY_POUND));
        assertEquals(18, gameKey(-6));
        assertEquals(19, gameKey(-7));
        MathUtil.setOption(true, Canvas.FIRE, 12);
        assertEquals(12, gameKey(w.getKeyCode(Canvas.FIRE)));
        MathUtil.setOption(false, -6, 3);
        assertEquals(3, gameKey(-6));

        // While frames wait, a press is held at once but counts as pressed only from the next frame.
        MathUtil.resetKeys();
        w.keyPressed(Canvas.KEY_NUM1);
        assertTrue(MathUtil.isKeyHeld(7));
        assertFalse(MathUtil.isKeyPressed(7));
        assertEquals(-1, MathUtil.pollKey());
        w.keyReleased(Canvas.KEY_NUM1);
        assertFalse(MathUtil.isKeyHeld(7));
    }

    @Test
    public void saveBitsSurviveAWriteAndTheStartUpRead() throws Exception {
        WorldRulesTest.call("initSaveData");
        WorldRulesTest.call("setBit", 9);
        WorldRulesTest.call("setBit", 31);
        assertEquals(1 | 1 << 9 | 1 << 31, WorldRulesTest.call("readUnlockMask"));
        WorldRulesTest.call("setFirstRunFlag");
        Sprite.optionId = 3;
        WorldRulesTest.call("writeSaveData");

        Sprite.optionId = 0;
        WorldRulesTest.set("saveData", null);
        Method start = World.class.getDeclaredMethod("initState1", int.class);
        start.setAccessible(true);
        start.invoke(GameMidlet.instance, 0);
        assertEquals(3, Sprite.optionId);
        assertEquals(true, WorldRulesTest.call("isBitSet", 9));
        assertEquals(true, WorldRulesTest.call("isBitSet", 31));
        assertEquals(false, WorldRulesTest.call("isBitSet", 8));

        // A reset clears the unlocks but keeps the first-run flag.
        WorldRulesTest.call("resetSave");
        assertEquals(1, WorldRulesTest.call("readUnlockMask"));
        assertEquals(true, WorldRulesTest.call("isFirstRunFlag"));
    }
}
