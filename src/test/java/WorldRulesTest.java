/*
 * World's own rules that its screens and play use: number, time and message formatting, the
 * distance estimate, the tile layer with World's blocking and ray queries on it. Plain JUnit:
 * private methods through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class WorldRulesTest {

    /**
     * Runs the first private static method of World with this name and as many parameters as there
     * are arguments; among overloads of equal arity, which one is found depends on
     * getDeclaredMethods order. The arguments are unboxed by invoke, so a long literal reaches a
     * long parameter.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : World.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        // Thrown when no method matches both name and parameter count.
        throw new NoSuchMethodException(name);
    }

    /**
     * Writes a static field of World by reflection; the value stays set for any later test in the
     * same JVM.
     */
    static void set(String name, Object value) throws Exception {
        Field f = World.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void timesAndNumbersAreFormatted() throws Exception {
        // 125000 ms is 125 s, which is 2 minutes and 5 seconds, so the seconds are padded to two
        // digits.
        assertEquals("2:05", call("formatTime", 125000L));
        assertEquals("999:59", call("formatTime", 999 * 60000L + 59000L));
        // 1000 minutes is past the largest shown value, 999:59, so the result is prefixed with
        // '>'.
        assertEquals(">999:00", call("formatTime", 1000 * 60000L));

        set("dotSeparatorMode", 0);
        // Four digits stay ungrouped; from five digits on, groups of three are split by '.'.
        assertEquals("1234", call("formatNumber", 1234L));
        assertEquals("12.345", call("formatNumber", 12345L));
        assertEquals("1.234.567", call("formatNumber", 1234567L));
        // A negative number is shown with "- " ahead of its grouped digits.
        assertEquals("- 123.456", call("formatNumber", -123456L));
        set("dotSeparatorMode", 1);
        set("commaSeparator", 0);
        assertEquals("12,345", call("formatNumber", 12345L));
        set("commaSeparator", 1);
        assertEquals("12 345", call("formatNumber", 12345L));
    }

    @Test
    public void messagePlaceholdersTakeTheirArguments() throws Exception {
        String[] args = { "Z", "W" };
        // The String[] goes in as one argument because a second argument stands before it in the
        // varargs list.
        assertEquals("XZY", call("formatMessage", "X%?0Y", args));
        assertEquals("W and Z", call("formatMessage", "%s1 and %s0", args));
        // A '%' that is not followed by a placeholder stays as written, including at the end or as
        // "%s" with no index.
        assertEquals("50% off", call("formatMessage", "50% off", args));
        assertEquals("100%", call("formatMessage", "100%", args));
        assertEquals("Up 5%s", call("formatMessage", "Up 5%s", args));
    }

    @Test
    public void distanceEstimateAndItsStrictLimit() {
        // The estimate for 30, 40 is 49, where the exact length is 50; the signs and the order of
        // the components do not change it.
        assertEquals(49, World.approxDistance(30, 40));
        assertEquals(49, World.approxDistance(-40, -30));
        // The offsets are 30 and 40, so the estimate is 49; the check passes only when the
        // estimate is below the limit.
        assertFalse(World.isWithinDistance(10, 10, 40, 50, 49));
        assertTrue(World.isWithinDistance(10, 10, 40, 50, 50));
    }

    @Test
    public void tileLayerBlockingAndRays() throws Exception {
        // A 6 x 4 map of 12-pixel tiles in a 24 x 12 viewport; flags bit 0 of cell (2, 1) mirrors x.
        byte[] tiles = new byte[24];
        byte[] flags = new byte[24];
        tiles[1 * 6 + 2] = 7;
        // 255 is stored as the byte -1, and getTile reads it back as an unsigned 255.
        tiles[3 * 6 + 5] = (byte) 255;
        flags[1 * 6 + 2] = 1;
        Sprite.setViewport(24, 12, 12, 12);
        Sprite.buildLayer(0, new byte[] { 0, 6, 0, 4 }, tiles, flags, null, false, 0, 0, 0);
        assertEquals(7, Sprite.getTile(0, 2, 1));
        assertEquals(255, Sprite.getTile(0, 5, 3));
        assertEquals(1, Sprite.getTileFlags(0, 2, 1));
        // Cell (2, 1) is column 2, row 1, which is index 1 * 6 + 2 = 8; cell (1, 2) is a different
        // cell, with no flags.
        assertEquals(0, Sprite.getTileFlags(0, 1, 2));
        // The scroll stays inside the map: at most 6 * 12 - 24 across and 4 * 12 - 12 down.
        Sprite.setLayerOrigin(0, 500, -5);
        assertEquals(48, Sprite.layerInfo[0][12]);
        assertEquals(0, Sprite.getLayerOffsetY(0));
        Sprite.setLayerOrigin(0, -7, 900);
        assertEquals(0, Sprite.layerInfo[0][12]);
        assertEquals(36, Sprite.getLayerOffsetY(0));
        Sprite.setLayerOrigin(0, 30, 5);
        assertEquals(30, Sprite.layerInfo[0][12]);

        // World's blocking flags: a wall (0x4) at column 4, row 2.
        World.tileFlags = new byte[6][4];
        World.tileFlags[4][2] = 4;
        // The pixel centre of row 2 (2 * 12 + 6 = 30) in 8.8 fixed point.
        int row2 = (2 * 12 + 6) << 8;
        // Pixel x 49 lies in column 4 (48 to 59); pixel x 47 lies in column 3.
        assertTrue(World.isBlocked((4 * 12 + 1) << 8, row2, 0));
        assertFalse(World.isBlocked((3 * 12 + 11) << 8, row2, 0));
        // Outside the map the nearest edge tile answers.
        World.tileFlags[5][0] = 8;
        World.tileFlags[0][3] = 8;
        assertTrue(World.isBlocked(900 << 8, -40 << 8, 0));
        assertTrue(World.isBlocked(-40 << 8, 900 << 8, 0));
        // (-40, 0) falls back to tile (0, 0), whose flags are zero.
        assertFalse(World.isBlocked(-40 << 8, 0, 0));

        // A hit returns column << 16 | row, here 4 << 16 | 2.
        assertEquals(4 << 16 | 2, World.castRay(6 << 8, row2, 70 << 8, row2, 4));
        assertEquals(3, World.lastDirection);
        assertEquals(4 << 16 | 2, World.castRay(70 << 8, row2, 6 << 8, row2, 4));
        assertEquals(4, World.lastDirection);
        // Pixel x 40 is still in column 3, so the ray ends before the wall, returns -1 and sets
        // lastDirection to 0.
        assertEquals(-1, World.castRay(6 << 8, row2, 40 << 8, row2, 4));
        assertEquals(0, World.lastDirection);
        int column4 = (4 * 12 + 6) << 8;
        assertEquals(4 << 16 | 2, World.castRay(column4, 2 << 8, column4, 45 << 8, 4));
        assertEquals(1, World.lastDirection);
        // Another mask does not see the wall.
        assertEquals(-1, World.castRay(6 << 8, row2, 70 << 8, row2, 0x40));
    }
}
