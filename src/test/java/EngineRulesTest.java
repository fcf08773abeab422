/*
 * Rules of the engine statics that World's loading and play rest on: pack entries and the string
 * table, fixed-point maths and random ranges, and the path finder around walls. Plain JUnit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class EngineRulesTest {

    /** A string chunk: int first, int count, then each string as a short length and UTF-8 bytes. */
    private static byte[] chunk(int first, String... texts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(first);
        out.writeInt(texts.length);
        for (String t : texts) {
            byte[] b = t.getBytes("UTF-8");
            out.writeShort(b.length);
            out.write(b);
        }
        return bytes.toByteArray();
    }

    /** Writes a pack (count, lengths, entries) at the class-path root and gives its path. */
    private static String pack(byte[]... entries) throws Exception {
        File file = new File(EngineRulesTest.class.getResource("/").toURI().getPath(), "enginetest");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeInt(entries.length);
        for (byte[] e : entries) {
            out.writeInt(e.length);
        }
        for (byte[] e : entries) {
            out.write(e);
        }
        out.close();
        file.deleteOnExit();
        return "/enginetest";
    }

    @Test
    public void packEntriesObjectTablesAndStringIds() throws Exception {
        byte[] table = { 0, 0, 0, 2, 0x0F, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE };
        String path = pack(new byte[] { 1, 2, 3 }, table, chunk(2, "ab", "\u00e9t\u00e9"), chunk(3, "X", "Y"), chunk(0, "zero"));
        MathUtil.openPack(path);
        assertArrayEquals(new byte[] { 1, 2, 3 }, MathUtil.readEntry(0));
        assertArrayEquals(new short[] { 0xFFF, -2 }, (short[]) MathUtil.readObject(1));
        MathUtil.closePack();

        MathUtil.encoding = "UTF-8";
        MathUtil.loadStrings(path, 0, 2);
        assertEquals("ab", MathUtil.getText(2));
        assertEquals("\u00e9t\u00e9", MathUtil.getText(3));
        // keep 1 adds ids and replaces the ones it holds again.
        MathUtil.loadStrings(path, 1, 3);
        assertEquals("ab", MathUtil.getText(2));
        assertEquals("X", MathUtil.getText(3));
        assertEquals("Y", MathUtil.getText(4));
        // keep 0 starts from an empty table.
        MathUtil.loadStrings(path, 0, 4);
        assertEquals("zero", MathUtil.getText(0));
        try {
            MathUtil.getText(2);
            fail("id 2 outlived a keep 0 load");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void fixedPointSineRootAndProduct() {
        assertEquals(256, MathUtil.sin(64));
        assertEquals(-256, MathUtil.sin(192));
        assertEquals(-256, MathUtil.sin(-64));
        assertEquals(256, MathUtil.sin(64 + 3 * MathUtil.fullCircle));
        for (int n = 0; n < 5000; n++) {
            int r = MathUtil.sqrt(n);
            assertTrue("sqrt " + n, r * r <= n && (r + 1) * (r + 1) > n);
        }
        assertEquals(46340, MathUtil.sqrt(Integer.MAX_VALUE));
        assertEquals(-128, MathUtil.multiply(-256, 128));
        // The product is taken in 64 bits before the shift.
        assertEquals(1 << 24, MathUtil.multiply(1 << 16, 1 << 16));
    }

    @Test
    public void randomTakesBothEndsOfItsRange() {
        MathUtil.seedRandom(7);
        boolean low = false, high = false;
        for (int n = 0; n < 4000; n++) {
            int r = MathUtil.random(-3, 5);
            assertTrue("random " + r, r >= -3 && r <= 5);
            low |= r == -3;
            high |= r == 5;
        }
        assertTrue(low && high);
        assertEquals(7, MathUtil.random(7, 7));
        // Script command 167 calls one of its four scripts at random, never past the fourth.
        for (int n = 0; n < 200; n++) {
            World.executeCommand(167, 1, 2, 3, 4, 0, 0, 0, 0);
        }
    }

    @Test
    public void pathGoesAroundAWallAndFailsWhenItIsClosed() {
        // 5 x 5 corners, a wall down column 2 from row 0 to row 3: the way round is through row 4.
        byte[] grid = new byte[25];
        for (int row = 0; row < 4; row++) {
            grid[row * 5 + 2] = 1;
        }
        Hud hud = new Hud();
        hud.setGrid(5, 5, grid, 10, 14, 10, 8);
        hud.setRoute(0, 0, 2, 4, 0);
        int n = hud.pathLength();
        assertTrue(n > 0);
        assertEquals(4, hud.pathX(0));
        assertEquals(0, hud.pathY(0));
        assertEquals(0, hud.pathX(n - 1));
        assertEquals(0, hud.pathY(n - 1));
        boolean belowWall = false;
        for (int i = 0; i < n; i++) {
            assertEquals(0, grid[hud.pathY(i) * 5 + hud.pathX(i)]);
            if (i > 0) {
                assertTrue(Math.abs(hud.pathX(i) - hud.pathX(i - 1)) <= 1 && Math.abs(hud.pathY(i) - hud.pathY(i - 1)) <= 1);
            }
            belowWall |= hud.pathX(i) == 2 && hud.pathY(i) == 4;
        }
        assertTrue(belowWall);
        // The cheapest way: diagonals down to row 4 and back up, 9 corners.
        assertEquals(9, n);

        // Straight steps only on an open grid: a 3 x 3 offset takes 7 corners.
        hud.setGrid(5, 5, new byte[25], 10, 14, 10, 4);
        hud.setRoute(0, 0, 0, 3, 3);
        assertEquals(7, hud.pathLength());

        grid[4 * 5 + 2] = 1;
        hud.setGrid(5, 5, grid, 10, 14, 10, 8);
        hud.setRoute(0, 0, 2, 4, 0);
        assertEquals(0, hud.pathLength());
    }
}
