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
		this(rows, values.length / rows);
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
		return m_values[row * m_columns + column];
	}

	@Override
	public void set(int row, int column, double value) {
		m_values[row * m_columns + column] = value;
	}

	/** Sets every element to zero. */
	public void clear() {
		java.util.Arrays.fill(m_values, 0.0);
	}
}
