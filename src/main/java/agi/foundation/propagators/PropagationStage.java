package agi.foundation.propagators;

import agi.foundation.compatibility.Enumeration;

/**
 * The stage of a numerical propagation, held by the evaluator of a
 * {@link agi.foundation.propagators.advanced.PropagationStageParameter}.
 */
public enum PropagationStage implements Enumeration {
    /**
     * The derivatives are evaluated at the start of a step, before the step is taken; evaluators
     * that hold values constant over a step update them now.
     */
    UPDATE_PRIOR_TO_STEP(0),

    /**
     * The derivatives are evaluated within a step.
     */
    PROPAGATION_STEP(1),

    /**
     * The state correctors run after a step has been accepted.
     */
    CORRECTION_AFTER_STEP(2);

    private final int m_value;

    PropagationStage(int value) {
        m_value = value;
    }

    /**
     * Gets the integer value of this enumerated value.
     */
    public int getValue() {
        return m_value;
    }
}
