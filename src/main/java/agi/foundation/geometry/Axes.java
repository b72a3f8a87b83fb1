package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;

/**
 * A set of axes, oriented relative to parent axes. Following the parents leads to the root axes
 * ({@link #getRoot()}), the inertial axes of the Earth (ICRF, taken equal to J2000).
 */
public abstract class Axes extends DefinitionalObject
{
	/** Initializes a new instance. */
	protected Axes()
	{
	}

	/**
	 * Initializes a new instance as a copy of another.
	 * @param existingInstance The instance to copy.
	 * @param context The context of the copy.
	 */
	protected Axes(@Nonnull Axes existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
	}

	/** Dispatches to {@link #checkForSameDefinition(Axes)}. */
	@Override
	protected final boolean checkForSameDefinition(DefinitionalObject other)
	{
		return other instanceof Axes && checkForSameDefinition((Axes)other);
	}

	/**
	 * Checks whether another instance has the same definition as this one.
	 * @param other The other axes.
	 * @return Whether both define the same axes.
	 */
	protected abstract boolean checkForSameDefinition(Axes other);

	/**
	 * Gets an evaluator of the rotation from the parent axes to these axes.
	 * @param group The group in which to create the evaluator.
	 * @return The evaluator.
	 */
	public abstract AxesEvaluator getEvaluator(EvaluatorGroup group);

	/**
	 * Gets an evaluator in a new group.
	 * @return The evaluator.
	 */
	public AxesEvaluator getEvaluator()
	{
		return getEvaluator(new EvaluatorGroup());
	}

	/**
	 * Gets the root axes: the inertial axes of the Earth, which have no parent.
	 * @return The root axes.
	 */
	@Nonnull
	public static Axes getRoot()
	{
		return s_root;
	}

	private static final Axes s_root = new RootAxes();

	/** The root axes: identity rotation, no parent. */
	private static final class RootAxes extends Axes
	{
		@Override
		public Object clone(CopyContext context)
		{
			return this;
		}

		@Override
		protected boolean checkForSameDefinition(Axes other)
		{
			return other instanceof RootAxes;
		}

		@Override
		protected int computeCurrentDefinitionHashCode()
		{
			return 1436915227;
		}

		@Override
		public AxesEvaluator getEvaluator(EvaluatorGroup group)
		{
			return new Evaluator(group);
		}

		private static final class Evaluator extends AxesEvaluator
		{
			Evaluator(EvaluatorGroup group)
			{
				super(group);
			}

			private Evaluator(Evaluator other, CopyContext context)
			{
				super(other, context);
			}

			@Override
			public Object clone(CopyContext context)
			{
				return new Evaluator(this, context);
			}

			@Override
			public UnitQuaternion evaluate(JulianDate date)
			{
				return UnitQuaternion.getIdentity();
			}

			@Override
			public Cartesian evaluateAngularVelocity(JulianDate date)
			{
				return Cartesian.getZero();
			}

			@Override
			public Axes getDefinedIn()
			{
				return null;
			}

			@Override public boolean isAvailable(JulianDate date) { return true; }
			@Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) { return consideredIntervals; }
			@Override public boolean getIsTimeVarying() { return false; }
			@Override public boolean getIsThreadSafe() { return true; }
		}
	}
}
