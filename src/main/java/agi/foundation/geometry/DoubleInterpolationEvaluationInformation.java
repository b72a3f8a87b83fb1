/*
 * Adapts the generic interpolation information to double values by wrapping each value in a
 * one-element array and unwrapping it on the way back.
 */
package agi.foundation.geometry;

import agi.foundation.Localization;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.numericalmethods.advanced.Interpolator;

import javax.annotation.Nonnull;

@Deprecated
@Internal
public class DoubleInterpolationEvaluationInformation extends InterpolationEvaluationInformation<Double>
{
	public DoubleInterpolationEvaluationInformation(final Interpolator interpolator, final int desiredDegree, final int order)
	{
		// The 1 passed to the base matches the array length that the conversions use.
		super(interpolator, desiredDegree, order, 1);
	}

	public DoubleInterpolationEvaluationInformation(@Nonnull final DoubleInterpolationEvaluationInformation other, @Nonnull final CopyContext context)
	{
		super(other, context);
	}

	@Override
	public Object clone(final CopyContext context)
	{
		return new DoubleInterpolationEvaluationInformation(this, context);
	}

	@Override
	protected void dispose(final boolean disposing)
	{}

	@Override
	protected double[] convertTypeToDoubleArray(final Double value)
	{
		// Unboxes the Double, so a null value fails here.
		return new double[] { value };
	}

	@Override
	protected Double convertDoubleArrayToType(final double[] doubleArray)
	{
		// Arrays of any other length are rejected with IllegalStateException.
		if (doubleArray.length != 1)
		{
			throw new IllegalStateException(Localization.getDoubleMustBeRepresentedBySizeOneArray());
		}

		return doubleArray[0];
	}
}
