package agi.foundation.celestial.internals;

import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.IEvaluator;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.geometry.Axes;
import agi.foundation.infrastructure.CopyContext;

import javax.annotation.Nonnull;

/**
 * Evaluates Cartesian values and partial derivatives for a given time.
 * @deprecated This type is for internal use only.
 */
@Deprecated
@Internal
public abstract class CartesianAndPartialDerivativeEvaluator extends Evaluator<CartesianAndPartials>
{
	/**
	 * Initializes a new instance of this type.
	 */
	protected CartesianAndPartialDerivativeEvaluator(@Nonnull EvaluatorGroup group)
	{
		super(group);
	}

	protected CartesianAndPartialDerivativeEvaluator(
			@Nonnull CartesianAndPartialDerivativeEvaluator original,
			@Nonnull CopyContext context)
	{
		super(original, context);
	}

	@Override
	public IEvaluator getCachingWrapper()
	{
		// Each call builds a new caching wrapper that owns this evaluator and closes it on
		// dispose.
		return new CachingCartesianAndPartialDerivativeEvaluator(this);
	}

	/** Indicates if partial derivative information should be provided. */
	public abstract void useForPartials();

	/**
	 * The caching wrapper forwards this call to the evaluator it wraps.
	 */
	public abstract Axes getDefinedIn();
}
