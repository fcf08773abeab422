/*
 * A sprite sheet: frames (size, draw offset, colour index), animations made of frames with
 * durations, and palettes of colours. A frame draws as a plain rectangle of its size in its
 * colour of the selected palette (there is no frame art); the rectangles are built as images per
 * palette and frame, and sheets given a slot group keep them in that group's shared ring of
 * slots. The sheet also serves as a font: it measures, wraps and draws text with MIDP's own Font,
 * in the text colour of the selected palette. An entry (load; src/build/PackGen.java writes them),
 * big-endian: short frame count, per frame short width, height, offset x, offset y and a byte
 * colour index (0x80 | n: bands from the palette's last colour at the edge in to colour n at the centre); short animation count, per animation a short step count and per step short frame
 * and short milliseconds; byte palette count, byte colour count, each palette's ARGB colours (ints),
 * one ARGB text colour per palette; byte font style, byte font size, byte line spacing.
 */

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {

    /** Width and height of the text last measured by measureText. */
    static int textWidth;
    static int textHeight;

    /** Two scratch pixels for callers that blend a line into a pixel array. */
    static int[] blendPixels = new int[2];

    /**
     * Slot groups of built frame images: a key is palette << 10 | frame, the ref the sheet that
     * holds the image. A sheet put in a group takes the group's slots in turn; a slot taken again
     * makes its former holder drop that image (clearSlot).
     */
    static short[][] slotKeys;
    static SpriteSheet[][] slotRefs;
    private static int[] slotNext;

    /** Palette colours (ARGB), one row per palette; a frame's colour index picks its colour. */
    int[][] pixelRows;
    /** Text colours (ARGB), one per palette. */
    int[] palette;

    private short[] frameWidths;
    private short[] frameHeights;
    private short[] frameOffsetsX;
    private short[] frameOffsetsY;
    private byte[] frameColors;
    private short[][] animFrames;
    private short[][] animDurations;

    private Image[][] images;
    private int currentPalette;
    private int slotGroup = -1;

    /** Parts loaded with setEntry, and the one setSkin selects for the frame sizes. */
    private SpriteSheet[] entries;
    private int skin;

    private Font font;
    private int lineSpacing;

    SpriteSheet() {
    }

    /**
     * Reads the sheet from data, starting at offset.
     */
    void load(byte[] data, int offset) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
            int count = in.readShort();
            frameWidths = new short[count];
            frameHeights = new short[count];
            frameOffsetsX = new short[count];
            frameOffsetsY = new short[count];
            frameColors = new byte[count];
            for (int i = 0; i < count; i++) {
                frameWidths[i] = in.readShort();
                frameHeights[i] = in.readShort();
                frameOffsetsX[i] = in.readShort();
                frameOffsetsY[i] = in.readShort();
                frameColors[i] = in.readByte();
            }
            count = in.readShort();
            animFrames = new short[count][];
            animDurations = new short[count][];
            for (int i = 0; i < count; i++) {
                int steps = in.readShort();
                animFrames[i] = new short[steps];
                animDurations[i] = new short[steps];
                for (int j = 0; j < steps; j++) {
                    animFrames[i][j] = in.readShort();
                    animDurations[i][j] = in.readShort();
                }
            }
            int palettes = in.readUnsignedByte();
            int colors = in.readUnsignedByte();
            pixelRows = new int[palettes][colors];
            for (int p = 0; p < palettes; p++) {
                for (int c = 0; c < colors; c++) {
                    pixelRows[p][c] = in.readInt();
                }
            }
            palette = new int[palettes];
            for (int p = 0; p < palettes; p++) {
                palette[p] = in.readInt();
            }
            int style = in.readUnsignedByte();
            int size = in.readUnsignedByte();
            font = Font.getFont(Font.FACE_SYSTEM, style, size);
            lineSpacing = in.readUnsignedByte();
            images = new Image[palettes][frameWidths.length];
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Loads part index of the sheet (a sheet of its own, same format as load); once setSkin has
     * picked a loaded part, frames and animations come from that part.
     */
    void setEntry(int index, byte[] data) {
        if (entries == null || entries.length <= index) {
            SpriteSheet[] grown = new SpriteSheet[index + 1];
            if (entries != null) {
                System.arraycopy(entries, 0, grown, 0, entries.length);
            }
            entries = grown;
        }
        entries[index] = new SpriteSheet();
        entries[index].load(data, 0);
    }

    void setSkin(int index) {
        skin = index;
    }

    /** The sheet whose frames are drawn: the selected part once it is loaded, else this one. */
    private SpriteSheet part() {
        if (entries != null && skin < entries.length && entries[skin] != null) {
            return entries[skin];
        }
        return this;
    }

    /**
     * Sets the text colours from a table of 12-bit colours (0xRGB), one per palette.
     */
    void setColors(short[] table) {
        palette = new int[table.length];
        for (int i = 0; i < table.length; i++) {
            int c = table[i];
            palette[i] = 0xFF000000 | (c >> 8 & 0xF) * 0x110000 | (c >> 4 & 0xF) * 0x1100 | (c & 0xF) * 0x11;
        }
    }

    /** Sets the alpha of every colour of palette p. */
    void setOffsetX(int p, int alpha) {
        for (int i = 0; i < pixelRows[p].length; i++) {
            pixelRows[p][i] = alpha << 24 | pixelRows[p][i] & 0xFFFFFF;
        }
    }

    /** Inverts the red, green and blue of every colour of palette p. */
    void setFlip(int p) {
        for (int i = 0; i < pixelRows[p].length; i++) {
            pixelRows[p][i] ^= 0xFFFFFF;
        }
    }

    /**
     * Builds the images of palette p for frames first to last (-1: to the last frame).
     */
    void setFrame(int p, int first, int last, int unused) {
        if (last < 0) {
            last = frameWidths.length - 1;
        }
        for (int f = first; f <= last; f++) {
            if (images[p][f] == null) {
                buildImage(p, f);
            }
        }
    }

    /** Puts the sheet's images into slot group group, built when first drawn. */
    void setSlotGroup(int group) {
        slotGroup = group;
    }

    /** Drops the palette colours once the images are built. */
    void applyPalette() {
        pixelRows = null;
    }

    /** Builds the image of frame f in the selected palette now. */
    void prepareFrame(int f) {
        SpriteSheet s = part();
        if (s.images[currentPalette][f] == null) {
            s.buildImage(currentPalette, f);
        }
    }

    /** Drops the image of frame f of palette p (its slot was taken by another image). */
    void clearSlot(int p, int f) {
        if (images != null) {
            images[p][f] = null;
        }
    }

    /** Frees the sheet: its images and its slots. */
    void release() {
        if (slotGroup >= 0) {
            for (int i = 0; i < slotRefs[slotGroup].length; i++) {
                if (slotRefs[slotGroup][i] == this) {
                    slotRefs[slotGroup][i] = null;
                    slotKeys[slotGroup][i] = -1;
                }
            }
        }
        images = null;
        pixelRows = null;
        entries = null;
    }

    private void buildImage(int p, int f) {
        int w = frameWidths[f];
        int h = frameHeights[f];
        int[] rgb = new int[w * h];
        int first = frameColors[f] & 0x7F;
        int bands = frameColors[f] < 0 ? pixelRows[p].length - first : 1;
        for (int i = 0; i < rgb.length; i++) {
            // Bands: the palette's last colour at the edge, each band inside it the colour before.
            int x = i % w;
            int y = i / w;
            int depth = Math.min(Math.min(x, w - 1 - x), Math.min(y, h - 1 - y)) * bands / ((Math.min(w, h) + 1) / 2);
            rgb[i] = pixelRows[p][first + bands - 1 - Math.min(depth, bands - 1)];
        }
        images[p][f] = Image.createRGBImage(rgb, w, h, true);
        if (slotGroup >= 0) {
            int slot = slotNext[slotGroup];
            short key = slotKeys[slotGroup][slot];
            if (slotRefs[slotGroup][slot] != null) {
                slotRefs[slotGroup][slot].clearSlot(key >> 10, key & 0x3FF);
            }
            slotKeys[slotGroup][slot] = (short) (p << 10 | f);
            slotRefs[slotGroup][slot] = this;
            slotNext[slotGroup] = (slot + 1) % slotKeys[slotGroup].length;
        }
    }

    static void allocSlots(int groups) {
        slotKeys = new short[groups][];
        slotRefs = new SpriteSheet[groups][];
        slotNext = new int[groups];
    }

    static void setSlotLength(int group, int length) {
        slotKeys[group] = new short[length];
        for (int i = 0; i < length; i++) {
            slotKeys[group][i] = -1;
        }
        slotRefs[group] = new SpriteSheet[length];
        slotNext[group] = 0;
    }

    /** Selects the palette that frames and text are drawn in. */
    void setPalette(int p) {
        currentPalette = p;
    }

    int getFrameWidth(int f) {
        return part().frameWidths[f];
    }

    int getFrameHeight(int f) {
        return part().frameHeights[f];
    }

    int frameOffsetX(int f) {
        return part().frameOffsetsX[f];
    }

    int frameOffsetY(int f) {
        return part().frameOffsetsY[f];
    }

    /** Frame of step step of animation anim. */
    int animFrame(int anim, int step) {
        return part().animFrames[anim][step];
    }

    int animLength(int anim) {
        return part().animFrames[anim].length;
    }

    /** Milliseconds that step step of animation anim is shown. */
    int animDuration(int anim, int step) {
        return part().animDurations[anim][step];
    }

    /**
     * Draws frame f with its top-left corner at x + offset x, y + offset y. Flags bit 0 mirrors it
     * across x (it then ends at x - offset x) and bit 1 across y. The last two values are not used.
     */
    void drawFrame(Graphics g, int f, int x, int y, int flags, int unusedA, int unusedB) {
        SpriteSheet s = part();
        if (s.images[currentPalette][f] == null) {
            s.buildImage(currentPalette, f);
        }
        int left = (flags & 1) != 0 ? x - s.frameOffsetsX[f] - s.frameWidths[f] : x + s.frameOffsetsX[f];
        int top = (flags & 2) != 0 ? y - s.frameOffsetsY[f] - s.frameHeights[f] : y + s.frameOffsetsY[f];
        g.drawImage(s.images[currentPalette][f], left, top, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the frame of step step of animation anim, as drawFrame. */
    void drawFrameWithMode(Graphics g, int anim, int step, int x, int y, int flags, int unusedA, int unusedB) {
        drawFrame(g, animFrame(anim, step), x, y, flags, unusedA, unusedB);
    }

    // ---------------------------------------------------------------- font

    int getFontHeight() {
        return font.getHeight();
    }

    int getLineSpacing() {
        return lineSpacing;
    }

    int getAscent() {
        return font.getBaselinePosition();
    }

    int getDescent() {
        return font.getHeight() - font.getBaselinePosition();
    }

    int charWidth(char c) {
        return font.charWidth(c);
    }

    /**
     * Width of characters start to end - 1 of text without its control codes: a backslash and the
     * character after it (a digit selects that palette's text colour, ^ turns bold on or off).
     */
    private int width(String text, int start, int end) {
        int w = 0;
        boolean b = boldBefore(text, start);
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < end) {
                if (text.charAt(++i) == '^') {
                    b = !b;
                }
            } else {
                w += (b ? Font.getFont(font.getFace(), font.getStyle() | Font.STYLE_BOLD, font.getSize()) : font).charWidth(c);
            }
        }
        return w;
    }

    /** Whether the bold codes of text before index leave bold on. */
    private boolean boldBefore(String text, int index) {
        boolean b = false;
        for (int i = 0; i < index; i++) {
            if (text.charAt(i) == '\\' && i + 1 < index && text.charAt(++i) == '^') {
                b = !b;
            }
        }
        return b;
    }

    /**
     * Breaks text into lines no wider than maxWidth, at spaces and at newlines (a word wider than
     * maxWidth keeps a line of its own). Element 0 is the line count n; element k (1 to n) is the
     * index just after the break that ends line k, so line k runs from element k - 1 (0 for the
     * first line) to element k - 1 minus one, and element n is the text length + 1.
     */
    short[] layoutText(String text, int maxWidth) {
        short[] ends = new short[text.length() + 2];
        int lines = 0;
        int start = 0;
        int lastSpace = -1;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c == ' ' || c == '\n') {
                if (width(text, start, i) > maxWidth && lastSpace >= start) {
                    ends[++lines] = (short) (lastSpace + 1);
                    start = lastSpace + 1;
                }
                if (c == '\n') {
                    ends[++lines] = (short) (i + 1);
                    start = i + 1;
                    lastSpace = -1;
                } else {
                    lastSpace = i;
                }
            }
        }
        short[] result = new short[lines + 1];
        System.arraycopy(ends, 1, result, 1, lines);
        result[0] = (short) lines;
        return result;
    }

    /**
     * The text broken into lines no wider than maxWidth, joined by newlines.
     */
    String wrapText(String text, int maxWidth) {
        short[] lines = layoutText(text, maxWidth);
        StringBuffer buffer = new StringBuffer();
        int start = 0;
        for (int k = 1; k <= lines[0]; k++) {
            if (k > 1) {
                buffer.append('\n');
            }
            buffer.append(text.substring(start, lines[k] - 1));
            start = lines[k];
        }
        return buffer.toString();
    }

    /** Lines of text as split at its newlines, in layoutText's form. */
    private short[] splitLines(String text) {
        return layoutText(text, Integer.MAX_VALUE);
    }

    /**
     * Measures text (lines: its layoutText lines, or null to split it at its newlines) into
     * textWidth (the widest line) and textHeight.
     */
    void measureText(String text, short[] lines) {
        if (lines == null) {
            lines = splitLines(text);
        }
        textWidth = 0;
        int start = 0;
        for (int k = 1; k <= lines[0]; k++) {
            int w = width(text, start, lines[k] - 1);
            if (w > textWidth) {
                textWidth = w;
            }
            start = lines[k];
        }
        textHeight = lines[0] * (getFontHeight() + lineSpacing) - lineSpacing;
    }

    /**
     * Draws text (one or more lines split at newlines) at x, y by the Graphics anchor; with codes
     * true its control codes change colour and boldness and are not drawn.
     */
    void drawString(Graphics g, String text, int x, int y, int anchor, boolean codes) {
        drawLines(g, text, splitLines(text), x, y, 0, -1, anchor, codes);
    }

    void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawString(g, text, x, y, anchor, true);
    }

    /**
     * Draws lines first to first + count - 1 (count -1: to the last line) of a layoutText result
     * as a block placed at x, y by the Graphics anchor. The last value is not used.
     */
    void drawWrappedText(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor, int unused) {
        drawLines(g, text, lines, x, y, first, count, anchor, true);
    }

    /**
     * Draws text wrapped to maxWidth into the frame's Graphics, as a column maxWidth wide at the
     * screen's right edge from y 30, beside the screen title and above the list (the awards list's
     * description, revealed by the clip that its caller sets).
     */
    void drawTextLines(String text, int maxWidth) {
        drawString(MathUtil.graphics, wrapText(text, maxWidth), Screen.screenWidth - 3 - (maxWidth >> 1), 30,
                Graphics.HCENTER | Graphics.TOP, true);
    }

    private void drawLines(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor, boolean codes) {
        if (count < 0 || first + count > lines[0]) {
            count = lines[0] - first;
        }
        int step = getFontHeight() + lineSpacing;
        int height = count * step - lineSpacing;
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        }
        int color = palette[currentPalette];
        boolean bold = codes && boldBefore(text, first == 0 ? 0 : lines[first]);
        for (int k = first; k < first + count; k++) {
            int start = k == 0 ? 0 : lines[k];
            int end = lines[k + 1] - 1;
            int lineX = x;
            int w = codes ? width(text, start, end) : font.substringWidth(text, start, end - start);
            if ((anchor & Graphics.RIGHT) != 0) {
                lineX -= w;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                lineX -= w >> 1;
            }
            for (int i = start; i < end; i++) {
                char c = text.charAt(i);
                if (codes && c == '\\' && i + 1 < end) {
                    c = text.charAt(++i);
                    if (c == '^') {
                        bold = !bold;
                    } else if (c >= '0' && c <= '9') {
                        color = palette[c - '0'];
                    }
                    continue;
                }
                Font f = bold ? Font.getFont(font.getFace(), font.getStyle() | Font.STYLE_BOLD, font.getSize()) : font;
                g.setFont(f);
                g.setColor(color);
                g.drawChar(c, lineX, y, Graphics.TOP | Graphics.LEFT);
                lineX += f.charWidth(c);
            }
            y += step;
        }
    }
}
