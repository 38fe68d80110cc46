/*
 * Holds the shared static state for text wrapping, resource bank loading, saved profile and
 * settings data, and menu building and dispatch. drawWrappedText splits a text into (start,
 * length) line pairs in lineRanges and reuses them while the same text id is drawn again.
 * loadBanks walks the entry list in loadQueue and fills empty slots of banks. loadState and
 * saveState move the same fields through three record stores in one fixed order, so the two
 * methods must change together. handleMenuAction fills a menu for the screen that getWinner
 * reports. handleMenuSelection acts on the chosen item using flags such as confirmEnabled,
 * expanded and pendingConfirm, which the other methods also read and write.
 */
package unnamed;

import com.alvazo.project.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every member shown here is static, so all callers share one copy of this state.
 */
public class DisplayUtil implements Enumeration
{
    /**
     * Static tables that the methods shown here never index directly.
     */
    private static final char[][] charMaps;
    private static final char[] charOrder;
    private static final byte[] glyphWidths;
    private static final byte[] glyphOffsets;
    private static final short[] textOffsets;
    private static final int[][] menuLayouts;
    private static final int[] menuTargets;
    public static final int[] choiceTextIds;
    public static final int[] iconIndex;
    public static final int[] choiceValues;
    /**
     * Loaded banks indexed by bank id; loadBanks fills only slots that are still null.
     */
    private static DisplayUtil[] banks;
    /**
     * Flat pairs per wrapped line: element 2i is the start index in currentText and 2i+1 is the
     * character count.
     */
    private static short[] lineRanges;
    private static DisplayUtil[] bankCache;
    /**
     * Each of the three stores holds a single record that saveState rewrites and loadState reads
     * back.
     */
    private static RecordStore profileStore;
    private static int[][] menuItemGrid;
    private static DisplayUtil activeBank;
    /**
     * Index in loadQueue just past the last queued entry; loadBanks stops walking entries when it
     * reaches this index.
     */
    private static int queueEnd;
    private static boolean primaryToggle;
    /**
     * Cumulative offsets into entryData; entry i covers entryRefs[i] up to entryRefs[i+1], and
     * entryRefs[0] is always 0.
     */
    private static short[] entryRefs;
    /**
     * Number of valid pairs in lineRanges for cachedTextId.
     */
    private static short lineCount;
    private static RecordStore settingsStore;
    /**
     * Set to true at the end of every handleMenuSelection call, whatever the item type.
     */
    private static boolean inputHandled;
    private static byte[] entryData;
    /**
     * Category index 0 to 4 last chosen from a category menu or from menuSelection[1].
     */
    private static int selectedCategory;
    private static String currentText;
    private static RecordStore namesStore;
    private static int cursorRow;
    /**
     * Entries of the form [bank id, id count, ids...] start at index banks.length; loadBanks
     * writes entry offsets into the slots from index 0 and marks finished entries with -1.
     */
    private static int[] loadQueue;
    private static int stateIndex;
    /**
     * When true, starting or restarting a game goes through a confirmation screen; items 64 and
     * 379 switch it on and off.
     */
    private static boolean confirmEnabled;
    /**
     * Cleared and saved the first time item 2 is chosen, so FIRST_LAUNCH_SCREEN is shown only
     * once.
     */
    private static boolean firstLaunch;
    private static boolean[] slotDirty;
    private static boolean refreshPending;
    private static int[] slotFonts;
    private static int[][] slotRows;
    private static boolean menuChanged;
    private static boolean redrawNeeded;
    private static int[][] actionParams;
    private static int[] slotExtras;
    /**
     * Chooses which target item 5 of EXTRAS_MENU gets.
     */
    private static boolean bonusUnlocked;
    private static int[] timerValues;
    /**
     * Toggled by items 19 and 20; the menus show whichever of the two items switches to the other
     * state.
     */
    private static boolean expanded;
    private static boolean settingEnabled;
    private static boolean busyFlag;
    private static boolean secondaryToggle;
    private static int scrollValue;
    private static boolean featureEnabled;
    private static int[] menuStack;
    private static boolean stackChanged;
    private static int selectedRow;
    private static int firstVisibleRow;
    private static int visibleRows;
    private static int rowSpacing;
    private static int menuItemCount;
    private static int[] itemOffsets;
    /**
     * Text id whose layout lineRanges currently holds.
     */
    private static int cachedTextId;
    private static int lineHeight;
    private static int textFont;
    private static int wrapWidth;
    /**
     * Index into choiceTextIds and choiceValues, or -1 when none is chosen; stored as one signed
     * byte.
     */
    private static int selectedChoice;
    private static int savedLevel;
    private static int savedBonus;
    /**
     * Eight ints per slot; saveState reads the eighth value of slot i directly at i * 8 + 7.
     */
    private static int[] slotData;
    private static int profileCounter;
    private static int bankIndex;
    private static int savedTotal;
    private static int savedProgress;
    private static int profileStatus;
    private static int drawOffset;
    private static int offsetX;
    private static int savedScore;
    private static int colWidth;
    private static int choiceCount;
    private static int frameCount;
    private static int currentSlot;
    private static int loadProgress;
    public static int gameMode;
    public static byte[] saveBuffer;
    /**
     * Passed to game.load when item 49 is chosen.
     */
    public static byte[] resumeData;
    /**
     * Element 1 picks the category view (0 to 4) when item 9 is chosen.
     */
    public static int[] menuSelection;
    /**
     * Action that confirmation item 358 runs: 32 starts a game, 34 restarts it, and 0 means none,
     * which sends 358 to CONFIRM_FALLBACK_SCREEN.
     */
    public static int pendingConfirm;
    public static int screenWidth;
    public static int screenHeight;
    
    /**
     * Wraps the text for textId into lines no wider than its item width, breaking at line-break
     * characters, then at the position lineEndIndex returns, and otherwise cutting mid-word; then
     * draws every line at x, y.
     */
    public static void drawWrappedText(final int textId, final int x, final int y) {
        // Line ranges are rebuilt only when a different text is requested
        if (textId != DisplayUtil.cachedTextId) {
            // start is the index of the first character of the next line.
            int start = 0;
            DisplayUtil.cachedTextId = textId;
            // Width, paddings, font and line height are cached together with the text id, so a
            // repeat call skips these lookups as well as the layout.
            DisplayUtil.wrapWidth = getItemCount(textId);
            DisplayUtil.colWidth = getPaddingXOf(textId);
            DisplayUtil.offsetX = getOffsetXOf(textId);
            DisplayUtil.textFont = getEntryValue(textId, 5);
            DisplayUtil.currentText = getStringOf(readSlot9Short(textId));
            DisplayUtil.lineHeight = getHeight(DisplayUtil.textFont);
            final String text = DisplayUtil.currentText;
            final int font = DisplayUtil.textFont;
            final int width = DisplayUtil.wrapWidth;
            int lineCount = 0;
            while (start < text.length()) {
                // Number of characters from start that fit in the width; the loop moves forward
                // only when this is positive or a break character is reached.
                final int fitting = countFittingChars(text, font, start, width);
                // When both '\r' and '\n' occur after start, the later position is used, so for
                // "A\r\nB" the break is at index 2 and the first line is "A\r".
                int max = text.indexOf('\r', start);
                final int index = text.indexOf('\n', start);
                int lineEnd;
                if (max >= 0 && index >= 0) {
                    max = Math.max(max, index);
                    lineEnd = Math.max(max, index);
                }
                else if (max >= 0) {
                    lineEnd = max;
                }
                else {
                    max = index;
                    lineEnd = index;
                }
                // A break inside the fitting span ends the line there; the break character is left
                // out and skipped, so "AB\nCD" with 5 fitting gives the pair (0, 2) and the next
                // line starts at 3.
                if (max >= 0 && max <= start + fitting) {
                    DisplayUtil.lineRanges[lineCount * 2 + 0] = (short)start;
                    DisplayUtil.lineRanges[lineCount * 2 + 1] = (short)(lineEnd - start);
                    start = lineEnd + 1;
                    ++lineCount;
                }
                else if (start + fitting < text.length()) {
                    final int lineEndIndex = lineEndIndex(text, start + fitting - 1);
                    // That index is accepted only inside the current span, and the character at it
                    // belongs to neither line; otherwise the line is cut hard after fitting
                    // characters.
                    if (lineEndIndex >= start && lineEndIndex < start + fitting) {
                        DisplayUtil.lineRanges[lineCount * 2 + 0] = (short)start;
                        DisplayUtil.lineRanges[lineCount * 2 + 1] = (short)(lineEndIndex - start);
                        start = lineEndIndex + 1;
                        ++lineCount;
                    }
                    else {
                        DisplayUtil.lineRanges[lineCount * 2 + 0] = (short)start;
                        DisplayUtil.lineRanges[lineCount * 2 + 1] = (short)fitting;
                        ++lineCount;
                        start += fitting;
                    }
                }
                else {
                    // The rest of the text fits, so it becomes the final line.
                    DisplayUtil.lineRanges[lineCount * 2 + 0] = (short)start;
                    DisplayUtil.lineRanges[lineCount * 2 + 1] = (short)fitting;
                    ++lineCount;
                    start += fitting;
                }
            }
            DisplayUtil.lineCount = (short)lineCount;
        }
        // This runs on every call, cached or not, passing each line number and its pair to
        // drawTextLine with the same x, y origin.
        for (int i = 0; i < DisplayUtil.lineCount; ++i) {
            drawTextLine(textId, i, DisplayUtil.lineRanges[i * 2 + 0], DisplayUtil.lineRanges[i * 2 + 1], x, y);
        }
    }
    
    /**
     * Loads every queued bank that is not yet in banks, optionally stepping a progress value
     * toward 100; pass -1 as progress to skip progress updates.
     */
    public static void loadBanks(int progress) {
        int queued = 0;
        int bestIndex = -1;
        int offset = DisplayUtil.banks.length;
        int entryCount = 0;
        // Queue entries follow the index table: [bank id, id count, ids...]
        while (offset != DisplayUtil.queueEnd) {
            ++entryCount;
            DisplayUtil.loadQueue[queued++] = offset;
            offset += DisplayUtil.loadQueue[offset + 1] + 2;
        }
        int step = 0;
        if (entryCount != 0) {
            // Spreads the remaining percent evenly: a start of 40 with 3 entries gives step 20, so
            // the bar shows 40, 60, 80 and then 100 on the pass that finds nothing left; integer
            // division can stop short of 100.
            step = (100 - progress) / entryCount;
        }
        // Banks are loaded highest id first; a loaded entry is marked with -1
        while (true) {
            int best = -1;
            if (progress != -1) {
                GameCanvasScreen.getInstance().setProgress(progress);
                progress += step;
            }
            // The screen is refreshed between loads, so progress stays visible during long reads.
            GameCanvasScreen.getInstance().refresh();
            for (int k = 0; k != queued; ++k) {
                final int key = DisplayUtil.loadQueue[DisplayUtil.loadQueue[k]];
                // The strict comparison keeps the first of equal bank ids, and entries already
                // marked -1 never beat the starting value of -1.
                if (best < key) {
                    bestIndex = k;
                    best = key;
                }
            }
            if (best == -1) {
                break;
            }
            final int entry = DisplayUtil.loadQueue[bestIndex];
            final int bankId = DisplayUtil.loadQueue[entry];
            final int count = DisplayUtil.loadQueue[entry + 1];
            final int[] ids = new int[count];
            for (int l = 0; l != count; ++l) {
                ids[l] = DisplayUtil.loadQueue[entry + l + 2];
            }
            // A bank already present is kept as is, so repeated ids in the queue cause no second
            // read.
            if (DisplayUtil.banks[bankId] == null) {
                final byte[][] data = readBankData(bankId, null);
                if (data != null) {
                    DisplayUtil.banks[bankId] = new DisplayUtil(data[0], data[0].length, ids, count, data[1], true);
                    // The local references are dropped before System.gc, so only what the new bank
                    // keeps stays reachable.
                    data[0] = null;
                    data[1] = null;
                    final byte[][] cleared = null;
                    System.gc();
                }
            }
            // The entry is marked even when readBankData returned null, so a bank that failed to
            // load is not retried in this call.
            DisplayUtil.loadQueue[entry] = -1;
        }
        flushSound();
    }
    
    /**
     * Reads a count byte (0 to 255), then that many two-byte end offsets, then the data block they
     * index into entryRefs and entryData.
     */
    public static void readOffsets(DataInputStream stream) {
        try {
            int entry = 0;
            int pos = 0;
            final int unsignedByte = stream.readUnsignedByte();
            final byte[] array = new byte[2 * unsignedByte];
            DisplayUtil.entryRefs = new short[unsignedByte + 1];
            stream.read(array);
            // Starting the table at 0 makes entry 0 begin at the front, and the last element
            // becomes the total data size.
            DisplayUtil.entryRefs[0] = 0;
            // Each offset is a big-endian unsigned 16-bit value
            while (entry != unsignedByte) {
                int n2 = 0;
                int n3 = 0;
                while (n2 != 2) {
                    int n4 = array[pos++];
                    // Turns the signed byte into 0 to 255, so -1 becomes 255; the bytes 0x01 and
                    // 0x2C combine to 300.
                    if (n4 < 0) {
                        n4 += 256;
                    }
                    n3 = (n3 << 8 | n4);
                    ++n2;
                }
                DisplayUtil.entryRefs[entry + 1] = (short)n3;
                ++entry;
            }
            // The data block is sized from the final cumulative offset.
            DisplayUtil.entryData = new byte[DisplayUtil.entryRefs[unsignedByte]];
            stream.read(DisplayUtil.entryData);
        }
        catch (IOException ex) {
            // On a read error the stack trace is printed, and entryRefs may already be replaced
            // while entryData is not.
            ex.printStackTrace();
        }
    }
    
    /**
     * Sets the profile, names and settings to defaults, then overlays whatever the stores hold; it
     * returns true even when nothing could be read.
     */
    public static boolean loadState() {
        // Name buffers 375, 376 and 380 are emptied first, so a missing names record leaves them
        // blank.
        final StringBuffer buffer = getStringBuffer(375);
        buffer.delete(0, buffer.length());
        final StringBuffer buffer2 = getStringBuffer(376);
        buffer2.delete(0, buffer2.length());
        setStringValue(380, "");
        DisplayUtil.profileCounter = 0;
        DisplayUtil.confirmEnabled = true;
        resetState();
        // By default only slots 0 and 1 are enabled.
        for (int i = 0; i < 5; ++i) {
            setFlagFor(i, false);
        }
        setFlagFor(0, true);
        setFlagFor(1, true);
        if (true) {
            DisplayUtil.expanded = false;
            DisplayUtil.firstLaunch = true;
            DisplayUtil.settingEnabled = true;
            DisplayUtil.featureEnabled = true;
            DisplayUtil.primaryToggle = true;
            DisplayUtil.secondaryToggle = true;
            DisplayUtil.selectedChoice = -1;
        }
        DisplayUtil.bonusUnlocked = false;
        // If openStores reports failure, none of the three stores is read and the defaults stay.
        if (openStores()) {
            try {
                // Only the first record is used, because saveState leaves exactly one; on an empty
                // store nextRecord throws InvalidRecordIDException, a RecordStoreException caught
                // below, and the defaults remain.
                final RecordEnumeration enumerateRecords = DisplayUtil.profileStore.enumerateRecords(null, null, false);
                final byte[] nextRecord = enumerateRecords.nextRecord();
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(nextRecord));
                // The field order must match saveState exactly: one boolean and seven ints, then
                // for each of 5 slots one boolean and seven ints; an error partway through keeps
                // the fields already read.
                DisplayUtil.busyFlag = dataInputStream.readBoolean();
                DisplayUtil.savedProgress = dataInputStream.readInt();
                DisplayUtil.bankIndex = dataInputStream.readInt();
                DisplayUtil.savedScore = dataInputStream.readInt();
                DisplayUtil.currentSlot = dataInputStream.readInt();
                DisplayUtil.savedLevel = dataInputStream.readInt();
                DisplayUtil.savedBonus = dataInputStream.readInt();
                DisplayUtil.savedTotal = dataInputStream.readInt();
                for (int j = 0; j < 5; ++j) {
                    setFlagFor(j, dataInputStream.readBoolean());
                    setSlotLevel(j, dataInputStream.readInt());
                    setActionParam(j, dataInputStream.readInt());
                    setFontId(j, dataInputStream.readInt());
                    setRowValue(j, dataInputStream.readInt());
                    setSlotStage(j, dataInputStream.readInt());
                    setSlotScore(j, dataInputStream.readInt());
                    setSlotTime(j, dataInputStream.readInt());
                }
                enumerateRecords.destroy();
            }
            catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
            }
            try {
                final RecordEnumeration enumerateRecords2 = DisplayUtil.namesStore.enumerateRecords(null, null, false);
                final byte[] nextRecord2 = enumerateRecords2.nextRecord();
                final DataInputStream dataInputStream2 = new DataInputStream(new ByteArrayInputStream(nextRecord2));
                final StringBuffer buffer4 = getStringBuffer(375);
                buffer4.delete(0, buffer4.length());
                buffer4.append(dataInputStream2.readUTF());
                final StringBuffer buffer7 = getStringBuffer(376);
                buffer7.delete(0, buffer7.length());
                buffer7.append(dataInputStream2.readUTF());
                final StringBuffer buffer10 = getStringBuffer(380);
                buffer10.delete(0, buffer10.length());
                buffer10.append(dataInputStream2.readUTF());
                DisplayUtil.profileCounter = dataInputStream2.readInt();
                DisplayUtil.profileStatus = dataInputStream2.readInt();
                enumerateRecords2.destroy();
            }
            catch (RecordStoreException ex3) {
                ex3.printStackTrace();
            }
            catch (IOException ex4) {
                ex4.printStackTrace();
            }
            try {
                final RecordEnumeration enumerateRecords3 = DisplayUtil.settingsStore.enumerateRecords(null, null, false);
                // The settings store is checked with hasNextElement first, so an empty store is
                // skipped without an exception.
                if (enumerateRecords3.hasNextElement()) {
                    final byte[] nextRecord3 = enumerateRecords3.nextRecord();
                    final DataInputStream dataInputStream3 = new DataInputStream(new ByteArrayInputStream(nextRecord3));
                    DisplayUtil.confirmEnabled = dataInputStream3.readBoolean();
                    DisplayUtil.expanded = dataInputStream3.readBoolean();
                    DisplayUtil.bonusUnlocked = dataInputStream3.readBoolean();
                    DisplayUtil.firstLaunch = dataInputStream3.readBoolean();
                    DisplayUtil.settingEnabled = dataInputStream3.readBoolean();
                    DisplayUtil.featureEnabled = dataInputStream3.readBoolean();
                    DisplayUtil.primaryToggle = dataInputStream3.readBoolean();
                    DisplayUtil.secondaryToggle = dataInputStream3.readBoolean();
                    // readByte sign-extends, so -1 saved as a byte comes back as -1.
                    DisplayUtil.selectedChoice = dataInputStream3.readByte();
                    enumerateRecords3.destroy();
                }
            }
            catch (RecordStoreException ex5) {
                ex5.printStackTrace();
            }
            catch (IOException ex6) {
                ex6.printStackTrace();
            }
            // The stores are closed only on the path where openStores succeeded.
            closeStores();
        }
        try {
            // DebugData is opened on its own and created if it is missing; the first UTF string of
            // its first record goes into string 395.
            final RecordStore openRecordStore = RecordStore.openRecordStore("DebugData", true);
            final RecordEnumeration enumerateRecords4 = openRecordStore.enumerateRecords(null, null, false);
            if (enumerateRecords4.hasNextElement()) {
                final byte[] nextRecord4 = enumerateRecords4.nextRecord();
                final DataInputStream dataInputStream4 = new DataInputStream(new ByteArrayInputStream(nextRecord4));
                setStringValue(395, dataInputStream4.readUTF());
            }
            enumerateRecords4.destroy();
            openRecordStore.closeRecordStore();
        }
        catch (RecordStoreException ex7) {
            ex7.printStackTrace();
        }
        catch (IOException ex8) {
            ex8.printStackTrace();
        }
        getStringOf(395);
        return true;
    }
    
    /**
     * Writes the three records in the order loadState reads them, replacing each store's contents
     * with one new record.
     */
    public static void saveState() {
        openStores();
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeBoolean(DisplayUtil.busyFlag);
            dataOutputStream.writeInt(DisplayUtil.savedProgress);
            dataOutputStream.writeInt(DisplayUtil.bankIndex);
            dataOutputStream.writeInt(DisplayUtil.savedScore);
            dataOutputStream.writeInt(DisplayUtil.currentSlot);
            dataOutputStream.writeInt(DisplayUtil.savedLevel);
            dataOutputStream.writeInt(DisplayUtil.savedBonus);
            dataOutputStream.writeInt(DisplayUtil.savedTotal);
            for (int i = 0; i < 5; ++i) {
                dataOutputStream.writeBoolean(isObjectActive(i));
                dataOutputStream.writeInt(getSlotLevel(i));
                dataOutputStream.writeInt(getActionParam(i));
                dataOutputStream.writeInt(getFontId(i));
                dataOutputStream.writeInt(getRowValue(i));
                dataOutputStream.writeInt(getSlotStage(i));
                dataOutputStream.writeInt(getSlotScore(i));
                // The eighth per-slot value is taken straight from slotData rather than through a
                // getter.
                dataOutputStream.writeInt(DisplayUtil.slotData[i * 8 + 7]);
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        // Deleting before adding keeps one record per store, which loadState's first-record read
        // relies on.
        deleteAllRecords(DisplayUtil.profileStore);
        try {
            DisplayUtil.profileStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
        }
        catch (RecordStoreException ex2) {
            ex2.printStackTrace();
        }
        final ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream2 = new DataOutputStream(byteArrayOutputStream2);
        try {
            dataOutputStream2.writeUTF(getStringBuffer(375).toString());
            dataOutputStream2.writeUTF(getStringBuffer(376).toString());
            dataOutputStream2.writeUTF(getStringBuffer(380).toString());
            dataOutputStream2.writeInt(DisplayUtil.profileCounter);
            dataOutputStream2.writeInt(DisplayUtil.profileStatus);
        }
        catch (IOException ex3) {
            ex3.printStackTrace();
        }
        deleteAllRecords(DisplayUtil.namesStore);
        try {
            DisplayUtil.namesStore.addRecord(byteArrayOutputStream2.toByteArray(), 0, byteArrayOutputStream2.size());
        }
        catch (RecordStoreException ex4) {
            ex4.printStackTrace();
        }
        final ByteArrayOutputStream byteArrayOutputStream3 = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream3 = new DataOutputStream(byteArrayOutputStream3);
        try {
            dataOutputStream3.writeBoolean(DisplayUtil.confirmEnabled);
            dataOutputStream3.writeBoolean(DisplayUtil.expanded);
            dataOutputStream3.writeBoolean(DisplayUtil.bonusUnlocked);
            dataOutputStream3.writeBoolean(DisplayUtil.firstLaunch);
            dataOutputStream3.writeBoolean(DisplayUtil.settingEnabled);
            dataOutputStream3.writeBoolean(DisplayUtil.featureEnabled);
            dataOutputStream3.writeBoolean(DisplayUtil.primaryToggle);
            dataOutputStream3.writeBoolean(DisplayUtil.secondaryToggle);
            // selectedChoice is narrowed to a byte, so only values from -128 to 127, including -1,
            // come back unchanged.
            dataOutputStream3.writeByte((byte)DisplayUtil.selectedChoice);
        }
        catch (IOException ex5) {
            ex5.printStackTrace();
        }
        deleteAllRecords(DisplayUtil.settingsStore);
        try {
            DisplayUtil.settingsStore.addRecord(byteArrayOutputStream3.toByteArray(), 0, byteArrayOutputStream3.size());
        }
        catch (RecordStoreException ex6) {
            ex6.printStackTrace();
        }
        closeStores();
    }
    
    /**
     * Fills menu with items for the screen getWinner reports, choosing targets from the current
     * flags; then KeyEventQueue and ListPanel update it, and a choice index is written for the two
     * choice menus.
     */
    public static void handleMenuAction(final int menu) {
        final int winner = getWinner();
        if (winner == GameConstants.PROMPT_MENU) {
            // Entering the prompt clears any pending confirmation.
            DisplayUtil.pendingConfirm = 0;
        }
        if (winner == GameConstants.OPTIONS_MENU) {
            DialogPanel.dialogVisible = true;
        }
        if (winner == GameConstants.RESTART_CONFIRM) {
            // 34 and 32 tell the later confirmation item 358 whether to restart or start a new
            // game.
            DisplayUtil.pendingConfirm = 34;
            buildMenuItems(menu);
            // The target of item 47 depends on whether a game is running.
            if (GameCanvasScreen.getInstance().game.inProgress) {
                ItemMenu.addItem(menu, 47, GameConstants.GAME_OPTIONS_MENU);
            }
            else {
                ItemMenu.addItem(menu, 47, GameConstants.OPTIONS_MENU);
            }
            ItemMenu.addText(menu, 48);
        }
        if (winner == GameConstants.START_CONFIRM) {
            DisplayUtil.pendingConfirm = 32;
            buildMenuItems(menu);
            if (GameCanvasScreen.getInstance().game.inProgress) {
                ItemMenu.addItem(menu, 47, GameConstants.GAME_OPTIONS_MENU);
            }
            else {
                ItemMenu.addItem(menu, 47, GameConstants.OPTIONS_MENU);
            }
            ItemMenu.addText(menu, 48);
        }
        if (winner == GameConstants.PROMPT_MENU) {
            buildMenuItems(menu);
            setSlotTarget(menu, 64);
            if (GameCanvasScreen.getInstance().game.inProgress) {
                setMenuItem(menu, 43, GameConstants.GAME_OPTIONS_MENU);
            }
            else {
                setMenuItem(menu, 43, GameConstants.OPTIONS_MENU);
            }
            if (GameCanvasScreen.getInstance().game.inProgress && DisplayUtil.confirmEnabled) {
                // When a game is running and confirmations are on, text 379 is built from texts
                // 65, 63 and 375 and added as an item; choosing it turns confirmations off, and
                // item 64 turns them back on.
                replaceSubstringWithString(65, 379, 63, 375);
                setSlotTarget(menu, 379);
            }
        }
        if (winner == GameConstants.PAUSE_MENU && !GameScreen.isRunning() && !GameScreen.isFinished()) {
        }
        if (winner == GameConstants.EXTRAS_MENU) {
            buildMenuItems(menu);
            setMenuItem(menu, 3, GameConstants.EXTRAS_FIRST_TARGET);
            setMenuItem(menu, 4, GameConstants.EXTRAS_SECOND_TARGET);
            if (DisplayUtil.bonusUnlocked) {
                setMenuItem(menu, 5, GameConstants.EXTRAS_UNLOCKED_TARGET);
            }
            else {
                setMenuItem(menu, 5, GameConstants.EXTRAS_LOCKED_TARGET);
            }
            setMenuItem(menu, 297, GameConstants.EXTRAS_LAST_TARGET);
        }
        if (winner == GameConstants.SETTINGS_MENU) {
            buildMenuItems(menu);
            // Items 19 and 20 stand for the two states of expanded; handleMenuSelection swaps one
            // for the other in place.
            if (!DisplayUtil.expanded) {
                setSlotTarget(menu, 19);
            }
            else {
                setSlotTarget(menu, 20);
            }
            setMenuItem(menu, 21, GameConstants.SETTINGS_FIRST_TARGET);
            setMenuItem(menu, 141, GameConstants.RESET_CONFIRM);
            setMenuItem(menu, 372, GameConstants.CHOICE_MENU);
            setMenuItem(menu, 34, GameConstants.SETTINGS_LAST_TARGET);
        }
        if (winner == GameConstants.OPTIONS_MENU) {
            buildMenuItems(menu);
            if (DisplayUtil.primaryToggle) {
                setMenuItem(menu, 120, GameConstants.PRIMARY_ON_TARGET);
            }
            else {
                setMenuItem(menu, 120, GameConstants.PRIMARY_OFF_TARGET);
            }
            if (DisplayUtil.secondaryToggle) {
                setMenuItem(menu, 121, GameConstants.SECONDARY_ON_TARGET);
            }
            else {
                setMenuItem(menu, 121, GameConstants.SECONDARY_OFF_TARGET);
            }
        }
        if (winner == GameConstants.PAUSE_MENU) {
            buildMenuItems(menu);
            ItemMenu.addText(menu, 33);
            ItemMenu.addValue(menu, 9);
            if (!DisplayUtil.expanded) {
                setSlotTarget(menu, 19);
            }
            else {
                setSlotTarget(menu, 20);
            }
            ItemMenu.addText(menu, 101);
        }
        KeyEventQueue.update(menu);
        ListPanel.update(menu);
        // getWinner is read again after the two updates, and that result decides the choice-index
        // write.
        final int winner2 = getWinner();
        if (winner2 == GameConstants.CHOICE_MENU) {
            // This can be -1 when no choice has been made.
            writeSlot11(menu, DisplayUtil.selectedChoice);
        }
        if (winner2 == GameConstants.GAME_CHOICE_MENU) {
            writeSlot11(menu, currentTimeValue());
        }
    }
    
    /**
     * Acts on the selected row of menu by its item type: types 0 to 3 move through the screen
     * stack, and type 4 runs the action for the item id given; inputHandled is set afterwards for
     * every type.
     */
    public static void handleMenuSelection(final int menu, final int item) {
        final int selected = getSelectedIndex(menu);
        switch (getItemType(menu, selected)) {
            case 0:
                pushScreen(getItemTarget(menu, selected));
                break;
            case 1:
                // Type 1 empties the screen stack first, so the target starts a new navigation
                // path.
                clearStack();
                pushScreen(getItemTarget(menu, selected));
                break;
            case 2:
                showScreen(getItemTarget(menu, selected));
                break;
            case 3:
                popScreen();
                break;
            case 4: {
                // Maps menuSelection[1], which must be 0 to 4, to the matching category view
                // screen.
                final int[] categoryViews = new int[5];
                categoryViews[0] = GameConstants.CATEGORY_0_VIEW;
                categoryViews[1] = GameConstants.CATEGORY_1_VIEW;
                categoryViews[2] = GameConstants.CATEGORY_2_VIEW;
                categoryViews[3] = GameConstants.CATEGORY_3_VIEW;
                categoryViews[4] = GameConstants.CATEGORY_4_VIEW;
                final GameCanvasScreen canvas = GameCanvasScreen.getInstance();
                final int winner = getWinner();
                // The two category menus use the item-to-category switch at the end; all other
                // screens use the switch below.
                if (winner != GameConstants.CATEGORY_MENU && winner != GameConstants.CATEGORY_MENU_ALT) {
                    switch (item) {
                        case 2:
                            // The flag is cleared and saved at once, so the first-launch screen
                            // stays skipped after a restart.
                            if (DisplayUtil.firstLaunch) {
                                showScreen(GameConstants.FIRST_LAUNCH_SCREEN);
                                DisplayUtil.firstLaunch = false;
                                saveState();
                                break;
                            }
                            showScreen(GameConstants.EXTRAS_MENU);
                            break;
                        case 9:
                            ItemMenu.active = false;
                            DisplayUtil.selectedCategory = DisplayUtil.menuSelection[1];
                            showScreen(categoryViews[DisplayUtil.menuSelection[1]]);
                            break;
                        case 11:
                            canvas.game.start(true);
                            break;
                        case 12:
                            // With confirmations on, START_CONFIRM is shown and handleMenuAction
                            // sets pendingConfirm to 32 for item 358.
                            if (DisplayUtil.confirmEnabled) {
                                showScreen(GameConstants.START_CONFIRM);
                                break;
                            }
                            canvas.game.start(false);
                            break;
                        case 14:
                            if (!DisplayUtil.confirmEnabled) {
                                canvas.game.restart();
                                break;
                            }
                            showScreen(GameConstants.RESTART_CONFIRM);
                            break;
                        case 19:
                            // Swaps the row's text to the opposite item and updates expanded to
                            // match.
                            replaceItemText(menu, getSelectedIndex(menu), 20);
                            DisplayUtil.expanded = true;
                            break;
                        case 20:
                            replaceItemText(menu, getSelectedIndex(menu), 19);
                            DisplayUtil.expanded = false;
                            break;
                        case 26:
                            saveState();
                            showScreen(GameConstants.SAVE_DONE_SCREEN);
                            break;
                        case 49:
                            popScreen();
                            // Memory is collected before resumeData is loaded.
                            System.gc();
                            canvas.game.load(DisplayUtil.resumeData);
                            break;
                        case 64:
                            DisplayUtil.confirmEnabled = true;
                            popScreen();
                            break;
                        case 66:
                            pushScreen(GameConstants.OPTIONS_MENU);
                            break;
                        case 101:
                            GameScreen.setEnabled(true);
                            break;
                        case 107:
                            GameMIDlet.getInstance().quit();
                            break;
                        case 123:
                            // Item 123 confirms: on RESET_CONFIRM the defaults are applied and
                            // saved right away.
                            if (winner == GameConstants.RESET_CONFIRM) {
                                resetState();
                                saveState();
                                popScreen();
                            }
                            if (winner == GameConstants.LEAVE_CONFIRM) {
                                pushScreen(GameConstants.LEAVE_TARGET);
                                popScreen();
                            }
                            break;
                        case 124:
                            if (winner == GameConstants.RESET_CONFIRM) {
                                popScreen();
                            }
                            break;
                        case 351:
                            canvas.game.resume();
                            break;
                        case 358:
                            // Confirmed: leave the confirmation screens and run the pending action
                            switch (DisplayUtil.pendingConfirm) {
                                case 32:
                                    for (int i = 0; i < 3; ++i) {
                                        popScreen();
                                    }
                                    canvas.game.start(false);
                                    break;
                                case 34:
                                    for (int i = 0; i < 3; ++i) {
                                        popScreen();
                                    }
                                    canvas.game.restart();
                                    break;
                                default:
                                    pushScreen(GameConstants.CONFIRM_FALLBACK_SCREEN);
                                    break;
                            }
                            // pendingConfirm is cleared after any branch, so pressing 358 again
                            // without a new prompt goes to CONFIRM_FALLBACK_SCREEN.
                            DisplayUtil.pendingConfirm = 0;
                            break;
                        case 364:
                            popScreen();
                            break;
                        case 379:
                            DisplayUtil.confirmEnabled = false;
                            popScreen();
                            break;
                        default: {
                            // Linear search for the item id in choiceTextIds; index ends as -1
                            // when the item is not a choice.
                            int index = 0;
                            while (true) {
                                if (index == DisplayUtil.choiceTextIds.length) {
                                    index = -1;
                                    break;
                                }
                                if (DisplayUtil.choiceTextIds[index] == item) {
                                    break;
                                }
                                ++index;
                            }
                            // choiceTextIds and choiceValues are parallel, so the matched index
                            // gives the setting value; the index is kept for saveState.
                            if (index != -1) {
                                selectChoice(index);
                                GameCanvasScreen.getInstance().game.applySetting(DisplayUtil.choiceValues[index]);
                                DisplayUtil.selectedChoice = index;
                            }
                            // Even an item that matched no choice pops the screen, except in
                            // GAME_CHOICE_MENU, which moves on to AFTER_CHOICE_SCREEN.
                            if (winner == GameConstants.GAME_CHOICE_MENU) {
                                showScreen(GameConstants.AFTER_CHOICE_SCREEN);
                                break;
                            }
                            popScreen();
                            break;
                        }
                    }
                    break;
                }
                switch (item) {
                    // Items 27 to 31 map to categories 0, 1, 3, 4 and 2 in that order, so item 31
                    // selects category 2.
                    case 27:
                        DisplayUtil.selectedCategory = 0;
                        showScreen(GameConstants.CATEGORY_0_PAGE);
                        break;
                    case 28:
                        DisplayUtil.selectedCategory = 1;
                        showScreen(GameConstants.CATEGORY_1_PAGE);
                        break;
                    case 29:
                        DisplayUtil.selectedCategory = 3;
                        showScreen(GameConstants.CATEGORY_3_PAGE);
                        break;
                    case 30:
                        DisplayUtil.selectedCategory = 4;
                        showScreen(GameConstants.CATEGORY_4_PAGE);
                        break;
                    case 31:
                        DisplayUtil.selectedCategory = 2;
                        showScreen(GameConstants.CATEGORY_2_PAGE);
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        DisplayUtil.inputHandled = true;
    }
}
