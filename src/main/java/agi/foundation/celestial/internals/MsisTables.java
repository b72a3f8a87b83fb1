package agi.foundation.celestial.internals;

/**
 * Builds the 1-based MSIS coefficient arrays (index 0 unused) from tables given as lists of Fortran
 * columns, {@code columns[j - 1][i - 1]} = P(i,j). Every call returns fresh arrays.
 */
final class MsisTables {
    private MsisTables() {
    }

    /**
     * Returns {@code v[i]} = V(i).
     */
    static double[] vector(double[] values) {
        double[] v = new double[values.length + 1];
        System.arraycopy(values, 0, v, 1, values.length);
        return v;
    }

    /**
     * Returns {@code a[i][j]} = P(i,j).
     */
    static double[][] byRow(double[][] columns) {
        double[][] a = new double[columns[0].length + 1][columns.length + 1];
        for (int j = 0; j < columns.length; j++) {
            for (int i = 0; i < columns[j].length; i++) {
                a[i + 1][j + 1] = columns[j][i];
            }
        }
        return a;
    }

    /**
     * Returns the transposed layout {@code a[j][i]} = P(i,j), so that a column is one array.
     */
    static double[][] byColumn(double[][] columns) {
        double[][] a = new double[columns.length + 1][];
        a[0] = new double[columns[0].length + 1];
        for (int j = 0; j < columns.length; j++) {
            a[j + 1] = vector(columns[j]);
        }
        return a;
    }
}
