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
		if (row < 0 || row > 2 || column < 0 || column > 2) {
			throw new IndexOutOfBoundsException("(" + row + ", " + column + ") is outside a 3 x 3 matrix.");
		}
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

	/**
	 * Multiplies this matrix and another.
	 * @param other The right matrix.
	 * @return this * other.
	 */
	@Nonnull
	public Matrix3By3 multiply(@Nonnull Matrix3By3 other) {
		double[] r = new double[9];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				r[3 * i + j] = m_values[3 * i] * other.m_values[j] + m_values[3 * i + 1] * other.m_values[3 + j]
						+ m_values[3 * i + 2] * other.m_values[6 + j];
			}
		}
		return new Matrix3By3(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8]);
	}

	/**
	 * Gets the transpose.
	 * @return The transposed matrix.
	 */
	@Nonnull
	public Matrix3By3 transpose() {
		double[] m = m_values;
		return new Matrix3By3(m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8]);
	}

	/** Two matrices are equal when all elements are equal. */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Matrix3By3 && java.util.Arrays.equals(m_values, ((Matrix3By3) obj).m_values);
	}

	/** Hashes the elements. */
	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(m_values);
	}
}
