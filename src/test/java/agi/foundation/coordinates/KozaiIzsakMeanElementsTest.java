/*
 * Checks the Kozai-Izsak conversion from osculating to mean elements: the mean elements must map
 * back to the input state. Their semimajor axis must differ from the osculating one by an amount
 * of the expected J2 size. elementsFromState builds osculating elements from position and
 * velocity. The gravity test uses it too.
 */
package agi.foundation.coordinates;

import agi.foundation.Motion1;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Osculating to Kozai-Izsak mean elements and back to the osculating state.
 */
public class KozaiIzsakMeanElementsTest {
	private static final double MU = 3.986004418e14;
	private static final double RADIUS = 6378137.0;
	/**
	 * Unnormalized J2, the same value SphericalHarmonicGravityTest derives from the normalized
	 * coefficient.
	 */
	private static final double J2 = 1.0826267e-3;

	@Test
	public void osculatingToMeanAndBackReturnsTheInputState() {
		Cartesian r = new Cartesian(7000e3, 0.0, 0.0);
		// Circular speed at 7000 km, tilted 51.6 degrees, plus 60 m/s radial, which makes the
		// orbit slightly eccentric.
		Cartesian v = new Cartesian(0.0, 7546.0 * Math.cos(Math.toRadians(51.6)), 7546.0 * Math.sin(Math.toRadians(51.6))).add(new Cartesian(60.0, 0.0, 0.0));
		ModifiedKeplerianElements osculating = elementsFromState(r, v);
		KozaiIzsakMeanElements mean = new KozaiIzsakMeanElements(osculating, true, J2, RADIUS);

		Motion1<Cartesian> back = mean.toCartesian();
		// The round trip must return the position to 1 mm and the velocity to 1e-6 m/s.
		assertTrue(back.getValue().subtract(r).getMagnitude() < 1.0e-3, "position " + back.getValue());
		assertTrue(back.getFirstDerivative().subtract(v).getMagnitude() < 1.0e-6, "velocity " + back.getFirstDerivative());

		// The mean semimajor axis differs from the osculating one by a short-period term of order J2 R^2 / a.
		double osculatingA = 1.0 / osculating.getInverseSemimajorAxis();
		double difference = Math.abs(mean.computeSemimajorAxis() - osculatingA);
		// J2 R^2 / a ≈ 1.0826e-3 × 4.068e13 / 7e6 ≈ 6.3 km. The difference must lie between 0.1
		// and 3 times that.
		double scale = J2 * RADIUS * RADIUS / osculatingA;
		assertTrue(difference > 0.1 * scale && difference < 3.0 * scale, "a difference " + difference + " scale " + scale);
	}

	/** Osculating elements from position and velocity by the textbook formulas. */
	public static ModifiedKeplerianElements elementsFromState(Cartesian r, Cartesian v) {
		double rm = r.getMagnitude();
		Cartesian h = r.cross(v);
		// Eccentricity vector ((v^2 - mu/r) r - (r·v) v) / mu, which points at periapsis.
		Cartesian eVector = r.multiply(v.getMagnitudeSquared() - MU / rm).subtract(v.multiply(r.dot(v))).divide(MU);
		double e = eVector.getMagnitude();
		// Vis-viva: 1/a = 2/r - v^2/mu.
		double a = 1.0 / (2.0 / rm - v.getMagnitudeSquared() / MU);
		double inclination = Math.acos(h.getZ() / h.getMagnitude());
		// The node line is z × h = (-h_y, h_x, 0), so its angle is atan2(h_x, -h_y).
		double node = Math.atan2(h.getX(), -h.getY());
		Cartesian n = new Cartesian(Math.cos(node), Math.sin(node), 0.0);
		// In-plane unit vector 90 degrees ahead of the node, so angles in the plane come from
		// atan2 of the m and n components.
		Cartesian m = h.cross(n).divide(h.getMagnitude());
		double argumentOfPeriapsis = Math.atan2(eVector.dot(m), eVector.dot(n));
		double argumentOfLatitude = Math.atan2(r.dot(m), r.dot(n));
		// Periapsis radius a(1 - e), inverse semimajor axis, and true anomaly as argument of
		// latitude minus argument of periapsis.
		return new ModifiedKeplerianElements(a * (1.0 - e), 1.0 / a, inclination, argumentOfPeriapsis, node,
				argumentOfLatitude - argumentOfPeriapsis, MU);
	}
}
