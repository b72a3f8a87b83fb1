package agi.foundation.infrastructure;

import agi.foundation.IEvaluator;
import agi.foundation.time.JulianDate;

/**
 * An evaluator that takes the value of one parameter along with the time.
 *
 * @param <TParameter> The type of the parameter.
 * @param <TResult> The type of the result.
 */
public interface IParameterizedEvaluator1<TParameter, TResult> extends IEvaluator {
    /**
     * Evaluates at the given time with the given parameter value.
     *
     * @param date The time of evaluation.
     * @param parameter The value of the parameter during this evaluation.
     * @return The result.
     */
    TResult evaluate(JulianDate date, TParameter parameter);
}
