package agi.foundation.propagators;

/**
 * The stage of a numerical propagation, held by the evaluator of a
 * {@link agi.foundation.propagators.advanced.PropagationStageParameter}.
 */
public enum PropagationStage {
    /**
     * The derivatives are evaluated at the start of a step, before the step is taken; evaluators
     * that hold values constant over a step update them now.
     */
    UPDATE_PRIOR_TO_STEP,

    /**
     * The derivatives are evaluated within a step.
     */
    PROPAGATION_STEP,

    /**
     * The state correctors run after a step has been accepted.
     */
    CORRECTION_AFTER_STEP
}
