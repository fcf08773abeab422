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
     * options, exit, reset and new game dialogs, difficulty prompt, pause menu, level select and awards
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
        "48", "Start a new game? The saved progress will be lost.",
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
     * Level select and awards rows (chapters 1 to 7): the string offset of each row; its title is
     * 59 + offset, its two texts 427 + offset and 437 + offset.
     */
    static final int[] CHAPTERS = { 0, 2, 3, 4, 6, 7, 8 };
    /**
     * The awards, three a chapter: the string id of each one's name on Awards (its text is 104 + 2 *
     * award, as World looks both up, 118 read as 166). The badge screen reads award k's name and text
     * as 103 + 2k and 104 + 2k, without those remaps; an id from 115 on names one award on Awards and
     * titles another, of the same letter, on the badge screen, so the names carry only the letter.
     */
    static final int[] AWARDS = { 103, 105, 107, 115, 165, 119, 121, 123, 125, 127, 129, 131, 139, 141, 143, 145,
        147, 149, 151, 153, 163 };

    /**
     * Frame colours (ARGB) of every palette: dark blue, blue, grey, orange, white, and the colours of
     * the sniper shot's zones 1, 3, 2 and 4 (World reads them back from the target frame drawn
     * opaque; frame 189 has them as bands, zone 4 at its edge and zone 1 at its centre).
     */
    static final int[] COLOURS = { 0xFF102040, 0xFF3060A0, 0xFFA0A0A0, 0xFFE09020, 0xFFFFFFFF, 0xFF44FF22,
        0xFFFF7711, 0xFF338899, 0xFF557766 };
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
     * marks, 189 its target (bands of zones 4, 2, 3 and 1 from its edge in; beside it zone 0) and 225 the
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
        { 187, 2, 6, 6, -3, -3, 3 }, { 189, 1, 46, 72, -12, -18, 0x85 }, { 209, 1, 8, 8, -4, -4, 3 },
        { 214, 1, 6, 6, -3, -3, 3 }, { 215, 1, 5, 5, 0, 0, 3 }, { 216, 1, 5, 5, 0, 0, 2 },
        { 218, 1, 104, 104, -52, -52, 0 }, { 221, 1, 14, 14, -7, -7, 4 }, { 225, 1, 46, 72, -12, -18, 6 },
        { 226, 8, 8, 8, -4, -4, 4 }, { 234, 1, 24, 24, 0, 0, 3 }, { 254, 1, 176, 2, 0, 0, 4 },
        { 256, 3, 24, 24, -12, -12, 3 }, { 261, 1, 14, 14, -7, -7, 4 }, { 270, 30, 20, 20, -20, -20, 1 } };
    /**
     * Animations of the HUD sheet (frame, milliseconds pairs): 0 the arrow of dialogs and lists; 1 to
     * 4 the gun battle's key hints along the bottom (frames 112 to 115, 8 x 8 for now); 7
     * and 8 the aiming's right and left brackets, 9 and 10 its arrows, 11 and 12 the brackets locked,
     * 26 and 27 locking on; 14 (hudAnims) the fire ring, whose steps 22 to 28 are the hit window; 15
     * the mark on a selected actor's target; 16 and 17 the small action panel opening and closing,
     * 18 and 19 the large one; 21 to 23 the badge card with 0 to 2 badges won (one still step of
     * 0 ms, so that it ends at once, also while World holds animations: the badge cheat); 24 the
     * ticker's marker above an actor (and the card with 3 badges); 25 the goal marker above an actor.
     */
    static final int[][] HUD_ANIMS = { { 179, 500 }, { 112, 500 }, { 113, 500 }, { 114, 500 }, { 115, 500 }, {}, {},
        { 101, 200 }, { 100, 200 }, { 103, 200 },
        { 103, 200 }, { 102, 300 }, { 102, 300 }, {}, null, { 106, 200 }, { 160, 100 }, { 160, 100 }, { 165, 100 },
        { 165, 100 }, {}, { 108, 0 }, { 109, 0 }, { 110, 0 }, { 107, 300 }, { 111, 300 },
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
        LevelGen.briefings(table);
        for (int i = 0; i < AWARDS.length; i++) {
            table[AWARDS[i]] = "Badge " + (char) ('A' + i % 3);
            table[103 + 2 * i] = table[AWARDS[i]];
            table[104 + 2 * i] = "Won in chapter " + (i / 3 + 1) + ".";
        }
        table[166] = table[118];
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

    /** The room, 20 x 16 tiles (wider than the screen, so the view follows the player): '#' wall (tile 1), '.' floor
     * (tile 0), one row a line. */
    static final String[] MAP = {
        "####################",
        "#..................#",
        "#..................#",
        "#...####...........#",
        "#..................#",
        "#........#.........#",
        "#........#.........#",
        "#..................#",
        "#..................#",
        "#..................#",
        "#..................#",
        "#...######.........#",
        "#..................#",
        "#..................#",
        "#..................#",
        "####################",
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
     * using it runs). Level 0: a note (item 2) and a bell (item 3, above the player).
     */
    static final int[][] ACTORS_0 = { { 4, 2, 90, 78, 14, 100 }, { 4, 3, 42, 30, 14, 101 } };
    /**
     * Each level's script blocks, in the notation that script() reads (block END is added to every
     * level). Level 0: the note (block 100) is a dialog line of the player (text 604), then a goal
     * (605) in the info panel's goals, a log entry (606, 607) and a team entry (608, 609); the bell
     * (101) asks for key 5 (text 610), then shows a ticker (611) on the bell, marks it, shakes the
     * view and marks the goal done; 40 frames later the shake and the mark end.
     */
    static final String[] SCRIPT_0 = {
        "B100 0:[60 1 0 1 -1] 1:[90 605 0][91 605][95 606 63 607][97 608 64 609]",
        "B101 0:[132 0 0 0 5 7] 1:[65 3 611][85 3][87 4 2][92 605] 40:[87 0 1][86 3]",
    };
    /** Each level's texts from id 604 (603 is the player's name). */
    static final String[] TEXTS_0 = { "A note: explore the room, then come back.", "Ring the bell", "Log",
        "The note says: ring the bell.", "Team", "You work alone for now.", "Press 5 to ring the bell.",
        "The bell rings." };

    /**
     * Level 1, choices: a desk (item 2) asks a question list (block 100, title 605 beside the
     * clerk's portrait, a prop, id 4, named by params[0]), whose rows run blocks 101 and 102; a
     * drawer (item 3) opens the object menu after its use (block 103: Open or Leave, blocks 104 and
     * 105); a phone (item 6) opens the carousel of whom to ask and how (block 106: the player or
     * the witness, id 5, blocks 107 and 108).
     */
    static final int[][] ACTORS_1 = { { 4, 2, 90, 78, 14, 100 }, { 4, 3, 42, 30, 14, 103 }, { 4, 6, 66, 30, 14, 106 },
        { 2, 4, 150, 30, 0, 621 }, { 5, 5, 150, 78, 5, 620 } };
    static final String[] SCRIPT_1 = {
        "B100 0:[67 2 2 4 -1][68 3 101][68 4 102][37 125]",
        "B101 0:[60 5 0 4 -1]",
        "B102 0:[60 6 0 4 -1]",
        "B103 0:[69 2][70 610 104 0][70 611 105 1][37 128]",
        "B104 0:[60 9 0 1 -1]",
        "B105 0:[60 10 0 1 -1]",
        "B106 0:[114 1 5 1 5 107 108 107 108][115 11 12 13 14]",
        "B107 0:[60 15 0 1 -1]",
        "B108 0:[60 16 0 5 -1]",
    };
    static final String[] TEXTS_1 = { "A desk with a bell.", "What do you ask?", "Who called?", "The box?",
        "Nobody called today.", "The box is in the back.", "Open", "Leave", "Inside lies a key.",
        "You leave it shut.", "I ask him myself.", "Ask me kindly.", "I ask him hard.", "Ask me again.",
        "So, what did you see?", "I saw a grey car.", "Witness", "Clerk" };

    /**
     * Level 2, quick-time events and gauges: a timing bar (item 2, block 100), a code to type (item
     * 3, code 12, block 101), a bar to mash with 5 (item 4, block 102), each polling its end (146)
     * into its win (110) or lose (111) block; a tilt bar (item 5, block 103), which its own end
     * clears (World gives a script no branch on it); a gauge (item 6, block 104) that empties in
     * about 5 s into block 112, and a check of it (item 7, block 105: above half, block 113).
     */
    static final int[][] ACTORS_2 = { { 4, 2, 138, 78, 14, 100 }, { 4, 3, 42, 30, 14, 101 }, { 4, 4, 66, 30, 14, 102 },
        { 4, 5, 90, 30, 14, 103 }, { 4, 6, 114, 30, 14, 104 }, { 4, 7, 138, 30, 14, 105 } };
    static final String[] SCRIPT_2 = {
        "B100 0:[82 1 80 0 120] " + each(1, 150, "[83 110 111]"),
        "B101 0:[82 2 100 12 120] " + each(1, 150, "[83 110 111]"),
        "B102 0:[82 5 10 5 120] 1:[83 110 111]",
        "B103 0:[82 4 4 0 120]",
        "B104 0:[106 0 100 100 0 112][107 1 400 -10]",
        "B105 0:[108 0 50 113]",
        "B110 0:[60 2 0 1 -1]",
        "B111 0:[60 3 0 1 -1]",
        "B112 0:[60 4 0 1 -1]",
        "B113 0:[60 5 0 1 -1]",
    };
    static final String[] TEXTS_2 = { "Bars and gauges.", "Well done.", "Missed.", "Time is up.", "There is time left." };

    /**
     * Level 4, the team: handcuffs (item 3, block 101) send the suspect (id 6) to the car (a prop,
     * id 8) and wait for the capture (gameMode 9), then his line; a whistle (item 4, block 102) has the partner (id 5)
     * follow the player as an escort (gameMode 20) until block 130, in the background, ends it; a
     * map (item 7, block 103) lets the player play on with followers (gameMode 21) until block
     * 131 ends it; the radio (item 2, block 100) switches the player to the partner (gameMode 8).
     */
    static final int[][] ACTORS_4 = { { 4, 2, 90, 78, 14, 100 }, { 4, 3, 42, 30, 14, 101 }, { 4, 4, 66, 30, 14, 102 },
        { 4, 7, 90, 30, 14, 103 }, { 5, 5, 66, 126, 5, 608 }, { 6, 6, 138, 150, 5, 609 }, { 2, 8, 114, 114 } };
    static final String[] SCRIPT_4 = {
        "B100 0:[39 121 5 0]",
        "B101 0:[71 6 8][37 130] 1:[60 2 0 6 -1]",
        "B102 0:[50 1 130][100 5 0 0]",
        "B103 0:[50 1 131][109]",
        "B130 0: 60:[50 0 110]",
        "B131 0: 60:[50 0 111]",
        "B110 0:[60 3 0 5 -1]",
        "B111 0:[60 4 0 1 -1]",
    };
    static final String[] TEXTS_4 = { "The team.", "All right, I give up.", "We made it.", "Enough walking.",
        "Partner", "Suspect" };

    /**
     * Level 6, badges, time and switches: a medal (item 2, block 100) wins the chapter's first
     * badge (gameMode 10); a clock (item 5, block 101) freezes the world (gameMode 12) until block
     * 130, in the background, runs block 110; the door (item 3, block 107) opens (108) only while
     * save byte 1520 and variable 0 are both 1 (an AND chain, then commands run if it holds or
     * not), else it is locked (109); the lever (item 4, block 104) flips variable 0 and copies it
     * to save byte 1520 (down 105, up 106; the blocks run if the compare holds or not).
     */
    static final int[][] ACTORS_6 = { { 4, 2, 90, 78, 14, 100 }, { 4, 3, 42, 30, 14, 107 }, { 4, 4, 66, 30, 14, 104 },
        { 4, 5, 90, 30, 14, 101 } };
    static final String[] SCRIPT_6 = {
        "B100 0:[38 134 0]",
        "B101 0:[50 1 130][37 141]",
        "B130 0: 40:[50 0 110]",
        "B110 0:[60 2 0 1 -1]",
        "B104 0:[53 0][55 5 0 0 2 0][56 0 105][58 0 106]",
        "B105 0:[76 2 1 0][61 5 0 1520][60 3 0 1 -1]",
        "B106 0:[76 2 0 0][61 5 0 1520][60 4 0 1 -1]",
        "B107 0:[53 1][55 4 1520 0 2 1][55 5 0 0 2 1][57 100 0 108 0][59 100 0 109 0]",
        "B108 0:[60 5 0 1 -1]",
        "B109 0:[60 6 0 1 -1]",
    };
    static final String[] TEXTS_6 = { "Badges, time and switches.", "Time runs again.", "The lever is down.",
        "The lever is up.", "The door opens.", "The door is locked." };

    /**
     * Level 7, aiming and shooting: the gun cabinet (item 2, block 100) aims at the robber (id 6, a
     * character) for 9 s (gameMode 23, then 13): locked on and fired in time runs block 110, else
     * 111; the suspect (id 7, type 6, block 101) asks for the code 12 first (a digit QTE): won, the
     * same aim for 9 s; lost, block 111; the rifle (item 3, block 102) opens the sniper screen
     * (gameMode 14), whose zone hit runs its block (zone 0 113, 1 112, 2 114, 4 116).
     */
    static final int[][] ACTORS_7 = { { 4, 2, 90, 78, 14, 100 }, { 6, 7, 42, 30, 5, 611, 14, 101 },
        { 4, 3, 66, 30, 14, 102 }, { 5, 6, 150, 78, 5, 612 } };
    static final String[] SCRIPT_7 = {
        "B100 0:[63 6 110 111 9 0 0 0]",
        "B101 0:[63 7 110 111 9 100 12 120]",
        "B102 0:[104 112 113 114 0 116]",
        "B110 0:[60 2 0 1 -1]",
        "B111 0:[60 3 0 1 -1]",
        "B112 0:[60 4 0 1 -1]",
        "B113 0:[60 5 0 1 -1]",
        "B114 0:[60 6 0 1 -1]",
        "B116 0:[60 7 0 1 -1]",
    };
    static final String[] TEXTS_7 = { "Aim and shoot.", "Got him.", "He got away.", "A hit on the wheel.",
        "Missed the car.", "A hit on the engine.", "A hit on the door.", "Suspect", "Robber" };

    /**
     * Level 23, the last case: its file (item 2, block 100) closes ten goals at once (605 to 614), so
     * the results' score earns stars and shows a rank.
     */
    static final int[][] ACTORS_23 = { { 4, 2, 90, 78, 14, 100 } };
    static final String[] SCRIPT_23 = {
        "B100 0:[60 1 0 1 -1] 1:[90 605 0][91 605][92 605][90 606 0][91 606][92 606]"
            + "[90 607 0][91 607][92 607][90 608 0][91 608][92 608][90 609 0][91 609][92 609]"
            + "[90 610 0][91 610][92 610][90 611 0][91 611][92 611][90 612 0][91 612][92 612]"
            + "[90 613 0][91 613][92 613][90 614 0][91 614][92 614]",
    };
    static final String[] TEXTS_23 = { "The case file: every lead checks out.", "Find the car", "Find the driver",
        "Find the box", "Find the key", "Read the note", "Ask the clerk", "Ask the witness", "Catch the suspect",
        "Check the map", "Close the case" };

    /**
     * Level 9, the gun battle's: a door (2) whose use calls out (text 604), gives a pistol and a
     * taser (command 159: texts 608 to 611; '*' takes them) and starts the battle (command 117:
     * block 101 if won, 102 if lost), and two suspects (type 6, named by text 605),
     * one below the door's reach, one in the far corner. Won: text 606, then the way out's block
     * (the results and the next level); lost: text 607, and the level plays on from there (114 0)
     * with the player's health back.
     */
    static final int[][] ACTORS_9 = { { 4, 2, 90, 78, 14, 100 }, { 6, 3, 78, 114, 5, 605 }, { 6, 4, 150, 30, 5, 605 } };
    static final String[] SCRIPT_9 = {
        "B100 0:[60 1 0 1 -1][95 608 46 609][95 610 45 611] 1:[39 117 101 102]",
        "B101 0:[60 3 0 1 -1] 1:[39 100 0 " + END + "]",
        "B102 0:[60 4 0 1 -1] 1:[38 114 0]",
    };
    static final String[] TEXTS_9 = { "Police! Drop your guns!", "Suspect", "Both suspects are stopped.",
        "You are hit. Try again.", "Pistol", "Eight rounds a clip.", "Taser", "It charges between shots." };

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
        { 1, ACTORS_1, SCRIPT_1, TEXTS_1 },
        { 2, ACTORS_2, SCRIPT_2, TEXTS_2 },
        { 4, ACTORS_4, SCRIPT_4, TEXTS_4 },
        { 6, ACTORS_6, SCRIPT_6, TEXTS_6 },
        { 7, ACTORS_7, SCRIPT_7, TEXTS_7 },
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
        { 23, ACTORS_23, SCRIPT_23, TEXTS_23 },
    };
    /**
     * World's levels (levelPaths, levelTileSheetIds: 29) and its tile sheets (levelTileSheetIds
     * values 0 to 5).
     */
    static final int LEVEL_COUNT = 29;
    static final int TILE_SHEETS = 6;

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();

        // "/7": the level tile sheets, entry levelTileSheetIds[level]: all the same (tile 0 floor,
        // tile 1 wall).
        byte[] tiles = sheet(new int[][] { { 12, 12, 0, 0, 0 }, { 12, 12, 0, 0, 1 } }, new int[0][]);
        byte[][] sheets = new byte[TILE_SHEETS][];
        for (int i = 0; i < sheets.length; i++) {
            sheets[i] = tiles;
        }
        PackGen.write(dir, "7", sheets);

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

        for (int i = 0; i < LEVELS.length; i++) {
            int next = i + 1 < LEVELS.length ? ((Integer) LEVELS[i + 1][0]).intValue() : -1;
            PackGen.write(dir, "" + (11 + ((Integer) LEVELS[i][0]).intValue()), level(LEVELS[i], next));
        }
        // The levels out of that order, which the debug keys' next level (114 with the level after
        // the current one) still loads: the plain room, whose way out leads to the next level played.
        for (int level = LEVEL_COUNT - 1, next = -1; level >= 0; level--) {
            if (played(level)) {
                next = level;
            } else {
                PackGen.write(dir, "" + (11 + level), level(new Object[] { level, NO_ACTORS, NONE, NONE }, next));
            }
        }
    }

    /** The level is one of LEVELS. */
    static boolean played(int level) {
        for (int i = 0; i < LEVELS.length; i++) {
            if (((Integer) LEVELS[i][0]).intValue() == level) {
                return true;
            }
        }
        return false;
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

    /**
     * Each level's briefing in the general string table: its title 314 + level, its text 343 + level
     * (of the levels out of the play order, an extra room's).
     */
    static void briefings(String[] table) {
        for (int level = 0; level < LEVEL_COUNT; level++) {
            table[314 + level] = "Extra room";
            table[343 + level] = "Find the way out.";
        }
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

    /** Steps first to last, one a frame, each with the same ops (a poll, in the script notation). */
    static String each(int first, int last, String ops) {
        String steps = "";
        for (int i = first; i <= last; i++) {
            steps += i + ":" + ops + " ";
        }
        return steps;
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
            word(out, i < head.length ? head[i] : params[i - head.length]);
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
        // Palette 0, and palette 1 for World's night levels (layoutVariant) the same colours darker.
        out.writeByte(2);
        out.writeByte(COLOURS.length);
        for (int c = 0; c < 2 * COLOURS.length; c++) {
            out.writeInt(c < COLOURS.length ? COLOURS[c] : COLOURS[c - COLOURS.length] >> 1 & 0x7F7F7F | 0xFF000000);
        }
        out.writeInt(0xFFFFFFFF);
        out.writeInt(0xFFFFFFFF);
        out.writeByte(0);
        out.writeByte(8);
        out.writeByte(2);
        return bytes.toByteArray();
    }
}
