/*
 * Multiplies the vector returned by another force model by a time-varying scalar, both held in
 * fields that setters may replace until the object is frozen. buildForceEvaluator registers an
 * Evaluator in an EvaluatorGroup; at each date it evaluates the inner force and the scalar and
 * returns their product, in the inner force's axes. For partial derivatives, both the scalar and
 * the wrapped force must implement IPartialDifferentiable. The derivative is then built by the
 * product rule as a PartialDerivativesSum of two terms: the scalar's partials combined with the
 * force, and the force's partials scaled by the scalar. Copy constructors pass every child
 * reference through the CopyContext, and each evaluator closes its two children once on disposal.
 */
package agi.foundation.celestial;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ObjectHelper;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Matrix;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.Scalar;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.advanced.IPartialDifferentiable;
import agi.foundation.numericalmethods.advanced.PartialDerivativesEvaluator;
import agi.foundation.numericalmethods.advanced.PartialDerivativesSum;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A utility implementation of {@link ForceModel} which takes another force model as input and multiplies the result by
 * a scale factor.
 * AGI internal use only.
 */
@Deprecated
@Internal
public final class ForceScaled extends ForceModel implements IPartialDifferentiable
{
    /**
     * Initializes a new instance of the {@link ForceScaled} class.
     * @param forceToScale The force for which the result is scaled
     * @param scaleFactor The scaling factor.
     * @param kindOfForce Kind of force
     */
    public ForceScaled(@Nonnull
    final ForceModel forceToScale, @Nonnull
    final Scalar scaleFactor, @Nonnull
    final KindOfForce kindOfForce)
    {
        // The role is read from the wrapped force here, so a null forceToScale fails with a
        // NullPointerException before any field is set; setForceToScale does not read the role
        // again.
        super(forceToScale.getRole(), kindOfForce);
        this.forceToScale = forceToScale;
        this.scaleFactor = scaleFactor;
    }

    /**
     * Copy constructor used by clone; the base copies its own state first.
     */
    private ForceScaled(@Nonnull
    final ForceScaled forceScaled, @Nonnull
    final CopyContext copyContext)
    {
        super(forceScaled, copyContext);
        // Both children go through the copy context, which decides whether the copy refers to the
        // same object or to the replacement it has registered.
        this.forceToScale = copyContext.<ForceModel>updateReference(forceScaled.forceToScale);
        this.scaleFactor = copyContext.<Scalar>updateReference(forceScaled.scaleFactor);
    }

    public Object clone(final CopyContext context)
    {
        return new ForceScaled(this, context);
    }

    @Override
    protected final boolean checkForSameDefinition(final ForceModel other)
    {
        // Equal definitions need another ForceScaled whose force and scale factor have the same
        // definitions as this one's.
        final ForceScaled otherForce = other instanceof  ForceScaled ? (ForceScaled)other : null;
        return otherForce != null &&
            areSameDefinition(otherForce.forceToScale, forceToScale) &&
            areSameDefinition(otherForce.scaleFactor, scaleFactor);
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // The fixed seed separates this type's hashes from other types built on the same children,
        // and the two child hashes mirror the two children compared in checkForSameDefinition.
        return HashCode.combine(
            1269130119,
            super.computeCurrentDefinitionHashCode(),
            getDefinitionHashCode(this.forceToScale),
            getDefinitionHashCode(this.scaleFactor));
    }

    @Override
    public void enumerateDependencies(final DependencyEnumerator visitor)
    {
        // Visitors reach the base dependencies first and then both wrapped objects, so anything
        // walking the graph sees the force and the scalar.
        super.enumerateDependencies(visitor);
        visitor.enumerate(this.forceToScale);
        visitor.enumerate(this.scaleFactor);
    }

    /**
     * Gets the force to scale.
     *
     * @return The force which will be scaled. Never {@code null}.
     */
    @Nonnull
    public final ForceModel getForceToScale()
    {
        return forceToScale;
    }

    /**
     * Setter for the accessor {@link ForceScaled#getForceToScale()}.
     * Sets the force to scale.
     */
    public final void setForceToScale(@Nonnull
    final ForceModel value)
    {
        // Frozen instances reject the change, so a definition that is already in use keeps its
        // hash and equality.
        throwIfFrozen();
        forceToScale = value;
    }

    @Nonnull
    private ForceModel forceToScale;

    /**
     * Gets the scale factor.
     *
     * @return The scaling factor. Never {@code null}.
     */
    @Nonnull
    public final Scalar getScaleFactor()
    {
        return scaleFactor;
    }

    /**
     * Setter for the accessor {@link ForceScaled#getScaleFactor()}.
     * Sets the scale factor.
     */
    public final void setScaleFactor(@Nonnull
    final Scalar value)
    {
        // Same frozen check as setForceToScale; the scalar is replaced only while the object is
        // still mutable.
        throwIfFrozen();
        scaleFactor = value;
    }

    @Nonnull
    private Scalar scaleFactor;

    /**
     * Evaluator that pairs the inner force evaluator with the scale factor evaluator and scales
     * one by the other at each date.
     */
    private static final class Evaluator extends ForceEvaluator
    {
        public Evaluator(
            @Nonnull
            final EvaluatorGroup group,
            @Nonnull
            final ForceEvaluator forceEvaluator,
            @Nonnull
            final ScalarEvaluator scaleFactorEvaluator,
            @Nonnull
            final KindOfForce kindOfForce)
        {
            // The role comes from the inner evaluator, so a null forceEvaluator fails on this call
            // before the explicit check below.
            super(group, forceEvaluator.getRole(), kindOfForce);
            // Only the scalar evaluator needs an explicit check, because the force evaluator has
            // already been dereferenced.
            if (scaleFactorEvaluator == null) {
                throw new ArgumentNullException("scaleFactorEvaluator"); }
            this.forceEvaluator = forceEvaluator;
            this.scaleFactorEvaluator = scaleFactorEvaluator;
        }

        private Evaluator(
            @Nonnull
            final Evaluator evaluator,
            @Nonnull
            final CopyContext context)
        {
            // The fields are copied first and then remapped, so a clone made in a CopyContext
            // points at the copied child evaluators when the context supplies them.
            super(evaluator, context);
            this.forceEvaluator = evaluator.forceEvaluator;
            this.scaleFactorEvaluator = evaluator.scaleFactorEvaluator;
            updateEvaluatorReferences(context);
        }

        public void updateEvaluatorReferences(final CopyContext context)
        {
            // Both children are remapped the same way, and the copy constructor also uses this
            // method.
            this.scaleFactorEvaluator = context.<ScalarEvaluator>updateReference(this.scaleFactorEvaluator);
            this.forceEvaluator = context.<ForceEvaluator>updateReference(this.forceEvaluator);
        }

        public Object clone(final CopyContext context)
        {
            return new Evaluator(this, context);
        }

        /**
         * Guards dispose so the child evaluators are closed at most once, even if dispose is
         * called again.
         */
        private boolean isDisposed;

        protected void dispose(final boolean disposing)
        {
            // Children are closed only on explicit disposal, not when disposing is false.
            if (!this.isDisposed && disposing)
            {
                this.isDisposed = true;
                this.forceEvaluator.close();
                this.scaleFactorEvaluator.close();
            }
        }

        @Nonnull
        private ForceEvaluator forceEvaluator;
        @Nonnull
        private ScalarEvaluator scaleFactorEvaluator;

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(final TimeIntervalCollection availability)
        {
            // Availability is derived from both children, since a scaled force needs both the
            // force and the scalar at the same date.
            return EvaluatorHelper.getAvailabilityIntervals(availability, this.forceEvaluator, this.scaleFactorEvaluator);
        }

        @Override
        public boolean isAvailable(@Nonnull final JulianDate date)
        {
            // The date is available only when both the force and the scalar can be evaluated
            // there.
            return EvaluatorHelper.allEvaluatorsAreAvailable(date, this.forceEvaluator, this.scaleFactorEvaluator);
        }

        @Override
        public boolean getIsTimeVarying()
        {
            // The result changes with time if either the force or the scale factor does.
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(
                this.forceEvaluator,
                this.scaleFactorEvaluator);
        }

        @Override
        public boolean getIsThreadSafe()
        {
            // Thread safety requires both children to be thread-safe, since evaluate calls each of
            // them.
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(
                this.forceEvaluator,
                this.scaleFactorEvaluator);
        }

        @Nonnull
        @Override
        public Cartesian evaluate(@Nonnull final JulianDate date)
        {
            // Each component is multiplied by the same scalar; for example, a force of (1, 2, 0)
            // with a scale of 0.5 gives (0.5, 1, 0).
            return Cartesian.multiply(this.forceEvaluator.evaluate(date), this.scaleFactorEvaluator.evaluate(date));
        }

        @Override
        public Axes getDefinedIn()
        {
            // Scaling does not change the frame, so the result is reported in the inner force's
            // axes.
            return this.forceEvaluator.getDefinedIn();
        }
    }

    /**
     * The force is a three-component vector, so its partials have three rows.
     */
    public final int getDimension()
    {
        return 3;
    }

    @Override
    public void buildForceEvaluator(final ResultantForceBuilder builder, final EvaluatorGroup group)
    {
        // The group builds the evaluator through this callback, whose method name and parameter
        // types identify createEvaluator to the group.
        final ForceEvaluator force =
            group.<ForceEvaluator>createEvaluator(new EvaluatorGroup.Callback0<ForceEvaluator>(this, "createEvaluator", new Class[]{EvaluatorGroup.class}) {
                @Override
                public ForceEvaluator invoke(EvaluatorGroup group) {
                    return ForceScaled.this.createEvaluator(group);
                }
            });
        // The builder receives the scaled evaluator in place of the inner force's evaluator, which
        // only feeds into it.
        builder.addForce(force);
    }

    @Nonnull
    private final ForceEvaluator createEvaluator(@Nonnull final EvaluatorGroup group)
    {
        // Both child evaluators are requested from the same group passed in, and the current
        // property values are read at this moment.
        final ForceEvaluator forceEvaluator = getForceToScale().getForceEvaluator(group);
        final ScalarEvaluator scaleFactorEvaluator = getScaleFactor().getEvaluator(group);
        // The kind and role of the new evaluator are taken as they stand when it is built.
        return new Evaluator(group, forceEvaluator, scaleFactorEvaluator, getKind());
    }

    @Override
    public final PartialDerivativesEvaluator getPartialDerivativesEvaluator(final List<IPartialDifferentiable> independentVariables, final EvaluatorGroup group)
    {
        // Both arguments are checked before the group is touched, so a null argument never reaches
        // the callback.
        if (independentVariables == null)
        {
            throw new ArgumentNullException("independentVariables");
        }

        if (group == null)
        {
            throw new ArgumentNullException("group");
        }

        // The variable list is handed to the group with the callback, which passes it on to
        // createPartialEvaluator.
        return group.createEvaluator(new EvaluatorGroup.Callback1<PartialDerivativesEvaluator, List<IPartialDifferentiable>>(this, "createPartialEvaluator", new Class[]{EvaluatorGroup.class, List.class}) {
            @Override
            public PartialDerivativesEvaluator invoke(EvaluatorGroup group, List<IPartialDifferentiable> independentVariables) {
                return ForceScaled.this.createPartialEvaluator(group, independentVariables);
            }
        }, independentVariables);
    }

    @Nonnull
    private final PartialDerivativesEvaluator createPartialEvaluator(
        @Nonnull
        final EvaluatorGroup group,
        @Nonnull
        final List<IPartialDifferentiable> independentVariables)
    {
        // The scale factor is checked first, so if neither child supports partials, the error
        // names ScaleFactor.
        final IPartialDifferentiable scaleFactorPartials = (this.scaleFactor instanceof IPartialDifferentiable) ? (IPartialDifferentiable)this.scaleFactor : null;
        if (scaleFactorPartials == null)
        {
            throw new PropertyInvalidException("ScaleFactor", Localization.getPropertyDoesNotImplementIPartialDifferentiable());
        }

        // The wrapped force must also supply partials, because the second term of the product rule
        // needs them.
        final IPartialDifferentiable forcePartials = (this.forceToScale instanceof IPartialDifferentiable) ? (IPartialDifferentiable)this.forceToScale : null;
        if (forcePartials == null)
        {
            throw new PropertyInvalidException("ForceToScale", Localization.getPropertyDoesNotImplementIPartialDifferentiable());
        }

        // By the product rule, the partial of s times F is F times the partials of s plus s times
        // the partials of F; the sum adds these two terms.
        final PartialDerivativesSum sumPartial = new PartialDerivativesSum();
        // The sum reports this ForceScaled as the subject whose derivatives it represents.
        sumPartial.setSubject(this);
        // First term: the scalar's partials paired with the unscaled force.
        sumPartial.getPartialsToSum().add(
            new PartialOfScalarMultipleOfForce(
                this.forceToScale, scaleFactorPartials, 0, this.scaleFactor));
        // Second term: the force's partials multiplied by the scale factor.
        sumPartial.getPartialsToSum().add(
            new PartialOfMultipliedForce(this.scaleFactor, forcePartials));

        // The summed evaluator is built for the same independent variables and group as the caller
        // asked for.
        return sumPartial.getPartialDerivativesEvaluator(independentVariables, group);
    }

    /**
     * Represents the partial derivatives of the sum of multiplying each partial of force by scale factor.
     *
     */
    private static final class PartialOfMultipliedForce implements IPartialDifferentiable
    {
        /**
         * Stores the scalar and the force's partials as given, with no null checks, for the s
         * times dF term.
         */
        public PartialOfMultipliedForce(final Scalar scaleFactor, final IPartialDifferentiable forcePartials)
        {
            m_scaleFactor = scaleFactor;
            m_forcePartials = forcePartials;
        }

        /**
         * Determines whether this {@link IDefinitionComparable} implementation is the same definition object as another {@link IDefinitionComparable} object.
         * Return true if the definition of this {@link IDefinitionComparable} is the same definition of another {@link IDefinitionComparable}; otherwise, false.
         * @param other The {@link IDefinitionComparable} to compare with this {@link IDefinitionComparable}.
         * @return True if the definition of this {@link IDefinitionComparable} is the same definition of another {@link IDefinitionComparable}; otherwise, false.
         */
        public final boolean isSameDefinition(final Object other)
        {
            // The same instance is trivially the same definition, which skips the child
            // comparisons.
            if (ObjectHelper.referenceEquals(this, other))
            {
                return true;
            }

            // Any other type, including null, is never the same definition.
            final PartialOfMultipliedForce otherPartial = (other instanceof PartialOfMultipliedForce)
                ? (PartialOfMultipliedForce)other
                : null;
            return
                   otherPartial != null
                && DefinitionalObject.areSameDefinition(m_scaleFactor, otherPartial.m_scaleFactor)
                && DefinitionalObject.areSameDefinition(m_forcePartials, otherPartial.m_forcePartials);
        }

        /**
         * Returns a definition hash code calculated from the definition of this {@link IDefinitionComparable} implementation.
         * @return A definition hash code.
         */
        public final int getDefinitionHashCode()
        {
            // The hash is computed once and cached, with zero meaning not yet computed; if the
            // combined value is itself zero, it is recomputed on each call, with the same result.
            if (m_hashCode == 0)
            {
                m_hashCode = HashCode.combine(1298374816,
                    DefinitionalObject.getDefinitionHashCode(m_scaleFactor),
                    DefinitionalObject.getDefinitionHashCode(m_forcePartials));
            }
            return m_hashCode;
        }
        private int m_hashCode;

        /**
         * @return The dimension of this {@link IPartialDifferentiable} derivative, 3.
         */
        public final int getDimension()
        {
            // The term is a derivative of a three-component force, so it has three rows.
            return 3;
        }

        /**
         * Attempts to get an {@link PartialDerivativesEvaluator}.
         * @param independentVariables The list of all independent variables for this partial derivatives calculation.
         * @param evaluatorGroup The evaluator group.
         * @return The {@link PartialDerivativesEvaluator}.
         */
        @Override
        public final PartialDerivativesEvaluator getPartialDerivativesEvaluator(
            final List<IPartialDifferentiable> independentVariables,
            final EvaluatorGroup evaluatorGroup)
        {
            // Checked before the group is used, matching the outer class's method.
            if (independentVariables == null)
            {
                throw new ArgumentNullException("independentVariables");
            }
            if (evaluatorGroup == null)
            {
                throw new ArgumentNullException("group");
            }

            // Registered through the group like the outer evaluator, with the variable list
            // forwarded to createPartialEvaluator.
            return evaluatorGroup.createEvaluator(
                new EvaluatorGroup.Callback1<PartialDerivativesEvaluator, List<IPartialDifferentiable>>(this, "createPartialEvaluator", new Class[]{EvaluatorGroup.class, List.class})
                {
                    @Override
                    public PartialDerivativesEvaluator invoke(EvaluatorGroup group, List<IPartialDifferentiable> independentVariables)
                    {
                        return PartialOfMultipliedForce.this.createPartialEvaluator(group, independentVariables);
                    }
                },
                independentVariables);
        }

        @Nonnull
        private final PartialDerivativesEvaluator createPartialEvaluator(
            @Nonnull
            final EvaluatorGroup group,
            @Nonnull
            final List<IPartialDifferentiable> independentVariables)
        {
            // The scalar evaluator comes from the same group, and the force partials are built for
            // the same independent variables.
            final ScalarEvaluator scaleFactorEvaluator = this.m_scaleFactor.getEvaluator(group);
            return
                new PartialOfForceEvaluator(
                    group,
                    this,
                    scaleFactorEvaluator,
                    m_forcePartials.getPartialDerivativesEvaluator(independentVariables, group),
                    independentVariables);
        }


        /**
         * A {@link PartialDerivativesEvaluator} which provides the partial derivatives of the
         * force to scale, multiplied by the scale factor.
         *
         */
        private static final class PartialOfForceEvaluator extends PartialDerivativesEvaluator
        {
            /**
             * Guards dispose so the two children are closed once.
             */
            private boolean m_isDisposed;
            @Nonnull
            private ScalarEvaluator m_scaleFactorEvaluator;
            /**
             * Evaluator of the force's partial derivatives; its result is scaled in
             * evaluatePartialsOfChildren.
             */
            private PartialDerivativesEvaluator m_subForcePartials;

            /**
             * Initializes a new instance of the {@link PartialOfForceEvaluator} class.
             * @param group The evaluator group to construct a new object within.
             * @param subject The {@link IPartialDifferentiable} from which derivatives are taken.
             * @param scaleFactorEvaluator The evaluator of the scale factor.
             * @param subForcePartials The partials of the force to scale.
             * @param independentVariables The independent variables by which derivatives of the subject are taken.
             */
            public PartialOfForceEvaluator(@Nonnull
            final EvaluatorGroup group, @Nonnull final IPartialDifferentiable subject, @Nonnull
            final ScalarEvaluator scaleFactorEvaluator, @Nonnull
            final PartialDerivativesEvaluator subForcePartials, @Nonnull
            final List<IPartialDifferentiable> independentVariables)
            {
                // The base receives the full variable list plus the variables the force's partials
                // evaluator was built with, so a null subForcePartials fails here.
                super(group, independentVariables, subject, subForcePartials.getIndependentVariables());
                // Only the scalar evaluator needs an explicit check, since subForcePartials has
                // already been dereferenced above.
                if (scaleFactorEvaluator == null) { throw new ArgumentNullException("scaleFactorEvaluator"); }
                this.m_scaleFactorEvaluator = scaleFactorEvaluator;
                this.m_subForcePartials = subForcePartials;
            }

            private PartialOfForceEvaluator(@Nonnull
            final PartialOfForceEvaluator source, @Nonnull
            final CopyContext context)
            {
                // As in the force evaluator, the fields are copied and then remapped through the
                // context.
                super(source, context);
                this.m_scaleFactorEvaluator = source.m_scaleFactorEvaluator;
                this.m_subForcePartials = source.m_subForcePartials;
                updateEvaluatorReferences(context);
            }

            public void updateEvaluatorReferences(final CopyContext context)
            {
                // Both children are remapped, and the copy constructor also uses this method.
                this.m_scaleFactorEvaluator = context.<ScalarEvaluator>updateReference(this.m_scaleFactorEvaluator);
                this.m_subForcePartials = context.<PartialDerivativesEvaluator>updateReference(this.m_subForcePartials);
            }

            public Object clone(final CopyContext context)
            {
                return new PartialOfForceEvaluator(this, context);
            }

            protected void dispose(final boolean disposing)
            {
                // Closes both children only on explicit disposal, and only the first time.
                if (!this.m_isDisposed && disposing)
                {
                    this.m_isDisposed = true;
                    this.m_scaleFactorEvaluator.close();
                    this.m_subForcePartials.close();
                }
            }

            @Override
            public TimeIntervalCollection getAvailabilityIntervals(final TimeIntervalCollection availability)
            {
                // Availability depends on both the scalar and the force's partials.
                return EvaluatorHelper.getAvailabilityIntervals(availability, this.m_scaleFactorEvaluator, this.m_subForcePartials);
            }

            @Override
            public boolean isAvailable(@Nonnull final JulianDate date)
            {
                // A date is available only if the scalar and the force's partials can both be
                // evaluated there.
                return EvaluatorHelper.allEvaluatorsAreAvailable(date,
                    this.m_scaleFactorEvaluator,
                    this.m_subForcePartials);
            }

            @Override
            public boolean getIsTimeVarying()
            {
                // The term varies with time if either child does.
                return EvaluatorHelper.anyEvaluatorIsTimeVarying(
                    this.m_scaleFactorEvaluator,
                    this.m_subForcePartials);
            }

            @Override
            public boolean getIsThreadSafe()
            {
                // Thread-safe only when both children are, since evaluation calls each of them.
                return EvaluatorHelper.allEvaluatorsAreThreadSafe(
                    this.m_scaleFactorEvaluator,
                    this.m_subForcePartials);
            }

            public Matrix evaluatePartialsOfChildren(@Nonnull final JulianDate date)
            {
                // Every entry of the force's partial matrix is multiplied by the scalar; with a
                // scale of 2, a row (1, 0, 3) becomes (2, 0, 6).
                return Matrix.multiply(this.m_scaleFactorEvaluator.evaluate(date), this.m_subForcePartials.evaluate(date));
            }
        }

        /**
         * The scalar whose value multiplies the force's partials; it is also compared and hashed
         * for the definition.
         */
        private Scalar m_scaleFactor;
        /**
         * The force's partials source; its definition is compared and hashed, and its evaluator is
         * built from it.
         */
        private IPartialDifferentiable m_forcePartials;
    }
}
