package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J6: a hit that deals damageForStun percent of the opponent's vitality stuns it (hit status set). */
public class StunTest {
    @Test
    public void aHeavyEnoughHitStunsTheOpponent() throws Exception {
        Session.toLadderMenu();
        // The player's fighter at power 40: a first move deals 200, past the stun share of any opponent.
        Session.callBetweenFrames("DisplayUtil", "setPowerStat", Session.intField("DisplayUtil", "selectedSlot"), 40);
        Session.choose(351);
        assertTrue("the ladder's fight starts", Session.waitForScreen(Session.constant("GameState", "MATCH"), 10000));

        // Side 1, the player's, walks in and attacks side 0; a stun stays set for 3.5 s.
        boolean stunned = false;
        for (int n = 0; n < 150 && !stunned; n++) {
            Session.key(n % 3 == 0 ? Session.RIGHT : Session.FIRE);
            stunned = ((int[]) Session.field("DisplayUtil", "hitStatus"))[0] != 0;
        }
        assertTrue("the opponent is stunned", stunned);
    }
}
