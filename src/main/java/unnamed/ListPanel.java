package unnamed;

public class ListPanel {
	private static final int secondId = DisplayUtil.getFont(1);
	private static final int firstId = DisplayUtil.getFont(0);
	/**
	 * -1 means no row is highlighted yet, which forces the highlight to be rebuilt.
	 */
	private static int focusedIndex = -1;

	public static void clearSelection(int panelId) {
		DisplayUtil.resetMenu(panelId);
		DisplayUtil.layoutMenu(panelId, DisplayUtil.getViewWidth(), DisplayUtil.getViewHeight());
		focusedIndex = -1;
	}

	public static void moveCursor(int panelId) {
		DisplayUtil.moveMenuCursor(panelId);
	}

	public static boolean isFocused(int panelId) {
		DisplayUtil.setMenuProperty(panelId, 29, DisplayUtil.createTextArea(26, secondId));
		return DisplayUtil.showList(panelId);
	}

	public static void paintRows(int panelId, int startX, int startY) {
		int itemSpacing = DisplayUtil.listLineSpacing;
		int count = DisplayUtil.getMenuItemCount(panelId);
		int selected = DisplayUtil.getSelectedItem(panelId);
		int textId = DisplayUtil.getMenuProperty(panelId, 29);
		int panelWidth = DisplayUtil.getMenuWidth(panelId);
		int itemHeight = DisplayUtil.getHeight(secondId);
		int topPadding = DisplayUtil.getMenuHeight(panelId);
		// Centres the rows in the panel height; rows taller than the panel give a negative offset
		// above startY.
		int yOffset = startY + (topPadding - ((count - 1) * itemSpacing) - (count * itemHeight)) / 2;
		for (int i = 0; i < count; i++) {
			DisplayUtil.setTextString(textId, DisplayUtil.getMenuItemText(panelId, i));
			if (i == selected) {
				DisplayUtil.setTextFont(textId, firstId);
				int h = yOffset + DisplayUtil.getTextHeight(textId) / 2;
				// The highlight is rebuilt only when the selection moves, and cleared through
				// clearSelection().
				if (focusedIndex != i) {
					DisplayUtil.setHighlight(0, h - 14, DisplayUtil.getMenuWidth(panelId), 28);
					focusedIndex = i;
				}
				DisplayUtil.drawHighlight(GameCanvasScreen.getInstance().getGraphics());
			} else {
				DisplayUtil.setTextFont(textId, secondId);
			}
			DisplayUtil.drawText(textId, startX + (panelWidth / 2) - (DisplayUtil.getTextWidth(textId) / 2), yOffset);
			yOffset += itemHeight + itemSpacing;
		}
	}
}
