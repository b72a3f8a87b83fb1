package agi.foundation.compatibility;

/**
 * Implemented by types that hold resources which should be released when no longer needed.
 */
public interface IDisposable extends AutoCloseable {
    /**
     * Releases the resources held by this instance.
     */
    void dispose();

    /**
     * Releases the resources held by this instance by calling {@link #dispose()}.
     */
    @Override
    default void close() {
        dispose();
    }
}
