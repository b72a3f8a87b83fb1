package agi.foundation.infrastructure;

import agi.foundation.IEvaluator;
import agi.foundation.time.JulianDate;

/**
 * A scalar or point evaluator that takes the value of one parameter along with the time
 * (see {@link agi.foundation.EvaluatorGroup#parameterize}).
 *
 * @param <TParameter> The type of the parameter.
 * @param <TResult> The type of the result.
 */
public abstract class ParameterizedMotionEvaluator1<TParameter, TResult> implements IEvaluator {
    /**
     * Initializes a new instance.
     */
    protected ParameterizedMotionEvaluator1() {
    }

    /**
     * Evaluates at the given time with the given parameter value.
     *
     * @param date The time of evaluation.
     * @param parameter The value of the parameter during this evaluation.
     * @return The result.
     */
    public abstract TResult evaluate(JulianDate date, TParameter parameter);
}
