package agi.foundation.compatibility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * String operations.
 */
public final class StringHelper {
    private StringHelper() {
    }

    /**
     * Finds the first occurrence of a value in a string.
     * @param s The string to search.
     * @param value The string to find.
     * @param comparisonType How characters are compared.
     * @return The index of the first occurrence, or -1 if there is none; 0 for an empty value.
     */
    public static int indexOf(String s, String value, StringComparison comparisonType) {
        // ORDINAL_IGNORE_CASE is the only comparison offered.
        for (int i = 0; i + value.length() <= s.length(); i++) {
            if (s.regionMatches(true, i, value, 0, value.length())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Converts a string to upper case with culture-independent rules.
     * @param s The string.
     * @return The upper-case string.
     */
    public static String toUpperInvariant(String s) {
        return s.toUpperCase(Locale.ROOT);
    }

    /**
     * Splits a string at any of the separator characters.
     * @param s The string.
     * @param separators The separator characters.
     * @param options Whether empty substrings are left out.
     * @return The substrings in order.
     */
    public static String[] split(String s, char[] separators, StringSplitOptions options) {
        boolean removeEmpty = options == StringSplitOptions.REMOVE_EMPTY_ENTRIES;
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || isSeparator(s.charAt(i), separators)) {
                if (!removeEmpty || i > start) {
                    parts.add(s.substring(start, i));
                }
                start = i + 1;
            }
        }
        return parts.toArray(new String[0]);
    }

    private static boolean isSeparator(char c, char[] separators) {
        for (char separator : separators) {
            if (c == separator) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the part of a string from an index to its end.
     * @param s The string.
     * @param startIndex The index of the first character; may equal the length.
     * @return The substring.
     * @throws IndexOutOfBoundsException If the index is negative or beyond the length.
     */
    public static String substring(String s, int startIndex) {
        return s.substring(startIndex);
    }

    /**
     * Checks whether a string is null or empty.
     * @param s The string.
     * @return <code>true</code> if the string is null or has no characters.
     */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Replaces each <code>{n}</code> item in a format string with the text of argument n.
     * @param format The format string.
     * @param args The arguments.
     * @return The formatted string.
     */
    public static String format(String format, Object... args) {
        String result = format;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }

    /**
     * Concatenates two strings; null counts as empty.
     * @param a The first string.
     * @param b The second string.
     * @return The joined string.
     */
    public static String concat(String a, String b) {
        return (a == null ? "" : a) + (b == null ? "" : b);
    }
}
