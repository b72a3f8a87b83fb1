/*
 * Gives the angular velocity of one set of axes relative to another, expressed in the relative
 * axes. The evaluator holds the transformation from the relative axes to the rotating axes and
 * reads its angular velocity at the requested date. When a derivative is requested, it estimates
 * it from samples one second either side. Equality, hashing, copying and dependencies cover both
 * axes, and availability, time variation and thread safety come from the transformation alone.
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

import javax.annotation.Nonnull;

/**
 * The angular velocity of axes relative to other axes, expressed in (and defined in) the axes it
 * is relative to. Its rate of change is a central difference over two seconds.
 */
public final class VectorAngularVelocity extends Vector
{
	/**
	 * Initializes a new instance.
	 * @param axes The rotating axes.
	 * @param relativeTo The axes relative to which they rotate; the vector is expressed in these.
	 */
	public VectorAngularVelocity(Axes axes, Axes relativeTo)
	{
		m_axes = axes;
		m_relativeTo = relativeTo;
	}

	private VectorAngularVelocity(@Nonnull VectorAngularVelocity existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
		m_axes = context.updateReference(existingInstance.m_axes);
		m_relativeTo = context.updateReference(existingInstance.m_relativeTo);
	}

	@Override
	public Object clone(CopyContext context)
	{
		return new VectorAngularVelocity(this, context);
	}

	@Override
	protected boolean checkForSameDefinition(Vector other)
	{
		VectorAngularVelocity o = other instanceof VectorAngularVelocity ? (VectorAngularVelocity)other : null;
		// Axes are matched by position, so swapping the rotating and relative axes gives a
		// different definition.
		return o != null && areSameDefinition(m_axes, o.m_axes) && areSameDefinition(m_relativeTo, o.m_relativeTo);
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		return HashCode.combine(-620817407, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_axes), getDefinitionHashCode(m_relativeTo));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator)
	{
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_axes);
		enumerator.enumerate(m_relativeTo);
	}

	@Override
	public VectorEvaluator getEvaluator(EvaluatorGroup group)
	{
		return group.createEvaluator(new EvaluatorGroup.Callback0<VectorEvaluator>(this, "createEvaluator", EvaluatorGroup.class){@Override public VectorEvaluator invoke(EvaluatorGroup g){return createEvaluator(g);} });
	}

	private VectorEvaluator createEvaluator(EvaluatorGroup group)
	{
		PropertyInvalidException.validateNonNull(m_axes, "Axes");
		PropertyInvalidException.validateNonNull(m_relativeTo, "RelativeTo");
		// The transformation is requested from relativeTo to axes. The relative axes are also
		// passed on because the result is defined in them.
		return new Evaluator(group, GeometryTransformer.getAxesTransformation(m_relativeTo, m_axes, group), m_relativeTo);
	}

	private final Axes m_axes;
	private final Axes m_relativeTo;

	private static final class Evaluator extends VectorEvaluator
	{
		Evaluator(EvaluatorGroup group, AxesEvaluator transformation, Axes relativeTo)
		{
			super(group);
			m_transformation = transformation;
			m_relativeTo = relativeTo;
		}

		private Evaluator(Evaluator other, CopyContext context)
		{
			super(other, context);
			m_transformation = other.m_transformation;
			// The axes are remapped through the context directly, while the transformation is
			// remapped by the override below.
			m_relativeTo = context.updateReference(other.m_relativeTo);
			updateEvaluatorReferences(context);
		}

		@Override
		public void updateEvaluatorReferences(CopyContext context)
		{
			m_transformation = context.updateReference(m_transformation);
		}

		@Override
		public Object clone(CopyContext context)
		{
			return new Evaluator(this, context);
		}

		@Override
		public Motion1<Cartesian> evaluate(JulianDate date, int order)
		{
			Cartesian value = m_transformation.evaluateAngularVelocity(date);
			// Order 0 or below returns the value alone, without the two extra evaluations.
			if (order < 1)
			{
				return new Motion1<Cartesian>(value);
			}
			// For order 1 or higher, only the first derivative is returned, as a central
			// difference: (w(t + 1 s) - w(t - 1 s)) / 2. For example, a component of 0.1 before
			// and 0.3 after gives a rate of 0.1 per second.
			Cartesian after = m_transformation.evaluateAngularVelocity(date.addSeconds(1.0));
			Cartesian before = m_transformation.evaluateAngularVelocity(date.addSeconds(-1.0));
			return new Motion1<Cartesian>(value, after.subtract(before).divide(2.0));
		}

		@Override
		public TimeIntervalCollection1<Axes> getDefinedInIntervals()
		{
			// The result is defined in the relative axes for all time.
			return createConstantDefinedIn(m_relativeTo);
		}

		/**
		 * All four properties come from the transformation, which is the evaluator's only
		 * evaluator dependency.
		 */
		@Override public boolean isAvailable(JulianDate date) { return m_transformation.isAvailable(date); }
		@Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals) { return m_transformation.getAvailabilityIntervals(intervals); }
		@Override public boolean getIsTimeVarying() { return m_transformation.getIsTimeVarying(); }
		@Override public boolean getIsThreadSafe() { return m_transformation.getIsThreadSafe(); }

		private AxesEvaluator m_transformation;
		private final Axes m_relativeTo;
	}
}
