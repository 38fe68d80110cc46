/*
 * Runs a login or registration form with a name field, a masked password field, and submit and
 * cancel options, kept in a dialog record plus static layout state. openDialog allocates the
 * record, and layoutDialog creates the captions and both fields and computes their positions.
 * resetDialog registers the dialog for key events and sets the first focus, drawDialog paints it,
 * and closeDialog tears it down. Focus is a number from 0 to 3 held in byte 19 of the record: 0 is
 * the name field, 1 the password field, 2 submit and 3 cancel. The register flag in byte 28
 * decides whether submit calls login or register. Captions, positions and option states are
 * static, so only one dialog's layout and state exist at a time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class DialogPanel
{
    /**
     * Fonts are chosen per use in drawDialog: titleFont for both captions and a focused option,
     * normalFont for a plain option, and dimFont for an option in state 0.
     */
    private static final int titleFont = DisplayUtil.getFont(0);
    private static final int normalFont = DisplayUtil.getFont(1);
    private static final int dimFont = DisplayUtil.getFont(2);
    /**
     * Label handles are allocated by layoutDialog and drawn by drawDialog; resetDialog passes them
     * to applyItemType, so layoutDialog has to have run before it.
     */
    private static int nameCaption;
    private static int passwordCaption;
    private static int submitLabel;
    private static int cancelLabel;
    /**
     * passwordCaptionX is the left edge of the centred caption-plus-field block; the name caption
     * is right-aligned against the same field column.
     */
    private static int passwordCaptionX;
    private static int submitLabelY;
    private static int nameCaptionY;
    private static int passwordCaptionY;
    private static int nameCaptionX;
    /**
     * 0 when either field is empty, 1 when selectable but not focused, 2 when focused; drawDialog
     * picks the font and the flanking images from it.
     */
    private static byte submitState;
    private static byte cancelState;
    /**
     * Set by openDialog so that the next resetDialog clears both text buffers once; resetDialog
     * clears the flag again afterwards.
     */
    public static boolean pendingReset;

    /**
     * Moves focus from oldFocus to newFocus, restores the old target (a field is unfocused, an
     * option goes back to 1) and marks the new one. An oldFocus of -1 means nothing was focused,
     * so there is no restore and no skip. Equal values change nothing, not even byte 19.
     */
    private static void moveFocus(int dialogId, int newFocus, int oldFocus)
    {
        if (newFocus != oldFocus)
        {
            if (oldFocus != -1)
            {
                if (oldFocus < 2)
                {
                    unfocusField(dialogId, DisplayUtil.getChild(dialogId, oldFocus));
                }
                else
                {
                    switch (oldFocus)
                    {
                        case 2:
                            submitState = 1;
                            break;
                        case 3:
                            cancelState = 1;
                            break;
                    }
                }
                // A submit in state 0 is skipped in the direction of travel: from 1 going down, 2
                // becomes 3; from 3 going up, 2 becomes 1. When oldFocus is 2, the switch above
                // has just set submitState to 1, so no skip happens.
                if (submitState == 0 && newFocus == 2)
                {
                    newFocus = newFocus <= oldFocus ? newFocus - 1 : newFocus + 1;
                }
            }
            if (newFocus < 2)
            {
                focusField(dialogId, DisplayUtil.getChild(dialogId, newFocus));
            }
            else
            {
                switch (newFocus)
                {
                    case 2:
                        submitState = 2;
                        break;
                    default:
                        break;
                    case 3:
                        cancelState = 2;
                        break;
                }
            }
            // Byte 19 gets newFocus after any adjustment above.
            DisplayUtil.writeByte(dialogId, 19, (byte) newFocus);
        }
    }

    private static int getFocus(int dialogId)
    {
        return DisplayUtil.readByte(dialogId, 19);
    }

    /**
     * Recomputes submit availability from both field texts; newText is not read. An empty field
     * forces 0; otherwise 0 rises to 1, while a focused 2 stays 2 so the highlight is kept.
     */
    public static void updateSubmitState(int dialogId, String newText)
    {
        int nameField = DisplayUtil.readInt(dialogId, 20);
        int passwordField = DisplayUtil.readInt(dialogId, 24);
        if (DisplayUtil.textOf(nameField).length() == 0 || DisplayUtil.textOf(passwordField).length() == 0)
        {
            submitState = 0;
        }
        else
        {
            if (submitState == 0)
            {
                submitState = 1;
            }
        }
    }

    public static void closeDialog(int dialogId)
    {

        // The focused field is unfocused before the children are removed, so unfocusField still
        // finds it; focus on an option needs no such step.
        int state = getFocus(dialogId);
        if (state < 2)
        {
            unfocusField(dialogId, DisplayUtil.getChild(dialogId, state));
        }
        DisplayUtil.removeChildren(dialogId);
        // Taking the dialog's id off the key list stops dispatchEvents routing key events to it.
        KeyEventQueue.unregisterKeyHandler(dialogId);
    }

    /**
     * Only items of type 22 are affected; others are left alone. focusField links such an item to
     * the dialog, and this method unlinks it by writing 0.
     */
    private static void unfocusField(int dialogId, int itemId)
    {
        if (DisplayUtil.getItemType(itemId) == 22)
        {
            DisplayUtil.initSlotKeys(itemId);
            DisplayUtil.setLinkedDialog(itemId, 0);
        }
    }

    private static void focusField(int dialogId, int itemId)
    {
        if (DisplayUtil.getItemType(itemId) == 22)
        {
            DisplayUtil.setLinkedDialog(itemId, dialogId);
            DisplayUtil.releaseSlotKey(itemId);
        }
    }

    /**
     * Returns the new dialog handle, or 0 when no slot is allocated or initRecord fails. Byte 28
     * is written only on success, as 1 for register mode.
     */
    public static int openDialog(boolean register)
    {

        pendingReset = true;
        int dialog;
        if (register)
        {
            // The first arguments, 41 and 21, match the two item types that
            // KeyEventQueue.dispatchEvents routes to this class.
            dialog = DisplayUtil.allocSlotInRange(41, 29);
        }
        else
        {
            dialog = DisplayUtil.allocSlotInRange(21, 29);
        }
        if (dialog != 0 && DisplayUtil.initRecord(dialog, 2))
        {
            DisplayUtil.writeByte(dialog, 28, (byte) (register ? 1 : 0));
            return dialog;
        }
        passwordCaptionY -= passwordCaptionX;
        passwordCaptionY += passwordCaptionX;
        return 0;
    }

    /**
     * Prepares a laid-out dialog for display: registers it for keys, sizes it to the screen,
     * clears texts once after openDialog, sets submit availability and focuses the name field. The
     * handles at offsets 20 and 24 are the ones layoutDialog stored. Focus is written directly as
     * 0 rather than through moveFocus, so the password field is unfocused and cancelState is reset
     * by hand.
     */
    public static void resetDialog(int dialogId)
    {

        int nameField = DisplayUtil.readInt(dialogId, 20);
        int passwordField = DisplayUtil.readInt(dialogId, 24);
        KeyEventQueue.registerKeyHandler(dialogId);
        DisplayUtil.clearChildren(dialogId);
        DisplayUtil.setSize(dialogId, DisplayUtil.getScreenWidth(), DisplayUtil.getScreenHeight());
        DisplayUtil.inputMask = 43;
        if (pendingReset)
        {
            int nameText = DisplayUtil.readInt(dialogId, 20);
            int passwordText = DisplayUtil.readInt(dialogId, 24);
            DisplayUtil.clearBuffer(nameText);
            DisplayUtil.clearBuffer(passwordText);
            pendingReset = false;
        }
        // The submit option stays off while either field is empty.
        submitState = DisplayUtil.textOf(nameField).length() == 0 || DisplayUtil.textOf(passwordField).length() == 0
                ? (byte) 0 : (byte) 1;
        cancelState = 1;
        DisplayUtil.writeByte(dialogId, 19, (byte) 0);
        focusField(dialogId, nameField);
        unfocusField(dialogId, passwordField);
        DisplayUtil.applyItemType(nameCaption);
        DisplayUtil.applyItemType(passwordCaption);
        DisplayUtil.applyItemType(submitLabel);
        DisplayUtil.applyItemType(cancelLabel);
    }

    /**
     * Allocates the four labels and both text fields, computes the static positions, and stores
     * the field handles at offsets 20 and 24. Returns false when either field cannot be created,
     * and otherwise whatever allChildrenVisible reports.
     */
    public static boolean layoutDialog(int dialogId)
    {
        int baseY = DisplayUtil.getActiveValue();
        int rowHeight = 22;
        // The password row starts 27 pixels below the name row: one 22-pixel row plus a 5-pixel
        // gap.
        int passwordY = baseY + rowHeight + 5;

        nameCaption = DisplayUtil.allocLabel(41, titleFont);
        passwordCaption = DisplayUtil.allocLabel(42, titleFont);
        submitLabel = DisplayUtil.allocLabel(44, normalFont);
        cancelLabel = DisplayUtil.allocLabel(45, normalFont);

        int captionGap = 8;
        // The block width is the password caption, an 8-pixel gap and 87 pixels for the field.
        // Example: view x 0, screen width 176 and caption width 50 give totalW 145,
        // passwordCaptionX 15 and fieldX 73.
        int totalW = DisplayUtil.getItemWidth(passwordCaption) + captionGap + 87;
        passwordCaptionX = (DisplayUtil.getViewX() + DisplayUtil.getScreenWidth() - totalW) / 2;
        int captionX = passwordCaptionX ;
        int fieldX = captionX + DisplayUtil.getItemWidth(passwordCaption) + captionGap;
        // The name caption ends 8 pixels before the field column; with fieldX 73 and a 40-pixel
        // caption it starts at 25.
        nameCaptionX = fieldX - captionGap - DisplayUtil.getItemWidth(nameCaption);
        // Captions are centred in the 22-pixel row, so a 12-pixel caption sits 5 pixels down.
        nameCaptionY = baseY + (rowHeight - DisplayUtil.getItemHeight(nameCaption)) / 2;
        passwordCaptionY = passwordY + (rowHeight - DisplayUtil.getItemHeight(passwordCaption)) / 2;

        int nameField = DisplayUtil.openNewRecord();
        DisplayUtil.setMaxTextLength(nameField, 8);
        // The handle is stored even when it is 0, before the check below.
        DisplayUtil.writeInt(dialogId, 20, nameField);
        submitLabelY = passwordY + rowHeight + DisplayUtil.gap;

        if (nameField != 0)
        {
            // Field y is measured from getActiveValue, while the captions keep the absolute
            // coordinates computed above.
            DisplayUtil.setPosition(nameField, fieldX, baseY - DisplayUtil.getActiveValue());
            DisplayUtil.addChild(dialogId, nameField);
            int passwordField = DisplayUtil.openNewRecord();
            DisplayUtil.setMaxTextLength(passwordField, 8);
            DisplayUtil.setMasked(passwordField, true);
            DisplayUtil.writeInt(dialogId, 24, passwordField);
            if (passwordField != 0)
            {
                DisplayUtil.setPosition(passwordField, fieldX, passwordY - DisplayUtil.getActiveValue());
                DisplayUtil.addChild(dialogId, passwordField);
                return DisplayUtil.allChildrenVisible(dialogId);
            }
        }
        return false;

    }

    /**
     * Only the dialog body uses offsetX and offsetY; captions and options are drawn at the stored
     * or screen-centred positions.
     */
    public static void drawDialog(int dialogId, int offsetX, int offsetY)
    {
        Graphics g = GameCanvasScreen.getInstance().getGraphics();
        DisplayUtil.drawBasicItem(dialogId, offsetX, offsetY);
        DisplayUtil.drawItem(nameCaption, nameCaptionX, nameCaptionY);
        DisplayUtil.drawItem(passwordCaption, passwordCaptionX, passwordCaptionY);

        int labelWL = DisplayUtil.getItemWidth(submitLabel);
        int labelHL = DisplayUtil.getItemHeight(submitLabel);
        int labelXOff = (DisplayUtil.getViewX() + DisplayUtil.getScreenWidth() - labelWL) / 2;

        int labelWR = DisplayUtil.getItemWidth(cancelLabel);
        int labelXOff2 = (DisplayUtil.getViewX() + DisplayUtil.getScreenWidth() - labelWR) / 2;
        // Cancel sits below submit by the submit label's height plus lineSpacing; both labels are
        // centred on the view width.
        int labelY2 = submitLabelY + labelHL + DisplayUtil.lineSpacing;

        // Each state writes a font into int 5 of the label before the drawItem calls at the end,
        // so that font is in place when the label is drawn. In state 2, two images flank the label
        // 6 pixels out on each side, centred vertically using the height of image 655367 for both.
        switch (submitState)
        {
            case 0:
                DisplayUtil.writeInt(submitLabel, 5, dimFont);
                break;
            case 1:
                DisplayUtil.writeInt(submitLabel, 5, normalFont);
                break;
            case 2:
                DisplayUtil.writeInt(submitLabel, 5, titleFont);
                int arrowW = DisplayUtil.getImageWidth(655367);
                int arrowH = DisplayUtil.getImageHeight(655367);
                int arrowX1 = labelXOff - 6 - arrowW;
                int arrowY1 = submitLabelY + labelHL / 2 - arrowH / 2;
                int arrowX2 = labelXOff + labelWL + 6;
                DisplayUtil.drawImage(g, 655367, arrowX1, arrowY1, 0);
                DisplayUtil.drawImage(g, 655368, arrowX2, arrowY1, 0);
                break;
        }

        switch (cancelState)
        {
            case 0:
                DisplayUtil.writeInt(cancelLabel, 5, dimFont);
                break;
            case 1:
                DisplayUtil.writeInt(cancelLabel, 5, normalFont);
                break;
            case 2:
                DisplayUtil.writeInt(cancelLabel, 5, titleFont);
                int arrowW = DisplayUtil.getImageWidth(655367);
                int arrowH = DisplayUtil.getImageHeight(655367);
                int arrowX1 = labelXOff2 - 6 - arrowW;
                int arrowY1 = labelY2 + DisplayUtil.getItemHeight(cancelLabel) / 2 - arrowH / 2;
                int arrowX2 = labelXOff2 + labelWR + 6;
                DisplayUtil.drawImage(g, 655367, arrowX1, arrowY1, 0);
                DisplayUtil.drawImage(g, 655368, arrowX2, arrowY1, 0);
                break;
        }

        DisplayUtil.drawItem(submitLabel, labelXOff, submitLabelY);
        DisplayUtil.drawItem(cancelLabel, labelXOff2, labelY2);
    }

    /**
     * Handles a press after mapping it with toKeyCode. Keys 1, 7 and 13 (game A, fire, digit 5)
     * act on the focused option. Keys 4 and 3 (down, up) move focus forward and back with
     * wrap-around. Key 2 (game B) deletes in a non-empty field or goes back. dispatchEvents does
     * not use the return value.
     */
    public static boolean handleAction(int dialogId, int action)
    {

        int state = getFocus(dialogId);

        switch (KeyEventQueue.toKeyCode(action))
        {
            case 1: // '\001'
            case 7: // '\007'
            case 13: // '\r'
                if (state == 2)
                {
                    int nameField = DisplayUtil.readInt(dialogId, 20);
                    int passwordField = DisplayUtil.readInt(dialogId, 24);
                    GameCanvasScreen canvas = GameCanvasScreen.getInstance();
                    // Byte 28 is 1 only for a dialog opened in register mode, so any other value
                    // logs in.
                    if (DisplayUtil.readByte(dialogId, 28) != 1)
                    {
                        canvas.session.login(DisplayUtil.textOf(nameField),
                                DisplayUtil.textOf(passwordField));
                        return true;
                    }
                    canvas.session.register(DisplayUtil.textOf(nameField),
                            DisplayUtil.textOf(passwordField));
                    return true;
                }
                // Cancel pops the history state; with a field focused these keys do nothing and
                // the method returns true.
                if (state == 3)
                {
                    DisplayUtil.popHistoryState();
                }
                break;

            // Each move to another focus position goes through moveFocus.
            case 4: // '\004'
                // From cancel (3), focus wraps to the name field; moveFocus may still skip a
                // submit in state 0 on the way down.
                if (state < 3)
                {
                    moveFocus(dialogId, state + 1, state);
                    return false;
                }
                moveFocus(dialogId, 0, state);
                return false;

            // From the name field (0), focus wraps to cancel.
            case 3: // '\003'
                if (state > 0)
                {
                    moveFocus(dialogId, state - 1, state);
                    return false;
                }
                moveFocus(dialogId, 3, state);
                return false;

            case 2: // '\002'
                if (state == 0 || state == 1)
                {
                    int focusedField;
                    if (state != 0)
                    {
                        focusedField = DisplayUtil.readInt(dialogId, 24);
                    }
                    else
                    {
                        focusedField = DisplayUtil.readInt(dialogId, 20);
                    }
                    // A successful delete ends handling with true; an empty field, a failed
                    // delete, or focus on an option falls through to popHistoryState and returns
                    // false.
                    if (DisplayUtil.textOf(focusedField).length() != 0
                            && DisplayUtil.deleteAtCursor(focusedField))
                    {
                        break;
                    }
                }
                DisplayUtil.popHistoryState();
                return false;

        }
        return true;
    }

    /**
     * Releases need no handling for dialogs, so this always returns false.
     */
    public static boolean dialogKeyReleased(int dialogId, int index)
    {
        return false;
    }

    public static int dialogPanelHeight(int dialogId)
    {
        return DisplayUtil.getBoxHeight(dialogId);
    }

    public static int dialogPanelWidth(int dialogId)
    {
        return DisplayUtil.getTileWidthOf(dialogId);
    }

}
