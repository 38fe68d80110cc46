/*
 * Renders and measures text with bitmap fonts kept in the static fonts array, and runs a two-sided
 * battle through static arrays indexed by side 0 or 1. Every text call takes an item id whose type
 * must be 8, and byte 0 of that item picks the font; any other type is printed and ends in a
 * NullPointerException. Player input enters receiveAction, which walks the flagTable row of the
 * player's current actionState and passes matches to applyAction, which always finishes in
 * releaseSlot. startBattle loads the tables and queues commands before play, then updateBattle
 * advances the phase each frame while changed is set, and drawStatusBar draws the menu row and a
 * history row that scrolls by itself.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DisplayUtil implements Enumeration {

	private static final char[][] charTable;

	private static final char[] charMap;

	private static final byte[] headerBytes;

	private static final byte[] trailerBytes;

	private static final byte[] byteTable2;

	/**
	 * Each row must hold its own index at position 0; from position 2 it holds groups of five
	 * values, and a -1 where a group would start ends the row.
	 */
	private static final int[][] flagTable;

	public static final int[] primaryKeyOrder;

	public static final int[] secondaryKeyOrder;

	public static final int[] tertiaryKeyOrder;

	private static int[] auxValues;

	private static short[] lineRanges;

	private static DisplayUtil[] fonts;

	private static int[] pendingMoves;

	private static boolean enabled;

	private static byte[][] moveRows;

	private static DisplayUtil current;

	private static boolean initialized;

	private static int currentIndex;

	private static boolean[] slotFlags;

	private static int[] lastIndex;

	private static int[][] rangeTable;

	private static int[] comboSteps;

	private static int[][][] menuLayout;

	private static DisplayUtil listenerList;

	private static int[] fontIds;

	private static boolean dirty;

	private static int[][] actionParams;

	/**
	 * Elapsed time is measured by subtracting stored currentTime() values, and updateBattle
	 * compares those differences in milliseconds.
	 */
	private static int[] timers;

	private static int[] cursorTable;

	private static boolean changed;

	private static boolean busyFlag;

	private static boolean animating;

	private static int[] adjust;

	private static int resultCode;

	private static int[] iconSizes;

	private static int[] extraValues;

	private static int[] baseTimes;

	private static int baseCount;

	private static int[] attackStrength;

	private static int[] history;

	private static int[] uniqueMoves;

	private static int bottomRow;

	private static int menuItemCount;

	private static int selectedSlot;

	/**
	 * Horizontal scroll offset of the history row in pixels; drawStatusBar keeps it at 0 or above
	 * and trims it so the row does not pass scrollLimit.
	 */
	private static int bitCursor;

	private static int rowOffset;

	private static int[] menuItems;

	private static int menuColumn;

	private static int[] baseDamage;

	/**
	 * Pixels per second for bitCursor; drawStatusBar only ever stores zero or a negative value
	 * here.
	 */
	private static int scrollSpeed;

	private static int extraCount;

	private static int[] chainTable;

	private static int totalRounds;

	private static int[] comboIndices;

	private static int roundCount;

	private static int[] columnOffsets;

	private static int lastFrameTime;

	private static int[] actionState;

	/**
	 * -1 means the two-second wait in phase 1 has not started yet.
	 */
	private static int waitStart;

	private static int phase;

	private static int introStep;

	private static int phaseElapsed;

	private static int stepCount;

	private static int activeSide;

	private static int pendingCount;

	private static int introStart;

	private static int layoutWidth;

	private static int queueSize;

	private static int phaseBaseTime;

	public static int screenHeight;

	public static boolean[] playerFlags;

	public static byte[][] paletteRows;

	public static boolean[] flagMap;

	public static int[] fighterState;

	public static int[] actionTable;

	public static int[] actionKind;

	public static int scrollLimit;

	public static int eventCount;

	public static int loadStep;

	public static int slideOffset;

	public static int footerHeight;

	private DisplayUtil page;
	private short[] glyphOffsetY;
	private byte[] glyphWidths;
	private byte[] glyphTops;
	private byte[] glyphHeights;
	private short[] glyphOffsetX;
	private int charSpacing;
	private Image image;
	private int ascent;
	private int lineHeight;
	public int baseline;

	/**
	 * Draws count characters of s from start, with y taken as the baseline, clipping each glyph
	 * from the font's page image to its own rectangle.
	 */
	public static void drawString(int itemId, String s, int start, int count, int x, int y) {
		switch (getItemType(itemId)) {
			case 8:
				byte fontIndex = getItemByte(itemId, 0);
				DisplayUtil font = fonts[fontIndex];
				byte column = getItemByte(itemId, 1);
				DisplayUtil columnPage = font.page;
				columnPage.setColumn(column);
				Graphics g = GameCanvasScreen.getInstance().getGraphics();
				int oldClipX = g.getClipX();
				int oldClipY = g.getClipY();
				int oldClipWidth = g.getClipWidth();
				int oldClipHeight = g.getClipHeight();
				// Moves y from the baseline to the top of the line, which is where the line-level
				// visibility test and glyphTops are measured from.
				y -= font.ascent;
				// If text is visible...
				if ((y <= (oldClipY + oldClipHeight)) && (y + font.lineHeight >= oldClipY)) {
					int index = start;
					// Stops as soon as the pen passes the right edge of the clip, so characters
					// past it are never read or drawn.
					while ((index < (start + count))
							&& (x <= (oldClipX + oldClipWidth))) {
						int charPos = index;
						index++;
						char ch = s.charAt(charPos);
						int glyph = font.glyphIndex(ch);
						int glyphY = y + font.glyphTops[glyph];
						int glyphWidth = font.glyphWidths[glyph];
						int glyphHeight = font.glyphHeights[glyph];
						// A glyph lying wholly left of the clip is skipped, but x still advances
						// past it below.
						if (!(x + glyphWidth <= oldClipX)) {
							// clip the glyph rectangle against the current clip
							int clipTop;
							if (oldClipY > glyphY) {
								clipTop = oldClipY;
							} else {
								clipTop = glyphY;
							}
							int clipHeight;
							if (oldClipY + oldClipHeight > glyphY + glyphHeight) {
								clipHeight = (glyphY + glyphHeight) - clipTop;
							} else {
								clipHeight = (oldClipY + oldClipHeight) - clipTop;
							}
							int clipLeft;
							if (oldClipX > x) {
								clipLeft = oldClipX;
							} else {
								clipLeft = x;
							}
							int clipWidth;
							if (oldClipX + oldClipWidth > x + glyphWidth) {
								clipWidth = (x + glyphWidth) - clipLeft;
							} else {
								clipWidth = (oldClipX + oldClipWidth) - clipLeft;
							}
							// The clip is narrowed to the glyph's own box, so only that glyph's
							// part of the shared page image shows.
							if ((clipHeight > 0) && (clipWidth > 0)) {
								GameCanvasScreen.setClip(g, clipLeft, clipTop, clipWidth, clipHeight);
								DisplayUtil glyphPage = font.page;
								// The whole page image is shifted so the glyph's source position
								// lands on the pen; for example, with glyphOffsetX 30 and x 10 the
								// image is drawn at -20, putting sheet column 30 at screen column
								// 10.
								int imageX = x
										- font.glyphOffsetX[glyph];
								int imageY = glyphY
										- font.glyphOffsetY[glyph];
								g.drawImage(glyphPage.image, imageX, imageY, 0);
							}
						}
						x += font.glyphWidths[glyph] + font.charSpacing;
					}
					// Restores the caller's clip after all the per-glyph clips.
					GameCanvasScreen.setClip(g, oldClipX, oldClipY, oldClipWidth, oldClipHeight);
				}
				break;
			default:
				System.out.println("unrecognized Font type "
						+ getItemType(itemId));
				throw new NullPointerException();
		}
	}

	/**
	 * Returns how many characters from begin fit in width. The spacing after a character is added
	 * only once that character has fitted. For example, with widths 5, 5, 5, spacing 1 and width
	 * 11, the running total goes 5, 6, 11, 12 and then 17 breaks, so the result is 2.
	 */
	private static int charsFitting(String str, int itemId, int begin, int width) {
		switch (getItemType(itemId)) {
			case 8:
				// Counts the characters from begin that fit into width.
				int end = begin;
				int usedWidth = 0;
				byte fontIndex = getItemByte(itemId, 0);
				DisplayUtil font = fonts[fontIndex];
				int baseline = font.baseline;

				int length = str.length();

				while (!(end == length)) {
					char ch = str.charAt(end);
					usedWidth = usedWidth + font.charWidth(ch);
					if (usedWidth > width) {
						break;
					}
					usedWidth += font.charSpacing;
					end++;
				}
				return end - begin;
			default:
				System.out.println("unrecognized Font type "
						+ getItemType(itemId));
				throw new NullPointerException();
		}
	}

	/**
	 * Sums each character's width and spacing, walking backward from the last character, then
	 * removes one trailing spacing. For widths 4 and 6 with spacing 2 this gives 4+2+6+2-2 = 12. A
	 * count of 0 returns 0.
	 */
	public static int stringWidth(int itemId, String str, int offset, int count) {
		switch (getItemType(itemId)) {
			case 8:
				byte fontIndex = getItemByte(itemId, 0);

				DisplayUtil font = fonts[fontIndex];
				int baseline = font.baseline;
				int width = 0;
				for (int i = offset + count - 1; i >= offset; i--) {
					width += font.charWidth(str.charAt(i));
					width += font.charSpacing;
				}
				if (count > 1) { // no spacing after the last character
					width -= font.charSpacing;
				}
				return width;
			default:
				System.out.println("unrecognized Font type "
						+ getItemType(itemId));
				throw new NullPointerException();
		}
	}

	public static int getHeight(int itemId) {
		switch (getItemType(itemId)) {
			case 8:
				byte fontIndex = getItemByte(itemId, 0);
				// The font's full lineHeight, the same value drawString uses to decide whether a
				// line is visible.
				return fonts[fontIndex].lineHeight;
			default:
				System.out.println("unrecognized Font type "
						+ getItemType(itemId));
				throw new NullPointerException();
		}
	}

	/**
	 * Notify all fighter listeners about the current action
	 * @param itemId - item id
	 * @param effectInitData - data passed to each listener
	 * @param effectInitDataLength - amount of entries to use
	 */
	public static void notifyFighters(int itemId, int[] effectInitData, int effectInitDataLength) {
		Enumeration fighters = listenerList.fighterEnumeration();
		while (fighters.hasMoreElements()) //for each fighter
		{
			// Each enumerated element is an Integer item id. Every listener must be of type 37,
			// and the first one that is not throws, leaving the later listeners unnotified.
			int listenerId = ((Integer) fighters.nextElement()).intValue();
			switch (getItemType(listenerId)) {
				case 37:
					insertRun(listenerId, itemId, effectInitData, effectInitDataLength);
					break;
				default:
					System.out
							.println("unrecognized FighterListener type "
									+ getItemType(listenerId));
					throw new NullPointerException();
			}
		}
	}

	/**
	 * Process an action
	 * @param playerActionIds - index of the player
	 * @param actionId - id of the action
	 * @param fromKey - key or parameter of the action
	 * @return true if it was processed
	 */
	public static boolean receiveAction(int playerActionIds, int actionId, int fromKey) {
		boolean processed = true;
		// Checks the row layout before any state changes; a row whose first value is not its own
		// index aborts the call.
		if (flagTable[actionState[playerActionIds]][0] != actionState[playerActionIds]) {
			throw new ArrayIndexOutOfBoundsException(
					"ActionStateProcessor.receive: wrong action table configuration; actionState = "
							+ actionState);
		}
		// actionId 4 skips the table completely and starts a combo from the player's palette row,
		// in the else branch.
		if (actionId != 4) {
			if (actionState[playerActionIds] == 0) { // if initial state
				if (actionId == 2) {
					// In the initial state, actionId 2 goes to matchCombo, and the table is not
					// consulted.
					return matchCombo(playerActionIds, fromKey);
				}
			}
			int[] currentActions = flagTable[actionState[playerActionIds]];
			// entries of five values: actionKey, param, nextState, stateAction, value; -1 ends the list
			for (int currentAction = 2; currentActions[currentAction] != -1; currentAction += 5) {
				boolean matches = false;
				int actionKey = currentActions[currentAction + 0];
				int param = currentActions[currentAction + 1];
				int nextState = currentActions[currentAction + 2];
				int stateAction = currentActions[currentAction + 3];
				int value = currentActions[currentAction + 4];
				// Only keys 0 to 3 can match, so an entry with any other key never fires even when
				// it equals actionId.
				if (actionKey == actionId) {
					switch (actionKey) {
						// a zero param matches any key
						case 0:
						case 1:
						case 2:
						case 3:
							if (param != 0) {
								if (fromKey == param) {
									matches = true;
								}
							} else {
								matches = true;
							}
					}
				}
				// Every matching entry reaches applyAction, but applyAction acts only when
				// nextState is 0, and that same case ends the scan with true. Matches with any
				// other nextState leave the loop running.
				if (matches) {
					applyAction(playerActionIds, actionId, fromKey, nextState,
							stateAction, value);

					if (nextState == 0) {
						return processed;
					}
				}
			}
			// Reached when no entry with nextState 0 matched.
			return false;
		} else {
			// Palette rows use 7 bytes per key, and step 0 sits at fromKey * 7, so fromKey 2 reads
			// index 14.
			byte board_State_Value = paletteRows[actionTable[playerActionIds]][fromKey
					* 7];

			if (isTitleSlot(playerActionIds, board_State_Value)) {
				return false;
			} else {

				// Records the combo key and resets its step, so later stateAction 2 transitions
				// read steps 1, 2 and so on of this same row.
				lastIndex[playerActionIds] = fromKey;
				comboSteps[playerActionIds] = 0;
				releaseSlot(playerActionIds,
						setTypeState(playerActionIds,
								board_State_Value));

				return true;
			}
		}
	}

	/**
	 * Apply an action
	 * @param playerActionIds - index of the player
	 * @param actionId - id of the action
	 * @param fromKey - key or parameter of the action
	 * @param nextState - the action is applied only when this is 0
	 * @param stateAction - kind of transition to perform
	 * @param targetState - state passed on when a transition happens
	 */
	public static void applyAction(int playerActionIds, int actionId,
								   int fromKey, int nextState, int stateAction, int targetState) {
		// A nonzero nextState makes the whole call do nothing, including releaseSlot.
		if (nextState == 0) {
			boolean transition = false;
			// actionKind selects a 13-byte block within the player's moveRows row.
			int actionState_1 = actionKind[playerActionIds];
			switch (stateAction) {
				case 3:
				case 4:
					// When kind 9 cannot act, the switch ends with transition still false, so the
					// slot is released with state 7.
					if (actionKind[playerActionIds] == 9 && !TurnState.canAct(playerActionIds, actionTable[playerActionIds])) {
						break;
					}
					if (stateAction == 4) {
						// StateAction 4 reruns as stateAction 2 with the same arguments; returning
						// here keeps releaseSlot from running a second time.
						applyAction(playerActionIds, actionId, fromKey, nextState, 2, targetState);
						return;
					}
					// falls through
				case -1:
					transition = true;
					// Stateaction 3 falls through to here and counts as a transition; in action
					// state 3 the pending move is dispatched first.
					if (actionState[playerActionIds] == 3) {
						dispatchCharEvents(playerActionIds,
								pendingMoves[playerActionIds]);
					}
					break;
				case 0: {
					// Bytes 8 and 9 of the kind's block, where -1 means none; kind 2 reads indexes
					// 34 and 35.
					byte firstMove = moveRows[actionTable[playerActionIds]][actionState_1
					* 13 + 8];
					byte secondMove = moveRows[actionTable[playerActionIds]][actionState_1
					* 13 + 9];
					// fromKey 13 picks the first move and 11 the second. The passed targetState is
					// kept unchanged for the release.
					if (fromKey == 13 && firstMove != -1) {
						transition = true;
						pendingMoves[playerActionIds] = firstMove;
					}
					if (fromKey == 11 && secondMove != -1) {
						pendingMoves[playerActionIds] = secondMove;
						transition = true;
					}
					if (transition) {
						// Only the first two actionParams values go to the listeners, with the key
						// stored in position 1.
						actionParams[playerActionIds][1] = fromKey;
						notifyFighters(playerActionIds,
								actionParams[playerActionIds], 2);
					}
					break;
				}
				case 1: {
					// Keys 13, 11 and 9 map to bytes 10, 11 and 12 of the block, and the first
					// match wins. For example, fromKey 9 with kind 1 reads index 25.
					int[] codes = new int[3];
					codes[0] = 13;
					codes[1] = 11;
					codes[2] = 9;

					for (int i = 0; i < codes.length; i++) {
						byte board_State = moveRows[actionTable[playerActionIds]][actionState_1
						* 13 + 10 + i];
						if (fromKey == codes[i] && board_State != -1
								&& isBelowLimit(playerActionIds)) {
							baseDamage[playerActionIds]++;
							transition = true;
							targetState = setTypeState(
									playerActionIds, board_State);
							break;
						}
					}
					break;
				}
				case 2:
					transition = true;
					// A transition is always reported here. With a live combo below the limit, the
					// step advances; for example, lastIndex 3 with step 2 reads index 23.
					if (lastIndex[playerActionIds] != -1 && isBelowLimit(playerActionIds)) {
						comboSteps[playerActionIds]++;
						byte board_State = paletteRows[actionTable[playerActionIds]][lastIndex[playerActionIds] * 7 + comboSteps[playerActionIds]];
						if (board_State != -1) {
							baseDamage[playerActionIds]++;
							targetState = setTypeState(
									playerActionIds, board_State);
							break;
						}
						// A -1 step ends the combo, but the passed targetState is still used
						// because transition stays true.
						lastIndex[playerActionIds] = -1;
					}
					break;
				default:
					break;
			}
			if (!transition) {
				// State 7 is what the slot receives whenever no branch accepted the action.
				targetState = 7;
			}

			releaseSlot(playerActionIds, targetState);
		}
	}

	public static void startBattle(int coq, int combattantType, int soonQuitting, boolean b) {
		try {
			// keeps the InterruptedException handler below reachable
			if (false) {
				throw (InterruptedException) null;
			}
			// Progress advances 2, 5, 10, 15 and then 100, and it reaches 100 only when every step
			// finishes without an exception. Slot 1 is set up before slot 0.
			resetBattle();
			initBattle();
			GameCanvasScreen.getInstance().setProgressTarget(2);
			TrackRenderer.resetTrack();
			clearScreen();
			GameCanvasScreen.getInstance().setProgressTarget(5);
			int i = 0;
			initSlot(1, coq, false);
			GameCanvasScreen.getInstance().setProgressTarget(10);
			initSlot(0, combattantType, b);
			GameCanvasScreen.getInstance().setProgressTarget(15);
			clearScreen();
			int moveCount = 0;
			// collect the distinct move ids of both players
			for (; i != 2; i++) {
				int itemId1 = actionTable[i] * 26 + 1;
				int itemId2 = itemId1 + 25;
				while (itemId1 != itemId2) {
					if (byteTable2[itemId1] != -1) {
						int seen = 0;
						while (seen != moveCount) {
							if (uniqueMoves[seen] == byteTable2[itemId1]) {
								break;
							}
							seen++;
						}
						if (seen == moveCount) {
							uniqueMoves[moveCount] = byteTable2[itemId1];
							moveCount++;
						}
					}
					itemId1 += 5;
				}
			}
			for (int moveIndex = 0; moveIndex != moveCount; moveIndex++) {
				int strengthCount = 0;
				int moveId = uniqueMoves[moveIndex];
				int sameTypeOffset;
				// When both sides share the same table, column offset 0 becomes 2 for any side
				// whose flagMap is false.
				if (actionTable[1] == actionTable[0]) {
					sameTypeOffset = 2;
				} else {
					sameTypeOffset = 0;
				}
				for (int side = 0; side != 2; side++) {
					int pos = actionTable[side] * 26 + 1;
					int end = pos + 25;
					while (pos != end) {
						if (byteTable2[pos] != moveId) {
							pos += 5;
							continue;
						}
						int base = pos + 1;
						columnOffsets[0] = !flagMap[side] ? sameTypeOffset : 0;
						int flipped = flagMap[side] ? 1 : 0;

						for (int k = 0; k != columnOffsets.length; k++) {
							int entryPos = base + columnOffsets[k];
							byte entry = byteTable2[entryPos];
							// A -1 column is packed as 0.
							if (entry == -1) {
								entry = 0;
							}
							int packed = packMove(flipped, entry);
							// Equal values in a row are collapsed, so attackStrength holds only
							// changes between consecutive packed values.
							if (k == 0
									|| attackStrength[strengthCount - 1] != packed) {
								attackStrength[strengthCount++] = packed;
							}
						}
						pos += 5;
					}
				}
				if (moveId == 19 && strengthCount == 1) {
					int extraIndex = strengthCount + 1;
					int flip;
					if ((attackStrength[strengthCount] & 3) == 0) {
						flip = 1;
					} else {
						flip = 0;
					}
					attackStrength[extraIndex] = packMove(flip, 0);
					strengthCount = extraIndex + 1;
				}
				// One command is queued for each distinct move id, carrying the first
				// strengthCount packed values.
				pushCommand(moveId, attackStrength, strengthCount);
				if (1 == 0) {
					break;
				}
			}

			clearScreen();
			// These state commands are queued before TurnState.reset and before loadQueued(20)
			// processes the queue.
			pushStateCommand(18, 0);
			pushStateCommand(17, 0);
			pushStateCommand(14, 0);
			pushStateCommand(1, 1);
			TurnState.reset();
			loadQueued(20);
			clearScreen();
			GameCanvasScreen.getInstance().setNextScreen(
					soonQuitting);
			GameCanvasScreen.getInstance().setProgressTarget(100);
		} catch (InterruptedException ie) {
			// On interruption the battle data is cleared and next screen -2 is selected in place
			// of soonQuitting.
			GameCanvasScreen.getInstance().clearFlags();
			resetBattle();
			clearBuffers();
			GameCanvasScreen.getInstance().setNextScreen(-2);
		} catch (Exception thr) {
			// Any other exception is only printed, so progress never reaches 100 and no next
			// screen is set.
			thr.printStackTrace();
		} catch (OutOfMemoryError e) {
			// loading is abandoned
		}
	}

	/**
	 * Each call also advances the scroll from the time elapsed since the previous call, so it has
	 * to run every frame for the motion to stay smooth.
	 */
	public static void drawStatusBar(int x, int y, int anchor) {
		Graphics g = GameCanvasScreen.getInstance().getGraphics();
		// Draws the header string 398 at y 36 and the menu items below it, each centered in a cell
		// of item 917504. A 40-pixel cell with 20-pixel text puts the text 10 pixels in from the
		// cell edge.
		if (menuItemCount > 0) {
			int menuFont = fontIds[0];
			int itemIndex = 0;
			drawText(menuFont, getString(398), 4, 36);
			int rowY = 36 + (getHeight(menuFont) + 1);
			int slotWidth = getItemWidth(917504);
			int slotX = 4;
			int slotHeight = getItemHeight(917504);
			int menuTextHeight = getHeight(menuFont);
			while (itemIndex < menuItemCount) {
				drawItem(g, 917504, slotX, rowY, 0);
				int textWidth = measureText(menuFont,
						getString(menuItems[itemIndex]));
				drawText(menuFont, getString(menuItems[itemIndex]), slotX
						+ slotWidth / 2 - textWidth / 2, rowY
						+ slotHeight / 2 - menuTextHeight / 2);
				slotX += slotWidth + menuLayout[menuColumn][bottomRow][3];
				itemIndex++;
			}
		}
		int now = currentTime();
		int delta = now - lastFrameTime;
		lastFrameTime = now;
		// Integer division truncates toward zero; for example, 50 ms at speed -30 gives -1500 /
		// 1000 = -1.
		int step = delta * scrollSpeed / 1000;
		// A slow speed over a short frame would truncate to 0 and stall the scroll, so it is
		// forced to one pixel; 20 ms at -30 gives 0, which becomes -1.
		if (scrollSpeed != 0 && step == 0 && delta != 0) {
			step = -1;
		}
		bitCursor += step;
		if (bitCursor < 0) {
			bitCursor = 0;
		}
		int startX = 4 + bitCursor;
		int historyFont = fontIds[0];
		int cellWidth = getItemWidth(917504);
		int cellHeight = getItemHeight(917504);
		int historyTextHeight = getHeight(historyFont);
		int range = 0;
		int cellY = screenHeight - 4 - cellHeight;
		int endX = startX;
		// measure the history row first to limit the scroll offset
		while (range < rangeTable.length) {
			int first = rangeTable[range][0];
			int length = rangeTable[range][1];
			if (first < 0 || length <= 0) {
				break;
			}
			for (int entry = first; entry < first + length;
					entry++) {
				measureText(historyFont,
						getString(resolveTextId(mapId(history[entry]))));
				endX += cellWidth;
			}
			range++;
			endX += 7;
		}
		// Pulls the offset back so the measured row ends at scrollLimit.
		if (endX > scrollLimit) {
			bitCursor -= endX - scrollLimit;
		}
		int drawX = 4 + bitCursor;
		int drawRange = 0;
		// Draws with the same geometry as the measuring pass, but from the corrected offset.
		while (drawRange < rangeTable.length) {
			int first = rangeTable[drawRange][0];
			int length = rangeTable[drawRange][1];
			if (first >= 0 && length > 0) {
				for (int entry = first; entry < first + length;
						entry++) {
					int textId = resolveTextId(mapId(history[entry]));
					int textWidth = measureText(historyFont,
							getString(textId));
					drawItem(g, 917504, drawX, cellY, 0);
					drawText(historyFont,
							getString(textId), drawX + cellWidth / 2
									- textWidth / 2, cellY + cellHeight
									/ 2 - historyTextHeight / 2);
					drawX += cellWidth;
				}
				drawRange++;
				drawX += 7;
				continue;
			}
			break;
		}
		int backSpeed = 0;
		int forwardSpeed = 0;
		// Both speeds are zero or negative and grow with their overshoot, and the more negative
		// one wins. For example, startX 14 gives -20 and an overrun of 6 gives -12, so the speed
		// becomes -20.
		int maxX = 6 * cellWidth + 42 + 4;
		if (drawX > maxX) {
			forwardSpeed = (maxX - drawX) * 2;
		}
		if (startX > 4) {
			backSpeed = (4 - startX) * 2;
		}
		if (forwardSpeed < backSpeed) {
			scrollSpeed = forwardSpeed;
		} else {
			scrollSpeed = backSpeed;
		}
	}

	/**
	 * Fixed item lists exist for some values of i in columns 0 and 1; every other case takes its
	 * count from adjustCount, using the stat index in menuLayout entry 4.
	 */
	private static void loadMenuItems(int i) {
		menuItemCount = 0;
		switch (menuColumn) {
			case 0:
				switch (i) {
					case 0:
						menuItems[0] = 14;
						menuItems[1] = 12;
						menuItemCount = 2;
						break;
					case 1:
						menuItems[0] = 10;
						menuItems[1] = 16;
						menuItemCount = 2;
						break;
					case 2:
						menuItems[0] = 9;
						menuItemCount = 1;
						break;
					case 7:
						menuItems[0] = 19;
						menuItems[1] = 13;
						menuItemCount = 2;
				}
				break;
			case 1:
				switch (i) {
					case 6:
						menuItems[0] = 13;
						menuItems[1] = 11;
						menuItemCount = 2;
						break;
					case 7:
						menuItems[0] = 11;
						menuItems[1] = 13;
						menuItemCount = 2;
				}
		}
		int statIndex = 0;
		if (menuItemCount <= 0) {
			statIndex = menuLayout[menuColumn][bottomRow][4];
			menuItemCount = adjustCount(selectedSlot, statIndex,
					menuItems);
		}
		// Uses string id 398, the header that drawStatusBar draws. The stat index stays 0 whenever
		// a fixed list was used.
		replaceSubstringWithString(
				menuLayout[menuColumn][bottomRow][2], 398, 214,
				getStatValue(selectedSlot, statIndex));
		for (int item = 0; item < menuItemCount; item++) {
			// Converts the ids in place, so menuItems ends up holding the text ids that
			// drawStatusBar passes to getString.
			menuItems[item] = resolveTextId(mapId(menuItems[item]));
		}
	}

	public static void updateBattle() {
		// Nothing advances while changed is false; it is cleared when a match result is set.
		if (changed) {
			// The animating flag makes the win count of activeSide rise only once per stay in
			// phase 1.
			if (!(phase != 1 || animating)) {
				int ek1 = activeSide;
				iconSizes[ek1]++;
				animating = true;
			}
			if (phase == 3) {
				animating = false;
				int ek1 = activeSide;
				// A side needs more than half of totalRounds, so with 3 rounds it needs 2. With a
				// winner set, resultCode becomes -2 and updating stops; otherwise the method
				// returns here on every frame.
				if (iconSizes[ek1] > totalRounds / 2) {
					if (getWinner() != GameConstants.WINNER_OPEN) {
						int icon_size_ek1 = iconSizes[ek1];
						resultCode = -2;
						changed = false;
						return;
					}
					return;
				}

				roundCount++;
				// After nextRound, the switch below runs on the new phase in the same frame.
				nextRound();
			}

			switch (phase) {
				case 0:
					int elapsed = currentTime() - introStart;
					switch (introStep) {
						case 0:
							// Grows by 80 per millisecond until 184320, which takes 2304 ms. Until
							// then the method returns early, so fighters and TurnState are not
							// updated during the slide.
							slideOffset = elapsed * 80;
							if (slideOffset >= 184320) {
								introStep = 1;
								introStart = currentTime();
								resetSlot2(1);
							} else {
								return;
							}
							break;
						case 1:
							// Waits one second after slot 1 is reset before resetting slot 0.
							if (elapsed > 1000) {
								introStep = 2;
								introStart = currentTime();
								resetSlot2(0);
							}
							break;
						case 2:
							if (fighterState[0] == 0) {
								introStep = 3;
							}
							break;
						default:
							break;
					}
					break;
				case 1:
					if (isSpecialType(1) && isSpecialType(0)) {
						// The two-second wait starts the first time both sides are of the special
						// type, and finishRound resets it to -1.
						if (waitStart == -1) {
							waitStart = currentTime();
						}
						if (currentTime() - waitStart > 2000) {
							ensureMenuOpen();
						}
					}
					break;
				case 2:
					phaseElapsed = currentTime() - phaseBaseTime;
					boolean timedOut;
					// the phase times out after 60 seconds
					if (getWinner() != GameConstants.WINNER_UNTIMED) {
						// The 60-second limit does not apply when getWinner reports
						// WINNER_UNTIMED.
						if (phaseElapsed >= 60000) {
							timedOut = true;
						} else {
							timedOut = false;
						}
					} else {
						timedOut = false;
					}

					// The round ends when either base time is zero or the limit has passed, and
					// the elapsed time is capped at the limit.
					if (baseTimes[0] == 0 || baseTimes[1] == 0 || timedOut) {
						phaseElapsed = Math.min(phaseElapsed, 60000);
						// Compares elapsed-to-base ratios by cross-multiplying, and ties go to
						// side 0. With bases 100 and 200 and elapsed times 50 and 120, 200*50 =
						// 10000 <= 100*120 = 12000, so the side is 0.
						activeSide = baseTimes[1] * getElapsed(0) <= baseTimes[0] * getElapsed(1) ? 0 : 1;
						finishRound(1, activeSide, timedOut);
						finishRound(0, activeSide, timedOut);
						waitStart = -1;
						phase = 1;
					}
					break;
				case 3:
					// Phase 3 skips the shared per-frame updates below.
					return;
				default:
					break;
			}
			// Runs for phases 0, 1 and 2, except while the intro slide is still moving.
			resetPhase();
			updateFighter(1);
			updateFighter(0);
			TurnState.update();
		}
	}

}
