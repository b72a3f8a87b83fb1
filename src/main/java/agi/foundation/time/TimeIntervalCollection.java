package agi.foundation.time;

/**
 * A collection of time intervals, handed through availability queries: evaluators here return
 * the considered intervals unchanged from {@code getAvailabilityIntervals} and report limits of
 * their data through {@code isAvailable} only.
 */
public class TimeIntervalCollection {
	/** Initializes a new instance. */
	public TimeIntervalCollection() {
	}
}
