/*
 * Holds all menu, dialog and list state as statics and draws and drives the game's menus, with a
 * few fixed-point vector helpers at the end. A list is built by moveSelectStartRow, initLevelList
 * or initItemList. Each copies string ids into itemTypes and then calls setListCursor to place
 * selectedIndex and scrollOffset2. After that, handleNavigation moves the selection and
 * drawItemList or drawLevelList render the visible window of exitY rows. The showMessage,
 * showDialog and showPrompt methods fill the shared dialog fields. updateFade steps elapsedMillis
 * between 0 and 300 and runs the subState action when a fade-out ends. Every draw path assumes the
 * needed sprites entries are already loaded.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class World extends MathUtil implements Sizes, Screen, Fractions, Collidable {
    private static int nextScreen;
    /**
     * Left soft-label selector: -1 draws nothing, -2 and -3 are special cases in drawMessages, and
     * any other value is a string id drawn at the bottom left.
     */
    private static int lastKey = -1;
    /**
     * Right soft-label selector: -1 draws nothing, -2 and -4 draw fixed frames, and any other
     * value is a string id drawn right-aligned at the bottom.
     */
    private static int bottomMessageId = -1;
    private static boolean menuVisible = false;
    private static boolean flagUp = false;
    /**
     * Set to 0 by showMessage, 1 by showDialog and 2 by showPrompt.
     */
    private static int dialogType;
    private static int commandId;
    private static String dialogText;
    private static int commandArg;
    private static boolean canReturn;
    private static int dialogHeight;
    private static int bulletCount;
    private static int ammoLeft;
    private static int dialogParam;
    private static boolean active2 = true;

    /**
     * Remembered selection per list, indexed by the startRowSelect value that setListCursor
     * receives, so valid indices are 0 to 6.
     */
    private static int[] savedSelections = new int[7];
    private static int[] listItems;
    /**
     * Working copy of the current list. The low 28 bits are a string id and a set high bit marks
     * an entry that navigation skips and drawing greys out. Lists longer than 20 entries do not
     * fit.
     */
    private static int[] itemTypes = new int[20];
    private static int selectedIndex;
    private static int scrollOffset2;
    private static int itemCount;
    private static int exitY;
    /**
     * Zero when idle; otherwise it holds one of the constants below, naming the action updateFade
     * runs once a fade-out reaches zero.
     */
    private static int subState;
    private static final int CLEAR_L = 1;
    private static final int NEXT_MENU = 4;
    private static final int USE_DAMAGE_L = 2;
    private static final int USE_RADAR_L = 3;

    /**
     * Start index into flagIdsA for each cursorRow. The end is the next entry, or flagIdsA.length
     * on the last row, so row 6 covers indices 18 to 20.
     */
    private static int[] rowOffsets = {
     0, 3, 6, 9, 12, 15, 18, };
    private static int[] flagIdsA = {
     103, 105, 107,
     115, 117, 119,
     121, 123, 125,
     127, 129, 131,
     139, 141, 143, 145,
     147, 149, 151,
     153, 155,
    };

    /**
     * Together with columnSpans this gives the start index and length of each cursorRow's slice of
     * keyCodes; for example, row 3 starts at 9 and spans 3, giving indices 9 to 11.
     */
    private static int[] animOffsets = {
     0, 4, 7, 9, 14, 17, 19
    };
    private static int[] columnSpans = {
     3, 3, 2, 3, 3, 2, 3
    };
    /**
     * Scanned linearly by isSpecialId.
     */
    private static int[] specialIds = {
     3, 12, 13, 22, 23, 24, 25, 26
    };
    private static int[] keyCodes = {
  72, 73, 74, 75, 76,
  77, 78, 79, 80, 81,
  82, 83, 84, 85, 86,
  87, 88, 89, 90, 91,
  92,
  93,
  95,
  96,
  97,
  98,
  99,
    };
    private static int[] columnOffsets = {
     0, 4, 8, 11, 16, 19, 21, };

    private static boolean dirty;
    private static boolean inSubMenu;
    private static Image[] images;
    public static Frame[] sprites;
    private static String titleText;
    private static int fadeDirection2;
    private static long elapsedMillis;
    private static boolean ready;
    public static int gameMode;
    private static byte[] optionBytes;
    private static Cursor cursor;
    private static boolean needsRedraw;
    private static int animStep;
    private static int layoutWidth;
    private static int pulseOffset;
    private static int animFrame;
    private static int cursorRow;
    private static int frameCount;
    private static int pageStart;
    private static int pageEnd;
    private static int bounceOffset;
    private static byte bounceDir;

    private static void drawMessages(final Graphics g) {
        if (sprites[2] == null)
            return;
        // Palette 0 is restored first because list drawing leaves other palettes selected on this
        // font.
        sprites[2].setPalette(0);
        if (lastKey != -1) {
            if (lastKey == -2) {
                // In modes 1 and 2 with dirty set, the -2 label shows string 5 instead of 246, and
                // mode 19 shows no -2 label at all.
                if ((gameMode == 2 || gameMode == 1) && dirty) {
                    sprites[2].drawString(g, getString(5), 3, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT, true);
                } else if (gameMode != 19)
                    sprites[2].drawString(g, getString(246), 3, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT, true);
            } else if (lastKey == -3) {
                sprites[11].drawFrame(g, 17, 0, screenHeight, 0, 0, 0);
            } else {
                if (active2)
                    sprites[2].drawString(g, getString(lastKey), 3, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT, true);
            }
        }
        if (bottomMessageId != -1) {
            if (bottomMessageId == -2) {
                sprites[4].drawFrame(g, 260, screenWidth - 5, screenHeight - 3, 0, 0, 0);
            } else {
                if (bottomMessageId == -4) {
                    sprites[11].drawFrame(g, 18, screenWidth, screenHeight, 0, 0, 0);
                    return;
                }
                sprites[2].drawString(g, getString(bottomMessageId), screenWidth - 3, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT, true);
            }
        }
    }

    private static void clearMessages() {
        bottomMessageId = -1;
        lastKey = -1;
        menuVisible = false;
    }

    /**
     * Wraps the text to wrapWidth - 20 and passes it to setText, then copies Frame.textHeight into
     * dialogHeight. The order matters: the height is read only after the wrapped text has been
     * set.
     */
    private static void showMessage(final int type) {
        World.dialogType = 0;
        World.commandId = type;
        World.dialogText = getString(type);
        World.titleText = World.sprites[2].wrapText(World.dialogText, Collidable.wrapWidth - 20);
        World.sprites[2].setText(World.titleText, null);
        World.dialogHeight = Frame.textHeight;
        needsRedraw = true;
    }

    /**
     * Uses fixed strings 41 and 42 with bulletCount 3 and always allows going back. Of the
     * arguments, only selected is stored, in dialogParam.
     */
    private static void showPrompt(final int x, final int y, final int width, final int height, final boolean leftSide, final int selected) {
        World.dialogType = 2;
        canReturn = true;
        World.commandId = 41;
        World.ammoLeft = 42;
        World.dialogText = getString(41);
        World.commandArg = 0;
        World.bulletCount = 3;
        World.dialogParam = selected;
        World.titleText = World.sprites[2].wrapText(World.dialogText, Collidable.wrapWidth - 20);
        World.sprites[2].setText(World.titleText, null);
        World.dialogHeight = Frame.textHeight;
        needsRedraw = true;
    }

    /**
     * Back is allowed only when backEnabled is true. commandArg is always reset to 0.
     */
    private static void showDialog(final int id, final int arg, final boolean backEnabled) {
        World.dialogType = 1;
        canReturn = backEnabled;
        World.commandId = id;
        World.dialogText = getString(id);
        World.commandArg = 0;
        World.titleText = World.sprites[2].wrapText(World.dialogText, Collidable.wrapWidth - 20);
        World.sprites[2].setText(World.titleText, null);
        World.dialogHeight = Frame.textHeight;
        needsRedraw = true;
    }

    /**
     * Copies the list into itemTypes, but when startRowSelect is 0 and optionBytes[8] is 0 the
     * first entry is dropped. For example, a 5-entry list then gives itemCount 4 from list[1..4].
     * Five rows are visible.
     */
    private static void moveSelectStartRow(final int startRowSelect, final int[] list, final int selectedItems) {
        listItems = list;
        itemCount = list.length;
        if (startRowSelect == 0 && optionBytes[8] == 0) {
            --itemCount;
            for (int i = 0; i < itemCount; ++i) {
                itemTypes[i] = list[i + 1];
            }
        } else {
            for (int i = 0; i < itemCount; ++i) {
                itemTypes[i] = list[i];
            }
        }

        setListCursor(startRowSelect, 5);
    }

    /**
     * Takes cursorRow's slice of keyCodes; for example, row 4 gives indices 14 to 16, so itemCount
     * is 3. Six rows are visible through savedSelections slot 6 and the window is 5 rows.
     */
    private static void initLevelList() {
        final int[] list = keyCodes;
        pageStart = animOffsets[cursorRow];
        pageEnd = animOffsets[cursorRow] + columnSpans[cursorRow];
        listItems = list;
        itemCount = pageEnd - pageStart;
        for (int i = pageStart, j = 0; i < pageEnd; ++i, ++j) {
            itemTypes[j] = list[i];
        }

        setListCursor(6, 5);
        // Keeps the last index in the page whose bit is set, then turns it into a page-relative
        // position to set the scroll before the selection is zeroed.
        for (int i = pageStart; i < pageEnd; i++) {
            if (isBitSet(i))
                selectedIndex = i;
        }

        selectedIndex -= pageStart;
        if (selectedIndex > exitY - 1)
            scrollOffset2 = selectedIndex - (exitY - 1);
        layoutWidth = measureTextHeight(getString(427 + getRowOffset()), listWidth, sprites[1]);
        selectedIndex = 0;
        pulseOffset = 0;
        animFrame = 0;
        needsRedraw = true;
    }

    private static void initItemList() {
        final int[] list = flagIdsA;
        // For example, cursorRow 4 gives pageStart 12 and pageEnd 15, so three flag ids are used.
        pageStart = rowOffsets[cursorRow];
        pageEnd = (cursorRow == rowOffsets.length - 1) ? flagIdsA.length : rowOffsets[cursorRow + 1];
        listItems = list;
        itemCount = pageEnd - pageStart;

        for (int i = pageStart, j = 0; i < pageEnd; ++i, ++j) {
            itemTypes[j] = list[i];
        }

        setListCursor(6, 3);
        // The description string is 104 + 2 × (cursorRow × 3 + selectedIndex). For row 2 with
        // selection 1 this is 118, which getString remaps to 166. It is wrapped to 51 pixels.
        layoutWidth = measureTextHeight(getString(104 + ((cursorRow * 3 + selectedIndex) << 1)), 51, sprites[1]);
        pulseOffset = 0;
        animFrame = 0;
        needsRedraw = true;
    }

    /**
     * A negative startRowSelect starts at 0. The scroll is set so the selection sits in the last
     * visible row; for example, exitY 5 with a saved selection of 7 gives scrollOffset2 3, showing
     * rows 3 to 7.
     */
    private static void setListCursor(final int startRowSelect, final int availSize) {
        scrollOffset2 = 0;
        exitY = availSize;
        selectedIndex = (startRowSelect < 0) ? 0 : savedSelections[startRowSelect];
        if (selectedIndex > itemCount)
            selectedIndex = 0;
        if (selectedIndex > exitY - 1)
            scrollOffset2 = selectedIndex - (exitY - 1);
    }

    /**
     * From the first matching entry on, each slot takes the value of the slot after it, so one
     * entry is removed and itemCount drops by one. Because itemTypes[i + 1] is read, itemCount
     * must stay below 20.
     */
    private static void disableListItem(final int type, final boolean selected) {
        boolean shift = false;
        for (int i = 0; i < itemCount; ++i) {
            if (itemTypes[i] == type) {
                // the high bit marks an entry as disabled
                itemTypes[i] |= 0x80000000;
                shift = true;
            }
            if (shift)
                itemTypes[i] = itemTypes[i + 1];
        }
        if (shift) {
            --itemCount;
            // The selection and scroll are re-clamped after the list shrinks, in the same way as
            // setListCursor.
            if (selectedIndex > itemCount)
                selectedIndex = 0;
            if (selectedIndex > exitY - 1)
                scrollOffset2 = selectedIndex - (exitY - 1);
        }
    }

    private static void handleNavigation() {
        int key;
        // Keys 1 and 8 move up and keys 2 and 14 move down. Each move plays the same sound.
        if ((key = pollKey()) == 1 || key == 8) {
            playSound(1, 36, false);
            // Steps past entries whose high bit is set, so at least one entry must be enabled or
            // this loop never ends.
            do {
                selectedIndex--;
                if (selectedIndex < scrollOffset2)
                    scrollOffset2--;
                if (selectedIndex < 0) {
                    selectedIndex = itemCount - 1;
                    // Wrapping to the bottom scrolls so the last page is full: 8 items with 5 rows
                    // gives scroll 3, while 3 items gives 0.
                    scrollOffset2 = 0 > itemCount - exitY ? 0 : itemCount - exitY; //if size not letting all, scroll
                }
            } while ((itemTypes[selectedIndex] & 0x80000000) == 0x80000000);
            needsRedraw = true;
        }
        if (key == 2 || key == 14) {
            playSound(1, 36, false);
            do {
                selectedIndex++;
                if (selectedIndex > scrollOffset2 + exitY - 1)
                    scrollOffset2++;
                // Stepping past the last entry returns to the top with no scroll.
                if (selectedIndex == itemCount) {
                    selectedIndex = 0;
                    scrollOffset2 = 0;
                }
            } while ((itemTypes[selectedIndex] & 0x80000000) == 0x80000000);
            needsRedraw = true;
        }
    }

    /**
     * elapsedMillis is the fade level from 0 to 300, changed by fadeStep per call. The method
     * returns true only on the call where a fade finishes.
     */
    private static boolean updateFade(final boolean longPressing) {
        // A queued subState starts a fade-out if no fade is running.
        if (subState != 0 && fadeDirection2 == 0) {
            fadeDirection2 = -1;
        }
        if (fadeDirection2 > 0) { // in
            elapsedMillis += fadeStep;
            needsRedraw = true;
            if (elapsedMillis > 300L) {
                elapsedMillis = 300L;
                fadeDirection2 = 0;
                return true;
            }
        } else if (fadeDirection2 < 0) { // out
            elapsedMillis -= fadeStep;
            needsRedraw = true;
            if (elapsedMillis <= 0) {
                elapsedMillis = 0;
                fadeDirection2 = 0;
                if (subState == NEXT_MENU) {
                    setSelectedIndex(nextScreen);
                } else if (subState == CLEAR_L) {
                    setSelectedIndex(4);
                } else if (subState == USE_DAMAGE_L) {
                    flagUp = true;
                    fadeDirection2 = 1;
                } else if (subState == USE_RADAR_L) {
                    flagUp = false;
                    fadeDirection2 = 1;
                }
                subState = 0;
                return true;
            }
        }
        return false;
    }

    private static void drawProgress(final Graphics g, final int textColor, final int progress) {
        // Width grows with the fade level and is clipped around the screen center; for example,
        // screenWidth 240 at elapsedMillis 150 gives a 120-pixel strip starting at x 60.
        final int barWidth = (int)((screenWidth * elapsedMillis) / 300L);
        MathUtil.setClip((screenWidth - barWidth) >> 1, 0, barWidth, screenHeight);
        MathUtil.setColor(textColor);
        drawTile(panelX, 45, 110, 131);
        MathUtil.graphics.setColor(0xffFFFFFF); //border
        MathUtil.drawRect(panelX, 45, 110, 131);
        MathUtil.drawRect(panelX + 1, 46, 108, 129);
        MathUtil.graphics.setColor(0x00000000); //progress bar
        MathUtil.fillRect(panelX, 177, 110, 4);
        sprites[4].drawFrame(g, 255, panelX, 45, 0, 0, 0);
    }

    private static void drawItemList(final Graphics g, int startY) {
        // startY is the list center. It moves up 7 pixels per visible row after the first (4 rows
        // moves it up 21), since rows are 16 pixels apart.
        startY -= ((itemCount < exitY ? itemCount : exitY) - 1) * 7;
        sprites[4].drawFrame(MathUtil.graphics, 253, screenWidth >> 1, startY - 13, 0, 0, 0);
        // With itemCount 0 this loop runs zero times, so the modulo below never divides by zero.
        for (int i = 0; i < (itemCount < exitY ? itemCount : exitY); ++i) {
            int index;
            if ((index = (i + scrollOffset2) % itemCount) >= 0) {
                String item;
                if (listItems != null) {
                    // The high flag bits are masked off before the id is looked up.
                    item = getString(itemTypes[index] & 0x0fffffff);
                } else {
                    item = getString(0) + " " + (index + 1);
                }
                sprites[2].setText(item.toUpperCase(), null);
                int yy = Frame.textHeight;
                // Palette 2 is used for disabled rows, palette 0 with a highlight tile for the
                // selected row, and palette 1 for the rest.
                if ((itemTypes[index] & 0x80000000) == 0x80000000) {
                    sprites[2].setPalette(2);
                } else {
                    if (i + scrollOffset2 == selectedIndex) {
                        sprites[2].setPalette(0);
                        MathUtil.setColor(0xD06872EF); //text bg
                        drawTile(panelX + 2, startY - (yy >> 1) - 5, 107, yy + 10);
                    } else {
                        sprites[2].setPalette(1);
                    }
                }
                sprites[2].drawString(g, item.toUpperCase(), screenWidth >> 1, startY, Graphics.HCENTER | Graphics.VCENTER, true);
            }
            startY += 16;
        }
        startY -= 16;

        // The bottom cap sits 13 pixels below the last drawn row, mirroring the top cap 13 pixels
        // above the first.
        sprites[4].drawFrame(MathUtil.graphics, 252, screenWidth >> 1, startY + 13, 0, 0, 0);
    }

    private static void drawBackground(final Graphics g) {
        final int spriteHeight = sprites[6].getFrameHeight(2);
        // Draws screenHeight / h + 2 tiles so a partial tile covers the bottom edge; for example,
        // 320 / 64 gives 7 tiles.
        for (int i = 0; i <= screenHeight / spriteHeight + 1; ++i) {
            sprites[6].drawFrame(g, 2, 0, i * spriteHeight, 0, 0, 0);
        }

        if (inSubMenu)
            sprites[1].drawString(g, "*", screenWidth - 1, 1, Graphics.TOP | Graphics.RIGHT, true);
    }

    private static void drawTicks(final Graphics g) {
        // One frame every 6 pixels at y 24, as many as Hud.stripeCount.
        for (int i = 0; i < Hud.stripeCount; ++i) {
            sprites[6].drawFrame(g, 3, i * 6, 24, 0, 0, 0);
        }
    }

    private static void drawLevelList(final Graphics g, int startY, final int availHeight, final boolean rtl) {
        // The given startY is overridden so rows always start at 97 and step by 15. The end caps
        // bob by frameTick % 3.
        startY = 97;
        sprites[4].drawFrame(MathUtil.graphics, 180, menuX, 84 - (frameTick % 3), 0, 0, 0);

        for (int i = 0; i < (itemCount < exitY ? itemCount : exitY); ++i) {
            int offset = 0;
            int index;
            if ((index = (i + scrollOffset2) % itemCount) >= 0) {
                String item;
                if (listItems != null) {
                    item = getString(itemTypes[index] & 0x0fffffff);
                } else {
                    item = getString(0) + " " + (index + 1);
                }
                sprites[2].setText(item.toUpperCase(), null);
                int stringWidth = Frame.stringWidth;
                if ((itemTypes[index] & 0x80000000) == 0x80000000) {
                    sprites[2].setPalette(2);
                } else if (i + scrollOffset2 == selectedIndex) {
                    sprites[2].setPalette(1);
                    // The selected-row markers are skipped when animStep is 3 or 6, giving a
                    // blink, and also whenever rtl is set.
                    if ((animStep >= 1 && animStep < 8) && animStep % 3 == 0 || rtl) {
                        //skip it
                    } else {
                        sprites[20].drawFrame(g, 2, 47, startY + 4, 0, 0, 0);
                        sprites[11].drawFrame(g, 19, 0, startY - 5, 0, 0, 0);
                    }
                    offset = 10;
                    cursor.frameId = 14;
                    cursor.posY = startY - 5;
                } else {
                    sprites[2].setPalette(0);
                    if (!rtl) {
                        sprites[11].drawFrame(g, 21, 47, startY + 3, 0, 0, 0);
                    }
                }
                if ((itemTypes[index] & 0x0fffffff) == 31) {
                    // entry 31 scrolls back and forth inside a clipped area
                    int visibleWidth = 58;
                    if (isFirstRunFlag()) {
                        visibleWidth = 113;
                    }
                    if (frameTick % 2 == 0) {
                        // Moves one pixel every second frame and reverses at either end, so the
                        // offset stays between visibleWidth - stringWidth and 0. For example, a
                        // width of 58 and a string of 80 give -22 to 0.
                        bounceOffset += bounceDir;
                    }
                    if (bounceOffset < visibleWidth - stringWidth) {
                        bounceDir = 1;
                    }
                    if (bounceOffset > 0) {
                        bounceDir = -1;
                    }
                    MathUtil.setClip(offset + 47, 0, visibleWidth, screenHeight);
                    offset += bounceOffset;
                }
                // Item text is drawn only when rtl is true. The clip is reset afterwards in every
                // case.
                if (rtl) {
                    sprites[2].drawString(g, item.toUpperCase(), offset + 47, startY, Graphics.LEFT | Graphics.VCENTER, true);
                }
                MathUtil.setClip(0, 0, screenWidth, screenHeight);
                // The image shows on 9 of every 20 frames (frameCount % 20 from 11 to 19) and is
                // placed 2 pixels after the text, 10 more on the selected row.
                if (Renderer.isActive() && (itemTypes[index] & 0x0fffffff) == 31 && !isFirstRunFlag()
                        && images[1] != null && frameCount % 20 > 10 && rtl) {
                    int imgOffset2 = images[1].getWidth();
                    int imgOffset = stringWidth + 47 + 2;
                    if (i + scrollOffset2 == selectedIndex)
                    {
                        imgOffset += 10;
                    }
                    // Clamped so the image's right edge stays one pixel inside the screen.
                    if (imgOffset > screenWidth - imgOffset2 - 1)
                    {
                        imgOffset = screenWidth - imgOffset2 - 1;
                    }
                    g.drawImage(images[1], imgOffset, startY, Graphics.LEFT | Graphics.VCENTER);
                }
            }

            startY += 15;
        }
        startY -= 15;
        frameCount += 1;
        sprites[4].drawFrame(MathUtil.graphics, 179, menuX, startY + 13 + (frameTick % 3), 0, 0, 0);
    }

    private static void drawHeader(final Graphics g) {
        int id = (59 + getRowOffset());
        String item = getString(id);
        // The title is wrapped in the font's inline control markers before drawing. The arrows sit
        // arrowOffset pixels to either side of center.
        item = "\\1" + item + "\\0";
        sprites[1].drawString(g, item, screenCenterX, 88, Graphics.HCENTER | Graphics.BOTTOM, true);
        sprites[20].drawFrame(g, 2, 0, 92, 0, 0, 0);
        sprites[4].drawFrame(MathUtil.graphics, 264, screenCenterX - arrowOffset, 83, 0, 0, 0);
        sprites[4].drawFrame(MathUtil.graphics, 262, screenCenterX + arrowOffset, 83, 0, 0, 0);

        layoutWidth = measureTextHeight(getString(427 + getRowOffset()), listWidth, sprites[2]);
    }

    /**
     * Maps cursorRow 0 to 6 onto 0, 2, 3, 4, 6, 7 and 8, skipping 1 and 5. It is used to pick
     * header and description strings.
     */
    private static int getRowOffset() {
        int offset = cursorRow;
        if (cursorRow > 3)
            offset += 2;
        else if (cursorRow > 0)
            ++offset;
        return offset;
    }

    private static boolean isSpecialId(final int key) {
        int i = 0;
        while (i < specialIds.length) {
            final int id = specialIds[i];
            if (key == id)
                return true;
            ++i;
        }
        return false;
    }

    /**
     * A placeholder is three characters: '%', one character that is not checked, and a digit that
     * indexes args. For example, "X%?0Y" with args {"Z"} gives "XZY". A '%' with no digit in the
     * third position is copied as is. Text without '%' is returned unchanged.
     */
    private static String formatMessage(String text, final String[] args) {
        String processed = "";
        int start = 0;
        int offset;
        if ((offset = text.indexOf('%')) < 0)
            return text;
        offset = 0;

        do {
            offset = text.indexOf('%', offset);
            // A trailing '%' ends the scan. A '%' in the second-to-last position reaches charAt
            // past the end, so placeholders must be complete.
            if (offset < 0 || offset == text.length() - 1) {
                processed += text.substring(start);
                offset = -1;
            } else {
                final int index = text.charAt(offset + 2) - 48;
                if (index < 0 || index > 9) {
                    ++offset;
                } else {
                    processed += text.substring(start, offset) + args[index];
                    offset += 3;
                    start = offset;
                }
            }
        } while (offset >= 0);
        return processed;
    }

    /**
     * Four ids are redirected before loading. When ready is set, every string is returned in upper
     * case.
     */
    private static String getString(int id) {
        if (id == 155)
            id = 163;
        if (id == 156)
            id = 164;
        if (id == 117)
            id = 165;
        if (id == 118)
            id = 166;
        if (ready)
            return MathUtil.loadString(id).toUpperCase();
        return MathUtil.loadString(id);
    }

    /**
     * Returns a height despite the width argument. The text is wrapped, its newlines are counted,
     * and that count is multiplied by the font's line height; two newlines give 3 × (ascent +
     * descent).
     */
    private static int measureTextHeight(final String text, final int maxWidth, final Frame font) {
        String fmt = font.wrapText(text, maxWidth);
        int n, off = 0, lines = 1;
        while ((n = fmt.indexOf('\n', off)) != -1) {
            ++lines;
            off = n + 1;
        }
        return lines * (font.getAscent() + font.getDescent());
    }

    public static final boolean hasFlag(final int state, final int mask) {
        return (state & mask) != 0;
    }

    /**
     * True only while the key is held and at least delay milliseconds have passed since
     * lastEventTime.
     */
    private static boolean isTimeElapsed(final int key, final long delay) {
        if (isHeld(key) && System.currentTimeMillis() - lastEventTime >= delay)
            return true;
        return false;
    }

    /**
     * Octagonal estimate: |x| + |y| - min/2 - min/4 + min/16, which is about max + 0.31 × min. For
     * (30, 40): 70 - 15 - 7 + 1 = 49, against an exact value of 50.
     */
    public static int approxDistance(final int dx, final int dy) {
        int absX, absY, min, approx;
        if (dx < 0)
            absX = -dx;
        else
            absX = dx;
        if (dy < 0)
            absY = -dy;
        else
            absY = dy;
        min = Math.min(absX, absY);
        approx = absX + absY;
        approx -= (min >> 1);
        approx -= (min >> 2);
        approx += (min >> 4);
        return approx;
    }

    public static boolean isWithinDistance(final int x1, final int y1, final int x2, final int y2, final int distance) {
        // The comparison is strict, so a point exactly at distance is outside.
        if (approxDistance(x1 - x2, y1 - y2) < distance)
            return true;
        return false;
    }

    public static final int[] subtractVectors(final int[] p1, final int[] p2) {
        final int[] dist = new int[2];
        dist[0] = p1[0] - p2[0];
        dist[1] = p1[1] - p2[1];
        return dist;
    }

    /**
     * Scales the vector to a length of about 256 (8.8 fixed point); for example, (30, 40) with
     * magnitude 49 becomes (156, 208). Magnitudes under 4 are left unchanged, which also avoids
     * dividing by zero. Components beyond about 8 million overflow the left shift.
     */
    public static final void normalizeVector(final int[] dist) {
        final int mag = approxDistance(dist[0], dist[1]);
        if (mag < 4)
            return;
        dist[0] <<= 8;
        dist[0] /= mag;
        dist[1] <<= 8;
        dist[1] /= mag;
    }

    /**
     * Treats both vectors as 8.8 fixed point and shifts each product separately, so (256, 0) ·
     * (256, 0) gives 256, meaning 1.0.
     */
    private static int dotProduct(final int[] p1, final int[] p2) {
        final int a = p1[0], b = p2[0];
        final int c = p1[1], d = p2[1];
        return ((a * b) >> 8) + ((c * d) >> 8);
    }

}
