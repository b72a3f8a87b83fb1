/*
 * Computes the absolute value of another scalar together with its derivatives. The definition
 * holds one argument, which is validated and turned into an evaluator in the same group when the
 * group calls back. The evaluator requests the argument's value and derivatives and flips the sign
 * of all of them together when the value is negative. Availability, time variation and thread
 * safety all pass straight through from the argument's evaluator.
 */
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;

/** The absolute value of a scalar; its derivatives carry the sign of the argument. */
public final class ScalarAbsoluteValue extends Scalar
{
	/**
	 * Initializes a new instance.
	 * @param argument The scalar.
	 */
	public ScalarAbsoluteValue(Scalar argument)
	{
		m_argument = argument;
	}

	private ScalarAbsoluteValue(@Nonnull ScalarAbsoluteValue existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
		m_argument = context.updateReference(existingInstance.m_argument);
	}

	@Override
	public Object clone(CopyContext context)
	{
		return new ScalarAbsoluteValue(this, context);
	}

	@Override
	protected boolean checkForSameDefinition(Scalar other)
	{
		ScalarAbsoluteValue o = other instanceof ScalarAbsoluteValue ? (ScalarAbsoluteValue)other : null;
		// Matches only another absolute value whose argument has the same definition.
		return o != null && areSameDefinition(m_argument, o.m_argument);
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		return HashCode.combine(1262304097, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_argument));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator)
	{
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_argument);
	}

	@Override
	public ScalarEvaluator getEvaluator(EvaluatorGroup group)
	{
		return group.createEvaluator(new EvaluatorGroup.Callback0<ScalarEvaluator>(this, "createEvaluator", EvaluatorGroup.class){@Override public ScalarEvaluator invoke(EvaluatorGroup g){return createEvaluator(g);} });
	}

	private ScalarEvaluator createEvaluator(EvaluatorGroup group)
	{
		// A null argument fails here, when the evaluator is created, not at construction.
		PropertyInvalidException.validateNonNull(m_argument, "Argument");
		return new Evaluator(group, m_argument.getEvaluator(group));
	}

	private final Scalar m_argument;

	private static final class Evaluator extends ScalarEvaluator
	{
		Evaluator(EvaluatorGroup group, ScalarEvaluator argument)
		{
			super(group);
			m_argument = argument;
		}

		private Evaluator(Evaluator other, CopyContext context)
		{
			super(other, context);
			m_argument = other.m_argument;
			// Remaps the argument evaluator to its copy in the context.
			updateEvaluatorReferences(context);
		}

		@Override
		public void updateEvaluatorReferences(CopyContext context)
		{
			m_argument = context.updateReference(m_argument);
		}

		@Override
		public Object clone(CopyContext context)
		{
			return new Evaluator(this, context);
		}

		@Override
		public Motion1<Double> evaluate(JulianDate date, int order)
		{
			// Up to order + 1 entries are taken, value first; the argument may supply fewer.
			double[] values = GeometryTransformer.doubles(m_argument.evaluate(date, order), order + 1);
			// Zero counts as positive, so at a zero value the derivatives keep the argument's own
			// signs.
			double sign = values[0] < 0.0 ? -1.0 : 1.0;
			for (int i = 0; i < values.length; i++)
			{
				// Every entry is scaled by the same sign: a value of -3 with first derivative 2
				// becomes 3 and -2.
				values[i] *= sign;
			}
			return GeometryTransformer.toMotion(values);
		}

		@Override public boolean isAvailable(JulianDate date) { return m_argument.isAvailable(date); }
		@Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals) { return m_argument.getAvailabilityIntervals(intervals); }
		@Override public boolean getIsTimeVarying() { return m_argument.getIsTimeVarying(); }
		@Override public boolean getIsThreadSafe() { return m_argument.getIsThreadSafe(); }

		private ScalarEvaluator m_argument;
	}
}
