package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J12: the extras menu (main menu item 2): the first visit shows the first-launch page once (the
 * flag is saved at once), the pages behind items 4 and 5 and the two-choice prompt (item 297).
 */
public class ExtrasTest {
    @BeforeClass
    public static void start() throws Exception {
        Session.toMainMenu();
    }

    private static boolean flag(String name) throws Exception {
        return ((Boolean) Session.field("DisplayUtil", name)).booleanValue();
    }

    @Test
    public void firstLaunchPageOnceThenTheExtras() throws Exception {
        Session.choose(2);
        assertEquals(Session.id("FIRST_LAUNCH_SCREEN"), Session.screen());
        Session.key(Session.FIRE);
        assertEquals(Session.id("EXTRAS_MENU"), Session.screen());
        Session.key(Session.RIGHT_SOFT);
        assertEquals(Session.id("MENU_STATE"), Session.screen());

        // The flag was saved: after loading the stores the extras open directly.
        Session.callBetweenFrames("DisplayUtil", "loadState");
        assertFalse(flag("firstLaunch"));
        Session.choose(2);
        assertEquals(Session.id("EXTRAS_MENU"), Session.screen());

        Session.choose(4);
        assertEquals(Session.id("EXTRAS_SECOND_TARGET"), Session.screen());
        Session.key(Session.RIGHT_SOFT);
        // Nothing unlocks the bonus in this build: item 5 shows the locked page.
        assertFalse(flag("bonusUnlocked"));
        Session.choose(5);
        assertEquals(Session.id("EXTRAS_LOCKED_TARGET"), Session.screen());
        Session.key(Session.RIGHT_SOFT);
        assertEquals(Session.id("EXTRAS_MENU"), Session.screen());
    }

    @Test
    public void twoChoicePromptAnswersBothWays() throws Exception {
        if (Session.screen() != Session.id("EXTRAS_MENU")) {
            Session.waitForScreen(Session.id("MENU_STATE"), 3000);
            Session.choose(2);
            if (Session.screen() == Session.id("FIRST_LAUNCH_SCREEN")) {
                Session.key(Session.FIRE);
            }
        }
        Session.choose(297);
        assertEquals(Session.id("EXTRAS_LAST_TARGET"), Session.screen());
        assertEquals(44, ((Integer) Session.call("DisplayUtil", "getItemType", Session.shown())).intValue());
        Session.key(Session.FIRE);
        assertEquals(Session.id("EXTRAS_MENU"), Session.screen());
        assertFalse(flag("paused"));
        Session.choose(297);
        Session.key(Session.RIGHT_SOFT);
        assertEquals(Session.id("EXTRAS_MENU"), Session.screen());
        assertEquals(true, flag("paused"));
    }
}
