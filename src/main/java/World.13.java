/*
 * Draws the end-of-stage, results, ticker, header-panel and intro screens into MathUtil.buffer,
 * each choosing what to show from shared static state. drawStageScreen picks a layout from
 * dieDelay and calls drawResultsScreen, which scores itemTable row by row from endingRow and
 * endingRowTimer. advanceState moves dieDelay between result screens or leaves the state.
 * drawIntroScreen steps through introStep, and createFrameImages must run before it because it
 * builds the translucent dimImage tile that drawTiledImage spreads over the screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class World extends MathUtil implements Sizes, Screen, Fractions, Collidable {
	private static boolean statusFlag;
	public static int hoverIndex;
	private static boolean flagUp = false;
	private static int[] idTable = {72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93,
			95, 96, 97, 98, 99};
	private static int[] indexSteps = {0, 4, 8, 11, 16, 19, 21};
	private static boolean[] flagTable;
	private static Actor selectedActor;
	public static boolean alertActive;
	private static int[][] itemTable;
	private static int maxBombs;
	private static int bombCount;
	/**
	 * Set by drawResultsScreen to the y just below the last list row, and later compared with 127
	 * to decide whether the lower marker is drawn.
	 */
	private static int jumpHeight;
	private static int jumpState;
	private static int aimX;
	private static int aimY;
	private static int cursorX;
	private static int cursorOffset;
	/**
	 * Counts intro frames; the phases split at 19, 41, 42 and 43 in drawIntroScreen.
	 */
	private static int introStep;
	private static int choiceIndex;
	private static int bonusLevel;
	private static int[] argbPixels;
	private static int[] overlayPixels;
	private static Image dimImage;
	private static Image dialogImage;
	private static int[] rowValues;
	private static int[] columnValues;
	private static int[] spanValues;
	private static int[] limitValues;
	private static int[] stepValues;
	private static int[] fixedValues;
	public static boolean inMenu;
	private static int[] extraValues;
	public static boolean busy;
	public static Frame[] sprites;
	private static long debugMillis;
	public static int animSpeed;
	public static int currentLevel;
	private static byte[] saveData;
	private static String panelTitle;
	private static int indexA;
	private static int indexB;
	private static int indexC;
	private static int indexD;
	private static int bannerOffset;
	private static boolean flagE;
	private static String message;
	private static String textD;
	private static int textIndex;
	private static int textX;
	private static int textWidth2;
	private static long messageTime;
	private static int messageHold;
	/**
	 * Per-page counts summed by sumWidthsBefore, so pageStarts[c] is the size of page c rather
	 * than where it starts.
	 */
	private static int[] pageStarts;
	private static int lastLine;
	private static boolean animating;
	private static Sprite activePanel;
	private static Sprite cursor;
	/**
	 * Chooses the stage screen layout: 0 blanks the screen, 4 shows results once endingTimer is
	 * positive, and 5 to 10 always show results with extra text.
	 */
	private static int dieDelay;
	private static int endingLevel;
	private static int endingTimer;
	private static int endingRow;
	private static int endingRowTimer;
	private static int savedScore;
	private static int scoreDelta;
	private static int scoreBonus;

	/**
	 * Each case paints over the whole buffer, so any value not listed draws nothing but the prompt
	 * below.
	 */
	private static void drawStageScreen() {
		switch (dieDelay) {
			case 0:
				MathUtil.buffer.setColor(0);
				MathUtil.buffer.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
				break;
			default:
				break;
			case 4:
				sprites[10].drawFrame(MathUtil.buffer, 0, 0, 0, 0, 0, 0);
				// While endingTimer is still zero in state 4 only the background frame shows.
				if (endingTimer > 0) {
					drawResultsScreen();
				}
				break;
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				sprites[10].drawFrame(MathUtil.buffer, 0, 0, 0, 0, 0, 0);
				drawResultsScreen();
				// Only states 7 to 10 add the star caption, and it reuses the same star-count
				// string index as the state 7 message.
				if (dieDelay != 5 && dieDelay != 6) {
					sprites[2].setPaletteIndex(0);
					sprites[2].drawString(MathUtil.buffer, getString(167), 11, 158, 20);
					sprites[2].drawString(MathUtil.buffer, getString(168 + countStars()), 172, 171, 24);
				}

				if (dieDelay == 7 || dieDelay == 8 || dieDelay == 9) {
					// The shaded band spans y 73 to 163, and frame 254 is drawn on both of those
					// edges to frame it.
					int shade = -1338821226;
					MathUtil.paint(-1338821226);
					drawTile(0, 73, Screen.screenWidth, 90);
					sprites[4].drawFrame(MathUtil.buffer, 254, 0, 73, 0, 0, 0);
					sprites[4].drawFrame(MathUtil.buffer, 254, 0, 163, 0, 0, 0);
					int textId;
					String text;
					short[] lines;
					if (dieDelay == 7) {
						sprites[2].drawString(MathUtil.buffer, getString(578), Screen.screenWidth / 2, 89, 3);
						text = getString(168 + countStars());
						lines = sprites[2].wrapText(text, Screen.screenWidth);
						sprites[2].drawWrapped(MathUtil.buffer, text, lines, Screen.screenWidth / 2, 143, 0, -1, 3, -1);
					} else if (dieDelay == 8) {
						int frameId = -1;
						// The frame and the text id below are chosen by the same star count, for
						// example 6 stars gives frame 257 and text 580, and 2, 5, 8 or 10 stars
						// share frame 256 and text 582.
						switch (countStars()) {
							case 0:
								frameId = 46;
								break;

							case 2:
							case 5:
							case 8:
							case 10:
								frameId = 256;
								break;

							case 3:
								frameId = 45;
								break;

							case 6:
								frameId = 257;
								break;

							case 12:
								frameId = 258;
								break;
						}

						sprites[4].drawFrame(MathUtil.buffer, frameId, Screen.screenWidth / 2, 100, 0, 0, 0);
						textId = -1;
						switch (countStars()) {
							case 0:
								textId = 579;
								break;

							case 2:
							case 5:
							case 8:
							case 10:
								textId = 582;
								break;

							case 3:
								textId = 584;
								break;

							case 6:
								textId = 580;
								break;

							case 12:
								textId = 581;
								break;
						}

						text = getString(textId);
						lines = sprites[2].wrapText(text, Screen.screenWidth);
						sprites[2].drawWrapped(MathUtil.buffer, text, lines, Screen.screenWidth / 2, 136, 0, -1, 3, -1);
					} else if (dieDelay == 9) {
						short[] wrapped = sprites[2].wrapText(getText(585), Screen.screenWidth);
						sprites[2].drawWrapped(MathUtil.buffer, getString(585), wrapped, Screen.screenWidth / 2, 118, 0, -1, 3, -1);
					}
				}
				break;
		}

		// blinking prompt
		if ((dieDelay > 0 && MathUtil.frameTick % 20 > 5) || flagUp) {
			sprites[2].drawStringAligned(MathUtil.buffer, getText(23), ScreenLayout.centerX, ScreenLayout.centerY, 3, true);
		}
	}

	/**
	 * Lays out a scrollable item list, totals its points, then adds the stage time, bonus and
	 * running score below it, with the band edges following endingTimer.
	 */
	private static void drawResultsScreen() {
		int k = 1;
		int shade;
		int y;
		int row;
		int textId;
		String text;
		short[] lines;
		int points;
		MathUtil.fillRect(0, -1, Screen.screenWidth, endingTimer);
		shade = -1610612736;
		MathUtil.paint(-1610612736);
		drawTile(0, -1, Screen.screenWidth, 184);
		sprites[2].setPaletteIndex(0);
		sprites[2].drawString(MathUtil.buffer, getString(447), Screen.screenWidth / 2, 7, 17);
		// Vertical step per wrapped line of the small font, line height plus advance.
		int lineStep = sprites[1].getLineHeight() + sprites[1].getAdvance();
		// The list starts at bombCount, so that field sets the list's vertical offset.
		y = bombCount;
		sprites[2].setPaletteIndex(0);
		int total = 0;
		if (endingTimer > k + 107) {
			MathUtil.fillRect(0, 18 + k, Screen.screenWidth, 108);
		}

		for (row = 0; row < itemTable.length; ++row) {
			if (row == 0) {
				sprites[2].drawStringAligned(MathUtil.buffer, getString(467), 5, y, 20, true);
				y = y + lineStep + 5;
			}

			// A second heading goes in front of the row whose index equals countReady(), splitting
			// the list into two groups.
			if (row == countReady()) {
				sprites[2].drawStringAligned(MathUtil.buffer, getString(468), 5, y, 20, true);
				y = y + lineStep + 5;
			}

			// Rows whose id is -1 get no text, icon or points and add no height.
			if (itemTable[row][0] != -1) {
				// The id is remapped for endingLevel and reduced modulo 1000 to get a string
				// index.
				textId = remapCharCode(endingLevel, itemTable[row][0]) % 1000;
				text = getString(textId);
				lines = sprites[1].wrapText(text, 124);
				// wrapText puts the line count in element 0, and it sets how far y moves after
				// this row.
				short lineCount = lines[0];
				sprites[1].drawWrapped(MathUtil.buffer, text, lines, 12, y, 0, -1, 20, -1);
				if (itemTable[row][3] == 1) {
					sprites[4].drawFrame(MathUtil.buffer, 215, 5, y + 4, 0, 0, 0);
				} else {
					sprites[4].drawFrame(MathUtil.buffer, 216, 5, y + 4, 0, 0, 0);
				}

				// rows already counted score fully, the current row counts up
				points = 0;
				// Example: with endingRow 2, rows 0 and 1 both flagged 1, and endingRowTimer 40,
				// the shown points are 100, 100 and 40, so total is 240.
				if (row < endingRow) {
					points = itemTable[row][3] == 1 ? 100 : 0;
				} else if (row == endingRow) {
					points = endingRowTimer;
				}

				total += points;
				sprites[1].drawStringAligned(MathUtil.buffer, "" + points, 172, y, 24, true);
				y = y + lineStep * lineCount + 3;
			}

			// Only the last loop pass records y, whether or not that row had an id.
			if (row == itemTable.length - 1) {
				jumpHeight = y;
			}
		}

		// The upper marker shows whenever bombCount is below maxBombs.
		if (bombCount < maxBombs) {
			sprites[4].drawFrame(MathUtil.buffer, 260, 150, 19, 2, 0, 0);
		}

		if (127 < jumpHeight) {
			sprites[4].drawFrame(MathUtil.buffer, 260, 139, 124, 1, 0, 0);
		}

		MathUtil.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
		// State 5 stores the list total in savedScore and adds it, state 6 adds the total plus
		// scoreBonus, and other states show the stored score unchanged.
		int score = readScoreRecord();
		if (dieDelay == 5) {
			savedScore = total;
			score += total;
		} else if (dieDelay == 6) {
			score += total + scoreBonus;
		}

		sprites[2].drawString(MathUtil.buffer, getString(452), 11, 133, 20);
		sprites[1].setLabel("/" + formatCurrentLevel(), null);
		int gap = Frame.fontGap;
		// In state 5 only the time is shown at x 172; otherwise the time moves left by
		// Frame.fontGap to make room for the bonus, which gets a plus sign when scoreDelta is
		// positive.
		if (dieDelay == 5) {
			sprites[1].drawStringAligned(MathUtil.buffer, "" + formatTime(debugMillis), 172, 138, 24, true);
		} else {
			sprites[1].drawStringAligned(MathUtil.buffer, "" + formatTime(debugMillis), 172 - gap, 138, 24, true);
			sprites[1].drawStringAligned(MathUtil.buffer, "" + (scoreDelta > 0 ? "+" : "") + scoreBonus, 172, 138, 24, true);
		}

		sprites[2].drawString(MathUtil.buffer, getString(451), 11, 146, 20);
		sprites[1].drawStringAligned(MathUtil.buffer, "" + formatNumber(score) + "/" + formatCurrentLevel(), 172, 151, 24, true);
		// The level suffix is drawn again at the same right-aligned spot in palette 1, so the
		// trailing level figure appears in a different palette from the score.
		sprites[1].setPaletteIndex(1);
		sprites[1].drawStringAligned(MathUtil.buffer, "" + formatCurrentLevel(), 172, 151, 24, true);
		sprites[1].setPaletteIndex(0);
		MathUtil.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
		sprites[4].drawFrame(MathUtil.buffer, 254, 0, -1, 0, 0, 0);
		// The second edge frame follows endingTimer, so the band's lower edge moves as the timer
		// grows.
		sprites[4].drawFrame(MathUtil.buffer, 254, 0, -1 + endingTimer, 0, 0, 0);
	}

	/**
	 * Level 23 without the second flag goes to state 9 and saves a 1 into saveData[7]; states 5
	 * and 6 move to 10; any other state leaves this screen through setState(2) and clears busy.
	 */
	private static void advanceState() {
		if (currentLevel == 23 && !isSecondFlagSet()) {
			dieDelay = 9;
			saveData[7] = 1;
			writeSaveData();
		} else if (dieDelay == 5 || dieDelay == 6) {
			dieDelay = 10;
		} else {
			setState(2);
			busy = false;
		}
	}

	/**
	 * Draws a 35 pixel high box with a three-step border, an optional cursor, and either a
	 * portrait with title and status text beside it or centred status text alone.
	 */
	private void drawHeaderPanel() {
		int i = Layout.baseY;
		if (flagE) {
			i = Layout.altBaseY;
		}

		// In a menu the box rises 40 pixels and the cursor sits at its right edge just below it.
		if (inMenu) {
			i -= 40;
			if (cursor != null) {
				cursor.posX = Layout.panelX + Layout.panelWidth;
				cursor.posY = i + 35 + bannerOffset;
			}
		}

		int shade = -805302758;
		MathUtil.paint(-805302758);
		drawTile(Layout.panelX, i + bannerOffset, Layout.panelWidth, 35);
		// The outer border is drawn first and the two inner outlines 1 and 2 pixels in, so the
		// inner ones sit on top.
		MathUtil.buffer.setColor(-16777216);
		MathUtil.paint(Layout.panelX, i + bannerOffset, Layout.panelWidth, 35);
		MathUtil.buffer.setColor(-16743937);
		MathUtil.paint(Layout.panelX + 1, i + 1 + bannerOffset, Layout.panelWidth - 2, 33);
		MathUtil.paint(Layout.panelX + 2, i + 2 + bannerOffset, Layout.panelWidth - 4, 31);
		if (cursor != null) {
			cursor.update(animSpeed);
			cursor.render();
		}

		if (activePanel != null) {
			// When indexC is 2 the portrait frame is not reset and keeps whatever frame it last
			// had.
			if (indexC != 2) {
				Actor.altSprites[indexA].setFrame(indexB);
			}

			activePanel.frame.setPaletteIndex(indexD);
			activePanel.update(animSpeed);
			activePanel.render();
			// text goes on the side opposite to the portrait
			if (activePanel.posX > Screen.screenWidth >> 1) {
				// The 29 pixel inset (18 + 11) keeps the text clear of the portrait on that side,
				// and the last argument mirrors with the side.
				drawText(2, 0, panelTitle, Layout.panelX + Layout.panelWidth - 18 - 11, i + bannerOffset, 40);
				drawStatusText(1, 0, Layout.panelX + Layout.panelWidth - 18 - 11, i + bannerOffset + 3 + 17, 10);
			} else {
				drawText(2, 0, panelTitle, Layout.panelX + 18 + 11, i + bannerOffset, 36);
				drawStatusText(1, 0, Layout.panelX + 18 + 11, i + bannerOffset + 3 + 17, 6);
			}
		} else {
			// With no portrait the status text is centred on the panel.
			drawStatusText(1, 0, Layout.panelX + (Layout.panelWidth >> 1), i + bannerOffset + 3 + 17, 3);
		}
	}

	/**
	 * Sums the first i entries of pageStarts, for example {4, 5, 3} with i 2 gives 9; i 0 gives 0.
	 */
	private static int sumWidthsBefore(int i) {
		int k = 0;

		for (int c = 0; c < i; ++c) {
			k += pageStarts[c];
		}

		return k;
	}

	/**
	 * Example with pageStarts {4, 5, 3}, lastLine 12 and i 1: start 4, next multiple of three 6,
	 * the cap of 11 keeps it, the page end 8 raises it to 8, and subtracting 3 returns 5.
	 */
	private static int computeStartIndex(int i) {
		int start = sumWidthsBefore(i);

		// next multiple of three after the start
		int k;
		for (k = start + 1; k % 3 != 0; ++k) {
			;
		}

		// The result is capped at the last line index before the page-end check, so that check can
		// still raise it above the cap.
		if (k > lastLine - 1) {
			k = lastLine - 1;
		}

		if (sumWidthsBefore(i + 1) - 1 > k) {
			k = sumWidthsBefore(i + 1) - 1;
		}

		// Backing off by three and flooring at zero keeps the index from going negative on the
		// first page.
		k -= 3;
		if (k < 0) {
			k = 0;
		}

		return k;
	}

	/**
	 * Returns the same prefix sum as sumWidthsBefore.
	 */
	private static int prefixEnd(int i) {
		int sum = sumWidthsBefore(i);
		return sum;
	}

	/**
	 * Draws a 12 pixel top bar with a one pixel line under it, then the current message in one of
	 * three phases chosen by messageTime, textIndex and textWidth2.
	 */
	private static void drawTicker() {
		MathUtil.buffer.setColor(0);
		MathUtil.fillBar(0, 0, Screen.screenWidth, 12);
		MathUtil.buffer.setColor(255);
		// alertActive only changes the colour of the separator line.
		if (alertActive) {
			MathUtil.buffer.setColor(16711680);
		}

		MathUtil.fillBar(0, 12, Screen.screenWidth, 1);
		int width = Screen.screenWidth;
		// With no message the bar and line are still drawn.
		if (message == null) {
			return;
		} else {
			sprites[1].setPaletteIndex(0);

			// Under 1200 the icon blinks, drawn when messageTime % 5 is nonzero, 4 ticks of every
			// 5, and no text is shown yet.
			if (messageTime < 1200L) {
				if (messageTime % 5L != 0L) {
					sprites[4].drawFrame(MathUtil.buffer, 262, textX - 14, 9, 0, 0, 0);
				}
			} else if (textIndex < message.length() - 1 && textWidth2 < width) {
				// message still being typed out
				sprites[4].drawFrame(MathUtil.buffer, 262, textX - 14, 9, 0, 0, 0);
				// The typing cursor sits at textWidth2 and appears one tick in five.
				if (messageTime % 5L == 0L) {
					sprites[1].drawStringAligned(MathUtil.buffer, "_", textWidth2, 7, Graphics.LEFT | Graphics.TOP, true);
				}

				sprites[1].drawStringAligned(MathUtil.buffer, textD, textX, 6, Graphics.LEFT | Graphics.TOP, true);
			} else {
				// During the first 50 hold ticks the bar flashes when messageHold % 10 is 6 to 9,
				// and the text switches to palette 2 to match.
				if (messageHold < 50 && messageHold % 10 > 5) {
					MathUtil.buffer.setColor(16567072);
					MathUtil.fillBar(0, 0, width, 12);
					sprites[1].setPaletteIndex(2);
				}

				// scroll messages that do not fit
				if (textWidth2 > width - textX) {
					// The scroll offset grows one pixel every second frame.
					if (MathUtil.frameTick % 2 == 0) {
						++jumpState;
					}

					// The offset resets once the remaining text width drops 50 pixels below the
					// space after textX, so the message restarts after its tail has passed.
					if (textWidth2 - jumpState < width - textX - 50) {
						jumpState = 0;
					}

					MathUtil.fillRect(textX, 0, width - textX, 20);
					sprites[1].drawStringAligned(MathUtil.buffer, message, textX - jumpState, 6, Graphics.LEFT | Graphics.TOP, true);
					sprites[1].setPaletteIndex(0);
					MathUtil.fillRect(0, 0, width, Screen.screenHeight);
				} else {
					sprites[1].drawStringAligned(MathUtil.buffer, message, textX, 6, Graphics.LEFT | Graphics.TOP, true);
				}

				sprites[1].setPaletteIndex(0);
				// Once the message is complete, icon 209 takes the place of the typing icon 262.
				sprites[4].drawFrame(MathUtil.buffer, 209, textX - 15, 9, 0, 0, 0);
			}

		}
	}

	/**
	 * Frame 225 replaces 189 when bonusLevel is positive.
	 */
	private static void drawIntroScreen() {
		int i = 189;
		if (bonusLevel > 0) {
			i = 225;
		}

		// Steps 0 to 18 tile the dim overlay over the buffer without clearing it, advancing only
		// while busy is false.
		if (introStep < 19) {
			drawTiledImage(dimImage, false);
			if (!busy) {
				++introStep;
			}

			if (introStep == 18) {
				return;
			}
		} else {
			// The automatic count stops at 41; animating or busy also hold it in place.
			if (introStep < 41 && !animating && !busy) {
				++introStep;
			}

			MathUtil.buffer.setColor(0);
			MathUtil.fillBar(0, 0, Screen.screenWidth, Screen.screenHeight);
			sprites[4].drawFrame(MathUtil.buffer, i, Viewport.x, Viewport.y, 0, 0, 0);
			int k;
			if (introStep < 43) {
				MathUtil.buffer.setColor(16711680);
				// Step 41 shows the vertical aim line only, step 42 adds the horizontal one, and
				// from 43 the lines and axis markers give way to the blinking text.
				if (introStep >= 41 && introStep < 43) {
					MathUtil.drawLine(aimX, 51, aimX, Screen.screenHeight);
				}

				if (introStep > 41 && introStep < 43) {
					MathUtil.drawLine(11, aimY, Screen.screenWidth, aimY);
				}

				sprites[4].drawFrame(MathUtil.buffer, 59, aimX, 51, 0, 0, 0);
				sprites[4].drawFrame(MathUtil.buffer, 57, 11, aimY, 0, 0, 0);
			} else if (MathUtil.frameTick % 40 > 5) {
				sprites[2].setPaletteIndex(0);
				sprites[2].drawStringAligned(MathUtil.buffer, getText(186), ScreenLayout.centerX, 144, 3, true);
			}

			sprites[4].drawFrame(MathUtil.buffer, 187, cursorX, cursorOffset, 0, 0, 0);
			if (introStep == 43) {
				sprites[4].drawFrame(MathUtil.buffer, 188, aimX, aimY, 0, 0, 0);
				String label = getText(226);
				// choiceIndex 1 to 4 picks its own label, and any other value keeps string 226.
				switch (choiceIndex) {
					case 1:
						label = getText(224);
						break;

					case 2:
						label = getText(225);
						break;

					case 3:
						label = getText(227);
						break;

					case 4:
						label = getText(228);
						break;
				}

				sprites[2].setPaletteIndex(0);
				sprites[2].drawStringAligned(MathUtil.buffer, label, Viewport.centerX, 64, 3, true);
			}

			// the two title halves slide in from the sides
			if (introStep >= 19) {
				// Width is halved before multiplying, so with a width of 240 step 30 gives 120 *
				// 11 / 22 = 60; from 41 the halves meet at the centre.
				k = Screen.screenWidth / 2 * (introStep - 19) / 22;
				if (introStep >= 41) {
					k = Screen.screenWidth / 2;
				}

				sprites[2].setPaletteIndex(0);
				// The left half is anchored at its right end near k and the right half at its left
				// end near width - k, so they close in from opposite edges.
				sprites[2].drawStringAligned(MathUtil.buffer, getString(232), k + 1 - 2, 37, 10, true);
				sprites[2].drawStringAligned(MathUtil.buffer, getString(233), Screen.screenWidth - k + 1 + 2, 37, 6, true);
			}
		}
	}

	/**
	 * Fills two 20 by 20 ARGB buffers with one constant each and turns them into alpha-processed
	 * images, dimImage and dialogImage.
	 */
	private static void createFrameImages() {
		argbPixels = new int[400];
		overlayPixels = new int[400];
		int i = 0;

		int k;
		for (k = 0; k < 20; ++k) {
			for (int c = 0; c < 20; ++c) {
				overlayPixels[i] = -1157627904;
				argbPixels[i++] = 486539264;
			}
		}

		dimImage = Image.createRGBImage(argbPixels, 20, 20, true);
		// The pixel arrays are released right after each image is built, so both fields are null
		// afterwards.
		argbPixels = null;
		dialogImage = Image.createRGBImage(overlayPixels, 20, 20, true);
		overlayPixels = null;
	}

	/**
	 * Covers the screen with 20 pixel tiles anchored at their top-left corner; the last row and
	 * column may extend past the screen edge.
	 */
	private static void drawTiledImage(Image image, boolean flag) {
		int y = 0;
		int x = 0;

		int column;
		while (y < Screen.screenHeight) {
			// column counts the loop while x gives the draw position, and both step by 20
			// together; x resets after each row.
			for (column = 0; column < Screen.screenWidth; x += 20) {
				MathUtil.buffer.drawImage(image, x, y, 20);
				column += 20;
			}

			y += 20;
			x = 0;
		}

	}
}
