/*
 * Defines a vector whose value and derivatives at each date come from a CartesianParameter's
 * evaluator, reported as expressed in one fixed set of axes. getEvaluator hands the group a
 * callback that runs createEvaluator. That method fetches the parameter's evaluator from the same
 * group and wraps it, with the axes, in the nested Evaluator. Copies made through a CopyContext
 * remap the parameter and the axes, and in the evaluator the parameter evaluator, so a copied
 * graph refers to its own copies wherever the context maps them.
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
 * A vector whose value and derivatives in a set of axes are the current value of a
 * {@link CartesianParameter}.
 */
public final class ParameterizedVector extends Vector
{
	/**
	 * Initializes a new instance.
	 * @param parameter The parameter that supplies the motion.
	 * @param axes The axes in which the vector is expressed.
	 */
	public ParameterizedVector(CartesianParameter parameter, Axes axes)
	{
		m_parameter = parameter;
		m_axes = axes;
	}

	private ParameterizedVector(@Nonnull ParameterizedVector existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
		m_parameter = context.updateReference(existingInstance.m_parameter);
		m_axes = context.updateReference(existingInstance.m_axes);
	}

	@Override
	public Object clone(CopyContext context)
	{
		return new ParameterizedVector(this, context);
	}

	@Override
	protected boolean checkForSameDefinition(Vector other)
	{
		ParameterizedVector o = other instanceof ParameterizedVector ? (ParameterizedVector)other : null;
		// The parameter is matched by reference, so two vectors built on distinct but equivalent
		// parameters are different definitions, while the axes are compared by definition.
		return o != null && o.m_parameter == m_parameter && areSameDefinition(m_axes, o.m_axes);
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		// The constant seeds the combination for this type, and the parameter and axes hashes
		// mirror the two fields that checkForSameDefinition compares.
		return HashCode.combine(-703526145, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_parameter), getDefinitionHashCode(m_axes));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator)
	{
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_axes);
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
	public VectorEvaluator getEvaluator(EvaluatorGroup group)
	{
		// Creation goes through the group rather than calling createEvaluator directly, so the
		// group decides when the callback runs and what evaluator is returned for this vector.
		return group.createEvaluator(new EvaluatorGroup.Callback0<VectorEvaluator>(this, "createEvaluator", EvaluatorGroup.class){@Override public VectorEvaluator invoke(EvaluatorGroup g){return createEvaluator(g);} });
	}

	private VectorEvaluator createEvaluator(EvaluatorGroup group)
	{
		// The parameter evaluator is requested from the same group, so both evaluators live in one
		// group and are copied together.
		return new Evaluator(group, m_parameter.getEvaluator(group), m_axes);
	}

	private final CartesianParameter m_parameter;
	private final Axes m_axes;

	private static final class Evaluator extends VectorEvaluator
	{
		Evaluator(EvaluatorGroup group, ParameterEvaluator<Motion1<Cartesian>> parameter, Axes axes)
		{
			super(group);
			m_parameter = parameter;
			m_axes = axes;
		}

		private Evaluator(Evaluator other, CopyContext context)
		{
			super(other, context);
			m_parameter = other.m_parameter;
			m_axes = context.updateReference(other.m_axes);
			// The parameter evaluator is first copied as-is and then remapped by
			// updateEvaluatorReferences, the same step the group can run on its own later.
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
			// Requests order + 1 Cartesians from the parameter's motion, which is the value plus
			// order derivatives, so order 1 yields the value and the first derivative.
			return new Motion1<Cartesian>(GeometryTransformer.cartesians(m_parameter.evaluate(date), order + 1));
		}

		@Override
		public TimeIntervalCollection1<Axes> getDefinedInIntervals()
		{
			// The axes do not change with time, so a single defined-in value covers every date.
			return createConstantDefinedIn(m_axes);
		}

		@Override public boolean isAvailable(JulianDate date) { return m_parameter.isAvailable(date); }
		@Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals) { return m_parameter.getAvailabilityIntervals(intervals); }
		/**
		 * These two answers are fixed and do not consult the parameter evaluator.
		 */
		@Override public boolean getIsTimeVarying() { return true; }
		@Override public boolean getIsThreadSafe() { return false; }

		private ParameterEvaluator<Motion1<Cartesian>> m_parameter;
		private final Axes m_axes;
	}
}
