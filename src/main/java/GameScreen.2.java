/*
 * Runs every screen of the game as one state machine on a 240 by 320 canvas. updateState is called
 * with a phase for the current state: phase 0 sets the screen up, 1 reads keys and advances logic
 * once per tick, 2 paints, and 3 tears down. States hand over either at once through setState or
 * by setting targetState with a transitionType. The loading state 4 feeds loadNextChunk until
 * loadingDone and then calls processPendingState. Static fields carry the menu cursor, dialog
 * result, loader progress and debug switches between states, so each enter phase resets whatever
 * its own update and paint phases read.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    /**
     * The help screen reads this so that its back key returns to the pause menu (12) when help was
     * opened from there, and to the main menu (6) otherwise.
     */
    private static int previousState;
    /**
     * Selects the case that updateState runs; every state change in this method goes through
     * setState.
     */
    private static int currentState;
    private static boolean inputLocked;
    /**
     * The logo screen hands over once this exceeds 3000, and any key resets it to 0 so the wait
     * starts again. Gameplay skips drawing the scene while it is still 0.
     */
    private static int stateTime;
    /**
     * While above zero, the chapter select and stats screens repaint even when repaintNeeded is
     * false.
     */
    private static int redrawFrames = 0;
    private static int loadType;
    /**
     * Shared by two screens: the loader resets it to 0 on entry, and the credits use it as the y
     * position of the scrolling text.
     */
    private static int scrollY;
    /**
     * Progress of the loader; the bar width is 240 * loadStep / loadStepCount, capped at 240.
     */
    private static int loadStep;
    private static int loadStepCount;
    /**
     * The loader type wanted for the next entry into state 4, read once on entry. It is set back
     * to 4 when the loader leaves and when gameplay starts, so a caller must set it before each
     * setState(4).
     */
    private static int nextLoadType;
    /**
     * The state to reach once loading, or a menu transition, has finished.
     */
    private static int targetState;
    private static boolean loadingActive;
    /**
     * Checked every loader tick; once true the loader calls processPendingState, stops drawing the
     * bar and shows the blinking continue prompt.
     */
    private static boolean loadingDone;
    /**
     * When set, the loader paints its full panel with bars, the level text and the prompt; when
     * clear, it paints only the progress bar.
     */
    private static boolean showLoadingInfo;
    private static boolean drawScene;
    private static boolean clearBackground;
    /**
     * Placed in front of the wrapped level text 343 + currentLevel on the loading panel.
     */
    private static String loadingHint;
    private static String loadingText;
    public static int checkpointX;
    private static boolean menuBusy = false;
    /**
     * While true, menu paint phases skip their own content and the title screen hides its prompt.
     */
    private static boolean dialogVisible = false;
    /**
     * Raised when a dialog ends. The menu that opened the dialog clears it in its next update and
     * reads dialogId and dialogAnswer there; an answer of 1 is the one that triggers the action.
     */
    private static boolean dialogClosed = false;
    private static int dialogScroll;
    private static int dialogId;
    private static String dialogText;
    private static int dialogAnswer;
    private static boolean dialogBlocking;
    /**
     * Pixel height of wrappedText, taken from Sprite.textHeight right after measureText.
     */
    private static int dialogTextHeight;
    /**
     * Cursor positions stored on leaving a menu: slot 0 for the main menu (help and credits write
     * 0 there), 1 for options, 2 for sound, 3 for vibration, 4 for pause, and 6 for the chapter
     * debug list.
     */
    private static int[] savedMenuIndex = new int[7];
    /**
     * Entries of the active menu. Every comparison masks with 0xfffffff, so only the low 28 bits,
     * a text id, decide which branch runs.
     */
    private static int[] menuItems = new int[20];
    /**
     * The highlighted entry in menuItems. The help screen reuses it as a page number from 0 to 8.
     */
    private static int menuIndex;
    /**
     * In the shown code, 2 goes with opening a dialog over the menu and 4 with moving to
     * targetState.
     */
    private static int transitionType;
    /**
     * Text ids of the main menu entries. Entry 31 is removed when Platform is not available, and
     * entry 52 when there is no saved level.
     */
    private static int[] mainMenuItems = {52, 29, 58, 33, 31, 34, 35, 37, 39};
    private static int[] rowOffsets = {0, 3, 6, 9, 12, 15, 18, 21, 24, 27};
    private static int[] iconFrames = {103, 105, 107, 109, 111, 113, 115, 117, 119, 121, 123, 125, 127, 129, 131, 133, 135, 137,
            139, 141, 143, 145, 147, 149, 151, 153, 155, 157, 159, 161};
    /**
     * The first entry index for each of the ten chapters. The chapter screen adds the debug cursor
     * to it to get the start entry handed to the option dialog; for example, chapter 2 with cursor
     * 0 gives 4.
     */
    private static int[] chapterOffsets = {0, 3, 4, 7, 9, 12, 14, 17, 19, 22};
    private static int[] tileFrames = {72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93,
            95, 96, 97, 98, 99};
    private static int[] sectionOffsets = {0, 3, 4, 8, 11, 14, 16, 19, 21, 24};
    private static int[] pauseMenuItems = {53, 34, 35, 28, 39};
    /**
     * Text ids used by the sound and vibration screens. Index 0 (18) turns the setting on and
     * index 1 (19) turns it off, which is why those screens preselect 0 or 1 from the current
     * setting.
     */
    private static int[] yesNoItems = {18, 19};
    private static int[] optionsMenuItems;
    /**
     * A value of 7 or 3 makes gameplay start an Animation sequence instead of the per-level music.
     */
    private static int sceneType;
    private static short[] lineOffsets;
    public static int cameraX;
    public static int cameraY;
    private static boolean showDebugInfo;
    private static boolean showPathDebug;
    public static boolean showCollision;
    public static boolean slowMotion;
    public static boolean showAllObjects;
    public static boolean invulnerable;
    /**
     * Tab of the stats screen: 0 shows the briefing, 1 the weapon entries, 2 the object entries.
     * statsScroll is the pixel offset into the briefing, and statsIndex is the first of the two
     * entries shown at once.
     */
    private static int statsTab;
    private static int statsScroll;
    private static int statsIndex;
    /**
     * Each row holds the three values passed to drawObjectivePanel for one entry.
     */
    private static int[][] weaponEntries;
    private static int[][] objectEntries;
    private static boolean debugControls;
    static int hudValue;
    static int hudMaxValue;
    public static boolean hudVisible;
    private static boolean showMenuDebug;
    /**
     * Gates instant loading with the select keys and all gameplay debug toggles.
     */
    private static boolean cheatsEnabled;
    /**
     * Set when gameplay hands over to the pause menu or the stats screen. It is cleared when
     * gameplay is entered and when the stats screen resumes play.
     */
    public static boolean pauseLocked;
    /**
     * Slot 0 is drawn full screen by the title screen once it is loaded.
     */
    private static Image[] splashImages;
    /**
     * Fixed slots filled by later states: 0 the logo, 6 the loading bar, 11 the menu art, 20 the
     * bars and panels, 4 the stats frames, and 1 and 2 the text drawers used by drawString and
     * wrapText.
     */
    public static Sprite[] sprites;
    /**
     * Shared between the credits text and the message shown after a progress reset.
     */
    private static String wrappedText;
    private static int creditsHeight;
    /**
     * Set to 1 and 0 on entry to every menu. The stats panel derives its opening width from
     * menuAnimTime over 300.
     */
    private static int menuAnimDir;
    private static long menuAnimTime;
    private static boolean initialized;
    public static int gameMode;
    private static long elapsedMillis;
    public static int currentLevel;
    public static boolean invertNav;
    /**
     * Bytes of the stored save. Index 2 is restored into Animation when the record loads, and
     * index 0 is cleared during boot.
     */
    private static byte[] saveData;
    /**
     * Recreated on every main menu entry over sprites[11] at (14, 144), and painted last so it
     * sits above the list.
     */
    private static Animation cursor;
    /**
     * Update code sets it when something visible changes; paint code clears it after drawing.
     */
    private static boolean repaintNeeded;
    /**
     * 0 while idle, 1 to 8 while a chosen main menu entry animates, and 9 once that entry has been
     * acted on, which blocks further choices until the menu is re-entered or a dialog closes.
     */
    private static int selectAnimStep;
    /**
     * These two heights set how far the chapter texts are shifted upward; see the paint phase of
     * state 7.
     */
    private static int detailHeight;
    private static int listHeight;
    private static int previewTimer;
    /**
     * Index of the shown chapter, from 0 to 9, wrapping in both directions.
     */
    private static int chapterIndex;
    private static boolean platformVisited;

    // Runs one phase of the current state: 0 enter, 1 update, 2 paint, 3 leave.
    private void updateState(int phase) {
        // Each case tests phase itself and returns at its end. A break inside a case leaves the
        // switch early and skips the rest of that call, such as updateFade.
        switch (currentState) {
            case 1:
                if (phase == 0) {
                    System.out.println("Init application");
                    // A default save is built before the record is read, and built again when
                    // loadRecord returns null, so the game starts from defaults when no record
                    // exists.
                    createDefaultSave();
                    System.out.println("Loading RMS...");
                    // The save is read from a record with a fixed name; a null result means
                    // nothing was stored.
                    saveData = loadRecord("COPS_v002");
                    if (saveData == null) {
                        createDefaultSave();
                    } else {
                        // Runs only when a record was found, and restores the stored byte at index
                        // 2 into Animation.
                        Animation.restoreState(saveData[2]);
                    }

                    openResource("/1", 0, 1);
                    textEncoding = "UTF-8";
                    splashImages = new Image[2];
                    // Twenty-one empty slots; later states load their sprites into fixed indices.
                    sprites = new Sprite[21];
                    // Sound stays off through boot and the logo. The title screen turns it on when
                    // it draws its splash image.
                    setSoundEnabled(false);
                    saveData[0] = 0;
                    pauseLocked = false;
                    initialized = true;
                }

                if (phase == 1) {
                    // Boot does all its work on entry, so the first update moves straight to the
                    // logo.
                    setState(2);
                }
                return;
            case 2:
                if (phase == 0) {
                    openArchive("/4");
                    // The logo in slot 0 and the bar in slot 6 are loaded here because the
                    // loader's paint phase draws both.
                    sprites[0] = loadSprite(0, 1, true, true);
                    sprites[6] = loadSprite(3, 1, true, true);
                    initScreen();
                    repaintNeeded = true;
                    openResource("/1", 0, 1);
                }

                if (phase == 1) {
                    // A suspend (the canvas hidden or paused) restarts the 3000 countdown, so the
                    // logo stays up for its whole time once the game is back.
                    if (suspended) {
                        stateTime = 0;
                    }

                    // Only when processPendingState reports nothing pending does the logo hand
                    // over to the loader, with load type 0 (12 steps) and the title screen as the
                    // target.
                    if (stateTime > 3000 && !processPendingState()) {
                        targetState = 3;
                        nextLoadType = 0;
                        setState(4);
                    }
                }

                if (phase == 2) {
                    // setColor uses the low 24 bits of the int, so -1 paints white.
                    screenGraphics.setColor(-1);
                    fillRect(0, 0, 240, 320);
                    // Centres frame 0 on the screen: a frame 100 wide gives x = 120 - 50 = 70.
                    int logoX = 120 - sprites[0].getFrameWidth(0) / 2;
                    int logoY = 160 - sprites[0].getFrameHeight(0) / 2;
                    sprites[0].drawFrame(screenGraphics, 0, logoX, logoY, 0, 0, 0);
                    repaintNeeded = false;
                }
                return;
            case 3: {
                int key;
                // Keys 5 and 11 act as select throughout this method; either one leaves the title
                // for the main menu.
                if (phase == 1 && ((key = getPressedKey()) == 5 || key == 11)) {
                    setState(6);
                }

                if (phase == 2) {
                    // Sound is only switched on, and the title sound started, once splash image 0
                    // exists; until then the paint draws text alone.
                    if (splashImages[0] != null) {
                        setSoundEnabled(true);
                        startSound(0, 8, false, false);
                        screenGraphics.drawImage(splashImages[0], 0, 0, 0);
                    }

                    // blinking "press key" prompt
                    if (!dialogVisible && (System.currentTimeMillis() & 0x200L) != 0L) {
                        this.drawText(2, 0, getText(23), 120, 185, 3);
                    }

                    this.drawText(1, 0, getText(27), 232, 312, 10);
                }
                return;
            }
            case 4:
                if (phase == 0) {
                    setSoftKeys(-1, -1, false);
                    // The type is read once; the switch below picks the step count that scales the
                    // bar: type 0 uses 12, types 1 and 3 use 60, and type 2 uses 6. Any other
                    // type, such as 4, keeps the previous loadStepCount.
                    int requestedType = nextLoadType;
                    loadingDone = false;
                    loadingActive = true;
                    scrollY = 0;
                    loadStep = 0;
                    loadType = requestedType;
                    switch (requestedType) {
                        case 0:
                            loadStepCount = 12;
                            break;
                        case 1:
                        case 3:
                            loadStepCount = 60;
                            break;
                        case 2:
                            loadStepCount = 6;
                            break;
                        default:
                            break;
                    }

                    drawScene = true;
                    clearBackground = true;
                    loadingText = "";
                    // Both sound channels are stopped so nothing plays while resources are
                    // replaced.
                    stopSound(0);
                    stopSound(1);
                }

                if (phase == 3) {
                    // Leaving the loader resets the request to 4, so the next entry loads only
                    // what a caller asks for again.
                    nextLoadType = 4;
                }

                if (phase == 1) {
                    // Only one chunk is loaded per tick, so the bar can repaint between chunks.
                    this.loadNextChunk();
                    // with cheats on, the select keys finish loading at once
                    if (cheatsEnabled && (isKeyPressed(11) || isKeyPressed(5))) {
                        // With cheats on, holding select runs the remaining chunks in one tick.
                        while (!loadingDone) {
                            this.loadNextChunk();
                        }
                    }

                    if (loadingDone) {
                        // Loading does not leave by itself; processPendingState decides what
                        // follows once loadingDone is set.
                        processPendingState();
                    }
                }

                if (phase == 2 && drawScene) {
                    setClip(0, 0, 240, 320);
                    if (clearBackground) {
                        screenGraphics.setColor(0);
                        fillRect(0, 0, 240, 320);
                    }

                    if (showLoadingInfo) {
                        drawTopBar(screenGraphics);
                        drawBottomBar(screenGraphics);
                        sprites[20].drawFrame(screenGraphics, 0, 6, 4, 0, 0, 0);
                        sprites[6].drawFrame(screenGraphics, 3, 240, 45, 0, 0, 0);
                        if (!loadingDone) {
                            sprites[20].drawFrame(screenGraphics, 1, 20, 45, 0, 0, 0);
                            sprites[2].drawString(screenGraphics, getText(21), 5, 67, 36, true);
                        }

                        sprites[20].drawFrame(screenGraphics, 3, 0, 44, 0, 0, 0);
                        sprites[2].drawString(screenGraphics, getText(313), 5, 152, 36, true);
                        sprites[20].drawFrame(screenGraphics, 2, 0, 156, 0, 0, 0);
                        // The level text is built twice: once here only to count its lines at
                        // width 196, and once in the drawText call below.
                        String hint = loadingHint + sprites[1].wrapText(getText(343 + currentLevel), 196);
                        String separator;
                        // When the first value splitLines returns is 9 or more, a single newline
                        // separates the hint from the level text; otherwise two newlines are used.
                        if (sprites[1].splitLines(hint, 196)[0] >= 9) {
                            separator = "\n";
                        } else {
                            separator = "\n\n";
                        }

                        this.drawText(1, 0, loadingHint + separator + sprites[1].wrapText(getText(343 + currentLevel), 196), 22, 170, 20);
                        // frameCounter % 20 > 5 holds for 14 of every 20 frames, which makes the
                        // continue prompt blink.
                        if (loadingDone && frameCounter % 20 > 5) {
                            this.drawText(2, 0, getString(23), 120, 307, 3);
                        }
                    }

                    // progress bar
                    if (drawScene) {
                        if (showLoadingInfo) {
                            if (!loadingDone) {
                                // Worked example: loadStep 3 of loadStepCount 12 gives 240 * 3 /
                                // 12 = 60 px. The clip lets only that width of the full bar frame
                                // 4 show, and frame 0 is then drawn at x = 60 as the bar's leading
                                // edge.
                                int barWidth = 240 * loadStep / loadStepCount;
                                if (barWidth > 240) {
                                    barWidth = 240;
                                }

                                setClip(0, 0, barWidth, 320);
                                sprites[6].drawFrame(screenGraphics, 4, 120, 304, 0, 0, 0);
                                setClip(0, 0, 240, 320);
                                sprites[6].drawFrame(screenGraphics, 0, barWidth, 304, 0, 0, 0);
                                // Leaving the switch here ends the call, because nothing follows
                                // it in the method.
                                break;
                            }
                        } else if (sprites[0] != null) {
                            if (!loadingDone) {
                                int barWidth = 240 * loadStep / loadStepCount;
                                if (barWidth > 240) {
                                    barWidth = 240;
                                }

                                setClip(0, 0, barWidth, 320);
                                sprites[6].drawFrame(screenGraphics, 4, 120, 304, 0, 0, 0);
                                setClip(0, 0, 240, 320);
                                sprites[6].drawFrame(screenGraphics, 0, barWidth, 304, 0, 0, 0);
                                break;
                            }
                        } else {
                            int barWidth = 240 * loadStep / loadStepCount;
                            if (barWidth > 240) {
                                barWidth = 240;
                            }

                            setClip(0, 0, barWidth, 320);
                            sprites[6].drawFrame(screenGraphics, 4, 120, 304, 0, 0, 0);
                            setClip(0, 0, 240, 320);
                            sprites[6].drawFrame(screenGraphics, 0, barWidth, 304, 0, 0, 0);
                        }
                    }
                }
                return;
            case 6:
                if (phase == 0) {
                    // Menu 0 is prepared and filled with the main menu ids before the entries
                    // below are removed, so the indexes follow the shortened list.
                    prepareMenu(0);
                    setMenuItems(0, mainMenuItems, 6);
                    setSoftKeys(-1, -3, false);
                    menuAnimDir = 1;
                    menuAnimTime = 0L;
                    selectAnimStep = 0;
                    if (!Platform.isAvailable()) {
                        removeMenuItem(31, true);
                    }

                    // Entry 52 starts a mission from getSavedLevel, so it is hidden while that
                    // level is 0.
                    if (getSavedLevel() == 0) {
                        removeMenuItem(52, true);
                    }

                    cursor = new Animation(sprites[11], 14, 144);
                    cursor.play(1, -1);
                    repaintNeeded = true;
                    menuIndex = 0;
                }

                if (phase == 3) {
                    // The cursor is kept in slot 0 when leaving the menu. The select animation is
                    // reset so that coming back accepts input again.
                    savedMenuIndex[0] = menuIndex;
                    selectAnimStep = 0;
                }

                if (phase == 1) {
                    // A closed dialog is handled before any input. The continue entry is checked
                    // again because a confirmed dialog may have changed the saved level.
                    if (dialogClosed) {
                        dialogClosed = false;
                        menuAnimTime = 0L;
                        menuAnimDir = 1;
                        selectAnimStep = 0;
                        if (getSavedLevel() == 0) {
                            removeMenuItem(52, true);
                        }

                        // Confirming dialog 24 sets appState to -1. The break skips updateFade for
                        // this tick.
                        if (dialogId == 24 && dialogAnswer == 1) {
                            appState = -1;
                            break;
                        }
                    } else {
                        updateMenuAnimation();
                        // Navigation is frozen while a chosen entry is animating or has been acted
                        // on.
                        if (selectAnimStep == 0) {
                            handleMenuNavigation();
                        }

                        int key = getPressedKey();
                        // a chosen entry animates for a few frames before it is acted on
                        if (selectAnimStep >= 1 && selectAnimStep < 8) {
                            ++selectAnimStep;
                            repaintNeeded = true;
                        } else if (selectAnimStep == 8) {
                            selectAnimStep = 9;
                            // Each branch either opens a dialog (transitionType 2) or names the
                            // next state with transitionType 4. The entry is taken from menuIndex
                            // as it stood when the choice was made.
                            if ((menuItems[menuIndex] & 0xfffffff) == 52) {
                                // The mission starts at the saved level.
                                startMission(getSavedLevel());
                                elapsedMillis = -619L;
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 29) {
                                // Entry 29 opens option dialog 41 when getUnlockedCount is 0, and
                                // text dialog 48 otherwise.
                                if (getUnlockedCount() == 0) {
                                    transitionType = 2;
                                    openOptionDialog(41, 0, 42, 3, true, 0);
                                } else {
                                    transitionType = 2;
                                    openTextDialog(48, 0, true);
                                }
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 58) {
                                transitionType = 4;
                                targetState = 7;
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 33) {
                                transitionType = 4;
                                targetState = 21;
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 31) {
                                // The visited flag is cleared and prepareExternalScreen runs
                                // before state 22 opens the platform screen.
                                platformVisited = false;
                                transitionType = 4;
                                targetState = 22;
                                prepareExternalScreen();
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 34) {
                                transitionType = 4;
                                targetState = 8;
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 35) {
                                transitionType = 4;
                                targetState = 11;
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 37) {
                                transitionType = 4;
                                targetState = 17;
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 39) {
                                transitionType = 2;
                                openTextDialog(24, 0, true);
                            }
                        } else if (selectAnimStep == 0 && (key == 18 || key == 5 || key == 11)) {
                            playGameSound();
                            selectAnimStep = 1;
                            repaintNeeded = true;
                        }
                    }

                    updateFade(true);
                }

                if (phase == 2) {
                    drawTopBar(screenGraphics);
                    // While a dialog is shown, only the top bar is drawn beneath it.
                    if (!dialogVisible) {
                        sprites[20].drawFrame(screenGraphics, 0, 6, 4, 0, 0, 0);
                        sprites[11].drawFrame(screenGraphics, 1, 0, 44, 0, 0, 0);
                        sprites[20].drawFrame(screenGraphics, 1, 93, 44, 0, 0, 0);
                        sprites[20].drawFrame(screenGraphics, 3, 0, 44, 0, 0, 0);
                        sprites[11].drawFrame(screenGraphics, 27, 13, 161, 0, 0, 0);
                        // measureText leaves its result in the static Sprite.textWidth, which is
                        // read on the next line. Titles wider than 115 px are drawn from x = 235
                        // with anchor 40, and shorter ones from x = 125 with anchor 36.
                        sprites[2].measureText(getText(28), null);
                        if (Sprite.textWidth > 115) {
                            sprites[2].drawString(screenGraphics, getText(28), 235, 67, 40, true);
                        } else {
                            sprites[2].drawString(screenGraphics, getText(28), 125, 67, 36, true);
                        }

                        // The list is drawn in two passes, and frame 16 is painted between them,
                        // so it sits above the first pass and below the second.
                        drawMissionList(screenGraphics, 69, 152, false);
                        sprites[11].drawFrame(screenGraphics, 16, 159, 215, 0, 0, 0);
                        drawMissionList(screenGraphics, 69, 152, true);
                        setClip(0, 0, 240, 320);
                        if (cursor != null) {
                            // The cursor's loop mode is set again before every paint.
                            cursor.setLoopMode(1);
                            cursor.paint();
                        }
                    }

                    repaintNeeded = false;
                }
                return;
            case 7:
                if (phase == 0) {
                    setSoftKeys(-4, -3, false);
                    chapterIndex = 0;
                    updateChapterPreview();
                    menuAnimDir = 1;
                    menuAnimTime = 0L;
                    repaintNeeded = true;
                    previewTimer = 0;
                }

                if (phase == 3) {
                    // The debug list cursor is kept only when the debug menu is on; otherwise slot
                    // 6 stores 0.
                    savedMenuIndex[6] = showMenuDebug ? menuIndex : 0;
                }

                if (phase == 1) {
                    if (showMenuDebug) {
                        handleMenuNavigation();
                    }

                    int key = getPressedKey();
                    int previousChapter = chapterIndex;
                    // Select (18, 5 or 11) is acted on only when chapterIndex is not above
                    // getRequiredScore, or when the debug menu is on. Otherwise the same keys fall
                    // through to the back and paging checks.
                    if (key != 18 && key != 5 && key != 11 || chapterIndex > getRequiredScore() && !showMenuDebug) {
                        if (key == 19) {
                            playIntroSound();
                            transitionType = 4;
                            targetState = 6;
                        } else if (key != 4 && key != 12) {
                            if (key == 3 || key == 10) {
                                playMenuSound();
                                // Keys 3 and 10 step back, wrapping from 0 to 9. Keys 4 and 12
                                // step forward, wrapping from 9 to 0.
                                if (--chapterIndex < 0) {
                                    chapterIndex = chapterOffsets.length - 1;
                                }

                                repaintNeeded = true;
                            }
                        } else {
                            playMenuSound();
                            if (++chapterIndex >= chapterOffsets.length) {
                                chapterIndex = 0;
                            }

                            repaintNeeded = true;
                        }
                    } else {
                        playGameSound();
                        transitionType = 2;
                        // The dialog's start entry is the chapter's offset plus the debug cursor,
                        // for example chapter 3 gives offset 7.
                        openOptionDialog(41, 0, 42, 3, true, (showMenuDebug ? menuIndex : 0) + chapterOffsets[chapterIndex]);
                    }

                    if (repaintNeeded) {
                        // A locked chapter clears the right soft key, matching the select keys
                        // being ignored.
                        if (chapterIndex > getRequiredScore() && !showMenuDebug) {
                            setSoftKeys(-4, -1, false);
                        } else {
                            setSoftKeys(-4, -3, false);
                        }
                    }

                    // The preview is rebuilt only when the chapter actually changed this tick.
                    if (previousChapter != chapterIndex) {
                        updateChapterPreview();
                    }

                    updateFade(true);
                }

                if (phase == 2) {
                    if (repaintNeeded || redrawFrames > 0) {
                        drawTopBar(screenGraphics);
                        // Returning here skips the chapter texts below, which are otherwise drawn
                        // every frame even without a repaint.
                        if (dialogVisible) {
                            return;
                        }

                        sprites[11].drawFrame(screenGraphics, 26, 0, 0, 0, 0, 0);
                        drawBottomBar(screenGraphics);
                        sprites[20].drawFrame(screenGraphics, 3, 0, 44, 0, 0, 0);
                        drawSlotPicker(screenGraphics);
                        sprites[2].measureText(getText(58), null);
                        int titleWidth = Sprite.textWidth;
                        // The title's backing frame is placed at 195 minus the title width, so a
                        // wider title moves it further left.
                        sprites[20].drawFrame(screenGraphics, 1, 195 - titleWidth, 3, 0, 0, 0);
                        sprites[2].drawString(screenGraphics, getText(58), 230, 38, 40, true);
                        if (showMenuDebug) {
                            sprites[1].drawString(screenGraphics, "\\^\\1" + getText(181) + " " + menuIndex + ": " + getText(menuItems[menuIndex] & 0xfffffff) + "\\^\\0", 120, 171, 3, true);
                        }

                        repaintNeeded = false;
                    }

                    String chapterText = sprites[1].wrapText(getText(427 + chapterIndex), 201);
                    // Worked example: detailHeight 100 and listHeight 80 give max(0, min(60, 48))
                    // = 48, so the chapter text is drawn at y 132 and the slot text at y 197. The
                    // result is never below 0.
                    int offset = Math.max(0, Math.min(detailHeight - 65 + 25, listHeight - 32));
                    sprites[1].setTextSpacing(0);
                    sprites[1].drawString(screenGraphics, chapterText, 22, 180 - offset, 20, true);
                    String slotText = sprites[1].wrapText(getText(437 + getSelectedSlot()), 201);
                    sprites[1].drawString(screenGraphics, slotText, 22, 245 - offset, 20, true);
                    setClip(0, 0, 240, 320);
                }
                return;
            case 8:
                if (phase == 0) {
                    setMenuItems(1, optionsMenuItems, 6);
                    setSoftKeys(2, 0, false);
                    menuAnimDir = 1;
                    menuAnimTime = 0L;
                    repaintNeeded = true;
                    menuIndex = 0;
                }

                if (phase == 3) {
                    // Options keep their cursor in slot 1; the in-game options (state 13) share
                    // the same slot.
                    savedMenuIndex[1] = menuIndex;
                }

                if (phase == 1) {
                    if (dialogClosed) {
                        dialogClosed = false;
                        menuAnimTime = 0L;
                        menuAnimDir = 1;
                        // reset confirmed: clear progress but keep the sound setting
                        if (dialogId == 47 && dialogAnswer == 1) {
                            boolean soundOn = isSoundEnabled();
                            clearProgress();
                            setSoundEnabled(soundOn);
                            storeSave();
                            dialogScroll = 0;
                            // The message dialog is opened directly through the dialog fields.
                            // dialogId -1 matches no handler, so closing it only resets the menu
                            // animation.
                            dialogId = -1;
                            dialogText = getText(49);
                            // Wrapped to 198 px and measured so that the dialog code knows its
                            // scroll height.
                            wrappedText = sprites[2].wrapText(dialogText, 198);
                            sprites[2].measureText(wrappedText, null);
                            dialogTextHeight = Sprite.textHeight;
                            repaintNeeded = true;
                            dialogVisible = true;
                        }
                    } else {
                        handleMenuNavigation();
                        int key;
                        if ((key = getPressedKey()) != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                playIntroSound();
                                transitionType = 4;
                                targetState = 6;
                            }
                        } else {
                            playGameSound();
                            // Entry 13 leads to the sound screen (9), entry 20 to the vibration
                            // screen (10), and entry 46 opens the reset dialog 47.
                            if ((menuItems[menuIndex] & 0xfffffff) == 13) {
                                transitionType = 4;
                                targetState = 9;
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 20) {
                                transitionType = 4;
                                targetState = 10;
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 46) {
                                transitionType = 2;
                                openTextDialog(47, 0, true);
                            }
                        }
                    }

                    updateFade(true);
                }

                if (phase == 2) {
                    drawTopBar(screenGraphics);
                    if (!dialogVisible) {
                        applySpriteLayers(screenGraphics, -2144127594, -1);
                        sprites[2].drawString(screenGraphics, getText(34), 99, 70, 3, true);
                        drawMenuList(screenGraphics, 172);
                        setClip(0, 0, 240, 320);
                    }

                    repaintNeeded = false;
                }
                return;
            case 9:
                if (phase == 0) {
                    setMenuItems(2, yesNoItems, 6);
                    setSoftKeys(2, 0, false);
                    menuAnimDir = 1;
                    menuAnimTime = 0L;
                    repaintNeeded = true;
                    // The cursor starts on yes (0) when sound is on, and on no (1) otherwise.
                    menuIndex = isSoundEnabled() ? 0 : 1;
                }

                if (phase == 3) {
                    savedMenuIndex[2] = menuIndex;
                }

                if (phase == 1) {
                    handleMenuNavigation();
                    int key;
                    if ((key = getPressedKey()) != 18 && key != 5 && key != 11) {
                        if (key == 19) {
                            playIntroSound();
                            transitionType = 4;
                            targetState = 8;
                        }
                    } else {
                        // Either choice returns to the options (8). Turning sound off also stops
                        // channel 0 at once.
                        if ((menuItems[menuIndex] & 0xfffffff) == 18) {
                            setSoundEnabled(true);
                        } else if ((menuItems[menuIndex] & 0xfffffff) == 19) {
                            stopSound(0);
                            setSoundEnabled(false);
                        }

                        playGameSound();
                        transitionType = 4;
                        targetState = 8;
                    }

                    updateFade(true);
                }

                if (phase == 2) {
                    drawTopBar(screenGraphics);
                    applySpriteLayers(screenGraphics, -2144127594, -1);
                    sprites[2].drawString(screenGraphics, getText(13), 99, 70, 3, true);
                    drawMenuList(screenGraphics, 172);
                    setClip(0, 0, 240, 320);
                    repaintNeeded = false;
                }
                return;
            case 10:
                if (phase == 0) {
                    setMenuItems(3, yesNoItems, 6);
                    setSoftKeys(2, 0, false);
                    menuAnimDir = 1;
                    menuAnimTime = 0L;
                    repaintNeeded = true;
                    // The cursor starts on yes (0) when vibration is on, and on no (1) otherwise.
                    menuIndex = isVibrationEnabled() ? 0 : 1;
                }

                if (phase == 3) {
                    savedMenuIndex[3] = menuIndex;
                }

                if (phase == 1) {
                    handleMenuNavigation();
                    int key;
                    if ((key = getPressedKey()) != 18 && key != 5 && key != 11) {
                        if (key == 19) {
                            playIntroSound();
                            transitionType = 4;
                            targetState = 8;
                        }
                    } else {
                        if ((menuItems[menuIndex] & 0xfffffff) == 18) {
                            // Enabling also calls vibrate(300) at once; disabling does not.
                            setVibrationEnabled(true);
                            vibrate(300);
                        } else if ((menuItems[menuIndex] & 0xfffffff) == 19) {
                            setVibrationEnabled(false);
                        }

                        playGameSound();
                        transitionType = 4;
                        targetState = 8;
                    }

                    updateFade(true);
                }

                if (phase == 2) {
                    drawTopBar(screenGraphics);
                    applySpriteLayers(screenGraphics, -2144127594, -1);
                    sprites[2].drawString(screenGraphics, getText(20), 99, 70, 3, true);
                    drawMenuList(screenGraphics, 172);
                    setClip(0, 0, 240, 320);
                    repaintNeeded = false;
                }
                return;
            case 11:
                if (phase == 0) {
                    // The left soft key depends on whether the menu art in slot 11 is loaded.
                    if (sprites[11] != null) {
                        setSoftKeys(-4, -1, false);
                    } else {
                        setSoftKeys(2, -1, false);
                    }

                    menuAnimDir = 1;
                    menuAnimTime = 0L;
                    repaintNeeded = true;
                    menuIndex = 0;
                }

                if (phase == 3) {
                    savedMenuIndex[0] = 0;
                }

                if (phase == 1) {
                    int key;
                    if ((key = getPressedKey()) != 3 && key != 10) {
                        if (key != 4 && key != 12) {
                            if (key == 19) {
                                playIntroSound();
                                if (previousState == 12) {
                                    setState(12);
                                } else {
                                    setState(6);
                                }
                            }
                        } else {
                            playMenuSound();
                            // Nine pages wrap both ways: from page 8, forward gives (8 + 10) % 9 =
                            // 0; from page 0, back gives (0 + 8) % 9 = 8.
                            menuIndex = (menuIndex + 9 + 1) % 9;
                            repaintNeeded = true;
                        }
                    } else {
                        playMenuSound();
                        menuIndex = (menuIndex + 9 - 1) % 9;
                        repaintNeeded = true;
                    }
                }

                if (phase == 2) {
                    drawTopBar(screenGraphics);
                    // The page text is text id 587 plus the page, wrapped to 210 px. The footer
                    // shows the page counted from 1, between arrow frames 182 and 181.
                    short[] lines = sprites[1].splitLines(getText(587 + menuIndex), 210);
                    sprites[1].drawLines(screenGraphics, getText(587 + menuIndex), lines, 120, 150, 0, -1, 3, -1);
                    int page = menuIndex + 1;
                    sprites[2].drawString(screenGraphics, getText(586) + " " + page, 120, 290, 3, true);
                    sprites[4].drawFrame(screenGraphics, 182, 75, 290, 0, 0, 0);
                    sprites[4].drawFrame(screenGraphics, 181, 165, 290, 0, 0, 0);
                    repaintNeeded = false;
                }
                return;
            case 12:
                if (phase == 0) {
                    setMenuItems(4, pauseMenuItems, 6);
                    setSoftKeys(2, 0, false);
                    menuAnimDir = 1;
                    menuAnimTime = 0L;
                    repaintNeeded = true;
                    menuIndex = 0;
                }

                if (phase == 3) {
                    savedMenuIndex[4] = menuIndex;
                }

                if (phase == 1) {
                    if (dialogClosed) {
                        dialogClosed = false;
                        menuAnimTime = 0L;
                        menuAnimDir = 1;
                        // Confirming dialog 55 leaves through the loader with type 2 (6 steps) and
                        // the main menu as target. The break skips updateFade.
                        if (dialogId == 55 && dialogAnswer == 1) {
                            nextLoadType = 2;
                            targetState = 6;
                            setState(4);
                            break;
                        }

                        if (dialogId == 24 && dialogAnswer == 1) {
                            appState = -1;
                            break;
                        }
                    } else {
                        handleMenuNavigation();
                        int key;
                        if ((key = getPressedKey()) != 18 && key != 5 && key != 11) {
                            // Back here is read with isKeyPressed(19) rather than getPressedKey.
                            // Like the resume entry, it clears messages and unpauses Actor before
                            // returning to gameplay.
                            if (isKeyPressed(19)) {
                                playIntroSound();
                                transitionType = 4;
                                targetState = 16;
                                clearMessages();
                                Actor.setPaused(false);
                            }
                        } else {
                            playGameSound();
                            if ((menuItems[menuIndex] & 0xfffffff) == 53) {
                                transitionType = 4;
                                targetState = 16;
                                clearMessages();
                                Actor.setPaused(false);
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 34) {
                                transitionType = 4;
                                // The pause menu opens the in-game options (13), not the main
                                // options (8).
                                targetState = 13;
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 35) {
                                transitionType = 4;
                                targetState = 11;
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 28) {
                                transitionType = 2;
                                openTextDialog(55, 0, true);
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 39) {
                                transitionType = 2;
                                openTextDialog(24, 0, true);
                            }
                        }
                    }

                    updateFade(true);
                }

                if (phase == 2) {
                    // The game scene is drawn first, so the pause menu appears over the frozen
                    // level.
                    this.drawScreen();
                    if (!dialogVisible) {
                        applySpriteLayers(screenGraphics, -13421162, -1);
                        sprites[2].drawString(screenGraphics, getText(50), 112, 70, 3, true);
                        drawMenuList(screenGraphics, 182);
                        setClip(0, 0, 240, 320);
                    }

                    repaintNeeded = false;
                }
                return;
            case 13:
                if (phase == 0) {
                    setMenuItems(1, optionsMenuItems, 6);
                    // The in-game options reuse the options list without entry 46, so progress
                    // cannot be reset from inside a mission.
                    removeMenuItem(46, true);
                    setSoftKeys(2, 0, false);
                    menuAnimDir = 1;
                    menuAnimTime = 0L;
                    repaintNeeded = true;
                    menuIndex = 0;
                }

                if (phase == 3) {
                    savedMenuIndex[1] = menuIndex;
                }

                if (phase == 1) {
                    handleMenuNavigation();
                    int key;
                    if ((key = getPressedKey()) != 18 && key != 5 && key != 11) {
                        if (key == 19) {
                            playIntroSound();
                            transitionType = 4;
                            targetState = 12;
                        }
                    } else {
                        playGameSound();
                        if ((menuItems[menuIndex] & 0xfffffff) == 13) {
                            transitionType = 4;
                            targetState = 14;
                        } else if ((menuItems[menuIndex] & 0xfffffff) == 20) {
                            transitionType = 4;
                            targetState = 15;
                        }
                    }

                    updateFade(true);
                }

                if (phase == 2) {
                    this.drawScreen();
                    applySpriteLayers(screenGraphics, -13421162, -1);
                    sprites[2].drawString(screenGraphics, getText(34), 99, 70, 3, true);
                    drawMenuList(screenGraphics, 182);
                    setClip(0, 0, 240, 320);
                    repaintNeeded = false;
                }
                return;
            case 14:
                if (phase == 0) {
                    setMenuItems(2, yesNoItems, 6);
                    setSoftKeys(2, 0, false);
                    menuAnimDir = 1;
                    menuAnimTime = 0L;
                    repaintNeeded = true;
                    menuIndex = isSoundEnabled() ? 0 : 1;
                }

                if (phase == 3) {
                    savedMenuIndex[2] = menuIndex;
                }

                if (phase == 1) {
                    handleMenuNavigation();
                    int key;
                    if ((key = getPressedKey()) != 18 && key != 5 && key != 11) {
                        if (key == 19) {
                            playIntroSound();
                            transitionType = 4;
                            targetState = 13;
                        }
                    } else {
                        // Unlike the main sound screen, the confirm sound plays only when sound is
                        // being enabled. Both choices return to state 13.
                        if ((menuItems[menuIndex] & 0xfffffff) == 18) {
                            setSoundEnabled(true);
                            playGameSound();
                        } else if ((menuItems[menuIndex] & 0xfffffff) == 19) {
                            setSoundEnabled(false);
                        }

                        transitionType = 4;
                        targetState = 13;
                    }

                    updateFade(true);
                }

                if (phase == 2) {
                    this.drawScreen();
                    applySpriteLayers(screenGraphics, -13421162, -1);
                    sprites[2].drawString(screenGraphics, getText(13), 99, 70, 3, true);
                    drawMenuList(screenGraphics, 182);
                    setClip(0, 0, 240, 320);
                    repaintNeeded = false;
                }
                return;
            case 15:
                if (phase == 0) {
                    setMenuItems(3, yesNoItems, 6);
                    setSoftKeys(2, 0, false);
                    menuAnimDir = 1;
                    menuAnimTime = 0L;
                    repaintNeeded = true;
                    menuIndex = isVibrationEnabled() ? 0 : 1;
                }

                if (phase == 3) {
                    savedMenuIndex[3] = menuIndex;
                }

                if (phase == 1) {
                    handleMenuNavigation();
                    int key;
                    if ((key = getPressedKey()) != 18 && key != 5 && key != 11) {
                        if (key == 19) {
                            playIntroSound();
                            transitionType = 4;
                            targetState = 13;
                        }
                    } else {
                        // Same logic as state 10, but it returns to the in-game options (13) and
                        // draws over the game scene.
                        if ((menuItems[menuIndex] & 0xfffffff) == 18) {
                            setVibrationEnabled(true);
                            vibrate(300);
                        } else if ((menuItems[menuIndex] & 0xfffffff) == 19) {
                            setVibrationEnabled(false);
                        }

                        playGameSound();
                        transitionType = 4;
                        targetState = 13;
                    }

                    updateFade(true);
                }

                if (phase == 2) {
                    this.drawScreen();
                    applySpriteLayers(screenGraphics, -13421162, -1);
                    sprites[2].drawString(screenGraphics, getText(20), 99, 70, 3, true);
                    drawMenuList(screenGraphics, 182);
                    setClip(0, 0, 240, 320);
                    repaintNeeded = false;
                }
                return;
            case 16:
                if (phase == 0) {
                    setSoftKeys(-2, -2, false);
                    // Entering gameplay resets the loader request to 4.
                    nextLoadType = 4;
                    if (sceneType == 7) {
                        // For scene types 7 and 3, the sequence starts only when sound is enabled.
                        if (isSoundEnabled()) {
                            Animation.playSequence(0, 7, 0, 100, 0);
                        }
                    } else if (sceneType == 3) {
                        if (isSoundEnabled()) {
                            Animation.playSequence(0, 3, 0, 100, 0);
                        }
                    } else {
                        // level music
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
                                playSound(0, 0, true);
                                break;
                            case 12:
                            case 19:
                            case 25:
                                playSound(0, 1, true);
                                break;
                            default:
                                playSound(0, 2, true);
                                break;
                        }
                    }

                    pauseLocked = false;
                }

                if (phase == 1) {
                    this.updateGame();
                    // Pause opens when key 19 is pressed, or when suspended is set while
                    // pauseLocked is clear, unless gameMode is 11. Otherwise key 18 opens the
                    // stats screen, except in gameModes 19 and 11. Both paths stop channel 0 and
                    // release all Actors first.
                    if (!isKeyPressed(19) && (!suspended || pauseLocked) || gameMode == 11) {
                        if (isKeyPressed(18) && gameMode != 19 && gameMode != 11) {
                            pauseLocked = true;
                            stopSound(0);
                            Actor.releaseAll();
                            setState(20);
                            playSound(1, 36, false);
                        }
                    } else {
                        pauseLocked = true;
                        stopSound(0);
                        Actor.releaseAll();
                        setState(12);
                    }

                    // debug toggles
                    if (cheatsEnabled) {
                        if (isTimeElapsed(7, 673L)) {
                            clearKeys();
                            showDebugInfo = !showDebugInfo;
                        }

                        if (isTimeElapsed(13, 673L)) {
                            clearKeys();
                            showPathDebug = !showPathDebug;
                        }

                        if (isTimeElapsed(6, 673L)) {
                            clearKeys();
                            showCollision = !showCollision;
                        }

                        if (isKeyPressed(17)) {
                            slowMotion = !slowMotion;
                        }

                        if (isTimeElapsed(16, 673L)) {
                            clearKeys();
                            slowMotion = false;
                            // Jumps to the next level through command 114, wrapping from 28 to 0
                            // across 29 levels, and turns slow motion off first.
                            executeCommand(114, (currentLevel + 1) % 29, -1, -1, -1, -1, -1, -1, -1);
                        }

                        if (isTimeElapsed(9, 673L)) {
                            clearKeys();
                            invulnerable = !invulnerable;
                        }

                        if (isTimeElapsed(15, 673L)) {
                            clearKeys();
                            invertNav = !invertNav;
                            debugControls = !debugControls;
                        }

                        // The object overlay needs both checks, for key codes 8 and 14, to pass in
                        // the same tick.
                        if (isTimeElapsed(8, 673L) && isTimeElapsed(14, 673L)) {
                            clearKeys();
                            showAllObjects = !showAllObjects;
                        }
                    }
                }

                if (phase == 2) {
                    // The scene is not drawn while stateTime is still 0; the debug overlays still
                    // are.
                    if (stateTime != 0) {
                        this.drawScreen();
                    }

                    if (showDebugInfo) {
                        drawDebugInfo();
                    }

                    if (showPathDebug) {
                        drawPathDebug();
                    }
                }
                return;
            case 17:
                if (phase == 0) {
                    String credits = getText(252);
                    wrappedText = credits;
                    // Credits text 252 has the MIDlet-Version property substituted by
                    // formatString, then is measured to find its full height.
                    wrappedText = formatString(credits, new String[]{midlet.getAppProperty("MIDlet-Version")});
                    setSoftKeys(-4, -1, false);
                    sprites[2].measureText(wrappedText, null);
                    creditsHeight = Sprite.textHeight;
                    // The text starts just below the bottom edge of the 320-pixel screen.
                    scrollY = 320;
                }

                if (phase == 1) {
                    // Scroll speed is 2 px per tick. Holding 5, 11, 2 or 14 raises it to 4,
                    // holding 1 or 8 lowers it to 1, and holding 19 leaves for the main menu.
                    int speed = 2;
                    if (isKeyHeld(19)) {
                        playIntroSound();
                        setState(6);
                    } else if (!isKeyHeld(5) && !isKeyHeld(11) && !isKeyHeld(2) && !isKeyHeld(14)) {
                        if (isKeyHeld(1) || isKeyHeld(8)) {
                            speed = 1;
                        }
                    } else {
                        speed = 4;
                    }

                    // Worked example: with creditsHeight 600 at speed 2, the text needs (320 +
                    // 600) / 2 = 460 ticks to pass the top edge, and then restarts from y 320.
                    if (scrollY > -creditsHeight) {
                        scrollY -= speed;
                    } else {
                        scrollY = 320;
                    }
                }

                if (phase == 2) {
                    drawTopBar(screenGraphics);
                    // Text is clipped to rows 35 to 284, so it never covers the top bar.
                    setClip(0, 35, 240, 250);
                    sprites[2].setTextSpacing(0);
                    sprites[2].drawString(screenGraphics, wrappedText, 120, scrollY, 17, true);
                    setClip(0, 0, 240, 320);
                }

                if (phase == 3) {
                    savedMenuIndex[0] = 0;
                }
                return;
            case 20:
                if (phase == 0) {
                    setSoftKeys(2, -1, false);
                    statsTab = 0;
                    statsScroll = 0;
                    statsIndex = 0;
                    menuAnimDir = 1;
                    menuAnimTime = 0L;
                    repaintNeeded = true;
                }

                if (phase == 1) {
                    // Keys are checked in priority order. Select keys do nothing here. Keys 3/10
                    // and 4/12 change tab and reset scroll and index. Presses of 2/14 and 1/8 step
                    // the entry index on tabs 1 and 2. Holds of the same keys scroll the briefing
                    // on tab 0. Key 19 resumes play.
                    if (!isKeyPressed(18) && !isKeyPressed(5) && !isKeyPressed(11)) {
                        if (!isKeyPressed(3) && !isKeyPressed(10)) {
                            if (!isKeyPressed(4) && !isKeyPressed(12)) {
                                if (!isKeyPressed(2) && !isKeyPressed(14) || statsTab != 1 && statsTab != 2) {
                                    if (!isKeyPressed(1) && !isKeyPressed(8) || statsTab != 1 && statsTab != 2) {
                                        if (!isKeyHeld(2) && !isKeyHeld(14) || statsTab != 0) {
                                            if (!isKeyHeld(1) && !isKeyHeld(8) || statsTab != 0) {
                                                if (isKeyPressed(19)) {
                                                    playIntroSound();
                                                    pauseLocked = false;
                                                    transitionType = 4;
                                                    targetState = 16;
                                                    Actor.setPaused(false);
                                                }
                                            } else if (statsScroll > 0) {
                                                // The briefing scrolls 10 px per held tick and never
                                                // goes below 0.
                                                if ((statsScroll -= 10) < 0) {
                                                    statsScroll = 0;
                                                }

                                                repaintNeeded = true;
                                            }
                                        } else {
                                            // drawBriefing(false) is used here only for the height
                                            // it returns. The scroll stops at that height minus
                                            // 140; for example, a 200 px briefing can scroll 60
                                            // px.
                                            int briefingHeight = drawBriefing(false);
                                            if (statsScroll < briefingHeight - 140) {
                                                if ((statsScroll += 10) > briefingHeight - 140) {
                                                    statsScroll = briefingHeight - 140;
                                                }

                                                repaintNeeded = true;
                                            }
                                        }
                                    } else if (statsIndex > 0) {
                                        --statsIndex;
                                        repaintNeeded = true;
                                    }
                                } else {
                                    // Two entries are shown at once, so the first index stops at
                                    // count - 2; with 5 weapons, it goes no further than 3.
                                    int count = statsTab == 1 ? countWeapons() : countObjects();
                                    if (statsIndex < count - 2) {
                                        ++statsIndex;
                                        repaintNeeded = true;
                                    }
                                }
                            } else {
                                playMenuSound();
                                // Tabs cycle 0, 1, 2. Adding 2 modulo 3 steps back, so tab 0 goes
                                // to tab 2.
                                statsTab = (statsTab + 1) % 3;
                                statsScroll = 0;
                                statsIndex = 0;
                                repaintNeeded = true;
                            }
                        } else {
                            playMenuSound();
                            statsTab = (statsTab + 2) % 3;
                            statsScroll = 0;
                            statsIndex = 0;
                            repaintNeeded = true;
                        }
                    }

                    updateFade(true);
                }

                if (phase == 2 && (repaintNeeded || redrawFrames > 0)) {
                    this.drawScreen();
                    // the panel opens from the centre as the animation timer runs
                    int width = (int) (240L * menuAnimTime / 300L);
                    setClip(240 - width >> 1, 0, width, 320);
                    sprites[4].drawFrame(screenGraphics, 183 + statsTab, 120, 200, 0, 0, 0);
                    sprites[1].drawString(screenGraphics, getText(394), 52, 92, 17, true);
                    sprites[1].drawString(screenGraphics, getText(392), 115, 92, 17, true);
                    sprites[1].drawString(screenGraphics, getText(393), 179, 92, 17, true);
                    int briefingHeight = 0;
                    switch (statsTab) {
                        case 0:
                            // The briefing is clipped to a 145 px band starting at y 124, and the
                            // returned height feeds the scroll bar below.
                            setClip(240 - width >> 1, 124, width, 145);
                            briefingHeight = drawBriefing(true);
                            break;
                        case 1:
                            // The second panel needs at least two entries, and statsIndex + 1
                            // stays inside the table because the index is capped at count - 2.
                            if (countWeapons() > 0) {
                                drawObjectivePanel(weaponEntries[statsIndex][0], weaponEntries[statsIndex][1], weaponEntries[statsIndex][2], true);
                            }

                            if (countWeapons() > 1) {
                                drawObjectivePanel(weaponEntries[statsIndex + 1][0], weaponEntries[statsIndex + 1][1], weaponEntries[statsIndex + 1][2], false);
                            }
                            break;
                        case 2:
                            if (countObjects() > 0) {
                                drawObjectivePanel(objectEntries[statsIndex][0], objectEntries[statsIndex][1], objectEntries[statsIndex][2], true);
                            }

                            if (countObjects() > 1) {
                                drawObjectivePanel(objectEntries[statsIndex + 1][0], objectEntries[statsIndex + 1][1], objectEntries[statsIndex + 1][2], false);
                            }
                            break;
                        default:
                            break;
                    }

                    setClip(240 - width >> 1, 0, width, 320);
                    // scroll bar
                    if (statsTab == 0) {
                        if (briefingHeight > 140) {
                            // Worked example: briefingHeight 200 with statsScroll 30 puts the knob
                            // at 122 + 122 * 30 / 60 = 183. The knob is drawn only when the
                            // content is taller than the 140 px view.
                            sprites[4].drawFrame(screenGraphics, 186, 228, 122 + 122 * statsScroll / (briefingHeight - 140), 0, 0, 0);
                        }
                    } else {
                        int count;
                        // With 5 entries and statsIndex 3, the knob sits at 122 + 122 * 3 / 3 =
                        // 244, the bottom of its track. No knob is drawn for 2 or fewer entries.
                        if ((count = statsTab == 1 ? countWeapons() : countObjects()) > 2) {
                            sprites[4].drawFrame(screenGraphics, 186, 228, 122 + 122 * statsIndex / (count - 2), 0, 0, 0);
                        }
                    }

                    setClip(0, 0, 240, 320);
                    repaintNeeded = false;
                }
                return;
            case 21:
                // State 21 runs all four phases inside updateMenu.
                updateMenu(phase);
                return;
            case 22:
                if (phase == 0) {
                    setSoftKeys(-1, -1, false);
                    stopSound(0);
                    stopSound(1);
                    // Both sound channels are stopped before Platform.open takes over the screen.
                    Platform.open(getString(21), 0);
                }

                if (phase == 1) {
                    int key = getPressedKey();
                    int platformKey = 0;
                    // Game key codes are paired into the codes Platform.handleKey takes. Unlisted
                    // keys send 0.
                    switch (key) {
                        case 1:
                        case 8:
                            platformKey = 21;
                            break;
                        case 2:
                        case 14:
                            platformKey = 32;
                            break;
                        case 3:
                        case 10:
                            platformKey = 23;
                            break;
                        case 4:
                        case 12:
                            platformKey = 24;
                            break;
                        case 5:
                        case 11:
                        case 18:
                            platformKey = 25;
                            break;
                        case 19:
                            platformKey = 26;
                            break;
                        default:
                            break;
                    }

                    // The screen returns to the main menu only when handleKey returns true.
                    if (Platform.handleKey(platformKey)) {
                        targetState = 6;
                        setState(6);
                    }
                }

                if (phase == 2) {
                    Platform.paint(screenGraphics);
                }
                return;
            default:
                // An unregistered state only logs these messages; currentState is not changed
                // here.
                System.out.println("State [" + currentState + "] is undefined.");
                System.out.println("Please make sure to register any state");
                System.out.println("Going to Main Menu");
                break;
        }
    }
}
