package agi.foundation.celestial;

import agi.foundation.EvaluatorGroup;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Matrix;
import agi.foundation.coordinates.Matrix3By3;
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
import agi.foundation.numericalmethods.advanced.PartialDerivativesFixed;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import java.util.List;

import javax.annotation.Nonnull;

/** Calculates and observes the acceleration due to the gravitational attraction of a central body. */
public class TwoBodyGravity extends ForceModel implements IPartialDifferentiable
{
    /**
     * Construct a new two-body gravity model instance. The value of the gravitational parameter is set to the
     * gravitational parameter of Earth. The object the gravity is calculated for is undefined.
     */
    public TwoBodyGravity()
    {
        super(RoleOfForce.PRINCIPAL, KindOfForce.NEWTONIAN_SPECIFIC_FORCE);

        // Earth is taken from the calculation context that is current at construction time, not
        // when the model is evaluated.
        m_centralBody = CentralBodiesFacet.getFromContext().getEarth();
        // Earth's gravitational parameter in m^3/s^2, matching the default central body set on the
        // line above.
        m_gravitationalParameter = 3.986004418e14;
    }

    /**
     * Construct a new two-body gravity model instance, using the gravitational parameter of Earth.
     * @param targetPoint A point for which the attraction is computed.
     */
    public TwoBodyGravity(Point targetPoint)
    {
        // this() installs the Earth body and parameter first, and only the target point is
        // overridden.
        this();
        m_targetPoint = targetPoint;
    }

    /**
     * Constructs a new instance of the {@link TwoBodyGravity} class.
     * @param targetPoint A point for which the attraction is computed
     * @param centralBody An object that represents the central body, or the body whose gravity is being felt. Gravitational force acts on targetPoint in the centralBody's direction.
     * @param gravitationalParameter The gravitational parameter of the central body, per kg
     */
    public TwoBodyGravity(Point targetPoint, CentralBody centralBody, double gravitationalParameter)
    {
        // Delegates with ignorePartials false, so partial derivatives are computed by default.
        this(targetPoint, centralBody, gravitationalParameter, false);
    }

    /**
     * Constructs a new instance of the {@link TwoBodyGravity} class.
     * @param targetPoint A point for which the attraction is computed
     * @param centralBody An object that represents the central body, or the body whose gravity is being felt. Gravitational force acts on targetPoint in the centralBody's direction.
     * @param gravitationalParameter The gravitational parameter of the central body, per kg
     * @param ignorePartials If set to {@code true}, partial derivatives are ignored. Use this in scenarios where partial derivatives aren't needed, as performance can be significantly slower when partials are computed.
     */
    @Deprecated
    @Internal
    public TwoBodyGravity(Point targetPoint, CentralBody centralBody, double gravitationalParameter, boolean ignorePartials)
    {
        super(RoleOfForce.PRINCIPAL, KindOfForce.NEWTONIAN_SPECIFIC_FORCE);
        m_ignorePartials = ignorePartials;
        m_targetPoint = targetPoint;
        m_centralBody = centralBody;
        m_gravitationalParameter = gravitationalParameter;

    }

    /**
     * Initializes a new instance of the {@link TwoBodyGravity} class.
     * @param copyFrom The instance being copied.
     * @param context The context used to make the copy.
     */
    protected TwoBodyGravity(@Nonnull TwoBodyGravity copyFrom, @Nonnull CopyContext context) {
        super(copyFrom, context);

        // The context decides whether the copy shares or replaces the referenced body and point.
        // The parameter and flag are plain values copied directly.
        m_centralBody = context.updateReference(copyFrom.m_centralBody);
        m_gravitationalParameter = copyFrom.m_gravitationalParameter;
        m_ignorePartials = copyFrom.m_ignorePartials;
        m_targetPoint = context.updateReference(copyFrom.m_targetPoint);
    }

    /**
     * Creates a new object that is a copy of the current instance.
     * @param context A CopyContext instance that controls how the clone is copied.
     * @return A new object that is a copy of this instance.
     */
    public Object clone(CopyContext context) {
        return new TwoBodyGravity(this, context);
    }

    /**
     * Used by Equals(Object).
     * @param comparand Another object to compare with.
     * @return A value indicating whether this definition is the same as the definition of other.
     */
    @Override
    final protected boolean checkForSameDefinition(ForceModel comparand) {
        TwoBodyGravity that = comparand instanceof TwoBodyGravity ? (TwoBodyGravity)comparand : null;
        // The call to checkForSameDefinition(that) has a TwoBodyGravity argument, so it binds to
        // the protected overload below rather than recursing into this method. That overload is
        // where derived classes compare their own properties.
        return that != null
            && (areSameDefinition(m_targetPoint, that.m_targetPoint)
            && areSameDefinition(m_centralBody, that.m_centralBody)
            && areSameDefinition(m_gravitationalParameter, that.m_gravitationalParameter)
            && areSameDefinition(m_ignorePartials, that.m_ignorePartials)
            && checkForSameDefinition(that));
    }

    /**
     * When overridden in derived classes, checks all the properties of this instance.
     * @param comparand Another gravity model to compare with.
     * @return A value indicating whether this definition is the same as the definition of other.
     */
    protected boolean checkForSameDefinition(TwoBodyGravity comparand) {
        // Exact class match, so a derived instance never equals a plain TwoBodyGravity unless the
        // derived type overrides this method.
        return comparand != null && comparand.getClass() == TwoBodyGravity.class;
    }

    /**
     * When overridden in a derived class, provides a hash code for the definition of this object.
     * @return A hash code based on the definition of this object.
     */
    @Override
    protected int computeCurrentDefinitionHashCode() {
        // Hashes the same fields that checkForSameDefinition compares, so equal definitions
        // produce equal hash codes. The leading constant separates this type's hashes from other
        // force models with similar fields.
        return HashCode.combine(new int[]
        {
            1697156762,
            super.computeCurrentDefinitionHashCode(),
            DefinitionalObject.getDefinitionHashCode(m_targetPoint),
            DefinitionalObject.getDefinitionHashCode(m_centralBody),
            getDefinitionHashCode(m_gravitationalParameter),
            getDefinitionHashCode(m_ignorePartials)
        });
    }

    /**
     * Enumerates the direct dependencies of this object directly into a DependencyEnumerator. By doing this, a
     * complete network of all dependencies of this object can be built up.
     * @param enumerator The object into which all direct dependencies are enumerated.
     */
    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);
        // Only the body and the target point are definitional objects. The parameter and flag are
        // covered by the hash and equality methods instead.
        enumerator.enumerate(m_centralBody);
        enumerator.enumerate(m_targetPoint);
    }

    /** Gets or sets the point that is attracted to the central body. */
    public final Point getTargetPoint() { return m_targetPoint; }
    public final void setTargetPoint(Point value) {
        // Setters throw once the object is frozen.
        throwIfFrozen();
        m_targetPoint = value;
    }
    private Point m_targetPoint;

    /** Gets or sets the body whose gravity is being felt by this model. */
    public final CentralBody getCentralBody() { return m_centralBody; }
    public final void setCentralBody(CentralBody value) {
        throwIfFrozen();
        m_centralBody = value;
    }
    private CentralBody m_centralBody;

    /** Gets or sets the gravitational parameter of the object that is being orbited in units of {@code m^3/s^2}. */
    public final double getGravitationalParameter() { return m_gravitationalParameter; }
    public final void setGravitationalParameter(double value) {
        throwIfFrozen();
        m_gravitationalParameter = value;
    }
    private double m_gravitationalParameter;

    //////////////////////////////////////////////////////////////////////////
    //                   IPartialDifferentiable Members                     //
    //////////////////////////////////////////////////////////////////////////

    /**
     * Gets the number of dimensions of this instance.
     * @return The number of dimensions.
     */
    public final int getDimension() {
        // Three components, one per acceleration axis, matching the three rows of the gradient.
        return 3;
    }

    /**
     * Calculates the TwoBody acceleration. Intended to be used in derived classes that need to calculate only a
     * portion of the model.
     * @param relative Point relative to the body
     * @param gravitationalParameter The gravitational parameter of the planet that is being orbited in units of m^3/s^2.
     * @return Gravitational attraction acceleration.
     */
    @Nonnull
    public static Cartesian calculateAcceleration(@Nonnull Cartesian relative, double gravitationalParameter) {
        // Holds |r| here and |r|^3 after the next line. A zero vector divides by zero and returns
        // non-finite components. Example: r = (7e6, 0, 0) m with mu = 3.986004418e14 gives |r|^3 =
        // 3.43e20 and an acceleration x of about -8.13 m/s^2.
        double rdotr = relative.getMagnitude();
        rdotr = rdotr * rdotr * rdotr;

        // Acceleration is -u*r / (||r||^3) m/s^2
        return relative.multiply(-gravitationalParameter / rdotr);
    }

    /**
     * Creates an evaluator for the gravitational acceleration.
     * @param group The evaluator group for the created evaluator.
     * @return An evaluator for the gravitational acceleration.
     */
    @Override
    public ForceEvaluator getForceEvaluator(EvaluatorGroup group) {
        if (group == null) throw new ArgumentNullException("group");
        // Properties are validated only when an evaluator is requested. The setters accept null
        // freely.
        PropertyInvalidException.validateNonNull(this.getTargetPoint(), "TargetPoint");
        PropertyInvalidException.validateNonNull(this.getCentralBody(), "CentralBody");
        // A value of zero passes this check and produces a zero acceleration.
        PropertyInvalidException.validateNonNegative(this.getGravitationalParameter(), "GravitationalParameter");

        // Creation goes through the group rather than calling createEvaluator directly. The name
        // string and parameter types identify the private factory below and must stay in step with
        // it.
        return group.createEvaluator(new EvaluatorGroup.Callback0<TwoBodyEvaluator>(this, "createEvaluator", new Class[]{EvaluatorGroup.class}) {
            @Override
            public TwoBodyEvaluator invoke(EvaluatorGroup evaluatorGroup) { return TwoBodyGravity.this.createEvaluator(evaluatorGroup); }
        });
    }

    /**
     * Used internally.  This method simply adds the force evaluator created by getForceEvaluator to the given ResultantForceBuilder.
     * @param builder The resultant force builder to append to.
     * @param group The evaluator group for the created evaluator.
     */
    @Override
    public void buildForceEvaluator(ResultantForceBuilder builder, EvaluatorGroup group) {
        if (builder == null) throw new ArgumentNullException("builder");
        if (group == null) throw new ArgumentNullException("group");
        // Two-body gravity is always registered as a principal force, matching the role passed to
        // the base constructors.
        builder.getPrincipalForces().add(this.getForceEvaluator(group));
    }

    @Nonnull
    private final TwoBodyEvaluator createEvaluator(@Nonnull EvaluatorGroup group)
    {
        // The target point is observed in the central body's inertial frame, so the evaluated
        // vector runs from that frame's origin to the target. The acceleration is expressed in
        // that frame's axes.
        ReferenceFrame inertial = getCentralBody().getInertialFrame();
        PointEvaluator pointEvaluator = GeometryTransformer.observePoint(this.getTargetPoint(), inertial, group);
        // The gravitational parameter is captured by value here. Setting it on the model
        // afterwards does not change evaluators that already exist.
        return new TwoBodyEvaluator(group, pointEvaluator, this.getGravitationalParameter(), inertial.getAxes());
    }

    private static final class TwoBodyEvaluator
        extends ForceEvaluator
    {
        private double m_gravitationalParameter;
        /** A pointEvaluator observing the vector from the central body to the targetPoint. */
        @Nonnull
        private PointEvaluator m_pointEvaluator;
        private Axes m_definedIn;
        private boolean m_isDisposed;

        public TwoBodyEvaluator(@Nonnull EvaluatorGroup group, @Nonnull PointEvaluator pointEvaluator, double gravitationalParameter, Axes definedIn)
        {
            super(group, RoleOfForce.PRINCIPAL, KindOfForce.NEWTONIAN_SPECIFIC_FORCE);

            // The check runs after the base constructor because Java requires super to be called
            // first.
            if (pointEvaluator == null) throw new ArgumentNullException("pointEvaluator");
            m_pointEvaluator = pointEvaluator;
            m_gravitationalParameter = gravitationalParameter;
            m_definedIn = definedIn;
        }

        private TwoBodyEvaluator(@Nonnull TwoBodyEvaluator copyFrom, @Nonnull CopyContext context)
        {
            super(copyFrom, context);

            // The evaluator reference is copied as-is first; updateEvaluatorReferences then lets
            // the context replace it.
            m_pointEvaluator = copyFrom.m_pointEvaluator;
            m_gravitationalParameter = copyFrom.m_gravitationalParameter;
            m_definedIn = context.updateReference(copyFrom.m_definedIn);

            // Must run after the fields are assigned, because it reads them.
            updateEvaluatorReferences(context);
        }

        /**
         * Called by Clone after creating the clone to update any AgEvaluator references.
         * @param context The context used to make the copy.
         */
        public void updateEvaluatorReferences (CopyContext context)
        {
            m_pointEvaluator = context.updateReference(m_pointEvaluator);
        }

        /**
         * Creates a new object that is a copy of the current instance.
         * @param context A CopyContext instance that controls how the clone is copied.
         * @return A new object that is a copy of this instance.
         */
        public Object clone(CopyContext context) {
            return new TwoBodyEvaluator(this, context);
        }

        //////////////////////////////////////////////////////////////////////////
        //                          Dispose Pattern                             //
        //////////////////////////////////////////////////////////////////////////

        /**
         * Releases managed and native resources held by this object.
         * @param disposing {@code true} if managed objects should be disposed; otherwise, {@code false} to perform
         * limited disposal.
         */
        @Override
        protected void dispose(boolean disposing)
        {
            if (!m_isDisposed)
            {
                if (disposing)
                {
                    // The flag is set before closing, so a repeated dispose call closes nothing
                    // twice. A call with disposing false leaves both the flag and the evaluator
                    // untouched.
                    m_isDisposed = true;
                    m_pointEvaluator.close();
                }
            }
        }

        //////////////////////////////////////////////////////////////////////////
        //                            IEvaluator Members                        //
        //////////////////////////////////////////////////////////////////////////

        /**
         * Gets the intervals during which information is available.
         * @param matchingIntervals A collection of the time intervals for the appropriate type of results or quality of
         * service.
         * @return A collection of intervals during which information is available.
         */
        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection matchingIntervals)
        {
            // Availability depends only on the point, because the gravitational parameter is a
            // constant.
            return m_pointEvaluator.getAvailabilityIntervals(matchingIntervals);
        }

        /**
         * Gets a value indicating whether the evaluator is available at the given date.
         * @param date The evaluation date
         * @return {@code true} if the point is available; otherwise, {@code false}.
         */
        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
            return m_pointEvaluator.isAvailable(date);
        }

        /**
         * Gets a value indicating whether this evaluator changes depending on the time at which it is evaluated.
         * @return {@code true} if the underlying point evaluator is time varying; otherwise, {@code false}.
         */
        @Override
        public boolean getIsTimeVarying()
        {
            // The acceleration varies with time only through the observed position.
            return m_pointEvaluator.getIsTimeVarying();
        }

        /**
         * Gets a value indicating whether this instance is safe to be shared across multiple threads.
         * @return {@code true} if this instance is safe to be shared across multiple threads; otherwise, {@code false}.
         */
        @Override
        public boolean getIsThreadSafe()
        {
            return m_pointEvaluator.getIsThreadSafe();
        }

        //////////////////////////////////////////////////////////////////////////
        //                            IVectorEvaluator Members                  //
        //////////////////////////////////////////////////////////////////////////

        /**
         * Gets the Axes in which the value of this object is defined.
         */
        @Override
        public Axes getDefinedIn()
        {
            return m_definedIn;
        }

        //////////////////////////////////////////////////////////////////////////
        //                         StructEvaluator<Cartesian> Members            //
        //////////////////////////////////////////////////////////////////////////

        /**
         * Evaluates the gravitational acceleration.
         * @param date The evaluation date.
         * @return Gravitational attraction acceleration.
         */
        @Nonnull
        @Override
        public Cartesian evaluate(@Nonnull JulianDate date)
        {
            // The position is relative to the central body's inertial origin and is expressed in
            // m_definedIn.
            Cartesian relative = m_pointEvaluator.evaluate(date);
            return TwoBodyGravity.calculateAcceleration(relative, m_gravitationalParameter);
        }
    }

    /**
     * This flag takes part in equality and hashing, so models that differ only in it are not the
     * same definition.
     */
    private boolean m_ignorePartials;

    /**
     * Creates an evaluator that can be used to evaluate the partial derivatives.
     * @param independentVariables The list of independent variables with respect to which the partial derivatives
     * are computed. Must not be null.
     * @param group The evaluator group for the created evaluator.
     * @return An evaluator that can be used to evaluate the partial derivatives.
     */
    @Override
    public final PartialDerivativesEvaluator getPartialDerivativesEvaluator(List<IPartialDifferentiable> independentVariables, EvaluatorGroup group) {
        if (independentVariables == null) throw new ArgumentNullException("independentVariables");
        if (group == null) throw new ArgumentNullException("group");
        // The same preconditions as getForceEvaluator apply here, checked before any evaluator is
        // created.
        PropertyInvalidException.validateNonNull(this.getTargetPoint(), "TargetPoint");
        PropertyInvalidException.validateNonNull(this.getCentralBody(), "CentralBody");
        PropertyInvalidException.validateNonNegative(this.getGravitationalParameter(), "GravitationalParameter");
        // The variable list is handed to the callback through the group rather than being captured
        // by the anonymous class.
        return group.createEvaluator(new EvaluatorGroup.Callback1<PartialDerivativesEvaluator, List<IPartialDifferentiable>>(this, "createPartialEvaluator", new Class[]{EvaluatorGroup.class, List.class}) {
            @Override
            public PartialDerivativesEvaluator invoke(EvaluatorGroup evaluatorGroup, List<IPartialDifferentiable> variables) { return TwoBodyGravity.this.createPartialEvaluator(evaluatorGroup, variables); }
        }, independentVariables);
    }

    @Nonnull
    private final PartialDerivativesEvaluator createPartialEvaluator(@Nonnull EvaluatorGroup group, @Nonnull List<IPartialDifferentiable> arguments)
    {
        // With partials ignored, the result reports no dependence on any variable, so the gravity
        // gradient below is skipped entirely.
        if (this.m_ignorePartials)
        {
            PartialDerivativesFixed fixed = PartialDerivativesFixed.createPartialDerivativesWithRespectToNothing(this);
            return fixed.getPartialDerivativesEvaluator(arguments, group);
        }

        // Create a PointInReferenceFrame for the target point with respect to the central body's inertial frame.
        PointInReferenceFrame relative = new PointInReferenceFrame(this.getTargetPoint(), this.getCentralBody().getInertialFrame());
        // Partial Derivatives require the relative position and the partials of the target point wrt the arguments.
        PointEvaluator pointEvaluator = relative.getEvaluator(group);
        PartialDerivativesEvaluator partialsEvaluator = relative.getPartialDerivativesEvaluator(arguments, group);

        // The point's partials evaluator is passed in so that the base class is handed that
        // evaluator's independent variables as the child variables.
        return new PartialsEvaluator(group, this, this.getGravitationalParameter(), pointEvaluator, partialsEvaluator, arguments);
    }

    private static final class PartialsEvaluator
        extends PartialDerivativesEvaluator
    {
        private double m_gravitationalParameter;
        /** A pointEvaluator observing the vector from the central body to the targetPoint. */
        @Nonnull
        private PointEvaluator m_pointEvaluator;
        /** The evaluator for the partial derivatives of the point with respect to the requested arguments. */
        @Nonnull
        private PartialDerivativesEvaluator m_partialDerivativesEvaluator;
        private boolean m_isDisposed;

        public PartialsEvaluator(@Nonnull EvaluatorGroup group, @Nonnull IPartialDifferentiable definedBy, double gravitationalParameter, @Nonnull PointEvaluator pointEvaluator, @Nonnull PartialDerivativesEvaluator partialsEvaluator, @Nonnull List<IPartialDifferentiable> independentVariables)
        {
            // The child variables are those of the point's partials, which decides the column
            // order of evaluatePartialsOfChildren.
            super(group, independentVariables, definedBy, partialsEvaluator.getIndependentVariables());

            if (pointEvaluator == null) throw new ArgumentNullException("pointEvaluator");

            m_gravitationalParameter = gravitationalParameter;
            m_pointEvaluator = pointEvaluator;
            m_partialDerivativesEvaluator = partialsEvaluator;
        }

        private PartialsEvaluator(@Nonnull PartialsEvaluator copyFrom, @Nonnull CopyContext context)
        {
            super(copyFrom, context);

            m_gravitationalParameter = copyFrom.m_gravitationalParameter;
            // Same ordering as the other evaluator: both references are taken from the source and
            // then remapped through the context.
            m_pointEvaluator = copyFrom.m_pointEvaluator;
            m_partialDerivativesEvaluator = copyFrom.m_partialDerivativesEvaluator;

            updateEvaluatorReferences(context);
        }

        /**
         * Called by Clone after creating the clone to update any AgEvaluator references.
         * @param context The context used to make the copy.
         */
        public void updateEvaluatorReferences (CopyContext context)
        {
            m_pointEvaluator = context.updateReference(m_pointEvaluator);
            m_partialDerivativesEvaluator = context.updateReference(m_partialDerivativesEvaluator);
        }

        /**
         * Creates a new object that is a copy of the current instance.
         * @param context A CopyContext instance that controls how the clone is copied.
         * @return A new object that is a copy of this instance.
         */
        public Object clone(CopyContext context) {
            return new PartialsEvaluator(this, context);
        }

        //////////////////////////////////////////////////////////////////////////
        //                          Dispose Pattern                             //
        //////////////////////////////////////////////////////////////////////////

        /**
         * Releases managed and native resources held by this object.
         * @param disposing {@code true} if managed objects should be disposed; otherwise, {@code false} to perform
         * limited disposal.
         */
        @Override
        protected void dispose(boolean disposing)
        {
            if (!m_isDisposed)
            {
                if (disposing)
                {
                    // Both owned evaluators are closed exactly once, guarded by the flag.
                    m_isDisposed = true;
                    m_pointEvaluator.close();
                    m_partialDerivativesEvaluator.close();
                }
            }
        }

        //////////////////////////////////////////////////////////////////////////
        //                            IEvaluator Members                        //
        //////////////////////////////////////////////////////////////////////////

        /**
         * Gets the intervals during which information is available.
         * @param matchingIntervals A collection of the time intervals for the appropriate type of results or quality of
         * service.
         * @return A collection of intervals during which information is available.
         */
        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection matchingIntervals)
        {
            // Results need both the position and its partials, so availability is governed by both
            // evaluators.
            return EvaluatorHelper.getAvailabilityIntervals(matchingIntervals, m_pointEvaluator, m_partialDerivativesEvaluator);
        }

        /**
         * Gets a value indicating whether the evaluator is available at the given date.
         * @param date The evaluation date.
         * @return {@code true} if matrices are available; otherwise, {@code false}.
         */
        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
            // Both the position and its partials must be available at the date.
            return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_pointEvaluator, m_partialDerivativesEvaluator);
        }

        /**
         * Gets a value indicating whether this evaluator changes depending on the time at which it is evaluated.
         * @return {@code true} if any of the underlying evaluators is time varying; otherwise, {@code false}.
         */
        @Override
        public boolean getIsTimeVarying() {
            // Time varying if either underlying evaluator is.
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_pointEvaluator, m_partialDerivativesEvaluator);
        }

        /**
         * Gets a value indicating whether this instance is safe to be shared across multiple threads.
         * @return {@code true} if this instance is safe to be shared across multiple threads; otherwise, {@code false}.
         */
        @Override
        public boolean getIsThreadSafe() {
            // Thread safe only if both underlying evaluators are.
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_pointEvaluator, m_partialDerivativesEvaluator);
        }

        //////////////////////////////////////////////////////////////////////////
        //                 PartialDerivativesEvaluator Members                  //
        //////////////////////////////////////////////////////////////////////////

        /**
         * Evaluates the Jacobian matrix (the partial derivatives of the child objects).
         * @param date The evaluation date.
         * @return The {@link Matrix} of partial derivatives.
         */
        public Matrix evaluatePartialsOfChildren(@Nonnull JulianDate date)
        {
            Cartesian relative = m_pointEvaluator.evaluate(date);
            // This matrix must have three rows to multiply against the 3x3 gradient. Its columns,
            // one per independent variable, carry over unchanged into the result.
            Matrix partialsOfPoint = m_partialDerivativesEvaluator.evaluate(date);

            double length = relative.getMagnitude();
            // Builds |r|^3 in two steps. A zero relative vector gives a zero length, and the
            // divisions then yield non-finite entries rather than an exception.
            double lengthCubed = length * length;
            lengthCubed = lengthCubed * length;
            double gravitationalParameterOverLengthCubed = m_gravitationalParameter / lengthCubed;

            // The x-x diagonal term of the gradient. The y-y and z-z terms are written out inline
            // in the matrix below, with the same 3*c*c/|r|^2 - 1 form.
            double cache = (3.0 * relative.getX() * relative.getX() / (length * length)) - 1.0;
            double x = relative.getX();
            double y = relative.getY();
            double z = relative.getZ();
            // Off-diagonal terms. Each is used twice because the gradient is symmetric, so (x,y)
            // and (y,x) share x2y.
            double x2y = 3.0 * x * y / (length * length);
            double x2z = 3.0 * x * z / (length * length);
            double y2z = 3.0 * y * z / (length * length);

            // Gravity gradient of a = -mu*r/|r|^3, the symmetric matrix (mu/|r|^3)*(3*r*r^T/|r|^2
            // - I). For r = (7e6, 0, 0) m and mu = 3.986e14 the diagonal is 2*mu/|r|^3 = 2.32e-6,
            // then -1.16e-6 twice, with zero off-diagonal entries.
            Matrix3By3 gradient = new Matrix3By3(
                gravitationalParameterOverLengthCubed * cache,
                gravitationalParameterOverLengthCubed * x2y,
                gravitationalParameterOverLengthCubed * x2z,
                gravitationalParameterOverLengthCubed * x2y,
                gravitationalParameterOverLengthCubed * ((3.0 * y * y / (length * length)) - 1.0),
                gravitationalParameterOverLengthCubed * y2z,
                gravitationalParameterOverLengthCubed * x2z,
                gravitationalParameterOverLengthCubed * y2z,
                gravitationalParameterOverLengthCubed * ((3.0 * z * z / (length * length)) - 1.0)
            );

            // Chain rule: the gravity gradient times the partials of the point.
            return Matrix.multiply(gradient, partialsOfPoint);
        }
    }
}
