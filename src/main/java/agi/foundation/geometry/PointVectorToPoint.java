/*
 * Builds a point whose position is another point's position plus an offset vector, with
 * derivatives. The definition object holds the vector and the point, reports both as dependencies
 * and uses them for definition equality and hashing. getEvaluator hands the group a callback into
 * createEvaluator, which validates both, finds the frame the point evaluator is defined in and
 * observes the vector in that frame's axes. The nested Evaluator then combines the two derivative
 * sequences at each date and reports that frame as its constant defined-in frame.
 */
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

import javax.annotation.Nonnull;

/**
 * A point offset from another point by a vector. It is defined in the frame of the original point;
 * the vector is observed in that frame's axes.
 */
public final class PointVectorToPoint extends Point
{
	/**
	 * Initializes a new instance.
	 * @param vector The offset.
	 * @param point The original point.
	 */
	public PointVectorToPoint(Vector vector, Point point)
	{
		m_vector = vector;
		m_point = point;
	}

	private PointVectorToPoint(@Nonnull PointVectorToPoint existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
		// Each reference is mapped through the copy context, so a deep copy refers to the copied
		// vector and point wherever the context holds them.
		m_vector = context.updateReference(existingInstance.m_vector);
		m_point = context.updateReference(existingInstance.m_point);
	}

	@Override
	public Object clone(CopyContext context)
	{
		return new PointVectorToPoint(this, context);
	}

	@Override
	protected boolean checkForSameDefinition(Point other)
	{
		PointVectorToPoint o = other instanceof PointVectorToPoint ? (PointVectorToPoint)other : null;
		// A null or a different type gives false; otherwise both the vector and the point must be
		// the same definitions.
		return o != null && areSameDefinition(m_vector, o.m_vector) && areSameDefinition(m_point, o.m_point);
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		// Mixes a fixed type constant with the base hash and both children's definition hashes, so
		// objects that are equal under checkForSameDefinition also hash alike.
		return HashCode.combine(290147113, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_vector), getDefinitionHashCode(m_point));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator)
	{
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_vector);
		enumerator.enumerate(m_point);
	}

	@Override
	public PointEvaluator getEvaluator(EvaluatorGroup group)
	{
		return group.createEvaluator(new EvaluatorGroup.Callback0<PointEvaluator>(this, "createEvaluator", EvaluatorGroup.class){@Override public PointEvaluator invoke(EvaluatorGroup g){return createEvaluator(g);} });
	}

	private PointEvaluator createEvaluator(EvaluatorGroup group)
	{
		// Both checks run before any evaluator is built, so a missing vector or point fails with a
		// property error that names it.
		PropertyInvalidException.validateNonNull(m_vector, "Vector");
		PropertyInvalidException.validateNonNull(m_point, "Point");
		PointEvaluator point = m_point.getEvaluator(group);
		// The vector is observed in the axes of the point evaluator's own frame, so both
		// derivative sequences are in the same axes before evaluate combines them.
		ReferenceFrame frame = GeometryTransformer.definedIn(point);
		return new Evaluator(group, point, GeometryTransformer.observeVector(m_vector, frame.getAxes(), group), frame);
	}

	private final Vector m_vector;
	private final Point m_point;

	private static final class Evaluator extends PointEvaluator
	{
		Evaluator(EvaluatorGroup group, PointEvaluator point, VectorEvaluator vector, ReferenceFrame frame)
		{
			super(group);
			m_point = point;
			m_vector = vector;
			m_frame = frame;
		}

		private Evaluator(Evaluator other, CopyContext context)
		{
			super(other, context);
			m_point = other.m_point;
			m_vector = other.m_vector;
			// The frame is a definition object, not an evaluator, so it is mapped here once rather
			// than in updateEvaluatorReferences.
			m_frame = context.updateReference(other.m_frame);
			// Remaps the point and vector evaluators to their copies in the context.
			updateEvaluatorReferences(context);
		}

		@Override
		public void updateEvaluatorReferences(CopyContext context)
		{
			m_point = context.updateReference(m_point);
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
			// Both inputs are asked for the same order and converted to order + 1 Cartesian
			// entries, the value and derivatives up to order, before being combined into a single
			// motion.
			return new Motion1<Cartesian>(GeometryTransformer.combine(GeometryTransformer.cartesians(m_point.evaluate(date, order), order + 1),
				GeometryTransformer.cartesians(m_vector.evaluate(date, order), order + 1), false));
		}

		@Override
		public TimeIntervalCollection1<ReferenceFrame> getDefinedInIntervals()
		{
			// The frame fixed when the evaluator was created is reported for all time.
			return createConstantDefinedIn(m_frame);
		}

		/**
		 * The result is available only where both evaluators are, varies in time if either does,
		 * and is thread safe only if both are.
		 */
		@Override public boolean isAvailable(JulianDate date) { return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_point, m_vector); }
		@Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals) { return EvaluatorHelper.getAvailabilityIntervals(intervals, m_point, m_vector); }
		@Override public boolean getIsTimeVarying() { return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_point, m_vector); }
		@Override public boolean getIsThreadSafe() { return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_point, m_vector); }

		private PointEvaluator m_point;
		private VectorEvaluator m_vector;
		private final ReferenceFrame m_frame;
	}
}
