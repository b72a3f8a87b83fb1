package agi.foundation.time;

import javax.annotation.Nonnull;

/**
 * A date and time in the proleptic Gregorian calendar. It carries no time standard of its own:
 * {@link #GregorianDate(JulianDate)} and {@link #toJulianDate()} read it as UTC. Immutable.
 */
public final class GregorianDate {
	private static final int[] DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

	private final int m_year;
	private final int m_month;
	private final int m_day;
	private final int m_hour;
	private final int m_minute;
	private final double m_second;

	/**
	 * Initializes a calendar date and time.
	 * @param year The year.
	 * @param month The month, 1 to 12.
	 * @param day The day of the month, from 1.
	 * @param hour The hour, 0 to 23.
	 * @param minute The minute, 0 to 59.
	 * @param second The second, from 0 to below 61 (60 only within a leap second).
	 */
	public GregorianDate(int year, int month, int day, int hour, int minute, double second) {
		m_year = year;
		m_month = month;
		m_day = day;
		m_hour = hour;
		m_minute = minute;
		m_second = second;
	}

	/**
	 * Initializes the calendar date of a Julian date, expressed in UTC.
	 * @param date The date.
	 */
	public GregorianDate(@Nonnull JulianDate date) {
		this(date.toTimeStandard(TimeStandard.getCoordinatedUniversalTime()).getDay(),
				date.toTimeStandard(TimeStandard.getCoordinatedUniversalTime()).getSecondsOfDay());
	}

	GregorianDate(int julianDay, double secondsOfDay) {
		// Julian days begin at noon: move to a civil day that begins at midnight.
		double seconds = secondsOfDay + 43200.0;
		int civilDay = julianDay;
		if (seconds >= JulianDate.SECONDS_PER_DAY) {
			seconds -= JulianDate.SECONDS_PER_DAY;
			civilDay++;
		}
		// Civil date from the day count (days-from-civil inverse, valid for every day number).
		long z = (long) civilDay - 2440588L + 719468L;
		long era = Math.floorDiv(z, 146097L);
		long dayOfEra = z - era * 146097L;
		long yearOfEra = (dayOfEra - dayOfEra / 1460 + dayOfEra / 36524 - dayOfEra / 146096) / 365;
		long dayOfYear = dayOfEra - (365 * yearOfEra + yearOfEra / 4 - yearOfEra / 100);
		long mp = (5 * dayOfYear + 2) / 153;
		m_day = (int) (dayOfYear - (153 * mp + 2) / 5 + 1);
		m_month = (int) (mp < 10 ? mp + 3 : mp - 9);
		m_year = (int) (yearOfEra + era * 400 + (m_month <= 2 ? 1 : 0));
		int hour = (int) (seconds / 3600.0);
		int minute = (int) ((seconds - hour * 3600.0) / 60.0);
		m_hour = Math.min(hour, 23);
		m_minute = Math.min(minute, 59);
		m_second = Math.max(0.0, seconds - m_hour * 3600.0 - m_minute * 60.0);
	}

	/**
	 * Gets the Julian day number (the day beginning at noon) of a calendar date.
	 */
	static int julianDayNumber(int year, int month, int day) {
		long a = (14 - month) / 12;
		long y = (long) year + 4800 - a;
		long m = month + 12 * a - 3;
		return (int) (day + (153 * m + 2) / 5 + 365 * y + Math.floorDiv(y, 4) - Math.floorDiv(y, 100) + Math.floorDiv(y, 400) - 32045);
	}

	private static boolean isLeapYear(int year) {
		return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
	}

	/** Gets the year. @return The year. */
	public int getYear() {
		return m_year;
	}

	/** Gets the month, 1 to 12. @return The month. */
	public int getMonth() {
		return m_month;
	}

	/** Gets the day of the month, from 1. @return The day. */
	public int getDay() {
		return m_day;
	}

	/** Gets the hour, 0 to 23. @return The hour. */
	public int getHour() {
		return m_hour;
	}

	/** Gets the minute, 0 to 59. @return The minute. */
	public int getMinute() {
		return m_minute;
	}

	/** Gets the second including its fraction. @return The second. */
	public double getSecond() {
		return m_second;
	}

	/**
	 * Gets the day of the year, 1 for January 1st.
	 * @return The day of the year.
	 */
	public int getDayOfYear() {
		return DAYS_BEFORE_MONTH[m_month - 1] + m_day + (m_month > 2 && isLeapYear(m_year) ? 1 : 0);
	}

	/**
	 * Gets the Julian date of this calendar date read as UTC.
	 * @return The date in UTC.
	 */
	@Nonnull
	public JulianDate toJulianDate() {
		return new JulianDate(this, TimeStandard.getCoordinatedUniversalTime());
	}

	/** Gives the date as ISO-like text. */
	@Override
	public String toString() {
		return String.format("%04d-%02d-%02d %02d:%02d:%s", m_year, m_month, m_day, m_hour, m_minute, m_second);
	}
}
