package agi.foundation.infrastructure;

/**
 * Combines hash codes.
 */
public final class HashCode {
    private HashCode() {
    }

    /**
     * Combines several hash codes into one; the order of the codes matters.
     *
     * @param hashCodes The hash codes to combine.
     * @return The combined hash code.
     */
    public static int combine(int... hashCodes) {
        int result = 17;
        for (int hashCode : hashCodes) {
            result = result * 31 + hashCode;
        }
        return result;
    }
}
