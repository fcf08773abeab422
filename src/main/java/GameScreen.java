/*
 * Holds, almost entirely in static fields, the shared state of one game canvas: counters and
 * timers, menu, dialog and prompt layout, cinematic event tables, combat, race, scoring and result
 * figures, and fixed lookup tables of ids and offsets. The only behaviour here is setNextState,
 * which stores a requested state and raises a pending flag for later code to read. Because the
 * fields are static, every GameScreen instance reads and writes the same copy; repaintPending is
 * the one per-instance field. The Image import types the background, HUD, overlay and score images
 * and the icon array.
 */
import javax.microedition.lcdui.Image;

/**
 * Declared final, so no subclass can extend it; apart from repaintPending, its state belongs to
 * the class rather than to any one instance.
 */
public final class GameScreen extends GameCanvas {
    /**
     * Static int fields default to 0 in Java, so counters like this one start at zero without an
     * initializer; the explicit zeros further down change nothing.
     */
    private static int frameCounter;

    private static int alarmLevel;
    /**
     * Written only by setNextState in this code, and always together with raising hasPendingStart.
     */
    private static int nextState;
    private static boolean hasPendingStart;
    private static boolean cinematicStopped;
    public static int blinkTick;
    private static int elapsedTime;

    /**
     * Explicitly set to 0, the same value Java gives a static int with no initializer.
     */
    private static int inputHold = 0;
    private static int phase;
    private static int loadStep;
    private static int progress;
    private static int progressMax;
    private static int loadPhase;
    private static int loadDelay;
    private static boolean cinematicPaused;
    private static boolean cinematicReset;

    private static boolean cheatFlagS, drawScene;
    private static boolean clearBackground;
    private static String loadingHint;
    private static String currentResourcePath;

    public static int checkpointX, checkpointY;
    public static int checkpointCamX, checkpointCamY;
    private static int copChaseTarget;
    /**
     * Both start at -1 instead of the default 0, so they differ from 0 and from any non-negative
     * value until first assigned.
     */
    private static int messageTop = -1, messageBottom = -1;
    private static boolean debugLogging = false;
    private static boolean active = false;

    private static boolean exitRequested = false;
    private static int blinkCount;
    private static int cooldownFlag;

    private static String debugText;
    private static int commandFlag;
    private static boolean dialogOpen;
    private static int lastMeasure;
    private static int itemCount;
    private static int firstOptionKey;
    private static int menuCursor;
    /**
     * Seven slots, all 0 at start, so valid indexes run from 0 to 6.
     */
    private static int[] menuPageStarts = new int[7];
    private static int[] activeMenu;
    /**
     * Twenty zeroed slots, indexed 0 to 19.
     */
    private static int[] cinematicSlots = new int[20];
    private static int selectedIndex;
    private static int scrollOffset, listSize, itemCount2, loadMode;

    /**
     * Nine ids; 34, 35 and 39 also appear in menuItemsB, so the two lists overlap rather than
     * split the ids between them.
     */
    private static int[] menuItemsA = new int[]{
        52, 29, 58, 33, 31, 34, 35, 37, 39
    };
    /**
     * Ten multiples of three, so entry i equals 3 * i; index 4 gives 12 and the last entry, index
     * 9, gives 27.
     */
    private static int[] rowOffsets = new int[]{
        0, 3, 6, 9, 12, 15, 18, 21, 24, 27
    };
    /**
     * Thirty odd values from 103 to 161 in steps of two, so entry i is 103 + 2 * i; index 5 gives
     * 113 and index 29 gives 161.
     */
    private static int[] frameIds = new int[]{
        103, 105, 107, 109, 111, 113, 115, 117, 119, 121,
        123, 125, 127, 129, 131, 133, 135, 137, 139, 141,
        143, 145, 147, 149, 151, 153, 155, 157, 159, 161
    };
    /**
     * Ten ascending offsets whose gaps are mostly 3 and 2; read as starts, consecutive entries
     * bound a run, so index 2 (4) to index 3 (7) spans three positions. The final entry, 22, has
     * no following bound in the table.
     */
    private static int[] columnOffsets = new int[]{
        0, 3, 4, 7, 9, 12, 14, 17, 19, 22
    };
    /**
     * Twenty-seven ascending values from 72 to 99 with 94 absent, so up to index 21 an entry is 72
     * + i and from index 22 it is 73 + i; index 21 gives 93 and index 22 gives 95.
     */
    private static int[] keyCodes = new int[]{72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 95, 96, 97, 98, 99};
    /**
     * Same length as columnOffsets and also ascending, but with some wider gaps: index 2 (4) to
     * index 3 (8) spans four positions, and index 3 to index 4 (11) spans three.
     */
    private static int[] inventoryStarts = new int[]{
        0, 3, 4, 8, 11, 14, 16, 19, 21, 24
    };
    /**
     * Five ids; 34, 35 and 39 are shared with menuItemsA.
     */
    private static int[] menuItemsB = new int[]{53, 34, 35, 28, 39};
    private static int[] bonusStages = new int[]{18, 19};
    private static int[] extraIds = new int[]{13, 20, 46};
    // Eight direction vectors in 8.8 fixed point (181 ~ 256 / sqrt(2))
    private static int[][] directionVectors = new int[][]{
        {-256, 0}, {-181, -181}, {0, -256}, {181, -181},
        {256, 0}, {181, 181}, {0, 256}, {-181, 181}
    };

    /**
     * The three grouping modes take the distinct values 0, 1 and 2, so any two of them compare
     * unequal.
     */
    private static int groupModeNone = 0;
    private static int useCommaGrouping = 1;
    private static int useDotGrouping = 2;
    /**
     * Starts at -1 rather than 0, so it differs from type 0 until its first assignment.
     */
    private static int lastSoundType = -1;
    private static long lastSoundTime;
    private static int lastSoundId;
    private static long lastPlayTime;
    /**
     * Likewise starts at -1, so it differs from id 0 until its first assignment.
     */
    private static int currentSoundId = -1;

    /**
     * Seven consecutive ids from 189 to 195, with entry i being 189 + i; itemIds continues at 196,
     * so the two ranges meet without overlap.
     */
    private static int[] weaponIds = new int[]{
        189, 190, 191, 192, 193, 194, 195
    };
    /**
     * Ten consecutive ids from 196 to 205, with entry i being 196 + i; together with weaponIds
     * they cover 189 to 205 with no gaps.
     */
    private static int[] itemIds = new int[]{
        196, 197, 198, 199, 200, 201, 202, 203, 204, 205
    };

    static {
        // Local tables that are built but never used
        int[] pair = {6, 7};
        // Characters cycled by each numeric key for text entry
        char[][] keypadChars = {{'0'}, {'_', '1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
                {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
                {'W', 'X', 'Y', 'Z', '9'}};
    }

    /**
     * Starts at -1, so it differs from every key code of 0 or above until first assigned.
     */
    private static int lastKey = -1;
    private static int cinematicCount;
    /**
     * Both arrays have no initializer and stay null until assigned; indexing one before then
     * throws NullPointerException, and the same holds for the other event arrays below.
     */
    private static short[] cinematicIds;
    private static byte[] cinematicLengths;
    private static int cinematicCount3;
    /**
     * Each short holds a value from -32768 to 32767, so an offset above 32767 cannot be stored
     * here.
     */
    private static short[] eventOffsets;
    /**
     * Java bytes are signed, so a stored value above 127 reads back as negative unless it is
     * masked with 0xFF.
     */
    private static byte[] cinematicData;
    private static boolean[] eventActive2;
    private static int[] eventTarget;
    private static byte[] eventType;
    private static byte[] eventFlags;
    private static int[] eventStart;
    private static int[] eventEnd;
    private static int[] eventDuration;
    private static int[] deltaX;
    private static int[] deltaY;
    /**
     * Like the other arrays here, each Actor array is null until allocated, and each element is
     * null until assigned.
     */
    private static Actor[] eventActors;
    private static Actor[] eventSecondaryActors;

    private static int optionIndex;
    private static int hudOffset;
    private static boolean cameraLocked;
    private static Actor focusActor;
    private static Actor targetActor;
    private static boolean showDebugA;
    private static boolean showDebugB;
    public static int cameraOffsetX, cameraOffsetY;
    public static int crosshairX, crosshairY, aimStage;

    /**
     * Public and starting at 3 rather than 0, so code outside this class can read or reset it.
     */
    public static int cooldownTimer = 3;

    public static Actor currentTutorial = null;
    public static int cursorX = 0;
    public static int cursorY;

    public static int statusId = -1;
    public static int statusTimer = 0;
    public static Actor spareActor = null;

    /**
     * A public three-element array, so its contents are shared with any caller that writes into
     * it.
     */
    public static int[] tempInts2 = new int[3];
    public static int gunBattleTime;
    public static int cinematicId;
    public static boolean hudVisible = false;
    public static int flashFrames = 0;


    /** Per-cell terrain flags: [cellX][cellY]. */
    public static byte[][] tileFlags = null;

    /** Flat pathfinder grid, one byte per cell. */
    private static byte[] pathGrid = null;

    /**
     * Built once at class load, so a single PathFinder serves every instance.
     */
    private static PathFinder pathFinder = new PathFinder();

    public static int mapPixelWidth = 0;
    public static int frameMs = 0;
    private static boolean showDebugA2 = false;
    private static boolean showDebugB2 = false;

    public static boolean pendingSave = false;

    public static boolean cheatActive = false;

    public static boolean alertFlash = false;

    public static boolean infoOn = false;

    public static long[] timestamps;

    public static int cameraOffsetX2;

    public static int cameraOffsetY2;

    private static int aimX = 0;
    private static int aimY = 0;
    private static int hitType = 0;
    /**
     * Ten rows of four ints, all zero at start; the nested new allocates every row, so no row is
     * null.
     */
    private static int[][] hitBoxes = new int[10][4];
    /**
     * Sixteen rows of three ints, also fully allocated; sparks below has the same shape.
     */
    private static int[][] particles = new int[16][3];
    private static int[][] sparks = new int[16][3];

    private static boolean eventActive = true;

    private static int shakeOffsetX;
    private static int shakeOffsetY;
    private static int shakeTimer;
    private static int shakeStrength;
    private static boolean shaking;
    private static long shakeStartTime;
    private static int hitCount;
    private static int hitCountMax;
    static int focusEntityId;
    private static int gold;
    static int staminaBar;
    private static int ammoPercent;
    private static int frameCounter2;
    private static int[] pathX;
    private static int[] pathY;
    private static Image backgroundImage;
    private static Image hudImage;
    private static Image overlayImage;
    private static int[] dissolveBuffer;
    private static int pickTileX = -1;
    private static int pickTileY = -1;
    private static Actor pickedActor = null;
    private static Actor hoveredActor = null;
    public static Actor playerActor = null;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int scrollSpeed = 0;
    /**
     * fadeLevel starts at -10 and fadeStep at 1, so ten steps of one bring it to 0.
     */
    private static int fadeLevel = -10;
    private static int fadeStep = 1;
    private static int fadeTarget = -1;
    private static boolean fadingIn = false;
    private static boolean fadingOut = false;
    private static int panStartX = 0;
    private static int panStartY = 0;
    private static int panEndX = 0;
    private static int panEndY = 0;
    private static int panTimer = 0;
    private static Animation panAnimation = null;
    /**
     * Both zoom axes start at 256, the same length as the axis vectors in directionVectors.
     */
    private static int zoomX = 256;
    private static int zoomY = 256;
    private static int dragStartX = -1;
    private static int dragStartY = -1;
    private static int dragX = 0;
    private static int dragY = 0;
    private static int[] dragPath = null;
    private static int dragPathLength = 0;
    /**
     * Three percentages in descending order; at index 1 a value of 200 would scale to 200 * 90 /
     * 100 = 180. Only the reference is final, so the elements themselves can still be changed.
     */
    private static final int[] difficultyPercents = new int[]{100, 90, 70};
    /**
     * 512 ints, allocated once at class load and all zero at start.
     */
    private static int[] lineBuffer = new int[512];
    private static boolean lineBufferReady = false;
    /**
     * The slot indexes all start at -1, below every index of the eight-entry arrays slotActors and
     * slotAnimations.
     */
    private static int selectedSlot = -1;
    private static int previousSlot = -1;
    private static int hoverSlot = -1;
    private static int dragSlot = -1;
    private static int dropSlot = -1;
    private static int swapSlot = -1;
    private static int lockedSlot = -1;
    private static Actor slotActor = null;
    public static Actor weaponActor = null;
    public static Actor armorActor = null;
    private static int scoreValue = 0;
    private static int scoreTarget = 0;
    private static int bonusValue = 0;
    private static int bonusTarget = 0;
    private static int timeBonus = 0;
    private static int damageBonus = 0;
    private static int totalScore = 0;
    private static int displayedScore = 0;
    private static int scoreStep = 0;
    private static int scoreTimer = 0;
    /**
     * Three descending limits; index 0 gives 15 and index 2 gives 10.
     */
    private static int[] timeLimits = new int[]{15, 12, 10};
    private static Image scoreImage;
    private static int[] scoreDigits;
    private static int rankIndex = -1;
    private static int rankTimer = 0;
    private static int rankFrame = 0;
    /**
     * Package-private, so other classes in the same package can read and write it directly.
     */
    static int[] levelScores;
    static int levelIndex;
    static int levelCount;
    private static int[] unlockedLevels;
    private static boolean levelsLoaded = false;
    private static int chaseTimer = 0;
    private static int chaseDistance = 0;
    private static int chaseTarget = -1;
    private static boolean chaseActive = false;
    /**
     * All thirteen fighter arrays have length 2, so an index of 0 or 1 addresses matching entries
     * across them; fighterBlocking starts all false and the int arrays all 0.
     */
    private static int[] fighterX = new int[2];
    private static int[] fighterY = new int[2];
    private static int[] fighterHealth = new int[2];
    private static int[] fighterMaxHealth = new int[2];
    private static int[] fighterState = new int[2];
    private static boolean[] fighterBlocking = new boolean[2];
    private static int[] fighterFrame = new int[2];
    private static int[] fighterTimer = new int[2];
    private static int[] fighterAttack = new int[2];
    private static int[] fighterCombo = new int[2];
    private static int[] fighterDamage = new int[2];
    private static int[] fighterSpeed = new int[2];
    private static int[] fighterDirection = new int[2];

    /**
     * Three ascending values, 100, 150 and 200; tierIndex starts at 0, which selects 100.
     */
    private static final int[] tierValues = {100, 150, 200};
    private static int tierIndex = 0;
    private static int[] tierScores;
    private static boolean tierReached;
    public static boolean highScoreSet;
    private static int questionIndex;
    private static int answerIndex;
    private static int suspectIndex;
    public static int suspectCount;
    private static int pressure;
    private static int pressureTimer = 0;
    /**
     * Six entries each; questionTexts and reactionTexts hold the same sequence 12, 12, 13, 13, 9,
     * 9, while responseTexts holds 12, 13, 9 twice.
     */
    private static int[] questionTexts = new int[]{12, 12, 13, 13, 9, 9};
    private static int questionCursor = 0;
    private static int[] answerTexts = new int[]{7, 9, 11, 8, 10, 12};
    public static boolean interrogationDone = false;
    private static boolean suspectLying = false;
    private static boolean suspectBroken = false;
    private static int answerCursor = 0;
    private static int[] responseTexts = new int[]{12, 13, 9, 12, 13, 9};
    private static int responseCursor = 0;
    private static int[] reactionTexts = new int[]{12, 12, 13, 13, 9, 9};
    /**
     * rewardAmounts and rewardRanks line up by index: index 0 pairs 1000 with 2 and index 2 pairs
     * 2000 with 0, so a larger amount goes with a smaller rank value.
     */
    private static int[] rewardAmounts = new int[]{1000, 1500, 2000};
    private static int[] rewardRanks = new int[]{2, 1, 0};
    /**
     * Twenty-seven ascending values from 0 to 28 with 5 and 10 absent; entries 5 to 8 are i + 1
     * and entries from index 9 on are i + 2, so index 9 gives 11 and index 26 gives 28.
     */
    private static int[] storyChapters = new int[]{0, 1, 2, 3, 4, 6, 7, 8, 9, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28};
    public static boolean storylineMode;
    private static Image[] iconImages;
    public static SpriteSheet[] sprites;
    private static SpriteSheet cursorSprite;
    private static byte[] saveData = null;

    private static String mainCopLabel;
    private static int labelX;
    private static int labelY;
    private static long labelTime;
    private static boolean labelVisible;
    public static int ammoCount;
    private static int ammoTimer;
    public static int clipSize;
    private static long reloadTime;
    public static int healthPoints;
    public static int maxHealth;
    public static int armorPoints;
    public static int money;
    public static int lives;
    public static int kills = 0;
    public static Actor enemyActor;
    public static Actor partnerActor;
    public static Actor vehicleActor;
    /**
     * statusAlpha, poisonAlpha, flashAlpha and damageAlpha all start at -20 rather than 0.
     */
    public static int statusAlpha = -20;
    public static boolean vehicleMode;
    public static int vehicleSpeed;
    public static Actor projectileActor;
    public static int poisonAlpha = -20;
    private static Actor effectActor;
    public static int flashAlpha = -20;
    private static int effectFrame = 0;
    private static int effectTimer = 0;
    private static int effectType = 0;
    public static int effectCount = 0;
    private static int effectSpeed = 1;
    public static int damageAlpha = -20;
    private static int damageX = 0;
    private static int damageY = 0;
    private static int damageValue;
    private static boolean damageShown;
    private static int popupX;
    private static int popupY;
    public static int popupValue;
    private static int popupTimer;
    private static int popupType;
    public static int comboCount;
    private static int comboTimer;
    public static int maxCombo;
    private static int comboBonus;
    public static boolean comboActive;
    public static int missionId;
    private static String missionTitle = null;
    private static int missionTimer;
    public static int missionState;
    private static byte[] missionData;
    private static int[] missionGoals;
    private static boolean missionFailed;
    private static boolean missionComplete;
    private static boolean missionStarted;
    private static int briefingPage;
    private static int briefingLine;
    private static int briefingScroll;
    private static int briefingLines;
    private static String dialogText = null;
    private static short[] dialogWidths = null;
    private static int dialogLine;
    private static String menuTitle = null;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuSelection;
    private static boolean menuVisible;
    private static int menuScroll;
    private static int menuItems;
    private static int menuTimer;
    public static Actor menuActor;
    private static Animation arrowUpAnimation;
    private static Animation arrowDownAnimation;
    private static Animation arrowLeftAnimation;
    private static Animation arrowRightAnimation;
    private static boolean arrowsVisible;
    private static boolean arrowsBlink;
    private static int arrowTimer;
    private static int arrowOffset;
    private static int arrowFrame;
    private static Animation selectAnimation;
    private static Animation backAnimation;
    private static Actor cursor;
    private static int cursorFrame;
    private static Animation cursorAnimation;
    private static Animation hoverAnimation;
    private static String hoverEntity;
    private static int hoverTimer;
    private static String promptText;
    private static int promptX;
    private static int promptY;
    private static int promptTimer;
    private static long promptStartTime;
    private static long promptEndTime;
    private static int promptState;
    /**
     * Eight Actor slots and eight Animation slots, all null at start and indexed 0 to 7.
     */
    private static Actor[] slotActors = new Actor[8];
    private static Animation[] slotAnimations = new Animation[8];
    private static int[][] dialogChoices = null;
    private static int choiceIndex = 0;
    private static int choiceScroll = 0;
    private static int choiceCount = 0;
    private static int choiceTimer = 0;
    private static int choiceResult = 0;
    private static int[] promptLineIndex = null;
    private static int promptLineCount = 0;
    private static String speakerName = null;
    private static Actor menuPanel = null;
    private static Animation speakerAnimation = null;
    private static Animation portraitAnimation = null;
    private static short[] speakerWidths;
    private static String choiceText = null;
    private static short[][] choiceWidths = null;
    private static short[] lineWidths = null;
    private static int lineCount;
    private static int[][] menuOptions = null;
    private static int menuState = 0;
    private static int menuDepth = 0;
    private static Animation menuFrameAnimation = null;
    private static Animation menuItemAnimation = null;
    private static Animation menuTitleAnimation = null;
    private static Animation menuBackAnimation = null;
    private static int menuAnimFrame = 0;
    public static int menuResult = 0;
    private static int menuDelay = 0;
    private static boolean menuOpening = false;
    private static boolean menuClosing = false;
    private static int menuTransition = 0;
    public static int pendingMenu = -1;
    private static Animation interrogationAnimation;
    private static Animation idleAnimation = null;
    /**
     * Six Animation slots here and five in animations below, all null until assigned.
     */
    private static Animation[] interrogationAnimations = new Animation[6];
    public static Animation[] animations = new Animation[5];
    public static int animationIndex;
    public static int animationCount;

    /**
     * Twenty-nine suffixes from "/12" to "/40", so entry i is "/" followed by i + 12; index 0
     * gives "/12" and index 28 gives "/40".
     */
    private static String[] pathSuffixes = new String[]{
        "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19", "/20", "/21", "/22", "/23", "/24", "/25", "/26", "/27", "/28", "/29", "/30", "/31", "/32", "/33", "/34", "/35", "/36", "/37", "/38", "/39", "/40"
    };
    /**
     * Six ascending indices, the last four consecutive from 33 to 36.
     */
    private static int[] skipIndices = new int[]{0, 25, 33, 34, 35, 36};
    /**
     * Twenty-nine values between 0 and 5, the same length as pathSuffixes, so any index from 0 to
     * 28 is in range for both.
     */
    private static int[] cmdTable = new int[]{2, 0, 1, 2, 2, 3, 2, 4, 2, 1, 2, 2, 5, 2, 2, 3, 2, 4, 2, 5, 2, 2, 0, 1, 0, 5, 2, 0, 1};

    /**
     * The only instance field, so each GameScreen object has its own copy, while needsRedraw below
     * is shared by all instances.
     */
    private boolean repaintPending;
    private static boolean needsRedraw = false;

    private static int battleStep = 0;
    private static int battleTimer;
    private static int battleRound;
    private static int battlePhase;
    private static int playerAttack;
    private static int playerDefense;
    private static int enemyAttack;
    private static int enemyDefense;
    private static int playerDamage;
    private static int enemyDamage;
    private static int battleResult;
    private static int battleFrame;
    private static int battleDelay;
    private static Animation battleAnimation;
    private static int battleAnimFrame;
    private static int[] playerMoves;
    private static int[] enemyMoves;
    private static int raceTime;
    private static int racePosition;
    private static int raceLap;
    private static int raceSpeed;
    private static int raceDistance;
    private static int raceTarget;
    private static int raceOffset;
    private static int raceBest;
    private static int raceStart;
    private static int raceEnd;
    private static boolean raceStarted;
    private static boolean raceFinished;
    private static int resultScore;
    private static int resultTime;
    private static int resultBonus;
    private static int resultRank;
    private static int resultKills;
    private static int resultShots;
    private static int resultHits;
    private static int resultAccuracy;
    private static int resultMoney;
    private static int resultStars;
    private static int resultPage;
    private static int resultLine;
    private static int resultTimer;
    private static int resultFrame;
    private static int resultX;
    private static int resultY;
    private static int resultState;
    public static Animation resultAnimation = null;

    private static int bannerTimer = 0;

    /**
     * effectX, effectTimers and effectY all have five entries, so one index from 0 to 4 is in
     * range for all three.
     */
    private static int[] effectX = new int[5];

    private static int[] effectTimers = new int[5];

    private static int[] effectY = new int[5];

    private static boolean initialized2b = false;

    private static int[] scratchBuffer = null;

    private static int frameDuration;
    private static byte inputMode;

    private static boolean waitingConfirm = false;
    private static Exception lastErrorEx = null;


    /**
     * Stores the requested state and raises hasPendingStart without switching anything itself. If
     * it is called twice before anything reads them, only the second state is kept, because
     * nextState is overwritten and the flag is simply set true again.
     */
    private static void setNextState(int state) {
        nextState = state;
        // The flag is raised after nextState is written, so within one thread any code that sees
        // the flag set also sees the new value.
        hasPendingStart = true;
    }


};
