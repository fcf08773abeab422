/*
 * Static state drives several overlay mini-games and HUD elements: a recoloured mask sprite
 * blitted with per-pixel alpha, a flash/vibrate mode, a rain-line pixel buffer, a counted picking
 * sequence, two progress bars, a four-way interrogation carousel and a digit-entry decipher game.
 * Each mini-game keeps its state in static fields and usually ends by calling executeCommand(100,
 * 0, scriptId, ...), often after setState(afterCinematic). initProgressBar must run before
 * startProgressBar2, which reads the stored hp and max, and startPicking must run before
 * updatePicking. The decipher game reuses the baseball* and ball* fields: ballYFixed is the digit
 * count, baseballMisses the phase, baseballHits the outcome, ballY a countdown, ballX the cursor
 * and ballSteps a time budget.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas
{
	private static String statusMessage;
	private static int[] stepOffsets = {0, 3, 6, 9, 12, 15, 18, 21, 24, 27};
	private static int[] oddFrames = {103, 105, 107, 109, 111, 113, 115, 117, 119, 121, 123, 125, 127, 129, 131, 133, 135, 137,
			139, 141, 143, 145, 147, 149, 151, 153, 155, 157, 159, 161};
	private static int[] digitOffsets = {0, 3, 4, 7, 9, 12, 14, 17, 19, 22};
	private static int[] digitOffsetsWide = {0, 3, 4, 8, 11, 14, 16, 19, 21, 24};
	public static boolean alertFlash;
	private static int baseballWinScript;
	private static int baseballLoseScript;
	private static int baseballSpeed;
	private static int baseballHits;
	private static int baseballMisses;
	private static int ballX;
	private static int ballY;
	private static int ballXFixed;
	private static int ballYFixed;
	private static int ballSteps;
	/**
	 * Built lazily by drawMaskedSprite. A null maskPixels means the cache is not built yet; once
	 * it is built, later calls only blit it.
	 */
	private static Image maskImage;
	private static int[] maskPixels;
	private static int flashMode;
	private static int flashTimer;
	private static int modeDuration;
	/**
	 * Row-major buffer (cinematicDepth + 1) wide and (counterL + 1) high, filled by initRain.
	 */
	static int[] rainPixels;
	static int cinematicDepth;
	static int counterL;
	/**
	 * Picking state: pickCount rises toward pickTarget, and script pickTrigger fires on reaching
	 * it.
	 */
	private static boolean pickingActive;
	private static int pickTarget;
	private static int pickCount;
	private static int pickTrigger;
	private static boolean blinkOn;
	/**
	 * Parallel per-bar arrays indexed by bar id: slot 1 holds type 4 bars and slot 0 every other
	 * type.
	 */
	private static int[] actorType;
	private static int[] actorMaxHp;
	private static int[] actorHp;
	private static int[] actorBonus1;
	private static int[] actorBonus2;
	private static boolean[] actorActive;
	private static int[] actorBehavior;
	private static int[] actorTimer;
	private static int[] actorDivisor;
	private static int[] actorAccum;
	private static int[] actorDamage;
	private static int[] actorPending;
	private static int[] actorAge;
	/**
	 * Percent multiplier indexed by saveData[5], applied to the step of behaviours 1 and 5.
	 */
	private static final int[] damagePercent = new int[]{100, 150, 200};
	private static int interrogationIndex;
	/**
	 * Decipher layout: entries 0 to ballYFixed-1 are target digits; the next ballYFixed entries
	 * are inputs, with -990 for empty, 0 to 9 for entered, digit+990 for confirmed and digit-880
	 * for wrong.
	 */
	private static int[] armorValues;
	public static Sprite[] sprites;
	public static int gameState;
	private static int afterCinematic;
	public static int animTick;
	public static int currentMission;
	public static Actor player;
	public static Actor playerCar;
	public static int hitCount;
	public static int missCount;
	public static int hitCountMax;
	public static int roundCount;
	private static byte[] saveData;
	private static int[][] dialogChoices;
	public static int scoreCount;
	private static boolean cinematicPending;
	private static boolean isStageSwitched;
	private static int cinematicKind;
	public static int staminaBar;
	private static Animation[] interrogationSprites;
	public static int ammoPercent;
	public static int spareValue;

	static void drawMaskedSprite(int x, int y, int alpha, int color)
	{
		// The cache is sized to frame 218 of sprites[4], and the frame must fit in the 104x104
		// image for getRGB to succeed.
		int sw = sprites[4].frameWidth(218);
		int sh = sprites[4].frameHeight(218);
		if (maskPixels == null)
		{
			maskPixels = new int[sw * sh];
			if (maskImage == null)
				maskImage = Image.createImage(104, 104);

			Graphics g = maskImage.getGraphics();
			sprites[4].paint(g, 218, sw >> 1, sh >> 1, 0, 0, 0);
			maskImage.getRGB(maskPixels, 0, sw, 0, 0, sw, sh);

			// First pass masks off the alpha byte and turns 65535 pixels into 16777215, whose
			// alpha byte is zero; the array is drawn back onto the image and read again before
			// recolouring.
			for (int i = 0; i < maskPixels.length; ++i)
				switch (maskPixels[i] & 16777215)
				{
					case 65535:
						maskPixels[i] = 16777215;
						break;

					default:
						break;
				}

			maskImage.getGraphics().drawRGB(maskPixels, 0, sw, 0, 0, sw, sh, true);
			maskImage.getRGB(maskPixels, 0, sw, 0, 0, sw, sh);

			// Second pass recolours: 65535 pixels take the caller's ARGB colour, 16711935 pixels
			// become zero-alpha 16777215, and every other pixel becomes the fixed value -16711936.
			for (int i = 0; i < maskPixels.length; ++i)
				switch (maskPixels[i] & 16777215)
				{
					case 65535:
					{
						int color1 = color;
						// Without playerCar each masked pixel gets the flat colour; with it, alpha
						// is shaded by distance from the centre.
						if (playerCar != null)
						{
							// Alpha fades out towards the edge of the ellipse around the sprite centre
							int xc = sw / 2;
							int yc = sh / 2;
							int iy = i / sw;
							int ix = i - iy * sw;
							int dx = ix > xc ? ix - xc : xc - ix;
							int dy = iy > yc ? iy - yc : yc - iy;
							// Scaling dx by yc/xc maps the ellipse to a circle of radius yc. With
							// sw = sh = 100 (xc = yc = 50, len = 25) and alpha 200: distance 0
							// gives 200, distance 25 gives 180, distance 50 gives 0.
							int dist = GameCanvas.isqrt(dx * dx * yc * yc / (xc * xc) + dy * dy);
							int oldAlpha = color >>> 24;
							int mAlpha = oldAlpha * 90 / 100;
							int len = yc * 50 / 100;
							int newAlpha;
							if (dist < len)
							{
								int fade = oldAlpha - mAlpha;
								newAlpha = fade - fade * dist / len + mAlpha;
							}
							else
								newAlpha = mAlpha - mAlpha * (dist - len) / (yc - len);

							// Only the alpha byte is replaced; the RGB bits of the colour are
							// kept.
							color1 = (color & 16777215) + (newAlpha << 24);
						}

						maskPixels[i] = color1;
						break;
					}

					case 16711935:
						maskPixels[i] = 16777215;
						break;

					default:
						maskPixels[i] = -16711936;
						break;
				}

			// Centred on (x, y). This call and the one below are the only draws, so colour and
			// playerCar only affect the first call after the cache is built.
			GameCanvas.backBuffer.drawRGB(maskPixels, 0, sw, x - (sw >> 1), y - (sh >> 1), sw, sh, true);
		}
		else
			GameCanvas.backBuffer.drawRGB(maskPixels, 0, sw, x - (sw >> 1), y - (sh >> 1), sw, sh, true);
	}

	/**
	 * Mode 0 stores timer and duration, uses 100 when k is zero or negative, and calls
	 * vibrate(300). Mode 1 stores both unchanged. Other modes only set flashMode and keep the
	 * previous timer values.
	 */
	static void setMode(int i, int j, int k)
	{
		flashMode = i;
		switch (i)
		{
			case 0:
				flashTimer = j;
				modeDuration = k;
				if (k <= 0)
					modeDuration = 100;

				vibrate(300);
				return;

			case 1:
				flashTimer = j;
				modeDuration = k;
				break;

			default:
				break;
		}
	}

	private static void initRain()
	{
		// Width and height are the absolute values of the cosTable results scaled by 50/256; for
		// example a table value of -128 gives -25, stored as 25.
		cinematicDepth = GameCanvas.cosTable(GameScreen.hitCountMax) * 50 / 256 < 0 ? -(GameCanvas.cosTable(GameScreen.hitCountMax) * 50 / 256) : GameCanvas.cosTable(GameScreen.hitCountMax) * 50 / 256;
		counterL = GameCanvas.cosTable(GameCanvas.canvasHeight - GameScreen.hitCountMax) * 50 / 256 < 0 ? -(GameCanvas.cosTable(GameCanvas.canvasHeight - GameScreen.hitCountMax) * 50 / 256) : GameCanvas.cosTable(GameCanvas.canvasHeight - GameScreen.hitCountMax) * 50 / 256;
		System.out.println(new StringBuffer().append("RainLineW = ").append(GameScreen.cinematicDepth).toString());
		System.out.println(new StringBuffer().append("RainLineH = ").append(GameScreen.counterL).toString());
		// The +1 on each side keeps line endpoints at cinematicDepth and counterL inside the
		// buffer.
		rainPixels = new int[(GameScreen.cinematicDepth + 1) * (GameScreen.counterL + 1)];
		for (int i = 0; i < rainPixels.length; ++i)
			rainPixels[i] = 16777215;

		// The sign of cosTable(hitCountMax) picks which diagonal the gradient line spans; the
		// stride passed is cinematicDepth + 1, matching the allocation.
		if (GameCanvas.cosTable(GameScreen.hitCountMax) <= 0)
			drawGradientLineToBuffer(rainPixels, GameScreen.cinematicDepth + 1, 0, 0, GameScreen.cinematicDepth, GameScreen.counterL, 16777215, 48, 240);
		else
			drawGradientLineToBuffer(rainPixels, GameScreen.cinematicDepth + 1, GameScreen.cinematicDepth, 0, 0, GameScreen.counterL, 16777215, 48, 240);
	}

	private static void startPicking(int totalNum, int scriptID)
	{
		// Restarting while active only logs; the fields are still overwritten and the count
		// restarts from 0.
		if (pickingActive)
			System.out.println("ERROR!!! Picking has already been started");

		pickingActive = true;
		pickTarget = totalNum;
		pickCount = 0;
		pickTrigger = scriptID;
	}

	private static void updatePicking()
	{
		if (!pickingActive)
		{
			System.out.println("ERROR!!! Picking has not been started");
			return;
		}

		playSoundEffect(1, 37, false, false);
		// With pickTarget 3 the third call fires the script; a target of 0 or less fires on the
		// first call. The flag is cleared before executeCommand, so the triggered script can start
		// a new picking without the error.
		if (++pickCount >= pickTarget)
		{
			pickingActive = false;
			executeCommand(100, 0, pickTrigger, -1, -1, -1, -1, -1, -1);
		}
	}

	private static void applySpriteLayers(Sprite sprite, int layer)
	{
		// Missions 12, 19 and 25 leave the sprite's cells untouched.
		if (GameScreen.currentMission == 12 || GameScreen.currentMission == 19 || GameScreen.currentMission == 25)
			return;

		// For layers 3 and 4, every set bit i of the layer mask gets setCell(i, j, j, -1) for all
		// cells; no commit() follows on this path.
		if (layer == 3 || layer == 4)
			for (int i = 0; (Actor.layerMasks[layer] >> i) != 0; ++i)
			{
				if (((Actor.layerMasks[layer] >> i) & 1) == 0)
					continue;

				for (int j = 0; j < sprite.cellCount; ++j)
					sprite.setCell(i, j, j, -1);
			}
		else
		{
			// Bit 1 marks a cell that is used directly; bit 2 marks a cell reached through a
			// layerCells table from a used cell.
			int[] works = new int[sprite.cellCount];
			for (int i = 0; i < sprite.cellIds.length; ++i)
			{
				int flags = sprite.cellFlags[i] & 255;
				if ((flags & 16) != 0)
					continue;

				// The index joins the low 8 id bits with flag bits 6 and 7 moved to bits 8 and 9;
				// id 5 with flags 64 gives 5 | 256 = 261. Entries with flag 16 are skipped.
				works[(sprite.cellIds[i] & 255) | (flags & 192) << 2] = 1;
			}

			for (int i = 0; i < sprite.layerCells.length; ++i)
				if (sprite.layerCells[i] != null)
					for (int j = 0; j < sprite.layerCells[i].length; ++j)
						if ((works[j] & 1) != 0)
							works[sprite.layerCells[i][j]] |= 2;

			// Only cells with bit 2 are reset, in every slot whose bit is set in
			// Actor.layerMasks[layer]; the changes are then committed.
			for (int i = 0; i < works.length; ++i)
				if ((works[i] & 2) != 0)
					for (int j = 0; (Actor.layerMasks[layer] >> j) != 0; ++j)
						if (((Actor.layerMasks[layer] >> j) & 1) != 0)
							sprite.setCell(j, i, i, -1);

			sprite.commit();
		}
	}

	private static void toggleBlink()
	{
		blinkOn = !blinkOn;
	}

	static boolean isBlinkOn()
	{
		return blinkOn;
	}

	private static void initProgressBar(int type, int maxRate, int curRate, int winScriptID, int loseScriptID)
	{
		System.out.println(new StringBuffer().append("initProgressBar(type = ").append(type).append(", max = ").append(maxRate).append(", current = ").append(curRate).append(", winCine = ").append(winScriptID).append(", loseCine = ").append(loseScriptID).append(")").toString());
		// Type 4 always uses slot 1. The bar starts inactive, but it is still drawn once maxRate
		// is positive.
		int id = type == 4 ? 1 : 0;
		actorType[id] = type;
		actorMaxHp[id] = maxRate;
		actorHp[id] = curRate;
		actorBonus1[id] = winScriptID;
		actorBonus2[id] = loseScriptID;
		actorActive[id] = false;
		actorAge[id] = 0;
	}

	private static void startMainProgressBar(int event, int time, int damage)
	{
		startProgressBar2(0, event, time, damage);
	}

	private static void startProgressBar2(int id, int event, int time, int damage)
	{
		System.out.println(new StringBuffer().append("startProgressBar(id = ").append(id).append(", increaseType = ").append(event).append(", timeInterval = ").append(time).append(", addition = ").append(damage).append("), current = ").append(actorHp[id]).toString());
		actorBehavior[id] = event;
		actorTimer[id] = time;
		actorDivisor[id] = 1;
		actorAccum[id] = 0;
		actorDamage[id] = damage;
		actorPending[id] = 0;
		actorActive[id] = true;
		// Behaviour 2 replaces the step with -hp and behaviour 3 with max-hp, overriding the
		// damage argument.
		if (actorBehavior[id] == 2)
			actorDamage[id] = -actorHp[id];
		else if (actorBehavior[id] == 3)
			actorDamage[id] = actorMaxHp[id] - actorHp[id];

		// With damage 10 and a percent of 150 the step becomes 15; the integer division truncates
		// toward zero.
		if (actorBehavior[id] == 1 || actorBehavior[id] == 5)
			actorDamage[id] = actorDamage[id] * damagePercent[saveData[5]] / 100;
	}

	private static void endProgressBar2(int condition, int val, int scriptID)
	{
		boolean event = false;
		// Conditions 0 to 4 compare bar 0's hp with val using >, >=, ==, <= and <; any other value
		// never triggers.
		if (((condition == 0 && actorHp[0] > val) || (condition == 1 && actorHp[0] >= val) || (condition == 2 && actorHp[0] == val) || (condition == 3 && actorHp[0] <= val) || (condition == 4 && actorHp[0] < val)))
			event = true;

		System.out.println(new StringBuffer().append("endProgressBar(compareType = ").append(condition).append(", compareValue = ").append(val).append(", triggerID = ").append(scriptID).append("), current = ").append(actorHp[0]).append(", result = ").append(event).toString());
		// Only a true result with a positive scriptID fires the script and stops the bar;
		// otherwise the bar keeps running.
		if (event && scriptID > 0)
		{
			executeCommand(100, 0, scriptID, -1, -1, -1, -1, -1, -1);
			actorActive[0] = false;
		}

	}

	static void setBarSpeed(int divisor)
	{
		// Only a type 2 bar 0 with behaviour 1 accepts a new divisor, clamped to at least 1;
		// startProgressBar2 resets it to 1.
		if (actorType[0] == 2 && actorBehavior[0] == 1)
		{
			actorDivisor[0] = divisor;
			if (actorDivisor[0] < 1)
				actorDivisor[0] = 1;

		}
	}

	private static void drawProgressBars()
	{
		if (GameScreen.gameState == 10)
			return;

		for (int i = 0; i < 2; ++i)
		{
			// Slot 1's type 4 bar is hidden while playerCar.stats[2] is 10. Behaviour 4 blinks for
			// ages under 18, showing only when age % 4 is 0 or 1.
			if ((actorActive[i] || actorMaxHp[i] > 0) && (i != 1 || actorType[i] != 4 || playerCar.stats[2] != 10) && (actorBehavior[i] != 4 || actorAge[i] >= 18 || actorAge[i] % 4 <= 1))
			{
				int x = i == 1 ? 15 : 215;
				// Hp maps to 0 to 63 pixels, and any positive hp shows at least 2; hp 30 of max
				// 100 gives 18.
				int rate = actorHp[i] * 63 / actorMaxHp[i];
				if (actorHp[i] > 0 && rate < 2)
					rate = 2;

				// After age 18, behaviour 4 slides bar 0 right by two pixels per age step; age 20
				// gives +4.
				if (actorBehavior[i] == 4 && actorAge[i] > 18 && i == 0)
					x += actorAge[i] - 18 << 1;

				sprites[9].paint(GameCanvas.backBuffer, 23, x, 80, 0, 0, 0);
				// The fill uses two clipped draws of frame 24 that together cover the rate rows
				// above y = 143; for rate 18 they cover rows 125 to 134 and 134 to 142.
				GameCanvas.setClipRect(x, 143 - rate, 8, (rate / 2) + 1);
				sprites[9].paint(GameCanvas.backBuffer, 24, x, 143 - rate, 0, 0, 0);
				GameCanvas.setClipRect(x, 143 - (rate / 2), 8, rate / 2);
				sprites[9].paint(GameCanvas.backBuffer, 24, x, 80, 0, 0, 0);
				// Restores the full-screen clip before the type icon is drawn.
				GameCanvas.setClipRect(0, 0, 240, 320);
				switch (actorType[i])
				{
					case 0:
						sprites[9].paint(GameCanvas.backBuffer, 27, x, 80, 0, 0, 0);
						break;

					case 1:
						sprites[9].paint(GameCanvas.backBuffer, 25, x, 80, 0, 0, 0);
						break;

					case 2:
						sprites[9].paint(GameCanvas.backBuffer, 26, x, 80, 0, 0, 0);
						break;

					case 3:
						sprites[9].paint(GameCanvas.backBuffer, 30, x, 80, 0, 0, 0);
						break;

					case 4:
						// A type 4 bar picks its icon by playerCar.stats[24]: frame 31 when it is
						// 3, else 32.
						if (playerCar.stats[24] == 3)
						{
							sprites[9].paint(GameCanvas.backBuffer, 31, x, 80, 0, 0, 0);
							break;
						}

						sprites[9].paint(GameCanvas.backBuffer, 32, x, 80, 0, 0, 0);
						break;

					case 5:
						sprites[9].paint(GameCanvas.backBuffer, 34, x, 80, 0, 0, 0);
						break;

					default:
						break;
				}
			}
		}

	}

	public static void addProgress(int step, int target)
	{
		// Accumulates into the bar's pending total, which startProgressBar2 resets to 0.
		actorPending[target] += step;
	}

	private static boolean isCountdownExpired()
	{
		// Only a type 3 bar in slot 0 that has reached exactly 0 counts as expired.
		if (actorType[0] == 3 && actorHp[0] == 0)
			return true;

		return false;
	}

	private void drawScreen2()
	{
		GameCanvas.backBuffer.setColor(0);
		GameCanvas.fillRect(0, 0, 240, 320);
		GameCanvas.backBuffer.setColor(11843516);
		GameCanvas.fillRect(0, 52, 240, 113);
		GameCanvas.backBuffer.setColor(14540513);
		GameCanvas.fillRect(0, 165, 240, 41);
		GameCanvas.backBuffer.setColor(8755869);
		for (int i = 0; i < 8; ++i)
			GameCanvas.drawLine(0, 96 + i * 9, 240, 96 + i * 9);

		GameCanvas.backBuffer.setColor(3756371);
		for (int i = 0; i < 4; ++i)
			GameCanvas.drawLine(0, 105 + i * 18, 240, 105 + i * 18);

		sprites[4].paint(GameCanvas.backBuffer, 234, 10, 99, 0, 0, 0);
		// Before drawing, each of the four candidates' sprite frames is synced from its actor, and
		// its animation is advanced with animTick.
		for (int i = 0; i < 4; ++i)
		{
			Actor actor = Actor.find(dialogChoices[0][i]);
			Actor.spriteTable[actor.spriteIndex].setFrame(actor.frame);
			interrogationSprites[i].setFrameTick(GameScreen.animTick);
			interrogationSprites[i].update();
		}

		// The selected column centre is 45 + 53 * index; index 2 gives 151, so the dimming below
		// leaves x 119 to 183 clear.
		int tx = 45 + GameScreen.interrogationIndex * 53;
		GameCanvas.setFilter(Integer.MIN_VALUE);
		GameCanvas.fillBar(GameCanvas.backBuffer, 0, 52, tx - 32, 133);
		GameCanvas.fillBar(GameCanvas.backBuffer, tx + 32, 52, 240 - (tx + 32), 133);
		GameCanvas.fillBar(GameCanvas.backBuffer, 0, 185, 240, 21);
		sprites[5].paint(GameCanvas.backBuffer, 11, tx, 52, 0, 0, 0);
		// Offset cycles -1, 0, 1 with frameCount and shifts the two arrow frames in opposite
		// directions.
		int offset = GameCanvas.frameCount % 3 - 1;
		sprites[4].paint(GameCanvas.backBuffer, 182, tx - 15 - offset, 150, 0, 0, 0);
		sprites[4].paint(GameCanvas.backBuffer, 181, tx + 15 + offset, 150, 0, 0, 0);
		drawCarouselFrame();
		sprites[2].setTextAlign(0);
		sprites[2].drawText(GameCanvas.backBuffer, GameCanvas.getText(229), 120, 15, 3, true);
		// The prompt is hidden for 6 out of every 40 frames, which makes it blink.
		if (GameCanvas.frameCount % 40 > 5)
			sprites[2].drawText(GameCanvas.backBuffer, GameCanvas.getText(230), 120, 286, 3, true);

		sprites[1].drawString(GameCanvas.backBuffer, sprites[1].wrapText(GameCanvas.getText(231), 240), 120, 36, 3);
	}

	private static void updateInterrogation()
	{
		// A pending tutorial cinematic takes precedence and returns before any input is read.
		if (cinematicPending)
		{
			cinematicKind = 18;
			System.out.println(new StringBuffer().append("Start a Interrogation Tutorial Cinematic form with cinematic Id = ").append(Actor.tutorialCinematic).toString());
			startCinematic(Actor.tutorialCinematic);
			return;
		}

		// A stage switch replays command 111 for the current choice and enters state 18 before any
		// keys are handled.
		if (isStageSwitched)
		{
			isStageSwitched = false;
			executeCommand(111, dialogChoices[1][GameScreen.interrogationIndex], 0, dialogChoices[0][GameScreen.interrogationIndex], 337, 30, -1, -1, -1);
			setState(18);
			return;
		}

		boolean change = false;
		int old = GameScreen.interrogationIndex;
		// Confirm returns to afterCinematic and runs the script in dialogChoices[2] for the
		// selected choice.
		if (GameCanvas.keyHeld(11) || GameCanvas.keyHeld(5))
		{
			setState(afterCinematic);
			executeCommand(100, 0, dialogChoices[2][GameScreen.interrogationIndex], -1, -1, -1, -1, -1, -1);
			return;
		}

		if (GameCanvas.keyHeld(4) || GameCanvas.keyHeld(12))
		{
			change = true;
			GameScreen.interrogationIndex = (GameScreen.interrogationIndex + 1) % 4;
		}
		else if (GameCanvas.keyHeld(3) || GameCanvas.keyHeld(10))
		{
			change = true;
			// Adding 4 before the modulo keeps the index non-negative, so moving left from 0 wraps
			// to 3.
			GameScreen.interrogationIndex = (GameScreen.interrogationIndex - 1 + 4) % 4;
		}

		if (change)
		{
			interrogationSprites[GameScreen.interrogationIndex].play(335, 1);
			interrogationSprites[old].play(336, 1);
			executeCommand(111, dialogChoices[1][GameScreen.interrogationIndex], 0, dialogChoices[0][GameScreen.interrogationIndex], 337, 30, -1, -1, -1);
			setState(18);
		}

		// Finished selection animations chain on: 335 continues with 337 and 336 with 334, each
		// played with count -1.
		for (int i = 0; i < 4; ++i)
			if (interrogationSprites[i].isFinished())
				switch (interrogationSprites[i].action)
				{
					case 335:
						interrogationSprites[i].play(337, -1);
						break;

					case 336:
						interrogationSprites[i].play(334, -1);
						break;

					default:
						break;
				}
	}

	private static void initDecipher()
	{
		// saveData[5] selects the setup: 1 gives 4 digits, 2 gives 6 digits and any other value
		// gives 3, with ballXFixed set alongside.
		switch (saveData[5])
		{
			case 1:
				GameScreen.ballXFixed = 60;
				GameScreen.ballYFixed = 4;
				break;

			case 2:
				GameScreen.ballXFixed = 20;
				GameScreen.ballYFixed = 6;
				break;

			default:
				GameScreen.ballXFixed = 80;
				GameScreen.ballYFixed = 3;
				break;
		}

		System.out.print(">>> Decipher Mini Game init: ");
		armorValues = new int[GameScreen.ballYFixed << 1];
		for (int i = 0; i < GameScreen.ballYFixed; ++i)
		{
			armorValues[i] = GameCanvas.randomRange(0, 10);
			System.out.print(new StringBuffer().append("").append(armorValues[i]).append(", ").toString());
			// Adding 10 * (i + 1) lets phase 1 decrement digit i exactly 10 * (i + 1) times, so it
			// rolls down and stops on the drawn value.
			armorValues[i] += 10 * (i + 1);
			armorValues[GameScreen.ballYFixed + i] = -990;
		}

		System.out.println("");
		// The cursor stays at -1 until phase 1 finishes and sets it to 0.
		GameScreen.ballX = -1;
		GameScreen.baseballSpeed = 0;
		GameScreen.baseballMisses = 0;
		GameScreen.baseballHits = 0;
		GameScreen.ballY = 30;
	}

	private static void updateDecipher()
	{
		switch (GameScreen.baseballMisses)
		{
			case 0:
				GameScreen.baseballSpeed = 0;
				GameScreen.baseballMisses = 1;
				break;

			case 1:
				// With 3 digits, digit 0 stops after 10 frames and digit 2 after 30, when the
				// phase ends.
				for (int i = 0; i < GameScreen.ballYFixed; ++i)
					if (GameScreen.baseballSpeed < 10 * (i + 1))
						--armorValues[i];

				++GameScreen.baseballSpeed;
				if (GameScreen.baseballSpeed >= 10 * GameScreen.ballYFixed)
				{
					GameScreen.ballX = 0;
					GameScreen.baseballMisses = 2;
				}

				break;

			case 2:
				// Running out of time records outcome 3, a loss, and goes straight to the 30-frame
				// result countdown.
				if ((ballSteps -= GameCanvas.frameDelta) < 0)
				{
					ballSteps = 0;
					GameScreen.baseballHits = 3;
					GameScreen.ballY = 30;
					GameScreen.baseballMisses = 4;
					return;
				}

				boolean change = false;
				// Keys 7 to 15 enter digits 1 to 9 and key 6 enters 0.
				if (GameCanvas.keyHeld(7))
				{
					armorValues[GameScreen.ballYFixed + GameScreen.ballX] = 1;
					change = true;
				}
				else if (GameCanvas.keyHeld(8))
				{
					armorValues[GameScreen.ballYFixed + GameScreen.ballX] = 2;
					change = true;
				}
				else if (GameCanvas.keyHeld(9))
				{
					armorValues[GameScreen.ballYFixed + GameScreen.ballX] = 3;
					change = true;
				}
				else if (GameCanvas.keyHeld(10))
				{
					armorValues[GameScreen.ballYFixed + GameScreen.ballX] = 4;
					change = true;
				}
				else if (GameCanvas.keyHeld(11))
				{
					armorValues[GameScreen.ballYFixed + GameScreen.ballX] = 5;
					change = true;
				}
				else if (GameCanvas.keyHeld(12))
				{
					armorValues[GameScreen.ballYFixed + GameScreen.ballX] = 6;
					change = true;
				}
				else if (GameCanvas.keyHeld(13))
				{
					armorValues[GameScreen.ballYFixed + GameScreen.ballX] = 7;
					change = true;
				}
				else if (GameCanvas.keyHeld(14))
				{
					armorValues[GameScreen.ballYFixed + GameScreen.ballX] = 8;
					change = true;
				}
				else if (GameCanvas.keyHeld(15))
				{
					armorValues[GameScreen.ballYFixed + GameScreen.ballX] = 9;
					change = true;
				}
				else if (GameCanvas.keyHeld(6))
				{
					armorValues[GameScreen.ballYFixed + GameScreen.ballX] = 0;
					change = true;
				}
				else if (GameCanvas.keyHeld(18))
				{
					// Step back over digits that are already confirmed
					int lastBall = GameScreen.ballX - 1;
					// Starting left of the cursor, confirmed digits are skipped; with digits 0 and
					// 1 confirmed and the cursor at 3, it moves to 2 and clears both slots.
					while (armorValues[GameScreen.ballYFixed + lastBall] >= 990)
						--lastBall;

					if (lastBall < 0)
						lastBall = GameScreen.ballX;

					if (lastBall != GameScreen.ballX)
					{
						armorValues[GameScreen.ballYFixed + GameScreen.ballX] = -990;
						armorValues[GameScreen.ballYFixed + lastBall] = -990;
					}

					GameScreen.ballX = lastBall;
				}

				if (change)
					while (++GameScreen.ballX <= GameScreen.ballYFixed - 1 && armorValues[GameScreen.ballYFixed + GameScreen.ballX] >= 990)
						;

				if (GameScreen.ballX > GameScreen.ballYFixed - 1)
					GameScreen.baseballMisses = 3;

				break;

			case 3:
				System.out.print(">>> Decipher Mini Game input: ");
				boolean isRight = true;
				int errorProgress = -1;
				for (int i = 0; i < GameScreen.ballYFixed; ++i)
				{
					System.out.print(new StringBuffer().append("").append(armorValues[GameScreen.ballYFixed + i]).append(", ").toString());
					// Confirmed inputs hold digit+990, so % 990 recovers the digit. A correct
					// input is confirmed by adding 990, and a wrong one drops by 880 so it goes
					// negative.
					if (armorValues[i] != armorValues[GameScreen.ballYFixed + i] % 990)
					{
						armorValues[GameScreen.ballYFixed + i] -= 880;
						if (errorProgress == -1)
							errorProgress = i;

						isRight = false;
					}
					else if (armorValues[GameScreen.ballYFixed + i] < 990)
						armorValues[GameScreen.ballYFixed + i] += 990;

				}

				System.out.println("");
				if (isRight)
				{
					GameScreen.baseballHits = 1;
					GameScreen.ballY = 30;
				}
				else
				{
					// A wrong answer moves the cursor to the first bad digit and costs 10000 from
					// ballSteps; outcome 2 means retry and outcome 3 means a loss once the budget
					// is gone.
					GameScreen.ballX = errorProgress;
					if ((ballSteps -= 10000) < 0)
					{
						ballSteps = 0;
						GameScreen.baseballHits = 3;
						GameScreen.ballY = 30;
					}
					else
					{
						GameScreen.baseballHits = 2;
						GameScreen.ballY = 30;
					}
				}

				GameScreen.baseballMisses = 4;
				break;

			case 4:
				// After 30 frames the outcome is applied. A retry clears only the negative (wrong)
				// inputs to -990 and returns to phase 2 with the cursor already on the first wrong
				// digit.
				if (--GameScreen.ballY == 0)
				{
					switch (GameScreen.baseballHits)
					{
						case 1:
							System.out.println(">>> Decipher Mini Game Win!");
							setState(afterCinematic);
							executeCommand(100, 0, baseballWinScript, -1, -1, -1, -1, -1, -1);
							break;

						case 2:
							System.out.println(">>> Input wrong, retry");
							for (int i = 0; i < GameScreen.ballYFixed; ++i)
								if (armorValues[GameScreen.ballYFixed + i] < 0)
									armorValues[GameScreen.ballYFixed + i] = -990;

							GameScreen.baseballMisses = 2;
							break;

						case 3:
							System.out.println(">>> Decipher Mini Game Lose!");
							setState(afterCinematic);
							executeCommand(100, 0, baseballLoseScript, -1, -1, -1, -1, -1, -1);
							break;

						default:
							break;
					}

				}

			default:
				break;
		}

	}
}
