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
 * Evaluates a point: its position, velocity, ... in the frame given by
 * {@link #getDefinedInIntervals()}.
 */
public abstract class PointEvaluator extends Evaluator<Cartesian>
{
	/**
	 * Initializes a new instance.
	 * @param group The group that holds the evaluator.
	 */
	protected PointEvaluator(EvaluatorGroup group)
	{
		super(group);
	}

	/**
	 * Initializes a new instance as a copy of another.
	 * @param existingInstance The instance to copy.
	 * @param context The context of the copy.
	 */
	protected PointEvaluator(@Nonnull PointEvaluator existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
	}

	/**
	 * Evaluates the position.
	 * @param date The date.
	 * @return The position in the frame of {@link #getDefinedInIntervals()}.
	 */
	@Override
	public Cartesian evaluate(JulianDate date)
	{
		return evaluate(date, 0).getValue();
	}

	/**
	 * Evaluates the position and its derivatives.
	 * @param date The date.
	 * @param order The highest derivative wanted (1 = velocity).
	 * @return The motion; it may hold fewer derivatives than asked for.
	 */
	public abstract Motion1<Cartesian> evaluate(JulianDate date, int order);

	/**
	 * Gets the frame in which the point is evaluated.
	 * @return The frame, for all times.
	 */
	public abstract TimeIntervalCollection1<ReferenceFrame> getDefinedInIntervals();

	/**
	 * Creates the defined-in value for a point evaluated in one frame at all times.
	 * @param frame The frame.
	 * @return The frame for all times.
	 */
	protected static TimeIntervalCollection1<ReferenceFrame> createConstantDefinedIn(ReferenceFrame frame)
	{
		return new TimeIntervalCollection1<ReferenceFrame>(frame);
	}
}
