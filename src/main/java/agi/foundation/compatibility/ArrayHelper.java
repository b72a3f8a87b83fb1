package agi.foundation.compatibility;

import java.util.Arrays;
import java.util.List;

/**
 * Array operations.
 */
public final class ArrayHelper {
    private ArrayHelper() {
    }

    /**
     * Returns a fixed-size list view of the array.
     * @param <T> The element type.
     * @param array The array.
     * @return The list backed by the array.
     */
    public static <T> List<T> arrayAsList(T[] array) {
        return Arrays.asList(array);
    }

    /**
     * Searches a sorted range of an array for a value.
     * @param array The array, sorted ascending within the range.
     * @param index The first index of the range.
     * @param length The number of elements in the range.
     * @param value The value to find.
     * @return The index of the value if found; otherwise the bitwise complement of the index of the
     *         first element greater than the value (or of <code>index + length</code> if there is none).
     */
    public static int binarySearch(double[] array, int index, int length, double value) {
        int lo = index;
        int hi = index + length - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (array[mid] < value) {
                lo = mid + 1;
            } else if (array[mid] > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }

    /**
     * Replaces the array held in the container with a copy of the new size; elements beyond the
     * old length are zero, and elements beyond the new length are dropped.
     * @param arrayContainer A one-element container holding the array (may hold null); it receives the new array.
     * @param newSize The new length.
     */
    public static void resize(double[][] arrayContainer, int newSize) {
        double[] old = arrayContainer[0];
        arrayContainer[0] = old == null ? new double[newSize] : Arrays.copyOf(old, newSize);
    }

    /**
     * Copies a range of elements; overlapping ranges in the same array are handled correctly.
     * @param sourceArray The source array.
     * @param sourceIndex The first source index.
     * @param destinationArray The destination array.
     * @param destinationIndex The first destination index.
     * @param length The number of elements to copy.
     */
    public static void copy(double[] sourceArray, int sourceIndex, double[] destinationArray, int destinationIndex, int length) {
        System.arraycopy(sourceArray, sourceIndex, destinationArray, destinationIndex, length);
    }

    /**
     * Copies every element of the source array into the destination array starting at an index.
     * @param sourceArray The source array.
     * @param destinationArray The destination array.
     * @param index The destination index of the first element.
     */
    public static void copyTo(double[] sourceArray, double[] destinationArray, int index) {
        System.arraycopy(sourceArray, 0, destinationArray, index, sourceArray.length);
    }
}
