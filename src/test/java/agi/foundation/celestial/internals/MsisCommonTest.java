package agi.foundation.celestial.internals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import agi.foundation.Localization;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import org.junit.jupiter.api.Test;

/**
 * Checks the MSIS cubic-spline routines (value and integral) against polynomials they must reproduce,
 * and the errors MsisCommon raises for invalid input.
 */
@SuppressWarnings("deprecation")
class MsisCommonTest {
    private static final double TOLERANCE = 1e-12;

    // f(x) = x^3 - 2x^2 + 0.5x + 1, its derivative, second derivative and antiderivative.
    private static double f(double x) {
        return ((x - 2.0) * x + 0.5) * x + 1.0;
    }

    private static double df(double x) {
        return (3.0 * x - 4.0) * x + 0.5;
    }

    private static double d2f(double x) {
        return 6.0 * x - 4.0;
    }

    private static double integralOfF(double x) {
        return (((0.25 * x - 2.0 / 3.0) * x + 0.25) * x + 1.0) * x;
    }

    /** A clamped cubic spline through samples of a cubic is that cubic, so values, second derivatives and integrals are exact. */
    @Test
    void clampedSplineReproducesCubicAndItsIntegral() throws Throwable {
        double[] nodes = { 0.0, 0.3, 0.5, 1.0, 1.6, 2.0 };
        int n = nodes.length;
        double[] x = new double[ArraySizes.MAX_SPLINE.getValue()];
        double[] y = new double[ArraySizes.MAX_SPLINE.getValue()];
        for (int k = 1; k <= n; k++) {
            x[k] = nodes[k - 1];
            y[k] = f(x[k]);
        }

        double[] y2 = spline(x, y, n, df(0.0), df(2.0));
        for (int k = 1; k <= n; k++) {
            assertEquals(d2f(x[k]), y2[k], TOLERANCE, "second derivative at node " + k);
        }

        // Nodes, points between nodes, and extrapolation past both ends with the end cubics.
        for (double at : new double[] { -0.2, 0.0, 0.1, 0.3, 0.42, 0.77, 1.3, 1.6, 1.99, 2.0, 2.3 }) {
            assertEquals(f(at), splint(x, y, y2, n, at), TOLERANCE, "value at " + at);
        }
        // The integral runs from the first node; at or below it the result is 0.
        for (double at : new double[] { 0.0, 0.1, 0.5, 0.77, 1.3, 2.0, 2.3 }) {
            assertEquals(integralOfF(at) - integralOfF(0.0), splini(x, y, y2, n, at), TOLERANCE, "integral to " + at);
        }
        assertEquals(0.0, splini(x, y, y2, n, -0.5));
    }

    /** End slopes above 0.99e30 select a natural spline (zero end curvature); through a line it is the line. */
    @Test
    void naturalSplineReproducesLineAndItsIntegral() throws Throwable {
        int n = 4;
        double[] x = { 0.0, 1.0, 1.5, 3.0, 4.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
        double[] y = new double[ArraySizes.MAX_SPLINE.getValue()];
        for (int k = 1; k <= n; k++) {
            y[k] = 3.0 * x[k] - 1.0;
        }

        double[] y2 = spline(x, y, n, 1e31, 1e31);
        for (int k = 1; k <= n; k++) {
            assertEquals(0.0, y2[k], TOLERANCE);
        }
        for (double at : new double[] { 1.0, 1.2, 2.5, 4.0 }) {
            assertEquals(3.0 * at - 1.0, splint(x, y, y2, n, at), TOLERANCE);
            // Integral of 3t - 1 from 1 to at.
            assertEquals(1.5 * at * at - at - 0.5, splini(x, y, y2, n, at), TOLERANCE);
        }

        // With curved data the natural spline still has zero second derivative at both ends.
        double[] curved = { 0.0, 0.0, 1.0, 5.0, 2.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
        double[] curvature = spline(x, curved, n, 1e31, 1e31);
        assertEquals(0.0, curvature[1], TOLERANCE);
        assertEquals(0.0, curvature[n], TOLERANCE);
    }

    /** Nodes that do not strictly increase are rejected by each spline routine. */
    @Test
    void splineRoutinesRejectNodesNotInOrder() {
        String message = Localization.getMsisCommonSplineNotInOrder();
        double[] y = new double[ArraySizes.MAX_SPLINE.getValue()];
        double[] y2 = new double[ArraySizes.MAX_SPLINE.getValue()];

        double[] repeatedFirst = { 0.0, 1.0, 1.0, 2.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
        double[] decreasingInside = { 0.0, 1.0, 2.0, 1.5, 3.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
        assertEquals(message, assertThrows(IllegalStateException.class, () -> spline(repeatedFirst, y, 3, 0.0, 0.0)).getMessage());
        assertEquals(message, assertThrows(IllegalStateException.class, () -> spline(decreasingInside, y, 4, 0.0, 0.0)).getMessage());

        double[] repeatedLast = { 0.0, 0.0, 1.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
        assertEquals(message, assertThrows(IllegalStateException.class, () -> splint(repeatedLast, y, y2, 3, 1.0)).getMessage());
        assertEquals(message, assertThrows(IllegalStateException.class, () -> splini(repeatedFirst, y, y2, 3, 1.5)).getMessage());
    }

    /** The public routines refuse a switch list of the wrong length and a negative altitude. */
    @Test
    void publicRoutinesRejectInvalidInput() {
        Cswtype csw = new Cswtype(1);
        IllegalStateException size = assertThrows(IllegalStateException.class, () -> MsisCommon.tselec(csw, new int[ArraySizes.SETTINGS.getValue() - 1]));
        assertEquals(Localization.getMsisCommonArraySize(), size.getMessage());

        IllegalStateException altitude = assertThrows(IllegalStateException.class, () -> MsisCommon.zeta(-1.0, 0.0, 6356.77));
        assertEquals(Localization.getAltitudeMustBeNonNegative(), altitude.getMessage());
        // Only the altitude is checked: zeta(100, 0, R) = 100 R / (R + 100).
        assertEquals(100.0 * 6356.77 / 6456.77, MsisCommon.zeta(100.0, 0.0, 6356.77), TOLERANCE);
    }

    private static double[] spline(double[] x, double[] y, int n, double yp1, double ypn) throws Throwable {
        return (double[]) invoke("spline", new Class<?>[] { double[].class, double[].class, int.class, double.class, double.class }, x, y, n, yp1, ypn);
    }

    private static double splint(double[] xa, double[] ya, double[] y2a, int n, double x) throws Throwable {
        return (Double) invoke("splint", new Class<?>[] { double[].class, double[].class, double[].class, int.class, double.class }, xa, ya, y2a, n, x);
    }

    private static double splini(double[] xa, double[] ya, double[] y2a, int n, double x) throws Throwable {
        return (Double) invoke("splini", new Class<?>[] { double[].class, double[].class, double[].class, int.class, double.class }, xa, ya, y2a, n, x);
    }

    // The spline routines are private; they are reached by reflection and their exceptions unwrapped.
    private static Object invoke(String name, Class<?>[] types, Object... args) throws Throwable {
        Method method = MsisCommon.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
