/*
 * Dispatches per-item work on the item's type code: prepareItem sets an item up and reports
 * whether it can be shown, getItemHeight and getItemWidth read its size, and releaseItem tears it
 * down. Each method switches on getItemType and either reads a value from the item's slot storage,
 * hands off to a type-specific helper (GameScreen, DialogPanel, ItemMenu, RowMenu,
 * RecordListPainter) or runs shared routines such as isAvailable, allChildrenVisible, restoreItem
 * and removeChildren. Some types also write static layout state (labels, box geometry,
 * layoutPhase, activeIndex) that every item shares. In all four methods an unknown type code is
 * printed and then thrown as a NullPointerException.
 */
package unnamed;
import java.util.Enumeration;

/**
 * Only values and position belong to an instance; every other field is static, so all callers
 * share one set of layout and item state.
 */
public class ItemManager implements Enumeration {
    private static final char[][] charTable;
    private static final short[] shortTable;
    private static final byte[] byteTable2;
    private static final int[][] intRows;
    /**
     * Type 39's release clears this buffer over its full length.
     */
    public static final int[] sharedBuffer;
    public static final int[] auxBuffer;
    public static final int defaultSize;
    private static ItemManager[] instancePool;
    private static boolean initialized;
    /**
     * Set to -1 whenever a type-17 item is released.
     */
    private static int activeIndex;
    private static boolean paused;
    /**
     * Reset to 0 each time a type-24 item is prepared.
     */
    private static byte layoutPhase;
    private static int tickCount;
    private static int[][][] layoutGrid;
    /**
     * Receives the id of each released type-37 item, boxed as an Integer and added through
     * addElement.
     */
    private static ItemManager listenerList;
    private static boolean enabled;
    /**
     * Entry 0 supplies the label font and the line height for type 17's panel and the header label
     * of type 32.
     */
    private static int[] fontIds;
    private static int[] offsets;
    private static boolean cursorActive;
    private static int selection;
    private static boolean wrapEnabled;
    private static int[] slotValues;
    private static int scrollOffset;
    private static int[] itemFlags;
    private static int[] itemLinks;
    private static int[] itemValues;
    private static int secondLabel;
    private static boolean busy;
    private static int labelFont;
    private static int pageIndex;
    private static int viewTop;
    private static int viewLeft;
    private static int[] columnWidths;
    private static int itemCount;
    private static int focusIndex;
    private static int lastIndex;
    private static int[] itemOrder;
    private static int poolSize;
    private static int bufferSize;
    private static int cursorIndex;
    private static int[] itemData;
    private static int[] itemExtras;
    private static int firstLabel;
    private static int scrollLimit;
    private static int headerLabel;
    private static int eventCode;
    private static int labelStyle;
    private static int statusLabel;
    /**
     * boxX, rowSize and boxY are recomputed each time a type-30 item is prepared.
     */
    private static int boxX;
    private static int marginX;
    private static int rowSize;
    private static int boxY;
    private static int marginY;
    public static int originY;
    public static int cursorY;
    public static int selectedItem;
    public static int timer;
    public static int viewWidth;
    public static int viewHeight;
    public static int zoomLevel;
    private int[] values;
    private int position;

    /** Prepares an item according to its type; returns false if it cannot be shown. */
    public static boolean prepareItem(int itemId) {
        // Only ArrayIndexOutOfBoundsException is caught: it prints the stack trace and turns any
        // out-of-range slot access in any case into a false result, while the default branch's
        // NullPointerException still propagates.
        try {
            // Used only by cases 24 and 44, which break out of the switch instead of returning
            // directly.
            boolean result;
            switch (getItemType(itemId)) {
                case 0:
                    return allChildrenVisible(itemId);
                case 1:
                    return isAvailable(itemId);
                case 2:
                    return isAvailable(itemId);
                case 3:
                    return isAvailable(itemId);
                case 4:
                    return prepareItem(itemId);
                case 6:
                    return isAvailable(itemId);
                case 12:
                    return isAvailable(itemId);
                case 13:
                    return allChildrenVisible(itemId);
                case 14:
                    return isAvailable(itemId);
                case 17: {
                    // Type 17 builds two entities and a named label, sizes them from the font's
                    // line height, lays them out and then attaches them to the item; the result
                    // depends only on allChildrenVisible at the end.
                    int entity = spawnDefaultEntity();
                    int baseSlot = allocNamedLabel(readSlot27ShortAlt(itemId), fontIds[0]);
                    writeSlot17(baseSlot, 0);
                    int anchor = baseSlot;
                    int secondEntity = allocSlot();
                    writeSlot31Short(entity, getHeight(fontIds[0]));
                    writeSlot7Int(secondEntity, entity);
                    int bottomSize = readSlotWide(655365);
                    // stepY rounds the span down to a whole number of lines: with cursorY 200 and
                    // line height 14, panelSpan is 155, 155 % 14 is 1, so stepY is 154.
                    int panelSpan = cursorY - 30 - 15;
                    int stepY = panelSpan - panelSpan % getHeight(fontIds[0]);
                    // With a screen width of 240 and bottomSize 10, topY is 229; with originY 20,
                    // midY is 209, the width passed to wrapText and layoutRange.
                    int topY = getScreenWidth() - bottomSize - 1;
                    int midY = topY - originY;
                    writeSlotTriple(secondEntity, topY, 30);
                    writeSlotTriple(entity, 2, 30);
                    writeSlot5Short(secondEntity, stepY);
                    // The label is wrapped before it is attached to entity and before the range is
                    // laid out, and both entities are attached to the item only after that,
                    // secondEntity first.
                    wrapText(anchor, midY);
                    expandContainer(entity, anchor);
                    layoutRange(entity, midY, stepY);
                    expandContainer(itemId, secondEntity);
                    expandContainer(itemId, entity);
                    // Records the label slot in field 29 of the item.
                    setItemField(itemId, 29, anchor);
                    return allChildrenVisible(itemId);
                }
                case 18:
                    return GameScreen.buildLayout(itemId);
                case 19:
                    // Type 19 is never shown; it also reports zero size and its release does
                    // nothing.
                    return false;
                case 21:
                    return DialogPanel.layoutDialog(itemId);
                case 22:
                    if (isAvailable(itemId)) {
                        // Both actions are sent only when the item is available; a false result
                        // skips them.
                        receiveAction(itemId, 6, (short) 85);
                        receiveAction(itemId, 8, (short) 20);
                        return true;
                    } else {
                        return false;
                    }
                case 24:
                    // statusLabel is allocated and layoutPhase reset whatever allChildrenVisible
                    // returned.
                    result = allChildrenVisible(itemId);
                    statusLabel = allocLabel(39, labelStyle);
                    layoutPhase = 0;
                    break;
                case 25:
                    return isAvailable(itemId);
                case 26:
                    return isCharged(itemId);
                case 27:
                    return tryPlaceItem(itemId);
                case 28:
                    return tryPlaceItem(itemId);
                case 29:
                    return RecordListPainter.isSlotReady(itemId);
                case 30: {
                    boolean ok = allChildrenVisible(itemId);
                    // With a depth of 10, rowSize is 12, width 102 and boxHeight 3*12+27 = 63; a
                    // screen width of 240 gives boxX 69, and a panel width of 200 with an active
                    // value of 0 gives boxY 68.
                    rowSize = getDepthOf(131072) + 2;
                    int width = rowSize + 90;
                    int boxHeight = rowSize * 3 + 18 + 9;
                    boxX = (getScreenWidth() - width) / 2;
                    boxY = getActiveValue() + (getPanelWidth() - boxHeight) / 2;
                    return ok;
                }
                case 31:
                    return ItemMenu.isUsable(itemId);
                case 32:
                    // The header label is allocated before the availability check, so it is
                    // replaced even when the item reports false.
                    headerLabel = allocNamedLabel(104, fontIds[0]);
                    return isAvailable(itemId);
                case 33:
                    return isAvailable(itemId);
                case 34:
                    return isAvailable(itemId);
                case 35:
                    return RowMenu.isRowActive(itemId);
                case 36:
                    return isAvailable(itemId);
                case 37:
                    return isAvailable(itemId);
                case 38:
                    // The cursor is reset before the availability check, whatever its result.
                    resetCursor(itemId);
                    return isAvailable(itemId);
                case 39:
                    return allChildrenVisible(itemId);
                case 41:
                    return DialogPanel.layoutDialog(itemId);
                case 42:
                    return ItemMenu.isUsable(itemId);
                case 43:
                    return isAvailable(itemId);
                case 44:
                    result = allChildrenVisible(itemId);
                    // The two labels are allocated only when the children are visible; otherwise
                    // the break returns false.
                    if (result) {
                        firstLabel = allocNamedLabel(298, labelFont);
                        secondLabel = allocNamedLabel(299, labelFont);
                        return result;
                    }
                    break;
                default:
                    // The type is read a second time for the message, and the exception is not
                    // caught by the handler below.
                    System.out.println(new StringBuffer().append("unrecognized Item type ").append(getItemType(itemId)).toString());
                    throw new NullPointerException();
            }
            return result;
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /** Returns the height of an item according to its type. */
    public static int getItemHeight(int itemId) {
        // Container-like types (0, 4, 13, 17, 24, 27, 28, 30, 39, 44) share readSlot7ShortAlt; the
        // others read their own slot or ask their helper class.
        switch (getItemType(itemId)) {
            case 0:
                return readSlot7ShortAlt(itemId);
            case 1:
                return readSlotQueue(itemId);
            case 2:
                return readSlotDepth(itemId);
            case 3:
                return readSlot12Short(itemId);
            case 4:
                return readSlot7ShortAlt(itemId);
            case 6:
                return readShortSlot(itemId, 7);
            case 12:
                return readSlot15Short(itemId);
            case 13:
                return readSlot7ShortAlt(itemId);
            case 14:
                return readSlot7Short(itemId);
            case 17:
                return readSlot7ShortAlt(itemId);
            case 18:
                return GameScreen.itemHeight(itemId);
            // These types have no visual extent and report zero, the same group that reports zero
            // width.
            case 19:
            case 32:
            case 33:
            case 34:
            case 36:
            case 37:
            case 38:
            case 43:
                return 0;
            case 21:
                return DialogPanel.readCounter(itemId);
            case 22:
                return readSlot8ShortAlt(itemId);
            case 24:
                return readSlot7ShortAlt(itemId);
            case 25:
                // Type 25 takes its height from slot 5, the slot that most other types use for
                // width.
                return readShortSlot(itemId, 5);
            case 26:
                return readSlot8Short(itemId);
            case 27:
                return readSlot7ShortAlt(itemId);
            case 28:
                return readSlot7ShortAlt(itemId);
            case 29:
                return RecordListPainter.getPendingMode(itemId);
            case 30:
                return readSlot7ShortAlt(itemId);
            case 31:
                return ItemMenu.getItemCost(itemId);
            case 35:
                return RowMenu.getRowFlags(itemId);
            case 39:
                return readSlot7ShortAlt(itemId);
            case 41:
                return DialogPanel.readCounter(itemId);
            case 42:
                return ItemMenu.getItemCost(itemId);
            case 44:
                return readSlot7ShortAlt(itemId);
            default:
                System.out.println(new StringBuffer().append("unrecognized Item type ").append(getItemType(itemId)).toString());
                throw new NullPointerException();
        }
    }

    /** Returns the width of an item according to its type. */
    public static int getItemWidth(int itemId) {
        // Types 0, 4, 6, 13, 14, 17, 24, 30, 39 and 44 all read their width from slot 5.
        switch (getItemType(itemId)) {
            case 0:
                return readShortSlot(itemId, 5);
            case 1:
                // Type 1 is measured as text: the name is looked up by the short in slot 9, then
                // measured together with field 5 and the slot 11 and slot 12 values.
                String name = getItemName(readSlot9Short(itemId));
                return stringWidth(readSlotField(itemId, 5), name, readSlot11Alt(itemId), readSlot12Alt(itemId));
            case 2:
                // The value in field 5 serves as the key into the wide slot storage.
                return readSlotWide(readSlotField(itemId, 5));
            case 3:
                return readSlot10Short(itemId);
            case 4:
                return readShortSlot(itemId, 5);
            case 6:
                return readShortSlot(itemId, 5);
            case 12:
                return getItemCount(itemId);
            case 13:
                return readShortSlot(itemId, 5);
            case 14:
                return readShortSlot(itemId, 5);
            case 17:
                return readShortSlot(itemId, 5);
            case 18:
                return GameScreen.itemWidth(itemId);
            case 19:
            case 32:
            case 33:
            case 34:
            case 36:
            case 37:
            case 38:
            case 43:
                return 0;
            case 21:
                return DialogPanel.readLimit(itemId);
            case 22:
                return readSlot6Short(itemId);
            case 24:
                return readShortSlot(itemId, 5);
            case 25:
                // Uses the same key as type 17's bottomSize, so a type-25 item's width equals the
                // margin reserved below type 17's panel.
                return readSlotWide(655365);
            case 26:
                return readSlot6ShortAlt(itemId);
            case 27:
                // Types 27 and 28 share one tile-width lookup.
                return getTileWidthOf(itemId);
            case 28:
                return getTileWidthOf(itemId);
            case 29:
                return RecordListPainter.getPendingTarget(itemId);
            case 30:
                return readShortSlot(itemId, 5);
            case 31:
                return ItemMenu.getItemKind(itemId);
            case 35:
                return RowMenu.getRowHeight(itemId);
            case 39:
                return readShortSlot(itemId, 5);
            case 41:
                return DialogPanel.readLimit(itemId);
            case 42:
                return ItemMenu.getItemKind(itemId);
            case 44:
                return readShortSlot(itemId, 5);
            default:
                System.out.println(new StringBuffer().append("unrecognized Item type ").append(getItemType(itemId)).toString());
                throw new NullPointerException();
        }
    }

    /** Releases an item according to its type. */
    public static void releaseItem(int itemId) {
        // Release order matters for some types: slot resets and key-queue entries come before the
        // children are removed or the item is restored.
        switch (getItemType(itemId)) {
            // Types 0, 4 and 13 only detach their children.
            case 0:
                removeChildren(itemId);
                return;
            case 1:
                restoreItem(itemId);
                return;
            case 2:
                restoreItem(itemId);
                return;
            case 3:
                restoreItem(itemId);
                return;
            case 4:
                removeChildren(itemId);
                return;
            case 6:
                restoreItem(itemId);
                return;
            case 12:
                restoreItem(itemId);
                return;
            case 13:
                removeChildren(itemId);
                return;
            case 14:
                restoreItem(itemId);
                // Types 14, 25, 30, 32, 34 and 39 also hand their id to KeyEventQueue.addHeldKey.
                KeyEventQueue.addHeldKey(itemId);
                return;
            case 17:
                // activeIndex is cleared before the slot reset and child removal.
                activeIndex = -1;
                resetItemSlot(itemId);
                removeChildren(itemId);
                return;
            case 18:
                GameScreen.endFrame(itemId);
                return;
            case 19:
                // Type 19 leaves the switch and the method returns without doing anything.
                break;
            case 21:
                DialogPanel.closeDialog(itemId);
                return;
            case 22:
                restoreItem(itemId);
                return;
            case 24:
                resetItemSlot(itemId);
                removeChildren(itemId);
                return;
            case 25:
                restoreItem(itemId);
                KeyEventQueue.addHeldKey(itemId);
                return;
            case 26:
                clearItemFlag(itemId);
                return;
            case 27:
                resetItemTimer(itemId);
                return;
            case 28:
                resetItemTimer(itemId);
                return;
            case 29:
                RecordListPainter.releaseSlot(itemId);
                return;
            case 30:
                resetItemSlot(itemId);
                KeyEventQueue.addHeldKey(itemId);
                removeChildren(itemId);
                return;
            case 31:
                ItemMenu.resetItem(itemId);
                return;
            case 32:
                resetItemSlot(itemId);
                KeyEventQueue.addHeldKey(itemId);
                restoreItem(itemId);
                return;
            case 33:
                clearItemState(itemId);
                restoreItem(itemId);
                return;
            case 34:
                resetItemSlot(itemId);
                KeyEventQueue.addHeldKey(itemId);
                restoreItem(itemId);
                return;
            case 35:
                RowMenu.resetRows(itemId);
                return;
            case 36:
                clearItemState(itemId);
                restoreItem(itemId);
                return;
            case 37:
                // The id is queued on listenerList before the item's state is cleared and
                // restored.
                listenerList.addElement(new Integer(itemId));
                clearItemState(itemId);
                restoreItem(itemId);
                return;
            case 38:
                restoreItem(itemId);
                return;
            case 39:
                resetItemSlot(itemId);
                KeyEventQueue.addHeldKey(itemId);
                removeChildren(itemId);
                // Type 39 wipes the whole shared buffer and then the other buffers, after its
                // children are removed.
                clearArray(sharedBuffer, sharedBuffer.length);
                clearBuffers();
                return;
            case 41:
                DialogPanel.closeDialog(itemId);
                return;
            case 42:
                ItemMenu.resetItem(itemId);
                return;
            case 43:
                clearItemState(itemId);
                restoreItem(itemId);
                return;
            case 44:
                resetItemSlot(itemId);
                removeChildren(itemId);
                return;
            default:
                // Any type not listed is reported and raised as a NullPointerException, as in the
                // other dispatchers.
                System.out.println(new StringBuffer().append("unrecognized Item type ").append(getItemType(itemId)).toString());
                throw new NullPointerException();
        }
    }
}
