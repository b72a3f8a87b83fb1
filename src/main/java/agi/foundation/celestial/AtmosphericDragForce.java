package agi.foundation.celestial;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ObjectHelper;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Matrix;
import agi.foundation.coordinates.Matrix3By3;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.Scalar;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.geometry.Vector;
import agi.foundation.geometry.VectorEvaluator;
import agi.foundation.geometry.VectorMagnitude;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.IIsTimeVarying;
import agi.foundation.infrastructure.IThreadAware;
import agi.foundation.numericalmethods.advanced.IPartialDifferentiable;
import agi.foundation.numericalmethods.advanced.PartialDerivativesEvaluator;
import agi.foundation.numericalmethods.advanced.PartialDerivativesSum;
import agi.foundation.time.IAvailability;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a perturbation force resulting from the dragging force of the atmosphere for a given object
 * on which this force is applied. This force requires an atmosphere model to compute the density at
 * the location of the target point. The magnitude of the drag is computed using the formula:
 * <text><c>DragForce = -0.5 * CoefficientOfDrag * AtmosphericDensity * ReferenceArea * Speed * Velocity</c>
 * </text>
 */
public class AtmosphericDragForce extends ForceModel implements IPartialDifferentiable {

    /**
     * Initializes a new instance of this class.
     * 
     */
    public AtmosphericDragForce() {
        // Drag is always a perturbation, and its evaluators return a force rather than an
        // acceleration.
        super(RoleOfForce.PERTURBATION, KindOfForce.NEWTONIAN_FORCE);
    }

    /**
     * Initializes a new instance of this class.
     * 
     * @param density
     *            The {@linkplain #getDensity() Density}.
     * @param coefficientOfDrag
     *            The {@linkplain #getCoefficientOfDrag() CoefficientOfDrag}.
     * @param referenceArea
     *            The {@linkplain #getReferenceArea() ReferenceArea}.
     */
    public AtmosphericDragForce(ScalarAtmosphericDensity density, Scalar coefficientOfDrag,
            Scalar referenceArea) {
        this();
        m_density = density;
        m_coefficientOfDrag = coefficientOfDrag;
        m_referenceArea = referenceArea;
    }

    /**
     * Initializes a new instance of this class based on another one of its type.
     * 
     * @param original
     *            The original {@code AtmosphericDragForce} to copy from.
     * @param context
     *            The copy context that keeps track of all objects being copied together to preserve
     *            reference relationships.
     */
    protected AtmosphericDragForce(@Nonnull AtmosphericDragForce original, @Nonnull CopyContext context) {
        super(original, context);
        // updateReference keeps objects shared with the rest of the copy shared in the new
        // instance instead of duplicating them.
        m_referenceArea = context.updateReference(original.m_referenceArea);
        m_density = context.updateReference(original.m_density);
        m_coefficientOfDrag = context.updateReference(original.m_coefficientOfDrag);
    }

    /**
     * Copies this {@code AtmosphericDragForce} instance and returns a new {@code AtmosphericDragForce}
     * with the same properties.
     * 
     * @param context
     *            The copy context that keeps track of all objects being copied together to preserve
     *            reference relationships.
     * @return A deep copy of this instance.
     */
    public Object clone(CopyContext context) {
        return new AtmosphericDragForce(this, context);
    }

    /**
     * Checks whether the current instance of this class is definitionally the same as the other one.
     * 
     * @param otherAsForceModel
     *            The other instance to check for definitional sameness. This must also be an instance
     *            of the same class as this one.
     * @return {@code true} if the instances are definitionally the same, {@code false} otherwise.
     */
    @Override
    protected final boolean checkForSameDefinition(ForceModel otherAsForceModel) {
        // Any other type yields null here, so the comparison is false. The three properties are
        // compared before the subclass hook runs.
        AtmosphericDragForce other = otherAsForceModel instanceof AtmosphericDragForce ? (AtmosphericDragForce) otherAsForceModel
                : null;
        // call the non-sealed overload
        return other != null &&
                areSameDefinition(m_density, other.m_density) &&
                areSameDefinition(m_coefficientOfDrag, other.m_coefficientOfDrag) &&
                areSameDefinition(m_referenceArea, other.m_referenceArea) &&
                checkForSameDefinition(other);
    }

    /**
     * This method allows subclasses of this class to check for definitional sameness for themselves.
     * 
     * @param other
     *            The other instance to check for definitional sameness. This must also be an instance
     *            of the same class as this one.
     * @return {@code true} if the instances are definitionally the same, {@code false} otherwise.
     */
    protected boolean checkForSameDefinition(AtmosphericDragForce other) {
        // This returns true only when other is exactly AtmosphericDragForce. A subclass that does
        // not override this overload therefore never matches, even against itself.
        return other != null && other.getClass() == AtmosphericDragForce.class;
    }

    /**
     * Computes the hash code of only the definitionally significant features of this {@code AtmosphericDragForce} instance.
     * 
     * @return The computed hash code of only the definitionally significant features.
     */
    @Override
    protected int computeCurrentDefinitionHashCode() {
        // The hash uses the same three properties that checkForSameDefinition compares, so
        // definitionally equal instances hash equally.
        return HashCode.combine(1584145409, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_referenceArea),
                getDefinitionHashCode(m_density), getDefinitionHashCode(m_coefficientOfDrag));
    }

    /**
     * Enumerates all of the <i>direct</i> dependencies of this {@code AtmosphericDragForce} for use with
     * time dependency.
     * 
     * @param enumerator
     *            The interface to use to report all of the <i>direct</i> dependencies (objects which
     *            resolve time-varying properties).
     */
    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);
        enumerator.enumerate(m_referenceArea);
        enumerator.enumerate(m_coefficientOfDrag);
        enumerator.enumerate(m_density);
    }
    
    /**
     * Density also determines the target point, the central body and the output axes. Replacing it
     * changes all three.
     */
    private ScalarAtmosphericDensity m_density;

    /**
     * Gets the object that provides the density as a function over time.
     * 
     * This defines the point and axes that this AtmosphericDragForce is computed in.
     * @see #getTargetPoint()
     * @see #getDefinedInAxes()
     */
    public final ScalarAtmosphericDensity getDensity() {
        return m_density;
    }
    /**
     * Throws if this instance is frozen. The same holds for the other setters.
     */
    public final void setDensity(ScalarAtmosphericDensity value) {
        throwIfFrozen();
        m_density = value;
    }

    /**
     * The target point that is being acted on for this force.
     */
    @Nullable
    public final Point getTargetPoint() {
        // There is no separate target property. The target always follows the density object and
        // is null while Density is unset.
        if (getDensity() == null) {
            return null;
        }
        return getDensity().getTargetPoint();
    }

    /**
     * The axes in which the acceleration is defined.
     */
    @Nullable
    public final Axes getDefinedInAxes() {
        if (getDensity() == null) {
            return null;
        }
        // The axes come from the density's central body fixed frame, the same frame in which the
        // target's velocity is observed. This returns null whenever Density is null.
        return getDensity().getCentralBody().getFixedFrame().getAxes();
    }
    
    private Scalar m_coefficientOfDrag;

    /**
     * Gets or sets the spacecraft's coefficient of drag.
     */
    @Nullable
    public final Scalar getCoefficientOfDrag() {
        return m_coefficientOfDrag;
    }
    /**
     * Null is accepted here, but buildForceEvaluator rejects it later.
     */
    public final void setCoefficientOfDrag(Scalar value) {
        throwIfFrozen();
        m_coefficientOfDrag = value;
    }
    
    private Scalar m_referenceArea;

    /**
     * Gets or sets the spacecraft's projected area in the direction of motion.
     */
    @Nullable
    public final Scalar getReferenceArea() {
        return m_referenceArea;
    }
    /**
     * Null is accepted here, but buildForceEvaluator rejects it later.
     */
    public final void setReferenceArea(Scalar value) {
        throwIfFrozen();
        m_referenceArea = value;
    }

    /**
     * Gets the dimension of this force.
     */
    public final int getDimension() {
        // Three components, matching the Cartesian force and the 3-by-3 velocity Jacobian.
        return 3;
    }

    /**
     * Computes the actual aerodynamic force on a body.
     * 
     * @param velocity The Velocity of the body relative to a rotating atmosphere.
     * @param density The Density of the atmosphere at the body's location.
     * @param coefficientOfDrag The coefficient of drag.
     * @param crossSectionArea The cross-sectional area of the body in the direction of motion.
     * 
     * @return The atmospheric drag force on this body.
     */
    @Nonnull
    public static Cartesian calculateForce(@Nonnull Cartesian velocity, double density, double coefficientOfDrag, double crossSectionArea) {
        // F = -0.5 * rho * Cd * A * |V| * V, which always points opposite to V. Worked example: V
        // = (3, 4, 0), rho * Cd * A = 2 gives -1 * (3, 4, 0) * 5 = (-15, -20, 0). A zero velocity
        // gives a zero force. The result is a force, not an acceleration, matching
        // NEWTONIAN_FORCE.
        return Cartesian.multiply(Cartesian.multiply(-0.5 * (density * coefficientOfDrag * crossSectionArea), velocity), velocity.getMagnitude());
    }

    /**
     * Builds the force vector from this force model.
     * 
     * @param builder
     *            A builder object that allows the force model to add components to the resultant
     *            force being computed.
     * @param group
     *            The evaluator group in which to create the {@link ForceEvaluator}.
     */
    @Override
    public void buildForceEvaluator(ResultantForceBuilder builder, EvaluatorGroup group) {
        if (builder == null) {
            throw new ArgumentNullException("builder");
        }
        if (group == null) {
            throw new ArgumentNullException("group");
        }

        // These are validated here because createEvaluator, which the group invokes later, assumes
        // all three are non-null.
        PropertyInvalidException.validateNonNull(getDensity(), "Density");
        PropertyInvalidException.validateNonNull(getCoefficientOfDrag(), "CoefficientOfDrag");
        PropertyInvalidException.validateNonNull(getReferenceArea(), "ReferenceArea");

        // The evaluator is created through the group, using a callback named by method and
        // parameter types, rather than by calling createEvaluator directly.
        ForceEvaluator lookupEvaluator = group.createEvaluator(new EvaluatorGroup.Callback0<ForceEvaluator>(this,
                "createEvaluator", new Class[]{EvaluatorGroup.class}) //$NON-NLS-1$
        {
            @Override
            public ForceEvaluator invoke(EvaluatorGroup evaluatorGroup) {
                return AtmosphericDragForce.this.createEvaluator(evaluatorGroup);
            }
        });
        // Drag is registered only as a perturbation, consistent with the role passed to the base
        // constructor.
        builder.getPerturbationForces().add(lookupEvaluator);
    }

    @Nonnull
    private ForceEvaluator createEvaluator(@Nonnull EvaluatorGroup group) {
        // Every getter is dereferenced here without checks. This relies on buildForceEvaluator
        // having validated Density, CoefficientOfDrag and ReferenceArea first.
        ScalarEvaluator densityEvaluator = getDensity().getEvaluator(group);

        // Observe the target point in the central body's fixed frame, so that its
        // velocity is taken relative to the rotating atmosphere.
        PointEvaluator targetEvaluator = GeometryTransformer.observePoint(getDensity().getTargetPoint(), getDensity()
                .getCentralBody().getFixedFrame(), group);
        ScalarEvaluator coefficientOfDragEvaluator = getCoefficientOfDrag().getEvaluator(group);
        ScalarEvaluator referenceAreaEvaluator = getReferenceArea().getEvaluator(group);
        return new Evaluator(group, densityEvaluator, targetEvaluator,
                coefficientOfDragEvaluator, referenceAreaEvaluator, getDefinedInAxes());
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public final PartialDerivativesEvaluator getPartialDerivativesEvaluator(
            List<IPartialDifferentiable> independentVariables, EvaluatorGroup group) {
        if (independentVariables == null)
        {
            throw new ArgumentNullException("independentVariables");
        }
        if (group == null)
        {
            throw new ArgumentNullException("group"); //$NON-NLS-1$
        }

        return group.createEvaluator(
                new EvaluatorGroup.Callback1<PartialDerivativesEvaluator, List<IPartialDifferentiable>>(this,
                        "createPartialEvaluator", new Class[]{EvaluatorGroup.class, List.class}) //$NON-NLS-1$
                {
                    @Override
                    public PartialDerivativesEvaluator invoke(EvaluatorGroup evaluatorGroup,
                            List<IPartialDifferentiable> variables) {
                        return AtmosphericDragForce.this.createPartialEvaluator(evaluatorGroup, variables);
                    }
                }, independentVariables);
    }

    @Nonnull
    private PartialDerivativesEvaluator createPartialEvaluator(@Nonnull EvaluatorGroup group, @Nonnull List<IPartialDifferentiable> independentVariables)
    {
        // The force is:
        // f(\rho,{dc},a,V(r)) = -0.5 * \rho * {dc} * a * V(r) * |V(r)|
        //
        // where
        //     \rho = atmospheric density at r
        //     {dc} = vehicle coefficient of drag
        //     a = vehicle projected area in the direction of travel
        //     V(r) = velocity vector
        //
        // The partials are summed from one term for each of the density, the
        // coefficient of drag and the reference area, plus a velocity term.

        // Velocity
        Point target = m_density.getTargetPoint();
        // The velocity is taken relative to the central body's fixed frame, the same frame
        // createEvaluator observes the target in. This keeps the partials consistent with the
        // force itself.
        Vector velocity = target.createVectorVelocity(getDensity().getCentralBody().getFixedFrame());

        IPartialDifferentiable velocityPartials = velocity instanceof IPartialDifferentiable ? (IPartialDifferentiable)velocity : null;
        // The checks run in the order velocity, coefficient of drag, reference area, density. A
        // null property fails its instanceof test and is reported as not differentiable, except
        // density, which is dereferenced above first.
        if (velocityPartials == null)
        {
            throw new IllegalStateException(Localization.velocityOfPointIsNotIPartialDifferentiable("Density.TargetPoint")); //$NON-NLS-1$
        }

        // CoefficientOfDrag
        IPartialDifferentiable coefficientOfDragPartials = m_coefficientOfDrag instanceof IPartialDifferentiable ? (IPartialDifferentiable)m_coefficientOfDrag : null;

        if (coefficientOfDragPartials == null)
        {
            throw new PropertyInvalidException("CoefficientOfDrag", Localization.getPropertyDoesNotImplementIPartialDifferentiable()); //$NON-NLS-1$
        }

        // ReferenceArea
        IPartialDifferentiable referenceAreaPartials = m_referenceArea instanceof IPartialDifferentiable ? (IPartialDifferentiable)m_referenceArea : null;
        if (referenceAreaPartials == null)
        {
            throw new PropertyInvalidException("ReferenceArea", Localization.getPropertyDoesNotImplementIPartialDifferentiable()); //$NON-NLS-1$
        }

        // Density
        IPartialDifferentiable densityPartials = m_density instanceof IPartialDifferentiable ? (IPartialDifferentiable)m_density : null;
        if (densityPartials == null)
        {
            throw new PropertyInvalidException("Density", Localization.getPropertyDoesNotImplementIPartialDifferentiable()); //$NON-NLS-1$
        }

        // The common factor -0.5 * |V| is shared by the three scalar terms. Each term
        // differentiates one of rho, Cd or A and multiplies the rest with this factor and V. The
        // four terms added below form the product rule for d(F)/d(x).
        Scalar magnitude = Scalar.multiply(Scalar.toScalar(-0.5d), new VectorMagnitude(velocity));
        PartialDerivativesSum partialEvaluatorSum = new PartialDerivativesSum();
        partialEvaluatorSum.setSubject(this);
        List<IPartialDifferentiable> list = partialEvaluatorSum.getPartialsToSum();
        
        // Density |V|
        PartialOfScalarMultipleOfVector term = new PartialOfScalarMultipleOfVector(velocity, densityPartials, 0, m_density, m_coefficientOfDrag, m_referenceArea, magnitude);
        
        
        list.add(term);

        // CoefficientOfDrag |V|
        term = new PartialOfScalarMultipleOfVector(velocity, coefficientOfDragPartials, 1, m_density, m_coefficientOfDrag, m_referenceArea, magnitude);
        partialEvaluatorSum.getPartialsToSum()
                .add(term);

        // Reference area |V|
        term = new PartialOfScalarMultipleOfVector(velocity, referenceAreaPartials, 2, m_density, m_coefficientOfDrag, m_referenceArea, magnitude);
        partialEvaluatorSum.getPartialsToSum()
                .add(term);

        // Velocity partial
        VelocityPartial part = new VelocityPartial(m_density, velocity, m_coefficientOfDrag, m_referenceArea, velocityPartials);
        partialEvaluatorSum.getPartialsToSum().add(part);
        
        // Every term is built from this object's current property values. Setting a property
        // afterwards does not change an evaluator that has already been returned.
        return partialEvaluatorSum.getPartialDerivativesEvaluator(independentVariables, group);
    }

    /**
     * This is the velocity term of the drag partials: d(F)/d(V) combined with the supplied
     * partials of V.
     */
    private static final class VelocityPartial implements IPartialDifferentiable
    {
        /**
         * Initializes a new instance of the VelocityPartial class.
         * @param density The atmospheric density.
         * @param velocity The velocity vector.
         * @param dragCoefficient The coefficient of drag.
         * @param area The reference area.
         * @param velocityPartials The partials of the velocity.
         */
        public VelocityPartial(Scalar density, Vector velocity, Scalar dragCoefficient, Scalar area, IPartialDifferentiable velocityPartials)
        {
            m_density = density;
            m_velocity = velocity;
            m_dragCoefficient = dragCoefficient;
            m_area = area;
            m_velocityPartials = velocityPartials;
        }
        
        private Scalar m_density;
        
        private Vector m_velocity;
        
        private Scalar m_dragCoefficient;
        
        private Scalar m_area;
        
        private IPartialDifferentiable m_velocityPartials;
        
        private int m_hashCode;

        /**
         * Whether the definitionally significant features of this object are the same as another one.
         * 
         * @param other The other objects that this object is being compared to.
         * @return {@code true} if the definitionally significant features of this object are the same as the other; otherwise,
         *         {@code false}.
         */
        public final boolean isSameDefinition(Object other)
        {
            if (ObjectHelper.referenceEquals(this, other))
            {
                return true;
            }
            VelocityPartial velPartial = other instanceof VelocityPartial ? (VelocityPartial)other : null;

            // Every input, including the velocity partials source, takes part. Two terms are
            // interchangeable only when all five match.
            return velPartial != null &&
                    DefinitionalObject.areSameDefinition(this.m_density, velPartial.m_density)
                    && DefinitionalObject.areSameDefinition(this.m_velocity, velPartial.m_velocity)
                    && DefinitionalObject.areSameDefinition(this.m_dragCoefficient, velPartial.m_dragCoefficient)
                    && DefinitionalObject.areSameDefinition(this.m_area, velPartial.m_area)
                    && DefinitionalObject.areSameDefinition(this.m_velocityPartials, velPartial.m_velocityPartials);
        }

        /**
         * Gets the hash code of only the definitionally significant features of the current instance.
         * 
         * @return Gets the hash code of only the definitionally significant features of the current instance.
         */
        public final int getDefinitionHashCode()
        {
            // The hash is cached after first use. The fields are only set in the constructor, so
            // the cache cannot go stale. A combined value of exactly 0 is recomputed on every
            // call.
            if (m_hashCode == 0)
            {
                m_hashCode = HashCode.combine(1298374822, DefinitionalObject.getDefinitionHashCode(this.m_density),
                        DefinitionalObject.getDefinitionHashCode(this.m_velocity),
                        DefinitionalObject.getDefinitionHashCode(this.m_dragCoefficient),
                        DefinitionalObject.getDefinitionHashCode(this.m_area),
                        DefinitionalObject.getDefinitionHashCode(this.m_velocityPartials));
            }
            return m_hashCode;
        }

        /**
         * Three rows, one per force component.
         */
        public final int getDimension()
        {
            return 3;
        }

        /**
         * Returns an evaluator that computes the partial derivatives of this drag term with respect to the
         * given independent variables.
         * 
         * @param independentVariables The independent variables.
         * @param group The {@link EvaluatorGroup} in which to create the evaluator.
         * @return The evaluator of the partial derivatives.
         */
        @Override
        public final PartialDerivativesEvaluator getPartialDerivativesEvaluator(
                List<IPartialDifferentiable> independentVariables, EvaluatorGroup group)
        {
            if (independentVariables == null)
            {
                throw new ArgumentNullException("independentVariables"); //$NON-NLS-1$
            }
            if (group == null)
            {
                throw new ArgumentNullException("group"); //$NON-NLS-1$
            }

            return group.createEvaluator(
                    new EvaluatorGroup.Callback1<PartialDerivativesEvaluator, List<IPartialDifferentiable>>(this,
                            "createPartialEvaluator", new Class[]{EvaluatorGroup.class, List.class}) //$NON-NLS-1$
                    {
                        @Override
                        public PartialDerivativesEvaluator invoke(EvaluatorGroup evaluatorGroup,
                                List<IPartialDifferentiable> variables) {
                            return VelocityPartial.this.createPartialEvaluator(evaluatorGroup, variables);
                        }
                    }, independentVariables);
        }

        @Nonnull
        private PartialDerivativesEvaluator createPartialEvaluator(@Nonnull EvaluatorGroup group,
                @Nonnull List<IPartialDifferentiable> independentVariables)
        {
            ScalarEvaluator density = this.m_density.getEvaluator(group);
            VectorEvaluator velocity = m_velocity.getEvaluator(group);
            ScalarEvaluator dragCoefficient = m_dragCoefficient.getEvaluator(group);
            ScalarEvaluator area = m_area.getEvaluator(group);
            // This is built with the same independent variables as this evaluator, so its columns
            // match the ones the super constructor receives.
            PartialDerivativesEvaluator lookupEvaluator = this.m_velocityPartials.getPartialDerivativesEvaluator(independentVariables, group);
            return new VelocityPartialEvaluator(group, this,
                    density, velocity, dragCoefficient, area, lookupEvaluator,
                    independentVariables);
        }

        /**
         * Owns the five evaluators passed in and closes them all when disposed.
         */
        private static final class VelocityPartialEvaluator extends PartialDerivativesEvaluator
        {
            private boolean m_isDisposed;

            /**
             * Initializes a new instance of the VelocityPartialEvaluator class.
             * @param group The containing {@link EvaluatorGroup}.
             * @param owner The partial variable of the evaluator to create.
             * @param densityEvaluator The density evaluator.
             * @param velocityEvaluator The velocity evaluator.
             * @param dragCoefficientEvaluator The coefficient of drag evaluator.
             * @param areaEvaluator The reference area evaluator.
             * @param velocityPartialsEvaluator The evaluator of the velocity partials.
             * @param independentVariables The independent variables.
             */
            public VelocityPartialEvaluator(@Nonnull EvaluatorGroup group, @Nonnull IPartialDifferentiable owner,
                    @Nonnull ScalarEvaluator densityEvaluator,
                    @Nonnull VectorEvaluator velocityEvaluator,
                    @Nonnull ScalarEvaluator dragCoefficientEvaluator, @Nonnull ScalarEvaluator areaEvaluator,
                    @Nonnull PartialDerivativesEvaluator velocityPartialsEvaluator, @Nonnull List<IPartialDifferentiable> independentVariables)
            {
                // The independent variables of this evaluator are taken from the velocity partials
                // evaluator. The columns of the matrix from evaluatePartialsOfChildren must line
                // up with them.
                super(group, independentVariables, owner, velocityPartialsEvaluator.getIndependentVariables());

                if (densityEvaluator == null)
                {
                    throw new ArgumentNullException("densityEvaluator");
                }
                this.m_densityEvaluator = densityEvaluator;

                if (velocityEvaluator == null)
                {
                    throw new ArgumentNullException("velocityEvaluator");
                }
                this.m_velocityEvaluator = velocityEvaluator;

                if (dragCoefficientEvaluator == null)
                {
                    throw new ArgumentNullException("dragCoefficientEvaluator");
                }
                this.m_dragCoefficientEvaluator = dragCoefficientEvaluator;

                if (areaEvaluator == null)
                {
                    throw new ArgumentNullException("areaEvaluator");
                }
                this.m_areaEvaluator = areaEvaluator;

                // This argument has no separate null check because the super call above has
                // already dereferenced it.
                this.m_velocityPartialsEvaluator = velocityPartialsEvaluator;
            }

            @Nonnull
            private ScalarEvaluator m_densityEvaluator;

            @Nonnull
            private VectorEvaluator m_velocityEvaluator;

            @Nonnull
            private ScalarEvaluator m_dragCoefficientEvaluator;

            @Nonnull
            private ScalarEvaluator m_areaEvaluator;

            private PartialDerivativesEvaluator m_velocityPartialsEvaluator;

            /**
             * The fields are first copied as they stand and then remapped, so that a copy refers
             * to evaluators copied in the same context.
             */
            private VelocityPartialEvaluator(@Nonnull VelocityPartialEvaluator original, @Nonnull CopyContext context)
            {
                super(original, context);

                m_densityEvaluator = original.m_densityEvaluator;
                m_velocityEvaluator = original.m_velocityEvaluator;
                m_dragCoefficientEvaluator = original.m_dragCoefficientEvaluator;
                m_areaEvaluator = original.m_areaEvaluator;
                m_velocityPartialsEvaluator = original.m_velocityPartialsEvaluator;

                updateEvaluatorReferences(context);
            }

            public void updateEvaluatorReferences(CopyContext context) {
                m_densityEvaluator = context.updateReference(m_densityEvaluator);
                m_velocityEvaluator = context.updateReference(m_velocityEvaluator);
                m_dragCoefficientEvaluator = context.updateReference(m_dragCoefficientEvaluator);
                m_areaEvaluator = context.updateReference(m_areaEvaluator);
                m_velocityPartialsEvaluator = context.updateReference(m_velocityPartialsEvaluator);
            }

            public Object clone(CopyContext context) {
                return new VelocityPartialEvaluator(this, context);
            }

            protected void dispose(boolean disposing) {
                // The flag makes a second dispose a no-op, so each owned evaluator is closed at
                // most once.
                if (!m_isDisposed && disposing)
                {
                    m_isDisposed = true;

                    m_densityEvaluator.close();
                    m_velocityEvaluator.close();
                    m_dragCoefficientEvaluator.close();
                    m_areaEvaluator.close();
                    m_velocityPartialsEvaluator.close();
                }
            }

            /**
             * {@inheritDoc}
             * @param interval {@inheritDoc}
             * @return {@inheritDoc}
             */
            @Nonnull
            @Override
            public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection interval)
            {
                IAvailability[] availabilities = new IAvailability[]{m_densityEvaluator, 
                    m_velocityEvaluator, 
                    m_dragCoefficientEvaluator, 
                    m_areaEvaluator, 
                    m_velocityPartialsEvaluator};
                
                // Available only where all five inputs are available, including the velocity
                // partials.
                return EvaluatorHelper.getAvailabilityIntervals(interval, availabilities);
            }

            /**
             * {@inheritDoc}
             * @param date {@inheritDoc}
             * @return {@inheritDoc}
             */
            @Override
            public boolean isAvailable(@Nonnull JulianDate date)
            {
                IAvailability[] availabilities = new IAvailability[]{m_densityEvaluator, 
                    m_velocityEvaluator, 
                    m_dragCoefficientEvaluator, 
                    m_areaEvaluator, 
                    m_velocityPartialsEvaluator};
                
                return EvaluatorHelper.allEvaluatorsAreAvailable(date, availabilities);
            }

            /**
             * {@inheritDoc}
             * @return {@inheritDoc}
             */
            @Override
            public boolean getIsTimeVarying()
            {
                // Any time-varying input makes the partials time-varying.
                IIsTimeVarying[] timeVaryings = new IIsTimeVarying[]{m_densityEvaluator, 
                    m_velocityEvaluator, 
                    m_dragCoefficientEvaluator, 
                    m_areaEvaluator, 
                    m_velocityPartialsEvaluator};
                
                return EvaluatorHelper.anyEvaluatorIsTimeVarying(timeVaryings);
            }

            /**
             * {@inheritDoc}
             * @return {@inheritDoc}
             */
            @Override
            public boolean getIsThreadSafe()
            {
                // Thread-safe only if every input evaluator is thread-safe.
                IThreadAware[] threadAwares = new IThreadAware[]{m_densityEvaluator, 
                    m_velocityEvaluator, 
                    m_dragCoefficientEvaluator, 
                    m_areaEvaluator, 
                    m_velocityPartialsEvaluator};
                
                return EvaluatorHelper.allEvaluatorsAreThreadSafe(threadAwares);
            }

            /**
             * Returns a matrix whose elements are dA/dB, where A is an element of the vector-valued partial variable (i.e. its child) and B is an element of the
             * vector-valued target variable to which this instance maps.
             * 
             * @param date The time at which to evaluate the derivative.
             * @return The matrix of partial derivatives.
             */
            @Nonnull
            public Matrix evaluatePartialsOfChildren(@Nonnull JulianDate date)
            {
                // Computes d(F)/d(V) by the chain rule. With F = -0.5 * rho * Cd * A * V * |V|,
                // the Jacobian of V * |V| is |V| * (I + u u^T), where u is the unit velocity.
                // Because of that, bigCoeff already carries the factor |V|.
                Cartesian velocityC = m_velocityEvaluator.evaluate(date);
                // This one-element array receives the magnitude from normalize, so the same call
                // yields both u and |V|.
                double[] oMag = { 0 };
                Cartesian uVelocity = Cartesian.toCartesian(velocityC.normalize(oMag));
                double speed = oMag[0];

                double bigCoeff = -0.5 * m_densityEvaluator.evaluate(date) * 
                        m_dragCoefficientEvaluator.evaluate(date) * 
                        m_areaEvaluator.evaluate(date) * 
                        speed;
                // The off-diagonal entries are bigCoeff * u_i * u_j, and the matrix is symmetric.
                // Worked example: V = (3, 4, 0) gives |V| = 5 and u = (0.6, 0.8, 0). With rho * Cd
                // * A = 2, bigCoeff = -0.5 * 2 * 5 = -5, so xy = -5 * 0.48 = -2.4, xx = -5 * 1.36
                // = -6.8, yy = -5 * 1.64 = -8.2 and zz = -5.
                double crossXY = bigCoeff * uVelocity.getX() * uVelocity.getY();
                double crossXZ = bigCoeff * uVelocity.getX() * uVelocity.getZ();
                double crossYZ = bigCoeff * uVelocity.getY() * uVelocity.getZ();
                Matrix3By3 derivative = new Matrix3By3(
                    bigCoeff * (1 + uVelocity.getX() * uVelocity.getX()),
                    crossXY,
                    crossXZ,
                    crossXY,
                    bigCoeff * (1 + uVelocity.getY() * uVelocity.getY()),
                    crossYZ,
                    crossXZ,
                    crossYZ,
                    bigCoeff * (1 + uVelocity.getZ() * uVelocity.getZ()));

                // Chain rule: d(F)/d(x) = d(F)/d(V) * d(V)/d(x). The velocity partials must
                // therefore have three rows, one per velocity component, and the result takes its
                // columns from them.
                Matrix velocityPartials = m_velocityPartialsEvaluator.evaluate(date);
                return Matrix.multiply(derivative, velocityPartials);
            }
        }
    }

    /**
     * Computes the drag force from evaluators captured at creation time. It owns those evaluators
     * and closes them on dispose.
     */
    private static final class Evaluator extends ForceEvaluator
    {

        /**
         * Initializes a new instance of the Evaluator class.
         * @param group The containing {@link EvaluatorGroup}.
         * @param densityEvaluator The density expressed as an evaluator.
         * @param targetEvaluator The target of the drag expressed as an evaluator.
         * @param coefficientOfDragEvaluator The CoefficientOfDrag expressed as an evaluator.
         * @param areaEvaluator The ReferenceArea expressed as an evaluator.
         * @param definedInAxes The Axes in which this force is defined.
         */
        public Evaluator(@Nonnull EvaluatorGroup group, @Nonnull ScalarEvaluator densityEvaluator, @Nonnull PointEvaluator targetEvaluator,
                @Nonnull ScalarEvaluator coefficientOfDragEvaluator, @Nonnull ScalarEvaluator areaEvaluator, Axes definedInAxes)
        {
            // The role and kind must match those of AtmosphericDragForce so the builder treats
            // this as a perturbing force.
            super(group, RoleOfForce.PERTURBATION, KindOfForce.NEWTONIAN_FORCE);

            if (densityEvaluator == null)
            {
                throw new ArgumentNullException("densityEvaluator");
            }
            if (targetEvaluator == null)
            {
                throw new ArgumentNullException("targetEvaluator");
            }
            if (coefficientOfDragEvaluator == null)
            {
                throw new ArgumentNullException("coefficientOfDragEvaluator");
            }
            if (areaEvaluator == null)
            {
                throw new ArgumentNullException("areaEvaluator");
            }

            this.m_densityEvaluator = densityEvaluator;
            this.m_targetEvaluator = targetEvaluator;
            this.m_coefficientOfDragEvaluator = coefficientOfDragEvaluator;
            this.m_areaEvaluator = areaEvaluator;

            // The axes are not checked for null and are not closed on dispose; this evaluator only
            // refers to them.
            this.m_definedIn = definedInAxes;
        }

        private Evaluator(@Nonnull Evaluator original, @Nonnull CopyContext context)
        {
            super(original, context);

            m_densityEvaluator = original.m_densityEvaluator;
            m_targetEvaluator = original.m_targetEvaluator;
            m_coefficientOfDragEvaluator = original.m_coefficientOfDragEvaluator;
            m_areaEvaluator = original.m_areaEvaluator;

            // The axes are remapped here, outside updateEvaluatorReferences, because they are a
            // definitional object rather than an evaluator.
            m_definedIn = context.updateReference(original.m_definedIn);

            // Maps the four evaluators copied above to their counterparts in the same copy
            // context.
            updateEvaluatorReferences(context);
        }

        public void updateEvaluatorReferences(CopyContext context) {
            m_densityEvaluator = context.updateReference(m_densityEvaluator);
            m_targetEvaluator = context.updateReference(m_targetEvaluator);
            m_coefficientOfDragEvaluator = context.updateReference(m_coefficientOfDragEvaluator);
            m_areaEvaluator = context.updateReference(m_areaEvaluator);
        }

        public Object clone(CopyContext context) {
            return new Evaluator(this, context);
        }

        private boolean m_isDisposed;

        protected void dispose(boolean disposing) {
            // The flag makes a second dispose a no-op. The axes are not among the objects closed.
            if (!m_isDisposed && disposing)
            {
                m_isDisposed = true;

                m_densityEvaluator.close();
                m_targetEvaluator.close();
                m_coefficientOfDragEvaluator.close();
                m_areaEvaluator.close();
            }
        }

        @Nonnull
        private ScalarEvaluator m_densityEvaluator;

        @Nonnull
        private PointEvaluator m_targetEvaluator;

        @Nonnull
        private ScalarEvaluator m_coefficientOfDragEvaluator;

        @Nonnull
        private ScalarEvaluator m_areaEvaluator;

        /**
         * Gets the availability of the evaluator.
         * 
         * @param otherAvailability The other availability to compute the intersection with.
         * @return The availability intervals of this evaluator.
         */
        @Nonnull
        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection otherAvailability)
        {
            IAvailability[] availabilities = new IAvailability[]{m_densityEvaluator, 
                m_targetEvaluator, 
                m_coefficientOfDragEvaluator, 
                m_areaEvaluator};
            
            // Available only where all four inputs are available.
            return EvaluatorHelper.getAvailabilityIntervals(otherAvailability, availabilities);
        }

        /**
         * Returns whether this evaluator can be computed at a given date and time.
         * 
         * @param julianDate An instant in time.
         * @return {@code true} if the given date is within the {@link #getAvailabilityIntervals(TimeIntervalCollection) availability intervals}; otherwise,
         *         {@code false}.
         */
        @Override
        public boolean isAvailable(@Nonnull JulianDate julianDate)
        {
            IAvailability[] availabilities = new IAvailability[]{m_densityEvaluator, 
                m_targetEvaluator, 
                m_coefficientOfDragEvaluator, 
                m_areaEvaluator};
            
            return EvaluatorHelper.allEvaluatorsAreAvailable(julianDate, availabilities);
        }

        /**
         * Returns true if this evaluator's value varies with time.
         * 
         * @return True if this evaluator's value varies with time; otherwise, false.
         */
        @Override
        public boolean getIsTimeVarying()
        {
            IIsTimeVarying[] timeVaryings = new IIsTimeVarying[]{m_densityEvaluator, 
                m_targetEvaluator, 
                m_coefficientOfDragEvaluator, 
                m_areaEvaluator};
            
            // Any time-varying input makes the force time-varying.
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(timeVaryings);
        }

        /**
         * Returns true if this evaluator is safe to use from multiple threads at once.
         */
        @Override
        public boolean getIsThreadSafe()
        {
            IThreadAware[] threadAwares = new IThreadAware[]{m_densityEvaluator, 
                m_targetEvaluator, 
                m_coefficientOfDragEvaluator, 
                m_areaEvaluator};
            
            // Thread-safe only if every input evaluator is thread-safe.
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(threadAwares);
        }

        /**
         * Computes the aerodynamic force on a body.
         * 
         * @param date The time of evaluation.
         * @return The aerodynamic force active on the body.
         */
        @Nonnull
        @Override
        public Cartesian evaluate(@Nonnull JulianDate date)
        {
            // Evaluate the target's position and velocity; the velocity is the first derivative.
            return calculateForce(m_targetEvaluator.evaluate(date, 1).getFirstDerivative(),
                    m_densityEvaluator.evaluate(date), m_coefficientOfDragEvaluator.evaluate(date), m_areaEvaluator.evaluate(date));
        }

        private Axes m_definedIn;

        /**
         * Gets the axes in which the result of {@link #evaluate(JulianDate)} is defined.
         * 
         * @return The axes in which the result of {@link #evaluate(JulianDate)} is defined.
         */
        @Override
        public Axes getDefinedIn()
        {
            // These are the central body's fixed-frame axes, the frame the target velocity was
            // observed in.
            return m_definedIn;
        }
    }
}
