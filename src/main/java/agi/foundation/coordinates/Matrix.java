package agi.foundation.coordinates;

import javax.annotation.Nonnull;

/**
 * A matrix of doubles with 0-based row and column indices.
 */
public abstract class Matrix {
	/** Initializes a new instance. */
	protected Matrix() {
	}

	/** Gets the number of rows. @return The row count. */
	public abstract int getRowCount();

	/** Gets the number of columns. @return The column count. */
	public abstract int getColumnCount();

	/**
	 * Gets an element.
	 * @param row The row, from 0.
	 * @param column The column, from 0.
	 * @return The element.
	 */
	public abstract double get(int row, int column);

	/**
	 * Sets an element.
	 * @param row The row, from 0.
	 * @param column The column, from 0.
	 * @param value The new value.
	 */
	public abstract void set(int row, int column, double value);

	/**
	 * Multiplies two matrices.
	 * @param left The left matrix (n x k).
	 * @param right The right matrix (k x m).
	 * @return The product (n x m).
	 */
	@Nonnull
	public static Matrix multiply(@Nonnull Matrix left, @Nonnull Matrix right) {
		DenseMatrix result = new DenseMatrix(left.getRowCount(), right.getColumnCount());
		for (int r = 0; r < left.getRowCount(); r++) {
			for (int c = 0; c < right.getColumnCount(); c++) {
				double sum = 0.0;
				for (int k = 0; k < left.getColumnCount(); k++) {
					sum += left.get(r, k) * right.get(k, c);
				}
				result.set(r, c, sum);
			}
		}
		return result;
	}

	/**
	 * Multiplies a matrix by a scalar.
	 * @param scalar The factor.
	 * @param matrix The matrix.
	 * @return The scaled matrix.
	 */
	@Nonnull
	public static Matrix multiply(double scalar, @Nonnull Matrix matrix) {
		DenseMatrix result = new DenseMatrix(matrix.getRowCount(), matrix.getColumnCount());
		for (int r = 0; r < matrix.getRowCount(); r++) {
			for (int c = 0; c < matrix.getColumnCount(); c++) {
				result.set(r, c, scalar * matrix.get(r, c));
			}
		}
		return result;
	}

	/**
	 * Multiplies a 3 by 3 matrix and a matrix with three rows.
	 * @param left The 3 by 3 matrix.
	 * @param right The right matrix (3 x m).
	 * @return The product (3 x m).
	 */
	@Nonnull
	public static Matrix multiply(@Nonnull Matrix3By3 left, @Nonnull Matrix right) {
		DenseMatrix l = new DenseMatrix(3, 3);
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				l.set(r, c, left.get(r, c));
			}
		}
		return multiply(l, right);
	}

	/**
	 * Adds two matrices into a result matrix (which may be one of them).
	 * @param left The first matrix.
	 * @param right The second matrix.
	 * @param result The matrix that receives left + right.
	 */
	public static void addAssign(@Nonnull Matrix left, @Nonnull Matrix right, @Nonnull Matrix result) {
		combine(left, right, result, 1.0);
	}

	/**
	 * Subtracts two matrices into a result matrix (which may be one of them).
	 * @param left The first matrix.
	 * @param right The matrix to subtract.
	 * @param result The matrix that receives left - right.
	 */
	public static void subtractAssign(@Nonnull Matrix left, @Nonnull Matrix right, @Nonnull Matrix result) {
		combine(left, right, result, -1.0);
	}

	private static void combine(Matrix left, Matrix right, Matrix result, double sign) {
		for (int r = 0; r < left.getRowCount(); r++) {
			for (int c = 0; c < left.getColumnCount(); c++) {
				result.set(r, c, left.get(r, c) + sign * right.get(r, c));
			}
		}
	}

	/**
	 * Determines whether another matrix has the same size and every element within epsilon.
	 * @param other The other matrix.
	 * @param epsilon The tolerance.
	 * @return {@code true} if the matrices agree.
	 */
	public boolean equalsEpsilon(Matrix other, double epsilon) {
		if (other == null || other.getRowCount() != getRowCount() || other.getColumnCount() != getColumnCount()) {
			return false;
		}
		for (int r = 0; r < getRowCount(); r++) {
			for (int c = 0; c < getColumnCount(); c++) {
				if (!(Math.abs(get(r, c) - other.get(r, c)) <= epsilon)) {
					return false;
				}
			}
		}
		return true;
	}
}
