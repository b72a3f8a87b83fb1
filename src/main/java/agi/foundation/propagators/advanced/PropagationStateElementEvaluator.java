package agi.foundation.propagators.advanced;

import agi.foundation.EvaluatorGroup;
import agi.foundation.IEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.ICloneWithContext;
import agi.foundation.numericalmethods.DerivativeMode;
import agi.foundation.propagators.PropagationStateArray;
import agi.foundation.time.JulianDate;

import javax.annotation.Nonnull;

/**
 * Evaluates the highest derivative of the state of one propagation element, reading the current
 * state through the element's {@link PropagationStateParameter}.
 */
public abstract class PropagationStateElementEvaluator implements IEvaluator, ICloneWithContext {
    /**
     * Initializes a new instance.
     *
     * @param group The group that contains this evaluator.
     */
    protected PropagationStateElementEvaluator(EvaluatorGroup group) {
    }

    /**
     * Initializes a copy of an existing instance.
     *
     * @param existingInstance The instance to copy.
     * @param context The context of the copy.
     */
    protected PropagationStateElementEvaluator(@Nonnull PropagationStateElementEvaluator existingInstance, @Nonnull CopyContext context) {
    }

    /**
     * Adds the element's highest derivative to the derivatives being evaluated.
     *
     * @param date The date of the state.
     * @param mode The part of the derivatives to evaluate.
     * @param derivativesToUpdate A view onto the highest-derivative slots of the element: entry
     *        i is component i. Values are added to what is already there.
     */
    public abstract void addDerivatives(@Nonnull JulianDate date, @Nonnull DerivativeMode mode, @Nonnull PropagationStateArray derivativesToUpdate);

    /**
     * Updates references to other evaluators after this one was copied.
     *
     * @param context The context of the copy.
     */
    public void updateEvaluatorReferences(CopyContext context) {
    }

    /**
     * Gets a version of this evaluator that caches its results; this one returns itself.
     */
    public IEvaluator getCachingWrapper() {
        return this;
    }

    /**
     * Releases the evaluators this one holds.
     */
    public final void close() {
        dispose(true);
    }

    /**
     * Releases the evaluators this one holds.
     *
     * @param disposing true when called from {@link #close()}.
     */
    protected void dispose(boolean disposing) {
    }
}
