/*
 * Tests a drag force on a propagated point. A satellite is built on a circular orbit, with
 * optional two-body gravity and optional drag from Jacchia 1970 density under constant solar data,
 * and wrapped in an RKF7(8) propagator. The force evaluators are parameterized by the satellite's
 * state in the propagator's evaluator group. The first test checks the force at the epoch against
 * a hand formula and the velocity change over 10 s. The second tracks semimajor axis with and
 * without drag, and the third compares the partials with central differences.
 */
package agi.foundation.celestial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import agi.foundation.EvaluatorGroup;
import agi.foundation.LicenseExtension;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Matrix;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.ScalarFixed;
import agi.foundation.infrastructure.IParameterizedEvaluator1;
import agi.foundation.numericalmethods.DerivativeMode;
import agi.foundation.numericalmethods.RungeKuttaFehlberg78Integrator;
import agi.foundation.numericalmethods.advanced.IPartialDifferentiable;
import agi.foundation.propagators.NumericalPropagator;
import agi.foundation.propagators.NumericalPropagatorDefinition;
import agi.foundation.propagators.PropagationNewtonianPoint;
import agi.foundation.propagators.advanced.PropagationEvaluationInformation;
import agi.foundation.time.Duration;
import agi.foundation.time.GregorianDate;
import agi.foundation.time.JulianDate;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Drag as a user adds it to a propagated satellite: the force against 0.5 rho v^2 Cd A / m with the
 * velocity relative to the rotating atmosphere, the loss of semimajor axis, and the partials
 * against finite differences.
 */
@ExtendWith(LicenseExtension.class)
class AtmosphericDragForceTest {
    /**
     * Earth's gravitational parameter in m^3/s^2, shared by the gravity force, the circular speed
     * and the vis-viva checks, so the drag-free orbit stays circular.
     */
    private static final double MU = 3.986004418e14;
    /** The Earth's rotation rate, d(GMST)/dt of IAU 1982, rad/s. */
    private static final double OMEGA = 7.2921158553e-5;
    private static final JulianDate DATE = new GregorianDate(2024, 3, 20, 12, 0, 0.0).toJulianDate();
    private static final CentralBody EARTH = CentralBodiesFacet.getFromContext().getEarth();
    /**
     * Drag coefficient, area in m^2 and mass in kg give Cd A / m = 2.2 * 10 / 100 = 0.22 m^2/kg.
     */
    private static final double CD = 2.2;
    private static final double AREA = 10.0;
    private static final double MASS = 100.0;

    /** Position and velocity on a circular orbit of the given height, inclined 51.6 degrees. */
    private static Cartesian[] circular(double height) {
        // The radius is the equatorial radius plus the height, and the speed is the circular
        // sqrt(MU / a); at 250 km a = 6628137 m and the speed is about 7755 m/s.
        double a = 6378137.0 + height, speed = Math.sqrt(MU / a), i = Math.toRadians(51.6);
        // Position on x and velocity in the y-z plane are perpendicular, so the flight path angle
        // is zero; the inclination is the tilt of the velocity out of the equator.
        return new Cartesian[] {new Cartesian(a, 0.0, 0.0), new Cartesian(0.0, speed * Math.cos(i), speed * Math.sin(i))};
    }

    /**
     * Drag is added after gravity, so it sits at index 0 without gravity and index 1 with it, and
     * is always last, as inertialDrag assumes.
     */
    private static PropagationNewtonianPoint satellite(Cartesian[] start, boolean gravity, boolean drag) {
        PropagationNewtonianPoint satellite = new PropagationNewtonianPoint("sat", EARTH.getInertialFrame(), start[0], start[1]);
        if (gravity) {
            satellite.getAppliedForces().add(new TwoBodyGravity(satellite.getIntegrationPoint(), EARTH, MU));
        }
        if (drag) {
            // The density is evaluated at the integration point, so it follows the propagated
            // position.
            ScalarDensityJacchia1970 density = new ScalarDensityJacchia1970(satellite.getIntegrationPoint(), new ConstantSolarGeophysicalData());
            satellite.getAppliedForces().add(new AtmosphericDragForce(density, new ScalarFixed(CD), new ScalarFixed(AREA)));
        }
        satellite.setMass(new ScalarFixed(MASS));
        return satellite;
    }

    private static NumericalPropagator propagator(PropagationNewtonianPoint satellite, EvaluatorGroup group) {
        NumericalPropagatorDefinition definition = new NumericalPropagatorDefinition();
        definition.getIntegrationElements().add(satellite);
        definition.setIntegrator(new RungeKuttaFehlberg78Integrator());
        definition.setEpoch(DATE);
        // The same group is later used to parameterize the force and density evaluators against
        // the satellite's state.
        return definition.createPropagatorWithoutComputingAuxiliaryState(group);
    }

    private static PropagationEvaluationInformation state(Cartesian r, Cartesian v) {
        // Position then velocity, the six-element layout the parameterized evaluators read.
        double[] state = {r.getX(), r.getY(), r.getZ(), v.getX(), v.getY(), v.getZ()};
        return new PropagationEvaluationInformation(DerivativeMode.FULL_EVALUATION, DATE, 0.0, state, new double[6]);
    }

    private static Motion1<Cartesian> motion(NumericalPropagator propagator, double[] state) {
        // The raw state is split by the identification "sat" into position (value) and velocity
        // (first derivative).
        return propagator.getConverter().convertState("sat", state);
    }

    /** The drag force of the satellite's (only) drag model at a state some seconds after DATE, in inertial axes. */
    private static Cartesian inertialDrag(PropagationNewtonianPoint satellite, EvaluatorGroup group, double seconds, Motion1<Cartesian> motion) {
        // Takes the last applied force, which satellite() makes the drag.
        AtmosphericDragForce drag = (AtmosphericDragForce) satellite.getAppliedForces().get(satellite.getAppliedForces().size() - 1);
        JulianDate date = DATE.addSeconds(seconds);
        // The force comes in the drag's own axes and is rotated into inertial axes at the given
        // date, so it can be compared with the inertial velocities.
        UnitQuaternion toInertial = GeometryTransformer.getAxesTransformation(drag.getDefinedInAxes(), EARTH.getInertialFrame().getAxes(), group).evaluate(date);
        return group.parameterize(drag.getForceEvaluator(group), satellite.getStateParameter())
                .evaluate(date, state(motion.getValue(), motion.getFirstDerivative())).rotate(toInertial);
    }

    @Test
    void dragIsHalfRhoVSquaredCdAOverMassAgainstTheRotatingAtmosphere() {
        Cartesian[] start = circular(250e3);
        // No gravity, so every change of velocity below is drag alone.
        PropagationNewtonianPoint satellite = satellite(start, false, true);
        EvaluatorGroup group = new EvaluatorGroup();
        NumericalPropagator propagator = propagator(satellite, group);

        AtmosphericDragForce drag = (AtmosphericDragForce) satellite.getAppliedForces().get(0);
        // Density at the start state, found the same way the force evaluator sees it.
        double rho = group.parameterize(drag.getDensity().getEvaluator(group), satellite.getStateParameter()).evaluate(DATE, state(start[0], start[1]));
        // Velocity relative to air co-rotating about z: v - omega x r; with r on x, omega x r is
        // (0, omega a, 0), about 483 m/s at 250 km.
        Cartesian relative = start[1].subtract(new Cartesian(0.0, 0.0, OMEGA).cross(start[0]));
        // This is a force, not an acceleration, so there is no division by the mass.
        Cartesian expected = relative.multiply(-0.5 * rho * relative.getMagnitude() * CD * AREA);
        Cartesian f0 = inertialDrag(satellite, group, 0.0, new Motion1<Cartesian>(start));
        assertEquals(0.0, f0.subtract(expected).getMagnitude(), 1e-9 * expected.getMagnitude());

        // Propagated with drag alone for 10 s, the velocity changes by the force over the mass
        // (Simpson's rule over the forces at the start, the middle and the end).
        Motion1<Cartesian> middle = motion(propagator, propagator.propagate(Duration.fromSeconds(5.0)));
        // The second call is taken to continue from 5 s to 10 s, as the dates passed to
        // inertialDrag assume.
        Motion1<Cartesian> end = motion(propagator, propagator.propagate(Duration.fromSeconds(5.0)));
        // Simpson's rule over 10 s: (f0 + 4 fmid + fend) * 10 / 6, divided by the 100 kg mass.
        Cartesian dv = f0.add(inertialDrag(satellite, group, 5.0, middle).multiply(4.0)).add(inertialDrag(satellite, group, 10.0, end)).multiply(10.0 / (6.0 * MASS));
        assertEquals(0.0, end.getFirstDerivative().subtract(start[1]).subtract(dv).getMagnitude(), 1e-5 * dv.getMagnitude());
    }

    @Test
    void satellitePropagatedWithDragLosesSemimajorAxis() {
        // At 300 km the circular radius and the semimajor axis are both 6678137 m.
        Cartesian[] start = circular(300e3);
        // Vis-viva: a = 1 / (2 / r - v^2 / mu).
        double a0 = 1.0 / (2.0 / start[0].getMagnitude() - start[1].getMagnitudeSquared() / MU);
        // Separate groups keep the two propagators' evaluators apart.
        NumericalPropagator withDrag = propagator(satellite(start, true, true), new EvaluatorGroup());
        NumericalPropagator without = propagator(satellite(start, true, false), new EvaluatorGroup());
        double previous = a0;
        // Four six-hour steps, each propagate call advancing a further 21600 s, 24 h in all.
        for (int i = 0; i < 4; i++) {
            Motion1<Cartesian> dragged = motion(withDrag, withDrag.propagate(Duration.fromSeconds(21600.0)));
            Motion1<Cartesian> free = motion(without, without.propagate(Duration.fromSeconds(21600.0)));
            double a = 1.0 / (2.0 / dragged.getValue().getMagnitude() - dragged.getFirstDerivative().getMagnitudeSquared() / MU);
            double aFree = 1.0 / (2.0 / free.getValue().getMagnitude() - free.getFirstDerivative().getMagnitudeSquared() / MU);
            // The drag-free orbit holds a0 to 1 mm, so any loss in the dragged orbit comes from
            // drag.
            assertEquals(a0, aFree, 1e-3);
            // Drag takes energy at every point of the orbit: kilometres per six hours at this area to mass.
            assertTrue(a < previous - 1000.0, "a after " + (i + 1) * 6 + " h: " + a);
            // Each step is checked against the one before, not only against a0.
            previous = a;
        }
    }

    @Test
    void partialsMatchFiniteDifferences() {
        Cartesian[] start = circular(250e3);
        PropagationNewtonianPoint satellite = satellite(start, true, true);
        EvaluatorGroup group = new EvaluatorGroup();
        propagator(satellite, group);
        // Index 1 because gravity was added first.
        AtmosphericDragForce drag = (AtmosphericDragForce) satellite.getAppliedForces().get(1);

        // Variables: the integrated position and its velocity in the integration frame.
        List<IPartialDifferentiable> variables = List.of((IPartialDifferentiable) satellite.getIntegrationPoint(),
                (IPartialDifferentiable) satellite.getIntegrationPoint().createVectorVelocity(satellite.getIntegrationFrame()));
        // The Jacobian of the force with respect to the six variables, three position then three
        // velocity columns.
        IParameterizedEvaluator1<PropagationEvaluationInformation, Matrix> partials =
                group.parameterize(drag.getPartialDerivativesEvaluator(variables, group), satellite.getStateParameter());
        IParameterizedEvaluator1<PropagationEvaluationInformation, Cartesian> force = group.parameterize(drag.getForceEvaluator(group), satellite.getStateParameter());
        Matrix jacobian = partials.evaluate(DATE, state(start[0], start[1]));
        assertEquals(6, jacobian.getColumnCount());
        double positionScale = 0.0;
        // Position columns use a 10 m step and velocity columns 0.1 m/s; j % 3 picks the axis.
        for (int j = 0; j < 6; j++) {
            double h = j < 3 ? 10.0 : 0.1;
            Cartesian step = new Cartesian(j % 3 == 0 ? h : 0.0, j % 3 == 1 ? h : 0.0, j % 3 == 2 ? h : 0.0);
            Cartesian plus = j < 3 ? force.evaluate(DATE, state(start[0].add(step), start[1])) : force.evaluate(DATE, state(start[0], start[1].add(step)));
            Cartesian minus = j < 3 ? force.evaluate(DATE, state(start[0].subtract(step), start[1])) : force.evaluate(DATE, state(start[0], start[1].subtract(step)));
            // Central difference (f(x + h) - f(x - h)) / (2 h).
            Cartesian difference = plus.subtract(minus).divide(2.0 * h);
            // The first three rows of column j, the force components.
            Cartesian column = new Cartesian(jacobian.get(0, j), jacobian.get(1, j), jacobian.get(2, j));
            // The density's position gradient is a 1 m forward difference, off by about 1 m / (2 H) of
            // the vertical gradient (scale height H of some 40 km): position columns match to that scale.
            positionScale = Math.max(positionScale, j < 3 ? difference.getMagnitude() : 0.0);
            // Position columns pass to within 5e-5 of the largest position difference seen so far;
            // velocity columns pass to within a relative 1e-7.
            assertEquals(0.0, column.subtract(difference).getMagnitude(), j < 3 ? 5e-5 * positionScale : 1e-7 * difference.getMagnitude(), "column " + j);
        }

        // A target whose velocity is no variable cannot give drag partials.
        AtmosphericDragForce fixedTarget = new AtmosphericDragForce(new ScalarDensityJacchia1970(AtmosphericDensityTest.fixedPoint(0, 0, 250e3),
                new ConstantSolarGeophysicalData()), new ScalarFixed(CD), new ScalarFixed(AREA));
        // The density's target is a fixed point from the density tests, whose velocity is not
        // among the variables, so building the partials throws.
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> fixedTarget.getPartialDerivativesEvaluator(variables, new EvaluatorGroup()));
        assertEquals(Localization.velocityOfPointIsNotIPartialDifferentiable("Density.TargetPoint"), refused.getMessage());
    }
}
