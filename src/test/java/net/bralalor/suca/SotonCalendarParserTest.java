/*
 * Builds ical4j Calendars through CalendarBuilder with a configured SotonCalendarParser and
 * compares their VEVENTs as strings. The tests cover merged and unmerged locations, each header
 * option, merged headers, the August start of academic years and line numbers in parse errors.
 * Expected header dates follow the UniTermDates table for the year beginning 2011.
 */
package net.bralalor.suca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;

import org.junit.Test;

public class SotonCalendarParserTest {
	/**
	 * The two COMP1202 Lab lines share start, end, module and activity but differ in location, and
	 * the COMP1201 line sits between them. When merging, both join the LinkedHashMap entry made by
	 * the first line, so the merged event comes first.
	 */
	private static final String CSV = "03/10/2011,11:00,13:00,COMP1202,Lab,\"Building 59, Zepler Lab\"\n"
			+ "03/10/2011,09:00,10:00,COMP1201,Lecture,Building 2 Room 1083\n"
			+ "03/10/2011,11:00,13:00,COMP1202,Lab,\"Building 59, Level 2 Lab\"\n";

	/**
	 * Builds the calendar as the applet's CreationThread does
	 */
	private static Calendar build(String csv, boolean mergeLocations, boolean terms,
			boolean semesters, boolean weeks, boolean mergeHeaders) throws Exception {
		SotonCalendarParser parser = new SotonCalendarParser();
		parser.setMergeDuplicateEventsWithSeperateLocations(mergeLocations);
		parser.setMergeHeaders(mergeHeaders);
		parser.setShowSemesters(semesters);
		parser.setShowSemesterWeeks(weeks);
		parser.setShowTerms(terms);
		return new CalendarBuilder(parser).build(new StringReader(csv));
	}

	/**
	 * Each event as "DTSTART DTEND SUMMARY @ LOCATION", in the calendar's order
	 */
	private static List<String> events(Calendar calendar) {
		List<String> events = new ArrayList<String>();
		for (Object o : calendar.getComponents(Component.VEVENT)) {
			Component event = (Component) o;
			// Header events carry no LOCATION, so they print without the " @ " part.
			String location = event.getProperty("LOCATION") == null ? "" : " @ "
					+ event.getProperty("LOCATION").getValue();
			events.add(event.getProperty("DTSTART").getValue() + " "
					+ event.getProperty("DTEND").getValue() + " "
					+ event.getProperty("SUMMARY").getValue() + location);
		}
		return events;
	}

	@Test
	public void downloadJobWritesClassesAndHeadersAsICalendar() throws Exception {
		// Locations are merged and every header is shown, but headers stay unmerged.
		String ical = build(CSV, true, true, true, true, false).toString();

		assertTrue(ical, ical.startsWith("BEGIN:VCALENDAR\r\n"));
		assertTrue(ical, ical.contains("PRODID:"));
		assertTrue(ical, ical.contains("VERSION:2.0\r\n"));
		// Merged locations are joined with ", ", and Strings.escape writes each comma as "\,".
		assertTrue(ical, ical.contains("BEGIN:VEVENT\r\nDTSTART:20111003T110000\r\n"
				+ "DTEND:20111003T130000\r\nSUMMARY:COMP1202 Lab\r\n"
				+ "LOCATION:Building 59\\, Zepler Lab\\, Building 59\\, Level 2 Lab\r\nEND:VEVENT"));
		// DTEND is the day after the last day, so Autumn Term 2011 ends on 17 December.
		assertTrue(ical, ical.contains("DTSTART;VALUE=DATE:20110929\r\nDTEND;VALUE=DATE:20111218\r\n"
				+ "SUMMARY:Autumn Term\r\n"));
		// Semester 1 runs from Thursday 29 September 2011 to 28 January 2012. Week 1 starts on
		// Monday 26 September, and 23 January is 17 Mondays later, which makes it Week 18.
		assertTrue(ical, ical.contains("SUMMARY:Week 18\r\n"));
	}

	@Test
	public void unmergedLocationsKeepOneEventPerLine() throws Exception {
		// Without merging, the line number in each key keeps all three lines apart and in input
		// order.
		assertEquals(Arrays.asList(
				"20111003T110000 20111003T130000 COMP1202 Lab @ Building 59, Zepler Lab",
				"20111003T090000 20111003T100000 COMP1201 Lecture @ Building 2 Room 1083",
				"20111003T110000 20111003T130000 COMP1202 Lab @ Building 59, Level 2 Lab"),
				events(build(CSV, false, false, false, false, false)));
	}

	@Test
	public void eachHeaderOptionAddsItsHeaders() throws Exception {
		String csv = "14/02/2012,10:00,11:00,COMP1004,Lecture,Room 1\n";
		// writeHeaders runs before the class loop, so the headers precede the class. A date in
		// February 2012 falls in the academic year beginning 2011.
		assertEquals(Arrays.asList("20110929 20111218 Autumn Term", "20120109 20120318 Spring Term",
				"20120416 20120617 Summer Term", "20120214T100000 20120214T110000 COMP1004 Lecture @ Room 1"),
				events(build(csv, true, true, false, false, false)));
		// subList(0, 2) leaves out the class event.
		assertEquals(Arrays.asList("20110929 20120129 Semester 1", "20120130 20120617 Semester 2"),
				events(build(csv, true, false, true, false, false)).subList(0, 2));

		// Weeks run Monday to Sunday, clipped to their semester, and count again from each semester
		List<String> weeks = events(build(csv, true, false, false, true, false));
		// There are 18 weeks in semester 1 and 20 in semester 2, from Monday 30 January to Monday
		// 11 June, plus the one class.
		assertEquals(18 + 20 + 1, weeks.size());
		// Week 1 is clipped to begin on 29 September and ends on Sunday 2 October, so DTEND is 3
		// October.
		assertEquals("20110929 20111003 Week 1", weeks.get(0));
		assertEquals("20111003 20111010 Week 2", weeks.get(1));
		assertEquals("20120123 20120129 Week 18", weeks.get(17));
		assertEquals("20120130 20120206 Week 1", weeks.get(18));
		assertEquals("20120611 20120617 Week 20", weeks.get(37));
	}

	@Test
	public void mergedHeadersJoinTheHeadersOfEachRunOfDays() throws Exception {
		String csv = "14/02/2012,10:00,11:00,COMP1004,Lecture,Room 1\n";
		// Each change in the set of covering headers starts a new run. For example, from 18
		// December to 8 January only Semester 1 covers the days, between the end of Autumn Term
		// and the start of Spring Term.
		assertEquals(Arrays.asList("20110929 20111218 Autumn Term, Semester 1",
				"20111218 20120109 Semester 1", "20120109 20120129 Spring Term, Semester 1",
				"20120129 20120130 Spring Term", "20120130 20120318 Spring Term, Semester 2",
				"20120318 20120416 Semester 2", "20120416 20120617 Summer Term, Semester 2"),
				events(build(csv, true, true, true, false, true)).subList(0, 7));

		// Days between terms that nothing else covers get no header
		assertEquals(4, events(build(csv, true, true, false, false, true)).size());

		List<String> all = events(build(csv, true, true, true, true, true));
		assertEquals("20110929 20111003 Autumn Term, Semester 1, Week 1", all.get(0));
		// Autumn Term ends on Saturday 17 December, so Week 12 is split and Sunday 18 December
		// forms a run of its own.
		assertTrue(all.toString(), all.contains("20111212 20111218 Autumn Term, Semester 1, Week 12"));
		assertTrue(all.toString(), all.contains("20111218 20111219 Semester 1, Week 12"));
	}

	@Test
	public void academicYearsBeginInAugustAndUnknownYearsGetNoHeaders() throws Exception {
		// 31 July 2020 lies in the year beginning 2019, the last that UniTermDates knows
		List<String> known = events(build("31/07/2020,09:00,10:00,COMP3001,Lecture,Room 1\n",
				true, true, false, false, false));
		// July is before month 8, so 31 July 2020 counts toward the year beginning 2019.
		assertEquals("20190926 20191215 Autumn Term", known.get(0));
		assertEquals(4, known.size());

		// 1 August 2020 begins the year 2020. UniTermDates throws for that year, so writeHeaders
		// returns and only the class is left.
		assertEquals(Arrays.asList("20200801T090000 20200801T100000 COMP3001 Lecture @ Room 1"),
				events(build("01/08/2020,09:00,10:00,COMP3001,Lecture,Room 1\n", true, true,
						true, true, true)));
		// 31 July 2011 belongs to the year beginning 2010, which is also unknown.
		assertEquals(1, events(build("31/07/2011,09:00,10:00,COMP3001,Lecture,Room 1\n", true,
				true, true, true, false)).size());
	}

	@Test
	public void malformedLinesThrowParserExceptionNamingTheLine() throws Exception {
		// The bad lines have five fields, a date that STRICT resolving rejects, and a time not in
		// HH:mm.
		String[] badLines = { "03/10/2011,09:00,10:00,COMP1201,Lecture",
				"31/02/2012,09:00,10:00,COMP1201,Lecture,Room 1",
				"03/10/2011,9am,10:00,COMP1201,Lecture,Room 1" };
		for (String badLine : badLines) {
			try {
				build(CSV + badLine + "\n", true, true, true, true, false);
				fail("No ParserException for " + badLine);
			} catch (ParserException e) {
				assertEquals(4, e.getLineNo());
				assertTrue(e.getMessage(), e.getMessage().contains("Line 4"));
			}
		}
	}
}
