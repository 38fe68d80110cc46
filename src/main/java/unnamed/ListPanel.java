package unnamed;

public class ListPanel {
	private static final int secondId = Engine.getFont(1);
	private static final int firstId = Engine.getFont(0);
	/**
	 * -1 means no row is highlighted yet, which forces the highlight to be rebuilt.
	 */
	private static int focusedIndex = -1;

	public static void clearSelection(int panelId) {
		Engine.resetMenu(panelId);
		Engine.layoutMenu(panelId, Engine.getViewWidth(), Engine.getViewHeight());
		focusedIndex = -1;
	}

	public static void moveCursor(int panelId) {
		Engine.moveMenuCursor(panelId);
	}

	public static boolean isFocused(int panelId) {
		Engine.setMenuProperty(panelId, 29, Engine.createTextArea(26, secondId));
		return Engine.showList(panelId);
	}

	public static void paintRows(int panelId, int startX, int startY) {
		int itemSpacing = Engine.listLineSpacing;
		int count = Engine.getMenuItemCount(panelId);
		int selected = Engine.getSelectedItem(panelId);
		int textId = Engine.getMenuProperty(panelId, 29);
		int panelWidth = Engine.getMenuWidth(panelId);
		int itemHeight = Engine.getFontHeight(secondId);
		int topPadding = Engine.getMenuHeight(panelId);
		// Centres the rows in the panel height; rows taller than the panel give a negative offset
		// above startY.
		int yOffset = startY + (topPadding - ((count - 1) * itemSpacing) - (count * itemHeight)) / 2;
		for (int i = 0; i < count; i++) {
			Engine.setTextString(textId, Engine.getMenuItemText(panelId, i));
			if (i == selected) {
				Engine.setTextFont(textId, firstId);
				int h = yOffset + Engine.getTextHeight(textId) / 2;
				// The highlight is rebuilt only when the selection moves, and cleared through
				// clearSelection().
				if (focusedIndex != i) {
					Engine.setHighlight(0, h - 14, Engine.getMenuWidth(panelId), 28);
					focusedIndex = i;
				}
				Engine.drawHighlight(GameCanvasScreen.getInstance().getGraphics());
			} else {
				Engine.setTextFont(textId, secondId);
			}
			Engine.drawText(textId, startX + (panelWidth / 2) - (Engine.getTextWidth(textId) / 2), yOffset);
			yOffset += itemHeight + itemSpacing;
		}
	}
}
