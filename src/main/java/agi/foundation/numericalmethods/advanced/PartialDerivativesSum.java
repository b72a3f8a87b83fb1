package agi.foundation.numericalmethods.advanced;

import agi.foundation.EvaluatorGroup;
import agi.foundation.PropertyInvalidException;
import agi.foundation.coordinates.DenseMatrix;
import agi.foundation.coordinates.Matrix;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The partial derivatives of a subject that is the sum of several terms: the sum of the partial
 * derivatives of the terms in {@link #getPartialsToSum()}.
 */
public class PartialDerivativesSum {
    /**
     * Initializes a new instance with no subject and no terms.
     */
    public PartialDerivativesSum() {
        m_partialsToSum = new ArrayList<IPartialDifferentiable>();
    }

    /**
     * Sets the subject, the sum whose partials are evaluated; its dimension gives the number of
     * rows.
     *
     * @param value The subject.
     */
    public final void setSubject(IPartialDifferentiable value) {
        m_subject = value;
    }

    /**
     * Gets the live list of the terms whose partials are summed.
     */
    @Nonnull
    public final List<IPartialDifferentiable> getPartialsToSum() {
        return m_partialsToSum;
    }

    /**
     * Gets an evaluator of the summed partial derivatives with respect to the given variables.
     *
     * @param independentVariables The independent variables.
     * @param group The group in which to create the evaluator.
     * @return The evaluator.
     */
    @Nonnull
    public PartialDerivativesEvaluator getPartialDerivativesEvaluator(@Nonnull List<IPartialDifferentiable> independentVariables, @Nonnull EvaluatorGroup group) {
        PropertyInvalidException.validateNonNull(m_subject, "Subject");
        ArrayList<PartialDerivativesEvaluator> terms = new ArrayList<PartialDerivativesEvaluator>();
        for (IPartialDifferentiable term : m_partialsToSum) {
            terms.add(term.getPartialDerivativesEvaluator(independentVariables, group));
        }
        return new SumEvaluator(group, independentVariables, m_subject, terms);
    }

    private static final class SumEvaluator extends PartialDerivativesEvaluator {
        SumEvaluator(EvaluatorGroup group, List<IPartialDifferentiable> independentVariables, IPartialDifferentiable subject,
                     ArrayList<PartialDerivativesEvaluator> terms) {
            super(group, independentVariables, subject, independentVariables);
            m_terms = terms;
        }

        private SumEvaluator(SumEvaluator existingInstance, CopyContext context) {
            super(existingInstance, context);
            m_terms = new ArrayList<PartialDerivativesEvaluator>(existingInstance.m_terms);
            updateEvaluatorReferences(context);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context) {
            EvaluatorHelper.updateCollectionReferences(m_terms, context);
        }

        @Override
        public Object clone(CopyContext context) {
            return new SumEvaluator(this, context);
        }

        @Override
        protected void dispose(boolean disposing) {
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;
                EvaluatorHelper.dispose(m_terms);
            }
        }

        @Override
        public Matrix evaluatePartialsOfChildren(@Nonnull JulianDate date) {
            int rows = getDependentVariable().getDimension();
            int columns = getColumnCount();
            DenseMatrix sum = new DenseMatrix(rows, columns);
            for (PartialDerivativesEvaluator term : m_terms) {
                Matrix partials = term.evaluate(date);
                for (int row = 0; row < rows; row++) {
                    for (int column = 0; column < columns; column++) {
                        sum.set(row, column, sum.get(row, column) + partials.get(row, column));
                    }
                }
            }
            return sum;
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
            return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_terms);
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            return EvaluatorHelper.getAvailabilityIntervals(consideredIntervals, m_terms);
        }

        @Override
        public boolean getIsTimeVarying() {
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_terms);
        }

        @Override
        public boolean getIsThreadSafe() {
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_terms);
        }

        private final ArrayList<PartialDerivativesEvaluator> m_terms;
        private boolean m_isDisposed;
    }

    private IPartialDifferentiable m_subject;
    private final ArrayList<IPartialDifferentiable> m_partialsToSum;
}
