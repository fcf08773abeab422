/*
 * Build step: writes the resource packs that the game reads at start-up, for its main menu and the
 * screens that the menu opens (dialogs, options, help, about, awards, level select), into
 * the class-path root given as the only argument (the build runs it in generate-resources:
 * java src/build/PackGen.java target/classes), in the formats that MathUtil (packs, string
 * chunks) and SpriteSheet.load (sheets) read. The art is a blank placeholder: every frame a plain
 * rectangle.
 *   /0  sounds: 42 MIDI files        /1  string table      /2  fonts and their text colours
 *   /4  logo, HUD and menu sheets     /5  main menu sheet   /6  title screen images (PNG)
 * and, through its class LevelGen below, the packs of a level (/7 to /11).
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class PackGen {

    /**
     * Texts of the string table, id then text: soft key labels, title screen, sound dialog, main menu,
     * options, exit and reset dialogs, difficulty prompt, pause menu, level select and awards
     * (chapter titles and texts), award names and texts, credits, help pages.
     */
    static final String[] STRINGS = {
        "0", "Select",
        "1", "OK",
        "2", "Back",
        "6", "Yes",
        "7", "No",
        "12", "Turn sound on?",
        "13", "Sound",
        "18", "On",
        "19", "Off",
        "20", "Music",
        "21", "Loading",
        "23", "Press 5",
        "24", "Exit the game?",
        "27", "v1.0",
        "28", "Main menu",
        "29", "New game",
        "31", "More games",
        "33", "Awards",
        "34", "Options",
        "35", "Help",
        "37", "About",
        "39", "Exit",
        "41", "Difficulty",
        "42", "Easy",
        "43", "Normal",
        "44", "Hard",
        "46", "Reset progress",
        "47", "Reset all progress?",
        "49", "Progress reset.",
        "50", "Paused",
        "52", "Continue",
        "53", "Resume",
        "55", "Quit to the main menu?",
        "58", "Select level",
        "246", "Info",
        "252", "About\n\nVersion %v0\n\nA J2ME action game.\n\nThanks for playing!",
        "313", "Mission",
        "314", "Level 1",
        "343", "Explore the room.",
        "392", "Log",
        "393", "Team",
        "394", "Goals",
        "467", "Main goals",
        "468", "Other goals",
        "586", "Page",
        "587", "Use the arrow keys or 2, 4, 6 and 8 to choose.",
        "588", "Press 5 or fire to confirm.",
        "589", "The left soft key opens the info panel: tasks, notes and team.",
        "590", "The right soft key pauses the game.",
        "591", "Finish a level to open the next one under Select level.",
        "593", "In a chase, keep close to the car you follow.",
        "594", "When a key is shown, press it in time.",
        "595", "Play well to earn the badges shown under Awards.",
    };

    /**
     * Level select and awards rows (chapters 1 to 7): the string offset of each row; its title is
     * 59 + offset, its two texts 427 + offset and 437 + offset.
     */
    static final int[] CHAPTERS = { 0, 2, 3, 4, 6, 7, 8 };
    /**
     * The awards, three a chapter: the string id of each one's name (its text is 104 + 2 * award,
     * as World looks both up, 118 read as 166).
     */
    static final int[] AWARDS = { 103, 105, 107, 115, 165, 119, 121, 123, 125, 127, 129, 131, 139, 141, 143, 145,
        147, 149, 151, 153, 163 };

    /**
     * Frame colours (ARGB) of every palette: dark blue, blue, grey, orange, white.
     */
    static final int[] COLOURS = { 0xFF102040, 0xFF3060A0, 0xFFA0A0A0, 0xFFE09020, 0xFFFFFFFF };
    /**
     * Text colours (12-bit 0xRGB) of palettes 0 to 3: white, yellow, grey (disabled), light grey.
     */
    static final short[] TEXT_COLOURS = { 0xFFF, 0xFC0, 0x888, 0xCCC };
    static final int PALETTES = 4;

    /**
     * Sheets as World draws them: frame rows {frame, width, height, offsetX, offsetY, colour};
     * frames not listed are 8 x 8.
     */
    static final int[][] LOGO = { { 0, 120, 60, 0, 0, 3 } };
    /**
     * The HUD sheet: in the main menu, the list's up (180) and down (179) arrows at x 88; on the
     * help pages, the right (181) and left (182) arrows beside the page number; on the option
     * panels, the list's bottom (252) and top (253) marks and the title tab (255) from the panel's
     * left edge; the lock beside a difficulty not yet open (259); the right (262) and left (264)
     * arrows beside the chapter title; in the chase, the light (218) whose size sets the catch
     * box; in play, from 270 on, the portraits of a level's characters (8 x 8 for now).
     */
    static final int[][] HUD = { { 179, 12, 6, -6, -3, 4 }, { 180, 12, 6, -6, -3, 4 }, { 181, 8, 10, -4, -5, 3 },
        { 182, 8, 10, -4, -5, 3 }, { 218, 80, 80, -40, -40, 4 }, { 252, 12, 6, -6, -3, 4 }, { 253, 12, 6, -6, -3, 4 }, { 255, 80, 16, 0, -8, 0 },
        { 259, 8, 10, 0, 0, 2 }, { 262, 8, 10, -4, -5, 3 }, { 264, 8, 10, -4, -5, 3 } };
    /**
     * Screen frames: 0 and 1 the loading bar (filled part, rest) across the screen width, 2 the
     * background tile, 3 the tick drawn every 6 pixels, 4 the mark drawn left of the right edge.
     */
    static final int[][] BARS = { { 0, 176, 8, 0, 0, 3 }, { 1, 176, 8, 0, 0, 0 }, { 2, 176, 32, 0, 0, 1 },
        { 3, 4, 2, 0, 0, 2 }, { 4, 40, 4, -40, 0, 4 } };
    /** Menu frames: 0 title bar, 1 header line, 2 selected row's underline, 3 header band. */
    static final int[][] MENU_BARS = { { 0, 168, 20, 0, 0, 0 }, { 1, 108, 2, 0, 0, 4 }, { 2, 110, 2, 0, 0, 3 },
        { 3, 176, 16, 0, 0, 1 } };
    /**
     * The main menu sheet: 1 panel, 13 and 14 an award won and not yet won (left of its name, in
     * the awards), 16 corner mark, 17 and 18 soft key marks at the bottom corners, 19 selected row
     * mark, 21 row rule, 22 and 23 the cursor (animation 1), 27 the picture left of the list.
     */
    static final int[][] MENU = { { 1, 176, 150, 0, 0, 0 }, { 13, 14, 14, 0, -12, 3 }, { 14, 14, 14, 0, -12, 2 },
        { 16, 8, 8, 0, 0, 2 }, { 17, 16, 8, 2, -10, 3 },
        { 18, 16, 8, -18, -10, 3 }, { 19, 12, 10, 0, 0, 3 }, { 21, 110, 1, 0, 0, 1 }, { 22, 10, 10, 0, 0, 4 },
        { 23, 10, 10, 0, 0, 3 }, { 27, 24, 24, 0, 0, 1 } };
    /**
     * The play sheet (sprites 9): 21 and 22 the timing bar's back and fill, centred on the point
     * drawn at (the fill's width sets the bar's); its other frames are 8 x 8 for now.
     */
    static final int[][] PLAY_BARS = { { 21, 100, 8, -50, -4, 0 }, { 22, 100, 8, -50, -4, 3 } };
    /** Animations of the main menu sheet: 1 is the cursor. */
    static final int[][] CURSOR = { { 0, 100 }, { 22, 200, 23, 200 } };
    static final int[][] NONE = {};

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();

        byte[] midi = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0 };
        byte[][] sounds = new byte[42][];
        for (int i = 0; i < sounds.length; i++) {
            sounds[i] = midi;
        }
        write(dir, "0", sounds);

        // Entry 0: the general strings; entry 1: those needed before the first loading step (none);
        // entries 2 + level: the level's own strings (LevelGen).
        byte[][] texts = LevelGen.texts();
        texts[0] = strings();
        texts[1] = chunk(0, new String[0]);
        write(dir, "1", texts);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(TEXT_COLOURS.length);
        for (int i = 0; i < TEXT_COLOURS.length; i++) {
            out.writeShort(TEXT_COLOURS[i]);
        }
        // Entry 0: the fonts' text colours; entries 1 to 3: the fonts (World's sprites 2, 1 and 3), with no
        // frames; the first, for menus and dialogs, bold (MIDP Font styles).
        write(dir, "2", new byte[][] { bytes.toByteArray(), sheet(0, NONE, NONE, 1), sheet(0, NONE, NONE, 0),
            sheet(0, NONE, NONE, 0) });

        // Entries 0 logo, 1 HUD, 3 screen frames, 6 play sheet, 10 menu frames; the other sheets drawn
        // only in play (2, 5, 7 to 9) have one frame for now; entry 4 is not read.
        byte[] one = sheet(1, NONE, NONE, 0);
        write(dir, "4", new byte[][] { sheet(1, LOGO, NONE, 0), sheet(300, HUD, LevelGen.STILL, 0), sheet(24, NONE, NONE, 0),
            sheet(5, BARS, NONE, 0), new byte[0], one, sheet(35, PLAY_BARS, LevelGen.STILL, 0), one, one, one,
            sheet(4, MENU_BARS, NONE, 0) });
        write(dir, "5", new byte[][] { sheet(28, MENU, CURSOR, 0) });
        // The title screen's picture and the mark shown beside the entry of other games.
        write(dir, "6", new byte[][] { png(176, 205, 0x203860), png(16, 8, 0xE09020) });

        LevelGen.main(args);
    }

    /**
     * A sheet entry with count frames (rows as in the tables above), animations (rows of frame,
     * milliseconds pairs), PALETTES palettes of COLOURS, and a small font of the given style.
     */
    static byte[] sheet(int count, int[][] frames, int[][] anims, int fontStyle) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int[][] rows = new int[count][];
        for (int i = 0; i < frames.length; i++) {
            rows[frames[i][0]] = frames[i];
        }
        out.writeShort(count);
        for (int i = 0; i < count; i++) {
            int[] row = rows[i] != null ? rows[i] : new int[] { i, 8, 8, 0, 0, 2 };
            for (int j = 1; j < 5; j++) {
                out.writeShort(row[j]);
            }
            out.writeByte(row[5]);
        }
        out.writeShort(anims.length);
        for (int i = 0; i < anims.length; i++) {
            out.writeShort(anims[i].length / 2);
            for (int j = 0; j < anims[i].length; j++) {
                out.writeShort(anims[i][j]);
            }
        }
        out.writeByte(PALETTES);
        out.writeByte(COLOURS.length);
        for (int p = 0; p < PALETTES; p++) {
            for (int c = 0; c < COLOURS.length; c++) {
                out.writeInt(COLOURS[c]);
            }
        }
        for (int p = 0; p < PALETTES; p++) {
            out.writeInt(0xFFFFFFFF);
        }
        out.writeByte(fontStyle);
        out.writeByte(8);
        out.writeByte(2);
        return bytes.toByteArray();
    }

    /**
     * The string chunk of STRINGS, with the chapter and award texts: ids 0 to the highest id in
     * STRINGS, the ones not listed empty.
     */
    static byte[] strings() throws IOException {
        int last = 0;
        for (int i = 0; i < STRINGS.length; i += 2) {
            last = Math.max(last, Integer.parseInt(STRINGS[i]));
        }
        String[] table = new String[last + 1];
        for (int i = 0; i < STRINGS.length; i += 2) {
            table[Integer.parseInt(STRINGS[i])] = STRINGS[i + 1];
        }
        for (int i = 0; i < CHAPTERS.length; i++) {
            table[59 + CHAPTERS[i]] = "Chapter " + (i + 1);
            table[427 + CHAPTERS[i]] = "The cases of chapter " + (i + 1) + ".";
            table[437 + CHAPTERS[i]] = "Finish its levels to earn its badges.";
        }
        LevelGen.briefings(table);
        for (int i = 0; i < AWARDS.length; i++) {
            table[AWARDS[i]] = "Badge " + (char) ('A' + i % 3) + " of chapter " + (i / 3 + 1);
            table[i == 7 ? 166 : 104 + 2 * i] = "Badge " + (char) ('A' + i % 3) + ": won in chapter " + (i / 3 + 1) + ".";
        }
        return chunk(0, table);
    }

    /**
     * A string chunk: int first id, int count, then each string's UTF-8 byte length and bytes.
     */
    static byte[] chunk(int first, String[] table) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(first);
        out.writeInt(table.length);
        for (int i = 0; i < table.length; i++) {
            byte[] text = (table[i] == null ? "" : table[i]).getBytes("UTF-8");
            out.writeShort(text.length);
            out.write(text);
        }
        return bytes.toByteArray();
    }

    /**
     * A PNG image of the given size in one colour (0xRRGGBB).
     */
    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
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

/*
 * The packs that loading and playing a level read, written by PackGen's main into the same
 * class-path root, in the formats that World's loader, SpriteSheet.load and Actor read. Every level
 * that play can load is the same small walled room of tiles with the player, the level's settings
 * record and a way out (an item whose use shows the results and loads the next level); its own
 * actors, script blocks and texts come from the table LEVELS. The art is a blank placeholder: every
 * frame a plain rectangle.
 *   /7  level tile sheets             /8  item sheets (42)        /9  character sheets (5)
 *   /10 character skins (36)          /11 + level: the level's tile layer, tile flags, actors, scripts
 */
class LevelGen {

    /** Frame colours (ARGB): floor, wall, player, item. */
    static final int[] COLOURS = { 0xFF506030, 0xFF806040, 0xFF3070D0, 0xFFD0C040 };

    /** The room, 14 x 16 tiles (it fits the screen): '#' wall (tile 1), '.' floor (tile 0), one row a line. */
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

    /** Id of the player's actor, of the way out and of the level settings record. */
    static final int PLAYER = 1;
    static final int EXIT = 9;
    static final int SETTINGS = -30;
    /** String id of the player's name: the level's first string (level strings are ids 603 and up). */
    static final int NAME = 603;
    /** The block that using the way out runs: the results (command 135), then the next level (114). */
    static final int END = 190;

    /**
     * Each level's actors besides the player, the way out and the settings: rows of type, id, x, y,
     * then pairs of a params index and its value (params[14], Actor.PARAM_USE, is the block that
     * using it runs). Level 0: an item whose use shows its note.
     */
    static final int[][] ACTORS_0 = { { 4, 2, 90, 78, 14, 100 } };
    /**
     * Each level's script blocks, in the notation that script() reads (block END is added to every
     * level). Level 0: using the item (block 100) shows its note (text 604) as a dialog line of the
     * player.
     */
    static final String[] SCRIPT_0 = {
        "B100 0:[60 1 0 1 -1]",
    };
    /** Each level's texts from id 604 (603 is the player's name). */
    static final String[] TEXTS_0 = { "A note: explore the room, then come back." };

    /** Level 9, the gun battle's: its actors and blocks (the gun-battle job adds them). */
    static final int[][] ACTORS_9 = {};
    static final String[] SCRIPT_9 = {};
    static final String[] TEXTS_9 = {};

    /**
     * Level 19, the chase's: a road up a long map; the leader (the player's car, id 20) stands
     * behind the opponent (21), whose target (params[10]) it is and whose catch runs the results
     * (params[14] END); a second car (22) parks by the road. Cars are type 16 on item sheet 0,
     * params[1] their speed (8.8 pixels a frame). The settings name them, and the block the chase
     * gauge runs when it empties (params[7]): the lost block 110, a line (text 604) and a restart
     * in place (184).
     */
    static final int[][] ACTORS_19 = { { 16, 20, 114, 2370 }, { 16, 21, 66, 2280, 1, 1024, 10, 20, 14, END },
        { 16, 22, 150, 2220 }, { 9, SETTINGS, 0, 0, 0, PLAYER, 1, 20, 2, 21, 3, 22, 7, 110, 9, NAME } };
    static final String[] SCRIPT_19 = { "B110 0:[60 1 0 1 -1] 1:[117]" };
    static final String[] TEXTS_19 = { "It got away. Again!" };
    /**
     * Level 19's map: a road 11 tiles wide between walls (its edges), 200 rows long (longer than
     * the leader drives at top speed before the gauge runs out).
     */
    static final String[] ROAD = new String[200];
    static {
        java.util.Arrays.fill(ROAD, "##...........##");
    }

    /**
     * Until the packs job draws the animations of the HUD, play and character sheets: each of the
     * 382 animations World names there (walking 113 to 128, carousel 334 to 337, aiming 378 to 381
     * the highest) shows frame 0.
     */
    static final int[][] STILL = new int[382][];
    static {
        java.util.Arrays.fill(STILL, new int[] { 0, 100 });
    }

    static final int[][] NO_ACTORS = {};
    static final String[] NONE = {};

    /**
     * The levels that play can load (World's chapter table, and so Select level, Continue and
     * command 114), in the order they are played: level, its actors, script blocks and texts (and
     * its map, if not the room). Each one's way out leads to the next; the last one ends the game
     * (114 -1).
     */
    static final Object[][] LEVELS = {
        { 0, ACTORS_0, SCRIPT_0, TEXTS_0 },
        { 1, NO_ACTORS, NONE, NONE },
        { 2, NO_ACTORS, NONE, NONE },
        { 4, NO_ACTORS, NONE, NONE },
        { 6, NO_ACTORS, NONE, NONE },
        { 7, NO_ACTORS, NONE, NONE },
        { 8, NO_ACTORS, NONE, NONE },
        { 9, ACTORS_9, SCRIPT_9, TEXTS_9 },
        { 11, NO_ACTORS, NONE, NONE },
        { 12, NO_ACTORS, NONE, NONE },
        { 13, NO_ACTORS, NONE, NONE },
        { 16, NO_ACTORS, NONE, NONE },
        { 17, NO_ACTORS, NONE, NONE },
        { 18, NO_ACTORS, NONE, NONE },
        { 19, ACTORS_19, SCRIPT_19, TEXTS_19, ROAD },
        { 20, NO_ACTORS, NONE, NONE },
        { 21, NO_ACTORS, NONE, NONE },
        { 22, NO_ACTORS, NONE, NONE },
        { 23, NO_ACTORS, NONE, NONE },
    };
    /** World's levels (labels, labelKinds: 29) and its tile sheets (labelKinds values 0 to 5). */
    static final int LEVEL_COUNT = 29;
    static final int TILE_SHEETS = 6;

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();

        // "/7": the level tile sheets, entry labelKinds[level]: all the same (tile 0 floor, tile 1 wall).
        byte[] tiles = sheet(new int[][] { { 12, 12, 0, 0, 0 }, { 12, 12, 0, 0, 1 } }, new int[0][]);
        byte[][] sheets = new byte[TILE_SHEETS][];
        for (int i = 0; i < sheets.length; i++) {
            sheets[i] = tiles;
        }
        PackGen.write(dir, "7", sheets);

        // "/8": the item sheets, one frame each; "/9" the character sheets and "/10" their skins
        // (World's labelIndex: sheet 0 has 25 skins, 1 has 8, 2 to 4 one each): the player is a
        // 10 x 14 rectangle standing on its point, with one animation.
        byte[] item = sheet(new int[][] { { 8, 8, -4, -8, 3 } }, new int[][] { { 0, 100 } });
        byte[][] items = new byte[42][];
        for (int i = 0; i < items.length; i++) {
            items[i] = item;
        }
        PackGen.write(dir, "8", items);
        byte[] character = sheet(new int[][] { { 10, 14, -5, -14, 2 } }, STILL);
        PackGen.write(dir, "9", new byte[][] { character, character, character, character, character });
        byte[][] skins = new byte[36][];
        for (int i = 0; i < skins.length; i++) {
            skins[i] = character;
        }
        PackGen.write(dir, "10", skins);

        for (int i = 0; i < LEVELS.length; i++) {
            int next = i + 1 < LEVELS.length ? ((Integer) LEVELS[i + 1][0]).intValue() : -1;
            PackGen.write(dir, "" + (11 + ((Integer) LEVELS[i][0]).intValue()), level(LEVELS[i], next));
        }
    }

    /**
     * The entries of "/1": 0 and 1 left for PackGen, 2 + level each level's texts from id 603 (the
     * player's name first), empty for levels not written.
     */
    static byte[][] texts() throws IOException {
        byte[][] entries = new byte[2 + LEVEL_COUNT][];
        for (int i = 2; i < entries.length; i++) {
            entries[i] = PackGen.chunk(NAME, new String[0]);
        }
        for (int i = 0; i < LEVELS.length; i++) {
            String[] own = (String[]) LEVELS[i][3];
            String[] table = new String[1 + own.length];
            table[0] = "Hero";
            System.arraycopy(own, 0, table, 1, own.length);
            entries[2 + ((Integer) LEVELS[i][0]).intValue()] = PackGen.chunk(NAME, table);
        }
        return entries;
    }

    /** Each level's briefing in the general string table: its title 314 + level, its text 343 + level. */
    static void briefings(String[] table) {
        for (int i = 0; i < LEVELS.length; i++) {
            int level = ((Integer) LEVELS[i][0]).intValue();
            table[314 + level] = "Level " + (i + 1);
            table[343 + level] = i == 0 ? "Explore the room." : level == 19 ? "Catch the car." : "Find the way out.";
        }
    }

    /**
     * A level's pack from its row of LEVELS: entries 0 to 2 the tile layer (size, tiles, flags), 3
     * the tile flags as nibbles, 4 the entity records, 5 the script blocks; its way out ends on
     * level next (-1: the game's end).
     */
    static byte[][] level(Object[] row, int next) throws IOException {
        String[] map = row.length > 4 ? (String[]) row[4] : MAP;
        int columns = map[0].length();
        int rows = map.length;
        ByteArrayOutputStream size = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(size);
        out.writeShort(columns);
        out.writeShort(rows);
        byte[] cells = new byte[columns * rows];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                cells[y * columns + x] = (byte) (map[y].charAt(x) == '#' ? 1 : 0);
            }
        }
        byte[] nibbles = new byte[(TILE_FLAGS.length + 1) / 2];
        for (int i = 0; i < TILE_FLAGS.length; i++) {
            nibbles[i / 2] |= TILE_FLAGS[i] << (i % 2 == 0 ? 4 : 0);
        }

        // The player: type 5 (a character), standing in the room, params[5] its name, params[19]
        // and [20] character sheet 0, skin 0; the settings record (type 9): params[0] the player,
        // [1] to [3] no leader, opponent or second car (-20), [4] to [8] no scripts, [9] the name
        // of portrait 0; the way out, an item (type 4 on item sheet 0) below the player.
        int[] player = new int[25];
        player[5] = NAME;
        player[7] = 64 << 8;
        player[10] = -20;
        int[] settings = { PLAYER, -20, -20, -20, 0, 0, 0, 0, 0, NAME };
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        record(records, 5, PLAYER, 3 * 12 + 6, 6 * 12 + 6, player);
        int[][] actors = (int[][]) row[1];
        for (int a = 0; a < actors.length; a++) {
            int[] params = new int[25];
            for (int p = 4; p < actors[a].length; p += 2) {
                params[actors[a][p]] = actors[a][p + 1];
            }
            if (actors[a][0] == 9) {
                // The level's own settings record, in place of the plain one.
                settings = params;
                continue;
            }
            record(records, actors[a][0], actors[a][1], actors[a][2], actors[a][3], params);
        }
        int[] exit = new int[25];
        exit[14] = END;
        record(records, 4, EXIT, 3 * 12 + 6, 10 * 12 + 6, exit);
        record(records, 9, SETTINGS, 0, 0, settings);

        String[] own = (String[]) row[2];
        String[] blocks = new String[own.length + 1];
        System.arraycopy(own, 0, blocks, 0, own.length);
        blocks[own.length] = "B" + END + " 0:[37 135] 1:[38 114 " + next + "]";
        return new byte[][] { size.toByteArray(), cells, new byte[columns * rows], nibbles, records.toByteArray(),
            script(blocks) };
    }

    /**
     * Entry 5 of a level pack, the script blocks, as World's parseBlocks reads them, from one string
     * a block: "B<id>" starts the block; "E<type>,<flags>[,<actor>]" starts an entry (a step before
     * any entry starts a plain one, type 0); "<wait>:" starts a step, whose waits rise; "[op w ...]"
     * is an opcode with its operand words (opcode 42 takes a byte; a 32-bit mask is two words, low
     * first). Format: u8 block count; per block s16 id, u8 entry count; then the entries in order,
     * each u8 type, u8 flags, [s16 actor for types 2 and 3], s16 step count, and per step s16 wait,
     * u8 op count, then the ops. All little-endian.
     */
    static byte[] script(String[] blocks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        out.write(blocks.length);
        for (int b = 0; b < blocks.length; b++) {
            int entries = 0;
            ByteArrayOutputStream header = null;
            ByteArrayOutputStream steps = new ByteArrayOutputStream();
            ByteArrayOutputStream ops = new ByteArrayOutputStream();
            int stepCount = 0;
            int wait = -1;
            int opCount = 0;
            java.util.regex.Matcher tokens = java.util.regex.Pattern.compile("\\[[^\\]]*\\]|[^\\s\\[]+").matcher(blocks[b]);
            for (boolean more = true; more; ) {
                more = tokens.find();
                String token = more ? tokens.group() : "E";
                if (wait >= 0 && (token.endsWith(":") || token.startsWith("E"))) {
                    // The step before ends: wait, op count, ops.
                    word(steps, wait);
                    steps.write(opCount);
                    steps.write(ops.toByteArray(), 0, ops.size());
                    ops.reset();
                    opCount = 0;
                    stepCount++;
                    wait = -1;
                }
                if (token.startsWith("E") || token.endsWith(":") && header == null) {
                    if (header != null) {
                        body.write(header.toByteArray(), 0, header.size());
                        word(body, stepCount);
                        body.write(steps.toByteArray(), 0, steps.size());
                    }
                    steps.reset();
                    stepCount = 0;
                    header = null;
                    if (more) {
                        String[] fields = token.startsWith("E") ? token.substring(1).split(",") : new String[] { "0", "0" };
                        header = new ByteArrayOutputStream();
                        header.write(Integer.parseInt(fields[0]));
                        header.write(Integer.parseInt(fields[1]));
                        if (fields.length > 2) {
                            word(header, Integer.parseInt(fields[2]));
                        }
                        entries++;
                    }
                }
                if (token.startsWith("B")) {
                    word(out, Integer.parseInt(token.substring(1)));
                } else if (token.endsWith(":")) {
                    wait = Integer.parseInt(token.substring(0, token.length() - 1));
                } else if (token.startsWith("[")) {
                    String[] words = token.substring(1, token.length() - 1).trim().split("\\s+");
                    int opcode = Integer.parseInt(words[0]);
                    ops.write(opcode);
                    for (int w = 1; w < words.length; w++) {
                        if (opcode == 42) {
                            ops.write(Integer.parseInt(words[w]));
                        } else {
                            word(ops, Integer.parseInt(words[w]));
                        }
                    }
                    opCount++;
                }
            }
            out.write(entries);
        }
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    /** A little-endian 16-bit word. */
    static void word(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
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
     * milliseconds pairs), two palettes of COLOURS (World draws the tiles of some levels, such as
     * 19, with palette 1) and a small plain font.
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
        out.writeByte(2);
        out.writeByte(COLOURS.length);
        for (int p = 0; p < 2; p++) {
            for (int c = 0; c < COLOURS.length; c++) {
                out.writeInt(COLOURS[c]);
            }
        }
        out.writeInt(0xFFFFFFFF);
        out.writeInt(0xFFFFFFFF);
        out.writeByte(0);
        out.writeByte(8);
        out.writeByte(2);
        return bytes.toByteArray();
    }
}
