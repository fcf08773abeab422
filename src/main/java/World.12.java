/**
 * Keeps world state in static fields and provides tile-map queries, a debug grid overlay and a
 * three-tab info panel. Positions are fixed-point with 8 fractional bits: they are shifted right
 * by 8 to get pixels and divided by 12 to get tile cells, and tileFlags is indexed [x][y] by cell.
 * findBoundaryPixel, isBlocked and castRay test tile flag bits along a row, at a point or along a
 * segment, and castRay also leaves the side it hit in lastDirection. The panel reads three row
 * tables where -1 marks an empty row: itemTable for the unit list, and gridA and armySlots for the
 * paged tabs, which removeRow keeps packed. drawPanel reads activeTab, fadeTarget and fadeTimer as
 * the tab, the list scroll and the page start, so these must be in range before it draws.
 */
public final class World extends MathUtil implements Sizes, Screen, Fractions, Collidable{

    private static boolean paused;
    public static int cameraY;
    public static int cameraWidth;
    public static int cameraHeight;
    private static int[] columnOffsets = new int[] {0, 4, 8, 11, 16, 19, 21};
    public static int bonusCount;
    /**
     * Tile flag bytes indexed [cellX][cellY] with 12-pixel cells; bits 0x44 stop the boundary scan
     * and bits 0xc make isBlocked true, while castRay tests whatever mask it is given.
     */
    public static byte[][] tileFlags;
    /**
     * Flat array of grid corner flags read row by row with a stride of gridWidth + 1, so there is
     * one more corner than cells in each row; any nonzero entry draws red.
     */
    private static byte[] cellFlags;
    public static int lastDirection;
    /**
     * Panel tab shown by drawPanel, 0 to 2; it also picks tab bar frame 183 + activeTab.
     */
    private static int activeTab;
    /**
     * Pixel scroll of the unit list on tab 0: it moves the list up and sets where the scroll thumb
     * sits.
     */
    private static int fadeTarget;
    /**
     * Index of the first of the two rows shown on tabs 1 and 2; row fadeTimer + 1 is also read
     * whenever the tab has more than one row.
     */
    private static int fadeTimer;
    /**
     * Rows of four ints: type id (-1 for an empty row), a status where 0 counts as ready, a
     * visible flag and a confirmed flag, each 1 when set.
     */
    private static int[][] itemTable;
    /**
     * Rows of three ints used by tab 1 as title string id, icon frame and text string id; column 0
     * of -1 marks an empty row.
     */
    private static int[][] gridA;
    /**
     * Same three-column layout as gridA, shown on tab 2, with column 0 matched against actor ids
     * when removing.
     */
    private static int[][] armySlots;
    private static boolean dragging;
    private static boolean bossSpawned;
    private static int[] cursorXs;
    private static int[] enemySpan;
    public static Frame[] sprites;
    /**
     * Time since the panel began opening; drawPanel widens its clip in proportion and reaches full
     * screen width at 300.
     */
    private static long elapsedMillis;
    public static int currentLevel;
    /**
     * Id of the actor whose cell drawGrid highlights; when no actor has this id, no cell is
     * marked.
     */
    public static int activeTargetId;
    /**
     * Bytes from offset 26 on are bit sets read per index by isFlagSet and countBits.
     */
    private static byte[] saveData;

    /**
     * Draws a dot at each grid corner visible on screen, green when clear and red when flagged,
     * using Sprite.layers[0][12] as the horizontal scroll and getScrollY(0) as the vertical one.
     */
    private static void drawGrid() {
        Actor actor = Actor.findById(activeTargetId);

        // Starts far off-screen so that no dot matches when there is no target.
        int targetCellX = -12;
        int targetCellY = -12;
        if(actor != null) {
            // Converts the fixed-point position to pixels and adds 6, half a cell, so the actor's
            // centre picks its cell.
            final int targetActorCenterX = (actor.x >> 8) + 6;
            final int targetActorCenterY = (actor.y >> 8) + 6;

            final int cellX = targetActorCenterX / 12;
            final int cellY = targetActorCenterY / 12;
            targetCellX = cellX * 12 - Sprite.layers[0][12];
            // Converted to screen space the same way as px and py below, including the 12-pixel
            // downward shift, so the equality test in the loop can match.
            targetCellY = cellY * 12 - Sprite.getScrollY(0) + 12;
        }
        final int gridWidth = Sprite.layers[0][2];
        final int gridHeight = Sprite.layers[0][3];
        int x = Sprite.layers[0][12] / 12;
        int y = Sprite.getScrollY(0) / 12;
        int px = -(Sprite.layers[0][12] & 0xb);
        int py = -(Sprite.getScrollY(0) & 0xb) + 12;
        // Columns advance until past the right edge or past the last corner column; x <= gridWidth
        // is inclusive because there is one more corner than cells.
        for(; px <= Screen.screenWidth && x <= gridWidth; x++, px += 12) {
            for(; py <= Screen.screenHeight && y <= gridHeight; y++, py += 12) {
                int r = 0x00;
                int g = 0xff;
                int b = 0x00;
                
                if(cellFlags[y * (gridWidth + 1) + x] != 0) {
                	r = 0xff;
                	g = 0x00;
                	b = 0x00;
            	}
                // the target's cell blinks and shows its coordinates
                if(px == targetCellX && py == targetCellY) {
                    // Folds the low four frame bits into a triangle wave 0..8..1; frames 0, 4, 8
                    // and 12 give modes 0, 4, 8 and 4.
                    int mode = MathUtil.frameCounter & 0xf;
                    if(mode >= 8) {
                        mode = 16 - mode;
                    }
                    // Blends toward white by (8 - mode)/8: mode 0 is pure white and mode 8 the
                    // original colour; at mode 4 a green dot becomes r 127, g 255, b 127.
                    r = (r * mode + 0xff * (8 - mode)) >> 3;
                    g = (g * mode + 0xff * (8 - mode)) >> 3;
                    b = (b * mode + 0xff * (8 - mode)) >> 3;

                    MathUtil.graphics.setColor(0xff00ff);
                    MathUtil.graphics.drawString(String.valueOf(x) + " " + String.valueOf(y), px + 3, py, 0);
                }
                
                MathUtil.graphics.setColor((r & 0xff) << 16 |
                        (g & 0xff) << 8 |
                        (b & 0xff));
                // A 4-pixel circle centred on the corner.
                MathUtil.graphics.fillArc(px - 2, py - 2, 4, 4, 0, 360);
            }
            // The inner loop leaves y and py past the bottom, so both are reset before the next
            // column.
            y = Sprite.getScrollY(0) / 12;
            py = -(Sprite.getScrollY(0) & 0xb) + 12;
        }
    }

    /**
     * Scans the actor's tile row for the nearest cell with any of bits 0x44 set and returns a
     * pixel x: the right edge of the blocker to the left when leftBound is set, otherwise the left
     * edge of the blocker to the right.
     */
    public static int findBoundaryPixel(boolean leftBound, Actor actor) {
        if(actor == null) {
            return -1;
        }

        int x = (actor.x >> 8) / 12;
        int y = (actor.y >> 8) / 12;

        if(leftBound) {
            // The left scan begins one cell right of the actor, so that cell is tested as well.
            x++;
        }

        if(x >= World.tileFlags.length || y >= World.tileFlags[0].length) {
            return -1;
        }

        if(leftBound) {
            for(; x >= 0 && ((World.tileFlags[x][y] & 0x44) == 0); x--) {
            }
            // One cell past the blocker, so a blocker at cell 3 gives 48; when none is found, x
            // ends at -1 and 0 is returned.
            return (x + 1) * 12;
        } else {
            for(; x < World.tileFlags.length && ((World.tileFlags[x][y] & 0x44) == 0); x++) {
            }
            // Left edge of the blocker, or tileFlags.length * 12 when the row is clear to the end.
            return x * 12;
        }
    }

    /**
     * Tests bits 0xc of the tile under a fixed-point point; positions outside the map are clamped,
     * so they report the nearest edge tile.
     */
    public static boolean isBlocked(int x, int y, int mask) {
        int cellX = (x >> 8) / 12;
        int cellY = (y >> 8) / 12;

        int maxX = Sprite.layers[0][2] - 1;
        int maxY = Sprite.layers[0][3] - 1;
        // Clamps to 0..maxX; with layers[0][2] of 30, cellX 40 becomes 29 and -2 becomes 0.
        cellX = 0 > (maxX < cellX ? maxX : cellX) ? 0 : (maxX < cellX ? maxX : cellX);
        cellY = 0 > (maxY < cellY ? maxY : cellY) ? 0 : (maxY < cellY ? maxY : cellY);

        if((World.tileFlags[cellX][cellY] & 0xc) != 0) {
            return true;
        }

        return false;
    }

    // Walks the tiles between two fixed-point positions and returns the first tile whose flags
    // match the mask, packed as (x << 16) | y, or -1. lastDirection is set to the side hit:
    // 1 moving down, 2 up, 3 right, 4 left, 0 none.
    public static int castRay(int x1, int y1, int x2, int y2, int mask) {
        // Deltas kept in fixed-point units, used for their signs and in the line-side test below.
        int v = (x2 - x1) / 12;
        int u = (y2 - y1) / 12;

        int[] startCell = new int[] { (x1 >> 8) / 12, (y1 >> 8) / 12 };
        int[] endCell = new int[] { (x2 >> 8) / 12, (y2 >> 8) / 12 };

        int x = startCell[0];
        int y = startCell[1];
        int v2 = endCell[0] - x;
        int u2 = endCell[1] - y;

        int sx = v == 0 ? 0 : (v < 0 ? -1 : 1);
        int sy = u == 0 ? 0 : (u < 0 ? -1 : 1);

        // Manhattan cell distance; each loop visits up to num + 1 cells, start and end included,
        // so from (2,3) to (5,1) num is 5 and six cells are walked.
        int numCols = (v2 < 0 ? -v2 : v2);
        int numRows = (u2 < 0 ? -u2 : u2);
        int num = numCols + numRows;

        lastDirection = 0;

        int cellX, cellY;
        // Both ends in one cell return -1 without testing that cell.
        if(v2 == 0 && u2 == 0) {
            return -1;
        }
        // An index outside tileFlags throws, and the catch turns that into -1, so a ray leaving
        // the map reports no hit.
        try {
            if(v2 == 0) {
                int i = u2 < 0 ? -1 : 1;
                for(int x_ = 0; x_ <= num; x_++) {
                    if((World.tileFlags[x][y] & mask) != 0) {
                        lastDirection = i > 0 ? 1 : 2;

                        return (x << 16) | y;
                    }
                    y += i;
                }
            } else if(u2 == 0) {
                int i = v2 < 0 ? -1 : 1;
                for(int y_ = 0; y_ <= num; y_++) {
                    if((World.tileFlags[x][y] & mask) != 0) {
                        lastDirection = i > 0 ? 3 : 4;

                        return (x << 16) | y;
                    }
                    x += i;
                }
            } else if(v2 != 0 && u2 != 0) {
                // 1 for a positive direction and 0 otherwise; they pick the corner the initial
                // error is measured from.
                int signX = (sx > 0 ? 1 : 0);
                int signY = (sy > 0 ? 1 : 0);

                // These divide the raw fixed-point start by 12 without the >> 8 used for x and y,
                // and they feed only the initial error.
                int cellX_ = x1 / 12;
                int cellY_ = y1 / 12;

                cellX = cellX_;
                cellY = cellY_;

                int error = MathUtil.multiply(u, (signX << 8) - cellX)
                        + MathUtil.multiply(v, cellY - (signY << 8));
                if(v > 0) {
                    error = -error;
                }

                int cx = x;
                int cy = y;

                for(int n = 0; n <= num; n++) {
                    boolean xSide = true;

                    // The constant error plus a term built from u, v and the current cell shifted
                    // left by 8; its sign chooses whether the next step moves along x or along y.
                    int current = error + (v > 0
                            ? -(MathUtil.multiply(u, x << 8) - MathUtil.multiply(v, y << 8))
                            : MathUtil.multiply(u, x << 8) - MathUtil.multiply(v, y << 8));

                    // For downward rays a non-negative value steps in x; for all other rays the
                    // choice is swapped.
                    if(sy == 1) {
                        if(current >= 0) {
                             cx = x + sx;
                             xSide = true;
                        } else if(current < 0) {
                             cy = y + sy;
                             xSide = false;
                        }
                   } else {
                       if(current >= 0) {
                            cy = y + sy;
                            xSide = false;
                        } else if(current < 0) {
                            cx = x + sx;
                            xSide = true;
                        }
                   }

                   // The reported side comes from the axis chosen in this iteration for the step
                   // out of this cell.
                   if((World.tileFlags[x][y] & mask) != 0) {
                        if(xSide) {
                            lastDirection = sx > 0 ? 3 : 4;
                        } else {
                            lastDirection = sy > 0 ? 1 : 2;
                        }

                        return (x << 16) | y;
                    }

                    // cx and cy start equal to x and y, and only one of them changes per
                    // iteration, so each step moves one cell along one axis.
                    x = cx;
                    y = cy;
                }
            }
        } catch(Exception ex) {
            return -1;
        }

        return -1;
    }

    /**
     * Moves rows row through length - 2 down by one, working from the bottom so that no row is
     * overwritten before it is copied; the last row is lost and row keeps its values, so [A,B,C,D]
     * with row 1 becomes [A,B,B,C].
     */
    private static void shiftRowsDown(int[][] arr, int row) {
        for(int y = arr.length - 2; y >= row; y--) {
            for(int x = 0; x < arr[0].length; x++) {
                arr[y + 1][x] = arr[y][x];
            }
        }
    }

    /**
     * Sets the visible flag of the first row with this type id; later duplicates are left
     * untouched.
     */
    private static void markVisible(int index) {
    	for(int i = 0; i < World.itemTable.length; i++) {
    		if(World.itemTable[i][0]== index) {
    			World.itemTable[i][2] = 1;
    			return;
    		}
    	}
    }

    /**
     * Sets the confirmed flag only on a row that is already visible; a hidden or absent type is
     * ignored.
     */
    private static void markConfirmed(int index) {
    	for(int i = 0; i < World.itemTable.length; i++) {
    		if(World.itemTable[i][0] == index) {
    			if(World.itemTable[i][2] != 1) {
    				return;
    			}

    			World.itemTable[i][3] = 1;
    			return;
    		}
    	}
    }

    /**
     * All four columns become -1, so a cleared row is neither visible, confirmed nor ready.
     */
    private static void clearSlots() {
        for(int i = 0; i < World.itemTable.length; i++) {
            World.itemTable[i][0] = -1;
            World.itemTable[i][1] = -1;
            World.itemTable[i][2] = -1;
            World.itemTable[i][3] = -1;
        }
    }

    private static int countSlots() {
        int count = 0;
        for(int i = 0; i < World.itemTable.length; i++)  {
            if(World.itemTable[i][0]  != -1) {
                count++;
            }
        }

        return count;
    }

    /**
     * Counts occupied rows whose status is 0; drawUnitList uses the count as the row index where
     * its second heading goes.
     */
    private static int countReady() {
        int count = 0;
        for(int i = 0; i < World.itemTable.length; i++)  {
            if(World.itemTable[i][0]  != -1) {
                if(World.itemTable[i][1] == 0) {
                    count++;
                }
            }
        }

        return count;
    }

    private static int findSlotIndex(int itemType) {
        for(int i = 0; i < World.itemTable.length; i++)  {
            if(World.itemTable[i][0]  == itemType) {
                return i;
            }
        }

        return -1;
    }
    
    /**
     * Removes the first row with this id and compacts the table, keeping rows packed from index 0
     * as the paged tab drawing expects.
     */
    private static void removeQueued(int typeId) {
    	for(int i = 0; i < World.gridA.length; i++) {
    		if(World.gridA[i][0] == typeId) {
    			World.gridA[i][0] = -1;
    			World.gridA[i][1] = -1;
    			World.gridA[i][2]= -1;

    			removeRow(World.gridA, i);
    			return;
    		}
    	}
    }
    
    public static int countQueued() {
    	int count= 0;

    	for(int i = 0; i < World.gridA.length; i++) {
    		if(World.gridA[i][0] != -1) {
    			count++;
    		}
    	}

    	return count;
    }

    private static int findQueuedIndex(int queuedId) {
        for(int i = 0; i < World.gridA.length; i++) {
            if(World.gridA[i][0] == queuedId) {
                return i;
            }
        }

        return -1;
    }
    
    private static void removeArmy(int actorId) {
    	for(int i = 0; i < World.armySlots.length; i++) {
    		if(World.armySlots[i][0] == actorId) {
    			World.armySlots[i][0] = -1;
    			World.armySlots[i][1] = -1;
    			World.armySlots[i][2] = -1;

    			removeRow(World.armySlots, i);
    			return;
    		}
    	}
    }
    
    private static int countArmy() {
    	int count = 0;
    	for(int i = 0; i < World.armySlots.length; i++) {
    		if(World.armySlots[i][0] != -1) {
    			count++;
    		}
    	}

    	return count;
    }

    private static int findArmyIndex(int actorId) {
        for(int i = 0; i < World.armySlots.length; i++) {
            if(World.armySlots[i][0] == actorId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Adds one to bonusCount for each army row whose column 1 is 257 or 258; bonusCount is not
     * reset here, so repeated calls keep adding.
     */
    private static void countSpecialSlots() {
    	for(int i = 0; i < World.armySlots.length; i++) {
    		if(World.armySlots[i][1] == 257) {
    			World.bonusCount++;
    			continue;
    		}

    		if(World.armySlots[i][1] == 258) {
    			World.bonusCount++;
    			continue;
    		}
    	}
    }
    
    /**
     * Deletes row y by copying each later row up one and filling the last row with -1, so [A,B,C]
     * minus row 0 becomes [B,C,-1]; removing the last row just clears it.
     */
    private static void removeRow(int[][] arr, int y) {
    	for(int x = y; x < arr.length - 1; x++) {
    		for(int i = 0; i < arr[0].length; i++) {
    			arr[x][i] = arr[x + 1][i];
    		}
    	}

    	for(int i = 0; i < arr[0].length; i++) {
    		arr[arr.length - 1][i] = -1;
    	}
    }
    
    // Lays out (and draws, if asked) the unit list; returns its total height.
    private static int drawUnitList(boolean draw) {
        short[] endIndex = null;

        int scale = 1;
        // The list's top sits at 76 when fadeTarget is 0.
        int startY = 76 - fadeTarget;

        int offsetY = 0;

        // One line of font 1 plus its spacing; each entry takes this times its wrapped line count,
        // plus 3.
        int itemHeight = sprites[1].getFontHeight() + sprites[1].getLineSpacing();

        sprites[2].setMode(1);

        for(int i = 0; i < World.itemTable.length; i++) {
            // The first heading always sits at the top and takes one line plus 3.
            if(i == 0) {
                if(draw) {
                    sprites[1].drawString(MathUtil.graphics, getString(467),
                            22, startY + offsetY, 20, true);
                }
                offsetY += itemHeight + 3;
            }
            // The second heading goes before row countReady(), after the first countReady() rows
            // of the table; with no ready rows both headings come before row 0. It takes two lines
            // plus 3 and is drawn one line down.
            if(i == countReady()) {
                if(draw) {
                    sprites[1].drawString(MathUtil.graphics, getString(468),
									22, startY + offsetY + itemHeight, 20, true);
                }
                offsetY += itemHeight + itemHeight + 3;
            }
            if(itemTable[i][0] == -1) {
                continue;
            }

            // Only visible rows take space; occupied but hidden rows are skipped.
            if(itemTable[i][2] == 1) {
                int itemType = itemTable[i][0];
                String strItemType =
                        getString(remapCharCode(currentLevel, itemType) % 1000);
                endIndex = sprites[1].wrapText(strItemType, 117);
                // The first element of the wrap result is used as the number of lines the entry
                // spans.
                scale = endIndex[0];

				if(draw) {
					sprites[1].drawWrappedText(MathUtil.graphics, strItemType, endIndex,
							22 + 11, startY + offsetY, 0,
                            -1, 20, -1);

                    // Frame 215 for a confirmed entry and 216 otherwise, drawn at the left margin
                    // beside the text.
                    if(itemTable[i][3] == 1) {
                        sprites[4].drawFrame(MathUtil.graphics, 215, 22,
                                startY + offsetY + 4, 0, 0, 0);
                    } else {
                        sprites[4].drawFrame(MathUtil.graphics, 216, 22,
                                startY + offsetY + 4, 0, 0, 0);
                    }
                }

                offsetY += itemHeight * scale + 3;
            }
        }

    	// Subtracting the starting y leaves offsetY, the full content height regardless of scroll;
    	// calling with draw false measures it without drawing.
    	return startY + offsetY - (76 - fadeTarget);
    }

    /**
     * Draws icon, title and wrapped text for one row; the flag picks the upper position (y 66 to
     * 78) for the first shown row or the lower one (y 125 to 137) for the second, and both string
     * ids are taken modulo 1000.
     */
    private static void drawSlotEntry(int titleId, int iconFrame, int textId, boolean selectionMode) {
        sprites[4].drawFrame(MathUtil.graphics, iconFrame, Layout3.slotIconX,
                (selectionMode ? 72 : 130), 0, 0, 0);

        sprites[1].drawString(MathUtil.graphics, getString(titleId % 1000),
                Layout3.slotTitleX, (selectionMode ? 66 : 125), 20, true);

        String str = getString(textId % 1000);

        short[] split = sprites[1].wrapText(str, 120);
        sprites[1].drawWrappedText(MathUtil.graphics, str, split, Layout3.slotTextX, (selectionMode ? 78 : 137),
                0, -1, 20, -1);
    }
    
    private static void drawPanel() {
    	// The opening grows linearly with time: with screenWidth 240 and elapsedMillis 150 the
    	// width is 120, and the clip then starts at x 60.
    	int width = (int)((Screen.screenWidth * elapsedMillis) / 300);
    	int height;

        // Addition binds before the shift, so the clip x is half of screenWidth - width, which
        // centres the opening.
        MathUtil.setClip(0x0 + (Screen.screenWidth - width) >> 1, 0, width, Screen.screenHeight);

        sprites[4].drawFrame(MathUtil.graphics, 183 + World.activeTab,
				Layout3.tabBarX, 118, 0, 0, 0);

    	sprites[1].drawString(MathUtil.graphics, getString(394),
                Layout3.firstTabX, 41, 17, true);
    	sprites[1].drawString(MathUtil.graphics, getString(392),
                Layout3.secondTabX, 41, 17, true);
    	sprites[1].drawString(MathUtil.graphics, getString(393),
                Layout3.thirdTabX, 41, 17, true);

    	height = 0;
    	switch(World.activeTab) {
    	case 0:

            // The list is clipped to the band from y 71 to 165, so scrolled rows outside it are
            // hidden.
            MathUtil.setClip(0x0 + (Screen.screenWidth - width) >> 1, 71,
                    width, 94);

    		height = drawUnitList(true);
    		break;
        case 1:
            if(countQueued() > 0) {
                // Shows rows fadeTimer and fadeTimer + 1, the second only when at least two rows
                // exist.
                drawSlotEntry(gridA[World.fadeTimer][0],
                        gridA[World.fadeTimer][1], gridA[World.fadeTimer][2], true);
            }
            if(countQueued() > 1) {
                drawSlotEntry(gridA[World.fadeTimer+ 1][0],
                        gridA[World.fadeTimer + 1][1], gridA[World.fadeTimer + 1][2], false);
            }
            break;
        case 2:
            if(countArmy() > 0) {
                drawSlotEntry(armySlots[World.fadeTimer][0],
                        armySlots[World.fadeTimer][1], armySlots[World.fadeTimer][2], true);
            }
            if(countArmy() > 1) {
                drawSlotEntry(armySlots[World.fadeTimer + 1][0],
                        armySlots[World.fadeTimer + 1][1], armySlots[World.fadeTimer + 1][2], false);
            }
            break;
        default:
            break;
    	}

        // Back to the full-height clip so the scroll bar is drawn outside the list band.
        MathUtil.setClip(0x0 + (Screen.screenWidth - width) >> 1, 0,
                width, Screen.screenHeight);

        // scroll bar
        if(World.activeTab == 0) {
        	// 89 serves as the visible list height: the thumb appears only when content is taller
        	// and moves from y 68 to 146; height 189 with fadeTarget 50 puts it at 68 + 78 * 50 /
        	// 100 = 107.
        	if(height > 89) {
        		sprites[4].drawFrame(MathUtil.graphics, 186,
						167, 68 + (78 * World.fadeTarget) / (height - 89), 0, 0, 0);
        	}
        } else {
        	int max = 0;
        	max = (World.activeTab == 1 ? countQueued() : countArmy());
        	// Paged tabs show two rows, so the thumb appears with more than two and moves per row;
        	// 5 rows with fadeTimer 3 put it at 68 + 78 * 3 / 3 = 146.
        	if(max > 2) {
        		sprites[4].drawFrame(MathUtil.graphics, 186,
						167, 68 + (78 * World.fadeTimer) / (max - 2), 0, 0, 0);
        	}
        }

        // Resets the clip to the whole screen so later drawing is not cut by the panel's opening.
        MathUtil.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
    }

    /**
     * Tests bit flag, 0 to 7, of save byte index + 26.
     */
    private static boolean isFlagSet(int index, int flag) {
        if((World.saveData[index + 26] &
                (1 << flag)) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Counts the set bits of save byte index + 26; shifting the sign-extended byte right by at
     * most 7 and masking with 1 reads only its own 8 bits, so 0x83 gives 3.
     */
    private static int countBits(int index) {
        int count = 0;

        for(int i = 0; i < 8; i++) {
            count += ((1 & (World.saveData[index + 26] >> i)));
        }
        return count;
    }
}
