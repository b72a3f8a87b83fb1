/*
 * Supplies, for each evaluator group, the evaluator that yields double interpolation information
 * for the archived scalar, mirroring the Cartesian state parameter.
 */
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.infrastructure.IEvaluatorParameter;
import agi.foundation.infrastructure.ParameterEvaluator;

import javax.annotation.Nonnull;

@Deprecated
@Internal
public class DoubleInterpolationStateParameter implements IEvaluatorParameter<InterpolationEvaluationInformation<Double>>
{
	public final ParameterEvaluator<InterpolationEvaluationInformation<Double>> getEvaluator(final EvaluatorGroup group)
	{
		// A null group is rejected before the group is asked for anything.
		if (group == null)
		{
			throw new ArgumentNullException("group");
		}

		// The static createEvaluator goes to the group as a callback together with this parameter,
		// leaving the group to decide when it runs.
		return group.createEvaluator(new EvaluatorGroup.Callback1<ParameterEvaluator<InterpolationEvaluationInformation<Double>>, DoubleInterpolationStateParameter>(DoubleInterpolationStateParameter.class, "createEvaluator", EvaluatorGroup.class, DoubleInterpolationStateParameter.class){@Override public ParameterEvaluator<InterpolationEvaluationInformation<Double>> invoke(EvaluatorGroup group, DoubleInterpolationStateParameter parameter){return createEvaluator(group, parameter);} }, this);
	}

	@Nonnull
	private static ParameterEvaluator<InterpolationEvaluationInformation<Double>> createEvaluator(@Nonnull final EvaluatorGroup group, final DoubleInterpolationStateParameter parameter)
	{
		// Only the group is used to build the evaluator; the parameter is not read.
		return new ParameterEvaluator<InterpolationEvaluationInformation<Double>>(group);
	}
}
