/*
 * The level's actor list as World's level load builds it from the entity records (little-endian
 * shorts, parsed by World.parseSpriteTable) and as play changes it: lookups, removal, and the
 * restart that brings back the committed state. Plain JUnit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ActorListTest {

    /** The level settings record: controlled actor 1, no leader, opponent or car, portrait names 811, 812. */
    private static final int[] SETTINGS = { 9, -30, 0, 0, 11, 1, -20, -20, -20, 0, 0, 0, 0, 0, 811, 812 };

    /** type, id, x, y, then 21 params: [5] name, [19] sheet, [20] skin. */
    private static int[] record(int type, int id, int x, int y, int name, int sheet, int skin) {
        int[] r = new int[5 + 21];
        r[0] = type;
        r[1] = id;
        r[2] = x;
        r[3] = y;
        r[4] = 21;
        r[5 + 5] = name;
        r[5 + 19] = sheet;
        r[5 + 20] = skin;
        return r;
    }

    private static byte[] littleEndian(int[]... records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] r : records) {
            for (int v : r) {
                out.write(v);
                out.write(v >> 8);
            }
        }
        return out.toByteArray();
    }

    private static List<Integer> ids() {
        List<Integer> ids = new ArrayList<Integer>();
        for (Actor a = Actor.head; a != null; a = a.next) {
            ids.add(a.actorId);
        }
        return ids;
    }

    @Test
    public void recordsBecomeTheActorListAndSettings() throws Exception {
        Actor.resetAll();
        WorldRulesTest.call("parseSpriteTable", littleEndian(SETTINGS, record(5, 1, 42, -3, 1812, 0, 4), record(6, 2, 300, 78, 0, 1, 0)));
        // World's camera first, then the records in their order.
        assertEquals(List.of(-1, -30, 1, 2), ids());
        assertEquals(3, Actor.head.type);
        Actor player = World.playerUnit;
        assertSame(Actor.findById(1), player);
        assertEquals(42, player.x >> 8);
        assertEquals(-3, player.y >> 8);
        assertEquals(4, player.variant);
        assertEquals(1, Actor.findById(2).sheet);
        // The player's name (modulo 1000) picks the second portrait name.
        java.lang.reflect.Field f = World.class.getDeclaredField("fuelA");
        f.setAccessible(true);
        assertEquals(Actor.nameIndex(811) + 1, f.getInt(null));
    }

    @Test
    public void removalLookupsAndRestart() {
        Actor.resetAll();
        Actor.create(SETTINGS);
        Actor a = Actor.create(record(5, 1, 10, 10, 0, 0, 3));
        Actor.create(record(4, 5, 20, 20, 0, 7, 1));
        Actor.refreshAll(-1);
        a.x = 15 << 8;
        Actor.commitAll();
        // A short record, as a script spawns, looks like the first actor of its type.
        Actor spawned = Actor.create(new int[] { 4, Actor.nextId(), 30, 30, 0 });
        assertEquals(6, spawned.actorId);
        assertEquals(7, spawned.sheet);
        assertEquals(1, spawned.variant);
        Actor.create(new int[] { 4, 6, 31, 31, 0 });
        assertSame(spawned, Actor.findById(6));
        assertNull(Actor.findById(99));

        // Removing a group drops every actor with that id at the next reindex, the order kept.
        Actor.removeGroup(6);
        Actor.reindex(true);
        assertEquals(List.of(-30, 1, 5), ids());

        // A restart brings back the committed state of the level's actors only.
        a.x = 99 << 8;
        Actor.create(new int[] { 4, Actor.nextId(), 1, 1, 0 });
        Actor.refreshAll(-1);
        assertEquals(List.of(-30, 1, 5), ids());
        assertEquals(15, a.x >> 8);
    }
}
