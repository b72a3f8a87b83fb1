package agi.foundation.propagators.advanced;

import agi.foundation.EvaluatorGroup;
import agi.foundation.IEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.ICloneWithContext;
import agi.foundation.propagators.PropagationStateArray;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Corrects the state of some propagation elements after each step a numerical propagator takes.
 */
public abstract class PropagationStateCorrectionEvaluator implements IEvaluator, ICloneWithContext {
    /**
     * Initializes a new instance.
     *
     * @param group The group that contains this evaluator.
     */
    protected PropagationStateCorrectionEvaluator(EvaluatorGroup group) {
    }

    /**
     * Initializes a copy of an existing instance.
     *
     * @param existingInstance The instance to copy.
     * @param context The context of the copy.
     */
    protected PropagationStateCorrectionEvaluator(@Nonnull PropagationStateCorrectionEvaluator existingInstance, @Nonnull CopyContext context) {
    }

    /**
     * Gets the identifications of the elements whose state this evaluator corrects; their
     * states, in this order, make up the step information's state arrays.
     */
    public abstract List<String> getIdentifications();

    /**
     * Computes the correction of the state at the end of a step.
     *
     * @param information The step just taken; its states are views onto the identified
     *        elements (each element's value components, then its first derivative, and so on).
     * @param correctedStateToUpdate When not null, receives the time derivative of the
     *        returned correction.
     * @return The corrections to add to the final state of the identified elements, entry i to
     *         entry i of {@code information.getFinalState()}; null for no correction.
     */
    public abstract PropagationStateArray correctAfterStep(@Nonnull PropagationStepInformation information, PropagationStateArray correctedStateToUpdate);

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

    /**
     * Gets whether the corrections change with time; this is true.
     */
    public boolean getIsTimeVarying() {
        return true;
    }
}
