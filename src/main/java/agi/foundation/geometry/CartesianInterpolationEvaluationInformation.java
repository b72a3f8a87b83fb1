/*
 * Adapts the generic interpolation information to Cartesian values by converting each Cartesian to
 * and from a three-element array of X, Y and Z.
 */
package agi.foundation.geometry;

import agi.foundation.Localization;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.numericalmethods.advanced.Interpolator;

import javax.annotation.Nonnull;

@Deprecated
@Internal
public class CartesianInterpolationEvaluationInformation extends InterpolationEvaluationInformation<Cartesian>
{
	public CartesianInterpolationEvaluationInformation(final Interpolator interpolator, final int desiredDegree, final int order)
	{
		// The 3 passed to the base matches the array length that the conversions below produce and
		// require.
		super(interpolator, desiredDegree, order, 3);
	}

	public CartesianInterpolationEvaluationInformation(@Nonnull final CartesianInterpolationEvaluationInformation other, @Nonnull final CopyContext context)
	{
		super(other, context);
	}

	@Override
	public Object clone(final CopyContext context)
	{
		return new CartesianInterpolationEvaluationInformation(this, context);
	}

	@Override
	protected void dispose(final boolean disposing)
	{}

	@Override
	protected double[] convertTypeToDoubleArray(@Nonnull final Cartesian value)
	{
		return new double[] { value.getX(), value.getY(), value.getZ() };
	}

	@Nonnull
	@Override
	protected Cartesian convertDoubleArrayToType(final double[] doubleArray)
	{
		// Any array not of length three is rejected with IllegalStateException rather than read
		// partially.
		if (doubleArray.length != 3)
		{
			throw new IllegalStateException(Localization.getCartesianMustBeRepresentedBySizeThreeArray());
		}

		// Elements map back in order: index 0 to X, 1 to Y and 2 to Z.
		return new Cartesian(doubleArray[0], doubleArray[1], doubleArray[2]);
	}
}
