package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J8: the soft key pauses the fight, resume goes back to it, a phone interruption asks for any key
 * and then pauses, quit ends the match in the results.
 */
public class PauseTest {
    @BeforeClass
    public static void start() throws Exception {
        Session.toLadderMenu();
        Session.choose(351);
        if (!Session.waitForScreen(Session.constant("GameState", "MATCH"), 10000)) {
            throw new IllegalStateException("no fight");
        }
    }

    @Test
    public void pauseResumeAndQuit() throws Exception {
        int match = Session.constant("GameState", "MATCH");
        int paused = Session.constant("GameState", "PAUSED");
        Session.key(Session.LEFT_SOFT);
        assertEquals(paused, Session.screen());
        assertArrayEquals(new int[] {33, 9, 19, 101}, Session.entries());

        Session.choose(33);
        assertTrue("resume goes back to the fight", Session.waitForScreen(match, 3000));

        // A phone call: hidden, then shown again, the canvas asks for any key, which opens the pause menu.
        Object canvas = Session.call("GameCanvasScreen", "getInstance");
        synchronized (canvas) {
            canvas.getClass().getMethod("hideNotify").invoke(canvas);
            canvas.getClass().getMethod("showNotify").invoke(canvas);
        }
        Thread.sleep(300);
        java.lang.reflect.Field prompt = canvas.getClass().getDeclaredField("pressAnyKey");
        prompt.setAccessible(true);
        assertTrue("PRESS ANY KEY is shown", prompt.getBoolean(canvas));
        assertEquals(match, Session.screen());
        Session.key(Session.FIRE);
        assertTrue("any key opens the pause menu", Session.waitForScreen(paused, 3000));

        Session.choose(101);
        assertTrue("quit ends the match in the results",
                Session.waitForScreen(Session.constant("GameState", "RESULTS"), 3000));
    }
}
