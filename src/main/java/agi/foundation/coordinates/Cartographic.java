package agi.foundation.coordinates;

import agi.foundation.compatibility.ValueType;

/**
 * A position as geodetic longitude, latitude (radians) and height above an ellipsoid (meters).
 * Immutable.
 */
public final class Cartographic implements ValueType {
	private final double m_longitude;
	private final double m_latitude;
	private final double m_height;

	/**
	 * Initializes a position.
	 * @param longitude The longitude in radians.
	 * @param latitude The geodetic latitude in radians.
	 * @param height The height above the ellipsoid in meters.
	 */
	public Cartographic(double longitude, double latitude, double height) {
		m_longitude = longitude;
		m_latitude = latitude;
		m_height = height;
	}

	/** Gets the longitude in radians. @return The longitude. */
	public double getLongitude() {
		return m_longitude;
	}

	/** Gets the geodetic latitude in radians. @return The latitude. */
	public double getLatitude() {
		return m_latitude;
	}

	/** Gets the height above the ellipsoid in meters. @return The height. */
	public double getHeight() {
		return m_height;
	}
}
