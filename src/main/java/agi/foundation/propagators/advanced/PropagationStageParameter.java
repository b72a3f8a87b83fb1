package agi.foundation.propagators.advanced;

import agi.foundation.EvaluatorGroup;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.infrastructure.IEvaluatorParameter;
import agi.foundation.infrastructure.ParameterEvaluator;
import agi.foundation.propagators.PropagationStage;

import javax.annotation.Nonnull;

/**
 * The parameter through which evaluators learn the stage of a numerical propagation: its
 * evaluator in the propagator's group holds the current {@link PropagationStage} (null outside a
 * propagation).
 */
public class PropagationStageParameter implements IEvaluatorParameter<PropagationStage> {
    /**
     * Initializes a new instance.
     */
    public PropagationStageParameter() {
    }

    /**
     * Gets the instance that propagator definitions and stage-dependent evaluators use unless
     * told otherwise.
     */
    @Nonnull
    public static PropagationStageParameter getDefaultInstance() {
        return s_defaultInstance;
    }

    /**
     * Gets the evaluator of this parameter in a group (one per group).
     *
     * @param group The group.
     * @return The evaluator.
     */
    @Override
    public final ParameterEvaluator<PropagationStage> getEvaluator(@Nonnull EvaluatorGroup group) {
        if (group == null) {
            throw new ArgumentNullException("group");
        }
        return group.createEvaluator(new EvaluatorGroup.Callback1<ParameterEvaluator<PropagationStage>, PropagationStageParameter>(
                PropagationStageParameter.class, "createEvaluator", EvaluatorGroup.class, PropagationStageParameter.class) {
            @Override
            public ParameterEvaluator<PropagationStage> invoke(EvaluatorGroup group, PropagationStageParameter parameter) {
                return createEvaluator(group, parameter);
            }
        }, this);
    }

    @Nonnull
    private static ParameterEvaluator<PropagationStage> createEvaluator(@Nonnull EvaluatorGroup group, PropagationStageParameter parameter) {
        return new ParameterEvaluator<PropagationStage>(group);
    }

    private static final PropagationStageParameter s_defaultInstance = new PropagationStageParameter();
}
