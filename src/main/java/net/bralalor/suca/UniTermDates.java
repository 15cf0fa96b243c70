/*
 * Holds fixed start and end dates of university terms and semesters for the academic years
 * beginning 2011 to 2019, looked up by a period constant and a year constant. Each date table has
 * nine entries indexed by the year minus 2011. The two public methods first check the year, then
 * pick a table by period and return a copy of that entry. Autumn term and semester 1 share their
 * start table, and summer term and semester 2 share their end table. Every invalid year or period
 * throws InvalidParameterException.
 */
package net.bralalor.suca;

import java.security.InvalidParameterException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public final class UniTermDates {
	// Defined terms
	public static final int AUTUMN_TERM = 0;
	public static final int SPRING_TERM = 1;
	public static final int SUMMER_TERM = 2;
	public static final int SEMESTER_1 = 3;
	public static final int SEMESTER_2 = 4;

	// The years that are known about
	public static final int YEAR_BEGINING_2011 = 2011;
	public static final int YEAR_BEGINING_2012 = 2012;
	public static final int YEAR_BEGINING_2013 = 2013;
	public static final int YEAR_BEGINING_2014 = 2014;
	public static final int YEAR_BEGINING_2015 = 2015;
	public static final int YEAR_BEGINING_2016 = 2016;
	public static final int YEAR_BEGINING_2017 = 2017;
	public static final int YEAR_BEGINING_2018 = 2018;
	public static final int YEAR_BEGINING_2019 = 2019;

	// Start dates of terms and semesters
	private static final GregorianCalendar[] startOfAutumnTermAndSemester1 = {
		new GregorianCalendar(2011, Calendar.SEPTEMBER, 29),
		new GregorianCalendar(2012, Calendar.SEPTEMBER, 27),
		new GregorianCalendar(2013, Calendar.SEPTEMBER, 26),
		new GregorianCalendar(2014, Calendar.SEPTEMBER, 25),
		new GregorianCalendar(2015, Calendar.SEPTEMBER, 24),
		new GregorianCalendar(2016, Calendar.SEPTEMBER, 29),
		new GregorianCalendar(2017, Calendar.SEPTEMBER, 28),
		new GregorianCalendar(2018, Calendar.SEPTEMBER, 27),
		new GregorianCalendar(2019, Calendar.SEPTEMBER, 26) };
	private static final GregorianCalendar[] endOfAutumnTerm = {
		new GregorianCalendar(2011, Calendar.DECEMBER, 17),
		new GregorianCalendar(2012, Calendar.DECEMBER, 15),
		new GregorianCalendar(2013, Calendar.DECEMBER, 14),
		new GregorianCalendar(2014, Calendar.DECEMBER, 13),
		new GregorianCalendar(2015, Calendar.DECEMBER, 12),
		new GregorianCalendar(2016, Calendar.DECEMBER, 17),
		new GregorianCalendar(2017, Calendar.DECEMBER, 16),
		new GregorianCalendar(2018, Calendar.DECEMBER, 15),
		new GregorianCalendar(2019, Calendar.DECEMBER, 14) };
	private static final GregorianCalendar[] startOfSpringTerm = {
		new GregorianCalendar(2012, Calendar.JANUARY, 9),
		new GregorianCalendar(2013, Calendar.JANUARY, 7),
		new GregorianCalendar(2014, Calendar.JANUARY, 6),
		new GregorianCalendar(2015, Calendar.JANUARY, 5),
		new GregorianCalendar(2016, Calendar.JANUARY, 4),
		new GregorianCalendar(2017, Calendar.JANUARY, 9),
		new GregorianCalendar(2018, Calendar.JANUARY, 8),
		new GregorianCalendar(2019, Calendar.JANUARY, 7),
		new GregorianCalendar(2020, Calendar.JANUARY, 6) };
	private static final GregorianCalendar[] endOfSemester1 = {
		new GregorianCalendar(2012, Calendar.JANUARY, 28),
		new GregorianCalendar(2013, Calendar.JANUARY, 26),
		new GregorianCalendar(2014, Calendar.JANUARY, 25),
		new GregorianCalendar(2015, Calendar.JANUARY, 24),
		new GregorianCalendar(2016, Calendar.JANUARY, 23),
		new GregorianCalendar(2017, Calendar.JANUARY, 28),
		new GregorianCalendar(2018, Calendar.JANUARY, 27),
		new GregorianCalendar(2019, Calendar.JANUARY, 26),
		new GregorianCalendar(2020, Calendar.JANUARY, 25) };
	private static final GregorianCalendar[] startOfSemester2 = {
		new GregorianCalendar(2012, Calendar.JANUARY, 30),
		new GregorianCalendar(2013, Calendar.JANUARY, 28),
		new GregorianCalendar(2014, Calendar.JANUARY, 27),
		new GregorianCalendar(2015, Calendar.JANUARY, 26),
		new GregorianCalendar(2016, Calendar.JANUARY, 25),
		new GregorianCalendar(2017, Calendar.JANUARY, 30),
		new GregorianCalendar(2018, Calendar.JANUARY, 29),
		new GregorianCalendar(2019, Calendar.JANUARY, 28),
		new GregorianCalendar(2020, Calendar.JANUARY, 27) };
	private static final GregorianCalendar[] endOfSpringTerm = {
		new GregorianCalendar(2012, Calendar.MARCH, 17),
		new GregorianCalendar(2013, Calendar.MARCH, 16),
		new GregorianCalendar(2014, Calendar.MARCH, 29),
		new GregorianCalendar(2015, Calendar.MARCH, 21),
		new GregorianCalendar(2016, Calendar.MARCH, 19),
		new GregorianCalendar(2017, Calendar.MARCH, 25),
		new GregorianCalendar(2018, Calendar.MARCH, 17),
		new GregorianCalendar(2019, Calendar.MARCH, 30),
		new GregorianCalendar(2020, Calendar.MARCH, 21) };
	private static final GregorianCalendar[] startOfSummerTerm = {
		new GregorianCalendar(2012, Calendar.APRIL, 16),
		new GregorianCalendar(2013, Calendar.APRIL, 15),
		new GregorianCalendar(2014, Calendar.APRIL, 28),
		new GregorianCalendar(2015, Calendar.APRIL, 20),
		new GregorianCalendar(2016, Calendar.APRIL, 18),
		new GregorianCalendar(2017, Calendar.APRIL, 24),
		new GregorianCalendar(2018, Calendar.APRIL, 16),
		new GregorianCalendar(2019, Calendar.APRIL, 29),
		new GregorianCalendar(2020, Calendar.APRIL, 20) };
	/**
	 * One table serves as both the end of summer term and the end of semester 2, so changing it
	 * changes both.
	 */
	private static final GregorianCalendar[] endOfSummerTermAndSemester2 = {
		new GregorianCalendar(2012, Calendar.JUNE, 16),
		new GregorianCalendar(2013, Calendar.JUNE, 15),
		new GregorianCalendar(2014, Calendar.JUNE, 14),
		new GregorianCalendar(2015, Calendar.JUNE, 13),
		new GregorianCalendar(2016, Calendar.JUNE, 11),
		new GregorianCalendar(2017, Calendar.JUNE, 17),
		new GregorianCalendar(2018, Calendar.JUNE, 16),
		new GregorianCalendar(2019, Calendar.JUNE, 15),
		new GregorianCalendar(2020, Calendar.JUNE, 13) };

	/**
	 * This returns the first day of a term or semester
	 * 
	 * @param periodConst
	 *            One of the term or semester constants
	 * @param yearBeginningConst
	 *            One of the YEAR_BEGINING constants
	 * @return A GregorianCalendar of the first day of the requested period
	 * @throws InvalidParameterException
	 *             If the constants used are invalid
	 */
	public static GregorianCalendar getStartOf(int periodConst,
			int yearBeginningConst) {
		// The year is checked before the period, so 2010 or 2020 throws even when paired with a
		// valid period.
		if (yearBeginningConst < YEAR_BEGINING_2011
				|| yearBeginningConst > YEAR_BEGINING_2019)
			throw new InvalidParameterException();

		if (periodConst == AUTUMN_TERM) {
			// Cloning returns a copy, so a caller that calls add or set on the result does not
			// change the shared table entry that later calls return.
			return (GregorianCalendar) startOfAutumnTermAndSemester1[yearBeginningConst
					- YEAR_BEGINING_2011].clone();
		} else if (periodConst == SPRING_TERM) {
			return (GregorianCalendar) startOfSpringTerm[yearBeginningConst
					- YEAR_BEGINING_2011].clone();
		} else if (periodConst == SUMMER_TERM) {
			return (GregorianCalendar) startOfSummerTerm[yearBeginningConst
					- YEAR_BEGINING_2011].clone();
		} else if (periodConst == SEMESTER_1) {
			// Uses the same table as AUTUMN_TERM, so both periods return equal start dates for any
			// year.
			return (GregorianCalendar) startOfAutumnTermAndSemester1[yearBeginningConst
					- YEAR_BEGINING_2011].clone();
		} else if (periodConst == SEMESTER_2) {
			// For example, getStartOf(SEMESTER_2, 2015) reads index 2015 − 2011 = 4 and returns 25
			// January 2016.
			return (GregorianCalendar) startOfSemester2[yearBeginningConst
					- YEAR_BEGINING_2011].clone();
		} else
			throw new InvalidParameterException();
	}

	/**
	 * This returns the last day of a term or semester
	 * 
	 * @param periodConst
	 *            One of the term or semester constants
	 * @param yearBeginningConst
	 *            One of the YEAR_BEGINING constants
	 * @return A GregorianCalendar of the last day of the requested period
	 * @throws InvalidParameterException
	 *             If the constants used are invalid
	 */
	public static GregorianCalendar getEndOf(int periodConst,
			int yearBeginningConst) {
		if (yearBeginningConst < YEAR_BEGINING_2011
				|| yearBeginningConst > YEAR_BEGINING_2019)
			throw new InvalidParameterException();

		if (periodConst == AUTUMN_TERM) {
			// For example, getEndOf(AUTUMN_TERM, 2019) reads index 8 and returns 14 December 2019.
			return (GregorianCalendar) endOfAutumnTerm[yearBeginningConst
					- YEAR_BEGINING_2011].clone();
		} else if (periodConst == SPRING_TERM) {
			return (GregorianCalendar) endOfSpringTerm[yearBeginningConst
					- YEAR_BEGINING_2011].clone();
		} else if (periodConst == SUMMER_TERM) {
			return (GregorianCalendar) endOfSummerTermAndSemester2[yearBeginningConst
					- YEAR_BEGINING_2011].clone();
		} else if (periodConst == SEMESTER_1) {
			// For example, getEndOf(SEMESTER_1, 2014) reads index 3 and returns 24 January 2015,
			// two days before semester 2 starts on 26 January 2015.
			return (GregorianCalendar) endOfSemester1[yearBeginningConst
					- YEAR_BEGINING_2011].clone();
		} else if (periodConst == SEMESTER_2) {
			// Reads the same table as SUMMER_TERM, so the two periods end on the same day each
			// year, such as 13 June 2015 for the year beginning 2014.
			return (GregorianCalendar) endOfSummerTermAndSemester2[yearBeginningConst
					- YEAR_BEGINING_2011].clone();
		} else
			throw new InvalidParameterException();
	}
}
