package agi.foundation.compatibility;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Opens text files for reading.
 */
public final class StreamReaderHelper {
    private StreamReaderHelper() {
    }

    /**
     * Opens a UTF-8 text file; a leading byte order mark is skipped.
     * @param path The path of the file.
     * @return A reader positioned at the first character.
     * @throws UncheckedIOException If the file cannot be opened.
     */
    public static BufferedReader create(String path) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
            reader.mark(1);
            if (reader.read() != '\uFEFF') {
                reader.reset();
            }
            return reader;
        } catch (IOException e) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException suppressed) {
                    e.addSuppressed(suppressed);
                }
            }
            throw new UncheckedIOException(e);
        }
    }
}
