/*
 * Runs the whole game as a per-frame state machine. update() sends the current state handler event
 * 0 on entry, 1 for logic, 2 for drawing and 3 on exit, and switches to a requested state only
 * after the frame's work is done. A modal menu can sit over any state: while it is open, menu keys
 * are read here and the state is only drawn, and the state's logic resumes in the frame the menu
 * closes. The mission-select screen, the code-entry screen, tutorial actions, the unlock cheat and
 * the rank rewards all share these static fields, and saveData holds persistent choices such as
 * the difficulty at index 5. Exceptions thrown during a frame are caught and kept for an optional
 * debug overlay.
 */
import javax.microedition.lcdui.Graphics;

public final class Game extends BaseCanvas {

    /**
     * previousState, currentState and nextState change together only at the end of update().
     * nextState stays -1 while no change is pending.
     */
    private static int previousState;
    private static int currentState;
    private static int nextState;
    private static boolean stateChangeRequested;
    /**
     * True on the first frame of a state, so update() sends the entry event before anything else.
     * The constructor sets it so that state 1 also gets its entry event.
     */
    private static boolean stateEntered;
    /**
     * Frames since the state was entered; stateTime sums frameTime over the same span, and both
     * reset on entry.
     */
    public static int stateFrames;
    private static int stateTime;
    // Frames left during which the mission list is redrawn every frame
    private static int forceRedrawFrames = 0;
    private static int transitionType;
    private static int transitionTarget;
    private static boolean sessionFlag;
    private static boolean inMission;
    private static String missionName;
    public static int sharedCounter;
    public static int sharedOffset;
    private static int rightSoftKey = -1;
    private static int leftSoftKey = -1;
    private static boolean softKeysVisible = false;
    private static boolean menuActive = false;
    private static boolean menuClosing = false;
    private static int menuType;
    private static int menuId;
    private static int menuSelection;
    private static boolean menuCanGoBack;
    private static int menuOptionCount;
    private static int selectedMission;
    private static int[] savedSelections = new int[7];
    private static int[] listItems;
    private static int[] listItemTexts = new int[20];
    private static int subSelection;
    private static int listFirst;
    private static int listCount;
    /**
     * 0 lets an open menu accept a confirm key, and 3 marks a closing menu whose only per-frame
     * work is the transition. The values 1, 2 and 4 are set when a mission is entered, a follow-up
     * menu opens or mission select is left.
     */
    private static int menuTransition;
    /**
     * Ten chapters that start every three missions. This matches the 10 x 3 medal count on the
     * mission-select screen, and the table's length bounds the chapter wrap-around.
     */
    private static int[] chapterOffsets = {
            0,
            3,
            6,
            9,
            12,
            15,
            18,
            21,
            24,
            27
    };
    private static int[] levelOffsets = {
            0,
            3,
            4,
            7,
            9,
            12,
            14,
            17,
            19,
            22
    };
    /**
     * The cheat walks this table by index, so unlockItem receives positions 0 to 26, not the ids
     * themselves.
     */
    private static int[] unlockIds = {
            72,
            73,
            74,
            75,
            76,
            77,
            78,
            79,
            80,
            81,
            82,
            83,
            84,
            85,
            86,
            87,
            88,
            89,
            90,
            91,
            92,
            93,
            95,
            96,
            97,
            98,
            99
    };
    private static int[] bonusIds = {
            53,
            34,
            35,
            28,
            39
    };
    private static boolean[] unlockFlags;
    public static Actor tutorialTarget;
    public static int tutorialTargetArg;
    public static boolean debugMode;
    /**
     * Compared against 10 per code position to decide when each digit stops showing its
     * intermediate frame.
     */
    private static int codeTimer;
    private static int codeResult;
    private static int codeState;
    private static int codeCursor;
    private static int codeX;
    private static int codeLength;
    private static int codeTime;
    // First half: entered digits, second half: values shown under them
    private static int[] codeDigits;
    private static boolean tutorialWaiting;
    public static boolean tutorialActive;
    private static int tutorialAction;
    private static int tutorialArg1;
    private static int tutorialArg2;
    public static int tutorialArg3;
    private static int tutorialTextId;
    private static int cheatProgress;
    /**
     * cheatProgress is the index of the next key expected from this sequence.
     */
    private static int[] cheatSequence;
    public static boolean cheatUsed;
    private static boolean cheatToggled;
    private static boolean allUnlocked;
    /**
     * Score needed per rank, indexed by the difficulty stored in saveData[5].
     */
    private static int[] rankSteps;
    /**
     * Consecutive entries bound each mission slot, so missionSlotFor relies on them being
     * ascending.
     */
    private static int[] missionStarts;
    public static boolean timerRunning;
    public static SpriteSheet[] sprites;
    private static int transitionPhase;
    private static long transitionTime;
    private static long debugTime;
    public static int currentMission;
    public static Actor primaryActor;
    public static Actor secondaryActor;
    private static byte[] saveData;
    private boolean initialized;
    private static boolean needsRedraw;
    private static int descriptionHeight;
    private static int descriptionScroll;
    private static int descriptionScrollTime;
    private static int selectedChapter;
    private static int listStart;
    private static int listEnd;
    private static Exception lastException;

    /**
     * Draws one column per code position, 40 px apart from codeX, with the entered digit at y 150
     * and its value at y 195. Until codeTimer reaches 10*(i+1), digit i shows frame digit%3+12
     * instead of its final frame digit%10+2, so the digits settle left to right. With codeTimer at
     * 25, positions 0 and 1 are final and position 2 is not.
     */
    private static void drawCodeEntry() {
        setViewport(0, 0, 240, 320);

        for (int i = 0; i < codeLength; i++) {
            if (codeDigits[i] >= 0) {
                if (codeTimer < 10 * (i + 1)) {
                    Actor.spriteSet[7].drawFrame(BaseCanvas.graphics, codeDigits[i] % 3 + 12, codeX + i * 40, 150, 0, 0, 0);
                } else {
                    Actor.spriteSet[7].drawFrame(BaseCanvas.graphics, codeDigits[i] % 10 + 2, codeX + i * 40, 150, 0, 0, 0);
                }
            }

            // Values of 990 and up are drawn minus 990 in palette 1 and get no underscore, so 994
            // shows as 4. Negative values other than -990 are drawn plus 880, so -876 shows as 4,
            // and -990 draws nothing.
            if (codeDigits[codeLength + i] >= 0) {
                if (codeDigits[codeLength + i] < 990) {
                    sprites[2].drawString(BaseCanvas.graphics, "" + codeDigits[codeLength + i], codeX + i * 40, 195, 3, true);
                } else {
                    sprites[2].setPalette(1);
                    sprites[2].drawString(BaseCanvas.graphics, "" + (codeDigits[codeLength + i] - 990), codeX + i * 40, 195, 3, true);
                    // The palette is reset straight away so later text from this sheet keeps
                    // palette 0.
                    sprites[2].setPalette(0);
                }
            } else if (codeDigits[codeLength + i] != -990) {
                sprites[2].drawString(BaseCanvas.graphics, "" + (codeDigits[codeLength + i] + 880), codeX + i * 40, 195, 3, true);
            }

            if (codeDigits[codeLength + i] < 990) {
                sprites[2].drawString(BaseCanvas.graphics, "_", codeX + i * 40, 199, 3, true);
            }
        }

        // The frame behind the digits depends on the code length: 16 for three, 17 for four, 15
        // otherwise.
        int frame = 15;
        if (codeLength == 3) {
            frame = 16;
        } else if (codeLength == 4) {
            frame = 17;
        }

        Actor.spriteSet[7].drawFrame(BaseCanvas.graphics, frame, 120, 150, 0, 0, 0);
        // The cursor marker is shown only in code state 2.
        if (codeCursor >= 0 && codeState == 2) {
            sprites[4].drawFrame(BaseCanvas.graphics, 179, codeX + codeCursor * 40, 175, 17, 0, 0);
        }

        String hint = localizedText(245);
        short[] lines = sprites[1].wrapText(hint, 220);
        sprites[1].drawWrapped(BaseCanvas.graphics, hint, lines, 120, 270, 0, -1, 3, -1);
        String timeText = "" + localizedText(452) + ": " + formatTime(codeTime);
        sprites[2].drawString(BaseCanvas.graphics, timeText, 120, 230, 3, true);
        // Width of the time text just drawn. It must be read before another drawString overwrites
        // it, because result 2 places its extra note just right of that text.
        int width = SpriteSheet.lastWidth;
        if (codeState == 4) {
            // Results other than 1 to 3 fall back to string 0.
            int resultText = 0;
            switch (codeResult) {
                case 1:
                    resultText = 242;
                    break;
                case 2:
                    resultText = 243;
                    sprites[2].drawString(BaseCanvas.graphics, "\\2-10\\0", 120 + (width >> 1) + 8, 230, 6, true);
                    break;
                case 3:
                    resultText = 244;
                    break;
                default:
                    break;
            }

            sprites[2].drawString(BaseCanvas.graphics, BaseCanvas.getString(resultText), 120, 125, 3, true);
        }

        if (canMoveCursorBack()) {
            sprites[2].drawString(BaseCanvas.graphics, localizedText(247), 3, 317, 36, true);
        }
    }

    /**
     * Steps left from the cursor past every position whose shown value is 990 or more. If that
     * runs below index 0, the cursor is treated as unmoved, so true means an earlier position is
     * available. While the timer runs the answer is always false.
     */
    private static boolean canMoveCursorBack() {
        if (timerRunning) {
            return false;
        }

        int cursor = codeCursor;
        cursor--;

        while (codeDigits[codeLength + cursor] >= 990) {
            cursor--;
        }

        if (cursor < 0) {
            cursor = codeCursor;
        }

        if (cursor != codeCursor) {
            return true;
        }
        return false;
    }

    private static void startTutorialAction(int action, int arg1, int arg2, int arg3, int textSource) {
        tutorialAction = action;
        tutorialArg1 = arg1;
        tutorialArg2 = arg2;
        tutorialArg3 = arg3;
        tutorialTextId = -1;
        tutorialActive = true;
        // Actions 0 and 1 wait on a text, action 2 picks a target actor by id, and every other
        // action clears the wait; action 10 also ends the tutorial.
        if (tutorialAction != 0 && tutorialAction != 1) {
            if (tutorialAction == 2) {
                tutorialTarget = Actor.findById(tutorialArg2);
                tutorialTargetArg = tutorialArg3;
            } else {
                tutorialWaiting = false;
                if (tutorialAction == 10) {
                    System.out.println("Tutorial Action >>> Quit Tutorial");
                    tutorialAction = -1;
                    tutorialActive = false;
                    if (tutorialTarget != null) {
                        // The tutorial target is put back into state 0 before all actors are
                        // reset.
                        tutorialTarget.setState(0);
                    }

                    Actor.resetAll();
                }
            }
        } else {
            tutorialWaiting = true;
            // Only the last three digits of textSource count, so 2005 gives text 603 + 5 = 608.
            tutorialTextId = 603 + textSource % 1000;
        }

        // Keys are cleared so the press that led here is not also read as input for the new
        // action.
        BaseCanvas.resetKeys();
    }

    /**
     * Matches one key per call against cheatSequence. Completing the sequence toggles
     * cheatToggled, unlocks every entry in unlockIds, forces a redraw, shows message 16 and
     * returns true.
     */
    private static boolean checkCheatCode() {
        int key;
        if ((key = BaseCanvas.getPressedKey()) == cheatSequence[cheatProgress]) {
            if (++cheatProgress == cheatSequence.length) {
                cheatProgress = 0;
                cheatToggled = !cheatToggled;

                for (int i = 0; i < unlockIds.length; i++) {
                    unlockItem(i);
                }

                needsRedraw = true;
                allUnlocked = true;
                cheatUsed = true;
                showMessage(1, 16, false, false);
                return true;
            }
        } else if (key != -1) {
            cheatProgress = 0;
        }

        return false;
    }

    // Rank reached with the current score, at most 12; saveData[5] holds the difficulty
    private static int currentRank() {
        int rank;
        // With a step of 5000 on the chosen difficulty, a score of 23000 gives rank 4, and 70000
        // would give 14, which is capped to 12.
        if ((rank = totalScore() / rankSteps[saveData[5]]) > 12) {
            rank = 12;
        }

        return rank;
    }

    /**
     * Score needed for the next rank, (rank + 1) times the difficulty's step, so rank 4 with a
     * step of 5000 gives 25000. At rank 12, text 583 is shown instead.
     */
    private static String nextRankText() {
        int rank;
        if ((rank = currentRank() + 1) > 12) {
            return localizedText(583);
        }
        return formatNumber((long) (rank * rankSteps[saveData[5]]));
    }

    /**
     * Ids are compared modulo 1000, so 1399 and 399 are the same reward. 397 needs rank 0, 399
     * needs rank 3, and any other id counts as unlocked.
     */
    private static boolean isRankRewardUnlocked(int itemId) {
        if (itemId % 1000 == 397) {
            if (currentRank() >= 0) {
                return true;
            }

            return false;
        }
        if (itemId % 1000 == 399) {
            if (currentRank() >= 3) {
                return true;
            }

            return false;
        }
        return true;
    }

    /**
     * Same scheme for the higher rewards: 417 needs rank 6, 419 needs the top rank 12, and other
     * ids pass.
     */
    private static boolean isHighRankRewardUnlocked(int itemId) {
        if (itemId % 1000 == 417) {
            if (currentRank() >= 6) {
                return true;
            }

            return false;
        }
        if (itemId % 1000 == 419) {
            if (currentRank() >= 12) {
                return true;
            }

            return false;
        }
        return true;
    }

    /**
     * Scans linearly for the slot whose range, from missionStarts[slot] up to but not including
     * missionStarts[slot + 1], holds the mission. The last slot has no upper bound, and a mission
     * below every range also ends up there.
     */
    private static int missionSlotFor(int mission) {
        int slot;
        for (slot = 0; slot < missionStarts.length - 1 && (mission < missionStarts[slot] || mission >= missionStarts[slot + 1]); slot++) {
        }

        return slot;
    }

    private static void enterMission(int slot) {
        // The mission always starts at the first mission of its slot.
        currentMission = missionStarts[slot];
        inMission = true;
        // The name comes from string 314 + mission, fitted to 185 px.
        missionName = sprites[1].fitText(BaseCanvas.getString(314 + currentMission), 185);
        System.out.println(">>> ENTER MISSION >>> " + missionName);
        // Seeding from the frame count makes the random sequence depend on how long the current
        // state has run.
        BaseCanvas.seedRandom(stateFrames);
        menuTransition = 1;
        // Only sets where the transition leads; the caller still has to request the state change.
        transitionTarget = 16;
        transitionType = 1;
    }

    /**
     * Handles one state event for the mission-select screen. Entry resets the chapter and list,
     * exit keeps the highlighted entry, logic handles chapter paging and description scrolling,
     * and drawing repaints the list and clips the description into view.
     */
    private void updateMissionSelect(int event) {
        if (event == 0) {
            setSoftKeys(-4, -1, false);
            selectedChapter = 0;
            refreshMissionList();
            transitionPhase = 1;
            transitionTime = 0L;
            needsRedraw = true;
            subSelection = 0;
            descriptionScrollTime = 0;
        }

        if (event == 3) {
            // Slot 6 keeps the highlighted entry after the screen is left.
            savedSelections[6] = subSelection;
        }

        if (event == 1) {
            updateListScroll();
            int key = BaseCanvas.getPressedKey();
            int previousChapter = selectedChapter;
            if (key == 19) {
                playBackSound();
                menuTransition = 4;
                transitionTarget = 6;
            } else if (key == 4 || key == 12) {
                playMoveSound();
                // Chapters wrap around, so stepping forward from 9 returns to 0 and stepping back
                // from 0 gives 9.
                if (++selectedChapter >= chapterOffsets.length) {
                    selectedChapter = 0;
                }
            } else if (key == 3 || key == 10) {
                playMoveSound();
                if (--selectedChapter < 0) {
                    selectedChapter = chapterOffsets.length - 1;
                }
            }

            // The list is rebuilt only when the chapter actually changed.
            if (previousChapter != selectedChapter) {
                refreshMissionList();
            }

            updateTransition(true);
            if (descriptionHeight > 55) {
                descriptionScrollTime += BaseCanvas.frameTime;
                // Scrolls 20 px per second and wraps at descriptionHeight + 8. For a height of 100
                // after 2500 ms: 20 * 2500 / 1000 = 50, and 50 % 108 = 50.
                descriptionScroll = 20 * descriptionScrollTime / 1000 % (descriptionHeight - 65 + 25 + 32 + 16);
            }
        }

        if (event == 2) {
            // Full repaint only when flagged or in the few frames after a key press, because
            // update() sets forceRedrawFrames to 5 and counts it down every frame.
            if (needsRedraw || forceRedrawFrames > 0) {
                drawHeader(BaseCanvas.graphics);
                sprites[11].drawFrame(BaseCanvas.graphics, 26, 0, 0, 0, 0, 0);
                drawFooter(BaseCanvas.graphics);
                sprites[20].drawFrame(BaseCanvas.graphics, 3, 0, 44, 0, 0, 0);
                drawPanel(BaseCanvas.graphics);
                sprites[2].measure(localizedText(33), null);
                int titleWidth = SpriteSheet.lastWidth;
                // The title is right-aligned at x 230, so its background starts titleWidth px left
                // of 195.
                sprites[20].drawFrame(BaseCanvas.graphics, 1, 195 - titleWidth, 3, 0, 0, 0);
                sprites[2].drawString(BaseCanvas.graphics, localizedText(33), 230, 38, 40, true);
                Graphics listGraphics = BaseCanvas.graphics;
                if (needsRedraw || forceRedrawFrames > 0) {
                    int y = 185;
                    int completedShown = 0;

                    for (int row = listStart; row < listEnd; row++) {
                        int item;
                        // Indices wrap through the list from listFirst. With listFirst 2 and
                        // listCount 3, the second row shows item (2 + 1) % 3 = 0.
                        if ((item = (listFirst + row - listStart) % listCount) >= 0) {
                            String title = listItems != null
                                    ? localizedText(listItemTexts[item] & 0xfffffff)
                                    : localizedText(0) + " " + (item + 1);
                            if (hasMedal(selectedChapter, row - listStart)) {
                                sprites[11].drawFrame(BaseCanvas.graphics, 13, 3, y, 0, 0, 0);
                                completedShown++;
                            } else {
                                sprites[11].drawFrame(BaseCanvas.graphics, 14, 3, y, 0, 0, 0);
                            }

                            sprites[11].drawFrame(listGraphics, 21, 34, y + 4 - 5, 0, 0, 0);
                            String line = "\\^\\1" + title + "\\^\\0";
                            short[] wrap;
                            // wrapText returns the line count in [0] and the break index in [1].
                            short lineCount = (wrap = sprites[1].wrapText(line, 200))[0];
                            short breakAt = wrap[1];
                            // Titles that need two lines are split at the wrap point
                            if (lineCount > 1) {
                                // A title that wraps is split by hand, and the opening markup is
                                // repeated so the second line, drawn 15 px lower, is styled like
                                // the first.
                                String secondLine = "\\^\\1" + line.substring(breakAt);
                                line = line.substring(0, breakAt - 1) + "\\^\\0";
                                sprites[1].drawString(listGraphics, secondLine, 34, y + 15 - 5, 6, true);
                            }

                            sprites[1].drawString(listGraphics, line, 34, y - 5, 6, true);
                        }

                        // Rows are 38 px apart, starting at y 185.
                        y += 38;
                    }

                    // The extra banner appears only when at least three missions shown for this
                    // chapter have medals.
                    if (completedShown >= 3) {
                        sprites[13].drawFrame(listGraphics, 0, 120, 89, 0, 0, 0);
                    }

                    sprites[11].drawFrame(BaseCanvas.graphics, 13, 70, 300, 0, 0, 0);
                    int medals = 0;

                    for (int chapter = 0; chapter < 10; chapter++) {
                        for (int mission = 0; mission < 3; mission++) {
                            if (hasMedal(chapter, mission)) {
                                medals++;
                            }
                        }
                    }

                    // A two-digit count is drawn 5 px further left to stay aligned.
                    sprites[2].drawString(listGraphics, medals + "/" + 30, medals > 9 ? 102 : 107, 300, 6, true);
                    // Description ids advance by two per mission, so chapter 2, entry 1 gives 104
                    // + (7 << 1) = 118.
                    descriptionHeight = measureTextHeight(localizedText(104 + (selectedChapter * 3 + subSelection << 1)), 110, sprites[1]);
                }

                BaseCanvas.setClip(0, 0, 240, 320);
                needsRedraw = false;
            }

            // A centred clip widens with transitionTime and reaches the full 240 px at 300 ms. At
            // 150 ms it is 120 px wide starting at x 60.
            int revealWidth = (int) (240L * transitionTime / 300L);
            BaseCanvas.setClip(240 - revealWidth >> 1, 0, revealWidth, 320);
            // A tall description waits 32 px of scroll at its top, then rises by at most its
            // height less 40 px.
            int offset = Math.max(0, Math.min(descriptionHeight - 65 + 25, descriptionScroll - 32));
            sprites[1].drawString(BaseCanvas.graphics, sprites[1].fitText(localizedText(104 + (selectedChapter * 3 + subSelection << 1)), 110),
                    182, 50 - offset, 17, true);
            BaseCanvas.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Maps the number keys 2, 4, 6, 8 and 5 (key codes 50 to 56) onto the game codes 8, 10, 12, 14
     * and 11 that the menus check. The game then starts in state 1 with its entry event pending.
     */
    Game(Object first, Object second) {
        super(first, second);
        int[] reservedIds = {209, 210};
        initialized = false;
        BaseCanvas.mapKey(false, 50, 8);
        BaseCanvas.mapKey(false, 52, 10);
        BaseCanvas.mapKey(false, 54, 12);
        BaseCanvas.mapKey(false, 56, 14);
        BaseCanvas.mapKey(false, 53, 11);
        previousState = -1;
        nextState = -1;
        stateChangeRequested = false;
        stateEntered = true;
        stateFrames = 0;
        stateTime = 0;
        currentState = 1;
    }

    /**
     * Per frame: a pending entry event runs first, then either the open menu or the state's logic
     * and drawing, then any requested state switch, and finally the counters and the frame timer
     * are advanced.
     */
    final void update() {
        try {
            if (BaseCanvas.suspended) {
                // After the canvas was hidden or paused, the screen is fully repainted for the
                // next few frames.
                forceRedrawFrames = 5;
            }

            forceRedrawFrames--;
            if (stateEntered) {
                stateEntered = false;
                stateFrames = 0;
                stateTime = 0;
                handleState(0);
            }

            if (menuActive) {
                menuInput: {
                    // A closing menu only advances its transition and ignores keys.
                    if (menuTransition == 3) {
                        updateTransition(true);
                    } else {
                        int key = BaseCanvas.getPressedKey();
                        // Type 1 menus have exactly two choices, and up or down toggles between
                        // them.
                        if (menuType == 1) {
                            if (BaseCanvas.suspended) {
                                menuSelection = 0;
                                needsRedraw = true;
                            }

                            if (key == 2 || key == 14 || key == 1 || key == 8) {
                                playMoveSound();
                                menuSelection = (menuSelection + 1) % 2;
                                needsRedraw = true;
                            }
                        } else if (menuType == 2) {
                            int optionCount = menuOptionCount;
                            // Without hard mode unlocked, the last option is hidden by shrinking
                            // the count, so wrap-around never reaches it. With three options
                            // counted as two, 1 + 1 wraps to 0.
                            if (!isHardModeUnlocked()) {
                                optionCount--;
                            }

                            if (key == 2 || key == 14) {
                                playMoveSound();
                                menuSelection = (menuSelection + 1) % optionCount;
                                needsRedraw = true;
                            } else if (key == 1 || key == 8) {
                                playMoveSound();
                                menuSelection = (menuSelection - 1 + optionCount) % optionCount;
                                needsRedraw = true;
                            }
                        }

                        // Confirm is accepted only when the menu is fully open, with
                        // menuTransition at 0.
                        if ((key == 18 || key == 5 || key == 11) && menuTransition == 0) {
                            playSelectSound();
                            BaseCanvas.resetKeys();
                            if (menuId == 48 && menuSelection == 1) {
                                // Existing progress is resumed; otherwise the save fields are
                                // reset and written before moving on.
                                if (saveData[9] == 1) {
                                    resumeSave(0);
                                } else {
                                    saveData[14] = 1;
                                    saveData[15] = 0;
                                    saveData[16] = 0;
                                    saveData[17] = 0;
                                    saveData[8] = 0;

                                    // Bytes 39 through 1538, 1500 in all, are set to -1.
                                    for (int i = 39; i < 1539; i++) {
                                        saveData[i] = -1;
                                    }

                                    saveGame();
                                }

                                menuTransition = 2;
                                // The next step after menu 48 is always the difficulty menu 41.
                                openMenu(41, 0, 42, 3, true, 0);
                            } else {
                                if (menuId == 41) {
                                    // Difficulty choice
                                    int difficulty = menuSelection;
                                    // The difficulty is stored and saved before the mission
                                    // starts.
                                    saveData[5] = (byte) difficulty;
                                    saveGame();
                                    enterMission(selectedMission);
                                    menuActive = false;
                                    transitionPhase = 0;
                                    transitionTime = 0L;
                                    requestState(4);
                                    break menuInput;
                                }
                                if (menuId == 164) {
                                    openDialog(251);
                                    menuTransition = 2;
                                } else {
                                    // Menu 251 closes the menu and goes through state 4, heading
                                    // for state 22 when the rating prompt is enabled and for state
                                    // 6 otherwise.
                                    if (menuId == 251) {
                                        if (RatingPrompt.isEnabled()) {
                                            menuActive = false;
                                            transitionTarget = 22;
                                            transitionType = 2;
                                            requestState(4);
                                            onRatingAccepted();
                                            System.out.println("MENU_XPLAYER_DID_YOU_LIKE, menu_Transition: " + menuTransition);
                                            break menuInput;
                                        }
                                        menuActive = false;
                                        transitionTarget = 6;
                                        transitionType = 2;
                                        requestState(4);
                                        break menuInput;
                                    }
                                    // All other menus simply start closing.
                                    menuTransition = 3;
                                    menuClosing = true;
                                }
                            }
                        }

                        if ((menuType == 1 || menuType == 2) && menuCanGoBack && key == 19) {
                            playBackSound();
                            menuClosing = true;
                            menuTransition = 3;
                            // The selection is negated, so a back-out ends with zero or a negative
                            // value instead of the chosen index.
                            menuSelection = -menuSelection;
                        }

                        updateTransition(true);
                    }
                }

                // The state is drawn beneath the menu, and the menu is drawn on top of it.
                handleState(2);
                needsRedraw = false;
                if (menuActive) {
                    drawMenu(BaseCanvas.graphics);
                    Graphics menuGraphics = BaseCanvas.graphics;
                    // The menu shows its own soft keys, then the state's soft keys are restored so
                    // they remain after the menu closes.
                    int savedRight = rightSoftKey;
                    int savedLeft = leftSoftKey;
                    boolean savedVisible = softKeysVisible;
                    if (menuType != 1 && menuType != 2) {
                        setSoftKeys(-1, 1, true);
                    } else if (menuCanGoBack) {
                        setSoftKeys(2, 0, true);
                    } else {
                        setSoftKeys(-1, 0, true);
                    }

                    drawSoftKeys(menuGraphics);
                    setSoftKeys(savedLeft, savedRight, savedVisible);
                }

                // In the frame a menu closes, keys are cleared so the closing press is not seen by
                // the state's logic.
                if (!menuActive) {
                    BaseCanvas.resetKeys();
                    handleState(1);
                }
            } else {
                handleState(1);
                // If the state's logic opened a menu, drawing is skipped for this frame.
                if (!menuActive) {
                    handleState(2);
                    drawSoftKeys(BaseCanvas.graphics);
                }
            }

            // The exit event runs for the old state before the switch, and the entry event follows
            // next frame through stateEntered.
            if (stateChangeRequested) {
                handleState(3);
                stateChangeRequested = false;
                stateEntered = true;
                previousState = currentState;
                currentState = nextState;
                nextState = -1;
            }

            stateFrames++;
            stateTime += BaseCanvas.frameTime;
            if (currentState != 4 && currentState != 6 && timerRunning) {
                // The remaining time drops by one per frame, not per millisecond, and it does not
                // drop in states 4 and 6.
                BaseCanvas.timeRemaining--;
            }

            FrameTimer.endFrame();
        } catch (Exception e) {
            lastException = e;
            e.printStackTrace();
        }

        if (debugMode) {
            // The debug overlay draws the timer and frame time in red, and the last exception in
            // yellow.
            BaseCanvas.graphics.setColor(16711680);
            BaseCanvas.graphics.drawString("" + formatTime(debugTime), 5, 5, 0);
            BaseCanvas.graphics.drawString("" + BaseCanvas.frameTime, 235, 5, Graphics.TOP | Graphics.RIGHT);
            if (lastException != null) {
                BaseCanvas.graphics.setColor(16776960);
                BaseCanvas.graphics.drawString(lastException.toString(), 5, 25, 0);
                String message;
                if ((message = lastException.getMessage()) != null) {
                    BaseCanvas.graphics.drawString(message, 5, 45, 0);
                }
            }
        }
    }
}
