package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The fighter cards (extras item 8): a locked fighter is refused, two confirmed picks start the
 * challenge fight between exactly those two, and its end does not move the ladder on.
 */
public class ChallengeTest {
    @BeforeClass
    public static void start() throws Exception {
        Session.toMainMenu();
    }

    private static int mode() throws Exception {
        return Session.intField("DisplayUtil", "selectionMode");
    }

    private static int fighter(int side) throws Exception {
        return ((Integer) Session.call("DisplayUtil", "fighterOfSide", side)).intValue();
    }

    @Test
    public void twoPicksStartTheChallengeBetweenThemAndItsWinLeavesTheLadder() throws Exception {
        Session.choose(2);
        if (Session.screen() == Session.id("FIRST_LAUNCH_SCREEN")) {
            Session.key(Session.FIRE);
        }
        Session.choose(8);
        assertEquals(Session.id("CARD_PICK"), Session.screen());
        int ladderFight = Session.intField("DisplayUtil", "roundIndex");

        // Fighter 2 is locked on a fresh start: confirming its card picks nothing.
        Session.key(Session.RIGHT);
        Session.key(Session.RIGHT);
        Session.key(Session.FIRE);
        assertEquals(0, mode());
        Session.key(Session.LEFT);
        Session.key(Session.FIRE);
        assertEquals("fighter 1 is the player's pick", 1, mode());
        Session.key(Session.LEFT);
        // Both fighters are level 1 on a fresh start: the browsed target's card shows its level too.
        assertEquals(Session.call("DisplayUtil", "stringAt", 382), Session.call("DisplayUtil", "stringAt", 383));
        Session.key(Session.FIRE);
        assertTrue("the challenge fight starts",
                Session.waitForScreen(Session.constant("GameState", "CHALLENGE"), 10000));
        // Side 1 is the player's, side 0 the computer's.
        assertEquals(1, fighter(1));
        assertEquals(0, fighter(0));

        // The player wins: the computer's vitality is cut to one point, so each hit ends a round.
        int[] vitality = (int[]) Session.field("DisplayUtil", "currentVitality");
        int results = Session.constant("GameState", "RESULTS");
        for (int n = 0; n < 400 && Session.screen() != results; n++) {
            vitality[0] = Math.min(vitality[0], 1);
            Session.key(n % 3 == 0 ? Session.RIGHT : Session.FIRE);
        }
        assertEquals(results, Session.screen());
        assertEquals("the challenge is no ladder fight", ladderFight, Session.intField("DisplayUtil", "roundIndex"));
    }
}
