package unnamed;

/**
 * Screen ids as GameCanvasScreen and ItemMenu name them; each is the same id as the name given
 * beside it.
 */
public class Screens {
	/** The fight of a ladder match. */
	public static final int GAME = GameState.MATCH;
	public static final int PAUSE_MENU = GameState.PAUSED;
	/** The start screen: the intro animation, which leads to the title and then the menu. */
	public static final int INTRO_SCREEN = GameConstants.AFTER_CHOICE_SCREEN;
	/** First run, no choice saved yet: the choice menu. */
	public static final int FIRST_SETUP = GameConstants.GAME_CHOICE_MENU;
	/** After a cancelled load the game goes back to the menu. */
	public static final int AFTER_LOAD = GameConstants.MENU_STATE;
}
