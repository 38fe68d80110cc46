/*
 * Opens the choice menu from the settings, confirms entry 373 and checks that the choice returns
 * to the settings. It also checks that the choice can be read back both from memory and from the
 * loaded stores.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J2: changing the first-run (language) choice later, from the settings menu. */
public class LanguageTest {
    @BeforeClass
    public static void start() throws Exception {
        Session.toMainMenu();
    }

    @Test
    public void settingsItem372OpensTheChoiceWhichIsKeptAndSaved() throws Exception {
        Session.choose(6);
        assertEquals(Session.id("SETTINGS_MENU"), Session.screen());
        Session.choose(372);
        assertEquals(Session.id("CHOICE_MENU"), Session.screen());
        assertEquals("the saved choice is preselected", 0,
                ((Integer) Session.call("DisplayUtil", "getSelectedIndex", Session.shown())).intValue());

        // Clearing selectedChoice to -1 first shows that the 0 read afterwards comes from
        // confirming, not from a leftover value.
        Session.setField("DisplayUtil", "selectedChoice", Integer.valueOf(-1));
        Session.choose(373);
        assertEquals("the choice pops back to the settings", Session.id("SETTINGS_MENU"), Session.screen());
        assertEquals(0, ((Integer) Session.call("DisplayUtil", "getSelectedChoice")).intValue());

        // The choice went to the Options store: loading the stores brings it back.
        Session.setField("DisplayUtil", "selectedChoice", Integer.valueOf(-1));
        // After a second reset, loading between frames can only restore 0 from the saved store.
        Session.callBetweenFrames("DisplayUtil", "loadState");
        assertEquals(0, ((Integer) Session.call("DisplayUtil", "getSelectedChoice")).intValue());
    }
}
