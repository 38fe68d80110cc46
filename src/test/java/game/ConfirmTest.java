/*
 * Drives the main menu's new-run item twice and checks the screen id after each step. The first
 * time declines the prompt; the second confirms through fighter select to the run's screen and on
 * to a match.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J4: with confirmations on, a new run asks first: declining goes back, confirming starts the run at its first fight. */
public class ConfirmTest {
    @BeforeClass
    public static void start() throws Exception {
        Session.toMainMenu();
    }

    @Test
    public void aNewRunAsksFirst() throws Exception {
        int menu = Session.id("MENU_STATE");
        assertTrue("confirmations are on by default", (Boolean) Session.field("DisplayUtil", "confirmEnabled"));
        Session.choose(12);
        assertEquals(Session.id("START_CONFIRM"), Session.screen());
        // The prompt's entries are text ids in display order: 358 confirms and 48 declines, as the
        // two later choices use them.
        assertArrayEquals("confirm, options, back", new int[] {358, 47, 48}, Session.entries());
        Session.choose(48);
        assertEquals("declining goes back", menu, Session.screen());

        Session.choose(12);
        Session.choose(358);
        assertEquals(Session.id("FIGHTER_SELECT"), Session.screen());
        Session.key(Session.FIRE);
        assertEquals(Session.id("MAIN_SCREEN"), Session.screen());
        assertEquals("the run is at its first fight", 0, Session.intField("DisplayUtil", "roundIndex"));
        // The right soft key leaves the run's screen for the main menu, where item 351 starts the
        // fight within ten seconds.
        Session.key(Session.RIGHT_SOFT);
        assertEquals("the run's menu sits on the main menu", menu, Session.screen());
        Session.choose(351);
        assertTrue("which starts", Session.waitForScreen(Session.constant("GameState", "MATCH"), 10000));
    }
}
