/*
 * Defines a scalar equal to a vector's length and evaluates it from the vector evaluator's value
 * and derivatives. createEvaluator wraps the vector's evaluator from the same group. The nested
 * evaluator forwards availability, time variation and thread safety to it and derives the length
 * and up to two of its derivatives.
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

import javax.annotation.Nonnull;

/** The magnitude of a vector, with its first and second derivatives. */
public final class VectorMagnitude extends Scalar
{
	/**
	 * Initializes a new instance.
	 * @param vector The vector.
	 */
	public VectorMagnitude(Vector vector)
	{
		m_vector = vector;
	}

	private VectorMagnitude(@Nonnull VectorMagnitude existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
		m_vector = context.updateReference(existingInstance.m_vector);
	}

	@Override
	public Object clone(CopyContext context)
	{
		return new VectorMagnitude(this, context);
	}

	@Override
	protected boolean checkForSameDefinition(Scalar other)
	{
		VectorMagnitude o = other instanceof VectorMagnitude ? (VectorMagnitude)other : null;
		return o != null && areSameDefinition(m_vector, o.m_vector);
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		return HashCode.combine(-48519663, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_vector));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator)
	{
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_vector);
	}

	@Override
	public ScalarEvaluator getEvaluator(EvaluatorGroup group)
	{
		return group.createEvaluator(new EvaluatorGroup.Callback0<ScalarEvaluator>(this, "createEvaluator", EvaluatorGroup.class){@Override public ScalarEvaluator invoke(EvaluatorGroup g){return createEvaluator(g);} });
	}

	private ScalarEvaluator createEvaluator(EvaluatorGroup group)
	{
		// A null vector is rejected when the evaluator is built rather than at construction.
		PropertyInvalidException.validateNonNull(m_vector, "Vector");
		return new Evaluator(group, m_vector.getEvaluator(group));
	}

	private final Vector m_vector;

	private static final class Evaluator extends ScalarEvaluator
	{
		Evaluator(EvaluatorGroup group, VectorEvaluator vector)
		{
			super(group);
			m_vector = vector;
		}

		private Evaluator(Evaluator other, CopyContext context)
		{
			super(other, context);
			m_vector = other.m_vector;
			// The wrapped vector evaluator is assigned first and then passed through
			// updateEvaluatorReferences, so the same context maps it as maps the rest of the copy.
			updateEvaluatorReferences(context);
		}

		@Override
		public void updateEvaluatorReferences(CopyContext context)
		{
			m_vector = context.updateReference(m_vector);
		}

		@Override
		public Object clone(CopyContext context)
		{
			return new Evaluator(this, context);
		}

		@Override
		public Motion1<Double> evaluate(JulianDate date, int order)
		{
			// At most the second derivative is computed, whatever order is asked for. The array's
			// length decides how many of the terms below are filled.
			Cartesian[] v = GeometryTransformer.cartesians(m_vector.evaluate(date, order), Math.min(order, 2) + 1);
			double[] m = new double[v.length];
			m[0] = v[0].getMagnitude();
			if (m.length > 1)
			{
				// From m² = v·v, differentiating gives m' = v·v'/m. For example, v = (3, 4, 0) and
				// v' = (0, 1, 0) give m = 5 and m' = 0.8. A zero-length vector divides by zero
				// here and yields a non-finite rate.
				m[1] = v[0].dot(v[1]) / m[0];
			}
			if (m.length > 2)
			{
				// Differentiating m m' = v·v' gives m'' = (|v'|² + v·v'' − m'²)/m. With the
				// numbers above and v'' = 0, m'' = (1 − 0.64)/5 = 0.072.
				m[2] = (v[1].getMagnitudeSquared() + v[0].dot(v[2]) - m[1] * m[1]) / m[0];
			}
			return GeometryTransformer.toMotion(m);
		}

		@Override public boolean isAvailable(JulianDate date) { return m_vector.isAvailable(date); }
		@Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals) { return m_vector.getAvailabilityIntervals(intervals); }
		@Override public boolean getIsTimeVarying() { return m_vector.getIsTimeVarying(); }
		@Override public boolean getIsThreadSafe() { return m_vector.getIsThreadSafe(); }

		private VectorEvaluator m_vector;
	}
}
