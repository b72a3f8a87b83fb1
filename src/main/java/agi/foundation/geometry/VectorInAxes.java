/*
 * Defines a vector observed in other axes and leaves all evaluation to
 * GeometryTransformer.observeVector, which gets the vector, the axes and the group when an
 * evaluator is requested. No evaluator class of its own exists here. Equality, hashing and
 * dependencies all cover both the vector and the axes.
 */
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.PropertyInvalidException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;

/**
 * A vector observed in given axes: rotated into them, with its rate of change as seen in them (see
 * {@link GeometryTransformer#observeVector}).
 */
public final class VectorInAxes extends Vector
{
	/**
	 * Initializes a new instance.
	 * @param vector The vector.
	 * @param axes The axes in which to observe it.
	 */
	public VectorInAxes(Vector vector, Axes axes)
	{
		m_vector = vector;
		m_axes = axes;
	}

	private VectorInAxes(@Nonnull VectorInAxes existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
		m_vector = context.updateReference(existingInstance.m_vector);
		m_axes = context.updateReference(existingInstance.m_axes);
	}

	@Override
	public Object clone(CopyContext context)
	{
		return new VectorInAxes(this, context);
	}

	@Override
	protected boolean checkForSameDefinition(Vector other)
	{
		VectorInAxes o = other instanceof VectorInAxes ? (VectorInAxes)other : null;
		// Gives true only for another VectorInAxes whose vector and axes both match.
		return o != null && areSameDefinition(m_vector, o.m_vector) && areSameDefinition(m_axes, o.m_axes);
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		return HashCode.combine(-1336429087, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_vector), getDefinitionHashCode(m_axes));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator)
	{
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_vector);
		// Both the observed vector and the target axes are reported, since the evaluator is built
		// from each.
		enumerator.enumerate(m_axes);
	}

	@Override
	public VectorEvaluator getEvaluator(EvaluatorGroup group)
	{
		return group.createEvaluator(new EvaluatorGroup.Callback0<VectorEvaluator>(this, "createEvaluator", EvaluatorGroup.class){@Override public VectorEvaluator invoke(EvaluatorGroup g){return createEvaluator(g);} });
	}

	private VectorEvaluator createEvaluator(EvaluatorGroup group)
	{
		// Null fields are rejected here, when an evaluator is built, not in the constructor. So an
		// incomplete definition can exist until someone asks to evaluate it.
		PropertyInvalidException.validateNonNull(m_vector, "Vector");
		PropertyInvalidException.validateNonNull(m_axes, "Axes");
		return GeometryTransformer.observeVector(m_vector, m_axes, group);
	}

	private final Vector m_vector;
	private final Axes m_axes;
}
