/*
 * Runs the in-game overlay for this screen: touch cursors, a countdown timer, quick-time-event
 * (QTE) bars, two status gauges, cached glow and shadow masks, and a character-select menu. A QTE
 * starts with startQte, which derives the bar speed and creates the shared activeObject2 sprite.
 * drawQte then draws it each frame, and endQte clears it and runs the win or lose score command.
 * focusSlot holds the QTE type, or -1 when none is running, so calls must alternate start and end
 * or the two methods throw. drawGlowSprite and drawShadowSprite share the glowImage and glowPixels
 * cache.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class World extends MathUtil implements GameConstants, Screen, EngineConstants, Resources {
  private static String currentPath;
  public static int totalToRemove;
  private static String savedText;
  private static int[] cueCodes = { 52, 29, 58, 33, 31, 34, 35, 37, 39 };
  private static int[] columnOffsets = { 0, 4, 8, 11, 16, 19, 21 };
  private static short[] borderBlocks;
  private static byte[] columnFlags;
  private static boolean chargeArmed;
  /** QTE type or -1. */
  private static int focusSlot;
  /** QTE in progress. */
  private static boolean climbing;
  /** QTE has been won. */
  private static boolean flagB;
  private static int airTime;
  private static int fallTime;
  private static int barWidth;
  private static int barX;
  private static int barY;
  private static Sprite activeObject2;
  /**
   * Bar rate in 8.8 fixed point, built from the bar width per unit of length and then scaled by
   * the difficulty percentage.
   */
  private static int cameraZoom;
  private static int cameraTarget;
  private static int qteLeft;
  private static int qteRight;
  private static int keyIndex;
  private static int cueCount;
  /**
   * One entry per decimal digit of the combo value, each stored as digit + 6 and read back as an
   * animation index by subtracting 6.
   */
  private static int[] cueDigits;
  /** Current digit in a combo QTE. */
  private static int cueIndex;
  /**
   * Percent multipliers for the QTE bar rate, indexed by the setting stored in saveData[5].
   */
  private static final int[] difficultyLevels;
  private static boolean bonusActive;
  private static int fadeDirection;
  private static int fadeMode;
  private static int dragStartX;
  private static int dragStartY;
  /**
   * Cached translucent mask image shared by drawGlowSprite (for frames other than 217) and
   * drawShadowSprite; once either builds it, both draw this same image.
   */
  private static Image glowImage;
  /**
   * Cached mask for frame 217 only, so that glow never overwrites the shared glowImage cache.
   */
  private static Image bgImage;
  /**
   * Scratch ARGB buffer used while a mask is built; drawGlowSprite drops it afterwards, but
   * drawShadowSprite keeps it.
   */
  private static int[] glowPixels;
  private static int[] bonusData;
  private static int shadowWidth;
  private static int shadowHeight;
  private static boolean bossSpawned;
  private static int[] counterA;
  private static int[] counterB;
  /**
   * Gauge arrays from here to ammo are indexed by slot: 0 is the main gauge and 1 the one for kind
   * 4, as chosen in setSlot.
   */
  private static int[] enemyHp;
  private static int[] enemyBonus;
  private static int[] enemyDrop;
  private static boolean[] enemyActive;
  private static int[] cursorXs;
  private static int[] enemySpan;
  private static int[] enemyDiv;
  private static int[] enemyTimer;
  private static int[] enemySpeed;
  private static int[] ammo;
  private static int[] enemyFrames;
  /**
   * Percent multipliers for gauge speed, indexed by saveData[5] like difficultyLevels.
   */
  private static final int[] speedPercents;
  private static int currentStep;
  private static int[] shadowA;
  private static int[] shadowB;
  private static int[] edgeA;
  private static int[] edgeB;
  private static int[] projX;
  private static int[] projY;
  public static Frame[] sprites;
  public static int gameMode;
  public static int animSpeed;
  public static int currentLevel;
  public static Actor playerUnit;
  public static Actor cameraTarget2;
  private static int angleSeed;
  private static byte[] saveData;
  /**
   * Milliseconds; layoutCursors shows it as whole seconds in one or two digits.
   */
  private static int stealthTimer;
  public static Actor cursorSprite;
  private static Sprite aimBar;
  private static Sprite aimBar2;
  private static Sprite buttonUp;
  private static Sprite buttonDown;
  private static boolean cursorHidden;
  private static boolean cursorLocked;
  private static int centerX;
  private static int centerY;
  private static Sprite buttonFire;
  private static int[][] gridC;
  private static Sprite[] iconMarkers;

  /**
   * Draws the touch controls for one frame; any missing player, cursor or control sprite skips the
   * whole overlay, including the timer and hint.
   */
  private void layoutCursors() {
    if (   playerUnit == null || cursorSprite == null
        || aimBar == null     || aimBar2 == null || buttonUp == null || buttonDown == null )
      return;
		// Repaints the tile background under the whole screen first, so the controls drawn next
		// sit on top of it.
		fillTiles(0, 0, Screen.screenWidth, Screen.screenHeight);
    Sprite aim = aimBar;
    int left = Layout2.left;
    int top = Layout2.top;
    int x = left; Sprite aimObj = aim;
    aim.x = x; aimObj.y = top;
    Sprite aim2 = aimBar2;
    int width = Layout2.width;
    int height = Layout2.height;
    int x2 = width; Sprite aim2Obj = aim2;
    aim2.x = x2; aim2Obj.y = height;
    // Animation speed is refreshed only while the cursor is visible or locked; a hidden, unlocked
    // cursor keeps its last speed but still advances.
    if (!cursorHidden || cursorLocked) {
      aimBar.setAnimSpeed(animSpeed);
      aimBar2.setAnimSpeed(animSpeed);
    }
    aimBar.advance();
    aimBar2.advance();
		// arrows
    Sprite aimCheck;
    // The arrow pair appears only while the cursor is visible and aimBar is not playing animation
    // 27; the arrows are centred 16 px either side of centerX.
    if (!cursorHidden && (aimCheck = aimBar).currentAnim != 27) {
			// position
      Sprite up = buttonUp;
      int upX = centerX - 16;
      int cy1 = centerY;
      int upX2 = upX; Sprite upObj = up;
      up.x = upX2; upObj.y = cy1;
      Sprite down = buttonDown;
      int downX = centerX + 16;
      int cy2 = centerY;
      int downX2 = downX; Sprite downObj = down;
      down.x = downX2; downObj.y = cy2;
			// animate
      buttonUp.setAnimSpeed(animSpeed);
      buttonDown.setAnimSpeed(animSpeed);
			// advance
      buttonUp.advance();
      buttonDown.advance();
    }
		// FIRE
    if (cursorHidden && !cursorLocked) {
			// position
      Sprite fire = buttonFire;
      // Shift binds looser than +, so this is (left + width) >> 1; for example left 20 and width
      // 200 give 110.
      int fireX = Layout2.left + Layout2.width >> 1;
      int fireY = Layout2.top;
      int fireX2 = fireX; Sprite fireObj = fire;
      buttonFire.x = fireX2; fireObj.y = fireY;
			// animate
      buttonFire.setAnimSpeed(animSpeed);
			// advance
      buttonFire.advance();
    }
		// timer
    int tens = stealthTimer / 1000 / 10;
    int ones = stealthTimer / 1000 % 10;
    if (tens > 0) {
      sprites[4].draw(MathUtil.graphics, tens + 63, Layout2.timerX - 8, Layout2.timerY, 0, 0, 0);
      sprites[4].draw(MathUtil.graphics, ones + 63, Layout2.timerX + 8, Layout2.timerY, 0, 0, 0);
    }
    else
      sprites[4].draw(MathUtil.graphics, ones + 63, Layout2.timerX, Layout2.timerY, 0, 0, 0);
		// hint
		drawLabel(2, 0, getString(305), Layout2.hintX, Layout2.hintY, Graphics.HCENTER | Graphics.BOTTOM);
	}


  /***************************************************************************
   *
   * QTE management
   *
   **************************************************************************/
  static void startQte(int type, int barLength, int value, int posY) {
    if (focusSlot >= 0)
      throw new RuntimeException("QTE has been already started!");

    barY = posY;
    focusSlot = type;
    climbing = true;
    airTime = 0;
    fallTime = 0;
    switch (focusSlot) {
      case 1: {
        // The target window is one frame-6 width wide, centred at three quarters of the bar's
        // width.
        qteLeft = barWidth * 3 / 4 - sprites[9].getWidth(6) / 2;
        qteRight = barWidth * 3 / 4 + sprites[9].getWidth(6) / 2;
        // A zero length falls back to 1.0 in 8.8 fixed point, which avoids a division by zero; for
        // example width 100 and length 50 give (100 << 8) / 50 = 512.
        if (barLength != 0)
          cameraZoom = (barWidth << 8) / barLength;
        else
          cameraZoom = 256;
        (activeObject2 = new Sprite(sprites[9], barX + barWidth * 3 / 4, barY)).setAnimation(5, -1);
      }
      break;

      case 2:
      case 6: {
        if (barLength != 0)
          cameraZoom = (barWidth << 8) / barLength;
        else
          cameraZoom = 256;
        cueCount = 0;
        // Counts the decimal digits of value; for example 132 gives 3, and 0 gives none, which
        // leaves an empty array.
        for (int t = value; t != 0; t /= 10)
          cueCount++;
        cueDigits = new int[cueCount];
        // Fills from the last position backwards so that digits stay in reading order: 132 becomes
        // {7, 9, 8}.
        for (int i = cueDigits.length - 1; i >= 0; i--) {
          cueDigits[i] = value % 10 + 6;
          value /= 10;
        }
        cueIndex = 0;
        activeObject2 = new Sprite(sprites[9], 0, 0);
      }
      break;

      case 4: {
        if (barLength != 0)
          cameraZoom = (barWidth << 8) / barLength;
        else
          cameraZoom = 256;
        // This type runs at a tenth of the usual rate; fallTime starts at 4/10 of the bar width in
        // 8.8 fixed point, so a width of 100 gives 25600 * 4 / 10 = 10240.
        cameraZoom /= 10;
        fallTime = (barWidth << 8 << 2) / 10;
        activeObject2 = new Sprite(sprites[9], barX + (barWidth << 1) / 4, barY - 20);
        // Actor.tickCount picks the cue animation: 1 gives 10 and 0 gives 11; any other value
        // keeps the sprite's default animation.
        if (Actor.tickCount == 1)
          activeObject2.setAnimation(10, -1);
        else if (Actor.tickCount == 0)
          activeObject2.setAnimation(11, -1);
      }
      break;

      case 5: {
        {
          // Starts at 1.0 per press; cameraTarget keeps that single-press step, while cameraZoom
          // becomes the total for count presses (10 when barLength is not positive), so 10 presses
          // give 2560. fallTime starts at half the bar width.
          cameraZoom = 256;
          fallTime = (barWidth << 8) / 2;
          int count = barLength;
          if (barLength <= 0)
            count = 10;
          cameraTarget = cameraZoom;
          cameraZoom *= count;
          keyIndex = value;
          activeObject2 = new Sprite(sprites[9], barX + barWidth / 2, barY - 20);
          activeObject2.setAnimation(value, -1);
          chargeArmed = true;
          // chargeArmed and noTargetId are set only by this type; value doubles as the key id and
          // as the cue animation.
          Actor.noTargetId = -20;
        }
      }
      break;

      default:
        break;
    }
    cameraZoom = cameraZoom * difficultyLevels[saveData[5]] / 100;
  }


  /**
   * Ends the running QTE and runs command 100 with winScore when flagB is set, or with loseScore
   * otherwise; a score of zero or less runs no command. It returns the result and throws if no QTE
   * is running.
   */
  private static boolean endQte(int winScore, int loseScore) {
    if (focusSlot < 0)
      throw new RuntimeException("QTE is not started!");

    focusSlot = -1;
    climbing = false;
    if (flagB) {
			if (winScore > 0)
				executeCommand(100, 0, winScore, -1, -1, -1, -1, -1, -1);
    }
		else {
			if (loseScore > 0)
				executeCommand(100, 0, loseScore, -1, -1, -1, -1, -1, -1);
		}
    return flagB;
  }


  /** Check if QTE is in progress                                     */
  static boolean isQteActive() {
    if (focusSlot >= 0)
      return true;

    return false;
  }


  /** Check if player has won QTE, false if its lost of still in progress    */
  static boolean isQteWon() {
    return flagB;
  }


  /** Update QTE (draw)                                               */
  private static void drawQte() {
    // Draws nothing unless climbing is set; types 0 and 3 draw nothing even then.
    if (! climbing)
      return;
    switch (focusSlot) {
      case 0:
        return;

      case 1:
      case 5:
        // The background is frame 21 centred at barY. The fill, frame 22, is drawn twice under
        // clips that split at barX + airTime/2: the left copy is centred, and the right copy is
        // shifted left by barWidth - airTime. The fill therefore grows as airTime rises.
        sprites[9].draw(MathUtil.graphics, 21, Screen.screenWidth / 2, barY, 0, 0, 0);
        MathUtil.setClip(0, 0, barX + airTime / 2, Screen.screenHeight);
        sprites[9].draw(MathUtil.graphics, 22, Screen.screenWidth / 2, barY, 0, 0, 0);
        MathUtil.setClip(barX + airTime / 2, 0, Screen.screenWidth - (barX + airTime / 2), Screen.screenHeight);
        sprites[9].draw(MathUtil.graphics, 22, Screen.screenWidth / 2 - barWidth + airTime, barY, 0, 0, 0);
        MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        break;

      case 2:
      case 6: {
        sprites[9].draw(MathUtil.graphics, 21, Screen.screenWidth / 2, barY, 0, 0, 0);
        MathUtil.setClip(0, 0, barX + airTime / 2, Screen.screenHeight);
        sprites[9].draw(MathUtil.graphics, 22, Screen.screenWidth / 2, barY, 0, 0, 0);
        MathUtil.setClip(barX + airTime / 2, 0, Screen.screenWidth - (barX + airTime / 2), Screen.screenHeight);
        sprites[9].draw(MathUtil.graphics, 22, Screen.screenWidth / 2 - barWidth + airTime, barY, 0, 0, 0);
        MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        {
          activeObject2.setAnimation(cueDigits[cueIndex] - 6, -1);
          Sprite seq = activeObject2;
          // Digits are spaced 30 px apart and centred on the bar; with three digits the offsets
          // are -30, 0 and +30 for indices 0, 1 and 2.
          int seqX = barX + barWidth / 2 + ((cueIndex << 1) - (cueDigits.length - 1)) * 15;
          int seqY = barY + 25;
          int seqX2 = seqX; Sprite seqObj = seq;
          seq.x = seqX2; seqObj.y = seqY;
          activeObject2.setAnimSpeed(animSpeed);
          activeObject2.advance();
          // Only the current digit is animated; later digits use the static frame just after their
          // animation index, and digits already passed are not drawn.
          for (int next = cueIndex + 1; next < cueDigits.length; next++) {
            sprites[9].draw(MathUtil.graphics, cueDigits[next] - 6 + 1, barX + barWidth / 2 + ((next << 1) - (cueDigits.length - 1)) * 15, barY + 25, 0, 0, 0);
          }
        }
        return;
      }

      case 3:
        return;
      case 4:
        break;
      default:
        return;
    }
    // Types 1, 4 and 5 reach this point and animate the shared cue sprite at its stored position.
    activeObject2.setAnimSpeed(animSpeed);
    activeObject2.advance();
  }


  /** Reset pending operation.                                             */
  private static void clearPending() {
    // A fadeDirection of -1 marks no pending operation; the other fields are reset to -1 as well.
    bonusActive = false;
    fadeDirection = -1;
    fadeMode = -1;
    dragStartX = -1;
    dragStartY = -1;
  }


  /** Set pending operation of type 0.                                     */
  private static void setPendingRange(int minRange, int maxRange) {
    // Type 0 keeps the minimum in fadeMode and the maximum in dragStartX, and sets dragStartY to
    // zero.
    bonusActive = true;
    fadeDirection = 0;
    fadeMode = minRange;
    dragStartX = maxRange;
    dragStartY = 0;
  }


  /** Set pending operation of type 1.                                     */
  static void setPendingBar(int barMinNewposY, int barMaxNewposY) {
    // Type 1 stores the maximum in both dragStartX and dragStartY.
    bonusActive = true;
    fadeDirection = 1;
    fadeMode = barMinNewposY;
    dragStartX = barMaxNewposY;
    dragStartY = barMaxNewposY;
  }


  /**
   * Draws a frame from sprites[4] as a cached translucent mask centred on (x, y). The call that
   * builds a cache returns without drawing, and later calls draw the cached image. Frames must fit
   * the 104 x 104 work image, because pixels are read back from it.
   */
  static void drawGlowSprite(int x, int y, int frameId) {
    int w = sprites[4].getWidth(frameId);
    int h = sprites[4].getHeight(frameId);
    if (frameId == 217) {
      if (bgImage != null) {
        MathUtil.graphics.drawImage(bgImage, x - (w >> 1), y - (h >> 1), 0);
        return;
      }
      bgImage = Image.createImage(104, 104);
      if (glowPixels == null)
        glowPixels = new int[w * h];
      // get the light mask
      Frame frameObj = sprites[4];
      // The frame is drawn with its centre at (w/2, h/2), so its top-left lands at the image
      // origin before the w x h pixels are read.
      Graphics graphics = bgImage.getGraphics();
      int h2 = h >> 1;
      int w2 = w >> 1;
      Graphics arg0 = graphics; Frame f = frameObj;
      frameObj.draw(arg0, frameId, w2, h2, 0, 0, 0);
      bgImage.getRGB(glowPixels, 0, w, 0, 0, w, h);
    }
    else {
      if (glowImage != null) {
        MathUtil.graphics.drawImage(glowImage, x - (w >> 1), y - (h >> 1), 0);
        return;
      }
      glowImage = Image.createImage(104, 104);
      if (glowPixels == null)
        glowPixels = new int[w * h];
      // get the light mask
      Frame frameObj = sprites[4];
      Graphics graphics = glowImage.getGraphics();
      int h2 = h >> 1;
      int w2 = w >> 1;
      Graphics arg0 = graphics; Frame f = frameObj;
      frameObj.draw(arg0, frameId, w2, h2, 0, 0, 0);
      glowImage.getRGB(glowPixels, 0, w, 0, 0, w, h);
    }
    // mask colour --> white
    for (int i = 0; i < glowPixels.length; i++) {
      switch (glowPixels[i] & 0x00FFFFFF) {
        case 0x0000F8F8:
          glowPixels[i] = 0x00FFFFFF;
        break;
        default:
        break;
      }
    }
    // draw the mask on an offscreen
    if (frameId == 217) {
      bgImage.getGraphics().drawRGB(glowPixels, 0, w, 0, 0, w, h, true);
      // get the offscreen back to array
      bgImage.getRGB(glowPixels, 0, w, 0, 0, w, h);
    }
		else {
      glowImage.getGraphics().drawRGB(glowPixels, 0, w, 0, 0, w, h, true);
      // get the offscreen back to array
      glowImage.getRGB(glowPixels, 0, w, 0, 0, w, h);
    }
    // map the blended colours to the final translucent mask
    for (int i = 0; i < glowPixels.length; i++) {
      switch (glowPixels[i] & 0x00FFFFFF) {
        case 0x0000F8F8:
          glowPixels[i] = 0x708000FF;
        break;
        case 0x00F800F8:
          glowPixels[i] = 0x00FFFFFF;
        break;
        default:
          glowPixels[i] = 0xFF00FF00;
        break;
      }
    }
    if (frameId == 217) {
      bgImage = null;
      // The mutable work image is replaced by an immutable RGB image that holds the finished mask;
      // the scratch array is released after this.
      bgImage = Image.createRGBImage(glowPixels, w, h, true);
    }
		else {
      glowImage = null;
      glowImage = Image.createRGBImage(glowPixels, w, h, true);
    }
    glowPixels = null;
  }

  /**
   * Builds or draws the frame 218 shadow in the given ARGB colour; the reserved argument is not
   * read. The first call builds the mask into glowImage and returns without drawing, and after
   * that the cached image is drawn centred on (x, y).
   */
  static void drawShadowSprite(int x, int y, int reserved, int color) {
    int w = sprites[4].getWidth(218);
    int h = sprites[4].getHeight(218);
    if (glowImage != null) {
      MathUtil.graphics.drawImage(glowImage, x - (w >> 1), y - (h >> 1), 0);
      return;
    }
    if (glowPixels == null) {
      glowPixels = new int[w * h];
      // get the light mask
      if (glowImage == null)
        glowImage = Image.createImage(104, 104);
      Frame frameObj = sprites[4];
      Graphics graphics = glowImage.getGraphics();
      int h2 = h >> 1;
      int w2 = w >> 1;
      Graphics arg0 = graphics; Frame f = frameObj;
      frameObj.draw(arg0, 218, w2, h2, 0, 0, 0);
      glowImage.getRGB(glowPixels, 0, w, 0, 0, w, h);
      // mask colour --> white
      for (int i = 0; i < glowPixels.length; i++) {
        switch (glowPixels[i] & 0x00FFFFFF) {
          case 0x0000F8F8:
            glowPixels[i] = 0x00FFFFFF;
          break;
          default:
          break;
        }
      }
      // draw the mask on an offscreen
      glowImage.getGraphics().drawRGB(glowPixels, 0, w, 0, 0, w, h, true);
      // get the offscreen back to array
      glowImage.getRGB(glowPixels, 0, w, 0, 0, w, h);
      // map the blended colours to the final translucent mask
      for (int i = 0; i < glowPixels.length; i++) {
        switch (glowPixels[i] & 0x00FFFFFF) {
          case 0x0000F8F8: {
            // alpha of the given colour falls off from the centre of the frame outwards
            int value;
            // Without cameraTarget2 every mask pixel gets the colour unchanged. Otherwise alpha
            // falls off with an elliptical distance, in which horizontal offsets are rescaled to
            // the vertical half-height.
            if (cameraTarget2 == null) {
              value = color;
            } else {
              int halfW = w / 2;
              int halfH = h / 2;
              int row = i / w;
              int col = i - row * w;
              int dx = col > halfW ? col - halfW : halfW - col;
              int dy = row > halfH ? row - halfH : halfH - row;
              int dist = MathUtil.sqrt(dx * dx * halfH * halfH / (halfW * halfW) + dy * dy);
              int alpha = color >>> 24;
              int inner = alpha * 90 / 100;
              // Inside half of halfH, alpha eases from full to 90 percent, then falls linearly to
              // zero at halfH. For alpha 200 and halfH 40: inner is 180 and radius 20, so distance
              // 10 gives 190, distance 30 gives 90 and distance 40 gives 0.
              int radius = halfH * 50 / 100;
              int newAlpha;
              if (dist < radius) {
                int diff = alpha - inner;
                newAlpha = diff - diff * dist / radius + inner;
              } else {
                newAlpha = inner - inner * (dist - radius) / (halfH - radius);
              }
              value = (color & 0xFFFFFF) + (newAlpha << 24);
            }
            glowPixels[i] = value;
          }
          break;
          case 0x00F800F8:
            glowPixels[i] = 0x00FFFFFF;
          break;
          default:
            glowPixels[i] = 0xFF00FF00;
          break;
        }
      }
      glowImage = null;
      glowImage = Image.createRGBImage(glowPixels, w, h, true);
      return;
    }
    // Reached only when a pixel array exists but no cached image does; it draws the raw array
    // directly.
    MathUtil.graphics.drawRGB(glowPixels, 0, w, x - (w >> 1), y - (h >> 1), w, h, true);
  }


    private static void buildShadowMap() {
        // Width is the absolute value of 50 * sin(angleSeed) / 256.
        shadowWidth = 50 * MathUtil.sin(angleSeed) / 256 < 0 ? -(50 * MathUtil.sin(angleSeed) / 256) : 50 * MathUtil.sin(angleSeed) / 256;
        int angle = angleSeed;
        int h = 50 * MathUtil.sin(MathUtil.fullCircle - angle) / 256;
        if (h < 0) {
            int angle2 = angleSeed;
            h = -(50 * MathUtil.sin(MathUtil.fullCircle - angle2) / 256);
        } else {
            int angle2 = angleSeed;
            h = 50 * MathUtil.sin(MathUtil.fullCircle - angle2) / 256;
        }
        shadowHeight = h;
        // The buffer holds (w+1) x (h+1) pixels, all starting as transparent white (alpha zero),
        // so only the gradient line shows.
        bonusData = new int[(shadowWidth + 1) * (shadowHeight + 1)];
        for (int i = 0; i < bonusData.length; i++) {
            bonusData[i] = 0x00ffffff;
        }
        // The sign of the sine picks the diagonal: non-positive values run from the top-left to
        // the bottom-right, and positive values from the top-right to the bottom-left.
        if (MathUtil.sin(angleSeed) <= 0) {
            drawGradientLine(bonusData, shadowWidth + 1, 0, 0, shadowWidth, shadowHeight, 0x00ffffff, 48, 240);
        } else {
            drawGradientLine(bonusData, shadowWidth + 1, shadowWidth, 0, 0, shadowHeight, 0x00ffffff, 48, 240);
        }
    }

    static boolean isGamePaused() {
        return bossSpawned;
    }

    /**
     * Kind 4 always goes to slot 1 and every other kind to slot 0, so a second call with the same
     * kind replaces that slot. The gauge is left inactive with its frame counter reset until
     * initSlot runs.
     */
    private static void setSlot(int kind, int countB, int hp, int bonus, int drop) {
        int slotKind = kind;
        int index = kind == 4 ? 1 : 0;
        counterA[index] = slotKind;
        counterB[index] = countB;
        enemyHp[index] = hp;
        enemyBonus[index] = bonus;
        enemyDrop[index] = drop;
        enemyActive[index] = false;
        enemyFrames[index] = 0;
    }

    private static void startSlotZero(int span, int div, int timer) {
        initSlot(0, span, div, timer);
    }

    /**
     * The second argument is stored in cursorXs, which selects the mode, and the divisor always
     * restarts at 1. Modes 2 and 3 overwrite speed with -hp or with (max - hp), and modes 1 and 5
     * then scale speed by the difficulty percentage.
     */
    private static void initSlot(int slot, int kind, int span, int speed) {
        cursorXs[slot] = kind;
        enemySpan[slot] = span;
        enemyDiv[slot] = 1;
        enemyTimer[slot] = 0;
        enemySpeed[slot] = speed;
        ammo[slot] = 0;
        enemyActive[slot] = true;
        if (cursorXs[slot] == 2) {
            enemySpeed[slot] = -enemyHp[slot];
        } else if (cursorXs[slot] == 3) {
            enemySpeed[slot] = counterB[slot] - enemyHp[slot];
        }
        if (cursorXs[slot] == 1 || cursorXs[slot] == 5) {
            enemySpeed[slot] = enemySpeed[slot] * speedPercents[saveData[5]] / 100;
        }
    }

    static void setSlotMax(int max) {
        // Applies only to a slot 0 gauge of kind 2 in mode 1, and clamps the divisor to at least
        // 1; for example a max of 0 becomes 1.
        if (counterA[0] != 2 || cursorXs[0] != 1) {
            return;
        }
        enemyDiv[0] = max;
        if (enemyDiv[0] < 1) {
            enemyDiv[0] = 1;
        }
    }

    private static void drawSlots() {
        if (gameMode == 10) {
            return;
        }
        for (int slot = 0; slot < 2; slot++) {
            // Skips a slot that is both inactive and has no maximum. It also skips slot 1 while
            // cameraTarget2's attribute 2 is 10, and blinks a mode 4 gauge for its first 18 frames
            // by hiding it on two of every four frames.
            if (!enemyActive[slot] && counterB[slot] <= 0) {
                continue;
            }
            if (slot == 1 && counterA[slot] == 4 && cameraTarget2.attributes[2] == 10) {
                continue;
            }
            if (cursorXs[slot] == 4 && enemyFrames[slot] < 18 && enemyFrames[slot] % 4 > 1) {
                continue;
            }
            int slotX = slot == 1 ? 5 : 15;
            // Bar height is hp scaled to 57 px; for example 30 of 60 gives 28. Any positive hp
            // keeps at least 2 px visible.
            int barH = enemyHp[slot] * 57 / counterB[slot];
            int slotY = 32;
            if (currentLevel == 12 || currentLevel == 19) {
                // Levels 12 and 19 move slot 0 to the right edge and lower both gauges by 5 px.
                slotX = slot == 1 ? 5 : Screen.screenWidth - 15;
                slotY += 5;
            }
            if (enemyHp[slot] > 0 && barH < 2) {
                barH = 2;
            }
            if (cursorXs[slot] == 4 && enemyFrames[slot] > 18 && slot == 0) {
                // After frame 18, slot 0 in mode 4 slides right by 2 px per frame; for example
                // frame 25 gives +14.
                slotX += enemyFrames[slot] - 18 << 1;
            }
            sprites[9].draw(MathUtil.graphics, 23, slotX, slotY, 0, 0, 0);
            // The fill frame is drawn twice, each clipped to about half of barH: the top half is
            // drawn at the bar's top and the lower half at slotY. Together they show exactly barH
            // pixels rising from the gauge bottom.
            MathUtil.setClip(slotX, slotY + 57 - barH, 6, barH / 2 + 1);
            sprites[9].draw(MathUtil.graphics, 24, slotX, slotY + 57 - barH, 0, 0, 0);
            MathUtil.setClip(slotX, slotY + 57 - barH / 2, 6, barH / 2);
            sprites[9].draw(MathUtil.graphics, 24, slotX, slotY, 0, 0, 0);
            MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            // The overlay icon follows the gauge kind; kind 4 picks between two icons based on
            // cameraTarget2's attribute 24.
            switch (counterA[slot]) {
                case 0: {
                    sprites[9].draw(MathUtil.graphics, 27, slotX, slotY, 0, 0, 0);
                    break;
                }
                case 1: {
                    sprites[9].draw(MathUtil.graphics, 25, slotX, slotY, 0, 0, 0);
                    break;
                }
                case 2: {
                    sprites[9].draw(MathUtil.graphics, 26, slotX, slotY, 0, 0, 0);
                    break;
                }
                case 3: {
                    sprites[9].draw(MathUtil.graphics, 30, slotX, slotY, 0, 0, 0);
                    break;
                }
                case 4: {
                    if (cameraTarget2.attributes[24] == 3) {
                        sprites[9].draw(MathUtil.graphics, 31, slotX, slotY, 0, 0, 0);
                    } else {
                        sprites[9].draw(MathUtil.graphics, 32, slotX, slotY, 0, 0, 0);
                    }
                    break;
                }
                case 5: {
                    sprites[9].draw(MathUtil.graphics, 34, slotX, slotY, 0, 0, 0);
                    break;
                }
                default:
                    break;
            }
        }
    }

    public static void addSlotProgress(int amount, int slot) {
        // Adds to the slot's counter without bounds checks, so slot must be 0 or 1.
        ammo[slot] += amount;
    }

    private void drawMenuScreen() {
        MathUtil.graphics.setColor(0);
        MathUtil.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        MathUtil.graphics.setColor(0xB4B7BC);
        MathUtil.fillRect(0, 32, Screen.screenWidth, 73);
        MathUtil.graphics.setColor(0xDDDEE1);
        MathUtil.fillRect(0, 105, Screen.screenWidth, 26);
        MathUtil.graphics.setColor(0x859A9D);
        for (int i = 0; i < 8; i++) {
            // Thin lines are drawn every 9 px from y = 61 and heavier lines every 18 px from y =
            // 66, over the grey bands.
            MathUtil.drawLine(0, 61 + i * 9, Screen.screenWidth, 61 + i * 9);
        }
        MathUtil.graphics.setColor(0x395153);
        for (int i = 0; i < 4; i++) {
            MathUtil.drawLine(0, 66 + i * 18, Screen.screenWidth, 66 + i * 18);
        }
        sprites[4].draw(MathUtil.graphics, 234, 10, 63, 0, 0, 0);
        for (int i = 0; i < 4; i++) {
            // Each of the four grid units sets its alternate sprite to the unit's current frame,
            // so the icons mirror live animation; gridC[0] must hold ids that resolve.
            Actor unit = Actor.findById(gridC[0][i]);
            int frame = unit.animFrame2;
            Actor.altSprites[unit.action].setFrame(frame);
            iconMarkers[i].setAnimSpeed(animSpeed);
            iconMarkers[i].advance();
        }
        // Columns are 38 px apart starting at x = 33, so step 2 gives 109; the translucent
        // rectangles darken everything except a 46 px column centred there and the strip below y =
        // 118.
        int menuX = 33 + currentStep * 38;
        MathUtil.setClipDisabled(Integer.MIN_VALUE);
        MathUtil.fillTranslucentRect(MathUtil.graphics, 0, 32, menuX - 23, 86);
        MathUtil.fillTranslucentRect(MathUtil.graphics, menuX + 23, 32, Screen.screenWidth - (menuX + 23), 86);
        MathUtil.fillTranslucentRect(MathUtil.graphics, 0, 118, Screen.screenWidth, 13);
        sprites[5].draw(MathUtil.graphics, 11, menuX, 32, 0, 0, 0);
        // Cycles -1, 0, 1 every three frames, so the two arrows pulse outward and inward.
        int wobble = MathUtil.frameCounter % 3 - 1;
        sprites[4].draw(MathUtil.graphics, 182, menuX - 15 - wobble, 95, 0, 0, 0);
        sprites[4].draw(MathUtil.graphics, 181, menuX + 15 + wobble, 95, 0, 0, 0);
        drawMenuOverlay();
        sprites[2].setPalette(0);
        sprites[2].drawText(MathUtil.graphics, MathUtil.getText(229), ScreenLayout.titleX, 15, Graphics.HCENTER | Graphics.VCENTER, true);
        // The hint blinks: it is hidden for 6 of every 40 frames, while frameCounter % 40 is 5 or
        // less.
        if (MathUtil.frameCounter % 40 > 5) {
            sprites[2].drawText(MathUtil.graphics, MathUtil.getText(230), ScreenLayout.hintX, ScreenLayout.hintY, Graphics.HCENTER | Graphics.VCENTER, true);
        }
        String wrapped = sprites[1].wrapText(MathUtil.getText(231), ScreenLayout.textWidth);
        sprites[1].drawText(MathUtil.graphics, wrapped, ScreenLayout.textX, 36, Graphics.HCENTER | Graphics.VCENTER);
    }
}
