/*
 * Computes the partial derivatives of a vector scaled by a product of scalars with respect to one
 * chosen scalar, using the chain rule. The outer class keeps the definition (vector, scalar array,
 * index of the differentiated scalar, and a partial-differentiable object for that scalar) and
 * takes part in cloning, definition comparison, hashing, dependency enumeration and freezing. A
 * request for an evaluator goes through the evaluator group to createPartialEvaluator, which
 * builds one evaluator per piece. The nested evaluator owns those children, derives its
 * availability, time variation and thread safety from them, and at each date scales the vector by
 * all scalars except the chosen one before multiplying by that scalar's partials.
 */
package agi.foundation.celestial;

import agi.foundation.EvaluatorGroup;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ArrayHelper;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.DenseMatrix;
import agi.foundation.coordinates.Matrix;
import agi.foundation.geometry.Scalar;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.geometry.Vector;
import agi.foundation.geometry.VectorEvaluator;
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
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Partial derivatives of a vector multiplied by a product of scalars, with respect to the scalar at the given index.
 */
@Deprecated
@Internal
public final class PartialOfScalarMultipleOfVector extends DefinitionalObject implements IPartialDifferentiable
{
    /**
     * Vector whose evaluated Cartesian value is scaled; it is frozen along with the scalars.
     */
    private Vector m_vector;
    /**
     * Factors of the product; their order fixes the positions that m_index and the evaluator list
     * use.
     */
    private Scalar[] m_scalars;
    /**
     * Index into m_scalars of the scalar being differentiated; evaluation multiplies every other
     * factor and skips this one.
     */
    private int m_index;
    /**
     * Source of the partials of the chosen scalar with respect to the requested independent
     * variables.
     */
    private IPartialDifferentiable m_scalarPartials;

    /**
     * Keeps every argument as passed, including the varargs array itself, without validation.
     */
    public PartialOfScalarMultipleOfVector(Vector vector, IPartialDifferentiable scalarPartials, int index, Scalar... scalars)
    {
        m_vector = vector;
        m_scalarPartials = scalarPartials;
        m_index = index;
        m_scalars = scalars;
    }

    /**
     * Copy constructor behind clone; the partials, the scalar array and the vector are mapped
     * through the context so the copy can refer to copies made in the same operation.
     */
    private PartialOfScalarMultipleOfVector(@Nonnull PartialOfScalarMultipleOfVector value, @Nonnull CopyContext context)
    {
        super(value, context);

        m_index = value.m_index;
        m_scalarPartials = context.updateReference(value.m_scalarPartials);
        m_scalars = context.updateReference(value.m_scalars);
        m_vector = context.updateReference(value.m_vector);
    }

    public final Object clone(CopyContext context)
    {
        return new PartialOfScalarMultipleOfVector(this, context);
    }

    /**
     * Equal definitions require the same type and matching vector, scalar partials, each scalar
     * and index; anything else returns false.
     */
    protected final boolean checkForSameDefinition(DefinitionalObject other)
    {
        PartialOfScalarMultipleOfVector otherMultiple = other instanceof PartialOfScalarMultipleOfVector ? (PartialOfScalarMultipleOfVector)other : null;
        return otherMultiple != null &&
            areSameDefinition(m_vector, otherMultiple.m_vector) &&
            areSameDefinition(m_scalarPartials, otherMultiple.m_scalarPartials) &&
            collectionItemsAreSameDefinition(ArrayHelper.arrayAsList(m_scalars), ArrayHelper.arrayAsList(otherMultiple.m_scalars)) &&
            areSameDefinition(m_index, otherMultiple.m_index);
    }

    /**
     * Hashes the same four fields the definition check compares, with a fixed seed, so instances
     * judged equal also hash equal.
     */
    protected int computeCurrentDefinitionHashCode()
    {
        return HashCode.combine(
            -1464418754,
            super.computeCurrentDefinitionHashCode(),
            getDefinitionHashCode(m_vector),
            getCollectionHashCode(ArrayHelper.arrayAsList(m_scalars)),
            getDefinitionHashCode(m_scalarPartials),
            getDefinitionHashCode(m_index));
    }

    /**
     * Lists the scalar partials, each scalar and the vector as dependencies; the int index is not
     * a dependency.
     */
    public void enumerateDependencies(final DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        enumerator.enumerateAnyObject(m_scalarPartials);
        enumerator.enumerateCollection(ArrayHelper.arrayAsList(m_scalars));
        enumerator.enumerate(m_vector);
    }

    /**
     * Freezes the vector and every scalar with this object; the scalar partials object is left as
     * it is.
     */
    protected void freezeAggregatedObjects()
    {
        super.freezeAggregatedObjects();
        m_vector.freeze();

        for (Scalar scalar : m_scalars)
        {
            scalar.freeze();
        }
    }

    /**
     * One entry per Cartesian component of the scaled vector.
     */
    public final int getDimension()
    {
        return 3;
    }

    /**
     * Gets an evaluator for the partial derivatives of this object with respect to the independent variables specified.
     */
    public final PartialDerivativesEvaluator getPartialDerivativesEvaluator(List<IPartialDifferentiable> independentVariables, EvaluatorGroup group)
    {
        // Null arguments are rejected here with ArgumentNullException before the group is touched.
        if (independentVariables == null)
        {
            throw new ArgumentNullException("independentVariables");
        }

        if (group == null) {
            throw new ArgumentNullException("group");
        }

        // The group receives a callback that names createPartialEvaluator and decides when to run
        // it for this object and this variables list.
        return group.createEvaluator(
                new EvaluatorGroup.Callback1<PartialDerivativesEvaluator, List<IPartialDifferentiable>>(this, "createPartialEvaluator", new Class[]{EvaluatorGroup.class, List.class}) {
                    @Override
                    public PartialDerivativesEvaluator invoke(EvaluatorGroup group, List<IPartialDifferentiable> independentVariables) {
                        return createPartialEvaluator(group, independentVariables);
                    }
                },
                independentVariables);
    }

    @Nonnull
    private PartialDerivativesEvaluator createPartialEvaluator(@Nonnull EvaluatorGroup group, @Nonnull List<IPartialDifferentiable> independentVariables)
    {
        // Scalar evaluators are added in array order, so entry i matches m_scalars[i] and m_index
        // keeps its meaning.
        ArrayList<ScalarEvaluator> scalarEvaluators = new ArrayList<ScalarEvaluator>(m_scalars.length);
        for (int i = 0; i < m_scalars.length; ++i)
        {
            scalarEvaluators.add(m_scalars[i].getEvaluator(group));
        }

        // Vector and scalar partials evaluators come from the same group, with the partials built
        // for the same independent variables; the new evaluator takes ownership of them.
        VectorEvaluator vectorEvaluator = m_vector.getEvaluator(group);
        PartialDerivativesEvaluator vectorPartialsEvaluator = m_scalarPartials.getPartialDerivativesEvaluator(independentVariables, group);
        return new ScalarMultiplePartialEvaluator(group, this, m_index, scalarEvaluators, vectorEvaluator, vectorPartialsEvaluator, independentVariables);
    }

    /**
     * Per-date evaluator for the scaled-vector partials; it holds and finally releases the scalar,
     * vector and scalar partials evaluators.
     */
    private static final class ScalarMultiplePartialEvaluator extends PartialDerivativesEvaluator
    {
        @Nonnull
        private ArrayList<ScalarEvaluator> m_scalarEvaluators;
        @Nonnull
        private VectorEvaluator m_vectorEvaluator;
        @Nonnull
        private PartialDerivativesEvaluator m_scalarPartialDerivativesEvaluator;
        private int m_index;
        /**
         * Set on the first disposing call so the children are not released twice.
         */
        private boolean m_isDisposed;

        public ScalarMultiplePartialEvaluator(
            @Nonnull EvaluatorGroup  group,
            @Nonnull IPartialDifferentiable differentiable,
            int index,
            @Nonnull ArrayList<ScalarEvaluator> scalarEvaluators,
            @Nonnull VectorEvaluator vectorEvaluator,
            @Nonnull PartialDerivativesEvaluator scalarPartialDerivativesEvaluator,
            @Nonnull List<IPartialDifferentiable> independentVariables)
        {
            // The children's variables given to the base are those of the scalar partials
            // evaluator, the only child whose partials enter the result.
            super(group, independentVariables, differentiable, scalarPartialDerivativesEvaluator.getIndependentVariables());
            // A null vector evaluator throws ArgumentNullException before any field is stored.
            if (vectorEvaluator == null)
            {
                throw new ArgumentNullException("vectorEvaluator");
            }

            m_scalarEvaluators = scalarEvaluators;
            m_index = index;
            m_vectorEvaluator = vectorEvaluator;
            m_scalarPartialDerivativesEvaluator = scalarPartialDerivativesEvaluator;
        }

        private ScalarMultiplePartialEvaluator(@Nonnull ScalarMultiplePartialEvaluator value, @Nonnull CopyContext context)
        {
            super(value, context);
            // Copying the list first means swapping in context copies does not alter the list of
            // the evaluator being copied.
            m_scalarEvaluators = new ArrayList<ScalarEvaluator>(value.m_scalarEvaluators);
            m_vectorEvaluator = value.m_vectorEvaluator;
            m_scalarPartialDerivativesEvaluator = value.m_scalarPartialDerivativesEvaluator;

            m_index = value.m_index;
            // Until this call the fields share the source's child evaluators; afterwards each
            // points at its counterpart in the context.
            updateEvaluatorReferences(context);
        }

        public final void updateEvaluatorReferences(CopyContext context)
        {
            EvaluatorHelper.updateCollectionReferences(m_scalarEvaluators, context);
            m_vectorEvaluator = context.updateReference(m_vectorEvaluator);
            m_scalarPartialDerivativesEvaluator = context.updateReference(m_scalarPartialDerivativesEvaluator);
        }

        public final Object clone(CopyContext context)
        {
            return new ScalarMultiplePartialEvaluator(this, context);
        }

        /**
         * Releases the vector evaluator, the scalar partials evaluator and all scalar evaluators
         * once, and only when disposing is true; repeat calls are no-ops.
         */
        protected /*override*/ void dispose(boolean disposing)
        {
            if (!m_isDisposed && disposing)
            {
                m_isDisposed = true;
                m_vectorEvaluator.close();
                m_scalarPartialDerivativesEvaluator.close();
                EvaluatorHelper.dispose(m_scalarEvaluators);
            }
        }

        /**
         * Gets the time intervals for which the evaluator is able to return a valid result.
         */
        public final /*override*/ TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals)
        {
            // Narrows the incoming intervals by every scalar evaluator, then by the vector and
            // scalar partials evaluators.
            intervals = EvaluatorHelper.getAvailabilityIntervals(intervals, m_scalarEvaluators);
            return EvaluatorHelper.getAvailabilityIntervals(intervals, m_vectorEvaluator, m_scalarPartialDerivativesEvaluator);
        }

        /**
         * Indicates whether the evaluator can provide values for the requested date.
         */
        public final /*override*/ boolean isAvailable(@Nonnull JulianDate date)
        {
            // Available at a date only when each scalar evaluator and both remaining children are.
            return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_scalarEvaluators)
                && EvaluatorHelper.allEvaluatorsAreAvailable(date, m_vectorEvaluator, m_scalarPartialDerivativesEvaluator);
        }

        /**
         * Gets a value indicating whether the evaluator is time-varying.
         */
        public final /*override*/ boolean getIsTimeVarying()
        {
            // True if any single child varies with time.
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_scalarEvaluators) || EvaluatorHelper.anyEvaluatorIsTimeVarying(m_vectorEvaluator, m_scalarPartialDerivativesEvaluator);
        }

        /**
         * Gets a value indicating whether the evaluator is thread-safe.
         */
        public final /*override*/ boolean getIsThreadSafe()
        {
            // True only when all children are thread-safe.
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_scalarEvaluators) && EvaluatorHelper.allEvaluatorsAreThreadSafe(m_vectorEvaluator, m_scalarPartialDerivativesEvaluator);
        }

        /**
         * Result is the vector times the product of the other scalars, times the partials of the
         * chosen scalar. Example: scalars 4, 0.5, 2 with index 0 and vector (3, 1, -2) give a
         * product of 1 and array (3, 1, -2); with index 2 the product is 2 and the array is (6, 2,
         * -4).
         */
        public /*override*/ Matrix evaluatePartialsOfChildren(@Nonnull JulianDate date)
        {
            Cartesian vector = m_vectorEvaluator.evaluate(date);
            // An empty product of 1 keeps the vector unscaled when no other factor exists; if
            // m_index matches no position, every factor is included.
            double scalar = 1;
            for (int i = 0; i < m_scalarEvaluators.size(); i++)
            {
                if (i != m_index)
                {
                    scalar *= m_scalarEvaluators.get(i).evaluate(date);
                }
            }

            double[] array = { scalar * vector.getX(), scalar * vector.getY(), scalar * vector.getZ() };
            // The scaled components are wrapped in a dense matrix and multiplied by the scalar
            // partials at the same date, giving the partials of all three components.
            return Matrix.multiply(new DenseMatrix(array, 3), m_scalarPartialDerivativesEvaluator.evaluate(date));
        }
    }
}
