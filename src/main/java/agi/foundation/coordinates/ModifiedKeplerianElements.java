package agi.foundation.coordinates;

/**
 * Keplerian elements given by the radius of periapsis and the inverse semimajor axis, so that
 * they stay defined for circular and parabolic orbits. Angles are in radians. Immutable.
 */
public final class ModifiedKeplerianElements {
	private final double m_radiusOfPeriapsis;
	private final double m_inverseSemimajorAxis;
	private final double m_inclination;
	private final double m_argumentOfPeriapsis;
	private final double m_rightAscensionOfAscendingNode;
	private final double m_trueAnomaly;
	private final double m_gravitationalParameter;

	/**
	 * Initializes the elements.
	 * @param radiusOfPeriapsis The radius of periapsis in meters, a (1 - e).
	 * @param inverseSemimajorAxis The reciprocal of the semimajor axis in 1/m.
	 * @param inclination The inclination.
	 * @param argumentOfPeriapsis The argument of periapsis.
	 * @param rightAscensionOfAscendingNode The right ascension of the ascending node.
	 * @param trueAnomaly The true anomaly.
	 * @param gravitationalParameter The gravitational parameter in m^3/s^2.
	 */
	public ModifiedKeplerianElements(double radiusOfPeriapsis, double inverseSemimajorAxis, double inclination,
			double argumentOfPeriapsis, double rightAscensionOfAscendingNode, double trueAnomaly, double gravitationalParameter) {
		m_radiusOfPeriapsis = radiusOfPeriapsis;
		m_inverseSemimajorAxis = inverseSemimajorAxis;
		m_inclination = inclination;
		m_argumentOfPeriapsis = argumentOfPeriapsis;
		m_rightAscensionOfAscendingNode = rightAscensionOfAscendingNode;
		m_trueAnomaly = trueAnomaly;
		m_gravitationalParameter = gravitationalParameter;
	}

	/** Gets the radius of periapsis in meters. @return The radius of periapsis. */
	public double getRadiusOfPeriapsis() {
		return m_radiusOfPeriapsis;
	}

	/** Gets the reciprocal of the semimajor axis in 1/m. @return The inverse semimajor axis. */
	public double getInverseSemimajorAxis() {
		return m_inverseSemimajorAxis;
	}

	/** Gets the inclination in radians. @return The inclination. */
	public double getInclination() {
		return m_inclination;
	}

	/** Gets the argument of periapsis in radians. @return The argument of periapsis. */
	public double getArgumentOfPeriapsis() {
		return m_argumentOfPeriapsis;
	}

	/** Gets the right ascension of the ascending node in radians. @return The node. */
	public double getRightAscensionOfAscendingNode() {
		return m_rightAscensionOfAscendingNode;
	}

	/** Gets the true anomaly in radians. @return The true anomaly. */
	public double getTrueAnomaly() {
		return m_trueAnomaly;
	}

	/** Gets the gravitational parameter in m^3/s^2. @return The gravitational parameter. */
	public double getGravitationalParameter() {
		return m_gravitationalParameter;
	}
}
