/*
 * Runs a fresh start to the first-run screen, then presses FIRE twice: the first press picks
 * choice 0 and the second passes the intro to the main menu.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J1/J2: loading, the first-run choice, then the intro and the main menu. */
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Session.start();
    }

    @Test
    public void firstRunChoiceLeadsThroughTheIntroToTheMainMenu() throws Exception {
        int firstSetup = Session.constant("Screens", "FIRST_SETUP");
        assertTrue("a fresh start shows the first-run screen", Session.waitForScreen(firstSetup, 20000));
        // Shows as -1 until a choice is made.
        assertEquals(-1, ((Integer) Session.call("DisplayUtil", "getSelectedChoice")).intValue());

        Session.waitReady();
        // FIRE takes the highlighted choice, which the next assertion expects to be index 0.
        Session.key(Session.FIRE);
        assertTrue(Session.waitForScreen(Session.constant("GameConstants", "AFTER_CHOICE_SCREEN"), 3000));
        assertEquals("the choice is kept", 0, ((Integer) Session.call("DisplayUtil", "getSelectedChoice")).intValue());

        Session.key(Session.FIRE);
        assertTrue("the intro leads to the main menu",
                Session.waitForScreen(Session.constant("GameConstants", "MENU_STATE"), 3000));
    }
}
