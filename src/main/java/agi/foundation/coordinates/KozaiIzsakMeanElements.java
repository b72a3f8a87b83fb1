package agi.foundation.coordinates;

import agi.foundation.Motion1;

import javax.annotation.Nonnull;

/**
 * Kozai-Izsak mean elements of an elliptical orbit under the J2 zonal harmonic: the osculating
 * elements less the first-order J2 short-period perturbations of Kozai (1959) in a, e, i, node,
 * argument of periapsis and mean anomaly. The perturbations are applied in the nonsingular
 * variables (a, e cos w, e sin w, i, node, w + M), as Lyddane (1963) does, so near-circular
 * orbits are handled. Osculating elements are turned into mean ones by iterating
 * mean = osculating - shortPeriodic(mean) to convergence; {@link #toCartesian()} applies
 * mean + shortPeriodic(mean). Angles are in radians. Immutable.
 */
public final class KozaiIzsakMeanElements {
	private static final double TWO_PI = 2.0 * Math.PI;

	private final double m_semimajorAxis;
	private final double m_eccentricity;
	private final double m_inclination;
	private final double m_argumentOfPeriapsis;
	private final double m_rightAscensionOfAscendingNode;
	private final double m_meanAnomaly;
	private final double m_gravitationalParameter;
	private final double m_j2UnnormalizedValue;
	private final double m_referenceDistance;

	/**
	 * Initializes mean elements.
	 * @param elements The elements: osculating when {@code isOsculating}, otherwise already mean.
	 * @param isOsculating Whether {@code elements} are osculating and must be turned into mean elements.
	 * @param j2UnnormalizedValue The unnormalized J2 zonal coefficient of the central body.
	 * @param referenceDistance The reference distance (equatorial radius) of J2, in meters.
	 * @throws IllegalArgumentException if the orbit is not elliptical.
	 */
	public KozaiIzsakMeanElements(@Nonnull ModifiedKeplerianElements elements, boolean isOsculating, double j2UnnormalizedValue,
			double referenceDistance) {
		double a = 1.0 / elements.getInverseSemimajorAxis();
		double e = 1.0 - elements.getRadiusOfPeriapsis() * elements.getInverseSemimajorAxis();
		if (!(elements.getInverseSemimajorAxis() > 0.0) || !(e >= 0.0 && e < 1.0)) {
			throw new IllegalArgumentException("Kozai-Izsak mean elements need an elliptical orbit.");
		}
		m_gravitationalParameter = elements.getGravitationalParameter();
		m_j2UnnormalizedValue = j2UnnormalizedValue;
		m_referenceDistance = referenceDistance;
		double w = elements.getArgumentOfPeriapsis();
		double[] x = {a, e * Math.cos(w), e * Math.sin(w), elements.getInclination(), elements.getRightAscensionOfAscendingNode(),
				w + meanAnomalyFromTrue(elements.getTrueAnomaly(), e)};
		if (isOsculating) {
			double[] osculating = x.clone();
			for (int iteration = 0; iteration < 100; iteration++) {
				double[] delta = shortPeriodic(x);
				double change = 0.0;
				for (int j = 0; j < 6; j++) {
					double next = osculating[j] - delta[j];
					change = Math.max(change, Math.abs(next - x[j]) / (j == 0 ? a : Math.max(1.0, Math.abs(next))));
					x[j] = next;
				}
				if (change < 1.0e-14) {
					break;
				}
			}
		}
		m_semimajorAxis = x[0];
		m_eccentricity = Math.hypot(x[1], x[2]);
		m_argumentOfPeriapsis = m_eccentricity > 0.0 ? Math.atan2(x[2], x[1]) : 0.0;
		m_inclination = x[3];
		m_rightAscensionOfAscendingNode = x[4];
		m_meanAnomaly = x[5] - m_argumentOfPeriapsis;
	}

	/**
	 * Computes the first-order J2 short-period perturbations at mean elements given as
	 * (a, e cos w, e sin w, i, node, w + M).
	 */
	private double[] shortPeriodic(double[] mean) {
		double a = mean[0];
		double e = Math.hypot(mean[1], mean[2]);
		double w = e > 0.0 ? Math.atan2(mean[2], mean[1]) : 0.0;
		double meanAnomaly = mean[5] - w;
		double f = trueAnomalyFromMean(meanAnomaly, e);
		double e2 = e * e;
		double eta = Math.sqrt(1.0 - e2);
		double eta2 = eta * eta;
		double eta6 = eta2 * eta2 * eta2;
		double p = a * eta2;
		double ci = Math.cos(mean[3]);
		double si = Math.sin(mean[3]);
		double c2 = ci * ci;
		double s2 = si * si;
		double jr2 = m_j2UnnormalizedValue * m_referenceDistance * m_referenceDistance;
		double gamma2 = jr2 / (2.0 * a * a);
		double gamma2p = jr2 / (2.0 * p * p);
		double k = 3.0 * gamma2p; // A2 / p^2 with A2 = 1.5 J2 R^2
		double cf = Math.cos(f);
		double sf = Math.sin(f);
		double u = w + f;
		double cos2u = Math.cos(2.0 * u);
		double sin2u = Math.sin(2.0 * u);
		double aOverR = (1.0 + e * cf) / eta2;
		double aOverR3 = aOverR * aOverR * aOverR;
		double phi = Math.IEEEremainder(f - meanAnomaly, TWO_PI) + e * sf;
		double s1 = Math.sin(2.0 * w + f);
		double s3 = Math.sin(2.0 * w + 3.0 * f);
		double s4 = Math.sin(2.0 * w + 4.0 * f);
		double s5 = Math.sin(2.0 * w + 5.0 * f);
		double sm1 = Math.sin(f - 2.0 * w);
		double cc1 = Math.cos(2.0 * w + f);
		double cc3 = Math.cos(2.0 * w + 3.0 * f);

		double da = a * gamma2 * ((3.0 * c2 - 1.0) * (aOverR3 - 1.0 / (eta2 * eta)) + 3.0 * s2 * aOverR3 * cos2u);
		// (a/r)^3 - eta^-3 = e q1 / eta^6 and (a/r)^3 - eta^-4 = e q2 / eta^6, written so that e = 0 is regular.
		double cubic = cf * (3.0 + 3.0 * e * cf + e2 * cf * cf);
		double q1 = cubic + e * (1.0 + eta + eta2) / (1.0 + eta);
		double q2 = cubic + e;
		double de = 0.5 * eta2 * (gamma2 * ((3.0 * c2 - 1.0) * q1 + 3.0 * s2 * q2 * cos2u) / eta6
				- gamma2p * s2 * (3.0 * cc1 + cc3));
		double di = 0.5 * gamma2p * ci * si * (3.0 * cos2u + 3.0 * e * cc1 + e * cc3);
		double dNode = -0.5 * gamma2p * ci * (6.0 * phi - 3.0 * sin2u - 3.0 * e * s1 - e * s3);
		double centre = (1.0 - 1.5 * s2) * ((1.0 - 0.25 * e2) * sf + 0.5 * e * Math.sin(2.0 * f) + e2 / 12.0 * Math.sin(3.0 * f));
		// e times the perturbation of the argument of periapsis.
		double eDw = k * (e * (2.0 - 2.5 * s2) * phi + centre - (0.25 * s2 + (0.5 - 15.0 / 16.0 * s2) * e2) * s1
				+ e2 / 16.0 * s2 * sm1 - 0.5 * e * (1.0 - 2.5 * s2) * sin2u
				+ (7.0 / 12.0 * s2 - (1.0 - 19.0 / 8.0 * s2) * e2 / 6.0) * s3 + 0.375 * e * s2 * s4 + e2 / 16.0 * s2 * s5);
		// e / eta times the perturbation of the mean anomaly divided by A2 / p^2.
		double pM = -centre + s2 * (0.25 * (1.0 + 1.25 * e2) * s1 - e2 / 16.0 * sm1 - 7.0 / 12.0 * (1.0 - e2 / 28.0) * s3
				- 0.375 * e * s4 - e2 / 16.0 * s5);
		// The 1/e terms of the two perturbations cancel in their sum.
		double dLatitude = k * ((2.0 - 2.5 * s2) * phi - 0.5 * (1.0 - 2.5 * s2) * sin2u
				- e * (0.5 - 1.25 * s2) * (s1 + s3 / 3.0) - e * pM / (1.0 + eta));
		double cw = Math.cos(w);
		double sw = Math.sin(w);
		return new double[] {da, de * cw - eDw * sw, de * sw + eDw * cw, di, dNode, dLatitude};
	}

	private static double meanAnomalyFromTrue(double trueAnomaly, double e) {
		double eccentricAnomaly = Math.atan2(Math.sqrt(1.0 - e * e) * Math.sin(trueAnomaly), e + Math.cos(trueAnomaly));
		return eccentricAnomaly - e * Math.sin(eccentricAnomaly);
	}

	private static double trueAnomalyFromMean(double meanAnomaly, double e) {
		double m = Math.IEEEremainder(meanAnomaly, TWO_PI);
		double eccentricAnomaly = e < 0.8 ? m + e * Math.sin(m) : Math.PI * Math.signum(m);
		for (int i = 0; i < 50; i++) {
			double step = (eccentricAnomaly - e * Math.sin(eccentricAnomaly) - m) / (1.0 - e * Math.cos(eccentricAnomaly));
			eccentricAnomaly -= step;
			if (Math.abs(step) < 1.0e-15) {
				break;
			}
		}
		double f = Math.atan2(Math.sqrt(1.0 - e * e) * Math.sin(eccentricAnomaly), Math.cos(eccentricAnomaly) - e);
		// Keep the revolution count of the mean anomaly.
		return f + (meanAnomaly - m);
	}

	/**
	 * Computes the osculating position and velocity of these mean elements.
	 * @return The position (m) and velocity (m/s) in the frame the elements are referred to.
	 */
	@Nonnull
	public Motion1<Cartesian> toCartesian() {
		double w = m_argumentOfPeriapsis;
		double[] mean = {m_semimajorAxis, m_eccentricity * Math.cos(w), m_eccentricity * Math.sin(w), m_inclination,
				m_rightAscensionOfAscendingNode, w + m_meanAnomaly};
		double[] delta = shortPeriodic(mean);
		double e = Math.hypot(mean[1] + delta[1], mean[2] + delta[2]);
		double wOsculating = e > 0.0 ? Math.atan2(mean[2] + delta[2], mean[1] + delta[1]) : 0.0;
		double f = trueAnomalyFromMean(mean[5] + delta[5] - wOsculating, e);
		return new KeplerianElements(mean[0] + delta[0], e, mean[3] + delta[3], wOsculating, mean[4] + delta[4], f,
				m_gravitationalParameter).toCartesian();
	}

	/** Computes the mean eccentricity. @return The eccentricity. */
	public double computeEccentricity() {
		return m_eccentricity;
	}

	/** Computes the mean semimajor axis in meters. @return The semimajor axis. */
	public double computeSemimajorAxis() {
		return m_semimajorAxis;
	}

	/** Computes the mean mean anomaly in radians. @return The mean anomaly. */
	public double computeMeanAnomaly() {
		return m_meanAnomaly;
	}

	/** Computes the mean true anomaly (from the mean anomaly and eccentricity) in radians. @return The true anomaly. */
	public double computeTrueAnomaly() {
		return trueAnomalyFromMean(m_meanAnomaly, m_eccentricity);
	}

	/** Gets the mean argument of latitude, periapsis argument plus true anomaly, in radians. @return The argument of latitude. */
	public double getArgumentOfLatitude() {
		return m_argumentOfPeriapsis + computeTrueAnomaly();
	}

	/** Gets the mean inclination in radians. @return The inclination. */
	public double getInclination() {
		return m_inclination;
	}

	/** Gets the mean right ascension of the ascending node in radians. @return The node. */
	public double getRightAscensionOfAscendingNode() {
		return m_rightAscensionOfAscendingNode;
	}

	/** Gets the gravitational parameter in m^3/s^2. @return The gravitational parameter. */
	public double getGravitationalParameter() {
		return m_gravitationalParameter;
	}
}
