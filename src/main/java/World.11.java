/**
 * Holds the game's shared static state and drives mode changes, camera placement, off-screen
 * arrows, tile flags and path finding. setState runs the set-up for the mode being entered, such
 * as text layout, sprites, camera moves and one-time save flags, and stores the new mode in
 * gameMode last of all. initCellFlags builds tileFlags from layer 0 in 12-pixel tiles, so it must
 * run before markCells, buildWalkGrid or the tile drawing methods, and decodedNibbles must already
 * hold a value for every tile index other than 255. buildWalkGrid turns tileFlags into a corner
 * grid that it hands to grid. findPath then asks grid for a route and stores it on the actor as
 * fixed-point waypoints, with 8 fraction bits.
 */
public final class World extends MathUtil implements Sizes, Screen, Fractions, Collidable {
    // Thresholds searched by findThresholdIndex
    private static int[] columnOffsets = {0, 4, 8, 11, 16, 19, 21};
    /**
     * Set back to 0 each time mode 11 is entered.
     */
    private static int dieDelay;
    public static Actor camera;
    public static Actor playerUnit;
    public static Actor cameraTarget;

    public static Actor camera2;
    public static int currentLevel;
    /**
     * Set back to 0 each time mode 10 is entered.
     */
    private static int counter;

    /**
     * Bytes 18, 19 and 20 are one-time flags; setState sets each to 1 and writes the save data the
     * first time its mode meets its condition.
     */
    private static byte[] saveData;

    /**
     * Passed to relativeTo with the cursor sprite's x when mode 13 picks the camera target.
     */
    public static int camCenterX;
    public static int camCenterY;
    /**
     * The current mode; setState writes it only after the new mode's set-up has run, so that
     * set-up still sees the mode being left.
     */
    public static int gameMode;
    /**
     * Keeps the mode being left. It is not changed when entering mode 3 or when leaving mode 23.
     */
    private static int previousScene;

    public static int tileOffsetY;

    public static Actor cursorSprite;

    /**
     * Index 1 is the sheet used by layoutText; index 4 supplies the cursor, button, aim bar,
     * banner and arrow frames.
     */
    public static SpriteSheet[] sprites;
    /**
     * Sheet that both tile drawing methods use to draw layer-0 tiles.
     */
    private static SpriteSheet heldItem;

    private static boolean cursorHidden;
    private static boolean cursorLocked;
    private static int centerX;
    private static int centerY;
    private static int moveSpeed;
    private static Sprite aimBar;
    private static Sprite aimBar2;
    private static Sprite buttonUp;
    private static Sprite buttonDown;
    private static Sprite buttonFire;
    /**
     * While positive, off-screen arrows are drawn only when frameTick % 5 is 3 or 4, so on 2 of
     * every 5 frames.
     */
    private static int blinkTimer;
    /**
     * Element 0 of each row is passed to nameOf to make that entry's menu line.
     */
    private static int[][] listEntries;
    private static int listIndex;
    private static int cursorBaseX;
    private static int cursorTargetX;
    private static int cursorTargetY;
    /**
     * For each menu entry, the first value of that line's own layout minus one.
     */
    private static int[] pageStarts;
    private static int menuCount;
    private static String message2;
    private static Sprite portrait;
    private static short[] messageGlyphs;
    private static String fullText;
    private static short[][] lineGlyphs;
    private static short[] primaryGlyphWidths;
    private static int lastLine;
    private static int eventCount;
    private static Sprite fewEventsIcon;
    private static Sprite fewEventsBanner;
    private static Sprite manyEventsIcon;
    private static Sprite manyEventsBanner;
    private static int idleTimer;
    /**
     * True only when the mode just entered set a one-time save flag; while true,
     * showOffscreenArrow draws nothing.
     */
    private static boolean animating;
    private static Sprite cursor;
    private static int[] labelKinds;
    private static int aimX;
    private static int aimY;
    private static int cursorOffset;
    private static long deadline;
    private static int introStep;

    private static boolean stateFlag;
    private static boolean climbing;
    private static boolean modeFlag;
    private static boolean sceneFlag;
    private static int focusSlot;

    /**
     * The first test runs before gameMode is overwritten. It keeps the last mode other than 3 or
     * 23 in previousScene, so that passing through those modes does not replace it.
     */
    static void setState(int state) {
        if (state != 3 && gameMode != 23) {
            previousScene = gameMode;
        }
        switch (state) {
            case 6:
                if (message2 != null) {
                    // The width is widthMinus18 less (halfWidthMinus140Alias + 10) less 26. The
                    // glyph layout is copied into its own array, and any exception from the copy
                    // is ignored.
                    final short[] ss = sprites[1].layoutText(message2, Bounds.widthMinus18 - (Bounds.halfWidthMinus140Alias + 10) - 17 - 9);
                    messageGlyphs = new short[ss.length];
                    try {
                        MathUtil.copyArray(ss, 0, messageGlyphs, 0, ss.length);
                    } catch (Exception exception) {
                    }
                }
                // The portrait frames come from altSprites at the player unit's current action.
                // The portrait sits at x 18, near the bottom of the screen.
                portrait = new Sprite(Actor.altSprites[playerUnit.action], 0, 0);
                portrait.setAnimation(0, -1);
                portrait.x = 18;
                portrait.y = Bounds.heightMinus21;
                fullText = "";
                pageStarts = new int[menuCount];
                lineGlyphs = new short[menuCount][];
                // Each entry becomes a line such as "- (1) name\n" for i = 0. The line is laid out
                // alone to record its start, and it is also appended to fullText, which is laid
                // out as a whole afterwards.
                for (int i = 0; i < menuCount; ++i) {
                    final String nameIndex = MathUtil.nameOf(listEntries[i][0]);
                    final String string = new StringBuffer().append("- (").append(i + 1).append(") ").append(nameIndex).append("\n").toString();
                    final short[] ss2 = sprites[1].layoutText(string, Bounds.halfWidthMinus140 + 140 - 55);
                    // Reads element 0 of the layout, so an empty layout array would throw here.
                    pageStarts[i] = ss2[0] - 1;
                    lineGlyphs[i] = ss2;
                    fullText = fullText.concat(string);
                }
                // Lays out the whole list at the same width as the single lines, so the combined
                // layout and the per-line layouts match.
                final short[] ss3 = sprites[1].layoutText(fullText, Bounds.halfWidthMinus140 + 140 - 55);
                primaryGlyphWidths = new short[ss3.length];
                try {
                    MathUtil.copyArray(ss3, 0, primaryGlyphWidths, 0, ss3.length);
                } catch (Exception ex) {
                }
                // Taken from the first element of the combined layout, minus one, in the same way
                // as pageStarts.
                lastLine = primaryGlyphWidths[0] - 1;
                cursorBaseX = 0;
                listIndex = 0;
                cursorTargetX = Bounds.heightMinus67 + 11;
                cursorTargetY = 0;
                // Places the cursor at x halfWidthMinus140 + 140, the right edge of the list width
                // used above, and 50 pixels below heightMinus67.
                cursor = new Sprite(sprites[4], Bounds.halfWidthMinus140 + 140, Bounds.heightMinus67 + 46 + 4);
                cursor.setAnimation(0, -1);
                break;
            case 2:
                // Entering mode 2 sends event 22 to the camera actor, and entering mode 5 sends
                // event 23.
                camera.handleEvent(22, -1);
                break;
            case 5:
                camera.handleEvent(23, -1);
                break;
            case 7:
                // More than two events use the banner pair on frames 18 and 19; otherwise frames
                // 16 and 17 are used.
                if (eventCount > 2) {
                    manyEventsIcon = new Sprite(sprites[4], 0, 0);
                    manyEventsIcon.setAnimation(18, 1);
                    manyEventsBanner = new Sprite(sprites[4], 0, 0);
                    manyEventsBanner.setAnimation(19, 1);
                } else {
                    fewEventsIcon = new Sprite(sprites[4], 0, 0);
                    fewEventsIcon.setAnimation(16, 1);
                    fewEventsBanner = new Sprite(sprites[4], 0, 0);
                    fewEventsBanner.setAnimation(17, 1);
                }
                idleTimer = 0;
                break;
            case 8:
                MathUtil.setColor(-2147480038);
                break;
            case 10:
                counter = 0;
                break;
            case 11:
                dieDelay = 0;
                break;
            case 13:
                MathUtil.setColor(-2147480038);
                // The centre x is random within the Layout2 range. Both bounds of moveSpeed's
                // random range are 44.
                centerX = MathUtil.randomBetween(Layout2.minX, Layout2.maxX);
                centerY = Layout2.baseY;
                moveSpeed = MathUtil.randomBetween(44, 44);
                aimBar = new Sprite(sprites[4], Layout2.aimBarX, Layout2.aimBarY);
                aimBar.setAnimation(8, -1);
                aimBar2 = new Sprite(sprites[4], Layout2.aimBar2X, Layout2.aimBar2Y);
                aimBar2.setAnimation(7, -1);
                // The up and down buttons sit 16 pixels left and right of the random centre, on
                // the base row.
                buttonUp = new Sprite(sprites[4], centerX - 16, centerY);
                buttonUp.setAnimation(10, -1);
                buttonDown = new Sprite(sprites[4], centerX + 16, centerY);
                buttonDown.setAnimation(9, -1);
                buttonFire = new Sprite(sprites[4], Layout2.aimBarX, Layout2.aimBarY);
                buttonFire.setAnimation(14, -1);
                cursorHidden = false;
                cursorLocked = false;
                // The target is the cursor sprite's position relative to the camera centre, raised
                // 30 pixels.
                final int targetX = MathUtil.relativeTo(cursorSprite.x, camCenterX);
                final int targetY = MathUtil.relativeTo(cursorSprite.y, camCenterY) - 30;
                camera.moveToward(targetX, targetY, 45056);
                // Camera coordinates carry 8 fraction bits, so shifting right by 8 gives whole
                // pixels for the layer origin.
                Sprite.setOrigin(0, camera.x >> 8, camera.y >> 8);
                // animating becomes true only when centerX2 is positive and save byte 18 is still
                // 0. The byte is saved as 1 at once, so every later entry yields false.
                boolean tutorial = false;
                if (Actor.centerX2 > 0) {
                    boolean bl = false;
                    if (saveData[18] == 0) {
                        bl = true;
                        saveData[18] = 1;
                        writeSaveData();
                    }
                    tutorial = bl;
                }
                animating = tutorial;
                break;
            case 14:
                // Starts the aim point at the centre of the screen, since shifting right by 1
                // halves the size.
                aimX = Screen.screenWidth >> 1;
                aimY = Screen.screenHeight >> 1;
                introStep = 0;
                deadline = 1000999L;
                cursorOffset = -10;
                boolean tutorial2 = false;
                // Same one-time rule as mode 13, keyed on levelIndex and save byte 19.
                if (Actor.levelIndex > 0) {
                    boolean bl2 = false;
                    if (saveData[19] == 0) {
                        bl2 = true;
                        saveData[19] = 1;
                        writeSaveData();
                    }
                    tutorial2 = bl2;
                }
                animating = tutorial2;
                break;
            case 18:
                cursor = null;
                boolean tutorial3 = false;
                // Same one-time rule, keyed on angle and save byte 20; the cursor sprite is also
                // dropped.
                if (Actor.angle > 0) {
                    boolean bl3 = false;
                    if (saveData[20] == 0) {
                        bl3 = true;
                        saveData[20] = 1;
                        writeSaveData();
                    }
                    tutorial3 = bl3;
                }
                animating = tutorial3;
                break;
            case 23:
                // The cursor sprite copies the player's position and facing. Its animation is set
                // to -1 before 380, so 380 is set freshly.
                playerUnit.animator.setAnimation(378, 1);
                cursorSprite.x = playerUnit.x;
                cursorSprite.y = playerUnit.y;
                cursorSprite.mirrored = playerUnit.mirrored;
                cursorSprite.animator.setAnimation(-1, 1);
                cursorSprite.animator.setAnimation(380, 1);
                break;
            default:
                break;
        }
        gameMode = state;
    }

    // Draws an arrow at the screen edge pointing toward the given actor
    private static void showOffscreenArrow(final Actor sprite) {
        // No arrows are drawn in modes 18, 10, 2 or 1, or while a one-time tutorial is animating.
        if (gameMode == 18 || gameMode == 10 || gameMode == 2 ||
                gameMode == 1 || animating) {
            return;
        }
        int dx = sprite.anchorX - playerUnit.anchorX;
        int dy = sprite.anchorY - playerUnit.anchorY;
        int arrowFrame = -1;
        int x = -1;
        int y = -1;
        // The test uses a 146-pixel band centred on the screen width. If the actor's anchor lies
        // inside it, the arrow goes on the top or bottom edge, chosen by whether the actor is
        // above the player. For a 240-pixel screen, the band runs from x 47 to 193.
        if (sprite.anchorX >= (Screen.screenWidth - 146) >> 1 && sprite.anchorX <= (Screen.screenWidth + 146) >> 1) {

            if (dy < 0) {
                arrowFrame = 55;
                x = sprite.anchorX;
                y = Geometry.halfHeightMinus102;
            } else {
                arrowFrame = 59;
                x = sprite.anchorX;
                y = Geometry.halfHeightPlus102;
            }
        } else if (sprite.anchorY >= (Screen.screenHeight - 102) >> 1 && sprite.anchorY <= (Screen.screenHeight + 102) >> 1) {

            if (dx < 0) {
                arrowFrame = 53;
                x = Geometry.halfWidthMinus146Alias2;
                y = sprite.anchorY;
            } else {
                arrowFrame = 57;
                x = Geometry.halfWidthPlus146Alias3;
                y = sprite.anchorY;
            }
        } else if (sprite.anchorX < (Screen.screenWidth - 146) >> 1 && sprite.anchorY < (Screen.screenHeight - 102) >> 1) {

            arrowFrame = 54;
            x = Geometry.halfWidthMinus146;
            y = Geometry.halfHeightMinus102Alias;
        } else if (sprite.anchorX > (Screen.screenWidth + 146) >> 1 && sprite.anchorY < (Screen.screenHeight - 102) >> 1) {

            arrowFrame = 56;
            x = Geometry.halfWidthPlus146;
            y = Geometry.altHalfHeightMinus102;
        } else if (sprite.anchorX < (Screen.screenWidth - 146) >> 1 && sprite.anchorY > (Screen.screenHeight + 102) >> 1) {

            arrowFrame = 60;
            x = Geometry.halfWidthMinus146Alias;
            y = Geometry.halfHeightPlus102Alias;
        } else if (sprite.anchorX > (Screen.screenWidth + 146) >> 1 && sprite.anchorY > (Screen.screenHeight + 102) >> 1) {

            arrowFrame = 58;
            x = Geometry.halfWidthPlus146Alias;
            y = Geometry.halfHeightPlus102Alias2;
        }
        // An arrow that would land in the top-left 85 by 90 pixel area is pushed down to y 90.
        if (x < 85 && y < 90) {

            y = 90;
        }
        // Kind 6 actors use a parallel frame set: 53 maps to 226, and 60 maps to 233.
        if (sprite.kind == 6) {

            arrowFrame = arrowFrame + 226 - 53;
        }
        if (blinkTimer <= 0 || MathUtil.frameTick % 5 > 2) {

            sprites[4].drawSprite(MathUtil.graphics, arrowFrame, x, y, 0, 0, 0);
        }
    }

    /**
     * Returns the index of the last threshold not greater than value. For example, 10 passes 0, 4
     * and 8 and stops at 11, giving 2. Values below 0 give -1, and values of 21 or more give 6.
     */
    private static int findThresholdIndex(int value) {
        int i;
        for (i = 0; i < columnOffsets.length && value >= columnOffsets[i]; ++i) {
        }
        return i - 1;
    }


    /**
     * Case 0 falls through to the default when its test fails, so the fixed scroll applies only in
     * mode 0 with both camera actors set and cameraTarget.stats[2] equal to 10.
     */
    private static void drawCamera() {
        boolean noTarget;
        switch (gameMode) {
            case 0:
                if (cameraTarget != null && camera2 != null && cameraTarget.stats[2] == 10) {
                    noTarget = true;
                    break;
                }
            default:
                noTarget = false;
                break;
        }
        if (noTarget) {
            // cameraY grows by frameCount on every call. The shift applies to the whole
            // difference, because subtraction binds tighter than >>.
            Actor.cameraY += Actor.frameCount;
            if (currentLevel == 19) {
                // Level 19 shifts the scrolled view 40 pixels further down.
                Sprite.setOrigin(0, 144 - Screen.screenWidth / 2, (camera2.y - Actor.cameraY >> 8) + 40);
                return;
            }
            Sprite.setOrigin(0, 144 - Screen.screenWidth / 2, camera2.y - Actor.cameraY >> 8);
        } else if (isTracking()) {
            // Centres the target horizontally and keeps it threeQuartersHeight below the top of
            // the view.
            Sprite.setOrigin(0, (cameraTarget.x >> 8) - Screen.screenWidth / 2, (cameraTarget.y >> 8) - Fractions.threeQuartersHeight);
        }
    }

    /**
     * True only in mode 0 with a camera target set, unless climbing is on and focusSlot is neither
     * 4 nor 5.
     */
    public static boolean isTracking() {
        final boolean b = false;
        switch (gameMode) {
            case 0:
                if (cameraTarget == null || (climbing && focusSlot != 4 && focusSlot != 5)) {
                    return b;
                }
                return true;
            default:
                return b;
        }
    }

    /**
     * Flag bits per layer-0 tile, indexed [column][row]. Bits 0x54 block walking, 0x4C are drawn
     * by drawTilesInRect, and 0x8 is drawn as overlay.
     */
    public static byte[][] tileFlags;
    private static byte[] decodedNibbles;
    /**
     * The corner grid, (width + 1) by (height + 1), stored row by row; 1 marks a blocked corner.
     */
    private static byte[] cellFlags;
    private static Hud grid;
    public static int loadStep;
    public static int loadCount;

    private static void initCellFlags() {
        // layerInfo[0][2] and [0][3] are the layer's width and height in tiles.
        int width = Sprite.layerInfo[0][2];
        int height = Sprite.layerInfo[0][3];
        tileFlags = new byte[width][];
        for (int i = 0; i < width; ++i) {
            tileFlags[i] = new byte[height];
        }
        cellFlags = new byte[(height + 1) * (width + 1)];
        for (int x = 0; x < width; ++x) {
            for (int y = 0; y < height; ++y) {
                int tile = Sprite.getTile(0, x, y);
                // Tile 255 always gets no flags; every other tile takes its flags from
                // decodedNibbles.
                tileFlags[x][y] = ((tile == 255) ? 0 : decodedNibbles[tile]);
            }
        }
        // The map size in pixels at 12 pixels per tile; a 20-tile width gives 240.
        loadStep = width * 12;
        loadCount = height * 12;
    }

    /**
     * ORs flag into the tiles of a pixel rectangle. It starts at tile x / 12, y / 12 and marks one
     * tile per 12 pixels of width and height. Tiles outside the map are skipped.
     */
    public static void markCells(int x, final int y, final int width, final int height, final byte flag) {
        int column = x / 12;
        int row = y / 12;
        final int endX = x + width;
        for (int endY = y + height; x < endX; x += 12) {
            for (int y2 = y; y2 < endY; y2 += 12) {
                if (column >= 0 && row >= 0 && column < Sprite.layerInfo[0][2] && row < Sprite.layerInfo[0][3]) {
                    tileFlags[column][row] |= flag;
                }
                ++row;
            }
            // Row goes back to the rectangle's first row before the next column.
            row = y / 12;
            ++column;
        }
    }

    // Builds the corner grid for path finding: a corner is blocked if any adjacent tile is solid
    private static void buildWalkGrid() {
        // Corners outnumber tiles by one in each direction.
        final int width = tileFlags.length + 1;
        final int height = tileFlags[0].length + 1;
        int index = 0;
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x, ++index) {
                // Corner (x, y) touches tiles (x, y), (x, y - 1), (x - 1, y) and (x - 1, y - 1).
                // Each test checks that its tile exists, so corners on the map edge look only at
                // the tiles that exist.
                if ((x + 1 < width && y + 1 < height && (tileFlags[x][y] & 0x54) != 0x0) || (x + 1 < width && y - 1 >= 0 && (tileFlags[x][y - 1] & 0x54) != 0x0) || (x - 1 >= 0 && y + 1 < height && (tileFlags[x - 1][y] & 0x54) != 0x0) || (x - 1 >= 0 && y - 1 >= 0 && (tileFlags[x - 1][y - 1] & 0x54) != 0x0)) {
                    cellFlags[index] = 1;
                } else {
                    cellFlags[index] = 0;
                }
            }
        }
        for (Actor actor = Actor.head; actor != null; actor = actor.next) {
            // Kind 1 actors on action 26 showing frame 40 or 41 also block every corner in their
            // bounds2 rectangle. The +1 on each axis moves from tile to corner indexing.
            if (actor.kind == 1 && actor.action == 26 && (actor.frame == 40 || actor.frame == 41) && actor.bounds2 != null) {
                for (int k = actor.bounds2[0]; k < actor.bounds2[2]; k += 12) {
                    for (int l = actor.bounds2[1]; l < actor.bounds2[3]; l += 12) {
                        cellFlags[k / 12 + 1 + (l / 12 + 1) * width] = 1;
                    }
                }
            }
        }
        // Passes the finished corner grid to grid along with fixed numeric arguments.
        grid.setGrid(width, height, cellFlags, 10, 14, 10, 8);
    }

    public static boolean findPath(final Actor actor, final int targetX, final int targetY) {
        // Shifting right by 8 gives pixels, and adding 6 before dividing by 12 rounds to the
        // nearest corner. For example, x 30 becomes (30 + 6) / 12 = 3.
        int startColumn = ((actor.x >> 8) + 6) / 12;
        int startRow = ((actor.y >> 8) + 6) / 12;
        final int endColumn = ((targetX >> 8) + 6) / 12;
        final int endRow = ((targetY >> 8) + 6) / 12;
        if (startColumn == endColumn && startRow == endRow) {
            return false;
        }
        try {
            int mode = 0;
            // Maps stats[3] values 0 to 7 onto route modes; any other value keeps mode 0.
            if (actor.stats[3] == 0) {
                mode = 2;
            }
            if (actor.stats[3] == 1) {
                mode = 4;
            }
            if (actor.stats[3] == 2) {
                mode = 0;
            }
            if (actor.stats[3] == 3) {
                mode = 5;
            }
            if (actor.stats[3] == 4) {
                mode = 3;
            }
            if (actor.stats[3] == 5) {
                mode = 7;
            }
            if (actor.stats[3] == 6) {
                mode = 1;
            }
            if (actor.stats[3] == 7) {
                mode = 6;
            }
            grid.setRoute(startColumn, startRow, mode, endColumn, endRow);
            int pathLength;
            // An empty route means no path, and the actor's existing path is left alone.
            if ((pathLength = grid.pathLength()) == 0) {
                return false;
            }
            // Skip nodes while the target lies between two consecutive nodes on either axis
            int skipped;
            // Node coordinates are turned back into fixed point with * 12 << 8. Each skip also
            // shortens pathLength, and skipping never leaves fewer than one node.
            for (skipped = 0; pathLength > 1 && (((targetX - (grid.pathX(skipped) * 12 << 8) < 0) ? -1 : 1) != ((targetX - (grid.pathX(skipped + 1) * 12 << 8) < 0) ? -1 : 1)
                    || ((targetY - (grid.pathY(skipped) * 12 << 8) < 0) ? -1 : 1) != ((targetY - (grid.pathY(skipped + 1) * 12 << 8) < 0) ? -1 : 1)); ++skipped, --pathLength) {
            }
            actor.waypointIndex = 0;
            actor.path = null;
            // Holds pathLength x and y pairs plus one more pair for the exact target; a pathLength
            // of 3 gives 8 ints.
            actor.path = new int[pathLength + 1 << 1];
            for (int k = 0; k < pathLength; ++k) {
                // Nodes are copied in reverse index order, so the list runs from the highest
                // remaining node index down to index skipped.
                actor.path[k << 1] = grid.pathX(pathLength - 1 - k + skipped) * 12 << 8;
                actor.path[(k << 1) + 1] = grid.pathY(pathLength - 1 - k + skipped) * 12 << 8;
            }
            // Start at the first waypoint pair that does not straddle the actor's position
            for (int l = 0; l + 3 < pathLength + 1 << 1 && (((actor.path[l] - actor.x < 0) ? -1 : 1) != ((actor.path[l + 2] - actor.x < 0) ? -1 : 1)
                    || ((actor.path[l + 1] - actor.y < 0) ? -1 : 1) != ((actor.path[l + 3] - actor.y < 0) ? -1 : 1)); l += 2) {
                // waypointIndex counts the pairs passed over, so the actor starts at the first
                // pair that does not straddle its position.
                ++actor.waypointIndex;
            }
            // The final pair is the exact target rather than its rounded corner.
            actor.path[pathLength << 1] = targetX;
            actor.path[(pathLength << 1) + 1] = targetY;
            return true;
        } catch (Exception ex) {
            // Any exception during routing is printed and reported as no path.
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * The array holds a pixel rectangle as left, top, right and bottom. Adding the layer scroll
     * and dividing by 12 gives tile indices, and the extra 12 subtracted from offsetY shifts the
     * rows by one tile.
     */
    public static void drawTilesInRect(final int[] array) {
        final int offsetX = Sprite.layerInfo[0][12];
        final int offsetY = Sprite.getLayerOffsetY(0) - 12;
        final int left = (array[0] + offsetX) / 12;
        final int top = (array[1] + offsetY) / 12;
        final int right = (array[2] + offsetX) / 12;
        final int bottom = (array[3] + offsetY) / 12;
        // Each index is clamped onto the map, so a left edge of -5 pixels becomes column 0 and the
        // loops never leave tileFlags.
        final int max = Math.max(0, Math.min(Sprite.layerInfo[0][2] - 1, left));
        final int max2 = Math.max(0, Math.min(Sprite.layerInfo[0][3] - 1, top));
        final int max3 = Math.max(0, Math.min(Sprite.layerInfo[0][2] - 1, right));
        final int max4 = Math.max(0, Math.min(Sprite.layerInfo[0][3] - 1, bottom));
        for (int i = max; i <= max3; ++i) {
            for (int j = max2; j <= max4; ++j) {
                if ((tileFlags[i][j] & 0x4C) != 0x0) {
                    int adjustX = 0;
                    int adjustY = 0;
                    // Bits 0x1 and 0x2 of the layer's tile flags move the drawing 12 pixels on x
                    // and y. The same flags are passed to drawSprite.
                    if ((Sprite.getTileFlags(0, i, j) & 0x1) != 0x0) {
                        adjustX = 12;
                    }
                    if ((Sprite.getTileFlags(0, i, j) & 0x2) != 0x0) {
                        adjustY = 12;
                    }
                    heldItem.drawSprite(MathUtil.graphics, Sprite.getTile(0, i, j), i * 12 - offsetX + adjustX, j * 12 - offsetY + adjustY + tileOffsetY, Sprite.getTileFlags(0, i, j), 0, 0);
                }
            }
        }
    }

    /**
     * Uses the same rectangle-to-tile conversion and clamping as drawTilesInRect.
     */
    public static void drawOverlayTiles(final int[] array) {
        final int offsetX = Sprite.layerInfo[0][12];
        final int offsetY = Sprite.getLayerOffsetY(0) - 12;
        final int left = (array[0] + offsetX) / 12;
        final int top = (array[1] + offsetY) / 12;
        final int right = (array[2] + offsetX) / 12;
        final int bottom = (array[3] + offsetY) / 12;
        final int max = Math.max(0, Math.min(Sprite.layerInfo[0][2] - 1, left));
        final int max2 = Math.max(0, Math.min(Sprite.layerInfo[0][3] - 1, top));
        final int max3 = Math.max(0, Math.min(Sprite.layerInfo[0][2] - 1, right));
        final int max4 = Math.max(0, Math.min(Sprite.layerInfo[0][3] - 1, bottom));
        for (int i = max; i <= max3; ++i) {
            for (int j = max2; j <= max4; ++j) {
                // Draws tiles with bit 0x8. On levels whose labelKinds entry is 0, it also draws
                // tiles in rows after the second that have bit 0x4 and whose tile above has flags
                // exactly 8.
                if ((tileFlags[i][j] & 0x8) != 0x0 || (labelKinds[currentLevel] == 0 && j > 1 && (tileFlags[i][j] & 0x4) != 0x0 && tileFlags[i][j - 1] == 8)) {
                    int adjustX = 0;
                    int adjustY = 0;
                    if ((Sprite.getTileFlags(0, i, j) & 0x1) != 0x0) {
                        adjustX = 12;
                    }
                    if ((Sprite.getTileFlags(0, i, j) & 0x2) != 0x0) {
                        adjustY = 12;
                    }
                    heldItem.drawSprite(MathUtil.graphics, Sprite.getTile(0, i, j), i * 12 - offsetX + adjustX, j * 12 - offsetY + adjustY + tileOffsetY, Sprite.getTileFlags(0, i, j), 0, 0);
                }
            }
        }
    }

    // Debug view: fills each flagged tile with a color per flag
    private static void drawVisibleTiles() {
        // Starts at the first column and row visible at the layer's scroll offset.
        int column = Sprite.layerInfo[0][12] / 12;
        int row = Sprite.getLayerOffsetY(0) / 12;
        int screenX = -(Sprite.layerInfo[0][12] & 0xb);
        int screenY = -(Sprite.getLayerOffsetY(0) & 0xb);
        while (screenX < Screen.screenWidth && column < Sprite.layerInfo[0][2]) {
            while (screenY < Screen.screenHeight && row < Sprite.layerInfo[0][3]) {
                if (tileFlags[column][row] != 0x0) {
                    // Each matching flag sets the colour again, so the last match wins: 0x4 over
                    // 0x40, over 0x20, over 0x10, over 0x8.
                    if ((tileFlags[column][row] & 0x8) != 0x0) {
                        MathUtil.setColor(1610678016);
                    }
                    if ((tileFlags[column][row] & 0x10) != 0x0) {
                        MathUtil.setColor(1610612991);
                    }
                    if ((tileFlags[column][row] & 0x20) != 0x0) {
                        MathUtil.setColor(1627389696);
                    }
                    if ((tileFlags[column][row] & 0x40) != 0x0) {
                        MathUtil.setColor(1627324671);
                    }
                    if ((tileFlags[column][row] & 0x4) != 0x0) {
                        MathUtil.setColor(1627324416);
                    }
                    // Each tile is filled 12 pixels below its computed screen row.
                    drawTile(screenX, screenY + 12, 12, 12);
                }
                ++row;
                screenY += 12;
            }
            // Row and screenY go back to the top of the view before the next column.
            row = Sprite.getLayerOffsetY(0) / 12;
            screenY = -(Sprite.getLayerOffsetY(0) & 0xb);
            ++column;
            screenX += 12;
        }
    }
}
