package agi.foundation.numericalmethods;

/**
 * Selects which parts of the derivatives of a propagation state are evaluated.
 */
public enum DerivativeMode {
    /**
     * Evaluate every contribution to the derivatives.
     */
    FULL_EVALUATION,

    /**
     * Evaluate only the principal (fast) contributions to the derivatives.
     */
    PRINCIPAL_EVALUATION,

    /**
     * Evaluate only the perturbation (slow) contributions to the derivatives.
     */
    PERTURBATION_EVALUATION
}
