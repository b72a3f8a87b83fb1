package agi.foundation.compatibility;

/**
 * Implemented by types that can create a copy of themselves.
 */
public interface ICloneable extends Cloneable {
    /**
     * Creates a copy of this instance.
     * @return The copy.
     */
    Object clone();
}
