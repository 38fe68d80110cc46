package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J3: the intro after the first-run choice, skipped with a key that is not confirm. */
public class IntroTest {
    @BeforeClass
    public static void start() throws Exception {
        Session.start();
    }

    @Test
    public void anyKeySkipsTheIntroToTheMainMenu() throws Exception {
        assertTrue(Session.waitForScreen(Session.constant("Screens", "FIRST_SETUP"), 20000));
        Session.waitReady();
        Session.key(Session.FIRE);
        assertEquals(Session.constant("GameConstants", "AFTER_CHOICE_SCREEN"), Session.screen());
        Session.key(Session.DOWN);
        assertEquals(Session.constant("GameConstants", "MENU_STATE"), Session.screen());
        // The menu took the key's screen change only: its selection is still on the first entry.
        assertEquals(0, ((Integer) Session.call("DisplayUtil", "getSelectedIndex", Session.shown())).intValue());
    }
}
