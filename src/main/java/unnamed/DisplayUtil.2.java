/*
 * Routes fighter and UI events to handlers chosen by the item type code that getItemType returns.
 * Fighter state changes (dispatchCharEvents, releaseSlot) and fighter keys (processItemEvents)
 * walk listenerList, which accepts only type 37 entries; they update tutorial flags and a bounded
 * key history, and any other type prints a message and throws NullPointerException. handleUiEvents
 * turns a key into confirm (1) or back (2 or 18) and applies it to every entry enumerated from
 * current, usually by popping the history state. applyItemType sets up an item by type, and
 * registering type 37 items there is what puts them in front of the listener loops. All shared
 * state lives in static fields.
 */
package unnamed;

import com.alvazo.project.GameMIDlet;
import java.util.Enumeration;

public class DisplayUtil implements Enumeration
{
	private static final char[][] charTable;
	private static final char[] charBuffer;
	private static final short[] shortTable;
	private static final byte[] byteTable2;
	private static final int[][] flagTable;
	private static final int[][] intRows;
	private static final int[] colorTable;
	public static final int[] valueTable;
	public static final int[] dataTable;
	public static final int[] entryOrder;
	private static long lastTick;
	private static DisplayUtil[] instancePool;
	private static DisplayUtil[] activeInstances;
	private static DisplayUtil activeStrBuf;
	private static boolean active;
	private static long animStart;
	private static int infoIndex;
	/**
	 * Entries enumerated here are the items that handleUiEvents applies confirm and back keys to.
	 */
	private static DisplayUtil current;
	private static boolean paused;
	private static int[] stateTimes;
	private static long startTime;
	private static int gaugeWidth;
	private static int[] indexTable;
	private static int gaugeCounter;
	private static boolean[] dirty;
	private static int[] lastIndex;
	private static int confirmedEntry;
	private static boolean cancelled;
	/**
	 * Rows are (start, length) pairs into history. A row with a negative start or a length of 0 or
	 * less marks the first unused row.
	 */
	private static int[][] rangeTable;
	private static int firstSelection;
	private static int[][][] stepTargets;
	private static boolean autoSave;
	/**
	 * Holds Integer item ids that applyItemType adds for type 37. The fighter loops treat every
	 * other type as an error.
	 */
	private static DisplayUtil listenerList;
	private static boolean enabled2;
	private static int gaugeY;
	private static int gaugeMax;
	private static int[] panelValues;
	private static boolean waiting;
	private static boolean[] activeStates;
	private static boolean cancelFlag;
	private static int secondSelection;
	private static boolean dirty2;
	private static int pendingChoice;
	private static int[] auxValues;
	private static boolean busyFlag;
	private static int xPos;
	private static boolean toggled;
	private static int pendingMode;
	private static boolean ackFlag;
	private static int accumulated;
	private static int[] auxTable;
	private static boolean confirmPending;
	private static int activeCount;
	private static int secondLabel;
	private static int baseX;
	private static int labelDelay;
	private static int promptVariant;
	private static boolean statusReady;
	private static int blinkInterval;
	private static boolean transitionMatched;
	private static int scoreAmount;
	private static boolean selectionCancelled;
	private static int gaugeRatio;
	private static int menuOffset;
	private static int labelState;
	private static int[] widthTable;
	private static int selectedOption;
	private static int[] runTable;
	private static int layoutValue;
	private static int[] rangeBuffer;
	private static int highlight;
	private static int[] baseIds;
	private static int[] attackStrength;
	private static int bankIndex;
	private static int mode;
	private static int multiplier;
	private static int[] history;
	private static int stepCount;
	private static int secondToState;
	private static int frameSkip;
	private static int bitCursor;
	private static int secondFromState;
	private static int hitCount;
	private static int[] baseDamage;
	private static int cachedValue;
	private static int firstFromState;
	private static int[] cellStates;
	private static int[] lookupTable;
	private static int titleId;
	private static int[] copies;
	private static int[] actionState;
	private static int[] bombTimers;
	private static int firstLabel;
	/**
	 * 0 waits for the first pick, 1 waits for the second pick, and 2 means selection is finished
	 * and the screen is popped.
	 */
	private static int confirmState;
	private static int[] cursorIds;
	private static int firstToState;
	private static int messageId;
	private static int tickCount;
	private static int bonusValue;
	private static int gaugeValue;
	private static int menuIndex;
	private static int menuCount;
	private static int keyState;
	private static int elapsedCount;
	private static int gaugeSource;
	private static int endX;
	private static int statusLabel;
	private static int remainingSlots;
	private static int fadeAlpha;
	private static int barCounter;
	private static int barWidth;
	private static int barRatio;
	private static int fileLength;
	private static int barHeight;
	private static int barX;
	private static int barValue;
	private static int barMax;
	private static int barY;
	private static int anchor;
	public static int textMargin;
	public static boolean[] inputBlocked;
	public static boolean dirtyFlag;
	public static int worldId;
	public static int[] actionTable;
	/**
	 * Holds the last state reported for each fighter slot. dispatchCharEvents compares it with the
	 * new state before overwriting it.
	 */
	public static int[] sizeClasses;
	public static int ctMask;
	public static int statusWidth;
	public static int duration;
	public static int panelTop;
	public static int deltaX;
	public static int scrollOffset;
	public static int entryCount;
	public static int defaultWidth;
	public static int pendingItem;
	public static int turnValue;
	public static int currentEntry;
	private int itemData;

	/**
	 * Reports a slot's change from sizeClasses[slot] to state to every type 37 listener, then
	 * resets the fighter and stores the new state. The store has to come after the loop, because
	 * each listener check compares the old value against the from/to pairs.
	 */
	private static void dispatchCharEvents(int slot, int state) {
		int prevState = sizeClasses[slot];

		Enumeration en1 = listenerList.elements();
		while (en1.hasMoreElements()) {
			int eventId = ((Integer)en1.nextElement()).intValue();
			switch (getItemType(eventId)) {
			case 37:
				// The first from/to pair sends timers 13 then 11, and the second pair sends them
				// reversed; both go with count 2. bombTimers is shared, so it keeps whatever the
				// last match wrote.
				if (prevState == firstFromState
						&& state == firstToState) {
					bombTimers[0] = 13;
					bombTimers[1] = 11;
					notifyTransition(eventId, slot, bombTimers, 2);
				}
				if (prevState == secondFromState && state == secondToState) {
					bombTimers[0] = 11;
					bombTimers[1] = 13;
					notifyTransition(eventId, slot, bombTimers, 2);
				}

				// Tutorial checks run only when hitCount is 1. Step 5 clears dirty2 when the new
				// state equals stepTargets[1][5][4]. Steps 5 and 6 then set transitionMatched from
				// the first pair. Step 7 sets autoSave from the second pair and skips the
				// transitionMatched update. Other steps do nothing.
				if (hitCount == 1) {
					switch (stepCount) {
					case 5:
						if (state == stepTargets[hitCount][stepCount][4]) {
							dirty2 = false;
						}
						break;
					case 6:
						break;
					case 7:
						if (prevState == secondFromState
								&& state == secondToState) {
							autoSave = true;
						} else {
							autoSave = false;
						}
						continue;
					default:
						continue;
					}

					if (prevState == firstFromState
							&& state == firstToState) {
						transitionMatched = true;
					} else {
						transitionMatched = false;
					}
				}
				continue;

			default:
				System.out.println("unrecognized FighterListener type "
						+ getItemType(eventId));
				throw new NullPointerException();
			}
		}
		resetFighter(slot);
		sizeClasses[slot] = state;
		return;
	}

	/**
	 * When flagTable[state][1] is 0, the turn is released, and a slot whose sizeClasses value is 9
	 * is also assigned its actionTable entry. State 0 also notifies the type 37 listeners with the
	 * previous state, resets the fighter and clears the per-slot combat fields. Every call records
	 * the state and its start time.
	 */
	private static void releaseSlot(int eventId, int state) {
		if (flagTable[state][1] == 0) {
			releaseTurn(eventId);

			if (sizeClasses[eventId] == 9) {
				TurnState.assign(eventId, actionTable[eventId]);
			}
		}

		if (state == 0) {
			int prevState = sizeClasses[eventId];
			Enumeration en2 = listenerList.elements();
			while (en2.hasMoreElements()) {
				int entryId = ((Integer)en2.nextElement()).intValue();
				switch (getItemType(entryId)) {
				case 37:
					checkTutorialStep(entryId, eventId, prevState);
					continue;

				default:
					System.out.println("unrecognized FighterListener type "
							+ getItemType(entryId));
					throw new NullPointerException();
				}
			}
			resetFighter(eventId);
			lastIndex[eventId] = -1;
			baseDamage[eventId] = 1;
			cellStates[eventId] = 0;
		}

		actionState[eventId] = state;
		stateTimes[eventId] = currentTime();
		return;
	}

	/**
	 * Returns false with no effect when the slot is dirty, the world is running, or input is
	 * blocked for the slot. Otherwise the key becomes slotValue, which is recorded in the history
	 * and then acted on by the slot logic below.
	 */
	public static boolean processItemEvents(int eventId, int key) {
		if (dirty[eventId] || isRunning(worldId)) {
			return false;
		}
		int keyCode = KeyEventQueue.toKeyCode(key);
		if (inputBlocked[eventId]) {
			return false;
		}

		int slotValue = unmapId(keyCode);

		Enumeration en = listenerList.elements();
		while (en.hasMoreElements())
		{
			int entryId = ((Integer)en.nextElement()).intValue();
			switch (getItemType(entryId))
			{
			case 37:
				// history is full: drop the oldest range and shift the rest down
				if (totalRangeLength() >= history.length) {
					// ik is the length of the oldest range. Example: history length 5 with rows
					// (0,2),(2,3) totals 5. The move shifts history[2..4] down to [0..2] and turns
					// row 0 into (0,3).
					int ik = rangeTable[0][1];
					int j = ik;

					bitCursor += ik * fixedMul(917504) + 7;

					for (; j < history.length; ++j) {
						history[j - ik] = history[j];
					}

					for (int k = 1; k < rangeTable.length; ++k) {
						rangeTable[k - 1][0] = rangeTable[k][0] - ik;
						rangeTable[k - 1][1] = rangeTable[k][1];
					}

					// After the copy loop the last row duplicates the row above it, so it is
					// cleared.
					dropRange(rangeTable.length - 1);
				}

				// Only values whose mapped id has a non-negative rank are recorded. The loop sums
				// the used rows to find the end of the history, claims the first unused row as a
				// length-1 range starting there, and writes slotValue at that end. Example: rows
				// (0,2),(2,1),(-1,0) give numDel 3, row 2 becomes (3,1), and history[3] gets the
				// value.
				if (rankOf(mapId(slotValue)) >= 0) {
					int numDel = 0;
					for(int currentEntry=0;currentEntry<rangeTable.length;++currentEntry)
					{
						int firstEntry=rangeTable[currentEntry][0];
						int numEntry=rangeTable[currentEntry][1];
						if(firstEntry<0||numEntry<=0)
						{
							rangeTable[currentEntry][0]=numDel;
							rangeTable[currentEntry][1]=1;
							break;
						}
						numDel+=numEntry;
					}
					history[numDel]=slotValue;
				}
				for (int j = 0; j < rangeTable.length; ++j) {
					int k = rangeTable[j][0];
					int m = rangeTable[j][1];

					if (k < 0 || m <= 0) {
						break;
					}
				}

				continue;

			default:
				System.out.println("unrecognized FighterListener type "
						+ getItemType(entryId));
				throw new NullPointerException();
			}
		}

		// A slot in state 6 that can apply this value and has a countdown is set to state 6 again.
		// It returns true without running the key switch below.
		if (isInState(eventId, 6) && canApply(eventId, 2, slotValue)
				&& hasCountdown(eventId)) {
			setFighterState(eventId, 6, -1);
			return true;
		}

		// Values 9, 10, 12, 14 and 16 reinitialize the slot into states 5, 3, 1, 2 and 4. Value 19
		// starts the slot's timer. Every one of these paths returns false.
		switch (slotValue)
		{
		case 9:
			reinitializeSlot(eventId, 5, -1);
			break;
		case 10:
			reinitializeSlot(eventId, 3, -1);
			break;
		case 12:
			reinitializeSlot(eventId, 1, -1);
			break;
		case 14:
			reinitializeSlot(eventId, 2, -1);
			break;
		case 16:
			reinitializeSlot(eventId, 4, -1);
			break;
		case 19:
			startTimer(eventId);
			break;
		default:
		}

		return false;
	}

	/**
	 * listenerCalled is never set, so every path returns false. Confirm and back actions therefore
	 * show up only as changes to shared state and screen history.
	 */
	public static boolean handleUiEvents(int fighterIndex, int key)
	{
		boolean listenerCalled = false;
		// The mask is read once, so the key remapping and both branches see the same value.
		int localKeyMap = ctMask;
		int keyCode = KeyEventQueue.toKeyCode(key);
		// keys 13 and 7 act as key 1 unless the mask enables them
			if (keyCode == 13 && (localKeyMap & 0x2000) == 0)
				keyCode = 1;
			if (keyCode == 7 && (localKeyMap & 0x4000) == 0)
				keyCode = 1;

		switch (keyCode)
		{
		// Confirm does nothing unless one of the bits in 0x99 is set. When one is, each entry is
		// handled according to its type.
		case 1:
			if((localKeyMap & 0x99) == 0)
			{
				break;
			}
		{
			Enumeration en1 = current.elements();
			while (en1.hasMoreElements())
			{
				int curRefPtr = ((Integer)en1.nextElement()).intValue();
				
				switch (getItemType(curRefPtr))
				{
				case 18:
					GameScreen.onFocus(curRefPtr);
					break;

				case 5:
				{
					dirtyFlag = false;
					// The menu entry is resolved through flag byte 5. Type 42 menus step menuIndex
					// forward and pop the history once the last entry is reached.
					int itemId = resolveMenu(curRefPtr,
							readFlagByte(curRefPtr, 5));

					int id2 = slotShort13(itemId, readSlot11(itemId));
					switch (getItemType(itemId))
					{
						case 42:
						{
							if (menuIndex < menuCount - 1)
							{
								selectItem(itemId, menuIndex + 1);
							}
							else
							{
								popHistoryState();
							}
							break;
						}
						case 31:
						{
							ItemMenu.setItemValue(itemId, id2);
							break;
						}
						case 26:
						{
							handleKeyPress(itemId, id2);
							break;
						}
						case 35:
						{
							RowMenu.updateRow(itemId, id2);
							break;
						}
						case 19:
						{
	
							break;
						}
						default:
						{
							System.out.println("unrecognized Menu type " + getItemType(itemId));
							throw new NullPointerException();
						}
					}
					break;

				}
				case 17:
				{
					cancelled = false;
					// A stored target of 0 means no explicit screen, so the history is popped. Any
					// other value is passed to returnToPrevious.
					int id2 = readSlotValue(curRefPtr, 33);
					if (id2 == 0)
					{
						popHistoryState();
					}
					else
					{
						returnToPrevious(id2);
					}
					break;
				}
				case 39:
				{
					returnToPrevious(GameConstants.SCREEN_PLAY);
					break;
				}
				case 44:
				{
					paused = false;
					popHistoryState();
					break;
				}
				case 34:
				{
					applyPendingState(curRefPtr);
					break;
				}
				case 32:
				{
					// Two-step selection that accepts only unlocked entries; a locked entry leaves
					// confirmState unchanged. When waiting or confirmPending is set, one pick
					// jumps straight to state 2. Reaching state 2 pops the history.
					switch (confirmState)
					{
					default:
						break;
					case 0:
					{
	
						if (isUnlocked(beginEntryIndex(currentEntry)))
						{
	
							confirmedEntry = currentEntry;
	
							if (waiting || confirmPending)
							{
								confirmState = 2;
								nowMillis();
							}
							else
							{
						
								confirmState = 1;
							}
							firstSelection = beginEntryIndex(currentEntry);
	
							refreshCounters();
						}
						break;
					}
					case 1:
					{
						if (isUnlocked(beginEntryIndex(currentEntry)))
						{
							confirmState = 2;
							secondSelection = beginEntryIndex(currentEntry);
							refreshCounters();
							nowMillis();
						}
						break;
					}
					}
	
					if (confirmState == 2)
					{
						popHistoryState();
					}
					break;
				}
				case 27:
				case 28:
				{
					popHistoryState();
					break;
				}
				case 24:
				case 30:
					break;
				default:
				{
					System.out.println("unrecognized UIListener type " + getItemType(curRefPtr));
					throw new NullPointerException();
				}
				}
			}
		}
			break;
		case 2:
		case 18:
				{
					int id2;
					// Back acts on the entries only when a bit in 0x46 is set. If none is and bit
					// 0x20 is set, the winner decides the outcome instead.
					if ((localKeyMap & 0x46) != 0)
					{
						Enumeration en19 = current.elements();
						while (en19.hasMoreElements())
						{
							int n12 = ((Integer)en19.nextElement()).intValue();
							switch (getItemType(n12))
							{

							case 18:
								GameScreen.onResume(n12);
								break;
							case 5:
								dirtyFlag = true;
								// Flag bit 0x2 restarts the game: it clears state, finishes the
								// play and retry screens and reinitializes. Otherwise bit 0x1
								// keeps the menu open, and without it the history is popped.
								if ((readFlags(n12) & 0x2) != 0)
								{
									GameScreen.tryRestart();
									clearState();
									finishLevel(GameConstants.SCREEN_PLAY);
									finishLevel(GameConstants.SCREEN_RETRY);
									initialize(false);
									break;
								}
	
								if ((readFlags(n12) & 0x1) == 0)
								{
									popHistoryState();
								}
								break;
							case 17:
							{
								// Back sets cancelled to true and confirm sets it to false, so the
								// flag records which key closed this item.
								cancelled = true;
								popHistoryState();
								break;
							}
							case 44: {
								paused = true;
								popHistoryState();
								break;
							}
							case 39:
							{
								GameMIDlet.getInstance().stopRunning();
								break;
							}
							case 32:
							{
	
								selectionCancelled = true;
								popHistoryState();
								break;
							}
							case 34: {
								pendingMode = 4;
								applyPendingState(n12);
								break;
							}
							case 27:
							case 28:
							{
								popHistoryState();
								break;
							}
							case 30:
								break;
							case 24:
							{
	
								GameCanvasScreen.getInstance().engine.stop();
								popHistoryState();
								break;
							}
							default:
							{
								System.out.println("unrecognized UIListener type " + getItemType(n12));
								throw new NullPointerException();
							}
							}
						}
					} else if ((localKeyMap & 0x20) != 0)
					{
						// Any winner other than SCREEN_PLAY stops the MIDlet right away.
						// SCREEN_PLAY instead queues the menu screen.
						id2 = getWinner();
						if (id2 != GameConstants.SCREEN_PLAY)
						{
							GameMIDlet.getInstance().stopRunning();
							return false;
						}
						setPendingScreen(GameConstants.SCREEN_MENU);
					}
					break;
				}
				
				default:
					break;
		}
		return listenerCalled;
	}

	/**
	 * Sets an item up according to its type code. An unknown type throws NullPointerException,
	 * which the catch below does not handle, so it reaches the caller.
	 */
	public static void applyItemType(int eventId) {
		try {
			switch (getItemType(eventId)) {
			default:
				System.out.println("unrecognized Item type "
						+ getItemType(eventId));
				throw new NullPointerException();

			case 21:
				DialogPanel.resetDialog(eventId);
				break;

			case 0:
			case 4:
				clearChildren(eventId);
				break;

			case 6:
			case 2:
			case 3:
			case 22:
				finishSetup(eventId);
				break;

			case 12:
				selectedOption = -1;
				prepareSlot(eventId);
				break;
			case 1:
				prepareSlot(eventId);
				break;
			case 13:
				writeSlot27Short(eventId, 0);
				writeSlot29Short(eventId, 0);
				clearChildren(eventId);
				break;
			case 41:
				DialogPanel.resetDialog(eventId);
				break;
			case 14:
			{
				KeyEventQueue.removeHeldKey(eventId);

				barX = getItemX(eventId);
				barY = getOffsetXOf(eventId);
				barWidth = readSlotShortAt(eventId, 5);
				barHeight = heightOf(eventId);
				barCounter = 0;

				fileLength = readSlotValue(eventId, 9);
				barValue = readSlot7ShortAlt(fileLength);
				barMax = maxWidthOf(fileLength);

				// The bar ratio is the value in thousandths of the maximum, capped at 1000.
				// Example: value 30 and max 120 give 250.
				int i46 = 1000 * barValue / barMax;
				if (i46 > 1000)
				{
					i46 = 1000;
				}
				barRatio = i46;

				finishSetup(eventId);
				break;
			}
			case 17:
			{
				beginEntry(eventId);

				// id5 chooses the text to lay out and starts as the source string. The end,
				// select, summary and info cases build text in string slot 377 and switch id5 to
				// it. Each replace call reads its first argument and writes into 377, so later
				// calls build on the earlier result.
				int id4 = readSlotValue(eventId, 29);
				int sourceId = readSlot27ShortAlt(eventId);
				int id6 = getWinner();
				int id5;

				if (id6 == GameConstants.SCREEN_END)
				{
					replaceSubstringWithString(sourceId, 377, 37, 0);
					replaceSubstringWithString(377, 377, 38, 1);
					id5 = 377;
				}
				else
				{
					id5 = sourceId;
				}

				if (id6 == GameConstants.SCREEN_SELECT || id6 == GameConstants.SCREEN_SELECT_ALT)
				{
					// With a negative bankIndex, id8 stays -1, so the value inserted is 0.
					int id7 = bankIndex;
					int id8 = -1;
					if (id7 >= 0)
					{
						id8 = getBankOffset(id7);
					}
					replaceSubstringWithInt(sourceId, 377, 129, id8 + 1);
					
					replaceSubstringWithInt(377, 377, 130, multiplier);
					
					if (id6 == GameConstants.SCREEN_SELECT_ALT) {
						replaceSubstringWithInt(377, 377, 132, getLevelScore());
					} else {
						replaceSubstringWithString(377, 377, 131, bonusValue);
					}
					id5 = 377;
				}

				if (id6 == GameConstants.SCREEN_SUMMARY)
				{
					id5 = 377;
					replaceSubstringWithInt(sourceId, 377, 137, 2);
				}

				if (infoIndex >= 0)
				{
					// The info case resets buffer 377 to the plain source string, which discards
					// the substitutions made above before the info entries are added.
					StringBuffer msgBuffer = getStringBuffer(377);
					msgBuffer.delete(0, msgBuffer.length());
					msgBuffer.append(stringFor(sourceId));

					showEntryInfo(infoIndex, 0, 304, 305);
					showEntryInfo(infoIndex, 1, 306, 307);
					showEntryInfo(infoIndex, 2, 308, 309);
					showEntryInfo(infoIndex, 3, 310, 311);
					showEntryInfo(infoIndex, 4, 312, 313);
					showEntryInfo(infoIndex, 5, 314, 315);
					showEntryInfo(infoIndex, 6, 316, 317);
					showEntryInfo(infoIndex, 7, 318, 319);
					showEntryInfo(infoIndex, 9, 320, 321);
					showEntryInfo(infoIndex, 8, 324, 325);
					showEntryInfo(infoIndex, 10, 322, 323);

					id5 = 377;
				}

				applyLayout(id4, id5);

				// The wrap width is the screen width minus the fixedMul result, minus 1, minus
				// textMargin.
				int id6_2 = getScreenWidth() - fixedMul(655365) - 1;
				int id7 = textMargin;
				wrapText(id4, id6_2 - id7);

				clearChildren(eventId);
				break;
			}
			case 18:
			{
				GameScreen.startGame(eventId);
				break;
			}
			case 27:
			{
				scrollToItem(eventId);
				break;
			}
			case 28:
			{
				scrollToItem(eventId);
				break;
			}
			case 30:
			{
				clearChildren(eventId);
				beginEntry(eventId);
				KeyEventQueue.removeHeldKey(eventId);
				setTitle(46);

				// The count starts at 3 and drops by one for each of entries 2, 3 and 4 that is
				// unlocked. Example: with 2 and 4 unlocked, the count is 1.
				int i2 = 3;
				if (isUnlocked(4))
				{
					i2--;
				}
				if (isUnlocked(3))
				{
					i2--;
				}
				if (isUnlocked(2))
				{
					i2--;
				}
				remainingSlots = i2;
				break;
			}
			case 32:
			{
				// Resets the selection fields so the two-step confirm in handleUiEvents starts
				// again at state 0, with currentEntry restored to the last confirmed entry.
				currentEntry = confirmedEntry;
				highlight = -1;
				mode = -1;
				firstSelection = -1;
				secondSelection = -1;

				selectionCancelled = false;
				cancelFlag = false;

				pendingChoice = -1;
				
				confirmPending = false;
				confirmState = 0;

				finishSetup(eventId);

				KeyEventQueue.removeHeldKey(eventId);

				beginEntry(eventId);
				
				init(0, panelTop, getScreenWidth(), 53);
				refreshCounters();
				break;
			}
			case 33:
			{
				finishSetup(eventId);

				resetSlotCounter(eventId);

				break;
			}
			case 34:
			{
				pendingMode = 0;
				statusReady = false;
				finishSetup(eventId);

				KeyEventQueue.removeHeldKey(eventId);

				beginEntry(eventId);
				updateStatusBit();
				break;
			}
			case 35:
			{
				RowMenu.commitRows(eventId);
				break;
			}
			case 36:
			{
				finishSetup(eventId);

				resetSlotCounter(eventId);
				
				break;
			}
			case 37:
			{
				finishSetup(eventId);

				resetSlotCounter(eventId);

				// This registration is the only way an item enters listenerList. Without it the
				// fighter listener loops never see the item.
				listenerList.addEntry(new Integer(eventId));
				break;
			}
			case 38:
			{
				finishSetup(eventId);

				break;
			}
			case 39:
			{
				// Clears the elapsed, tick and accumulated counters before the item starts its
				// timing.
				elapsedCount = 0;
				animStart = 0;

				tickCount = 0;
				accumulated = 0;
				anchor = 0;

				clearChildren(eventId);
				beginEntry(eventId);
				KeyEventQueue.removeHeldKey(eventId);

				break;
			}
			case 42:
			{
				selectItem(eventId, 0);
				ItemMenu.finishItem(eventId);
				break;
			}
			case 43:
			{
				finishSetup(eventId);

				resetSlotCounter(eventId);

				break;
			}
			case 26:
			{
				prepareMenu(eventId);
				break;
			}
			case 29:
			{
				RecordListPainter.resetSlot(eventId);
				break;
			}
			case 19:
			{
				break;
			}
			case 24:
			{
				clearChildren(eventId);
				beginEntry(eventId);

				int id4 = 40;
				
				setTitle(id4);

				lastTick = nowMillis();

				setSlotValue(statusLabel, 380);
				wrapText(statusLabel, statusWidth);

				break;
			}
			case 31:
			{
				ItemMenu.finishItem(eventId);

				break;
			}
			case 25:
			{
				KeyEventQueue.removeHeldKey(eventId);

				baseX = getItemX(eventId);
				gaugeY = getOffsetXOf(eventId);
				fixedMul(655365);
				gaugeWidth = readSlotShortAt(eventId, 5);
				gaugeCounter = 0;

				gaugeSource = readSlotValue(eventId, 7);
				gaugeValue = readSlot7ShortAlt(gaugeSource);
				gaugeMax = maxWidthOf(gaugeSource);
				        
				// The ratio defaults to 1 when gaugeMax is 0, which avoids dividing by zero.
				// Otherwise it is thousandths of the maximum, capped at 1000. Example: 45 of 60
				// gives 750.
				int i46 = 1;
				if (gaugeMax != 0)
				{
					i46 = 1000 * gaugeValue / gaugeMax;
				}
				if (i46 > 1000)
				{
					i46 = 1000;
				}
				gaugeRatio = i46;

				finishSetup(eventId);

				break;
			}
			case 44:
			{
				clearChildren(eventId);
				beginEntry(eventId);

				int id4 = 297;
				setTitle(id4);

				int id3 = 0;
				labelState = 0;
				int id2 = 0;

				// Variants 0 and 1 choose the two label strings. Any other value leaves both
				// labels set to 0.
				switch (promptVariant)
				{
				default:
					break;
				case 0:
					id3 = 299;
					id2 = 298;
					break;
				case 1:
					id3 = 301;
					id2 = 300;
					break;
				}

				setSlotValue(firstLabel, id2);
				setSlotValue(secondLabel, id3);

				wrapText(firstLabel, 107);
				wrapText(secondLabel, 107);

				labelDelay = 10;
				activeCount = 10;
				int i9 = readSlot15Short(firstLabel);
				int width1 = readSlot15Short(secondLabel);

				// center both labels side by side with a 15 pixel gap
				int width = i9 + width1 + 15;
				int baseX2 = getLayoutBase();
				int width2 = getPanelWidth();

				// Example: label widths 40 and 30 give a total of 85. With base 0 and panel width
				// 175, xPos is 45 and endX is 45 + 15 + 40 = 100, which is where the second label
				// starts.
				xPos = baseX2 + (width2 - width) / 2;

				endX = xPos + 15 + readSlot15Short(firstLabel);
				int n17 = 5000 / (fixedMul(1638401) + 5);
				blinkInterval = n17;

				// startTime is taken last, so the blink timing is measured from the end of this
				// setup.
				startTime = nowMillis();
				break;
			}
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			// Only out-of-range array accesses are caught and printed. In that case the setup
			// stops part-way, and any fields already assigned keep their new values.
			ex.printStackTrace();
		}
	}
}
