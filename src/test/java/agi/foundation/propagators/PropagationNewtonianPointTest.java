/*
 * Propagates a PropagationNewtonianPoint through NumericalPropagatorDefinition with a
 * Runge-Kutta-Fehlberg 7(8) integrator, and compares the end state with closed forms. Two-body
 * gravity is checked against a Kepler ellipse and its vis-viva energy. An inertial constant force
 * is checked against uniform acceleration. A force constant in Earth-fixed axes is integrated
 * twice in closed form, rotating with GMST. The last test asserts the exact exception messages for
 * a missing force and a missing mass.
 */
package agi.foundation.propagators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import agi.foundation.EvaluatorGroup;
import agi.foundation.LicenseExtension;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.celestial.ConstantForce;
import agi.foundation.celestial.TwoBodyGravity;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.geometry.Scalar;
import agi.foundation.numericalmethods.RungeKuttaFehlberg78Integrator;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeStandard;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Propagating a point mass as a user would: under two-body gravity against Kepler's equation,
 * under constant forces against the closed-form motion, and the refusal of incomplete elements.
 */
@ExtendWith(LicenseExtension.class)
class PropagationNewtonianPointTest {
    /**
     * Passed explicitly to TwoBodyGravity and used in every expected value, so the Earth's stored
     * parameter plays no part.
     */
    private static final double MU = 3.986004418e14;
    private static final JulianDate EPOCH = new JulianDate(2460390, 0.0, TimeStandard.getCoordinatedUniversalTime());
    private static final CentralBody EARTH = CentralBodiesFacet.getFromContext().getEarth();

    /** Puts the element in a propagator definition, propagates it and returns position and velocity. */
    private static Motion1<Cartesian> propagate(PropagationNewtonianPoint point, double seconds) {
        NumericalPropagatorDefinition definition = new NumericalPropagatorDefinition();
        // The point is the definition's only integration element, propagated from EPOCH by the
        // given duration.
        definition.getIntegrationElements().add(point);
        definition.setIntegrator(new RungeKuttaFehlberg78Integrator());
        definition.setEpoch(EPOCH);
        NumericalPropagator propagator = definition.createPropagatorWithoutComputingAuxiliaryState(new EvaluatorGroup());
        double[] state = propagator.propagate(Duration.fromSeconds(seconds));
        // The converter picks this element's position and velocity out of the raw state array by
        // its identification.
        return propagator.getConverter().convertState(point.getIdentification(), state);
    }

    /** Position and velocity on an ellipse at mean anomaly m, from Kepler's equation, in the plane spanned by p and q. */
    private static Cartesian[] kepler(double a, double e, double m, Cartesian p, Cartesian q) {
        double ea = m;
        // Thirty Newton steps on E - e sin E = M, starting from E = M.
        for (int i = 0; i < 30; i++) {
            ea -= (ea - e * Math.sin(ea) - m) / (1.0 - e * Math.cos(ea));
        }
        double b = Math.sqrt(1.0 - e * e);
        double r = a * (1.0 - e * Math.cos(ea));
        double w = Math.sqrt(MU * a) / r;
        // Perifocal form: position a(cos E - e) p + a b sin E q and velocity sqrt(mu a)/r (-sin E
        // p + b cos E q); this assumes p and q are orthonormal.
        return new Cartesian[] {
            p.multiply(a * (Math.cos(ea) - e)).add(q.multiply(a * b * Math.sin(ea))),
            p.multiply(-w * Math.sin(ea)).add(q.multiply(w * b * Math.cos(ea))) };
    }

    @Test
    void twoBodyOrbitFollowsKeplersEquationAndKeepsItsEnergy() {
        double a = 8000e3;
        double e = 0.15;
        // For a = 8000 km, n ≈ 8.82e-4 rad/s, a period of about 7120 s.
        double n = Math.sqrt(MU / (a * a * a));
        Cartesian p = new Cartesian(1.0, 2.0, 2.0).divide(3.0);
        // Unit length, and orthogonal to p: (-2 - 2 + 4) / 9 = 0.
        Cartesian q = new Cartesian(-2.0, -1.0, 2.0).divide(3.0);
        Cartesian[] start = kepler(a, e, 0.3, p, q);

        PropagationNewtonianPoint point = new PropagationNewtonianPoint("sat", EARTH.getInertialFrame(), start[0], start[1]);
        point.getAppliedForces().add(new TwoBodyGravity(point.getIntegrationPoint(), EARTH, MU));
        point.setMass(Scalar.toScalar(1000.0));

        // One and a half periods, so the mean anomaly ends at 0.3 + 3π.
        double t = 1.5 * 2.0 * Math.PI / n;
        Motion1<Cartesian> end = propagate(point, t);
        Cartesian[] expected = kepler(a, e, 0.3 + n * t, p, q);
        assertEquals(0.0, end.getValue().subtract(expected[0]).getMagnitude(), 1e-2);
        assertEquals(0.0, end.getFirstDerivative().subtract(expected[1]).getMagnitude(), 1e-5);
        double energy = end.getFirstDerivative().getMagnitudeSquared() / 2.0 - MU / end.getValue().getMagnitude();
        // Vis-viva: specific energy must stay -mu / (2a) to a relative 1e-10.
        assertEquals(-MU / (2.0 * a), energy, 1e-10 * MU / (2.0 * a));
    }

    @Test
    void constantForcesGiveUniformAccelerationAndAddAfterRotationFromTheFixedAxes() {
        Cartesian r0 = new Cartesian(7e6, -1e6, 2e6);
        Cartesian v0 = new Cartesian(100.0, 7000.0, -300.0);
        double m = 500.0;
        double t = 3000.0;
        Cartesian inertialForce = new Cartesian(10.0, -20.0, 30.0);
        Cartesian fixedForce = new Cartesian(40.0, 50.0, -60.0);

        PropagationNewtonianPoint point = new PropagationNewtonianPoint("sat", EARTH.getInertialFrame(), r0, v0);
        point.getAppliedForces().add(new ConstantForce(EARTH.getInertialFrame().getAxes(), inertialForce));
        point.setMass(Scalar.toScalar(m));
        Motion1<Cartesian> end = propagate(point, t);
        // r0 + v0 t + F t² / (2m) under a constant inertial force alone.
        Cartesian uniform = r0.add(v0.multiply(t)).add(inertialForce.multiply(t * t / (2.0 * m)));
        assertEquals(0.0, end.getValue().subtract(uniform).getMagnitude(), 1e-6);
        assertEquals(0.0, end.getFirstDerivative().subtract(v0.add(inertialForce.multiply(t / m))).getMagnitude(), 1e-9);

        // A force fixed in the Earth's axes turns with GMST: in inertial axes it is Rz(-theta) F,
        // with theta = theta0 + omega t (IAU 1982, UT1 = UTC), integrated twice in closed form.
        point.getAppliedForces().add(new ConstantForce(EARTH.getFixedFrame().getAxes(), fixedForce));
        end = propagate(point, t);
        // Julian centuries of UT1 (taken equal to UTC) since JD 2451545.0.
        double tu = (EPOCH.getTotalDays() - 2451545.0) / 36525.0;
        double secondsPerCentury = 876600.0 * 3600.0 + 8640184.812866;
        // GMST in seconds of time converted to radians; 43200 seconds of time is π.
        double theta0 = (67310.54841 + secondsPerCentury * tu + 0.093104 * tu * tu) * Math.PI / 43200.0;
        // Derivative of theta0 per SI second, including the quadratic term's contribution.
        double omega = (secondsPerCentury + 2.0 * 0.093104 * tu) / (36525.0 * 86400.0) * Math.PI / 43200.0;
        double c0 = Math.cos(theta0);
        double s0 = Math.sin(theta0);
        double c = Math.cos(theta0 + omega * t);
        double s = Math.sin(theta0 + omega * t);
        // Double integrals from 0 to t of cos(theta0 + omega s) and sin(theta0 + omega s) over s.
        double cc = (c0 - c - omega * t * s0) / (omega * omega);
        double ss = (s0 - s + omega * t * c0) / (omega * omega);
        double x = fixedForce.getX() / m;
        double y = fixedForce.getY() / m;
        // Rz(-theta) F has components (x cos θ - y sin θ, x sin θ + y cos θ, z), so the integrals
        // combine linearly; z does not turn and gives t²/2.
        Cartesian turned = new Cartesian(x * cc - y * ss, x * ss + y * cc, fixedForce.getZ() / m * t * t / 2.0);
        assertEquals(0.0, end.getValue().subtract(uniform.add(turned)).getMagnitude(), 1e-3);
        // Single integrals: ∫cos = (s - s0)/omega and ∫sin = (c0 - c)/omega, combined in the same
        // rotated form.
        Cartesian turnedVelocity = new Cartesian(x * (s - s0) + y * (c - c0), -x * (c - c0) + y * (s - s0), 0.0).divide(omega);
        Cartesian expectedVelocity = v0.add(inertialForce.multiply(t / m)).add(turnedVelocity.add(new Cartesian(0.0, 0.0, fixedForce.getZ() / m * t)));
        assertEquals(0.0, end.getFirstDerivative().subtract(expectedVelocity).getMagnitude(), 1e-6);
    }

    @Test
    void elementWithoutForceOrMassIsRefused() {
        Cartesian r0 = new Cartesian(7e6, 0.0, 0.0);
        Cartesian v0 = new Cartesian(0.0, 7.5e3, 0.0);
        PropagationNewtonianPoint noForce = new PropagationNewtonianPoint("sat", EARTH.getInertialFrame(), r0, v0);
        noForce.setMass(Scalar.toScalar(1.0));
        // The mass is set but the force list is empty, so the refusal names AppliedForces.
        PropertyInvalidException refused = assertThrows(PropertyInvalidException.class, () -> propagate(noForce, 60.0));
        assertEquals(new PropertyInvalidException("AppliedForces", Localization.getNewtonianPositionMustHaveForce()).getMessage(), refused.getMessage());

        // The mass is required even when every force is already a specific force.
        PropagationNewtonianPoint noMass = new PropagationNewtonianPoint("sat", EARTH.getInertialFrame(), r0, v0);
        noMass.getAppliedForces().add(new TwoBodyGravity(noMass.getIntegrationPoint(), EARTH, MU));
        refused = assertThrows(PropertyInvalidException.class, () -> propagate(noMass, 60.0));
        // Both messages are rebuilt from the same templates, so the assertion compares the exact
        // text.
        assertEquals(new PropertyInvalidException("Mass", PropertyInvalidException.PropertyMustBeSet).getMessage(), refused.getMessage());
    }
}
