package agi.foundation.celestial.internals.stkgeoflux;

import agi.foundation.compatibility.Enumeration;
import agi.foundation.compatibility.annotations.Internal;

import javax.annotation.Nonnull;

/**

 The interpolation method of the F10.7 observation data.


 */
@Deprecated
@Internal
public enum F10InterpolationMethod implements Enumeration {
    /**
     * The codes are fixed ints, independent of declaration order; getFromValue must list every one
     * of them.
     */
    AG_EAS_F10INTERP_NONE(0),
    AG_EAS_F10INTERP_LINEAR(1);

    private final int value;

    /**
     Private constructor of F10InterpolationMethod.


     */
    F10InterpolationMethod(int value) {
        this.value = value;
    }

    /**
     Returns the int value of the F10InterpolationMethod.


     */
    @Override
    public int getValue() {
        return value;
    }

    /**

     Returns the F10InterpolationMethod for the given int value.


     */
    @Nonnull
    public static F10InterpolationMethod getFromValue(final int value) {
        // Only 0 and 1 map; anything else throws IllegalArgumentException.
        switch (value) {
            case 0:
                return AG_EAS_F10INTERP_NONE;
            case 1:
                return AG_EAS_F10INTERP_LINEAR;
        }
        throw new IllegalArgumentException("Undefined enum value.");
    }

    /**

     Returns the default F10InterpolationMethod.


     */
    @Nonnull
    public static F10InterpolationMethod getDefault() {
        // By default no interpolation is applied.
        return AG_EAS_F10INTERP_NONE;
    }
}
