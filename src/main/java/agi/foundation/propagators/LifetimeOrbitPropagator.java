package agi.foundation.propagators;

import agi.foundation.ComponentLibrary;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.Trig;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.celestial.ScalarAtmosphericDensity;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.KozaiIzsakMeanElements;
import agi.foundation.coordinates.OrbitalElements;
import agi.foundation.geometry.CartesianParameter;
import agi.foundation.geometry.ParameterizedPoint;
import agi.foundation.geometry.ParameterizedVector;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ParameterAction;
import agi.foundation.infrastructure.ParameterizedMotionEvaluator2;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;

import javax.annotation.Nonnull;

/**
 * Configuration for an orbit lifetime run. Setters call throwIfFrozen, so a frozen instance cannot
 * be changed. A new field must be added to the copy constructor, checkForSameDefinition and
 * computeCurrentDefinitionHashCode together, or copies and definition comparisons will disagree.
 */
public final class LifetimeOrbitPropagator extends DefinitionalObject
{
    private ScalarAtmosphericDensity m_densityDefinition;

    /**
     * Initializes a new instance. 
     */
    public LifetimeOrbitPropagator()
    {
        // The license check runs only here. The private copy constructor does not repeat it.
        ComponentLibrary.getOrbitPropagation().validateLicense();
    }

    /**
     * Copy constructor
     *@param right
     *         The instance to copy.
     *@param context
     *         The copy context to use when copying the instance.
     */
    private LifetimeOrbitPropagator(@Nonnull LifetimeOrbitPropagator right, @Nonnull CopyContext context)
    {
        super(right, context);
        // Definitional references go through context.updateReference so the copy context decides
        // which instance the copy points at. The other fields are assigned directly.
        m_centralBody = context.updateReference(right.m_centralBody);
        m_decayAltitude = right.m_decayAltitude;
        m_densityDefinition = context.updateReference(right.m_densityDefinition);
        m_dragCoefficient = right.m_dragCoefficient;
        m_dragCrossSectionalArea = right.m_dragCrossSectionalArea;
        m_durationLimit = right.m_durationLimit;
        m_initialConditions = context.updateReference(right.m_initialConditions);
        m_initialEpoch = right.m_initialEpoch;
        m_numberOfGaussianQuadratures = right.m_numberOfGaussianQuadratures;
        m_orbitCountLimit = right.m_orbitCountLimit;
        m_orbitLimitType = right.m_orbitLimitType;
        m_orbitsPerCalculation = right.m_orbitsPerCalculation;
        m_reflectiveCrossSectionalArea = right.m_reflectiveCrossSectionalArea;
        m_reflectivityCoefficient = right.m_reflectivityCoefficient;
        m_satelliteMass = right.m_satelliteMass;
        m_useRotatingAtmosphere = right.m_useRotatingAtmosphere;
        m_useSecondOrderOblatenessCorrection = right.m_useSecondOrderOblatenessCorrection;
    }

    /**
     *@param context
     *         The copy context to use when cloning the instance.
     */
    public Object clone(CopyContext context)
    {
        return new LifetimeOrbitPropagator(this, context);
    }

    /**
     *@param obj
     *         The object to check.
     */
    @SuppressWarnings("deprecation")
    protected boolean checkForSameDefinition(DefinitionalObject obj)
    {
        LifetimeOrbitPropagator right = obj instanceof LifetimeOrbitPropagator ? (LifetimeOrbitPropagator)obj : null;
        // Compares the same seventeen fields that the hash code combines. Keep both lists
        // identical so equal definitions always produce equal hashes.
        return right != null && areSameDefinition(m_centralBody, right.m_centralBody) && areSameDefinition(m_densityDefinition, right.m_densityDefinition) && areSameDefinition(m_decayAltitude, right.m_decayAltitude) && areSameDefinition(m_dragCoefficient, right.m_dragCoefficient) && areSameDefinition(m_dragCrossSectionalArea, right.m_dragCrossSectionalArea) && areSameDefinition(m_durationLimit, right.m_durationLimit) && areSameDefinition(m_initialConditions, right.m_initialConditions) && areSameDefinition(m_initialEpoch, right.m_initialEpoch) && areSameDefinition(m_numberOfGaussianQuadratures, right.m_numberOfGaussianQuadratures) && areSameDefinition(m_orbitCountLimit, right.m_orbitCountLimit) && areSameDefinition(m_orbitLimitType, right.m_orbitLimitType) && areSameDefinition(m_orbitsPerCalculation, right.m_orbitsPerCalculation) && areSameDefinition(m_reflectiveCrossSectionalArea, right.m_reflectiveCrossSectionalArea) && areSameDefinition(m_reflectivityCoefficient, right.m_reflectivityCoefficient) && areSameDefinition(m_satelliteMass, right.m_satelliteMass) && areSameDefinition(m_useRotatingAtmosphere, right.m_useRotatingAtmosphere) && areSameDefinition(m_useSecondOrderOblatenessCorrection, right.m_useSecondOrderOblatenessCorrection);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected int computeCurrentDefinitionHashCode()
    {
        // The leading constant seeds the hash for this type. It is followed by the base class hash
        // and then each field in the same order as checkForSameDefinition.
        return HashCode.combine(266676516, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_centralBody), getDefinitionHashCode(m_densityDefinition), getDefinitionHashCode(m_decayAltitude), getDefinitionHashCode(m_dragCoefficient), getDefinitionHashCode(m_dragCrossSectionalArea), getDefinitionHashCode(m_durationLimit), getDefinitionHashCode(m_initialConditions), getDefinitionHashCode(m_initialEpoch), getDefinitionHashCode(m_numberOfGaussianQuadratures), getDefinitionHashCode(m_orbitCountLimit), getDefinitionHashCode(m_orbitLimitType), getDefinitionHashCode(m_orbitsPerCalculation), getDefinitionHashCode(m_reflectiveCrossSectionalArea), getDefinitionHashCode(m_reflectivityCoefficient), getDefinitionHashCode(m_satelliteMass), getDefinitionHashCode(m_useRotatingAtmosphere), getDefinitionHashCode(m_useSecondOrderOblatenessCorrection));
    }

    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        // Only the central body and the density model are reported as dependencies.
        enumerator.enumerate(m_centralBody);
        enumerator.enumerate(m_densityDefinition);
    }

    /**
     * Gets or sets the planetary body used to determine gravity and atmospheric properties.
     * The default is the Earth.
     */
    public final CentralBody getCentralBody()
    {
        return m_centralBody;
    }

    public final void setCentralBody(CentralBody value)
    {
        throwIfFrozen();
        
        m_centralBody = value;
    }

    /**
     * Gets or sets a model representing the atmospheric density of the central body.
     * 
     */
    public final ScalarAtmosphericDensity getAtmosphericDensity()
    {
        return m_densityDefinition;
    }

    public final void setAtmosphericDensity(ScalarAtmosphericDensity value)
    {
        throwIfFrozen();
        
        m_densityDefinition = value;
    }

    /**
     * Gets or sets the orbit limit type.  The default is LifetimeCalculationLimitType.LIMIT_ORBIT_COUNT.
     * 
     */
    @Nonnull
    public final LifetimeCalculationLimitType getOrbitLimitType()
    {
        return m_orbitLimitType;
    }

    public final void setOrbitLimitType(@Nonnull LifetimeCalculationLimitType value)
    {
        throwIfFrozen();
        
        m_orbitLimitType = value;
    }

    /**
     * Gets or sets initial state conditions expressed using Kozai-Izsak mean elements.
     * 
     */
    public final KozaiIzsakMeanElements getInitialConditions()
    {
        return m_initialConditions;
    }

    public final void setInitialConditions(KozaiIzsakMeanElements value)
    {
        throwIfFrozen();
        
        m_initialConditions = value;
    }

    /**
     * Gets or sets the number of orbits to propagate if the OrbitLimitType is set to LimitOrbitCount or LimitAll.
     * 
     */
    public final int getOrbitCountLimit()
    {
        return m_orbitCountLimit;
    }

    public final void setOrbitCountLimit(int value)
    {
        throwIfFrozen();
        
        m_orbitCountLimit = value;
    }

    /**
     * Gets or sets the maximum the duration for which to propagate if the OrbitLimitType is set to LIMIT_DURATION or LIMIT_ALL.  The default is 100 years.
     * 
     */
    @Nonnull
    public final Duration getDurationLimit()
    {
        return m_durationLimit;
    }

    public final void setDurationLimit(@Nonnull Duration value)
    {
        throwIfFrozen();
        
        m_durationLimit = value;
    }

    /**
     * Gets or sets the number of orbits to calculate during each integration step.
     * 
     */
    public final int getOrbitsPerCalculation()
    {
        return m_orbitsPerCalculation;
    }

    public final void setOrbitsPerCalculation(int value)
    {
        throwIfFrozen();
        
        m_orbitsPerCalculation = value;
    }

    /**
     * Gets or sets the number of gaussian quadrature integration coefficients.  The default is 6.
     * 
     */
    public final int getNumberOfGaussianQuadratures()
    {
        return m_numberOfGaussianQuadratures;
    }

    public final void setNumberOfGaussianQuadratures(int value)
    {
        throwIfFrozen();
        
        m_numberOfGaussianQuadratures = value;
    }

    /**
     * Gets or sets whether the second oblateness correction should be modeled.  The default is true.
     * 
     */
    public final boolean getUseSecondOrderOblatenessCorrection()
    {
        return m_useSecondOrderOblatenessCorrection;
    }

    public final void setUseSecondOrderOblatenessCorrection(boolean value)
    {
        throwIfFrozen();
        
        m_useSecondOrderOblatenessCorrection = value;
    }

    /**
     * Gets or sets the coefficient of reflectance for the satellite.
     * 
     */
    public final double getReflectivityCoefficient()
    {
        return m_reflectivityCoefficient;
    }

    public final void setReflectivityCoefficient(double value)
    {
        throwIfFrozen();
        
        m_reflectivityCoefficient = value;
    }

    /**
     * Gets or sets the effective cross sectional area of the satellite when used during reflectivity modeling.
     * 
     */
    public final double getReflectiveCrossSectionalArea()
    {
        return m_reflectiveCrossSectionalArea;
    }

    public final void setReflectiveCrossSectionalArea(double value)
    {
        throwIfFrozen();
        
        m_reflectiveCrossSectionalArea = value;
    }

    /**
     * Gets or sets the mass, in kilograms, of the satellite.
     * 
     */
    public final double getSatelliteMass()
    {
        return m_satelliteMass;
    }

    public final void setSatelliteMass(double value)
    {
        throwIfFrozen();
        
        m_satelliteMass = value;
    }

    /**
     * Gets or sets the drag coefficient of the satellite.
     * 
     */
    public final double getDragCoefficient()
    {
        return m_dragCoefficient;
    }

    public final void setDragCoefficient(double value)
    {
        throwIfFrozen();
        
        m_dragCoefficient = value;
    }

    /**
     * Gets or sets the effective cross sectional area for drag in square meters.
     * 
     */
    public final double getDragCrossSectionalArea()
    {
        return m_dragCrossSectionalArea;
    }

    public final void setDragCrossSectionalArea(double value)
    {
        throwIfFrozen();
        
        m_dragCrossSectionalArea = value;
    }

    /**
     * Gets or sets whether a rotating atmosphere should be modeled.  The default is false.
     * 
     */
    public final boolean getUseRotatingAtmosphere()
    {
        return m_useRotatingAtmosphere;
    }

    public final void setUseRotatingAtmosphere(boolean value)
    {
        throwIfFrozen();
        
        m_useRotatingAtmosphere = value;
    }

    /**
     * Gets or sets the altitude, in meters, at which the satellite is considered to have decayed.  
     * The default is 65 kilometers.
     * 
     */
    public final double getDecayAltitude()
    {
        return m_decayAltitude;
    }

    public final void setDecayAltitude(double value)
    {
        throwIfFrozen();
        
        m_decayAltitude = value;
    }

    /**
     * Gets or sets the initial reference epoch for the propagation.
     * 
     */
    @Nonnull
    public final JulianDate getInitialEpoch()
    {
        return this.m_initialEpoch;
    }

    public final void setInitialEpoch(@Nonnull JulianDate value)
    {
        throwIfFrozen();
        
        m_initialEpoch = value;
    }

    /**
     * Calculates the orbit statistics, starting the propagation at the Initial Epoch,
     *  using the mean anomaly of the Initial Conditions, and continuing until the Decay Altitude is reached
     */
    public final OrbitLifetimeResults computeLifetime()
    {
        // The cast picks the progress-monitor overload and passes no monitor.
        return computeLifetime((ITrackCalculationProgress)null);
    }

    /**
     * Calculates the orbit statistics, starting the propagation at the Initial Epoch,
     *  using the mean anomaly of the Initial Conditions, and continuing until the Decay Altitude is reached
     */
    public final OrbitLifetimeResults computeLifetime(ITrackCalculationProgress progressMonitor)
    {
        // Only a negative drag coefficient is rejected before propagation. Zero is accepted.
        if (getDragCoefficient() < 0.0)
        {
            throw new PropertyInvalidException("DragCoefficient", PropertyInvalidException.PropertyCannotBeNegative);
        }
        
        JulianDate epoch;
        double orbitPercentage;
        double zeroToTwoPiMeanAnomaly;
        double degreesMeanAnomaly;
        double period;
        boolean rc;
        
        epoch = getInitialEpoch();
        // getInitialConditions() is dereferenced here without a check, so it must be set before
        // calling. The mean anomaly is wrapped into [0, 2π) before it is converted to degrees.
        zeroToTwoPiMeanAnomaly = Trig.zeroToTwoPi(getInitialConditions().computeMeanAnomaly());
        degreesMeanAnomaly = Trig.radiansToDegrees(zeroToTwoPiMeanAnomaly);
        // If the start is within one degree of periapsis on either side, the initial epoch is used
        // as the periapsis time. Otherwise the epoch is moved forward to the next periapsis.
        if (degreesMeanAnomaly > 1.0 && degreesMeanAnomaly < 359.0)
        {
            double[] periodReference = {0};
            // tryComputePeriod takes the reciprocal of the semimajor axis. When it returns false,
            // no period exists for the orbit and the call below throws.
            rc = OrbitalElements.tryComputePeriod(1.0/getInitialConditions().computeSemimajorAxis(), getInitialConditions().getGravitationalParameter(), periodReference);
            period = periodReference[0];
            if (!rc)
            {
                throw new IllegalStateException(Localization.getKeplerNotMeantForParabolicOrHyperbolic());
            }
            
            // Figure out the time of the next periapsis.
            orbitPercentage = ((6.283185307179586 - zeroToTwoPiMeanAnomaly) * period) / 6.283185307179586;
            epoch = getInitialEpoch().addSeconds(orbitPercentage);
        }
        
        LifetimeCalculation calculator = new LifetimeCalculation();
        // The calculator gets both the initial epoch and the periapsis epoch. They are the same
        // value when the start lies within one degree of periapsis.
        calculator.setInitialEpoch(getInitialEpoch());
        calculator.setInitialPeriapsisTime(epoch);
        calculator.setDecayAltitude(getDecayAltitude());
        calculator.setDragCoefficient(getDragCoefficient());
        calculator.setDragCrossSectionalArea(getDragCrossSectionalArea());
        calculator.setReflectiveCrossSectionalArea(getReflectiveCrossSectionalArea());
        calculator.setReflectivityCoefficient(getReflectivityCoefficient());
        calculator.setDurationLimit(getDurationLimit());
        calculator.setNumberOfGaussianQuadratures(getNumberOfGaussianQuadratures());
        calculator.setOrbitCountLimit(getOrbitCountLimit());
        calculator.setOrbitsPerCalculation(getOrbitsPerCalculation());
        calculator.setSatelliteMass(getSatelliteMass());
        calculator.setUseRotatingAtmosphere(getUseRotatingAtmosphere());
        calculator.setUseSecondOrderOblatenessCorrection(getUseSecondOrderOblatenessCorrection());
        calculator.setInitialConditions(getInitialConditions());
        // getCentralBody() must be non-null. Its shape, principal frame and axes are used below.
        calculator.setReferenceSurface(getCentralBody().getShape());
        calculator.setOrbitLimitType(getOrbitLimitType());
        
        // The density model is cloned, so setting the target point, central body and sun vector
        // changes only the copy and never the model held by this propagator.
        // getAtmosphericDensity() must be set.
        ScalarAtmosphericDensity density = (ScalarAtmosphericDensity)getAtmosphericDensity().clone(new CopyContext());
        // The position and the sun vector are each built on a CartesianParameter, so they can
        // become inputs of the evaluator instead of fixed geometry. Position is in the principal
        // frame, and the sun vector is in its axes.
        ParameterizedPoint targetPoint = new ParameterizedPoint(new CartesianParameter(), getCentralBody().getPrincipalFrame());
        density.setTargetPoint(targetPoint);
        density.setCentralBody(getCentralBody());
        ParameterizedVector vectorToSun = new ParameterizedVector(new CartesianParameter(), getCentralBody().getPrincipalFrame().getAxes());
        density.setVectorToSun(vectorToSun);
        ScalarEvaluator originalEvaluator = density.getEvaluator();
        
        // Turns the density evaluator into one that takes the target point and sun vector
        // parameters, in that order, so the calculator can supply them at each evaluation.
        ParameterizedMotionEvaluator2<Motion1<Cartesian>, Motion1<Cartesian>, Double> modifiedEvaluator = originalEvaluator.getGroup().parameterize(originalEvaluator, targetPoint.getParameter(), vectorToSun.getParameter(), ParameterAction.ALLOW_SURPLUS_PARAMETERS);
        calculator.setAtmosphericDensity(modifiedEvaluator);
        return calculator.computeLifetime(progressMonitor);
    }

    @Nonnull
    private JulianDate m_initialEpoch = new JulianDate();
    /**
     * Meters. The default of 65000.0 is 65 km.
     */
    private double m_decayAltitude = 65000.0;
    private boolean m_useRotatingAtmosphere;
    private double m_dragCrossSectionalArea;
    private double m_dragCoefficient;
    private double m_satelliteMass;
    private double m_reflectiveCrossSectionalArea;
    private double m_reflectivityCoefficient;
    private boolean m_useSecondOrderOblatenessCorrection = true;
    /**
     * Default of 6 quadrature coefficients.
     */
    private int m_numberOfGaussianQuadratures = 6;
    /**
     * Default of one orbit per integration step.
     */
    private int m_orbitsPerCalculation = 1;
    @Nonnull
    private Duration m_durationLimit = Duration.fromDays(36525d);
    /**
     * Default orbit count limit, used when the limit type is LIMIT_ORBIT_COUNT or LIMIT_ALL.
     */
    private int m_orbitCountLimit = 100000;
    private KozaiIzsakMeanElements m_initialConditions;
    @Nonnull
    private LifetimeCalculationLimitType m_orbitLimitType = LifetimeCalculationLimitType.getDefault();
    /**
     * Resolved from the CentralBodiesFacet in the current context when the instance is
     * constructed, not when the lifetime is computed.
     */
    private CentralBody m_centralBody = CentralBodiesFacet.getFromContext().getEarth();
}
