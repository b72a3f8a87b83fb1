package agi.foundation.geometry;

import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;

import javax.annotation.Nonnull;

/** Evaluates a scalar and its derivatives. */
public abstract class ScalarEvaluator extends Evaluator<Double>
{
	/**
	 * Initializes a new instance.
	 * @param group The group that holds the evaluator.
	 */
	protected ScalarEvaluator(EvaluatorGroup group)
	{
		super(group);
	}

	/**
	 * Initializes a new instance as a copy of another.
	 * @param existingInstance The instance to copy.
	 * @param context The context of the copy.
	 */
	protected ScalarEvaluator(@Nonnull ScalarEvaluator existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
	}

	/**
	 * Evaluates the value.
	 * @param date The date.
	 * @return The value.
	 */
	@Override
	public Double evaluate(JulianDate date)
	{
		return evaluate(date, 0).getValue();
	}

	/**
	 * Evaluates the value and its derivatives.
	 * @param date The date.
	 * @param order The highest derivative wanted.
	 * @return The motion; it may hold fewer derivatives than asked for.
	 */
	public abstract Motion1<Double> evaluate(JulianDate date, int order);
}
