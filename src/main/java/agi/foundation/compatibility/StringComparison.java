package agi.foundation.compatibility;

/**
 * Rules for comparing strings.
 */
public enum StringComparison {
    /**
     * Compares the characters ordinally, ignoring case.
     */
    ORDINAL_IGNORE_CASE
}
