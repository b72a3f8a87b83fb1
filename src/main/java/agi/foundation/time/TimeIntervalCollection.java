package agi.foundation.time;

import javax.annotation.Nonnull;

/**
 * A collection of time intervals, handed through availability queries. A new instance holds no
 * interval; {@link #getInfinite()} covers all time.
 */
public class TimeIntervalCollection {
	private static final TimeIntervalCollection s_infinite = new TimeIntervalCollection(true);

	private final boolean m_isInfinite;

	/** Initializes an empty collection. */
	public TimeIntervalCollection() {
		this(false);
	}

	TimeIntervalCollection(boolean isInfinite) {
		m_isInfinite = isInfinite;
	}

	/**
	 * Gets a collection that covers all time.
	 * @return The infinite collection.
	 */
	@Nonnull
	public static TimeIntervalCollection getInfinite() {
		return s_infinite;
	}

	/** Describes the collection as "infinite" or "empty". */
	@Override
	public String toString() {
		return m_isInfinite ? "infinite" : "empty";
	}
}
