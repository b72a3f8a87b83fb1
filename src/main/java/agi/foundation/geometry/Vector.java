/*
 * Base of time-varying vectors, with two combinations built by static factories. One is a sum
 * whose second vector is observed in the axes of the first; the other is a vector scaled by a
 * scalar, either multiplied or divided. Each combination stores its operands, then checks them and
 * builds their evaluators only when a group asks for an evaluator, and it combines the operands'
 * values and derivatives at each evaluation. Definition equality, hashing, copying and dependency
 * enumeration cover every operand and, for scaling, the divide flag.
 */
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

import javax.annotation.Nonnull;

/** A vector that varies with time, evaluated in a set of axes. */
public abstract class Vector extends DefinitionalObject
{
	/** Initializes a new instance. */
	protected Vector()
	{
	}

	/**
	 * Initializes a new instance as a copy of another.
	 * @param existingInstance The instance to copy.
	 * @param context The context of the copy.
	 */
	protected Vector(@Nonnull Vector existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
	}

	/** Dispatches to {@link #checkForSameDefinition(Vector)}. */
	@Override
	protected final boolean checkForSameDefinition(DefinitionalObject other)
	{
		// Objects that are not vectors never match; vectors are handed to the typed check that
		// each subclass supplies.
		return other instanceof Vector && checkForSameDefinition((Vector)other);
	}

	/**
	 * Checks whether another instance has the same definition as this one.
	 * @param other The other vector.
	 * @return Whether both define the same vector.
	 */
	protected abstract boolean checkForSameDefinition(Vector other);

	/**
	 * Gets an evaluator of this vector.
	 * @param group The group in which to create the evaluator.
	 * @return The evaluator.
	 */
	public abstract VectorEvaluator getEvaluator(EvaluatorGroup group);

	/**
	 * Gets an evaluator in a new group.
	 * @return The evaluator.
	 */
	public VectorEvaluator getEvaluator()
	{
		// Each call makes a new group, so evaluators obtained this way are not shared with those
		// of any other group.
		return getEvaluator(new EvaluatorGroup());
	}

	/**
	 * Creates the sum of two vectors, evaluated in the axes of the first.
	 * @param left The first vector.
	 * @param right The second vector.
	 * @return The sum.
	 */
	@Nonnull
	public static Vector add(Vector left, Vector right)
	{
		// Operand order matters: the result is expressed in the axes of left, and right is
		// converted into those axes.
		return new Sum(left, right);
	}

	/**
	 * Creates a vector multiplied by a scalar.
	 * @param vector The vector.
	 * @param scalar The factor.
	 * @return The product.
	 */
	@Nonnull
	public static Vector multiply(Vector vector, Scalar scalar)
	{
		// Multiply and divide build the same class; only the flag selects division.
		return new Scaled(vector, scalar, false);
	}

	/**
	 * Creates a vector divided by a scalar.
	 * @param vector The vector.
	 * @param scalar The divisor.
	 * @return The quotient.
	 */
	@Nonnull
	public static Vector divide(Vector vector, Scalar scalar)
	{
		return new Scaled(vector, scalar, true);
	}

	/** The sum of two vectors. */
	private static final class Sum extends Vector
	{
		Sum(Vector left, Vector right)
		{
			m_left = left;
			m_right = right;
		}

		private Sum(Sum existingInstance, CopyContext context)
		{
			super(existingInstance, context);
			m_left = context.updateReference(existingInstance.m_left);
			m_right = context.updateReference(existingInstance.m_right);
		}

		@Override
		public Object clone(CopyContext context)
		{
			return new Sum(this, context);
		}

		@Override
		protected boolean checkForSameDefinition(Vector other)
		{
			Sum o = other instanceof Sum ? (Sum)other : null;
			// Operands are matched by position, so left + right and right + left are different
			// definitions, and they are evaluated in different axes.
			return o != null && areSameDefinition(m_left, o.m_left) && areSameDefinition(m_right, o.m_right);
		}

		@Override
		protected int computeCurrentDefinitionHashCode()
		{
			// The seed is combined with the base hash and both operand hashes in the same order as
			// the equality check.
			return HashCode.combine(-1273912217, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_left), getDefinitionHashCode(m_right));
		}

		@Override
		public void enumerateDependencies(DependencyEnumerator enumerator)
		{
			super.enumerateDependencies(enumerator);
			enumerator.enumerate(m_left);
			enumerator.enumerate(m_right);
		}

		@Override
		public VectorEvaluator getEvaluator(EvaluatorGroup group)
		{
			return group.createEvaluator(new EvaluatorGroup.Callback0<VectorEvaluator>(this, "createEvaluator", EvaluatorGroup.class){@Override public VectorEvaluator invoke(EvaluatorGroup g){return createEvaluator(g);} });
		}

		private VectorEvaluator createEvaluator(EvaluatorGroup group)
		{
			// Null operands are rejected only here, when an evaluator is created; the constructor
			// accepts them.
			PropertyInvalidException.validateNonNull(m_left, "Left");
			PropertyInvalidException.validateNonNull(m_right, "Right");
			VectorEvaluator left = m_left.getEvaluator(group);
			// The axes of the left evaluator are read once and fixed for the evaluator's life. The
			// right vector is observed in those axes so that both values share axes before they
			// are added.
			Axes axes = GeometryTransformer.definedIn(left);
			return new Evaluator(group, left, GeometryTransformer.observeVector(m_right, axes, group), axes);
		}

		private final Vector m_left;
		private final Vector m_right;

		private static final class Evaluator extends VectorEvaluator
		{
			Evaluator(EvaluatorGroup group, VectorEvaluator left, VectorEvaluator right, Axes axes)
			{
				super(group);
				m_left = left;
				m_right = right;
				m_axes = axes;
			}

			private Evaluator(Evaluator other, CopyContext context)
			{
				super(other, context);
				m_left = other.m_left;
				m_right = other.m_right;
				// Axes are a definitional object, not an evaluator, so they are remapped here
				// rather than in updateEvaluatorReferences.
				m_axes = context.updateReference(other.m_axes);
				updateEvaluatorReferences(context);
			}

			@Override
			public void updateEvaluatorReferences(CopyContext context)
			{
				m_left = context.updateReference(m_left);
				m_right = context.updateReference(m_right);
			}

			@Override
			public Object clone(CopyContext context)
			{
				return new Evaluator(this, context);
			}

			@Override
			public Motion1<Cartesian> evaluate(JulianDate date, int order)
			{
				// The value and each derivative up to the requested order are taken from both
				// operands and combined into one motion.
				return new Motion1<Cartesian>(GeometryTransformer.combine(GeometryTransformer.cartesians(m_left.evaluate(date, order), order + 1),
					GeometryTransformer.cartesians(m_right.evaluate(date, order), order + 1), false));
			}

			@Override
			public TimeIntervalCollection1<Axes> getDefinedInIntervals()
			{
				// Defined in the single axes fixed when the evaluator was created, for all time.
				return createConstantDefinedIn(m_axes);
			}

			/**
			 * Available only where both operands are, time-varying if either is, and thread-safe
			 * only if both are.
			 */
			@Override public boolean isAvailable(JulianDate date) { return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_left, m_right); }
			@Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals) { return EvaluatorHelper.getAvailabilityIntervals(intervals, m_left, m_right); }
			@Override public boolean getIsTimeVarying() { return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_left, m_right); }
			@Override public boolean getIsThreadSafe() { return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_left, m_right); }

			private VectorEvaluator m_left;
			private VectorEvaluator m_right;
			private final Axes m_axes;
		}
	}

	/** A vector multiplied or divided by a scalar. */
	private static final class Scaled extends Vector
	{
		Scaled(Vector vector, Scalar scalar, boolean divide)
		{
			m_vector = vector;
			m_scalar = scalar;
			m_divide = divide;
		}

		private Scaled(Scaled existingInstance, CopyContext context)
		{
			super(existingInstance, context);
			m_vector = context.updateReference(existingInstance.m_vector);
			m_scalar = context.updateReference(existingInstance.m_scalar);
			m_divide = existingInstance.m_divide;
		}

		@Override
		public Object clone(CopyContext context)
		{
			return new Scaled(this, context);
		}

		@Override
		protected boolean checkForSameDefinition(Vector other)
		{
			Scaled o = other instanceof Scaled ? (Scaled)other : null;
			// The divide flag is compared first, so a product and a quotient of the same operands
			// never match.
			return o != null && o.m_divide == m_divide && areSameDefinition(m_vector, o.m_vector) && areSameDefinition(m_scalar, o.m_scalar);
		}

		@Override
		protected int computeCurrentDefinitionHashCode()
		{
			// Multiply and divide use different seeds, so a product and a quotient of the same
			// operands are hashed from different starting values.
			return HashCode.combine(m_divide ? 560932841 : 560932842, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_vector), getDefinitionHashCode(m_scalar));
		}

		@Override
		public void enumerateDependencies(DependencyEnumerator enumerator)
		{
			super.enumerateDependencies(enumerator);
			enumerator.enumerate(m_vector);
			enumerator.enumerate(m_scalar);
		}

		@Override
		public VectorEvaluator getEvaluator(EvaluatorGroup group)
		{
			return group.createEvaluator(new EvaluatorGroup.Callback0<VectorEvaluator>(this, "createEvaluator", EvaluatorGroup.class){@Override public VectorEvaluator invoke(EvaluatorGroup g){return createEvaluator(g);} });
		}

		private VectorEvaluator createEvaluator(EvaluatorGroup group)
		{
			PropertyInvalidException.validateNonNull(m_vector, "Vector");
			PropertyInvalidException.validateNonNull(m_scalar, "Scalar");
			// The divide flag is passed into the evaluator, which takes the reciprocal at each
			// evaluation.
			return new Evaluator(group, m_vector.getEvaluator(group), m_scalar.getEvaluator(group), m_divide);
		}

		private final Vector m_vector;
		private final Scalar m_scalar;
		private final boolean m_divide;

		private static final class Evaluator extends VectorEvaluator
		{
			Evaluator(EvaluatorGroup group, VectorEvaluator vector, ScalarEvaluator scalar, boolean divide)
			{
				super(group);
				m_vector = vector;
				m_scalar = scalar;
				m_divide = divide;
			}

			private Evaluator(Evaluator other, CopyContext context)
			{
				super(other, context);
				m_vector = other.m_vector;
				m_scalar = other.m_scalar;
				m_divide = other.m_divide;
				updateEvaluatorReferences(context);
			}

			@Override
			public void updateEvaluatorReferences(CopyContext context)
			{
				m_vector = context.updateReference(m_vector);
				m_scalar = context.updateReference(m_scalar);
			}

			@Override
			public Object clone(CopyContext context)
			{
				return new Evaluator(this, context);
			}

			@Override
			public Motion1<Cartesian> evaluate(JulianDate date, int order)
			{
				// At most the value and two derivatives are produced: order 5 gives count 3, and
				// order 0 gives 1.
				int count = Math.min(order, 2) + 1;
				Cartesian[] v = GeometryTransformer.cartesians(m_vector.evaluate(date, order), count);
				double[] k = GeometryTransformer.doubles(m_scalar.evaluate(date, order), count);
				// For division, the scalar's terms are replaced by those of its reciprocal, so the
				// same product formulas below serve both cases. For example, s = 2, s' = 1, s'' =
				// 0 gives k = 0.5, k' = -1 * 0.25 = -0.25 and k'' = (2 * 1 - 0) * 0.125 = 0.25.
				if (m_divide)
				{
					// k = 1/s, k' = -s'/s^2, k'' = (2 s'^2 - s s'')/s^3
					double[] s = k;
					k = new double[s.length];
					// A scalar of zero gives an infinite reciprocal under double arithmetic rather
					// than an exception, and it can turn the later terms infinite or NaN.
					k[0] = 1.0 / s[0];
					// Higher terms are filled only when the scalar returned them, so a short
					// scalar result also shortens the reciprocal.
					if (s.length > 1)
					{
						k[1] = -s[1] * k[0] * k[0];
					}
					if (s.length > 2)
					{
						k[2] = (2.0 * s[1] * s[1] - s[0] * s[2]) * k[0] * k[0] * k[0];
					}
				}
				// Product rule for c = k v: c' = k' v + k v' and c'' = k'' v + 2 k' v' + k v''.
				// The result is as long as the shorter input. For example, v = (1,0,0), v' =
				// (0,1,0), k = 0.5 and k' = -0.25 give c = (0.5,0,0) and c' = (-0.25,0.5,0).
				Cartesian[] c = new Cartesian[Math.min(v.length, k.length)];
				c[0] = v[0].multiply(k[0]);
				if (c.length > 1)
				{
					c[1] = v[0].multiply(k[1]).add(v[1].multiply(k[0]));
				}
				if (c.length > 2)
				{
					c[2] = v[0].multiply(k[2]).add(v[1].multiply(2.0 * k[1])).add(v[2].multiply(k[0]));
				}
				return new Motion1<Cartesian>(c);
			}

			@Override
			public TimeIntervalCollection1<Axes> getDefinedInIntervals()
			{
				// Scaling leaves the axes unchanged, so the vector's own defined-in intervals pass
				// through as they are.
				return m_vector.getDefinedInIntervals();
			}

			/**
			 * Available only where both the vector and the scalar are, time-varying if either is,
			 * and thread-safe only if both are.
			 */
			@Override public boolean isAvailable(JulianDate date) { return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_vector, m_scalar); }
			@Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals) { return EvaluatorHelper.getAvailabilityIntervals(intervals, m_vector, m_scalar); }
			@Override public boolean getIsTimeVarying() { return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_vector, m_scalar); }
			@Override public boolean getIsThreadSafe() { return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_vector, m_scalar); }

			private VectorEvaluator m_vector;
			private ScalarEvaluator m_scalar;
			private final boolean m_divide;
		}
	}
}
