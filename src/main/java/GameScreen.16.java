/*
 * Draws a 240x320 screen's special sequences and runs its small mini-games, all through static
 * fields that persist between calls. renderFinalShot steps an aiming sequence through the stage
 * counter aimStage on each call, and drawControls draws the handcuff screen from slider and meter
 * animations. startQte configures a quick-time event that drawQte then draws; tryEndQte or endQte
 * closes it, and a negative qteType marks that no event is active. startFadeIn, startFadeOut and
 * updateFade form a frame-counted fade whose result is fadeAlpha. drawMinimap composites an
 * animation frame with nearby actors and recolours each pixel by the tile flags underneath it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

    private static String currentResourcePath;
    private static int[]  rowOffsets = {0, 3, 6, 9, 12, 15, 18, 21, 24, 27};
    private static int[]  frameIds = {103, 105, 107, 109, 111, 
            113, 115, 117, 119, 121,
            123, 125, 127, 129, 131,
            133, 135, 137, 139, 141,
            143, 145, 147, 149, 151,
            153, 155, 157, 159, 161 };
    private static byte[] cinematicLengths;
    private static boolean cinematicsNeedLoad;
    public static boolean hudVisible;
    /**
     * Indexed [tileX][tileY], where a tile is 16 pixels on a side (drawMinimap shifts pixel
     * coordinates right by 4); drawMinimap tests bits 0x10, 0x40 and 0x4C.
     */
    public static byte[][] tileFlags;
    /**
     * X of the vertical aim line and Y of the horizontal one in renderFinalShot; at stage 43 they
     * also place the hit marker.
     */
    private static int aimX;
    private static int aimY;
    private static int crosshairX;
    private static int crosshairY;
    /**
     * Stage of the final-shot sequence: below 19 is the fade phase, 19 to 40 the sliding captions,
     * 41 and 42 the aim lines, and 43 the result message.
     */
    private static int aimStage;
    /**
     * Chooses the result message at stage 43; 1 to 4 map to strings 224, 225, 227 and 228, and any
     * other value maps to 226.
     */
    private static int hitType;

    /**
     * Any positive value selects animation 225 instead of 189 in renderFinalShot and
     * captureSnapshot.
     */
    private static int gpsParam;

    /**
     * Working buffers for createFadeImages; both are released once their images are built.
     */
    private static int[] fadePixels;
    
    private static int[] fadeShadowPixels;
    
    /**
     * 20x20 tile of black with alpha 0x1d, drawn over the whole screen during the final-shot fade
     * phase.
     */
    private static Image fadeTile;
    
    /**
     * 20x20 tile of black with the higher alpha 0xbb.
     */
    private static Image bannerImage;
    
    private static Image snapshotImage;
    
    /**
     * ARGB pixels of the animation frame read by captureSnapshot, stored row by row with a stride
     * equal to the frame width.
     */
    private static int[] pixelBuffer;
    
    /**
     * startQte throws unless this is negative, and endQte sets it back to -1. Types 1, 2, 4, 5 and
     * 6 are configured; drawQte draws nothing for 0 and 3.
     */
    private static int qteType = -1;
    
    /**
     * Stays true while the event is in play; tryEndQte closes the event only after this becomes
     * false.
     */
    private static boolean qteRunning;
    
    private static boolean qteSucceeded;
    
    /**
     * drawQte splits the bar at qteBaseX + qteProgress / 2.
     */
    private static int qteProgress;
    
    /**
     * Fixed point with 8 fractional bits, like qteStep, so (qteMax << 8) represents a full bar.
     */
    private static int qteMeter;
    
    /**
     * Bar length in pixels. startQte reads it but never assigns it, so it has to be set before an
     * event starts.
     */
    private static int qteMax;
    
    private static int qteBaseX;
    
    private static int qteY;
    
    private static Animation qteWidget;
    
    /**
     * Meter gain per action in 8.8 fixed point, after startQte scales it by the scaleTable
     * percentage.
     */
    private static int qteStep;
    
    /**
     * Set only for type 5, to 256, which is one whole unit in 8.8.
     */
    private static int qteDecay;
    
    /**
     * Type 1 target zone in bar pixels: centred at three quarters of qteMax and as wide as frame 6
     * of sprites[9].
     */
    private static int qteLeft;
    
    private static int qteRight;
    
    private static int qteKeyIndex;
    
    private static int qteDigitCount;
    
    /**
     * Each entry is a decimal digit of winCine plus 6, stored most significant first.
     */
    private static int[] qteDigits;
    
    private static int qteDigitIndex;
    
    /**
     * Percentages indexed by saveData[5]; startQte multiplies qteStep by the selected value and
     * divides by 100.
     */
    private static int[] scaleTable;
    
    /**
     * Source column offset for each destination column in scalePixels, so it needs at least width
     * entries.
     */
    private static int[] sampleIndexTable;
    
    private static boolean fadeActive;
    
    /**
     * 0 while fading in, 1 while fading out, and -1 when idle after resetFade.
     */
    private static int fadeDirection;
    
    private static int fadeMode;
    
    private static int fadeDuration;
    
    private static int fadeElapsed;
    
    /**
     * Result of updateFade. Its range depends on fadeMode: 0 to 255 for mode 0, 120 for mode 1,
     * 151 for mode 2 and 30 for mode 3.
     */
    private static int fadeAlpha;
    /**
     * Scratch image of 104x104, created on first use and reused by every drawMinimap call.
     */
    private static Image maskImage;
    private static int[] maskPixels;
    
    private static int[] bufferV;
    
    private static int[] bufferW;
    
    private static int[] bufferX;
    
    private static int[] bufferY;
    
    private static int[] bufferZ;
    
    /**
     * While true, renderFinalShot stops advancing aimStage.
     */
    public static boolean confirmed;
    
    public static Sprite[] sprites;
    
    public static int animTick;
    
    public static Actor player;
    
    /**
     * Subtracted from the vertical position drawMinimap uses for tile lookups.
     */
    public static int renderYOffset;
    
    public static int progressIndex;
    
    public static int camY;
    /**
     * Only byte 5 is read here, as the index into scaleTable.
     */
    private static byte[] saveData;
    /**
     * Divided by 1000 to give the seconds that drawControls shows.
     */
    private static int handcuffTimeLimit;
    public static Actor ghostEntity;
    private static Animation cuffLeftSlider;
    private static Animation cuffRightSlider;
    private static Animation leftArrow;
    private static Animation menuItemNext;
    private static boolean handcuffStarted;
    private static boolean downPressed;
    private static int buttonX;
    private static int buttonY;
    private static Animation cuffMeter;
    /**
     * While true, holds aimStage from moving past the fade phase.
     */
    private static boolean cinematicPending;

    /**
     * Reads aimStage and advances it. Stages below 19 only darken the screen; after that, this
     * method alone never moves aimStage past 41, so stages 42 and 43 must be set by other code.
     */
    private static void renderFinalShot() {
        
        // The frame drawn here has to match the one captureSnapshot reads.
        int anim = gpsParam > 0 ? 225 : 189;
        
        // fade-out phase before the shot screen appears
        if (aimStage < 19) {
            
            // Covers all 192 screen tiles with the translucent fadeTile, then returns before any
            // of the shot screen is drawn.
            drawTiledImage(fadeTile, false);
            
            if (!confirmed) {
                aimStage++;
            }
            
            System.out.println("fade out");
            
            System.out.println("finalshot_shotState: "+aimStage);
            
            return;
        }
        
        // From 19 to 41 the stage advances once per call, so the captions slide for 22 frames
        // unless cinematicPending or confirmed holds them.
        if (aimStage < 41 && !cinematicPending && !confirmed) {
            aimStage++;
        }
        
        // Clears the whole screen to black before the shot image goes on top.
        GameCanvas.canvasGraphics.setColor( 0x0 );
        GameCanvas.fillRect( 0, 0, 240, 320 );
        
        sprites[4].draw( GameCanvas.canvasGraphics, anim, 120, 215, 0, 0, 0 );
        
        if (aimStage < 43) {
            
            GameCanvas.canvasGraphics.setColor(0xff0000);
            
            if (aimStage>=41&&aimStage<43) {
                
                GameCanvas.drawLine(aimX, 90, aimX, 320);
                
            }
            
            if (aimStage>41&&aimStage<43) {
                
                GameCanvas.drawLine(15, aimY, 240, aimY);
                
            }
            
            // Marker frames pinned to the top edge (y 90) and the left edge (x 15) show where each
            // aim line runs.
            sprites[4].draw( GameCanvas.canvasGraphics, 59, aimX, 90, 0, 0, 0 );
            
            sprites[4].draw( GameCanvas.canvasGraphics, 57, 15, aimY, 0, 0, 0 );
            
        } else if (GameCanvas.frameCounter%40>5) {
            
            // Reached at stage 43 and above. The text is hidden whenever frameCounter % 40 is 0 to
            // 5, so it blinks off for 6 frames out of every 40.
            sprites[2].setColorIndex(0);
            sprites[2].drawString(GameCanvas.canvasGraphics,GameCanvas.getString(186),120,95,3,true);
            
        }
        
        // The crosshair frame is drawn on every non-fade frame, whatever the stage.
        sprites[4].draw( GameCanvas.canvasGraphics, 184+3, crosshairX, crosshairY, 0, 0, 0 );
        
        // Stage 43 adds a hit marker where the two aim lines cross, together with the result
        // message.
        if (aimStage==43) {
            
            sprites[4].draw( GameCanvas.canvasGraphics, 184+4, aimX, aimY, 0, 0, 0 );
            
            String msg;
            
            // Any hitType outside 1 to 4, including 0, falls to string 226.
            switch (hitType) {
                case 1: msg=GameCanvas.getString(224); break;
                case 2: msg=GameCanvas.getString(225); break;
                case 3: msg=GameCanvas.getString(227); break;
                case 4: msg=GameCanvas.getString(228); break;
                default: msg=GameCanvas.getString(226); break;
            }
            
            sprites[2].setColorIndex(0);
            sprites[2].drawString(GameCanvas.canvasGraphics,msg,120,120,3,true);
            
        }
        
        if (aimStage>=19) {
            
            // both captions slide towards the centre
            int val = 120*(aimStage-19)/22;
            // Example: at stage 30, val = 120*11/22 = 60; from stage 41 onward it stays fixed at
            // 120.
            if (aimStage>=41) {
                val = 120;
            }
            
            sprites[2].setColorIndex(0);
            // The left caption moves right as val grows from 0 to 120.
            sprites[2].drawString( GameCanvas.canvasGraphics, getText(232), val + 2 - 2, 69, 10, true );
            
            // The right caption sits at 244 - val, so it moves from 244 to 124, mirroring the left
            // one with a 4-pixel shift.
            sprites[2].drawString( GameCanvas.canvasGraphics, getText(233), 240 - val + 2 + 2, 69, 6, true );
        }
    }

    /**
     * Fills two 400-entry buffers, 20x20 pixels, with plain black at two alpha levels and turns
     * them into images that keep alpha. The buffers are nulled afterwards, so later code must use
     * the images.
     */
    private static void createFadeImages() {
        int idx = 0;
        
        fadePixels = new int[400];
        
        fadeShadowPixels = new int[400];
        
        for (int y = 0; y < 20; y++) {
            
            for (int x = 0; x < 20; x++) {
                
                fadeShadowPixels[idx] = 0xbb000000;
                
                fadePixels[idx++] = 0x1d000000;
                
            }
            
        }
        
        fadeTile = Image.createRGBImage(fadePixels, 20, 20, true);
        
        fadePixels = null;
        
        bannerImage = Image.createRGBImage(fadeShadowPixels, 20, 20, true);
        
        fadeShadowPixels = null;
    }

    /**
     * Draws the current final-shot frame into an off-screen image of exactly the frame's size and
     * reads its ARGB values into pixelBuffer; the image itself is dropped afterwards.
     */
    private static void captureSnapshot()
    {
        int anim = gpsParam > 0 ? 225 : 189;
        
        pixelBuffer = new int[ sprites[4].getWidth( anim )* sprites[4].getHeight( anim )];
        
        snapshotImage = Image.createImage( sprites[4].getWidth( anim ), sprites[4].getHeight( anim ) );
        
        snapshotImage.getGraphics().setColor( 0x0 );
        
        // A new mutable image starts out white, so this fills it black first; the 240x320
        // rectangle is simply clipped to the image's size.
        snapshotImage.getGraphics().fillRect( 0, 0, 240, 320 );
        // Offsetting by the negative frame offsets moves the frame's top-left corner to (0,0), so
        // the whole frame lands inside the image.
        sprites[4].draw( snapshotImage.getGraphics(), anim, -sprites[4].getOffsetX( anim ), -sprites[4].getOffsetY( anim ), 0, 0, 0 );
        
        snapshotImage.getRGB( pixelBuffer, 0, sprites[4].getWidth( anim ), 0, 0,  sprites[4].getWidth( anim ), sprites[4].getHeight( anim ) );
        snapshotImage = null;
    }

    private static void drawTiledImage(Image image, boolean isColor)
    {
        // Steps 20 pixels at a time to match the 20x20 tiles, giving 12 columns by 16 rows.
        for (int y = 0; y < 320; y += 20 )
        {
            for ( int x = 0; x < 240; x += 20 )
            {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so each tile's corner sits on the
                // grid point.
                GameCanvas.canvasGraphics.drawImage( image, x, y, 20 );
            }
        }
    }
    
    private void drawControls()
    {
        // Draws nothing until all six animations exist; drawBackground is not called either.
        if ( ( player == null ) || ( ghostEntity == null ) || ( cuffLeftSlider == null ) || ( cuffRightSlider == null ) || ( leftArrow == null ) || ( menuItemNext == null ) )
            
        return;
        
        drawBackground( 0, 0, 240, 320 );
        
        cuffLeftSlider.x = 97;
        
        cuffLeftSlider.y = 205;
        
        cuffRightSlider.x = 143;
        
        cuffRightSlider.y = 205;
        
        // The cuff sliders advance only before the event starts or while down is held; otherwise
        // they keep their last tick.
        if ( (!handcuffStarted) || downPressed )
        {
            cuffLeftSlider.setTick( animTick );
            
            cuffRightSlider.setTick( animTick );
        }
        
        cuffLeftSlider.update();
        
        cuffRightSlider.update();
        
        // The button hints, placed 23 pixels either side of the button, show only before the start
        // and until the left slider enters state 27.
        if ( (!handcuffStarted) && (cuffLeftSlider.state!=27) )
        {
            leftArrow.x = buttonX-0x17;
            
            leftArrow.y = buttonY;
            
            menuItemNext.x = buttonX+0x17;
            
            menuItemNext.y = buttonY;
            
            leftArrow.setTick( animTick );
            
            menuItemNext.setTick( animTick );
            
            leftArrow.update();
            
            menuItemNext.update();
        }
        
        // The meter replaces the sliders once the event has started and down is not held.
        if ( (handcuffStarted) && (!downPressed) )
        {
            cuffMeter.x = 120;
            
            cuffMeter.y = 205;
            
            cuffMeter.setTick( animTick );
            
            cuffMeter.update();
            
        }
        
        // remaining seconds as one or two digits
        int i = handcuffTimeLimit / 1000 / 10;
        
        // Example: 15300 gives i = 1 and j = 5, so frames 64 and 68 are drawn at x 96 and 120;
        // 7000 gives i = 0, so only frame 70 is drawn, centred at x 108.
        int j = handcuffTimeLimit / 1000 % 10;
        
        if ( i > 0 )
        {
            sprites[4].draw( GameCanvas.canvasGraphics, 63+i, 96, 265, 0, 0, 0 );
            sprites[4].draw( GameCanvas.canvasGraphics, 63+j, 120, 265, 0, 0, 0 );
        }
        
        else
        {
            sprites[4].draw( GameCanvas.canvasGraphics, 63+j, 108, 265, 0, 0, 0 );
        }
        
        // Draws the instruction string 305 at the bottom edge, at y 310.
        drawTextWindow(2, 0, getText(305), 120, 310, 33);
    }

    /**
     * Sets up the event's meter, step and widget. Its per-type setup depends on qteMax and
     * qteBaseX already being set, and every type's step is finally scaled by the scaleTable entry.
     * It throws if an event is already active, so endQte or tryEndQte must run first.
     */
    static void startQte( final int qteType, final int numShakes, int winCine, final int baseY ) {
        if ( GameScreen.qteType >= 0 ) {
            throw new RuntimeException( "QTE has been already started!" );
        }
        GameScreen.qteY = baseY;
        GameScreen.qteType = qteType;
        GameScreen.qteRunning = true;
        GameScreen.qteProgress = 0;
        GameScreen.qteMeter = 0;
        switch (qteType) {
        case 2:
        case 6: {
            if ( numShakes != 0 ) {
                // Step per shake as a share of the full bar in 8.8. Example: with qteMax 100 and
                // 20 shakes, 25600 / 20 = 1280, which is 5 pixels per shake; 0 shakes falls back
                // to 256, one pixel.
                GameScreen.qteStep = ( GameScreen.qteMax << 8 ) / numShakes;
            }
            else {
                GameScreen.qteStep = 256;
            }
            GameScreen.qteDigitCount = 0;
            // Counts winCine's decimal digits. Example: 305 gives 3, and 0 gives 0.
            for ( int temp = winCine; temp != 0; temp /= 10, ++GameScreen.qteDigitCount ) {}
            GameScreen.qteDigits = new int[GameScreen.qteDigitCount];
            // Fills the array from the end. Example: 305 becomes {9, 6, 11}, each digit plus 6.
            for ( int k = GameScreen.qteDigits.length - 1; k >= 0; --k ) {
                GameScreen.qteDigits[k] = winCine % 10 + 6;
                winCine /= 10;
            }
            GameScreen.qteDigitIndex = 0;
            GameScreen.qteWidget = new Animation( sprites[9], 0, 0 );
            break;
        }
        case 5: {
            GameScreen.qteStep = 256;
            // Type 5 starts the meter at half of the full bar in 8.8.
            GameScreen.qteMeter = ( GameScreen.qteMax << 8 ) / 2;
            int numSteps2 = numShakes;
            if (numShakes <= 0) {
                numSteps2 = 10;
            }
            GameScreen.qteDecay = GameScreen.qteStep;
            // qteDecay keeps the single-unit value; the step becomes numShakes units, or 10 units
            // when numShakes is zero or negative.
            GameScreen.qteStep *= numSteps2;
            // For this type, winCine serves as the key index and as the widget's animation rather
            // than as a cinematic.
            GameScreen.qteKeyIndex = winCine;
            ( GameScreen.qteWidget = new Animation( sprites[9], GameScreen.qteBaseX + GameScreen.qteMax / 2, GameScreen.qteY - 0x14 ) ).setAnimation( winCine, -1 );
            GameScreen.cinematicsNeedLoad = true;
            Actor.shakeOffset = -20;
            break;
        }
        case 4: {
            System.out.println( "start, QTE_TYPE_COP_CAR_HIT: " );
            if ( numShakes != 0 ) {
                GameScreen.qteStep = ( GameScreen.qteMax << 8 ) / numShakes;
            }
            else {
                GameScreen.qteStep = 256;
            }
            // The step is a tenth of the per-shake share. Example: qteMax 100 and 20 shakes gives
            // 1280 / 10 = 128.
            GameScreen.qteStep /= 10;
            // Starts the meter at 40% of the bar. Example: qteMax 100 gives (25600 << 2) / 10 =
            // 10240, which is 40 pixels in 8.8.
            GameScreen.qteMeter = (GameScreen.qteMax << 8 << 2 ) / 10;
            GameScreen.qteWidget = new Animation( sprites[9], GameScreen.qteBaseX + (GameScreen.qteMax << 1 ) / 4, GameScreen.qteY - 0x14 );
            // musicMode 1 selects animation 10 and 0 selects 11; for any other value the widget
            // keeps its default animation.
            if ( Actor.musicMode == 1 ) {
                GameScreen.qteWidget.setAnimation( 10, -1 );
                break;
            }
            if ( Actor.musicMode == 0 ) {
                GameScreen.qteWidget.setAnimation( 11, -1 );
            }
            break;
        }
        case 1: {
            if ( numShakes != 0 ) {
                GameScreen.qteStep = ( GameScreen.qteMax << 8 ) / numShakes;
            }
            else {
                GameScreen.qteStep = 256;
            }
            GameScreen.qteLeft = GameScreen.qteMax * 3 / 4 - sprites[9].getWidth( 6 ) / 2;
            GameScreen.qteRight = GameScreen.qteMax * 3 / 4 + sprites[9].getWidth( 6 ) / 2;
            ( GameScreen.qteWidget = new Animation( sprites[9], GameScreen.qteBaseX + GameScreen.qteMax * 3 / 4, GameScreen.qteY ) ).setAnimation( 5, -1 );
            break;
        }
        default:
            break;
    }
        // Applies to every type. For an unlisted type no branch assigned qteStep, so the value
        // left by the previous event is scaled again.
        GameScreen.qteStep = GameScreen.qteStep * scaleTable[saveData[5]] / 100;
        
    }
    
    /**
     * Closes the active event and throws if none is active. It then queues command 100 with the
     * win or lose cinematic, where an id of 0 or below queues nothing. The result is whatever
     * qteSucceeded holds, and neither startQte nor this method assigns it.
     */
    private static boolean endQte( final int winCine, final int loseCine ) {
        if ( GameScreen.qteType < 0 ) {
            throw new RuntimeException( "QTE is not started!" );
        }
        GameScreen.qteType = -1;
        GameScreen.qteRunning = false;
        if ( GameScreen.qteSucceeded ) {
            if ( winCine > 0 ) {
                System.out.println( "endQTE, run winCine: " + winCine );
                executeCommand(100,0,winCine,-1,-1,-1,-1,-1,-1);
            }
        }
        else if ( loseCine > 0 ) {
            System.out.println( "endQTE, run loseCine: " + loseCine );
            executeCommand(100,0,loseCine,-1,-1,-1,-1,-1,-1);
        }
        return GameScreen.qteSucceeded;
    }
    
    /**
     * Returns false while there is no event or while it is still running; only then does it end
     * the event and report the outcome through endQte.
     */
    private static boolean tryEndQte( final int winCine, final int loseCine )  {
        if ( GameScreen.qteType < 0 ) {
            return false;
        }
        if ( !GameScreen.qteRunning ) {
            return endQte( winCine, loseCine );
        }
        return false;
    }
    
    static boolean isQteActive() {
        return GameScreen.qteType >= 0;
    }
    
    static boolean isQteSucceeded() {
        return GameScreen.qteSucceeded;
    }
    
    /**
     * Draws nothing unless qteRunning is true. Each bar type redraws the bar in two clipped passes
     * and then restores the full-screen clip, so later drawing is not cut off.
     */
    private static void drawQte() {
        if ( GameScreen.qteRunning ) {
            switch (GameScreen.qteType) {
                case 0:
                    return;
                case 1:
                case 5: {
                    sprites[9].draw( GameCanvas.canvasGraphics, 21, 120, GameScreen.qteY, 0, 0, 0 );
                    // Frame 22 is drawn at its normal place but clipped to the left of the split
                    // point at qteBaseX + qteProgress / 2.
                    GameCanvas.setClipRect( 0, 0, GameScreen.qteBaseX + GameScreen.qteProgress / 2, 320 );
                    sprites[9].draw( GameCanvas.canvasGraphics, 22, 120, GameScreen.qteY, 0, 0, 0 );
                    GameCanvas.setClipRect( GameScreen.qteBaseX + GameScreen.qteProgress / 2, 0, 240 - (GameScreen.qteBaseX + GameScreen.qteProgress / 2), 320 );
                    // To the right of the split, a copy of frame 22 shifted by qteProgress -
                    // qteMax fills the rest, so the two copies meet at the moving split.
                    sprites[9].draw( GameCanvas.canvasGraphics, 22, 120 - GameScreen.qteMax + GameScreen.qteProgress, GameScreen.qteY, 0, 0, 0 );
                    GameCanvas.setClipRect( 0, 0, 240, 320 );
                    GameScreen.qteWidget.setTick( animTick );
                    GameScreen.qteWidget.update();
                    return;
                }
                case 2:
                case 6: {
                    sprites[9].draw( GameCanvas.canvasGraphics, 21, 120, GameScreen.qteY, 0, 0, 0 );
                    GameCanvas.setClipRect( 0, 0, GameScreen.qteBaseX + GameScreen.qteProgress / 2, 320 );
                    sprites[9].draw( GameCanvas.canvasGraphics, 22, 120, GameScreen.qteY, 0, 0, 0 );
                    GameCanvas.setClipRect( GameScreen.qteBaseX + GameScreen.qteProgress / 2, 0, 240 - (GameScreen.qteBaseX + GameScreen.qteProgress / 2), 320 );
                    sprites[9].draw( GameCanvas.canvasGraphics, 22, 120 - GameScreen.qteMax + GameScreen.qteProgress, GameScreen.qteY, 0, 0, 0 );
                    GameCanvas.setClipRect( 0, 0, 240, 320 );
                    // Subtracting 6 gives back the plain decimal digit, used as the animation
                    // index of the digit being entered.
                    GameScreen.qteWidget.setAnimation( GameScreen.qteDigits[GameScreen.qteDigitIndex] - 6, -1 );
                    // Digits are 30 pixels apart and centred on the middle of the bar. Example:
                    // with 3 digits the offsets are -30, 0 and +30.
                    GameScreen.qteWidget.x = GameScreen.qteBaseX + GameScreen.qteMax / 2 + ( (GameScreen.qteDigitIndex << 1 ) - (GameScreen.qteDigits.length - 1) ) * 15;
                    GameScreen.qteWidget.y = GameScreen.qteY + 25;
                    GameScreen.qteWidget.setTick( animTick );
                    GameScreen.qteWidget.update();
                    // digits still to be entered
                    for ( int i = GameScreen.qteDigitIndex + 1; i < GameScreen.qteDigits.length; ++i ) {
                        // Digits still to be entered are drawn as static frames, one index above
                        // their digit value.
                        sprites[9].draw( GameCanvas.canvasGraphics, GameScreen.qteDigits[i] - 6 + 1, GameScreen.qteBaseX + GameScreen.qteMax / 2 + ( (i << 1 ) - (GameScreen.qteDigits.length - 1) ) * 15,
                                GameScreen.qteY + 25, 0, 0, 0 );
                    }
                    break;
                }
                case 3:
                    return;
                case 4: {
                    System.out.println( "draw QTE_TYPE_COP_CAR_HIT" );
                    GameScreen.qteWidget.setTick( animTick );
                    GameScreen.qteWidget.update();
                    break;
                }
                default:
                    break;
            }
        }
    }
    
    /**
     * Nearest-neighbour resample into a width x height area. Error accumulators step the source
     * column by widthRatio/width and the source row by heightRatio/height for each destination
     * pixel. Example: widthRatio 3 and width 2 give source columns 0 and 1. The y argument is not
     * read.
     */
    private static void scalePixels( final int[] pixels, final int[] dest, final int widthRatio, final int heightRatio, final int srcLineLength, final int width, final int height, final int destLineLength, final int y ) {
        int widthRatioRemainder = 0;
        int xOffset = 0;
        for ( int x2 = 0; x2 < width; ++x2 ) {
            GameScreen.sampleIndexTable[x2] = xOffset;
            // Moves xOffset forward once for each whole multiple of width that the accumulator
            // reaches, keeping the remainder for the next column.
            for ( widthRatioRemainder += widthRatio; widthRatioRemainder >= width; widthRatioRemainder -= width, ++xOffset ) {}
        }
        int heightRatioRemainder = 0;
        int pixelsOffset = 0;
        int y2 = 0;
        for ( int y3 = 0; y3 < height; ++y3 ) {
            for ( int x3 = 0; x3 < width; ++x3 ) {
                dest[y2 + x3] = pixels[pixelsOffset + GameScreen.sampleIndexTable[x3]];
            }
            // Moves the source row start by whole source lines in the same way, so rows are
            // skipped or repeated to fit the height.
            for ( heightRatioRemainder += heightRatio; heightRatioRemainder >= height; heightRatioRemainder -= height, pixelsOffset += srcLineLength ) {}
            y2 += destLineLength;
        }
    }
    
    /**
     * Blends each pixel toward its luma, using weights 77, 150 and 29 out of 256, and keeps alpha
     * unchanged. strength runs from 0 (unchanged) to 256 (full grey). destPixels needs at least as
     * many entries as srcPixels.
     */
    private static void grayscalePixels( final int[] srcPixels, final int[] destPixels, final int strength ) {
        if ( strength < 0 || strength > 256 ) {
            throw new RuntimeException( "getGrayedARGB: level must between 0 and 256!" );
        }
        final int inverseStrength = 256 - strength;
        for ( int i = 0; i < srcPixels.length; ++i ) {
            final int alpha = srcPixels[i] >>> 24;
            final int r = srcPixels[i] >> 16 & 0xFF;
            final int g = srcPixels[i] >> 8 & 0xFF;
            final int b = srcPixels[i] & 0xFF;
            final int gray = (r * 77 + g * 150 + b * 29) >> 8;
            // Example: with r=200, g=100, b=0 the grey value is 118; at strength 128 the new red
            // is (200*128 + 118*128) >> 8 = 159.
            destPixels[i] = (alpha << 24 | ((r * inverseStrength + gray * strength) >> 8 << 16) | ((g * inverseStrength + gray * strength) >> 8 << 8) | (b * inverseStrength + gray * strength) >> 8);
        }
    }
    
    /**
     * Copies each pixel's RGB and puts the same alpha (0 to 255) on every pixel, whatever alpha it
     * had before. The restore flag is not read.
     */
    private static void setPixelsAlpha( final int[] srcPixels, final int[] destPixels, final int alpha, final boolean restore ) {
        if ( alpha < 0 || alpha > 255 ) {
            throw new RuntimeException( "setAlpha: alpha must between 0 and 255!" );
        }
        final int alpha2 = alpha << 24;
        for ( int i = 0; i < srcPixels.length; ++i ) {
            destPixels[i] = ((srcPixels[i] & 0xFFFFFF) | alpha2);
        }
    }
    
    private static void resetFade() {
        GameScreen.fadeActive = false;
        GameScreen.fadeDirection = -1;
        GameScreen.fadeMode = -1;
        GameScreen.fadeDuration = -1;
        GameScreen.fadeElapsed = -1;
    }
    
    /**
     * Even when a fade is already running, it only prints a message and then restarts the fade
     * from 0.
     */
    private static void startFadeIn( final int mode, final int duration ) {
        if ( GameScreen.fadeActive ) {
            System.out.println( "ERROR: Fading is already running!" );
        }
        GameScreen.fadeActive = true;
        GameScreen.fadeDirection = 0;
        GameScreen.fadeMode = mode;
        GameScreen.fadeDuration = duration;
        GameScreen.fadeElapsed = 0;
    }
    
    /**
     * Expects a fade-in to be running; otherwise it prints a message but still starts the
     * fade-out, counting down from duration.
     */
    static void startFadeOut( final int mode, final int duration )  {
        if ( !GameScreen.fadeActive || GameScreen.fadeDirection != 0 ) {
            System.out.println( "ERROR: Fade out is not running!" );
        }
        GameScreen.fadeActive = true;
        GameScreen.fadeDirection = 1;
        GameScreen.fadeMode = mode;
        GameScreen.fadeDuration = duration;
        GameScreen.fadeElapsed = duration;
    }
    
    /**
     * Moves fadeElapsed one frame per call. A fade-in stops at fadeDuration and keeps that level;
     * a fade-out ends and resets once it reaches 0. duration has to be positive, or the divisions
     * below throw ArithmeticException.
     */
    private static void updateFade() {
        if ( GameScreen.fadeActive ) {
            if ( GameScreen.fadeDirection == 0 ) {
                if ( ++GameScreen.fadeElapsed > GameScreen.fadeDuration ) {
                    GameScreen.fadeElapsed = GameScreen.fadeDuration;
                }
            }
            else if ( --GameScreen.fadeElapsed <= 0 ) {
                GameScreen.fadeElapsed = 0;
                resetFade();
                return;
            }
            switch (GameScreen.fadeMode) {
                case 3: {
                    GameScreen.fadeAlpha = GameScreen.fadeElapsed * 30 / GameScreen.fadeDuration;
                    break;
                }
                case 2: {
                    GameScreen.fadeAlpha = ((GameScreen.fadeElapsed * 302 / GameScreen.fadeDuration) >> 1);
                    break;
                }
                case 1: {
                    GameScreen.fadeAlpha = ((GameScreen.fadeElapsed * 240 / GameScreen.fadeDuration) >> 1);
                    break;
                }
                case 0: {
                    // Example: with duration 10 and elapsed 4, mode 0 gives 4*255/10 = 102.
                    GameScreen.fadeAlpha = GameScreen.fadeElapsed * 255 / GameScreen.fadeDuration;
                    break;
                }
                default:
                    break;
            }
        }
    }
    
    /**
     * Composites an animation frame with nearby type-5 actors in the scratch image, reads the
     * result back, and recolours or clears each pixel by tile flags before drawing it centred on
     * (centerX, centerY). The frame has to fit in the 104x104 maskImage, or getRGB throws.
     */
    static void drawMinimap(  final int centerX, final int centerY, final int anim ) {
        // Shifts bind more loosely than addition, so this is (centerX + offset) << 8; the pixel
        // position comes back out with >> 8.
        final int globalX = centerX + Animation.offsetTable[0][12] << 8;
        final int globalY = centerY + Animation.getTopOffset( 0 ) - 19 - renderYOffset << 8;
        final int width = sprites[4].getWidth( anim );
        final int height = sprites[4].getHeight( anim );
        if (GameScreen.maskPixels==null)
        {
            // maskPixels is nulled at the end of every call, so it is allocated afresh each time
            // at the current frame's size.
            GameScreen.maskPixels = new int[width*height];
        }
        if (maskImage==null)
        {
            maskImage = Image.createImage( 104,104 );
        }
        final int halfHeight = height >> 1;
        final int halfWidth = width >> 1;
        // Draws the frame anchored at the middle of the width x height area, then reads that area
        // back as ARGB.
        sprites[4].draw( maskImage.getGraphics(), anim, halfWidth, halfHeight, 0, 0, 0 );
        maskImage.getRGB(maskPixels, 0, width, 0, 0, width, height);
        for ( int i = 0; i < GameScreen.maskPixels.length; ++i ) {
            // Pixels whose RGB is 0x00FFFF become 0x00FFFFFF, which has alpha 0, so the later
            // alpha-aware drawRGB leaves the actors showing through there.
            switch (GameScreen.maskPixels[i] & 0xFFFFFF) {
                case 65535: {
                    GameScreen.maskPixels[i] = 16777215;
                    break;
                }
                default:
                    break;
            }
        }
        int maxAxis = width;
        if ( height > maxAxis ) {
            maxAxis = height;
        }
        // A square reaching 3/4 of the longer side each way from the centre. Example: an 80x60
        // frame gives centre ±60.
        final int[] targetBounds = { centerX - maxAxis * 3 / 4, centerY - maxAxis * 3 / 4, centerX + maxAxis * 3 / 4, centerY + maxAxis * 3 / 4 };
        Actor temp = Actor.actorList;
        while (temp != null) {
            // Only actors in state 1 of type 5, showing frames 4–11 or 18–25, whose position falls
            // inside the square are drawn.
            if ( ( temp.state == 1 ) && ( temp.type == 5 ) && ( ( temp.frame >= 4 && temp.frame <= 11 ) || ( temp.frame >= 18 && temp.frame <= 25 ) ) && Actor.isInRect( temp.x, temp.y, targetBounds ) ) {
                // Bit 0 marks a horizontal flip and bit 1 a vertical flip.
                int flipFlag = 0;
                if ( temp.flipX ) {
                    flipFlag = 1;
                }
                if ( temp.flipY ) {
                    flipFlag |= 2;
                }
                // Placed relative to the centre, so an actor at (centerX, centerY) lands at the
                // middle of the scratch area.
                Actor.actorSprites[5].draw( maskImage.getGraphics(), temp.frame, temp.x - centerX + halfWidth, temp.y - centerY + halfHeight, flipFlag, 0, 0 );
            }
            temp = temp.next;
        }
        
        // Draws the keyed frame back over the actors, so they stay visible only where the frame
        // was made transparent.
        maskImage.getGraphics().drawRGB(maskPixels, 0, width, 0, 0, width, height, true);
        maskImage.getRGB(maskPixels, 0, width, 0, 0, width, height);
        
        for ( int k = 0; k < GameScreen.maskPixels.length; ++k ) {
            // After read-back, 0x00FFFF and 0xFF00FF are mapped to fixed ARGB values and every
            // other colour to a third one, before the tile test below.
            switch (GameScreen.maskPixels[k] & 0xFFFFFF) {
                case 65535: {
                    GameScreen.maskPixels[k] = 1887437055;
                    break;
                }
                case 16711935: {
                    GameScreen.maskPixels[k] = 16777215;
                    break;
                }
                default: {
                    GameScreen.maskPixels[k] = -16711936;
                    break;
                }
            }
            // tile under this mask pixel
            int tx = (globalX >> 8) - width/2 + k % (width) >> 4;
            // The shift applies to the whole sum, so tx and ty are the 16-pixel tile under mask
            // pixel k. Pixels outside the tile grid keep their colour.
            int ty = (globalY >> 8) - height/2 + k / (width) >> 4;
            if ( tx >= 0 && tx < tileFlags.length && ty >= 0 && ty < tileFlags[0].length ) {
                // Flag 0x10 always clears the pixel. Otherwise the pixel keeps its colour when no
                // 0x4C bit is set, when 0x40 is set, or, for animation 218 with player attribute 3
                // equal to 2, in the frame's upper half.
                if ( (tileFlags[tx][ty] & 0x10) == 0x0 ) {
                    if ( (tileFlags[tx][ty] & 0x4C) == 0 || (tileFlags[tx][ty] & 0x40) != 0x0
                            || anim == 218 && player.attributes[3] == 2 && k / width < height / 2 ) {
                        continue;
                    }
                    // count free tiles around the actor's feet
                    int blockedCount = 0;
                    // Samples the tile row at the frame's bottom edge, 3 tiles either side when
                    // the frame is wider than tall and 1 tile otherwise.
                    final int actorBlockX = globalX >> 8 >> 4;
                    final int actorBlocky = (globalY >> 8) + height / 2 >> 4;
                    final int blockRange = (width > height) ? 3 : 1;
                    if ( actorBlocky > 0 && actorBlocky < tileFlags[0].length ){
                        if ( !(actorBlockX - blockRange > 0 && actorBlockX - blockRange < tileFlags.length) || (tileFlags[actorBlockX - blockRange][actorBlocky] & 0x4C) == 0x0 ) {
                            ++blockedCount;
                        }
                        if ( !(actorBlockX + blockRange > 0 && actorBlockX + blockRange < tileFlags.length) || (tileFlags[actorBlockX + blockRange][actorBlocky] & 0x4C) == 0x0 ) {
                            ++blockedCount;
                        }
                        if ( !(actorBlockX > 0 && actorBlockX < tileFlags.length) || (tileFlags[actorBlockX][actorBlocky] & 0x4C) == 0x0 ) {
                            ++blockedCount;
                        }
                    }
                    // The colour is kept only when the frame sits below centerY and all three
                    // samples counted; otherwise the pixel falls through and is cleared.
                    if ( globalY > centerY << 8 && blockedCount >= 3 )
                    {
                        continue;
                    }
                }
                GameScreen.maskPixels[k] = 16777215;
            }
        }
        
        // Draws the result centred on (centerX, centerY) with alpha blending, so cleared pixels
        // let the scene show through.
        GameCanvas.canvasGraphics.drawRGB(maskPixels, 0, width, centerX - halfWidth, centerY - halfHeight, width, height, true);
        
        GameScreen.maskPixels = null;
    }
}
