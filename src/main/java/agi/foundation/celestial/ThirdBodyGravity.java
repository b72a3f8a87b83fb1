package agi.foundation.celestial;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.celestial.internals.CartesianAndPartialDerivativeEvaluator;
import agi.foundation.celestial.internals.CartesianAndPartials;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ArgumentOutOfRangeException;
import agi.foundation.compatibility.ListHelper;
import agi.foundation.compatibility.ObjectHelper;
import agi.foundation.compatibility.Predicate;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.DenseMatrix;
import agi.foundation.coordinates.Matrix;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.PointInReferenceFrame;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.advanced.IPartialDifferentiable;
import agi.foundation.numericalmethods.advanced.PartialDerivativesEvaluator;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

/**
 *  A set of third body points, each with a gravitational parameter.
 *  This is similar to {@link NewtonianPointGravity}, but it accepts
 *  objects that are not modeled {@link CelestialPointBody}s.
 * 
 *  @see NewtonianPointGravity
 */
public class ThirdBodyGravity extends ForceModel implements IPartialDifferentiable
{
    /* Private data */
    private ArrayList<ThirdBodyInfo> m_thirdBodies;
    private Point m_targetPoint;
    private CentralBody m_centralBody;

    /** Constructor for ThirdBodyGravity. */

    public ThirdBodyGravity()
    {
        // This role and kind match those given to GravityEvaluator.
        super(RoleOfForce.PERTURBATION, KindOfForce.NEWTONIAN_SPECIFIC_FORCE);

        // The default central body is the Earth of the current context's CentralBodiesFacet. The
        // target point stays null until it is set, and the evaluator getters reject a null target.
        m_centralBody = CentralBodiesFacet.getFromContext().getEarth();
        m_thirdBodies = new ArrayList<ThirdBodyInfo>();
    }

    /** Constructor for ThirdBodyGravity. 
    @param targetPoint The point that will be affected by the third body gravity. */
    public ThirdBodyGravity(Point targetPoint)
    {
        this();

        this.m_targetPoint = targetPoint;
    }

    /** Copy constructor for ThirdBodyGravity copies an existing instance.
      @param original The original object being copied or cloned.
      @param context Used to resolve references to copied objects.
    */
    protected ThirdBodyGravity(final @Nonnull ThirdBodyGravity original, final @Nonnull CopyContext context)
    {
        super(original, context);
        m_centralBody = context.updateReference(original.m_centralBody);
        m_targetPoint = context.updateReference(original.m_targetPoint);

        // Like the central body and target, each third body's Point is passed through the context.
        m_thirdBodies = new ArrayList<ThirdBodyInfo>(original.m_thirdBodies.size());
        for (final ThirdBodyInfo info : original.m_thirdBodies)
        {
            m_thirdBodies.add(new ThirdBodyInfo(info.getName(), context.updateReference(info.getPosition()), info.getGravitationalParameter()));
        }
    }

    /**
      Clones this instance.
      @param context Used to resolve references to copied objects.
      @return A cloned object.
    */
    public Object clone(final CopyContext context)
    {
        return new ThirdBodyGravity(this, context);
    }

    /**
      Determines whether this instance has the same definition as the specified object.
      @param other The object to be tested for equality.
      @return True if the instance definitions are identical.
          Children of this instance and the other instance that aren't part of either instance's definition are not tested.
    */
    protected final boolean checkForSameDefinition(final ForceModel other)
    {
        ThirdBodyGravity otherAsType = other instanceof ThirdBodyGravity ? (ThirdBodyGravity)other : null;

        // The final call goes to the ThirdBodyGravity overload, which lets a subclass add its own
        // fields to the comparison.
        return otherAsType != null
            && areSameDefinition(m_centralBody, otherAsType.m_centralBody)
            && areSameDefinition(m_targetPoint, otherAsType.m_targetPoint)
            && collectionsAreEqualUnordered(m_thirdBodies, otherAsType.m_thirdBodies)
            && checkForSameDefinition(otherAsType);
    }

    /**
      Determines whether this instance has the same definition as the specified object.
      @param other The ThirdBodyGravity to be tested for equality.
      @return True if the entire object definitions are identical.
    */
    protected boolean checkForSameDefinition(final ThirdBodyGravity other)
    {
        // This matches the exact class only, so a subclass instance never equals one unless it
        // overrides this method.
        return other != null && other.getClass() == ThirdBodyGravity.class;
    }

    /**
      Calculates the definition hash code (the combined hash code of all defining properties in this type) for the current instance.
      @return The hash code of the current definition.
      
      Warning: The hash code (and definition) of this class can change if any of its properties or the properties of any of it's child objects are altered.
      
    */
    protected int computeCurrentDefinitionHashCode()
    {
        return HashCode.combine(520113311, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_centralBody), getDefinitionHashCode(m_targetPoint), getCollectionHashCode(m_thirdBodies));
    }

    /** {@inheritDoc}  */
    public void enumerateDependencies(final DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        enumerator.enumerate(m_centralBody);
        enumerator.enumerate(m_targetPoint);
        enumerator.enumerateAnyObjectCollection(m_thirdBodies);
    }

    /// Tests two collections for equality by seeing if they have the same elements.
    private static boolean collectionsAreEqualUnordered(final Collection<ThirdBodyInfo> left, final Collection<ThirdBodyInfo> right)
    {
        // Containment uses ThirdBodyInfo.equals, so order does not matter. Repeat counts are not
        // compared, so [a, a, b] matches [a, b, b]. Such lists are rejected anyway once an
        // evaluator is built.
        if (left.size() != right.size())
        {
            return false;
        }

        for (ThirdBodyInfo element : left)
        {
            if (!right.contains(element))
            {
                return false;
            }
        }

        return true;
    }

    /// The number of dimensions in the vector returned from this ForceModel (always 3).
    public final int getDimension()
    {
        return 3;
    }

    /** The point experiencing the third body gravity. */
    public final Point getTargetPoint()
    {
        return m_targetPoint;
    }
    /** The point experiencing the third body gravity. */
    public final void setTargetPoint(final Point value)
    {
        throwIfFrozen();
        m_targetPoint = value;
    }

    /** The central body whose inertial frame is used to compute the gravity. */
    public final CentralBody getCentralBody()
    {
        return m_centralBody;
    }
    /** The central body whose inertial frame is used to compute the gravity. */
    public final void setCentralBody(final CentralBody value)
    {
        throwIfFrozen();
        m_centralBody = value;
    }

    /** The points causing the third body gravity. */
    public final java.util.List<ThirdBodyInfo> getThirdBodies()
    {
        // This returns the live list, so changes made through it apply directly to this force
        // model.
        return m_thirdBodies;
    }

    /**
      Adds a point causing the third body gravity.
      @param name The name of the body.
      @param position The position of the body.
      @param gravitationalParameter The gravitational parameter of the body in m^3/s^2.
     */
    public final void addThirdBody(final @Nonnull String name, final @Nonnull Point position, final double gravitationalParameter)
    {
        // ThirdBodyInfo rejects a null name, a null position, and a parameter of zero or below.
        // Duplicates are accepted here and rejected only when an evaluator is built.
        m_thirdBodies.add(new ThirdBodyInfo(name, position, gravitationalParameter));
    }

    /**
      Removes the third body from the list of third bodies experiencing gravity.  
      @param name The name of the third body object to remove.
      If found and removed, this method returns true.  If the third body is not present in the list, this method returns false.
     */
    public final boolean removeThirdBody(final String name)
    {
        // Only the first entry with this name is removed. ObjectHelper.equals is used so that a
        // null name can be compared.
        for (int i = 0; i < m_thirdBodies.size(); i++)
        {
            if (ObjectHelper.equals(m_thirdBodies.get(i).getName(), name))
            {
                m_thirdBodies.remove(i);
                return true;
            }
        }

        return false;
    }

    /**
      Removes the third body from the list of third bodies experiencing gravity. 
      @param position The position of the third body to remove.
      If found and removed, this method returns true.  If the third body is not present in the list, this method returns false.
     */
    public final boolean removeThirdBody(final Point position)
    {
        for (int i = 0; i < m_thirdBodies.size(); i++)
        {
            // This compares by reference, so a different Point with the same definition does not
            // match, unlike ThirdBodyInfo.equals. Only the first match is removed.
            if (m_thirdBodies.get(i).getPosition() == position)
            {
                m_thirdBodies.remove(i);
                return true;
            }
        }

        return false;
    }

    /**
      Removes the third body gravitational parameter from the list of third bodies experiencing gravity.  
      @param gravitationalParameter The gravitational parameter of the body in m^3/s^2.
      If found and removed, this method returns true.  If the third body gravitational parameter is not present in the list, this method returns false.
     */
    public final boolean removeThirdBody(final double gravitationalParameter)
    {
        for (int i = 0; i < m_thirdBodies.size(); i++)
        {
            // This uses exact double equality, and only the first entry with that parameter is
            // removed.
            if (m_thirdBodies.get(i).getGravitationalParameter() == gravitationalParameter)
            {
                m_thirdBodies.remove(i);
                return true;
            }
        }

        return false;
    }

    /**
      Finds the index of the third body from the list of third bodies experiencing gravity.  
      @param name The name of the third body object to find the index of.
      If found, this method returns the index of the third body.  If the third body is not present in the list, this method returns -1.
     */
    public final int indexOf(final String name)
    {
		return (ListHelper.findIndex(m_thirdBodies,new Predicate<ThirdBodyInfo>() {
			public boolean invoke(final ThirdBodyInfo x) {
			// Returns the first matching index, or -1 when no name matches.
			return ObjectHelper.equals(x.getName(), name);						
		}}));
	   }

    /**
      Finds the index of the third body from the list of third bodies experiencing gravity.
      @param position The position of the third body to find the index of.
      If found, this method returns the index of the third body.  If the third body is not present in the list, this method returns -1.
     */
    public final int indexOf(final Point position)
    {
		  return (ListHelper.findIndex(m_thirdBodies, new Predicate<ThirdBodyInfo>() {
			  public boolean invoke(final ThirdBodyInfo x) {
			   // Reference identity, as in removeThirdBody(Point).
			   return x.getPosition() == position;						
		  }}));
	   }

    /**
      Finds the index of the third body from the list of third bodies experiencing gravity.
      @param gravitationalParameter The gravitational parameter of the body in m^3/s^2.
      If found, this method returns the index of the third body.  If the third body is not present in the list, this method returns -1.
     */
    public final int indexOf(final double gravitationalParameter)
    {
		  return (ListHelper.findIndex(m_thirdBodies, new Predicate<ThirdBodyInfo>() {
			  public boolean invoke(final ThirdBodyInfo x) {
			   // Exact double equality; returns the first match or -1.
			   return x.getGravitationalParameter() == gravitationalParameter;						
		  }}));
	   }

    /** Removes all third bodies experiencing gravity. */
    public final void clearThirdBodies()
    {
        m_thirdBodies.clear();
    }

    /**
      Creates an evaluator for the force from the third body gravity on this instance's TargetPoint.
      @param evaluatorCache The caching mechanism for the evaluator.
      @return An evaluator for the specified force model.
    */
    public ForceEvaluator getForceEvaluator(final EvaluatorGroup evaluatorCache)
    {
        if (evaluatorCache == null)
        {
            throw new ArgumentNullException("group");
        }

        // Creation goes through the group's callback instead of calling createEvaluator directly,
        // so the group decides when a new evaluator is built.
        return evaluatorCache.createEvaluator(new EvaluatorGroup.Callback0<ForceEvaluator>(this, "createEvaluator", new Class<?>[] { EvaluatorGroup.class }) //
            { public ForceEvaluator invoke(EvaluatorGroup group) { return createEvaluator(group); }});
    }

    /** {@inheritDoc} */
    public void buildForceEvaluator(final ResultantForceBuilder builder, final EvaluatorGroup group)
    {
        if (builder == null)
        {
            throw new ArgumentNullException("builder");
        }

        if (group == null)
        {
            throw new ArgumentNullException("group");
        }

        // The force is registered as a perturbation, matching the role given in the constructor.
        builder.getPerturbationForces().add(getForceEvaluator(group));
    }

    /**
      Creates an evaluator for the force from the third body gravity.
      @param evaluatorCache The cache that stores evaluators.
      @return An evaluator for the third body gravity force.
    */
    private @Nonnull ForceEvaluator createEvaluator(final @Nonnull EvaluatorGroup evaluatorCache)
    {
        // This throws PropertyInvalidException for a missing central body or target, an empty body
        // list, or duplicate bodies.
        return new GravityEvaluator(evaluatorCache, getGravityAndCovarianceEvaluator(evaluatorCache));
    }

    /** {@inheritDoc}  */
    public final PartialDerivativesEvaluator getPartialDerivativesEvaluator(final List<IPartialDifferentiable> independentVariables, final EvaluatorGroup evaluatorCache)
    {
        if (independentVariables == null)
        {
            throw new ArgumentNullException("independentVariables");
        }

        if (evaluatorCache == null)
        {
            throw new ArgumentNullException("group");
        }

        // Check define
        PropertyInvalidException.validateNonNull(getCentralBody(), "CentralBody");
        PropertyInvalidException.validateNonNull(getTargetPoint(), "TargetPoint");
        // These checks run here, before the callback, and run again in
        // getGravityAndCovarianceEvaluator, which also rejects duplicates.
        if (getThirdBodies().size() == 0)
        {
            throw new PropertyInvalidException("ThirdBodies", PropertyInvalidException.PropertyCannotHaveZeroElements);
        }

        return evaluatorCache.createEvaluator(new EvaluatorGroup.Callback1<PartialDerivativesEvaluator, List<IPartialDifferentiable>>(this, "createPartialEvaluator", new Class<?>[] { EvaluatorGroup.class, List.class }) //
            { public PartialDerivativesEvaluator invoke(EvaluatorGroup group, List<IPartialDifferentiable> independentVariables) { return createPartialEvaluator(group, independentVariables); }}, independentVariables);
    }

    @Nonnull
    private PartialDerivativesEvaluator createPartialEvaluator(final @Nonnull EvaluatorGroup evaluatorCache, final @Nonnull List<IPartialDifferentiable> independentVariables)
    {
        // The inertial position of the target.
        GravityAndCovarianceEvaluator gravityEvaluator = getGravityAndCovarianceEvaluator(evaluatorCache);
        // The target is observed in the same inertial frame as in
        // createGravityAndCovarianceEvaluator. This keeps the position partials and the
        // acceleration partials in matching axes for the product in evaluatePartialsOfChildren.
        PointInReferenceFrame posInertial = new PointInReferenceFrame(getTargetPoint(), getCentralBody().getInertialFrame());
        PartialDerivativesEvaluator posPartial = posInertial.getPartialDerivativesEvaluator(independentVariables, evaluatorCache);

        return new PartialsEvaluator(evaluatorCache, this, gravityEvaluator, posPartial, independentVariables);
    }

    @Nonnull
    private GravityAndCovarianceEvaluator getGravityAndCovarianceEvaluator(final @Nonnull EvaluatorGroup evaluatorCache)
    {
        if (evaluatorCache == null)
        {
            throw new ArgumentNullException("group");
        }

        // Check define
        PropertyInvalidException.validateNonNull(getCentralBody(), "CentralBody");
        PropertyInvalidException.validateNonNull(getTargetPoint(), "TargetPoint");
        if (m_thirdBodies.size() == 0)
        {
            throw new PropertyInvalidException("ThirdBodies", PropertyInvalidException.PropertyCannotHaveZeroElements);
        }

        // No duplicates
        for (int i = 0; i < m_thirdBodies.size(); ++i)
        {
            for (int j = i + 1; j < m_thirdBodies.size(); ++j)
            {
                if (m_thirdBodies.get(i).equals(m_thirdBodies.get(j)))
                {
                    throw new PropertyInvalidException("ThirdBodies", Localization.getGravitationalThirdBodiesCannotBeDuplicates());
                }
            }
        }

        return evaluatorCache.createEvaluator(new EvaluatorGroup.Callback0<GravityAndCovarianceEvaluator>(this, "createGravityAndCovarianceEvaluator", new Class<?>[] { EvaluatorGroup.class }) //
            { public GravityAndCovarianceEvaluator invoke(EvaluatorGroup group) { return createGravityAndCovarianceEvaluator(group); }});
    }

    @Nonnull
    private GravityAndCovarianceEvaluator createGravityAndCovarianceEvaluator(final @Nonnull EvaluatorGroup evaluatorCache)
    {
        // All positions, and the resulting acceleration, are expressed in the central body's
        // inertial frame.
        ReferenceFrame inertial = getCentralBody().getInertialFrame();
        PointEvaluator posEvaluator = GeometryTransformer.observePoint(getTargetPoint(), inertial, evaluatorCache);

        // The two lists are parallel: index i of the evaluators pairs with index i of the
        // parameters, and evaluate relies on that pairing.
        ArrayList<PointEvaluator> thirdBodyEvaluators = new ArrayList<PointEvaluator>(m_thirdBodies.size());
        ArrayList<Double> gravParams = new ArrayList<Double>(m_thirdBodies.size());
        for (final ThirdBodyInfo reference : m_thirdBodies)
        {
            thirdBodyEvaluators.add(GeometryTransformer.observePoint(reference.getPosition(), inertial, evaluatorCache));
            gravParams.add(reference.getGravitationalParameter());
        }

        // The acceleration is reported in the inertial frame's axes.
        return new GravityAndCovarianceEvaluator(evaluatorCache, posEvaluator, thirdBodyEvaluators, gravParams, inertial.getAxes());
    }

    private static final class GravityAndCovarianceEvaluator extends CartesianAndPartialDerivativeEvaluator
    {
        /** Creates an instance of the GravityAndCovarianceEvaluator class. */
        public GravityAndCovarianceEvaluator(final @Nonnull EvaluatorGroup evaluatorGroup, final @Nonnull PointEvaluator posEvaluator, final @Nonnull ArrayList<PointEvaluator> thirdBodyEvaluators, final @Nonnull ArrayList<Double> gravitationalParameters, final Axes definedIn)
        {
            super(evaluatorGroup);

            if (posEvaluator == null)
            {
                throw new ArgumentNullException("pointEvaluator");
            }

            m_pointEvaluator = posEvaluator;
            m_thirdBodyEvaluators = thirdBodyEvaluators;
            m_gravitationalParameters = gravitationalParameters;
            m_definedIn = definedIn;

            // Partials start off, and m_partials stays null until useForPartials is called.
            m_calcPartials = false;
        }

        /**
           Initializes a new instance of the GravityAndCovarianceEvaluator class based on another instance of this object.
           @param evaluatorToCopy The object being copied.
           @param context Used to resolve references to copied objects.
         */
        private GravityAndCovarianceEvaluator(final @Nonnull GravityAndCovarianceEvaluator evaluatorToCopy, final @Nonnull CopyContext context)
        {
            super(evaluatorToCopy, context);

            m_pointEvaluator = evaluatorToCopy.m_pointEvaluator;
            m_gravitationalParameters = context.updateReference(evaluatorToCopy.m_gravitationalParameters);
            // A fresh list lets updateEvaluatorReferences replace entries in this copy without
            // changing the original's list.
            m_thirdBodyEvaluators = new ArrayList<PointEvaluator>(evaluatorToCopy.m_thirdBodyEvaluators);
            m_definedIn = context.updateReference(evaluatorToCopy.m_definedIn);
            // The child references are first taken from the original and then swapped for their
            // copies here.
            updateEvaluatorReferences(context);
        }

        /**
           Resolves references to evaluators in this instance's childEvaluators.
           @param context Used to resolve references to copied evaluators.
         */
        public void updateEvaluatorReferences(final CopyContext context)
        {
            m_pointEvaluator = context.updateReference(m_pointEvaluator);
            EvaluatorHelper.updateCollectionReferences(m_thirdBodyEvaluators, context);
        }

        /**
           Clones this instance.
           @param context Used to resolve references to copied objects.
           @return A cloned object.
         */
        public Object clone(final CopyContext context)
        {
            return new GravityAndCovarianceEvaluator(this, context);
        }

        /* Private data */
        private @Nonnull ArrayList<PointEvaluator> m_thirdBodyEvaluators;
        private @Nonnull ArrayList<Double> m_gravitationalParameters;
        private Axes m_definedIn;
        private boolean m_isDisposed;
        private @Nonnull PointEvaluator m_pointEvaluator;
        private boolean m_calcPartials;
        private DenseMatrix m_partials;


        /**
         * Releases the resources used by the Resource.
         * 
         * @param disposing true to release both managed and unmanaged resources; false to release only unmanaged resources.
         * 
         * @undocumented
         */
        protected void dispose(final boolean disposing)
        {
            if (!m_isDisposed)
            {
                if (disposing)
                {
                    // The flag is set before the children are closed, so a repeated call does
                    // nothing.
                    m_isDisposed = true;

                    m_pointEvaluator.close();
                    EvaluatorHelper.dispose(m_thirdBodyEvaluators);
                }
            }
        }

        /**
          Gets the times when the evaluator is defined for the specified interval.
          @param interval The study interval for which availability is to be determined.
          @return A collection of intervals describing time periods when the evaluator is defined and available.
        */
        @Override
        public TimeIntervalCollection getAvailabilityIntervals(final TimeIntervalCollection interval)
        {
            TimeIntervalCollection result = interval;
            // The result is the intersection of the target's availability and every third body's
            // availability.
            result = EvaluatorHelper.getAvailabilityIntervals(result, m_thirdBodyEvaluators);
            result = EvaluatorHelper.getAvailabilityIntervals(result, m_pointEvaluator);
            return result;
        }

        /**
          Determines whether the evaluator can be used at the specified date and time.
          @param date The date and time at which to evaluate the object.
          @return If <b>True</b>, the object is valid and available at the given date.
        */
            @Override
        public boolean isAvailable(final @Nonnull JulianDate date)
        {
            // Every third body and the target must be available at the date.
            if (EvaluatorHelper.allEvaluatorsAreAvailable(date, m_thirdBodyEvaluators))
            {
                return m_pointEvaluator.isAvailable(date);
            }

            return false;
        }

        /// A value indicating whether the result of this evaluator depends on the current time.
        @Override
        public boolean getIsTimeVarying()
        {
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_thirdBodyEvaluators) || m_pointEvaluator.getIsTimeVarying();
        }

        /// A value indicating whether this evaluator can be used from multiple threads.
        @Override
        public boolean getIsThreadSafe()
        {
            // evaluate writes into the single m_partials matrix owned by this instance, so
            // concurrent calls would mix their sums.
            return false;
        }

        /// Makes this evaluator also calculate the partial derivatives along with the acceleration.
        public void useForPartials()
        {
            m_calcPartials = true;
            // A new 3x3 matrix is allocated on every call, so calling this again discards the
            // matrix earlier results referred to.
            m_partials = new DenseMatrix(3, 3);
        }

        /**
          The axes the values are defined in.
        */
            @Override
        public Axes getDefinedIn()
        {
            return m_definedIn;
        }

        /**
          Evaluates the gravity force and covariance matrix at the given date/time via the target's position.
          @param date The date and time at which to evaluate the object.
          @return A Cartesian and 3x3 partials matrix of the published object's force due to gravity from the given parent object.
        */
            @Override
        public CartesianAndPartials evaluate(final @Nonnull JulianDate date)
        {
            Cartesian grav = Cartesian.getZero();

            Cartesian targetPos = m_pointEvaluator.evaluate(date);
            if (m_calcPartials)
            {
                // The matrix is added to once per body, so it must be zeroed on every call.
                // Otherwise the previous date's partials would carry into this result.
                m_partials.clear();
            }

            for (int i = 0; i < m_thirdBodyEvaluators.size(); i++)
            {
                Cartesian otherPos = m_thirdBodyEvaluators.get(i).evaluate(date);
                // Each body adds mu times (relPos / |relPos|^3 - otherPos / |otherPos|^3). Both
                // positions are observed from the central body's inertial frame, so the second
                // term is the body's pull on the frame origin, which is subtracted. With mu = 1,
                // target (1, 0, 0) and body (2, 0, 0): vary = 1, constantPart = 1 / 8, and the x
                // term is 1 - 0.125 * 2 = 0.75. A body at the frame origin makes |otherPos| zero,
                // and a body at the target makes |relPos| zero; either way the result is not
                // finite.
                double constantPart = m_gravitationalParameters.get(i) / (otherPos.getMagnitude() * otherPos.getMagnitude() * otherPos.getMagnitude());
                Cartesian relPos = Cartesian.subtract(otherPos, targetPos);
                double vary = m_gravitationalParameters.get(i) / (relPos.getMagnitude() * relPos.getMagnitude() * relPos.getMagnitude());

                grav = Cartesian.add(grav, new Cartesian(vary * relPos.getX() - constantPart * otherPos.getX(), vary * relPos.getY() - constantPart * otherPos.getY(), vary * relPos.getZ() - constantPart * otherPos.getZ()));

                if (m_calcPartials)
                {
                    double magSquared = relPos.getMagnitudeSquared();
                    double xyFactor = vary * 3.0 * relPos.getX() * relPos.getY() / magSquared;
                    double xzFactor = vary * 3.0 * relPos.getX() * relPos.getZ() / magSquared;
                    double yzFactor = vary * 3.0 * relPos.getY() * relPos.getZ() / magSquared;

                    // relPos is the body minus the target, so d(relPos)/d(target) = -I. Each body
                    // therefore adds -vary * (I - 3 r r^T / |r|^2), which is symmetric, so each
                    // off-diagonal factor fills two cells. With relPos = (1, 0, 0) and vary = 1,
                    // the diagonal gets 2, -1 and -1, and the off-diagonals get 0.
                    m_partials.set(0, 0, m_partials.get(0, 0) + -vary * (1.0 - 3.0 * relPos.getX() * relPos.getX()/ magSquared)); // We can ignore the constant part, because it doesn't affect the partials.
                    m_partials.set(0, 1, m_partials.get(0, 1) + xyFactor);
                    m_partials.set(0, 2, m_partials.get(0, 2) + xzFactor);

                    m_partials.set(1, 0, m_partials.get(1, 0) + xyFactor);
                    m_partials.set(1, 1, m_partials.get(1, 1) + -vary * (1.0 - 3.0 * relPos.getY() * relPos.getY()/ magSquared));
                    m_partials.set(1, 2, m_partials.get(1, 2) + yzFactor);

                    m_partials.set(2, 0, m_partials.get(2, 0) + xzFactor);
                    m_partials.set(2, 1, m_partials.get(2, 1) + yzFactor);
                    m_partials.set(2, 2, m_partials.get(2, 2) + -vary * (1.0 - 3.0 * relPos.getZ() * relPos.getZ()/ magSquared));
                }
            }

            // The result holds m_partials itself, not a copy, so the next evaluate overwrites what
            // an earlier caller received. When partials are off, m_partials is null and that null
            // goes into the result.
            return new CartesianAndPartials(grav, m_partials);
        }
    }

    private static final class PartialsEvaluator extends PartialDerivativesEvaluator
    {
        /**
         * Initializes a new instance of the PartialsEvaluator class.
         * 
         * @param evaluatorCache The evaluator cache.
         * @param parent The parent.
         * @param accelDerivativeEvaluator The acceleration derivative evaluator.
         * @param positionMatrixEvaluator The position matrix evaluator.
         * @param variables The variables.
         */
        public PartialsEvaluator(final @Nonnull EvaluatorGroup evaluatorCache, final @Nonnull IPartialDifferentiable parent, final @Nonnull CartesianAndPartialDerivativeEvaluator accelDerivativeEvaluator, final @Nonnull PartialDerivativesEvaluator positionMatrixEvaluator, final @Nonnull List<IPartialDifferentiable> variables)
        {
            // The independent variables are taken from the position partials, because the chain
            // rule multiplies by that matrix.
            super(evaluatorCache, variables, parent, positionMatrixEvaluator.getIndependentVariables());

            if (accelDerivativeEvaluator == null)
            {
                throw new ArgumentNullException("gravityAndCovarianceEvaluator");
            }

            m_gravityAndCovarianceEvaluator = accelDerivativeEvaluator;
            m_posPartials = positionMatrixEvaluator;

            // This switches partials on in the evaluator it is given. If the group hands the same
            // gravity evaluator to a GravityEvaluator, that one also pays for the partials from
            // then on.
            m_gravityAndCovarianceEvaluator.useForPartials();
        }

        /**
         * Initializes a new instance of the PartialsEvaluator class based on another instance.
         * 
         * @param partialsEvaluatorToCopy The partials evaluator to copy.
         * @param context The context.
         */
        private PartialsEvaluator(final @Nonnull PartialsEvaluator partialsEvaluatorToCopy, final @Nonnull CopyContext context)
        {
            super(partialsEvaluatorToCopy, context);

            m_gravityAndCovarianceEvaluator = partialsEvaluatorToCopy.m_gravityAndCovarianceEvaluator;
            m_posPartials = partialsEvaluatorToCopy.m_posPartials;
            updateEvaluatorReferences(context);
            // The copy constructor of GravityAndCovarianceEvaluator does not carry the partials
            // flag. It is set again here, after updateEvaluatorReferences, so that it lands on the
            // copied evaluator and not on the original.
            m_gravityAndCovarianceEvaluator.useForPartials();
        }

        /**
         * Resolves references to evaluators in this instance's child evaluators.
         * 
         * @param context Used to resolve references to copied evaluators.
         */
        public void updateEvaluatorReferences(final CopyContext context)
        {
            m_gravityAndCovarianceEvaluator = context.updateReference(m_gravityAndCovarianceEvaluator);
            m_posPartials = context.updateReference(m_posPartials);
        }

        /**
         * Clones this instance.
         * 
         * @param context Used to resolve references to copied objects.
         * @return A cloned object.
         */
        public Object clone(final CopyContext context)
        {
            return new PartialsEvaluator(this, context);
        }


        /**
         * {@inheritDoc}
         */
        protected void dispose(final boolean disposing)
        {
            if (!m_isDisposed)
            {
                if (disposing)
                {
                    m_isDisposed = true;

                    m_gravityAndCovarianceEvaluator.close();
                    m_posPartials.close();
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        public TimeIntervalCollection getAvailabilityIntervals(final TimeIntervalCollection interval)
        {
            TimeIntervalCollection result = interval;
            result = EvaluatorHelper.getAvailabilityIntervals(result, m_posPartials);
            result = EvaluatorHelper.getAvailabilityIntervals(result, m_gravityAndCovarianceEvaluator);
            return result;
        }

        /**
         * {@inheritDoc}
         */
        public boolean isAvailable(final @Nonnull JulianDate date)
        {
            return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_posPartials, m_gravityAndCovarianceEvaluator);
        }

        /**
         * {@inheritDoc}
         */
        public boolean getIsTimeVarying()
        {
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_posPartials, m_gravityAndCovarianceEvaluator);
        }

        /**
         * {@inheritDoc}
         */
        public boolean getIsThreadSafe()
        {
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_posPartials, m_gravityAndCovarianceEvaluator);
        }

        /**
         * Evaluates the partial derivatives of each of this instance's children at the specified date and time.
         * 
         * @param date The date and time at which to evaluate the object.
         * @return The partials.
         */
        public Matrix evaluatePartialsOfChildren(final @Nonnull JulianDate date)
        {
            // Partial = accelPartial * posPartial
            return Matrix.multiply(m_gravityAndCovarianceEvaluator.evaluate(date).getPartials(), m_posPartials.evaluate(date));
        }

        /* Private data */
        /**
         * The acceleration evaluator which also computes the acceleration partials.
         */
        @Nonnull
        private CartesianAndPartialDerivativeEvaluator m_gravityAndCovarianceEvaluator;

        /**
         * The evaluator for the partial derivatives of position with respect to each of the variables.
         */
        private PartialDerivativesEvaluator m_posPartials;

        /**
         * Indicates whether this object has been disposed.
         */
        private boolean m_isDisposed;
    }

    private static final class GravityEvaluator extends ForceEvaluator
    {
        // Creates an instance of the GravityEvaluator class.
        public GravityEvaluator(final @Nonnull EvaluatorGroup evaluatorCache, final @Nonnull CartesianAndPartialDerivativeEvaluator gravityAndCovarianceEvaluator)
        {
            super(evaluatorCache, RoleOfForce.PERTURBATION, KindOfForce.NEWTONIAN_SPECIFIC_FORCE);

            if (gravityAndCovarianceEvaluator == null)
            {
                throw new ArgumentNullException("gravityAndCovarianceEvaluator");
            }

            m_gravityAndCovarianceEvaluator = gravityAndCovarianceEvaluator;
        }

        /**
           Initializes a new instance of the <b>GravityEvaluator</b> object based on another instance of this object.
           @param evaluatorToCopy The object being copied.
           @param context Used to resolve references to copied objects.
         */
        private GravityEvaluator(final @Nonnull GravityEvaluator evaluatorToCopy, final @Nonnull CopyContext context)
        {
            super(evaluatorToCopy, context);

            m_gravityAndCovarianceEvaluator = evaluatorToCopy.m_gravityAndCovarianceEvaluator;
            updateEvaluatorReferences(context);
        }

        /**
           Resolves references to evaluators in this instance's childEvaluators.
           @param context Used to resolve references to copied evaluators.
         */
        @Override
        public void updateEvaluatorReferences(final CopyContext context)
        {
            m_gravityAndCovarianceEvaluator = context.updateReference(m_gravityAndCovarianceEvaluator);
        }

        /**
           Clones this instance.
           @param context Used to resolve references to copied objects using calls to {@link agi.foundation.infrastructure.CopyContext#updateReference}.
           @return A cloned object.
         */
        @Override
        public Object clone(final CopyContext context)
        {
            return new GravityEvaluator(this, context);
        }

        /* Private data */
        private @Nonnull CartesianAndPartialDerivativeEvaluator m_gravityAndCovarianceEvaluator;
        private boolean m_isDisposed;

        /**
         * Releases the resources used by the Resource.
         * 
         * @param disposing true to release both managed and unmanaged resources; false to release only unmanaged resources.
         * 
         * @undocumented
         */
        protected void dispose(final boolean disposing)
        {
            if (!m_isDisposed)
            {
                if (disposing)
                {
                    m_isDisposed = true;

                    m_gravityAndCovarianceEvaluator.close();
                }
            }
        }

        /**
          Gets the times when the evaluator is defined for the specified interval.
          @param interval The study interval for which availability is to be determined.
          @return A collection of intervals describing time periods when the evaluator is defined and available.
        */
            @Override
        public TimeIntervalCollection getAvailabilityIntervals(final TimeIntervalCollection interval)
        {
            return EvaluatorHelper.getAvailabilityIntervals(interval, m_gravityAndCovarianceEvaluator);
        }

        /**
          Determines whether the evaluator can be used at the specified date and time.
          @param date The date and time at which to evaluate the object.
          @return If <b>True</b>, the object is valid and available at the given date.
        */
            @Override
        public boolean isAvailable(final @Nonnull JulianDate date)
        {
            return m_gravityAndCovarianceEvaluator.isAvailable(date);
        }

        /**
          Gets a value indicating whether the result of this evaluator depends on the current time.
          @return <b>True</b> if the evaluator is time-dependent; otherwise, <b>False</b>.
        */
            @Override
        public boolean getIsTimeVarying()
        {
            // This is reported as time varying without consulting the child evaluator.
            return true;
        }

        /**
          Gets a value indicating whether the evaluator can be used from multiple threads concurrently.
          @return <b>True</b> if the evaluator can be used from multiple threads; otherwise, <b>False</b>.
        */
            @Override
        public boolean getIsThreadSafe()
        {
            return m_gravityAndCovarianceEvaluator.getIsThreadSafe();
        }

        /**
          Retrieves the acceleration for the target at the given date/time via the target's position.
          @param date The date to evaluate the acceleration.
          @return The acceleration expressed as a Cartesian.
        */
            @Override
        @Nonnull
        public Cartesian evaluate(final @Nonnull JulianDate date)
        {
            // The child may also be filling partials if useForPartials was called on it. Only the
            // vector is used here.
            CartesianAndPartials acceleration = m_gravityAndCovarianceEvaluator.evaluate(date);

            return acceleration.getValue();
        }

        /**
          Gets the axes the values are expressed in.
        */
            @Override
        public Axes getDefinedIn()
        {
            return m_gravityAndCovarianceEvaluator.getDefinedIn();
        }
    }

    /** Information about a third body point to experience gravity. */
    public static class ThirdBodyInfo
    {

        /**
          Creates an instance of the <b>ThirdBodyInfo</b> class.
          @param name Sets the value of the name property.
          @param position Sets the value of the position property.
          @param gravitationalParameter Sets the value of the gravitational parameter property, in m^3/s^2.
         */
        public ThirdBodyInfo(final @Nonnull String name, final @Nonnull Point position, double gravitationalParameter)
        {
            if (name == null)
            {
                throw new ArgumentNullException("name");
            }

            if (position == null)
            {
                throw new ArgumentNullException("position");
            }

            // Zero is rejected along with negative values.
            if (gravitationalParameter <= 0.0)
            {
                throw new ArgumentOutOfRangeException("gravitationalParameter", Localization.gravitationalParameterMustBeAboveZero(gravitationalParameter));
            }

            m_name = name;
            m_position = position;
            m_gravitationalParameter = gravitationalParameter;
        }

        /* Private data */
        private @Nonnull String m_name;
        private @Nonnull Point m_position;
        private double m_gravitationalParameter;

        /** The name of the third body. */
        public final @Nonnull String getName()
        {
            return m_name;
        }

        /** The position of the third body. */
        public final @Nonnull Point getPosition()
        {
            return m_position;
        }

        /** The third body's gravitational parameter in m^3/s^2. */
        public final double getGravitationalParameter()
        {
            return m_gravitationalParameter;
        }

        /** {@inheritDoc}  */
            @Override
        public boolean equals(final Object obj)
        {
            ThirdBodyInfo other = obj instanceof ThirdBodyInfo ? (ThirdBodyInfo)obj : null;

            // Position is compared by definition, not identity, and hashCode uses the same three
            // fields so equal entries hash alike.
            return other != null && DefinitionalObject.areSameDefinition(other.m_name, m_name) && DefinitionalObject.areSameDefinition(other.m_gravitationalParameter, m_gravitationalParameter) && DefinitionalObject.areSameDefinition(m_position, other.m_position);
        }

        /** {@inheritDoc}  */
            @Override
        public int hashCode()
        {
            return HashCode.combine(DefinitionalObject.getDefinitionHashCode(m_name), DefinitionalObject.getDefinitionHashCode(m_gravitationalParameter), DefinitionalObject.getDefinitionHashCode(m_position));
        }
    }
}
