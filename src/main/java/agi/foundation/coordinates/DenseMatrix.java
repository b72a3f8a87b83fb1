package agi.foundation.coordinates;

/**
 * A matrix whose elements are all stored, row by row.
 */
public class DenseMatrix extends Matrix {
	private final int m_rows;
	private final int m_columns;
	private final double[] m_values;

	/**
	 * Initializes a zero matrix.
	 * @param rows The number of rows.
	 * @param columns The number of columns.
	 */
	public DenseMatrix(int rows, int columns) {
		if (rows < 0 || columns < 0) {
			throw new IllegalArgumentException("The matrix dimensions must not be negative.");
		}
		m_rows = rows;
		m_columns = columns;
		m_values = new double[rows * columns];
	}

	/**
	 * Initializes a matrix from values given column by column.
	 * @param values The values in column-major order; the length must be a multiple of {@code rows}.
	 * @param rows The number of rows.
	 */
	public DenseMatrix(double[] values, int rows) {
		this(rows, rows == 0 ? 0 : values.length / rows);
		if (m_rows * m_columns != values.length) {
			throw new IllegalArgumentException("The number of values is not a multiple of the number of rows.");
		}
		for (int i = 0; i < values.length; i++) {
			set(i % rows, i / rows, values[i]);
		}
	}

	@Override
	public int getRowCount() {
		return m_rows;
	}

	@Override
	public int getColumnCount() {
		return m_columns;
	}

	@Override
	public double get(int row, int column) {
		return m_values[index(row, column)];
	}

	@Override
	public void set(int row, int column, double value) {
		m_values[index(row, column)] = value;
	}

	/** Sets every element to zero. */
	public void clear() {
		java.util.Arrays.fill(m_values, 0.0);
	}

	private int index(int row, int column) {
		if (row < 0 || row >= m_rows || column < 0 || column >= m_columns) {
			throw new IndexOutOfBoundsException("(" + row + ", " + column + ") is outside a " + m_rows + " x " + m_columns + " matrix.");
		}
		return row * m_columns + column;
	}
}
