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
import javax.microedition.lcdui.Image;

/**
 * Declared final, so no class can extend it; it inherits from MathUtil and can be used as a
 * Constants, Screen, Fractions or Collidable. Only the field active belongs to each instance.
 * Every other field exists once per class, so a value written through any instance or static call
 * is seen by all.
 */
public final class World extends MathUtil implements Constants, Screen, Fractions, Collidable
{
    private static int prevScreen;
    /**
     * Starts at 0 by Java default, as does pendingState; setSelectedIndex writes pendingState but
     * never this field.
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
    private static int elapsedTime;
    private static int fadeTimer2;
    private static int lives;
    private static int levelIndex;
    private static int frameCounter;
    private static int bonusPoints;
    private static int comboCount;
    private static int nextScreen;
    private static boolean scrollDone;
    private static boolean finished;
    private static boolean hasHeader;
    private static boolean fireHeld;
    private static boolean clearBackground;
    private static String headerText;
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
    private static int lastKey;
    private static int bottomMessageId;
    private static boolean menuVisible;
    private static boolean flagUp;
    private static boolean actionPending;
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
     */
    private static int[] savedSelections;
    private static int[] listItems;
    private static int[] itemTypes;
    private static int selectedIndex;
    private static int scrollOffset2;
    private static int exitX;
    private static int exitY;
    private static int subState;
    private static int[] cueCodes;
    private static int[] rowOffsets;
    private static int[] flagIdsA;
    private static int[] animOffsets;
    private static int[] columnSpans;
    private static int[] specialIds;
    private static int[] keyCodes;
    private static int[] columnOffsets;
    private static int[] bonusIds;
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
    private static boolean debugOverlay;
    private static boolean debugGrid;
    public static boolean debugInfo;
    public static boolean debugLog;
    public static boolean alertActive;
    public static boolean debugNoClip;
    public static int mapOriginX;
    public static int fadeLevel;
    public static int lastDirection;
    private static int activeTab;
    private static int fadeTarget;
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
    private static boolean keysEnabled;
    private static int combo1Index2;
    private static int[] attackSlots;
    private static int combo3Index;
    private static int[] combo3;
    private static int[] slotHudHeight;
    private static int[] enemyY;
    private static int[] enemyType;
    public static boolean busy;
    /**
     * Image and Sprite arrays that start null; nothing here sizes them.
     */
    private static Image[] images;
    public static Sprite[] sprites;
    private static Sprite heldItem;
    private static byte[] decodedNibbles;
    private static String titleText;
    private static int scriptPos;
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
    private static int[] labelIndex;
    private static int[] labelKinds;
    /**
     * The only instance field in the class; it starts false for each new World, independently of
     * every static flag.
     */
    private boolean active;
    private static boolean needsRedraw;
    private static int animStep;
    private static int layoutWidth;
    private static int pulseOffset;
    private static int animFrame;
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
}
