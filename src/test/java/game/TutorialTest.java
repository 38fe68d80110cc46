package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J7: a lesson, started from its entry in the category menu (main menu item 9); from there only
 * keys are pressed. Entering the lesson sets both sides up, keeps the computer side still (its
 * own guards and side-steps would count for the player's row) and shows the first row.
 */
public class TutorialTest {
    @BeforeClass
    public static void start() throws Exception {
        Session.toMainMenu();
        Session.choose(9);
        Session.choose(333);
        assertTrue("the lesson screen loads", Session.waitForScreen(Session.id("ROUND_STATE"), 20000));
        long end = System.currentTimeMillis() + 3000;
        while (Session.intField("DisplayUtil", "menuItemCount") == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    private static int row() throws Exception {
        return Session.intField("DisplayUtil", "bottomRow");
    }

    /** The key names the HUD shows for the row. */
    private static String shownKeys() throws Exception {
        int[] items = (int[]) Session.field("DisplayUtil", "menuItems");
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < Session.intField("DisplayUtil", "menuItemCount"); i++) {
            keys.append(items[i]).append(' ');
        }
        return keys.toString().trim();
    }

    private static void waitForRow(int row) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (Session.intField("DisplayUtil", "pendingSince") >= 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(row, row());
    }

    @Test
    public void rowsShowTheirKeysCountThreeAndTheLessonEndsInItsResult() throws Exception {
        // Row 1: side-step, keys '2' and '8' (texts 205, 211); both ways once end it.
        assertEquals(0, Session.intField("DisplayUtil", "lessonIndex"));
        assertFalse("the computer stands still", ((boolean[]) Session.field("DisplayUtil", "autoPlay"))[0]);
        assertEquals(1, row());
        assertEquals("205 211", shownKeys());
        assertEquals("T331", ((String) Session.call("DisplayUtil", "stringAt", 398)).substring(0, 4));
        Session.key(Session.UP);
        Session.key(Session.DOWN);
        waitForRow(2);
        // Row 2: guard, key '1' (text 204). A wrong key (walk '4') does not count ...
        assertEquals("204", shownKeys());
        for (int i = 0; i < 3; i++) {
            Session.key(Session.LEFT);
        }
        assertEquals(2, row());
        assertEquals(0, ((int[][][]) Session.field("DisplayUtil", "missionTable"))[0][2][5]);
        // ... the right one counts, and the third press ends the row.
        Session.key('1');
        Session.key('1');
        assertEquals(2, row());
        Session.key('1');
        waitForRow(3);
        assertEquals("208", shownKeys());
        assertEquals(Session.id("ROUND_STATE"), Session.screen());

        // After the last row (7) the lesson's result page follows; confirming it goes back to the
        // main menu (the load replaced the category menu the lesson was started from).
        Session.setField("DisplayUtil", "bottomRow", 8);
        Session.callBetweenFrames("DisplayUtil", "advanceTurn");
        assertTrue(Session.waitForScreen(Session.id("FIRST_RESULT_STATE"), 3000));
        Session.key(Session.FIRE);
        assertEquals(Session.id("MENU_STATE"), Session.screen());
    }
}
