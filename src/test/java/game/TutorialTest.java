package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J7: a lesson, started from its entry in the category menu (main menu item 9); from there only
 * keys are pressed. Entering the lesson sets both sides up, keeps the computer side still (its
 * own guards and side-steps would count for the player's row) and shows the first row. Lesson 1's
 * rows are moves, a hit on a falling opponent, the meter special and two chains; each is done by
 * landing its move three times, and after the last one its result page leads back to the menu.
 */
public class TutorialTest {
    @BeforeClass
    public static void start() throws Exception {
        Session.toMainMenu();
        Session.choose(9);
        Session.choose(350);
        assertTrue("the lesson screen loads", Session.waitForScreen(Session.id("TUTORIAL_FIGHT"), 20000));
        long end = System.currentTimeMillis() + 3000;
        while (Session.intField("DisplayUtil", "lessonKeyCount") == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    private static int row() throws Exception {
        return Session.intField("DisplayUtil", "bottomRow");
    }

    private static int count() throws Exception {
        return ((int[][][]) Session.field("DisplayUtil", "missionTable"))[1][row()][5];
    }

    /** The key names the HUD shows for the row. */
    private static String shownKeys() throws Exception {
        int[] items = (int[]) Session.field("DisplayUtil", "lessonKeys");
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < Session.intField("DisplayUtil", "lessonKeyCount"); i++) {
            keys.append(items[i]).append(' ');
        }
        return keys.toString().trim();
    }

    /** Keys pressed in quick succession, as a player chains them: each goes in while the move before it runs. */
    private static void quick(int... codes) throws Exception {
        for (int code : codes) {
            Session.send(code, true);
            Thread.sleep(40);
            Session.send(code, false);
            Thread.sleep(40);
        }
    }

    /** Lands the row's keys until the row is done (three landings), waiting between them for the knocked-down opponent to stand. */
    private static void finish(String keys, int... codes) throws Exception {
        int row = row();
        assertEquals(keys, shownKeys());
        for (int n = 0; n < 10 && Session.intField("DisplayUtil", "pendingSince") < 0; n++) {
            quick(codes);
            Thread.sleep(1200);
        }
        waitForRow(row + 1);
    }

    private static void waitForRow(int row) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (Session.intField("DisplayUtil", "pendingSince") >= 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(row, row());
    }

    @Test
    public void eachRowIsDoneByItsKeysAndTheLastLeadsToTheResultAndTheMenu() throws Exception {
        assertEquals(1, Session.intField("DisplayUtil", "lessonIndex"));
        assertFalse("the computer stands still", ((boolean[]) Session.field("DisplayUtil", "autoPlay"))[0]);
        assertEquals(1, row());
        // Row 1 counts move 5 ('6' '3'); another move that lands ('5') does not count.
        quick('5');
        Thread.sleep(1200);
        assertEquals(0, count());
        finish("209 206", '6', '3');
        finish("207 208", '4', '5');
        finish("207 206", '4', '3');

        // Row 4: move 8 ('2' '5') lands only on a falling opponent: not on the standing one, but
        // after a knock-down (move 4, '6' '5'), and each landing knocks it down again.
        assertEquals("205 208", shownKeys());
        quick('2', '5');
        Thread.sleep(1200);
        assertEquals(0, count());
        for (int n = 0; n < 5 && Session.intField("DisplayUtil", "pendingSince") < 0; n++) {
            quick('6', '5');
            for (int i = 0; i < 3; i++) {
                Thread.sleep(330);
                quick('2', '5');
            }
            Thread.sleep(1200);
        }
        waitForRow(5);

        // Row 5: the meter special ('6' '6' '5'), which the hits so far have filled the meter for.
        finish("209 209 208", '6', '6', '5');
        // Rows 6 and 7: '5' chained into '3', then '3' into '5'.
        finish("208 206", '5', '3');
        finish("206 208", '3', '5');

        assertTrue(Session.waitForScreen(Session.id("SECOND_RESULT_STATE"), 3000));
        assertFalse("the practice rules end with the lesson", (Boolean) Session.field("DisplayUtil", "practiceMode"));
        Session.key(Session.FIRE);
        assertEquals(Session.id("MENU_STATE"), Session.screen());
    }
}
