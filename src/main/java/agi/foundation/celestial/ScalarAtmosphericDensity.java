package agi.foundation.celestial;

import agi.foundation.ComponentLibrary;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.Scalar;
import agi.foundation.geometry.Vector;
import agi.foundation.geometry.VectorApparentDisplacement;
import agi.foundation.geometry.VectorTrueDisplacement;
import agi.foundation.geometry.VectorVelocity;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;

/// <summary>
/// Calculates the atmospheric density at a given input point, at the given instant
/// in time, using information from solar geophysical data and the central body specified.
/// </summary>
public abstract class ScalarAtmosphericDensity
    extends Scalar
{

    private SolarGeophysicalData m_solarGeophysicalData;
    private Point m_point;
    private Vector m_sunVector;
    private CentralBody m_centralBody;

    /// <summary>
    /// Initializes a new instance of the <see cref="ScalarAtmosphericDensity"/> class.
    /// </summary>
    protected ScalarAtmosphericDensity() {
        // The license check runs first, so an unlicensed caller fails before any facet lookup or
        // vector construction.
        ComponentLibrary.getOrbitPropagation().validateLicense();
        CentralBodiesFacet facet = CentralBodiesFacet.getFromContext();
        // The central body must be assigned before the next call, because the sun vector is built
        // from this body's center of mass. Reordering these lines would build it from null.
        this.m_centralBody = facet.getEarth();
        // The default sun vector is the apparent one; callers can switch with setTrueSunPosition.
        setApparentSunPosition();
    }

    /// <summary>
    /// Initializes a new instance of the <see cref="ScalarAtmosphericDensity"/> class.
    /// </summary>
    /// <param name="targetPoint">The location where atmospheric density is evaluated.</param>
    /// <param name="solarGeophysicalData">Information about solar geophysical activity.</param>
    protected ScalarAtmosphericDensity(Point targetPoint, SolarGeophysicalData solarGeophysicalData) {
        // Chains to the default constructor, which gives the license check, Earth as central body
        // and the apparent sun vector. Only the point and the data are set here.
        this();

        m_point = targetPoint;
        m_solarGeophysicalData = solarGeophysicalData;
    }

    /// <summary>
    /// Initializes a new instance of the <see cref="ScalarAtmosphericDensity"/> class.
    /// </summary>
    /// <param name="targetPoint">The location where the atmospheric density is evaluated.</param>
    /// <param name="solarGeophysicalData">The solar geophysical data.</param>
    /// <param name="centralBody">The central body that contains the input targeted point.</param>
    /// <param name="sunVector">The vector pointing to the Sun.</param>
    protected ScalarAtmosphericDensity(Point targetPoint, SolarGeophysicalData solarGeophysicalData, CentralBody centralBody, Vector sunVector) {
        // This overload does not chain to the default constructor, so the central body and sun
        // vector come only from the arguments, with no Earth or apparent-sun default.
        ComponentLibrary.getOrbitPropagation().validateLicense();

        m_point = targetPoint;
        m_centralBody = centralBody;
        m_sunVector = sunVector;
        m_solarGeophysicalData = solarGeophysicalData;
    }

    /**
     * Each reference goes through the copy context, so objects the context has already remapped
     * are shared by the copy instead of pointing back at the original graph.
     */
    protected ScalarAtmosphericDensity(@Nonnull ScalarAtmosphericDensity value, @Nonnull CopyContext context) {
        super(value, context);
        m_point = context.updateReference(value.m_point);
        m_sunVector = context.updateReference(value.m_sunVector);
        m_centralBody = context.updateReference(value.m_centralBody);
        m_solarGeophysicalData = context.updateReference(value.m_solarGeophysicalData);
    }

    protected final boolean checkForSameDefinition(Scalar scalar) {
        ScalarAtmosphericDensity scalarAtmosphericDensity = scalar instanceof ScalarAtmosphericDensity ? (ScalarAtmosphericDensity)scalar : null;
        return scalarAtmosphericDensity != null
            && areSameDefinition(m_point, scalarAtmosphericDensity.m_point)
            && areSameDefinition(m_centralBody, scalarAtmosphericDensity.m_centralBody)
            && areSameDefinition(m_sunVector, scalarAtmosphericDensity.m_sunVector)
            && areSameDefinition(m_solarGeophysicalData, scalarAtmosphericDensity.m_solarGeophysicalData)
            && checkForSameDefinition(scalarAtmosphericDensity);
    }

    /**
     * Subclasses compare their own extra settings here; it runs only after the base fields have
     * matched.
     */
    protected abstract boolean checkForSameDefinition(ScalarAtmosphericDensity scalar);

    @Override
    protected int computeCurrentDefinitionHashCode() {
        // Must stay consistent with checkForSameDefinition: objects with the same definition must
        // combine the same field hashes.
        return HashCode.combine(new int[] {
            1237124,
            super.computeCurrentDefinitionHashCode(),
            DefinitionalObject.getDefinitionHashCode(m_centralBody),
            DefinitionalObject.getDefinitionHashCode(m_sunVector),
            DefinitionalObject.getDefinitionHashCode(m_point),
            DefinitionalObject.getDefinitionHashCode(m_solarGeophysicalData)
        });
    }

    /// <summary>
    /// Enumerates the set of objects that this object directly depends on.
    /// </summary>
    /// <param name="enumerator">An enumerator to which the dependencies are enumerated.</param>
    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);
        enumerator.enumerate(m_point);
        enumerator.enumerate(m_sunVector);
        enumerator.enumerate(m_centralBody);
        enumerator.enumerateAnyObject(m_solarGeophysicalData);
    }

    public abstract double getLowerHeightLimit();

    public abstract double getUpperHeightLimit();

    public abstract void setUpperHeightLimit(double value);

    /// <summary>
    /// Gets the point at which atmospheric density is evaluated.
    /// </summary>
    /// <value>A <see cref="Point"/> instance.</value>
    public final Point getTargetPoint() {
        return this.m_point;
    }

    public final void setTargetPoint(Point value) {
        // Throws once the object is frozen, so a definition cannot change while something relies
        // on it. The other setters do the same.
        throwIfFrozen();

        this.m_point = value;
    }

    /// <summary>
    /// Gets the vector pointing to the sun.
    /// </summary>
    /// <value>A <see cref="Vector"/> instance.</value>
    public final Vector getVectorToSun() {
        return m_sunVector;
    }

    public final void setVectorToSun(Vector value) {
        throwIfFrozen();

        this.m_sunVector = value;
    }

    /// <summary>
    /// Sets the vector pointing to the sun to be based on objects at the apparent time.
    /// </summary>
    public final void setApparentSunPosition() {
        CentralBodiesFacet facet = CentralBodiesFacet.getFromContext();
        SunCentralBody sun = facet.getSun();
        SolarSystemBarycenter ssbarycentre = facet.getSolarSystemBarycenter();
        // Displacement from the central body's center of mass to the Sun's, in the barycenter's
        // inertial frame. The observer velocity is the central body's velocity in that frame.
        VectorApparentDisplacement sunVector = new VectorApparentDisplacement(
            getCentralBody().getCenterOfMassPoint(), sun.getCenterOfMassPoint(), ssbarycentre.getInertialFrame(), new VectorVelocity(getCentralBody().getCenterOfMassPoint(), ssbarycentre.getInertialFrame()));
        // Asks the aberration adjustment to keep the vector's length and change only its
        // direction.
        sunVector.setConserveDistanceForAberration(true);
        setVectorToSun(sunVector);
    }

    /// <summary>
    /// Sets the vector pointing to the sun to be based on objects at the true time.
    /// </summary>
    public final void setTrueSunPosition() {
        CentralBodiesFacet facet = CentralBodiesFacet.getFromContext();
        SunCentralBody sun = facet.getSun();
        // True displacement takes no frame or observer velocity, unlike the apparent version
        // above.
        VectorTrueDisplacement sunVector = new VectorTrueDisplacement(getCentralBody().getCenterOfMassPoint(), sun.getCenterOfMassPoint());
        setVectorToSun(sunVector);
    }

    /// <summary>
    /// Gets information about solar geophysical activity.
    /// </summary>
    /// <value>A <see cref="SolarGeophysicalData"/> instance.</value>
    public final SolarGeophysicalData getSolarGeophysicalData() {
        return m_solarGeophysicalData;
    }

    public final void setSolarGeophysicalData(SolarGeophysicalData value) {
        throwIfFrozen();

        this.m_solarGeophysicalData = value;
    }

    /// <summary>
    /// Gets the central body associated with the target point at which the density is evaluated.
    /// </summary>
    /// <value>A <see cref="CentralBody"/> instance.</value>
    public CentralBody getCentralBody() {
        return m_centralBody;
    }

    /**
     * The sun vector is not rebuilt here; it still starts at the previous body's center of mass.
     * Call setApparentSunPosition or setTrueSunPosition afterwards to re-anchor it.
     */
    public void setCentralBody(CentralBody value) {
        throwIfFrozen();
        this.m_centralBody = value;
    }
}
