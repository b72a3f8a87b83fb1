package agi.foundation.celestial.internals;

/**
 * Holds the published MSISE-90 coefficients of the Fortran common block /LOWER/: PTM and PDM, with
 * 1-based indices (index 0 unused), {@code ptm[i]} = PTM(i) and {@code pdm[i][j]} = PDM(i,j).
 */
final class Msis90Lowertype extends Lowertype {
    /**
     * Initializes a new instance holding fresh copies of the tables.
     */
    Msis90Lowertype() {
        setPtm(MsisTables.vector(PTM));
        setPdm(MsisTables.byRow(PDM));
    }

    /** PTM(1..10). */
    private static final double[] PTM = {
        1041.3, 386, 195, 16.6728, 213, 120, 240, 187,
        -2, 0
    };

    /** PDM(1..10, j), one column per row of this initializer. */
    private static final double[][] PDM = {
        {
            2.456e7, 6.71072e-6, 100, 0, 110, 10, 0, 0,
            0, 0
        },
        {
            8.594e10, 0.54, 105, -8, 110, 10, 90, 2,
            0, 0
        },
        {
            2.81e11, 0, 105, 28, 28.95, 0, 0, 0,
            0, 0
        },
        {
            3.3e10, 0.26827, 105, 0, 110, 10, 0, 0,
            0, 0
        },
        {
            1.33e9, 0.0119615, 105, 0, 110, 10, 0, 0,
            0, 0
        },
        {
            176100, 1, 95, -8, 110, 10, 90, 2,
            0, 0
        },
        {
            1e7, 1, 105, -8, 110, 10, 90, 2,
            0, 0
        },
        {
            1e7, 1, 105, -8, 110, 10, 90, 2,
            0, 0
        }
    };
}
