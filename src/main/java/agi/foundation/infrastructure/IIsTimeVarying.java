package agi.foundation.infrastructure;

/**
 * An object whose result may or may not change with time.
 */
public interface IIsTimeVarying {
    /**
     * Gets a value indicating whether the result changes with time. If false, callers may
     * evaluate once and reuse the value.
     *
     * @return true if the result depends on the time; otherwise false.
     */
    boolean getIsTimeVarying();
}
