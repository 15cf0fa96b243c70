package net.bralalor.suca;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.text.ParseException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.fortuna.ical4j.data.CalendarParser;
import net.fortuna.ical4j.data.ContentHandler;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.util.Strings;

/**
 * Reads the CSV timetable that SotonCalendarFetcher gives (date, start, end, module, activity,
 * location on each line) as an iCalendar: one event per class, plus all-day header events for the
 * terms, semesters and semester weeks of each academic year that has a class.
 */
public class SotonCalendarParser implements CalendarParser {
	// Formats of the CSV fields and of the iCalendar values
	private static final DateTimeFormatter CSV_DATE = DateTimeFormatter.ofPattern("dd/MM/uuuu")
			.withResolverStyle(ResolverStyle.STRICT);
	private static final DateTimeFormatter CSV_TIME = DateTimeFormatter.ofPattern("HH:mm")
			.withResolverStyle(ResolverStyle.STRICT);
	private static final DateTimeFormatter ICAL_DATE_TIME = DateTimeFormatter
			.ofPattern("uuuuMMdd'T'HHmmss");

	// Names of the terms and semesters, in the order of their UniTermDates constants
	private static final String[] PERIOD_NAMES = { "Autumn Term", "Spring Term", "Summer Term",
			"Semester 1", "Semester 2" };

	// Options
	private boolean mergeDuplicateEventsWithSeperateLocations;
	private boolean mergeHeaders;
	private boolean showSemesters;
	private boolean showSemesterWeeks;
	private boolean showTerms;

	public void setMergeDuplicateEventsWithSeperateLocations(
			boolean mergeDuplicateEventsWithSeperateLocations) {
		this.mergeDuplicateEventsWithSeperateLocations = mergeDuplicateEventsWithSeperateLocations;
	}

	public void setMergeHeaders(boolean mergeHeaders) {
		this.mergeHeaders = mergeHeaders;
	}

	public void setShowSemesters(boolean showSemesters) {
		this.showSemesters = showSemesters;
	}

	public void setShowSemesterWeeks(boolean showSemesterWeeks) {
		this.showSemesterWeeks = showSemesterWeeks;
	}

	public void setShowTerms(boolean showTerms) {
		this.showTerms = showTerms;
	}

	public void parse(InputStream in, ContentHandler handler) throws IOException,
			ParserException {
		this.parse(new InputStreamReader(in, StandardCharsets.UTF_8), handler);
	}

	public void parse(Reader in, ContentHandler handler) throws IOException, ParserException {
		// The locations read for each class
		Map<List<String>, List<String>> classes = new LinkedHashMap<List<String>, List<String>>();
		// Academic years that have a class, by the year they begin
		TreeSet<Integer> years = new TreeSet<Integer>();

		BufferedReader reader = new BufferedReader(in);
		String line;
		int lineNo = 0;
		while ((line = reader.readLine()) != null) {
			lineNo++;
			if (line.isBlank())
				continue;

			List<String> fields = splitFields(line);
			if (fields.size() != 6)
				throw new ParserException("Line " + lineNo + " has " + fields.size()
						+ " fields instead of 6: " + line, lineNo);
			LocalDate date;
			List<String> key = new ArrayList<String>();
			try {
				date = LocalDate.parse(fields.get(0), CSV_DATE);
				key.add(date.atTime(LocalTime.parse(fields.get(1), CSV_TIME)).format(ICAL_DATE_TIME));
				key.add(date.atTime(LocalTime.parse(fields.get(2), CSV_TIME)).format(ICAL_DATE_TIME));
			} catch (DateTimeParseException e) {
				throw new ParserException("Line " + lineNo + " has no readable date or time: "
						+ line, lineNo, e);
			}
			// An academic year begins in August
			years.add(date.getMonthValue() >= 8 ? date.getYear() : date.getYear() - 1);

			// Classes are keyed by start, end, module and activity; without merging, the line
			// number keeps every line a class of its own
			key.addAll(fields.subList(3, 5));
			if (!this.mergeDuplicateEventsWithSeperateLocations)
				key.add(String.valueOf(lineNo));
			classes.computeIfAbsent(key, k -> new ArrayList<String>()).add(fields.get(5));
		}

		try {
			handler.startCalendar();
			property(handler, "PRODID", "-//bralalor//Soton University Calendar Applet//EN");
			property(handler, "VERSION", "2.0");

			for (int year : years)
				this.writeHeaders(handler, year);

			for (Map.Entry<List<String>, List<String>> entry : classes.entrySet()) {
				List<String> key = entry.getKey();
				handler.startComponent("VEVENT");
				property(handler, "DTSTART", key.get(0));
				property(handler, "DTEND", key.get(1));
				property(handler, "SUMMARY", Strings.escape(key.get(2) + " " + key.get(3)));
				property(handler, "LOCATION", Strings.escape(String.join(", ", entry.getValue())));
				handler.endComponent("VEVENT");
			}
			handler.endCalendar();
		} catch (URISyntaxException | ParseException e) {
			throw new ParserException(e.getMessage(), lineNo, e);
		}
	}

	/**
	 * Writes the chosen term, semester and week headers of one academic year as all-day events
	 * 
	 * @param year
	 *            The year the academic year begins; one UniTermDates does not know gets none
	 */
	private void writeHeaders(ContentHandler handler, int year) throws URISyntaxException,
			ParseException, IOException {
		// Name, first day and last day of each shown header, in the order terms, semesters, weeks
		List<String> names = new ArrayList<String>();
		List<LocalDate[]> spans = new ArrayList<LocalDate[]>();
		try {
			for (int period = UniTermDates.AUTUMN_TERM; period <= UniTermDates.SEMESTER_2; period++) {
				boolean semester = period >= UniTermDates.SEMESTER_1;
				if (semester ? this.showSemesters : this.showTerms) {
					names.add(PERIOD_NAMES[period]);
					spans.add(new LocalDate[] { toLocalDate(UniTermDates.getStartOf(period, year)),
							toLocalDate(UniTermDates.getEndOf(period, year)) });
				}
			}
			for (int period = UniTermDates.SEMESTER_1; this.showSemesterWeeks
					&& period <= UniTermDates.SEMESTER_2; period++) {
				LocalDate first = toLocalDate(UniTermDates.getStartOf(period, year));
				LocalDate last = toLocalDate(UniTermDates.getEndOf(period, year));
				// Weeks run Monday to Sunday, clipped to the semester
				LocalDate monday = first.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
				for (int week = 1; !monday.isAfter(last); week++, monday = monday.plusWeeks(1)) {
					names.add("Week " + week);
					LocalDate sunday = monday.plusDays(6);
					spans.add(new LocalDate[] { monday.isBefore(first) ? first : monday,
							sunday.isAfter(last) ? last : sunday });
				}
			}
		} catch (InvalidParameterException e) {
			return;
		}

		if (names.isEmpty())
			return;
		if (!this.mergeHeaders) {
			for (int i = 0; i < names.size(); i++)
				allDayEvent(handler, names.get(i), spans.get(i)[0], spans.get(i)[1]);
			return;
		}

		// Each run of days covered by the same headers becomes one event
		LocalDate first = spans.stream().map(span -> span[0]).min(LocalDate::compareTo).get();
		LocalDate last = spans.stream().map(span -> span[1]).max(LocalDate::compareTo).get();
		LocalDate runStart = first;
		String runSummary = "";
		for (LocalDate day = first; !day.isAfter(last.plusDays(1)); day = day.plusDays(1)) {
			// The day after the last closes the final run
			List<String> covering = new ArrayList<String>();
			for (int i = 0; i < names.size(); i++)
				if (!day.isBefore(spans.get(i)[0]) && !day.isAfter(spans.get(i)[1]))
					covering.add(names.get(i));
			String summary = String.join(", ", covering);
			if (!summary.equals(runSummary)) {
				if (!runSummary.isEmpty())
					allDayEvent(handler, runSummary, runStart, day.minusDays(1));
				runStart = day;
				runSummary = summary;
			}
		}
	}

	/**
	 * Writes an all-day event from its first day to its last
	 */
	private static void allDayEvent(ContentHandler handler, String summary, LocalDate first,
			LocalDate last) throws URISyntaxException, ParseException, IOException {
		handler.startComponent("VEVENT");
		handler.startProperty("DTSTART");
		handler.parameter("VALUE", "DATE");
		handler.propertyValue(first.format(DateTimeFormatter.BASIC_ISO_DATE));
		handler.endProperty("DTSTART");
		// The end of an all-day event is the day after its last
		handler.startProperty("DTEND");
		handler.parameter("VALUE", "DATE");
		handler.propertyValue(last.plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE));
		handler.endProperty("DTEND");
		property(handler, "SUMMARY", Strings.escape(summary));
		handler.endComponent("VEVENT");
	}

	private static void property(ContentHandler handler, String name, String value)
			throws URISyntaxException, ParseException, IOException {
		handler.startProperty(name);
		handler.propertyValue(value);
		handler.endProperty(name);
	}

	private static LocalDate toLocalDate(GregorianCalendar calendar) {
		return calendar.toZonedDateTime().toLocalDate();
	}

	/**
	 * Splits a CSV line into its fields, reading quoted fields as in RFC 4180
	 */
	private static List<String> splitFields(String line) {
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted && c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
				field.append('"');
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString());
		return fields;
	}
}
