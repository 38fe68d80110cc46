/*
 * Two-sided game state kept in static arrays indexed by unit (0 or 1), plus loaders that fill
 * lookup tables from numbered record streams and a loader for 375-line text pages. endRound scores
 * a finished round. drawUnitLayer draws one of four layers for a unit, including a fading trail of
 * afterimages. matchCombo follows partial input sequences against the loaded combo rows. The
 * instance methods edit one image byte buffer in place: they flip its rows or columns or swap its
 * palette colors, then rewrite the Adler-32 and CRC values that follow. The loaders write into
 * static arrays that must already exist, except for the arrays they allocate themselves.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Static fields carry per-unit state and shared tables; each instance describes one image buffer
 * and the palette sets used to recolor it.
 */
public class DisplayUtil implements Enumeration
{
    private static final char charTables[][];
    /**
     * Filled by loadStatTables: 15 entries, each holding a 32-bit big-endian value and two signed
     * bytes.
     */
    private static final int entryTriples[][];
    private static final char charSet[];
    private static final byte lookupBytes[];
    private static final byte codeBytes[];
    private static final short shortValues[];
    public static final String stringTable[];
    public static final int intConstants[];
    private static DisplayUtil entryInstances[];
    private static int currentActions[];
    private static String resourcePaths[];
    private static DisplayUtil activeInstances[];
    private static RecordStore recordStore;
    private static boolean highlighted[];
    /**
     * trailFrames, trailActions, trailTimes, trailXs and trailYs form a ring of 3 afterimage slots
     * per unit, read at index % 3.
     */
    private static int trailFrames[][];
    private static int currentFrames[];
    private static DataInputStream resourceStreams[];
    private static Vector itemQueue;
    private static short sharedValues[];
    /**
     * Five combo sets of 130 bytes each, read as 10 rows of 13 bytes; after loading, bytes 5..7 of
     * a row are input codes or the end marker -1.
     */
    private static byte comboTables[][];
    private static String entryPaths[];
    private static short entrySizes[];
    private static int trailTimes[][];
    private static int trailActions[][];
    private static int fourthStats[];
    private static boolean trailEnabled[];
    private static int comboStartTimes[];
    private static int trailXs[][];
    private static boolean finishedFlags[];
    private static int targetIndexes[];
    private static int trailYs[][];
    private static int firstStats[];
    /**
     * After loadStatTables, these hold rates in 1/32 units rather than percent.
     */
    private static int rateStats[];
    private static int comboInputs[][];
    private static int totalBonus;
    private static int roundScore;
    private static int timerValues[];
    private static int outcomeCodes[];
    private static int totalScore;
    private static int savedValues[];
    private static int auxValues[];
    private static int activeEntry;
    private static int lifePoints[];
    private static int unitHeights[];
    private static int trailCounts[];
    /**
     * Holds the ten index files one after another, each block led by a 0; tableOffsets[f + 1] is
     * the position just past block f.
     */
    private static int indexData[];
    private static int pendingStates[];
    private static int entryValues[];
    private static int secondStats[];
    private static int selectedIndex;
    private static int unitWidths[];
    private static int baseCount;
    private static int bonusCounts[];
    private static int clockValue;
    private static int anchorXs[];
    /**
     * Grows by one for each expired afterimage and is never wrapped, so slot positions are always
     * taken modulo 3.
     */
    private static int trailStarts[];
    private static int blockValues[];
    private static int stepCounters[];
    private static int stateValue;
    private static int stateCodes[];
    private static int thirdStats[];
    private static int comboLengths[];
    private static int channelValues[];
    private static int unitXs[];
    private static int unitYs[];
    private static int colorValues[];
    private static int anchorYs[];
    private static int tableOffsets[];
    private static int displayIndex;
    private static int gameMode;
    private static int elapsedCount;
    private static int frameMark;
    private static int focusIndex;
    private static int roundStartTime;
    private static int flagValue;
    private static int gaugeValue;
    /**
     * Lines of the page last read by loadTextPage; 375 entries are written per page.
     */
    public static String textLines[];
    /**
     * Five move sets, each sized as seven times a count byte from record stream 14.
     */
    public static byte moveTables[][];
    public static boolean mirrored[];
    public static int unitModes[];
    public static int comboSets[];
    public static int roundBonus;
    public static int loadedCount;
    public static int loadedIndex;
    private byte imageData[];
    private byte paletteData[];
    private int colorCount;
    private int paletteOffset;
    private int rowCount;
    private int rowBytes;
    /**
     * applyTransform starts its row data 7 bytes past this offset and its CRC range 4 bytes before
     * it.
     */
    public int dataOffset;
    /**
     * When true, swapPalette copies a whole color set into the tail of the palette instead of
     * matching colors one by one.
     */
    public boolean replaceTail;

    /**
     * Ends the round for one unit; reaching the scoring block needs a call with unit 1, so totals
     * are updated at most once per pair of calls.
     */
    public static void endRound(int unit, int winner, boolean skipPending) {
        // Outcome codes: 19 when the unit is the winner, 3 with a pending state of 11 for a loser,
        // and 1 for a loser when skipPending is set.
        stateCodes[unit] = 11;
        if (unit != winner) {
            if (!skipPending) {
                outcomeCodes[unit] = 3;
                pendingStates[unit] = 11;
            } else {
                outcomeCodes[unit] = 1;
            }
        } else {
            outcomeCodes[unit] = 19;
        }
        finishedFlags[unit] = true;
        targetIndexes[unit] = -1;
        stepCounters[unit] = 0;
        // Scoring runs only for unit 1; roundScore is cleared first, so outside game mode 1 it
        // adds 0 to totalScore.
        if (unit != 0) {
            roundScore = 0;
            if (gameMode == 1) {
                // The time bonus is whole seconds left of a 60 s limit times 7, plus 3 per bonus;
                // for example, 45000 ms elapsed and 4 bonuses give 15 * 7 + 12 = 117. Past 60 s
                // this term turns negative.
                roundScore += (60000 - (currentTime() - roundStartTime)) / 1000 * 7 + bonusCounts[1] * 3;
                int lifeLead = lifePoints[0] - lifePoints[1];
                if (lifeLead > 0) {
                    roundScore += lifeLead * speedOf(0);
                }
            }
            totalScore += roundScore;
            totalBonus += roundBonus;
            // Both sides save their remaining time before resetBaseFor runs, so each saved value
            // reflects the state before the reset.
            for (int side = 0; side < 2; side++) {
                savedValues[side] = remainingTime(side);
                resetBaseFor(side);
            }
        }
        updateFlag(unit);
        // Units in mode 7 keep their slot; all others are reinitialized with state 11 and the
        // outcome chosen above.
        if (unitModes[unit] != 7) {
            reinitializeSlot(unit, 11, outcomeCodes[unit]);
        }
    }

    /**
     * Works in two passes over ten streams named "/0" to "/9". The first pass reads each count and
     * sums the sizes, so one array can be allocated. The second pass reads the entries from the
     * same still-open streams, continuing after the count.
     */
    public static boolean loadIndexTables() {
        int total = 0;
        try {
            tableOffsets[0] = 0;
            for (int file = 0; file != 10; file++) {
                resourcePaths[file] = new StringBuffer().append("/").append(file).toString();
                prepareStream(file);
                int[] offsets = tableOffsets;
                // The extra 1 reserves the leading zero slot each block gets in indexData.
                int count = resourceStreams[file].readInt() + 1;
                total += count;
                offsets[file + 1] = count;
            }
            int pos = 0;
            int file = 0;
            indexData = new int[total];
            // tableOffsets[file + 1] still holds the count plus one when it is read here; it is
            // overwritten only after the block is copied. For example, counts 2 and 3 fill
            // positions 0..2 and 3..6, giving tableOffsets 0, 3, 7.
            for (; file != 10; file++) {
                int next = pos + 1;
                int read = 0;
                int count = tableOffsets[file + 1] - 1;
                indexData[pos] = 0;
                while (true) {
                    pos = next;
                    if (read == count) {
                        break;
                    }
                    read++;
                    indexData[pos] = resourceStreams[file].readInt();
                    next = pos + 1;
                }
                // pos now sits just past the block, so the count is replaced by a cumulative end
                // offset.
                tableOffsets[file + 1] = pos;
                resourceStreams[file].close();
                resourceStreams[file] = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        System.gc();
        return true;
    }

    /**
     * Record 4 holds a signed byte count, then for each entry a short, an int and a UTF path.
     * After these come a short byte length and the shared shorts.
     */
    public static boolean loadEntryTable() {
        DataInputStream stream = openRecordStream(4);
        try {
            int entry = 0;
            // The count is a signed byte, so at most 127 entries can be described.
            byte count = stream.readByte();
            entryPaths = new String[count];
            entryValues = new int[count];
            entryInstances = new DisplayUtil[count];
            entrySizes = new short[count];
            for (; entry < entrySizes.length; entry++) {
                // The stored value is halved, so 40 becomes 20; an odd value rounds toward zero.
                entrySizes[entry] = (short) (stream.readShort() / 2);
                entryValues[entry] = stream.readInt();
                entryPaths[entry] = new StringBuffer().append("/").append(stream.readUTF()).toString();
            }
            int index = 0;
            // The length field is halved in the same way, and then that many shorts follow.
            sharedValues = new short[stream.readShort() / 2];
            for (; index < sharedValues.length; index++) {
                sharedValues[index] = stream.readShort();
            }
            resetCounts();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads five move tables from record 14, then five combo tables from record 15. A failure in
     * the first stream is printed, and the combo tables are still loaded.
     */
    public static void loadComboTables() {
        DataInputStream stream = openRecordStream(14);
        try {
            // Each move set takes seven bytes per counted item; for example, a count of 12 gives
            // 84 bytes.
            int length = stream.readUnsignedByte() * 7;
            for (int set = 0; set != 5; set++) {
                moveTables[set] = new byte[length];
                stream.read(moveTables[set]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        DataInputStream comboStream = openRecordStream(15);
        // Remap table indexed by stored value plus one: stored -1 stays -1, which matchCombo reads
        // as the end of a combo, and stored 2 becomes inputCodes[3] = 10.
        byte[] inputCodes = new byte[8];
        inputCodes[0] = -1;
        inputCodes[1] = 14;
        inputCodes[2] = 12;
        inputCodes[3] = 10;
        inputCodes[4] = 16;
        inputCodes[5] = 13;
        inputCodes[6] = 11;
        inputCodes[7] = 9;
        try {
            for (int set = 0; set != 5; set++) {
                comboTables[set] = new byte[130];
                comboStream.read(comboTables[set]);
                // each of the 10 rows is 13 bytes; bytes 5..7 hold the steps, stored as -1..6
                for (int row = 0; row != 10; row++) {
                    for (int step = 0; step != 3; step++) {
                        byte[] table = comboTables[set];
                        int index = row * 13 + 5 + step;
                        table[index] = inputCodes[comboTables[set][index] + 1];
                    }
                }
            }
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Record 13 holds a 115-byte block: 25 stat bytes, five for each of the five arrays in turn,
     * then 15 six-byte records.
     */
    public static void loadStatTables() {
        DataInputStream stream = openRecordStream(13);
        int[][] columns = new int[5][];
        columns[0] = firstStats;
        columns[1] = secondStats;
        columns[2] = thirdStats;
        columns[3] = fourthStats;
        columns[4] = rateStats;
        try {
            int pos = 0;
            // 5 * 5 + 90 = 115 bytes; the 90 covers 15 records of 6 bytes.
            byte[] buffer = new byte[5 * columns.length + 90];
            stream.read(buffer);
            for (int column = 0; column != columns.length; column++) {
                int index = 0;
                while (index != 5) {
                    columns[column][index] = buffer[pos];
                    index++;
                    pos++;
                }
            }
            // percent to 1/32 fixed point
            for (int index = 0; index != 5; index++) {
                // For example, 50 percent becomes (50 << 5) / 100 = 16, that is 16/32.
                rateStats[index] = (rateStats[index] << 5) / 100;
            }
            // Each record is a 4-byte big-endian value built from unsigned bytes, followed by two
            // bytes kept signed.
            for (int entry = 0; entry != 15; entry++) {
                int read = 0;
                entryTriples[entry] = new int[3];
                int value = 0;
                for (; read != 4; read++) {
                    int unsigned = buffer[pos];
                    pos++;
                    if (unsigned < 0) {
                        unsigned += 256;
                    }
                    value = value << 8 | unsigned;
                }
                entryTriples[entry][0] = value;
                entryTriples[entry][1] = buffer[pos];
                int[] triple = entryTriples[entry];
                int next = pos + 1;
                pos = next + 1;
                triple[2] = buffer[next];
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.gc();
    }

    // Each page: 375 little-endian line end offsets, then the characters as big-endian 16-bit values.
    public static void loadTextPage(int page) {
        // Pages are read in order from the start of record 12, skipping the characters of earlier
        // pages. remaining tracks the bytes left after the chosen page so the stream can be
        // skipped to its end.
        int remaining = lengthOf(12);
        try {
            DataInputStream stream = openRecordStream(12);
            byte[] header = new byte[750];
            // starts[0] stays 0 across pages, so each page's line offsets count characters from
            // the start of that page.
            int[] starts = new int[376];
            starts[0] = 0;
            int current = 0;
            int longest;
            while (true) {
                int pos = 0;
                stream.read(header);
                int line = 0;
                int left = remaining - header.length;
                // longest is reset for every page, so only the chosen page sizes the line buffer.
                longest = 0;
                while (line != 375) {
                    int low = header[pos];
                    pos++;
                    if (low < 0) {
                        low = 256 + low;
                    }
                    int high = header[pos];
                    pos++;
                    if (high < 0) {
                        high = 256 + high;
                    }
                    int end = high << 8 | low;
                    int length = end - starts[line];
                    if (length > longest) {
                        longest = length;
                    }
                    line++;
                    starts[line] = end;
                }
                // The last end offset is the page's total character count; at two bytes per
                // character, 100 characters mean 200 bytes to skip or read.
                int pageBytes = starts[375] * 2;
                remaining = left - pageBytes;
                // For page 2 the loop reads and skips pages 0 and 1, then stops with the header of
                // page 2 parsed.
                if (current == page) {
                    break;
                }
                current++;
                stream.skip(pageBytes);
            }
            int pos = 0;
            byte[] chars = new byte[starts[375] * 2];
            stream.read(chars);
            // One buffer sized to the longest line is reused for every line; new String copies
            // only the first length characters.
            char[] lineChars = new char[longest];
            for (int line = 0; line != 375; line++) {
                int length = starts[line + 1] - starts[line];
                for (int index = 0; index != length; index++) {
                    int next = pos + 1;
                    int high = chars[pos];
                    if (high < 0) {
                        high = 256 + high;
                    }
                    int low = chars[next];
                    pos = next + 1;
                    if (low < 0) {
                        low = 256 + low;
                    }
                    lineChars[index] = (char) (high << 8 | low);
                }
                textLines[line] = new String(lineChars, 0, length);
            }
            // Skipping the rest leaves the stream at the end of the record.
            if (remaining > 0) {
                stream.skip(remaining);
            }
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Positions include the viewport offset. left and top give the sprite's top-left corner, and
     * screenLeft adds the caller's x. Layers 0 to 3 are the body, the afterimage trail, the
     * Sprites layer, and the base plus overlay images.
     */
    public static void drawUnitLayer(int unit, Graphics graphics, int x, int y, int layer) {
        int width = unitWidths[unit];
        int height = unitHeights[unit];
        int anchorX = anchorXs[unit];
        int anchorY = anchorYs[unit];
        int viewX = Viewport.offsetX;
        int viewY = Viewport.offsetY;
        int posX = unitXs[unit] + viewX;
        int posY = unitYs[unit] + viewY;
        int left;
        // When mirrored, the anchor is measured from the right edge: with width 40 and anchorX 10,
        // left is posX - 30 instead of posX - 10.
        if (mirrored[unit]) {
            left = posX - (width - anchorX);
        } else {
            left = posX - anchorX;
        }
        int top = y + posY - anchorY;
        int screenLeft = x + left;
        switch (layer) {
            case 0:
                {
                    int frame = Sprites.frameFor(unit);
                    if (frame != -1) {
                        int dx = 0;
                        int dy = 0;
                        // A nonzero part offset shifts the body, and the horizontal shift changes
                        // sign when the unit is mirrored.
                        int part = findEntryOffset(unit, 1);
                        if (part != 0) {
                            dx = offsetX(unit, part);
                            dy = offsetY(unit, part);
                            if (mirrored[unit]) {
                                dx = -dx;
                            }
                        }
                        // A highlighted unit is drawn from image 3 + unit and returns at once;
                        // otherwise the flash frame replaces the normal frame if Sprites reports
                        // flashing or the other unit is highlighted.
                        if (!highlighted[unit]) {
                            int other;
                            if (unit == 0) {
                                other = 1;
                            } else {
                                other = 0;
                            }
                            int flashing;
                            if (!Sprites.isFlashing() && !highlighted[other]) {
                                flashing = 0;
                            } else {
                                flashing = 1;
                            }
                            if (flashing != 0) {
                                frame = Sprites.flashFrame();
                            }
                            drawFrame(graphics, frame, posX + x + dx, posY + y + dy, 3);
                            if (flashing != 0) {
                                Sprites.endFlash();
                                return;
                            }
                            break;
                        }
                        Images.draw(3 + unit, graphics, posX + x + dx, posY + y + dy, 3);
                        return;
                    }
                    break;
                }
            case 1:
                // afterimages kept in a ring of 3, each shown for 500 ms
                if (trailEnabled[unit]) {
                    // An empty ring always gets the current pose recorded first, so the comparison
                    // below has a last slot to read.
                    if (trailCounts[unit] == 0) {
                        recordEntry(unit, screenLeft, top);
                    }
                    int now = currentTime();
                    int last = (trailStarts[unit] + trailCounts[unit] - 1) % 3;
                    int frame = currentFrames[unit];
                    int action = currentActions[unit];
                    // The ring gets a new pose only when the frame or action differs from the
                    // newest slot, so a still pose adds no duplicates.
                    if (trailFrames[unit][last] != frame || trailActions[unit][last] != action) {
                        recordEntry(unit, screenLeft, top);
                    }
                    // Entries older than 500 ms are dropped from the front, oldest first, until
                    // one is young enough; this stops at the first one that is still young enough.
                    for (int index = trailStarts[unit]; index < trailStarts[unit] + trailCounts[unit] && now - trailTimes[unit][index % 3] >= 500; index++) {
                        trailStarts[unit]++;
                        trailCounts[unit]--;
                    }
                }
                if (trailEnabled[unit]) {
                    // Remaining afterimages are drawn oldest first, each at its recorded screen
                    // position plus the current x and y.
                    for (int index = trailStarts[unit]; index < trailStarts[unit] + trailCounts[unit]; index++) {
                        int slot = index % 3;
                        drawTrailFrame(unit, graphics, mirrored[unit], 3, trailFrames[unit][slot], trailActions[unit][slot], trailXs[unit][slot] + x, trailYs[unit][slot] + y);
                    }
                }
                break;
            case 2:
                // Layer 2 is drawn entirely by Sprites, which gets both the anchor point and the
                // computed top-left corner.
                Sprites.drawLayer(unit, graphics, posX + x, posY + y, screenLeft, top);
                return;
            case 3:
                // The base image 0 + unit is drawn first and image 1 + unit over it, both at the
                // unit's anchor point.
                Images.drawBase(0 + unit, graphics, posX + x, posY + y, 3);
                Images.draw(1 + unit, graphics, posX + x, posY + y, 3);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when the input extends or completes some combo row. A completed combo triggers
     * notifyFighters, dispatchCharEvents and releaseSlot. Inputs are matched only while
     * hasLink(unit, 6) holds; otherwise any partial combo is dropped.
     */
    private static boolean matchCombo(int unit, int input) {
        int now = currentTime();
        // A partial combo expires 1000 ms after its first input, measured from comboStartTimes.
        if (comboLengths[unit] > 0 && now - comboStartTimes[unit] > 1000) {
            comboLengths[unit] = 0;
        }
        if (hasLink(unit, 6)) {
            // 130 / 13 gives 10 rows per set; locked rows are never matched.
            for (int row = 0; row < comboTables[comboSets[unit]].length / 13; row++) {
                if (!isComboLocked(unit, row)) {
                    int matches = 1;
                    // A row qualifies only if the inputs already collected equal its first steps;
                    // with no inputs yet, every unlocked row qualifies.
                    for (int step = 0; step < comboLengths[unit]; step++) {
                        if (comboTables[comboSets[unit]][13 * row + 5 + step] != comboInputs[unit][step]) {
                            matches = 0;
                            break;
                        }
                    }
                    if (matches != 0) {
                        int step = comboLengths[unit];
                        // The row's next step must equal this input; a row that differs is passed
                        // over, and later rows may still match.
                        if (comboTables[comboSets[unit]][13 * row + 5 + step] != input) {
                            continue;
                        }
                        if (step == 0) {
                            comboStartTimes[unit] = now;
                        }
                        comboInputs[unit][comboLengths[unit]] = input;
                        comboLengths[unit]++;
                        // A combo completes after three steps or when the next step is the -1
                        // marker. The length is reset before the next call, so the step index
                        // never passes byte 7 of a row.
                        if (comboLengths[unit] == 3 || comboTables[comboSets[unit]][13 * row + 5 + comboLengths[unit]] == -1) {
                            notifyFighters(unit, comboInputs[unit], comboLengths[unit]);
                            comboLengths[unit] = 0;
                            dispatchCharEvents(unit, row);
                            releaseSlot(unit, 1);
                        }
                        return true;
                    }
                }
            }
            // no row continues the partial combo: start over with this input
            if (comboLengths[unit] > 0) {
                comboLengths[unit] = 0;
                // The retry starts with length 0, so it recurses at most once.
                return matchCombo(unit, input);
            }
        } else {
            comboLengths[unit] = 0;
        }
        return false;
    }

    // Rows start with a filter byte that is left in place; mode 1 reverses each row,
    // mode 2 reverses the row order, mode 3 reverses both.
    private void applyTransform(int mode) {
        // Mode 1 swaps bytes within each row, mode 2 swaps whole rows, and mode 3 reverses all
        // data bytes; every pointer steps over the filter byte at each row start. Other modes
        // change nothing but still rewrite both checksums.
        if (mode != 0 && this.imageData != null) {
            int start = dataOffset + 7;
            if (mode != 3) {
                if (mode != 2) {
                    if (mode == 1) {
                        int rows = this.rowCount;
                        int rowStart = start;
                        for (; rows > 0; rows--) {
                            int right = rowStart + this.rowBytes;
                            // With an odd rowBytes the middle byte stays in place; for example, 5
                            // bytes make 2 swaps.
                            int pairs = this.rowBytes >> 1;
                            int leftPos = rowStart + 1;
                            while (pairs > 0) {
                                byte tmp = this.imageData[leftPos];
                                this.imageData[leftPos] = this.imageData[right];
                                leftPos++;
                                pairs--;
                                this.imageData[right] = tmp;
                                right--;
                            }
                            rowStart += this.rowBytes + 1;
                        }
                    }
                } else {
                    // bottom is the first data byte of the last row. After one row pair it has
                    // moved forward rowBytes, so stepping back 2 * rowBytes + 1 lands on the first
                    // data byte of the row above.
                    int bottom = start + (this.rowBytes + 1) * (this.rowCount - 1) + 1;
                    int topPos = start + 1;
                    for (int pairs = this.rowCount >> 1; pairs > 0; pairs--) {
                        int cols = this.rowBytes;
                        while (cols > 0) {
                            byte tmp = this.imageData[topPos];
                            this.imageData[topPos] = this.imageData[bottom];
                            this.imageData[bottom] = tmp;
                            cols--;
                            bottom++;
                            topPos++;
                        }
                        bottom -= (this.rowBytes << 1) + 1;
                        topPos++;
                    }
                }
            } else {
                int total = this.rowBytes * this.rowCount;
                // This is the last data byte, start + rowCount * (rowBytes + 1) - 1. Both pointers
                // skip one filter byte each time rowBytes bytes have been swapped.
                int back = total + start + this.rowCount - 1;
                int pairs = total >> 1;
                int cols = this.rowBytes;
                int front = start + 1;
                while (pairs >= 0) {
                    byte tmp = this.imageData[back];
                    this.imageData[back] = this.imageData[front];
                    back--;
                    cols--;
                    this.imageData[front] = tmp;
                    front++;
                    pairs--;
                    if (cols == 0) {
                        cols = this.rowBytes;
                        back--;
                        front++;
                    }
                }
            }
            // Adler-32 of the rows, then the CRC of the chunk
            int length = this.rowBytes * this.rowCount + this.rowCount;
            byte[] data = this.imageData;
            int sumA = 1;
            int end = start + length;
            int sumB = 0;
            for (int index = start; index < start + length; index++) {
                if (data[index] >= 0) {
                    sumA = (sumA + data[index]) % 65521;
                } else {
                    sumA = (sumA + (data[index] + 256)) % 65521;
                }
                sumB = (sumB + sumA) % 65521;
            }
            // sumB * 65536 may wrap to a negative int, but its 32 bits are still the checksum.
            // writeChecksum's return value is added to end to place the CRC.
            int crcPos = end + writeChecksum(sumB * 65536 + sumA, end);
            writeChecksum(crcOf(this.imageData, dataOffset - 4, length + 11 + 4), crcPos);
        }
    }

    /**
     * paletteData holds a set count and a colors-per-set count, then the sets as RGB triples from
     * index 2. Both modes rewrite the CRC after the colorCount image colors that start at
     * paletteOffset.
     */
    private void swapPalette(int from, int to) {
        if (from != to && imageData != null && paletteData != null) {
            byte setCount = paletteData[0];
            byte colors = paletteData[1];
            if (!replaceTail) {
                // replace every color found in set "from" by the same entry of set "to"
                int shift = (to - from) * colors * 3;
                int pos = this.paletteOffset;
                int rowStart = 2 + from * colors * 3;
                for (int color = 0; color < colorCount; color++) {
                    byte red = imageData[pos];
                    byte green = imageData[pos + 1];
                    byte blue = imageData[pos + 2];
                    int index = rowStart;
                    int left = colors;
                    while (left > 0) {
                        if (paletteData[index] == red && paletteData[index + 1] == green && paletteData[index + 2] == blue) {
                            imageData[pos] = paletteData[index + shift];
                            imageData[pos + 1] = paletteData[index + shift + 1];
                            imageData[pos + 2] = paletteData[index + shift + 2];
                            break;
                        }
                        left--;
                        index += 3;
                    }
                    pos += 3;
                }
                writeChecksum(crcOf(imageData, this.paletteOffset - 4, pos - this.paletteOffset + 4), this.paletteOffset + colorCount * 3);
                return;
            }
            // In tail mode, from only matters for the from != to check. Set to is copied as a
            // whole.
            int source = 2 + to * colors * 3;
            int copied = 0;
            // The last byte of paletteData gives the entry at which the copied set ends; with 16
            // and 4 colors, entries 12 to 15 are overwritten.
            int target = (paletteData[paletteData.length - 1] - colors) * 3 + this.paletteOffset;
            while (copied < colors) {
                imageData[target] = paletteData[source];
                imageData[target + 1] = paletteData[source + 1];
                imageData[target + 2] = paletteData[source + 2];
                target += 3;
                copied++;
                source += 3;
            }
            writeChecksum(crcOf(imageData, this.paletteOffset - 4, colorCount * 3 + 4), this.paletteOffset + colorCount * 3);
        }
    }

    /**
     * Counts how many lines the unit's text needs at the given width. The width is stored as
     * action 13, and the line count times slotCapacity is stored as action 15.
     */
    public static void layoutText(int unit, int width) {
        int lineCount = 0;
        int pos = 0;
        receiveAction(unit, 13, (short) width);
        String text = labelFor(textIndexOf(unit));
        int field = slotField(unit, 5);
        while (pos < text.length()) {
            int fit = charsFitting(text, field, pos, width);
            // Character codes 13 and 10 are carriage return and line feed; when both appear ahead,
            // the later of the two is used as the break.
            int breakAt = text.indexOf(13, pos);
            int newline = text.indexOf(10, pos);
            int max;
            if (breakAt >= 0 && newline >= 0) {
                max = Math.max(breakAt, newline);
                breakAt = Math.max(breakAt, newline);
            } else if (breakAt >= 0) {
                max = breakAt;
            } else {
                breakAt = newline;
                max = newline;
            }
            // A break within the fitting span ends the line there, and the break character itself
            // is skipped.
            if (max >= 0 && max <= pos + fit) {
                if (1 == 0) {
                    emitLine(unit, lineCount, pos, breakAt - pos, 0, 0);
                }
                lineCount++;
                pos = breakAt + 1;
                continue;
            }
            // When text remains past the fitting span, a line ends at the position findBreak
            // returns only if that position falls within this line; that character is then
            // skipped.
            if (pos + fit < text.length()) {
                int wrapAt = findBreak(text, pos + fit - 1);
                if (wrapAt >= pos && wrapAt < pos + fit) {
                    if (1 == 0) {
                        emitLine(unit, lineCount, pos, wrapAt - pos, 0, 0);
                    }
                    lineCount++;
                    pos = wrapAt + 1;
                    continue;
                }
            }
            if (1 == 0) {
                emitLine(unit, lineCount, pos, fit, 0, 0);
            }
            // When there is neither a break nor a usable wrap point, the line is cut after exactly
            // fit characters.
            pos += fit;
            lineCount++;
        }
        receiveAction(unit, 15, (short) (lineCount * slotCapacity(unit)));
    }
}
