package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

import javax.annotation.Nonnull;

/** The opposite of a vector, in the same axes. */
public final class VectorInverted extends Vector
{
	/**
	 * Initializes a new instance.
	 * @param vector The vector to invert.
	 */
	public VectorInverted(Vector vector)
	{
		m_vector = vector;
	}

	private VectorInverted(@Nonnull VectorInverted existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
		m_vector = context.updateReference(existingInstance.m_vector);
	}

	@Override
	public Object clone(CopyContext context)
	{
		return new VectorInverted(this, context);
	}

	@Override
	protected boolean checkForSameDefinition(Vector other)
	{
		VectorInverted o = other instanceof VectorInverted ? (VectorInverted)other : null;
		return o != null && areSameDefinition(m_vector, o.m_vector);
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		return HashCode.combine(1894413937, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_vector));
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
		return new Evaluator(group, m_vector.getEvaluator(group));
	}

	private final Vector m_vector;

	private static final class Evaluator extends VectorEvaluator
	{
		Evaluator(EvaluatorGroup group, VectorEvaluator vector)
		{
			super(group);
			m_vector = vector;
		}

		private Evaluator(Evaluator other, CopyContext context)
		{
			super(other, context);
			m_vector = other.m_vector;
			updateEvaluatorReferences(context);
		}

		@Override
		public void updateEvaluatorReferences(CopyContext context)
		{
			m_vector = context.updateReference(m_vector);
		}

		@Override
		public Object clone(CopyContext context)
		{
			return new Evaluator(this, context);
		}

		@Override
		public Motion1<Cartesian> evaluate(JulianDate date, int order)
		{
			Cartesian[] v = GeometryTransformer.cartesians(m_vector.evaluate(date, order), order + 1);
			for (int i = 0; i < v.length; i++)
			{
				v[i] = v[i].invert();
			}
			return new Motion1<Cartesian>(v);
		}

		@Override
		public TimeIntervalCollection1<Axes> getDefinedInIntervals()
		{
			return m_vector.getDefinedInIntervals();
		}

		@Override public boolean isAvailable(JulianDate date) { return m_vector.isAvailable(date); }
		@Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals) { return m_vector.getAvailabilityIntervals(intervals); }
		@Override public boolean getIsTimeVarying() { return m_vector.getIsTimeVarying(); }
		@Override public boolean getIsThreadSafe() { return m_vector.getIsThreadSafe(); }

		private VectorEvaluator m_vector;
	}
}
