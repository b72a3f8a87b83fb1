/*
 * Estimates when a satellite's orbit decays. It steps mean orbital elements forward several
 * revolutions at a time, summing per-revolution changes from drag, solar radiation pressure, the
 * zonal harmonics J2 to J5, and lunar and solar gravity. computeLifetime reads the settings and
 * the initial Kozai-Izsak mean elements, then compute_lifetime runs setup_ and input_ once and
 * loops, calling shadow_, radpr_, earth_, moon_, sun_, drag1_ and change_ in that order on each
 * step. The order matters because later routines read the trig fields, Sun vector and scratch
 * entries that earlier ones write. All routines share the instance's element fields and the
 * scratch arrays m_deltas and m_q, whose index blocks hold each force's rates. Lengths are kept in
 * centimeters or equatorial radii and times in days, and are converted to meters and seconds only
 * when element records and results are built.
 */
package agi.foundation.propagators;

import agi.foundation.ITrackCalculationProgress;
import agi.foundation.Motion1;
import agi.foundation.Trig;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.EarthGravitationalModel2008;
import agi.foundation.celestial.internals.stkgeoflux.AgTAsDensityState;
import agi.foundation.compatibility.ICloneable;
import agi.foundation.compatibility.MathHelper;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.compatibility.ValueType;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.KozaiIzsakMeanElements;
import agi.foundation.coordinates.LifetimeElements;
import agi.foundation.coordinates.ModifiedKeplerianElements;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.ParameterizedMotionEvaluator2;
import agi.foundation.time.Duration;
import agi.foundation.time.GregorianDate;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeStandard;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Every input is a plain field with a getter and setter and nothing is checked when it is set, so
 * ranges and required values only matter once computeLifetime runs.
 */
@Deprecated
@Internal
public class LifetimeCalculation {
    /**
     * Only handed on to the results as their propagation frame; the element stepping itself never
     * reads it.
     */
    private ReferenceFrame m_referenceFrame;
    /**
     * Density model that rha_ queries at altitudes of 90 km and above, with a date, the satellite
     * position and the Sun position in meters. It has no default, so it must be set before
     * computing any orbit whose sampled altitudes reach that height.
     */
    private ParameterizedMotionEvaluator2<Motion1<Cartesian>, Motion1<Cartesian>, Double> m_density;

    /**
     * Holds the same value as m_gravitational_parameter in cubic centimeters per second squared.
     * The setter keeps the two in step by multiplying by 1e6, so 3.986004415e14 becomes
     * 3.986004415e20.
     */
    private double m_gravitational_parameter_in_centimeters;
    private double m_gravitational_parameter;

    /**
     * Null means the current context Earth's shape is used; setup_ reads only its semimajor axis.
     */
    private Ellipsoid m_cbshape;
    /**
     * Unnormalized zonal coefficients. setup_ copies them, rescaled, into the static coefficient
     * fields at the start of each run, so a change takes effect at the next computeLifetime.
     */
    private double m_j2;
    private double m_j3;
    private double m_j4;
    private double m_j5;
    /**
     * Reported back as the results' reference epoch, and used as the decay date when no decay is
     * found or decay is immediate.
     */
    @Nonnull
    private JulianDate m_initialEpoch;
    /**
     * Start of the lifetime records: its calendar fields set the starting day count, and each
     * record's time is this epoch plus the elapsed days.
     */
    @Nonnull
    private JulianDate m_initialPeriapsisTime;
    /**
     * Decay altitude in meters. input_ turns it into m_height_ratio, a height in equatorial radii,
     * which every perigee test compares against.
     */
    private double m_decayAltitude;
    private boolean m_useRotatingAtmosphere;
    private double m_dragCrossSectionalArea;
    private double m_dragCoefficient;
    private double m_satelliteMass;
    private double m_reflectiveCrossSectionalArea;
    private double m_reflectivityCoefficient;
    private boolean m_useSecondOrderOblatenessCorrection;
    /**
     * Passed to drag1_ as the number of equal true-anomaly intervals per orbit, each sampled at
     * nine quadrature points.
     */
    private int m_numberOfGaussianQuadratures;
    /**
     * Revolutions advanced per step. compute_lifetime uses it with integer % and /, so it must be
     * positive. change_ may lower it during a run but never raises it.
     */
    private int m_orbitsPerCalculation;
    @Nonnull
    private Duration m_durationLimit;
    private int m_orbitCountLimit;
    /**
     * Must be set before computeLifetime, which reads the inclination, node, eccentricity,
     * semimajor axis, argument of latitude and true anomaly from it.
     */
    private KozaiIzsakMeanElements m_initialConditions;
    @Nonnull
    private LifetimeCalculationLimitType m_orbitLimitType;
    private double m_earth_rotation_rate = 0.000072722;

    /**
     * Leaves mass, areas, coefficients, counts and limits at zero, so callers must set them before
     * computing. The J terms, gravitational parameter, frame and limit type get usable defaults.
     */
    public LifetimeCalculation() {
        m_referenceFrame = CentralBodiesFacet.getFromContext().getEarth().getTrueEquatorTrueEquinoxFrame();
        m_gravitational_parameter_in_centimeters = 3.986004415e20;
        m_gravitational_parameter = 3.986004415e14;
        m_j2 = EarthGravitationalModel2008.J2UnnormalizedValue;
        m_j3 = EarthGravitationalModel2008.J3UnnormalizedValue;
        m_j4 = EarthGravitationalModel2008.J4UnnormalizedValue;
        m_j5 = EarthGravitationalModel2008.J5UnnormalizedValue;
        m_initialEpoch = new JulianDate();
        m_initialPeriapsisTime = new JulianDate();
        m_durationLimit = new Duration();
        m_orbitLimitType = LifetimeCalculationLimitType.getDefault();
    }

    public final double getGravitationalParameter() {
        return m_gravitational_parameter;
    }
    
    /**
     * Updating both fields here keeps setup_, radpr_ and drag1_, which use the centimeter value,
     * consistent with the meter value passed to the Kozai-Izsak conversions.
     */
    public final void setGravitationalParameter(double value) {
        m_gravitational_parameter = value;
        m_gravitational_parameter_in_centimeters = m_gravitational_parameter * 1e6;
    }

    /**
     * Gets the J2 zonal harmonic to use in the calculation. The default value is EarthGravitationalModel2008.J2UnnormalizedValue.
     */
    
    public final double getJ2() {
        return m_j2;
    }
    
    public final void setJ2(double value) {
        m_j2 = value;
    }

    /**
     * Gets the J3 zonal harmonic to use in the calculation. The default value is EarthGravitationalModel2008.J3UnnormalizedValue.
     */
    
    public final double getJ3() {
        return m_j3;
    }
    
    public final void setJ3(double value) {
        m_j3 = value;
    }

    /**
     * Gets the J4 zonal harmonic to use in the calculation. The default value is EarthGravitationalModel2008.J4UnnormalizedValue.
     */
    
    public final double getJ4() {
        return m_j4;
    }
    
    public final void setJ4(double value) {
        m_j4 = value;
    }

    /**
     * Gets the J5 zonal harmonic to use in the calculation. The default value is EarthGravitationalModel2008.J5UnnormalizedValue.
     */
    
    public final double getJ5() {
        return m_j5;
    }
    
    public final void setJ5(double value) {
        m_j5 = value;
    }

    /**
     * Gets the reference shape to use in the calculation. When none is set, the shape of the Earth from the current context is used.
     */
    
    public final Ellipsoid getReferenceSurface() {
        // The context Earth is fetched on every call rather than stored, so a null field keeps
        // following the current context.
        if (m_cbshape == null) {
            return CentralBodiesFacet.getFromContext().getEarth().getShape();
        }

        return m_cbshape;
    }
    
    public final void setReferenceSurface(Ellipsoid value) {
        m_cbshape = value;
    }

    /**
     * Gets the reference frame to use during the calculation. The default is the Earth's true equator true equinox frame.
     */
    
    public final ReferenceFrame getPropagationFrame() {
        return m_referenceFrame;
    }
    
    public final void setPropagationFrame(ReferenceFrame value) {
        m_referenceFrame = value;
    }

    /**
     * Gets the density model used to calculate atmospheric density at altitudes of 90 km and above.
     */
    public final ParameterizedMotionEvaluator2<Motion1<Cartesian>, Motion1<Cartesian>, Double> getAtmosphericDensity() {
        return m_density;
    }
    
    public final void setAtmosphericDensity(ParameterizedMotionEvaluator2<Motion1<Cartesian>, Motion1<Cartesian>, Double> value) {
        m_density = value;
    }

    /**
     * Gets the limit used to terminate the calculation. The default value is LifetimeCalculationLimitType.getDefault().
     */
    @Nonnull
    public final LifetimeCalculationLimitType getOrbitLimitType() {
        return m_orbitLimitType;
    }
    
    /**
     * Chooses which of the count and duration limits lAgAsLtLimitNotReached checks. With
     * LIMIT_ALL, both must still be unreached for the loop to go on.
     */
    public final void setOrbitLimitType(@Nonnull LifetimeCalculationLimitType value) {
        m_orbitLimitType = value;
    }

    /**
     * Gets the mean Kozai-Izsak state to use as the initial condition for the orbit lifetime calculation.
     */
    public final KozaiIzsakMeanElements getInitialConditions() {
        return m_initialConditions;
    }
    
    public final void setInitialConditions(KozaiIzsakMeanElements value) {
        m_initialConditions = value;
    }

    /**
     * Gets the limit of the number of orbits used in the calculation.
     */
    public final int getOrbitCountLimit() {
        return m_orbitCountLimit;
    }
    
    /**
     * Compared against the revolution counter n in compute_lifetime. With an orbit-count limit of
     * zero the loop never starts and the run ends without decay.
     */
    public final void setOrbitCountLimit(int value) {
        m_orbitCountLimit = value;
    }

    /**
     * Gets the amount of time used to terminate the calculation.
     */
    @Nonnull
    public final Duration getDurationLimit() {
        return m_durationLimit;
    }
    
    /**
     * Converted with getTotalDays and compared against the days elapsed since the first record.
     */
    public final void setDurationLimit(@Nonnull Duration value) {
        m_durationLimit = value;
    }

    /**
     * Gets the number of orbit revolutions the calculation will step before recalculating the orbital elements.
     */
    public final int getOrbitsPerCalculation() {
        return m_orbitsPerCalculation;
    }
    
    public final void setOrbitsPerCalculation(int value) {
        m_orbitsPerCalculation = value;
    }

    /**
     * Gets the number of Gaussian quadrature intervals used per orbit in the drag calculation.
     */
    public final int getNumberOfGaussianQuadratures() {
        return m_numberOfGaussianQuadratures;
    }
    
    public final void setNumberOfGaussianQuadratures(int value) {
        m_numberOfGaussianQuadratures = value;
    }

    /**
     * Gets whether to apply the second order J2 corrections.
     */
    public final boolean getUseSecondOrderOblatenessCorrection() {
        return m_useSecondOrderOblatenessCorrection;
    }
    
    /**
     * When true, earth_ adds second-order J2 terms and shifts each step's epoch by a
     * per-revolution period correction.
     */
    public final void setUseSecondOrderOblatenessCorrection(boolean value) {
        m_useSecondOrderOblatenessCorrection = value;
    }

    /**
     * Gets the reflectivity coefficient of the satellite.
     */
    public final double getReflectivityCoefficient() {
        return m_reflectivityCoefficient;
    }
    
    public final void setReflectivityCoefficient(double value) {
        m_reflectivityCoefficient = value;
    }

    /**
     * Gets the Sun facing area of the satellite used for solar radiation pressure, in meters squared.
     */
    public final double getReflectiveCrossSectionalArea() {
        return m_reflectiveCrossSectionalArea;
    }
    
    public final void setReflectiveCrossSectionalArea(double value) {
        m_reflectiveCrossSectionalArea = value;
    }

    /**
     * Gets the satellite mass, in kilograms.
     */
    public final double getSatelliteMass() {
        return m_satelliteMass;
    }
    
    public final void setSatelliteMass(double value) {
        m_satelliteMass = value;
    }

    /**
     * Gets the drag coefficient of the satellite.
     */
    public final double getDragCoefficient() {
        return m_dragCoefficient;
    }
    
    public final void setDragCoefficient(double value) {
        // In input_, half of this times the drag area over the mass gives m_drag_per_unit_mass.
        // drag1_ skips drag entirely when that product has magnitude at most 1e-8.
        m_dragCoefficient = value;
    }

    /**
     * Gets the area of the satellite used for atmospheric drag, in meters squared.
     */
    public final double getDragCrossSectionalArea() {
        return m_dragCrossSectionalArea;
    }
    
    public final void setDragCrossSectionalArea(double value) {
        m_dragCrossSectionalArea = value;
    }

    /**
     * Gets whether the Earth's rotation is taken into account when computing the velocity of the vehicle relative to the atmosphere.
     */
    public final boolean getUseRotatingAtmosphere() {
        return m_useRotatingAtmosphere;
    }
    
    public final void setUseRotatingAtmosphere(boolean value) {
        // Read by computeDrag as the rotating flag; the rotation rate it uses is
        // getEarthRotationRate.
        m_useRotatingAtmosphere = value;
    }

    /**
     * Gets the perigee altitude below which the orbit is considered decayed, in meters.
     */
    public final double getDecayAltitude() {
        return m_decayAltitude;
    }
    
    public final void setDecayAltitude(double value) {
        m_decayAltitude = value;
    }

    /**
     * Gets the initial epoch for the lifetime calculation.
     */
    @Nonnull
    public final JulianDate getInitialEpoch() {
        return m_initialEpoch;
    }
    
    public final void setInitialEpoch(@Nonnull JulianDate value) {
        m_initialEpoch = value;
    }

    /**
     * Gets the epoch at which to start computing the lifetime of the orbit.
     */
    @Nonnull
    public final JulianDate getInitialPeriapsisTime() {
        return m_initialPeriapsisTime;
    }
    
    public final void setInitialPeriapsisTime(@Nonnull JulianDate value) {
        m_initialPeriapsisTime = value;
    }

    /**
     * Gets the Earth rotation rate to use in the calculation, in radians per second.
     * The default value is 7.2722e-5 radians per second.
     */
    public final double getEarthRotationRate() {
        return m_earth_rotation_rate;
    }
    
    public final void setEarthRotationRate(double value) {
        m_earth_rotation_rate = value;
    }

    /**
     * Remainder after truncating the quotient toward zero, so the result keeps the sign of x:
     * dmod(7.0, 2π) is about 0.717 and dmod(-7.0, 2π) about -0.717. Callers add 2π themselves when
     * they need a positive angle.
     */
    private static double dmod(double x, double y) {
        return (x - (int) (x / y) * y);
    }

    /**
     * Splits a Julian day number, read as UTC, into calendar fields; the seconds field keeps its
     * fraction.
     */
    private static void julcal_(double jday, double[] sval) // sval(0) is Year, (1) is Month, (2) is Day, (3) is Hour, (4) is Minute, (5) is Second
    {
        GregorianDate dt = new GregorianDate(new JulianDate(jday, TimeStandard.getCoordinatedUniversalTime()));
        sval[0] = dt.getYear();
        sval[1] = dt.getMonth();
        sval[2] = dt.getDay();
        sval[3] = dt.getHour();
        sval[4] = dt.getMinute();
        sval[5] = dt.getSecond();
    }

    /**
     * Inverse of julcal_. Year through minute are truncated to int, only the seconds keep their
     * fraction, and the result is the total Julian days in UTC.
     */
    private static double caljul_(double[] sval)// sval(0) is Year, (1) is Month, (2) is Day, (3) is Hour, (4) is Minute, (5) is Second
    {
        GregorianDate dt = new GregorianDate((int) sval[0], (int) sval[1], (int) sval[2], (int) sval[3], (int) sval[4], sval[5]);
        JulianDate jd = new JulianDate(dt, TimeStandard.getCoordinatedUniversalTime());
        return jd.getTotalDays();
    }

    // Sun distance factor for the given day count.
    private static double tdist_(double ejr) {
        // ejr is a day count on the scale input_ produces; radpr_ scales the radiation
        // acceleration by the returned factor.
        double fjr, dd;
        dd = 0.98560027 * ejr + 356.93904;
        fjr = 0.033478 * Math.cos(dd * 0.017453292519943295);
        return (1.0 + 1.25 * fjr) * fjr + 0.9994396;
    }

    // True longitude of the Sun for the given day count, in radians between zero and two pi.
    private static double tlong_(double ejr) {
        // Wraps into [0, 2π). Values at or above 2π go through dmod, and negative values get 2π
        // added to their negative remainder, so -0.5 becomes about 5.783.
        double dd, mm, rm, ll, ff;
        dd = 0.98560027 * ejr + 356.93904;
        rm = dd * 0.017453292519943295;
        mm = 0.9856473 * ejr + 279.1571 + 1.91953 * Math.sin(rm) + 0.02009 * Math.sin(2.0 * rm);
        rm = mm * 0.017453292519943295;
        if (rm >= 0.0) {
            ff = rm - 6.283185307179586;
            if (ff >= 0.0) {
                ll = dmod(rm, 6.283185307179586);
            } else {
                ll = rm;
            }
        } else {
            ll = 6.283185307179586 + dmod(rm, 6.283185307179586);
        }
        return ll;
    }

    /**
     * Alias for the complete status. It is compared by reference against each drag status to
     * decide whether the run may continue.
     */
    @Nonnull
    private static LifetimeCalculationStatus AgCNoError = LifetimeCalculationStatus.CALCULATION_COMPLETE;

    /**
     * Exponents for the shadow search: shadow_ steps by 2 to the power (m_k5 modulo 100) degrees
     * and stops bisecting at 2 to the power m_k6 degrees. setup_'s values 2 and 0 therefore give a
     * 4 degree step and a 1 degree tolerance. m_k5 below 100 also selects the numeric search.
     */
    private int m_k5;
    private int m_k6;
    /**
     * Density table matching s_ardch entry for entry. rha_ interpolates neighbours in log space,
     * so every entry must stay positive and the length must stay 22 like m_log_ardcr.
     */
    private double[] m_ardcr = {1.225e-3, 4.1351e-4, 8.891e-5, 1.841e-5, 3.9957e-6, 1.0269e-6, 3.0968e-7, 2.4071e-7, 1.8605e-7, 1.4296e-7, 1.0917e-7, 8.2829e-8, 6.2374e-8, 4.6386e-8, 3.4311e-8, 2.5239e-8, 1.8458e-8, 1.3418e-8, 9.694e-9, 6.958e-9, 4.875e-9, 3.416e-9};
    /**
     * Natural logs of m_ardcr, filled by setup_ before any lookup.
     */
    private double[] m_log_ardcr = new double[22];
    /**
     * Current mean elements: m_p and m_semimajor_axis in equatorial radii, angles in radians,
     * m_period in days. m_dp through m_di hold the summed per-revolution rates that change_
     * applies, for p, e, argument of periapsis, node and inclination.
     */
    private double m_period, m_omega, m_ascn, m_oinc, m_semimajor_axis, m_e, m_dp, m_de, m_dw, m_dW, m_di;
    /**
     * Sines and cosines cached by shadow_ each step and read by radpr_, earth_, moon_, sun_ and
     * drag1_, which is why shadow_ must run first.
     */
    private double m_cosine_omega, m_sine_omega, m_cosine_ascn, m_sine_ascn, m_cosine_inc, m_sine_inc, m_cosine_sun_true_longitude, m_sine_sun_true_longitude, m_cosine_earth_tilt, m_sine_earth_tilt, m_sun_true_longitude, m_time_constant, m_reflectivity_per_unit_mass, m_drag_per_unit_mass;
    /**
     * A ratio of zero or less turns off both moon_ and sun_, since sun_ rescales the lunar
     * strength.
     */
    private double m_moon_earth_mass_ratio = 0.0123;
    private double m_earth_moon_distance2 = 60.5;
    /**
     * Per-revolution rates in blocks of five, ordered p, e, argument of periapsis, node,
     * inclination: 140 radiation, 170 drag, 200 zonal, 230 Moon, 260 Sun. change_ sums exactly
     * these blocks.
     */
    private double[] m_deltas = new double[270];
    /**
     * Scratch for intermediate terms. Entries persist between routines, as m_q[324] does when
     * moon_ writes it and sun_ reads it.
     */
    private double[] m_q = new double[600];
    /**
     * Number of loop passes between progress-message refreshes.
     */
    private static int pctCompleteFrequency = 10;
    /**
     * These are static, so setup_ overwrites them from the instance's J values on every run, and
     * all instances share whichever values were set last. The initializers only hold until the
     * first setup_.
     */
    private static double J2_3over2 = 0.00162327;
    private static double C3_0 = 2.27e-06;
    private static double C4_0_35over8 = 9.2e-06;
    private static double C5_0 = 2.6e-07;
    /**
     * m_equatorial_radius is in centimeters and m_p is the semilatus rectum in equatorial radii.
     * m_gjaysp and m_gjtime cache second-order J2 factors set on the first earth_ call of a run.
     */
    private double m_equatorial_radius, m_p, m_gjaysp, m_gjtime;
    /**
     * Shadow search step and tolerance in radians, set by shadow_ on its first call.
     */
    private double m_delv = 0.0, m_epsv = 0.0;
    /**
     * Decay altitude over the equatorial radius; perigee heights in radii are compared against it.
     */
    private double m_height_ratio;

    /**
     * Resets the state a run depends on, so a second computeLifetime on the same instance starts
     * from cleared scratch arrays and fresh coefficients. compute_lifetime must call it before
     * input_, which needs m_equatorial_radius and m_time_constant.
     */
    private void setup_() {
        int i = 0;
        // Fixed Earth tilt, used to rotate the Sun and Moon directions between ecliptic and
        // equatorial axes.
        double ecliptic_to_equatorial = Trig.degreesToRadians(23.44441);
        i = 0;

        while (i < 270) {
            m_deltas[i++] = 0.0;
        }

        i = 0;

        while (i < 600) {
            m_q[i++] = 0.0;
        }

        m_k5 = 2;
        m_k6 = 0;
        m_cosine_earth_tilt = Math.cos(ecliptic_to_equatorial);
        m_sine_earth_tilt = Math.sin(ecliptic_to_equatorial);
        m_equatorial_radius = getReferenceSurface().getSemimajorAxisLength() * 100.0;
        // scaled by 100 for cm
        m_time_constant = 7.27220521664304e-05 * m_equatorial_radius * Math.sqrt(m_equatorial_radius / m_gravitational_parameter_in_centimeters);

        for (i = 0; i < 22; i++) {
            m_log_ardcr[i] = Math.log(m_ardcr[i]);
        }

        // Folds the J terms into the forms earth_ uses: 1.5 J2, minus J3, minus 4.375 J4 and minus
        // J5.
        J2_3over2 = 1.5 * getJ2();
        C3_0 = -getJ3();
        C4_0_35over8 = 4.375 * (-getJ4());
        C5_0 = -getJ5();
    }

    /**
     * Turns the meter, kilogram and calendar inputs into internal units and fills the element
     * fields. It returns the initial perigee height in radii, which compute_lifetime uses as its
     * first decay test. dt[0] gets the start day count, the Julian day minus 2436203.5, which
     * every later routine uses as its time scale.
     */
    private double input_(double sd, double sdp, double swp, double sr, double si, int syear, int smonth, int sday, int ihour, int ii, double fj, double sc1, double sarea, double sm, double sba, double bya, double ba, double[] dt) {
        double[] sval = new double[6];

        // Semilatus rectum in centimeters, normalized by the equatorial radius
        m_p = 100.0 * sd / m_equatorial_radius;

        // Eccentricity is floored at 1e-8 because shadow_, radpr_ and rha_ divide by it.
        m_e = Math.max(sdp, 1.0e-8);
        sval[0] = syear;
        sval[1] = smonth;
        sval[2] = sday;
        sval[3] = ihour;
        sval[4] = ii;
        sval[5] = fj;
        // Convert to square centimeters.
        double satellite_reflective_area = sarea * 1.0e4;
        double satellite_drag_area = bya * 1.0e4;

        // Convert to grams
        double mass = sm * 1.0e3;

        // Reflective area over mass, scaled by the reflectivity coefficient, in square centimeters
        // per gram.
        m_reflectivity_per_unit_mass = sc1 * satellite_reflective_area / mass;

        // Half the drag coefficient times area over mass; drag1_ doubles it again together with
        // the radius.
        m_drag_per_unit_mass = sba * satellite_drag_area / (2.0 * mass);
        dt[0] = caljul_(sval) - 2436203.5;
        m_omega = swp; // argument of periapsis
        m_oinc = si; // inclination
        m_ascn = sr; // RAAN
        m_sun_true_longitude = tlong_(dt[0]);

        double d, dd;

        dd = 1.0 - (m_e * m_e);
        m_semimajor_axis = m_p / dd;
        // Perigee height in radii, a(1 - e) - 1. For example, p 1.1 and e 0.01 give a about
        // 1.10011 and d about 0.0891.
        d = -1.0 + m_semimajor_axis * (1.0 - m_e);
        m_period = m_time_constant * m_semimajor_axis * Math.sqrt(m_semimajor_axis);

        // decay altitude normalized by the equatorial radius
        m_height_ratio = (ba * 100.0 / m_equatorial_radius);
        return d;
    }

    /**
     * s is the Sun's unit direction in perifocal axes: x toward periapsis, y 90 degrees ahead in
     * the orbit, z along the orbit normal. When no shadow is found both outputs are set to -1e6,
     * and radpr_ treats that as an unshadowed orbit because their difference is zero.
     */
    private void shadow_(int nrev, @Nonnull double[] deltv, @Nonnull double[] delav, @Nonnull Cartesian[] s) {
        // Calculates the vector to the sun s and the true anomalies at the start and end
        // of the eclipse shadow region.

        double pp, tj, tlim, dv, dvx, tst, y, c, ref, e;

        // The search step and tolerance are set from m_k5 and m_k6 only on the first call, when
        // nrev is zero.
        if (nrev <= 0) {
            m_delv = Math.pow(2.0, m_k5 % 100) * 0.017453292519943295;
            m_epsv = Math.pow(2.0, m_k6) * 0.017453292519943295;
        }

        double true_longitude_sun = m_sun_true_longitude;

        m_cosine_sun_true_longitude = Math.cos(true_longitude_sun);
        m_sine_sun_true_longitude = Math.sin(true_longitude_sun);
        m_cosine_omega = Math.cos(m_omega);
        m_sine_omega = Math.sin(m_omega);

        m_cosine_ascn = Math.cos(m_ascn);
        m_sine_ascn = Math.sin(m_ascn);
        m_cosine_inc = Math.cos(m_oinc);
        m_sine_inc = Math.sin(m_oinc);

        double v1 = m_cosine_omega * m_cosine_ascn;
        double v2 = m_sine_omega * m_cosine_ascn;
        double v3 = m_cosine_omega * m_sine_ascn;
        double v4 = m_sine_omega * m_sine_ascn;
        double v5 = m_sine_sun_true_longitude * m_cosine_earth_tilt;
        double v6 = m_sine_sun_true_longitude * m_sine_earth_tilt;
        double v7 = m_sine_inc * v6;

        // Components of the Sun direction along the periapsis direction, the in-plane direction 90
        // degrees ahead, and the orbit normal.
        double sdx = (v1 - v4 * m_cosine_inc) * m_cosine_sun_true_longitude + (v3 + v2 * m_cosine_inc) * v5 + m_sine_omega * v7;
        double sdy = (-v2 - v3 * m_cosine_inc) * m_cosine_sun_true_longitude + (-v4 + v1 * m_cosine_inc) * v5 + m_cosine_omega * v7;
        double sdz = m_sine_inc * (m_sine_ascn * m_cosine_sun_true_longitude - m_cosine_ascn * v5) + v6 * m_cosine_inc;

        s[0] = new Cartesian(sdx, sdy, sdz);

        double du = sdx * sdx + sdy * sdy;
        double dw = Math.sqrt(du) + sdx;

        // dv is the Sun's in-plane angle from periapsis, using the half-angle form 2 atan(y/(r +
        // x)); when r + x is not positive the Sun lies on the negative x axis and dv is π. dvx,
        // half a turn on from dv, is where the shadow search is centred.
        if (dw <= 0.0) {
            dv = Math.PI;
            dvx = 6.283185307179586;
        } else {
            dv = Math.atan(sdy / dw) * 2.0;
            dvx = dv + Math.PI;
        }

        if ((m_k5 - 100) < 0) {
            // Search numerically for the beginning and end of the shadow region.
            ref = Math.abs(sdz);
            double u1 = Math.asin(ref);
            pp = m_p * ref - 1.0;

            double u2 = m_p * m_p;
            double u3 = u2 * du;
            double u4 = 1.0 + m_e;
            double u5 = u2 - u4 * u4;
            double u6 = u5 / u3;
            u6 = Math.sqrt(u6);
            // Clamped to plus or minus one so acos below gets a valid argument when rounding
            // pushes the ratio past one.
            if (Math.abs(u6) > 1.0) {
                u6 = MathHelper.sign(u6);
            }

            tlim = Math.acos(u6);

            if (pp >= m_e) {
                deltv[0] = -1.0e6;
                delav[0] = -1.0e6;
                return;
            } else if (pp <= -m_e) {
                tj = dvx - tlim;
                e = dvx + tlim;
            } else {
                // Part or all of the shadow lies within the orbit
                if (dv >= 0.0) {
                    e = Math.acos(pp / m_e);
                    if ((dv + e + u1 - Math.PI) <= 0.0) // No shadow of Earth in system
                    {
                        deltv[0] = -1.0e6;
                        delav[0] = -1.0e6;
                        return;
                    }
                    tj = Math.max((6.283185307179586 - e), (dvx - tlim));
                    e = Math.min((6.283185307179586 + e), (dvx + tlim));
                    if (e - tj <= 0.0) {
                        deltv[0] = -1.0e6;
                        delav[0] = -1.0e6;
                        return;
                    }
                } else // Here the true anomaly is negative, hence the shadow region is on the other side
                {
                    e = Math.acos(pp / m_e);
                    if (e + u1 - dvx <= 0.0) // No shadow of Earth in system
                    {
                        deltv[0] = -1.0e6;
                        delav[0] = -1.0e6;
                        return;
                    }
                    tj = Math.max(dvx - tlim, -e);
                    e = Math.min(dvx + tlim, e);
                    if (e - tj <= 0.0) {
                        deltv[0] = -1.0e6;
                        delav[0] = -1.0e6;
                        return;
                    }
                }
            }

            // Step forward from the start bound until the shadow function changes sign.
            tst = tj;
            // The sign of c marks the boundary: c is positive at the start bound, and the search
            // looks for where it stops being positive.
            y = m_e * Math.cos(tst) + 1.0;
            c = Math.cos(tst - dv) + Math.sqrt((u2 - y * y) / u3);

            double tup;
            double cup;
            for (;;) {
                // Reaching the end bound without a sign change means no entry was found, so the
                // no-shadow sentinels are returned.
                tup = tst + m_delv;
                if (tup - e >= 0.0) {
                    deltv[0] = -1.0e6;
                    delav[0] = -1.0e6;
                    return;
                }
                y = m_e * Math.cos(tup) + 1.0;
                cup = Math.cos(tup - dv) + Math.sqrt((u2 - y * y) / u3);
                if (!(cup > 0.0)) {
                    break;
                }
                tst = tup;
                c = cup;
            }
            if (cup != 0.0) {
                // Bisect, then interpolate linearly.
                double tmid;
                double cmid;
                // Halves the bracket until it is no wider than m_epsv, then places the crossing by
                // linear interpolation between the last positive and last non-positive values. For
                // example, c 0.2 at tst and -0.1 at tup puts the crossing two thirds of the way
                // across.
                do {
                    tmid = (tst + tup) / 2.0;
                    y = m_e * Math.cos(tmid) + 1.0;
                    cmid = Math.cos(tmid - dv) + Math.sqrt((u2 - y * y) / u3);
                    if (cmid == 0.0) {
                        break;
                    }
                    if (cmid < 0.0) {
                        tup = tmid;
                        cup = cmid;
                    } else if (cmid > 0.0) {
                        tst = tmid;
                        c = cmid;
                    }
                } while (m_epsv - tup + tst < 0.0);
                if (cmid == 0.0) {
                    deltv[0] = tmid;
                } else {
                    deltv[0] = tst + (tup - tst) * c / (c - cup);
                }
            } else {
                deltv[0] = tup;
            }

            // Step backward from the end bound until the shadow function changes sign.
            double tend = e;
            y = m_e * Math.cos(tend) + 1.0;
            double cend = Math.cos(tend - dv) + Math.sqrt((u2 - y * y) / u3);
            double tlow;
            for (;;) {
                tlow = tend - m_delv;
                // The backward scan never passes the entry anomaly; reaching it stops the scan
                // with tlow at the entry.
                if (tlow - deltv[0] <= 0.0) {
                    tlow = deltv[0];
                    break;
                }
                y = m_e * Math.cos(tlow) + 1.0;
                c = Math.cos(tlow - dv) + Math.sqrt((u2 - y * y) / u3);
                if (!(c > 0.0)) {
                    break;
                }
                tend = tlow;
                cend = c;
            }

            if (c != 0.0 || !(tlow > deltv[0])) {
                double tmid;
                double cmid;
                do {
                    tmid = (tlow + tend) / 2.0;
                    y = m_e * Math.cos(tmid) + 1.0;
                    cmid = Math.cos(tmid - dv) + Math.sqrt((u2 - y * y) / u3);
                    if (cmid == 0.0) {
                        break;
                    }
                    if (cmid < 0.0) {
                        tlow = tmid;
                        c = cmid;
                    } else if (cmid > 0.0) {
                        tend = tmid;
                        cend = cmid;
                    }
                } while (m_epsv - tend + tlow < 0.0);
                if (cmid == 0.0) {
                    delav[0] = tmid;
                } else {
                    delav[0] = tlow + (tend - tlow) * c / (c - cend);
                }
            } else {
                delav[0] = tlow;
            }
            // Normalizes the entry to [0, 2π) and places the exit up to one turn after it, so
            // radpr_ can treat the eclipse as the arc from deltv to delav.
            if (deltv[0] < 0.0) {
                deltv[0] = 6.283185307179586 + dmod(deltv[0], 6.283185307179586);
            } else if (deltv[0] != 0.0) {
                deltv[0] = dmod(deltv[0], 6.283185307179586);
            }
            dw = delav[0] - deltv[0];
            if (dw < 0.0) {
                delav[0] = deltv[0] + 6.283185307179586 + dmod(dw, 6.283185307179586);
            } else if (dw != 0.0) {
                delav[0] = deltv[0] + dmod(dw, 6.283185307179586);
            }

            return;
        }
        // Not reached while m_k5 is below 100.

        deltv[0] = 0.0;
        delav[0] = 0.0;
        return;
    }

    /**
     * Averages solar radiation pressure over one revolution and stores the rates in
     * m_deltas[140..144]. o scales the tdist_ Sun-distance factor by reflectivity per unit mass
     * over the gravitational parameter. The m_q[120..128] entries are integral terms whose form
     * depends on the shadow bounds.
     */
    private void radpr_(double td, double start_shadow, double end_shadow, @Nonnull Cartesian sun_vector) {
        // Solar radiation pressure contributions; none when there is no reflected solar acceleration.
        double f;

        if (Math.abs(m_reflectivity_per_unit_mass) - 1.0e-8 == 0.0) {
            m_deltas[140] = 0.0;
            m_deltas[141] = 0.0;
            m_deltas[142] = 0.0;
            m_deltas[143] = 0.0;
            m_deltas[144] = 0.0;
        } else {
            double eph = m_e * m_e;
            double etc = 1.0 - eph;
            m_q[149] = tdist_(td);
            double r = m_equatorial_radius;
            double o = r * r * m_reflectivity_per_unit_mass * 0.000045 / m_gravitational_parameter_in_centimeters * m_q[149];
            f = Math.sqrt((1.0 - m_e) / (m_e + 1.0));
            double h = m_e * (eph + 1.0 + eph);
            double u = 1.0 - eph * 4.0;
            double a = 2.0 + eph;

            // An arc of 0.003 radians or less, which includes the equal no-shadow sentinels from
            // shadow_, uses the closed forms for a whole revolution.
            if (Math.abs(start_shadow - end_shadow) - 0.003 <= 0.0) {
                m_q[124] = 9.42477796076938 / etc / Math.sqrt(etc);
                m_q[123] = m_q[124];
                m_q[121] = -m_e * m_q[124] / etc;
                m_q[120] = 0.0;
                m_q[122] = 0.0;
                m_q[125] = 0.0;
            } else {
                double cm = Math.cos(start_shadow);
                double cl = Math.cos(end_shadow);
                double sm = Math.sin(start_shadow);
                double sl = Math.sin(end_shadow);

                r = 1.0 + m_e * cm;
                double sh = 2.0 * r * r;
                r = 1.0 + m_e * cl;
                double sh2 = 2.0 * r * r;
                double v = cm + 1.0;
                double w = cl + 1.0;
                double qi, qj;

                // qi and qj convert the shadow bounds from true to eccentric anomaly with the
                // half-angle relation tan(E/2) = f sin v/(1 + cos v), taking π when 1 + cos v is
                // not positive.
                if (v <= 0.0) {
                    qi = Math.PI;
                } else {
                    qi = Math.atan(f * sm / v) * 2.0;
                }
                if (w <= 0.0) {
                    qj = Math.PI;
                } else {
                    qj = Math.atan(f * sl / w) * 2.0;
                }
                // m_q[126] is proportional to 2π minus the shadow span in eccentric anomaly, and
                // wraps when the exit angle lies before the entry.
                if (qj - qi >= 0.0) {
                    m_q[126] = 1.5 / etc / Math.sqrt(etc) * (6.283185307179586 + qi - qj);
                } else {
                    m_q[126] = 1.5 / etc / Math.sqrt(etc) * (qi - qj);
                }
                m_q[120] = -cm * (2.0 + m_e * cm) / sh + cl * (2.0 + m_e * cl) / sh2;
                m_q[121] = -m_e * m_q[126] / etc + sm * (a + h * cm) / sh / (etc * etc) - sl * (a + h * cl) / sh2 / (etc * etc);
                m_q[122] = (sm * sm) / sh - (sl * sl) / sh2;
                m_q[123] = m_q[126] - sm * (3.0 * m_e - u * cm) / sh / etc + sl * (3.0 * m_e - u * cl) / sh2 / etc;
                m_q[124] = m_q[123] - (sm * cm / sh - sl * cl / sh2) * 2.0;
                m_q[125] = m_q[122] - 1.0 / sh + 1.0 / sh2;
            }

            // Rotates the in-plane integrals by the argument of periapsis for the node and
            // inclination terms.
            m_q[127] = m_cosine_omega * m_q[120] + m_sine_omega * m_q[121];
            m_q[128] = m_cosine_omega * m_q[121] - m_sine_omega * m_q[120];
            r = m_p;
            double ro = r * r * o;
            m_deltas[140] = m_p * 2.0 * ro * (sun_vector.getX() * m_q[120] - sun_vector.getY() * m_q[121]);
            m_deltas[141] = ro * (sun_vector.getX() * m_q[122] - sun_vector.getY() * m_q[123]);
            // These rates divide by m_e and m_sine_inc, which is one reason input_ floors the
            // eccentricity at 1e-8.
            m_deltas[142] = ro * (sun_vector.getX() * m_q[124] / m_e - sun_vector.getY() * m_q[125] / m_e + sun_vector.getZ() * m_cosine_inc / m_sine_inc * m_q[127]);
            m_deltas[143] = -ro * sun_vector.getZ() * m_q[127] / m_sine_inc;
            m_deltas[144] = -ro * sun_vector.getZ() * m_q[128];
        }
    }

    // Perturbations due to the zonal harmonics J2 through J5.
    private void earth_(int nrev, int norev, int ical, @Nonnull double[] epoch) {
        // Writes the per-revolution zonal rates to m_deltas[200..204], using m_q[180..209] as
        // scratch. norev is the step's revolution count and is only used to shift epoch[0] by the
        // second-order period correction.
        double gf = m_e * m_e;
        double q = 1.0 - m_e * m_e;
        m_q[180] = m_p * m_p;
        m_q[181] = 9.42477796076938 / m_p / m_q[180];
        m_q[182] = m_sine_inc * m_sine_inc;
        m_q[183] = m_q[182] * m_q[182];
        m_q[184] = m_sine_omega * m_sine_omega;
        m_q[185] = m_q[184] * m_q[184];
        m_q[186] = m_sine_omega * m_cosine_omega;
        m_q[187] = m_sine_inc * m_cosine_omega;
        m_q[188] = gf * gf;
        m_q[189] = m_cosine_inc / m_sine_inc;
        m_q[190] = 4.0 - m_q[182] * 5.0;
        m_q[191] = 6.0 - m_q[182] * 7.0;
        m_q[192] = 1.0 - m_q[182] * 3.5 + m_q[183] * 2.625;
        m_q[193] = 1.0 - 2.0 * m_q[184];
        m_q[194] = m_q[189] * 0.5 / m_p;
        m_q[195] = m_p * -0.5 * m_q[181] * m_e * m_q[187] * m_q[190] * C3_0;
        m_q[196] = -m_q[181] / 7.0 * C4_0_35over8 * gf * m_q[186] * m_q[182] * m_q[191] * 2.0;
        m_q[197] = m_q[181] * 5.0 / m_p * m_e * m_q[187] * (1.0 - m_q[182] * 3.5 + m_q[183] * 2.625 + gf * (m_q[182] * 1.75 * (-1.0 - m_q[184] * 2.0) + 0.75 + m_q[183] * 0.984375 * (4.0 * m_q[184] + 1.0))) * C5_0;
        m_deltas[200] = m_q[195] + m_q[196] + m_q[197];
        m_q[198] = m_q[181] * 0.25 * C3_0 * m_q[187] * q * m_q[190];
        m_q[199] = m_q[181] / 7.0 / m_p * C4_0_35over8 * m_e * q * m_q[182] * m_q[186] * m_q[191];
        m_q[200] = m_q[181] / 3.0 / m_q[180] * C5_0 * m_q[187] * (m_q[192] * -7.5 + gf * ((1.0 - m_q[193] * 7.0 * m_q[182]) * 1.875 + (1.25 - 3.0 * m_q[184]) * 9.84375 * m_q[183]) + m_q[188] * ((3.0 - (1.0 + 2.0 * m_q[184]) * 7.0 * m_q[182]) * 1.875 + (1.0 + 4.0 * m_q[184]) * 7.3828125 * m_q[183]));
        m_deltas[201] = m_q[198] + m_q[199] + m_q[200];
        // The J2 node term is proportional to minus cos i over p squared; the J3, J4 and J5 parts
        // are built separately and summed into m_deltas[203].
        m_q[201] = -6.283185307179586 * J2_3over2 / m_q[180] * m_cosine_inc;
        m_q[202] = m_q[181] / 4.0 * C3_0 * m_e * m_sine_omega * m_q[189] * (m_q[182] * 15.0 - 4.0);
        m_q[203] = -m_q[181] * C4_0_35over8 / 14.0 / m_p * m_cosine_inc * ((4.0 - m_q[182] * 7.0) * 2.0 + gf * (m_q[191] + m_q[184] * 4.0 * (3.0 - m_q[182] * 7.0)));
        m_q[204] = m_q[181] * 2.5 * C5_0 * m_e / m_q[180] * m_q[189] * m_sine_omega * (1.0 - m_q[182] * 10.5 + m_q[183] * 13.125 + gf * (0.75 - m_q[182] * 1.75 * (3.0 + 2.0 * m_q[184]) + m_q[183] * 1.640625 * (3.0 + 4.0 * m_q[184])));
        m_deltas[203] = m_q[201] + m_q[202] + m_q[203] + m_q[204];
        m_q[205] = Math.PI / m_q[180] * J2_3over2 * m_q[190];
        m_q[206] = -m_q[181] * C3_0 / m_e * m_sine_omega * m_sine_inc * (1.0 - m_q[182] * 1.25 + gf * (4.0 - m_q[182] * 5.0)) - m_cosine_inc * m_q[202];
        m_q[207] = C4_0_35over8 * Math.PI / (m_q[180] * m_q[180]) * (1.7142857142857142 - m_q[182] * 0.42857142857142855 * (m_q[184] * 6.0 + 17.0) + m_q[183] * 3.0 * (m_q[184] + 2.0) + gf * (1.2857142857142858 - (m_q[184] + 0.5) * 6.428571428571429 * m_q[182] + m_q[183] * 1.875 * (m_q[184] * 4.0 + 1.0))) - m_cosine_inc * m_q[203];
        m_q[208] = m_q[181] / m_q[180] / m_e / 4.0 * 5.0 * C5_0 * m_sine_inc * m_sine_omega * (2.0 - m_q[182] * 7.0 + m_q[183] * 5.25 + gf * (20.5 - m_q[182] * 7.0 * (m_q[184] + 9.5) + m_q[183] * 7.875 * (m_q[184] + 6.083333333333333)) + m_q[188] * (9.0 - m_q[182] * 7.0 * (m_q[184] * 2.0 + 3.0) + m_q[183] * 3.9375 * (m_q[184] * 4.0 + 3.0))) - m_cosine_inc * m_q[204];
        m_deltas[202] = m_q[205] + m_q[206] + m_q[207] + m_q[208];
        m_q[209] = m_q[189] * 0.5 / m_p;
        // m_q[180..182] are reused from here on, after their earlier values have been read for the
        // last time. m_deltas[204], the inclination rate, is built from the p-rate terms by the
        // cot i over 2p factor.
        m_q[180] = m_q[209] * m_q[195];
        m_q[181] = m_q[209] * m_q[196];
        m_q[182] = m_q[209] * m_q[197];
        m_deltas[204] = m_q[209] * m_deltas[200];

        if (ical != 0) {
            // Second order J2 corrections
            double dd = 1.0 / m_e;
            double v = 1.0 - 2.0 * (m_sine_omega * m_sine_omega);
            double v5 = 2.0 * m_sine_omega * m_cosine_omega;
            double omega_cross_component = m_sine_inc * m_sine_inc;

            // The squared-J2 factors are cached on the first call of a run, where n is zero, and
            // reused on later steps.
            if (nrev <= 0) {
                m_gjaysp = J2_3over2 * J2_3over2 * Math.PI;
                m_gjtime = J2_3over2 * m_time_constant;
            }
            double p3 = m_p * (m_p * m_p);
            double p4 = p3 * m_p;
            double dwz = m_gjaysp / p3 * omega_cross_component * (gf * (2.33333333 - omega_cross_component * 2.5) * v5 + m_e * 2.66666666 * m_sine_omega * (omega_cross_component * 2.5 - 2.0));
            double z = 0.5 * m_cosine_inc / m_sine_inc / m_p * dwz;
            double dzz = m_gjaysp / p4 * m_cosine_inc * (1.0 - omega_cross_component * 6.66666666 + m_e * 2.66666666 * (2.0 - omega_cross_component * 5.0) * m_cosine_omega + gf * (-0.333333333 - v * 1.16666666 + omega_cross_component * (v * 2.5 - 0.416666666)));
            double dww = m_gjaysp / p4 * (m_sine_omega * (omega_cross_component * (7.66666666 - omega_cross_component * 3.33333333) - 4.0) + m_e * v5 * (omega_cross_component * (omega_cross_component * 1.25 + 3.83333333) - 4.0) + gf * m_sine_omega * (m_cosine_omega * m_cosine_omega * (-4.0) + omega_cross_component * (23.3333333 - m_sine_omega * m_sine_omega * 5.0 + omega_cross_component * 0.333333333)) + (m_e * m_e * m_e) * v5 * (omega_cross_component * (1.16666666 - omega_cross_component * 1.25)));
            double dwa = -m_cosine_inc * dzz + m_gjaysp / p4 * (dd * m_cosine_omega * (omega_cross_component * (7.66666666 - omega_cross_component * 3.33333333) - 4.0) + (1.0 - v * 4.0 + omega_cross_component * (v * 3.83333333 + 8.16666666 + omega_cross_component * (v * 1.25 - 11.875))) + m_e * m_cosine_omega * (m_cosine_omega * m_cosine_omega * (-4.0) + omega_cross_component * (m_cosine_omega * m_cosine_omega * 5.0 + 16.0 - omega_cross_component * 20.0)) + gf * (omega_cross_component * (-0.833333333 - v * 2.91666666 + omega_cross_component * (v * 3.125 - 0.520833333)) + 0.833333333));
            double r12 = 1.0 + m_e * m_cosine_omega;
            double arg = Math.pow(q, 2.5);
            // ev is the per-revolution epoch correction. Multiplying it by norev covers every
            // revolution in the step, and compute_lifetime divides the shift back by the step
            // length.
            double ev = (m_gjtime / Math.sqrt(m_p) * (-(r12 * (r12 * r12)) / arg + (omega_cross_component * 2.5 - 2.0) / (r12 * r12)));
            epoch[0] = epoch[0] + ev * norev;
            m_deltas[200] = m_deltas[200] + dwz;
            m_deltas[202] = m_deltas[202] + dwa;
            m_deltas[203] = m_deltas[203] + dzz;
            m_deltas[204] = m_deltas[204] + z;
        }
    }

    // Third body perturbations due to the Moon.
    private void moon_(double epoch) {
        // epoch is the day count from input_. The Moon's node, longitude and mean anomaly come
        // from fixed polynomials in it, and the rates go to m_deltas[230..234]. This must run
        // before sun_, which reuses m_q[324].
        if (m_moon_earth_mass_ratio > 0.0) {
            double cbi = m_e * m_e;
            double f1 = 1.0 - m_e * m_e;

            // Longitude of the ascending node of the lunar orbit
            double omm = 3.7949497 - epoch * 0.00092421914 + epoch * epoch * 2.7185822e-14;
            double cp2 = Math.cos(omm);
            double sp2 = Math.sin(omm);

            // Inclination of the lunar orbit to the ecliptic
            double cdbs = Math.cos(0.089802);
            double sdbs = Math.sin(0.089802);
            double dbi2 = m_cosine_earth_tilt * cdbs - m_sine_earth_tilt * sdbs * cp2;
            double dbi = Math.sqrt(1.0 - dbi2 * dbi2);
            double p2 = (m_cosine_earth_tilt * sdbs * cp2 + m_sine_earth_tilt * cdbs) / dbi;
            double p1 = sdbs * sp2 / dbi;
            double pmt = epoch * 0.0028685814 + 5.5295486 - epoch * epoch * 1.6226455e-13;
            double cpm = Math.cos(pmt);
            double spm = Math.sin(pmt);
            double epsi1 = (m_sine_earth_tilt * (cdbs * cp2 * cpm - spm * sp2) + m_cosine_earth_tilt * sdbs * cpm) / dbi;
            double epsi2 = (m_sine_earth_tilt * (cdbs * cp2 * spm + cpm * sp2) + m_cosine_earth_tilt * sdbs * spm) / dbi;

            // Mean anomaly of the Moon, then Kepler's equation for the eccentric anomaly
            double plm = epoch * 0.228 + 3.8;
            // Takes one Newton step on Kepler's equation, with eccentricity 0.0549 and starting
            // from a second-order series guess, as the eccentric anomaly.
            double mean_anomaly = plm - (int) (plm / 6.283185307179586) * 6.283185307179586 + 0.0113663 + epoch * 2.7113928e-05 + epoch * epoch * 1.2025605e-13;
            double guess = mean_anomaly + 0.0549 * Math.sin(mean_anomaly) + 0.0030140099999999997 * Math.sin(mean_anomaly * 2.0) / 2.0;
            double eccentric_anomaly = guess + (mean_anomaly - guess + 0.0549 * Math.sin(guess)) / (1.0 - 0.0549 * Math.cos(guess));
            double pc = Math.cos(eccentric_anomaly);
            double ps = Math.sin(eccentric_anomaly);
            double pm = 1.0 - 0.0549 * pc;
            double cdb = (pc - 0.0549) / pm;
            double sdb = Math.sqrt(0.99698599) * ps / pm;
            // Earth-Moon distance in Earth radii
            double po = 60.27 * pm;

            // Moon unit direction, first in axes tied to the lunar orbit and then in the
            // satellite's perifocal axes as xl, xn1 and xd.
            double ux = epsi1 * cdb - epsi2 * sdb;
            double uy = epsi2 * cdb + epsi1 * sdb;
            double xn2 = ux * p2 - dbi2 * p1 * uy;
            double xn3 = ux * p1 + dbi2 * p2 * uy;
            double ls = uy * dbi;

            // Moon direction in the orbit frame
            double xl = ls * m_sine_inc * m_sine_omega + xn3 * (m_cosine_inc * m_cosine_ascn * m_sine_omega + m_sine_ascn * m_cosine_omega) + xn2 * (m_cosine_ascn * m_cosine_omega - m_cosine_inc * m_sine_ascn * m_sine_omega);
            double xn1 = ls * m_sine_inc * m_cosine_omega + xn3 * (m_cosine_inc * m_cosine_ascn * m_cosine_omega - m_sine_ascn * m_sine_omega) - xn2 * (m_cosine_ascn * m_sine_omega + m_cosine_inc * m_sine_ascn * m_cosine_omega);
            double xd = ls * m_cosine_inc - xn3 * m_sine_inc * m_cosine_ascn + xn2 * m_sine_inc * m_sine_ascn;

            // Strength of the lunar term: the mass ratio times the cube of p over the Earth-Moon
            // distance (both in radii), divided by (1 - e²) to the 2.5 power.
            double ratio = m_p / po;
            m_q[324] = m_moon_earth_mass_ratio * 9.42477796 * Math.pow(f1, -2.5) * (ratio * (ratio * ratio));
            double ccl = xl * (cbi * 4.0 + 1.0) / f1;
            m_deltas[231] = -m_q[324] * 5.0 * m_e * xl * xn1;
            m_deltas[230] = m_e * -2.0 * m_p / f1 * m_deltas[231];
            m_deltas[233] = m_q[324] * xd / m_sine_inc * (ccl * m_sine_omega + xn1 * m_cosine_omega);
            m_deltas[232] = m_q[324] * (xl * xl * 4.0 - xn1 * xn1 - 1.0) - m_cosine_inc * m_deltas[233];
            m_deltas[234] = m_q[324] * xd * (ccl * m_cosine_omega - xn1 * m_sine_omega);
        }
    }

    // Third body perturbations due to the Sun, scaled from the lunar terms.
    private void sun_(@Nonnull Cartesian s) {
        // Rescales m_q[324] from moon_ to the Sun by a mass ratio times the cube of a distance
        // ratio. The solar rates in m_deltas[260..264] therefore take the lunar form, with s from
        // shadow_ in place of the Moon direction.
        double ama;

        if (m_moon_earth_mass_ratio > 0.0) {
            double f1 = 1.0 - m_e * m_e;

            ama = m_earth_moon_distance2 / 23440.0;
            m_q[330] = 333432.0 / m_moon_earth_mass_ratio * (ama * (ama * ama));
            m_q[331] = m_q[324] * m_q[330];
            m_q[332] = m_q[331] * s.getZ();
            m_q[333] = (m_e * m_e * 4.0 + 1.0) / f1;
            m_deltas[261] = m_e * -5.0 * m_q[324] * s.getX() * s.getY() * m_q[330];
            m_deltas[260] = m_deltas[261] * (m_e * -2.0 * m_p / f1);
            m_deltas[263] = m_q[332] / m_sine_inc * (m_q[333] * m_sine_omega * s.getX() + s.getY() * m_cosine_omega);
            m_deltas[264] = m_q[332] * (s.getX() * m_q[333] * m_cosine_omega - s.getY() * m_sine_omega);
            m_deltas[262] = m_q[331] * (s.getX() * 4.0 * s.getX() - s.getY() * s.getY() - 1.0) - m_cosine_inc * m_deltas[263];
        }
    }

    // Altitudes, in km, of the tabulated densities in m_ardcr.
    private static double[] s_ardch = {0.0, 10.0, 20.0, 30.0, 40.0, 50.0, 60.0, 62.0, 64.0, 66.0, 68.0, 70.0, 72.0, 74.0, 76.0, 78.0, 80.0, 82.0, 84.0, 86.0, 88.0, 90.0};

    // Calculates the atmospheric density. Below 90 km the table is interpolated, above that the density model is used.
    private double rha_(double td, double tla, double cos_anomaly, double sin_anomaly, double dmdot, double pp, double sdp, double swp, double sr, @Nonnull LifetimeCalculationStatus[] status) {
        // pp over dmdot is the orbit radius in radii, so height comes out in centimeters. The next
        // step corrects it for the surface's flattening using ctc1, the sine of the satellite's
        // latitude.
        double rh = 0.0;
        double[] sval = new double[6];
        status[0] = LifetimeCalculationStatus.CALCULATION_COMPLETE;
        double height = pp * m_equatorial_radius / dmdot - m_equatorial_radius;

        double h3 = Math.cos(swp);
        double h4 = Math.sin(swp);
        double ctc1 = Math.sin(sdp) * (h3 * sin_anomaly + h4 * cos_anomaly);
        double alt = height + m_equatorial_radius * (1.0 - Math.sqrt(0.99327733 / ((ctc1 * ctc1 - 1.0) * 0.00672267 + 1.0)));

        // centimeters to kilometers
        alt = alt * 0.00001;

        // Below 90 km the density comes from the table, and at or below 0 km it is the first
        // entry.
        if (alt < 90.0) {
            if (alt > 0.0) {
                boolean found = false;
                // Scans down from entry 20 to the highest table altitude not above alt, then
                // interpolates log density linearly. At 65 km that gives the geometric mean of the
                // 64 and 66 km values, about 1.63e-7.
                for (int i = 20; i >= 0 && !found; --i) {
                    if (alt < s_ardch[i]) {
                        continue;
                    }
                    found = true;
                    rh = Math.exp(m_log_ardcr[i] + (alt - s_ardch[i]) * (m_log_ardcr[i + 1] - m_log_ardcr[i]) / (s_ardch[i + 1] - s_ardch[i]));
                }
            } else {
                rh = m_ardcr[0];
            }
        } else {
            double time = td + 2436203.5;
            julcal_(time, sval);
            int iy = (int) sval[0];
            int im = (int) sval[1];
            int id = (int) sval[2];
            sval[0] = iy;
            sval[1] = im;
            sval[2] = id;
            // Recovers the eccentric anomaly from the radius through r = a(1 - e cos E), clamped
            // just inside plus or minus one, then the time from periapsis in days by Kepler's
            // equation. A negative true anomaly puts that time before periapsis.
            double c1 = 1.0 - pp / dmdot / m_semimajor_axis;
            c1 = c1 / m_e;
            if (c1 > 1.0) {
                c1 = 0.99999999;
            }
            if (c1 < -1.0) {
                c1 = -0.99999999;
            }
            double ea = Math.acos(c1);
            c1 = (m_period * (ea - m_e * Math.sin(ea)) / 6.283185307179586);
            if (tla < 0.0) {
                c1 = -c1;
            }
            double dt3 = td + c1;
            int it3 = (int) dt3;
            double ct = dt3 - it3;
            // x is the node angle in axes turning with the whole and fractional day count; sx, sy
            // and sz are the satellite's unit direction in those axes.
            double x = sr - ((it3 - 2558) * 0.98561 + 100.43735) * 0.017453292519943295 - ct * 6.3003874;
            double x35 = tla + swp;
            double sx = Math.cos(x35) * Math.cos(x) - Math.sin(x35) * Math.cos(sdp) * Math.sin(x);
            double sy = Math.cos(x35) * Math.sin(x) + Math.sin(x35) * Math.cos(sdp) * Math.cos(x);
            double sz = Math.sin(x35) * Math.sin(sdp);
            // The Sun's declination comes from its longitude sa and the tilt, and its hour angle
            // from the fractional day, in the same turning axes.
            double sb = dt3 - 1097.0;
            double sa = 0.0172028 * sb - 1.4062711 + 0.033451 * Math.sin(0.01720197 * sb - 0.0496208);
            double sd = m_sine_earth_tilt * Math.sin(sa);
            sd = Math.asin(sd);
            AgTAsDensityState dstate = new AgTAsDensityState();

            dstate.pDayCountTDT = new JulianDate(dt3 + 2436203.5, TimeStandard.getCoordinatedUniversalTime());

            Cartesian position = new Cartesian(sx, sy, sz);
            // Scaled from radii to meters, as the radius in centimeters times 0.01, matching the
            // Sun position, which is also in meters.
            position = Cartesian.multiply((0.01 * pp * m_equatorial_radius / dmdot), position);

            dstate.pToSatInFixed = position;

            double sun_dist = 1.4950353128e11; // mean distance to the sun, in meters

            double sun_angle = -ct * 6.3003874 + Math.PI;
            Cartesian sun = Cartesian.multiply(sun_dist, new Cartesian(Math.cos(sd) * Math.cos(sun_angle), Math.cos(sd) * Math.sin(sun_angle), Math.sin(sd)));

            dstate.pToSunInFixed = sun;

            double basic_density = m_density.evaluate(dstate.pDayCountTDT, new Motion1<Cartesian>(new Cartesian[] { dstate.pToSatInFixed }), new Motion1<Cartesian>(new Cartesian[] { dstate.pToSunInFixed }));
            // Scaled by 0.001 to the units of the table values so both altitude ranges return
            // comparable densities.
            rh = 0.001 * basic_density;
        }
        return rh;
    }

    /**
     * Gauss-form rates of the elements for a perturbing acceleration given in da as radial,
     * transverse and normal parts. dc gets the rates of p, e, argument of periapsis, node and
     * inclination at indexes 0 to 4. od must already hold cosv, sinv and r for this sample. With
     * exact set, every rate is divided by 1 + tc.
     */
    private void planetaryEquations(double ea, @Nonnull OrbitData od, boolean exact, double[] da, double[] dc) {

        // accepts the orbital elements and the perturbing acceleration components and calculates the rate of change of the orbital elements

        double ap = od.pp;
        double be = od.e;
        double b = od.cosv;
        double tb = od.sinv;
        double fr = od.r;
        double tc1 = fr * fr;
        double ef = 1;
        double fas = da[0];
        double ftt = da[1];
        double fn = da[2];
        double tc = tc1 * (fas * b - ftt * (1.0 + fr / ap) * tb) / (od.mu * be);
        if (exact) {
            ef = 1 / (1.0 + tc);
        }
        double td = tc1 * ef / od.mu;
        dc[0] = 2.0 * fr * td * ftt;
        dc[1] = td * (fas * tb + ftt * fr * (2.0 * b + be * (1.0 + b * b)) / ap);
        // The node rate is computed before index 2 because the periapsis rate subtracts cos i
        // times it.
        dc[3] = fr * td * fn * Math.sin(ea + od.omega) / (ap * od.sine_inc);
        dc[2] = (-tc * ef - dc[3] * od.cosine_inc);
        dc[4] = (fr * td * fn * Math.cos(ea + od.omega) / ap);
    }

    /**
     * Fills cosv, sinv and r in avod[0] for the sample anomaly, which planetaryEquations then
     * reads, so they must be set first. Velocity has radial part sqrt(mu/p) e sin v and transverse
     * part sqrt(mu/p)(1 + e cos v); the rotating flag removes the atmosphere's motion from the
     * transverse part and adds a normal part. The acceleration is -0.5 be fuu |v| v; drag1_ passes
     * be 1 and the density, and applies area over mass afterward.
     */
    private void computeDrag(double ea, @Nonnull OrbitData[] avod, double be, double fuu, boolean exact, boolean rotating, double[] fff) // F(1,2,3), 0 based
    {
        double e = avod[0].e;
        avod[0].cosv = Math.cos(ea);
        double b = avod[0].cosv;
        avod[0].sinv = Math.sin(ea);
        double tb = avod[0].sinv;
        avod[0].r = avod[0].pp / (1.0 + e * b);
        double fr = avod[0].r;
        double as = avod[0].rootMuOverP * e * tb;
        double tt = avod[0].rootMuOverP * (1.0 + e * b);
        double ft = 0.0;
        if (rotating) {
            tt = tt - getEarthRotationRate() * fr * avod[0].cosine_inc;
            ft = getEarthRotationRate() * fr * Math.cos(avod[0].omega + ea) * avod[0].sine_inc;
        }

        double tc = -0.5 * be * fuu * Math.sqrt(as * as + tt * tt + ft * ft);
        double[] fs = new double[3];
        fs[0] = tc * as;
        fs[1] = tc * tt;
        fs[2] = tc * ft;

        // Drag equations for change in orbital elements
        planetaryEquations(ea, avod[0], exact, fs, fff);
    }

    // Gaussian quadrature abscissas (first nine) and weights (from index 10).
    private static double[] s_quadrature_coefficients = {0.5, 0.662126711, 0.337873288, 0.806685716, 0.193314283, 0.918015553, 0.0819844463, 0.984080119, 0.0159198802, 0.0, 0.165119677, 0.156173538, 0.156173538, 0.130305348, 0.130305348, 0.0903240803, 0.0903240803, 0.0406371941, 0.0406371941};

    // Integrates the drag perturbations over nep intervals of true anomaly.
    @Nonnull
    private LifetimeCalculationStatus drag1_(int irotat1, int ikoekf, int iajrec, int nep, double epoch) {
        // The drag block is cleared first because change_ sums it every step, even when drag is
        // skipped.
        m_deltas[170] = 0;
        m_deltas[171] = 0;
        m_deltas[172] = 0;
        m_deltas[173] = 0;
        m_deltas[174] = 0;

        if (Math.abs(m_drag_per_unit_mass) - 1.0e-8 <= 0.0) {
            m_q[151] = 0.0;
            m_q[152] = 0.0;
            m_q[150] = 0.0;
        } else {
            double[] fc = new double[5];
            boolean exact = (iajrec == 1);
            boolean rotating = (irotat1 == 1);
            // The orbit is split into nep intervals of width gc starting at true anomaly -π; nep
            // 36, for example, gives 10 degree intervals.
            double gc = 6.283185307179586 / nep;
            double gd = -Math.PI;
            double ge = gd + gc;
            double p = m_p;
            double e = m_e;
            double cosen = m_cosine_inc;
            double sinen = m_sine_inc;
            double widot = m_ascn;
            double wdot = m_omega;
            double eidot = m_oinc;
            // Per-interval shares of the radiation and zonal rates, added as the elements are
            // carried across the intervals so that each drag sample sees the slowly changing
            // orbit.
            double dchp = (m_deltas[140] + m_deltas[200]) / nep;
            double dche = (m_deltas[141] + m_deltas[201]) / nep;
            double dchw = (m_deltas[142] + m_deltas[202]) / nep;
            double dchwi = (m_deltas[143] + m_deltas[203]) / nep;
            double dchei = (m_deltas[144] + m_deltas[204]) / nep;

            OrbitData[] vod = new OrbitData[1];
            double a;
            vod[0] = new OrbitData();
            // Gravitational parameter in units of equatorial radii, so speeds and accelerations
            // match m_p.
            vod[0].mu = m_gravitational_parameter_in_centimeters / Math.pow(m_equatorial_radius, 3.0);
            double dragp2 = m_drag_per_unit_mass * 2.0 * m_equatorial_radius;

            if (e > 0.05) {
                // Skip the intervals around apoapsis that lie above the atmosphere.
                double tc = (p / (1.0 + 200000000.0 / m_equatorial_radius) - 1.0) / e;
                // tc is the cosine of the true anomaly where the radius reaches 2e8 cm (2000 km)
                // above the surface. The nitp intervals on each side of apoapsis lie beyond it and
                // are skipped. With nep 36 and acos(tc) of 2.0 rad, nitp is 6 and the 24 intervals
                // from -120 to 120 degrees remain.
                if (tc < 1.0 && tc > -1.0) {
                    int nitp = (int) ((Math.PI - Math.acos(tc)) / gc);
                    if (nitp > 0) {
                        gd = -Math.PI + nitp * gc;
                        ge = gd + gc;
                        nep = nep - 2 * nitp;
                        // The skipped leading intervals still advance the elements by their
                        // radiation and zonal share.
                        p = p + dchp * nitp;
                        e = e + dche * nitp;
                        wdot = wdot + dchw * nitp;
                        widot = widot + dchwi * nitp;
                        eidot = eidot + dchei * nitp;
                        if (e < 1.0e-8) {
                            e = 1.0e-8;
                        }
                        wdot = Trig.zeroToTwoPi(wdot);
                        widot = Trig.zeroToTwoPi(widot);
                        eidot = Trig.zeroToTwoPi(eidot);
                        cosen = Math.cos(eidot);
                        sinen = Math.sin(eidot);
                    }
                }
            }

            for (int gbloop = 1; gbloop <= nep; gbloop++) {
                double aa1 = 0.0;
                double aa2 = 0.0;
                double aa3 = 0.0;
                double aa4 = 0.0;
                double aa5 = 0.0;

                // Each interval refreshes vod[0] with the elements carried forward so far.
                vod[0].rootMuOverP = Math.sqrt(vod[0].mu / p);
                vod[0].pp = p;
                vod[0].e = e;
                vod[0].inc = eidot;
                vod[0].cosine_inc = cosen;
                vod[0].sine_inc = sinen;
                vod[0].omega = wdot;
                vod[0].raan = widot;

                // Sum the weighted contributions at the quadrature points
                for (int glp = 0; glp < 9; glp++) {
                    // Maps the nine nodes in [0, 1] onto the interval. Their weights at indexes 10
                    // to 18 sum to about 1, so the weighted sum times gc integrates over the
                    // interval width.
                    a = gd + gc * s_quadrature_coefficients[glp];
                    double cosen2 = Math.cos(a);
                    double sinen2 = Math.sin(a);
                    double dtt = 1.0 + e * cosen2;
                    double gb = (1.0 - e * e);
                    double ft = dtt;
                    double vtot = p;
                    // With ikoekf 1, the radius comes from a Kozai-Izsak conversion to a Cartesian
                    // position in meters, scaled to radii and multiplied by 1 + e cos v for rha_,
                    // which divides that factor back out. Otherwise p is passed, giving the conic
                    // radius.
                    if (ikoekf == 1) {
                        double ar = p * m_equatorial_radius / (100.0 * gb);
                        ModifiedKeplerianElements elements = new ModifiedKeplerianElements(ar * (1.0 - e), 1.0 / ar, eidot, wdot, widot, a, m_gravitational_parameter);
                        KozaiIzsakMeanElements kozai = new KozaiIzsakMeanElements(elements, false, getJ2(),
                            getReferenceSurface().getSemimajorAxisLength());

                        double vall = kozai.toCartesian().getValue().getMagnitude();

                        vtot = vall * ft / (m_equatorial_radius / 100.0);
                    }
                    LifetimeCalculationStatus[] status_array = new LifetimeCalculationStatus[1];
                    double density = rha_(epoch, a, cosen2, sinen2, ft, vtot, eidot, wdot, widot, status_array);
                    LifetimeCalculationStatus status = status_array[0];

                    // Densities below 1e-25 add nothing, so the sample is skipped before its
                    // status is looked at. Any status other than complete ends the pass with that
                    // status.
                    if (density < 1.0e-25) {
                        continue;
                    } else if (status != AgCNoError) {
                        return status;
                    }

                    computeDrag(a, vod, 1.0, density, exact, rotating, fc);
                    aa1 = aa1 + fc[0] * s_quadrature_coefficients[glp + 10];
                    aa2 = aa2 + fc[1] * s_quadrature_coefficients[glp + 10];
                    aa3 = aa3 + fc[2] * s_quadrature_coefficients[glp + 10];
                    aa4 = aa4 + fc[3] * s_quadrature_coefficients[glp + 10];
                    aa5 = aa5 + fc[4] * s_quadrature_coefficients[glp + 10];
                }
                if (e == 0.0) {
                    aa2 = 0.0;
                }
                // Rate for the interval: the weighted sum times twice the radius times drag per
                // unit mass times the interval width.
                double dp = aa1 * dragp2 * gc;
                double de = aa2 * dragp2 * gc;
                double dw = aa3 * dragp2 * gc;
                double dwi = aa4 * dragp2 * gc;
                double dei = aa5 * dragp2 * gc;

                // These clamps keep p at least 1 radius and e non-negative after this interval's
                // drag and secular changes.
                if ((p + dp + dchp) <= 1.0) {
                    dp = 1.0 - p - dchp;
                }
                if (e + de + dche < 0.0) {
                    de = -e - dche;
                }
                // Discard angle changes that are unreasonably large
                if (Math.abs(dw) > 31.41592653589793) {
                    dw = 0;
                }
                if (Math.abs(dwi) > 31.41592653589793) {
                    dwi = 0;
                }
                if (Math.abs(dei) > 31.41592653589793) {
                    dei = 0;
                }

                m_deltas[170] += dp;
                m_deltas[171] += de;
                m_deltas[172] += dw;
                m_deltas[173] += dwi;
                m_deltas[174] += dei;
                p = p + dp + dchp;
                e = e + de + dche;
                wdot = wdot + dw + dchw;
                widot = widot + dwi + dchwi;
                eidot = eidot + dei + dchei;
                if (e < 1.0e-8) {
                    e = 1.0e-8;
                }
                wdot = dmod(Math.abs(wdot), 6.283185307179586) * MathHelper.sign(wdot);
                widot = dmod(Math.abs(widot), 6.283185307179586) * MathHelper.sign(widot);
                eidot = dmod(Math.abs(eidot), 6.283185307179586) * MathHelper.sign(eidot);
                // dmod keeps these angles between minus two pi and two pi

                if ((p - 1.0 - e) / (e + 1.0) - m_height_ratio > 0.0) {
                    gd = ge;
                    ge += gc;
                } else {
                    return LifetimeCalculationStatus.CALCULATION_COMPLETE;
                }
            }
        }
        return LifetimeCalculationStatus.CALCULATION_COMPLETE;
    }

    private double change_(@Nonnull int[] nrev, @Nonnull double[] ea) // nrev = {revolutions per step}, ea = {epoch}
    {
        // Applies the accumulated element rates over the step, shrinking the number of
        // revolutions in the step until the semimajor axis change is within tolerance
        // and perigee stays above the decay altitude.
        double d = 0.0004; // maximum allowed change in semimajor axis per revolution

        // j3 holds the revolutions applied in the current try and umd the epoch at the start of
        // the step, so every retry recomputes from the same start.
        double j3 = nrev[0];
        double umd = ea[0];

        double[] tdelta = new double[5];
        // Sums the five force blocks for each element: i + 30 ii - 10 for ii 5 to 9 gives 140+i,
        // 170+i, 200+i, 230+i and 260+i.
        for (int i = 0; i < 5; i++) {
            tdelta[i] = 0.0;
            for (int ii = 5; ii <= 9; ii++) {
                tdelta[i] = tdelta[i] + m_deltas[i + (ii) * 30 - 10];
            }
        }

        m_dp = tdelta[0];
        m_de = tdelta[1];
        m_dw = tdelta[2];
        m_dW = tdelta[3];
        m_di = tdelta[4];

        // Perigee height in radii before the step. If it is already at or below the decay height,
        // nothing is applied and it is returned unchanged.
        double dd = m_p / (m_e + 1.0) - 1.0;

        if (dd >= m_height_ratio) {
            m_p = m_p + j3 * m_dp;
            m_e = m_e + j3 * m_de;

            double cdu = 1.0 - m_e * m_e;
            // reduce is set when the semimajor axis moves more than 0.0004 radii per revolution
            // over the step; with 10 revolutions, for example, a change above 0.004 forces a
            // shorter step.
            boolean reduce = !(Math.abs(m_p / cdu - m_semimajor_axis) - d * j3 <= 0.0);
            double pe;
            double omega = m_omega, ascn = m_ascn, oinc = m_oinc;
            do {
                // Each retry removes the last count's changes to p and e and reapplies them with
                // one revolution fewer; the count does not go below 1.
                if (reduce) {
                    nrev[0]--;
                    if (nrev[0] - 1 >= 0) {
                        m_p = m_p - j3 * m_dp;
                        m_e = m_e - j3 * m_de;
                        j3 = nrev[0];
                        m_p = m_p + j3 * m_dp;
                        m_e = m_e + j3 * m_de;
                    } else {
                        nrev[0] = 1;
                    }
                }
                reduce = true;
                // Angles restart from their start-of-step values on every try and are then wrapped
                // into [0, 2π).
                m_omega = omega + j3 * m_dw;
                m_ascn = ascn + j3 * m_dW;
                m_oinc = oinc + j3 * m_di;
                if (m_e < 1.0e-08) {
                    m_e = 1.0e-08;
                }
                if (m_omega < 0.0) {
                    m_omega = 6.283185307179586 + dmod(m_omega, 6.283185307179586);
                }
                m_omega = dmod(m_omega, 6.283185307179586);
                if (m_oinc < 0.0) {
                    m_oinc = 6.283185307179586 + dmod(m_oinc, 6.283185307179586);
                }
                m_oinc = dmod(m_oinc, 6.283185307179586);
                if (m_ascn < 0.0) {
                    m_ascn = 6.283185307179586 + dmod(m_ascn, 6.283185307179586);
                }
                m_ascn = dmod(m_ascn, 6.283185307179586);

                m_sun_true_longitude = tlong_(ea[0]);

                double du = 1.0 - m_e * m_e;

                pe = m_p / du;
                // The step's period uses the mean of the old and new semimajor axes, and the epoch
                // advances by j3 periods from the start of the step.
                double de = (pe + m_semimajor_axis) / 2.0;
                if (de < 0.0) {
                    de = 0.0;
                }
                m_period = m_time_constant * de * Math.sqrt(de);
                ea[0] = umd + j3 * m_period;
                dd = pe * (1.0 - m_e) - 1.0;
            } while (dd <= m_height_ratio && j3 != 1.0 || Math.abs(pe - m_semimajor_axis) > d * j3 && j3 != 1.0);
            // Only the accepted semimajor axis is kept as the reference for the next step's
            // tolerance.
            m_semimajor_axis = pe;
        }
        return dd;
    }

    /**
     * Returns whether the run may go on under the chosen limit type and reports progress as a
     * percentage; a pending cancellation returns false without reporting. For example, 30 of 120
     * days reports 25. LIMIT_ALL reports the larger of the revolution and day percentages, and the
     * orbit-count case reports nothing until one revolution has passed.
     */
    private static boolean lAgAsLtLimitNotReached(@Nonnull LifetimeCalculationLimitType limitType, int revolutions, double days, int maxRevolutions, double maxDays, ITrackCalculationProgress progress, String progress_msg) {
        boolean isLimitNotReached;

        switch (limitType) {
            case LIMIT_DURATION:
                isLimitNotReached = (days < maxDays);

                if (progress != null) {
                    if (progress.getCancellationPending()) {
                        isLimitNotReached = false;
                        break;
                    }

                    progress.reportProgress(Math.min(100, (int) (100 * days / (maxDays))), progress_msg);
                }

                break;

            case LIMIT_ALL:
                isLimitNotReached = (revolutions < maxRevolutions && days < maxDays);
                double percentRevolutions = 100.0 * (double) revolutions / (double) maxRevolutions;
                double percentDays = (Math.min(100, 100 * days / maxDays));

                if (progress != null) {
                    if (progress.getCancellationPending()) {
                        isLimitNotReached = false;
                        break;
                    }

                    progress.reportProgress((int) (percentRevolutions > percentDays ? percentRevolutions : percentDays), progress_msg);
                }

                break;

            case LIMIT_ORBIT_COUNT:
            default:
                isLimitNotReached = (revolutions < maxRevolutions);

                if (progress != null) {
                    if (progress.getCancellationPending()) {
                        isLimitNotReached = false;
                        break;
                    }

                    if (revolutions > 0) {
                        progress.reportProgress(((int) ((100.0 * (double) (revolutions) / (double) (maxRevolutions)))), progress_msg);
                    }
                }

                break;
        }

        return isLimitNotReached;
    }

    /**
     * Computes the lifetime of the orbit and returns the results in an {@link OrbitLifetimeResults} instance.
     *
     * @param progress The object that receives progress notifications during compute.
     * @return An {@link OrbitLifetimeResults} containing lifetime results.
     */
    public final OrbitLifetimeResults computeLifetime(ITrackCalculationProgress progress) {
        // Gathers the settings, turns the initial mean elements into semilatus rectum,
        // eccentricity and angles, and passes everything to compute_lifetime, using single-element
        // arrays as out parameters. Initial conditions must be set. The run changes this
        // instance's element fields and the shared static coefficients.
        int j1 = 0;
        java.util.List<LifetimeElements> lifetime_elements;
        JulianDate lifetime = null;

        double decay_altitude = getDecayAltitude();

        JulianDate time_at_periapsis = getInitialPeriapsisTime();

        // iajrec 0 leaves the exact correction in planetaryEquations off, and ikoekf 1 makes
        // drag1_ take radii from Kozai-Izsak positions.
        int iajrec = 0;
        int ikoekf = 1;

        double satellite_drag_area = getDragCrossSectionalArea();

        double satellite_drag_coefficient = getDragCoefficient();

        double satellite_mass = getSatelliteMass();

        double satellite_reflective_area = getReflectiveCrossSectionalArea();

        double reflectivity_coefficient = getReflectivityCoefficient();

        int norev = getNumberOfGaussianQuadratures();
        int nrev = this.getOrbitsPerCalculation();
        Duration durationLimit = getDurationLimit();
        int nrevlm = this.getOrbitCountLimit();
        LifetimeCalculationLimitType limitType = this.getOrbitLimitType();

        // The periapsis time is split into calendar fields, which input_ joins back into the
        // starting day count.
        GregorianDate date = this.getInitialPeriapsisTime().toGregorianDate();
        double second = date.getSecond();
        int min = date.getMinute();
        int hr = date.getHour();
        int day = date.getDay();
        int month = date.getMonth();
        int year = date.getYear();

        KozaiIzsakMeanElements kozai_mean = this.getInitialConditions();

        double si = kozai_mean.getInclination();
        double raanStart = kozai_mean.getRightAscensionOfAscendingNode();
        // Argument of latitude minus true anomaly gives the argument of periapsis, and p is a(1 -
        // e²) in meters.
        double wp = kozai_mean.getArgumentOfLatitude() - kozai_mean.computeTrueAnomaly();
        double e = kozai_mean.computeEccentricity();
        double p = kozai_mean.computeSemimajorAxis() * (1.0 - e * e);

        // Move the inclination slightly away from exactly polar or equatorial values
        if (Math.abs(1.5707963267948966 - si) <= 1.7454e-06) {
            // Within 1.7454e-6 rad of π/2, the inclination is pushed further away on its own side;
            // at or below 1.7454e-6 it is raised, so the sine and cotangent factors in the rate
            // formulas do not see zero.
            if (si > 1.5707963267948966) {
                si += 1.7454e-06;
            } else {
                si -= 1.7454e-06;
            }
        } else {
            if (si <= 1.7454e-06) {
                si += 1.7454e-06;
            }
        }

        int[] nrev_ref = {0}; //out param from compute_lifetime
        JulianDate[] lifetime_ref = {null}; //out param from compute_lifetime
        List[] lifetime_elements_ref = {null}; //out param from compute_lifetime

        // Argument order matters: sc, sarea, sm, ss and sba carry reflectivity, reflective area,
        // mass, drag coefficient and drag area, which input_ receives as sc1, sarea, sm, sba and
        // bya.
        LifetimeCalculationStatus status = this.compute_lifetime(nrev_ref, lifetime_ref, lifetime_elements_ref, p, e, wp, raanStart, si, year, month, day, hr, min, second, limitType, nrevlm, durationLimit, nrev, norev, getUseSecondOrderOblatenessCorrection() ? 1 : 0, reflectivity_coefficient, satellite_reflective_area, satellite_mass, satellite_drag_coefficient, satellite_drag_area, getUseRotatingAtmosphere() ? 1 : 0, ikoekf, iajrec, time_at_periapsis, decay_altitude, progress);
        lifetime_elements = lifetime_elements_ref[0]; //out param, List<LifetimeElements>
        lifetime = lifetime_ref[0]; //out param, JulianDate
        j1 = nrev_ref[0]; //out param, int

        // The revolution count and decay date come from compute_lifetime; the reference epoch and
        // frame are copied from the settings.
        OrbitLifetimeResults ret = new OrbitLifetimeResults();
        ret.setStatus(status);
        ret.setRevolutionCount(j1);

        ret.setReferenceEpoch(getInitialEpoch());
        ret.setPropagationFrame(getPropagationFrame());
        ret.setDateOfDecay(lifetime);
        ret.setElements(lifetime_elements);
        return ret;
    }

    /**
     * Runs the revolution loop, one pass per revolution. The force models are evaluated and the
     * elements advanced only on passes where a full step has elapsed since the last one, so n
     * counts revolutions while the work happens every nrev passes.
     */
    @Nonnull
    private LifetimeCalculationStatus compute_lifetime(
        @Nonnull int[] nrev_out, //out param
        @Nonnull JulianDate[] lifetime, //out param
        @Nonnull List<LifetimeElements>[] lifetime_elements, //out param
        double sd,
        double sdp,
        double swp,
        double sr,
        double si,
        int syear,
        int smonth,
        int sday,
        int ihour,
        int ii,
        double fj,
        @Nonnull LifetimeCalculationLimitType limitType,
        int nrevlm,
        @Nonnull Duration durationLimit,
        int nrev,
        int norev,
        int ical,
        double sc,
        double sarea,
        double sm,
        double ss,
        double sba,
        int irotat1,
        int ikoekf,
        int iajrec,
        @Nonnull JulianDate jul_0,
        double ba,
        ITrackCalculationProgress progress) {
        LifetimeCalculationStatus status = LifetimeCalculationStatus.CALCULATION_COMPLETE;
        lifetime_elements[0] = new ArrayList<LifetimeElements>();

        String progress_msg = "Lifetime Processing";
        int progress_count = 0;
        LifetimeCalculationStatus drag_status = LifetimeCalculationStatus.CALCULATION_COMPLETE;

        double days = 0.0;
        int n = 0;

        // setup_ must come before input_, which reads the radius and time constant that setup_
        // sets.
        setup_();

        double[] jj = {0.0};
        double cd = input_(sd, sdp, swp, sr, si, syear, smonth, sday, ihour, ii, fj, sc, sarea, sm, ss, sba, ba, jj);
        double jo = jj[0];
        // pev is the perigee height in radii tested by the loop. Starting from input_'s value
        // means an orbit already at or below the decay height never enters the loop.
        double pev = cd;
        int lastShadowReport = 0;
        boolean firstTime = true;
        double de = -1.0;

        // Save the initial input conditions
        double initial_p = m_p;
        double initial_e = m_e;
        double initial_inc = m_oinc;
        double initial_omega = m_omega;
        double initial_ascn = m_ascn;

        for (; lAgAsLtLimitNotReached(limitType, n, days, nrevlm, durationLimit.getTotalDays(), progress, progress_msg) && pev > m_height_ratio && drag_status == AgCNoError; n++) {
            progress_count++;
            if ((n - lastShadowReport) % nrev == 0) {
                lastShadowReport = n;
                double[] x = {0.0};
                double[] y = {0.0};
                Cartesian[] s = {null};
                // The order shadow_, radpr_, earth_, moon_, sun_, drag1_, change_ is required.
                // shadow_ fills the trig fields and the Sun vector, moon_ fills m_q[324] for sun_,
                // and drag1_ reads the radiation and zonal rates.
                shadow_(n, x, y, s);
                Cartesian sun = s[0];
                radpr_(jo, x[0], y[0], sun);
                double[] epoch = {jo};
                earth_(n, nrev, ical, epoch);
                // earth_ shifted the epoch by nrev revolutions' second-order correction.
                double shift = (epoch[0] - jo) / nrev;
                jo = epoch[0];
                moon_(jo);
                sun_(sun);
                drag_status = drag1_(irotat1, ikoekf, iajrec, norev, jo);
                if (drag_status == AgCNoError) {
                    int[] ref_nrev = {nrev};
                    double[] ref_epoch = {jo};
                    // change_ may shorten the step; it returns the new perigee height and passes
                    // back the accepted revolution count and epoch through the arrays.
                    double change = change_(ref_nrev, ref_epoch);
                    // A step that change_ shortened gets the shift and the count of its own
                    // revolutions only.
                    jo = ref_epoch[0] - shift * (nrev - ref_nrev[0]);
                    // After the first step, the counter is wound back to the revolutions actually
                    // taken, and nrev keeps the shorter length for the rest of the run.
                    if (!firstTime) {
                        n -= nrev - ref_nrev[0];
                        lastShadowReport = n;
                    }
                    nrev = ref_nrev[0];
                    pev = change;
                    if (firstTime) {
                        // Reference for the elapsed days; the first step restarts from the initial elements.
                        de = jo + 6203.5;
                        firstTime = false;
                        m_p = initial_p;
                        m_e = initial_e;
                        m_oinc = initial_inc;
                        m_omega = initial_omega;
                        m_ascn = initial_ascn;
                    }

                    // Semimajor axis in meters from p in radii: p R / 100 / (1 - e²), since R is
                    // in centimeters.
                    double semimajor_axis = m_p * m_equatorial_radius / 100.0 / (1.0 - m_e * m_e);
                    // The rates are per revolution; the records give them per second, and the
                    // semimajor-axis rate follows from those of p and e.
                    double seconds = m_period * 86400.0;
                    // From a = p/(1 - e²), da = dp/(1 - e²) + 2 p e de/(1 - e²)², written here
                    // with one factor of 1/(1 - e²) taken out.
                    double delta_a = (m_dp + 2.0 * m_p * m_e * m_de / (1.0 - m_e * m_e)) / (1.0 - m_e * m_e) * m_equatorial_radius / 100.0;
                    // Days elapsed since the first record, so the first record's time is jul_0
                    // itself.
                    days = jo + 6203.5 - de;
                    LifetimeElements elements = new LifetimeElements(jul_0.addDays(days), n,
                        semimajor_axis,
                        delta_a / seconds,
                        m_e, m_de / seconds,
                        m_oinc, m_di / seconds,
                        m_omega, m_dw / seconds,
                        m_ascn, m_dW / seconds,
                        seconds, m_gravitational_parameter);
                    lifetime_elements[0].add(elements);

                    // The message is refreshed once 10 or more revolutions have passed, or at once on
                    // cancellation. Perigee height converts from radii to kilometers with 1e-5.
                    if (progress != null && (progress_count >= pctCompleteFrequency || progress.getCancellationPending())) {
                        double alt = pev * m_equatorial_radius * 1e-05;
                        if (days > 400.0) {
                            progress_msg = StringHelper.format("Yrs = {0}, Revs = {1}, Perigee Alt =  {2} km", new Object[] { days / 365.25, elements.getOrbitCount(), alt });
                        } else {
                            progress_msg = StringHelper.format("Days = {0}, Revs = {1}, Perigee Alt =  {2} km", new Object[] { days, elements.getOrbitCount(), alt });
                        }

                        if (status == LifetimeCalculationStatus.CANCELLED || progress.getCancellationPending()) {
                            progress.reportProgress(100, "Lifetime Calculation Cancelled");
                            status = LifetimeCalculationStatus.CANCELLED;
                        }

                        progress_count = 0;
                    }
                }
            }
        }
        // Decay counts only when perigee fell to the decay height without a pending cancellation
        // or a drag error.
        if (pev <= m_height_ratio && (progress == null || !progress.getCancellationPending()) && drag_status == AgCNoError) {
            // With at least one recorded step, the last record is dropped when more than two
            // exist, and the decay date and revolution count come from the new last record.
            // Otherwise decay came before any step, giving EARLY_DECAY at the initial epoch; an
            // initial perigee below the decay height lands here.
            if (!(de < 0.0) && n != 0) {
                if (lifetime_elements[0].size() > 2) {
                    lifetime_elements[0].remove(lifetime_elements[0].size() - 1);
                }

                LifetimeElements lifetimeEntry = lifetime_elements[0].get(lifetime_elements[0].size() - 1);
                lifetime[0] = lifetimeEntry.getTimeOfPeriapsis();
                nrev_out[0] = lifetimeEntry.getOrbitCount();
                return LifetimeCalculationStatus.CALCULATION_COMPLETE;
            } else {
                lifetime[0] = getInitialEpoch();
                nrev_out[0] = 0;
                return LifetimeCalculationStatus.EARLY_DECAY;
            }
        } else {
            // Without decay, the status is chosen by priority: cancellation first, then a drag
            // error, then the limit type. For LIMIT_ALL, the revolution count decides between the
            // two no-decay statuses.
            lifetime[0] = getInitialEpoch();
            nrev_out[0] = n;
            if (progress != null && progress.getCancellationPending()) {
                return LifetimeCalculationStatus.CANCELLED;
            } else if (drag_status != AgCNoError) {
                return drag_status;
            } else if (limitType == LifetimeCalculationLimitType.LIMIT_ORBIT_COUNT) {
                return LifetimeCalculationStatus.NO_DECAY_ORBIT;
            } else if (limitType == LifetimeCalculationLimitType.LIMIT_DURATION) {
                return LifetimeCalculationStatus.NO_DECAY_DURATION;
            } else if (n >= nrevlm) {
                return LifetimeCalculationStatus.NO_DECAY_ORBIT;
            } else {
                return LifetimeCalculationStatus.NO_DECAY_DURATION;
            }
        }
    }

    /**
     * Mutable bundle of one quadrature sample's elements passed from drag1_ through computeDrag to
     * planetaryEquations. drag1_ sets the element fields once per interval, and computeDrag sets
     * cosv, sinv and r once per sample.
     */
    private static final class OrbitData implements ValueType, ICloneable {
        /**
         * Gravitational parameter in radii units, set once per drag1_ call.
         */
        public double mu;
        /**
         * sqrt(mu / p), refreshed per interval for the velocity components.
         */
        public double rootMuOverP;
        public double pp;
        public double e;
        public double inc;
        public double cosine_inc;
        public double sine_inc;
        public double omega;
        public double raan;
        /**
         * Filled by computeDrag for the current sample before planetaryEquations reads them.
         */
        public double cosv;
        public double sinv;
        public double r;

        public OrbitData() {}

        /** Creates a copy of this instance. */
        @Override
        @Nonnull
        public final OrbitData clone() {
            // Object.clone copies every field, and since all fields are primitives the copy shares
            // nothing with the original.
            try {
                return (OrbitData) super.clone();

            } catch (CloneNotSupportedException e) {
                throw new AssertionError();
            }
        }

        /** Tests this instance for equality with another. */
        @Override
        public boolean equals(Object obj) {
            // Compares with Double.compare, so NaN fields equal each other and 0.0 differs from
            // -0.0, which keeps equals consistent with hashCode.
            if (obj == this) {
                return true;
            }

            if (!(obj instanceof OrbitData)) {
                return false;
            }

            OrbitData that = (OrbitData) obj;
            return Double.compare(mu, that.mu) == 0 && Double.compare(rootMuOverP, that.rootMuOverP) == 0
                    && Double.compare(pp, that.pp) == 0 && Double.compare(e, that.e) == 0
                    && Double.compare(inc, that.inc) == 0 && Double.compare(cosine_inc, that.cosine_inc) == 0
                    && Double.compare(sine_inc, that.sine_inc) == 0 && Double.compare(omega, that.omega) == 0
                    && Double.compare(raan, that.raan) == 0 && Double.compare(cosv, that.cosv) == 0
                    && Double.compare(sinv, that.sinv) == 0 && Double.compare(r, that.r) == 0;
        }

        /** Gets the hash code for this instance. */
        @Override
        public int hashCode() {
            // Combines every field's Double.hashCode with the usual multiplier 31, over the same
            // fields that equals compares.
            int hashCode = 17;

            hashCode = 31 * hashCode + Double.hashCode(mu);
            hashCode = 31 * hashCode + Double.hashCode(rootMuOverP);
            hashCode = 31 * hashCode + Double.hashCode(pp);
            hashCode = 31 * hashCode + Double.hashCode(e);
            hashCode = 31 * hashCode + Double.hashCode(inc);
            hashCode = 31 * hashCode + Double.hashCode(cosine_inc);
            hashCode = 31 * hashCode + Double.hashCode(sine_inc);
            hashCode = 31 * hashCode + Double.hashCode(omega);
            hashCode = 31 * hashCode + Double.hashCode(raan);
            hashCode = 31 * hashCode + Double.hashCode(cosv);
            hashCode = 31 * hashCode + Double.hashCode(sinv);
            hashCode = 31 * hashCode + Double.hashCode(r);

            return hashCode;
        }
    }
}
