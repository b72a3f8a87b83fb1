/*
 * Supplies a constant scalar whose value never changes and whose partial derivatives are zero. The
 * definition stores the value and compares and hashes on it. The callback builds an evaluator
 * directly with no validation, since a primitive value cannot be missing. That evaluator returns
 * the value followed by zero derivatives, is always available and thread safe, and never varies
 * with time. Partials are delegated to a fixed zero-partials object.
 */
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.advanced.IPartialDifferentiable;
import agi.foundation.numericalmethods.advanced.PartialDerivativesEvaluator;
import agi.foundation.numericalmethods.advanced.PartialDerivativesFixed;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import java.util.List;

import javax.annotation.Nonnull;

/** A constant scalar. Its partial derivatives with respect to anything are zero. */
public final class ScalarFixed extends Scalar implements IPartialDifferentiable
{
	/**
	 * Initializes a new instance.
	 * @param value The value.
	 */
	public ScalarFixed(double value)
	{
		m_value = value;
	}

	private ScalarFixed(@Nonnull ScalarFixed existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
		m_value = existingInstance.m_value;
	}

	@Override
	public Object clone(CopyContext context)
	{
		return new ScalarFixed(this, context);
	}

	@Override
	protected boolean checkForSameDefinition(Scalar other)
	{
		// Values are compared through the definition helper, so two fixed scalars match when their
		// values do.
		return other instanceof ScalarFixed && areSameDefinition(m_value, ((ScalarFixed)other).m_value);
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		return HashCode.combine(-1683052979, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_value));
	}

	@Override
	public ScalarEvaluator getEvaluator(EvaluatorGroup group)
	{
		return group.createEvaluator(new EvaluatorGroup.Callback0<ScalarEvaluator>(this, "createEvaluator", EvaluatorGroup.class){@Override public ScalarEvaluator invoke(EvaluatorGroup g){return new Evaluator(g, m_value);} });
	}

	@Override
	public int getDimension()
	{
		return 1;
	}

	@Override
	public PartialDerivativesEvaluator getPartialDerivativesEvaluator(List<IPartialDifferentiable> independentVariables, EvaluatorGroup group)
	{
		// Partials with respect to nothing are built for this scalar and then asked for an
		// evaluator over the given variables.
		return PartialDerivativesFixed.createPartialDerivativesWithRespectToNothing(this).getPartialDerivativesEvaluator(independentVariables, group);
	}

	private final double m_value;

	private static final class Evaluator extends ScalarEvaluator
	{
		Evaluator(EvaluatorGroup group, double value)
		{
			super(group);
			m_value = value;
		}

		private Evaluator(Evaluator other, CopyContext context)
		{
			super(other, context);
			m_value = other.m_value;
		}

		@Override
		public Object clone(CopyContext context)
		{
			return new Evaluator(this, context);
		}

		@Override
		public Motion1<Double> evaluate(JulianDate date, int order)
		{
			// Negative orders are clamped to zero, so at least the value is returned. Order 2
			// gives [value, 0, 0], with the derivative slots left at Java's default zero.
			double[] values = new double[Math.max(order, 0) + 1];
			values[0] = m_value;
			return GeometryTransformer.toMotion(values);
		}

		@Override public boolean isAvailable(JulianDate date) { return true; }
		/**
		 * The given intervals are returned unchanged, because the constant is defined at every
		 * date.
		 */
		@Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals) { return intervals; }
		@Override public boolean getIsTimeVarying() { return false; }
		@Override public boolean getIsThreadSafe() { return true; }

		private final double m_value;
	}
}
