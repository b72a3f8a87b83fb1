package agi.foundation;

/**
 * Angle conversions and normalizations.
 */
public final class Trig {
    private Trig() {
    }

    private static final double TWO_PI = 2.0 * Math.PI;

    /**
     * Converts degrees to radians.
     * @param degrees The angle in degrees.
     * @return The angle in radians.
     */
    public static double degreesToRadians(double degrees) {
        return degrees * (Math.PI / 180.0);
    }

    /**
     * Converts radians to degrees.
     * @param radians The angle in radians.
     * @return The angle in degrees.
     */
    public static double radiansToDegrees(double radians) {
        return radians * (180.0 / Math.PI);
    }

    /**
     * Brings an angle into the range (-pi, pi].
     * @param angle The angle in radians.
     * @return The equivalent angle greater than -pi and at most pi.
     */
    public static double negativePiToPi(double angle) {
        double result = angle % TWO_PI;
        if (result <= -Math.PI) {
            result += TWO_PI;
        } else if (result > Math.PI) {
            result -= TWO_PI;
        }
        return result;
    }

    /**
     * Brings an angle into the range [0, 2pi).
     * @param angle The angle in radians.
     * @return The equivalent angle at least 0 and less than 2pi.
     */
    public static double zeroToTwoPi(double angle) {
        double result = angle % TWO_PI;
        if (result < 0.0) {
            result += TWO_PI;
            // A tiny negative remainder rounds up to 2pi, which is the same angle as 0.
            if (result >= TWO_PI) {
                result = 0.0;
            }
        }
        return result;
    }
}
