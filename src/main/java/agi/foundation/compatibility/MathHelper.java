package agi.foundation.compatibility;

/**
 * Math helpers.
 */
public final class MathHelper {
    private MathHelper() {
    }

    /**
     * Gets the sign of a value.
     * @param value The value.
     * @return -1, 0 or 1.
     * @throws ArithmeticException If the value is NaN.
     */
    public static int sign(double value) {
        if (Double.isNaN(value)) {
            throw new ArithmeticException("The value is not a number (NaN).");
        }
        return value > 0.0 ? 1 : (value < 0.0 ? -1 : 0);
    }
}
