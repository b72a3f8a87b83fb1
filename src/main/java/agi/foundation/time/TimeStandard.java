package agi.foundation.time;

import javax.annotation.Nonnull;

/**
 * A time standard in which a {@link JulianDate} is expressed: Coordinated Universal Time (UTC),
 * International Atomic Time (TAI) or Terrestrial Time (TT).
 */
public final class TimeStandard {
	private static final TimeStandard s_utc = new TimeStandard();
	private static final TimeStandard s_tai = new TimeStandard();
	private static final TimeStandard s_tt = new TimeStandard();

	private TimeStandard() {
	}

	/**
	 * Gets Coordinated Universal Time, which differs from TAI by the leap seconds.
	 * @return The UTC standard.
	 */
	@Nonnull
	public static TimeStandard getCoordinatedUniversalTime() {
		return s_utc;
	}

	/**
	 * Gets International Atomic Time, the uniform scale in which dates are compared.
	 * @return The TAI standard.
	 */
	@Nonnull
	public static TimeStandard getInternationalAtomicTime() {
		return s_tai;
	}

	/**
	 * Gets Terrestrial Time, TT = TAI + 32.184 s.
	 * @return The TT standard.
	 */
	@Nonnull
	public static TimeStandard getTerrestrialTime() {
		return s_tt;
	}
}
