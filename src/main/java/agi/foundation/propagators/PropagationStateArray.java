package agi.foundation.propagators;

import javax.annotation.Nonnull;

/**
 * A view onto some entries of a propagator's overall state (or derivative) array: entry i of the
 * view is entry {@code indices[i]} of the overall array.
 */
public class PropagationStateArray {
    /**
     * Initializes a new view.
     *
     * @param overallState The overall array (not copied: changes go through to it).
     * @param indices The indices of the entries of the view in the overall array.
     */
    public PropagationStateArray(@Nonnull double[] overallState, @Nonnull int[] indices) {
        m_overallState = overallState;
        m_indices = indices;
    }

    /**
     * Gets an entry of the view.
     *
     * @param index The index in the view.
     * @return The value.
     */
    public final double get(int index) {
        return m_overallState[m_indices[index]];
    }

    /**
     * Sets an entry of the view.
     *
     * @param index The index in the view.
     * @param value The value.
     */
    public final void set(int index, double value) {
        m_overallState[m_indices[index]] = value;
    }

    /**
     * Gets the number of entries of the view.
     */
    public final int getLength() {
        return m_indices.length;
    }

    /**
     * Gets the overall array.
     */
    @Nonnull
    public final double[] getOverallState() {
        return m_overallState;
    }

    private final double[] m_overallState;
    private final int[] m_indices;
}
