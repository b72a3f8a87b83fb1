package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.PropertyInvalidException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;

/**
 * A vector multiplied by a constant, in the same axes: evaluated as
 * {@link Vector#multiply(Vector, Scalar)} with a constant scalar.
 */
public class VectorScaled extends Vector
{
	/**
	 * Initializes a new instance.
	 * @param vector The vector.
	 * @param scale The constant factor.
	 */
	public VectorScaled(Vector vector, double scale)
	{
		m_vector = vector;
		m_scale = scale;
	}

	/**
	 * Initializes a new instance as a copy of another.
	 * @param existingInstance The instance to copy.
	 * @param context The context of the copy.
	 */
	protected VectorScaled(@Nonnull VectorScaled existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
		m_vector = context.updateReference(existingInstance.m_vector);
		m_scale = existingInstance.m_scale;
	}

	@Override
	public Object clone(CopyContext context)
	{
		return new VectorScaled(this, context);
	}

	@Override
	protected boolean checkForSameDefinition(Vector other)
	{
		VectorScaled o = (VectorScaled)other;
		return areSameDefinition(m_vector, o.m_vector) && areSameDefinition(m_scale, o.m_scale);
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		return HashCode.combine(-219347523, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_vector), getDefinitionHashCode(m_scale));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator)
	{
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_vector);
	}

	@Override
	public VectorEvaluator getEvaluator(EvaluatorGroup group)
	{
		return group.createEvaluator(new EvaluatorGroup.Callback0<VectorEvaluator>(this, "createEvaluator", EvaluatorGroup.class){@Override public VectorEvaluator invoke(EvaluatorGroup g){return createEvaluator(g);} });
	}

	private VectorEvaluator createEvaluator(EvaluatorGroup group)
	{
		PropertyInvalidException.validateNonNull(m_vector, "Vector");
		return Vector.multiply(m_vector, Scalar.toScalar(m_scale)).getEvaluator(group);
	}

	private final Vector m_vector;
	private final double m_scale;
}
