/*
 * Gives each flux data source a fixed int code, 0 to 2 in declaration order, and converts between
 * code and constant; getFromValue is the inverse of getValue for every constant.
 */
package agi.foundation.celestial.internals.stkgeoflux;

import agi.foundation.compatibility.Enumeration;
import agi.foundation.compatibility.annotations.Internal;

import javax.annotation.Nonnull;

/**

 The values that represent a flux data source.


 */
@Deprecated
@Internal
@SuppressWarnings({"UnusedDeclaration"})
public enum FluxDataSource implements Enumeration {
    AG_EAS_FLUX_DATA_FINAL(0),
    AG_EAS_FLUX_DATA_PREDICT(1),
    AG_EAS_FLUX_DATA_FIT(2);

    // Kept apart from ordinal(), so each code stays the same even if the constants are reordered.
    private final int value;


    FluxDataSource(final int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return this.value;
    }


    @Nonnull
    public static FluxDataSource getFromValue(final int fluxDataSource) {
        switch (fluxDataSource) {
            case 0:
                return AG_EAS_FLUX_DATA_FINAL;
            case 1:
                return AG_EAS_FLUX_DATA_PREDICT;
            case 2:
                return AG_EAS_FLUX_DATA_FIT;
        }
        // Any code other than 0, 1 or 2 ends here with an exception.
        throw new IllegalArgumentException("Undefined enum value.");
    }


    @Nonnull
    public static FluxDataSource getDefault() {
        return AG_EAS_FLUX_DATA_FINAL;
    }
}
