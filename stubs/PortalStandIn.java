/*
 * Stand-in for the university's login portal and timetable pages, which can't be reached from
 * here. It serves POST /login and GET /timetable on localhost for the accounts in
 * stubs/accounts.txt. Run it from the project's root: java stubs/PortalStandIn.java [port]
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PortalStandIn {
	// Password and timetable rows of each account, by user name
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, List<String[]>> timetables = new HashMap<String, List<String[]>>();

	// User name of each session handed out, by cookie value
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in portal on http://localhost:" + server.getAddress().getPort());
	}

	/**
	 * Loads stubs/accounts.txt and serves it on the given port of localhost (0 picks a free one)
	 */
	public static HttpServer start(int port) throws IOException {
		PortalStandIn portal = new PortalStandIn();
		String user = null;
		for (String line : Files.readAllLines(Paths.get("stubs", "accounts.txt"))) {
			if (line.startsWith("account ")) {
				String[] account = line.split(" ");
				user = account[1];
				portal.passwords.put(user, account[2]);
				portal.timetables.put(user, new ArrayList<String[]>());
			} else if (user != null && !line.isBlank() && !line.startsWith("#")) {
				portal.timetables.get(user).add(line.split("\\|"));
			}
		}

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/login", portal::login);
		server.createContext("/timetable", portal::timetable);
		server.start();
		return server;
	}

	private void login(HttpExchange exchange) throws IOException {
		// Form fields of the posted body
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] field = pair.split("=", 2);
			if (field.length == 2)
				form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
						URLDecoder.decode(field[1], StandardCharsets.UTF_8));
		}

		String user = form.get("username");
		String password = form.get("password");
		if (!"POST".equals(exchange.getRequestMethod()) || user == null || password == null
				|| password.isEmpty() || !password.equals(this.passwords.get(user))) {
			this.reply(exchange, 401, "Wrong user name or password");
			return;
		}

		String session = Long.toHexString(this.random.nextLong());
		this.sessions.put(session, user);
		exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
		this.reply(exchange, 200, "<html><body>Logged in</body></html>");
	}

	private void timetable(HttpExchange exchange) throws IOException {
		// The account of the session cookie, if any
		String user = null;
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null)
			for (String cookie : cookies.split(";"))
				if (cookie.trim().startsWith("session="))
					user = this.sessions.get(cookie.trim().substring("session=".length()));
		if (user == null) {
			this.reply(exchange, 401, "Not logged in");
			return;
		}

		StringBuilder page = new StringBuilder("<html><body><table>\n<tr><th>Date</th><th>Start</th>"
				+ "<th>End</th><th>Module</th><th>Activity</th><th>Location</th></tr>\n");
		for (String[] row : this.timetables.get(user)) {
			page.append("<tr>");
			for (String field : row)
				page.append("<td>").append(field.replace("&", "&amp;").replace("<", "&lt;")
						.replace(">", "&gt;").replace("\"", "&quot;")).append("</td>");
			page.append("</tr>\n");
		}
		this.reply(exchange, 200, page.append("</table></body></html>\n").toString());
	}

	private void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
