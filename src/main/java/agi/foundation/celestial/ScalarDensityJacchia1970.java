/*
 * Computes atmospheric density at a target point with a Jacchia 1970 style model, both as a scalar
 * and as partial derivatives with respect to position. getEvaluator and
 * getPartialDerivativesEvaluator first validate the target point, solar data, central body and sun
 * vector. They then obtain a DensityAndCovarianceEvaluator through the evaluator group, which
 * observes the target in the central body's principal frame and the sun vector in that frame's
 * axes. That evaluator turns position and time-lagged solar and geomagnetic indices into an
 * exospheric temperature, integrates with Gauss quadrature from 90 km upward, and returns density
 * plus, when its partials flag is set, a forward-difference gradient. DensityEvaluator passes on
 * only the density, while PartialsEvaluator sets the flag and chains the gradient with the
 * position partials.
 */
package agi.foundation.celestial;

import agi.foundation.Bounds;
import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.Trig;
import agi.foundation.celestial.internals.DoubleAndPartialDerivativeEvaluator;
import agi.foundation.celestial.internals.DoubleAndPartials;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.DenseMatrix;
import agi.foundation.coordinates.Matrix;
import agi.foundation.coordinates.UnitCartesian;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.PointInReferenceFrame;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.geometry.Vector;
import agi.foundation.geometry.VectorEvaluator;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.advanced.IPartialDifferentiable;
import agi.foundation.numericalmethods.advanced.PartialDerivativesEvaluator;
import agi.foundation.time.GregorianDate;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Implementation of The Jacchia 70 Model of Atmospheric Density.
 */
public class ScalarDensityJacchia1970 extends ScalarAtmosphericDensity implements IPartialDifferentiable {
    /**
     * Initializes a new instance.
     */
    public ScalarDensityJacchia1970() {
        // The cast picks the two-argument constructor, so a default instance has no target point
        // or solar data and uses approximate altitude; both must be set before getEvaluator, which
        // rejects nulls.
        this((Point)null, null);
    }

    public ScalarDensityJacchia1970(Point targetPoint, SolarGeophysicalData solarData) {
        super(targetPoint, solarData);
        // Only this constructor forces approximate altitude; the five-argument constructor takes
        // the choice from its caller.
        m_useApproximateAltitude = true;
    }

    public ScalarDensityJacchia1970(Point targetPoint, SolarGeophysicalData solarData, CentralBody centralBody, Vector vectorToSun,
            boolean useApproximateAltitude) {
        super(targetPoint, solarData, centralBody, vectorToSun);
        m_useApproximateAltitude = useApproximateAltitude;
    }

    /**
     * Clones an existing instance.
     */
    protected ScalarDensityJacchia1970(@Nonnull ScalarDensityJacchia1970 other, @Nonnull CopyContext context) {
        super(other, context);
        // Copies both fields that checkForSameDefinition and the hash code compare, so a clone has
        // the same definition.
        m_upperHeightLimit = other.m_upperHeightLimit;
        m_useApproximateAltitude = other.m_useApproximateAltitude;
    }

    @Override
    public Object clone(CopyContext context) {
        return new ScalarDensityJacchia1970(this, context);
    }

    @Override
    protected final boolean checkForSameDefinition(ScalarAtmosphericDensity other) {
        // A density of any other type, or null, fails the cast and makes the definitions differ.
        ScalarDensityJacchia1970 jacchiaOther = (other instanceof ScalarDensityJacchia1970 ? (ScalarDensityJacchia1970)other : null);
        // The final call resolves to the overload taking ScalarDensityJacchia1970, which a
        // subclass can override to compare its own fields.
        return jacchiaOther != null
            && areSameDefinition(m_upperHeightLimit, jacchiaOther.m_upperHeightLimit)
            && areSameDefinition(m_useApproximateAltitude, jacchiaOther.m_useApproximateAltitude)
            && checkForSameDefinition(jacchiaOther);
    }

    protected boolean checkForSameDefinition(ScalarDensityJacchia1970 other) {
        // Requires the exact class, so a subclass that does not override this never matches.
        return other != null && other.getClass() == ScalarDensityJacchia1970.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        // Combines a fixed seed with the base hash and the same two fields checked in
        // checkForSameDefinition, so equal definitions get equal hash codes.
        return HashCode.combine(368860752,
            super.computeCurrentDefinitionHashCode(),
            getDefinitionHashCode(m_upperHeightLimit),
            getDefinitionHashCode(m_useApproximateAltitude));
    }

    /**
     * Gets the lower-limit of the region over which this model is applicable.
     *
     * @return Always 90,000.0 meters.
     */
    @Override
    public double getLowerHeightLimit() {
        // The density evaluator uses this as the lower bound of its limits; any altitude below it
        // is evaluated as if at 90 km.
        return 90000.0;
    }

    /**
     * Gets the upper-limit of the region over which this model is applicable.
     *
     * @return The upper height limit, in meters.
     */
    @Override
    public double getUpperHeightLimit() {
        // Read once when the density evaluator is built; above this altitude that evaluator
        // returns zero density.
        return m_upperHeightLimit;
    }

    /**
     * Sets the upper-limit of the region over which this model is applicable.
     *
     * @param value The value to set, in meters
     */
    @Override
    public void setUpperHeightLimit(double value) {
        // Rejected once the object is frozen; evaluators already created keep the limits they
        // copied.
        throwIfFrozen();

        m_upperHeightLimit = value;
    }

    public final double getSolarRadioFluxLagSeconds() {
        // The daily solar flux is looked up this many seconds, one day, before the evaluation
        // time.
        return 86400.0;
    }

    public final double getAverageSolarRadioFluxLagSeconds() {
        // The average solar flux is looked up one day before the evaluation time as well.
        return 86400.0;
    }

    public final double getGeomagneticFluxLagSeconds() {
        // Kp is looked up 24120 seconds, 6.7 hours, before the evaluation time.
        return 24120.0;
    }

    /**
     * Gets a value indicating whether the altitude of the target point is computed approximately (true),
     *        or rather from the point's geodetic coordinates (false).  Using
     *        "true" for the value of this property is faster, but gives approximate results.
     *
     */
    public final boolean getUseApproximateAltitude() {
        return m_useApproximateAltitude;
    }

    /**
     * Sets a value indicating whether the altitude of the target point is computed approximately (true),
     *        or rather from the point's geodetic coordinates (false).  Using
     *        "true" for the value of this property is faster, but gives approximate results.
     *
     * @param value The value to set.
     */
    public final void setUseApproximateAltitude(boolean value) {
        throwIfFrozen();

        // Only evaluators created after this call see the new value, because it is copied into
        // each density evaluator.
        m_useApproximateAltitude = value;
    }

    /**
     * {@inheritDoc}
     *
     * @return Always 1
     */
    public final int getDimension() {
        // The density is a single scalar, so its partials form one row.
        return 1;
    }

    /**
     * Returns the evaluator that computes the quantity at different times.
     *
     * @param evaluatorGroup Defines the context used to create and reuse evaluators.
     * @return The evaluator.
     */
    @Override
    public ScalarEvaluator getEvaluator(EvaluatorGroup evaluatorGroup) {
        if (evaluatorGroup == null) {
            // Checked before the properties so a missing group is reported first.
            throw new ArgumentNullException("group");
        }

        // Each property used while building the density evaluator is validated here, so a missing
        // one is reported now rather than as a failure deep inside evaluator creation.
        PropertyInvalidException.validateNonNull(getTargetPoint(), "TargetPoint");
        PropertyInvalidException.validateNonNull(getSolarGeophysicalData(), "SolarGeophysicalData");
        PropertyInvalidException.validateNonNull(getCentralBody(), "CentralBody");
        PropertyInvalidException.validateNonNull(getVectorToSun(), "VectorToSun");
        // The group runs this callback to build the evaluator; createEvaluator then obtains the
        // density evaluator through the same group.
        return evaluatorGroup.createEvaluator(new EvaluatorGroup.Callback0<ScalarEvaluator>(
                this,
                "createEvaluator",
                new Class<?>[]{EvaluatorGroup.class}) {
            @Override
            public ScalarEvaluator invoke(EvaluatorGroup group) {
                return ScalarDensityJacchia1970.this.createEvaluator(group);
            }
        });
    }

    @Nonnull
    private final ScalarEvaluator createEvaluator(@Nonnull EvaluatorGroup group) {
        // The density evaluator does the work; DensityEvaluator forwards calls to it and drops the
        // partials from each result.
        DensityAndCovarianceEvaluator covarianceEvaluator = getDensityAndCovarianceEvaluator(group);
        return new DensityEvaluator(group, covarianceEvaluator);
    }

    /**
     * Returns the evaluator that computes the partial derivatives of the quantity at different times.
     *
     * @param independentVariables The quantities with respect to which the partial derivatives are computed.
     * @param evaluatorGroup Defines the context used to create and reuse evaluators.
     * @return The PartialDerivativesEvaluator.
     */
    @Override
    public final PartialDerivativesEvaluator getPartialDerivativesEvaluator(List<IPartialDifferentiable> independentVariables, EvaluatorGroup evaluatorGroup) {
        if (evaluatorGroup == null) {
            throw new ArgumentNullException("group");
        }
        if (independentVariables == null) {
            throw new ArgumentNullException("independentVariables");
        }
        // Validated here too because createPartialEvaluator uses the target point and central body
        // directly, besides building the density evaluator.
        PropertyInvalidException.validateNonNull(getTargetPoint(), "TargetPoint");
        PropertyInvalidException.validateNonNull(getSolarGeophysicalData(), "SolarGeophysicalData");
        PropertyInvalidException.validateNonNull(getCentralBody(), "CentralBody");
        PropertyInvalidException.validateNonNull(getVectorToSun(), "VectorToSun");

        return evaluatorGroup.createEvaluator(
                new EvaluatorGroup.Callback1<PartialDerivativesEvaluator, List<IPartialDifferentiable>>(this,
                        "createPartialEvaluator",
                        new Class<?>[]{EvaluatorGroup.class, List.class}) {
                    @Override
                    public PartialDerivativesEvaluator invoke(EvaluatorGroup group, List<IPartialDifferentiable> variables) {
                        return ScalarDensityJacchia1970.this.createPartialEvaluator(group, variables);
                    }

                },
                independentVariables);
    }

    @Nonnull
    private final PartialDerivativesEvaluator createPartialEvaluator(@Nonnull EvaluatorGroup evaluatorGroup, @Nonnull List<IPartialDifferentiable> independentVariables) {
        DensityAndCovarianceEvaluator covarianceEvaluator = getDensityAndCovarianceEvaluator(evaluatorGroup);
        PointInReferenceFrame pointInReferenceFrame;
        // Position partials are taken in the same principal frame in which the density evaluator
        // observes the target, so the density gradient and the position partials refer to the same
        // axes when multiplied.
        pointInReferenceFrame = new PointInReferenceFrame(getTargetPoint(), getCentralBody().getPrincipalFrame());
        PartialDerivativesEvaluator positionEvaluator = pointInReferenceFrame.getPartialDerivativesEvaluator(independentVariables, evaluatorGroup);
        // PartialsEvaluator sets the partials flag on covarianceEvaluator in its constructor.
        return new PartialsEvaluator(evaluatorGroup, this, covarianceEvaluator, positionEvaluator, independentVariables);
    }

    @Nonnull
    private final DensityAndCovarianceEvaluator getDensityAndCovarianceEvaluator(@Nonnull EvaluatorGroup evaluatorGroup) {
        // Checked again because this is reached from both createEvaluator and
        // createPartialEvaluator.
        if (evaluatorGroup == null) {
            throw new ArgumentNullException("group");
        }
        // Both the scalar path and the partials path obtain the density evaluator through this
        // callback.
        return evaluatorGroup.createEvaluator(new EvaluatorGroup.Callback0<DensityAndCovarianceEvaluator>(this,
                "createDensityAndCovarianceEvaluator",
                new Class<?>[]{EvaluatorGroup.class}) {
            @Override
            public DensityAndCovarianceEvaluator invoke(EvaluatorGroup group) {
                return ScalarDensityJacchia1970.this.createDensityAndCovarianceEvaluator(group);
            }

        });
    }

    @Nonnull
    private final DensityAndCovarianceEvaluator createDensityAndCovarianceEvaluator(@Nonnull EvaluatorGroup evaluatorGroup) {
        VectorEvaluator sunVectorEvaluator;
        // The sun vector is observed in the principal frame's axes and the target in the principal
        // frame itself, so the longitudes taken from both vectors are measured against the same
        // axes.
        sunVectorEvaluator = GeometryTransformer.observeVector(getVectorToSun(), getCentralBody().getPrincipalFrame().getAxes(), evaluatorGroup);
        PointEvaluator targetEvaluator = GeometryTransformer.observePoint(getTargetPoint(), getCentralBody().getPrincipalFrame(), evaluatorGroup);
        // The limits are copied now, so later changes to the upper height limit do not reach this
        // evaluator.
        Bounds limits = new Bounds(getLowerHeightLimit(), getUpperHeightLimit());
        return new DensityAndCovarianceEvaluator(evaluatorGroup,
            targetEvaluator,
            sunVectorEvaluator,
            getSolarGeophysicalData(),
            m_useApproximateAltitude,
            getCentralBody().getShape(),
            getSolarRadioFluxLagSeconds(),
            getAverageSolarRadioFluxLagSeconds(),
            getGeomagneticFluxLagSeconds(),
            limits);
    }

    /**
     * 2.5E6 m is 2500 km; independently of this limit, lAgAsJacchia70 returns zero at 2500 km and
     * above.
     */
    private double m_upperHeightLimit = 2.5E6;
    private boolean m_useApproximateAltitude;

    /**
     * Computes the atmospheric density at a given time and, when partials are requested, also at
     * three cartesian displacements of one meter from the original position, giving finite
     * difference partial derivatives of the density with respect to the position.
     */
    private final static class DensityAndCovarianceEvaluator extends DoubleAndPartialDerivativeEvaluator {
        /**
         * Initializes a new instance.
         */
        public DensityAndCovarianceEvaluator(@Nonnull EvaluatorGroup eg,
                                            @Nonnull PointEvaluator target,
                                            @Nonnull VectorEvaluator sun,
                                            SolarGeophysicalData solar,
                                            boolean useApproximate,
                                            Ellipsoid shape,
                                            double solarLag,
                                            double averageSolarLag,
                                            double geomagneticLag,
                                            @Nonnull Bounds limits) {
            super(eg);
            // Only the two evaluators are checked here; solar data and the body shape are used
            // without checks during evaluation.
            if (target == null) {
                throw new ArgumentNullException("targetEvaluator");
            }

            if (sun == null) {
                throw new ArgumentNullException("sunVectorEvaluator");
            }

            m_targetEvaluator = target;
            m_sunVectorEvaluator = sun;
            m_solarGeophysicalData = solar;
            m_useApproximateAltitude = useApproximate;
            m_bodyShape = shape;
            m_solarFluxLag = solarLag;
            m_averageSolarFluxLag = averageSolarLag;
            m_geomagneticFluxLag = geomagneticLag;
            m_limits = limits;
            // Starts without partials; useForPartials turns them on, and nothing here turns them
            // off.
            m_calcPartials = false;
        }

        /**
         * Clones an existing instance.
         */
        private DensityAndCovarianceEvaluator(@Nonnull DensityAndCovarianceEvaluator other, @Nonnull CopyContext context) {
            super(other, context);
            m_targetEvaluator = other.m_targetEvaluator;
            m_sunVectorEvaluator = other.m_sunVectorEvaluator;
            // Solar data is remapped through the copy context here and the evaluators by
            // updateEvaluatorReferences below; the partials flag is not copied, so a clone starts
            // with it false.
            m_solarGeophysicalData = context.updateReference(other.m_solarGeophysicalData);
            m_useApproximateAltitude = other.m_useApproximateAltitude;
            m_bodyShape = other.m_bodyShape;
            m_solarFluxLag = other.m_solarFluxLag;
            m_averageSolarFluxLag = other.m_averageSolarFluxLag;
            m_geomagneticFluxLag = other.m_geomagneticFluxLag;
            m_limits = other.m_limits;
            updateEvaluatorReferences(context);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context) {
            m_targetEvaluator = context.updateReference(m_targetEvaluator);
            m_sunVectorEvaluator = context.updateReference(m_sunVectorEvaluator);
        }

        public Object clone(CopyContext context) {
            return new DensityAndCovarianceEvaluator(this, context);
        }

        protected void dispose(boolean disposing) {
            if (disposing) {
                // Closes both child evaluators this evaluator was given.
                m_targetEvaluator.close();
                m_sunVectorEvaluator.close();
            }
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection rawAvailabilityIntervals) {
            // Available only where both the target evaluator and the sun evaluator are available.
            return EvaluatorHelper.getAvailabilityIntervals(rawAvailabilityIntervals, m_targetEvaluator, m_sunVectorEvaluator);
        }

        /**
         * Checks if specified evaluation time is within the available data
         *        range of this evaluator.
         *
         * @param date Time of evaluation.
         * @return True if evaluation time is within available data range; otherwise false.
         */
        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
            return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_targetEvaluator, m_sunVectorEvaluator);
        }

        @Override
        public boolean getIsTimeVarying() {
            // Reported as time-varying because the lagged solar indices and the day of year change
            // with time.
            return true;
        }


        @Override
        public boolean getIsThreadSafe() {
            // Thread safety requires the solar data as well as both child evaluators.
            return m_solarGeophysicalData.getIsThreadSafe() && EvaluatorHelper.allEvaluatorsAreThreadSafe(m_targetEvaluator, m_sunVectorEvaluator);
        }

        @Override
        public void useForPartials() {
            // Once set, every later evaluate on this instance also computes the three offset
            // densities, including calls that come through DensityEvaluator.
            m_calcPartials = true;
        }


        @Override
        public DoubleAndPartials evaluate(@Nonnull JulianDate time) {
            Cartesian  targetCart, sunCart;
            // Altitude comes from the full Cartesian position, while latitude and longitude come
            // from its unit vector.
            targetCart = m_targetEvaluator.evaluate(time);
            double altitude = calculateAltitude(targetCart);
            sunCart = m_sunVectorEvaluator.evaluate(time);
            UnitCartesian targetCartUnit = targetCart.normalize();
            UnitCartesian sunCartUnit = sunCart.normalize();
            double centralDensity = calculateDensity(time, targetCartUnit, sunCartUnit, altitude);
            DenseMatrix covarianceMatrix = null;
            if (this.m_calcPartials) {
                // Forward differences with a one-metre step, so a partials evaluation costs four
                // density computations. For example, a central density of 2.0E-12 and an x-offset
                // density of 1.9E-12 give an x_partial of -1.0E-13 per metre.
                double delta = 1.0;
                Cartesian offsetCart = new Cartesian(targetCart.getX() + delta, targetCart.getY(), targetCart.getZ());
                // Altitude and direction are recomputed for the offset position, while the time
                // and sun unit vector stay fixed, so only the position dependence is differenced.
                double oneOffsetDensity = calculateDensity(time, offsetCart.normalize(), sunCartUnit, calculateAltitude(offsetCart));
                double x_partial = (oneOffsetDensity - centralDensity) / delta;
                offsetCart = new Cartesian(targetCart.getX(), targetCart.getY() + delta, targetCart.getZ());
                oneOffsetDensity = calculateDensity(time, offsetCart.normalize(), sunCartUnit, calculateAltitude(offsetCart));
                double y_partial = (oneOffsetDensity - centralDensity) / delta;
                offsetCart = new Cartesian(targetCart.getX(), targetCart.getY(), targetCart.getZ() + delta);
                oneOffsetDensity = calculateDensity(time, offsetCart.normalize(), sunCartUnit, calculateAltitude(offsetCart));
                double z_partial = (oneOffsetDensity - centralDensity) / delta;
                double[] partials = new double[]{x_partial, y_partial, z_partial};
                // Left null when partials are off, so a caller reading getPartials needs the flag
                // set.
                covarianceMatrix = new DenseMatrix(partials, 1);
            }
            return new DoubleAndPartials(centralDensity, covarianceMatrix);
        }

        /**
         * Calculate the atmospheric density at a given location and time.
         */
        private final double calculateDensity(@Nonnull JulianDate date, @Nonnull UnitCartesian targetCartUnit, @Nonnull UnitCartesian sunCartUnit, double altitude) {
            // Latitude and longitude come from the direction of the position vector, not from the
            // ellipsoid's geodetic coordinates, whatever the altitude setting.
            double stLat = Math.asin(targetCartUnit.getZ()); /// Site latitude.
            double stLon = Math.atan2(targetCartUnit.getY(), targetCartUnit.getX());  /// Site longitude.
            double sunLat = Math.asin(sunCartUnit.getZ()); /// Sub-solar latitude.
            double sunLon = Math.atan2(sunCartUnit.getY(), sunCartUnit.getX()); /// Sub-solar longitude.
            // Subtracting one makes 1 January day 0, so t runs from 0 toward about 1; day 183
            // gives doy 182 and a t of about 0.498.
            int doy = new GregorianDate(date).getDayOfYear() - 1; /// Day of year < 0..365 >
            // Wrapped into the -π..π range so the longitude difference does not depend on how the
            // two longitudes were wound.
            double lonToSun = Trig.negativePiToPi(stLon - sunLon);
            double t = (double)(doy) / 365.2422;
            double solar = 0;
            double solar81 = 0;
            double kp = 0;
            double tinf = 0;
            double altKm;
            // Each index is read at the evaluation time minus its lag, by building a date on the
            // same day number and time standard with fewer seconds of day.
            solar = m_solarGeophysicalData.computeSolarRadioFlux(new JulianDate(date.getDay(), date.getSecondsOfDay() - m_solarFluxLag, date.getStandard()));
            solar81 = m_solarGeophysicalData.computeAverageSolarRadioFlux(new JulianDate(date.getDay(), date.getSecondsOfDay() - m_averageSolarFluxLag, date.getStandard()));
            kp = m_solarGeophysicalData.computeKpValue(new JulianDate(date.getDay(), date.getSecondsOfDay() - m_geomagneticFluxLag, date.getStandard()));
            // m of 1 selects the first geomagnetic form in lAgAsJacchia70_TINF; the other form is
            // not reached from this call.
            int m = 1;
            tinf = lAgAsJacchia70_TINF(solar, solar81, kp, stLat, sunLat, lonToSun, t, m);
            // altitude is in metres and is compared against the limits in metres, while the model
            // functions take kilometres.
            altKm = altitude / 1000.0;

            /// Below the lower limit the density at 90 km is used.
            if (altitude < m_limits.getLowerBound()) {
                altKm = 90;
            } else if (altitude > m_limits.getUpperBound()) {
                // Zero above the upper bound; an offset position that crosses the bound changes
                // its partial by the full central density.
                return 0.0;
            }

            // Density is first computed from temperature and altitude, then lAgAsJacchia70_SLVLT
            // adjusts it below 200 km, and finally the factor of 1000 rescales the model's result.
            double dens = lAgAsJacchia70(altKm, tinf, stLat, sunLat);
            dens = lAgAsJacchia70_SLVLT(altKm, stLat, t, dens);
            dens *= 1000.0;
            return dens;
        }

        /**
         * Calculate the altitude.
         */
        private final double calculateAltitude(@Nonnull Cartesian targetCart) {
            // Both branches use the central body's ellipsoid; the approximate one skips the full
            // Cartesian-to-cartographic conversion.
            if (m_useApproximateAltitude) {
                return m_bodyShape.computeApproximateHeight(targetCart);
            }

            return m_bodyShape.cartesianToCartographic(targetCart).getHeight();
        }

        /**
         * Replaced by the bounds passed to the constructor; the values are in metres.
         */
        @Nonnull
        private Bounds m_limits = new Bounds();

        @Nonnull
        private PointEvaluator m_targetEvaluator;
        @Nonnull
        private VectorEvaluator m_sunVectorEvaluator;
        @Nonnull
        private SolarGeophysicalData m_solarGeophysicalData;

        @Nonnull
        private Ellipsoid m_bodyShape;
        private boolean m_useApproximateAltitude;

        /**
         * Seconds subtracted from the evaluation time before each index lookup.
         */
        private double m_solarFluxLag;
        private double m_averageSolarFluxLag;
        private double m_geomagneticFluxLag;
        /**
         * When true, evaluate also computes the three offset densities and returns their gradient.
         */
        private boolean m_calcPartials;

        /**
         * Calculates the exo-spheric temperature.
         */
        private static double lAgAsJacchia70_TINF(double solar, double solar81, double kp, double stLat, double sunLat, double lonToSun, double t, int m) {
            double tinf0 = 0;
            double f = 0;
            double delta = 0;
            double delta2 = 0;
            double tmax = 0;
            double t0 = 0;
            double p = 0;
            double cosI = 0;

            // Base temperature from the mean and daily flux: with both at 150 it is 383 + 3.32·150
            // = 881.
            double tmp = 383.0 + 3.32 * solar81 + 1.8 * (solar - solar81);

            tinf0 = tmp;

            // f is half the absolute difference of the site and sub-solar latitudes and delta is
            // half their absolute sum; a site at 0.6 rad and a sun at 0.2 rad give f 0.2 and delta
            // 0.4.
            f = 0.5 * Math.abs((stLat - sunLat));

            delta = 0.5 * Math.abs((stLat + sunLat));

            // delta2 is the local longitude difference shifted by a phase and a small sine term,
            // then wrapped; the cube of its half-angle cosine scales the cosI term in tmax.
            delta2 = Trig.negativePiToPi(lonToSun + -0.6457718 + 0.1047198 * Math.sin(lonToSun + 0.7504916));

            /// clamp to non-negative values.
            p = Math.sin(delta);

            if (p < 0.0) {
                p = 0.0;
            }

            // Clamping first keeps Math.pow from getting a negative base, which would return NaN
            // for the 2.5 exponent.
            p = Math.pow(p, 2.5);

            cosI = Math.cos(f);

            if (cosI < 0.0) {
                cosI = 0.0;
            }

            cosI = Math.pow(cosI, 2.5);

            // cosI now holds cos(f)^2.5 minus sin(delta)^2.5.
            cosI = cosI - p;

            double cosHalf = Math.cos(0.5 * delta2);
            double cosHalfCubed = cosHalf * cosHalf * cosHalf;

            tmp = 1.0 + 0.3 * p;
            // Because the division by tmp cancels the outer factor, tmax equals tinf0·(1 + 0.3p +
            // 0.3·cosI·cosHalfCubed); with p and cosI both zero, tmax equals tinf0.
            tmax = tinf0 * (tmp * (1.0 + 0.3 * (cosI / tmp) * cosHalfCubed));

            /// geomagnetic term.
            if (m == 1) {
                // With kp 0 the geomagnetic term is 0.03; with kp 2 it is 56 + 0.03·e², about
                // 56.22.
                tmp = 28.0 * kp;
                tmp += 0.03 * Math.exp(kp);
                t0 = tmp;
            } else {
                tmp = 100.0 * (1 - Math.exp(-0.08 * kp));
                tmp = kp + tmp;

                t0 = tmp;
            }

            /// semi-annual term.
            tmp = 0.5 * (1.0 + Math.sin(6.2831853 * t + 5.974262));
            // 0.5·(1 + sin) already lies in 0..1; the clamp keeps the base of the following pow
            // non-negative.
            p = tmp;

            if (p < 0.0) {
                p = 0.0;
            }

            p = Math.pow(p, 2.16);
            // Since p lies in 0..1, tSeason differs from t by at most ±0.05725.
            double tSeason = t + 0.1145 * (p - 0.5);

            tmp = 0.349 + 0.206 * Math.sin(6.2831853 * tSeason + 3.9531708);
            // Adds 2.41 plus solar81 times a seasonal amplitude times a sine running at twice the
            // rate of the sine in the amplitude.
            tmp = 2.41 + solar81 * tmp * Math.sin(12.5663706 * tSeason + 4.3214352);

            tmp = tmax + t0 + tmp;

            return tmp;
        }

        /**
         * Calculates the atmospheric density from the exospheric temperature, the altitude in kilometers,
         * and the site and sub-solar latitudes.
         */
        private static double lAgAsJacchia70(double alt, double tinf, double stLat, double sunLat) {
            double dens, tn, sn, sm;
            double[] xn = new double[6];
            double[] pn = new double[6];
            int i;

            // tn is derived from tinf and becomes the temperature at 125 km in
            // lAgAsJacchia70_TEMP, where x is zero; sn is scaled so the arctangent branch
            // approaches tinf at great height.
            tn = 444.3807 + 0.02385 * tinf - 392.8292 * Math.exp(-0.0021357 * tinf);
            sn = 2.0 * (tinf - tn) / Math.PI;
            // sm and the three derivative coefficients fix the polynomial temperature profile
            // below 125 km.
            sm = tn - 183.0;
            double ddTdZ50 = 1.9 * sm / 35.0;
            double dTm = 42875.0;
            double tmpDT = -1.7 * sm;
            tmpDT = tmpDT / dTm;
            double ddT2Z50 = tmpDT;
            double d2dT3Z50 = -0.8 * sm / (35.0 * dTm);

            double z = alt;
            // tlz, the temperature at the requested altitude, is used in the temperature ratios
            // for every constituent.
            double tlz = lAgAsJacchia70_TEMP(z, tn, ddTdZ50, ddT2Z50, d2dT3Z50, sn);
            z = 90.0;
            // zo is the altitude capped at 105 km; below that cap one mean molecular weight
            // describes the air.
            double zo = Math.min(alt, 105.0);

            // Integral, from 90 km (interval index 0) up to zo, of molecular weight times gravity
            // divided by temperature.
            double z_ = lAgAsJacchia70_GAUSS(z, zo, 0, tn, ddTdZ50, ddT2Z50, d2dT3Z50, sn);
            double wmlzo = lAgAsJacchia70_MOL_WT(zo);
            double tlzo;

            // Reuses tlz when alt is at most 105 km, saving a second temperature call.
            if (zo != alt) {
                tlzo = lAgAsJacchia70_TEMP(zo, tn, ddTdZ50, ddT2Z50, d2dT3Z50, sn);
            } else {
                tlzo = tlz;
            }

            /// region of 90<=zo<=105
            dens = 2.1926e-08 * wmlzo * Math.exp(-z_ / 8.31432) / tlzo;

            // n0 and nm are number densities derived from dens; nAir uses a fixed mean weight of
            // 28.96.
            double n0 = 6.02257E23 * dens;
            double nm = n0 / wmlzo;
            double nAir = n0 / 28.96;

            // Up to 105 km the mixed-region density is the result.
            if (alt <= 105.0) {
                return dens;
            }

            /// region of alt > 105: number densities at zo.
            xn[0] = 0.7811 * nAir;
            xn[1] = nm * (wmlzo * 1.20955 / 28.96 - 1.0);
            xn[2] = 2.0 * nm * (1.0 - wmlzo / 28.96);
            xn[3] = 0.009343 * nAir;
            xn[4] = 1.289e-05 * nAir;

            // Integral from zo, which is 105 km here, up to alt, starting at interval index 1,
            // whose lower edge is 105 km.
            z_ = lAgAsJacchia70_GAUSS(zo, alt, 1, tn, ddTdZ50, ddT2Z50, d2dT3Z50, sn);

            for (i = 0; i < 5; i++) {
                // Each constituent's density at zo is multiplied by the temperature ratio raised
                // to 1 + ALPHA and by an exponential scaled by its weight EI; only the fifth
                // constituent has a nonzero ALPHA.
                pn[i] = xn[i] * Math.pow(tlzo / tlz, 1.0 + ALPHA[i]) * Math.exp(-EI[i] * z_ / 8.31432);

                // A non-positive result is floored to 1e-06.
                if (pn[i] <= 0.0) {
                    pn[i] = 1e-06;
                }
            }

            // Above 500 km a sixth constituent is added: its density comes from a formula in log10
            // of the 500 km temperature and is integrated from interval index 6, whose lower edge
            // is 500 km, while the fifth constituent gets the latitude factor from
            // lAgAsJacchia70_SLVH.
            if (alt > 500.0) {
                double ze = 500.0;
                double tle = lAgAsJacchia70_TEMP(ze, tn, ddTdZ50, ddT2Z50, d2dT3Z50, sn);
                double logTle = Math.log10(tle);

                /// number density at 500 km of the last constituent.
                xn[5] = Math.pow(10.0, 73.13 - 39.4 * logTle + 5.5 * logTle * logTle);

                z_ = lAgAsJacchia70_GAUSS(ze, alt, 6, tn, ddTdZ50, ddT2Z50, d2dT3Z50, sn);

                pn[5] = xn[5] * (tle / tlz) * Math.exp(-EI[5] * z_ / 8.31432);
                pn[4] = lAgAsJacchia70_SLVH(stLat, sunLat, pn[4]);
            } else {
                // At or below 500 km pn[5] is 1.0, which adds only 1.00797 / 6.02257E23 to rho.
                pn[5] = 1.0;
            }

            double rho = 0.0;

            // At 2500 km and above all number densities are zeroed and rho stays 0.0.
            if (alt < 2500.0) {
                for (i = 0; i < 6; i++) {
                    // Mass density is the sum of each number density times its weight EI, divided
                    // by the same 6.02257E23 used for n0.
                    rho += EI[i] * pn[i] / 6.02257E23;
                }
            } else {
                for (i = 0; i < 6; i++) {
                    pn[i] = 0.0;
                }
            }

            return rho;
        }

        /**
         * Calculate the Gauss quadrature from the start of the interval at index nIndex up to zo.
         */
        private static double lAgAsJacchia70_GAUSS(double z, double zo, int nIndex, double tinf, double dTdZ50, double ddT2Z50, double d2dT3Z50, double sn) {
            // Integrates interval by interval from ALTMIN[nIndex] up to zo, stopping at the first
            // interval whose upper edge is clipped to zo.
            double total = 0.0;
            double sum, b;

            for (int i = nIndex; i < 8; i++) {
                // NG gives the point count for the interval, and NG minus 3 picks the row of C
                // (weights) and X (nodes); NG 4 uses row 1, which has four points.
                int intervalNumber = NG[i];
                double z0 = ALTMIN[i];
                // For nIndex 1 and a zo of 140, interval 1 covers 105–125, interval 2 covers
                // 125–140, and the loop stops there.
                double z1 = Math.min(zo, ALTMIN[i + 1]);
                sum = 0.0;
                b = 0.5 * (z1 - z0);

                int rowNum = intervalNumber - 3;

                for (int n = 0; n < intervalNumber; n++) {
                    // Maps each node from -1..1 onto z0..z1; b is half the interval width, so b
                    // times the weighted sum approximates the integral over the interval.
                    double z_tmp = b * (X[rowNum][n] + 1.0) + z0;
                    double temp = C[rowNum][n] * lAgAsJacchia70_MOL_WT(z_tmp) * gRAVITY(z_tmp);
                    double t = lAgAsJacchia70_TEMP(z_tmp, tinf, dTdZ50, ddT2Z50, d2dT3Z50, sn);
                    temp = temp / t;
                    sum = sum + temp;
                }

                total += b * sum;

                // Exact equality holds whenever Math.min chose zo, including when zo equals an
                // interval edge.
                if (z1 == zo) {
                    break;
                }
            }

            return total;
        }

        // This is the local gravity.
        private static double gRAVITY(double Z) {
            // Z is in kilometres; at Z 0 this returns 9.80665, and it falls with the inverse
            // square of (1 + Z/6356.766).
            return 9.80665 / ((1 + Z / 6356.766) * (1 + Z / 6356.766));
        }

        /**
         * Calculate a molecular weight.
         */
        private static double lAgAsJacchia70_MOL_WT(double zo) {
            double wmlzo;
            int i;
            /// above 105 the value is fixed at 1.0.
            if (zo > 105.0) {
                wmlzo = 1.0;
            } else {
                /// polynomial in the altitude above 100.
                double xz = zo - 100.0;
                // Sums B[0] plus B[i]·xz^i for i from 1 to 6; at 100 km xz is zero and the result
                // is B[0], 28.15204.
                wmlzo = B[0];

                double xzn = xz;

                for (i = 1; i < 7; i++) {
                    wmlzo = wmlzo + B[i] * xzn;
                    xzn = xzn * xz;
                }
            }

            return wmlzo;
        }

        /**
         * Calculate the temperature given atmospheric conditions.
         */
        private static double lAgAsJacchia70_TEMP(double z, double tinf, double dTdZ50, double ddT2Z50, double d2dT3Z50, double sn) {
            double tlz;
            double x = z - 125.0;
            // Above 125 km an arctangent profile starts at the first temperature argument (tn from
            // lAgAsJacchia70) and tends to that value plus sn·π/2. Below, the result is that value
            // + dTdZ50·x + ddT2Z50·x³ + d2dT3Z50·x⁴, so both branches give the same temperature at
            // 125 km.
            if (x > 0) {
                tlz = tinf + sn * Math.atan(dTdZ50 * x * (1.0 + 4.5e-06 * Math.pow(x, 2.5)) / sn);
            } else {
                tlz = tinf + x * (dTdZ50 + x * (x * (ddT2Z50 + d2dT3Z50 * x)));
            }
            return tlz;
        }

        /**
         * Applies the seasonal-latitudinal variation to the density slvlt below 200 km altitude.
         * The site latitude and the fraction of the year t provide the variation.
         */
        private static double lAgAsJacchia70_SLVLT(double z, double siteLat, double t, double slvlt) {
            double chi;

            // Works in log10 of the density; at 90 km x is zero and at the equator y is zero, and
            // in either case the density passes through unchanged.
            if (z < 200.0) {
                double x = z - 90.0;
                double y = Math.sin(siteLat);

                chi = Math.log10(slvlt);

                double slope = 0.02 * x * Math.exp(-0.045 * x) * y * y * Math.sin(6.283185307179586 * (t + 0.27379093));

                // The sign follows the hemisphere, so for the same t northern and southern sites
                // are shifted in opposite directions.
                if (y > 0.0) {
                    chi = chi + slope;
                } else {
                    chi = chi - slope;
                }

                slvlt = Math.pow(10.0, chi);
            }

            return slvlt;
        }

        /**
         * Applies the seasonal-latitudinal variation to the given number density uhe.
         * 0.40909079 is the maximum solar declination, in radians.
         */
        private static double lAgAsJacchia70_SLVH(double siteLat, double sunLat, double uhe) {
            double p2;
            double x = 0.5 * (0.40909079 - sunLat) / (0.40909079); 

            // Negative weights are clamped to zero before pow; when sunLat equals 0.40909079 the
            // first x is 0 and the second is 1.
            if (x < 0.0) {
                x = 0.0;
            }

            // The sine of a fixed angle plus or minus half the site latitude, squared twice,
            // weights each of the two terms.
            double p1 = Math.sin(0.7853981633974483 + 0.5 * siteLat);

            p1 = p1 * p1;
            p1 = p1 * p1;
            p1 = Math.pow(x, 2.5) * p1;

            x = 0.5 * (0.40909079 + sunLat) / (0.40909079);

            if (x < 0.0) {
                x = 0.0;
            }

            p2 = Math.sin(0.7853981633974483 - 0.5 * siteLat);
            p2 = p2 * p2;
            p2 = p2 * p2;
            p2 = Math.pow(x, 2.5) * p2;
            p1 = p1 + p2;
            // uhe is scaled by 0.5 + 1.7·(p1 + p2), so with both weights zero it is halved.
            p1 = 0.5 + 1.7 * p1;

            return uhe * p1;
        }

        /**
         * Coefficients of the molecular-weight polynomial in lAgAsJacchia70_MOL_WT, constant term
         * first.
         */
        private static double[] B = new double[]{28.15204, -0.085586, 1.284E-4, -1.0056E-5, -1.0210E-5, 1.5044E-6, 9.9826E-8};

        /**
         * Exponent offsets applied to the temperature ratio in lAgAsJacchia70, indexed like EI.
         */
        private static double[] ALPHA = new double[]{0, 0, 0, 0, -0.38, 0};

        /**
         * Per-constituent weights, used both inside the exponential and as mass factors in rho;
         * the six entries match the six pn slots.
         */
        private static double[] EI = new double[]{28.0134, 31.9988, 15.9994, 39.948, 4.0026, 1.00797};

        /**
         * Interval edges in km for lAgAsJacchia70_GAUSS; interval i runs from ALTMIN[i] to
         * ALTMIN[i+1], which gives eight intervals.
         */
        private static double[] ALTMIN = new double[]{90.0, 105.0, 125.0, 160.0, 200.0, 300.0, 500.0, 1500.0, 2500.0};

        /**
         * Quadrature point count per interval: 4 for 90–105 km, 5 for 105–125 km and 6 above.
         */
        private static int[] NG = new int[]{4, 5, 6, 6, 6, 6, 6, 6};

        /**
         * Quadrature weights; row r holds r + 3 points padded with zeros, and each row sums to
         * about 2, the length of -1..1.
         */
        private static double[][] C = new double[][]{{0.5555556, 0.8888889, 0.5555556, 0, 0, 0, 0,
            0},
            {0.3478548, 0.6521452, 0.6521452, 0.3478548, 0, 0, 0,
            0},
            {0.2369269, 0.4786287, 0.5688889, 0.4786287, 0.2369269, 0,
            0, 0},
            {0.1713245, 0.3607616, 0.4679139, 0.4679139, 0.3607616,
            0.1713245, 0, 0},
            {0.1294850, 0.2797054, 0.3818301, 0.4179592, 0.3818301,
            0.2797054, 0.1294850, 0},
            {0.1012285, 0.2223810, 0.3137067, 0.3626838, 0.3626838,
            0.3137067, 0.2223810, 0.1012285}};

        /**
         * Quadrature nodes on -1..1, matching C row for row.
         */
        private static double[][] X = new double[][]{{-0.7745967, 0, 0.7745967, 0, 0, 0, 0, 0},
            {-0.8611363, -0.3399810, 0.3399810, 0.8611363, 0, 0, 0,
            0},
            {-0.9061798, -0.5384693, 0, 0.5384693, 0.9061798, 0, 0,
            0},
            {-0.9324695, -0.6612094, -0.2386192, 0.2386192, 0.6612094,
            0.9324695, 0, 0},
            {-0.9491079, -0.7415312, -0.4058452, 0.0000000, 0.4058452,
            0.7415312, 0.9491079, 0},
            {-0.9602899, -0.7966665, -0.5255324, -0.1834346, 0.1834346,
            0.5255324, 0.7966665, 0.9602899}};
    }

    /**
     * Exposes only the value part of each DoubleAndPartialDerivativeEvaluator result as a scalar;
     * availability, time variation and thread safety all come from that evaluator.
     */
    private final static class DensityEvaluator extends ScalarEvaluator {    /**
         * Initializes a new instance.
         */
        public DensityEvaluator(@Nonnull EvaluatorGroup eg, @Nonnull DoubleAndPartialDerivativeEvaluator inputEvaluator) {
            super(eg);
            if (inputEvaluator == null) {
                throw new ArgumentNullException("densityAndCovarianceEvaluator");
            }

            m_densityAndCovarianceEvaluator = inputEvaluator;
        }

        /**
         * Clones an existing instance.
         */
        private DensityEvaluator(@Nonnull DensityEvaluator other, @Nonnull CopyContext context) {
            super(other, context);
            m_densityAndCovarianceEvaluator = other.m_densityAndCovarianceEvaluator;
            updateEvaluatorReferences(context);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context) {
            m_densityAndCovarianceEvaluator = context.updateReference(m_densityAndCovarianceEvaluator);
        }

        public Object clone(CopyContext context) {
            return new DensityEvaluator(this, context);
        }

        @Override
        protected void dispose(boolean disposing) {
            // The flag makes a repeated dispose close the inner evaluator only once.
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;
                m_densityAndCovarianceEvaluator.close();
            }
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection rawAvailabilityIntervals) {
            return m_densityAndCovarianceEvaluator.getAvailabilityIntervals(rawAvailabilityIntervals);
        }

        /**
         * Checks if specified evaluation time is within the available data
         *        range of this evaluator.
         *
         * @param date Time of evaluation.
         * @return True if evaluation time is within available data range; otherwise false.
         */
        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
            return m_densityAndCovarianceEvaluator.isAvailable(date);
        }

        @Override
        public boolean getIsTimeVarying() {
            return m_densityAndCovarianceEvaluator.getIsTimeVarying();
        }


        @Override
        public boolean getIsThreadSafe() {
            return m_densityAndCovarianceEvaluator.getIsThreadSafe();
        }

        @Override
        public Double evaluate(@Nonnull JulianDate time) {
            DoubleAndPartials evaluation = m_densityAndCovarianceEvaluator.evaluate(time);
            // If the inner evaluator computes partials, they are discarded here.
            return evaluation.getValue();
        }

        @Override
        @Nonnull
        public Motion1<Double> evaluate(@Nonnull JulianDate time, int order) {
            // Only the value is filled in, whatever order is requested.
            return new Motion1<Double>(new Double[]{evaluate(time)});
        }

        private boolean m_isDisposed;
        @Nonnull
        private DoubleAndPartialDerivativeEvaluator m_densityAndCovarianceEvaluator;
    }

    /**
     * Chains the density gradient with respect to position with the partials of the target
     * position in the principal frame, giving partials with respect to the requested independent
     * variables.
     */
    private final static class PartialsEvaluator extends PartialDerivativesEvaluator {    /**
         * Initializes a new instance.
         */
        public PartialsEvaluator(@Nonnull EvaluatorGroup eg, @Nonnull IPartialDifferentiable dependentVariable, @Nonnull DoubleAndPartialDerivativeEvaluator densityAndCovarianceEvaluator,
                                @Nonnull PartialDerivativesEvaluator positionEvaluator, @Nonnull List<IPartialDifferentiable> independentVariables) {
            // The position evaluator's own independent variables are passed as this evaluator's
            // children.
            super(eg, independentVariables, dependentVariable, positionEvaluator.getIndependentVariables());

            if (densityAndCovarianceEvaluator == null) {
                throw new ArgumentNullException("densityAndCovarianceEvaluator");
            }

            m_densityAndCovarianceEvaluator = densityAndCovarianceEvaluator;
            m_posPartials = positionEvaluator;
            // Turns on offset-density computation in the density evaluator; without it getPartials
            // returns null.
            m_densityAndCovarianceEvaluator.useForPartials();
        }

        /**
         * Clones an existing instance.
         */
        private PartialsEvaluator(@Nonnull PartialsEvaluator other, @Nonnull CopyContext context) {
            super(other, context);
            m_densityAndCovarianceEvaluator = other.m_densityAndCovarianceEvaluator;
            m_posPartials = other.m_posPartials;
            updateEvaluatorReferences(context);
            // The density evaluator's copy constructor does not carry the partials flag, so it is
            // set again on the instance that updateReference returned.
            m_densityAndCovarianceEvaluator.useForPartials();
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context) {
            m_densityAndCovarianceEvaluator = context.updateReference(m_densityAndCovarianceEvaluator);
            m_posPartials = context.updateReference(m_posPartials);
        }

        public Object clone(CopyContext context) {
            return new PartialsEvaluator(this, context);
        }

        @Override
        protected void dispose(boolean disposing) {
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;
                m_densityAndCovarianceEvaluator.close();
                // Closes both child evaluators, guarded so this happens only once.
                m_posPartials.close();
            }
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection rawAvailabilityIntervals) {
            // Available only where both the position partials and the density evaluator are
            // available.
            return EvaluatorHelper.getAvailabilityIntervals(rawAvailabilityIntervals, m_posPartials, m_densityAndCovarianceEvaluator);
        }

        /**
         * Checks if specified evaluation time is within the available data
         *        range of this evaluator.
         *
         * @param date Time of evaluation.
         * @return True if evaluation time is within available data range; otherwise false.
         */
        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
            return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_posPartials, m_densityAndCovarianceEvaluator);
        }


        @Override
        public boolean getIsTimeVarying() {
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_posPartials, m_densityAndCovarianceEvaluator);
        }


        @Override
        public boolean getIsThreadSafe() {
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_posPartials, m_densityAndCovarianceEvaluator);
        }

        public Matrix evaluatePartialsOfChildren(@Nonnull JulianDate time) {
            // Each call runs the full density evaluation, four density computations, and
            // multiplies the resulting gradient by the position partials at the same time.
            DoubleAndPartials evaluation = m_densityAndCovarianceEvaluator.evaluate(time);
            Matrix covarianceMatrix = evaluation.getPartials();
            return Matrix.multiply(covarianceMatrix, m_posPartials.evaluate(time));
        }

        private boolean m_isDisposed;
        private PartialDerivativesEvaluator m_posPartials;
        @Nonnull
        private DoubleAndPartialDerivativeEvaluator m_densityAndCovarianceEvaluator;
    }
}
