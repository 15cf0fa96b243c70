/*
 * Checks that UniTermDates looks up term and semester dates by period and academic year. It also
 * checks that a returned calendar shares no state with the table, and that the years 2010 and 2020
 * or the periods 5 and -1 throw InvalidParameterException from both getStartOf and getEndOf.
 */
package net.bralalor.suca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.InvalidParameterException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class UniTermDatesTest {
	@Test
	public void lookupsGiveTheTableDates() {
		// GregorianCalendar months are zero-based, hence the Calendar month constants. equals
		// compares the instant and the calendar settings, so each lookup must match a calendar
		// made the same way.
		assertEquals(new GregorianCalendar(2011, Calendar.SEPTEMBER, 29),
				UniTermDates.getStartOf(UniTermDates.SEMESTER_1, UniTermDates.YEAR_BEGINING_2011));
		assertEquals(new GregorianCalendar(2020, Calendar.JANUARY, 25),
				UniTermDates.getEndOf(UniTermDates.SEMESTER_1, UniTermDates.YEAR_BEGINING_2019));
		assertEquals(new GregorianCalendar(2016, Calendar.JUNE, 11),
				UniTermDates.getEndOf(UniTermDates.SUMMER_TERM, UniTermDates.YEAR_BEGINING_2015));
		assertEquals(new GregorianCalendar(2014, Calendar.APRIL, 28),
				UniTermDates.getStartOf(UniTermDates.SUMMER_TERM, UniTermDates.YEAR_BEGINING_2013));

		// Changing a returned date leaves the table as it was
		UniTermDates.getStartOf(UniTermDates.SPRING_TERM, UniTermDates.YEAR_BEGINING_2012).add(
				Calendar.DAY_OF_MONTH, 3);
		assertEquals(new GregorianCalendar(2013, Calendar.JANUARY, 7),
				UniTermDates.getStartOf(UniTermDates.SPRING_TERM, UniTermDates.YEAR_BEGINING_2012));
	}

	@Test
	public void unknownYearOrPeriodThrowsInvalidParameterException() {
		int[][] lookups = { { UniTermDates.AUTUMN_TERM, 2010 }, { UniTermDates.AUTUMN_TERM, 2020 },
				{ 5, UniTermDates.YEAR_BEGINING_2011 }, { -1, UniTermDates.YEAR_BEGINING_2011 } };
		for (int[] lookup : lookups) {
			// Both lookups are tried for every pair because each method could check its bounds on
			// its own.
			for (boolean start : new boolean[] { true, false }) {
				try {
					if (start)
						UniTermDates.getStartOf(lookup[0], lookup[1]);
					else
						UniTermDates.getEndOf(lookup[0], lookup[1]);
					fail("No InvalidParameterException for " + lookup[0] + ", " + lookup[1]);
				} catch (InvalidParameterException e) {
					// Expected
				}
			}
		}
	}
}
