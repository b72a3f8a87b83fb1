/*
 * Names the three ways a lifetime calculation can be bounded, each with a fixed integer code;
 * getFromValue maps a code back to its constant, and getDefault gives LIMIT_ORBIT_COUNT, the
 * propagator's starting limit type.
 */
package agi.foundation.propagators;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

public enum LifetimeCalculationLimitType implements Enumeration
{
    LIMIT_ORBIT_COUNT(0),
    LIMIT_DURATION(1),
    LIMIT_ALL(2);

    private final int value;

    LifetimeCalculationLimitType(int v)
    {
        value = v;
    }

    public int getValue()
    {
        return value;
    }

    @Nonnull
    public static LifetimeCalculationLimitType getFromValue(int inputValue)
    {
        // Only codes 0 to 2 map back, so getValue and getFromValue round-trip; any other code,
        // such as 3 or -1, throws IllegalArgumentException.
        switch (inputValue)
        {
            case 0:
                return LIMIT_ORBIT_COUNT;

            case 1:
                return LIMIT_DURATION;

            case 2:
                return LIMIT_ALL;

            default:
                throw new IllegalArgumentException("Undefined enum value.");
        }
    }

    @Nonnull
    public static LifetimeCalculationLimitType getDefault()
    {
        return LIMIT_ORBIT_COUNT;
    }
}
