package agi.foundation.celestial;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

/**
 * Enum used to indicate how coefficient of reflectivity should be computed for radiation pressure effects.
 */
public enum CoefficientOfReflectivityType implements Enumeration {

    /*
     * Specifies that the vehicle is a blackbody, absorbing all impacting radiation.
     */
    BLACK_BODY(0),

    /*
     * Specifies a general radiation pressure effect with a pre-computed coefficient of reflectivity.
     */
    RADIATION_PRESSURE(1);

    /**
     * Each constant carries its own fixed number, so reordering the constants does not change
     * getValue or getFromValue.
     */
    private CoefficientOfReflectivityType(int value) {
        this.value = value;
    }
    private final int value;

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Gets the enum constant for the given numeric value.
     */
    @Nonnull
    public static CoefficientOfReflectivityType getFromValue(int value) {
        // Inverse of getValue. Any number other than 0 or 1 throws instead of falling back to the
        // default.
        switch (value) {
            case 0:
                return BLACK_BODY;
            case 1:
                return RADIATION_PRESSURE;
            default:
                throw new IllegalArgumentException("Undefined enum value.");
        }
    }

    /**
     * Gets the default value for this enum.
     */
    @Nonnull
    public static CoefficientOfReflectivityType getDefault() {
        return CoefficientOfReflectivityType.BLACK_BODY;
    }
}
