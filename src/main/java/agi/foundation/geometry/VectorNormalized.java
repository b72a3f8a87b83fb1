/*
 * Defines the unit vector along another vector and evaluates it, with up to two derivatives, from
 * the wrapped vector evaluator's value and derivatives. The nested evaluator takes its axes,
 * availability, time variation and thread safety from the wrapped evaluator. So the result is
 * expressed in whatever axes the input uses.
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

/** The unit vector along a vector, with its first and second derivatives, in the same axes. */
public final class VectorNormalized extends Vector
{
	/**
	 * Initializes a new instance.
	 * @param vector The vector to normalize.
	 */
	public VectorNormalized(Vector vector)
	{
		m_vector = vector;
	}

	private VectorNormalized(@Nonnull VectorNormalized existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
		m_vector = context.updateReference(existingInstance.m_vector);
	}

	@Override
	public Object clone(CopyContext context)
	{
		return new VectorNormalized(this, context);
	}

	@Override
	protected boolean checkForSameDefinition(Vector other)
	{
		VectorNormalized o = other instanceof VectorNormalized ? (VectorNormalized)other : null;
		return o != null && areSameDefinition(m_vector, o.m_vector);
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		return HashCode.combine(2068466409, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_vector));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator)
	{
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_vector);
	}

	@Override
	public VectorEvaluator getEvaluator(EvaluatorGroup group)
	{
		return group.createEvaluator(new EvaluatorGroup.Callback0<VectorEvaluator>(this, "createEvaluator", EvaluatorGroup.class){@Override public VectorEvaluator invoke(EvaluatorGroup g){return createEvaluator(g);} });
	}

	private VectorEvaluator createEvaluator(EvaluatorGroup group)
	{
		// A null vector is rejected only when an evaluator is built, not at construction.
		PropertyInvalidException.validateNonNull(m_vector, "Vector");
		return new Evaluator(group, m_vector.getEvaluator(group));
	}

	private final Vector m_vector;

	private static final class Evaluator extends VectorEvaluator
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
			// The wrapped evaluator is assigned and then passed through updateEvaluatorReferences,
			// so the same context maps it as maps the rest of the copy.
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
		public Motion1<Cartesian> evaluate(JulianDate date, int order)
		{
			// v = m u: u' = (v' - m' u) / m, u'' = (v'' - m'' u - 2 m' u') / m.
			Cartesian[] v = GeometryTransformer.cartesians(m_vector.evaluate(date, order), Math.min(order, 2) + 1);
			Cartesian[] u = new Cartesian[v.length];
			// A zero-length vector makes m zero, and the divisions below then give non-finite
			// components.
			double m = v[0].getMagnitude();
			u[0] = v[0].divide(m);
			double m1 = 0.0;
			if (u.length > 1)
			{
				// m1 is the magnitude's rate, v·v'/m, written with u = v/m. For example, v = (3,
				// 4, 0) and v' = (0, 1, 0) give u = (0.6, 0.8, 0), m1 = 0.8 and u' = (−0.096,
				// 0.072, 0). That u' is perpendicular to u, as a unit vector's rate must be.
				m1 = u[0].dot(v[1]);
				u[1] = v[1].subtract(u[0].multiply(m1)).divide(m);
			}
			if (u.length > 2)
			{
				// m2 is the magnitude's second derivative, by the same formula VectorMagnitude
				// uses. It must be computed before u[2], which also needs u[1] from the previous
				// step.
				double m2 = (v[1].getMagnitudeSquared() + v[0].dot(v[2]) - m1 * m1) / m;
				u[2] = v[2].subtract(u[0].multiply(m2)).subtract(u[1].multiply(2.0 * m1)).divide(m);
			}
			return new Motion1<Cartesian>(u);
		}

		@Override
		public TimeIntervalCollection1<Axes> getDefinedInIntervals()
		{
			// The wrapped evaluator's axes are passed on unchanged, since dividing by the
			// magnitude does not change the axes.
			return m_vector.getDefinedInIntervals();
		}

		@Override public boolean isAvailable(JulianDate date) { return m_vector.isAvailable(date); }
		@Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals) { return m_vector.getAvailabilityIntervals(intervals); }
		@Override public boolean getIsTimeVarying() { return m_vector.getIsTimeVarying(); }
		@Override public boolean getIsThreadSafe() { return m_vector.getIsThreadSafe(); }

		private VectorEvaluator m_vector;
	}
}
