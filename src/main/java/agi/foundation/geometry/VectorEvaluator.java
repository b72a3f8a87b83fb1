package agi.foundation.geometry;

import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection1;

import javax.annotation.Nonnull;

/**
 * Evaluates a vector: its value and derivatives in the axes given by
 * {@link #getDefinedInIntervals()}.
 */
public abstract class VectorEvaluator extends Evaluator<Cartesian>
{
	/**
	 * Initializes a new instance.
	 * @param group The group that holds the evaluator.
	 */
	protected VectorEvaluator(EvaluatorGroup group)
	{
		super(group);
	}

	/**
	 * Initializes a new instance as a copy of another.
	 * @param existingInstance The instance to copy.
	 * @param context The context of the copy.
	 */
	protected VectorEvaluator(@Nonnull VectorEvaluator existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
	}

	/**
	 * Evaluates the vector.
	 * @param date The date.
	 * @return The vector in the axes of {@link #getDefinedInIntervals()}.
	 */
	@Override
	public Cartesian evaluate(JulianDate date)
	{
		return evaluate(date, 0).getValue();
	}

	/**
	 * Evaluates the vector and its derivatives.
	 * @param date The date.
	 * @param order The highest derivative wanted (1 = rate of change).
	 * @return The motion; it may hold fewer derivatives than asked for.
	 */
	public abstract Motion1<Cartesian> evaluate(JulianDate date, int order);

	/**
	 * Gets the axes in which the vector is evaluated.
	 * @return The axes, for all times.
	 */
	public abstract TimeIntervalCollection1<Axes> getDefinedInIntervals();

	/**
	 * Creates the defined-in value for a vector evaluated in one set of axes at all times.
	 * @param axes The axes.
	 * @return The axes for all times.
	 */
	protected static TimeIntervalCollection1<Axes> createConstantDefinedIn(Axes axes)
	{
		return new TimeIntervalCollection1<Axes>(axes);
	}
}
