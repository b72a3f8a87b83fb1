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
     * Disposes or closes the object; does nothing for null or for objects that hold no resources.
     * @param disposable An {@link IDisposable}, an {@link AutoCloseable}, or null.
     */
    public static void dispose(Object disposable) {
        if (disposable instanceof IDisposable) {
            ((IDisposable) disposable).dispose();
        } else if (disposable instanceof AutoCloseable) {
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
