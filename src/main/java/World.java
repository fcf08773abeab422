/*
 * Holds a large body of static game state in one class and gives it starting values. The static
 * initializer runs once, when the class is first initialized, and does three kinds of work: it
 * fills fixed lookup tables, allocates zero-filled arrays of set sizes, and sets many counters,
 * indexes and positions to -1, 0 or other starting numbers. Because nearly every field is static,
 * all callers share one copy. Public fields can be read and written directly by other classes,
 * while private ones change only through code in this class. The one method, setSelectedIndex,
 * records a requested value in pendingState and raises paused, and it leaves currentState
 * unchanged.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Declared final, so no class can extend it; it inherits from MathUtil and can be used as a
 * Screen, Fractions or Collidable. Only the field active belongs to each instance.
 * Every other field exists once per class, so a value written through any instance or static call
 * is seen by all.
 */
public final class World extends MathUtil implements Screen, Fractions, Collidable
{
    /**
     * Read by the main menu (22 plays a cue on entry) and by the help screen (12 sends Back to the
     * pause menu instead of the main menu).
     *
     * The state being left, recorded by runFrame at the moment it switches to pendingState.
     */
    private static int prevScreen;
    /**
     * Starts at 0 by Java default, as does pendingState; setSelectedIndex writes pendingState but
     * never this field.
     *
     * Key of the dispatch switch in handleEvent; the gameplay update also checks it is still 16
     * before starting a pending track.
     *
     * When this is 2, loadLayerTinted keeps the caller's keepA and keepB flags in every step and
     * never switches to a palette group.
     *
     * Used only together with currentLevel: the value 16 in level 12 turns on the scrolling ticker
     * box under the position bar.
     *
     * Active state passed through handleEvent; values below 12 pick the lighter dialog fill, and
     * states 4 and 6 stop MathUtil.countdown from ticking.
     */
    private static int currentState;
    /**
     * State to enter at the end of a frame in which paused is set; runFrame sets it back to -1
     * after the switch.
     */
    private static int pendingState;
    /**
     * Starts false by Java default; in the code here only setSelectedIndex assigns it, and always
     * to true.
     *
     * Read only at the end of runFrame, where it triggers the state switch and is cleared again.
     */
    private static boolean paused;
    /**
     * When true, the next runFrame resets the frame counters and calls handleEvent(0) before
     * anything else; the constructor and every state switch set it.
     */
    private static boolean initPending;
    /**
     * Frames since the current state started; cleared on init and incremented at the end of every
     * frame that throws nothing.
     */
    public static int frameCount2;
    /**
     * Compared against 3000 by the splash screen before it moves on, and gameplay only repaints
     * the scene when it is non-zero.
     *
     * Sum of MathUtil.frameTime since the current state started.
     */
    private static int elapsedTime;
    /**
     * A positive value forces a repaint in screens that otherwise draw only when needsRedraw is
     * set.
     *
     * Frames left during which the screen is fully redrawn
     */
    private static int fadeTimer2;
    /**
     * Phase selector for processState: 0 runs the startup steps, 1 the level load, 2 and 3 the
     * unload steps. Step 5 of phase 3 switches it to 1.
     */
    private static int loaderPhase;
    /**
     * Step index within the current phase. processState adds one after each call until it reaches
     * loaderStepCount.
     */
    private static int loaderStep;
    private static int loaderProgress;
    /**
     * Divisor for the loading bar width, chosen from loaderProfile when the loading screen is
     * entered; values of loaderProfile with no case there leave the previous divisor in place.
     */
    private static int loaderStepCount;
    /**
     * Selects the loading profile for state 4: the splash screen sets 0, the pause menu's
     * confirmed quit sets 2, and leaving the loader or entering gameplay sets 4.
     */
    private static int loaderProfile;
    /**
     * Target screen used together with subState 4, written in place of an immediate
     * setSelectedIndex call.
     */
    private static int nextScreen;
    private static boolean transitionQueued;
    /**
     * Set by processState once loaderStep reaches loaderStepCount. consumeTransition does nothing
     * while this is false.
     */
    private static boolean finished;
    private static boolean hasHeader;
    private static boolean fireHeld;
    private static boolean clearBackground;
    private static String headerText;
    /**
     * Path of the pack most recently opened through logPath. loadLayerTinted compares it to decide
     * whether to blend colours.
     */
    private static String currentPath;
    private static int slotGroupA;
    private static int slotGroupB;
    private static int slotGroupC;
    private static int slotGroupCount;
    /**
     * Public and never set by the static initializer, so both start at 0 and any class may move
     * them directly.
     */
    public static int cameraX;
    public static int cameraY;
    public static int frameCounter2;
    public static int hoverIndex;
    /**
     * Set by opcode 139 from a script value scaled to the current screen width.
     *
     * Replaces camera2's y in the position bar when cameraTarget2's params[2] is 10; -1 maps
     * to y 0.
     */
    private static int animPhase;
    /**
     * Left soft-label selector: -1 draws nothing, -2 and -3 are special cases in drawMessages, and
     * any other value is a string id drawn at the bottom left.
     *
     * lastKey, bottomMessageId and menuVisible are saved before a dialog draws its own command
     * bar and restored afterwards, so the screen underneath keeps its commands.
     */
    private static int lastKey;
    /**
     * Right soft-label selector: -1 draws nothing, -2 and -4 draw fixed frames, and any other
     * value is a string id drawn right-aligned at the bottom.
     */
    private static int bottomMessageId;
    private static boolean menuVisible;
    /**
     * While true, runFrame sends keys to the dialog code and not to handleEvent(1).
     */
    private static boolean dialogActive;
    /**
     * Set when a dialog has been answered; update phases clear it first and then read dialogTextId
     * and dialogSelection, so each answer is handled once.
     *
     * Set when a dialog is confirmed or cancelled, together with subState 3, from which point only
     * updateFade runs for the dialog.
     */
    private static boolean dialogAnswered;
    /**
     * Set to 0 by showMessage, 1 by showDialog and 2 by showPrompt.
     *
     * 0: message, 1: two choices, 2: option list
     */
    private static int dialogType;
    private static int dialogTextId;
    private static String dialogText;
    /**
     * Highlighted choice; a cancel stores it negated, which is why every drawing step compares its
     * absolute value.
     */
    private static int dialogSelection;
    /**
     * Allows key 19 to cancel a two-choice or option-list dialog.
     */
    private static boolean dialogCancelable;
    /**
     * Height of the dialog text; every dialog box height starts from this value plus 32.
     */
    private static int dialogHeight;
    private static int dialogOptionCount;
    /**
     * String index of the first dialog option
     */
    private static int dialogOptionBase;
    private static int promptLevelIndex;
    /**
     * Cleared for dialogs 251 and 164, so a confirm that does not open another dialog leaves them
     * open.
     */
    private static boolean active2;
    /**
     * Seven zero-filled slots, the same length as rowOffsets, levelRowStarts, levelRowSizes and
     * columnOffsets, so an index from 0 to 6 is in range for all five arrays.
     *
     * Remembered cursor positions, written on leave: slot 0 for the main menu, help and credits, 1
     * for the options lists, 2 for sound, 3 for vibration and 6 for the level-list submenu.
     *
     * Remembered selection per list, indexed by the startRowSelect value that setListCursor
     * receives, so valid indices are 0 to 6.
     *
     * Slot 6 receives selectedIndex when the menu screen gets action 3.
     */
    private static int[] savedSelections;
    private static int[] listItems;
    /**
     * Ids of the entries in the current list; every comparison masks with 0xfffffff, so only the
     * low 28 bits identify an entry and the top four bits are ignored.
     *
     * Working copy of the current list. The low 28 bits are a string id and a set high bit marks
     * an entry that navigation skips and drawing greys out. Lists longer than 20 entries do not
     * fit.
     */
    private static int[] listEntryIds;
    private static int selectedIndex;
    /**
     * Added to the on-screen row position to choose which item each list row shows.
     */
    private static int scrollOffset2;
    /**
     * Modulus that wraps the shifted row position into the item table.
     */
    private static int listLength;
    private static int listVisibleRows;
    /**
     * Zero when idle; otherwise it holds one of the constants CLEAR_L, USE_DAMAGE_L, USE_RADAR_L
     * and NEXT_MENU, naming the action updateFade runs once a fade-out reaches zero.
     */
    private static int subState;
    /**
     * Main menu entries, handed to moveSelectStartRow in state 6; the update code compares the
     * masked item ids against these same values to choose the action.
     *
     * Fixed table that no member shown here reads; its values are not explained by this code.
     */
    private static int[] mainMenuIds;
    /**
     * Start index into flagIdsA for each cursorRow. The end is the next entry, or flagIdsA.length
     * on the last row, so row 6 covers indices 18 to 20.
     *
     * Only its length is used here: it fixes the cursor at 7 rows, so moving down from row 6 goes
     * to row 0 and moving up from row 0 goes to row 6.
     */
    private static int[] rowOffsets;
    private static int[] flagIdsA;
    /**
     * First list index of each of the seven level-select rows; its length also sets where
     * cursorRow wraps.
     *
     * Indices into enemyType, not level numbers. Levels found this way get no item table from
     * saveData in loadLevelData.
     *
     * Together with levelRowSizes this gives the start index and length of each cursorRow's slice
     * of levelEntryIds; for example, row 3 starts at 9 and spans 3, giving indices 9 to 11.
     */
    private static int[] levelRowStarts;
    private static int[] levelRowSizes;
    /**
     * Scanned linearly by isSpecialId.
     */
    private static int[] specialIds;
    private static int[] levelEntryIds;
    /**
     * Levels whose stored timer restarts at zero in loadLevelData.
     */
    // Thresholds searched by findThresholdIndex
    private static int[] columnOffsets;
    /**
     * Pause menu entries, compared against the selection in state 12.
     */
    private static int[] pauseMenuIds;
    /**
     * Two-entry yes/no list shared by the sound and vibration screens; id 18 means on and id 19 means
     * off.
     */
    private static int[] onOffMenuIds;
    private static int[] altMenuIds;
    static int[][] directionVectors;
    private static int dirUp;
    private static int commaSeparator;
    private static int dotSeparatorMode;
    /**
     * Package-private rather than private, so other classes in the same package can read or change
     * it; the static initializer starts it at -1.
     */
    static int lastMusicTrack;
    /**
     * Track queued for the gameplay screen; a value above zero is started once queuedTrackDelay
     * counts down to zero, and -1 then marks the queue empty.
     */
    private static int queuedTrack;
    private static int queuedTrackDelay;
    private static int[] enemyTypes;
    private static int[] playerTypes;
    private static int inputKey;
    // =========================================================================
    //  ACTOR BLOCK TABLE
    // =========================================================================
    private static int blockCount;
    /**
     * This and the other arrays up to entryStepX and entryStepY have no allocation in the static
     * initializer. They stay null until assigned, and indexing one while it is null throws
     * NullPointerException.
     *
     * Block ids and entry counts, in file order; a block's first global entry index is the sum of
     * the counts of the blocks before it.
     *
     * Slot groups are stored back to back: a group's slots begin at the sum of the sizes of all
     * groups before it, and blockIds and blockSizes share the same index.
     */
    private static short[] blockIds;
    /**
     * Byte per group, so one group can cover at most 127 slots before the value turns negative.
     */
    private static byte[] blockSizes;
    /**
     * Upper bound of the entries dispatchActors walks; every per-entry array below is indexed by
     * the same entry index.
     */
    private static int entryCount;
    /**
     * Start offset of each entry in code, plus one trailing offset for the end of the last entry,
     * so entry i spans entryOffsets[i] up to entryOffsets[i + 1].
     */
    private static short[] entryOffsets;
    /**
     * Script bytes shared by all entries; each entry reads only from its current block offset in
     * nextBlockOffsets up to its end bound in scriptEndOffsets. 16-bit values are little-endian and
     * read as signed shorts, so the bytes 0xFF 0xFF give -1 and 0x2C 0x01 give 300.
     */
    private static byte[] code;
    /**
     * Entries set false here are skipped by dispatchActors; stepGroup does not check this array.
     */
    private static boolean[] entryEnabled;
    /**
     * Per-entry frame counter that stepScript never resets, so block wait times count from the
     * entry's start and must rise from block to block. The test is an exact match, so a counter
     * already past a block's wait never matches it and the entry stays on that block.
     */
    private static int[] entryFrameCounters;
    /**
     * Selects what the between-block step moves: 1 the camera sprite, 2 the entry's
     * entryActors actor, 3 its entryTargets actor. 111 instead forwards a word to command
     * 176 when a block finishes, and any other value leaves the step at zero.
     */
    private static byte[] entryStepMode;
    /**
     * Copied from each entry's second header byte; setupEntry sets or clears bit 0x02 to record
     * whether the entry starts enabled.
     *
     * Bit 0 turns on the per-frame step between blocks; bit 1 makes dispatchActors call setupEntry
     * with true rather than releaseEntry once the script ends.
     *
     * Per-slot bit flags; command 102 clears the bit with value 2 for every slot in a group.
     */
    private static byte[] actorFlags;
    /**
     * Offset of the header of the block that ran most recently, written each time a block
     * executes.
     */
    private static int[] lastBlockOffsets;
    /**
     * After setupEntry, holds the offset just past the entry header and its instruction count,
     * where the first instruction begins.
     *
     * Offset of the entry's next block header, or -1 once no block remains; stepScript tests for
     * -1 to report that the entry has finished.
     */
    private static int[] nextBlockOffsets;
    /**
     * Exclusive end of the entry's script: once the read position after a block reaches or passes
     * this offset, the script is marked done.
     */
    private static int[] scriptEndOffsets;
    /**
     * Per-frame x step in position units (pixels shifted left by 8), added while bit 0 of
     * actorFlags is set; zeroed and recomputed each time a block runs.
     */
    private static int[] entryStepX;
    /**
     * Per-frame y step, kept the same way as entryStepX.
     */
    private static int[] entryStepY;
    /**
     * Entity arrays left null like the ones above; their lengths are fixed only when they are
     * first assigned.
     *
     * Actor bound to each type 2 entry by setupEntry; releaseEntry sends it event 23 before
     * dropping it.
     *
     * Actor placed, animated and flagged by opcodes 21 to 25 and moved by the type 2 step; one per
     * entry.
     */
    private static Actor[] entryActors;
    /**
     * Actor placed, animated and flagged by opcodes 41 to 44 and moved by the type 3 step.
     */
    static Actor[] entryTargets;
    /**
     * activeStart and activeCount give the global range of the block chosen by activateBlock:
     * entries activeStart through activeStart + activeCount - 1.
     *
     * Number of consecutive entries, starting at activeStart, that stepGroup steps and
     * dispatchActors skips.
     */
    private static int activeCount;
    private static int activeStart;
    private static boolean skipAllowed;
    private static Actor pendingStep;
    /**
     * Set to null by each camera-placing opcode (11, 12 and 14) when it moves the camera.
     */
    private static Actor cameraTarget3;
    /**
     * While true, no entry's frame counter advances, so blocks stop firing; an entry already
     * moving between blocks keeps adding the same step on every call.
     */
    private static boolean scriptTimersPaused;
    /**
     * Set when key 18 is pressed while skipAllowed in modes 1 and 2. It makes mode 1 leave at once
     * and makes mode 2 run all pending groups in a single frame.
     */
    private static boolean skipRequested;
    public static int spareClips;
    public static int clipRounds;
    public static int borderLeft;
    public static int borderRight;
    public static int lastDirection2;
    /**
     * Raised by command 161 when a flag with value 257 or 258 is added; command 203 only jumps
     * once it reaches 3.
     */
    public static int bonusCount;
    public static Actor activeObject;
    /**
     * Runs from 0 to 100 and picks gauge frame 13 + activeParam / 10, so 45 gives frame 17;
     * exactly 100 alternates frames 22 and 23 with frameCount2.
     */
    public static int activeParam;
    public static int pendingRow;
    public static Actor overlay;
    public static int[] counters;
    public static int lastArg;
    public static int lastFlag;
    public static boolean hasPosition;
    public static int flashTimer;
    /**
     * Indexed [column][row] over the map's tiles. Bit 0x8 marks a tile that stops the catch test in
     * slot mode 5.
     *
     * Flag bits per layer-0 tile, indexed [column][row]. Bits 0x54 block walking, 0x4C are drawn
     * by drawTilesInRect, and 0x8 is drawn as overlay.
     *
     * Tile flag bytes indexed [cellX][cellY] with 12-pixel cells; bits 0x44 stop the boundary scan
     * and bits 0xc make isBlocked true, while castRay tests whatever mask it is given.
     */
    public static byte[][] tileFlags;
    /**
     * The corner grid, (width + 1) by (height + 1), stored row by row; 1 marks a blocked corner.
     *
     * Flat array of grid corner flags read row by row with a stride of gridWidth + 1, so there is
     * one more corner than cells in each row; any nonzero entry draws red.
     */
    private static byte[] cellFlags;
    private static Hud loader;
    public static int levelPixelWidth;
    public static int levelPixelHeight;
    /**
     * Toggles flipped by held key combinations in the gameplay update; the first two choose
     * overlays in the gameplay paint.
     */
    private static boolean debugOverlay;
    private static boolean debugGrid;
    public static boolean debugInfo;
    public static boolean debugLog;
    public static boolean alertActive;
    /**
     * Shows the debug overlay
     */
    public static boolean debugNoClip;
    public static int mapOriginX;
    public static int fadeLevel;
    public static int lastDirection;
    /**
     * Active tab of the in-game panel in state 20, 0 to 2.
     *
     * Panel tab shown by drawPanel, 0 to 2; it also picks tab bar frame 183 + activeTab.
     */
    private static int activeTab;
    /**
     * Pixel scroll of panel tab 0, moved in steps of 10.
     *
     * Pixel scroll of the unit list on tab 0: it moves the list up and sets where the scroll thumb
     * sits.
     */
    private static int panelPixelScroll;
    /**
     * Row scroll of panel tabs 1 and 2, moved by one row per key press.
     *
     * Index of the first of the two rows shown on tabs 1 and 2; row panelFirstRow + 1 is also read
     * whenever the tab has more than one row.
     */
    private static int panelFirstRow;
    /**
     * Rows of four ints: item id, a value given by the script, then two values that start at zero.
     * Command 114 writes these rows into saveData.
     *
     * Rows read by the ending sequence in mode 11. A row whose column 0 is not -1 and whose column 3
     * equals 1 gets a longer reveal delay.
     *
     * Rows of four ints: type id (-1 for an empty row), a status where 0 counts as ready, a
     * visible flag and a confirmed flag, each 1 when set.
     */
    private static int[][] itemTable;
    /**
     * Rows of three ints used by tab 1 as title string id, icon frame and text string id; column 0
     * of -1 marks an empty row.
     */
    static int[][] gridA;
    /**
     * Same three-column layout as gridA, shown on tab 2, with column 0 matched against actor ids
     * when removing.
     */
    private static int[][] armySlots;
    /**
     * Upper limit for resultsTop, which mode 11 raises in steps of 5.
     */
    private static int resultsTopMax;
    private static int resultsTop;
    /**
     * Mode 11 only lets resultsTop drop by 5 while this value is above 127.
     *
     * Set by drawResultsScreen to the y just below the last list row, and later compared with 127
     * to decide whether the lower marker is drawn.
     */
    private static int resultsBottom;
    private static boolean debugDraw;
    private static int tickerScroll;
    /**
     * Horizontal sweep position in mode 14. It bounces between 30 and 120 and is mapped to targetX.
     */
    private static int sweepX;
    /**
     * Vertical sweep position in mode 14. It bounces between Viewport.aimMinY and Viewport.aimMaxY
     * and is mapped to targetY.
     */
    private static int sweepY;
    private static int targetX;
    private static int targetY;
    /**
     * Sweep direction in mode 14: true makes the per-frame delta negative, false positive. It flips
     * at each end of the range.
     */
    private static boolean sweepReversed;
    /**
     * Milliseconds left in mode 14. It counts down only during steps 41 and 42, and when it reaches
     * zero the aim fails.
     */
    private static long sweepTimeLeft;
    /**
     * While gameMode is 14 and this is below 19, the actor update pass is skipped.
     *
     * Mode 14 step: 41 sweeps X, 42 sweeps Y and reads the hit zone, 43 acts on offsetY.
     *
     * Counts intro frames; the phases split at 19, 41, 42 and 43 in drawIntroScreen.
     */
    private static int offsetX;
    /**
     * Hit zone 0 to 4 taken from the target image colour under the cursor. It picks the command run
     * at step 43.
     */
    private static int offsetY;
    /**
     * Value and script id held for a later step: 131, 164 and 199 set them, 206 stores counter 0
     * here, and 207 writes the value back to counter 0 and jumps to the script.
     */
    static int viewX;
    private static int viewWidth;
    static int viewY;
    private static int viewHeight;
    private static int pixelCount;
    private static int[] sourcePixels;
    private static int[] targetPixels;
    private static Image frontImage;
    private static Image backImage;
    private static Image maskImage;
    /**
     * Pixels of the mode 14 target frame, row-major with the frame's width as stride.
     */
    private static int[] pixelBuffer;
    /**
     * Chooses which timed challenge runs while qteActive is true. Value 6 also triggers the
     * follow-up after the challenge ends.
     *
     * QTE type or -1.
     */
    private static int qteKind;
    /**
     * QTE in progress.
     */
    private static boolean qteActive;
    /**
     * Result of the last timed challenge: true for success.
     *
     * QTE has been won.
     */
    private static boolean qteWon;
    /**
     * Integer part of qteFillFixed, compared against barWidth and the qte window.
     */
    private static int qteFill;
    /**
     * Fixed-point progress with 8 fractional bits. For example, 0x300 gives qteFill 3.
     */
    private static int qteFillFixed;
    private static int barWidth;
    private static int barX;
    private static int barY;
    private static Sprite qteCueSprite;
    /**
     * Amount added to qteFillFixed per frame or per press during challenges.
     *
     * Bar rate in 8.8 fixed point, built from the bar width per unit of length and then scaled by
     * the difficulty percentage.
     */
    private static int qteRate;
    /**
     * Amount drained from qteFillFixed per frame in challenge 5 when its keys are not pressed.
     */
    private static int qteDrain;
    /**
     * Inclusive qteFill window in which a press wins challenge 1.
     */
    private static int qteLeft;
    private static int qteRight;
    private static int keyIndex;
    private static int cueCount;
    /**
     * Digit keys that challenge 2 or 6 expects in order. cueIndex is the next one to match.
     *
     * One entry per decimal digit of the combo value, each stored as digit + 6 and read back as an
     * animation index by subtracting 6.
     */
    private static int[] cueDigits;
    /**
     * Current digit in a combo QTE.
     */
    private static int cueIndex;
    /**
     * final fixes only which array this refers to. Its three entries can still be overwritten, and
     * the same holds for gaugeSpeedPercents.
     *
     * Percent multipliers for the QTE bar rate, indexed by the setting stored in saveData[5].
     */
    private static final int[] difficultyLevels;
    private static boolean fadeRunning;
    /**
     * 0 makes the fade run forward toward fadeLength; any other value runs it back to 0.
     */
    private static int fadeDirection;
    /**
     * Selects the fade shape: 0 is a full-screen translucent tile, 1 is closing side bars, 2 and 3
     * are top and bottom bars.
     */
    private static int fadeMode;
    /**
     * Fade length in frames; fadeFrame is the current frame and fadeAmount the scaled output.
     */
    private static int fadeLength;
    private static int fadeFrame;
    /**
     * Read three ways depending on fadeMode: shifted into the alpha byte for type 0, the width of
     * each side bar for type 1, the height of each horizontal bar for types 2 and 3.
     */
    private static int fadeAmount;
    /**
     * Cached translucent mask image shared by drawGlowSprite (for frames other than 217) and
     * drawShadowSprite; once either builds it, both draw this same image.
     */
    private static Image glowImage;
    /**
     * Cached mask for frame 217 only, so that glow never overwrites the shared glowImage cache.
     */
    private static Image bgImage;
    /**
     * Scratch ARGB buffer used while a mask is built; drawGlowSprite drops it afterwards, but
     * drawShadowSprite keeps it.
     */
    private static int[] glowPixels;
    private static int[] shadowPixels;
    private static int shadowWidth;
    private static int shadowHeight;
    /**
     * Holds four rain streaks in 16 slots grouped by field: x at 0-3, y at 4-7, length at 8-11 and
     * remaining frames at 12-15, so streak i uses i, i+4, i+8 and i+12.
     */
    private static int[] rainStreaks;
    private static boolean hitCounterActive;
    private static int hitCounterLimit;
    private static int hitCounterValue;
    private static int hitCounterScript;
    private static boolean bossSpawned;
    /**
     * This and the twelve arrays after it each hold exactly two slots, so any index used with them
     * must be 0 or 1.
     *
     * Parallel arrays indexed by counter number; commands 171 and 206 use entry 0, and
     * isCounterAtTarget uses entry 1.
     *
     * Per-slot kind. Kinds 1 to 5 change when a slot is skipped, whether it stays active after
     * emptying, and which linked actor reacts.
     */
    private static int[] gaugeKind;
    /**
     * Per-slot maximum gauge value. gaugeValue is clamped to it.
     */
    private static int[] gaugeMax;
    /**
     * Per-slot gauge value, kept between 0 and gaugeMax.
     *
     * Gauge arrays from here to gaugePending are indexed by slot: 0 is the main gauge and 1 the one
     * for kind 4, as chosen in setSlot.
     */
    private static int[] gaugeValue;
    /**
     * Command id run once when the gauge fills. It is set to -1 after use.
     */
    private static int[] gaugeFullScript;
    /**
     * Command id run when the gauge empties. Slots of kind 1 keep it so it can fire again.
     */
    private static int[] gaugeEmptyScript;
    private static boolean[] gaugeActive;
    /**
     * Per-slot transfer mode 0 to 5. It decides how gaugeFeed feeds gaugePending and how fast
     * gaugePending moves into gaugeValue.
     */
    private static int[] gaugeMode;
    private static int[] gaugeInterval;
    private static int[] enemyDiv;
    private static int[] enemyTimer;
    private static int[] gaugeFeed;
    /**
     * Per-slot pending amount still to move into gaugeValue. Positive values raise the gauge,
     * negative values lower it.
     */
    private static int[] gaugePending;
    private static int[] enemyFrames;
    /**
     * Percent multipliers for gauge speed, indexed by saveData[5] like difficultyLevels.
     */
    private static final int[] gaugeSpeedPercents;
    private static int iconChoiceIndex;
    private static boolean tutorialWaitsForKey;
    public static boolean inMenu;
    /**
     * Menu sub-step while inMenu is true. -1 means nothing pending.
     */
    private static int tutorialStepMode;
    private static int tutorialSourceId;
    private static int tutorialActorId;
    /**
     * Compared against 0, 1, 4, 5 and 6 to choose the accepted confirm key. Adding 80 after a
     * confirm moves it past every value checked.
     */
    public static int tutorialKeyArg;
    private static int bannerTextId;
    /**
     * Position reached in the key sequence
     */
    private static int inputIndex;
    /**
     * Key sequence checked by advanceInputSequence
     */
    private static int[] enemyHealth;
    private static int combo1Index;
    /**
     * Secret key sequences. Each one is matched against pollKey with its own progress index.
     */
    private static int[] combo2;
    public static boolean blinkOn;
    /**
     * Toggled each time the key sequence is completed
     */
    private static boolean inSubMenu;
    /**
     * Gates the loader's skip keys and the gameplay debug toggles.
     */
    private static boolean keysEnabled;
    private static int combo1Index2;
    private static int[] attackSlots;
    private static int combo3Index;
    private static int[] combo3;
    /**
     * Score per star, indexed by saveData[5]
     */
    private static int[] slotHudHeight;
    private static int[] enemyY;
    /**
     * Start values of the level segments
     */
    private static int[] enemyType;
    /**
     * Set while gameplay is handing off to another screen; while true, a suspend no longer
     * triggers the pause menu.
     */
    public static boolean busy;
    /**
     * Image and Sprite arrays that start null; nothing here sizes them.
     */
    private static Image[] images;
    /**
     * Sheet 1 is used for text wrapping, fitting and character widths, and sheet 4 for the dialog
     * arrow, the pointer, the objective markers and the overlay frames.
     *
     * Shared frame sets indexed by role; 4 holds most HUD and menu frames, 1 and 2 are used as
     * text fonts, 5 holds gauges and arrows, 9 holds the bar markers.
     *
     * Index 1 is the sheet used by layoutText; index 4 supplies the cursor, button, aim bar,
     * banner and arrow frames.
     *
     * Loaded sprite and font sets
     */
    public static SpriteSheet[] sprites;
    /**
     * Sheet that both tile drawing methods use to draw layer-0 tiles.
     */
    private static SpriteSheet tileSheet;
    /**
     * Holds the nibbles of the level's entry 3, two per input byte, high nibble first.
     */
    private static byte[] decodedNibbles;
    /**
     * Dialog title
     */
    private static String titleText;
    /**
     * Height of the credits text, measured on entry; scrolling wraps once the text has fully left
     * the top.
     */
    private static int scriptPos;
    /**
     * Every menu sets this to 1 and clears elapsedMillis on entry and after each dialog answer.
     */
    private static int fadeDirection2;
    /**
     * Time since the panel began opening; drawPanel widens its clip in proportion and reaches full
     * screen width at 300.
     *
     * Drives the reveal clip: the visible band is screenWidth * elapsedMillis / 300 wide, so it
     * reaches full width at 300; it is reset to 0 whenever a reveal restarts.
     */
    private static long elapsedMillis;
    private static boolean ready;
    /**
     * Opcodes 11, 12 and 14 move the camera only when this is 2, though they always consume their
     * arguments.
     *
     * Picks which screen the frame draws and which overlays apply; state 18 also skips the actor
     * update pass.
     *
     * The current mode; setState writes it only after the new mode's set-up has run, so that
     * set-up still sees the mode being left.
     */
    public static int gameMode;
    /**
     * The state restored when the choice menu finishes closing, before the chosen command runs.
     *
     * Keeps the mode being left. It is not changed when entering mode 3 or when leaving mode 23.
     */
    private static int previousScene;
    public static int lastScene;
    /**
     * Time shown by the debug overlay
     */
    private static long levelTimeMillis;
    public static int animSpeed;
    /**
     * Halved by opcodes 12 and 14 and by the matching step setup, which subtract half the width
     * from a target x to put that point mid-screen.
     */
    public static int screenWidth2;
    /**
     * Vertical counterpart of screenWidth2, halved in the same places for target y.
     */
    public static int screenHeight2;
    /**
     * Screen centre in fixed point with 8 fraction bits. For example, a width of 240 gives 120 <<
     * 8 = 30720.
     *
     * Passed to relativeTo with the cursor sprite's x when mode 13 picks the camera target.
     */
    public static int camCenterX;
    public static int camCenterY;
    /**
     * current level index
     */
    public static int currentLevel;
    /**
     * Holds sprite 0's position shifted left by 8; every camera opcode reloads it from Sprite
     * after a move, so the two agree.
     */
    public static Actor camera;
    public static Actor playerUnit;
    public static Actor cameraTarget2;
    public static int cameraTarget2Id;
    public static boolean awaitingConfirm;
    public static int kills;
    /**
     * Its stats slot 13 is zeroed by opcodes 116 and 123.
     *
     * cameraTarget2 and camera2 are read without null checks by commands 173, 178, 180, 190, 191
     * and 192, so scripts must only issue those once both exist.
     */
    public static Actor camera2;
    public static int camera2Id;
    private static Actor bgSprite;
    public static int yOffsetD;
    private static int bossPhase;
    private static int retryCount;
    /**
     * Half-range of the countD oscillator. Zero stops the oscillator and the actor updates.
     */
    private static int countC;
    public static int countD;
    /**
     * Step by which countD moves each frame. Its sign flips at each end of the range.
     */
    private static int combo;
    public static int scrollY;
    private static int fuelA;
    private static int fuelB;
    /**
     * Vertical slide of the HUD portrait during a swap; it moves in steps of 6 and is reset to 0
     * on every frame without a swap.
     */
    private static int portraitSlide;
    private static boolean switchingActor;
    /**
     * 0 while the old portrait slides out, 1 while the new one slides in, 2 once the swap has
     * finished.
     */
    private static int swapPhase;
    private static int dragTimer;
    /**
     * Negative values raise the portrait and lives icon by that many pixels; positive values are
     * ignored when drawing.
     */
    public static int scrollOffset;
    /**
     * Last drawn bar positions in 8-bit fixed point, used to limit how far each marker may move in
     * one frame.
     */
    private static int camX;
    private static int camY;
    /**
     * Counts frames the bar has drawn; while it is 0 the markers jump straight to position without
     * the per-frame limit.
     */
    public static int enemyCount;
    private static int frameIndex;
    /**
     * Command 188 only uses an item while this is zero or less.
     */
    public static int hintTimer;
    /**
     * Written only by opcode 125, just before buildShadowMap runs.
     */
    private static int angleSeed;
    private static String switchMessage;
    private static int previousControlledId;
    /**
     * Id of the actor whose cell drawGrid highlights; when no actor has this id, no cell is
     * marked.
     */
    public static int activeTargetId;
    /**
     * Stored settings bytes: byte 0 is cleared at start-up, byte 2 configures Sprite, and byte 8
     * decides whether the main menu's continue entry (52) is enabled and which level it loads.
     *
     * Save bytes as this code reads them: byte 0 picks the record name, byte 5 indexes
     * enemyY, bytes 10–13 hold the timer in seconds little-endian, and each level's
     * 50-byte item table starts at byte 39.
     *
     * Save buffer layout as used below: byte 1 sound, 2 option id, 3 vibration flag, 6 first-run
     * flag, 7 second flag, 8 level, 14..17 unlock mask, 21..24 score record.
     *
     * Persistent bytes. Commands 104, 105 and 138 read them sign-extended, so a stored 200 reads
     * back as -56, and 112 writes only the low 8 bits of any value.
     *
     * Persistent bytes. Bytes 21 to 24 hold a little-endian int total, and byte 26 plus a row holds
     * per-row flag bits.
     *
     * Bytes 18, 19 and 20 are one-time flags; setState sets each to 1 and writes the save data the
     * first time its mode meets its condition.
     *
     * Bytes from offset 26 on are bit sets read per index by isFlagSet and countBits.
     *
     * Persistent game data
     */
    private static byte[] saveData;
    /**
     * Script variables. Command 138 stores values after a byte cast, so 300 becomes 44 and 200
     * becomes -56, even though the array holds ints.
     */
    private static int[] scriptVars;
    /**
     * Chooses between opcode 57, which acts only when this is true, and opcode 59, which acts only
     * when it is false.
     *
     * Result of the comparison commands; 107 to 110 branch on it and 104, 105, 112 and 138 can
     * read it as 0 or 1.
     */
    private static boolean conditionResult;
    private static boolean condChained;
    private static boolean condNegated;
    private static int operandA;
    private static int operandB;
    private static int dialogFirstLine;
    private static int dialogLineTotal;
    private static String currentText;
    /**
     * Character offsets where wrapped dialog lines end, copied from the result of layoutText.
     */
    private static short[] dialogBreaks;
    private static int textLineCount;
    private static String dialogSpeakerName;
    private static int speakerSheet;
    private static int speakerVariant;
    private static int speakerType;
    private static int speakerPalette;
    private static int bannerOffset;
    private static boolean dialogAltPosition;
    /**
     * Milliseconds left in the aiming mode 13. Running out aborts with aimFailScript.
     *
     * Milliseconds; layoutCursors shows it as whole seconds in one or two digits.
     */
    private static int aimTimeLeft;
    /**
     * Command id run when mode 13 succeeds. aimFailScript is run on timeout or on a failed
     * challenge 6.
     */
    private static int aimSuccessScript;
    private static int aimFailScript;
    public static Actor cursorSprite;
    private static Sprite aimBar;
    private static Sprite aimBar2;
    private static Sprite buttonUp;
    private static Sprite buttonDown;
    private static boolean cursorHidden;
    private static boolean cursorLocked;
    /**
     * Aim cursor position in mode 13. It is clamped to the Layout2 min/max box.
     */
    private static int centerX;
    private static int centerY;
    private static int moveSpeed;
    private static Sprite buttonFire;
    private static Sprite cursorMarker;
    private static Actor hoverUnit;
    /**
     * While positive, off-screen arrows are drawn only when MathUtil.frameCounter % 5 is 3 or 4,
     * so on 2 of every 5 frames.
     */
    private static int blinkTimer;
    private static Sprite targetMarkSprite;
    private static Sprite hintMarker;
    /**
     * Message revealed by the typewriter. revealedText holds the prefix shown so far and
     * revealedWidth its pixel width.
     */
    private static String message;
    private static int textWidth;
    private static String revealedText;
    private static int textIndex;
    private static int textX;
    private static int revealedWidth;
    private static long messageTime;
    private static long charTime;
    private static int messageHold;
    /**
     * Fixed-size table of marked actors with a parallel array of marker sprites; a null entry is a
     * free slot.
     *
     * Parallel to markerSlots: the marker at an index belongs to the actor at the same index,
     * and either slot may be null.
     */
    private static Actor[] spriteSlots;
    private static Sprite[] markerSlots;
    /**
     * Dual use: rows of two ints (text id, value) for the menu built by 123 and 124, or a 3 by 4
     * table for the choice built by 179 and 181.
     *
     * Rows 0 to 2 hold per-step values for mode 18. Mode 6 indexes it as [listIndex][1].
     *
     * Element 0 of each row is passed to nameOf to make that entry's menu line.
     */
    private static int[][] gridC;
    private static int listIndex;
    private static int cursorBaseX;
    private static int cursorTargetX;
    private static int cursorTargetY;
    /**
     * For each menu entry, the first value of that line's own layout minus one.
     *
     * Per-page counts summed by sumWidthsBefore, so pageStarts[c] is the size of page c rather
     * than where it starts.
     */
    private static int[] pageStarts;
    private static int menuCount;
    private static String menuTitleText;
    private static Actor menuSpeakerActor;
    private static Sprite menuPlayerPortrait;
    private static Sprite menuSpeakerPortrait;
    /**
     * The first element holds the wrapped line count, which sizes the target dialog box.
     */
    private static short[] messageGlyphs;
    private static String fullText;
    private static short[][] lineGlyphs;
    private static short[] primaryGlyphWidths;
    private static int lastLine;
    /**
     * Each row is read as {label string id, command argument, icon offset}: [0] names the entry,
     * [1] goes to executeCommand, [2] + 37 is its icon frame.
     */
    private static int[][] eventTable;
    /**
     * Size of the wrap-around choice in mode 7. eventIndex stays between 0 and eventCount - 1.
     */
    private static int eventCount;
    private static int eventIndex;
    private static Sprite smallMenuOpen;
    private static Sprite smallMenuClose;
    private static Sprite largeMenuOpen;
    private static Sprite largeMenuClose;
    /**
     * 0 plays the open animation, 2 plays the close animation, and any other value shows the
     * interactive choice row.
     */
    private static int choiceMenuPhase;
    /**
     * Counted by command 129 for each captured actor; command 130 only enters state 9 when it is
     * above zero.
     */
    public static int capturedCount;
    private static int delayTicks;
    /**
     * True only when the mode just entered set a one-time save flag; while true,
     * showOffscreenArrow draws nothing.
     */
    private static boolean tutorialRunning;
    private static boolean flagI;
    private static int tutorialReturnMode;
    /**
     * While non-negative it advances by one each frame, revealing one ticker character every two
     * frames; a negative value holds the ticker back.
     */
    public static int tickerReveal;
    private static Sprite speakerPortraitSprite;
    private static Sprite cursor;
    private static Sprite[] menuLayers;
    public static Sprite[] auxLayers;
    /**
     * Charge percentage from 0 to 100, drawn as a bar up to 29 pixels wide that changes colour at
     * exactly 100.
     */
    public static int chargeLevel;
    public static int healthPhase;
    private static String[] levelPaths;
    private static int[] bonusTable;
    /**
     * Start entry of each extra sprite's block in pack "/10", or -1 when unused. The block for
     * index i ends at the next entry that is not -1.
     */
    private static int[] labelIndex;
    private static int[] levelTileSheetIds;
    /**
     * The only instance field in the class; it starts false for each new World, independently of
     * every static flag.
     */
    private boolean active;
    /**
     * flag that app needs redraw
     */
    private static boolean needsRedraw;
    /**
     * Main menu selection delay: 0 idle, 1 to 8 counting one step per update after a select key, 9
     * once the chosen action has run, so it runs only once.
     */
    private static int menuSelectDelay;
    /**
     * Measured size of the description text
     */
    private static int descTextHeight;
    /**
     * Scroll offset of the description text
     */
    private static int descScroll;
    /**
     * Time accumulated for the scroll
     */
    private static int descScrollTime;
    /**
     * Current level-select row, 0 to 6, wrapping at both ends.
     *
     * Selected row
     */
    private static int cursorRow;
    private static int frameCount;
    /**
     * pageStart and pageEnd form the half-open range of list rows drawn; row pageStart appears at
     * y 118.
     */
    private static int pageStart;
    private static int pageEnd;
    /**
     * Set back to 0 each time mode 10 is entered.
     */
    private static int counter;
    private static int pendingAction;
    /**
     * Counters for the mode 10 marker slide: cutsceneAccum covers the first half width, cutsceneDist
     * the full width.
     */
    private static int cutsceneTimer;
    private static int cutsceneAccum;
    private static int cutsceneDist;
    private static Sprite confirmMarker;
    /**
     * At 10 or more, actor updates stop; in state 11 any positive value freezes the HUD block and
     * frameIndex.
     *
     * Step of the ending sequence in mode 11. 0 initialises and jumps to 4; later steps run in order
     * up to 10.
     *
     * Set back to 0 each time mode 11 is entered.
     *
     * Chooses the stage screen layout: 0 blanks the screen, 4 shows results once endingTimer is
     * positive, and 5 to 10 always show results with extra text.
     */
    private static int dieDelay;
    private static int endingLevel;
    private static int endingTimer;
    private static int endingRows;
    private static int endingRow;
    private static int endingRowTimer;
    /**
     * Score of this ending. scoreDelta is its change and scoreBonus the animated count toward
     * scoreDelta.
     */
    private static int savedScore;
    private static int scoreDelta;
    private static int scoreBonus;
    private static boolean starsImproved;
    private static boolean flagL;
    public static Sprite bgLayer;
    /**
     * Counts down one per frame: from 24 to 19 the banner slides in from the left, it holds at
     * center, and from 5 down to 1 it slides out to the right.
     */
    private static int introTimer;
    /**
     * Parallel arrays of on-screen notices; an id of zero or less marks a free slot.
     *
     * Parallel to effectDurations and effectArgs; an id of 0 marks a free slot, and the param
     * is used as the icon's x.
     */
    private static int[] effectIds;
    private static int[] effectDurations;
    private static int[] effectArgs;
    private static boolean flagM;
    private static int[] iconY;
    private static int bounceOffset;
    private static byte bounceDir;
    /**
     * last error object
     */
    private static Exception lastError;
    
    private static final int CLEAR_L;
    private static final int NEXT_MENU;
    private static final int USE_DAMAGE_L;
    private static final int USE_RADAR_L;
    static {
        // Fields this block doesn't set keep Java's defaults of 0, false or null. Assignments here
        // run in textual order, but none reads another field, so their order doesn't change the
        // result.
        fadeTimer2 = 0;
        slotGroupA = 0;
        slotGroupB = 0;
        slotGroupC = 0;
        slotGroupCount = 0;
        // Starts at -1, below every valid array index, as do bottomMessageId and several later
        // fields, so a fresh start can't be taken for a real index.
        lastKey = -1;
        bottomMessageId = -1;
        menuVisible = false;
        dialogActive = false;
        dialogAnswered = false;
        // One of only a few flags set to true here; debugDraw is another.
        active2 = true;
        // Allocating here gives every slot the value 0 before any selection is stored.
        savedSelections = new int[7];
        // Twenty zero-filled slots; valid indexes run from 0 to 19.
        listEntryIds = new int[20];
        // Nine fixed entries, so valid indexes run from 0 to 8.
        mainMenuIds = new int[] { 52, 29, 58, 33, 31, 34, 35, 37, 39 };
        // Each entry is three more than the last, so rowOffsets[i] equals 3 * i; for example,
        // index 4 holds 12 and the last index, 6, holds 18.
        rowOffsets = new int[] { 0, 3, 6, 9, 12, 15, 18 };
        // Twenty-one strictly increasing odd values from 103 to 155, with gaps after 107 and after
        // 131.
        flagIdsA = new int[] { 103, 105, 107, 115, 117, 119, 121, 123, 125, 127, 129, 131, 139, 141, 143, 145, 147, 149, 151, 153, 155 };
        // Seven strictly increasing values from 0 to 19; the differences between neighbours are 4,
        // 3, 2, 5, 3 and 2.
        levelRowStarts = new int[] { 0, 4, 7, 9, 14, 17, 19 };
        // Every span is 2 or 3, and the seven add up to 19 (3 + 3 + 2 + 3 + 3 + 2 + 3).
        levelRowSizes = new int[] { 3, 3, 2, 3, 3, 2, 3 };
        // Eight increasing values; valid indexes run from 0 to 7.
        specialIds = new int[] { 3, 12, 13, 22, 23, 24, 25, 26 };
        // Twenty-seven entries, consecutive from 72 to 93 and then 95 to 99, so 94 is skipped.
        // enemyType also holds 27 entries, so an index from 0 to 26 is in range for both.
        levelEntryIds = new int[] { 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 95, 96, 97, 98, 99 };
        // Starts at 0 and rises to 21; unlike rowOffsets, its steps are uneven (4, 4, 3, 5, 3, 2).
        columnOffsets = new int[] { 0, 4, 8, 11, 16, 19, 21 };
        // Five entries; onOffMenuIds on the next line has two.
        pauseMenuIds = new int[] { 53, 34, 35, 28, 39 };
        onOffMenuIds = new int[] { 18, 19 };
        final int[] pair = { 6, 7 };
        // Three entries, so valid indexes run from 0 to 2.
        World.altMenuIds = new int[] { 13, 20, 46 };
        // eight direction vectors in 8.8 fixed point
        World.directionVectors = new int[][] { { -256, 0 }, { -181, -181 }, { 0, -256 }, { 181, -181 }, { 256, 0 }, { 181, 181 }, { 0, 256 }, { -181, 181 } };
        // These three take the values 0, 1 and 2 in order.
        World.dirUp = 0;
        World.commaSeparator = 1;
        World.dotSeparatorMode = 2;
        World.lastMusicTrack = -1;
        World.queuedTrack = -1;
        World.queuedTrackDelay = -1;
        // Seven consecutive values from 189 to 195. playerTypes on the next line continues the run
        // from 196 to 205, so the two arrays together cover 189 to 205 without a gap.
        World.enemyTypes = new int[] { 189, 190, 191, 192, 193, 194, 195 };
        World.playerTypes = new int[] { 196, 197, 198, 199, 200, 201, 202, 203, 204, 205 };
        final char[][] glyphRows = { { '0' }, { '_', '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' }, { 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' } };
        World.inputKey = -1;
        // Starts at 3, so it begins with the same value as the length of counters.
        World.bonusCount = 3;
        World.activeObject = null;
        World.activeParam = 0;
        World.overlay = null;
        // Three zero-filled counters; valid indexes run from 0 to 2.
        World.counters = new int[3];
        World.hasPosition = false;
        World.flashTimer = 0;
        World.tileFlags = null;
        World.cellFlags = null;
        World.loader = null;
        World.levelPixelWidth = 0;
        World.levelPixelHeight = 0;
        World.debugOverlay = false;
        World.debugGrid = false;
        World.debugInfo = false;
        World.debugLog = false;
        World.alertActive = false;
        World.debugNoClip = false;
        World.fadeLevel = 0;
        World.activeTab = 0;
        World.panelPixelScroll = 0;
        World.panelFirstRow = 0;
        // Ten rows of four zeros. gridA and armySlots below are each sixteen rows of three, and
        // all rows are allocated here, so no row is null.
        World.itemTable = new int[10][4];
        World.gridA = new int[16][3];
        World.armySlots = new int[16][3];
        // resultsTop starts equal to resultsTopMax, both 20.
        World.resultsTopMax = 20;
        World.resultsTop = 20;
        World.resultsBottom = 108;
        World.debugDraw = true;
        World.tickerScroll = 0;
        // Starts at -1 rather than 0, so slot 0 isn't selected at the outset.
        World.qteKind = -1;
        World.qteActive = false;
        World.qteWon = false;
        World.qteFill = 0;
        World.qteFillFixed = 0;
        World.barWidth = 0;
        World.barX = 0;
        World.barY = 0;
        World.qteCueSprite = null;
        // qteRate and qteDrain both start at 256, so they begin equal.
        World.qteRate = 256;
        World.qteDrain = 256;
        // Both start at -1, outside any array index, until a real value is written.
        World.qteLeft = -1;
        World.qteRight = -1;
        World.keyIndex = 0;
        World.cueCount = 0;
        World.cueDigits = null;
        World.cueIndex = 0;
        // Three values, each no larger than the one before (100, 90, 70).
        difficultyLevels = new int[] { 100, 90, 70 };
        World.fadeRunning = false;
        // fadeDirection, fadeMode and the three drag coordinates all start at -1 rather than 0;
        // hitCounterActive starts false.
        World.fadeDirection = -1;
        World.fadeMode = -1;
        World.fadeLength = -1;
        World.fadeFrame = -1;
        World.fadeAmount = -1;
        World.hitCounterActive = false;
        World.hitCounterLimit = 0;
        World.hitCounterValue = 0;
        // Starts at -1, while hitCounterLimit and hitCounterValue start at 0.
        World.hitCounterScript = -1;
        World.bossSpawned = false;
        World.gaugeKind = new int[2];
        World.gaugeMax = new int[2];
        World.gaugeValue = new int[2];
        World.gaugeFullScript = new int[2];
        World.gaugeEmptyScript = new int[2];
        World.gaugeActive = new boolean[2];
        World.gaugeMode = new int[2];
        World.gaugeInterval = new int[2];
        World.enemyDiv = new int[2];
        World.enemyTimer = new int[2];
        World.gaugeFeed = new int[2];
        World.gaugePending = new int[2];
        World.enemyFrames = new int[2];
        // Three rising values. slotHudHeight below holds ten times each of them: 1000, 1500 and
        // 2000.
        gaugeSpeedPercents = new int[] { 100, 150, 200 };
        World.iconChoiceIndex = 0;
        World.inputIndex = 0;
        // Six entries. combo3 further down holds the same six values in the same order, but it is
        // a separate array, so writing to one doesn't change the other.
        World.enemyHealth = new int[] { 12, 12, 13, 13, 9, 9 };
        World.combo1Index = 0;
        // Six entries, with each of the values 7 to 12 appearing exactly once.
        World.combo2 = new int[] { 7, 9, 11, 8, 10, 12 };
        World.blinkOn = false;
        World.inSubMenu = false;
        World.keysEnabled = false;
        World.combo1Index2 = 0;
        // The same three values as enemyHealth (12, 13 and 9), repeated as a group of three
        // instead of in pairs.
        World.attackSlots = new int[] { 12, 13, 9, 12, 13, 9 };
        World.combo3Index = 0;
        World.combo3 = new int[] { 12, 12, 13, 13, 9, 9 };
        World.slotHudHeight = new int[] { 1000, 1500, 2000 };
        // Three entries running down from 2 to 0, so enemyY[i] equals 2 - i.
        World.enemyY = new int[] { 2, 1, 0 };
        // Twenty-seven entries running from 0 to 28, with 5 and 10 left out.
        World.enemyType = new int[] { 0, 1, 2, 3, 4, 6, 7, 8, 9, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28 };
        World.decodedNibbles = null;
        World.currentLevel = 0;
        // cameraTarget2Id, camera2Id, yOffsetD and scrollY all start at -20, below zero rather than
        // at it.
        World.cameraTarget2Id = -20;
        World.camera2Id = -20;
        World.yOffsetD = -20;
        World.bossPhase = 0;
        World.retryCount = 0;
        World.countC = 0;
        World.countD = 0;
        // Starts at 1, unlike the other counters here, which start at 0.
        World.combo = 1;
        World.scrollY = -20;
        World.fuelA = 0;
        World.fuelB = 0;
        World.switchMessage = null;
        World.currentText = null;
        World.dialogBreaks = null;
        World.dialogSpeakerName = null;
        // Eight slots each for Entity and Sprite objects. The arrays exist from the start, but
        // every element is null until filled.
        World.spriteSlots = new Actor[8];
        World.markerSlots = new Sprite[8];
        World.gridC = null;
        World.listIndex = 0;
        World.cursorBaseX = 0;
        World.cursorTargetX = 0;
        World.cursorTargetY = 0;
        World.pageStarts = null;
        World.menuCount = 0;
        World.menuTitleText = null;
        World.menuSpeakerActor = null;
        World.menuPlayerPortrait = null;
        World.menuSpeakerPortrait = null;
        World.fullText = null;
        World.lineGlyphs = null;
        World.primaryGlyphWidths = null;
        World.eventTable = null;
        World.eventCount = 0;
        World.eventIndex = 0;
        World.smallMenuOpen = null;
        World.smallMenuClose = null;
        World.largeMenuOpen = null;
        World.largeMenuClose = null;
        World.choiceMenuPhase = 0;
        World.capturedCount = 0;
        World.delayTicks = 0;
        World.tutorialRunning = false;
        World.flagI = false;
        World.tutorialReturnMode = 0;
        // Starts at -1, so at first no level index from 0 upward is selected.
        World.tickerReveal = -1;
        World.cursor = null;
        // Six and five element arrays whose slots start null.
        World.menuLayers = new Sprite[6];
        World.auxLayers = new Sprite[5];
        // Twenty-nine strings, each a slash followed by a number, running from 11 to 39 in order.
        // levelTileSheetIds holds 29 entries as well, so an index from 0 to 28 is in range for
        // both.
        levelPaths = new String[] { "/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19", "/20", "/21", "/22", "/23", "/24", "/25", "/26", "/27", "/28", "/29", "/30", "/31", "/32", "/33", "/34", "/35", "/36", "/37", "/38", "/39" };
        // Forty-two entries, each either -1 or its own index. For example, bonusTable[3] is 3,
        // bonusTable[20] is 20, and bonusTable[2] is -1, so -1 marks the positions without a
        // value.
        World.bonusTable = new int[] { -1, 1, -1, 3, 4, -1, 6, 7, 8, -1, -1, 11, -1, -1, -1, -1, -1, -1, -1, -1, 20, 21, 22, -1, -1, -1, -1, -1, 28, -1, 30, -1, 32, -1, -1, -1, 36, 37, 38, -1, -1, 41 };
        // Six increasing values from 0 to 36.
        World.labelIndex = new int[] { 0, 25, 33, 34, 35, 36 };
        // Twenty-nine entries, each between 0 and 5.
        World.levelTileSheetIds = new int[] { 2, 0, 1, 2, 2, 3, 2, 4, 2, 1, 2, 2, 5, 2, 2, 3, 2, 4, 2, 5, 2, 2, 0, 1, 0, 5, 2, 0, 1 };
        World.needsRedraw = false;
        World.menuSelectDelay = 0;
        World.bgLayer = null;
        World.introTimer = 0;
        // Five zero-filled slots each for ids, durations and arguments; valid indexes run from 0
        // to 4 in all three.
        World.effectIds = new int[5];
        World.effectDurations = new int[5];
        World.effectArgs = new int[5];
        World.flagM = false;
        World.iconY = null;
        World.lastError = null;
        CLEAR_L = 1;
        NEXT_MENU = 4;
        USE_DAMAGE_L = 2;
        USE_RADAR_L = 3;
    }
    
    /**
     * Stores the argument in pendingState rather than in selectedIndex, and then sets paused to
     * true. Any int is accepted, including a negative one, and currentState is left as it was.
     */
    private static void setSelectedIndex(final int index) {
        // Written before paused is raised, so code on the same thread that later sees paused as
        // true also sees this new value.
        World.pendingState = index;
        World.paused = true;
    }
    
/*
 * Runs the game's screens as a state machine whose data lives entirely in static fields.
 * handleEvent picks a per-screen method from currentState and passes it a phase code, and each
 * screen method branches on that code. The enter phase builds item lists, picks sprites and resets
 * fade and redraw flags. The update phase reads keys and either calls changeState at once, or sets
 * subState to 4 with a target in nextScreen, or opens a dialog whose answer comes back later
 * through dialogAnswered, dialogTextId and dialogSelection. Most paint phases only draw when
 * needsRedraw or fadeTimer2 asks for it, and leave phases store the menu cursor in savedSelections.
 */

    // Phase: 0 enter, 1 update, 2 paint, 3 leave.
    private void handleEvent(int phase) {
        // States 5, 18 and 19, and any value without a case, fall to the default branch and do
        // nothing in any phase.
        switch (currentState) {
            case 1:
                initState1(phase);
                return;
            case 2:
                initState2(phase);
                return;
            case 3:
                initState3(phase);
                return;
            case 4:
                initState4(phase);
                return;
            case 6:
                initState6(phase);
                return;
            case 7:
                initState7(phase);
                return;
            case 8:
                initState8(phase);
                return;
            case 9:
                initState9(phase);
                return;
            case 10:
                initState10(phase);
                return;
            case 11:
                initState11(phase);
                return;
            case 12:
                initState12(phase);
                return;
            case 13:
                initState13(phase);
                return;
            case 14:
                initState14(phase);
                return;
            case 15:
                initState15(phase);
                return;
            case 16:
                initState16(phase);
                return;
            case 17:
                initState17(phase);
                return;
            case 20:
                initState20(phase);
                return;
            case 21:
                initState21(phase);
                return;
            case 22:
                initState22(phase);
                return;
            case 5:
            case 18:
            case 19:
            default:
                return;
        }
    }

    /**
     * Start-up state: loads or builds the settings record, opens the first archive and allocates
     * the image and sprite tables.
     */
    private void initState1(int phase) {
        if (phase == 0) {
            initSaveData();
            byte[] dataStream = MathUtil.loadRecord("COPS_v002");
            saveData = dataStream;
            if (dataStream == null) {
                initSaveData();
            } else {
                // Byte 2 of a stored record is passed to Sprite.configure, but only when the
                // record was loaded, not on the default path.
                Sprite.configure(saveData[2]);
            }
            MathUtil.loadStrings("/1", 0, 1);
            MathUtil.encoding = "UTF-8";
            images = new Image[2];
            // Twenty-one sprite slots; later screens index up to sprites[20].
            sprites = new SpriteSheet[21];
            setSoundEnabled(false);
            saveData[0] = 0;
            busy = false;
            ready = true;
        }
        // The first update tick moves straight on to the splash screen.
        if (phase == 1) {
            setSelectedIndex(2);
        }
    }

    private void initState2(int phase) {
        if (phase == 0) {
            logPath("/4");
            // Slot 6 holds the progress bar frames that the loading screen draws later.
            sprites[0] = loadLayer(0, 1, true, true);
            sprites[6] = loadLayer(3, 1, true, true);
            MathUtil.closePack();
            needsRedraw = true;
            initSlotGroups();
            MathUtil.loadStrings("/1", 0, 1);
        }
        // The splash screen leaves only when elapsedTime passes 3000 and consumeTransition returns
        // false; loaderProfile 0 makes the loader use a bar divisor of 12, and nextScreen 3 is
        // stored before the switch to state 4.
        if (phase == 1 && elapsedTime > 3000 && !consumeTransition()) {
            nextScreen = 3;
            loaderProfile = 0;
            setSelectedIndex(4);
        }
        if (phase == 2 && (needsRedraw || fadeTimer2 > 0)) {
            MathUtil.graphics.setColor(-1);
            MathUtil.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            // Centres the logo: with a 240-wide screen and a 100-wide frame, x is 120 - 50 = 70,
            // and y is worked out the same way from the heights.
            sprites[0].drawFrame(MathUtil.graphics, 0, Screen.screenWidth / 2 - sprites[0].getFrameWidth(0) / 2, Screen.screenHeight / 2 - sprites[0].getFrameHeight(0) / 2, 0, 0, 0);
            needsRedraw = false;
        }
    }

    /**
     * Title screen: opens dialog 12 on entry, and its answer decides whether sound is turned on.
     */
    private void initState3(int phase) {
        if (phase == 0) {
            setPendingState(-1, -1, false);
            showDialog(12, 0, false);
            // dialogActive stays set while the dialog is open, which hides the blinking prompt in
            // the paint phase.
            dialogActive = true;
            fadeDirection2 = 1;
            elapsedMillis = 0L;
        }
        if (phase == 1) {
            // While MathUtil.suspended is set, this cue is requested again on every update tick.
            if (MathUtil.suspended) {
                startSound(0, 8, false);
            }
            if (dialogAnswered) {
                dialogAnswered = false;
                // A "1" answer to dialog 12 turns sound on and plays a cue; any other answer turns
                // it off.
                if (dialogTextId == 12) {
                    if (dialogSelection == 1) {
                        setSoundEnabled(true);
                        startSound(0, 8, false);
                    } else {
                        setSoundEnabled(false);
                    }
                }
            }
            int key = MathUtil.pollKey();
            // Key codes 5 and 11 both act as confirm here and open the main menu.
            if (key == 5 || key == 11) {
                setSelectedIndex(6);
            }
        }
        if (phase == 2) {
            if (images[0] != null) {
                MathUtil.graphics.drawImage(images[0], 0, 0, 0);
            }
            // Bit 0x200 of the clock flips every 512 ms, so the prompt is shown for about half a
            // second and then hidden for the same time.
            if (!dialogActive && (System.currentTimeMillis() & 0x200L) != 0L) {
                drawText(2, 0, getString(23), Screen.screenWidth >> 1, Screen.screenHeight - 135, 3);
            }
            drawText(1, 3, getString(27), Screen.screenWidth - 8, Screen.screenHeight - 8, 10);
        }
    }

    /**
     * Loading screen: it advances loading by steps, draws a progress bar from loaderProgress over
     * loaderStepCount, and shows the level text when hasHeader is set.
     */
    private void initState4(int phase) {
        if (phase == 0) {
            active2 = true;
            setPendingState(-1, -1, false);
            finished = false;
            transitionQueued = true;
            loaderStep = 0;
            loaderProgress = 0;
            loaderPhase = loaderProfile;
            // loaderProfile 0 gives 12, 2 gives 6, and 1 or 3 give 60; with 4 no case matches, so
            // loaderStepCount keeps whatever value it held before.
            switch (loaderProfile) {
                case 0:
                    loaderStepCount = 12;
                    break;
                case 2:
                    loaderStepCount = 6;
                    break;
                case 1:
                case 3:
                    loaderStepCount = 60;
                    break;
            }
            fireHeld = true;
            clearBackground = true;
            // The path is emptied and both level channels are stopped before any loading step
            // runs.
            currentPath = "";
            stopSound(0);
            stopSound(1);
            clearSlotRefs();
            initSlotGroups();
        }
        if (phase == 3) {
            // Leaving resets loaderProfile to 4, a value with no case in the enter switch above.
            loaderProfile = 4;
            MathUtil.resetKeys();
            clearSlotRefs();
            initSlotGroups();
        }
        if (phase == 1) {
            processState();
            // With keysEnabled, pressing 11 or 5 runs processState in a loop until finished, so the
            // rest of the loading happens in a single tick.
            if (keysEnabled && (MathUtil.isKeyPressed(11) || MathUtil.isKeyPressed(5))) {
                while (!finished) {
                    processState();
                }
            }
            // Once loading is finished, consumeTransition is called on every update tick.
            if (finished) {
                consumeTransition();
            }
        }
        // fireHeld is set on entry, so in practice this paint branch runs on every frame.
        if (phase == 2 && fireHeld) {
            MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            if (clearBackground) {
                MathUtil.graphics.setColor(0);
                MathUtil.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            }
            if (hasHeader) {
                drawBackground(MathUtil.graphics);
                drawTicks(MathUtil.graphics);
                sprites[20].drawFrame(MathUtil.graphics, 0, 4, 2, 0, 0, 0);
                sprites[6].drawFrame(MathUtil.graphics, 4, Screen.screenWidth, 29, 0, 0, 0);
                if (!finished) {
                    sprites[20].drawFrame(MathUtil.graphics, 1, 14, 28, 0, 0, 0);
                    sprites[2].drawString(MathUtil.graphics, getString(21), 3, 42, 36, true);
                }
                sprites[20].drawFrame(MathUtil.graphics, 3, 0, 24, 0, 0, 0);
                sprites[2].drawString(MathUtil.graphics, getString(313), 3, 89, 36, true);
                sprites[20].drawFrame(MathUtil.graphics, 2, 0, 92, 0, 0, 0);
                // str1 is used only to count lines: if the header plus the wrapped level text fits
                // in fewer than 9 lines, a blank line is added between them, otherwise a single
                // newline is used.
                String str1 = headerText + sprites[1].wrapText(getString(343 + currentLevel), Screen.screenWidth - 14);
                String str2;
                if (sprites[1].layoutText(str1, Screen.screenWidth - 14)[0] < 9) {
                    str2 = "\n\n";
                } else {
                    str2 = "\n";
                }
                StringBuffer stringBuffer = new StringBuffer();
                drawText(1, 0, stringBuffer.append(headerText).append(str2).append(sprites[1].wrapText(getString(343 + currentLevel), Screen.screenWidth - 14)).toString(), 7, 98, 20);
                // tickCount % 20 > 5 is true on 14 of every 20 ticks, which makes the prompt blink
                // once loading is finished.
                if (finished && MathUtil.frameCounter % 20 > 5) {
                    drawText(2, 0, MathUtil.getText(23), Screen.screenWidth / 2, (Screen.screenHeight - 18) + 6, 3);
                }
            }
            if (fireHeld) {
                if (hasHeader) {
                    if (!finished) {
                        int fillWidth;
                        // Filled width is screenWidth * loaderProgress / loaderStepCount, capped at
                        // the screen width; for example 240 * 3 / 12 gives 60.
                        if ((fillWidth = (Screen.screenWidth * loaderProgress) / loaderStepCount) > Screen.screenWidth) {
                            fillWidth = Screen.screenWidth;
                        }
                        // The filled frame is drawn clipped to that width, then the clip is reset
                        // and frame 1 is drawn starting at the fill edge; with a header the bar
                        // sits 8 pixels lower than in the other two branches.
                        MathUtil.setClip(0, 0, fillWidth, Screen.screenHeight);
                        sprites[6].drawFrame(MathUtil.graphics, 0, Theme.barX, Screen.screenHeightMinus20 + 4 + 8, 0, 0, 0);
                        MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                        sprites[6].drawFrame(MathUtil.graphics, 1, fillWidth, Screen.screenHeightMinus20 + 4 + 8, 0, 0, 0);
                    }
                } else if (sprites[0] != null) {
                    if (!finished) {
                        int fillWidth;
                        if ((fillWidth = (Screen.screenWidth * loaderProgress) / loaderStepCount) > Screen.screenWidth) {
                            fillWidth = Screen.screenWidth;
                        }
                        MathUtil.setClip(0, 0, fillWidth, Screen.screenHeight);
                        sprites[6].drawFrame(MathUtil.graphics, 0, Theme.barX, Screen.screenHeightMinus20 + 4, 0, 0, 0);
                        MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                        sprites[6].drawFrame(MathUtil.graphics, 1, fillWidth, Screen.screenHeightMinus20 + 4, 0, 0, 0);
                    }
                } else {
                    int fillWidth;
                    if ((fillWidth = (Screen.screenWidth * loaderProgress) / loaderStepCount) > Screen.screenWidth) {
                        fillWidth = Screen.screenWidth;
                    }
                    MathUtil.setClip(0, 0, fillWidth, Screen.screenHeight);
                    sprites[6].drawFrame(MathUtil.graphics, 0, Theme.barX, Screen.screenHeightMinus20 + 4, 0, 0, 0);
                    MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                    sprites[6].drawFrame(MathUtil.graphics, 1, fillWidth, Screen.screenHeightMinus20 + 4, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Main menu: the list comes from mainMenuIds, entries are disabled by platform support and save
     * state, and a short step delay runs between the select key and the action.
     */
    private void initState6(int phase) {
        if (phase == 0) {
            prepareMenu(0);
            moveSelectStartRow(0, mainMenuIds, 5);
            setPendingState(-1, -3, false);
            fadeDirection2 = 1;
            elapsedMillis = 0L;
            menuSelectDelay = 0;
            // Entry 31 leads to the Renderer screen (22), so it is disabled when Renderer reports
            // that it is unavailable.
            if (!Renderer.isAvailable()) {
                disableListItem(31, true);
            }
            // Entry 52 loads the level stored in saveData[8], so it is disabled while that byte is
            // zero; the check is repeated after each dialog answer.
            if (saveData[8] == 0) {
                disableListItem(52, true);
            }
            cursor = new Sprite(sprites[11], 14, 92);
            cursor.setAnimation(1, -1);
            needsRedraw = true;
            selectedIndex = 0;
            // Returning from the Renderer screen plays the same cue as the title screen.
            if (prevScreen == 22) {
                startSound(0, 8, false);
            }
        }
        if (phase == 3) {
            savedSelections[0] = selectedIndex;
            menuSelectDelay = 0;
        }
        if (phase == 1) {
            if (dialogAnswered) {
                dialogAnswered = false;
                elapsedMillis = 0L;
                fadeDirection2 = 1;
                menuSelectDelay = 0;
                if (saveData[8] == 0) {
                    disableListItem(52, true);
                }
                // Answer 1 to dialog 24 sets runState to -1 and returns before updateFade runs.
                if (dialogTextId == 24 && dialogSelection == 1) {
                    MathUtil.runState = -1;
                    return;
                }
            } else {
                // The unlock key sequence is checked on every menu update; pollKey does not consume the
                // key, so navigation below still sees it. The result is not needed here.
                advanceInputSequence();
                // Navigation is allowed only while idle, so the cursor cannot move during the step
                // delay.
                if (menuSelectDelay == 0) {
                    handleNavigation();
                }
                int key = MathUtil.pollKey();
                // Steps 1 to 7 each move one step and request a repaint, so the action runs on the
                // eighth update after the select key.
                if (menuSelectDelay >= 1 && menuSelectDelay < 8) {
                    menuSelectDelay++;
                    needsRedraw = true;
                } else if (menuSelectDelay == 8) {
                    menuSelectDelay = 9;
                    // Continue loads the saved level, new game (29) asks prompt 41 when
                    // findFreeSlot returns 0 and shows dialog 48 otherwise, the other ids set a
                    // target screen (7, 21, 22, 8, 11, 17), and 39 opens the dialog handled above.
                    if ((listEntryIds[selectedIndex] & 0xfffffff) == 52) {
                        loadLevel(saveData[8]);
                        levelTimeMillis = -619L;
                    } else if ((listEntryIds[selectedIndex] & 0xfffffff) == 29) {
                        if (findFreeSlot() == 0) {
                            subState = 2;
                            showPrompt(41, 0, 42, 3, true, 0);
                        } else {
                            subState = 2;
                            showDialog(48, 0, true);
                        }
                    } else if ((listEntryIds[selectedIndex] & 0xfffffff) == 58) {
                        subState = 4;
                        nextScreen = 7;
                    } else if ((listEntryIds[selectedIndex] & 0xfffffff) == 33) {
                        subState = 4;
                        nextScreen = 21;
                    } else if ((listEntryIds[selectedIndex] & 0xfffffff) == 31) {
                        subState = 4;
                        nextScreen = 22;
                        // Choosing the Renderer entry also calls setFirstRunFlag before the switch
                        // to screen 22.
                        setFirstRunFlag();
                    } else if ((listEntryIds[selectedIndex] & 0xfffffff) == 34) {
                        subState = 4;
                        nextScreen = 8;
                    } else if ((listEntryIds[selectedIndex] & 0xfffffff) == 35) {
                        subState = 4;
                        nextScreen = 11;
                    } else if ((listEntryIds[selectedIndex] & 0xfffffff) == 37) {
                        subState = 4;
                        nextScreen = 17;
                    } else if ((listEntryIds[selectedIndex] & 0xfffffff) == 39) {
                        subState = 2;
                        showDialog(24, 0, true);
                    }
                } else if (menuSelectDelay == 0 && (key == 18 || key == 5 || key == 11)) {
                    startSound(2, 28, false);
                    menuSelectDelay = 1;
                    needsRedraw = true;
                }
            }
            updateFade(true);
        }
        if (phase == 2) {
            // This paint has no redraw guard, so it draws on every frame, and the cursor sprite
            // advances one step each time.
            drawBackground(MathUtil.graphics);
            if (!dialogActive) {
                sprites[20].drawFrame(MathUtil.graphics, 0, 4, 2, 0, 0, 0);
                sprites[11].drawFrame(MathUtil.graphics, 1, 0, 28, 0, 0, 0);
                sprites[20].drawFrame(MathUtil.graphics, 1, 68, 28, 0, 0, 0);
                sprites[20].drawFrame(MathUtil.graphics, 3, 0, 28, 0, 0, 0);
                sprites[11].drawFrame(MathUtil.graphics, 27, 9, 103, 0, 0, 0);
                drawTicks(MathUtil.graphics);
                sprites[6].drawFrame(MathUtil.graphics, 4, Screen.screenWidth, 29, 0, 0, 0);
                sprites[20].drawFrame(MathUtil.graphics, 3, 0, 28, 0, 0, 0);
                sprites[2].drawString(MathUtil.graphics, getString(28), 3, 42, 36, true);
                drawLevelList(MathUtil.graphics, 47, 97, false);
                sprites[11].drawFrame(MathUtil.graphics, 16, 159, 215, 0, 0, 0);
                drawLevelList(MathUtil.graphics, 47, 97, true);
                MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                if (cursor != null) {
                    cursor.update(1);
                    cursor.draw();
                }
            }
            needsRedraw = false;
        }
    }

    /**
     * Called by the main menu (state 6) on entry, with menu 0, before moveSelectStartRow fills the
     * list. moveSelectStartRow and setListCursor set up everything the menu reads, so nothing is
     * left to prepare on this version and it does nothing.
     */
    private static void prepareMenu(int menu) {
    }

    /**
     * Level select: seven rows, each of which is locked or open according to getSlotValue;
     * inSubMenu adds a cursor over entries inside the row.
     */
    private void initState7(int phase) {
        if (phase == 0) {
            setPendingState(-4, -3, false);
            cursorRow = 0;
            initLevelList();
            fadeDirection2 = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            descScrollTime = 0;
        }
        if (phase == 3) {
            // The submenu cursor is stored only when the submenu is active; otherwise 0 is stored.
            savedSelections[6] = inSubMenu ? selectedIndex : 0;
        }
        if (phase == 1) {
            if (inSubMenu) {
                handleNavigation();
            }
            int iKey = MathUtil.pollKey();
            int previousRow = cursorRow;
            // Confirm works only on an unlocked row or inside the submenu; the prompt argument is
            // the row's first index plus the submenu cursor, for example row 3 with cursor 2 gives
            // 9 + 2 = 11.
            if ((iKey == 18 || iKey == 5 || iKey == 11) && (cursorRow <= getSlotValue() || inSubMenu)) {
                startSound(2, 28, false);
                subState = 2;
                showPrompt(41, 0, 42, 3, true, (inSubMenu ? selectedIndex : 0) + levelRowStarts[cursorRow]);
            } else if (iKey == 19) {
                startSound(1, 38, false);
                subState = 4;
                nextScreen = 6;
            } else if (iKey == 4 || iKey == 12) {
                startSound(1, 36, false);
                cursorRow++;
                // Moving down from row 6 wraps to 0, and moving up from 0 wraps to 6.
                if (cursorRow >= levelRowStarts.length) {
                    cursorRow = 0;
                }
                needsRedraw = true;
            } else if (iKey == 3 || iKey == 10) {
                startSound(1, 36, false);
                cursorRow--;
                if (cursorRow < 0) {
                    cursorRow = levelRowStarts.length - 1;
                }
                needsRedraw = true;
            }
            if (needsRedraw) {
                // Locked rows use a different sprite setup, chosen again whenever a redraw is
                // pending.
                if (cursorRow > getSlotValue() && !inSubMenu) {
                    setPendingState(-4, -1, false);
                } else {
                    setPendingState(-4, -3, false);
                }
            }
            // The level list is rebuilt only when the row actually changed during this tick.
            if (previousRow != cursorRow) {
                initLevelList();
            }
            updateFade(true);
        }
        if (phase == 2) {
            if (needsRedraw || fadeTimer2 > 0) {
                drawBackground(MathUtil.graphics);
                if (dialogActive) {
                    // While a dialog flag is up, only the background is drawn and the scrolling
                    // text below is skipped.
                    return;
                }
                drawTicks(MathUtil.graphics);
                sprites[20].drawFrame(MathUtil.graphics, 0, 4, 2, 0, 0, 0);
                sprites[6].drawFrame(MathUtil.graphics, 4, Screen.screenWidth, 29, 0, 0, 0);
                sprites[20].drawFrame(MathUtil.graphics, 3, 0, 24, 0, 0, 0);
                drawHeader(MathUtil.graphics);
                sprites[2].measureText(getString(58), null);
                int titleWidth = SpriteSheet.textWidth;
                // The header frame is placed at 143 minus the width just measured for string 58,
                // so the frame's position follows the width of the title.
                sprites[20].drawFrame(MathUtil.graphics, 1, 143 - titleWidth, 1, 0, 0, 0);
                sprites[2].drawString(MathUtil.graphics, getString(58), 3, 42, 36, true);
                if (inSubMenu) {
                    sprites[1].drawString(MathUtil.graphics, "\\^\\1" + getString(181) + " " + selectedIndex + ": " + getString(listEntryIds[selectedIndex] & 0xfffffff) + "\\^\\0", Screen.halfScreenWidth, 107, 3, true);
                }
                needsRedraw = false;
            }
            // The two description texts are drawn on every frame, outside the redraw guard.
            String upperText = sprites[1].wrapText(getString(427 + getRowOffset()), Collidable.textAreaWidth);
            int scroll = descScroll - 32;
            // The scroll offset is descScroll - 32, clamped to between 0 and descTextHeight - 16;
            // for example descScroll 50 with descTextHeight 100 gives min(84, 18) = 18, which
            // places the texts at y 83 and 129.
            int offset = Math.max(0, Math.min(descTextHeight - 41 + 25, scroll));
            sprites[1].setPalette(0);
            sprites[1].drawString(MathUtil.graphics, upperText, 8, 101 - offset, 20, true);
            String lowerText = sprites[1].wrapText(getString(437 + getRowOffset()), Collidable.textAreaWidth);
            sprites[1].drawString(MathUtil.graphics, lowerText, 8, 147 - offset, 20, true);
            MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
    }

    /**
     * Options menu from the main menu: entry 13 opens sound (9), 20 opens vibration (10), and 46 asks
     * dialog 47 before a reset.
     */
    private void initState8(int phase) {
        if (phase == 0) {
            moveSelectStartRow(1, altMenuIds, 5);
            setPendingState(2, 0, false);
            fadeDirection2 = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            selectedIndex = 0;
        }
        if (phase == 3) {
            savedSelections[1] = selectedIndex;
        }
        if (phase == 1) {
            if (dialogAnswered) {
                dialogAnswered = false;
                elapsedMillis = 0L;
                fadeDirection2 = 1;
                if (dialogTextId == 47 && dialogSelection == 1) {
                    // The sound setting is read before resetSave and written back afterwards,
                    // so it stays the same across the reset before writeSaveData stores it.
                    boolean soundEnabled = isSoundEnabled();
                    resetSave();
                    setSoundEnabled(soundEnabled);
                    writeSaveData();
                    String message = getString(49);
                    // A follow-up message is set up directly rather than through showDialog:
                    // dialogTextId -1 is used so that no handled command matches it, the text is
                    // wrapped to dialogWidth - 20, and its height is measured for the box.
                    dialogType = 0;
                    dialogTextId = -1;
                    dialogText = message;
                    titleText = sprites[2].wrapText(dialogText, Collidable.dialogWidth - 20);
                    sprites[2].measureText(titleText, null);
                    dialogHeight = SpriteSheet.textHeight;
                    needsRedraw = true;
                    dialogActive = true;
                }
            } else {
                handleNavigation();
                int key = MathUtil.pollKey();
                if (key == 18 || key == 5 || key == 11) {
                    startSound(2, 28, false);
                    if ((listEntryIds[selectedIndex] & 0xfffffff) == 13) {
                        subState = 4;
                        nextScreen = 9;
                    } else if ((listEntryIds[selectedIndex] & 0xfffffff) == 20) {
                        subState = 4;
                        nextScreen = 10;
                    } else if ((listEntryIds[selectedIndex] & 0xfffffff) == 46) {
                        subState = 2;
                        showDialog(47, 0, true);
                    }
                } else if (key == 19) {
                    startSound(1, 38, false);
                    subState = 4;
                    nextScreen = 6;
                }
            }
            updateFade(true);
        }
        if (phase == 2 && (needsRedraw || fadeTimer2 > 0)) {
            drawBackground(MathUtil.graphics);
            if (!dialogActive) {
                drawProgress(MathUtil.graphics, -2144127594, -1);
                sprites[2].drawString(MathUtil.graphics, getString(34), Collidable.menuTitleX, 45, 3, true);
                drawItemList(MathUtil.graphics, 110);
                MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            }
            needsRedraw = false;
        }
    }

    /**
     * Sound toggle from the options menu: the cursor starts on yes or no to match the current
     * setting.
     */
    private void initState9(int phase) {
        if (phase == 0) {
            moveSelectStartRow(2, onOffMenuIds, 5);
            setPendingState(2, 0, false);
            fadeDirection2 = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            selectedIndex = isSoundEnabled() ? 0 : 1;
        }
        if (phase == 3) {
            savedSelections[2] = selectedIndex;
        }
        if (phase == 1) {
            handleNavigation();
            int key = MathUtil.pollKey();
            if (key == 18 || key == 5 || key == 11) {
                // Choosing off stops channel 0 before sound is disabled; either choice then calls
                // playGameSound and returns to the options menu.
                if ((listEntryIds[selectedIndex] & 0xfffffff) == 18) {
                    setSoundEnabled(true);
                } else if ((listEntryIds[selectedIndex] & 0xfffffff) == 19) {
                    stopSound(0);
                    setSoundEnabled(false);
                }
                playGameSound();
                subState = 4;
                nextScreen = 8;
            } else if (key == 19) {
                playIntroSound();
                subState = 4;
                nextScreen = 8;
            }
            updateFade(true);
        }
        if (phase == 2 && (needsRedraw || fadeTimer2 > 0)) {
            drawBackground(MathUtil.graphics);
            drawProgress(MathUtil.graphics, -2144127594, -1);
            sprites[2].drawString(MathUtil.graphics, getString(13), Collidable.menuTitleX, 45, 3, true);
            drawItemList(MathUtil.graphics, 110);
            MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            needsRedraw = false;
        }
    }

    /**
     * Vibration toggle from the options menu, the same as the sound screen but working on the
     * vibration flag.
     */
    private void initState10(int phase) {
        if (phase == 0) {
            moveSelectStartRow(3, onOffMenuIds, 5);
            setPendingState(2, 0, false);
            fadeDirection2 = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            selectedIndex = isVibrationEnabled() ? 0 : 1;
        }
        if (phase == 3) {
            savedSelections[3] = selectedIndex;
        }
        if (phase == 1) {
            handleNavigation();
            int key = MathUtil.pollKey();
            if (key == 18 || key == 5 || key == 11) {
                if ((listEntryIds[selectedIndex] & 0xfffffff) == 18) {
                    setVibrationEnabled(true);
                    // Turning vibration on also vibrates for 300 ms.
                    startVibration(300);
                } else if ((listEntryIds[selectedIndex] & 0xfffffff) == 19) {
                    setVibrationEnabled(false);
                }
                playGameSound();
                subState = 4;
                nextScreen = 8;
            } else if (key == 19) {
                playIntroSound();
                subState = 4;
                nextScreen = 8;
            }
            updateFade(true);
        }
        if (phase == 2 && (needsRedraw || fadeTimer2 > 0)) {
            drawBackground(MathUtil.graphics);
            drawProgress(MathUtil.graphics, -2144127594, -1);
            sprites[2].drawString(MathUtil.graphics, getString(20), Collidable.menuTitleX, 45, 3, true);
            drawItemList(MathUtil.graphics, 110);
            MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            needsRedraw = false;
        }
    }

    /**
     * Help pages, cycled left and right over indices 0 to 8; the value 5 is never kept.
     */
    private void initState11(int phase) {
        if (phase == 0) {
            if (sprites[11] != null) {
                setPendingState(-4, -1, false);
            } else {
                setPendingState(2, -1, false);
            }
            fadeDirection2 = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            selectedIndex = 0;
        }
        if (phase == 3) {
            savedSelections[0] = 0;
        }
        if (phase == 1) {
            int key = MathUtil.pollKey();
            if (key == 3 || key == 10) {
                playMenuSound();
                // Adding 9 before the modulo keeps the result non-negative: from 0, left gives 8,
                // and from 6, left gives 5, which is skipped to 4.
                selectedIndex = (selectedIndex + 9 - 1) % 9;
                if (selectedIndex == 5) {
                    selectedIndex = (selectedIndex + 9 - 1) % 9;
                }
                needsRedraw = true;
            } else if (key == 4 || key == 12) {
                playMenuSound();
                selectedIndex = (selectedIndex + 9 + 1) % 9;
                if (selectedIndex == 5) {
                    selectedIndex = (selectedIndex + 9 + 1) % 9;
                }
                needsRedraw = true;
            } else if (key == 19) {
                playIntroSound();
                // Back returns to the pause menu when help was opened from it, and to the main
                // menu otherwise.
                if (prevScreen == 12) {
                    setSelectedIndex(12);
                } else {
                    setSelectedIndex(6);
                }
            }
        }
        if (phase == 2 && (needsRedraw || fadeTimer2 > 0)) {
            drawBackground(MathUtil.graphics);
            short[] shArr = sprites[1].layoutText(getString(587 + selectedIndex), Collidable.pageWidth);
            sprites[1].drawWrappedText(MathUtil.graphics, getString(587 + selectedIndex), shArr, Collidable.pageX, Collidable.pageY - 6, 0, -1, 3, -1);
            // The displayed number skips the missing page: indices 0 to 4 show 1 to 5, and indices
            // 6 to 8 show 6 to 8.
            int pageNumber = selectedIndex + 1;
            if (pageNumber > 6) {
                pageNumber--;
            }
            sprites[2].drawString(MathUtil.graphics, getString(586) + " " + pageNumber, Collidable.pagerX, Collidable.pagerY, 3, true);
            sprites[4].drawFrame(MathUtil.graphics, 182, Collidable.pagerX - 33, Collidable.pagerY, 0, 0, 0);
            sprites[4].drawFrame(MathUtil.graphics, 181, Collidable.pagerX + 33, Collidable.pagerY, 0, 0, 0);
            needsRedraw = false;
        }
    }

    /**
     * Pause menu during gameplay: resume (53), options (34 to 13), help (35 to 11), quit (28,
     * dialog 55) and exit (39, dialog 24).
     */
    private void initState12(int phase) {
        if (phase == 0) {
            moveSelectStartRow(4, pauseMenuIds, 5);
            setPendingState(2, 0, false);
            fadeDirection2 = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            selectedIndex = 0;
        }
        if (phase == 3) {
            // Leaving stops every sprite sound.
            Sprite.stopAll();
        }
        if (phase == 1) {
            if (dialogAnswered) {
                dialogAnswered = false;
                elapsedMillis = 0L;
                fadeDirection2 = 1;
                // Confirming dialog 55 goes through the loading screen with loaderProfile 2, so its
                // bar divisor is 6, and then to the main menu.
                if (dialogTextId == 55 && dialogSelection == 1) {
                    loaderProfile = 2;
                    nextScreen = 6;
                    setSelectedIndex(4);
                    return;
                }
                if (dialogTextId == 24 && dialogSelection == 1) {
                    MathUtil.runState = -1;
                    return;
                }
            } else {
                handleNavigation();
                int key = MathUtil.pollKey();
                if (key == 18 || key == 5 || key == 11) {
                    startSound(2, 28, false);
                    if ((listEntryIds[selectedIndex] & 0xfffffff) == 53) {
                        subState = 4;
                        nextScreen = 16;
                        // Resuming clears messages and calls Actor.resumeSound(false) before the
                        // switch back to gameplay.
                        clearMessages();
                        Actor.resumeSound(false);
                    } else if ((listEntryIds[selectedIndex] & 0xfffffff) == 34) {
                        subState = 4;
                        nextScreen = 13;
                    } else if ((listEntryIds[selectedIndex] & 0xfffffff) == 35) {
                        subState = 4;
                        nextScreen = 11;
                    } else if ((listEntryIds[selectedIndex] & 0xfffffff) == 28) {
                        subState = 2;
                        showDialog(55, 0, true);
                    } else if ((listEntryIds[selectedIndex] & 0xfffffff) == 39) {
                        subState = 2;
                        showDialog(24, 0, true);
                    }
                } else if (MathUtil.isKeyPressed(19)) {
                    startSound(1, 38, false);
                    subState = 4;
                    nextScreen = 16;
                    clearMessages();
                    Actor.resumeSound(false);
                }
            }
            updateFade(true);
        }
        if (phase == 2 && (needsRedraw || fadeTimer2 > 0)) {
            // paintScreen draws the game scene behind the menu.
            paintScreen();
            if (!dialogActive) {
                drawProgress(MathUtil.graphics, -13421162, -1);
                sprites[2].drawString(MathUtil.graphics, getString(50), Collidable.pauseTitleX, 45, 3, true);
                drawItemList(MathUtil.graphics, 113);
                MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            }
            needsRedraw = false;
        }
    }

    /**
     * Options menu opened from the pause menu: the same list as state 8, but with the reset entry
     * 46 disabled.
     */
    private void initState13(int phase) {
        if (phase == 0) {
            moveSelectStartRow(1, altMenuIds, 5);
            disableListItem(46, true);
            setPendingState(2, 0, false);
            fadeDirection2 = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            selectedIndex = 0;
        }
        if (phase == 3) {
            savedSelections[1] = selectedIndex;
        }
        if (phase == 1) {
            handleNavigation();
            int key = MathUtil.pollKey();
            if (key == 18 || key == 5 || key == 11) {
                startSound(2, 28, false);
                if ((listEntryIds[selectedIndex] & 0xfffffff) == 13) {
                    subState = 4;
                    nextScreen = 14;
                } else if ((listEntryIds[selectedIndex] & 0xfffffff) == 20) {
                    subState = 4;
                    nextScreen = 15;
                }
            } else if (key == 19) {
                playSound(1, 38, false);
                subState = 4;
                nextScreen = 12;
            }
            updateFade(true);
        }
        if (phase == 2 && (needsRedraw || fadeTimer2 > 0)) {
            paintScreen();
            drawProgress(MathUtil.graphics, -13421162, -1);
            sprites[2].drawString(MathUtil.graphics, getString(34), Collidable.menuTitleX, 45, 3, true);
            drawItemList(MathUtil.graphics, 113);
            MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            needsRedraw = false;
        }
    }

    /**
     * Sound toggle opened from the pause menu.
     */
    private void initState14(int phase) {
        if (phase == 0) {
            moveSelectStartRow(2, onOffMenuIds, 5);
            setPendingState(2, 0, false);
            fadeDirection2 = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            selectedIndex = isSoundEnabled() ? 0 : 1;
        }
        if (phase == 3) {
            savedSelections[2] = selectedIndex;
        }
        if (phase == 1) {
            handleNavigation();
            int key = MathUtil.pollKey();
            if (key == 18 || key == 5 || key == 11) {
                // Unlike state 9, playGameSound runs here only when on (18) is chosen.
                if ((listEntryIds[selectedIndex] & 0xfffffff) == 18) {
                    setSoundEnabled(true);
                    playGameSound();
                } else if ((listEntryIds[selectedIndex] & 0xfffffff) == 19) {
                    setSoundEnabled(false);
                }
                subState = 4;
                nextScreen = 13;
            } else if (key == 19) {
                playIntroSound();
                subState = 4;
                nextScreen = 13;
            }
            updateFade(true);
        }
        if (phase == 2 && (needsRedraw || fadeTimer2 > 0)) {
            paintScreen();
            drawProgress(MathUtil.graphics, -13421162, -1);
            sprites[2].drawString(MathUtil.graphics, getString(13), Collidable.menuTitleX, 45, 3, true);
            drawItemList(MathUtil.graphics, 113);
            MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            needsRedraw = false;
        }
    }

    /**
     * Vibration toggle opened from the pause menu, returning to state 13.
     */
    private void initState15(int phase) {
        if (phase == 0) {
            moveSelectStartRow(3, onOffMenuIds, 5);
            setPendingState(2, 0, false);
            fadeDirection2 = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            selectedIndex = isVibrationEnabled() ? 0 : 1;
        }
        if (phase == 3) {
            savedSelections[3] = selectedIndex;
        }
        if (phase == 1) {
            handleNavigation();
            int key = MathUtil.pollKey();
            if (key == 18 || key == 5 || key == 11) {
                if ((listEntryIds[selectedIndex] & 0xfffffff) == 18) {
                    setVibrationEnabled(true);
                    startVibration(300);
                } else if ((listEntryIds[selectedIndex] & 0xfffffff) == 19) {
                    setVibrationEnabled(false);
                }
                playGameSound();
                subState = 4;
                nextScreen = 13;
            } else if (key == 19) {
                playIntroSound();
                subState = 4;
                nextScreen = 13;
            }
            updateFade(true);
        }
        if (phase == 2 && (needsRedraw || fadeTimer2 > 0)) {
            paintScreen();
            drawProgress(MathUtil.graphics, -13421162, -1);
            sprites[2].drawString(MathUtil.graphics, getString(20), Collidable.menuTitleX, 45, 3, true);
            drawItemList(MathUtil.graphics, 113);
            MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            needsRedraw = false;
        }
    }

    /**
     * Gameplay: picks a track on entry, runs updateFrame each tick, opens the pause menu or the
     * info panel, and handles debug toggles.
     */
    private void initState16(int phase) {
        if (phase == 0) {
            setPendingState(-2, -2, false);
            loaderProfile = 4;
            // lastMusicTrack 7 or 3 decides the track first; otherwise currentLevel picks track 6,
            // 7 or 1, and 6 is also used for any level that is not listed.
            if (lastMusicTrack == 7) {
                playSound(0, 7, true);
            } else if (lastMusicTrack == 3) {
                playSound(0, 3, true);
            } else {
                switch (currentLevel) {
                    case 1:
                    case 4:
                    case 6:
                    case 16:
                    case 21:
                    case 24:
                        playSound(0, 6, true);
                        break;
                    case 2:
                    case 5:
                    case 9:
                    case 10:
                    case 18:
                    case 20:
                    case 22:
                    case 23:
                    case 27:
                    case 28:
                        playSound(0, 7, true);
                        break;
                    case 7:
                    case 15:
                    case 17:
                        playSound(0, 6, true);
                        break;
                    case 12:
                    case 19:
                    case 25:
                        playSound(0, 1, true);
                        break;
                    default:
                        playSound(0, 6, true);
                        break;
                }
            }
            busy = false;
        }
        if (phase == 1) {
            updateFrame();
            // Pause is taken when gameMode is not 11 and either key 19 is pressed or
            // MathUtil.suspended is set while busy is false; otherwise key 18 opens the info
            // panel, except in modes 19 and 11.
            if (!MathUtil.isKeyPressed(19) && (!MathUtil.suspended || busy) || gameMode == 11) {
                if (MathUtil.isKeyPressed(18) && gameMode != 19 && gameMode != 11) {
                    // busy is set before the switch, so a suspend during the hand-off does not
                    // also trigger the pause menu.
                    busy = true;
                    stopSound(0);
                    Actor.clearFlags();
                    setSelectedIndex(20);
                    playSound(1, 36, false);
                }
            } else {
                busy = true;
                stopSound(0);
                Actor.clearFlags();
                setSelectedIndex(12);
            }
            if (keysEnabled) {
                // Each toggle needs key code 7, 13, 6, 16, 9 or 15 held for 673 ms; resetKeys then
                // clears input so one hold flips a flag only once, while key 17 toggles debugLog
                // on a single press.
                if (isTimeElapsed(7, 673L)) {
                    MathUtil.resetKeys();
                    debugOverlay = !debugOverlay;
                }
                if (isTimeElapsed(13, 673L)) {
                    MathUtil.resetKeys();
                    debugGrid = !debugGrid;
                }
                if (isTimeElapsed(6, 673L)) {
                    MathUtil.resetKeys();
                    debugInfo = !debugInfo;
                }
                if (MathUtil.isKeyPressed(17)) {
                    debugLog = !debugLog;
                }
                if (isTimeElapsed(16, 673L)) {
                    MathUtil.resetKeys();
                    debugLog = false;
                    // Jumps to the next level through command 114, wrapping with % 24, so level 23
                    // leads to 0.
                    executeCommand(114, (currentLevel + 1) % 24, -1, -1, -1, -1, -1, -1, -1);
                }
                if (isTimeElapsed(9, 673L)) {
                    MathUtil.resetKeys();
                    debugNoClip = !debugNoClip;
                }
                if (isTimeElapsed(15, 673L)) {
                    MathUtil.resetKeys();
                    debugDraw = !debugDraw;
                }
                // alertActive needs both key codes 8 and 14 held past the threshold at the same
                // time.
                if (isTimeElapsed(8, 673L) && isTimeElapsed(14, 673L)) {
                    MathUtil.resetKeys();
                    alertActive = !alertActive;
                }
            }
            // A queued track waits until channel 0 is silent, then counts queuedTrackDelay down by
            // one per tick and starts the track once it reaches zero.
            if (currentState == 16 && !busy && queuedTrack > 0 && !Sprite.isPlaying(0)) {
                queuedTrackDelay--;
                if (queuedTrackDelay == 0) {
                    playSound(0, queuedTrack, true);
                    queuedTrack = -1;
                }
            }
        }
        if (phase == 2) {
            if (elapsedTime != 0) {
                paintScreen();
            }
            if (debugOverlay) {
                drawVisibleTiles();
            }
            if (debugGrid) {
                drawGrid();
            }
        }
    }

    /**
     * Credits: text with the MIDlet version filled in scrolls upward, using loaderStep as its y
     * position.
     */
    private void initState17(int phase) {
        if (phase == 0) {
            String string = getString(252);
            titleText = string;
            // MIDlet-Version is a standard application descriptor property; its value is placed
            // into string 252 by formatMessage.
            String appProperty = MathUtil.midlet.getAppProperty("MIDlet-Version");
            titleText = formatMessage(string, new String[]{appProperty});
            setPendingState(-4, -1, false);
            sprites[2].measureText(titleText, null);
            scriptPos = SpriteSheet.textHeight;
            // The loader's step, unused on this screen, holds the text's y.
            loaderStep = Screen.screenHeight;
        }
        if (phase == 1) {
            // The default speed is 2 pixels per tick; confirm or down-type keys make it 4, and
            // up-type keys make it 1.
            int speed = 2;
            if (MathUtil.isKeyHeld(19)) {
                playIntroSound();
                setSelectedIndex(6);
            } else if (MathUtil.isKeyHeld(5) || MathUtil.isKeyHeld(11) || MathUtil.isKeyHeld(2) || MathUtil.isKeyHeld(14)) {
                speed = 4;
            } else if (MathUtil.isKeyHeld(1) || MathUtil.isKeyHeld(8)) {
                speed = 1;
            }
            // Once y has fallen to minus the text height, the whole text is off the top and
            // scrolling restarts from the bottom; for example with height 300, it restarts after y
            // reaches -300.
            if (loaderStep > (-scriptPos)) {
                loaderStep -= speed;
            } else {
                loaderStep = Screen.screenHeight;
            }
        }
        if (phase == 2) {
            drawBackground(MathUtil.graphics);
            // The clip removes a 35-pixel band at the top and at the bottom, so the text only
            // shows in between.
            MathUtil.setClip(0, 35, Screen.screenWidth, Screen.screenHeight - 70);
            sprites[2].setPalette(0);
            sprites[2].drawString(MathUtil.graphics, titleText, Screen.screenWidth >> 1, loaderStep, 17, true);
            MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
        if (phase == 3) {
            savedSelections[0] = 0;
        }
    }

    /**
     * In-game info panel with three tabs; tab 0 scrolls by pixels, and tabs 1 and 2 scroll by
     * rows.
     */
    private void initState20(int phase) {
        if (phase == 0) {
            setPendingState(2, -1, false);
            activeTab = 0;
            panelPixelScroll = 0;
            panelFirstRow = 0;
            fadeDirection2 = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
        }
        if (phase == 3) {
            Sprite.stopAll();
        }
        if (phase == 1) {
            // Select keys do nothing on this screen; only one of the branches below runs per tick.
            if (!MathUtil.isKeyPressed(18) && !MathUtil.isKeyPressed(5) && !MathUtil.isKeyPressed(11)) {
                if (MathUtil.isKeyPressed(3) || MathUtil.isKeyPressed(10)) {
                    playMenuSound();
                    // Adding 2 modulo 3 steps back one tab with wrapping, so from tab 0 it goes to
                    // tab 2; a tab change resets both scroll values.
                    activeTab = (activeTab + 2) % 3;
                    panelPixelScroll = 0;
                    panelFirstRow = 0;
                    needsRedraw = true;
                } else if (MathUtil.isKeyPressed(4) || MathUtil.isKeyPressed(12)) {
                    playMenuSound();
                    activeTab = (activeTab + 1) % 3;
                    panelPixelScroll = 0;
                    panelFirstRow = 0;
                    needsRedraw = true;
                } else if ((MathUtil.isKeyPressed(2) || MathUtil.isKeyPressed(14)) && (activeTab == 1 || activeTab == 2)) {
                    // Tab 1 counts queued entries and tab 2 counts the army; the row scroll stops
                    // at the count minus 2.
                    int iCountQueued = activeTab == 1 ? countQueued() : countArmy();
                    if (panelFirstRow < iCountQueued - 2) {
                        panelFirstRow++;
                        needsRedraw = true;
                    }
                } else if ((MathUtil.isKeyPressed(1) || MathUtil.isKeyPressed(8)) && (activeTab == 1 || activeTab == 2)) {
                    if (panelFirstRow > 0) {
                        panelFirstRow--;
                        needsRedraw = true;
                    }
                } else if ((MathUtil.isKeyHeld(2) || MathUtil.isKeyHeld(14)) && activeTab == 0) {
                    int iCountCurrentItems = drawUnitList(false);
                    if (panelPixelScroll < iCountCurrentItems - 89) {
                        panelPixelScroll += 10;
                        if (panelPixelScroll > iCountCurrentItems - 89) {
                            panelPixelScroll = iCountCurrentItems - 89;
                        }
                        needsRedraw = true;
                    }
                } else if ((MathUtil.isKeyHeld(1) || MathUtil.isKeyHeld(8)) && activeTab == 0) {
                    if (panelPixelScroll > 0) {
                        panelPixelScroll -= 10;
                        if (panelPixelScroll < 0) {
                            panelPixelScroll = 0;
                        }
                        needsRedraw = true;
                    }
                } else if (MathUtil.isKeyPressed(19)) {
                    // Back clears busy, so the pause check in gameplay works again after the
                    // return.
                    playIntroSound();
                    busy = false;
                    subState = 4;
                    nextScreen = 16;
                    Actor.resumeSound(false);
                }
            }
            updateFade(true);
        }
        if (phase == 2 && (needsRedraw || fadeTimer2 > 0)) {
            paintScreen();
            drawPanel();
            needsRedraw = false;
        }
    }

    /**
     * The whole screen, in every phase, is handled by handleMenuInput.
     */
    private void initState21(int phase) {
        handleMenuInput(phase);
    }

    /**
     * Screen run by Renderer: it starts it on entry, translates key codes into Renderer's own
     * codes, and returns to the main menu when Renderer is done.
     */
    private void initState22(int phase) {
        if (phase == 0) {
            setPendingState(-1, -1, false);
            // Both level channels are stopped before Renderer starts.
            stopSound(0);
            stopSound(1);
            Renderer.start(MathUtil.getText(21), 0);
        }
        if (phase == 3) {
            Sprite.stopAll();
        }
        if (phase == 1) {
            int key = MathUtil.pollKey();
            int rendererKey = 0;
            // Paired key codes map to one Renderer code each; unmapped keys pass 0.
            switch (key) {
                case 1:
                case 8:
                    rendererKey = 21;
                    break;
                case 2:
                case 14:
                    rendererKey = 32;
                    break;
                case 3:
                case 10:
                    rendererKey = 23;
                    break;
                case 4:
                case 12:
                    rendererKey = 24;
                    break;
                case 5:
                case 11:
                case 18:
                    rendererKey = 25;
                    break;
                case 19:
                    rendererKey = 26;
                    break;
            }
            // A true result from handleKey ends the screen and returns to the main menu, where
            // prevScreen 22 plays the entry cue.
            if (Renderer.handleKey(rendererKey)) {
                nextScreen = 6;
                setSelectedIndex(6);
            }
        }
        if (phase == 2) {
            Renderer.paint(MathUtil.graphics);
        }
    }
    
/*
 * Loads and unloads game resources one numbered step per call and resets the per-level state.
 * processState uses loaderPhase to pick a phase: 0 is startup, 1 is loading a level, and 2 or 3 is
 * unloading. Within the phase it runs the step in loaderStep, then moves on until loaderStepCount
 * sets finished. A step opens a pack with logPath, and later steps read entries from that pack
 * until one closes it, so steps within a phase must keep their order. loadLayerTinted builds each
 * sheet, and the phase, step, open pack and level decide its palette group and grey blending. Once
 * level assets exist, resetLevelState and loadLevelData reset counters and restore item and timer
 * data from the saveData bytes.
 */
// Game world: step-by-step loading and unloading of resources and the reset of per-level state.

    /**
     * Each key packs two values: the bits above 10 and the low 10 bits. For example, key 3077
     * gives clearSlot(3, 5). The key is read before its slot is set to -1, and the reference is
     * dropped after its slot is cleared.
     */
    private static void clearSlotRefs() {
        for (int i = 0; i < slotGroupCount; i++)
            for (int j = 0; j < SpriteSheet.slotKeys[i].length; j++) {
                short key = SpriteSheet.slotKeys[i][j];
                SpriteSheet.slotKeys[i][j] = -1;
                if (SpriteSheet.slotRefs[i][j] != null) {
                    SpriteSheet.slotRefs[i][j].clearSlot(key >> 10, key & 0x3FF);
                    SpriteSheet.slotRefs[i][j] = null;
                }
            }
    }

    /**
     * Assigns slot group numbers 0, 1 and 2 to slotGroupA, slotGroupB and slotGroupC, and allocates
     * 3 groups of 70, 200 and 100 entries. loadLayerTinted passes these numbers to setPalette.
     */
    private static void initSlotGroups() {
        slotGroupCount = 0;
        slotGroupA = 0;
        slotGroupB = (++slotGroupCount);
        slotGroupC = (++slotGroupCount);
        SpriteSheet.allocSlots(++slotGroupCount);
        SpriteSheet.setSlotLength(slotGroupA, 70);
        SpriteSheet.setSlotLength(slotGroupB, 200);
        SpriteSheet.setSlotLength(slotGroupC, 100);
    }

    /**
     * Applies a queued transition and returns true only when one is pending and loading has
     * finished. If hasHeader is set, it also needs key 11 or key 5 held down. Otherwise it
     * returns false and leaves the transition queued for a later call.
     */
    private static boolean consumeTransition() {
        if (transitionQueued && finished) {

            if (hasHeader && (!MathUtil.isKeyHeld(11)) && (!MathUtil.isKeyHeld(5))) {
                return false;
            }
            setSelectedIndex(nextScreen);
            // Transition 6 also plays sound 8 on channel 0 with the flag false.
            if (nextScreen == 6) {
                boolean flag = false;
                int eventId = 8;
                int spare = 0;
                startSound(0, eventId, flag);
            }
            // Clearing both fields stops the same transition from being applied twice.
            transitionQueued = false;
            nextScreen = -1;
            return true;
        }
        return false;
    }

    private static void parseSpriteTable(byte[] buffer) {

        int offset = 0;

        // Records may overwrite these -20 values while Actor.create runs; the finds below look up
        // whatever value each one holds afterwards.
        cameraTarget2Id = (camera2Id = (yOffsetD = -20));
        camera = Actor.create(new int[]{3, -1, 0, 0, 0});

        // Each record is read as little-endian shorts starting at its first byte, and offset moves
        // past the record. If bytes 8–9 hold 3, the record is 8 shorts long, so offset grows by
        // 16. A record cut short by the end of the buffer causes an index error.
        while (offset < buffer.length) {
            // the entry length sits 8 bytes into each record, followed by 5 header values
            int length = (short) (((buffer[(offset + 8 + 1)] & 0xFF) << 8) | (buffer[(offset + 8)] & 0xFF)) + 5;
            int[] tmp = new int[length];

            for (int i = 0; i < length; i++) {
                tmp[i] = (short) (((buffer[(offset + 1)] & 0xFF) << 8) | (buffer[offset] & 0xFF));
                offset += 2;
            }

            Actor.create(tmp);
        }

        // playerUnit must be found, because its params[5] is read below; any value above 999 is
        // taken mod 1000 before lookupType.
        playerUnit = Actor.findById(activeTargetId);
        cameraTarget2 = Actor.findById(cameraTarget2Id);
        camera2 = Actor.findById(camera2Id);
        bgSprite = Actor.findById(yOffsetD);

        fuelB = (fuelA = Actor.nameIndex(playerUnit.params[5] % 1000));
    }

    private static void unpackNibbles(byte[] buffer) {
        // The output is twice the input length: byte 0xA7 gives 10 and then 7. The mask removes
        // the sign bits that >> copies from negative bytes.
        decodedNibbles = new byte[buffer.length << 1];

        int out = 0;
        for (int i = 0; i < buffer.length; i++) {
            decodedNibbles[(out++)] = ((byte) (buffer[i] >> 4 & 0xF));
            decodedNibbles[(out++)] = ((byte) (buffer[i] & 0xF));
        }
    }

    /**
     * Returns 1 for the nine listed levels and 0 otherwise. Level loading uses it to choose flags
     * 2 or 1 for the held sheet and to set the sheet's variant.
     */
    private static int layoutVariant() {
        if ((currentLevel != 4) && (currentLevel != 6)
                && (currentLevel != 9) && (currentLevel != 16)
                && (currentLevel != 18) && (currentLevel != 19)
                && (currentLevel != 20) && (currentLevel != 21)
                && (currentLevel != 28)) {
            return 0;
        }
        return 1;
    }

    /**
     * Runs exactly one step per call, so loading is spread over many calls. Each phase's switch is
     * keyed by loaderStep, and the counter is advanced at the end.
     */
    private void processState() {
        if (loaderPhase == 0) {
            switch (loaderStep) {
                case 0:
                    // If the record cannot be loaded, the exception is dropped and startup goes on
                    // without it.
                    try {
                        String path = "/" + MathUtil.recordName(saveData[0]);
                        MathUtil.loadStrings(path, 1, 0);
                    } catch (Exception ex) {
                    }
                    break;
                case 1:
                    // Pack "/2" stays open through steps 2 and 3 and is closed at step 4.
                    logPath("/2");
                    break;
                case 2:
                    sprites[2] = loadLayer(1, 7, true, true);
                    sprites[1] = loadLayer(2, 15, true, true);
                    sprites[3] = loadLayer(3, 1, true, true);
                    break;
                case 3: {
                    // One colour table read from the pack is shared by all three sheets loaded in
                    // step 2, so step 2 must come first.
                    short[] table = (short[]) MathUtil.readObject(0);
                    sprites[2].setColors(table);
                    sprites[1].setColors(table);
                    sprites[3].setColors(table);
                    break;
                }
                case 4:
                    MathUtil.closePack();
                    break;
                case 5: {
                    logPath("/6");
                    byte[] first = MathUtil.readEntry(0);
                    images[0] = Image.createImage(first, 0, first.length);
                    byte[] second = MathUtil.readEntry(1);
                    images[1] = Image.createImage(second, 0, second.length);
                    MathUtil.closePack();
                    break;
                }
                case 6:
                    // loadEntries prepares pack "/0" itself; the close here ends that pack.
                    loadEntries();
                    MathUtil.closePack();
                    break;
                case 7:
                    logPath("/4");
                    break;
                case 8:
                    sprites[4] = loadLayer(1, 1, true, true);
                    sprites[5] = loadLayerTinted(2, 1, 1, 128, true, true);
                    sprites[6] = loadLayer(3, 1, true, true);
                    sprites[8] = loadLayerTinted(5, 3, 2, 0, true, true);
                    sprites[9] = loadLayer(6, 1, true, true);
                    sprites[10] = loadLayer(7, 1, false, false);
                    sprites[12] = loadLayer(8, 1, true, true);
                    sprites[14] = loadLayerTinted(9, 3, 2, 0, true, true);
                    sprites[20] = loadLayer(10, 1, true, true);
                    break;
                case 9:
                    MathUtil.closePack();
                    break;
                case 10:
                    loadMenuLayer();
                    break;
                case 11:
                    // Entries of iconY that are not assigned stay 0. bounceDir -1 means no icon is
                    // active yet.
                    Renderer.init(GameMidlet.parser, GameMidlet.instance, Screen.screenWidth, Screen.screenHeight);

                    iconY = new int[20];
                    iconY[0] = 0;
                    iconY[1] = 21;
                    iconY[2] = 32;
                    iconY[3] = 23;
                    iconY[4] = 24;
                    iconY[5] = 25;
                    iconY[8] = 21;
                    iconY[10] = 23;
                    iconY[11] = 25;
                    iconY[12] = 24;
                    iconY[14] = 32;
                    iconY[16] = 0;
                    iconY[18] = 25;
                    iconY[19] = 26;
                    bounceOffset = 0;
                    bounceDir = -1;
                    break;
                default:
                    break;
            }
        } else if (loaderPhase == 1) {
            switch (loaderStep) {
                case 0:
                    // The startup image and menu layer 11 are released before the level loads.
                    // Progress for the level's group is saved before the actors are reset.
                    images[0] = null;
                    loader = new Hud();
                    releaseLayer(11);
                    setBit(findSegment(currentLevel));
                    saveLevel(findSegment(currentLevel));
                    writeSaveData();
                    Actor.resetAll();

                    Actor.i = 0;
                    Actor.j = 0;
                    Actor.k = 0;

                    // A fresh start clears the checkpoint to -1 and zeroes saved progress, score
                    // and time. A resumed game keeps them.
                    if (!flagM) {
                        cameraY = -1;
                        cameraX = -1;
                        hoverIndex = -1;
                        frameCounter2 = -1;
                        animPhase = -1;
                        hintTimer = 0;
                        bossPhase = 0;
                        retryCount = 0;
                    }
                    break;
                case 1: {
                    logPath("/7");
                    int spriteId = levelTileSheetIds[currentLevel];
                    World self = this;
                    // Level sheets use bit 1 (flags 2) for variant levels and bit 0 (flags 1)
                    // otherwise. The pack is closed before setPalette, because only readEntry
                    // needs it open.
                    tileSheet = loadLayer(spriteId, layoutVariant() > 0 ? 2 : 1, true, false);

                    MathUtil.closePack();
                    tileSheet.setPalette(layoutVariant());
                    break;
                }
                case 2:
                    // The level pack stays open for steps 2 to 4, which read its entries 0 to 5 in
                    // order. Step 4 closes it.
                    logPath(levelPaths[currentLevel]);
                    try {
                        screenWidth2 = Screen.screenWidth;
                        screenHeight2 = Screen.screenHeight;
                        camCenterX = (screenWidth2 >> 1 << 8);
                        camCenterY = (screenHeight2 >> 1 << 8);

                        // The viewport, layer origin and cell map must be ready before step 3
                        // parses actors. An exception skips the rest of this step without stopping
                        // the load.
                        Sprite.setViewport(Sizes.width, Sizes.heightMinus12, 12, 12);
                        Sprite.buildLayer(0, MathUtil.readEntry(0), MathUtil.readEntry(1), MathUtil.readEntry(2), tileSheet, true, 16, 0, 0);
                        Sprite.setLayerOrigin(0, 0, 0);

                        unpackNibbles(MathUtil.readEntry(3));
                        initCellFlags();
                    } catch (Exception ex) {
                    }
                    break;
                case 3:
                    parseSpriteTable(MathUtil.readEntry(4));
                    break;
                case 4:
                    parseBlocks(MathUtil.readEntry(5));
                    MathUtil.closePack();
                    break;
                case 5:
                    logPath("/8");
                    // Pack "/8" stays open through steps 5 to 46, loading sprites 0 to 41. Step 47
                    // closes it.
                    Actor.loadSprite(loaderStep - 5);
                    break;
                case 47:
                    MathUtil.closePack();
                    logPath("/9");
                    Actor.loadExtraSprite(loaderStep - 47);
                    break;
                case 52:
                    MathUtil.closePack();
                    logPath("/10");

                    // Each loaded and flagged extra sprite reads the entries from its labelIndex
                    // start up to the next start that is not -1. For example, starts 10 and 14
                    // give entries 10 to 13, each read only if its blockedTiles entry is set. The
                    // do-while needs a later entry that is not -1.
                    for (int i = 0; i < 5; i++) {
                        if ((Actor.extraLoaded[i] != false) && (Actor.blockedTiles2[i] != false)) {
                            if (labelIndex[i] == -1) continue;
                            int n = i;
                            do {
                                n++;
                            } while (labelIndex[n] == -1);
                            for (int j = 0; j < labelIndex[n] - labelIndex[i]; j++)
                                if (Actor.blockedTiles[i][j] != false)
                                    Actor.characterSheets[i].setEntry(j, MathUtil.readEntry(labelIndex[i] + j));
                        }
                    }
                    MathUtil.closePack();
                    break;
                case 53: {
                    int index = loaderStep - 53;
                    if ((Actor.extraLoaded[index] != false) && (Actor.blockedTiles2[index] != false)) {}
                    break;
                }
                case 58:
                    // Every actor and asset exists by this step, so the grid, frame images and
                    // per-level state can be built from them.
                    Actor.refreshAll(-1);
                    buildWalkGrid();
                    createFrameImages();
                    resetLevelState();
                    loadLevelData();
                    break;
                case 59:
                    try {
                        String path = "/" + MathUtil.recordName(saveData[0]);
                        // Each level is saved as record 2 + currentLevel. The exception is dropped
                        // so the load still finishes.
                        MathUtil.loadStrings(path, 1, 2 + currentLevel);
                    } catch (Exception ex) {
                    }
                    flagM = false;
                    // Clearing flagM here means only the level load that follows a resume
                    // keeps checkpoints and slot tables.
                    setState(0);
                    break;
                default:
                    if ((loaderStep > 5) && (loaderStep < 47)) {
                        // Steps 6 to 46 reuse the pack opened in step 5. Steps 48 to 51 reuse pack
                        // "/9" from step 47.
                        Actor.loadSprite(loaderStep - 5);
                    } else if ((loaderStep > 47) && (loaderStep < 52)) {
                        Actor.loadExtraSprite(loaderStep - 47);
                    } else if ((loaderStep > 53) && (loaderStep < 58)) {
                        int index = loaderStep - 53;
                        if ((Actor.extraLoaded[index] != false) && (Actor.blockedTiles2[index] != false)) {}
                    }
                    break;
            }
        } else if ((loaderPhase == 2) || (loaderPhase == 3)) {
            if (loaderPhase == 2) {
                // Only phase 2 clears hasHeader; phase 3 keeps it for consumeTransition.
                hasHeader = false;
            }

            switch (loaderStep) {
                case 0:
                    try {
                        Actor.resetAll();
                    } catch (Exception ex) {
                    }
                    break;
                case 1:
                    Actor.freeArrays();
                    break;
                case 2:
                    // tileSheet and layer 0 were built in level load steps 1 and 2.
                    tileSheet.release();
                    tileSheet = null;

                    Sprite.freeLayer(0);
                    scriptVars = null;
                    break;
                case 3:
                    // Drops the level's references, arrays and images so they can be reclaimed
                    // before the next load.
                    pixelBuffer = null;
                    menuPlayerPortrait = null;
                    menuSpeakerPortrait = null;
                    menuSpeakerActor = null;
                    speakerPortraitSprite = null;
                    cursorSprite = null;
                    cellFlags = null;
                    camera = null;
                    loader = null;
                    hoverUnit = null;
                    message = null;

                    blinkTimer = 0;

                    for (int i = 0; i < spriteSlots.length; i++) {
                        spriteSlots[i] = null;
                        markerSlots[i] = null;
                    }
                    for (int i = 0; i < menuLayers.length; i++) {
                        menuLayers[i] = null;
                    }
                    for (int i = 0; i < auxLayers.length; i++) {
                        auxLayers[i] = null;
                    }
                    bgLayer = null;
                    qteCueSprite = null;
                    cueDigits = null;
                    glowImage = null;
                    bgImage = null;
                    lastError = null;
                    shadowPixels = null;
                    rainStreaks = null;
                    break;
                case 4:
                    if (loaderPhase == 2) {
                        loadMenuLayer();
                    }
                    break;
                case 5:
                    if (loaderPhase == 2) {
                        loadMenuLayer();
                    } else {
                        // In phase 3, unloading flows straight into loading the level. Setting -1
                        // lets the increment below land on step 0 of phase 1.
                        loaderPhase = 1;
                        loaderStep = -1;
                    }
                    break;
                default:
                    break;
            }
        }
        // The count is not checked against loaderStepCount until after the step has run. Once
        // finished is true, loaderStep stays where it is.
        if (!finished) {
            loaderStep += 1;
            loaderProgress += 1;
            if (loaderStep >= loaderStepCount) {
                finished = true;
            }
        }
    }

    /**
     * Loads a sheet with no offset or flip.
     */
    static SpriteSheet loadLayer(int slot, int flags, boolean keepA, boolean keepB) {
        return loadLayerTinted(slot, flags, 0, 0, keepA, keepB);
    }

    /**
     * Builds a sheet from entry slot of the open pack. Each set bit of flags names a frame to
     * adjust: flags 7 gives bits 0, 1 and 2. extra 1 shifts that frame by amount, and extra 2
     * flips it.
     */
    static SpriteSheet loadLayerTinted(int slot, int flags, int extra, int amount, boolean keepA, boolean keepB) {
        boolean applyA = keepA;
        boolean applyB = keepB;

        // Unless currentState is 2, the steps named here ignore keepA and keepB and put the sheet into
        // a palette group instead. Those steps are startup steps 2 and 8, level steps 1 and 5 to
        // 51, and unload step 2.
        if (currentState != 2) {
            if ((((loaderPhase == 0) && (loaderStep == 2)) || ((loaderPhase == 0) && (loaderStep == 8)))
                    || ((loaderPhase == 1) && (loaderStep >= 5) && (loaderStep < 52))
                    || (((loaderPhase == 2) || (loaderPhase == 3)) && (loaderStep == 2))
                    || ((loaderPhase == 1) && (loaderStep == 1))) {
                applyA = false;
                applyB = false;
            }
        }

        SpriteSheet frame = new SpriteSheet();
        frame.load(MathUtil.readEntry(slot), 0);

        int bits = flags;
        int slotId = slot;
        SpriteSheet target = frame;

        // Colour blending runs only on levels 24 to 28. It is skipped for pack "/5", for pack "/4"
        // slots up to 8, and for pack "/8" slot 7.
        if (isColorLevel() && (target != null)
                && ((currentPath != "/4") || (slotId > 8))
                && (currentPath != "/5")
                && ((currentPath != "/8") || (slotId != 7))) {

            // Sheets built with flags 3 blend two pixel rows and flags 7 three; any other value
            // blends one. The text palette is blended only once, on the first pass.
            int passes = 1;
            if (bits == 3)
                passes = 2;
            else if (bits == 7)
                passes = 3;

            // blend every colour towards its grey value with a slight blue cast
            for (int pass = 0; pass < passes; pass++)
                for (int side = 0; side < (pass == 0 ? 2 : 1); side++) {
                    int[] pixels;

                    if (side == 0)
                        pixels = target.pixelRows[pass];
                    else {
                        pixels = target.palette;
                    }

                    for (int px = 0; px < pixels.length; px++) {
                        int alpha = pixels[px] >>> 24;
                        int red = pixels[px] >> 16 & 0xFF;
                        int green = pixels[px] >> 8 & 0xFF;
                        int blue = pixels[px] & 0xFF;

                        // Luma weights add up to 256: pure red 255 gives luma 76. Red keeps 56/256
                        // of itself plus 200/256 of luma, so it becomes 115, green becomes 59, and
                        // blue gets 160/256 of luma, which is 47.
                        int luma = (red * 77 + green * 150 + blue * 29) >> 8;

                        pixels[px] = (alpha << 24) | (((red * 56 + luma * 200) >> 8) << 16)
                                | (((green * 56 + luma * 200) >> 8) << 8)
                                | ((blue * 56 + ((luma * 200) << 2) / 5) >> 8);
                    }
                }
        }
        for (int bit = 0; (flags >> bit) != 0; bit++) {
            if ((flags >> bit & 0x1) != 0) {
                // extra 0 leaves the frame as it is.
                if (extra == 0) {
                } else if (extra == 1) {
                    frame.setOffsetX(bit, amount);
                } else if (extra == 2) {
                    frame.setFlip(bit);
                }
                // A kept sheet gets frame 0 set; otherwise the step picks the group: startup step
                // 2 uses group 0, startup step 8, unload step 2 and level steps 5 to 51 use group
                // 1, and level step 1 uses group 2.
                if (applyA) {
                    frame.setFrame(bit, 0, -1, -1);
                } else if ((loaderPhase == 0) && (loaderStep == 2)) {
                    frame.setSlotGroup(slotGroupA);
                } else if (((loaderPhase == 0) && (loaderStep == 8)) || (((loaderPhase == 2) || (loaderPhase == 3))
                        && (loaderStep == 2)) || ((loaderPhase == 1) && (((loaderStep >= 5)) && (loaderStep < 52)))) {
                    frame.setSlotGroup(slotGroupB);
                } else if ((loaderPhase == 1) && (loaderStep == 1)) {
                    frame.setSlotGroup(slotGroupC);
                }
            }
        }
        // The palette is applied only when both keep flags survive the step override above.
        if (applyA && applyB) {
            frame.applyPalette();
        }
        return frame;
    }

    private static boolean isColorLevel() {
        // Returns true only for levels 24 to 28 inclusive.
        boolean cond = (currentLevel < 24) || (currentLevel > 28);
        return !cond;
    }

    private static void logPath(String path) {
        // The path is recorded only after the pack opens, so currentPath always names the pack
        // that readEntry is using.
        MathUtil.openPack(path);
        currentPath = path;
    }

    /**
     * Releasing an empty slot does nothing.
     */
    private static void releaseLayer(int slot) {
        if (sprites[slot] != null) {
            sprites[slot].release();
            sprites[slot] = null;
        }
    }

    private static void loadEntries() {
        try {
            // Reserves 42 sprite slots and loads from "/3" only the indices whose bonusTable value
            // is not -1. An exception stops the loop, leaving later entries unloaded.
            MathUtil.openPack("/0");
            Sprite.reserveSlots(42);
            Sprite.setLimit(100);

            for (int i = 0; i < 42; i++) {
                boolean prepare = (i != -1) && (bonusTable[i] != -1);
                if (prepare) {
                    Sprite.loadEntry("/3", i, true);
                }
            }
        } catch (Exception ex) {
        }
    }

    private static void loadMenuLayer() {
        // Opens, reads and closes pack "/5" in one call, so it can run in any phase.
        // loadLayerTinted never blends colours for this pack.
        logPath("/5");
        sprites[11] = loadLayer(0, 1, true, true);
        MathUtil.closePack();
    }

    private static void resetLevelState() {
        if (playerUnit != null) {
            // The player returns to action 0 before any counters are cleared.
            playerUnit.setAction(0, true);
        }

        int tier;
        // Maps the star count to a tier: 0–1 gives 0, 2–4 gives 1, 5–7 gives 2, 8–9 gives 3, and
        // 10 or more gives 4. For example, 6 stars give tier 2, plus the bonus picked by save byte
        // 5.
        if (countStars() < 2) {
            tier = 0;
        } else if (countStars() < 5) {
            tier = 1;
        } else if (countStars() < 8) {
            tier = 2;
        } else if (countStars() < 10) {
            tier = 3;
        } else {
            tier = 4;
        }

        spareClips = (tier + enemyY[saveData[5]]);

        borderRight = 8;
        borderLeft = 8;
        clipRounds = 8;
        lastDirection2 = -1;
        bonusCount = 3;
        activeObject = null;

        Actor.releaseState();
        overlay = null;
        for (int i = 0; i < 3; i++) {
            counters[i] = 0;
        }
        dieDelay = 0;
        lastFlag = 0;
        hasPosition = false;
        chargeLevel = 100;
        healthPhase = 0;
        flashTimer = 0;
        scriptVars = new int[2];
        qteKind = -1;
        qteActive = false;
        qteWon = false;
        qteFill = 0;
        qteFillFixed = 0;
        // Needs sprites[9] from startup step 8. The bar is centred: a 240 wide screen with a 100
        // wide bar gives barX 70.
        barWidth = sprites[9].getFrameWidth(22);
        sprites[9].prepareFrame(22);
        barX = ((Screen.screenWidth - barWidth) / 2);
        for (int i = 0; i < 2; i++) {
            gaugeKind[i] = -1;
            gaugeMax[i] = 0;
            gaugeValue[i] = 0;
            gaugeFullScript[i] = -1;
            gaugeEmptyScript[i] = -1;
            gaugeActive[i] = false;
            gaugeMode[i] = -1;
            gaugePending[i] = 0;
        }
        hitCounterActive = false;
        hitCounterLimit = 0;
        hitCounterValue = 0;
        hitCounterScript = -1;
        bossSpawned = false;
        for (int i = 0; i < effectIds.length; i++) {
            effectIds[i] = 0;
            effectDurations[i] = 0;
            effectArgs[i] = 0;
        }
        switchingActor = false;
        enemyCount = 0;
        tutorialRunning = false;
        tutorialStepMode = -1;
        bannerTextId = -1;
        tutorialKeyArg = 0;
        tutorialActorId = 0;
        tutorialSourceId = 0;
        tutorialWaitsForKey = false;
        inMenu = false;
        scrollY = -20;
        animSpeed = 1;
        countC = 0;
        countD = 0;
        combo = 1;
        awaitingConfirm = false;
        kills = 15;
        // When the leader finds a target, slot 5 is armed with that target's state; otherwise slot
        // 4 is used. In both cases the camera starts at three quarters height and mid-screen, in
        // 8.8 fixed point, with no pending vertical move.
        if (camera2 != null) {
            if ((Actor.target = camera2.findTarget()) != null) {
                camera2.params[2] = 9;
                setSlot(5, 1500, 1500, 0, Actor.targetState);
                initSlot(0, 5, 40, 10);
            } else {
                setSlot(4, 100, 100, 0, 0);
                initSlot(1, 4, 0, 0);
            }
            Actor.cameraY = (Fractions.threeQuartersHeight << 8);
            Actor.cameraX = (Screen.screenWidth / 2 << 8);
            Actor.cameraTargetY = Actor.cameraY;
        }
        Actor.boundTop = 29;
        Actor.boundBottom = 358;
        tickerReveal = -1;
        glowPixels = null;
        targetMarkSprite = null;
        lastMusicTrack = -1;
        queuedTrack = -1;
        queuedTrackDelay = -1;
        // cursorRow is recomputed from the level each time, so a restart puts it back at the same
        // row.
        cursorRow = findThresholdIndex(currentLevel);
        Actor.frozen = false;
    }

    private static void loadLevelData() {
        clearPending();
        // A resumed game keeps its objective and army slots, while a fresh start marks every field
        // -1.
        if (!flagM) {
            for (int i = 0; i < gridA.length; i++) {
                gridA[i][0] = -1;
                gridA[i][1] = -1;
                gridA[i][2] = -1;
            }
            for (int i = 0; i < armySlots.length; i++) {
                armySlots[i][0] = -1;
                armySlots[i][1] = -1;
                armySlots[i][2] = -1;
            }
        }
        clearSlots();

        int level = currentLevel;
        boolean isStage = false;
        // The check compares the level with enemyType entries picked by levelRowStarts. A match
        // skips the item table.
        for (int idx = 0; idx < levelRowStarts.length; idx++)
            if (level == enemyType[levelRowStarts[idx]]) {
                isStage = true;
                break;
            }

        // the item table of each level takes 50 bytes of the save data, starting at byte 39
        if (!isStage) {
            // For example, level 3 starts at 39 + 100 = 139 and row 2 at 149. The first two bytes
            // of a row form a little-endian short, and the other three are read as signed bytes.
            int base = 39 + 50 * (level - 1);

            for (int row = 0; row < 10; row++) {
                itemTable[row][0] = ((short) (saveData[base + row * 5] & 0xFF
                        | (saveData[(base + row * 5 + 1)] << 8 & 0xFF00)));
                itemTable[row][1] = saveData[(base + row * 5 + 2)];
                itemTable[row][2] = saveData[(base + row * 5 + 3)];
                itemTable[row][3] = saveData[(base + row * 5 + 4)];
            }
        }
        scrollOffset = 100;

        boolean isMainLevel = false;
        // Untimed levels set the timer to zero, so the value written back below is 0.
        for (int i = 0; i < columnOffsets.length; i++) {
            if (currentLevel == columnOffsets[i]) {
                levelTimeMillis = 0L;
                isMainLevel = true;
                break;
            }
        }
        // Continue sets levelTimeMillis to the value tested here: only then are the stored seconds
        // at bytes 10–13 read back and scaled to milliseconds.
        if ((!isMainLevel) && (levelTimeMillis == -619L)) {
            levelTimeMillis = ((saveData[10] & 0xFF) + ((saveData[11] << 8) & 0xFFFF)
                    + ((saveData[12] << 16) & 0xFFFFFF) + (saveData[13] << 24)) * 1000;
        }
        // Seconds go back little-endian: 3725 seconds (0x0E8D) is stored as 0x8D, 0x0E, 0, 0. The
        // save is then written at once.
        int seconds = (int) (levelTimeMillis / 1000L);
        saveData[10] = ((byte) seconds);
        saveData[11] = ((byte) (seconds >> 8));
        saveData[12] = ((byte) (seconds >> 16));
        saveData[13] = ((byte) (seconds >> 24));
        writeSaveData();
    }

    /**
     * Restarts the level with the assets already loaded: actors go to state -1, and the per-level
     * counters and HUD are reset without rerunning the load phase.
     */
    private static void restartLevel() {
        Actor.refreshAll(-1);
        resetLevelState();
        countSpecialSlots();
    }

    /**
     * Stores gate as lastKey, target as bottomMessageId and flag as menuVisible. Nothing else
     * happens until other code reads them.
     */
    private static void setPendingState(int target, int gate, boolean flag) {
        lastKey = gate;
        bottomMessageId = target;
        menuVisible = flag;
    }
    
/*
 * Holds all menu, dialog and list state as statics and draws and drives the game's menus, with a
 * few fixed-point vector helpers at the end. A list is built by moveSelectStartRow, initLevelList
 * or initItemList. Each copies string ids into listEntryIds and then calls setListCursor to place
 * selectedIndex and scrollOffset2. After that, handleNavigation moves the selection and
 * drawItemList or drawLevelList render the visible window of listVisibleRows rows. The showMessage,
 * showDialog and showPrompt methods fill the shared dialog fields. updateFade steps elapsedMillis
 * between 0 and 300 and runs the subState action when a fade-out ends. Every draw path assumes the
 * needed sprites entries are already loaded.
 */

    private static void drawMessages(final Graphics g) {
        if (sprites[2] == null)
            return;
        // Palette 0 is restored first because list drawing leaves other palettes selected on this
        // font.
        sprites[2].setPalette(0);
        if (lastKey != -1) {
            if (lastKey == -2) {
                // In modes 1 and 2 with skipAllowed set, the -2 label shows string 5 instead of
                // 246, and mode 19 shows no -2 label at all.
                if ((gameMode == 2 || gameMode == 1) && skipAllowed) {
                    sprites[2].drawString(g, getString(5), 3, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT, true);
                } else if (gameMode != 19)
                    sprites[2].drawString(g, getString(246), 3, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT, true);
            } else if (lastKey == -3) {
                sprites[11].drawFrame(g, 17, 0, screenHeight, 0, 0, 0);
            } else {
                if (active2)
                    sprites[2].drawString(g, getString(lastKey), 3, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT, true);
            }
        }
        if (bottomMessageId != -1) {
            if (bottomMessageId == -2) {
                sprites[4].drawFrame(g, 260, screenWidth - 5, screenHeight - 3, 0, 0, 0);
            } else {
                if (bottomMessageId == -4) {
                    sprites[11].drawFrame(g, 18, screenWidth, screenHeight, 0, 0, 0);
                    return;
                }
                sprites[2].drawString(g, getString(bottomMessageId), screenWidth - 3, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT, true);
            }
        }
    }

    private static void clearMessages() {
        bottomMessageId = -1;
        lastKey = -1;
        menuVisible = false;
    }

    /**
     * Wraps the text to dialogWidth - 20 and passes it to measureText, then copies SpriteSheet.textHeight into
     * dialogHeight. The order matters: the height is read only after the wrapped text has been
     * set.
     */
    private static void showMessage(final int type) {
        World.dialogType = 0;
        World.dialogTextId = type;
        World.dialogText = getString(type);
        World.titleText = World.sprites[2].wrapText(World.dialogText, Collidable.dialogWidth - 20);
        World.sprites[2].measureText(World.titleText, null);
        World.dialogHeight = SpriteSheet.textHeight;
        needsRedraw = true;
    }

    /**
     * Uses fixed strings 41 and 42 with dialogOptionCount 3 and always allows going back. Of the
     * arguments, only selected is stored, in promptLevelIndex.
     */
    private static void showPrompt(final int x, final int y, final int width, final int height, final boolean leftSide, final int selected) {
        World.dialogType = 2;
        dialogCancelable = true;
        World.dialogTextId = 41;
        World.dialogOptionBase = 42;
        World.dialogText = getString(41);
        World.dialogSelection = 0;
        World.dialogOptionCount = 3;
        World.promptLevelIndex = selected;
        World.titleText = World.sprites[2].wrapText(World.dialogText, Collidable.dialogWidth - 20);
        World.sprites[2].measureText(World.titleText, null);
        World.dialogHeight = SpriteSheet.textHeight;
        needsRedraw = true;
    }

    /**
     * Back is allowed only when backEnabled is true. dialogSelection is always reset to 0.
     */
    private static void showDialog(final int id, final int arg, final boolean backEnabled) {
        World.dialogType = 1;
        dialogCancelable = backEnabled;
        World.dialogTextId = id;
        World.dialogText = getString(id);
        World.dialogSelection = 0;
        World.titleText = World.sprites[2].wrapText(World.dialogText, Collidable.dialogWidth - 20);
        World.sprites[2].measureText(World.titleText, null);
        World.dialogHeight = SpriteSheet.textHeight;
        needsRedraw = true;
    }

    /**
     * Copies the list into listEntryIds, but when startRowSelect is 0 and saveData[8] is 0 the
     * first entry is dropped. For example, a 5-entry list then gives listLength 4 from list[1..4].
     * Five rows are visible.
     */
    private static void moveSelectStartRow(final int startRowSelect, final int[] list, final int selectedItems) {
        listItems = list;
        listLength = list.length;
        if (startRowSelect == 0 && saveData[8] == 0) {
            --listLength;
            for (int i = 0; i < listLength; ++i) {
                listEntryIds[i] = list[i + 1];
            }
        } else {
            for (int i = 0; i < listLength; ++i) {
                listEntryIds[i] = list[i];
            }
        }

        setListCursor(startRowSelect, 5);
    }

    /**
     * Takes cursorRow's slice of levelEntryIds; for example, row 4 gives indices 14 to 16, so
     * listLength is 3. Six rows are visible through savedSelections slot 6 and the window is 5
     * rows.
     */
    private static void initLevelList() {
        final int[] list = levelEntryIds;
        pageStart = levelRowStarts[cursorRow];
        pageEnd = levelRowStarts[cursorRow] + levelRowSizes[cursorRow];
        listItems = list;
        listLength = pageEnd - pageStart;
        for (int i = pageStart, j = 0; i < pageEnd; ++i, ++j) {
            listEntryIds[j] = list[i];
        }

        setListCursor(6, 5);
        // Keeps the last index in the page whose bit is set, then turns it into a page-relative
        // position to set the scroll before the selection is zeroed.
        for (int i = pageStart; i < pageEnd; i++) {
            if (isBitSet(i))
                selectedIndex = i;
        }

        selectedIndex -= pageStart;
        if (selectedIndex > listVisibleRows - 1)
            scrollOffset2 = selectedIndex - (listVisibleRows - 1);
        descTextHeight = measureTextHeight(getString(427 + getRowOffset()), textAreaWidth, sprites[1]);
        selectedIndex = 0;
        descScroll = 0;
        descScrollTime = 0;
        needsRedraw = true;
    }

    private static void initItemList() {
        final int[] list = flagIdsA;
        // For example, cursorRow 4 gives pageStart 12 and pageEnd 15, so three flag ids are used.
        pageStart = rowOffsets[cursorRow];
        pageEnd = (cursorRow == rowOffsets.length - 1) ? flagIdsA.length : rowOffsets[cursorRow + 1];
        listItems = list;
        listLength = pageEnd - pageStart;

        for (int i = pageStart, j = 0; i < pageEnd; ++i, ++j) {
            listEntryIds[j] = list[i];
        }

        setListCursor(6, 3);
        // The description string is 104 + 2 × (cursorRow × 3 + selectedIndex). For row 2 with
        // selection 1 this is 118, which getString remaps to 166. It is wrapped to 51 pixels.
        descTextHeight = measureTextHeight(getString(104 + ((cursorRow * 3 + selectedIndex) << 1)), 51, sprites[1]);
        descScroll = 0;
        descScrollTime = 0;
        needsRedraw = true;
    }

    /**
     * A negative startRowSelect starts at 0. The scroll is set so the selection sits in the last
     * visible row; for example, listVisibleRows 5 with a saved selection of 7 gives scrollOffset2
     * 3, showing rows 3 to 7.
     */
    private static void setListCursor(final int startRowSelect, final int availSize) {
        scrollOffset2 = 0;
        listVisibleRows = availSize;
        selectedIndex = (startRowSelect < 0) ? 0 : savedSelections[startRowSelect];
        if (selectedIndex > listLength)
            selectedIndex = 0;
        if (selectedIndex > listVisibleRows - 1)
            scrollOffset2 = selectedIndex - (listVisibleRows - 1);
    }

    /**
     * From the first matching entry on, each slot takes the value of the slot after it, so one
     * entry is removed and listLength drops by one. Because listEntryIds[i + 1] is read, listLength
     * must stay below 20.
     */
    private static void disableListItem(final int type, final boolean selected) {
        boolean shift = false;
        for (int i = 0; i < listLength; ++i) {
            if (listEntryIds[i] == type) {
                // the high bit marks an entry as disabled
                listEntryIds[i] |= 0x80000000;
                shift = true;
            }
            if (shift)
                listEntryIds[i] = listEntryIds[i + 1];
        }
        if (shift) {
            --listLength;
            // The selection and scroll are re-clamped after the list shrinks, in the same way as
            // setListCursor.
            if (selectedIndex > listLength)
                selectedIndex = 0;
            if (selectedIndex > listVisibleRows - 1)
                scrollOffset2 = selectedIndex - (listVisibleRows - 1);
        }
    }

    private static void handleNavigation() {
        int key;
        // Keys 1 and 8 move up and keys 2 and 14 move down. Each move plays the same sound.
        if ((key = pollKey()) == 1 || key == 8) {
            playSound(1, 36, false);
            // Steps past entries whose high bit is set, so at least one entry must be enabled or
            // this loop never ends.
            do {
                selectedIndex--;
                if (selectedIndex < scrollOffset2)
                    scrollOffset2--;
                if (selectedIndex < 0) {
                    selectedIndex = listLength - 1;
                    // Wrapping to the bottom scrolls so the last page is full: 8 items with 5 rows
                    // gives scroll 3, while 3 items gives 0.
                    scrollOffset2 = 0 > listLength - listVisibleRows ? 0 : listLength - listVisibleRows; //if size not letting all, scroll
                }
            } while ((listEntryIds[selectedIndex] & 0x80000000) == 0x80000000);
            needsRedraw = true;
        }
        if (key == 2 || key == 14) {
            playSound(1, 36, false);
            do {
                selectedIndex++;
                if (selectedIndex > scrollOffset2 + listVisibleRows - 1)
                    scrollOffset2++;
                // Stepping past the last entry returns to the top with no scroll.
                if (selectedIndex == listLength) {
                    selectedIndex = 0;
                    scrollOffset2 = 0;
                }
            } while ((listEntryIds[selectedIndex] & 0x80000000) == 0x80000000);
            needsRedraw = true;
        }
    }

    /**
     * elapsedMillis is the fade level from 0 to 300, changed by MathUtil.frameTime per call. The method
     * returns true only on the call where a fade finishes.
     */
    private static boolean updateFade(final boolean longPressing) {
        // A queued subState starts a fade-out if no fade is running.
        if (subState != 0 && fadeDirection2 == 0) {
            fadeDirection2 = -1;
        }
        if (fadeDirection2 > 0) { // in
            elapsedMillis += MathUtil.frameTime;
            needsRedraw = true;
            if (elapsedMillis > 300L) {
                elapsedMillis = 300L;
                fadeDirection2 = 0;
                return true;
            }
        } else if (fadeDirection2 < 0) { // out
            elapsedMillis -= MathUtil.frameTime;
            needsRedraw = true;
            if (elapsedMillis <= 0) {
                elapsedMillis = 0;
                fadeDirection2 = 0;
                if (subState == NEXT_MENU) {
                    setSelectedIndex(nextScreen);
                } else if (subState == CLEAR_L) {
                    setSelectedIndex(4);
                } else if (subState == USE_DAMAGE_L) {
                    dialogActive = true;
                    fadeDirection2 = 1;
                } else if (subState == USE_RADAR_L) {
                    dialogActive = false;
                    fadeDirection2 = 1;
                }
                subState = 0;
                return true;
            }
        }
        return false;
    }

    private static void drawProgress(final Graphics g, final int textColor, final int progress) {
        // Width grows with the fade level and is clipped around the screen center; for example,
        // screenWidth 240 at elapsedMillis 150 gives a 120-pixel strip starting at x 60.
        final int barWidth = (int)((screenWidth * elapsedMillis) / 300L);
        MathUtil.setClip((screenWidth - barWidth) >> 1, 0, barWidth, screenHeight);
        MathUtil.setFillColor(textColor);
        drawTile(panelX, 45, 110, 131);
        MathUtil.graphics.setColor(0xffFFFFFF); //border
        MathUtil.drawRect(panelX, 45, 110, 131);
        MathUtil.drawRect(panelX + 1, 46, 108, 129);
        MathUtil.graphics.setColor(0x00000000); //progress bar
        MathUtil.fillRect(panelX, 177, 110, 4);
        sprites[4].drawFrame(g, 255, panelX, 45, 0, 0, 0);
    }

    private static void drawItemList(final Graphics g, int startY) {
        // startY is the list center. It moves up 7 pixels per visible row after the first (4 rows
        // moves it up 21), since rows are 16 pixels apart.
        startY -= ((listLength < listVisibleRows ? listLength : listVisibleRows) - 1) * 7;
        sprites[4].drawFrame(MathUtil.graphics, 253, screenWidth >> 1, startY - 13, 0, 0, 0);
        // With listLength 0 this loop runs zero times, so the modulo below never divides by zero.
        for (int i = 0; i < (listLength < listVisibleRows ? listLength : listVisibleRows); ++i) {
            int index;
            if ((index = (i + scrollOffset2) % listLength) >= 0) {
                String item;
                if (listItems != null) {
                    // The high flag bits are masked off before the id is looked up.
                    item = getString(listEntryIds[index] & 0x0fffffff);
                } else {
                    item = getString(0) + " " + (index + 1);
                }
                sprites[2].measureText(item.toUpperCase(), null);
                int yy = SpriteSheet.textHeight;
                // Palette 2 is used for disabled rows, palette 0 with a highlight tile for the
                // selected row, and palette 1 for the rest.
                if ((listEntryIds[index] & 0x80000000) == 0x80000000) {
                    sprites[2].setPalette(2);
                } else {
                    if (i + scrollOffset2 == selectedIndex) {
                        sprites[2].setPalette(0);
                        MathUtil.setFillColor(0xD06872EF); //text bg
                        drawTile(panelX + 2, startY - (yy >> 1) - 5, 107, yy + 10);
                    } else {
                        sprites[2].setPalette(1);
                    }
                }
                sprites[2].drawString(g, item.toUpperCase(), screenWidth >> 1, startY, Graphics.HCENTER | Graphics.VCENTER, true);
            }
            startY += 16;
        }
        startY -= 16;

        // The bottom cap sits 13 pixels below the last drawn row, mirroring the top cap 13 pixels
        // above the first.
        sprites[4].drawFrame(MathUtil.graphics, 252, screenWidth >> 1, startY + 13, 0, 0, 0);
    }

    private static void drawBackground(final Graphics g) {
        final int spriteHeight = sprites[6].getFrameHeight(2);
        // Draws screenHeight / h + 2 tiles so a partial tile covers the bottom edge; for example,
        // 320 / 64 gives 7 tiles.
        for (int i = 0; i <= screenHeight / spriteHeight + 1; ++i) {
            sprites[6].drawFrame(g, 2, 0, i * spriteHeight, 0, 0, 0);
        }

        if (inSubMenu)
            sprites[1].drawString(g, "*", screenWidth - 1, 1, Graphics.TOP | Graphics.RIGHT, true);
    }

    private static void drawTicks(final Graphics g) {
        // One frame every 6 pixels at y 24, as many as Hud.stripeCount.
        for (int i = 0; i < Hud.stripeCount; ++i) {
            sprites[6].drawFrame(g, 3, i * 6, 24, 0, 0, 0);
        }
    }

    private static void drawLevelList(final Graphics g, int startY, final int availHeight, final boolean rtl) {
        // The given startY is overridden so rows always start at 97 and step by 15. The end caps
        // bob by MathUtil.frameCounter % 3.
        startY = 97;
        sprites[4].drawFrame(MathUtil.graphics, 180, menuX, 84 - (MathUtil.frameCounter % 3), 0, 0, 0);

        for (int i = 0; i < (listLength < listVisibleRows ? listLength : listVisibleRows); ++i) {
            int offset = 0;
            int index;
            if ((index = (i + scrollOffset2) % listLength) >= 0) {
                String item;
                if (listItems != null) {
                    item = getString(listEntryIds[index] & 0x0fffffff);
                } else {
                    item = getString(0) + " " + (index + 1);
                }
                sprites[2].measureText(item.toUpperCase(), null);
                int stringWidth = SpriteSheet.textWidth;
                if ((listEntryIds[index] & 0x80000000) == 0x80000000) {
                    sprites[2].setPalette(2);
                } else if (i + scrollOffset2 == selectedIndex) {
                    sprites[2].setPalette(1);
                    // The selected-row markers are skipped when menuSelectDelay is 3 or 6, giving a
                    // blink, and also whenever rtl is set.
                    if ((menuSelectDelay >= 1 && menuSelectDelay < 8) && menuSelectDelay % 3 == 0 || rtl) {
                        //skip it
                    } else {
                        sprites[20].drawFrame(g, 2, 47, startY + 4, 0, 0, 0);
                        sprites[11].drawFrame(g, 19, 0, startY - 5, 0, 0, 0);
                    }
                    offset = 10;
                    cursor.x = 14;
                    cursor.y = startY - 5;
                } else {
                    sprites[2].setPalette(0);
                    if (!rtl) {
                        sprites[11].drawFrame(g, 21, 47, startY + 3, 0, 0, 0);
                    }
                }
                if ((listEntryIds[index] & 0x0fffffff) == 31) {
                    // entry 31 scrolls back and forth inside a clipped area
                    int visibleWidth = 58;
                    if (isFirstRunFlag()) {
                        visibleWidth = 113;
                    }
                    if (MathUtil.frameCounter % 2 == 0) {
                        // Moves one pixel every second frame and reverses at either end, so the
                        // offset stays between visibleWidth - stringWidth and 0. For example, a
                        // width of 58 and a string of 80 give -22 to 0.
                        bounceOffset += bounceDir;
                    }
                    if (bounceOffset < visibleWidth - stringWidth) {
                        bounceDir = 1;
                    }
                    if (bounceOffset > 0) {
                        bounceDir = -1;
                    }
                    MathUtil.setClip(offset + 47, 0, visibleWidth, screenHeight);
                    offset += bounceOffset;
                }
                // Item text is drawn only when rtl is true. The clip is reset afterwards in every
                // case.
                if (rtl) {
                    sprites[2].drawString(g, item.toUpperCase(), offset + 47, startY, Graphics.LEFT | Graphics.VCENTER, true);
                }
                MathUtil.setClip(0, 0, screenWidth, screenHeight);
                // The image shows on 9 of every 20 frames (frameCount % 20 from 11 to 19) and is
                // placed 2 pixels after the text, 10 more on the selected row.
                if (Renderer.isActive() && (listEntryIds[index] & 0x0fffffff) == 31 && !isFirstRunFlag()
                        && images[1] != null && frameCount % 20 > 10 && rtl) {
                    int imgOffset2 = images[1].getWidth();
                    int imgOffset = stringWidth + 47 + 2;
                    if (i + scrollOffset2 == selectedIndex)
                    {
                        imgOffset += 10;
                    }
                    // Clamped so the image's right edge stays one pixel inside the screen.
                    if (imgOffset > screenWidth - imgOffset2 - 1)
                    {
                        imgOffset = screenWidth - imgOffset2 - 1;
                    }
                    g.drawImage(images[1], imgOffset, startY, Graphics.LEFT | Graphics.VCENTER);
                }
            }

            startY += 15;
        }
        startY -= 15;
        frameCount += 1;
        sprites[4].drawFrame(MathUtil.graphics, 179, menuX, startY + 13 + (MathUtil.frameCounter % 3), 0, 0, 0);
    }

    private static void drawHeader(final Graphics g) {
        int id = (59 + getRowOffset());
        String item = getString(id);
        // The title is wrapped in the font's inline control markers before drawing. The arrows sit
        // arrowOffset pixels to either side of center.
        item = "\\1" + item + "\\0";
        sprites[1].drawString(g, item, halfScreenWidth, 88, Graphics.HCENTER | Graphics.BOTTOM, true);
        sprites[20].drawFrame(g, 2, 0, 92, 0, 0, 0);
        sprites[4].drawFrame(MathUtil.graphics, 264, halfScreenWidth - arrowOffset, 83, 0, 0, 0);
        sprites[4].drawFrame(MathUtil.graphics, 262, halfScreenWidth + arrowOffset, 83, 0, 0, 0);

        descTextHeight = measureTextHeight(getString(427 + getRowOffset()), textAreaWidth, sprites[2]);
    }

    /**
     * Maps cursorRow 0 to 6 onto 0, 2, 3, 4, 6, 7 and 8, skipping 1 and 5. It is used to pick
     * header and description strings.
     */
    private static int getRowOffset() {
        int offset = cursorRow;
        if (cursorRow > 3)
            offset += 2;
        else if (cursorRow > 0)
            ++offset;
        return offset;
    }

    private static boolean isSpecialId(final int key) {
        int i = 0;
        while (i < specialIds.length) {
            final int id = specialIds[i];
            if (key == id)
                return true;
            ++i;
        }
        return false;
    }

    /**
     * A placeholder is three characters: '%', one character that is not checked, and a digit that
     * indexes args. For example, "X%?0Y" with args {"Z"} gives "XZY". A '%' with no digit in the
     * third position is copied as is. Text without '%' is returned unchanged.
     */
    private static String formatMessage(String text, final String[] args) {
        String processed = "";
        int start = 0;
        int offset;
        if ((offset = text.indexOf('%')) < 0)
            return text;
        offset = 0;

        do {
            offset = text.indexOf('%', offset);
            // A '%' in the last two positions cannot start a placeholder, so it ends the scan and
            // is copied with the rest.
            if (offset < 0 || offset >= text.length() - 2) {
                processed += text.substring(start);
                offset = -1;
            } else {
                final int index = text.charAt(offset + 2) - 48;
                if (index < 0 || index > 9) {
                    ++offset;
                } else {
                    processed += text.substring(start, offset) + args[index];
                    offset += 3;
                    start = offset;
                }
            }
        } while (offset >= 0);
        return processed;
    }

    /**
     * Four ids are redirected before loading. When ready is set, every string is returned in upper
     * case.
     */
    private static String getString(int id) {
        if (id == 155)
            id = 163;
        if (id == 156)
            id = 164;
        if (id == 117)
            id = 165;
        if (id == 118)
            id = 166;
        if (ready)
            return MathUtil.getText(id).toUpperCase();
        return MathUtil.getText(id);
    }

    /**
     * Returns a height despite the width argument. The text is wrapped, its newlines are counted,
     * and that count is multiplied by the font's line height; two newlines give 3 × (ascent +
     * descent).
     */
    private static int measureTextHeight(final String text, final int maxWidth, final SpriteSheet font) {
        String fmt = font.wrapText(text, maxWidth);
        int n, off = 0, lines = 1;
        while ((n = fmt.indexOf('\n', off)) != -1) {
            ++lines;
            off = n + 1;
        }
        return lines * (font.getAscent() + font.getDescent());
    }

    public static final boolean hasFlag(final int state, final int mask) {
        return (state & mask) != 0;
    }

    /**
     * True only while the key is held and at least delay milliseconds have passed since
     * lastEventTime.
     */
    private static boolean isTimeElapsed(final int key, final long delay) {
        if (MathUtil.isKeyHeld(key) && System.currentTimeMillis() - lastEventTime >= delay)
            return true;
        return false;
    }

    /**
     * Octagonal estimate: |x| + |y| - min/2 - min/4 + min/16, which is about max + 0.31 × min. For
     * (30, 40): 70 - 15 - 7 + 1 = 49, against an exact value of 50.
     */
    public static int approxDistance(final int dx, final int dy) {
        int absX, absY, min, approx;
        if (dx < 0)
            absX = -dx;
        else
            absX = dx;
        if (dy < 0)
            absY = -dy;
        else
            absY = dy;
        min = Math.min(absX, absY);
        approx = absX + absY;
        approx -= (min >> 1);
        approx -= (min >> 2);
        approx += (min >> 4);
        return approx;
    }

    public static boolean isWithinDistance(final int x1, final int y1, final int x2, final int y2, final int distance) {
        // The comparison is strict, so a point exactly at distance is outside.
        if (approxDistance(x1 - x2, y1 - y2) < distance)
            return true;
        return false;
    }

    public static final int[] subtractVectors(final int[] p1, final int[] p2) {
        final int[] dist = new int[2];
        dist[0] = p1[0] - p2[0];
        dist[1] = p1[1] - p2[1];
        return dist;
    }

    /**
     * Scales the vector to a length of about 256 (8.8 fixed point); for example, (30, 40) with
     * magnitude 49 becomes (156, 208). Magnitudes under 4 are left unchanged, which also avoids
     * dividing by zero. Components beyond about 8 million overflow the left shift.
     */
    public static final void normalizeVector(final int[] dist) {
        final int mag = approxDistance(dist[0], dist[1]);
        if (mag < 4)
            return;
        dist[0] <<= 8;
        dist[0] /= mag;
        dist[1] <<= 8;
        dist[1] /= mag;
    }

    /**
     * Treats both vectors as 8.8 fixed point and shifts each product separately, so (256, 0) ·
     * (256, 0) gives 256, meaning 1.0.
     */
    private static int dotProduct(final int[] p1, final int[] p2) {
        final int a = p1[0], b = p2[0];
        final int c = p1[1], d = p2[1];
        return ((a * b) >> 8) + ((c * d) >> 8);
    }
    
/*
 * Static helpers that share one set of fields: fixed-point geometry (direction sectors, vector
 * scaling, a line-versus-rectangle test, Bresenham point lists), number and time formatting, a
 * 1540-byte save buffer holding flags and little-endian ints, drawing into a wrapping background
 * buffer and a raw pixel array, and sound start and stop gated by save flags. The static block
 * fills only levelRowSizes, levelEntryIds and columnOffsets. directionVectors, enemyType and iconY
 * must be assigned before getDirection, getSlotValue and startSound run. saveData must exist
 * before any flag accessor is called.
 */

	static
	{

		levelRowSizes = (new int[] { 
			3, 3, 2, 3, 3, 2, 3
		});
		levelEntryIds = (new int[] { 
			72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 
			88, 89, 90, 91, 92, 93, 95, 96, 97, 98, 99
		});
		columnOffsets = (new int[] { 
			0, 4, 8, 11, 16, 19, 21
		});

	}


	/**
	 * Maps the direction from (fromX, fromY) towards (toX, toY) to one of eight sectors (4 when none
	 * matches).
	 */
	public static int getDirection(int fromX, int fromY, int toX, int toY)
	{
		int from[] = (new int[] {
				fromX, fromY
		});
		int to[] = (new int[] {
				toX, toY
		});
		int direction[] = subtractVectors(from, to);
		normalizeVector(direction);
		int dotUp = dotProduct(directionVectors[4], direction);
		int dotDown = dotProduct(directionVectors[6], direction);
		int dotRight = dotProduct(directionVectors[0], direction);
		int dotLeft = dotProduct(directionVectors[2], direction);
		// When the projection on vector 4 exceeds 237, 4 is returned at once. Otherwise sectors 6,
		// 0 and 2 are tried in that order, then the signs of dotUp and dotDown pick a diagonal sector.
		// If either dotUp or dotDown is exactly 0, no diagonal matches and the result also falls
		// through to 4.
		if (dotUp <= 237)
		{
			if (dotDown > 237)
				return 6;
			if (dotRight > 237)
				return 0;
			if (dotLeft > 237)
				return 2;
			if (dotUp > 0 && dotDown > 0)
				return 5;
			if (dotUp > 0 && dotDown < 0)
				return 3;
			if (dotUp < 0 && dotDown > 0)
				return 7;
			if (dotUp < 0 && dotDown < 0)
				return 1;
		}
		return 4;
	}

	public static final void scaleVector(int scale, int vector[])
	{
		// 8.8 fixed-point scale, so scale = 128 halves each component. The arithmetic shift rounds
		// down: -41 * 128 >> 8 gives -21.
		vector[0] = scale * vector[0] >> 8;
		vector[1] = scale * vector[1] >> 8;
	}

	public static boolean lineIntersectsRect(int rect[], int x1, int y1, int x2, int y2)
	{
		int corners[] = (new int[] {
				rect[0], rect[1], rect[2], rect[3]
		});
		// Rectangle is left, top, right, bottom. Quick reject when both endpoints lie beyond the
		// same edge.
		if (x1 < corners[0] && x2 < corners[0] || x1 > corners[2] && x2 > corners[2] || y1 < corners[1] && y2 < corners[1] || y1 > corners[3] && y2 > corners[3])
			return false;
		// Corners are shifted so the segment starts at the origin; each cross product below then
		// gives the side of one corner.
		corners[0] -= x1;
		corners[1] -= y1;
		corners[2] -= x1;
		corners[3] -= y1;
		int dx = x2 - x1;
		int dy = y2 - y1;
		// the line misses the rectangle when all four corners lie on the same side of it
		int sideTopLeft = dx * -corners[1] + dy * corners[0];
		int sideBottomLeft = dx * -corners[3] + dy * corners[0];
		int sideTopRight = dx * -corners[1] + dy * corners[2];
		int sideBottomRight = dx * -corners[3] + dy * corners[2];
		// A corner giving exactly 0 lies on the line and counts as a hit.
		return sideTopLeft < 0 && sideBottomLeft < 0 && sideTopRight < 0 && sideBottomRight < 0 || sideTopLeft > 0 && sideBottomLeft > 0 && sideTopRight > 0 && sideBottomRight > 0 ? false : true;
	}

	/** Bresenham line from (x1, y1) to (x2, y2), returned as an array of points. */
	public static int[][] computeLinePoints(int x1, int y1, int x2, int y2)
	{
		boolean reversed = false;
		int dx = x2 - x1;
		int dy = y2 - y1;
		int points[][];
		// The shallow branch steps x; negative runs are swapped and flagged so the points are
		// written back to front, keeping the order from (x1, y1) to (x2, y2).
		if (Math.abs(dy) < Math.abs(dx))
		{
			int swap;
			if (dx < 0)
			{
				swap = x1;
				x1 = x2;
				x2 = swap;
				swap = y1;
				y1 = y2;
				y2 = swap;
				dx = -dx;
				dy = -dy;
				reversed = true;
			}
			int stepY;
			if (dy < 0)
				stepY = -1;
			else
				stepY = 1;
			int error = 0;
			int absDy = Math.abs(dy);
			int halfDx = dx >> 1;
			int x = x1;
			int y = y1;
			// The array holds |d|+1 points. The loop fills |d| of them and the endpoint is written
			// after it. For (0,0) to (4,2) the result is (0,0),(1,0),(2,1),(3,1),(4,2).
			points = (new int[dx + 1][2]);
			for (int n = 0; n < dx; n++)
			{
				if (reversed)
				{
					points[dx - n][0] = x;
					points[dx - n][1] = y;
				}
				else
				{
					points[n][0] = x;
					points[n][1] = y;
				}
				x++;
				error += absDy;
				if (error > halfDx)
				{
					error -= dx;
					y += stepY;
				}
			}

		}
		else
		{
			int swap;
			if (dy < 0)
			{
				swap = x1;
				x1 = x2;
				x2 = swap;
				swap = y1;
				y1 = y2;
				y2 = swap;
				dx = -dx;
				dy = -dy;
				reversed = true;
			}
			int stepX;
			if (dx < 0)
				stepX = -1;
			else
				stepX = 1;
			int error = 0;
			int absDx = Math.abs(dx);
			int halfDy = dy >> 1;
			int x = x1;
			int y = y1;
			// A zero-length line lands here with a one-entry array holding just (x2, y2).
			points = (new int[dy + 1][2]);
			for (int n = 0; n < dy; n++)
			{
				if (reversed)
				{
					points[dy - n][0] = x;
					points[dy - n][1] = y;
				}
				else
				{
					points[n][0] = x;
					points[n][1] = y;
				}
				y++;
				error += absDx;
				if (error > halfDy)
				{
					error -= dy;
					x += stepX;
				}
			}

		}
		// In the swapped case points[0] is still empty, and x2, y2 now hold the caller's start point.
		if (reversed)
		{
			points[0][0] = x2;
			points[0][1] = y2;
		}
		else
		{
			points[points.length - 1][0] = x2;
			points[points.length - 1][1] = y2;
		}
		return points;
	}

	/** Formats milliseconds as minutes:seconds. */
	private static String formatTime(long millis)
	{
		String text = "";
		// For example, 125000 ms gives 2 minutes and 5 seconds, shown as "2:05". Anything over 999
		// minutes is capped.
		long seconds = millis / 1000L;
		long minutes = seconds / 60L;
		if (minutes > 999L)
			return ">999:00";
		text = text + minutes;
		text = text + ":";
		long secondsPart = seconds % 60L;
		if (secondsPart < 10L)
			text = text + "0";
		text = text + secondsPart;
		return text;
	}

	/** Formats a number with thousands separators once it has five or more digits. */
	private static String formatNumber(long value)
	{
		boolean negative = value < 0L;
		String digits = String.valueOf(Math.abs(value));
		String text;
		if (digits.length() < 5)
		{
			text = digits;
		}
		else
		{
			text = "";
			for (int end = digits.length(); end > 0; end -= 3)
			{
				// The separator is a dot when dotSeparatorMode is 0, otherwise a comma when
				// commaSeparator is 0, otherwise a space.
				String separator = " ";
				if (dotSeparatorMode == 0)
					separator = ".";
				else
				if (commaSeparator == 0)
					separator = ",";
				if (digits.length() >= 5)
				{
					if (end != digits.length())
						text = separator + text;
					// Groups of three are taken from the right. With dots, 1234567 becomes
					// "1.234.567", while 1234 stays unchanged because of the five-digit rule.
					text = digits.substring(end - 3 >= 0 ? end - 3 : 0, end) + text;
				}
			}

		}
		if (negative)
			text = "- " + text;
		return text;
	}

	private static void drawTile(int x, int y, int width, int height)
	{
		MathUtil.fillTranslucentRect(MathUtil.graphics, x, y, width, height);
	}

	private static void fillTiles(int x, int y, int width, int height)
	{
		int tileWidth = sprites[5].getFrameWidth(12);
		int tileHeight = sprites[5].getFrameHeight(12);
		// Tiles start at the origin and step by the frame size, so the last row and column may
		// overhang width and height.
		for (int tileX = 0; tileX < width; tileX += tileWidth)
		{
			for (int tileY = 0; tileY < height; tileY += tileHeight)
				sprites[5].drawFrame(MathUtil.graphics, 12, tileX, tileY, 0, 0, 0);

		}

	}

	private static int remapTextId(int level, int id)
	{
		// Only the last three digits are matched. A hit returns the mapped id without the
		// thousands part: for level 3, 1120 gives 481. Unmatched ids come back unchanged.
		int localId = id % 1000;
		if (level <= 2)
		{
			if (localId >= 122 && localId <= 127)
				return (localId + 469) - 122;
			if (localId >= 138 && localId <= 140)
				return (localId + 475) - 138;
		} else
		if (level == 3)
		{
			if (localId >= 117 && localId <= 124)
				return (localId + 478) - 117;
			if (localId >= 137 && localId <= 139)
				return (localId + 486) - 137;
		}
		return id;
	}

	private static void initSaveData()
	{
		saveData = new byte[1540];
		// Bit 0 of the unlock mask starts set. Bytes 39..1538 start as 0xFF, and byte 1539 stays
		// 0.
		saveData[14] = 1;
		for (int i = 39; i < 1539; i++)
			saveData[i] = -1;

	}

	private static void setSaveByte(int index, int value)
	{
		saveData[index] = (byte)value;
	}

	private static void writeSaveData()
	{
		// The option id is copied in just before the whole buffer is written under "COPS_v002".
		saveData[2] = (byte)Sprite.optionId;
		MathUtil.writeRecord("COPS_v002", saveData);
	}

	private static void resetSave()
	{
		try
		{
			// The first-run flag survives the reset because it is read before reinitialization and
			// restored after it.
			byte firstRun = saveData[6];
			initSaveData();
			saveData[6] = firstRun;
		}
		catch (Exception exception) { }
	}

	/** Little-endian int stored in save bytes 14..17. */
	private static int readUnlockMask()
	{
		// The masks stop sign extension of the upper bytes. For example, byte 15 = -1 adds 0xFF00
		// rather than a negative value.
		return (saveData[14] & 255) + (saveData[15] << 8 & 0xffff) + (saveData[16] << 16 & 0xffffff) + (saveData[17] << 24);
	}

	private static boolean isBitSet(int bit)
	{
		if ((readUnlockMask() & 1 << bit) != 0)
			return true;
		else
			return false;
	}

	private static void setBit(int bit)
	{
		if (!isBitSet(bit))
		{
			int mask = readUnlockMask();
			mask |= 1 << bit;
			// Written back low byte first, matching readUnlockMask.
			saveData[14] = (byte)mask;
			saveData[15] = (byte)(mask >> 8);
			saveData[16] = (byte)(mask >> 16);
			saveData[17] = (byte)(mask >> 24);
		}
	}

	private static int findFreeSlot()
	{
		int i = 0;
		// Advances while the bit is set or the id is special, up to levelEntryIds.length, then steps
		// back to the nearest non-special id. With bits 0..2 set and no special ids, it stops at 3
		// and returns 2.
		for (; i < levelEntryIds.length && (isBitSet(i) || isSpecialId(i)); i++);
		do
			i--;
		while (isSpecialId(i));
		return i;
	}

	private static int getSlotValue()
	{
		int slot = findFreeSlot();
		// The threshold stored for that slot is converted by findThresholdIndex.
		return findThresholdIndex(enemyType[slot]);
	}

	private static void saveLevel(int level)
	{
		saveData[8] = (byte)level;
		writeSaveData();
	}

	/** Little-endian int stored in save bytes 21..24. */
	private static int readScoreRecord()
	{
		return (saveData[21] & 255) + (saveData[22] << 8 & 0xffff) + (saveData[23] << 16 & 0xffffff) + (saveData[24] << 24);
	}

	private static void setFirstRunFlag()
	{
		// Persists immediately, unlike setSoundEnabled and setVibrationEnabled, which change only the
		// buffer until writeSaveData runs.
		saveData[6] = 1;
		writeSaveData();
	}

	private static boolean isFirstRunFlag()
	{
		return saveData[6] == 1;
	}

	private static boolean isSecondFlagSet()
	{
		return saveData[7] == 1;
	}

	private void drawText(int sheet, int palette, String text, int x, int y, int anchor)
	{
		sprites[sheet].setPalette(palette);
		sprites[sheet].drawString(MathUtil.graphics, text, x, y, anchor, true);
	}

	private static void drawStatusText(int x1, int y1, int x2, int y2, int anchor)
	{
		sprites[1].setPalette(0);
		// Draws only the characters from dialogFirstLine to textLineCount, using the precomputed
		// line breaks.
		sprites[1].drawWrappedText(MathUtil.graphics, currentText, dialogBreaks, x2, y2, dialogFirstLine, textLineCount, anchor, -1);
	}

	/** Draws a thick line into the scrolling background buffer, wrapping around its edges. */
	static void drawWrappedLine(int x1, int y1, int x2, int y2, int flags, int color)
	{
		Graphics graphics = Sprite.bufferGraphics[0][0];
		Image image = Sprite.bufferImages[0][0];
		int width = image.getWidth();
		int height = image.getHeight();
		// Inputs are 8.8 fixed point. The scroll is snapped to multiples of 12, and offsetX, offsetY
		// give the ring-buffer origin.
		int originX = (Sprite.layerInfo[0][12] / 12) * 12;
		int originY = (Sprite.getLayerOffsetY(0) / 12) * 12;
		int startX = (x1 >> 8) - originX;
		int startY = (y1 >> 8) - originY;
		int offsetX = originX % width;
		int offsetY = originY % height;
		// With a 120-wide buffer and scroll x 30, originX and offsetX are both 24, so world pixel 130
		// lands at column 130. That is beyond width - offsetX = 96, so it is redrawn at column 10 in
		// the wrapped strip.
		startX += offsetX;
		startY += offsetY;
		int endX = startX + ((x2 - x1) >> 8);
		int endY = startY + ((y2 - y1) >> 8);
		graphics.setColor(color);
		graphics.setClip(offsetX, offsetY, width - offsetX, height - offsetY);
		// Three passes offset by (0,0), (1,0) and (2,1) thicken the line.
		for (int pass = 0; pass < 3; pass++)
			graphics.drawLine(startX + pass, startY + pass / 2, endX + pass, endY + pass / 2);

		if (startX > width - offsetX || endX > width - offsetX)
		{
			graphics.setClip(0, offsetY, offsetX, height - offsetY);
			for (int pass = 0; pass < 3; pass++)
				graphics.drawLine(startX + pass - width, startY + pass / 2, endX + pass - width, endY + pass / 2);

			if (startY > height - offsetY || endY > height - offsetY)
			{
				graphics.setClip(0, 0, offsetX, offsetY);
				for (int pass = 0; pass < 3; pass++)
					graphics.drawLine(startX + pass - width, (startY + pass / 2) - height, endX + pass - width, (endY + pass / 2) - height);

			}
		}
		if (startY > height - offsetY || endY > height - offsetY)
		{
			graphics.setClip(offsetX, 0, width - offsetX, offsetY);
			for (int pass = 0; pass < 3; pass++)
				graphics.drawLine(startX + pass, (startY + pass / 2) - height, endX + pass, (endY + pass / 2) - height);

		}
		// The full clip is restored for later users of the shared buffer graphics.
		graphics.setClip(0, 0, width, height);
	}

	/** Draws an anti-aliased line with fading alpha into a pixel buffer width pixels wide. */
	private static void drawGradientLine(int pixels[], int width, int x1, int y1, int x2, int y2, int color, int alpha1, int alpha2)
	{
		int spanX = x2 - x1;
		int spanY = y2 - y1;
		if(spanX < 0) {spanX = -spanX;}
		if(spanY < 0) {spanY = -spanY;}
		if(spanX > spanY)
		{
			// When the run is reversed, the ends are swapped, each with its alpha.
			if(x2 < x1)
			{
				int swap = x1;
				x1 = x2;
				x2 = swap;
				swap = y1;
				y1 = y2;
				y2 = swap;
				swap = alpha1;
				alpha1 = alpha2;
				alpha2 = swap;
			}
			int dx = x2 - x1;
			int dy = y2 - y1;
			// Position and alpha are interpolated in 16.16. Alpha 240 to 48 over 4 steps gives
			// 240, 192, 144, 96.
			int stepY = dx != 0 ? (dy << 16) / dx : 0;
			int yFixed = (y1 << 16) + stepY;
			int alphaStep = 0;
			int alpha = alpha1 << 16;
			if(dx != 0)
				alphaStep = ((alpha2 - alpha1) << 16) / dx;
			int blend[] = SpriteSheet.blendPixels;
			for(int x = x1; x < x2; x++)
			{
				int pixelY = yFixed >> 16;
				int frac = yFixed & 65535;
				// The fraction splits alpha between two neighbouring pixels. A quarter fraction at
				// alpha 240 gives 180 and 60, ORed onto RGB color.
				blend[0] = (((65536 - frac) >> 8) * alpha & 0xff000000) | color;
				blend[1] = ((frac >> 8) * alpha & 0xff000000) | color;
				// Only the upper end is bounds-checked.
				if(width * pixelY + x < pixels.length)
					pixels[width * pixelY + x] = blend[0];
				if(width * (pixelY + 1) + x < pixels.length)
					pixels[width * (pixelY + 1) + x] = blend[1];
				yFixed += stepY;
				alpha += alphaStep;
			}
		} else
		{
			if(y2 < y1)
			{
				int swap = x1;
				x1 = x2;
				x2 = swap;
				swap = y1;
				y1 = y2;
				y2 = swap;
				swap = alpha1;
				alpha1 = alpha2;
				alpha2 = swap;
			}
			int dx = x2 - x1;
			int dy = y2 - y1;
			int stepX = dy != 0 ? (dx << 16) / dy : 0;
			int xFixed = (x1 << 16) + stepX;
			int alphaStep = 0;
			int alpha = alpha1 << 16;
			if(dy != 0)
				alphaStep = ((alpha2 - alpha1) << 16) / dy;
			int blend[] = SpriteSheet.blendPixels;
			for(int y = y1; y < y2; y++)
			{
				int pixelX = xFixed >> 16;
				int frac = xFixed & 65535;
				blend[0] = (((65536 - frac) >> 8) * alpha & 0xff000000) | color;
				blend[1] = ((frac >> 8) * alpha & 0xff000000) | color;
				if(width * y + pixelX < pixels.length)
					pixels[width * y + pixelX] = blend[0];
				if(width * y + pixelX + 1 < pixels.length)
					pixels[width * y + pixelX + 1] = blend[1];
				xFixed += stepX;
				alpha += alphaStep;
			}
		}
	}

	private static void setSoundEnabled(boolean enabled)
	{
		saveData[1] = (byte)(enabled ? 1 : 0);
	}

	private static boolean isSoundEnabled()
	{
		return saveData[1] == 1;
	}

	static void playSound(int channel, int id, boolean repeat)
	{
		startSound(channel, id, repeat);
	}

	static void startSound(int channel, int id, boolean repeat)
	{
		if(id < 0)
			return;
		try
		{
			// Track id replaces the current one when nothing is playing or when both tracks are at
			// or below iconY[8]. Only such tracks update lastMusicTrack.
			if(isSoundEnabled() && (!Sprite.isPlaying(0) || lastMusicTrack <= iconY[8] && id <= iconY[8]))
			{
				Sprite.stopAll();
				Sprite.play(0, id, 1, 100, id != -1 ? 0 : 10);
				if(id <= iconY[8])
					lastMusicTrack = id;
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	static void stopSound(int channel)
	{
		if(isSoundEnabled())
			Sprite.stop(0);
		// The pending sound is cleared even when sound is off.
		queuedTrack = -1;
	}

	private static void playMenuSound()
	{
		startSound(1, 36, false);
	}

	private static void playGameSound()
	{
		startSound(2, 28, false);
	}

	private static void playIntroSound()
	{
		startSound(1, 38, false);
	}

	private static void setVibrationEnabled(boolean enabled)
	{
		saveData[3] = (byte)(enabled ? 1 : 0);
	}

	private static boolean isVibrationEnabled()
	{
		return saveData[3] == 1;
	}

	static void startVibration(int millis)
	{
		try
		{
			// The duration given is not used: it vibrates for 300 ms, only while save byte 3 is 1.
			if(isVibrationEnabled())
				MathUtil.vibrate(300);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}
    
/**
 * Loads a packed script of actor blocks and controls which block's entries are live. parseBlocks
 * must run first: it splits the byte array into blocks and entries, sizes every per-entry array to
 * the total entry count, and records each entry's start offset. activateBlock then finds a block
 * by id, releases the current block's entries first when gameMode is 2, and runs setupEntry on
 * each entry of the new block. setupEntry resets that entry's counters and binds or creates an
 * Actor from the entry header. All state is static and shared, so an entry is addressed by a
 * global index that runs across all blocks in file order.
 */

    // Reads the block table and records where each entry starts by skipping
    // over every operation's operand bytes.
    private static void parseBlocks(byte[] script) {
        entryCount = 0;
        short p = 0;

        // Header layout: one unsigned block count, then for each block a little-endian 16-bit id
        // and a one-byte entry count.
        blockCount = script[p] & 0xFF; p++;

        blockIds = new short[blockCount];
        blockSizes = new byte[blockCount];

        int totalActors = 0;
        for (int i = 0; i < blockCount; i++) {
            // Little-endian: the bytes 0x34 then 0x12 give id 0x1234.
            blockIds[i] = (short)((script[p + 1] & 0xFF) << 8 | (script[p] & 0xFF)); p += 2;
            blockSizes[i] = script[p++];
            totalActors += blockSizes[i];
        }
        entryCount = totalActors;

        // Arrays are sized from the summed block counts before any entry is walked, so every entry
        // in every block gets one slot.
        entryOffsets = new short[entryCount + 1];
        entryEnabled = new boolean[entryCount];
        entryFrameCounters = new int[entryCount];
        entryStepMode = new byte[entryCount];
        actorFlags = new byte[entryCount];
        lastBlockOffsets = new int[entryCount];
        nextBlockOffsets = new int[entryCount];
        scriptEndOffsets = new int[entryCount];
        entryStepX = new int[entryCount];
        entryStepY = new int[entryCount];
        entryActors = new Actor[entryCount];
        entryTargets = new Actor[entryCount];

        code = script;

        int globalIdx = 0;
        for (int b = 0; b < blockCount; b++) {
            for (int a = 0; a < blockSizes[b]; a++) {
                entryOffsets[globalIdx] = p;

                byte instType = script[p];
                entryStepMode[globalIdx] = instType;
                actorFlags[globalIdx] = script[p + 1];

                // The entry header is a type byte and a flags byte; types 2 and 3 also carry a
                // 16-bit actor id, which setupEntry reads later.
                p += 2;
                if (instType == 2 || instType == 3) {
                    p += 2;
                }

                short instrCount = (short) ((script[p + 1] & 0xFF) << 8 | (script[p] & 0xFF));
                p += 2;

                for (int i = 0; i < instrCount; i++) {
                    // Each instruction has two bytes not read here, then an argument count, then
                    // that many opcodes, each followed by a fixed number of operand bytes.
                    p += 2;
                    byte argc = script[p++];

                    for (int j = 0; j < argc; j++) {
                        int opcode = script[p++] & 0xFF;
                        // Operand length depends only on the opcode, and any opcode not listed is
                        // treated as having none; a wrong length would shift every later entry
                        // offset. For example, opcode 13 and its operands move p forward by 6
                        // bytes in total.
                        switch (opcode) {
                            case 42:
                                p += 1;
                                break;
                            case 22: case 32: case 37: case 53: case 54: case 62:
                            case 66: case 69: case 74: case 75: case 85: case 86:
                            case 89: case 91: case 92: case 96: case 98: case 111:
                            case 120: case 123: case 125: case 127: case 129: case 133:
                            case 134: case 135: case 136: case 137: case 139: case 142:
                                p += 2;
                                break;
                            case 11: case 12: case 21: case 23: case 24: case 31:
                            case 34: case 38: case 41: case 43: case 44: case 50:
                            case 51: case 52: case 56: case 58: case 65: case 68:
                            case 71: case 72: case 73: case 77: case 79: case 83:
                            case 84: case 87: case 88: case 90: case 93: case 94:
                            case 101: case 110:
                                p += 4;
                                break;
                            case 13:
                                p += 5;
                                break;
                            case 14: case 25: case 35: case 39: case 61: case 70:
                            case 76: case 95: case 97: case 100: case 107: case 108:
                            case 131:
                                p += 6;
                                break;
                            case 36: case 57: case 59: case 60: case 64: case 67:
                            case 80: case 81: case 82: case 99: case 103: case 115:
                            case 130:
                                p += 8;
                                break;
                            case 55: case 104: case 106: case 122: case 132:
                                p += 10;
                                break;
                            case 78:
                                p += 12;
                                break;
                            case 63: case 112:
                                p += 14;
                                break;
                            case 114:
                                p += 16;
                                break;
                            case 113:
                                p += 44;
                                break;
                            // no operands
                            case 102: case 105: case 109: case 116: case 117: case 118:
                            case 119: case 121: case 126: case 128: case 138: case 140:
                            case 141:
                                break;
                            default:
                                break;
                        }
                    }
                }

                globalIdx++;
            }
        }
        // The trailing sentinel gives the last entry an end offset for scriptEndOffsets.
        entryOffsets[entryCount] = p;

        scriptTimersPaused = false;
    }

    /**
     * Releases any actor from a previous setup first, so it receives event 23 before being
     * replaced, then gives the entry fresh counters.
     */
    private static void setupEntry(int entryIndex, boolean startActive) {
        releaseEntry(entryIndex);

        entryEnabled[entryIndex] = true;
        entryFrameCounters[entryIndex] = -1;
        lastBlockOffsets[entryIndex] = -1;
        // Starts at the next entry's start offset, which is the end of this entry's bytes.
        scriptEndOffsets[entryIndex] = entryOffsets[entryIndex + 1];
        entryStepX[entryIndex] = 0;
        entryStepY[entryIndex] = 0;

        int p = entryOffsets[entryIndex];

        // Skips the type and flags bytes, so p points at the id for types 2 and 3 and at the
        // instruction count otherwise.
        p += 2;

        short gfxIndex;
        switch (entryStepMode[entryIndex]) {
            case 2:
                int lo3 = code[p] & 0xFF;
                int hi3 = code[p + 1] & 0xFF;
                gfxIndex = (short)((hi3 << 8) | lo3);
                p += 2;

                Actor actor = Actor.findById(gfxIndex);
                if (actor != null) {
                    entryActors[entryIndex] = actor;
                    // Only types 0, 1, 2, 3, 5, 6 and 7 receive event 22; actors of other types
                    // are bound without it.
                    if (actor.type == 0 || actor.type == 3 ||
                        actor.type == 1 || actor.type == 2 ||
                        actor.type == 5 || actor.type == 6 ||
                        actor.type == 7) {
                        actor.handleEvent(22, -1);
                    }
                }
                break;
            case 3:
                int lo = code[p] & 0xFF;
                int hi = code[p + 1] & 0xFF;
                gfxIndex = (short)((hi << 8) | lo);
                p += 2;

                // Type 3 does not bind an existing actor; it passes Actor.createFromData a message
                // carrying the entry index and the id.
                int[] msg = {2, entryIndex, 0, 0, 0, gfxIndex};
                Actor.createFromData(msg);
                break;
        }

        // Skips the 16-bit instruction count, which every type has at this position.
        p += 2;

        nextBlockOffsets[entryIndex] = p;

        if (startActive) {
            actorFlags[entryIndex] |= 0x02;
        } else {
            actorFlags[entryIndex] &= ~0x02;
        }
    }

    /**
     * Marks the entry inactive and clears both actor slots; an entry with no bound actor only has
     * its fields cleared.
     */
    private static void releaseEntry(int entryIndex) {
        entryEnabled[entryIndex] = false;

        Actor actor = entryActors[entryIndex];
        if (actor != null) {
            actor.handleEvent(23, -1);
            // Kind 5 actors also have their action reset to 0.
            if (actor.type == 5) {
                actor.setAction(0, false);
            }
        }

        entryActors[entryIndex] = null;
        entryTargets[entryIndex] = null;
    }

    /**
     * Returns false and changes nothing when no block has this id.
     */
    static boolean activateBlock(int blockId) {
        int foundIndex = -1;
        for (int i = 0; i < blockCount; i++) {
            if (blockIds[i] == blockId) {
                foundIndex = i;
                break;
            }
        }
        if (foundIndex < 0) {
            return false;
        }

        // In mode 2, the current block's entries are released and setState(3) runs before
        // setState(2).
        if (gameMode == 2) {
            deactivateBlock();
        }

        int savedBlockIndex = foundIndex;

        setState(2);

        skipAllowed = false;
        pendingStep = null;
        cameraTarget3 = null;

        // With block sizes {3, 2, 4} and foundIndex 2, offset becomes 5, so entries 5 to 8 are set
        // up.
        int offset = 0;
        for (int i = 0; i < savedBlockIndex; i++) {
            offset += blockSizes[i];
        }

        activeStart = offset;
        activeCount = blockSizes[savedBlockIndex];

        for (int i = 0; i < activeCount; i++) {
            // Every entry starts with bit 0x02 cleared.
            setupEntry(activeStart + i, false);
        }

        return true;
    }

    /**
     * Re-runs setupEntry on every entry of the block with the given enable bit, leaving
     * activeStart, activeCount and the state untouched; an unknown id does nothing.
     */
    private static void setBlockEnabled(int blockId, boolean enable) {
        int foundIndex = -1;
        for (int i = 0; i < blockCount; i++) {
            if (blockIds[i] == blockId) {
                foundIndex = i;
                break;
            }
        }
        if (foundIndex < 0) {
            return;
        }

        boolean savedEnable = enable;
        int savedBlockIndex = foundIndex;

        int offset = 0;
        for (int i = 0; i < savedBlockIndex; i++) {
            offset += blockSizes[i];
        }

        for (int i = 0; i < blockSizes[savedBlockIndex]; i++) {
            setupEntry(offset + i, savedEnable);
        }
    }

    /**
     * Releases only the range recorded by the last activateBlock; activeStart and activeCount keep
     * their values.
     */
    private static void deactivateBlock() {
        for (int i = 0; i < activeCount; i++) {
            releaseEntry(activeStart + i);
        }
        setState(3);
    }
    
/**
 * Steps byte scripts for a set of entries, one timed block at a time. All entries share one static
 * code array and each keeps its own offsets, frame counter and flags. When an entry's counter
 * reaches the wait stored in its current block, stepScript runs that block's instructions. These
 * act on the camera sprite or on the entry's two actors, or pass the arguments on to
 * executeCommand or setObjectAnimation with -1 in the unused slots. Between blocks an optional
 * per-frame x/y step moves the camera or an actor toward the position named by the next block's
 * first instruction. stepGroup steps a contiguous range of entries and reports when all have
 * finished, while dispatchActors steps every other active entry and passes finished ones to
 * setupEntry or releaseEntry.
 */

    // Runs the script of one entry; arguments are little-endian 16/32-bit values.
    // Returns true once the entry has no more script to run.
    private static boolean stepScript(int index) {
        // A finished entry returns true on every later call without touching any state, so callers
        // may poll it repeatedly.
        if (nextBlockOffsets[index] == -1) return true;

        // The counter moves before the compare, so a block whose wait is one above the current
        // count fires on this same call.
        if (!scriptTimersPaused) entryFrameCounters[index]++;
        // Each block starts with this 2-byte wait, then a 1-byte instruction count, then that many
        // instructions, each an opcode byte followed by its own arguments.
        short waitTime = (short)((code[nextBlockOffsets[index] + 1] & 0xFF) << 8 | (code[nextBlockOffsets[index]] & 0xFF));

        // Exact equality, not greater-or-equal: the block fires only on the call where the counter
        // lands on the wait.
        if (entryFrameCounters[index] == waitTime) {
            int pos = nextBlockOffsets[index] + 2;
            // The count is unsigned, 0 to 255; a count of 0 runs nothing but still moves the entry
            // on to the next block.
            int count = code[pos++] & 0xFF;
            for (int k = 0; k < count; k++) {
                int opcode;
                // Every case must advance pos by exactly its argument size, even when it does
                // nothing, because the next opcode is read at pos. An opcode with no case here
                // consumes no argument bytes, so its arguments would then be read as opcodes.
                switch (opcode = code[pos++] & 0xFF) {
                    case 11: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // The arguments were read before this check, so pos still moves past them
                        // when gameMode is not 2 and the move is skipped.
                        if (gameMode == 2) {
                            // Places sprite 0 at the raw coordinates, then copies the position the
                            // sprite stored back into camera in fixed point rather than using the
                            // arguments directly.
                            Sprite.setLayerOrigin(0, arg1, arg2);
                            camera.x = Sprite.layerInfo[0][12] << 8;
                            camera.y = Sprite.getLayerOffsetY(0) << 8;
                            cameraTarget3 = null;
                        }
                        break;
                    }
                    case 12: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        if (gameMode == 2) {
                            // Centers the view on the point: with screenWidth2 of 240, an x of 200
                            // places the sprite at 80.
                            Sprite.setLayerOrigin(0, arg1 - screenWidth2 / 2, arg2 - screenHeight2 / 2);
                            camera.x = Sprite.layerInfo[0][12] << 8;
                            camera.y = Sprite.getLayerOffsetY(0) << 8;
                            cameraTarget3 = null;
                        }
                        break;
                    }
                    case 13: {
                        // Opcode 13 only skips its 5 argument bytes (one byte, then two words) and
                        // does nothing else.
                        pos++;
                        pos += 2;
                        pos += 2;
                        break;
                    }
                    case 14: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        if (gameMode == 2) {
                            int targetX, targetY;
                            // An id of 0 offsets from the camera's current position. Any other id
                            // looks up the actor and centers on it: an actor at x 25600 (100
                            // pixels) with screenWidth2 of 200 gives 0, and arg2 of 16 then places
                            // the sprite at 16.
                            if (arg1 == 0) {
                                targetX = Sprite.layerInfo[0][12];
                                targetY = Sprite.getLayerOffsetY(0);
                            } else {
                                Actor target = Actor.findById(arg1);
                                targetX = (int)(target.x >> 8) - screenWidth2 / 2;
                                targetY = (int)(target.y >> 8) - screenHeight2 / 2;
                            }
                            Sprite.setLayerOrigin(0, targetX + arg2, targetY + arg3);
                            camera.x = Sprite.layerInfo[0][12] << 8;
                            camera.y = Sprite.getLayerOffsetY(0) << 8;
                            cameraTarget3 = null;
                        }
                        break;
                    }
                    case 21: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Positions are kept shifted left by 8, so an argument of 10 becomes 2560.
                        entryActors[index].x = arg1 << 8;
                        entryActors[index].y = arg2 << 8;
                        break;
                    }
                    case 22: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // The animation id is also stored in animation, and playActorSound is
                        // called after both are set.
                        entryActors[index].sprite.setAnimation(arg1, -1);
                        entryActors[index].animation = arg1;
                        playActorSound(entryActors[index]);
                        break;
                    }
                    case 23: {
                        // Built little-endian from four bytes into a full int, so unlike the
                        // 16-bit arguments it is not narrowed to a short.
                        int mask = ((code[pos + 3] & 0xFF) << 24) | ((code[pos + 2] & 0xFF) << 16) | ((code[pos + 1] & 0xFF) << 8) | (code[pos] & 0xFF);
                        pos += 4;
                        // Only the first matching test applies: 0x800000 takes precedence over bit
                        // 0, bit 0 over bit 1, and flags changes only when none of those three
                        // bits is set. Example: a mask of 3 sets mirrored but leaves alerted as it
                        // was; a mask of 4 is ORed into flags.
                        if ((mask & 0x800000) != 0) entryActors[index].active2 = true;
                        else if ((mask & 1) != 0) entryActors[index].mirrored = true;
                        else if ((mask & 2) != 0) entryActors[index].alerted = true;
                        else entryActors[index].flags |= mask;
                        break;
                    }
                    case 24: {
                        int mask = ((code[pos + 3] & 0xFF) << 24) | ((code[pos + 2] & 0xFF) << 16) | ((code[pos + 1] & 0xFF) << 8) | (code[pos] & 0xFF);
                        pos += 4;
                        // Same precedence as opcode 23; in the generic case every bit of the mask
                        // is cleared from flags.
                        if ((mask & 0x800000) != 0) entryActors[index].active2 = false;
                        else if ((mask & 1) != 0) entryActors[index].mirrored = false;
                        else if ((mask & 2) != 0) entryActors[index].alerted = false;
                        else entryActors[index].flags &= ~mask;
                        break;
                    }
                    case 25: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        int x1, y1;
                        // An id of 0 offsets from the actor's own position, otherwise from the
                        // looked-up actor's position. The offsets are shifted into fixed point
                        // before adding, so arg2 of 8 moves 2048 units.
                        if (arg1 == 0) {
                            x1 = entryActors[index].x;
                            y1 = entryActors[index].y;
                        } else {
                            Actor target = Actor.findById(arg1);
                            x1 = target.x;
                            y1 = target.y;
                        }
                        entryActors[index].x = x1 + (arg2 << 8);
                        entryActors[index].y = y1 + (arg3 << 8);
                        break;
                    }
                    case 31: {
                        // Opcode 31 skips two words without acting.
                        pos += 2;
                        pos += 2;
                        break;
                    }
                    case 32: {
                        // Opcode 32 skips one word without acting.
                        pos += 2;
                        break;
                    }
                    case 34: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Unused trailing parameters of setObjectAnimation get -1; opcodes 34 to 36
                        // differ only in how many real arguments they supply.
                        setObjectAnimation(arg1, arg2, -1, -1);
                        break;
                    }
                    case 35: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        setObjectAnimation(arg1, arg2, arg3, -1);
                        break;
                    }
                    case 36: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        setObjectAnimation(arg1, arg2, arg3, arg4);
                        break;
                    }
                    case 37: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Opcodes 37 to 39 take the command id from the script itself; most later
                        // opcodes fix the command id in code and pass only their arguments.
                        executeCommand(arg1, -1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 38: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(arg1, arg2, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 39: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(arg1, arg2, arg3, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 41: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Same fixed-point conversion as opcode 21, applied to the entryTargets
                        // actor.
                        entryTargets[index].x = arg1 << 8;
                        entryTargets[index].y = arg2 << 8;
                        break;
                    }
                    case 42: {
                        // This opcode's animation id is a single unsigned byte rather than a word,
                        // so only one argument byte is consumed.
                        int value = code[pos++] & 0xFF;
                        // Unlike opcode 22, this leaves animation unchanged and does not call
                        // playActorSound.
                        entryTargets[index].sprite.setAnimation((int)value, -1);
                        break;
                    }
                    case 43: {
                        int mask = ((code[pos + 3] & 0xFF) << 24) | ((code[pos + 2] & 0xFF) << 16) | ((code[pos + 1] & 0xFF) << 8) | (code[pos] & 0xFF);
                        pos += 4;
                        // Same first-match rules as opcode 23, applied to the entryTargets actor.
                        if ((mask & 0x800000) != 0) entryTargets[index].active2 = true;
                        else if ((mask & 1) != 0) entryTargets[index].mirrored = true;
                        else if ((mask & 2) != 0) entryTargets[index].alerted = true;
                        else entryTargets[index].flags |= mask;
                        break;
                    }
                    case 44: {
                        int mask = ((code[pos + 3] & 0xFF) << 24) | ((code[pos + 2] & 0xFF) << 16) | ((code[pos + 1] & 0xFF) << 8) | (code[pos] & 0xFF);
                        pos += 4;
                        if ((mask & 0x800000) != 0) entryTargets[index].active2 = false;
                        else if ((mask & 1) != 0) entryTargets[index].mirrored = false;
                        else if ((mask & 2) != 0) entryTargets[index].alerted = false;
                        else entryTargets[index].flags &= ~mask;
                        break;
                    }
                    case 50: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // From here most opcodes are thin wrappers: each reads a fixed number of
                        // words and forwards them under a fixed command id, with -1 in the
                        // remaining slots.
                        executeCommand(100, arg1, arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 51: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(104, arg1, arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 52: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(105, arg1, arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 53: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(103, arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 54: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(106, arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 55: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg5 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Arguments are not passed in read order: words 1 and 2 go to command 104,
                        // words 4 and 5 to command 105, and word 3 to command 106, which runs
                        // last.
                        executeCommand(104, arg1, arg2, -1, -1, -1, -1, -1, -1);
                        executeCommand(105, arg4, arg5, -1, -1, -1, -1, -1, -1);
                        executeCommand(106, arg3, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 56: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(107, arg1, arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 57: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Acts only when conditionResult is true, and the command id comes from the
                        // first word; all four words are consumed either way.
                        if (conditionResult) executeCommand(arg1, arg2, arg3, arg4, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 58: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(109, arg1, arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 59: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // The opposite guard to opcode 57: acts only when conditionResult is false,
                        // under the fixed command 110.
                        if (!conditionResult) executeCommand(110, arg1, arg2, arg3, arg4, -1, -1, -1, -1);
                        break;
                    }
                    case 60: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(111, arg1, arg2, arg3, arg4, -1, -1, -1, -1);
                        break;
                    }
                    case 61: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(112, arg1, arg2, arg3, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 62: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(113, arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 63: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg5 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg6 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg7 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Seven words, the most of any wrapper except opcode 114, which fills all
                        // eight slots.
                        executeCommand(116, arg1, arg2, arg3, arg4, arg5, arg6, arg7, -1);
                        break;
                    }
                    case 64: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Same as opcode 57 without the conditionResult guard: the first word is
                        // the command id.
                        executeCommand(arg1, arg2, arg3, arg4, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 65: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(118, arg1, arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 66: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(119, arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 67: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(123, arg1, arg2, arg3, arg4, -1, -1, -1, -1);
                        break;
                    }
                    case 68: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(124, arg1, arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 69: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(126, arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 70: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(127, arg1, arg2, arg3, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 71: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(129, arg1, arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 72: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(132, arg1, arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 73: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(133, arg1, arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 74: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(136, arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 75: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(137, arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 76: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(138, arg1, arg2, arg3, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 77: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(139, arg1, arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 78: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg5 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg6 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Six words feed two commands, three each, with 140 running before 141.
                        executeCommand(140, arg1, arg2, arg3, -1, -1, -1, -1, -1);
                        executeCommand(141, arg4, arg5, arg6, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 79: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(142, arg1, arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 80: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(143, arg1, arg2, arg3, arg4, -1, -1, -1, -1);
                        break;
                    }
                    case 81: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(144, arg1, arg2, arg3, arg4, -1, -1, -1, -1);
                        break;
                    }
                    case 82: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(145, arg1, arg2, arg3, arg4, -1, -1, -1, -1);
                        break;
                    }
                    case 83: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(146, arg1, arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 84: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(147, arg1, arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 85: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(148, arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 86: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(149, arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 87: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(150, arg1, arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 88: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(152, arg1, arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 89: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(153, arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 90: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(154, arg1, arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 91: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(155, arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 92: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(156, arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 93: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(157, arg1, arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 94: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(158, arg1, arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 95: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Gated on isStageUnlocked of the first word, which is also passed on as
                        // the command's first parameter.
                        if (isStageUnlocked(arg1)) executeCommand(159, arg1, arg2, arg3, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 96: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(160, arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 97: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Gated on isItemAvailable of the first word in the same way.
                        if (isItemAvailable(arg1)) executeCommand(161, arg1, arg2, arg3, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 98: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(162, arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 99: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(163, arg1, arg2, arg3, arg4, -1, -1, -1, -1);
                        break;
                    }
                    case 100: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(164, arg1, arg2, arg3, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 101: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(165, arg1, arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 102: {
                        // Takes no arguments; opcodes 102, 105, 109, 117, 121, 128 and 141
                        // likewise consume only their opcode byte.
                        executeCommand(166, -1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 103: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(167, arg1, arg2, arg3, arg4, -1, -1, -1, -1);
                        break;
                    }
                    case 104: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg5 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(131, arg1, arg2, arg3, arg4, arg5, -1, -1, -1);
                        break;
                    }
                    case 105: {
                        executeCommand(168, -1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 106: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg5 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(169, arg1, arg2, arg3, arg4, arg5, -1, -1, -1);
                        break;
                    }
                    case 107: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(170, arg1, arg2, arg3, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 108: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(171, arg1, arg2, arg3, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 109: {
                        executeCommand(172, -1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 110: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(175, arg1, arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 111: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(176, arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 112:
                    case 113: {
                        // Opcode 112 carries 5 ids and 113 carries 20, each a signed word,
                        // followed by two shared arguments; 112 therefore consumes 14 argument
                        // bytes and 113 consumes 44.
                        int length = 5;
                        if (opcode == 113) length = 20;
                        int[] ids = new int[length];
                        for (int j = 0; j < length; j++) {
                            ids[j] = (int)((short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF)));
                            pos += 2;
                        }
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        for (int j = 0; j < length; j++) {
                            // Ids of zero or below are skipped, so unused list slots can hold 0 or
                            // a negative value.
                            if (ids[j] > 0) setObjectAnimation(ids[j], arg1, arg2, -1);
                        }
                        break;
                    }
                    case 114: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg5 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg6 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg7 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg8 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // The only opcode that fills all eight executeCommand parameters.
                        executeCommand(179, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
                        break;
                    }
                    case 115: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(181, arg1, arg2, arg3, arg4, -1, -1, -1, -1);
                        break;
                    }
                    case 116: {
                        // Opcode 116 has no arguments and only clears this stat.
                        camera2.params[13] = 0;
                        break;
                    }
                    case 117: {
                        executeCommand(184, -1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 119: {
                        // Opcode 119 has no arguments.
                        clearSlots();
                        break;
                    }
                    case 120: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(206, arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 121: {
                        executeCommand(189, -1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 122: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg5 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(196, arg1, arg2, arg3, arg4, arg5, -1, -1, -1);
                        break;
                    }
                    case 123: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        camera2.params[13] = 0;
                        // Runs in this order: the stat is cleared, slot 3 is set with the
                        // argument, then startSlotZero is called.
                        setSlot(3, 100, 100, 0, arg1);
                        startSlotZero(4, 0, 0);
                        break;
                    }
                    case 125: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Turns and mirrors the argument around 90, then rescales from 360 steps
                        // to 256: 0 gives 64, 45 gives 32, 90 gives 0 and -90 gives 128. Java
                        // integer division truncates toward zero, so 180 gives -64.
                        angleSeed = ((180 - (arg1 + 90)) << 8) / 360;
                        // Called after angleSeed is written, so the new value is already set when
                        // it runs.
                        buildShadowMap();
                        break;
                    }
                    case 127: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(197, arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 128: {
                        executeCommand(198, -1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 129: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(199, arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 130: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(200, arg1, arg2, arg3, arg4, -1, -1, -1, -1);
                        break;
                    }
                    case 131: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(201, arg1, arg2, arg3, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 132: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg5 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(202, arg1, arg2, arg3, arg4, arg5, -1, -1, -1);
                        break;
                    }
                    case 133: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(203, arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 134: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // activateBlock runs only when isCounterAtTarget returns true; the word
                        // is consumed either way.
                        if (isCounterAtTarget()) activateBlock(arg1);
                        break;
                    }
                    case 135: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Same pattern, gated on isFirstAttempt.
                        if (isFirstAttempt()) activateBlock(arg1);
                        break;
                    }
                    case 136: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(204, arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 137: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(205, arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 138: {
                        // Walks the whole Actor list from Actor.head and sets type to -1 on every
                        // actor whose type is 16 and whose actorId is -5; no arguments are read.
                        Actor actor = Actor.head;
                        while (actor != null) {
                            if (actor.type == 16 && actor.actorId == -5) actor.type = -1;
                            actor = actor.next;
                        }
                        break;
                    }
                    case 139: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Scales from a 320-wide reference to the real screen width, multiplying
                        // before dividing to keep precision: 160 on a 640-wide screen gives 320.
                        animPhase = arg1 * Screen.screenWidth / 320;
                        break;
                    }
                    case 140: {
                        // Fixed values -100 and 1 are passed; the opcode itself has no arguments.
                        addSlotProgress(-100, 1);
                        break;
                    }
                    case 141: {
                        executeCommand(207, -1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 142: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(188, arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                }
            }
            // The step is cleared before it is recomputed, so if the next block does not start
            // with a recognised move instruction, the entry stays still until that block fires.
            entryStepX[index] = 0;
            entryStepY[index] = 0;

            // Saved before nextBlockOffsets moves on, so it still names the block that just ran.
            lastBlockOffsets[index] = nextBlockOffsets[index];

            // pos now sits just past the last instruction. If it has reached the end bound there
            // is no next block; this call still returns false, and the next call reports
            // completion through the -1 check.
            if (pos >= scriptEndOffsets[index]) {
                nextBlockOffsets[index] = -1;
            } else {
                // Otherwise the next block's header starts exactly where this block's instructions
                // ended.
                nextBlockOffsets[index] = pos;

                // The step spans the frames left until the next block fires: that block's wait
                // minus the current counter. Example: a next wait of 120 with the counter at 100
                // leaves 20, which is passed as 20 << 8 = 5120.
                int pendingStep = entryFrameCounters[index];
                // Here arg1 is the next block's wait word, not an instruction argument.
                short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                // Only the next block's first instruction is examined: pos+2 holds its count,
                // pos+3 its opcode, and that opcode's arguments start at pos+4.
                switch (entryStepMode[index]) {
                    case 1: {
                        // When the next block starts with opcode 11, the x distance is the target
                        // minus sprite 0's current x. Java precedence applies the shift to the
                        // whole difference, and MathUtil.angleOf combines that distance with the
                        // shifted frame count to give the step.
                        if (code[pos + 3] == 11) {
                            short arg2 = (short)((code[pos + 4 + 1] & 0xFF) << 8 | (code[pos + 4] & 0xFF));
                            short arg3 = (short)((code[pos + 6 + 1] & 0xFF) << 8 | (code[pos + 6] & 0xFF));
                            entryStepX[index] = MathUtil.angleOf(arg2 - Sprite.layerInfo[0][12] << 8, arg1 - pendingStep << 8);
                            entryStepY[index] = MathUtil.angleOf(arg3 - Sprite.getLayerOffsetY(0) << 8, arg1 - pendingStep << 8);
                        } else if (code[pos + 3] == 14) {

                            short arg2 = (short)((code[pos + 4 + 1] & 0xFF) << 8 | (code[pos + 4] & 0xFF));
                            short arg3 = (short)((code[pos + 6 + 1] & 0xFF) << 8 | (code[pos + 6] & 0xFF));
                            short arg4 = (short)((code[pos + 8 + 1] & 0xFF) << 8 | (code[pos + 8] & 0xFF));
                            int tx, ty;
                            // Repeats opcode 14's target choice: id 0 uses the camera's current
                            // position, any other id the actor's centered position, and then the
                            // two offsets are added.
                            if (arg2 == 0) {
                                tx = Sprite.layerInfo[0][12];
                                ty = Sprite.getLayerOffsetY(0);
                            } else {
                                Actor target = Actor.findById(arg2);
                                tx = (target.x >> 8) - screenWidth2 / 2;
                                ty = (target.y >> 8) - screenHeight2 / 2;
                            }
                            entryStepX[index] = MathUtil.angleOf(tx + arg3 - Sprite.layerInfo[0][12] << 8, arg1 - pendingStep << 8);
                            entryStepY[index] = MathUtil.angleOf(ty + arg4 - Sprite.getLayerOffsetY(0) << 8, arg1 - pendingStep << 8);
                        } else if (code[pos + 3] == 12) {
                            // Uses opcode 12's centered target, so half the screen is subtracted
                            // before the target is compared with the sprite's position.
                            int arg2 = (short)((code[pos + 4 + 1] & 0xFF) << 8 | (code[pos + 4] & 0xFF)) - screenWidth2 / 2;
                            int arg3 = (short)((code[pos + 6 + 1] & 0xFF) << 8 | (code[pos + 6] & 0xFF)) - screenHeight2 / 2;
                            entryStepX[index] = MathUtil.angleOf(arg2 - Sprite.layerInfo[0][12] << 8, arg1 - pendingStep << 8);
                            entryStepY[index] = MathUtil.angleOf(arg3 - Sprite.getLayerOffsetY(0) << 8, arg1 - pendingStep << 8);
                        }
                        break;
                    }
                    case 2: {
                        // Steps for entryActors use MathUtil.difference between the
                        // fixed-point target and the actor's current position, instead of a plain
                        // subtraction.
                        if (code[pos + 3] == 21) {
                            short arg2 = (short)((code[pos + 4 + 1] & 0xFF) << 8 | (code[pos + 4] & 0xFF));
                            short arg3 = (short)((code[pos + 6 + 1] & 0xFF) << 8 | (code[pos + 6] & 0xFF));
                            entryStepX[index] = MathUtil.angleOf(MathUtil.difference(arg2 << 8, entryActors[index].x), arg1 - pendingStep << 8);
                            entryStepY[index] = MathUtil.angleOf(MathUtil.difference(arg3 << 8, entryActors[index].y), arg1 - pendingStep << 8);
                        } else if (code[pos + 3] == 25) {
                            short arg2 = (short)((code[pos + 4 + 1] & 0xFF) << 8 | (code[pos + 4] & 0xFF));
                            short arg3 = (short)((code[pos + 6 + 1] & 0xFF) << 8 | (code[pos + 6] & 0xFF));
                            short arg4 = (short)((code[pos + 8 + 1] & 0xFF) << 8 | (code[pos + 8] & 0xFF));
                            int x1, y1;
                            // Repeats opcode 25's target: the actor itself or the looked-up actor,
                            // plus the offsets in fixed point.
                            if (arg2 == 0) {
                                x1 = entryActors[index].x;
                                y1 = entryActors[index].y;
                            } else {
                                Actor target = Actor.findById(arg2);
                                x1 = target.x;
                                y1 = target.y;
                            }
                            entryStepX[index] = MathUtil.angleOf(MathUtil.difference(x1 + (arg3 << 8), entryActors[index].x), arg1 - pendingStep << 8);
                            entryStepY[index] = MathUtil.angleOf(MathUtil.difference(y1 + (arg4 << 8), entryActors[index].y), arg1 - pendingStep << 8);
                        }
                        break;
                    }
                    case 3: {
                        // For entryTargets only opcode 41 is recognised as a move at the start of
                        // the next block.
                        if (code[pos + 3] == 41) {
                            short arg2 = (short)((code[pos + 4 + 1] & 0xFF) << 8 | (code[pos + 4] & 0xFF));
                            short arg3 = (short)((code[pos + 6 + 1] & 0xFF) << 8 | (code[pos + 6] & 0xFF));
                            entryStepX[index] = MathUtil.angleOf(MathUtil.difference(arg2 << 8, entryTargets[index].x), arg1 - pendingStep << 8);
                            entryStepY[index] = MathUtil.angleOf(MathUtil.difference(arg3 << 8, entryTargets[index].y), arg1 - pendingStep << 8);
                        }
                        break;
                    }
                    // Type 111 sets no step: it passes the word at pos, the same bytes as the next
                    // block's wait, to command 176 each time a block finishes.
                    case 111: {
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        executeCommand(176, arg2, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                }
            }
        } else if ((actorFlags[index] & 0x1) != 0) {
            // Between blocks, with bit 0 set, the stored step is applied once per call; on the
            // call where a block fires, this branch does not run.
            switch (entryStepMode[index]) {
                case 1: {
                    // Each call starts from sprite 0's whole-pixel position, writes the moved
                    // position through Sprite.setLayerOrigin, then reloads camera from the sprite, so
                    // camera carries no fractional part from one call to the next.
                    camera.x = (Sprite.layerInfo[0][12] << 8) + entryStepX[index];
                    camera.y = (Sprite.getLayerOffsetY(0) << 8) + entryStepY[index];
                    Sprite.setLayerOrigin(0, camera.x >> 8, camera.y >> 8);
                    camera.x = Sprite.layerInfo[0][12] << 8;
                    camera.y = Sprite.getLayerOffsetY(0) << 8;
                    break;
                }
                case 2: {
                    entryActors[index].x += entryStepX[index];
                    entryActors[index].y += entryStepY[index];
                    // Only the type 2 actor has updateTile called after both coordinates change;
                    // the type 3 actor moves without it.
                    entryActors[index].updateTile();
                    break;
                }
                case 3: {
                    entryTargets[index].x += entryStepX[index];
                    entryTargets[index].y += entryStepY[index];
                    break;
                }
            }
        }

        // Still running, including the call on which the final block ran.
        return false;
    }

    /**
     * Steps every entry in the group range once and returns true only when all have finished, or
     * at once for an empty range. The &= on booleans always evaluates stepScript, so every entry
     * still advances even after one reports it is unfinished.
     */
    private static boolean stepGroup() {
        boolean allDone = true;
        for (int i = 0; i < activeCount; i++) {
            // Group entries are stepped whatever their entryEnabled value.
            int index = activeStart + i;
            allDone &= stepScript(index);
        }
        return allDone;
    }

    /**
     * Steps each active entry outside the group range, then hands on every entry whose script
     * reported finished.
     */
    private static void dispatchActors() {
        for (int index = 0; index < entryCount; index++) {
            if (!entryEnabled[index]) continue;
            // Entries in the group range are left to stepGroup, so a pass that calls both methods
            // steps each entry once.
            if (index >= activeStart && index < activeStart + activeCount) continue;
            // A true result comes one call after the last block ran, because running that block
            // only sets the offset to -1.
            boolean stepped = stepScript(index);
            if (stepped) {
                // Flag bit 1 sends the finished entry back through setupEntry with true; without
                // it, releaseEntry is called.
                if ((actorFlags[index] & 0x2) != 0) {
                    setupEntry(index, true);
                } else {
                    releaseEntry(index);
                }
            }
        }
    }
    
/*
 * Holds the game's global world state in static fields and interprets the script commands that
 * change it. executeCommand is the single entry point: each command reads or writes the shared
 * fields (dialog text, menus, inventory rows, save bytes, timers and counters), moves or
 * reconfigures actors found by id, and usually ends by calling setWorldState to pick the mode that
 * runs next. Commands 103 to 106 build a boolean in condition from two operands, and commands 107
 * to 110 later branch on it, so scripts must issue them in that order. Some commands fill shared
 * buffers in steps: 123 and 124 build a menu, 126 and 127 build a list, and 179 then 181 build a
 * choice, so the later commands rely on the earlier ones having run.
 */
/*
 * Every member is static, so the whole world is a single shared state reached through the class
 * and never through instances. Several fields are public because other classes read or write them
 * directly, for example activeObject, activeTargetId and hintTimer.
 */

    // Runs one script command; what the arguments mean depends on the command.
    static void executeCommand(int command, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8) {
        // Dispatches on the command number. Cases that end in break fall out of the switch and do
        // nothing more, and cases that end in return have finished their work, so a command whose
        // precondition fails, such as a missing actor, does nothing. Nested calls from 108, 110,
        // 166, 171, 175, 181 and 207 re-enter this method with the missing arguments set to -1.
        switch (command) {
            case 10:
            case 11:
            case 12:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 30:
            case 31:
                // The command number is passed on as the animation id, so command 20 sets
                // animation 20 on actor arg1, and the -1 values are passed as the extra arguments.
                setObjectAnimation(arg1, command, -1, -1);
                break;
            // arg1 picks how arg2 is run: 0 jumps to the script, 1 and 2 call it with the flag
            // false or true. Any other mode does nothing.
            case 100:
                if (arg1 == 0) {
                    activateBlock(arg2);
                    return;
                }
                if (arg1 == 1) {
                    setBlockEnabled(arg2, false);
                    return;
                }
                if (arg1 == 2) {
                    setBlockEnabled(arg2, true);
                    return;
                }
                break;
            case 101:
                {
                    // Only the first group whose id equals arg1 is handled. Worked example: sizes
                    // {3, 2, 4} and a match at group 2 give a start of 3 + 2 = 5, so slots 5 to 8
                    // are changed.
                    for (int group = 0; group < blockCount; group++) {
                        if (blockIds[group] != arg1) {
                            continue;
                        }
                        int start = 0;
                        for (int k = 0; k < group; k++) {
                            start += blockSizes[k];
                        }
                        // Stored in shared fields instead of locals, so the last group handled
                        // stays visible to other code after the command ends.
                        activeStart = start;
                        activeCount = blockSizes[group];
                        for (int k = 0; k < activeCount; k++) {
                            // arg2 picks the action for every slot in the group: 0 resets it, 1
                            // disables it, 2 enables it; any other value leaves the slots
                            // unchanged.
                            switch (arg2) {
                                case 0:
                                    releaseEntry(activeStart + k);
                                    break;
                                case 1:
                                    entryEnabled[activeStart + k] = false;
                                    break;
                                case 2:
                                    entryEnabled[activeStart + k] = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    return;
                }
            case 102:
                {
                    for (int group = 0; group < blockCount; group++) {
                        if (blockIds[group] != arg1) {
                            continue;
                        }
                        int start = 0;
                        for (int k = 0; k < group; k++) {
                            start += blockSizes[k];
                        }
                        for (int k = 0; k < blockSizes[group]; k++) {
                            // Clears only the bit with value 2 and keeps the other flag bits, for
                            // example 7 becomes 5.
                            actorFlags[start + k] &= ~2;
                        }
                        break;
                    }
                    return;
                }
            case 103:
                // 0: plain test, 1: chain with AND, 2: only set when true
                switch (arg1) {
                    case 0:
                        conditionResult = false;
                        condChained = false;
                        condNegated = false;
                        break;
                    case 1:
                        conditionResult = true;
                        condChained = false;
                        condNegated = true;
                        break;
                    case 2:
                        // Because mode 2 starts false and 106 only ever sets it to true, any
                        // number of comparisons in this mode act as an OR.
                        conditionResult = false;
                        condChained = true;
                        condNegated = false;
                        break;
                    default:
                        break;
                }
                return;
            case 104:
                // Values 0 and 1 load themselves as a literal, 2 loads arg2, 3 loads the current
                // condition as 0 or 1, 4 loads the save byte at arg2 and 5 loads the variable at
                // arg2. Other modes leave the operand unchanged.
                if (arg1 < 2) {
                    operandA = arg1;
                    return;
                }
                if (arg1 == 2) {
                    operandA = arg2;
                    return;
                }
                if (arg1 == 3) {
                    operandA = conditionResult ? 1 : 0;
                    return;
                }
                if (arg1 == 4) {
                    operandA = saveData[arg2];
                    return;
                }
                if (arg1 == 5) {
                    operandA = scriptVars[arg2];
                    return;
                }
                break;
            case 105:
                // Same source modes as command 104, but for the right side of the comparison.
                if (arg1 < 2) {
                    operandB = arg1;
                    return;
                }
                if (arg1 == 2) {
                    operandB = arg2;
                    return;
                }
                if (arg1 == 3) {
                    operandB = conditionResult ? 1 : 0;
                    return;
                }
                if (arg1 == 4) {
                    operandB = saveData[arg2];
                    return;
                }
                if (arg1 == 5) {
                    operandB = scriptVars[arg2];
                    return;
                }
                break;
            case 106:
                {
                    boolean result;
                    // arg1 picks the test: 0 equal, 1 not equal, 2 less, 3 greater, 4 greater or
                    // equal, 5 less or equal. An unknown test returns at once and leaves
                    // conditionResult unchanged.
                    switch (arg1) {
                        case 0:
                            result = operandA == operandB;
                            break;
                        case 1:
                            result = operandA != operandB;
                            break;
                        case 2:
                            result = operandA < operandB;
                            break;
                        case 3:
                            result = operandA > operandB;
                            break;
                        case 4:
                            result = operandA >= operandB;
                            break;
                        case 5:
                            result = operandA <= operandB;
                            break;
                        default:
                            return;
                    }
                    // In mode 2 a false result is ignored. Example: with comparisons false, true,
                    // false, conditionResult ends true.
                    if (condChained) {
                        if (result) {
                            conditionResult = true;
                        }
                        return;
                    }
                    // In AND mode conditionResult starts true from command 103, so one false
                    // comparison keeps it false for the rest of the chain.
                    if (condNegated) {
                        conditionResult = result && conditionResult;
                    } else {
                        conditionResult = result;
                    }
                    return;
                }
            case 107:
                // Same branch modes as command 100, taken only when the last condition is true;
                // mode values other than 0 to 2 fall through and do nothing.
                if (conditionResult) {
                    if (arg1 == 0) {
                        activateBlock(arg2);
                        return;
                    }
                    if (arg1 == 1) {
                        setBlockEnabled(arg2, false);
                        return;
                    }
                    if (arg1 == 2) {
                        setBlockEnabled(arg2, true);
                        return;
                    }
                }
                break;
            case 108:
                if (conditionResult) {
                    // Runs one nested command built from arg1 as the command and arg2 to arg4 as
                    // its first three arguments, so nested commands can use only three arguments.
                    executeCommand(arg1, arg2, arg3, arg4, -1, -1, -1, -1, -1);
                    return;
                }
                break;
            case 109:
                // Mirror of 107: branches only when the condition is false.
                if (!conditionResult) {
                    if (arg1 == 0) {
                        activateBlock(arg2);
                        return;
                    }
                    if (arg1 == 1) {
                        setBlockEnabled(arg2, false);
                        return;
                    }
                    if (arg1 == 2) {
                        setBlockEnabled(arg2, true);
                        return;
                    }
                }
                break;
            case 110:
                if (!conditionResult) {
                    executeCommand(arg1, arg2, arg3, arg4, -1, -1, -1, -1, -1);
                    return;
                }
                break;
            case 111:
            case 200:
                {
                    // Text id is 603 plus arg1 modulo 1000, so arg1 1205 shows text 808. Command
                    // 111 uses the normal box and 200 the alternate box position.
                    currentText = MathUtil.getText(603 + arg1 % 1000);
                    textLineCount = 3;
                    // Wraps to the box width minus 34 pixels of margin and keeps a private copy of
                    // the line breaks, starting playback at the first break with three lines
                    // visible.
                    short[] breaks = sprites[1].layoutText(currentText, Layout.boxWidth - 18 - 16);
                    dialogBreaks = new short[breaks.length];
                    System.arraycopy(breaks, 0, dialogBreaks, 0, breaks.length);
                    dialogLineTotal = dialogBreaks[0];
                    dialogFirstLine = 0;
                    int portraitX = 16;
                    int portraitY = Layout.boxY;
                    // arg5 is a vertical offset added to the arrow and portrait; command 181
                    // passes 30.
                    bannerOffset = arg5;
                    Actor speaker = null;
                    // arg3 is the speaker's actor id. Zero or below, or an id that is not found,
                    // gives a dialog with no portrait and an empty name.
                    if (arg3 > 0) {
                        speaker = Actor.findById(arg3);
                    }
                    if (command == 200) {
                        dialogAltPosition = true;
                        portraitY = Layout.boxYAlt;
                    } else {
                        dialogAltPosition = false;
                    }
                    // The arrow starts at the right edge of the box, 35 pixels below its top plus
                    // the offset; mode arg2 1 moves it to the left edge below.
                    cursor = new Sprite(sprites[4], Layout.boxX + Layout.boxWidth, Layout.boxY + 35 + bannerOffset);
                    cursor.setAnimation(0, -1);
                    speakerPortraitSprite = null;
                    speakerVariant = 0;
                    speakerPalette = 0;
                    dialogSpeakerName = "";
                    if (speaker != null) {
                        speakerType = speaker.type;
                        // Actors of type 2 take their portrait from the item sheets and all others
                        // from the character sheets, using the same sheet index.
                        if (speaker.type == 2) {
                            speakerPortraitSprite = new Sprite(Actor.itemSheets[speaker.sheet], 16, portraitY + bannerOffset);
                        } else {
                            speakerPortraitSprite = new Sprite(Actor.characterSheets[speaker.sheet], 16, portraitY + bannerOffset);
                        }
                        speakerSheet = speaker.sheet;
                        speakerVariant = speaker.variant;
                        if (speaker.type == 7 || speaker.type == 14) {
                            speakerPalette = speaker.params[5];
                        }
                        // Types 2, 7 and 14 take the name from params[0] and types 5 and 6 from
                        // params[5], each modulo 1000; other types keep the empty name.
                        switch (speaker.type) {
                            case 2:
                                dialogSpeakerName = MathUtil.getText(speaker.params[0] % 1000);
                                break;
                            case 5:
                                dialogSpeakerName = MathUtil.getText(speaker.params[5] % 1000);
                                break;
                            case 6:
                                dialogSpeakerName = MathUtil.getText(speaker.params[5] % 1000);
                                break;
                            case 7:
                                dialogSpeakerName = MathUtil.getText(speaker.params[0] % 1000);
                                break;
                            case 14:
                                dialogSpeakerName = MathUtil.getText(speaker.params[0] % 1000);
                                break;
                            default:
                                break;
                        }
                        // portrait on the right side, arrow moves to the left
                        if (arg2 == 1) {
                            // Transform 2 is applied so the portrait drawn at the right side faces
                            // the other way.
                            speakerPortraitSprite.setTransform(2);
                            cursor.x = Layout.boxX;
                            cursor.y = portraitY + 35 + bannerOffset;
                            portraitX = Screen.screenWidth - 16;
                        }
                        // arg4 -1 keeps the speaker's current animation; any other value forces
                        // that animation on the portrait.
                        if (arg4 == -1) {
                            speakerPortraitSprite.setAnimation(speaker.animation, -1);
                        } else {
                            speakerPortraitSprite.setAnimation(arg4, -1);
                        }
                        speakerPortraitSprite.x = portraitX;
                        speakerPortraitSprite.y = portraitY + 35 + bannerOffset;
                    }
                    // Dialog state 1 is entered even with no speaker, so the text alone is shown.
                    setState(1);
                    return;
                }
            case 112:
                // arg3 is the destination save index and arg1 the source mode, using the same
                // modes as 104: literal 0 or 1, arg2, the condition, another save byte or a
                // variable.
                if (arg1 < 2) {
                    saveData[arg3] = (byte) arg1;
                    return;
                }
                if (arg1 == 2) {
                    saveData[arg3] = (byte) arg2;
                    return;
                }
                if (arg1 == 3) {
                    if (conditionResult) {
                        saveData[arg3] = 1;
                        return;
                    }
                    saveData[arg3] = 0;
                    return;
                }
                if (arg1 == 4) {
                    saveData[arg3] = saveData[arg2];
                    return;
                }
                if (arg1 == 5) {
                    saveData[arg3] = (byte) scriptVars[arg2];
                    return;
                }
                break;
            case 113:
                {
                    Actor target;
                    if ((target = Actor.findById(arg1)) != null) {
                        // Positions are fixed point with 8 fraction bits, so a shift right by 8
                        // gives pixels; the view is scrolled so the actor sits at its centre.
                        int targetX = target.x >> 8;
                        int targetY = target.y >> 8;
                        Sprite.setLayerOrigin(0, targetX - screenWidth2 / 2, targetY - screenHeight2 / 2);
                        // The camera is set from the layer's position after the scroll, not from
                        // the requested one, so it matches wherever scrollLayer left the layer.
                        camera.x = Sprite.layerInfo[0][12] << 8;
                        camera.y = Sprite.getLayerOffsetY(0) << 8;
                        // Clearing the camera target stops the camera from following anything
                        // after this jump.
                        cameraTarget3 = null;
                        return;
                    }
                    break;
                }
            case 114:
                {
                    MathUtil.clearKeys();
                    // each level keeps 10 item rows of 5 bytes in the save data
                    int base = 39 + currentLevel * 50;
                    for (int row = 0; row < 10; row++) {
                        int itemId = itemTable[row][0];
                        int offset = base + row * 5;
                        saveData[offset] = (byte) itemId;
                        saveData[offset + 1] = (byte) (itemId >> 8);
                        setSaveByte(base + row * 5 + 2, itemTable[row][1]);
                        setSaveByte(base + row * 5 + 3, itemTable[row][2]);
                        setSaveByte(base + row * 5 + 4, itemTable[row][3]);
                    }
                    // The item rows are written before the save so that they are included in it;
                    // Actor.commitAll runs after the save.
                    writeSaveData();
                    Actor.commitAll();
                    // Asking for the level already running, with a leader present, replays it and
                    // counts the retry, which isFirstAttempt reads.
                    if (cameraTarget2 != null && currentLevel == arg1) {
                        retryCount++;
                        nextScreen = 16;
                        loaderProfile = 3;
                        flagM = true;
                        setSelectedIndex(4);
                        return;
                    }
                    // Negative targets end play: -1 shows text 164, resets progress, sets save
                    // byte 9 to 1 and saves again; -2 only shows text 251; other negative values
                    // go to screen 6.
                    if (arg1 < 0) {
                        if (arg1 == -1) {
                            showMessage(164);
                            subState = 2;
                            dialogActive = true;
                            saveLevel(0);
                            saveData[9] = 1;
                            writeSaveData();
                            return;
                        }
                        if (arg1 == -2) {
                            showMessage(251);
                            subState = 2;
                            dialogActive = true;
                            return;
                        }
                        nextScreen = 6;
                        loaderProfile = 2;
                        setSelectedIndex(4);
                        return;
                    }
                    if (arg1 == 0) {
                        restartLevel();
                        return;
                    }
                    // Positive targets load a level. Level 3 is redirected to 4 and 14 to 16. The
                    // title comes from text 314 plus the level, for example 319 for level 5.
                    currentLevel = arg1;
                    if (arg1 == 3) {
                        currentLevel = 4;
                    } else if (currentLevel == 14) {
                        currentLevel = 16;
                    }
                    cursorRow = findThresholdIndex(currentLevel);
                    headerText = sprites[1].wrapText(MathUtil.getText(314 + currentLevel), Layout.titleWidth);
                    nextScreen = 16;
                    loaderProfile = 3;
                    setSelectedIndex(4);
                    return;
                }
            case 115:
                writeSaveData();
                return;
            case 116:
                {
                    // Target id, success script and fail script are kept for the tracking state. A
                    // time limit of arg4 is multiplied by 1000, so 12 gives 12000; zero or less
                    // gives 30000.
                    cursorSprite = Actor.findById(arg1);
                    aimSuccessScript = arg2;
                    aimFailScript = arg3;
                    aimTimeLeft = arg4 > 0 ? arg4 * 1000 : 30000;
                    // If tracking is not already active or pending, and the target is type 6 and
                    // not in animation 380 or 381, the target faces the controlled actor's
                    // direction and a sequence starts instead of entering state 23 directly.
                    if (previousScene != 23 && gameMode != 23 && cursorSprite.type == 6
                            && cursorSprite.sprite.animation != 380 && cursorSprite.sprite.animation != 381) {
                        cursorSprite.mirrored = playerUnit.mirrored;
                        startQte(6, arg5, arg6, arg7);
                        return;
                    }
                    setState(23);
                    return;
                }
            case 117:
                {
                    // An open menu in state 2 is closed and the previous state restored before the
                    // entry sequence, so lastScene below records the restored state.
                    if (gameMode == 2) {
                        deactivateBlock();
                        restoreState();
                    }
                    activeObject = null;
                    Actor.resetSelection();
                    playerUnit.halt();
                    lastFlag = arg1;
                    // Facing is only replaced by a positive arg2; otherwise the last entry facing
                    // is kept.
                    if (arg2 > 0) {
                        lastArg = arg2;
                    }
                    playerUnit.setAction(0, true);
                    lastScene = gameMode;
                    // Every type 6 actor gets the controlled actor's id in params[18].
                    for (Actor actor = Actor.head; actor != null; actor = actor.next) {
                        if (actor.type == 6) {
                            actor.params[18] = playerUnit.actorId;
                        }
                    }
                    boolean loop = true;
                    int soundId = 3;
                    // Sound 3 on channel 0 is looped for the duration of state 5.
                    playSound(0, soundId, loop);
                    setState(5);
                    return;
                }
            case 118:
                hoverUnit = Actor.findById(arg1);
                // The pointer text id comes from remapTextId for the current level and arg2,
                // modulo 1000.
                message = MathUtil.getText(remapTextId(currentLevel, arg2) % 1000);
                // The marker sprite and its 100 timer are only set up when the actor exists; the
                // text can still be shown without one.
                if (hoverUnit != null) {
                    hoverUnit.updateTile();
                    cursorMarker = new Sprite(sprites[4], 0, 0);
                    cursorMarker.setAnimation(24, -1);
                    blinkTimer = 100;
                }
                if (message != null) {
                    textWidth = 0;
                    // The text width is the sum of each character's width in sheet 1, later used
                    // to scroll the text inside the box.
                    for (int index = 0; index < message.length(); index++) {
                        textWidth += sprites[1].charWidth(message.charAt(index));
                    }
                    textX = 19;
                    revealedWidth = 19;
                    messageTime = 0L;
                    charTime = 0L;
                    textIndex = 0;
                    messageHold = 450;
                    return;
                }
                break;
            case 119:
                if (!skipRequested) {
                    // Sound ids below 8 play on channel 0 and the rest on channel 1; only id 7
                    // loops.
                    playSound(arg1 < 8 ? 0 : 1, arg1, arg1 == 7);
                    return;
                }
                break;
            case 120:
                {
                    Actor actor;
                    // Sets params[10] on a type 6 actor; other types and missing ids are ignored.
                    if ((actor = Actor.findById(arg1)) != null && actor.type == 6) {
                        actor.params[10] = arg2;
                        return;
                    }
                    break;
                }
            case 121:
                {
                    Actor target = Actor.findById(arg1);
                    Actor.resetSelection();
                    // Switching only happens when the new actor arg1 is type 5.
                    if (target != null && target.type == 5) {
                        Actor previous;
                        // A valid type 5 arg2 first becomes the controlled actor, so it is
                        // recorded as the one switched away from; otherwise the last stored
                        // previous id is used.
                        if ((previous = Actor.findById(arg2)) != null && previous.type == 5) {
                            activeTargetId = arg2;
                            fuelA = Actor.nameIndex((playerUnit = Actor.findById(arg2)).params[5] % 1000);
                        } else {
                            previous = Actor.findById(previousControlledId);
                        }
                        // A sound is played on channel 1 only when the actor being left is type 5
                        // and ready.
                        if (previous != null && previous.type == 5 && previous.isReady()) {
                            playSound(1, -1, false);
                        }
                        switchingActor = true;
                        swapPhase = 0;
                        dragTimer = 0;
                        portraitSlide = 0;
                        // The previous id and name are saved before controlled is replaced, so
                        // state 8 can show the change from the old character to the new one.
                        previousControlledId = activeTargetId;
                        fuelB = fuelA;
                        switchMessage = MathUtil.getText(target.params[5] % 1000);
                        setState(8);
                        activeTargetId = target.actorId;
                        playerUnit = target;
                        // Progress starts at 100 for the switch state to count down from.
                        scrollOffset = 100;
                        fuelA = Actor.nameIndex(playerUnit.params[5] % 1000);
                        return;
                    }
                    break;
                }
            case 122:
                hasHeader = true;
                // The title uses the same 603 plus arg1 modulo 1000 text id as dialogs, fitted to
                // the title width.
                headerText = sprites[1].wrapText(MathUtil.getText(603 + arg1 % 1000), Layout.titleWidth);
                return;
            case 123:
                listIndex = 0;
                // The old table is released and the collector run before allocating arg2 rows of
                // two ints.
                gridC = null;
                System.gc();
                gridC = new int[arg2][];
                for (int row = 0; row < arg2; row++) {
                    gridC[row] = new int[2];
                }
                // arg1 0 gives a menu without title or portrait; otherwise arg3 must name an
                // existing actor, whose portrait is placed at the dialog portrait position and
                // mirrored.
                if (arg1 == 0) {
                    menuTitleText = null;
                    menuSpeakerActor = null;
                    menuSpeakerPortrait = null;
                } else {
                    menuTitleText = MathUtil.getText(603 + arg1 % 1000);
                    if ((menuSpeakerActor = Actor.findById(arg3)).type == 2) {
                        menuSpeakerPortrait = new Sprite(Actor.itemSheets[menuSpeakerActor.sheet], Bounds.widthMinus18, Bounds.heightMinus79);
                    } else {
                        menuSpeakerPortrait = new Sprite(Actor.characterSheets[menuSpeakerActor.sheet], Bounds.widthMinus18, Bounds.heightMinus79);
                    }
                    if (arg4 == -1) {
                        menuSpeakerPortrait.setAnimation(menuSpeakerActor.animation, -1);
                    } else {
                        menuSpeakerPortrait.setAnimation(arg4, -1);
                    }
                    menuSpeakerPortrait.setTransform(2);
                }
                // Entries are added afterwards by command 124, starting from row 0.
                menuCount = 0;
                return;
            case 124:
                try {
                    // Each entry stores a text id of 603 plus arg1 modulo 1000 and a value. An add
                    // past the row count given to 123 throws inside the try and is ignored, so
                    // extra entries are dropped.
                    gridC[menuCount][0] = 603 + arg1 % 1000;
                    gridC[menuCount][1] = arg2;
                    menuCount++;
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 125:
                setState(6);
                return;
            case 126:
                eventTable = null;
                eventIndex = 0;
                System.gc();
                // Allocates arg1 rows of three ints; command 127 fills them from row 0.
                eventTable = new int[arg1][];
                for (int row = 0; row < arg1; row++) {
                    eventTable[row] = new int[3];
                }
                eventCount = 0;
                return;
            case 127:
                try {
                    // Stores arg1 modulo 1000, arg2 and arg3 without the 603 text offset that menu
                    // entries use; extra rows are dropped through the caught exception.
                    eventTable[eventCount][0] = arg1 % 1000;
                    eventTable[eventCount][1] = arg2;
                    eventTable[eventCount][2] = arg3;
                    eventCount++;
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 128:
                // State 7 is entered unless the last actor result equals -20.
                if (Actor.lastResult != -20) {
                    setState(7);
                    return;
                }
                break;
            case 129:
            case 133:
                {
                    Actor actor = Actor.findById(arg1);
                    Actor target = Actor.findById(arg2);
                    // Both actors must exist and the first must be in range of the second's
                    // position. Command 133 only stops or resets the actor, while 129 marks it
                    // captured by setting params[1] to 7 and increments capturedCount.
                    if (actor != null && target != null && findPath(actor, target.x, target.y)) {
                        if (actor.type == 5) {
                            if (command == 133) {
                                actor.setAction(1, false);
                                actor.params[7] = 25600;
                                return;
                            }
                            actor.params[1] = 7;
                            actor.params[7] = 25600;
                            capturedCount++;
                            return;
                        }
                        if (actor.type == 6) {
                            if (command == 133) {
                                actor.params[1] = 1;
                                actor.params[12] = 0;
                                return;
                            }
                            actor.params[1] = 7;
                            actor.params[12] = 0;
                            capturedCount++;
                            return;
                        }
                    }
                    break;
                }
            case 130:
                if (capturedCount > 0) {
                    delayTicks = 0;
                    setState(9);
                    return;
                }
                break;
            case 131:
                {
                    // arg3 and arg5 fall back to arg1 when zero or less; viewHeight above zero
                    // picks frame 225 of sheet 4, otherwise frame 189.
                    viewX = arg1;
                    viewY = arg2;
                    viewWidth = arg3 > 0 ? arg3 : arg1;
                    viewHeight = arg4;
                    pixelCount = arg5 > 0 ? arg5 : arg1;
                    int frame = viewHeight > 0 ? 225 : 189;
                    // render the overlay frame once and keep only its pixels
                    pixelBuffer = new int[sprites[4].getFrameWidth(frame) * sprites[4].getFrameHeight(frame)];
                    (maskImage = Image.createImage(sprites[4].getFrameWidth(frame), sprites[4].getFrameHeight(frame))).getGraphics().setColor(0);
                    // The frame is drawn into a scratch image with its draw offset negated, so the
                    // frame's top-left lands at the image origin. Its pixels are copied out and
                    // the image dropped, leaving only the int array for later use.
                    maskImage.getGraphics().fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                    SpriteSheet sheet = sprites[4];
                    Graphics graphics = maskImage.getGraphics();
                    int drawX = -sprites[4].frameOffsetX(frame);
                    int drawY = -sprites[4].frameOffsetY(frame);
                    sheet.drawFrame(graphics, frame, drawX, drawY, 0, 0, 0);
                    maskImage.getRGB(pixelBuffer, 0, sprites[4].getFrameWidth(frame), 0, 0, sprites[4].getFrameWidth(frame), sprites[4].getFrameHeight(frame));
                    maskImage = null;
                    setState(14);
                    return;
                }
            case 132:
                {
                    Actor actor;
                    // Sets params[13] and drops the actor's current route.
                    if ((actor = Actor.findById(arg1)) != null) {
                        actor.params[13] = arg2;
                        actor.route = null;
                        return;
                    }
                    break;
                }
            case 134:
                pendingAction = arg1;
                // State 10 is entered only when the current level slot lacks the progress value
                // arg1; the value is kept for that state.
                if (!isFlagSet(cursorRow, pendingAction)) {
                    setState(10);
                    return;
                }
                break;
            case 135:
                setState(11);
                return;
            case 136:
                return;
            case 137:
                return;
            case 138:
                if (arg1 < 2) {
                    // Same source modes as command 112, but writing the variable at index arg3.
                    scriptVars[arg3] = (byte) arg1;
                    return;
                }
                if (arg1 == 2) {
                    scriptVars[arg3] = (byte) arg2;
                    return;
                }
                if (arg1 == 3) {
                    if (conditionResult) {
                        scriptVars[arg3] = 1;
                        return;
                    }
                    scriptVars[arg3] = 0;
                    return;
                }
                if (arg1 == 4) {
                    scriptVars[arg3] = saveData[arg2];
                    return;
                }
                if (arg1 == 5) {
                    scriptVars[arg3] = (byte) scriptVars[arg2];
                    return;
                }
                break;
            case 139:
                {
                    Actor actor;
                    // Sets params[14] only on actors of type 4.
                    if ((actor = Actor.findById(arg1)).type == 4) {
                        actor.params[14] = arg2;
                        return;
                    }
                    break;
                }
            case 140:
                return;
            case 141:
                setState(12);
                return;
            case 142:
                {
                    Actor actor = Actor.findById(arg1);
                    // The actor follows arg2 and copies params[8] into params[3] for types 5 and
                    // 6, or params[4] for types 7 and 14.
                    actor.follow(Actor.findById(arg2));
                    if (actor.type == 5) {
                        actor.params[3] = actor.params[8];
                        return;
                    }
                    if (actor.type == 6) {
                        actor.params[3] = actor.params[8];
                        return;
                    }
                    if (actor.type == 7) {
                        actor.params[3] = actor.params[4];
                        return;
                    }
                    if (actor.type == 14) {
                        actor.params[3] = actor.params[4];
                        return;
                    }
                    break;
                }
            case 145:
                startQte(arg1, arg2, arg3, arg4);
                return;
            case 146:
                {
                    // Tips are shown only while qteKind is zero or more and tips are not
                    // disabled; command 147 shows one without these checks.
                    if (qteKind >= 0 && !qteActive) {
                        endQte(arg1, arg2);
                    }
                    return;
                }
            case 147:
                {
                    endQte(arg1, arg2);
                    return;
                }
            case 148:
                {
                    // Finds the first free entry. With no free entry the index equals the length,
                    // so the store below throws an index exception.
                    int freeSlot = spriteSlots.length;
                    for (int index = 0; index < spriteSlots.length; index++) {
                        if (spriteSlots[index] == null) {
                            freeSlot = index;
                            break;
                        }
                    }
                    spriteSlots[freeSlot] = Actor.findById(arg1);
                    markerSlots[freeSlot] = new Sprite(sprites[4], 0, 0);
                    markerSlots[freeSlot].setAnimation(25, -1);
                    // The marker sprite is created before the null check, so an unknown id leaves
                    // a marker in the slot when the exception is thrown.
                    if (spriteSlots[freeSlot] == null) {
                        throw new RuntimeException("SET_SUB_OBJECTIVE: Null!");
                    }
                    break;
                }
            case 149:
                {
                    Actor actor;
                    if ((actor = Actor.findById(arg1)) == null) {
                        return;
                    }
                    // Removes only the first entry with the same actor id, together with its
                    // marker.
                    for (int index = 0; index < spriteSlots.length; index++) {
                        if (spriteSlots[index] != null && spriteSlots[index].actorId == actor.actorId) {
                            spriteSlots[index] = null;
                            markerSlots[index] = null;
                            break;
                        }
                    }
                    break;
                }
            case 150:
                // Negative times are clamped to zero; arg2 is the script tied to the timer.
                countC = arg1;
                if (arg1 < 0) {
                    countC = 0;
                }
                combo = arg2;
                return;
            case 151:
                {
                    Actor actor;
                    if ((actor = Actor.findById(arg1)) != null && actor.type == 6) {
                        actor.params[6] = arg2;
                        return;
                    }
                    break;
                }
            case 152:
                return;
            case 153:
                return;
            case 154:
                {
                    int slot;
                    // The item is added only when its id is not held yet and a row is free. Items
                    // with arg2 0 go right after the rows counted by countReady: with 4
                    // items and 2 counted there, the item goes into row 2 and the rows below shift
                    // down.
                    if (findSlotIndex(arg1) == -1 && (slot = countSlots()) < itemTable.length) {
                        if (arg2 == 0) {
                            int insertAt = countReady();
                            if (slot > insertAt) {
                                slot = insertAt;
                                shiftRowsDown(itemTable, slot);
                            }
                        }
                        itemTable[slot][0] = arg1;
                        itemTable[slot][1] = arg2;
                        itemTable[slot][2] = 0;
                        itemTable[slot][3] = 0;
                    }
                    return;
                }
            case 155:
                markVisible(arg1);
                return;
            case 156:
                markConfirmed(arg1);
                return;
            case 157:
                setPendingRange(arg1, arg2);
                return;
            case 158:
                setPendingBar(arg1, arg2);
                return;
            case 159:
                {
                    int slot;
                    // Added only when the id is new and a row is free, with arg1 to arg3 filling
                    // the three columns.
                    if (findQueuedIndex(arg1) == -1 && (slot = countQueued()) < gridA.length) {
                        gridA[slot][0] = arg1;
                        gridA[slot][1] = arg2;
                        gridA[slot][2] = arg3;
                    }
                    return;
                }
            case 160:
                removeQueued(arg1);
                return;
            case 161:
                {
                    int slot;
                    if (findArmyIndex(arg1) == -1 && (slot = countArmy()) < armySlots.length) {
                        armySlots[slot][0] = arg1;
                        armySlots[slot][1] = arg2;
                        armySlots[slot][2] = arg3;
                        // Flags added with value 257 or 258 increment bonusCount, which command
                        // 203 checks against 3.
                        if (armySlots[slot][1] == 257 || armySlots[slot][1] == 258) {
                            bonusCount++;
                        }
                    }
                    return;
                }
            case 162:
                removeArmy(arg1);
                return;
            case 164:
                // An open menu is closed first, and a positive arg1 activates that actor as the
                // focus; arg1 must then be an existing id.
                if (gameMode == 2) {
                    deactivateBlock();
                    restoreState();
                }
                if (arg1 > 0) {
                    (activeObject = Actor.findById(arg1)).activate(1, true);
                }
                // The value and script are kept for the next step, and lastScene records the
                // state to go back to from state 20.
                viewX = arg2;
                viewY = arg3;
                lastScene = gameMode;
                setState(20);
                return;
            case 165:
                {
                    hitCounterActive = true;
                    hitCounterLimit = arg1;
                    hitCounterValue = 0;
                    hitCounterScript = arg2;
                    return;
                }
            case 166:
                if (hitCounterActive) {
                    boolean loop = false;
                    int soundId = 37;
                    playSound(1, soundId, loop);
                    // Each hit plays sound 37 on channel 1. With a limit of 3, the third hit turns
                    // the counter off and jumps to its script through command 100 mode 0.
                    if (++hitCounterValue >= hitCounterLimit) {
                        hitCounterActive = false;
                        executeCommand(100, 0, hitCounterScript, -1, -1, -1, -1, -1, -1);
                    }
                }
                return;
            case 167:
                {
                    // call one of the given scripts at random, skipping empty ones
                    int[] scripts = {arg1, arg2, arg3, arg4};
                    int pick;
                    // Draws again until it lands on a positive script id, so zero or negative
                    // arguments are never called.
                    do {
                        pick = MathUtil.random(0, 3);
                    } while (scripts[pick] <= 0);
                    setBlockEnabled(scripts[pick], false);
                    return;
                }
            case 168:
                bossSpawned = !bossSpawned;
                return;
            case 169:
                setSlot(arg1, arg2, arg3, arg4, arg5);
                return;
            case 170:
                initSlot(0, arg1, arg2, arg3);
                return;
            case 171:
                {
                    boolean reached = false;
                    // arg1 picks the test against counter 0: 0 greater, 1 greater or equal, 2
                    // equal, 3 less or equal, 4 less.
                    if (arg1 == 0 && gaugeValue[0] > arg2 || arg1 == 1 && gaugeValue[0] >= arg2 || arg1 == 2 && gaugeValue[0] == arg2
                            || arg1 == 3 && gaugeValue[0] <= arg2 || arg1 == 4 && gaugeValue[0] < arg2) {
                        reached = true;
                    }
                    // When reached, the script arg3 is jumped to and counter 0 is hidden; a
                    // reached test with arg3 0 or less does nothing.
                    if (reached && arg3 > 0) {
                        executeCommand(100, 0, arg3, -1, -1, -1, -1, -1, -1);
                        gaugeActive[0] = false;
                    }
                    return;
                }
            case 172:
                if (gameMode == 2) {
                    deactivateBlock();
                    restoreState();
                }
                setState(21);
                return;
            case 173:
                {
                    Actor blocker;
                    // The scroll is skipped when arg2 names a type 16 blocker and allGuardsIdle is
                    // true, or a type 15 blocker with params[13] at -100 or below, all guards idle
                    // and counter 0 being type 3 at zero.
                    if ((blocker = Actor.findById(arg2)) != null && arg2 != 0 && (blocker.type == 16 && allGuardsIdle()
                            || blocker.type == 15 && blocker.params[13] <= -100 && allGuardsIdle() && gaugeKind[0] == 3 && gaugeValue[0] == 0)) {
                        break;
                    }
                    // Moves by arg1 steps of 12 pixels, so arg1 2 moves 24 pixels, stored as 24
                    // shifted left 8 in the fixed-point positions.
                    int shift = arg1 * 12;
                    cameraTarget2.y += shift << 8;
                    for (Actor actor = Actor.head; actor != null; actor = actor.next) {
                        if (actor.type == 16 && actor.params[2] != 0 && actor.params[15] != 6) {
                            actor.y += shift << 8;
                        }
                        // Type 16 actors with nonzero params[2] and params[15] not 6, type 15
                        // actors not anchored and with params[2] not 4, and type 4 actors with
                        // params[0] 10 move with the leader.
                        if (actor.type == 15 && actor.params[2] != 4 && !actor.anchored) {
                            actor.y += shift << 8;
                        }
                        if (actor.type == 4) {
                            if (actor.params[0] == 10) {
                                actor.y += shift << 8;
                            }
                            // Type 4 actors with params[6] 178 keep their marker in pixels, so the
                            // shift is added there without the fixed-point shift.
                            if (actor.params[6] == 178 && actor.params[18] != 0) {
                                actor.params[18] += shift;
                            }
                        }
                    }
                    // Refreshes the view once, after all positions have been moved.
                    drawCamera();
                    return;
                }
            case 174:
                {
                    // Every actor at or below the y of actor arg1 is switched on: type 16
                    // params[2] from 0 to 1, and type 4 params[0] from 9 to 10, which command 173
                    // then moves with the scroll. arg1 must name an existing actor.
                    Actor line = Actor.findById(arg1);
                    for (Actor actor = Actor.head; actor != null; actor = actor.next) {
                        if (actor.type == 16 && actor.params[2] == 0 && actor.y >= line.y) {
                            actor.params[2] = 1;
                        }
                        if (actor.type == 4 && actor.params[0] == 9 && actor.y >= line.y) {
                            actor.params[0] = 10;
                        }
                    }
                    break;
                }
            case 175:
                {
                    Actor cordon;
                    if ((cordon = Actor.findById(arg1)) == null) {
                        throw new RuntimeException("SET_TO_NEXT_CORDON_OBJECT: Null!");
                    }
                    // The cordon moves to its next point and the controlled actor is set to
                    // animation 292; if the cordon cannot advance, the script arg2 is jumped to.
                    cordon.moveToNext();
                    playerUnit.animation = 292;
                    playerUnit.setAction(0, true);
                    if (!cordon.advance(1, false)) {
                        executeCommand(100, 0, arg2, -1, -1, -1, -1, -1, -1);
                        return;
                    }
                    break;
                }
            case 176:
                Actor.removeGroup(arg1);
                return;
            case 177:
                return;
            case 178:
                {
                    Actor spawner = Actor.findById(arg3);
                    // Spawning only runs while the leader's params[1] is at least 1792.
                    if (cameraTarget2.params[1] < 1792) {
                        return;
                    }
                    // params[15] adds up frame time; once it reaches arg2 it resets and params[17]
                    // picks a random moment between 1 and arg2 divided by 4.
                    spawner.params[15] += MathUtil.frameTime;
                    if (spawner.params[15] >= arg2) {
                        spawner.params[15] = 0;
                        spawner.params[17] = MathUtil.random(1, arg2 / 4);
                    }
                    // A spawn happens once the elapsed time passes that moment and fewer than 4
                    // spawned enemies are near the leader; clearing params[17] lets only one spawn
                    // happen per cycle.
                    if (spawner.params[17] > 0 && spawner.params[15] > spawner.params[17] && countSpawnedNearby() < 4) {
                        spawner.params[17] = 0;
                        // Spawns one and a half screens above the leader. With a screen height of
                        // 320 and the leader at 2000, spawnY is 1520; if the last spawn was at
                        // 1600 the gap is 80, below 120, so spawnY moves to 1400.
                        int spawnY = (cameraTarget2.y >> 8) - Screen.screenHeight * 3 / 2;
                        if (spawner.params[18] != 0 && spawner.params[18] - spawnY < 120) {
                            spawnY -= 120;
                        }
                        spawner.params[18] = spawnY;
                        // The new enemy is type 16 with -5 in the id position, which
                        // countSpawnedNearby looks for; its x comes from params[16], and arg1
                        // picks the value 0 or 1 in the creation data.
                        Actor spawned;
                        (spawned = Actor.create(new int[]{16, -5, spawner.params[16], spawnY, 4, Actor.nextId(), 0, 0, 0, arg1 == 0 ? 0 : 1, 0})).init();
                        spawned.params[2] = 1;
                        return;
                    }
                    break;
                }
            case 179:
                for (int index = 0; index < 4; index++) {
                    // Four icons are placed at x 33, 71, 109 and 147; the first uses animation 337
                    // to mark the current choice and the others 334.
                    menuLayers[index] = new Sprite(Actor.characterSheets[0], 33 + index * 38, 110);
                    menuLayers[index].setAnimation(index == 0 ? 337 : 334, -1);
                }
                (gridC = new int[3][4])[0][0] = arg1;
                // Row 0 holds the speaker ids arg1 to arg4 and row 2 the scripts arg5 to arg8 for
                // each choice; row 1 is filled by command 181.
                gridC[0][1] = arg2;
                gridC[0][2] = arg3;
                gridC[0][3] = arg4;
                gridC[2][0] = arg5;
                gridC[2][1] = arg6;
                gridC[2][2] = arg7;
                gridC[2][3] = arg8;
                return;
            case 180:
                // The raw fixed-point positions are stored, not pixel values.
                cameraX = cameraTarget2.x;
                cameraY = cameraTarget2.y;
                frameCounter2 = camera2.x;
                hoverIndex = camera2.y;
                return;
            case 181:
                // Row 1 gets the four text numbers modulo 1000, which command 111 offsets by 603
                // when it shows them.
                gridC[1][0] = arg1 % 1000;
                gridC[1][1] = arg2 % 1000;
                gridC[1][2] = arg3 % 1000;
                gridC[1][3] = arg4 % 1000;
                iconChoiceIndex = 0;
                // Opens a dialog for choice 0 with its speaker, animation 337 and offset 30; that
                // sets state 1, which the next line replaces with choice state 18.
                executeCommand(111, gridC[1][iconChoiceIndex], 0, gridC[0][iconChoiceIndex], 337, 30, -1, -1, -1);
                setState(18);
                return;
            case 182:
                // A duration of zero defaults to 5000 and a color of zero to the palette default.
                if (arg2 == 0) {
                    arg2 = 5000;
                }
                if (arg3 == 0) {
                    arg3 = Palette.DEFAULT;
                }
                for (int index = 0; index < effectIds.length; index++) {
                    // Uses the first free slot; with all slots taken the notice is dropped.
                    if (effectIds[index] <= 0) {
                        effectIds[index] = arg1;
                        effectArgs[index] = arg3;
                        effectDurations[index] = arg2;
                        return;
                    }
                }
                break;
            case 184:
                restartLevel();
                return;
            case 188:
                if (hintTimer <= 0) {
                    markConfirmed(arg1);
                    return;
                }
                break;
            case 189:
                skipAllowed = !skipAllowed;
                return;
            case 190:
                // Turning on is skipped while the leader's params[2] is 3; command 191 only turns
                // off what this set.
                if (cameraTarget2.params[2] != 3) {
                    awaitingConfirm = true;
                    setPendingRange(3, 15);
                    return;
                }
                break;
            case 191:
                if (awaitingConfirm) {
                    awaitingConfirm = false;
                    setPendingBar(3, 15);
                    return;
                }
                break;
            case 192:
                Actor.selected = null;
                // Toggles the leader's params[2] between 10 and 0, running a different set of
                // screen effects and overlays in each direction and setting params[0] of
                // bgSprite to match.
                if (cameraTarget2.params[2] == 10) {
                    cameraTarget2.params[2] = 0;
                    if (camera2.params[2] == 9) {
                        camera2.setBehavior(3);
                    }
                    setSlot(4, 100, 100, 0, 0);
                    initSlot(1, 4, 0, 0);
                    bgSprite.params[0] = 1;
                    return;
                }
                cameraTarget2.params[2] = 10;
                Actor.commitAll();
                // The floor is set in fixed point by shifting the pixel constant left 8.
                Actor.cameraTargetY = Fractions.threeQuartersHeight << 8;
                setSlot(5, 1500, 1500, 0, Actor.targetState);
                initSlot(0, 5, 40, 10);
                setSlot(4, 100, 100, 0, 0);
                Actor.boundTop = 29;
                Actor.boundBottom = 358;
                bgSprite.params[0] = 0;
                camera2.params[0] = 0;
                return;
            case 195:
                kills = 0;
                return;
            case 196:
                return;
            case 197:
                {
                    Actor actor;
                    if ((actor = Actor.findById(arg1)) != null && actor.type == 14) {
                        actor.activate(1, true);
                        return;
                    }
                    break;
                }
            case 198:
                Actor.clearEffects();
                return;
            case 199:
                viewX = arg1;
                viewY = -1;
                return;
            case 202:
                {
                    tutorialStepMode = arg1;
                    tutorialSourceId = arg2;
                    tutorialActorId = arg3;
                    tutorialKeyArg = arg4;
                    bannerTextId = -1;
                    inMenu = true;
                    // Modes 0 and 1 show the text 603 plus arg5 modulo 1000; mode 2 focuses on
                    // actor arg3 for arg4; mode 10 ends focus, clears the actor and restores the
                    // camera; other modes only hide the text.
                    if (tutorialStepMode != 0 && tutorialStepMode != 1) {
                        if (tutorialStepMode == 2) {
                            activeObject = Actor.findById(tutorialActorId);
                            activeParam = tutorialKeyArg;
                        } else {
                            tutorialWaitsForKey = false;
                            if (tutorialStepMode == 10) {
                                tutorialStepMode = -1;
                                inMenu = false;
                                if (activeObject != null) {
                                    activeObject.clearFocus(0);
                                }
                                Actor.restoreCamera();
                            }
                        }
                    } else {
                        tutorialWaitsForKey = true;
                        bannerTextId = 603 + arg5 % 1000;
                    }
                    // Pressed keys are cleared for every mode, so a key held when focus changes is
                    // not read again.
                    MathUtil.clearKeys();
                    return;
                }
            case 203:
                if (arg1 > 0 && bonusCount >= 3) {
                    activateBlock(arg1);
                    return;
                }
                break;
            case 204:
                if (arg1 > 0) {
                    int foundId = -1;
                    for (Actor actor = Actor.head; actor != null; actor = actor.next) {
                        // Jumps to arg1 only when no type 2 actor on sheet 39 has animation 1 to
                        // 3.
                        if (actor.type == 2 && actor.sheet == 39 && actor.animation >= 1 && actor.animation <= 3) {
                            foundId = actor.actorId;
                            break;
                        }
                    }
                    if (foundId == -1) {
                        activateBlock(arg1);
                        return;
                    }
                }
                break;
            case 205:
                if (arg1 > 0) {
                    int foundId = -1;
                    for (Actor actor = Actor.head; actor != null; actor = actor.next) {
                        // Jumps to arg1 only when every type 14 actor sits at pixel x and y of
                        // zero or below.
                        if (actor.type == 14 && (actor.x >> 8 > 0 || actor.y >> 8 > 0)) {
                            foundId = actor.actorId;
                            break;
                        }
                    }
                    if (foundId == -1) {
                        activateBlock(arg1);
                        return;
                    }
                }
                break;
            case 206:
                // Sets the offset to 24 even when arg1 is not positive; only a positive arg1 saves
                // counter 0 and the script for command 207.
                introTimer = 24;
                if (arg1 > 0) {
                    viewX = gaugeValue[0];
                    viewY = arg1;
                    return;
                }
                break;
            case 207:
                // A negative pending value leaves counter 0 unchanged, and the jump happens only
                // for a positive script.
                if (gaugeValue != null && viewX >= 0) {
                    gaugeValue[0] = viewX;
                }
                if (viewY > 0) {
                    activateBlock(viewY);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Leaves the menu by setting camera animation 23 and returning to a saved state if one is
     * pending, or else restarting actors in state 0. flagI stays true afterwards, and a resume
     * into state 14 adds a delay of 19.
     */
    private static void restoreState() {
        camera.handleEvent(23, -1);
        if (tutorialRunning) {
            setState(tutorialReturnMode);
            tutorialRunning = false;
            flagI = true;
            if (tutorialReturnMode == 14) {
                offsetX = 19;
            }
        } else {
            Actor.setRunning(true);
            setState(0);
        }
    }

    /**
     * Finds the actor by id and forwards the animation and the third argument to it; a missing id
     * does nothing and the fourth argument is never read.
     */
    static void setObjectAnimation(int actorId, int animation, int unusedA, int unusedB) {
        Actor actor;
        if ((actor = Actor.findById(actorId)) != null) {
            actor.handleEvent(animation, unusedA);
        }
    }

    /**
     * Returns false as soon as any type 16 actor on sheet 31 or 35 has params[2] in {1, 3, 9} and
     * params[15] in {0, 4, 7, 8, 9}; with no such actor, including an empty list, it returns true.
     */
    private static boolean allGuardsIdle() {
        for (Actor actor = Actor.head; actor != null; actor = actor.next) {
            if (actor.type == 16 && (actor.sheet == 31 || actor.sheet == 35)
                    && (actor.params[2] == 1 || actor.params[2] == 3 || actor.params[2] == 9) && (actor.params[15] == 0
                    || actor.params[15] == 4 || actor.params[15] == 7 || actor.params[15] == 8 || actor.params[15] == 9)) {
                return false;
            }
        }
        return true;
    }

    // Counts spawned enemies between two screens above and one screen below the leader.
    private static int countSpawnedNearby() {
        // Bounds are strict, so an actor exactly two screens above or one screen below the
        // leader's depth is not counted.
        int count = 0;
        for (Actor actor = Actor.head; actor != null; actor = actor.next) {
            if (actor.type == 16 && actor.actorId == -5 && actor.depth > cameraTarget2.depth - (Screen.screenHeight << 1) && actor.depth < cameraTarget2.depth + Screen.screenHeight) {
                count++;
            }
        }
        return count;
    }

    /**
     * Type 2 actors on sheet 25 play sound 32 or 30 for animation 0 or 1, and on sheet 39 they
     * toggle unless in animation 4. Types 5 to 7 on sheet 0 play sound 28 for animations 113 to
     * 120 and sound -1 for 121 to 128, all on channel 1.
     */
    private static void playActorSound(Actor actor) {
        switch (actor.type) {
            case 2:
                if (actor.sheet == 25) {
                    if (actor.animation == 0) {
                        playSound(1, 32, false);
                        return;
                    }
                    if (actor.animation == 1) {
                        playSound(1, 30, false);
                        return;
                    }
                    break;
                }
                if (actor.sheet == 39 && actor.animation != 4) {
                    actor.toggle();
                }
                break;
            case 5:
            case 6:
            case 7:
                if (actor.sheet == 0) {
                    if (actor.animation >= 113 && actor.animation <= 120) {
                        playSound(1, 28, false);
                        return;
                    }
                    if (actor.animation >= 121 && actor.animation <= 128) {
                        playSound(1, -1, false);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * True only when counter 1 is type 4 and its value equals its target.
     */
    private static boolean isCounterAtTarget() {
        if (gaugeKind[1] == 4 && gaugeValue[1] == gaugeMax[1]) {
            return true;
        }
        return false;
    }

    /**
     * True until a level is replayed through command 114, which increments retryCount.
     */
    private static boolean isFirstAttempt() {
        if (retryCount == 0) {
            return true;
        }
        return false;
    }
    
/*
 * Draws one complete frame of the game and, while drawing, advances the counters that drive its
 * animations. paintScreen first runs the actor update pass, unless the current state or timers
 * hold it back. It then switches on gameMode to draw that state's own screen: sub menus, a choice
 * popup, the unit swap, intro pages, the stage screen or the dialog screen. After that it layers
 * the shared overlays on top: rain, edge flash, off-screen arrows, actor markers, timed effect
 * icons, dialog boxes, the portrait and lives HUD or the two-actor position bar, the weapon panel,
 * fades, a stage banner and a hint box. All state sits in static fields shared with the rest of
 * the game. Many of them (flashTimer, introTimer, effectDurations, tickerReveal, enemyCount,
 * frameIndex and the swap timers) are stepped here as a side effect, so this must be called
 * exactly once per displayed frame.
 */
    /** Draws one frame: the screen of the current game state, then the shared overlays and HUD. */
    private void paintScreen() {
        // State 18 skips both the update pass and the Graphics save and restore around it.
        if (gameMode != 18) {
            // The shared Graphics is saved and put back after the update pass, so the drawing
            // below uses the same context even if that pass reassigns MathUtil.graphics.
            Graphics saved = MathUtil.graphics;
            MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            // Every update(animSpeed) call below receives 0 while busy, so sprite animations
            // freeze but are still drawn.
            animSpeed = busy ? 0 : 1;
            // Updates are held back in state 14 before offsetX 19, in intro phase 1, in
            // state 11, and once dieDelay reaches 10.
            if (!(gameMode == 14 && offsetX < 19 || gameMode == 10 && counter == 1 || gameMode == 11
                    || dieDelay >= 10)) {
                Actor.runUpdates(-1);
            }
            MathUtil.graphics = saved;
        }
        MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        // The label lets the nested intro switch leave this switch directly and go on to the
        // shared overlays.
        modeScreen: switch (gameMode) {
            case 1:
            case 2:
            case 3:
                // States 1 to 3 with a menu open reuse the same sub screens that states 13, 14 and
                // 18 draw on their own.
                if (tutorialRunning) {
                    if (tutorialReturnMode == 13) {
                        layoutCursors();
                        drawTicker();
                        sprites[4].drawFrame(MathUtil.graphics, 6, 155, 23, 0, 0, 0);
                        sprites[4].drawFrame(MathUtil.graphics, 50, 155, 23, 0, 0, 0);
                    } else if (tutorialReturnMode == 14) {
                        drawIntroScreen();
                    } else if (tutorialReturnMode == 18) {
                        drawMenuScreen();
                    }
                }
                // Coming back from scene 11 in state 2 draws only the stage screen and returns, so
                // no overlay, HUD or fade is drawn on that frame.
                if (gameMode == 2 && previousScene == 11) {
                    drawStageScreen();
                    return;
                }
                break;
            case 7:
                if (choiceMenuPhase == 0) {
                    // More than two choices use the large panel, otherwise the small one; on the
                    // frame the open animation ends, the static panel is drawn at once so no frame
                    // is blank.
                    if (eventCount > 2 && largeMenuOpen.isFinished() || eventCount <= 2 && smallMenuOpen.isFinished()) {
                        choiceMenuPhase = 1;
                        if (eventCount > 2) {
                            sprites[4].drawFrame(MathUtil.graphics, 165, ScreenLayout.gutterWidth, ScreenLayout.baseRowOffset, 0, 0, 0);
                            break;
                        }
                        sprites[4].drawFrame(MathUtil.graphics, 160, ScreenLayout.bandStart, ScreenLayout.baseRowHeight, 0, 0, 0);
                        break;
                    }
                    if (eventCount > 2) {
                        largeMenuOpen.x = ScreenLayout.gutterWidth;
                        largeMenuOpen.y = ScreenLayout.baseRowOffset;
                        largeMenuOpen.update(animSpeed);
                        largeMenuOpen.draw();
                        break;
                    }
                    smallMenuOpen.x = ScreenLayout.bandStart;
                    smallMenuOpen.y = ScreenLayout.baseRowHeight;
                    smallMenuOpen.update(animSpeed);
                    smallMenuOpen.draw();
                    break;
                }
                if (choiceMenuPhase == 2) {
                    if (eventCount > 2 && largeMenuClose.isFinished() || eventCount <= 2 && smallMenuClose.isFinished()) {
                        // The state is restored before the chosen row's command runs, so the
                        // command starts from the earlier scene and may change the state again.
                        setState(previousScene);
                        executeCommand(100, 0, eventTable[eventIndex][1], -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    if (eventCount > 2) {
                        largeMenuClose.x = ScreenLayout.gutterWidth;
                        largeMenuClose.y = ScreenLayout.baseRowOffset;
                        largeMenuClose.update(animSpeed);
                        largeMenuClose.draw();
                        break;
                    }
                    smallMenuClose.x = ScreenLayout.bandStart;
                    smallMenuClose.y = ScreenLayout.baseRowHeight;
                    smallMenuClose.update(animSpeed);
                    smallMenuClose.draw();
                    break;
                }
                // With no choices nothing is drawn, which also keeps the spacing division below
                // from dividing by zero.
                if (eventCount != 0) {
                    if (eventCount > 2) {
                        sprites[4].drawFrame(MathUtil.graphics, 165, ScreenLayout.gutterWidth, ScreenLayout.baseRowOffset, 0, 0, 0);
                    } else {
                        sprites[4].drawFrame(MathUtil.graphics, 160, ScreenLayout.bandStart, ScreenLayout.baseRowHeight, 0, 0, 0);
                    }
                    int spacing;
                    int choiceX;
                    int choiceY;
                    // The row is centered in a 124 or 102 pixel panel: with a 240-pixel screen and
                    // three choices, spacing is 110 / 3 = 36 and the icons sit at x 83, 119 and
                    // 155; two small-panel choices give 44 and x 98, 142.
                    if (eventCount > 2) {
                        choiceX = ((spacing = 110 / eventCount) >> 1) + (Screen.screenWidth - 124 >> 1) + 7;
                        choiceY = ScreenLayout.baseRowOffset + 25;
                    } else {
                        choiceX = ((spacing = 88 / eventCount) >> 1) + (Screen.screenWidth - 102 >> 1) + 7;
                        choiceY = ScreenLayout.baseRowHeight + 25;
                    }
                    for (int i = 0; i < eventCount; i++) {
                        sprites[4].drawFrame(MathUtil.graphics, eventTable[i][2] + 37, choiceX, choiceY, 0, 0, 0);
                        MathUtil.graphics.setColor(33279);
                        MathUtil.drawRect(choiceX - 10 + 1, choiceY - 10 + 1, 18, 18);
                        MathUtil.drawRect(choiceX - 10, choiceY - 10, 20, 20);
                        // Unselected icons get a translucent tile over them; the selected one gets
                        // arrow frames on each side, except a left arrow on the first and a right
                        // arrow on the last.
                        if (eventIndex != i) {
                            MathUtil.setFillColor(Integer.MIN_VALUE);
                            drawTile(choiceX - 10, choiceY - 10, 20, 20);
                        } else {
                            if (i != 0) {
                                sprites[4].drawFrame(MathUtil.graphics, 182, choiceX - 10 - 2, choiceY, 0, 0, 0);
                            }
                            if (i != eventCount - 1) {
                                sprites[4].drawFrame(MathUtil.graphics, 181, choiceX + 10 + 2, choiceY, 0, 0, 0);
                            }
                        }
                        choiceX += spacing;
                    }
                    try {
                        // The title is string id params[13] % 1000 of the selected actor, so 2045
                        // shows string 45.
                        drawText(2, 0, MathUtil.getText(Actor.findById(Actor.selectedId).params[13] % 1000),
                                ScreenLayout.halfPanelHeight, ScreenLayout.baseRowPadded, 33);
                        int valueY = ScreenLayout.footerOffset;
                        if (eventCount <= 2) {
                            valueY = ScreenLayout.footerOffset;
                        }
                        drawText(1, 0, MathUtil.getText(eventTable[eventIndex][0]), ScreenLayout.gutterOffset, valueY, 33);
                    } catch (Exception e) {
                        // a missing selection leaves the labels undrawn
                    }
                }
                break;
            case 8:
                // Swap phase 0 flashes the incoming actor every other frame, phase 1 flashes the
                // player, and phase 2 shows the player steadily with the message and prompt string
                // 23.
                if (playerUnit != null) {
                    fillTiles(0, 0, Screen.screenWidth, Screen.screenHeight);
                    if (swapPhase == 0) {
                        Actor incoming = Actor.findById(previousControlledId);
                        if (MathUtil.frameCounter % 2 == 0) {
                            // characterSheets are shared per sheet, so each actor's skin is set just
                            // before that actor is drawn.
                            Actor.characterSheets[incoming.sheet].setSkin(incoming.variant);
                            if (incoming.isAnimating()) {
                                incoming.sprite.draw();
                            }
                        }
                        sprites[4].drawFrame(MathUtil.graphics, 24, incoming.screenX, incoming.screenY - 49, 0, 0, 0);
                    } else if (swapPhase == 1) {
                        if (MathUtil.frameCounter % 2 == 0) {
                            Actor.characterSheets[playerUnit.sheet].setSkin(playerUnit.variant);
                            playerUnit.sprite.draw();
                        }
                        sprites[4].drawFrame(MathUtil.graphics, 24, playerUnit.screenX, playerUnit.screenY - 49, 0, 0, 0);
                    } else if (swapPhase == 2) {
                        Actor.characterSheets[playerUnit.sheet].setSkin(playerUnit.variant);
                        playerUnit.sprite.draw();
                        Actor.characterSheets[playerUnit.sheet].drawFrame(MathUtil.graphics, 0, MessageLayout.x,
                                MessageLayout.y - 30, 0, 0, 0);
                    }
                    if (swapPhase == 2) {
                        drawText(2, 0, switchMessage, MessageLayout.x, MessageLayout.y, 33);
                        drawText(2, 0, MathUtil.getText(23), MessageLayout.x, MessageLayout.y + 20, 33);
                    }
                }
                break;
            case 10:
                // Later intro phases draw the background first; phase 1 draws only the intro image
                // and leaves before the title.
                if (counter > 1) {
                    drawTiledImage(backImage, false);
                }
                switch (counter) {
                    case 1:
                        drawTiledImage(frontImage, false);
                        break modeScreen;
                    case 2:
                        break;
                    case 5:
                    case 6:
                        {
                            // Each story page owns two consecutive text ids: banner at 103 + 2k
                            // and body at 104 + 2k, with k = story * 3 + page; story 1 page 2
                            // gives k = 5, ids 113 and 114. The body is centred on y 100, between
                            // the title at y 57 and the banner's band, which would cover it lower.
                            String pageText = getText(104 + (getStoryIndex() * 3 + pendingAction << 1));
                            short[] pageLines = sprites[1].layoutText(pageText, 161);
                            sprites[1].drawWrappedText(MathUtil.graphics, pageText, pageLines, Screen.screenWidth >> 1, 100, 0,
                                    -1, 3, -1);
                        }
                        // falls through to the banner text
                    case 3:
                    case 4:
                        {
                            String bannerText = getText(103 + (getStoryIndex() * 3 + pendingAction << 1));
                            short[] bannerLines;
                            // layoutText returns the line count in element 0, followed by line break
                            // data.
                            short lineCount = (bannerLines = sprites[2].layoutText(bannerText, 161))[0];
                            MathUtil.graphics.setColor(3145898);
                            // The band starts off-screen at x = -WIDTH when cutsceneDist is 0 and
                            // covers the screen at WIDTH; one line gives y 133 and height 44,
                            // three lines give y 108 and height 64.
                            MathUtil.fillRect(-Screen.screenWidth + cutsceneDist, 140 - (lineCount > 1 ? 16 * (lineCount - 1) : 7),
                                    Screen.screenWidth, 16 + (lineCount > 1 ? lineCount * 16 : 28));
                            sprites[2].setPalette(0);
                            sprites[2].drawWrappedText(MathUtil.graphics, bannerText, bannerLines,
                                    (Screen.screenWidth >> 1) - (Screen.screenWidth - cutsceneDist),
                                    145 - (lineCount > 1 ? 16 * (lineCount - 1) : 7), 0, -1, 17, -1);
                            confirmMarker.draw();
                            break;
                        }
                    // Phases other than 1 to 6 draw nothing more; phase 2 leaves only the inner
                    // switch and so still draws the title.
                    default:
                        break modeScreen;
                }
                sprites[2].setPalette(0);
                // The title's x is measured from the right edge, so a growing cutsceneAccum slides
                // it leftwards.
                sprites[2].drawString(MathUtil.graphics, getText(101), Screen.screenWidth - cutsceneAccum, 57, 17, true);
                // The prompt shows when frameCount % 20 is above 5, i.e. 14 of every 20 frames,
                // and only from phase 6 and when not busy.
                if (counter >= 6 && MathUtil.frameCounter % 20 > 5 && !busy) {
                    sprites[2].drawString(MathUtil.graphics, MathUtil.getText(23), PromptLayout.x, PromptLayout.y, 3,
                            true);
                }
                break;
            case 11:
                drawStageScreen();
                break;
            case 13:
                layoutCursors();
                break;
            case 14:
                drawIntroScreen();
                break;
            case 18:
                drawMenuScreen();
                break;
            default:
                break;
        }
        // falling rain streaks
        if (isColorLevel() && (gameMode != 19 && gameMode != 1)) {
            // Allocated on the first rainy frame; all zero countdowns make every streak respawn at
            // once.
            if (rainStreaks == null) {
                rainStreaks = new int[16];
            }
            for (int i = 0; i < 4; i++) {
                // When a streak's countdown runs out it gets 1-4 more frames and a new position;
                // its length is 1-10 for a roll under 70, 1-30 for a roll under 95, and otherwise
                // the roll itself.
                if (--rainStreaks[i + 12] <= 0) {
                    rainStreaks[i + 12] = MathUtil.random(1, 4);
                    rainStreaks[i + 0] = MathUtil.random(0, Screen.screenWidth);
                    rainStreaks[i + 4] = MathUtil.random(0, Screen.screenHeight);
                    int length;
                    if ((length = MathUtil.random(1, 100)) < 70) {
                        length = MathUtil.random(1, 10);
                    } else if (length < 95) {
                        length = MathUtil.random(1, 30);
                    }
                    rainStreaks[i + 8] = length;
                }
                // The grey level is re-rolled every frame, so even resting streaks flicker.
                int shade = MathUtil.random(0, 64);
                MathUtil.setRgb(shade, shade, shade);
                MathUtil.drawLine(rainStreaks[i + 0], rainStreaks[i + 4], rainStreaks[i + 0], rainStreaks[i + 4] + rainStreaks[i + 8]);
            }
        }
        if (flashTimer > 0) {
            // The vibration runs only on the frame the counter passes 4, once per flash started at
            // 4 or more.
            if (flashTimer == 4) {
                startVibration(300);
            }
            // Draws a 5-pixel band along all four edges for as long as the counter stays positive.
            MathUtil.graphics.setColor(16711680);
            MathUtil.fillRect(0, 0, Screen.screenWidth, 5);
            MathUtil.fillRect(0, 0, 5, Screen.screenHeight);
            MathUtil.fillRect(0, Screen.screenHeight - 5, Screen.screenWidth, 5);
            MathUtil.fillRect(Screen.screenWidth - 5, 0, 5, Screen.screenHeight);
            flashTimer--;
        }
        for (int i = 0; i < spriteSlots.length; i++) {
            // An arrow is shown for a type 6 actor that has a params[10] value or params[1] of 14
            // and whose anchor is off screen; y below 12 counts as off screen because of the top
            // strip.
            if (spriteSlots[i] != null && spriteSlots[i].type == 6
                    && (spriteSlots[i].params[10] > 0 || spriteSlots[i].params[1] == 14)
                    && (spriteSlots[i].screenX > Screen.screenWidth || spriteSlots[i].screenY > Screen.screenHeight
                            || spriteSlots[i].screenX < 0 || spriteSlots[i].screenY < 12)) {
                showOffscreenArrow(spriteSlots[i]);
            }
        }
        if (gameMode == 5) {
            if (playerUnit.isIdle()) {
                // Every aux layer except the last is stepped and drawn, and only while the player
                // is idle.
                for (int i = 0; i < auxLayers.length - 1; i++) {
                    auxLayers[i].update(animSpeed);
                    auxLayers[i].draw();
                }
            }
            if (activeObject != null && bonusCount > 0) {
                int progressFrame = 13 + activeParam / 10;
                if (activeParam == 100) {
                    progressFrame = frameCount2 % 2 == 0 ? 22 : 23;
                }
                sprites[5].drawFrame(MathUtil.graphics, progressFrame, activeObject.screenX, activeObject.screenY - 22,
                        0, 0, 0);
            }
        } else if (gameMode == 20) {
            // Walks the whole actor list from Actor.head.
            for (Actor actor = Actor.head; actor != null; actor = actor.next) {
                if (actor.type == 6) {
                    // Gauges of actors owned by the player sit 22 pixels above the owner's anchor;
                    // those of other owners sit 11 above.
                    int lift = 22;
                    if (actor.params[18] != playerUnit.actorId) {
                        lift = 11;
                    }
                    if (actor.params[1] == 16 && actor.params[16] > 0) {
                        Actor owner = Actor.findById(actor.params[18]);
                        int progressFrame = 13 + actor.params[16] / 10;
                        if (actor.params[16] == 100) {
                            progressFrame = frameCount2 % 2 == 0 ? 22 : 23;
                        }
                        sprites[5].drawFrame(MathUtil.graphics, progressFrame, owner.screenX, owner.screenY - lift, 0, 0, 0);
                    }
                    // Even directions map straight to an arrow frame; odd ones choose between two
                    // neighbouring frames by whether the actor is farther from the player in y
                    // than in x, e.g. direction 1 with |dx| 3 and |dy| 10 gives frame 3, and params[1]
                    // 16 adds 4.
                    if (actor.params[1] == 14 || actor.params[1] == 16) {
                        int actorX = actor.x;
                        int actorY = actor.y;
                        int direction = actor.params[8];
                        int frameBase = actor.params[1] == 16 ? 4 : 0;
                        // World coordinates carry 8 fractional bits; the layer 0 offsets are
                        // subtracted and 12 added for the top strip.
                        int screenX = (actorX >> 8) - Sprite.layerInfo[0][12];
                        int screenY = (actorY >> 8) - Sprite.getLayerOffsetY(0) + 12;
                        int arrow = -1;
                        switch (direction) {
                            case 0:
                                arrow = 5;
                                break;
                            case 1:
                                if ((actorX - playerUnit.x < 0 ? -(actorX - playerUnit.x) : actorX - playerUnit.x)
                                        < (actorY - playerUnit.y < 0 ? -(actorY - playerUnit.y) : actorY - playerUnit.y)) {
                                    arrow = 3;
                                    break;
                                }
                                arrow = 5;
                                break;
                            case 2:
                                arrow = 3;
                                break;
                            case 3:
                                if ((actorX - playerUnit.x < 0 ? -(actorX - playerUnit.x) : actorX - playerUnit.x)
                                        < (actorY - playerUnit.y < 0 ? -(actorY - playerUnit.y) : actorY - playerUnit.y)) {
                                    arrow = 3;
                                    break;
                                }
                                arrow = 6;
                                break;
                            case 4:
                                arrow = 6;
                                break;
                            case 5:
                                if ((actorX - playerUnit.x < 0 ? -(actorX - playerUnit.x) : actorX - playerUnit.x)
                                        < (actorY - playerUnit.y < 0 ? -(actorY - playerUnit.y) : actorY - playerUnit.y)) {
                                    arrow = 4;
                                    break;
                                }
                                arrow = 6;
                                break;
                            case 6:
                                arrow = 4;
                                break;
                            case 7:
                                if ((actorX - playerUnit.x < 0 ? -(actorX - playerUnit.x) : actorX - playerUnit.x)
                                        < (actorY - playerUnit.y < 0 ? -(actorY - playerUnit.y) : actorY - playerUnit.y)) {
                                    arrow = 4;
                                    break;
                                }
                                arrow = 5;
                                break;
                            default:
                                break;
                        }
                        if (arrow >= 0) {
                            sprites[5].drawFrame(MathUtil.graphics, arrow + frameBase, screenX, screenY, 0, 0, 0);
                        }
                    }
                }
            }
        }
        // Tracked markers are drawn only outside the listed states and while no menu is open.
        if (gameMode != 8 && gameMode != 7 && gameMode != 6 && gameMode != 5 && gameMode != 11 && gameMode != 13
                && gameMode != 14 && gameMode != 15 && gameMode != 16 && gameMode != 17 && gameMode != 18
                && gameMode != 19 && gameMode != 10 && !tutorialRunning) {
            for (int i = 0; i < spriteSlots.length; i++) {
                if (spriteSlots[i] != null && markerSlots[i] != null) {
                    // The marker is dropped where the selection mark is drawn instead: on the
                    // selected actor's target, or on the selected actor itself when it has no
                    // target.
                    boolean showMarker = true;
                    Actor selected;
                    if (Actor.selectedId != -20 && (selected = Actor.findById(Actor.selectedId)) != null) {
                        Actor selectedTarget;
                        if ((selectedTarget = Actor.findById(selected.params[10])) != null) {
                            if (selectedTarget.actorId == spriteSlots[i].actorId) {
                                showMarker = false;
                            }
                        } else if (selected.actorId == spriteSlots[i].actorId) {
                            showMarker = false;
                        }
                    }
                    if (spriteSlots[i] != null && spriteSlots[i].type == 6) {
                        if (spriteSlots[i].params[1] == 14) {
                            showMarker = false;
                        }
                        if (bonusCount <= 0) {
                            showMarker = false;
                        }
                    }
                    if (showMarker) {
                        Sprite marker = markerSlots[i];
                        marker.x = spriteSlots[i].screenX;
                        marker.y = spriteSlots[i].screenY - 49;
                        markerSlots[i].update(animSpeed);
                        markerSlots[i].draw();
                    }
                }
            }
        }
        // Both sprites are made lazily on the first frame and reused after that.
        if (targetMarkSprite == null) {
            targetMarkSprite = new Sprite(sprites[4], 0, 0);
            targetMarkSprite.setAnimation(15, -1);
        }
        if (hintMarker == null) {
            hintMarker = new Sprite(sprites[9], 0, 0);
        }
        Actor selectedActor;
        // A selected type 4 actor with params[0] of 6 shows a status animation chosen by params[9],
        // shifted right by half of params[1]; any other selection shows the mark on its target.
        if ((gameMode == 0 || gameMode == 5 || gameMode == 20 || gameMode == 21) && Actor.selectedId != -20
                && (selectedActor = Actor.findById(Actor.selectedId)) != null) {
            if (selectedActor.type == 4 && selectedActor.params[0] == 6) {
                hintMarker.setAnimation(0 + selectedActor.params[9], -1);
                hintMarker.x = selectedActor.screenX + (selectedActor.params[1] >> 1);
                hintMarker.y = selectedActor.screenY - 49;
                hintMarker.update(animSpeed);
                hintMarker.draw();
            } else {
                Actor selectedTarget;
                if ((selectedTarget = Actor.findById(selectedActor.params[10])) != null) {
                    targetMarkSprite.x = selectedTarget.screenX;
                    targetMarkSprite.y = selectedTarget.screenY - 49;
                }
                // If the target lookup fails, the mark is still drawn at its previous position.
                targetMarkSprite.update(animSpeed);
                targetMarkSprite.draw();
            }
        }
        if (cameraTarget2 != null) {
            for (int i = 0; i < effectIds.length; i++) {
                if (effectIds[i] > 0 && effectDurations[i] > 0) {
                    // Icons blink: a timer of 2500 gives 500 and is shown, while 2900 gives 900
                    // and is hidden.
                    if (effectDurations[i] % 1000 < 800) {
                        int effectY = 20;
                        // The icon is pushed below a top fade bar once that bar reaches past y 20.
                        if (fadeRunning && (fadeMode == 2 || fadeMode == 3) && 12 + fadeAmount > 20) {
                            effectY = 12 + fadeAmount;
                        }
                        Actor.itemSheets[32].drawFrame(MathUtil.graphics, effectIds[i], effectArgs[i], effectY,
                                0, 0, 0);
                    }
                    // the timer only runs down in state 0
                    if (gameMode != 0) {
                        effectDurations[i] += MathUtil.frameTime;
                    }
                    effectDurations[i] -= MathUtil.frameTime;
                    // The slot is freed once the timer goes negative, so a new effect can take it.
                    if (effectDurations[i] < 0) {
                        effectIds[i] = 0;
                        effectDurations[i] = 0;
                        effectArgs[i] = 0;
                    }
                }
            }
        }
        if (playerUnit != null && hoverUnit != null && (gameMode != 8 && gameMode != 7 && gameMode != 6
                && gameMode != 11 && gameMode != 13 && gameMode != 14 && gameMode != 15 && gameMode != 16
                && gameMode != 17 && gameMode != 18 && gameMode != 19 && gameMode != 10) && !tutorialRunning) {
            // The timer only counts down here and is zeroed while the unit is on screen.
            if (blinkTimer > 0) {
                blinkTimer--;
            }
            // updateTile runs before the bounds test reads the unit's anchors.
            hoverUnit.updateTile();
            if (hoverUnit.screenX <= Screen.screenWidth && hoverUnit.screenY <= Screen.screenHeight && hoverUnit.screenX >= 0
                    && hoverUnit.screenY >= 12) {
                blinkTimer = 0;
                boolean showMarker = true;
                Actor selected;
                if (Actor.selectedId != -20 && (selected = Actor.findById(Actor.selectedId)) != null) {
                    Actor selectedTarget;
                    if ((selectedTarget = Actor.findById(selected.params[10])) != null) {
                        if (selectedTarget.actorId == hoverUnit.actorId) {
                            showMarker = false;
                        }
                    } else if (selected.actorId == hoverUnit.actorId) {
                        showMarker = false;
                    }
                }
                // The hover marker is also hidden while a type 6 capture target exists or when the
                // unit is of type 11.
                if (activeObject != null && activeObject.type == 6) {
                    showMarker = false;
                }
                if (hoverUnit.type == 11) {
                    showMarker = false;
                }
                if (showMarker) {
                    cursorMarker.x = hoverUnit.screenX;
                    cursorMarker.y = hoverUnit.screenY - 49;
                    cursorMarker.update(animSpeed);
                    cursorMarker.draw();
                }
            } else {
                showOffscreenArrow(hoverUnit);
            }
        }
        if (gameMode == 1) {
            drawHeaderPanel();
        } else if (gameMode == 6) {
            int extraLines;
            // Each wrapped line beyond three grows the target box 13 pixels upward: five lines
            // give 26 extra pixels and a height of 54.
            if ((extraLines = messageGlyphs[0] - 3) < 0) {
                extraLines = 0;
            }
            int extraHeight = extraLines * 13;
            MathUtil.setFillColor(-805302758);
            drawTile(Bounds.halfWidthMinus140, Bounds.heightMinus67, 140, 46);
            if (menuTitleText != null) {
                drawTile(Bounds.halfWidthMinus140Alias, Bounds.heightMinus107 - extraHeight, 140, extraHeight + 28);
            }
            MathUtil.graphics.setColor(33279);
            MathUtil.drawRect(Bounds.halfWidthMinus140, Bounds.heightMinus67, 140, 46);
            if (menuTitleText != null) {
                MathUtil.drawRect(Bounds.halfWidthMinus140Alias, Bounds.heightMinus107 - extraHeight, 140, extraHeight + 28);
            }
            // The list arrows bob up to 2 pixels using frameCount % 3.
            if (lastLine > 4) {
                if (cursorBaseX > 0) {
                    sprites[4].drawFrame(MathUtil.graphics, 180, Bounds.scrollUpX,
                            Bounds.heightMinus67 - MathUtil.frameCounter % 3, 0, 0, 0);
                }
                if (listIndex < menuCount - 1) {
                    sprites[4].drawFrame(MathUtil.graphics, 179, Bounds.scrollDownX,
                            Bounds.heightMinus21 + MathUtil.frameCounter % 3, 0, 0, 0);
                }
            }
            if (menuTitleText != null) {
                // Kind 2 targets keep their current skin and palette.
                if (menuSpeakerActor.type != 2) {
                    Actor.characterSheets[menuSpeakerActor.sheet].setSkin(menuSpeakerActor.variant);
                    menuSpeakerPortrait.sheet.setPalette(menuSpeakerActor.params[5]);
                }
                menuSpeakerPortrait.update(animSpeed);
                menuSpeakerPortrait.draw();
            }
            Actor.characterSheets[playerUnit.sheet].setSkin(playerUnit.variant);
            menuPlayerPortrait.update(animSpeed);
            menuPlayerPortrait.draw();
            if (menuTitleText != null) {
                // The name ids use the same % 1000 reduction as the menu title.
                drawText(2, 0, MathUtil.getText(menuSpeakerActor.params[Actor.animTable[menuSpeakerActor.type]] % 1000),
                        Bounds.widthMinus18 - 17 - 9, Bounds.heightMinus107 - 1 - extraHeight, 40);
            }
            drawText(2, 0, MathUtil.getText(playerUnit.params[5] % 1000), 55, Bounds.heightMinus67 - 1, 36);
            if (menuTitleText != null) {
                // The target text is centered lower by half the extra height and limited to
                // extraLines + 3 lines.
                sprites[1].drawWrappedText(MathUtil.graphics, menuTitleText, messageGlyphs, Bounds.widthMinus18 - 17 - 9,
                        Bounds.heightMinus107 + 14 + 2 - (extraHeight >> 1), 0, extraLines + 3, 10, -1);
            }
            // The player text starts at line cursorBaseX and shows four lines, with arrows once it
            // wraps past five lines.
            sprites[1].drawWrappedText(MathUtil.graphics, fullText, primaryGlyphWidths, 55, Bounds.heightMinus67 + 7,
                    cursorBaseX, 4, 20, -1);
            if (primaryGlyphWidths[0] - 1 > 4) {
                if (cursorBaseX == 0) {
                    sprites[4].drawFrame(MathUtil.graphics, 179, 105, Bounds.heightMinus67 + 46 - 5, 0, 0, 0);
                }
                if (cursorBaseX > 0) {
                    sprites[4].drawFrame(MathUtil.graphics, 180, 105, Bounds.heightMinus67 + 5, 0, 0, 0);
                }
            }
            sprites[4].drawFrame(MathUtil.graphics, 214, 46, cursorTargetX, 0, 0, 0);
            if (cursor != null) {
                cursor.update(animSpeed);
                cursor.draw();
            }
        }
        // The HUD block is skipped in state 18 and in state 11 while dieDelay is positive;
        // frameIndex counts only frames that reach it.
        if (!(gameMode == 11 && dieDelay > 0 || gameMode == 18)) {
            frameIndex++;
            if (!tutorialRunning) {
                // The portrait and lives are drawn only when there is no cameraTarget2 and it is not
                // raining.
                if (cameraTarget2 == null && !isColorLevel()) {
                    int portrait = 0;
                    if (switchingActor) {
                        // the old portrait slides out, then the new one slides back in
                        dragTimer += MathUtil.frameTime;
                        // The portrait moves 6 pixels each time more than 10 units of frameDelta
                        // have built up: upwards in phase 0, back down in phase 1.
                        if (swapPhase == 0) {
                            portrait = fuelB;
                            if (dragTimer > 10) {
                                portraitSlide -= 6;
                                dragTimer = 0;
                            }
                        } else if (swapPhase == 1) {
                            portrait = fuelA;
                            if (dragTimer > 10) {
                                portraitSlide += 6;
                                dragTimer = 0;
                            }
                        }
                        sprites[4].drawFrame(MathUtil.graphics, portrait, 29,
                                32 + portraitSlide + (scrollOffset >= 0 ? 0 : scrollOffset), 0, 0, 0);
                        // Phase 0 ends once the portrait has risen further than its frame height;
                        // bonusCount is reset to 3, and when the incoming actor is not the one controlled the
                        // channel 1 sound call runs, with id -1 (no sound, as at command 121).
                        if (portraitSlide < 0
                                && (portraitSlide < 0 ? -portraitSlide : portraitSlide) > sprites[4].getFrameHeight(fuelB)) {
                            swapPhase = 1;
                            bonusCount = 3;
                            onPortraitSwapped();
                            scrollOffset = sprites[4].getFrameHeight(fuelB) + 6;
                            if (previousControlledId != activeTargetId) {
                                playSound(1, -1, false);
                            }
                        } else if (swapPhase == 1 && portraitSlide == 0) {
                            switchingActor = false;
                            swapPhase = 2;
                        }
                    } else {
                        portraitSlide = 0;
                        sprites[4].drawFrame(MathUtil.graphics, fuelA, 29,
                                32 + portraitSlide + (scrollOffset >= 0 ? 0 : scrollOffset), 0, 0, 0);
                    }
                    // Lives above 3 show the 3 frame; while blinking it alternates between frames
                    // 0 and 3 every 10 frames.
                    int livesFrame = bonusCount < 3 ? bonusCount : 3;
                    if (blinkOn) {
                        livesFrame = MathUtil.frameCounter % 20 > 10 ? 0 : 3;
                    }
                    sprites[4].drawFrame(MathUtil.graphics, livesFrame + 2, 40,
                            30 + portraitSlide + (scrollOffset >= 0 ? 0 : scrollOffset), 0, 0, 0);
                }
                drawTicker();
                if (cameraTarget2 != null) {
                    // The bar is not drawn when cameraTarget2's params[24] is 3.
                    if (cameraTarget2.params[24] != 3) {
                        int challengerY = cameraTarget2.y;
                        int opponentY = camera2.y;
                        if (cameraTarget2.params[2] == 10) {
                            if (animPhase != -1) {
                                opponentY = animPhase << 8;
                            } else {
                                opponentY = 0;
                            }
                        }
                        // The two markers mirror each other around the midpoint and are centered
                        // on the screen in 8-bit fixed point; with y values 1000 and 3000, the
                        // cameraTarget2 is +1000 * scale / 6318 from center and camera2 the same
                        // amount below it.
                        int midY = (opponentY + challengerY) / 2;
                        int challengerPos = -(challengerY - midY) * BarLayout.scale / 6318 + (Screen.screenWidth >> 1 << 8);
                        // After the first frame a marker moves at most 110 units, under half a
                        // pixel, per frame.
                        if (enemyCount > 0) {
                            if (challengerPos - camX > 110) {
                                challengerPos = camX + 110;
                            } else if (challengerPos - camX < -110) {
                                challengerPos = camX - 110;
                            }
                        }
                        // 3840 is 15 pixels in this fixed point, which keeps a marker from going
                        // past the left end.
                        if (challengerPos > BarLayout.maxOffset) {
                            challengerPos = BarLayout.maxOffset;
                        } else if (challengerPos < 3840) {
                            challengerPos = 3840;
                        }
                        int opponentPos = -(opponentY - midY) * BarLayout.scale / 6318 + (Screen.screenWidth >> 1 << 8);
                        if (enemyCount > 0) {
                            if (opponentPos - camY > 110) {
                                opponentPos = camY + 110;
                            } else if (opponentPos - camY < -110) {
                                opponentPos = camY - 110;
                            }
                        }
                        if (opponentPos > BarLayout.maxOffset) {
                            opponentPos = BarLayout.maxOffset;
                        } else if (opponentPos < 3840) {
                            opponentPos = 3840;
                        }
                        // The new positions are kept only while cameraTarget2's params[2] is not
                        // 3, outside state 10 and while not locked; otherwise the old positions
                        // are redrawn and the bar holds still.
                        if (cameraTarget2.params[2] != 3 && gameMode != 10 && !cameraTarget2.locked) {
                            camX = challengerPos;
                            camY = opponentPos;
                        } else {
                            challengerPos = camX;
                            opponentPos = camY;
                        }
                        MathUtil.graphics.setColor(0);
                        MathUtil.fillRect(0, 0, Screen.screenWidth, 12);
                        sprites[9].drawFrameWithMode(MathUtil.graphics, 12, 0, opponentPos >> 8, 6, 0, 0, 0);
                        sprites[9].drawFrameWithMode(MathUtil.graphics, 13, 0, challengerPos >> 8, 6, 0, 0, 0);
                        if (currentLevel == 12 && currentState == 16 && gameMode != 10 && gameMode != 1 && gameMode != 2
                                && gameMode != 3) {
                            MathUtil.graphics.setColor(8129542);
                            MathUtil.graphics.fillRect(57, 292, 21, BarLayout.labelHeight);
                            MathUtil.graphics.setColor(660803);
                            MathUtil.graphics.fillRect(78, 292, 157, BarLayout.boxHeight);
                            short[] labelLines = sprites[1].layoutText(MathUtil.getText(240), 21);
                            sprites[1].drawWrappedText(MathUtil.graphics, MathUtil.getText(240), labelLines, 67, 297, 0,
                                    -1, 17, -1);
                            // The clip keeps the scrolling ticker inside its box and is reset to
                            // the full screen afterwards.
                            MathUtil.graphics.setClip(78, 292, 157, BarLayout.boxHeight);
                            if (tickerReveal >= 0) {
                                String ticker = MathUtil.getText(241);
                                // Two frames per character: a tickerReveal of 10 shows the first 6
                                // characters; from length - 2 on, the whole string is kept.
                                int shown = tickerReveal / 2;
                                int length = ticker.length();
                                if (shown < ticker.length() - 2) {
                                    ticker = ticker.substring(0, shown + 1);
                                }
                                short[] tickerLines;
                                short lineCount;
                                // One or two lines sit at y 297; longer text stays at 285 while
                                // being revealed.
                                if ((lineCount = (tickerLines = sprites[1].layoutText(ticker, 157))[0]) <= 2) {
                                    sprites[1].drawWrappedText(MathUtil.graphics, ticker, tickerLines, 83, 297, 0, -1, 20,
                                            -1);
                                } else if (shown < length) {
                                    sprites[1].drawWrappedText(MathUtil.graphics, ticker, tickerLines, 83, 285, 0, -1, 20,
                                            -1);
                                } else {
                                    int textY;
                                    // Once fully shown, the text scrolls up one pixel per frame and
                                    // the loop wraps it by a whole block; with length 100, three
                                    // lines and tickerReveal 260 it starts at 225, and 225 + 36 is
                                    // still above 297, so it moves down one block.
                                    for (textY = 285 - (tickerReveal - (length << 1)); textY + lineCount * 12 < 297;
                                            textY += lineCount * 12 + BarLayout.boxHeight) {}
                                    sprites[1].drawWrappedText(MathUtil.graphics, ticker, tickerLines, 83, textY, 0, -1,
                                            20, -1);
                                }
                                tickerReveal++;
                            }
                            MathUtil.graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                        }
                        enemyCount++;
                    }
                } else if (gameMode != 14) {
                    int levelFrame = clipRounds;
                    int ammo = spareClips;
                    // Negative level and ammo are clamped only for drawing; the fields are left as
                    // they are.
                    if (levelFrame < 0) {
                        levelFrame = 0;
                    }
                    if (ammo < 0) {
                        ammo = 0;
                    }
                    // A count of 0 or less triggers countQueued again on every frame until it
                    // comes back positive.
                    if (lastDirection2 <= 0) {
                        lastDirection2 = countQueued();
                    }
                    if (lastDirection2 > 0) {
                        // Outside state 5 and hint mode the plain slot frame 6 is drawn; otherwise
                        // frame 12 + clipRounds.
                        if (gameMode != 5 && !inMenu) {
                            sprites[4].drawFrame(MathUtil.graphics, 6, 155, 23, 0, 0, 0);
                        } else {
                            sprites[4].drawFrame(MathUtil.graphics, levelFrame + 12, 155, 23, 0, 0, 0);
                        }
                        int weaponIcon;
                        // The special weapon icon takes priority over the alt one, and only then
                        // does params[4] pick the icon.
                        if (playerUnit.hasSpecialWeapon()) {
                            weaponIcon = 221;
                        } else if (playerUnit.hasAltWeapon()) {
                            weaponIcon = 261;
                        } else {
                            switch (playerUnit.params[4]) {
                                case 1:
                                    weaponIcon = 46;
                                    break;
                                case 2:
                                    weaponIcon = 45;
                                    break;
                                default:
                                    weaponIcon = 47;
                                    break;
                            }
                        }
                        sprites[4].drawFrame(MathUtil.graphics, weaponIcon, 155, 23, 0, 0, 0);
                    }
                    if (gameMode != 5 && !inMenu) {
                        if (gameMode == 13) {
                            sprites[4].drawFrame(MathUtil.graphics, 6, 155, 23, 0, 0, 0);
                            sprites[4].drawFrame(MathUtil.graphics, 50, 155, 23, 0, 0, 0);
                        } else {
                            Actor selected;
                            if ((selected = Actor.findById(Actor.selectedId)) != null) {
                                switch (selected.type) {
                                    case 4:
                                        {
                                            int itemIcon;
                                            // The item icon shows only for flag 0x1000, a params[0]
                                            // other than 7 and a non-zero params[12], because 37 +
                                            // 0 is rejected.
                                            if ((selected.flags & 0x1000) != 0 && selected.params[0] != 7
                                                    && (itemIcon = 37 + selected.params[12]) != 37) {
                                                sprites[4].drawFrame(MathUtil.graphics, 6, 155, 23, 0, 0, 0);
                                                sprites[4].drawFrame(MathUtil.graphics, itemIcon, 155, 23, 0, 0, 0);
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                        }
                    } else {
                        // Type 1 shows the ammo count, type 2 a charge bar, and other types a
                        // fixed string in place of a count.
                        switch (playerUnit.params[4]) {
                            case 1:
                                sprites[4].drawFrame(MathUtil.graphics, 256, 152, 61, 0, 0, 0);
                                sprites[2].drawString(MathUtil.graphics,
                                        new StringBuffer().append("X").append(ammo).toString(), 153, 56, 20, true);
                                break;
                            case 2:
                                {
                                    MathUtil.graphics.setColor(0);
                                    MathUtil.fillRect(113, 17, 29, 7);
                                    int chargeColor = chargeLevel == 100 ? 350434 : 16711680;
                                    MathUtil.graphics.setColor(chargeColor);
                                    MathUtil.fillRect(113, 17, chargeLevel * 29 / 100, 7);
                                    break;
                                }
                            default:
                                sprites[4].drawFrame(MathUtil.graphics, 256, 152, 61, 0, 0, 0);
                                sprites[2].drawString(MathUtil.graphics, "X|", 153, 56, 20, true);
                                break;
                        }
                        if (lastDirection2 > 1 && bonusCount > 0) {
                            sprites[1].drawString(MathUtil.graphics, "\\^\\1*\\^\\0", 158, 27, 20, true);
                        }
                    }
                }
            }
        }
        // The QTE bar and the two gauges come after the HUD but before the fade, so fades cover them.
        drawQte();
        drawSlots();
        if (fadeRunning) {
            // The clip is reset because the ticker and other steps may have narrowed it.
            MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            switch (fadeMode) {
                case 0:
                    // In type 0, fadeAmount becomes the alpha byte of a black tile below the top
                    // strip, so 255 covers that area fully.
                    MathUtil.setFillColor(fadeAmount << 24);
                    drawTile(0, 12, Screen.screenWidth, Screen.screenHeight - 12);
                    break;
                case 1:
                    MathUtil.graphics.setColor(0);
                    MathUtil.graphics.fillRect(0, 12, fadeAmount, Screen.screenHeight - 12);
                    MathUtil.graphics.fillRect(Screen.screenWidth - fadeAmount, 12, fadeAmount, Screen.screenHeight - 12);
                    break;
                case 2:
                case 3:
                    MathUtil.graphics.setColor(0);
                    MathUtil.graphics.fillRect(0, 12, Screen.screenWidth, fadeAmount);
                    MathUtil.graphics.fillRect(0, Screen.screenHeight - fadeAmount, Screen.screenWidth, fadeAmount);
                    break;
                default:
                    break;
            }
        }
        if (debugInfo) {
            Actor.drawOverlays();
        }
        if (introTimer > 0) {
            // the banner slides in, holds, then slides out
            String bannerText = getText(57);
            // measureText leaves its width in SpriteSheet.textWidth, which must be read before any
            // other measurement.
            sprites[2].measureText(bannerText, null);
            int textWidth = SpriteSheet.textWidth;
            int bannerX = Screen.screenWidth / 2;
            // With a 240-pixel screen and a 100-pixel text, tick 22 gives 120 - 170 * 3 / 5 = 18,
            // and tick 24 puts the center at -50, just off the left edge.
            if (introTimer >= 19) {
                bannerX -= (Screen.screenWidth / 2 + textWidth / 2) * (introTimer - 19) / 5;
            } else if (introTimer <= 5) {
                bannerX += (Screen.screenWidth / 2 + textWidth / 2) * (5 - introTimer) / 5;
            }
            sprites[2].setPalette(0);
            sprites[2].drawString(MathUtil.graphics, bannerText, bannerX, 80, 3, true);
            introTimer--;
        }
        if (inMenu) {
            // In hint mode the capture gauge is drawn the same way as in state 5, but without
            // checking bonusCount.
            if (activeObject != null) {
                int progressFrame = 13 + activeParam / 10;
                if (activeParam == 100) {
                    progressFrame = frameCount2 % 2 == 0 ? 22 : 23;
                }
                sprites[5].drawFrame(MathUtil.graphics, progressFrame, activeObject.screenX, activeObject.screenY - 22,
                        0, 0, 0);
            }
            if (bannerTextId > 0) {
                // The box sits 40 pixels above Layout.boxY, and bannerOffset is forced to 0 every
                // frame.
                int boxY = Layout.boxY;
                boxY -= 40;
                bannerOffset = 0;
                MathUtil.setFillColor(-805302758);
                drawTile(Layout.boxX, boxY + bannerOffset, Layout.boxWidth, 35);
                MathUtil.graphics.setColor(-16777216);
                MathUtil.drawRect(Layout.boxX, boxY + bannerOffset, Layout.boxWidth, 35);
                MathUtil.graphics.setColor(-16743937);
                MathUtil.drawRect(Layout.boxX + 1, boxY + 1 + bannerOffset, Layout.boxWidth - 2, 33);
                MathUtil.drawRect(Layout.boxX + 2, boxY + 2 + bannerOffset, Layout.boxWidth - 4, 31);
                // The text is wrapped again every frame to the box width minus 34 and centered
                // inside it.
                short[] hintLines = sprites[1].layoutText(getText(bannerTextId), Layout.boxWidth - 18 - 16);
                sprites[1].drawWrappedText(MathUtil.graphics, getText(bannerTextId), hintLines,
                        Layout.boxX + (Layout.boxWidth >> 1), boxY + bannerOffset + 3 + 17, 0, -1, 3, -1);
            }
        }
    }

    /**
     * The story whose pages the intro screen (state 10) shows: cursorRow, which updateFrame sets
     * from currentLevel in step 0 of state 10 and uses in step 6 as the row of the save byte it
     * marks.
     */
    private static int getStoryIndex() {
        return cursorRow;
    }

    /**
     * Called by paintScreen when the outgoing portrait of a unit swap has risen out of view, right
     * after bonusCount is reset to 3. Nothing else changes at that point on this version, so it
     * does nothing.
     */
    private static void onPortraitSwapped() {
    }
    
/**
 * Runs one frame of game logic as a state machine built on shared static fields. Each frame first
 * checks three secret key sequences and then the two gauge slots, which move a pending amount into
 * or out of each slot's value. If slot 0 is not in the middle of a bulk transfer, the frame goes
 * on to a menu sub-step, then a switch on gameMode for the current mode's input and animation,
 * then actor updates and camera drawing. After that come the typewriter message, scroll, health
 * bar, timed challenge and fade. Step counters such as counter, dieDelay and offsetX must
 * advance in order across frames. Most modes end by restoring previousScene with setState and
 * calling executeCommand(100, 0, id, ...).
 */

  /**
   * Advances the whole game by one frame and reads input through MathUtil's key queries and
   * frameTime. Its work depends on fields set by earlier frames and by setState or executeCommand.
   * If slot 0 of the gauges is moving a pending amount in transfer modes 0, 2 or 3, everything
   * after the gauge loop is skipped for that frame, including drawing. The fade branch can return
   * early after calling clearPending.
   */
  private void updateFrame()
  {
    // secret key sequences
    cheats:
    {
      int key;
      // The key is polled once and shared by all three sequences, so one press can advance several
      // of them. A result of -1 means no key and keeps progress; any other wrong key resets that
      // sequence to its start.
      if ((key = MathUtil.pollKey()) == attackSlots[combo1Index2])
      {
        // When the sequence completes, blinkOn toggles and the labeled break skips the other two
        // checks for this frame.
        if (++combo1Index2 == attackSlots.length)
        {
          combo1Index2 = 0;
          blinkOn = (!blinkOn);
          playSound(1, 37, false);
          break cheats;
        }
      }
      else if (key != -1)
      {
        combo1Index2 = 0;
      }
      if (key == combo2[combo1Index])
      {
        if (++combo1Index == combo2.length)
        {
          combo1Index = 0;
          // pendingAction becomes the first of flags 0, 1 and 2 that isFlagSet reports unset for
          // cursorRow, or 2 when the first two are set. Mode 10 step 6 later stores this bit in
          // saveData.
          if (!isFlagSet(cursorRow, 0)) {
            pendingAction = 0;
          } else if (!isFlagSet(cursorRow, 1)) {
            pendingAction = 1;
          } else {
            pendingAction = 2;
          }
          // Mode 10 is only entered when countBits does not report all three flags for cursorRow.
          if (countBits(cursorRow) != 3)
          {
            busy = true;
            setState(10);
            playSound(1, 37, false);
          }
          break cheats;
        }
      }
      else if (key != -1)
      {
        combo1Index = 0;
      }
      if (key == combo3[combo3Index])
      {
        if (++combo3Index == combo3.length)
        {
          combo3Index = 0;
          keysEnabled = (!keysEnabled);
          playSound(1, 37, false);
        }
      }
      else if (key != -1)
      {
        combo3Index = 0;
      }
    }
    
    // Checks the two gauge slots in order. break enemies ends the loop, so when slot 0 finishes
    // its mode 4 animation, slot 1 is not processed that frame.
    enemies:
    for (int slot = 0; slot < 2; slot++)
    {
      // A slot is skipped when it is inactive, when it is kind 5 outside mode 0, or when it is
      // kind 1 or 2 in modes 1, 6 or 10 or while qteActive.
      if ((!gaugeActive[slot]) || ((gaugeKind[slot] == 5) && (gameMode != 0)) || (((gaugeKind[slot] == 2) || (gaugeKind[slot] == 1)) && ((gameMode == 1) || (gameMode == 6) || (gameMode == 10) || (qteActive)))) {
        continue;
      }
      switch (gaugeMode[slot])
      {
      case 0: 
      case 2: 
      case 3: 
        // Modes 0, 2 and 3 move the whole gaugeFeed into gaugePending at once and clear it. The
        // amount then drains into the gauge at the per-frame step.
        if (gaugeFeed[slot] == 0) break;
        gaugePending[slot] += gaugeFeed[slot];
        gaugeFeed[slot] = 0;
        break;
      case 1: 
        if (gaugeFeed[slot] == 0) break;
        // Mode 1 adds 40 per frame and releases gaugeFeed once the timer passes gaugeInterval /
        // enemyDiv. For example, with span 400 and div 2 the threshold is 200: the timer reaches
        // 240 on the sixth frame and keeps the 40 remainder.
        enemyTimer[slot] += 40;
        if (enemyTimer[slot] > gaugeInterval[slot] / enemyDiv[slot])
        {
          enemyTimer[slot] -= gaugeInterval[slot] / enemyDiv[slot];
          gaugePending[slot] += gaugeFeed[slot];
        }
        break;
      case 4: 
        // The animation frame advances to 18 and then holds while the gauge is above zero. Once
        // past 38 the slot turns off.
        if ((enemyFrames[slot] < 18) || (gaugeValue[slot] <= 0)) {
          enemyFrames[slot] += 1;
        }
        if (enemyFrames[slot] > 38)
        {
          gaugeActive[slot] = false;
          break enemies;
        }
        break;
      case 5: 
      {
        int width = sprites[4].getFrameWidth(218);
        int height = sprites[4].getFrameHeight(218);
        int[] area = new int[4];
        int focusX = Actor.focusX >> 8;
        int focusY = Actor.focusY >> 8;
        // Builds a box at 40% of the frame's width and height on each side of the focus point; the
        // >> 8 turns fixed-point focus into pixels. For example, width 50 gives ±20 px.
        area[0] = (focusX - width * 40 / 100);
        area[2] = (focusX + width * 40 / 100);
        area[1] = (focusY - height * 40 / 100);
        area[3] = (focusY + height * 40 / 100);
        
        // Pixel edges are shifted by the map offsets and divided by the 12-pixel tile size to get
        // tile indices.
        int mapOffsetX = Sprite.layerInfo[0][12];
        int mapOffsetY = Sprite.getLayerOffsetY(0) - 12;
        int tileLeft = (area[0] + mapOffsetX) / 12;
        int tileTop = (area[1] + mapOffsetY) / 12;
        int tileRight = (area[2] + mapOffsetX) / 12;
        int tileBottom = (area[3] + mapOffsetY) / 12;
        // Each tile index is clamped to the map grid, columns by layerInfo[0][2] and rows by
        // layerInfo[0][3]. For example, tileLeft -3 becomes 0, and 99 on a 40-column map becomes 39.
        int firstColumn = 0 > (Sprite.layerInfo[0][2] - 1 < tileLeft ? Sprite.layerInfo[0][2] - 1 : tileLeft) ? 0 : Sprite.layerInfo[0][2] - 1 < tileLeft ? Sprite.layerInfo[0][2] - 1 : tileLeft;
        
        int firstRow = 0 > (Sprite.layerInfo[0][3] - 1 < tileTop ? Sprite.layerInfo[0][3] - 1 : tileTop) ? 0 : Sprite.layerInfo[0][3] - 1 < tileTop ? Sprite.layerInfo[0][3] - 1 : tileTop;
        
        int lastColumn = 0 > (Sprite.layerInfo[0][2] - 1 < tileRight ? Sprite.layerInfo[0][2] - 1 : tileRight) ? 0 : Sprite.layerInfo[0][2] - 1 < tileRight ? Sprite.layerInfo[0][2] - 1 : tileRight;
        
        int lastRow = 0 > (Sprite.layerInfo[0][3] - 1 < tileBottom ? Sprite.layerInfo[0][3] - 1 : tileBottom) ? 0 : Sprite.layerInfo[0][3] - 1 < tileBottom ? Sprite.layerInfo[0][3] - 1 : tileBottom;
        
        // a blocking tile inside the area prevents the catch
        boolean blocked = false;
        search:
        for (int column = firstColumn; column <= lastColumn; column++) {
          for (int row = firstRow; row <= lastRow; row++) {
            if ((tileFlags[column][row] & 0x8) != 0)
            {
              blocked = true;
              break search;
            }
          }
        }
        boolean caught;
        if (blocked)
        {
          caught = false;
        }
        else
        {
          // With no blocking tile, the catch itself uses a tighter 30% box, and camera2's screen
          // point must fall inside it.
          area[0] = (focusX - width * 30 / 100);
          area[2] = (focusX + width * 30 / 100);
          area[1] = (focusY - height * 30 / 100);
          area[3] = (focusY + height * 30 / 100);
          caught = Actor.containsPoint(camera2.screenX, camera2.screenY, area);
        }
        if (caught)
        {
          // A catch sets gaugePending to the remaining gap, so the gauge fills up to gaugeMax over
          // the next frames, and kills increases by one.
          gaugePending[slot] = (gaugeMax[slot] - gaugeValue[slot]);
          kills++;
          break;
        }
        if (gaugeFeed[slot] == 0) break;
        // Without a catch, the gauge drains by gaugeFeed each time gaugeInterval milliseconds of
        // frame time pass.
        enemyTimer[slot] += MathUtil.frameTime;
        if (enemyTimer[slot] > gaugeInterval[slot])
        {
          enemyTimer[slot] -= gaugeInterval[slot];
          gaugePending[slot] -= gaugeFeed[slot];
        }
        break;
      }
      default: 
        break;
      }
      
      // Per-frame transfer step: 3 for modes 2, 3 and 4, gaugeFeed for mode 5, otherwise 1.
      int step = 1;
      if ((gaugeMode[slot] == 2) || (gaugeMode[slot] == 3)) {
        step = 3;
      } else if (gaugeMode[slot] == 4) {
        step = 3;
      } else if (gaugeMode[slot] == 5) {
        step = gaugeFeed[slot];
      }
      // Moves one step between gaugePending and the gauge, and gaugePending is clamped at zero. For
      // example, gaugePending 2 with step 3 adds 3 to the gauge and leaves gaugePending at 0; the
      // checks below then clamp the gauge.
      if (gaugePending[slot] != 0)
        if (gaugePending[slot] > 0)
        {
          gaugeValue[slot] += step;
          gaugePending[slot] -= step;
          if (gaugePending[slot] < 0) {
            gaugePending[slot] = 0;
          }
        } else
        {
          gaugeValue[slot] -= step;
          gaugePending[slot] += step;
          if (gaugePending[slot] > 0) {
            gaugePending[slot] = 0;
          }
        }
      if (gaugeValue[slot] <= 0)
      {
        gaugeValue[slot] = 0;
        // A kind-3 slot enters bossPhase 1 the first time it empties and stays active afterward.
        if ((gaugeKind[slot] == 3) && (bossPhase == 0)) {
          bossPhase += 1;
        }
        // The empty command runs unless the slot is in mode 2. Kind 1 keeps its command id, and
        // every kind except 3 turns off.
        if ((gaugeEmptyScript[slot] > 0) && (gaugeMode[slot] != 2))
        {
          executeCommand(100, 0, gaugeEmptyScript[slot], -1, -1, -1, -1, -1, -1);
          if (gaugeKind[slot] != 1) {
            gaugeEmptyScript[slot] = -1;
          }
          if (gaugeKind[slot] != 3) {
            gaugeActive[slot] = false;
          }
        }
      }
      else if (gaugeValue[slot] >= gaugeMax[slot])
      {
        gaugeValue[slot] = gaugeMax[slot];
        // The full command runs once, unless the slot is in mode 3, and then the slot turns off.
        if ((gaugeFullScript[slot] > 0) && (gaugeMode[slot] != 3))
        {
          executeCommand(100, 0, gaugeFullScript[slot], -1, -1, -1, -1, -1, -1);
          gaugeFullScript[slot] = -1;
          gaugeActive[slot] = false;
        }
      }
      
      if (gaugeKind[slot] == 4)
      {
        if (gaugeValue[slot] <= 0)
        {
          // When a kind-4 slot empties, cameraTarget2's params[2] is set to 3 once. The guard stops
          // playSound and disableSound from repeating on later frames. Above zero and up to 20,
          // effect 7 plays every frame.
          if (cameraTarget2.params[2] != 3)
          {
            cameraTarget2.params[2] = 3;
            cameraTarget2.params[16] = 0;
            playSound(2, -1, false);
            Actor.disableSound();
          }
        }
        else if (gaugeValue[slot] <= 20) {
          cameraTarget2.playEffect(7);
        }
      }
      if ((gaugeKind[slot] == 3) && (bossPhase > 0) && (gaugeValue[slot] <= gaugeMax[slot] / 2) && 
        (gaugeValue[slot] > 0)) {
        camera2.playEffect(7);
      }
    }
    // The rest of the frame runs only when slot 0 is not bulk-transferring in modes 0, 2 or 3, or
    // when it has no pending amount.
    if ((gaugeMode[0] != 2) && (gaugeMode[0] != 3) && (gaugeMode[0] != 0) || 
      (gaugePending[0] == 0)) {
      if (inMenu) {
        switch (tutorialStepMode)
        {
        case 0: 
        {
          // tutorialKeyArg decides which key pair confirms. Pressing key 18 or 19 leaves the switch
          // without clearing keys; any other unconfirmed frame clears keys so stale presses are not
          // counted.
          boolean confirmed = false;
          if ((tutorialKeyArg == 5) && ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5)))) {
            confirmed = true;
          } else if ((tutorialKeyArg == 4) && ((MathUtil.isKeyPressed(10)) || (MathUtil.isKeyPressed(3)))) {
            confirmed = true;
          } else if ((tutorialKeyArg == 6) && ((MathUtil.isKeyPressed(12)) || (MathUtil.isKeyPressed(4)))) {
            confirmed = true;
          } else if ((tutorialKeyArg == 0) && (MathUtil.isKeyPressed(6))) {
            confirmed = true;
          } else if ((tutorialKeyArg == 1) && (MathUtil.isKeyPressed(16))) {
            confirmed = true;
          } else if ((MathUtil.isKeyPressed(18)) || (MathUtil.isKeyPressed(19)))
            break;
          if (confirmed)
          {
            tutorialWaitsForKey = false;
            tutorialStepMode = -1;
            bannerTextId = -1;
            tutorialKeyArg += 80;
          }
          else
          {
            MathUtil.clearKeys();
          }
          break;
        }
        case 1: 
        {
          boolean confirmed = false;
          // Confirms only when none of the listed keys was pressed this frame and the direction key
          // for tutorialKeyArg is held. The target actor's position must also lie inside
          // playerUnit's hit box.
          if (!MathUtil.isKeyPressed(11) && !MathUtil.isKeyPressed(5) && !MathUtil.isKeyPressed(6) && !MathUtil.isKeyPressed(16) && 
            !MathUtil.isKeyPressed(8) && !MathUtil.isKeyPressed(1) && !MathUtil.isKeyPressed(14) && !MathUtil.isKeyPressed(2) && 
            !MathUtil.isKeyPressed(7) && !MathUtil.isKeyPressed(9) && !MathUtil.isKeyPressed(13) && !MathUtil.isKeyPressed(15))
          {
            if ((tutorialKeyArg == 4) && ((MathUtil.isKeyHeld(10)) || (MathUtil.isKeyHeld(3)))) {
              confirmed = true;
            } else if ((tutorialKeyArg == 6) && ((MathUtil.isKeyHeld(12)) || (MathUtil.isKeyHeld(4)))) {
              confirmed = true;
            } else if ((MathUtil.isKeyPressed(18)) || (MathUtil.isKeyPressed(19)))
              break;
          }
          if (confirmed)
          {
            Actor target = Actor.findById(tutorialActorId);
            if (Actor.containsPoint(target.x >> 8, target.y >> 8, playerUnit.hitBox))
            {
              tutorialWaitsForKey = false;
              tutorialStepMode = -1;
              bannerTextId = -1;
              tutorialKeyArg += 80;
              MathUtil.clearKeys();
            }
          }
          else
          {
            MathUtil.clearKeys();
          }
          break;
        }
        case 2: 
          // activeParam climbs by 8 per frame and ends clamped at 100. For example, 96 goes to 104
          // and is set to 100 on the next frame. A value of 0 or below ends the step at once.
          if (activeParam > 100)
          {
            activeParam = 100;
            tutorialStepMode = -1;
          }
          else if (activeParam > 0)
          {
            activeParam += 8;
          }
          else
          {
            tutorialStepMode = -1;
          }
          break;
        case 3: 
        {
          // Runs one attack from tutorialSourceId's actor on tutorialActorId's actor and then
          // clears the sub-step.
          Actor source = Actor.findById(tutorialSourceId);
          source.attack(Actor.findById(tutorialActorId), tutorialKeyArg == 1, false, source.type == 5, 
            source.params[4]);
          tutorialStepMode = -1;
          break;
        }
        default: 
          break;
        }
      }
      
      boolean updateActors = false;
      if (gameMode != 11) {
        // Counts play time in milliseconds for the ending score, but not during the ending itself.
        levelTimeMillis += (long) MathUtil.frameTime;
      }
      
      switch (gameMode)
      {
      case 0: 
        dispatchActors();
        updateActors = true;
        break;
      case 1: 
        if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5))) {
          // Confirm skips ahead by a page of textLineCount. The mode returns to previousScene once
          // dialogFirstLine reaches dialogLineTotal or a skip was asked.
          dialogFirstLine += textLineCount;
        }
        if ((skipAllowed) && (MathUtil.isKeyPressed(18)))
        {
          skipRequested = true;
          MathUtil.clearKey(18);
          playSound(1, 36, false);
        }
        if ((dialogFirstLine >= dialogLineTotal) || (skipRequested)) setState(previousScene);
        break;
      case 2: 
        dispatchActors();
        if (!tutorialWaitsForKey)
        {
          // A skip runs stepGroup repeatedly within this frame while skipAllowed stays true. It
          // stops when a group finishes, when the mode becomes 11 (sending it to 22), or when the
          // mode leaves 1, 2, 3 and 8.
          if (((skipAllowed) && (MathUtil.isKeyPressed(18))) || (skipRequested)) {
            skipRequested = true;
            MathUtil.clearKeys();
            while (skipAllowed)
            {
              if (stepGroup())
              {
                deactivateBlock();
                break;
              }
              // The mode is read after stepGroup, so setState can restore it once deactivateBlock
              // and restoreState have run.
              int mode = gameMode;
              if (mode == 11)
              {
                setState(22);
                break;
              }
              if (((gameMode != 2) && (gameMode != 1) && (gameMode != 3) && 
                (gameMode != 8)) || (gameMode == 6))
              {
                deactivateBlock();
                restoreState();
                setState(mode);
                break;
              }
            }
            // After a skip, actors are reindexed and all skip flags are cleared so the next frame
            // runs normally.
            Actor.reindex(true);
            skipAllowed = false;
            skipRequested = false;
            switchingActor = false;
          }
          else if (stepGroup()) {
            deactivateBlock();
          }
        }
        updateActors = true;
        break;
      case 3: 
        restoreState();
        updateActors = true;
        break;
      case 5: 
        dispatchActors();
        updateActors = true;
        break;
      case 6: 
        if (menuCount >= 1) {
          if ((MathUtil.isKeyPressed(8)) || (MathUtil.isKeyPressed(1)))
          {
            if (listIndex > 0)
            {
              // Moving the list cursor recomputes the highlight's y position. The line gap between
              // the entry's start index and its prefix end is multiplied by the font's line pitch.
              // For example, 3 lines with font height 12 and spacing 2 add 42.
              cursorBaseX = computeStartIndex(--listIndex);
              cursorTargetY = prefixEnd(listIndex);
              cursorTargetX = (Bounds.heightMinus67 + 11 + (cursorTargetY - cursorBaseX) * (sprites[1]
                .getFontHeight() + sprites[1].getLineSpacing()));
            }
          }
          else if ((MathUtil.isKeyPressed(14)) || (MathUtil.isKeyPressed(2)))
          {
            if (listIndex < menuCount - 1)
            {
              cursorBaseX = computeStartIndex(++listIndex);
              cursorTargetY = prefixEnd(listIndex);
              cursorTargetX = (Bounds.heightMinus67 + 11 + (cursorTargetY - cursorBaseX) * (sprites[1]
                .getFontHeight() + sprites[1].getLineSpacing()));
            }
          }
          else if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5)))
          {
            MathUtil.clearKeys();
            // The scene is restored before the chosen entry's command runs, so the command starts
            // in that scene.
            setState(previousScene);
            executeCommand(100, 0, gridC[listIndex][1], -1, -1, -1, -1, -1, -1);
          }
        }
        break;
      case 7: 
        if ((MathUtil.isKeyPressed(10)) || (MathUtil.isKeyPressed(3)))
        {
          // Both directions wrap: with eventCount 4, moving left from 0 goes to 3 and moving right
          // from 3 goes to 0.
          if (--eventIndex < 0) {
            eventIndex = (eventCount - 1);
          }
        }
        else if ((MathUtil.isKeyPressed(12)) || (MathUtil.isKeyPressed(4)))
        {
          if (++eventIndex >= eventCount) {
            eventIndex = 0;
          }
        }
        else if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5)))
        {
          choiceMenuPhase = 2;
        }
        break;
      case 8: 
        // Confirm is only accepted once swapPhase has reached 2; swapPhase 3 returns to
        // previousScene.
        if (((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5))) && 
          (swapPhase == 2)) {
          swapPhase = 3;
        }
        if (swapPhase == 3) {
          setState(previousScene);
        }
        updateActors = true;
        break;
      case 9: 
        delayTicks += 1;
        // Waits until capturedCount clears, or at most 46 frames by delayTicks, before returning.
        if ((capturedCount == 0) || (delayTicks > 45))
        {
          capturedCount = 0;
          setState(previousScene);
        }
        dispatchActors();
        updateActors = true;
        break;
      case 10: 
        switch (counter)
        {
        case 0: 
          // Step 0 places the marker at half screen width and y 161. Its animation comes from the
          // old cursorRow flags before cursorRow is recomputed from currentLevel.
          confirmMarker = new Sprite(sprites[4], Screen.screenWidth >> 1, 161);
          confirmMarker.setAnimation(21 + countBits(cursorRow), 1);
          cutsceneTimer = 0;
          cutsceneAccum = 0;
          cutsceneDist = 0;
          cursorRow = findThresholdIndex(currentLevel);
          Actor.clearFlags();
          counter += 1;
          break;
        case 1: 
          if (cutsceneTimer >= 10)
          {
            cutsceneTimer = -140;
            counter += 1;
            playSound(1, 37, false);
          }
          else
          {
            cutsceneTimer += 1;
          }
          break;
        case 2: 
          // The slide moves at 161 pixels per second of frame time. For example, a 50 ms frame
          // adds 8. The first half-width fills cutsceneAccum, then the marker x is set from
          // cutsceneDist.
          if ((cutsceneAccum += MathUtil.frameTime * 161 / 1000) > Screen.screenWidth >> 1)
          {
            cutsceneAccum = (Screen.screenWidth >> 1);
            confirmMarker.x = (cutsceneDist - (Screen.screenWidth >> 1));
            counter += 1;
          }
          break;
        case 3: 
          // cutsceneDist grows at the same rate up to the full width, so marker x moves from minus
          // half width to plus half width.
          if ((cutsceneDist += MathUtil.frameTime * 161 / 1000) > Screen.screenWidth)
          {
            cutsceneDist = Screen.screenWidth;
            counter += 1;
          }
          confirmMarker.x = (cutsceneDist - (Screen.screenWidth >> 1));
          break;
        case 4: 
          confirmMarker.update(animSpeed);
          if (confirmMarker.isFinished()) {
            counter += 1;
          }
          break;
        case 5: 
          counter += 1;
          break;
        case 6: 
          if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5)))
          {
            setState(previousScene);
            int row = cursorRow;
            int action = pendingAction;
            // Stores pendingAction as a bit in the save byte for this row and writes the save,
            // using the cursorRow set in step 0.
            saveData[(row + 26)] = ((byte)(saveData[(row + 26)] | 1 << action));
            writeSaveData();
            busy = false;
            confirmMarker = null;
            playSound(1, 28, false);
            Actor.refresh(true);
          }
          break;
        default: 
          break;
        }
        break;
      case 11: 
        switch (dieDelay)
        {
        case 0: 
          endingTimer = 0;
          // Step 0 resets the ending counters and records the level, then jumps to step 4.
          // savedScore starts at -1.
          endingRows = countSlots();
          endingRow = 0;
          endingRowTimer = 0;
          endingLevel = currentLevel;
          savedScore = -1;
          starsImproved = false;
          flagL = false;
          Sprite.clearCache();
          playSound(0, 4, false);
          dieDelay = 4;
          break;
        case 4: 
          // The header timer rises 8 per frame to 184, which takes 23 frames; confirm skips it.
          if ((endingTimer += 8) >= 184)
          {
            endingTimer = 184;
            dieDelay = 5;
          }
          else if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5)))
          {
            endingTimer = 184;
            dieDelay = 5;
          }
          break;
        case 5: 
          // Each row takes 10 timer units per frame against its delay: 100 for rows marked in
          // itemTable, giving 10 frames, and 0 otherwise. Confirm reveals all rows and sets flagL.
          if (endingRow < endingRows)
          {
            endingRowTimer += 10;
            int rowDelay = 0;
            if ((itemTable[endingRow][0] != -1) && (itemTable[endingRow][3] == 1)) {
              rowDelay = 100;
            }
            if (endingRowTimer >= rowDelay)
            {
              endingRow += 1;
              endingRowTimer = 0;
            }
            if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5)))
            {
              endingRow = endingRows;
              endingRowTimer = 0;
              flagL = true;
            }
          }
          else
          {
            int previous = savedScore;
            long elapsed = levelTimeMillis;
            int seconds = (int)(elapsed / 1000L);
            // The new score subtracts 100 per elapsed minute of levelTimeMillis from the previous
            // value, adjusted by previous / 50, and is floored at zero.
            int score = previous - (seconds / 60 - previous / 50) * 100;
            if (score < 0) {
              score = 0;
            }
            
            scoreDelta = (score - savedScore);
            // If the rows were skipped, the count-up starts already finished.
            if (flagL) {
              scoreBonus = scoreDelta;
            } else {
              scoreBonus = 0;
            }
            savedScore = score;
            dieDelay = 6;
          }
          break;
        case 6: 
          // scoreBonus counts toward scoreDelta in steps of 10 and snaps on the last step. For
          // example, a delta of 25 shows 10, 20, 25. Confirm snaps at once.
          if ((scoreBonus < 0 ? -scoreBonus : scoreBonus) < (scoreDelta < 0 ? -scoreDelta : scoreDelta))
          {
            if (scoreDelta > 0) {
              if (scoreDelta - scoreBonus > 10)
              {
                scoreBonus += 10;
              } else {
                scoreBonus = scoreDelta;
              }
            } else if (scoreDelta - scoreBonus < -10)
            {
              scoreBonus -= 10;
            }
            else {
              scoreBonus = scoreDelta;
            }
            
            if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5)))
            {
              scoreBonus = scoreDelta;
            }
          }
          
          if (scoreBonus == scoreDelta)
          {
            // Adds this score to the stored total and writes it back little-endian into saveData
            // bytes 21 to 24. starsImproved records whether countStars rose because of it.
            int score = savedScore;
            int starsBefore = countStars();
            int total = readScoreRecord() + score;
            saveData[21] = ((byte)total);
            saveData[22] = ((byte)(total >> 8));
            saveData[23] = ((byte)(total >> 16));
            saveData[24] = ((byte)(total >> 24));
            writeSaveData();
            starsImproved = (countStars() > starsBefore);
            if (starsImproved) dieDelay = 7;
            else advanceState(); 
          }
          break;
        case 7: 
          if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5)))
          {
            boolean hasMore;
            // Star counts 1, 4, 7, 9 and 11 go straight to advanceState; other counts show step 8
            // first.
            switch (countStars())
            {
            case 1: 
            case 4: 
            case 7: 
            case 9: 
            case 11: 
              hasMore = false;
              break;
            default: 
              hasMore = true;
            }
            
            if (hasMore) dieDelay = 8;
            else {
              advanceState();
            }
          }
          break;
        case 8: 
          if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5)))
          {
            advanceState();
          }
          break;
        case 9: 
          if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5)))
          {
            setState(2);
            busy = false;
          }
          break;
        case 10: 
          if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5)))
          {
            setState(2);
            busy = false;
          }
          break;
        default: 
          break;
        }
        
        // Key 14 or 2 scrolls the list up by 5 while resultsBottom is above 127; key 8 or 1 scrolls
        // it back by 5 without going over resultsTopMax.
        if (((MathUtil.isKeyPressed(14)) || (MathUtil.isKeyPressed(2))) && 
          (resultsBottom > 127))
        {
          resultsTop -= 5;
        }
        if (((MathUtil.isKeyPressed(8)) || (MathUtil.isKeyPressed(1))) && 
          (resultsTop + 5 <= resultsTopMax))
        {
          resultsTop += 5;
        }
        
        setPendingState(-1, -1, false);
        break;
      case 12: 
        dispatchActors();
        break;
      case 13: 
        // While tutorialRunning, control passes to the script block and tutorialReturnMode records
        // which mode to resume.
        if (tutorialRunning)
        {
          tutorialReturnMode = 13;
          activateBlock(Actor.scriptCursor);
        }
        else
        {
          int dx = 0;
          int dy = 0;
          // Held keys give a direction of ±moveSpeed on each axis. Keys 9, 7, 13 and 15 set both
          // axes and replace the other keys.
          if ((MathUtil.isKeyHeld(2)) || (MathUtil.isKeyHeld(14))) {
            dy = moveSpeed;
          } else if ((MathUtil.isKeyHeld(1)) || (MathUtil.isKeyHeld(8))) {
            dy = -moveSpeed;
          }
          if ((MathUtil.isKeyHeld(4)) || (MathUtil.isKeyHeld(12))) {
            dx = moveSpeed;
          } else if ((MathUtil.isKeyHeld(3)) || (MathUtil.isKeyHeld(10))) {
            dx = -moveSpeed;
          }
          if ((dx != 0) && (dy != 0))
          {
            dx = (dx < 0 ? -1 : 1) * moveSpeed;
            dy = (dy < 0 ? -1 : 1) * moveSpeed;
          }
          if (MathUtil.isKeyHeld(9))
          {
            dx = moveSpeed;
            dy = -moveSpeed;
          }
          else if (MathUtil.isKeyHeld(7))
          {
            dx = -moveSpeed;
            dy = -moveSpeed;
          }
          else if (MathUtil.isKeyHeld(13))
          {
            dx = -moveSpeed;
            dy = moveSpeed;
          }
          else if (MathUtil.isKeyHeld(15))
          {
            dx = moveSpeed;
            dy = moveSpeed;
          }
          int offsetX = 0;
          int offsetY = 0;
          if (!cursorHidden)
          {
            // Offset from the cursor to the target centre. It stays zero once the cursor is
            // hidden.
            offsetX = centerX - (Layout2.aimBarX + Layout2.aimBar2X >> 1);
            offsetY = centerY - Layout2.aimBarY;
          }
          // near the target the cursor starts to shake
          int distance;
          // Within 120 px the shake strength is (120 - distance) >> 2. For example, distance 40
          // gives 20. On about 60% of frames one of five jitter patterns adds to dx and dy.
          if ((distance = MathUtil.sqrt(offsetX * offsetX + offsetY * offsetY)) < 120)
          {
            int shake = 120 - distance >> 2;
            if (MathUtil.random(1, 100) < 60)
            {
              int pattern;
              if ((pattern = MathUtil.random(1, 5)) == 1)
              {
                dx += (offsetX < 0 ? -1 : 1) * shake;
                dy += -1 * (offsetY < 0 ? -1 : 1) * shake;
              }
              else if (pattern == 2)
              {
                dx += -1 * (offsetX < 0 ? -1 : 1) * shake;
                dy += (offsetY < 0 ? -1 : 1) * shake;
              }
              else if (pattern == 3)
              {
                dx += (offsetX < 0 ? -1 : 1) * shake * MathUtil.random(1, 2);
                dy += (offsetY < 0 ? -1 : 1) * shake * MathUtil.random(1, 2);
              }
              else if (pattern == 4)
              {
                dy += (offsetY < 0 ? -1 : 1) * shake;
              }
              else if (pattern == 5)
              {
                dx += (offsetX < 0 ? -1 : 1) * shake;
              }
            }
          }
          
          if ((dx != 0) || (dy != 0))
          {
            // Movement is in twentieths, and integer division drops anything under 20. For
            // example, moveSpeed 60 moves 3 px per frame.
            centerX += dx / 20;
            centerY += dy / 20;
          }
          if (centerX < Layout2.minX) {
            centerX = Layout2.minX;
          } else if (centerX > Layout2.maxX) {
            centerX = Layout2.maxX;
          }
          if (centerY < Layout2.minY) {
            centerY = Layout2.minY;
          } else if (centerY > Layout2.maxY) {
            centerY = Layout2.maxY;
          }
          // When the stealth timer runs out, the aim is abandoned and the aimFailScript command
          // runs.
          if ((aimTimeLeft -= MathUtil.frameTime) < 0)
          {
            setState(previousScene);
            playerUnit.setAction(0, true);
            executeCommand(100, 0, aimFailScript, -1, -1, -1, -1, -1, -1);
            break;
          }
          // Being within 5 px on both axes starts the lock-on animations 27 and 26. The cursor
          // hides once animation 27 finishes.
          if (((offsetX < 0 ? -offsetX : offsetX) < 5) && ((offsetY < 0 ? -offsetY : offsetY) < 5) && 
            (!cursorHidden))
          {
            aimBar.setAnimation(27, 1);
            aimBar2.setAnimation(26, 1);
            playSound(1, 36, false);
          }
          
          if (aimBar.animation == 27)
          {
            if (!aimBar.isFinished()) break;
            cursorHidden = true;
            aimBar.setAnimation(12, 1);
            aimBar2.setAnimation(11, 1);
          }
          
          // While hidden, the cursor is pinned to the target. Confirm with buttonFire's frame
          // between 22 and 28 locks on; confirm on any other frame above 0 misses and restarts the
          // cursor at a random x along the top edge.
          if ((cursorHidden) && (!cursorLocked))
          {
            centerX = (Layout2.aimBarX + Layout2.aimBar2X >> 1);
            centerY = Layout2.aimBarY;
            int frame = buttonFire.frame;
            boolean missed = false;
            if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5))) {
              if ((frame >= 22) && (frame <= 28))
              {
                if (!cursorLocked)
                {
                  cursorLocked = true;
                  aimBar.setAnimation(12, 1);
                  aimBar2.setAnimation(11, 1);
                  playSound(1, 36, false);
                }
              } else if (frame > 0) {
                missed = true;
              }
            }
            
            if (missed)
            {
              centerX = MathUtil.random(Layout2.minX, Layout2.maxX);
              centerY = Layout2.minY;
              buttonFire.setFrame(0);
              aimBar.setAnimation(8, -1);
              aimBar2.setAnimation(7, -1);
              cursorHidden = false;
              cursorLocked = false;
              break;
            }
          }
          
          // When locked on and both bars have finished, the aim succeeds and the aimSuccessScript
          // command runs.
          if ((cursorHidden) && (cursorLocked) && 
            (aimBar.isFinished()) && (aimBar2.isFinished()))
          {
            playerUnit.setAction(0, true);
            setState(previousScene);
            executeCommand(100, 0, aimSuccessScript, -1, -1, -1, -1, -1, -1);
          }
        }
        break;
      case 14: 
        if (tutorialRunning)
        {
          tutorialReturnMode = 14;
          activateBlock(Actor.scriptAim);
        }
        else
        {
          boolean handled = false;
          // Sweep speed is 29 units per second, with its sign from sweepReversed. For example, a 50
          // ms frame gives 1; frames shorter than 35 ms give 0.
          int delta = MathUtil.frameTime * 29 / 1000 * (sweepReversed ? -1 : 1);
          if ((inputKey = MathUtil.pollKey()) != -1)
          {
            if ((inputKey == 11) || (inputKey == 5))
            {
              // Confirm at step 41 freezes X, at step 42 freezes Y and reads the zone, and at step
              // 43 runs the chosen result.
              if (offsetX == 41)
              {
                offsetX += 1;
                playSound(1, 38, false);
              }
              else if (offsetX == 42)
              {
                offsetX += 1;
                int frameId = viewHeight > 0 ? 225 : 189;
                // Turns the aim point into pixel coordinates inside the target frame, which is
                // frame 225 when viewHeight is positive and 189 otherwise.
                int pixelX = sweepX - (Viewport.originX + sprites[4].frameOffsetX(frameId));
                int pixelY = sweepY - (Viewport.originY + sprites[4].frameOffsetY(frameId));
                int zone;
                if ((pixelX >= 0) && (pixelX < sprites[4].getFrameWidth(frameId)) && 
                  (pixelY >= 0) && (pixelY < sprites[4].getFrameHeight(frameId)))
                {
                  // the hit zone is told by the color of the target image under the cursor
                  int color = pixelBuffer[pixelX + pixelY * sprites[4].getFrameWidth(frameId)] & 0xFFFFFF;
                  
                  // Each reference colour goes through the display's colour (MathUtil.displayColor)
                  // so it can be compared with the pixel read above.
                  int zoneColor1 = MathUtil.displayColor(4521762);
                  int zoneColor2 = MathUtil.displayColor(3377305);
                  int zoneColor3 = MathUtil.displayColor(16742161);
                  int zoneColor3b = MathUtil.displayColor(16580348);
                  int zoneColor4 = MathUtil.displayColor(5601126);
                  
                  // Maps colour to zone: the first colour gives 1, the second 2, either of the
                  // next two 3, the fifth 4, and any other colour 0.
                  zone = color == zoneColor1 ? 1 
                    : color == zoneColor2 ? 2 
                    : (color != zoneColor3) && (color != zoneColor3b) 
                    ? color == zoneColor4 ? 4 : 0 : 3;
                }
                else
                {
                  zone = 0;
                }
                
                offsetY = zone;
                playSound(1, 28, false);
              }
              else if (offsetX == 43)
              {
                if (offsetY == 0)
                {
                  // Zone 0 runs viewY's command when it is positive. Otherwise it counts a
                  // failure on activeObject and drops to mode 5.
                  if (viewY > 0)
                  {
                    setState(lastScene);
                    executeCommand(100, 0, viewY, -1, -1, -1, -1, -1, -1);
                  }
                  else
                  {
                    if (activeObject != null) {
                      activeObject.params[10] += 1;
                      activeObject.params[6] += 1;
                    }
                    deactivateBlock();
                    restoreState();
                    setState(5);
                  }
                }
                else if (offsetY == 2)
                {
                  setState(lastScene);
                  executeCommand(100, 0, viewWidth, -1, -1, -1, -1, -1, -1);
                }
                else if (offsetY == 3)
                {
                  setState(lastScene);
                  executeCommand(100, 0, viewHeight, -1, -1, -1, -1, -1, -1);
                }
                else if (offsetY == 4)
                {
                  setState(lastScene);
                  executeCommand(100, 0, pixelCount, -1, -1, -1, -1, -1, -1);
                }
                else
                {
                  setState(lastScene);
                  executeCommand(100, 0, viewX, -1, -1, -1, -1, -1, -1);
                }
                
                playerUnit.setAction(0, true);
              }
              handled = true;
            }
            else if ((inputKey != 19) && ((!MathUtil.suspended) || (busy)))
            {
              if (inputKey == 18)
              {
                busy = true;
                stopSound(0);
                setSelectedIndex(20);
                handled = true;
              }
            }
            else
            {
              busy = true;
              stopSound(0);
              setSelectedIndex(12);
              handled = true;
            }
          }
          if (!handled)
          {
            if (offsetX == 41)
            {
              // The coordinate for the current step bounces between its limits and flips
              // sweepReversed at each end.
              if ((sweepX += delta) > 120)
              {
                sweepX = 120;
                sweepReversed = true;
              }
              else if (sweepX < 30)
              {
                sweepX = 30;
                sweepReversed = false;
              }
            }
            else if (offsetX == 42)
            {
              if ((sweepY += delta) > Viewport.aimMaxY)
              {
                sweepY = Viewport.aimMaxY;
                sweepReversed = true;
              }
              else if (sweepY < Viewport.aimMinY)
              {
                sweepY = Viewport.aimMinY;
                sweepReversed = false;
              }
            }
          }
          
          // Maps sweepX from 30..120 linearly onto aimStartX..aimEndX; for example, 75 gives the
          // midpoint. sweepY is mapped the same way between its limits.
          targetX = (Viewport.aimStartX + (Viewport.aimEndX - Viewport.aimStartX) * (sweepX - 30) / 90);
          targetY = (Viewport.aimStartY + 
            (Viewport.aimEndY - Viewport.aimStartY) * (sweepY - Viewport.aimMinY) / (Viewport.aimMaxY - Viewport.aimMinY));
          
          // When the sweepTimeLeft runs out, the same failure path as zone 0 without reserve runs.
          if (sweepTimeLeft <= 0L)
          {
            playerUnit.setAction(0, true);
            activeObject.params[10] += 1;
            activeObject.params[6] += 1;
            restoreState();
            deactivateBlock();
            setState(5);
          }
          if ((offsetX == 41) || (offsetX == 42)) {
            sweepTimeLeft -= (long) MathUtil.frameTime;
          }
        }
        break;
      case 18: 
        if (tutorialRunning)
        {
          tutorialReturnMode = 18;
          activateBlock(Actor.scriptSelect);
        }
        else
        {
          boolean moved = false;
          if (flagI)
          {
            // flagI re-issues command 111 for the current step once and re-enters mode 18.
            flagI = false;
            executeCommand(111, gridC[1][iconChoiceIndex], 0, gridC[0][iconChoiceIndex], 
              337, 30, -1, -1, -1);
            setState(18);
            break;
          }
          int previous = iconChoiceIndex;
          if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5)))
          {
            setState(previousScene);
            executeCommand(100, 0, gridC[2][iconChoiceIndex], -1, -1, -1, -1, -1, -1);
          }
          else
          {
            if ((MathUtil.isKeyPressed(4)) || (MathUtil.isKeyPressed(12)))
            {
              moved = true;
              // The four icons wrap: moving left from 0 gives (0 - 1 + 4) % 4 = 3.
              iconChoiceIndex = ((iconChoiceIndex + 1) % 4);
            }
            else if ((MathUtil.isKeyPressed(3)) || (MathUtil.isKeyPressed(10)))
            {
              moved = true;
              iconChoiceIndex = ((iconChoiceIndex - 1 + 4) % 4);
            }
            
            if (moved)
            {
              menuLayers[iconChoiceIndex].setAnimation(335, 1);
              menuLayers[previous].setAnimation(336, 1);
              executeCommand(111, gridC[1][iconChoiceIndex], 0, gridC[0][iconChoiceIndex], 337, 30, 
                -1, -1, -1);
              setState(18);
            }
            // Once a marker's one-shot animation ends, it switches to a looping one: 335 becomes
            // 337 and 336 becomes 334.
            for (int marker = 0; marker < 4; marker++) if (menuLayers[marker].isFinished()) {
                switch (menuLayers[marker].animation)
                {
                case 335: 
                  menuLayers[marker].setAnimation(337, -1);
                  break;
                case 336: 
                  menuLayers[marker].setAnimation(334, -1);
                  break;
                default: 
                  break;
                }
              }
          }
        }
        break;
      case 20: 
      case 21: 
        dispatchActors();
        updateActors = true;
        break;
      case 22: 
        // Mode 22 is a one-frame step into the ending mode 11, used by the mode 2 skip loop.
        setState(11);
        break;
      case 23: 
        // Waits for the cursor sprite's animation to finish, then starts the aiming mode 13 with
        // looping animations.
        if (cursorSprite.sprite.isFinished())
        {
          playerUnit.sprite.setAnimation(379, -1);
          cursorSprite.sprite.setAnimation(381, -1);
          setState(13);
        }
        dispatchActors();
        updateActors = true;
        break;
      default: 
        break;
      }
      
      if ((updateActors) || (gameMode == 1)) {
        if (countC != 0)
        {
          // countD swings between -countC and countC by combo each frame. For example, countC 10
          // and combo 4 give 4, 8, then 12 clamped to 10 with the direction reversed. Actors only
          // update while countC is nonzero.
          if ((countD += combo) >= countC)
          {
            countD = countC;
            combo = -combo;
          }
          else if (countD <= -countC)
          {
            countD = -countC;
            combo = -combo;
          }
          
          for (Actor actor = Actor.head; actor != null; actor = actor.next)
          {
            actor.update();
          }
        }
        else
        {
          countD = 0;
        }
      }
      drawCamera();
      if (updateActors)
      {
        // updateAll runs after drawing, so actors are drawn before it.
        Actor.updateAll();
      }
      
      // typewriter effect for the current message
      if (message != null)
      {
        messageTime += (long) MathUtil.frameTime;
        // Reveals one more character each time more than 100 ms pass. revealedWidth is 19 plus the
        // width of the shown prefix. The last character is never revealed, and messageHold is set
        // to 70 when the reveal ends.
        if (((charTime += (long) MathUtil.frameTime) > 100L) && (textIndex < message.length() - 1))
        {
          revealedText = message.substring(0, textIndex);
          revealedWidth = 19;
          for (int position = 0; position < revealedText.length(); position++) {
            revealedWidth += sprites[1].charWidth(revealedText.charAt(position));
          }
          charTime = 0L;
          if (++textIndex >= message.length() - 1) {
            messageHold = 70;
          }
        }
        // After 1.2 s with the text fully revealed or wider than the screen, messageHold counts
        // down and wraps to 450.
        if ((messageTime > 1200L) && ((revealedWidth >= Screen.screenWidth) || (textIndex == 
          message.length() - 1))) {
          if (--messageHold < 0) messageHold = 450;
        }
      }
      if ((gameMode != 8) && (gameMode != 7) && 
        (scrollOffset > -(sprites[4].getFrameHeight(fuelB) + 32))) {
        // Scrolls up 6 px per frame until the image is fully above, at minus its height minus 32.
        scrollOffset -= 6;
      }
      if (playerUnit.params[4] == 2)
      {
        // The health bar only moves while playerUnit's state[4] is 2. Phase 1 drains 3 and phase 2
        // drains 20 per frame to 0 and switch to phase 3, which refills 2 per frame to 100 and
        // then stops. For example, a refill from 0 takes 51 frames.
        if (healthPhase == 1)
        {
          if ((chargeLevel -= 3) < 0)
          {
            chargeLevel = 0;
            healthPhase = 3;
          }
        }
        else if (healthPhase == 2)
        {
          if ((chargeLevel -= 20) < 0)
          {
            chargeLevel = 0;
            healthPhase = 3;
          }
        }
        else if ((healthPhase == 3) && (
          (chargeLevel += 2) > 100))
        {
          chargeLevel = 100;
          healthPhase = 0;
        }
      }
      
      if (qteActive) {
        switch (qteKind)
        {
        case 1: 
          if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5)))
          {
            // Challenge 1: the bar grows by qteRate / 256 per frame. A confirm press with
            // qteFill inside the qte window succeeds, any other press fails, and a full bar fails.
            if ((qteFill >= qteLeft) && (qteFill <= qteRight)) {
              qteWon = true;
              qteActive = false;
            }
            else
            {
              qteWon = false;
              qteActive = false;
            }
          }
          else if (qteFill >= barWidth)
          {
            qteFill = barWidth;
            qteWon = false;
            qteActive = false;
          }
          else
          {
            qteFill = (qteFillFixed += qteRate) >> 8;
          }
          break;
        case 2: 
        case 6: 
          // Challenges 2 and 6 need the cue digits entered in order before the bar fills. A wrong
          // digit fails; keys 18 and 19 are ignored.
          if ((qteFill = (qteFillFixed += qteRate) >> 8) >= barWidth)
          {
            qteFill = barWidth;
            qteWon = false;
            qteActive = false;
          }
          else
          {
            int key = MathUtil.pollKey();
            if ((key != -1) && (key != 18) && (key != 19))
            {
              if (key == cueDigits[cueIndex])
              {
                if (cueIndex >= cueDigits.length - 1)
                {
                  qteWon = true;
                  qteActive = false;
                }
                else
                {
                  cueIndex++;
                }
              }
              else
              {
                qteWon = false;
                qteActive = false;
              }
            }
          }
          break;
        case 4: 
          // Challenge 4 moves the bar up or down with the tilt direction. Empty fails, full
          // succeeds, and both clear qteKind.
          if (Actor.tiltDirection < 0) {
            qteFillFixed += qteRate;
          } else {
            qteFillFixed -= qteRate;
          }
          if ((qteFill = qteFillFixed >> 8) <= 0)
          {
            qteFill = 0;
            qteWon = false;
            qteActive = false;
            qteKind = -1;
          }
          else if (qteFill >= barWidth)
          {
            qteFill = barWidth;
            qteWon = true;
            qteActive = false;
            qteKind = -1;
          }
          break;
        case 5: 
        {
          int primaryKey;
          int secondaryKey;
          // keyIndex picks the key pair for challenge 5; 5 and any unlisted value use 11 and 5.
          switch (keyIndex)
          {
          case 0: 
            primaryKey = 6;
            secondaryKey = 6;
            break;
          case 1: 
            primaryKey = 7;
            secondaryKey = 7;
            break;
          case 2: 
            primaryKey = 8;
            secondaryKey = 1;
            break;
          case 3: 
            primaryKey = 9;
            secondaryKey = 9;
            break;
          case 4: 
            primaryKey = 10;
            secondaryKey = 3;
            break;
          case 6: 
            primaryKey = 12;
            secondaryKey = 4;
            break;
          case 7: 
            primaryKey = 13;
            secondaryKey = 13;
            break;
          case 8: 
            primaryKey = 14;
            secondaryKey = 2;
            break;
          case 9: 
            primaryKey = 15;
            secondaryKey = 15;
            break;
          default: 
            primaryKey = 11;
            secondaryKey = 5;
          }
          
          // A press adds qteRate and a frame without one drains qteDrain. Empty fails and
          // full succeeds. qteKind is only cleared when cameraTarget2 is set.
          if ((MathUtil.isKeyPressed(primaryKey)) || (MathUtil.isKeyPressed(secondaryKey))) {
            qteFillFixed += qteRate;
          } else {
            qteFillFixed -= qteDrain;
          }
          if ((qteFill = qteFillFixed >> 8) <= 0)
          {
            qteFill = 0;
            qteWon = false;
            qteActive = false;
            if (cameraTarget2 != null) qteKind = -1;
            scriptTimersPaused = false;
          }
          else if (qteFill >= barWidth)
          {
            qteFill = barWidth;
            qteWon = true;
            qteActive = false;
            if (cameraTarget2 != null) qteKind = -1;
            scriptTimersPaused = false;
          }
          break;
        }
        default: 
          break;
        }
      }
      else if (qteKind == 6)
      {
        // Challenge 6 leaves qteKind at 6 when it ends, so this follow-up runs on the next
        // frame: mode 23 on success, otherwise aimFailScript's command or playerUnit action 16.
        qteKind = -1;
        qteActive = false;
        if (qteWon) {
          setState(23);
        } else if (aimFailScript > 0) {
          executeCommand(100, 0, aimFailScript, -1, -1, -1, -1, -1, -1);
        } else {
          playerUnit.setAction(16, true);
        }
      }
      if (fadeRunning) {
        if (fadeDirection == 0)
        {
          // The fade runs forward until fadeFrame reaches fadeLength and then holds. Running back,
          // it reaches 0, calls clearPending and returns, so fadeAmount is not updated on that
          // frame.
          if (++fadeFrame > fadeLength) {
            fadeFrame = fadeLength;
          }
        } else if (--fadeFrame <= 0)
        {
          fadeFrame = 0;
          clearPending();
          return;
        }
        
        switch (fadeMode)
        {
        case 0: 
          // Scales fade progress to each mode's range: 0 to 255, half the screen width, half of
          // screenHeight - 11, or 0 to 30. For example, frame 5 of 10 in mode 0 gives 127.
          fadeAmount = (255 * fadeFrame / fadeLength);
          break;
        case 1: 
          fadeAmount = (Screen.screenWidth * fadeFrame / fadeLength >> 1);
          break;
        case 2: 
          fadeAmount = ((Screen.screenHeight - 12 + 1) * fadeFrame / fadeLength >> 1);
          break;
        case 3: 
          fadeAmount = (30 * fadeFrame / fadeLength);
          break;
        default: 
          break;
        }
      }
    }
  }
    
/**
 * Holds the game's shared static state and drives mode changes, camera placement, off-screen
 * arrows, tile flags and path finding. setState runs the set-up for the mode being entered, such
 * as text layout, sprites, camera moves and one-time save flags, and stores the new mode in
 * gameMode last of all. initCellFlags builds tileFlags from layer 0 in 12-pixel tiles, so it must
 * run before markCells, buildWalkGrid or the tile drawing methods, and decodedNibbles must already
 * hold a value for every tile index other than 255. buildWalkGrid turns tileFlags into a corner
 * grid that it hands to loader. findPath then asks loader for a route and stores it on the actor as
 * fixed-point waypoints, with 8 fraction bits.
 */

    /**
     * The first test runs before gameMode is overwritten. It keeps the last mode other than 3 or
     * 23 in previousScene, so that passing through those modes does not replace it.
     */
    static void setState(int state) {
        if (state != 3 && gameMode != 23) {
            previousScene = gameMode;
        }
        switch (state) {
            case 6:
                if (menuTitleText != null) {
                    // The width is widthMinus18 less (halfWidthMinus140Alias + 10) less 26. The
                    // glyph layout is copied into its own array, and any exception from the copy
                    // is ignored.
                    final short[] ss = sprites[1].layoutText(menuTitleText, Bounds.widthMinus18 - (Bounds.halfWidthMinus140Alias + 10) - 17 - 9);
                    messageGlyphs = new short[ss.length];
                    try {
                        MathUtil.copyArray(ss, 0, messageGlyphs, 0, ss.length);
                    } catch (Exception exception) {
                    }
                }
                // The menuPlayerPortrait frames come from characterSheets at the player unit's
                // sheet.
                // menuPlayerPortrait sits at x 18, near the bottom of the screen.
                menuPlayerPortrait = new Sprite(Actor.characterSheets[playerUnit.sheet], 0, 0);
                menuPlayerPortrait.setAnimation(0, -1);
                menuPlayerPortrait.x = 18;
                menuPlayerPortrait.y = Bounds.heightMinus21;
                fullText = "";
                pageStarts = new int[menuCount];
                lineGlyphs = new short[menuCount][];
                // Each entry becomes a line such as "- (1) name\n" for i = 0. The line is laid out
                // alone to record its start, and it is also appended to fullText, which is laid
                // out as a whole afterwards.
                for (int i = 0; i < menuCount; ++i) {
                    final String nameIndex = MathUtil.getText(gridC[i][0]);
                    final String string = new StringBuffer().append("- (").append(i + 1).append(") ").append(nameIndex).append("\n").toString();
                    final short[] ss2 = sprites[1].layoutText(string, Bounds.halfWidthMinus140 + 140 - 55);
                    // Reads element 0 of the layout, so an empty layout array would throw here.
                    pageStarts[i] = ss2[0] - 1;
                    lineGlyphs[i] = ss2;
                    fullText = fullText.concat(string);
                }
                // Lays out the whole list at the same width as the single lines, so the combined
                // layout and the per-line layouts match.
                final short[] ss3 = sprites[1].layoutText(fullText, Bounds.halfWidthMinus140 + 140 - 55);
                primaryGlyphWidths = new short[ss3.length];
                try {
                    MathUtil.copyArray(ss3, 0, primaryGlyphWidths, 0, ss3.length);
                } catch (Exception ex) {
                }
                // Taken from the first element of the combined layout, minus one, in the same way
                // as pageStarts.
                lastLine = primaryGlyphWidths[0] - 1;
                cursorBaseX = 0;
                listIndex = 0;
                cursorTargetX = Bounds.heightMinus67 + 11;
                cursorTargetY = 0;
                // Places the cursor at x halfWidthMinus140 + 140, the right edge of the list width
                // used above, and 50 pixels below heightMinus67.
                cursor = new Sprite(sprites[4], Bounds.halfWidthMinus140 + 140, Bounds.heightMinus67 + 46 + 4);
                cursor.setAnimation(0, -1);
                break;
            case 2:
                // Entering mode 2 sends event 22 to the camera actor, and entering mode 5 sends
                // event 23.
                camera.handleEvent(22, -1);
                break;
            case 5:
                camera.handleEvent(23, -1);
                break;
            case 7:
                // More than two events use the banner pair on frames 18 and 19; otherwise frames
                // 16 and 17 are used.
                if (eventCount > 2) {
                    largeMenuOpen = new Sprite(sprites[4], 0, 0);
                    largeMenuOpen.setAnimation(18, 1);
                    largeMenuClose = new Sprite(sprites[4], 0, 0);
                    largeMenuClose.setAnimation(19, 1);
                } else {
                    smallMenuOpen = new Sprite(sprites[4], 0, 0);
                    smallMenuOpen.setAnimation(16, 1);
                    smallMenuClose = new Sprite(sprites[4], 0, 0);
                    smallMenuClose.setAnimation(17, 1);
                }
                choiceMenuPhase = 0;
                break;
            case 8:
                MathUtil.setFillColor(-2147480038);
                break;
            case 10:
                counter = 0;
                break;
            case 11:
                dieDelay = 0;
                break;
            case 13:
                MathUtil.setFillColor(-2147480038);
                // The centre x is random within the Layout2 range. Both bounds of moveSpeed's
                // random range are 44.
                centerX = MathUtil.random(Layout2.minX, Layout2.maxX);
                centerY = Layout2.minY;
                moveSpeed = MathUtil.random(44, 44);
                aimBar = new Sprite(sprites[4], Layout2.aimBarX, Layout2.aimBarY);
                aimBar.setAnimation(8, -1);
                aimBar2 = new Sprite(sprites[4], Layout2.aimBar2X, Layout2.aimBar2Y);
                aimBar2.setAnimation(7, -1);
                // The up and down buttons sit 16 pixels left and right of the random centre, on
                // the base row.
                buttonUp = new Sprite(sprites[4], centerX - 16, centerY);
                buttonUp.setAnimation(10, -1);
                buttonDown = new Sprite(sprites[4], centerX + 16, centerY);
                buttonDown.setAnimation(9, -1);
                buttonFire = new Sprite(sprites[4], Layout2.aimBarX, Layout2.aimBarY);
                buttonFire.setAnimation(14, -1);
                cursorHidden = false;
                cursorLocked = false;
                // The target is the cursor sprite's position relative to the camera centre, raised
                // 30 pixels.
                final int targetX = MathUtil.difference(cursorSprite.x, camCenterX);
                final int targetY = MathUtil.difference(cursorSprite.y, camCenterY) - 30;
                camera.moveToward(targetX, targetY, 45056);
                // Camera coordinates carry 8 fraction bits, so shifting right by 8 gives whole
                // pixels for the layer origin.
                Sprite.setLayerOrigin(0, camera.x >> 8, camera.y >> 8);
                // tutorialRunning becomes true only when scriptCursor is positive and save byte 18
                // is still 0. The byte is saved as 1 at once, so every later entry yields false.
                boolean tutorial = false;
                if (Actor.scriptCursor > 0) {
                    if (saveData[18] == 0) {
                        tutorial = true;
                        saveData[18] = 1;
                        writeSaveData();
                    }
                }
                tutorialRunning = tutorial;
                break;
            case 14:
                // Starts the aim point at the centre of the screen, since shifting right by 1
                // halves the size.
                sweepX = Screen.screenWidth >> 1;
                sweepY = Screen.screenHeight >> 1;
                offsetX = 0;
                sweepTimeLeft = 1000999L;
                World.targetY = -10;
                boolean tutorial2 = false;
                // Same one-time rule as mode 13, keyed on Actor.scriptAim and save byte 19.
                if (Actor.scriptAim > 0) {
                    if (saveData[19] == 0) {
                        tutorial2 = true;
                        saveData[19] = 1;
                        writeSaveData();
                    }
                }
                tutorialRunning = tutorial2;
                break;
            case 18:
                cursor = null;
                boolean tutorial3 = false;
                // Same one-time rule, keyed on Actor.scriptSelect and save byte 20; the cursor
                // sprite is also dropped.
                if (Actor.scriptSelect > 0) {
                    if (saveData[20] == 0) {
                        tutorial3 = true;
                        saveData[20] = 1;
                        writeSaveData();
                    }
                }
                tutorialRunning = tutorial3;
                break;
            case 23:
                // The cursor sprite copies the player's position and facing. Its animation is set
                // to -1 before 380, so 380 is set freshly.
                playerUnit.sprite.setAnimation(378, 1);
                cursorSprite.x = playerUnit.x;
                cursorSprite.y = playerUnit.y;
                cursorSprite.mirrored = playerUnit.mirrored;
                cursorSprite.sprite.setAnimation(-1, 1);
                cursorSprite.sprite.setAnimation(380, 1);
                break;
            default:
                break;
        }
        gameMode = state;
    }

    // Draws an arrow at the screen edge pointing toward the given actor
    private static void showOffscreenArrow(final Actor sprite) {
        // No arrows are drawn in modes 18, 10, 2 or 1, or while a one-time tutorial is running.
        if (gameMode == 18 || gameMode == 10 || gameMode == 2 ||
                gameMode == 1 || tutorialRunning) {
            return;
        }
        int dx = sprite.screenX - playerUnit.screenX;
        int dy = sprite.screenY - playerUnit.screenY;
        int arrowFrame = -1;
        int x = -1;
        int y = -1;
        // The test uses a 146-pixel band centred on the screen width. If the actor's anchor lies
        // inside it, the arrow goes on the top or bottom edge, chosen by whether the actor is
        // above the player. For a 240-pixel screen, the band runs from x 47 to 193.
        if (sprite.screenX >= (Screen.screenWidth - 146) >> 1 && sprite.screenX <= (Screen.screenWidth + 146) >> 1) {

            if (dy < 0) {
                arrowFrame = 55;
                x = sprite.screenX;
                y = Geometry.halfHeightMinus102;
            } else {
                arrowFrame = 59;
                x = sprite.screenX;
                y = Geometry.halfHeightPlus102;
            }
        } else if (sprite.screenY >= (Screen.screenHeight - 102) >> 1 && sprite.screenY <= (Screen.screenHeight + 102) >> 1) {

            if (dx < 0) {
                arrowFrame = 53;
                x = Geometry.halfWidthMinus146Alias2;
                y = sprite.screenY;
            } else {
                arrowFrame = 57;
                x = Geometry.halfWidthPlus146Alias3;
                y = sprite.screenY;
            }
        } else if (sprite.screenX < (Screen.screenWidth - 146) >> 1 && sprite.screenY < (Screen.screenHeight - 102) >> 1) {

            arrowFrame = 54;
            x = Geometry.halfWidthMinus146;
            y = Geometry.halfHeightMinus102Alias;
        } else if (sprite.screenX > (Screen.screenWidth + 146) >> 1 && sprite.screenY < (Screen.screenHeight - 102) >> 1) {

            arrowFrame = 56;
            x = Geometry.halfWidthPlus146;
            y = Geometry.altHalfHeightMinus102;
        } else if (sprite.screenX < (Screen.screenWidth - 146) >> 1 && sprite.screenY > (Screen.screenHeight + 102) >> 1) {

            arrowFrame = 60;
            x = Geometry.halfWidthMinus146Alias;
            y = Geometry.halfHeightPlus102Alias;
        } else if (sprite.screenX > (Screen.screenWidth + 146) >> 1 && sprite.screenY > (Screen.screenHeight + 102) >> 1) {

            arrowFrame = 58;
            x = Geometry.halfWidthPlus146Alias;
            y = Geometry.halfHeightPlus102Alias2;
        }
        // An arrow that would land in the top-left 85 by 90 pixel area is pushed down to y 90.
        if (x < 85 && y < 90) {

            y = 90;
        }
        // Kind 6 actors use a parallel frame set: 53 maps to 226, and 60 maps to 233.
        if (sprite.type == 6) {

            arrowFrame = arrowFrame + 226 - 53;
        }
        if (blinkTimer <= 0 || MathUtil.frameCounter % 5 > 2) {

            sprites[4].drawFrame(MathUtil.graphics, arrowFrame, x, y, 0, 0, 0);
        }
    }

    /**
     * Returns the index of the last threshold not greater than value. For example, 10 passes 0, 4
     * and 8 and stops at 11, giving 2. Values below 0 give -1, and values of 21 or more give 6.
     */
    private static int findThresholdIndex(int value) {
        int i;
        for (i = 0; i < columnOffsets.length && value >= columnOffsets[i]; ++i) {
        }
        return i - 1;
    }


    /**
     * Case 0 falls through to the default when its test fails, so the fixed scroll applies only in
     * mode 0 with both camera actors set and cameraTarget2.params[2] equal to 10.
     */
    private static void drawCamera() {
        boolean noTarget;
        switch (gameMode) {
            case 0:
                if (cameraTarget2 != null && camera2 != null && cameraTarget2.params[2] == 10) {
                    noTarget = true;
                    break;
                }
            default:
                noTarget = false;
                break;
        }
        if (noTarget) {
            // cameraY grows by frameCount on every call. The shift applies to the whole
            // difference, because subtraction binds tighter than >>.
            Actor.cameraY += Actor.frameCount;
            if (currentLevel == 19) {
                // Level 19 shifts the scrolled view 40 pixels further down.
                Sprite.setLayerOrigin(0, 144 - Screen.screenWidth / 2, (camera2.y - Actor.cameraY >> 8) + 40);
                return;
            }
            Sprite.setLayerOrigin(0, 144 - Screen.screenWidth / 2, camera2.y - Actor.cameraY >> 8);
        } else if (isTracking()) {
            // Centres the target horizontally and keeps it threeQuartersHeight below the top of
            // the view.
            Sprite.setLayerOrigin(0, (cameraTarget2.x >> 8) - Screen.screenWidth / 2, (cameraTarget2.y >> 8) - Fractions.threeQuartersHeight);
        }
    }

    /**
     * True only in mode 0 with a camera target set, unless qteActive is on and qteKind is neither
     * 4 nor 5.
     */
    public static boolean isTracking() {
        final boolean b = false;
        switch (gameMode) {
            case 0:
                if (cameraTarget2 == null || (qteActive && qteKind != 4 && qteKind != 5)) {
                    return b;
                }
                return true;
            default:
                return b;
        }
    }

    private static void initCellFlags() {
        // layerInfo[0][2] and [0][3] are the layer's width and height in tiles.
        int width = Sprite.layerInfo[0][2];
        int height = Sprite.layerInfo[0][3];
        tileFlags = new byte[width][];
        for (int i = 0; i < width; ++i) {
            tileFlags[i] = new byte[height];
        }
        cellFlags = new byte[(height + 1) * (width + 1)];
        for (int x = 0; x < width; ++x) {
            for (int y = 0; y < height; ++y) {
                int tile = Sprite.getTile(0, x, y);
                // Tile 255 always gets no flags; every other tile takes its flags from
                // decodedNibbles.
                tileFlags[x][y] = ((tile == 255) ? 0 : decodedNibbles[tile]);
            }
        }
        // The map size in pixels at 12 pixels per tile; a 20-tile width gives 240.
        levelPixelWidth = width * 12;
        levelPixelHeight = height * 12;
    }

    /**
     * ORs flag into the tiles of a pixel rectangle. It starts at tile x / 12, y / 12 and steps to
     * the next 12-pixel tile boundary, so every tile the rectangle touches is marked. Tiles outside
     * the map are skipped.
     */
    public static void markCells(int x, final int y, final int width, final int height, final byte flag) {
        int column = x / 12;
        int row = y / 12;
        final int endX = x + width;
        for (int endY = y + height; x < endX; x = x / 12 * 12 + 12) {
            for (int y2 = y; y2 < endY; y2 = y2 / 12 * 12 + 12) {
                if (column >= 0 && row >= 0 && column < Sprite.layerInfo[0][2] && row < Sprite.layerInfo[0][3]) {
                    tileFlags[column][row] |= flag;
                }
                ++row;
            }
            // Row goes back to the rectangle's first row before the next column.
            row = y / 12;
            ++column;
        }
    }

    // Builds the corner grid for path finding: a corner is blocked if any adjacent tile is solid
    private static void buildWalkGrid() {
        // Corners outnumber tiles by one in each direction.
        final int width = tileFlags.length + 1;
        final int height = tileFlags[0].length + 1;
        int index = 0;
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x, ++index) {
                // Corner (x, y) touches tiles (x, y), (x, y - 1), (x - 1, y) and (x - 1, y - 1).
                // Each test checks that its tile exists, so corners on the map edge look only at
                // the tiles that exist.
                if ((x + 1 < width && y + 1 < height && (tileFlags[x][y] & 0x54) != 0x0) || (x + 1 < width && y - 1 >= 0 && (tileFlags[x][y - 1] & 0x54) != 0x0) || (x - 1 >= 0 && y + 1 < height && (tileFlags[x - 1][y] & 0x54) != 0x0) || (x - 1 >= 0 && y - 1 >= 0 && (tileFlags[x - 1][y - 1] & 0x54) != 0x0)) {
                    cellFlags[index] = 1;
                } else {
                    cellFlags[index] = 0;
                }
            }
        }
        for (Actor actor = Actor.head; actor != null; actor = actor.next) {
            // Type 1 actors on sheet 26 showing animation 40 or 41 also block every corner in their
            // hitBox rectangle. The +1 on each axis moves from tile to corner indexing.
            if (actor.type == 1 && actor.sheet == 26 && (actor.animation == 40 || actor.animation == 41) && actor.hitBox != null) {
                for (int k = actor.hitBox[0]; k < actor.hitBox[2]; k += 12) {
                    for (int l = actor.hitBox[1]; l < actor.hitBox[3]; l += 12) {
                        cellFlags[k / 12 + 1 + (l / 12 + 1) * width] = 1;
                    }
                }
            }
        }
        // Passes the finished corner grid to loader along with fixed numeric arguments.
        loader.setGrid(width, height, cellFlags, 10, 14, 10, 8);
    }

    public static boolean findPath(final Actor actor, final int targetX, final int targetY) {
        // Shifting right by 8 gives pixels, and adding 6 before dividing by 12 rounds to the
        // nearest corner. For example, x 30 becomes (30 + 6) / 12 = 3.
        int startColumn = ((actor.x >> 8) + 6) / 12;
        int startRow = ((actor.y >> 8) + 6) / 12;
        final int endColumn = ((targetX >> 8) + 6) / 12;
        final int endRow = ((targetY >> 8) + 6) / 12;
        if (startColumn == endColumn && startRow == endRow) {
            return false;
        }
        try {
            int mode = 0;
            // Maps params[3] values 0 to 7 onto route modes; any other value keeps mode 0.
            if (actor.params[3] == 0) {
                mode = 2;
            }
            if (actor.params[3] == 1) {
                mode = 4;
            }
            if (actor.params[3] == 2) {
                mode = 0;
            }
            if (actor.params[3] == 3) {
                mode = 5;
            }
            if (actor.params[3] == 4) {
                mode = 3;
            }
            if (actor.params[3] == 5) {
                mode = 7;
            }
            if (actor.params[3] == 6) {
                mode = 1;
            }
            if (actor.params[3] == 7) {
                mode = 6;
            }
            loader.setRoute(startColumn, startRow, mode, endColumn, endRow);
            int pathLength;
            // An empty route means no path, and the actor's existing path is left alone.
            if ((pathLength = loader.pathLength()) == 0) {
                return false;
            }
            // Skip nodes while the target lies between two consecutive nodes on either axis
            int skipped;
            // Node coordinates are turned back into fixed point with * 12 << 8. Each skip also
            // shortens pathLength, and skipping never leaves fewer than one node.
            for (skipped = 0; pathLength > 1 && (((targetX - (loader.pathX(skipped) * 12 << 8) < 0) ? -1 : 1) != ((targetX - (loader.pathX(skipped + 1) * 12 << 8) < 0) ? -1 : 1)
                    || ((targetY - (loader.pathY(skipped) * 12 << 8) < 0) ? -1 : 1) != ((targetY - (loader.pathY(skipped + 1) * 12 << 8) < 0) ? -1 : 1)); ++skipped, --pathLength) {
            }
            actor.waypointIndex = 0;
            actor.path = null;
            // Holds pathLength x and y pairs plus one more pair for the exact target; a pathLength
            // of 3 gives 8 ints.
            actor.path = new int[pathLength + 1 << 1];
            for (int k = 0; k < pathLength; ++k) {
                // Nodes are copied in reverse index order, so the list runs from the highest
                // remaining node index down to index skipped.
                actor.path[k << 1] = loader.pathX(pathLength - 1 - k + skipped) * 12 << 8;
                actor.path[(k << 1) + 1] = loader.pathY(pathLength - 1 - k + skipped) * 12 << 8;
            }
            // Start at the first waypoint pair that does not straddle the actor's position
            for (int l = 0; l + 3 < pathLength << 1 && (((actor.path[l] - actor.x < 0) ? -1 : 1) != ((actor.path[l + 2] - actor.x < 0) ? -1 : 1)
                    || ((actor.path[l + 1] - actor.y < 0) ? -1 : 1) != ((actor.path[l + 3] - actor.y < 0) ? -1 : 1)); l += 2) {
                // waypointIndex counts the pairs passed over, so the actor starts at the first
                // pair that does not straddle its position.
                ++actor.waypointIndex;
            }
            // The final pair is the exact target rather than its rounded corner.
            actor.path[pathLength << 1] = targetX;
            actor.path[(pathLength << 1) + 1] = targetY;
            return true;
        } catch (Exception ex) {
            // Any exception during routing is printed and reported as no path.
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * The array holds a pixel rectangle as left, top, right and bottom. Adding the layer scroll
     * and dividing by 12 gives tile indices, and the extra 12 subtracted from offsetY shifts the
     * rows by one tile.
     */
    public static void drawTilesInRect(final int[] array) {
        final int offsetX = Sprite.layerInfo[0][12];
        final int offsetY = Sprite.getLayerOffsetY(0) - 12;
        final int left = (array[0] + offsetX) / 12;
        final int top = (array[1] + offsetY) / 12;
        final int right = (array[2] + offsetX) / 12;
        final int bottom = (array[3] + offsetY) / 12;
        // Each index is clamped onto the map, so a left edge of -5 pixels becomes column 0 and the
        // loops never leave tileFlags.
        final int max = Math.max(0, Math.min(Sprite.layerInfo[0][2] - 1, left));
        final int max2 = Math.max(0, Math.min(Sprite.layerInfo[0][3] - 1, top));
        final int max3 = Math.max(0, Math.min(Sprite.layerInfo[0][2] - 1, right));
        final int max4 = Math.max(0, Math.min(Sprite.layerInfo[0][3] - 1, bottom));
        for (int i = max; i <= max3; ++i) {
            for (int j = max2; j <= max4; ++j) {
                if ((tileFlags[i][j] & 0x4C) != 0x0) {
                    int adjustX = 0;
                    int adjustY = 0;
                    // Bits 0x1 and 0x2 of the layer's tile flags move the drawing 12 pixels on x
                    // and y. The same flags are passed to drawFrame.
                    if ((Sprite.getTileFlags(0, i, j) & 0x1) != 0x0) {
                        adjustX = 12;
                    }
                    if ((Sprite.getTileFlags(0, i, j) & 0x2) != 0x0) {
                        adjustY = 12;
                    }
                    tileSheet.drawFrame(MathUtil.graphics, Sprite.getTile(0, i, j), i * 12 - offsetX + adjustX, j * 12 - offsetY + adjustY + countD, Sprite.getTileFlags(0, i, j), 0, 0);
                }
            }
        }
    }

    /**
     * Uses the same rectangle-to-tile conversion and clamping as drawTilesInRect.
     */
    public static void drawOverlayTiles(final int[] array) {
        final int offsetX = Sprite.layerInfo[0][12];
        final int offsetY = Sprite.getLayerOffsetY(0) - 12;
        final int left = (array[0] + offsetX) / 12;
        final int top = (array[1] + offsetY) / 12;
        final int right = (array[2] + offsetX) / 12;
        final int bottom = (array[3] + offsetY) / 12;
        final int max = Math.max(0, Math.min(Sprite.layerInfo[0][2] - 1, left));
        final int max2 = Math.max(0, Math.min(Sprite.layerInfo[0][3] - 1, top));
        final int max3 = Math.max(0, Math.min(Sprite.layerInfo[0][2] - 1, right));
        final int max4 = Math.max(0, Math.min(Sprite.layerInfo[0][3] - 1, bottom));
        for (int i = max; i <= max3; ++i) {
            for (int j = max2; j <= max4; ++j) {
                // Draws tiles with bit 0x8. On levels whose levelTileSheetIds entry is 0, it also
                // draws tiles in rows after the second that have bit 0x4 and whose tile above has
                // flags exactly 8.
                if ((tileFlags[i][j] & 0x8) != 0x0 || (levelTileSheetIds[currentLevel] == 0 && j > 1 && (tileFlags[i][j] & 0x4) != 0x0 && tileFlags[i][j - 1] == 8)) {
                    int adjustX = 0;
                    int adjustY = 0;
                    if ((Sprite.getTileFlags(0, i, j) & 0x1) != 0x0) {
                        adjustX = 12;
                    }
                    if ((Sprite.getTileFlags(0, i, j) & 0x2) != 0x0) {
                        adjustY = 12;
                    }
                    tileSheet.drawFrame(MathUtil.graphics, Sprite.getTile(0, i, j), i * 12 - offsetX + adjustX, j * 12 - offsetY + adjustY + countD, Sprite.getTileFlags(0, i, j), 0, 0);
                }
            }
        }
    }

    // Debug view: fills each flagged tile with a color per flag
    private static void drawVisibleTiles() {
        // Starts at the first column and row visible at the layer's scroll offset.
        int column = Sprite.layerInfo[0][12] / 12;
        int row = Sprite.getLayerOffsetY(0) / 12;
        int screenX = -(Sprite.layerInfo[0][12] % 12);
        int screenY = -(Sprite.getLayerOffsetY(0) % 12);
        while (screenX < Screen.screenWidth && column < Sprite.layerInfo[0][2]) {
            while (screenY < Screen.screenHeight && row < Sprite.layerInfo[0][3]) {
                if (tileFlags[column][row] != 0x0) {
                    // Each matching flag sets the colour again, so the last match wins: 0x4 over
                    // 0x40, over 0x20, over 0x10, over 0x8.
                    if ((tileFlags[column][row] & 0x8) != 0x0) {
                        MathUtil.setFillColor(1610678016);
                    }
                    if ((tileFlags[column][row] & 0x10) != 0x0) {
                        MathUtil.setFillColor(1610612991);
                    }
                    if ((tileFlags[column][row] & 0x20) != 0x0) {
                        MathUtil.setFillColor(1627389696);
                    }
                    if ((tileFlags[column][row] & 0x40) != 0x0) {
                        MathUtil.setFillColor(1627324671);
                    }
                    if ((tileFlags[column][row] & 0x4) != 0x0) {
                        MathUtil.setFillColor(1627324416);
                    }
                    // Each tile is filled 12 pixels below its computed screen row.
                    drawTile(screenX, screenY + 12, 12, 12);
                }
                ++row;
                screenY += 12;
            }
            // Row and screenY go back to the top of the view before the next column.
            row = Sprite.getLayerOffsetY(0) / 12;
            screenY = -(Sprite.getLayerOffsetY(0) % 12);
            ++column;
            screenX += 12;
        }
    }
    
/**
 * Keeps world state in static fields and provides tile-map queries, a debug grid overlay and a
 * three-tab info panel. Positions are fixed-point with 8 fractional bits: they are shifted right
 * by 8 to get pixels and divided by 12 to get tile cells, and tileFlags is indexed [x][y] by cell.
 * findBoundaryPixel, isBlocked and castRay test tile flag bits along a row, at a point or along a
 * segment, and castRay also leaves the side it hit in lastDirection. The panel reads three row
 * tables where -1 marks an empty row: itemTable for the unit list, and gridA and armySlots for the
 * paged tabs, which removeRow keeps packed. drawPanel reads activeTab, panelPixelScroll and
 * panelFirstRow as the tab, the list scroll and the page start, so these must be in range before it
 * draws.
 */

    /**
     * Draws a dot at each grid corner visible on screen, green when clear and red when flagged,
     * using Sprite.layerInfo[0][12] as the horizontal scroll and getLayerOffsetY(0) as the vertical one.
     */
    private static void drawGrid() {
        Actor actor = Actor.findById(activeTargetId);

        // Starts far off-screen so that no dot matches when there is no target.
        int targetCellX = -12;
        int targetCellY = -12;
        if(actor != null) {
            // Converts the fixed-point position to pixels and adds 6, half a cell, so the actor's
            // centre picks its cell.
            final int targetActorCenterX = (actor.x >> 8) + 6;
            final int targetActorCenterY = (actor.y >> 8) + 6;

            final int cellX = targetActorCenterX / 12;
            final int cellY = targetActorCenterY / 12;
            targetCellX = cellX * 12 - Sprite.layerInfo[0][12];
            // Converted to screen space the same way as px and py below, including the 12-pixel
            // downward shift, so the equality test in the loop can match.
            targetCellY = cellY * 12 - Sprite.getLayerOffsetY(0) + 12;
        }
        final int gridWidth = Sprite.layerInfo[0][2];
        final int gridHeight = Sprite.layerInfo[0][3];
        int x = Sprite.layerInfo[0][12] / 12;
        int y = Sprite.getLayerOffsetY(0) / 12;
        int px = -(Sprite.layerInfo[0][12] % 12);
        int py = -(Sprite.getLayerOffsetY(0) % 12) + 12;
        // Columns advance until past the right edge or past the last corner column; x <= gridWidth
        // is inclusive because there is one more corner than cells.
        for(; px <= Screen.screenWidth && x <= gridWidth; x++, px += 12) {
            for(; py <= Screen.screenHeight && y <= gridHeight; y++, py += 12) {
                int r = 0x00;
                int g = 0xff;
                int b = 0x00;
                
                if(cellFlags[y * (gridWidth + 1) + x] != 0) {
                	r = 0xff;
                	g = 0x00;
                	b = 0x00;
            	}
                // the target's cell blinks and shows its coordinates
                if(px == targetCellX && py == targetCellY) {
                    // Folds the low four frame bits into a triangle wave 0..8..1; frames 0, 4, 8
                    // and 12 give modes 0, 4, 8 and 4.
                    int mode = MathUtil.frameCounter & 0xf;
                    if(mode >= 8) {
                        mode = 16 - mode;
                    }
                    // Blends toward white by (8 - mode)/8: mode 0 is pure white and mode 8 the
                    // original colour; at mode 4 a green dot becomes r 127, g 255, b 127.
                    r = (r * mode + 0xff * (8 - mode)) >> 3;
                    g = (g * mode + 0xff * (8 - mode)) >> 3;
                    b = (b * mode + 0xff * (8 - mode)) >> 3;

                    MathUtil.graphics.setColor(0xff00ff);
                    MathUtil.graphics.drawString(String.valueOf(x) + " " + String.valueOf(y), px + 3, py, 0);
                }
                
                MathUtil.graphics.setColor((r & 0xff) << 16 |
                        (g & 0xff) << 8 |
                        (b & 0xff));
                // A 4-pixel circle centred on the corner.
                MathUtil.graphics.fillArc(px - 2, py - 2, 4, 4, 0, 360);
            }
            // The inner loop leaves y and py past the bottom, so both are reset before the next
            // column.
            y = Sprite.getLayerOffsetY(0) / 12;
            py = -(Sprite.getLayerOffsetY(0) % 12) + 12;
        }
    }

    /**
     * Scans the actor's tile row for the nearest cell with any of bits 0x44 set and returns a
     * pixel x: the right edge of the blocker to the left when leftBound is set, otherwise the left
     * edge of the blocker to the right.
     */
    public static int findBoundaryPixel(boolean leftBound, Actor actor) {
        if(actor == null) {
            return -1;
        }

        int x = (actor.x >> 8) / 12;
        int y = (actor.y >> 8) / 12;

        if(leftBound) {
            // The left scan begins one cell right of the actor, so that cell is tested as well.
            x++;
        }

        if(x >= World.tileFlags.length || y >= World.tileFlags[0].length) {
            return -1;
        }

        if(leftBound) {
            for(; x >= 0 && ((World.tileFlags[x][y] & 0x44) == 0); x--) {
            }
            // One cell past the blocker, so a blocker at cell 3 gives 48; when none is found, x
            // ends at -1 and 0 is returned.
            return (x + 1) * 12;
        } else {
            for(; x < World.tileFlags.length && ((World.tileFlags[x][y] & 0x44) == 0); x++) {
            }
            // Left edge of the blocker, or tileFlags.length * 12 when the row is clear to the end.
            return x * 12;
        }
    }

    /**
     * Tests bits 0xc of the tile under a fixed-point point; positions outside the map are clamped,
     * so they report the nearest edge tile.
     */
    public static boolean isBlocked(int x, int y, int mask) {
        int cellX = (x >> 8) / 12;
        int cellY = (y >> 8) / 12;

        int maxX = Sprite.layerInfo[0][2] - 1;
        int maxY = Sprite.layerInfo[0][3] - 1;
        // Clamps to 0..maxX; with layers[0][2] of 30, cellX 40 becomes 29 and -2 becomes 0.
        cellX = 0 > (maxX < cellX ? maxX : cellX) ? 0 : (maxX < cellX ? maxX : cellX);
        cellY = 0 > (maxY < cellY ? maxY : cellY) ? 0 : (maxY < cellY ? maxY : cellY);

        if((World.tileFlags[cellX][cellY] & 0xc) != 0) {
            return true;
        }

        return false;
    }

    // Walks the tiles between two fixed-point positions and returns the first tile whose flags
    // match the mask, packed as (x << 16) | y, or -1. lastDirection is set to the side hit:
    // 1 moving down, 2 up, 3 right, 4 left, 0 none.
    public static int castRay(int x1, int y1, int x2, int y2, int mask) {
        // Deltas kept in fixed-point units, used for their signs and in the line-side test below.
        int v = (x2 - x1) / 12;
        int u = (y2 - y1) / 12;

        int[] startCell = new int[] { (x1 >> 8) / 12, (y1 >> 8) / 12 };
        int[] endCell = new int[] { (x2 >> 8) / 12, (y2 >> 8) / 12 };

        int x = startCell[0];
        int y = startCell[1];
        int v2 = endCell[0] - x;
        int u2 = endCell[1] - y;

        int sx = v == 0 ? 0 : (v < 0 ? -1 : 1);
        int sy = u == 0 ? 0 : (u < 0 ? -1 : 1);

        // Manhattan cell distance; each loop visits up to num + 1 cells, start and end included,
        // so from (2,3) to (5,1) num is 5 and six cells are walked.
        int numCols = (v2 < 0 ? -v2 : v2);
        int numRows = (u2 < 0 ? -u2 : u2);
        int num = numCols + numRows;

        lastDirection = 0;

        int cellX, cellY;
        // Both ends in one cell return -1 without testing that cell.
        if(v2 == 0 && u2 == 0) {
            return -1;
        }
        // An index outside tileFlags throws, and the catch turns that into -1, so a ray leaving
        // the map reports no hit.
        try {
            if(v2 == 0) {
                int i = u2 < 0 ? -1 : 1;
                for(int x_ = 0; x_ <= num; x_++) {
                    if((World.tileFlags[x][y] & mask) != 0) {
                        lastDirection = i > 0 ? 1 : 2;

                        return (x << 16) | y;
                    }
                    y += i;
                }
            } else if(u2 == 0) {
                int i = v2 < 0 ? -1 : 1;
                for(int y_ = 0; y_ <= num; y_++) {
                    if((World.tileFlags[x][y] & mask) != 0) {
                        lastDirection = i > 0 ? 3 : 4;

                        return (x << 16) | y;
                    }
                    x += i;
                }
            } else if(v2 != 0 && u2 != 0) {
                // 1 for a positive direction and 0 otherwise; they pick the corner the initial
                // error is measured from.
                int signX = (sx > 0 ? 1 : 0);
                int signY = (sy > 0 ? 1 : 0);

                // These divide the raw fixed-point start by 12 without the >> 8 used for x and y,
                // and they feed only the initial error.
                int cellX_ = x1 / 12;
                int cellY_ = y1 / 12;

                cellX = cellX_;
                cellY = cellY_;

                int error = MathUtil.multiply(u, (signX << 8) - cellX)
                        + MathUtil.multiply(v, cellY - (signY << 8));
                if(v > 0) {
                    error = -error;
                }

                int cx = x;
                int cy = y;

                for(int n = 0; n <= num; n++) {
                    boolean xSide = true;

                    // The constant error plus a term built from u, v and the current cell shifted
                    // left by 8; its sign chooses whether the next step moves along x or along y.
                    int current = error + (v > 0
                            ? -(MathUtil.multiply(u, x << 8) - MathUtil.multiply(v, y << 8))
                            : MathUtil.multiply(u, x << 8) - MathUtil.multiply(v, y << 8));

                    // For downward rays a non-negative value steps in x; for all other rays the
                    // choice is swapped.
                    if(sy == 1) {
                        if(current >= 0) {
                             cx = x + sx;
                             xSide = true;
                        } else if(current < 0) {
                             cy = y + sy;
                             xSide = false;
                        }
                   } else {
                       if(current >= 0) {
                            cy = y + sy;
                            xSide = false;
                        } else if(current < 0) {
                            cx = x + sx;
                            xSide = true;
                        }
                   }

                   // The reported side comes from the axis chosen in this iteration for the step
                   // out of this cell.
                   if((World.tileFlags[x][y] & mask) != 0) {
                        if(xSide) {
                            lastDirection = sx > 0 ? 3 : 4;
                        } else {
                            lastDirection = sy > 0 ? 1 : 2;
                        }

                        return (x << 16) | y;
                    }

                    // cx and cy start equal to x and y, and only one of them changes per
                    // iteration, so each step moves one cell along one axis.
                    x = cx;
                    y = cy;
                }
            }
        } catch(Exception ex) {
            return -1;
        }

        return -1;
    }

    /**
     * Moves rows row through length - 2 down by one, working from the bottom so that no row is
     * overwritten before it is copied; the last row is lost and row keeps its values, so [A,B,C,D]
     * with row 1 becomes [A,B,B,C].
     */
    private static void shiftRowsDown(int[][] arr, int row) {
        for(int y = arr.length - 2; y >= row; y--) {
            for(int x = 0; x < arr[0].length; x++) {
                arr[y + 1][x] = arr[y][x];
            }
        }
    }

    /**
     * Sets the visible flag of the first row with this type id; later duplicates are left
     * untouched.
     */
    private static void markVisible(int index) {
    	for(int i = 0; i < World.itemTable.length; i++) {
    		if(World.itemTable[i][0]== index) {
    			World.itemTable[i][2] = 1;
    			return;
    		}
    	}
    }

    /**
     * Sets the confirmed flag only on a row that is already visible; a hidden or absent type is
     * ignored.
     */
    private static void markConfirmed(int index) {
    	for(int i = 0; i < World.itemTable.length; i++) {
    		if(World.itemTable[i][0] == index) {
    			if(World.itemTable[i][2] != 1) {
    				return;
    			}

    			World.itemTable[i][3] = 1;
    			return;
    		}
    	}
    }

    /**
     * All four columns become -1, so a cleared row is neither visible, confirmed nor ready.
     */
    private static void clearSlots() {
        for(int i = 0; i < World.itemTable.length; i++) {
            World.itemTable[i][0] = -1;
            World.itemTable[i][1] = -1;
            World.itemTable[i][2] = -1;
            World.itemTable[i][3] = -1;
        }
    }

    private static int countSlots() {
        int count = 0;
        for(int i = 0; i < World.itemTable.length; i++)  {
            if(World.itemTable[i][0]  != -1) {
                count++;
            }
        }

        return count;
    }

    /**
     * Counts occupied rows whose status is 0; drawUnitList uses the count as the row index where
     * its second heading goes.
     */
    private static int countReady() {
        int count = 0;
        for(int i = 0; i < World.itemTable.length; i++)  {
            if(World.itemTable[i][0]  != -1) {
                if(World.itemTable[i][1] == 0) {
                    count++;
                }
            }
        }

        return count;
    }

    private static int findSlotIndex(int itemType) {
        for(int i = 0; i < World.itemTable.length; i++)  {
            if(World.itemTable[i][0]  == itemType) {
                return i;
            }
        }

        return -1;
    }
    
    /**
     * Removes the first row with this id and compacts the table, keeping rows packed from index 0
     * as the paged tab drawing expects.
     */
    private static void removeQueued(int typeId) {
    	for(int i = 0; i < World.gridA.length; i++) {
    		if(World.gridA[i][0] == typeId) {
    			World.gridA[i][0] = -1;
    			World.gridA[i][1] = -1;
    			World.gridA[i][2]= -1;

    			removeRow(World.gridA, i);
    			return;
    		}
    	}
    }
    
    public static int countQueued() {
    	int count= 0;

    	for(int i = 0; i < World.gridA.length; i++) {
    		if(World.gridA[i][0] != -1) {
    			count++;
    		}
    	}

    	return count;
    }

    private static int findQueuedIndex(int queuedId) {
        for(int i = 0; i < World.gridA.length; i++) {
            if(World.gridA[i][0] == queuedId) {
                return i;
            }
        }

        return -1;
    }
    
    private static void removeArmy(int actorId) {
    	for(int i = 0; i < World.armySlots.length; i++) {
    		if(World.armySlots[i][0] == actorId) {
    			World.armySlots[i][0] = -1;
    			World.armySlots[i][1] = -1;
    			World.armySlots[i][2] = -1;

    			removeRow(World.armySlots, i);
    			return;
    		}
    	}
    }
    
    private static int countArmy() {
    	int count = 0;
    	for(int i = 0; i < World.armySlots.length; i++) {
    		if(World.armySlots[i][0] != -1) {
    			count++;
    		}
    	}

    	return count;
    }

    private static int findArmyIndex(int actorId) {
        for(int i = 0; i < World.armySlots.length; i++) {
            if(World.armySlots[i][0] == actorId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Adds one to bonusCount for each army row whose column 1 is 257 or 258; bonusCount is not
     * reset here, so repeated calls keep adding.
     */
    private static void countSpecialSlots() {
    	for(int i = 0; i < World.armySlots.length; i++) {
    		if(World.armySlots[i][1] == 257) {
    			World.bonusCount++;
    			continue;
    		}

    		if(World.armySlots[i][1] == 258) {
    			World.bonusCount++;
    			continue;
    		}
    	}
    }
    
    /**
     * Deletes row y by copying each later row up one and filling the last row with -1, so [A,B,C]
     * minus row 0 becomes [B,C,-1]; removing the last row just clears it.
     */
    private static void removeRow(int[][] arr, int y) {
    	for(int x = y; x < arr.length - 1; x++) {
    		for(int i = 0; i < arr[0].length; i++) {
    			arr[x][i] = arr[x + 1][i];
    		}
    	}

    	for(int i = 0; i < arr[0].length; i++) {
    		arr[arr.length - 1][i] = -1;
    	}
    }
    
    // Lays out (and draws, if asked) the unit list; returns its total height.
    private static int drawUnitList(boolean draw) {
        short[] endIndex = null;

        int scale = 1;
        // The list's top sits at 76 when panelPixelScroll is 0.
        int startY = 76 - panelPixelScroll;

        int offsetY = 0;

        // One line of font 1 plus its spacing; each entry takes this times its wrapped line count,
        // plus 3.
        int itemHeight = sprites[1].getFontHeight() + sprites[1].getLineSpacing();

        sprites[2].setPalette(1);

        for(int i = 0; i < World.itemTable.length; i++) {
            // The first heading always sits at the top and takes one line plus 3.
            if(i == 0) {
                if(draw) {
                    sprites[1].drawString(MathUtil.graphics, getString(467),
                            22, startY + offsetY, 20, true);
                }
                offsetY += itemHeight + 3;
            }
            // The second heading goes before row countReady(), after the first countReady() rows
            // of the table; with no ready rows both headings come before row 0. It takes two lines
            // plus 3 and is drawn one line down.
            if(i == countReady()) {
                if(draw) {
                    sprites[1].drawString(MathUtil.graphics, getString(468),
									22, startY + offsetY + itemHeight, 20, true);
                }
                offsetY += itemHeight + itemHeight + 3;
            }
            if(itemTable[i][0] == -1) {
                continue;
            }

            // Only visible rows take space; occupied but hidden rows are skipped.
            if(itemTable[i][2] == 1) {
                int itemType = itemTable[i][0];
                String strItemType =
                        getString(remapTextId(currentLevel, itemType) % 1000);
                endIndex = sprites[1].layoutText(strItemType, 117);
                // The first element of the wrap result is used as the number of lines the entry
                // spans.
                scale = endIndex[0];

				if(draw) {
					sprites[1].drawWrappedText(MathUtil.graphics, strItemType, endIndex,
							22 + 11, startY + offsetY, 0,
                            -1, 20, -1);

                    // Frame 215 for a confirmed entry and 216 otherwise, drawn at the left margin
                    // beside the text.
                    if(itemTable[i][3] == 1) {
                        sprites[4].drawFrame(MathUtil.graphics, 215, 22,
                                startY + offsetY + 4, 0, 0, 0);
                    } else {
                        sprites[4].drawFrame(MathUtil.graphics, 216, 22,
                                startY + offsetY + 4, 0, 0, 0);
                    }
                }

                offsetY += itemHeight * scale + 3;
            }
        }

    	// Subtracting the starting y leaves offsetY, the full content height regardless of scroll;
    	// calling with draw false measures it without drawing.
    	return startY + offsetY - (76 - panelPixelScroll);
    }

    /**
     * Draws icon, title and wrapped text for one row; the flag picks the upper position (y 66 to
     * 78) for the first shown row or the lower one (y 125 to 137) for the second, and both string
     * ids are taken modulo 1000.
     */
    private static void drawSlotEntry(int titleId, int iconFrame, int textId, boolean selectionMode) {
        sprites[4].drawFrame(MathUtil.graphics, iconFrame, Layout3.slotIconX,
                (selectionMode ? 72 : 130), 0, 0, 0);

        sprites[1].drawString(MathUtil.graphics, getString(titleId % 1000),
                Layout3.slotTitleX, (selectionMode ? 66 : 125), 20, true);

        String str = getString(textId % 1000);

        short[] split = sprites[1].layoutText(str, 120);
        sprites[1].drawWrappedText(MathUtil.graphics, str, split, Layout3.slotTextX, (selectionMode ? 78 : 137),
                0, -1, 20, -1);
    }
    
    private static void drawPanel() {
    	// The opening grows linearly with time: with screenWidth 240 and elapsedMillis 150 the
    	// width is 120, and the clip then starts at x 60.
    	int width = (int)((Screen.screenWidth * elapsedMillis) / 300);
    	int height;

        // Addition binds before the shift, so the clip x is half of screenWidth - width, which
        // centres the opening.
        MathUtil.setClip(0x0 + (Screen.screenWidth - width) >> 1, 0, width, Screen.screenHeight);

        sprites[4].drawFrame(MathUtil.graphics, 183 + World.activeTab,
				Layout3.tabBarX, 118, 0, 0, 0);

    	sprites[1].drawString(MathUtil.graphics, getString(394),
                Layout3.firstTabX, 41, 17, true);
    	sprites[1].drawString(MathUtil.graphics, getString(392),
                Layout3.secondTabX, 41, 17, true);
    	sprites[1].drawString(MathUtil.graphics, getString(393),
                Layout3.thirdTabX, 41, 17, true);

    	height = 0;
    	switch(World.activeTab) {
    	case 0:

            // The list is clipped to the band from y 71 to 165, so scrolled rows outside it are
            // hidden.
            MathUtil.setClip(0x0 + (Screen.screenWidth - width) >> 1, 71,
                    width, 94);

    		height = drawUnitList(true);
    		break;
        case 1:
            if(countQueued() > 0) {
                // Shows rows panelFirstRow and panelFirstRow + 1, the second only when at least two
                // rows exist.
                drawSlotEntry(gridA[World.panelFirstRow][0],
                        gridA[World.panelFirstRow][1], gridA[World.panelFirstRow][2], true);
            }
            if(countQueued() > 1) {
                drawSlotEntry(gridA[World.panelFirstRow+ 1][0],
                        gridA[World.panelFirstRow + 1][1], gridA[World.panelFirstRow + 1][2], false);
            }
            break;
        case 2:
            if(countArmy() > 0) {
                drawSlotEntry(armySlots[World.panelFirstRow][0],
                        armySlots[World.panelFirstRow][1], armySlots[World.panelFirstRow][2], true);
            }
            if(countArmy() > 1) {
                drawSlotEntry(armySlots[World.panelFirstRow + 1][0],
                        armySlots[World.panelFirstRow + 1][1], armySlots[World.panelFirstRow + 1][2], false);
            }
            break;
        default:
            break;
    	}

        // Back to the full-height clip so the scroll bar is drawn outside the list band.
        MathUtil.setClip(0x0 + (Screen.screenWidth - width) >> 1, 0,
                width, Screen.screenHeight);

        // scroll bar
        if(World.activeTab == 0) {
        	// 89 serves as the visible list height: the thumb appears only when content is taller
        	// and moves from y 68 to 146; height 189 with panelPixelScroll 50 puts it at 68 + 78 *
        	// 50 / 100 = 107.
        	if(height > 89) {
        		sprites[4].drawFrame(MathUtil.graphics, 186,
						167, 68 + (78 * World.panelPixelScroll) / (height - 89), 0, 0, 0);
        	}
        } else {
        	int max = 0;
        	max = (World.activeTab == 1 ? countQueued() : countArmy());
        	// Paged tabs show two rows, so the thumb appears with more than two and moves per row;
        	// 5 rows with panelFirstRow 3 put it at 68 + 78 * 3 / 3 = 146.
        	if(max > 2) {
        		sprites[4].drawFrame(MathUtil.graphics, 186,
						167, 68 + (78 * World.panelFirstRow) / (max - 2), 0, 0, 0);
        	}
        }

        // Resets the clip to the whole screen so later drawing is not cut by the panel's opening.
        MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
    }

    /**
     * Tests bit flag, 0 to 7, of save byte index + 26.
     */
    private static boolean isFlagSet(int index, int flag) {
        if((World.saveData[index + 26] &
                (1 << flag)) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Counts the set bits of save byte index + 26; shifting the sign-extended byte right by at
     * most 7 and masking with 1 reads only its own 8 bits, so 0x83 gives 3.
     */
    private static int countBits(int index) {
        int count = 0;

        for(int i = 0; i < 8; i++) {
            count += ((1 & (World.saveData[index + 26] >> i)));
        }
        return count;
    }
    
/*
 * Draws the end-of-stage, results, ticker, header-panel and intro screens into MathUtil.graphics,
 * each choosing what to show from shared static state. drawStageScreen picks a layout from
 * dieDelay and calls drawResultsScreen, which scores itemTable row by row from endingRow and
 * endingRowTimer. advanceState moves dieDelay between result screens or leaves the state.
 * drawIntroScreen steps through introStep, and createFrameImages must run before it because it
 * builds the translucent dimImage tile that drawTiledImage spreads over the screen.
 */

	/**
	 * Each case paints over the whole buffer, so any value not listed draws nothing but the prompt
	 * below.
	 */
	private static void drawStageScreen() {
		switch (dieDelay) {
			case 0:
				MathUtil.graphics.setColor(0);
				MathUtil.graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
				break;
			default:
				break;
			case 4:
				sprites[10].drawFrame(MathUtil.graphics, 0, 0, 0, 0, 0, 0);
				// While endingTimer is still zero in state 4 only the background frame shows.
				if (endingTimer > 0) {
					drawResultsScreen();
				}
				break;
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				sprites[10].drawFrame(MathUtil.graphics, 0, 0, 0, 0, 0, 0);
				drawResultsScreen();
				// Only states 7 to 10 add the star caption, and it reuses the same star-count
				// string index as the state 7 message.
				if (dieDelay != 5 && dieDelay != 6) {
					sprites[2].setPalette(0);
					sprites[2].drawString(MathUtil.graphics, getString(167), 11, 158, 20);
					sprites[2].drawString(MathUtil.graphics, getString(168 + countStars()), 172, 171, 24);
				}

				if (dieDelay == 7 || dieDelay == 8 || dieDelay == 9) {
					// The shaded band spans y 73 to 163, and frame 254 is drawn on both of those
					// edges to frame it.
					int shade = -1338821226;
					MathUtil.setFillColor(-1338821226);
					drawTile(0, 73, Screen.screenWidth, 90);
					sprites[4].drawFrame(MathUtil.graphics, 254, 0, 73, 0, 0, 0);
					sprites[4].drawFrame(MathUtil.graphics, 254, 0, 163, 0, 0, 0);
					int textId;
					String text;
					short[] lines;
					if (dieDelay == 7) {
						sprites[2].drawString(MathUtil.graphics, getString(578), Screen.screenWidth / 2, 89, 3);
						text = getString(168 + countStars());
						lines = sprites[2].layoutText(text, Screen.screenWidth);
						sprites[2].drawWrappedText(MathUtil.graphics, text, lines, Screen.screenWidth / 2, 143, 0, -1, 3, -1);
					} else if (dieDelay == 8) {
						int frameId = -1;
						// The frame and the text id below are chosen by the same star count, for
						// example 6 stars gives frame 257 and text 580, and 2, 5, 8 or 10 stars
						// share frame 256 and text 582.
						switch (countStars()) {
							case 0:
								frameId = 46;
								break;

							case 2:
							case 5:
							case 8:
							case 10:
								frameId = 256;
								break;

							case 3:
								frameId = 45;
								break;

							case 6:
								frameId = 257;
								break;

							case 12:
								frameId = 258;
								break;
						}

						sprites[4].drawFrame(MathUtil.graphics, frameId, Screen.screenWidth / 2, 100, 0, 0, 0);
						textId = -1;
						switch (countStars()) {
							case 0:
								textId = 579;
								break;

							case 2:
							case 5:
							case 8:
							case 10:
								textId = 582;
								break;

							case 3:
								textId = 584;
								break;

							case 6:
								textId = 580;
								break;

							case 12:
								textId = 581;
								break;
						}

						text = getString(textId);
						lines = sprites[2].layoutText(text, Screen.screenWidth);
						sprites[2].drawWrappedText(MathUtil.graphics, text, lines, Screen.screenWidth / 2, 136, 0, -1, 3, -1);
					} else if (dieDelay == 9) {
						short[] wrapped = sprites[2].layoutText(getText(585), Screen.screenWidth);
						sprites[2].drawWrappedText(MathUtil.graphics, getString(585), wrapped, Screen.screenWidth / 2, 118, 0, -1, 3, -1);
					}
				}
				break;
		}

		// blinking prompt
		if ((dieDelay > 0 && MathUtil.frameCounter % 20 > 5) || dialogActive) {
			sprites[2].drawString(MathUtil.graphics, getText(23), ScreenLayout.halfPanelHeight, ScreenLayout.footerOffset, 3, true);
		}
	}

	/**
	 * Lays out a scrollable item list, totals its points, then adds the stage time, bonus and
	 * running score below it, with the band edges following endingTimer.
	 */
	private static void drawResultsScreen() {
		int k = 1;
		int shade;
		int y;
		int row;
		int textId;
		String text;
		short[] lines;
		int points;
		MathUtil.setClip(0, -1, Screen.screenWidth, endingTimer);
		shade = -1610612736;
		MathUtil.setFillColor(-1610612736);
		drawTile(0, -1, Screen.screenWidth, 184);
		sprites[2].setPalette(0);
		sprites[2].drawString(MathUtil.graphics, getString(447), Screen.screenWidth / 2, 7, 17);
		// Vertical step per wrapped line of the small font, line height plus advance.
		int lineStep = sprites[1].getFontHeight() + sprites[1].getLineSpacing();
		// The list starts at resultsTop, so that field sets the list's vertical offset.
		y = resultsTop;
		sprites[2].setPalette(0);
		int total = 0;
		if (endingTimer > k + 107) {
			MathUtil.setClip(0, 18 + k, Screen.screenWidth, 108);
		}

		for (row = 0; row < itemTable.length; ++row) {
			if (row == 0) {
				sprites[2].drawString(MathUtil.graphics, getString(467), 5, y, 20, true);
				y = y + lineStep + 5;
			}

			// A second heading goes in front of the row whose index equals countReady(), splitting
			// the list into two groups.
			if (row == countReady()) {
				sprites[2].drawString(MathUtil.graphics, getString(468), 5, y, 20, true);
				y = y + lineStep + 5;
			}

			// Rows whose id is -1 get no text, icon or points and add no height.
			if (itemTable[row][0] != -1) {
				// The id is remapped for endingLevel and reduced modulo 1000 to get a string
				// index.
				textId = remapTextId(endingLevel, itemTable[row][0]) % 1000;
				text = getString(textId);
				lines = sprites[1].layoutText(text, 124);
				// layoutText puts the line count in element 0, and it sets how far y moves after
				// this row.
				short lineCount = lines[0];
				sprites[1].drawWrappedText(MathUtil.graphics, text, lines, 12, y, 0, -1, 20, -1);
				if (itemTable[row][3] == 1) {
					sprites[4].drawFrame(MathUtil.graphics, 215, 5, y + 4, 0, 0, 0);
				} else {
					sprites[4].drawFrame(MathUtil.graphics, 216, 5, y + 4, 0, 0, 0);
				}

				// rows already counted score fully, the current row counts up
				points = 0;
				// Example: with endingRow 2, rows 0 and 1 both flagged 1, and endingRowTimer 40,
				// the shown points are 100, 100 and 40, so total is 240.
				if (row < endingRow) {
					points = itemTable[row][3] == 1 ? 100 : 0;
				} else if (row == endingRow) {
					points = endingRowTimer;
				}

				total += points;
				sprites[1].drawString(MathUtil.graphics, "" + points, 172, y, 24, true);
				y = y + lineStep * lineCount + 3;
			}

			// Only the last loop pass records y, whether or not that row had an id.
			if (row == itemTable.length - 1) {
				resultsBottom = y;
			}
		}

		// The upper marker shows whenever resultsTop is below resultsTopMax.
		if (resultsTop < resultsTopMax) {
			sprites[4].drawFrame(MathUtil.graphics, 260, 150, 19, 2, 0, 0);
		}

		if (127 < resultsBottom) {
			sprites[4].drawFrame(MathUtil.graphics, 260, 139, 124, 1, 0, 0);
		}

		MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		// State 5 stores the list total in savedScore and adds it, state 6 adds the total plus
		// scoreBonus, and other states show the stored score unchanged.
		int score = readScoreRecord();
		if (dieDelay == 5) {
			savedScore = total;
			score += total;
		} else if (dieDelay == 6) {
			score += total + scoreBonus;
		}

		sprites[2].drawString(MathUtil.graphics, getString(452), 11, 133, 20);
		sprites[1].measureText("/" + formatCurrentLevel(), null);
		int gap = SpriteSheet.textWidth;
		// In state 5 only the time is shown at x 172; otherwise the time moves left by
		// SpriteSheet.textWidth to make room for the bonus, which gets a plus sign when scoreDelta is
		// positive.
		if (dieDelay == 5) {
			sprites[1].drawString(MathUtil.graphics, "" + formatTime(levelTimeMillis), 172, 138, 24, true);
		} else {
			sprites[1].drawString(MathUtil.graphics, "" + formatTime(levelTimeMillis), 172 - gap, 138, 24, true);
			sprites[1].drawString(MathUtil.graphics, "" + (scoreDelta > 0 ? "+" : "") + scoreBonus, 172, 138, 24, true);
		}

		sprites[2].drawString(MathUtil.graphics, getString(451), 11, 146, 20);
		sprites[1].drawString(MathUtil.graphics, "" + formatNumber(score) + "/" + formatCurrentLevel(), 172, 151, 24, true);
		// The level suffix is drawn again at the same right-aligned spot in palette 1, so the
		// trailing level figure appears in a different palette from the score.
		sprites[1].setPalette(1);
		sprites[1].drawString(MathUtil.graphics, "" + formatCurrentLevel(), 172, 151, 24, true);
		sprites[1].setPalette(0);
		MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		sprites[4].drawFrame(MathUtil.graphics, 254, 0, -1, 0, 0, 0);
		// The second edge frame follows endingTimer, so the band's lower edge moves as the timer
		// grows.
		sprites[4].drawFrame(MathUtil.graphics, 254, 0, -1 + endingTimer, 0, 0, 0);
	}

	/**
	 * Level 23 without the second flag goes to state 9 and saves a 1 into saveData[7]; states 5
	 * and 6 move to 10; any other state leaves this screen through setState(2) and clears busy.
	 */
	private static void advanceState() {
		if (currentLevel == 23 && !isSecondFlagSet()) {
			dieDelay = 9;
			saveData[7] = 1;
			writeSaveData();
		} else if (dieDelay == 5 || dieDelay == 6) {
			dieDelay = 10;
		} else {
			setState(2);
			busy = false;
		}
	}

	/**
	 * Draws a 35 pixel high box with a three-step border, an optional cursor, and either a
	 * portrait with title and status text beside it or centred status text alone.
	 */
	private void drawHeaderPanel() {
		int i = Layout.boxY;
		if (dialogAltPosition) {
			i = Layout.boxYAlt;
		}

		// In a menu the box rises 40 pixels and the cursor sits at its right edge just below it.
		if (inMenu) {
			i -= 40;
			if (cursor != null) {
				cursor.x = Layout.boxX + Layout.boxWidth;
				cursor.y = i + 35 + bannerOffset;
			}
		}

		int shade = -805302758;
		MathUtil.setFillColor(-805302758);
		drawTile(Layout.boxX, i + bannerOffset, Layout.boxWidth, 35);
		// The outer border is drawn first and the two inner outlines 1 and 2 pixels in, so the
		// inner ones sit on top.
		MathUtil.graphics.setColor(-16777216);
		MathUtil.drawRect(Layout.boxX, i + bannerOffset, Layout.boxWidth, 35);
		MathUtil.graphics.setColor(-16743937);
		MathUtil.drawRect(Layout.boxX + 1, i + 1 + bannerOffset, Layout.boxWidth - 2, 33);
		MathUtil.drawRect(Layout.boxX + 2, i + 2 + bannerOffset, Layout.boxWidth - 4, 31);
		if (cursor != null) {
			cursor.update(animSpeed);
			cursor.draw();
		}

		if (speakerPortraitSprite != null) {
			// When speakerType is 2 the portrait frame is not reset and keeps whatever frame it last
			// had.
			if (speakerType != 2) {
				Actor.characterSheets[speakerSheet].setSkin(speakerVariant);
			}

			speakerPortraitSprite.sheet.setPalette(speakerPalette);
			speakerPortraitSprite.update(animSpeed);
			speakerPortraitSprite.draw();
			// text goes on the side opposite to the portrait
			if (speakerPortraitSprite.x > Screen.screenWidth >> 1) {
				// The 29 pixel inset (18 + 11) keeps the text clear of the portrait on that side,
				// and the last argument mirrors with the side.
				drawText(2, 0, dialogSpeakerName, Layout.boxX + Layout.boxWidth - 18 - 11, i + bannerOffset, 40);
				drawStatusText(1, 0, Layout.boxX + Layout.boxWidth - 18 - 11, i + bannerOffset + 3 + 17, 10);
			} else {
				drawText(2, 0, dialogSpeakerName, Layout.boxX + 18 + 11, i + bannerOffset, 36);
				drawStatusText(1, 0, Layout.boxX + 18 + 11, i + bannerOffset + 3 + 17, 6);
			}
		} else {
			// With no portrait the status text is centred on the panel.
			drawStatusText(1, 0, Layout.boxX + (Layout.boxWidth >> 1), i + bannerOffset + 3 + 17, 3);
		}
	}

	/**
	 * Sums the first i entries of pageStarts, for example {4, 5, 3} with i 2 gives 9; i 0 gives 0.
	 */
	private static int sumWidthsBefore(int i) {
		int k = 0;

		for (int c = 0; c < i; ++c) {
			k += pageStarts[c];
		}

		return k;
	}

	/**
	 * Example with pageStarts {4, 5, 3}, lastLine 12 and i 1: start 4, next multiple of three 6,
	 * the cap of 11 keeps it, the page end 8 raises it to 8, and subtracting 3 returns 5.
	 */
	private static int computeStartIndex(int i) {
		int start = sumWidthsBefore(i);

		// next multiple of three after the start
		int k;
		for (k = start + 1; k % 3 != 0; ++k) {
			;
		}

		// The result is capped at the last line index before the page-end check, so that check can
		// still raise it above the cap.
		if (k > lastLine - 1) {
			k = lastLine - 1;
		}

		if (sumWidthsBefore(i + 1) - 1 > k) {
			k = sumWidthsBefore(i + 1) - 1;
		}

		// Backing off by three and flooring at zero keeps the index from going negative on the
		// first page.
		k -= 3;
		if (k < 0) {
			k = 0;
		}

		return k;
	}

	/**
	 * Returns the same prefix sum as sumWidthsBefore.
	 */
	private static int prefixEnd(int i) {
		int sum = sumWidthsBefore(i);
		return sum;
	}

	/**
	 * Draws a 12 pixel top bar with a one pixel line under it, then the current message in one of
	 * three phases chosen by messageTime, textIndex and revealedWidth.
	 */
	private static void drawTicker() {
		MathUtil.graphics.setColor(0);
		MathUtil.fillRect(0, 0, Screen.screenWidth, 12);
		MathUtil.graphics.setColor(255);
		// alertActive only changes the colour of the separator line.
		if (alertActive) {
			MathUtil.graphics.setColor(16711680);
		}

		MathUtil.fillRect(0, 12, Screen.screenWidth, 1);
		int width = Screen.screenWidth;
		// With no message the bar and line are still drawn.
		if (message == null) {
			return;
		} else {
			sprites[1].setPalette(0);

			// Under 1200 the icon blinks, drawn when messageTime % 5 is nonzero, 4 ticks of every
			// 5, and no text is shown yet.
			if (messageTime < 1200L) {
				if (messageTime % 5L != 0L) {
					sprites[4].drawFrame(MathUtil.graphics, 262, textX - 14, 9, 0, 0, 0);
				}
			} else if (textIndex < message.length() - 1 && revealedWidth < width) {
				// message still being typed out
				sprites[4].drawFrame(MathUtil.graphics, 262, textX - 14, 9, 0, 0, 0);
				// The typing cursor sits at revealedWidth and appears one tick in five.
				if (messageTime % 5L == 0L) {
					sprites[1].drawString(MathUtil.graphics, "_", revealedWidth, 7, Graphics.LEFT | Graphics.TOP, true);
				}

				sprites[1].drawString(MathUtil.graphics, revealedText, textX, 6, Graphics.LEFT | Graphics.TOP, true);
			} else {
				// During the first 50 hold ticks the bar flashes when messageHold % 10 is 6 to 9,
				// and the text switches to palette 2 to match.
				if (messageHold < 50 && messageHold % 10 > 5) {
					MathUtil.graphics.setColor(16567072);
					MathUtil.fillRect(0, 0, width, 12);
					sprites[1].setPalette(2);
				}

				// scroll messages that do not fit
				if (revealedWidth > width - textX) {
					// The scroll offset grows one pixel every second frame.
					if (MathUtil.frameCounter % 2 == 0) {
						++tickerScroll;
					}

					// The offset resets once the remaining text width drops 50 pixels below the
					// space after textX, so the message restarts after its tail has passed.
					if (revealedWidth - tickerScroll < width - textX - 50) {
						tickerScroll = 0;
					}

					MathUtil.setClip(textX, 0, width - textX, 20);
					sprites[1].drawString(MathUtil.graphics, message, textX - tickerScroll, 6, Graphics.LEFT | Graphics.TOP, true);
					sprites[1].setPalette(0);
					MathUtil.setClip(0, 0, width, Screen.screenHeight);
				} else {
					sprites[1].drawString(MathUtil.graphics, message, textX, 6, Graphics.LEFT | Graphics.TOP, true);
				}

				sprites[1].setPalette(0);
				// Once the message is complete, icon 209 takes the place of the typing icon 262.
				sprites[4].drawFrame(MathUtil.graphics, 209, textX - 15, 9, 0, 0, 0);
			}

		}
	}

	/**
	 * Frame 225 replaces 189 when viewHeight is positive.
	 */
	private static void drawIntroScreen() {
		int i = 189;
		if (viewHeight > 0) {
			i = 225;
		}

		// Steps 0 to 18 tile the dim overlay over the buffer without clearing it, advancing only
		// while busy is false.
		if (offsetX < 19) {
			drawTiledImage(frontImage, false);
			if (!busy) {
				++offsetX;
			}

			if (offsetX == 18) {
				return;
			}
		} else {
			// The automatic count stops at 41; tutorialRunning or busy also hold it in place.
			if (offsetX < 41 && !tutorialRunning && !busy) {
				++offsetX;
			}

			MathUtil.graphics.setColor(0);
			MathUtil.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
			sprites[4].drawFrame(MathUtil.graphics, i, Viewport.originX, Viewport.originY, 0, 0, 0);
			int k;
			if (offsetX < 43) {
				MathUtil.graphics.setColor(16711680);
				// Step 41 shows the vertical aim line only, step 42 adds the horizontal one, and
				// from 43 the lines and axis markers give way to the blinking text.
				if (offsetX >= 41 && offsetX < 43) {
					MathUtil.drawLine(sweepX, 51, sweepX, Screen.screenHeight);
				}

				if (offsetX > 41 && offsetX < 43) {
					MathUtil.drawLine(11, sweepY, Screen.screenWidth, sweepY);
				}

				sprites[4].drawFrame(MathUtil.graphics, 59, sweepX, 51, 0, 0, 0);
				sprites[4].drawFrame(MathUtil.graphics, 57, 11, sweepY, 0, 0, 0);
			} else if (MathUtil.frameCounter % 40 > 5) {
				sprites[2].setPalette(0);
				sprites[2].drawString(MathUtil.graphics, getText(186), ScreenLayout.halfPanelHeight, 144, 3, true);
			}

			sprites[4].drawFrame(MathUtil.graphics, 187, targetX, targetY, 0, 0, 0);
			if (offsetX == 43) {
				sprites[4].drawFrame(MathUtil.graphics, 188, sweepX, sweepY, 0, 0, 0);
				String label = getText(226);
				// offsetY 1 to 4 picks its own label, and any other value keeps string 226.
				switch (offsetY) {
					case 1:
						label = getText(224);
						break;

					case 2:
						label = getText(225);
						break;

					case 3:
						label = getText(227);
						break;

					case 4:
						label = getText(228);
						break;
				}

				sprites[2].setPalette(0);
				sprites[2].drawString(MathUtil.graphics, label, Viewport.centerX, 64, 3, true);
			}

			// the two title halves slide in from the sides
			if (offsetX >= 19) {
				// Width is halved before multiplying, so with a width of 240 step 30 gives 120 *
				// 11 / 22 = 60; from 41 the halves meet at the centre.
				k = Screen.screenWidth / 2 * (offsetX - 19) / 22;
				if (offsetX >= 41) {
					k = Screen.screenWidth / 2;
				}

				sprites[2].setPalette(0);
				// The left half is anchored at its right end near k and the right half at its left
				// end near width - k, so they close in from opposite edges.
				sprites[2].drawString(MathUtil.graphics, getString(232), k + 1 - 2, 37, 10, true);
				sprites[2].drawString(MathUtil.graphics, getString(233), Screen.screenWidth - k + 1 + 2, 37, 6, true);
			}
		}
	}

	/**
	 * Fills two 20 by 20 ARGB buffers with one constant each and turns them into alpha-processed
	 * images, frontImage and backImage.
	 */
	private static void createFrameImages() {
		sourcePixels = new int[400];
		targetPixels = new int[400];
		int i = 0;

		int k;
		for (k = 0; k < 20; ++k) {
			for (int c = 0; c < 20; ++c) {
				targetPixels[i] = -1157627904;
				sourcePixels[i++] = 486539264;
			}
		}

		frontImage = Image.createRGBImage(sourcePixels, 20, 20, true);
		// The pixel arrays are released right after each image is built, so both fields are null
		// afterwards.
		sourcePixels = null;
		backImage = Image.createRGBImage(targetPixels, 20, 20, true);
		targetPixels = null;
	}

	/**
	 * Covers the screen with 20 pixel tiles anchored at their top-left corner; the last row and
	 * column may extend past the screen edge.
	 */
	private static void drawTiledImage(Image image, boolean flag) {
		int y = 0;
		int x = 0;

		int column;
		while (y < Screen.screenHeight) {
			// column counts the loop while x gives the draw position, and both step by 20
			// together; x resets after each row.
			for (column = 0; column < Screen.screenWidth; x += 20) {
				MathUtil.graphics.drawImage(image, x, y, 20);
				column += 20;
			}

			y += 20;
			x = 0;
		}

	}
    
/*
 * Runs the in-game overlay for this screen: touch cursors, a countdown timer, quick-time-event
 * (QTE) bars, two status gauges, cached glow and shadow masks, and a character-select menu. A QTE
 * starts with startQte, which derives the bar speed and creates the shared qteCueSprite sprite.
 * drawQte then draws it each frame, and endQte clears it and runs the win or lose score command.
 * qteKind holds the QTE type, or -1 when none is running, so calls must alternate start and end
 * or the two methods throw. drawGlowSprite and drawShadowSprite share the glowImage and glowPixels
 * cache.
 */

  /**
   * Draws the touch controls for one frame; any missing player, cursor or control sprite skips the
   * whole overlay, including the timer and hint.
   */
  private void layoutCursors() {
    if (   playerUnit == null || cursorSprite == null
        || aimBar == null     || aimBar2 == null || buttonUp == null || buttonDown == null )
      return;
		// Repaints the tile background under the whole screen first, so the controls drawn next
		// sit on top of it.
		fillTiles(0, 0, Screen.screenWidth, Screen.screenHeight);
    aimBar.x = Layout2.aimBarX;
    aimBar.y = Layout2.aimBarY;
    aimBar2.x = Layout2.aimBar2X;
    aimBar2.y = Layout2.aimBar2Y;
    // Animation speed is refreshed only while the cursor is visible or locked; a hidden, unlocked
    // cursor keeps its last speed but still advances.
    if (!cursorHidden || cursorLocked) {
      aimBar.setAnimSpeed(animSpeed);
      aimBar2.setAnimSpeed(animSpeed);
    }
    aimBar.advance();
    aimBar2.advance();
		// arrows
    // The arrow pair appears only while the cursor is visible and aimBar is not playing animation
    // 27; the arrows are centred 16 px either side of centerX.
    if (!cursorHidden && aimBar.animation != 27) {
			// position
      buttonUp.x = centerX - 16;
      buttonUp.y = centerY;
      buttonDown.x = centerX + 16;
      buttonDown.y = centerY;
			// animate
      buttonUp.setAnimSpeed(animSpeed);
      buttonDown.setAnimSpeed(animSpeed);
			// advance
      buttonUp.advance();
      buttonDown.advance();
    }
		// FIRE
    if (cursorHidden && !cursorLocked) {
			// position
      // Shift binds looser than +, so this is (aimBarX + aimBar2X) >> 1, the point
      // between the two bars; for example 20 and 200 give 110.
      buttonFire.x = Layout2.aimBarX + Layout2.aimBar2X >> 1;
      buttonFire.y = Layout2.aimBarY;
			// animate
      buttonFire.setAnimSpeed(animSpeed);
			// advance
      buttonFire.advance();
    }
		// timer
    int tens = aimTimeLeft / 1000 / 10;
    int ones = aimTimeLeft / 1000 % 10;
    if (tens > 0) {
      sprites[4].drawFrame(MathUtil.graphics, tens + 63, Layout2.timerX - 8, Layout2.timerY, 0, 0, 0);
      sprites[4].drawFrame(MathUtil.graphics, ones + 63, Layout2.timerX + 8, Layout2.timerY, 0, 0, 0);
    }
    else
      sprites[4].drawFrame(MathUtil.graphics, ones + 63, Layout2.timerX, Layout2.timerY, 0, 0, 0);
		// hint
		drawText(2, 0, getString(305), Layout2.hintX, Layout2.hintY, Graphics.HCENTER | Graphics.BOTTOM);
	}


  /***************************************************************************
   *
   * QTE management
   *
   **************************************************************************/
  static void startQte(int type, int barLength, int value, int posY) {
    if (qteKind >= 0)
      throw new RuntimeException("QTE has been already started!");

    barY = posY;
    qteKind = type;
    qteActive = true;
    qteFill = 0;
    qteFillFixed = 0;
    switch (qteKind) {
      case 1: {
        // The target window is one frame-6 width wide, centred at three quarters of the bar's
        // width.
        qteLeft = barWidth * 3 / 4 - sprites[9].getFrameWidth(6) / 2;
        qteRight = barWidth * 3 / 4 + sprites[9].getFrameWidth(6) / 2;
        // A zero length falls back to 1.0 in 8.8 fixed point, which avoids a division by zero; for
        // example width 100 and length 50 give (100 << 8) / 50 = 512.
        if (barLength != 0)
          qteRate = (barWidth << 8) / barLength;
        else
          qteRate = 256;
        (qteCueSprite = new Sprite(sprites[9], barX + barWidth * 3 / 4, barY)).setAnimation(5, -1);
      }
      break;

      case 2:
      case 6: {
        if (barLength != 0)
          qteRate = (barWidth << 8) / barLength;
        else
          qteRate = 256;
        cueCount = 0;
        // Counts the decimal digits of value; for example 132 gives 3, and 0 gives none, which
        // leaves an empty array.
        for (int t = value; t != 0; t /= 10)
          cueCount++;
        cueDigits = new int[cueCount];
        // Fills from the last position backwards so that digits stay in reading order: 132 becomes
        // {7, 9, 8}.
        for (int i = cueDigits.length - 1; i >= 0; i--) {
          cueDigits[i] = value % 10 + 6;
          value /= 10;
        }
        cueIndex = 0;
        qteCueSprite = new Sprite(sprites[9], 0, 0);
      }
      break;

      case 4: {
        if (barLength != 0)
          qteRate = (barWidth << 8) / barLength;
        else
          qteRate = 256;
        // This type runs at a tenth of the usual rate; qteFillFixed starts at 4/10 of the bar width
        // in 8.8 fixed point, so a width of 100 gives 25600 * 4 / 10 = 10240.
        qteRate /= 10;
        qteFillFixed = (barWidth << 8 << 2) / 10;
        qteCueSprite = new Sprite(sprites[9], barX + (barWidth << 1) / 4, barY - 20);
        // Actor.tickCount picks the cue animation: 1 gives 10 and 0 gives 11; any other value
        // keeps the sprite's default animation.
        if (Actor.tickCount == 1)
          qteCueSprite.setAnimation(10, -1);
        else if (Actor.tickCount == 0)
          qteCueSprite.setAnimation(11, -1);
      }
      break;

      case 5: {
        {
          // Starts at 1.0 per press; qteDrain keeps that single-press step, while qteRate
          // becomes the total for count presses (10 when barLength is not positive), so 10 presses
          // give 2560. qteFillFixed starts at half the bar width.
          qteRate = 256;
          qteFillFixed = (barWidth << 8) / 2;
          int count = barLength;
          if (barLength <= 0)
            count = 10;
          qteDrain = qteRate;
          qteRate *= count;
          keyIndex = value;
          qteCueSprite = new Sprite(sprites[9], barX + barWidth / 2, barY - 20);
          qteCueSprite.setAnimation(value, -1);
          scriptTimersPaused = true;
          // scriptTimersPaused and lastResult are set only by this type; value doubles as the key
          // id and as the cue animation.
          Actor.lastResult = -20;
        }
      }
      break;

      default:
        break;
    }
    qteRate = qteRate * difficultyLevels[saveData[5]] / 100;
  }


  /**
   * Ends the running QTE and runs command 100 with winScore when qteWon is set, or with loseScore
   * otherwise; a score of zero or less runs no command. It returns the result and throws if no QTE
   * is running.
   */
  private static boolean endQte(int winScore, int loseScore) {
    if (qteKind < 0)
      throw new RuntimeException("QTE is not started!");

    qteKind = -1;
    qteActive = false;
    if (qteWon) {
			if (winScore > 0)
				executeCommand(100, 0, winScore, -1, -1, -1, -1, -1, -1);
    }
		else {
			if (loseScore > 0)
				executeCommand(100, 0, loseScore, -1, -1, -1, -1, -1, -1);
		}
    return qteWon;
  }


  /** Check if QTE is in progress                                     */
  static boolean isQteActive() {
    if (qteKind >= 0)
      return true;

    return false;
  }


  /** Check if player has won QTE, false if its lost of still in progress    */
  static boolean isQteWon() {
    return qteWon;
  }


  /** Update QTE (draw)                                               */
  private static void drawQte() {
    // Draws nothing unless qteActive is set; types 0 and 3 draw nothing even then.
    if (! qteActive)
      return;
    switch (qteKind) {
      case 0:
        return;

      case 1:
      case 5:
        // The background is frame 21 centred at barY. The fill, frame 22, is drawn twice under
        // clips that split at barX + qteFill/2: the left copy is centred, and the right copy is
        // shifted left by barWidth - qteFill. The fill therefore grows as qteFill rises.
        sprites[9].drawFrame(MathUtil.graphics, 21, Screen.screenWidth / 2, barY, 0, 0, 0);
        MathUtil.setClip(0, 0, barX + qteFill / 2, Screen.screenHeight);
        sprites[9].drawFrame(MathUtil.graphics, 22, Screen.screenWidth / 2, barY, 0, 0, 0);
        MathUtil.setClip(barX + qteFill / 2, 0, Screen.screenWidth - (barX + qteFill / 2), Screen.screenHeight);
        sprites[9].drawFrame(MathUtil.graphics, 22, Screen.screenWidth / 2 - barWidth + qteFill, barY, 0, 0, 0);
        MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        break;

      case 2:
      case 6: {
        sprites[9].drawFrame(MathUtil.graphics, 21, Screen.screenWidth / 2, barY, 0, 0, 0);
        MathUtil.setClip(0, 0, barX + qteFill / 2, Screen.screenHeight);
        sprites[9].drawFrame(MathUtil.graphics, 22, Screen.screenWidth / 2, barY, 0, 0, 0);
        MathUtil.setClip(barX + qteFill / 2, 0, Screen.screenWidth - (barX + qteFill / 2), Screen.screenHeight);
        sprites[9].drawFrame(MathUtil.graphics, 22, Screen.screenWidth / 2 - barWidth + qteFill, barY, 0, 0, 0);
        MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        {
          qteCueSprite.setAnimation(cueDigits[cueIndex] - 6, -1);
          // Digits are spaced 30 px apart and centred on the bar; with three digits the offsets
          // are -30, 0 and +30 for indices 0, 1 and 2.
          qteCueSprite.x = barX + barWidth / 2 + ((cueIndex << 1) - (cueDigits.length - 1)) * 15;
          qteCueSprite.y = barY + 25;
          qteCueSprite.setAnimSpeed(animSpeed);
          qteCueSprite.advance();
          // Only the current digit is animated; later digits use the static frame just after their
          // animation index, and digits already passed are not drawn.
          for (int next = cueIndex + 1; next < cueDigits.length; next++) {
            sprites[9].drawFrame(MathUtil.graphics, cueDigits[next] - 6 + 1, barX + barWidth / 2 + ((next << 1) - (cueDigits.length - 1)) * 15, barY + 25, 0, 0, 0);
          }
        }
        return;
      }

      case 3:
        return;
      case 4:
        break;
      default:
        return;
    }
    // Types 1, 4 and 5 reach this point and animate the shared cue sprite at its stored position.
    qteCueSprite.setAnimSpeed(animSpeed);
    qteCueSprite.advance();
  }


  /** Reset pending operation.                                             */
  private static void clearPending() {
    // A fadeDirection of -1 marks no pending operation; the other fields are reset to -1 as well.
    fadeRunning = false;
    fadeDirection = -1;
    fadeMode = -1;
    fadeLength = -1;
    fadeFrame = -1;
  }


  /** Set pending operation of type 0.                                     */
  private static void setPendingRange(int minRange, int maxRange) {
    // Type 0 keeps the minimum in fadeMode and the maximum in fadeLength, and sets fadeFrame to
    // zero.
    fadeRunning = true;
    fadeDirection = 0;
    fadeMode = minRange;
    fadeLength = maxRange;
    fadeFrame = 0;
  }


  /** Set pending operation of type 1.                                     */
  static void setPendingBar(int barMinNewposY, int barMaxNewposY) {
    // Type 1 stores the maximum in both fadeLength and fadeFrame.
    fadeRunning = true;
    fadeDirection = 1;
    fadeMode = barMinNewposY;
    fadeLength = barMaxNewposY;
    fadeFrame = barMaxNewposY;
  }


  /**
   * Draws a frame from sprites[4] as a cached translucent mask centred on (x, y). The call that
   * builds a cache returns without drawing, and later calls draw the cached image. Frames must fit
   * the 104 x 104 work image, because pixels are read back from it.
   */
  static void drawGlowSprite(int x, int y, int frameId) {
    int w = sprites[4].getFrameWidth(frameId);
    int h = sprites[4].getFrameHeight(frameId);
    if (frameId == 217) {
      if (bgImage != null) {
        MathUtil.graphics.drawImage(bgImage, x - (w >> 1), y - (h >> 1), 0);
        return;
      }
      bgImage = Image.createImage(104, 104);
      if (glowPixels == null)
        glowPixels = new int[w * h];
      // get the light mask
      // The frame is drawn with its centre at (w/2, h/2), so its top-left lands at the image
      // origin before the w x h pixels are read.
      sprites[4].drawFrame(bgImage.getGraphics(), frameId, w >> 1, h >> 1, 0, 0, 0);
      bgImage.getRGB(glowPixels, 0, w, 0, 0, w, h);
    }
    else {
      if (glowImage != null) {
        MathUtil.graphics.drawImage(glowImage, x - (w >> 1), y - (h >> 1), 0);
        return;
      }
      glowImage = Image.createImage(104, 104);
      if (glowPixels == null)
        glowPixels = new int[w * h];
      // get the light mask
      sprites[4].drawFrame(glowImage.getGraphics(), frameId, w >> 1, h >> 1, 0, 0, 0);
      glowImage.getRGB(glowPixels, 0, w, 0, 0, w, h);
    }
    // mask colour --> white
    for (int i = 0; i < glowPixels.length; i++) {
      switch (glowPixels[i] & 0x00FFFFFF) {
        case 0x0000F8F8:
          glowPixels[i] = 0x00FFFFFF;
        break;
        default:
        break;
      }
    }
    // draw the mask on an offscreen
    if (frameId == 217) {
      bgImage.getGraphics().drawRGB(glowPixels, 0, w, 0, 0, w, h, true);
      // get the offscreen back to array
      bgImage.getRGB(glowPixels, 0, w, 0, 0, w, h);
    }
		else {
      glowImage.getGraphics().drawRGB(glowPixels, 0, w, 0, 0, w, h, true);
      // get the offscreen back to array
      glowImage.getRGB(glowPixels, 0, w, 0, 0, w, h);
    }
    // map the blended colours to the final translucent mask
    for (int i = 0; i < glowPixels.length; i++) {
      switch (glowPixels[i] & 0x00FFFFFF) {
        case 0x0000F8F8:
          glowPixels[i] = 0x708000FF;
        break;
        case 0x00F800F8:
          glowPixels[i] = 0x00FFFFFF;
        break;
        default:
          glowPixels[i] = 0xFF00FF00;
        break;
      }
    }
    if (frameId == 217) {
      bgImage = null;
      // The mutable work image is replaced by an immutable RGB image that holds the finished mask;
      // the scratch array is released after this.
      bgImage = Image.createRGBImage(glowPixels, w, h, true);
    }
		else {
      glowImage = null;
      glowImage = Image.createRGBImage(glowPixels, w, h, true);
    }
    glowPixels = null;
  }

  /**
   * Builds or draws the frame 218 shadow in the given ARGB colour; the reserved argument is not
   * read. The first call builds the mask into glowImage and returns without drawing, and after
   * that the cached image is drawn centred on (x, y).
   */
  static void drawShadowSprite(int x, int y, int reserved, int color) {
    int w = sprites[4].getFrameWidth(218);
    int h = sprites[4].getFrameHeight(218);
    if (glowImage != null) {
      MathUtil.graphics.drawImage(glowImage, x - (w >> 1), y - (h >> 1), 0);
      return;
    }
    if (glowPixels == null) {
      glowPixels = new int[w * h];
      // get the light mask
      if (glowImage == null)
        glowImage = Image.createImage(104, 104);
      sprites[4].drawFrame(glowImage.getGraphics(), 218, w >> 1, h >> 1, 0, 0, 0);
      glowImage.getRGB(glowPixels, 0, w, 0, 0, w, h);
      // mask colour --> white
      for (int i = 0; i < glowPixels.length; i++) {
        switch (glowPixels[i] & 0x00FFFFFF) {
          case 0x0000F8F8:
            glowPixels[i] = 0x00FFFFFF;
          break;
          default:
          break;
        }
      }
      // draw the mask on an offscreen
      glowImage.getGraphics().drawRGB(glowPixels, 0, w, 0, 0, w, h, true);
      // get the offscreen back to array
      glowImage.getRGB(glowPixels, 0, w, 0, 0, w, h);
      // map the blended colours to the final translucent mask
      for (int i = 0; i < glowPixels.length; i++) {
        switch (glowPixels[i] & 0x00FFFFFF) {
          case 0x0000F8F8: {
            // alpha of the given colour falls off from the centre of the frame outwards
            int value;
            // Without cameraTarget2 every mask pixel gets the colour unchanged. Otherwise alpha
            // falls off with an elliptical distance, in which horizontal offsets are rescaled to
            // the vertical half-height.
            if (cameraTarget2 == null) {
              value = color;
            } else {
              int halfW = w / 2;
              int halfH = h / 2;
              int row = i / w;
              int col = i - row * w;
              int dx = col > halfW ? col - halfW : halfW - col;
              int dy = row > halfH ? row - halfH : halfH - row;
              int dist = MathUtil.sqrt(dx * dx * halfH * halfH / (halfW * halfW) + dy * dy);
              int alpha = color >>> 24;
              int inner = alpha * 90 / 100;
              // Inside half of halfH, alpha eases from full to 90 percent, then falls linearly to
              // zero at halfH. For alpha 200 and halfH 40: inner is 180 and radius 20, so distance
              // 10 gives 190, distance 30 gives 90 and distance 40 gives 0.
              int radius = halfH * 50 / 100;
              int newAlpha;
              if (dist < radius) {
                int diff = alpha - inner;
                newAlpha = diff - diff * dist / radius + inner;
              } else {
                newAlpha = inner - inner * (dist - radius) / (halfH - radius);
              }
              value = (color & 0xFFFFFF) + (newAlpha << 24);
            }
            glowPixels[i] = value;
          }
          break;
          case 0x00F800F8:
            glowPixels[i] = 0x00FFFFFF;
          break;
          default:
            glowPixels[i] = 0xFF00FF00;
          break;
        }
      }
      glowImage = null;
      glowImage = Image.createRGBImage(glowPixels, w, h, true);
      return;
    }
    // Reached only when a pixel array exists but no cached image does; it draws the raw array
    // directly.
    MathUtil.graphics.drawRGB(glowPixels, 0, w, x - (w >> 1), y - (h >> 1), w, h, true);
  }


    private static void buildShadowMap() {
        // Width is the absolute value of 50 * sin(angleSeed) / 256.
        shadowWidth = 50 * MathUtil.sin(angleSeed) / 256 < 0 ? -(50 * MathUtil.sin(angleSeed) / 256) : 50 * MathUtil.sin(angleSeed) / 256;
        int angle = angleSeed;
        int h = 50 * MathUtil.sin(MathUtil.fullCircle - angle) / 256;
        if (h < 0) {
            int angle2 = angleSeed;
            h = -(50 * MathUtil.sin(MathUtil.fullCircle - angle2) / 256);
        } else {
            int angle2 = angleSeed;
            h = 50 * MathUtil.sin(MathUtil.fullCircle - angle2) / 256;
        }
        shadowHeight = h;
        // The buffer holds (w+1) x (h+1) pixels, all starting as transparent white (alpha zero),
        // so only the gradient line shows.
        shadowPixels = new int[(shadowWidth + 1) * (shadowHeight + 1)];
        for (int i = 0; i < shadowPixels.length; i++) {
            shadowPixels[i] = 0x00ffffff;
        }
        // The sign of the sine picks the diagonal: non-positive values run from the top-left to
        // the bottom-right, and positive values from the top-right to the bottom-left.
        if (MathUtil.sin(angleSeed) <= 0) {
            drawGradientLine(shadowPixels, shadowWidth + 1, 0, 0, shadowWidth, shadowHeight, 0x00ffffff, 48, 240);
        } else {
            drawGradientLine(shadowPixels, shadowWidth + 1, shadowWidth, 0, 0, shadowHeight, 0x00ffffff, 48, 240);
        }
    }

    static boolean isGamePaused() {
        return bossSpawned;
    }

    /**
     * Kind 4 always goes to slot 1 and every other kind to slot 0, so a second call with the same
     * kind replaces that slot. The gauge is left inactive with its frame counter reset until
     * initSlot runs.
     */
    private static void setSlot(int kind, int countB, int hp, int bonus, int drop) {
        int slotKind = kind;
        int index = kind == 4 ? 1 : 0;
        gaugeKind[index] = slotKind;
        gaugeMax[index] = countB;
        gaugeValue[index] = hp;
        gaugeFullScript[index] = bonus;
        gaugeEmptyScript[index] = drop;
        gaugeActive[index] = false;
        enemyFrames[index] = 0;
    }

    private static void startSlotZero(int span, int div, int timer) {
        initSlot(0, span, div, timer);
    }

    /**
     * The second argument is stored in gaugeMode, which selects the mode, and the divisor always
     * restarts at 1. Modes 2 and 3 overwrite speed with -hp or with (max - hp), and modes 1 and 5
     * then scale speed by the difficulty percentage.
     */
    private static void initSlot(int slot, int kind, int span, int speed) {
        gaugeMode[slot] = kind;
        gaugeInterval[slot] = span;
        enemyDiv[slot] = 1;
        enemyTimer[slot] = 0;
        gaugeFeed[slot] = speed;
        gaugePending[slot] = 0;
        gaugeActive[slot] = true;
        if (gaugeMode[slot] == 2) {
            gaugeFeed[slot] = -gaugeValue[slot];
        } else if (gaugeMode[slot] == 3) {
            gaugeFeed[slot] = gaugeMax[slot] - gaugeValue[slot];
        }
        if (gaugeMode[slot] == 1 || gaugeMode[slot] == 5) {
            gaugeFeed[slot] = gaugeFeed[slot] * gaugeSpeedPercents[saveData[5]] / 100;
        }
    }

    static void setSlotMax(int max) {
        // Applies only to a slot 0 gauge of kind 2 in mode 1, and clamps the divisor to at least
        // 1; for example a max of 0 becomes 1.
        if (gaugeKind[0] != 2 || gaugeMode[0] != 1) {
            return;
        }
        enemyDiv[0] = max;
        if (enemyDiv[0] < 1) {
            enemyDiv[0] = 1;
        }
    }

    private static void drawSlots() {
        if (gameMode == 10) {
            return;
        }
        for (int slot = 0; slot < 2; slot++) {
            // Skips a slot that is both inactive and has no maximum. It also skips slot 1 while
            // cameraTarget2's attribute 2 is 10, and blinks a mode 4 gauge for its first 18 frames
            // by hiding it on two of every four frames.
            if (!gaugeActive[slot] && gaugeMax[slot] <= 0) {
                continue;
            }
            if (slot == 1 && gaugeKind[slot] == 4 && cameraTarget2.params[2] == 10) {
                continue;
            }
            if (gaugeMode[slot] == 4 && enemyFrames[slot] < 18 && enemyFrames[slot] % 4 > 1) {
                continue;
            }
            int slotX = slot == 1 ? 5 : 15;
            // Bar height is hp scaled to 57 px; for example 30 of 60 gives 28. Any positive hp
            // keeps at least 2 px visible.
            int barH = gaugeValue[slot] * 57 / gaugeMax[slot];
            int slotY = 32;
            if (currentLevel == 12 || currentLevel == 19) {
                // Levels 12 and 19 move slot 0 to the right edge and lower both gauges by 5 px.
                slotX = slot == 1 ? 5 : Screen.screenWidth - 15;
                slotY += 5;
            }
            if (gaugeValue[slot] > 0 && barH < 2) {
                barH = 2;
            }
            if (gaugeMode[slot] == 4 && enemyFrames[slot] > 18 && slot == 0) {
                // After frame 18, slot 0 in mode 4 slides right by 2 px per frame; for example
                // frame 25 gives +14.
                slotX += enemyFrames[slot] - 18 << 1;
            }
            sprites[9].drawFrame(MathUtil.graphics, 23, slotX, slotY, 0, 0, 0);
            // The fill frame is drawn twice, each clipped to about half of barH: the top half is
            // drawn at the bar's top and the lower half at slotY. Together they show exactly barH
            // pixels rising from the gauge bottom.
            MathUtil.setClip(slotX, slotY + 57 - barH, 6, barH / 2 + 1);
            sprites[9].drawFrame(MathUtil.graphics, 24, slotX, slotY + 57 - barH, 0, 0, 0);
            MathUtil.setClip(slotX, slotY + 57 - barH / 2, 6, barH / 2);
            sprites[9].drawFrame(MathUtil.graphics, 24, slotX, slotY, 0, 0, 0);
            MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            // The overlay icon follows the gauge kind; kind 4 picks between two icons based on
            // cameraTarget2's attribute 24.
            switch (gaugeKind[slot]) {
                case 0: {
                    sprites[9].drawFrame(MathUtil.graphics, 27, slotX, slotY, 0, 0, 0);
                    break;
                }
                case 1: {
                    sprites[9].drawFrame(MathUtil.graphics, 25, slotX, slotY, 0, 0, 0);
                    break;
                }
                case 2: {
                    sprites[9].drawFrame(MathUtil.graphics, 26, slotX, slotY, 0, 0, 0);
                    break;
                }
                case 3: {
                    sprites[9].drawFrame(MathUtil.graphics, 30, slotX, slotY, 0, 0, 0);
                    break;
                }
                case 4: {
                    if (cameraTarget2.params[24] == 3) {
                        sprites[9].drawFrame(MathUtil.graphics, 31, slotX, slotY, 0, 0, 0);
                    } else {
                        sprites[9].drawFrame(MathUtil.graphics, 32, slotX, slotY, 0, 0, 0);
                    }
                    break;
                }
                case 5: {
                    sprites[9].drawFrame(MathUtil.graphics, 34, slotX, slotY, 0, 0, 0);
                    break;
                }
                default:
                    break;
            }
        }
    }

    public static void addSlotProgress(int amount, int slot) {
        // Adds to the slot's counter without bounds checks, so slot must be 0 or 1.
        gaugePending[slot] += amount;
    }

    private void drawMenuScreen() {
        MathUtil.graphics.setColor(0);
        MathUtil.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        MathUtil.graphics.setColor(0xB4B7BC);
        MathUtil.fillRect(0, 32, Screen.screenWidth, 73);
        MathUtil.graphics.setColor(0xDDDEE1);
        MathUtil.fillRect(0, 105, Screen.screenWidth, 26);
        MathUtil.graphics.setColor(0x859A9D);
        for (int i = 0; i < 8; i++) {
            // Thin lines are drawn every 9 px from y = 61 and heavier lines every 18 px from y =
            // 66, over the grey bands.
            MathUtil.drawLine(0, 61 + i * 9, Screen.screenWidth, 61 + i * 9);
        }
        MathUtil.graphics.setColor(0x395153);
        for (int i = 0; i < 4; i++) {
            MathUtil.drawLine(0, 66 + i * 18, Screen.screenWidth, 66 + i * 18);
        }
        sprites[4].drawFrame(MathUtil.graphics, 234, 10, 63, 0, 0, 0);
        for (int i = 0; i < 4; i++) {
            // Each of the four grid units sets its alternate sprite to the unit's current frame,
            // so the icons mirror live animation; gridC[0] must hold ids that resolve.
            Actor unit = Actor.findById(gridC[0][i]);
            int frame = unit.variant;
            Actor.characterSheets[unit.sheet].setSkin(frame);
            menuLayers[i].setAnimSpeed(animSpeed);
            menuLayers[i].advance();
        }
        // Columns are 38 px apart starting at x = 33, so step 2 gives 109; the translucent
        // rectangles darken everything except a 46 px column centred there and the strip below y =
        // 118.
        int menuX = 33 + iconChoiceIndex * 38;
        MathUtil.setFillColor(Integer.MIN_VALUE);
        MathUtil.fillTranslucentRect(MathUtil.graphics, 0, 32, menuX - 23, 86);
        MathUtil.fillTranslucentRect(MathUtil.graphics, menuX + 23, 32, Screen.screenWidth - (menuX + 23), 86);
        MathUtil.fillTranslucentRect(MathUtil.graphics, 0, 118, Screen.screenWidth, 13);
        sprites[5].drawFrame(MathUtil.graphics, 11, menuX, 32, 0, 0, 0);
        // Cycles -1, 0, 1 every three frames, so the two arrows pulse outward and inward.
        int wobble = MathUtil.frameCounter % 3 - 1;
        sprites[4].drawFrame(MathUtil.graphics, 182, menuX - 15 - wobble, 95, 0, 0, 0);
        sprites[4].drawFrame(MathUtil.graphics, 181, menuX + 15 + wobble, 95, 0, 0, 0);
        drawHeaderPanel();
        sprites[2].setPalette(0);
        sprites[2].drawString(MathUtil.graphics, MathUtil.getText(229), ScreenLayout.halfPanelHeight, 15, Graphics.HCENTER | Graphics.VCENTER, true);
        // The hint blinks: it is hidden for 6 of every 40 frames, while frameCounter % 40 is 5 or
        // less.
        if (MathUtil.frameCounter % 40 > 5) {
            sprites[2].drawString(MathUtil.graphics, MathUtil.getText(230), ScreenLayout.halfPanelHeight, ScreenLayout.footerOffset, Graphics.HCENTER | Graphics.VCENTER, true);
        }
        String wrapped = sprites[1].wrapText(MathUtil.getText(231), ScreenLayout.textWidth);
        sprites[1].drawString(MathUtil.graphics, wrapped, ScreenLayout.halfPanelHeight, 36, Graphics.HCENTER | Graphics.VCENTER);
    }
    
/*
 * Runs the game's frame loop as a state machine and draws modal dialogs over the current screen.
 * runFrame calls handleState with 0 once after a state starts, with 1 to update and 2 to draw on
 * each later frame, and with 3 just before currentState is swapped for pendingState. While a
 * dialog is open, runFrame reads the keys itself and redraws the screen underneath only when
 * needsRedraw or redrawCountdown asks; the dialog then widens from the centre as elapsedMillis
 * grows. Star counts taken from the score record decide which stages and items are open.
 * handleMenuInput runs a list screen over a grid of 7 rows by 3 flags, and a key sequence sets
 * every flag and launches level 1.
 */

    /**
     * Returns true only on the frame that completes the sequence. A key that matches is not
     * re-tested against the first entry, so a wrong key always restarts from position 0, and a
     * poll result of -1 leaves the progress unchanged. On completion it sets bits 0 to 26 (one per
     * levelEntryIds entry), requests a redraw, enables keys and blinking, and launches level 1 with
     * slot -1.
     */
    private static boolean advanceInputSequence() {
        int key;
        // the next key of the sequence advances, any other key starts over
        if ((key = MathUtil.pollKey()) == enemyHealth[inputIndex]) {
            if (++inputIndex == enemyHealth.length) {
                inputIndex = 0;
                inSubMenu = !inSubMenu;

                // levelEntryIds has 27 entries, so this sets bit indices 0 through 26; only the
                // count of entries is used, not their values.
                for (int i = 0; i < levelEntryIds.length; i++) {
                    setBit(i);
                }
                needsRedraw = true;
                keysEnabled = true;
                blinkOn = true;
                boolean flag = false;
                int slot = -1;
                int mode = 1;
                startSound(1, slot, flag);
                return true;
            }
        } else if (key != -1) {
            inputIndex = 0;
        }
        return false;
    }

    /**
     * Number of stars earned, capped at 12.
     */
    private static int countStars() {
        int stars;
        // Integer division by the score per star for the slot chosen in saveData[5]; for example a
        // score of 1200 at 500 per star gives 2 stars, and any result above 12 is capped.
        if ((stars = readScoreRecord() / slotHudHeight[saveData[5]]) > 12) {
            stars = 12;
        }
        return stars;
    }

    /**
     * Gives the score needed for the next star, or string 583 once all 12 are earned. Example: 500
     * per star and 2 stars give level 3, formatted as 1500; 12 stars give 13, which exceeds the
     * cap.
     */
    private static String formatCurrentLevel() {
        int level;
        if ((level = countStars() + 1) > 12) {
            return getString(583);
        } else {
            return formatNumber((long) (level * slotHudHeight[saveData[5]]));
        }
    }

    /**
     * Only id % 1000, so ids 397 and 1397 share a rule: 399 needs at least 3 stars, 397 needs a
     * star count of zero or more, and every other id is open.
     */
    private static boolean isStageUnlocked(int id) {
        if (id % 1000 == 397) {
            if (countStars() >= 0) {
                return true;
            }
            return false;
        } else if (id % 1000 == 399) {
            if (countStars() >= 3) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Same pattern as isStageUnlocked: ids ending in 417 need 6 stars, those ending in 419 need
     * all 12, and any other id is available.
     */
    private static boolean isItemAvailable(int id) {
        if (id % 1000 == 417) {
            if (countStars() >= 6) {
                return true;
            }
            return false;
        } else if (id % 1000 == 419) {
            if (countStars() >= 12) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the index i for which enemyType[i] <= value < enemyType[i + 1], assuming ascending
     * start values. Example with {0, 10, 20}: 15 gives 1; 25, or anything below 0, matches no pair
     * and ends the loop at length - 1, which is 2.
     */
    private static int findSegment(int value) {
        int index;
        for (index = 0; index < enemyType.length - 1; index++) {
            if (value >= enemyType[index] && value < enemyType[index + 1]) {
                break;
            }
        }
        return index;
    }

    private static void loadLevel(int index) {
        // The index picks the start value of a segment, and that value becomes the level number
        // that offsets the header string (314 + level).
        currentLevel = enemyType[index];
        hasHeader = true;
        headerText = sprites[1].wrapText(MathUtil.getText(314 + currentLevel), Layout.titleWidth);
        MathUtil.seedRandom(frameCount2);
        // subState 1 together with nextScreen 16 and loaderProfile 1 hand the screen switch to code
        // outside this method; loadLevel itself does not change state.
        subState = 1;
        nextScreen = 16;
        loaderProfile = 1;
    }

    /**
     * Action values mirror the codes runFrame gives handleEvent: 0 initialises the screen, 1 reads
     * input and animates, 2 draws, and 3 stores the selection when leaving.
     */
    private void handleMenuInput(int action) {
        if (action == 0) {
            setPendingState(-4, -1, false);
            cursorRow = 0;
            initItemList();
            fadeDirection2 = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            selectedIndex = 0;
            descScrollTime = 0;
        }
        if (action == 3) {
            // Keeps the highlighted item across visits; action 0 still resets selectedIndex to 0.
            savedSelections[6] = selectedIndex;
        }
        if (action == 1) {
            handleNavigation();

            int key = MathUtil.pollKey();
            int previousRow = cursorRow;
            // Key 19 leaves this screen for screen 6 through subState 4; keys 4/12 and 3/10 move
            // the cursor down and up with wraparound, and the item list is rebuilt only when the
            // row really changed.
            if (key == 19) {
                playIntroSound();
                subState = 4;
                nextScreen = 6;
            } else if (key == 4 || key == 12) {
                playMenuSound();
                if (++cursorRow >= rowOffsets.length) {
                    cursorRow = 0;
                }
            } else if (key == 3 || key == 10) {
                playMenuSound();
                if (--cursorRow < 0) {
                    cursorRow = rowOffsets.length - 1;
                }
            }

            if (previousRow != cursorRow) {
                initItemList();
            }

            updateFade(true);

            // Scroll the description when it is too long
            if (descTextHeight > 35) {
                descScrollTime += MathUtil.frameTime;
                int maxOffset = descTextHeight - 41 + 25 + 32 + 16;
                int cycleTime = 1000;
                descScroll = descScrollTime * 20 / cycleTime % maxOffset;
            }
        }

        if (action == 2) {
            // The static layer (background, header, list and flag total) is rebuilt only on
            // request or during the forced-redraw countdown; the description further down is
            // redrawn every frame.
            if (needsRedraw || fadeTimer2 > 0) {
                drawBackground(MathUtil.graphics);
                drawTicks(MathUtil.graphics);

                // Draw menu header
                sprites[20].drawFrame(MathUtil.graphics, 0, 4, 2, 0, 0, 0);
                sprites[6].drawFrame(MathUtil.graphics, 4, Screen.screenWidth, 25, 0, 0, 0);
                sprites[20].drawFrame(MathUtil.graphics, 3, 0, 24, 0, 0, 0);
                drawHeader(MathUtil.graphics);

                sprites[2].measureText(getString(33), null);
                // Uses the width measured by the measureText call just before it to right-align the
                // sprite against x 143.
                sprites[20].drawFrame(MathUtil.graphics, 1, 143 - SpriteSheet.textWidth, 1, 0, 0, 0);
                sprites[2].drawString(MathUtil.graphics, getString(33), 3, 42, 36, true);


                Graphics g = MathUtil.graphics;
                if (needsRedraw || fadeTimer2 > 0) {
                    int y1 = 118;
                    int i = pageStart;
                    while (i < pageEnd) {
                        int entry;
                        // Java's % keeps the sign of the dividend, so a negative shifted position
                        // fails this test and the row stays blank while y still advances by 24.
                        if ((entry = (scrollOffset2 + i - pageStart) % listLength) >= 0) {
                            String name;
                            if (listItems != null) {
                                // The top four bits of the item entry are masked off before it is
                                // used as a string index.
                                name = getString(listEntryIds[entry] & 0xfffffff);
                            } else {
                                // Without a loaded item list the row shows string 0 followed by a
                                // 1-based number, for example the base text plus " 3" for position
                                // 2.
                                name = new StringBuffer().append(getString(0)).append(" ").append(entry + 1).toString();
                            }

                            // Row cursorRow and column i - pageStart of the flag grid pick sprite
                            // frame 13 when set and 14 when clear.
                            if (isFlagSet(cursorRow, i - pageStart)) {
                                sprites[11].drawFrame(MathUtil.graphics, 13, 2, y1, 0, 0, 0);
                            } else {
                                sprites[11].drawFrame(MathUtil.graphics, 14, 2, y1, 0, 0, 0);
                            }
                            sprites[11].drawFrame(g, 21, 24, y1 + 3 - 5, 0, 0, 0);

                            // Wrap long names onto a second line
                            String displayText = new StringBuffer().append("\\1").append(name).append("\\0").toString();
                            // layoutText is read as element 0 holding the line count and element 1
                            // the break position; if there is more than one line, the tail goes 9
                            // pixels lower and the head drops the character before the break.
                            short wrapped[] = sprites[1].layoutText(displayText, 146);
                            short len = wrapped[0];
                            short chars2 = wrapped[1];
                            if (len > 1) {
                                String displayText2 = new StringBuffer().append("\\1").append(displayText.substring(chars2)).toString();
                                // Both halves are wrapped in the same opening and closing markers
                                // as the full string, so each is drawn in the same style.
                                displayText = new StringBuffer().append(displayText.substring(0, chars2 - 1)).append("\\0").toString();
                                sprites[1].drawString(g, displayText2, 24, y1 + 9 - 5, 6, true);
                            }
                            sprites[1].drawString(g, displayText, 24, y1 - 5, 6, true);
                        }

                        y1 += 24;
                        i++;
                    }

                    // The total goes below the rows, above the soft keys, its text beside the icon's middle as
                    // in the rows.
                    sprites[11].drawFrame(MathUtil.graphics, 13, 70, 190, 0, 0, 0);
                    {
                        int totalFlags = 0;

                        // Counts all 7 x 3 = 21 grid flags, not just those on the current row.
                        for (int row = 0; row < 7; row++) {
                            for (int col = 0; col < 3; col++) {
                                if (isFlagSet(row, col)) {
                                    totalFlags++;
                                }
                            }
                        }

                        // Display total flags out of 21
                        String flagCount = new StringBuffer().append(totalFlags).append("/21").toString();
                        // A two-digit count starts 5 pixels further left so the wider text stays
                        // in place.
                        sprites[2].drawString(g, flagCount, totalFlags > 9 ? 102 : 107, 185, 6, true);
                    }

                    // Addition binds tighter than the shift, so the index is 104 + 2 *
                    // (selectedIndex + 3 * cursorRow); for example row 2, item 1 gives 104 + 14 =
                    // 118.
                    String text = getString(104 + (selectedIndex + cursorRow * 3 << 1));
                    descTextHeight = measureTextHeight(text, 51, sprites[1]);
                }

                MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);

                needsRedraw = false;
            }
            // The long division keeps screenWidth * elapsedMillis from overflowing int; for
            // example width 240 at 150 ms gives a 120-pixel band starting at x 60, because the
            // shift binds looser than the subtraction.
            int clipWidth2 = (int) (Screen.screenWidth * elapsedMillis / 300L);
            MathUtil.setClip(Screen.screenWidth - clipWidth2 >> 1, 0, clipWidth2, Screen.screenHeight);
            sprites[1].drawTextLines(getString(104 + (selectedIndex + cursorRow * 3 << 1)), 51);
            MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
    }

    /**
     * Constructor
     */
    World(Object arg, Object arg2) {
        // Besides passing its arguments to the superclass, the constructor sets five options and
        // puts the loop into state 1 with initPending set, so the first runFrame calls
        // handleEvent(0).
        super(arg, arg2);
        {
            int[] arr = {209, 210};
        }
        active = false;
        MathUtil.setOption(false, 50, 8);
        MathUtil.setOption(false, 52, 10);
        MathUtil.setOption(false, 54, 12);
        MathUtil.setOption(false, 56, 14);
        MathUtil.setOption(false, 53, 11);
        {
            prevScreen = -1;
            pendingState = -1;
            paused = false;
            initPending = true;
            frameCount2 = 0;
            elapsedTime = 0;
            currentState = 1;
        }
    }

    /**
     * Runs one frame: optional state init, then either dialog input and dialog drawing or the
     * normal update and draw, then any pending state switch, counters and sound. Any exception is
     * caught, stored in lastError and printed, which skips the rest of the frame's logic but still
     * runs the debug overlay.
     */
    final void runFrame() {
        try {
            if (MathUtil.suspended) {
                // The countdown is decremented in the same frame, so a forced redraw covers this
                // frame and the next three (values 4, 3, 2 and 1 all pass the > 0 tests).
                fadeTimer2 = 5;
            }
            fadeTimer2--;
            if (initPending) {
                initPending = false;
                frameCount2 = 0;
                elapsedTime = 0;
                handleEvent(0);
            }
            if (dialogActive) {
                dialogInput: {
                    // subState 3 means the dialog is closing; keys are ignored and only the fade
                    // advances.
                    if (subState == 3) {
                        updateFade(true);
                    } else {
                        if (dialogTextId == 251 || dialogTextId == 164) {
                            active2 = false;
                        }
                        int key = MathUtil.pollKey();
                        if (dialogType == 1) {
                            if (MathUtil.suspended) {
                                dialogSelection = 0;
                                needsRedraw = true;
                            }
                            if (key == 2 || key == 14 || key == 1 || key == 8) {
                                playMenuSound();
                                // Modulo 2 toggles between the two choices, so any of the four
                                // keys moves in either direction.
                                dialogSelection = (dialogSelection + 1) % 2;
                                needsRedraw = true;
                            }
                        } else if (dialogType == 2) {
                            int optionCount = dialogOptionCount;
                            // When the option is unavailable the last entry is dropped from the
                            // cycle, so it can never be selected.
                            if (!isSecondFlagSet()) {
                                optionCount--;
                            }
                            if (key != 2 && key != 14) {
                                if (key == 1 || key == 8) {
                                    playMenuSound();
                                    // Adding optionCount before the modulo keeps the index
                                    // non-negative; with 3 options, moving up from 0 gives (0 - 1
                                    // + 3) % 3 = 2.
                                    dialogSelection = (dialogSelection - 1 + optionCount) % optionCount;
                                    needsRedraw = true;
                                }
                            } else {
                                playMenuSound();
                                dialogSelection = (dialogSelection + 1) % optionCount;
                                needsRedraw = true;
                            }
                        }
                        // && binds tighter than ||, so keys 18 and 5 always confirm while key 11
                        // confirms only when subState is 0; key 18 confirms without the sound.
                        if (key == 18 || key == 5 || key == 11 && subState == 0) {
                            if (key != 18) {
                                playGameSound();
                            }
                            if (dialogTextId == 48 && dialogSelection == 1) {
                                if (saveData[9] == 1) {
                                    saveLevel(0);
                                } else {
                                    saveData[14] = 1;
                                    saveData[15] = 0;
                                    saveData[16] = 0;
                                    saveData[17] = 0;
                                    saveData[8] = 0;
                                    // Sets save bytes 39 through 1538, 1500 in all, to -1 before
                                    // the save is written.
                                    for (int i = 39; i < 1539; i++) {
                                        saveData[i] = -1;
                                    }
                                    writeSaveData();
                                }
                                subState = 2;
                                // After dialog 48 is answered with choice 1, a finished game (save byte 9)
                                // only has its saved level set back to 0, any other game has its progress
                                // reset; both then chain straight into dialog 41.
                                showPrompt(41, 0, 42, 3, true, 0);
                            } else {
                                if (dialogTextId == 41) {
                                    int selection = dialogSelection;
                                    // The chosen slot is stored in saveData[5], which countStars
                                    // and formatCurrentLevel use to look up the score per star.
                                    saveData[5] = (byte) selection;
                                    writeSaveData();
                                    loadLevel(promptLevelIndex);
                                    dialogActive = false;
                                    fadeDirection2 = 0;
                                    elapsedMillis = 0L;
                                    setSelectedIndex(4);
                                    needsRedraw = false;
                                    break dialogInput;
                                }
                                // For dialogs 164 and 251, key 18 skips these branches, and
                                // because active2 was cleared for them the key then has no
                                // effect.
                                if (dialogTextId == 164 && key != 18) {
                                    showMessage(251);
                                    subState = 2;
                                } else {
                                    if (dialogTextId == 251 && key != 18) {
                                        // Both outcomes close the dialog and request state 4 with
                                        // loaderProfile 2; only the next screen differs (22 with
                                        // the extra action, otherwise 6).
                                        if (Extras.isAvailable()) {
                                            dialogActive = false;
                                            nextScreen = 22;
                                            loaderProfile = 2;
                                            setSelectedIndex(4);
                                            Extras.handleExtraAction();
                                            break dialogInput;
                                        }
                                        dialogActive = false;
                                        nextScreen = 6;
                                        loaderProfile = 2;
                                        setSelectedIndex(4);
                                        break dialogInput;
                                    }
                                    if (active2) {
                                        subState = 3;
                                        dialogAnswered = true;
                                    }
                                }
                            }
                        }
                        if ((dialogType == 1 || dialogType == 2) && dialogCancelable && key == 19) {
                            playIntroSound();
                            dialogAnswered = true;
                            subState = 3;
                            // Negation marks the choice as cancelled while keeping which row was
                            // highlighted, so the drawing code strips the sign.
                            dialogSelection = -dialogSelection;
                        }
                        updateFade(true);
                    }
                }
                if (needsRedraw || fadeTimer2 > 0) {
                    // The screen under the dialog is drawn first through handleEvent(2), then the
                    // dialog is painted over it inside the centred reveal clip.
                    handleEvent(2);
                    needsRedraw = false;
                    if (dialogActive) {
                        Graphics g = MathUtil.graphics;
                        int clipWidth = (int) (Screen.screenWidth * elapsedMillis / 300L);
                        MathUtil.setClip(Screen.screenWidth - clipWidth >> 1, 0, clipWidth, Screen.screenHeight);
                        int centerY = Collidable.dialogCenterY;
                        int boxHeight = dialogHeight + 32;
                        if (dialogType == 0) {
                            // Each box is filled in one of two colours depending on currentState,
                            // outlined twice with a 1-pixel inset, and given a 4-pixel strip just
                            // below its bottom edge.
                            MathUtil.setFillColor(currentState < 12 ? -2144127594 : -13421162);
                            drawTile(Collidable.dialogX, Collidable.dialogCenterY - (boxHeight >> 1), Collidable.dialogWidth, boxHeight);
                            MathUtil.graphics.setColor(-1);
                            MathUtil.drawRect(Collidable.dialogX, Collidable.dialogCenterY - (boxHeight >> 1), Collidable.dialogWidth, boxHeight);
                            MathUtil.drawRect(Collidable.dialogX + 1, Collidable.dialogCenterY - (boxHeight >> 1) + 1, Collidable.dialogWidth - 2, boxHeight - 2);
                            MathUtil.graphics.setColor(0);
                            MathUtil.fillRect(Collidable.dialogX, Collidable.dialogCenterY + (boxHeight >> 1) + 1, Collidable.dialogWidth, 4);
                            sprites[2].drawString(g, titleText, Screen.screenWidth >> 1, centerY, 3);
                        } else if (dialogType == 1) {
                            // Two-choice dialogs add 56 pixels for the choice lines; for example a
                            // text height of 20 gives 20 + 32 + 56 = 108.
                            boxHeight += 56;
                            MathUtil.setFillColor(currentState < 12 ? -2144127594 : -13421162);
                            MathUtil.graphics.setColor(0);
                            MathUtil.fillRect(Collidable.dialogX, Collidable.dialogCenterY + (boxHeight >> 1) + 1, Collidable.dialogWidth, 4);
                            drawTile(Collidable.dialogX, Collidable.dialogCenterY - (boxHeight >> 1), Collidable.dialogWidth, boxHeight);
                            MathUtil.graphics.setColor(-1);
                            MathUtil.drawRect(Collidable.dialogX, Collidable.dialogCenterY - (boxHeight >> 1), Collidable.dialogWidth, boxHeight);
                            MathUtil.drawRect(Collidable.dialogX + 1, Collidable.dialogCenterY - (boxHeight >> 1) + 1, Collidable.dialogWidth - 2, boxHeight - 2);
                            MathUtil.graphics.setColor(0);
                            MathUtil.fillRect(Collidable.dialogX, Collidable.dialogCenterY + (boxHeight >> 1) + 1, Collidable.dialogWidth, 4);
                            int titleY = centerY - (boxHeight >> 1) + 16 + (dialogHeight >> 1);
                            sprites[2].drawString(g, titleText, Screen.screenWidth >> 1, titleY, 3);
                            int optionY = titleY + ((dialogHeight >> 1) + 13 + 15);
                            sprites[2].measureText(getString(6), null);
                            int textHeight = SpriteSheet.textHeight;
                            // highlight behind the selected choice
                            MathUtil.setFillColor(-798461201);
                            // Selection 0 moves the highlight down 19 pixels, onto the second
                            // line; together with the colour choices below, selection 1 means the
                            // upper line (string 6) and selection 0 the lower line (string 7).
                            drawTile(Collidable.dialogX + 2, optionY - (textHeight >> 1) + ((dialogSelection < 0 ? -dialogSelection : dialogSelection) == 0 ? 19 : 0) - 5, Collidable.dialogWidth - 3, textHeight + 10);
                            sprites[2].setPalette((dialogSelection < 0 ? -dialogSelection : dialogSelection) == 1 ? 0 : 1);
                            sprites[2].drawString(g, getString(6), Screen.screenWidth >> 1, optionY, 3, true);
                            optionY += 19;
                            sprites[2].setPalette((dialogSelection < 0 ? -dialogSelection : dialogSelection) == 0 ? 0 : 1);
                            sprites[2].drawString(g, getString(7), Screen.screenWidth >> 1, optionY, 3, true);
                        } else if (dialogType == 2) {
                            // The list adds 26 pixels plus 15 per option; a text height of 20 with
                            // 3 options gives 52 + 26 + 45 = 123.
                            int listHeight = boxHeight + (26 + dialogOptionCount * 15);
                            MathUtil.setFillColor(currentState < 12 ? -2144127594 : -13421162);
                            drawTile(Collidable.dialogX, Collidable.dialogCenterY - (listHeight >> 1), Collidable.dialogWidth, listHeight);
                            MathUtil.graphics.setColor(-1);
                            MathUtil.drawRect(Collidable.dialogX, Collidable.dialogCenterY - (listHeight >> 1), Collidable.dialogWidth, listHeight);
                            MathUtil.drawRect(Collidable.dialogX + 1, Collidable.dialogCenterY - (listHeight >> 1) + 1, Collidable.dialogWidth - 2, listHeight - 2);
                            MathUtil.graphics.setColor(0);
                            MathUtil.fillRect(Collidable.dialogX, Collidable.dialogCenterY + (listHeight >> 1) + 1, Collidable.dialogWidth, 4);
                            int titleY = centerY - (listHeight >> 1) + 16 + (dialogHeight >> 1);
                            sprites[2].drawString(g, titleText, Screen.screenWidth >> 1, titleY, 3);
                            int optionY = titleY + ((dialogHeight >> 1) + 13 + 15);
                            for (int option = 0; option < dialogOptionCount; option++) {
                                sprites[2].measureText(getString(dialogOptionBase + option), null);
                                int textHeight = SpriteSheet.textHeight;
                                if ((dialogSelection < 0 ? -dialogSelection : dialogSelection) == option) {
                                    MathUtil.setFillColor(-798461201);
                                    drawTile(Collidable.dialogX + 2, optionY - (textHeight >> 1) - 5, Collidable.dialogWidth - 3, textHeight + 10);
                                }
                                sprites[2].setPalette((dialogSelection < 0 ? -dialogSelection : dialogSelection) == option ? 0 : 1);
                                sprites[2].drawString(g, getString(dialogOptionBase + option), Screen.screenWidth >> 1, optionY, 3, true);
                                // Option 2 gets a marker sprite when unavailable, while the input
                                // code removes the last option from the cycle in that same case.
                                if (option == 2 && !isSecondFlagSet()) {
                                    sprites[4].drawFrame(MathUtil.graphics, 259, 139, optionY - 8, 0, 0, 0);
                                }
                                optionY += 15;
                            }
                        }
                        // draw the commands for the dialog, then restore the previous ones
                        Graphics commandGraphics = MathUtil.graphics;
                        int savedRight = lastKey;
                        int savedLeft = bottomMessageId;
                        boolean savedFlag = menuVisible;
                        // Arguments are in left, right, flag order. A message dialog gets only the
                        // right command 1; a cancelable choice gets left 2 and right 0; any other
                        // choice gets only right 0.
                        if (dialogType != 1 && dialogType != 2) {
                            setPendingState(-1, 1, true);
                        } else if (dialogCancelable) {
                            setPendingState(2, 0, true);
                        } else {
                            setPendingState(-1, 0, true);
                        }
                        drawMessages(commandGraphics);
                        setPendingState(savedLeft, savedRight, savedFlag);
                    }
                }
                // Runs when the dialog was closed during this frame's input, so the screen below
                // updates on the same frame. The keys are reset first, so the key that closed the
                // dialog does not also act on the screen below.
                if (!dialogActive) {
                    MathUtil.resetKeys();
                    handleEvent(1);
                }
            } else {
                handleEvent(1);
                // handleEvent(1) may open a dialog; the draw and the command bar are then skipped,
                // and the dialog path takes over from the next frame.
                if (!dialogActive) {
                    handleEvent(2);
                    drawMessages(MathUtil.graphics);
                }
            }
            // Switching happens only at the end of a frame: the old state gets handleEvent(3), and
            // the new one gets handleEvent(0) on the following frame through initPending.
            if (paused) {
                handleEvent(3);
                paused = false;
                initPending = true;
                prevScreen = currentState;
                currentState = pendingState;
                pendingState = -1;
            }
            frameCount2++;
            elapsedTime += MathUtil.frameTime;
            // The countdown ticks only while busy and outside states 4 and 6.
            if (currentState != 4 && currentState != 6 && busy) {
                MathUtil.countdown--;
            }
            Sound.update();
        } catch (Exception e) {
            lastError = e;
            e.printStackTrace();
        }
        if (debugNoClip) {
            MathUtil.graphics.setColor(16711680);
            MathUtil.graphics.drawString(new StringBuffer().append("").append(formatTime(levelTimeMillis)).toString(), 5, 5, 0);
            // Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the frame delta is right-aligned at x
            // 235.
            MathUtil.graphics.drawString(new StringBuffer().append("").append(MathUtil.frameTime).toString(), 235, 5, 24);
            // Once an exception is caught it stays on the overlay, with its message on a second
            // line if it has one.
            if (lastError != null) {
                MathUtil.graphics.setColor(16776960);
                MathUtil.graphics.drawString(lastError.toString(), 5, 25, 0);
                String message;
                if ((message = lastError.getMessage()) != null) {
                    MathUtil.graphics.drawString(message, 5, 45, 0);
                }
            }
        }
    }
}
