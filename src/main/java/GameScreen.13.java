/*
 * Keeps the game's tile collision queries and three small fixed-size tables: missions, weapons
 * (gearSlots) and objects (itemSlots). Tables hold one row per entry, with -1 marking empty cells.
 * Adds append at the current count, and removals shift later rows up, so used rows always stay
 * packed at the front. The mission list is drawn from the mission table, with main (type 0)
 * missions kept ahead of the rest. A save byte array is also read as per-id bit flags.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas {
  private static boolean drawScene;
  private static boolean clearBackground;
  private static boolean cheatFlag;
  private static boolean debugMode = false;
  private static int[] cinematicSlots = new int[20];
  private static int[] rowBases = {0, 3, 6, 9, 12, 15, 18, 21, 24, 27};
  private static int[] frameIds = {
    103, 105, 107, 109, 111, 113, 115, 117, 119, 121,
    123, 125, 127, 129, 131, 133, 135, 137, 139, 141,
    143, 145, 147, 149, 151, 153, 155, 157, 159, 161
  };
  private static int[] bonusStages = {18, 19};
  private static int[] extraIds;
  private static short[] cinematicIds;
  private static Engine engine;
  public static int cooldownTimer;
  /**
   * Indexed as [tileX][tileY]; each byte is tested against a caller-supplied bit mask.
   */
  public static byte[][] tileFlags;
  /**
   * Written by traceTileLine as the side code of its last hit: 1 or 2 for a y step, 3 or 4 for an
   * x step, 0 when nothing was hit.
   */
  public static int cameraOffsetY;
  private static int hudOffset;
  private static int[][] missionTable;
  private static int[][] gearSlots;
  private static int[][] itemSlots;
  static int pauseSelection;
  static int playbackTimer;
  public static Sprite[] sprites;
  public static int currentMission;
  private static byte[] saveData;

  /**
   * Positions carry 8 fractional bits, and one tile spans 16 whole units; for example posX 10752
   * becomes 42, then tile 2. Indices outside the map are clamped to its edge, so a point off the
   * map tests the border tile and never throws.
   */
  public static boolean isSolidAt(int posX, int posY, int actorSize) {
    // fixed-point position to tile index
    int tileX = posX >> 8 >> 4;
    int tileY = posY >> 8 >> 4;
    int clampedX =
        0 > (Animation.mapSize[0][2] - 1 < tileX ? Animation.mapSize[0][2] - 1 : tileX)
            ? 0
            : Animation.mapSize[0][2] - 1 < tileX ? Animation.mapSize[0][2] - 1 : tileX;
    int clampedY =
        0 > (Animation.mapSize[0][3] - 1 < tileY ? Animation.mapSize[0][3] - 1 : tileY)
            ? 0
            : Animation.mapSize[0][3] - 1 < tileY ? Animation.mapSize[0][3] - 1 : tileY;
    boolean hasCurve = (tileFlags[clampedX][clampedY] & 12) != 0;
    return hasCurve;
  }

  /**
   * Returns the first tile on the path whose flags match mask, packed as x in the high 16 bits and
   * y in the low 16, or -1 when there is no hit. The start tile is also tested, and the start and
   * end tiles being the same always gives -1.
   */
  public static int traceTileLine(int startX, int startY, int endX, int endY, int mask) {
    int deltaX = endX - startX >> 4;
    int deltaY = endY - startY >> 4;

    int[] startTile = new int[2];
    int[] endTile = new int[2];
    startTile[0] = startX >> 8 >> 4;
    startTile[1] = startY >> 8 >> 4;
    endTile[0] = endX >> 8 >> 4;
    endTile[1] = endY >> 8 >> 4;

    int tileX = startTile[0];
    int tileY = startTile[1];
    int tileDeltaX = endTile[0] - tileX;
    int tileDeltaY = endTile[1] - tileY;

    int stepX = deltaX == 0 ? 0 : (deltaX < 0 ? -1 : 1);
    int stepY = deltaY == 0 ? 0 : (deltaY < 0 ? -1 : 1);
    // The Manhattan tile distance; each loop tests traceDist + 1 tiles, one axis step at a time.
    // For example, tiles (3,5) to (3,8) test y = 5, 6, 7 and 8.
    int traceDist =
        (tileDeltaX < 0 ? -tileDeltaX : tileDeltaX) + (tileDeltaY < 0 ? -tileDeltaY : tileDeltaY);
    // Reset before any early return, so a miss always leaves 0.
    cameraOffsetY = 0;
    if (tileDeltaX == 0 && tileDeltaY == 0) return -1;
    try {
      if (tileDeltaX == 0) {
        int step = tileDeltaY < 0 ? -1 : 1;
        for (int i = 0; i <= traceDist; i++) {
          if ((tileFlags[tileX][tileY] & mask) != 0) {
            cameraOffsetY = step > 0 ? 1 : 2;
            return tileX << 16 | tileY;
          }
          tileY += step;
        }
        return -1;
      }
      if (tileDeltaY == 0) {
        int step = tileDeltaX < 0 ? -1 : 1;
        for (int i = 0; i <= traceDist; i++) {
          if ((tileFlags[tileX][tileY] & mask) != 0) {
            cameraOffsetY = step > 0 ? 3 : 4;
            return tileX << 16 | tileY;
          }
          tileX += step;
        }
        return -1;
      }
      if (tileDeltaX == 0 || tileDeltaY == 0) return -1;

      // For a diagonal path, the sign of side decides whether the line leaves the current tile
      // through its x edge or its y edge. The other coordinate keeps its value, because nextX and
      // nextY were set to the current tile on the previous step.
      int innerA = stepX > 0 ? 1 : 0;
      int innerB = stepY > 0 ? 1 : 0;
      int fineY = startY >> 4;
      int fineX = startX >> 4;
      int traceS = innerA << 8;
      int traceT = innerB << 8;
      // side of the line relative to the start corner
      int lineOffset = deltaX > 0
          ? -(GameCanvas.edgeValue(deltaY, traceS - fineX)
              + GameCanvas.edgeValue(deltaX, fineY - traceT))
          : GameCanvas.edgeValue(deltaY, traceS - fineX)
              + GameCanvas.edgeValue(deltaX, fineY - traceT);
      int nextX = tileX;
      int nextY = tileY;

      for (int i = 0; i <= traceDist; i++) {
        int tileE0X = tileX << 8;
        int tileE0Y = tileY << 8;

        int edgeAdvance =
            GameCanvas.edgeValue(deltaY, tileE0X) - GameCanvas.edgeValue(deltaX, tileE0Y);
        // Negated when deltaX is positive so that the sign test below reads the same way for both
        // x directions.
        int side = lineOffset + (deltaX > 0 ? -edgeAdvance : edgeAdvance);
        boolean diagMoveY = false;

        if (stepY == 1) {
          if (side >= 0) nextX = tileX + stepX;
          else if (side < 0) {
            diagMoveY = true;
            nextY = tileY + stepY;
          }
        } else if (side >= 0) {
          diagMoveY = true;
          nextY = tileY + stepY;
        } else if (side < 0) {
          nextX = tileX + stepX;
        }

        // The side code reports the step planned out of the hit tile, as held in diagMoveY.
        if ((tileFlags[tileX][tileY] & mask) != 0) {
          if (diagMoveY) cameraOffsetY = stepY > 0 ? 1 : 2;
          else cameraOffsetY = stepX > 0 ? 3 : 4;
          return tileX << 16 | tileY;
        }
        tileX = nextX;
        tileY = nextY;
      }
      return -1;
    } catch (Exception e) {
      // leaving the map ends the trace
    }
    return -1;
  }

  /**
   * Rows are {id, type, enabled, completed}. Duplicate ids and a full table are refused with a
   * console message, and the table is left unchanged.
   */
  private static void addMission2(int id, int type) {
    // check if mission already exists
    int pos = -1;
    for (int i = 0; i < missionTable.length; i++) {
      if (missionTable[i][0] == id) {
        pos = i;
        break;
      }
    }
    if (pos != -1) {
      System.out.println("ERROR!!! addMission(): mission already added!");
      return;
    }

    // check if there's a free entry left
    int n;
    if ((n = countMissions()) >= missionTable.length) {
      System.out.println("ERROR!!! addMission(): too many missions!");
      return;
    }

    // type 0 missions are kept ahead of the others
    if (type == 0) {
      int mainCount = countMainMissions();
      // Inserts at the end of the type 0 block. For example, [A(0), B(1), C(1), empty] plus D of
      // type 0 gives n = 3, mainCount = 1, shifts B and C down, then writes row 1: [A, D, B, C].
      // The last row is free because n is less than the length.
      if (n > mainCount) {
        n = mainCount;

        // shift down
        for (int row = missionTable.length - 2; row >= n; row--) {
          for (int col = 0; col < missionTable[0].length; col++)
            missionTable[row + 1][col] = missionTable[row][col];
        }
      }
    }

    missionTable[n][0] = id;
    missionTable[n][1] = type;
    missionTable[n][2] = 0;
    missionTable[n][3] = 0;
  }

  private static void enableMission2(int id) {
    for (int i = 0; i < missionTable.length; i++) {
      if (missionTable[i][0] == id) {
        // mark as enabled
        missionTable[i][2] = 1;

        return;
      }
    }
    System.out.println("ERROR!!! enableMission(): mission not found!");
  }

  /**
   * A mission is marked completed only after enableMission2 has set it enabled.
   */
  private static void setMissionCompleted2(int id) {
    for (int i = 0; i < missionTable.length; i++) {
      if (missionTable[i][0] == id) {
        if (missionTable[i][2] == 1) {
          missionTable[i][3] = 1;
          return;
        }
        System.out.println("ERROR!!! setMissionCompleted(): mission not enabled!");
        return;
      }
    }
    System.out.println("ERROR!!! setMissionCompleted(): mission not found!");
  }

  /**
   * Must run before the first addMission2, since the adds treat -1 in the id column as free.
   */
  private static void clearMissions() {
    for (int i = 0; i < missionTable.length; i++) {
      missionTable[i][0] = -1;
      missionTable[i][1] = -1;
      missionTable[i][2] = -1;
      missionTable[i][3] = -1;
    }
  }

  private static int countMissions() {
    int missions = 0;
    for (int i = 0; i < missionTable.length; i++) {
      if (missionTable[i][0] != -1) missions++;
    }
    return missions;
  }

  private static int countMainMissions() {
    int missions = 0;
    for (int i = 0; i < missionTable.length; i++) {
      if (missionTable[i][0] != -1) {
        if (missionTable[i][1] == 0) missions++;
      }
    }
    return missions;
  }

  /**
   * Rows are {id, id2, id3}. The row is written at the current count, which relies on removals
   * keeping rows packed.
   */
  private static void addWeapon2(int id, int id2, int id3) {
    // check if weapon already exists
    int pos = -1;
    for (int i = 0; i < gearSlots.length; i++) {
      if (gearSlots[i][0] == id) {
        pos = i;
        break;
      }
    }
    if (pos != -1) {
      System.out.println("ERROR!!! addWeapon(): weapon already added!");
      return;
    }

    // check if there's a free entry left
    int n;
    if ((n = countWeapons()) >= gearSlots.length) {
      System.out.println("ERROR!!! addWeapon(): too many weapons!");
      return;
    }
    gearSlots[n][0] = id;
    gearSlots[n][1] = id2;
    gearSlots[n][2] = id3;
  }

  private static void removeWeapon2(int id) {
    for (int i = 0; i < gearSlots.length; i++) {
      if (gearSlots[i][0] == id) {
        gearSlots[i][0] = -1;
        gearSlots[i][1] = -1;
        gearSlots[i][2] = -1;

        shiftRowsOut(gearSlots, i);
        return;
      }
    }
    System.out.println("ERROR!!! removeWeapon(): weapon not found!");
  }

  public static int countWeapons() {
    int weapons = 0;
    for (int i = 0; i < gearSlots.length; i++) {
      if (gearSlots[i][0] != -1) weapons++;
    }
    return weapons;
  }

  /**
   * Besides storing the row, an object whose second column is 257 or 258 adds one to
   * cooldownTimer.
   */
  private static void addObject2(int id, int id2, int trayId) {
    int pos = -1;
    for (int i = 0; i < itemSlots.length; i++) {
      if (itemSlots[i][0] == id) {
        pos = i;
        break;
      }
    }
    if (pos != -1) {
      System.out.println("ERROR!!! addObject(): object already added!");
      return;
    }

    int n;
    if ((n = countObjects()) >= itemSlots.length) {
      System.out.println("ERROR!!! addObject(): too many objects!");
      return;
    }
    itemSlots[n][0] = id;
    itemSlots[n][1] = id2;
    itemSlots[n][2] = trayId;
    System.out.println("addObject: ");
    System.out.println("name: " + id);
    System.out.println("frame: " + id2);
    System.out.println("description: " + trayId);
    if (itemSlots[n][1] == 257 || itemSlots[n][1] == 258) {
      cooldownTimer = cooldownTimer + 1;
      System.out.println(">> Add Cop HP: " + cooldownTimer);
    }
  }

  private static void removeObject(int id) {
    for (int i = 0; i < itemSlots.length; i++) {
      if (itemSlots[i][0] == id) {
        itemSlots[i][0] = -1;
        itemSlots[i][1] = -1;
        itemSlots[i][2] = -1;

        shiftRowsOut(itemSlots, i);
        return;
      }
    }
    System.out.println("ERROR!!! removeObject:() object not found!");
  }

  private static int countObjects() {
    int objects = 0;
    for (int i = 0; i < itemSlots.length; i++) {
      if (itemSlots[i][0] != -1) objects++;
    }
    return objects;
  }

  /**
   * Adds one per matching row on top of the current cooldownTimer value; it does not reset it
   * first.
   */
  private static void countCopObjects() {
    for (int i = 0; i < itemSlots.length; i++) {
      if (itemSlots[i][1] == 257 || itemSlots[i][1] == 258) {
        cooldownTimer = cooldownTimer + 1;
        System.out.println(">> Add Cop HP: " + cooldownTimer);
      }
    }
  }

  /**
   * Closes the gap left at entryIndex by copying each later row up one place, then blanks the last
   * row. For example, [A, B, C] with index 0 becomes [B, C, empty].
   */
  private static void shiftRowsOut(int[][] table, int entryIndex) {
    for (int row = entryIndex; row < table.length - 1; row++) {
      for (int col = 0; col < table[0].length; col++) table[row][col] = table[row + 1][col];
    }

    for (int col = 0; col < table[0].length; col++) table[table.length - 1][col] = -1;
  }

  // returns the height of the list; draws it only when draw is set
  private static int drawMissionList(boolean draw) {
    // Starts at 129 - hudOffset. The return value subtracts that start again, so a caller can
    // measure with draw false before drawing at the same origin.
    int elementHeight = sprites[1].getHeight() + sprites[1].getSpacing();
    int y = 129 - hudOffset;
    int x = 30;
    int space = 3;

    sprites[2].setFrame(1);
    for (int i = 0; i < missionTable.length; i++) {
      // header before the type 0 missions
      if (i == 0) {
        if (draw) {
          sprites[1].drawText(
              screenGraphics, getText(467), x, y, Graphics.TOP | Graphics.LEFT, true);
        }
        y += elementHeight + space;
      }

      // header before the remaining missions
      if (i == countMainMissions()) {
        y += elementHeight;
        if (draw) {
          sprites[1].drawText(
              screenGraphics, getText(468), x, y, Graphics.TOP | Graphics.LEFT, true);
        }
        y += elementHeight + space;
      }

      // mission title
      if (missionTable[i][0] != -1) {
        // Only enabled missions take space; the height grows by the number of wrapped lines that
        // wrapText reports in offsets[0].
        if (missionTable[i][2] == 1) {
          String line = getText(remapId(currentMission, missionTable[i][0]) % 1000);
          short[] offsets = sprites[1].wrapText(line, 160);
          int lines = offsets[0];

          if (draw) {
            sprites[1].drawWrappedText(
                screenGraphics, line, offsets, x + 15, y, 0, -1, 20, -1);

            // Frame 215 marks a completed mission and 216 any other.
            if (missionTable[i][3] == 1) {
              sprites[4].drawFrame(screenGraphics, 215, x, y + 4, 0, 0, 0);
            } else {
              sprites[4].drawFrame(screenGraphics, 216, x, y + 4, 0, 0, 0);
            }
          }
          y += elementHeight * lines + space;
        }
      }
    }
    return y - (129 - hudOffset);
  }

  /**
   * extendedRain moves the icon, title and wrapped text to the upper positions (140, 129, 154)
   * instead of the lower ones (220, 208, 228). Text ids are reduced mod 1000 before lookup.
   */
  private static void drawObjectivePanel(int objectiveId, int frameId, int letterId,
      boolean extendedRain) {
    sprites[4].drawFrame(screenGraphics, frameId, 32, extendedRain ? 140 : 220, 0, 0, 0);
    sprites[1].drawText(screenGraphics, getText(objectiveId % 1000), 52,
        extendedRain ? 129 : 208, Graphics.TOP | Graphics.LEFT, true);

    String text = getText(letterId % 1000);
    short[] offsets = sprites[1].wrapText(text, 164);
    sprites[1].drawWrappedText(screenGraphics, text, offsets, 55,
        extendedRain ? 154 : 228, 0, -1, 20, -1);
  }

  private static boolean isFlagSet(int id, int index) {
    // Each id owns one byte of saveData, starting at offset 26, and index picks one of its bits.
    if ((saveData[id + 26] & 1 << index) != 0) return true;
    return false;
  }

  private static int countFlagBits(int id) {
    int count = 0;
    for (int i = 0; i < 8; i++) {
      // Shifting a byte first sign-extends it to an int, but only bits 0 to 7 are read, so a
      // negative byte still counts correctly, up to 8.
      count += (1 & (saveData[id + 26] >> i));
    }
    return count;
  }

}
