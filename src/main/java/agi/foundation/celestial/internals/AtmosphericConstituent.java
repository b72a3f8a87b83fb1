package agi.foundation.celestial.internals;

import agi.foundation.compatibility.Enumeration;
import agi.foundation.compatibility.annotations.Internal;

import javax.annotation.Nonnull;

/** The values for Atmospheric Constituent flags to use.
 *  @deprecated This type is for internal use only.
*/
@Deprecated @Internal public enum AtmosphericConstituent implements Enumeration
{
	/**
	 * Temperature only.
	 */
	TEMPERATURE_ONLY(0),
	/**
	 * Hydrogen Density.
	 */
	HYDROGEN(1),
	/**
	 * Helium Density.
	 */
	HELIUM(4),
	/**
	 * Monatomic Nitrogen Density.
	 */
	NITROGEN_MONATOMIC(14),
	/**
	 * Monatomic Oxygen Density.
	 */
	OXYGEN_MONATOMIC(16),
	/**
	 * Anomalous Oxygen Density.
	 */
	OXYGEN_ANOMALOUS(17),
	/**
	 * Diatomic Nitrogen Density.
	 */
	NITROGEN_DIATOMIC(28),
	/**
	 * Diatomic Oxygen Density.
	 */
	OXYGEN_DIATOMIC(32),
	/**
	 * Argon Density.
	 */
	ARGON(40),
	/**
	 * All constituents density.
	 */
	ALL(48),
	/**
	 * Monatomic and Diatomic Oxygen Density.
	 */
	OXYGEN_MONATOMIC_PLUS_DIATOMIC(49);

	private final int value;

	/**
	 * Initializes a new instance of this type.
	 */
	AtmosphericConstituent(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	/**
	 * Accepts only the eleven listed codes. Any other integer, including one between listed codes
	 * such as 2, throws IllegalArgumentException.
	 */
	@Nonnull
	public static AtmosphericConstituent getFromValue(int value)
	{

		switch (value)
		{
			case 0:
				return TEMPERATURE_ONLY;

			case 1:
				return HYDROGEN;

			case 4:
				return HELIUM;

			case 14:
				return NITROGEN_MONATOMIC;

			case 16:
				return OXYGEN_MONATOMIC;

			case 17:
				return OXYGEN_ANOMALOUS;

			case 28:
				return NITROGEN_DIATOMIC;

			case 32:
				return OXYGEN_DIATOMIC;

			case 40:
				return ARGON;

			case 48:
				return ALL;

			case 49:
				return OXYGEN_MONATOMIC_PLUS_DIATOMIC;

			default:
				throw new IllegalArgumentException("Undefined enum value.");
		}
	}

	/**
	 * The default is TEMPERATURE_ONLY, the member whose value is 0.
	 */
	@Nonnull
	public static AtmosphericConstituent getDefault()
	{
		return TEMPERATURE_ONLY;
	}
}
