package agi.foundation.time;

import javax.annotation.Nonnull;

/**
 * A span of time, held as whole days plus seconds in [0, 86400) so that long spans keep their
 * precision. Immutable.
 */
public final class Duration {
	private final int m_days;
	private final double m_seconds;

	/** Initializes a zero duration. */
	public Duration() {
		this(0, 0.0);
	}

	Duration(long days, double seconds) {
		double shift = Math.floor(seconds / JulianDate.SECONDS_PER_DAY);
		seconds -= shift * JulianDate.SECONDS_PER_DAY;
		days += (long) shift;
		if (seconds >= JulianDate.SECONDS_PER_DAY) {
			seconds = 0.0;
			days++;
		}
		m_days = (int) days;
		m_seconds = seconds;
	}

	int getDays() {
		return m_days;
	}

	double getSeconds() {
		return m_seconds;
	}

	/**
	 * Creates a duration from seconds.
	 * @param seconds The length in seconds.
	 * @return The duration.
	 */
	@Nonnull
	public static Duration fromSeconds(double seconds) {
		return new Duration(0, seconds);
	}

	/**
	 * Creates a duration from days of 86400 s.
	 * @param days The length in days.
	 * @return The duration.
	 */
	@Nonnull
	public static Duration fromDays(double days) {
		double whole = Math.floor(days);
		return new Duration((long) whole, (days - whole) * JulianDate.SECONDS_PER_DAY);
	}

	/**
	 * Gets the length in seconds.
	 * @return The total seconds.
	 */
	public double getTotalSeconds() {
		return m_days * JulianDate.SECONDS_PER_DAY + m_seconds;
	}

	/**
	 * Gets the length in days of 86400 s.
	 * @return The total days.
	 */
	public double getTotalDays() {
		return m_days + m_seconds / JulianDate.SECONDS_PER_DAY;
	}

	/**
	 * Multiplies a duration by a factor.
	 * @param duration The duration.
	 * @param factor The factor.
	 * @return The scaled duration.
	 */
	@Nonnull
	public static Duration multiply(@Nonnull Duration duration, double factor) {
		return fromSeconds(duration.getTotalSeconds() * factor);
	}

	/**
	 * Divides a duration by a divisor.
	 * @param duration The duration.
	 * @param divisor The divisor.
	 * @return The divided duration.
	 */
	@Nonnull
	public static Duration divide(@Nonnull Duration duration, double divisor) {
		return fromSeconds(duration.getTotalSeconds() / divisor);
	}
}
