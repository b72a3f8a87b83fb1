package agi.foundation.compatibility;

import java.util.Locale;

/**
 * Culture (locale) helpers.
 */
public final class CultureInfoHelper {
    private CultureInfoHelper() {
    }

    /**
     * Gets the culture-independent locale.
     * @return {@link Locale#ROOT}.
     */
    public static Locale getInvariantCulture() {
        return Locale.ROOT;
    }
}
