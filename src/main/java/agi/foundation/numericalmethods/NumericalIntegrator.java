package agi.foundation.numericalmethods;

import agi.foundation.PropertyInvalidException;

import javax.annotation.Nonnull;

/**
 * Base class of the integrators that advance the state of a numerical propagator, a system of
 * first-order differential equations y' = f(t, y), one step at a time.
 */
public abstract class NumericalIntegrator {
    /**
     * Initializes a new instance with an initial step size of 60 seconds.
     */
    protected NumericalIntegrator() {
        m_initialStepSize = 60.0;
    }

    /**
     * Gets the size, in seconds, of the first step tried after the propagator is created or reset.
     */
    public final double getInitialStepSize() {
        return m_initialStepSize;
    }

    /**
     * Sets the size, in seconds, of the first step tried after the propagator is created or reset.
     *
     * @param value The step size; it must be greater than zero.
     */
    public final void setInitialStepSize(double value) {
        PropertyInvalidException.validateGreaterThanZero(value, "InitialStepSize");
        m_initialStepSize = value;
    }

    /**
     * Takes one step of the integration from {@code (t, y)}.
     *
     * @param function The derivatives f(t, y) of the state.
     * @param t The independent variable (seconds) at the start of the step.
     * @param y The state at {@code t}; it is not changed.
     * @param derivatives The derivatives f(t, y) at the start of the step, already evaluated.
     * @param stepSize A one-element array. On entry the step to try (its sign gives the
     *        direction); on return the step that was taken, which may be smaller.
     * @param result Receives the state at {@code t} plus the step taken.
     * @return The step size suggested for the next step, with the same sign.
     */
    public abstract double step(@Nonnull DerivativeFunction function, double t, @Nonnull double[] y, @Nonnull double[] derivatives,
                                @Nonnull double[] stepSize, @Nonnull double[] result);

    /**
     * The right-hand side f(t, y) of the system that an integrator integrates.
     */
    public interface DerivativeFunction {
        /**
         * Evaluates the derivatives of the state.
         *
         * @param t The independent variable (seconds).
         * @param y The state at {@code t}.
         * @param derivatives Receives the derivatives; it has the length of {@code y}.
         */
        void evaluate(double t, @Nonnull double[] y, @Nonnull double[] derivatives);
    }

    private double m_initialStepSize;
}
