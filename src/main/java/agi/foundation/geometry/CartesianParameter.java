package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.IEvaluatorParameter;
import agi.foundation.infrastructure.ParameterEvaluator;

import javax.annotation.Nonnull;

/**
 * A Cartesian motion supplied when an evaluator is evaluated (see
 * {@link EvaluatorGroup#parameterize}); {@link ParameterizedPoint} and {@link ParameterizedVector}
 * read it.
 */
public class CartesianParameter implements IEvaluatorParameter<Motion1<Cartesian>>
{
	/** Initializes a new instance. */
	public CartesianParameter()
	{
	}

	/**
	 * Gets the evaluator of this parameter in a group: one evaluator per parameter and group.
	 * @param group The group.
	 * @return The evaluator holding the current value.
	 */
	@Override
	public final ParameterEvaluator<Motion1<Cartesian>> getEvaluator(EvaluatorGroup group)
	{
		if (group == null)
		{
			throw new ArgumentNullException("group");
		}
		return group.createEvaluator(new EvaluatorGroup.Callback1<ParameterEvaluator<Motion1<Cartesian>>, CartesianParameter>(CartesianParameter.class, "createEvaluator", EvaluatorGroup.class, CartesianParameter.class){@Override public ParameterEvaluator<Motion1<Cartesian>> invoke(EvaluatorGroup g, CartesianParameter parameter){return createEvaluator(g, parameter);} }, this);
	}

	@Nonnull
	private static ParameterEvaluator<Motion1<Cartesian>> createEvaluator(@Nonnull EvaluatorGroup group, CartesianParameter parameter)
	{
		return new ParameterEvaluator<Motion1<Cartesian>>(group);
	}
}
