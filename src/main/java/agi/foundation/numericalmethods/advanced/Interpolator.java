package agi.foundation.numericalmethods.advanced;

import javax.annotation.Nonnull;

/**
 * Interpolates tabulated values (and, optionally, their derivatives) of a function of one
 * variable.
 */
public abstract class Interpolator {
    /**
     * Initializes a new instance.
     */
    protected Interpolator() {
    }

    /**
     * Gets the number of data points needed for an interpolation of the given degree.
     *
     * @param degree The degree of the interpolation.
     * @param order The number of derivatives stored with each value.
     * @return The number of data points.
     */
    public abstract int getRequiredDataPoints(int degree, int order);

    /**
     * Interpolates the dependent values at {@code x}.
     *
     * @param x The value of the independent variable.
     * @param xValues The independent values, in ascending order.
     * @param yValues The dependent values: for each data point, {@code yStride} values, then
     *        {@code yStride} first derivatives and so on up to {@code inputOrder}.
     * @param yStride The number of components of a dependent value.
     * @param inputOrder The number of derivatives stored with each value.
     * @param outputOrder The number of derivatives to return with each value.
     * @param startIndex The index of the first data point to use.
     * @param length The number of data points to use.
     * @return The {@code yStride} interpolated values followed by their derivatives up to
     *         {@code outputOrder}.
     */
    @Nonnull
    public abstract double[] interpolate(double x, @Nonnull double[] xValues, @Nonnull double[] yValues, int yStride, int inputOrder,
                                         int outputOrder, int startIndex, int length);
}
