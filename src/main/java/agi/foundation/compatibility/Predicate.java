package agi.foundation.compatibility;

/**
 * A condition tested on one item.
 * @param <T> The type of the item.
 */
public interface Predicate<T> {
    /**
     * Tests the item.
     * @param item The item to test.
     * @return <code>true</code> if the item meets the condition.
     */
    boolean invoke(T item);
}
