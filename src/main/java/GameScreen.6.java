/*
 * Draws antialiased gradient lines and thick lines on a wrapping layer buffer, plays sounds and
 * vibration gated by flags in saveData, and parses and starts cinematic scripts. The line routines
 * step the minor-axis coordinate in 16.16 fixed point and write two coverage-weighted pixels per
 * step through the shared Sprite.rgbBuffer. playSoundEffect filters requests by timing, by the
 * last id and by currentState before handing them to Animation. loadCinematics must run on the
 * script bytes before initCinematicEvent, because it builds the per-event arrays and the
 * eventOffsets index that initCinematicEvent reads, and it clears needLoadCinematics when done.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state here is static, so every caller shares one set of sound timers, cinematic tables and
 * dialog fields.
 */
public final class GameScreen extends GameCanvas {
    /**
     * Indexed by the font number in the text helpers; drawDialogText always uses entry 1.
     */
    public static Sprite[] sprites;

    private static boolean paused;
    private static boolean active = false;
    private static boolean exitRequested = false;
    private static boolean locked;
    private static int[] offsetTable = {0, 3, 6, 9, 12, 15, 18, 21, 24, 27};

    public static boolean actionPending;
    public static int currentState;

    //    渐变效果
//    x1,y1:线段起点坐标 x2,y2:线段终点坐标
    static void drawGradientLine(Graphics graphics, int x1, int y1, int x2, int y2, int color, int alpha1, int alpha2) {
        // Picks the major axis by comparing |x2-x1| with |y2-y1|; ties, including a zero-length
        // line, go to the vertical branch. In the horizontal branch d_x can never be zero, so its
        // zero guards never fire.
        if (((x2 - x1 < 0) ? (-(x2 - x1)) : (x2 - x1)) > ((y2 - y1 < 0) ? (-(y2 - y1)) : (y2 - y1))) {
            //水平线
            int tmp;
            // Swaps the endpoints together with their alphas so the loop always runs with x
            // increasing while each alpha stays tied to the point it was given for.
            if (x2 < x1) {
                tmp = x1;
                x1 = x2;
                x2 = tmp;
                tmp = y1;
                y1 = y2;
                y2 = tmp;
                tmp = alpha1;
                alpha1 = alpha2;
                alpha2 = tmp;
            }
            //每次增长的像素点
            int d_x = x2 - x1;
            int d_y = y2 - y1;
            // Slope in 16.16 fixed point; for (0,0) to (4,2) it is (2<<16)/4 = 32768, half a pixel
            // per column.
            int dy = (d_x != 0) ? (d_y << 16) / d_x : 0;
            // Starts one step past y1, so the first column already uses the advanced y; in the
            // example y_tmp is 32768, which splits column 0 evenly between rows 0 and 1.
            int y_tmp = (y1 << 16) + dy;
            // Also 16.16, so alpha ramps linearly from alpha1 to alpha2 across the columns; going
            // from 240 to 48 over 4 columns gives -48 per column.
            int alphaStep = d_x != 0 ? ((alpha2 - alpha1) << 16) / d_x : 0;

            // Sprite.rgbBuffer must hold at least two ints and is overwritten on every step, so
            // nothing else may rely on its contents across this call.
            int[] rgbData = Sprite.rgbBuffer;
            int x = x1;
            int alpha = alpha1 << 16;
            // Stops before x2, so the end column is never drawn and a line with x1 == x2 draws
            // nothing.
            while (x < x2) {
                int pixely = y_tmp >> 16;
                // frac is how far below pixely the true line lies, in 1/65536 pixel; the upper
                // pixel gets weight 65536-frac and the lower one frac.
                int frac = y_tmp & 65535;
                // The weight shifted right by 8 is 0..256; multiplied by alpha<<16 it leaves
                // weight*alpha/256 in the top byte, which the mask keeps as the pixel alpha. For
                // alpha 255 and frac 32768 that is 127. The top byte of color is ORed over it, so
                // color should carry RGB only.
                rgbData[0] = ((65536 - frac >> 8) * alpha & -16777216) | color;
                rgbData[1] = ((frac >> 8) * alpha & -16777216) | color;
                // Scan length 1, width 1 and height 2 draw rgbData[0] at (x, pixely) and
                // rgbData[1] just below it, with processAlpha true so both blend with what is
                // already there.
                graphics.drawRGB(rgbData, 0, 1, x, pixely, 1, 2, true);
                y_tmp += dy;
                alpha += alphaStep;
                x++;
            }
        } else {
            //垂直线
            int tmp;
            // Swaps so y increases, mirroring the horizontal branch.
            if (y2 < y1) {
                tmp = x1;
                x1 = x2;
                x2 = tmp;
                tmp = y1;
                y1 = y2;
                y2 = tmp;
                tmp = alpha1;
                alpha1 = alpha2;
                alpha2 = tmp;
            }

            //每次增长的像素点
            int d_x = x2 - x1;
            int d_y = y2 - y1;
            // Step in x per row, in 16.16; since the line is at least as tall as it is wide, |dx|
            // is at most 65536. When both spans are zero, d_y is zero and the loop below is
            // skipped.
            int dx = (d_y != 0) ? (d_x << 16) / d_y : 0;
            int x_tmp = (x1 << 16) + dx;
            int alphaStep = d_y != 0 ? ((alpha2 - alpha1) << 16) / d_y : 0;
            int alpha = alpha1 << 16;
            int[] rgbData = Sprite.rgbBuffer;
            int y = y1;
            while (y < y2) {
                int pixelx = x_tmp >> 16;
                int frac = x_tmp & 65535;
                // Same coverage formula as the horizontal branch, with the left pixel weighted by
                // 65536-frac and the right pixel by frac.
                rgbData[0] = ((65536 - frac >> 8) * alpha & -16777216) | color;
                rgbData[1] = ((frac >> 8) * alpha & -16777216) | color;
                // Scan length 2, width 2 and height 1 put the pair side by side at (pixelx, y) and
                // (pixelx+1, y).
                graphics.drawRGB(rgbData, 0, 2, pixelx, y, 2, 1, true);
                x_tmp += dx;
                alpha += alphaStep;
                y++;
            }
        }
    }

    // 过场动画数量
    private static int cinematicCount;
    /**
     * Little-endian ids read from the script header, one per cinematic.
     */
    private static short[] cinematicIds;
    /**
     * Number of events in each cinematic; their sum is scriptCount.
     */
    private static byte[] cinematicLengths;

    private static int scriptCount;
    /**
     * Byte offset of each event in cinematicData, plus a final entry holding the end of the last
     * event, so eventOffsets[id + 1] is valid for every event.
     */
    private static short[] eventOffsets;

    /**
     * Keeps the array passed to loadCinematics; initCinematicEvent reads event parameters from it.
     */
    private static byte[] cinematicData;

    /**
     * This and the following per-event arrays are indexed by the global event number that
     * loadCinematics assigns, and all have scriptCount entries.
     */
    private static boolean[] eventActive2;
    private static int[] eventTarget;

    private static byte[] eventType;
    private static byte[] eventFlags;
    /**
     * Set to -1 whenever an event is started.
     */
    private static int[] eventStart;
    /**
     * Offset of the first sequence of an event, written by initCinematicEvent.
     */
    private static int[] eventEnd;

    /**
     * initCinematicEvent stores here the offset where the following event begins.
     */
    private static int[] eventDuration;
    private static int[] deltaX;
    private static int[] deltaY;
    /**
     * Actor looked up for a type 2 event.
     */
    private static Actor[] eventActors;
    private static Actor[] eventSecondaryActors;

    /**
     * Cleared at the end of loadCinematics.
     */
    private static boolean needLoadCinematics;

    private static int last_sound_type;
    /**
     * Time of the last channel-1 request that got past the repeat filter.
     */
    private static long last_sound_time;
    private static int last_sound_id;
    /**
     * Time of the last call that reached Animation.playSound; while currentSoundId is 8 it blocks
     * all requests for 39000 ms.
     */
    private static long lastTime;
    /**
     * Id of the most recent request that passed the first gate, or -1 after stopSound.
     */
    private static int currentSoundId;

    private static int dialogCursor;
    private static String dialogText;
    private static short[] dialogWidths;
    private static int dialogDelay;

    /**
     * Resets the font sprite to palette 0 before drawing so an earlier palette change does not
     * carry over, then draws on GameCanvas.screenGraphics at (x, y) with the given anchor.
     */
    private void drawShopItemText(int font, int length, String text, int x, int y, int anchor) {
        Sprite tmp = sprites[font];
        tmp.setPalette(0);
        tmp = sprites[font];
        tmp.drawText(GameCanvas.screenGraphics, text, x, y, anchor, true);
    }

    /**
     * Draws dialogText with sprites[1] on palette 0, wrapped by dialogWidths and placed at (x2,
     * y2); dialogCursor and dialogDelay are passed through, so the sprite decides how much of the
     * text shows.
     */
    private static void drawDialogText(int x1, int y1, int x2, int y2, int align) {
        Sprite tmp = sprites[1];
        tmp.setPalette(0);
        tmp = sprites[1];
        tmp.drawWrappedText(GameCanvas.screenGraphics, dialogText, dialogWidths, x2, y2, dialogCursor, dialogDelay, align, -1);
    }

    // 在循环滚动的图层缓冲上画三像素粗的线，越过接缝的部分分段绘制
    static void drawLayerLine(int x1, int y1, int x2, int y2, int flags, int color) {
        // Draws into the first layer buffer, which is addressed modulo its own size in both
        // directions.
        Graphics graphics = Animation.layerGraphics[0][0];
        Image image = Animation.layerImages[0][0];
        int width = image.getWidth();
        int height = image.getHeight();
        // Rounds the value toward zero to a multiple of 16, so 37 gives 2 << 4 = 32; the y origin
        // is snapped the same way.
        int originX = Animation.layerState[0][12] / 16 << 4;
        int originY = Animation.getScrollY(0) / 16 << 4;
        // Endpoints are 24.8 fixed point, so >> 8 gives pixels, which are then taken relative to
        // the snapped origin.
        int startX = (x1 >> 8) - originX;
        int startY = (y1 >> 8) - originY;
        // Where the origin falls inside the buffer; with width 256 and originX 320 this is 64.
        int offsetX = originX % width;
        int offsetY = originY % height;
        int sx = startX + offsetX;
        int sy = startY + offsetY;
        // Only the span is converted, so ex - sx equals the pixel distance between the endpoints.
        int ex = sx + (x2 - x1 >> 8);
        int ey = sy + (y2 - y1 >> 8);
        graphics.setColor(color);
        // The first pass is clipped to the block from (offsetX, offsetY) to the right and bottom
        // edges of the buffer.
        graphics.setClip(offsetX, offsetY, width - offsetX, height - offsetY);
        // Three lines shifted right by 0, 1, 2 and down by 0, 0, 1 give the stroke its thickness.
        for (int i = 0; i < 3; i++) {
            graphics.drawLine(sx + i, sy + i / 2, ex + i, ey + i / 2);
        }
        // If either endpoint reaches past width - offsetX, the stroke is drawn again one buffer
        // width to the left, clipped to the strip left of offsetX.
        if (sx > width - offsetX || ex > width - offsetX) {
            graphics.setClip(0, offsetY, offsetX, height - offsetY);
            for (int i = 0; i < 3; i++) {
                graphics.drawLine(sx + i - width, sy + i / 2, ex + i - width, ey + i / 2);
            }
            // When the stroke also passes the bottom test, the part beyond both edges is drawn
            // shifted by width and height into the top-left corner block.
            if (sy > height - offsetY || ey > height - offsetY) {
                graphics.setClip(0, 0, offsetX, offsetY);
                for (int i = 0; i < 3; i++) {
                    graphics.drawLine(sx + i - width, sy + i / 2 - height, ex + i - width, ey + i / 2 - height);
                }
            }
        }
        // Bottom edge on its own: the stroke is redrawn shifted up by height, clipped to the strip
        // above offsetY.
        if (sy > height - offsetY || ey > height - offsetY) {
            graphics.setClip(offsetX, 0, width - offsetX, offsetY);
            for (int i = 0; i < 3; i++) {
                graphics.drawLine(sx + i, sy + i / 2 - height, ex + i, ey + i / 2 - height);
            }
        }
        // Restores the full clip so later drawing on this Graphics is not confined to the last
        // strip.
        graphics.setClip(0, 0, width, height);
    }

    // 渐变线段直接写入像素数组
    private static void drawGradientLineToBuffer(int[] pixels, int width, int x1, int y1, int x2, int y2, int color, int alpha1, int alpha2) {
        // Uses the same fixed-point stepping and coverage formula as drawGradientLine, but stores
        // the two coverage pixels into the pixels array instead of calling drawRGB.
        int spanX = x2 - x1;
        int spanY = y2 - y1;
        if (((spanX < 0) ? -spanX : spanX) > ((spanY < 0) ? -spanY : spanY)) {
            //水平线
            if (x2 < x1) {
                int tmp = x1;
                x1 = x2;
                x2 = tmp;
                tmp = y1;
                y1 = y2;
                y2 = tmp;
                tmp = alpha1;
                alpha1 = alpha2;
                alpha2 = tmp;
            }
            int d_x = x2 - x1;
            int d_y = y2 - y1;
            int dy = (d_x != 0) ? (d_y << 16) / d_x : 0;
            int y_tmp = (y1 << 16) + dy;
            int alphaStep = d_x != 0 ? ((alpha2 - alpha1) << 16) / d_x : 0;
            int[] rgbData = Sprite.rgbBuffer;
            int alpha = alpha1 << 16;
            // Each column produces an upper and a lower coverage pixel, the same pair
            // drawGradientLine draws.
            for (int x = x1; x < x2; x++) {
                int pixely = y_tmp >> 16;
                int frac = y_tmp & 65535;
                rgbData[0] = ((65536 - frac >> 8) * alpha & -16777216) | color;
                rgbData[1] = ((frac >> 8) * alpha & -16777216) | color;
                if (width * pixely + x < pixels.length) {
                    pixels[width * pixely + x] = rgbData[0];
                }
                if (width * (pixely + 1) + x < pixels.length) {
                    pixels[width * (pixely + 1) + x] = rgbData[1];
                }
                y_tmp += dy;
                alpha += alphaStep;
            }
        } else {
            //垂直线
            if (y2 < y1) {
                int tmp = x1;
                x1 = x2;
                x2 = tmp;
                tmp = y1;
                y1 = y2;
                y2 = tmp;
                tmp = alpha1;
                alpha1 = alpha2;
                alpha2 = tmp;
            }
            int d_x = x2 - x1;
            int d_y = y2 - y1;
            int dx = (d_y != 0) ? (d_x << 16) / d_y : 0;
            int x_tmp = (x1 << 16) + dx;
            int alphaStep = d_y != 0 ? ((alpha2 - alpha1) << 16) / d_y : 0;
            int alpha = alpha1 << 16;
            int[] rgbData = Sprite.rgbBuffer;
            // Each row produces a left and a right coverage pixel, as in the vertical branch of
            // drawGradientLine.
            for (int y = y1; y < y2; y++) {
                int pixelx = x_tmp >> 16;
                int frac = x_tmp & 65535;
                rgbData[0] = ((65536 - frac >> 8) * alpha & -16777216) | color;
                rgbData[1] = ((frac >> 8) * alpha & -16777216) | color;
                if (width * y + pixelx < pixels.length) {
                    pixels[width * y + pixelx] = rgbData[0];
                }
                if (width * y + pixelx + 1 < pixels.length) {
                    pixels[width * y + pixelx + 1] = rgbData[1];
                }
                x_tmp += dx;
                alpha += alphaStep;
            }
        }
    }

    /**
     * Settings bytes: index 1 holds the sound flag and index 3 the vibration flag; the array must
     * be allocated before any setter or getter here runs.
     */
    private static byte[] saveData;

    private static void setSoundEnabled(boolean soundEnabled) {
        saveData[1] = (byte) (soundEnabled ? 1 : 0);
    }

    /**
     * Only the value 1 counts as enabled; any other byte, including 0, reads as off.
     */
    private static boolean isSoundEnabled() {
        if (saveData[1] == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Plain entry point, with the channel-1 repeat filter left on.
     */
    static void playSound(int channel, int id, boolean repeat) {
        playSoundEffect(channel, id, repeat, false);
    }

    /**
     * Requests pass through gates in order: a global block after sound 8, a channel remap, a
     * repeat filter on channel 1, and finally the enable flag; only the last gate depends on
     * saveData.
     */
    static void playSoundEffect(int channel, int id, boolean repeat, boolean withOutFilter) {
        // While 8 is the current sound, every request is dropped until 39000 ms have passed since
        // lastTime; stopSound lifts this by resetting currentSoundId.
        if (currentSoundId == 8) {
            if (System.currentTimeMillis() - lastTime < 39000l) {
                return;
            }
        }
        // Recorded before the enable check, so the id 8 block can start even with sound off;
        // lastTime then keeps its earlier value.
        currentSoundId = id;
        // In states 12 and 19, channel-1 requests move to channel 2 except for id 13, so the
        // repeat filter below no longer applies to them.
        if (channel == 1 && id != 13 && (currentState == 12 || currentState == 19)) {
            channel = 2;
        }

        if (channel == 1) {
            // For ids 10, 11, 28, 30, 32 and 36, a repeat of the same id on channel 1 within 800
            // ms is dropped unless withOutFilter is true. Example: id 36 at 1000 ms plays, at 1500
            // ms it is dropped without updating the time, and at 1900 ms it plays again.
            if (id == last_sound_id &&
                    withOutFilter == false &&
                    (id == 10 ||
                            id == 11 ||
                            id == 28 ||
                            id == 30 ||
                            id == 32 ||
                            id == 36))
            {
                {
                    if (System.currentTimeMillis() - last_sound_time < 800) {
                        return;
                    }
                }
            }
            // Updated for every channel-1 request that gets past the filter, whether or not sound
            // is enabled.
            last_sound_id = id;
            last_sound_time = System.currentTimeMillis();
        }

        try {
            // Channel 0 records the id of its latest request in last_sound_type.
            if (channel == 0) {
                if (repeat == false && id == 7 && last_sound_type != 7) {
                    last_sound_type = 7;
                } else {
                    last_sound_type = id;
                }
            }
            if (isSoundEnabled()) {
                lastTime = System.currentTimeMillis();
                // repeat true is passed as 0 and false as 1, along with the fixed arguments 100
                // and 0.
                Animation.playSound(channel, id, (repeat == true ? 0 : 1), 100, 0);
            }
        } catch (Exception e) {
            // On failure, calls Animation.loadSound for the same id, ignoring any error it raises,
            // then logs; the request itself is not retried.
            try {
                Animation.loadSound("/3", id, true);
            } catch (Exception ex) {
            }
            System.out.println("startSound: Exception");
            e.printStackTrace();
        }
    }


    /**
     * Does nothing when sound is disabled, so currentSoundId then keeps its value and the id 8
     * block stays in force.
     */
    static void stopSound(int channel) {
        if (isSoundEnabled()) {
            currentSoundId = -1;
            Animation.stopSound(channel);
        }
    }

    /**
     * Channel 1, id 36, so subject to the 800 ms repeat filter.
     */
    private static void playMenuSound() {
        playSound(1, 36, false);
    }

    /**
     * Goes to channel 2, so the channel-1 repeat filter does not apply even though 28 is on its
     * list.
     */
    private static void playGameSound() {
        playSound(2, 28, false);
    }

    /**
     * Channel 1, but 38 is not on the repeat list, so only the id 8 block and the state remap
     * affect it.
     */
    private static void playIntroSound() {
        playSound(1, 38, false);
    }

    /**
     * Duration is fixed at 300 ms; the log line prints even when vibration is off, and any
     * exception from GameCanvas.vibrate is caught and logged.
     */
    static void startVibration(int weight) {
        try {
            StringBuffer stringbuffer = new StringBuffer("startVibration: duration = ");
            stringbuffer.append(300);
            System.out.println(stringbuffer.toString());
            if (isVibrationEnabled()) {
                GameCanvas.vibrate(300);
            }
        } catch (Exception e) {
            System.out.println("startVibration: Exception");
            e.printStackTrace();
        }
    }

    /**
     * Stores 1 or 0 at index 3, the byte isVibrationEnabled reads.
     */
    private static void setVibrationEnabled(boolean flag) {
        saveData[3] = (byte) (flag ? 1 : 0);

    }

    private static boolean isVibrationEnabled() {
        if (saveData[3] == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Parses the whole script blob once: a count byte, then for each cinematic a little-endian
     * short id and an event-count byte, then every event in order. Events are walked only to
     * record their start offsets, types and flags, and all per-event arrays are sized by the total
     * event count.
     */
    private static void loadCinematics(byte[] data) {
        System.out.println("Init cinematics...");
        scriptCount = 0;
        // Offsets are shorts, so the blob must stay under 32768 bytes; truncated data throws
        // ArrayIndexOutOfBoundsException.
        short pos = 1;
        // Masked so the count reads as 0..255 instead of a signed byte.
        cinematicCount = data[0] & 0xFF;
        cinematicIds = new short[cinematicCount];
        cinematicLengths = new byte[cinematicCount];

        for (int i = 0; i < cinematicCount; i++) {
            // Low byte first: the bytes 0x34, 0x12 give 0x1234.
            cinematicIds[i] = (short) (((data[pos + 1] & 0xFF) << 8) | (data[pos] & 0xFF));
            pos += 2;

            cinematicLengths[i] = data[pos];
            pos++;

            scriptCount += cinematicLengths[i];
        }
        // One extra slot for the end offset written after the loop.
        eventOffsets = new short[scriptCount + 1];
        eventActive2 = new boolean[scriptCount];
        eventTarget = new int[scriptCount];
        eventType = new byte[scriptCount];
        eventFlags = new byte[scriptCount];
        eventStart = new int[scriptCount];
        eventEnd = new int[scriptCount];
        eventDuration = new int[scriptCount];
        deltaX = new int[scriptCount];
        deltaY = new int[scriptCount];
        eventActors = new Actor[scriptCount];
        eventSecondaryActors = new Actor[scriptCount];

        // Stores a reference to data, so later changes to that array show up in cinematicData.
        cinematicData = data;

        int events = 0;

        for (int i = 0; i < cinematicCount; i++) {
            for (int j = 0; j < cinematicLengths[i]; j++) {
                // Events are numbered globally across cinematics in file order, so the second
                // cinematic's first event follows the first cinematic's last.
                eventOffsets[events] = pos;

                final byte type = data[pos];
                eventType[events] = type;
                byte flags = data[pos + 1];
                eventFlags[events] = flags;

                // The event header is the type and flags bytes; types 2 and 3 carry one extra
                // short before the sequence count.
                short tmp = (short) (pos + 2);
                if (type == 2 || type == 3) {
                    tmp += 2;
                }

                // Number of sequences in the event, little-endian.
                short count = (short) (((data[tmp + 1] & 0xFF) << 8) | (data[tmp] & 0xFF));
                pos = (short) (tmp + 2);
                // 动画序列
                for (int k = 0; k < count; k++) {
                    // Each sequence starts with two bytes this walk does not read, then a byte
                    // giving its command count.
                    pos = (short) (pos + 2);
                    final byte length = data[pos];
                    pos++;
                    for (int l = 0; l < length; l++) {
                        final short i2 = pos;
                        pos++;
                        // 按指令号跳过参数字节
                        switch (data[i2] & 255) {
                            case 11:
                                pos += 4;
                                break;
                            case 12:
                                pos += 4;
                                break;
                            case 13:
                                pos += 5;
                                break;
                            case 14:
                                pos += 6;
                                break;
                            case 21:
                                pos += 4;
                                break;
                            case 22:
                                pos += 2;
                                break;
                            case 23:
                                pos += 4;
                                break;
                            case 24:
                                pos += 4;
                                break;
                            case 25:
                                pos += 6;
                                break;
                            case 31:
                                pos += 4;
                                break;
                            case 32:
                                pos += 2;
                                break;
                            case 34:
                                pos += 4;
                                break;
                            case 35:
                                pos += 6;
                                break;
                            case 36:
                                pos += 8;
                                break;
                            case 37:
                                pos += 2;
                                break;
                            case 38:
                                pos += 4;
                                break;
                            case 39:
                                pos += 6;
                                break;
                            case 41:
                                pos += 4;
                                break;
                            case 42:
                                pos += 1;
                                break;
                            case 43:
                                pos += 4;
                                break;
                            case 44:
                                pos += 4;
                                break;
                            case 50:
                                pos += 4;
                                break;
                            case 51:
                                pos += 4;
                                break;
                            case 52:
                                pos += 4;
                                break;
                            case 53:
                                pos += 2;
                                break;
                            case 54:
                                pos += 2;
                                break;
                            case 55:
                                pos += 10;
                                break;
                            case 56:
                                pos += 4;
                                break;
                            case 57:
                                pos += 8;
                                break;
                            case 58:
                                pos += 4;
                                break;
                            case 59:
                                pos += 8;
                                break;
                            case 60:
                                pos += 8;
                                break;
                            case 61:
                                pos += 6;
                                break;
                            case 62:
                                pos += 2;
                                break;
                            case 63:
                                pos += 14;
                                break;
                            case 64:
                                pos += 8;
                                break;
                            case 65:
                                pos += 4;
                                break;
                            case 66:
                                pos += 2;
                                break;
                            case 67:
                                pos += 8;
                                break;
                            case 68:
                                pos += 4;
                                break;
                            case 69:
                                pos += 2;
                                break;
                            case 70:
                                pos += 6;
                                break;
                            case 71:
                                pos += 4;
                                break;
                            case 72:
                                pos += 4;
                                break;
                            case 73:
                                pos += 4;
                                break;
                            case 74:
                                pos += 2;
                                break;
                            case 75:
                                pos += 2;
                                break;
                            case 76:
                                pos += 6;
                                break;
                            case 77:
                                pos += 4;
                                break;
                            case 78:
                                pos += 12;
                                break;
                            case 79:
                                pos += 4;
                                break;
                            case 80:
                                pos += 8;
                                break;
                            case 81:
                                pos += 8;
                                break;
                            case 82:
                                pos += 8;
                                break;
                            case 83:
                                pos += 4;
                                break;
                            case 84:
                                pos += 4;
                                break;
                            case 85:
                                pos += 2;
                                break;
                            case 86:
                                pos += 2;
                                break;
                            case 87:
                                pos += 4;
                                break;
                            case 88:
                                pos += 4;
                                break;
                            case 89:
                                pos += 2;
                                break;
                            case 90:
                                pos += 4;
                                break;
                            case 91:
                                pos += 2;
                                break;
                            case 92:
                                pos += 2;
                                break;
                            case 93:
                                pos += 4;
                                break;
                            case 94:
                                pos += 4;
                                break;
                            case 95:
                                pos += 6;
                                break;
                            case 96:
                                pos += 2;
                                break;
                            case 97:
                                pos += 6;
                                break;
                            case 98:
                                pos += 2;
                                break;
                            case 99:
                                pos += 8;
                                break;
                            case 100:
                                pos += 6;
                                break;
                            case 101:
                                pos += 4;
                                break;
                            case 102:
                                pos += 0;
                                break;
                            case 103:
                                pos += 8;
                                break;
                            case 104:
                                pos += 10;
                                break;
                            case 105:
                                pos += 0;
                                break;
                            case 106:
                                pos += 10;
                                break;
                            case 107:
                                pos += 6;
                                break;
                            case 108:
                                pos += 6;
                                break;
                            case 109:
                                pos += 0;
                                break;
                            case 110:
                                pos += 4;
                                break;
                            case 111:
                                pos += 2;
                                break;
                            case 112:
                                pos += 14;
                                break;
                            case 113:
                                pos += 44;
                                break;
                            case 114:
                                pos += 16;
                                break;
                            case 115:
                                pos += 8;
                                break;
                            case 116:
                                pos += 0;
                                break;
                            case 117:
                                pos += 0;
                                break;
                            case 118:
                                pos += 0;
                                break;
                            case 119:
                                pos += 0;
                                break;
                            case 120:
                                pos += 2;
                                break;
                            case 121:
                                pos += 0;
                                break;
                            case 122:
                                pos += 10;
                                break;
                            case 123:
                                pos += 2;
                                break;
                            case 125:
                                pos += 2;
                                break;
                            case 126:
                                pos += 0;
                                break;
                            case 127:
                                pos += 2;
                                break;
                            case 128:
                                pos += 0;
                                break;
                            case 129:
                                pos += 2;
                                break;
                            case 130:
                                pos += 8;
                                break;
                            case 131:
                                pos += 6;
                                break;
                            case 132:
                                pos += 10;
                                break;
                            case 133:
                                pos += 2;
                                break;
                            case 134:
                                pos += 2;
                                break;
                            case 135:
                                pos += 2;
                                break;
                            case 136:
                                pos += 2;
                                break;
                            case 137:
                                pos += 2;
                                break;
                            case 138:
                                pos += 0;
                                break;
                            case 139:
                                pos += 2;
                                break;
                            case 140:
                                pos += 0;
                                break;
                            case 141:
                                pos += 0;
                                break;
                            case 142:
                                pos += 2;
                                break;
                            default:
                                break;
                        }
                    }
                }
                events++;
            }
        }
        // End sentinel, so initCinematicEvent can read eventOffsets[id + 1] for the last event
        // too.
        eventOffsets[scriptCount] = pos;
        needLoadCinematics = false;
    }

    /**
     * Resets event id to its starting values and performs its one-time start action;
     * loadCinematics must have run first, and releaseSlot(id) runs before any field is written.
     */
    private static void initCinematicEvent(int id, boolean waitForPrevious) {
        releaseSlot(id);

        eventActive2[id] = true;
        eventTarget[id] = -1;
        eventStart[id] = -1;
        // Holds the offset where the next event starts, taken from eventOffsets.
        eventDuration[id] = eventOffsets[id + 1];
        deltaX[id] = 0;
        deltaY[id] = 0;

        int pos = eventOffsets[id];
        // Skips the type and flags bytes.
        int a = pos + 2; // skip byte+byte

        switch (eventType[id]) {
            case 3:
                // Type 3 reads a little-endian target id and queues an int array holding 2, the
                // event id and, in its last slot, the target id for Actor to handle.
                final short targetId = (short) (((cinematicData[a + 1] & 0xFF) << 8) | (cinematicData[a] & 0xFF));
                a += 2;
                final int[] a1 = {2, id, 0, 0, 0, targetId};
                Actor.queueEvent(a1);

                break;
            case 2:
                // Type 2 looks up an actor by id; if none is found the event still starts, and
                // eventActors[id] is not written.
                final short actorId = (short) (((cinematicData[a + 1] & 0xFF) << 8) | (cinematicData[a] & 0xFF));
                a += 2;
                final Actor actor = Actor.findById(actorId);

                if (actor != null) {
                    eventActors[id] = actor;

                    // Actors in states 0 to 3 and 5 to 7 are switched to state 22; actors in any
                    // other state keep theirs.
                    switch (actor.state) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                        case 6:
                        case 7:
                            actor.setState(22, -1);
                            break;
                    }
                }

                break;
        }

        // Types without the extra short land at pos + 4 here as well, just past the sequence
        // count, matching the layout loadCinematics walked.
        a += 2; // skip scriptLen(short)

        // 动画起点
        eventEnd[id] = a;
        // Bit 1 (value 2) of the flags follows waitForPrevious and the other bits are kept: flags
        // 0x05 become 0x07 when it is set and stay 0x05 when it is cleared.
        if (waitForPrevious) {
            eventFlags[id] = (byte) (eventFlags[id] | 1 << 1);
        } else {
            eventFlags[id] = (byte) (eventFlags[id] & ~(1 << 1));
        }
    }

}
