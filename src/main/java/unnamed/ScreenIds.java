package unnamed;

/**
 * Screen ids as DisplayUtil's intro and pause helpers name them.
 */
public class ScreenIds {
	/** The intro ends on the menu, as its confirm key does. */
	public static final int afterIntro = GameConstants.MENU_STATE;
	public static final int RESUMED = 65;
	public static final int STOPPED = 66;
	public static final int ACKNOWLEDGED = 67;
}
