package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J8: the soft key pauses the fight, resume goes back to it, a phone interruption asks for any key
 * and then pauses, quit ends the match in the results. A pause opened during the round's banner
 * goes on with the round once resumed; it runs first, while the banner of the new fight shows.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void start() throws Exception {
        Session.toLadderMenu();
        Session.toFight();
    }

    @Test
    public void pauseDuringBannerGoesOnWithTheRound() throws Exception {
        Session.key(Session.LEFT_SOFT);
        assertEquals(Session.constant("GameState", "PAUSED"), Session.screen());
        assertTrue("paused during the round's banner", Session.intField("GameScreen", "animPhase") != 0);
        Session.choose(33);
        assertTrue(Session.waitForScreen(Session.constant("GameState", "MATCH"), 3000));
        // The round starts: its clock counts down from 60 s.
        long end = System.currentTimeMillis() + 15000;
        while (((Integer) Session.call("DisplayUtil", "getRoundTimeLeft")).intValue() > 58000
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue("the round's clock runs",
                ((Integer) Session.call("DisplayUtil", "getRoundTimeLeft")).intValue() <= 58000);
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
