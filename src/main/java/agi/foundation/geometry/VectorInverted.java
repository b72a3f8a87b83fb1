package agi.foundation.geometry;

import agi.foundation.infrastructure.CopyContext;

import javax.annotation.Nonnull;

/** The opposite of a vector, in the same axes: the vector scaled by -1. */
public final class VectorInverted extends VectorScaled
{
	/**
	 * Initializes a new instance.
	 * @param vector The vector to invert.
	 */
	public VectorInverted(Vector vector)
	{
		super(vector, -1.0);
	}

	private VectorInverted(@Nonnull VectorInverted existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
	}

	@Override
	public Object clone(CopyContext context)
	{
		return new VectorInverted(this, context);
	}
}
