package agi.foundation.time;

import javax.annotation.Nonnull;

/**
 * A date as a Julian day number (days start at noon) plus seconds of that day, expressed in a
 * {@link TimeStandard}. Differences and comparisons are made in TAI. UTC differs from TAI by the
 * leap seconds of 1972 to 2017 (TAI - UTC = 37 s since 2017-01-01; 10 s is used before 1972); TT
 * = TAI + 32.184 s. During an inserted leap second the UTC representation repeats the first
 * second of the next day. Immutable.
 */
public final class JulianDate {
	static final double SECONDS_PER_DAY = 86400.0;
	private static final double TT_MINUS_TAI = 32.184;
	private static final int[][] LEAP_SECONDS = {
			{1972, 1, 10}, {1972, 7, 11}, {1973, 1, 12}, {1974, 1, 13}, {1975, 1, 14}, {1976, 1, 15},
			{1977, 1, 16}, {1978, 1, 17}, {1979, 1, 18}, {1980, 1, 19}, {1981, 7, 20}, {1982, 7, 21},
			{1983, 7, 22}, {1985, 7, 23}, {1988, 1, 24}, {1990, 1, 25}, {1991, 1, 26}, {1992, 7, 27},
			{1993, 7, 28}, {1994, 7, 29}, {1996, 1, 30}, {1997, 7, 31}, {1999, 1, 32}, {2006, 1, 33},
			{2009, 1, 34}, {2012, 7, 35}, {2015, 7, 36}, {2017, 1, 37}};
	/** Julian day number of the day (starting at noon) whose second 43200 is each table entry's UTC midnight. */
	private static final int[] LEAP_DAYS = new int[LEAP_SECONDS.length];
	private static final JulianDate s_minValue = new JulianDate(Integer.MIN_VALUE + 1, 0.0, TimeStandard.getInternationalAtomicTime());

	static {
		for (int i = 0; i < LEAP_SECONDS.length; i++) {
			LEAP_DAYS[i] = GregorianDate.julianDayNumber(LEAP_SECONDS[i][0], LEAP_SECONDS[i][1], 1) - 1;
		}
	}

	private final int m_day;
	private final double m_secondsOfDay;
	@Nonnull
	private final TimeStandard m_standard;

	/** Initializes the date of Julian day number 0, 0 seconds, in TAI. */
	public JulianDate() {
		this(0, 0.0, TimeStandard.getInternationalAtomicTime());
	}

	/**
	 * Initializes a date from a Julian date given as a number of days.
	 * @param totalDays The Julian date, in days.
	 * @param standard The time standard of {@code totalDays}.
	 */
	public JulianDate(double totalDays, @Nonnull TimeStandard standard) {
		this((long) Math.floor(totalDays), (totalDays - Math.floor(totalDays)) * SECONDS_PER_DAY, standard);
	}

	/**
	 * Initializes a date from a day number and seconds of that day; seconds outside [0, 86400)
	 * carry into the day number.
	 * @param day The Julian day number.
	 * @param secondsOfDay The seconds since noon of that day.
	 * @param standard The time standard of the values.
	 */
	public JulianDate(int day, double secondsOfDay, @Nonnull TimeStandard standard) {
		this((long) day, secondsOfDay, standard);
	}

	/**
	 * Initializes a date from calendar fields read in the given standard.
	 * @param date The calendar date and time.
	 * @param standard The time standard of the calendar fields.
	 */
	public JulianDate(@Nonnull GregorianDate date, @Nonnull TimeStandard standard) {
		this((long) GregorianDate.julianDayNumber(date.getYear(), date.getMonth(), date.getDay()) - 1,
				date.getHour() * 3600.0 + date.getMinute() * 60.0 + date.getSecond() + 43200.0, standard);
	}

	private JulianDate(long day, double secondsOfDay, @Nonnull TimeStandard standard) {
		double shift = Math.floor(secondsOfDay / SECONDS_PER_DAY);
		secondsOfDay -= shift * SECONDS_PER_DAY;
		day += (long) shift;
		if (secondsOfDay >= SECONDS_PER_DAY) {
			secondsOfDay = 0.0;
			day++;
		}
		m_day = (int) day;
		m_secondsOfDay = secondsOfDay;
		m_standard = standard;
	}

	/**
	 * Gets the earliest representable date.
	 * @return The minimum date.
	 */
	@Nonnull
	public static JulianDate getMinValue() {
		return s_minValue;
	}

	/**
	 * Gets the Julian day number in this date's standard.
	 * @return The day number.
	 */
	public int getDay() {
		return m_day;
	}

	/**
	 * Gets the seconds since noon of the day, in [0, 86400).
	 * @return The seconds of the day.
	 */
	public double getSecondsOfDay() {
		return m_secondsOfDay;
	}

	/**
	 * Gets the time standard of this date.
	 * @return The standard.
	 */
	@Nonnull
	public TimeStandard getStandard() {
		return m_standard;
	}

	/**
	 * Gets the Julian date in days, in this date's standard.
	 * @return The day number plus the fraction of the day.
	 */
	public double getTotalDays() {
		return m_day + m_secondsOfDay / SECONDS_PER_DAY;
	}

	/**
	 * Expresses the same instant in another standard.
	 * @param standard The target standard.
	 * @return The converted date.
	 */
	@Nonnull
	public JulianDate toTimeStandard(@Nonnull TimeStandard standard) {
		if (standard == m_standard) {
			return this;
		}
		JulianDate tai = toTai();
		if (standard == TimeStandard.getTerrestrialTime()) {
			return new JulianDate((long) tai.m_day, tai.m_secondsOfDay + TT_MINUS_TAI, standard);
		}
		if (standard == TimeStandard.getCoordinatedUniversalTime()) {
			int i = LEAP_SECONDS.length - 1;
			while (i >= 0 && compare(tai.m_day, tai.m_secondsOfDay, LEAP_DAYS[i], 43200.0 + LEAP_SECONDS[i][2]) < 0) {
				i--;
			}
			return new JulianDate((long) tai.m_day, tai.m_secondsOfDay - LEAP_SECONDS[Math.max(i, 0)][2], standard);
		}
		return tai;
	}

	@Nonnull
	private JulianDate toTai() {
		TimeStandard tai = TimeStandard.getInternationalAtomicTime();
		if (m_standard == TimeStandard.getTerrestrialTime()) {
			return new JulianDate((long) m_day, m_secondsOfDay - TT_MINUS_TAI, tai);
		}
		if (m_standard == TimeStandard.getCoordinatedUniversalTime()) {
			int i = LEAP_SECONDS.length - 1;
			while (i >= 0 && compare(m_day, m_secondsOfDay, LEAP_DAYS[i], 43200.0) < 0) {
				i--;
			}
			return new JulianDate((long) m_day, m_secondsOfDay + LEAP_SECONDS[Math.max(i, 0)][2], tai);
		}
		return this;
	}

	private static int compare(int day1, double seconds1, int day2, double seconds2) {
		return day1 != day2 ? Integer.compare(day1, day2) : Double.compare(seconds1, seconds2);
	}

	/**
	 * Gets the calendar date in UTC.
	 * @return The UTC calendar date.
	 */
	@Nonnull
	public GregorianDate toGregorianDate() {
		return new GregorianDate(this);
	}

	/**
	 * Gets the calendar date in the given standard.
	 * @param standard The standard of the calendar fields.
	 * @return The calendar date.
	 */
	@Nonnull
	public GregorianDate toGregorianDate(@Nonnull TimeStandard standard) {
		JulianDate date = toTimeStandard(standard);
		return new GregorianDate(date.m_day, date.m_secondsOfDay);
	}

	/**
	 * Adds elapsed seconds (counted in TAI); the result keeps this date's standard.
	 * @param seconds The seconds to add.
	 * @return The later (or earlier) date.
	 */
	@Nonnull
	public JulianDate addSeconds(double seconds) {
		JulianDate tai = toTai();
		return new JulianDate((long) tai.m_day, tai.m_secondsOfDay + seconds, tai.m_standard).toTimeStandard(m_standard);
	}

	/**
	 * Adds elapsed days of 86400 s (counted in TAI); the result keeps this date's standard.
	 * @param days The days to add.
	 * @return The later (or earlier) date.
	 */
	@Nonnull
	public JulianDate addDays(double days) {
		return add(this, Duration.fromDays(days));
	}

	/**
	 * Adds a duration to a date (counted in TAI); the result keeps the date's standard.
	 * @param date The date.
	 * @param duration The duration to add.
	 * @return The shifted date.
	 */
	@Nonnull
	public static JulianDate add(@Nonnull JulianDate date, @Nonnull Duration duration) {
		JulianDate tai = date.toTai();
		return new JulianDate((long) tai.m_day + duration.getDays(), tai.m_secondsOfDay + duration.getSeconds(), tai.m_standard)
				.toTimeStandard(date.m_standard);
	}

	/**
	 * Gets the duration from another date to this one (this - other).
	 * @param other The other date.
	 * @return The elapsed duration.
	 */
	@Nonnull
	public Duration subtract(@Nonnull JulianDate other) {
		return subtract(this, other);
	}

	/**
	 * Gets the duration from {@code right} to {@code left} (left - right), in TAI.
	 * @param left The later date.
	 * @param right The earlier date.
	 * @return The elapsed duration.
	 */
	@Nonnull
	public static Duration subtract(@Nonnull JulianDate left, @Nonnull JulianDate right) {
		JulianDate l = left.toTai();
		JulianDate r = right.toTai();
		return new Duration((long) l.m_day - r.m_day, l.m_secondsOfDay - r.m_secondsOfDay);
	}

	/**
	 * Gets the seconds elapsed from this date to another (other - this), in TAI.
	 * @param other The other date.
	 * @return The difference in seconds.
	 */
	public double secondsDifference(@Nonnull JulianDate other) {
		JulianDate t = toTai();
		JulianDate o = other.toTai();
		return ((long) o.m_day - t.m_day) * SECONDS_PER_DAY + (o.m_secondsOfDay - t.m_secondsOfDay);
	}

	/**
	 * Determines whether another date has the same day, seconds and standard as this one.
	 * @param other The other date.
	 * @return {@code true} if the representations are identical.
	 */
	public boolean isIdentical(JulianDate other) {
		return other != null && m_day == other.m_day && m_secondsOfDay == other.m_secondsOfDay && m_standard == other.m_standard;
	}

	/**
	 * Determines whether another date is the same instant as this one (compared in TAI).
	 * @param other The other date.
	 * @return {@code true} if both denote the same instant.
	 */
	public boolean equalsType(JulianDate other) {
		return other != null && compareTai(this, other) == 0;
	}

	/**
	 * Determines whether two dates are the same instant.
	 * @param left The first date.
	 * @param right The second date.
	 * @return {@code true} if both denote the same instant.
	 */
	public static boolean equals(@Nonnull JulianDate left, @Nonnull JulianDate right) {
		return left.equalsType(right);
	}

	/**
	 * Determines whether {@code left} is later than {@code right}.
	 * @param left The first date.
	 * @param right The second date.
	 * @return {@code true} if left is after right.
	 */
	public static boolean greaterThan(@Nonnull JulianDate left, @Nonnull JulianDate right) {
		return compareTai(left, right) > 0;
	}

	/**
	 * Determines whether {@code left} is earlier than {@code right}.
	 * @param left The first date.
	 * @param right The second date.
	 * @return {@code true} if left is before right.
	 */
	public static boolean lessThan(@Nonnull JulianDate left, @Nonnull JulianDate right) {
		return compareTai(left, right) < 0;
	}

	private static int compareTai(JulianDate left, JulianDate right) {
		JulianDate l = left.toTai();
		JulianDate r = right.toTai();
		return compare(l.m_day, l.m_secondsOfDay, r.m_day, r.m_secondsOfDay);
	}

	/** Two dates are equal when they denote the same instant. */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof JulianDate && equalsType((JulianDate) obj);
	}

	/** Hashes the instant in TAI. */
	@Override
	public int hashCode() {
		JulianDate tai = toTai();
		return 31 * tai.m_day + Double.hashCode(tai.m_secondsOfDay);
	}
}
