/*
 * Runs SotonCalendarFetcher against a local HTTP server from PortalStandIn, reached through the
 * suca.server system property that fetchAndParseTimetable reads on each call. One test checks the
 * CSV built from the served timetable table. The other checks that refused logins and an
 * unreachable server both surface as LoginException.
 */
package net.bralalor.suca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.security.auth.login.LoginException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.PortalStandIn;

public class SotonCalendarFetcherTest {
	private static HttpServer server;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Port 0 lets the system pick a free port, which is then read back from the server's
		// address.
		server = PortalStandIn.start(0);
		System.setProperty("suca.server", "http://localhost:" + server.getAddress().getPort());
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop(0);
		// Clearing the property sends later fetchers in the same JVM back to the default portal.
		System.clearProperty("suca.server");
	}

	@Test
	public void fetchGivesTheTimetableAsCsv() throws Exception {
		// The expected lines are the rows listed for this account in stubs/accounts.txt, which
		// PortalStandIn.start reads. Entities escaped by the page are decoded back, and fields
		// holding commas or quotes are quoted with doubled quotes. The header row has only th
		// cells, so it gives no line.
		assertEquals("03/10/2011,09:00,10:00,COMP1201,Lecture,Building 2 Room 1083\n"
				+ "03/10/2011,11:00,13:00,COMP1202,Lab,\"Building 59, Zepler Lab\"\n"
				+ "03/10/2011,11:00,13:00,COMP1202,Lab,\"Building 59, Level 2 Lab\"\n"
				+ "05/10/2011,14:00,15:00,COMP1205,Tutorial,Building 32 Room 3077\n"
				+ "14/02/2012,10:00,11:00,COMP1004,Lecture,\"Building 35 \"\"Nightingale\"\" Room 1001\"\n"
				+ "25/04/2012,16:00,17:00,COMP1004,Q&A Session,Building 2 Room 1083",
				new SotonCalendarFetcher("ab1g11", "letmein").fetchAndParseTimetable());
	}

	@Test
	public void refusedOrUnreachableLoginThrowsLoginException() throws Exception {
		// PortalStandIn's login answers 401 to each pair: a wrong password, a user name that
		// matches no account, and an empty password.
		String[][] logins = { { "ab1g11", "wrong" }, { "", "letmein" }, { "ab1g11", "" } };
		for (String[] login : logins)
			assertLoginFails(login[0], login[1]);

		// Nothing listens on the port of a stopped server
		HttpServer stopped = PortalStandIn.start(0);
		System.setProperty("suca.server", "http://localhost:" + stopped.getAddress().getPort());
		stopped.stop(0);
		try {
			assertLoginFails("ab1g11", "letmein");
		} finally {
			// Restoring the property in finally keeps later tests aimed at the running server even
			// when the assertion fails.
			System.setProperty("suca.server", "http://localhost:" + server.getAddress().getPort());
		}
	}

	/**
	 * Passes only when a LoginException is thrown; a normal return reaches fail.
	 */
	private static void assertLoginFails(String username, String password) {
		try {
			new SotonCalendarFetcher(username, password).fetchAndParseTimetable();
			fail("Login as '" + username + "' with '" + password + "' was accepted");
		} catch (LoginException e) {
			// Expected
		}
	}
}
