package agi.foundation.numericalmethods.advanced;

import javax.annotation.Nonnull;

/**
 * Lagrange polynomial interpolation: the polynomial of degree n - 1 through n data points. Each
 * stored derivative order is interpolated from its own values; derivatives beyond the stored ones
 * are those of the polynomial through the highest stored order.
 */
public class LagrangePolynomialApproximation {
    /**
     * Initializes a new instance.
     */
    public LagrangePolynomialApproximation() {
        m_interpolator = new LagrangeInterpolator();
    }

    /**
     * Gets the interpolator that performs Lagrange interpolation.
     */
    @Nonnull
    public Interpolator getInterpolator() {
        return m_interpolator;
    }

    private static final class LagrangeInterpolator extends Interpolator {
        @Override
        public int getRequiredDataPoints(int degree, int order) {
            return degree + 1;
        }

        @Nonnull
        @Override
        public double[] interpolate(double x, @Nonnull double[] xValues, @Nonnull double[] yValues, int yStride, int inputOrder,
                                    int outputOrder, int startIndex, int length) {
            double[] xs = new double[length];
            System.arraycopy(xValues, startIndex, xs, 0, length);
            double[] coefficients = new double[length];
            double[] result = new double[(outputOrder + 1) * yStride];
            int pointStride = yStride * (inputOrder + 1);
            for (int order = 0; order <= outputOrder; order++) {
                int source = Math.min(order, inputOrder);
                for (int component = 0; component < yStride; component++) {
                    for (int j = 0; j < length; j++) {
                        coefficients[j] = yValues[(startIndex + j) * pointStride + source * yStride + component];
                    }
                    result[order * yStride + component] = evaluate(xs, coefficients, x, order - source);
                }
            }
            return result;
        }

        /**
         * Evaluates a derivative of the polynomial through the points (xs, values), in Newton's
         * divided-difference form. The values are overwritten by the divided differences.
         */
        private static double evaluate(double[] xs, double[] values, double x, int derivative) {
            int n = xs.length;
            for (int level = 1; level < n; level++) {
                for (int j = n - 1; j >= level; j--) {
                    values[j] = (values[j] - values[j - 1]) / (xs[j] - xs[j - level]);
                }
            }
            // taylor[k] holds the k-th derivative divided by k! of the nested Newton form.
            double[] taylor = new double[derivative + 1];
            taylor[0] = values[n - 1];
            for (int i = n - 2; i >= 0; i--) {
                double dx = x - xs[i];
                for (int k = derivative; k >= 1; k--) {
                    taylor[k] = taylor[k] * dx + taylor[k - 1];
                }
                taylor[0] = taylor[0] * dx + values[i];
            }
            double factorial = 1.0;
            for (int k = 2; k <= derivative; k++) {
                factorial *= k;
            }
            return taylor[derivative] * factorial;
        }
    }

    private final Interpolator m_interpolator;
}
