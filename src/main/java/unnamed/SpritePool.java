package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The online top-10 ranking as the ranking screen draws it: entries holds name, title and score of
 * each row (the title is the account name, matched against playerName to mark the player's own
 * row), icons the row pictures (none is downloaded, so rows show the default picture) and
 * playerRow the player's row, counted from 1 (0 when the player is not listed).
 */
public class SpritePool {
	public static String[] entries = new String[30];
	public static String playerName = "";
	public Image[] icons;
	public int playerRow;

	public SpritePool(int rows) {
		icons = new Image[rows];
		entries = new String[rows * 3];
	}
}
