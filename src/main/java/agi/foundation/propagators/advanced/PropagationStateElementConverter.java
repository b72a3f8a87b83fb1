package agi.foundation.propagators.advanced;

import agi.foundation.Motion1;

import javax.annotation.Nonnull;

/**
 * Converts between the part of a propagator's overall state that belongs to one element and the
 * element's own representation.
 */
public abstract class PropagationStateElementConverter {
    /**
     * Initializes a new instance.
     *
     * @param identification The identification of the element.
     * @param indices For each integrated order of the element, the indices of its components in
     *        the overall state.
     */
    protected PropagationStateElementConverter(String identification, @Nonnull Motion1<int[]> indices) {
        m_identification = identification;
        m_indices = indices;
    }

    /**
     * Gets the identification of the element.
     */
    public final String getIdentification() {
        return m_identification;
    }

    /**
     * Gets, for each integrated order of the element, the indices of its components in the
     * overall state.
     */
    @Nonnull
    public final Motion1<int[]> getIndices() {
        return m_indices;
    }

    /**
     * Gets whether the output includes the highest derivative, which is not integrated but
     * evaluated.
     */
    public final boolean getIncludeHighestDerivative() {
        return m_includeHighestDerivative;
    }

    /**
     * Sets whether the output includes the highest derivative, which is not integrated but
     * evaluated.
     *
     * @param value true to include it.
     */
    public final void setIncludeHighestDerivative(boolean value) {
        m_includeHighestDerivative = value;
    }

    /**
     * Writes the initial state of the element into the overall state.
     *
     * @param overallState The overall state.
     */
    public abstract void setInitialState(@Nonnull double[] overallState);

    /**
     * Converts the element's part of the overall state.
     *
     * @param overallState The overall state.
     * @param overallDerivatives The derivatives of the overall state; used (and required) only
     *        when the highest derivative is included.
     * @return The value of the element and its derivatives.
     */
    @Nonnull
    public abstract Motion1<?> convertState(@Nonnull double[] overallState, double[] overallDerivatives);

    private final String m_identification;
    private final Motion1<int[]> m_indices;
    private boolean m_includeHighestDerivative;
}
