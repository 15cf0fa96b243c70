package net.bralalor.suca;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

/**
 * Logs in to the university's portal with a student's credentials, then reads their timetable
 * page and turns each class in its table into a line of CSV.
 */
public class SotonCalendarFetcher {
	// The portal, unless the suca.server system property names another server
	private static final String DEFAULT_SERVER = "https://sussed.soton.ac.uk";

	// A table row, and a data cell within it
	private static final Pattern ROW = Pattern.compile("<tr[^>]*>(.*?)</tr>",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static final Pattern CELL = Pattern.compile("<td[^>]*>(.*?)</td>",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	// Credentials
	private String username;
	private String password;

	public SotonCalendarFetcher(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * Logs in, fetches the timetable page and converts it to CSV
	 * 
	 * @return One line per class: date, start, end, module, activity, location
	 * @throws LoginException
	 *             If the login is refused, the server can't be reached or a page isn't served
	 */
	public String fetchAndParseTimetable() throws LoginException {
		String server = System.getProperty("suca.server", DEFAULT_SERVER);

		try {
			// Log in with a form post; the session comes back as a cookie
			HttpURLConnection login = (HttpURLConnection) new URL(server + "/login")
					.openConnection();
			login.setRequestMethod("POST");
			login.setDoOutput(true);
			login.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			String form = "username=" + URLEncoder.encode(this.username, "UTF-8")
					+ "&password=" + URLEncoder.encode(this.password, "UTF-8");
			OutputStream out = login.getOutputStream();
			out.write(form.getBytes(StandardCharsets.UTF_8));
			out.close();

			String cookie = login.getHeaderField("Set-Cookie");
			if (login.getResponseCode() != HttpURLConnection.HTTP_OK || cookie == null)
				throw new LoginException("Login refused with status " + login.getResponseCode());

			// Fetch the timetable within that session
			HttpURLConnection timetable = (HttpURLConnection) new URL(server + "/timetable")
					.openConnection();
			timetable.setRequestProperty("Cookie", cookie.split(";", 2)[0]);
			if (timetable.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new LoginException("Timetable refused with status "
						+ timetable.getResponseCode());

			InputStream in = timetable.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			in.transferTo(page);
			in.close();

			// Each row of data cells becomes one CSV line; the header row has none
			List<String> lines = new ArrayList<String>();
			Matcher row = ROW.matcher(page.toString(StandardCharsets.UTF_8));
			while (row.find()) {
				Matcher cell = CELL.matcher(row.group(1));
				StringBuilder line = new StringBuilder();
				boolean any = false;
				while (cell.find()) {
					String field = cell.group(1).trim().replace("&lt;", "<")
							.replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
					if (field.contains(",") || field.contains("\""))
						field = "\"" + field.replace("\"", "\"\"") + "\"";
					line.append(any ? "," : "").append(field);
					any = true;
				}
				if (any)
					lines.add(line.toString());
			}
			return String.join("\n", lines);
		} catch (IOException e) {
			LoginException failure = new LoginException("Could not reach " + server);
			failure.initCause(e);
			throw failure;
		}
	}
}
