/*
 * Fills interpolation information with 12 samples, 60 s apart from T0 to 660 s, of a degree-7
 * polynomial position with its rate and of a polynomial mass. It reads them back through
 * ArchivedPoint and ArchivedScalar with the state parameter bound. Sample times must give the
 * stored values exactly, and times between must match the polynomial within tolerance. The samples
 * must still hold after the epoch moves. Adding at a taken time or replacing at an empty one must
 * fail with localized messages.
 */
package agi.foundation.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import agi.foundation.EvaluatorGroup;
import agi.foundation.LicenseExtension;
import agi.foundation.Localization;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.ParameterizedMotionEvaluator1;
import agi.foundation.numericalmethods.advanced.Interpolator;
import agi.foundation.numericalmethods.advanced.LagrangePolynomialApproximation;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeStandard;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Archived points and scalars as the boundary mitigation builds them: samples come back exactly
 * at their times, and a degree-7 Lagrange interpolation reproduces any polynomial of degree 7
 * between them.
 */
@ExtendWith(LicenseExtension.class)
class ArchivedGeometryTest {
    /**
     * Julian day number 2460390 with zero seconds, UTC.
     */
    private static final JulianDate T0 = new JulianDate(2460390, 0.0, TimeStandard.getCoordinatedUniversalTime());
    private static final Interpolator LAGRANGE = new LagrangePolynomialApproximation().getInterpolator();

    /** A polynomial of degree 7 in s = seconds / 600 (and its derivative with respect to seconds when derivative is set). */
    private static double polynomial(double seconds, double scale, boolean derivative) {
        // Scaling by 600 keeps s between 0 and 1.1 over the 660 s of samples.
        double s = seconds / 600.0;
        double[] c = { 3.0, -2.0, 0.5, 1.5, -0.7, 0.3, -0.1, 0.05 };
        double value = 0.0;
        // Horner evaluation from the highest coefficient. For the derivative, k starts from 1 and
        // each term is k c[k] / 600, the chain rule for ds/dt = 1/600. For example, at t = 0 with
        // scale 7e6 the derivative is 7e6 × (-2/600) ≈ -23333 m/s.
        for (int k = c.length - 1; k >= (derivative ? 1 : 0); k--) {
            value = value * s + (derivative ? k * c[k] / 600.0 : c[k]);
        }
        return scale * value;
    }

    private static Cartesian position(double t, boolean derivative) {
        return new Cartesian(polynomial(t, 7e6, derivative), polynomial(t, -3e6, derivative), polynomial(t, 1e6, derivative));
    }

    @Test
    void archivesReturnSamplesAtTheirTimesAndLagrangeValuesBetween() {
        // Positions are stored with first derivatives and masses without any, as the addElement
        // calls below supply.
        CartesianInterpolationEvaluationInformation points = new CartesianInterpolationEvaluationInformation(LAGRANGE, 7, 1);
        DoubleInterpolationEvaluationInformation masses = new DoubleInterpolationEvaluationInformation(LAGRANGE, 7, 0);
        // Samples go in from 660 s down to 0 s.
        for (int k = 11; k >= 0; k--) {
            points.addElement(T0.addSeconds(60.0 * k), position(60.0 * k, false), position(60.0 * k, true));
            // addOrReplaceElement, not addElement, so this first fill cannot meet the
            // duplicate-time refusal checked at the end.
            masses.addOrReplaceElement(T0.addSeconds(60.0 * k), polynomial(60.0 * k, 500.0, false));
        }
        EvaluatorGroup group = new EvaluatorGroup();
        ArchivedPoint point = new ArchivedPoint(new CartesianInterpolationStateParameter(), ReferenceFrame.getRoot());
        ArchivedScalar mass = new ArchivedScalar(new DoubleInterpolationStateParameter());
        // Binding the state parameter makes evaluate take the information object along with the
        // date.
        ParameterizedMotionEvaluator1<InterpolationEvaluationInformation<Cartesian>, Cartesian> archivedPoint = group.parameterize(point.getEvaluator(group), point.getStateParameter());
        ParameterizedMotionEvaluator1<InterpolationEvaluationInformation<Double>, Double> archivedMass = group.parameterize(mass.getEvaluator(group), mass.getStateParameter());

        // The first, an interior and the last sample time must return the stored values exactly.
        for (double t : new double[] { 0.0, 180.0, 660.0 }) {
            JulianDate date = T0.addSeconds(t);
            assertEquals(position(t, false), archivedPoint.evaluate(date, points));
            assertEquals(position(t, true), point.getEvaluator(group).evaluate(date, 1).getFirstDerivative());
            assertEquals(polynomial(t, 500.0, false), archivedMass.evaluate(date, masses));
        }
        // Times between samples: 419.5 s sits just before a sample, and 650 s lies inside the last
        // interval. A degree-7 fit over 12 samples of a degree-7 polynomial must match within 1e-6
        // m.
        for (double t : new double[] { 20.0, 200.0, 419.5, 650.0 }) {
            JulianDate date = T0.addSeconds(t);
            assertEquals(0.0, archivedPoint.evaluate(date, points).subtract(position(t, false)).getMagnitude(), 1e-6);
            assertEquals(0.0, point.getEvaluator(group).evaluate(date, 1).getFirstDerivative().subtract(position(t, true)).getMagnitude(), 1e-9);
            assertEquals(polynomial(t, 500.0, false), archivedMass.evaluate(date, masses), 1e-10);
        }

        // Moving the epoch keeps every sample at its own time.
        points.setEpoch(T0.addSeconds(300.0));
        // After the epoch moves to 300 s, the sample at 420 s still comes back exactly, and values
        // between samples still follow the polynomial.
        assertEquals(position(420.0, false), archivedPoint.evaluate(T0.addSeconds(420.0), points));
        assertEquals(0.0, archivedPoint.evaluate(T0.addSeconds(450.0), points).subtract(position(450.0, false)).getMagnitude(), 1e-6);

        // 120 s is already a sample time, so addElement refuses it.
        IllegalStateException twice = assertThrows(IllegalStateException.class, () -> masses.addElement(T0.addSeconds(120.0), 1.0));
        assertEquals(Localization.getDataAlreadyExistsAtTime(), twice.getMessage());
        // 90 s has no sample, so replaceElement refuses it.
        IllegalStateException missing = assertThrows(IllegalStateException.class, () -> masses.replaceElement(T0.addSeconds(90.0), 1.0));
        assertEquals(Localization.getDataDoesntExistAtTime(), missing.getMessage());
    }
}
