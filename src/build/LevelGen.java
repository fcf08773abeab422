/*
 * Build step: writes the resource packs that loading and playing a level read into the class-path
 * root given as the only argument (the build runs it in generate-resources after PackGen:
 * java src/build/LevelGen.java target/classes), in the formats of api/formats.md. The level is
 * the plainest one that can be played: a small walled room of tiles, the player and the level's
 * settings record, no script blocks. The art is a blank placeholder: every frame a plain
 * rectangle.
 *   /7  level tile sheets             /8  item sheets (42)        /9  character sheets (5)
 *   /10 character skins (36)          /11 level 0: tile layer, tile flags, actors, scripts
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LevelGen {

    /** Frame colours (ARGB): floor, wall, player, item. */
    static final int[] COLOURS = { 0xFF506030, 0xFF806040, 0xFF3070D0, 0xFFD0C040 };

    /** Level 0's map, 14 x 16 tiles (it fits the screen): '#' wall (tile 1), '.' floor (tile 0), one row a line. */
    static final String[] MAP = {
        "##############",
        "#............#",
        "#............#",
        "#...####.....#",
        "#............#",
        "#........#...#",
        "#........#...#",
        "#............#",
        "#............#",
        "#............#",
        "#............#",
        "#...######...#",
        "#............#",
        "#............#",
        "#............#",
        "##############",
    };
    /** Flags of each tile (nibbles, in tile order): 0 floor, 4 wall (blocks the way). */
    static final int[] TILE_FLAGS = { 0, 4 };

    /** Id of the player's actor and of the level settings record. */
    static final int PLAYER = 1;
    static final int SETTINGS = -30;
    /** String id of the player's name: the level's first string (level strings are ids 603 and up). */
    static final int NAME = 603;

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();

        // "/7": the level tile sheets, entry labelKinds[level]: level 0's is entry 2 (tile 0 floor, tile 1
        // wall); entries 0 and 1, of levels not written, are empty.
        byte[] tiles = sheet(new int[][] { { 12, 12, 0, 0, 0 }, { 12, 12, 0, 0, 1 } }, new int[0][]);
        write(dir, "7", new byte[][] { new byte[0], new byte[0], tiles });

        // "/8": the item sheets, one frame each; "/9" the character sheets and "/10" their skins
        // (World's labelIndex: sheet 0 has 25 skins, 1 has 8, 2 to 4 one each): the player is a
        // 10 x 14 rectangle standing on its point, with one animation.
        byte[] item = sheet(new int[][] { { 8, 8, -4, -8, 3 } }, new int[][] { { 0, 100 } });
        byte[][] items = new byte[42][];
        for (int i = 0; i < items.length; i++) {
            items[i] = item;
        }
        write(dir, "8", items);
        byte[] character = sheet(new int[][] { { 10, 14, -5, -14, 2 } }, new int[][] { { 0, 100 } });
        write(dir, "9", new byte[][] { character, character, character, character, character });
        byte[][] skins = new byte[36][];
        for (int i = 0; i < skins.length; i++) {
            skins[i] = character;
        }
        write(dir, "10", skins);

        write(dir, "11", level());
    }

    /**
     * Level 0's pack: entries 0 to 2 the tile layer (size, tiles, flags), 3 the tile flags as
     * nibbles, 4 the entity records, 5 the script blocks.
     */
    static byte[][] level() throws IOException {
        int columns = MAP[0].length();
        int rows = MAP.length;
        ByteArrayOutputStream size = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(size);
        out.writeShort(columns);
        out.writeShort(rows);
        byte[] cells = new byte[columns * rows];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                cells[y * columns + x] = (byte) (MAP[y].charAt(x) == '#' ? 1 : 0);
            }
        }
        byte[] nibbles = new byte[(TILE_FLAGS.length + 1) / 2];
        for (int i = 0; i < TILE_FLAGS.length; i++) {
            nibbles[i / 2] |= TILE_FLAGS[i] << (i % 2 == 0 ? 4 : 0);
        }

        // The player: type 5 (a character), standing in the room, params[5] its name, params[19]
        // and [20] character sheet 0, skin 0; the settings record (type 9): params[0] the player,
        // [1] to [3] no leader, opponent or second car (-20), [4] to [8] no scripts, [9] the name
        // of portrait 0.
        int[] player = new int[25];
        player[5] = NAME;
        player[7] = 64 << 8;
        player[10] = -20;
        int[] settings = { PLAYER, -20, -20, -20, 0, 0, 0, 0, 0, NAME };
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        record(records, 5, PLAYER, 3 * 12 + 6, 6 * 12 + 6, player);
        record(records, 9, SETTINGS, 0, 0, settings);

        // No script blocks: a block count of 0.
        return new byte[][] { size.toByteArray(), cells, new byte[columns * rows], nibbles, records.toByteArray(),
            new byte[1] };
    }

    /**
     * An entity record: little-endian shorts type, id, x, y, n, then the n params.
     */
    static void record(ByteArrayOutputStream out, int type, int id, int x, int y, int[] params) {
        int[] head = { type, id, x, y, params.length };
        for (int i = 0; i < head.length + params.length; i++) {
            int value = i < head.length ? head[i] : params[i - head.length];
            out.write(value);
            out.write(value >> 8);
        }
    }

    /**
     * A sheet entry: frames {width, height, offsetX, offsetY, colour}, animations (rows of frame,
     * milliseconds pairs), one palette of COLOURS and a small plain font.
     */
    static byte[] sheet(int[][] frames, int[][] anims) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(frames.length);
        for (int i = 0; i < frames.length; i++) {
            for (int j = 0; j < 4; j++) {
                out.writeShort(frames[i][j]);
            }
            out.writeByte(frames[i][4]);
        }
        out.writeShort(anims.length);
        for (int i = 0; i < anims.length; i++) {
            out.writeShort(anims[i].length / 2);
            for (int j = 0; j < anims[i].length; j++) {
                out.writeShort(anims[i][j]);
            }
        }
        out.writeByte(1);
        out.writeByte(COLOURS.length);
        for (int c = 0; c < COLOURS.length; c++) {
            out.writeInt(COLOURS[c]);
        }
        out.writeInt(0xFFFFFFFF);
        out.writeByte(0);
        out.writeByte(8);
        out.writeByte(2);
        return bytes.toByteArray();
    }

    /**
     * Writes pack name: int count, count ints (entry lengths), then the entries.
     */
    static void write(File dir, String name, byte[][] entries) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, name)));
        out.writeInt(entries.length);
        for (int i = 0; i < entries.length; i++) {
            out.writeInt(entries[i].length);
        }
        for (int i = 0; i < entries.length; i++) {
            out.write(entries[i]);
        }
        out.close();
    }
}
