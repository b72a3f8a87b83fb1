package agi.foundation.numericalmethods;

import agi.foundation.PropertyInvalidException;

import javax.annotation.Nonnull;

/**
 * The adaptive Runge-Kutta-Fehlberg 7(8) integrator (E. Fehlberg, NASA TR R-287, 1968): thirteen
 * stages give an eighth-order solution, which is propagated, and a seventh-order one; their
 * difference estimates the local error. A step is accepted when that estimate is within
 * {@code absoluteTolerance + relativeTolerance * |y|}, where |y| is the largest magnitude among
 * the components of the state at either end of the step; otherwise it is retried with a smaller
 * step. Steps never shrink below the minimum step size (such a step is accepted as it is) and
 * never grow above the maximum step size.
 */
public class RungeKuttaFehlberg78Integrator extends NumericalIntegrator {
    /**
     * Initializes a new instance with relative and absolute tolerances of 1e-12, a minimum step of
     * 1e-6 seconds and no maximum step.
     */
    public RungeKuttaFehlberg78Integrator() {
        m_relativeTolerance = 1e-12;
        m_absoluteTolerance = 1e-12;
        m_minimumStepSize = 1e-6;
        m_maximumStepSize = Double.MAX_VALUE;
    }

    /**
     * Gets the relative tolerance of the local error of a step.
     */
    public final double getRelativeTolerance() {
        return m_relativeTolerance;
    }

    /**
     * Sets the relative tolerance of the local error of a step.
     *
     * @param value The tolerance; it cannot be negative.
     */
    public final void setRelativeTolerance(double value) {
        PropertyInvalidException.validateNonNegative(value, "RelativeTolerance");
        m_relativeTolerance = value;
    }

    /**
     * Gets the absolute tolerance of the local error of a step, in the units of the state.
     */
    public final double getAbsoluteTolerance() {
        return m_absoluteTolerance;
    }

    /**
     * Sets the absolute tolerance of the local error of a step, in the units of the state.
     *
     * @param value The tolerance; it cannot be negative.
     */
    public final void setAbsoluteTolerance(double value) {
        PropertyInvalidException.validateNonNegative(value, "AbsoluteTolerance");
        m_absoluteTolerance = value;
    }

    /**
     * Gets the smallest step size, in seconds, that error control may choose.
     */
    public final double getMinimumStepSize() {
        return m_minimumStepSize;
    }

    /**
     * Sets the smallest step size, in seconds, that error control may choose.
     *
     * @param value The step size; it must be greater than zero.
     */
    public final void setMinimumStepSize(double value) {
        PropertyInvalidException.validateGreaterThanZero(value, "MinimumStepSize");
        m_minimumStepSize = value;
    }

    /**
     * Gets the largest step size, in seconds.
     */
    public final double getMaximumStepSize() {
        return m_maximumStepSize;
    }

    /**
     * Sets the largest step size, in seconds.
     *
     * @param value The step size; it must be greater than zero.
     */
    public final void setMaximumStepSize(double value) {
        PropertyInvalidException.validateGreaterThanZero(value, "MaximumStepSize");
        m_maximumStepSize = value;
    }

    @Override
    public double step(@Nonnull DerivativeFunction function, double t, @Nonnull double[] y, @Nonnull double[] derivatives,
                       @Nonnull double[] stepSize, @Nonnull double[] result) {
        int n = y.length;
        double sign = stepSize[0] < 0.0 ? -1.0 : 1.0;
        double h = sign * Math.min(Math.abs(stepSize[0]), m_maximumStepSize);
        double[][] k = new double[13][];
        k[0] = derivatives;
        for (int s = 1; s < 13; s++) {
            k[s] = new double[n];
        }
        double[] stage = new double[n];
        double yMagnitude = maximumMagnitude(y);

        while (true) {
            for (int s = 1; s < 13; s++) {
                double[] b = B[s];
                for (int i = 0; i < n; i++) {
                    double sum = 0.0;
                    for (int j = 0; j < s; j++) {
                        if (b[j] != 0.0) {
                            sum += b[j] * k[j][i];
                        }
                    }
                    stage[i] = y[i] + h * sum;
                }
                function.evaluate(t + A[s] * h, stage, k[s]);
            }

            double error = 0.0;
            for (int i = 0; i < n; i++) {
                result[i] = y[i] + h * (C6 * k[5][i] + C7 * (k[6][i] + k[7][i]) + C9 * (k[8][i] + k[9][i]) + C1 * (k[11][i] + k[12][i]));
                error = Math.max(error, Math.abs(h * C1 * (k[0][i] + k[10][i] - k[11][i] - k[12][i])));
            }
            double scale = m_absoluteTolerance + m_relativeTolerance * Math.max(yMagnitude, maximumMagnitude(result));
            double ratio = error / scale;
            boolean atMinimum = Math.abs(h) <= m_minimumStepSize;
            if (ratio <= 1.0 || atMinimum || Double.isNaN(ratio)) {
                stepSize[0] = h;
                double factor = ratio == 0.0 ? MAXIMUM_GROWTH : Math.min(MAXIMUM_GROWTH, Math.max(MINIMUM_SHRINK, SAFETY * Math.pow(ratio, -0.125)));
                return sign * Math.max(m_minimumStepSize, Math.min(m_maximumStepSize, Math.abs(h) * factor));
            }
            double shrunk = Math.abs(h) * Math.max(MINIMUM_SHRINK, SAFETY * Math.pow(ratio, -0.125));
            h = sign * Math.max(shrunk, m_minimumStepSize);
        }
    }

    private static double maximumMagnitude(double[] values) {
        double result = 0.0;
        for (double value : values) {
            result = Math.max(result, Math.abs(value));
        }
        return result;
    }

    private static final double SAFETY = 0.9;
    private static final double MINIMUM_SHRINK = 0.1;
    private static final double MAXIMUM_GROWTH = 4.0;

    /** Weights of the eighth-order solution: C1 for stages 12 and 13, C6 ... C10 for stages 6-10. */
    private static final double C1 = 41.0 / 840.0;
    private static final double C6 = 34.0 / 105.0;
    private static final double C7 = 9.0 / 35.0;
    private static final double C9 = 9.0 / 280.0;

    /** Nodes of the thirteen stages. */
    private static final double[] A = {
        0.0, 2.0 / 27.0, 1.0 / 9.0, 1.0 / 6.0, 5.0 / 12.0, 1.0 / 2.0, 5.0 / 6.0, 1.0 / 6.0, 2.0 / 3.0, 1.0 / 3.0, 1.0, 0.0, 1.0
    };

    /** Coupling coefficients: row s holds the weights of stages 1 ... s-1 in stage s. */
    private static final double[][] B = {
        {},
        {2.0 / 27.0},
        {1.0 / 36.0, 1.0 / 12.0},
        {1.0 / 24.0, 0.0, 1.0 / 8.0},
        {5.0 / 12.0, 0.0, -25.0 / 16.0, 25.0 / 16.0},
        {1.0 / 20.0, 0.0, 0.0, 1.0 / 4.0, 1.0 / 5.0},
        {-25.0 / 108.0, 0.0, 0.0, 125.0 / 108.0, -65.0 / 27.0, 125.0 / 54.0},
        {31.0 / 300.0, 0.0, 0.0, 0.0, 61.0 / 225.0, -2.0 / 9.0, 13.0 / 900.0},
        {2.0, 0.0, 0.0, -53.0 / 6.0, 704.0 / 45.0, -107.0 / 9.0, 67.0 / 90.0, 3.0},
        {-91.0 / 108.0, 0.0, 0.0, 23.0 / 108.0, -976.0 / 135.0, 311.0 / 54.0, -19.0 / 60.0, 17.0 / 6.0, -1.0 / 12.0},
        {2383.0 / 4100.0, 0.0, 0.0, -341.0 / 164.0, 4496.0 / 1025.0, -301.0 / 82.0, 2133.0 / 4100.0, 45.0 / 82.0, 45.0 / 164.0, 18.0 / 41.0},
        {3.0 / 205.0, 0.0, 0.0, 0.0, 0.0, -6.0 / 41.0, -3.0 / 205.0, -3.0 / 41.0, 3.0 / 41.0, 6.0 / 41.0, 0.0},
        {-1777.0 / 4100.0, 0.0, 0.0, -341.0 / 164.0, 4496.0 / 1025.0, -289.0 / 82.0, 2193.0 / 4100.0, 51.0 / 82.0, 33.0 / 164.0, 12.0 / 41.0, 0.0, 1.0}
    };

    private double m_relativeTolerance;
    private double m_absoluteTolerance;
    private double m_minimumStepSize;
    private double m_maximumStepSize;
}
