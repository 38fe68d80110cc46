/*
 * Tests the fighter sheet opened from the ladder menu by pressing keys through Session and reading
 * DisplayUtil state, stats and layout values by name. The class setup reaches the ladder menu
 * once. Each test then opens the sheet with menu choice 74 and leaves it to ALT_SCREEN, so every
 * test starts and ends on the same menu. Stat changes confirmed by one test stay on the fighter
 * for the tests after it.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** J5: the fighter sheet from the ladder menu: a confirmed point is kept, back drops it, no point below the minimum. */
public class SheetTest {
    @BeforeClass
    public static void start() throws Exception {
        Session.toLadderMenu();
    }

    /**
     * Row 0 reads vitality, 1 power and 2 guard, always for the slot DisplayUtil has selected at
     * the time of the call.
     */
    private static int stat(int row) throws Exception {
        int slot = Session.intField("DisplayUtil", "selectedSlot");
        return ((Integer) Session.call("DisplayUtil", new String[] {"getVitalityStat", "getPowerStat", "getGuardStat"}[row], slot)).intValue();
    }

    private static int points() throws Exception {
        return ((Integer) Session.call("DisplayUtil", "getFreePoints", Session.intField("DisplayUtil", "selectedSlot")))
                .intValue();
    }

    private static void openSheet() throws Exception {
        Session.choose(74);
        assertEquals(Session.constant("GameConstants", "FIGHTER_SHEET"), Session.screen());
    }

    @Test
    public void aConfirmedPointIsKeptBackDropsOneAndNoneGoesBelowTheMinimum() throws Exception {
        int ladder = Session.constant("GameConstants", "ALT_SCREEN");
        // Taken before the sheet opens, so these are the stored values that confirm or back must
        // either change or keep.
        int first = stat(0), second = stat(1), free = points();

        openSheet();
        Session.key(Session.LEFT);
        // adjust holds the sheet's working stat values rather than deltas, so after LEFT on the
        // first row it must still equal the stored value.
        assertEquals("no point below the minimum", first, ((int[]) Session.field("DisplayUtil", "adjust"))[0]);
        Session.key(Session.RIGHT);
        // Three DOWNs move from the first stat row to the row where FIRE confirms.
        Session.key(Session.DOWN);
        Session.key(Session.DOWN);
        Session.key(Session.DOWN);
        Session.key(Session.FIRE);
        assertEquals(ladder, Session.screen());
        assertEquals("the point is kept on the fighter", first + 1, stat(0));
        assertEquals(free - 1, points());

        // The second pass adds a point to the second stat and leaves with the right soft key, so
        // free points stay one below the start.
        openSheet();
        Session.key(Session.DOWN);
        Session.key(Session.RIGHT);
        Session.key(Session.RIGHT_SOFT);
        assertEquals(ladder, Session.screen());
        assertEquals("back drops the point", second, stat(1));
        assertEquals(free - 1, points());
    }

    private static int layout(String name) throws Exception {
        return Session.intField("DisplayUtil", name);
    }

    private static int lineHeight(int font) throws Exception {
        int id = ((int[]) Session.field("DisplayUtil", "fontIds"))[font];
        return ((Integer) Session.call("DisplayUtil", "getHeight", id)).intValue();
    }

    @Test
    public void thePointsLineBarsAndButtonsLieApart() throws Exception {
        openSheet();
        // A frame draws the sheet, which lays it out first.
        Thread.sleep(300);
        int points = layout("baseline");
        // Derived from the points baseline plus a font-3 line, a 2-pixel underline and the bar
        // gap; with a baseline of 20, a 14-pixel line and a gap of 6, the first bar starts at 42.
        int firstBar = points + lineHeight(3) + 2 + layout("barTopGap");
        // A bar with its value line takes rowSpacing plus 11 pixels, so the third bar starts two
        // steps below the first.
        int step = layout("rowSpacing") + 11;
        assertTrue("the points line is below the top", points > 0);
        assertEquals("the caption is on the points line", points, layout("captionY"));
        assertTrue("the bars start below the points line's underline", firstBar > points + lineHeight(3) + 1);
        assertTrue("each bar and its value line clear the next", step > lineHeight(0) + 9);
        assertTrue("the buttons come below the last bar", layout("buttonsY") > firstBar + 2 * step + lineHeight(0) + 9);
        assertTrue("the two buttons are apart", layout("buttonGap") > 0);
        Session.key(Session.RIGHT_SOFT);
        assertEquals(Session.constant("GameConstants", "ALT_SCREEN"), Session.screen());
    }

    /** The phone screen's pixels, read between two frames. */
    private static int[] screenPixels() throws Exception {
        MutableImage screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] rgb = new int[screen.getWidth() * screen.getHeight()];
        // Copies under the lock of the game canvas instance, so a frame being drawn is not read
        // halfway.
        synchronized (Session.call("GameCanvasScreen", "getInstance")) {
            screen.getRGB(rgb, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        }
        return rgb;
    }

    @Test
    public void aChangedValueIsDrawnOverTheOldOne() throws Exception {
        openSheet();
        Session.key(Session.RIGHT);
        Session.key(Session.RIGHT);
        int[] changed = screenPixels();
        // redrawAll paints the whole sheet from a cleared screen, so matching pixels show that the
        // partial redraw after RIGHT left no trace of the old value.
        Session.callBetweenFrames("DisplayUtil", "redrawAll");
        Thread.sleep(300);
        assertArrayEquals("the sheet looks as when drawn on a cleared screen", screenPixels(), changed);
        Session.key(Session.RIGHT_SOFT);
        assertEquals(Session.constant("GameConstants", "ALT_SCREEN"), Session.screen());
    }
}
