package agi.foundation.infrastructure;

/**
 * How {@link agi.foundation.EvaluatorGroup#parameterize} treats parameters that the evaluator
 * does not use (missing) or that it uses but were not given (surplus). Parameterized evaluators
 * here always set the given values and leave every other parameter as it is, so each action
 * gives the same result.
 */
public enum ParameterAction {
    /**
     * Parameters given to parameterize need not be used by the evaluator.
     */
    ALLOW_MISSING_PARAMETERS,
    /**
     * The evaluator may depend on parameters that were not given to parameterize.
     */
    ALLOW_SURPLUS_PARAMETERS,
    /**
     * Both {@link #ALLOW_MISSING_PARAMETERS} and {@link #ALLOW_SURPLUS_PARAMETERS}.
     */
    ALLOW_MISSING_AND_SURPLUS_PARAMETERS;

    /**
     * Combines two actions.
     *
     * @param first The first action.
     * @param second The second action.
     * @return The action that allows what either of them allows.
     */
    public static ParameterAction of(ParameterAction first, ParameterAction second) {
        if (first == null || first == second) {
            return second;
        }
        return second == null ? first : ALLOW_MISSING_AND_SURPLUS_PARAMETERS;
    }
}
