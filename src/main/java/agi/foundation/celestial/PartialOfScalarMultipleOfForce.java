/*
 * Computes the partial derivatives of a force scaled by a product of scalars, taken with respect
 * to one of those scalars, as the chain-rule product of the remaining scaled force and that
 * scalar's own partials. The outer class holds the definition: the force model, the scalar array,
 * the index of the differentiated scalar and a partial-differentiable object for that scalar.
 * getPartialDerivativesEvaluator routes through the evaluator group to createPartialEvaluator,
 * which turns each piece into an evaluator and hands them all to the nested evaluator. That
 * evaluator owns those children, reports availability and threading from all of them, and does the
 * arithmetic at each date.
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
 * Partial derivatives of a force multiplied by a product of scalars, with respect to the scalar at the given index.
 */
@Deprecated
@Internal
public final class PartialOfScalarMultipleOfForce extends DefinitionalObject implements IPartialDifferentiable
{
    /**
     * Force whose evaluated Cartesian value is scaled; it is frozen together with the scalars.
     */
    private ForceModel m_force;
    /**
     * Factors of the product, in order; positions in the evaluator list follow positions in this
     * array, and m_index refers to them.
     */
    private Scalar[] m_scalars;
    /**
     * Position in m_scalars of the scalar being differentiated; its factor is left out of the
     * product during evaluation.
     */
    private int m_index;
    /**
     * Supplies the partials of the differentiated scalar with respect to the requested independent
     * variables.
     */
    private IPartialDifferentiable m_scalarPartials;

    /**
     * Stores the arguments as given, including the varargs array itself, with no checks; a later
     * freeze walks every element of that array.
     */
    public PartialOfScalarMultipleOfForce(ForceModel force, IPartialDifferentiable scalarPartials, int index, Scalar... scalars)
    {
        m_force = force;
        m_scalarPartials = scalarPartials;
        m_index = index;
        m_scalars = scalars;
    }

    /**
     * Copy constructor used by clone; each reference goes through the context so the copy can
     * point at copies of the force, partials and scalars made in the same context.
     */
    private PartialOfScalarMultipleOfForce(@Nonnull PartialOfScalarMultipleOfForce value, @Nonnull CopyContext context)
    {
        super(value, context);

        m_force = context.updateReference(value.m_force);
        m_index = value.m_index;
        m_scalarPartials = context.updateReference(value.m_scalarPartials);
        m_scalars = context.updateReference(value.m_scalars);
    }

    public final Object clone(CopyContext context)
    {
        return new PartialOfScalarMultipleOfForce(this, context);
    }

    /**
     * Two instances match only when force, scalar partials, every scalar and the index all match;
     * an object of any other type yields false.
     */
    protected final boolean checkForSameDefinition(DefinitionalObject other)
    {
        PartialOfScalarMultipleOfForce otherMultiple = other instanceof PartialOfScalarMultipleOfForce ? (PartialOfScalarMultipleOfForce)other : null;
        return otherMultiple != null &&
            areSameDefinition(m_force, otherMultiple.m_force) &&
            areSameDefinition(m_scalarPartials, otherMultiple.m_scalarPartials) &&
            collectionItemsAreSameDefinition(ArrayHelper.arrayAsList(m_scalars), ArrayHelper.arrayAsList(otherMultiple.m_scalars)) &&
            areSameDefinition(m_index, otherMultiple.m_index);
    }

    /**
     * Mixes the same four fields that checkForSameDefinition compares, with a fixed seed, so
     * matching definitions produce equal hash codes.
     */
    protected int computeCurrentDefinitionHashCode()
    {
        return HashCode.combine(
            -1789194438,
            super.computeCurrentDefinitionHashCode(),
            getDefinitionHashCode(m_force),
            getDefinitionHashCode(m_scalarPartials),
            getCollectionHashCode(ArrayHelper.arrayAsList(m_scalars)),
            getDefinitionHashCode(m_index));
    }

    /**
     * Reports the force, the scalar partials and each scalar as dependencies; the index is a plain
     * int and has nothing to enumerate.
     */
    public void enumerateDependencies(final DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        enumerator.enumerate(m_force);
        enumerator.enumerateAnyObject(m_scalarPartials);
        enumerator.enumerateCollection(ArrayHelper.arrayAsList(m_scalars));
    }

    /**
     * Freezes the force and each scalar along with this object; the scalar partials object is not
     * frozen here.
     */
    protected void freezeAggregatedObjects()
    {
        super.freezeAggregatedObjects();
        m_force.freeze();

        for (Scalar scalar : m_scalars)
        {
            scalar.freeze();
        }
    }

    /**
     * Three rows, one for each Cartesian component of the scaled force.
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
        // Both arguments are checked before the group is used, so a null in either throws
        // ArgumentNullException.
        if (independentVariables == null)
        {
            throw new ArgumentNullException("independentVariables");
        }

        if (group == null) {
            throw new ArgumentNullException("group");
        }

        // Creation is handed to the group through a callback naming createPartialEvaluator, so the
        // group decides when that method runs with this object and the variables list.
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
        // One evaluator per scalar in array order, so list index i corresponds to m_scalars[i] and
        // to m_index.
        ArrayList<ScalarEvaluator> scalarEvaluators = new ArrayList<ScalarEvaluator>(m_scalars.length);
        for (int i = 0; i < m_scalars.length; ++i)
        {
            scalarEvaluators.add(m_scalars[i].getEvaluator(group));
        }

        ForceEvaluator force = m_force.getForceEvaluator(group);
        // The force evaluator and the scalar partials evaluator are built in the same group for
        // the same variables, and ownership of all of them passes to the nested evaluator, which
        // closes them on dispose.
        return new ScalarMultiplePartialEvaluator(
            group,
            this,
            m_index,
            scalarEvaluators,
            force,
            m_scalarPartials.getPartialDerivativesEvaluator(independentVariables, group),
            independentVariables);
    }

    /**
     * At each date, combines the current force and scalar values with the differentiated scalar's
     * partials; it owns every child evaluator it holds.
     */
    private static final class ScalarMultiplePartialEvaluator extends PartialDerivativesEvaluator
    {
        private ArrayList<ScalarEvaluator> m_scalarEvaluators;
        private ForceEvaluator m_forceEvaluator;
        private PartialDerivativesEvaluator m_scalarPartials;
        private int m_index;
        /**
         * Guards dispose so that the children are closed at most once.
         */
        private boolean m_isDisposed;

        public ScalarMultiplePartialEvaluator(@Nonnull EvaluatorGroup      group,
                                              @Nonnull IPartialDifferentiable differentiable,
                                              int index,
                                              @Nonnull ArrayList<ScalarEvaluator> scalarEvaluators,
                                              @Nonnull ForceEvaluator force,
                                              @Nonnull PartialDerivativesEvaluator scalarPartials,
                                              @Nonnull List<IPartialDifferentiable> independentVariables)
        {
            // The base receives the scalar partials evaluator's own independent variables as the
            // children's variables, since only that evaluator contributes partials here.
            super(group, independentVariables, differentiable, scalarPartials.getIndependentVariables());
            // A null force evaluator throws ArgumentNullException before any field is set.
            if (force == null)
            {
                throw new ArgumentNullException("forceEvaluator");
            }

            m_scalarEvaluators = scalarEvaluators;
            m_index = index;
            m_forceEvaluator = force;
            m_scalarPartials = scalarPartials;
        }

        private ScalarMultiplePartialEvaluator(@Nonnull ScalarMultiplePartialEvaluator value, @Nonnull CopyContext context)
        {
            super(value, context);
            // The list is copied so that replacing its entries with context copies leaves the
            // source evaluator's list untouched.
            m_scalarEvaluators = new ArrayList<ScalarEvaluator>(value.m_scalarEvaluators);
            m_forceEvaluator = value.m_forceEvaluator;
            m_scalarPartials = value.m_scalarPartials;
            m_index = value.m_index;
            // Fields still hold the source's evaluators until this call swaps each for its
            // counterpart in the context.
            updateEvaluatorReferences(context);
        }

        public final void updateEvaluatorReferences(CopyContext context)
        {
            EvaluatorHelper.updateCollectionReferences(m_scalarEvaluators, context);
            m_forceEvaluator = context.updateReference(m_forceEvaluator);
            m_scalarPartials = context.updateReference(m_scalarPartials);
        }

        public final Object clone(CopyContext context)
        {
            return new ScalarMultiplePartialEvaluator(this, context);
        }

        /**
         * Only the first call with disposing true closes the force and scalar partials evaluators
         * and disposes every scalar evaluator; later calls and calls with disposing false do
         * nothing.
         */
        protected /*override*/ void dispose(boolean disposing)
        {
            if (!m_isDisposed && disposing)
            {
                m_isDisposed = true;
                m_forceEvaluator.close();
                m_scalarPartials.close();
                EvaluatorHelper.dispose(m_scalarEvaluators);
            }
        }

        /**
         * Gets the time intervals for which the evaluator is able to return a valid result.
         */
        public final /*override*/ TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals)
        {
            // The input intervals are narrowed by the scalar evaluators first, then by the force
            // and scalar partials evaluators.
            intervals = EvaluatorHelper.getAvailabilityIntervals(intervals, m_scalarEvaluators);
            return EvaluatorHelper.getAvailabilityIntervals(intervals, m_forceEvaluator, m_scalarPartials);
        }

        /**
         * Indicates whether the evaluator can provide values for the requested date.
         */
        public final /*override*/ boolean isAvailable(@Nonnull JulianDate date)
        {
            // True only if every scalar evaluator and both other children are available at the
            // date.
            return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_scalarEvaluators)
                && EvaluatorHelper.allEvaluatorsAreAvailable(date, m_forceEvaluator, m_scalarPartials);
        }

        /**
         * Gets a value indicating whether the evaluator is time-varying.
         */
        public final /*override*/ boolean getIsTimeVarying()
        {
            // Time-varying as soon as any child is.
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_scalarEvaluators) || EvaluatorHelper.anyEvaluatorIsTimeVarying(m_forceEvaluator, m_scalarPartials);
        }

        /**
         * Gets a value indicating whether the evaluator is thread-safe.
         */
        public final /*override*/ boolean getIsThreadSafe()
        {
            // Thread-safe only if every child is.
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_scalarEvaluators) && EvaluatorHelper.allEvaluatorsAreThreadSafe(m_forceEvaluator, m_scalarPartials);
        }

        /**
         * Chain rule: differentiating s0·s1·…·F through scalar k gives F times the product of the
         * other scalars, times the partials of sk. Example: scalars 2, 5, 3, index 1 and force (1,
         * 0, 4) give a product of 6 and data (6, 0, 24).
         */
        public /*override*/ Matrix evaluatePartialsOfChildren(@Nonnull JulianDate date)
        {
            Cartesian force = m_forceEvaluator.evaluate(date);
            // Starting at 1 leaves the force unscaled when the list is empty or holds only the
            // indexed scalar; an index outside the list excludes no factor.
            double scalar = 1;
            for (int i = 0; i < m_scalarEvaluators.size(); i++)
            {
                if (i != m_index)
                {
                    scalar *= m_scalarEvaluators.get(i).evaluate(date);
                }
            }

            double[] data = { scalar * force.getX(), scalar * force.getY(), scalar * force.getZ() };
            // The three scaled components become a dense matrix that is multiplied by the scalar
            // partials matrix at the same date, giving the partials of all three components.
            return Matrix.multiply(new DenseMatrix(data, 3), m_scalarPartials.evaluate(date));
        }
    }
}
