/*
 * Tests continuous thrust. The thrust vector is built from specific impulse and mass flow, or from
 * exhaust velocity and mass flow, and evaluated once. A 200 s burn is then propagated with RKF7(8)
 * while the mass is integrated alongside as a vector falling at the mass flow. The final velocity
 * is checked against the rocket equation and the position against its closed-form integral; no
 * gravity is added, so the drift without thrust is a straight line.
 */
package agi.foundation.celestial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import agi.foundation.EvaluatorGroup;
import agi.foundation.LicenseExtension;
import agi.foundation.Motion1;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.ScalarFixed;
import agi.foundation.geometry.VectorFixed;
import agi.foundation.geometry.VectorMagnitude;
import agi.foundation.numericalmethods.RungeKuttaFehlberg78Integrator;
import agi.foundation.propagators.NumericalPropagator;
import agi.foundation.propagators.NumericalPropagatorDefinition;
import agi.foundation.propagators.PropagationNewtonianPoint;
import agi.foundation.propagators.PropagationVector;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeStandard;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Continuous thrust as a user builds it: the thrust from specific impulse and mass flow, and the
 * velocity gained while the propellant burns against Tsiolkovsky's rocket equation.
 */
@ExtendWith(LicenseExtension.class)
class ContinuousThrustForceModelTest {
    private static final JulianDate DATE = new JulianDate(2460390, 0.0, TimeStandard.getCoordinatedUniversalTime());
    /**
     * Standard gravity in m/s^2, turning Isp in seconds into exhaust velocity.
     */
    private static final double G0 = 9.80665;
    private static final double ISP = 300.0;
    /**
     * Mass flow in kg/s.
     */
    private static final double MASS_FLOW = 2.0;

    @Test
    void thrustIsIspTimesG0TimesMassFlowAlongTheDirection() {
        Axes axes = CentralBodiesFacet.getFromContext().getEarth().getInertialFrame().getAxes();
        // The direction (0, 3, 4) has length 5 and is normalized, so the force is 0.6 and 0.8 of
        // the magnitude 300 * 9.80665 * 2 = 5883.99 N.
        ContinuousThrustForceModel isp = new ContinuousThrustForceModel(ContinuousThrustForceModel.createIspThrustVector(
                new ScalarFixed(ISP), new ScalarFixed(MASS_FLOW), axes, new Cartesian(0.0, 3.0, 4.0)), axes);
        Cartesian thrust = isp.getForceEvaluator(new EvaluatorGroup()).evaluate(DATE);
        double t = ISP * G0 * MASS_FLOW;
        assertEquals(0.0, thrust.subtract(new Cartesian(0.0, 0.6 * t, 0.8 * t)).getMagnitude(), 1e-9 * t);

        // From the exhaust velocity: |mdot ve| along the direction, whatever the sign of the rate.
        ContinuousThrustForceModel ve = new ContinuousThrustForceModel(ContinuousThrustForceModel.createVeThrustVector(
                new ScalarFixed(-MASS_FLOW), new ScalarFixed(3000.0), axes, new VectorFixed(axes, new Cartesian(2.0, 0.0, 0.0))), axes);
        // A rate of -2 kg/s and 3000 m/s give |mdot ve| = 6000 N along the normalized (2, 0, 0),
        // that is (6000, 0, 0).
        thrust = ve.getForceEvaluator(new EvaluatorGroup()).evaluate(DATE);
        assertEquals(0.0, thrust.subtract(new Cartesian(6000.0, 0.0, 0.0)).getMagnitude(), 1e-9);
    }

    @Test
    void burnGivesTheVelocityChangeOfTheRocketEquation() {
        double m0 = 1000.0;
        // Burning 200 s at 2 kg/s takes the mass from 1000 kg to 600 kg.
        double burn = 200.0;
        Axes axes = CentralBodiesFacet.getFromContext().getEarth().getInertialFrame().getAxes();
        Cartesian r0 = new Cartesian(7e6, 0.0, 0.0);
        Cartesian v0 = new Cartesian(0.0, 7.5e3, 0.0);
        // (1, 2, 2) / 3 already has unit length, so it can scale ve directly below.
        Cartesian direction = new Cartesian(1.0, 2.0, 2.0).divide(3.0);
        // Only thrust is applied, so without it the point would move in a straight line at v0.
        PropagationNewtonianPoint satellite = new PropagationNewtonianPoint("sat", CentralBodiesFacet.getFromContext().getEarth().getInertialFrame(), r0, v0);
        satellite.getAppliedForces().add(new ContinuousThrustForceModel(ContinuousThrustForceModel.createIspThrustVector(
                new ScalarFixed(ISP), new ScalarFixed(MASS_FLOW), axes, direction), axes));
        // The mass is propagated with the orbit (dm/dt = -mdot), held as the length of a vector (m, 0, 0).
        PropagationVector mass = new PropagationVector(new Cartesian[] { new Cartesian(m0, 0.0, 0.0) });
        mass.setIdentification("mass");
        mass.setPropagationAxes(axes);
        // The constant derivative (-2, 0, 0) makes x fall linearly at the mass flow.
        mass.setVectorDerivative(new VectorFixed(axes, new Cartesian(-MASS_FLOW, 0.0, 0.0)));
        // The mass is the length of (m, 0, 0), that is |m|, which stays at 600 kg or above during
        // this burn.
        satellite.setMass(new VectorMagnitude(mass.getIntegrationValue()));

        NumericalPropagatorDefinition definition = new NumericalPropagatorDefinition();
        definition.getIntegrationElements().add(satellite);
        // Both elements go in one definition, so the mass is integrated in step with the orbit.
        definition.getIntegrationElements().add(mass);
        definition.setIntegrator(new RungeKuttaFehlberg78Integrator());
        definition.setEpoch(DATE);
        NumericalPropagator propagator = definition.createPropagatorWithoutComputingAuxiliaryState(new EvaluatorGroup());
        double[] state = propagator.propagate(Duration.fromSeconds(burn));
        Motion1<Cartesian> end = propagator.getConverter().convertState("sat", state);

        double m1 = m0 - MASS_FLOW * burn;
        double ve = ISP * G0;
        Motion1<Cartesian> burnt = propagator.getConverter().convertState("mass", state);
        assertEquals(m1, burnt.getValue().getX(), 1e-9);
        // The thrust depends on time alone, where the 7(8) error estimate is nearly blind and the
        // steps grow freely: the result holds to about 1e-8 of the change.
        Cartesian deltaV = direction.multiply(ve * Math.log(m0 / m1));
        assertEquals(0.0, end.getFirstDerivative().subtract(v0.add(deltaV)).getMagnitude(), 1e-7 * deltaV.getMagnitude());
        // Integrating ve ln(m0 / m(t)) over the burn gives ve (T + m1 / mdot ln(m1 / m0)) =
        // 2941.995 * (200 + 300 ln 0.6), about 137.5 km.
        Cartesian travelled = direction.multiply(ve * (burn + m1 / MASS_FLOW * Math.log(m1 / m0)));
        assertEquals(0.0, end.getValue().subtract(r0.add(v0.multiply(burn)).add(travelled)).getMagnitude(), 1e-7 * travelled.getMagnitude());
    }
}
