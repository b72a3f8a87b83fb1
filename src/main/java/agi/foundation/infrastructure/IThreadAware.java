package agi.foundation.infrastructure;

/**
 * An object that can tell whether it may be used from several threads at once.
 */
public interface IThreadAware {
    /**
     * Gets a value indicating whether the methods of this instance are safe to call from
     * several threads simultaneously.
     *
     * @return true if the instance is thread-safe; otherwise false.
     */
    boolean getIsThreadSafe();
}
