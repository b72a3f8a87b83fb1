package agi.foundation.celestial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import agi.foundation.EvaluatorGroup;
import agi.foundation.LicenseExtension;
import agi.foundation.Motion1;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.geometry.Scalar;
import agi.foundation.geometry.ScalarFixed;
import agi.foundation.numericalmethods.RungeKuttaFehlberg78Integrator;
import agi.foundation.propagators.NumericalPropagator;
import agi.foundation.propagators.NumericalPropagatorDefinition;
import agi.foundation.propagators.PropagationNewtonianPoint;
import agi.foundation.time.Duration;
import agi.foundation.time.GregorianDate;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeStandard;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The shadow-boundary mitigation as a user hands it to the propagator: a satellite with a large
 * area-to-mass ratio passes through the Earth's shadow with long steps, with and without the
 * corrector, against a run whose steps are held to one second.
 */
@ExtendWith(LicenseExtension.class)
class SolarRadiationBoundaryMitigationTest {
    private static final CentralBodiesFacet BODIES = CentralBodiesFacet.getFromContext();
    private static final JulianDate EPOCH = new JulianDate(2460390, 0.0, TimeStandard.getCoordinatedUniversalTime());
    private static final double MU = 3.986004418e14;

    /**
     * Propagates a circular orbit of radius a whose plane is tilted by beta degrees from the Sun, from a
     * quarter turn before the point nearest the anti-Sun direction, in calls that end at the given times.
     */
    private static Cartesian[] propagate(JulianDate epoch, double a, double beta, double area, double[] legs, boolean mitigate, double maximumStep) {
        CentralBody earth = BODIES.getEarth();
        Cartesian toSun = BODIES.getSun().getCenterOfMassPoint().getEvaluator().evaluate(epoch);
        Cartesian s = toSun.divide(toSun.getMagnitude());
        Cartesian q = s.cross(new Cartesian(0.0, 0.0, 1.0));
        q = q.divide(q.getMagnitude());
        Cartesian direction = s.multiply(-Math.cos(Math.toRadians(beta))).add(s.cross(q).multiply(Math.sin(Math.toRadians(beta))));
        PropagationNewtonianPoint satellite = new PropagationNewtonianPoint("sat", earth.getInertialFrame(), q.multiply(a), direction.multiply(Math.sqrt(MU / a)));
        satellite.getAppliedForces().add(new TwoBodyGravity(satellite.getIntegrationPoint(), earth, MU));
        SimpleSolarRadiationForce srp = new SimpleSolarRadiationForce(
                new ScalarOccultationRegulatedDualCone(BODIES.getSun(), satellite.getIntegrationPoint(), earth), new ScalarFixed(1.5), new ScalarFixed(area));
        satellite.getAppliedForces().add(srp);
        Scalar mass = new ScalarFixed(100.0);
        satellite.setMass(mass);

        NumericalPropagatorDefinition definition = new NumericalPropagatorDefinition();
        definition.getIntegrationElements().add(satellite);
        RungeKuttaFehlberg78Integrator integrator = new RungeKuttaFehlberg78Integrator();
        integrator.setMaximumStepSize(maximumStep);
        definition.setIntegrator(integrator);
        definition.setEpoch(epoch);
        if (mitigate) {
            definition.getStateCorrectors().add(new SolarRadiationBoundaryMitigation(satellite, earth, MU, srp, mass));
        }
        NumericalPropagator propagator = definition.createPropagatorWithoutComputingAuxiliaryState(new EvaluatorGroup());
        double done = 0.0;
        double[] state = null;
        for (double leg : legs) {
            state = propagator.propagate(Duration.fromSeconds(leg - done));
            done = leg;
        }
        Motion1<Cartesian> end = propagator.getConverter().convertState("sat", state);
        return new Cartesian[] { end.getValue(), end.getFirstDerivative() };
    }

    @Test
    void correctorActsOnStepsThatCrossTheShadowAndBringsTheStateToTheOneSecondReference() {
        // The satellite enters the penumbra at about 389.8 s; on the steps before, nothing changes.
        double[] early = { 300.0 };
        assertEquals(propagate(EPOCH, 7000e3, 0.0, 20.0, early, false, Double.MAX_VALUE)[0],
                propagate(EPOCH, 7000e3, 0.0, 20.0, early, true, Double.MAX_VALUE)[0]);

        // Through the shadow (umbra 398.5 s to 2515.8 s) in one call, and in calls that end inside
        // the penumbra on the way in and on the way out. The steps of the error-controlled runs
        // are about 100 s, over which the regulated shadow holds its value from the step's start.
        for (double[] legs : new double[][] { { 3000.0 }, { 397.0, 2520.0, 3000.0 } }) {
            Cartesian[] reference = propagate(EPOCH, 7000e3, 0.0, 20.0, legs, false, 1.0);
            Cartesian[] plain = propagate(EPOCH, 7000e3, 0.0, 20.0, legs, false, Double.MAX_VALUE);
            Cartesian[] corrected = propagate(EPOCH, 7000e3, 0.0, 20.0, legs, true, Double.MAX_VALUE);
            double plainError = plain[0].subtract(reference[0]).getMagnitude();
            double correctedError = corrected[0].subtract(reference[0]).getMagnitude();
            assertTrue(plainError > 0.1, "uncorrected " + plainError);
            // What remains is mostly the reference's own error, which halves with its step.
            assertTrue(correctedError < plainError / 10.0, "corrected " + correctedError + ", uncorrected " + plainError);
            assertTrue(corrected[1].subtract(reference[1]).getMagnitude() < plain[1].subtract(reference[1]).getMagnitude() / 10.0);
        }
    }

    @Test
    void grazingPassFindsBothPenumbraCrossings() {
        // 500 km up and tilted 68.25 degrees, the orbit only grazes the penumbra (about 1365 s to
        // 1474 s), so both crossings come from the search for the penumbra boundary, which must
        // iterate to its precision: stopped after one false-position step, the crossings are off by
        // up to 8 s and the corrected error is four times larger.
        JulianDate epoch = new GregorianDate(2025, 1, 10, 18, 0, 0.0).toJulianDate();
        double[] legs = { 1700.0 };
        Cartesian reference = propagate(epoch, 6878137.0, 68.25, 500.0, legs, false, 0.25)[0];
        double plainError = propagate(epoch, 6878137.0, 68.25, 500.0, legs, false, Double.MAX_VALUE)[0].subtract(reference).getMagnitude();
        double correctedError = propagate(epoch, 6878137.0, 68.25, 500.0, legs, true, Double.MAX_VALUE)[0].subtract(reference).getMagnitude();
        assertTrue(correctedError < plainError / 50.0, "corrected " + correctedError + ", uncorrected " + plainError);
    }
}
