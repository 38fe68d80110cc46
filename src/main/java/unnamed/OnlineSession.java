package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.alvazo.project.GameMIDlet;

/**
 * Client of the game's online service: account login and registration and the top-10 ranking.
 * Each request runs on its own thread; login and registration show the wait screen, whose back
 * key stops them, and the ranking screen fills in when its rows arrive. The server address is the
 * application property Game-Server. Replies are lines of text: "OK" or "ERR",
 * a status line (kept in text 380, which the wait screen shows), then for the ranking one row per
 * line as rank, account name and score separated by tabs.
 */
public class OnlineSession implements Runnable {
	private static final int LOGIN = 1;
	private static final int REGISTER = 2;
	private static final int TOP = 11;
	private static final int AROUND = 12;

	/** True while the request sends the player's score, so the wait screen shows the multiplier. */
	public boolean showMultiplier;
	private int request;
	private String name;
	private String password;
	private HttpConnection connection;
	private Thread worker;

	public void login(String name, String password) {
		send(LOGIN, name, password);
	}

	public void register(String name, String password) {
		send(REGISTER, name, password);
	}

	/**
	 * Command 11 reads the top ten, command 12 sends the player's score and reads the ranking from
	 * the player's row on.
	 */
	public void fetchRanking(int command) {
		send(command, DisplayUtil.stringAt(375), DisplayUtil.stringAt(376));
	}

	/** The wait screen's back key: the reply of the running request is dropped. */
	public synchronized void stop() {
		worker = null;
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
		}
	}

	private synchronized void send(int request, String name, String password) {
		this.request = request;
		this.name = name;
		this.password = password;
		showMultiplier = request == AROUND;
		DisplayUtil.setBuilderText(380, "");
		if (request == LOGIN || request == REGISTER) {
			DisplayUtil.showScreen(GameConstants.WAIT_SCREEN);
		}
		worker = new Thread(this);
		worker.start();
	}

	public void run() {
		Thread self = Thread.currentThread();
		String reply;
		try {
			reply = get(path());
		} catch (Exception e) {
			reply = "ERR\n" + e.getMessage();
		}
		synchronized (this) {
			if (worker != self) {
				return;
			}
			worker = null;
			connection = null;
		}
		int end = reply.indexOf('\n');
		String status = end < 0 ? reply : reply.substring(0, end);
		String rest = end < 0 ? "" : reply.substring(end + 1);
		end = rest.indexOf('\n');
		DisplayUtil.setBuilderText(380, end < 0 ? rest : rest.substring(0, end));
		synchronized (GameCanvasScreen.getInstance()) {
			if (DisplayUtil.currentScreen() == GameConstants.WAIT_SCREEN) {
				DisplayUtil.refreshWaitStatus();
			}
		}
		if (!status.equals("OK")) {
			return;
		}
		if (request == LOGIN || request == REGISTER) {
			// The account is kept in texts 375 and 376 and saved with the profile.
			DisplayUtil.setBuilderText(375, name);
			DisplayUtil.setBuilderText(376, password);
			SpritePool.playerName = name;
			DisplayUtil.saveState();
			return;
		}
		readRows(end < 0 ? "" : rest.substring(end + 1));
	}

	private String path() {
		String account = "name=" + encode(name) + "&pass=" + encode(password);
		switch (request) {
		case LOGIN:
			return "/login?" + account;
		case REGISTER:
			return "/register?" + account;
		case TOP:
			return "/top";
		default:
			// The player's score is the sum of the five fighters' scores.
			int score = 0;
			for (int i = 0; i < 5; i++) {
				score += DisplayUtil.getExperience(i);
			}
			return "/rank?" + account + "&score=" + score;
		}
	}

	private void readRows(String rows) {
		SpritePool pool = GameCanvasScreen.getInstance().spritePool;
		String[] entries = SpritePool.entries;
		showMultiplier = false;
		SpritePool.playerName = DisplayUtil.stringAt(375);
		pool.playerRow = 0;
		for (int i = 0; i < entries.length; i++) {
			entries[i] = null;
		}
		int row = 0;
		int start = 0;
		while (start < rows.length() && row * 3 < entries.length) {
			int end = rows.indexOf('\n', start);
			if (end < 0) {
				end = rows.length();
			}
			String line = rows.substring(start, end);
			int tab = line.indexOf('\t');
			int tab2 = line.indexOf('\t', tab + 1);
			if (tab > 0 && tab2 > tab) {
				entries[row * 3] = line.substring(0, tab);
				entries[row * 3 + 1] = line.substring(tab + 1, tab2);
				entries[row * 3 + 2] = line.substring(tab2 + 1);
				if (entries[row * 3 + 1].equals(SpritePool.playerName)) {
					pool.playerRow = row + 1;
				}
				row++;
			}
			start = end + 1;
		}
	}

	private String get(String path) throws java.io.IOException {
		String base = GameMIDlet.getInstance().getProperty("Game-Server", "http://localhost:8765");
		HttpConnection http = (HttpConnection) Connector.open(base + path);
		synchronized (this) {
			connection = http;
		}
		InputStream in = null;
		try {
			in = http.openInputStream();
			StringBuffer text = new StringBuffer();
			byte[] buffer = new byte[256];
			int n;
			while ((n = in.read(buffer)) > 0) {
				text.append(new String(buffer, 0, n, "UTF-8"));
			}
			return text.toString();
		} finally {
			if (in != null) {
				in.close();
			}
			http.close();
		}
	}

	/** Percent-encodes all but letters and digits, as UTF-8. */
	private static String encode(String s) {
		StringBuffer out = new StringBuffer();
		try {
			byte[] bytes = s.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				int b = bytes[i] & 0xFF;
				if ((b >= '0' && b <= '9') || (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z')) {
					out.append((char) b);
				} else {
					out.append('%');
					out.append("0123456789ABCDEF".charAt(b >> 4));
					out.append("0123456789ABCDEF".charAt(b & 15));
				}
			}
		} catch (java.io.UnsupportedEncodingException e) {
		}
		return out.toString();
	}
}
