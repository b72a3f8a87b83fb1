/*
 * Lists the six outcomes a lifetime calculation can report, each with a fixed integer code from 0
 * to 5; getFromValue maps a code back to its constant, and getDefault gives CALCULATION_COMPLETE,
 * the status a new result object holds until one is set.
 */
package agi.foundation.propagators;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

public enum LifetimeCalculationStatus implements Enumeration
{
    CALCULATION_COMPLETE(0),
    EARLY_DECAY(1),
    NO_DECAY(2),
    CANCELLED(3),
    NO_DECAY_ORBIT(4),
    NO_DECAY_DURATION(5);

    private final int value;

    LifetimeCalculationStatus(int v)
    {
        value = v;
    }

    public int getValue()
    {
        return value;
    }

    @Nonnull
    public static LifetimeCalculationStatus getFromValue(int inputValue)
    {
        // Only codes 0 to 5 map back, so getValue and getFromValue round-trip; any other code,
        // such as 6, throws IllegalArgumentException.
        switch (inputValue)
        {
            case 0:
                return CALCULATION_COMPLETE;

            case 1:
                return EARLY_DECAY;

            case 2:
                return NO_DECAY;

            case 3:
                return CANCELLED;

            case 4:
                return NO_DECAY_ORBIT;

            case 5:
                return NO_DECAY_DURATION;

            default:
                throw new IllegalArgumentException("Undefined enum value.");
        }
    }

    @Nonnull
    public static LifetimeCalculationStatus getDefault()
    {
        return CALCULATION_COMPLETE;
    }
}
