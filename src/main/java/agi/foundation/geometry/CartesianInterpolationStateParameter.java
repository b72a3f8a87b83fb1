/*
 * Supplies, for each evaluator group, the evaluator that yields Cartesian interpolation
 * information; the archived point reads its state through it.
 */
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.IEvaluatorParameter;
import agi.foundation.infrastructure.ParameterEvaluator;

import javax.annotation.Nonnull;

@Deprecated
@Internal
public class CartesianInterpolationStateParameter implements IEvaluatorParameter<InterpolationEvaluationInformation<Cartesian>>
{
	public final ParameterEvaluator<InterpolationEvaluationInformation<Cartesian>> getEvaluator(final EvaluatorGroup group)
	{
		// A null group is rejected before any evaluator is made.
		if (group == null)
		{
			throw new ArgumentNullException("group");
		}

		// The static createEvaluator is handed to the group as a callback along with this
		// parameter, so the group controls when it runs.
		return group.createEvaluator(new EvaluatorGroup.Callback1<ParameterEvaluator<InterpolationEvaluationInformation<Cartesian>>, CartesianInterpolationStateParameter>(CartesianInterpolationStateParameter.class, "createEvaluator", EvaluatorGroup.class, CartesianInterpolationStateParameter.class){@Override public ParameterEvaluator<InterpolationEvaluationInformation<Cartesian>> invoke(EvaluatorGroup group, CartesianInterpolationStateParameter parameter){return createEvaluator(group, parameter);} }, this);
	}

	@Nonnull
	private static ParameterEvaluator<InterpolationEvaluationInformation<Cartesian>> createEvaluator(@Nonnull final EvaluatorGroup group, final CartesianInterpolationStateParameter parameter)
	{
		// The evaluator is built from the group alone; the parameter argument is not read.
		return new ParameterEvaluator<InterpolationEvaluationInformation<Cartesian>>(group);
	}
}
