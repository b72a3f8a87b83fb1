package agi.foundation.compatibility;

import java.util.Locale;

/**
 * Integer parsing and formatting.
 */
public final class IntHelper {
    private IntHelper() {
    }

    /**
     * Parses a decimal integer with optional sign; leading and trailing white space is ignored.
     * @param s The text.
     * @return The value.
     * @throws NumberFormatException If the text is not an integer in range.
     */
    public static int parse(String s) {
        return Integer.parseInt(s.trim());
    }

    /**
     * Parses a decimal integer with optional sign; leading and trailing white space is ignored.
     * @param s The text.
     * @param locale The locale; only the invariant format is accepted.
     * @return The value.
     * @throws NumberFormatException If the text is not an integer in range.
     */
    public static int parse(String s, Locale locale) {
        return parse(s);
    }

    /**
     * Formats an integer in decimal.
     * @param value The value.
     * @param locale The locale; the invariant format is used.
     * @return The text.
     */
    public static String toString(int value, Locale locale) {
        return Integer.toString(value);
    }
}
