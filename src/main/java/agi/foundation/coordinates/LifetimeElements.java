package agi.foundation.coordinates;

import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.ICloneWithContext;
import agi.foundation.time.JulianDate;

import javax.annotation.Nonnull;

/** Represents a mean Keplerian element set together with the rates of change of its elements.
 *  <p>
 *  This class is immutable reference type. The values held
 * by instances of this class are guaranteed not to change. 
 */

public final class LifetimeElements implements ICloneWithContext {
	/**
	 * Fields are set only in the constructors and no setters exist, so an instance never changes
	 * after construction. That is what lets clone copy values instead of sharing mutable state.
	 */
	private double m_gravitationalParameter;

	private double m_eccentricity;

	private double m_eccentricityRate;

	private double m_semimajorAxis;

	private double m_semimajorAxisRate;

	private double m_inclination;

	private double m_inclinationRate;

	private double m_argumentOfPeriapsis;

	private double m_argumentOfPeriapsisRate;

	private double m_rightAscensionOfAscendingNode;

	private double m_rightAscensionOfAscendingNodeRate;

	/**
	 * Initializes a new instance.
	 * @param timeOfPeriapsis The time of the center of the orbit on which these elements were computed.
	 * @param orbitCount The number of orbits at the moment these elements were computed.
	 * @param semimajorAxis The semimajor axis in meters.
	 * @param semimajorAxisRate The rate of the semimajor axis in meters per second.
	 * @param eccentricity The coefficient of eccentricity.
	 * @param eccentricityRate The eccentricity rate in units per second.
	 * @param inclination The inclination angle in radians.
	 * @param inclinationRate The inclination rate in radians per second.
	 * @param argumentOfPeriapsis The argument of periapsis angle in radians.
	 * @param argumentOfPeriapsisRate The argument of periapsis rate in radians per second.
	 * @param rightAscensionOfAscendingNode The right ascension of the ascending node in radians.
	 * @param rightAscensionOfAscendingNodeRate The right ascension of the ascending node rate in radians per second.
	 * @param siderealPeriod The sidereal period of the orbit described by these elements.
	 * @param gravitationalParameter The gravitational parameter in meters cubed per second squared.
	 */
	public LifetimeElements(@Nonnull final JulianDate timeOfPeriapsis, 
			final int orbitCount, 
			final double semimajorAxis, 
			final double semimajorAxisRate, 
			final double eccentricity, 
			final double eccentricityRate, 
			final double inclination, 
			final double inclinationRate, 
			final double argumentOfPeriapsis, 
			final double argumentOfPeriapsisRate, 
			final double rightAscensionOfAscendingNode, 
			final double rightAscensionOfAscendingNodeRate, 
			final double siderealPeriod, 
			final double gravitationalParameter) {
		// No argument is checked. A null time, a negative orbit count, or NaN and negative values
		// are stored exactly as given.
		m_timeOfPeriapsis = timeOfPeriapsis;
		m_orbitCount = orbitCount;
		m_semimajorAxis = semimajorAxis;
		m_semimajorAxisRate = semimajorAxisRate;
		m_eccentricity = eccentricity;
		m_eccentricityRate = eccentricityRate;
		m_inclination = inclination;
		m_inclinationRate = inclinationRate;
		m_argumentOfPeriapsis = argumentOfPeriapsis;
		m_argumentOfPeriapsisRate = argumentOfPeriapsisRate;
		m_rightAscensionOfAscendingNode = rightAscensionOfAscendingNode;
		m_rightAscensionOfAscendingNodeRate = rightAscensionOfAscendingNodeRate;
		m_siderealPeriod = siderealPeriod;
		m_gravitationalParameter = gravitationalParameter;
	}

	/**
	 * Initializes a new instance by using another instance.
	 * @param other The other instance to initialize this instance with.
	 */
	private LifetimeElements(@Nonnull final LifetimeElements other) {
		// Every field is copied across. The rate fields are read through their getters, which
		// return the same fields directly.
		m_timeOfPeriapsis = other.m_timeOfPeriapsis;
		m_orbitCount = other.m_orbitCount;
		m_gravitationalParameter = other.m_gravitationalParameter;
		m_semimajorAxis = other.m_semimajorAxis;
		m_argumentOfPeriapsis = other.m_argumentOfPeriapsis;
		m_eccentricity = other.m_eccentricity;
		m_gravitationalParameter = other.m_gravitationalParameter;
		m_inclination = other.m_inclination;
		m_rightAscensionOfAscendingNode = other.m_rightAscensionOfAscendingNode;
		m_siderealPeriod = other.m_siderealPeriod;
		m_semimajorAxisRate = other.getSemimajorAxisRate();
		m_rightAscensionOfAscendingNodeRate = other.getRightAscensionOfAscendingNodeRate();
		m_inclinationRate = other.getInclinationRate();
		m_eccentricityRate = other.getEccentricityRate();
		m_argumentOfPeriapsisRate = other.getArgumentOfPeriapsisRate();
	}

	/**
	 * The copy context is not used, because no reference held here is remapped. The time of
	 * periapsis reference is carried over as is.
	 */
	public final Object clone(final CopyContext context) {
		return new LifetimeElements(this);
	}

	/**
	 * Gets the time of the center of the orbit on which these elements were computed.
	 *
	 */
	@Nonnull
	public final JulianDate getTimeOfPeriapsis() {
		return m_timeOfPeriapsis;
	}

	/**
	 * This initializer runs before either constructor body, and both constructors always overwrite
	 * it.
	 */
	@Nonnull
	private JulianDate m_timeOfPeriapsis = new JulianDate();

	/**
	 * Gets the number of orbits at the moment these elements were computed.
	 *
	 */
	public final int getOrbitCount() {
		return m_orbitCount;
	}

	private int m_orbitCount;

	/**
	 * Gets the semimajor axis in meters.
	 *
	 */
	public final double getSemimajorAxis() {
		return m_semimajorAxis;
	}

	/**
	 * Gets the coefficient of eccentricity.
	 *
	 */
	public final double getEccentricity() {
		return m_eccentricity;
	}

	/**
	 * Gets the inclination angle in radians.
	 *
	 */
	public final double getInclination() {
		return m_inclination;
	}

	/**
	 * Gets the argument of periapsis angle in radians.
	 *
	 */
	public final double getArgumentOfPeriapsis() {
		return m_argumentOfPeriapsis;
	}

	/**
	 * Gets the right ascension of the ascending node in radians.
	 *
	 */
	public final double getRightAscensionOfAscendingNode() {
		return m_rightAscensionOfAscendingNode;
	}

	/**
	 * Gets the gravitational parameter in meters cubed per second squared.
	 *
	 */
	public final double getGravitationalParameter() {
		return m_gravitationalParameter;
	}

	/**
	 * Gets the sidereal period of the orbit described by these elements.
	 *
	 */
	public final double getSiderealPeriod() {
		return m_siderealPeriod;
	}

	private double m_siderealPeriod;

	/**
	 * Gets the eccentricity rate in units per second.
	 *
	 */
	public final double getEccentricityRate() {
		return m_eccentricityRate;
	}

	/**
	 * Gets the rate of the semimajor axis in meters per second.
	 *
	 */
	public final double getSemimajorAxisRate() {
		return m_semimajorAxisRate;
	}

	/**
	 * Gets the inclination rate in radians per second.
	 *
	 */
	public final double getInclinationRate() {
		return m_inclinationRate;
	}

	/**
	 * Gets the argument of periapsis rate in radians per second.
	 *
	 */
	public final double getArgumentOfPeriapsisRate() {
		return m_argumentOfPeriapsisRate;
	}

	/**
	 * Gets the right ascension of the ascending node rate in radians per second.
	 *
	 */
	public final double getRightAscensionOfAscendingNodeRate() {
		return m_rightAscensionOfAscendingNodeRate;
	}

	/**
	 * Returns a KeplerianElements instance represented by these elements.
	 */
	public final KeplerianElements toKeplerianMeanElements() {
		// Only the mean elements and the gravitational parameter are passed on, and the sixth
		// argument is always 0.0. The rates, time of periapsis, orbit count and sidereal period
		// are not part of the result.
		return new KeplerianElements(m_semimajorAxis, m_eccentricity, m_inclination, m_argumentOfPeriapsis, m_rightAscensionOfAscendingNode, 0.0, m_gravitationalParameter);
	}
}
