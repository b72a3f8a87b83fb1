package agi.foundation.compatibility;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Releases disposable objects.
 */
public final class DisposeHelper {
    private DisposeHelper() {
    }

    /**
     * Closes the object; does nothing for null or for objects that are not {@link AutoCloseable}.
     * @param disposable An {@link AutoCloseable} (an {@link IDisposable} among them), or null.
     */
    public static void dispose(Object disposable) {
        if (disposable instanceof AutoCloseable) {
            try {
                ((AutoCloseable) disposable).close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
