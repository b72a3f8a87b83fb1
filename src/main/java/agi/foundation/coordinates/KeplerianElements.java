package agi.foundation.coordinates;

import agi.foundation.Motion1;

import javax.annotation.Nonnull;

/**
 * Classical Keplerian elements of an elliptical orbit. Angles are in radians. Immutable.
 */
public final class KeplerianElements {
	private final double m_semimajorAxis;
	private final double m_eccentricity;
	private final double m_inclination;
	private final double m_argumentOfPeriapsis;
	private final double m_rightAscensionOfAscendingNode;
	private final double m_trueAnomaly;
	private final double m_gravitationalParameter;

	/**
	 * Initializes the elements.
	 * @param semimajorAxis The semimajor axis in meters.
	 * @param eccentricity The eccentricity.
	 * @param inclination The inclination.
	 * @param argumentOfPeriapsis The argument of periapsis.
	 * @param rightAscensionOfAscendingNode The right ascension of the ascending node.
	 * @param trueAnomaly The true anomaly.
	 * @param gravitationalParameter The gravitational parameter in m^3/s^2.
	 */
	public KeplerianElements(double semimajorAxis, double eccentricity, double inclination, double argumentOfPeriapsis,
			double rightAscensionOfAscendingNode, double trueAnomaly, double gravitationalParameter) {
		m_semimajorAxis = semimajorAxis;
		m_eccentricity = eccentricity;
		m_inclination = inclination;
		m_argumentOfPeriapsis = argumentOfPeriapsis;
		m_rightAscensionOfAscendingNode = rightAscensionOfAscendingNode;
		m_trueAnomaly = trueAnomaly;
		m_gravitationalParameter = gravitationalParameter;
	}

	/**
	 * Computes the position and velocity in the frame the elements are referred to.
	 * @return The position (m) and its first derivative (m/s).
	 */
	@Nonnull
	public Motion1<Cartesian> toCartesian() {
		double e = m_eccentricity;
		double p = m_semimajorAxis * (1.0 - e * e);
		double r = p / (1.0 + e * Math.cos(m_trueAnomaly));
		double u = m_argumentOfPeriapsis + m_trueAnomaly;
		double cu = Math.cos(u);
		double su = Math.sin(u);
		double cO = Math.cos(m_rightAscensionOfAscendingNode);
		double sO = Math.sin(m_rightAscensionOfAscendingNode);
		double ci = Math.cos(m_inclination);
		double si = Math.sin(m_inclination);
		Cartesian position = new Cartesian(r * (cO * cu - sO * su * ci), r * (sO * cu + cO * su * ci), r * su * si);
		double k = Math.sqrt(m_gravitationalParameter / p);
		double a = su + e * Math.sin(m_argumentOfPeriapsis);
		double b = cu + e * Math.cos(m_argumentOfPeriapsis);
		Cartesian velocity = new Cartesian(-k * (cO * a + sO * ci * b), -k * (sO * a - cO * ci * b), k * si * b);
		return new Motion1<Cartesian>(position, velocity);
	}
}
