/*
 * Builds the relativistic correction force on a point whose position is a free parameter,
 * evaluates it at one fixed state and compares it with hand-computed Schwarzschild, Lense-Thirring
 * and de Sitter terms built from the same gravitational parameters and Sun ephemeris. It then
 * turns the two smaller terms off and expects the Schwarzschild term alone.
 */
package agi.foundation.celestial;

import agi.foundation.EvaluatorGroup;
import agi.foundation.LicenseExtension;
import agi.foundation.Motion1;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.geometry.CartesianParameter;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.ParameterizedPoint;
import agi.foundation.time.GregorianDate;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeStandard;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The relativistic correction of the IERS Conventions (TN36), chapter 10, eq. 10.12 with beta = gamma = 1.
 */
@ExtendWith(LicenseExtension.class)
public class RelativisticCorrectionTest {
	/**
	 * The speed of light squared, in m²/s².
	 */
	private static final double C2 = 299792458.0 * 299792458.0;
	private static final JulianDate DATE = new JulianDate(new GregorianDate(2021, 9, 1, 6, 0, 0.0), TimeStandard.getCoordinatedUniversalTime());
	/**
	 * Position in metres and velocity in m/s, substituted for the parameter in evaluate.
	 */
	private static final Cartesian R = new Cartesian(6.5e6, 1.2e6, 2.5e6);
	private static final Cartesian V = new Cartesian(-1.5e3, 6.9e3, 2.4e3);

	@Test
	public void correctionMatchesTheTn36Formula() {
		CentralBody earth = CentralBodiesFacet.getFromContext().getEarth();
		SunCentralBody sun = CentralBodiesFacet.getFromContext().getSun();
		double gm = earth.getGravitationalParameter();
		double gmSun = sun.getGravitationalParameter();
		CartesianParameter position = new CartesianParameter();
		// The angular-momentum magnitude 9.8e8 given here is the one used for J below, so both
		// sides share it.
		IersTechnicalNote36RelativisticCorrectionForce force = new IersTechnicalNote36RelativisticCorrectionForce(new ParameterizedPoint(position, earth.getInertialFrame()),
				earth, sun, IersTechnicalNote36RelativisticCorrectionForce.scaledAngularVelocityAngularMomentumPerUnitMass(earth, 9.8e8), gm, gmSun, true, true);

		// Schwarzschild: GM/(c^2 r^3) {[4 GM/r - v^2] r + 4 (r.v) v}
		double r = R.getMagnitude();
		// GM/(c² r³), shared by Schwarzschild and, doubled, by Lense-Thirring.
		double factor = gm / (C2 * r * r * r);
		Cartesian schwarzschild = R.multiply(4.0 * gm / r - V.getMagnitudeSquared()).add(V.multiply(4.0 * R.dot(V))).multiply(factor);
		// Lense-Thirring: 2 GM/(c^2 r^3) [(3/r^2)(r x v)(r.J) + v x J], J along the Earth's spin axis (inertial +z).
		Cartesian j = new Cartesian(0.0, 0.0, 9.8e8);
		Cartesian lenseThirring = R.cross(V).multiply(3.0 / (r * r) * R.dot(j)).add(V.cross(j)).multiply(2.0 * factor);
		// de Sitter: 3 [Rdot x (-GMs R/(c^2 R^3))] x v, R and Rdot the Earth's position and velocity from the Sun.
		Motion1<Cartesian> sunFromEarth = GeometryTransformer.observePoint(sun.getCenterOfMassPoint(), earth.getInertialFrame(), new EvaluatorGroup()).evaluate(DATE, 1);
		// Negated to give the Earth seen from the Sun, as the de Sitter term needs.
		Cartesian earthFromSun = sunFromEarth.getValue().multiply(-1.0);
		Cartesian earthVelocity = sunFromEarth.getFirstDerivative().multiply(-1.0);
		double d = earthFromSun.getMagnitude();
		Cartesian deSitter = earthVelocity.cross(earthFromSun.multiply(-gmSun / (C2 * d * d * d))).cross(V).multiply(3.0);

		Cartesian expected = schwarzschild.add(lenseThirring).add(deSitter);
		assertClose(expected, evaluate(force, position));
		// Both small terms lie far above the 1e-12 relative tolerance of a result of order 1e-8
		// m/s², so dropping either would fail the first comparison.
		assertTrue(lenseThirring.getMagnitude() > 1.0e-11 && deSitter.getMagnitude() > 1.0e-11, "every term counts: " + lenseThirring + " " + deSitter);

		force.setUseLenseThirringCorrection(false);
		force.setUseDeSitterCorrection(false);
		assertClose(schwarzschild, evaluate(force, position));
	}

	/**
	 * A fresh group per call builds the evaluator after the flags have been set.
	 */
	private static Cartesian evaluate(IersTechnicalNote36RelativisticCorrectionForce force, CartesianParameter position) {
		EvaluatorGroup group = new EvaluatorGroup();
		// Substitutes R and V for the position parameter at DATE.
		return group.parameterize(force.getForceEvaluator(group), position).evaluate(DATE, new Motion1<Cartesian>(R, V));
	}

	private static void assertClose(Cartesian expected, Cartesian actual) {
		// Relative tolerance of 1e-12 of the expected magnitude.
		assertTrue(actual.subtract(expected).getMagnitude() < 1.0e-12 * expected.getMagnitude(), actual + " expected " + expected);
	}
}
