/*
 * Defines the velocity of a point as seen in a reference frame and evaluates it by shifting the
 * point's motion down one order. createEvaluator observes the point in the frame through
 * GeometryTransformer and keeps the frame's axes as the defined-in axes. The nested evaluator asks
 * the point for one more derivative than requested and drops the position. Availability, time
 * variation and thread safety all come from the observed point's evaluator.
 */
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

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * The velocity of a point observed in a frame (relative to the frame's origin, as seen in its
 * rotating axes), expressed in the frame's axes.
 */
public final class VectorVelocity extends Vector
{
	/**
	 * Initializes a new instance.
	 * @param point The point.
	 * @param frame The frame in which the velocity is observed.
	 */
	public VectorVelocity(Point point, ReferenceFrame frame)
	{
		m_point = point;
		m_frame = frame;
	}

	private VectorVelocity(@Nonnull VectorVelocity existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
		m_point = context.updateReference(existingInstance.m_point);
		m_frame = context.updateReference(existingInstance.m_frame);
	}

	@Override
	public Object clone(CopyContext context)
	{
		return new VectorVelocity(this, context);
	}

	@Override
	protected boolean checkForSameDefinition(Vector other)
	{
		VectorVelocity o = other instanceof VectorVelocity ? (VectorVelocity)other : null;
		// Gives true only for another VectorVelocity with matching point and frame.
		return o != null && areSameDefinition(m_point, o.m_point) && areSameDefinition(m_frame, o.m_frame);
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		return HashCode.combine(-1871003453, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_point), getDefinitionHashCode(m_frame));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator)
	{
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_point);
		// The frame is a dependency as well as the point, since both the observation and the
		// result axes come from it.
		enumerator.enumerate(m_frame);
	}

	@Override
	public VectorEvaluator getEvaluator(EvaluatorGroup group)
	{
		return group.createEvaluator(new EvaluatorGroup.Callback0<VectorEvaluator>(this, "createEvaluator", EvaluatorGroup.class){@Override public VectorEvaluator invoke(EvaluatorGroup g){return createEvaluator(g);} });
	}

	private VectorEvaluator createEvaluator(EvaluatorGroup group)
	{
		PropertyInvalidException.validateNonNull(m_point, "Point");
		PropertyInvalidException.validateNonNull(m_frame, "ReferenceFrame");
		// A null point or frame is rejected when an evaluator is built. The axes are read from the
		// frame here and stay fixed for the evaluator's lifetime.
		return new Evaluator(group, GeometryTransformer.observePoint(m_point, m_frame, group), m_frame.getAxes());
	}

	private final Point m_point;
	private final ReferenceFrame m_frame;

	private static final class Evaluator extends VectorEvaluator
	{
		Evaluator(EvaluatorGroup group, PointEvaluator point, Axes axes)
		{
			super(group);
			m_point = point;
			m_axes = axes;
		}

		private Evaluator(Evaluator other, CopyContext context)
		{
			super(other, context);
			m_point = other.m_point;
			m_axes = context.updateReference(other.m_axes);
			updateEvaluatorReferences(context);
		}

		@Override
		public void updateEvaluatorReferences(CopyContext context)
		{
			m_point = context.updateReference(m_point);
		}

		@Override
		public Object clone(CopyContext context)
		{
			return new Evaluator(this, context);
		}

		@Override
		public Motion1<Cartesian> evaluate(JulianDate date, int order)
		{
			// Velocity derivative k is the point's derivative k + 1, so the point is asked for one
			// extra order. For example, order 1 requests [position, velocity, acceleration] and
			// returns [velocity, acceleration].
			Cartesian[] motion = GeometryTransformer.cartesians(m_point.evaluate(date, order + 1), order + 2);
			// A point evaluator that returns only a position leaves nothing after the shift. This
			// case throws an IllegalStateException instead of building an empty motion.
			if (motion.length < 2)
			{
				throw new IllegalStateException("The point's evaluator gives no velocity.");
			}
			// Dropping index 0 removes the position, so the velocity becomes the value of the
			// returned motion.
			return new Motion1<Cartesian>(Arrays.copyOfRange(motion, 1, motion.length));
		}

		@Override
		public TimeIntervalCollection1<Axes> getDefinedInIntervals()
		{
			return createConstantDefinedIn(m_axes);
		}

		@Override public boolean isAvailable(JulianDate date) { return m_point.isAvailable(date); }
		@Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals) { return m_point.getAvailabilityIntervals(intervals); }
		@Override public boolean getIsTimeVarying() { return m_point.getIsTimeVarying(); }
		@Override public boolean getIsThreadSafe() { return m_point.getIsThreadSafe(); }

		private PointEvaluator m_point;
		private final Axes m_axes;
	}
}
