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
 * Constants, Screen, Fractions or Collidable. Only the field active belongs to each instance.
 * Every other field exists once per class, so a value written through any instance or static call
 * is seen by all.
 */
public final class World extends MathUtil implements Constants, Screen, Fractions, Collidable
{
    /**
     * Read by the main menu (22 plays a cue on entry) and by the help screen (12 sends Back to the
     * pause menu instead of the main menu).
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
     */
    private static int currentState;
    private static int pendingState;
    /**
     * Starts false by Java default; in the code here only setSelectedIndex assigns it, and always
     * to true.
     */
    private static boolean paused;
    private static boolean initPending;
    public static int frameCount2;
    /**
     * Compared against 3000 by the splash screen before it moves on, and gameplay only repaints
     * the scene when it is non-zero.
     */
    private static int elapsedTime;
    /**
     * A positive value forces a repaint in screens that otherwise draw only when needsRedraw is
     * set.
     */
    private static int fadeTimer2;
    /**
     * Phase selector for processState: 0 runs the startup steps, 1 the level load, 2 and 3 the
     * unload steps. Step 5 of phase 3 switches it to 1.
     */
    private static int lives;
    /**
     * Step index within the current phase. processState adds one after each call until it reaches
     * bonusPoints.
     */
    private static int levelIndex;
    private static int frameCounter;
    /**
     * Divisor for the loading bar width, chosen from comboCount when the loading screen is
     * entered; values of comboCount with no case there leave the previous divisor in place.
     */
    private static int bonusPoints;
    /**
     * Selects the loading profile for state 4: the splash screen sets 0, the pause menu's
     * confirmed quit sets 2, and leaving the loader or entering gameplay sets 4.
     */
    private static int comboCount;
    /**
     * Target screen used together with subState 4, written in place of an immediate
     * setSelectedIndex call.
     */
    private static int nextScreen;
    private static boolean scrollDone;
    /**
     * Set by processState once levelIndex reaches bonusPoints. consumeTransition does nothing while
     * this is false.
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
    private static int keyLeftCount;
    private static int keyRightCount;
    private static int keyUpCount;
    private static int keyDownCount;
    /**
     * Public and never set by the static initializer, so both start at 0 and any class may move
     * them directly.
     */
    public static int cameraX;
    public static int cameraY;
    public static int frameCounter2;
    public static int hoverIndex;
    private static int animPhase;
    /**
     * Left soft-label selector: -1 draws nothing, -2 and -3 are special cases in drawMessages, and
     * any other value is a string id drawn at the bottom left.
     */
    private static int lastKey;
    /**
     * Right soft-label selector: -1 draws nothing, -2 and -4 draw fixed frames, and any other
     * value is a string id drawn right-aligned at the bottom.
     */
    private static int bottomMessageId;
    private static boolean menuVisible;
    private static boolean flagUp;
    /**
     * Set when a dialog has been answered; update phases clear it first and then read commandId
     * and commandArg, so each answer is handled once.
     */
    private static boolean actionPending;
    /**
     * Set to 0 by showMessage, 1 by showDialog and 2 by showPrompt.
     */
    private static int dialogType;
    private static int commandId;
    private static String dialogText;
    private static int commandArg;
    private static boolean canReturn;
    private static int dialogHeight;
    private static int bulletCount;
    private static int ammoLeft;
    private static int dialogParam;
    private static boolean active2;
    /**
     * Seven zero-filled slots, the same length as rowOffsets, animOffsets, columnSpans and
     * columnOffsets, so an index from 0 to 6 is in range for all five arrays.
     *
     * Remembered cursor positions, written on leave: slot 0 for the main menu, help and credits, 1
     * for the options lists, 2 for sound, 3 for music and 6 for the level-list submenu.
     *
     * Remembered selection per list, indexed by the startRowSelect value that setListCursor
     * receives, so valid indices are 0 to 6.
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
    private static int[] itemTypes;
    private static int selectedIndex;
    private static int scrollOffset2;
    private static int exitX;
    private static int exitY;
    /**
     * Zero when idle; otherwise it holds one of the constants CLEAR_L, USE_DAMAGE_L, USE_RADAR_L
     * and NEXT_MENU, naming the action updateFade runs once a fade-out reaches zero.
     */
    private static int subState;
    /**
     * Main menu entries, handed to moveSelectStartRow in state 6; the update code compares the
     * masked item ids against these same values to choose the action.
     */
    private static int[] cueCodes;
    /**
     * Start index into flagIdsA for each cursorRow. The end is the next entry, or flagIdsA.length
     * on the last row, so row 6 covers indices 18 to 20.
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
     * Together with columnSpans this gives the start index and length of each cursorRow's slice of
     * keyCodes; for example, row 3 starts at 9 and spans 3, giving indices 9 to 11.
     */
    private static int[] animOffsets;
    private static int[] columnSpans;
    /**
     * Scanned linearly by isSpecialId.
     */
    private static int[] specialIds;
    private static int[] keyCodes;
    /**
     * Levels whose stored timer restarts at zero in loadLevelData.
     */
    private static int[] columnOffsets;
    /**
     * Pause menu entries, compared against the selection in state 12.
     */
    private static int[] bonusIds;
    /**
     * Two-entry yes/no list shared by the sound and music screens; id 18 means on and id 19 means
     * off.
     */
    private static int[] bonusFrames;
    private static int[] altMenuIds;
    private static int[][] directionVectors;
    private static int dirUp;
    private static int commaSeparator;
    private static int dirLeft;
    /**
     * Package-private rather than private, so other classes in the same package can read or change
     * it; the static initializer starts it at -1.
     */
    static int lastLevel;
    /**
     * Track queued for the gameplay screen; a value above zero is started once nextSelection
     * counts down to zero, and -1 then marks the queue empty.
     */
    private static int noTargetA;
    private static int nextSelection;
    private static int[] enemyTypes;
    private static int[] playerTypes;
    private static int inputKey;
    private static int blockCount;
    /**
     * This and the other arrays up to hits and misses have no allocation in the static
     * initializer. They stay null until assigned, and indexing one while it is null throws
     * NullPointerException.
     */
    private static short[] blockIds;
    private static byte[] blockSizes;
    private static int actorCount;
    private static short[] entryOffsets;
    private static byte[] code;
    private static boolean[] actorActive;
    private static int[] pendingIndex;
    private static byte[] actorType;
    private static byte[] actorFlags;
    private static int[] savedIndex;
    private static int[] endOffsets;
    private static int[] nextOffsets;
    private static int[] hits;
    private static int[] misses;
    /**
     * Entity arrays left null like the ones above; their lengths are fixed only when they are
     * first assigned.
     */
    private static Entity[] entryInstructions;
    private static Entity[] entryTargets;
    private static int activeCount;
    private static int activeStart;
    private static boolean dirty;
    private static Entity pendingStep;
    private static Entity cameraTarget3;
    private static boolean chargeArmed;
    private static boolean cinematicMode;
    public static int creditAmount;
    public static int borderTop;
    public static int borderLeft;
    public static int borderRight;
    public static int lastDirection2;
    public static int bonusCount;
    public static Entity activeObject;
    public static int activeParam;
    public static int pendingRow;
    public static Entity overlay;
    public static int[] counters;
    public static int lastArg;
    public static int lastFlag;
    public static boolean hasPosition;
    public static int flashTimer;
    public static byte[][] tileFlags;
    private static byte[] cellFlags;
    private static Hud loader;
    public static int loadStep;
    public static int loadCount;
    /**
     * Toggles flipped by held key combinations in the gameplay update; the first two choose
     * overlays in the gameplay paint.
     */
    private static boolean debugOverlay;
    private static boolean debugGrid;
    public static boolean debugInfo;
    public static boolean debugLog;
    public static boolean alertActive;
    public static boolean debugNoClip;
    public static int mapOriginX;
    public static int fadeLevel;
    public static int lastDirection;
    /**
     * Active tab of the in-game panel in state 20, 0 to 2.
     */
    private static int activeTab;
    /**
     * Pixel scroll of panel tab 0, moved in steps of 10.
     */
    private static int fadeTarget;
    /**
     * Row scroll of panel tabs 1 and 2, moved by one row per key press.
     */
    private static int fadeTimer;
    private static int[][] itemTable;
    private static int[][] gridA;
    private static int[][] armySlots;
    private static int maxBombs;
    private static int bombCount;
    private static int jumpHeight;
    private static boolean debugDraw;
    private static int jumpState;
    private static int stateTimer;
    private static int stateStep;
    private static int targetX;
    private static int targetY;
    private static boolean timerRunning;
    private static long startTime;
    private static int offsetX;
    private static int offsetY;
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
    private static int[] pixelBuffer;
    private static int focusSlot;
    private static boolean climbing;
    private static boolean flagB;
    private static int airTime;
    private static int fallTime;
    private static int barWidth;
    private static int barX;
    private static int barY;
    private static Layer activeObject2;
    private static int cameraZoom;
    private static int cameraTarget;
    private static int qteLeft;
    private static int qteRight;
    private static int keyIndex;
    private static int cueCount;
    private static int[] cueDigits;
    private static int cueIndex;
    /**
     * final fixes only which array this refers to. Its three entries can still be overwritten, and
     * the same holds for healthThresholds.
     */
    private static final int[] difficultyLevels;
    private static boolean bonusActive;
    private static int fadeDirection;
    private static int fadeMode;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragEndY;
    private static Image glowImage;
    private static Image bgImage;
    private static int[] glowPixels;
    private static int[] bonusData;
    private static int shadowWidth;
    private static int shadowHeight;
    private static int[] particleData;
    private static boolean dragging;
    private static int comboCount2;
    private static int comboTimer;
    private static int comboLast;
    private static boolean bossSpawned;
    /**
     * This and the twelve arrays after it each hold exactly two slots, so any index used with them
     * must be 0 or 1.
     */
    private static int[] counterA;
    private static int[] counterB;
    private static int[] enemyHp;
    private static int[] enemyBonus;
    private static int[] enemyDrop;
    private static boolean[] enemyActive;
    private static int[] cursorXs;
    private static int[] enemySpan;
    private static int[] enemyDiv;
    private static int[] enemyTimer;
    private static int[] enemySpeed;
    private static int[] ammo;
    private static int[] enemyFrames;
    private static final int[] healthThresholds;
    private static int currentStep;
    private static boolean hasKey;
    public static boolean inMenu;
    private static int gridStepA;
    private static int firstTarget;
    private static int gridStepC;
    public static int coins;
    private static int bannerTextId;
    private static int inputIndex;
    private static int[] enemyHealth;
    private static int combo1Index;
    private static int[] combo2;
    public static boolean blinkOn;
    private static boolean inSubMenu;
    /**
     * Gates the loader's skip keys and the gameplay debug toggles.
     */
    private static boolean keysEnabled;
    private static int combo1Index2;
    private static int[] attackSlots;
    private static int combo3Index;
    private static int[] combo3;
    private static int[] slotHudHeight;
    private static int[] enemyY;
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
    public static Sprite[] sprites;
    private static Sprite heldItem;
    /**
     * Holds the nibbles of the level's entry 3, two per input byte, high nibble first.
     */
    private static byte[] decodedNibbles;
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
    private static long elapsedMillis;
    private static boolean ready;
    public static int gameMode;
    private static int previousScene;
    public static int lastScene;
    private static long debugMillis;
    public static int animSpeed;
    public static int screenWidth2;
    public static int screenHeight2;
    /**
     * Screen centre in fixed point with 8 fraction bits. For example, a width of 240 gives 120 <<
     * 8 = 30720.
     */
    public static int camCenterX;
    public static int camCenterY;
    public static int currentLevel;
    public static Entity camera;
    public static Entity playerUnit;
    public static Entity cameraTarget2;
    public static int titleY;
    public static boolean awaitingConfirm;
    public static int kills;
    public static Entity camera2;
    public static int yOffsetC;
    private static Entity bgSprite;
    public static int yOffsetD;
    private static int bossPhase;
    private static int bestScore;
    private static int countC;
    public static int countD;
    private static int combo;
    public static int scrollY;
    private static int fuelA;
    private static int fuelB;
    private static int dragOffset;
    private static boolean bonusActive2;
    private static int dragDir;
    private static int dragTimer;
    public static int scrollOffset;
    private static int camX;
    private static int camY;
    public static int enemyCount;
    private static int frameIndex;
    public static int hintTimer;
    private static int angleSeed;
    private static String labelText;
    private static int hpE;
    public static int activeTargetId;
    /**
     * Stored settings bytes: byte 0 is cleared at start-up, byte 2 configures Sprite, and byte 8
     * decides whether the main menu's continue entry (52) is enabled and which level it loads.
     *
     * Save bytes as this code reads them: byte 0 picks the record name, byte 5 indexes
     * enemyY, bytes 10–13 hold the timer in seconds little-endian, and each level's
     * 50-byte item table starts at byte 39.
     *
     * Save buffer layout as used below: byte 1 sound, 2 option id, 3 music cue flag, 6 first-run
     * flag, 7 second flag, 8 level, 14..17 unlock mask, 21..24 score record.
     */
    private static byte[] saveData;
    private static int[] bufferB;
    private static boolean altBranch;
    private static boolean condChained;
    private static boolean condNegated;
    private static int operandA;
    private static int operandB;
    private static int charIndex;
    private static int charWidth;
    private static String currentText;
    private static short[] charWidths;
    private static int textLineCount;
    private static String panelTitle;
    private static int indexA;
    private static int indexB;
    private static int indexC;
    private static int indexD;
    private static int bannerOffset;
    private static boolean flagE;
    private static int stealthTimer;
    private static int actionArg;
    private static int actionArg2;
    public static Entity cursorSprite;
    private static Layer aimBar;
    private static Layer aimBar2;
    private static Layer buttonUp;
    private static Layer buttonDown;
    private static boolean cursorHidden;
    private static boolean cursorLocked;
    private static int centerX;
    private static int centerY;
    private static int moveSpeed;
    private static Layer buttonFire;
    private static Layer cursorMarker;
    private static Entity hoverUnit;
    private static int blinkTimer;
    private static Layer fontLayer;
    private static Layer hintMarker;
    private static String message;
    private static int textWidth;
    private static String textD;
    private static int textIndex;
    private static int textX;
    private static int textWidth2;
    private static long messageTime;
    private static long charTime;
    private static int messageHold;
    private static Entity[] spriteSlots;
    private static Layer[] markerSlots;
    private static int[][] gridC;
    private static int listIndex;
    private static int cursorBaseX;
    private static int cursorTargetX;
    private static int cursorTargetY;
    private static int[] pageStarts;
    private static int menuCount;
    private static String message2;
    private static Entity backSprite;
    private static Layer menuI;
    private static Layer frameSprite;
    private static short[] messageGlyphs;
    private static String fullText;
    private static short[][] lineGlyphs;
    private static short[] primaryGlyphWidths;
    private static int lastLine;
    private static int[][] eventTable;
    private static int eventCount;
    private static int eventIndex;
    private static Layer menuK;
    private static Layer menuL;
    private static Layer menuM;
    private static Layer menuMarkerD;
    private static int idleTimer;
    public static int gateOpen;
    private static int delayTicks;
    private static boolean animating;
    private static boolean flagI;
    private static int dialogKind;
    public static int selectedLevel;
    private static Layer selectionMarker;
    private static Layer cursor;
    private static Layer[] menuLayers;
    public static Layer[] auxLayers;
    public static int healthBar;
    public static int healthPhase;
    private static String[] labels;
    private static int[] bonusTable;
    /**
     * Start entry of each extra sprite's block in pack "/10", or -1 when unused. The block for
     * index i ends at the next entry that is not -1.
     */
    private static int[] labelIndex;
    private static int[] labelKinds;
    /**
     * The only instance field in the class; it starts false for each new World, independently of
     * every static flag.
     */
    private boolean active;
    private static boolean needsRedraw;
    /**
     * Main menu selection delay: 0 idle, 1 to 8 counting one step per update after a select key, 9
     * once the chosen action has run, so it runs only once.
     */
    private static int animStep;
    private static int layoutWidth;
    private static int pulseOffset;
    private static int animFrame;
    /**
     * Current level-select row, 0 to 6, wrapping at both ends.
     */
    private static int cursorRow;
    private static int frameCount;
    private static int pageStart;
    private static int pageEnd;
    private static int counter;
    private static int pendingAction;
    private static int cutsceneTimer;
    private static int cutsceneAccum;
    private static int cutsceneDist;
    private static Layer confirmMarker;
    private static int dieDelay;
    private static int endingLevel;
    private static int endingTimer;
    private static int endingRows;
    private static int endingRow;
    private static int endingRowTimer;
    private static int savedScore;
    private static int scoreDelta;
    private static int scoreBonus;
    private static boolean flagK;
    private static boolean flagL;
    public static Layer bgLayer;
    private static int introTimer;
    private static int[] effectIds;
    private static int[] effectDurations;
    private static int[] effectArgs;
    private static boolean flagM;
    private static int[] iconY;
    private static int bounceOffset;
    private static byte bounceDir;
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
        keyLeftCount = 0;
        keyRightCount = 0;
        keyUpCount = 0;
        keyDownCount = 0;
        // Starts at -1, below every valid array index, as do bottomMessageId and several later
        // fields, so a fresh start can't be taken for a real index.
        lastKey = -1;
        bottomMessageId = -1;
        menuVisible = false;
        flagUp = false;
        actionPending = false;
        // One of only a few flags set to true here; debugDraw is another.
        active2 = true;
        // Allocating here gives every slot the value 0 before any selection is stored.
        savedSelections = new int[7];
        // Twenty zero-filled slots; valid indexes run from 0 to 19.
        itemTypes = new int[20];
        // Nine fixed entries, so valid indexes run from 0 to 8.
        cueCodes = new int[] { 52, 29, 58, 33, 31, 34, 35, 37, 39 };
        // Each entry is three more than the last, so rowOffsets[i] equals 3 * i; for example,
        // index 4 holds 12 and the last index, 6, holds 18.
        rowOffsets = new int[] { 0, 3, 6, 9, 12, 15, 18 };
        // Twenty-one strictly increasing odd values from 103 to 155, with gaps after 107 and after
        // 131.
        flagIdsA = new int[] { 103, 105, 107, 115, 117, 119, 121, 123, 125, 127, 129, 131, 139, 141, 143, 145, 147, 149, 151, 153, 155 };
        // Seven strictly increasing values from 0 to 19; the differences between neighbours are 4,
        // 3, 2, 5, 3 and 2.
        animOffsets = new int[] { 0, 4, 7, 9, 14, 17, 19 };
        // Every span is 2 or 3, and the seven add up to 19 (3 + 3 + 2 + 3 + 3 + 2 + 3).
        columnSpans = new int[] { 3, 3, 2, 3, 3, 2, 3 };
        // Eight increasing values; valid indexes run from 0 to 7.
        specialIds = new int[] { 3, 12, 13, 22, 23, 24, 25, 26 };
        // Twenty-seven entries, consecutive from 72 to 93 and then 95 to 99, so 94 is skipped.
        // enemyType also holds 27 entries, so an index from 0 to 26 is in range for both.
        keyCodes = new int[] { 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 95, 96, 97, 98, 99 };
        // Starts at 0 and rises to 21; unlike rowOffsets, its steps are uneven (4, 4, 3, 5, 3, 2).
        columnOffsets = new int[] { 0, 4, 8, 11, 16, 19, 21 };
        // Five entries; bonusFrames on the next line has two.
        bonusIds = new int[] { 53, 34, 35, 28, 39 };
        bonusFrames = new int[] { 18, 19 };
        final int[] pair = { 6, 7 };
        // Three entries, so valid indexes run from 0 to 2.
        World.altMenuIds = new int[] { 13, 20, 46 };
        // eight direction vectors in 8.8 fixed point
        World.directionVectors = new int[][] { { -256, 0 }, { -181, -181 }, { 0, -256 }, { 181, -181 }, { 256, 0 }, { 181, 181 }, { 0, 256 }, { -181, 181 } };
        // These three take the values 0, 1 and 2 in order.
        World.dirUp = 0;
        World.commaSeparator = 1;
        World.dirLeft = 2;
        World.lastLevel = -1;
        World.noTargetA = -1;
        World.nextSelection = -1;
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
        World.loadStep = 0;
        World.loadCount = 0;
        World.debugOverlay = false;
        World.debugGrid = false;
        World.debugInfo = false;
        World.debugLog = false;
        World.alertActive = false;
        World.debugNoClip = false;
        World.fadeLevel = 0;
        World.activeTab = 0;
        World.fadeTarget = 0;
        World.fadeTimer = 0;
        // Ten rows of four zeros. gridA and armySlots below are each sixteen rows of three, and
        // all rows are allocated here, so no row is null.
        World.itemTable = new int[10][4];
        World.gridA = new int[16][3];
        World.armySlots = new int[16][3];
        // bombCount starts equal to maxBombs, both 20.
        World.maxBombs = 20;
        World.bombCount = 20;
        World.jumpHeight = 108;
        World.debugDraw = true;
        World.jumpState = 0;
        // Starts at -1 rather than 0, so slot 0 isn't selected at the outset.
        World.focusSlot = -1;
        World.climbing = false;
        World.flagB = false;
        World.airTime = 0;
        World.fallTime = 0;
        World.barWidth = 0;
        World.barX = 0;
        World.barY = 0;
        World.activeObject2 = null;
        // cameraZoom and cameraTarget both start at 256, so they begin equal.
        World.cameraZoom = 256;
        World.cameraTarget = 256;
        // Both start at -1, outside any array index, until a real value is written.
        World.qteLeft = -1;
        World.qteRight = -1;
        World.keyIndex = 0;
        World.cueCount = 0;
        World.cueDigits = null;
        World.cueIndex = 0;
        // Three values, each no larger than the one before (100, 90, 70).
        difficultyLevels = new int[] { 100, 90, 70 };
        World.bonusActive = false;
        // fadeDirection, fadeMode and the three drag coordinates all start at -1 rather than 0;
        // dragging starts false.
        World.fadeDirection = -1;
        World.fadeMode = -1;
        World.dragStartX = -1;
        World.dragStartY = -1;
        World.dragEndY = -1;
        World.dragging = false;
        World.comboCount2 = 0;
        World.comboTimer = 0;
        // Starts at -1, while comboCount2 and comboTimer start at 0.
        World.comboLast = -1;
        World.bossSpawned = false;
        World.counterA = new int[2];
        World.counterB = new int[2];
        World.enemyHp = new int[2];
        World.enemyBonus = new int[2];
        World.enemyDrop = new int[2];
        World.enemyActive = new boolean[2];
        World.cursorXs = new int[2];
        World.enemySpan = new int[2];
        World.enemyDiv = new int[2];
        World.enemyTimer = new int[2];
        World.enemySpeed = new int[2];
        World.ammo = new int[2];
        World.enemyFrames = new int[2];
        // Three rising values. slotHudHeight below holds ten times each of them: 1000, 1500 and
        // 2000.
        healthThresholds = new int[] { 100, 150, 200 };
        World.currentStep = 0;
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
        // titleY, yOffsetC, yOffsetD and scrollY all start at -20, below zero rather than at it.
        World.titleY = -20;
        World.yOffsetC = -20;
        World.yOffsetD = -20;
        World.bossPhase = 0;
        World.bestScore = 0;
        World.countC = 0;
        World.countD = 0;
        // Starts at 1, unlike the other counters here, which start at 0.
        World.combo = 1;
        World.scrollY = -20;
        World.fuelA = 0;
        World.fuelB = 0;
        World.labelText = null;
        World.currentText = null;
        World.charWidths = null;
        World.panelTitle = null;
        // Eight slots each for Entity and Layer objects. The arrays exist from the start, but
        // every element is null until filled.
        World.spriteSlots = new Entity[8];
        World.markerSlots = new Layer[8];
        World.gridC = null;
        World.listIndex = 0;
        World.cursorBaseX = 0;
        World.cursorTargetX = 0;
        World.cursorTargetY = 0;
        World.pageStarts = null;
        World.menuCount = 0;
        World.message2 = null;
        World.backSprite = null;
        World.menuI = null;
        World.frameSprite = null;
        World.fullText = null;
        World.lineGlyphs = null;
        World.primaryGlyphWidths = null;
        World.eventTable = null;
        World.eventCount = 0;
        World.eventIndex = 0;
        World.menuK = null;
        World.menuL = null;
        World.menuM = null;
        World.menuMarkerD = null;
        World.idleTimer = 0;
        World.gateOpen = 0;
        World.delayTicks = 0;
        World.animating = false;
        World.flagI = false;
        World.dialogKind = 0;
        // Starts at -1, so at first no level index from 0 upward is selected.
        World.selectedLevel = -1;
        World.cursor = null;
        // Six and five element arrays whose slots start null.
        World.menuLayers = new Layer[6];
        World.auxLayers = new Layer[5];
        // Twenty-nine strings, each a slash followed by a number, running from 11 to 39 in order.
        // labelKinds holds 29 entries as well, so an index from 0 to 28 is in range for both.
        labels = new String[] { "/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19", "/20", "/21", "/22", "/23", "/24", "/25", "/26", "/27", "/28", "/29", "/30", "/31", "/32", "/33", "/34", "/35", "/36", "/37", "/38", "/39" };
        // Forty-two entries, each either -1 or its own index. For example, bonusTable[3] is 3,
        // bonusTable[20] is 20, and bonusTable[2] is -1, so -1 marks the positions without a
        // value.
        World.bonusTable = new int[] { -1, 1, -1, 3, 4, -1, 6, 7, 8, -1, -1, 11, -1, -1, -1, -1, -1, -1, -1, -1, 20, 21, 22, -1, -1, -1, -1, -1, 28, -1, 30, -1, 32, -1, -1, -1, 36, 37, 38, -1, -1, 41 };
        // Six increasing values from 0 to 36.
        World.labelIndex = new int[] { 0, 25, 33, 34, 35, 36 };
        // Twenty-nine entries, each between 0 and 5.
        World.labelKinds = new int[] { 2, 0, 1, 2, 2, 3, 2, 4, 2, 1, 2, 2, 5, 2, 2, 3, 2, 4, 2, 5, 2, 2, 0, 1, 0, 5, 2, 0, 1 };
        World.needsRedraw = false;
        World.animStep = 0;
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
 * through actionPending, commandId and commandArg. Most paint phases only draw when needsRedraw or
 * fadeTimer2 asks for it, and leave phases store the menu cursor in savedSelections.
 */

    // Phase: 0 enter, 1 update, 2 paint, 3 leave.
    private void handleEvent(int i) {
        // States 5, 18 and 19, and any value without a case, fall to the default branch and do
        // nothing in any phase.
        switch (currentState) {
            case 1:
                initState1(i);
                return;
            case 2:
                initState2(i);
                return;
            case 3:
                initState3(i);
                return;
            case 4:
                initState4(i);
                return;
            case 6:
                initState6(i);
                return;
            case 7:
                initState7(i);
                return;
            case 8:
                initState8(i);
                return;
            case 9:
                initState9(i);
                return;
            case 10:
                initState10(i);
                return;
            case 11:
                initState11(i);
                return;
            case 12:
                initState12(i);
                return;
            case 13:
                initState13(i);
                return;
            case 14:
                initState14(i);
                return;
            case 15:
                initState15(i);
                return;
            case 16:
                initState16(i);
                return;
            case 17:
                initState17(i);
                return;
            case 20:
                initState20(i);
                return;
            case 21:
                initState21(i);
                return;
            case 22:
                initState22(i);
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
    private void initState1(int i) {
        if (i == 0) {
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
            MathUtil.openArchive("/1", 0, 1);
            MathUtil.encoding = "UTF-8";
            images = new Image[2];
            // Twenty-one sprite slots; later screens index up to sprites[20].
            sprites = new Frame[21];
            setSoundEnabled(false);
            saveData[0] = 0;
            busy = false;
            ready = true;
        }
        // The first update tick moves straight on to the splash screen.
        if (i == 1) {
            setSelectedIndex(2);
        }
    }

    private void initState2(int i) {
        if (i == 0) {
            logPath("/4");
            // Slot 6 holds the progress bar frames that the loading screen draws later.
            sprites[0] = loadLayer(0, 1, true, true);
            sprites[6] = loadLayer(3, 1, true, true);
            MathUtil.finishLoading();
            needsRedraw = true;
            initSlotGroups();
            MathUtil.openArchive("/1", 0, 1);
        }
        // The splash screen leaves only when elapsedTime passes 3000 and consumeTransition returns
        // false; comboCount 0 makes the loader use a bar divisor of 12, and nextScreen 3 is stored
        // before the switch to state 4.
        if (i == 1 && elapsedTime > 3000 && !consumeTransition()) {
            nextScreen = 3;
            comboCount = 0;
            setSelectedIndex(4);
        }
        if (i == 2 && (needsRedraw || fadeTimer2 > 0)) {
            mg.setColor(-1);
            MathUtil.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            // Centres the logo: with a 240-wide screen and a 100-wide frame, x is 120 - 50 = 70,
            // and y is worked out the same way from the heights.
            sprites[0].drawFrame(mg, 0, Screen.screenWidth / 2 - sprites[0].getFrameWidth(0) / 2, Screen.screenHeight / 2 - sprites[0].getFrameHeight(0) / 2, 0, 0, 0);
            needsRedraw = false;
        }
    }

    /**
     * Title screen: opens dialog 12 on entry, and its answer decides whether sound is turned on.
     */
    private void initState3(int i) {
        if (i == 0) {
            setPendingState(-1, -1, false);
            showDialog(12, 0, false);
            // flagUp stays set while the dialog is open, which hides the blinking prompt in the
            // paint phase.
            flagUp = true;
            fadeDirection2 = 1;
            elapsedMillis = 0L;
        }
        if (i == 1) {
            // While MathUtil.suspended is set, this cue is requested again on every update tick.
            if (MathUtil.suspended) {
                launchLevel(0, 8, false);
            }
            if (actionPending) {
                actionPending = false;
                // A "1" answer to dialog 12 turns sound on and plays a cue; any other answer turns
                // it off.
                if (commandId == 12) {
                    if (commandArg == 1) {
                        setSoundEnabled(true);
                        launchLevel(0, 8, false);
                    } else {
                        setSoundEnabled(false);
                    }
                }
            }
            int i2;
            // Key codes 5 and 11 both act as confirm here and open the main menu.
            if ((i2 = MathUtil.readKey()) == 5 || i2 == 11) {
                setSelectedIndex(6);
            }
        }
        if (i == 2) {
            if (images[0] != null) {
                mg.drawImage(images[0], 0, 0, 0);
            }
            // Bit 0x200 of the clock flips every 512 ms, so the prompt is shown for about half a
            // second and then hidden for the same time.
            if (!flagUp && (System.currentTimeMillis() & 0x200L) != 0L) {
                drawText(2, 0, getString(23), Screen.screenWidth >> 1, Screen.screenHeight - 135, 3);
            }
            drawText(1, 3, getString(27), Screen.screenWidth - 8, Screen.screenHeight - 8, 10);
        }
    }

    /**
     * Loading screen: it advances loading by steps, draws a progress bar from frameCounter over
     * bonusPoints, and shows the level text when hasHeader is set.
     */
    private void initState4(int i) {
        if (i == 0) {
            active2 = true;
            setPendingState(-1, -1, false);
            int i2 = comboCount;
            finished = false;
            scrollDone = true;
            levelIndex = 0;
            frameCounter = 0;
            lives = i2;
            // comboCount 0 gives 12, 2 gives 6, and 1 or 3 give 60; with 4 no case matches, so
            // bonusPoints keeps whatever value it held before.
            switch (i2) {
                case 0:
                    bonusPoints = 12;
                    break;
                case 2:
                    bonusPoints = 6;
                    break;
                case 1:
                case 3:
                    bonusPoints = 60;
                    break;
            }
            fireHeld = true;
            clearBackground = true;
            // The path is emptied and both level channels are stopped before any loading step
            // runs.
            currentPath = "";
            stopLevel(0);
            stopLevel(1);
            clearSlotRefs();
            initSlotGroups();
        }
        if (i == 3) {
            // Leaving resets comboCount to 4, a value with no case in the enter switch above.
            comboCount = 4;
            MathUtil.resetKeys();
            clearSlotRefs();
            initSlotGroups();
        }
        if (i == 1) {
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
        if (i == 2 && fireHeld) {
            MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            if (clearBackground) {
                mg.setColor(0);
                MathUtil.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            }
            if (hasHeader) {
                drawBackground(mg);
                drawTicks(mg);
                sprites[20].drawFrame(mg, 0, 4, 2, 0, 0, 0);
                sprites[6].drawFrame(mg, 4, Screen.screenWidth, 29, 0, 0, 0);
                if (!finished) {
                    sprites[20].drawFrame(mg, 1, 14, 28, 0, 0, 0);
                    sprites[2].drawString(mg, getString(21), 3, 42, 36, true);
                }
                sprites[20].drawFrame(mg, 3, 0, 24, 0, 0, 0);
                sprites[2].drawString(mg, getString(313), 3, 89, 36, true);
                sprites[20].drawFrame(mg, 2, 0, 92, 0, 0, 0);
                // str1 is used only to count lines: if the header plus the wrapped level text fits
                // in fewer than 9 lines, a blank line is added between them, otherwise a single
                // newline is used.
                String str1 = headerText + sprites[1].wrapText(getString(343 + currentLevel), Screen.screenWidth - 14);
                String str2;
                if (sprites[1].measureLines(str1, Screen.screenWidth - 14)[0] < 9) {
                    str2 = "\n\n";
                } else {
                    str2 = "\n";
                }
                StringBuffer stringBuffer = new StringBuffer();
                drawText(1, 0, stringBuffer.append(headerText).append(str2).append(sprites[1].wrapText(getString(343 + currentLevel), Screen.screenWidth - 14)).toString(), 7, 98, 20);
                // tickCount % 20 > 5 is true on 14 of every 20 ticks, which makes the prompt blink
                // once loading is finished.
                if (finished && MathUtil.tickCount % 20 > 5) {
                    drawText(2, 0, MathUtil.getText(23), Screen.screenWidth / 2, (Screen.screenHeight - 18) + 6, 3);
                }
            }
            if (fireHeld) {
                if (hasHeader) {
                    if (!finished) {
                        int i3;
                        // Filled width is screenWidth * frameCounter / bonusPoints, capped at the
                        // screen width; for example 240 * 3 / 12 gives 60.
                        if ((i3 = (Screen.screenWidth * frameCounter) / bonusPoints) > Screen.screenWidth) {
                            i3 = Screen.screenWidth;
                        }
                        // The filled frame is drawn clipped to that width, then the clip is reset
                        // and frame 1 is drawn starting at the fill edge; with a header the bar
                        // sits 8 pixels lower than in the other two branches.
                        MathUtil.setClip(0, 0, i3, Screen.screenHeight);
                        sprites[6].drawFrame(mg, 0, Theme.barX, Screen.screenHeightMinus20 + 4 + 8, 0, 0, 0);
                        MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                        sprites[6].drawFrame(mg, 1, i3, Screen.screenHeightMinus20 + 4 + 8, 0, 0, 0);
                    }
                } else if (sprites[0] != null) {
                    if (!finished) {
                        int i3;
                        if ((i3 = (Screen.screenWidth * frameCounter) / bonusPoints) > Screen.screenWidth) {
                            i3 = Screen.screenWidth;
                        }
                        MathUtil.setClip(0, 0, i3, Screen.screenHeight);
                        sprites[6].drawFrame(mg, 0, Theme.barX, Screen.screenHeightMinus20 + 4, 0, 0, 0);
                        MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                        sprites[6].drawFrame(mg, 1, i3, Screen.screenHeightMinus20 + 4, 0, 0, 0);
                    }
                } else {
                    int i3;
                    if ((i3 = (Screen.screenWidth * frameCounter) / bonusPoints) > Screen.screenWidth) {
                        i3 = Screen.screenWidth;
                    }
                    MathUtil.setClip(0, 0, i3, Screen.screenHeight);
                    sprites[6].drawFrame(mg, 0, Theme.barX, Screen.screenHeightMinus20 + 4, 0, 0, 0);
                    MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                    sprites[6].drawFrame(mg, 1, i3, Screen.screenHeightMinus20 + 4, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Main menu: the list comes from cueCodes, entries are disabled by platform support and save
     * state, and a short step delay runs between the select key and the action.
     */
    private void initState6(int i) {
        if (i == 0) {
            prepareMenu(0);
            moveSelectStartRow(0, cueCodes, 5);
            setPendingState(-1, -3, false);
            fadeDirection2 = 1;
            elapsedMillis = 0L;
            animStep = 0;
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
                launchLevel(0, 8, false);
            }
        }
        if (i == 3) {
            savedSelections[0] = selectedIndex;
            animStep = 0;
        }
        if (i == 1) {
            if (actionPending) {
                actionPending = false;
                elapsedMillis = 0L;
                fadeDirection2 = 1;
                animStep = 0;
                if (saveData[8] == 0) {
                    disableListItem(52, true);
                }
                // Answer 1 to dialog 24 sets runState to -1 and returns before updateFade runs.
                if (commandId == 24 && commandArg == 1) {
                    MathUtil.runState = -1;
                    return;
                }
            } else {
                updateMenu();
                // Navigation is allowed only while idle, so the cursor cannot move during the step
                // delay.
                if (animStep == 0) {
                    handleNavigation();
                }
                int key = MathUtil.readKey();
                // Steps 1 to 7 each move one step and request a repaint, so the action runs on the
                // eighth update after the select key.
                if (animStep >= 1 && animStep < 8) {
                    animStep++;
                    needsRedraw = true;
                } else if (animStep == 8) {
                    animStep = 9;
                    // Continue loads the saved level, new game (29) asks prompt 41 when
                    // findFreeSlot returns 0 and shows dialog 48 otherwise, the other ids set a
                    // target screen (7, 21, 22, 8, 11, 17), and 39 opens the dialog handled above.
                    if ((itemTypes[selectedIndex] & 0xfffffff) == 52) {
                        loadLevel(saveData[8]);
                    } else if ((itemTypes[selectedIndex] & 0xfffffff) == 29) {
                        if (findFreeSlot() == 0) {
                            subState = 2;
                            showPrompt(41, 0, 42, 3, true, 0);
                        } else {
                            subState = 2;
                            showDialog(48, 0, true);
                        }
                    } else if ((itemTypes[selectedIndex] & 0xfffffff) == 58) {
                        subState = 4;
                        nextScreen = 7;
                    } else if ((itemTypes[selectedIndex] & 0xfffffff) == 33) {
                        subState = 4;
                        nextScreen = 21;
                    } else if ((itemTypes[selectedIndex] & 0xfffffff) == 31) {
                        subState = 4;
                        nextScreen = 22;
                        // Choosing the Renderer entry also calls setFirstRunFlag before the switch
                        // to screen 22.
                        setFirstRunFlag();
                    } else if ((itemTypes[selectedIndex] & 0xfffffff) == 34) {
                        subState = 4;
                        nextScreen = 8;
                    } else if ((itemTypes[selectedIndex] & 0xfffffff) == 35) {
                        subState = 4;
                        nextScreen = 11;
                    } else if ((itemTypes[selectedIndex] & 0xfffffff) == 37) {
                        subState = 4;
                        nextScreen = 17;
                    } else if ((itemTypes[selectedIndex] & 0xfffffff) == 39) {
                        subState = 2;
                        showDialog(24, 0, true);
                    }
                } else if (animStep == 0 && (key == 18 || key == 5 || key == 11)) {
                    launchLevel(2, 28, false);
                    animStep = 1;
                    needsRedraw = true;
                }
            }
            updateFade(true);
        }
        if (i == 2) {
            // This paint has no redraw guard, so it draws on every frame, and the cursor sprite
            // advances one step each time.
            drawBackground(mg);
            if (!flagUp) {
                sprites[20].drawFrame(mg, 0, 4, 2, 0, 0, 0);
                sprites[11].drawFrame(mg, 1, 0, 28, 0, 0, 0);
                sprites[20].drawFrame(mg, 1, 68, 28, 0, 0, 0);
                sprites[20].drawFrame(mg, 3, 0, 28, 0, 0, 0);
                sprites[11].drawFrame(mg, 27, 9, 103, 0, 0, 0);
                drawTicks(mg);
                sprites[6].drawFrame(mg, 4, Screen.screenWidth, 29, 0, 0, 0);
                sprites[20].drawFrame(mg, 3, 0, 28, 0, 0, 0);
                sprites[2].drawString(mg, getString(28), 3, 42, 36, true);
                drawLevelList(mg, 47, 97, false);
                sprites[11].drawFrame(mg, 16, 159, 215, 0, 0, 0);
                drawLevelList(mg, 47, 97, true);
                MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                if (cursor != null) {
                    cursor.advance(1);
                    cursor.render();
                }
            }
            needsRedraw = false;
        }
    }

    /**
     * Level select: seven rows, each of which is locked or open according to getSlotValue;
     * inSubMenu adds a cursor over entries inside the row.
     */
    private void initState7(int i) {
        if (i == 0) {
            setPendingState(-4, -3, false);
            cursorRow = 0;
            initLevelList();
            fadeDirection2 = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            animFrame = 0;
        }
        if (i == 3) {
            // The submenu cursor is stored only when the submenu is active; otherwise 0 is stored.
            savedSelections[6] = inSubMenu ? selectedIndex : 0;
        }
        if (i == 1) {
            if (inSubMenu) {
                handleNavigation();
            }
            int iKey = MathUtil.readKey();
            int i2 = cursorRow;
            // Confirm works only on an unlocked row or inside the submenu; the prompt argument is
            // the row's first index plus the submenu cursor, for example row 3 with cursor 2 gives
            // 9 + 2 = 11.
            if ((iKey == 18 || iKey == 5 || iKey == 11) && (cursorRow <= getSlotValue() || inSubMenu)) {
                launchLevel(2, 28, false);
                subState = 2;
                showPrompt(41, 0, 42, 3, true, (inSubMenu ? selectedIndex : 0) + animOffsets[cursorRow]);
            } else if (iKey == 19) {
                launchLevel(1, 38, false);
                subState = 4;
                nextScreen = 6;
            } else if (iKey == 4 || iKey == 12) {
                launchLevel(1, 36, false);
                cursorRow++;
                // Moving down from row 6 wraps to 0, and moving up from 0 wraps to 6.
                if (cursorRow >= animOffsets.length) {
                    cursorRow = 0;
                }
                needsRedraw = true;
            } else if (iKey == 3 || iKey == 10) {
                launchLevel(1, 36, false);
                cursorRow--;
                if (cursorRow < 0) {
                    cursorRow = animOffsets.length - 1;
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
            if (i2 != cursorRow) {
                initLevelList();
            }
            updateFade(true);
        }
        if (i == 2) {
            if (needsRedraw || fadeTimer2 > 0) {
                drawBackground(mg);
                if (flagUp) {
                    // While a dialog flag is up, only the background is drawn and the scrolling
                    // text below is skipped.
                    return;
                }
                drawTicks(mg);
                sprites[20].drawFrame(mg, 0, 4, 2, 0, 0, 0);
                sprites[6].drawFrame(mg, 4, Screen.screenWidth, 29, 0, 0, 0);
                sprites[20].drawFrame(mg, 3, 0, 24, 0, 0, 0);
                drawHeader(mg);
                sprites[2].measureText(getString(58), null);
                int i3 = Frame.textWidth;
                // The header frame is placed at 143 minus the width just measured for string 58,
                // so the frame's position follows the width of the title.
                sprites[20].drawFrame(mg, 1, 143 - i3, 1, 0, 0, 0);
                sprites[2].drawString(mg, getString(58), 3, 42, 36, true);
                if (inSubMenu) {
                    sprites[1].drawString(mg, "\\^\\1" + getString(181) + " " + selectedIndex + ": " + getString(itemTypes[selectedIndex] & 0xfffffff) + "\\^\\0", Screen.halfScreenWidth, 107, 3, true);
                }
                needsRedraw = false;
            }
            // The two description texts are drawn on every frame, outside the redraw guard.
            String upperText = sprites[1].wrapText(getString(427 + getRowOffset()), Collidable.textAreaWidth);
            int i4 = pulseOffset - 32;
            // The scroll offset is pulseOffset - 32, clamped to between 0 and layoutWidth - 16;
            // for example pulseOffset 50 with layoutWidth 100 gives min(84, 18) = 18, which places
            // the texts at y 83 and 129.
            int iMax = Math.max(0, Math.min(layoutWidth - 41 + 25, i4));
            sprites[1].setStyle(0);
            sprites[1].drawString(mg, upperText, 8, 101 - iMax, 20, true);
            String lowerText = sprites[1].wrapText(getString(437 + getRowOffset()), Collidable.textAreaWidth);
            sprites[1].drawString(mg, lowerText, 8, 147 - iMax, 20, true);
            MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
    }

    /**
     * Options menu from the main menu: entry 13 opens sound (9), 20 opens music (10), and 46 asks
     * dialog 47 before a reset.
     */
    private void initState8(int i) {
        if (i == 0) {
            moveSelectStartRow(1, altMenuIds, 5);
            setPendingState(2, 0, false);
            fadeDirection2 = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            selectedIndex = 0;
        }
        if (i == 3) {
            savedSelections[1] = selectedIndex;
        }
        if (i == 1) {
            if (actionPending) {
                actionPending = false;
                elapsedMillis = 0L;
                fadeDirection2 = 1;
                if (commandId == 47 && commandArg == 1) {
                    // The sound setting is read before resetSave and written back afterwards,
                    // so it stays the same across the reset before writeSaveData stores it.
                    boolean soundEnabled = isSoundEnabled();
                    resetSave();
                    setSoundEnabled(soundEnabled);
                    writeSaveData();
                    String message = getString(49);
                    // A follow-up message is set up directly rather than through showDialog:
                    // commandId -1 is used so that no handled command matches it, the text is
                    // wrapped to dialogWidth - 20, and its height is measured for the box.
                    dialogType = 0;
                    commandId = -1;
                    dialogText = message;
                    titleText = sprites[2].wrapText(dialogText, Collidable.dialogWidth - 20);
                    sprites[2].measureText(titleText, null);
                    dialogHeight = Frame.textHeight;
                    needsRedraw = true;
                    flagUp = true;
                }
            } else {
                handleNavigation();
                int key = MathUtil.readKey();
                if (key == 18 || key == 5 || key == 11) {
                    launchLevel(2, 28, false);
                    if ((itemTypes[selectedIndex] & 0xfffffff) == 13) {
                        subState = 4;
                        nextScreen = 9;
                    } else if ((itemTypes[selectedIndex] & 0xfffffff) == 20) {
                        subState = 4;
                        nextScreen = 10;
                    } else if ((itemTypes[selectedIndex] & 0xfffffff) == 46) {
                        subState = 2;
                        showDialog(47, 0, true);
                    }
                } else if (key == 19) {
                    launchLevel(1, 38, false);
                    subState = 4;
                    nextScreen = 6;
                }
            }
            updateFade(true);
        }
        if (i == 2 && (needsRedraw || fadeTimer2 > 0)) {
            drawBackground(mg);
            if (!flagUp) {
                drawProgress(mg, -2144127594, -1);
                sprites[2].drawString(mg, getString(34), Collidable.menuTitleX, 45, 3, true);
                drawItemList(mg, 110);
                MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            }
            needsRedraw = false;
        }
    }

    /**
     * Sound toggle from the options menu: the cursor starts on yes or no to match the current
     * setting.
     */
    private void initState9(int i) {
        if (i == 0) {
            moveSelectStartRow(2, bonusFrames, 5);
            setPendingState(2, 0, false);
            fadeDirection2 = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            selectedIndex = isSoundEnabled() ? 0 : 1;
        }
        if (i == 3) {
            savedSelections[2] = selectedIndex;
        }
        if (i == 1) {
            handleNavigation();
            int key = MathUtil.readKey();
            if (key == 18 || key == 5 || key == 11) {
                // Choosing off stops channel 0 before sound is disabled; either choice then calls
                // startBonusLevel and returns to the options menu.
                if ((itemTypes[selectedIndex] & 0xfffffff) == 18) {
                    setSoundEnabled(true);
                } else if ((itemTypes[selectedIndex] & 0xfffffff) == 19) {
                    stopLevel(0);
                    setSoundEnabled(false);
                }
                startBonusLevel();
                subState = 4;
                nextScreen = 8;
            } else if (key == 19) {
                startFinalLevel();
                subState = 4;
                nextScreen = 8;
            }
            updateFade(true);
        }
        if (i == 2 && (needsRedraw || fadeTimer2 > 0)) {
            drawBackground(mg);
            drawProgress(mg, -2144127594, -1);
            sprites[2].drawString(mg, getString(13), Collidable.menuTitleX, 45, 3, true);
            drawItemList(mg, 110);
            MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            needsRedraw = false;
        }
    }

    /**
     * Music toggle from the options menu, the same as the sound screen but working on the music
     * flag.
     */
    private void initState10(int i) {
        if (i == 0) {
            moveSelectStartRow(3, bonusFrames, 5);
            setPendingState(2, 0, false);
            fadeDirection2 = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            selectedIndex = isMusicFlagSet() ? 0 : 1;
        }
        if (i == 3) {
            savedSelections[3] = selectedIndex;
        }
        if (i == 1) {
            handleNavigation();
            int key = MathUtil.readKey();
            if (key == 18 || key == 5 || key == 11) {
                if ((itemTypes[selectedIndex] & 0xfffffff) == 18) {
                    setMusicFlag(true);
                    // Turning music on also plays cue 300.
                    playMusicCue(300);
                } else if ((itemTypes[selectedIndex] & 0xfffffff) == 19) {
                    setMusicFlag(false);
                }
                startBonusLevel();
                subState = 4;
                nextScreen = 8;
            } else if (key == 19) {
                startFinalLevel();
                subState = 4;
                nextScreen = 8;
            }
            updateFade(true);
        }
        if (i == 2 && (needsRedraw || fadeTimer2 > 0)) {
            drawBackground(mg);
            drawProgress(mg, -2144127594, -1);
            sprites[2].drawString(mg, getString(20), Collidable.menuTitleX, 45, 3, true);
            drawItemList(mg, 110);
            MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            needsRedraw = false;
        }
    }

    /**
     * Help pages, cycled left and right over indices 0 to 8; the value 5 is never kept.
     */
    private void initState11(int i) {
        if (i == 0) {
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
        if (i == 3) {
            savedSelections[0] = 0;
        }
        if (i == 1) {
            int key = MathUtil.readKey();
            if (key == 3 || key == 10) {
                startIntroLevel();
                // Adding 9 before the modulo keeps the result non-negative: from 0, left gives 8,
                // and from 6, left gives 5, which is skipped to 4.
                selectedIndex = (selectedIndex + 9 - 1) % 9;
                if (selectedIndex == 5) {
                    selectedIndex = (selectedIndex + 9 - 1) % 9;
                }
                needsRedraw = true;
            } else if (key == 4 || key == 12) {
                startIntroLevel();
                selectedIndex = (selectedIndex + 9 + 1) % 9;
                if (selectedIndex == 5) {
                    selectedIndex = (selectedIndex + 9 + 1) % 9;
                }
                needsRedraw = true;
            } else if (key == 19) {
                startFinalLevel();
                // Back returns to the pause menu when help was opened from it, and to the main
                // menu otherwise.
                if (prevScreen == 12) {
                    setSelectedIndex(12);
                } else {
                    setSelectedIndex(6);
                }
            }
        }
        if (i == 2 && (needsRedraw || fadeTimer2 > 0)) {
            drawBackground(mg);
            short[] shArr = sprites[1].measureLines(getString(587 + selectedIndex), Collidable.pageWidth);
            sprites[1].drawLines(mg, getString(587 + selectedIndex), shArr, Collidable.pageX, Collidable.pageY - 6, 0, -1, 3, -1);
            // The displayed number skips the missing page: indices 0 to 4 show 1 to 5, and indices
            // 6 to 8 show 6 to 8.
            int i2 = selectedIndex + 1;
            if (i2 > 6) {
                i2--;
            }
            sprites[2].drawString(mg, getString(586) + " " + i2, Collidable.pagerX, Collidable.pagerY, 3, true);
            sprites[4].drawFrame(mg, 182, Collidable.pagerX - 33, Collidable.pagerY, 0, 0, 0);
            sprites[4].drawFrame(mg, 181, Collidable.pagerX + 33, Collidable.pagerY, 0, 0, 0);
            needsRedraw = false;
        }
    }

    /**
     * Pause menu during gameplay: resume (53), options (34 to 13), help (35 to 11), quit (28,
     * dialog 55) and exit (39, dialog 24).
     */
    private void initState12(int i) {
        if (i == 0) {
            moveSelectStartRow(4, bonusIds, 5);
            setPendingState(2, 0, false);
            fadeDirection2 = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            selectedIndex = 0;
        }
        if (i == 3) {
            // Leaving stops every sprite sound.
            Sprite.stopAll();
        }
        if (i == 1) {
            if (actionPending) {
                actionPending = false;
                elapsedMillis = 0L;
                fadeDirection2 = 1;
                // Confirming dialog 55 goes through the loading screen with comboCount 2, so its
                // bar divisor is 6, and then to the main menu.
                if (commandId == 55 && commandArg == 1) {
                    comboCount = 2;
                    nextScreen = 6;
                    setSelectedIndex(4);
                    return;
                }
                if (commandId == 24 && commandArg == 1) {
                    MathUtil.runState = -1;
                    return;
                }
            } else {
                handleNavigation();
                int key = MathUtil.readKey();
                if (key == 18 || key == 5 || key == 11) {
                    launchLevel(2, 28, false);
                    if ((itemTypes[selectedIndex] & 0xfffffff) == 53) {
                        subState = 4;
                        nextScreen = 16;
                        // Resuming clears messages and calls Actor.resumeSound(false) before the
                        // switch back to gameplay.
                        clearMessages();
                        Actor.resumeSound(false);
                    } else if ((itemTypes[selectedIndex] & 0xfffffff) == 34) {
                        subState = 4;
                        nextScreen = 13;
                    } else if ((itemTypes[selectedIndex] & 0xfffffff) == 35) {
                        subState = 4;
                        nextScreen = 11;
                    } else if ((itemTypes[selectedIndex] & 0xfffffff) == 28) {
                        subState = 2;
                        showDialog(55, 0, true);
                    } else if ((itemTypes[selectedIndex] & 0xfffffff) == 39) {
                        subState = 2;
                        showDialog(24, 0, true);
                    }
                } else if (MathUtil.isKeyPressed(19)) {
                    launchLevel(1, 38, false);
                    subState = 4;
                    nextScreen = 16;
                    clearMessages();
                    Actor.resumeSound(false);
                }
            }
            updateFade(true);
        }
        if (i == 2 && (needsRedraw || fadeTimer2 > 0)) {
            // paintScreen draws the game scene behind the menu.
            paintScreen();
            if (!flagUp) {
                drawProgress(mg, -13421162, -1);
                sprites[2].drawString(mg, getString(50), Collidable.pauseTitleX, 45, 3, true);
                drawItemList(mg, 113);
                MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            }
            needsRedraw = false;
        }
    }

    /**
     * Options menu opened from the pause menu: the same list as state 8, but with the reset entry
     * 46 disabled.
     */
    private void initState13(int i) {
        if (i == 0) {
            moveSelectStartRow(1, altMenuIds, 5);
            disableListItem(46, true);
            setPendingState(2, 0, false);
            fadeDirection2 = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            selectedIndex = 0;
        }
        if (i == 3) {
            savedSelections[1] = selectedIndex;
        }
        if (i == 1) {
            handleNavigation();
            int key = MathUtil.readKey();
            if (key == 18 || key == 5 || key == 11) {
                launchLevel(2, 28, false);
                if ((itemTypes[selectedIndex] & 0xfffffff) == 13) {
                    subState = 4;
                    nextScreen = 14;
                } else if ((itemTypes[selectedIndex] & 0xfffffff) == 20) {
                    subState = 4;
                    nextScreen = 15;
                }
            } else if (key == 19) {
                startLevel(1, 38, false);
                subState = 4;
                nextScreen = 12;
            }
            updateFade(true);
        }
        if (i == 2 && (needsRedraw || fadeTimer2 > 0)) {
            paintScreen();
            drawProgress(mg, -13421162, -1);
            sprites[2].drawString(mg, getString(34), Collidable.menuTitleX, 45, 3, true);
            drawItemList(mg, 113);
            MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            needsRedraw = false;
        }
    }

    /**
     * Sound toggle opened from the pause menu.
     */
    private void initState14(int i) {
        if (i == 0) {
            moveSelectStartRow(2, bonusFrames, 5);
            setPendingState(2, 0, false);
            fadeDirection2 = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            selectedIndex = isSoundEnabled() ? 0 : 1;
        }
        if (i == 3) {
            savedSelections[2] = selectedIndex;
        }
        if (i == 1) {
            handleNavigation();
            int key = MathUtil.readKey();
            if (key == 18 || key == 5 || key == 11) {
                // Unlike state 9, startBonusLevel runs here only when on (18) is chosen.
                if ((itemTypes[selectedIndex] & 0xfffffff) == 18) {
                    setSoundEnabled(true);
                    startBonusLevel();
                } else if ((itemTypes[selectedIndex] & 0xfffffff) == 19) {
                    setSoundEnabled(false);
                }
                subState = 4;
                nextScreen = 13;
            } else if (key == 19) {
                startFinalLevel();
                subState = 4;
                nextScreen = 13;
            }
            updateFade(true);
        }
        if (i == 2 && (needsRedraw || fadeTimer2 > 0)) {
            paintScreen();
            drawProgress(mg, -13421162, -1);
            sprites[2].drawString(mg, getString(13), Collidable.menuTitleX, 45, 3, true);
            drawItemList(mg, 113);
            MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            needsRedraw = false;
        }
    }

    /**
     * Music toggle opened from the pause menu, returning to state 13.
     */
    private void initState15(int i) {
        if (i == 0) {
            moveSelectStartRow(3, bonusFrames, 5);
            setPendingState(2, 0, false);
            fadeDirection2 = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            selectedIndex = isMusicFlagSet() ? 0 : 1;
        }
        if (i == 3) {
            savedSelections[3] = selectedIndex;
        }
        if (i == 1) {
            handleNavigation();
            int key = MathUtil.readKey();
            if (key == 18 || key == 5 || key == 11) {
                if ((itemTypes[selectedIndex] & 0xfffffff) == 18) {
                    setMusicFlag(true);
                    playMusicCue(300);
                } else if ((itemTypes[selectedIndex] & 0xfffffff) == 19) {
                    setMusicFlag(false);
                }
                startBonusLevel();
                subState = 4;
                nextScreen = 13;
            } else if (key == 19) {
                startFinalLevel();
                subState = 4;
                nextScreen = 13;
            }
            updateFade(true);
        }
        if (i == 2 && (needsRedraw || fadeTimer2 > 0)) {
            paintScreen();
            drawProgress(mg, -13421162, -1);
            sprites[2].drawString(mg, getString(20), Collidable.menuTitleX, 45, 3, true);
            drawItemList(mg, 113);
            MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            needsRedraw = false;
        }
    }

    /**
     * Gameplay: picks a track on entry, runs updateFrame each tick, opens the pause menu or the
     * info panel, and handles debug toggles.
     */
    private void initState16(int i) {
        if (i == 0) {
            setPendingState(-2, -2, false);
            comboCount = 4;
            // lastLevel 7 or 3 decides the track first; otherwise currentLevel picks track 6, 7 or
            // 1, and 6 is also used for any level that is not listed.
            if (lastLevel == 7) {
                startLevel(0, 7, true);
            } else if (lastLevel == 3) {
                startLevel(0, 3, true);
            } else {
                switch (currentLevel) {
                    case 1:
                    case 4:
                    case 6:
                    case 16:
                    case 21:
                    case 24:
                        startLevel(0, 6, true);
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
                        startLevel(0, 7, true);
                        break;
                    case 7:
                    case 15:
                    case 17:
                        startLevel(0, 6, true);
                        break;
                    case 12:
                    case 19:
                    case 25:
                        startLevel(0, 1, true);
                        break;
                    default:
                        startLevel(0, 6, true);
                        break;
                }
            }
            busy = false;
        }
        if (i == 1) {
            updateFrame();
            // Pause is taken when gameMode is not 11 and either key 19 is pressed or
            // MathUtil.suspended is set while busy is false; otherwise key 18 opens the info
            // panel, except in modes 19 and 11.
            if (!MathUtil.isKeyPressed(19) && (!MathUtil.suspended || busy) || gameMode == 11) {
                if (MathUtil.isKeyPressed(18) && gameMode != 19 && gameMode != 11) {
                    // busy is set before the switch, so a suspend during the hand-off does not
                    // also trigger the pause menu.
                    busy = true;
                    stopLevel(0);
                    Actor.clearFlags();
                    setSelectedIndex(20);
                    startLevel(1, 36, false);
                }
            } else {
                busy = true;
                stopLevel(0);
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
            // A queued track waits until channel 0 is silent, then counts nextSelection down by
            // one per tick and starts the track once it reaches zero.
            if (currentState == 16 && !busy && noTargetA > 0 && !Sprite.isActive(0)) {
                nextSelection--;
                if (nextSelection == 0) {
                    startLevel(0, noTargetA, true);
                    noTargetA = -1;
                }
            }
        }
        if (i == 2) {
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
     * Credits: text with the MIDlet version filled in scrolls upward, using levelIndex as its y
     * position.
     */
    private void initState17(int i) {
        if (i == 0) {
            String string = getString(252);
            titleText = string;
            // MIDlet-Version is a standard application descriptor property; its value is placed
            // into string 252 by formatMessage.
            String appProperty = MathUtil.midlet.getAppProperty("MIDlet-Version");
            titleText = formatMessage(string, new String[]{appProperty});
            setPendingState(-4, -1, false);
            sprites[2].measureText(titleText, null);
            scriptPos = Frame.textHeight;
            levelIndex = Screen.screenHeight;
        }
        if (i == 1) {
            // The default speed is 2 pixels per tick; confirm or down-type keys make it 4, and
            // up-type keys make it 1.
            int i2 = 2;
            if (MathUtil.isKeyDown(19)) {
                startFinalLevel();
                setSelectedIndex(6);
            } else if (MathUtil.isKeyDown(5) || MathUtil.isKeyDown(11) || MathUtil.isKeyDown(2) || MathUtil.isKeyDown(14)) {
                i2 = 4;
            } else if (MathUtil.isKeyDown(1) || MathUtil.isKeyDown(8)) {
                i2 = 1;
            }
            // Once y has fallen to minus the text height, the whole text is off the top and
            // scrolling restarts from the bottom; for example with height 300, it restarts after y
            // reaches -300.
            if (levelIndex > (-scriptPos)) {
                levelIndex -= i2;
            } else {
                levelIndex = Screen.screenHeight;
            }
        }
        if (i == 2) {
            drawBackground(mg);
            // The clip removes a 35-pixel band at the top and at the bottom, so the text only
            // shows in between.
            MathUtil.setClip(0, 35, Screen.screenWidth, Screen.screenHeight - 70);
            sprites[2].setStyle(0);
            sprites[2].drawString(mg, titleText, Screen.screenWidth >> 1, levelIndex, 17, true);
            MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
        if (i == 3) {
            savedSelections[0] = 0;
        }
    }

    /**
     * In-game info panel with three tabs; tab 0 scrolls by pixels, and tabs 1 and 2 scroll by
     * rows.
     */
    private void initState20(int i) {
        if (i == 0) {
            setPendingState(2, -1, false);
            activeTab = 0;
            fadeTarget = 0;
            fadeTimer = 0;
            fadeDirection2 = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
        }
        if (i == 3) {
            Sprite.stopAll();
        }
        if (i == 1) {
            // Select keys do nothing on this screen; only one of the branches below runs per tick.
            if (!MathUtil.isKeyPressed(18) && !MathUtil.isKeyPressed(5) && !MathUtil.isKeyPressed(11)) {
                if (MathUtil.isKeyPressed(3) || MathUtil.isKeyPressed(10)) {
                    startIntroLevel();
                    // Adding 2 modulo 3 steps back one tab with wrapping, so from tab 0 it goes to
                    // tab 2; a tab change resets both scroll values.
                    activeTab = (activeTab + 2) % 3;
                    fadeTarget = 0;
                    fadeTimer = 0;
                    needsRedraw = true;
                } else if (MathUtil.isKeyPressed(4) || MathUtil.isKeyPressed(12)) {
                    startIntroLevel();
                    activeTab = (activeTab + 1) % 3;
                    fadeTarget = 0;
                    fadeTimer = 0;
                    needsRedraw = true;
                } else if ((MathUtil.isKeyPressed(2) || MathUtil.isKeyPressed(14)) && (activeTab == 1 || activeTab == 2)) {
                    // Tab 1 counts queued entries and tab 2 counts the army; the row scroll stops
                    // at the count minus 2.
                    int iCountQueued = activeTab == 1 ? countQueued() : countArmy();
                    if (fadeTimer < iCountQueued - 2) {
                        fadeTimer++;
                        needsRedraw = true;
                    }
                } else if ((MathUtil.isKeyPressed(1) || MathUtil.isKeyPressed(8)) && (activeTab == 1 || activeTab == 2)) {
                    if (fadeTimer > 0) {
                        fadeTimer--;
                        needsRedraw = true;
                    }
                } else if ((MathUtil.isKeyDown(2) || MathUtil.isKeyDown(14)) && activeTab == 0) {
                    int iCountCurrentItems = drawUnitList(false);
                    if (fadeTarget < iCountCurrentItems - 89) {
                        fadeTarget += 10;
                        if (fadeTarget > iCountCurrentItems - 89) {
                            fadeTarget = iCountCurrentItems - 89;
                        }
                        needsRedraw = true;
                    }
                } else if ((MathUtil.isKeyDown(1) || MathUtil.isKeyDown(8)) && activeTab == 0) {
                    if (fadeTarget > 0) {
                        fadeTarget -= 10;
                        if (fadeTarget < 0) {
                            fadeTarget = 0;
                        }
                        needsRedraw = true;
                    }
                } else if (MathUtil.isKeyPressed(19)) {
                    // Back clears busy, so the pause check in gameplay works again after the
                    // return.
                    startFinalLevel();
                    busy = false;
                    subState = 4;
                    nextScreen = 16;
                    Actor.resumeSound(false);
                }
            }
            updateFade(true);
        }
        if (i == 2 && (needsRedraw || fadeTimer2 > 0)) {
            paintScreen();
            drawPanel();
            needsRedraw = false;
        }
    }

    /**
     * The whole screen, in every phase, is handled by handleMenuInput.
     */
    private void initState21(int i) {
        handleMenuInput(i);
    }

    /**
     * Screen run by Renderer: it starts it on entry, translates key codes into Renderer's own
     * codes, and returns to the main menu when Renderer is done.
     */
    private void initState22(int i) {
        if (i == 0) {
            setPendingState(-1, -1, false);
            // Both level channels are stopped before Renderer starts.
            stopLevel(0);
            stopLevel(1);
            Renderer.start(MathUtil.getText(21), 0);
        }
        if (i == 3) {
            Sprite.stopAll();
        }
        if (i == 1) {
            int key = MathUtil.readKey();
            int i2 = 0;
            // Paired key codes map to one Renderer code each; unmapped keys pass 0.
            switch (key) {
                case 1:
                case 8:
                    i2 = 21;
                    break;
                case 2:
                case 14:
                    i2 = 32;
                    break;
                case 3:
                case 10:
                    i2 = 23;
                    break;
                case 4:
                case 12:
                    i2 = 24;
                    break;
                case 5:
                case 11:
                case 18:
                    i2 = 25;
                    break;
                case 19:
                    i2 = 26;
                    break;
            }
            // A true result from handleKey ends the screen and returns to the main menu, where
            // prevScreen 22 plays the entry cue.
            if (Renderer.handleKey(i2)) {
                nextScreen = 6;
                setSelectedIndex(6);
            }
        }
        if (i == 2) {
            Renderer.paint(mg);
        }
    }
    
/*
 * Loads and unloads game resources one numbered step per call and resets the per-level state.
 * processState uses lives to pick a phase: 0 is startup, 1 is loading a level, and 2 or 3 is
 * unloading. Within the phase it runs the step in levelIndex, then moves on until bonusPoints sets
 * finished. A step opens a pack with logPath, and later steps read entries from that pack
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
        for (int i = 0; i < keyDownCount; i++)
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
     * Assigns slot group numbers 0, 1 and 2 to keyLeftCount, keyRightCount and keyUpCount, and allocates
     * 3 groups of 70, 200 and 100 entries. loadLayerTinted passes these numbers to setPalette.
     */
    private static void initSlotGroups() {
        keyDownCount = 0;
        keyLeftCount = 0;
        keyRightCount = (++keyDownCount);
        keyUpCount = (++keyDownCount);
        SpriteSheet.allocSlots(++keyDownCount);
        SpriteSheet.setSlotLength(keyLeftCount, 70);
        SpriteSheet.setSlotLength(keyRightCount, 200);
        SpriteSheet.setSlotLength(keyUpCount, 100);
    }

    /**
     * Applies a queued transition and returns true only when one is pending and loading has
     * finished. If hasHeader is set, it also needs key 11 or key 5 held down. Otherwise it
     * returns false and leaves the transition queued for a later call.
     */
    private static boolean consumeTransition() {
        if (scrollDone && finished) {

            if (hasHeader && (!MathUtil.isKeyDown(11)) && (!MathUtil.isKeyDown(5))) {
                return false;
            }
            setSelectedIndex(nextScreen);
            // Transition 6 also plays sound 8 on channel 0 with the flag false.
            if (nextScreen == 6) {
                boolean flag = false;
                int eventId = 8;
                int spare = 0;
                launchLevel(0, eventId, flag);
            }
            // Clearing both fields stops the same transition from being applied twice.
            scrollDone = false;
            nextScreen = -1;
            return true;
        }
        return false;
    }

    private static void parseSpriteTable(byte[] buffer) {

        int offset = 0;

        // Records may overwrite these -20 values while Actor.create runs; the finds below look up
        // whatever value each one holds afterwards.
        titleY = (yOffsetC = (yOffsetD = -20));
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
        playerUnit = Actor.find(activeTargetId);
        cameraTarget2 = Actor.find(titleY);
        camera2 = Actor.find(yOffsetC);
        bgSprite = Actor.find(yOffsetD);

        fuelB = (fuelA = Actor.lookupType(playerUnit.params[5] % 1000));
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
     * keyed by levelIndex, and the counter is advanced at the end.
     */
    private void processState() {
        if (lives == 0) {
            switch (levelIndex) {
                case 0:
                    // If the record cannot be loaded, the exception is dropped and startup goes on
                    // without it.
                    try {
                        String path = "/" + MathUtil.recordName(saveData[0]);
                        MathUtil.loadRecord(path, 1, 0);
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
        } else if (lives == 1) {
            switch (levelIndex) {
                case 0:
                    // The startup image and menu layer 11 are released before the level loads.
                    // Progress for the level's group is saved before the actors are reset.
                    images[0] = null;
                    loader = new Hud();
                    releaseLayer(11);
                    setBit(findSegment(currentLevel));
                    saveLevel(findSegment(currentLevel));
                    writeSaveData();
                    Actor.reset();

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
                        bestScore = 0;
                    }
                    break;
                case 1: {
                    logPath("/7");
                    int spriteId = labelKinds[currentLevel];
                    World self = this;
                    // Level sheets use bit 1 (flags 2) for variant levels and bit 0 (flags 1)
                    // otherwise. The pack is closed before setVariant, because only readEntry
                    // needs it open.
                    heldItem = loadLayer(spriteId, layoutVariant() > 0 ? 2 : 1, true, false);

                    MathUtil.closePack();
                    heldItem.setVariant(layoutVariant());
                    break;
                }
                case 2:
                    // The level pack stays open for steps 2 to 4, which read its entries 0 to 5 in
                    // order. Step 4 closes it.
                    logPath(labels[currentLevel]);
                    try {
                        screenWidth2 = Screen.screenWidth;
                        screenHeight2 = Screen.screenHeight;
                        camCenterX = (screenWidth2 >> 1 << 8);
                        camCenterY = (screenHeight2 >> 1 << 8);

                        // The viewport, layer origin and cell map must be ready before step 3
                        // parses actors. An exception skips the rest of this step without stopping
                        // the load.
                        Sprite.setViewport(Sizes.width, Sizes.heightMinus12, 12, 12);
                        Sprite.buildLayer(0, MathUtil.readEntry(0), MathUtil.readEntry(1), MathUtil.readEntry(2), heldItem, true, 16, 0, 0);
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
                    Actor.loadSprite(levelIndex - 5);
                    break;
                case 47:
                    MathUtil.closePack();
                    logPath("/9");
                    Actor.loadExtraSprite(levelIndex - 47);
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
                                    Actor.altSprites[i].setEntry(j, MathUtil.readEntry(labelIndex[i] + j));
                        }
                    }
                    MathUtil.closePack();
                    break;
                case 53: {
                    int index = levelIndex - 53;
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
                        MathUtil.loadRecord(path, 1, 2 + currentLevel);
                    } catch (Exception ex) {
                    }
                    flagM = false;
                    // Clearing flagM here means only the level load that follows a resume
                    // keeps checkpoints and slot tables.
                    setState(0);
                    break;
                default:
                    if ((levelIndex > 5) && (levelIndex < 47)) {
                        // Steps 6 to 46 reuse the pack opened in step 5. Steps 48 to 51 reuse pack
                        // "/9" from step 47.
                        Actor.loadSprite(levelIndex - 5);
                    } else if ((levelIndex > 47) && (levelIndex < 52)) {
                        Actor.loadExtraSprite(levelIndex - 47);
                    } else if ((levelIndex > 53) && (levelIndex < 58)) {
                        int index = levelIndex - 53;
                        if ((Actor.extraLoaded[index] != false) && (Actor.blockedTiles2[index] != false)) {}
                    }
                    break;
            }
        } else if ((lives == 2) || (lives == 3)) {
            if (lives == 2) {
                // Only phase 2 clears hasHeader; phase 3 keeps it for consumeTransition.
                hasHeader = false;
            }

            switch (levelIndex) {
                case 0:
                    try {
                        Actor.updateAll();
                    } catch (Exception ex) {
                    }
                    break;
                case 1:
                    Actor.freeArrays();
                    break;
                case 2:
                    // heldItem and layer 0 were built in level load steps 1 and 2.
                    heldItem.release();
                    heldItem = null;

                    Sprite.freeLayer(0);
                    bufferB = null;
                    break;
                case 3:
                    // Drops the level's references, arrays and images so they can be reclaimed
                    // before the next load.
                    pixelBuffer = null;
                    menuI = null;
                    frameSprite = null;
                    backSprite = null;
                    selectionMarker = null;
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
                    activeObject2 = null;
                    cueDigits = null;
                    glowImage = null;
                    bgImage = null;
                    lastError = null;
                    bonusData = null;
                    particleData = null;
                    break;
                case 4:
                    if (lives == 2) {
                        loadMenuLayer();
                    }
                    break;
                case 5:
                    if (lives == 2) {
                        loadMenuLayer();
                    } else {
                        // In phase 3, unloading flows straight into loading the level. Setting -1
                        // lets the increment below land on step 0 of phase 1.
                        lives = 1;
                        levelIndex = -1;
                    }
                    break;
                default:
                    break;
            }
        }
        // The count is not checked against bonusPoints until after the step has run. Once
        // finished is true, levelIndex stays where it is.
        if (!finished) {
            levelIndex += 1;
            frameCounter += 1;
            if (levelIndex >= bonusPoints) {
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
            if ((((lives == 0) && (levelIndex == 2)) || ((lives == 0) && (levelIndex == 8)))
                    || ((lives == 1) && (levelIndex >= 5) && (levelIndex < 52))
                    || (((lives == 2) || (lives == 3)) && (levelIndex == 2))
                    || ((lives == 1) && (levelIndex == 1))) {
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
            // blends one. The palette is blended once per pass.
            int passes = 1;
            if (bits == 3)
                passes = 2;
            else if (bits == 7)
                passes = 3;

            // blend every colour towards its grey value with a slight blue cast
            for (int pass = 0; pass < passes; pass++)
                for (int side = 0; side < 2; side++) {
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
                } else if ((lives == 0) && (levelIndex == 2)) {
                    frame.setPalette(keyLeftCount);
                } else if (((lives == 0) && (levelIndex == 8)) || (((lives == 2) || (lives == 3))
                        && (levelIndex == 2)) || ((lives == 1) && (((levelIndex >= 5)) && (levelIndex < 52)))) {
                    frame.setPalette(keyRightCount);
                } else if ((lives == 1) && (levelIndex == 1)) {
                    frame.setPalette(keyUpCount);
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
            MathUtil.preparePack("/0");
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

        creditAmount = (tier + enemyY[saveData[5]]);

        borderRight = 8;
        borderLeft = 8;
        borderTop = 8;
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
        healthBar = 100;
        healthPhase = 0;
        flashTimer = 0;
        bufferB = new int[2];
        focusSlot = -1;
        climbing = false;
        flagB = false;
        airTime = 0;
        fallTime = 0;
        // Needs sprites[9] from startup step 8. The bar is centred: a 240 wide screen with a 100
        // wide bar gives barX 70.
        barWidth = sprites[9].getFrameWidth(22);
        sprites[9].prepareFrame(22);
        barX = ((Screen.screenWidth - barWidth) / 2);
        for (int i = 0; i < 2; i++) {
            counterA[i] = -1;
            counterB[i] = 0;
            enemyHp[i] = 0;
            enemyBonus[i] = -1;
            enemyDrop[i] = -1;
            enemyActive[i] = false;
            cursorXs[i] = -1;
            ammo[i] = 0;
        }
        dragging = false;
        comboCount2 = 0;
        comboTimer = 0;
        comboLast = -1;
        bossSpawned = false;
        for (int i = 0; i < effectIds.length; i++) {
            effectIds[i] = 0;
            effectDurations[i] = 0;
            effectArgs[i] = 0;
        }
        bonusActive2 = false;
        enemyCount = 0;
        animating = false;
        gridStepA = -1;
        bannerTextId = -1;
        coins = 0;
        gridStepC = 0;
        firstTarget = 0;
        hasKey = false;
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
        selectedLevel = -1;
        glowPixels = null;
        fontLayer = null;
        lastLevel = -1;
        noTargetA = -1;
        nextSelection = -1;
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
        // The check compares the level with enemyType entries picked by animOffsets. A match
        // skips the item table.
        for (int idx = 0; idx < animOffsets.length; idx++)
            if (level == enemyType[animOffsets[idx]]) {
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
                debugMillis = 0L;
                isMainLevel = true;
                break;
            }
        }
        // Only when debugMillis equals the value tested here are the stored seconds at bytes 10–13
        // read back and scaled to milliseconds.
        if ((!isMainLevel) && (debugMillis == -619L)) {
            debugMillis = ((saveData[10] & 0xFF) + ((saveData[11] << 8) & 0xFFFF)
                    + ((saveData[12] << 16) & 0xFFFFFF) + (saveData[13] << 24)) * 1000;
        }
        // Seconds go back little-endian: 3725 seconds (0x0E8D) is stored as 0x8D, 0x0E, 0, 0. The
        // save is then written at once.
        int seconds = (int) (debugMillis / 1000L);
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
        Actor.setState(-1);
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
 * or initItemList. Each copies string ids into itemTypes and then calls setListCursor to place
 * selectedIndex and scrollOffset2. After that, handleNavigation moves the selection and
 * drawItemList or drawLevelList render the visible window of exitY rows. The showMessage,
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
                // In modes 1 and 2 with dirty set, the -2 label shows string 5 instead of 246, and
                // mode 19 shows no -2 label at all.
                if ((gameMode == 2 || gameMode == 1) && dirty) {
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
     * Wraps the text to wrapWidth - 20 and passes it to setText, then copies Frame.textHeight into
     * dialogHeight. The order matters: the height is read only after the wrapped text has been
     * set.
     */
    private static void showMessage(final int type) {
        World.dialogType = 0;
        World.commandId = type;
        World.dialogText = getString(type);
        World.titleText = World.sprites[2].wrapText(World.dialogText, Collidable.wrapWidth - 20);
        World.sprites[2].setText(World.titleText, null);
        World.dialogHeight = Frame.textHeight;
        needsRedraw = true;
    }

    /**
     * Uses fixed strings 41 and 42 with bulletCount 3 and always allows going back. Of the
     * arguments, only selected is stored, in dialogParam.
     */
    private static void showPrompt(final int x, final int y, final int width, final int height, final boolean leftSide, final int selected) {
        World.dialogType = 2;
        canReturn = true;
        World.commandId = 41;
        World.ammoLeft = 42;
        World.dialogText = getString(41);
        World.commandArg = 0;
        World.bulletCount = 3;
        World.dialogParam = selected;
        World.titleText = World.sprites[2].wrapText(World.dialogText, Collidable.wrapWidth - 20);
        World.sprites[2].setText(World.titleText, null);
        World.dialogHeight = Frame.textHeight;
        needsRedraw = true;
    }

    /**
     * Back is allowed only when backEnabled is true. commandArg is always reset to 0.
     */
    private static void showDialog(final int id, final int arg, final boolean backEnabled) {
        World.dialogType = 1;
        canReturn = backEnabled;
        World.commandId = id;
        World.dialogText = getString(id);
        World.commandArg = 0;
        World.titleText = World.sprites[2].wrapText(World.dialogText, Collidable.wrapWidth - 20);
        World.sprites[2].setText(World.titleText, null);
        World.dialogHeight = Frame.textHeight;
        needsRedraw = true;
    }

    /**
     * Copies the list into itemTypes, but when startRowSelect is 0 and saveData[8] is 0 the
     * first entry is dropped. For example, a 5-entry list then gives exitX 4 from list[1..4].
     * Five rows are visible.
     */
    private static void moveSelectStartRow(final int startRowSelect, final int[] list, final int selectedItems) {
        listItems = list;
        exitX = list.length;
        if (startRowSelect == 0 && saveData[8] == 0) {
            --exitX;
            for (int i = 0; i < exitX; ++i) {
                itemTypes[i] = list[i + 1];
            }
        } else {
            for (int i = 0; i < exitX; ++i) {
                itemTypes[i] = list[i];
            }
        }

        setListCursor(startRowSelect, 5);
    }

    /**
     * Takes cursorRow's slice of keyCodes; for example, row 4 gives indices 14 to 16, so exitX
     * is 3. Six rows are visible through savedSelections slot 6 and the window is 5 rows.
     */
    private static void initLevelList() {
        final int[] list = keyCodes;
        pageStart = animOffsets[cursorRow];
        pageEnd = animOffsets[cursorRow] + columnSpans[cursorRow];
        listItems = list;
        exitX = pageEnd - pageStart;
        for (int i = pageStart, j = 0; i < pageEnd; ++i, ++j) {
            itemTypes[j] = list[i];
        }

        setListCursor(6, 5);
        // Keeps the last index in the page whose bit is set, then turns it into a page-relative
        // position to set the scroll before the selection is zeroed.
        for (int i = pageStart; i < pageEnd; i++) {
            if (isBitSet(i))
                selectedIndex = i;
        }

        selectedIndex -= pageStart;
        if (selectedIndex > exitY - 1)
            scrollOffset2 = selectedIndex - (exitY - 1);
        layoutWidth = measureTextHeight(getString(427 + getRowOffset()), listWidth, sprites[1]);
        selectedIndex = 0;
        pulseOffset = 0;
        animFrame = 0;
        needsRedraw = true;
    }

    private static void initItemList() {
        final int[] list = flagIdsA;
        // For example, cursorRow 4 gives pageStart 12 and pageEnd 15, so three flag ids are used.
        pageStart = rowOffsets[cursorRow];
        pageEnd = (cursorRow == rowOffsets.length - 1) ? flagIdsA.length : rowOffsets[cursorRow + 1];
        listItems = list;
        exitX = pageEnd - pageStart;

        for (int i = pageStart, j = 0; i < pageEnd; ++i, ++j) {
            itemTypes[j] = list[i];
        }

        setListCursor(6, 3);
        // The description string is 104 + 2 × (cursorRow × 3 + selectedIndex). For row 2 with
        // selection 1 this is 118, which getString remaps to 166. It is wrapped to 51 pixels.
        layoutWidth = measureTextHeight(getString(104 + ((cursorRow * 3 + selectedIndex) << 1)), 51, sprites[1]);
        pulseOffset = 0;
        animFrame = 0;
        needsRedraw = true;
    }

    /**
     * A negative startRowSelect starts at 0. The scroll is set so the selection sits in the last
     * visible row; for example, exitY 5 with a saved selection of 7 gives scrollOffset2 3, showing
     * rows 3 to 7.
     */
    private static void setListCursor(final int startRowSelect, final int availSize) {
        scrollOffset2 = 0;
        exitY = availSize;
        selectedIndex = (startRowSelect < 0) ? 0 : savedSelections[startRowSelect];
        if (selectedIndex > exitX)
            selectedIndex = 0;
        if (selectedIndex > exitY - 1)
            scrollOffset2 = selectedIndex - (exitY - 1);
    }

    /**
     * From the first matching entry on, each slot takes the value of the slot after it, so one
     * entry is removed and exitX drops by one. Because itemTypes[i + 1] is read, exitX
     * must stay below 20.
     */
    private static void disableListItem(final int type, final boolean selected) {
        boolean shift = false;
        for (int i = 0; i < exitX; ++i) {
            if (itemTypes[i] == type) {
                // the high bit marks an entry as disabled
                itemTypes[i] |= 0x80000000;
                shift = true;
            }
            if (shift)
                itemTypes[i] = itemTypes[i + 1];
        }
        if (shift) {
            --exitX;
            // The selection and scroll are re-clamped after the list shrinks, in the same way as
            // setListCursor.
            if (selectedIndex > exitX)
                selectedIndex = 0;
            if (selectedIndex > exitY - 1)
                scrollOffset2 = selectedIndex - (exitY - 1);
        }
    }

    private static void handleNavigation() {
        int key;
        // Keys 1 and 8 move up and keys 2 and 14 move down. Each move plays the same sound.
        if ((key = pollKey()) == 1 || key == 8) {
            startLevel(1, 36, false);
            // Steps past entries whose high bit is set, so at least one entry must be enabled or
            // this loop never ends.
            do {
                selectedIndex--;
                if (selectedIndex < scrollOffset2)
                    scrollOffset2--;
                if (selectedIndex < 0) {
                    selectedIndex = exitX - 1;
                    // Wrapping to the bottom scrolls so the last page is full: 8 items with 5 rows
                    // gives scroll 3, while 3 items gives 0.
                    scrollOffset2 = 0 > exitX - exitY ? 0 : exitX - exitY; //if size not letting all, scroll
                }
            } while ((itemTypes[selectedIndex] & 0x80000000) == 0x80000000);
            needsRedraw = true;
        }
        if (key == 2 || key == 14) {
            startLevel(1, 36, false);
            do {
                selectedIndex++;
                if (selectedIndex > scrollOffset2 + exitY - 1)
                    scrollOffset2++;
                // Stepping past the last entry returns to the top with no scroll.
                if (selectedIndex == exitX) {
                    selectedIndex = 0;
                    scrollOffset2 = 0;
                }
            } while ((itemTypes[selectedIndex] & 0x80000000) == 0x80000000);
            needsRedraw = true;
        }
    }

    /**
     * elapsedMillis is the fade level from 0 to 300, changed by fadeStep per call. The method
     * returns true only on the call where a fade finishes.
     */
    private static boolean updateFade(final boolean longPressing) {
        // A queued subState starts a fade-out if no fade is running.
        if (subState != 0 && fadeDirection2 == 0) {
            fadeDirection2 = -1;
        }
        if (fadeDirection2 > 0) { // in
            elapsedMillis += fadeStep;
            needsRedraw = true;
            if (elapsedMillis > 300L) {
                elapsedMillis = 300L;
                fadeDirection2 = 0;
                return true;
            }
        } else if (fadeDirection2 < 0) { // out
            elapsedMillis -= fadeStep;
            needsRedraw = true;
            if (elapsedMillis <= 0) {
                elapsedMillis = 0;
                fadeDirection2 = 0;
                if (subState == NEXT_MENU) {
                    setSelectedIndex(nextScreen);
                } else if (subState == CLEAR_L) {
                    setSelectedIndex(4);
                } else if (subState == USE_DAMAGE_L) {
                    flagUp = true;
                    fadeDirection2 = 1;
                } else if (subState == USE_RADAR_L) {
                    flagUp = false;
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
        MathUtil.setColor(textColor);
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
        startY -= ((exitX < exitY ? exitX : exitY) - 1) * 7;
        sprites[4].drawFrame(MathUtil.graphics, 253, screenWidth >> 1, startY - 13, 0, 0, 0);
        // With exitX 0 this loop runs zero times, so the modulo below never divides by zero.
        for (int i = 0; i < (exitX < exitY ? exitX : exitY); ++i) {
            int index;
            if ((index = (i + scrollOffset2) % exitX) >= 0) {
                String item;
                if (listItems != null) {
                    // The high flag bits are masked off before the id is looked up.
                    item = getString(itemTypes[index] & 0x0fffffff);
                } else {
                    item = getString(0) + " " + (index + 1);
                }
                sprites[2].setText(item.toUpperCase(), null);
                int yy = Frame.textHeight;
                // Palette 2 is used for disabled rows, palette 0 with a highlight tile for the
                // selected row, and palette 1 for the rest.
                if ((itemTypes[index] & 0x80000000) == 0x80000000) {
                    sprites[2].setPalette(2);
                } else {
                    if (i + scrollOffset2 == selectedIndex) {
                        sprites[2].setPalette(0);
                        MathUtil.setColor(0xD06872EF); //text bg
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
        // bob by frameTick % 3.
        startY = 97;
        sprites[4].drawFrame(MathUtil.graphics, 180, menuX, 84 - (frameTick % 3), 0, 0, 0);

        for (int i = 0; i < (exitX < exitY ? exitX : exitY); ++i) {
            int offset = 0;
            int index;
            if ((index = (i + scrollOffset2) % exitX) >= 0) {
                String item;
                if (listItems != null) {
                    item = getString(itemTypes[index] & 0x0fffffff);
                } else {
                    item = getString(0) + " " + (index + 1);
                }
                sprites[2].setText(item.toUpperCase(), null);
                int stringWidth = Frame.stringWidth;
                if ((itemTypes[index] & 0x80000000) == 0x80000000) {
                    sprites[2].setPalette(2);
                } else if (i + scrollOffset2 == selectedIndex) {
                    sprites[2].setPalette(1);
                    // The selected-row markers are skipped when animStep is 3 or 6, giving a
                    // blink, and also whenever rtl is set.
                    if ((animStep >= 1 && animStep < 8) && animStep % 3 == 0 || rtl) {
                        //skip it
                    } else {
                        sprites[20].drawFrame(g, 2, 47, startY + 4, 0, 0, 0);
                        sprites[11].drawFrame(g, 19, 0, startY - 5, 0, 0, 0);
                    }
                    offset = 10;
                    cursor.frameId = 14;
                    cursor.posY = startY - 5;
                } else {
                    sprites[2].setPalette(0);
                    if (!rtl) {
                        sprites[11].drawFrame(g, 21, 47, startY + 3, 0, 0, 0);
                    }
                }
                if ((itemTypes[index] & 0x0fffffff) == 31) {
                    // entry 31 scrolls back and forth inside a clipped area
                    int visibleWidth = 58;
                    if (isFirstRunFlag()) {
                        visibleWidth = 113;
                    }
                    if (frameTick % 2 == 0) {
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
                if (Renderer.isActive() && (itemTypes[index] & 0x0fffffff) == 31 && !isFirstRunFlag()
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
        sprites[4].drawFrame(MathUtil.graphics, 179, menuX, startY + 13 + (frameTick % 3), 0, 0, 0);
    }

    private static void drawHeader(final Graphics g) {
        int id = (59 + getRowOffset());
        String item = getString(id);
        // The title is wrapped in the font's inline control markers before drawing. The arrows sit
        // arrowOffset pixels to either side of center.
        item = "\\1" + item + "\\0";
        sprites[1].drawString(g, item, screenCenterX, 88, Graphics.HCENTER | Graphics.BOTTOM, true);
        sprites[20].drawFrame(g, 2, 0, 92, 0, 0, 0);
        sprites[4].drawFrame(MathUtil.graphics, 264, screenCenterX - arrowOffset, 83, 0, 0, 0);
        sprites[4].drawFrame(MathUtil.graphics, 262, screenCenterX + arrowOffset, 83, 0, 0, 0);

        layoutWidth = measureTextHeight(getString(427 + getRowOffset()), listWidth, sprites[2]);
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
            // A trailing '%' ends the scan. A '%' in the second-to-last position reaches charAt
            // past the end, so placeholders must be complete.
            if (offset < 0 || offset == text.length() - 1) {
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
            return MathUtil.loadString(id).toUpperCase();
        return MathUtil.loadString(id);
    }

    /**
     * Returns a height despite the width argument. The text is wrapped, its newlines are counted,
     * and that count is multiplied by the font's line height; two newlines give 3 × (ascent +
     * descent).
     */
    private static int measureTextHeight(final String text, final int maxWidth, final Frame font) {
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
        if (isHeld(key) && System.currentTimeMillis() - lastEventTime >= delay)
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
 * fills only columnSpans, keyCodes and columnOffsets. directionVectors, enemyType and iconY
 * must be assigned before getDirection, getSlotValue and launchLevel run. saveData must exist
 * before any flag accessor is called.
 */

	static
	{

		columnSpans = (new int[] { 
			3, 3, 2, 3, 3, 2, 3
		});
		keyCodes = (new int[] { 
			72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 
			88, 89, 90, 91, 92, 93, 95, 96, 97, 98, 99
		});
		columnOffsets = (new int[] { 
			0, 4, 8, 11, 16, 19, 21
		});

	}


	/** Maps the direction from (i, j) towards (k, l) to one of eight sectors (4 when none matches). */
	public static int getDirection(int i, int j, int k, int l)
	{
		int ai[] = (new int[] {
				i, j
		});
		int ai1[] = (new int[] {
				k, l
		});
		int ai2[] = subtractVectors(ai, ai1);
		normalizeVector(ai2);
		int i1 = dotProduct(directionVectors[4], ai2);
		int j1 = dotProduct(directionVectors[6], ai2);
		int k1 = dotProduct(directionVectors[0], ai2);
		int l1 = dotProduct(directionVectors[2], ai2);
		// When the projection on vector 4 exceeds 237, 4 is returned at once. Otherwise sectors 6,
		// 0 and 2 are tried in that order, then the signs of i1 and j1 pick a diagonal sector. If
		// either i1 or j1 is exactly 0, no diagonal matches and the result also falls through to
		// 4.
		if (i1 <= 237)
		{
			if (j1 > 237)
				return 6;
			if (k1 > 237)
				return 0;
			if (l1 > 237)
				return 2;
			if (i1 > 0 && j1 > 0)
				return 5;
			if (i1 > 0 && j1 < 0)
				return 3;
			if (i1 < 0 && j1 > 0)
				return 7;
			if (i1 < 0 && j1 < 0)
				return 1;
		}
		return 4;
	}

	public static final void scaleVector(int i, int ai[])
	{
		// 8.8 fixed-point scale, so i = 128 halves each component. The arithmetic shift rounds
		// down: -41 * 128 >> 8 gives -21.
		ai[0] = i * ai[0] >> 8;
		ai[1] = i * ai[1] >> 8;
	}

	public static boolean lineIntersectsRect(int ai[], int i, int j, int k, int l)
	{
		int ai1[] = (new int[] {
				ai[0], ai[1], ai[2], ai[3]
		});
		// Rectangle is left, top, right, bottom. Quick reject when both endpoints lie beyond the
		// same edge.
		if (i < ai1[0] && k < ai1[0] || i > ai1[2] && k > ai1[2] || j < ai1[1] && l < ai1[1] || j > ai1[3] && l > ai1[3])
			return false;
		// Corners are shifted so the segment starts at the origin; each cross product below then
		// gives the side of one corner.
		ai1[0] -= i;
		ai1[1] -= j;
		ai1[2] -= i;
		ai1[3] -= j;
		int i1 = k - i;
		int j1 = l - j;
		// the line misses the rectangle when all four corners lie on the same side of it
		int k1 = i1 * -ai1[1] + j1 * ai1[0];
		int l1 = (new int[] {
				i1 * -ai1[3] + j1 * ai1[0]
		})[0];
		int i2 = i1 * -ai1[1] + j1 * ai1[2];
		int j2 = i1 * -ai1[3] + j1 * ai1[2];
		// A corner giving exactly 0 lies on the line and counts as a hit.
		return k1 < 0 && l1 < 0 && i2 < 0 && j2 < 0 || k1 > 0 && l1 > 0 && i2 > 0 && j2 > 0 ? false : true;
	}

	/** Bresenham line from (i, j) to (k, l), returned as an array of points. */
	public static int[][] computeLinePoints(int i, int j, int k, int l)
	{
		boolean flag = false;
		int i1 = k - i;
		int j1 = l - j;
		int ai[][];
		// The shallow branch steps x; negative runs are swapped and flagged so the points are
		// written back to front, keeping the order from (i, j) to (k, l).
		if (Math.abs(j1) < Math.abs(i1))
		{
			int k1;
			if (i1 < 0)
			{
				k1 = i;
				i = k;
				k = k1;
				k1 = j;
				j = l;
				l = k1;
				i1 = -i1;
				j1 = -j1;
				flag = true;
			}
			int l1;
			if (j1 < 0)
				l1 = -1;
			else
				l1 = 1;
			int i2 = 0;
			int k3 = Math.abs(j1);
			int l3 = i1 >> 1;
			int k4 = i;
			int i5 = j;
			// The array holds |d|+1 points. The loop fills |d| of them and the endpoint is written
			// after it. For (0,0) to (4,2) the result is (0,0),(1,0),(2,1),(3,1),(4,2).
			ai = (new int[i1 + 1][2]);
			for (int k5 = 0; k5 < i1; k5++)
			{
				if (flag)
				{
					ai[i1 - k5][0] = k4;
					ai[i1 - k5][1] = i5;
				}
				else
				{
					ai[k5][0] = k4;
					ai[k5][1] = i5;
				}
				k4++;
				i2 += k3;
				if (i2 > l3)
				{
					i2 -= i1;
					i5 += l1;
				}
			}

		}
		else
		{
			int i3;
			if (j1 < 0)
			{
				i3 = i;
				i = k;
				k = i3;
				i3 = j;
				j = l;
				l = i3;
				i1 = -i1;
				j1 = -j1;
				flag = true;
			}
			int j2;
			if (i1 < 0)
				j2 = -1;
			else
				j2 = 1;
			int j3 = 0;
			int i4 = Math.abs(i1);
			int j4 = j1 >> 1;
			int j5 = i;
			int l5 = j;
			// A zero-length line lands here with a one-entry array holding just (k, l).
			ai = (new int[j1 + 1][2]);
			for (int i6 = 0; i6 < j1; i6++)
			{
				if (flag)
				{
					ai[j1 - i6][0] = j5;
					ai[j1 - i6][1] = l5;
				}
				else
				{
					ai[i6][0] = j5;
					ai[i6][1] = l5;
				}
				l5++;
				j3 += i4;
				if (j3 > j4)
				{
					j3 -= j1;
					j5 += j2;
				}
			}

		}
		// In the swapped case ai[0] is still empty, and k, l now hold the caller's start point.
		if (flag)
		{
			ai[0][0] = k;
			ai[0][1] = l;
		}
		else
		{
			ai[ai.length - 1][0] = k;
			ai[ai.length - 1][1] = l;
		}
		return ai;
	}

	/** Formats milliseconds as minutes:seconds. */
	private static String formatTime(long l)
	{
		String s = "";
		// For example, 125000 ms gives 2 minutes and 5 seconds, shown as "2:05". Anything over 999
		// minutes is capped.
		long l1 = l / 1000L;
		long l2 = l1 / 60L;
		if (l2 > 999L)
			return ">999:00";
		s = s + l2;
		s = s + ":";
		long l3 = l1 % 60L;
		if (l3 < 10L)
			s = s + "0";
		s = s + l3;
		return s;
	}

	/** Formats a number with thousands separators once it has five or more digits. */
	private static String formatNumber(long l)
	{
		boolean flag = l < 0L;
		String s = String.valueOf(Math.abs(l));
		String s1;
		if (s.length() < 5)
		{
			s1 = s;
		}
		else
		{
			s1 = "";
			for (int i = s.length(); i > 0; i -= 3)
			{
				// The separator is a dot when dirLeft is 0, otherwise a comma when
				// commaSeparator is 0, otherwise a space.
				String s2 = " ";
				if (dirLeft == 0)
					s2 = ".";
				else
				if (commaSeparator == 0)
					s2 = ",";
				if (s.length() >= 5)
				{
					if (i != s.length())
						s1 = s2 + s1;
					// Groups of three are taken from the right. With dots, 1234567 becomes
					// "1.234.567", while 1234 stays unchanged because of the five-digit rule.
					s1 = s.substring(i - 3 >= 0 ? i - 3 : 0, i) + s1;
				}
			}

		}
		if (flag)
			s1 = "- " + s1;
		return s1;
	}

	private static void drawTile(int i, int j, int k, int l)
	{
		MathUtil.fillArea(MathUtil.screenGraphics, i, j, k, l);
	}

	private static void fillTiles(int i, int j, int k, int l)
	{
		int i1 = sprites[5].getFrameWidth(12);
		int j1 = sprites[5].getFrameHeight(12);
		// Tiles start at the origin and step by the frame size, so the last row and column may
		// overhang k and l.
		for (int k1 = 0; k1 < k; k1 += i1)
		{
			for (int l1 = 0; l1 < l; l1 += j1)
				sprites[5].drawFrame(MathUtil.screenGraphics, 12, k1, l1, 0, 0, 0);

		}

	}

	private static int remapCharCode(int i, int j)
	{
		// Only the last three digits are matched. A hit returns the mapped code without the
		// thousands part: for i == 3, 1120 gives 481. Unmatched codes come back unchanged.
		int k = j % 1000;
		if (i <= 2)
		{
			if (k >= 122 && k <= 127)
				return (k + 469) - 122;
			if (k >= 138 && k <= 140)
				return (k + 475) - 138;
		} else
		if (i == 3)
		{
			if (k >= 117 && k <= 124)
				return (k + 478) - 117;
			if (k >= 137 && k <= 139)
				return (k + 486) - 137;
		}
		return j;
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

	private static void setSaveByte(int i, int j)
	{
		saveData[i] = (byte)j;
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
			byte byte0 = saveData[6];
			initSaveData();
			saveData[6] = byte0;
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

	private static boolean isBitSet(int i)
	{
		if ((readUnlockMask() & 1 << i) != 0)
			return true;
		else
			return false;
	}

	private static void setBit(int i)
	{
		if (!isBitSet(i))
		{
			int j = readUnlockMask();
			j |= 1 << i;
			// Written back low byte first, matching readUnlockMask.
			saveData[14] = (byte)j;
			saveData[15] = (byte)(j >> 8);
			saveData[16] = (byte)(j >> 16);
			saveData[17] = (byte)(j >> 24);
		}
	}

	private static int findFreeSlot()
	{
		int i = 0;
		// Advances while the bit is set or the id is special, up to keyCodes.length, then steps
		// back to the nearest non-special id. With bits 0..2 set and no special ids, it stops at 3
		// and returns 2.
		for (; i < keyCodes.length && (isBitSet(i) || isSpecialId(i)); i++);
		do
			i--;
		while (isSpecialId(i));
		return i;
	}

	private static int getSlotValue()
	{
		int i = findFreeSlot();
		int j = i;
		// The threshold stored for that slot is converted by findThresholdIndex.
		return findThresholdIndex(enemyType[j]);
	}

	private static void saveLevel(int i)
	{
		saveData[8] = (byte)i;
		writeSaveData();
	}

	/** Little-endian int stored in save bytes 21..24. */
	private static int readScoreRecord()
	{
		return (saveData[21] & 255) + (saveData[22] << 8 & 0xffff) + (saveData[23] << 16 & 0xffffff) + (saveData[24] << 24);
	}

	private static void setFirstRunFlag()
	{
		// Persists immediately, unlike setSoundEnabled and setMusicFlag, which change only the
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

	private void drawText(int i, int j, String s, int k, int l, int i1)
	{
		sprites[i].selectPalette(j);
		sprites[i].drawString(MathUtil.screenGraphics, s, k, l, i1, true);
	}

	private static void drawStatusText(int i, int j, int k, int l, int i1)
	{
		sprites[1].selectPalette(0);
		// Draws only the characters from charIndex to textLineCount, using the precomputed
		// line breaks.
		sprites[1].drawStringRange(MathUtil.screenGraphics, currentText, charWidths, k, l, charIndex, textLineCount, i1, -1);
	}

	/** Draws a thick line into the scrolling background buffer, wrapping around its edges. */
	static void drawWrappedLine(int i, int j, int k, int l, int i1, int j1)
	{
		Graphics g = Sprite.bufferGraphics[0][0];
		Image image = Sprite.bufferImages[0][0];
		int k1 = image.getWidth();
		int l1 = image.getHeight();
		// Inputs are 8.8 fixed point. The scroll is snapped to multiples of 12, and i3, j3 give
		// the ring-buffer origin.
		int i2 = (Sprite.scrollPositions[0][12] / 12) * 12;
		int j2 = (Sprite.getScrollY(0) / 12) * 12;
		int k2 = (i >> 8) - i2;
		int l2 = (j >> 8) - j2;
		int i3 = i2 % k1;
		int j3 = j2 % l1;
		// With a 120-wide buffer and scroll x 30, i2 and i3 are both 24, so world pixel 130 lands
		// at column 130. That is beyond k1 - i3 = 96, so it is redrawn at column 10 in the wrapped
		// strip.
		k2 += i3;
		l2 += j3;
		int k3 = k2 + ((k - i) >> 8);
		int l3 = l2 + ((l - j) >> 8);
		g.setColor(j1);
		g.setClip(i3, j3, k1 - i3, l1 - j3);
		// Three passes offset by (0,0), (1,0) and (2,1) thicken the line.
		for (int i4 = 0; i4 < 3; i4++)
			g.drawLine(k2 + i4, l2 + i4 / 2, k3 + i4, l3 + i4 / 2);

		if (k2 > k1 - i3 || k3 > k1 - i3)
		{
			g.setClip(0, j3, i3, l1 - j3);
			for (int j4 = 0; j4 < 3; j4++)
				g.drawLine(k2 + j4 - k1, l2 + j4 / 2, k3 + j4 - k1, l3 + j4 / 2);

			if (l2 > l1 - j3 || l3 > l1 - j3)
			{
				g.setClip(0, 0, i3, j3);
				for (int k4 = 0; k4 < 3; k4++)
					g.drawLine(k2 + k4 - k1, (l2 + k4 / 2) - l1, k3 + k4 - k1, (l3 + k4 / 2) - l1);

			}
		}
		if (l2 > l1 - j3 || l3 > l1 - j3)
		{
			g.setClip(i3, 0, k1 - i3, j3);
			for (int l4 = 0; l4 < 3; l4++)
				g.drawLine(k2 + l4, (l2 + l4 / 2) - l1, k3 + l4, (l3 + l4 / 2) - l1);

		}
		// The full clip is restored for later users of the shared buffer graphics.
		g.setClip(0, 0, k1, l1);
	}

	/** Draws an anti-aliased line with fading alpha into a pixel buffer of width i. */
	private static void drawGradientLine(int ai[], int i, int j, int k, int l, int i1, int j1, int k1, int l1)
	{
		int i2 = l - j;
		int j2 = i1;
		if(i2 < 0) {i2 = -i2;}
		if(j2 < 0) {j2 = -j2;}
		if(i2 > j2)
		{
			// When the run is reversed, the ends are swapped and the other axis is reset to run
			// from i1 to 0, with alpha forced to fade from 240 to 48.
			if(l < j)
			{
				int k2 = j;
				j = l;
				l = k2;
				k = i1;
				i1 = 0;
				k1 = 240;
				l1 = 48;
			}
			int j3 = l - j;
			int l3 = i1 - k;
			// Position and alpha are interpolated in 16.16. Alpha 240 to 48 over 4 steps gives
			// 240, 192, 144, 96.
			int i4 = j3 != 0 ? (l3 << 16) / j3 : 0;
			int k4 = (k << 16) + i4;
			int i5 = j;
			int k5 = i4;
			int i6 = 0;
			int k6 = k1 << 16;
			if(j3 != 0)
				i6 = ((l1 - k1) << 16) / j3;
			int ai5[] = Frame.blendPixels;
			for(int l5 = i5; l5 < l; l5++)
			{
				int i7 = k4 >> 16;
				int j7 = k4 & 65535;
				// The fraction splits alpha between two neighbouring pixels. A quarter fraction at
				// alpha 240 gives 180 and 60, ORed onto RGB j1.
				ai5[0] = (((65536 - j7) >> 8) * k6 & 0xff000000) | j1;
				ai5[1] = ((j7 >> 8) * k6 & 0xff000000) | j1;
				// Only the upper end is bounds-checked.
				if(i * i7 + l5 < ai.length)
					ai[i * i7 + l5] = ai5[0];
				if(i * (i7 + 1) + l5 < ai.length)
					ai[i * (i7 + 1) + l5] = ai5[1];
				k4 += k5;
				k6 += i6;
			}
		} else
		{
			if(i1 < 0)
			{
				int l2 = j;
				j = l;
				l = l2;
				k = i1;
				i1 = 0;
				k1 = 240;
				l1 = 48;
			}
			int k3 = l - j;
			int i4 = i1 - k;
			int j4 = i4 != 0 ? (k3 << 16) / i4 : 0;
			int l4 = (j << 16) + j4;
			int j5 = k;
			int l5 = j4;
			int j6 = 0;
			int l6 = k1 << 16;
			if(i4 != 0)
				j6 = ((l1 - k1) << 16) / i4;
			int ai6[] = Frame.blendPixels;
			for(int i6 = j5; i6 < i1; i6++)
			{
				int j7 = l4 >> 16;
				int k7 = l4 & 65535;
				ai6[0] = (((65536 - k7) >> 8) * l6 & 0xff000000) | j1;
				ai6[1] = ((k7 >> 8) * l6 & 0xff000000) | j1;
				if(i * i6 + j7 < ai.length)
					ai[i * i6 + j7] = ai6[0];
				if(i * i6 + j7 + 1 < ai.length)
					ai[i * i6 + j7 + 1] = ai6[1];
				l4 += l5;
				l6 += j6;
			}
		}
	}

	private static void setSoundEnabled(boolean flag)
	{
		saveData[1] = (byte)(flag ? 1 : 0);
	}

	private static boolean isSoundEnabled()
	{
		return saveData[1] == 1;
	}

	static void startLevel(int i, int j, boolean flag)
	{
		launchLevel(i, j, flag);
	}

	static void launchLevel(int i, int j, boolean flag)
	{
		if(j < 0)
			return;
		try
		{
			// Track j replaces the current one when nothing is playing or when both tracks are at
			// or below iconY[8]. Only such tracks update lastLevel.
			if(isSoundEnabled() && (!Sprite.isPlaying(0) || lastLevel <= iconY[8] && j <= iconY[8]))
			{
				Sprite.stopAll();
				Sprite.play(0, j, 1, 100, j != -1 ? 0 : 10);
				if(j <= iconY[8])
					lastLevel = j;
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	static void stopLevel(int i)
	{
		if(isSoundEnabled())
			Sprite.stop(0);
		// The pending sound is cleared even when sound is off.
		noTargetA = -1;
	}

	private static void startIntroLevel()
	{
		launchLevel(1, 36, false);
	}

	private static void startBonusLevel()
	{
		launchLevel(2, 28, false);
	}

	private static void startFinalLevel()
	{
		launchLevel(1, 38, false);
	}

	private static void setMusicFlag(boolean flag)
	{
		saveData[3] = (byte)(flag ? 1 : 0);
	}

	private static boolean isMusicFlagSet()
	{
		return saveData[3] == 1;
	}

	static void playMusicCue(int i)
	{
		try
		{
			// Argument i is ignored; cue 300 starts only while save byte 3 is 1.
			if(isMusicFlagSet())
				MathUtil.startCue(300);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}
}
