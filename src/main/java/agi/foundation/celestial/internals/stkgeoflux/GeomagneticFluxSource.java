package agi.foundation.celestial.internals.stkgeoflux;

import agi.foundation.compatibility.Enumeration;
import agi.foundation.compatibility.annotations.Internal;

import javax.annotation.Nonnull;

/**

 The values that represent a geomagnetic flux source.


 */
@Deprecated
@Internal
public enum GeomagneticFluxSource implements Enumeration {
    /**
     * The int codes are explicit and are decoded by getFromValue; keep the two in step.
     */
    AG_EAS_GEO_FLUX_KP(0),
    AG_EAS_GEO_FLUX_AP(1),
    AG_EAS_GEO_FLUX_NATIVE(2);

    private final int value;

    /**
     Private constructor of GeomagneticFluxSource.


     */
    GeomagneticFluxSource(int value) {
        this.value = value;
    }

    /**
     Returns the int value of the GeomagneticFluxSource.


     */
    @Override
    public int getValue() {
        return value;
    }

    /**
     Returns the GeomagneticFluxSource for the given int value.


     */
    @Nonnull
    public static GeomagneticFluxSource getFromValue(final int value) {
        // Any value other than 0, 1 or 2 throws IllegalArgumentException.
        switch (value) {
            case 0:
                return AG_EAS_GEO_FLUX_KP;
            case 1:
                return AG_EAS_GEO_FLUX_AP;
            case 2:
                return AG_EAS_GEO_FLUX_NATIVE;
        }
        throw new IllegalArgumentException("Undefined enum value.");
    }

    /**
     Returns the default GeomagneticFluxSource.


     */
    @Nonnull
    public static GeomagneticFluxSource getDefault() {
        // Kp is the source used when none is set.
        return AG_EAS_GEO_FLUX_KP;
    }
}
