/*
 * Checks how GeometryTransformer re-expresses root-frame geometry in a frame whose axes spin about
 * Z, and how the apparent and true displacements of a moving target differ. The two nested helpers
 * give closed forms measured in seconds from EPOCH: SpinningAxes is a constant-rate turn about Z,
 * and LinearPoint is uniform straight-line motion. Because of this, each expected value is built
 * directly with rotateAboutZ plus the transport term -w × r. Each test checks the result component
 * by component through assertClose.
 */
package agi.foundation.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.SignalDirection;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.UnitCartesian;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeConstants;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

import org.junit.jupiter.api.Test;

/** Rules of the geometry transformations that the force models and propagators rest on. */
public class GeometryTransformerTest {
    /**
     * Shared zero of time: SpinningAxes and LinearPoint both measure elapsed seconds from here, so
     * EPOCH.addSeconds(t) means t seconds into the motion.
     */
    private static final JulianDate EPOCH = TimeConstants.J2000;
    /**
     * Angular rate in radians per second, used by SpinningAxes; after t = 1000 s the axes have
     * turned 0.0729 rad.
     */
    private static final double RATE = 7.292115e-5;

    @Test
    public void pointInRotatingAxesHasRelativeVelocity() {
        Cartesian r = new Cartesian(7.0e6, -1.0e6, 2.0e6);
        Cartesian v = new Cartesian(100.0, 7500.0, -300.0);
        ReferenceFrame rotating = new ReferenceFrame(Point.getRoot(), new SpinningAxes(RATE));
        // The frame's origin is the root point, so only the rotation of the axes separates the
        // observed motion from the root motion.
        PointEvaluator observed = GeometryTransformer.observePoint(new LinearPoint(r, v), rotating, new EvaluatorGroup());

        double t = 1000.0;
        Motion1<Cartesian> motion = observed.evaluate(EPOCH.addSeconds(t), 1);
        // Position in the root frame at time t, from the uniform motion r + v t.
        Cartesian position = r.add(v.multiply(t));
        Cartesian w = new Cartesian(0.0, 0.0, RATE);
        assertClose(rotateAboutZ(position, RATE * t), motion.getValue(), 1e-6);
        // Transport theorem: velocity seen in the turning axes is v - w × r, then expressed in
        // those axes.
        assertClose(rotateAboutZ(v.subtract(w.cross(position)), RATE * t), motion.getFirstDerivative(), 1e-9);

        // The velocity is the rate of change of the position seen in the rotating axes.
        Cartesian after = observed.evaluate(EPOCH.addSeconds(t + 0.5));
        Cartesian before = observed.evaluate(EPOCH.addSeconds(t - 0.5));
        // This is a symmetric difference over one second, so its error is second order in the
        // step, and the 1e-3 tolerance covers it.
        assertClose(after.subtract(before), motion.getFirstDerivative(), 1e-3);
    }

    @Test
    public void vectorIsRotatedNotTranslated() {
        Cartesian offset = new Cartesian(1.0e6, 2.0e6, 0.0);
        // Frame origin sits at the fixed offset from the root point, so points are translated and
        // vectors are not.
        Point origin = new PointVectorToPoint(new VectorFixed(Axes.getRoot(), offset), Point.getRoot());
        SpinningAxes axes = new SpinningAxes(RATE);
        ReferenceFrame frame = new ReferenceFrame(origin, axes);
        Cartesian value = new Cartesian(1.0, 2.0, 3.0);
        EvaluatorGroup group = new EvaluatorGroup();
        double t = 500.0;

        // A vector constant in the root axes appears to turn backwards in the spinning axes, so
        // its derivative is -(w × value), rotated into those axes.
        Motion1<Cartesian> vector = GeometryTransformer.observeVector(new VectorFixed(Axes.getRoot(), value), axes, group).evaluate(EPOCH.addSeconds(t), 1);
        assertClose(rotateAboutZ(value, RATE * t), vector.getValue(), 1e-12);
        assertClose(rotateAboutZ(new Cartesian(0.0, 0.0, RATE).cross(value).invert(), RATE * t), vector.getFirstDerivative(), 1e-15);

        // The same components as a point are translated by the frame's origin.
        Cartesian point = GeometryTransformer.observePoint(new LinearPoint(value, Cartesian.getZero()), frame, group).evaluate(EPOCH.addSeconds(t));
        // The point's position is first taken relative to the frame origin (value - offset) and
        // only then rotated.
        assertClose(rotateAboutZ(value.subtract(offset), RATE * t), point, 1e-6);
    }

    @Test
    public void apparentDisplacementLagsByLightTime() {
        double distance = 1.5e11;
        double speed = 3.0e4;
        Point target = new LinearPoint(new Cartesian(distance, 0.0, 0.0), new Cartesian(0.0, speed, 0.0));
        EvaluatorGroup group = new EvaluatorGroup();
        // RECEIVE means the signal arrives at the root point at the evaluation date, so the target
        // is sampled one light time earlier.
        VectorEvaluator apparent = new VectorApparentDisplacement(Point.getRoot(), target, ReferenceFrame.getRoot(), SignalDirection.RECEIVE, 1e-10, null).getEvaluator(group);
        VectorEvaluator geometric = new VectorTrueDisplacement(Point.getRoot(), target).getEvaluator(group);

        // The target is seen where it was one light time ago: c tau = |(D, -v tau, 0)|.
        double c = 299792458.0;
        // The target at time -tau sits at (D, -v tau, 0), and setting its length to c tau gives
        // tau = D / sqrt(c² - v²); for D = 1.5e11 m, tau ≈ 500.3 s and the y offset ≈ -1.5e7 m.
        double lightTime = distance / Math.sqrt(c * c - speed * speed);
        Motion1<Cartesian> motion = apparent.evaluate(EPOCH, 1);
        assertClose(new Cartesian(distance, -speed * lightTime, 0.0), motion.getValue(), 1e-3);
        // The delay changes only at order v²/c², about 1e-8 here, so the apparent velocity differs
        // from 3e4 m/s by about 3e-4 m/s, inside the tolerance.
        assertClose(new Cartesian(0.0, speed, 0.0), motion.getFirstDerivative(), 1e-3);
        // The true displacement has no delay, so at EPOCH it equals the starting position exactly
        // and the tolerance can be zero.
        assertClose(new Cartesian(distance, 0.0, 0.0), geometric.evaluate(EPOCH), 0.0);
    }

    /**
     * Gives components in axes turned by +angle about Z; for example, angle π/2 maps (1, 0, 0) to
     * (0, -1, 0).
     */
    private static Cartesian rotateAboutZ(Cartesian v, double angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        return new Cartesian(v.getX() * c + v.getY() * s, -v.getX() * s + v.getY() * c, v.getZ());
    }

    /**
     * Absolute tolerance per component, with the axis name as the failure message.
     */
    private static void assertClose(Cartesian expected, Cartesian actual, double tolerance) {
        assertEquals(expected.getX(), actual.getX(), tolerance, "x");
        assertEquals(expected.getY(), actual.getY(), tolerance, "y");
        assertEquals(expected.getZ(), actual.getZ(), tolerance, "z");
    }

    /** Axes turning about the root Z axis by rate * (t - J2000). */
    private static final class SpinningAxes extends Axes {
        SpinningAxes(double rate) {
            m_rate = rate;
        }

        @Override
        public Object clone(CopyContext context) {
            return new SpinningAxes(m_rate);
        }

        @Override
        protected boolean checkForSameDefinition(Axes other) {
            // Two SpinningAxes share a definition only when their rates are exactly equal.
            return other instanceof SpinningAxes && ((SpinningAxes) other).m_rate == m_rate;
        }

        @Override
        public AxesEvaluator getEvaluator(EvaluatorGroup group) {
            return new AxesEvaluator(group) {
                // Rotation about +Z by rate × seconds since EPOCH; at EPOCH the axes coincide with
                // the root axes.
                @Override public UnitQuaternion evaluate(JulianDate date) { return new UnitQuaternion(new UnitCartesian(0.0, 0.0, 1.0), m_rate * EPOCH.secondsDifference(date)); }
                @Override public Cartesian evaluateAngularVelocity(JulianDate date) { return new Cartesian(0.0, 0.0, m_rate); }
                @Override public Axes getDefinedIn() { return Axes.getRoot(); }
                @Override public Object clone(CopyContext context) { return this; }
                @Override public boolean isAvailable(JulianDate date) { return true; }
                // The input intervals are returned unchanged, so the axes count as available
                // wherever they are asked about.
                @Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals) { return intervals; }
                @Override public boolean getIsTimeVarying() { return true; }
                @Override public boolean getIsThreadSafe() { return true; }
            };
        }

        private final double m_rate;
    }

    /** A point moving uniformly in the root frame: r0 + v (t - J2000). */
    private static final class LinearPoint extends Point {
        LinearPoint(Cartesian position, Cartesian velocity) {
            m_position = position;
            m_velocity = velocity;
        }

        @Override
        public Object clone(CopyContext context) {
            return new LinearPoint(m_position, m_velocity);
        }

        @Override
        protected boolean checkForSameDefinition(Point other) {
            // Only identity counts as the same definition, so two LinearPoints with equal vectors
            // are still distinct.
            return other == this;
        }

        @Override
        public PointEvaluator getEvaluator(EvaluatorGroup group) {
            return new PointEvaluator(group) {
                @Override public Motion1<Cartesian> evaluate(JulianDate date, int order) {
                    Cartesian position = m_position.add(m_velocity.multiply(EPOCH.secondsDifference(date)));
                    // Order 0 gives the position alone; any higher order gives position, constant
                    // velocity and zero acceleration.
                    return order == 0 ? new Motion1<Cartesian>(position) : new Motion1<Cartesian>(position, m_velocity, Cartesian.getZero());
                }
                @Override public TimeIntervalCollection1<ReferenceFrame> getDefinedInIntervals() { return createConstantDefinedIn(ReferenceFrame.getRoot()); }
                @Override public Object clone(CopyContext context) { return this; }
                @Override public boolean isAvailable(JulianDate date) { return true; }
                @Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals) { return intervals; }
                @Override public boolean getIsTimeVarying() { return true; }
                @Override public boolean getIsThreadSafe() { return true; }
            };
        }

        private final Cartesian m_position;
        private final Cartesian m_velocity;
    }
}
