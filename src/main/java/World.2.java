/*
 * Runs the game's screens as a state machine whose data lives entirely in static fields.
 * handleEvent picks a per-screen method from currentState and passes it a phase code, and each
 * screen method branches on that code. The enter phase builds item lists, picks sprites and resets
 * fade and redraw flags. The update phase reads keys and either calls changeState at once, or sets
 * subState to 4 with a target in nextScreen, or opens a dialog whose answer comes back later
 * through actionPending, commandId and commandArg. Most paint phases only draw when needsRedraw or
 * fadeTimer2 asks for it, and leave phases store the menu cursor in savedSelections.
 */
import javax.microedition.lcdui.Image;

public final class World extends MathUtil implements Sizes, Screen, Fractions, Collidable {
    /**
     * Read by the main menu (22 plays a cue on entry) and by the help screen (12 sends Back to the
     * pause menu instead of the main menu).
     */
    private static int prevScreen;
    /**
     * Key of the dispatch switch in handleEvent; the gameplay update also checks it is still 16
     * before starting a pending track.
     */
    private static int currentState;
    private static boolean stateFlag;
    /**
     * Compared against 3000 by the splash screen before it moves on, and gameplay only repaints
     * the scene when it is non-zero.
     */
    private static int elapsedTime;
    /**
     * A positive value forces a repaint in screens that otherwise draw only when needsRedraw is
     * set.
     */
    private static int fadeTimer2 = 0;
    private static int lives;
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
     * Target screen used together with subState 4, written in place of an immediate changeState
     * call.
     */
    private static int nextScreen;
    private static boolean scrollDone;
    private static boolean finished;
    private static boolean hasHeader;
    private static boolean fireHeld;
    private static boolean clearBackground;
    private static String headerText;
    private static String currentPath;
    public static int frameCounter2;
    private static boolean flagUp = false;
    /**
     * Set when a dialog has been answered; update phases clear it first and then read commandId
     * and commandArg, so each answer is handled once.
     */
    private static boolean actionPending = false;
    private static int dialogType;
    private static int commandId;
    private static String dialogText;
    private static int commandArg;
    private static int dialogHeight;
    private static boolean active2 = true;
    /**
     * Remembered cursor positions, written on leave: slot 0 for the main menu, help and credits, 1
     * for the options lists, 2 for sound, 3 for music and 6 for the level-list submenu.
     */
    private static int[] savedSelections = new int[7];
    /**
     * Ids of the entries in the current list; every comparison masks with 0xfffffff, so only the
     * low 28 bits identify an entry and the top four bits are ignored.
     */
    private static int[] itemTypes = new int[20];
    private static int selectedIndex;
    private static int subState;
    /**
     * Main menu entries, handed to setItemList in state 6; the update code compares the masked
     * item ids against these same values to choose the action.
     */
    private static int[] cueCodes = {52, 29, 58, 33, 31, 34, 35, 37, 39};
    /**
     * First list index of each of the seven level-select rows; its length also sets where
     * cursorRow wraps.
     */
    private static int[] animOffsets = {0, 4, 7, 9, 14, 17, 19};
    private static int[] columnSpans = {3, 3, 2, 3, 3, 2, 3};
    private static int[] columnOffsets = {0, 4, 8, 11, 16, 19, 21};
    /**
     * Pause menu entries, compared against the selection in state 12.
     */
    private static int[] bonusIds = {53, 34, 35, 28, 39};
    /**
     * Two-entry yes/no list shared by the sound and music screens; id 18 means on and id 19 means
     * off.
     */
    private static int[] bonusFrames = {18, 19};
    private static int[] altMenuIds;
    static int lastLevel;
    /**
     * Track queued for the gameplay screen; a value above zero is started once nextSelection
     * counts down to zero, and -1 then marks the queue empty.
     */
    private static int pendingLevel;
    private static int nextSelection;
    private static boolean dirty;
    /**
     * Toggles flipped by held key combinations in the gameplay update; the first two choose
     * overlays in the gameplay paint.
     */
    private static boolean debugOverlay;
    private static boolean debugGrid;
    public static boolean debugInfo;
    public static boolean debugLog;
    public static boolean debugFlag;
    public static boolean debugNoClip;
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
    private static boolean debugBounds;
    private static boolean bonusActive;
    private static boolean dragging;
    private static int[] enemySpan;
    private static boolean inSubMenu;
    /**
     * Gates the loader's skip keys and the gameplay debug toggles.
     */
    private static boolean keysEnabled;
    /**
     * Set while gameplay is handing off to another screen; while true, a suspend no longer
     * triggers the pause menu.
     */
    public static boolean busy;
    private static Image[] images;
    public static Frame[] sprites;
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
    public static int currentLevel;
    /**
     * Stored settings bytes: byte 0 is cleared at start-up, byte 2 configures Sprite, and byte 8
     * decides whether the main menu's continue entry (52) is enabled and which level it loads.
     */
    private static byte[] saveData;
    private static Sprite cursor;
    private static int[] workBuffer;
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
    private static int[] rowValues;
    private static int[] columnValues;
    private static int[] slotValues;
    private static int[] slotCounts;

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
            changeState(2);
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
            resetMenuSlots();
            MathUtil.openArchive("/1", 0, 1);
        }
        // The splash screen leaves only when elapsedTime passes 3000 and consumeTransition returns
        // false; comboCount 0 makes the loader use a bar divisor of 12, and nextScreen 3 is stored
        // before the switch to state 4.
        if (i == 1 && elapsedTime > 3000 && !consumeTransition()) {
            nextScreen = 3;
            comboCount = 0;
            changeState(4);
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
            useSprite(-1, -1, false);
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
                changeState(6);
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
            useSprite(-1, -1, false);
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
            releaseSlots();
            resetMenuSlots();
        }
        if (i == 3) {
            // Leaving resets comboCount to 4, a value with no case in the enter switch above.
            comboCount = 4;
            MathUtil.resetKeys();
            releaseSlots();
            resetMenuSlots();
        }
        if (i == 1) {
            loadStep();
            // With keysEnabled, pressing 11 or 5 runs loadStep in a loop until finished, so the
            // rest of the loading happens in a single tick.
            if (keysEnabled && (MathUtil.isKeyPressed(11) || MathUtil.isKeyPressed(5))) {
                while (!finished) {
                    loadStep();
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
            setItemList(0, cueCodes, 5);
            useSprite(-1, -3, false);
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
                drawProgress(mg, 47, 97, false);
                sprites[11].drawFrame(mg, 16, 159, 215, 0, 0, 0);
                drawProgress(mg, 47, 97, true);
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
     * Level select: seven rows, each of which is locked or open according to highestUnlocked;
     * inSubMenu adds a cursor over entries inside the row.
     */
    private void initState7(int i) {
        if (i == 0) {
            useSprite(-4, -3, false);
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
            if ((iKey == 18 || iKey == 5 || iKey == 11) && (cursorRow <= highestUnlocked() || inSubMenu)) {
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
                if (cursorRow > highestUnlocked() && !inSubMenu) {
                    useSprite(-4, -1, false);
                } else {
                    useSprite(-4, -3, false);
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
            setItemList(1, altMenuIds, 5);
            useSprite(2, 0, false);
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
                    // The sound setting is read before releaseLayer and written back afterwards,
                    // so it stays the same across the reset before saveSettings stores it.
                    boolean soundEnabled = isSoundEnabled();
                    releaseLayer();
                    setSoundEnabled(soundEnabled);
                    saveSettings();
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
                drawTitleBar(mg, -2144127594, -1);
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
            setItemList(2, bonusFrames, 5);
            useSprite(2, 0, false);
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
            drawTitleBar(mg, -2144127594, -1);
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
            setItemList(3, bonusFrames, 5);
            useSprite(2, 0, false);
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
            drawTitleBar(mg, -2144127594, -1);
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
                useSprite(-4, -1, false);
            } else {
                useSprite(2, -1, false);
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
                handleNavigation2();
                // Adding 9 before the modulo keeps the result non-negative: from 0, left gives 8,
                // and from 6, left gives 5, which is skipped to 4.
                selectedIndex = (selectedIndex + 9 - 1) % 9;
                if (selectedIndex == 5) {
                    selectedIndex = (selectedIndex + 9 - 1) % 9;
                }
                needsRedraw = true;
            } else if (key == 4 || key == 12) {
                handleNavigation2();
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
                    changeState(12);
                } else {
                    changeState(6);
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
            setItemList(4, bonusIds, 5);
            useSprite(2, 0, false);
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
                    changeState(4);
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
                drawTitleBar(mg, -13421162, -1);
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
            setItemList(1, altMenuIds, 5);
            disableListItem(46, true);
            useSprite(2, 0, false);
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
            drawTitleBar(mg, -13421162, -1);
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
            setItemList(2, bonusFrames, 5);
            useSprite(2, 0, false);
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
            drawTitleBar(mg, -13421162, -1);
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
            setItemList(3, bonusFrames, 5);
            useSprite(2, 0, false);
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
            drawTitleBar(mg, -13421162, -1);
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
            useSprite(-2, -2, false);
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
                    changeState(20);
                    startLevel(1, 36, false);
                }
            } else {
                busy = true;
                stopLevel(0);
                Actor.clearFlags();
                changeState(12);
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
                    debugBounds = !debugBounds;
                }
                // debugFlag needs both key codes 8 and 14 held past the threshold at the same
                // time.
                if (isTimeElapsed(8, 673L) && isTimeElapsed(14, 673L)) {
                    MathUtil.resetKeys();
                    debugFlag = !debugFlag;
                }
            }
            // A queued track waits until channel 0 is silent, then counts nextSelection down by
            // one per tick and starts the track once it reaches zero.
            if (currentState == 16 && !busy && pendingLevel > 0 && !Sprite.isActive(0)) {
                nextSelection--;
                if (nextSelection == 0) {
                    startLevel(0, pendingLevel, true);
                    pendingLevel = -1;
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
            useSprite(-4, -1, false);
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
                changeState(6);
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
            useSprite(2, -1, false);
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
                    handleNavigation2();
                    // Adding 2 modulo 3 steps back one tab with wrapping, so from tab 0 it goes to
                    // tab 2; a tab change resets both scroll values.
                    activeTab = (activeTab + 2) % 3;
                    fadeTarget = 0;
                    fadeTimer = 0;
                    needsRedraw = true;
                } else if (MathUtil.isKeyPressed(4) || MathUtil.isKeyPressed(12)) {
                    handleNavigation2();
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
                    int iCountCurrentItems = countCurrentItems(false);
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
            useSprite(-1, -1, false);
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
                changeState(6);
            }
        }
        if (i == 2) {
            Renderer.paint(mg);
        }
    }
}
