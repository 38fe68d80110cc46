package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J11/J6/J9: the alternate key layout (settings item 19, item 20 in the pause menu) gives the fight's
 * moves other keys, and the move list names the keys of the layout in use.
 */
public class KeyLayoutTest {
    @BeforeClass
    public static void start() throws Exception {
        Session.toMainMenu();
    }

    /** Holds a key down (as the phone delivers it) for a few frames, then reads the player's state. */
    static int stateWhileHeld(char key) throws Exception {
        Session.send(key, true);
        Thread.sleep(80);
        int state = ((int[]) Session.field("DisplayUtil", "fighterState"))[1];
        Session.send(key, false);
        Thread.sleep(300);
        return state;
    }

    /** The text the shown page draws. */
    static String page() throws Exception {
        Thread.sleep(300);
        return (String) Session.field("DisplayUtil", "currentText");
    }

    @Test
    public void theAlternateLayoutMovesTheGuardToSevenAndTheMoveListFollows() throws Exception {
        Session.choose(6);
        Session.choose(19);
        Session.key(Session.RIGHT_SOFT);
        Session.choose(11);
        Session.key(Session.FIRE);
        Session.choose(351);
        int match = Session.constant("GameState", "MATCH");
        assertTrue(Session.waitForScreen(match, 10000));

        // The round's intro ends in phase 2, where the fighters take keys.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && ((Integer) Session.field("DisplayUtil", "phase")).intValue() != 2;) {
            Thread.sleep(100);
        }
        // Side 1 is the player's; state 5 is the guard.
        assertEquals("'7' guards", 5, stateWhileHeld('7'));
        assertTrue("'1' no longer guards", stateWhileHeld('1') != 5);

        // The move list (pause item 9) names the guard's key: text 210 ('7'); once item 20 turns
        // the layout off again, text 204 ('1') on the page shown anew.
        Session.key(Session.LEFT_SOFT);
        Session.choose(9);
        String list = page();
        assertTrue(list, list.contains((String) Session.call("DisplayUtil", "stringAt", 210)));
        Session.key(Session.RIGHT_SOFT);
        Session.choose(20);
        Session.choose(9);
        list = page();
        assertTrue(list, list.contains((String) Session.call("DisplayUtil", "stringAt", 204)));
    }
}
