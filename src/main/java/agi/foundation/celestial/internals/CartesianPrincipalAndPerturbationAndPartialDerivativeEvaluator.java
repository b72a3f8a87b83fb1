package agi.foundation.celestial.internals;

import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.IEvaluator;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.geometry.Axes;
import agi.foundation.infrastructure.CopyContext;

import javax.annotation.Nonnull;

/**
 * Evaluates principal and perturbation Cartesian values and partial derivatives for a given time.
 * @deprecated This type is for internal use only.
 */
@Deprecated
@Internal
public abstract class CartesianPrincipalAndPerturbationAndPartialDerivativeEvaluator extends
		Evaluator<CartesiansPrincipalAndPerturbationAndPartials>
{
	/**
	 * Initializes a new instance of this type.
	 */
	protected CartesianPrincipalAndPerturbationAndPartialDerivativeEvaluator(@Nonnull EvaluatorGroup group)
	{
		super(group);
	}

	protected CartesianPrincipalAndPerturbationAndPartialDerivativeEvaluator(
			@Nonnull CartesianPrincipalAndPerturbationAndPartialDerivativeEvaluator original,
			@Nonnull CopyContext context)
	{
		super(original, context);
	}

	@Override
	public IEvaluator getCachingWrapper()
	{
		// Every call returns a fresh caching wrapper that takes ownership of this evaluator.
		return new CachingCartesianPrincipalAndPerturbationAndPartialDerivativeEvaluator(this);
	}

	/** Indicates if partial derivative information should be provided. */
	public abstract void useForPartials();

	/**
	 * The caching wrapper forwards this call to the evaluator it wraps.
	 */
	public abstract Axes getDefinedIn();
}
