package agi.foundation.time;

import javax.annotation.Nonnull;

/**
 * An object whose data are available only at some times.
 */
public interface IAvailability {
	/**
	 * Determines whether data are available at a date.
	 * @param date The date to check.
	 * @return {@code true} if data are available at {@code date}.
	 */
	boolean isAvailable(@Nonnull JulianDate date);

	/**
	 * Gets the intervals, out of the considered ones, in which data are available.
	 * @param consideredIntervals The intervals to consider.
	 * @return The intervals with available data.
	 */
	TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals);
}
