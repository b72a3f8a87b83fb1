/*
 * Defines a vector whose components never change in one set of axes, and builds an evaluator that
 * reports them at every date with every derivative zero. getEvaluator hands the axes and
 * components to the nested evaluator through the group's callback. The evaluator then names those
 * axes as its defined-in value for all times.
 */
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

import java.util.Arrays;

import javax.annotation.Nonnull;

/** A vector with constant components in a set of axes. */
public final class VectorFixed extends Vector
{
	/**
	 * Initializes a new instance.
	 * @param axes The axes in which the components are constant.
	 * @param value The components.
	 */
	public VectorFixed(Axes axes, Cartesian value)
	{
		m_axes = axes;
		m_value = value;
	}

	private VectorFixed(@Nonnull VectorFixed existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
		// The axes go through the copy context while the components are assigned directly, as in
		// the evaluator's own copy constructor.
		m_axes = context.updateReference(existingInstance.m_axes);
		m_value = existingInstance.m_value;
	}

	@Override
	public Object clone(CopyContext context)
	{
		return new VectorFixed(this, context);
	}

	@Override
	protected boolean checkForSameDefinition(Vector other)
	{
		VectorFixed o = other instanceof VectorFixed ? (VectorFixed)other : null;
		// Gives true only when the other vector is also a VectorFixed whose axes and components
		// both match; any other vector type gives false.
		return o != null && areSameDefinition(m_axes, o.m_axes) && areSameDefinition(m_value, o.m_value);
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		// Hashes the same two fields that checkForSameDefinition compares, on top of the base
		// hash, so matching definitions hash alike.
		return HashCode.combine(1603915461, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_axes), getDefinitionHashCode(m_value));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator)
	{
		super.enumerateDependencies(enumerator);
		// Only the axes are reported as a dependency; the components are a plain value.
		enumerator.enumerate(m_axes);
	}

	@Override
	public VectorEvaluator getEvaluator(EvaluatorGroup group)
	{
		return group.createEvaluator(new EvaluatorGroup.Callback0<VectorEvaluator>(this, "createEvaluator", EvaluatorGroup.class){@Override public VectorEvaluator invoke(EvaluatorGroup g){return new Evaluator(g, m_axes, m_value);} });
	}

	private final Axes m_axes;
	private final Cartesian m_value;

	private static final class Evaluator extends VectorEvaluator
	{
		Evaluator(EvaluatorGroup group, Axes axes, Cartesian value)
		{
			super(group);
			m_axes = axes;
			m_value = value;
		}

		private Evaluator(Evaluator other, CopyContext context)
		{
			super(other, context);
			m_axes = context.updateReference(other.m_axes);
			m_value = other.m_value;
		}

		@Override
		public Object clone(CopyContext context)
		{
			return new Evaluator(this, context);
		}

		@Override
		public Motion1<Cartesian> evaluate(JulianDate date, int order)
		{
			// The array holds one entry per requested order, and a negative order counts as zero.
			// For example, order 2 gives [value, zero, zero], since constant components have zero
			// rate and zero acceleration.
			Cartesian[] values = new Cartesian[Math.max(order, 0) + 1];
			Arrays.fill(values, Cartesian.getZero());
			values[0] = m_value;
			return new Motion1<Cartesian>(values);
		}

		@Override
		public TimeIntervalCollection1<Axes> getDefinedInIntervals()
		{
			return createConstantDefinedIn(m_axes);
		}

		/**
		 * The value exists at every date, so availability is always true and any considered
		 * intervals come back unchanged.
		 */
		@Override public boolean isAvailable(JulianDate date) { return true; }
		@Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals) { return intervals; }
		@Override public boolean getIsTimeVarying() { return false; }
		@Override public boolean getIsThreadSafe() { return true; }

		private final Axes m_axes;
		private final Cartesian m_value;
	}
}
