package agi.foundation.compatibility;

/**
 * Options for splitting strings.
 */
public enum StringSplitOptions {
    /**
     * Leaves empty substrings out of the result.
     */
    REMOVE_EMPTY_ENTRIES
}
