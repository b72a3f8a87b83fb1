package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.SignalDirection;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

import javax.annotation.Nonnull;

/**
 * The apparent displacement from an observer to a target, evaluated in the axes of a frame in
 * which both points are observed.
 * <p>
 * Light time: the target is taken at t - d/c when the signal is received at the observer
 * ({@link SignalDirection#RECEIVE}) and at t + d/c when it is transmitted from it, d the distance,
 * c = 299792458 m/s; d/c is iterated until it changes by no more than the tolerance (seconds).
 * Stellar aberration (first order in v/c, v the observer velocity vector observed in the frame's
 * axes): the direction u becomes u + v/c on reception and u - v/c on transmission. The displacement
 * is then d (u +- v/c), or d times the unit vector of that sum when
 * {@link #setConserveDistanceForAberration(boolean)} is set. The rate of change is that of the
 * light-time-corrected displacement (the aberration is not differentiated).
 */
public final class VectorApparentDisplacement extends Vector
{
	/**
	 * Initializes a new instance for a received signal with a light-time tolerance of 5e-5 s.
	 * @param observer The observing point.
	 * @param target The observed point.
	 * @param frame The frame in which both are observed (it should be inertial).
	 * @param observerVelocity The velocity of the observer used for aberration; null for none.
	 */
	public VectorApparentDisplacement(Point observer, Point target, ReferenceFrame frame, Vector observerVelocity)
	{
		this(observer, target, frame, SignalDirection.RECEIVE, 5e-5, observerVelocity);
	}

	/**
	 * Initializes a new instance.
	 * @param observer The observing point.
	 * @param target The observed point.
	 * @param frame The frame in which both are observed (it should be inertial).
	 * @param direction Whether the signal is received or transmitted by the observer.
	 * @param tolerance The convergence tolerance of the light time, in seconds.
	 * @param observerVelocity The velocity of the observer used for aberration; null for none.
	 */
	public VectorApparentDisplacement(Point observer, Point target, ReferenceFrame frame, SignalDirection direction, double tolerance, Vector observerVelocity)
	{
		m_observer = observer;
		m_target = target;
		m_frame = frame;
		m_direction = direction;
		m_tolerance = tolerance;
		m_observerVelocity = observerVelocity;
	}

	private VectorApparentDisplacement(@Nonnull VectorApparentDisplacement existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
		m_observer = context.updateReference(existingInstance.m_observer);
		m_target = context.updateReference(existingInstance.m_target);
		m_frame = context.updateReference(existingInstance.m_frame);
		m_direction = existingInstance.m_direction;
		m_tolerance = existingInstance.m_tolerance;
		m_observerVelocity = context.updateReference(existingInstance.m_observerVelocity);
		m_conserveDistance = existingInstance.m_conserveDistance;
	}

	@Override
	public Object clone(CopyContext context)
	{
		return new VectorApparentDisplacement(this, context);
	}

	@Override
	protected boolean checkForSameDefinition(Vector other)
	{
		VectorApparentDisplacement o = other instanceof VectorApparentDisplacement ? (VectorApparentDisplacement)other : null;
		return o != null && areSameDefinition(m_observer, o.m_observer) && areSameDefinition(m_target, o.m_target) && areSameDefinition(m_frame, o.m_frame)
			&& m_direction == o.m_direction && areSameDefinition(m_tolerance, o.m_tolerance) && areSameDefinition(m_observerVelocity, o.m_observerVelocity)
			&& m_conserveDistance == o.m_conserveDistance;
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		return HashCode.combine(-2023417351, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_observer), getDefinitionHashCode(m_target), getDefinitionHashCode(m_frame),
			getDefinitionHashCode(m_direction), getDefinitionHashCode(m_tolerance), getDefinitionHashCode(m_observerVelocity), getDefinitionHashCode(m_conserveDistance));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator)
	{
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_observer);
		enumerator.enumerate(m_target);
		enumerator.enumerate(m_frame);
		enumerator.enumerate(m_observerVelocity);
	}

	/**
	 * Sets whether the aberration keeps the distance, only turning the direction.
	 * @param value Whether to keep the magnitude of the displacement.
	 */
	public void setConserveDistanceForAberration(boolean value)
	{
		throwIfFrozen();
		m_conserveDistance = value;
	}

	@Override
	public VectorEvaluator getEvaluator(EvaluatorGroup group)
	{
		return group.createEvaluator(new EvaluatorGroup.Callback0<VectorEvaluator>(this, "createEvaluator", EvaluatorGroup.class){@Override public VectorEvaluator invoke(EvaluatorGroup g){return createEvaluator(g);} });
	}

	private VectorEvaluator createEvaluator(EvaluatorGroup group)
	{
		PropertyInvalidException.validateNonNull(m_observer, "Observer");
		PropertyInvalidException.validateNonNull(m_target, "Target");
		PropertyInvalidException.validateNonNull(m_frame, "ReferenceFrame");
		VectorEvaluator velocity = m_observerVelocity == null ? null : GeometryTransformer.observeVector(m_observerVelocity, m_frame.getAxes(), group);
		double sign = m_direction == SignalDirection.RECEIVE ? -1.0 : 1.0;
		return new Evaluator(group, GeometryTransformer.observePoint(m_observer, m_frame, group), GeometryTransformer.observePoint(m_target, m_frame, group), velocity,
			m_frame.getAxes(), sign, m_tolerance, m_conserveDistance);
	}

	private final Point m_observer;
	private final Point m_target;
	private final ReferenceFrame m_frame;
	private final SignalDirection m_direction;
	private final double m_tolerance;
	private final Vector m_observerVelocity;
	private boolean m_conserveDistance;

	private static final double SPEED_OF_LIGHT = 299792458.0;

	private static final class Evaluator extends VectorEvaluator
	{
		Evaluator(EvaluatorGroup group, PointEvaluator observer, PointEvaluator target, VectorEvaluator velocity, Axes axes, double sign, double tolerance, boolean conserveDistance)
		{
			super(group);
			m_observer = observer;
			m_target = target;
			m_velocity = velocity;
			m_axes = axes;
			m_sign = sign;
			m_tolerance = tolerance;
			m_conserveDistance = conserveDistance;
		}

		private Evaluator(Evaluator other, CopyContext context)
		{
			super(other, context);
			m_observer = other.m_observer;
			m_target = other.m_target;
			m_velocity = other.m_velocity;
			m_axes = context.updateReference(other.m_axes);
			m_sign = other.m_sign;
			m_tolerance = other.m_tolerance;
			m_conserveDistance = other.m_conserveDistance;
			updateEvaluatorReferences(context);
		}

		@Override
		public void updateEvaluatorReferences(CopyContext context)
		{
			m_observer = context.updateReference(m_observer);
			m_target = context.updateReference(m_target);
			m_velocity = context.updateReference(m_velocity);
		}

		@Override
		public Object clone(CopyContext context)
		{
			return new Evaluator(this, context);
		}

		@Override
		public Motion1<Cartesian> evaluate(JulianDate date, int order)
		{
			int count = Math.min(order, 1) + 1;
			Cartesian[] observer = GeometryTransformer.cartesians(m_observer.evaluate(date, count - 1), count);
			Cartesian[] target = GeometryTransformer.cartesians(m_target.evaluate(date, count - 1), count);
			double lightTime = target[0].subtract(observer[0]).getMagnitude() / SPEED_OF_LIGHT;
			for (int i = 0; i < 50; i++)
			{
				target = GeometryTransformer.cartesians(m_target.evaluate(date.addSeconds(m_sign * lightTime), count - 1), count);
				double next = target[0].subtract(observer[0]).getMagnitude() / SPEED_OF_LIGHT;
				boolean converged = Math.abs(next - lightTime) <= m_tolerance;
				lightTime = next;
				if (converged)
				{
					break;
				}
			}
			Cartesian displacement = target[0].subtract(observer[0]);
			double distance = displacement.getMagnitude();
			Cartesian[] result = new Cartesian[Math.min(observer.length, target.length)];
			result[0] = displacement;
			if (result.length > 1)
			{
				// Rate of D(t) = r_t(t + s tau) - r_o(t) with c tau = |D|:
				// tau' = u.(v_t - v_o) / (c - s u.v_t), D' = v_t (1 + s tau') - v_o.
				Cartesian u = displacement.divide(distance);
				double rate = u.dot(target[1].subtract(observer[1])) / (SPEED_OF_LIGHT - m_sign * u.dot(target[1]));
				result[1] = target[1].multiply(1.0 + m_sign * rate).subtract(observer[1]);
			}
			if (m_velocity != null)
			{
				// Aberration: the direction shifts towards the observer velocity on reception.
				Cartesian shifted = displacement.divide(distance).subtract(m_velocity.evaluate(date).multiply(m_sign / SPEED_OF_LIGHT));
				result[0] = m_conserveDistance ? shifted.multiply(distance / shifted.getMagnitude()) : shifted.multiply(distance);
			}
			return new Motion1<Cartesian>(result);
		}

		@Override
		public TimeIntervalCollection1<Axes> getDefinedInIntervals()
		{
			return createConstantDefinedIn(m_axes);
		}

		@Override public boolean isAvailable(JulianDate date) { return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_observer, m_target, m_velocity); }
		@Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals) { return EvaluatorHelper.getAvailabilityIntervals(intervals, m_observer, m_target, m_velocity); }
		@Override public boolean getIsTimeVarying() { return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_observer, m_target, m_velocity); }
		@Override public boolean getIsThreadSafe() { return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_observer, m_target, m_velocity); }

		private PointEvaluator m_observer;
		private PointEvaluator m_target;
		private VectorEvaluator m_velocity;
		private final Axes m_axes;
		/** -1 when the signal is received (target at t - tau), +1 when transmitted. */
		private final double m_sign;
		private final double m_tolerance;
		private final boolean m_conserveDistance;
	}
}
