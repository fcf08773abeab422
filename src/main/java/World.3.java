/*
 * Loads and unloads game resources one numbered step per call and resets the per-level state.
 * processState uses lastFlag to pick a phase: 0 is startup, 1 is loading a level, and 2 or 3 is
 * unloading. Within the phase it runs the step in currentState, then moves on until maxState sets
 * loadFinished. A step opens a pack with logPath, and later steps read entries from that pack
 * until one closes it, so steps within a phase must keep their order. loadLayerTinted builds each
 * sheet, and the phase, step, open pack and level decide its palette group and grey blending. Once
 * level assets exist, resetLevelState and loadLevelData reset counters and restore item and timer
 * data from the saveData bytes.
 */
import javax.microedition.lcdui.Image;

// Game world: step-by-step loading and unloading of resources and the reset of per-level state.
public final class World extends MathUtil implements Sizes, Screen, Fractions, Collidable {
    /**
     * When this is 2, loadLayerTinted keeps the caller's keepA and keepB flags in every step and
     * never switches to a palette group.
     */
    private static int loadMode;
    private static boolean loadFlag;
    /**
     * Phase selector for processState: 0 runs the startup steps, 1 the level load, 2 and 3 the
     * unload steps. Step 5 of phase 3 switches it to 1.
     */
    private static int lastFlag;
    /**
     * Step index within the current phase. processState adds one after each call until it reaches
     * maxState.
     */
    private static int currentState;
    private static int loadCounter;
    private static int maxState;
    private static int pendingTransition;
    private static boolean transitionPending;
    /**
     * Set by processState once currentState reaches maxState. consumeTransition does nothing while
     * this is false.
     */
    private static boolean loadFinished;
    private static boolean waitForKey;
    /**
     * Path of the pack most recently opened through logPath. loadLayerTinted compares it to decide
     * whether to blend colours.
     */
    private static String currentPath;
    private static int gameState = 0;
    private static int introState = 0;
    private static int menuState = 0;
    private static int levelStateCount = 0;
    public static int checkpointX;
    public static int checkpointY;
    public static int checkpointId;
    public static int checkpointZone;
    private static int checkpointState;
    private static int bottomMessageId = -1;
    private static int lastKey = -1;
    private static boolean menuVisible = false;
    /**
     * Indices into stageLevels, not level numbers. Levels found this way get no item table from
     * saveData in loadLevelData.
     */
    private static int[] stageIndices = {0, 4, 7, 9, 14, 17, 19};
    /**
     * Levels whose stored timer restarts at zero in loadLevelData.
     */
    private static int[] untimedLevels = {0, 4, 8, 11, 16, 19, 21};
    static int lastLevel;
    private static int noTargetA;
    private static int noTargetB;
    public static int creditAmount;
    public static int health;
    public static int maxHealth;
    public static int shownHealth;
    public static int hurtTimer;
    public static int creditAmount2;
    public static Actor focusActor;
    public static Actor cueMotor;
    public static int[] counters;
    public static int killCount;
    public static boolean bossSpawned;
    public static int bonusCount;
    private static byte[] cellFlags;
    private static Hud loader;
    private static int[][] itemTable;
    private static int[][] objectiveSlots;
    private static int[][] armySlots;
    private static int[] savedData;
    private static int activeSlot;
    private static boolean dragging;
    private static boolean holding;
    private static int barOffset;
    private static int barTimer;
    private static int barWidth;
    private static int barX;
    private static Sprite overlaySprite;
    private static int[] cueDigits;
    private static Image glowImage;
    private static Image bgImage;
    private static int[] highlightCells;
    private static int[] bonusData;
    private static int[] particleData;
    private static boolean messageShown;
    private static int messageTimer;
    private static int messageLine;
    private static int messageId;
    private static boolean messageBlocking;
    private static int[] counterA;
    private static int[] counterB;
    private static int[] enemyHp;
    private static int[] enemyBonus;
    private static int[] enemyDrop;
    private static boolean[] enemyActive;
    private static int[] cursorXs;
    private static int[] ammo;
    private static boolean endTriggered;
    public static boolean endReached;
    private static int targetIndex;
    private static int targetFlags;
    private static int targetTimer;
    public static int targetCount;
    private static int targetType;
    private static int[] rankThresholds;
    private static int[] rewardTable;
    private static int[] difficultyBonus;
    private static int[] stageLevels;
    private static Image[] images;
    public static SpriteSheet[] sprites;
    private static SpriteSheet heldItem;
    /**
     * Holds the nibbles of the level's entry 3, two per input byte, high nibble first.
     */
    private static byte[] decodedNibbles;
    private static long debugMillis;
    public static int speedFactor;
    public static int screenWidth2;
    public static int screenHeight2;
    /**
     * Screen centre in fixed point with 8 fraction bits. For example, a width of 240 gives 120 <<
     * 8 = 30720.
     */
    public static int camCenterX;
    public static int camCenterY;
    public static int currentLevel;
    public static Actor camera;
    public static Actor playerUnit;
    public static Actor markerActor;
    public static int titleY;
    public static boolean introDone;
    public static int hintTimer;
    public static Actor leaderActor;
    public static int yOffsetC;
    private static Actor bgSprite;
    public static int yOffsetD;
    private static int savedScore;
    private static int savedTime;
    private static int comboTimer;
    public static int comboCount;
    private static int comboMultiplier;
    public static int scrollY;
    private static int bestCombo;
    private static int credits;
    private static boolean paused;
    public static int rating;
    public static int eventCount;
    public static int savedProgress;
    public static int activeTargetId;
    /**
     * Save bytes as this code reads them: byte 0 picks the record name, byte 5 indexes
     * difficultyBonus, bytes 10–13 hold the timer in seconds little-endian, and each level's
     * 50-byte item table starts at byte 39.
     */
    private static byte[] saveData;
    private static int[] bufferB;
    public static Actor cursorSprite;
    private static Actor hoverUnit;
    private static int blinkTimer;
    private static Sprite selectedPanel;
    private static String message;
    private static Actor[] spriteSlots;
    private static Sprite[] layerSlots;
    private static Actor backSprite;
    private static Sprite menuPanel;
    private static Sprite menuBackground;
    private static boolean hintShown;
    public static int selectedLevel;
    private static Sprite activePanel;
    private static Sprite[] iconMarkers;
    public static Sprite[] auxLayers;
    public static int fuel;
    public static int fuelUsed;
    private static String[] levelPaths;
    private static int[] entryMap;
    /**
     * Start entry of each extra sprite's block in pack "/10", or -1 when unused. The block for
     * index i ends at the next entry that is not -1.
     */
    private static int[] labelIndex;
    private static int[] levelSpriteIds;
    private static int cursorRow;
    private static int elapsedTicks;
    public static Sprite bgLayer;
    private static int[] enemyHealth;
    private static int[] enemyY;
    private static int[] enemyType;
    private static boolean resumeGame;
    private static int[] iconY;
    private static int iconIndex;
    private static byte iconState;
    private static Exception lastError;

    /**
     * Each key packs two values: the bits above 10 and the low 10 bits. For example, key 3077
     * gives clearSlot(3, 5). The key is read before its slot is set to -1, and the reference is
     * dropped after its slot is cleared.
     */
    private static void clearSlotRefs() {
        for (int i = 0; i < levelStateCount; i++)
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
     * Assigns slot group numbers 0, 1 and 2 to gameState, introState and menuState, and allocates
     * 3 groups of 70, 200 and 100 entries. loadLayerTinted passes these numbers to setPalette.
     */
    private static void initSlotGroups() {
        levelStateCount = 0;
        gameState = 0;
        introState = (++levelStateCount);
        menuState = (++levelStateCount);
        SpriteSheet.allocSlots(++levelStateCount);
        SpriteSheet.setSlotLength(gameState, 70);
        SpriteSheet.setSlotLength(introState, 200);
        SpriteSheet.setSlotLength(menuState, 100);
    }

    /**
     * Applies a queued transition and returns true only when one is pending and loading has
     * finished. If waitForKey is set, it also needs key 11 or key 5 held down. Otherwise it
     * returns false and leaves the transition queued for a later call.
     */
    private static boolean consumeTransition() {
        if (transitionPending && loadFinished) {

            if (waitForKey && (!MathUtil.isKeyDown(11)) && (!MathUtil.isKeyDown(5))) {
                return false;
            }
            setSelectedIndex(pendingTransition);
            // Transition 6 also fires event 8 with the flag false.
            if (pendingTransition == 6) {
                boolean flag = false;
                int eventId = 8;
                int spare = 0;
                triggerEvent(0, eventId, flag);
            }
            // Clearing both fields stops the same transition from being applied twice.
            transitionPending = false;
            pendingTransition = -1;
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
        markerActor = Actor.find(titleY);
        leaderActor = Actor.find(yOffsetC);
        bgSprite = Actor.find(yOffsetD);

        credits = (bestCombo = Actor.lookupType(playerUnit.params[5] % 1000));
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
     * keyed by currentState, and the counter is advanced at the end.
     */
    private void processState() {
        if (lastFlag == 0) {
            switch (currentState) {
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
                    // Entries of iconY that are not assigned stay 0. iconState -1 means no icon is
                    // active yet.
                    Renderer.init(GloftCOPS.parser, GloftCOPS.instance, Screen.screenWidth, Screen.screenHeight);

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
                    iconIndex = 0;
                    iconState = -1;
                    break;
                default:
                    break;
            }
        } else if (lastFlag == 1) {
            switch (currentState) {
                case 0:
                    // The startup image and menu layer 11 are released before the level loads.
                    // Progress for the level's group is saved before the actors are reset.
                    images[0] = null;
                    loader = new Hud();
                    releaseLayer(11);
                    setBit(levelGroup(currentLevel));
                    saveLevel(levelGroup(currentLevel));
                    writeSaveData();
                    Actor.reset();

                    Actor.i = 0;
                    Actor.j = 0;
                    Actor.k = 0;

                    // A fresh start clears the checkpoint to -1 and zeroes saved progress, score
                    // and time. A resumed game keeps them.
                    if (!resumeGame) {
                        checkpointY = -1;
                        checkpointX = -1;
                        checkpointZone = -1;
                        checkpointId = -1;
                        checkpointState = -1;
                        savedProgress = 0;
                        savedScore = 0;
                        savedTime = 0;
                    }
                    break;
                case 1: {
                    logPath("/7");
                    int spriteId = levelSpriteIds[currentLevel];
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
                    loadLevelScript(MathUtil.readEntry(5));
                    MathUtil.closePack();
                    break;
                case 5:
                    logPath("/8");
                    // Pack "/8" stays open through steps 5 to 46, loading sprites 0 to 41. Step 47
                    // closes it.
                    Actor.loadSprite(currentState - 5);
                    break;
                case 47:
                    MathUtil.closePack();
                    logPath("/9");
                    Actor.loadExtraSprite(currentState - 47);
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
                    int index = currentState - 53;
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
                    resumeGame = false;
                    // Clearing resumeGame here means only the level load that follows a resume
                    // keeps checkpoints and slot tables.
                    setState(0);
                    break;
                default:
                    if ((currentState > 5) && (currentState < 47)) {
                        // Steps 6 to 46 reuse the pack opened in step 5. Steps 48 to 51 reuse pack
                        // "/9" from step 47.
                        Actor.loadSprite(currentState - 5);
                    } else if ((currentState > 47) && (currentState < 52)) {
                        Actor.loadExtraSprite(currentState - 47);
                    } else if ((currentState > 53) && (currentState < 58)) {
                        int index = currentState - 53;
                        if ((Actor.extraLoaded[index] != false) && (Actor.blockedTiles2[index] != false)) {}
                    }
                    break;
            }
        } else if ((lastFlag == 2) || (lastFlag == 3)) {
            if (lastFlag == 2) {
                // Only phase 2 clears waitForKey; phase 3 keeps it for consumeTransition.
                waitForKey = false;
            }

            switch (currentState) {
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
                    savedData = null;
                    menuPanel = null;
                    menuBackground = null;
                    backSprite = null;
                    activePanel = null;
                    cursorSprite = null;
                    cellFlags = null;
                    camera = null;
                    loader = null;
                    hoverUnit = null;
                    message = null;

                    blinkTimer = 0;

                    for (int i = 0; i < spriteSlots.length; i++) {
                        spriteSlots[i] = null;
                        layerSlots[i] = null;
                    }
                    for (int i = 0; i < iconMarkers.length; i++) {
                        iconMarkers[i] = null;
                    }
                    for (int i = 0; i < auxLayers.length; i++) {
                        auxLayers[i] = null;
                    }
                    bgLayer = null;
                    overlaySprite = null;
                    cueDigits = null;
                    glowImage = null;
                    bgImage = null;
                    lastError = null;
                    bonusData = null;
                    particleData = null;
                    break;
                case 4:
                    if (lastFlag == 2) {
                        loadMenuLayer();
                    }
                    break;
                case 5:
                    if (lastFlag == 2) {
                        loadMenuLayer();
                    } else {
                        // In phase 3, unloading flows straight into loading the level. Setting -1
                        // lets the increment below land on step 0 of phase 1.
                        lastFlag = 1;
                        currentState = -1;
                    }
                    break;
                default:
                    break;
            }
        }
        // The count is not checked against maxState until after the step has run. Once
        // loadFinished is true, currentState stays where it is.
        if (!loadFinished) {
            currentState += 1;
            loadCounter += 1;
            if (currentState >= maxState) {
                loadFinished = true;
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

        // Unless loadMode is 2, the steps named here ignore keepA and keepB and put the sheet into
        // a palette group instead. Those steps are startup steps 2 and 8, level steps 1 and 5 to
        // 51, and unload step 2.
        if (loadMode != 2) {
            if ((((lastFlag == 0) && (currentState == 2)) || ((lastFlag == 0) && (currentState == 8)))
                    || ((lastFlag == 1) && (currentState >= 5) && (currentState < 52))
                    || (((lastFlag == 2) || (lastFlag == 3)) && (currentState == 2))
                    || ((lastFlag == 1) && (currentState == 1))) {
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
                } else if ((lastFlag == 0) && (currentState == 2)) {
                    frame.setPalette(gameState);
                } else if (((lastFlag == 0) && (currentState == 8)) || (((lastFlag == 2) || (lastFlag == 3))
                        && (currentState == 2)) || ((lastFlag == 1) && (((currentState >= 5)) && (currentState < 52)))) {
                    frame.setPalette(introState);
                } else if ((lastFlag == 1) && (currentState == 1)) {
                    frame.setPalette(menuState);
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
            // Reserves 42 sprite slots and loads from "/3" only the indices whose entryMap value
            // is not -1. An exception stops the loop, leaving later entries unloaded.
            MathUtil.preparePack("/0");
            Sprite.reserveSlots(42);
            Sprite.setLimit(100);

            for (int i = 0; i < 42; i++) {
                boolean prepare = (i != -1) && (entryMap[i] != -1);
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

        creditAmount = (tier + difficultyBonus[saveData[5]]);

        shownHealth = 8;
        maxHealth = 8;
        health = 8;
        hurtTimer = -1;
        creditAmount2 = 3;
        focusActor = null;

        Actor.releaseState();
        cueMotor = null;
        for (int i = 0; i < 3; i++) {
            counters[i] = 0;
        }
        elapsedTicks = 0;
        killCount = 0;
        bossSpawned = false;
        fuel = 100;
        fuelUsed = 0;
        bonusCount = 0;
        bufferB = new int[2];
        activeSlot = -1;
        dragging = false;
        holding = false;
        barOffset = 0;
        barTimer = 0;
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
        messageShown = false;
        messageTimer = 0;
        messageLine = 0;
        messageId = -1;
        messageBlocking = false;
        for (int i = 0; i < enemyHealth.length; i++) {
            enemyHealth[i] = 0;
            enemyY[i] = 0;
            enemyType[i] = 0;
        }
        paused = false;
        eventCount = 0;
        hintShown = false;
        targetIndex = -1;
        targetType = -1;
        targetCount = 0;
        targetTimer = 0;
        targetFlags = 0;
        endTriggered = false;
        endReached = false;
        scrollY = -20;
        speedFactor = 1;
        comboTimer = 0;
        comboCount = 0;
        comboMultiplier = 1;
        introDone = false;
        hintTimer = 15;
        // When the leader finds a target, slot 5 is armed with that target's state; otherwise slot
        // 4 is used. In both cases the camera starts at three quarters height and mid-screen, in
        // 8.8 fixed point, with no pending vertical move.
        if (leaderActor != null) {
            if ((Actor.target = leaderActor.findTarget()) != null) {
                leaderActor.params[2] = 9;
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
        highlightCells = null;
        selectedPanel = null;
        lastLevel = -1;
        noTargetA = -1;
        noTargetB = -1;
        // cursorRow is recomputed from the level each time, so a restart puts it back at the same
        // row.
        cursorRow = findThresholdIndex(currentLevel);
        Actor.frozen = false;
    }

    private static void loadLevelData() {
        clearPending();
        // A resumed game keeps its objective and army slots, while a fresh start marks every field
        // -1.
        if (!resumeGame) {
            for (int i = 0; i < objectiveSlots.length; i++) {
                objectiveSlots[i][0] = -1;
                objectiveSlots[i][1] = -1;
                objectiveSlots[i][2] = -1;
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
        // The check compares the level with stageLevels entries picked by stageIndices. A match
        // skips the item table.
        for (int idx = 0; idx < stageIndices.length; idx++)
            if (level == stageLevels[stageIndices[idx]]) {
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
        rating = 100;

        boolean isMainLevel = false;
        // Untimed levels set the timer to zero, so the value written back below is 0.
        for (int i = 0; i < untimedLevels.length; i++) {
            if (currentLevel == untimedLevels[i]) {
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
        resetHud();
    }

    /**
     * Stores gate as bottomMessageId, target as lastKey and flag as menuVisible. Nothing else
     * happens until other code reads them.
     */
    private static void setPendingState(int target, int gate, boolean flag) {
        bottomMessageId = gate;
        lastKey = target;
        menuVisible = flag;
    }

}
