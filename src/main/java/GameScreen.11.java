/**
 * Runs one frame of game logic. It reads a key and feeds it to three key-sequence matchers, ticks
 * two slot-based health bars, and runs any pending tutorial action. It then dispatches on
 * gameState to the active mode, such as world scripts, dialogs, a card sequence, menus, or the
 * baseball, basketball, handcuff and aiming minigames. After that come camera shake, camera,
 * ticker, ammo bar, QTE, fades and timers, in that fixed order. All state is held in static fields
 * shared with the rest of the program. Modes usually leave through setState(afterCinematic) or
 * setState(exitMode), and many then run a script with executeCommand(100, 0, id, ...).
 */
public final class GameScreen extends GameCanvas {
	private static int[] rowOffsets = {0x0, 0x3, 0x6, 0x9, 0xc, 0xf, 0x12, 0x15, 0x18, 0x1b};
	private static int[] dataD = {0x67, 0x69, 0x6b, 0x6d, 0x6f, 0x71, 0x73, 0x75, 0x77, 0x79, 0x7b, 0x7d, 0x7f, 0x81, 0x83, 0x85, 0x87, 0x89, 0x8b, 0x8d, 0x8f, 0x91, 0x93, 0x95, 0x97, 0x99, 0x9b, 0x9d, 0x9f, 0xa1};
	private static int[] columnOffsets = {0x0, 0x3, 0x4, 0x7, 0x9, 0xc, 0xe, 0x11, 0x13, 0x16};

	private static boolean cheatFlagS;
	/**
	 * Key read by readKey in mode 14; -1 means no key this frame.
	 */
	private static int lastKey;
	/**
	 * When true, key 18 in state 1 sets dialogOpen, which ends the wait early.
	 */
	private static boolean cameraLocked;
	/**
	 * Cleared whenever the hold-key QTE (type 5) ends, whether it succeeds or fails.
	 */
	private static boolean cinematicsNeedLoad;
	private static boolean dialogOpen;

	public static Actor currentTutorial;
	/**
	 * Tutorial action 2 raises this by 8 per frame while it is positive, and clamps it to 100 once
	 * it passes 100.
	 */
	public static int cursorX;
	public static int cinematicId;
	/**
	 * Indexed [col][row] in 16-pixel tiles; bit 8 marks a tile that blocks the police-car overlap
	 * check.
	 */
	public static byte[][] tileFlags;
	public static int mapPixelWidth;
	public static int frameMs;
	public static boolean cheatActive;

	// final shot minigame
	private static int aimX;
	/**
	 * aimX sweeps between 42 and 164 in aim stage 41; aimY sweeps between 120 and 299 in stage 42.
	 */
	private static int aimY;
	/**
	 * Screen position derived from aimX/aimY every frame of mode 14; aimX 42..164 maps to 130..190
	 * and aimY 120..299 maps to 340..380.
	 */
	private static int crosshairX;
	private static int crosshairY;
	/**
	 * Reverses the sweep direction when the aim reaches either limit.
	 */
	private static boolean aimReversed;
	/**
	 * Milliseconds left in mode 14; it only counts down during stages 41 and 42, and at zero or
	 * below the minigame is abandoned.
	 */
	private static long timeLimit;
	/**
	 * 41 means horizontal sweep, 42 vertical sweep, 43 result shown and waiting for confirm; each
	 * confirm press moves to the next stage.
	 */
	private static int aimStage;
	/**
	 * Zone code from the pixel under the aim: 0 means outside the frame or an unmatched colour,
	 * and 1 to 4 map to the scripts run at stage 43.
	 */
	private static int hitType;
	/**
	 * Script run when hitType is 1 or any code other than 0, 2, 3 or 4.
	 */
	static int defeatScore;
	/**
	 * Script run for hitType 2.
	 */
	private static int gpsTargetA;
	/**
	 * Script run for a miss (hitType 0) when positive; otherwise a miss abandons the minigame to
	 * state 5.
	 */
	static int drawY;
	/**
	 * Script run for hitType 3; when positive it also selects target frame 225 instead of 189.
	 */
	private static int gpsParam;
	/**
	 * Script run for hitType 4.
	 */
	private static int gpsTargetB;
	/**
	 * Pixels of the target frame, row-major, with the frame's width as stride; the alpha byte is
	 * masked off before comparing.
	 */
	private static int[] pixelBuffer;
	// basketball minigame
	private static int basketParamA;
	/**
	 * basketParamA is the win script and basketParamB the lose script of the basketball minigame.
	 */
	private static int basketParamB;
	/**
	 * Uses sprite 229 looping while aiming and 230 played once for a shot.
	 */
	private static Actor basketBall;
	private static Actor basketPlayerA;
	/**
	 * Shooter actor whose animation is built the first time mode 15 runs and released again when
	 * the minigame ends.
	 */
	public static Actor basketPlayerB;
	/**
	 * Points scored so far; the third point wins.
	 */
	private static int basketScoreA;
	/**
	 * Phase of mode 15: 0 aiming, 1 shot in flight.
	 */
	private static int basketScoreB;

	/**
	 * 2 scores a point; 3 or 4 lose the minigame.
	 */
	private static int shotType;
	/**
	 * Moves between -10 and 10 by ballSwaySpeed each frame and decides shotType when the shot is
	 * taken.
	 */
	private static int ballSway;
	private static int ballSwaySpeed;
	// qte flags
	private static int qteType;
	/**
	 * True while a QTE is live; the QTE block runs after the mode update on every frame, whatever
	 * the state.
	 */
	private static boolean qteRunning;
	private static boolean qteSucceeded;
	private static int qteProgress;
	/**
	 * Fixed point with 8 fraction bits; qteProgress is qteMeter >> 8, so 2560 reads as 10.
	 */
	private static int qteMeter;
	private static int qteMax;
	/**
	 * Amount added to qteMeter per frame (rise, or fill while held); qteDecay is what is lost per
	 * frame when the key is released.
	 */
	private static int qteStep;
	private static int qteDecay;
	/**
	 * qteLeft and qteRight bound the inclusive target zone for the timing-bar QTE.
	 */
	private static int qteLeft;
	private static int qteRight;
	/**
	 * Keypad position for the hold QTE; it is mapped to a primary and a secondary key code, with 5
	 * and unknown values meaning the confirm keys.
	 */
	private static int qteKeyIndex;
	/**
	 * Key codes that must be entered in order for QTE types 2 and 6; qteDigitIndex is the next one
	 * expected.
	 */
	private static int[] qteDigits;
	private static int qteDigitIndex;
	// baseball flags
	private static int baseballWinScript;
	/**
	 * baseballWinScript and baseballLoseScript run when the ball leaves the screen after a hit, or
	 * when the catcher receives it.
	 */
	private static int baseballLoseScript;
	private static Actor baseballBat;
	public static Actor baseballBatter;
	public static Actor baseballCatcher;
	/**
	 * Frames left before the next throw starts; it is refilled with a random value from 10 to 20.
	 */
	private static int baseballSpeed;
	/**
	 * Holds the pitch phase rather than a count: 0 waiting, 1 throw animation, 2 ball incoming, 3
	 * hit, 4 missed.
	 */
	private static int baseballMisses;
	private static int ballX;
	private static int ballY;
	/**
	 * Ball position with 8 fraction bits; ballX/ballY are these shifted right by 8.
	 */
	private static int ballXFixed;
	private static int ballYFixed;
	private static int ballVelX;
	private static int ballVelY;
	/**
	 * Number of frames a pitch takes to reach the catcher; it is the divisor for the velocity, so
	 * it must be nonzero.
	 */
	private static int ballSteps;
	// Transition state
	private static int flashMode;
	/**
	 * Frames left in the current flash transition; flashMode selects how they are drawn.
	 */
	private static int flashTimer;
	/**
	 * Passed to drawFade while flash mode 0 is running.
	 */
	private static int modeDuration;
	/**
	 * Parallel arrays indexed by slot; updateGame only processes slots 0 and 1.
	 */
	private static int[] actorType;

	private static int[] actorMaxHp;
	/**
	 * actorHp is kept between 0 and actorMaxHp; it moves toward its target through actorPending a
	 * step per frame.
	 */
	private static int[] actorHp;
	/**
	 * actorBonus1 and actorBonus2 are script ids run when the bar fills or empties; they are set
	 * to -1 once used.
	 */
	private static int[] actorBonus1;
	private static int[] actorBonus2;
	private static boolean[] actorActive;
	/**
	 * 0, 2 and 3 apply damage at once, 1 applies it on a timer, 4 ages the slot out, 5 uses the
	 * police-car overlap test.
	 */
	private static int[] actorBehavior;
	private static int[] actorTimer;
	/**
	 * The timed behaviour applies damage every actorTimer / actorDivisor milliseconds; actorAccum
	 * carries the remainder between frames.
	 */
	private static int[] actorDivisor;
	private static int[] actorAccum;
	private static int[] actorDamage;
	/**
	 * Signed health change not yet applied; it is drained toward zero by a per-behaviour step each
	 * frame.
	 */
	private static int[] actorPending;
	/**
	 * Frame counter for behaviour 4; the slot is disabled once it passes 38.
	 */
	private static int[] actorAge;

	// tutorial input flags
	private static boolean tutorialDone;
	/**
	 * When true, tutorialAction is carried out each frame until it is set to -1.
	 */
	public static boolean actionPending;
	private static int tutorialAction;
	private static int actionArg;
	private static int actionTarget;
	/**
	 * Identifies the key the tutorial waits for, or the targeting flag for action 3; 80 is added
	 * to it once the key is pressed.
	 */
	public static int nextMode;
	private static int cueTime;
	// cheat codes
	private static int healCheatIdx;
	/**
	 * healCheatIdx counts how many leading keys of healCode have matched so far.
	 */
	private static int[] healCode;
	public static boolean cheatInvincible;
	/**
	 * Toggled by completing the bufferW key sequence.
	 */
	private static boolean canInteract;
	private static int invincibleCheatIdx;
	/**
	 * invincibleCheatIdx counts matched keys of bufferV; completing the sequence toggles
	 * cheatInvincible.
	 */
	private static int[] bufferV;
	private static int debugCheatIdx;
	private static int[] bufferW;
	public static boolean confirmed;
	public static Sprite[] sprites;
	/**
	 * Selects which mode branch updateGame runs this frame.
	 */
	public static int gameState;
	/**
	 * State restored when a dialog, menu, card or minigame ends.
	 */
	private static int afterCinematic;
	/**
	 * State that mode 14 restores after its result is confirmed.
	 */
	public static int exitMode;
	/**
	 * Running milliseconds of play; it does not grow in state 11.
	 */
	private static long elapsedMillis;
	public static int animTick;
	public static int currentMission;
	public static Actor player;
	public static Actor playerCar;
	public static int bonusCount;
	public static Actor copCar;
	/**
	 * Set to 1 the first time a type-3 slot reaches zero; it then allows the cop-car effect at
	 * half health.
	 */
	private static int knockdownCount;
	/**
	 * Shake amplitude in pixels; 0 disables the shake and resets renderYOffset.
	 */
	private static int cameraShakeAmount;
	public static int renderYOffset;
	/**
	 * Signed per-frame change of renderYOffset; its sign flips at each limit.
	 */
	private static int cameraShakeTime;
	private static int camAnchorSprite;
	private static int gpsSwitchStep;
	/**
	 * Rises by 6 per frame until it passes minus (height of frame camAnchorSprite + 50), except in
	 * states 7 and 8.
	 */
	public static int camY;
	/**
	 * Byte comboLevel + 26 holds one bit per cordon value that has been recorded.
	 */
	private static byte[] saveData;

	/**
	 * Grows by dialogDelay each frame a confirm key is held; state 1 ends once it reaches
	 * dialogWidth.
	 */
	private static int dialogCursor;
	private static int dialogWidth;
	private static int dialogDelay;

	/**
	 * Milliseconds before the handcuff minigame is lost; handcuffParamA is the win script and
	 * handcuffParamB the lose script.
	 */
	private static int handcuffTimeLimit;
	private static int handcuffParamA;
	private static int handcuffParamB;
	/**
	 * Actor whose animation must finish in state 23 before the handcuff mode (13) starts.
	 */
	public static Actor ghostEntity;
	private static Animation cuffLeftSlider;
	/**
	 * The cuff sliders play 27/26 for the grip, 12/11 for the lock and 8/7 as the idle loop.
	 */
	private static Animation cuffRightSlider;
	private static boolean handcuffStarted;
	private static boolean downPressed;
	/**
	 * Clamped to 50..190 horizontally and 90..260 vertically; the target centre is (120, 205).
	 */
	private static int buttonX;
	private static int buttonY;
	/**
	 * Movement speed per axis; the distance moved is buttonSpacing * frameDelta >> 10.
	 */
	private static int buttonSpacing;
	/**
	 * Its value must be between 22 and 28 inclusive when confirm is pressed for the lock to
	 * succeed.
	 */
	private static Animation cuffMeter;
	/**
	 * Entry [i][1] is the script run when choice i is confirmed.
	 */
	private static int[][] dialogChoices; 
	private static int choiceIndex;
	private static int prevChoice;
	private static int scrollPos;
	private static int barValue;
	private static int arrIdx;
	private static int choiceCount;   
	/**
	 * Entry [i][1] is the value reported for option i; continueCount is the number of options and
	 * menuState wraps within it.
	 */
	private static int[][] menuOptions;
	private static int continueCount;
	private static int menuState;
	private static int menuPhase;
	/**
	 * State 9 ends when this is zero or after 45 frames, and it is reset to zero either way.
	 */
	public static int gold;
	private static int gpsState;
	private static boolean cinematicPending;
	private static int cinematicKind;
	public static int staminaBar;
	public static int ammoPercent;
	public static int spareD;
	/**
	 * Used both as a bit set by the key-sequence check and card sequence, and as the zone index
	 * from findZoneIndex.
	 */
	private static int comboLevel;
	/**
	 * Step of the card sequence in state 10, running from 0 to 6.
	 */
	private static int actionState;
	/**
	 * Bit index recorded in saveData when the card sequence is confirmed.
	 */
	private static int cordonParam;
	private static int animTimer;
	/**
	 * slideProgress and panelOffset advance at 220 pixels per second to move the card in two
	 * stages.
	 */
	private static int slideProgress;
	private static int panelOffset;
	private static Animation cardSprite;

	/**
	 * Order matters: the key matchers consume this frame's key first, and slot 0's health drain
	 * can cut the frame short before any mode logic runs.
	 */
	private void updateGame() {
		int key;

		// Each matcher advances its index when the key equals the next entry of its sequence, and
		// resets on any other real key; -1 keeps partial progress. Completing the first sequence
		// breaks out, so the others do not see that key.
		cheatCheck: {
			if ((key = readKey()) == bufferV[invincibleCheatIdx]) {
				if (++invincibleCheatIdx == bufferV.length) {
					invincibleCheatIdx = 0;
					cheatInvincible = !cheatInvincible;
					System.out.println("CHEAT MODE !!! Invincible !");
					playSound(1, 37, false);
					break cheatCheck;
				}
			} else if (key != -1) {
				invincibleCheatIdx = 0;
			}
			if (key == healCode[healCheatIdx]) {
				if (++healCheatIdx == healCode.length) {
					healCheatIdx = 0;
					// Picks the lowest clear bit of comboLevel among bits 0 and 1, otherwise 2;
					// for example comboLevel 1 gives 1.
					cordonParam = !GameScreen.isFlagSet(comboLevel, 0) ? 0
							: !GameScreen.isFlagSet(comboLevel, 1) ? 1 : 2;
					// The card sequence opens only while fewer than three bits are set.
					if (GameScreen.countFlagBits(comboLevel) != 3) {
						confirmed = true;
						setState(10);
						playSound(1, 37, false);
					}
					break cheatCheck;
				}
			} else if (key != -1) {
				healCheatIdx = 0;
			}
			// debug mode cheat
			if (key == bufferW[debugCheatIdx]) {
				if (++debugCheatIdx == bufferW.length) {
					debugCheatIdx = 0;
					canInteract = !canInteract;
					System.out.println("CHEAT MODE !!! Enable debug mode !");
					playSound(1, 37, false);
				}
			} else if (key != -1) {
				debugCheatIdx = 0;
			}
		}
		// Breaking out of actorLoop when a behaviour-4 slot expires skips slot 1 for this frame.
		actorLoop: for (int slot = 0; slot < 2; slot++) {
			if (!actorActive[slot])
				continue;

			// skip actors not relevant in this state
			if (actorType[slot] == 5 && gameState != 0)
				continue;
			// Types 1 and 2 are frozen during dialog (1), choice (6), card (10) states and while a
			// QTE runs.
			if ((actorType[slot] == 2 || actorType[slot] == 1)
					&& (gameState == 1 || gameState == 6 || gameState == 10 || qteRunning)) {
				continue;
			}

			switch (actorBehavior[slot]) {
			case 2:
			case 3:
			// The whole pending damage is added in one frame and then drained by the step below.
			case 0: // immediate
				if (actorDamage[slot] != 0) {
					actorPending[slot] += actorDamage[slot];
					actorDamage[slot] = 0;
				}
				break;

			case 1: // timed
				if (actorDamage[slot] != 0) {
					actorAccum[slot] += GameCanvas.frameDelta;
					// Example: actorTimer 1000 with actorDivisor 4 adds damage every 250 ms;
					// subtracting the period instead of zeroing keeps the average rate.
					// actorDivisor must not be zero.
					if (actorAccum[slot] > (actorTimer[slot] / actorDivisor[slot])) {
						actorAccum[slot] -= actorTimer[slot] / actorDivisor[slot];
						actorPending[slot] += actorDamage[slot];
					}
				}
				break;

			case 4:
				// A living slot ages only up to 18; after its health reaches zero it keeps ageing
				// and is disabled past 38.
				if (actorAge[slot] < 18 || actorHp[slot] <= 0) {
					actorAge[slot]++;
				}
				if (actorAge[slot] > 38) {
					actorActive[slot] = false;
					break actorLoop;
				}
				break;

			case 5: { // check police car overlap
				int spriteW = sprites[4].frameWidth(218);
				int spriteH = sprites[4].frameHeight(218);
				int[] box = new int[4];

				// Focus is stored with 8 fraction bits. The 40% margins build a box 80% of the
				// frame size around it; a frame 50 wide gives ±20.
				int centerX = Actor.focusX >> 8;
				int centerY = Actor.focusY >> 8;
				box[0] = centerX - (spriteW * 40) / 100;
				box[2] = centerX + (spriteW * 40) / 100;
				box[1] = centerY - (spriteH * 40) / 100;
				box[3] = centerY + (spriteH * 40) / 100;

				int[] tmpBox = box;
				// The box is moved into map pixel space and divided into 16-pixel tiles.
				int mapOrigin = Animation.mapData[0][12];
				int rowBaseY = Animation.mapRowBase(0) - 19;
				int tileX1 = (tmpBox[0] + mapOrigin) >> 4;
				int tileY1 = (tmpBox[1] + rowBaseY) >> 4;
				int tileX2 = (tmpBox[2] + mapOrigin) >> 4;
				int tileY2 = (tmpBox[3] + rowBaseY) >> 4;

				// Each tile bound is clamped to 0..columns-1 or 0..rows-1 of map 0, so tileFlags
				// indexing stays in range even when the box is off the map.
				int minCol = 0 > (Animation.mapData[0][2] - 1 < tileX1 ? Animation.mapData[0][2] - 1 : tileX1) ? 0
						: (Animation.mapData[0][2] - 1 < tileX1 ? Animation.mapData[0][2] - 1 : tileX1);
				int minRow = 0 > (Animation.mapData[0][3] - 1 < tileY1 ? Animation.mapData[0][3] - 1 : tileY1) ? 0
						: (Animation.mapData[0][3] - 1 < tileY1 ? Animation.mapData[0][3] - 1 : tileY1);
				int maxCol = 0 > (Animation.mapData[0][2] - 1 < tileX2 ? Animation.mapData[0][2] - 1 : tileX2) ? 0
						: (Animation.mapData[0][2] - 1 < tileX2 ? Animation.mapData[0][2] - 1 : tileX2);
				int maxRow = 0 > (Animation.mapData[0][3] - 1 < tileY2 ? Animation.mapData[0][3] - 1 : tileY2) ? 0
						: (Animation.mapData[0][3] - 1 < tileY2 ? Animation.mapData[0][3] - 1 : tileY2);
				boolean clear;
				// check if any tile in the box is blocked (0x8)
				check_col:
				{
					// The first tile with bit 8 set ends both loops with clear = false.
					for (int col = minCol; col <= maxCol; col++) {
						for (int row = minRow; row <= maxRow; row++) {
							if ((tileFlags[col][row] & 8) != 0) {
								clear = false;
								break check_col;
							}
						}
					}
					clear = true;
				}
				// With no blocked tile, a tighter box (30% each side, 60% of the frame) must also
				// contain the cop car's pixel position.
				if(clear == true) {
					box[0] = centerX - (spriteW * 30) / 100;
					box[2] = centerX + (spriteW * 30) / 100;
					box[1] = centerY - (spriteH * 30) / 100;
					box[3] = centerY + (spriteH * 30) / 100;
					clear = Actor.isInsideRect(copCar.pixelX, copCar.pixelY, box);
				}
				if (clear) {
					// Pending is set to the missing health, so the bar refills over later frames;
					// bonusCount grows on every frame the overlap holds.
					actorPending[slot] = actorMaxHp[slot] - actorHp[slot]; // full heal
					bonusCount++;
				} else {
					if (actorDamage[slot] != 0) {
						actorAccum[slot] += GameCanvas.frameDelta;
						// Without overlap, health drains by actorDamage every actorTimer
						// milliseconds, with no divisor.
						if (actorAccum[slot] > actorTimer[slot]) {
							actorAccum[slot] -= actorTimer[slot];
							actorPending[slot] -= actorDamage[slot];
						}
					}
				}
				break;
			}

			default:
				break;
			}

			// Step sizes: 1 by default, 3 for behaviours 2, 3 and 4, and actorDamage for behaviour
			// 5. For example, pending 9 with step 3 drains in three frames.
			int step = 1;
			if (actorBehavior[slot] != 2 && actorBehavior[slot] != 3) {
				if (actorBehavior[slot] == 4) {
					step = 3;
				} else if (actorBehavior[slot] == 5) {
					step = actorDamage[slot];
				}
			} else {
				step = 3;
			}

			// drain pending health
			if (actorPending[slot] != 0) {
				if (actorPending[slot] > 0) {
					actorHp[slot] += step;
					actorPending[slot] -= step;
					if (actorPending[slot] < 0)
						actorPending[slot] = 0;
				} else {
					actorHp[slot] -= step;
					actorPending[slot] += step;
					if (actorPending[slot] > 0)
						actorPending[slot] = 0;
				}
			}

			// clamp and handle events
			if (actorHp[slot] <= 0) {
				actorHp[slot] = 0;
				if (actorType[slot] == 3 && knockdownCount == 0)
					knockdownCount++;
				if (actorBonus2[slot] > 0 && actorBehavior[slot] != 2) {
					executeCommand(100, 0, actorBonus2[slot], -1, -1, -1, -1, -1, -1);
					if (actorType[slot] != 1)
						actorBonus2[slot] = -1;
					if (actorType[slot] != 3)
						actorActive[slot] = false;
				}
			} else if (actorHp[slot] >= actorMaxHp[slot]) {
				actorHp[slot] = actorMaxHp[slot];
				if (actorBonus1[slot] > 0 && actorBehavior[slot] != 3) {
					executeCommand(100, 0, actorBonus1[slot], -1, -1, -1, -1, -1, -1);
					actorBonus1[slot] = -1;
					actorActive[slot] = false;
				}
			}

			// Type 4 mirrors the player car: at zero it switches flags[2] to 3 once and rebuilds
			// actors, and at 20 or below it shows effect 7 every frame.
			if (actorType[slot] == 4) {
				if (actorHp[slot] <= 0) {
					if (playerCar.flags[2] != 3) {
						playerCar.flags[2] = 3;
						playerCar.flags[16] = 0;
						playSound(2, 14, false);
						Actor.rebuildActors();
					}
				} else if (actorHp[slot] <= 20) {
					playerCar.setEffect(7);
				}
			}

			// Example: with maxHp 100, hp from 1 to 50 shows effect 7 on the cop car after the
			// first knockdown.
			if (actorType[slot] == 3 && knockdownCount > 0 && actorHp[slot] <= actorMaxHp[slot] / 2 && !(actorHp[slot] <= 0)) {
				copCar.setEffect(7);
			}
		}
		// While slot 0 still drains an immediate change, the rest of the frame waits, including
		// world, camera and fades.
		if ((actorBehavior[0] == 2 || actorBehavior[0] == 3 || actorBehavior[0] == 0) && actorPending[0] != 0) {
			return;
		}
		if (actionPending) {
			switch (tutorialAction) {
			case 2:
				// Example: 96 becomes 104 on one frame and is clamped to 100 on the next, which
				// ends the action; a value of zero or less ends it at once.
				if (cursorX > 100) {
					cursorX = 100;
					tutorialAction = -1;
				} else {
					if (cursorX > 0) {
						cursorX += 8;
					} else {
						tutorialAction = -1;
					}
				}
				System.out.println("Tutorial Action >>> Set Cursor: " + cursorX);
				break;
			case 0:
				boolean pressed = false;
				// Waits for the key named by nextMode. Holding 18 or 19 leaves input untouched,
				// and any other input is cleared so the world does not act on it.
				if (nextMode == 5 && (isKeyHeld(11) || isKeyHeld(5))) {
					pressed = true;
				} else if (nextMode == 4 && (isKeyHeld(10) || isKeyHeld(3))) {
					pressed = true;
				} else if (nextMode == 6 && (isKeyHeld(12) || isKeyHeld(4))) {
					pressed = true;
				} else if (nextMode == 0 && (isKeyHeld(6))) {
					pressed = true;
				} else if (nextMode == 1 && (isKeyHeld(16))) {
					pressed = true;
				} else if (isKeyHeld(18) || isKeyHeld(19)) {
					break;
				}
				if (pressed) {
					System.out.println("Tutorial Action >>> Press Key: " + nextMode);
					tutorialDone = false;
					tutorialAction = -1;
					cueTime = -1;
					nextMode += 80;
				} else {
					GameScreen.clearInput();
				}
				break;
			case 3:
				Actor source = Actor.getActor(actionArg);
				// One-shot: the source actor targets the other actor, with nextMode 1 as the flag
				// argument.
				source.setTarget(Actor.getActor(actionTarget), nextMode == 1, false, source.state == 5, source.flags[4]);
				tutorialAction = -1;
				break;
			case 1:
				pressed = false;
				// Needs no other direction or fire key held and a fresh left or right press. The
				// target actor's position, shifted out of fixed point, must lie inside
				// player.range.
				if (!isKeyHeld(11) && !isKeyHeld(5) && !isKeyHeld(6) && !isKeyHeld(16) && !isKeyHeld(8)
						&& !isKeyHeld(1) && !isKeyHeld(14) && !isKeyHeld(2) && !isKeyHeld(7) && !isKeyHeld(9)
						&& !isKeyHeld(13) && !isKeyHeld(15)) {
					if (nextMode == 4 && (isKeyPressed(10) || isKeyPressed(3))) {
						pressed = true;
					} else if (nextMode == 6 && (isKeyPressed(12) || isKeyPressed(4))) {
						pressed = true;
					} else if (isKeyHeld(18) || isKeyHeld(19)) {
						break;
					}
				}
				if (pressed) {
					Actor tutActor = Actor.getActor(actionTarget);
					if (Actor.isInsideRect(tutActor.x >> 8, tutActor.y >> 8, player.range)) {
						System.out.println("Tutorial Action >>> Hold Key: " + nextMode);
						tutorialDone = false;
						tutorialAction = -1;
						cueTime = -1;
						nextMode += 80;
						GameScreen.clearInput();
					}
				} else {
					GameScreen.clearInput();
				}
				break;
			default:
				break;
			}
		}

		// Decides whether actors update and whether camera shake runs after the mode branch.
		boolean updateWorld = false;

		if (gameState != 11) {
			elapsedMillis += GameCanvas.frameDelta;
		}
		switch (gameState) {
		case 2:
			// The trailer keeps playing until tutorialDone becomes true.
			updateBackgroundScripts();
			if (!tutorialDone) {
				playTrailer();
			}
			updateWorld = true;
			break;
		case 3:
			endMiniGame();
			updateWorld = true;
			break;
		case 0:
			updateBackgroundScripts();
			updateWorld = true;
			break;
		case 1:
			// Holding confirm speeds the text on by dialogDelay per frame; the state returns once
			// the text is fully shown or was skipped with key 18.
			if (isKeyHeld(11) || isKeyHeld(5)) {
				dialogCursor += dialogDelay;
			}
			if (cameraLocked && isKeyHeld(18)) {
				dialogOpen = true;
				consumeKey(18);
				playSound(1, 36, false);
			}
			if (dialogCursor < dialogWidth && !dialogOpen) {
				break;
			}
			setState(afterCinematic);
			break;
		case 10:
			switch (actionState) {
			// Only on confirm: records the cordon bit, saves, clears the card and pauses actors.
			case 6:
				// waiting for confirmation
				if (!isKeyHeld(11) && !isKeyHeld(5)) {
					break;
				}
				setState(afterCinematic);
				int level = comboLevel;
				int cordon = cordonParam;
				saveData[level + 26] |= 1 << cordon;
				saveGame();
				confirmed = false;
				cardSprite = null;
				playSound(1, 28, false);
				Actor.setActorsPaused(true);
				break;
			case 0:
				// The frame chosen uses the bit count of comboLevel before comboLevel is
				// reassigned from the current mission.
				cardSprite = new Animation(sprites[4], 120, 224);
				cardSprite.play(21 + GameScreen.countFlagBits(comboLevel), 1);
				animTimer = 0;
				slideProgress = 0;
				panelOffset = 0;

				comboLevel = GameScreen.findZoneIndex(currentMission);
				Actor.resetActors();
				actionState++;
				break;

			case 1:
				// Short pause before displaying
				if (animTimer >= 10) {
					// Waits 10 frames, then sets animTimer to -140 and starts the slide.
					animTimer = -140;
					actionState++;
					playSound(1, 37, false);
				} else {
					animTimer++;
				}
				break;

			case 2:
				// 220 pixels per second in milliseconds; a 50 ms frame adds 11.
				slideProgress += (GameCanvas.frameDelta * 220) / 1000;
				if (slideProgress > 120) {
					slideProgress = 120;
					// panelOffset is still 0 here, so the card sits at offset -120.
					cardSprite.offsetX = panelOffset - 120;
					actionState++;
				}
				break;

			case 3:
				// Moves the card from offset -120 to 120 as panelOffset grows from 0 to 240.
				panelOffset += (GameCanvas.frameDelta * 220) / 1000;
				if (panelOffset > 240) {
					panelOffset = 240;
					actionState++;
				}
				cardSprite.offsetX = panelOffset - 120;
				break;

			case 4:
				// The card animation must finish; step 5 only passes on to step 6, which waits for
				// confirm.
				cardSprite.update(animTick);
				if (cardSprite.isFinished()) {
					actionState++;
				}
				break;

			case 5:
				actionState++;
				break;
			default:
				break;
			}
			break;
		case 5:
			updateBackgroundScripts();
			updateWorld = true;
			break;
		case 6:
			// Nothing happens while there are no choices.
			if(choiceCount < 1) {
				break;
			}
			if (isKeyHeld(8) || isKeyHeld(1)) {
				prevChoice = choiceIndex;
				if (choiceIndex > 0) {
					// Example: start 3 and end 5 with sprite width plus height 20 give barValue
					// 250 - 40 = 210.
					scrollPos = segmentEnd(--choiceIndex);
					arrIdx = segmentStart(choiceIndex);
					barValue = 250 + (arrIdx - scrollPos) * (sprites[1].getWidth() + sprites[1].getHeight());
				}
				System.out.println(
						"------>> TextIdx: " + scrollPos + ", ArrIdx: " + arrIdx + ", Choice: " + choiceIndex + ", PreChoice: " + prevChoice);
			} else if (isKeyHeld(14) || isKeyHeld(2)) {
				prevChoice = choiceIndex;
				if (choiceIndex < choiceCount - 1) {
					scrollPos = segmentEnd(++choiceIndex);
					arrIdx = segmentStart(choiceIndex);
					barValue = 250 + (arrIdx - scrollPos) * (sprites[1].getWidth() + sprites[1].getHeight());
				}
				System.out.println(
						"------>> TextIdx: " + scrollPos + ", ArrIdx: " + arrIdx + ", Choice: " + choiceIndex + ", PreChoice: " + prevChoice);
			}else if (isKeyHeld(11) || isKeyHeld(5)) {
				GameCanvas.clearInput();
				System.out.println("------>> Exit updateDialogPrompt: " + dialogChoices[choiceIndex][1]);
				setState(afterCinematic);
				executeCommand(100, 0, dialogChoices[choiceIndex][1], -1, -1, -1, -1, -1, -1);
			}
			break;
		case 7:
			// Left and right wrap around the continueCount entries; confirm only sets menuPhase to
			// 2 and leaves the state unchanged here.
			if (isKeyHeld(10) || isKeyHeld(3)) {
				if(-- menuState < 0) {
					menuState = continueCount - 1;
				}
			} else if (isKeyHeld(12) || isKeyHeld(4)) {
				if(++ menuState >= continueCount) {
					menuState = 0;
				}
			} else if (isKeyHeld(11) || isKeyHeld(5)) {
				System.out.println("------>> Exit updateObjectMenu: " + menuOptions[menuState][1] + ", " + gameState
						+ ", " + afterCinematic);
				menuPhase = 2;
			}
			break;
		case 8:
			// Confirm is only accepted at step 2; step 3 leaves the state on the same frame.
			if ((isKeyHeld(11) || isKeyHeld(5)) && gpsSwitchStep == 2) {
				gpsSwitchStep = 3;
			}
			if (gpsSwitchStep == 3) {
				System.out.println(">> Quit GPS_SWITCH_COP, " + afterCinematic);
				setState(afterCinematic);
			}
			updateWorld = true;
			break;
		case 9:
			// Ends after 45 frames or as soon as gold is zero.
			gpsState++;
			if (gold == 0 || gpsState > 45) {
				gold = 0;
				setState(afterCinematic);
			}
			updateBackgroundScripts();
			updateWorld = true;
			break;
		case 12:
			updateBackgroundScripts();
			break;
		case 17:
			// Confirm starts a swing in phases 0 to 2 unless frame 267 is already playing; a
			// finished swing returns to loop 266.
			if ((baseballMisses == 0 || baseballMisses == 1 || baseballMisses == 2) && baseballBat.animation.frame != 267
					&& (isKeyHeld(5) || isKeyHeld(11))) {
				baseballBat.animation.play(267, 1);
			}
			if (baseballBat.animation.isFinished()) {
				baseballBat.animation.play(266, -1);
			}
			switch (baseballMisses) {
			case 0: // wind up
				// Counts down the wait, then sets a new random wait and starts throw animation 9.
				if (baseballSpeed > 0) {
					baseballSpeed--;
					break;
				}
				baseballSpeed = GameCanvas.randomRange(10, 20);
				baseballBatter.animation.play(9, 1);
				baseballMisses = 1;
				break;

			case 1: // throwing
				if (baseballBatter.animation.isFinished()) {
					baseballBatter.animation.play(10, -1);
					baseballMisses = 2;
					// compute trajectory
					ballX = baseballBatter.pixelX;
					ballY = baseballBatter.pixelY;
					ballXFixed = ballX << 8;
					ballYFixed = ballY << 8;
					ballVelX = ((baseballCatcher.pixelX - baseballBatter.pixelX) << 8) / ballSteps;
					ballVelY = ((baseballCatcher.pixelY - baseballBatter.pixelY) << 8) / ballSteps;
				}
				break;

			case 2: // ball is coming to the bat, waiting for hit
				ballXFixed += ballVelX;
				ballYFixed += ballVelY;
				ballX = ballXFixed >> 8;
				ballY = ballYFixed >> 8;
				// A ball that reaches the catcher's row is a miss.
				if (ballY <= baseballCatcher.pixelY) {
					baseballCatcher.animation.play(7, 1);
					baseballMisses = 4;
					break;
				}
				// A hit needs the ball 20 to 30 pixels above the bat, inclusive, on a frame where
				// the bat shows swing frame 267.
				if (ballY < baseballBat.pixelY - 30 || ballY > baseballBat.pixelY - 20)
					break; // wrong spot
				Animation batAnim = baseballBat.animation;
				if (batAnim.frame != 267)
					break; // not swing

				// correct timing + swing -> hit
				int launchX = GameCanvas.randomRange(15, 21);
				int launchY = GameCanvas.randomRange(-15, 15);
				int launchDist = GameCanvas.intSqrt(launchX * launchX - launchY * launchY);
				ballVelX = launchY << 8;
				ballVelY = launchDist << 8;
				baseballMisses = 3;
				break;

			case 3: // hit
				ballXFixed += ballVelX;
				ballYFixed += ballVelY;
				ballX = ballXFixed >> 8;
				ballY = ballYFixed >> 8;
				Animation swingAnim = baseballBat.animation;
				// The win is taken once the ball is off the 240x320 screen and the swing has
				// ended.
				if (swingAnim.frame != 267
						&& (ballX < 0 || ballX > 240 || ballY < 0 || ballY > 320)) {
					System.out.println(">>Win Quit Baseball Mini Game!");
					setState(afterCinematic);
					executeCommand(100, 0, baseballWinScript, -1, -1, -1, -1, -1, -1);
				}
				break;

			case 4: // miss
				// The lose script runs only after the catch animation ends.
				if (baseballCatcher.animation.isFinished()) {
					baseballCatcher.animation.play(6, -1);
					System.out.println(">>Lose Quit Baseball Mini Game!");
					setState(afterCinematic);
					executeCommand(100, 0, baseballLoseScript, -1, -1, -1, -1, -1, -1);
				}
				break;

			default:
				break;
			}

			updateBackgroundScripts();
			updateWorld = true;
			break;
		case 13:
			// A pending cinematic is shown before the handcuff controls start.
			if (cinematicPending) {
				cinematicKind = 13;
				System.out.println("Start a Regular Cinematic form with cinematic Id = " + Actor.regularCinematicId);
				startCinematic(Actor.regularCinematicId);
				break;
			}
			int dX = 0;
			int dY = 0;
			// Arrow keys move button up/down
			if (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(14)) {
				dY = buttonSpacing;
			} else if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(8)) {
				dY = -buttonSpacing;
			}
			// Arrow keys move button left/right
			if (GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(12)) {
				dX = buttonSpacing;
			} else if (GameCanvas.isKeyPressed(3) || GameCanvas.isKeyPressed(10)) {
				dX = -buttonSpacing;
			}

			// Diagonal normalization
			if (dX != 0 && dY != 0) {
				dX = (dX < 0 ? -1 : 1) * buttonSpacing;
				dY = (dY < 0 ? -1 : 1) * buttonSpacing;
			}

			// Keypad shortcuts force exact direction
			if (GameCanvas.isKeyPressed(9)) {
				dX = buttonSpacing;
				dY = -buttonSpacing;
			} else if (GameCanvas.isKeyPressed(7)) {
				dX = -buttonSpacing;
				dY = -buttonSpacing;
			} else if (GameCanvas.isKeyPressed(13)) {
				dX = -buttonSpacing;
				dY = buttonSpacing;
			} else if (GameCanvas.isKeyPressed(15)) {
				dX = buttonSpacing;
				dY = buttonSpacing;
			}

			// Offset from the center point (120, 205)
			int offX = 0;
			int offY = 0;
			// Once the grip has started the offset stays zero, which also keeps the grip start
			// check below from firing again.
			if (!handcuffStarted) {
				offX = buttonX - 120;
				offY = buttonY - 205;
			}
			int dist;
			// Within 120 pixels of the centre the button is pushed by (120 - dist) / 4 on 60% of
			// frames, in one of five random patterns; dist 40 gives a push of 20.
			if ((dist = GameCanvas.intSqrt(offX * offX + offY * offY)) < 120) {
				int pull = (120 - dist) >> 2;
				// Random jitter near the center
				if (GameCanvas.randomRange(1, 100) < 60) {
					int roll;
					if ((roll = GameCanvas.randomRange(1, 5)) == 1) {
						dX += ((offX < 0 ? -1 : 1) * pull);
						dY += (-1 * (offY < 0 ? -1 : 1) * pull);
					} else {
						if (roll == 2) {
							dX += (-1 * (offX < 0 ? -1 : 1) * pull);
							dY += ((offY < 0 ? -1 : 1) * pull);
						} else {
							if (roll == 3) {
								dX += ((offX < 0 ? -1 : 1) * pull * GameCanvas.randomRange(1, 2));
								dY += ((offY < 0 ? -1 : 1) * pull * GameCanvas.randomRange(1, 2));
							} else {
								if (roll == 4) {
									dY += ((offY < 0 ? -1 : 1) * pull);
								} else if (roll == 5) {
									dX += ((offX < 0 ? -1 : 1) * pull);
								}
							}
						}
					}
				}
			}

			// Apply movement
			if (dX != 0 || dY != 0) {
				// Example: a delta of 100 with a 40 ms frame moves 4000 >> 10 = 3 pixels.
				buttonX += (dX * GameCanvas.frameDelta) >> 10;
				buttonY += (dY * GameCanvas.frameDelta) >> 10;
			}
			// Boundary clamping
			if (buttonX < 50) {
				buttonX = 50;
			} else if (buttonX > 190) {
				buttonX = 190;
			}

			if (buttonY < 90) {
				buttonY = 90;
			} else if (buttonY > 260) {
				buttonY = 260;
			}

			// Countdown timer
			if ((handcuffTimeLimit -= GameCanvas.frameDelta) < 0) {
				// Timeout — player loses
				System.out.println(">>Lose Quit Handcuffing!");
				// Running out of time runs the lose script and resets the player's animation.
				setState(afterCinematic);
				player.changeAnim(0, true);
				executeCommand(100, 0, handcuffParamB, -1, -1, -1, -1, -1, -1);
				break;
			}

			// Button near center starts the grip
			if (((offX < 0) ? -offX : offX) < 5 && ((offY < 0) ? -offY : offY) < 5 && !handcuffStarted) {
				// The offset used is the one from before this frame's move, so the button must
				// have rested within 5 pixels of the centre.
				cuffLeftSlider.play(27, 1);
				cuffRightSlider.play(26, 1);
				playSound(1, 36, false);
			}

			// Wait for grip animation to finish
			if(cuffLeftSlider.frame == 27) {
				// While grip frame 27 plays, the rest of the handcuff logic waits for it.
				if(cuffLeftSlider.isFinished() == false) {
					break;
				}
				handcuffStarted = true;
				cuffLeftSlider.play(12, 1);
				cuffRightSlider.play(11, 1);
			}

			// Meter input check
			if (handcuffStarted == true && downPressed == false) {
				// The button is pinned to the centre. Confirm with a meter value of 22 to 28 locks
				// the cuffs; confirm at any other value above 0 is a miss, and confirm at 0 is
				// ignored.
				buttonX = 120;
				buttonY = 205;
				int meterValue = cuffMeter.value;
				boolean missed = false;

				if ((GameCanvas.isKeyHeld(11) || GameCanvas.isKeyHeld(5))) {
					if (meterValue >= 22 && meterValue <= 28) {
						if (downPressed == false) {
							downPressed = true;
							cuffLeftSlider.play(12, 1);
							cuffRightSlider.play(11, 1);
							playSound(1, 36, false);
						}
					} else if (meterValue > 0) {
						missed = true;
					}
				}

				if (missed) {
					// Reset to a new button position
					buttonX = GameCanvas.randomRange(50, 190);
					buttonY = 90;
					cuffMeter.setValue(0);
					cuffLeftSlider.play(8, -1);
					cuffRightSlider.play(7, -1);
					handcuffStarted = false;
					downPressed = false;
					break;
				}
			}

			// Win — both grips done
			if (handcuffStarted && downPressed && cuffLeftSlider.isFinished() && cuffRightSlider.isFinished()) {
				// Winning waits for both lock animations to finish after a good press.
				System.out.println(">>Win Quit Handcuffing!");
				player.changeAnim(0, true);
				setState(afterCinematic);
				executeCommand(100, 0, handcuffParamA, -1, -1, -1, -1, -1, -1);
			}

			break;
		case 18:
			updateInterrogation();
			break;
		case 19:
			updateDecipher();
			break;
		case 23:
			// Once the animation ends, the player and this actor switch to loops 379 and 381 and
			// the handcuff mode begins.
			if (ghostEntity.animation.isFinished()) {
				player.animation.play(379, -1);
				ghostEntity.animation.play(381, -1);
				setState(13);
			}
			updateBackgroundScripts();
			updateWorld = true;
			break;
		case 20:
		case 21:
			updateBackgroundScripts();
			updateWorld = true;
			break;
		case 22:
			// State 22 only passes on to state 11.
			setState(11);
			break;
		case 11:
			updateMission();
			break;
		case 14: // final shot minigame
			if (cinematicPending) {
				cinematicKind = 14;
				System.out.println("Start a final shot tutorial Cinematic form with cinematic Id = "
						+ Actor.finalShotCinematicId);
				startCinematic(Actor.finalShotCinematicId);
				break;
			}
			boolean doneShot = false;
			// Aim cursor bounces back and forth
			int aimDelta = ((GameCanvas.frameDelta * 40) / 1000) * (aimReversed == false ? 1 : -1);
			// One key is taken per frame; 11 or 5 advances the aim stage, and any key stops this
			// frame's sweep.
			if ((lastKey = GameCanvas.readKey()) != -1) {
				// Shot fired
				if (lastKey == 11 || lastKey == 5) {
					if (aimStage == 41) {
						aimStage++;
						playSound(1, 38, false);
					} else {
						if (aimStage == 42) {
							aimStage++;
							int spriteIdx = gpsParam > 0 ? 225 : 189;
							// Local coordinates inside the target frame drawn at (120, 215) plus
							// its offset; a point outside the frame gives code 0.
							int localX = aimX - (120 + sprites[4].frameOffsetX(spriteIdx));
							int localY = aimY - (215 + sprites[4].frameOffsetY(spriteIdx));
							int hitCode;
							hitCheck: {
								if (localX >= 0 && localX < sprites[4].frameWidth(spriteIdx)
										&& localY >= 0 && localY < sprites[4].frameHeight(spriteIdx)) {
									int pixel = pixelBuffer[localX + localY * sprites[4].frameWidth(spriteIdx)];
									pixel &= 0xFFFFFF;
									// The colour constants are passed through getDisplayColor
									// before being compared with the masked pixel.
									int colorA = GameCanvas.display.getDisplayColor(4718377);
									int colorB = GameCanvas.display.getDisplayColor(3509918);
									int colorC = GameCanvas.display.getDisplayColor(16283672);
									int colorD = GameCanvas.display.getDisplayColor(16580348);
									int colorE = GameCanvas.display.getDisplayColor(6058087);
									hitCode = (pixel == colorA) ? 1
												: (pixel == colorB) ? 2
													: (pixel == colorC || pixel == colorD) ? 3
															: (pixel == colorE) ? 4 : 0;
									break hitCheck;
								}
								hitCode = 0;
							}
							hitType = hitCode;
							playSound(1, 28, false);
						} else {
							if (aimStage == 43) {
								// A miss with no drawY script counts flags 10 and 6 on the
								// tutorial actor and abandons to state 5.
								if (hitType == 0) {
									if (drawY > 0) {
										setState(exitMode);
										executeCommand(100, 0, drawY, -1, -1, -1, -1, -1, -1);
									} else {
										if (currentTutorial != null) {
											currentTutorial.flags[0xa]++;
											currentTutorial.flags[6]++;
										}
										endCinematicSequence();
										endMiniGame();
										setState(5);
									}
								} else if (hitType == 2) {
									setState(exitMode);
									executeCommand(100, 0, gpsTargetA, -1, -1, -1, -1, -1, -1);
								} else if (hitType == 3) {
									setState(exitMode);
									executeCommand(100, 0, gpsParam, -1, -1, -1, -1, -1, -1);
								} else if (hitType == 4) {
									setState(exitMode);
									executeCommand(100, 0, gpsTargetB, -1, -1, -1, -1, -1, -1);
								} else {
									setState(exitMode);
									executeCommand(100, 0, defeatScore, -1, -1, -1, -1, -1, -1);
								}
								player.changeAnim(0, true);
							}
						}
					}
					doneShot = true;
				} else if (lastKey != 19 && (!GameCanvas.fireHeld || confirmed)) {
					if (lastKey == 18) {
						confirmed = true;
						stopSound(0);
						setCinematicAction(20);
						doneShot = true;
					}
				} else {
					confirmed = true;
					stopSound(0);
					setCinematicAction(12);
					doneShot = true;
				}
			}
			if (!doneShot) {
				// Horizontal sweep
				if (aimStage == 41) {
					aimX += aimDelta;
					if(aimX > 164){
						aimX = 164;
						aimReversed = true;
					}else if(aimX < 42) {
						aimX = 42;
						aimReversed = false;
					}
				} else {
					// Vertical sweep
					if (aimStage == 42) {
						aimY += aimDelta;
						if(aimY > 299) {
							aimY = 299;
							aimReversed = true;
						}else if(aimY < 120) {
							aimY = 120;
							aimReversed = false;
						}
					}
				}
			}
			// Example: aimX 103 gives 130 + 60 * 61 / 122 = 160.
			crosshairX = 130 + (60 * (aimX - 42) / 122);
			crosshairY = 340 + (40 * (aimY - 120) / 179);
			// Time limit
			if (timeLimit <= 0) {
				player.changeAnim(0, true);
				if (currentTutorial != null) {
					currentTutorial.flags[0xa]++;
					currentTutorial.flags[6]++;
				}
				endMiniGame();
				endCinematicSequence();
				setState(5);
			}
			// Only count down while sweeping
			if (aimStage == 41 || aimStage == 42) {
				timeLimit -= GameCanvas.frameDelta;
			}
			break;
		case 15:
			switch (basketScoreB) {
			case 0:
				if (basketBall.sprite != 229) {
					basketBall.sprite = 229;
					basketBall.animation.play(basketBall.sprite, -1);
				}

				// Create ball shooter animation on first frame
				if (basketPlayerB.animation == null) {
					// The shooter is placed on the ball one layer above it, and its frame table is
					// chosen by the low 28 bits of typeFlags.
					basketPlayerB.x = basketBall.x;
					basketPlayerB.layer = basketBall.layer + 1;
					basketPlayerB.y = basketBall.y;
					int spriteIndex = basketPlayerB.typeFlags & 0xfffffff;
					basketPlayerB.animation = new Animation(Actor.frameTable[spriteIndex], 0, 0);
					basketPlayerB.sprite = 5;
					basketPlayerB.animation.play(basketPlayerB.sprite, -1);
					basketPlayerB.state = 2;
				}

				// Sway side to side, bounce off limits
				ballSway += ballSwaySpeed;
				// Sway runs from -10 to 10 one unit per frame and turns at each limit.
				if (ballSway > 10) {
					ballSway = 10;
					ballSwaySpeed = -1;
				} else if (ballSway < -10) {
					ballSway = -10;
					ballSwaySpeed = 1;
				}

				// shoot
				if (!(!GameCanvas.isKeyPressed(11) && !GameCanvas.isKeyPressed(5))) {
					// Player A's input stays locked until both the ball and shooter animations
					// finish.
					basketPlayerA.inputLocked = true;
					basketBall.sprite = 230;
					basketBall.animation.play(basketBall.sprite, 1);
					basketScoreB = 1;

					// Shot type based on current sway position
					if (ballSway > 3) {
						shotType = 3;
					} else if (ballSway < -6) {
						shotType = 4;
					} else {
						shotType = 2;
					}
					basketPlayerB.sprite = shotType;
					basketPlayerB.animation.play(basketPlayerB.sprite, 1);
				}
				break;

			case 1:
				// Wait for ball + shooter animation to both finish
				if (basketBall.animation.isFinished() && basketPlayerB.animation.isFinished()) {
					basketPlayerA.inputLocked = false;

					if (shotType == 2) {
						// Before the third point the shooter resets to its idle loop and sway
						// restarts at -10.
						if (++basketScoreA >= 3) {
							System.out.println(">>Win Quit Basketball Mini Game!");
							basketBall.changeAnim(0, true);
							basketPlayerB.state = 1;
							basketPlayerB.animation = null;
							basketPlayerB.layer = basketBall.layer;
							setState(afterCinematic);
							executeCommand(100, 0, basketParamA, -1, -1, -1, -1, -1, -1);
							break;
						}

						// reset for next shot
						System.out.println(">>Basketball Mini Game: Get One Point!");
						basketScoreB = 0;
						basketPlayerB.sprite = 5;
						basketPlayerB.animation.play(basketPlayerB.sprite, -1);
						ballSway = -10;
					} else {
						// Any shot that is not type 2 ends the minigame at once as a loss.
						System.out.println(">>Lose Quit Basketball Mini Game!");
						basketBall.changeAnim(0, true);
						basketPlayerB.state = 1;
						basketPlayerB.animation = null;
						basketPlayerB.layer = basketBall.layer;
						setState(afterCinematic);
						executeCommand(100, 0, basketParamB, -1, -1, -1, -1, -1, -1);
					}
				}
				break;

			default:
				break;
			}

			updateBackgroundScripts();
			updateWorld = true;
			break;
		default:
			break;
		}

		// The shake also runs in dialog state 1. Example: amplitude 6 and step 3 give 0, 3, 6, 3,
		// 0, -3, -6; every actor's animation ticks while shaking.
		if (updateWorld || gameState == 1) {
			if (cameraShakeAmount != 0) {
				renderYOffset += cameraShakeTime;
				if (renderYOffset >= cameraShakeAmount) {
					// Hit max — flip direction
					renderYOffset = cameraShakeAmount;
					cameraShakeTime = -cameraShakeTime;
				} else if (renderYOffset <= -cameraShakeAmount) {
					// Hit min — flip direction
					renderYOffset = -cameraShakeAmount;
					cameraShakeTime = -cameraShakeTime;
				}
				Actor actor = Actor.firstActor;
				while (actor != null) {
					actor.tickAnim();
					actor = actor.nextActor;
				}
			} else {
				renderYOffset = 0;
			}
		}
		// Camera and ticker run in every state that gets this far.
		updateCamera();
		if (updateWorld) {
			Actor.updateActors();
		}

		updateTicker();
		if(gameState != 8 && gameState != 7) {
			if(camY > -(sprites[4].frameHeight(camAnchorSprite) + 50)) { 
				camY -= 6;
			}
		}
		// Ammo cycle while player flags[4] is 2: mode 1 drains 3 per frame and mode 2 drains 20;
		// at zero mode 3 refills 2 per frame up to 100, then mode 0 stops.
		if (player.flags[4] == 2) {
			if (spareD == 1) {
				if ((ammoPercent -= 3) < 0) {
					ammoPercent = 0;
					spareD = 3;
				}
			} else {
				if (spareD == 2) {
					if ((ammoPercent -= 20) < 0) {
						ammoPercent = 0;
						spareD = 3;
					}
				} else {
					if (spareD == 3) {
						if ((ammoPercent += 2) > 100) {
							ammoPercent = 100;
							spareD = 0;
						}
					}
				}
			}
		}
		// QTE minigame
		if (qteRunning) {
			switch (qteType) {
			case 4:
				System.out.println("update QTE_TYPE_COP_CAR_HIT");
				// The meter rises or falls each frame by the sign of Actor.lastDirection and ends
				// at 0 as a fail or at qteMax as a success.
				if (Actor.lastDirection < 0) {
					qteMeter += qteStep;
				} else {
					qteMeter -= qteStep;
				}

				qteProgress = qteMeter >> 8;
				if (qteProgress <= 0) {
					System.out.println("update QTE_TYPE_COP_CAR_HIT, fail");
					qteProgress = 0;
					qteSucceeded = false;
					qteRunning = false;
					qteType = -1;
				} else if (qteProgress >= qteMax) {
					System.out.println("update QTE_TYPE_COP_CAR_HIT, success");
					qteProgress = qteMax;
					qteSucceeded = true;
					qteRunning = false;
					qteType = -1;
				}
				break;
			case 2:
				case 6: // key sequence
					// Here the meter is a clock; reaching qteMax fails. Each key other than 18 or
					// 19 must match the next digit, and any wrong key fails at once.
					qteProgress = (qteMeter += qteStep) >> 8;
					if (qteProgress >= qteMax) {
						// time out — fail
						qteProgress = qteMax;
						qteSucceeded = false;
						qteRunning = false;
						break;
					}
					int qteKey = GameCanvas.readKeyEvent();
					if (qteKey != -1 && qteKey != 18 && qteKey != 19) {
						if (qteKey == qteDigits[qteDigitIndex]) {
							// correct key
							if (qteDigitIndex >= qteDigits.length - 1) {
								// full sequence done — success
								qteSucceeded = true;
								qteRunning = false;
							} else {
								qteDigitIndex++;
							}
						} else {
							// wrong key — fail
							qteSucceeded = false;
							qteRunning = false;
						}
					}
					break;
				case 1: // timing bar — stop inside the target zone
					// A confirm press decides at once against the inclusive zone; with no press
					// the bar keeps filling and fails at qteMax.
					if (GameCanvas.isKeyHeld(11) || GameCanvas.isKeyHeld(5)) {
						if (qteProgress >= qteLeft && qteProgress <= qteRight) {
							qteSucceeded = true;
							qteRunning = false;
						} else {
							qteSucceeded = false;
							qteRunning = false;
						}
					} else {
						// no key — bar keeps filling
						if (qteProgress >= qteMax) {
							qteProgress = qteMax;
							qteSucceeded = false;
							qteRunning = false;
						} else {
							qteMeter += qteStep;
							qteProgress = qteMeter >> 8;
						}
					}
					break;
				case 5: // hold key to fill the bar
				{
					// map key index to key code
					int keyPrimary = 0, keySecond = 0;
					// Keypad positions map to a primary and a secondary key code; for example
					// position 2 accepts 8 or 1.
					switch (qteKeyIndex) {
					case 0:
						keyPrimary = 6;
						keySecond = 6;
						break;
					case 1:
						keyPrimary = 7;
						keySecond = 7;
						break;
					case 2:
						keyPrimary = 8;
						keySecond = 1;
						break;
					case 3:
						keyPrimary = 9;
						keySecond = 9;
						break;
					case 4:
						keyPrimary = 10;
						keySecond = 3;
						break;
					case 6:
						keyPrimary = 12;
						keySecond = 4;
						break;
					case 7:
						keyPrimary = 13;
						keySecond = 13;
						break;
					case 8:
						keyPrimary = 14;
						keySecond = 2;
						break;
					case 9:
						keyPrimary = 15;
						keySecond = 15;
						break;
					default:
						keyPrimary = 11;
						keySecond = 5;
						break;
					}

					// held fills bar, released bar drops
					if (GameCanvas.isKeyHeld(keyPrimary) || GameCanvas.isKeyHeld(keySecond)) {
						qteMeter += qteStep;
					} else {
						qteMeter -= qteDecay;
					}

					qteProgress = qteMeter >> 8;

					// qteType is only reset when playerCar exists, so the type is kept otherwise.
					if (qteProgress <= 0) {
						// bar empty — fail
						qteProgress = 0;
						qteSucceeded = false;
						qteRunning = false;
						if (playerCar != null)
							qteType = -1;
						cinematicsNeedLoad = false;
						break;
					}

					if (qteProgress >= qteMax) {
						// bar full — success
						qteProgress = qteMax;
						qteSucceeded = true;
						qteRunning = false;
						if (playerCar != null)
							qteType = -1;
						cinematicsNeedLoad = false;
					}
					break;
				}
				default:
					break;
			}
		} else {
			// Type 6 keeps its type after the key sequence ends, so the outcome is handled on a
			// later frame: success enters state 23, failure runs the handcuff lose script or falls
			// back to player animation 16.
			if (qteType == 6) {
				qteType = -1;
				qteRunning = false;
				if (qteSucceeded) {
					setState(23);
				} else if (handcuffParamB > 0) {
					executeCommand(100, 0, handcuffParamB, -1, -1, -1, -1, -1, -1);
				} else {
					player.changeAnim(0x10, true);
				}
			}
		}

		updateFade();

		// Screen transition effect
		switch (flashMode) {
		// Mode 0 redraws the fade while two or more frames remain and sets screen fade 0 on the
		// last one.
		case 0:
			if (flashTimer >= 2) {
				flashTimer--;
				GameCanvas.fillRect(0, 0, 240, 320);
				GameCanvas.drawFade(modeDuration, 100, 0);
				GameCanvas.startTransition(0, false);
			} else if (flashTimer > 0) {
				if (--flashTimer <= 0)
					GameCanvas.setScreenFade(0, false);
			}
			break;

		case 1:
			// Mode 1 restarts transition 4 each frame and sets screen fade 4 when the timer runs
			// out.
			if (flashTimer > 0) {
				if (--flashTimer <= 0) {
					GameCanvas.setScreenFade(4, false);
				} else {
					GameCanvas.fillRect(0, 0, 240, 320);
					GameCanvas.startTransition(4, false);
				}
			}
			break;

		default:
			break;
		}
		// Timers advance last, by the same frameDelta used throughout this frame.
		GameCanvas.advanceTimers(GameCanvas.frameDelta);
	}
}
