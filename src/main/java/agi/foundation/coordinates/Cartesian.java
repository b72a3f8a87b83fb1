package agi.foundation.coordinates;

import agi.foundation.compatibility.ValueType;

import javax.annotation.Nonnull;

/**
 * A set of rectangular coordinates (x, y, z). Immutable.
 */
public final class Cartesian implements ValueType {
	private static final Cartesian s_zero = new Cartesian();

	private final double m_x;
	private final double m_y;
	private final double m_z;

	/** Initializes the zero vector. */
	public Cartesian() {
		this(0.0, 0.0, 0.0);
	}

	/**
	 * Initializes a vector from its components.
	 * @param x The x coordinate.
	 * @param y The y coordinate.
	 * @param z The z coordinate.
	 */
	public Cartesian(double x, double y, double z) {
		m_x = x;
		m_y = y;
		m_z = z;
	}

	/** Gets the zero vector. @return (0, 0, 0). */
	@Nonnull
	public static Cartesian getZero() {
		return s_zero;
	}

	/** Gets the x coordinate. @return x. */
	public double getX() {
		return m_x;
	}

	/** Gets the y coordinate. @return y. */
	public double getY() {
		return m_y;
	}

	/** Gets the z coordinate. @return z. */
	public double getZ() {
		return m_z;
	}

	/** Gets the length. @return The magnitude. */
	public double getMagnitude() {
		return Math.sqrt(getMagnitudeSquared());
	}

	/** Gets the squared length. @return The squared magnitude. */
	public double getMagnitudeSquared() {
		return m_x * m_x + m_y * m_y + m_z * m_z;
	}

	/**
	 * Gets the unit vector in this direction.
	 * @return The normalized vector.
	 * @throws ArithmeticException if the vector has zero or infinite length.
	 */
	@Nonnull
	public UnitCartesian normalize() {
		return new UnitCartesian(m_x, m_y, m_z);
	}

	/**
	 * Gets the unit vector in this direction and the length.
	 * @param magnitude An array whose element 0 receives the length.
	 * @return The normalized vector.
	 */
	@Nonnull
	public UnitCartesian normalize(@Nonnull double[] magnitude) {
		magnitude[0] = getMagnitude();
		return normalize();
	}

	/** Gets the opposite vector. @return -this. */
	@Nonnull
	public Cartesian invert() {
		return new Cartesian(-m_x, -m_y, -m_z);
	}

	/**
	 * Multiplies by a scalar.
	 * @param scalar The factor.
	 * @return The scaled vector.
	 */
	@Nonnull
	public Cartesian multiply(double scalar) {
		return new Cartesian(m_x * scalar, m_y * scalar, m_z * scalar);
	}

	/**
	 * Divides by a scalar.
	 * @param scalar The divisor.
	 * @return The divided vector.
	 */
	@Nonnull
	public Cartesian divide(double scalar) {
		return new Cartesian(m_x / scalar, m_y / scalar, m_z / scalar);
	}

	/**
	 * Adds another vector.
	 * @param other The vector to add.
	 * @return The sum.
	 */
	@Nonnull
	public Cartesian add(@Nonnull Cartesian other) {
		return new Cartesian(m_x + other.m_x, m_y + other.m_y, m_z + other.m_z);
	}

	/**
	 * Subtracts another vector.
	 * @param other The vector to subtract.
	 * @return this - other.
	 */
	@Nonnull
	public Cartesian subtract(@Nonnull Cartesian other) {
		return new Cartesian(m_x - other.m_x, m_y - other.m_y, m_z - other.m_z);
	}

	/**
	 * Gets the dot product.
	 * @param other The other vector.
	 * @return this . other.
	 */
	public double dot(@Nonnull Cartesian other) {
		return m_x * other.m_x + m_y * other.m_y + m_z * other.m_z;
	}

	/**
	 * Gets the cross product.
	 * @param other The other vector.
	 * @return this x other.
	 */
	@Nonnull
	public Cartesian cross(@Nonnull Cartesian other) {
		return new Cartesian(m_y * other.m_z - m_z * other.m_y, m_z * other.m_x - m_x * other.m_z, m_x * other.m_y - m_y * other.m_x);
	}

	/**
	 * Expresses this vector in axes rotated by a quaternion; equal to
	 * {@code new Matrix3By3(rotation).multiply(this)}.
	 * @param rotation The rotation.
	 * @return The rotated vector.
	 */
	@Nonnull
	public Cartesian rotate(@Nonnull UnitQuaternion rotation) {
		return new Matrix3By3(rotation).multiply(this);
	}

	/**
	 * Determines whether all components equal those of another vector.
	 * @param other The other vector.
	 * @return {@code true} if equal.
	 */
	public boolean equalsType(Cartesian other) {
		return other != null && m_x == other.m_x && m_y == other.m_y && m_z == other.m_z;
	}

	/**
	 * Determines whether each component is within epsilon of another vector's.
	 * @param other The other vector.
	 * @param epsilon The tolerance.
	 * @return {@code true} if every component differs by at most epsilon.
	 */
	public boolean equalsEpsilon(Cartesian other, double epsilon) {
		return other != null && Math.abs(m_x - other.m_x) <= epsilon && Math.abs(m_y - other.m_y) <= epsilon
				&& Math.abs(m_z - other.m_z) <= epsilon;
	}

	/** Adds two vectors. @param left The first vector. @param right The second. @return left + right. */
	@Nonnull
	public static Cartesian add(@Nonnull Cartesian left, @Nonnull Cartesian right) {
		return left.add(right);
	}

	/** Subtracts two vectors. @param left The first vector. @param right The second. @return left - right. */
	@Nonnull
	public static Cartesian subtract(@Nonnull Cartesian left, @Nonnull Cartesian right) {
		return left.subtract(right);
	}

	/** Multiplies a vector by a factor. @param left The vector. @param right The factor. @return left * right. */
	@Nonnull
	public static Cartesian multiply(@Nonnull Cartesian left, double right) {
		return left.multiply(right);
	}

	/** Multiplies a factor by a vector. @param left The factor. @param right The vector. @return left * right. */
	@Nonnull
	public static Cartesian multiply(double left, @Nonnull Cartesian right) {
		return right.multiply(left);
	}

	/** Divides a vector by a divisor. @param left The vector. @param right The divisor. @return left / right. */
	@Nonnull
	public static Cartesian divide(@Nonnull Cartesian left, double right) {
		return left.divide(right);
	}

	/** Converts a unit vector. @param value A unit vector. @return The same vector as a Cartesian. */
	@Nonnull
	public static Cartesian toCartesian(@Nonnull UnitCartesian value) {
		return new Cartesian(value.getX(), value.getY(), value.getZ());
	}

	/** Two vectors are equal when all components are equal. */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Cartesian && equalsType((Cartesian) obj);
	}

	/** Hashes the components (adding 0.0 makes -0.0 hash like the equal 0.0). */
	@Override
	public int hashCode() {
		return 31 * (31 * Double.hashCode(m_x + 0.0) + Double.hashCode(m_y + 0.0)) + Double.hashCode(m_z + 0.0);
	}

	/** Gives the components as text. */
	@Override
	public String toString() {
		return "(" + m_x + ", " + m_y + ", " + m_z + ")";
	}
}
