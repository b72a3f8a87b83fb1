package agi.foundation.compatibility;

/**
 * Implemented by enumerations whose constants map to integer values.
 */
public interface Enumeration {
    /**
     * Gets the integer value of this constant.
     * @return The integer value.
     */
    int getValue();
}
