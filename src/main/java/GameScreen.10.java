/*
 * Draws one complete frame of the game screen from the class's static state. The method first
 * renders the actors into the back buffer and copies that buffer to the screen. A switch on
 * gameState then paints the layer for the current state: cinematic panels, the choice menu, the
 * rescue scene, the story banner, cutscenes or the catch scene. On top of that it adds rain, the
 * damage flash, off-screen markers, icons and cursors, boss effects, the dialog boxes, weather,
 * the portrait and weapon HUD, messages, the fade and the level banner, then finishes the frame,
 * with tutorial overlays drawn last. Many timers advance inside this drawing code (particle
 * lifetimes, flashFrames, bubbleTimer, hoverTimer, levelBannerTimer, the portrait slide), so the
 * method must run exactly once per frame, and the order of its layers sets what covers what.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    private static int slotCursor;
    private static boolean hudLocked;
    /**
     * Its parity picks between progress frames 22 and 23 when a progress value is exactly 100, so
     * a full bar blinks.
     */
    public static int blinkTick;
    private static boolean soundPaused;
    private static boolean musicPaused;
    private static boolean introSeen;
    private static boolean tutorialSeen;
    private static boolean debugLogging = false;
    private static boolean active = false;
    private static boolean levelLoaded;
    private static int[] rowOffsets = {0, 3, 6, 9, 12, 15, 18, 21, 24, 27};
    private static int[] textIds = {72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92,
            93, 95, 96, 97, 98, 99};
    private static boolean screenShaking;
    private static boolean cameraLocked;
    /**
     * Read into a copy clamped to zero, and shown as "X" plus the count when player.props[4] is 1.
     */
    public static int ammoCount;
    /**
     * Copied and clamped to zero, then drawn as HUD frame slot + 12 while the game is in play.
     */
    public static int weaponSlot;
    /**
     * Recounted through countWeapons() whenever it is zero or below; a value above 1 shows the
     * weapon-switch hint.
     */
    public static int weaponCount;
    /**
     * Sets the HUD health frame as min(health, 3) + 2. A value of zero or below hides the target
     * bubble and the icons of type 6 entities. A finished portrait swap resets it to 3.
     */
    public static int playerHealth;
    /**
     * The progress bar draws 35 pixels above this actor in state 5 and in tutorial mode, and the
     * speech bubble is placed relative to it.
     */
    public static Actor targetActor;
    /**
     * Maps to progress frame 13 + value / 10, so 0 gives 13 and 45 gives 17; 100 blinks between 22
     * and 23.
     */
    public static int targetProgress;
    /**
     * A positive id shows a speech bubble over targetActor. The id is reset to -1 once bubbleTimer
     * runs out.
     */
    public static int bubbleTextId;
    /**
     * Decremented once per drawn frame while a bubble shows; the bubble disappears on the frame
     * the value would fall below zero.
     */
    public static int bubbleTimer;
    /**
     * Counts down one per frame while a red overlay shows. The phone vibrates on the frame the
     * value is 4.
     */
    public static int flashFrames;
    /**
     * While true, every frame ends its overlay pass with Actor.releaseAll().
     */
    public static boolean pendingSave;
    private static boolean weatherActive;
    /**
     * In state 14, actors are not rendered while this is below 19.
     */
    private static int ballSway;
    private static Image fadeTile;
    private static Image bannerImage;
    private static Actor cutsceneActor;
    public static Actor cutsceneProp;
    private static int cutsceneStep;
    private static int cutsceneBob;
    /**
     * Turns on the fade pass near the end of the frame; fadeMode picks its shape and fadeAlpha its
     * strength or size.
     */
    private static boolean fadeActive;
    private static int fadeMode;
    private static int fadeAlpha;
    /**
     * The actor and target of state 17. catchStage 2 and 3 draw effect frame 31 at catchX, catchY.
     */
    public static Actor catchActor;
    public static Actor catchTarget;
    private static int catchStage;
    private static int catchX;
    private static int catchY;
    /**
     * 0 finishes the frame plainly and 1 finishes it with a grey tint taken from flashTimer; any
     * other value leaves the frame unfinished.
     */
    private static int flashMode;
    private static int flashTimer;
    static int stageNumber;
    /**
     * Sixteen ints holding four drops: x at 0..3, y at 4..7, length at 8..11 and remaining
     * lifetime at 12..15. The array is allocated on first use.
     */
    private static int[] particleData;
    private static int[] scoreTable;
    private static int[] iconFrames;
    private static int[] bonusTable;
    public static boolean tutorialMode;
    /**
     * A positive id shows a boxed text from storyText in tutorial mode.
     */
    private static int tutorialTextId;
    private static int[] timerTable;
    /**
     * When true, the health frame alternates on a 20-frame cycle instead of showing the real
     * health.
     */
    public static boolean healthBlink;
    private static int[] bufferV;
    private static int[] bufferY;
    private static int[] bufferZ;
    /**
     * Picks the tick passed to every sprite update: 0 when true, 1 when false.
     */
    public static boolean confirmed;
    public static SpriteSheet[] sprites;
    /**
     * Selects the per-state layer in the main switch and gates most overlays. States 5, 20 and
     * 0/21 differ in which cursors and bars they show.
     */
    public static int gameState;
    /**
     * In state 2 the value 11 makes the frame paint only the mission screen. It is also passed to
     * startCinematic when a menu choice completes.
     */
    private static int afterCinematic;
    public static int animTick;
    public static Actor player;
    public static Actor bossActor;
    /**
     * The HUD portrait frame; swapPortraitFrame is shown while the old portrait slides up.
     */
    private static int portraitFrame;
    private static int swapPortraitFrame;
    /**
     * Vertical slide of the HUD portrait, changed in steps of 6 pixels during a swap and reset to
     * 0 when no swap runs.
     */
    private static int portraitY;
    private static boolean portraitSwapping;
    /**
     * 0, 1 or 2. It drives both the portrait slide and which actor blinks in the rescue scene of
     * state 8.
     */
    private static int portraitPhase;
    private static int portraitTimer;
    /**
     * Only negative values take effect: they lift the portrait and health frames. A swap sets it
     * to a positive height.
     */
    public static int portraitOffsetY;
    /**
     * Counts frames that reach the HUD block and drives the scroll of the weather layers.
     */
    private static int frameCounter;
    private static String rescueText;
    private static int rescuedId;
    public static int partnerId;
    private static int tutorialBoxOffset;
    private static Sprite targetIcon;
    /**
     * An entity tracked by the hover icon: an icon over it when it is on screen, an edge marker
     * otherwise.
     */
    private static Actor hoverEntity;
    private static int hoverTimer;
    private static Sprite selectCursor;
    private static Sprite objectCursor;
    /**
     * Parallel to entityIcons: index i of one matches index i of the other.
     */
    private static Actor[] entities;
    private static Sprite[] entityIcons;
    /**
     * dialogPage, dialogScroll and dialogPageCount drive the scroll arrows of the state 6 prompt
     * box. dialogScroll is the first prompt line drawn.
     */
    private static int dialogPage;
    private static int dialogScroll;
    private static int dialogCursorY;
    private static int dialogPageCount;
    private static String replyText;
    private static Actor promptTarget;
    private static Sprite playerPortrait;
    private static Sprite speakerPortrait;
    /**
     * Wrap data from SpriteSheet.wrapText. Element 0 is the line count, and line i keeps its width
     * at 2 + i * 3.
     */
    private static short[] replyLines;
    private static String promptText;
    private static short[] promptLines;
    private static int dialogLineCount;
    /**
     * Each row is one choice: [0] is the label text id, [1] is the value passed to changeState,
     * and [2] is added to 37 to get the icon frame.
     */
    private static int[][] menuOptions;
    private static int choiceCount;
    private static int choiceIndex;
    private static Sprite menuIconSingle;
    private static Sprite menuIconSingleAlt;
    private static Sprite menuIconMulti;
    private static Sprite menuIconMultiAlt;
    /**
     * Menu phase 0 plays the opening animation, 1 shows the choices, and 2 plays the closing
     * animation and then commits the choice.
     */
    private static int menuPhase;
    public static int selectedMission;
    /**
     * While set, states 1 to 3 overlay the panel chosen by cinematicKind, and the entity icons,
     * hover icon and HUD are suppressed.
     */
    private static boolean cinematicPending;
    private static int cinematicKind;
    private static Sprite dialogArrow;
    /**
     * In state 5 every entry except the last is updated and drawn while the player is active.
     */
    public static Sprite[] hudAnims;
    /**
     * Width of the 40-pixel charge bar as a percentage; exactly 100 changes its colour.
     */
    public static int chargePercent;
    private static int storyChapter;
    /**
     * Sub-step of the story screen in state 10; see the switch there for what each value draws.
     */
    private static int actionState;
    private static int storyPage;
    private static int bannerScroll;
    /**
     * Runs from 0 to 240 as the title box slides in from the left edge.
     */
    private static int bannerSlide;
    private static Sprite cursorAnim;
    /**
     * A value of 10 or more suppresses actor rendering, and in state 11 any positive value skips
     * the HUD block.
     */
    private static int actionTimer;
    /**
     * Counts down one per frame while the level banner shows; the values above 18 and at 5 or
     * below are the slide-in and slide-out frames.
     */
    private static int levelBannerTimer;
    /**
     * Parallel arrays indexed by slot: effectFrames holds the frame (0 means empty), effectTimers
     * holds the remaining time, and effectX holds the x position.
     */
    private static int[] effectFrames;
    private static int[] effectTimers;
    private static int[] effectX;

    /**
     * Call once per frame after game logic has updated the state. Several counters advance here,
     * so skipping or repeating the call changes timings.
     */
    private void drawScreen() {
        // Keeps the screen Graphics so it can be restored once the actors have been drawn into the
        // back buffer.
        Graphics screen = GameCanvas.graphics;
        // actors are rendered into the back buffer first
        GameCanvas.graphics = GameCanvas.buffer;
        GameCanvas.drawRect(0, 0, 240, 320);
        // Every sprite update below advances by this tick, so confirmed freezes their animation.
        animTick = confirmed ? 0 : 1;
        // Actor rendering is skipped in several cases: state 14 before ballSway reaches 19, the
        // fade-only step of the story screen, the whole of state 11, and whenever actionTimer is
        // 10 or more.
        if (!(gameState == 14 && ballSway < 19 || gameState == 10 && actionState == 1 || gameState == 11
                || actionTimer >= 10)) {
            Actor.renderAll(-1);
        }
        GameCanvas.graphics = screen;
        GameCanvas.drawRect(0, 0, 240, 320);
        // The back buffer, now holding the actors, is copied at the origin, so every later draw
        // covers the actors.
        GameCanvas.graphics.drawImage(GameCanvas.backImage, 0, 0, 0);
        // Labelled so the nested switch in case 10 can leave this whole switch.
        states: switch (gameState) {
            case 1:
            case 2:
            case 3:
                // During a pending cinematic, states 1 to 3 reuse the panels that states 13, 14,
                // 18 and 19 draw, chosen by cinematicKind.
                if (cinematicPending) {
                    if (cinematicKind == 13) {
                        drawControls();
                        drawTicker();
                        sprites[4].drawFrame(GameCanvas.graphics, 6, 212, 36, 0, 0, 0);
                        sprites[4].drawFrame(GameCanvas.graphics, 50, 212, 36, 0, 0, 0);
                    } else if (cinematicKind == 14) {
                        renderFinalShot();
                    } else if (cinematicKind == 18) {
                        drawScreen2();
                    } else if (cinematicKind == 19) {
                        drawSlots();
                    }
                }
                // Returns straight away, so none of the later overlays, nor finishFrame, run on
                // this frame.
                if (gameState == 2 && afterCinematic == 11) {
                    paintMission();
                    return;
                }
                break;
            case 7:
                {
                    if (menuPhase == 0) {
                        // Once the opening animation for this menu size has finished, the menu
                        // moves to phase 1. That frame shows only the static plate (frame 165 for
                        // more than two choices, 160 otherwise).
                        if (choiceCount > 2 && menuIconMulti.isFinished()
                                || choiceCount <= 2 && menuIconSingle.isFinished()) {
                            menuPhase = 1;
                            if (choiceCount > 2) {
                                sprites[4].drawFrame(GameCanvas.graphics, 165, 115, 214, 0, 0, 0);
                                break;
                            }
                            sprites[4].drawFrame(GameCanvas.graphics, 160, 115, 214, 0, 0, 0);
                            break;
                        }
                        if (choiceCount > 2) {
                            menuIconMulti.x = 115;
                            menuIconMulti.y = 214;
                            menuIconMulti.update(animTick);
                            menuIconMulti.draw();
                            break;
                        }
                        menuIconSingle.x = 115;
                        menuIconSingle.y = 214;
                        menuIconSingle.update(animTick);
                        menuIconSingle.draw();
                        break;
                    }
                    if (menuPhase == 2) {
                        // After the closing animation ends, the chosen option's cinematic starts
                        // and the state changes using menuOptions[choiceIndex][1].
                        if (choiceCount > 2 && menuIconMultiAlt.isFinished()
                                || choiceCount <= 2 && menuIconSingleAlt.isFinished()) {
                            startCinematic(afterCinematic);
                            changeState(100, 0, menuOptions[choiceIndex][1], -1, -1, -1, -1, -1, -1);
                            break;
                        }
                        if (choiceCount > 2) {
                            menuIconMultiAlt.x = 115;
                            menuIconMultiAlt.y = 214;
                            menuIconMultiAlt.update(animTick);
                            menuIconMultiAlt.draw();
                            break;
                        }
                        menuIconSingleAlt.x = 115;
                        menuIconSingleAlt.y = 214;
                        menuIconSingleAlt.update(animTick);
                        menuIconSingleAlt.draw();
                        break;
                    }
                    // A zero count is skipped here, which also keeps the spacing divisions below
                    // from dividing by zero.
                    if (choiceCount != 0) {
                        if (choiceCount > 2) {
                            sprites[4].drawFrame(GameCanvas.graphics, 165, 115, 214, 0, 0, 0);
                        } else {
                            sprites[4].drawFrame(GameCanvas.graphics, 160, 115, 214, 0, 0, 0);
                        }
                        int spacing;
                        int choiceX;
                        if (choiceCount > 2) {
                            // The choices are spread over 150 pixels (more than two) or 120 pixels
                            // (two or fewer). With 3 choices the spacing is 50 and the centres are
                            // 70, 120 and 170. With 2 they are 90 and 150, and a single choice
                            // sits at 120.
                            choiceX = ((spacing = 150 / choiceCount) >> 1) + 35 + 10;
                        } else {
                            choiceX = ((spacing = 120 / choiceCount) >> 1) + 50 + 10;
                        }
                        for (int i = 0; i < choiceCount; i++) {
                            sprites[4].drawFrame(GameCanvas.graphics, menuOptions[i][2] + 37, choiceX, 254, 0, 0, 0);
                            GameCanvas.graphics.setColor(33279);
                            GameCanvas.strokeRect(choiceX - 14 + 1, 241, 26, 26);
                            GameCanvas.strokeRect(choiceX - 14, 240, 28, 28);
                            // Choices that are not selected are dimmed. The selected one gets a
                            // left arrow unless it is the first and a right arrow unless it is the
                            // last.
                            if (choiceIndex != i) {
                                // dim the choices that are not selected
                                GameCanvas.setAlphaColor(Integer.MIN_VALUE);
                                fillAlphaRect(choiceX - 14, 240, 28, 28);
                            } else {
                                if (i != 0) {
                                    sprites[4].drawFrame(GameCanvas.graphics, 182, choiceX - 14 - 2, 254, 0, 0, 0);
                                }
                                if (i != choiceCount - 1) {
                                    sprites[4].drawFrame(GameCanvas.graphics, 181, choiceX + 14 + 2, 254, 0, 0, 0);
                                }
                            }
                            choiceX += spacing;
                        }
                        // If the focused actor cannot be found or a text lookup fails, the
                        // exception is printed and both labels are skipped for this frame.
                        try {
                            // The text id is the actor's props[13] modulo 1000; the same modulo
                            // pattern is used for the other name labels in this method.
                            drawLabel(2, 0, GameCanvas.getText(Actor.getById(Actor.focusId).props[13] % 1000), 120,
                                    227, 33);
                            drawLabel(1, 0, GameCanvas.getText(menuOptions[choiceIndex][0]), 120, 291, 33);
                        } catch (Exception e) {
                            System.out.println(e.getMessage());
                        }
                    }
                    break;
                }
            case 8:
                {
                    if (player != null) {
                        drawBackground(0, 0, 240, 320);
                        // Phase 0 shows the rescued actor on even frames only, so it blinks.
                        // Marker frame 24 sits 78 pixels above it.
                        if (portraitPhase == 0) {
                            Actor rescued = Actor.getById(rescuedId);
                            if (GameCanvas.frame % 2 == 0) {
                                Actor.bodySheets[rescued.sheet].applyPalette(rescued.palette);
                                if (rescued.isVisible()) {
                                    rescued.anim.draw();
                                }
                            }
                            sprites[4].drawFrame(GameCanvas.graphics, 24, rescued.screenX, rescued.screenY - 78, 0, 0, 0);
                        } else if (portraitPhase == 1) {
                            if (GameCanvas.frame % 2 == 0) {
                                Actor.bodySheets[player.sheet].applyPalette(player.palette);
                                player.anim.draw();
                            }
                            sprites[4].drawFrame(GameCanvas.graphics, 24, player.screenX, player.screenY - 78, 0, 0, 0);
                        } else if (portraitPhase == 2) {
                            Actor.bodySheets[player.sheet].applyPalette(player.palette);
                            player.anim.draw();
                            Actor.bodySheets[player.sheet].drawFrame(GameCanvas.graphics, 0, 120, 210, 0, 0, 0);
                        }
                        if (portraitPhase == 2) {
                            drawLabel(2, 0, rescueText, 120, 240, 33);
                            drawLabel(2, 0, GameCanvas.getText(23), 120, 260, 33);
                        }
                    }
                    break;
                }
            case 10:
                {
                    // From step 2 on, the banner image is tiled behind the story text.
                    if (actionState > 1) {
                        drawTiledImage(bannerImage, false);
                    }
                    // Step 1 shows only the fade tile and step 2 only the scrolling headline.
                    // Steps 3 and 4 add the title box, and 5 and 6 add a caption before the title
                    // box; other steps leave the whole state switch.
                    switch (actionState) {
                        case 1:
                            drawTiledImage(fadeTile, false);
                            break states;
                        case 2:
                            break;
                        case 5:
                        case 6:
                            {
                                // Each of the three pages per chapter owns two ids: 103 + 2n for
                                // the title and 104 + 2n for the caption, where n = chapter * 3 +
                                // page. The shift applies to the whole sum. For example, chapter 1
                                // page 2 gives n = 5, so title 113 and caption 114.
                                String caption = storyText(104 + (storyChapter * 3 + storyPage << 1));
                                short[] lines = sprites[1].wrapText(caption, 220);
                                sprites[1].drawWrapped(GameCanvas.graphics, caption, lines, 120, 256, 0, -1, 3, -1);
                            }
                            // fall through: the title box is drawn as well
                        case 3:
                        case 4:
                            {
                                String title = storyText(103 + (storyChapter * 3 + storyPage << 1));
                                short[] lines;
                                // Element 0 of the wrap data is the number of lines in the title.
                                short lineCount = (lines = sprites[2].wrapText(title, 220))[0];
                                GameCanvas.graphics.setColor(3145898);
                                // A one-line title gets a box from y 183 that is 53 pixels tall; n
                                // lines start at 190 - 25(n - 1) and are 25 + 25n tall, so 2 lines
                                // give top 165 and height 75. The box's x runs from -240 to 0 as
                                // bannerSlide goes from 0 to 240.
                                GameCanvas.fillRect(-240 + bannerSlide, 190 - (lineCount > 1 ? 25 * (lineCount - 1) : 7),
                                        240, 25 + (lineCount > 1 ? lineCount * 25 : 28));
                                sprites[2].setVariant(0);
                                // The text x moves with the box, so the title stays at its centre
                                // while it slides.
                                sprites[2].drawWrapped(GameCanvas.graphics, title, lines, 120 - (240 - bannerSlide),
                                        198 - (lineCount > 1 ? 25 * (lineCount - 1) : 7), 0, -1, 17, -1);
                                cursorAnim.draw();
                                break;
                            }
                        default:
                            break states;
                    }
                    // Only steps 2 to 6 reach this point. The headline moves left as bannerScroll
                    // grows.
                    sprites[2].setVariant(0);
                    sprites[2].drawString(GameCanvas.graphics, storyText(101), 240 - bannerScroll, 90, 17, true);
                    // From step 6, text 23 shows on 14 of every 20 frames, those with frame % 20
                    // above 5.
                    if (actionState >= 6 && GameCanvas.frame % 20 > 5) {
                        sprites[2].drawString(GameCanvas.graphics, GameCanvas.getText(23), 120, 286, 3, true);
                    }
                    break;
                }
            case 11:
                paintMission();
                break;
            case 13:
                drawControls();
                break;
            case 14:
                renderFinalShot();
                break;
            case 15:
                drawBackground(0, 0, 240, 320);
                Actor.bodySheets[player.sheet].applyPalette(player.palette);
                player.anim.draw();
                // The cutscene actor is drawn from the effect sheets, not the body sheets. The
                // prop is drawn only when it has an animation and its type is 2.
                if (!cutsceneActor.hidden) {
                    Actor.effectSheets[cutsceneActor.sheet].drawFrame(GameCanvas.graphics, cutsceneActor.frame,
                            cutsceneActor.screenX, cutsceneActor.screenY, 0, 0, 0);
                }
                if (cutsceneProp.anim != null && cutsceneProp.type == 2) {
                    cutsceneProp.anim.draw();
                }
                // At step 0, effect frame 62 floats above the actor, 10 pixels left and 82 up,
                // moved vertically by cutsceneBob. The mask keeps the low 28 bits of the sheet
                // index.
                if (cutsceneStep == 0) {
                    Actor.effectSheets[cutsceneActor.sheet & 0xfffffff].drawFrame(GameCanvas.graphics, 62,
                            cutsceneActor.screenX - 10, cutsceneActor.screenY - 82 + cutsceneBob, 0, 0, 0);
                }
                break;
            case 17:
                drawBackground(0, 0, 240, 320);
                catchTarget.anim.draw();
                // Frame 31 is drawn after the target but before the player and catch actor, so
                // those two cover it.
                if (catchStage == 2 || catchStage == 3) {
                    Actor.effectSheets[catchActor.sheet].drawFrame(GameCanvas.graphics, 31, catchX, catchY, 0, 0, 0);
                }
                Actor.bodySheets[player.sheet].applyPalette(player.palette);
                player.anim.draw();
                catchActor.anim.draw();
                break;
            case 18:
                drawScreen2();
                break;
            case 19:
                drawSlots();
                break;
            default:
                break;
        }
        // rain streaks: x, y, length and lifetime for four drops
        if (isLevelRange() && (gameState != 19 && gameState != 1)) {
            if (particleData == null) {
                particleData = new int[16];
            }
            for (int i = 0; i < 4; i++) {
                // Each drop's lifetime drops by one per frame, so a fresh zeroed array respawns
                // all four drops on the first frame. A respawn picks a new lifetime, position and
                // length.
                if (--particleData[i + 12] <= 0) {
                    particleData[i + 12] = GameCanvas.random(1, 4);
                    particleData[i + 0] = GameCanvas.random(0, 240);
                    particleData[i + 4] = GameCanvas.random(0, 320);
                    int length;
                    // Seventy of a hundred rolls give a short streak of random(1, 10) and the next
                    // 25 give random(1, 30). Otherwise the roll itself, 95 or more, stays as the
                    // length.
                    if ((length = GameCanvas.random(1, 100)) < 70) {
                        length = GameCanvas.random(1, 10);
                    } else if (length < 95) {
                        length = GameCanvas.random(1, 30);
                    }
                    particleData[i + 8] = length;
                }
                int shade;
                // Every drop gets a new random grey from 0 to 64 on each frame, so the rain
                // flickers.
                GameCanvas.setRgb(shade = GameCanvas.random(0, 64), shade, shade);
                GameCanvas.drawLine(particleData[i + 0], particleData[i + 4], particleData[i + 0],
                        particleData[i + 4] + particleData[i + 8]);
            }
        }
        if (flashFrames > 0) {
            if (flashFrames == 4) {
                vibrate(300);
            }
            // The alpha byte is min(128, flashFrames * 32): 4 gives 128, 3 gives 96, 2 gives 64
            // and 1 gives 32. Any count above 4 stays at 128.
            GameCanvas.setAlphaColor(0xff0000 | Math.min(128, flashFrames << 5) << 24);
            fillAlphaRect(0, 0, 240, 320);
            flashFrames--;
        }
        for (int i = 0; i < entities.length; i++) {
            // Type 6 entities with a positive props[10], or with props[1] equal to 14, get an edge
            // marker when their screen position leaves the area from 0 to 240 across and 19 to 320
            // down.
            if (entities[i] != null && entities[i].type == 6 && (entities[i].props[10] > 0 || entities[i].props[1] == 14)
                    && (entities[i].screenX > 240 || entities[i].screenY > 320 || entities[i].screenX < 0
                            || entities[i].screenY < 19)) {
                drawOffscreenMarker(entities[i]);
            }
        }
        if (gameState == 5) {
            if (player.isActive()) {
                // The last hudAnims entry is never drawn here.
                for (int i = 0; i < hudAnims.length - 1; i++) {
                    hudAnims[i].update(animTick);
                    hudAnims[i].draw();
                }
            }
            if (targetActor != null && playerHealth > 0) {
                // Tens of percent pick the bar frame: 0 to 9 give 13, and 90 to 99 give 22.
                int progressFrame = 13 + targetProgress / 10;
                if (targetProgress == 100) {
                    progressFrame = blinkTick % 2 == 0 ? 22 : 23;
                }
                sprites[5].drawFrame(GameCanvas.graphics, progressFrame, targetActor.screenX, targetActor.screenY - 35, 0,
                        0, 0);
                int bubbleY = targetActor.screenY;
                int bubbleX = targetActor.screenX;
                if (bubbleTextId > 0) {
                    // The timer is decremented before the test, so a timer of 3 shows the bubble
                    // on three more frames and clears it on the fourth.
                    if (--bubbleTimer < 0) {
                        bubbleTimer = 0;
                        bubbleTextId = -1;
                    } else {
                        String message = GameCanvas.getText(bubbleTextId);
                        sprites[1].setVariant(2);
                        short[] lines;
                        // The box width comes from the widest wrapped line, not the first;
                        // wrapping uses a 100-pixel limit.
                        short lineCount = (lines = sprites[1].wrapText(message, 100))[0];
                        short maxWidth = lines[2];
                        for (int i = 1; i < lineCount; i++) {
                            if (lines[2 + i * 3] > maxWidth) {
                                maxWidth = lines[2 + i * 3];
                            }
                        }
                        int boxWidth = maxWidth + 10;
                        int boxHeight = sprites[1].textHeight(lineCount) + 10;
                        int tailX = bubbleX;
                        int tailFlags = 0;
                        // Keeps the box 2 pixels inside each side edge. For example, with width
                        // 100 and target x 30 the box centre moves to 52, while the tail stays
                        // near the target.
                        if (bubbleX - boxWidth / 2 < 2) {
                            bubbleX = boxWidth / 2 + 2;
                        } else if (bubbleX + boxWidth / 2 > 238) {
                            bubbleX = 238 - boxWidth / 2;
                        }
                        int tailY;
                        // For a target in the upper half the bubble sits 37 pixels below it with a
                        // flipped tail at its top. For one in the lower half it sits 75 pixels
                        // above with the tail at its bottom.
                        if (bubbleY < 160) {
                            bubbleY += 37;
                            tailY = bubbleY - boxHeight / 2 + 1;
                            tailFlags = 2;
                        } else {
                            bubbleY -= 75;
                            tailY = bubbleY + boxHeight / 2;
                        }
                        // Vertical clamp: the top must stay at least 29 pixels down (a 10 pixel
                        // margin plus 19) and the bottom must stay 10 pixels above 320. Pushing
                        // the box down also flips the tail to the top.
                        if (bubbleY - boxHeight / 2 - 10 - 19 < 0) {
                            tailY = (bubbleY = boxHeight / 2 + 10 + 19) - boxHeight / 2 + 1;
                            tailFlags |= 2;
                        } else if (bubbleY + boxHeight / 2 + 10 > 320) {
                            tailY = (bubbleY = 320 - boxHeight / 2 - 10) + boxHeight / 2;
                        }
                        // Bubbles left of the screen centre mirror the tail horizontally.
                        if (bubbleX < 120) {
                            tailFlags |= 1;
                        }
                        // The tail stays between x 10 and 230, so it never runs off the screen.
                        if (tailX - 10 < 0) {
                            tailX = 10;
                        } else if (tailX + 10 > 240) {
                            tailX = 230;
                        }
                        GameCanvas.graphics.setColor(16777215);
                        GameCanvas.fillRoundRect(bubbleX - boxWidth / 2, bubbleY - boxHeight / 2, boxWidth, boxHeight, 15,
                                15);
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.drawRoundRect(bubbleX - boxWidth / 2, bubbleY - boxHeight / 2, boxWidth, boxHeight, 15,
                                15);
                        sprites[12].drawFrame(GameCanvas.graphics, 9, tailX, tailY, tailFlags, 0, 0);
                        sprites[1].drawWrapped(GameCanvas.graphics, message, lines, bubbleX, bubbleY + 1, 0, -1, 3, -1);
                        sprites[1].setVariant(0);
                    }
                }
            }
        } else if (gameState == 20) {
            for (Actor actor = Actor.head; actor != null; actor = actor.next) {
                if (actor.type == 6) {
                    int barOffset = 35;
                    // The bar sits 35 pixels above the owner when the player owns the actor and 17
                    // pixels above any other owner.
                    if (actor.props[18] != player.id) {
                        barOffset = 17;
                    }
                    // Only when props[1] is 16 is the bar drawn, and then over the owner actor,
                    // not the actor itself.
                    if (actor.props[1] == 16 && actor.props[16] > 0) {
                        Actor owner = Actor.getById(actor.props[18]);
                        int progressFrame = 13 + actor.props[16] / 10;
                        if (actor.props[16] == 100) {
                            progressFrame = blinkTick % 2 == 0 ? 22 : 23;
                        }
                        sprites[5].drawFrame(GameCanvas.graphics, progressFrame, owner.screenX, owner.screenY - barOffset,
                                0, 0, 0);
                    }
                    if (actor.props[1] == 14 || actor.props[1] == 16) {
                        int posX = actor.posX;
                        int posY = actor.posY;
                        int direction = actor.props[8];
                        int frameBase = actor.props[1] == 16 ? 4 : 0;
                        // posX and posY are shifted down by 8 and the view offset is subtracted to
                        // get a screen position. The extra 19 moves the arrow below the top strip.
                        int arrowX = (posX >> 8) - Sprite.views[0][12];
                        int arrowY = (posY >> 8) - Sprite.viewY(0) + 19;
                        // diagonal directions pick the arrow of the larger distance to the player
                        boolean closerInX = (posX - player.posX < 0 ? -(posX - player.posX) : posX - player.posX)
                                < (posY - player.posY < 0 ? -(posY - player.posY) : posY - player.posY);
                        int arrowFrame = -1;
                        // Directions 0, 2, 4 and 6 map directly to frames 5, 3, 6 and 4. Each odd
                        // direction takes the frame of one of its two neighbours, chosen by
                        // closerInX. For example, direction 1 takes 3 (as direction 2) when |dx| <
                        // |dy|, and 5 (as direction 0) otherwise. When props[1] is 16, 4 is added
                        // to every frame.
                        switch (direction) {
                            case 0:
                                arrowFrame = 5;
                                break;
                            case 1:
                                arrowFrame = closerInX ? 3 : 5;
                                break;
                            case 2:
                                arrowFrame = 3;
                                break;
                            case 3:
                                arrowFrame = closerInX ? 3 : 6;
                                break;
                            case 4:
                                arrowFrame = 6;
                                break;
                            case 5:
                                arrowFrame = closerInX ? 4 : 6;
                                break;
                            case 6:
                                arrowFrame = 4;
                                break;
                            case 7:
                                arrowFrame = closerInX ? 4 : 5;
                                break;
                            default:
                                break;
                        }
                        if (arrowFrame >= 0) {
                            sprites[5].drawFrame(GameCanvas.graphics, arrowFrame + frameBase, arrowX, arrowY, 0, 0, 0);
                        }
                    }
                }
            }
        }
        // Entity icons are drawn only outside the listed menu, dialog and cutscene states and only
        // when no cinematic is pending.
        if (gameState != 8 && gameState != 7 && gameState != 6 && gameState != 5 && gameState != 11 && gameState != 13
                && gameState != 14 && gameState != 15 && gameState != 16 && gameState != 17 && gameState != 18
                && gameState != 19 && gameState != 10 && !cinematicPending) {
            for (int i = 0; i < entities.length; i++) {
                if (entities[i] != null && entityIcons[i] != null) {
                    boolean showIcon = true;
                    Actor focused;
                    // Here -20 means no focus. The focused actor's icon is hidden, or, when its
                    // props[10] resolves to a carried actor, the carried actor's icon is hidden
                    // instead.
                    if (Actor.focusId != -20 && (focused = Actor.getById(Actor.focusId)) != null) {
                        Actor carried;
                        if ((carried = Actor.getById(focused.props[10])) != null) {
                            if (carried.id == entities[i].id) {
                                showIcon = false;
                            }
                        } else if (focused.id == entities[i].id) {
                            showIcon = false;
                        }
                    }
                    // Type 6 entities lose their icon when props[1] is 14 or when the player has
                    // no health left.
                    if (entities[i] != null && entities[i].type == 6) {
                        if (entities[i].props[1] == 14) {
                            showIcon = false;
                        }
                        if (playerHealth <= 0) {
                            showIcon = false;
                        }
                    }
                    if (showIcon) {
                        entityIcons[i].x = entities[i].screenX;
                        entityIcons[i].y = entities[i].screenY - 78;
                        entityIcons[i].update(animTick);
                        entityIcons[i].draw();
                    }
                }
            }
        }
        // Both cursors are created on the first frame that reaches this point and reused
        // afterwards.
        if (selectCursor == null) {
            (selectCursor = new Sprite(sprites[4], 0, 0)).setAnim(15, -1);
        }
        if (objectCursor == null) {
            objectCursor = new Sprite(sprites[9], 0, 0);
        }
        Actor focused;
        if ((gameState == 0 || gameState == 5 || gameState == 20 || gameState == 21) && Actor.focusId != -20
                && (focused = Actor.getById(Actor.focusId)) != null) {
            // A focused type 4 actor whose props[0] is 6 gets the object cursor, animated by
            // props[9] and shifted right by half of props[1].
            if (focused.type == 4 && focused.props[0] == 6) {
                objectCursor.setAnim(0 + focused.props[9], -1);
                objectCursor.x = focused.screenX + (focused.props[1] >> 1);
                objectCursor.y = focused.screenY - 78;
                objectCursor.update(animTick);
                objectCursor.draw();
            } else {
                Actor carried;
                // Otherwise the select cursor jumps over a carried actor if one exists. If none
                // exists it keeps its last position.
                if ((carried = Actor.getById(focused.props[10])) != null) {
                    selectCursor.x = carried.screenX;
                    selectCursor.y = carried.screenY - 78;
                }
                selectCursor.update(animTick);
                selectCursor.draw();
            }
        }
        if (bossActor != null) {
            for (int i = 0; i < effectFrames.length; i++) {
                if (effectFrames[i] > 0 && effectTimers[i] > 0) {
                    // The icon blinks on a 1000-unit cycle, visible while timer % 1000 is below
                    // 800: a timer of 1500 shows it and 1900 hides it.
                    if (effectTimers[i] % 1000 < 800) {
                        int effectY = 20;
                        // A top-and-bottom bar fade (mode 2 or 3) pushes the icon down to sit just
                        // below the top bar.
                        if (fadeActive && (fadeMode == 2 || fadeMode == 3) && 19 + fadeAlpha > 20) {
                            effectY = 19 + fadeAlpha;
                        }
                        Actor.effectSheets[32].drawFrame(GameCanvas.graphics, effectFrames[i], effectX[i], effectY, 0, 0,
                                0);
                    }
                    // Outside state 0 the addition and the subtraction cancel, so the timer only
                    // runs down in state 0. A slot whose timer drops below zero is emptied.
                    if (gameState != 0) {
                        effectTimers[i] += GameCanvas.deltaTime;
                    }
                    effectTimers[i] -= GameCanvas.deltaTime;
                    if (effectTimers[i] < 0) {
                        effectFrames[i] = 0;
                        effectTimers[i] = 0;
                        effectX[i] = 0;
                    }
                }
            }
        }
        if (player != null && hoverEntity != null && (gameState != 8 && gameState != 7 && gameState != 6
                && gameState != 11 && gameState != 13 && gameState != 14 && gameState != 15 && gameState != 16
                && gameState != 17 && gameState != 18 && gameState != 19 && gameState != 10) && !cinematicPending) {
            // hoverTimer counts down by one per frame and is reset to 0 whenever the entity is on
            // screen.
            if (hoverTimer > 0) {
                hoverTimer--;
            }
            hoverEntity.updateScreenPos();
            if (hoverEntity.screenX <= 240 && hoverEntity.screenY <= 320 && hoverEntity.screenX >= 0
                    && hoverEntity.screenY >= 19) {
                hoverTimer = 0;
                boolean showIcon = true;
                Actor current;
                if (Actor.focusId != -20 && (current = Actor.getById(Actor.focusId)) != null) {
                    Actor carried;
                    if ((carried = Actor.getById(current.props[10])) != null) {
                        if (carried.id == hoverEntity.id) {
                            showIcon = false;
                        }
                    } else if (current.id == hoverEntity.id) {
                        showIcon = false;
                    }
                }
                // The hover icon is also hidden when the current target is a type 6 actor or the
                // hovered entity is type 11. An off-screen hovered entity always gets an edge
                // marker instead.
                if (targetActor != null && targetActor.type == 6) {
                    showIcon = false;
                }
                if (hoverEntity.type == 11) {
                    showIcon = false;
                }
                if (showIcon) {
                    targetIcon.x = hoverEntity.screenX;
                    targetIcon.y = hoverEntity.screenY - 78;
                    targetIcon.update(animTick);
                    targetIcon.draw();
                }
            } else {
                drawOffscreenMarker(hoverEntity);
            }
        }
        if (gameState == 1) {
            drawMissionList();
        } else if (gameState == 6) {
            // Reply lines beyond 3 each grow the reply box 13 pixels upward. With 5 lines, 2 extra
            // make 26 pixels, so the box spans from 146 with height 71.
            int extraLines;
            if ((extraLines = replyLines[0] - 3) < 0) {
                extraLines = 0;
            }
            int extraHeight = extraLines * 13;
            GameCanvas.setAlphaColor(-805302758);
            fillAlphaRect(10, 237, 220, 58);
            if (replyText != null) {
                fillAlphaRect(10, 172 - extraHeight, 220, extraHeight + 45);
            }
            GameCanvas.graphics.setColor(33279);
            GameCanvas.strokeRect(10, 237, 220, 58);
            if (replyText != null) {
                GameCanvas.strokeRect(10, 172 - extraHeight, 220, extraHeight + 45);
            }
            // Scroll arrows appear only when there are more than 4 prompt lines. They bob by frame
            // % 3: up while dialogScroll is positive, down until the last page.
            if (dialogLineCount > 4) {
                if (dialogScroll > 0) {
                    sprites[4].drawFrame(GameCanvas.graphics, 180, 210, 236 - GameCanvas.frame % 3, 0, 0, 0);
                }
                if (dialogPage < dialogPageCount - 1) {
                    sprites[4].drawFrame(GameCanvas.graphics, 179, 210, 296 + GameCanvas.frame % 3, 0, 0, 0);
                }
            }
            if (replyText != null) {
                // Type 2 speakers keep the palette and variant already set on their portrait
                // sheet.
                if (promptTarget.type != 2) {
                    Actor.bodySheets[promptTarget.sheet].applyPalette(promptTarget.palette);
                    speakerPortrait.sheet.setVariant(promptTarget.props[5]);
                }
                speakerPortrait.update(animTick);
                speakerPortrait.draw();
            }
            Actor.bodySheets[player.sheet].applyPalette(player.palette);
            playerPortrait.update(animTick);
            playerPortrait.draw();
            if (replyText != null) {
                // The speaker's name id is read from the prop that Actor.labelProps lists for its
                // type, modulo 1000.
                drawLabel(2, 0, GameCanvas.getText(promptTarget.props[Actor.labelProps[promptTarget.type]] % 1000), 179,
                        171 - extraHeight, 40);
            }
            drawLabel(2, 0, GameCanvas.getText(player.props[5] % 1000), 76, 236, 36);
            if (replyText != null) {
                // The reply shows extraLines + 3 lines, which is every wrapped line, centred at x
                // 179.
                sprites[1].drawWrapped(GameCanvas.graphics, replyText, replyLines, 179, 196 - (extraHeight >> 1), 0,
                        extraLines + 3, 10, -1);
            }
            // The prompt shows 4 lines starting at dialogScroll, and the selection marker is drawn
            // at dialogCursorY.
            sprites[1].drawWrapped(GameCanvas.graphics, promptText, promptLines, 76, 244, dialogScroll, 4, 20, -1);
            sprites[4].drawFrame(GameCanvas.graphics, 214, 63, dialogCursorY, 0, 0, 0);
            if (dialogArrow != null) {
                dialogArrow.update(animTick);
                dialogArrow.draw();
            }
        }
        // The HUD block is skipped in state 18 and in state 11 while actionTimer is positive.
        // frameCounter advances only on frames that reach it.
        if (!(gameState == 11 && actionTimer > 0 || gameState == 18)) {
            frameCounter++;
            if (!cinematicPending) {
                if (weatherActive && Actor.effectSheets[40] != null) {
                    // three scrolling weather layers at different speeds
                    Actor.effectSheets[40].drawLayer(GameCanvas.graphics, 0, frameCounter % 129 / 3, 120, 19, 0, 0, 0);
                    Actor.effectSheets[40].drawLayer(GameCanvas.graphics, 1, frameCounter % 86 / 2, 120, 19, 0, 0, 0);
                    Actor.effectSheets[40].drawLayer(GameCanvas.graphics, 2, frameCounter % 43, 120, 19, 0, 0, 0);
                }
                // The portrait and health HUD shows only without a boss and outside
                // isLevelRange().
                if (bossActor == null && !isLevelRange()) {
                    int portrait = 0;
                    // portraitTimer adds up deltaTime, and each time it passes 10 the portrait
                    // moves 6 pixels: up in phase 0, down in phase 1.
                    if (portraitSwapping) {
                        portraitTimer += GameCanvas.deltaTime;
                        if (portraitPhase == 0) {
                            portrait = swapPortraitFrame;
                            if (portraitTimer > 10) {
                                portraitY -= 6;
                                portraitTimer = 0;
                            }
                        } else if (portraitPhase == 1) {
                            portrait = portraitFrame;
                            if (portraitTimer > 10) {
                                portraitY += 6;
                                portraitTimer = 0;
                            }
                        }
                        System.out.println(new StringBuffer().append(">---> gameHUDPortrait_Y: ").append(portraitY)
                                .toString());
                        System.out.println(new StringBuffer().append(">---> gameHUDPortraitOffsetY: ")
                                .append(portraitOffsetY).toString());
                        sprites[4].drawFrame(GameCanvas.graphics, portrait, 40,
                                50 + portraitY + (portraitOffsetY >= 0 ? 0 : portraitOffsetY), 0, 0, 0);
                        // Once the swap frame has risen more than its own height, phase 1 starts.
                        // Health resets to 3, onPortraitSwap runs, and message 39 shows unless the
                        // rescued actor is the partner.
                        if (portraitY < 0 && (portraitY < 0 ? -portraitY : portraitY) > sprites[4]
                                .frameHeight(swapPortraitFrame)) {
                            portraitPhase = 1;
                            playerHealth = 3;
                            onPortraitSwap();
                            portraitOffsetY = sprites[4].frameHeight(swapPortraitFrame) + 6;
                            if (rescuedId != partnerId) {
                                showMessage(1, 39, false, false);
                            }
                        } else if (portraitPhase == 1 && portraitY == 0) {
                            portraitSwapping = false;
                            portraitPhase = 2;
                        }
                    } else {
                        portraitY = 0;
                        sprites[4].drawFrame(GameCanvas.graphics, portraitFrame, 40,
                                50 + portraitY + (portraitOffsetY >= 0 ? 0 : portraitOffsetY), 0, 0, 0);
                    }
                    // Health 0 to 3 maps to frames 2 to 5. While blinking, frame 2 shows when
                    // frame % 20 is above 10 and frame 5 otherwise.
                    int healthFrame = playerHealth < 3 ? playerHealth : 3;
                    if (healthBlink) {
                        healthFrame = GameCanvas.frame % 20 > 10 ? 0 : 3;
                    }
                    sprites[4].drawFrame(GameCanvas.graphics, healthFrame + 2, 55,
                            47 + portraitY + (portraitOffsetY >= 0 ? 0 : portraitOffsetY), 0, 0, 0);
                }
                drawTicker();
                if (bossActor != null) {
                    drawBossHud();
                } else if (gameState != 14) {
                    // Only local copies are clamped, so negative field values survive for the game
                    // logic.
                    int slot = weaponSlot;
                    int ammo = ammoCount;
                    if (slot < 0) {
                        slot = 0;
                    }
                    if (ammo < 0) {
                        ammo = 0;
                    }
                    // With no weapons the count stays 0 and is recomputed on every frame.
                    if (weaponCount <= 0) {
                        weaponCount = countWeapons();
                    }
                    if (weaponCount > 0) {
                        // Outside active play the plain plate, frame 6, replaces the slot frame.
                        if (gameState != 5 && !tutorialMode) {
                            sprites[4].drawFrame(GameCanvas.graphics, 6, 212, 36, 0, 0, 0);
                        } else {
                            sprites[4].drawFrame(GameCanvas.graphics, slot + 12, 212, 36, 0, 0, 0);
                        }
                        int weaponIcon;
                        // Powered-up beats stunned, which beats the weapon kind in props[4]: 1
                        // gives 46, 2 gives 45 and anything else gives 47.
                        if (player.isPoweredUp()) {
                            weaponIcon = 221;
                        } else if (player.isStunned()) {
                            weaponIcon = 261;
                        } else {
                            switch (player.props[4]) {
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
                        sprites[4].drawFrame(GameCanvas.graphics, weaponIcon, 212, 36, 0, 0, 0);
                    }
                    if (gameState != 5 && !tutorialMode) {
                        if (gameState == 13) {
                            sprites[4].drawFrame(GameCanvas.graphics, 6, 212, 36, 0, 0, 0);
                            sprites[4].drawFrame(GameCanvas.graphics, 50, 212, 36, 0, 0, 0);
                        } else {
                            Actor current;
                            if ((current = Actor.getById(Actor.focusId)) != null) {
                                if (current.type == 4) {
                                    int icon;
                                    // A focused type 4 actor with flag 0x1000, whose props[0] is
                                    // not 7 and whose props[12] is non-zero, shows icon 37 +
                                    // props[12] on the plate.
                                    if ((current.flags & 0x1000) != 0 && current.props[0] != 7
                                            && (icon = 37 + current.props[12]) != 37) {
                                        sprites[4].drawFrame(GameCanvas.graphics, 6, 212, 36, 0, 0, 0);
                                        sprites[4].drawFrame(GameCanvas.graphics, icon, 212, 36, 0, 0, 0);
                                    }
                                }
                            }
                        }
                    } else {
                        switch (player.props[4]) {
                            case 1:
                                sprites[4].drawFrame(GameCanvas.graphics, 256, 209, 74, 0, 0, 0);
                                sprites[2].drawString(GameCanvas.graphics,
                                        new StringBuffer().append("X").append(ammo).toString(), 210, 69, 20, true);
                                break;
                            case 2:
                                {
                                    GameCanvas.graphics.setColor(0);
                                    GameCanvas.fillRect(155, 27, 40, 11);
                                    GameCanvas.graphics.setColor(chargePercent == 100 ? 350434 : 16711680);
                                    // The bar fill is chargePercent * 40 / 100 pixels, so 55 fills
                                    // 22; its colour changes only at exactly 100.
                                    GameCanvas.fillRect(155, 27, chargePercent * 40 / 100, 11);
                                    break;
                                }
                            default:
                                sprites[4].drawFrame(GameCanvas.graphics, 256, 209, 74, 0, 0, 0);
                                sprites[2].drawString(GameCanvas.graphics, "X|", 210, 69, 20, true);
                                break;
                        }
                        // The weapon-switch hint shows only with more than one weapon and the
                        // player alive.
                        if (weaponCount > 1 && playerHealth > 0) {
                            sprites[1].drawString(GameCanvas.graphics, "\\^\\1*\\^\\0", 217, 43, 20, true);
                        }
                    }
                }
            }
        }
        // Messages and popups go above the HUD and below the fade.
        drawMessages();
        drawPopups();
        if (fadeActive) {
            GameCanvas.drawRect(0, 0, 240, 320);
            // Mode 0 lays an overlay over everything below y 19, with fadeAlpha as its alpha byte.
            // Mode 1 closes black bars fadeAlpha wide from both sides, and modes 2 and 3 close
            // them fadeAlpha tall from the top and bottom.
            switch (fadeMode) {
                case 0:
                    GameCanvas.setAlphaColor(fadeAlpha << 24);
                    fillAlphaRect(0, 19, 240, 301);
                    break;
                case 1:
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 19, fadeAlpha, 301);
                    GameCanvas.graphics.fillRect(240 - fadeAlpha, 19, fadeAlpha, 301);
                    break;
                case 2:
                case 3:
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 19, 240, fadeAlpha);
                    GameCanvas.graphics.fillRect(0, 320 - fadeAlpha, 240, fadeAlpha);
                    break;
                default:
                    break;
            }
        }
        if (pendingSave) {
            Actor.releaseAll();
        }
        if (levelBannerTimer > 0) {
            String banner = storyText(57);
            // measure leaves the width in SpriteSheet.lastWidth, so it must run before the width
            // is read.
            sprites[2].measure(banner, null);
            int textWidth = SpriteSheet.lastWidth;
            // the banner slides in, holds, then slides out
            int bannerX = 120;
            // The offset 120 + width / 2 moves the banner a half screen plus half its width. At 24
            // the x is -width / 2, it reaches 120 at 19 and holds until 6, and at 0 it is 240 +
            // width / 2.
            if (levelBannerTimer >= 19) {
                bannerX = 120 - (120 + textWidth / 2) * (levelBannerTimer - 19) / 5;
            } else if (levelBannerTimer <= 5) {
                bannerX = 120 + (120 + textWidth / 2) * (5 - levelBannerTimer) / 5;
            }
            sprites[2].setVariant(0);
            sprites[2].drawString(GameCanvas.graphics, banner, bannerX, 80, 3, true);
            levelBannerTimer--;
        }
        switch (flashMode) {
            case 0:
                GameCanvas.finishFrame(GameCanvas.graphics);
                break;
            case 1:
                {
                    int level;
                    if (flashTimer > 18) {
                        // Above 18 the grey drops quickly: 19 gives 127 and 20 gives 0. From 18
                        // down it fades from 255 in steps: 9 gives 127 and 0 gives 0.
                        level = 255 * (2 - (flashTimer - 18)) / 2;
                    } else {
                        level = 255 * flashTimer / 18;
                    }
                    System.out.println(new StringBuffer().append("gameDrawLightningCount: ").append(0)
                            .append(", alpha color: ").append(level).toString());
                    GameCanvas.finishFrameTinted(GameCanvas.graphics, (level << 16) + (level << 8) + level);
                    break;
                }
            default:
                break;
        }
        // The tutorial bar and text box are painted after the frame finish call above.
        if (tutorialMode) {
            if (targetActor != null) {
                int progressFrame = 13 + targetProgress / 10;
                if (targetProgress == 100) {
                    progressFrame = blinkTick % 2 == 0 ? 22 : 23;
                }
                sprites[5].drawFrame(GameCanvas.graphics, progressFrame, targetActor.screenX, targetActor.screenY - 35, 0,
                        0, 0);
            }
            if (tutorialTextId > 0) {
                // The offset is reset to 0 on every frame, so the box always sits at y 152. Its
                // text is wrapped to 144 pixels and centred at x 120.
                tutorialBoxOffset = 0;
                GameCanvas.setAlphaColor(-805302758);
                fillAlphaRect(24, 152 + tutorialBoxOffset, 192, 49);
                GameCanvas.graphics.setColor(-16777216);
                GameCanvas.strokeRect(24, 152 + tutorialBoxOffset, 192, 49);
                GameCanvas.graphics.setColor(-16743937);
                GameCanvas.strokeRect(25, 153 + tutorialBoxOffset, 190, 47);
                GameCanvas.strokeRect(26, 154 + tutorialBoxOffset, 188, 45);
                short[] lines = sprites[1].wrapText(storyText(tutorialTextId), 144);
                sprites[1].drawWrapped(GameCanvas.graphics, storyText(tutorialTextId), lines, 120,
                        152 + tutorialBoxOffset + 3 + 24, 0, -1, 3, -1);
            }
        }
    }
}
