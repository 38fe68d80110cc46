package unnamed;

/**
 * Game states as GameScreen names them. States and screens share one id space: a state is the
 * screen id on top of the history (currentScreen), so the five play states are the screens that hold
 * the fight item, and PAUSED is the pause menu pushed over them.
 */
public class GameState {
	public static final int MATCH = 1;
	public static final int TRAINING = 2;
	public static final int CHALLENGE = 3;
	public static final int DEMO = 4;
	public static final int BONUS = 5;
	public static final int LOADING = 6;
	public static final int PAUSED = 7;
	public static final int RESULTS = 8;
	// DIALOG to ENDING must stay consecutive: isBusyState tests the range BUSY_FIRST..BUSY_LAST.
	public static final int DIALOG = 9;
	public static final int BLANK = 10;
	public static final int LEVEL_INTRO = 11;
	public static final int ENDING = 12;
	public static final int BUSY_FIRST = DIALOG;
	public static final int BUSY_LAST = ENDING;
	public static final int OPTIONS = 13;
}
