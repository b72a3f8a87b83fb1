package agi.foundation.geometry.shapes;

import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;

import javax.annotation.Nonnull;

/**
 * An ellipsoid centred at the origin with semiaxes along x, y and z. The geodetic conversions
 * treat it as a spheroid with equatorial radius {@link #getSemimajorAxisLength()} and polar
 * radius the z semiaxis.
 */
public class Ellipsoid {
	private final double m_x;
	private final double m_y;
	private final double m_z;

	/**
	 * Initializes an ellipsoid from its semiaxis lengths.
	 * @param x The semiaxis along x, in meters.
	 * @param y The semiaxis along y, in meters.
	 * @param z The semiaxis along z, in meters.
	 */
	public Ellipsoid(double x, double y, double z) {
		m_x = x;
		m_y = y;
		m_z = z;
	}

	/**
	 * Gets the longest semiaxis of the equator.
	 * @return The semimajor axis length in meters.
	 */
	public double getSemimajorAxisLength() {
		return Math.max(m_x, m_y);
	}

	/**
	 * Converts a position to geodetic longitude, latitude and height (Bowring's iteration).
	 * @param cartesian The position in the ellipsoid's axes, in meters.
	 * @return The geodetic position.
	 */
	@Nonnull
	public Cartographic cartesianToCartographic(@Nonnull Cartesian cartesian) {
		double a = getSemimajorAxisLength();
		double b = m_z;
		double e2 = 1.0 - b * b / (a * a);
		double ep2 = a * a / (b * b) - 1.0;
		double x = cartesian.getX();
		double y = cartesian.getY();
		double z = cartesian.getZ();
		double p = Math.hypot(x, y);
		double beta = Math.atan2(a * z, b * p);
		double latitude = 0.0;
		for (int i = 0; i < 10; i++) {
			double sb = Math.sin(beta);
			double cb = Math.cos(beta);
			latitude = Math.atan2(z + ep2 * b * sb * sb * sb, p - e2 * a * cb * cb * cb);
			double next = Math.atan2(b * Math.sin(latitude), a * Math.cos(latitude));
			if (Math.abs(next - beta) < 1.0e-15) {
				break;
			}
			beta = next;
		}
		double sl = Math.sin(latitude);
		double height = p * Math.cos(latitude) + z * sl - a * Math.sqrt(1.0 - e2 * sl * sl);
		return new Cartographic(Math.atan2(y, x), latitude, height);
	}

	/**
	 * Approximates the height above the surface cheaply: the distance from the centre less the
	 * radius of the meridian ellipse in the direction of the position.
	 * @param cartesian The position in the ellipsoid's axes, in meters.
	 * @return The approximate height in meters.
	 */
	public double computeApproximateHeight(@Nonnull Cartesian cartesian) {
		double a = getSemimajorAxisLength();
		double b = m_z;
		double r = cartesian.getMagnitude();
		double sinLat = cartesian.getZ() / r;
		double cos2 = 1.0 - sinLat * sinLat;
		return r - a * b / Math.sqrt(b * b * cos2 + a * a * sinLat * sinLat);
	}
}
