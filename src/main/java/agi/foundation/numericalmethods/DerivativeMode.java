package agi.foundation.numericalmethods;

import agi.foundation.compatibility.Enumeration;

/**
 * Selects which parts of the derivatives of a propagation state are evaluated.
 */
public enum DerivativeMode implements Enumeration {
    /**
     * Evaluate every contribution to the derivatives.
     */
    FULL_EVALUATION(0),

    /**
     * Evaluate only the principal (fast) contributions to the derivatives.
     */
    PRINCIPAL_EVALUATION(1),

    /**
     * Evaluate only the perturbation (slow) contributions to the derivatives.
     */
    PERTURBATION_EVALUATION(2);

    private final int m_value;

    DerivativeMode(int value) {
        m_value = value;
    }

    /**
     * Gets the integer value of this enumerated value.
     */
    public int getValue() {
        return m_value;
    }
}
