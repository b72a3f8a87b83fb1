package agi.foundation.coordinates;

import agi.foundation.compatibility.ValueType;

import javax.annotation.Nonnull;

/**
 * A 3 by 3 matrix, indices 0-based. Immutable.
 */
public final class Matrix3By3 implements ValueType {
	private final double[] m_values;

	/**
	 * Initializes the rotation matrix R of a quaternion, with {@code R.multiply(v)} equal to
	 * {@code v.rotate(rotation)}.
	 * @param rotation The rotation.
	 */
	public Matrix3By3(@Nonnull UnitQuaternion rotation) {
		double w = rotation.getW();
		double x = rotation.getX();
		double y = rotation.getY();
		double z = rotation.getZ();
		m_values = new double[] {
				1.0 - 2.0 * (y * y + z * z), 2.0 * (x * y - w * z), 2.0 * (x * z + w * y),
				2.0 * (x * y + w * z), 1.0 - 2.0 * (x * x + z * z), 2.0 * (y * z - w * x),
				2.0 * (x * z - w * y), 2.0 * (y * z + w * x), 1.0 - 2.0 * (x * x + y * y)};
	}

	/**
	 * Initializes a matrix from its elements, row by row (mRC = row R, column C).
	 * @param m11 Row 1, column 1.
	 * @param m12 Row 1, column 2.
	 * @param m13 Row 1, column 3.
	 * @param m21 Row 2, column 1.
	 * @param m22 Row 2, column 2.
	 * @param m23 Row 2, column 3.
	 * @param m31 Row 3, column 1.
	 * @param m32 Row 3, column 2.
	 * @param m33 Row 3, column 3.
	 */
	public Matrix3By3(double m11, double m12, double m13, double m21, double m22, double m23, double m31, double m32, double m33) {
		m_values = new double[] {m11, m12, m13, m21, m22, m23, m31, m32, m33};
	}

	/**
	 * Gets an element.
	 * @param row The row, 0 to 2.
	 * @param column The column, 0 to 2.
	 * @return The element.
	 */
	public double get(int row, int column) {
		return m_values[3 * row + column];
	}

	/**
	 * Multiplies this matrix and a column vector.
	 * @param vector The vector.
	 * @return this * vector.
	 */
	@Nonnull
	public Cartesian multiply(@Nonnull Cartesian vector) {
		double[] m = m_values;
		double x = vector.getX();
		double y = vector.getY();
		double z = vector.getZ();
		return new Cartesian(m[0] * x + m[1] * y + m[2] * z, m[3] * x + m[4] * y + m[5] * z, m[6] * x + m[7] * y + m[8] * z);
	}
}
