package agi.foundation.time;

import javax.annotation.Nonnull;

/**
 * Time constants.
 */
public final class TimeConstants {
	private TimeConstants() {
	}

	/** The J2000 epoch, 2000-01-01 12:00:00 TT (Julian date 2451545.0 TT). */
	@Nonnull
	public static final JulianDate J2000 = new JulianDate(2451545, 0.0, TimeStandard.getTerrestrialTime());
}
