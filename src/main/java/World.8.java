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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the whole world is a single shared state reached through the class
 * and never through instances. Several fields are public because other classes read or write them
 * directly, for example focusActor, controlledId and lockCount.
 */
public final class World extends MathUtil implements GameConstants, ScreenSize, WorldConstants, Collidable {
    private static boolean pauseRequested;
    public static int selectedIndex;
    private static int transitionStyle;
    private static int nextScreen;
    private static boolean titleVisible;
    private static String levelTitle;
    public static int savedLeaderX;
    public static int savedLeaderY;
    public static int savedPartnerX;
    public static int savedPartnerY;
    private static boolean textScreenActive = false;
    private static int textScreenMode;
    /**
     * Fixed table that no member shown here reads; its values are not explained by this code.
     */
    private static int[] resourceIds = {52, 29, 58, 33, 31, 34, 35, 37, 39};
    private static int[] sectionStarts = {0, 4, 8, 11, 16, 19, 21};
    private static int groupCount;
    /**
     * Slot groups are stored back to back: a group's slots begin at the sum of the sizes of all
     * groups before it, and groupIds and groupSizes share the same index.
     */
    private static short[] groupIds;
    /**
     * Byte per group, so one group can cover at most 127 slots before the value turns negative.
     */
    private static byte[] groupSizes;
    private static boolean[] slotEnabled;
    /**
     * Per-slot bit flags; command 102 clears the bit with value 2 for every slot in a group.
     */
    private static byte[] slotFlags;
    private static int groupSize;
    private static int groupStart;
    private static boolean hudHidden;
    private static Actor cameraTarget;
    private static boolean mapVisible;
    private static boolean soundMuted;
    /**
     * Raised by command 161 when a flag with value 257 or 258 is added; command 203 only jumps
     * once it reaches 3.
     */
    public static int collectedKeys;
    public static Actor focusActor;
    public static int focusTimer;
    public static int entryFacing;
    public static int entryPoint;
    private static boolean inputLocked;
    /**
     * Rows of four ints: item id, a value given by the script, then two values that start at zero.
     * Command 114 writes these rows into saveData.
     */
    private static int[][] itemSlots;
    private static int[][] objectiveSlots;
    private static int[][] flagSlots;
    private static boolean scrollPending;
    private static int resumeDelay;
    /**
     * Value and script id held for a later step: 131, 164 and 199 set them, 206 stores counter 0
     * here, and 207 writes the value back to counter 0 and jumps to the script.
     */
    static int pendingValue;
    private static int overlayValueA;
    static int pendingScript;
    private static int overlayMode;
    private static int overlayValueB;
    private static Image scratchImage;
    private static int[] overlayPixels;
    private static int tipIndex;
    private static boolean tipsDisabled;
    private static boolean counterActive;
    private static int counterLimit;
    private static int counterValue;
    private static int counterScript;
    private static boolean altControls;
    /**
     * Parallel arrays indexed by counter number; commands 171 and 206 use entry 0, and
     * isCounterAtTarget uses entry 1.
     */
    private static int[] counterTypes;
    private static int[] counterTargets;
    private static int[] counterValues;
    private static boolean[] counterVisible;
    private static int choiceIndex;
    private static boolean focusShowsText;
    public static boolean focusActive;
    private static int focusMode;
    private static int focusArg;
    private static int focusActorId;
    public static int focusDuration;
    private static int focusTextId;
    /**
     * Sheet 1 is used for text wrapping, fitting and character widths, and sheet 4 for the dialog
     * arrow, the pointer, the objective markers and the overlay frames.
     */
    public static SpriteSheet[] sheets;
    public static int state;
    private static int pendingState;
    public static int returnState;
    public static int viewWidth;
    public static int viewHeight;
    public static int level;
    public static Actor camera;
    public static Actor controlled;
    public static Actor leader;
    public static boolean specialMode;
    public static int alertLevel;
    /**
     * leader and partner are read without null checks by commands 173, 178, 180, 190, 191 and 192,
     * so scripts must only issue those once both exist.
     */
    public static Actor partner;
    private static Actor switchActor;
    private static int retryCount;
    private static int timerValue;
    private static int timerScript;
    private static int controlledNameId;
    private static int previousNameId;
    private static int switchTimer;
    private static boolean switching;
    private static int switchOffsetX;
    private static int switchOffsetY;
    public static int switchProgress;
    /**
     * Command 188 only uses an item while this is zero or less.
     */
    public static int lockCount;
    private static String switchName;
    private static int previousControlledId;
    public static int controlledId;
    /**
     * Persistent bytes. Commands 104, 105 and 138 read them sign-extended, so a stored 200 reads
     * back as -56, and 112 writes only the low 8 bits of any value.
     */
    private static byte[] saveData;
    /**
     * Script variables. Command 138 stores values after a byte cast, so 300 becomes 44 and 200
     * becomes -56, even though the array holds ints.
     */
    private static int[] variables;
    /**
     * Result of the comparison commands; 107 to 110 branch on it and 104, 105, 112 and 138 can
     * read it as 0 or 1.
     */
    private static boolean condition;
    private static boolean abortOnFalse;
    private static boolean chainAnd;
    private static int leftOperand;
    private static int rightOperand;
    private static int dialogPosition;
    private static int dialogBreak;
    private static String dialogText;
    /**
     * Character offsets where wrapped dialog lines end, copied from the result of wrapText.
     */
    private static short[] dialogBreaks;
    private static int dialogLinesVisible;
    private static String speakerName;
    private static int speakerSheet;
    private static int speakerVariant;
    private static int speakerType;
    private static int speakerExtra;
    private static int dialogOffsetY;
    private static boolean dialogAltPosition;
    private static int targetTimeLimit;
    private static int targetScript;
    private static int targetFailScript;
    public static Actor trackedTarget;
    private static SpriteInstance pointerSprite;
    private static Actor pointedActor;
    private static int pointerTimer;
    private static String pointerText;
    private static int pointerTextWidth;
    private static int pointerScroll;
    private static int pointerBoxLeft;
    private static int pointerBoxRight;
    private static long pointerStartTime;
    private static long pointerElapsed;
    private static int pointerDuration;
    /**
     * Fixed-size table of marked actors with a parallel array of marker sprites; a null entry is a
     * free slot.
     */
    private static Actor[] subObjectives;
    private static SpriteInstance[] subObjectiveMarkers;
    /**
     * Dual use: rows of two ints (text id, value) for the menu built by 123 and 124, or a 3 by 4
     * table for the choice built by 179 and 181.
     */
    private static int[][] menuEntries;
    private static int menuSelection;
    private static int menuEntryCount;
    private static String menuTitle;
    private static Actor menuSpeaker;
    private static SpriteInstance menuPortrait;
    private static int[][] listEntries;
    private static int listEntryCount;
    private static int listSelection;
    /**
     * Counted by command 129 for each captured actor; command 130 only enters state 9 when it is
     * above zero.
     */
    public static int capturedCount;
    private static int captureTimer;
    private static boolean resumePending;
    private static boolean resumed;
    private static int resumeState;
    private static SpriteInstance speakerPortrait;
    private static SpriteInstance dialogArrow;
    private static SpriteInstance[] choiceIcons;
    private static int levelSlot;
    private static int requiredProgress;
    private static int hudOffset;
    /**
     * Parallel arrays of on-screen notices; an id of zero or less marks a free slot.
     */
    private static int[] noticeIds;
    private static int[] noticeDurations;
    private static int[] noticeColors;
    private static boolean replayingLevel;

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
                    gotoScript(arg2);
                    return;
                }
                if (arg1 == 1) {
                    callScript(arg2, false);
                    return;
                }
                if (arg1 == 2) {
                    callScript(arg2, true);
                    return;
                }
                break;
            case 101:
                {
                    // Only the first group whose id equals arg1 is handled. Worked example: sizes
                    // {3, 2, 4} and a match at group 2 give a start of 3 + 2 = 5, so slots 5 to 8
                    // are changed.
                    for (int group = 0; group < groupCount; group++) {
                        if (groupIds[group] != arg1) {
                            continue;
                        }
                        int start = 0;
                        for (int k = 0; k < group; k++) {
                            start += groupSizes[k];
                        }
                        // Stored in shared fields instead of locals, so the last group handled
                        // stays visible to other code after the command ends.
                        groupStart = start;
                        groupSize = groupSizes[group];
                        for (int k = 0; k < groupSize; k++) {
                            // arg2 picks the action for every slot in the group: 0 resets it, 1
                            // disables it, 2 enables it; any other value leaves the slots
                            // unchanged.
                            switch (arg2) {
                                case 0:
                                    resetSlot(groupStart + k);
                                    break;
                                case 1:
                                    slotEnabled[groupStart + k] = false;
                                    break;
                                case 2:
                                    slotEnabled[groupStart + k] = true;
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
                    for (int group = 0; group < groupCount; group++) {
                        if (groupIds[group] != arg1) {
                            continue;
                        }
                        int start = 0;
                        for (int k = 0; k < group; k++) {
                            start += groupSizes[k];
                        }
                        for (int k = 0; k < groupSizes[group]; k++) {
                            // Clears only the bit with value 2 and keeps the other flag bits, for
                            // example 7 becomes 5.
                            slotFlags[start + k] &= ~2;
                        }
                        break;
                    }
                    return;
                }
            case 103:
                // 0: plain test, 1: chain with AND, 2: only set when true
                switch (arg1) {
                    case 0:
                        condition = false;
                        abortOnFalse = false;
                        chainAnd = false;
                        break;
                    case 1:
                        condition = true;
                        abortOnFalse = false;
                        chainAnd = true;
                        break;
                    case 2:
                        // Because mode 2 starts false and 106 only ever sets it to true, any
                        // number of comparisons in this mode act as an OR.
                        condition = false;
                        abortOnFalse = true;
                        chainAnd = false;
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
                    leftOperand = arg1;
                    return;
                }
                if (arg1 == 2) {
                    leftOperand = arg2;
                    return;
                }
                if (arg1 == 3) {
                    leftOperand = condition ? 1 : 0;
                    return;
                }
                if (arg1 == 4) {
                    leftOperand = saveData[arg2];
                    return;
                }
                if (arg1 == 5) {
                    leftOperand = variables[arg2];
                    return;
                }
                break;
            case 105:
                // Same source modes as command 104, but for the right side of the comparison.
                if (arg1 < 2) {
                    rightOperand = arg1;
                    return;
                }
                if (arg1 == 2) {
                    rightOperand = arg2;
                    return;
                }
                if (arg1 == 3) {
                    rightOperand = condition ? 1 : 0;
                    return;
                }
                if (arg1 == 4) {
                    rightOperand = saveData[arg2];
                    return;
                }
                if (arg1 == 5) {
                    rightOperand = variables[arg2];
                    return;
                }
                break;
            case 106:
                {
                    boolean result;
                    // arg1 picks the test: 0 equal, 1 not equal, 2 less, 3 greater, 4 greater or
                    // equal, 5 less or equal. An unknown test returns at once and leaves condition
                    // unchanged.
                    switch (arg1) {
                        case 0:
                            result = leftOperand == rightOperand;
                            break;
                        case 1:
                            result = leftOperand != rightOperand;
                            break;
                        case 2:
                            result = leftOperand < rightOperand;
                            break;
                        case 3:
                            result = leftOperand > rightOperand;
                            break;
                        case 4:
                            result = leftOperand >= rightOperand;
                            break;
                        case 5:
                            result = leftOperand <= rightOperand;
                            break;
                        default:
                            return;
                    }
                    // In mode 2 a false result is ignored. Example: with comparisons false, true,
                    // false, condition ends true.
                    if (abortOnFalse) {
                        if (result) {
                            condition = true;
                        }
                        return;
                    }
                    // In AND mode condition starts true from command 103, so one false comparison
                    // keeps it false for the rest of the chain.
                    if (chainAnd) {
                        condition = result && condition;
                    } else {
                        condition = result;
                    }
                    return;
                }
            case 107:
                // Same branch modes as command 100, taken only when the last condition is true;
                // mode values other than 0 to 2 fall through and do nothing.
                if (condition) {
                    if (arg1 == 0) {
                        gotoScript(arg2);
                        return;
                    }
                    if (arg1 == 1) {
                        callScript(arg2, false);
                        return;
                    }
                    if (arg1 == 2) {
                        callScript(arg2, true);
                        return;
                    }
                }
                break;
            case 108:
                if (condition) {
                    // Runs one nested command built from arg1 as the command and arg2 to arg4 as
                    // its first three arguments, so nested commands can use only three arguments.
                    executeCommand(arg1, arg2, arg3, arg4, -1, -1, -1, -1, -1);
                    return;
                }
                break;
            case 109:
                // Mirror of 107: branches only when the condition is false.
                if (!condition) {
                    if (arg1 == 0) {
                        gotoScript(arg2);
                        return;
                    }
                    if (arg1 == 1) {
                        callScript(arg2, false);
                        return;
                    }
                    if (arg1 == 2) {
                        callScript(arg2, true);
                        return;
                    }
                }
                break;
            case 110:
                if (!condition) {
                    executeCommand(arg1, arg2, arg3, arg4, -1, -1, -1, -1, -1);
                    return;
                }
                break;
            case 111:
            case 200:
                {
                    // Text id is 603 plus arg1 modulo 1000, so arg1 1205 shows text 808. Command
                    // 111 uses the normal box and 200 the alternate box position.
                    dialogText = MathUtil.getText(603 + arg1 % 1000);
                    dialogLinesVisible = 3;
                    // Wraps to the box width minus 34 pixels of margin and keeps a private copy of
                    // the line breaks, starting playback at the first break with three lines
                    // visible.
                    short[] breaks = sheets[1].wrapText(dialogText, Layout.boxWidth - 18 - 16);
                    dialogBreaks = new short[breaks.length];
                    System.arraycopy(breaks, 0, dialogBreaks, 0, breaks.length);
                    dialogBreak = dialogBreaks[0];
                    dialogPosition = 0;
                    int portraitX = 16;
                    int portraitY = Layout.boxY;
                    // arg5 is a vertical offset added to the arrow and portrait; command 181
                    // passes 30.
                    dialogOffsetY = arg5;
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
                    dialogArrow = new SpriteInstance(sheets[4], Layout.boxX + Layout.boxWidth, Layout.boxY + 35 + dialogOffsetY);
                    dialogArrow.setAnimation(0, -1);
                    speakerPortrait = null;
                    speakerVariant = 0;
                    speakerExtra = 0;
                    speakerName = "";
                    if (speaker != null) {
                        speakerType = speaker.type;
                        // Actors of type 2 take their portrait from the item sheets and all others
                        // from the character sheets, using the same sheet index.
                        if (speaker.type == 2) {
                            speakerPortrait = new SpriteInstance(Actor.itemSheets[speaker.sheet], 16, portraitY + dialogOffsetY);
                        } else {
                            speakerPortrait = new SpriteInstance(Actor.characterSheets[speaker.sheet], 16, portraitY + dialogOffsetY);
                        }
                        speakerSheet = speaker.sheet;
                        speakerVariant = speaker.variant;
                        if (speaker.type == 7 || speaker.type == 14) {
                            speakerExtra = speaker.params[5];
                        }
                        // Types 2, 7 and 14 take the name from params[0] and types 5 and 6 from
                        // params[5], each modulo 1000; other types keep the empty name.
                        switch (speaker.type) {
                            case 2:
                                speakerName = MathUtil.getText(speaker.params[0] % 1000);
                                break;
                            case 5:
                                speakerName = MathUtil.getText(speaker.params[5] % 1000);
                                break;
                            case 6:
                                speakerName = MathUtil.getText(speaker.params[5] % 1000);
                                break;
                            case 7:
                                speakerName = MathUtil.getText(speaker.params[0] % 1000);
                                break;
                            case 14:
                                speakerName = MathUtil.getText(speaker.params[0] % 1000);
                                break;
                            default:
                                break;
                        }
                        // portrait on the right side, arrow moves to the left
                        if (arg2 == 1) {
                            // Transform 2 is applied so the portrait drawn at the right side faces
                            // the other way.
                            speakerPortrait.setTransform(2);
                            dialogArrow.x = Layout.boxX;
                            dialogArrow.y = portraitY + 35 + dialogOffsetY;
                            portraitX = ScreenSize.WIDTH - 16;
                        }
                        // arg4 -1 keeps the speaker's current animation; any other value forces
                        // that animation on the portrait.
                        if (arg4 == -1) {
                            speakerPortrait.setAnimation(speaker.animation, -1);
                        } else {
                            speakerPortrait.setAnimation(arg4, -1);
                        }
                        speakerPortrait.x = portraitX;
                        speakerPortrait.y = portraitY + 35 + dialogOffsetY;
                    }
                    // Dialog state 1 is entered even with no speaker, so the text alone is shown.
                    setWorldState(1);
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
                    if (condition) {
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
                    saveData[arg3] = (byte) variables[arg2];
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
                        SpriteInstance.scrollLayer(0, targetX - viewWidth / 2, targetY - viewHeight / 2);
                        // The camera is set from the layer's position after the scroll, not from
                        // the requested one, so it matches wherever scrollLayer left the layer.
                        camera.x = SpriteInstance.layers[0][12] << 8;
                        camera.y = SpriteInstance.layerY(0) << 8;
                        // Clearing the camera target stops the camera from following anything
                        // after this jump.
                        cameraTarget = null;
                        return;
                    }
                    break;
                }
            case 114:
                {
                    MathUtil.clearKeys();
                    // each level keeps 10 item rows of 5 bytes in the save data
                    int base = 39 + level * 50;
                    for (int row = 0; row < 10; row++) {
                        int itemId = itemSlots[row][0];
                        int offset = base + row * 5;
                        saveData[offset] = (byte) itemId;
                        saveData[offset + 1] = (byte) (itemId >> 8);
                        writeSaveValue(base + row * 5 + 2, itemSlots[row][1]);
                        writeSaveValue(base + row * 5 + 3, itemSlots[row][2]);
                        writeSaveValue(base + row * 5 + 4, itemSlots[row][3]);
                    }
                    // The item rows are written before the save so that they are included in it;
                    // Actor.commitAll runs after the save.
                    saveGame();
                    Actor.commitAll();
                    // Asking for the level already running, with a leader present, replays it and
                    // counts the retry, which isFirstAttempt reads.
                    if (leader != null && level == arg1) {
                        retryCount++;
                        nextScreen = 16;
                        transitionStyle = 3;
                        replayingLevel = true;
                        setGameState(4);
                        return;
                    }
                    // Negative targets end play: -1 shows text 164, resets progress, sets save
                    // byte 9 to 1 and saves again; -2 only shows text 251; other negative values
                    // go to screen 6.
                    if (arg1 < 0) {
                        if (arg1 == -1) {
                            showTextScreen(164);
                            textScreenMode = 2;
                            textScreenActive = true;
                            resetProgress(0);
                            saveData[9] = 1;
                            saveGame();
                            return;
                        }
                        if (arg1 == -2) {
                            showTextScreen(251);
                            textScreenMode = 2;
                            textScreenActive = true;
                            return;
                        }
                        nextScreen = 6;
                        transitionStyle = 2;
                        setGameState(4);
                        return;
                    }
                    if (arg1 == 0) {
                        exitToMenu();
                        return;
                    }
                    // Positive targets load a level. Level 3 is redirected to 4 and 14 to 16. The
                    // title comes from text 314 plus the level, for example 319 for level 5.
                    level = arg1;
                    if (arg1 == 3) {
                        level = 4;
                    } else if (level == 14) {
                        level = 16;
                    }
                    levelSlot = slotForLevel(level);
                    levelTitle = sheets[1].fitText(MathUtil.getText(314 + level), Layout.titleWidth);
                    nextScreen = 16;
                    transitionStyle = 3;
                    setGameState(4);
                    return;
                }
            case 115:
                saveGame();
                return;
            case 116:
                {
                    // Target id, success script and fail script are kept for the tracking state. A
                    // time limit of arg4 is multiplied by 1000, so 12 gives 12000; zero or less
                    // gives 30000.
                    trackedTarget = Actor.findById(arg1);
                    targetScript = arg2;
                    targetFailScript = arg3;
                    targetTimeLimit = arg4 > 0 ? arg4 * 1000 : 30000;
                    // If tracking is not already active or pending, and the target is type 6 and
                    // not in animation 380 or 381, the target faces the controlled actor's
                    // direction and a sequence starts instead of entering state 23 directly.
                    if (pendingState != 23 && state != 23 && trackedTarget.type == 6
                            && trackedTarget.sprite.animation != 380 && trackedTarget.sprite.animation != 381) {
                        trackedTarget.facing = controlled.facing;
                        startSequence(6, arg5, arg6, arg7);
                        return;
                    }
                    setWorldState(23);
                    return;
                }
            case 117:
                {
                    // An open menu in state 2 is closed and the previous state restored before the
                    // entry sequence, so returnState below records the restored state.
                    if (state == 2) {
                        closeMenu();
                        restoreState();
                    }
                    focusActor = null;
                    Actor.resetSelection();
                    controlled.halt();
                    entryPoint = arg1;
                    // Facing is only replaced by a positive arg2; otherwise the last entry facing
                    // is kept.
                    if (arg2 > 0) {
                        entryFacing = arg2;
                    }
                    controlled.setState(0, true);
                    returnState = state;
                    // Every type 6 actor gets the controlled actor's id in params[18].
                    for (Actor actor = Actor.first; actor != null; actor = actor.next) {
                        if (actor.type == 6) {
                            actor.params[18] = controlled.id;
                        }
                    }
                    boolean loop = true;
                    int soundId = 3;
                    // Sound 3 on channel 0 is looped for the duration of state 5.
                    playSound(0, soundId, loop);
                    setWorldState(5);
                    return;
                }
            case 118:
                pointedActor = Actor.findById(arg1);
                // The pointer text id comes from levelTextId for the current level and arg2,
                // modulo 1000.
                pointerText = MathUtil.getText(levelTextId(level, arg2) % 1000);
                // The marker sprite and its 100 timer are only set up when the actor exists; the
                // text can still be shown without one.
                if (pointedActor != null) {
                    pointedActor.markAsTarget();
                    pointerSprite = new SpriteInstance(sheets[4], 0, 0);
                    pointerSprite.setAnimation(24, -1);
                    pointerTimer = 100;
                }
                if (pointerText != null) {
                    pointerTextWidth = 0;
                    // The text width is the sum of each character's width in sheet 1, later used
                    // to scroll the text inside the box.
                    for (int index = 0; index < pointerText.length(); index++) {
                        pointerTextWidth += sheets[1].charWidth(pointerText.charAt(index));
                    }
                    pointerBoxLeft = 19;
                    pointerBoxRight = 19;
                    pointerStartTime = 0L;
                    pointerElapsed = 0L;
                    pointerScroll = 0;
                    pointerDuration = 450;
                    return;
                }
                break;
            case 119:
                if (!soundMuted) {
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
                            controlledId = arg2;
                            controlledNameId = Actor.nameIndex((controlled = Actor.findById(arg2)).params[5] % 1000);
                        } else {
                            previous = Actor.findById(previousControlledId);
                        }
                        // A sound is played on channel 1 only when the actor being left is type 5
                        // and ready.
                        if (previous != null && previous.type == 5 && previous.isReady()) {
                            playSound(1, -1, false);
                        }
                        switching = true;
                        switchOffsetX = 0;
                        switchOffsetY = 0;
                        switchTimer = 0;
                        // The previous id and name are saved before controlled is replaced, so
                        // state 8 can show the change from the old character to the new one.
                        previousControlledId = controlledId;
                        previousNameId = controlledNameId;
                        switchName = MathUtil.getText(target.params[5] % 1000);
                        setWorldState(8);
                        controlledId = target.id;
                        controlled = target;
                        // Progress starts at 100 for the switch state to count down from.
                        switchProgress = 100;
                        controlledNameId = Actor.nameIndex(controlled.params[5] % 1000);
                        return;
                    }
                    break;
                }
            case 122:
                titleVisible = true;
                // The title uses the same 603 plus arg1 modulo 1000 text id as dialogs, fitted to
                // the title width.
                levelTitle = sheets[1].fitText(MathUtil.getText(603 + arg1 % 1000), Layout.titleWidth);
                return;
            case 123:
                menuSelection = 0;
                // The old table is released and the collector run before allocating arg2 rows of
                // two ints.
                menuEntries = null;
                System.gc();
                menuEntries = new int[arg2][];
                for (int row = 0; row < arg2; row++) {
                    menuEntries[row] = new int[2];
                }
                // arg1 0 gives a menu without title or portrait; otherwise arg3 must name an
                // existing actor, whose portrait is placed at the dialog portrait position and
                // mirrored.
                if (arg1 == 0) {
                    menuTitle = null;
                    menuSpeaker = null;
                    menuPortrait = null;
                } else {
                    menuTitle = MathUtil.getText(603 + arg1 % 1000);
                    if ((menuSpeaker = Actor.findById(arg3)).type == 2) {
                        menuPortrait = new SpriteInstance(Actor.itemSheets[menuSpeaker.sheet], DialogLayout.portraitX, DialogLayout.portraitY);
                    } else {
                        menuPortrait = new SpriteInstance(Actor.characterSheets[menuSpeaker.sheet], DialogLayout.portraitX, DialogLayout.portraitY);
                    }
                    if (arg4 == -1) {
                        menuPortrait.setAnimation(menuSpeaker.animation, -1);
                    } else {
                        menuPortrait.setAnimation(arg4, -1);
                    }
                    menuPortrait.setTransform(2);
                }
                // Entries are added afterwards by command 124, starting from row 0.
                menuEntryCount = 0;
                return;
            case 124:
                try {
                    // Each entry stores a text id of 603 plus arg1 modulo 1000 and a value. An add
                    // past the row count given to 123 throws inside the try and is ignored, so
                    // extra entries are dropped.
                    menuEntries[menuEntryCount][0] = 603 + arg1 % 1000;
                    menuEntries[menuEntryCount][1] = arg2;
                    menuEntryCount++;
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 125:
                setWorldState(6);
                return;
            case 126:
                listEntries = null;
                listSelection = 0;
                System.gc();
                // Allocates arg1 rows of three ints; command 127 fills them from row 0.
                listEntries = new int[arg1][];
                for (int row = 0; row < arg1; row++) {
                    listEntries[row] = new int[3];
                }
                listEntryCount = 0;
                return;
            case 127:
                try {
                    // Stores arg1 modulo 1000, arg2 and arg3 without the 603 text offset that menu
                    // entries use; extra rows are dropped through the caught exception.
                    listEntries[listEntryCount][0] = arg1 % 1000;
                    listEntries[listEntryCount][1] = arg2;
                    listEntries[listEntryCount][2] = arg3;
                    listEntryCount++;
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 128:
                // State 7 is entered unless the last actor result equals -20.
                if (Actor.lastResult != -20) {
                    setWorldState(7);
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
                    if (actor != null && target != null && isInRange(actor, target.x, target.y)) {
                        if (actor.type == 5) {
                            if (command == 133) {
                                actor.setState(1, false);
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
                    captureTimer = 0;
                    setWorldState(9);
                    return;
                }
                break;
            case 131:
                {
                    // arg3 and arg5 fall back to arg1 when zero or less; overlayMode above zero
                    // picks frame 225 of sheet 4, otherwise frame 189.
                    pendingValue = arg1;
                    pendingScript = arg2;
                    overlayValueA = arg3 > 0 ? arg3 : arg1;
                    overlayMode = arg4;
                    overlayValueB = arg5 > 0 ? arg5 : arg1;
                    int frame = overlayMode > 0 ? 225 : 189;
                    // render the overlay frame once and keep only its pixels
                    overlayPixels = new int[sheets[4].frameWidth(frame) * sheets[4].frameHeight(frame)];
                    (scratchImage = Image.createImage(sheets[4].frameWidth(frame), sheets[4].frameHeight(frame))).getGraphics().setColor(0);
                    // The frame is drawn into a scratch image with its draw offset negated, so the
                    // frame's top-left lands at the image origin. Its pixels are copied out and
                    // the image dropped, leaving only the int array for later use.
                    scratchImage.getGraphics().fillRect(0, 0, ScreenSize.WIDTH, ScreenSize.HEIGHT);
                    SpriteSheet sheet = sheets[4];
                    Graphics graphics = scratchImage.getGraphics();
                    int drawX = -sheets[4].frameOffsetX(frame);
                    int drawY = -sheets[4].frameOffsetY(frame);
                    sheet.drawFrame(graphics, frame, drawX, drawY, 0, 0, 0);
                    scratchImage.getRGB(overlayPixels, 0, sheets[4].frameWidth(frame), 0, 0, sheets[4].frameWidth(frame), sheets[4].frameHeight(frame));
                    scratchImage = null;
                    setWorldState(14);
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
                requiredProgress = arg1;
                // State 10 is entered only when the current level slot lacks the progress value
                // arg1; the value is kept for that state.
                if (!hasProgress(levelSlot, requiredProgress)) {
                    setWorldState(10);
                    return;
                }
                break;
            case 135:
                setWorldState(11);
                return;
            case 136:
                return;
            case 137:
                return;
            case 138:
                if (arg1 < 2) {
                    // Same source modes as command 112, but writing the variable at index arg3.
                    variables[arg3] = (byte) arg1;
                    return;
                }
                if (arg1 == 2) {
                    variables[arg3] = (byte) arg2;
                    return;
                }
                if (arg1 == 3) {
                    if (condition) {
                        variables[arg3] = 1;
                        return;
                    }
                    variables[arg3] = 0;
                    return;
                }
                if (arg1 == 4) {
                    variables[arg3] = saveData[arg2];
                    return;
                }
                if (arg1 == 5) {
                    variables[arg3] = (byte) variables[arg2];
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
                setWorldState(12);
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
                startSequence(arg1, arg2, arg3, arg4);
                return;
            case 146:
                {
                    // Tips are shown only while tipIndex is zero or more and tips are not
                    // disabled; command 147 shows one without these checks.
                    if (tipIndex >= 0 && !tipsDisabled) {
                        showTip(arg1, arg2);
                    }
                    return;
                }
            case 147:
                {
                    showTip(arg1, arg2);
                    return;
                }
            case 148:
                {
                    // Finds the first free entry. With no free entry the index equals the length,
                    // so the store below throws an index exception.
                    int freeSlot = subObjectives.length;
                    for (int index = 0; index < subObjectives.length; index++) {
                        if (subObjectives[index] == null) {
                            freeSlot = index;
                            break;
                        }
                    }
                    subObjectives[freeSlot] = Actor.findById(arg1);
                    subObjectiveMarkers[freeSlot] = new SpriteInstance(sheets[4], 0, 0);
                    subObjectiveMarkers[freeSlot].setAnimation(25, -1);
                    // The marker sprite is created before the null check, so an unknown id leaves
                    // a marker in the slot when the exception is thrown.
                    if (subObjectives[freeSlot] == null) {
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
                    for (int index = 0; index < subObjectives.length; index++) {
                        if (subObjectives[index] != null && subObjectives[index].id == actor.id) {
                            subObjectives[index] = null;
                            subObjectiveMarkers[index] = null;
                            break;
                        }
                    }
                    break;
                }
            case 150:
                // Negative times are clamped to zero; arg2 is the script tied to the timer.
                timerValue = arg1;
                if (arg1 < 0) {
                    timerValue = 0;
                }
                timerScript = arg2;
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
                    // with arg2 0 go right after the rows counted by priorityItemCount: with 4
                    // items and 2 counted there, the item goes into row 2 and the rows below shift
                    // down.
                    if (findItem(arg1) == -1 && (slot = itemCount()) < itemSlots.length) {
                        if (arg2 == 0) {
                            int insertAt = priorityItemCount();
                            if (slot > insertAt) {
                                slot = insertAt;
                                insertRow(itemSlots, slot);
                            }
                        }
                        itemSlots[slot][0] = arg1;
                        itemSlots[slot][1] = arg2;
                        itemSlots[slot][2] = 0;
                        itemSlots[slot][3] = 0;
                    }
                    return;
                }
            case 155:
                removeItem(arg1);
                return;
            case 156:
                useItem(arg1);
                return;
            case 157:
                enableAbility(arg1, arg2);
                return;
            case 158:
                disableAbility(arg1, arg2);
                return;
            case 159:
                {
                    int slot;
                    // Added only when the id is new and a row is free, with arg1 to arg3 filling
                    // the three columns.
                    if (findObjective(arg1) == -1 && (slot = objectiveCount()) < objectiveSlots.length) {
                        objectiveSlots[slot][0] = arg1;
                        objectiveSlots[slot][1] = arg2;
                        objectiveSlots[slot][2] = arg3;
                    }
                    return;
                }
            case 160:
                removeObjective(arg1);
                return;
            case 161:
                {
                    int slot;
                    if (findFlag(arg1) == -1 && (slot = flagCount()) < flagSlots.length) {
                        flagSlots[slot][0] = arg1;
                        flagSlots[slot][1] = arg2;
                        flagSlots[slot][2] = arg3;
                        // Flags added with value 257 or 258 increment collectedKeys, which command
                        // 203 checks against 3.
                        if (flagSlots[slot][1] == 257 || flagSlots[slot][1] == 258) {
                            collectedKeys++;
                        }
                    }
                    return;
                }
            case 162:
                removeFlag(arg1);
                return;
            case 164:
                // An open menu is closed first, and a positive arg1 activates that actor as the
                // focus; arg1 must then be an existing id.
                if (state == 2) {
                    closeMenu();
                    restoreState();
                }
                if (arg1 > 0) {
                    (focusActor = Actor.findById(arg1)).activate(1, true);
                }
                // The value and script are kept for the next step, and returnState records the
                // state to go back to from state 20.
                pendingValue = arg2;
                pendingScript = arg3;
                returnState = state;
                setWorldState(20);
                return;
            case 165:
                {
                    counterActive = true;
                    counterLimit = arg1;
                    counterValue = 0;
                    counterScript = arg2;
                    return;
                }
            case 166:
                if (counterActive) {
                    boolean loop = false;
                    int soundId = 37;
                    playSound(1, soundId, loop);
                    // Each hit plays sound 37 on channel 1. With a limit of 3, the third hit turns
                    // the counter off and jumps to its script through command 100 mode 0.
                    if (++counterValue >= counterLimit) {
                        counterActive = false;
                        executeCommand(100, 0, counterScript, -1, -1, -1, -1, -1, -1);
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
                        pick = MathUtil.random(0, 4);
                    } while (scripts[pick] <= 0);
                    callScript(scripts[pick], false);
                    return;
                }
            case 168:
                altControls = !altControls;
                return;
            case 169:
                startScreenEffect(arg1, arg2, arg3, arg4, arg5);
                return;
            case 170:
                setOverlay(0, arg1, arg2, arg3);
                return;
            case 171:
                {
                    boolean reached = false;
                    // arg1 picks the test against counter 0: 0 greater, 1 greater or equal, 2
                    // equal, 3 less or equal, 4 less.
                    if (arg1 == 0 && counterValues[0] > arg2 || arg1 == 1 && counterValues[0] >= arg2 || arg1 == 2 && counterValues[0] == arg2
                            || arg1 == 3 && counterValues[0] <= arg2 || arg1 == 4 && counterValues[0] < arg2) {
                        reached = true;
                    }
                    // When reached, the script arg3 is jumped to and counter 0 is hidden; a
                    // reached test with arg3 0 or less does nothing.
                    if (reached && arg3 > 0) {
                        executeCommand(100, 0, arg3, -1, -1, -1, -1, -1, -1);
                        counterVisible[0] = false;
                    }
                    return;
                }
            case 172:
                if (state == 2) {
                    closeMenu();
                    restoreState();
                }
                setWorldState(21);
                return;
            case 173:
                {
                    Actor blocker;
                    // The scroll is skipped when arg2 names a type 16 blocker and allGuardsIdle is
                    // true, or a type 15 blocker with params[13] at -100 or below, all guards idle
                    // and counter 0 being type 3 at zero.
                    if ((blocker = Actor.findById(arg2)) != null && arg2 != 0 && (blocker.type == 16 && allGuardsIdle()
                            || blocker.type == 15 && blocker.params[13] <= -100 && allGuardsIdle() && counterTypes[0] == 3 && counterValues[0] == 0)) {
                        break;
                    }
                    // Moves by arg1 steps of 12 pixels, so arg1 2 moves 24 pixels, stored as 24
                    // shifted left 8 in the fixed-point positions.
                    int shift = arg1 * 12;
                    leader.y += shift << 8;
                    for (Actor actor = Actor.first; actor != null; actor = actor.next) {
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
                    refreshAfterScroll();
                    return;
                }
            case 174:
                {
                    // Every actor at or below the y of actor arg1 is switched on: type 16
                    // params[2] from 0 to 1, and type 4 params[0] from 9 to 10, which command 173
                    // then moves with the scroll. arg1 must name an existing actor.
                    Actor line = Actor.findById(arg1);
                    for (Actor actor = Actor.first; actor != null; actor = actor.next) {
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
                    controlled.animation = 292;
                    controlled.setState(0, true);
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
                    if (leader.params[1] < 1792) {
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
                        int spawnY = (leader.y >> 8) - ScreenSize.HEIGHT * 3 / 2;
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
                    choiceIcons[index] = new SpriteInstance(Actor.characterSheets[0], 33 + index * 38, 110);
                    choiceIcons[index].setAnimation(index == 0 ? 337 : 334, -1);
                }
                (menuEntries = new int[3][4])[0][0] = arg1;
                // Row 0 holds the speaker ids arg1 to arg4 and row 2 the scripts arg5 to arg8 for
                // each choice; row 1 is filled by command 181.
                menuEntries[0][1] = arg2;
                menuEntries[0][2] = arg3;
                menuEntries[0][3] = arg4;
                menuEntries[2][0] = arg5;
                menuEntries[2][1] = arg6;
                menuEntries[2][2] = arg7;
                menuEntries[2][3] = arg8;
                return;
            case 180:
                // The raw fixed-point positions are stored, not pixel values.
                savedLeaderX = leader.x;
                savedLeaderY = leader.y;
                savedPartnerX = partner.x;
                savedPartnerY = partner.y;
                return;
            case 181:
                // Row 1 gets the four text numbers modulo 1000, which command 111 offsets by 603
                // when it shows them.
                menuEntries[1][0] = arg1 % 1000;
                menuEntries[1][1] = arg2 % 1000;
                menuEntries[1][2] = arg3 % 1000;
                menuEntries[1][3] = arg4 % 1000;
                choiceIndex = 0;
                // Opens a dialog for choice 0 with its speaker, animation 337 and offset 30; that
                // sets state 1, which the next line replaces with choice state 18.
                executeCommand(111, menuEntries[1][choiceIndex], 0, menuEntries[0][choiceIndex], 337, 30, -1, -1, -1);
                setWorldState(18);
                return;
            case 182:
                // A duration of zero defaults to 5000 and a color of zero to the palette default.
                if (arg2 == 0) {
                    arg2 = 5000;
                }
                if (arg3 == 0) {
                    arg3 = Palette.DEFAULT;
                }
                for (int index = 0; index < noticeIds.length; index++) {
                    // Uses the first free slot; with all slots taken the notice is dropped.
                    if (noticeIds[index] <= 0) {
                        noticeIds[index] = arg1;
                        noticeColors[index] = arg3;
                        noticeDurations[index] = arg2;
                        return;
                    }
                }
                break;
            case 184:
                exitToMenu();
                return;
            case 188:
                if (lockCount <= 0) {
                    useItem(arg1);
                    return;
                }
                break;
            case 189:
                hudHidden = !hudHidden;
                return;
            case 190:
                // Turning on is skipped while the leader's params[2] is 3; command 191 only turns
                // off what this set.
                if (leader.params[2] != 3) {
                    specialMode = true;
                    enableAbility(3, 15);
                    return;
                }
                break;
            case 191:
                if (specialMode) {
                    specialMode = false;
                    disableAbility(3, 15);
                    return;
                }
                break;
            case 192:
                Actor.selected = null;
                // Toggles the leader's params[2] between 10 and 0, running a different set of
                // screen effects and overlays in each direction and setting params[0] of
                // switchActor to match.
                if (leader.params[2] == 10) {
                    leader.params[2] = 0;
                    if (partner.params[2] == 9) {
                        partner.setBehavior(3);
                    }
                    startScreenEffect(4, 100, 100, 0, 0);
                    setOverlay(1, 4, 0, 0);
                    switchActor.params[0] = 1;
                    return;
                }
                leader.params[2] = 10;
                Actor.commitAll();
                // The floor is set in fixed point by shifting the pixel constant left 8.
                Actor.floorY = WorldConstants.FLOOR_Y << 8;
                startScreenEffect(5, 1500, 1500, 0, Actor.flashColor);
                setOverlay(0, 5, 40, 10);
                startScreenEffect(4, 100, 100, 0, 0);
                Actor.markerSheet = 29;
                Actor.markerFrame = 358;
                switchActor.params[0] = 0;
                partner.params[0] = 0;
                return;
            case 195:
                alertLevel = 0;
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
                pendingValue = arg1;
                pendingScript = -1;
                return;
            case 202:
                {
                    focusMode = arg1;
                    focusArg = arg2;
                    focusActorId = arg3;
                    focusDuration = arg4;
                    focusTextId = -1;
                    focusActive = true;
                    // Modes 0 and 1 show the text 603 plus arg5 modulo 1000; mode 2 focuses on
                    // actor arg3 for arg4; mode 10 ends focus, clears the actor and restores the
                    // camera; other modes only hide the text.
                    if (focusMode != 0 && focusMode != 1) {
                        if (focusMode == 2) {
                            focusActor = Actor.findById(focusActorId);
                            focusTimer = focusDuration;
                        } else {
                            focusShowsText = false;
                            if (focusMode == 10) {
                                focusMode = -1;
                                focusActive = false;
                                if (focusActor != null) {
                                    focusActor.clearFocus(0);
                                }
                                Actor.restoreCamera();
                            }
                        }
                    } else {
                        focusShowsText = true;
                        focusTextId = 603 + arg5 % 1000;
                    }
                    // Pressed keys are cleared for every mode, so a key held when focus changes is
                    // not read again.
                    MathUtil.clearKeys();
                    return;
                }
            case 203:
                if (arg1 > 0 && collectedKeys >= 3) {
                    gotoScript(arg1);
                    return;
                }
                break;
            case 204:
                if (arg1 > 0) {
                    int foundId = -1;
                    for (Actor actor = Actor.first; actor != null; actor = actor.next) {
                        // Jumps to arg1 only when no type 2 actor on sheet 39 has animation 1 to
                        // 3.
                        if (actor.type == 2 && actor.sheet == 39 && actor.animation >= 1 && actor.animation <= 3) {
                            foundId = actor.id;
                            break;
                        }
                    }
                    if (foundId == -1) {
                        gotoScript(arg1);
                        return;
                    }
                }
                break;
            case 205:
                if (arg1 > 0) {
                    int foundId = -1;
                    for (Actor actor = Actor.first; actor != null; actor = actor.next) {
                        // Jumps to arg1 only when every type 14 actor sits at pixel x and y of
                        // zero or below.
                        if (actor.type == 14 && (actor.x >> 8 > 0 || actor.y >> 8 > 0)) {
                            foundId = actor.id;
                            break;
                        }
                    }
                    if (foundId == -1) {
                        gotoScript(arg1);
                        return;
                    }
                }
                break;
            case 206:
                // Sets the offset to 24 even when arg1 is not positive; only a positive arg1 saves
                // counter 0 and the script for command 207.
                hudOffset = 24;
                if (arg1 > 0) {
                    pendingValue = counterValues[0];
                    pendingScript = arg1;
                    return;
                }
                break;
            case 207:
                // A negative pending value leaves counter 0 unchanged, and the jump happens only
                // for a positive script.
                if (counterValues != null && pendingValue >= 0) {
                    counterValues[0] = pendingValue;
                }
                if (pendingScript > 0) {
                    gotoScript(pendingScript);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Leaves the menu by setting camera animation 23 and returning to a saved state if one is
     * pending, or else restarting actors in state 0. resumed stays true afterwards, and a resume
     * into state 14 adds a delay of 19.
     */
    private static void restoreState() {
        camera.setAnimation(23, -1);
        if (resumePending) {
            setWorldState(resumeState);
            resumePending = false;
            resumed = true;
            if (resumeState == 14) {
                resumeDelay = 19;
            }
        } else {
            Actor.setRunning(true);
            setWorldState(0);
        }
    }

    /**
     * Finds the actor by id and forwards the animation and the third argument to it; a missing id
     * does nothing and the fourth argument is never read.
     */
    static void setObjectAnimation(int actorId, int animation, int unusedA, int unusedB) {
        Actor actor;
        if ((actor = Actor.findById(actorId)) != null) {
            actor.setAnimation(animation, unusedA);
        }
    }

    /**
     * Returns false as soon as any type 16 actor on sheet 31 or 35 has params[2] in {1, 3, 9} and
     * params[15] in {0, 4, 7, 8, 9}; with no such actor, including an empty list, it returns true.
     */
    private static boolean allGuardsIdle() {
        for (Actor actor = Actor.first; actor != null; actor = actor.next) {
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
        for (Actor actor = Actor.first; actor != null; actor = actor.next) {
            if (actor.type == 16 && actor.id == -5 && actor.depth > leader.depth - (ScreenSize.HEIGHT << 1) && actor.depth < leader.depth + ScreenSize.HEIGHT) {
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
        if (counterTypes[1] == 4 && counterValues[1] == counterTargets[1]) {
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
}
