/**
 * Runs one frame of game logic as a state machine built on shared static fields. Each frame first
 * checks three secret key sequences and then the two gauge slots, which move a pending amount into
 * or out of each slot's value. If slot 0 is not in the middle of a bulk transfer, the frame goes
 * on to a menu sub-step, then a switch on gameMode for the current mode's input and animation,
 * then actor updates and camera drawing. After that come the typewriter message, scroll, health
 * bar, timed challenge and fade. Step counters such as counter, dieDelay and introStep must
 * advance in order across frames. Most modes end by restoring previousScene with setState and
 * calling executeCommand(100, 0, id, ...).
 */
public final class World
  extends MathUtil
  implements Sizes, Screen, Fractions, Collidable
{
  private static boolean initPending;
  public static int cameraY;
  public static int hoverIndex;
  private static int[] keyCodes = { 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 95, 96, 97, 98, 99 };
  private static int[] columnOffsets = { 0, 4, 8, 11, 16, 19, 21 };
  private static int inputKey;
  private static boolean dirty;
  private static boolean chargeArmed;
  /**
   * Set when key 18 is pressed while dirty in modes 1 and 2. It makes mode 1 leave at once and
   * makes mode 2 run all pending groups in a single frame.
   */
  private static boolean cinematicMode;
  public static Actor activeObject;
  public static int activeParam;
  /**
   * Indexed [column][row] over the map's tiles. Bit 0x8 marks a tile that stops the catch test in
   * slot mode 5.
   */
  public static byte[][] tileFlags;
  private static boolean debugOverlay;
  /**
   * Rows read by the ending sequence in mode 11. A row whose column 0 is not -1 and whose column 3
   * equals 1 gets a longer reveal delay.
   */
  private static int[][] itemTable;
  /**
   * Upper limit for bombCount, which mode 11 raises in steps of 5.
   */
  private static int maxBombs;
  private static int bombCount;
  /**
   * Mode 11 only lets bombCount drop by 5 while this value is above 127.
   */
  private static int jumpHeight;
  private static boolean debugBounds;
  /**
   * Horizontal sweep position in mode 14. It bounces between 30 and 120 and is mapped to cursorX.
   */
  private static int aimX;
  /**
   * Vertical sweep position in mode 14. It bounces between Viewport.aimMinY and Viewport.aimMaxY
   * and is mapped to cursorOffset.
   */
  private static int aimY;
  private static int cursorX;
  private static int cursorOffset;
  /**
   * Sweep direction in mode 14: true makes the per-frame delta negative, false positive. It flips
   * at each end of the range.
   */
  private static boolean hasTarget;
  /**
   * Milliseconds left in mode 14. It counts down only during steps 41 and 42, and when it reaches
   * zero the aim fails.
   */
  private static long deadline;
  /**
   * Mode 14 step: 41 sweeps X, 42 sweeps Y and reads the hit zone, 43 acts on choiceIndex.
   */
  private static int introStep;
  /**
   * Hit zone 0 to 4 taken from the target image colour under the cursor. It picks the command run
   * at step 43.
   */
  private static int choiceIndex;
  static int fallbackAmmo;
  private static int savedIndexA;
  static int reserveAmmo;
  private static int bonusLevel;
  private static int missileAmmo;
  /**
   * Pixels of the mode 14 target frame, row-major with the frame's width as stride.
   */
  private static int[] savedData;
  /**
   * Chooses which timed challenge runs while climbing is true. Value 6 also triggers the follow-up
   * after the challenge ends.
   */
  private static int focusSlot;
  private static boolean climbing;
  /**
   * Result of the last timed challenge: true for success.
   */
  private static boolean flagB;
  /**
   * Integer part of fallTime, compared against barWidth and the qte window.
   */
  private static int airTime;
  /**
   * Fixed-point progress with 8 fractional bits. For example, 0x300 gives airTime 3.
   */
  private static int fallTime;
  private static int barWidth;
  /**
   * Amount added to fallTime per frame or per press during challenges.
   */
  private static int cameraZoom;
  /**
   * Amount drained from fallTime per frame in challenge 5 when its keys are not pressed.
   */
  private static int cameraTarget;
  /**
   * Inclusive airTime window in which a press wins challenge 1.
   */
  private static int qteLeft;
  private static int qteRight;
  private static int keyIndex;
  /**
   * Digit keys that challenge 2 or 6 expects in order. cueIndex is the next one to match.
   */
  private static int[] cueDigits;
  private static int cueIndex;
  private static boolean bonusActive;
  /**
   * 0 makes the fade run forward toward dragStartX; any other value runs it back to 0.
   */
  private static int fadeDirection;
  private static int fadeMode;
  /**
   * Fade length in frames; dragStartY is the current frame and dragEndY the scaled output.
   */
  private static int dragStartX;
  private static int dragStartY;
  private static int dragEndY;
  /**
   * Per-slot kind. Kinds 1 to 5 change when a slot is skipped, whether it stays active after
   * emptying, and which linked actor reacts.
   */
  private static int[] counterA;
  /**
   * Per-slot maximum gauge value. enemyHp is clamped to it.
   */
  private static int[] counterB;
  /**
   * Per-slot gauge value, kept between 0 and counterB.
   */
  private static int[] enemyHp;
  /**
   * Command id run once when the gauge fills. It is set to -1 after use.
   */
  private static int[] enemyBonus;
  /**
   * Command id run when the gauge empties. Slots of kind 1 keep it so it can fire again.
   */
  private static int[] enemyDrop;
  private static boolean[] enemyActive;
  /**
   * Per-slot transfer mode 0 to 5. It decides how enemySpeed feeds ammo and how fast ammo moves
   * into enemyHp.
   */
  private static int[] cursorXs;
  private static int[] enemySpan;
  private static int[] enemyDiv;
  private static int[] enemyTimer;
  private static int[] enemySpeed;
  /**
   * Per-slot pending amount still to move into enemyHp. Positive values raise the gauge, negative
   * values lower it.
   */
  private static int[] ammo;
  private static int[] enemyFrames;
  private static int currentStep;
  private static boolean hasKey;
  public static boolean inMenu;
  /**
   * Menu sub-step while inMenu is true. -1 means nothing pending.
   */
  private static int gridStepA;
  private static int firstTarget;
  private static int gridStepC;
  /**
   * Compared against 0, 1, 4, 5 and 6 to choose the accepted confirm key. Adding 80 after a
   * confirm moves it past every value checked.
   */
  public static int coins;
  private static int bannerTextId;
  private static int combo2Index;
  /**
   * Secret key sequences. Each one is matched against pollKey with its own progress index.
   */
  private static int[] combo2;
  public static boolean blinkOn;
  private static boolean keysEnabled;
  private static int combo1Index;
  private static int[] attackSlots;
  private static int combo3Index;
  private static int[] combo3;
  public static boolean busy;
  public static Frame[] sprites;
  public static int gameMode;
  private static int previousScene;
  public static int lastScene;
  private static long debugMillis;
  public static int animSpeed;
  public static int currentLevel;
  public static Actor playerUnit;
  public static Actor cameraTarget2;
  public static int kills;
  public static Actor camera2;
  private static int bossPhase;
  /**
   * Half-range of the countD oscillator. Zero stops the oscillator and the actor updates.
   */
  private static int countC;
  public static int countD;
  /**
   * Step by which countD moves each frame. Its sign flips at each end of the range.
   */
  private static int combo;
  private static int fuelB;
  private static boolean bonusActive2;
  private static int dragDir;
  public static int scrollOffset;
  /**
   * Persistent bytes. Bytes 21 to 24 hold a little-endian int total, and byte 26 plus a row holds
   * per-row flag bits.
   */
  private static byte[] saveData;
  private static int charIndex;
  private static int charWidth;
  private static int textLineCount;
  /**
   * Milliseconds left in the aiming mode 13. Running out aborts with actionArg2.
   */
  private static int stealthTimer;
  /**
   * Command id run when mode 13 succeeds. actionArg2 is run on timeout or on a failed challenge 6.
   */
  private static int actionArg;
  private static int actionArg2;
  public static Actor cursorSprite;
  private static Sprite aimBar;
  private static Sprite aimBar2;
  private static boolean cursorHidden;
  private static boolean cursorLocked;
  /**
   * Aim cursor position in mode 13. It is clamped to the Layout2 min/max box.
   */
  private static int centerX;
  private static int centerY;
  private static int moveSpeed;
  private static Sprite buttonFire;
  /**
   * Message revealed by the typewriter. textD holds the prefix shown so far and textWidth2 its
   * pixel width.
   */
  private static String message;
  private static String textD;
  private static int textIndex;
  private static int textWidth2;
  private static long messageTime;
  private static long charTime;
  private static int messageHold;
  /**
   * Rows 0 to 2 hold per-step values for mode 18. Mode 6 indexes it as [listIndex][1].
   */
  private static int[][] gridC;
  private static int listIndex;
  private static int cursorBaseX;
  private static int cursorTargetX;
  private static int cursorTargetY;
  private static int menuCount;
  /**
   * Size of the wrap-around choice in mode 7. eventIndex stays between 0 and eventCount - 1.
   */
  private static int eventCount;
  private static int eventIndex;
  private static int idleTimer;
  public static int gateOpen;
  private static int delayTicks;
  private static boolean animating;
  private static boolean flagI;
  private static int dialogKind;
  private static Sprite[] iconMarkers;
  public static int healthBar;
  public static int healthPhase;
  private static int cursorRow;
  private static int counter;
  private static int pendingAction;
  /**
   * Counters for the mode 10 marker slide: cutsceneAccum covers the first half width, cutsceneDist
   * the full width.
   */
  private static int cutsceneTimer;
  private static int cutsceneAccum;
  private static int cutsceneDist;
  private static Sprite confirmMarker;
  /**
   * Step of the ending sequence in mode 11. 0 initialises and jumps to 4; later steps run in order
   * up to 10.
   */
  private static int dieDelay;
  private static int endingLevel;
  private static int endingTimer;
  private static int endingRows;
  private static int endingRow;
  private static int endingRowTimer;
  /**
   * Score of this ending. scoreDelta is its change and scoreBonus the animated count toward
   * scoreDelta.
   */
  private static int savedScore;
  private static int scoreDelta;
  private static int scoreBonus;
  private static boolean flagK;
  private static boolean flagL;
  
  /**
   * Advances the whole game by one frame and reads input through MathUtil's key queries and
   * frameTime. Its work depends on fields set by earlier frames and by setState or executeCommand.
   * If slot 0 of the gauges is moving a pending amount in transfer modes 0, 2 or 3, everything
   * after the gauge loop is skipped for that frame, including drawing. The fade branch can return
   * early after calling clearPending.
   */
  private void updateFrame()
  {
    // secret key sequences
    cheats:
    {
      int key;
      // The key is polled once and shared by all three sequences, so one press can advance several
      // of them. A result of -1 means no key and keeps progress; any other wrong key resets that
      // sequence to its start.
      if ((key = MathUtil.pollKey()) == attackSlots[combo1Index])
      {
        // When the sequence completes, blinkOn toggles and the labeled break skips the other two
        // checks for this frame.
        if (++combo1Index == attackSlots.length)
        {
          combo1Index = 0;
          blinkOn = (!blinkOn);
          triggerLevel(1, 37, false);
          break cheats;
        }
      }
      else if (key != -1)
      {
        combo1Index = 0;
      }
      if (key == combo2[combo2Index])
      {
        if (++combo2Index == combo2.length)
        {
          combo2Index = 0;
          // pendingAction becomes the first of flags 0, 1 and 2 that isFlagSet reports unset for
          // cursorRow, or 2 when the first two are set. Mode 10 step 6 later stores this bit in
          // saveData.
          if (!isFlagSet(cursorRow, 0)) {
            pendingAction = 0;
          } else if (!isFlagSet(cursorRow, 1)) {
            pendingAction = 1;
          } else {
            pendingAction = 2;
          }
          // Mode 10 is only entered when countBits does not report all three flags for cursorRow.
          if (countBits(cursorRow) != 3)
          {
            busy = true;
            setState(10);
            startLevel(1, 37, false);
          }
          break cheats;
        }
      }
      else if (key != -1)
      {
        combo2Index = 0;
      }
      if (key == combo3[combo3Index])
      {
        if (++combo3Index == combo3.length)
        {
          combo3Index = 0;
          keysEnabled = (!keysEnabled);
          startLevel(1, 37, false);
        }
      }
      else if (key != -1)
      {
        combo3Index = 0;
      }
    }
    
    // Checks the two gauge slots in order. break enemies ends the loop, so when slot 0 finishes
    // its mode 4 animation, slot 1 is not processed that frame.
    enemies:
    for (int slot = 0; slot < 2; slot++)
    {
      // A slot is skipped when it is inactive, when it is kind 5 outside mode 0, or when it is
      // kind 1 or 2 in modes 1, 6 or 10 or while climbing.
      if ((!enemyActive[slot]) || ((counterA[slot] == 5) && (gameMode != 0)) || (((counterA[slot] == 2) || (counterA[slot] == 1)) && ((gameMode == 1) || (gameMode == 6) || (gameMode == 10) || (climbing)))) {
        continue;
      }
      switch (cursorXs[slot])
      {
      case 0: 
      case 2: 
      case 3: 
        // Modes 0, 2 and 3 move the whole enemySpeed into ammo at once and clear it. The amount
        // then drains into the gauge at the per-frame step.
        if (enemySpeed[slot] == 0) break;
        ammo[slot] += enemySpeed[slot];
        enemySpeed[slot] = 0;
        break;
      case 1: 
        if (enemySpeed[slot] == 0) break;
        // Mode 1 adds 40 per frame and releases enemySpeed once the timer passes enemySpan /
        // enemyDiv. For example, with span 400 and div 2 the threshold is 200: the timer reaches
        // 240 on the sixth frame and keeps the 40 remainder.
        enemyTimer[slot] += 40;
        if (enemyTimer[slot] > enemySpan[slot] / enemyDiv[slot])
        {
          enemyTimer[slot] -= enemySpan[slot] / enemyDiv[slot];
          ammo[slot] += enemySpeed[slot];
        }
        break;
      case 4: 
        // The animation frame advances to 18 and then holds while the gauge is above zero. Once
        // past 38 the slot turns off.
        if ((enemyFrames[slot] < 18) || (enemyHp[slot] <= 0)) {
          enemyFrames[slot] += 1;
        }
        if (enemyFrames[slot] > 38)
        {
          enemyActive[slot] = false;
          break enemies;
        }
        break;
      case 5: 
      {
        int width = sprites[4].width(218);
        int height = sprites[4].height(218);
        int[] area = new int[4];
        int focusX = Actor.focusX >> 8;
        int focusY = Actor.focusY >> 8;
        // Builds a box at 40% of the frame's width and height on each side of the focus point; the
        // >> 8 turns fixed-point focus into pixels. For example, width 50 gives ±20 px.
        area[0] = (focusX - width * 40 / 100);
        area[2] = (focusX + width * 40 / 100);
        area[1] = (focusY - height * 40 / 100);
        area[3] = (focusY + height * 40 / 100);
        
        // Pixel edges are shifted by the map offsets and divided by the 12-pixel tile size to get
        // tile indices.
        int mapOffsetX = Sprite.mapInfo[0][12];
        int mapOffsetY = Sprite.layerOffset(0) - 12;
        int tileLeft = (area[0] + mapOffsetX) / 12;
        int tileTop = (area[1] + mapOffsetY) / 12;
        int tileRight = (area[2] + mapOffsetX) / 12;
        int tileBottom = (area[3] + mapOffsetY) / 12;
        // Each tile index is clamped to the map grid, columns by mapInfo[0][2] and rows by
        // mapInfo[0][3]. For example, tileLeft -3 becomes 0, and 99 on a 40-column map becomes 39.
        int firstColumn = 0 > (Sprite.mapInfo[0][2] - 1 < tileLeft ? Sprite.mapInfo[0][2] - 1 : tileLeft) ? 0 : Sprite.mapInfo[0][2] - 1 < tileLeft ? Sprite.mapInfo[0][2] - 1 : tileLeft;
        
        int firstRow = 0 > (Sprite.mapInfo[0][3] - 1 < tileTop ? Sprite.mapInfo[0][3] - 1 : tileTop) ? 0 : Sprite.mapInfo[0][3] - 1 < tileTop ? Sprite.mapInfo[0][3] - 1 : tileTop;
        
        int lastColumn = 0 > (Sprite.mapInfo[0][2] - 1 < tileRight ? Sprite.mapInfo[0][2] - 1 : tileRight) ? 0 : Sprite.mapInfo[0][2] - 1 < tileRight ? Sprite.mapInfo[0][2] - 1 : tileRight;
        
        int lastRow = 0 > (Sprite.mapInfo[0][3] - 1 < tileBottom ? Sprite.mapInfo[0][3] - 1 : tileBottom) ? 0 : Sprite.mapInfo[0][3] - 1 < tileBottom ? Sprite.mapInfo[0][3] - 1 : tileBottom;
        
        // a blocking tile inside the area prevents the catch
        boolean blocked = false;
        search:
        for (int column = firstColumn; column <= lastColumn; column++) {
          for (int row = firstRow; row <= lastRow; row++) {
            if ((tileFlags[column][row] & 0x8) != 0)
            {
              blocked = true;
              break search;
            }
          }
        }
        boolean caught;
        if (blocked)
        {
          caught = false;
        }
        else
        {
          // With no blocking tile, the catch itself uses a tighter 30% box, and camera2's screen
          // point must fall inside it.
          area[0] = (focusX - width * 30 / 100);
          area[2] = (focusX + width * 30 / 100);
          area[1] = (focusY - height * 30 / 100);
          area[3] = (focusY + height * 30 / 100);
          caught = Actor.containsPoint(camera2.screenX, camera2.screenY, area);
        }
        if (caught)
        {
          // A catch sets ammo to the remaining gap, so the gauge fills up to counterB over the
          // next frames, and kills increases by one.
          ammo[slot] = (counterB[slot] - enemyHp[slot]);
          kills++;
          break;
        }
        if (enemySpeed[slot] == 0) break;
        // Without a catch, the gauge drains by enemySpeed each time enemySpan milliseconds of
        // frame time pass.
        enemyTimer[slot] += MathUtil.frameTime;
        if (enemyTimer[slot] > enemySpan[slot])
        {
          enemyTimer[slot] -= enemySpan[slot];
          ammo[slot] -= enemySpeed[slot];
        }
        break;
      }
      default: 
        break;
      }
      
      // Per-frame transfer step: 3 for modes 2, 3 and 4, enemySpeed for mode 5, otherwise 1.
      int step = 1;
      if ((cursorXs[slot] == 2) || (cursorXs[slot] == 3)) {
        step = 3;
      } else if (cursorXs[slot] == 4) {
        step = 3;
      } else if (cursorXs[slot] == 5) {
        step = enemySpeed[slot];
      }
      // Moves one step between ammo and the gauge, and ammo is clamped at zero. For example, ammo
      // 2 with step 3 adds 3 to the gauge and leaves ammo at 0; the checks below then clamp the
      // gauge.
      if (ammo[slot] != 0)
        if (ammo[slot] > 0)
        {
          enemyHp[slot] += step;
          ammo[slot] -= step;
          if (ammo[slot] < 0) {
            ammo[slot] = 0;
          }
        } else
        {
          enemyHp[slot] -= step;
          ammo[slot] += step;
          if (ammo[slot] > 0) {
            ammo[slot] = 0;
          }
        }
      if (enemyHp[slot] <= 0)
      {
        enemyHp[slot] = 0;
        // A kind-3 slot enters bossPhase 1 the first time it empties and stays active afterward.
        if ((counterA[slot] == 3) && (bossPhase == 0)) {
          bossPhase += 1;
        }
        // The empty command runs unless the slot is in mode 2. Kind 1 keeps its command id, and
        // every kind except 3 turns off.
        if ((enemyDrop[slot] > 0) && (cursorXs[slot] != 2))
        {
          executeCommand(100, 0, enemyDrop[slot], -1, -1, -1, -1, -1, -1);
          if (counterA[slot] != 1) {
            enemyDrop[slot] = -1;
          }
          if (counterA[slot] != 3) {
            enemyActive[slot] = false;
          }
        }
      }
      else if (enemyHp[slot] >= counterB[slot])
      {
        enemyHp[slot] = counterB[slot];
        // The full command runs once, unless the slot is in mode 3, and then the slot turns off.
        if ((enemyBonus[slot] > 0) && (cursorXs[slot] != 3))
        {
          executeCommand(100, 0, enemyBonus[slot], -1, -1, -1, -1, -1, -1);
          enemyBonus[slot] = -1;
          enemyActive[slot] = false;
        }
      }
      
      if (counterA[slot] == 4)
      {
        if (enemyHp[slot] <= 0)
        {
          // When a kind-4 slot empties, cameraTarget2's state[2] is set to 3 once. The guard stops
          // startLevel and disableSound from repeating on later frames. Above zero and up to 20,
          // effect 7 plays every frame.
          if (cameraTarget2.state[2] != 3)
          {
            cameraTarget2.state[2] = 3;
            cameraTarget2.state[16] = 0;
            startLevel(2, -1, false);
            Actor.disableSound();
          }
        }
        else if (enemyHp[slot] <= 20) {
          cameraTarget2.playEffect(7);
        }
      }
      if ((counterA[slot] == 3) && (bossPhase > 0) && (enemyHp[slot] <= counterB[slot] / 2) && 
        (enemyHp[slot] > 0)) {
        camera2.playEffect(7);
      }
    }
    // The rest of the frame runs only when slot 0 is not bulk-transferring in modes 0, 2 or 3, or
    // when it has no pending amount.
    if ((cursorXs[0] != 2) && (cursorXs[0] != 3) && (cursorXs[0] != 0) || 
      (ammo[0] == 0)) {
      if (inMenu) {
        switch (gridStepA)
        {
        case 0: 
        {
          // coins decides which key pair confirms. Pressing key 18 or 19 leaves the switch without
          // clearing keys; any other unconfirmed frame clears keys so stale presses are not
          // counted.
          boolean confirmed = false;
          if ((coins == 5) && ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5)))) {
            confirmed = true;
          } else if ((coins == 4) && ((MathUtil.isKeyPressed(10)) || (MathUtil.isKeyPressed(3)))) {
            confirmed = true;
          } else if ((coins == 6) && ((MathUtil.isKeyPressed(12)) || (MathUtil.isKeyPressed(4)))) {
            confirmed = true;
          } else if ((coins == 0) && (MathUtil.isKeyPressed(6))) {
            confirmed = true;
          } else if ((coins == 1) && (MathUtil.isKeyPressed(16))) {
            confirmed = true;
          } else if ((MathUtil.isKeyPressed(18)) || (MathUtil.isKeyPressed(19)))
            break;
          if (confirmed)
          {
            hasKey = false;
            gridStepA = -1;
            bannerTextId = -1;
            coins += 80;
          }
          else
          {
            MathUtil.clearKeys();
          }
          break;
        }
        case 1: 
        {
          boolean confirmed = false;
          // Confirms only when none of the listed keys was pressed this frame and the direction
          // key for coins is held. The target actor's position must also lie inside playerUnit's
          // hit box.
          if (!MathUtil.isKeyPressed(11) && !MathUtil.isKeyPressed(5) && !MathUtil.isKeyPressed(6) && !MathUtil.isKeyPressed(16) && 
            !MathUtil.isKeyPressed(8) && !MathUtil.isKeyPressed(1) && !MathUtil.isKeyPressed(14) && !MathUtil.isKeyPressed(2) && 
            !MathUtil.isKeyPressed(7) && !MathUtil.isKeyPressed(9) && !MathUtil.isKeyPressed(13) && !MathUtil.isKeyPressed(15))
          {
            if ((coins == 4) && ((MathUtil.isKeyHeld(10)) || (MathUtil.isKeyHeld(3)))) {
              confirmed = true;
            } else if ((coins == 6) && ((MathUtil.isKeyHeld(12)) || (MathUtil.isKeyHeld(4)))) {
              confirmed = true;
            } else if ((MathUtil.isKeyPressed(18)) || (MathUtil.isKeyPressed(19)))
              break;
          }
          if (confirmed)
          {
            Actor target = Actor.findById(gridStepC);
            if (Actor.containsPoint(target.x >> 8, target.y >> 8, playerUnit.hitBox))
            {
              hasKey = false;
              gridStepA = -1;
              bannerTextId = -1;
              coins += 80;
              MathUtil.clearKeys();
            }
          }
          else
          {
            MathUtil.clearKeys();
          }
          break;
        }
        case 2: 
          // activeParam climbs by 8 per frame and ends clamped at 100. For example, 96 goes to 104
          // and is set to 100 on the next frame. A value of 0 or below ends the step at once.
          if (activeParam > 100)
          {
            activeParam = 100;
            gridStepA = -1;
          }
          else if (activeParam > 0)
          {
            activeParam += 8;
          }
          else
          {
            gridStepA = -1;
          }
          break;
        case 3: 
        {
          // Runs one attack from firstTarget's actor on gridStepC's actor and then clears the
          // sub-step.
          Actor source = Actor.findById(firstTarget);
          source.attack(Actor.findById(gridStepC), coins == 1, false, source.kind == 5, 
            source.state[4]);
          gridStepA = -1;
          break;
        }
        default: 
          break;
        }
      }
      
      boolean updateActors = false;
      if (gameMode != 11) {
        // Counts play time in milliseconds for the ending score, but not during the ending itself.
        debugMillis += (long) MathUtil.frameTime;
      }
      
      switch (gameMode)
      {
      case 0: 
        dispatchActors();
        updateActors = true;
        break;
      case 1: 
        if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5))) {
          // Confirm skips ahead by a page of textLineCount. The mode returns to previousScene once
          // charIndex reaches charWidth or a skip was asked.
          charIndex += textLineCount;
        }
        if ((dirty) && (MathUtil.isKeyPressed(18)))
        {
          cinematicMode = true;
          MathUtil.clearKey(18);
          startLevel(1, 36, false);
        }
        if ((charIndex >= charWidth) || (cinematicMode)) setState(previousScene);
        break;
      case 2: 
        dispatchActors();
        if (!hasKey)
        {
          // A skip runs stepGroup repeatedly within this frame while dirty stays true. It stops
          // when a group finishes, when the mode becomes 11 (sending it to 22), or when the mode
          // leaves 1, 2, 3 and 8.
          if (((dirty) && (MathUtil.isKeyPressed(18))) || (cinematicMode)) {
            cinematicMode = true;
            MathUtil.clearKeys();
            while (dirty)
            {
              if (stepGroup())
              {
                deactivateBlock();
                break;
              }
              // The mode is read after stepGroup, so setState can restore it once deactivateBlock
              // and finishTransition have run.
              int mode = gameMode;
              if (mode == 11)
              {
                setState(22);
                break;
              }
              if (((gameMode != 2) && (gameMode != 1) && (gameMode != 3) && 
                (gameMode != 8)) || (gameMode == 6))
              {
                deactivateBlock();
                finishTransition();
                setState(mode);
                break;
              }
            }
            // After a skip, actors are reindexed and all skip flags are cleared so the next frame
            // runs normally.
            Actor.reindex(true);
            dirty = false;
            cinematicMode = false;
            bonusActive2 = false;
          }
          else if (stepGroup()) {
            deactivateBlock();
          }
        }
        updateActors = true;
        break;
      case 3: 
        finishTransition();
        updateActors = true;
        break;
      case 5: 
        dispatchActors();
        updateActors = true;
        break;
      case 6: 
        if (menuCount >= 1) {
          if ((MathUtil.isKeyPressed(8)) || (MathUtil.isKeyPressed(1)))
          {
            if (listIndex > 0)
            {
              // Moving the list cursor recomputes the highlight's y position. The line gap between
              // the entry's start index and its prefix end is multiplied by the font's line pitch.
              // For example, 3 lines with font height 12 and spacing 2 add 42.
              cursorBaseX = computeStartIndex(--listIndex);
              cursorTargetY = prefixEnd(listIndex);
              cursorTargetX = (Bounds.heightMinus67 + 11 + (cursorTargetY - cursorBaseX) * (sprites[1]
                .fontHeight() + sprites[1].lineSpacing()));
            }
          }
          else if ((MathUtil.isKeyPressed(14)) || (MathUtil.isKeyPressed(2)))
          {
            if (listIndex < menuCount - 1)
            {
              cursorBaseX = computeStartIndex(++listIndex);
              cursorTargetY = prefixEnd(listIndex);
              cursorTargetX = (Bounds.heightMinus67 + 11 + (cursorTargetY - cursorBaseX) * (sprites[1]
                .fontHeight() + sprites[1].lineSpacing()));
            }
          }
          else if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5)))
          {
            MathUtil.clearKeys();
            // The scene is restored before the chosen entry's command runs, so the command starts
            // in that scene.
            setState(previousScene);
            executeCommand(100, 0, gridC[listIndex][1], -1, -1, -1, -1, -1, -1);
          }
        }
        break;
      case 7: 
        if ((MathUtil.isKeyPressed(10)) || (MathUtil.isKeyPressed(3)))
        {
          // Both directions wrap: with eventCount 4, moving left from 0 goes to 3 and moving right
          // from 3 goes to 0.
          if (--eventIndex < 0) {
            eventIndex = (eventCount - 1);
          }
        }
        else if ((MathUtil.isKeyPressed(12)) || (MathUtil.isKeyPressed(4)))
        {
          if (++eventIndex >= eventCount) {
            eventIndex = 0;
          }
        }
        else if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5)))
        {
          idleTimer = 2;
        }
        break;
      case 8: 
        // Confirm is only accepted once dragDir has reached 2; dragDir 3 returns to previousScene.
        if (((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5))) && 
          (dragDir == 2)) {
          dragDir = 3;
        }
        if (dragDir == 3) {
          setState(previousScene);
        }
        updateActors = true;
        break;
      case 9: 
        delayTicks += 1;
        // Waits until gateOpen clears, or at most 46 frames by delayTicks, before returning.
        if ((gateOpen == 0) || (delayTicks > 45))
        {
          gateOpen = 0;
          setState(previousScene);
        }
        dispatchActors();
        updateActors = true;
        break;
      case 10: 
        switch (counter)
        {
        case 0: 
          // Step 0 places the marker at half screen width and y 161. Its animation comes from the
          // old cursorRow flags before cursorRow is recomputed from currentLevel.
          confirmMarker = new Sprite(sprites[4], Screen.screenWidth >> 1, 161);
          confirmMarker.setAnimation(21 + countBits(cursorRow), 1);
          cutsceneTimer = 0;
          cutsceneAccum = 0;
          cutsceneDist = 0;
          cursorRow = findThresholdIndex(currentLevel);
          Actor.clearFlags();
          counter += 1;
          break;
        case 1: 
          if (cutsceneTimer >= 10)
          {
            cutsceneTimer = -140;
            counter += 1;
            startLevel(1, 37, false);
          }
          else
          {
            cutsceneTimer += 1;
          }
          break;
        case 2: 
          // The slide moves at 161 pixels per second of frame time. For example, a 50 ms frame
          // adds 8. The first half-width fills cutsceneAccum, then the marker x is set from
          // cutsceneDist.
          if ((cutsceneAccum += MathUtil.frameTime * 161 / 1000) > Screen.screenWidth >> 1)
          {
            cutsceneAccum = (Screen.screenWidth >> 1);
            confirmMarker.x = (cutsceneDist - (Screen.screenWidth >> 1));
            counter += 1;
          }
          break;
        case 3: 
          // cutsceneDist grows at the same rate up to the full width, so marker x moves from minus
          // half width to plus half width.
          if ((cutsceneDist += MathUtil.frameTime * 161 / 1000) > Screen.screenWidth)
          {
            cutsceneDist = Screen.screenWidth;
            counter += 1;
          }
          confirmMarker.x = (cutsceneDist - (Screen.screenWidth >> 1));
          break;
        case 4: 
          confirmMarker.advance(animSpeed);
          if (confirmMarker.isFinished()) {
            counter += 1;
          }
          break;
        case 5: 
          counter += 1;
          break;
        case 6: 
          if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5)))
          {
            setState(previousScene);
            int row = cursorRow;
            int action = pendingAction;
            // Stores pendingAction as a bit in the save byte for this row and writes the save,
            // using the cursorRow set in step 0.
            saveData[(row + 26)] = ((byte)(saveData[(row + 26)] | 1 << action));
            writeSaveData();
            busy = false;
            confirmMarker = null;
            startLevel(1, 28, false);
            Actor.refresh(true);
          }
          break;
        default: 
          break;
        }
        break;
      case 11: 
        switch (dieDelay)
        {
        case 0: 
          endingTimer = 0;
          // Step 0 resets the ending counters and records the level, then jumps to step 4.
          // savedScore starts at -1.
          endingRows = countSlots();
          endingRow = 0;
          endingRowTimer = 0;
          endingLevel = currentLevel;
          savedScore = -1;
          flagK = false;
          flagL = false;
          Sprite.clearCache();
          startLevel(0, 4, false);
          dieDelay = 4;
          break;
        case 4: 
          // The header timer rises 8 per frame to 184, which takes 23 frames; confirm skips it.
          if ((endingTimer += 8) >= 184)
          {
            endingTimer = 184;
            dieDelay = 5;
          }
          else if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5)))
          {
            endingTimer = 184;
            dieDelay = 5;
          }
          break;
        case 5: 
          // Each row takes 10 timer units per frame against its delay: 100 for rows marked in
          // itemTable, giving 10 frames, and 0 otherwise. Confirm reveals all rows and sets flagL.
          if (endingRow < endingRows)
          {
            endingRowTimer += 10;
            int rowDelay = 0;
            if ((itemTable[endingRow][0] != -1) && (itemTable[endingRow][3] == 1)) {
              rowDelay = 100;
            }
            if (endingRowTimer >= rowDelay)
            {
              endingRow += 1;
              endingRowTimer = 0;
            }
            if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5)))
            {
              endingRow = endingRows;
              endingRowTimer = 0;
              flagL = true;
            }
          }
          else
          {
            int previous = savedScore;
            long elapsed = debugMillis;
            int seconds = (int)(elapsed / 1000L);
            // The new score subtracts 100 per elapsed minute of debugMillis from the previous
            // value, adjusted by previous / 50, and is floored at zero.
            int score = previous - (seconds / 60 - previous / 50) * 100;
            if (score < 0) {
              score = 0;
            }
            
            scoreDelta = (score - savedScore);
            // If the rows were skipped, the count-up starts already finished.
            if (flagL) {
              scoreBonus = scoreDelta;
            } else {
              scoreBonus = 0;
            }
            savedScore = score;
            dieDelay = 6;
          }
          break;
        case 6: 
          // scoreBonus counts toward scoreDelta in steps of 10 and snaps on the last step. For
          // example, a delta of 25 shows 10, 20, 25. Confirm snaps at once.
          if ((scoreBonus < 0 ? -scoreBonus : scoreBonus) < (scoreDelta < 0 ? -scoreDelta : scoreDelta))
          {
            if (scoreDelta > 0) {
              if (scoreDelta - scoreBonus > 10)
              {
                scoreBonus += 10;
              } else {
                scoreBonus = scoreDelta;
              }
            } else if (scoreDelta - scoreBonus < -10)
            {
              scoreBonus -= 10;
            }
            else {
              scoreBonus = scoreDelta;
            }
            
            if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5)))
            {
              scoreBonus = scoreDelta;
            }
          }
          
          if (scoreBonus == scoreDelta)
          {
            // Adds this score to the stored total and writes it back little-endian into saveData
            // bytes 21 to 24. flagK records whether countStars rose because of it.
            int score = savedScore;
            int starsBefore = countStars();
            int total = readScoreRecord() + score;
            saveData[21] = ((byte)total);
            saveData[22] = ((byte)(total >> 8));
            saveData[23] = ((byte)(total >> 16));
            saveData[24] = ((byte)(total >> 24));
            writeSaveData();
            flagK = (countStars() > starsBefore);
            if (flagK) dieDelay = 7;
            else advanceState(); 
          }
          break;
        case 7: 
          if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5)))
          {
            boolean hasMore;
            // Star counts 1, 4, 7, 9 and 11 go straight to advanceState; other counts show step 8
            // first.
            switch (countStars())
            {
            case 1: 
            case 4: 
            case 7: 
            case 9: 
            case 11: 
              hasMore = false;
              break;
            default: 
              hasMore = true;
            }
            
            if (hasMore) dieDelay = 8;
            else {
              advanceState();
            }
          }
          break;
        case 8: 
          if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5)))
          {
            advanceState();
          }
          break;
        case 9: 
          if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5)))
          {
            setState(2);
            busy = false;
          }
          break;
        case 10: 
          if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5)))
          {
            setState(2);
            busy = false;
          }
          break;
        default: 
          break;
        }
        
        // Key 14 or 2 takes 5 bombs while jumpHeight is above 127; key 8 or 1 adds 5 without going
        // over maxBombs.
        if (((MathUtil.isKeyPressed(14)) || (MathUtil.isKeyPressed(2))) && 
          (jumpHeight > 127))
        {
          bombCount -= 5;
        }
        if (((MathUtil.isKeyPressed(8)) || (MathUtil.isKeyPressed(1))) && 
          (bombCount + 5 <= maxBombs))
        {
          bombCount += 5;
        }
        
        setPendingState(-1, -1, false);
        break;
      case 12: 
        dispatchActors();
        break;
      case 13: 
        // While animating, control passes to the script block and dialogKind records which mode to
        // resume.
        if (animating)
        {
          dialogKind = 13;
          activateBlock(Actor.scriptCursor);
        }
        else
        {
          int dx = 0;
          int dy = 0;
          // Held keys give a direction of ±moveSpeed on each axis. Keys 9, 7, 13 and 15 set both
          // axes and replace the other keys.
          if ((MathUtil.isKeyHeld(2)) || (MathUtil.isKeyHeld(14))) {
            dy = moveSpeed;
          } else if ((MathUtil.isKeyHeld(1)) || (MathUtil.isKeyHeld(8))) {
            dy = -moveSpeed;
          }
          if ((MathUtil.isKeyHeld(4)) || (MathUtil.isKeyHeld(12))) {
            dx = moveSpeed;
          } else if ((MathUtil.isKeyHeld(3)) || (MathUtil.isKeyHeld(10))) {
            dx = -moveSpeed;
          }
          if ((dx != 0) && (dy != 0))
          {
            dx = (dx < 0 ? -1 : 1) * moveSpeed;
            dy = (dy < 0 ? -1 : 1) * moveSpeed;
          }
          if (MathUtil.isKeyHeld(9))
          {
            dx = moveSpeed;
            dy = -moveSpeed;
          }
          else if (MathUtil.isKeyHeld(7))
          {
            dx = -moveSpeed;
            dy = -moveSpeed;
          }
          else if (MathUtil.isKeyHeld(13))
          {
            dx = -moveSpeed;
            dy = moveSpeed;
          }
          else if (MathUtil.isKeyHeld(15))
          {
            dx = moveSpeed;
            dy = moveSpeed;
          }
          int offsetX = 0;
          int offsetY = 0;
          if (!cursorHidden)
          {
            // Offset from the cursor to the target centre. It stays zero once the cursor is
            // hidden.
            offsetX = centerX - (Layout2.targetLeft + Layout2.targetRight >> 1);
            offsetY = centerY - Layout2.targetY;
          }
          // near the target the cursor starts to shake
          int distance;
          // Within 120 px the shake strength is (120 - distance) >> 2. For example, distance 40
          // gives 20. On about 60% of frames one of five jitter patterns adds to dx and dy.
          if ((distance = MathUtil.isqrt(offsetX * offsetX + offsetY * offsetY)) < 120)
          {
            int shake = 120 - distance >> 2;
            if (MathUtil.random(1, 100) < 60)
            {
              int pattern;
              if ((pattern = MathUtil.random(1, 5)) == 1)
              {
                dx += (offsetX < 0 ? -1 : 1) * shake;
                dy += -1 * (offsetY < 0 ? -1 : 1) * shake;
              }
              else if (pattern == 2)
              {
                dx += -1 * (offsetX < 0 ? -1 : 1) * shake;
                dy += (offsetY < 0 ? -1 : 1) * shake;
              }
              else if (pattern == 3)
              {
                dx += (offsetX < 0 ? -1 : 1) * shake * MathUtil.random(1, 2);
                dy += (offsetY < 0 ? -1 : 1) * shake * MathUtil.random(1, 2);
              }
              else if (pattern == 4)
              {
                dy += (offsetY < 0 ? -1 : 1) * shake;
              }
              else if (pattern == 5)
              {
                dx += (offsetX < 0 ? -1 : 1) * shake;
              }
            }
          }
          
          if ((dx != 0) || (dy != 0))
          {
            // Movement is in twentieths, and integer division drops anything under 20. For
            // example, moveSpeed 60 moves 3 px per frame.
            centerX += dx / 20;
            centerY += dy / 20;
          }
          if (centerX < Layout2.minX) {
            centerX = Layout2.minX;
          } else if (centerX > Layout2.maxX) {
            centerX = Layout2.maxX;
          }
          if (centerY < Layout2.minY) {
            centerY = Layout2.minY;
          } else if (centerY > Layout2.maxY) {
            centerY = Layout2.maxY;
          }
          // When the stealth timer runs out, the aim is abandoned and the actionArg2 command runs.
          if ((stealthTimer -= MathUtil.frameTime) < 0)
          {
            setState(previousScene);
            playerUnit.setAction(0, true);
            executeCommand(100, 0, actionArg2, -1, -1, -1, -1, -1, -1);
            break;
          }
          // Being within 5 px on both axes starts the lock-on animations 27 and 26. The cursor
          // hides once animation 27 finishes.
          if (((offsetX < 0 ? -offsetX : offsetX) < 5) && ((offsetY < 0 ? -offsetY : offsetY) < 5) && 
            (!cursorHidden))
          {
            aimBar.setAnimation(27, 1);
            aimBar2.setAnimation(26, 1);
            startLevel(1, 36, false);
          }
          
          if (aimBar.animation == 27)
          {
            if (!aimBar.isFinished()) break;
            cursorHidden = true;
            aimBar.setAnimation(12, 1);
            aimBar2.setAnimation(11, 1);
          }
          
          // While hidden, the cursor is pinned to the target. Confirm with buttonFire's frame
          // between 22 and 28 locks on; confirm on any other frame above 0 misses and restarts the
          // cursor at a random x along the top edge.
          if ((cursorHidden) && (!cursorLocked))
          {
            centerX = (Layout2.targetLeft + Layout2.targetRight >> 1);
            centerY = Layout2.targetY;
            int frame = buttonFire.frame;
            boolean missed = false;
            if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5))) {
              if ((frame >= 22) && (frame <= 28))
              {
                if (!cursorLocked)
                {
                  cursorLocked = true;
                  aimBar.setAnimation(12, 1);
                  aimBar2.setAnimation(11, 1);
                  startLevel(1, 36, false);
                }
              } else if (frame > 0) {
                missed = true;
              }
            }
            
            if (missed)
            {
              centerX = MathUtil.random(Layout2.minX, Layout2.maxX);
              centerY = Layout2.minY;
              buttonFire.setFrame(0);
              aimBar.setAnimation(8, -1);
              aimBar2.setAnimation(7, -1);
              cursorHidden = false;
              cursorLocked = false;
              break;
            }
          }
          
          // When locked on and both bars have finished, the aim succeeds and the actionArg command
          // runs.
          if ((cursorHidden) && (cursorLocked) && 
            (aimBar.isFinished()) && (aimBar2.isFinished()))
          {
            playerUnit.setAction(0, true);
            setState(previousScene);
            executeCommand(100, 0, actionArg, -1, -1, -1, -1, -1, -1);
          }
        }
        break;
      case 14: 
        if (animating)
        {
          dialogKind = 14;
          activateBlock(Actor.scriptAim);
        }
        else
        {
          boolean handled = false;
          // Sweep speed is 29 units per second, with its sign from hasTarget. For example, a 50 ms
          // frame gives 1; frames shorter than 35 ms give 0.
          int delta = MathUtil.frameTime * 29 / 1000 * (hasTarget ? -1 : 1);
          if ((inputKey = MathUtil.pollKey()) != -1)
          {
            if ((inputKey == 11) || (inputKey == 5))
            {
              // Confirm at step 41 freezes X, at step 42 freezes Y and reads the zone, and at step
              // 43 runs the chosen result.
              if (introStep == 41)
              {
                introStep += 1;
                startLevel(1, 38, false);
              }
              else if (introStep == 42)
              {
                introStep += 1;
                int frameId = bonusLevel > 0 ? 225 : 189;
                // Turns the aim point into pixel coordinates inside the target frame, which is
                // frame 225 when bonusLevel is positive and 189 otherwise.
                int pixelX = aimX - (Viewport.originX + sprites[4].offsetX(frameId));
                int pixelY = aimY - (Viewport.originY + sprites[4].offsetY(frameId));
                int zone;
                if ((pixelX >= 0) && (pixelX <= sprites[4].width(frameId)) && 
                  (pixelY >= 0) && (pixelY <= sprites[4].height(frameId)))
                {
                  // the hit zone is told by the color of the target image under the cursor
                  int color = savedData[pixelX + pixelY * sprites[4].width(frameId)] & 0xFFFFFF;
                  
                  // Each reference colour goes through the display's getDisplayColor so it can be
                  // compared with the pixel read above.
                  int zoneColor1 = MathUtil.display.getDisplayColor(4521762);
                  int zoneColor2 = MathUtil.display.getDisplayColor(3377305);
                  int zoneColor3 = MathUtil.display.getDisplayColor(16742161);
                  int zoneColor3b = MathUtil.display.getDisplayColor(16580348);
                  int zoneColor4 = MathUtil.display.getDisplayColor(5601126);
                  
                  // Maps colour to zone: the first colour gives 1, the second 2, either of the
                  // next two 3, the fifth 4, and any other colour 0.
                  zone = color == zoneColor1 ? 1 
                    : color == zoneColor2 ? 2 
                    : (color != zoneColor3) && (color != zoneColor3b) 
                    ? color == zoneColor4 ? 4 : 0 : 3;
                }
                else
                {
                  zone = 0;
                }
                
                choiceIndex = zone;
                startLevel(1, 28, false);
              }
              else if (introStep == 43)
              {
                if (choiceIndex == 0)
                {
                  // Zone 0 runs reserveAmmo's command when it is positive. Otherwise it counts a
                  // failure on activeObject and drops to mode 5.
                  if (reserveAmmo > 0)
                  {
                    setState(lastScene);
                    executeCommand(100, 0, reserveAmmo, -1, -1, -1, -1, -1, -1);
                  }
                  else
                  {
                    if (activeObject != null) {
                      activeObject.state[10] += 1;
                      activeObject.state[6] += 1;
                    }
                    deactivateBlock();
                    finishTransition();
                    setState(5);
                  }
                }
                else if (choiceIndex == 2)
                {
                  setState(lastScene);
                  executeCommand(100, 0, savedIndexA, -1, -1, -1, -1, -1, -1);
                }
                else if (choiceIndex == 3)
                {
                  setState(lastScene);
                  executeCommand(100, 0, bonusLevel, -1, -1, -1, -1, -1, -1);
                }
                else if (choiceIndex == 4)
                {
                  setState(lastScene);
                  executeCommand(100, 0, missileAmmo, -1, -1, -1, -1, -1, -1);
                }
                else
                {
                  setState(lastScene);
                  executeCommand(100, 0, fallbackAmmo, -1, -1, -1, -1, -1, -1);
                }
                
                playerUnit.setAction(0, true);
              }
              handled = true;
            }
            else if ((inputKey != 19) && ((!MathUtil.pauseRequested) || (busy)))
            {
              if (inputKey == 18)
              {
                busy = true;
                stopLevel(0);
                setSelectedIndex(20);
                handled = true;
              }
            }
            else
            {
              busy = true;
              stopLevel(0);
              setSelectedIndex(12);
              handled = true;
            }
          }
          if (!handled)
          {
            if (introStep == 41)
            {
              // The coordinate for the current step bounces between its limits and flips hasTarget
              // at each end.
              if ((aimX += delta) > 120)
              {
                aimX = 120;
                hasTarget = true;
              }
              else if (aimX < 30)
              {
                aimX = 30;
                hasTarget = false;
              }
            }
            else if (introStep == 42)
            {
              if ((aimY += delta) > Viewport.aimMaxY)
              {
                aimY = Viewport.aimMaxY;
                hasTarget = true;
              }
              else if (aimY < Viewport.aimMinY)
              {
                aimY = Viewport.aimMinY;
                hasTarget = false;
              }
            }
          }
          
          // Maps aimX from 30..120 linearly onto aimStartX..aimEndX; for example, 75 gives the
          // midpoint. aimY is mapped the same way between its limits.
          cursorX = (Viewport.aimStartX + (Viewport.aimEndX - Viewport.aimStartX) * (aimX - 30) / 90);
          cursorOffset = (Viewport.aimStartY + 
            (Viewport.aimEndY - Viewport.aimStartY) * (aimY - Viewport.aimMinY) / (Viewport.aimMaxY - Viewport.aimMinY));
          
          // When the deadline runs out, the same failure path as zone 0 without reserve runs.
          if (deadline <= 0L)
          {
            playerUnit.setAction(0, true);
            activeObject.state[10] += 1;
            activeObject.state[6] += 1;
            finishTransition();
            deactivateBlock();
            setState(5);
          }
          if ((introStep == 41) || (introStep == 42)) {
            deadline -= (long) MathUtil.frameTime;
          }
        }
        break;
      case 18: 
        if (animating)
        {
          dialogKind = 18;
          activateBlock(Actor.scriptSelect);
        }
        else
        {
          boolean moved = false;
          if (flagI)
          {
            // flagI re-issues command 111 for the current step once and re-enters mode 18.
            flagI = false;
            executeCommand(111, gridC[1][currentStep], 0, gridC[0][currentStep], 
              337, 30, -1, -1, -1);
            setState(18);
            break;
          }
          int previous = currentStep;
          if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5)))
          {
            setState(previousScene);
            executeCommand(100, 0, gridC[2][currentStep], -1, -1, -1, -1, -1, -1);
          }
          else
          {
            if ((MathUtil.isKeyPressed(4)) || (MathUtil.isKeyPressed(12)))
            {
              moved = true;
              // The four icons wrap: moving left from 0 gives (0 - 1 + 4) % 4 = 3.
              currentStep = ((currentStep + 1) % 4);
            }
            else if ((MathUtil.isKeyPressed(3)) || (MathUtil.isKeyPressed(10)))
            {
              moved = true;
              currentStep = ((currentStep - 1 + 4) % 4);
            }
            
            if (moved)
            {
              iconMarkers[currentStep].setAnimation(335, 1);
              iconMarkers[previous].setAnimation(336, 1);
              executeCommand(111, gridC[1][currentStep], 0, gridC[0][currentStep], 337, 30, 
                -1, -1, -1);
              setState(18);
            }
            // Once a marker's one-shot animation ends, it switches to a looping one: 335 becomes
            // 337 and 336 becomes 334.
            for (int marker = 0; marker < 4; marker++) if (iconMarkers[marker].isFinished()) {
                switch (iconMarkers[marker].animation)
                {
                case 335: 
                  iconMarkers[marker].setAnimation(337, -1);
                  break;
                case 336: 
                  iconMarkers[marker].setAnimation(334, -1);
                  break;
                default: 
                  break;
                }
              }
          }
        }
        break;
      case 20: 
      case 21: 
        dispatchActors();
        updateActors = true;
        break;
      case 22: 
        // Mode 22 is a one-frame step into the ending mode 11, used by the mode 2 skip loop.
        setState(11);
        break;
      case 23: 
        // Waits for the cursor sprite's animation to finish, then starts the aiming mode 13 with
        // looping animations.
        if (cursorSprite.sprite.isFinished())
        {
          playerUnit.sprite.setAnimation(379, -1);
          cursorSprite.sprite.setAnimation(381, -1);
          setState(13);
        }
        dispatchActors();
        updateActors = true;
        break;
      default: 
        break;
      }
      
      if ((updateActors) || (gameMode == 1)) {
        if (countC != 0)
        {
          // countD swings between -countC and countC by combo each frame. For example, countC 10
          // and combo 4 give 4, 8, then 12 clamped to 10 with the direction reversed. Actors only
          // update while countC is nonzero.
          if ((countD += combo) >= countC)
          {
            countD = countC;
            combo = -combo;
          }
          else if (countD <= -countC)
          {
            countD = -countC;
            combo = -combo;
          }
          
          for (Actor actor = Actor.head; actor != null; actor = actor.next)
          {
            actor.update();
          }
        }
        else
        {
          countD = 0;
        }
      }
      drawCamera();
      if (updateActors)
      {
        // resetAll runs after drawing, so actors are drawn before it.
        Actor.resetAll();
      }
      
      // typewriter effect for the current message
      if (message != null)
      {
        messageTime += (long) MathUtil.frameTime;
        // Reveals one more character each time more than 100 ms pass. textWidth2 is 19 plus the
        // width of the shown prefix. The last character is never revealed, and messageHold is set
        // to 70 when the reveal ends.
        if (((charTime += (long) MathUtil.frameTime) > 100L) && (textIndex < message.length() - 1))
        {
          textD = message.substring(0, textIndex);
          textWidth2 = 19;
          for (int position = 0; position < textD.length(); position++) {
            textWidth2 += sprites[1].charWidth(textD.charAt(position));
          }
          charTime = 0L;
          if (++textIndex >= message.length() - 1) {
            messageHold = 70;
          }
        }
        // After 1.2 s with the text fully revealed or wider than the screen, messageHold counts
        // down and wraps to 450.
        if ((messageTime > 1200L) && ((textWidth2 >= Screen.screenWidth) || (textIndex == 
          message.length() - 1))) {
          if (--messageHold < 0) messageHold = 450;
        }
      }
      if ((gameMode != 8) && (gameMode != 7) && 
        (scrollOffset > -(sprites[4].height(fuelB) + 32))) {
        // Scrolls up 6 px per frame until the image is fully above, at minus its height minus 32.
        scrollOffset -= 6;
      }
      if (playerUnit.state[4] == 2)
      {
        // The health bar only moves while playerUnit's state[4] is 2. Phase 1 drains 3 and phase 2
        // drains 20 per frame to 0 and switch to phase 3, which refills 2 per frame to 100 and
        // then stops. For example, a refill from 0 takes 51 frames.
        if (healthPhase == 1)
        {
          if ((healthBar -= 3) < 0)
          {
            healthBar = 0;
            healthPhase = 3;
          }
        }
        else if (healthPhase == 2)
        {
          if ((healthBar -= 20) < 0)
          {
            healthBar = 0;
            healthPhase = 3;
          }
        }
        else if ((healthPhase == 3) && (
          (healthBar += 2) > 100))
        {
          healthBar = 100;
          healthPhase = 0;
        }
      }
      
      if (climbing) {
        switch (focusSlot)
        {
        case 1: 
          if ((MathUtil.isKeyPressed(11)) || (MathUtil.isKeyPressed(5)))
          {
            // Challenge 1: the bar grows by cameraZoom / 256 per frame. A confirm press with
            // airTime inside the qte window succeeds, any other press fails, and a full bar fails.
            if ((airTime >= qteLeft) && (airTime <= qteRight)) {
              flagB = true;
              climbing = false;
            }
            else
            {
              flagB = false;
              climbing = false;
            }
          }
          else if (airTime >= barWidth)
          {
            airTime = barWidth;
            flagB = false;
            climbing = false;
          }
          else
          {
            airTime = (fallTime += cameraZoom) >> 8;
          }
          break;
        case 2: 
        case 6: 
          // Challenges 2 and 6 need the cue digits entered in order before the bar fills. A wrong
          // digit fails; keys 18 and 19 are ignored.
          if ((airTime = (fallTime += cameraZoom) >> 8) >= barWidth)
          {
            airTime = barWidth;
            flagB = false;
            climbing = false;
          }
          else
          {
            int key = MathUtil.pollDigitKey();
            if ((key != -1) && (key != 18) && (key != 19))
            {
              if (key == cueDigits[cueIndex])
              {
                if (cueIndex >= cueDigits.length - 1)
                {
                  flagB = true;
                  climbing = false;
                }
                else
                {
                  cueIndex++;
                }
              }
              else
              {
                flagB = false;
                climbing = false;
              }
            }
          }
          break;
        case 4: 
          // Challenge 4 moves the bar up or down with the tilt direction. Empty fails, full
          // succeeds, and both clear focusSlot.
          if (Actor.tiltDirection < 0) {
            fallTime += cameraZoom;
          } else {
            fallTime -= cameraZoom;
          }
          if ((airTime = fallTime >> 8) <= 0)
          {
            airTime = 0;
            flagB = false;
            climbing = false;
            focusSlot = -1;
          }
          else if (airTime >= barWidth)
          {
            airTime = barWidth;
            flagB = true;
            climbing = false;
            focusSlot = -1;
          }
          break;
        case 5: 
        {
          int primaryKey;
          int secondaryKey;
          // keyIndex picks the key pair for challenge 5; 5 and any unlisted value use 11 and 5.
          switch (keyIndex)
          {
          case 0: 
            primaryKey = 6;
            secondaryKey = 6;
            break;
          case 1: 
            primaryKey = 7;
            secondaryKey = 7;
            break;
          case 2: 
            primaryKey = 8;
            secondaryKey = 1;
            break;
          case 3: 
            primaryKey = 9;
            secondaryKey = 9;
            break;
          case 4: 
            primaryKey = 10;
            secondaryKey = 3;
            break;
          case 6: 
            primaryKey = 12;
            secondaryKey = 4;
            break;
          case 7: 
            primaryKey = 13;
            secondaryKey = 13;
            break;
          case 8: 
            primaryKey = 14;
            secondaryKey = 2;
            break;
          case 9: 
            primaryKey = 15;
            secondaryKey = 15;
            break;
          default: 
            primaryKey = 11;
            secondaryKey = 5;
          }
          
          // A press adds cameraZoom and a frame without one drains cameraTarget. Empty fails and
          // full succeeds. focusSlot is only cleared when cameraTarget2 is set.
          if ((MathUtil.isKeyPressed(primaryKey)) || (MathUtil.isKeyPressed(secondaryKey))) {
            fallTime += cameraZoom;
          } else {
            fallTime -= cameraTarget;
          }
          if ((airTime = fallTime >> 8) <= 0)
          {
            airTime = 0;
            flagB = false;
            climbing = false;
            if (cameraTarget2 != null) focusSlot = -1;
            chargeArmed = false;
          }
          else if (airTime >= barWidth)
          {
            airTime = barWidth;
            flagB = true;
            climbing = false;
            if (cameraTarget2 != null) focusSlot = -1;
            chargeArmed = false;
          }
          break;
        }
        default: 
          break;
        }
      }
      else if (focusSlot == 6)
      {
        // Challenge 6 leaves focusSlot at 6 when it ends, so this follow-up runs on the next
        // frame: mode 23 on success, otherwise actionArg2's command or playerUnit action 16.
        focusSlot = -1;
        climbing = false;
        if (flagB) {
          setState(23);
        } else if (actionArg2 > 0) {
          executeCommand(100, 0, actionArg2, -1, -1, -1, -1, -1, -1);
        } else {
          playerUnit.setAction(16, true);
        }
      }
      if (bonusActive) {
        if (fadeDirection == 0)
        {
          // The fade runs forward until dragStartY reaches dragStartX and then holds. Running
          // back, it reaches 0, calls clearPending and returns, so dragEndY is not updated on that
          // frame.
          if (++dragStartY > dragStartX) {
            dragStartY = dragStartX;
          }
        } else if (--dragStartY <= 0)
        {
          dragStartY = 0;
          clearPending();
          return;
        }
        
        switch (fadeMode)
        {
        case 0: 
          // Scales fade progress to each mode's range: 0 to 255, half the screen width, half of
          // screenHeight - 11, or 0 to 30. For example, frame 5 of 10 in mode 0 gives 127.
          dragEndY = (255 * dragStartY / dragStartX);
          break;
        case 1: 
          dragEndY = (Screen.screenWidth * dragStartY / dragStartX >> 1);
          break;
        case 2: 
          dragEndY = ((Screen.screenHeight - 12 + 1) * dragStartY / dragStartX >> 1);
          break;
        case 3: 
          dragEndY = (30 * dragStartY / dragStartX);
          break;
        default: 
          break;
        }
      }
    }
  }
}
