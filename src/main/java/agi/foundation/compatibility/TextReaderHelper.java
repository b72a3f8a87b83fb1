package agi.foundation.compatibility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Reads text line by line.
 */
public final class TextReaderHelper {
    private TextReaderHelper() {
    }

    /**
     * Reads the next line.
     * @param reader The reader.
     * @return The line without its terminator, or null at the end of the input.
     * @throws UncheckedIOException If reading fails.
     */
    public static String readLine(BufferedReader reader) {
        try {
            return reader.readLine();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
