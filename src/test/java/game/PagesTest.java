/*
 * Drives the category menu, a category page, the move-list page and the font width calculation
 * through the game's static DisplayUtil methods. After the class setup reaches the main menu, the
 * first test opens a page and closes it again with two Back presses, ending at the main menu. The
 * other two tests go straight to DisplayUtil and do not need any particular screen first.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J9: the category menu, its fighter pages , and the move-list page. */
public class PagesTest {
    @BeforeClass
    public static void start() throws Exception {
        Session.toMainMenu();
    }

    /**
     * The methods called this way return ints, shorts or bytes, so the result is unboxed through
     * Number rather than cast to Integer.
     */
    private static int call(String method, Object... args) throws Exception {
        return ((Number) Session.call("DisplayUtil", method, args)).intValue();
    }

    @Test
    public void aCategoryPageOpensKeepsShortTextInPlaceAndCloses() throws Exception {
        Session.choose(9);
        assertEquals(Session.id("CATEGORY_MENU"), Session.screen());
        // Items 27..31 stand for categories 0, 1, 3, 4, 2: item 29 is category 3.
        Session.choose(29);
        assertEquals(Session.id("CATEGORY_3_PAGE"), Session.screen());
        assertEquals(3, Session.intField("DisplayUtil", "selectedCategory"));

        int page = Session.shown();
        // Child 1 of the page is its text area, and child 0 of that area is its text item.
        int area = call("getChild", page, 1);
        assertTrue("the page has room for its lines", call("getItemHeight", area) > 0);
        int text = call("getChild", area, 0);
        // The placeholder text is one line, shorter than the area: Down leaves it in place.
        Session.key(Session.DOWN);
        assertEquals(0, call("readShort", area, 29));
        assertEquals("scrolling leaves the area's child in place", text, call("getChild", area, 0));

        Session.key(Session.RIGHT_SOFT);
        assertEquals(Session.id("CATEGORY_MENU"), Session.screen());
        Session.key(Session.RIGHT_SOFT);
        assertEquals(Session.id("MENU_STATE"), Session.screen());
    }

    @Test
    public void aTextIsItsGlyphsWithOneSpacingBetweenEach() throws Exception {
        int font = call("getFont", 0);
        // Byte 0 of the font record indexes the fonts array to reach the glyph object; its private
        // currentColumn field is read as the spacing.
        Object glyphs = ((Object[]) Session.field("DisplayUtil", "fonts"))[call("readByte", font, 0)];
        java.lang.reflect.Field spacingField = glyphs.getClass().getDeclaredField("currentColumn");
        spacingField.setAccessible(true);
        int spacing = spacingField.getInt(glyphs);
        int glyph = ((Number) glyphs.getClass().getMethod("charWidth", char.class).invoke(glyphs, 'A')).intValue();
        assertEquals(glyph, call("stringWidth", font, "A"));
        // For example, a 5-pixel 'A' with spacing 1 must measure 5 for "A" and 11 for "AA".
        assertEquals(2 * glyph + spacing, call("stringWidth", font, "AA"));
    }

    @Test
    public void theMoveListPageListsElevenMovesWithTheirKeys() throws Exception {
        // The screen is opened directly, while the frame's lock is held.
        Session.callBetweenFrames("DisplayUtil", "showScreen", Session.id("CATEGORY_2_VIEW"));
        String page = (String) Session.call("DisplayUtil", "stringAt", 377);
        // Splitting text 377 on newlines must give twelve lines: the eleven moves and one more.
        assertEquals(12, page.split("\n").length);
        assertTrue("no move token is left unfilled", page.indexOf('[') < 0);
        // Fire leaves the move list straight to the main menu, with no category menu in between.
        Session.key(Session.FIRE);
        assertEquals(Session.id("MENU_STATE"), Session.screen());
    }
}
