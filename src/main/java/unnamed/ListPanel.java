/*
 * Draws a panel's entries as a vertically centred list with a highlight band behind the selected
 * row. preparePanel() stores one reusable row label at field 29, paintRows() draws each entry
 * through it, and update() resets the panel and the tracked focus so the band is rebuilt on the
 * next paint.
 */
package unnamed;

public class ListPanel {
	private static final int rowFont = DisplayUtil.getFont(1);
	private static final int selectedRowFont = DisplayUtil.getFont(0);
	/**
	 * Row whose band was last set up, shared by all panels; -1 forces a rebuild.
	 */
	private static int focusedIndex = -1;

	public static void update(int panelId) {
		DisplayUtil.writeSlot11(panelId, 0);
		DisplayUtil.setSize(panelId, DisplayUtil.getScreenWidth(), DisplayUtil.getPanelWidth());
		focusedIndex = -1;
	}

	public static void releasePanel(int panelId) {
		DisplayUtil.dismissLinked(panelId);
	}

	public static boolean preparePanel(int panelId) {
		DisplayUtil.writeInt(panelId, 29, DisplayUtil.allocLabel(26, rowFont));
		return DisplayUtil.resetSlot(panelId);
	}

	public static void paintRows(int panelId, int startX, int startY) {
		int itemSpacing = DisplayUtil.lineSpacing;
		int count = DisplayUtil.getEntryCount(panelId);
		int selected = DisplayUtil.getSelectedIndex(panelId);
		int textId = DisplayUtil.readInt(panelId, 29);
		int panelWidth = DisplayUtil.getItemWidth(panelId);
		int itemHeight = DisplayUtil.getHeight(rowFont);
		int panelHeight = DisplayUtil.getItemHeight(panelId);
		// Centres the block of rows in the panel: height 100 with three rows of 12 and spacing 2
		// gives (100-4-36)/2 = 30.
		int yOffset = startY + (panelHeight - ((count - 1) * itemSpacing) - (count * itemHeight)) / 2;
		for (int i = 0; i < count; i++) {
			DisplayUtil.setText(textId, DisplayUtil.getEntryValue(panelId, i));
			if (i == selected) {
				DisplayUtil.writeInt(textId, 5, selectedRowFont);
				int centerY = yOffset + DisplayUtil.getItemHeight(textId) / 2;
				// The highlight is rebuilt only when the selection moves, and cleared through
				// update().
				if (focusedIndex != i) {
					// A 28-pixel band across the panel width, centred on the row.
					DisplayUtil.init(0, centerY - 14, DisplayUtil.getItemWidth(panelId), 28);
					focusedIndex = i;
					// The band at the old row is wiped on the next frame.
					DisplayUtil.redrawAll();
				}
				// Drawn every frame before the row's text, so the text sits on top.
				DisplayUtil.drawProgressBar(GameCanvasScreen.getInstance().getGraphics());
			} else {
				DisplayUtil.writeInt(textId, 5, rowFont);
			}
			DisplayUtil.drawText(textId, startX + (panelWidth / 2) - (DisplayUtil.getItemWidth(textId) / 2), yOffset);
			yOffset += itemHeight + itemSpacing;
		}
	}
}
