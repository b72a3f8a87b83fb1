package agi.foundation.time;

/**
 * A collection of time intervals that carry data; here a single interval covering all time with
 * one data value.
 * @param <T> The type of the data.
 */
public class TimeIntervalCollection1<T> extends TimeIntervalCollection {
	private final T m_data;

	/**
	 * Initializes a collection covering all time with the given data.
	 * @param data The data valid at all times.
	 */
	public TimeIntervalCollection1(T data) {
		m_data = data;
	}

	/**
	 * Gets the data of the collection.
	 * @return The data valid at all times.
	 */
	public T getData() {
		return m_data;
	}
}
