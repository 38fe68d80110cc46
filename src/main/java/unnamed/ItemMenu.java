package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Centred modal menu with a title and a list of rows; the selected row uses another font and has
 * arrows on both sides.
 */
public class ItemMenu {
	private static final int ITEM_FONT;
	private static final int SELECTED_FONT;
	private static int selectedIndex;
	public static boolean enabled;

	/**
	 * Property 49 holds the title label, set by tryAssign().
	 */
	private static int getItemKind(int itemId) {
		return DisplayUtil.getMenuProperty(itemId, 49);
	}

	public static void placeItem(int nameHash, int subHash, int radioValue) {
		DisplayUtil.setMenuItem(nameHash, subHash, radioValue);
	}

	public static void setItemAt(int itemId, int itemIndex) {
		DisplayUtil.selectMenuItem(itemId, itemIndex);
	}

	public static void setItemValue(int itemId, int value) {
		DisplayUtil.setMenuShortProperty(itemId, 57, (short) value);
	}

	public static void setItemState(int itemId, int state) {
		DisplayUtil.setMenuState(itemId, state);
	}

	public static void setSelectedIndex(int itemId, int selectedIndex) {
		ItemMenu.selectedIndex = selectedIndex;
		DisplayUtil.setMenuIndex(itemId, selectedIndex);
	}

	public static int getSelectedIndex() {
		return ItemMenu.selectedIndex;
	}

	public static int getItemValue(int itemId) {
		return DisplayUtil.getMenuValue(itemId);
	}

	public static boolean isItemReady(int itemId) {
		return DisplayUtil.isMenuReady(itemId);
	}

	/**
	 * Returns 0 when the menu or its texts cannot be created or shown.
	 */
	public static int findItem(final int value) {
		final int menuId = DisplayUtil.createMenu(31, 59);
		if (menuId != 0 && tryAssign(menuId, value)) {
			return menuId;
		}
		return 0;
	}

	public static int getItemState(int itemId) {
		return DisplayUtil.getMenuState(itemId);
	}

	public static void closeItem(int itemId) {
		prepareItem(itemId);
		DisplayUtil.closeMenu(itemId);
		DisplayUtil.layoutMenu(itemId, DisplayUtil.getViewWidth(), DisplayUtil.getViewHeight());
		ItemMenu.selectedIndex = -1;
		DisplayUtil.stopSound(DisplayUtil.menuSoundId);
		// On the pause menu, closing disables the sound that the next openItem() would play; that
		// open re-enables it silently.
		if (DisplayUtil.getCurrentScreen() == Screens.PAUSE_MENU) {
			ItemMenu.enabled = false;
		}
	}

	public static void openItem(int itemId) {
		DisplayUtil.openMenu(itemId);
		if (ItemMenu.enabled) {
			DisplayUtil.startSound(DisplayUtil.menuSoundId);
		} else {
			ItemMenu.enabled = true;
		}
	}

	public static void layoutItem(int itemId, int offsetA, int offsetB) {
		drawItemMenu(itemId, DisplayUtil.getTextHeight(getItemKind(itemId)));
		final int itemKind = getItemKind(itemId);
		final int count = DisplayUtil.getMenuItemCount(itemId);
		// Box height is padding, title, gap, row lines and the gaps between rows; three rows give
		// two gaps.
		final int boxHeight = DisplayUtil.menuPaddingTop + DisplayUtil.getTextBlockHeight(itemKind) + DisplayUtil.menuTitleGap + DisplayUtil.menuLineSpacing * (count - 1) + DisplayUtil.getHeight(ItemMenu.ITEM_FONT) * count + DisplayUtil.menuPaddingBottom;
		final int boxWidth = DisplayUtil.menuBoxWidth;
		final int centerX = DisplayUtil.getViewX() + DisplayUtil.getViewWidth() / 2;
		final int centerY = DisplayUtil.getViewY() + DisplayUtil.getViewHeight() / 2;
		final int boxX = centerX - boxWidth / 2;
		final int boxY = centerY - boxHeight / 2;
		DisplayUtil.drawText(itemKind, boxX + DisplayUtil.menuPaddingSide, boxY + DisplayUtil.menuPaddingTop);
	}

	public static void prepareItem(final int itemId) {
		final int titleText = DisplayUtil.getMenuProperty(itemId, 49);
		final short value = DisplayUtil.getMenuShortProperty(itemId, 57);
		// Text choice depends on whether the profile type is 14; the type plus one is put into the
		// string.
		final int textId = (DisplayUtil.getProfileType(DisplayUtil.getProfileValue(1)) != 14) ? 125 : 344;
		DisplayUtil.buildString(textId, 400, 69, DisplayUtil.getProfileType(DisplayUtil.getProfileValue(1)) + 1);
		DisplayUtil.composeString(value, 378, 63, 375);
		DisplayUtil.setTextFromBuffer(titleText, 378);
		DisplayUtil.setTextWidth(titleText, DisplayUtil.menuBoxWidth - DisplayUtil.menuPaddingSide * 2);
	}

	public static boolean tryAssign(final int itemId, final int value) {
		final int labelId = DisplayUtil.createLabel(value, ItemMenu.SELECTED_FONT);
		final int listId = DisplayUtil.createTextArea(26, ItemMenu.ITEM_FONT);
		// Both texts are needed; on failure the menu properties are left untouched.
		if (labelId == 0 || listId == 0) {
			return false;
		}
		DisplayUtil.setMenuProperty(itemId, 49, labelId);
		DisplayUtil.setMenuProperty(itemId, 53, listId);
		setItemValue(itemId, value);
		return DisplayUtil.showMenu(itemId);
	}

	public static int drawItemMenu(final int itemId, final int titleHeight) {
		int border = 0;
		final int count = DisplayUtil.getMenuItemCount(itemId);
		final Graphics graphics = GameCanvasScreen.getInstance().getGraphics();
		final int boxHeight = DisplayUtil.menuPaddingTop + titleHeight + DisplayUtil.menuTitleGap + DisplayUtil.menuLineSpacing * (count - 1) + DisplayUtil.getHeight(ItemMenu.ITEM_FONT) * count + DisplayUtil.menuPaddingBottom;
		final int boxWidth = DisplayUtil.menuBoxWidth;
		final int centerX = DisplayUtil.getViewX() + DisplayUtil.getViewWidth() / 2;
		final int centerY = DisplayUtil.getViewY() + DisplayUtil.getViewHeight() / 2;
		final int boxX = centerX - boxWidth / 2;
		final int boxY = centerY - boxHeight / 2;
		graphics.setColor(0);
		graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
		graphics.setColor(0);
		// Draws one black border line; border ends as 1 and insets the two white frames that
		// follow.
		for (; border < 1; ++border) {
			graphics.drawRect(boxX + border, boxY + border, boxWidth - border * 2, boxHeight - border * 2);
		}

		graphics.setColor(0xFFFFFF);
		for (int j = 0; j < 2; ++j) {
			graphics.drawRect(boxX + j + border, boxY + j + border, boxWidth - j * 2 - border * 2, boxHeight - j * 2 - border * 2);
		}
		DisplayUtil.layoutMenu(itemId, DisplayUtil.getViewWidth(), DisplayUtil.getViewHeight());
		final int selected = DisplayUtil.getSelectedItem(itemId);
		final int textId = DisplayUtil.getMenuProperty(itemId, 53);
		final int lineHeight = DisplayUtil.getHeight(ItemMenu.ITEM_FONT);
		int rowY = boxY + DisplayUtil.menuPaddingTop + titleHeight + DisplayUtil.menuTitleGap;
		for (int l = 0; l < count; ++l) {
			DisplayUtil.setTextString(textId, DisplayUtil.getMenuItemText(itemId, l));
			if (l != selected) {
				DisplayUtil.setTextFont(textId, ItemMenu.ITEM_FONT);
			} else {
				DisplayUtil.setTextFont(textId, ItemMenu.SELECTED_FONT);
			}
			final int textX = centerX - DisplayUtil.getTextWidth(textId) / 2;
			DisplayUtil.drawText(textId, textX, rowY);
			if (l == selected) {
				// Arrows sit 6 px off each side of the text and are centred vertically on the row.
				final int leftArrowX = textX - 6 - DisplayUtil.getImageWidth(655367);
				final int arrowY = rowY + lineHeight / 2 - DisplayUtil.getImageHeight(655367) / 2;
				final int rightArrowX = textX + DisplayUtil.getTextWidth(textId) + 6;
				DisplayUtil.drawSprite(graphics, 655367, leftArrowX, arrowY, 0);
				DisplayUtil.drawSprite(graphics, 655368, rightArrowX, arrowY, 0);
			}
			rowY += lineHeight + DisplayUtil.menuLineSpacing;
		}
		return boxY;
	}

	static {
		ITEM_FONT = DisplayUtil.getFont(1);
		SELECTED_FONT = DisplayUtil.getFont(0);
		ItemMenu.enabled = true;
	}
}
