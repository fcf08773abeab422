/**
 * Runs the cinematic script commands and holds the static state those commands share: condition
 * registers, save and temp values, dialog and menu buffers, mini-game parameters, objective
 * markers and camera data. exec dispatches on a command id. Commands 103 to 110 form a small
 * condition machine: 103 picks how results combine, 104 and 105 load two operands, 106 compares
 * them into condResult, and 107 to 110 start a cinematic or run a nested command depending on that
 * result. Most other commands fill fields and then call setState, so the state they enter can read
 * them. The helpers at the end scan the global actor list for spawn, recycle and sound rules.
 */
public final class GameScreen extends GameCanvas {
	private static boolean hasPendingStart;
	private static boolean cinematicStopped;
	public static int blinkTick;
	private static int loadPhase;
	private static int loadDelay;
	private static boolean dialogOpen2;
	private static boolean hintTextSet;
	private static boolean cinematicsNeedLoad;
	private static boolean redrawPending;
	private static String loadingHint;
	public static int checkpointX;
	public static int checkpointY;
	public static int checkpointCamX;
	public static int checkpointCamY;
	private static boolean active = false;
	/**
	 * Set to true by command 114 when it opens a dialog (b of -1 or -2) instead of loading a
	 * level.
	 */
	private static boolean cinematicPaused = false;
	private static boolean inputLocked;
	private static int[] cinematicSlots = new int[20];
	private static int loadMode;
	private static int[] rowOffsets = new int[] { 0, 3, 6, 9, 12, 15, 18, 21, 24, 27 };
	private static int[] frameIds = new int[] {
		103, 105, 107, 109, 111, 113, 115, 117, 119, 121,
		123, 125, 127, 129, 131, 133, 135, 137, 139, 141,
		143, 145, 147, 149, 151, 153, 155, 157, 159, 161
	};
	private static int[] columnOffsets = new int[] { 0, 3, 4, 7, 9, 12, 14, 17, 19, 22 };
	private static int[] keyCodes = new int[] { 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 95, 96, 97, 98, 99 };
	private static int[] inventoryStarts = new int[] { 0, 3, 4, 8, 11, 14, 16, 19, 21, 24 };
	private static int[] menuItemsB = new int[] { 53, 34, 35, 28, 39 };
	private static byte[] cinematicLengths;
	/**
	 * Flipped by every call of command 189, so two calls in a row restore the previous value.
	 */
	private static boolean cameraLocked;
	private static Actor trackedActor;
	private static Actor cameraTarget;
	private static boolean overlayShown;
	/**
	 * While true, command 119 plays no sound.
	 */
	private static boolean dialogOpen;
	public static int hpLevel;
	public static Actor currentTutorial;
	/**
	 * Written by command 117 only when its c is positive, so a zero or negative c keeps the
	 * previous battle time.
	 */
	public static int gunBattleTime;
	public static int cinematicId;
	public static boolean hudVisible;
	public static int frameMs;
	public static boolean cheatActive;
	private static int aimStage;
	/**
	 * Shared with drawY by commands 131, 164, 199, 206 and 207. Command 206 stores actorHp[0] here
	 * and a cinematic id in drawY, and command 207 writes this value back into actorHp[0] when it
	 * is not negative and then plays drawY if that is positive.
	 */
	static int defeatScore;
	/**
	 * Command 131 sets this and gpsTargetB, falling back to its b when the given parameter is zero
	 * or negative.
	 */
	private static int gpsTargetA;
	static int drawY;
	private static int gpsParam;
	private static int gpsTargetB;
	private static int basketParamA;
	private static int basketParamB;
	/**
	 * Basketball fields set together by command 143; the ball is always the current focus entity
	 * rather than a script parameter.
	 */
	private static Actor basketBall;
	private static Actor basketPlayerA;
	public static Actor basketPlayerB;
	private static int basketScoreA;
	private static int basketScoreB;
	private static int ballSway;
	private static int ballSwaySpeed;
	/**
	 * The win and lose scripts are shared by the baseball mini game (163) and the decipher mini
	 * game (201).
	 */
	private static int baseballWinScript;
	private static int baseballLoseScript;
	private static Actor baseballBat;
	public static Actor baseballBatter;
	public static Actor baseballCatcher;
	private static int baseballSpeed;
	private static int baseballHits;
	private static int baseballMisses;
	/**
	 * Filled from the baseballSpeeds table by command 163, or with d * 1000 by command 201.
	 */
	private static int ballSteps;
	private static int[] baseballSpeeds;
	private static int[] actorType;
	private static int[] actorMaxHp;
	private static int[] actorHp;
	private static int interrogationIndex;
	private static int[] bufferX;
	public static Sprite[] sprites;
	public static int gameState;
	/**
	 * Checked by command 116: a value of 23 sends the handcuff command straight to state 23.
	 */
	private static int afterCinematic;
	/**
	 * Holds the game state that was active when a gun battle (117) or rescue (164) started.
	 */
	public static int exitMode;
	public static int cameraOffsetX2;
	public static int cameraOffsetY2;
	public static int currentMission;
	public static Actor camera;
	public static Actor player;
	public static Actor playerCar;
	public static boolean isBulletTimeActive;
	public static int bonusCount;
	public static Actor copCar;
	private static Actor copCarAlt;
	/**
	 * Incremented when command 114 reloads the mission already running while a player car exists;
	 * isCounterZero tests it.
	 */
	private static int restartCount;
	/**
	 * Command 150 clamps a negative amount to 0; the duration is stored unchanged.
	 */
	private static int cameraShakeAmount;
	private static int cameraShakeTime;
	private static int mainCopRecord;
	private static int camAnchorSprite;
	private static int portraitY;
	private static boolean isGpsPursuit;
	private static int gpsSwitchStep;
	private static int portraitTimer;
	public static int camY;
	public static int hitCount;
	public static int hitCountMax;
	private static String mainCopLabel;
	private static int focusId;
	public static int focusEntityId;
	/**
	 * Byte array, so every write through command 112 is cast to byte and wraps outside -128..127;
	 * for example, a c of 300 is stored as 44.
	 */
	private static byte[] saveData;
	/**
	 * Holds ints, but command 138 still writes every value through a byte cast, so stored temp
	 * values stay within -128..127.
	 */
	private static int[] tempValues;
	/**
	 * Result of the condition machine. Command 106 writes it, commands 107 to 110 branch on it,
	 * and source mode 3 of 104, 105, 112 and 138 reads it as 1 or 0.
	 */
	private static boolean condResult;
	private static boolean condOrMode;
	private static boolean condAndMode;
	private static int condValue1;
	private static int condValue2;
	private static String speakerName;
	private static int actorIndex;
	private static int actorAnim;
	private static int actorState;
	private static int hintFrame;
	private static int dialogScroll;
	/**
	 * True for command 200, which places the dialog panel at y 240 instead of 192.
	 */
	private static boolean isMiniGameStart;
	/**
	 * In milliseconds: command 116 multiplies its seconds by 1000 and uses 30000 when none is
	 * given.
	 */
	private static int handcuffTimeLimit;
	private static int handcuffParamA;
	private static int handcuffParamB;
	public static Actor ghostEntity;
	private static Animation cursorAnim;
	private static Actor hoverEntity;
	private static int blinkTimer;
	private static String objectiveLabel;
	private static int objectiveTextWidth;
	private static int objectiveScroll;
	private static int objectiveX;
	private static int objectiveY;
	private static long objectiveTimeA;
	private static long objectiveTimeB;
	private static int objectiveDelay;
	/**
	 * Parallel to entityIcons. A null slot is free: command 148 fills the first free slot, and
	 * command 149 clears a slot by actor id.
	 */
	private static Actor[] entities;
	private static Animation[] entityIcons;
	/**
	 * Reused by two layouts: the prompt menu (123/124) uses c rows of [text id, value], and the
	 * interrogation game (179/181) uses 3 rows of 4.
	 */
	private static int[][] dialogChoices;
	private static int choiceIndex;
	private static int choiceCount;
	private static String menuTitle;
	private static Actor promptTarget;
	private static Animation promptSprite;
	/**
	 * Rows of [b mod 1000, c, d] added by command 127 after command 126 has sized the array.
	 */
	private static int[][] menuOptions;
	private static int objectMenuCount;
	private static int menuState;
	public static int gold;
	private static int gpsState;
	/**
	 * When endMiniGame runs with this flag set, it switches to cinematicKind instead of returning
	 * to state 0.
	 */
	private static boolean cinematicPending;
	private static boolean isStageSwitched;
	private static int cinematicKind;
	private static Animation menuPanel;
	private static Animation cursor;
	private static Animation[] interrogationSprites;
	private static int comboLevel;
	private static int cordonParam;
	private static int hintIndex;
	private static int bannerTimer;
	/**
	 * Parallel to effectY and effectTimers. A slot counts as taken only while its effectX value is
	 * positive.
	 */
	private static int[] effectX;
	private static int[] effectTimers;
	private static int[] effectY;
	private static boolean initialized2;

	// Runs one cinematic script command: a is the command id, b..i its parameters.
	static void exec(int a, int b, int c, int d, int e, int f, int g, int h, int i) {
		// Each case either acts and returns, or breaks when its guard fails. No code follows the
		// switch, so break and return both just end the call.
		switch(a) {
		// These state ids go straight to the object with id b through applyState, with a time of
		// -1.
		case 10:
		case 11:
		case 12:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 30:
		case 31:
			setObjectState(b, a, -1, -1);
			break;
		case 100: // start cinematic (regular, play-once background, looping background)
		{
			System.out.println("START CINE");
			// Any b other than 0, 1 or 2 reaches the break and starts nothing.
			if(b == 0) {
				System.out.println("Start a Regular Cinematic form with cinematic Id = " + c);
				startCinematic(c);
				return;
			}
			if(b == 1) {
				System.out.println("Start a play once Background Cinematic form with cinematic Id = " + c);
				startBackgroundCinematic(c, false);
				return;
			}
			if(b == 2) {
				System.out.println("Start a loop Background Cinematic form with cinematic Id = " + c);
				startBackgroundCinematic(c, true);
				return;
			}
		}
			break;
		case 101:
		{
			System.out.println("Stop Cinematic ID " + b);
			applyToCinematic(b, c);
		}
			return;
		case 102:
		{
			System.out.println("Stop Cinematic when its finished running ID " + b);
			endCinematic(b);
		}
			return;
		case 103: // condition mode: 0 = plain, 1 = and, 2 = or
		{
			System.out.println("INIT CONDITION MODE " + b);
			// AND mode starts the result at true and OR mode at false, so the first comparison
			// decides the result by itself. Plain mode (0) overwrites the result on every
			// comparison. Any other b leaves all three registers unchanged.
			switch (b) {
			case 0:
			{
				condResult = false;
				condOrMode = false;
				condAndMode = false;
			}
				return;
			case 1:
			{
				condResult = true;
				condOrMode = false;
				condAndMode = true;
			}
				return;
			case 2:
			{
				condResult = false;
				condOrMode = true;
				condAndMode = false;
			}
				break;
			}
		}
			return;
		case 104: // condition value 1
		{
			// Operand encoding: b of 0 or 1 is a literal false or true (any negative b is also
			// taken literally), 2 takes the literal c, 3 copies condResult as 1 or 0, 4 reads
			// saveData[c], and 5 reads tempValues[c]. A larger b leaves the operand unchanged.
			if (b < 2) {
				System.out.println("Set false/true Condition Value 1 = " + b);
				condValue1 = b;
				return;
			}
			if (b == 2) {
				System.out.println("Set variable Condition Value 1 = " + c);
				condValue1 = c;
				return;
			}
			if (b == 3) {
				if (condResult) {
					System.out.println("Set Current Result Value 1 = true");
					condValue1 = 1;
					return;
				}
				System.out.println("Set Current Result Value 1 = false");
				condValue1 = 0;
				return;
			}
			if (b == 4) {
				System.out.println("Set data Condition Value 1 = " + saveData[c]);
				condValue1 = saveData[c];
				return;
			}
			if (b == 5) {
				System.out.println("Set temp Condition Value 1 = " + tempValues[c]);
				condValue1 = tempValues[c];
				return;
			}
			if (b > 5) {
				System.out.println("USE OF THESE VALUES IN CONDITIONS NOT IN YET");
				return;
			}
		}
			break;
		case 105: // condition value 2
		{
			// Uses the same operand encoding as command 104, but writes the second operand.
			if (b < 2) {
				System.out.println("Set false/true Condition Value 2 = " + b);
				condValue2 = b;
				return;
			}
			if (b == 2) {
				System.out.println("Set variable Condition Value 2 = " + c);
				condValue2 = c;
				return;
			}
			if (b == 3) {
				if (condResult) {
					System.out.println("Set Current Result Value 2 = true");
					condValue2 = 1;
					return;
				}
				System.out.println("Set Current Result Value 2 = false");
				condValue2 = 0;
				return;
			}
			if (b == 4) {
				System.out.println("Set data Condition Value 2 = " + saveData[c]);
				condValue2 = saveData[c];
				return;
			}
			if (b == 5) {
				System.out.println("Set temp Condition Value 2 = " + tempValues[c]);
				condValue2 = tempValues[c];
				return;
			}
			if (b > 5) {
				System.out.println("USE OF THESE VALUES IN CONDITIONS NOT IN YET");
				return;
			}
		}
			break;
		case 106: // compare value 1 with value 2 and combine with the current result
		{
			// Example in AND mode: after 103 with b 1 the result is true. Comparing 3 < 5 keeps it
			// true, then comparing 7 == 8 makes it false, and no later comparison can make it true
			// again. An unknown b leaves the result unchanged but still logs it.
			switch (b) {
			case 0: // ==
			{
				if (condOrMode) {
					condResult |= (condValue1 == condValue2) ? true : false;
				} else if (condAndMode) {
					condResult &= (condValue1 == condValue2) ? true : false;
				} else {
					condResult = (condValue1 == condValue2) ? true : false;
				}
			}
				break;
			case 1: // !=
			{
				if (condOrMode) {
					condResult |= (condValue1 != condValue2) ? true : false;
				} else if (condAndMode) {
					condResult &= (condValue1 != condValue2) ? true : false;
				} else {
					condResult = (condValue1 != condValue2) ? true : false;
				}
			}
				break;
			case 2: // <
			{
				if (condOrMode) {
					condResult |= (condValue1 < condValue2) ? true : false;
				} else if (condAndMode) {
					condResult &= (condValue1 < condValue2) ? true : false;
				} else {
					condResult = (condValue1 < condValue2) ? true : false;
				}
			}
				break;
			case 3: // >
			{
				if (condOrMode) {
					condResult |= (condValue1 > condValue2) ? true : false;
				} else if (condAndMode) {
					condResult &= (condValue1 > condValue2) ? true : false;
				} else {
					condResult = (condValue1 > condValue2) ? true : false;
				}
			}
				break;
			case 4: // >=
			{
				if (condOrMode) {
					condResult |= (condValue1 >= condValue2) ? true : false;
				} else if (condAndMode) {
					condResult &= (condValue1 >= condValue2) ? true : false;
				} else {
					condResult = (condValue1 >= condValue2) ? true : false;
				}
			}
				break;
			case 5: // <=
			{
				if (condOrMode) {
					condResult |= (condValue1 <= condValue2) ? true : false;
				} else if (condAndMode) {
					condResult &= (condValue1 <= condValue2) ? true : false;
				} else {
					condResult = (condValue1 <= condValue2) ? true : false;
				}
			}
				break;
			}
			System.out.println("New Condition Result = " + condResult);
		}
			return;
		case 107: // start a cinematic if the condition is true
		{
			// Acts only when condResult is true. b picks the cinematic kind as in command 100.
			if (condResult) {
				System.out.println("Conditions Have been meet");
				if (b == 0) {
					System.out.println("Conditions Regular Cinematic Id = " + c);
					startCinematic(c);
					return;
				}
				if (b == 1) {
					System.out.println("Conditions play once Background Cinematic Id = " + c);
					startBackgroundCinematic(c, false);
					return;
				}
				if (b == 2) {
					System.out.println("Conditions loop Background Cinematic Id = " + c);
					startBackgroundCinematic(c, true);
					return;
				}
			}
		}
			break;
		case 108: // run a command if the condition is true
		{
			if (condResult) {
				// The nested command id is b, and c, d and e become its first three parameters.
				// The remaining parameters are all -1, so a guarded command can use at most three
				// parameters.
				exec(b, c, d, e, -1, -1, -1, -1, -1);
				return;
			}
		}
			break;
		case 109: // start a cinematic if the condition is false
		{
			// The mirror of command 107: acts only when condResult is false.
			if (!condResult) {
				System.out.println("Conditions Have Not been been meet");
				if (b == 0) {
					System.out.println("Conditions Regular Cinematic Id = " + c);
					startCinematic(c);
					return;
				}
				if (b == 1) {
					System.out.println("Conditions play once Background Cinematic Id = " + c);
					startBackgroundCinematic(c, false);
					return;
				}
				if (b == 2) {
					System.out.println("Conditions loop Background Cinematic Id = " + c);
					startBackgroundCinematic(c, true);
					return;
				}
			}
		}
			break;
		case 110: // run a command if the condition is false
		{
			if (!condResult) {
				exec(b, c, d, e, -1, -1, -1, -1, -1);
				return;
			}
		}
			break;
		case 111:
		case 200: // open a dialog box, optionally with the speaker's portrait
		{
			// The text id is 603 plus b modulo 1000, so ids that differ by 1000 show the same
			// string; for example, b 1005 and b 5 both give string 608.
			setDialog(GameCanvas.getString(603 + b % 1000));
			int portraitX = 30;
			int panelY = 192;
			// f shifts every vertical position below. For example, with command 111 and f 30 the
			// cursor sits at y 192 + 49 + 30 = 271.
			dialogScroll = f;
			Actor actor = null;
			// A d of 0 or less means no speaker: no portrait, an empty name, and actorAnim and
			// hintFrame left at 0.
			if (d > 0) {
				actor = Actor.find(d);
			}
			if (a == 200) {
				isMiniGameStart = true;
				panelY = 240;
			} else {
				isMiniGameStart = false;
			}
			cursor = new Animation(sprites[4], 216, panelY + 49 + dialogScroll);
			cursor.setAnimation(0, -1);
			menuPanel = null;
			actorAnim = 0;
			hintFrame = 0;
			speakerName = "";
			if (actor != null) {
				actorState = actor.type;
				// Type 2 actors take their portrait from portraitsA and every other type from
				// portraitsB, indexed by subtype.
				if (actor.type == 2) {
					menuPanel = new Animation(Actor.portraitsA[actor.subtype], 30, panelY + dialogScroll);
				} else {
					menuPanel = new Animation(Actor.portraitsB[actor.subtype], 30, panelY + dialogScroll);
				}
				actorIndex = actor.subtype;
				actorAnim = actor.talkFrame;
				if (actor.type == 7 || actor.type == 14) {
					hintFrame = actor.data[5];
				}
				// The name string index is stored in data[0] for types 2, 7 and 14 and in data[5]
				// for types 5 and 6. Other types keep the empty name.
				switch (actor.type) {
				case 2:
					speakerName = GameCanvas.getString(actor.data[0] % 1000);
					break;
				case 5:
					speakerName = GameCanvas.getString(actor.data[5] % 1000);
					break;
				case 6:
					speakerName = GameCanvas.getString(actor.data[5] % 1000);
					break;
				case 7:
					speakerName = GameCanvas.getString(actor.data[0] % 1000);
					break;
				case 14:
					speakerName = GameCanvas.getString(actor.data[0] % 1000);
					break;
				}
				// portrait on the right side, cursor moved to the left
				if (c == 1) {
					menuPanel.setTransform(2);
					cursor.x = 24;
					cursor.y = panelY + 49 + dialogScroll;
					portraitX = 210;
				}
				// An e of -1 shows the actor's current mode as the portrait animation; otherwise e
				// selects the animation.
				if (e == -1) {
					menuPanel.setAnimation(actor.mode, -1);
				} else {
					menuPanel.setAnimation(e, -1);
				}
				// The portrait is placed at the same height as the cursor, 49 pixels below the
				// panel top.
				menuPanel.x = portraitX;
				menuPanel.y = panelY + 49 + dialogScroll;
			}
			// State 1 is entered only after every dialog field above has been set.
			setState(1);
		}
			return;
		case 112: // write a save data value
		{
			// Writes saveData[d] using the operand encoding of command 104 as the source. Because
			// of the byte cast, c 300 is stored as 44. A b above 5 writes nothing.
			if (b < 2) {
				System.out.println("Set false/true RMS Value  = " + b);
				saveData[d] = (byte) b;
				return;
			}
			if (b == 2) {
				System.out.println("Set variable RMS" + d + "Value  = " + c);
				saveData[d] = (byte) c;
				return;
			}
			if (b == 3) {
				if (condResult) {
					System.out.println("Set Current Result RMS Value  = true");
					saveData[d] = 1;
					return;
				}
				System.out.println("Set Current Result RMS Value  = false");
				saveData[d] = 0;
				return;
			}
			if (b == 4) {
				System.out.println("Set RMS data RMS Value = " + saveData[c]);
				saveData[d] = saveData[c];
				return;
			}
			if (b == 5) {
				System.out.println("Set RMS data temp value = " + tempValues[c]);
				saveData[d] = (byte) tempValues[c];
				return;
			}
		}
			break;
		case 113: // center the camera on an object
		{
			Actor actor;
			if ((actor = Actor.find(b)) != null) {
				// Positions carry 8 fraction bits, so >> 8 converts to pixels and << 8 converts
				// back. The camera origin becomes the object's pixel position minus half of
				// cameraOffsetX2 and cameraOffsetY2; for example, x 400 with cameraOffsetX2 240
				// gives 280.
				int tempX = actor.fixedX >> 8;
				int tempY = actor.fixedY >> 8;
				Animation.moveCamera(0, tempX - cameraOffsetX2 / 2, tempY - cameraOffsetY2 / 2);
				// The camera actor's position is read back from Animation's camera data so that
				// the two stay in step.
				camera.fixedX = Animation.cameraData[0][12] << 8;
				camera.fixedY = Animation.cameraY(0) << 8;
				cameraTarget = null;
				return;
			}
		}
			break;
		case 114: // load level: 0 restarts, -1 and -2 open a menu, other negatives reload
		{
			// Keys are reset and the current mission saved before any branch, so every outcome of
			// this command starts from cleared input and stored progress.
			GameCanvas.resetKeys();
			saveMissions(currentMission);
			Actor.resetState();
			// Reloading the mission already running while a player car exists counts a restart and
			// loads in phase 3 after a delay of 16.
			if (playerCar != null && currentMission == b) {
				System.out.println("LOAD_LEVEL. cop car restart level");
				restartCount++;
				loadDelay = 16;
				loadPhase = 3;
				initialized2 = true;
				startLoad(4);
				return;
			}
			if (b < 0) {
				if (b == -1) {
					openDialog(164);
					loadMode = 2;
					cinematicPaused = true;
					setSavedLevel(0);
					setHintShown();
					return;
				}
				if (b == -2) {
					openDialog(251);
					loadMode = 2;
					cinematicPaused = true;
					return;
				}
				// Any negative b other than -1 and -2 reloads in phase 2 with the shorter delay of
				// 6.
				loadDelay = 6;
				loadPhase = 2;
				startLoad(4);
				return;
			}
			if (b == 0) {
				restartLevel();
				return;
			}
			// A positive b becomes the new mission. Its loading hint is string 314 + mission
			// wrapped to 185 pixels; mission 3, for example, shows string 317.
			currentMission = b;
			comboLevel = findZoneIndex(b);
			loadingHint = sprites[1].wrapText(GameCanvas.getString(314 + currentMission), 185);
			System.out.println(">>> LOADING HINT >>> " + loadingHint);
			loadDelay = 16;
			loadPhase = 3;
			startLoad(4);
		}
			return;
		case 115:
		{
			System.out.println("--- Save Game ---");
			saveGame();
		}
			return;
		case 116: // handcuff mini game
		{
			ghostEntity = Actor.find(b);
			handcuffParamA = c;
			handcuffParamB = d;
			// e is the limit in seconds, so e 45 gives 45000. Zero or a negative value falls back
			// to 30000.
			int q = e;
			if (q > 0) {
				q *= 1000;
			} else {
				q = 30 * 1000;
			}
			handcuffTimeLimit = q;
			System.out.println(">> --- Start HandCuff Mini Game --- " + handcuffTimeLimit + ", " + handcuffParamA + ", " + handcuffParamB + ", ID = " + b);
			// Goes directly to state 23 without the QTE when state 23 is current or follows the
			// cinematic, when the target is not type 6, or when its sprite shows frame 380 or 381.
			if (afterCinematic == 23 || gameState == 23 || ghostEntity.type != 6 || ghostEntity.sprite.frame == 380 || ghostEntity.sprite.frame == 381) {
				setState(23);
				return;
			}
			// The target takes the player's linkedIndex before the QTE starts with f, g and h.
			ghostEntity.linkedIndex = player.linkedIndex;
			startQte(6, f, g, h);
		}
			return;
		case 117: // gun battle mini game
		{
			// A running cinematic (state 2) is closed first. endMiniGame may switch state on its
			// own, but state 5 is set last and wins.
			if (gameState == 2) {
				endCinematicSequence();
				endMiniGame();
			}
			System.out.println("--- Start GunBattle Mini Game ---");
			currentTutorial = null;
			Actor.clearTargets();
			player.resetMotion();
			cinematicId = b;
			if (c > 0) {
				gunBattleTime = c;
			}
			player.setAction(0, true);
			exitMode = gameState;
			// Every type 6 actor gets the player's id in data[18].
			for (Actor other = Actor.head; other != null; other = other.next) {
				if (other.type == 6) {
					other.data[18] = player.id;
				}
			}
			playSound(0, 3, true);
			setState(5);
		}
			return;
		case 118: // set the current objective and its label
		{
			System.out.println("--- Start SET_OBJECTIVE, ID: " + b + ", param3(Str ID): " + c);
			hoverEntity = Actor.find(b);
			// The label id comes from missionStringId for the current mission and c, reduced
			// modulo 1000.
			objectiveLabel = GameCanvas.getString(missionStringId(currentMission, c) % 1000);
			if (hoverEntity != null) {
				hoverEntity.updatePosition();
				System.out.println("--- SET_OBJECTIVE --- x,y: " + hoverEntity.x + ", " + hoverEntity.y);
				cursorAnim = new Animation(sprites[4], 0, 0);
				cursorAnim.setAnimation(24, -1);
				blinkTimer = 100;
			} else {
				System.out.println("--- Start SET_OBJECTIVE, gameObjective is NULL!");
			}
			if (objectiveLabel != null) {
				objectiveTextWidth = 0;
				// The label's pixel width is the sum of the per-character widths in font sprite 1,
				// measured once here.
				for (int k = 0; k < objectiveLabel.length(); k++) {
					objectiveTextWidth += sprites[1].charWidth(objectiveLabel.charAt(k));
				}
				objectiveX = 26;
				objectiveY = 26;
				objectiveTimeA = 0L;
				objectiveTimeB = 0L;
				objectiveScroll = 0;
				objectiveDelay = 450;
				System.out.println("--- gameObjectiveLabel: " + objectiveLabel + ", len(in pixel): " + objectiveTextWidth);
				return;
			}
			System.out.println("--- SET_OBJECTIVE, gameObjectiveLabel is NULL!");
		}
			return;
		case 119: // play a sound unless a dialog is open
		{
			if (!dialogOpen) {
				playSoundEffect(b < 9 ? 0 : 1, b, b == 7, true);
				return;
			}
		}
			break;
		case 120:
		{
			Actor actor;
			// Only type 6 actors accept the value; other ids are ignored.
			if ((actor = Actor.find(b)) != null && actor.type == 6) {
				actor.data[10] = c;
				return;
			}
		}
			break;
		case 121: // set the main cop
		{
			// Hands control to cop car b. If c is also a cop car, it becomes the focus entity and
			// its record index is looked up; player points to c only until it is replaced by b
			// below. If c is not a cop car, focusId's actor is checked instead.
			Actor mainCopCar = Actor.find(b);
			Actor.clearTargets();
			if (mainCopCar != null && mainCopCar.type == 5) {
				Actor target;
				if ((target = Actor.find(c)) != null && target.type == 5) {
					focusEntityId = c;
					mainCopRecord = Actor.findIndex((player = Actor.find(c)).data[5] % 1000);
				} else {
					target = Actor.find(focusId);
				}
				if (target != null && target.type == 5 && target.isEngaged()) {
					playSoundEffect(1, 39, false, true);
				}
				isGpsPursuit = true;
				gpsSwitchStep = 0;
				portraitTimer = 0;
				portraitY = 0;
				// focusId and camAnchorSprite capture the previous focus entity and record before
				// both are updated for car b.
				focusId = focusEntityId;
				camAnchorSprite = mainCopRecord;
				mainCopLabel = GameCanvas.getString(mainCopCar.data[5] % 1000);
				// setState(8) runs while player and focusEntityId still refer to the earlier car;
				// they switch to b right after.
				setState(8);
				focusEntityId = mainCopCar.id;
				player = mainCopCar;
				camY = 100;
				mainCopRecord = Actor.findIndex(player.data[5] % 1000);
				System.out.println(" >>> ----------- EVENT.SET_MAIN_COP, " + mainCopRecord + ", " + mainCopLabel);
				return;
			}
		}
			break;
		case 122: // loading hint text
		{
			// Uses the same 603 + b mod 1000 string numbering as dialogs, wrapped to 185 pixels.
			hintTextSet = true;
			loadingHint = sprites[1].wrapText(GameCanvas.getString(603 + b % 1000), 185);
			System.out.println("Loading Hint Text - " + loadingHint);
		}
			return;
		case 123: // create a prompt menu with c items
		{
			// Allocates c empty [text id, value] rows, with a System.gc request between dropping
			// the old array and allocating the new one. A b of 0 gives a prompt without a title or
			// portrait; otherwise d names the actor whose portrait is drawn at 215,217 with
			// transform 2.
			choiceIndex = 0;
			dialogChoices = null;
			System.gc();
			dialogChoices = new int[c][];
			for (int k = 0; k < c; k++) {
				dialogChoices[k] = new int[2];
			}
			if (b == 0) {
				menuTitle = null;
				promptTarget = null;
				promptSprite = null;
			} else {
				menuTitle = GameCanvas.getString(603 + b % 1000);
				promptTarget = Actor.find(d);
				if (promptTarget.type == 2) {
					promptSprite = new Animation(Actor.portraitsA[promptTarget.subtype], 215, 217);
				} else {
					promptSprite = new Animation(Actor.portraitsB[promptTarget.subtype], 215, 217);
				}
				if (e == -1) {
					promptSprite.setAnimation(promptTarget.mode, -1);
				} else {
					promptSprite.setAnimation(e, -1);
				}
				promptSprite.setTransform(2);
			}
			choiceCount = 0;
		}
			return;
		case 124: // add a prompt menu item
		{
			try {
				// Each item stores its text id (603 + b mod 1000) and the value c. An item beyond
				// the count reserved by command 123 throws inside the try; choiceCount does not
				// advance, so the extra item is dropped and only logged.
				dialogChoices[choiceCount][0] = 603 + b % 1000;
				dialogChoices[choiceCount][1] = c;
				choiceCount++;
				System.out.println(">> --- GAME_PROMPT_SET: " + b + ", " + c);
			} catch (Exception exception) {
				System.out.println("Prompt Menu Item Index " + choiceCount + " overflow");
			}
		}
			return;
		case 125:
		{
			setState(6);
		}
			return;
		case 126: // create an object menu with b items
		{
			menuOptions = null;
			menuState = 0;
			System.gc();
			// Allocates b rows of three. Command 127 fills them, and an overflow there is caught
			// and logged in the same way as for prompt items.
			menuOptions = new int[b][];
			for (int k = 0; k < b; k++) {
				menuOptions[k] = new int[3];
			}
			objectMenuCount = 0;
		}
			return;
		case 127: // add an object menu item
		{
			System.out.println(">> --- OBJ_MENU_SET_ITEM: " + b + ", " + c + ", " + d);
			try {
				menuOptions[objectMenuCount][0] = b % 1000;
				menuOptions[objectMenuCount][1] = c;
				menuOptions[objectMenuCount][2] = d;
				objectMenuCount++;
			} catch (Exception exception) {
				System.out.println("Object Menu Item Index " + objectMenuCount + " overflow");
			}
		}
			return;
		case 128:
		{
			// Enters state 7 unless Actor.stateCode is -20.
			if (Actor.stateCode != -20) {
				setState(7);
				return;
			}
		}
			break;
		case 129:
		case 133: // move an actor to another object; 133 moves without counting a GPS move
		{
			// findPath must succeed before anything changes. For cop cars (type 5) and type 6
			// actors, command 129 sets data[1] to 7 and counts the move in gold, which command 130
			// requires before entering state 9. Command 133 starts the move without counting it.
			// Other types get only the path.
			System.out.println("Move set " + b + " " + c);
			Actor actor = Actor.find(b);
			Actor actor2 = Actor.find(c);
			if (actor != null && actor2 != null) {
				System.out.println("Set up a move to");
				if (findPath(actor, actor2.fixedX, actor2.fixedY)) {
					if (actor.type == 5) {
						if (a == 133) {
							actor.setAction(1, false);
							actor.data[7] = 25600;
							return;
						}
						actor.data[1] = 7;
						actor.data[7] = 25600;
						gold++;
						return;
					}
					if (actor.type == 6) {
						if (a == 133) {
							actor.data[1] = 1;
							actor.data[12] = 0;
							return;
						}
						actor.data[1] = 7;
						actor.data[12] = 0;
						gold++;
						return;
					}
					break;
				}
				System.out.println("Cinematic: Move-To -> PathFinding failed");
				return;
			}
		}
			break;
		case 130:
		{
			// gold counts the moves queued by command 129; with none queued this command does
			// nothing.
			if (gold > 0) {
				gpsState = 0;
				System.out.println("Set to GPS_CHAR_MOVE");
				setState(9);
				return;
			}
		}
			break;
		case 131:
		{
			defeatScore = b;
			drawY = c;
			// d and f fall back to b when zero or negative; for example, b 5, d 0 and f 7 give
			// targets 5 and 7.
			gpsTargetA = d > 0 ? d : b;
			gpsParam = e;
			gpsTargetB = f > 0 ? f : b;
			// The snapshot is captured before state 14 is entered.
			captureSnapshot();
			setState(14);
		}
			return;
		case 132:
		{
			Actor actor;
			if ((actor = Actor.find(b)) != null) {
				actor.data[13] = c;
				actor.linkedActor = null;
				return;
			}
		}
			break;
		case 134:
		{
			cordonParam = b;
			// State 10 is entered only while the flag cordonParam is clear for comboLevel, the
			// zone index command 114 derives from the mission.
			if (!isFlagSet(comboLevel, cordonParam)) {
				setState(10);
				return;
			}
		}
			break;
		case 135:
		{
			setState(11);
		}
			return;
		case 136:
			return;
		case 137:
			return;
		case 138: // write a temp value
		{
			// Same source encoding as command 112, but written to tempValues[d]. Every value
			// passes through a byte cast, so 200 is stored as -56 even though the array holds
			// ints.
			if (b < 2) {
				System.out.println("Set false/true TEMP Value  = " + b);
				tempValues[d] = (byte) b;
				return;
			}
			if (b == 2) {
				System.out.println("Set variable TEMP" + d + "Value  = " + c);
				tempValues[d] = (byte) c;
				return;
			}
			if (b == 3) {
				if (condResult) {
					System.out.println("Set Current Result TEMP Value  = true");
					tempValues[d] = 1;
					return;
				}
				System.out.println("Set Current Result TEMP Value  = false");
				tempValues[d] = 0;
				return;
			}
			if (b == 4) {
				System.out.println("Set TEMP data TEMP Value = " + saveData[c]);
				tempValues[d] = (byte) saveData[c];
				return;
			}
			if (b == 5) {
				System.out.println("Set TEMP data temp value = " + tempValues[c]);
				tempValues[d] = (byte) tempValues[c];
				return;
			}
		}
			break;
		case 139:
		{
			Actor actor;
			if ((actor = Actor.find(b)).type == 4) {
				actor.data[14] = c;
				return;
			}
		}
			break;
		case 140:
			return;
		case 141:
		{
			setState(12);
		}
			return;
		case 142:
		{
			Actor actor = Actor.find(b);
			// Links actor b to c, then resets data[3] from data[8] for types 5 and 6, or from
			// data[4] for types 7 and 14.
			actor.linkTo(Actor.find(c));
			if (actor.type == 5) {
				actor.data[3] = actor.data[8];
				return;
			}
			if (actor.type == 6) {
				actor.data[3] = actor.data[8];
				return;
			}
			if (actor.type == 7) {
				actor.data[3] = actor.data[4];
				return;
			}
			if (actor.type == 14) {
				actor.data[3] = actor.data[4];
				return;
			}
		}
			break;
		case 143: // basketball mini game
		{
			basketParamA = d;
			basketParamB = e;
			basketBall = Actor.find(focusEntityId);
			basketPlayerA = Actor.find(b);
			basketPlayerB = Actor.find(c);
			basketScoreA = 0;
			basketScoreB = 0;
			// Scores start at 0, and the ball sway starts at -10 and changes by 1.
			ballSway = -10;
			ballSwaySpeed = 1;
			System.out.println(">> --- Start Basketball Mini Game ---, " + basketParamA + ", " + basketParamB);
			setState(15);
		}
			return;
		case 145:
		{
			System.out.println(">> --- Start QTE ---");
			startQte(b, c, d, e);
		}
			return;
		case 146:
		{
			if (b == 98 && c == 0) {
				System.out.println(">> --- Wait QTE (param2 == 98 && param3 == 0)---");
			}
			tryEndQte(b, c);
		}
			return;
		case 147:
		{
			System.out.println(">> --- End QTE ---");
			endQte(b, c);
		}
			return;
		case 148: // put a sub objective in the first free slot
		{
			System.out.println(">> --- Set Sub Objective ---, id = " + b);
			int k;
			for (k = 0; k < entities.length; k++)
				if (entities[k] == null)
					break;
			entities[k] = Actor.find(b);
			entityIcons[k] = new Animation(sprites[4], 0, 0);
			entityIcons[k].setAnimation(25, -1);
			if (entities[k] == null)
				throw new RuntimeException("SET_SUB_OBJECTIVE: Null!");
		}
			break;
		case 149:
		{
			System.out.println(">> --- Remove Sub Objective ---, id = " + b);
			Actor b2;
			if ((b2 = Actor.find(b)) == null) {
				System.out.println("REMOVE_SUB_OBJECTIVE: Null!");
				return;
			}
			boolean flag = false;
			for (int k = 0; k < entities.length; k++)
				if (entities[k] != null && entities[k].id == b2.id) {
					entities[k] = null;
					entityIcons[k] = null;
					flag = true;
					break;
				}
			if (!flag) {
				System.out.println("REMOVE_SUB_OBJECTIVE: Invalid id!");
				return;
			}
		}
			break;
		case 150:
		{
			System.out.println(">> --- SET_CAMERA_SHAKE ---");
			cameraShakeAmount = b;
			if (b < 0) {
				cameraShakeAmount = 0;
			}
			cameraShakeTime = c;
		}
			return;
		case 151:
		{
			Actor actor;
			if ((actor = Actor.find(b)) != null && actor.type == 6) {
				actor.data[6] = c;
				return;
			}
		}
			break;
		case 152:
		{
			System.out.println(">> --- ADD_SCORE ---");
		}
			return;
		case 153:
		{
			System.out.println(">> --- SET_NEWS_TITLE ---");
			hintIndex = b % 1000;
		}
			return;
		case 154:
		{
			System.out.println(">> --- INSERT_OBJECTIVE ---");
			addMission2(b, c);
		}
			return;
		case 155:
		{
			System.out.println(">> --- ENABLE_OBJECTIVE ---");
			enableMission2(b);
		}
			return;
		case 156:
		{
			System.out.println(">> --- SET_OBJECTIVE_COMPLETED ---");
			setMissionCompleted2(b);
		}
			return;
		case 157:
		{
			System.out.println(">> --- FADE_OUT ---");
			startFadeIn(b, c);
		}
			return;
		case 158:
		{
			System.out.println(">> --- FADE_IN ---");
			startFadeOut(b, c);
		}
			return;
		case 159:
		{
			System.out.println(">> --- ADD_WEAPON ---");
			addWeapon2(b, c, d);
		}
			return;
		case 160:
		{
			System.out.println(">> --- REMOVE_WEAPON ---");
			removeWeapon2(b);
		}
			return;
		case 161:
		{
			System.out.println(">> --- ADD_OBJECT ---");
			addObject2(b, c, d);
		}
			return;
		case 162:
		{
			System.out.println(">> --- REMOVE_OBJECT ---");
			removeObject(b);
		}
			return;
		case 163: // baseball mini game; e / 1000 picks the ball speed
		{
			System.out.println(">> --- BASEBALL_MINIGAME ---");
			baseballWinScript = d;
			// e packs two values: e % 1000 is the lose script and e / 1000 the speed index,
			// clamped to the table. For example, e 2015 gives script 15 and index 2; with a
			// two-entry table the index becomes 1.
			baseballLoseScript = e % 1000;
			int speedIndex = e / 1000;
			if (speedIndex < 0) {
				speedIndex = 0;
			} else if (speedIndex > baseballSpeeds.length - 1) {
				speedIndex = baseballSpeeds.length - 1;
			}
			ballSteps = baseballSpeeds[speedIndex];
			// The bat is the current focus entity. The batter and catcher come from b and c.
			baseballBat = Actor.find(focusEntityId);
			baseballBatter = Actor.find(b);
			baseballCatcher = Actor.find(c);
			baseballBat.sprite.setAnimation(266, -1);
			baseballBatter.sprite.setAnimation(8, -1);
			baseballCatcher.sprite.setAnimation(5, -1);
			baseballSpeed = GameCanvas.random(10, 20);
			baseballHits = 0;
			baseballMisses = 0;
			setState(17);
		}
			return;
		case 164: // rescue mini game
		{
			if (gameState == 2) {
				endCinematicSequence();
				endMiniGame();
			}
			System.out.println(">> --- START_RESCUE ---");
			// A positive b makes that actor follow. c and d go into defeatScore and drawY, as in
			// command 131.
			if (b > 0) {
				currentTutorial = Actor.find(b);
				currentTutorial.setFollowing(1, true);
			}
			defeatScore = c;
			drawY = d;
			exitMode = gameState;
			setState(20);
		}
			return;
		case 165:
		{
			System.out.println(">> --- START_PICKING ---");
			startPicking(b, c);
		}
			return;
		case 166:
		{
			System.out.println(">> --- PICK_ONE ---");
			updatePicking();
		}
			return;
		case 167: // play one of the given background cinematics at random
		{
			System.out.println(">> --- START_RANDOM_CINEMATIC ---");
			// Entries of zero or less are skipped by drawing again, so only positive ids are
			// played; for example, with c and e zero, only b or d can start.
			int[] cinematics = { b, c, d, e };
			int pick;
			do {
				pick = GameCanvas.random(0, 3);
			} while (cinematics[pick] <= 0);
			startBackgroundCinematic(cinematics[pick], false);
		}
			return;
		case 168:
		{
			System.out.println(">> --- TAKE GUN ---");
			toggleBlink();
		}
			return;
		case 169:
		{
			System.out.println(">> --- INIT PROGRESS BAR ---");
			initProgressBar2(b, c, d, e, f);
		}
			return;
		case 170:
		{
			System.out.println(">> --- START PROGRESS BAR ---");
			startMainProgressBar(b, c, d);
		}
			return;
		case 171:
		{
			System.out.println(">> --- END PROGRESS BAR ---");
			endProgressBar2(b, c, d);
		}
			return;
		case 172:
		{
			if (gameState == 2) {
				endCinematicSequence();
				endMiniGame();
			}
			System.out.println(">> --- START CORDON ---");
			setState(21);
		}
			return;
		case 173: // shift the player car and the moving objects by b * 16 pixels
		{
			Actor actor;
			// Recycling is cancelled when object c is a type 16 mobile while noHostileMobiles
			// holds, or a type 15 enemy car with data[13] of -100 or less while no hostile mobiles
			// remain and the countdown has expired. A c of 0 skips these checks.
			if ((actor = Actor.find(c)) != null && c != 0) {
				if (actor.type == 16 && noHostileMobiles()) {
					System.out.println("CANCEL RECYCLE with NPC mobiles: " + GameCanvas.formatId(actor.fixedY));
					return;
				}
				if (actor.type == 15) {
					System.out.println("CANCEL RECYCLE with Enemy Car, hurt count: " + actor.data[13]);
					if (actor.data[13] <= -100 && noHostileMobiles() && isCountdownExpired()) {
						System.out.println("CANCEL RECYCLE with Enemy Car: " + GameCanvas.formatId(actor.fixedY));
						return;
					}
				}
			}
			// b counts 16-pixel rows. The shift is applied in pixels to data[18] and in fixed
			// point to positions; for example, b -30 moves by -480 pixels, which is -122880 in
			// fixed point.
			int distanceY = b << 4;
			playerCar.fixedY += distanceY << 8;
			for (Actor other = Actor.head; other != null; other = other.next) {
				// Moved actors are running mobiles not in data[15] state 6, enemy cars that are
				// not disabled and not in data[2] state 4, and way points already started (data[0]
				// 10).
				if (other.type == 16 && other.data[2] != 0 && other.data[15] != 6) {
					other.fixedY += distanceY << 8;
				}
				if (other.type == 15 && other.data[2] != 4 && !other.disabled) {
					System.out.println("recycle enemy car!!");
					other.fixedY += distanceY << 8;
				}
				if (other.type == 4) {
					if (other.data[0] == 10) {
						System.out.println("recycle way point!!");
						other.fixedY += distanceY << 8;
					}
					// data[18] holds a pixel y, as command 178 keeps it, so it shifts without
					// fixed-point scaling, and 0 stays 0.
					if (other.data[6] == 178 && other.data[18] != 0) {
						other.data[18] += distanceY;
					}
				}
			}
			// The camera is updated after all positions have moved.
			updateCamera();
		}
			return;
		case 174: // start the waiting mobiles and way points at or below the given object
		{
			System.out.println(">> --- NPC_MOBILES_START_MOVE ---");
			Actor actor = Actor.find(b);
			for (Actor other = Actor.head; other != null; other = other.next) {
				// Only objects whose fixed y is at or beyond the reference object's are started.
				// Waiting mobiles go from data[2] 0 to 1, and way points go from data[0] 9 to 10,
				// the value command 173 recycles.
				if (other.type == 16 && other.data[2] == 0 && other.fixedY >= actor.fixedY) {
					System.out.println("Set NPC Mobiles Start Move: " + other.id);
					other.data[2] = 1;
				}
				if (other.type == 4 && other.data[0] == 9 && other.fixedY >= actor.fixedY) {
					System.out.println("Set WAY_POINT Start Move: " + other.id);
					other.data[0] = 10;
				}
			}
		}
			break;
		case 175:
		{
			Actor actor;
			System.out.println(">> --- SET TO NEXT CORDON OBJECT ---");
			if ((actor = Actor.find(b)) == null) {
				throw new RuntimeException("SET_TO_NEXT_CORDON_OBJECT: Null!");
			}
			// If the object cannot advance, cinematic c is started through command 100 as a
			// regular cinematic.
			actor.activate();
			player.mode = 292;
			player.setAction(0, true);
			if (!actor.advance(1, false)) {
				exec(100, 0, c, -1, -1, -1, -1, -1, -1);
				return;
			}
		}
			break;
		case 176:
		{
			System.out.println(">> --- BREAK CORDON OBJECT ---");
			Actor.breakCordonObject(b);
		}
			return;
		case 177:
			return;
		case 178: // spawn a mobile ahead of the player car at random intervals
		{
			Actor actor = Actor.find(d);
			// Nothing happens until playerCar.data[1] reaches 3072. data[15] accumulates frame
			// time over a period of c; at each wrap, a random delay between 1 and c/4 is stored in
			// data[17]. One mobile spawns once data[15] passes that delay, and only while fewer
			// than 4 spawned mobiles are near the player car.
			if (playerCar.data[1] < 3072) {
				return;
			}
			actor.data[15] += GameCanvas.frameTime;
			if (actor.data[15] >= c) {
				actor.data[15] = 0;
				actor.data[17] = GameCanvas.random(1, c / 4);
			}
			if (actor.data[17] > 0 && actor.data[15] > actor.data[17] && countNearbyMobiles() < 4) {
				actor.data[17] = 0;
				// The spawn y is 480 pixels above the player car. If the previous spawn in
				// data[18] is closer than 120 pixels, it moves another 120 up; for example, last
				// 1000 and new 950 give a distance of 50, so the spawn goes to 830.
				int posY = (playerCar.fixedY >> 8) - 480;
				new StringBuffer().append(actor.id).append(", ").append("posY: ").append(posY);
				new StringBuffer().append(actor.id).append(", ").append("LAST_POZ_LAST_POZ_YLAST_POZ_Y: ").append(actor.data[18]);
				if (actor.data[18] != 0) {
					new StringBuffer().append(actor.id).append(", ").append("distance: ").append(actor.data[18] - posY);
					if (actor.data[18] - posY < 120) {
						posY -= 120;
						new StringBuffer().append(actor.id).append(", ").append("distance changed: ").append(actor.data[18] - posY);
					}
				}
				actor.data[18] = posY;
				// Spawned mobiles get id -5, the id countNearbyMobiles counts. A b of 0 gives 0 as
				// the last creation value and any other b gives 1. They start moving at once, like
				// mobiles started by command 174.
				Actor spawned = Actor.create(new int[] { 16, -5, actor.data[16], posY, 4, Actor.nextRandom(), 0, 0, 0, b == 0 ? 0 : 1, 0 });
				spawned.spawn();
				spawned.data[2] = 1;
				return;
			}
		}
			break;
		case 179: // prepare the interrogation mini game
		{
			System.out.println(">> --- INTERROGATION MINIGAME INIT ---");
			// Four portraits are placed 53 pixels apart from x 45 at y 173, with the first one
			// using animation 337. Rows 0 and 2 take b..e and f..i; command 181 fills row 1.
			for (int k = 0; k < 4; k++) {
				interrogationSprites[k] = new Animation(Actor.portraitsB[0], 45 + k * 53, 173);
				interrogationSprites[k].setAnimation(k == 0 ? 337 : 334, -1);
			}
			dialogChoices = new int[3][4];
			dialogChoices[0][0] = b;
			dialogChoices[0][1] = c;
			dialogChoices[0][2] = d;
			dialogChoices[0][3] = e;
			dialogChoices[2][0] = f;
			dialogChoices[2][1] = g;
			dialogChoices[2][2] = h;
			dialogChoices[2][3] = i;
		}
			return;
		case 180:
		{
			System.out.println(">> --- CHECK_POINT ---");
			// Stores fixed-point positions of the player car and the cop car.
			checkpointX = playerCar.fixedX;
			checkpointY = playerCar.fixedY;
			checkpointCamX = copCar.fixedX;
			checkpointCamY = copCar.fixedY;
		}
			return;
		case 181:
		{
			System.out.println(">> --- INTERROGATION MINIGAME START ---");
			// Row 1 holds the question text ids modulo 1000. The first question opens through
			// command 111 with speaker row0[0], animation 337 and scroll 30, and then state 18
			// runs the game.
			dialogChoices[1][0] = b % 1000;
			dialogChoices[1][1] = c % 1000;
			dialogChoices[1][2] = d % 1000;
			dialogChoices[1][3] = e % 1000;
			interrogationIndex = 0;
			exec(111, dialogChoices[1][interrogationIndex], 0, dialogChoices[0][interrogationIndex], 337, 30, -1, -1, -1);
			setState(18);
		}
			return;
		case 182: // show an effect message in the first free slot
		{
			// Zero timing values default to 5000 and 120. When every slot is taken, the message is
			// dropped.
			if (c == 0) {
				c = 5000;
			}
			if (d == 0) {
				d = 120;
			}
			for (int k = 0; k < effectX.length; k++) {
				if (effectX[k] <= 0) {
					effectX[k] = b;
					effectY[k] = d;
					effectTimers[k] = c;
					return;
				}
			}
		}
			break;
		case 184:
		{
			restartLevel();
		}
			return;
		case 188:
		{
			System.out.println(">> --- CHECK_HITTING_COUNT ---    " + hitCount);
			// The mission objective b is completed only when hitCount has dropped to 0 or below.
			if (hitCount <= 0) {
				setMissionCompleted2(b);
				return;
			}
		}
			break;
		case 189:
		{
			cameraLocked = !cameraLocked;
			System.out.println(">> --- Set SKIP Cinematic: " + (cameraLocked ? "Enable" : "Disable") + " ---");
		}
			return;
		case 190:
		{
			System.out.println(">> --- BEGIN_BULLET_TIME ---");
			// Bullet time is refused while playerCar.data[2] is 3. Command 191 reverses the fade
			// only if bullet time is active.
			if (playerCar.data[2] != 3) {
				isBulletTimeActive = true;
				startFadeIn(3, 15);
				return;
			}
		}
			break;
		case 191:
		{
			System.out.println(">> --- END_BULLET_TIME ---");
			if (isBulletTimeActive) {
				isBulletTimeActive = false;
				startFadeOut(3, 15);
			}
		}
			System.out.println("initFadeIn(FADE_TYPE_BULLET_TIME, IBulletTime.FADE_FRAMES);");
			return;
		case 192:
		{
			System.out.println(">> --- SWITCH_COP_CAR ---");
			Actor.lockedTarget = null;
			// Toggles playerCar.data[2] between 10 and 0 and rebuilds the progress bars for each
			// side.
			if (playerCar.data[2] == 10) {
				playerCar.data[2] = 0;
				if (copCar.data[2] == 9) {
					copCar.setAiState(3);
				}
				initProgressBar2(4, 100, 100, 0, 0);
				setBarLayout(1, 4, 0, 0);
				copCarAlt.data[0] = 1;
				return;
			}
			playerCar.data[2] = 10;
			Actor.resetState();
			Actor.chaseLimit = 61440;
			initProgressBar2(5, 1500, 1500, 0, Actor.pursuitValue);
			setBarLayout(0, 5, 40, 10);
			initProgressBar2(4, 100, 100, 0, 0);
			Actor.spawnX = 40;
			Actor.spawnY = 560;
			copCarAlt.data[0] = 0;
			copCar.data[0] = 0;
		}
			return;
		case 195:
		{
			System.out.println(">> --- SEARCHLIGHT_FIND_ENEMY_CAR ---");
			bonusCount = 0;
		}
			return;
		case 196:
		{
			System.out.println(">> --- SET_PFX_EFFECT ---, type = " + b + ", time = " + c);
			setMode(b, c, d);
		}
			return;
		case 197:
		{
			System.out.println(">> --- SET_FOLLOWER ---, follower = " + b);
			Actor actor;
			if ((actor = Actor.find(b)) != null && actor.type == 14) {
				actor.setFollowing(1, true);
				return;
			}
		}
			break;
		case 198:
		{
			System.out.println(">> --- CALL_ALL_FOLLOWER ---");
			Actor.callAllFollowers();
		}
			return;
		case 199:
		{
			System.out.println(">> --- START TRACE ---");
			defeatScore = b;
			drawY = -1;
		}
			return;
		case 201:
		{
			System.out.println(">> --- DECIPHER_MINIGAME START ---");
			baseballWinScript = b;
			baseballLoseScript = c;
			ballSteps = d * 1000;
			setState(19);
		}
			return;
		case 202:
		{
			System.out.println(">> --- TUTORIAL_ACTION ---, type = " + b + ", srcObj = " + c + ", destObj = " + d + ", param = " + e + ", text =" + f);
			setAction(b, c, d, e, f);
		}
			return;
		case 203:
		{
			System.out.println(">> --- CHECK_HP_FULL ---, fullCine = " + b);
			// Starts cinematic b only when hpLevel is 3 or more.
			if (b > 0 && hpLevel >= 3) {
				startCinematic(b);
				return;
			}
		}
			break;
		case 204: // start the cinematic once no burning object is left
		{
			System.out.println(">> --- CHECK_FIRE_ALL_EXTINGUISH ---, extinguishCine = " + b);
			if (b > 0) {
				int iExtinguished = -1;
				for (Actor other = Actor.head; other != null; other = other.next) {
					// A type 2 object of subtype 39 in mode 1 to 3 blocks the cinematic; it starts
					// only when the scan finds none.
					if (other.type == 2 && other.subtype == 39 && other.mode >= 1 && other.mode <= 3) {
						iExtinguished = other.id;
						break;
					}
				}
				System.out.println("iExtinguished = " + iExtinguished);
				if (iExtinguished == -1) {
					startCinematic(b);
					return;
				}
			}
		}
			break;
		case 205: // start the cinematic once every survivor has left the map
		{
			System.out.println(">> --- CHECK_ALL_SURVIVOR_ESCAPE ---, escapeCine = " + b);
			if (b > 0) {
				int iEscaped = -1;
				for (Actor other = Actor.head; other != null; other = other.next) {
					// A type 14 actor counts as gone only when both its pixel x and pixel y are
					// -50 or less; any other position blocks the cinematic.
					if (other.type == 14 && (other.fixedX >> 8 > -50 || other.fixedY >> 8 > -50)) {
						iEscaped = other.id;
						break;
					}
				}
				System.out.println("iEscaped = " + iEscaped);
				if (iEscaped == -1) {
					startCinematic(b);
					return;
				}
			}
		}
			break;
		case 206:
		{
			System.out.println(">> --- HINT CHECK_POINT ---, lose: " + b);
			// The banner timer is set even when b is 0. A positive b also records actorHp[0] and
			// the cinematic to replay for command 207.
			bannerTimer = 24;
			if (b > 0) {
				defeatScore = actorHp[0];
				drawY = b;
				return;
			}
		}
			break;
		case 207:
		{
			System.out.println(">> --- RELOAD CHECK_POINT ---, lose: " + drawY);
			// Health is restored only when a value was recorded (defeatScore of 0 or more).
			if (actorHp != null && defeatScore >= 0) {
				actorHp[0] = defeatScore;
			}
			if (drawY > 0) {
				startCinematic(drawY);
				return;
			}
		}
			break;
		default:
			break;
		}
	}

	private static void endMiniGame() {
		// The camera receives state 23 in both branches. A pending cinematic kind is entered
		// before the pending flag is cleared, and kind 14 also sets aimStage to 19. Otherwise
		// every actor is reactivated and play returns to state 0.
		camera.applyState(23, -1);
		if (cinematicPending) {
			setState(cinematicKind);
			cinematicPending = false;
			isStageSwitched = true;
			if (cinematicKind == 14) {
				aimStage = 19;
				return;
			}
		} else {
			Actor.setAllActive(true);
			setState(0);
		}
	}

	/**
	 * An unknown id is ignored. Only mode and time reach the actor.
	 */
	static void setObjectState(int q, int mode, int time, int timeMod) {
		Actor actor;
		if ((actor = Actor.find(q)) != null)
			actor.applyState(mode, time);
	}

	private static boolean noHostileMobiles() {
		// Returns false as soon as a type 16 mobile of subtype 31 or 35 is found in data[2] state
		// 1, 3 or 9 and data[15] state 0, 4, 7, 8 or 9; returns true when none exists.
		for (Actor other = Actor.head; other != null; other = other.next)
			if (other.type == 16 && (other.subtype == 31 || other.subtype == 35) && (other.data[2] == 1 || other.data[2] == 3 || other.data[2] == 9)
					&& (other.data[15] == 0 || other.data[15] == 4 || other.data[15] == 7 || other.data[15] == 8 || other.data[15] == 9)) {
				return false;
			}
		return true;
	}

	private static int countNearbyMobiles() {
		int count = 0;
		for (Actor other = Actor.head; other != null; other = other.next)
			if (other.type == 16 && other.id == -5 && other.y > playerCar.y - 640 && other.y < playerCar.y + 320) {
				count++;
			}
		return count;
	}

	private static void triggerObjectEvent(Actor actor) {
		// Subtype 25 objects play sound 32 in mode 0 and 30 in mode 1. Subtype 39 objects trigger
		// unless in mode 4. Subtype 0 of types 5 to 7 play 28 for modes 113 to 120 and 19 for
		// modes 121 to 128.
		switch (actor.type) {
		case 2:
			if (actor.subtype == 25) {
				if (actor.mode == 0) {
					playSoundEffect(1, 32, false, true);
					return;
				}
				if (actor.mode == 1) {
					playSoundEffect(1, 30, false, true);
					return;
				}
				break;
			}
			if (actor.subtype == 39 && actor.mode != 4) {
				actor.trigger();
			}
			break;
		case 5:
		case 6:
		case 7:
			if (actor.subtype == 0) {
				if (actor.mode >= 113 && actor.mode <= 120) {
					playSoundEffect(1, 28, false, true);
					return;
				}
				if (actor.mode >= 121 && actor.mode <= 128) {
					playSoundEffect(1, 19, false, true);
					return;
				}
			}
			break;
		default:
			break;
		}
	}

	private static boolean isPatrolReached() {
		// True only when slot 1 is type 4 and its health equals its maximum.
		if (actorType[1] == 4 && actorHp[1] == actorMaxHp[1]) {
			return true;
		}
		return false;
	}

	private static boolean isCounterZero() {
		// True only before any same-mission restart has been counted by command 114.
		if (restartCount == 0) {
			return true;
		}
		return false;
	}
}
