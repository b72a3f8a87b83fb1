/*
 * Computes atmospheric mass density at a target point. Inputs are the point's position relative to
 * the central body, the direction to the Sun, and solar flux and Kp values looked up at lagged
 * times. The public class checks its properties and requests a DensityAndCovarianceEvaluator
 * through the evaluator group; that evaluator observes the target point and the sun vector in the
 * central body's principal frame and does all the physics. DensityEvaluator wraps it and returns
 * only the scalar value. PartialsEvaluator switches it into partials mode and multiplies its
 * three-component position gradient by the position partials. Each evaluation picks a formula by
 * altitude: a fixed base value below the lower limit, zero above the upper limit, and separate
 * integrations below 100 km, from 100 to 125 km and above 125 km, all scaled by one common
 * correction factor.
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
import agi.foundation.internal.MathUtilities;
import agi.foundation.numericalmethods.advanced.IPartialDifferentiable;
import agi.foundation.numericalmethods.advanced.PartialDerivativesEvaluator;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeStandard;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Scalar atmospheric density model based on the Jacchia Roberts atmosphere.
 * Densities are computed between the lower height limit of 90 km and the upper height limit.
 * Below the lower limit a constant base density is used; above the upper limit the density is zero.
 */
public class ScalarDensityJacchiaRoberts extends ScalarAtmosphericDensity implements IPartialDifferentiable
{
    /**
     * Initializes a new instance of this type.
     */
    public ScalarDensityJacchiaRoberts()
    {
        // Passes a null target point and null solar data; the cast selects the two-argument
        // constructor, so the approximate-altitude flag ends up true here as well.
        this((Point)null, null);
    }

    /**
     * Initializes a new instance of this type.
     *
     * @param targetPoint The point where the density value is calculated.
     * @param solarGeophysicalData Solar and geophysical data.
     */
    public ScalarDensityJacchiaRoberts(Point targetPoint, SolarGeophysicalData solarGeophysicalData)
    {
        // The central body and sun vector are left to the base class; getEvaluator rejects either
        // one being null, so they must be set before an evaluator is requested.
        super(targetPoint, solarGeophysicalData);
        // Approximate altitude is the default for this constructor, while the five-argument
        // constructor lets the caller choose.
        m_useApproximateAltitude = true;
    }

    /**
     * Initializes a new instance of this type.
     *
     * @param targetPoint The point where the density value is calculated.
     * @param solarGeophysicalData Solar and geophysical data.
     * @param centralBody The central body.
     * @param vectorToSun The vector to the sun.
     * @param useApproximateAltitude Determines if calculating altitude using the ellipsoid is approximate.
     */
    public ScalarDensityJacchiaRoberts(
            Point targetPoint,
            SolarGeophysicalData solarGeophysicalData,
            CentralBody centralBody,
            Vector vectorToSun,
            boolean useApproximateAltitude)
    {
        super(targetPoint, solarGeophysicalData, centralBody, vectorToSun);
        m_useApproximateAltitude = useApproximateAltitude;
    }

    /**
     * Copy constructor.
     *
     * @param other The instance to copy.
     * @param context The copy context.
     */
    protected ScalarDensityJacchiaRoberts(@Nonnull ScalarDensityJacchiaRoberts other, @Nonnull CopyContext context)
    {
        super(other, context);
        // Copied along with the base-class state so a clone keeps the same validity range and
        // altitude mode; the lower limit needs no copy because it is fixed.
        m_upperHeightLimit = other.m_upperHeightLimit;
        m_useApproximateAltitude = other.m_useApproximateAltitude;
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new ScalarDensityJacchiaRoberts(this, context);
    }

    @Override
    protected final boolean checkForSameDefinition(ScalarAtmosphericDensity otherObj)
    {
        // An object of another type becomes null here, so the first condition below fails instead
        // of a cast throwing.
        ScalarDensityJacchiaRoberts other = otherObj instanceof ScalarDensityJacchiaRoberts ? (ScalarDensityJacchiaRoberts) otherObj : null;

        // Compares the upper limit, the altitude mode and the central body, then defers to the
        // subtype overload; the && chain stops at the first mismatch, so the overload runs only
        // when all of these agree.
        return
            other != null &&
            areSameDefinition(m_upperHeightLimit, other.m_upperHeightLimit) &&
            areSameDefinition(m_useApproximateAltitude, other.m_useApproximateAltitude) &&
            areSameDefinition(getCentralBody(), other.getCentralBody()) &&
            checkForSameDefinition(other);
    }

    /**
     * Subclasses should override this method to provide their comparison logic.
     *
     * @param other The instance to compare to.
     * @return true if all properties except IsDisposed are equal, otherwise false.
     */
    protected boolean checkForSameDefinition(ScalarDensityJacchiaRoberts other)
    {
        // Requires other to be exactly this class, so comparing against a subclass instance
        // returns false unless that subclass overrides this method.
        return other != null && other.getClass() == ScalarDensityJacchiaRoberts.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // Adds the two fields this class defines on top of the base hash, matching the fields
        // compared in checkForSameDefinition.
        return HashCode.combine(
                368860753,
                super.computeCurrentDefinitionHashCode(),
                getDefinitionHashCode(m_upperHeightLimit),
                getDefinitionHashCode(m_useApproximateAltitude));
    }

    /**
     * Gets the lower bounding height (in meters) above which the model is valid.
     */
    @Override
    public double getLowerHeightLimit()
    {
        // Fixed at 90000 m (90 km); calculateDensity uses the base density rho_zero for any
        // altitude below it.
        return 90000d;
    }

    /**
     * Gets the upper bounding height (in meters) below which the model is valid.
     */
    @Override
    public double getUpperHeightLimit()
    {
        // Defaults to 2500000 m (2500 km) from the field initializer; each evaluator copies the
        // value into its own Bounds when it is created, so a later change affects only evaluators
        // created afterwards.
        return this.m_upperHeightLimit;
    }

    /**
     * Sets the upper bounding height (in meters) below which the model is valid.
     *
     * @param value The upper limit to set.
     */
    @Override
    public void setUpperHeightLimit(double value)
    {
        // Rejects the change once the object is frozen; the check comes before the assignment, so
        // a frozen object keeps its value.
        throwIfFrozen();
        this.m_upperHeightLimit = value;
    }

    /**
     * Returns a fixed lag of 86400 seconds (one day), which is subtracted from the evaluation time
     * before the solar radio flux is looked up.
     */
    public final double getSolarRadioFluxLagSeconds()
    {
        return 86400d;
    }

    /**
     * Gets the average solar radio flux lag seconds.
     *
     * @return The average solar radio flux lag seconds.
     */
    public final double getAverageSolarRadioFluxLagSeconds()
    {
        return 86400d;
    }

    /**
     * Returns a fixed lag of 24120 seconds (6.7 hours), which is subtracted from the evaluation
     * time before the Kp value is computed.
     */
    public final double getGeomagneticFluxLagSeconds()
    {
        return 24120d;
    }

    /**
     * Selects between the ellipsoid's approximate height and a full cartographic conversion in
     * calculateAltitude; an evaluator captures the value when it is created.
     */
    public final boolean getUseApproximateAltitude()
    {
        return this.m_useApproximateAltitude;
    }

    public final void setUseApproximateAltitude(boolean value)
    {
        // Follows the same freezing rule as the upper limit; evaluators already created keep the
        // mode they captured.
        throwIfFrozen();
        this.m_useApproximateAltitude = value;
    }

    /**
     * Gets the return dimension of the scalar evaluator.
     *
     * @return The return dimension of the scalar evaluator, always 1 (one).
     */
    public final int getDimension()
    {
        return 1;
    }

    /**
     * Returns a scalar evaluator that calculates density in kilograms per meter cubed.
     * Calculation ends in error without a target point, solar geophysical data, central body,
     * or vector to the sun.
     *
     * @param group When creating multiple evaluators, group properties control the creation process for best performance and ensures consistency among the evaluators.
     * @return Returns a scalar evaluator that calculates density in kilograms per meter cubed.
     */
    @Override
    public ScalarEvaluator getEvaluator(EvaluatorGroup group)
    {
        if (group == null)
        {
            throw new ArgumentNullException("group");
        }

        // These checks run when the evaluator is requested, so a missing property fails here and
        // not on the first evaluation.
        PropertyInvalidException.validateNonNull(getTargetPoint(), "TargetPoint");
        PropertyInvalidException.validateNonNull(getSolarGeophysicalData(), "SolarGeophysicalData");
        PropertyInvalidException.validateNonNull(getCentralBody(), "CentralBody");
        PropertyInvalidException.validateNonNull(getVectorToSun(), "VectorToSun");

        // The evaluator is built through the group, using a callback that names createEvaluator
        // and its parameter types, instead of a direct call.
        return group.createEvaluator(new EvaluatorGroup.Callback0<ScalarEvaluator>(this, "createEvaluator", new Class[] { EvaluatorGroup.class })
        {
            @Override
            public ScalarEvaluator invoke(EvaluatorGroup eg)
            {
                return createEvaluator(eg);
            }
        });
    }

    /**
     * Gets the evaluator for this atmosphere model.
     *
     * @param evaluatorGroup When creating multiple evaluators, group properties control the creation process for best performance and ensures consistency among the evaluators.
     * @return The evaluator.
     */
    @Nonnull
    private ScalarEvaluator createEvaluator(@Nonnull EvaluatorGroup evaluatorGroup)
    {
        // The density evaluator is itself requested from the group, in the same way as on the
        // partials path.
        DensityAndCovarianceEvaluator densityAndCovarianceEvaluator = getDensityAndCovarianceEvaluator(evaluatorGroup);

        // Wraps the density evaluator so that each evaluation returns only its scalar value.
        return new DensityEvaluator(evaluatorGroup, densityAndCovarianceEvaluator);
    }

    /**
     * Returns a partial derivatives evaluator that calculates density, in kilograms per meter cubed,
     * and the partial derivatives of this position with respect to the independent variables.
     * Calculation ends in error without a target point, solar geophysical data, central body,
     * or vector to the sun.
     *
     * @param independentVariables The requested independent vector-valued variables.
     * @param group When creating multiple evaluators, group properties control the creation process for best performance and ensures consistency among the evaluators.
     * @return A partial derivatives evaluator.
     */
    @Override
    public final PartialDerivativesEvaluator getPartialDerivativesEvaluator(
            List<IPartialDifferentiable> independentVariables,
            EvaluatorGroup group)
    {
        if (group == null)
        {
            throw new ArgumentNullException("group");
        }

        if (independentVariables == null)
        {
            throw new ArgumentNullException("independentVariables");
        }

        // Runs the same four property checks as getEvaluator, because this path builds the same
        // density evaluator.
        PropertyInvalidException.validateNonNull(getTargetPoint(), "TargetPoint");
        PropertyInvalidException.validateNonNull(getSolarGeophysicalData(), "SolarGeophysicalData");
        PropertyInvalidException.validateNonNull(getCentralBody(), "CentralBody");
        PropertyInvalidException.validateNonNull(getVectorToSun(), "VectorToSun");

        // The independent variables go to the group together with the callback, which passes them
        // on to createPartialEvaluator as its second argument.
        return group.createEvaluator(
                new EvaluatorGroup.Callback1<PartialDerivativesEvaluator, List<IPartialDifferentiable>>(
                        this,
                        "createPartialEvaluator",
                        new Class[] { EvaluatorGroup.class, List.class })
                {
                    @Override
                    public PartialDerivativesEvaluator invoke(EvaluatorGroup group, List<IPartialDifferentiable> independentVariables)
                    {
                        return createPartialEvaluator(group, independentVariables);
                    }
                },
                independentVariables);
    }

    @Nonnull
    private PartialDerivativesEvaluator createPartialEvaluator(@Nonnull EvaluatorGroup evaluatorGroup, @Nonnull List<IPartialDifferentiable> independentVariables)
    {
        DensityAndCovarianceEvaluator densityAndCovarianceEvaluator = getDensityAndCovarianceEvaluator(evaluatorGroup);
        // Expresses the target point in the central body's principal frame, the same frame in
        // which the density evaluator observes it, so the position partials match the x, y, z
        // gradient that the density evaluator produces.
        PointInReferenceFrame positionInSpaceFrame = new PointInReferenceFrame(getTargetPoint(), getCentralBody().getPrincipalFrame());
        // Partials of that position with respect to the requested independent variables;
        // PartialsEvaluator multiplies the density gradient by this matrix.
        PartialDerivativesEvaluator positionPartials = positionInSpaceFrame.getPartialDerivativesEvaluator(independentVariables, evaluatorGroup);

        // The new PartialsEvaluator puts the density evaluator into partials mode in its
        // constructor.
        return new PartialsEvaluator(evaluatorGroup, this, densityAndCovarianceEvaluator, positionPartials, independentVariables);
    }

    @Nonnull
    private DensityAndCovarianceEvaluator getDensityAndCovarianceEvaluator(@Nonnull EvaluatorGroup group)
    {
        if (group == null)
        {
            throw new ArgumentNullException("group");
        }

        // Both public evaluator paths obtain the density evaluator through this method, so it is
        // always created through a group callback.
        return group.createEvaluator(new EvaluatorGroup.Callback0<DensityAndCovarianceEvaluator>(this, "createDensityAndCovarianceEvaluator", new Class[] { EvaluatorGroup.class })
                {
                    @Override
                    public DensityAndCovarianceEvaluator invoke(EvaluatorGroup group)
                    {
                        return createDensityAndCovarianceEvaluator(group);
                    }
                });
    }

    @Nonnull
    private DensityAndCovarianceEvaluator createDensityAndCovarianceEvaluator(@Nonnull EvaluatorGroup evaluatorGroup)
    {
        // Observes the sun vector in the principal frame's axes, so evaluate receives it in the
        // same axes as the target position and can compare their components directly.
        VectorEvaluator sunVectorEvaluator = GeometryTransformer.observeVector(getVectorToSun(), getCentralBody().getPrincipalFrame().getAxes(), evaluatorGroup);
        PointEvaluator targetEvaluator = GeometryTransformer.observePoint(getTargetPoint(), getCentralBody().getPrincipalFrame(), evaluatorGroup);
        // Copies the current limits into a Bounds held by the evaluator; later changes to the
        // upper limit do not reach it.
        Bounds heightBounds = new Bounds(getLowerHeightLimit(), getUpperHeightLimit());

        // The three lags are read through their getters, which return constants in this class.
        return new DensityAndCovarianceEvaluator(
                evaluatorGroup,
                targetEvaluator,
                sunVectorEvaluator,
                getSolarGeophysicalData(),
                this.m_useApproximateAltitude,
                getCentralBody().getShape(),
                getSolarRadioFluxLagSeconds(),
                getAverageSolarRadioFluxLagSeconds(),
                getGeomagneticFluxLagSeconds(),
                heightBounds);
    }

    /**
     * Default upper validity limit in meters (2500 km); it can be changed through
     * setUpperHeightLimit until the object is frozen.
     */
    private double m_upperHeightLimit = 2500000d;

    /**
     * Every constructor of this class assigns this flag explicitly.
     */
    private boolean m_useApproximateAltitude;

    /**
     * Evaluates density for a given time and, once useForPartials has been called, also its
     * forward-difference gradient with respect to the target position. It holds the observed
     * target and sun evaluators, the solar data, the body shape, the lags and the height bounds;
     * all other quantities are computed on each call from static constants.
     */
    private static final class DensityAndCovarianceEvaluator extends DoubleAndPartialDerivativeEvaluator
    {
        public DensityAndCovarianceEvaluator(
                @Nonnull EvaluatorGroup group,
                @Nonnull PointEvaluator targetEvaluator,
                @Nonnull VectorEvaluator sunVectorEvaluator,
                @Nonnull SolarGeophysicalData solarGeophysicalData,
                boolean useApproximateAltitude,
                @Nonnull Ellipsoid bodyShape,
                double solarFluxLagSeconds,
                double averageSolarFluxLagSeconds,
                double geomagneticFluxLagSeconds,
                @Nonnull Bounds heightLimits)
        {
            super(group);

            // Only the two evaluators are checked for null; the other reference arguments are
            // stored as given.
            if (targetEvaluator == null)
            {
                throw new ArgumentNullException("targetEvaluator");
            }
            if (sunVectorEvaluator == null)
            {
                throw new ArgumentNullException("sunVectorEvaluator");
            }

            this.m_targetEvaluator = targetEvaluator;
            this.m_sunVectorEvaluator = sunVectorEvaluator;
            this.m_solarGeophysicalData = solarGeophysicalData;
            this.m_useApproxAlt = useApproximateAltitude;
            this.m_bodyShape = bodyShape;
            this.m_solarFluxLag = solarFluxLagSeconds;
            this.m_aveSolarFluxLag = averageSolarFluxLagSeconds;
            this.m_geoFluxLag = geomagneticFluxLagSeconds;
            this.m_limits = heightLimits;
            // Partials mode starts off, and only useForPartials turns it on, so a plain density
            // evaluation skips the three extra density computations.
            this.m_calcPartials = false;
        }

        /**
         * Copy constructor.
         *
         * @param other The object to copy.
         * @param context The copy context.
         */
        private DensityAndCovarianceEvaluator(@Nonnull DensityAndCovarianceEvaluator other, @Nonnull CopyContext context)
        {
            super(other, context);

            this.m_targetEvaluator = other.m_targetEvaluator;
            this.m_sunVectorEvaluator = other.m_sunVectorEvaluator;
            // The solar data goes through the copy context, while the body shape and bounds
            // references are shared with the source.
            this.m_solarGeophysicalData = context.<SolarGeophysicalData>updateReference(other.m_solarGeophysicalData);
            this.m_useApproxAlt = other.m_useApproxAlt;
            this.m_bodyShape = other.m_bodyShape;
            this.m_solarFluxLag = other.m_solarFluxLag;
            this.m_aveSolarFluxLag = other.m_aveSolarFluxLag;
            this.m_geoFluxLag = other.m_geoFluxLag;
            this.m_limits = other.m_limits;

            // Remaps the two child evaluators through the context. m_calcPartials is not assigned
            // in this constructor, so the copy starts with partials mode off.
            updateEvaluatorReferences(context);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context)
        {
            m_targetEvaluator = context.<PointEvaluator>updateReference(m_targetEvaluator);
            m_sunVectorEvaluator = context.<VectorEvaluator>updateReference(m_sunVectorEvaluator);
        }

        @Override
        public Object clone(CopyContext context)
        {
            return new DensityAndCovarianceEvaluator(this, context);
        }

        @Override
        protected void dispose(boolean disposing)
        {
            // The flag ensures the child evaluators are closed only once, even if dispose is
            // called repeatedly.
            if (!m_isDisposed && disposing)
            {
                m_isDisposed = true;
                m_targetEvaluator.close();
                m_sunVectorEvaluator.close();
            }
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection nativeAvailability)
        {
            // Availability comes from the two child evaluators only; the solar data plays no part
            // in it.
            return EvaluatorHelper.getAvailabilityIntervals(
                    nativeAvailability,
                    m_targetEvaluator,
                    m_sunVectorEvaluator);
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate time)
        {
            return EvaluatorHelper.allEvaluatorsAreAvailable(time, m_targetEvaluator, m_sunVectorEvaluator);
        }

        @Override
        public boolean getIsTimeVarying()
        {
            // Density depends on the time through the lagged solar and Kp lookups and the Sun
            // direction, so this returns true whatever the children report.
            return true;
        }

        @Override
        public boolean getIsThreadSafe()
        {
            // Thread safety requires all three shared inputs to be thread safe: the solar data and
            // both child evaluators.
            return m_solarGeophysicalData.getIsThreadSafe() && EvaluatorHelper.allEvaluatorsAreThreadSafe(m_targetEvaluator, m_sunVectorEvaluator);
        }

        @Override
        public void useForPartials()
        {
            // Called by PartialsEvaluator; after this call, each evaluate call runs
            // calculateDensity four times instead of once.
            m_calcPartials = true;
        }

        @Override
        public DoubleAndPartials evaluate(@Nonnull JulianDate time)
        {
            // The position is in the central body's principal frame, as set up by
            // createDensityAndCovarianceEvaluator.
            Cartesian targetPosition = m_targetEvaluator.evaluate(time);
            double height = calculateAltitude(targetPosition);
            // Only the direction to the Sun is used, so the vector is normalized and its length
            // discarded.
            UnitCartesian sunVector = m_sunVectorEvaluator.evaluate(time).normalize();
            double density = calculateDensity(time, targetPosition, sunVector, height);
            // Stays null in plain mode, so the result carries partials only after useForPartials
            // has been called.
            DenseMatrix jacobian = null;

            // If needed, calculate the Jacobian by forward differences with a one meter step along each axis.
            if (this.m_calcPartials)
            {
                // Each neighbor point moves one meter along a single axis and gets its own
                // altitude, so the altitude branch and all altitude-dependent terms are evaluated
                // again; the Sun direction is reused unchanged.
                Cartesian neighborPos = new Cartesian(targetPosition.getX() + 1, targetPosition.getY(), targetPosition.getZ());
                double neighborAltitude = calculateAltitude(neighborPos);
                // Forward difference over a one meter step, so the slope is density per meter. For
                // example, a density of 2.0e-12 at the point and 1.99e-12 one meter further in x
                // gives a slope of −1.0e-14.
                double dDensityDX = (calculateDensity(time, neighborPos, sunVector, neighborAltitude) - density) / 1.0;

                neighborPos = new Cartesian(targetPosition.getX(), targetPosition.getY() + 1.0, targetPosition.getZ());
                neighborAltitude = calculateAltitude(neighborPos);
                double dDensityDY = (calculateDensity(time, neighborPos, sunVector, neighborAltitude) - density) / 1.0;

                neighborPos = new Cartesian(targetPosition.getX(), targetPosition.getY(), targetPosition.getZ() + 1.0);
                neighborAltitude = calculateAltitude(neighborPos);
                double dDensityDZ = (calculateDensity(time, neighborPos, sunVector, neighborAltitude) - density) / 1.0;

                // The x, y, z order matches the order of the position components in the position
                // partials it is multiplied with.
                double[] jacobianArray = { dDensityDX, dDensityDY, dDensityDZ };
                // Built from the three slopes with 1 as the second argument; PartialsEvaluator
                // puts this matrix on the left of the position partials when multiplying.
                jacobian = new DenseMatrix(jacobianArray, 1);
            }

            return new DoubleAndPartials(density, jacobian);
        }

        /**
         * Takes the altitude in meters, while the branch formulas work in kilometers. It derives
         * the two latitudes and the lagged Kp, picks a model branch by altitude, and scales the
         * branch result by the correction factor and by 1000.
         */
        private final double calculateDensity(
                @Nonnull JulianDate time,
                @Nonnull Cartesian position,
                @Nonnull UnitCartesian sunVector,
                double altitude)
        {
            // Sun latitude from the unit vector: the angle of its z component above the x-y plane.
            double sunGeocentricLatitude = Math.atan2(sunVector.getZ(), Math.sqrt((sunVector.getX() * sunVector.getX()) + (sunVector.getY() * sunVector.getY())));
            // The horizontal distance is scaled by OneMinusFlatteningSquared before atan2, so this
            // latitude is slightly larger in magnitude than the plain angle above the equatorial
            // plane; it feeds both the temperature and the correction.
            double targetGeocentricLatitude = Math.atan2(
                    position.getZ(),
                    Math.sqrt((position.getX() * position.getX()) + (position.getY() * position.getY())) * OneMinusFlatteningSquared);
            // Kp is taken at the evaluation time minus m_geoFluxLag. It is computed before the
            // branch choice because the final correction needs it in every branch, including the
            // two fixed-value ones.
            double kpApk = m_solarGeophysicalData.computeKpValue(new JulianDate(time.getDay(), time.getSecondsOfDay() - m_geoFluxLag, time.getStandard()));
            double totalDensity;

            // Both bounds are inclusive: exactly 90000 m goes to the model branches, and so does
            // an altitude exactly at the upper limit.
            if (altitude < m_limits.getLowerBound())
            {
                // Below the lower limit, use the base density
                totalDensity = rho_zero;
            }
            else if (altitude > m_limits.getUpperBound())
            {
                // Above the upper limit, the density is zero
                totalDensity = 0d;
            }
            else
            {
                // Both fluxes are looked up only inside the modeled range, each at its own lagged
                // time; the two lags are equal in this class but are kept as separate values.
                double solarRadioFlux = m_solarGeophysicalData.computeSolarRadioFlux(new JulianDate(
                        time.getDay(),
                        time.getSecondsOfDay() - m_solarFluxLag,
                        time.getStandard()));
                double averageSolarRadioFlux = m_solarGeophysicalData.computeAverageSolarRadioFlux(new JulianDate(
                        time.getDay(),
                        time.getSecondsOfDay() - m_aveSolarFluxLag,
                        time.getStandard()));

                // Branches on altitude in meters: below 100000 uses calcDensity100, 100000 up to
                // and including 125000 uses calcDensity125, and anything higher uses
                // calcDensityHigh. For example, 95000 m, 125000 m and 125001 m fall into the three
                // branches in that order.
                if (altitude < 100000d)
                {
                    // Below 100 km
                    double[] tinf = { 0d };
                    double[] texo = { 0d };
                    double[] quartic = { 0d };
                    double[] c = { 0d };
                    double[] d = { 0d };
                    double[] xm = { 0d };
                    double[] ym = { 0d };
                    // Returns the temperature at this altitude and fills tinf; below 125 km it
                    // also writes the first two real roots into xm and ym, and the complex pair's
                    // real and imaginary parts into c and d.
                    double gmt = calculateTemperature(
                            position,
                            sunVector,
                            sunGeocentricLatitude,
                            targetGeocentricLatitude,
                            altitude,
                            solarRadioFlux,
                            averageSolarRadioFlux,
                            kpApk,
                            tinf,
                            texo,
                            quartic,
                            c,
                            d,
                            xm,
                            ym);

                    // texo and the quartic slot are filled by the call but not used in this
                    // branch.
                    totalDensity = calcDensity100(altitude, gmt, tinf[0], c[0], d[0], xm[0], ym[0]);
                }
                else if (altitude <= 125000d)
                {
                    // Below 125 km
                    double[] tinf = { 0d };
                    double[] texo = { 0d };
                    double[] quartic = { 0d };
                    double[] c = { 0d };
                    double[] d = { 0d };
                    double[] xm = { 0d };
                    double[] ym = { 0d };
                    double gmt = calculateTemperature(
                            position,
                            sunVector,
                            sunGeocentricLatitude,
                            targetGeocentricLatitude,
                            altitude,
                            solarRadioFlux,
                            averageSolarRadioFlux,
                            kpApk,
                            tinf,
                            texo,
                            quartic,
                            c,
                            d,
                            xm,
                            ym);

                    // Unlike the branch below 100 km, this branch also passes texo, which
                    // calcDensity125 uses in its zeta_con polynomial.
                    totalDensity = calcDensity125(altitude, gmt, tinf[0], texo[0], c[0], d[0], xm[0], ym[0]);
                }
                else
                {
                    // Above 125 km; the temperature at 500 km is needed for hydrogen
                    double[] tinf = { 0d };
                    double[] texo = { 0d };
                    double[] quartic = { 0d };
                    double[] c = { 0d };
                    double[] d = { 0d };
                    double[] xm = { 0d };
                    double[] ym = { 0d };
                    // This first call is evaluated at a fixed 500000 m, so gmt is the 500 km
                    // temperature that calcDensityHigh uses for the term above 500 km; its tinf
                    // and texo are not used afterwards.
                    double gmt = calculateTemperature(
                            position,
                            sunVector,
                            sunGeocentricLatitude,
                            targetGeocentricLatitude,
                            500000d,
                            solarRadioFlux,
                            averageSolarRadioFlux,
                            kpApk,
                            tinf,
                            texo,
                            quartic,
                            c,
                            d,
                            xm,
                            ym);

                    // Above 125 km calculateTemperature writes only tinf, texo and the quartic
                    // slot, so c, d, xm and ym just keep the first call's values. quartic is
                    // overwritten with the local con_l polynomial, which calcDensityHigh uses as
                    // tz.
                    double[] tinf2 = { 0d };
                    double[] texo2 = { 0d };
                    // The second call at the actual altitude gives the local temperature and its
                    // own tinf2 and texo2. These can differ from the first call's values because
                    // texo switches formula at 200 km.
                    double gmtLocal = calculateTemperature(
                            position,
                            sunVector,
                            sunGeocentricLatitude,
                            targetGeocentricLatitude,
                            altitude,
                            solarRadioFlux,
                            averageSolarRadioFlux,
                            kpApk,
                            tinf2,
                            texo2,
                            quartic,
                            c,
                            d,
                            xm,
                            ym);

                    // gmt is passed as t500, and quartic[0] is passed as tz.
                    totalDensity = calcDensityHigh(altitude, gmtLocal, tinf2[0], texo2[0], gmt, quartic[0], sunGeocentricLatitude, targetGeocentricLatitude);
                }
            }

            // The correction uses the altitude clamped at zero, so a negative height is corrected
            // as if at zero. The factor 1000 applies to every branch, including rho_zero, and
            // above the upper limit the product stays zero.
            totalDensity *= calcDensityCorrection(altitude > 0d ? altitude : 0d, time, targetGeocentricLatitude, kpApk) * 1000d;

            return totalDensity;
        }

        /**
         * Height above the body's ellipsoid in meters; the approximate path skips the full
         * cartographic conversion.
         */
        private final double calculateAltitude(@Nonnull Cartesian position)
        {
            if (m_useApproxAlt)
            {
                return m_bodyShape.computeApproximateHeight(position);
            }
            else
            {
                return m_bodyShape.cartesianToCartographic(position).getHeight();
            }
        }

        /**
         * Returns the temperature at the given altitude and writes tinf and texo through
         * single-element arrays; depending on the altitude it also writes tz and the quartic
         * roots. drsun receives the Sun latitude, dgsun the target latitude, f and fb the current
         * and average flux, and hp the Kp value.
         */
        private static double calculateTemperature(
                @Nonnull Cartesian position,
                @Nonnull UnitCartesian sunVector,
                double drsun,
                double dgsun,
                double altitude,
                double f,
                double fb,
                double hp,
                @Nonnull double[] tinf,
                @Nonnull double[] texo,
                @Nonnull double[] tz,
                @Nonnull double[] c,
                @Nonnull double[] d,
                @Nonnull double[] x,
                @Nonnull double[] y)
        {
            double const_hkm = altitude / 1000d;
            // Base temperature from the fluxes: with f = fb = 150 it is 379 + 3.24·150 = 865, and
            // each unit by which f exceeds fb adds 1.3.
            double texb = 379d + (3.24d * fb) + (1.3d * (f - fb));

            UnitCartesian v = position.normalize();
            // beta is the signed angle in the x-y plane from the Sun direction to the target
            // direction. It comes from atan2 of the z component of their cross product and their
            // planar dot product.
            double beta = Math.atan2((sunVector.getX() * v.getY()) - (sunVector.getY() * v.getX()), (sunVector.getX() * v.getX()) + (sunVector.getY() * v.getY()));
            // Shifts beta by a constant and adds a small sinusoidal term; the result is brought
            // back into the range [−π, π] below.
            double sig = beta - 0.64577182325 + (0.10471975512 * Math.sin(beta + 0.75049157836));

            // A single wrap is enough: beta lies within [−π, π], and the shift plus the sine term
            // move it by well under 2π.
            if (sig < -Math.PI)
            {
                sig += 2d * Math.PI;
            }
            else if (sig > Math.PI)
            {
                sig -= 2d * Math.PI;
            }

            // uF and uE are half the absolute sum and half the absolute difference of the two
            // latitudes. For example, a target latitude of 0.2 rad and a Sun latitude of 0.4 rad
            // give uF = 0.3 and uE = 0.1.
            double uF = 0.5d * (Math.abs(dgsun + drsun));
            double uE = 0.5d * (Math.abs(dgsun - drsun));
            double sp = Math.pow(Math.sin(uF), 2.2d);
            double gdr = Math.pow(Math.cos(uE), 2.2d) - sp;
            // r is cos(sig/2) cubed, which is 1 at sig = 0 and 0 at sig = ±π. The factor below
            // therefore ranges between 1 + 0.3·cos(uE)^2.2 and 1 + 0.3·sp.
            double r = MathUtilities.cube(Math.cos(0.5d * sig));
            texb = texb * (1d + (0.3d * (sp + (gdr * r))));
            // tf and te1 add the Kp terms with different weights; te1 is used below 200 km and tf
            // from 200 km up.
            double tf = texb + 28d * hp + 0.03d * Math.exp(hp);
            double te1 = texb + 14d * hp + 0.02d * Math.exp(hp);

            if (const_hkm < 200d)
            {
                texo[0] = te1;
            }
            else
            {
                texo[0] = tf;
            }

            // tinf depends only on texo, so two calls whose texo comes from different formulas
            // produce different tinf values.
            tinf[0] = 371.6678 + (0.0518806 * texo[0]) - 294.3505 * Math.exp(-.00216222 * texo[0]);
            double t125;

            // Three cases: below 125 km a polynomial in altitude, above 125 km an exponential
            // approach to texo, and exactly at 125 km tinf itself.
            if (const_hkm < 125d)
            {
                // Horner evaluation of con_c in altitude km, starting from the highest degree; tz
                // holds the polynomial value afterwards.
                tz[0] = con_c[4];

                for (int i = 3; i >= 0; i--)
                {
                    tz[0] = con_c[i] + (tz[0] * const_hkm);
                }

                // Temperature below 125 km: tinf plus a scaled multiple of the polynomial value.
                t125 = tinf[0] + (((tinf[0] - tzero) * tz[0]) / 1.500625e6);
            }
            else if (const_hkm > 125d)
            {
                // Above 125 km, tz is a polynomial in texo rather than in altitude; the caller
                // later passes this value to calcDensityHigh.
                tz[0] = con_l[4];

                for (int i = 3; i >= 0; i--)
                {
                    tz[0] = con_l[i] + (tz[0] * texo[0]);
                }

                // At 125 km the exponent is zero, so this gives texo − (texo − tinf) = tinf, which
                // matches the exact-125 case; as altitude increases the result tends toward texo.
                t125 = texo[0] - ((texo[0] - tinf[0]) * Math.exp(-(tinf[0] - tzero) / (texo[0] - tinf[0]) * (const_hkm - 125d) / 35d * tz[0] / (ra + const_hkm)));
            }
            else
            {
                t125 = tinf[0]; // At 125km, they should be equal.
            }

            // Roots are found only at or below 125 km; above that, the caller's x, y, c and d
            // arrays keep whatever they already held.
            if (const_hkm <= 125d)
            {
                // Roots of the quartic: two real roots, then the remaining complex pair
                double[] a = new double[5];
                // Only the constant term depends on tinf; the other coefficients are con_c
                // unchanged, so the roots move with the temperature.
                a[0] = con_c[0] + (1.500625e6 * tinf[0] / (tinf[0] - tzero));

                for (int i = 1; i <= 4; i++)
                {
                    a[i] = con_c[i];
                }

                double[] firstImag = { 0d };
                // Real Newton search for the first real root, starting from 125; a zero imaginary
                // guess keeps the iteration on the real axis.
                solveRoots(a, 125d, 0d, x, firstImag);

                // Dividing out that root leaves a cubic; the remainder is discarded.
                double[] q = deflatePolynomial(a, x[0]);
                double[] secondImag = { 0d };
                // Searches the cubic for the second real root, starting from 200.
                solveRoots(q, 200d, 0d, y, secondImag);

                q = deflatePolynomial(q, y[0]);
                // The remaining quadratic has a complex pair; starting from 10 + 125i, the real
                // part goes to c and the imaginary part to d.
                solveRoots(q, 10d, 125d, c, d);

                // Keep the imaginary part of the complex root positive
                d[0] = Math.abs(d[0]);
            }

            return t125;
        }

        /**
         * Finds a root of the polynomial by Newton iteration in the complex plane, starting from the given guess.
         */
        private static void solveRoots(double[] a, double xguess, double yguess, @Nonnull double[] x, @Nonnull double[] y)
        {
            // Each pass evaluates the polynomial and its derivative at the current guess z = xold
            // + i·yold using Horner's scheme, then takes the Newton step z − p(z)/p'(z).
            double xold = xguess, yold = yguess;
            // szc is the degree: a[0] is the constant term and a[szc] the leading coefficient.
            int szc = a.length - 1;
            double change;
            do
            {
                // b + i·d accumulates p(z) and c + i·e accumulates p'(z); both start from the
                // leading coefficient.
                double b = a[szc];
                double d = 0.0d;
                double c = a[szc];
                double e = 0.0d;

                for (int i = 0; i < szc; i++)
                {
                    double oldb = b;
                    // Complex multiply-add: (b + i·d)·z plus the next lower coefficient.
                    b = xold * b - yold * d + a[a.length - 2 - i];
                    d = xold * d + yold * oldb;
                    // The derivative update skips the final step, the one that adds the constant
                    // term, which is why the derivative has one degree less.
                    if ((a.length - 2 - i) != 0)
                    {
                        double oldc = c;
                        c = xold * c - yold * e + b;
                        e = xold * e + yold * oldc + d;
                    }
                }

                double znr = xold; // save initial guess
                double zni = yold; // save initial guess
                // den is |p'(z)| squared; the two updates below are the real and imaginary parts
                // of p(z)/p'(z) = (b + i·d)(c − i·e)/den.
                double den = c * c + e * e;

                xold -= (b * c + d * e) / den;
                yold += (b * e - d * c) / den;

                // Convergence is tested on relative change. The imaginary part counts only when
                // the guess had one, so a real start stays real and is judged on the real test
                // alone; the loop repeats until the change is at most 1e-14.
                change = Math.abs((znr - xold) / znr);
                if (zni != 0d)
                {
                    change += Math.abs((zni - yold) / zni);
                }
            } while (change > 1e-14);

            x[0] = xold;
            y[0] = yold;
        }

        /**
         * Divides the polynomial by (z - x) and returns the coefficients of the quotient.
         */
        private static double[] deflatePolynomial(double[] a, double x)
        {
            // Synthetic division starting from the leading coefficient. For z² + z − 6 (a = {−6,
            // 1, 1}) and x = 2, the quotient is {3, 1}, that is z + 3, and the final carry of 0 is
            // the remainder, which is discarded.
            double carry = a[a.length - 1];
            // One coefficient shorter than the input, stored in the same lowest-degree-first
            // order.
            double[] quotient = new double[a.length - 1];
            for (int i = a.length - 2; i >= 0; i--)
            {
                quotient[i] = carry;
                carry = a[i] + carry * x;
            }
            return quotient;
        }

        /**
         * Density below 100 km from the two real roots and the complex root pair found by
         * calculateTemperature. The terms int1 and int2 are measured from 90 km, the model's lower
         * limit, up to the current altitude.
         */
        private static double calcDensity100(double altitude, double temperature, double tinf, double rootReal, double rootImag, double root1, double root2)
        {
            double const_hkm = altitude / 1000d;
            double[] h = new double[2];
            double[] d = new double[2];

            // Mean molecular mass at this altitude
            double xm = m_con[6];

            // Horner evaluation of m_con, a degree-6 polynomial in altitude km, which gives xm.
            for (int i = 5; i >= 0; i--)
            {
                xm = (xm * const_hkm) + m_con[i];
            }

            double[] c = new double[6];
            for (int i = 0; i <= 5; i++)
            {
                // Adds s_beta scaled by tinf / (tinf − tzero) to s_con. The last three s_beta
                // entries are zero, so c[3] through c[5] equal s_con.
                c[i] = s_con[i] + (s_beta[i] * tinf / (tinf - tzero));
            }

            // dum is the squared modulus of the complex root and is reused throughout the terms
            // below.
            double dum = rootReal * rootReal + rootImag * rootImag;
            double di = -2.0d * root1 * root2 * ra * (ddd + 2d * ra * rootReal + dum);
            double dj = (ra + root1) * (ra + root2) * (ddd + 2d * ra * rootReal + dum);
            h[0] = (root1 - root2) * (root1 + ra) * (root1 + ra) * (root1 * root1 - 2.0d * root1 * rootReal + dum);
            h[1] = (root1 - root2) * (root2 + ra) * (root2 + ra) * (root2 * root2 - 2.0d * root2 * rootReal + dum);
            d[0] = root1 * root2 * ra * (ra + root1) * (ra + (dum / root1));
            d[1] = root1 * root2 * ra * (ra + root2) * (ra + (dum / root2));

            // f5 evaluates the c polynomial at root1, f5j evaluates it at root2, and f5k at −ra,
            // each using Horner's scheme.
            double f5 = c[5];
            for (int i = 4; i >= 0; i--)
            {
                f5 = (f5 * root1) + c[i];
            }

            // f5 is divided by h[0]; f5j below is negated and divided by h[1].
            double f5i = f5 / h[0];
            double f5j = c[5];

            for (int i = 4; i >= 0; i--)
            {
                f5j = (f5j * root2) + c[i];
            }

            f5j = -f5j / h[1];
            double f5k = c[5];

            for (int i = 4; i >= 0; i--)
            {
                f5k = (-f5k * ra) + c[i];
            }
            f5k = f5k / dj;

            // bi, bj and bk combine these values with di and the roots into the weights of the
            // logarithm and arctangent terms.
            double bi = (c[0] - root1 * root2 * ra * ra * (c[4] + c[5] * (2.0d * rootReal + root1 + root2 - ra)) + d[0] * f5i + d[1] * f5j - root1 * root2 * c[5] * ra * dum + root1 * root2 * (ddd - dum) * f5k) / di;
            double bj = c[5] - 2.0d * bi - f5j - f5i;
            double bk = c[4] + c[5] * (2.0d * rootReal + root1 + root2 - ra) - f5k - 2.0d * (rootReal + ra) * bi - (root2 + ra) * f5j - (root1 + ra) * f5i;
            // Every term is normalized to its value at 90 km: 6446.766 is ra + 90, and 8100 and
            // 180 are 90 squared and 2·90, so at exactly 90 km each logarithm is log 1 = 0.
            double int1 = bj * Math.log((const_hkm + ra) / 6446.766)
                    + f5i * Math.log((const_hkm - root1) / (90.0d - root1))
                    + f5j * Math.log((const_hkm - root2) / (90.0d - root2))
                    + bi * Math.log((const_hkm * const_hkm - 2.0d * rootReal * const_hkm + dum) / (8100d - 180d * rootReal + dum));
            // At 90 km both the linear factor and the arctangent are zero, so int1 + int2 = 0 and
            // the result reduces to 6.3318e-7·xm / (mzero·temperature).
            double int2 = (const_hkm - 90.0d) * (m_con[6] + f5k / ((const_hkm + ra) * 6446.766))
                    + bk * Math.atan(rootImag * (const_hkm - 90.0d) / (rootImag * rootImag + (const_hkm - rootReal) * (90.0d - rootReal))) / rootImag;

            return 6.3318e-7 * xm * Math.exp(-5.94655311866491e14 / (gas_con * con_c[4] * (tinf - tzero)) * (int1 + int2)) / (mzero * temperature);
        }

        /**
         * Density from 100 km through 125 km. It uses the same root-based terms as calcDensity100,
         * now measured from 100 km and applied to each species with its own mass in the exponent,
         * then scales the sum by a texo polynomial and a temperature ratio.
         */
        private static double calcDensity125(double altitude, double temperature, double tinf, double texo, double rootReal, double rootImag, double root1, double root2)
        {
            double const_hkm = altitude / 1000d;
            double[] h = new double[2];
            double[] d = new double[2];
            double xmm = 0;

            // Horner evaluation of zeta_con in texo rather than in altitude.
            double zi = zeta_con[6];
            for (int i = 5; i >= 0; i--)
            {
                zi = (zi * texo) + zeta_con[i];
            }

            // zfsi depends only on tinf, through om and tzero.
            double zfsi = tinf + (om) * (tinf - tzero);
            double dum = rootReal * rootReal + rootImag * rootImag;
            double di = -2.0d * root1 * root2 * ra * (ddd + 2d * ra * rootReal + dum);
            double dj = (ra + root1) * (ra + root2) * (ddd + 2d * ra * rootReal + dum);
            h[0] = (root1 - root2) * (root1 + ra) * (root1 + ra) * (root1 * root1 - 2.0d * root1 * rootReal + dum);
            h[1] = (root1 - root2) * (root2 + ra) * (root2 + ra) * (root2 * root2 - 2.0d * root2 * rootReal + dum);
            d[0] = root1 * root2 * ra * (ra + root1) * (ra + (dum / root1));
            d[1] = root1 * root2 * ra * (ra + root2) * (ra + (dum / root2));

            // Same structure as in calcDensity100, with a constant 1 in place of the c polynomial
            // values.
            double f5i = 1 / h[0];
            double f5j = -1 / h[1];
            double f5k = 1 / dj;
            double bi = (1 + (d[0] * f5i) + (d[1] * f5j) + (root1 * root2 * (ddd - dum) * f5k)) / di;
            double bj = -2 * bi - f5j - f5i;
            double bk = -f5k - (2.0d * (rootReal + ra) * bi) - ((root2 + ra) * f5j) - ((root1 + ra) * f5i);
            // Normalized at 100 km: 6456.766 is ra + 100, and 10000 and 200 are 100 squared and
            // 2·100. At exactly 100 km, m100 and m125 are both zero and every species' exponential
            // is 1.
            double m100 = bj * Math.log((const_hkm + ra) / 6456.766)
                    + f5i * Math.log((const_hkm - root1) / (100.0d - root1))
                    + f5j * Math.log((const_hkm - root2) / (100.0d - root2))
                    + bi * Math.log((const_hkm * const_hkm - 2.0d * rootReal * const_hkm + dum) / (10000d - 200d * rootReal + dum));
            double m125 = (const_hkm - 100.0d) * f5k / ((const_hkm + ra) * 6456.766)
                    + bk * Math.atan(rootImag * (const_hkm - 100.0d) / (rootImag * rootImag + (const_hkm - rootReal) * (100.0d - rootReal))) / rootImag;
            // mm is the same negative prefactor as in calcDensity100; each species multiplies it
            // by its own mass.
            double mm = -5.94655311866491e14 / (gas_con * con_c[4] * (tinf - tzero));

            // Sum over the molecular species
            for (int i = 0; i <= 4; i++)
            {
                // Only five species are summed because num_dens has five entries; mol_mass[5] is
                // used only by calcDensityHigh.
                double term = mol_mass[i] * num_dens[i] * Math.exp(mol_mass[i] * mm * (m125 + m100));
                // Only index 2 gets the extra temperature-ratio factor with exponent −0.38, the
                // same 0.38 that calcDensityHigh subtracts from its del1.
                if (i == 2)
                {
                    term *= Math.pow(zfsi / temperature, -0.38);
                }
                xmm += term;
            }
            return xmm * zi * zfsi / temperature;
        }

        /**
         * Density above 125 km, summed over six species. The first five use con_den number
         * densities that depend on texo; index 5 contributes only above 500 km, using the 500 km
         * temperature t500. temperature is the local value, and tz is the con_l polynomial from
         * calculateTemperature.
         */
        private static double calcDensityHigh(double altitude, double temperature, double tinf, double texo, double t500, double tz, double sunLatitude, double targetLatitude)
        {
            double const_hkm = altitude / 1000d;
            double dens = 0;
            double dih = 0;

            // i runs one step past the last con_den row so that index 5 is handled in the same
            // loop.
            for (int i = 0; i <= 5; i++)
            {
                // For i = 5, dih is not recomputed and keeps its value from i = 4; it goes unused
                // there because index 5 contributes only through the branch above 500 km.
                if (i <= 4)
                {
                    double d1 = con_den[i][6];

                    for (int j = 5; j >= 0; j--)
                    {
                        d1 = (d1 * texo) + con_den[i][j];
                    }
                    // d1 is a base-10 logarithm, so dih is 10^d1 divided by Avogadro's number.
                    dih = Math.pow(10.0d, d1) / avogadro;
                }

                // 6481.766 is ra + 125, which ties this exponent to the 125 km boundary; q grows
                // with each species' mass.
                double q = 35d * mol_mass[i] * g_zero * ra * ra * (texo - tinf) / (gas_con * tz * texo * (tinf - tzero) * 6481.766);
                double del1 = 1 + q;
                double del2 = 1;

                // Only index 2 lowers its exponent by 0.38 and gets a latitude factor del2; every
                // other species keeps del2 = 1.
                if (i == 2)
                {
                    del1 -= 0.38;
                    // 0.35355339059327 equals sin(π/4) cubed, so at a target latitude of zero the
                    // exponent is zero and del2 is 1; so it is with the Sun on the equator.
                    del2 = Math.pow(10.0d, 0.0277303754266 * Trig.radiansToDegrees(Math.abs(sunLatitude) * (MathUtilities.cube(Math.sin((Math.PI / 4.0d) - 0.5d * targetLatitude * Math.signum(sunLatitude))) - 0.35355339059327)));
                }

                // Index 5 adds density only above 500 km, and there the 500 km temperature takes
                // the place of tinf in both ratios; at or below 500 km it adds nothing.
                if (const_hkm > 500d && i == 5)
                {
                    // Hydrogen above 500 km
                    dens += mol_mass[5] * Math.pow(10.0d, 73.13 - (39.4 - 5.5 * Math.log10(t500)) * Math.log10(t500)) * Math.pow(t500 / temperature, del1) * Math.pow((texo - temperature) / (texo - t500), q) / avogadro;
                }
                else
                {
                    // Index 5 fails this test, so only the five con_den species are added here.
                    if (i <= 4)
                    {
                        dens += del2 * mol_mass[i] * dih * Math.pow(tinf / temperature, del1) * Math.pow((texo - temperature) / (texo - tinf), q);
                    }
                }
            }

            return dens;
        }

        /**
         * Returns the factor 10^(ftsubc + dc72Tot + dc66). It is built from a Kp term below 200
         * km, an altitude profile times a semi-annual term, and a latitude term below 500 km.
         */
        private static double calcDensityCorrection(double altitude, @Nonnull JulianDate date, double rlat, double kp)
        {
            double const_hkm = altitude / 1000d;

            // Geomagnetic correction below 200 km
            double ftsubc = 0d;
            // The Kp term applies only below 200 km; from 200 km up it stays 0.
            if (const_hkm < 200.0d)
            {
                ftsubc = ((0.012d * (kp)) + (0.000012d * (Math.exp(kp))));
            }

            // Part of density function:
            double dc72 = 6.328e-2 + 5.876e-7 * Math.pow(const_hkm, 2.331e0);
            // dc72 is an altitude profile: at 0 km it equals 6.328e-2, and the exponential damps
            // it as altitude increases.
            dc72 = dc72 * Math.exp(-2.868e-3 * const_hkm);

            // Semi-Annual Variation:
            double tc72;

            // Seasonal-Latitude:
            double tslrc;
            double glbrhc;
            double offset;

            // Years since 1958
            double daysElapsed = date.subtract(JD1970).getTotalDays() + JD1970.getTotalDays() - JD1958.getTotalDays();
            // daysElapsed is the date's offset from JD1970 plus the gap between JD1970 and JD1958,
            // which gives days since JD1958; dividing by 365.2422 turns that into fractional
            // years.
            double yearsSince1958 = daysElapsed / 365.2422;
            // f2 lies in [0, 2], so 0.5·f2 lies in [0, 1] and the fractional power below is
            // defined.
            double f2 = 1.0d + Math.sin((2.0d * Math.PI * yearsSince1958) + 6.035d);
            // tc72 shifts the year count by at most 0.09544·0.5 = 0.04772 in either direction.
            tc72 = yearsSince1958 + (0.09544d * (Math.pow((0.5d * f2), 1.65d) - 0.5d));
            double gl = Math.sin(4.0d * Math.PI * tc72 + 4.259d);
            glbrhc = 0.3817D + 0.17829 * Math.sin((2.0d * Math.PI * tc72) + 4.137d);
            // Takes the sine of the target latitude; in dc66 the product sin·|sin| keeps the
            // latitude's sign.
            tslrc = Math.sin(rlat);
            offset = 0.02835d;
            double dc66 = 0d;

            if (const_hkm < 500d)
            {
                // Zero at exactly 90 km because of the (const_hkm − 90) factor, and computed only
                // below 500 km.
                dc66 = 0.014d * (const_hkm - 90d) * (Math.sin(2d * Math.PI * yearsSince1958 + 1.72d) * tslrc * Math.abs(tslrc)) * Math.exp(-0.0013d * (const_hkm - 90d) * (const_hkm - 90d));
            }

            double dc72Tot = (dc72 * (offset + (glbrhc * gl)));
            // When all three terms are zero, the factor is exactly 1.
            return Math.pow(10.0d, (ftsubc + dc72Tot + dc66));
        }

        // Constants:
        private static final double flat = 0.0033528133297; // Flattening of the Earth
        /**
         * Equals (1 − flat) squared; it scales the horizontal distance when the target latitude is
         * computed.
         */
        private static final double OneMinusFlatteningSquared = 0.9933056146978237;
        /**
         * Avogadro's number per mole; calcDensityHigh divides its number-density terms by it.
         */
        private static final double avogadro = 6.022045e23;
        /**
         * Appears in every (tinf − tzero) factor of the temperature and density formulas.
         */
        private static final double tzero = 183.0d;
        private static final double ra = 6356.766d; // earth radius in kilometers
        private static final double g_zero = 9.80665d; // m/s^2
        private static final double gas_con = 8.31432d; // universal gas constant
        private static final double rho_zero = 3.46e-9; // base density at 90 km
        /**
         * Used only for zfsi in calcDensity125.
         */
        private static final double om = -0.94585589;
        private static final double ddd = 40408473.978755996; // ra squared
        /**
         * Used only in the final denominator of calcDensity100.
         */
        private static final double mzero = 28.82678;

        // JulianDate Constants
        private static JulianDate JD1958 = new JulianDate(2436204.5, TimeStandard.getInternationalAtomicTime()); // TAI JulianDate for Jan 1, 1958
        /**
         * calcDensityCorrection combines the gap between this constant and JD1958 with the date's
         * offset from this constant to count days since JD1958.
         */
        private static JulianDate JD1970 = new JulianDate(2440587.5, TimeStandard.getInternationalAtomicTime()); // for Jan 1, 1970

        // Polynomial coefficients of the temperature profile below 125 km
        private static double[] con_c = {
                -8.9284375e7,
                3.542400e6,
                -5.268750e4,
                340.5e0,
                -8.0e-1 };

        // Polynomial coefficients of the temperature profile above 125 km
        private static double[] con_l = {
                10314.45,
                2.34123,
                1.579202e-03,
                -1.252487e-6,
                2.462708e-10 };

        // Polynomial coefficients of the mean molecular mass below 100 km
        private static double[] m_con = {
                -4.3509336338700e05,
                2.8275564639100e04,
                -7.6533466108000e02,
                1.1043387545000e01,
                -8.9587909950000e-02,
                3.8737586000000e-04,
                -6.9744400000000e-07 };

        // Coefficients of the density integral below 100 km
        private static double[] s_con = {
                3.144902516672729e09,
                -1.237748854832917e08,
                1.816141096520398e06,
                -1.140331079489267e04,
                2.436498612105595e01,
                8.957502869707996e-03 };

        // Temperature-dependent coefficients of the density integral below 100 km
        private static double[] s_beta = {
                -5.286448217910969e07,
                -1.663250847336828e04,
                -1.308252378125000e00,
                0d,
                0d,
                0d };

        // Polynomial coefficients used between 100 and 125 km
        private static double[] zeta_con = {
                1.985549e-11,
                -1.833490e-15,
                1.711735e-18,
                -1.021474e-21,
                3.727894e-25,
                -7.734110e-29,
                7.026942e-33 };

        // Molecule weights and number densities
        private static double[] mol_mass = { 28.0134, 39.948, 4.0026, 31.9988, 15.9994, 1.00797 };
        /**
         * Five entries against six masses, so calcDensity125 sums indices 0 through 4 only.
         */
        private static double[] num_dens = { 7.8110e-1, 9.3432e-03, 6.1471e-06, 1.61778e-01, 9.5544e-02 };

        // con_den constants, used for calculating number density above 125 km
        private static double[][] con_den = {
            new double[] { 1.093155e1, 1.186783e-3, -1.677341e-6, 1.420228e-9, -7.139785e-13, 1.969715e-16, -2.296182e-20 },
            new double[] { 8.049405  , 2.382822e-3, -3.391366e-6, 2.909714e-9, -1.481702e-12, 4.127600e-16, -4.837461e-20 },
            new double[] { 7.646886  ,-4.383486e-4,  4.694319e-7,-2.894886e-10, 9.451989e-14,-1.270838e-17, 0.000000e+00 },
            new double[] { 9.924237  , 1.600311e-3, -2.274761e-6, 1.938454e-9, -9.782183e-13, 2.698450e-16, -3.131808e-20 },
            new double[] { 1.097083e1, 6.118742e-5, -1.165003e-7, 9.239354e-11, -3.490739e-14, 5.116298e-18, 0.000000e+00 }
        };

        /**
         * Set on the first disposing call so the child evaluators are closed only once.
         */
        private boolean m_isDisposed;
        @Nonnull
        private SolarGeophysicalData m_solarGeophysicalData;
        @Nonnull
        private Ellipsoid m_bodyShape;
        private boolean m_useApproxAlt;
        private double m_solarFluxLag;
        private double m_aveSolarFluxLag;
        private double m_geoFluxLag;

        @Nonnull
        private PointEvaluator m_targetEvaluator;
        @Nonnull
        private VectorEvaluator m_sunVectorEvaluator;
        @Nonnull
        private Bounds m_limits = new Bounds();
        /**
         * Off until useForPartials is called; evaluate reads it to decide whether to compute the
         * gradient.
         */
        private boolean m_calcPartials;
    }

    /**
     * Multiplies the density gradient from the density evaluator by the partials of the target
     * position, giving density partials with respect to the requested independent variables.
     */
    private static final class PartialsEvaluator extends PartialDerivativesEvaluator
    {
        public PartialsEvaluator(
                @Nonnull EvaluatorGroup evalGroup,
                @Nonnull IPartialDifferentiable dependent,
                @Nonnull DoubleAndPartialDerivativeEvaluator densityAndCovarianceEvaluator,
                @Nonnull PartialDerivativesEvaluator positionPartialsEvaluator,
                @Nonnull List<IPartialDifferentiable> independentVariables)
        {
            // The base class receives the position evaluator's independent variables as the
            // children whose partials evaluatePartialsOfChildren supplies.
            super(evalGroup, independentVariables, dependent, positionPartialsEvaluator.getIndependentVariables());

            if (densityAndCovarianceEvaluator == null)
            {
                throw new ArgumentNullException("densityAndCovarianceEvaluator");
            }
            this.m_densityAndCovarianceEvaluator = densityAndCovarianceEvaluator;
            // Stored without its own null check; the getIndependentVariables call in the super
            // arguments already fails on null.
            this.m_posPartials = positionPartialsEvaluator;

            // Let the child know it's used for partials
            this.m_densityAndCovarianceEvaluator.useForPartials();
        }

        /**
         * Copy constructor.
         *
         * @param other The object to copy.
         * @param context The copy context.
         */
        private PartialsEvaluator(@Nonnull PartialsEvaluator other, @Nonnull CopyContext context)
        {
            super(other, context);

            m_densityAndCovarianceEvaluator = other.m_densityAndCovarianceEvaluator;
            m_posPartials = other.m_posPartials;

            // References are remapped first so that the useForPartials call below reaches the
            // copied density evaluator, whose copy constructor leaves partials mode off.
            updateEvaluatorReferences(context);

            // Let the child know it's used for partials
            m_densityAndCovarianceEvaluator.useForPartials();
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context)
        {
            m_densityAndCovarianceEvaluator = context.<DoubleAndPartialDerivativeEvaluator>updateReference(m_densityAndCovarianceEvaluator);
            m_posPartials = context.<PartialDerivativesEvaluator>updateReference(m_posPartials);
        }

        @Override
        public Object clone(CopyContext context)
        {
            return new PartialsEvaluator(this, context);
        }

        @Override
        protected void dispose(boolean disposing)
        {
            if (!m_isDisposed && disposing)
            {
                m_isDisposed = true;
                m_densityAndCovarianceEvaluator.close();
                m_posPartials.close();
            }
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection nativeAvailability)
        {
            return EvaluatorHelper.getAvailabilityIntervals(nativeAvailability, m_posPartials, m_densityAndCovarianceEvaluator);
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate time)
        {
            return EvaluatorHelper.allEvaluatorsAreAvailable(time, m_posPartials, m_densityAndCovarianceEvaluator);
        }

        @Override
        public boolean getIsTimeVarying()
        {
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_posPartials, m_densityAndCovarianceEvaluator);
        }

        @Override
        public boolean getIsThreadSafe()
        {
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_posPartials, m_densityAndCovarianceEvaluator);
        }

        @Override
        public Matrix evaluatePartialsOfChildren(@Nonnull JulianDate time)
        {
            // The result carries a gradient only because the constructor put the density evaluator
            // into partials mode; otherwise its partials would be null.
            DoubleAndPartials densityData = m_densityAndCovarianceEvaluator.evaluate(time);
            Matrix densityPartials = densityData.getPartials();
            Matrix positionPartials = m_posPartials.evaluate(time);

            // Chain rule: the density gradient with respect to x, y, z times the partials of x, y,
            // z with respect to the independent variables.
            return Matrix.multiply(densityPartials, positionPartials);
        }

        private PartialDerivativesEvaluator m_posPartials;
        @Nonnull
        private DoubleAndPartialDerivativeEvaluator m_densityAndCovarianceEvaluator;
        private boolean m_isDisposed;
    }

    /**
     * Exposes only the scalar density from the density evaluator and drops any gradient.
     */
    private static final class DensityEvaluator extends ScalarEvaluator
    {
        public DensityEvaluator(
                @Nonnull EvaluatorGroup group,
                @Nonnull DoubleAndPartialDerivativeEvaluator densityAndCovarianceEvaluator)
        {
            super(group);

            if (densityAndCovarianceEvaluator == null)
            {
                throw new ArgumentNullException("densityAndCovarianceEvaluator");
            }

            this.m_densityAndCovarianceEvaluator = densityAndCovarianceEvaluator;
        }

        /**
         * Copy constructor.
         *
         * @param other The object to copy.
         * @param context The copy context.
         */
        private DensityEvaluator(@Nonnull DensityEvaluator other, @Nonnull CopyContext context)
        {
            super(other, context);
            m_densityAndCovarianceEvaluator = other.m_densityAndCovarianceEvaluator;
            // Replaces the copied reference with its counterpart from the copy context.
            updateEvaluatorReferences(context);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context)
        {
            m_densityAndCovarianceEvaluator = context.<DoubleAndPartialDerivativeEvaluator>updateReference(m_densityAndCovarianceEvaluator);
        }

        @Override
        public Object clone(CopyContext context)
        {
            return new DensityEvaluator(this, context);
        }

        @Override
        protected void dispose(boolean disposing)
        {
            if (!m_isDisposed && disposing)
            {
                m_isDisposed = true;
                m_densityAndCovarianceEvaluator.close();
            }
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection nativeAvailability)
        {
            // Availability, time variation and thread safety are all taken unchanged from the
            // density evaluator.
            return m_densityAndCovarianceEvaluator.getAvailabilityIntervals(nativeAvailability);
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate time)
        {
            return m_densityAndCovarianceEvaluator.isAvailable(time);
        }

        @Override
        public boolean getIsTimeVarying()
        {
            return m_densityAndCovarianceEvaluator.getIsTimeVarying();
        }

        @Override
        public boolean getIsThreadSafe()
        {
            return m_densityAndCovarianceEvaluator.getIsThreadSafe();
        }

        @Override
        public Double evaluate(@Nonnull JulianDate time)
        {
            // Unboxes the value of the density evaluator's result; if that evaluator is in
            // partials mode, its gradient is still computed and then ignored here.
            return m_densityAndCovarianceEvaluator.evaluate(time).getValue();
        }

        // Only the value is provided; no derivatives are computed
        @Override
        @Nonnull
        public Motion1<Double> evaluate(@Nonnull JulianDate time, int derivativeOrder)
        {
            return new Motion1<Double>(new Double[] { evaluate(time) });
        }

        @Nonnull
        private DoubleAndPartialDerivativeEvaluator m_densityAndCovarianceEvaluator;
        private boolean m_isDisposed;
    }
}
