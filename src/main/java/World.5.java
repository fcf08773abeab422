/*
 * Static helpers that share one set of fields: fixed-point geometry (direction sectors, vector
 * scaling, a line-versus-rectangle test, Bresenham point lists), number and time formatting, a
 * 1540-byte save buffer holding flags and little-endian ints, drawing into a wrapping background
 * buffer and a raw pixel array, and sound start and stop gated by save flags. The static block
 * fills only columnSpans, keyCodes and groupOffsets. directionVectors, thresholds and trackLimits
 * must be assigned before getDirection, getSlotValue and launchLevel run. saveData must exist
 * before any flag accessor is called.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class World extends MathUtil implements Sizes, Screen, Fractions, Collidable
{

	public static int frameCounter2;
	private static boolean active2 = true;


	private static int[] columnSpans;
	private static int[] keyCodes;
	private static int[] groupOffsets;
	private static int[][] directionVectors;
	private static int commaSeparatorMode;
	private static int dotSeparatorMode;
	static int currentTrack;

	private static int pendingSound;

	private static boolean optionFlag;
	private static int[] thresholds;

	public static Frame[] sprites;

	/**
	 * Save buffer layout as used below: byte 1 sound, 2 option id, 3 music cue flag, 6 first-run
	 * flag, 7 second flag, 8 level, 14..17 unlock mask, 21..24 score record.
	 */
	private static byte[] saveData;

	private static int statusTextFrom;
	private static String statusText;
	private static short[] statusTextBreaks;
	private static int statusTextTo;
	private static int[] trackLimits;

	static
	{

		columnSpans = (new int[] { 
			3, 3, 2, 3, 3, 2, 3
		});
		keyCodes = (new int[] { 
			72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 
			88, 89, 90, 91, 92, 93, 95, 96, 97, 98, 99
		});
		groupOffsets = (new int[] { 
			0, 4, 8, 11, 16, 19, 21
		});

	}


	/** Maps the direction from (i, j) towards (k, l) to one of eight sectors (4 when none matches). */
	public static int getDirection(int i, int j, int k, int l)
	{
		int ai[] = (new int[] {
				i, j
		});
		int ai1[] = (new int[] {
				k, l
		});
		int ai2[] = subtractVectors(ai, ai1);
		normalizeVector(ai2);
		int i1 = dotProduct(directionVectors[4], ai2);
		int j1 = dotProduct(directionVectors[6], ai2);
		int k1 = dotProduct(directionVectors[0], ai2);
		int l1 = dotProduct(directionVectors[2], ai2);
		// When the projection on vector 4 exceeds 237, 4 is returned at once. Otherwise sectors 6,
		// 0 and 2 are tried in that order, then the signs of i1 and j1 pick a diagonal sector. If
		// either i1 or j1 is exactly 0, no diagonal matches and the result also falls through to
		// 4.
		if (i1 <= 237)
		{
			if (j1 > 237)
				return 6;
			if (k1 > 237)
				return 0;
			if (l1 > 237)
				return 2;
			if (i1 > 0 && j1 > 0)
				return 5;
			if (i1 > 0 && j1 < 0)
				return 3;
			if (i1 < 0 && j1 > 0)
				return 7;
			if (i1 < 0 && j1 < 0)
				return 1;
		}
		return 4;
	}

	public static final void scaleVector(int i, int ai[])
	{
		// 8.8 fixed-point scale, so i = 128 halves each component. The arithmetic shift rounds
		// down: -41 * 128 >> 8 gives -21.
		ai[0] = i * ai[0] >> 8;
		ai[1] = i * ai[1] >> 8;
	}

	public static boolean lineIntersectsRect(int ai[], int i, int j, int k, int l)
	{
		int ai1[] = (new int[] {
				ai[0], ai[1], ai[2], ai[3]
		});
		// Rectangle is left, top, right, bottom. Quick reject when both endpoints lie beyond the
		// same edge.
		if (i < ai1[0] && k < ai1[0] || i > ai1[2] && k > ai1[2] || j < ai1[1] && l < ai1[1] || j > ai1[3] && l > ai1[3])
			return false;
		// Corners are shifted so the segment starts at the origin; each cross product below then
		// gives the side of one corner.
		ai1[0] -= i;
		ai1[1] -= j;
		ai1[2] -= i;
		ai1[3] -= j;
		int i1 = k - i;
		int j1 = l - j;
		// the line misses the rectangle when all four corners lie on the same side of it
		int k1 = i1 * -ai1[1] + j1 * ai1[0];
		int l1 = (new int[] {
				i1 * -ai1[3] + j1 * ai1[0]
		})[0];
		int i2 = i1 * -ai1[1] + j1 * ai1[2];
		int j2 = i1 * -ai1[3] + j1 * ai1[2];
		// A corner giving exactly 0 lies on the line and counts as a hit.
		return k1 < 0 && l1 < 0 && i2 < 0 && j2 < 0 || k1 > 0 && l1 > 0 && i2 > 0 && j2 > 0 ? false : true;
	}

	/** Bresenham line from (i, j) to (k, l), returned as an array of points. */
	public static int[][] computeLinePoints(int i, int j, int k, int l)
	{
		boolean flag = false;
		int i1 = k - i;
		int j1 = l - j;
		int ai[][];
		// The shallow branch steps x; negative runs are swapped and flagged so the points are
		// written back to front, keeping the order from (i, j) to (k, l).
		if (Math.abs(j1) < Math.abs(i1))
		{
			int k1;
			if (i1 < 0)
			{
				k1 = i;
				i = k;
				k = k1;
				k1 = j;
				j = l;
				l = k1;
				i1 = -i1;
				j1 = -j1;
				flag = true;
			}
			int l1;
			if (j1 < 0)
				l1 = -1;
			else
				l1 = 1;
			int i2 = 0;
			int k3 = Math.abs(j1);
			int l3 = i1 >> 1;
			int k4 = i;
			int i5 = j;
			// The array holds |d|+1 points. The loop fills |d| of them and the endpoint is written
			// after it. For (0,0) to (4,2) the result is (0,0),(1,0),(2,1),(3,1),(4,2).
			ai = (new int[i1 + 1][2]);
			for (int k5 = 0; k5 < i1; k5++)
			{
				if (flag)
				{
					ai[i1 - k5][0] = k4;
					ai[i1 - k5][1] = i5;
				}
				else
				{
					ai[k5][0] = k4;
					ai[k5][1] = i5;
				}
				k4++;
				i2 += k3;
				if (i2 > l3)
				{
					i2 -= i1;
					i5 += l1;
				}
			}

		}
		else
		{
			int i3;
			if (j1 < 0)
			{
				i3 = i;
				i = k;
				k = i3;
				i3 = j;
				j = l;
				l = i3;
				i1 = -i1;
				j1 = -j1;
				flag = true;
			}
			int j2;
			if (i1 < 0)
				j2 = -1;
			else
				j2 = 1;
			int j3 = 0;
			int i4 = Math.abs(i1);
			int j4 = j1 >> 1;
			int j5 = i;
			int l5 = j;
			// A zero-length line lands here with a one-entry array holding just (k, l).
			ai = (new int[j1 + 1][2]);
			for (int i6 = 0; i6 < j1; i6++)
			{
				if (flag)
				{
					ai[j1 - i6][0] = j5;
					ai[j1 - i6][1] = l5;
				}
				else
				{
					ai[i6][0] = j5;
					ai[i6][1] = l5;
				}
				l5++;
				j3 += i4;
				if (j3 > j4)
				{
					j3 -= j1;
					j5 += j2;
				}
			}

		}
		// In the swapped case ai[0] is still empty, and k, l now hold the caller's start point.
		if (flag)
		{
			ai[0][0] = k;
			ai[0][1] = l;
		}
		else
		{
			ai[ai.length - 1][0] = k;
			ai[ai.length - 1][1] = l;
		}
		return ai;
	}

	/** Formats milliseconds as minutes:seconds. */
	private static String formatTime(long l)
	{
		String s = "";
		// For example, 125000 ms gives 2 minutes and 5 seconds, shown as "2:05". Anything over 999
		// minutes is capped.
		long l1 = l / 1000L;
		long l2 = l1 / 60L;
		if (l2 > 999L)
			return ">999:00";
		s = s + l2;
		s = s + ":";
		long l3 = l1 % 60L;
		if (l3 < 10L)
			s = s + "0";
		s = s + l3;
		return s;
	}

	/** Formats a number with thousands separators once it has five or more digits. */
	private static String formatNumber(long l)
	{
		boolean flag = l < 0L;
		String s = String.valueOf(Math.abs(l));
		String s1;
		if (s.length() < 5)
		{
			s1 = s;
		}
		else
		{
			s1 = "";
			for (int i = s.length(); i > 0; i -= 3)
			{
				// The separator is a dot when dotSeparatorMode is 0, otherwise a comma when
				// commaSeparatorMode is 0, otherwise a space.
				String s2 = " ";
				if (dotSeparatorMode == 0)
					s2 = ".";
				else
				if (commaSeparatorMode == 0)
					s2 = ",";
				if (s.length() >= 5)
				{
					if (i != s.length())
						s1 = s2 + s1;
					// Groups of three are taken from the right. With dots, 1234567 becomes
					// "1.234.567", while 1234 stays unchanged because of the five-digit rule.
					s1 = s.substring(i - 3 >= 0 ? i - 3 : 0, i) + s1;
				}
			}

		}
		if (flag)
			s1 = "- " + s1;
		return s1;
	}

	private static void drawTile(int i, int j, int k, int l)
	{
		MathUtil.fillArea(MathUtil.screenGraphics, i, j, k, l);
	}

	private static void fillTiles(int i, int j, int k, int l)
	{
		int i1 = sprites[5].getFrameWidth(12);
		int j1 = sprites[5].getFrameHeight(12);
		// Tiles start at the origin and step by the frame size, so the last row and column may
		// overhang k and l.
		for (int k1 = 0; k1 < k; k1 += i1)
		{
			for (int l1 = 0; l1 < l; l1 += j1)
				sprites[5].drawFrame(MathUtil.screenGraphics, 12, k1, l1, 0, 0, 0);

		}

	}

	private static int remapCharCode(int i, int j)
	{
		// Only the last three digits are matched. A hit returns the mapped code without the
		// thousands part: for i == 3, 1120 gives 481. Unmatched codes come back unchanged.
		int k = j % 1000;
		if (i <= 2)
		{
			if (k >= 122 && k <= 127)
				return (k + 469) - 122;
			if (k >= 138 && k <= 140)
				return (k + 475) - 138;
		} else
		if (i == 3)
		{
			if (k >= 117 && k <= 124)
				return (k + 478) - 117;
			if (k >= 137 && k <= 139)
				return (k + 486) - 137;
		}
		return j;
	}

	private static void initSaveData()
	{
		saveData = new byte[1540];
		// Bit 0 of the unlock mask starts set. Bytes 39..1538 start as 0xFF, and byte 1539 stays
		// 0.
		saveData[14] = 1;
		for (int i = 39; i < 1539; i++)
			saveData[i] = -1;

	}

	private static void setSaveByte(int i, int j)
	{
		saveData[i] = (byte)j;
	}

	private static void writeSaveData()
	{
		// The option id is copied in just before the whole buffer is written under "COPS_v002".
		saveData[2] = (byte)Sprite.optionId;
		MathUtil.writeRecord("COPS_v002", saveData);
	}

	private static void resetSave()
	{
		try
		{
			// The first-run flag survives the reset because it is read before reinitialization and
			// restored after it.
			byte byte0 = saveData[6];
			initSaveData();
			saveData[6] = byte0;
		}
		catch (Exception exception) { }
	}

	/** Little-endian int stored in save bytes 14..17. */
	private static int readUnlockMask()
	{
		// The masks stop sign extension of the upper bytes. For example, byte 15 = -1 adds 0xFF00
		// rather than a negative value.
		return (saveData[14] & 255) + (saveData[15] << 8 & 0xffff) + (saveData[16] << 16 & 0xffffff) + (saveData[17] << 24);
	}

	private static boolean isBitSet(int i)
	{
		if ((readUnlockMask() & 1 << i) != 0)
			return true;
		else
			return false;
	}

	private static void setBit(int i)
	{
		if (!isBitSet(i))
		{
			int j = readUnlockMask();
			j |= 1 << i;
			// Written back low byte first, matching readUnlockMask.
			saveData[14] = (byte)j;
			saveData[15] = (byte)(j >> 8);
			saveData[16] = (byte)(j >> 16);
			saveData[17] = (byte)(j >> 24);
		}
	}

	private static int findFreeSlot()
	{
		int i = 0;
		// Advances while the bit is set or the id is special, up to keyCodes.length, then steps
		// back to the nearest non-special id. With bits 0..2 set and no special ids, it stops at 3
		// and returns 2.
		for (; i < keyCodes.length && (isBitSet(i) || isSpecialId(i)); i++);
		do
			i--;
		while (isSpecialId(i));
		return i;
	}

	private static int getSlotValue()
	{
		int i = findFreeSlot();
		int j = i;
		// The threshold stored for that slot is converted by findThresholdIndex.
		return findThresholdIndex(thresholds[j]);
	}

	private static void saveLevel(int i)
	{
		saveData[8] = (byte)i;
		writeSaveData();
	}

	/** Little-endian int stored in save bytes 21..24. */
	private static int readScoreRecord()
	{
		return (saveData[21] & 255) + (saveData[22] << 8 & 0xffff) + (saveData[23] << 16 & 0xffffff) + (saveData[24] << 24);
	}

	private static void setFirstRunFlag()
	{
		// Persists immediately, unlike setSoundEnabled and setMusicFlag, which change only the
		// buffer until writeSaveData runs.
		saveData[6] = 1;
		writeSaveData();
	}

	private static boolean isFirstRunFlag()
	{
		return saveData[6] == 1;
	}

	private static boolean isSecondFlagSet()
	{
		return saveData[7] == 1;
	}

	private void drawText(int i, int j, String s, int k, int l, int i1)
	{
		sprites[i].selectPalette(j);
		sprites[i].drawString(MathUtil.screenGraphics, s, k, l, i1, true);
	}

	private static void drawStatusText(int i, int j, int k, int l, int i1)
	{
		sprites[1].selectPalette(0);
		// Draws only the characters from statusTextFrom to statusTextTo, using the precomputed
		// line breaks.
		sprites[1].drawStringRange(MathUtil.screenGraphics, statusText, statusTextBreaks, k, l, statusTextFrom, statusTextTo, i1, -1);
	}

	/** Draws a thick line into the scrolling background buffer, wrapping around its edges. */
	static void drawWrappedLine(int i, int j, int k, int l, int i1, int j1)
	{
		Graphics g = Sprite.bufferGraphics[0][0];
		Image image = Sprite.bufferImages[0][0];
		int k1 = image.getWidth();
		int l1 = image.getHeight();
		// Inputs are 8.8 fixed point. The scroll is snapped to multiples of 12, and i3, j3 give
		// the ring-buffer origin.
		int i2 = (Sprite.scrollPositions[0][12] / 12) * 12;
		int j2 = (Sprite.getScrollY(0) / 12) * 12;
		int k2 = (i >> 8) - i2;
		int l2 = (j >> 8) - j2;
		int i3 = i2 % k1;
		int j3 = j2 % l1;
		// With a 120-wide buffer and scroll x 30, i2 and i3 are both 24, so world pixel 130 lands
		// at column 130. That is beyond k1 - i3 = 96, so it is redrawn at column 10 in the wrapped
		// strip.
		k2 += i3;
		l2 += j3;
		int k3 = k2 + ((k - i) >> 8);
		int l3 = l2 + ((l - j) >> 8);
		g.setColor(j1);
		g.setClip(i3, j3, k1 - i3, l1 - j3);
		// Three passes offset by (0,0), (1,0) and (2,1) thicken the line.
		for (int i4 = 0; i4 < 3; i4++)
			g.drawLine(k2 + i4, l2 + i4 / 2, k3 + i4, l3 + i4 / 2);

		if (k2 > k1 - i3 || k3 > k1 - i3)
		{
			g.setClip(0, j3, i3, l1 - j3);
			for (int j4 = 0; j4 < 3; j4++)
				g.drawLine(k2 + j4 - k1, l2 + j4 / 2, k3 + j4 - k1, l3 + j4 / 2);

			if (l2 > l1 - j3 || l3 > l1 - j3)
			{
				g.setClip(0, 0, i3, j3);
				for (int k4 = 0; k4 < 3; k4++)
					g.drawLine(k2 + k4 - k1, (l2 + k4 / 2) - l1, k3 + k4 - k1, (l3 + k4 / 2) - l1);

			}
		}
		if (l2 > l1 - j3 || l3 > l1 - j3)
		{
			g.setClip(i3, 0, k1 - i3, j3);
			for (int l4 = 0; l4 < 3; l4++)
				g.drawLine(k2 + l4, (l2 + l4 / 2) - l1, k3 + l4, (l3 + l4 / 2) - l1);

		}
		// The full clip is restored for later users of the shared buffer graphics.
		g.setClip(0, 0, k1, l1);
	}

	/** Draws an anti-aliased line with fading alpha into a pixel buffer of width i. */
	private static void drawGradientLine(int ai[], int i, int j, int k, int l, int i1, int j1, int k1, int l1)
	{
		int i2 = l - j;
		int j2 = i1;
		if(i2 < 0) {i2 = -i2;}
		if(j2 < 0) {j2 = -j2;}
		if(i2 > j2)
		{
			// When the run is reversed, the ends are swapped and the other axis is reset to run
			// from i1 to 0, with alpha forced to fade from 240 to 48.
			if(l < j)
			{
				int k2 = j;
				j = l;
				l = k2;
				k = i1;
				i1 = 0;
				k1 = 240;
				l1 = 48;
			}
			int j3 = l - j;
			int l3 = i1 - k;
			// Position and alpha are interpolated in 16.16. Alpha 240 to 48 over 4 steps gives
			// 240, 192, 144, 96.
			int i4 = j3 != 0 ? (l3 << 16) / j3 : 0;
			int k4 = (k << 16) + i4;
			int i5 = j;
			int k5 = i4;
			int i6 = 0;
			int k6 = k1 << 16;
			if(j3 != 0)
				i6 = ((l1 - k1) << 16) / j3;
			int ai5[] = Frame.blendPixels;
			for(int l5 = i5; l5 < l; l5++)
			{
				int i7 = k4 >> 16;
				int j7 = k4 & 65535;
				// The fraction splits alpha between two neighbouring pixels. A quarter fraction at
				// alpha 240 gives 180 and 60, ORed onto RGB j1.
				ai5[0] = (((65536 - j7) >> 8) * k6 & 0xff000000) | j1;
				ai5[1] = ((j7 >> 8) * k6 & 0xff000000) | j1;
				// Only the upper end is bounds-checked.
				if(i * i7 + l5 < ai.length)
					ai[i * i7 + l5] = ai5[0];
				if(i * (i7 + 1) + l5 < ai.length)
					ai[i * (i7 + 1) + l5] = ai5[1];
				k4 += k5;
				k6 += i6;
			}
		} else
		{
			if(i1 < 0)
			{
				int l2 = j;
				j = l;
				l = l2;
				k = i1;
				i1 = 0;
				k1 = 240;
				l1 = 48;
			}
			int k3 = l - j;
			int i4 = i1 - k;
			int j4 = i4 != 0 ? (k3 << 16) / i4 : 0;
			int l4 = (j << 16) + j4;
			int j5 = k;
			int l5 = j4;
			int j6 = 0;
			int l6 = k1 << 16;
			if(i4 != 0)
				j6 = ((l1 - k1) << 16) / i4;
			int ai6[] = Frame.blendPixels;
			for(int i6 = j5; i6 < i1; i6++)
			{
				int j7 = l4 >> 16;
				int k7 = l4 & 65535;
				ai6[0] = (((65536 - k7) >> 8) * l6 & 0xff000000) | j1;
				ai6[1] = ((k7 >> 8) * l6 & 0xff000000) | j1;
				if(i * i6 + j7 < ai.length)
					ai[i * i6 + j7] = ai6[0];
				if(i * i6 + j7 + 1 < ai.length)
					ai[i * i6 + j7 + 1] = ai6[1];
				l4 += l5;
				l6 += j6;
			}
		}
	}

	private static void setSoundEnabled(boolean flag)
	{
		saveData[1] = (byte)(flag ? 1 : 0);
	}

	private static boolean isSoundEnabled()
	{
		return saveData[1] == 1;
	}

	static void startLevel(int i, int j, boolean flag)
	{
		launchLevel(i, j, flag);
	}

	static void launchLevel(int i, int j, boolean flag)
	{
		if(j < 0)
			return;
		try
		{
			// Track j replaces the current one when nothing is playing or when both tracks are at
			// or below trackLimits[8]. Only such tracks update currentTrack.
			if(isSoundEnabled() && (!Sprite.isPlaying(0) || currentTrack <= trackLimits[8] && j <= trackLimits[8]))
			{
				Sprite.stopAll();
				Sprite.play(0, j, 1, 100, j != -1 ? 0 : 10);
				if(j <= trackLimits[8])
					currentTrack = j;
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	static void stopLevel(int i)
	{
		if(isSoundEnabled())
			Sprite.stop(0);
		// The pending sound is cleared even when sound is off.
		pendingSound = -1;
	}

	private static void startIntroLevel()
	{
		launchLevel(1, 36, false);
	}

	private static void startBonusLevel()
	{
		launchLevel(2, 28, false);
	}

	private static void startFinalLevel()
	{
		launchLevel(1, 38, false);
	}

	private static void setMusicFlag(boolean flag)
	{
		saveData[3] = (byte)(flag ? 1 : 0);
	}

	private static boolean isMusicFlagSet()
	{
		return saveData[3] == 1;
	}

	static void playMusicCue(int i)
	{
		try
		{
			// Argument i is ignored; cue 300 starts only while save byte 3 is 1.
			if(isMusicFlagSet())
				MathUtil.startCue(300);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

}
