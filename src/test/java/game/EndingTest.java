package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J4: winning the run's last fight shows the ending, which unlocks the last opponent and leads to the menu. */
public class EndingTest {
    @BeforeClass
    public static void start() throws Exception {
        Session.toLadderMenu();
    }

    private static int field(String name) throws Exception {
        return Session.intField("DisplayUtil", name);
    }

    /** Plays the fight shown, the opponent knocked out in each round, until the results. */
    private static void win() throws Exception {
        int results = Session.constant("GameState", "RESULTS");
        assertTrue("the fight starts", Session.waitForScreen(Session.constant("GameState", "MATCH"), 10000));
        for (long end = System.currentTimeMillis() + 90000; Session.screen() != results
                && System.currentTimeMillis() < end; Thread.sleep(100)) {
            synchronized (Session.call("GameCanvasScreen", "getInstance")) {
                if (Session.intField("DisplayUtil", "phase") == 2) {
                    ((int[]) Session.field("DisplayUtil", "baseTimes"))[0] = 0;
                }
            }
        }
        assertEquals(results, Session.screen());
    }

    @Test
    public void theLastWinShowsTheEndingThenTheMenu() throws Exception {
        int fights = field("roundCount");
        for (int fight = 0; fight < fights; fight++) {
            assertEquals("the run goes on to its next fight", fight, field("roundIndex"));
            Session.choose(351);
            win();
        }
        int opponent = field("lastPick");
        assertFalse("the last opponent is locked", (Boolean) Session.call("DisplayUtil", "isObjectActive", opponent));
        Session.choose(351);
        assertEquals(Session.constant("GameState", "ENDING"), Session.screen());
        assertFalse("the run is over", (Boolean) Session.field("DisplayUtil", "busyFlag"));
        assertTrue("its last opponent is unlocked", (Boolean) Session.call("DisplayUtil", "isObjectActive", opponent));
        Session.key(Session.FIRE);
        assertEquals(Session.constant("GameConstants", "MENU_STATE"), Session.screen());
    }
}
