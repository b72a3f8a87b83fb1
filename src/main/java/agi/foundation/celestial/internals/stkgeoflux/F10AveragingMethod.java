package agi.foundation.celestial.internals.stkgeoflux;

import agi.foundation.compatibility.Enumeration;
import agi.foundation.compatibility.annotations.Internal;

import javax.annotation.Nonnull;

/**

 The averaging method used in the normalized F10.7 data.


 */
@Deprecated
@Internal
@SuppressWarnings({"UnusedDeclaration"})
public enum F10AveragingMethod implements Enumeration {
    // The explicit codes are what getFromValue and getValue exchange. A new constant needs a
    // matching case there.
    AG_EAS_F10AVG_CNTR81(0),
    AG_EAS_F10AVG_LAST81(1),
    AG_EAS_F10AVG_BOTH(2);

    private final int value;

    /**
     Private constructor of F10AveragingMethod.


     */
    F10AveragingMethod(int value) {
        this.value = value;
    }

    /**
     Returns the int value of the F10AveragingMethod.


     */
    @Override
    public int getValue() {
        return value;
    }

    /**
     Returns the F10AveragingMethod for the given int value.


     */
    @Nonnull
    public static F10AveragingMethod getFromValue(final int value) {
        // Only codes 0 to 2 are accepted; any other int throws IllegalArgumentException instead of
        // returning null.
        switch (value) {
            case 0:
                return AG_EAS_F10AVG_CNTR81;
            case 1:
                return AG_EAS_F10AVG_LAST81;
            case 2:
                return AG_EAS_F10AVG_BOTH;
        }
        throw new IllegalArgumentException("Undefined enum value.");
    }

    /**
     Returns the default F10AveragingMethod.


     */
    @Nonnull
    public static F10AveragingMethod getDefault() {
        // Centred 81-day averaging is used when nothing is chosen.
        return AG_EAS_F10AVG_CNTR81;
    }
}
