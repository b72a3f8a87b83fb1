package agi.foundation.propagators.advanced;

import agi.foundation.numericalmethods.DerivativeMode;
import agi.foundation.time.JulianDate;

import javax.annotation.Nonnull;

/**
 * The state of a numerical propagation at the moment its derivatives (or corrections) are
 * evaluated: the value that a {@link PropagationStateParameter} holds meanwhile.
 */
public class PropagationEvaluationInformation {
    /**
     * Initializes a new instance.
     *
     * @param mode The part of the derivatives being evaluated.
     * @param epoch The epoch of the propagation.
     * @param secondsSinceEpoch The time of the state, in seconds since {@code epoch}.
     * @param state The overall state array (not copied).
     * @param derivatives The overall array of derivatives being filled (not copied).
     */
    public PropagationEvaluationInformation(@Nonnull DerivativeMode mode, @Nonnull JulianDate epoch, double secondsSinceEpoch,
                                            @Nonnull double[] state, @Nonnull double[] derivatives) {
        m_mode = mode;
        m_epoch = epoch;
        m_secondsSinceEpoch = secondsSinceEpoch;
        m_state = state;
        m_derivatives = derivatives;
    }

    /**
     * Gets the part of the derivatives being evaluated.
     */
    @Nonnull
    public final DerivativeMode getMode() {
        return m_mode;
    }

    /**
     * Gets the epoch of the propagation.
     */
    @Nonnull
    public final JulianDate getEpoch() {
        return m_epoch;
    }

    /**
     * Gets the time of the state, in seconds since the epoch.
     */
    public final double getSecondsSinceEpoch() {
        return m_secondsSinceEpoch;
    }

    /**
     * Gets the overall state array.
     */
    @Nonnull
    public final double[] getState() {
        return m_state;
    }

    /**
     * Gets the overall array of derivatives of the state.
     */
    @Nonnull
    public final double[] getDerivatives() {
        return m_derivatives;
    }

    private final DerivativeMode m_mode;
    private final JulianDate m_epoch;
    private final double m_secondsSinceEpoch;
    private final double[] m_state;
    private final double[] m_derivatives;
}
