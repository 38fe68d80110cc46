/*
 * Keeps a fighting-style game's shared state in static per-slot arrays and offers the routines
 * that reset, time, navigate and load it. initSlot and resetSlot2 prepare a slot, the timer
 * methods start, pause and read countdowns and stopwatches, and the key handlers move a wrapping
 * selection through entryOrder and then refresh its on-screen labels. A Vector of Integer acts as
 * a history stack that returnToPrevious, popHistoryState and getWinner read from its top, and
 * pendingAction defers those pops until processPendingAction runs. Data blobs are loaded lazily
 * into the instances array, and the options are saved in three record stores that openStores opens
 * and closeStores closes. Each instance is also an Enumeration over its elements Vector that skips
 * null entries.
 */
package unnamed;

import com.alvazo.project.GameMIDlet;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * As an Enumeration, an instance walks elements from position onward and passes over null entries.
 */
public class GameEngine implements Enumeration {

    private static final char[][] charTable;
    private static final int[][] frameTimings;
    private static final char[] charBuffer;
    private static final byte[] byteTable;
    private static final short[] shortTable;
    private static final byte[] byteTable2;
    private static final int[][] flagTable;
    private static final byte[] byteBlob;
    private static final int[][] statTable;
    private static final int[] initialStates;
    private static final int[] colorTable;
    private static final int[] slotDefaults;
    private static final int[] codeTable;
    public static final int[] slotTable;
    public static final int[] entryOrder;
    /**
     * When true, startTimer skips its placeSlot call; resetSlot2 clears it for every slot at once.
     */
    private static boolean effectsMuted;
    /**
     * Engine blocks indexed by block number, filled lazily by loadBlockBuffer and initCopyBuffers;
     * a null entry means the block is not loaded yet.
     */
    private static GameEngine[] instances;
    private static byte[][] resourceData;
    private static short[] lineRanges;
    private static String[] labelCache;
    private static RecordStore fightersStore;
    /**
     * Per slot, true while its countdown started by startTimer is running; resetTimer sets it back
     * to false.
     */
    private static boolean[] dirtyFlags;
    private static int[] originalTypes;
    private static GameEngine[] activeInstances;
    private static int[] colorIndex;
    private static RecordStore optionsStore;
    private static long[] lastTimestamps;
    private static boolean levelPending;
    /**
     * Stack of Integer values whose top is the last element; getWinner reads it and the pop
     * methods remove from that end.
     */
    private static Vector history;
    private static int pendingCount;
    private static GameEngine current;
    private static RecordStore gamaramaStore;
    private static int[] selectedValues;
    private static boolean initialized;
    private static int timerCount;
    private static boolean[] holdFlags;
    private static int stepIndex;
    private static boolean[] activatedFlags;
    private static long[] resumeTimes;
    /**
     * Set by popHistoryState when it removed an entry, and while set enterLevel skips its
     * writeSlot11 call.
     */
    private static boolean restoringState;
    private static boolean[] dirty;
    private static int[] lastIndex;
    private static int[][] rangeTable;
    private static int firstEntry;
    private static int[][][] layerTable;
    private static boolean enabled2;
    private static int[] pointTable;
    private static boolean confirmFlag;
    private static boolean[] activeStates;
    private static int secondEntry;
    private static boolean dirty2;
    private static int[] timerStartTimes;
    private static int subState;
    private static int[] timerActive;
    private static int[] elapsedTimes;
    private static int[] cursorTable;
    private static boolean cursorActive;
    private static int cursorCount;
    private static boolean busyFlag;
    private static int xPos;
    private static int[] accumulatedTimes;
    private static int[] resetTimes;
    private static int modeState;
    private static int[] timerAmounts;
    private static int[] activationTimes;
    private static boolean confirmPending;
    private static int activeCount;
    private static boolean modeFlag;
    private static int layerCount;
    private static int[] heights;
    /**
     * Deferred request: -1 means none, -2 means pop the history, and any other value is passed to
     * returnToPrevious.
     */
    private static int pendingAction;
    private static boolean lockFlag;
    private static int offsetCount;
    private static int[] counts;
    private static int scrollValue;
    private static int[] linkedIndex;
    private static int stepValue;
    private static int delayValue;
    private static int[] alternates;
    private static int[] attackIndex;
    private static int anchorX;
    private static int anchorY;
    private static int[] levelTable;
    private static int[] baseTimes;
    private static int baseCount;
    private static int[] bounds;
    private static int languageIndex;
    private static int[] stepCounts;
    private static int firstSelection;
    private static int[] baseIds;
    private static int[] attackStrength;
    private static int secondSelection;
    private static int[] displayTimes;
    private static int[] comboScore;
    private static int[] statusCodes;
    private static int queueValue;
    private static int currentValue;
    private static int[] comboValues;
    private static int bonusValue;
    private static int categoryValue;
    private static int[] levelCounters;
    private static int cooldown;
    private static int[] customTimes;
    private static int[] cellIds;
    private static int[] countdowns;
    private static int[] bombTimers;
    private static int selectionMode;
    private static int delayTicks;
    private static int nextIndex;
    private static int detailIndex;
    private static int excludedSlot;
    private static int queueIndex;
    private static int effectIndex;
    private static int gameState;
    private static int gamePhase;
    private static int eventIndex;
    private static int equipIndex;
    private static int fadeAlpha;
    private static int flashValue;
    /**
     * A negative value means no save time is recorded yet; ensureSaveTime fills it once.
     */
    private static int saveTime;
    private static int finalTick;
    public static int baseline;
    public static int scrollOffset;
    public static StringBuffer[] pageBuffers;
    public static boolean[] visibleFlags;
    public static String[] stringCache;
    public static boolean[] completedFlags;
    public static boolean[] flagMap;
    public static boolean[] toggleStates;
    public static int[][] frameIndexTable;
    public static boolean[] cheatFlags;
    public static int[] fighterState;
    public static int[] actionTable;
    public static int activeIndex;
    public static int[] statusTimes;
    public static int[] targetSlots;
    public static int statusBits;
    public static int keyState;
    public static int displayState;
    public static int drawState;
    public static int selectionIndex;
    /**
     * Index of the next element to read; hasNextValid moves it past null entries.
     */
    private int position;
    public Vector elements;

    /**
     * Clears the slot's flags, records value as its type, then fills all 21 frameIndexTable
     * entries even when loadFighterData reports failure, and returns that load result.
     */
    public static boolean initSlot(int slot, int value, boolean cheat) {
        attackIndex[slot] = value;
        // Only slot 1 gets the mirrored flag that playSlotSound uses to negate sprite x positions.
        flagMap[slot] = slot == 1;
        cheatFlags[slot] = cheat;
        actionTable[slot] = value;
        linkedIndex[slot] = -1;
        activatedFlags[slot] = false;
        originalTypes[slot] = value;
        toggleStates[slot] = false;
        completedFlags[slot] = false;
        colorIndex[slot] = 0;
        boolean success = loadFighterData(slot, value);
        // Four table entries take alternate ids for type 3; for example with value 3, entry 14 is
        // filled from frameIndexOf(slot, 21) instead of id 14.
        int idA = 14, idB = 15, idC = 16, idD = 20;
        if (value == 3) {
            idA = 21;
            idB = 22;
            idC = 23;
            idD = 24;
        }
        frameIndexTable[slot][0] = frameIndexOf(slot, 0);
        frameIndexTable[slot][1] = frameIndexOf(slot, 1);
        frameIndexTable[slot][2] = frameIndexOf(slot, 2);
        frameIndexTable[slot][3] = frameIndexOf(slot, 3);
        frameIndexTable[slot][4] = frameIndexOf(slot, 4);
        frameIndexTable[slot][5] = frameIndexOf(slot, 5);
        frameIndexTable[slot][6] = frameIndexOf(slot, 6);
        frameIndexTable[slot][7] = frameIndexOf(slot, 7);
        frameIndexTable[slot][8] = frameIndexOf(slot, 8);
        frameIndexTable[slot][9] = frameIndexOf(slot, 9);
        frameIndexTable[slot][10] = frameIndexOf(slot, 10);
        frameIndexTable[slot][11] = frameIndexOf(slot, 11);
        frameIndexTable[slot][12] = frameIndexOf(slot, 12);
        frameIndexTable[slot][13] = frameIndexOf(slot, 13);
        frameIndexTable[slot][14] = frameIndexOf(slot, idA);
        frameIndexTable[slot][15] = frameIndexOf(slot, idB);
        frameIndexTable[slot][16] = frameIndexOf(slot, idC);
        frameIndexTable[slot][17] = frameIndexOf(slot, 17);
        frameIndexTable[slot][18] = frameIndexOf(slot, 18);
        frameIndexTable[slot][19] = frameIndexOf(slot, 19);
        frameIndexTable[slot][20] = frameIndexOf(slot, idD);
        return success;
    }

    public static void drawIndicators(Graphics g, int x, int y) {
        // The first flag is true when gameState is nonzero or gamePhase is neither 0 nor 1, and
        // the second when either is nonzero; gameState 0 with phase 1 gives {false, true}.
        drawLayers(g, x, y, new boolean[] {gameState != 0 || (gamePhase != 0 && gamePhase != 1), gameState != 0 || gamePhase != 0});
    }

    public static void toggleFlag(int slot, int value) {
        selectedValues[slot] = value;
        holdFlags[slot] = false;
        // Each call flips the toggle, so two calls bring it back to its earlier value.
        toggleStates[slot] = !toggleStates[slot];
    }

    public static void resetTimer(int slot) {
        // A positive custom time wins over defaultTime; clearing the amount also means startTimer
        // will not start this slot until timerAmounts is set above zero.
        baseTimes[slot] = customTimes[slot] > 0 ? customTimes[slot] : defaultTime(slot);
        timerAmounts[slot] = 0;
        dirtyFlags[slot] = false;
    }

    public static void startTimer(int slot) {
        // Starts only a stopped slot with time left, so repeated calls while running change
        // nothing.
        if (!dirtyFlags[slot] && timerAmounts[slot] > 0) {
            dirtyFlags[slot] = true;
            timerStartTimes[slot] = currentTime();
            activatedFlags[slot] = true;
            stepCounts[slot] = 0;
            counts[slot] = 0;
            activationTimes[slot] = currentTime();
            if (!effectsMuted) {
                GameScreen.placeSlot(109, slot == 1 ? 1 : 2);
            }
        }
    }

    public static int remainingTime(int slot) {
        if (dirtyFlags[slot]) {
            // unitFactor is divided by 10 before multiplying, so with amount 30, factor 100 and
            // 2500 ms elapsed the remaining time is 30 - 10*2500/1000 = 5; factors below 10 give
            // no decrease at all.
            int remaining = timerAmounts[slot] - unitFactor(slot) / 10 * (currentTime() - timerStartTimes[slot]) / 1000;
            // Clamped so an expired timer reads 0, never negative.
            return remaining <= 0 ? 0 : remaining;
        }
        return timerAmounts[slot];
    }

    // Wraps a fixed-point angle into the range -184320..184320.
    public static int wrapAngle(int angle) {
        // The period is twice the bound, so 200000 wraps to -168640 and -200000 to 168640, while
        // values inside the range come back unchanged.
        int rem = angle % 368640;
        if (rem < -184320) {
            return rem + 368640;
        }
        return rem <= 184320 ? rem : rem - 368640;
    }

    public static void drainPending(int value) {
        // Item events are processed only in state 2, channel 1 before channel 0.
        if (gameState == 2) {
            processItemEvents(1, value);
            processItemEvents(0, value);
        }

        // Blocks the caller, updating the game every 3000-unit wait, until gamePhase reaches 3; if
        // it is already 3 it returns at once.
        while (gamePhase != 3) {
            waitMillis(3000);
            GameScreen.updateGame();
        }
    }

    public static void flushChannels(int value) {
        // As in drainPending, input is handled only in state 2, channel 1 first, but no wait
        // follows.
        if (gameState == 2) {
            handleInput(1, value);
            handleInput(0, value);
        }
    }

    public static boolean isSpecialType(int slot) {
        return fighterState[slot] == 11;
    }

    public static boolean hasFlagSet(int slot) {
        // Tests only bit 0 of field 0 of the slot.
        return (readSlotAt(slot, 0) & 1) != 0;
    }

    private static boolean isNotExcluded(int slot) {
        return slot != excludedSlot && isObjectActive(slot);
    }

    private static boolean isAssigned(int slot) {
        return slotValue(slot, 22) != -1;
    }

    public static boolean isUnlocked(int slot) {
        return readSlotAt(slot, 10) == 1;
    }

    private static boolean hasPendingFlag(int slot) {
        return (readSlotAt(slot, 16) & 1) != 0;
    }

    public static boolean hasCountdown(int slot) {
        return countdowns[slot] > 0;
    }

    public static boolean isRunning(int slot) {
        return timerActive[slot] > 0;
    }

    private static boolean isValidSlot(int slot) {
        // -1 stands for no slot and is accepted without checking whether an object is active.
        return slot == -1 || isObjectActive(slot);
    }

    private static boolean isBitSet(int bit, int mask) {
        // For example bit 2 of mask 6 gives (6 >> 2) & 1 = 1, so true.
        return ((mask >> bit) & 1) != 0;
    }

    public static boolean matchesThreshold(int slot, int index) {
        return colorIndex[slot] == frameIndexTable[slot][index];
    }

    private static boolean isBelowLimit(int slot) {
        // The limit comes from column 2 of the frameTimings row selected by the slot's heights
        // value.
        return levelCounters[slot] < frameTimings[heights[slot]][2];
    }

    public static boolean hasExtendedFlags() {
        // True when either bit 1024 or bit 2048 of keyState is set.
        return (keyState & 1024) != 0 || (keyState & 2048) != 0;
    }

    public static int getFlagState() {
        // Both bits lead to the same result, so the count is returned when either is set and 0
        // otherwise, which makes getActiveValue return the same value.
        if ((keyState & 1024) != 0 ) {
            return currentCount();
        }
        return (keyState & 2048) != 0 ? currentCount() : 0;
    }

    private static void updateStatusBit() {
        switch (modeState) {
            case 3:
            case 4:
                statusBits |= 1;
                break;

            default:
                // Masking with -2 clears only bit 0 and leaves the other status bits alone.
                statusBits &= -2;
                break;
        }
    }

    private static void refreshCounters() {
        // Mode 0 stores the selection as the first entry and mode 1 as the second; in other modes
        // both keep their earlier values.
        switch (selectionMode) {
            case 0:
                firstSelection = selectionIndex;
                firstEntry = entryOrder[firstSelection];
                break;

            case 1:
                secondSelection = selectionIndex;
                secondEntry = entryOrder[secondSelection];
                break;
        }
        if (firstEntry >= 0) {
            // The level depth is shown one-based, so depth 0 appears as 1; a negative entry means
            // nothing is chosen and only the plain text is shown.
            replaceSubstringWithInt(68, 382, 69, levelDepth(firstEntry) + 1);
        } else {
            showActionText(382);
        }
        if (secondEntry < 0) {
            showActionText(383);
        } else {
            showActionText(383);
        }
    }

    private static boolean playSlotSound(int slot, int kind) {
        // An offset of 0 means the slot has no entry, so no sprite is made and false is returned.
        int offset = findEntryOffset(slot, 0);
        if (offset != 0) {
            int entryPos = entryPosition(slot, offset), entryVal = entryValue(slot, offset);
            // Sprite ids are one above the slot, so slot 0 uses sprite 1.
            int sprite = slot + 1;

            // Kinds 0, 1 and 2 map to sprite kinds 1, 2 and 8; any other kind makes no sprite but
            // still returns true.
            switch (kind) {
                case 0:
                    SpriteAnimator.createSprite(sprite, 1, flagMap[slot] ? -entryPos : entryPos, entryVal);
                    break;
                case 1:
                    SpriteAnimator.createSprite(sprite, 2, flagMap[slot] ? -entryPos : entryPos, entryVal);
                    break;
                case 2:
                    SpriteAnimator.createSprite(sprite, 8, flagMap[slot] ? -entryPos : entryPos, entryVal);
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    public static void handleKeyNavigation(int index, int keycode) {
        // Navigation is ignored in selection mode 2.
        if (selectionMode != 2) {
            switch (KeyEventQueue.toKeyCode(keycode)) {
                case 6:
                case 14: {
                    boolean push = true;
                    int next = selectionIndex;

                    // The flag is already true, so the loop stops after one step and the selection
                    // moves forward by one with wraparound: with four entries, index 3 goes to 0.
                    for (int step = 0; step < entryOrder.length; ++step) {
                        if (++next >= entryOrder.length) {
                            next = 0;
                        }

                        if (push) {
                            break;
                        }
                    }

                    selectionIndex = next;
                    ensureSaveTime();
                    refreshCounters();
                    break;
                }
                case 5:
                case 12: {
                    boolean pop = true;
                    int previous = selectionIndex;

                    // Likewise moves back by one, so index 0 wraps to entryOrder.length - 1.
                    for (int step = 0; step < entryOrder.length; ++step) {
                        if (--previous < 0) {
                            previous = entryOrder.length - 1;
                        }

                        if (pop) {
                            break;
                        }
                    }

                    selectionIndex = previous;
                    ensureSaveTime();
                    refreshCounters();
                }
            }
        }
    }

    /**
     * Leaves position on the next non-null element so nextElement can read it without searching
     * again.
     */
    private boolean hasNextValid() {
        while (position < elements.size()) {
            if (elements.elementAt(position) != null) {
                return true;
            }
            position++;
        }
        return false;
    }

    public Object nextElement() {
        if (hasNextValid()) {
            Object o = elements.elementAt(position);
            position++;
            return o;
        } else {
            // Keeps the Enumeration contract by throwing once no non-null element is left.
            throw new NoSuchElementException();
        }
    }

    public static int spawnEntity(int entityType) {
        // findGroup returns 0 on failure, and a group that does not reach a count of 4 is also
        // refused, with 0 returned in both cases.
        int id = findGroup(17, 37);
        if (id != 0 && isCountAtLeast(id, 4)) {
            // The cast to short keeps only the low 16 bits of entityType.
            receiveAction(id, 27, (short)entityType);
            placeEntry(id, 0);
            return id;
        } else {
            return 0;
        }
    }

    public static int spawnDefaultEntity() {
        int id = findGroup(13, 33);
        if (id != 0 && isCountAtLeast(id, 4)) {
            // Same checks as spawnEntity, but field 31 is set to 10 instead of sending an action.
            writeSlot31Short(id, 10);
            return id;
        } else {
            return 0;
        }
    }

    public static void setFlagFor(int slot, boolean flag) {
        // baseIds holds 8 ints per slot and the flag lives at offset 5, so slot 2 writes index 21.
        baseIds[slot * 8 + 5] = flag ? 1 : 0;
    }

    private static void loadRecordValues(int slot, int[] values) {
        for (int i = 0; i != 5; ++i) {
            // Each slot spans 26 bytes and the five values sit 5 bytes apart from offset 1, so
            // slot 1 reads indices 27, 32, 37, 42 and 47; values needs at least 5 elements and the
            // bytes are sign-extended.
            values[i] = byteTable2[1 + slot * 26 + i * 5];
        }
    }

    public static boolean applyLocale() {
        // A languageIndex of -1 means automatic detection from the upper-cased locale; false is
        // returned when no language matches and no texts are loaded.
        int idx = languageIndex != -1 ? languageIndex : languageIndexOf(getLocale().toUpperCase());
        if (idx != -1) {
            loadTexts(idx);
            return true;
        } else {
            return false;
        }
    }

    public static void enterLevel(int value) {
        if (!restoringState) {
            // While a history pop is being restored, the slot-11 write is skipped.
            writeSlot11(value, 0);
        }
        clearEntry(value);
        // The held key is released before the same encoded slot is made active.
        KeyEventQueue.removeHeldKey(encodeSlot(value, 5));
        setActiveState(encodeSlot(value, 5));
    }

    public static void returnToPrevious(int value) {
        // An empty history is tolerated, and the entry state is still applied afterwards.
        if (history.size() != 0) {
            history.removeElementAt(history.size() - 1);
        }
        applyEntryState(value);
        processModes(true);
    }

    public static void popHistoryState() {
        if (history.size() != 0) {
            history.removeElementAt(history.size() - 1);
            // restoringState stays true only when an entry was actually removed, and an empty
            // history clears it.
            restoringState = true;
            processModes(true);
        } else {
            restoringState = false;
        }
    }

    public static int getWinner() {
        // Every history element must be an Integer for this cast, and an empty history yields 0.
        return history.size() != 0 ? (Integer) history.elementAt(history.size() - 1) : 0;
    }

    public static int getActiveValue() {
        return hasExtendedFlags() ? getFlagState() : 0;
    }

    private static int getRenderFlags(int slot) {
        // Held slots get no render flags, all others 1536.
        return holdFlags[slot] ? 0 : 1536;
    }

    private static String getLocale() {
        // The application property wins, and the device locale is used only when that property is
        // absent or empty.
        String ret = GameMIDlet.getInstance().getProperty("Locale");
        if ((ret == null) || (ret.length() == 0)) {
            ret = System.getProperty("microedition.locale");
        }
        return ret;
    }

    private static void applyTypeDefaults(int slot) {
        switch (actionTable[slot]) {
            default:
                return;
        }
    }

    public static void processPendingAction(int btn) {
        // The deferred request is run once and then reset to -1, so a second call does nothing
        // until a new request is stored.
        if (pendingAction != -1) {
            if (pendingAction == -2) {
                popHistoryState();
            } else {
                returnToPrevious(pendingAction);
            }
            pendingAction = -1;
        }
        if (levelPending) {
            processPendingLevel();
        }
    }

    public static void dispatchNavigationKey(int slot, int action) {
        // Only these six action codes reach handleKeyPress, and all others are dropped.
        if (action == 18 || action == 17 || action == 343 || action == 342
                || action == 19 || action == 20) {
            handleKeyPress(slot, action);
        }
    }

    public static boolean tryPlaceItem(int value) {
        // Builds a pair: a default entity and a newly allocated slot that the target links to
        // through field 20 and that points back at the entity.
        int id = spawnDefaultEntity();
        int id2 = allocSlot();
        setSlotField(value, 20, id2);
        setSlotValue(id2, id);
        writeSlot31Short(id, RecordListPainter.rowHeight);
        int idB = levelFlags(655365);
        // The row index is counted up from the bottom edge by the level offset plus one.
        int index = getScreenHeight() - (idB + 1);
        int intValue = RecordListPainter.openWithState(index, RecordListPainter.rowHeight * 10);
        setSlotBox3(id2, getScreenHeight() - idB - 1, getFlagState() + 4);
        setSlotBox3(id, 4, getFlagState() + 4);
        // The panel width minus 8 serves as both the width value for id2 and the vertical argument
        // of placeEntry3.
        int x = getPanelWidth() - 4 - 4;
        writeSlot5Short(id2, x);
        int y = x;
        expandContainer(id, intValue);
        placeEntry3(id, index, y);
        // id2 is added to the container before id, and the result reports whether all of the
        // container's children are visible.
        expandContainer(value, id2);
        expandContainer(value, id);
        return allChildrenVisible(value);
    }

    public static void resetSlot2(int slot) {
        comboValues[slot] = 0;
        cursorTable[slot] = -1;
        alternates[slot] = 9;
        // Sprite ids for these reset effects start at slot + 3, kind 3, placed at the origin.
        SpriteAnimator.createSprite(slot + 3, 3, 0, 0);
        // effectsMuted, activeIndex and subState are shared by all slots, so resetting any one
        // slot clears them for every slot.
        effectsMuted = false;
        statusCodes[slot] = 0;
        resetTimer(slot);
        activeIndex = 0;
        subState = 0;
        int type = actionTable[slot];
        countdowns[slot] = 0;
        lastIndex[slot] = -1;
        levelCounters[slot] = 1;
        targetSlots[slot] = -1;
        // State 10 with -1 puts the slot into its reset state.
        setFighterState(slot, 10, -1);
        resetTimes[slot] = currentTime();
    }

    public static void reinitializeSlot(int oldSlot, int newSlot, int value) {
        // Nothing changes unless the two slots are linked.
        if (hasLink(oldSlot, newSlot)) {
            clearLinks(oldSlot);
            countdowns[oldSlot] = 0;
            lastIndex[oldSlot] = -1;
            resetEntry(oldSlot);
            setFighterState(oldSlot, newSlot, value);
        }
    }

    public static void setStatusCode(int slot, int statusSlot, int status) {
        // The status and its time are stored under statusSlot, while the combo score is cleared
        // under slot.
        statusCodes[statusSlot] = status;
        statusTimes[statusSlot] = currentTime();
        comboScore[slot] = 0;
        switch (status) {
            default:
                return;
        }
    }

    public static void pauseTimer(int slot) {
        if (timerActive[slot] != 0) {
            timerActive[slot] = 0;
            // Adds the time since the last resume; resumed at 1000 and paused at 4500 adds 3500
            // ms, and pausing an idle timer adds nothing.
            accumulatedTimes[slot] = (int) (accumulatedTimes[slot] + (System.currentTimeMillis() - resumeTimes[slot]));
        }
    }

    public static void resumeTimer(int timerIdx) {
        // The resume time is taken only when the timer was idle, so a second resume keeps the
        // first start time, while the timer is marked active either way.
        if (timerActive[timerIdx] == 0) {
            elapsedTimes[timerIdx] = elapsedOf(timerIdx);
            resumeTimes[timerIdx] = System.currentTimeMillis();
            displayTimes[timerIdx] = elapsedTimes[timerIdx];
        }

        timerActive[timerIdx] = 1;
    }

    public static void resetAllTimers() {
        // Covers indices 0 to timerCount - 1, so every timer array must hold at least timerCount
        // entries.
        for (int i = 0; i != timerCount; ++i) {
            lastTimestamps[i] = System.currentTimeMillis();
            displayTimes[i] = 0;
            accumulatedTimes[i] = 0;
            elapsedTimes[i] = 0;
            timerActive[i] = 0;
        }
    }

    public static void refreshAllRemaining() {
        for (int i = 0; i != timerCount; ++i) {
            displayTimes[i] = elapsedOf(i);
        }
    }

    public static void resumeAllTimers() {
        for (int i = 0; i != timerCount; ++i) {
            resumeTimer(i);
        }
    }

    public static void pauseAllTimers() {
        for (int i = 0; i != timerCount; ++i) {
            pauseTimer(i);
        }
    }

    private static void updateAllBlocks() {
        // Releases one slot for each row of rangeTable, starting from row 0.
        for (int level = 0; level < rangeTable.length; ++level) {
            releaseSlot(level);
        }
    }

    private static void waitTenFrames() {
        // Ten waits of 1000 each, with one game update after every wait.
        for (int i = 0; i < 10; ++i) {
            waitMillis(1000);
            GameScreen.updateGame();
        }
    }

    public static void initTextBuffers() {
        pageBuffers = new StringBuffer[26];

        for (int i = 0; i != 26; ++i) {
            pageBuffers[i] = new StringBuffer();
        }

        // Cache entries begin as null until texts are filled in.
        stringCache = new String[375];
    }

    public static boolean initCopyBuffers() {
        for (int slot = 0; slot != 5; ++slot) {
            // Each of the five codes gives a blob pair whose first array is copied into a separate
            // resourceData array before the instance is built at the index codeTable gives.
            byte[][] dataWrap = readBlobPair(codeTable[slot], (String) null);
            resourceData[slot] = new byte[dataWrap[0].length];
            System.arraycopy(dataWrap[0], 0 , resourceData[slot], 0, dataWrap[0].length);
            int slotIdx = codeTable[slot];
            // 255 & 1 evaluates to flag value 1.
            instances[slotIdx] = new GameEngine(dataWrap[0], dataWrap[0].length, 255 & 1, dataWrap[1], false, true);
        }

        // Block 7 is then loaded with flags 0, and true is always returned.
        loadBlockBuffer(7, 0);
        return true;
    }

    public static boolean loadBlockBuffer(int slot, int flags) {
        // Loads a block only once, and an already loaded block returns true at once.
        if (instances[slot] == null) {
            byte[][] blob = readBlobPair(slot, (String) null);
            int outFlags = (255 & flags);
            // A missing blob leaves the slot empty and reports false, so a later call will try
            // again.
            if (blob == null) {
                return false;
            }

            instances[slot] = new GameEngine(blob[0], blob[0].length, outFlags, blob[1], false, true);
            // Drops this method's references to the blob arrays before requesting collection.
            blob[0] = null;
            blob[1] = null;
            System.gc();
        }
        return true;
    }

    public static void applyLevel(int block, int level) {
        GameEngine buf = instances[block];
        // Does nothing for a block that is not loaded.
        if (buf != null) {
            buf.selectLevel(level);
        }
    }

    public static void clearFieldIf(int slot, int variant) {
        // Clears field 11 only when it currently equals variant.
        if (slotValue(slot, 11) == variant) {
            setSlotField(slot, 11, 0);
        }
    }

    public static int getStatValue(int charType, int stat) {
        // Stat 10 always yields 329 for every character type, and other stats come from the table.
        return stat != 10 ? statTable[charType][stat] : 329;
    }

    public static boolean isSaveMissing() {
        return saveTime < 0;
    }

    public static void ensureSaveTime() {
        // Records the time only once, and later calls keep the first value.
        if (saveTime < 0) {
            saveTime = nowTicks();
        }

    }

    public static void clearBuffers() {
        try {
            if (false) {
                throw (InterruptedException) null;
            }
            // Any InterruptedException from initTables is caught and ignored.
            initTables(true);
        } catch (InterruptedException ignored) {
        }

    }

    private static void closeStores() {
        try {
            // Closed in order, so an exception from one store skips closing the stores after it.
            fightersStore.closeRecordStore();
            gamaramaStore.closeRecordStore();
            optionsStore.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }

    private static boolean openStores() {
        try {
            // Each store is created if missing, and on failure false is returned while stores
            // opened earlier stay open.
            fightersStore = RecordStore.openRecordStore("FightersData", true);
            gamaramaStore = RecordStore.openRecordStore("Gamarama", true);
            optionsStore = RecordStore.openRecordStore("Options", true);
            return true;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void selectNextIndex(int value) {
        // An active object gets -1, otherwise the slot's entry from initialStates.
        nextIndex = isObjectActive(value) ? -1 : initialStates[value];
    }

}
