/*
 * Static helpers for a game display keep all their working state in shared static tables and
 * arrays, which the methods read and write by slot, row or fighter index. Resource data comes
 * through openRecordStream, which holds one forward-only DataInputStream per file and reopens it
 * whenever a caller asks for an earlier record. loadObject and readBlobPair use that stream to
 * build Enumeration instances and to read raw byte blobs. Other groups pack commands into
 * commandBuffer, read and grow container child lists, turn key codes into scrolling, pick a
 * language, decode arrays packed in strings and place sprites at random positions.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Implements Enumeration; in the code here, instances are made only by loadObject, which reads a
 * header record into a byte array, passes it with a data record stream to the constructor, and
 * sets currentColumn to -1.
 */
public class DisplayUtil implements Enumeration
{
    private static final char[][] glyphRows;
    /**
     * Rows of {threshold, duration}; findTimingIndex only gives correct results when the
     * thresholds ascend.
     */
    private static final int[][] frameTimings;
    private static final char[] glyphChars;
    private static final byte[] glyphWidths;
    private static final byte[] flagBytes;
    /**
     * Rows of {mapped id, raw id}, consulted by mapId and unmapId only while expanded is true.
     */
    private static final int[][] idRemap;
    private static final short[] shortTable;
    private static final byte[] deltaBytes;
    /**
     * Rows indexed by a nonzero fighterState value; from column 4 on, each row holds a list of
     * values ended by -1, which hasLink scans.
     */
    private static final int[][] fighterStats;
    private static final int[][] offsetPairs;
    private static final int[] codeTable;
    public static final String[] languageCodes;
    public static final int[] maskTable;
    public static final int[] entryOrder;
    public static final int[] iconIndex;
    private static boolean stateFlag;
    private static DisplayUtil[] instances;
    private static long timestamp;
    private static byte[][] byteRows;
    private static int[] kinds;
    private static DisplayUtil[] loadedObjects;
    private static RecordStore recordStore;
    private static boolean[] activeStates;
    private static int commandCount;
    private static int[] slotTypes;
    /**
     * One stream per resource file, ten files in all; a null entry means the file is closed and
     * ensureStreamOpen reopens it.
     */
    private static DataInputStream[] streams;
    private static Vector history;
    private static int[] flagsTable;
    private static int[][] layoutItems;
    /**
     * Each row holds 10 slots of 13 bytes; bytes 5 to 7 hold a value list ended by -1, and bytes
     * 10 to 12 hold per-type values.
     */
    private static byte[][] slotData;
    private static boolean pendingFlag;
    private static long lastTime;
    private static boolean visibleFlag;
    /**
     * Packed commands laid out as code, entry count, entries; commandCount is the next free index.
     */
    private static int[] commandBuffer;
    private static int counter;
    private static boolean lockFlag;
    /**
     * Rows whose column 1 holds a length; the first length of zero or less ends the table for
     * totalRangeLength.
     */
    private static int[][] rangeTable;
    private static int[] owners;
    private static int[] groups;
    private static int[][] layoutCoords;
    private static boolean[] dirtyFlags;
    private static int selection;
    private static boolean expanded;
    private static int updateCount;
    private static boolean paused;
    private static int[] auxValues;
    private static int[] extraValues;
    private static int[] adjustments;
    private static boolean ready;
    private static int tickCount;
    private static int[] iconSizes;
    private static boolean active;
    private static int[] spriteSlots;
    private static int areaHeight;
    private static int[] categories;
    private static int baseTime;
    /**
     * Absolute start offset of every record, grouped by file from tableStarts[file]; the entry
     * after a record marks where it ends.
     */
    private static int[] recordOffsets;
    private static int stepSize;
    private static int[] playerStats;
    private static int lastX;
    private static int[] blobIds;
    private static int[] layoutStyles;
    private static int[] baseValues;
    private static int[] rarities;
    private static int currentIndex;
    private static int[] frameValues;
    private static int[] objectData;
    private static int[] weightIndices;
    private static int totalCount;
    private static int cursor;
    private static int columnCount;
    private static int[] colors;
    private static int[] charWidths;
    private static int[] indices;
    private static int commandOffset;
    private static int[] columnTypes;
    /**
     * Byte position each file stream has reached, counted from the end of its offset table; it
     * lets openRecordStream skip forward instead of reopening.
     */
    private static int[] streamPositions;
    /**
     * tableStarts[file + 1] - tableStarts[file] is the record count of a file, so this needs one
     * more entry than there are files.
     */
    private static int[] tableStarts;
    private static int scrollAmount;
    private static int eventValue;
    private static int menuState;
    private static int extraHeight;
    private static int pageIndex;
    private static int lineCount;
    private static int margin;
    private static int horizontalSlot;
    private static int eventCode;
    private static int fadeAlpha;
    private static int fontBase;
    private static int fillLevel;
    private static int verticalSlot;
    private static int frameNumber;
    private static int fontOffset;
    private static int frameRate;
    public static boolean[] enabledFlags;
    public static boolean[] flagMap;
    public static Random random;
    /**
     * Index into fighterStats per fighter; 0 means no row, which hasLink treats as linked to
     * everything.
     */
    public static int[] fighterState;
    public static int[] actionTable;
    public static int displayMode;
    public static int deltaTime;
    public static int duration;
    public static int depth;
    public static int drawWidth;
    public static int deltaX;
    public static int scrollOffset;
    public static int edge;
    public static int closeCount;
    public static int fieldEnd;
    public static int fontHeight;
    public static int zoom;
    /**
     * Set to -1 by loadObject right after construction.
     */
    private int currentColumn;
    private int[] values;
    public int baseline2;
    public boolean cached;

    /**
     * Allocates a sprite slot on first use, then shows a random frame of sprite type 4 further
     * right as time passes. x = |(now - baseTime) * 20 / 1000| * 2 + minX + random[0, rangeX);
     * e.g. 500 ms after baseTime gives 10 * 2 = 20 plus minX. rangeX and areaHeight minus the
     * frame height must be nonzero, because both are used as modulus divisors.
     */
    private static void tickSound(int slot, int minX, int rangeX) {
        if (spriteSlots[slot] < 0) {
            spriteSlots[slot] = SpriteAnimator.findFreeSlot();
        }

        SpriteAnimator.ensureSpriteType(spriteSlots[slot], 4);
        // Math.abs of nextInt() % n gives a value from 0 to n - 1 for a positive n.
        int frame = Math.abs(random.nextInt() % SpriteAnimator.getFrameCount(4));
        SpriteAnimator.setFrame(spriteSlots[slot], frame);
        int x = Math.abs((getCurrentTime() - baseTime) * 20 / 1000) * 2 + minX;
        int height = SpriteAnimator.getFrameHeight(4);
        x = x + Math.abs(random.nextInt() % rangeX);
        int y = Math.abs(random.nextInt() % (areaHeight - height));
        SpriteAnimator.setPosition(spriteSlots[slot], x, y);
    }

    /**
     * Acts only when bit value 4 is set in the slot's flags; the sprite id equals the slot number.
     */
    private static void emitSound(int slot) {
        if ((flagsTable[slot] & 4) != 0) {
            SpriteAnimator.ensureSpriteType(0 + slot, 0);
            int entry = findEntryOffset(slot, 1);
            int endOffset = 0;
            int startOffset = 0;
            // An entry of 0 means none was found, and the sprite is placed at (0, 0).
            if (entry != 0) {
                startOffset = getStartOffset(slot, entry);
                endOffset = getEndOffset(slot, entry);
                // flagMap mirrors the horizontal offset for this slot.
                if (flagMap[slot]) {
                    startOffset = -startOffset;
                }
            }

            SpriteAnimator.setPosition(0 + slot, startOffset, endOffset);
            if (matchesThreshold(slot, 3)) {
                GameScreen.startRound(10, 10, 400);
            }
        }
    }

    /**
     * Negative limit or height asks for the owner's defaults. A record taken from nextRecord(3,
     * 14) is returned only when isSlotFree accepts it; 0 means no slot was placed.
     */
    public static int findFreeSlot(int owner, int kind, int limit, int height) {
        if (limit < 0) {
            limit = getFlagLimit(owner);
        }

        if (height < 0) {
            height = getDefaultHeight(owner);
        }

        int record = nextRecord(3, 14);
        if (record != 0) {
            boolean placed = false;
            if (isSlotFree(record, owner, kind)) {
                setSlotBounds(record, limit, height);
                placed = true;
            }

            if (placed) {
                return record;
            }
        }

        return 0;
    }

    /**
     * Returns the largest item weight among the container's children, or 0 when it has none or all
     * weights are 0 or less.
     */
    public static int maxWidthOf(int container) {
        int count = getSlotCount(container);
        int max = 0;

        for(int i = 0; i < count; ++i) {
            int weight = getItemWeight(getChildAt(container, i));
            if (max < weight) {
                max = weight;
            }
        }

        return max;
    }

    /**
     * Calls useItem on flagged children first and clears the entries only after the loop, since
     * getChildAt reads those entries.
     */
    public static void removeChildren(int container) {
        int count = getSlotCount(container);

        for(int i = 0; i < count; ++i) {
            int child = getChildAt(container, i);
            if (hasFlagSet(child)) {
                useItem(child);
            }
        }

        clearEntries(container);
    }

    /**
     * prepareEntries runs before the children are counted and typed.
     */
    public static void clearChildren(int container) {
        prepareEntries(container);
        int count = getSlotCount(container);

        for(int i = 0; i < count; ++i) {
            applyItemType(getChildAt(container, i));
        }

    }

    /**
     * An unset container gives false; a set container with no children gives true.
     */
    public static boolean allChildrenVisible(int container) {
        if (isSlotSet(container)) {
            int count = getSlotCount(container);

            for(int i = 0; i < count; ++i) {
                if (!isValidItem(getChildAt(container, i))) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when the fighter has no state row or when value appears in the row's list from
     * column 4; e.g. a list {7, 9, -1} matches 9 but not 8.
     */
    public static boolean hasLink(int fighter, int value) {
        if (fighterState[fighter] != 0) {
            for(int i = 4; fighterStats[fighterState[fighter]][i] != -1; ++i) {
                if (fighterStats[fighterState[fighter]][i] == value) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Resets slots 1 then 0 only on the first call after menuState leaves 3, so repeated calls do
     * nothing.
     */
    public static void ensureMenuOpen() {
        if (menuState != 3) {
            resetSlotState(1);
            resetSlotState(0);
            menuState = 3;
        }

    }

    private static boolean isTitleSlot(int slot, int type) {
        if (type == 9 && currentTitleId(slot) != titleIdOf(slot)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares only baseline2 and cached; no other field is part of the comparison.
     */
    public boolean sameSlotAs(DisplayUtil other) {
        return baseline2 == other.baseline2 && cached == other.cached;
    }

    public static boolean isCategoryThree(int index) {
        return categories[index] == 3;
    }

    /**
     * Compares the short stored at offset 22 of the slot with the current time.
     */
    private static boolean isTimeExpired(int slot) {
        return getShortAt(slot, 22) < getCurrentTime();
    }

    /**
     * objectData holds 8 ints per object, and field 5 equal to 1 marks it active.
     */
    public static boolean isObjectActive(int index) {
        return objectData[index * 8 + 5] == 1;
    }

    /**
     * Reads the same short at offset 5 as getTileWidthOf.
     */
    public static int getPriceOf(int slot) {
        return getShortValue(slot, 5);
    }

    public static int getTileWidthOf(int slot) {
        return getShortValue(slot, 5);
    }

    public static int getOffsetXOf(int slot) {
        return getShortValue(slot, 3);
    }

    public static int getPaddingXOf(int slot) {
        return getShortValue(slot, 1);
    }

    public static int getFontBaseOf(int slot) {
        return allocPairEntry(slot, 0);
    }

    public static int getOwnerOf(int index) {
        return owners[index];
    }

    public static int getPlayerStatOf(int index) {
        return playerStats[index];
    }

    public static int getKindOf(int index) {
        return kinds[index];
    }

    public static int getIconOf(int index) {
        return iconSizes[index];
    }

    public static int getFlagsOf(int index) {
        return flagsTable[index];
    }

    private static int getBaseFlagsOf(int index) {
        return flagsTable[index];
    }

    public static int getGroupOf(int index) {
        return groups[index];
    }

    public static int getWeightOf(int index) {
        return actionTable[index];
    }

    public static int getRarityOf(int index) {
        return rarities[index];
    }

    public static int getWeightIndexOf(int index) {
        return weightIndices[index];
    }

    /**
     * Finds the first of the 10 slots whose list holds only the given value, meaning byte 5
     * matches and byte 6 is the -1 end mark; returns -1 if none does.
     */
    public static int findSlotWithValue(int row, int value) {
        for(int slot = 0; slot != 10; ++slot) {
            if (slotData[row][slot * 13 + 5] == value && slotData[row][slot * 13 + 6] == -1) {
                return slot;
            }
        }

        return -1;
    }

    /**
     * Maps type 9 to byte 12, 11 to byte 11 and 13 to byte 10; e.g. slot 2, type 11 reads index 2
     * * 13 + 11 = 37. Every other type returns -1.
     */
    public static int getSlotValueByType(int row, int slot, int type) {
        int column = -1;
        switch(type) {
            case 9:
                column = 12;
                break;
            case 10:
            case 12:
            default:
                return -1;
            case 11:
                column = 11;
                break;
            case 13:
                column = 10;
        }

        return slotData[row][slot * 13 + column];
    }

    /**
     * Returns how many values were written to out, which must hold at least 3 entries.
     */
    public static int fillSlotValues(int row, int type, int[] out) {
        switch(type) {
            case 2:
            case 3:
                // Types 2 and 3 read byte 5 of slot 0 or 1 and write that value twice.
                out[0] = out[1] = slotData[row][(type - 2 + 0) * 13 + 5];
                return 2;
            case 10:
                out[0] = 9;
                return 1;
            default:
                // Other types copy the list that starts at byte 5 of slot `type`, stopping at -1;
                // e.g. bytes {4, 7, -1} give out {4, 7} and return 2.
                int offset = type * 13 + 5;

                for(int count = 0; count != 3; ++count) {
                    byte value = slotData[row][offset];
                    if (value == -1) {
                        return count;
                    }

                    out[count] = value;
                    ++offset;
                }

                return 3;
        }
    }

    /**
     * Loads the two Enumeration objects, then creates four owner records, each given one pair of
     * bytes from glyphWidths. Always returns true; only NegativeArraySizeException is caught.
     */
    public static boolean hasMoreItems() {
        try {
            // Both ids have zero high bits, so header and data records come from file 0, and each
            // header is read before its data record, in ascending record order.
            loadedObjects[1] = loadObject(1, 0);
            loadedObjects[0] = loadObject(3, 2);

            for(int i = 0; i < 4; ++i) {
                int[] target = owners;
                byte first = glyphWidths[i * 2];
                byte second = glyphWidths[i * 2 + 1];
                int record = nextRecord(8, 2);
                receiveAction(record, 0, first);
                receiveAction(record, 1, second);
                if (1 == 0) {
                    record = 0;
                }

                target[i] = record;
            }
        } catch (NegativeArraySizeException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Record format: a marker byte; if it is 14, an int length and that many extra bytes; then an
     * int length and the main bytes. Returns {data, extra}, where extra is null without the
     * marker, or null on IOException.
     */
    public static byte[][] readBlobPair(int index, String name) {
        DataInputStream stream = openRecordStream(blobIds[index]);

        try {
            byte[] extra = null;
            if (stream.readByte() == 14) {
                int extraLength = stream.readInt();
                extra = new byte[extraLength];
                stream.read(extra, 0, extraLength);
            }

            int length = stream.readInt();
            byte[] data = new byte[length];
            stream.read(data, 0, length);
            return new byte[][]{data, extra};
        } catch (IOException e) {
            e.printStackTrace();
            return (byte[][])null;
        }
    }

    /**
     * The header record is read completely before the data record is opened, because
     * openRecordStream hands out one shared stream per file and moves or reopens it. A header read
     * error leaves header null; a constructor IOException returns null.
     */
    private static DisplayUtil loadObject(int dataRecord, int headerRecord) {
        DataInputStream headerStream = openRecordStream(headerRecord);

        byte[] header;
        try {
            header = new byte[getRecordLength(headerRecord)];
            headerStream.read(header);
        } catch (IOException e) {
            header = null;
            e.printStackTrace();
        }

        DataInputStream dataStream = openRecordStream(dataRecord);

        try {
            DisplayUtil result = new DisplayUtil(dataStream, header);
            result.currentColumn = -1;
            return result;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Deletes every record in enumeration order; the first exception is printed and ends the
     * deletion, leaving later records in place.
     */
    private static void deleteAllRecords(RecordStore store) {
        try {
            RecordEnumeration records = store.enumerateRecords(null, null, false);

            while(records.hasNextElement()) {
                store.deleteRecord(records.nextRecordId());
            }

            records.destroy();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every instance whose index is not among the first keepCount entries of keep, then
     * requests garbage collection and sleeps 10 ms.
     */
    public static void releaseUnusedObjects(int[] keep, int keepCount) {
        nextInstance:
        for(int index = 0; index != instances.length; ++index) {
            for(int k = 0; k != keepCount; ++k) {
                if (keep[k] == index) {
                    continue nextInstance;
                }
            }

            instances[index] = null;
        }

        System.gc();
        int delay = 10;

        try {
            Thread.sleep((long)delay);
        } catch (Exception e) {
        }

    }

    /**
     * Closes all ten file streams and resets their positions, so the next openRecordStream for any
     * file starts from a fresh stream.
     */
    public static void clearScreen() {
        for(int file = 0; file != 10; ++file) {
            if (streams[file] != null) {
                try {
                    streams[file].close();
                } catch (IOException e) {
                }

                streams[file] = null;
                streamPositions[file] = 0;
            }
        }

        System.gc();
        int delay = 10;

        try {
            Thread.sleep((long)delay);
        } catch (Exception e) {
        }

    }

    /**
     * Opens a file stream only when none is open.
     */
    public static void ensureStreamOpen(int file) {
        if (streams[file] == null) {
            // The skip below calls streams[file], so this call must leave a new stream there; any
            // exception in the skip is swallowed.
            clearSlots(file);

            try {
                // skip the offset table at the start of the file
                streams[file].skipBytes(4 * (tableStarts[file + 1] - tableStarts[file]));
            } catch (Exception e) {
            }

            streamPositions[file] = 0;
        }

    }

    /**
     * Returns the shared stream positioned at the start of the record. The caller must read the
     * whole record before the next call, because the stored position is set to the record's end
     * without checking.
     */
    public static DataInputStream openRecordStream(int id) {
        // high 16 bits select the file, low 16 bits the record within it
        int file = id >> 16;
        int record = id & '\uffff';
        int start = recordOffsets[tableStarts[file] + record];
        // Streams only move forward, so a record before the current position needs the file closed
        // and reopened.
        if (streamPositions[file] > start) {
            try {
                streams[file].close();
            } catch (IOException e) {
            }

            streams[file] = null;
        }

        ensureStreamOpen(file);

        try {
            if (start != streamPositions[file]) {
                streams[file].skipBytes(start - streamPositions[file]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The record's end is the next record's start offset.
        streamPositions[file] = recordOffsets[tableStarts[file] + record + 1];
        return streams[file];
    }

    /**
     * Ignores keys when flag byte 13 is 1 but still returns true. Key codes 50, 56, 52 and 54 are
     * the MIDP number keys 2, 8, 4 and 6 and work alongside their mapped actions; 3 and 4 scroll
     * by the step of horizontalSlot, 5 and 6 by scrollAmount, with opposite signs.
     */
    public static boolean applyMoveKey(int slot, int keyCode) {
        boolean locked = false;
        if (readFlagByte(slot, 13) == 1) {
            locked = true;
        }

        if (!locked) {
            int action = KeyEventQueue.toKeyCode(keyCode);
            if (action == 3 || keyCode == 50) {
                scrollHorizontal(slot, getScrollStep(horizontalSlot));
            }

            if (action == 4 || keyCode == 56) {
                scrollHorizontal(slot, -getScrollStep(horizontalSlot));
            }

            if (action == 5 || keyCode == 52) {
                scrollHorizontal(slot, scrollAmount);
            }

            if (action == 6 || keyCode == 54) {
                scrollHorizontal(slot, -scrollAmount);
            }
        }

        return true;
    }

    /**
     * Has no lock check; action 3 or key 2 scrolls by the negative vertical step, the reverse of
     * the sign in applyMoveKey, and action 4 or key 8 by the positive step. Always returns true.
     */
    public static boolean applyTurnKey(int slot, int keyCode) {
        int action = KeyEventQueue.toKeyCode(keyCode);
        if (action == 3 || keyCode == 50) {
            scrollVertical(slot, -getScrollStep(verticalSlot));
        }

        if (action == 4 || keyCode == 56) {
            scrollVertical(slot, getScrollStep(verticalSlot));
        }

        return true;
    }

    /**
     * Sums durations of rows from + 1 through to, excluding from; e.g. from 1, to 3 adds rows 2
     * and 3. Gives 0 when to is not above from.
     */
    public static int sumTimingRange(int from, int to) {
        int sum = 0;

        for(int i = from + 1; i <= to; ++i) {
            sum += frameTimings[i][1];
        }

        return sum;
    }

    /**
     * Sums durations of rows 0 through last inclusive.
     */
    public static int sumTimingUpTo(int last) {
        int sum = 0;

        for(int i = 0; i <= last; ++i) {
            sum += frameTimings[i][1];
        }

        return sum;
    }

    /**
     * Returns the last row whose threshold is at most value; e.g. thresholds {0, 100, 250} and
     * value 120 give 1. It also returns 0 when value is below the first threshold.
     */
    public static int findTimingIndex(int value) {
        int found = 0;

        int i;
        // found takes the index just tested as i advances, so it trails the failing index by one.
        for(i = 0; i < frameTimings.length && value >= frameTimings[i][0]; found = i++) {
        }

        return found;
    }

    /**
     * Adds lengths until the first entry of zero or less.
     */
    private static int totalRangeLength() {
        int total = 0;

        for(int i = 0; i < rangeTable.length; ++i) {
            int length = rangeTable[i][1];
            if (length <= 0) {
                break;
            }

            total += length;
        }

        return total;
    }

    /**
     * Returns the mapped id for a raw id while expanded; otherwise, or with no match, the id comes
     * back unchanged.
     */
    public static int mapId(int id) {
        if (expanded) {
            for(int i = 0; i < idRemap.length; ++i) {
                if (idRemap[i][1] == id) {
                    return idRemap[i][0];
                }
            }
        }

        return id;
    }

    /**
     * Ids 3 to 7 map to fixed values whether or not expanded is set; other ids use the reverse of
     * mapId's lookup.
     */
    private static int unmapId(int id) {
        switch(id) {
            case 3:
                return 10;
            case 4:
                return 16;
            case 5:
                return 12;
            case 6:
                return 14;
            case 7:
                return 13;
            default:
                if (expanded) {
                    for(int i = 0; i < idRemap.length; ++i) {
                        if (idRemap[i][0] == id) {
                            return idRemap[i][1];
                        }
                    }
                }

                return id;
        }
    }

    /**
     * Type 2 applies state 0 and type 3 applies state 1, then records the type and lays the slot
     * out again, returning 3; every other type is applied as the state itself and returns 5.
     */
    private static int setTypeState(int slot, int type) {
        if (type != 2 && type != 3) {
            applyState(slot, type);
            return 5;
        } else {
            int state;
            if (type == 2) {
                state = 0;
            } else {
                state = 1;
            }

            applyState(slot, state);
            slotTypes[slot] = type;
            layoutSlot(slot);
            return 3;
        }
    }

    /**
     * Does nothing unless the fighter is already in the given state; state 5 also resets the
     * fighter to state 0 with -1.
     */
    public static void refreshObjectState(int fighter, int state) {
        if (fighterState[fighter] == state) {
            switch(state) {
                case 5:
                    setWinnerOf(fighter, getWinner());
                    setFighterState(fighter, 0, -1);
                    break;
                default:
                    setWinnerOf(fighter, getWinner());
            }
        }
    }

    /**
     * Mirrors the index when reversed; e.g. with 8 angles, index 2 becomes 5.
     */
    public static int adjustForDirection(int slot, int index, boolean reversed) {
        return reversed ? getAngleCount(slot) - index - 1 : index;
    }

    /**
     * Tries the exact code, then its first two characters, then "EN". A code shorter than two
     * characters with no exact match makes substring throw, and -1 is still possible if "EN" is
     * missing.
     */
    private static int languageIndexOf(String code) {
        int index = findLanguageCode(code);
        if (index == -1) {
            index = findLanguageCode(code.substring(0, 2));
            if (index == -1) {
                index = findLanguageCode("EN");
            }
        }

        return index;
    }

    private static int findLanguageCode(String code) {
        for(int i = 0; i != languageCodes.length; ++i) {
            if (code.equals(languageCodes[i])) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the last space at or before from that is not followed by punctuation, or -1 if there
     * is none; e.g. "Go now !" from 7 skips the space at 6 and returns 2.
     */
    private static int wordWrapPosition(String text, int from) {
        int space = text.lastIndexOf(32, from);
        // never break right before punctuation
        if (space >= 0 && text.length() > space + 1 && (text.charAt(space + 1) == '.' || text.charAt(space + 1) == ',' || text.charAt(space + 1) == '!' || text.charAt(space + 1) == '?' || text.charAt(space + 1) == ':' || text.charAt(space + 1) == ';')) {
            space = wordWrapPosition(text, space - 1);
        }

        return space;
    }

    /**
     * Format: a count char, a bit-width char, then count value chars. With a width of 4 the mask
     * is 15, so char 17 decodes to 15 - 17 = -2.
     */
    public static int[] decodeIntArray(int offset, String data) {
        char count = data.charAt(offset);
        int pos = offset + 1;
        char bits = data.charAt(pos);
        int mask = (1 << bits) - 1;
        int[] result = new int[count];
        ++pos;

        for(int i = 0; i < count; ++i) {
            int value = data.charAt(pos);
            ++pos;
            // values above the mask stand for negative numbers
            if (value > mask) {
                value = mask - value;
            }

            result[i] = value;
        }

        return result;
    }

    /**
     * Format: a count char followed by count value chars; e.g. 130 decodes to 127 - 130 = -3.
     */
    public static byte[] decodeByteArray(int offset, String data) {
        char count = data.charAt(offset);
        byte[] result = new byte[count];
        ++offset;

        for(int i = 0; i < count; ++i) {
            int value = data.charAt(offset);
            ++offset;
            // values above 127 stand for negative numbers
            if (value > 127) {
                value = 127 - value;
            }

            result[i] = (byte)value;
        }

        return result;
    }

    /**
     * side must be 0 or 1, since the other side is read as 1 - side. Mode 0, not mirrored, with
     * both sides on the same action becomes mode 2; items whose frame index is -1 keep their
     * current level.
     */
    public static void drawLayout(int side, Graphics graphics, boolean mirrored, int mode, int layer, int x, int y, int anchor) {
        int style;
        if (mode == 0 && !mirrored && actionTable[1 - side] == actionTable[side]) {
            mode = 2;
        }

        int action = actionTable[side];
        int[] items = layoutItems[side];
        int[] coords = layoutCoords[side];
        style = layoutStyles[side];

        for(int i = 0; i != items.length; ++i) {
            int frame = getFrameIndex(action, i, mode);
            if (frame != -1) {
                applyLevel(items[i], frame);
            }
        }

        drawGlyphRun(layer, graphics, mirrored, coords, items, x, y, anchor, style);
    }

    /**
     * Appends code, count and the first count entries of run; e.g. a run of 2 advances
     * commandCount by 4. Nothing checks the buffer's size.
     */
    public static void insertRun(int code, int[] run, int count) {
        int copied = 0;
        int index = commandCount;
        commandBuffer[index++] = code;
        commandBuffer[index++] = count;

        for(; copied != count; ++index) {
            commandBuffer[index] = run[copied];
            ++copied;
        }

        commandCount = index;
    }

    /**
     * Always writes entry 0, adds entry 1 for flag bit 1 and entry 2 for bit 2, and fills in the
     * count afterwards; e.g. flags 3 write 3 entries and advance commandCount by 5.
     */
    public static void pushStateCommand(int code, int flags) {
        // layout: command, entry count, entries
        int start = commandCount;
        commandBuffer[start] = code;
        int lengthIndex = start + 1;
        int index = lengthIndex + 1;
        commandBuffer[index] = adjustSlot(0, 0);
        ++index;
        if ((flags & 1) != 0) {
            commandBuffer[index++] = adjustSlot(1, 0);
        }

        if ((flags & 2) != 0) {
            commandBuffer[index++] = adjustSlot(2, 0);
        }

        commandBuffer[lengthIndex] = index - lengthIndex - 1;
        commandCount = index;
    }

    /**
     * Reads the mode byte before clearing the item's children and active state. Mode 1 only sends
     * command 11; any other mode centres the selected row in the target and sends 12.
     */
    public static void scrollToItem(int item) {
        byte mode = readFlagByte(item, 19);
        KeyEventQueue.removeHeldKey(item);
        clearChildren(item);
        clearActive(item);
        int target = getShortAt(item, 20);
        short width = getShortValue(target, 5);
        if (mode == 1) {
            sendCommand(11);
        } else {
            GameCanvasScreen screen = GameCanvasScreen.getInstance();
            int row = screen.list.selectedRow - 1;
            // E.g. width 200, rowHeight 20 and selectedRow 3 (row 2) give 100 - 10 - 40 = 50.
            int offset = width / 2 - RecordListPainter.rowHeight / 2 - RecordListPainter.rowHeight * row;
            scrollHorizontal(target, offset);
            sendCommand(12);
        }
    }

    /**
     * Grows the container's width and height to fit the item but never shrinks them, then appends
     * the item to the child table, which has 4 bytes per child from offset 11; e.g. a third child
     * goes at offset 19. Always returns true.
     */
    public static boolean expandContainer(int container, int item) {
        int width = getShortValue(container, 5);
        int height = getHeightOf(container);
        if (width < getItemValue(item)) {
            width = getItemValue(item);
        }

        if (height < getItemWeight(item)) {
            height = getItemWeight(item);
        }

        setSize(container, width, height);
        int count = getSlotCount(container);
        writeChildSlot(container, count * 4 + 11, item);
        setChildCount(container, count + 1);
        // A child added to a flagged container gets its item type applied unless it is flagged
        // itself.
        if (hasFlagSet(container) && !hasFlagSet(item)) {
            applyItemType(item);
        }

        return true;
    }

    /**
     * Draws every flagged child at the same point: the container's padding plus dx and its offset
     * plus dy.
     */
    public static void allocNamedLabel(int container, int dx, int dy) {
        int count = getSlotCount(container);
        int paddingX = getPaddingXOf(container);
        int offsetX = getOffsetXOf(container);

        for(int i = 0; i < count; ++i) {
            int child = getChildAt(container, i);
            if (hasFlagSet(child)) {
                drawItem(child, paddingX + dx, offsetX + dy);
            }
        }

    }
}
