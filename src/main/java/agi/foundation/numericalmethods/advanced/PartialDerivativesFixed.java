package agi.foundation.numericalmethods.advanced;

import agi.foundation.EvaluatorGroup;
import agi.foundation.coordinates.DenseMatrix;
import agi.foundation.coordinates.Matrix;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import java.util.Collections;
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
        return new ZeroEvaluator(group, independentVariables, m_subject);
    }

    /** Has no children, so the base fills every column of the result with zeros. */
    private static final class ZeroEvaluator extends PartialDerivativesEvaluator {
        ZeroEvaluator(EvaluatorGroup group, List<IPartialDifferentiable> independentVariables, IPartialDifferentiable subject) {
            super(group, independentVariables, subject, Collections.<IPartialDifferentiable>emptyList());
        }

        private ZeroEvaluator(ZeroEvaluator existingInstance, CopyContext context) {
            super(existingInstance, context);
        }

        @Override
        public Object clone(CopyContext context) {
            return new ZeroEvaluator(this, context);
        }

        @Override
        public Matrix evaluatePartialsOfChildren(@Nonnull JulianDate date) {
            return new DenseMatrix(getDependentVariable().getDimension(), 0);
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
    }

    private final IPartialDifferentiable m_subject;
}
