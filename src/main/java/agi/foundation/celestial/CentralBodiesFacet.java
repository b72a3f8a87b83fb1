package agi.foundation.celestial;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.UnitCartesian;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.AxesEvaluator;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;
import agi.foundation.time.TimeStandard;

import javax.annotation.Nonnull;

/**
 * The central bodies used by the library: the Earth, the Sun, the Moon and the solar-system
 * barycenter. {@link #getFromContext()} returns the one default instance.
 * <p>
 * The models are deliberately simple:
 * <ul>
 * <li>The root frame of all geometry is the Earth's inertial frame: the Earth's center with the
 * ICRF axes, taken equal to J2000. Precession, nutation and polar motion are left out, so the
 * Earth's true-equator true-equinox frame is this inertial frame, and the Sun and Moon
 * coordinates of date below are used as if they were in these axes.</li>
 * <li>Earth: WGS84 ellipsoid (a = 6378137 m, f = 1/298.257223563), mu = 3.986004418e14 m^3/s^2.
 * Its fixed (= principal) frame is the inertial frame rotated about Z by the Greenwich mean
 * sidereal time of the IAU 1982 formula, with UT1 taken equal to UTC; its angular velocity is
 * (0, 0, dGMST/dt).</li>
 * <li>Sun and Moon: their centers follow the low-precision geocentric series of the Astronomical
 * Almanac (Sun about 0.01 deg, Moon about 0.3 deg in direction), with the ecliptic turned into
 * the equator by the mean obliquity of date; times are TT. Velocity and
 * acceleration come from central differences. Sun: mu = 1.32712440018e20 m^3/s^2, sphere of
 * radius 695700 km. Moon: mu = 4.9028e12 m^3/s^2, sphere of radius 1737.4 km.</li>
 * <li>The Sun's and Moon's fixed (= principal) frames follow the IAU/IAG rotation elements (pole
 * right ascension and declination, prime meridian), constant and linear terms only; their angular
 * velocity is the prime-meridian rate about the pole.</li>
 * <li>The solar-system barycenter is placed at the Sun's center (the planets' offset is left out);
 * its inertial frame has the ICRF axes.</li>
 * </ul>
 */
public class CentralBodiesFacet {
    private static final int EARTH = 0;
    private static final int SUN = 1;
    private static final int MOON = 2;

    private static final double DEG = Math.PI / 180.0;
    private static final double ASTRONOMICAL_UNIT = 149597870700.0;
    private static final double SECONDS_PER_DAY = 86400.0;

    private final CentralBody m_earth;
    private final SunCentralBody m_sun;
    private final CentralBody m_moon;
    private final SolarSystemBarycenter m_solarSystemBarycenter;

    private static final class DefaultInstance {
        static final CentralBodiesFacet INSTANCE = new CentralBodiesFacet();
    }

    private CentralBodiesFacet() {
        double a = 6378137.0;
        double b = a * (1.0 - 1.0 / 298.257223563);
        m_earth = new Body("Earth", 3.986004418e14, new Ellipsoid(a, a, b), Point.getRoot(),
                ReferenceFrame.getRoot(), new ReferenceFrame(Point.getRoot(), new BodyAxes(EARTH)));

        Point sunCenter = new EphemerisPoint(SUN);
        double rs = 695700000.0;
        ReferenceFrame sunInertial = new ReferenceFrame(sunCenter, Axes.getRoot());
        m_sun = new SunCentralBody(1.32712440018e20, new Ellipsoid(rs, rs, rs), sunCenter, sunInertial,
                new ReferenceFrame(sunCenter, new BodyAxes(SUN)));

        Point moonCenter = new EphemerisPoint(MOON);
        double rm = 1737400.0;
        m_moon = new Body("Moon", 4.9028e12, new Ellipsoid(rm, rm, rm), moonCenter,
                new ReferenceFrame(moonCenter, Axes.getRoot()), new ReferenceFrame(moonCenter, new BodyAxes(MOON)));

        m_solarSystemBarycenter = new SolarSystemBarycenter(sunInertial);
    }

    /** Gets the central bodies of the current context (one default instance). */
    @Nonnull
    public static CentralBodiesFacet getFromContext() {
        return DefaultInstance.INSTANCE;
    }

    /** Gets the Earth. */
    @Nonnull
    public final CentralBody getEarth() {
        return m_earth;
    }

    /** Gets the Sun. */
    @Nonnull
    public final SunCentralBody getSun() {
        return m_sun;
    }

    /** Gets the Moon. */
    @Nonnull
    public final CentralBody getMoon() {
        return m_moon;
    }

    /** Gets the solar-system barycenter. */
    @Nonnull
    public final SolarSystemBarycenter getSolarSystemBarycenter() {
        return m_solarSystemBarycenter;
    }

    /** Days from J2000 (2000-01-01 12:00) in TT. */
    private static double daysSinceJ2000Tt(JulianDate date) {
        JulianDate tt = date.toTimeStandard(TimeStandard.getTerrestrialTime());
        return (tt.getDay() - 2451545) + tt.getSecondsOfDay() / SECONDS_PER_DAY;
    }

    /** Days from J2000 (2000-01-01 12:00) in UT1, taken equal to UTC. */
    private static double daysSinceJ2000Ut1(JulianDate date) {
        JulianDate utc = date.toTimeStandard(TimeStandard.getCoordinatedUniversalTime());
        return (utc.getDay() - 2451545) + utc.getSecondsOfDay() / SECONDS_PER_DAY;
    }

    /**
     * Geocentric position of the Sun or the Moon, in meters, in equatorial axes of date, from the
     * low-precision series of the Astronomical Almanac.
     */
    private static Cartesian ephemeris(int body, double d) {
        double longitude;
        double latitude;
        double distance;
        if (body == SUN) {
            double g = (357.528 + 0.9856003 * d) * DEG;
            longitude = (280.460 + 0.9856474 * d) * DEG + (1.915 * Math.sin(g) + 0.020 * Math.sin(2.0 * g)) * DEG;
            latitude = 0.0;
            distance = (1.00014 - 0.01671 * Math.cos(g) - 0.00014 * Math.cos(2.0 * g)) * ASTRONOMICAL_UNIT;
        } else {
            double t = d / 36525.0;
            double m1 = (135.0 + 477198.87 * t) * DEG;
            double m2 = (259.3 - 413335.36 * t) * DEG;
            double m3 = (235.7 + 890534.22 * t) * DEG;
            double m4 = (269.9 + 954397.74 * t) * DEG;
            longitude = (218.32 + 481267.881 * t + 6.29 * Math.sin(m1) - 1.27 * Math.sin(m2) + 0.66 * Math.sin(m3)
                    + 0.21 * Math.sin(m4) - 0.19 * Math.sin((357.5 + 35999.05 * t) * DEG)
                    - 0.11 * Math.sin((186.5 + 966404.03 * t) * DEG)) * DEG;
            latitude = (5.13 * Math.sin((93.3 + 483202.02 * t) * DEG) + 0.28 * Math.sin((228.2 + 960400.89 * t) * DEG)
                    - 0.28 * Math.sin((318.3 + 6003.15 * t) * DEG) - 0.17 * Math.sin((217.6 - 407332.21 * t) * DEG)) * DEG;
            double parallax = (0.9508 + 0.0518 * Math.cos(m1) + 0.0095 * Math.cos(m2) + 0.0078 * Math.cos(m3)
                    + 0.0028 * Math.cos(m4)) * DEG;
            distance = 6378140.0 / Math.sin(parallax);
        }
        double obliquity = (23.439 - 0.0000004 * d) * DEG;
        double x = Math.cos(latitude) * Math.cos(longitude);
        double y = Math.cos(latitude) * Math.sin(longitude);
        double z = Math.sin(latitude);
        double ce = Math.cos(obliquity);
        double se = Math.sin(obliquity);
        return new Cartesian(distance * x, distance * (ce * y - se * z), distance * (se * y + ce * z));
    }

    /**
     * Rotation elements in radians: {angle about Z, pole right ascension, pole declination, rate of
     * the angle in rad/s}. For the Earth the angle is GMST and the pole is +Z.
     */
    private static double[] rotationElements(int body, JulianDate date) {
        if (body == EARTH) {
            double t = daysSinceJ2000Ut1(date) / 36525.0;
            // IAU 1982 GMST in seconds of time.
            double seconds = 67310.54841 + (876600.0 * 3600.0 + 8640184.812866) * t + 0.093104 * t * t - 6.2e-6 * t * t * t;
            double rate = (876600.0 * 3600.0 + 8640184.812866 + 2.0 * 0.093104 * t - 3.0 * 6.2e-6 * t * t) / (36525.0 * SECONDS_PER_DAY);
            double secondsToRadians = 2.0 * Math.PI / SECONDS_PER_DAY;
            return new double[] { (seconds % SECONDS_PER_DAY) * secondsToRadians, 0.0, Math.PI / 2.0, rate * secondsToRadians };
        }
        double d = daysSinceJ2000Tt(date);
        if (body == SUN) {
            return new double[] { ((84.176 + 14.1844000 * d) % 360.0) * DEG, 286.13 * DEG, 63.87 * DEG,
                    14.1844000 * DEG / SECONDS_PER_DAY };
        }
        double t = d / 36525.0;
        return new double[] { ((38.3213 + 13.17635815 * d) % 360.0) * DEG, (269.9949 + 0.0031 * t) * DEG,
                (66.5392 + 0.0130 * t) * DEG, 13.17635815 * DEG / SECONDS_PER_DAY };
    }

    /** A central body whose parts are all given at construction (the Earth and the Moon). */
    private static final class Body extends CentralBody {
        Body(String name, double mu, Ellipsoid shape, Point center, ReferenceFrame inertial, ReferenceFrame fixed) {
            super(name, mu, shape, center, inertial, fixed);
        }

        private Body(@Nonnull Body existingInstance, @Nonnull CopyContext context) {
            super(existingInstance, context);
        }

        @Override
        public Object clone(CopyContext context) {
            return new Body(this, context);
        }

        @Override
        protected boolean checkForSameDefinition(CentralBody other) {
            return other != null && other.getClass() == Body.class;
        }
    }

    /** The center of the Sun or the Moon, in the Earth's inertial frame. */
    private static final class EphemerisPoint extends Point {
        private final int m_body;

        EphemerisPoint(int body) {
            m_body = body;
        }

        private EphemerisPoint(@Nonnull EphemerisPoint existingInstance, @Nonnull CopyContext context) {
            super(existingInstance, context);
            m_body = existingInstance.m_body;
        }

        @Override
        public Object clone(CopyContext context) {
            return new EphemerisPoint(this, context);
        }

        @Override
        protected boolean checkForSameDefinition(Point other) {
            return other instanceof EphemerisPoint && ((EphemerisPoint) other).m_body == m_body;
        }

        @Override
        protected int computeCurrentDefinitionHashCode() {
            return HashCode.combine(1402388211, super.computeCurrentDefinitionHashCode(), m_body);
        }

        @Override
        public PointEvaluator getEvaluator(EvaluatorGroup group) {
            return group.createEvaluator(new EvaluatorGroup.Callback0<PointEvaluator>(this, "createEvaluator", EvaluatorGroup.class) {
                @Override
                public PointEvaluator invoke(EvaluatorGroup g) {
                    return new PositionEvaluator(g, m_body);
                }
            });
        }

        private static final class PositionEvaluator extends PointEvaluator {
            private final int m_body;

            PositionEvaluator(EvaluatorGroup group, int body) {
                super(group);
                m_body = body;
            }

            private PositionEvaluator(@Nonnull PositionEvaluator existingInstance, @Nonnull CopyContext context) {
                super(existingInstance, context);
                m_body = existingInstance.m_body;
            }

            @Override
            public Object clone(CopyContext context) {
                return new PositionEvaluator(this, context);
            }

            /** Velocity and acceleration come from central differences over +-60 s. */
            @Override
            public Motion1<Cartesian> evaluate(JulianDate date, int order) {
                double d = daysSinceJ2000Tt(date);
                Cartesian value = ephemeris(m_body, d);
                if (order <= 0) {
                    return new Motion1<Cartesian>(value);
                }
                double h = 60.0;
                Cartesian before = ephemeris(m_body, d - h / SECONDS_PER_DAY);
                Cartesian after = ephemeris(m_body, d + h / SECONDS_PER_DAY);
                Cartesian velocity = Cartesian.divide(Cartesian.subtract(after, before), 2.0 * h);
                if (order == 1) {
                    return new Motion1<Cartesian>(value, velocity);
                }
                Cartesian acceleration = Cartesian.divide(
                        Cartesian.subtract(Cartesian.add(after, before), Cartesian.multiply(2.0, value)), h * h);
                return new Motion1<Cartesian>(value, velocity, acceleration);
            }

            @Override
            public TimeIntervalCollection1<ReferenceFrame> getDefinedInIntervals() {
                return createConstantDefinedIn(ReferenceFrame.getRoot());
            }

            @Override
            public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
                return consideredIntervals;
            }

            @Override
            public boolean isAvailable(JulianDate date) {
                return true;
            }

            @Override
            public boolean getIsTimeVarying() {
                return true;
            }

            @Override
            public boolean getIsThreadSafe() {
                return true;
            }
        }
    }

    /** The fixed axes of the Earth, the Sun or the Moon, relative to the root axes. */
    private static final class BodyAxes extends Axes {
        private final int m_body;

        BodyAxes(int body) {
            m_body = body;
        }

        private BodyAxes(@Nonnull BodyAxes existingInstance, @Nonnull CopyContext context) {
            super(existingInstance, context);
            m_body = existingInstance.m_body;
        }

        @Override
        public Object clone(CopyContext context) {
            return new BodyAxes(this, context);
        }

        @Override
        protected boolean checkForSameDefinition(Axes other) {
            return other instanceof BodyAxes && ((BodyAxes) other).m_body == m_body;
        }

        @Override
        protected int computeCurrentDefinitionHashCode() {
            return HashCode.combine(-512033871, super.computeCurrentDefinitionHashCode(), m_body);
        }

        @Override
        public AxesEvaluator getEvaluator(EvaluatorGroup group) {
            return group.createEvaluator(new EvaluatorGroup.Callback0<AxesEvaluator>(this, "createEvaluator", EvaluatorGroup.class) {
                @Override
                public AxesEvaluator invoke(EvaluatorGroup g) {
                    return new RotationEvaluator(g, m_body);
                }
            });
        }

        private static final class RotationEvaluator extends AxesEvaluator {
            private final int m_body;

            RotationEvaluator(EvaluatorGroup group, int body) {
                super(group);
                m_body = body;
            }

            private RotationEvaluator(@Nonnull RotationEvaluator existingInstance, @Nonnull CopyContext context) {
                super(existingInstance, context);
                m_body = existingInstance.m_body;
            }

            @Override
            public Object clone(CopyContext context) {
                return new RotationEvaluator(this, context);
            }

            /** The rotation Rz(W) Rx(90 deg - dec) Rz(90 deg + ra) from the root axes to the body axes. */
            @Override
            public UnitQuaternion evaluate(JulianDate date) {
                double[] e = rotationElements(m_body, date);
                UnitCartesian z = new UnitCartesian(0.0, 0.0, 1.0);
                UnitQuaternion spin = new UnitQuaternion(z, e[0]);
                if (m_body == EARTH) {
                    return spin;
                }
                UnitQuaternion node = new UnitQuaternion(z, Math.PI / 2.0 + e[1]);
                UnitQuaternion tilt = new UnitQuaternion(new UnitCartesian(1.0, 0.0, 0.0), Math.PI / 2.0 - e[2]);
                return spin.multiply(tilt.multiply(node));
            }

            /** The rotation rate about the pole, in the root axes (the slow pole motion is left out). */
            @Override
            public Cartesian evaluateAngularVelocity(JulianDate date) {
                double[] e = rotationElements(m_body, date);
                if (m_body == EARTH) {
                    return new Cartesian(0.0, 0.0, e[3]);
                }
                double cd = Math.cos(e[2]);
                return Cartesian.multiply(e[3], new Cartesian(cd * Math.cos(e[1]), cd * Math.sin(e[1]), Math.sin(e[2])));
            }

            @Override
            public Axes getDefinedIn() {
                return Axes.getRoot();
            }

            @Override
            public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
                return consideredIntervals;
            }

            @Override
            public boolean isAvailable(JulianDate date) {
                return true;
            }

            @Override
            public boolean getIsTimeVarying() {
                return true;
            }

            @Override
            public boolean getIsThreadSafe() {
                return true;
            }
        }
    }
}
