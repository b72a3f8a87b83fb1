package agi.foundation;

import agi.foundation.time.JulianDate;

/**
 * An evaluator that computes a value of type {@code T} at a time.
 *
 * @param <T> The type of the result.
 */
public interface IEvaluator1<T> extends IEvaluator {
    /**
     * Evaluates at a time.
     *
     * @param date The time of evaluation.
     * @return The result.
     */
    T evaluate(JulianDate date);
}
