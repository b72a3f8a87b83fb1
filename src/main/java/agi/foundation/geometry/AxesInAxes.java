package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.PropertyInvalidException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;

/**
 * Axes expressed relative to reference axes: the evaluator gives the rotation from the reference
 * axes to the axes (parent = the reference axes) and the angular velocity of the axes relative to
 * the reference axes, expressed in the reference axes.
 */
public final class AxesInAxes extends Axes
{
	/**
	 * Initializes a new instance.
	 * @param axes The axes to express.
	 * @param referenceAxes The axes in which to express them.
	 */
	public AxesInAxes(Axes axes, Axes referenceAxes)
	{
		m_axes = axes;
		m_referenceAxes = referenceAxes;
	}

	private AxesInAxes(@Nonnull AxesInAxes existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
		m_axes = context.updateReference(existingInstance.m_axes);
		m_referenceAxes = context.updateReference(existingInstance.m_referenceAxes);
	}

	@Override
	public Object clone(CopyContext context)
	{
		return new AxesInAxes(this, context);
	}

	@Override
	protected boolean checkForSameDefinition(Axes other)
	{
		AxesInAxes o = other instanceof AxesInAxes ? (AxesInAxes)other : null;
		return o != null && areSameDefinition(m_axes, o.m_axes) && areSameDefinition(m_referenceAxes, o.m_referenceAxes);
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		return HashCode.combine(-1006415291, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_axes), getDefinitionHashCode(m_referenceAxes));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator)
	{
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_axes);
		enumerator.enumerate(m_referenceAxes);
	}

	@Override
	public AxesEvaluator getEvaluator(EvaluatorGroup group)
	{
		return group.createEvaluator(new EvaluatorGroup.Callback0<AxesEvaluator>(this, "createEvaluator", EvaluatorGroup.class){@Override public AxesEvaluator invoke(EvaluatorGroup g){return createEvaluator(g);} });
	}

	private AxesEvaluator createEvaluator(EvaluatorGroup group)
	{
		PropertyInvalidException.validateNonNull(m_axes, "Axes");
		PropertyInvalidException.validateNonNull(m_referenceAxes, "ReferenceAxes");
		return GeometryTransformer.getAxesTransformation(m_referenceAxes, m_axes, group);
	}

	private final Axes m_axes;
	private final Axes m_referenceAxes;
}
