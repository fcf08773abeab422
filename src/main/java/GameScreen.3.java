/*
 * Loads the game's resources and level state in small steps, one step for each call to
 * runLoadStep. The static phase picks the sequence. Phase 0 does the first boot load (strings,
 * packs, sprites, images, sounds). Phase 1 builds a mission's map, entities, sprites and HUD
 * state. Phases 2 and 3 release level data, and phase 3 then goes straight into phase 1. Each call
 * advances loadStep and progress until loadStep reaches progressMax, which sets cinematicReset.
 * checkPendingExit then consumes that flag once. All state is static and shared by these methods,
 * so callers must keep one load running at a time.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas
{
	private static boolean hasPendingStart;	
	private static int phase;
	private static int loadStep;
	private static int progress;
	private static int progressMax;
	private static int loadDelay;
	private static boolean cinematicPaused;
	private static boolean cinematicReset;
	private static boolean cheatFlagS;
	private static String currentResourcePath;

	public static int checkpointX;
	public static int checkpointY;
	public static int checkpointCamX;
	public static int checkpointCamY;
	private static int copChaseTarget;
	private static int[] cinematicSlots = new int[20];

	private static int[] rowOffsets = {0, 3, 6, 9, 12, 15, 18, 21, 24, 27};
	private static int[] frameIds = {103, 105, 107, 109, 111, 113, 115, 117, 119, 121,
		123, 125, 127, 129, 131, 133, 135, 137, 139, 141,
		143, 145, 147, 149, 151, 153, 155, 157, 159, 161};

	private static int[] columnOffsets = {0, 3, 4, 7, 9, 12, 14, 17, 19, 22};
	private static int[] keyCodes = {72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84,
		85, 86, 87, 88, 89, 90, 91, 92, 93, 95, 96, 97, 98, 99};

	private static int[] inventoryStarts = {0, 3, 4, 8, 11, 14, 16, 19, 21, 24};
	private static int[] menuItemsB = {53, 34, 35, 28, 39};
	
	private static int lastSoundType;

	public static int comboCount;
	public static int ammoCount;
	public static int maxArmor;
	public static int maxCombo;
	public static int weaponCount;
	public static int cooldownTimer;


	public static Actor currentTutorial;
	public static int statusId;
	public static int statusTimer;

	public static Actor cinematicTarget;
	public static int[] slotStates;
	public static int cinematicId;
	public static boolean hudVisible;

	public static int flashFrames;
	public static boolean cheatActive;
	public static int cameraOffsetX;
	public static int cameraOffsetY;

	private static Actor basketBall;
	private static Actor basketPlayerA;
	public static Actor basketPlayerB;

	private static int qteType;
	private static boolean qteRunning;
	private static boolean qteSucceeded;
	private static int qteProgress;
	private static int qteMeter;
	private static int qteMax;
	private static int qteBaseX;
	private static Animation qteWidget;

	private static int[] qteDigits;
	private static Actor baseballBat;
	public static Actor baseballBatter;
	public static Actor baseballCatcher;
	private static Image maskImage;
	private static int[] maskPixels;
	static int[] rainPixels;
	private static int[] particleData;

	private static boolean pickingActive;
	private static int pickTarget;
	private static int pickCount;
	private static int pickTrigger;
	private static boolean blinkOn;

	private static int[] actorType;
	private static int[] actorMaxHp;
	private static int[] actorHp;
	private static int[] actorBonus1;
	private static int[] actorBonus2;
	private static boolean[] actorActive;
	private static int[] actorBehavior;
	private static int[] actorPending;

	private static int[] armorValues;
	private static boolean tutorialDone;
	public static boolean actionPending;
	private static int tutorialAction;
	private static int actionArg;
	private static int actionTarget;
	public static int nextMode;
	private static int cueTime;
	private static boolean blinkPhase;
	private static boolean canInteract;

	private static int[] bufferW;
	private static int[] bufferY;
	public static boolean confirmed;
	private static Image[] images;
	public static Sprite[] sprites;
	private static Sprite markerSprite;
	private static byte[] tileTypeMap;

	public static int animTick;
	public static int cameraOffsetX2;
	public static int cameraOffsetY2;
	public static int playerAnchorX;
	public static int playerAnchorY;
	public static int currentMission;
	public static Actor camera;
	public static Actor player;
	public static Actor playerCar;
	public static int playerCarId;

	public static boolean isBulletTimeActive;

	public static int bonusCount;
	public static Actor copCar;
	public static int copCarId;
	private static Actor copCarAlt;
	public static int copCarAltId;

	private static int knockdownCount;
	private static int restartCount;
	private static int cameraShakeAmount;
	public static int renderYOffset;
	private static int cameraShakeTime;

	public static int progressIndex;
	private static int mainCopRecord;
	private static int camAnchorSprite;
	private static boolean isGpsPursuit;
	public static int chaseTick;
	public static int hitCount;

	private static int resetCounter;
	public static boolean invertNav;
	public static int focusEntityId;

	private static byte[] saveData;
	private static int[] tempValues;

	private static Actor hoverEntity;
	private static int blinkTimer;
	private static Animation playerIcon;
	private static String objectiveLabel;

	private static Actor[] entities;
	private static Animation[] entityIcons;
	private static boolean cinematicPending;
	public static int staminaBar;

	private static Animation[] interrogationSprites;
	public static Animation[] animations;

	public static int ammoPercent;
	public static int spareD;

	private static String[] mapPaths;
	private static int[] mmapOffsets;
	private static int[] collisionTable;

	private static int comboLevel;
	private static int actionTimer;


	private static int[] framePixels;
	private static int[] blurPixels;
	private static int hintIndex;
	public static Animation effectAnim;
	private static int[] effectX;
	private static int[] effectTimers;
	private static int[] effectY;
	private static boolean initialized2;
	private static int[] spareTable;

	private static int bobOffset;
	private static byte bobDirection;
	
	private static Exception lastError;



	/**
	 * Returns true once the load has finished (cinematicReset) while cinematicPaused is set. It
	 * then clears cinematicPaused and sets loadDelay to -1, so later calls return false until
	 * cinematicPaused is set again.
	 */
	private static boolean checkPendingExit()
	{
		if (cinematicPaused && cinematicReset) {
			// When cheatFlagS is set, finishing also needs key 11 or key 5 held; otherwise the
			// call keeps returning false.
			if (cheatFlagS && !GameCanvas.isKeyPressed(11) && !GameCanvas.isKeyPressed(5)) {
				return false;
			}
			// A loadDelay of 6 also plays a sound effect after the wait.
			waitLoadDelay(loadDelay);
			if (loadDelay == 6) {
				playSoundEffect(0, 8, false, false);
			}
			cinematicPaused = false;
			loadDelay = -1;
			return true;
		}
		return false;
	}

	/**
	 * Parses packed entity records and creates one Actor per record, after first creating the
	 * camera actor. player must resolve from focusEntityId, because its data[5] is read right away
	 * to get the portrait id stored in both camAnchorSprite and mainCopRecord.
	 */
	private static void loadEntityData(byte[] data) {
		int index = 0;
		// These ids start at -20 before the records are created and are resolved with findById
		// only after every record exists.
		playerCarId = -20;
		copCarId = -20;
		copCarAltId = -20;
		camera = Actor.create(new int[]{3, -1, 0, 0, 0});
		while (index < data.length) {
			int count;
			// A record is a run of little-endian 16-bit values. The value at bytes 8-9 (the fifth
			// value) plus 5 gives the record length. Example: bytes 0x02,0x00 give count 7, so 14
			// bytes are consumed. The data must end exactly on a record boundary, or the reads run
			// past the array.
			int[] values = new int[count = (short)((data[index + 8 + 1] & 0xFF) << 8 | data[index + 8] & 0xFF) + 5];
			for (int j = 0; j < count; j++) {
				// The cast to short sign-extends, so the bytes 0xFF,0xFF become -1.
				values[j] = (short)((data[index + 1] & 0xFF) << 8 | data[index] & 0xFF);
				index += 2;
			}
			Actor.create(values);
		}
		player = Actor.findById(focusEntityId);
		playerCar = Actor.findById(playerCarId);
		copCar = Actor.findById(copCarId);
		copCarAlt = Actor.findById(copCarAltId);
		camAnchorSprite = mainCopRecord = Actor.getPortraitId(player.data[5] % 1000);
		System.out.println(new StringBuffer().append("init, gameHUDNewPortraitID: ").append(mainCopRecord).toString());
		System.out.println(new StringBuffer().append("init, gameMainCop: ").append(player.id).toString());
		System.out.println(new StringBuffer().append("init, gameMainCop.m_data[Entity.DATA_COP_LABEL_VAL]: ").append(player.data[5]).toString());
	}


	// Splits every byte into its high and low nibble.
	private static void unpackNibbles(byte[] data) {
		// The output is twice as long as the input, high nibble first: 0x3A gives 3 then 10. The &
		// 0xf drops the sign extension of negative bytes, so 0xF0 gives 15 then 0.
		tileTypeMap = new byte[data.length << 1];
		int index = 0;
		for (int i = 0; i < data.length; i++) {
			tileTypeMap[index++] = (byte) (data[i] >> 4 & 0xf);
			tileTypeMap[index++] = (byte) (data[i] & 0xf);
		}
	}

	/**
	 * Returns 1 for missions 4, 6, 9, 16, 18, 19, 20, 21 and 28, and 0 otherwise. The result both
	 * picks the tileset layer mask and is passed to setTileLayers.
	 */
	private static int isTilesetTwoLayer()
	{
		if (currentMission != 4 && currentMission != 6 && currentMission != 9 && currentMission != 16 && currentMission != 18 && currentMission != 19 && currentMission != 20 && currentMission != 21 && currentMission != 28) {
			return 0;
		}
		return 1;
	}

	/**
	 * Performs the work for the current (phase, loadStep) pair. Steps with no case only advance
	 * the counters. After the switch, unless loading has already finished, it increments loadStep
	 * and progress and marks the load finished at progressMax.
	 */
	private void runLoadStep() {
		if (phase == 0) {
			switch (loadStep) {
			case 0:
				try {
					String path;
					// Strings come from "/" plus the language suffix for saveData[0]. Failures are
					// swallowed, so loading continues without them.
					GameCanvas.loadStrings(path = new StringBuffer().append("/").append(GameCanvas.languageSuffix(saveData[0])).toString(), 1, 0);
				} catch (Exception ex) { }
				break;

			case 1:
				loadResourceGroup("/2");
				break;

			case 2:
				// These read from pack "/2", opened in step 1 and closed only in step 4, so steps
				// 2 and 3 depend on that pack staying open. Layer masks 3 and 7 select bits 0-1
				// and 0-2.
				sprites[2] = loadSprite(1, 3, true, false);
				sprites[1] = loadSprite(2, 7, true, true);
				sprites[3] = loadSprite(3, 1, false, false);
				break;

			case 3: {
				// Pack object 0 of "/2" is a short array used as a shared palette for all three
				// sprites.
				short[] shorts = (short[])GameCanvas.readPackObject(0);
				sprites[2].applyPalette(shorts);
				sprites[1].applyPalette(shorts);
				sprites[3].applyPalette(shorts);
			}
			break;

			case 4:
				GameCanvas.closePack();
				break;

			case 5:
				loadResourceGroup("/6");
				// Raw entries 0 and 1 of pack "/6" become images 0 and 1.
				byte[] bytes1 = GameCanvas.readPackData(0);
				images[0] = Image.createImage(bytes1, 0, bytes1.length);
				byte[] bytes2 = GameCanvas.readPackData(1);
				images[1] = Image.createImage(bytes2, 0, bytes2.length);

				GameCanvas.closePack();
				break;

			case 6:
				loadSounds();
				break;

			case 7:
				loadResourceGroup("/4");
				break;

			case 8:
				sprites[4] = loadSprite(1, 1, true, true);
				// Mode 1 with value 128 applies alpha to each built layer. Mode 2 on sprites 8 and
				// 14 applies the filter to their layers 0 and 1.
				sprites[5] = loadSprite(2, 1, 1, 128, true, true);
				sprites[6] = loadSprite(3, 1, true, true);
				sprites[8] = loadSprite(5, 3, 2, 0, true, true);
				sprites[9] = loadSprite(6, 1, true, true);
				sprites[10] = loadSprite(7, 1, false, false);
				sprites[12] = loadSprite(8, 1, true, true);
				sprites[14] = loadSprite(9, 3, 2, 0, true, true);
				sprites[20] = loadSprite(10, 1, true, true);
				break;

			case 9:
				GameCanvas.closePack();
				break;

			case 10:
				loadUiResources();
				break;

			case 11:
				Platform.init(GloftCOPS.instance, GloftCOPS.canvas, 240, 320);

				(spareTable = new int[20])[0] = 0;
				spareTable[1] = 21;
				spareTable[2] = 32;
				spareTable[3] = 23;
				spareTable[4] = 24;
				spareTable[5] = 25;
				spareTable[8] = 21;
				spareTable[10] = 23;
				spareTable[11] = 25;
				spareTable[12] = 24;
				spareTable[14] = 32;
				spareTable[16] = 0;
				spareTable[18] = 25;
				spareTable[19] = 26;
				bobOffset = 0;
				bobDirection = (byte)-1;
				break;

			}
		}
		else if (phase == 1) {
			switch (loadStep) {
			case 0:
				// The UI sprites and image 0 are dropped before a level loads. Phase 2 reloads the
				// UI sprites through loadUiResources.
				unloadSprite(11);
				unloadSprite(13);
				images[0] = null;
				// Progress is recorded and saved before any actors are reset.
				setSavedLevel(findMissionIndex(currentMission));
				setReachedLevel(findMissionIndex(currentMission));
				saveGame();

				System.out.println("GAMEPLAY CREATE --");
				Actor.resetAll();
				System.out.println("--------------- Pre Init --------------------");
				Actor.entityCount = 0;
				Actor.activeCount = 0;
				Actor.removedCount = 0;
				// When initialized2 is set, the checkpoint and these counters keep their values
				// across the reload. Step 59 clears the flag after each load.
				if (!initialized2) {
					checkpointY = -1;
					checkpointX = -1;
					checkpointCamY = -1;
					checkpointCamX = -1;
					copChaseTarget = -1;
					hitCount = 0;
					knockdownCount = 0;
					restartCount = 0;
				}
				break;
			case 1:
				System.out.println("GAMEPLAY TILESETS --");
				loadResourceGroup("/8");
				// collisionTable maps the mission to a tileset sprite id in pack "/8". Two-layer
				// tilesets use layer mask 2 (bit 1 only) instead of 1 (bit 0).
				int tileset = collisionTable[currentMission];
				markerSprite = loadSprite(tileset, (isTilesetTwoLayer() > 0 ? 2 : 1), true, false);

				GameCanvas.closePack();

				markerSprite.setTileLayers(isTilesetTwoLayer());
				break;
			case 2:
				System.out.println("GAMEPLAY MAPS --");

				loadResourceGroup(mapPaths[currentMission]);
				try {
					// The anchors are half the view size in 8.8 fixed point: 120<<8 = 30720 and
					// 160<<8 = 40960.
					cameraOffsetX2 = 240;
					cameraOffsetY2 = 320;
					playerAnchorX = (cameraOffsetX2 >> 1) << 8;
					playerAnchorY = (cameraOffsetY2 >> 1) << 8;
					Animation.initViewport(240, 301, 16, 16);

					// The map pack stays open from here through step 4. Entries 0-2 feed layer 0,
					// entry 3 holds tile types, entry 4 holds entities and entry 5 holds
					// cinematics. An exception here is only printed, so later steps still run.
					Animation.loadLayer(0, GameCanvas.readPackData(0), GameCanvas.readPackData(1), GameCanvas.readPackData(2), markerSprite,
							true, 16, 0, 0);
					Animation.positionLayer(0, 0, 0);

					int width = Animation.layerInfo[0][2];
					int height = Animation.layerInfo[0][3];
					System.out.println(new StringBuffer().append("Loaded tileset has dim ").append(width).append(" and ").append(height).toString());
					// tileTypeMap is filled just before buildCollisionGrid runs.
					unpackNibbles(GameCanvas.readPackData(3));
					buildCollisionGrid();
				} catch (Exception ex) {
                    System.out.println(new StringBuffer().append("Exception : ").append(ex.toString()).toString());
				}
				break;
			case 3:
				System.out.println("GAMEPLAY ENTITIES --");
				loadEntityData(GameCanvas.readPackData(4));

				// Mission 12 enables actor 41 and sets bit 0 of its flags.
				if (12 == currentMission) {
					Actor.enabled[41] = true;
					Actor.flags[41] |= '\001';
				}
				break;
			case 4:
				System.out.println("GAMEPLAY CINEMATICS --");
				loadCinematics(GameCanvas.readPackData(5));
				GameCanvas.closePack();
				break;
			case 5:
				System.out.println("GAMEPLAY OBJECTS --");
				// Step 5 opens "/9" and loads object sprite 0. Steps 6 to 46 reach the default
				// branch for sprites 1 to 41, and the pack stays open until step 47 closes it.
				loadResourceGroup("/9");
				System.out.println(new StringBuffer().append("load obj sprite step ").append(loadStep - 5).toString());
				Actor.loadObjectSprites(loadStep - 5);
				break;
			case 47:
				System.out.println("GAMEPLAY CHARACTERS --");
				GameCanvas.closePack();
				// Steps 47 to 51 load character sprites 0 to 4 from "/10", which step 52 closes.
				loadResourceGroup("/10");
				System.out.println(new StringBuffer().append("load char sprite step ").append(loadStep - 47).toString());
				Actor.loadCharacterSprites(loadStep - 47);
				break;
			case 52:
				System.out.println("GAMEPLAY MMAPS --");
				GameCanvas.closePack();
				loadResourceGroup("/11");
				// For each enabled, required slot with an offset, the module count is the distance
				// to the next slot whose offset is not -1. Example: offsets 10, -1, 25 for slots 1
				// to 3 give slot 1 modules 0-14 from entries 10-24. A later non -1 entry must
				// exist, including past slot 4. Only modules flagged in mmapFrames are loaded.
				for (int slot = 0; slot < 5; slot++) {
					if (Actor.mmapEnabled[slot] && Actor.mmapRequired[slot] && mmapOffsets[slot] != -1) {
						int next = slot;
						do
							next++;
						while (mmapOffsets[next] == -1);
						for (int k = 0; k < mmapOffsets[next] - mmapOffsets[slot]; k++)
							if (Actor.mmapFrames[slot][k])
								Actor.mmapSprites[slot].loadModule(k, GameCanvas.readPackData((mmapOffsets[slot] + k)));
					}
				}
				GameCanvas.closePack();
				break;
			case 53:
				System.out.println("GAMEPLAY MMAP MODULES --");
				// Step 53 handles module 0, and steps 54 to 57 in the default branch handle
				// modules 1 to 4.
				int module = loadStep - 53;
				if (Actor.mmapEnabled[module] && Actor.mmapRequired[module]) {
					applySpriteLayers(Actor.mmapSprites[module], module);
				}
				break;
			case 58:
				System.out.println("GAMEPLAY INIT --");
				// resetGameState follows initAll because it reads player and copCar and sets up
				// the progress bars on them.
				Actor.initAll(-1);
				buildPathGrid();
				createFadeImages();
				resetGameState();
				initLevelState();
				break;
			case 59:
				System.out.println("GAMEPLAY STRINGS --");
				try {
					String path;
					GameCanvas.loadStrings(path = new StringBuffer().append("/").append(GameCanvas.languageSuffix(saveData[0])).toString(), 1, 2 + currentMission);
				} catch (Exception exception1) {}
				// Step 59 is the last step: it clears initialized2 and leaves loading with
				// setState(0).
				initialized2 = false;
				setState(0);
				break;
			default:
				if (loadStep > 5 && loadStep < 47) {
					System.out.println(new StringBuffer().append("load obj sprite step ").append(loadStep - 5).toString());
					Actor.loadObjectSprites(loadStep - 5);
				} else if (loadStep > 47 && loadStep < 52) {
					System.out.println(new StringBuffer().append("*load char sprite step ").append(loadStep - 47).toString());
					Actor.loadCharacterSprites(loadStep - 47);
				} else if (loadStep > 53 && loadStep < 58) {
					System.out.println(new StringBuffer().append("*load mmp modules step ").append(loadStep - 53).toString());
					module = loadStep - 53;
					if (Actor.mmapEnabled[module] && Actor.mmapRequired[module])
						applySpriteLayers(Actor.mmapSprites[module], module);
				}
				break;
			}
		} else if (phase == 2 || phase == 3) {
			// Phase 2 also clears cheatFlagS, which otherwise keeps checkPendingExit waiting for a
			// key.
			if (phase == 2)
				cheatFlagS = false;
			switch (loadStep) {
			case 0:
				try {
					Actor.unloadEntities();
				} catch (Exception exception1) {}
				break;
			case 1:
				Actor.unloadSprites();
				break;
			case 2:
				// markerSprite and the tile layer are released here and rebuilt in phase 1 step 1.
				markerSprite.unload();
				markerSprite = null;
				Animation.unloadLayer(0);
				tempValues = null;
				break;
			case 3:
				hoverEntity = null;
				objectiveLabel = null;
				blinkTimer = 0;
				// The arrays are kept and only their references cleared, so later loads can refill
				// them.
				for (int i = 0; i < entities.length; i++) {
					entities[i] = null;
					entityIcons[i] = null;
				}
				for (int i = 0; i < interrogationSprites.length; i++)
					interrogationSprites[i] = null;
				for (int i = 0; i < animations.length; i++)
					animations[i] = null;
				effectAnim = null;
				framePixels = null;
				blurPixels = null;
				qteWidget = null;
				qteDigits = null;
				basketBall = null;
				basketPlayerA = null;
				basketPlayerB = null;
				baseballBat = null;
				baseballBatter = null;
				baseballCatcher = null;
				maskImage = null;
				lastError = null;
				rainPixels = null;
				particleData = null;
				armorValues = null;
				break;
			case 4:
				// Only phase 2 restores the UI sprites, since phase 3 goes on to a level load that
				// unloads them again.
				if (phase == 2)
					loadUiResources();
				break;
			case 5:
				// Phase 3 switches to phase 1 with loadStep -1, which the increment below turns
				// into step 0. progress keeps counting across both phases.
				if (phase != 2) {
					phase = 1;
					loadStep = -1;
				}
				break;
			}
		}
		// Once cinematicReset is set, the counters stop advancing until something clears the flag.
		if (!cinematicReset) {
			loadStep++;
			progress++;
			if (loadStep >= progressMax)
				cinematicReset = true;
			System.gc();
			// Each step pauses 200 ms unless canInteract or blinkPhase is set.
			if (!canInteract && !blinkPhase) {
				try {
					Thread.sleep(200L);
				} catch (Exception exception2) {}
			}
		}
	}

	static Sprite loadSprite(int id, int layers, boolean b1, boolean b2) {
		return loadSprite(id, layers, 0, 0, b1, b2);
	}

	/**
	 * layers is a bit mask, and each set bit is one layer. Mode 0 leaves layers as loaded, mode 1
	 * applies alpha with value, and mode 2 applies the filter. flag1 builds images for each layer,
	 * and flag1 with flag2 also releases the raw data afterwards.
	 */
	static Sprite loadSprite(int id, int layers, int mode, int value, boolean flag1, boolean flag2) {
		Sprite sprite;
		(sprite = new Sprite()).load(GameCanvas.readPackData(id), 0);
		int layerMask = layers;
		int spriteId = id;
		Sprite current = sprite;
		// In the late missions most palettes are washed out towards gray.
		if (isLevelRange() && current != null && (currentResourcePath != "/4" || spriteId > 8) && currentResourcePath != "/5" && (currentResourcePath != "/9" || spriteId != 7)) {
			// Mask 3 blends palettes 0-1 and mask 7 blends palettes 0-2. extraPalette is blended
			// only once, on the first frame pass.
			int frames = 1;
			if (layerMask == 3) {
				frames = 2;
			} else if (layerMask == 7) {
				frames = 3;
			}
			for (int f = 0; f < frames; f++)
				for (int pass = 0; pass < (f == 0 ? 2 : 1); pass++) {
					int[] pixels;
					if (pass == 0) {
						pixels = current.palettes[f];
					} else {
						pixels = current.extraPalette;
					}
					for (int p = 0; p < pixels.length; p++) {
						int alpha = pixels[p] >>> 24;
						int red = pixels[p] >> 16 & 0xff;
						int green = pixels[p] >> 8 & 0xff;
						int blue = pixels[p] & 0xff;
						// gray is a weighted sum scaled by 256. Each channel becomes (56*c +
						// 200*gray)>>8, except blue, whose gray term is 160. Example: pure red
						// gives gray 76 and a new colour of 115, 59, 47, with alpha kept.
						int gray = red * 77 + green * 150 + blue * 29 >> 8;
						pixels[p] = alpha << 24 | (red * 56 + gray * 200 >> 8) << 16 | (green * 56 + gray * 200 >> 8) << 8 | (blue * 56 + (gray * 200 << 2)/5 >> 8);
					}
				}
		}
		// The loop stops once no higher bits remain, so mask 7 visits bits 0, 1 and 2.
		for (int bit = 0; layers >> bit != 0; bit++) {
			if ((layers >> bit & 1) != 0) {
				if (mode != 0) {
					if (mode == 1) {
						sprite.applyAlpha(bit, value);
					} else if (mode == 2) {
						sprite.applyFilter(bit);
					} 
				}
				if (flag1) {
					sprite.buildImages(bit, 0, -1, -1);
				}
			}
		}
		if (flag1 && flag2) {
			sprite.releaseData();
		}
		return sprite;
	}

	/**
	 * True for missions 24 to 28 inclusive.
	 */
	private static boolean isLevelRange()
	{
		if (currentMission >= 24 && currentMission <= 28) {
			return true;
		}
		return false;
	}

	/**
	 * Records the path that loadSprite checks. Callers close the pack themselves with closePack.
	 */
	private static void loadResourceGroup(String path) {
		GameCanvas.openPack(path);
		currentResourcePath = path;
	}

	/**
	 * The null check makes a repeated unload a no-op.
	 */
	private static void unloadSprite(int index) {
		if (sprites[index] != null) {
			sprites[index].unload();
			sprites[index] = null;
		} 
	}

	/**
	 * Opens sound pack "/0" and loads 42 sounds from "/3". An exception stops the rest and is only
	 * printed.
	 */
	private static void loadSounds() {
		try {
			GameCanvas.openSoundPack("/0");
			Animation.initSounds(42);
			Animation.setVolume(100);
			for (int i = 0; i < 42; i++)
				Animation.loadSound("/3", i, true);
		} catch (Exception exception) {
			System.out.println("Sound Load: exception during sound init and load");
		}
	}

	/**
	 * Sprites 11 and 13 come from "/5", a path that loadSprite never desaturates.
	 */
	private static void loadUiResources()
	{
		loadResourceGroup("/5");
		sprites[11] = loadSprite(0, 1, true, true);
		sprites[13] = loadSprite(1, 1, true, true);
		GameCanvas.closePack();
	}

	/**
	 * Resets HUD, QTE, actor-bar, tutorial and camera state for a fresh level. It sets the
	 * progress bars from whether copCar has a linked entity.
	 */
	private static void resetGameState() {
		System.out.println("--------------- General Init --------------------");
		if (player != null) {
			System.out.println("@@@@@@@@@@@@@ SETUP THE MAIN COP");
			player.setup(0, true);
		} 
		int bonus;
		// Progress tiers: below 2 gives 0, 2-4 gives 1, 5-7 gives 2, 8-9 gives 3 and 10 or more
		// gives 4. Example: progress 6 plus bufferY[saveData[5]] = 1 gives comboCount 3.
		if (getProgressLevel() < 2) {
			bonus = 0;
		} else if (getProgressLevel() < 5) {
			bonus = 1;
		} else if (getProgressLevel() < 8) {
			bonus = 2;
		} else if (getProgressLevel() < 10) {
			bonus = 3;
		} else {
			bonus = 4;
		} 
		comboCount = bonus + bufferY[saveData[5]];
		maxCombo = 8;
		maxArmor = 8;
		ammoCount = 8;
		weaponCount = -1;
		cooldownTimer = 3;

		currentTutorial = null;
		Actor.resetGlobals();
		cinematicTarget = null;
		for (int i = 0; i < 3; i++)
			slotStates[i] = 0;
		statusId = -1;
		statusTimer = 0;
		actionTimer = 0;

		cinematicId = 0;
		hudVisible = false;

		ammoPercent = 100;
		spareD = 0;
		flashFrames = 0;

		tempValues = new int[2];
		qteType = -1;
		qteRunning = false;
		qteSucceeded = false;
		qteProgress = 0;
		qteMeter = 0;
		// qteMax is the width of frame 22 of sprites[9]. qteBaseX centres it on the 240 pixel
		// screen: a width of 100 gives 70.
		qteMax = sprites[9].getFrameWidth(22);
		sprites[9].getFrameHeight(22);
		qteBaseX = (240 - qteMax)/2;
		System.out.println("initProgressBar()");
		// Only the first two actor bar slots are reset.
		for (int i = 0; i < 2; i++) {
			actorType[i] = -1;
			actorMaxHp[i] = 0;
			actorHp[i] = 0;
			actorBonus1[i] = -1;
			actorBonus2[i] = -1;
			actorActive[i] = false;
			actorBehavior[i] = -1;
			actorPending[i] = 0;
		}
		pickingActive = false;
		pickTarget = 0;
		pickCount = 0;
		pickTrigger = -1;
		blinkOn = false;
		hintIndex = -1;
		for (int i = 0; i < effectX.length; i++) {
			effectX[i] = 0;
			effectTimers[i] = 0;
			effectY[i] = 0;
		}
		cinematicPending = false;
		chaseTick = 0;
		isGpsPursuit = false;
		tutorialAction = -1;
		cueTime = -1;
		nextMode = 0;
		actionTarget = 0;
		actionArg = 0;
		tutorialDone = false;
		actionPending = false;
		progressIndex = -20;
		animTick = 1;
		cameraShakeAmount = 0;
		renderYOffset = 0;
		cameraShakeTime = 1;
		isBulletTimeActive = false;
		bonusCount = 15;
		if (copCar != null) {
			if ((Actor.linkedEntity = copCar.getLinked()) != null) {
				copCar.data[2] = 9;
				initProgressBar2(5, 1500, 1500, 0, Actor.linkedValue);
				startProgressBar2(0, 5, 40, 10);
			} else {
				initProgressBar2(4, 100, 100, 0, 0);
				startProgressBar2(1, 4, 0, 0);
			}
			// 61440 is 240<<8 and 30720 is 120<<8, the view width and half width in 8.8 fixed
			// point.
			Actor.viewWidth = 61440;
			Actor.viewHalfWidth = 30720;
			Actor.viewRange = Actor.viewWidth;
		}
		Actor.nearLimit = 40;
		Actor.farLimit = 560;
		resetCounter = 0;
		invertNav = false;
		staminaBar = -1;
		maskPixels = null;
		playerIcon = null;
		lastSoundType = -1;
		comboLevel = findZoneIndex(currentMission);
		Actor.frozen = false;
	}

}
