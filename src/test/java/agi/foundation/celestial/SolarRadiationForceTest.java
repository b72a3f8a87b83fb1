/*
 * Builds solar radiation pressure with several occultation models and checks it against the solar
 * pressure at 1 AU scaled by the inverse square of the distance, in sunlight, umbra and penumbra.
 * It also checks that the Sun is refused as its own occluder. The last test binds the force and
 * its partials to the propagator's state parameter and compares the 3x4 partials, with respect to
 * position and an estimated area, with central differences. The area comes from EstimatedScalar,
 * which supplies its own unit partial.
 */
package agi.foundation.celestial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import agi.foundation.EvaluatorGroup;
import agi.foundation.LicenseExtension;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.DenseMatrix;
import agi.foundation.coordinates.Matrix;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointVectorToPoint;
import agi.foundation.geometry.Scalar;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.geometry.ScalarFixed;
import agi.foundation.geometry.VectorFixed;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.IParameterizedEvaluator1;
import agi.foundation.numericalmethods.DerivativeMode;
import agi.foundation.numericalmethods.RungeKuttaFehlberg78Integrator;
import agi.foundation.numericalmethods.advanced.IPartialDifferentiable;
import agi.foundation.numericalmethods.advanced.PartialDerivativesEvaluator;
import agi.foundation.propagators.NumericalPropagatorDefinition;
import agi.foundation.propagators.PropagationNewtonianPoint;
import agi.foundation.propagators.advanced.PropagationEvaluationInformation;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeStandard;

import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Solar radiation pressure as a user builds it: against the published solar constant scaled by
 * the inverse square of the distance, in and out of the Earth's shadow, and its partial
 * derivatives against finite differences.
 */
@ExtendWith(LicenseExtension.class)
class SolarRadiationForceTest {
    /**
     * Shared context bodies; the Sun and Earth ephemerides come from here.
     */
    private static final CentralBodiesFacet BODIES = CentralBodiesFacet.getFromContext();
    private static final JulianDate DATE = new JulianDate(2460390, 0.0, TimeStandard.getCoordinatedUniversalTime());
    /**
     * The astronomical unit in metres.
     */
    private static final double AU = 149597870700.0;
    /** The nominal total solar irradiance at 1 AU (IAU 2015 Resolution B3), divided by the speed of light. */
    private static final double PRESSURE_AT_1_AU = 1361.0 / 299792458.0;
    /**
     * Reflectivity coefficient used by every force built here.
     */
    private static final double CR = 1.3;
    /**
     * Cross-sectional area in m², used in both force() and the expected values.
     */
    private static final double AREA = 10.0;

    /**
     * A point fixed at the given position in root axes, so the force is evaluated at a point that
     * never moves.
     */
    private static Point fixedPoint(Cartesian position) {
        return new PointVectorToPoint(new VectorFixed(Axes.getRoot(), position), Point.getRoot());
    }

    /**
     * A new group for each call, so each occultation model gets its own evaluators.
     */
    private static Cartesian force(ScalarOccultation occultation) {
        return new SimpleSolarRadiationForce(occultation, new ScalarFixed(CR), new ScalarFixed(AREA)).getForceEvaluator(new EvaluatorGroup()).evaluate(DATE);
    }

    @Test
    void forceIsThePressureAtOneAuScaledByDistanceAndVanishesInTheEarthsUmbra() {
        CentralBody sun = BODIES.getSun();
        CentralBody earth = BODIES.getEarth();
        // Used as the direction from the Earth's centre toward the Sun.
        Cartesian toSun = sun.getCenterOfMassPoint().getEvaluator().evaluate(DATE);
        Cartesian s = toSun.divide(toSun.getMagnitude());
        // Unit vector perpendicular to the Sun direction and to +z.
        Cartesian side = s.cross(new Cartesian(0.0, 0.0, 1.0));
        side = side.divide(side.getMagnitude());
        // 7000 km toward the Sun, in full light.
        Cartesian sunlit = s.multiply(7000e3);
        // 7000 km on the anti-Sun side, inside the shadow.
        Cartesian umbra = s.multiply(-7000e3);
        // Moved sideways by the Earth's equatorial radius onto the edge of its shadow.
        Cartesian penumbra = umbra.add(side.multiply(earth.getShape().getSemimajorAxisLength()));

        // Without shadow the force pushes away from the Sun with P(1 AU) (AU/d)^2 Cr A.
        Cartesian away = sunlit.subtract(toSun);
        double d = away.getMagnitude();
        // Dividing by d makes the direction a unit vector; at d = 1 AU the magnitude would be
        // 1361/c times 1.3 times 10, about 5.9e-5 N.
        Cartesian expected = away.multiply(PRESSURE_AT_1_AU * (AU / d) * (AU / d) * CR * AREA / d);
        Cartesian full = force(new ScalarOccultationNoShadow(sun, fixedPoint(sunlit)));
        // Allows a relative difference of 3e-4 from the scaled 1 AU value.
        assertEquals(0.0, full.subtract(expected).getMagnitude(), 3e-4 * expected.getMagnitude());

        // The same expectations hold for the plain and the regulated dual cone.
        for (boolean regulated : new boolean[] { false, true }) {
            Function<Cartesian, Cartesian> shadowed = r -> force(regulated
                    ? new ScalarOccultationRegulatedDualCone(sun, fixedPoint(r), earth, BODIES.getMoon())
                    : new ScalarOccultationDualCone(sun, fixedPoint(r), earth, BODIES.getMoon()));
            // In full light neither model alters the unshadowed force.
            assertEquals(0.0, shadowed.apply(sunlit).subtract(full).getMagnitude(), 1e-15);
            // Zero tolerance: the umbra must remove the force exactly.
            assertEquals(0.0, shadowed.apply(umbra).getMagnitude(), 0.0);
            Cartesian partly = shadowed.apply(penumbra);
            // Dividing by the unshadowed force at the same point removes the distance scaling,
            // leaving the light fraction.
            double fraction = partly.getMagnitude() / force(new ScalarOccultationNoShadow(sun, fixedPoint(penumbra))).getMagnitude();
            // On the shadow's edge line the Earth's limb crosses the Sun's centre: about half the light is left.
            assertEquals(0.5, fraction, 0.1, "penumbra fraction");
            // The reduced force still points away from the Sun.
            assertTrue(partly.dot(s) < 0.0);
        }

        // The Sun cannot shadow its own light.
        for (ScalarOccultation selfShadow : new ScalarOccultation[] {
                new ScalarOccultationDualCone(sun, fixedPoint(sunlit), earth, sun),
                new ScalarOccultationRegulatedDualCone(sun, fixedPoint(sunlit), earth, sun) }) {
            // The refusal occurs when force() builds its evaluator from the model.
            PropertyInvalidException refused = assertThrows(PropertyInvalidException.class, () -> force(selfShadow));
            // The expected message is the one the exception forms for this property name and
            // localized text.
            assertEquals(new PropertyInvalidException("OccludingBodies", Localization.getOccludingCannotContainIlluminating()).getMessage(), refused.getMessage());
        }
    }

    /** A solve-for parameter as an estimator defines it: a constant whose partial with respect to itself is one. */
    private static final class EstimatedScalar extends Scalar implements IPartialDifferentiable {
        /**
         * The constant value returned by every evaluator.
         */
        private final double m_value;

        EstimatedScalar(double value) {
            m_value = value;
        }

        @Override
        public Object clone(CopyContext context) {
            // Returns itself, so copies keep the identity that checkForSameDefinition and the
            // variables list rely on.
            return this;
        }

        @Override
        protected boolean checkForSameDefinition(Scalar other) {
            // Two definitions match only when they are the same object.
            return other == this;
        }

        @Override
        public ScalarEvaluator getEvaluator(EvaluatorGroup group) {
            // A fixed scalar's evaluator, so the value never varies with time.
            return new ScalarFixed(m_value).getEvaluator(group);
        }

        @Override
        public int getDimension() {
            // One scalar, hence one partial column.
            return 1;
        }

        @Override
        public PartialDerivativesEvaluator getPartialDerivativesEvaluator(List<IPartialDifferentiable> variables, EvaluatorGroup group) {
            // Its single child is this scalar, with a 1x1 partial of one with respect to itself.
            return new PartialDerivativesEvaluator(group, variables, this, List.<IPartialDifferentiable>of(this)) {
                @Override
                public Matrix evaluatePartialsOfChildren(JulianDate date) {
                    DenseMatrix one = new DenseMatrix(1, 1);
                    one.set(0, 0, 1.0);
                    return one;
                }

                @Override
                public Object clone(CopyContext context) {
                    return this;
                }

                @Override
                public boolean isAvailable(JulianDate date) {
                    return true;
                }

                @Override
                public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals) {
                    return intervals;
                }

                // Neither the value nor its partial changes with time.
                @Override
                public boolean getIsTimeVarying() {
                    return false;
                }

                @Override
                public boolean getIsThreadSafe() {
                    // It holds no mutable state.
                    return true;
                }
            };
        }
    }

    @Test
    void partialsWithRespectToPositionAndAreaMatchFiniteDifferences() {
        Cartesian r = new Cartesian(5e6, -4e6, 3e6);
        // The same velocity that state() writes, so every evaluation uses this velocity.
        PropagationNewtonianPoint satellite = new PropagationNewtonianPoint("sat", BODIES.getEarth().getInertialFrame(), r, new Cartesian(0.0, 7e3, 1e3));
        EstimatedScalar area = new EstimatedScalar(AREA);
        // No shadow, so the force is smooth and central differences apply everywhere.
        SimpleSolarRadiationForce srp = new SimpleSolarRadiationForce(
                new ScalarOccultationNoShadow(BODIES.getSun(), satellite.getIntegrationPoint()), new ScalarFixed(CR), area);
        // The black-body coefficient counts the absorbed light too: the force uses Cr + 1.
        srp.setCoefficientOfReflectivityType(CoefficientOfReflectivityType.BLACK_BODY);
        satellite.getAppliedForces().add(srp);
        satellite.setMass(new ScalarFixed(1000.0));
        NumericalPropagatorDefinition definition = new NumericalPropagatorDefinition();
        definition.getIntegrationElements().add(satellite);
        definition.setIntegrator(new RungeKuttaFehlberg78Integrator());
        definition.setEpoch(DATE);
        EvaluatorGroup group = new EvaluatorGroup();
        // Building the propagator links the integration point to the state parameter used below.
        definition.createPropagatorWithoutComputingAuxiliaryState(group);

        // Force and partials at a given state, as the propagator evaluates them.
        IParameterizedEvaluator1<PropagationEvaluationInformation, Cartesian> force = group.parameterize(srp.getForceEvaluator(group), satellite.getStateParameter());
        // Three position columns and one area column, hence the 3x4 Jacobian checked below.
        List<IPartialDifferentiable> variables = List.of((IPartialDifferentiable) satellite.getIntegrationPoint(), area);
        IParameterizedEvaluator1<PropagationEvaluationInformation, Matrix> partials = group.parameterize(srp.getPartialDerivativesEvaluator(variables, group), satellite.getStateParameter());
        Cartesian f = force.evaluate(DATE, state(r));
        Matrix jacobian = partials.evaluate(DATE, state(r));
        assertEquals(3, jacobian.getRowCount());
        assertEquals(4, jacobian.getColumnCount());

        // A 100 km step is tiny against the distance to the Sun, so truncation error stays small
        // while the change rises well above rounding.
        double h = 1e5;
        Cartesian[] steps = { new Cartesian(h, 0.0, 0.0), new Cartesian(0.0, h, 0.0), new Cartesian(0.0, 0.0, h) };
        // The force is proportional to the area, so its partial is F / A.
        Cartesian[] columns = { null, null, null, f.divide(AREA) };
        for (int j = 0; j < 3; j++) {
            columns[j] = force.evaluate(DATE, state(r.add(steps[j]))).subtract(force.evaluate(DATE, state(r.subtract(steps[j])))).divide(2.0 * h);
        }
        // |F| divided by the distance to the Sun, the size scale of the position partials of an
        // inverse-square force.
        double scale = f.getMagnitude() / r.subtract(BODIES.getSun().getCenterOfMassPoint().getEvaluator().evaluate(DATE)).getMagnitude();
        for (int j = 0; j < 4; j++) {
            Cartesian column = new Cartesian(jacobian.get(0, j), jacobian.get(1, j), jacobian.get(2, j));
            // The partials leave out the aberration's dependence on position, of order v/c = 1e-4.
            double tolerance = j < 3 ? 1e-3 * scale : 1e-12 * f.getMagnitude() / AREA;
            assertEquals(0.0, column.subtract(columns[j]).getMagnitude(), tolerance, "column " + j);
        }
    }

    private static PropagationEvaluationInformation state(Cartesian r) {
        // Only the position changes; the velocity matches the satellite's initial velocity.
        double[] state = { r.getX(), r.getY(), r.getZ(), 0.0, 7e3, 1e3 };
        return new PropagationEvaluationInformation(DerivativeMode.FULL_EVALUATION, DATE, 0.0, state, new double[6]);
    }
}
