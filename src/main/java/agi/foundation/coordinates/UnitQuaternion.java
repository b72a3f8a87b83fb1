package agi.foundation.coordinates;

import agi.foundation.compatibility.ValueType;

import javax.annotation.Nonnull;

/**
 * A unit quaternion (w, x, y, z) describing a rotation of axes. A vector v is expressed in the
 * rotated axes by {@code v.rotate(q)} = q v q* (Hamilton product, v as a pure quaternion), so
 * {@code UnitQuaternion(axis, angle)} is (cos(angle/2), -axis sin(angle/2)). Composition:
 * {@code v.rotate(a.multiply(b)) == v.rotate(b).rotate(a)}, where {@code multiply} is the Hamilton
 * product. Immutable.
 */
public final class UnitQuaternion implements ValueType {
	private static final UnitQuaternion s_identity = new UnitQuaternion(1.0, 0.0, 0.0, 0.0);

	private final double m_w;
	private final double m_x;
	private final double m_y;
	private final double m_z;

	/**
	 * Initializes a quaternion from its components, normalized to unit length.
	 * @param w The scalar part.
	 * @param x The x component of the vector part.
	 * @param y The y component of the vector part.
	 * @param z The z component of the vector part.
	 * @throws ArithmeticException if all components are zero.
	 */
	public UnitQuaternion(double w, double x, double y, double z) {
		double magnitude = Math.sqrt(w * w + x * x + y * y + z * z);
		if (magnitude == 0.0 || Double.isInfinite(magnitude)) {
			throw new ArithmeticException("A quaternion of zero or infinite length cannot be normalized.");
		}
		m_w = w / magnitude;
		m_x = x / magnitude;
		m_y = y / magnitude;
		m_z = z / magnitude;
	}

	/**
	 * Initializes the rotation of axes by +angle about an axis: for axis Z,
	 * {@code v.rotate(q)} = (x cos + y sin, -x sin + y cos, z).
	 * @param axis The rotation axis.
	 * @param angle The angle in radians.
	 */
	public UnitQuaternion(@Nonnull UnitCartesian axis, double angle) {
		this(Math.cos(0.5 * angle), -axis.getX() * Math.sin(0.5 * angle), -axis.getY() * Math.sin(0.5 * angle),
				-axis.getZ() * Math.sin(0.5 * angle));
	}

	/** Gets the identity rotation. @return (1, 0, 0, 0). */
	@Nonnull
	public static UnitQuaternion getIdentity() {
		return s_identity;
	}

	/** Gets the scalar part. @return w. */
	public double getW() {
		return m_w;
	}

	/** Gets the x component of the vector part. @return x. */
	public double getX() {
		return m_x;
	}

	/** Gets the y component of the vector part. @return y. */
	public double getY() {
		return m_y;
	}

	/** Gets the z component of the vector part. @return z. */
	public double getZ() {
		return m_z;
	}

	/**
	 * Composes rotations (Hamilton product this * other): rotating by the result equals rotating
	 * by {@code other} first and then by this.
	 * @param other The rotation applied first.
	 * @return The composed rotation.
	 */
	@Nonnull
	public UnitQuaternion multiply(@Nonnull UnitQuaternion other) {
		double w = other.m_w;
		double x = other.m_x;
		double y = other.m_y;
		double z = other.m_z;
		return new UnitQuaternion(m_w * w - m_x * x - m_y * y - m_z * z, m_w * x + m_x * w + m_y * z - m_z * y,
				m_w * y - m_x * z + m_y * w + m_z * x, m_w * z + m_x * y - m_y * x + m_z * w);
	}

	/**
	 * Gets the inverse rotation.
	 * @return (w, -x, -y, -z).
	 */
	@Nonnull
	public UnitQuaternion conjugate() {
		return new UnitQuaternion(m_w, -m_x, -m_y, -m_z);
	}

	/**
	 * Determines whether two quaternions have equal components.
	 * @param left The first quaternion.
	 * @param right The second quaternion.
	 * @return {@code true} if all components are equal.
	 */
	public static boolean equals(UnitQuaternion left, UnitQuaternion right) {
		return left == null ? right == null : left.equals(right);
	}

	/** Two quaternions are equal when all components are equal. */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UnitQuaternion)) {
			return false;
		}
		UnitQuaternion o = (UnitQuaternion) obj;
		return m_w == o.m_w && m_x == o.m_x && m_y == o.m_y && m_z == o.m_z;
	}

	/** Hashes the components (adding 0.0 makes -0.0 hash like the equal 0.0). */
	@Override
	public int hashCode() {
		return 31 * (31 * (31 * Double.hashCode(m_w + 0.0) + Double.hashCode(m_x + 0.0)) + Double.hashCode(m_y + 0.0)) + Double.hashCode(m_z + 0.0);
	}
}
