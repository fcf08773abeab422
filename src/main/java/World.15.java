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
import javax.microedition.lcdui.Graphics;

public final class World extends MathUtil implements Handler, Screen, Resettable, Collidable {

    /**
     * The state being left, recorded by runFrame at the moment it switches to pendingState.
     */
    private static int previousScreen;
    /**
     * Active state passed through handleState; values below 12 pick the lighter dialog fill, and
     * states 4 and 6 stop MathUtil.countdown from ticking.
     */
    private static int currentState;
    /**
     * State to enter at the end of a frame in which paused is set; runFrame sets it back to -1
     * after the switch.
     */
    private static int pendingState;
    /**
     * Read only at the end of runFrame, where it triggers the state switch and is cleared again.
     */
    private static boolean paused;
    /**
     * When true, the next runFrame resets the frame counters and calls handleState(0) before
     * anything else; the constructor and every state switch set it.
     */
    private static boolean initPending;
    /**
     * Frames since the current state started; cleared on init and incremented at the end of every
     * frame that throws nothing.
     */
    public static int frameCount2;
    /**
     * Sum of MathUtil.frameDelta since the current state started.
     */
    private static int elapsedTime;
    /** Frames left during which the screen is fully redrawn */
    private static int redrawCountdown = 0;
    private static int comboCount;
    private static int nextScreen;
    private static boolean hasHeader;
    private static String headerText;
    public static int stateValue;
    /**
     * rightCommand, leftCommand and commandFlag are saved before a dialog draws its own command
     * bar and restored afterwards, so the screen underneath keeps its commands.
     */
    private static int rightCommand = -1;
    private static int leftCommand = -1;
    private static boolean commandFlag = false;
    /**
     * While true, runFrame sends keys to the dialog code and not to handleState(1).
     */
    private static boolean dialogOpen = false;
    /**
     * Set when a dialog is confirmed or cancelled, together with subState 3, from which point only
     * updateFade runs for the dialog.
     */
    private static boolean dialogClosing = false;
    /** 0: message, 1: two choices, 2: option list */
    private static int dialogType;
    private static int dialogId;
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
    private static int dialogTextHeight;
    private static int dialogOptionCount;
    /** String index of the first dialog option */
    private static int dialogOptionBase;
    private static int pendingLevelIndex;
    /**
     * Cleared for dialogs 251 and 164, so a confirm that does not open another dialog leaves them
     * open.
     */
    private static boolean dialogCanClose = true;
    /**
     * Slot 6 receives selectedIndex when the menu screen gets action 3.
     */
    private static int[] savedSelections = new int[7];
    private static int[] listItems;
    private static int[] itemTypes = new int[20];
    private static int selectedIndex;
    /**
     * Added to the on-screen row position to choose which item each list row shows.
     */
    private static int scrollOffset2;
    /**
     * Modulus that wraps the shifted row position into the item table.
     */
    private static int exitX;
    private static int subState;
    /**
     * Only its length is used here: it fixes the cursor at 7 rows, so moving down from row 6 goes
     * to row 0 and moving up from row 0 goes to row 6.
     */
    private static int[] rowOffsets = {0, 3, 6, 9, 12, 15, 18};
    private static int[] flagIdsA = {103, 105, 107, 115, 117, 119, 121, 123, 125, 127, 129, 131, 139, 141, 143, 145, 147,
            149, 151, 153, 155};
    private static int[] animOffsets = {0, 4, 7, 9, 14, 17, 19};
    private static int[] keyCodes = {72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93,
            95, 96, 97, 98, 99};
    private static int[] columnOffsets = {0, 4, 8, 11, 16, 19, 21};
    private static boolean[] actorActive;
    private static boolean optionFlag;
    public static int creditAmount;
    /** Shows the debug overlay */
    public static boolean debugNoClip;
    /** Position reached in the key sequence */
    private static int inputIndex;
    /** Key sequence checked by advanceInputSequence */
    private static int[] enemyHealth;
    public static boolean blinkOn;
    /** Toggled each time the key sequence is completed */
    private static boolean inSubMenu;
    private static boolean keysEnabled;
    /** Score per star, indexed by saveData[5] */
    private static int[] slotHudHeight;
    /** Start values of the level segments */
    private static int[] enemyType;
    public static boolean busy;
    /** Loaded sprite and font sets */
    public static Frame[] sprites;
    /** Dialog title */
    private static String titleText;
    private static int fadeDirection2;
    /**
     * Drives the reveal clip: the visible band is screenWidth * elapsedMillis / 300 wide, so it
     * reaches full width at 300; it is reset to 0 whenever a reveal restarts.
     */
    private static long elapsedMillis;
    /** Time shown by the debug overlay */
    private static long debugMillis;
    /** current level index*/
    public static int currentLevel;
    /** Persistent game data */
    private static byte[] saveData;
    private boolean wasPressed;
    /** flag that app needs redraw */
    private static boolean needsRedraw;
    /** Measured size of the description text */
    private static int layoutWidth;
    /** Scroll offset of the description text */
    private static int pulseOffset;
    /** Time accumulated for the scroll */
    private static int animFrame;
    /** Selected row */
    private static int cursorRow;
    /**
     * pageStart and pageEnd form the half-open range of list rows drawn; row pageStart appears at
     * y 118.
     */
    private static int pageStart;
    private static int pageEnd;
    /** last error object */
    private static Exception lastError;


    /**
     * Returns true only on the frame that completes the sequence. A key that matches is not
     * re-tested against the first entry, so a wrong key always restarts from position 0, and a
     * poll result of -1 leaves the progress unchanged. On completion it sets bits 0 to 26 (one per
     * keyCodes entry), requests a redraw, enables keys and blinking, and launches level 1 with
     * slot -1.
     */
    private static boolean advanceInputSequence() {
        int key;
        // the next key of the sequence advances, any other key starts over
        if ((key = MathUtil.pollKey()) == enemyHealth[inputIndex]) {
            if (++inputIndex == enemyHealth.length) {
                inputIndex = 0;
                inSubMenu = !inSubMenu;

                // keyCodes has 27 entries, so this sets bit indices 0 through 26; only the count
                // of entries is used, not their values.
                for (int i = 0; i < keyCodes.length; i++) {
                    setBit(i);
                }
                needsRedraw = true;
                keysEnabled = true;
                blinkOn = true;
                boolean flag = false;
                int slot = -1;
                int mode = 1;
                launchLevel(1, slot, flag);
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
        headerText = sprites[1].getText(getStringIndex(314 + currentLevel), Layout.textStyle);
        setFrame(frameCount2);
        // subState 1 together with nextScreen 16 and comboCount 1 hand the screen switch to code
        // outside this method; loadLevel itself does not change state.
        subState = 1;
        nextScreen = 16;
        comboCount = 1;
    }

    /**
     * Action values mirror the codes runFrame gives handleState: 0 initialises the screen, 1 reads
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
            animFrame = 0;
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
                startFinalLevel();
                subState = 4;
                nextScreen = 6;
            } else if (key == 4 || key == 12) {
                startIntroLevel();
                if (++cursorRow >= rowOffsets.length) {
                    cursorRow = 0;
                }
            } else if (key == 3 || key == 10) {
                startIntroLevel();
                if (--cursorRow < 0) {
                    cursorRow = rowOffsets.length - 1;
                }
            }

            if (previousRow != cursorRow) {
                initItemList();
            }

            updateFade(true);

            // Scroll the description when it is too long
            if (layoutWidth > 35) {
                animFrame += MathUtil.frameDelta;
                int maxOffset = layoutWidth - 41 + 25 + 32 + 16;
                int cycleTime = 1000;
                pulseOffset = animFrame * 20 / cycleTime % maxOffset;
            }
        }

        if (action == 2) {
            // The static layer (background, header, list and flag total) is rebuilt only on
            // request or during the forced-redraw countdown; the description further down is
            // redrawn every frame.
            if (needsRedraw || redrawCountdown > 0) {
                drawBackground(MathUtil.graphics);
                drawTicks(MathUtil.graphics);

                // Draw menu header
                sprites[20].drawSprite(MathUtil.graphics, 0, 4, 2, 0, 0, 0);
                sprites[6].drawSprite(MathUtil.graphics, 4, Screen.screenWidth, 25, 0, 0, 0);
                sprites[20].drawSprite(MathUtil.graphics, 3, 0, 24, 0, 0, 0);
                drawHeader(MathUtil.graphics);

                sprites[2].setText(getString(33), null);
                // Uses the width measured by the setText call just before it to right-align the
                // sprite against x 143.
                sprites[20].drawSprite(MathUtil.graphics, 1, 143 - Frame.lastSpriteWidth, 1, 0, 0, 0);
                sprites[2].drawText(MathUtil.graphics, getString(33), 3, 42, 36, true);


                Graphics g = MathUtil.graphics;
                if (needsRedraw || redrawCountdown > 0) {
                    int y1 = 118;
                    int i = pageStart;
                    while (i < pageEnd) {
                        int j1;
                        // Java's % keeps the sign of the dividend, so a negative shifted position
                        // fails this test and the row stays blank while y still advances by 24.
                        if ((j1 = (scrollOffset2 + i - pageStart) % exitX) >= 0) {
                            String name;
                            if (listItems != null) {
                                // The top four bits of the item entry are masked off before it is
                                // used as a string index.
                                name = getString(itemTypes[j1] & 0xfffffff);
                            } else {
                                // Without a loaded item list the row shows string 0 followed by a
                                // 1-based number, for example the base text plus " 3" for position
                                // 2.
                                name = new StringBuffer().append(getString(0)).append(" ").append(j1 + 1).toString();
                            }

                            // Row cursorRow and column i - pageStart of the flag grid pick sprite
                            // frame 13 when set and 14 when clear.
                            if (isFlagSet(cursorRow, i - pageStart)) {
                                sprites[11].drawSprite(MathUtil.graphics, 13, 2, y1, 0, 0, 0);
                            } else {
                                sprites[11].drawSprite(MathUtil.graphics, 14, 2, y1, 0, 0, 0);
                            }
                            sprites[11].drawSprite(g, 21, 24, y1 + 3 - 5, 0, 0, 0);

                            // Wrap long names onto a second line
                            String displayText = new StringBuffer().append("\\1").append(name).append("\\0").toString();
                            // wrapText is read as element 0 holding the line count and element 1
                            // the break position; if there is more than one line, the tail goes 9
                            // pixels lower and the head drops the character before the break.
                            short wrapped[] = sprites[1].wrapText(displayText, 146);
                            short len = wrapped[0];
                            short chars2 = wrapped[1];
                            if (len > 1) {
                                String displayText2 = new StringBuffer().append("\\1").append(displayText.substring(chars2)).toString();
                                // Both halves are wrapped in the same opening and closing markers
                                // as the full string, so each is drawn in the same style.
                                displayText = new StringBuffer().append(displayText.substring(0, chars2 - 1)).append("\\0").toString();
                                sprites[1].drawText(g, displayText2, 24, y1 + 9 - 5, 6, true);
                            }
                            sprites[1].drawText(g, displayText, 24, y1 - 5, 6, true);
                        }

                        y1 += 24;
                        i++;
                    }

                    sprites[11].drawSprite(MathUtil.graphics, 13, 70, 300, 0, 0, 0);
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
                        sprites[2].drawText(g, flagCount, totalFlags > 9 ? 102 : 107, 300, 6, true);
                    }

                    // Addition binds tighter than the shift, so the index is 104 + 2 *
                    // (selectedIndex + 3 * cursorRow); for example row 2, item 1 gives 104 + 14 =
                    // 118.
                    String text = getString(104 + (selectedIndex + cursorRow * 3 << 1));
                    layoutWidth = measureTextHeight(text, 51, sprites[1]);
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
        // handleState(0).
        super(arg, arg2);
        {
            int[] arr = {209, 210};
        }
        wasPressed = false;
        MathUtil.setOption(false, 50, 8);
        MathUtil.setOption(false, 52, 10);
        MathUtil.setOption(false, 54, 12);
        MathUtil.setOption(false, 56, 14);
        MathUtil.setOption(false, 53, 11);
        {
            previousScreen = -1;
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
            if (MathUtil.forceRedraw) {
                // The countdown is decremented in the same frame, so a forced redraw covers this
                // frame and the next three (values 4, 3, 2 and 1 all pass the > 0 tests).
                redrawCountdown = 5;
            }
            redrawCountdown--;
            if (initPending) {
                initPending = false;
                frameCount2 = 0;
                elapsedTime = 0;
                handleState(0);
            }
            if (dialogOpen) {
                dialogInput: {
                    // subState 3 means the dialog is closing; keys are ignored and only the fade
                    // advances.
                    if (subState == 3) {
                        updateFade(true);
                    } else {
                        if (dialogId == 251 || dialogId == 164) {
                            dialogCanClose = false;
                        }
                        int key = MathUtil.pollKey();
                        if (dialogType == 1) {
                            if (MathUtil.forceRedraw) {
                                dialogSelection = 0;
                                needsRedraw = true;
                            }
                            if (key == 2 || key == 14 || key == 1 || key == 8) {
                                startIntroLevel();
                                // Modulo 2 toggles between the two choices, so any of the four
                                // keys moves in either direction.
                                dialogSelection = (dialogSelection + 1) % 2;
                                needsRedraw = true;
                            }
                        } else if (dialogType == 2) {
                            int optionCount = dialogOptionCount;
                            // When the option is unavailable the last entry is dropped from the
                            // cycle, so it can never be selected.
                            if (!isOptionAvailable()) {
                                optionCount--;
                            }
                            if (key != 2 && key != 14) {
                                if (key == 1 || key == 8) {
                                    startIntroLevel();
                                    // Adding optionCount before the modulo keeps the index
                                    // non-negative; with 3 options, moving up from 0 gives (0 - 1
                                    // + 3) % 3 = 2.
                                    dialogSelection = (dialogSelection - 1 + optionCount) % optionCount;
                                    needsRedraw = true;
                                }
                            } else {
                                startIntroLevel();
                                dialogSelection = (dialogSelection + 1) % optionCount;
                                needsRedraw = true;
                            }
                        }
                        // && binds tighter than ||, so keys 18 and 5 always confirm while key 11
                        // confirms only when subState is 0; key 18 confirms without the sound.
                        if (key == 18 || key == 5 || key == 11 && subState == 0) {
                            if (key != 18) {
                                playConfirmSound();
                            }
                            if (dialogId == 48 && dialogSelection == 1) {
                                if (saveData[9] == 1) {
                                    restoreProgress(0);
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
                                    writeSave();
                                }
                                subState = 2;
                                // After dialog 48 is answered with choice 1, it either restores or
                                // resets progress and then chains straight into dialog 41.
                                showChoiceDialog(41, 0, 42, 3, true, 0);
                            } else {
                                if (dialogId == 41) {
                                    int selection = dialogSelection;
                                    // The chosen slot is stored in saveData[5], which countStars
                                    // and formatCurrentLevel use to look up the score per star.
                                    saveData[5] = (byte) selection;
                                    writeSave();
                                    loadLevel(pendingLevelIndex);
                                    dialogOpen = false;
                                    fadeDirection2 = 0;
                                    elapsedMillis = 0L;
                                    requestState(4);
                                    needsRedraw = false;
                                    break dialogInput;
                                }
                                // For dialogs 164 and 251, key 18 skips these branches, and
                                // because dialogCanClose was cleared for them the key then has no
                                // effect.
                                if (dialogId == 164 && key != 18) {
                                    showDialog(251);
                                    subState = 2;
                                } else {
                                    if (dialogId == 251 && key != 18) {
                                        // Both outcomes close the dialog and request state 4 with
                                        // comboCount 2; only the next screen differs (22 with the
                                        // extra action, otherwise 6).
                                        if (Extras.isAvailable()) {
                                            dialogOpen = false;
                                            nextScreen = 22;
                                            comboCount = 2;
                                            requestState(4);
                                            handleExtraAction();
                                            break dialogInput;
                                        }
                                        dialogOpen = false;
                                        nextScreen = 6;
                                        comboCount = 2;
                                        requestState(4);
                                        break dialogInput;
                                    }
                                    if (dialogCanClose) {
                                        subState = 3;
                                        dialogClosing = true;
                                    }
                                }
                            }
                        }
                        if ((dialogType == 1 || dialogType == 2) && dialogCancelable && key == 19) {
                            startFinalLevel();
                            dialogClosing = true;
                            subState = 3;
                            // Negation marks the choice as cancelled while keeping which row was
                            // highlighted, so the drawing code strips the sign.
                            dialogSelection = -dialogSelection;
                        }
                        updateFade(true);
                    }
                }
                if (needsRedraw || redrawCountdown > 0) {
                    // The screen under the dialog is drawn first through handleState(2), then the
                    // dialog is painted over it inside the centred reveal clip.
                    handleState(2);
                    needsRedraw = false;
                    if (dialogOpen) {
                        Graphics g = MathUtil.graphics;
                        int clipWidth = (int) (Screen.screenWidth * elapsedMillis / 300L);
                        MathUtil.setClip(Screen.screenWidth - clipWidth >> 1, 0, clipWidth, Screen.screenHeight);
                        int centerY = Collidable.dialogCenterY;
                        int boxHeight = dialogTextHeight + 32;
                        if (dialogType == 0) {
                            // Each box is filled in one of two colours depending on currentState,
                            // outlined twice with a 1-pixel inset, and given a 4-pixel strip just
                            // below its bottom edge.
                            MathUtil.setFillColor(currentState < 12 ? -2144127594 : -13421162);
                            fillBox(Collidable.dialogX, Collidable.dialogCenterY - (boxHeight >> 1), Collidable.dialogWidth, boxHeight);
                            MathUtil.graphics.setColor(-1);
                            MathUtil.drawRect(Collidable.dialogX, Collidable.dialogCenterY - (boxHeight >> 1), Collidable.dialogWidth, boxHeight);
                            MathUtil.drawRect(Collidable.dialogX + 1, Collidable.dialogCenterY - (boxHeight >> 1) + 1, Collidable.dialogWidth - 2, boxHeight - 2);
                            MathUtil.graphics.setColor(0);
                            MathUtil.fillRect(Collidable.dialogX, Collidable.dialogCenterY + (boxHeight >> 1) + 1, Collidable.dialogWidth, 4);
                            sprites[2].drawLabel(g, titleText, Screen.screenWidth >> 1, centerY, 3);
                        } else if (dialogType == 1) {
                            // Two-choice dialogs add 56 pixels for the choice lines; for example a
                            // text height of 20 gives 20 + 32 + 56 = 108.
                            boxHeight += 56;
                            MathUtil.setFillColor(currentState < 12 ? -2144127594 : -13421162);
                            MathUtil.graphics.setColor(0);
                            MathUtil.fillRect(Collidable.dialogX, Collidable.dialogCenterY + (boxHeight >> 1) + 1, Collidable.dialogWidth, 4);
                            fillBox(Collidable.dialogX, Collidable.dialogCenterY - (boxHeight >> 1), Collidable.dialogWidth, boxHeight);
                            MathUtil.graphics.setColor(-1);
                            MathUtil.drawRect(Collidable.dialogX, Collidable.dialogCenterY - (boxHeight >> 1), Collidable.dialogWidth, boxHeight);
                            MathUtil.drawRect(Collidable.dialogX + 1, Collidable.dialogCenterY - (boxHeight >> 1) + 1, Collidable.dialogWidth - 2, boxHeight - 2);
                            MathUtil.graphics.setColor(0);
                            MathUtil.fillRect(Collidable.dialogX, Collidable.dialogCenterY + (boxHeight >> 1) + 1, Collidable.dialogWidth, 4);
                            int titleY = centerY - (boxHeight >> 1) + 16 + (dialogTextHeight >> 1);
                            sprites[2].drawLabel(g, titleText, Screen.screenWidth >> 1, titleY, 3);
                            int optionY = titleY + ((dialogTextHeight >> 1) + 13 + 15);
                            sprites[2].setText(getString(6), null);
                            int textHeight = Frame.lastTextHeight;
                            // highlight behind the selected choice
                            MathUtil.setFillColor(-798461201);
                            // Selection 0 moves the highlight down 19 pixels, onto the second
                            // line; together with the colour choices below, selection 1 means the
                            // upper line (string 6) and selection 0 the lower line (string 7).
                            fillBox(Collidable.dialogX + 2, optionY - (textHeight >> 1) + ((dialogSelection < 0 ? -dialogSelection : dialogSelection) == 0 ? 19 : 0) - 5, Collidable.dialogWidth - 3, textHeight + 10);
                            sprites[2].selectColor((dialogSelection < 0 ? -dialogSelection : dialogSelection) == 1 ? 0 : 1);
                            sprites[2].drawText(g, getString(6), Screen.screenWidth >> 1, optionY, 3, true);
                            optionY += 19;
                            sprites[2].selectColor((dialogSelection < 0 ? -dialogSelection : dialogSelection) == 0 ? 0 : 1);
                            sprites[2].drawText(g, getString(7), Screen.screenWidth >> 1, optionY, 3, true);
                        } else if (dialogType == 2) {
                            // The list adds 26 pixels plus 15 per option; a text height of 20 with
                            // 3 options gives 52 + 26 + 45 = 123.
                            int listHeight = boxHeight + (26 + dialogOptionCount * 15);
                            MathUtil.setFillColor(currentState < 12 ? -2144127594 : -13421162);
                            fillBox(Collidable.dialogX, Collidable.dialogCenterY - (listHeight >> 1), Collidable.dialogWidth, listHeight);
                            MathUtil.graphics.setColor(-1);
                            MathUtil.drawRect(Collidable.dialogX, Collidable.dialogCenterY - (listHeight >> 1), Collidable.dialogWidth, listHeight);
                            MathUtil.drawRect(Collidable.dialogX + 1, Collidable.dialogCenterY - (listHeight >> 1) + 1, Collidable.dialogWidth - 2, listHeight - 2);
                            MathUtil.graphics.setColor(0);
                            MathUtil.fillRect(Collidable.dialogX, Collidable.dialogCenterY + (listHeight >> 1) + 1, Collidable.dialogWidth, 4);
                            int titleY = centerY - (listHeight >> 1) + 16 + (dialogTextHeight >> 1);
                            sprites[2].drawLabel(g, titleText, Screen.screenWidth >> 1, titleY, 3);
                            int optionY = titleY + ((dialogTextHeight >> 1) + 13 + 15);
                            for (int option = 0; option < dialogOptionCount; option++) {
                                sprites[2].setText(getString(dialogOptionBase + option), null);
                                int textHeight = Frame.lastTextHeight;
                                if ((dialogSelection < 0 ? -dialogSelection : dialogSelection) == option) {
                                    MathUtil.setFillColor(-798461201);
                                    fillBox(Collidable.dialogX + 2, optionY - (textHeight >> 1) - 5, Collidable.dialogWidth - 3, textHeight + 10);
                                }
                                sprites[2].selectColor((dialogSelection < 0 ? -dialogSelection : dialogSelection) == option ? 0 : 1);
                                sprites[2].drawText(g, getString(dialogOptionBase + option), Screen.screenWidth >> 1, optionY, 3, true);
                                // Option 2 gets a marker sprite when unavailable, while the input
                                // code removes the last option from the cycle in that same case.
                                if (option == 2 && !isOptionAvailable()) {
                                    sprites[4].drawSprite(MathUtil.graphics, 259, 139, optionY - 8, 0, 0, 0);
                                }
                                optionY += 15;
                            }
                        }
                        // draw the commands for the dialog, then restore the previous ones
                        Graphics commandGraphics = MathUtil.graphics;
                        int savedRight = rightCommand;
                        int savedLeft = leftCommand;
                        boolean savedFlag = commandFlag;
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
                        drawCommandBar(commandGraphics);
                        setPendingState(savedLeft, savedRight, savedFlag);
                    }
                }
                // Runs when the dialog was closed during this frame's input, so the screen below
                // updates on the same frame.
                if (!dialogOpen) {
                    MathUtil.flush();
                    handleState(1);
                }
            } else {
                handleState(1);
                // handleState(1) may open a dialog; the draw and the command bar are then skipped,
                // and the dialog path takes over from the next frame.
                if (!dialogOpen) {
                    handleState(2);
                    drawCommandBar(MathUtil.graphics);
                }
            }
            // Switching happens only at the end of a frame: the old state gets handleState(3), and
            // the new one gets handleState(0) on the following frame through initPending.
            if (paused) {
                handleState(3);
                paused = false;
                initPending = true;
                previousScreen = currentState;
                currentState = pendingState;
                pendingState = -1;
            }
            frameCount2++;
            elapsedTime += MathUtil.frameDelta;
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
            MathUtil.graphics.drawString(new StringBuffer().append("").append(formatTime(debugMillis)).toString(), 5, 5, 0);
            // Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the frame delta is right-aligned at x
            // 235.
            MathUtil.graphics.drawString(new StringBuffer().append("").append(MathUtil.frameDelta).toString(), 235, 5, 24);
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
