package agi.foundation.coordinates;

import agi.foundation.compatibility.ValueType;

import javax.annotation.Nonnull;

/**
 * A vector of unit length. Immutable.
 */
public final class UnitCartesian implements ValueType {
	private final double m_x;
	private final double m_y;
	private final double m_z;

	/**
	 * Initializes the unit vector in the direction of (x, y, z).
	 * @param x The x component.
	 * @param y The y component.
	 * @param z The z component.
	 * @throws ArithmeticException if the vector has zero or infinite length.
	 */
	public UnitCartesian(double x, double y, double z) {
		double magnitude = Math.sqrt(x * x + y * y + z * z);
		if (magnitude == 0.0 || Double.isInfinite(magnitude)) {
			throw new ArithmeticException("A vector of zero or infinite length cannot be normalized.");
		}
		m_x = x / magnitude;
		m_y = y / magnitude;
		m_z = z / magnitude;
	}

	/** Gets the x component. @return x. */
	public double getX() {
		return m_x;
	}

	/** Gets the y component. @return y. */
	public double getY() {
		return m_y;
	}

	/** Gets the z component. @return z. */
	public double getZ() {
		return m_z;
	}

	/**
	 * Multiplies a unit vector by a scalar.
	 * @param unit The unit vector.
	 * @param scalar The factor.
	 * @return The scaled vector.
	 */
	@Nonnull
	public static Cartesian multiply(@Nonnull UnitCartesian unit, double scalar) {
		return new Cartesian(unit.m_x * scalar, unit.m_y * scalar, unit.m_z * scalar);
	}
}
