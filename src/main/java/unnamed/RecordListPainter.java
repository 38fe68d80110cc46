/*
 * Draws a ten-row list of player records onto the shared game canvas and keeps one list width and
 * height for every list. allocateList reserves a display slot and stores the size that the getters
 * return later, while the slot helpers pass calls through to DisplayUtil. paintRecordList reads
 * name, title and score triples from SpritePool and draws each row as an icon with a frame, the
 * three strings and an underline. It highlights the row whose title matches the current player
 * name, ignoring case.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class RecordListPainter {
	private static final int scoreFont = DisplayUtil.getFont(1);
	private static final int accountFont = DisplayUtil.getFont(0);
	private static final int rowNameFont = DisplayUtil.getFont(3);
	private static int listHeight;
	private static int listWidth;
	public static int rowHeight = 39;

	/**
	 * The itemId argument is ignored; there is one shared width (and height) for all lists.
	 */
	public static int getListWidth(final int itemId) { return listWidth; }

	public static int getListHeight(final int itemId) { return listHeight; }

	public static boolean isSlotReady(final int itemId) { return DisplayUtil.isAvailable(itemId); }

	public static void resetSlot(final int itemId) { DisplayUtil.beginUpdate(itemId); }

	public static void releaseSlot(final int itemId) { DisplayUtil.endUpdate(itemId); }

	/**
	 * Allocates slot (29, 5) and records the width and height for later reads through the getters;
	 * returns the item id, or 0 when allocation yields 0, in which case the pending values are
	 * left untouched.
	 */
	public static int allocateList(final int width, final int height) {
		final int itemId = DisplayUtil.allocSlotInRange(29, 5);
		if (itemId != 0) {
			listWidth = width;
			listHeight = height;
			DisplayUtil.isAvailable(itemId);
			if (true) return itemId;
			DisplayUtil.freeSlot(29, 5);
		}
		return 0;
	}

	public static void paintRecordList(final int areaX,
			final int areaWidth,
			final int startY) {
	// There are always ten rows, so SpritePool.entries must hold at least thirty strings. A row
	// with any null part is skipped but keeps its vertical slot, which leaves a gap.
	for (int i = 0; i < 10; i++) {
		final int y = startY + i * rowHeight;
		// each entry is stored as three strings: name, title, score
		final java.lang.String name = SpritePool.entries[i * 3 ];
		final java.lang.String title = SpritePool.entries[i * 3 + 1];
		final java.lang.String score = SpritePool.entries[i * 3 + 2];
		final java.lang.String playerNameLow = SpritePool.playerName.toLowerCase();
		if (name == null || title == null || score == null) {
			continue;
		}
		// the row matching the current player is highlighted
		boolean selected = false;
		final java.lang.String titleLow = title.toLowerCase();
		// Both sides are lowercased, so the match ignores case. An empty title never highlights,
		// even when the player name is also empty.
		if (titleLow.compareTo(playerNameLow) == 0
				&& titleLow.length() != 0) {
			selected = true;
		}
		final Graphics graphics = GameCanvasScreen.getInstance().
				getGraphics();
		final int nameMargin = (DisplayUtil.getImageWidth(655365)) + 1 + 4;
		// The text area is the screen width minus the icon margin and a four-pixel right edge.
		final int width = DisplayUtil.getScreenWidth() - nameMargin - 4;
		if (GameCanvasScreen.getInstance().spritePool.
				icons[i] != null) {
			graphics.
					drawImage(
							GameCanvasScreen.getInstance().spritePool.
									icons[i], 7,
							3 + y, 0);
		} else {
			DisplayUtil.drawImage(graphics,
					458752, 7,
					3 + y, 0);
		}
		graphics.setColor(0);
		graphics.drawRect(6, 2 + y, 32 + 1, 32 + 1);
		// A selected row gets a second frame one pixel further out, so its border is two pixels
		// thick.
		if (selected) {
			graphics.setColor(-1);
			graphics.drawRect(5, 1 + y, 32 + 3, 32 + 3);
			graphics.drawRect(4, y, 32 + 5, 32 + 5);
		} else {
			graphics.setColor(9079434);
			graphics.drawRect(5, 1 + y, 32 + 3, 32 + 3);
		}
		final int scoreOffset = (width
				- DisplayUtil.stringWidth(RecordListPainter.scoreFont,
						score));
		// The score is right-aligned so it ends at 4 + width, where the underline also ends. With
		// a 240-pixel screen, a 32-pixel image and a 20-pixel score, nameMargin is 37, width is
		// 199 and scoreX is 183, so the score ends at 203.
		final int scoreX = 4 + scoreOffset;
		DisplayUtil.drawString(RecordListPainter.rowNameFont,
				name, 4 + 32 + 7, y);
		DisplayUtil.drawString(RecordListPainter.accountFont,
				title, 4 + 32 + 7, 18 + y);
		DisplayUtil.drawString(RecordListPainter.scoreFont,
				score, scoreX, 18 + y);
		int lineColor;
		if (selected) {
			lineColor = 16711680;
		} else {
			lineColor = 10066329;
		}
		graphics.setColor(lineColor);
		// On the selected row the underline starts two pixels further right, clear of the thicker
		// frame.
		graphics.drawLine(4 + 32 + 4 + (selected ? 2 : 0), 33 + y, 4 + width,
				33 + y);
	}
}
}
