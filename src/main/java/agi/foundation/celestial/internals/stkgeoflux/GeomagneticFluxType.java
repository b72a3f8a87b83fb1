/*
 * Numbers the four geomagnetic flux types 0 to 3 and converts between code and constant;
 * getFromValue reverses getValue, and getDefault returns AG_EAS_GEO_FLUX_DAILY, code 0.
 */
package agi.foundation.celestial.internals.stkgeoflux;

import agi.foundation.compatibility.Enumeration;
import agi.foundation.compatibility.annotations.Internal;

import javax.annotation.Nonnull;

/**

 The values of the geomagnetic flux type.


 */
@Deprecated
@Internal
public enum GeomagneticFluxType implements Enumeration {

    AG_EAS_GEO_FLUX_DAILY(0),
    AG_EAS_GEO_FLUX3HOURLY(1),
    AG_EAS_GEO_FLUX3HOURLY_INTEG_INTERP(2),
    AG_EAS_GEO_FLUX3HOURLY_CUBIC_SPLINE(3);

    /**
     * The code returned by getValue and matched in getFromValue; each constant's code equals its
     * position in the declaration.
     */
    private final int value;


    GeomagneticFluxType(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }


    @Nonnull
    public static GeomagneticFluxType getFromValue(final int value) {
        switch (value) {
            case 0:
                return AG_EAS_GEO_FLUX_DAILY;
            case 1:
                return AG_EAS_GEO_FLUX3HOURLY;
            case 2:
                return AG_EAS_GEO_FLUX3HOURLY_INTEG_INTERP;
            case 3:
                return AG_EAS_GEO_FLUX3HOURLY_CUBIC_SPLINE;
        }
        // Codes outside 0 to 3, for example 4, throw here rather than return null, keeping the
        // @Nonnull contract.
        throw new IllegalArgumentException("Undefined enum value.");
    }


    @Nonnull
    public static GeomagneticFluxType getDefault() {
        return AG_EAS_GEO_FLUX_DAILY;
    }
}
