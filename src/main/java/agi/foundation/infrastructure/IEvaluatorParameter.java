package agi.foundation.infrastructure;

import agi.foundation.EvaluatorGroup;

/**
 * A parameter that evaluators can depend on and that
 * {@link EvaluatorGroup#parameterize(agi.foundation.IEvaluator1, IEvaluatorParameter)} supplies
 * at evaluation time.
 *
 * @param <T> The type of the parameter's value.
 */
public interface IEvaluatorParameter<T> {
    /**
     * Gets the evaluator that returns the current value of this parameter. Implementations create
     * it through {@link EvaluatorGroup#createEvaluator(EvaluatorGroup.Callback1, Object)} so that one
     * group holds one such evaluator per parameter.
     *
     * @param group The group in which to create the evaluator.
     * @return The parameter's evaluator in that group.
     */
    ParameterEvaluator<T> getEvaluator(EvaluatorGroup group);
}
