package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.IEvaluator;
import agi.foundation.Motion1;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Observes points, vectors and axes in other frames and axes. Every value is first expressed in
 * the root frame ({@link ReferenceFrame#getRoot()}) and then in the target.
 * <p>
 * Kinematics: with q the rotation from axes X to axes Y and w the angular velocity of Y relative
 * to X (expressed in X), a motion (r, v, a) seen in X is seen in Y as r' = R r,
 * v' = R (v - w x r), a' = R (a - 2 w x v + w x (w x r)), R the matrix of q. The angular
 * acceleration of the axes is taken as zero in the second derivative; derivatives above the second
 * are not transformed (the result then holds at most three entries).
 */
public final class GeometryTransformer
{
	private GeometryTransformer()
	{
	}

	/**
	 * Gets an evaluator of a point observed in a frame: position, velocity (and acceleration)
	 * relative to the frame's origin as seen in the frame's rotating axes.
	 * @param point The point.
	 * @param frame The frame in which to observe it.
	 * @param group The group in which to create the evaluators.
	 * @return The evaluator; the point's own evaluator when it is already defined in the frame.
	 */
	@Nonnull
	public static PointEvaluator observePoint(@Nonnull Point point, @Nonnull ReferenceFrame frame, @Nonnull EvaluatorGroup group)
	{
		PointEvaluator evaluator = point.getEvaluator(group);
		ReferenceFrame from = evaluator.getDefinedInIntervals().getData();
		if (from != null && DefinitionalObject.areSameDefinition(from, frame))
		{
			return evaluator;
		}
		return new ObservedPoint(group, evaluator, new FrameChain(from == null ? ReferenceFrame.getRoot() : from, group), new FrameChain(frame, group), frame);
	}

	/**
	 * Gets an evaluator of a vector observed in axes: the vector is rotated (not translated) and
	 * its rate of change is the one seen in the axes.
	 * @param vector The vector.
	 * @param axes The axes in which to observe it.
	 * @param group The group in which to create the evaluators.
	 * @return The evaluator; the vector's own evaluator when it is already defined in the axes.
	 */
	@Nonnull
	public static VectorEvaluator observeVector(@Nonnull Vector vector, @Nonnull Axes axes, @Nonnull EvaluatorGroup group)
	{
		VectorEvaluator evaluator = vector.getEvaluator(group);
		Axes from = definedIn(evaluator);
		if (DefinitionalObject.areSameDefinition(from, axes))
		{
			return evaluator;
		}
		return new ObservedVector(group, evaluator, getAxesTransformation(from, axes, group), axes);
	}

	/**
	 * Gets an evaluator of the transformation between two axes: the same rotation as
	 * {@code new AxesInAxes(toAxes, fromAxes)}.
	 * @param fromAxes The axes to transform from (the evaluator's parent axes).
	 * @param toAxes The axes to transform to.
	 * @param group The group in which to create the evaluators.
	 * @return An evaluator of the rotation from {@code fromAxes} to {@code toAxes}; its angular
	 *         velocity is that of {@code toAxes} relative to {@code fromAxes}, in {@code fromAxes}.
	 */
	@Nonnull
	public static AxesEvaluator getAxesTransformation(@Nonnull Axes fromAxes, @Nonnull Axes toAxes, @Nonnull EvaluatorGroup group)
	{
		return new Transformation(group, new AxesChain(fromAxes, group), new AxesChain(toAxes, group), fromAxes);
	}

	/** Gets the axes of a vector evaluator (the root axes when it reports none). */
	static Axes definedIn(VectorEvaluator evaluator)
	{
		Axes axes = evaluator.getDefinedInIntervals().getData();
		return axes == null ? Axes.getRoot() : axes;
	}

	/** Gets the frame of a point evaluator (the root frame when it reports none). */
	static ReferenceFrame definedIn(PointEvaluator evaluator)
	{
		ReferenceFrame frame = evaluator.getDefinedInIntervals().getData();
		return frame == null ? ReferenceFrame.getRoot() : frame;
	}

	/** Gets at most {@code count} leading entries of a motion. */
	static Cartesian[] cartesians(Motion1<Cartesian> motion, int count)
	{
		Cartesian[] result = new Cartesian[Math.max(1, Math.min(count, motion.getOrder() + 1))];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = motion.get(i);
		}
		return result;
	}

	/** Gets at most {@code count} leading entries of a motion. */
	static double[] doubles(Motion1<Double> motion, int count)
	{
		double[] result = new double[Math.max(1, Math.min(count, motion.getOrder() + 1))];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = motion.get(i);
		}
		return result;
	}

	/** Wraps values in a motion. */
	static Motion1<Double> toMotion(double[] values)
	{
		Double[] boxed = new Double[values.length];
		for (int i = 0; i < values.length; i++)
		{
			boxed[i] = values[i];
		}
		return new Motion1<Double>(boxed);
	}

	/**
	 * Re-expresses a motion seen in axes X in axes Y; q is the rotation from X to Y and w the
	 * angular velocity of Y relative to X, in X.
	 */
	private static Cartesian[] rotate(Cartesian[] motion, UnitQuaternion q, Cartesian w)
	{
		Cartesian[] result = new Cartesian[Math.min(motion.length, 3)];
		result[0] = motion[0].rotate(q);
		if (result.length > 1)
		{
			result[1] = motion[1].subtract(w.cross(motion[0])).rotate(q);
		}
		if (result.length > 2)
		{
			result[2] = motion[2].subtract(w.cross(motion[1]).multiply(2.0)).add(w.cross(w.cross(motion[0]))).rotate(q);
		}
		return result;
	}

	/** Adds (or subtracts) two motions entry by entry, as far as both go. */
	static Cartesian[] combine(Cartesian[] left, Cartesian[] right, boolean subtract)
	{
		Cartesian[] result = new Cartesian[Math.min(left.length, right.length)];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = subtract ? left[i].subtract(right[i]) : left[i].add(right[i]);
		}
		return result;
	}

	/** A rotation from the root axes and the angular velocity relative to the root, in the root. */
	private static final class Orientation
	{
		Orientation(UnitQuaternion rotation, Cartesian angularVelocity)
		{
			m_rotation = rotation;
			m_angularVelocity = angularVelocity;
		}

		final UnitQuaternion m_rotation;
		final Cartesian m_angularVelocity;
	}

	/** The evaluators of axes and of their parents up to (not including) the root axes. */
	private static final class AxesChain
	{
		AxesChain(Axes axes, EvaluatorGroup group)
		{
			ArrayList<AxesEvaluator> chain = new ArrayList<AxesEvaluator>();
			for (Axes current = axes; current != null;)
			{
				AxesEvaluator evaluator = current.getEvaluator(group);
				current = evaluator.getDefinedIn();
				if (current != null)
				{
					chain.add(0, evaluator);
				}
			}
			m_evaluators = chain.toArray(new AxesEvaluator[chain.size()]);
		}

		AxesChain(AxesChain other)
		{
			m_evaluators = other.m_evaluators.clone();
		}

		void updateEvaluatorReferences(CopyContext context)
		{
			for (int i = 0; i < m_evaluators.length; i++)
			{
				m_evaluators[i] = context.updateReference(m_evaluators[i]);
			}
		}

		void addEvaluators(List<IEvaluator> list)
		{
			for (AxesEvaluator evaluator : m_evaluators)
			{
				list.add(evaluator);
			}
		}

		Orientation evaluate(JulianDate date, boolean withAngularVelocity)
		{
			UnitQuaternion rotation = UnitQuaternion.getIdentity();
			Cartesian angularVelocity = Cartesian.getZero();
			for (AxesEvaluator evaluator : m_evaluators)
			{
				if (withAngularVelocity)
				{
					angularVelocity = angularVelocity.add(evaluator.evaluateAngularVelocity(date).rotate(rotation.conjugate()));
				}
				rotation = evaluator.evaluate(date).multiply(rotation);
			}
			return new Orientation(rotation, angularVelocity);
		}

		private final AxesEvaluator[] m_evaluators;
	}

	/** The origin of a frame (down to the root point) and its axes chain. */
	private static final class FrameChain
	{
		FrameChain(ReferenceFrame frame, EvaluatorGroup group)
		{
			m_origin = frame.getOrigin().getEvaluator(group);
			ReferenceFrame originFrame = m_origin.getDefinedInIntervals().getData();
			m_originFrame = originFrame == null ? null : new FrameChain(originFrame, group);
			m_axes = new AxesChain(frame.getAxes(), group);
		}

		FrameChain(FrameChain other)
		{
			m_origin = other.m_origin;
			m_originFrame = other.m_originFrame == null ? null : new FrameChain(other.m_originFrame);
			m_axes = new AxesChain(other.m_axes);
		}

		void updateEvaluatorReferences(CopyContext context)
		{
			m_origin = context.updateReference(m_origin);
			if (m_originFrame != null)
			{
				m_originFrame.updateEvaluatorReferences(context);
			}
			m_axes.updateEvaluatorReferences(context);
		}

		void addEvaluators(List<IEvaluator> list)
		{
			list.add(m_origin);
			if (m_originFrame != null)
			{
				m_originFrame.addEvaluators(list);
			}
			m_axes.addEvaluators(list);
		}

		/** The motion of the origin in the root frame. */
		Cartesian[] originInRoot(JulianDate date, int count)
		{
			Cartesian[] origin = cartesians(m_origin.evaluate(date, count - 1), count);
			return m_originFrame == null ? origin : m_originFrame.toRoot(date, origin);
		}

		/** Expresses a motion seen in this frame in the root frame. */
		Cartesian[] toRoot(JulianDate date, Cartesian[] motion)
		{
			Orientation orientation = m_axes.evaluate(date, motion.length > 1);
			UnitQuaternion q = orientation.m_rotation;
			Cartesian[] inRootAxes = rotate(motion, q.conjugate(), orientation.m_angularVelocity.rotate(q).invert());
			return combine(inRootAxes, originInRoot(date, inRootAxes.length), false);
		}

		/** Expresses a motion seen in the root frame in this frame. */
		Cartesian[] fromRoot(JulianDate date, Cartesian[] motion)
		{
			Cartesian[] relative = combine(motion, originInRoot(date, Math.min(motion.length, 3)), true);
			Orientation orientation = m_axes.evaluate(date, relative.length > 1);
			return rotate(relative, orientation.m_rotation, orientation.m_angularVelocity);
		}

		private PointEvaluator m_origin;
		private final FrameChain m_originFrame;
		private final AxesChain m_axes;
	}

	/** A point observed in another frame. */
	private static final class ObservedPoint extends PointEvaluator
	{
		ObservedPoint(EvaluatorGroup group, PointEvaluator point, FrameChain from, FrameChain to, ReferenceFrame frame)
		{
			super(group);
			m_point = point;
			m_from = from;
			m_to = to;
			m_frame = frame;
			collect();
		}

		private ObservedPoint(ObservedPoint other, CopyContext context)
		{
			super(other, context);
			m_point = other.m_point;
			m_from = new FrameChain(other.m_from);
			m_to = new FrameChain(other.m_to);
			m_frame = context.updateReference(other.m_frame);
			updateEvaluatorReferences(context);
		}

		@Override
		public void updateEvaluatorReferences(CopyContext context)
		{
			m_point = context.updateReference(m_point);
			m_from.updateEvaluatorReferences(context);
			m_to.updateEvaluatorReferences(context);
			collect();
		}

		private void collect()
		{
			m_dependencies.clear();
			m_dependencies.add(m_point);
			m_from.addEvaluators(m_dependencies);
			m_to.addEvaluators(m_dependencies);
		}

		@Override
		public Object clone(CopyContext context)
		{
			return new ObservedPoint(this, context);
		}

		@Override
		public Motion1<Cartesian> evaluate(JulianDate date, int order)
		{
			Cartesian[] motion = cartesians(m_point.evaluate(date, order), Math.min(order, 2) + 1);
			return new Motion1<Cartesian>(m_to.fromRoot(date, m_from.toRoot(date, motion)));
		}

		@Override
		public TimeIntervalCollection1<ReferenceFrame> getDefinedInIntervals()
		{
			return createConstantDefinedIn(m_frame);
		}

		@Override public boolean isAvailable(JulianDate date) { return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_dependencies); }
		@Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) { return EvaluatorHelper.getAvailabilityIntervals(consideredIntervals, m_dependencies); }
		@Override public boolean getIsTimeVarying() { return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_dependencies); }
		@Override public boolean getIsThreadSafe() { return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_dependencies); }

		private PointEvaluator m_point;
		private final FrameChain m_from;
		private final FrameChain m_to;
		private final ReferenceFrame m_frame;
		private final List<IEvaluator> m_dependencies = new ArrayList<IEvaluator>();
	}

	/** A vector observed in other axes. */
	private static final class ObservedVector extends VectorEvaluator
	{
		ObservedVector(EvaluatorGroup group, VectorEvaluator vector, AxesEvaluator transformation, Axes axes)
		{
			super(group);
			m_vector = vector;
			m_transformation = transformation;
			m_axes = axes;
		}

		private ObservedVector(ObservedVector other, CopyContext context)
		{
			super(other, context);
			m_vector = other.m_vector;
			m_transformation = other.m_transformation;
			m_axes = context.updateReference(other.m_axes);
			updateEvaluatorReferences(context);
		}

		@Override
		public void updateEvaluatorReferences(CopyContext context)
		{
			m_vector = context.updateReference(m_vector);
			m_transformation = context.updateReference(m_transformation);
		}

		@Override
		public Object clone(CopyContext context)
		{
			return new ObservedVector(this, context);
		}

		@Override
		public Motion1<Cartesian> evaluate(JulianDate date, int order)
		{
			Cartesian[] motion = cartesians(m_vector.evaluate(date, order), Math.min(order, 2) + 1);
			Cartesian w = motion.length > 1 ? m_transformation.evaluateAngularVelocity(date) : Cartesian.getZero();
			return new Motion1<Cartesian>(rotate(motion, m_transformation.evaluate(date), w));
		}

		@Override
		public TimeIntervalCollection1<Axes> getDefinedInIntervals()
		{
			return createConstantDefinedIn(m_axes);
		}

		@Override public boolean isAvailable(JulianDate date) { return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_vector, m_transformation); }
		@Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) { return EvaluatorHelper.getAvailabilityIntervals(consideredIntervals, m_vector, m_transformation); }
		@Override public boolean getIsTimeVarying() { return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_vector, m_transformation); }
		@Override public boolean getIsThreadSafe() { return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_vector, m_transformation); }

		private VectorEvaluator m_vector;
		private AxesEvaluator m_transformation;
		private final Axes m_axes;
	}

	/** The transformation from one set of axes to another. */
	private static final class Transformation extends AxesEvaluator
	{
		Transformation(EvaluatorGroup group, AxesChain from, AxesChain to, Axes definedIn)
		{
			super(group);
			m_from = from;
			m_to = to;
			m_definedIn = definedIn;
			collect();
		}

		private Transformation(Transformation other, CopyContext context)
		{
			super(other, context);
			m_from = new AxesChain(other.m_from);
			m_to = new AxesChain(other.m_to);
			m_definedIn = context.updateReference(other.m_definedIn);
			updateEvaluatorReferences(context);
		}

		@Override
		public void updateEvaluatorReferences(CopyContext context)
		{
			m_from.updateEvaluatorReferences(context);
			m_to.updateEvaluatorReferences(context);
			collect();
		}

		private void collect()
		{
			m_dependencies.clear();
			m_from.addEvaluators(m_dependencies);
			m_to.addEvaluators(m_dependencies);
		}

		@Override
		public Object clone(CopyContext context)
		{
			return new Transformation(this, context);
		}

		@Override
		public UnitQuaternion evaluate(JulianDate date)
		{
			return m_to.evaluate(date, false).m_rotation.multiply(m_from.evaluate(date, false).m_rotation.conjugate());
		}

		@Override
		public Cartesian evaluateAngularVelocity(JulianDate date)
		{
			Orientation from = m_from.evaluate(date, true);
			return m_to.evaluate(date, true).m_angularVelocity.subtract(from.m_angularVelocity).rotate(from.m_rotation);
		}

		@Override
		public Axes getDefinedIn()
		{
			return m_definedIn;
		}

		@Override public boolean isAvailable(JulianDate date) { return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_dependencies); }
		@Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) { return EvaluatorHelper.getAvailabilityIntervals(consideredIntervals, m_dependencies); }
		@Override public boolean getIsTimeVarying() { return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_dependencies); }
		@Override public boolean getIsThreadSafe() { return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_dependencies); }

		private final AxesChain m_from;
		private final AxesChain m_to;
		private final Axes m_definedIn;
		private final List<IEvaluator> m_dependencies = new ArrayList<IEvaluator>();
	}
}
