/*
 * Build step: writes the resource packs that the game reads at start-up, for its main menu, the
 * screens that the menu opens (dialogs, options, help, about, awards, level select) and the screens
 * of play (HUD, dialogs, lists, QTE bars, results, badge card, carousel, aiming, sniper shot), into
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
     * (chapter titles and texts), award names and texts, credits, help pages; in play: the skip
     * label, the checkpoint banner, the badge screen's title, the end of the game, the results (title,
     * score, time, stars and ranks), the sniper shot (prompt, zone labels, title halves), the
     * carousel, the aiming hint, the level list's prefix.
     */
    static final String[] STRINGS = {
        "0", "Select",
        "1", "OK",
        "2", "Back",
        "5", "Skip",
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
        "57", "Checkpoint",
        "58", "Select level",
        "101", "Badge won",
        "164", "You have finished the game. Well done!",
        "167", "Stars",
        "181", "Level",
        "186", "Press 5",
        "224", "Hit!",
        "225", "Close hit",
        "226", "Missed",
        "227", "Hit!",
        "228", "Close miss",
        "229", "Whom to ask?",
        "230", "Press 5 to choose",
        "231", "Left and right pick who asks.",
        "232", "Take",
        "233", "aim",
        "240", "News",
        "241", "No news today.",
        "246", "Info",
        "251", "Thanks for playing!",
        "252", "About\n\nVersion %v0\n\nA J2ME action game.\n\nThanks for playing!",
        "305", "Aim, then fire in time",
        "313", "Mission",
        "314", "Level 1",
        "343", "Explore the room.",
        "392", "Log",
        "393", "Team",
        "394", "Goals",
        "447", "Results",
        "451", "Score",
        "452", "Time",
        "467", "Main goals",
        "468", "Other goals",
        "578", "New star!",
        "579", "A start. Keep trying.",
        "580", "Good work.",
        "581", "Top of the class!",
        "582", "On your way.",
        "583", "Max",
        "584", "A fair start.",
        "585", "Hard is now open.",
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
     * Level 0's own strings (entry 2 of "/1"), from id 603: the player's name.
     */
    static final String[] LEVEL_0 = { "Hero" };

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
     * Frame colours (ARGB) of every palette: dark blue, blue, grey, orange, white, and the colours of
     * the sniper shot's zones 1 and 3 (World reads them back from the target frame drawn opaque).
     */
    static final int[] COLOURS = { 0xFF102040, 0xFF3060A0, 0xFFA0A0A0, 0xFFE09020, 0xFFFFFFFF, 0xFF44FF22,
        0xFFFF7711 };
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
     * arrows beside the chapter title. Play draws them too (the arrows of lists, choices and the
     * carousel; 262 the ticker's typing icon); the frames that only play draws are in PLAY_HUD.
     */
    static final int[][] HUD = { { 179, 12, 6, -6, -3, 4 }, { 180, 12, 6, -6, -3, 4 }, { 181, 8, 10, -4, -5, 3 },
        { 182, 8, 10, -4, -5, 3 }, { 252, 12, 6, -6, -3, 4 }, { 253, 12, 6, -6, -3, 4 }, { 255, 80, 16, 0, -8, 0 },
        { 259, 8, 10, 0, 0, 2 }, { 262, 8, 10, -4, -5, 3 }, { 264, 8, 10, -4, -5, 3 } };
    /**
     * The HUD sheet in play, as rows {first, count, width, height, offsetX, offsetY, colour} of count
     * frames from first (see frames()): 2 to 5 the lives (0 to 3) right of the portrait; 6 the item
     * slot at the top right, 12 to 20 the same slot while a capture or key prompt runs; 24 the mark
     * above the character switched to; 37 + icon the icons of the action choice and of items; 45 to
     * 47 the weapons (45, 46 also rank pictures), 50 the aiming's icon; 53 to 60 the arrows at the
     * screen edge toward an actor out of view (57 and 59 also the sniper shot's axis marks), 226 to
     * 233 those toward a target; 63 to 72 the aiming timer's digits; from 100, the frames of the
     * animations below (aim brackets, aim arrows, fire ring and its hit window, selection mark,
     * markers, badge cards); 160 and 165 the small and large panel of the action choice; 183 to 185
     * the info panel with its tab 0 to 2, 186 its scroll thumb; 187 and 188 the sniper's aim and shot
     * marks, 189 its target (zone 1's colour: a hit there is zone 1, beside it zone 0) and 225 the
     * target used when zone 3 has a script (zone 3's colour), both from x 76, y 120 past the right and
     * bottom ends of the shot's sweep (x 30 to 120, y 77 to 191), as World reads a shot on the frame's
     * right or bottom edge from the frame's pixels too; 209 the ticker's icon; 214 the list's
     * row pointer; 215 and 216 a goal done and not done; 218 the box around a chased car's target
     * that catches it (not drawn); 221 and 261 special weapons; 234 the carousel's picture; 254 the
     * edge of the results' bands; 256 to 258 rank pictures (256 also the ammo icon); 270 on the
     * portraits of a level's characters, standing on the point at the top left.
     */
    static final int[][] PLAY_HUD = { { 2, 1, 4, 6, 0, 0, 2 }, { 3, 1, 6, 6, 0, 0, 3 }, { 4, 1, 12, 6, 0, 0, 3 },
        { 5, 1, 18, 6, 0, 0, 3 }, { 6, 1, 20, 20, -10, -10, 0 }, { 12, 9, 20, 20, -10, -10, 1 },
        { 24, 1, 10, 6, -5, -3, 3 }, { 37, 8, 14, 14, -7, -7, 4 }, { 45, 3, 14, 14, -7, -7, 3 },
        { 50, 1, 14, 14, -7, -7, 3 }, { 53, 8, 8, 8, -4, -4, 3 }, { 63, 10, 8, 12, -4, -6, 4 },
        { 100, 2, 4, 24, -2, -12, 4 }, { 102, 1, 4, 24, -2, -12, 3 }, { 103, 1, 8, 8, -4, -4, 3 },
        { 104, 1, 24, 24, -12, -12, 2 }, { 105, 1, 24, 24, -12, -12, 3 }, { 106, 1, 12, 3, -6, -1, 3 },
        { 107, 1, 6, 6, -3, -3, 3 }, { 108, 1, 24, 16, -12, -8, 2 }, { 109, 1, 40, 16, -20, -8, 3 },
        { 110, 1, 56, 16, -28, -8, 3 }, { 111, 1, 6, 6, -3, -3, 4 }, { 160, 1, 102, 62, -47, 0, 0 },
        { 165, 1, 124, 62, -58, 0, 0 }, { 183, 3, 168, 136, -84, -88, 0 }, { 186, 1, 4, 10, -2, 0, 3 },
        { 187, 2, 6, 6, -3, -3, 3 }, { 189, 1, 46, 72, -12, -18, 5 }, { 209, 1, 8, 8, -4, -4, 3 },
        { 214, 1, 6, 6, -3, -3, 3 }, { 215, 1, 5, 5, 0, 0, 3 }, { 216, 1, 5, 5, 0, 0, 2 },
        { 218, 1, 104, 104, -52, -52, 0 }, { 221, 1, 14, 14, -7, -7, 4 }, { 225, 1, 46, 72, -12, -18, 6 },
        { 226, 8, 8, 8, -4, -4, 4 }, { 234, 1, 24, 24, 0, 0, 3 }, { 254, 1, 176, 2, 0, 0, 4 },
        { 256, 3, 24, 24, -12, -12, 3 }, { 261, 1, 14, 14, -7, -7, 4 }, { 270, 30, 20, 20, -20, -20, 1 } };
    /**
     * Animations of the HUD sheet (frame, milliseconds pairs): 0 the arrow of dialogs and lists; 7
     * and 8 the aiming's right and left brackets, 9 and 10 its arrows, 11 and 12 the brackets locked,
     * 26 and 27 locking on; 14 (hudAnims) the fire ring, whose steps 22 to 28 are the hit window; 15
     * the mark on a selected actor's target; 16 and 17 the small action panel opening and closing,
     * 18 and 19 the large one; 21 to 23 the badge card with 0 to 2 badges won; 24 the ticker's
     * marker above an actor (and the card with 3 badges); 25 the goal marker above an actor.
     */
    static final int[][] HUD_ANIMS = { { 179, 500 }, {}, {}, {}, {}, {}, {}, { 101, 200 }, { 100, 200 }, { 103, 200 },
        { 103, 200 }, { 102, 300 }, { 102, 300 }, {}, null, { 106, 200 }, { 160, 100 }, { 160, 100 }, { 165, 100 },
        { 165, 100 }, {}, { 108, 1000 }, { 109, 1000 }, { 110, 1000 }, { 107, 300 }, { 111, 300 },
        { 102, 100, 101, 100, 102, 100 }, { 102, 100, 100, 100, 102, 100 } };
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
     * The play sheet (sprites 9): 1 to 10 the QTE's digits 0 to 9 still to type (6 also the width of
     * the timing QTE's hit window), 11 a cue's dark step; 14 and 15 the tilt cues; 16 and 17 the
     * opponent's and the player's marks on the position bar at the top; 21 and 22 the timing bar's
     * back and fill, centred on the point drawn at (the fill's width sets the bar's); 23 and 24 a
     * gauge's back and fill (57 high from its point), 25 to 27, 30 to 32 and 34 the icon of its kind.
     */
    static final int[][] PLAY_BARS = { { 1, 10, 12, 12, -6, -6, 4 }, { 11, 1, 12, 12, -6, -6, 2 },
        { 14, 2, 8, 8, -4, -4, 3 }, { 16, 1, 4, 10, -2, -5, 3 }, { 17, 1, 4, 10, -2, -5, 4 },
        { 21, 1, 100, 8, -50, -4, 0 }, { 22, 1, 100, 8, -50, -4, 3 }, { 23, 1, 6, 57, 0, 0, 0 },
        { 24, 1, 6, 57, 0, 0, 3 }, { 25, 3, 6, 6, 0, -8, 4 }, { 30, 3, 6, 6, 0, -8, 4 }, { 34, 1, 6, 6, 0, -8, 4 } };
    /**
     * Animations of the play sheet: 0 to 9 the cue of the QTE's digit 0 to 9 to type, or of the key
     * to mash (5 also the timing QTE's hit window, on the bar), and a selected switch's status; 10
     * and 11 the tilt cues; 12 and 13 (their first step) the marks on the position bar.
     */
    static final int[][] PLAY_ANIMS = { { 1, 200, 11, 100 }, { 2, 200, 11, 100 }, { 3, 200, 11, 100 },
        { 4, 200, 11, 100 }, { 5, 200, 11, 100 }, { 6, 200, 11, 100 }, { 7, 200, 11, 100 }, { 8, 200, 11, 100 },
        { 9, 200, 11, 100 }, { 10, 200, 11, 100 }, { 14, 200 }, { 15, 200 }, { 16, 100 }, { 17, 100 } };
    /**
     * The capture sheet (sprites 5, drawn half transparent): 3 to 6 the escort's arrows toward a
     * follower out of view, 7 to 10 toward one that carries a gauge; 11 the carousel's chosen column;
     * 12 the backdrop tiled behind a character switch and the aiming; 13 to 23 the capture gauge above
     * an actor, 0 to 100 %.
     */
    static final int[][] CAPTURE = { { 3, 4, 8, 8, -4, -4, 3 }, { 7, 4, 8, 8, -4, -4, 4 }, { 11, 1, 46, 86, -23, 0, 1 },
        { 12, 1, 176, 205, 0, 0, 0 }, { 13, 1, 2, 4, -1, 0, 3 }, { 14, 1, 4, 4, -2, 0, 3 }, { 15, 1, 6, 4, -3, 0, 3 },
        { 16, 1, 8, 4, -4, 0, 3 }, { 17, 1, 10, 4, -5, 0, 3 }, { 18, 1, 12, 4, -6, 0, 3 }, { 19, 1, 14, 4, -7, 0, 3 },
        { 20, 1, 16, 4, -8, 0, 3 }, { 21, 1, 18, 4, -9, 0, 3 }, { 22, 1, 20, 4, -10, 0, 3 }, { 23, 1, 22, 4, -11, 0, 4 } };
    /** The results' background (sprites 10): the whole screen. */
    static final int[][] RESULTS = { { 0, 1, 176, 205, 0, 0, 1 } };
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

        // Entry 0: the general strings; entry 1: those needed before the first loading step (none).
        write(dir, "1", new byte[][] { strings(), chunk(0, new String[0]), chunk(603, LEVEL_0) });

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

        // Entries 0 logo, 1 HUD (menus and play), 2 capture sheet, 3 screen frames, 6 play sheet, 7 results
        // background, 10 menu frames; 5, 8 and 9, not drawn, have one frame; entry 4 is not read.
        byte[] one = sheet(1, NONE, NONE, 0);
        int[][] hud = frames(PLAY_HUD);
        int[][] hudFrames = new int[HUD.length + hud.length][];
        System.arraycopy(HUD, 0, hudFrames, 0, HUD.length);
        System.arraycopy(hud, 0, hudFrames, HUD.length, hud.length);
        write(dir, "4", new byte[][] { sheet(1, LOGO, NONE, 0), sheet(300, hudFrames, hudAnims(), 0),
            sheet(24, frames(CAPTURE), NONE, 0), sheet(5, BARS, NONE, 0), new byte[0], one,
            sheet(35, frames(PLAY_BARS), PLAY_ANIMS, 0), sheet(1, frames(RESULTS), NONE, 0), one, one,
            sheet(4, MENU_BARS, NONE, 0) });
        write(dir, "5", new byte[][] { sheet(28, MENU, CURSOR, 0) });
        // The title screen's picture and the mark shown beside the entry of other games.
        write(dir, "6", new byte[][] { png(176, 205, 0x203860), png(16, 8, 0xE09020) });

        LevelGen.main(args);
    }

    /**
     * Frame rows of a table of {first, count, width, height, offsetX, offsetY, colour}: count frames
     * from first, all of that size, offset and colour.
     */
    static int[][] frames(int[][] table) {
        int count = 0;
        for (int i = 0; i < table.length; i++) {
            count += table[i][1];
        }
        int[][] rows = new int[count][];
        count = 0;
        for (int i = 0; i < table.length; i++) {
            for (int j = 0; j < table[i][1]; j++) {
                rows[count++] = new int[] { table[i][0] + j, table[i][2], table[i][3], table[i][4], table[i][5],
                    table[i][6] };
            }
        }
        return rows;
    }

    /**
     * HUD_ANIMS with animation 14, the fire ring: 36 steps of 60 ms, steps 22 to 28 (the hit window)
     * in the window's frame.
     */
    static int[][] hudAnims() {
        int[] ring = new int[72];
        for (int i = 0; i < 36; i++) {
            ring[2 * i] = i >= 22 && i <= 28 ? 105 : 104;
            ring[2 * i + 1] = 60;
        }
        int[][] anims = (int[][]) HUD_ANIMS.clone();
        anims[14] = ring;
        return anims;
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
     * The string chunk of STRINGS, with the chapter and award texts, the star counts (168 + stars),
     * the names of the level list (72 to 99) and the briefings of levels 1 to 28 (title 314 + level,
     * text 343 + level) not listed: ids 0 to 602 (the level strings start at 603), the ones not
     * listed empty.
     */
    static byte[] strings() throws IOException {
        String[] table = new String[603];
        for (int i = 0; i < STRINGS.length; i += 2) {
            table[Integer.parseInt(STRINGS[i])] = STRINGS[i + 1];
        }
        for (int i = 0; i < CHAPTERS.length; i++) {
            table[59 + CHAPTERS[i]] = "Chapter " + (i + 1);
            table[427 + CHAPTERS[i]] = "The cases of chapter " + (i + 1) + ".";
            table[437 + CHAPTERS[i]] = "Finish its levels to earn its badges.";
        }
        for (int i = 0; i < AWARDS.length; i++) {
            table[AWARDS[i]] = "Badge " + (char) ('A' + i % 3) + " of chapter " + (i / 3 + 1);
            table[i == 7 ? 166 : 104 + 2 * i] = "Badge " + (char) ('A' + i % 3) + ": won in chapter " + (i / 3 + 1) + ".";
        }
        for (int i = 0; i <= 12; i++) {
            table[168 + i] = i == 1 ? "1 star" : i + " stars";
        }
        for (int i = 72; i <= 99; i++) {
            table[i] = "Case " + (i - 71);
        }
        for (int i = 1; i <= 28; i++) {
            if (table[314 + i] == null) {
                table[314 + i] = "Level " + (i + 1);
            }
            if (table[343 + i] == null) {
                table[343 + i] = "Reach the level's goals.";
            }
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
 * class-path root, in the formats that World's loader, SpriteSheet.load and Actor read. The level is
 * the plainest one that can be played: a small walled room of tiles, the player and the level's
 * settings record, no script blocks. The art is a blank placeholder: every frame a plain
 * rectangle.
 *   /7  level tile sheets             /8  item sheets (42)        /9  character sheets (5)
 *   /10 character skins (36)          /11 level 0: tile layer, tile flags, actors, scripts
 */
class LevelGen {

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
        PackGen.write(dir, "7", new byte[][] { new byte[0], new byte[0], tiles });

        // "/8": the item sheets, one frame each; "/9" the character sheets and "/10" their skins
        // (World's labelIndex: sheet 0 has 25 skins, 1 has 8, 2 to 4 one each): the player is a
        // 10 x 14 rectangle standing on its point.
        byte[] item = sheet(new int[][] { { 8, 8, -4, -8, 3 } }, new int[][] { { 0, 100 } });
        byte[][] items = new byte[42][];
        for (int i = 0; i < items.length; i++) {
            items[i] = item;
        }
        PackGen.write(dir, "8", items);
        // Every animation that World or a script sets on a character (up to 381: the carousel's 334 to
        // 337, the aiming's 378 to 381) shows that rectangle.
        int[][] poses = new int[382][];
        for (int i = 0; i < poses.length; i++) {
            poses[i] = new int[] { 0, 100 };
        }
        byte[] character = sheet(new int[][] { { 10, 14, -5, -14, 2 } }, poses);
        PackGen.write(dir, "9", new byte[][] { character, character, character, character, character });
        byte[][] skins = new byte[36][];
        for (int i = 0; i < skins.length; i++) {
            skins[i] = character;
        }
        PackGen.write(dir, "10", skins);

        PackGen.write(dir, "11", level());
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
}
