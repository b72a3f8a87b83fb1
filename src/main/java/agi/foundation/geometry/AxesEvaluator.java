package agi.foundation.geometry;

import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;

import javax.annotation.Nonnull;

/**
 * Evaluates axes: {@link #evaluate(JulianDate)} gives the rotation q from the parent axes
 * ({@link #getDefinedIn()}) to these axes, so that a vector v expressed in the parent is expressed
 * in these axes by {@code v.rotate(q)}.
 */
public abstract class AxesEvaluator extends Evaluator<UnitQuaternion>
{
	/**
	 * Initializes a new instance.
	 * @param group The group that holds the evaluator.
	 */
	protected AxesEvaluator(EvaluatorGroup group)
	{
		super(group);
	}

	/**
	 * Initializes a new instance as a copy of another.
	 * @param existingInstance The instance to copy.
	 * @param context The context of the copy.
	 */
	protected AxesEvaluator(@Nonnull AxesEvaluator existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
	}

	/**
	 * Evaluates the angular velocity of these axes relative to the parent axes.
	 * @param date The date.
	 * @return The angular velocity in radians per second, expressed in the parent axes.
	 */
	public abstract Cartesian evaluateAngularVelocity(JulianDate date);

	/**
	 * Gets the parent axes; null only for the root axes.
	 * @return The parent axes.
	 */
	public abstract Axes getDefinedIn();
}
