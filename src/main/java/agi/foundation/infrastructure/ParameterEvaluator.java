package agi.foundation.infrastructure;

import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;

/**
 * Evaluator of an {@link IEvaluatorParameter}: it returns the value last set on it, for example
 * by {@link EvaluatorGroup#parameterize}; the value stays set until it is set again.
 *
 * @param <T> The type of the value.
 */
public class ParameterEvaluator<T> extends Evaluator<T> {
    private T m_value;

    /**
     * Initializes a new instance without a value.
     *
     * @param group The group the evaluator belongs to.
     */
    public ParameterEvaluator(EvaluatorGroup group) {
        super(group);
    }

    /**
     * Initializes a copy of an existing instance, with the same current value.
     *
     * @param existingInstance The instance to copy.
     * @param context The copy context.
     */
    protected ParameterEvaluator(@Nonnull ParameterEvaluator<T> existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
        m_value = existingInstance.m_value;
    }

    @Override
    public Object clone(CopyContext context) {
        return new ParameterEvaluator<T>(this, context);
    }

    /**
     * Gets the current value.
     *
     * @return The value last set, or null.
     */
    public T getValue() {
        return m_value;
    }

    /**
     * Sets the current value.
     *
     * @param value The new value.
     */
    public void setValue(T value) {
        m_value = value;
    }

    /**
     * Returns the current value, whatever the time.
     *
     * @param date The time (not used).
     * @return The current value.
     */
    @Override
    public T evaluate(JulianDate date) {
        return m_value;
    }

    @Override
    public boolean isAvailable(JulianDate date) {
        return true;
    }

    @Override
    public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
        return consideredIntervals;
    }

    /**
     * The value changes from one evaluation to the next.
     *
     * @return true.
     */
    @Override
    public boolean getIsTimeVarying() {
        return true;
    }

    /**
     * The value is shared state set during evaluations.
     *
     * @return false.
     */
    @Override
    public boolean getIsThreadSafe() {
        return false;
    }
}
