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
		return Engine.getMenuProperty(itemId, 49);
	}

	public static void placeItem(int nameHash, int subHash, int radioValue) {
		Engine.setMenuItem(nameHash, subHash, radioValue);
	}

	public static void setItemAt(int itemId, int itemIndex) {
		Engine.selectMenuItem(itemId, itemIndex);
	}

	public static void setItemValue(int itemId, int value) {
		Engine.setMenuShortProperty(itemId, 57, (short) value);
	}

	public static void setItemState(int itemId, int state) {
		Engine.setMenuState(itemId, state);
	}

	public static void setSelectedIndex(int itemId, int selectedIndex) {
		ItemMenu.selectedIndex = selectedIndex;
		Engine.setMenuIndex(itemId, selectedIndex);
	}

	public static int getSelectedIndex() {
		return ItemMenu.selectedIndex;
	}

	public static int getItemValue(int itemId) {
		return Engine.getMenuValue(itemId);
	}

	public static boolean isItemReady(int itemId) {
		return Engine.isMenuReady(itemId);
	}

	/**
	 * Returns 0 when the menu or its texts cannot be created or shown.
	 */
	public static int findItem(final int value) {
		final int menuId = Engine.createMenu(31, 59);
		if (menuId != 0 && tryAssign(menuId, value)) {
			return menuId;
		}
		return 0;
	}

	public static int getItemState(int itemId) {
		return Engine.getMenuState(itemId);
	}

	public static void closeItem(int itemId) {
		prepareItem(itemId);
		Engine.closeMenu(itemId);
		Engine.layoutMenu(itemId, Engine.getViewWidth(), Engine.getViewHeight());
		ItemMenu.selectedIndex = -1;
		Engine.stopSound(Engine.menuSoundId);
		// On the pause menu, closing disables the sound that the next openItem() would play; that
		// open re-enables it silently.
		if (Engine.getCurrentScreen() == Screens.PAUSE_MENU) {
			ItemMenu.enabled = false;
		}
	}

	public static void openItem(int itemId) {
		Engine.openMenu(itemId);
		if (ItemMenu.enabled) {
			Engine.playSound(Engine.menuSoundId);
		} else {
			ItemMenu.enabled = true;
		}
	}

	public static void layoutItem(int itemId, int offsetA, int offsetB) {
		drawItemMenu(itemId, Engine.getTextHeight(getItemKind(itemId)));
		final int itemKind = getItemKind(itemId);
		final int count = Engine.getMenuItemCount(itemId);
		// Box height is padding, title, gap, row lines and the gaps between rows; three rows give
		// two gaps.
		final int boxHeight = Engine.menuPaddingTop + Engine.getTextBlockHeight(itemKind) + Engine.menuTitleGap + Engine.menuLineSpacing * (count - 1) + Engine.getFontHeight(ItemMenu.ITEM_FONT) * count + Engine.menuPaddingBottom;
		final int boxWidth = Engine.menuBoxWidth;
		final int centerX = Engine.getViewX() + Engine.getViewWidth() / 2;
		final int centerY = Engine.getViewY() + Engine.getViewHeight() / 2;
		final int boxX = centerX - boxWidth / 2;
		final int boxY = centerY - boxHeight / 2;
		Engine.drawText(itemKind, boxX + Engine.menuPaddingSide, boxY + Engine.menuPaddingTop);
	}

	public static void prepareItem(final int itemId) {
		final int titleText = Engine.getMenuProperty(itemId, 49);
		final short value = Engine.getMenuShortProperty(itemId, 57);
		// Text choice depends on whether the profile type is 14; the type plus one is put into the
		// string.
		final int textId = (Engine.getProfileType(Engine.getProfileValue(1)) != 14) ? 125 : 344;
		Engine.buildString(textId, 400, 69, Engine.getProfileType(Engine.getProfileValue(1)) + 1);
		Engine.composeString(value, 378, 63, 375);
		Engine.setTextFromBuffer(titleText, 378);
		Engine.setTextWidth(titleText, Engine.menuBoxWidth - Engine.menuPaddingSide * 2);
	}

	public static boolean tryAssign(final int itemId, final int value) {
		final int labelId = Engine.createLabel(value, ItemMenu.SELECTED_FONT);
		final int listId = Engine.createTextArea(26, ItemMenu.ITEM_FONT);
		// Both texts are needed; on failure the menu properties are left untouched.
		if (labelId == 0 || listId == 0) {
			return false;
		}
		Engine.setMenuProperty(itemId, 49, labelId);
		Engine.setMenuProperty(itemId, 53, listId);
		setItemValue(itemId, value);
		return Engine.showMenu(itemId);
	}

	public static int drawItemMenu(final int itemId, final int titleHeight) {
		int border = 0;
		final int count = Engine.getMenuItemCount(itemId);
		final Graphics graphics = GameCanvasScreen.getInstance().getGraphics();
		final int boxHeight = Engine.menuPaddingTop + titleHeight + Engine.menuTitleGap + Engine.menuLineSpacing * (count - 1) + Engine.getFontHeight(ItemMenu.ITEM_FONT) * count + Engine.menuPaddingBottom;
		final int boxWidth = Engine.menuBoxWidth;
		final int centerX = Engine.getViewX() + Engine.getViewWidth() / 2;
		final int centerY = Engine.getViewY() + Engine.getViewHeight() / 2;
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
		Engine.layoutMenu(itemId, Engine.getViewWidth(), Engine.getViewHeight());
		final int selected = Engine.getSelectedItem(itemId);
		final int textId = Engine.getMenuProperty(itemId, 53);
		final int lineHeight = Engine.getFontHeight(ItemMenu.ITEM_FONT);
		int rowY = boxY + Engine.menuPaddingTop + titleHeight + Engine.menuTitleGap;
		for (int l = 0; l < count; ++l) {
			Engine.setTextString(textId, Engine.getMenuItemText(itemId, l));
			if (l != selected) {
				Engine.setTextFont(textId, ItemMenu.ITEM_FONT);
			} else {
				Engine.setTextFont(textId, ItemMenu.SELECTED_FONT);
			}
			final int textX = centerX - Engine.getTextWidth(textId) / 2;
			Engine.drawText(textId, textX, rowY);
			if (l == selected) {
				// Arrows sit 6 px off each side of the text and are centred vertically on the row.
				final int leftArrowX = textX - 6 - Engine.getSpriteWidth(655367);
				final int arrowY = rowY + lineHeight / 2 - Engine.getSpriteHeight(655367) / 2;
				final int rightArrowX = textX + Engine.getTextWidth(textId) + 6;
				Engine.drawSprite(graphics, 655367, leftArrowX, arrowY, 0);
				Engine.drawSprite(graphics, 655368, rightArrowX, arrowY, 0);
			}
			rowY += lineHeight + Engine.menuLineSpacing;
		}
		return boxY;
	}

	static {
		ITEM_FONT = Engine.getFont(1);
		SELECTED_FONT = Engine.getFont(0);
		ItemMenu.enabled = true;
	}
}
