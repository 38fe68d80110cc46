/*
 * Plays a whole ladder run from the ladder menu, winning each fight in turn while roundIndex
 * counts from 0. It then checks that starting after the last win leads to the ending, which
 * unlocks that opponent, ends the run and returns to the menu.
 */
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

    @Test
    public void theLastWinShowsTheEndingThenTheMenu() throws Exception {
        int fights = field("roundCount");
        // roundCount is read once, before the loop, so the run's length must stay fixed while
        // fights are won.
        for (int fight = 0; fight < fights; fight++) {
            assertEquals("the run goes on to its next fight", fight, field("roundIndex"));
            Session.toFight();
            Session.winFight();
        }
        int opponent = field("lastPick");
        assertFalse("the last opponent is locked", (Boolean) Session.call("DisplayUtil", "isFighterUnlocked", opponent));
        // After the last win, item 351 opens ENDING rather than another match; the unlock is
        // checked before and after it.
        Session.choose(351);
        assertEquals(Session.constant("GameState", "ENDING"), Session.screen());
        assertFalse("the run is over", (Boolean) Session.field("DisplayUtil", "runInProgress"));
        assertTrue("its last opponent is unlocked", (Boolean) Session.call("DisplayUtil", "isFighterUnlocked", opponent));
        Session.key(Session.FIRE);
        assertEquals(Session.constant("GameConstants", "MENU_STATE"), Session.screen());
    }
}
