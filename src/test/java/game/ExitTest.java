package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J14: the main menu's quit item (107) ends the worker loop and the MIDlet is destroyed. */
public class ExitTest {
    @Test
    public void quitItemDestroysTheMidlet() throws Exception {
        Session.toMainMenu();
        Object midlet = Session.call("com.alvazo.project.GameMIDlet", "getInstance");
        Session.choose(107);
        long end = System.currentTimeMillis() + 5000;
        Object current = midlet;
        while (current == midlet && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            current = Class.forName("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet").invoke(null);
        }
        assertEquals(Boolean.FALSE, midlet.getClass().getField("running").get(midlet));
        // notifyDestroyed hands the emulator back to its launcher.
        assertTrue("the game MIDlet is gone: " + current, current != midlet
                && current.getClass().getName().equals("org.microemu.app.launcher.Launcher"));
    }
}
