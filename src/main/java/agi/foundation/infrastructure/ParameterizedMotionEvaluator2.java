package agi.foundation.infrastructure;

import agi.foundation.IEvaluator;
import agi.foundation.time.JulianDate;

/**
 * A scalar or point evaluator that takes the values of two parameters along with the time
 * (see {@link agi.foundation.EvaluatorGroup#parameterize}).
 *
 * @param <TParameter1> The type of the first parameter.
 * @param <TParameter2> The type of the second parameter.
 * @param <TResult> The type of the result.
 */
public abstract class ParameterizedMotionEvaluator2<TParameter1, TParameter2, TResult> implements IEvaluator {
    /**
     * Initializes a new instance.
     */
    protected ParameterizedMotionEvaluator2() {
    }

    /**
     * Evaluates at the given time with the given parameter values.
     *
     * @param date The time of evaluation.
     * @param parameter1 The value of the first parameter during this evaluation.
     * @param parameter2 The value of the second parameter during this evaluation.
     * @return The result.
     */
    public abstract TResult evaluate(JulianDate date, TParameter1 parameter1, TParameter2 parameter2);
}
