package agi.foundation.celestial;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

/**
 * Describes the role that a force model takes in orbit propagation.
 */
public enum RoleOfForce implements Enumeration
{
	/**
	 * Forces that have a principal role in orbit propagation.
	 */
	PRINCIPAL(0),

	/**
	 * Forces that have a perturbation role in orbit propagation.
	 */
	PERTURBATION(1),

	/**
	 * Forces that can participate in an orbit propagation in more than one role.
	 */
	MIXED(2)
	;

    /**
     * These integer values, not the ordinals, are the stable mapping. getFromValue must be kept in
     * step with them.
     */
    private final int value;

    RoleOfForce(final int value)
    {
        this.value = value;
    }

    /**
     * Returns the integer value matching the enumerated value.
     */
    public int getValue()
    {
        return this.value;
    }

    /**
     * Returns the enumerated value matching the specified integer value.
     * @param value The integer value to convert.
     * @return The matching enumerated value.
     */
    @Nonnull
    public static RoleOfForce getFromValue(final int value)
    {
        // Any integer other than 0, 1 or 2 is rejected with IllegalArgumentException rather than
        // mapped to a default.
        switch (value)
        {
            case 0:
                return PRINCIPAL;
            case 1:
                return PERTURBATION;
            case 2:
                return MIXED;
            default:
                throw new IllegalArgumentException("Undefined enum value.");
        }
    }

    /**
     * Returns the default value, which is PRINCIPAL.
     */
    @Nonnull
    public static RoleOfForce getDefault()
    {
        return PRINCIPAL;
    }
}
