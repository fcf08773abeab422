/**
 * Keeps the shared static state of the in-game screen and moves it between numbered game states
 * with setState, which builds each state's menu, handcuff or prompt animations and sets the
 * once-per-save cinematic flags. From map layer 0 it builds a per-tile flag grid and a
 * corner-point path grid, and the path finder turns that grid into fixed-point waypoint lists on
 * actors. The remaining methods place the camera layer, redraw flagged tiles, draw arrows toward
 * off-screen actors and draw debug overlays. buildCollisionGrid must run before markArea,
 * buildPathGrid, drawTiles and findEdgeX, and buildPathGrid must run before findPath.
 */
public final class GameScreen extends GameCanvas {

	private static boolean screenLocked;
	private static int[] multiplesOfThree = {0, 3, 6, 9, 12, 15, 18, 21, 24, 27};
	private static int[] frameSequence = {72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90,
			91, 92, 93, 95, 96, 97, 98, 99};
	/**
	 * Ascending zone start values; findZoneIndex returns the index of the last start that is not
	 * above its argument.
	 */
	private static int[] inventoryStarts = {0, 3, 4, 8, 11, 14, 16, 19, 21, 24};
	/**
	 * Per-tile bitmask indexed [tileX][tileY], filled from tileTypeMap and widened by markArea;
	 * bits 4, 8, 16, 32 and 64 are tested in this class.
	 */
	public static byte[][] tileFlags;
	/**
	 * One byte per tile corner, laid out row by row as y * (tilesX + 1) + x; 1 marks a blocked
	 * point for the path finder.
	 */
	private static byte[] pathGrid;
	private static PathFinder pathFinder;
	public static int mapPixelWidth;
	public static int mapPixelHeight;
	public static boolean sceneActive;
	public static int displayValue;
	public static int displayLimit;
	private static int geckoX;
	private static int geckoY;
	private static int geckoDelta;
	private static long geckoTime;
	private static int geckoStep;
	static int viewOffsetX;
	static int viewOffsetY;
	private static int qteType;
	private static boolean qteRunning;
	public static Sprite[] sprites;
	private static Sprite markerSprite;
	private static byte[] tileTypeMap;
	public static int gameState;
	/**
	 * Holds the state being left, recorded by setState.
	 */
	private static int afterCinematic;
	public static int playerAnchorX;
	public static int playerAnchorY;
	public static int currentMission;
	public static Actor camera;
	public static Actor player;
	public static Actor playerCar;
	public static Actor copCar;
	public static int renderYOffset;
	public static int focusEntityId;
	/**
	 * Per-cinematic flags; indexes 18, 19 and 20 are set once and then persisted through
	 * saveProgress.
	 */
	private static byte[] cinematicSeen;
	public static Actor ghostEntity;
	private static Animation cuffLeftSlider;
	private static Animation cuffRightSlider;
	private static Animation leftArrow;
	private static Animation menuItemNext;
	private static boolean handcuffStarted;
	private static boolean downPressed;
	private static int buttonX;
	private static int buttonY;
	private static int buttonSpacing;
	private static Animation cuffMeter;
	private static int blinkTimer;
	private static int[][] dialogChoices;
	private static int choiceIndex;
	private static int scrollPos;
	private static int barValue;
	private static int arrIdx;
	private static int[] promptLineIndex;
	private static int choiceCount;
	private static String menuTitle;
	private static Animation playerBar;
	private static short[] promptGlyphs;
	private static String bodyText;
	private static short[][] promptLineGlyphs;
	private static short[] bodyWidths;
	private static int linesShown;
	private static int continueCount;
	private static Animation menuIconSingle;
	private static Animation menuIconSingleAlt;
	private static Animation menuIconMulti;
	private static Animation menuIconMultiAlt;
	private static int menuPhase;
	private static boolean cinematicPending;
	private static Animation cursor;
	public static int activeIndex;
	private static int[] collisionTable;
	private static int actionState;
	private static int actionTimer;

	/**
	 * Runs the setup for the new state before storing it in gameState, so the setup and the
	 * afterCinematic update both see the state being left.
	 */
	static void setState(int newState) {
		// Entering state 3 or leaving state 23 keeps the earlier afterCinematic, so that saved
		// state survives those transitions.
		if (newState != 3 && gameState != 23) {
			afterCinematic = gameState;
		}

		switch (newState) {
		case 2:
			camera.setAction(22, -1);
			break;
		case 5:
			camera.setAction(23, -1);
			break;
		case 6:
			if (menuTitle != null) {
				// The title is laid out at width 159 and copied into a new array of exactly the
				// same length.
				short[] titleGlyphs = sprites[1].layoutText(menuTitle, 159);
				promptGlyphs = new short[titleGlyphs.length];
				try {
					GameCanvas.copyArray(titleGlyphs, 0, promptGlyphs, 0, titleGlyphs.length);
				} catch (Exception e) {
				}
			}

			(playerBar = new Animation(Actor.characterSprites[player.spriteId], 0, 0)).play(0, -1);
			playerBar.x = 25;
			playerBar.y = 295;

			bodyText = "";
			// Both arrays get one slot per choice and are filled in the same order as
			// dialogChoices.
			promptLineIndex = new int[choiceCount];
			promptLineGlyphs = new short[choiceCount][];

			for (int i = 0; i < choiceCount; i++) {
				String text = GameCanvas.getText(dialogChoices[i][0]);

				// Each choice becomes one numbered line with a 1-based number, so choice 0 is
				// written as "- (1) " followed by its text and a newline.
				String cmd = new StringBuffer().append("- (").append(i + 1).append(") ").append(text).append("\n").toString();

				short[] lineGlyphs = sprites[1].layoutText(cmd, 154);
				// For each choice this stores the first layout value minus one, the same
				// derivation that linesShown uses for the whole body below.
				promptLineIndex[i] = lineGlyphs[0] - 1;
				promptLineGlyphs[i] = lineGlyphs;
				bodyText = bodyText.concat(cmd);
			}

			// The joined body is laid out at width 154, the same width as the single lines, so the
			// two layouts agree.
			short[] bodyGlyphs = sprites[1].layoutText(bodyText, 154);
			bodyWidths = new short[bodyGlyphs.length];
			try {
				GameCanvas.copyArray(bodyGlyphs, 0, bodyWidths, 0, bodyGlyphs.length);
			} catch (Exception e) {
			}

			linesShown = bodyWidths[0] - 1;

			System.out.println(new StringBuffer().append(">>> gamePromptMenu >>> \n").append(bodyText).append(">>> gamePrp_MenuNBLines: ").append(linesShown).toString());

			// Scroll, selection and bar values start fresh every time the prompt opens.
			scrollPos = 0;
			choiceIndex = 0;
			barValue = 250;
			arrIdx = 0;

			cursor = new Animation(sprites[4], 230, 299);
			cursor.play(0, -1);

			break;

		case 7:
			// More than two continues selects the multi icon pair (frames 18 and 19); otherwise
			// the single pair (16 and 17) is used, each played once.
			if (continueCount > 2) {
				menuIconMulti = new Animation(sprites[4], 0, 0);
				menuIconMulti.play(18, 1);
				menuIconMultiAlt = new Animation(sprites[4], 0, 0);
				menuIconMultiAlt.play(19, 1);
			} else {
				menuIconSingle = new Animation(sprites[4], 0, 0);
				menuIconSingle.play(16, 1);
				menuIconSingleAlt = new Animation(sprites[4], 0, 0);
				menuIconSingleAlt.play(17, 1);
			}
			menuPhase = 0;
			break;

		case 8:
			// Sets a half-alpha ARGB colour; state 13 sets the same colour.
			GameCanvas.setColorArgb(0x80000E1A);
			break;

		case 10:
			actionState = 0;
			break;
		case 11:
			actionTimer = 0;
			break;
		case 13: {
			GameCanvas.setColorArgb(0x80000E1A);
			// The button pair gets a random centre x between 50 and 190, and the two arrows sit 23
			// px to either side of it at y 90.
			buttonX = GameCanvas.randomRange(50, 190);
			buttonY = 90;
			buttonSpacing = GameCanvas.randomRange(60, 70);
			cuffLeftSlider = new Animation(sprites[4], 97, 205);
			cuffLeftSlider.play(8, -1);
			cuffRightSlider = new Animation(sprites[4], 143, 205);
			cuffRightSlider.play(7, -1);
			leftArrow = new Animation(sprites[4], (buttonX - 23), buttonY);
			leftArrow.play(10, -1);
			menuItemNext = new Animation(sprites[4], (buttonX + 23), buttonY);
			menuItemNext.play(9, -1);
			cuffMeter = new Animation(sprites[4], 97, 205);
			cuffMeter.play(14, -1);
			handcuffStarted = false;
			downPressed = false;
			// The camera target comes from the ghost's and the player's anchors, raised by 30 px;
			// positions carry 8 fractional bits, so the layer origin below uses >> 8.
			int anchorX = GameCanvas.resolveAnchor(ghostEntity.posX, playerAnchorX);
			int anchorY = GameCanvas.resolveAnchor(ghostEntity.posY, playerAnchorY) - 30;
			camera.moveTo(anchorX, anchorY, 61440);

			Animation.setLayerOrigin(0, camera.posX >> 8, camera.posY >> 8);

			// the cinematic is only played the first time this state is reached
			boolean firstTime = false;
			// The flag is saved at once, so the cinematic stays marked as seen even if the session
			// ends mid-state.
			if (Actor.copCinematics > 0 && cinematicSeen[18] == 0) {
				cinematicSeen[18] = 1;
				saveProgress();
				firstTime = true;
			}
			cinematicPending = firstTime;
			break;
		}
		case 14: {
			geckoX = 120;
			geckoY = 160;
			geckoStep = 0;
			geckoTime = 1000999L;
			geckoDelta = -10;
			boolean firstTime = false;
			// The same once-only pattern as state 13, using flag index 19.
			if (Actor.quicktimeCinematics > 0 && cinematicSeen[19] == 0) {
				cinematicSeen[19] = 1;
				saveProgress();
				firstTime = true;
			}
			cinematicPending = firstTime;
			break;
		}
		case 18: {
			cursor = null;
			boolean firstTime = false;
			// The same once-only pattern, using flag index 20; the cursor is also dropped for this
			// state.
			if (Actor.motherCinematics > 0 && cinematicSeen[20] == 0) {
				cinematicSeen[20] = 1;
				saveProgress();
				firstTime = true;
			}
			cinematicPending = firstTime;
			break;
		}
		case 19:
			initDecipher();
			break;
		case 23:
			// The ghost copies the player's position and facing; play(-1, 1) is called before
			// play(380, 1), so the ghost's animation is restarted rather than continued.
			player.anim.play(378, 1);
			ghostEntity.posX = player.posX;
			ghostEntity.posY = player.posY;
			ghostEntity.orientation = player.orientation;
			ghostEntity.anim.play(-1, 1);
			ghostEntity.anim.play(380, 1);
			break;
		default:
			break;
		}
		gameState = newState;

	}

	/**
	 * Draws an arrow on the border of the 20..220 by 70..250 play area, pointing toward target,
	 * using screen coordinates relative to the player.
	 */
	private static void drawOffscreenMarker(Actor target) {
		int state = gameState;

		// No marker is drawn in states 18, 10, 2 and 1, or while a cinematic is waiting.
		if (state == 18 || state == 10 || state == 2 || state == 1 || cinematicPending) {
			return;
		}

		int dx = target.screenX - player.screenX;
		int dy = target.screenY - player.screenY;

		int frameID = -1;
		int markerRandomX = -1;
		int markerRandomY = -1;

		// clamp the marker to the play area border, picking the arrow frame for the side or corner
		if (target.screenX >= 20 && target.screenX <= 220) {
			// Inside the horizontal band the marker goes on the top edge (frame 55, y 70) when the
			// target is above the player, otherwise on the bottom edge (frame 59, y 250).
			if (dy < 0) {
				frameID = 55;
				markerRandomX = target.screenX;
				markerRandomY = 70;
			} else {
				frameID = 59;
				markerRandomX = target.screenX;
				markerRandomY = 250;
			}
		} else if (target.screenY >= 70 && target.screenY <= 250) {
			if (dx < 0) {
				frameID = 53;
				markerRandomX = 20;
				markerRandomY = target.screenY;
			} else {
				frameID = 57;
				markerRandomX = 220;
				markerRandomY = target.screenY;
			}
		} else if (target.screenX < 20 && target.screenY < 70) {
			frameID = 54;
			markerRandomX = 20;
			markerRandomY = 70;
		} else if (target.screenX > 220 && target.screenY < 70) {
			frameID = 56;
			markerRandomX = 220;
			markerRandomY = 70;
		} else if (target.screenX < 20 && target.screenY > 250) {
			frameID = 60;
			markerRandomX = 20;
			markerRandomY = 250;
		} else if (target.screenX > 220 && target.screenY > 250) {
			frameID = 58;
			markerRandomX = 220;
			markerRandomY = 250;
		}

		// Markers in the top-left region are pushed down to y 90; for example the corner position
		// (20, 70) becomes (20, 90).
		if (markerRandomX < 85 && markerRandomY < 90) {
			markerRandomY = 90;
		}

		// For actors of type 6 the frames are shifted by 173, so arrow frames 53..60 become
		// 226..233.
		if ((target.type == 6)) {
			frameID += 226 - 53;
		}

		// While blinkTimer is positive the arrow is drawn only when frameCount % 5 is 3 or 4,
		// which is two frames out of five.
		if (blinkTimer <= 0 || (frameCount % 5) > 2) {
			sprites[4].drawFrame(GameCanvas.screenGraphics, frameID, markerRandomX, markerRandomY, 0,
					0, 0);
		}
	}

	/**
	 * Example: for 10 the loop passes starts 0, 3, 4 and 8, stops at 11 and returns 3. Values
	 * below 0 give -1, and values of 24 or more give 9.
	 */
	private static int findZoneIndex(int randomNum) {
		int zoneIndex;
		for (zoneIndex = 0; zoneIndex < inventoryStarts.length
				&& randomNum >= inventoryStarts[zoneIndex]; zoneIndex++) {
		}
		return zoneIndex - 1;
	}

	private static void updateCamera() {
		boolean isChaseSequence = false;
		switch (gameState) {
		case 0:
			if (playerCar != null && copCar != null && playerCar.stateData[2] == 10) {
				isChaseSequence = true;
			}
			break;
		}

		// In a chase the scroll offset grows by scrollSpeed on every call, x stays at 24, and y
		// tracks the cop car minus that offset.
		if (isChaseSequence) {
			Actor.scrollOffset += Actor.scrollSpeed;
			Animation.setLayerOrigin(0, 24, (copCar.posY - Actor.scrollOffset) >> 8);
			return;
		}

		if (isInGameplay()) {
			// Otherwise the layer origin keeps the player car at screen position (120, 240).
			Animation.setLayerOrigin(0, (playerCar.posX >> 8) - 120, (playerCar.posY >> 8) - 240);
		}
	}

	/**
	 * True only in state 0 with a player car present, and only when no quick-time event is running
	 * or it is of type 4 or 5.
	 */
	public static boolean isInGameplay() {
		boolean result = false;
		switch (gameState) {
		case 0:
			if (playerCar != null && (!qteRunning || qteType == 4 || qteType == 5)) {
				result = true;
			}
			break;
		}
		return result;
	}

	private static void buildCollisionGrid() {
		final int tilesX = Animation.layerInfo[0][2];
		final int tilesY = Animation.layerInfo[0][3];

		// The tile counts come from layer 0's info entries 2 and 3; pathGrid has one more point in
		// each direction because it holds tile corners.
		tileFlags = new byte[tilesX][];
		for (int x = 0; x < tilesX; x++) {
			tileFlags[x] = new byte[tilesY];
		}
		pathGrid = new byte[(tilesX + 1) * (tilesY + 1)];

		for (int i = 0; i < tilesX; i++) {
			for (int j = 0; j < tilesY; j++) {
				int tileId = Animation.getTile(0, i, j);

				// Tile id 0xFF gets no flags; every other id takes its flags from tileTypeMap.
				if (tileId == 0xFF)
					tileFlags[i][j] = 0;
				else {
					tileFlags[i][j] = tileTypeMap[tileId];
				}
			}
		}

		// Tiles are 16 px, so 30 tiles give 480 px.
		mapPixelWidth = (tilesX << 4);
		mapPixelHeight = (tilesY << 4);
	}

	/**
	 * ORs bitmask into every tile the pixel rectangle touches, stepping to the next 16 px tile
	 * boundary each time and counting tile indexes separately; tiles outside the map are skipped.
	 * Example: x = 8 with width 20 visits x 8 and 16, which are tiles 0 and 1.
	 */
	public static void markArea(int x, int y, int width, int height, byte bitmask) {
		int tileX = x >> 4;
		int tileY = y >> 4;
		int endX = x + width;
		int endY = y + height;
		int startY = y;

		for (; x < endX; x = (x & ~15) + 16) {
			for (; y < endY; y = (y & ~15) + 16) {
				if ((tileX >= 0) && (tileY >= 0) && (tileX < Animation.layerInfo[0][2]) && (tileY < Animation.layerInfo[0][3])) {
					tileFlags[tileX][tileY] |= bitmask;
				}
				tileY++;
			}
			// y is reused as the inner loop variable, so it is reset for each new column.
			y = startY;
			tileY = startY >> 4;
			tileX++;
		}

	}

	private static void buildPathGrid() {
		int width = tileFlags.length + 1;
		int height = tileFlags[0].length + 1;

		// a grid point is blocked when any of the four tiles around it is blocking
		int aiPathId = 0;
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; ++x, ++aiPathId) {
				// 84 is bits 4, 16 and 64. The width and height checks keep each tile index inside
				// tileFlags, so points on the border test only the tiles that exist.
				if ((x + 1 < width) && (y + 1 < height) && ((tileFlags[x][y] & 84) != 0) || (x + 1 < width) &&
						(y - 1 >= 0) && ((tileFlags[x][y - 1] & 84) != 0) || (x - 1 >= 0) &&
						(y + 1 < height) && ((tileFlags[x - 1][y] & 84) != 0) || (x - 1 >= 0) &&
						(y - 1 >= 0) && ((tileFlags[x - 1][y - 1] & 84) != 0)) {
					pathGrid[aiPathId] = 1;
				} else {
					pathGrid[aiPathId] = 0;
				}
			}

		// Actors of type 1 with sprite 26 playing animation 40 or 41 block every corner point
		// (x/16 + 1, y/16 + 1) inside their pixel bounds, where bounds[0]..[2] is the x range and
		// bounds[1]..[3] is the y range.
		for (Actor actor = Actor.head; actor != null; actor = actor.next) {
			if (actor.type == 1 && actor.spriteId == 26 && (actor.animId == 40 || actor.animId == 41) && actor.bounds != null) {
				for (int j = actor.bounds[0]; j < actor.bounds[2]; j += 16) {
					for (int i = actor.bounds[1]; i < actor.bounds[3]; i += 16) {
						pathGrid[j / 16 + 1 + (i / 16 + 1) * width] = (byte) 1;
					}
				}

			}
		}

		// The path finder is re-initialised with the new grid, so a later findPath sees these
		// blocked points.
		pathFinder.init(width, height, pathGrid, 10, 14, 10, 8);
	}

	public static boolean findPath(Actor curEnt, int x, int y) {
		// Fixed-point positions are rounded to the nearest corner point: 24 px, stored as 0x1800,
		// gives (24 + 8) >> 4 = 2.
		int posX1 = (curEnt.posX >> 8) + 8 >> 4;
		int posY1 = (curEnt.posY >> 8) + 8 >> 4;
		int posX2 = (x >> 8) + 8 >> 4;
		int posY2 = (y >> 8) + 8 >> 4;

		if (posX1 == posX2 && posY1 == posY2) {
			System.out.println("PathFinding: Moving to same location you are in!!! No action.");
			return false;
		}

		try {
			// map the actor's facing to the path finder's direction codes
			int m_curDir = 0;
			// A facing outside 0..7 leaves direction 0, the same as facing 2.
			if (curEnt.stateData[3] == 0) {
				m_curDir = 2;
			}
			if (curEnt.stateData[3] == 1) {
				m_curDir = 4;
			}
			if (curEnt.stateData[3] == 2) {
				m_curDir = 0;
			}
			if (curEnt.stateData[3] == 3) {
				m_curDir = 5;
			}
			if (curEnt.stateData[3] == 4) {
				m_curDir = 3;
			}
			if (curEnt.stateData[3] == 5) {
				m_curDir = 7;
			}
			if (curEnt.stateData[3] == 6) {
				m_curDir = 1;
			}
			if (curEnt.stateData[3] == 7) {
				m_curDir = 6;
			}

			pathFinder.search(posX1, posY1, m_curDir, posX2, posY2);

			int pathCount;
			if ((pathCount = pathFinder.getLength()) == 0) {
				return false; // no path found
			}

			// skip nodes whose x or y lies on the other side of the target than the next node's
			int first;
			// first counts the nodes dropped from the front of the finder's list, and pathCount
			// shrinks with it, so at least one node always remains.
			for (first = 0; pathCount > 1
					&& (((x - (pathFinder.getX(first) << 4 << 8)) < 0) != ((x - (pathFinder.getX(first + 1) << 4 << 8)) < 0)
					|| ((y - (pathFinder.getY(first) << 4 << 8)) < 0) != ((y - (pathFinder.getY(first + 1) << 4 << 8)) < 0)); first++, pathCount--) {
			}

			curEnt.pathIndex = 0;
			if (curEnt.path != null) {
				curEnt.path = null;
			}

			// The array holds pathCount nodes plus a final pair for the exact target, giving
			// (pathCount + 1) * 2 ints.
			curEnt.path = new int[(pathCount + 1) << 1];
			int i = 0;

			// put the path, from the start end to the target end
			int xx, yy;
			do {
				// The finder's list is read backwards and each grid point is turned into
				// fixed-point pixels (<< 4, then << 8).
				xx = (pathFinder.getX((pathCount - 1 - i) + first) << 4) << 8;
				yy = (pathFinder.getY((pathCount - 1 - i) + first) << 4) << 8;
				curEnt.path[i << 1] = xx;
				curEnt.path[(i << 1) + 1] = yy;

			} while (++i < pathCount);

			// advance past nodes whose x or y lies on the other side of the actor than the next node's
			for (i = 0; (i + 3 < (pathCount << 1))
					&& (((curEnt.path[i] - curEnt.posX) < 0) != ((curEnt.path[i + 2] - curEnt.posX) < 0)
					|| ((curEnt.path[i + 1] - curEnt.posY) < 0) != ((curEnt.path[i + 3] - curEnt.posY) < 0)); i += 2) {
				// pathIndex starts at the first node that is not on the far side of the actor.
				curEnt.pathIndex++;
			}

			// The last pair is the requested target itself, not rounded to the grid, so the actor
			// ends exactly at (x, y).
			curEnt.path[pathCount << 1] = x;
			curEnt.path[(pathCount << 1) + 1] = y;

			return true;
		} catch (Exception e) {
			// Any failure during the search or the copy is reported as "no path" and returns
			// false.
			System.out.println("PathFinding: Exception!!");
			e.printStackTrace();
			return false;
		}
	}

	public static void drawTiles(int[] camRect) {
		final int view_shiftX = Animation.layerInfo[0][12];
		// The 19 px offset matches the one the debug overlays add to screen y.
		final int view_shiftY = Animation.getScrollY(0) - 19;
		int left = (camRect[0] + view_shiftX) >> 4;
		int top = (camRect[1] + view_shiftY) >> 4;
		int right = (camRect[2] + view_shiftX) >> 4;
		int bottom = (camRect[3] + view_shiftY) >> 4;

		// clamp the visible tile range to the map
		int minTileX = 0 > (Animation.layerInfo[0][2] - 1 < left ? Animation.layerInfo[0][2] - 1 : left) ? 0
				: Animation.layerInfo[0][2] - 1 < left ? Animation.layerInfo[0][2] - 1 : left;
		int minTileY = 0 > (Animation.layerInfo[0][3] - 1 < top ? Animation.layerInfo[0][3] - 1 : top) ? 0
				: Animation.layerInfo[0][3] - 1 < top ? Animation.layerInfo[0][3] - 1 : top;
		int maxTileX = 0 > (Animation.layerInfo[0][2] - 1 < right ? Animation.layerInfo[0][2] - 1 : right) ? 0
				: Animation.layerInfo[0][2] - 1 < right ? Animation.layerInfo[0][2] - 1 : right;
		int maxTileY = 0 > (Animation.layerInfo[0][3] - 1 < bottom ? Animation.layerInfo[0][3] - 1 : bottom) ? 0
				: Animation.layerInfo[0][3] - 1 < bottom ? Animation.layerInfo[0][3] - 1 : bottom;

		for (int x = minTileX; x <= maxTileX; ++x) {
			for (int y = minTileY; y <= maxTileY; ++y) {

				// Draws tiles flagged 8. When collisionTable for the mission is 0, it also draws
				// tiles flagged 4 that lie directly under a tile whose flags are exactly 8, for
				// rows below 1.
				if ((((tileFlags[(x)][(y)] & 8) != 0)
						|| ((collisionTable[currentMission] == 0) && (y > 1) && ((tileFlags[(x)][(y)] & 4) != 0) && (tileFlags[(x)][(y - 1)] == 8)))) {
					int shiftX = 0;
					int shiftY = 0;
					// Attribute bits 1 and 2 move the draw point by 16 px on x and y; the
					// attribute itself is also passed to drawFrame.
					if ((Animation.getTileAttr(0, x, y) & 1) != 0) {
						shiftX = 16;
					}
					if ((Animation.getTileAttr(0, x, y) & 2) != 0) {
						shiftY = 16;
					}

					markerSprite.drawFrame(GameCanvas.screenGraphics, Animation.getTile(0, x, y), (x << 4) - view_shiftX + shiftX,
							(y << 4) - view_shiftY + shiftY + renderYOffset,
							Animation.getTileAttr(0, x, y), 0, 0);
				}
			}
		}

	}

	/**
	 * Fills each visible flagged tile with a translucent colour. The checks run in order and each
	 * one overrides the last, so bit 4 (red) wins over bits 64, 32, 16 and 8.
	 */
	private static void drawTileFlags() {

		int startX = Animation.layerInfo[0][12] >> 4;
		int startY = Animation.getScrollY(0) >> 4;
		int X = -(Animation.layerInfo[0][12] & 0xF);
		// Negative sub-tile offsets let the first row and column start partly off screen.
		int Y = -(Animation.getScrollY(0) & 0xF);
		int tileX = startX;
		while (X < 240 && tileX < Animation.layerInfo[0][2]) {
			for (int tileY = startY; Y < 320 && tileY < Animation.layerInfo[0][3]; ++tileY, Y += 16) {
				if (tileFlags[tileX][tileY] == 0) {
					continue;
				}
				if ((tileFlags[tileX][tileY] & 8) != 0) {
					GameCanvas.setColorArgb(0x6000FF00);
				}
				if ((tileFlags[tileX][tileY] & 16) != 0) {
					GameCanvas.setColorArgb(0x600000FF);
				}
				if ((tileFlags[tileX][tileY] & 32) != 0) {
					GameCanvas.setColorArgb(0x60FFFF00);
				}
				if ((tileFlags[tileX][tileY] & 64) != 0) {
					GameCanvas.setColorArgb(0x60FF00FF);
				}
				if ((tileFlags[tileX][tileY] & 4) != 0) {
					GameCanvas.setColorArgb(0x60FF0000);
				}

				drawLayer(X, Y + 19, 16, 16);
			}
			// The row position is reset after each column.
			startY = Animation.getScrollY(0) >> 4;
			Y = -(Animation.getScrollY(0) & 0xF);
			++tileX;
			X += 16;
		}
	}

	private static void drawPathDebug() {
		Actor _ent = Actor.findById(focusEntityId);
		int m_indicPX = -16;
		int m_indicPY = -16;
		if (_ent != null) {
			// Uses the same nearest-corner rounding as findPath, so the highlighted point matches
			// the path start.
			int pX = (_ent.posX >> 8) + 8 >> 4;
			int pY = (_ent.posY >> 8) + 8 >> 4;
			m_indicPX = (pX << 4) - Animation.layerInfo[0][12];
			m_indicPY = (pY << 4) - Animation.getScrollY(0) + 19;
		}
		final int pathMapX = Animation.layerInfo[0][2];
		final int pathMapY = Animation.layerInfo[0][3];
		int tileX = Animation.layerInfo[0][12] >> 4;
		int tileY = Animation.getScrollY(0) >> 4;
		int screenX = -(Animation.layerInfo[0][12] & 0xF);
		int screenY = -(Animation.getScrollY(0) & 0xF) + 19;
		int red, green, blue;
		// The bounds are inclusive because there are tilesX + 1 corner points per row, and the
		// index uses the same row width as buildPathGrid.
		for (; screenX <= 240 && tileX <= pathMapX; tileX++, screenX += 16) {
			for (; screenY <= 320 && tileY <= pathMapY; tileY++, screenY += 16) {
				// green for free grid points, red for blocked ones
				red = 0;
				green = 255;
				blue = 0;

				if (pathGrid[tileY * (pathMapX + 1) + tileX] != 0) {
					red = 0xff;
					green = 0;
					blue = 0;
				}
				// the focused actor's grid point blinks towards white and shows its coordinates
				if ((screenX == m_indicPX) && (screenY == m_indicPY)) {
					// fac rises 0..8 and back over 16 frames. At 0 the point is white, and at 8 it
					// shows its own colour; for example fac 4 turns a green point's red channel
					// into (0 * 4 + 255 * 4) >> 3 = 127.
					int fac = frameCount & 0xf;
					if (fac >= 8) {
						fac = 16 - fac;
					}
					red = (red * fac + (255 * (8 - fac))) >> 3;
					green = (green * fac + (255 * (8 - fac))) >> 3;
					blue = (blue * fac + (255 * (8 - fac))) >> 3;
					GameCanvas.screenGraphics.setColor(0xFF00FF);
					GameCanvas.screenGraphics.drawString(new StringBuffer().append(tileX).append(" ").append(tileY).toString(), screenX + 2
							+ 1, screenY, 0);
				}
				GameCanvas.screenGraphics.setColor((red & 0xff) << 16 | (green & 0xff) << 8 | blue & 0xff);
				GameCanvas.screenGraphics.fillArc(screenX - 2, screenY - 2, 4, 4, 0, 360);
			}
			tileY = Animation.getScrollY(0) >> 4;
			screenY = -(Animation.getScrollY(0) & 0xF) + 19;
		}
	}

	/**
	 * Scans the actor's tile row for tiles with bit 4 or 64 (mask 68). Returns -1 for a null actor
	 * or a tile beyond the map.
	 */
	public static int findEdgeX(boolean alignLeft, Actor ent_temp) {
		if (ent_temp == null) {
			return -1;
		}

		// tile under the actor
		int posX = ent_temp.posX >> 8 >> 4;
		int posY = ent_temp.posY >> 8 >> 4;

		// Starting one tile to the right lets the leftward scan also test the actor's own tile.
		if (alignLeft) {
			++posX;

		}
		if (posX >= tileFlags.length || posY >= tileFlags[0].length) {
			System.out.println(new StringBuffer().append("posX: ").append(posX).toString());
			System.out.println(new StringBuffer().append("(ent.Y): ").append(ent_temp.posY).toString());
			System.out.println(new StringBuffer().append("(ent.m_uniqueID): ").append(ent_temp.uniqueId).toString());
			System.out.println(new StringBuffer().append("FIXED_POINT_TO_INT(ent.Y): ").append(ent_temp.posY >> 8).toString());
			System.out.println(new StringBuffer().append("posY: ").append(posY).toString());
			System.out.println(new StringBuffer().append("cop car posY: ").append(playerCar.posY >> 8 >> 4).toString());
			return -1;
		}

		if (alignLeft) {

			while (posX >= 0) {
				if ((tileFlags[posX][posY] & 68) != 0) {
					// Returns the right pixel edge of the first blocking tile. Example: an actor
					// at 50 px starts the scan at tile 4; if tile 2 blocks, the result is 48.
					return (++posX) << 4;
				}
				--posX;

			}

			// With no blocking tile the loop ends at posX -1, so the result is 0, the map's left
			// edge.
			return (posX + 1) << 4;

		} else {
			while (posX < tileFlags.length && (tileFlags[posX][posY] & 68) == 0)
				++posX;

			// The rightward scan returns the left pixel edge of the first blocking tile, or
			// mapPixelWidth when none is found.
			return posX << 4;
		}

	}
}
