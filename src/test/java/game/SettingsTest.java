package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J10 and J11: the settings menu (main menu item 6): the key-layout switch, saving (item 26) and
 * resetting progress (item 141); what was saved comes back when the stores are loaded again.
 */
public class SettingsTest {
    @BeforeClass
    public static void start() throws Exception {
        Session.toMainMenu();
    }

    private static boolean expanded() throws Exception {
        return ((Boolean) Session.field("DisplayUtil", "expanded")).booleanValue();
    }

    private static int score(int fighter) throws Exception {
        return ((Integer) Session.call("DisplayUtil", "getExperience", fighter)).intValue();
    }


    private static int indexIn(int[] ids, int textId) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == textId) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void keyLayoutSwitchSaveAndReset() throws Exception {
        Session.choose(6);
        assertEquals(Session.id("SETTINGS_MENU"), Session.screen());

        // The key-layout row swaps its text in place and switches the layout both ways.
        int row = indexIn(Session.entries(), 19);
        assertTrue("the layout row shows 19 while off", row >= 0 && !expanded());
        Session.choose(19);
        assertTrue(expanded());
        assertEquals(20, Session.entries()[row]);
        Session.choose(20);
        assertTrue(!expanded());
        assertEquals(19, Session.entries()[row]);
        Session.choose(19);

        // Fighter progress as a fight leaves it, then item 26 saves.
        Session.callBetweenFrames("DisplayUtil", "setExperience", 2, 777);
        Session.choose(26);
        assertEquals(Session.id("SAVE_DONE_SCREEN"), Session.screen());
        Session.key(Session.RIGHT_SOFT);
        assertEquals(Session.id("SETTINGS_MENU"), Session.screen());

        Session.setField("DisplayUtil", "expanded", Boolean.FALSE);
        Session.callBetweenFrames("DisplayUtil", "setExperience", 2, 5);
        Session.callBetweenFrames("DisplayUtil", "loadState");
        assertTrue("the layout comes back from the Options store", expanded());
        assertEquals("the progress comes back from FightersData", 777, score(2));

        // Reset progress: "no" keeps it, "yes" resets and saves at once.
        Session.choose(141);
        assertEquals(Session.id("RESET_CONFIRM"), Session.screen());
        Session.choose(124);
        assertEquals(Session.id("SETTINGS_MENU"), Session.screen());
        assertEquals(777, score(2));
        Session.choose(141);
        Session.choose(123);
        assertEquals(Session.id("SETTINGS_MENU"), Session.screen());
        assertEquals(0, score(2));
        Session.callBetweenFrames("DisplayUtil", "setExperience", 2, 5);
        Session.callBetweenFrames("DisplayUtil", "loadState");
        assertEquals("the reset was saved", 0, score(2));
        assertTrue("the reset keeps the settings", expanded());
    }
}
