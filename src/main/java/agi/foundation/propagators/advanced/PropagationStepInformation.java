package agi.foundation.propagators.advanced;

import agi.foundation.propagators.PropagationStateArray;
import agi.foundation.time.JulianDate;

import javax.annotation.Nonnull;

/**
 * Describes a step that a numerical propagator has just taken, for a state corrector: the times
 * and the states at both ends, as views onto the elements the corrector identifies.
 */
public class PropagationStepInformation {
    /**
     * Initializes a new instance.
     *
     * @param initialTime The time at the start of the step.
     * @param finalTime The time at the end of the step.
     * @param initialState The state at the start of the step.
     * @param finalState The state at the end of the step.
     */
    public PropagationStepInformation(@Nonnull JulianDate initialTime, @Nonnull JulianDate finalTime,
                                      @Nonnull PropagationStateArray initialState, @Nonnull PropagationStateArray finalState) {
        m_initialTime = initialTime;
        m_finalTime = finalTime;
        m_initialState = initialState;
        m_finalState = finalState;
    }

    /**
     * Gets the time at the start of the step.
     */
    @Nonnull
    public final JulianDate getInitialTime() {
        return m_initialTime;
    }

    /**
     * Gets the time at the end of the step.
     */
    @Nonnull
    public final JulianDate getFinalTime() {
        return m_finalTime;
    }

    /**
     * Gets the state at the start of the step.
     */
    @Nonnull
    public final PropagationStateArray getInitialState() {
        return m_initialState;
    }

    /**
     * Gets the state at the end of the step, before correction.
     */
    @Nonnull
    public final PropagationStateArray getFinalState() {
        return m_finalState;
    }

    private final JulianDate m_initialTime;
    private final JulianDate m_finalTime;
    private final PropagationStateArray m_initialState;
    private final PropagationStateArray m_finalState;
}
