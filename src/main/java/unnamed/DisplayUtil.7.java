/*
 * Game screen logic kept entirely in static fields: it handles tutorial and menu keys, sets up
 * slot rounds, runs fighter scripts and draws fighter cards, stat bars and framed cells. Key
 * handlers change cursors, point pools and held-arrow flags, and the draw methods later read those
 * same flags to pick which images to show. Slot setup takes two calls: the first starts a level
 * pick, and the next one sets the round count and the delay screen. Random picks scan up to five
 * candidates and choose one by its rank among the eligible ones. Text output is built by filling
 * numbered text buffers with values and then drawing them by id.
 */
package unnamed;
import java.util.Enumeration;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class DisplayUtil implements Enumeration {
	private static final char[][] charTable;
	private static final byte[] codeTable;
	private static final byte[] byteTable;
	private static final byte[] valueTable;
	private static final int[][] attackTable;
	private static final int[] nameTextIds;
	private static final int[] initialStates;
	public static final int[] sharedTable;
	private static int[] entryKeys;
	private static DisplayUtil[] instances;
	private static int[][] partLayers;
	/**
	 * Unspent points shared with adjust[]: each increase takes one from here and each decrease
	 * gives one back, so their sum stays constant.
	 */
	private static int freePoints;
	private static DisplayUtil[] activeInstances;
	private static int[] entryOffsets;
	private static short[] entryRefs;
	private static boolean loaded;
	private static byte[] scriptBytes;
	private static DisplayUtil current;
	private static long startTime;
	private static boolean key14Pressed;
	private static boolean decreaseHeld;
	private static int loadIndex;
	private static boolean returnToAlt;
	private static boolean optionFlag;
	private static boolean[] slotFlags;
	private static boolean tutorialFlag;
	private static int[][][] tutorialSteps;
	private static boolean stateFlag;
	private static boolean key12Pressed;
	private static int[] fontIds;
	private static boolean key13Pressed;
	private static boolean revealAll;
	private static int[][] scriptColumns;
	private static boolean altMode;
	private static int[] elapsedTimes;
	private static int[] cursorTable;
	private static int xPos;
	private static boolean key11Pressed;
	/**
	 * Menu row 0 to 4; rows 0 to 2 select an adjust[] entry, and rows 3 and 4 cannot be adjusted.
	 */
	private static int selectedRow;
	private static boolean ackFlag;
	private static int[] slotValues;
	private static boolean confirmPending;
	/**
	 * Per-row values kept between adjustMin[row] and 50 by handleMenuKey.
	 */
	private static int[] adjust;
	private static int statusValue;
	private static boolean slotSetupStarted;
	private static boolean increaseHeld;
	private static boolean lockFlag;
	private static int[] adjustMin;
	private static int[] partColors;
	private static int animCount;
	private static int[] poseSprites;
	private static int[] auxValues;
	private static int modeValue;
	private static int colorBase;
	private static int stageKind;
	private static int stageProgress;
	private static int[] attackStrength;
	private static int bankIndex;
	private static int stageScore;
	private static int roundCount;
	private static int anchorX;
	private static int frameWidth;
	private static int anchorY;
	private static int tutorialStep;
	private static int viewMode;
	private static int completedTutorial;
	private static int spareValue;
	private static int tutorialIndex;
	private static int lastPick;
	private static int pendingCount;
	private static int[] cellIds;
	private static int[] copies;
	private static int pickLevel;
	private static int bonusBase;
	private static int bestScore;
	private static int selectedSlot;
	/**
	 * Set to -1 when no delay screen is needed; startSlotSetup reads it to choose the next screen.
	 */
	private static int delay;
	private static int spawnLevel;
	private static int pickedMove;
	private static int spawnTarget;
	private static int iconSprite;
	private static int eventCount;
	private static int spawnCount;
	private static int roundIndex;
	private static int lockedCount;
	/**
	 * Cursor on the slot screen; lockedCount narrows both its wrap range and the down moves.
	 */
	private static int menuCursor;
	private static int spareCount;
	private static int spawnSource;
	public static byte[] byteBuffer;
	public static boolean[] flagMap;
	public static Random random;
	public static int globalState;
	public static int globalMode;
	public static int globalTimer;
	public static int globalFrame;
	public static int globalPhase;

	/**
	 * Acts only for tutorial 0, while tutorialIndex is not 2 and completedTutorial is negative.
	 * Step 0 waits until key codes 11 and 12 have both been seen and step 1 until 13 and 14 have,
	 * in any order, since the flags persist. Step 2 counts presses of the key stored at index 4 of
	 * the step row in index 5: the first press plays sound 2, the second plays sound 1 and the
	 * third completes the step.
	 */
	private static void checkTutorialStep(int param1, int param2, int param3) {
		if (!(tutorialIndex == 2 || completedTutorial >= 0)) {
			switch (tutorialIndex) {
				case 0:
					switch (tutorialStep) {
						case 0:
							switch (param3) {
								case 11:
									key11Pressed = true;
									break;
								case 12:
									key12Pressed = true;
									break;
								default:
									break;
							}

							if (key12Pressed && key11Pressed) {
								completeStep();
							}
							break;
						case 2:
							if (param3 == tutorialSteps[tutorialIndex][tutorialStep][4]) {
								tutorialSteps[tutorialIndex][tutorialStep][5]++;
								if (tutorialSteps[tutorialIndex][tutorialStep][5] < 3) {
									playSound(3 - tutorialSteps[tutorialIndex][tutorialStep][5]);
								} else {
									completeStep();
								}
							}
							break;
						case 1:
							switch (param3) {
								case 13:
									key13Pressed = true;
									break;
								case 14:
									key14Pressed = true;
									break;
								default:
									break;
							}

							if (key13Pressed && key14Pressed) {
								completeStep();
							}
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}

			if (tutorialStep < tutorialSteps[tutorialIndex].length) {
				return;
			}

		}
	}

	/**
	 * Stat allocation keys. An increase moves a point from freePoints into the selected row only
	 * if points remain and the row is below 50, and a decrease only goes back down to
	 * adjustMin[row]. Up and down wrap rows from 0 to 4 and back, and they clear the held flags
	 * that drawStatBar uses for pressed arrow images. The status bit is refreshed after every key,
	 * handled or not.
	 */
	public static void handleMenuKey(int param1, int param2) {
		switch (KeyEventQueue.toKeyCode(param2)) {
			case 6:
			case 14:
				if (selectedRow < 3) {
					int row = selectedRow;
					if (freePoints > 0 && adjust[row] < 50) {
						adjust[row]++;
						freePoints--;
					}
				}
				increaseHeld = true;
				break;
			case 5:
			case 12:
				if (selectedRow < 3) {
					int row = selectedRow;
					if (adjust[row] > adjustMin[row]) {
						adjust[row]--;
						freePoints++;
					}
				}
				decreaseHeld = true;
				break;
			case 3:
			case 10:
				decreaseHeld = false;
				increaseHeld = false;
				selectedRow--;
				if (selectedRow < 0) {
					selectedRow = 4;
				}
				break;
			case 4:
			case 16:
				decreaseHeld = false;
				increaseHeld = false;
				selectedRow++;
				if (selectedRow >= 5) {
					selectedRow = 0;
				}
				break;
			default:
				break;
		}
		updateStatusBit();
	}

	/**
	 * Returns true when the screen is left or the key is not handled, and false when it only moved
	 * the cursor. Left and right cycle the cursor through 0 to 4 - lockedCount; with lockedCount
	 * 1, left from 0 goes to 3. Down reaches 3 from 0 or 1 only when lockedCount is below 2, and
	 * reaches 4 from 2 only when it is 0; up takes 3 back to 1 and 4 back to 2.
	 */
	public static boolean handleScreenKey(int param1, int param2) {
		switch (KeyEventQueue.toKeyCode(param2)) {
			case 1:
			case 7:
			case 13:
				GameCanvasScreen.getInstance();
				if (!returnToAlt) {
					switchScreen(GameConstants.MAIN_SCREEN);
					return true;
				} else {
					switchScreen(GameConstants.ALT_SCREEN);
					return true;
				}
			case 2:
				popHistoryState();
				return false;
			case 3:
			case 10:
				switch (menuCursor) {
					case 3:
						menuCursor = 1;
						break;
					case 4:
						menuCursor = 2;
						return false;
					default:
						break;
				}
				break;
			case 4:
			case 16:
				switch (menuCursor) {
					case 0:
					case 1:
						if (lockedCount < 2) {
							menuCursor = 3;
							return false;
						}
						break;
					case 2:
						if (lockedCount == 0) {
							menuCursor = 4;
							return false;
						}
						break;
					default:
						break;
				}
				break;
			case 5:
			case 12:
				if (menuCursor < 1) {
					menuCursor = 5 - lockedCount - 1;
					return false;
				}
				menuCursor--;
				return false;
			case 6:
			case 14:
				if (menuCursor < 5 - lockedCount - 1) {
					menuCursor++;
					return false;
				}
				menuCursor = 0;
				return false;
			default:
				return true;
		}
		return false;
	}

	/**
	 * The first call only marks setup as started and starts a level pick. Later calls set up a
	 * round for selectedSlot: a timing index of 7 gives 7 / 3 + 3 = 5 rounds.
	 */
	private static void startSlotSetup() {
		if (slotSetupStarted) {
			final int slot = selectedSlot;
			final int cost = findTimingIndex(getTimingFor(slot)) / 3 + 3;
			setSlotPair(slot, getKindFor(slot));
			roundCount = cost;
			bankIndex = slot;
			roundIndex = 0;
			stageKind = getSlotLevel(slot);
			stageProgress = 0;
			stageScore = 0;
			lastPick = -1;
			// Kinds 0, 2 and 3 leave delay unassigned here, so the screen depends on whatever
			// value delay holds after selectNextIndex.
			switch (getKindFor(bankIndex)) {
				case 0:
				{
					selectNextIndex(4);
					break;
				}
				case 1:
				{
					delay = (altMode) ? -1 : 32;
					break;
				}
				case 2:
				{
					selectNextIndex(2);
					break;
				}
				case 3:
				{
					selectNextIndex(3);
					break;
				}
				default:
				{
					delay = -1;
					break;
				}
			}
			int screen;
			if (delay == -1) {
				screen = GameConstants.SLOT_READY_SCREEN;
			} else {
				screen = GameConstants.SLOT_DELAY_SCREEN;
			}
			switchScreen(screen);
			return;
		}
		slotSetupStarted = true;
		startLevelSelect(false);
	}

	/**
	 * Every call raises the level by one more step, because spawnCount is added before it is
	 * incremented.
	 */
	private static void chooseNextSlot() {
		int eligible = 0;
		spawnLevel = clampLevel(getSlotLevel(spawnSource) + spawnCount);
		for (int i = 0; i < 5; i++) {
			if (isNotExcluded(i)) {
				eligible++;
			}
		}
		// Pick a random eligible slot, -1 when there is none
		int index = 0;
		// The result of selectTarget is used as a rank among eligible slots. With slots 1, 3 and 4
		// eligible, rank 2 stops at slot 4, and a rank the scan never reaches ends with -1.
		int target = selectTarget(0, eligible);
		int seen = 0;
		while (true) {
			if (index >= 5) {
				index = -1;
				break;
			}
			if (isNotExcluded(index)) {
				if (target == seen) {
					break;
				}
				seen++;
			}
			index++;
		}
		spawnTarget = index;
		spawnParticles(spawnSource, spawnTarget, spawnLevel);
		spawnCount++;
		refreshSlots(true);
		if (bonusBase >= 0) {
			// With a total of 45 and bonusBase 3, this shows 45 * 10 / 100 + 3 = 7, never more
			// than the total itself.
			int total = totalFor(1);
			showEntryCount(1, Math.min(total * 10 / 100 + bonusBase, total));
		}
	}

	/**
	 * Uses the same rank scan as chooseNextSlot, over moves allowed in the current round. The
	 * level is the slot level plus selectTarget(0, 2), clamped and floored at 0. Text 135 marks
	 * the final round, when roundIndex equals roundCount - 1, and the dialog shows the round
	 * counting from 1.
	 */
	private static void startLevelSelect(boolean boo) {
		int slotIdx = bankIndex;
		int level = getSlotLevel(slotIdx);
		int round = roundIndex;
		int eligible = 0;
		for (int i = 0; i < 5; i++) {
			if (checkMoveAllowed(i, round)) {
				eligible++;
			}
		}
		// Pick a random allowed move, -1 when there is none
		int pick = 0;
		int target = selectTarget(0, eligible);
		int count = 0;
		while (true) {
			if (pick >= 5) {
				pick = -1;
				break;
			}
			if (checkMoveAllowed(pick, round)) {
				if (target == count) {
					break;
				}
				count++;
			}
			pick++;
		}
		pickedMove = pick;
		pickLevel = clampLevel(level + selectTarget(0, 2));
		if (pickLevel < 0) {
			pickLevel = 0;
		}
		spawnParticles(slotIdx, pickedMove, pickLevel);
		int lastRound;
		if (roundIndex != roundCount - 1) {
			lastRound = 0;
		} else {
			lastRound = 1;
		}
		int textId;
		if (lastRound == 0) {
			textId = 133;
		} else {
			textId = 135;
		}
		GameScreen.showDialog(selectedSlot, pickedMove, pickLevel, textId, roundIndex + 1, boo);
		restartStage(GameConstants.PICK_SCREEN, true);
		// Stored only after restartStage, so that call still sees the previous pick in lastPick.
		lastPick = pickedMove;
		refreshStatus();
	}

	// Runs a weighted random entry of a fighter's script; negative actions jump to another entry
	private static void runScript(int fighter, int entry) {
		int total = 0;
		// Pass 0 adds up the positive weights of every record in the entry and then turns the
		// total into a random number below it. Pass 1 subtracts weights in the same order and acts
		// on the first record that brings the total to zero or below. If no record has a positive
		// weight, nothing runs.
		for (int pass = 0; pass != 2; pass++) {
			int next;
			// A record is an action byte, then column bytes that are each followed by
			// byteTable[column] value bytes, ending in -1. A further -1 in the action position
			// ends the entry.
			for (int pos = entryRefs[entry]; scriptBytes[pos] != -1; pos = next + 1) {
				next = pos + 1;
				byte column = scriptBytes[next];
				int weight = 0;
				for (; column != -1; column = scriptBytes[next]) {
					// The fighter's scriptColumns row chooses which value byte after each column
					// counts toward the weight.
					weight += scriptBytes[next + scriptColumns[fighter][column] + 1];
					next += byteTable[column] + 1;
				}
				if (weight > 0) {
					if (pass != 0) {
						total -= weight;
						// With weights 3, 0 and 5 the total is 8: a draw of 0 to 3 picks the first
						// record and 4 to 7 picks the third, as the zero weight is skipped.
						if (total <= 0) {
							byte head = scriptBytes[pos];
							// A negative action jumps to another entry, so -3 runs entry 2 with a
							// fresh draw.
							if (head < 0) {
								runScript(fighter, -1 - head);
								return;
							}
							int state = -1;
							byte action = scriptBytes[pos];
							switch (action) {
								case 0:
									break;
								case 1:
									if (flagMap[fighter]) {
										state = 2;
										break;
									}
									state = 1;
									break;
								case 2:
									if (!flagMap[fighter]) {
										state = 2;
										break;
									}
									state = 1;
									break;
								case 3:
									if (random.nextInt() % 2 == 0) {
										state = 3;
										break;
									}
									state = 4;
									break;
								case 4:
									state = 5;
									break;
								case 5:
									startTimer(fighter);
									break;
								default:
									if (hasFlag(fighter, 6) && matchesState(fighter, 4, action - 10) && hasCountdown(fighter)) {
										clearFighterFlag(fighter, 6, -1);
									}
									break;
							}
							if (state != -1) {
								int refresh;
								// State 5 is set without refreshObjectState; every other state is
								// refreshed.
								if (state == 5) {
									refresh = 0;
								} else {
									refresh = 1;
								}
								setFighterState(fighter, state, -1);
								if (refresh != 0) {
									refreshObjectState(fighter, state);
									return;
								}
							}
							return;
						}
					} else {
						total += weight;
					}
				}
			}
			if (total != 0) {
				total = Math.abs(random.nextInt()) % total;
			}
		}
	}

	/**
	 * A negative fighter draws that pose and then text 146. A locked fighter is shown as pose -1
	 * unless revealAll is set, or confirmPending is set on the unmirrored side. The name is
	 * centred at y + 35, with the subtitle one title-font height plus 1 pixel below it.
	 */
	private static void drawFighterCard(Graphics graphics, int fighter, int x, int y, boolean mirrored, int subtitleId, boolean highlighted) {
		int shown;
		if (fighter >= 0) {
			if (!isUnlocked(fighter)) {
				if (confirmPending && !mirrored) {
					shown = fighter;
				} else if (!revealAll) {
					shown = -1;
				} else {
					shown = fighter;
				}
			} else {
				shown = fighter;
			}
		} else {
			shown = fighter;
		}
		drawLayout(graphics, shown, mirrored, x, y + 27, highlighted);
		if (fighter >= 0) {
			if (shown >= 0) {
				int textY = y + 35;
				String name = byteTextFor(nameTextIds[fighter]);
				int titleFont = fontIds[0];
				drawText(titleFont, name, x - textWidth(titleFont, name) / 2, textY);
				String subtitle;
				if (confirmPending && !mirrored) {
					formatText(68, 383, 69, 15);
					subtitle = byteTextFor(383);
				} else {
					subtitle = byteTextFor(subtitleId);
				}
				int subtitleFont = fontIds[1];
				drawText(subtitleFont, subtitle, x - textWidth(subtitleFont, subtitle) / 2, textY + fontHeight(titleFont) + 1);
			} else if (!confirmPending || mirrored) {
				int variant;
				// Fighters 2 and 3 use variants 2 and 3 and every other fighter uses 0, so the
				// formatted value is 3, 4 or 1.
				switch (fighter) {
					case 2:
						variant = 2;
						break;
					case 3:
						variant = 3;
						break;
					case 4:
						variant = 0;
						break;
					default:
						variant = 0;
						break;
				}
				formatText(138, 395, 139, variant + 1);
				setSpriteText(iconSprite, 395);
				setSpriteParam(iconSprite, 70);
				drawSpriteAt(iconSprite, x - spriteWidth(iconSprite) / 2, y - spriteHeight(iconSprite) / 2);
				return;
			}
			return;
		}
		int font = fontIds[0];
		int textX = x - textWidth(font, byteTextFor(146)) / 2;
		drawText(font, byteTextFor(146), textX, y + 35);
	}

	/**
	 * Pose 4 moves 7 pixels toward the unmirrored left and shares layer 1 with pose 1. Mirroring
	 * measures the anchor from the other edge: with frameWidth 40 and anchorX 12, the origin
	 * becomes 28. Pose -1 draws like pose 0 but in frame mode 1, and highlighting only applies
	 * when unmirrored.
	 */
	public static void drawLayout(Graphics graphics, int pose, boolean mirrored, int x, int y, boolean highlighted) {
		int layer = 0;
		switch (pose) {
			case 4:
			{
				int shift;
				if (!mirrored) {
					shift = -7;
				} else {
					shift = 7;
				}
				x += shift;
			}
			// falls through: pose 4 uses layer 1 too
			case 1:
				layer = 1;
				break;
			default:
				break;
		}

		int width = frameWidth;
		int originX = anchorX;
		int originY = anchorY;
		if (mirrored) {
			originX = width - originX;
		}
		int drawY = y - originY;
		int poseIndex = -1;
		int drawX = x - originX;
		int frameMode;
		if (!mirrored && highlighted) {
			frameMode = 2;
		} else {
			frameMode = 0;
		}
		int partId = 12;
		switch (pose) {
			case -1:
				frameMode = 1;
				// falls through
			case 0:
				poseIndex = 1;
				break;

			case 1:
			case 3:
				poseIndex = 2;
				partId = 13;
				break;

			case 2:
				partId = 9;
				poseIndex = 0;
				break;

			case 4:
				poseIndex = 3;
				partId = 11;
				break;

			default:
				break;
		}

		for (int i = 0; i != partLayers[layer].length; i++) {
			int part = partLayers[layer][i];
			// Only parts matching the pose's part id, or part 15, get a new frame; a result of -1
			// leaves the current frame unchanged.
			if (part == partId || part == 15) {
				int frame = frameFor(layer + 5, i, frameMode);
				if (frame != -1) {
					setPartFrame(part, frame);
				}
			}
		}
		drawGlyphRun(poseSprites[poseIndex], graphics, mirrored, partColors, partLayers[layer], 0, drawX, drawY, frameWidth);
	}

	/**
	 * The bar is 71 by 9 pixels with 69 pixels inside, and it scales values out of 50. A value of
	 * 25 gives 25 * 100 / 50 = 50 percent, which is 69 * 50 / 100 = 34 pixels. The selected bar
	 * gets a larger backing box, centred on the bar, and side arrows that switch to the held image
	 * while the key is held.
	 */
	private static void drawStatBar(Graphics graphics, int x, int y, int labelId, int formatId, int tokenId, int valueTextId, int baseValue, int value, boolean selected) {
		int boxHeight;
		int boxWidth;
		int color;
		int font;
		if (selected) {
			boxHeight = 13;
			boxWidth = 75;
			color = 16777215;
			font = fontIds[0];
		} else {
			boxWidth = 73;
			font = fontIds[1];
			color = 9079434;
			boxHeight = 11;
		}
		int barX = x + 1;
		int barY = y + fontHeight(font) - 1;
		graphics.setColor(color);
		graphics.fillRect(barX + 71 / 2 - boxWidth / 2, barY + 9 / 2 - boxHeight / 2, boxWidth, boxHeight);
		graphics.setColor(0);
		graphics.fillRect(barX, barY, 71, 9);
		int inner = 71 - 2;
		int baseLength = inner * (baseValue * 100 / 50) / 100;
		int valueLength = inner * (value * 100 / 50) / 100;
		// keep a raised value visible over the base bar
		if (value > baseValue && valueLength == baseLength) {
			baseLength--;
		}
		// The value bar is drawn first and the base bar on top of it, so only the part above the
		// base keeps the value image.
		drawStretched(graphics, 655371, barX + 1, barY + 1, valueLength, -1);
		drawStretched(graphics, 655370, barX + 1, barY + 1, baseLength, -1);
		if (selected) {
			int leftX;
			int leftY;
			int leftIcon;
			if (decreaseHeld) {
				leftX = barX - imageWidth(1638414) - 3;
				leftY = barY + 9 / 2 - imageHeight(1638414) / 2;
				leftIcon = 1638414;
			} else {
				leftIcon = 1638413;
				leftX = barX - imageWidth(1638413) - 3;
				leftY = barY + 9 / 2 - imageHeight(1638413) / 2;
			}
			int rightY;
			int rightX;
			int rightIcon;
			if (!increaseHeld) {
				rightY = barY + 9 / 2 - imageHeight(1638415) / 2;
				rightX = barX + 71 + 3;
				rightIcon = 1638415;
			} else {
				rightY = barY + 9 / 2 - imageHeight(1638416) / 2;
				rightIcon = 1638416;
				rightX = barX + 71 + 3;
			}
			drawSprite(graphics, leftIcon, leftX, leftY, 0);
			drawSprite(graphics, rightIcon, rightX, rightY, 0);
		}
		formatText(formatId, valueTextId, tokenId, value);
		drawText(font, byteTextFor(labelId), x, y);
		// The value text is right-aligned to x + 73, the same width as the unselected box.
		int valueX = x + 73 - textWidth(font, byteTextFor(valueTextId));
		drawText(font, byteTextFor(valueTextId), valueX, y);
	}

	/**
	 * The text is centred on the screen; when selected, an arrow sits 6 pixels to each side,
	 * centred on the line height.
	 */
	private static void drawCenteredTitle(Graphics graphics, int y, int textId, boolean selected) {
		int font;
		if (!selected) {
			font = fontIds[1];
		} else {
			font = fontIds[0];
		}
		int width = textWidth(font, byteTextFor(textId));
		int height = fontHeight(font);
		int textX = screenWidth() / 2 - width / 2;
		drawText(font, byteTextFor(textId), textX, y);
		if (selected) {
			int leftX = textX - 6 - imageWidth(655367);
			int arrowY = y + height / 2 - imageHeight(655367) / 2;
			drawSprite(graphics, 655367, leftX, arrowY, 0);
			drawSprite(graphics, 655368, textX + width + 6, arrowY, 0);
		}
	}

	//draw a framed cell
	public static void drawFrame(Graphics graphics, int size, int flags, int x, int y) {
		// Bit 1 draws a background sprite centred at x + 16, y + 16, before the borders so they
		// are drawn over it.
		if ((flags & 1) != 0) {
			drawSprite(graphics, 1638405, x + 16 - imageWidth(1638405) / 2, y + 16 - imageHeight(1638405) / 2, 0);
		}
		graphics.setColor(0);
		graphics.drawRect(x - 1, y - 1, size + 1, size + 1);
		// Bit 2 draws a two-pixel border in colour -1; without it there is a single grey ring.
		if ((flags & 2) != 0) {
			graphics.setColor(-1);
			graphics.drawRect(x - 2, y - 2, size + 3, size + 3);
			graphics.drawRect(x - 3, y - 3, size + 5, size + 5);
		} else {
			graphics.setColor(9079434);
			graphics.drawRect(x - 2, y - 2, size + 3, size + 3);
		}
		// Bits 4 and 8 both put an icon under the cell, and bit 4 wins when both are set.
		if ((flags & 0xc) != 0) {
			int icon;
			if ((flags & 4) != 0) {
				icon = 1638418;
			} else {
				icon = 1638419;
			}
			drawSprite(graphics, icon, x - 2, y + size + 4, 0);
		}
		if ((flags & 0x30) != 0) {
			drawSprite(graphics, 1638417, x - 2, y - 4, 32);
		}
	}

	/**
	 * The header text is picked by how many values fillSlotValues reports: 2 or 3 get their own
	 * header, and any other count uses 326. Placeholders 200 to 202 in text 399 are filled with
	 * kind names, one per reported value. Text 399 has to be complete before it is put into text
	 * 377 at rowB, next to the stat value at rowA.
	 */
	private static void showEntryInfo(int slot, int entry, int rowA, int rowB) {
		int[] values = new int[3];
		int statValue = getStatValue(slot, entry);
		int count = fillSlotValues(slot, entry, values);
		int headerId;
		switch (count) {
			case 2:
				headerId = 327;
				break;
			case 3:
				headerId = 328;
				break;
			default:
				headerId = 326;
				break;
		}
		setText(399, byteTextFor(headerId));
		if (count >= 1) {
			replaceSubstringWithString(399, 399, 200, kindTextId(getKindOf(values[0])));
		}
		if (count >= 2) {
			replaceSubstringWithString(399, 399, 201, kindTextId(getKindOf(values[1])));
		}
		if (count >= 3) {
			replaceSubstringWithString(399, 399, 202, kindTextId(getKindOf(values[2])));
		}
		replaceSubstringWithString(377, 377, rowA, statValue);
		replaceSubstringWithString(377, 377, rowB, 399);
	}

	/**
	 * The 4-byte records sit after the last section, at its offset plus three times its length,
	 * and the byte at slot + 3 gives how many there are. A record matches when byte 0 equals the
	 * book's key and byte 1 equals text. The result is its position relative to slot, or 0 when
	 * nothing matches.
	 */
	public static int findEntryOffset(int book, int text) {
		final int slot = entryOffsets[book];
		final int page = entryKeys[book];
		final byte num = byteBuffer[slot + 3];
		final int last = sectionCount(slot) - 1;
		int offset = slotOffset(slot, last) + sectionLength(slot, last) * 3;

		for (int i = 0; i < num; i++) {
			int pos = offset + i * 4;
			if (byteBuffer[slot + pos + 1] == text && byteBuffer[slot + pos + 0] == page) {
				return pos;
			}
		}
		return 0;
	}
}
