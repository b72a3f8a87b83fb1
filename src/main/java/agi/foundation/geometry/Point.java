package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

import javax.annotation.Nonnull;

/**
 * A point, whose position (and derivatives) its evaluator gives in a reference frame. The root
 * point ({@link #getRoot()}) is the centre of the Earth, the origin of the root frame.
 */
public abstract class Point extends DefinitionalObject
{
	/** Initializes a new instance. */
	protected Point()
	{
	}

	/**
	 * Initializes a new instance as a copy of another.
	 * @param existingInstance The instance to copy.
	 * @param context The context of the copy.
	 */
	protected Point(@Nonnull Point existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
	}

	/** Dispatches to {@link #checkForSameDefinition(Point)}. */
	@Override
	protected final boolean checkForSameDefinition(DefinitionalObject other)
	{
		return other instanceof Point && checkForSameDefinition((Point)other);
	}

	/**
	 * Checks whether another instance has the same definition as this one.
	 * @param other The other point.
	 * @return Whether both define the same point.
	 */
	protected abstract boolean checkForSameDefinition(Point other);

	/**
	 * Gets an evaluator of this point.
	 * @param group The group in which to create the evaluator.
	 * @return The evaluator.
	 */
	public abstract PointEvaluator getEvaluator(EvaluatorGroup group);

	/**
	 * Gets an evaluator in a new group.
	 * @return The evaluator.
	 */
	public PointEvaluator getEvaluator()
	{
		return getEvaluator(new EvaluatorGroup());
	}

	/**
	 * Creates the vector of the velocity of this point observed in a frame.
	 * @param frame The frame in which the velocity is observed (and expressed).
	 * @return A {@link VectorVelocity} of this point.
	 */
	public Vector createVectorVelocity(ReferenceFrame frame)
	{
		return new VectorVelocity(this, frame);
	}

	/**
	 * Gets the root point: the centre of the Earth. Its evaluator gives zero and reports no frame
	 * (defined in null).
	 * @return The root point.
	 */
	@Nonnull
	public static Point getRoot()
	{
		return s_root;
	}

	private static final Point s_root = new RootPoint();

	/** The origin of the root frame. */
	private static final class RootPoint extends Point
	{
		@Override
		public Object clone(CopyContext context)
		{
			return this;
		}

		@Override
		protected boolean checkForSameDefinition(Point other)
		{
			return other instanceof RootPoint;
		}

		@Override
		protected int computeCurrentDefinitionHashCode()
		{
			return -1992474203;
		}

		@Override
		public PointEvaluator getEvaluator(EvaluatorGroup group)
		{
			return new Evaluator(group);
		}

		private static final class Evaluator extends PointEvaluator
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
			public Motion1<Cartesian> evaluate(JulianDate date, int order)
			{
				Cartesian[] result = new Cartesian[Math.max(order, 0) + 1];
				java.util.Arrays.fill(result, Cartesian.getZero());
				return new Motion1<Cartesian>(result);
			}

			@Override
			public TimeIntervalCollection1<ReferenceFrame> getDefinedInIntervals()
			{
				return createConstantDefinedIn(null);
			}

			@Override public boolean isAvailable(JulianDate date) { return true; }
			@Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) { return consideredIntervals; }
			@Override public boolean getIsTimeVarying() { return false; }
			@Override public boolean getIsThreadSafe() { return true; }
		}
	}
}
