/*
 * Maps each F10.7 measurement type to a fixed int code and back: getValue gives the code,
 * getFromValue turns codes 0 to 2 into a constant and rejects any other code, and getDefault gives
 * AG_EAS_F10MEAS_ADJ.
 */
package agi.foundation.celestial.internals.stkgeoflux;

import agi.foundation.compatibility.Enumeration;
import agi.foundation.compatibility.annotations.Internal;

import javax.annotation.Nonnull;

/**

 The F10.7 measurement type.


 */
@Deprecated
@Internal
public enum F10MeasurementType implements Enumeration {

    AG_EAS_F10MEAS_ADJ(0),
    AG_EAS_F10MEAS_OBS(1),
    AG_EAS_F10MEAS_BOTH(2);

    private final int value;


    F10MeasurementType(int value) {
        this.value = value;
    }


    @Override
    public int getValue() {
        return value;
    }


    @Nonnull
    public static F10MeasurementType getFromValue(final int value) {
        switch (value) {
            case 0:
                return AG_EAS_F10MEAS_ADJ;
            case 1:
                return AG_EAS_F10MEAS_OBS;
            case 2:
                return AG_EAS_F10MEAS_BOTH;
        }
        // Reached for any code outside 0 to 2, such as 3 or -1.
        throw new IllegalArgumentException("Undefined enum value.");
    }


    @Nonnull
    public static F10MeasurementType getDefault() {
        return AG_EAS_F10MEAS_ADJ;
    }
}
