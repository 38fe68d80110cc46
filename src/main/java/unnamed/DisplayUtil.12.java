/*
 * Keeps the display's shared state in static fields and packs records into the heapBytes array,
 * where a record handle's low 17 bits give its base offset and multi-byte fields are stored
 * little-endian. Slots are kept in parallel arrays indexed by slot number, with initSlot,
 * resetSlot and the drawing methods all reading the same index. Text is drawn by resolving a text
 * id, then clipping it to the start and end stored in the record before drawing through
 * MainScreen's Graphics. Counters, totals, the message, the bar and dialog values are set by one
 * group of methods and read by another through getters. Instances act as Enumerations over a
 * shared Vector and are handed out from a fixed ring. Every static array must be allocated before
 * its methods run, because each indexes it directly.
 */
package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Implements Enumeration so pooled instances can be handed out; hasMoreElements delegates to
 * hasPending.
 */
public class DisplayUtil implements Enumeration {
	private static final char[][] charTable;
	private static final char[] charList;
	private static final byte[] codeBytes;
	private static final byte[] cycleLengths;
	private static final short[] shortValues;
	private static final byte[] layoutBytes;
	private static final byte[] frameSelectors;
	private static final int[][] valueGrid;
	public static final int[] presetValues;
	public static final int[] bonusTable;
	public static final int[] scoreTable;
	public static final int[] modeValues;
	public static final int presetCount;
	public static final int valueLimit;
	/**
	 * poolSize holds this array's length only after syncPoolSize has been called.
	 */
	private static DisplayUtil[] pool;
	private static int[] slotFirstRows;
	private static DisplayUtil[] spareInstances;
	private static boolean[] slotFlags;
	private static int[][] slotGrid;
	private static int barTargetWidth;
	/**
	 * Ring of reusable enumerators, and nextEnumerator is the ring's cursor.
	 */
	private static DisplayUtil[] enumerators;
	/**
	 * Selected per record by the byte at offset 15, so records with the same byte share one
	 * buffer.
	 */
	private static StringBuffer[] lineBuffers;
	private static int poolSize;
	private static boolean busy;
	private static int[] slotResources;
	private static RecordStore recordStore;
	/**
	 * Indexed by currentIndex, the same index currentId uses on activeIds.
	 */
	private static long[] totals;
	private static int nextEnumerator;
	private static boolean shown;
	private static int textColor;
	private static boolean updatePending;
	private static int[] values;
	private static long timestamp;
	private static int[] slotOffsets;
	private static int counter;
	private static long[] times;
	private static boolean toggled;
	private static boolean[] dirty;
	private static boolean locked;
	private static int[] levels;
	private static int messageType;
	private static int[][][] layers;
	private static DisplayUtil sharedInstance;
	private static boolean nested;
	private static boolean overlayOpen;
	private static int[] fixedValues;
	private static boolean hoverColor;
	private static boolean keepColor;
	private static int messageValue;
	private static int[][] slotState;
	private static int[] rowValues;
	private static int primaryCount;
	private static int[] sizes;
	private static int[] targets;
	private static int messageFlags;
	private static boolean ready;
	private static int titleText;
	private static int idCounter;
	private static boolean visible;
	private static int[] slotStyles;
	private static boolean altLayout;
	private static int offset;
	private static boolean cursorMoved;
	private static boolean highlighted;
	private static int secondaryCount;
	private static boolean expanded;
	private static int[] history;
	private static int barValue;
	private static int spacing;
	private static boolean autoScroll;
	private static int[] slotHeights;
	private static boolean scrolling;
	private static int scrollOffset;
	private static int[] columns;
	private static boolean confirmed;
	private static int[] barThresholds;
	private static int depth;
	private static int frame;
	private static int[] slotWidths;
	private static boolean grouped;
	private static int titleTextId;
	private static int[] slotPositions;
	private static int selectedIndex;
	private static int[] cursor;
	private static int barWidth;
	private static boolean keyHeld;
	private static int[] barInitialThresholds;
	private static int amount;
	private static int step;
	private static int returnState;
	private static int barTotal;
	private static int range;
	private static int[] anchors;
	private static int[] slotTypes;
	private static int[] extents;
	private static int baseY;
	private static int[] yPositions;
	private static int scale;
	/**
	 * queueLength is the next free index; enqueue stores the value there and then advances it.
	 */
	private static int[] queue;
	private static int base;
	private static int[] slotInitialTargets;
	private static int bonus;
	private static int[] deltas;
	private static int elapsed;
	private static int[] buffer;
	private static int frameCount;
	private static int level;
	private static int bits;
	private static int[] bonusList;
	private static int pageIndex;
	private static int[] keys;
	private static int lineCount;
	private static int modeIndex;
	/**
	 * Element 0 is returned by firstId, and the element at currentIndex is returned by currentId.
	 */
	private static int[] activeIds;
	private static int total;
	private static int multiplier;
	private static int primaryValue;
	private static int attempts;
	private static int progress;
	private static int attemptOwner;
	private static int cost;
	private static int itemCount;
	private static int[] slotTargets;
	private static int cell;
	private static int[] slotOwners;
	private static int overlayMode;
	private static int[] cells;
	private static int cellCount;
	private static int[] endpoints;
	private static int modeCode;
	private static int messageMode;
	private static int[] curve;
	private static int startTime;
	private static int balance;
	private static int delay;
	private static int decay;
	private static int drift;
	private static int dialogHeight;
	private static int dialogWidth;
	private static int dialogScroll;
	private static int queueLength;
	private static int eventCode;
	private static int extraHeight;
	private static int elapsedMillis;
	private static int marker;
	private static int queueHead;
	private static int dialogSelection;
	private static int easing;
	private static int fade;
	private static int fontSize;
	private static int dialogId;
	private static int version;
	public static int anchorX;
	public static int gap;
	public static int inset;
	public static int screenHeight;
	public static StringBuffer[] textBuffers;
	/**
	 * Read as little-endian unsigned shorts by readResourceShort.
	 */
	public static byte[] resourceBytes;
	public static boolean[] slotEnabled;
	/**
	 * Backing store for every record field; only the handle's low 17 bits pick the base offset, so
	 * handles reach at most offset 131071.
	 */
	public static byte[] heapBytes;
	public static int[][] slotFrames;
	public static boolean[] slotEnabledDefaults;
	public static int currentIndex;
	/**
	 * Counts writeInt calls only; byte and short writes leave it unchanged.
	 */
	public static int writeCount;
	public static int[] bonusQueue;
	public static int[] slotKinds;
	public static int round;
	public static int screenWidth;
	public static int bottomMargin;
	public static int marginTop;
	public static int marginLeft;
	public static int marginRight;
	public static int marginBottom;
	public static int fontScale;
	public static int lineSpacing;
	public static int zoom;
	/**
	 * Per-glyph advance, indexed by glyphIndex; values are signed bytes from -128 to 127.
	 */
	private byte[] advanceWidths;
	/**
	 * Target of putInt, which writes big-endian, the opposite byte order to the heap.
	 */
	private byte[] outputBytes;
	private int writeIndex;
	private int readIndex;
	public int baseline2;
	/**
	 * Created only by the DisplayUtil(boolean) constructor; enumerate reads its elements, so it
	 * needs an instance built that way.
	 */
	private DisplayUtil next;
	private boolean cached;
	private Vector elements;

	/** Sets or clears bit 0 of the flag byte at offset 16 of a record. */
	private static void setFlag(int record, boolean on) {
		// Returns at once when the bit already matches, so a repeated call skips the record
		// update, the frame reset and the id handling.
		if (isFlagSet(record) != on) {
			byte flags = readByte(record, 16);

			if (on) {
				writeByte(record, 16, (byte) (flags | 0x1));
			} else {
				writeByte(record, 16, (byte) (flags & ~0x1));
			}

			// The record is updated after the flag byte is written; when the bit is turned on, the
			// stored text length is also resynced with the record's buffer.
			updateRecord(record);
			if (on) {
				refreshLength(record);
			}

			// Every real change of the flag restarts the record at frame 0.
			setFrame(record, 0);

			// The int at offset 26 holds an id: it is set to -1 when the flag clears, and it takes
			// firstId() when the flag sets while it is -1, so an existing id is kept.
			if (!isFlagSet(record)) {
				writeInt(record, 26, -1);
			} else if (readInt(record, 26) == -1) {
				writeInt(record, 26, firstId());
			}

		}

	}

	public static void showMessage(int type, int first, int value, int second, int color,
			int flags) {
		// messageMode is always 2 here, and both text parameters are passed one-based; for
		// example, first 0 becomes 1 in parameter 382.
		messageType = type;
		messageValue = value;
		messageMode = 2;
		setTextParam(68, 382, 69, first + 1);
		setTextParam(68, 383, 69, second + 1);
		// The given color is kept as the text color, with hover coloring switched off and
		// keepColor on.
		textColor = color;
		hoverColor = false;
		keepColor = true;
		messageFlags = flags;
	}

	public static void setBar(int value, int totalValue, int width, int low, int med,
			int high) {
		// The current width and the target width start out equal.
		barValue = value;
		barTotal = totalValue;
		barWidth = width;
		barTargetWidth = width;
		// Each threshold is written to both arrays, so barInitialThresholds keeps the starting
		// values that later edits to barThresholds do not touch.
		barInitialThresholds[0] = barThresholds[0] = low;
		barInitialThresholds[1] = barThresholds[1] = med;
		barInitialThresholds[2] = barThresholds[2] = high;
	}

	public static void initSlot(int slot, int type, int position, int width, int height, int style) {
		// Fills every parallel slot array at index slot; the target is set to -1 before
		// activateSlot, so activation sees the slot as having no target.
		slotTypes[slot] = type;
		slotPositions[slot] = position;
		slotWidths[slot] = width;
		slotHeights[slot] = height;
		slotStyles[slot] = style;
		slotTargets[slot] = -1;
		activateSlot(slot);
	}

	public static void resetSlot(int slot) {
		// Enabled state comes from the per-slot default, and the owner becomes the current id.
		boolean enabled = slotEnabledDefaults[slot];
		slotEnabled[slot] = enabled;
		slotOwners[slot] = currentId();
		slotState[slot][0] = 0;
		// The phase comes from the position: position / 3 modulo cycleLengths[7]; for example,
		// position 20 with a cycle of 4 gives 6 % 4 = 2. A negative position gives a negative
		// remainder in Java.
		slotState[slot][7] = slotPositions[slot] / 3 % cycleLengths[7];
		setSlotState(slot, 0, -1);
		dirty[slot] = false;
	}

	public static void resetRecord(int record) {
		// Clears fields 1, 2 and 5 in that order.
		clearField(record, 1);
		clearField(record, 2);
		clearField(record, 5);
	}

	private static void refreshLength(int record) {
		// The length is taken from the record's shared line buffer, stored, and then committed
		// with updateRecord.
		int len = stringFor(record).length();
		setTextLength(record, len);
		updateRecord(record);
	}

	public static void addPrimary(int count) {
		award(1, count);
	}

	public static void addSecondary(int count) {
		awardSecondary(1, count);
	}

	public static void stopEffect(int index) {
		// Effect index i maps to owner 3 + i, so effects 0 and 1 stop owners 3 and 4.
		SpriteAnimator.stopOwned(3 + index);
	}

	public static void setTitleText(int textId) {
		setText(titleText, textId);
	}

	/** The text buffer selected by the byte at offset 15 of a record. */
	private static StringBuffer stringFor(int record) {
		return lineBuffers[readByte(record, 15)];
	}

	public static void clearBuffer(int record) {
		// The buffer is shared by every record that selects the same index, so emptying it also
		// clears their text, and then this record's anchor is reset.
		stringFor(record).setLength(0);
		resetAnchor(record);
	}

	public static void fitText(int record) {
		// The end is set to the full length of the record's resolved text, and relayout runs
		// afterwards.
		String string = textFor(textIdOf(record));
		setTextEnd(record, string.length());
		relayout(record);
	}

	public static void dismissLinked(int record) {
		// The linked id from field 5 is resolved twice, once for release and once for the key
		// queue, before the linked record itself is released.
		release(resolveField(record, 5));
		KeyEventQueue.push(resolveField(record, 5));
		releaseLinked(record);
	}

	public static void dismiss(int id) {
		// Same order as dismissLinked: release, then queue the id, then dismiss its text.
		release(id);
		KeyEventQueue.push(id);
		dismissText(id);
	}

	public static void dismissPanel(int id) {
		ListPanel.select(id);
		KeyEventQueue.push(id);
	}

	public static void enterState(int state) {
		// The state is set before refresh(true), so the refresh draws the new state.
		setState(state);
		refresh(true);
	}

	public static void releaseRecord(int record) {
		dropRecord(record);
	}

	public static void setPrimaryValue(int value) {
		primaryValue = value;
	}

	public static void setPageIndex(int index) {
		pageIndex = index;
	}

	public static void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	public static void setToggled(boolean value) {
		toggled = value;
	}

	public static void setAltLayout(boolean value) {
		altLayout = value;
	}

	public static boolean isMarked(int record) {
		return hasMark(record);
	}

	public static boolean isPanelSelected(int id) {
		return ListPanel.isSelected(id);
	}

	public static boolean isValid(int record) {
		return validate(record);
	}

	public static boolean update(int record) {
		return tick(record);
	}

	public static int lookup(int index) {
		return itemAt(index);
	}

	public static int measure(int record) {
		return measureText(record);
	}

	public static String textOf(int record) {
		return bufferText(record);
	}

	public static String bufferText(int record) {
		return stringFor(record).toString();
	}

	public static int resolve(int record) {
		// Height of whatever anchor the record points to.
		return heightOf(anchorOf(record));
	}

	public static int allocateRecord(int kind) {
		// Size grows by 4 bytes per kind on top of 11, so kind 2 takes 19 bytes; the handle is
		// returned whether or not initRecord's commit succeeds.
		int record = allocate(0, 11 + kind * 4);
		initRecord(record, kind);
		return record;
	}

	/** Little-endian unsigned short from the resource bytes. */
	public static int readResourceShort(int offset) {
		// Each byte is masked to stay unsigned, so the result runs from 0 to 65535; for example,
		// bytes 0x34, 0x12 give 0x1234.
		return (resourceBytes[offset] & 0xff) | ((resourceBytes[offset + 1] & 0xff) << 8);
	}

	/** Little-endian int at a field of a record; the handle's low 17 bits are its heap offset. */
	public static int readInt(int record, int field) {
		// The mask drops bits above 17, so handle 0x20010 reads from offset 0x10; each byte is
		// masked so sign extension cannot spread into the higher bytes.
		return ((heapBytes[field + (record & 0x1ffff) + 3] & 0xff) << 24) |
			   ((heapBytes[field + (record & 0x1ffff) + 2] & 0xff) << 16) |
			   ((heapBytes[field + (record & 0x1ffff) + 1] & 0xff) << 8) |
			   ((heapBytes[field + (record & 0x1ffff) + 0] & 0xff));
	}

	public static short readShort(int record, int field) {
		// The cast to short restores the sign, so bytes 0xFF, 0xFF read as -1.
		return (short) (((heapBytes[field + (record & 0x1ffff) + 1] & 0xff) << 8) |
		  					(heapBytes[field + (record & 0x1ffff) + 0] & 0xff));
	}

	public static byte readByte(int record, int field) {
		return heapBytes[field + (record & 0x1ffff)];
	}

	public static void writeByte(int record, int field, byte value) {
		heapBytes[field + (record & 0x1ffff)] = value;
	}

	public static void writeShort(int record, int field, short value) {
		// Low byte first, matching readShort.
		heapBytes[field + (record & 0x1ffff)] = (byte) (value & 0xff);
		heapBytes[field + (record & 0x1ffff) + 1] = (byte) ((value >> 8) & 0xff);
	}

	public static void writeInt(int record, int field, int value) {
		writeCount++;
		// Byte order is the reverse of putInt and matches readInt.
		heapBytes[field + (record & 0x1ffff) + 0] = (byte) (value & 0xFF);
		heapBytes[field + (record & 0x1ffff) + 1] = (byte) ((value >> 8) & 0xFF);
		heapBytes[field + (record & 0x1ffff) + 2] = (byte) ((value >> 16) & 0xFF);
		heapBytes[field + (record & 0x1ffff) + 3] = (byte) ((value >> 24) & 0xFF);
	}

	/** Writes a big-endian int into the output bytes and returns the bytes written. */
	private int putInt(int value, int position) {
		// Returns the 4 bytes written so the caller can advance its position.
		outputBytes[position + 0] = (byte) ((value >> 24) & 0xFF);
		outputBytes[position + 1] = (byte) ((value >> 16) & 0xFF);
		outputBytes[position + 2] = (byte) ((value >> 8) & 0xFF);
		outputBytes[position + 3] = (byte) (value & 0xFF);
		return 4;
	}

	public static int resolveField(int record, int field) {
		// Passes the field first, then the record's heap offset; the shift by 0 leaves the offset
		// unchanged.
		return lookupIndex(field, (record & 0x1ffff) >> 0);
	}

	public int charWidth(char ch) {
		// Width comes from the glyph's slot in advanceWidths, not from the character code itself.
		int index = glyphIndex(ch);
		return (advanceWidths[index]);
	}

	public static boolean initRecord(int record, int kind) {
		// Stores the kind at byte 9 and zeroes the anchor, flags and status, then returns commit's
		// result.
		writeByte(record, 9, (byte) kind);
		setAnchor(record, 0, 0);
		setStatus(record, 0);
		return commit(record);
	}

	public static boolean assignRecord(int record, int target, int kind) {
		assign(record, target);
		// The kind is written after assign, so assign cannot overwrite it.
		writeByte(record, 9, (byte) kind);
		return commit(record);
	}

	public static boolean configureText(int record, int textId, int start, int end, int color) {
		// setText already sets a full-length range; the explicit start and end here then narrow
		// it.
		setText(record, textId);
		setTextStart(record, start);
		setTextEnd(record, end);
		setTextColor(record, color);
		readInt(record, 5);
		return commit(record);
	}

	public static int fontHeightOf(int record) {
		// The int at offset 5 is the font value that drawText also passes to drawSubstring.
		return toPixels(readInt(record, 5));
	}

	public static int fontExtentOf(int record) {
		return widthOf(readInt(record, 5));
	}

	public static int fixedValue(int index) {
		// Shifts the stored value left by 16 bits; for example, 3 becomes 196608.
		return fixedValues[index] << 16;
	}
	
	public static int ratio(int record) {
		int totalDuration = durationOf(record);
		int elapsedTime = elapsedOf(record);
		// The ratio is scaled by 1024; a duration of 500 over an elapsed time of 250 gives 2048,
		// and an elapsed time of 0 throws ArithmeticException.
		int factor = 1024;
		return (factor * totalDuration) / elapsedTime;
	}

	/** Byte pairs start at offset 33 of a record, two bytes per slot. */
	private static int readPairHigh(int record, int slot) {
		return readByte(record, 2 * (slot + 2 * 8) + 1);
	}

	private static int readPairLow(int record, int slot) {
		return readByte(record, 33 + 2 * slot + 0);
	}

	private static void writePairLow(int record, int slot, int value) {
		writeByte(record, 33 + 2 * slot + 0, (byte) value);
	}

	private static void writePairHigh(int record, int slot, int value) {
		writeByte(record, 2 * (slot + 2 * 8) + 1, (byte) value);
	}

	public static void setPosition(int record, int x, int y) {
		// The casts keep only 16 bits, so x = 70000 is stored as 4464.
		writeShort(record, 1, (short) x);
		writeShort(record, 3, (short) y);
	}

	public static void setRange(int record, int x, int y) {
		writeShort(record, 10, (short) x);
		writeShort(record, 12, (short) y);
	}

	public static void setOffset(int record, int x, int y) {
		writeShort(record, 6, (short) x);
		writeShort(record, 8, (short) y);
	}

	public static void setAnchor(int record, int anchor, int flags) {
		writeShort(record, 5, (short) anchor);
		writeShort(record, 7, (short) flags);
	}

	public static void setSlotValue(int record, int slot, int value) {
		// Slot values are shorts starting at offset 13, so slot 2 sits at offset 17.
		writeShort(record, 13 + slot * 2, (short) value);
	}

    /**
     * Gets its own Vector but leaves next null.
     */
    public DisplayUtil(boolean b, boolean c) {
        elements = new Vector();
    }

    public DisplayUtil(boolean b) {
        // Builds a second instance with its own Vector; enumerate reads that inner Vector.
        next = new DisplayUtil(false, false);
        elements = new Vector();
    }

    public DisplayUtil(int baseline2, boolean cached) {
        // Leaves elements and next null, so this form cannot be used with enumerate.
        this.baseline2 = baseline2;
        this.cached = cached;
    }

    private DisplayUtil() {
    }

    public boolean hasMoreElements() {
        return hasPending();
    }

    private static int readBits(int record, int mask, byte shift) {
        // Masks the int at offset 17 and then shifts; mask 0xF0 with shift 4 returns bits 4 to 7,
        // and a mask that includes bit 31 keeps the sign because >> is arithmetic.
        return (readInt(record, 17) & mask) >> shift;
    }

    public static void setExtent(int record, int width, int height) {
        setWidth(record, width);
        setHeight(record, height);
    }

    public static void drawText(int record, int offsetX, int offsetY) {
        // The record's own offsets are added to the caller's origin.
        int x = offsetX + offsetXOf(record);
        int y = offsetY + offsetYOf(record);

        String string = textFor(textIdOf(record));
        // Draws only the characters between the stored start and end, in the font taken from
        // offset 5.
        drawSubstring(readInt(record, 5), string, textStartOf(record), textEndOf(record), x, y);
    }

    public static void drawString(int font, String text, int x, int y) {
        drawSubstring(font, text, 0, text.length(), x, y);
    }

    private static void drawSlotFrame(int slot) {
        // The slot's kind picks a selector, and the selector picks which of the slot's frames is
        // shown.
        byte frameIndex = frameSelectors[slotKinds[slot]];
        showSlotFrame(slot, currentId(), 3, slotFrames[slot][frameIndex], false);
    }

    public static void setText(int record, int textId) {
        String text = textFor(textId);
        // Storing a new id resets the range to the whole text, so any earlier start and end are
        // lost.
        writeShort(record, 9, (short) textId);
        setTextStart(record, 0);
        setTextEnd(record, text.length());
    }

    public static void setSlotTarget(int slot, int target) {
        // The current and initial targets are set together.
        slotTargets[slot] = slotInitialTargets[slot] = target;
    }

    private static int difference(int first, int second) {
        return normalize(first - second);
    }

    private static void openDialog(boolean flag) {
        // The overlay opens before the state changes, and overlayMode is set last.
        Overlay.open(dialogId, dialogWidth, dialogHeight, 133, dialogSelection, flag);
        changeState(States.DIALOG, false);
        overlayMode = 1;
    }

    public static void spend(int cost) {
        // The cost is widened to long before subtracting, so a negative cost adds to the total;
        // the totals are refreshed afterwards.
        totals[currentIndex] -= (long) cost;
        updateTotals();
    }

    public static void drawSlot(int slot, Graphics graphics, boolean flag, int arg, int x, int y) {
        // Supplies the slot's resource and first row to the row drawer.
        drawSlotRows(slot, graphics, flag, arg, slotResources[slot], slotFirstRows[slot], x, y);
    }

    public static int rowOffset(int slot, int row, int value) {
        int resource = slotResources[slot];
        // Rows are counted inclusively, so the first row itself counts as 1.
        int rows = row - slotFirstRows[slot] + 1;
        int shift = value - slotOffsets[slot];
        // Multiplying before dividing keeps precision; for example, first row 2, row 4, resource
        // short 120, row height 10, value 5 and slot offset 2 give 3 * 120 / 10 - 3 = 33.
        return rows * readResourceShort(resource) / rowHeight(resource) - shift;
    }

    private static int readBigEndianInt(byte[] bytes, int position) {
        // Reads most significant byte first; for example, bytes 00 00 01 02 give 258.
        return (bytes[position] & 0xff) << 24 | (bytes[position + 1] & 0xff) << 16 | (bytes[position + 2] & 0xff) << 8 | bytes[position + 3] & 0xff;
    }

	/**
	 * This predicate and the six after it ignore their arguments and always return the same fixed
	 * answer.
	 */
	public static boolean canOpen(int first, int second) {
		return true;
	}

	public static boolean canClose(int first, int second) {
		return true;
	}

	public static boolean isBlocked(int first, int second) {
		return false;
	}

	public static boolean isLocked(int first, int second) {
		return false;
	}

	public static boolean isHidden(int first, int second) {
		return false;
	}

	public static boolean isPending(int first, int second) {
		return false;
	}

	public static boolean isExpired(int first, int second) {
		return false;
	}

	public static int baseOffset() {
		return 0;
	}

	public static int getPrimaryCount() {
		return primaryCount;
	}

	public static int getSecondaryCount() {
		return secondaryCount;
	}

	public static int getElapsed() {
		return elapsed;
	}

	public static int getEventCode() {
		return eventCode;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getPrimaryValue() {
		return primaryValue;
	}

	public static int getExtraHeight() {
		return extraHeight;
	}

	public static int getModeCode() {
		return modeCode;
	}

	public static int getPageIndex() {
		return pageIndex;
	}

	public static boolean isReady() {
		return ready;
	}

	public static boolean isToggled() {
		return toggled;
	}

	public static int getLineCount() {
		return lineCount;
	}

	public static int upperCaseCode() {
		// The name is upper-cased first, so its case never affects the code.
		return codeOf(currentName().toUpperCase());
	}

	public static int contentHeight() {
		// Uses the same constant that drawBackground passes to toPixels, so the panel drawn there
		// ends exactly at this height.
		return toPixels(655360) + bottomMargin;
	}

	public static int lineHeight() {
		// fontScale works in units of 1024, so 1024 gives 40 and 512 gives 20.
		return 40 * fontScale >> 10;
	}

	public static int spanWidth() {
		// Takes the absolute value of the normalized difference and divides it by 1024; for
		// example, -5120 gives 5.
		return Math.abs(difference(endpoints[0], endpoints[1])) >> 10;
	}

	public static int currentId() {
		return activeIds[currentIndex];
	}

	public static int firstId() {
		return activeIds[0];
	}

	public static int allocateId() {
		// Returns the value before the increment, so consecutive calls hand out consecutive ids.
		idCounter++;
		return idCounter - 1;
	}

	public static int totalCount() {
		return primaryCount + secondaryCount;
	}

	public static void syncPoolSize() {
		poolSize = pool.length;
	}

	public static void hide() {
		// Pending output is flushed before the screen is marked hidden.
		flush();
		visible = false;
	}

	private static void resetAttempts() {
		attempts = 0;
		resetRange();
	}

	private static void startAttempt() {
		// Each attempt records the current id as its owner and restarts progress at zero before
		// the overlay is triggered.
		attempts++;
		attemptOwner = currentId();
		progress = 0;
		Overlay.trigger(296, 0);
	}

	public static void drawBackground() {
		Graphics graphics = MainScreen.getInstance().getGraphics();
		int height = toPixels(655360);
		// The whole area down to contentHeight is cleared to black first, then the panel is placed
		// so its bottom edge lies at contentHeight.
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, contentHeight());
		drawPanel(graphics, 655360, 0, contentHeight() - height, screenWidth, -1);
		drawTitle();
	}

	private static void clearBottom() {
		Graphics graphics = MainScreen.getInstance().getGraphics();
		graphics.setColor(0);
		// Fills black from contentTop down through screenHeight minus the footer height.
		graphics.fillRect(0, contentTop(), getScreenWidth(), screenHeight - footerHeight());
	}

	public static void resetCursor() {
		cursor[1] = 0;
		cursor[0] = 0;
		cursorMoved = false;
	}

	public static void enqueue(int value) {
		queue[queueLength] = value;
		queueLength++;
	}

	public static void createShared() {
		// Uses the one-argument constructor, so the shared instance has an inner instance for
		// enumerate.
		sharedInstance = new DisplayUtil(false);
	}

	public static void leave() {
		// The screen is marked hidden before returnTo runs.
		shown = false;
		returnTo(returnState, true);
	}

	private static void confirm() {
		hoverColor = false;
		enterState(States.CONFIRM);
		confirmed = true;
		// Index 4 selects the value from modeValues that becomes the message value.
		modeIndex = 4;
		messageValue = modeValues[modeIndex];
	}

	public static void applyPresets() {
		applyValues(presetValues, presetCount);
	}

	/** Shows the title text (104 when none is set) centred near the top. */
	public static void drawTitle() {
		if (titleTextId >= 0) {
			setText(titleText, titleTextId);
		} else {
			setText(titleText, 104);
		}
		// Centred by halving both widths; for example, a 240-pixel screen and a 100-pixel title
		// give x = 70, at y = 8.
		drawText(titleText, screenWidth / 2 - textWidthOf(titleText) / 2, 8);
	}

	public static int layoutByte(int group, int row, int column) {
		// Groups are 26 bytes apart and rows 5 bytes apart, with 2 bytes skipped; group 1, row 2,
		// column 3 reads index 26 + 10 + 2 + 3 = 41.
		return layoutBytes[group * 26 + row * 5 + 1 + 1 + column];
	}

    public Enumeration enumerate() {
        // The enumerator shares the inner Vector itself, so later changes to it show through the
        // enumeration.
        Vector list = next.elements;
        DisplayUtil enumerator = enumerators[nextEnumerator];
        // Round-robin reuse: after enumerators.length calls, the same enumerator is handed out
        // again with its read index reset to 0.
        nextEnumerator = (nextEnumerator + 1) % enumerators.length;
        enumerator.elements = list;
        enumerator.readIndex = 0;
        Enumeration result = PooledEnumeration.obtain(this, enumerator);
        return result;
    }

    public static void drawFrame(Graphics g, int x, int y) {
        boolean[] parts = new boolean[]{true, true};
        // Both frame parts are drawn, and the cursor is then reset to zero.
        drawFrameParts(g, x, y, parts);
        setCursor(0, 0, 0);
    }

    public static boolean supportsHashtable() {
        // Constructs a throwaway Hashtable and returns true once that succeeds.
        new Hashtable();
        return true;
    }

    public static void clearReady() {
        ready = false;
    }

    public static void clearHighlight() {
        highlighted = false;
    }

    public static void clearBusy() {
        busy = false;
    }

    public static void show() {
        shown = true;
    }

    public static void resetCounts() {
        primaryCount = 0;
        secondaryCount = 0;
    }

    public static void stopEffects() {
        stopEffect(1);
        stopEffect(0);
    }

    private static void resetDialog() {
        // Selection, scroll, drift and counts are reset before the dialog loads; startTime is
        // taken last, after loading and state reset.
        dialogSelection = 0;
        scrolling = false;
        dialogScroll = 0;
        drift = 0;
        primaryCount = 0;
        secondaryCount = 0;
        loadDialog(dialogId);
        resetDialogState();
        startTime = clock(1);
    }

    public static void refreshAll() {
        // Animations are updated before the overlay.
        updateAnimations();
        updateOverlay();
    }

    public static void resetAll() {
        // Counts are zeroed before updateTotals, so the totals reflect the reset.
        resetCounts();
        updateTotals();
        resetEffects();
    }

    public static void showDefault() {
        schedule(10, 0);
    }

    public static int bonusScore() {
        // For example, level 2 with multiplier 3 gives 3 * 3 * 100 = 900.
        return (level + 1) * multiplier * 100;
    }

    public static int remainingMillis() {
        // Counts down from one minute; an elapsed time of 45000 leaves 15000, and the result turns
        // negative once elapsed time passes 60000.
        return 60000 - elapsedMillis;
    }
}
