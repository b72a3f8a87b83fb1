package agi.foundation.propagators.advanced;

import agi.foundation.EvaluatorGroup;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;

import javax.annotation.Nonnull;

/**
 * Defines a correction of the state of some propagation elements that a numerical propagator
 * applies after every step. Add it to
 * {@link agi.foundation.propagators.NumericalPropagatorDefinition#getStateCorrectors()}.
 */
public abstract class PropagationStateCorrector extends DefinitionalObject {
    /**
     * Initializes a new instance.
     */
    protected PropagationStateCorrector() {
    }

    /**
     * Initializes a copy of an existing instance.
     *
     * @param existingInstance The instance to copy.
     * @param context The context of the copy.
     */
    protected PropagationStateCorrector(@Nonnull PropagationStateCorrector existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
    }

    @Override
    protected final boolean checkForSameDefinition(DefinitionalObject other) {
        return other instanceof PropagationStateCorrector && checkForSameDefinition((PropagationStateCorrector) other);
    }

    /**
     * Determines whether another corrector has the same definition as this one.
     *
     * @param other The other corrector, never null.
     * @return true if the definitions are the same.
     */
    protected abstract boolean checkForSameDefinition(PropagationStateCorrector other);

    /**
     * Gets the evaluator that corrects the state after each step.
     *
     * @param group The group in which to create the evaluator.
     * @return The evaluator.
     */
    public abstract PropagationStateCorrectionEvaluator getCorrectionEvaluator(EvaluatorGroup group);
}
