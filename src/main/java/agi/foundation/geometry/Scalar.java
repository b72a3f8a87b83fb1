/*
 * Defines the base type for time-varying scalars and a product-or-quotient combination of two
 * scalars. Scalar supplies type-checked definition equality, a convenience evaluator in a fresh
 * group and static factories. multiply and divide build the private Product, which validates its
 * operands when the group calls back to create an evaluator. Its Evaluator applies the product or
 * quotient rule up to the second derivative. PartialsEvaluator is built only when both operands
 * are partial-differentiable, and it combines the operands' partial-derivative matrices weighted
 * by their current values.
 */
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.coordinates.Matrix;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.advanced.IPartialDifferentiable;
import agi.foundation.numericalmethods.advanced.PartialDerivativesEvaluator;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import java.util.List;

import javax.annotation.Nonnull;

/** A scalar quantity that varies with time. */
public abstract class Scalar extends DefinitionalObject
{
	/** Initializes a new instance. */
	protected Scalar()
	{
	}

	/**
	 * Initializes a new instance as a copy of another.
	 * @param existingInstance The instance to copy.
	 * @param context The context of the copy.
	 */
	protected Scalar(@Nonnull Scalar existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
	}

	/** Dispatches to {@link #checkForSameDefinition(Scalar)}. */
	@Override
	protected final boolean checkForSameDefinition(DefinitionalObject other)
	{
		// Any other type, including null, gives false before the typed overload is reached, so
		// subclasses only ever see Scalar arguments.
		return other instanceof Scalar && checkForSameDefinition((Scalar)other);
	}

	/**
	 * Checks whether another instance has the same definition as this one.
	 * @param other The other scalar.
	 * @return Whether both define the same scalar.
	 */
	protected abstract boolean checkForSameDefinition(Scalar other);

	/**
	 * Gets an evaluator of this scalar.
	 * @param group The group in which to create the evaluator.
	 * @return The evaluator.
	 */
	public abstract ScalarEvaluator getEvaluator(EvaluatorGroup group);

	/**
	 * Gets an evaluator in a new group.
	 * @return The evaluator.
	 */
	public ScalarEvaluator getEvaluator()
	{
		// Each call makes a new group, so evaluators from separate calls share nothing through a
		// group.
		return getEvaluator(new EvaluatorGroup());
	}

	/**
	 * Creates a constant scalar.
	 * @param value The value.
	 * @return A {@link ScalarFixed}.
	 */
	@Nonnull
	public static Scalar toScalar(double value)
	{
		return new ScalarFixed(value);
	}

	/**
	 * Creates the sum of two scalars.
	 * @param left The first scalar.
	 * @param right The second scalar.
	 * @return A {@link ScalarSum}.
	 */
	@Nonnull
	public static Scalar add(Scalar left, Scalar right)
	{
		return new ScalarSum(left, right);
	}

	/**
	 * Creates the product of two scalars (partial-differentiable when both are).
	 * @param left The first scalar.
	 * @param right The second scalar.
	 * @return The product.
	 */
	@Nonnull
	public static Scalar multiply(Scalar left, Scalar right)
	{
		// The flag false selects multiplication; divide passes true to the same class.
		return new Product(left, right, false);
	}

	/**
	 * Creates the quotient of two scalars (partial-differentiable when both are).
	 * @param left The dividend.
	 * @param right The divisor.
	 * @return The quotient.
	 */
	@Nonnull
	public static Scalar divide(Scalar left, Scalar right)
	{
		return new Product(left, right, true);
	}

	/** The product or the quotient of two scalars. */
	private static final class Product extends Scalar implements IPartialDifferentiable
	{
		Product(Scalar left, Scalar right, boolean divide)
		{
			m_left = left;
			m_right = right;
			m_divide = divide;
		}

		private Product(Product existingInstance, CopyContext context)
		{
			super(existingInstance, context);
			m_left = context.updateReference(existingInstance.m_left);
			m_right = context.updateReference(existingInstance.m_right);
			// The flag is a plain value and is copied as is.
			m_divide = existingInstance.m_divide;
		}

		@Override
		public Object clone(CopyContext context)
		{
			return new Product(this, context);
		}

		@Override
		protected boolean checkForSameDefinition(Scalar other)
		{
			Product o = other instanceof Product ? (Product)other : null;
			// A product never matches a quotient of the same operands, because the flags must
			// agree.
			return o != null && o.m_divide == m_divide && areSameDefinition(m_left, o.m_left) && areSameDefinition(m_right, o.m_right);
		}

		@Override
		protected int computeCurrentDefinitionHashCode()
		{
			// The seed depends on the flag, so a product and a quotient of the same operands hash
			// differently.
			return HashCode.combine(m_divide ? 1811396221 : 1811396222, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_left), getDefinitionHashCode(m_right));
		}

		@Override
		public void enumerateDependencies(DependencyEnumerator enumerator)
		{
			super.enumerateDependencies(enumerator);
			enumerator.enumerate(m_left);
			enumerator.enumerate(m_right);
		}

		@Override
		public ScalarEvaluator getEvaluator(EvaluatorGroup group)
		{
			return group.createEvaluator(new EvaluatorGroup.Callback0<ScalarEvaluator>(this, "createEvaluator", EvaluatorGroup.class){@Override public ScalarEvaluator invoke(EvaluatorGroup g){return createEvaluator(g);} });
		}

		private ScalarEvaluator createEvaluator(EvaluatorGroup group)
		{
			PropertyInvalidException.validateNonNull(m_left, "Left");
			PropertyInvalidException.validateNonNull(m_right, "Right");
			// Both operand evaluators are created in the same group as this one.
			return new Evaluator(group, m_left.getEvaluator(group), m_right.getEvaluator(group), m_divide);
		}

		@Override
		public int getDimension()
		{
			// The result is a single scalar, so the dimension is one.
			return 1;
		}

		@Override
		public PartialDerivativesEvaluator getPartialDerivativesEvaluator(List<IPartialDifferentiable> independentVariables, EvaluatorGroup group)
		{
			return group.createEvaluator(new EvaluatorGroup.Callback1<PartialDerivativesEvaluator, List<IPartialDifferentiable>>(this, "createPartialEvaluator", EvaluatorGroup.class, List.class){@Override public PartialDerivativesEvaluator invoke(EvaluatorGroup g, List<IPartialDifferentiable> independentVariables){return createPartialEvaluator(g, independentVariables);} }, independentVariables);
		}

		private PartialDerivativesEvaluator createPartialEvaluator(EvaluatorGroup group, List<IPartialDifferentiable> independentVariables)
		{
			// The left operand is checked first, so when both lack partials the error names Left.
			if (!(m_left instanceof IPartialDifferentiable))
			{
				throw new PropertyInvalidException("Left", Localization.getPropertyDoesNotImplementIPartialDifferentiable());
			}
			if (!(m_right instanceof IPartialDifferentiable))
			{
				throw new PropertyInvalidException("Right", Localization.getPropertyDoesNotImplementIPartialDifferentiable());
			}
			PartialDerivativesEvaluator left = ((IPartialDifferentiable)m_left).getPartialDerivativesEvaluator(independentVariables, group);
			PartialDerivativesEvaluator right = ((IPartialDifferentiable)m_right).getPartialDerivativesEvaluator(independentVariables, group);
			// Besides the operands' partials, the value evaluators of both operands are needed,
			// because the chain-rule weights depend on their current values.
			return new PartialsEvaluator(group, independentVariables, this, left, right, m_left.getEvaluator(group), m_right.getEvaluator(group), m_divide);
		}

		private final Scalar m_left;
		private final Scalar m_right;
		private final boolean m_divide;

		/** Evaluates a product or quotient with the product and quotient rules. */
		private static final class Evaluator extends ScalarEvaluator
		{
			Evaluator(EvaluatorGroup group, ScalarEvaluator left, ScalarEvaluator right, boolean divide)
			{
				super(group);
				m_left = left;
				m_right = right;
				m_divide = divide;
			}

			private Evaluator(Evaluator other, CopyContext context)
			{
				super(other, context);
				m_left = other.m_left;
				m_right = other.m_right;
				m_divide = other.m_divide;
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
			public Motion1<Double> evaluate(JulianDate date, int order)
			{
				// At most the second derivative is computed: order 5 gives count 3, and order 1
				// gives count 2.
				int count = Math.min(order, 2) + 1;
				double[] a = GeometryTransformer.doubles(m_left.evaluate(date, order), count);
				double[] b = GeometryTransformer.doubles(m_right.evaluate(date, order), count);
				// Takes the shorter input, so an operand that supplies fewer derivatives limits
				// how many the result holds.
				double[] c = new double[Math.min(a.length, b.length)];
				if (m_divide)
				{
					// The quotient rule is solved step by step from a = c b: with a = 6, a' = 2, b
					// = 3 and b' = 1 this gives c = 2 and c' = (2 - 2 * 1) / 3 = 0, and each step
					// reuses the earlier c values.
					c[0] = a[0] / b[0];
					if (c.length > 1)
					{
						c[1] = (a[1] - c[0] * b[1]) / b[0];
					}
					if (c.length > 2)
					{
						// Follows from differentiating a' = c' b + c b' once more: a'' = c'' b + 2
						// c' b' + c b''.
						c[2] = (a[2] - 2.0 * c[1] * b[1] - c[0] * b[2]) / b[0];
					}
				}
				else
				{
					c[0] = a[0] * b[0];
					if (c.length > 1)
					{
						// Product rule: with a = 2, a' = 1, b = 3 and b' = 4 this gives c = 6 and
						// c' = 1 * 3 + 2 * 4 = 11.
						c[1] = a[1] * b[0] + a[0] * b[1];
					}
					if (c.length > 2)
					{
						// Leibniz rule for the second derivative, with the binomial weight 2 on
						// the mixed term.
						c[2] = a[2] * b[0] + 2.0 * a[1] * b[1] + a[0] * b[2];
					}
				}
				return GeometryTransformer.toMotion(c);
			}

			/**
			 * The product is available only where both operands are, varies in time if either
			 * does, and is thread safe only if both are.
			 */
			@Override public boolean isAvailable(JulianDate date) { return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_left, m_right); }
			@Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals) { return EvaluatorHelper.getAvailabilityIntervals(intervals, m_left, m_right); }
			@Override public boolean getIsTimeVarying() { return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_left, m_right); }
			@Override public boolean getIsThreadSafe() { return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_left, m_right); }

			private ScalarEvaluator m_left;
			private ScalarEvaluator m_right;
			private final boolean m_divide;
		}

		/**
		 * Partials of a product (b Pa + a Pb) or of a quotient ((Pa - (a / b) Pb) / b), with Pa, Pb
		 * the partials of the two factors.
		 */
		private static final class PartialsEvaluator extends PartialDerivativesEvaluator
		{
			PartialsEvaluator(EvaluatorGroup group, List<IPartialDifferentiable> independentVariables, IPartialDifferentiable subject, PartialDerivativesEvaluator leftPartials, PartialDerivativesEvaluator rightPartials, ScalarEvaluator left, ScalarEvaluator right, boolean divide)
			{
				// The independent variables given to the base class come from the left partials
				// evaluator.
				super(group, independentVariables, subject, leftPartials.getIndependentVariables());
				m_leftPartials = leftPartials;
				m_rightPartials = rightPartials;
				m_left = left;
				m_right = right;
				m_divide = divide;
			}

			private PartialsEvaluator(PartialsEvaluator other, CopyContext context)
			{
				super(other, context);
				m_leftPartials = other.m_leftPartials;
				m_rightPartials = other.m_rightPartials;
				m_left = other.m_left;
				m_right = other.m_right;
				m_divide = other.m_divide;
				// Copies the four references, then remaps them all to their copies in the context.
				updateEvaluatorReferences(context);
			}

			@Override
			public void updateEvaluatorReferences(CopyContext context)
			{
				m_leftPartials = context.updateReference(m_leftPartials);
				m_rightPartials = context.updateReference(m_rightPartials);
				m_left = context.updateReference(m_left);
				m_right = context.updateReference(m_right);
			}

			@Override
			public Object clone(CopyContext context)
			{
				return new PartialsEvaluator(this, context);
			}

			@Override
			public Matrix evaluatePartialsOfChildren(JulianDate date)
			{
				double a = m_left.evaluate(date);
				double b = m_right.evaluate(date);
				// The weights are the derivatives of the result with respect to each operand: b
				// and a for a product, 1 / b and -a / b^2 for a quotient. With a = 6 and b = 3,
				// the quotient weights are 1/3 and -2/3.
				double leftFactor = m_divide ? 1.0 / b : b;
				double rightFactor = m_divide ? -a / (b * b) : a;
				Matrix result = Matrix.multiply(leftFactor, m_leftPartials.evaluate(date));
				// Adds the weighted right partials into the result matrix in place.
				Matrix.addAssign(result, Matrix.multiply(rightFactor, m_rightPartials.evaluate(date)), result);
				return result;
			}

			/**
			 * Both values and both partials evaluators must be available at the date.
			 */
			@Override public boolean isAvailable(JulianDate date) { return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_left, m_right, m_leftPartials, m_rightPartials); }
			@Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals) { return EvaluatorHelper.getAvailabilityIntervals(intervals, m_left, m_right, m_leftPartials, m_rightPartials); }
			@Override public boolean getIsTimeVarying() { return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_left, m_right, m_leftPartials, m_rightPartials); }
			@Override public boolean getIsThreadSafe() { return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_left, m_right, m_leftPartials, m_rightPartials); }

			private PartialDerivativesEvaluator m_leftPartials;
			private PartialDerivativesEvaluator m_rightPartials;
			private ScalarEvaluator m_left;
			private ScalarEvaluator m_right;
			private final boolean m_divide;
		}
	}
}
