/*
 * Ends a ladder fight with a preset score that is just enough for one level-up, then checks the
 * fighter's stored progress and the values behind the results screen. The fighter's level,
 * experience and free points are read first, and each later assertion compares against them. The
 * expected gain in free points comes from sumTimingRange over the old and new level. Finally,
 * entry 74 opens the fighter sheet, which must offer the same point total.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J4/J5: a match's score is its fighter's experience: the results show it on their bar, a level-up gives points to spend. */
public class ResultsTest {
    @BeforeClass
    public static void start() throws Exception {
        Session.toLadderMenu();
        Session.toFight();
    }

    /**
     * The cast to Integer means this helper only suits DisplayUtil methods that return int.
     */
    private static int call(String method, int arg) throws Exception {
        return ((Integer) Session.call("DisplayUtil", method, arg)).intValue();
    }

    @Test
    public void theMatchsExperienceFillsTheBarAndALevelUpGivesPoints() throws Exception {
        // selectedSlot is the fighter used in the fight, and every read below uses it.
        int slot = Session.intField("DisplayUtil", "selectedSlot");
        int level = call("levelOf", slot), experience = call("getExperience", slot), points = call("getFreePoints", slot);
        // The rounds scored just enough for the next level; quitting from the pause menu ends the match.
        int score = call("levelThreshold", level + 1) - experience;
        // The score is written directly, with no rounds fought, so the match result depends only
        // on this value.
        Session.setField("DisplayUtil", "totalScore", score);
        Session.key(Session.LEFT_SOFT);
        Session.choose(101);
        assertTrue(Session.waitForScreen(Session.constant("GameState", "RESULTS"), 3000));
        // The wait gives the results frames time to apply the experience before it is read.
        Thread.sleep(300);

        assertEquals(experience + score, call("getExperience", slot));
        assertEquals("a level up", level + 1, call("levelOf", slot));
        // sumTimingRange over the old and new level is taken as the number of points one level-up
        // grants.
        int gained = ((Integer) Session.call("DisplayUtil", "sumTimingRange", level, level + 1)).intValue();
        assertTrue(gained > 0);
        assertEquals("the level's points", points + gained, call("getFreePoints", slot));
        assertTrue("the results show the experience bar", (Boolean) Session.field("RowMenu", "experienceBarShown"));
        assertEquals("from the old level", level, Session.intField("RowMenu", "minLevel"));
        assertEquals("to the new one", level + 1, Session.intField("RowMenu", "maxLevel"));
        assertEquals("filled from the old experience", experience, Session.intField("RowMenu", "experienceBefore"));
        assertEquals("up to the new", experience + score, Session.intField("RowMenu", "experienceAfter"));
        // Slot 10 of the instances array holds the bar's tile bank and must be loaded by the time
        // results are shown.
        assertTrue("its tiles (bank 10) are loaded", ((Object[]) Session.field("DisplayUtil", "instances"))[10] != null);

        Session.choose(74);
        assertEquals(Session.constant("GameConstants", "FIGHTER_SHEET"), Session.screen());
        assertEquals("the sheet offers the points", points + gained, Session.intField("DisplayUtil", "freePoints"));
    }
}
