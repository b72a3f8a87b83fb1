package agi.foundation.celestial.internals;

import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.IEvaluator;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.infrastructure.CopyContext;

import javax.annotation.Nonnull;

/**
 * Evaluates double values and partial derivatives for a given time.
 * @deprecated This type is for internal use only.
 */
@Deprecated
@Internal
public abstract class DoubleAndPartialDerivativeEvaluator extends Evaluator<DoubleAndPartials>
{

	/**
	 * Initializes a new instance of this type.
	 */
	protected DoubleAndPartialDerivativeEvaluator(@Nonnull EvaluatorGroup group)
	{
		super(group);
	}

	protected DoubleAndPartialDerivativeEvaluator(
			@Nonnull DoubleAndPartialDerivativeEvaluator original,
			@Nonnull CopyContext context)
	{
		super(original, context);
	}

	@Override
	public IEvaluator getCachingWrapper()
	{
		// Each call wraps this evaluator in a new caching wrapper, which closes it on dispose.
		return new CachingDoubleAndPartialDerivativeEvaluator(this);
	}

	/** Indicates if partial derivative information should be provided. */
	public abstract void useForPartials();
}
