/*
 * Draws one complete frame of the game and, while drawing, advances the counters that drive its
 * animations. paintScreen first runs the actor update pass, unless the current state or timers
 * hold it back. It then switches on gameState to draw that state's own screen: sub menus, a choice
 * popup, the unit swap, intro pages, the stage screen or the dialog screen. After that it layers
 * the shared overlays on top: rain, edge flash, off-screen arrows, actor markers, timed effect
 * icons, dialog boxes, the portrait and lives HUD or the two-actor position bar, the weapon panel,
 * fades, a stage banner and a hint box. All state sits in static fields shared with the rest of
 * the game. Many of them (screenFlashTicks, stageBannerTicks, effectTimers, tickerPos, barTicks,
 * frameTicks and the swap timers) are stepped here as a side effect, so this must be called
 * exactly once per displayed frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class World extends MathUtil implements Sizes, Screen, Fractions, Collidable {
    /**
     * Used only together with chapter: the value 16 in chapter 12 turns on the scrolling ticker
     * box under the position bar.
     */
    private static int stageLevel;
    public static int blinkCounter;
    public static int stepCounter;
    /**
     * Replaces the opponent's y in the position bar when the challenger's stats[2] is 10; -1 maps
     * to y 0.
     */
    private static int targetRow;
    private static boolean firstFrame = true;
    private static int[] levelOffsets = {0, 4, 8, 11, 16, 19, 21};
    private static boolean inputBlocked;
    private static boolean redrawPending;
    private static boolean resourcesReady;
    public static int ammoCount;
    public static int weaponLevel;
    public static int weaponCount;
    public static int lives;
    public static Actor captureTarget;
    /**
     * Runs from 0 to 100 and picks gauge frame 13 + captureProgress / 10, so 45 gives frame 17;
     * exactly 100 alternates frames 22 and 23 with blinkCounter.
     */
    public static int captureProgress;
    public static int screenFlashTicks;
    private static boolean inputLocked;
    public static boolean showOverlays;
    /**
     * While gameState is 14 and this is below 19, the actor update pass is skipped.
     */
    private static int transitionStep;
    private static Image introImage;
    private static Image backgroundImage;
    private static boolean musicEnabled;
    private static boolean fadeActive;
    /**
     * Selects the fade shape: 0 is a full-screen translucent tile, 1 is closing side bars, 2 and 3
     * are top and bottom bars.
     */
    private static int fadeType;
    /**
     * Read three ways depending on fadeType: shifted into the alpha byte for type 0, the width of
     * each side bar for type 1, the height of each horizontal bar for types 2 and 3.
     */
    private static int fadeAmount;
    /**
     * Holds four rain streaks in 16 slots grouped by field: x at 0-3, y at 4-7, length at 8-11 and
     * remaining frames at 12-15, so streak i uses i, i+4, i+8 and i+12.
     */
    private static int[] partPool;
    private static int[] rowData;
    private static int[] columnData;
    private static int[] offsetsX;
    private static int[] offsetsY;
    private static final int[] fixedTable;
    public static boolean hintMode;
    private static int hintTextId;
    private static int[] bonusValues;
    public static boolean livesBlinking;
    private static int[] costValues;
    private static int[] timerValues;
    private static int[] rankValues;
    public static boolean paused;
    /**
     * Shared frame sets indexed by role; 4 holds most HUD and menu frames, 1 and 2 are used as
     * text fonts, 5 holds gauges and arrows, 9 holds the bar markers.
     */
    public static Frame[] sprites;
    /**
     * Picks which screen the frame draws and which overlays apply; state 18 also skips the actor
     * update pass.
     */
    public static int gameState;
    /**
     * The state restored when the choice menu finishes closing, before the chosen command runs.
     */
    private static int previousScene;
    public static int animSpeed;
    public static int chapter;
    public static Actor playerUnit;
    public static Actor challenger;
    public static Actor opponent;
    private static int portraitFrame;
    private static int oldPortraitFrame;
    /**
     * Vertical slide of the HUD portrait during a swap; it moves in steps of 6 and is reset to 0
     * on every frame without a swap.
     */
    private static int portraitOffset;
    private static boolean swapping;
    /**
     * 0 while the old portrait slides out, 1 while the new one slides in, 2 once the swap has
     * finished.
     */
    private static int swapPhase;
    private static int swapTimer;
    /**
     * Negative values raise the portrait and lives icon by that many pixels; positive values are
     * ignored when drawing.
     */
    public static int portraitShift;
    /**
     * Last drawn bar positions in 8-bit fixed point, used to limit how far each marker may move in
     * one frame.
     */
    private static int challengerBarPos;
    private static int opponentBarPos;
    /**
     * Counts frames the bar has drawn; while it is 0 the markers jump straight to position without
     * the per-frame limit.
     */
    public static int barTicks;
    private static int frameTicks;
    private static String swapMessage;
    private static int swapActorId;
    public static int controlledActorId;
    private static int hintOffset;
    private static Sprite hoverMarker;
    private static Actor hoverUnit;
    private static int hoverTimer;
    private static Sprite markSprite;
    private static Sprite statusLayer;
    /**
     * Parallel to trackedMarkers: the marker at an index belongs to the actor at the same index,
     * and either slot may be null.
     */
    private static Actor[] trackedActors;
    private static Sprite[] trackedMarkers;
    private static int listIndex;
    private static int textScroll;
    private static int cursorY;
    private static int listCount;
    private static String targetText;
    private static Actor targetActor;
    private static Sprite playerPortrait;
    private static Sprite targetPortrait;
    /**
     * The first element holds the wrapped line count, which sizes the target dialog box.
     */
    private static short[] targetTextLines;
    private static String playerText;
    private static short[] playerTextLines;
    private static int listSize;
    /**
     * Each row is read as {label string id, command argument, icon offset}: [0] names the entry,
     * [1] goes to executeCommand, [2] + 37 is its icon frame.
     */
    private static int[][] choices;
    private static int choiceCount;
    private static int choiceIndex;
    private static Sprite smallMenuOpen;
    private static Sprite smallMenuClose;
    private static Sprite largeMenuOpen;
    private static Sprite largeMenuClose;
    /**
     * 0 plays the open animation, 2 plays the close animation, and any other value shows the
     * interactive choice row.
     */
    private static int menuPhase;
    private static boolean menuOpen;
    private static int menuScreen;
    /**
     * While non-negative it advances by one each frame, revealing one ticker character every two
     * frames; a negative value holds the ticker back.
     */
    public static int tickerPos;
    private static Sprite cursorSprite;
    public static Sprite[] auxLayers;
    /**
     * Charge percentage from 0 to 100, drawn as a bar up to 29 pixels wide that changes colour at
     * exactly 100.
     */
    public static int chargeLevel;
    private static int introPhase;
    private static int introPage;
    private static int titleOffset;
    private static int bannerOffset;
    private static Sprite bannerSprite;
    /**
     * At 10 or more, actor updates stop; in state 11 any positive value freezes the HUD block and
     * frameTicks.
     */
    private static int deathTimer;
    /**
     * Counts down one per frame: from 24 to 19 the banner slides in from the left, it holds at
     * center, and from 5 down to 1 it slides out to the right.
     */
    private static int stageBannerTicks;
    /**
     * Parallel to effectTimers and abilityEffectParam; an id of 0 marks a free slot, and the param
     * is used as the icon's x.
     */
    private static int[] abilityEffectId;
    private static int[] effectTimers;
    private static int[] abilityEffectParam;

    /** Draws one frame: the screen of the current game state, then the shared overlays and HUD. */
    private void paintScreen() {
        // State 18 skips both the update pass and the Graphics save and restore around it.
        if (gameState != 18) {
            // The shared Graphics is saved and put back after the update pass, so the drawing
            // below uses the same context even if that pass reassigns MathUtil.graphics.
            Graphics saved = MathUtil.graphics;
            MathUtil.setClipRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
            // Every update(animSpeed) call below receives 0 while paused, so sprite animations
            // freeze but are still drawn.
            animSpeed = paused ? 0 : 1;
            // Updates are held back in state 14 before transitionStep 19, in intro phase 1, in
            // state 11, and once deathTimer reaches 10.
            if (!(gameState == 14 && transitionStep < 19 || gameState == 10 && introPhase == 1 || gameState == 11
                    || deathTimer >= 10)) {
                Actor.runUpdates(-1);
            }
            MathUtil.graphics = saved;
        }
        MathUtil.setClipRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
        // The label lets the nested intro switch leave this switch directly and go on to the
        // shared overlays.
        modeScreen: switch (gameState) {
            case 1:
            case 2:
            case 3:
                // States 1 to 3 with a menu open reuse the same sub screens that states 13, 14 and
                // 18 draw on their own.
                if (menuOpen) {
                    if (menuScreen == 13) {
                        layoutCursors();
                        drawTicker();
                        sprites[4].drawFrame(MathUtil.graphics, 6, 155, 23, 0, 0, 0);
                        sprites[4].drawFrame(MathUtil.graphics, 50, 155, 23, 0, 0, 0);
                    } else if (menuScreen == 14) {
                        drawDialogScreen();
                    } else if (menuScreen == 18) {
                        drawMenuScreen();
                    }
                }
                // Coming back from scene 11 in state 2 draws only the stage screen and returns, so
                // no overlay, HUD or fade is drawn on that frame.
                if (gameState == 2 && previousScene == 11) {
                    drawStageScreen();
                    return;
                }
                break;
            case 7:
                if (menuPhase == 0) {
                    // More than two choices use the large panel, otherwise the small one; on the
                    // frame the open animation ends, the static panel is drawn at once so no frame
                    // is blank.
                    if (choiceCount > 2 && largeMenuOpen.isFinished() || choiceCount <= 2 && smallMenuOpen.isFinished()) {
                        menuPhase = 1;
                        if (choiceCount > 2) {
                            sprites[4].drawFrame(MathUtil.graphics, 165, MenuLayout.largeX, MenuLayout.largeY, 0, 0, 0);
                            break;
                        }
                        sprites[4].drawFrame(MathUtil.graphics, 160, MenuLayout.smallX, MenuLayout.smallY, 0, 0, 0);
                        break;
                    }
                    if (choiceCount > 2) {
                        largeMenuOpen.x = MenuLayout.largeX;
                        largeMenuOpen.y = MenuLayout.largeY;
                        largeMenuOpen.update(animSpeed);
                        largeMenuOpen.draw();
                        break;
                    }
                    smallMenuOpen.x = MenuLayout.smallX;
                    smallMenuOpen.y = MenuLayout.smallY;
                    smallMenuOpen.update(animSpeed);
                    smallMenuOpen.draw();
                    break;
                }
                if (menuPhase == 2) {
                    if (choiceCount > 2 && largeMenuClose.isFinished() || choiceCount <= 2 && smallMenuClose.isFinished()) {
                        // The state is restored before the chosen row's command runs, so the
                        // command starts from the earlier scene and may change the state again.
                        setState(previousScene);
                        executeCommand(100, 0, choices[choiceIndex][1], -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    if (choiceCount > 2) {
                        largeMenuClose.x = MenuLayout.largeX;
                        largeMenuClose.y = MenuLayout.largeY;
                        largeMenuClose.update(animSpeed);
                        largeMenuClose.draw();
                        break;
                    }
                    smallMenuClose.x = MenuLayout.smallX;
                    smallMenuClose.y = MenuLayout.smallY;
                    smallMenuClose.update(animSpeed);
                    smallMenuClose.draw();
                    break;
                }
                // With no choices nothing is drawn, which also keeps the spacing division below
                // from dividing by zero.
                if (choiceCount != 0) {
                    if (choiceCount > 2) {
                        sprites[4].drawFrame(MathUtil.graphics, 165, MenuLayout.largeX, MenuLayout.largeY, 0, 0, 0);
                    } else {
                        sprites[4].drawFrame(MathUtil.graphics, 160, MenuLayout.smallX, MenuLayout.smallY, 0, 0, 0);
                    }
                    int spacing;
                    int choiceX;
                    int choiceY;
                    // The row is centered in a 124 or 102 pixel panel: with a 240-pixel screen and
                    // three choices, spacing is 110 / 3 = 36 and the icons sit at x 83, 119 and
                    // 155; two small-panel choices give 44 and x 98, 142.
                    if (choiceCount > 2) {
                        choiceX = ((spacing = 110 / choiceCount) >> 1) + (Screen.WIDTH - 124 >> 1) + 7;
                        choiceY = MenuLayout.largeY + 25;
                    } else {
                        choiceX = ((spacing = 88 / choiceCount) >> 1) + (Screen.WIDTH - 102 >> 1) + 7;
                        choiceY = MenuLayout.smallY + 25;
                    }
                    for (int i = 0; i < choiceCount; i++) {
                        sprites[4].drawFrame(MathUtil.graphics, choices[i][2] + 37, choiceX, choiceY, 0, 0, 0);
                        MathUtil.graphics.setColor(33279);
                        MathUtil.drawRect(choiceX - 10 + 1, choiceY - 10 + 1, 18, 18);
                        MathUtil.drawRect(choiceX - 10, choiceY - 10, 20, 20);
                        // Unselected icons get a translucent tile over them; the selected one gets
                        // arrow frames on each side, except a left arrow on the first and a right
                        // arrow on the last.
                        if (choiceIndex != i) {
                            MathUtil.setArgb(Integer.MIN_VALUE);
                            drawTile(choiceX - 10, choiceY - 10, 20, 20);
                        } else {
                            if (i != 0) {
                                sprites[4].drawFrame(MathUtil.graphics, 182, choiceX - 10 - 2, choiceY, 0, 0, 0);
                            }
                            if (i != choiceCount - 1) {
                                sprites[4].drawFrame(MathUtil.graphics, 181, choiceX + 10 + 2, choiceY, 0, 0, 0);
                            }
                        }
                        choiceX += spacing;
                    }
                    try {
                        // The title is string id stats[13] % 1000 of the selected actor, so 2045
                        // shows string 45.
                        drawText(2, 0, MathUtil.getString(Actor.findById(Actor.selectedId).stats[13] % 1000),
                                MenuLayout.titleX, MenuLayout.titleY, 33);
                        int valueY = MenuLayout.valueY;
                        if (choiceCount <= 2) {
                            valueY = MenuLayout.valueY;
                        }
                        drawText(1, 0, MathUtil.getString(choices[choiceIndex][0]), MenuLayout.valueX, valueY, 33);
                    } catch (Exception e) {
                        // a missing selection leaves the labels undrawn
                    }
                }
                break;
            case 8:
                // Swap phase 0 flashes the incoming actor every other frame, phase 1 flashes the
                // player, and phase 2 shows the player steadily with the message and prompt string
                // 23.
                if (playerUnit != null) {
                    dimScreen(0, 0, Screen.WIDTH, Screen.HEIGHT);
                    if (swapPhase == 0) {
                        Actor incoming = Actor.findById(swapActorId);
                        if (MathUtil.frameCount % 2 == 0) {
                            // altSprites are shared per action, so each actor's skin is set just
                            // before that actor is drawn.
                            Actor.altSprites[incoming.action].setSkin(incoming.animFrame2);
                            if (incoming.isAnimating()) {
                                incoming.animator.draw();
                            }
                        }
                        sprites[4].drawFrame(MathUtil.graphics, 24, incoming.anchorX, incoming.anchorY - 49, 0, 0, 0);
                    } else if (swapPhase == 1) {
                        if (MathUtil.frameCount % 2 == 0) {
                            Actor.altSprites[playerUnit.action].setSkin(playerUnit.animFrame2);
                            playerUnit.animator.draw();
                        }
                        sprites[4].drawFrame(MathUtil.graphics, 24, playerUnit.anchorX, playerUnit.anchorY - 49, 0, 0, 0);
                    } else if (swapPhase == 2) {
                        Actor.altSprites[playerUnit.action].setSkin(playerUnit.animFrame2);
                        playerUnit.animator.draw();
                        Actor.altSprites[playerUnit.action].drawFrame(MathUtil.graphics, 0, MessageLayout.x,
                                MessageLayout.y - 30, 0, 0, 0);
                    }
                    if (swapPhase == 2) {
                        drawText(2, 0, swapMessage, MessageLayout.x, MessageLayout.y, 33);
                        drawText(2, 0, MathUtil.getString(23), MessageLayout.x, MessageLayout.y + 20, 33);
                    }
                }
                break;
            case 10:
                // Later intro phases draw the background first; phase 1 draws only the intro image
                // and leaves before the title.
                if (introPhase > 1) {
                    drawBackground(backgroundImage, false);
                }
                switch (introPhase) {
                    case 1:
                        drawBackground(introImage, false);
                        break modeScreen;
                    case 2:
                        break;
                    case 5:
                    case 6:
                        {
                            // Each story page owns two consecutive text ids: banner at 103 + 2k
                            // and body at 104 + 2k, with k = story * 3 + page; story 1 page 2
                            // gives k = 5, ids 113 and 114.
                            String pageText = getText(104 + (getStoryIndex() * 3 + introPage << 1));
                            short[] pageLines = sprites[1].wrapText(pageText, 161);
                            sprites[1].drawWrappedText(MathUtil.graphics, pageText, pageLines, Screen.WIDTH >> 1, 164, 0,
                                    -1, 3, -1);
                        }
                        // falls through to the banner text
                    case 3:
                    case 4:
                        {
                            String bannerText = getText(103 + (getStoryIndex() * 3 + introPage << 1));
                            short[] bannerLines;
                            // wrapText returns the line count in element 0, followed by line break
                            // data.
                            short lineCount = (bannerLines = sprites[2].wrapText(bannerText, 161))[0];
                            MathUtil.graphics.setColor(3145898);
                            // The band starts off-screen at x = -WIDTH when bannerOffset is 0 and
                            // covers the screen at WIDTH; one line gives y 133 and height 44,
                            // three lines give y 108 and height 64.
                            MathUtil.fillRect(-Screen.WIDTH + bannerOffset, 140 - (lineCount > 1 ? 16 * (lineCount - 1) : 7),
                                    Screen.WIDTH, 16 + (lineCount > 1 ? lineCount * 16 : 28));
                            sprites[2].setPalette(0);
                            sprites[2].drawWrappedText(MathUtil.graphics, bannerText, bannerLines,
                                    (Screen.WIDTH >> 1) - (Screen.WIDTH - bannerOffset),
                                    145 - (lineCount > 1 ? 16 * (lineCount - 1) : 7), 0, -1, 17, -1);
                            bannerSprite.draw();
                            break;
                        }
                    // Phases other than 1 to 6 draw nothing more; phase 2 leaves only the inner
                    // switch and so still draws the title.
                    default:
                        break modeScreen;
                }
                sprites[2].setPalette(0);
                // The title's x is measured from the right edge, so a growing titleOffset slides
                // it leftwards.
                sprites[2].drawString(MathUtil.graphics, getText(101), Screen.WIDTH - titleOffset, 57, 17, true);
                // The prompt shows when frameCount % 20 is above 5, i.e. 14 of every 20 frames,
                // and only from phase 6 and when not paused.
                if (introPhase >= 6 && MathUtil.frameCount % 20 > 5 && !paused) {
                    sprites[2].drawString(MathUtil.graphics, MathUtil.getString(23), PromptLayout.x, PromptLayout.y, 3,
                            true);
                }
                break;
            case 11:
                drawStageScreen();
                break;
            case 13:
                layoutCursors();
                break;
            case 14:
                drawDialogScreen();
                break;
            case 18:
                drawMenuScreen();
                break;
            default:
                break;
        }
        // falling rain streaks
        if (isRaining() && (gameState != 19 && gameState != 1)) {
            // Allocated on the first rainy frame; all zero countdowns make every streak respawn at
            // once.
            if (partPool == null) {
                partPool = new int[16];
            }
            for (int i = 0; i < 4; i++) {
                // When a streak's countdown runs out it gets 1-4 more frames and a new position;
                // its length is 1-10 for a roll under 70, 1-30 for a roll under 95, and otherwise
                // the roll itself.
                if (--partPool[i + 12] <= 0) {
                    partPool[i + 12] = MathUtil.random(1, 4);
                    partPool[i + 0] = MathUtil.random(0, Screen.WIDTH);
                    partPool[i + 4] = MathUtil.random(0, Screen.HEIGHT);
                    int length;
                    if ((length = MathUtil.random(1, 100)) < 70) {
                        length = MathUtil.random(1, 10);
                    } else if (length < 95) {
                        length = MathUtil.random(1, 30);
                    }
                    partPool[i + 8] = length;
                }
                // The grey level is re-rolled every frame, so even resting streaks flicker.
                int shade = MathUtil.random(0, 64);
                MathUtil.setRgb(shade, shade, shade);
                MathUtil.drawLine(partPool[i + 0], partPool[i + 4], partPool[i + 0], partPool[i + 4] + partPool[i + 8]);
            }
        }
        if (screenFlashTicks > 0) {
            // The cue plays only on the frame the counter passes 4, once per flash started at 4 or
            // more.
            if (screenFlashTicks == 4) {
                playMusicCue(300);
            }
            // Draws a 5-pixel band along all four edges for as long as the counter stays positive.
            MathUtil.graphics.setColor(16711680);
            MathUtil.fillRect(0, 0, Screen.WIDTH, 5);
            MathUtil.fillRect(0, 0, 5, Screen.HEIGHT);
            MathUtil.fillRect(0, Screen.HEIGHT - 5, Screen.WIDTH, 5);
            MathUtil.fillRect(Screen.WIDTH - 5, 0, 5, Screen.HEIGHT);
            screenFlashTicks--;
        }
        for (int i = 0; i < trackedActors.length; i++) {
            // An arrow is shown for a kind 6 actor that has a stats[10] value or stats[1] of 14
            // and whose anchor is off screen; y below 12 counts as off screen because of the top
            // strip.
            if (trackedActors[i] != null && trackedActors[i].kind == 6
                    && (trackedActors[i].stats[10] > 0 || trackedActors[i].stats[1] == 14)
                    && (trackedActors[i].anchorX > Screen.WIDTH || trackedActors[i].anchorY > Screen.HEIGHT
                            || trackedActors[i].anchorX < 0 || trackedActors[i].anchorY < 12)) {
                showOffscreenArrow(trackedActors[i]);
            }
        }
        if (gameState == 5) {
            if (playerUnit.isIdle()) {
                // Every aux layer except the last is stepped and drawn, and only while the player
                // is idle.
                for (int i = 0; i < auxLayers.length - 1; i++) {
                    auxLayers[i].update(animSpeed);
                    auxLayers[i].draw();
                }
            }
            if (captureTarget != null && lives > 0) {
                int progressFrame = 13 + captureProgress / 10;
                if (captureProgress == 100) {
                    progressFrame = blinkCounter % 2 == 0 ? 22 : 23;
                }
                sprites[5].drawFrame(MathUtil.graphics, progressFrame, captureTarget.anchorX, captureTarget.anchorY - 22,
                        0, 0, 0);
            }
        } else if (gameState == 20) {
            // Walks the whole actor list from Actor.head.
            for (Actor actor = Actor.head; actor != null; actor = actor.next) {
                if (actor.kind == 6) {
                    // Gauges of actors owned by the player sit 22 pixels above the owner's anchor;
                    // those of other owners sit 11 above.
                    int lift = 22;
                    if (actor.stats[18] != playerUnit.actorId) {
                        lift = 11;
                    }
                    if (actor.stats[1] == 16 && actor.stats[16] > 0) {
                        Actor owner = Actor.findById(actor.stats[18]);
                        int progressFrame = 13 + actor.stats[16] / 10;
                        if (actor.stats[16] == 100) {
                            progressFrame = blinkCounter % 2 == 0 ? 22 : 23;
                        }
                        sprites[5].drawFrame(MathUtil.graphics, progressFrame, owner.anchorX, owner.anchorY - lift, 0, 0, 0);
                    }
                    // Even directions map straight to an arrow frame; odd ones choose between two
                    // neighbouring frames by whether the actor is farther from the player in y
                    // than in x, e.g. direction 1 with |dx| 3 and |dy| 10 gives frame 3, and kind
                    // 16 adds 4.
                    if (actor.stats[1] == 14 || actor.stats[1] == 16) {
                        int actorX = actor.x;
                        int actorY = actor.y;
                        int direction = actor.stats[8];
                        int frameBase = actor.stats[1] == 16 ? 4 : 0;
                        // World coordinates carry 8 fractional bits; the layer 0 offsets are
                        // subtracted and 12 added for the top strip.
                        int screenX = (actorX >> 8) - Sprite.layers[0][12];
                        int screenY = (actorY >> 8) - Sprite.layerOffsetY(0) + 12;
                        int arrow = -1;
                        switch (direction) {
                            case 0:
                                arrow = 5;
                                break;
                            case 1:
                                if ((actorX - playerUnit.x < 0 ? -(actorX - playerUnit.x) : actorX - playerUnit.x)
                                        < (actorY - playerUnit.y < 0 ? -(actorY - playerUnit.y) : actorY - playerUnit.y)) {
                                    arrow = 3;
                                    break;
                                }
                                arrow = 5;
                                break;
                            case 2:
                                arrow = 3;
                                break;
                            case 3:
                                if ((actorX - playerUnit.x < 0 ? -(actorX - playerUnit.x) : actorX - playerUnit.x)
                                        < (actorY - playerUnit.y < 0 ? -(actorY - playerUnit.y) : actorY - playerUnit.y)) {
                                    arrow = 3;
                                    break;
                                }
                                arrow = 6;
                                break;
                            case 4:
                                arrow = 6;
                                break;
                            case 5:
                                if ((actorX - playerUnit.x < 0 ? -(actorX - playerUnit.x) : actorX - playerUnit.x)
                                        < (actorY - playerUnit.y < 0 ? -(actorY - playerUnit.y) : actorY - playerUnit.y)) {
                                    arrow = 4;
                                    break;
                                }
                                arrow = 6;
                                break;
                            case 6:
                                arrow = 4;
                                break;
                            case 7:
                                if ((actorX - playerUnit.x < 0 ? -(actorX - playerUnit.x) : actorX - playerUnit.x)
                                        < (actorY - playerUnit.y < 0 ? -(actorY - playerUnit.y) : actorY - playerUnit.y)) {
                                    arrow = 4;
                                    break;
                                }
                                arrow = 5;
                                break;
                            default:
                                break;
                        }
                        if (arrow >= 0) {
                            sprites[5].drawFrame(MathUtil.graphics, arrow + frameBase, screenX, screenY, 0, 0, 0);
                        }
                    }
                }
            }
        }
        // Tracked markers are drawn only outside the listed states and while no menu is open.
        if (gameState != 8 && gameState != 7 && gameState != 6 && gameState != 5 && gameState != 11 && gameState != 13
                && gameState != 14 && gameState != 15 && gameState != 16 && gameState != 17 && gameState != 18
                && gameState != 19 && gameState != 10 && !menuOpen) {
            for (int i = 0; i < trackedActors.length; i++) {
                if (trackedActors[i] != null && trackedMarkers[i] != null) {
                    // The marker is dropped where the selection mark is drawn instead: on the
                    // selected actor's target, or on the selected actor itself when it has no
                    // target.
                    boolean showMarker = true;
                    Actor selected;
                    if (Actor.selectedId != -20 && (selected = Actor.findById(Actor.selectedId)) != null) {
                        Actor selectedTarget;
                        if ((selectedTarget = Actor.findById(selected.stats[10])) != null) {
                            if (selectedTarget.actorId == trackedActors[i].actorId) {
                                showMarker = false;
                            }
                        } else if (selected.actorId == trackedActors[i].actorId) {
                            showMarker = false;
                        }
                    }
                    if (trackedActors[i] != null && trackedActors[i].kind == 6) {
                        if (trackedActors[i].stats[1] == 14) {
                            showMarker = false;
                        }
                        if (lives <= 0) {
                            showMarker = false;
                        }
                    }
                    if (showMarker) {
                        Sprite marker = trackedMarkers[i];
                        marker.x = trackedActors[i].anchorX;
                        marker.y = trackedActors[i].anchorY - 49;
                        trackedMarkers[i].update(animSpeed);
                        trackedMarkers[i].draw();
                    }
                }
            }
        }
        // Both sprites are made lazily on the first frame and reused after that.
        if (markSprite == null) {
            markSprite = new Sprite(sprites[4], 0, 0);
            markSprite.setAnimation(15, -1);
        }
        if (statusLayer == null) {
            statusLayer = new Sprite(sprites[9], 0, 0);
        }
        Actor selectedActor;
        // A selected kind 4 actor with stats[0] of 6 shows a status animation chosen by stats[9],
        // shifted right by half of stats[1]; any other selection shows the mark on its target.
        if ((gameState == 0 || gameState == 5 || gameState == 20 || gameState == 21) && Actor.selectedId != -20
                && (selectedActor = Actor.findById(Actor.selectedId)) != null) {
            if (selectedActor.kind == 4 && selectedActor.stats[0] == 6) {
                statusLayer.setAnimation(0 + selectedActor.stats[9], -1);
                statusLayer.x = selectedActor.anchorX + (selectedActor.stats[1] >> 1);
                statusLayer.y = selectedActor.anchorY - 49;
                statusLayer.update(animSpeed);
                statusLayer.draw();
            } else {
                Actor selectedTarget;
                if ((selectedTarget = Actor.findById(selectedActor.stats[10])) != null) {
                    markSprite.x = selectedTarget.anchorX;
                    markSprite.y = selectedTarget.anchorY - 49;
                }
                // If the target lookup fails, the mark is still drawn at its previous position.
                markSprite.update(animSpeed);
                markSprite.draw();
            }
        }
        if (challenger != null) {
            for (int i = 0; i < abilityEffectId.length; i++) {
                if (abilityEffectId[i] > 0 && effectTimers[i] > 0) {
                    // Icons blink: a timer of 2500 gives 500 and is shown, while 2900 gives 900
                    // and is hidden.
                    if (effectTimers[i] % 1000 < 800) {
                        int effectY = 20;
                        // The icon is pushed below a top fade bar once that bar reaches past y 20.
                        if (fadeActive && (fadeType == 2 || fadeType == 3) && 12 + fadeAmount > 20) {
                            effectY = 12 + fadeAmount;
                        }
                        Actor.frames[32].drawFrame(MathUtil.graphics, abilityEffectId[i], abilityEffectParam[i], effectY,
                                0, 0, 0);
                    }
                    // the timer only runs down in state 0
                    if (gameState != 0) {
                        effectTimers[i] += MathUtil.frameDelta;
                    }
                    effectTimers[i] -= MathUtil.frameDelta;
                    // The slot is freed once the timer goes negative, so a new effect can take it.
                    if (effectTimers[i] < 0) {
                        abilityEffectId[i] = 0;
                        effectTimers[i] = 0;
                        abilityEffectParam[i] = 0;
                    }
                }
            }
        }
        if (playerUnit != null && hoverUnit != null && (gameState != 8 && gameState != 7 && gameState != 6
                && gameState != 11 && gameState != 13 && gameState != 14 && gameState != 15 && gameState != 16
                && gameState != 17 && gameState != 18 && gameState != 19 && gameState != 10) && !menuOpen) {
            // The timer only counts down here and is zeroed while the unit is on screen.
            if (hoverTimer > 0) {
                hoverTimer--;
            }
            // updateTile runs before the bounds test reads the unit's anchors.
            hoverUnit.updateTile();
            if (hoverUnit.anchorX <= Screen.WIDTH && hoverUnit.anchorY <= Screen.HEIGHT && hoverUnit.anchorX >= 0
                    && hoverUnit.anchorY >= 12) {
                hoverTimer = 0;
                boolean showMarker = true;
                Actor selected;
                if (Actor.selectedId != -20 && (selected = Actor.findById(Actor.selectedId)) != null) {
                    Actor selectedTarget;
                    if ((selectedTarget = Actor.findById(selected.stats[10])) != null) {
                        if (selectedTarget.actorId == hoverUnit.actorId) {
                            showMarker = false;
                        }
                    } else if (selected.actorId == hoverUnit.actorId) {
                        showMarker = false;
                    }
                }
                // The hover marker is also hidden while a kind 6 capture target exists or when the
                // unit is of kind 11.
                if (captureTarget != null && captureTarget.kind == 6) {
                    showMarker = false;
                }
                if (hoverUnit.kind == 11) {
                    showMarker = false;
                }
                if (showMarker) {
                    hoverMarker.x = hoverUnit.anchorX;
                    hoverMarker.y = hoverUnit.anchorY - 49;
                    hoverMarker.update(animSpeed);
                    hoverMarker.draw();
                }
            } else {
                showOffscreenArrow(hoverUnit);
            }
        }
        if (gameState == 1) {
            drawMapOverlay();
        } else if (gameState == 6) {
            int extraLines;
            // Each wrapped line beyond three grows the target box 13 pixels upward: five lines
            // give 26 extra pixels and a height of 54.
            if ((extraLines = targetTextLines[0] - 3) < 0) {
                extraLines = 0;
            }
            int extraHeight = extraLines * 13;
            MathUtil.setArgb(-805302758);
            drawTile(Bounds.playerBoxX, Bounds.playerBoxY, 140, 46);
            if (targetText != null) {
                drawTile(Bounds.targetBoxX, Bounds.targetBoxY - extraHeight, 140, extraHeight + 28);
            }
            MathUtil.graphics.setColor(33279);
            MathUtil.drawRect(Bounds.playerBoxX, Bounds.playerBoxY, 140, 46);
            if (targetText != null) {
                MathUtil.drawRect(Bounds.targetBoxX, Bounds.targetBoxY - extraHeight, 140, extraHeight + 28);
            }
            // The list arrows bob up to 2 pixels using frameCount % 3.
            if (listSize > 4) {
                if (textScroll > 0) {
                    sprites[4].drawFrame(MathUtil.graphics, 180, Bounds.scrollUpX,
                            Bounds.scrollUpY - MathUtil.frameCount % 3, 0, 0, 0);
                }
                if (listIndex < listCount - 1) {
                    sprites[4].drawFrame(MathUtil.graphics, 179, Bounds.scrollDownX,
                            Bounds.scrollDownY + MathUtil.frameCount % 3, 0, 0, 0);
                }
            }
            if (targetText != null) {
                // Kind 2 targets keep their current skin and palette.
                if (targetActor.kind != 2) {
                    Actor.altSprites[targetActor.action].setSkin(targetActor.animFrame2);
                    targetPortrait.frame.setPalette(targetActor.stats[5]);
                }
                targetPortrait.update(animSpeed);
                targetPortrait.draw();
            }
            Actor.altSprites[playerUnit.action].setSkin(playerUnit.animFrame2);
            playerPortrait.update(animSpeed);
            playerPortrait.draw();
            if (targetText != null) {
                // The name ids use the same % 1000 reduction as the menu title.
                drawText(2, 0, MathUtil.getString(targetActor.stats[Actor.animTable[targetActor.kind]] % 1000),
                        Bounds.targetRight - 17 - 9, Bounds.targetBoxY - 1 - extraHeight, 40);
            }
            drawText(2, 0, MathUtil.getString(playerUnit.stats[5] % 1000), 55, Bounds.playerBoxY - 1, 36);
            if (targetText != null) {
                // The target text is centered lower by half the extra height and limited to
                // extraLines + 3 lines.
                sprites[1].drawWrappedText(MathUtil.graphics, targetText, targetTextLines, Bounds.targetRight - 17 - 9,
                        Bounds.targetBoxY + 14 + 2 - (extraHeight >> 1), 0, extraLines + 3, 10, -1);
            }
            // The player text starts at line textScroll and shows four lines, with arrows once it
            // wraps past five lines.
            sprites[1].drawWrappedText(MathUtil.graphics, playerText, playerTextLines, 55, Bounds.playerBoxY + 7,
                    textScroll, 4, 20, -1);
            if (playerTextLines[0] - 1 > 4) {
                if (textScroll == 0) {
                    sprites[4].drawFrame(MathUtil.graphics, 179, 105, Bounds.playerBoxY + 46 - 5, 0, 0, 0);
                }
                if (textScroll > 0) {
                    sprites[4].drawFrame(MathUtil.graphics, 180, 105, Bounds.playerBoxY + 5, 0, 0, 0);
                }
            }
            sprites[4].drawFrame(MathUtil.graphics, 214, 46, cursorY, 0, 0, 0);
            if (cursorSprite != null) {
                cursorSprite.update(animSpeed);
                cursorSprite.draw();
            }
        }
        // The HUD block is skipped in state 18 and in state 11 while deathTimer is positive;
        // frameTicks counts only frames that reach it.
        if (!(gameState == 11 && deathTimer > 0 || gameState == 18)) {
            frameTicks++;
            if (!menuOpen) {
                // The portrait and lives are drawn only when there is no challenger and it is not
                // raining.
                if (challenger == null && !isRaining()) {
                    int portrait = 0;
                    if (swapping) {
                        // the old portrait slides out, then the new one slides back in
                        swapTimer += MathUtil.frameDelta;
                        // The portrait moves 6 pixels each time more than 10 units of frameDelta
                        // have built up: upwards in phase 0, back down in phase 1.
                        if (swapPhase == 0) {
                            portrait = oldPortraitFrame;
                            if (swapTimer > 10) {
                                portraitOffset -= 6;
                                swapTimer = 0;
                            }
                        } else if (swapPhase == 1) {
                            portrait = portraitFrame;
                            if (swapTimer > 10) {
                                portraitOffset += 6;
                                swapTimer = 0;
                            }
                        }
                        sprites[4].drawFrame(MathUtil.graphics, portrait, 29,
                                32 + portraitOffset + (portraitShift >= 0 ? 0 : portraitShift), 0, 0, 0);
                        // Phase 0 ends once the portrait has risen further than its frame height;
                        // lives reset to 3 and focus switches when the incoming actor is not the
                        // one controlled.
                        if (portraitOffset < 0
                                && (portraitOffset < 0 ? -portraitOffset : portraitOffset) > sprites[4].getFrameHeight(oldPortraitFrame)) {
                            swapPhase = 1;
                            lives = 3;
                            onPortraitSwapped();
                            portraitShift = sprites[4].getFrameHeight(oldPortraitFrame) + 6;
                            if (swapActorId != controlledActorId) {
                                switchFocus(1, -1, false);
                            }
                        } else if (swapPhase == 1 && portraitOffset == 0) {
                            swapping = false;
                            swapPhase = 2;
                        }
                    } else {
                        portraitOffset = 0;
                        sprites[4].drawFrame(MathUtil.graphics, portraitFrame, 29,
                                32 + portraitOffset + (portraitShift >= 0 ? 0 : portraitShift), 0, 0, 0);
                    }
                    // Lives above 3 show the 3 frame; while blinking it alternates between frames
                    // 0 and 3 every 10 frames.
                    int livesFrame = lives < 3 ? lives : 3;
                    if (livesBlinking) {
                        livesFrame = MathUtil.frameCount % 20 > 10 ? 0 : 3;
                    }
                    sprites[4].drawFrame(MathUtil.graphics, livesFrame + 2, 40,
                            30 + portraitOffset + (portraitShift >= 0 ? 0 : portraitShift), 0, 0, 0);
                }
                drawTicker();
                if (challenger != null) {
                    // The bar is not drawn when the challenger's stats[24] is 3.
                    if (challenger.stats[24] != 3) {
                        int challengerY = challenger.y;
                        int opponentY = opponent.y;
                        if (challenger.stats[2] == 10) {
                            if (targetRow != -1) {
                                opponentY = targetRow << 8;
                            } else {
                                opponentY = 0;
                            }
                        }
                        // The two markers mirror each other around the midpoint and are centered
                        // on the screen in 8-bit fixed point; with y values 1000 and 3000, the
                        // challenger is +1000 * scale / 6318 from center and the opponent the same
                        // amount below it.
                        int midY = (opponentY + challengerY) / 2;
                        int challengerPos = -(challengerY - midY) * BarLayout.scale / 6318 + (Screen.WIDTH >> 1 << 8);
                        // After the first frame a marker moves at most 110 units, under half a
                        // pixel, per frame.
                        if (barTicks > 0) {
                            if (challengerPos - challengerBarPos > 110) {
                                challengerPos = challengerBarPos + 110;
                            } else if (challengerPos - challengerBarPos < -110) {
                                challengerPos = challengerBarPos - 110;
                            }
                        }
                        // 3840 is 15 pixels in this fixed point, which keeps a marker from going
                        // past the left end.
                        if (challengerPos > BarLayout.maxOffset) {
                            challengerPos = BarLayout.maxOffset;
                        } else if (challengerPos < 3840) {
                            challengerPos = 3840;
                        }
                        int opponentPos = -(opponentY - midY) * BarLayout.scale / 6318 + (Screen.WIDTH >> 1 << 8);
                        if (barTicks > 0) {
                            if (opponentPos - opponentBarPos > 110) {
                                opponentPos = opponentBarPos + 110;
                            } else if (opponentPos - opponentBarPos < -110) {
                                opponentPos = opponentBarPos - 110;
                            }
                        }
                        if (opponentPos > BarLayout.maxOffset) {
                            opponentPos = BarLayout.maxOffset;
                        } else if (opponentPos < 3840) {
                            opponentPos = 3840;
                        }
                        // The new positions are kept only while the challenger's stats[2] is not
                        // 3, outside state 10 and while not locked; otherwise the old positions
                        // are redrawn and the bar holds still.
                        if (challenger.stats[2] != 3 && gameState != 10 && !challenger.locked) {
                            challengerBarPos = challengerPos;
                            opponentBarPos = opponentPos;
                        } else {
                            challengerPos = challengerBarPos;
                            opponentPos = opponentBarPos;
                        }
                        MathUtil.graphics.setColor(0);
                        MathUtil.fillRect(0, 0, Screen.WIDTH, 12);
                        sprites[9].drawFrameWithMode(MathUtil.graphics, 12, 0, opponentPos >> 8, 6, 0, 0, 0);
                        sprites[9].drawFrameWithMode(MathUtil.graphics, 13, 0, challengerPos >> 8, 6, 0, 0, 0);
                        if (chapter == 12 && stageLevel == 16 && gameState != 10 && gameState != 1 && gameState != 2
                                && gameState != 3) {
                            MathUtil.graphics.setColor(8129542);
                            MathUtil.graphics.fillRect(57, 292, 21, BarLayout.labelHeight);
                            MathUtil.graphics.setColor(660803);
                            MathUtil.graphics.fillRect(78, 292, 157, BarLayout.boxHeight);
                            short[] labelLines = sprites[1].wrapText(MathUtil.getString(240), 21);
                            sprites[1].drawWrappedText(MathUtil.graphics, MathUtil.getString(240), labelLines, 67, 297, 0,
                                    -1, 17, -1);
                            // The clip keeps the scrolling ticker inside its box and is reset to
                            // the full screen afterwards.
                            MathUtil.graphics.setClip(78, 292, 157, BarLayout.boxHeight);
                            if (tickerPos >= 0) {
                                String ticker = MathUtil.getString(241);
                                // Two frames per character: a tickerPos of 10 shows the first 6
                                // characters; from length - 2 on, the whole string is kept.
                                int shown = tickerPos / 2;
                                int length = ticker.length();
                                if (shown < ticker.length() - 2) {
                                    ticker = ticker.substring(0, shown + 1);
                                }
                                short[] tickerLines;
                                short lineCount;
                                // One or two lines sit at y 297; longer text stays at 285 while
                                // being revealed.
                                if ((lineCount = (tickerLines = sprites[1].wrapText(ticker, 157))[0]) <= 2) {
                                    sprites[1].drawWrappedText(MathUtil.graphics, ticker, tickerLines, 83, 297, 0, -1, 20,
                                            -1);
                                } else if (shown < length) {
                                    sprites[1].drawWrappedText(MathUtil.graphics, ticker, tickerLines, 83, 285, 0, -1, 20,
                                            -1);
                                } else {
                                    int textY;
                                    // Once fully shown, the text scrolls up one pixel per frame
                                    // and the loop wraps it by a whole block; with length 100,
                                    // three lines and tickerPos 260 it starts at 225, and 225 + 36
                                    // is still above 297, so it moves down one block.
                                    for (textY = 285 - (tickerPos - (length << 1)); textY + lineCount * 12 < 297;
                                            textY += lineCount * 12 + BarLayout.boxHeight) {}
                                    sprites[1].drawWrappedText(MathUtil.graphics, ticker, tickerLines, 83, textY, 0, -1,
                                            20, -1);
                                }
                                tickerPos++;
                            }
                            MathUtil.graphics.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
                        }
                        barTicks++;
                    }
                } else if (gameState != 14) {
                    int levelFrame = weaponLevel;
                    int ammo = ammoCount;
                    // Negative level and ammo are clamped only for drawing; the fields are left as
                    // they are.
                    if (levelFrame < 0) {
                        levelFrame = 0;
                    }
                    if (ammo < 0) {
                        ammo = 0;
                    }
                    // A count of 0 or less triggers countWeapons again on every frame until it
                    // comes back positive.
                    if (weaponCount <= 0) {
                        weaponCount = countWeapons();
                    }
                    if (weaponCount > 0) {
                        // Outside state 5 and hint mode the plain slot frame 6 is drawn; otherwise
                        // frame 12 + weaponLevel.
                        if (gameState != 5 && !hintMode) {
                            sprites[4].drawFrame(MathUtil.graphics, 6, 155, 23, 0, 0, 0);
                        } else {
                            sprites[4].drawFrame(MathUtil.graphics, levelFrame + 12, 155, 23, 0, 0, 0);
                        }
                        int weaponIcon;
                        // The special weapon icon takes priority over the alt one, and only then
                        // does stats[4] pick the icon.
                        if (playerUnit.hasSpecialWeapon()) {
                            weaponIcon = 221;
                        } else if (playerUnit.hasAltWeapon()) {
                            weaponIcon = 261;
                        } else {
                            switch (playerUnit.stats[4]) {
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
                        sprites[4].drawFrame(MathUtil.graphics, weaponIcon, 155, 23, 0, 0, 0);
                    }
                    if (gameState != 5 && !hintMode) {
                        if (gameState == 13) {
                            sprites[4].drawFrame(MathUtil.graphics, 6, 155, 23, 0, 0, 0);
                            sprites[4].drawFrame(MathUtil.graphics, 50, 155, 23, 0, 0, 0);
                        } else {
                            Actor selected;
                            if ((selected = Actor.findById(Actor.selectedId)) != null) {
                                switch (selected.kind) {
                                    case 4:
                                        {
                                            int itemIcon;
                                            // The item icon shows only for flag 0x1000, a stats[0]
                                            // other than 7 and a non-zero stats[12], because 37 +
                                            // 0 is rejected.
                                            if ((selected.flags & 0x1000) != 0 && selected.stats[0] != 7
                                                    && (itemIcon = 37 + selected.stats[12]) != 37) {
                                                sprites[4].drawFrame(MathUtil.graphics, 6, 155, 23, 0, 0, 0);
                                                sprites[4].drawFrame(MathUtil.graphics, itemIcon, 155, 23, 0, 0, 0);
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                        }
                    } else {
                        // Type 1 shows the ammo count, type 2 a charge bar, and other types a
                        // fixed string in place of a count.
                        switch (playerUnit.stats[4]) {
                            case 1:
                                sprites[4].drawFrame(MathUtil.graphics, 256, 152, 61, 0, 0, 0);
                                sprites[2].drawString(MathUtil.graphics,
                                        new StringBuffer().append("X").append(ammo).toString(), 153, 56, 20, true);
                                break;
                            case 2:
                                {
                                    MathUtil.graphics.setColor(0);
                                    MathUtil.fillRect(113, 17, 29, 7);
                                    int chargeColor = chargeLevel == 100 ? 350434 : 16711680;
                                    MathUtil.graphics.setColor(chargeColor);
                                    MathUtil.fillRect(113, 17, chargeLevel * 29 / 100, 7);
                                    break;
                                }
                            default:
                                sprites[4].drawFrame(MathUtil.graphics, 256, 152, 61, 0, 0, 0);
                                sprites[2].drawString(MathUtil.graphics, "X|", 153, 56, 20, true);
                                break;
                        }
                        if (weaponCount > 1 && lives > 0) {
                            sprites[1].drawString(MathUtil.graphics, "\\^\\1*\\^\\0", 158, 27, 20, true);
                        }
                    }
                }
            }
        }
        // Effects and popups come after the HUD but before the fade, so fades cover them.
        drawEffects();
        drawPopups();
        if (fadeActive) {
            // The clip is reset because the ticker and other steps may have narrowed it.
            MathUtil.setClipRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
            switch (fadeType) {
                case 0:
                    // In type 0, fadeAmount becomes the alpha byte of a black tile below the top
                    // strip, so 255 covers that area fully.
                    MathUtil.setArgb(fadeAmount << 24);
                    drawTile(0, 12, Screen.WIDTH, Screen.HEIGHT - 12);
                    break;
                case 1:
                    MathUtil.graphics.setColor(0);
                    MathUtil.graphics.fillRect(0, 12, fadeAmount, Screen.HEIGHT - 12);
                    MathUtil.graphics.fillRect(Screen.WIDTH - fadeAmount, 12, fadeAmount, Screen.HEIGHT - 12);
                    break;
                case 2:
                case 3:
                    MathUtil.graphics.setColor(0);
                    MathUtil.graphics.fillRect(0, 12, Screen.WIDTH, fadeAmount);
                    MathUtil.graphics.fillRect(0, Screen.HEIGHT - fadeAmount, Screen.WIDTH, fadeAmount);
                    break;
                default:
                    break;
            }
        }
        if (showOverlays) {
            Actor.drawOverlays();
        }
        if (stageBannerTicks > 0) {
            // the banner slides in, holds, then slides out
            String bannerText = getText(57);
            // measureString leaves its width in Frame.lastWidth, which must be read before any
            // other measurement.
            sprites[2].measureString(bannerText, null);
            int textWidth = Frame.lastWidth;
            int bannerX = Screen.WIDTH / 2;
            // With a 240-pixel screen and a 100-pixel text, tick 22 gives 120 - 170 * 3 / 5 = 18,
            // and tick 24 puts the center at -50, just off the left edge.
            if (stageBannerTicks >= 19) {
                bannerX -= (Screen.WIDTH / 2 + textWidth / 2) * (stageBannerTicks - 19) / 5;
            } else if (stageBannerTicks <= 5) {
                bannerX += (Screen.WIDTH / 2 + textWidth / 2) * (5 - stageBannerTicks) / 5;
            }
            sprites[2].setPalette(0);
            sprites[2].drawString(MathUtil.graphics, bannerText, bannerX, 80, 3, true);
            stageBannerTicks--;
        }
        if (hintMode) {
            // In hint mode the capture gauge is drawn the same way as in state 5, but without
            // checking lives.
            if (captureTarget != null) {
                int progressFrame = 13 + captureProgress / 10;
                if (captureProgress == 100) {
                    progressFrame = blinkCounter % 2 == 0 ? 22 : 23;
                }
                sprites[5].drawFrame(MathUtil.graphics, progressFrame, captureTarget.anchorX, captureTarget.anchorY - 22,
                        0, 0, 0);
            }
            if (hintTextId > 0) {
                // The box sits 40 pixels above HintBox.y, and hintOffset is forced to 0 every
                // frame.
                int boxY = HintBox.y;
                boxY -= 40;
                hintOffset = 0;
                MathUtil.setArgb(-805302758);
                drawTile(HintBox.x, boxY + hintOffset, HintBox.width, 35);
                MathUtil.graphics.setColor(-16777216);
                MathUtil.drawRect(HintBox.x, boxY + hintOffset, HintBox.width, 35);
                MathUtil.graphics.setColor(-16743937);
                MathUtil.drawRect(HintBox.x + 1, boxY + 1 + hintOffset, HintBox.width - 2, 33);
                MathUtil.drawRect(HintBox.x + 2, boxY + 2 + hintOffset, HintBox.width - 4, 31);
                // The text is wrapped again every frame to the box width minus 34 and centered
                // inside it.
                short[] hintLines = sprites[1].wrapText(getText(hintTextId), HintBox.width - 18 - 16);
                sprites[1].drawWrappedText(MathUtil.graphics, getText(hintTextId), hintLines,
                        HintBox.x + (HintBox.width >> 1), boxY + hintOffset + 3 + 17, 0, -1, 3, -1);
            }
        }
    }
}
