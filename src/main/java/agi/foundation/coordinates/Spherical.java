package agi.foundation.coordinates;

import agi.foundation.compatibility.ValueType;

import javax.annotation.Nonnull;

/**
 * Spherical coordinates: clock angle (from +x toward +y in the xy plane), cone angle (from +z)
 * and magnitude. Immutable.
 */
public final class Spherical implements ValueType {
	private final double m_clock;
	private final double m_cone;
	private final double m_magnitude;

	/**
	 * Initializes the spherical coordinates of a rectangular vector.
	 * @param cartesian The vector.
	 */
	public Spherical(@Nonnull Cartesian cartesian) {
		m_magnitude = cartesian.getMagnitude();
		m_clock = Math.atan2(cartesian.getY(), cartesian.getX());
		m_cone = Math.atan2(Math.hypot(cartesian.getX(), cartesian.getY()), cartesian.getZ());
	}

	/** Gets the clock angle, atan2(y, x), in radians. @return The clock angle. */
	public double getClock() {
		return m_clock;
	}

	/** Gets the cone angle from +z, 0 to pi, in radians. @return The cone angle. */
	public double getCone() {
		return m_cone;
	}

	/** Gets the length. @return The magnitude. */
	public double getMagnitude() {
		return m_magnitude;
	}
}
