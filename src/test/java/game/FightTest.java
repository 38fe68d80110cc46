package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J4/J6: the ladder from the main menu to a fight, the player's hits, the match's end in the results. */
public class FightTest {
    @BeforeClass
    public static void start() throws Exception {
        Session.toMainMenu();
    }

    private static int[] vitality() throws Exception {
        return (int[]) Session.field("DisplayUtil", "currentVitality");
    }

    /** Fighters are placed by the sine and cosine of their angles (degrees shifted left by 10 bits). */
    @Test
    public void sineAndCosineKeepTheirSignsInEveryQuadrant() throws Exception {
        int[][] degreesSinCos = {{30, 1, 1}, {150, 1, -1}, {-30, -1, 1}, {-150, -1, -1}};
        for (int[] row : degreesSinCos) {
            int sin = ((Integer) Session.call("DisplayUtil", "sinValue", row[0] << 10)).intValue();
            int cos = ((Integer) Session.call("DisplayUtil", "cosValue", row[0] << 10)).intValue();
            assertEquals("sin " + row[0], row[1], Integer.signum(sin));
            assertEquals("cos " + row[0], row[2], Integer.signum(cos));
        }
    }

    @Test
    public void theLadderLeadsToAFightWhoseHitsEndTheMatchInTheResults() throws Exception {
        Session.choose(11);
        assertEquals(Session.constant("GameConstants", "FIGHTER_SELECT"), Session.screen());
        Session.key(Session.FIRE);
        assertEquals(Session.constant("GameConstants", "ALT_SCREEN"), Session.screen());
        Session.choose(351);
        assertTrue("the ladder's fight starts", Session.waitForScreen(Session.constant("GameState", "MATCH"), 10000));

        // Side 0 is the computer's, side 1 the player's: walking in and attacking hits side 0.
        int full = vitality()[0];
        boolean hit = false;
        for (int n = 0; n < 150 && !hit; n++) {
            Session.key(n % 3 == 0 ? Session.RIGHT : Session.FIRE);
            hit = vitality()[0] < full;
        }
        assertTrue("a Fire hit lowers the opponent's vitality", hit);

        // The computer plays back; best of three rounds ends the match in the results.
        int results = Session.constant("GameState", "RESULTS");
        for (int n = 0; n < 400 && Session.screen() != results; n++) {
            Session.key(n % 3 == 0 ? Session.RIGHT : Session.FIRE);
        }
        assertEquals(results, Session.screen());
    }
}
