package agi.foundation.compatibility;

import java.util.List;

/**
 * List searches.
 */
public final class ListHelper {
    private ListHelper() {
    }

    /**
     * Finds the first item that meets a condition.
     * @param <T> The item type.
     * @param list The list to search.
     * @param match The condition.
     * @return The index of the first matching item, or -1 if none matches.
     */
    public static <T> int findIndex(List<T> list, Predicate<T> match) {
        for (int i = 0; i < list.size(); i++) {
            if (match.invoke(list.get(i))) {
                return i;
            }
        }
        return -1;
    }
}
