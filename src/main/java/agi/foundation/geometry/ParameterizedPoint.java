/*
 * Defines a point whose motion in a given frame is read, at evaluation time, from a
 * CartesianParameter's evaluator. getEvaluator has the evaluator group build the point's evaluator
 * through a callback, and that evaluator takes the parameter's evaluator from the same group, so
 * both belong to one group. The point's evaluator reports the stored frame as its constant
 * defined-in frame and leaves availability to the parameter evaluator. Copies remap the parameter,
 * the frame and the parameter evaluator through the copy context.
 */
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ParameterEvaluator;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

import javax.annotation.Nonnull;

/**
 * A point whose motion (position, velocity, ...) in a frame is the current value of a
 * {@link CartesianParameter}.
 */
public final class ParameterizedPoint extends Point
{
	/**
	 * Initializes a new instance.
	 * @param parameter The parameter that supplies the motion.
	 * @param frame The frame in which the motion is expressed.
	 */
	public ParameterizedPoint(CartesianParameter parameter, ReferenceFrame frame)
	{
		m_parameter = parameter;
		m_frame = frame;
	}

	private ParameterizedPoint(@Nonnull ParameterizedPoint existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
		m_parameter = context.updateReference(existingInstance.m_parameter);
		m_frame = context.updateReference(existingInstance.m_frame);
	}

	@Override
	public Object clone(CopyContext context)
	{
		return new ParameterizedPoint(this, context);
	}

	@Override
	protected boolean checkForSameDefinition(Point other)
	{
		ParameterizedPoint o = other instanceof ParameterizedPoint ? (ParameterizedPoint)other : null;
		// Parameters match only by reference identity, so points built over two distinct parameter
		// instances differ even when their frames have the same definition.
		return o != null && o.m_parameter == m_parameter && areSameDefinition(m_frame, o.m_frame);
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		return HashCode.combine(1349180413, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_parameter), getDefinitionHashCode(m_frame));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator)
	{
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_frame);
	}

	/**
	 * Gets the parameter that supplies the motion.
	 * @return The parameter.
	 */
	public CartesianParameter getParameter()
	{
		return m_parameter;
	}

	@Override
	public PointEvaluator getEvaluator(EvaluatorGroup group)
	{
		return group.createEvaluator(new EvaluatorGroup.Callback0<PointEvaluator>(this, "createEvaluator", EvaluatorGroup.class){@Override public PointEvaluator invoke(EvaluatorGroup g){return createEvaluator(g);} });
	}

	private PointEvaluator createEvaluator(EvaluatorGroup group)
	{
		// The parameter evaluator is requested from the group passed in here, so the value this
		// point returns is the one its parameter holds in that group.
		return new Evaluator(group, m_parameter.getEvaluator(group), m_frame);
	}

	private final CartesianParameter m_parameter;
	private final ReferenceFrame m_frame;

	private static final class Evaluator extends PointEvaluator
	{
		Evaluator(EvaluatorGroup group, ParameterEvaluator<Motion1<Cartesian>> parameter, ReferenceFrame frame)
		{
			super(group);
			m_parameter = parameter;
			m_frame = frame;
		}

		private Evaluator(Evaluator other, CopyContext context)
		{
			super(other, context);
			m_parameter = other.m_parameter;
			m_frame = context.updateReference(other.m_frame);
			// The field first holds the source's parameter evaluator and is then replaced by its
			// counterpart in the copy context.
			updateEvaluatorReferences(context);
		}

		@Override
		public void updateEvaluatorReferences(CopyContext context)
		{
			m_parameter = context.updateReference(m_parameter);
		}

		@Override
		public Object clone(CopyContext context)
		{
			return new Evaluator(this, context);
		}

		@Override
		public Motion1<Cartesian> evaluate(JulianDate date, int order)
		{
			// Returns at most order + 1 entries, and never fewer than one. For example, with order
			// 2 and a parameter motion holding only position and velocity, max(1, min(3, 2)) gives
			// 2 entries. With order 0 and a three-entry motion, only the position is returned.
			return new Motion1<Cartesian>(GeometryTransformer.cartesians(m_parameter.evaluate(date), order + 1));
		}

		@Override
		public TimeIntervalCollection1<ReferenceFrame> getDefinedInIntervals()
		{
			return createConstantDefinedIn(m_frame);
		}

		@Override public boolean isAvailable(JulianDate date) { return m_parameter.isAvailable(date); }
		@Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals) { return m_parameter.getAvailabilityIntervals(intervals); }
		/**
		 * These two values are fixed and do not depend on what the parameter evaluator reports.
		 */
		@Override public boolean getIsTimeVarying() { return true; }
		@Override public boolean getIsThreadSafe() { return false; }

		private ParameterEvaluator<Motion1<Cartesian>> m_parameter;
		private final ReferenceFrame m_frame;
	}
}
