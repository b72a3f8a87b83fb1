/*
 * Adds two scalars. The definition holds two operands, and creating an evaluator checks that both
 * are set and wraps their evaluators, made in the same group. Each evaluation then adds the
 * operands' values and derivatives term by term. Copying, definition equality, hashing and
 * dependency enumeration each cover both operands, so two sums match only when their operands do.
 * Partial derivatives come from a sum object over the two operands, and both must be partially
 * differentiable.
 */
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.advanced.IPartialDifferentiable;
import agi.foundation.numericalmethods.advanced.PartialDerivativesEvaluator;
import agi.foundation.numericalmethods.advanced.PartialDerivativesSum;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The sum of two scalars. Its partial derivatives are the sum of theirs, which requires both to be
 * {@link IPartialDifferentiable}.
 */
public final class ScalarSum extends Scalar implements IPartialDifferentiable
{
	/**
	 * Initializes a new instance.
	 * @param first The first scalar.
	 * @param second The second scalar.
	 */
	public ScalarSum(Scalar first, Scalar second)
	{
		m_first = first;
		m_second = second;
	}

	/**
	 * Used by clone. Each operand goes through the context's reference update rather than being
	 * taken directly, so the context decides what each operand becomes in the copy.
	 */
	private ScalarSum(@Nonnull ScalarSum existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
		m_first = context.updateReference(existingInstance.m_first);
		m_second = context.updateReference(existingInstance.m_second);
	}

	@Override
	public Object clone(CopyContext context)
	{
		return new ScalarSum(this, context);
	}

	@Override
	protected boolean checkForSameDefinition(Scalar other)
	{
		// Operands are matched by position, so a sum with first and second swapped is a different
		// definition even though it adds the same values.
		ScalarSum o = other instanceof ScalarSum ? (ScalarSum)other : null;
		return o != null && areSameDefinition(m_first, o.m_first) && areSameDefinition(m_second, o.m_second);
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		// The fixed seed is combined with the base hash and both operand hashes, in the same order
		// as the equality check, so equal definitions give equal hashes.
		return HashCode.combine(739512351, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_first), getDefinitionHashCode(m_second));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator)
	{
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_first);
		enumerator.enumerate(m_second);
	}

	@Override
	public ScalarEvaluator getEvaluator(EvaluatorGroup group)
	{
		// Creation goes through the group with a callback to the private factory rather than
		// calling it directly, so the group decides when the factory runs.
		return group.createEvaluator(new EvaluatorGroup.Callback0<ScalarEvaluator>(this, "createEvaluator", EvaluatorGroup.class){@Override public ScalarEvaluator invoke(EvaluatorGroup g){return createEvaluator(g);} });
	}

	private ScalarEvaluator createEvaluator(EvaluatorGroup group)
	{
		// Null operands are rejected here, when an evaluator is created, with an exception that
		// names the property; the constructor accepts nulls.
		PropertyInvalidException.validateNonNull(m_first, "First");
		PropertyInvalidException.validateNonNull(m_second, "Second");
		return new Evaluator(group, m_first.getEvaluator(group), m_second.getEvaluator(group));
	}

	@Override
	public int getDimension()
	{
		return 1;
	}

	@Override
	public PartialDerivativesEvaluator getPartialDerivativesEvaluator(List<IPartialDifferentiable> independentVariables, EvaluatorGroup group)
	{
		// Each operand is checked before anything is built, and the first failing check decides
		// the message: First is reported even when both operands fail.
		if (!(m_first instanceof IPartialDifferentiable))
		{
			throw new PropertyInvalidException("First", Localization.getPropertyDoesNotImplementIPartialDifferentiable());
		}
		if (!(m_second instanceof IPartialDifferentiable))
		{
			throw new PropertyInvalidException("Second", Localization.getPropertyDoesNotImplementIPartialDifferentiable());
		}
		// The sum object takes this scalar as its subject and the two operands as the terms whose
		// partials it adds; its evaluator is returned as is.
		PartialDerivativesSum sum = new PartialDerivativesSum();
		sum.setSubject(this);
		sum.getPartialsToSum().add((IPartialDifferentiable)m_first);
		sum.getPartialsToSum().add((IPartialDifferentiable)m_second);
		return sum.getPartialDerivativesEvaluator(independentVariables, group);
	}

	private final Scalar m_first;
	private final Scalar m_second;

	private static final class Evaluator extends ScalarEvaluator
	{
		Evaluator(EvaluatorGroup group, ScalarEvaluator first, ScalarEvaluator second)
		{
			super(group);
			m_first = first;
			m_second = second;
		}

		private Evaluator(Evaluator other, CopyContext context)
		{
			super(other, context);
			m_first = other.m_first;
			m_second = other.m_second;
			// Evaluator fields are copied first and then remapped through the override below, so
			// the copy constructor and later reference updates share one mapping.
			updateEvaluatorReferences(context);
		}

		@Override
		public void updateEvaluatorReferences(CopyContext context)
		{
			m_first = context.updateReference(m_first);
			m_second = context.updateReference(m_second);
		}

		@Override
		public Object clone(CopyContext context)
		{
			return new Evaluator(this, context);
		}

		@Override
		public Motion1<Double> evaluate(JulianDate date, int order)
		{
			// Both operands are evaluated to the requested order, and the result keeps only as
			// many terms as the shorter array. For example, order 1 with a = [2, 0.5] and b = [3,
			// -1] gives [5, -0.5].
			double[] a = GeometryTransformer.doubles(m_first.evaluate(date, order), order + 1);
			double[] b = GeometryTransformer.doubles(m_second.evaluate(date, order), order + 1);
			double[] c = new double[Math.min(a.length, b.length)];
			for (int i = 0; i < c.length; i++)
			{
				c[i] = a[i] + b[i];
			}
			return GeometryTransformer.toMotion(c);
		}

		/**
		 * Available only where both operands are, time-varying if either is, and thread-safe only
		 * if both are.
		 */
		@Override public boolean isAvailable(JulianDate date) { return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_first, m_second); }
		@Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals) { return EvaluatorHelper.getAvailabilityIntervals(intervals, m_first, m_second); }
		@Override public boolean getIsTimeVarying() { return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_first, m_second); }
		@Override public boolean getIsThreadSafe() { return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_first, m_second); }

		private ScalarEvaluator m_first;
		private ScalarEvaluator m_second;
	}
}
