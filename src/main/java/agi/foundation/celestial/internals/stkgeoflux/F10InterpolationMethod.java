package agi.foundation.celestial.internals.stkgeoflux;

import agi.foundation.compatibility.Enumeration;
import agi.foundation.compatibility.annotations.Internal;

import javax.annotation.Nonnull;

/**

 F10.7 观测数据的内插方法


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
     F10InterpolationMethod 的私有构造函数


     */
    F10InterpolationMethod(int value) {
        this.value = value;
    }

    /**
     返回 F10InterpolationMethod 的整数值。


     */
    @Override
    public int getValue() {
        return value;
    }

    /**

     返回传递的整数值的相应 F10InterpolationMethod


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

     返回默认的 F10InterpolationMethod


     */
    @Nonnull
    public static F10InterpolationMethod getDefault() {
        // By default no interpolation is applied.
        return AG_EAS_F10INTERP_NONE;
    }
}
