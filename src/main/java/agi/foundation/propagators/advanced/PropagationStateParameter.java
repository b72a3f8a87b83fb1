package agi.foundation.propagators.advanced;

import agi.foundation.EvaluatorGroup;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.infrastructure.IEvaluatorParameter;
import agi.foundation.infrastructure.ParameterEvaluator;

import javax.annotation.Nonnull;

/**
 * The parameter through which the evaluators of a numerical propagation read the current state:
 * while derivatives or corrections are evaluated, its evaluator in the propagator's group holds a
 * {@link PropagationEvaluationInformation}.
 */
public class PropagationStateParameter implements IEvaluatorParameter<PropagationEvaluationInformation> {
    /**
     * Initializes a new instance.
     */
    public PropagationStateParameter() {
    }

    /**
     * Gets the evaluator of this parameter in a group (one per group).
     *
     * @param group The group.
     * @return The evaluator.
     */
    @Override
    public final ParameterEvaluator<PropagationEvaluationInformation> getEvaluator(@Nonnull EvaluatorGroup group) {
        if (group == null) {
            throw new ArgumentNullException("group");
        }
        return group.createEvaluator(new EvaluatorGroup.Callback1<ParameterEvaluator<PropagationEvaluationInformation>, PropagationStateParameter>(
                PropagationStateParameter.class, "createEvaluator", EvaluatorGroup.class, PropagationStateParameter.class) {
            @Override
            public ParameterEvaluator<PropagationEvaluationInformation> invoke(EvaluatorGroup group, PropagationStateParameter parameter) {
                return createEvaluator(group, parameter);
            }
        }, this);
    }

    @Nonnull
    private static ParameterEvaluator<PropagationEvaluationInformation> createEvaluator(@Nonnull EvaluatorGroup group, PropagationStateParameter parameter) {
        return new ParameterEvaluator<PropagationEvaluationInformation>(group);
    }
}
