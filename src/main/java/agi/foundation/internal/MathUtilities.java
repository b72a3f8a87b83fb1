package agi.foundation.internal;

/**
 * Small math helpers.
 */
public final class MathUtilities {
    private MathUtilities() {
    }

    /**
     * Squares a value.
     * @param value The value.
     * @return value * value.
     */
    public static double square(double value) {
        return value * value;
    }

    /**
     * Cubes a value.
     * @param value The value.
     * @return value * value * value.
     */
    public static double cube(double value) {
        return value * value * value;
    }
}
