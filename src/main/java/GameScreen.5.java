/*
 * Draws a scrolling text menu and a three-card slot picker, and provides 8.8 fixed-point vector
 * math, line and rectangle geometry, text formatting and a byte-array save record. All state is
 * static. The drawing methods read the shared sprite and image tables and the menu arrays. The
 * geometry helpers feed each other: approxDistance sets the length used by normalize, and
 * getDirection8Way compares a normalized vector against directionVectors. saveData must exist,
 * through initSaveData or another assignment, before any accessor runs. Writers such as writeByte
 * and unlockMission change only the array in memory, and saveGame writes the whole array as one
 * record.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

    private static boolean enabled;
    public static int mode;
    private static boolean ready;
    private static boolean started;
    private static boolean shown;
    private static boolean pending;
    public static int counter;
    private static boolean locked = false;
    //-- Menu
    private static int[] menuEntryIds;
    /**
     * Each entry keeps a text key in its low 28 bits, and its top bit marks the entry as disabled;
     * drawMissionList reads both parts.
     */
    private static int[] menuItems = new int[20];
    private static int selectedMenuIndex;
    private static int scrollOffset;
    private static int activeMenuLength;
    private static int maxVisibleItems;
    //--
    private static int[] stepOffsets = {0, 3, 6, 9, 12, 15, 18, 21, 24, 27};
    /**
     * Holds 27 entries, and getUnlockedCount uses this length as its loop bound when it walks the
     * unlock bits, so the mask uses bits 0 to 26.
     */
    private static int[] missionIds = {72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93,
            95, 96, 97, 98, 99};
    private static int[][] directionVectors;
    /**
     * formatNumber reads this flag and useDotGrouping; a zero value picks that separator, with the
     * dot checked first and a space used when neither is zero.
     */
    private static int useCommaGrouping;
    private static int useDotGrouping;
    public static boolean demo;
    /**
     * Holds ten rows per save slot; saveMissions stores index 0 in two bytes and indexes 1 to 3 in
     * one byte each.
     */
    private static int[][] inventoryMissions;
    private static int[] missionPacks;
    //--
    private static Image[] images;
    public static Sprite[] sprites;
    private static boolean upperCaseText;
    /**
     * Holds one record of 1540 bytes. Byte 2 is the save version, 6 the IGP-viewed flag, 7 the
     * hard flag, 8 the saved level and 9 the hint flag. Bytes 14 to 17 hold the unlock mask and 21
     * to 24 the total score, and mission slots of 50 bytes each start at byte 39.
     */
    private static byte[] saveData;
    private static Animation leverAnim;
    private static int slotSelectionIcon;
    private static int paperHeight;
    private static int selectedSlot;
    private static int blinkCounter;
    private static int scrollTextOffset;
    private static byte scrollTextStep;

    private static void drawMissionList(Graphics g, int x, int y, boolean isGameplay) {
        int y2 = 152;

        sprites[4].paintFrame(GameCanvas.offscreenGraphics, 180, 120, 140 - GameCanvas.frameCounter % 3, 0, 0, 0);

        // Uses the smaller of the two lengths, so an empty menu draws no rows and never reaches
        // the modulo below.
        int visibleCount = (activeMenuLength < maxVisibleItems) ? activeMenuLength : maxVisibleItems;

        for (int i = 0; i < visibleCount; ++i) {
            int xOffset = 0;

            // Wraps around the end of the list, so a scrolled window shows entries from the start
            // again after the last one.
            int index = (scrollOffset + i) % activeMenuLength;
            if (index >= 0) {
                String label;
                if (menuEntryIds != null) {
                    label = getString(menuItems[index] & 0xFFFFFFF);
                } else {
                    label = getString(0) + " " + (index + 1);
                }

                sprites[2].measureString(label.toUpperCase(), null);

                int textHeight = Sprite.textWidth;

                // the top bit marks a disabled entry
                if ((menuItems[index] & 0x80000000) == Integer.MIN_VALUE) {
                    sprites[2].setPalette(2);
                } else if (i + scrollOffset == selectedMenuIndex) {
                    sprites[2].setPalette(1);

                    if ((slotSelectionIcon < 1 || slotSelectionIcon >= 8 || slotSelectionIcon % 3 != 0) && !isGameplay) {
                        sprites[20].paintFrame(g, 2, 69, y2 + 7, 0, 0, 0);
                        sprites[11].paintFrame(g, 19, 0, y2 - 8, 0, 0, 0);
                    }

                    xOffset = 10;
                    leverAnim.x = 14;
                    leverAnim.y = y2 - 8;
                } else {
                    sprites[2].setPalette(0);
                    if (!isGameplay) {
                        sprites[11].paintFrame(g, 21, 69, y2 + 4, 0, 0, 0);
                    }
                }

                // entry 31 scrolls its label back and forth inside a clipped area
                if ((menuItems[index] & 0xFFFFFFF) == 31) {
                    // The area clipped for the bouncing label is 117 pixels wide, or 155 once the
                    // IGP flag is set.
                    int limitX = 117;
                    if (isIgpViewed()) {
                        limitX = 155;
                    }
                    if (GameCanvas.frameCounter % 2 == 0) {
                        scrollTextOffset += scrollTextStep;
                    }

                    // Both tests run on every frame. The step turns to +1 once the label has moved
                    // far enough left for its right end to fit inside limitX, and to -1 once the
                    // offset goes above zero. The offset therefore swings between those two limits
                    // and moves one pixel every second frame.
                    if (scrollTextOffset < limitX - textHeight) {
                        scrollTextStep = 1;
                    }
                    if (scrollTextOffset > 0) {
                        scrollTextStep = -1;
                    }

                    GameCanvas.fillArea(xOffset + 69, 0, limitX, GameCanvas.screenHeight);
                    xOffset += scrollTextOffset;
                }

                if (isGameplay) {
                    sprites[2].drawString(g, label.toUpperCase(), xOffset + 69, y2, 6, true);
                }

                GameCanvas.fillArea(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                // The icon shows while blinkCounter % 20 is 11 to 19, which is 9 frames out of
                // every 20.
                if (Platform.isIgpAvailable() && (menuItems[index] & 0xFFFFFFF) == 31 && !isIgpViewed() && images[1] != null &&
                        blinkCounter % 20 > 10 && isGameplay) {

                    int xPos = textHeight + 69 + 2;
                    if (i + scrollOffset == selectedMenuIndex) {
                        xPos += 10;
                    }

                    // Clamps the icon so that its right edge stays at least one pixel inside a
                    // width of 240.
                    if (xPos > 240 - images[1].getWidth() - 1) {
                        xPos = 240 - images[1].getWidth() - 1;
                    }

                    g.drawImage(images[1], xPos, y2, 6);
                }
            }
            y2 += 24;
        }
        // Steps back one row so that y2 holds the y of the last row drawn, and the bottom marker
        // is placed 12 pixels below it.
        y2 -= 24;

        blinkCounter++;

        sprites[4].paintFrame(GameCanvas.offscreenGraphics, 179, 120, y2 + 12 + GameCanvas.frameCounter % 3, 0, 0, 0);
    }

    /**
     * Shows the selected slot in the centre, with its neighbours on the left and right. Any slot
     * above the limit from getRequiredScore is drawn with frame 2 instead of its own frame 3 +
     * slot. For example, with a limit of 3 and slot 4 selected, the left card shows slot 3 as
     * frame 6 with a box, and the centre and right cards both show frame 2. paperHeight is then
     * recomputed for the slot's text, wrapped to a width of 201.
     */
    private static void drawSlotPicker(Graphics g) {
        String title = getString(selectedSlot + 59);
        sprites[2].drawString(g, title, 120, 152, 33, true);
        sprites[20].paintFrame(g, 2, 0, 156, 0, 0, 0);

        int maxSlot = getRequiredScore();
        GameCanvas.setClipMask(Integer.MIN_VALUE);

        // The left card shows slot selectedSlot - 1, so its test is shifted by one against the
        // limit.
        if (selectedSlot > maxSlot + 1) {
            sprites[11].paintFrame(g, 2, 120 - 80 - 32, 89, 0, 0, 0);
        } else if (selectedSlot > 0) {
            sprites[11].paintFrame(g, 3 + selectedSlot - 1, 120 - 80 - 32, 89, 0, 0, 0);
            GameCanvas.drawBox(g, -36, 120 - 68, 80 + 8, 69);
        }

        if (selectedSlot > maxSlot) {
            sprites[11].paintFrame(g, 2, 120, 89, 0, 0, 0);
        } else {
            sprites[11].paintFrame(g, 3 + selectedSlot, 120, 89, 0, 0, 0);
        }
        // The right card is drawn only below slot 9, so slot 9 is the last one with a card on its
        // left side only.
        if (selectedSlot < 9) {
            if (selectedSlot > maxSlot - 1) {
                sprites[11].paintFrame(g, 2, 120 + 120 - 8, 89, 0, 0, 0);
            } else {
                sprites[11].paintFrame(g, 3 + selectedSlot + 1, 120 + 120 - 8, 89, 0, 0, 0);
                GameCanvas.drawBox(g, 188, 120 - 68, 80 + 8, 69);
            }
        }

        sprites[11].paintFrame(g, 29, 120, 89, 0, 0, 0);
        sprites[4].paintFrame(GameCanvas.offscreenGraphics, 53, 120 - 76, 89, 0, 0, 0);
        sprites[4].paintFrame(GameCanvas.offscreenGraphics, 57, 120 + 76, 89, 0, 0, 0);
        paperHeight = measureTextHeight(getString(selectedSlot + 427), 201, sprites[2]);
    }

    private static int getSelectedSlot() {
        return selectedSlot;
    }

    /**
     * Replaces each "%s" followed by a digit with args[digit] and copies all other text unchanged.
     * For example, "Hi %s0, %s1!" with {"A", "B"} gives "Hi A, B!". A format with no '%' is
     * returned as the same object.
     */
    private static String formatString(String format, String[] args)
    {
        String result = "";

        /*
           only "%s<digit>" patterns are replaced,
           everything else is copied as it is.
        */
        // if there is no %
        if (format.indexOf('%') < 0) return format;

        int start = 0;
        int id = 0;

        do
        {
            id = format.indexOf('%', id);
            if (id >= 0 && id < format.length() - 2)
            {
                // A '%' not followed by 's' prints a message, but the digit test below still runs
                // on the character two places after the '%'.
                if (format.charAt(id+1) != 's')
                {
                    System.out.println("Invalid string format pattern '" + format + "'");
                }

                int l = 0;

                // the character after "%s" is the argument index
                if ((l = format.charAt(id+2) - 48) >= 0 && l <= 9)
                {
                    // append the text before the pattern, then the argument
                    result += format.substring(start, id);
                    result += args[l];

                    // Skips the three-character pattern and starts the next copy right after it.
                    id += 3;
                    start = id;
                }
                else
                {
                    id++;
                }
            }
            else
            {
                // append the rest
                result += format.substring(start);

                // A '%' in the last position also lands here, so it is copied with the rest of the
                // text and scanning stops.
                id = -1;
            }
        }
        while (id >= 0);

        return result;
    }

    private static String getString(int key)
    {
        if (upperCaseText)
        {
            return GameCanvas.getRawText(key).toUpperCase();
        }

        return GameCanvas.getRawText(key);
    }

    /**
     * Wraps the text to maxWidth, counts its lines as one more than the number of newlines, and
     * multiplies by the font height plus line spacing. For example, wrapped text with two newlines
     * counts as three lines.
     */
    private static int measureTextHeight(String text, int maxWidth, Sprite sprite)
    {
        text = sprite.wrapText(text, maxWidth);
        int lineCount = 1;
        int index = 0;

        while ((index = text.indexOf('\n', index)) != -1)
        {
            lineCount++;
            index++;
        }

        return lineCount * (sprite.getLineSpacing() + sprite.getFontHeight());
    }

    public static final boolean hasFlag(int value, int flag) {
        if ((value & flag) != 0) return true;
        return false;
    }

    /**
     * Returns true only when checkDoTick accepts timerId and at least delay milliseconds have
     * passed since GameCanvas.lastTickTime.
     */
    private static boolean isTimeElapsed(int timerId, long delay)
    {
        if (GameCanvas.checkDoTick(timerId))
        {
            if (System.currentTimeMillis() - GameCanvas.lastTickTime >= delay) return true;
        }

        return false;
    }

    /**
     * Approximates the Euclidean length as max + min - min/2 - min/4 + min/16, which is about max
     * + 0.31 * min, using shifts only. For (3, 4) the shifts give 7 - 1 - 0 + 0 = 6. For (100,
     * 100) they give 200 - 50 - 25 + 6 = 131.
     */
    public static int approxDistance(int dx, int dy) {
        int dxAbs = (dx < 0) ? -dx : dx;
        int dyAbs = (dy < 0) ? -dy : dy;

        int minVal = Math.min(dxAbs, dyAbs);

        return dxAbs + dyAbs - (minVal >> 1) - (minVal >> 2) + (minVal >> 4);
    }

    public static boolean isWithinDistance(int x1, int y1, int x2, int y2, int distance) {
        int d = approxDistance(x1 - x2, y1 - y2);
        // The test is strict, so a distance exactly equal to the limit is outside.
        if (d < distance) return true;
        return false;
    }

    public static final int[] subtractVector(int[] a, int[] b) {
        int[] result = new int[2];

        result[0] = a[0] - b[0];
        result[1] = a[1] - b[1];

        return result;
    }

    /**
     * Scales the vector in place to a length of about 256, which is 1.0 in 8.8 fixed point. For
     * example, (300, 400) has an approximate length of 493 and becomes (155, 207). Vectors shorter
     * than 4 are left unchanged, which avoids dividing by zero.
     */
    public static final void normalize(int[] v) {
        int len = approxDistance(v[0], v[1]);

        if (len < 4) return;

        v[0] = (v[0] << 8) / len;
        v[1] = (v[1] << 8) / len;
    }

    private static int dotProduct(int[] a, int[] b) {
        int ax = a[0], ay = a[1], bx = b[0], by = b[1];

        // Each product is shifted separately, so two 8.8 values give an 8.8 result, and 256 means
        // two parallel unit vectors.
        return (ax * bx >> 8) + (ay * by >> 8);
    }

    /**
     * Takes the vector from point 2 to point 1, normalizes it and compares it with
     * directionVectors rows 4, 6, 0 and 2. A dot product above 237 of 256 picks that axis
     * directly. Otherwise the signs of dotN and dotS pick one of the four diagonals 1, 3, 5 or 7.
     */
    public static int getDirection8Way(int x1, int y1, int x2, int y2) {
        int orientation = 0;

        int[] vector1 = {x1, y1};
        int[] vector2 = {x2, y2};

        int[] v = subtractVector(vector1, vector2);
        normalize(v);

        int dotN = dotProduct(directionVectors[4], v);
        int dotS = dotProduct(directionVectors[6], v);
        int dotE = dotProduct(directionVectors[0], v);
        int dotW = dotProduct(directionVectors[2], v);

        if (dotN > 237)
            orientation = 4;
        else if (dotS > 237)
            orientation = 6;
        else if (dotE > 237)
            orientation = 0;
        else if (dotW > 237)
            orientation = 2;
        else if (dotN > 0 && dotS > 0)
            orientation = 5;
        else if (dotN > 0 && dotS < 0)
            orientation = 3;
        else if (dotN < 0 && dotS > 0)
            orientation = 7;
        else if (dotN < 0 && dotS < 0)
            orientation = 1;
        else {
            // Reached when a dot product is exactly zero, for example when both points are equal.
            // The vector then stays (0, 0) and every dot product is 0, so 4 is returned.
            System.out.println("error in getOrientation8Way");
            orientation = 4;
        }

        return orientation;
    }

    /**
     * The scale is in 8.8 fixed point, so 256 keeps the vector as it is and 128 halves it. For
     * example, (100, -40) with a scale of 128 becomes (50, -20).
     */
    public static final void scaleVector(int scale, int[] v) {
        int x = v[0];
        int y = v[1];
        v[0] = (scale * x) >> 8;
        v[1] = (scale * y) >> 8;
    }

    /**
     * rect is {left, top, right, bottom}. The rectangle is copied so that moving it to the x1, y1
     * origin does not change the caller's array.
     */
    public static boolean lineIntersectsRect(int[] rect, int x1, int y1, int x2, int y2) {
        int[] newRect = new int[4];
        newRect[0] = rect[0];
        newRect[1] = rect[1];
        newRect[2] = rect[2];
        newRect[3] = rect[3];
        // Rejects the segment quickly when both of its ends lie beyond the same edge.
        if (((x1 < newRect[0]) && (x2 < newRect[0])) ||
                ((x1 > newRect[2]) && (x2 > newRect[2])) ||
                ((y1 < newRect[1]) && (y2 < newRect[1])) ||
                ((y1 > newRect[3]) && (y2 > newRect[3]))) {
            return false;
        }

        newRect[0] -= x1;
        newRect[2] -= x1;
        newRect[1] -= y1;
        newRect[3] -= y1;
        x2 -= x1;
        y2 -= y1;
        // the line misses the rectangle when all corners lie on the same side of it
        int c1 = x2 * -newRect[1] + y2 * newRect[0],
                c2 = x2 * -newRect[3] + y2 * newRect[0],
                c3 = x2 * -newRect[1] + y2 * newRect[2],
                c4 = x2 * -newRect[3] + y2 * newRect[2];
        // A corner exactly on the line gives 0, which fails both tests, so touching counts as an
        // intersection.
        if (((c1 < 0) && (c2 < 0) && (c3 < 0) && (c4 < 0)) || ((c1 > 0) && (c2 > 0) && (c3 > 0) && (c4 > 0))) {
            return false;
        }

        return true;
    }

    /**
     * Traces a Bresenham line stepping along the longer axis and returns points from (x1, y1) to
     * (x2, y2) in that order, with both ends included. For example, (0,0) to (4,2) gives (0,0),
     * (1,0), (2,1), (3,1), (4,2). Equal points give a single point.
     */
    public static int[][] getLinePoints(int x1, int y1, int x2, int y2) {
        int[][] linePoints;
        boolean swapped = false;
        int dX = x2 - x1;
        int dY = y2 - y1;

        if (Math.abs(dY) < Math.abs(dX)) {
            // Lines that run backwards are walked from the other end, and the swapped flag then
            // fills the array from its last index down, so callers still get the points in the
            // original order.
            if (dX < 0) {
                swapped = true;
                int tempX = x1;
                x1 = x2;
                x2 = tempX;
                int tempY = y1;
                y1 = y2;
                y2 = tempY;
                dX *= -1;
                dY *= -1;
            }
            int incY;
            if (dY < 0) incY = -1;
            else        incY = 1;
            int absDY = Math.abs(dY);

            int halfDX = dX >> 1;
            int p = 0;
            int c1X = x1;
            int c1Y = y1;

            linePoints = new int[dX + 1][2];

            for (int i = 0; i < dX; i++) {
                if (swapped) {
                    linePoints[(dX - i)][0] = c1X;
                    linePoints[(dX - i)][1] = c1Y;
                } else {
                    linePoints[i][0] = c1X;
                    linePoints[i][1] = c1Y;
                }
                c1X++;
                p += absDY;

                // Comparing p with half the major span rounds the minor coordinate to the nearest
                // pixel.
                if (p > halfDX) {
                    p -= dX;
                    c1Y += incY;
                }
            }
        } else {
            if (dY < 0) {
                swapped = true;
                int tempX = x1;
                x1 = x2;
                x2 = tempX;
                int tempY = y1;
                y1 = y2;
                y2 = tempY;
                dX *= -1;
                dY *= -1;
            }
            int incX;
            if (dX < 0)
                incX = -1;
            else
                incX = 1;
            int absDX = Math.abs(dX);

            int halfDY = dY >> 1;
            int p = 0;
            int c1X = x1;
            int c1Y = y1;

            linePoints = new int[dY + 1][2];

            for (int i = 0; i < dY; i++) {
                if (swapped) {
                    linePoints[(dY - i)][0] = c1X;
                    linePoints[(dY - i)][1] = c1Y;
                } else {
                    linePoints[i][0] = c1X;
                    linePoints[i][1] = c1Y;
                }
                c1Y++;
                p += absDX;
                if (p > halfDY) {
                    p -= dY;
                    c1X += incX;
                }
            }
        }
        // The loop writes only the first span points, so the final endpoint is set here. It goes
        // at index 0 when swapped, because x2 and y2 then hold the original start.
        if (swapped) {
            linePoints[0][0] = x2;
            linePoints[0][1] = y2;
        } else {
            linePoints[linePoints.length - 1][0] = x2;
            linePoints[linePoints.length - 1][1] = y2;
        }

        return linePoints;
    }

    /**
     * Turns milliseconds into m:ss with whole minutes. For example, 65000 gives "1:05". Anything
     * over 999 minutes returns a fixed string.
     */
    private static String formatTime(long time) {
        String text = "";
        long s = time / 1000;
        long m = s / 60;

        if (m > 999)
            return ">999:00";
        text = text + m + ":";
        s = s % 60;
        if (s < 10) text = text + "0";
        text = text + s;
        return text;
    }

    /**
     * Numbers with fewer than five digits stay ungrouped. Longer numbers are split into threes
     * from the right, for example 12345 becomes "12.345" when the dot is chosen. Negative values
     * get a "- " prefix.
     */
    private static String formatNumber(long arg0) {
        boolean bUseInvertedSign = arg0 >= 0;
        arg0 = Math.abs(arg0);
        String text = String.valueOf(arg0);
        String finalText = "";
        if (text.length() < 5) finalText = text;
        else {
            int j = text.length();
            while (j > 0) {
                String groupingChar = " ";
                if (useDotGrouping == 0) groupingChar = ".";
                else if (useCommaGrouping == 0) groupingChar = ",";
                if (text.length() >= 5) {
                    if (j != text.length())
                        finalText = groupingChar + finalText;
                    finalText = text.substring(j - 3 < 0 ? 0 : j - 3, j) + finalText;
                }
                j -= 3;
            }
        }
        if (!bUseInvertedSign) finalText = "- " + finalText;
        return finalText;
    }

    private static void drawLayer(int x, int y, int scale, int mirrorX) {
        GameCanvas.drawBox(GameCanvas.offscreenGraphics, x, y, scale, mirrorX);
    }

    /**
     * Paints frame 12 of sprites[5] at every step of 60 in j and 20 in i. None of the four
     * parameters is read.
     */
    public static void drawBackground(int a1, int a2, int a3, int a4)
    {
        for (int j = 0; j < 240; j+=60)
        {
            for (int i = 0; i < 320; i+=20)
            {
                sprites[5].paintFrame(GameCanvas.offscreenGraphics, 12, j, i, 0, 0, 0);
            }
        }
    }

    /**
     * Works on the id modulo 1000 and moves fixed ranges per pack. For example, pack 1 with id
     * 1125 gives local id 125 and returns 125 + 469 - 122 = 472. Ids outside the ranges are
     * returned as they came in, without the modulo.
     */
    private static int remapId(int packId, int substituteId) {
        int localSubstituteId = substituteId % 1000;
        if (packId <= 2) {
            if (localSubstituteId >= 122 && localSubstituteId <= 127)
                return localSubstituteId + 469 - 122;
            if (localSubstituteId >= 138 && localSubstituteId <= 140)
                return localSubstituteId + 475 - 138;
        } else if (packId == 3) {
            if (localSubstituteId >= 117 && localSubstituteId <= 124)
                return localSubstituteId + 478 - 117;
            if (localSubstituteId >= 137 && localSubstituteId <= 139)
                return localSubstituteId + 486 - 137;
        }
        return substituteId;
    }

    /**
     * Creates a new record in memory only; nothing is written until saveGame runs.
     */
    private static void initSaveData() {
        System.out.println("Initializing RMS...");

        saveData = new byte[1540];

        // Setting byte 14 to 1 sets bit 0 of the unlock mask read by getUnlockMask.
        saveData[6 + 8] = 1;//first mission unlocked
        // Fills the mission slot area, which starts at byte 39, with 0xFF.
        for (int i = 6 + 33; i < 1539; i++) saveData[i] = (byte) 0xFF;
    }

    private static void saveMissions(int slotIndex) {
        System.out.println("rmsSaveMissions!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Each slot takes 10 missions of 5 bytes, so slot 2 starts at 39 + 100 = 139.
        final int offset = 6 + 33 + slotIndex * (10 * 5);
        int i;
        for (i = 0; i < 10; i++) {
            if (inventoryMissions[i][0] != -1)
                System.out.println("save s_inventoryMissions[" + i + "]: " + inventoryMissions[i][0]);
            // The first field is stored low byte first in two bytes, and the other three fields
            // are cut to one byte each.
            writeByte(offset + i * 5 + 0, (byte) (inventoryMissions[i][0] >> 0));
            writeByte(offset + i * 5 + 1, (byte) (inventoryMissions[i][0] >> 8));
            writeByte(offset + i * 5 + 2, (byte) (inventoryMissions[i][1]));
            writeByte(offset + i * 5 + 3, (byte) (inventoryMissions[i][2]));
            writeByte(offset + i * 5 + 4, (byte) (inventoryMissions[i][3]));
        }
        saveGame();
    }

    private static void writeByte(int index, int value) {
        saveData[index] = (byte) value;
    }

    private static void saveGame()
    {
        System.out.println("Saving RMS...");
        saveData[2] = (byte) Animation.saveVersion;
        GameCanvas.saveRecord("COPS_v002", saveData);
    }

    /**
     * Keeps only the IGP byte through the reset. If saveData is null, reading it throws, the
     * exception is swallowed and nothing changes. The reset is not written until saveGame is
     * called.
     */
    private static void resetGameData() {
        try {
            System.out.println("Resetting game-specific RMS...");

            byte igpState = saveData[6];

            initSaveData();

            saveData[6] = igpState;
        } catch (Exception e) {
        }
    }

    private static int getUnlockMask() {
        // Reads bytes 14 to 17 low byte first. Each mask stops a negative byte from spreading sign
        // bits into the higher bytes; for example, byte 15 at 0x80 adds 0x8000 rather than a
        // negative value.
        return ((saveData[6 + 8] & (0xFF))) +
                ((saveData[6 + 8 + 1] << 8) & (0xFFFF)) +
                ((saveData[6 + 8 + 2] << 16) & (0xFFFFFF)) +
                ((saveData[6 + 8 + 3] << 24));
    }

    private static boolean isMissionUnlocked(int index) {
        if ((getUnlockMask() & (1 << index)) != 0) return true;
        return false;
    }

    private static void unlockMission(int packIndex) {
        if (isMissionUnlocked(packIndex)) return;
        // Updates only the array in memory; saveGame must run later for the unlock to persist.
        int newUnlockMask = getUnlockMask() | (1 << packIndex);
        System.out.println("old UnlockMission value: " + getUnlockMask());

        writeByte(6 + 8 + 0, (byte) (newUnlockMask >> 0));
        writeByte(6 + 8 + 1, (byte) (newUnlockMask >> 8));
        writeByte(6 + 8 + 2, (byte) (newUnlockMask >> 16));
        writeByte(6 + 8 + 3, (byte) (newUnlockMask >> 24));

        System.out.println("new UnlockMission value: " + getUnlockMask());
    }

    /**
     * Counts the unlocked missions from bit 0 up to the first gap and returns the index of the
     * last one, or -1 if bit 0 is clear. For example, a mask of 0b0111 stops at 3 and returns 2.
     */
    private static int getUnlockedCount() {
        int i;
        for (i = 0; i < missionIds.length; i++) {
            if (!isMissionUnlocked(i)) break;
        }
        return i - 1;
    }

    /**
     * Uses the index from getUnlockedCount to pick a missionPacks entry; drawSlotPicker uses the
     * result as the highest slot it draws with its own frame.
     */
    private static int getRequiredScore() {
        return findZoneIndex(missionPacks[getUnlockedCount()]);
    }

    private static int getSavedLevel() {
        // Returns the signed byte, so stored values above 127 come back negative.
        return saveData[8];
    }

    private static void setSavedLevel(int level) {
        saveData[8] = (byte) level;
        saveGame();
    }

    private static void setHintShown() {
        saveData[9] = 1;
        saveGame();
    }

    /**
     * Uses the same low-byte-first layout as getUnlockMask, at bytes 21 to 24.
     */
    private static int getTotalScore() {
        return ((saveData[6 + 15] & (0xFF))) +
                ((saveData[6 + 15 + 1] << 8) & (0xFFFF)) +
                ((saveData[6 + 15 + 2] << 16) & (0xFFFFFF)) +
                ((saveData[6 + 15 + 3] << 24));
    }

    private static void setIgpViewed()
    {
        System.out.println("<-- SetIGPViewed: -->");
        saveData[6] = 1;
        saveGame();
    }

    private static boolean isIgpViewed()
    {
        System.out.println("<-- IsIGPViewed --> ");
        // Only the value 1 counts as viewed, and it is the only value setIgpViewed writes.
        if (saveData[6] == 1) return true;
        return false;
    }

    private static boolean isHardUnlocked()
    {
        System.out.println("<-- IsHardUnlokced --> ");
        // Only the value 1 counts; any other stored byte reads as locked.
        if (saveData[7] == 1) return true;
        return false;
    }
}
