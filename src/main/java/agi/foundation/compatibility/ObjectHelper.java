package agi.foundation.compatibility;

import java.util.Objects;

/**
 * Object comparisons.
 */
public final class ObjectHelper {
    private ObjectHelper() {
    }

    /**
     * Compares two objects for equality; two nulls are equal.
     * @param a The first object.
     * @param b The second object.
     * @return <code>true</code> if the objects are equal.
     */
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * Checks whether two references refer to the same object.
     * @param a The first reference.
     * @param b The second reference.
     * @return <code>true</code> if both are the same object or both are null.
     */
    public static boolean referenceEquals(Object a, Object b) {
        return a == b;
    }
}
