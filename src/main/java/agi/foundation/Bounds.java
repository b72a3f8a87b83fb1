package agi.foundation;

/**
 * A pair of lower and upper bounds.
 */
public final class Bounds {
    /**
     * Initializes bounds that are both zero.
     */
    public Bounds() {
        this(0.0, 0.0);
    }

    /**
     * Initializes bounds from their values.
     * @param lowerBound The lower bound.
     * @param upperBound The upper bound.
     */
    public Bounds(double lowerBound, double upperBound) {
        m_lowerBound = lowerBound;
        m_upperBound = upperBound;
    }

    /**
     * Gets the lower bound.
     * @return The lower bound.
     */
    public double getLowerBound() {
        return m_lowerBound;
    }

    /**
     * Gets the upper bound.
     * @return The upper bound.
     */
    public double getUpperBound() {
        return m_upperBound;
    }

    private final double m_lowerBound;
    private final double m_upperBound;
}
