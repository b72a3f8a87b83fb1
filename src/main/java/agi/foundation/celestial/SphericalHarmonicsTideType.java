package agi.foundation.celestial;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

/**
 * Identifies which tides to include with a particular gravity model.
 */
public enum SphericalHarmonicsTideType implements Enumeration {
	/**
	 * None indicates that no tides exist.
	 */
	NONE(0),
	/**
	 * PermanentTideOnly indicates that the permanent tide is the only tidal term.  This setting
	 *			requires a gravity model file which uses a tide free convention and will include the
	 *			permanent tide to make a convention of mean tide for the gravity model.
	 */
	PERMANENT_TIDE_ONLY(1);

	/**
	 * This is the stable numeric code; getFromValue maps it back to the constant.
	 */
	private final int value;

	private SphericalHarmonicsTideType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	@Nonnull
	public static SphericalHarmonicsTideType getFromValue(int value) {
		switch (value) {
			case 0:
				return SphericalHarmonicsTideType.NONE;
			case 1:
				return SphericalHarmonicsTideType.PERMANENT_TIDE_ONLY;
			default:
				// Only codes 0 and 1 are defined; any other code throws IllegalArgumentException.
				throw new IllegalArgumentException("Undefined enum value.");
		}
	}

	@Nonnull
	public static SphericalHarmonicsTideType getDefault() {
		// The default includes no tides.
		return SphericalHarmonicsTideType.NONE;
	}
}
