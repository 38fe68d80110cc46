package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's online server, which is not rebuilt: it keeps accounts (name and
 * password) and each account's best score in memory, and serves the ranking sorted by score.
 * It speaks what the game's client (unnamed.OnlineSession) sends: GET /login, /register and
 * /rank with name and pass (and score), and /top. Each reply is "OK" or "ERR", a status line,
 * then ranking rows "rank TAB name TAB score". It runs beside the game on this machine, never
 * from it: java -cp target/classes standin.OnlineServer [port] (default 8765).
 */
public class OnlineServer implements HttpHandler {
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, Integer> scores = new HashMap<String, Integer>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new OnlineServer());
		server.start();
		System.out.println("online stand-in on http://localhost:" + port);
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String reply = answer(exchange.getRequestURI().getPath(), query);
		byte[] body = reply.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	synchronized String answer(String path, Map<String, String> query) {
		String name = query.get("name");
		String pass = query.get("pass");
		if (path.equals("/top")) {
			return "OK\ntop\n" + rows(0);
		}
		if (name == null || name.length() == 0 || pass == null || pass.length() == 0) {
			return "ERR\nname and password needed\n";
		}
		if (path.equals("/register")) {
			if (passwords.containsKey(name)) {
				return "ERR\nname taken\n";
			}
			passwords.put(name, pass);
			scores.put(name, Integer.valueOf(0));
			return "OK\nregistered " + name + "\n";
		}
		if (!pass.equals(passwords.get(name))) {
			return "ERR\nwrong name or password\n";
		}
		if (path.equals("/login")) {
			return "OK\nlogged in " + name + "\n";
		}
		if (path.equals("/rank")) {
			int score = 0;
			try {
				score = Integer.parseInt(query.get("score"));
			} catch (NumberFormatException e) {
			}
			if (score > scores.get(name).intValue()) {
				scores.put(name, Integer.valueOf(score));
			}
			List<String> order = sorted();
			int at = order.indexOf(name);
			// Ten rows from the player's row, moved up so that the list stays full.
			int first = Math.max(0, Math.min(at, order.size() - 10));
			return "OK\nrank " + (at + 1) + "\n" + rows(first);
		}
		return "ERR\nunknown request\n";
	}

	/** Account names, best score first; equal scores by name. */
	private List<String> sorted() {
		List<String> order = new ArrayList<String>(scores.keySet());
		Collections.sort(order, new Comparator<String>() {
			public int compare(String a, String b) {
				int byScore = scores.get(b).compareTo(scores.get(a));
				return byScore != 0 ? byScore : a.compareTo(b);
			}
		});
		return order;
	}

	private String rows(int first) {
		List<String> order = sorted();
		StringBuilder out = new StringBuilder();
		for (int i = first; i < order.size() && i < first + 10; i++) {
			String name = order.get(i);
			out.append(i + 1).append('\t').append(name).append('\t').append(scores.get(name)).append('\n');
		}
		return out.toString();
	}

	private static Map<String, String> parse(String raw) throws UnsupportedEncodingException {
		Map<String, String> query = new HashMap<String, String>();
		if (raw == null) {
			return query;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return query;
	}
}
