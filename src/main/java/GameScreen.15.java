/**
 * Draws several in-game overlays from shared static state: a scrolling results list with
 * per-mission scores and totals, a dialog box with an optional speaker portrait and name tag, a
 * top strip with player and pursuer markers plus a timed text panel for one mission step, and a
 * typewriter-style ticker. prepareResultScreen, drawMissionSelect and checkLevelUnlock hand
 * control to each other through actionTimer values 3, 5, 6, 9 and 10. setDialog must run before
 * drawDialog so the wrapped text and cursor are reset. updateTicker advances the ticker timers and
 * reveal position each frame, and drawTicker only renders what that state currently says.
 */
public final class GameScreen extends ScreenBase {
    private static int s_missionStep;
    private static boolean s_isActive;
    private static int s_copCarChaseTarget;
    private static int[] s_shiftTbl = {0, 3, 6, 9, 12, 15, 18, 21, 24, 27};
    private static int[] s_keycodes = {72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93,
            95, 96, 97, 98, 99};
    private static int[] s_bonusLevelList = {18, 19};
    private static boolean[] s_messageQueue;
    public static boolean alertFlash;
    public static boolean hintEnabled;
    private static int[][] missionTable;
    private static int[] s_levelRanking;
    private static int[] s_hardLevelRanking;
    private static int[] s_rowPositions;
    private static int[] s_columnPositions;
    private static int[] s_moveTicks;
    public static boolean s_dialogShifted;
    private static int[] s_featureLevels;
    private static int[] s_featuresAllowed;
    public static boolean s_hyperSearchCheat;
    public static boolean confirmed;
    public static Sprite[] sprites;
    public static int gameState;
    private static long elapsedMillis;
    public static int tickCount;
    public static int currentMission;
    public static Car playerCar;
    public static Car copCar;
    private static int s_copLastX;
    private static int s_copLastY;
    public static int animTick;
    private static byte[] s_savedata;
    private static int s_dialogCursor;
    private static int s_dialogWidth;
    private static String s_dialogText;
    private static short[] s_dialogWidths;
    private static int s_dialogState;
    private static String s_speakerName;
    private static int s_portraitIndex;
    private static int s_portraitFrame;
    private static int s_portraitMode;
    private static int s_portraitPalette;
    private static int s_dialogOffsetY;
    private static boolean s_dialogAtBottom;
    public static Car taxiCar;
    // full ticker message and the part of it typed out so far
    private static String s_ticker;
    private static String s_tickerShown;
    private static int s_tickerPos;
    private static int s_tickerX;
    private static int s_tickerCursorX;
    private static long s_tickerTime;
    private static long s_tickerCharTime;
    private static int s_tickerBlink;
    private static int[] s_pageSizes;
    private static int s_itemCount;
    public static int s_scrollTick;
    private static Actor s_dialogActor;
    private static Actor s_dialogIcon;
    private static int actionTimer;
    private static int[] s_pixels;
    private static int[] s_pixelBuffer;
    private static int missionIndex2;
    private static int s_fadeLevel;
    private static int s_alphaLevel;
    private static int scrollOffset2;
    private static int currentMission2;
    private static int currentMissionScore;
    private static int bonusScore;
    private static int scoreDelta;
    private static int scoreDelta2;
    private static int s_panelX;
    private static int s_panelY;
    private static int s_savedPanelX;
    private static int s_savedPanelY;
    private static int s_regionX;
    private static int s_regionY;
    private static int s_lastRegionX;
    private static int s_lastRegionY;
    private static int s_titleTextId;

    /**
     * The clip height is scrollOffset2, so only that much of the panel from y=1 is visible.
     * prepareResultScreen sets it to 288, which shows the whole list area.
     */
    private static void drawMissionSelect() {
        setClip(0, 1, 240, scrollOffset2);
        setBlendColor(-1610612736);
        drawLayer(0, 1, 240, 288);
        sprites[2].setPalette(0);
        sprites[2].drawText(screenGraphics, getText(447), 120, 11, 17);
        int sprLineHeight = sprites[1].getLineHeight() + sprites[1].getLineGap();
        int sprYOffset = 32;

        sprites[1].setPalette(0);
        int totalBonus = 0;

        for (int i = 0; i < missionTable.length; ++i) {
            if (i == 0) {
                sprites[1].setPalette(1);
                sprites[1].drawTextEscaped(screenGraphics, "\\^" + getText(467) + "\\^", 7, sprYOffset, 20, true);
                sprYOffset += sprLineHeight + 4;
            }

            // A second heading goes just before the row whose index equals getMainMissionCount(),
            // splitting the list into the first block and the rest.
            if (i == getMainMissionCount()) {
                sprites[1].setPalette(1);
                sprites[1].drawTextEscaped(screenGraphics, "\\^" + getText(468) + "\\^", 7, sprYOffset, 20, true);
                sprYOffset += sprLineHeight + 4;
            }

            sprites[1].setPalette(0);

            // Rows whose column 0 is -1 are skipped entirely: no name, no icon, no score and no
            // vertical advance.
            if (missionTable[i][0] != -1) {
                // Only the low three digits of the remapped id pick the string, so a remapped id
                // of 2047 would show text 47.
                String name = getText(remapId(missionIndex2, missionTable[i][0]) % 1000);
                short[] lines;
                short lineCount = (lines = sprites[1].wrapText(name, 175))[0];
                sprites[1].drawWrappedText(screenGraphics, name, lines, 17, sprYOffset, 0,
                        -1, 20, -1);

                if (missionTable[i][3] == 1) {
                    sprites[4].drawFrame(screenGraphics, 215, 7, sprYOffset + 4, 0, 0, 0);
                } else {
                    sprites[4].drawFrame(screenGraphics, 216, 7, sprYOffset + 4, 0, 0, 0);
                }

                int missionScore = 0;

                // Scores depend on position relative to currentMission2. With currentMission2 = 4,
                // rows 0 to 3 score 100 when column 3 is 1 and 0 otherwise, row 4 shows
                // currentMissionScore, and later rows show 0.
                if (i < currentMission2) {
                    missionScore = missionTable[i][3] == 1 ? 100 : 0;
                } else if (i == currentMission2) {
                    missionScore = currentMissionScore;
                }

                totalBonus += missionScore;
                // score at the right of the line
                sprites[1].drawTextEscaped(screenGraphics, "\\^" + missionScore + "\\^", 235, sprYOffset, 24, true);
                sprYOffset += sprLineHeight * lineCount + 3;
            }
        }

        int totalScore = getBaseScore();

        // The list bonus is added only in states 5 and 6, so any other state shows the base score
        // alone. State 5 also stores the bonus in bonusScore, and state 6 adds scoreDelta2 as
        // well.
        if (actionTimer == 5) {
            bonusScore = totalBonus;
            totalScore += totalBonus;
        } else if (actionTimer == 6) {
            totalScore += totalBonus + scoreDelta2;
        }

        sprites[1].setPalette(1);
        sprites[1].drawText(screenGraphics, "\\^" + getText(452) + "\\^", 15, 248, 20);
        sprites[1].setPalette(0);
        // measure leaves its width in Sprite.lastWidth, read on the next line. The time is shifted
        // left by that width so the signed delta can sit at the right edge.
        sprites[1].measure("\\^/" + getLevelTimeText() + "\\^", null);
        int suffixWidth = Sprite.lastWidth;

        // current time
        if (actionTimer == 5) {
            sprites[1].drawTextEscaped(screenGraphics, "\\^" + formatTime(elapsedMillis) + "\\^", 235, 248, 24, true);
        } else {
            sprites[1].drawTextEscaped(screenGraphics, "\\^" + formatTime(elapsedMillis) + "\\^", 235 - suffixWidth, 248, 24, true);
            // A leading plus appears when scoreDelta is positive, followed by the value of
            // scoreDelta2.
            sprites[1].drawTextEscaped(screenGraphics, "\\^" + (scoreDelta > 0 ? "+" : "") + scoreDelta2 + "\\^", 235, 248, 24, true);
        }

        // score
        sprites[1].setPalette(1);
        sprites[1].drawText(screenGraphics, "\\^" + getText(451) + "\\^", 15, 263, 20);

        sprites[1].setPalette(0);
        sprites[1].drawTextEscaped(screenGraphics, "\\^" + formatNumber((long) totalScore) + "/" + getLevelTimeText() + "\\^", 235, 263, 24, true);

        sprites[1].setPalette(1);
        // The level time text is redrawn on the same right anchor in palette 1, overprinting the
        // end of the previous string so that suffix shows in the other palette.
        sprites[1].drawTextEscaped(screenGraphics, "\\^" + getLevelTimeText() + "\\^", 235, 263, 24, true);
        sprites[1].setPalette(0);

        // The clip returns to the full 240x320 screen before the two frame-254 borders are drawn,
        // one at the top and one at the moving edge y = 1 + scrollOffset2.
        setClip(0, 0, 240, 320);
        sprites[4].drawFrame(screenGraphics, 254, 0, 1, 0, 0, 0);
        sprites[4].drawFrame(screenGraphics, 254, 0, 1 + scrollOffset2, 0, 0, 0);
    }

    /**
     * On mission 28 with hard mode not yet unlocked, this sets save byte 7, saves and moves to
     * state 9. Otherwise states 5 and 6 advance to 10, and any other state leaves through
     * setState(2) with confirmed cleared.
     */
    private static void checkLevelUnlock() {
        System.out.println("MAX_MISSION_NUM: 29");
        System.out.println("gameLevel: " + currentMission);
        if (currentMission == 28 && !isHardUnlocked()) {
            actionTimer = 9;
            System.out.println("<-- SetHardUnlokced: -->");
            // The flag is written before saveGame so the save includes it. s_savedata must exist
            // and have at least eight bytes.
            s_savedata[7] = 1;
            saveGame();
        } else if ((actionTimer == 5 || actionTimer == 6)) {
            actionTimer = 10;
        } else {
            setState(2);
            confirmed = false;
        }
    }

    private static void prepareResultScreen() {
        // Nothing happens until key 11 or key 5 is pressed, so this can be polled every frame.
        if (isKeyPressed(11) || isKeyPressed(5)) {
            s_fadeLevel = 256;
            // Fading at level 256 and copying the result back means the later steps start from the
            // faded image, not the raw one. s_pixelBuffer must be at least as long as s_pixels.
            fadePixels(s_pixels, s_pixelBuffer, s_fadeLevel);
            System.arraycopy(s_pixelBuffer, 0, s_pixels, 0, s_pixels.length);
            s_lastRegionX = s_regionX;
            s_lastRegionY = s_regionY;
            s_savedPanelX = s_panelX;
            s_savedPanelY = s_panelY;
            // The region and panel positions are saved before the copy so later frames can compare
            // against them.
            copyRegion(s_pixels, s_pixelBuffer, bufferImage.getWidth(), bufferImage.getHeight(), bufferImage.getWidth(),
                    s_lastRegionX, s_lastRegionY, bufferImage.getWidth(), 0);
            // No line in this method reads state 3 before it is replaced by 5 at the end.
            actionTimer = 3;
            sprites[10].drawFrame(bufferGraphics, 4, 0, 0, 0, 0, 0);
            sprites[10].drawFrame(bufferGraphics, 5, 0, s_panelY + 9, 0, 0, 0);
            // A negative title id means no title. Otherwise the text is wrapped to 225 pixels and
            // drawn at x=120.
            if (s_titleTextId >= 0) {
                short[] lines = sprites[3].wrapText(getText(s_titleTextId), 225);
                sprites[3].drawWrappedText(bufferGraphics, getText(s_titleTextId), lines, 120, 67, 0, -1, 17, -1);
            }
            bufferImage.getRGB(s_pixels, 0, bufferImage.getWidth(), 0, 0, bufferImage.getWidth(), bufferImage.getHeight());
            // Both alpha passes work in place on s_pixels, first with level 0 and then with 255.
            applyAlpha(s_pixels, s_pixels, 0, true);
            s_alphaLevel = 255;
            applyAlpha(s_pixels, s_pixels, s_alphaLevel, true);
            scrollOffset2 = 288;
            actionTimer = 5;
        }
    }

    /**
     * Wraps the text at 144 pixels, switches the dialog to state 3 and restarts the cursor at 0.
     * s_dialogWidth receives element 0 of the wrap result, which elsewhere in this class is read
     * as the line count.
     */
    private static void setDialog(String text) {
        s_dialogText = text;
        System.out.println(">>> setDialog >>> " + s_dialogText);
        s_dialogState = 3;
        short[] lines;
        s_dialogWidths = new short[(lines = sprites[1].wrapText(s_dialogText, 144)).length];
        System.arraycopy(lines, 0, s_dialogWidths, 0, lines.length);
        s_dialogWidth = s_dialogWidths[0];
        s_dialogCursor = 0;
    }

    /**
     * The box sits at y=192, or y=240 at the bottom, and moves up 40 when shifted, so bottom plus
     * shifted gives 200. Every element then adds s_dialogOffsetY.
     */
    private void drawDialog() {
        int boxY = 192;
        if (s_dialogAtBottom) {
            boxY = 240;
        }
        if (s_dialogShifted) {
            boxY -= 40;
            // The icon is repositioned only in shifted mode, to x=216 just below the 49-pixel box.
            if (s_dialogIcon != null) {
                s_dialogIcon.x = 216;
                s_dialogIcon.y = boxY + 49 + s_dialogOffsetY;
            }
        }
        setBlendColor(-805302758);
        drawLayer(24, boxY + s_dialogOffsetY, 192, 49);
        screenGraphics.setColor(-16777216);
        // One black outline and two inner outlines, each inset one more pixel, form the frame.
        drawOutline(24, boxY + s_dialogOffsetY, 192, 49);
        screenGraphics.setColor(-16743937);
        drawOutline(25, boxY + 1 + s_dialogOffsetY, 190, 47);
        drawOutline(26, boxY + 2 + s_dialogOffsetY, 188, 45);
        if (s_dialogIcon != null) {
            s_dialogIcon.update(tickCount);
            s_dialogIcon.draw();
        }
        if (s_dialogActor != null) {
            // In portrait mode 2 the shared portrait frame is left untouched.
            if (s_portraitMode != 2) {
                Car.portraits[s_portraitIndex].setFrame(s_portraitFrame);
            }
            s_dialogActor.sprite.setPalette(s_portraitPalette);
            s_dialogActor.update(tickCount);
            s_dialogActor.draw();
            // speaker on the right side: name tag and prompt go right
            if (s_dialogActor.x > 120) {
                drawNameTag(2, 0, s_speakerName, 177, boxY + s_dialogOffsetY, 40);
                drawPromptIcon(1, 0, 177, boxY + s_dialogOffsetY + 3 + 24, 10);
                return;
            }
            drawNameTag(2, 0, s_speakerName, 64, boxY + s_dialogOffsetY, 36);
            drawPromptIcon(1, 0, 64, boxY + s_dialogOffsetY + 3 + 24, 6);
            return;
        }
        drawPromptIcon(1, 0, 120, boxY + s_dialogOffsetY + 3 + 24, 3);
    }

    /**
     * Sums the first pageCount page sizes, giving 0 for 0. pageCount must not exceed
     * s_pageSizes.length.
     */
    private static int sumPageSizes(int pageCount) {
        int total = 0;
        for (int i = 0; i < pageCount; i++) {
            total += s_pageSizes[i];
        }
        return total;
    }

    /**
     * Returns the first index of a four-item window. With sizes {4,5}, 20 items and page 1: the
     * start 4 rises to the next multiple of 3 above it, 6. The page's last index 8 exceeds that,
     * so last becomes 8 and the result is 5. The do-while always moves at least once, so a start
     * of 3 becomes 6.
     */
    private static int getScrollStart(int page) {
        int end = sumPageSizes(page);
        do {
            end++;
        } while (end % 3 != 0);
        if (end > s_itemCount - 1) {
            end = s_itemCount - 1;
        }
        int last = end;
        if (sumPageSizes(page + 1) - 1 > last) {
            last = sumPageSizes(page + 1) - 1;
        }
        int first;
        if ((first = last - 3) < 0) {
            first = 0;
        }
        return first;
    }

    /**
     * The index of the page's first item is the total size of all earlier pages.
     */
    private static int getPageStart(int page) {
        return sumPageSizes(page);
    }

    /**
     * Returns immediately when attributes[24] is 3. Marker positions are 8-bit fixed point: 30720
     * is pixel 120 after the >>8 at draw time, and the clamps 3840 and 57600 are pixels 15 and
     * 225.
     */
    private static void drawCopHint() {
        if (playerCar.attributes[24] == 3) {
            return;
        }
        int playerPos = playerCar.trackPos;
        int copPos = copCar.trackPos;
        // In mode 10 the pursuer marker follows s_copCarChaseTarget shifted into track units, or 0
        // when that target is -1.
        if (playerCar.attributes[2] == 10) {
            System.out.println("s_copCarChaseTarget: " + s_copCarChaseTarget);
            if (s_copCarChaseTarget != -1) {
                copPos = s_copCarChaseTarget << 8;
            } else {
                copPos = 0;
            }
        }
        int middle = (copPos + playerPos) / 2;
        // Offsets from the midpoint are scaled by 210/6318 and negated, so the car with the larger
        // trackPos is drawn left of center. Player 100000 and pursuer 0 give 30720 - 1661 = 29059,
        // which is pixel 113.
        int playerX = -(playerPos - middle) * 210 / 6318 + 30720;
        // After the first frame, each marker moves at most 110 units per call from its previous
        // value, under half a pixel. On the frame where animTick is 0 it jumps straight to the
        // target.
        if (animTick > 0) {
            if (playerX - s_copLastX > 110) {
                playerX = s_copLastX + 110;
            } else if (playerX - s_copLastX < -110) {
                playerX = s_copLastX - 110;
            }
        }
        if (playerX > 57600) {
            playerX = 57600;
        } else if (playerX < 3840) {
            playerX = 3840;
        }
        int copX = -(copPos - middle) * 210 / 6318 + 30720;
        if (animTick > 0) {
            if (copX - s_copLastY > 110) {
                copX = s_copLastY + 110;
            } else if (copX - s_copLastY < -110) {
                copX = s_copLastY - 110;
            }
        }
        if (copX > 57600) {
            copX = 57600;
        } else if (copX < 3840) {
            copX = 3840;
        }
        // s_copLastX keeps the player marker and s_copLastY the pursuer marker. In mode 3, state
        // 10 or while the player is hidden, both markers freeze at their stored values.
        if (playerCar.attributes[2] != 3 && gameState != 10 && !playerCar.isHidden) {
            s_copLastX = playerX;
            s_copLastY = copX;
        } else {
            System.out.println("cop hint no move, m_isHidden = " + playerCar.isHidden);
            playerX = s_copLastX;
            copX = s_copLastY;
        }
        screenGraphics.setColor(0);
        fillArea(0, 0, 240, 19);
        Car.carSprites[32].drawAnimFrame(screenGraphics, 11, 0, copX >> 8, 10, 0, 0, 0);
        if (Car.alarmActive) {
            Car.carSprites[32].drawAnimFrame(screenGraphics, 10, animTick % 7, playerX >> 8, 10, 0, 0, 0);
        } else {
            Car.carSprites[32].drawAnimFrame(screenGraphics, 9, 0, playerX >> 8, 10, 0, 0, 0);
        }
        // The bottom panel appears only in mission 12 step 16, outside states 1, 2, 3 and 10.
        if (currentMission == 12 && s_missionStep == 16 && gameState != 10 && gameState != 1 && gameState != 2 && gameState != 3) {
            Car.carSprites[41].drawAnimFrame(screenGraphics, 8, animTick % 10, 4, 26, 0, 0, 0);
            screenGraphics.setColor(8129542);
            screenGraphics.fillRect(57, 292, 34, 28);
            screenGraphics.setColor(660803);
            screenGraphics.fillRect(91, 292, 149, 28);
            short[] labelLines = sprites[1].wrapText(getString(240), 34);
            sprites[1].drawWrappedText(screenGraphics, getString(240), labelLines, 74, 297, 0, -1, 17, -1);
            screenGraphics.setClip(91, 292, 149, 28);
            // A negative s_scrollTick hides the text and stops it advancing. Otherwise one
            // character appears every two ticks: at tick 10, six characters are shown.
            if (s_scrollTick >= 0) {
                String text = getString(241);
                int shownChars = s_scrollTick / 2;
                int length = text.length();
                if (shownChars < text.length() - 2) {
                    text = text.substring(0, shownChars + 1);
                }
                short[] textLines;
                short lineCount;
                // Text of up to two lines sits at y=297. Longer text is drawn from y=285 while
                // still typing.
                if ((lineCount = (textLines = sprites[1].wrapText(text, 144))[0]) <= 2) {
                    sprites[1].drawWrappedText(screenGraphics, text, textLines, 96, 297, 0, -1, 20, -1);
                } else if (shownChars < length) {
                    sprites[1].drawWrappedText(screenGraphics, text, textLines, 96, 285, 0, -1, 20, -1);
                } else {
                    // scroll the full text upwards and wrap it around
                    int textY;
                    // Once fully typed, the block moves up one pixel per tick past twice the
                    // length. Whenever its bottom passes y=297, it reappears one block height plus
                    // 28 pixels lower.
                    for (textY = 285 - (s_scrollTick - (length << 1)); textY + lineCount * 12 < 297; textY += lineCount * 12 + 28) {}
                    sprites[1].drawWrappedText(screenGraphics, text, textLines, 96, textY, 0, -1, 20, -1);
                }
                s_scrollTick++;
            }
            screenGraphics.setClip(0, 0, 240, 320);
        }
        // animTick advances on every call that gets past the early return, which drives the step
        // limit and the animation frames.
        animTick++;
    }

    private static void drawTicker() {
        screenGraphics.setColor(0);
        fillArea(0, 0, 240, 19);
        screenGraphics.setColor(255);
        // The one-pixel line under the black strip takes the alert color while alertFlash is set.
        if (alertFlash) {
            screenGraphics.setColor(16711680);
        }
        fillArea(0, 19, 240, 1);
        if (s_ticker == null) {
            return;
        }
        sprites[1].setPalette(0);
        // For the first 1200 ms only the icon shows, drawn on four of every five values of
        // s_tickerTime.
        if (s_tickerTime < 1200L) {
            if (s_tickerTime % 5L != 0L) {
                sprites[4].drawFrame(screenGraphics, 262, s_tickerX - 18, 9, 0, 0, 0);
                return;
            }
        } else {
            // While typing, and before the cursor passes x=240, the partial text is shown with an
            // underscore on every fifth ms value.
            if (s_tickerPos < s_ticker.length() - 1 && s_tickerCursorX < 240) {
                sprites[4].drawFrame(screenGraphics, 262, s_tickerX - 18, 9, 0, 0, 0);
                if (s_tickerTime % 5L == 0L) {
                    sprites[1].drawTextEscaped(screenGraphics, "_", s_tickerCursorX, 7, 20, true);
                }
                sprites[1].drawTextEscaped(screenGraphics, s_tickerShown, s_tickerX, 6, 20, true);
                return;
            }
            // The highlight shows when s_tickerBlink is below 50 and its last digit is 6 to 9,
            // giving five short flashes as it counts down.
            if (s_tickerBlink < 50 && s_tickerBlink % 10 > 5) {
                screenGraphics.setColor(16567072);
                fillArea(0, 0, 240, 19);
                sprites[1].setPalette(2);
            }
            sprites[1].drawTextEscaped(screenGraphics, s_ticker, s_tickerX, 6, 20, true);
            sprites[1].setPalette(0);
            sprites[4].drawFrame(screenGraphics, 209, s_tickerX - 14, 9, 0, 0, 0);
        }
    }

    /**
     * A call with no ticker does nothing. s_tickerTime always grows by deltaTime, while
     * s_tickerCharTime resets after each reveal.
     */
    private static void updateTicker() {
        if (s_ticker == null) {
            return;
        }
        s_tickerTime += (long) deltaTime;
        // More than 100 ms after the last reveal, one more character is taken. The shown prefix
        // ends before s_tickerPos, and the cursor starts at x=26 plus the width of each shown
        // character.
        if ((s_tickerCharTime += (long) deltaTime) > 100L && s_tickerPos < s_ticker.length() - 1) {
            s_tickerShown = s_ticker.substring(0, s_tickerPos);
            s_tickerCursorX = 26;
            for (int i = 0; i < s_tickerShown.length(); i++) {
                s_tickerCursorX += sprites[1].charWidth(s_tickerShown.charAt(i));
            }
            s_tickerCharTime = 0L;
            // Reaching the last position arms a 70-call countdown, so the first flash starts 20
            // calls later.
            if (++s_tickerPos >= s_ticker.length() - 1) {
                s_tickerBlink = 70;
            }
        }
        // After 1200 ms, once the text is finished or has reached the right edge, the countdown
        // drops each call. Below zero it restarts at 450, so flashes repeat every 451 calls.
        if (s_tickerTime > 1200L && (s_tickerCursorX >= 240 || s_tickerPos == s_ticker.length() - 1) && --s_tickerBlink < 0) {
            s_tickerBlink = 450;
        }
    }
}
