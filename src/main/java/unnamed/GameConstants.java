package unnamed;

/**
 * Screen ids as DisplayUtil's menus, pages and play flow name them. Ids are small positive ints
 * in one space with GameState; 0 means no screen and -1, -2 are GameCanvasScreen's markers.
 * Names that stand for the same screen are defined as that screen's id.
 */
public class GameConstants {
	// The fight screens (GameState play states).
	public static final int LADDER_FIGHT = GameState.MATCH;
	/** Practice: no match end after the rounds. */
	public static final int TRAINING_FIGHT = GameState.TRAINING;
	/** No 60-second round limit, as the bonus fight shows no timer. */
	public static final int UNTIMED_FIGHT = GameState.BONUS;
	public static final int CHALLENGE_FIGHT = GameState.CHALLENGE;
	public static final int BONUS_FIGHT = GameState.BONUS;
	/** The tutorial fight, entered again for each lesson row. */
	public static final int TUTORIAL_FIGHT = GameState.DEMO;
	public static final int PAUSE_MENU = GameState.PAUSED;

	// Start flow: the intro leads to the menu, both when it ends and when a key skips it.
	public static final int AFTER_CHOICE_SCREEN = 14;
	public static final int GAME_CHOICE_MENU = 15;
	public static final int MENU_STATE = 16;

	// Menus.
	public static final int CHOICE_MENU = 17;
	public static final int OPTIONS_MENU = 18;
	public static final int GAME_OPTIONS_MENU = 19;
	public static final int SETTINGS_MENU = 20;
	public static final int EXTRAS_MENU = 21;
	public static final int PROMPT_MENU = 22;
	public static final int CATEGORY_MENU = 23;
	public static final int CATEGORY_MENU_ALT = 24;
	public static final int START_CONFIRM = 25;
	public static final int RESTART_CONFIRM = 26;
	public static final int RESET_CONFIRM = 27;
	public static final int LEAVE_CONFIRM = 28;
	public static final int LEAVE_TARGET = 29;

	// Move lists of fighters 0 to 4, and the five help pages.
	public static final int CATEGORY_0_VIEW = 30;
	public static final int CATEGORY_1_VIEW = 31;
	public static final int CATEGORY_2_VIEW = 32;
	public static final int CATEGORY_3_VIEW = 33;
	public static final int CATEGORY_4_VIEW = 34;
	public static final int CATEGORY_0_PAGE = 35;
	public static final int CATEGORY_1_PAGE = 36;
	public static final int CATEGORY_2_PAGE = 37;
	public static final int CATEGORY_3_PAGE = 38;
	public static final int CATEGORY_4_PAGE = 39;

	// Pages and targets of menu items.
	public static final int FIRST_LAUNCH_SCREEN = 40;
	public static final int SAVE_DONE_SCREEN = 41;
	public static final int CONFIRM_FALLBACK_SCREEN = 42;
	public static final int EXTRAS_FIRST_TARGET = 43;
	public static final int EXTRAS_SECOND_TARGET = 44;
	public static final int EXTRAS_UNLOCKED_TARGET = 45;
	public static final int EXTRAS_LOCKED_TARGET = 46;
	public static final int EXTRAS_LAST_TARGET = 47;
	public static final int PRIMARY_ON_TARGET = 48;
	public static final int PRIMARY_OFF_TARGET = 49;
	public static final int SECONDARY_ON_TARGET = 50;
	public static final int SECONDARY_OFF_TARGET = 51;
	public static final int SETTINGS_FIRST_TARGET = 52;
	public static final int SETTINGS_LAST_TARGET = 53;

	// Ladder and tutorial flow.
	public static final int SCREEN_RETRY = 54;
	public static final int SCREEN_END = 55;
	public static final int SCREEN_SELECT = 56;
	public static final int SCREEN_SELECT_ALT = 57;
	public static final int SCREEN_SUMMARY = 58;
	public static final int MAIN_SCREEN = 59;
	public static final int ALT_SCREEN = 60;
	public static final int SLOT_READY_SCREEN = 61;
	public static final int SLOT_DELAY_SCREEN = 62;
	public static final int FIRST_RESULT_STATE = 63;
	public static final int SECOND_RESULT_STATE = 64;

	/** Online requests: the spinner and the server's status line (text 380). */
	public static final int WAIT_SCREEN = 69;
	/** The fighter grid a new run starts with. */
	public static final int FIGHTER_SELECT = 70;
	/** The ranking from the player's own row on; showing it sends the player's score. */
	public static final int RANKING_SCREEN = 71;
	/** The fighter sheet: spend free points on the three stats (the ladder menus and results show it). */
	public static final int FIGHTER_SHEET = 72;
	/** The fighter cards: the player's pick, then the opponent's, start the challenge fight (CHALLENGE_FIGHT). */
	public static final int CARD_PICK = 73;
}
