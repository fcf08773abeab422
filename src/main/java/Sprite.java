/*
 * An animation player on a sprite sheet: it plays one of the sheet's animations at a position,
 * advancing its step by the frame time and looping or stopping as asked, and draws the current
 * frame. Its statics hold the level's tile layers and the viewport (layer size, scroll, tile and
 * flag lookups, drawing the visible cells through a wrap-around buffer image) and the sound
 * player (sounds read from a pack, played on channels). The formats are told where they are read:
 * the tile layer's at buildLayer, the sounds' at loadEntry, a sheet's in SpriteSheet.
 */

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Sprite {

    /** The sheet played from. */
    SpriteSheet sheet;
    int x;
    int y;
    /** Animation played (-1: none), and its current step. */
    int animation = -1;
    int frame;

    private int stepTime;
    private int loopsLeft;
    private boolean finished = true;
    private int transform;
    private int speed;

    Sprite(SpriteSheet sheet, int x, int y) {
        this.sheet = sheet;
        this.x = x;
        this.y = y;
    }

    /**
     * Starts animation anim from its first step; loops -1 repeats it for ever, n plays it n times
     * and then holds its last step (isFinished). Animation -1 shows nothing. The animation it has
     * already goes on as it is (World sets some every frame, as the lock-on's grip, and sets -1
     * first to start one again).
     */
    void setAnimation(int anim, int loops) {
        if (anim == animation && anim >= 0) {
            return;
        }
        animation = anim;
        frame = 0;
        stepTime = 0;
        loopsLeft = loops;
        finished = anim < 0;
    }

    /** Advances the animation by the last frame's time times speed (0 holds it). */
    void update(int speed) {
        if (finished) {
            return;
        }
        stepTime += MathUtil.frameTime * speed;
        while (stepTime >= sheet.animDuration(animation, frame)) {
            stepTime -= sheet.animDuration(animation, frame);
            if (++frame == sheet.animLength(animation)) {
                if (loopsLeft >= 0 && --loopsLeft <= 0) {
                    frame--;
                    finished = true;
                    return;
                }
                frame = 0;
            }
        }
    }

    /** Draws the current step's frame at x, y on MathUtil.graphics. */
    void draw() {
        if (animation >= 0) {
            // A MIDP transform (2 mirrors across x, 1 across y) as drawFrame's flags (1 x, 2 y).
            sheet.drawFrame(MathUtil.graphics, sheet.animFrame(animation, frame), x, y, (transform & 2) >> 1 | (transform & 1) << 1, 0, 0);
        }
    }

    boolean isFinished() {
        return finished;
    }

    /** Jumps to step step of the animation. */
    void setFrame(int step) {
        frame = step;
        stepTime = 0;
    }

    /** Sets the MIDP transform the frames are drawn with (Sprite.TRANS_MIRROR = 2 mirrors them). */
    void setTransform(int transform) {
        this.transform = transform;
    }

    /** Sets the speed that advance uses. */
    void setAnimSpeed(int speed) {
        this.speed = speed;
    }

    /** Advances by the speed set with setAnimSpeed and draws. */
    void advance() {
        update(speed);
        draw();
    }

    // ---------------------------------------------------------------- tile layers and viewport

    private static final int LAYERS = 1;

    /**
     * Per layer: [0], [1] tile width and height, [2], [3] columns and rows, [4], [5] viewport
     * width and height, [6], [7] buffer width and height, [8], [9] first column and row held in
     * the buffer, [10] 1 while the buffer holds them, [12], [13] scroll x and y (the map pixel at
     * the viewport's top-left corner).
     */
    static int[][] layerInfo = new int[LAYERS][14];
    /** Per layer, the wrap-around buffer image of the cells around the viewport and its Graphics. */
    static Image[][] bufferImages = new Image[LAYERS][];
    static Graphics[][] bufferGraphics = new Graphics[LAYERS][];
    private static byte[][] layerTiles = new byte[LAYERS][];
    private static byte[][] layerFlags = new byte[LAYERS][];
    private static SpriteSheet[] layerSheets = new SpriteSheet[LAYERS];

    private static int viewWidth;
    private static int viewHeight;
    private static int tileWidth;
    private static int tileHeight;

    /**
     * Sets the viewport size and the tile size for the layers built after it. The viewport sits
     * at the bottom of the screen.
     */
    static void setViewport(int width, int height, int tileW, int tileH) {
        viewWidth = width;
        viewHeight = height;
        tileWidth = tileW;
        tileHeight = tileH;
    }

    /**
     * Builds a layer: size holds short columns and short rows, tiles and flags one byte per cell
     * (row by row). Its tiles are frames of sheet, tile 255 is empty; flag bit 0 mirrors a tile
     * across x and bit 1 across y. A buffered layer is drawn through a wrap-around buffer image.
     * The layer starts scrolled to x, y; unused is not used.
     */
    static void buildLayer(int layer, byte[] size, byte[] tiles, byte[] flags, SpriteSheet sheet, boolean buffered, int unused, int x, int y) {
        int[] info = layerInfo[layer] = new int[14];
        info[0] = tileWidth;
        info[1] = tileHeight;
        info[2] = (size[0] & 0xFF) << 8 | size[1] & 0xFF;
        info[3] = (size[2] & 0xFF) << 8 | size[3] & 0xFF;
        info[4] = viewWidth;
        info[5] = viewHeight;
        layerTiles[layer] = tiles;
        layerFlags[layer] = flags;
        layerSheets[layer] = sheet;
        if (buffered) {
            info[6] = (viewWidth / tileWidth + 2) * tileWidth;
            info[7] = (viewHeight / tileHeight + 2) * tileHeight;
            bufferImages[layer] = new Image[] { Image.createImage(info[6], info[7]) };
            bufferGraphics[layer] = new Graphics[] { bufferImages[layer][0].getGraphics() };
        }
        setLayerOrigin(layer, x, y);
    }

    static void freeLayer(int layer) {
        layerInfo[layer] = new int[14];
        layerTiles[layer] = null;
        layerFlags[layer] = null;
        layerSheets[layer] = null;
        bufferImages[layer] = null;
        bufferGraphics[layer] = null;
    }

    /** Scrolls the layer to x, y, kept inside the map. */
    static void setLayerOrigin(int layer, int x, int y) {
        int[] info = layerInfo[layer];
        int maxX = info[2] * info[0] - info[4];
        int maxY = info[3] * info[1] - info[5];
        info[12] = Math.max(0, Math.min(maxX, x));
        info[13] = Math.max(0, Math.min(maxY, y));
    }

    /** The layer's scroll y. */
    static int getLayerOffsetY(int layer) {
        return layerInfo[layer][13];
    }

    static int getTile(int layer, int column, int row) {
        return layerTiles[layer][row * layerInfo[layer][2] + column] & 0xFF;
    }

    static int getTileFlags(int layer, int column, int row) {
        return layerFlags[layer][row * layerInfo[layer][2] + column] & 0xFF;
    }

    /**
     * Draws the viewport of the layer on MathUtil.graphics, at the bottom of the screen. A
     * buffered layer first draws the cells that scrolled into its buffer, then copies the buffer.
     */
    static void drawLayer(int layer) {
        int[] info = layerInfo[layer];
        Graphics g = MathUtil.graphics;
        int top = Screen.screenHeight - info[5];
        int firstColumn = info[12] / info[0];
        int firstRow = info[13] / info[1];
        if (bufferImages[layer] == null) {
            g.setClip(0, top, info[4], info[5]);
            for (int c = firstColumn; c * info[0] < info[12] + info[4]; c++) {
                for (int r = firstRow; r * info[1] < info[13] + info[5]; r++) {
                    drawCell(layer, g, c, r, c * info[0] - info[12], r * info[1] - info[13] + top);
                }
            }
            g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            return;
        }
        int columns = info[6] / info[0];
        int rows = info[7] / info[1];
        Graphics buffer = bufferGraphics[layer][0];
        for (int c = firstColumn; c < firstColumn + columns; c++) {
            for (int r = firstRow; r < firstRow + rows; r++) {
                if (info[10] == 0 || c < info[8] || c >= info[8] + columns || r < info[9] || r >= info[9] + rows) {
                    int bx = c * info[0] % info[6];
                    int by = r * info[1] % info[7];
                    buffer.setClip(bx, by, info[0], info[1]);
                    drawCell(layer, buffer, c, r, bx, by);
                }
            }
        }
        buffer.setClip(0, 0, info[6], info[7]);
        info[8] = firstColumn;
        info[9] = firstRow;
        info[10] = 1;
        int sourceX = info[12] % info[6];
        int sourceY = info[13] % info[7];
        int width = Math.min(info[4], info[6] - sourceX);
        int height = Math.min(info[5], info[7] - sourceY);
        Image image = bufferImages[layer][0];
        g.drawRegion(image, sourceX, sourceY, width, height, 0, 0, top, Graphics.TOP | Graphics.LEFT);
        if (width < info[4]) {
            g.drawRegion(image, 0, sourceY, info[4] - width, height, 0, width, top, Graphics.TOP | Graphics.LEFT);
        }
        if (height < info[5]) {
            g.drawRegion(image, sourceX, 0, width, info[5] - height, 0, 0, top + height, Graphics.TOP | Graphics.LEFT);
            if (width < info[4]) {
                g.drawRegion(image, 0, 0, info[4] - width, info[5] - height, 0, width, top + height, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Clears a cell's place at x, y to black and draws its tile there (none outside the map). */
    private static void drawCell(int layer, Graphics g, int column, int row, int x, int y) {
        int[] info = layerInfo[layer];
        g.setColor(0);
        g.fillRect(x, y, info[0], info[1]);
        if (column < info[2] && row < info[3]) {
            int tile = getTile(layer, column, row);
            int flags = getTileFlags(layer, column, row);
            if (tile != 255) {
                layerSheets[layer].drawFrame(g, tile, x + ((flags & 1) != 0 ? info[0] : 0), y + ((flags & 2) != 0 ? info[1] : 0), flags, 0, 0);
            }
        }
    }

    // ---------------------------------------------------------------- sound

    /** The stored sound option (kept in the save data). */
    static int optionId;
    private static int volume = 100;
    private static byte[][] sounds;
    private static Player[] soundPlayers;
    private static Player[] channels = new Player[2];

    /** Restores the stored sound option. */
    static void configure(byte option) {
        optionId = option;
    }

    /** Makes room for count sounds. */
    static void reserveSlots(int count) {
        sounds = new byte[count][];
        soundPlayers = new Player[count];
    }

    /** Sets the volume (percent) that sounds are played at, scaled by each play's own volume. */
    static void setLimit(int percent) {
        volume = percent;
    }

    /**
     * Takes sound index (a MIDI file) from entry index of the pack open in MathUtil (World opens
     * "/0" for it); prepare also makes its player now rather than at its first play. path is not
     * used.
     */
    static void loadEntry(String path, int index, boolean prepare) throws Exception {
        sounds[index] = MathUtil.readEntry(index);
        if (prepare) {
            prepareSound(index);
        }
    }

    private static void prepareSound(int index) throws Exception {
        soundPlayers[index] = Manager.createPlayer(new ByteArrayInputStream(sounds[index]), "audio/midi");
        soundPlayers[index].prefetch();
    }

    /**
     * Plays sound id on channel (stopping what that channel played), loops times (0: for ever),
     * at percent of the volume. The last value is not used.
     */
    static void play(int channel, int id, int loops, int percent, int unused) throws Exception {
        stop(channel);
        if (soundPlayers[id] == null) {
            prepareSound(id);
        }
        Player player = soundPlayers[id];
        player.setLoopCount(loops == 0 ? -1 : loops);
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume * percent / 100);
        }
        player.setMediaTime(0);
        player.start();
        channels[channel] = player;
    }

    static void stop(int channel) {
        if (channels[channel] != null) {
            try {
                channels[channel].stop();
            } catch (MediaException e) {
                // a player that cannot stop is dropped all the same
            }
            channels[channel] = null;
        }
    }

    static void stopAll() {
        for (int i = 0; i < channels.length; i++) {
            stop(i);
        }
    }

    static boolean isPlaying(int channel) {
        return channels[channel] != null && channels[channel].getState() == Player.STARTED;
    }

    /** Closes every sound's player; the sounds stay loaded and get new players when played. */
    static void clearCache() {
        stopAll();
        for (int i = 0; i < soundPlayers.length; i++) {
            if (soundPlayers[i] != null) {
                soundPlayers[i].close();
                soundPlayers[i] = null;
            }
        }
    }
}
