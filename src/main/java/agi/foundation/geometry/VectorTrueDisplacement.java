/*
 * Defines the displacement from one point to another at the same date and evaluates it with two
 * point evaluators held in a common frame. Building the evaluator follows a fixed order. First the
 * initial point's evaluator is created and its defined-in frame is read from it; then the final
 * point is observed in that frame, so both motions share a frame before they are combined. The
 * frame's axes become the vector's defined-in axes for all times.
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
 * The geometric displacement from an initial point to a final point at the same instant (final
 * minus initial), without light-time delay. It is evaluated in the axes of the frame in which the
 * initial point's evaluator is defined (the root axes when it reports none); its rate of change is
 * the one seen in that frame.
 */
public final class VectorTrueDisplacement extends Vector
{
	/**
	 * Initializes a new instance.
	 * @param initialPoint The point the vector starts at.
	 * @param finalPoint The point the vector ends at.
	 */
	public VectorTrueDisplacement(Point initialPoint, Point finalPoint)
	{
		m_initialPoint = initialPoint;
		m_finalPoint = finalPoint;
	}

	private VectorTrueDisplacement(@Nonnull VectorTrueDisplacement existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
		m_initialPoint = context.updateReference(existingInstance.m_initialPoint);
		m_finalPoint = context.updateReference(existingInstance.m_finalPoint);
	}

	@Override
	public Object clone(CopyContext context)
	{
		return new VectorTrueDisplacement(this, context);
	}

	@Override
	protected boolean checkForSameDefinition(Vector other)
	{
		VectorTrueDisplacement o = other instanceof VectorTrueDisplacement ? (VectorTrueDisplacement)other : null;
		// Gives true only for another VectorTrueDisplacement with matching initial and final
		// points. Swapping two different points therefore gives a different definition.
		return o != null && areSameDefinition(m_initialPoint, o.m_initialPoint) && areSameDefinition(m_finalPoint, o.m_finalPoint);
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		return HashCode.combine(981740561, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_initialPoint), getDefinitionHashCode(m_finalPoint));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator)
	{
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_initialPoint);
		// Both points are dependencies. The frame is not stored on the definition, since it is
		// found from the initial point each time an evaluator is built.
		enumerator.enumerate(m_finalPoint);
	}

	@Override
	public VectorEvaluator getEvaluator(EvaluatorGroup group)
	{
		return group.createEvaluator(new EvaluatorGroup.Callback0<VectorEvaluator>(this, "createEvaluator", EvaluatorGroup.class){@Override public VectorEvaluator invoke(EvaluatorGroup g){return createEvaluator(g);} });
	}

	private VectorEvaluator createEvaluator(EvaluatorGroup group)
	{
		PropertyInvalidException.validateNonNull(m_initialPoint, "InitialPoint");
		PropertyInvalidException.validateNonNull(m_finalPoint, "FinalPoint");
		// The frame comes from the initial point's evaluator, so that evaluator must exist before
		// the final point can be observed.
		PointEvaluator initial = m_initialPoint.getEvaluator(group);
		ReferenceFrame frame = GeometryTransformer.definedIn(initial);
		return new Evaluator(group, initial, GeometryTransformer.observePoint(m_finalPoint, frame, group), frame.getAxes());
	}

	private final Point m_initialPoint;
	private final Point m_finalPoint;

	private static final class Evaluator extends VectorEvaluator
	{
		Evaluator(EvaluatorGroup group, PointEvaluator initial, PointEvaluator end, Axes axes)
		{
			super(group);
			m_initial = initial;
			m_final = end;
			m_axes = axes;
		}

		private Evaluator(Evaluator other, CopyContext context)
		{
			super(other, context);
			m_initial = other.m_initial;
			m_final = other.m_final;
			m_axes = context.updateReference(other.m_axes);
			// Both point evaluators are assigned and then mapped through the context by
			// updateEvaluatorReferences. The axes are mapped directly in this constructor.
			updateEvaluatorReferences(context);
		}

		@Override
		public void updateEvaluatorReferences(CopyContext context)
		{
			m_initial = context.updateReference(m_initial);
			m_final = context.updateReference(m_final);
		}

		@Override
		public Object clone(CopyContext context)
		{
			return new Evaluator(this, context);
		}

		@Override
		public Motion1<Cartesian> evaluate(JulianDate date, int order)
		{
			// Both motions are requested to the same order, each cut to order + 1 entries, then
			// combined into final minus initial as the class describes. For example, positions (7,
			// 0, 0) and (2, 0, 0) give (5, 0, 0).
			return new Motion1<Cartesian>(GeometryTransformer.combine(GeometryTransformer.cartesians(m_final.evaluate(date, order), order + 1),
				GeometryTransformer.cartesians(m_initial.evaluate(date, order), order + 1), true));
		}

		@Override
		public TimeIntervalCollection1<Axes> getDefinedInIntervals()
		{
			return createConstantDefinedIn(m_axes);
		}

		/**
		 * The displacement is available only when both point evaluators are, varies in time when
		 * either does, and is thread safe only when both are.
		 */
		@Override public boolean isAvailable(JulianDate date) { return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_initial, m_final); }
		@Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals) { return EvaluatorHelper.getAvailabilityIntervals(intervals, m_initial, m_final); }
		@Override public boolean getIsTimeVarying() { return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_initial, m_final); }
		@Override public boolean getIsThreadSafe() { return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_initial, m_final); }

		private PointEvaluator m_initial;
		private PointEvaluator m_final;
		private final Axes m_axes;
	}
}
