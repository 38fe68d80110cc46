package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J4/J10: the run's place on the ladder is saved: after the app starts again, continue goes on from the next fight. */
public class ContinueTest {
    @BeforeClass
    public static void start() throws Exception {
        Session.toMainMenu();
        Session.choose(11);
        // The second fighter, so the run's fighter is not the one a new start defaults to.
        Session.key(Session.RIGHT);
        Session.key(Session.FIRE);
    }

    private static int field(String name) throws Exception {
        return Session.intField("DisplayUtil", name);
    }

    @Test
    public void continueGoesOnFromTheNextFightAfterARestart() throws Exception {
        assertEquals(1, field("selectedSlot"));
        int fights = field("roundCount");
        Session.toFight();
        // The first fight is won: the opponent's vitality is knocked out each round.
        Session.winFight();
        int opponent = field("lastPick");
        int experience = ((Integer) Session.call("DisplayUtil", "getExperience", 1)).intValue();
        assertTrue("a win scores the vitality it kept, beyond two rounds' time bonus (2 * 60 s * 7)", experience > 840);

        // The app starts again: the ladder's fields as a new start leaves them, then the stores are read.
        synchronized (Session.call("GameCanvasScreen", "getInstance")) {
            for (String name : new String[] {"roundIndex", "roundCount", "lastPick", "runFighter", "selectedSlot",
                    "ladderFighter"}) {
                Session.setField("DisplayUtil", name, 0);
            }
            Session.setField("DisplayUtil", "runInProgress", false);
            Session.call("DisplayUtil", "loadState");
        }
        assertTrue((Boolean) Session.field("DisplayUtil", "runInProgress"));
        assertEquals("the next fight", 1, field("roundIndex"));
        assertEquals("of as many", fights, field("roundCount"));
        assertEquals(opponent, field("lastPick"));

        Session.choose(351);
        assertTrue(Session.waitForScreen(Session.constant("GameState", "MATCH"), 10000));
        assertEquals("the run's fighter", 1, field("selectedSlot"));
        assertEquals("its ladder", 1, field("ladderFighter"));
        assertEquals(1, field("roundIndex"));
        assertTrue("a new opponent", field("lastPick") != opponent);
    }
}
