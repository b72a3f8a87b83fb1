package agi.foundation;

import javax.annotation.Nonnull;

/**
 * A value followed by its derivatives with respect to time: index 0 holds the value, index 1 the first
 * derivative, and so on.
 * @param <T> The type of the value and its derivatives.
 */
public class Motion1<T> {
    /**
     * Initializes a motion with no values (order -1).
     */
    public Motion1() {
        m_motion = new Object[0];
    }

    /**
     * Initializes a motion holding only a value.
     * @param value The value.
     */
    public Motion1(T value) {
        m_motion = new Object[] { value };
    }

    /**
     * Initializes a motion holding a value and its first derivative.
     * @param value The value.
     * @param firstDerivative The first derivative.
     */
    public Motion1(T value, T firstDerivative) {
        m_motion = new Object[] { value, firstDerivative };
    }

    /**
     * Initializes a motion holding a value and its first and second derivatives.
     * @param value The value.
     * @param firstDerivative The first derivative.
     * @param secondDerivative The second derivative.
     */
    public Motion1(T value, T firstDerivative, T secondDerivative) {
        m_motion = new Object[] { value, firstDerivative, secondDerivative };
    }

    /**
     * Initializes a motion from an array of the value and its derivatives; the array is copied.
     * @param motion The value followed by its derivatives.
     */
    public Motion1(@Nonnull T[] motion) {
        m_motion = motion.clone();
    }

    /**
     * Gets the value (index 0).
     * @return The value.
     */
    public T getValue() {
        return get(0);
    }

    /**
     * Gets the first derivative (index 1).
     * @return The first derivative.
     */
    public T getFirstDerivative() {
        return get(1);
    }

    /**
     * Gets the value (index 0) or one of its derivatives.
     * @param index The derivative order: 0 for the value.
     * @return The value or derivative.
     * @throws IndexOutOfBoundsException If the index is negative or greater than the order.
     */
    @SuppressWarnings("unchecked")
    public T get(int index) {
        return (T) m_motion[index];
    }

    /**
     * Gets the order: the number of derivatives held (the count of values minus one).
     * @return The order, or -1 if no value is held.
     */
    public int getOrder() {
        return m_motion.length - 1;
    }

    private final Object[] m_motion;
}
