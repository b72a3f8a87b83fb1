/*
 * Computes one scalar raised to the power of another, with at most a first derivative. The
 * definition holds the base and the exponent, reports both as dependencies, and compares and
 * hashes on both. When the group calls back, createEvaluator validates them and builds an
 * evaluator for each in the same group. The nested Evaluator asks both operands for the requested
 * order and trims the result to the value and first derivative. It reports itself available,
 * time-varying and thread safe by combining the two operand evaluators.
 */
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;

/**
 * A scalar raised to the power of another: base^exponent. The first derivative follows the chain
 * rule, d(b^e) = b^e (e' ln b + e b' / b); higher derivatives are not computed.
 */
public final class ScalarExponent extends Scalar
{
	/**
	 * Initializes a new instance.
	 * @param base The base.
	 * @param exponent The exponent.
	 */
	public ScalarExponent(Scalar base, Scalar exponent)
	{
		m_base = base;
		m_exponent = exponent;
	}

	private ScalarExponent(@Nonnull ScalarExponent existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
		m_base = context.updateReference(existingInstance.m_base);
		m_exponent = context.updateReference(existingInstance.m_exponent);
	}

	@Override
	public Object clone(CopyContext context)
	{
		return new ScalarExponent(this, context);
	}

	@Override
	protected boolean checkForSameDefinition(Scalar other)
	{
		ScalarExponent o = other instanceof ScalarExponent ? (ScalarExponent)other : null;
		// Base and exponent are compared position by position, so swapping them gives a different
		// definition.
		return o != null && areSameDefinition(m_base, o.m_base) && areSameDefinition(m_exponent, o.m_exponent);
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		return HashCode.combine(-1587030471, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_base), getDefinitionHashCode(m_exponent));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator)
	{
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_base);
		enumerator.enumerate(m_exponent);
	}

	@Override
	public ScalarEvaluator getEvaluator(EvaluatorGroup group)
	{
		return group.createEvaluator(new EvaluatorGroup.Callback0<ScalarEvaluator>(this, "createEvaluator", EvaluatorGroup.class){@Override public ScalarEvaluator invoke(EvaluatorGroup g){return createEvaluator(g);} });
	}

	private ScalarEvaluator createEvaluator(EvaluatorGroup group)
	{
		// Both must be set before an evaluator can be made; a missing one fails with a property
		// error that names it.
		PropertyInvalidException.validateNonNull(m_base, "Base");
		PropertyInvalidException.validateNonNull(m_exponent, "Exponent");
		return new Evaluator(group, m_base.getEvaluator(group), m_exponent.getEvaluator(group));
	}

	private final Scalar m_base;
	private final Scalar m_exponent;

	private static final class Evaluator extends ScalarEvaluator
	{
		Evaluator(EvaluatorGroup group, ScalarEvaluator base, ScalarEvaluator exponent)
		{
			super(group);
			m_base = base;
			m_exponent = exponent;
		}

		private Evaluator(Evaluator other, CopyContext context)
		{
			super(other, context);
			m_base = other.m_base;
			m_exponent = other.m_exponent;
			// Remaps both operand evaluators to their copies in the context.
			updateEvaluatorReferences(context);
		}

		@Override
		public void updateEvaluatorReferences(CopyContext context)
		{
			m_base = context.updateReference(m_base);
			m_exponent = context.updateReference(m_exponent);
		}

		@Override
		public Object clone(CopyContext context)
		{
			return new Evaluator(this, context);
		}

		@Override
		public Motion1<Double> evaluate(JulianDate date, int order)
		{
			// Any order of 1 or more gives count 2, so callers asking for a second derivative
			// receive only the value and first derivative.
			int count = Math.min(order, 1) + 1;
			double[] b = GeometryTransformer.doubles(m_base.evaluate(date, order), count);
			double[] e = GeometryTransformer.doubles(m_exponent.evaluate(date, order), count);
			// The shorter input decides: if either operand gives only its value, so does the
			// result.
			double[] c = new double[Math.min(b.length, e.length)];
			// With base 2 and exponent 3 the value is 8.
			c[0] = Math.pow(b[0], e[0]);
			// With b = 2, b' = 1, e = 3 and e' = 0, the first term gives 3 * 4 * 1 = 12 and the
			// log term is skipped. With b' = 0 and e' = 1, only the log term remains: 8 * ln 2,
			// about 5.545.
			if (c.length > 1)
			{
				// The logarithmic term only when the exponent varies, so that negative bases work
				// with constant exponents.
				c[1] = e[0] * Math.pow(b[0], e[0] - 1.0) * b[1] + (e[1] == 0.0 ? 0.0 : c[0] * e[1] * Math.log(b[0]));
			}
			return GeometryTransformer.toMotion(c);
		}

		/**
		 * The result is available only where both operands are, is time-varying if either is, and
		 * is thread safe only if both are.
		 */
		@Override public boolean isAvailable(JulianDate date) { return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_base, m_exponent); }
		@Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals) { return EvaluatorHelper.getAvailabilityIntervals(intervals, m_base, m_exponent); }
		@Override public boolean getIsTimeVarying() { return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_base, m_exponent); }
		@Override public boolean getIsThreadSafe() { return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_base, m_exponent); }

		private ScalarEvaluator m_base;
		private ScalarEvaluator m_exponent;
	}
}
