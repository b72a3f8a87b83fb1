package agi.foundation.numericalmethods.advanced;

import agi.foundation.EvaluatorGroup;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.DenseMatrix;
import agi.foundation.coordinates.Matrix;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Partial derivatives of a subject that are identically zero: the subject does not depend on any
 * independent variable.
 */
public class PartialDerivativesFixed {
    private PartialDerivativesFixed(@Nonnull IPartialDifferentiable subject) {
        m_subject = subject;
    }

    /**
     * Creates the partial derivatives of a subject that depends on no independent variable.
     *
     * @param subject The subject; its dimension gives the number of rows.
     * @return The zero partial derivatives.
     */
    @Nonnull
    public static PartialDerivativesFixed createPartialDerivativesWithRespectToNothing(@Nonnull IPartialDifferentiable subject) {
        if (subject == null) {
            throw new ArgumentNullException("subject");
        }
        return new PartialDerivativesFixed(subject);
    }

    /**
     * Gets an evaluator of the (zero) partial derivatives with respect to the given variables.
     *
     * @param independentVariables The independent variables.
     * @param group The group in which to create the evaluator.
     * @return The evaluator.
     */
    @Nonnull
    public PartialDerivativesEvaluator getPartialDerivativesEvaluator(@Nonnull List<IPartialDifferentiable> independentVariables, @Nonnull EvaluatorGroup group) {
        if (independentVariables == null) {
            throw new ArgumentNullException("independentVariables");
        }
        if (group == null) {
            throw new ArgumentNullException("group");
        }
        return new ZeroEvaluator(group, independentVariables, m_subject);
    }

    private static final class ZeroEvaluator extends PartialDerivativesEvaluator {
        ZeroEvaluator(EvaluatorGroup group, List<IPartialDifferentiable> independentVariables, IPartialDifferentiable subject) {
            super(group, independentVariables, subject, independentVariables);
            int columns = 0;
            for (IPartialDifferentiable variable : independentVariables) {
                columns += variable.getDimension();
            }
            m_columns = columns;
        }

        private ZeroEvaluator(ZeroEvaluator existingInstance, CopyContext context) {
            super(existingInstance, context);
            m_columns = existingInstance.m_columns;
        }

        @Override
        public Object clone(CopyContext context) {
            return new ZeroEvaluator(this, context);
        }

        @Override
        public Matrix evaluatePartialsOfChildren(@Nonnull JulianDate date) {
            return new DenseMatrix(getDependentVariable().getDimension(), m_columns);
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
            return true;
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            return consideredIntervals;
        }

        @Override
        public boolean getIsTimeVarying() {
            return false;
        }

        @Override
        public boolean getIsThreadSafe() {
            return true;
        }

        private final int m_columns;
    }

    private final IPartialDifferentiable m_subject;
}
