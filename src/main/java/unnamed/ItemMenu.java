/*
 * Builds and draws a titled, centred selection box whose data lives in a DisplayUtil slot.
 * allocateItemMenu() takes a slot from 31..59, and init() stores a title label at field 49, a
 * shared row label at 53 and the title source at 57; refresh() turns that source into the wrapped
 * title text. drawMenuBox() sizes the box from the entry count and fonts, fills and frames it, and
 * draws each entry through the one row label with arrows around the selected one; drawMenu() then
 * adds the title. updateItem() records the index getResult() returns, and finishItem() and
 * resetItem() pair up the menu sound on show and dismiss.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ItemMenu {
	/**
	 * Font handles: unselected rows use font 1, while the title and the selected row use font 0.
	 */
	private static final int ITEM_FONT;
	private static final int SELECTED_FONT;
	/**
	 * The last index passed to updateItem(); finishItem() sets it to -1.
	 */
	private static int selectedIndex;
	public static boolean soundOnRelease;

	private static int getTitleLabel(int itemId) {
		return DisplayUtil.readInt(itemId, 49);
	}

	public static void addItem(int menuId, int textId, int targetScreen) {
		DisplayUtil.setMenuItem(menuId, textId, targetScreen);
	}

	public static void selectItem(int itemId, int itemIndex) {
		DisplayUtil.writeSlot11(itemId, itemIndex);
	}

	public static void setContent(int itemId, int value) {
		DisplayUtil.writeShort(itemId, 57, (short) value);
	}

	public static void setLabel(int itemId, int state) {
		DisplayUtil.writeShort(itemId, 13, (short) state);
	}

	public static void updateItem(int itemId, int selectedIndex) {
		ItemMenu.selectedIndex = selectedIndex;
		DisplayUtil.handleMenuSelection(itemId, selectedIndex);
	}

	public static int getResult() {
		return ItemMenu.selectedIndex;
	}

	public static int menuHeight(int itemId) {
		return DisplayUtil.getExtentHeight(itemId);
	}

	public static boolean isUsable(int itemId) {
		return DisplayUtil.isAvailable(itemId);
	}

	/**
	 * 0 means failure, both from the slot allocator and here when init() cannot set up its labels.
	 */
	public static int allocateItemMenu(final int titleText) {
		final int menuId = DisplayUtil.allocSlotInRange(31, 59);
		if (menuId != 0 && init(menuId, titleText)) {
			return menuId;
		}
		return 0;
	}

	public static int menuWidth(int itemId) {
		return DisplayUtil.getExtentWidth(itemId);
	}

	/**
	 * Prepares a menu for showing: rebuilds the title, sizes the slot to the view and clears the
	 * result, so getResult() reports -1 until updateItem() runs.
	 */
	public static void finishItem(int itemId) {
		refresh(itemId);
		DisplayUtil.handleMenuAction(itemId);
		DisplayUtil.setSize(itemId, DisplayUtil.getScreenWidth(), DisplayUtil.getPanelWidth());
		ItemMenu.selectedIndex = -1;
		DisplayUtil.stopSound(DisplayUtil.menuSoundId);
		// Showing the pause menu disables the sound its release in resetItem() would play; that
		// release re-enables it silently.
		if (DisplayUtil.currentScreen() == Screens.PAUSE_MENU) {
			ItemMenu.soundOnRelease = false;
		}
	}

	public static void resetItem(int itemId) {
		DisplayUtil.dismissLinked(itemId);
		if (ItemMenu.soundOnRelease) {
			DisplayUtil.startSound(DisplayUtil.menuSoundId);
		} else {
			ItemMenu.soundOnRelease = true;
		}
	}

	/**
	 * Recomputes the box height with the same formula as drawMenuBox() so the title lands at the
	 * box's inner top-left margin; the box is drawn first because its fill covers that area.
	 */
	public static void drawMenu(int itemId, int x, int y) {
		drawMenuBox(itemId, DisplayUtil.getItemHeight(getTitleLabel(itemId)));
		final int titleLabel = getTitleLabel(itemId);
		final int count = DisplayUtil.getEntryCount(itemId);
		// With marginTop 4, title height 10, gap 3, lineSpacing 2, three entries of font height 12
		// and marginBottom 4, the box is 4+10+3+4+36+4 = 61 pixels tall.
		final int boxHeight = DisplayUtil.marginTop + DisplayUtil.getItemHeight(titleLabel) + DisplayUtil.gap + DisplayUtil.lineSpacing * (count - 1) + DisplayUtil.getHeight(ItemMenu.ITEM_FONT) * count + DisplayUtil.marginBottom;
		final int boxWidth = DisplayUtil.contentWidth;
		final int centerX = DisplayUtil.getViewX() + DisplayUtil.getScreenWidth() / 2;
		final int centerY = DisplayUtil.getActiveValue() + DisplayUtil.getPanelWidth() / 2;
		final int boxX = centerX - boxWidth / 2;
		final int boxY = centerY - boxHeight / 2;
		DisplayUtil.drawText(titleLabel, boxX + DisplayUtil.marginLeft, boxY + DisplayUtil.marginTop);
	}

	/**
	 * Builds the title in text 378 from the source at field 57, then sets it on the title label
	 * and wraps it to the content width less both side margins.
	 */
	public static void refresh(final int itemId) {
		final int titleLabel = DisplayUtil.readInt(itemId, 49);
		final short titleSource = DisplayUtil.readShort(itemId, 57);
		// Text 125 is used unless the timing index of experience 1 is 14, which selects 344; the
		// index plus one, e.g. 3 for index 2, is written into the chosen text.
		final int textId = (DisplayUtil.findTimingIndex(DisplayUtil.getExperience(1)) != 14) ? 125 : 344;
		DisplayUtil.replaceSubstringWithInt(textId, 400, 69, DisplayUtil.findTimingIndex(DisplayUtil.getExperience(1)) + 1);
		DisplayUtil.replaceSubstringWithString(titleSource, 378, 63, 375);
		DisplayUtil.setText(titleLabel, 378);
		DisplayUtil.wrapText(titleLabel, DisplayUtil.contentWidth - DisplayUtil.marginLeft * 2);
	}

	/**
	 * A label id of 0 from either allocation means failure and the menu is not usable; the title
	 * label uses the selected font.
	 */
	public static boolean init(final int itemId, final int titleText) {
		final int titleLabel = DisplayUtil.allocNamedLabel(titleText, ItemMenu.SELECTED_FONT);
		final int rowLabel = DisplayUtil.allocLabel(26, ItemMenu.ITEM_FONT);
		if (titleLabel == 0 || rowLabel == 0) {
			return false;
		}
		DisplayUtil.writeInt(itemId, 49, titleLabel);
		DisplayUtil.writeInt(itemId, 53, rowLabel);
		setContent(itemId, titleText);
		return DisplayUtil.resetSlot(itemId);
	}

	/**
	 * Draws through getGraphics(), so it only works during paint(); it returns the box's top edge.
	 */
	public static int drawMenuBox(final int itemId, final int titleHeight) {
		int border = 0;
		final int count = DisplayUtil.getEntryCount(itemId);
		final Graphics graphics = GameCanvasScreen.getInstance().getGraphics();
		final int boxHeight = DisplayUtil.marginTop + titleHeight + DisplayUtil.gap + DisplayUtil.lineSpacing * (count - 1) + DisplayUtil.getHeight(ItemMenu.ITEM_FONT) * count + DisplayUtil.marginBottom;
		final int boxWidth = DisplayUtil.contentWidth;
		final int centerX = DisplayUtil.getViewX() + DisplayUtil.getScreenWidth() / 2;
		final int centerY = DisplayUtil.getActiveValue() + DisplayUtil.getPanelWidth() / 2;
		final int boxX = centerX - boxWidth / 2;
		final int boxY = centerY - boxHeight / 2;
		graphics.setColor(0);
		graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
		graphics.setColor(0);
		// Runs once: a black outline at the box edge, leaving border at 1 for the white frame.
		for (; border < 1; ++border) {
			graphics.drawRect(boxX + border, boxY + border, boxWidth - border * 2, boxHeight - border * 2);
		}

		graphics.setColor(0xFFFFFF);
		// Two white outlines inset by 1 and 2 pixels: for a 100-wide box they start at boxX+1 and
		// boxX+2 with widths 98 and 96.
		for (int j = 0; j < 2; ++j) {
			graphics.drawRect(boxX + j + border, boxY + j + border, boxWidth - j * 2 - border * 2, boxHeight - j * 2 - border * 2);
		}
		DisplayUtil.setSize(itemId, DisplayUtil.getScreenWidth(), DisplayUtil.getPanelWidth());
		final int selected = DisplayUtil.getSelectedIndex(itemId);
		final int rowLabel = DisplayUtil.readInt(itemId, 53);
		final int lineHeight = DisplayUtil.getHeight(ItemMenu.ITEM_FONT);
		int rowY = boxY + DisplayUtil.marginTop + titleHeight + DisplayUtil.gap;
		// One row label serves every entry: its text and font (field 5) are reset each row before
		// it is measured and drawn.
		for (int l = 0; l < count; ++l) {
			DisplayUtil.setText(rowLabel, DisplayUtil.getEntryValue(itemId, l));
			if (l != selected) {
				DisplayUtil.writeInt(rowLabel, 5, ItemMenu.ITEM_FONT);
			} else {
				DisplayUtil.writeInt(rowLabel, 5, ItemMenu.SELECTED_FONT);
			}
			final int textX = centerX - DisplayUtil.getItemWidth(rowLabel) / 2;
			DisplayUtil.drawText(rowLabel, textX, rowY);
			// The arrows sit 6 pixels outside the text on each side, vertically centred on the
			// line height.
			if (l == selected) {
				final int leftArrowX = textX - 6 - DisplayUtil.getImageWidth(655367);
				final int arrowY = rowY + lineHeight / 2 - DisplayUtil.getImageHeight(655367) / 2;
				final int rightArrowX = textX + DisplayUtil.getItemWidth(rowLabel) + 6;
				DisplayUtil.drawImage(graphics, 655367, leftArrowX, arrowY, 0);
				DisplayUtil.drawImage(graphics, 655368, rightArrowX, arrowY, 0);
			}
			rowY += lineHeight + DisplayUtil.lineSpacing;
		}
		return boxY;
	}

	static {
		ITEM_FONT = DisplayUtil.getFont(1);
		SELECTED_FONT = DisplayUtil.getFont(0);
		ItemMenu.soundOnRelease = true;
	}
}
