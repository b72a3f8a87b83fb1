package agi.foundation.celestial.internals;

import agi.foundation.compatibility.Enumeration;
import agi.foundation.compatibility.annotations.Internal;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Internal array sizes.
 * @deprecated This type is for internal use only.
 */
@Deprecated
@Internal
public enum ArraySizes implements Enumeration
{
	/**
	 * Its 26 matches the length of the switch list in Cswtype, which sizes its two switch arrays
	 * from this value.
	 */
	SETTINGS(26),

	MAX_SPLINE(12);

	private final int value;

	/**
	 * Initializes a new instance of this type.
	 */
	ArraySizes(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	@Nonnull
	public static ArraySizes getFromValue(int value)
	{

		// Only 26 and 12 map to a member; any other value throws IllegalArgumentException.
		switch (value)
		{
			case 26:
				return SETTINGS;

			case 12:
				return MAX_SPLINE;

			default:
				throw new IllegalArgumentException("Undefined enum value.");
		}
	}

	/**
	 * Returns null because no member acts as a default.
	 */
	@Nullable
	public static ArraySizes getDefault()
	{
		return null;
	}
}
