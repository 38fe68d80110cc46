/*
 * Holds a large body of shared static state for a game screen, plus helpers that read and write
 * it. Layout metrics are derived from the screen size. Packed integers index into offset tables,
 * and bit fields are kept inside slot fields. Per-entry records hold eight ints each, and lookup
 * tables drive fixed-point trigonometry and CRC-32 checksums. Round and phase resets tie the two
 * sides (indices 0 and 1) to timers, vitality values and entry records. Timing changes flow
 * through a two-step pattern: advanceTimers accumulates a pending delta, and flushRun later
 * commits it into fields 3 and 4 of the pending entry. Instances act as item lists with a parent
 * link and per-instance glyph range tables.
 */
package unnamed;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Most behaviour is static; an instance only owns an items Vector, a parent reference, a reference
 * count, and the parallel range arrays searched by glyphIndexOf.
 */
public class DisplayUtil implements Enumeration{
    private static final char[][] charTables;
    private static final int[][] frameTimings;
    private static final char[] charTable;
    private static final byte[] byteTable;
    private static final byte[] auxByteTable;
    // sine values for 0..180 degrees
    private static final short[] shortTable;
    private static final int[][] intGrid;
    private static final int[][] lookupGrid;
    private static final int[][] offsetGrid;
    private static final int[] valueTable;
    public static final int[] sharedValues;
    public static final int[] indexTable;
    public static final int[] entryOrder;
    public static final int maxSlots;
    private static boolean flagA;
    private static DisplayUtil[] itemLists;
    private static String[] labelCache;
    private static DisplayUtil[] spareLists;
    private static RecordStore recordStore;
    private static boolean[] dirtyFlags;
    private static DisplayUtil activeStrBuf;
    private static StringBuffer[] textBuffers;
    private static boolean[] enabledFlags;
    private static int[] colorIndex;
    private static short[][] shortRows;
    private static long[] lastTimestamps;
    private static DataInputStream[] streams;
    private static boolean stateChanged;
    private static Vector history;
    private static short[] frameRects;
    private static DisplayUtil current;
    private static short[] frameStarts;
    private static RecordStore settingsStore;
    private static boolean[] stageTouched;
    private static boolean paused;
    private static int activeIndex;
    private static boolean[] activeFlags;
    private static int currentSlot;
    private static boolean[] pendingFlags;
    private static boolean historyConsumed;
    private static boolean secondaryFlag;
    private static boolean[] dirty;
    private static boolean loaded;
    private static int[][] layoutGrid;
    private static int[][][] levelData;
    private static boolean optionFlag;
    private static int[] orderTable;
    // CRC-32 lookup table
    private static long[] crcTable = new long[256];
    private static boolean readyFlag;
    private static int[][] pairTable;
    private static boolean[] visibleFlags;
    private static boolean running;
    private static int[][] rectTable;
    private static int stepSize;
    private static boolean started;
    private static int[] pausedCounts;
    private static int[] elapsedTimes;
    private static int updateCount;
    private static int viewIndex;
    private static int[] vitalityBase;
    private static boolean waiting;
    private static int[] accumulatedTimes;
    private static boolean toggled;
    private static int[] scoreTable;
    private static int animFrame;
    private static int[] vitalityValues;
    private static int[] scratchTable;
    private static int[] counterTable;
    private static int[] deltaTable;
    private static boolean altFlag;
    private static boolean refreshFlag;
    private static int selectedItem;
    private static boolean menuFlag;
    private static boolean rowChanged;
    private static int itemCount;
    private static boolean lockFlag;
    private static int[] keyCodes;
    private static int anchor;
    private static int animTick;
    private static boolean roundActive;
    private static int offsetValue;
    private static int arrowState;
    private static int selectionState;
    private static int[] stageStates;
    private static int[] entryOffsets;
    private static int[] stageModes;
    private static int[] valueBuffer;
    private static int[] weightTable;
    private static int cachedState;
    private static int scrollState;
    private static int[] baseTable;
    private static int nextPackedOffset;
    private static int[] fieldTable;
    private static int pendingDelta;
    private static int bonusIndex;
    // eight ints per entry
    private static int[] entryRecords;
    /**
     * Entry i occupies entryRecords[i*8] to entryRecords[i*8+7]; the getField and setField helpers
     * below add the field number to that base.
     */
    private static int recordCursor;
    private static int[] blockTable;
    private static int blinkTimer;
    private static int pendingEntry;
    private static int queueSize;
    private static int bottomState;
    private static int tickCount;
    private static int frameCount;
    private static int cachedIndex;
    private static int cycleCount;
    private static int[] groupTable;
    private static int effectStage;
    private static int effectOffsetX;
    private static int[] roundScores;
    private static int[] roundBonuses;
    private static int effectOffsetY;
    private static int[] roundPenalties;
    private static int[] colorPalette;
    private static int[] queueTable;
    private static int[] rangeTable;
    private static int[] cursorStarts;
    private static int effectDuration;
    private static int rightEntry;
    private static int bonusThreshold;
    private static int rightMessage;
    private static int currentEntry;
    private static int leftMessage;
    private static int totalDelta;
    private static int lineCount;
    private static int displayMode;
    private static int phase;
    private static int phaseStep;
    private static int phaseTicks;
    private static int selectedEntry;
    private static int roundStartTime;
    private static int extraWidth;
    private static int fadeLevel;
    private static int firstMarkTime;
    private static int secondMarkTime;
    private static int fontLine;
    private static int fontMode;
    private static int fontOffset;
    private static int basePoint;
    private static int phaseBaseTime;
    public static int scrollX;
    public static int menuY;
    public static int baseline;
    public static int marginX;
    public static int rowHeight;
    public static int bottomY;
    public static int scrollOffset;
    public static int screenHeight;
    public static int[] layoutValues;
    public static int midOffset;
    public static StringBuffer[] pageBuffers;
    public static byte[] byteBuffer;
    public static boolean[] enabledSlots;
    public static String[] stringCache;
    public static boolean[] completedFlags;
    public static Random random;
    public static int selectedValue;
    public static int[] columnStarts;
    public static int[] columnAlign;
    public static int[] sizeClasses;
    public static int viewWidth;
    public static int screenWidth;
    public static int tabWidth;
    public static int cellWidth;
    public static int headerHeight;
    public static int secondColumnX;
    public static int pageX;
    public static int cellHeight;
    public static int cellGap;
    public static int closeCount;
    public static int lineGap;
    public static int comboCount;
    public static int roundSpeed;
    public static int streakCount;
    public static int hitCount;
    public static int lastFrame;
    /**
     * charCodes, charAdvances and glyphBases are parallel arrays of rangeCount entries sorted by
     * ascending start code, each describing a run of consecutive characters.
     */
    private char[] charCodes;
    private int rangeCount;
    /**
     * Counts the items this list has nulled out in place rather than removed, so indices of the
     * remaining items stay stable.
     */
    private int removedCount;
    private int[] glyphBases;
    private int[] charAdvances;
    private int refCount;
    public DisplayUtil parent;
    /**
     * Elements are compared with equals, so a fresh Integer with the same value matches a stored
     * one.
     */
    public Vector items;

    /**
     * Size class 9 is the only class whose slot is also released in TurnState; every slot ends at
     * -1 regardless.
     */
    private static void releaseSizeClass(int slot) {
        if (sizeClasses[slot] == 9)
            TurnState.release(slot);
        sizeClasses[slot] = -1;
    }

    /**
     * Indices below 375 come from the fixed string cache; from 375 up the text is built fresh from
     * pageBuffers[i - 375], so a call allocates a new String each time.
     */
    public static String stringAt(int i) {
        if (i < 375)
            return stringCache[i];
        else
            return pageBuffers[i - 375].toString();
    }

    /**
     * Only valid for i >= 375; a smaller i gives a negative array index.
     */
    public static StringBuffer builderAt(int i) {
        return pageBuffers[i - 375];
    }

    public static int balancedValue(int i) {
        return GameTuning.balanceVitalityFactor * vitalityBase[i];
    }

    public static int balancedValueAlt(int i) {
        return vitalityBase[i] * GameTuning.balanceVitalityFactor;
    }

    /**
     * Zeroes slot field 11 before marking the entry completed, so the count never survives a
     * completion; always returns true.
     */
    public static boolean resetCompleted(int i) {
        writeSlot11(i, 0);
        return markCompleted(i);
    }

    /**
     * Returns false when nothing is pending. With the cursor (low 4 bits) at 0 it only clears the
     * pending flag; otherwise it deletes the character at that cursor, so the cursor must be below
     * the buffer length or deleteCharAt throws.
     */
    public static boolean deleteAtCursor(int i) {
        StringBuffer stringbuffer = bufferFor(i);
        if (hasPendingFlag(i)) {
            if (readLowBits(i)==0) {
                updateFlag(i, false);
                return true;
            } else {
                releaseItem(i);
                stringbuffer.deleteCharAt(readLowBits(i));
                processEvent(i);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * A stored non-negative order value is returned directly; -1 means choose uniformly among
     * entries that pass isValidSlot. At least one must pass, or k % j divides by zero. Math.abs(k
     * % j) lies in 0..j-1, so the second loop always reaches a match. Example: three valid slots
     * and k = -7 gives index 1, the second valid slot.
     */
    private static int pickRandomEntry(int i) {
        if (entryOrder[i]==-1) {
            int j = 0;
            int k = random.nextInt();
            for (int slot = 0; slot < entryOrder.length; slot++) {
                if (entryOrder[slot] >= 0 && isValidSlot(entryOrder[slot]))
                    j++;
            }

            int l = 0;
            int i1 = Math.abs(k % j);
            for (int slot = 0; slot < entryOrder.length; slot++) {
                if (entryOrder[slot] >= 0 && isValidSlot(entryOrder[slot])) {
                    if (l == i1) {
                        return entryOrder[slot];
                    }
                    l++;
                }
            }

            return -1;
        } else {
            return entryOrder[i];
        }
    }

    /**
     * While paused, the frozen elapsedTimes value is returned. Otherwise the result is wall-clock
     * time since lastTimestamps minus accumulatedTimes, truncated to int.
     */
    public static int elapsedOf(int i) {
        if (pausedCounts[i] > 0)
            return elapsedTimes[i];
        else
            return (int)((System.currentTimeMillis() - lastTimestamps[i]) - (long)accumulatedTimes[i]);
    }

    // angle is in degrees shifted left by 10 bits
    public static int sinFixed(int i) {
        // The arithmetic shift drops the 10 fraction bits, flooring negative angles. The remainder
        // keeps the sign of the dividend, so the two checks below bring the angle into -180..180.
        int viewx = i >> 10;
        viewx %= 360;
        if (viewx > 180)
            viewx -= 360;
        if (viewx < -180)
            viewx += 360;
        // Only the magnitude indexes the table; past 90 it reflects to 180 - j and negates.
        // Example: 150 << 10 gives -shortTable[30]; 270 << 10 wraps to -90 and reads
        // shortTable[90].
        int j = Math.abs(viewx);
        if (j > 90)
            return -shortTable[180 - j];
        else
            return shortTable[j];
    }

    /**
     * Types 7 and 13 share icon 208. Type 18 and every type outside 7..19 give -1.
     */
    public static int iconIdFor(int type) {
        switch (type) {
        default:
            return -1;
        case 7: // '\007'
        case 13: // '\r'
            return 208;
        case 8: // '\b'
            return 203;
        case 9: // '\t'
            return 204;
        case 10: // '\n'
            return 205;
        case 11: // '\013'
            return 206;
        case 12: // '\f'
            return 207;
        case 14: // '\016'
            return 209;
        case 15: // '\017'
            return 210;
        case 16: // '\020'
            return 211;
        case 17: // '\021'
            return 212;
        case 19: // '\023'
            return 213;
        }
    }

    /**
     * Clears both sides' score, penalty and bonus slots. firstMarkTime and secondMarkTime use -1
     * as "not yet recorded".
     */
    public static void advanceRound() {
        roundSpeed = 3072;
        roundScores[0] = 0;
        roundScores[1] = 0;
        roundPenalties[0] = 0;
        roundPenalties[1] = 0;
        roundBonuses[0] = 0;
        roundBonuses[1] = 0;
        hitCount = 0;
        comboCount = 0;
        streakCount = 0;
        roundActive = true;
        firstMarkTime = -1;
        secondMarkTime = -1;
    }

    /**
     * Every metric is a percentage of screenHeight, except marginX, which uses screenWidth.
     * Integer division truncates: with screenHeight 320, scrollX is 16*320/100 = 51. Needs
     * screenHeight, screenWidth and maxSlots set first, and layoutValues, columnStarts and
     * columnAlign allocated with at least three elements.
     */
    public static void computeLayout() {
        viewWidth = (5 * screenHeight) / 100;
        scrollX = (16 * screenHeight) / 100;
        secondColumnX = (24 * screenHeight) / 100;
        midOffset = (32 * screenHeight) / 100;
        baseline = (2 * screenHeight) / 100;
        marginX = (1 * screenWidth) / 100;
        bottomY = (10 * screenHeight) / 100;
        lineGap = (5 * screenHeight) / 100;
        tabWidth = (10 * screenHeight) / 100;
        rowHeight = (69 * screenHeight) / 100;
        headerHeight = (19 * screenHeight) / 100;
        menuY = (70 * screenHeight) / 100;
        cellHeight = (16 * screenHeight) / 100;
        cellWidth = (16 * screenHeight) / 100;
        pageX = (9 * screenHeight) / 100;
        cellGap = (3 * screenHeight) / 100;
        closeCount = (79 * screenHeight) / 100;
        layoutValues[0] = maxSlots;
        layoutValues[1] = 10;
        layoutValues[2] = scrollOffset;
        columnStarts[0] = scrollX;
        columnStarts[1] = secondColumnX;
        columnStarts[2] = midOffset;
        columnAlign[0] = 2;
        columnAlign[1] = 0;
        columnAlign[2] = 1;
    }

    public void decrementCount() {
        refCount--;
    }

    public static void setBitTwo(int i) {
        writeSlot12(i, readSlot12(i) | 2);
    }

    /**
     * Uses the same mask and shift as setSlotBits6 and subtracts the 1 that it adds, so a stored 0
     * reads back as -1.
     */
    private static int readSlot6Index(int i) {
        return readBits(i, 192, (byte)6) - 1;
    }

    /**
     * The high 16 bits pick a base in cursorStarts; the low 16 bits are an offset from it. The
     * length is the gap to the next offset, so entryOffsets needs one more element than the
     * entries it describes. Example: (2 << 16) | 5 reads entryOffsets at cursorStarts[2] + 5 and
     * the element after it.
     */
    public static int fileLengthOf(int i) {
        int c = cursorStarts[i >> 16];
        int cc = c + (i & 0xffff);
        return entryOffsets[cc + 1] - entryOffsets[cc];
    }

    /**
     * Each frame holds four shorts in frameRects; elements 2 and 3 are the X and Y offsets. The
     * high 16 bits select the frame group, and the low 16 bits select the frame within it.
     */
    public static int frameOffsetX(int i) {
        int c = frameStarts[i >> 16];
        c += (i & 0xffff) * 4;
        c += 2;
        return frameRects[c];
    }

    public static int frameOffsetY(int i) {
        int c = frameStarts[i >> 16];
        c += (i & 0xffff) * 4;
        c += 3;
        return frameRects[c];
    }

    public static int headerByte(int i) {
        return byteBuffer[i + 2];
    }

    /**
     * Cursor field: mask 15 at shift 0, so values range 0..15.
     */
    private static int readLowBits(int i) {
        return readBits(i, 15, (byte)0);
    }

    private static int readMidBits(int i) {
        return readBits(i, 48, (byte)4);
    }

    /**
     * Reverses packPair's type field: 6 bits taken from bits 17..22.
     */
    public static int getItemType(int i) {
        return (i & 0x7e0000) >> 17;
    }

    // shifted by 90 degrees in the same fixed-point scale
    public static int cosFixed(int i) {
        return sinFixed(i - 92160);
    }

    public static int rowFirstValue(int i) {
        return frameTimings[i][0];
    }

    public static int shortRowValue(int c,int id) {
        return shortRows[c][id];
    }

    /**
     * Only the low 2 bits of i are kept; j is stored above them unmasked.
     */
    public static int packDirectional(int i, int j) {
        return i & 3 | j << 2;
    }

    // type in bits 17..22, offset in the low 17 bits
    private static int packPair(int i, int j) {
        // Both parts are masked, so a type above 63 or an offset above 0x1ffff is silently
        // truncated.
        return i << 17 & 0x7e0000 | j << 0 & 0x1ffff;
    }

    /**
     * Returns min..max-1. If max equals min the modulo divides by zero.
     */
    public static int randomInRange(int min, int max) {
        return Math.abs(random.nextInt() % (max - min)) + min;
    }

    /**
     * Integer division truncates, so a gap of 10 gives 3.
     */
    public static int averageStep(int i, int j) {
        return (slotOffset(i, j + 1) - slotOffset(i, j)) / 3;
    }

    /**
     * The opcode is written at the position slot 10 holds before the call; appendSlot then adds j.
     */
    public static void setSlotCode4(int i, int j) {
        int k = readSlot10(i);
        writeSlotOp(i, k, 4);
        appendSlot(i, j);
    }

    public static void setSlotCode3(int i, int j) {
        int k = readSlot10(i);
        writeSlotOp(i, k, 3);
        appendSlot(i, j);
    }

    /**
     * Slot 10 is read again after the opcode is written, so the int k goes wherever slot 10 points
     * at that moment.
     */
    public static void setSlotCode2(int i, int j, int k) {
        int l = readSlot10(i);
        writeSlotOp(i, l, 2);
        writeSlotInt(i, readSlot10(i), k);
        appendSlot(i, j);
    }

    public static void setSlotCode0(int i, int j, int k) {
        int l = readSlot10(i);
        writeSlotOp(i, l, 0);
        writeSlotInt(i, readSlot10(i), k);
        appendSlot(i, j);
    }

    /**
     * Clears the buffer before appending, so the text replaces rather than extends the old
     * contents; i must be 375 or higher.
     */
    public static void setBuilderText(int i, String s) {
        StringBuffer stringbuffer = builderAt(i);
        stringbuffer.delete(0, stringbuffer.length());
        stringbuffer.append(s);
    }

    public static void clearBuilder(int i) {
        StringBuffer stringbuffer = builderAt(i);
        stringbuffer.delete(0, stringbuffer.length());
    }

    public static void resetFlagsAt(int i) {
        dirtyFlags[i] = false;
        pendingFlags[i] = false;
    }

    public static void markActive(int i) {
        stageStates[i] = 3;
        activeFlags[i] = true;
    }

    public static void markDirtyAt(int i) {
        dirty[i] = true;
        setFighterState(i, 0, -1);
    }

    public static void setBitOne(int i) {
        setStateByte(i, (byte)(getFlagByte(i, 0) | 1));
    }

    /**
     * Clears bit 0 and sets bit 1 of state byte 0 in one write. Example: 0x01 becomes 0x02, and
     * 0x05 becomes 0x06.
     */
    public static boolean markCompleted(int i) {
        setStateByte(i, (byte)((byte)(getFlagByte(i, 0) & 0xfe) | 2));
        return true;
    }

    public static void clearBitOne(int i) {
        setStateByte(i, (byte)(getFlagByte(i, 0) & 0xfe));
    }

    /**
     * Byte 10 is set to 0 while key 20 of the slot is held; releaseSlotKey sets it back to 1 and
     * removes the key.
     */
    public static void initSlotKeys(int i) {
        setSlotByte(i, 10, (byte)0);
        int j = getSlotKey(i, 20);
        KeyEventQueue.addHeldKey(j);
        updateFlag(i, false);
    }

    public static void releaseSlotKey(int i) {
        setSlotByte(i, 10, (byte)1);
        int j = getSlotKey(i, 20);
        KeyEventQueue.removeHeldKey(j);
    }

    /**
     * Re-registers the held key first; fields 22 and 26 use -1 as empty.
     */
    public static void resetSlotState(int i) {
        initSlotKeys(i);
        setSlotField(i, 11, 0);
        writeSlot15(i, 0);
        setSlotByte(i, 16, (byte)0);
        setSlotField(i, 22, -1);
        setSlotField(i, 26, -1);
    }

    private static void clearSlot22(int i) {
        int j = -1;
        setSlotField(i, 22, j);
    }

    public static int readByteAt(int i, int j) {
        int c = colorIndex[i] + j;
        c += 2;
        return byteBuffer[c];
    }

    public static int readByteAt3(int i, int j) {
        int c = colorIndex[i] + j;
        c += 3;
        return byteBuffer[c];
    }

    /**
     * Reserves j units: the returned id carries the old offset, and the next call starts j further
     * on. Example: offset 100 and allocPacked(3, 20) return (3 << 17) | 100 and leave 120.
     */
    public static int allocPacked(int i, int j) {
        int k = packPair(i, nextPackedOffset);
        nextPackedOffset += j;
        return k;
    }

    /**
     * Only accumulates: pendingEntry is set to basePoint and the delta grows by i + stepSize.
     * Nothing reaches the entry record until flushRun.
     */
    private static void advanceTimers(int i) {
        int j = basePoint;
        int k = i + stepSize;
        pendingEntry = j;
        pendingDelta += k;
        totalDelta += stepSize;
    }

    /**
     * startValue is read before field 3 changes and the second readAkValue after it, so
     * sumTimingRange sees the before and after pair. Both pending values are cleared afterwards so
     * the same delta is not applied twice.
     */
    public static void flushRun() {
        int startValue = readAkValue(pendingEntry);
        int k = pendingDelta + getField3(pendingEntry);
        setField3(pendingEntry, k);
        int l = sumTimingRange(startValue, readAkValue(pendingEntry));
        k = getField4(pendingEntry) + l;
        setField4(pendingEntry, k);
        pendingEntry = 0;
        pendingDelta = 0;
    }

    /**
     * Adds a random 0..2 to the threshold entry's value and clamps it before showing the message
     * and particles.
     */
    private static void refreshLeft() {
        int i = readAkValue(bonusThreshold) + randomInRange(0, 3);
        int j = clampIndex(i);
        GameScreen.showMessage(bonusThreshold, leftMessage, j);
        spawnParticles(bonusThreshold, leftMessage, j);
        restartStage(GameConstants.leftStage, true);
    }

    /**
     * Always uses index 14, clamped to the last valid timing row.
     */
    private static void refreshRight() {
        readAkValue(rightEntry);
        int j = clampIndex(14);
        applyLevel(4, 0);
        GameScreen.showMessage(rightEntry, rightMessage, j);
        spawnParticles(rightEntry, rightMessage, j);
        effectOffsetX = 27;
        effectDuration = 48;
        effectOffsetY = 27;
        restartStage(GameConstants.rightStage, true);
        effectStage = 2;
    }

    /**
     * Both event channels are cleared before phase 2 starts, with phaseBaseTime as its reference
     * count.
     */
    public static void startTimers() {
        phaseBaseTime = elapsedCount();
        clearEvent(1);
        clearEvent(0);
        phase = 2;
    }

    /**
     * Resets the round first, then both timers, then records the start count and puts phase and
     * phaseStep back at 0.
     */
    private static void resetAll() {
        advanceRound();
        TurnState.sendFacing();
        resetTimer(1);
        resetTimer(0);
        roundStartTime = elapsedCount();
        phase = 0;
        phaseStep = 0;
        markDirtyAt(1);
        markDirtyAt(0);
        phaseTicks = 0;
        GameScreen.resetState();
    }

    /**
     * Both sides take the timing index and fields 1 and 0 from selectedEntry. Side 1 records
     * selectedEntry with field 2 set to 1; side 0 records entry 0 with 0.
     */
    public static void resetAllEntries() {
        setEntryState(1, selectedEntry, findTimingIndex(getField3(selectedEntry)), getField1(selectedEntry), 1, getField0(selectedEntry));
        setEntryState(0, 0, findTimingIndex(getField3(selectedEntry)), getField1(selectedEntry), 0, getField0(selectedEntry));
        resetCounterR();
        advanceRound();
        TurnState.sendFacing();
        resetSlot2(1);
        resetSlot2(0);
        clearEvent(1);
        clearEvent(0);
        setVitalityValue(1, balancedValueAlt(1));
        flagA = true;
        setVitalityValue(1, balancedValueAlt(1));
    }

    public static void applyEntry(int i) {
        int byte0 = getField3(i);
        int k = findTimingIndex(byte0);
        int l = getField1(i);
        int byte1 = getField2(i);
        int byte2 = getField0(i);
        setEntryState(1, i, k, l, byte1, byte2);
    }

    /**
     * The -1 values are stored as 0 in the high and 6-bit fields, because the setters add 1.
     */
    private static void resetEntry(int i) {
        setSlotBitsHigh(i, -1);
        clearSlot22(i);
        setSlotBits6(i, -1);
        writeSlot21(i, 0);
        writeSlot16128(i, 0);
    }

    public static void resetActionState(int i) {
        writeSlot10Alt(i, 0);
    }

    public static boolean isFlagDirty(int i) {
        return dirtyFlags[i];
    }

    /**
     * Caps the index at the last row of frameTimings; there is no lower bound, so a negative index
     * passes through.
     */
    public static int clampIndex(int i) {
        return Math.min(i, frameTimings.length - 1);
    }

    public static int getField3(int i) {
        return entryRecords[i * 8 + 3];
    }

    public static int getField0(int i) {
        return entryRecords[i * 8 + 0];
    }

    public static int getField4(int i) {
        return entryRecords[i * 8 + 4];
    }

    public static int getField2(int i) {
        return entryRecords[i * 8 + 2];
    }

    public static int getField6(int i) {
        return entryRecords[i * 8 + 6];
    }

    public static int getField1(int i) {
        return entryRecords[i * 8 + 1] + 0;
    }

    public static void setField6(int i, int j) {
        entryRecords[i * 8 + 6] = j;
    }

    public static void setField7(int i, int j) {
        entryRecords[i * 8 + 7] = j;
    }

    public static void setField4(int i, int j) {
        entryRecords[i * 8 + 4] = j;
    }

    public static void setField3(int i, int j) {
        entryRecords[i * 8 + 3] = j;
    }

    public static void setField1(int i, int j) {
        entryRecords[i * 8 + 1] = j;
    }

    public static void setField0(int i, int j) {
        entryRecords[i * 8 + 0] = j;
    }

    public static void setField2(int i, int j) {
        entryRecords[i * 8 + 2] = j;
    }

    public static void setVitalityValue(int i, int j) {
        vitalityValues[i] = j;
    }

    public static void setSlotField5(int i, int j) {
        setSlotField(i, 5, j);
    }

    public static void setSlotField5Alt(int i, int j) {
        setSlotField(i, 5, j);
    }

    public static void setStateByte(int i, byte byte0) {
        setSlotByte(i, 0, byte0);
    }

    /**
     * Adds 1 so that -1 fits the unsigned 2-bit field at bits 6..7; the largest storable j is 2.
     */
    private static void setSlotBits6(int i, int j) {
        setSlotBits(i, 192, (byte)6, j + 1);
    }

    /**
     * Mask 245760 covers bits 14..17, a 4-bit field; storing j + 1 allows j from -1 to 14.
     */
    private static void setSlotBitsHigh(int i, int j) {
        setSlotBits(i, 245760, (byte)14, j + 1);
    }

    /**
     * Sets stateChanged so a later pass can tell that field 11 was written.
     */
    public static void writeCountE(int i, int j) {
        writeSlot11(i, j);
        stateChanged = true;
    }

    /**
     * Invalidates cachedState with -1 after each write so it is recomputed.
     */
    public static void resetStateValue(int i, int j) {
        setStateValue(i, j);
        cachedState = -1;
    }

    public static void setFlagAlt(int i, boolean flag) {
        setFlag(i, flag);
    }

    public void addItem(Object object1) {
        items.addElement(object1);
    }

    /**
     * The item is first looked up in the parent's list. There it is replaced by null at its index
     * and the parent's removedCount grows; only when absent is it removed from this list. parent
     * must be non-null.
     */
    public void removeItem(Object object1) {
        DisplayUtil owner = parent;
        int i = owner.items.indexOf(object1);
        boolean flag = false;
        if (i != -1) {
            flag = true;
            owner.items.setElementAt(null, i);
            owner.removedCount++;
        }
        if (!flag)
            items.removeElement(object1);
    }

    // binary search over the character ranges
    private int glyphIndexOf(char ch) {
        int i = 0;
        int j = rangeCount - 1;
        while (i <= j) {
            // Addition binds tighter than the shift, so this is the midpoint (i + j) >> 1.
            int k = j + i >> 1;
            if (ch >= charCodes[k]) {
                // Within a range, the glyph is its base plus the distance from the start code.
                // Example: start 65, advance 26, base 10 maps 'C' (67) to 12. A character outside
                // every range gives glyph 0.
                if (ch < charCodes[k] + charAdvances[k])
                    return (glyphBases[k] + ch) - charCodes[k];
                i = k + 1;
            } else {
                j = k - 1;
            }
        }
        return 0;
    }

    private static int crc32(byte[] data, int offset, int len) {
        int myCrc32 = -1;
        for (int k = offset; k < offset + len; k++) {
            // XOR with the signed byte is masked to 8 bits, so sign extension of negative bytes
            // does not affect the table index. The running value starts at -1 and is inverted at
            // the end.
            myCrc32 = (int) (crcTable[(myCrc32 ^ data[k]) & 0xFF] ^ (myCrc32 >>> 8));
        }
        return ~myCrc32;
    }

    /**
     * With i == -1, frame group 7 is used and no level is applied; otherwise the level follows the
     * parity of j. Shifting i left by 16 makes a packed id for frame 0 of that group.
     */
    public static void drawFrameIcon(Graphics graphics, int i, int j, int k, int l) {
        if (i != -1) {
            if ((j & 1) == 0)
                applyLevel(i, 0);
            else
                applyLevel(i, 1);
        } else {
            i = 7;
        }
        i <<= 16;
        drawLayerAt(graphics, i, k, l, 0);
        int i1 = frameOffsetX(i);
        drawFrame(graphics, i1, j, k, l);
    }

    public static void drawLayerAt(Graphics graphics, int i, int j, int k, int l) {
        int i1 = 0;
        drawSprite(graphics, i, i1, j, k, l);
    }

    public static void setupSlotSimple(int i, int j, int k, int l, boolean flag) {
        int i1 = 0;
        setupSlot(i, j, k, l, flag, i1);
    }

    public static void drawTiledSimple(Graphics graphics, int i, int j, int k, int l, int i1) {
        int l1 = 0;
        int i2 = 0;
        int j2 = frameOffsetX(i);
        int k2 = frameOffsetY(i);
        drawTiled(graphics, i, l1, j, k, l, i1, i2, 0, j2, k2);
    }

    /**
     * Read-modify-write of slot field 17: the masked bits are cleared and the shifted value is
     * masked into them. Bits outside the mask are kept, and value bits beyond the field width are
     * dropped.
     */
    private static void setSlotBits(int i, int j, byte byte0, int k) {
        int l = 17;
        int i1 = readSlotField(i, l);
        i1 &= ~j;
        k <<= byte0;
        i1 |= k & j;
        setSlotField(i, l, i1);
    }

    /**
     * The value is read before and after field 3 changes. A difference sets rowChanged, and the
     * pair bounds the timing sum added to field 4. flag chooses between RowMenu.setRange and
     * RowMenu.initRange, which also takes the old values.
     */
    private static void advanceEntry(int i, boolean flag) {
        int j = readAkValue(currentEntry);
        int k = getField3(currentEntry);
        setField3(currentEntry, k + i);
        int l = readAkValue(currentEntry);
        int i1 = sumTimingRange(j, l);
        setField4(currentEntry, getField4(currentEntry) + i1);
        if (j != l)
            rowChanged = true;
        if (flag)
            RowMenu.setRange(l, getField3(currentEntry));
        else
            RowMenu.initRange(j, k, l, getField3(currentEntry));
    }

    /**
     * Clearing and pushing both reset historyConsumed, so new history is seen as unread.
     */
    public static void clearState() {
        history.removeAllElements();
        historyConsumed = false;
    }

    public static void pushHistory(int i) {
        history.addElement(new Integer(i));
        historyConsumed = false;
    }

    public static void addActiveItem(int i) {
        activeStrBuf.addItem(new Integer(i));
    }

    public static void addCurrentItem(int i) {
        current.addItem(new Integer(i));
    }

    public static void removeCurrentItem(int i) {
        current.removeItem(new Integer(i));
    }

    public static void removeActiveItem(int i) {
        activeStrBuf.removeItem(new Integer(i));
    }

    /**
     * The resource name in labelCache[i] is resolved through the Integer class, so a name without
     * a leading slash is looked up relative to that class's package.
     */
    private static void openStream(int i) {
        streams[i] = new DataInputStream(new Integer(0).getClass().getResourceAsStream(labelCache[i]));
    }

    /**
     * Zeroes state byte 0 and writes zeros through writeBuffer; always returns true.
     */
    public static boolean clearBufferAt(int i) {
        setStateByte(i, (byte)0);
        int j = 0;
        int k = 0;
        writeBuffer(i, j, k);
        return true;
    }

    public static void resetNamedSlot(int i, int j, int k) {
        setupNamedSlot(i, 0, 0);
    }

    public static void applyItem(int i, int j, int k) {
        applyItemSlot(i, j, k);
    }

    public static void bufferSet(int i, int j, int k) {
        writeBuffer(i, j, k);
    }

    /**
     * Every call sets stageTouched. From state 0, modes 0 and 2 toggle and move to state 2, while
     * mode 1 clears completedFlags and stays in state 0. State 1 always toggles and moves to 2.
     * Any other state or mode changes nothing else.
     */
    public static void advanceStage(int slot, int a) {
        stageTouched[slot] = true;
        switch (stageStates[slot]) {
            default:
                break;
            case 0: // '\0'
                if (stageModes[slot] == 0 || stageModes[slot] == 2) {
                    toggleFlag(slot, a);
                    stageStates[slot] = 2;
                } else if (stageModes[slot] == 1) {
                    completedFlags[slot] = false;
                    return;
                }
                break;
            case 1: // '\001'
                toggleFlag(slot, a);
                stageStates[slot] = 2;
                break;
        }
    }

    public static void onTrigger(int a, int b) {
    }

    public static void onSlotEvent(int a, int b) {
    }

    public static void onSlotChange(int a, int b) {
    }

    public static void onIdle() {
    }

}
