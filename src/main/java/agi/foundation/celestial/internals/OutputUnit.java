/*
 * Two units with fixed integer codes 0 and 1; getValue and getFromValue convert between a unit and
 * its code, and getFromValue throws IllegalArgumentException for any other integer.
 */
package agi.foundation.celestial.internals;

import agi.foundation.compatibility.Enumeration;
import agi.foundation.compatibility.annotations.Internal;

import javax.annotation.Nonnull;

/**
 * Identifies a unit of measure in the MSISE90 model.
 */
@Deprecated
@Internal
public enum OutputUnit implements Enumeration {
    /**
     * [gm/cm3]
     */
    GRAM_OVER_CUBIC_CENTIMETER(0),

    /**
     * [kg/m3]
     */
    KILOGRAM_OVER_CUBIC_METER(1);

    private final int value;

    OutputUnit(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    @Nonnull
    public static OutputUnit getFromValue(int value) {
        switch (value) {
            case 0:
                return GRAM_OVER_CUBIC_CENTIMETER;
            case 1:
                return KILOGRAM_OVER_CUBIC_METER;
            default:
                throw new IllegalArgumentException("Undefined enum value.");
        }
    }

    @Nonnull
    public static OutputUnit getDefault() {
        // The default is GRAM_OVER_CUBIC_CENTIMETER, code 0, while a new Metseltype starts at
        // KILOGRAM_OVER_CUBIC_METER.
        return GRAM_OVER_CUBIC_CENTIMETER;
    }
}
