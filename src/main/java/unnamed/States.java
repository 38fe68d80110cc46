package unnamed;

/**
 * Screen ids as DisplayUtil's dialog overlay names them.
 */
public class States {
	public static final int DIALOG = GameState.DIALOG;
	public static final int CONFIRM = 68;
}
