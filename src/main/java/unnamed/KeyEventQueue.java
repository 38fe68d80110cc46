/*
 * Buffers key presses and releases and delivers each one to every registered handler once per
 * dispatchEvents call. queuePress and queueRelease add events to pendingEvents under the class
 * lock. dispatchEvents first moves them into dispatchQueue through flushPending, then walks each
 * event across the handler list, picking a press or release routine by the handler's item type,
 * and finally empties the queue. toKeyCode turns device codes into the small key numbers that
 * handlers such as DialogPanel.handleAction switch on.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class KeyEventQueue
{
    /**
     * Registered handler ids, stored as Integer objects; registerKeyHandler and
     * unregisterKeyHandler change the list, and dispatchEvents enumerates it for every event.
     */
    private static DisplayUtil keyHandlers = new DisplayUtil(false);
    private static Vector dispatchQueue = new Vector();
    /**
     * Filled by queueEvent and drained by flushPending, both synchronized, so events queued from
     * another thread during a dispatch wait for the next dispatchEvents call.
     */
    private static Vector pendingEvents = new Vector();

    public static void queueRelease(int code)
    {
        queueEvent(code, false);
    }

    public static boolean isEnabled()
    {
        return true;
    }

    public static void queuePress(int code)
    {
        queueEvent(code, true);
    }

    public static synchronized void queueEvent(int keyCode, boolean pressed)
    {
        pendingEvents.addElement(new DisplayUtil(keyCode, pressed));
    }

    // Moves pending events into the dispatch queue, dropping an old one once more than two equal events are queued.
    private static synchronized void flushPending()
    {
        for (int i = 0; i < pendingEvents.size(); i++)
        {
            DisplayUtil ev = (DisplayUtil) pendingEvents.elementAt(i);

            // Scans dispatchQueue newest first for events where sameSlotAs holds; on the third
            // match that event is removed and the scan stops. Example: a queue of A1 A2 A3 plus a
            // new A4 becomes A2 A3 A4, so at most three matching events stay queued.
            int dupCount = 0;
            for (int j = dispatchQueue.size() - 1; j >= 0; j--)
            {
                DisplayUtil existing = (DisplayUtil) dispatchQueue.elementAt(j);
                if (existing.sameSlotAs(ev) && ++dupCount > 2)
                {
                    dispatchQueue.removeElementAt(j);
                    break;
                }
            }
            dispatchQueue.addElement(ev);
        }
        // Emptied only after the loop, once every pending event has been copied across.
        pendingEvents.removeAllElements();
    }

    /**
     * frameParam is not read. Every queued event goes to every registered handler, and the queue
     * is cleared at the end even for events that no handler type matched.
     */
    public static void dispatchEvents(int frameParam)
    {
        flushPending();

        for (int i = 0; i < dispatchQueue.size(); i++)
        {
            DisplayUtil ev = (DisplayUtil) dispatchQueue.elementAt(i);
            Enumeration handlers = keyHandlers.enumerate();
            while (handlers.hasMoreElements())
            {
                // Each pass of the while loop takes exactly one handler in either branch, so the
                // enumeration advances once per pass.
                int keyCode = ev.baseline2;
                // Events whose cached flag is false go to the release routines and the rest to the
                // press routines; handler types not listed are skipped.
                if (!ev.cached)
                {
                    int handler = ((Integer) handlers.nextElement()).intValue();
                    switch (DisplayUtil.getItemType(handler))
                    {
                        case 5:
                            DisplayUtil.listKeyReleased(handler, keyCode);
                            break;
                        case 11:
                            DisplayUtil.gridKeyReleased(handler, keyCode);
                            break;
                        case 14:
                            DisplayUtil.scrollKeyReleased(handler, keyCode);
                            break;
                        case 18:
                            GameScreen.fightKeyReleased(handler, keyCode);
                            break;
                        case 20:
                            DisplayUtil.tabKeyReleased(handler, keyCode);
                            break;
                        case 21:
                            // Types 21 and 41 both reach DialogPanel, matching the two types
                            // openDialog allocates for login and register dialogs.
                            DialogPanel.dialogKeyReleased(handler, keyCode);
                            break;
                        case 25:
                            DisplayUtil.sliderKeyReleased(handler, keyCode);
                            break;
                        case 26:
                            DisplayUtil.popupKeyReleased(handler, keyCode);
                            break;
                        case 30:
                            DisplayUtil.tickerKeyReleased(handler, keyCode);
                            break;
                        case 32:
                            DisplayUtil.viewKeyReleased(handler, keyCode);
                            break;
                        case 34:
                            DisplayUtil.clearKeyFlag(handler, keyCode);
                            break;
                        case 39:
                            DisplayUtil.choiceKeyReleased(handler, keyCode);
                            break;
                        case 41:
                            DialogPanel.dialogKeyReleased(handler, keyCode);
                            break;
                    }
                    continue;
                }

                int handler = ((Integer) handlers.nextElement()).intValue();
                switch (DisplayUtil.getItemType(handler))
                {
                    case 5:
                        DisplayUtil.navigateOption(handler, keyCode);
                        break;
                    case 11:
                        DisplayUtil.handleUiEvents(handler, keyCode);
                        break;
                    case 14:
                        DisplayUtil.applyTurnKey(handler, keyCode);
                        break;
                    case 18:
                        GameScreen.fightKeyPressed(handler, keyCode);
                        break;
                    case 20:
                        DisplayUtil.handleTextKey(handler, keyCode);
                        break;
                    case 21:
                        DialogPanel.handleAction(handler, keyCode);
                        break;
                    case 25:
                        DisplayUtil.applyMoveKey(handler, keyCode);
                        break;
                    case 26:
                        DisplayUtil.handleKeyHold(handler, keyCode);
                        break;
                    case 30:
                        DisplayUtil.handleScreenKey(handler, keyCode);
                        break;
                    case 32:
                        DisplayUtil.handleKeyNavigation(handler, keyCode);
                        break;
                    case 34:
                        DisplayUtil.handleMenuKey(handler, keyCode);
                        break;
                    case 39:
                        DisplayUtil.handleCommand(handler, keyCode);
                        break;
                    case 41:
                        DialogPanel.handleAction(handler, keyCode);
                        break;
                }
            }
        }
        dispatchQueue.removeAllElements();
    }

    public static void registerKeyHandler(int key)
    {
        // Registers a handler id to receive key events when an item is set up; the id is taken back
        // out by unregisterKeyHandler. This list is what dispatchEvents walks.
        keyHandlers.addItem(new Integer(key));
    }

    public static void unregisterKeyHandler(int key)
    {
        keyHandlers.removeItem(new Integer(key));
    }

    // Maps raw key codes and game actions to the game's own key numbers.
    public static int toKeyCode(int code)
    {
        // Codes -1 to -7 give the same numbers as the game actions below: -1 as up, -2 as down, -3
        // as left, -4 as right, -5 as fire, -6 as game A and -7 as game B; -8 gives 18.
        switch (code)
        {
            case -1:
                return 3;
            case -2:
                return 4;
            case -3:
                return 5;
            case -4:
                return 6;
            case -5:
                return 7;
            case -6:
                return 1;
            case -7:
                return 2;
            case -8:
                return 18;
        }
        try
        {
            // Other negative codes are converted with Canvas.getGameAction, and the key maps to 0
            // if that throws. Positive codes skip the conversion, so a raw code from 1 to 10 is
            // read as a game action.
            if (code < 0)
            {
                code = GameCanvasScreen.getInstance().getGameAction(code);
            }
        }
        catch (Exception e)
        {
            return 0;
        }
        // Game actions follow the MIDP Canvas constants: UP 1 gives 3, LEFT 2 gives 5, RIGHT 5
        // gives 6, DOWN 6 gives 4, FIRE 8 gives 7, GAME_A 9 gives 1 and GAME_B 10 gives 2.
        switch (code)
        {
            case 1:
                return 3;
            case 2:
                return 5;
            case 5:
                return 6;
            case 6:
                return 4;
            case 8:
                return 7;
            case 9:
                return 1;
            case 10:
                return 2;
            // Codes 35 and 42 are the MIDP pound and star keys, mapped to 20 and 19; digits 48 to
            // 57 map to 8 to 17, so the 5 key (53) gives 13.
            case 35:
                return 20;
            case 42:
                return 19;
            case 48:
                return 8;
            case 49:
                return 9;
            case 50:
                return 10;
            case 51:
                return 11;
            case 52:
                return 12;
            case 53:
                return 13;
            case 54:
                return 14;
            case 55:
                return 15;
            case 56:
                return 16;
            case 57:
                return 17;
        }
        // Any code not listed is returned unchanged.
        return code;
    }
}
