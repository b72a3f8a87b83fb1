package agi.foundation.coordinates;

import javax.annotation.Nonnull;

/**
 * Helpers for orbital elements.
 */
public final class OrbitalElements {
	private OrbitalElements() {
	}

	/**
	 * Computes the period of a Keplerian orbit, 2 pi sqrt(a^3 / mu).
	 * @param inverseSemimajorAxis The reciprocal of the semimajor axis, 1/m.
	 * @param gravitationalParameter The gravitational parameter, m^3/s^2.
	 * @param period An array whose element 0 receives the period in seconds (0 when none exists).
	 * @return {@code false} if the orbit is not closed (inverse semimajor axis &lt;= 0).
	 */
	public static boolean tryComputePeriod(double inverseSemimajorAxis, double gravitationalParameter, @Nonnull double[] period) {
		if (!(inverseSemimajorAxis > 0.0)) {
			period[0] = 0.0;
			return false;
		}
		period[0] = 2.0 * Math.PI / Math.sqrt(gravitationalParameter * inverseSemimajorAxis * inverseSemimajorAxis * inverseSemimajorAxis);
		return true;
	}
}
