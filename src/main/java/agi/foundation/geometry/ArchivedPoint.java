/*
 * Models a point whose position is read by interpolating archived Cartesian data. The point holds
 * a CartesianInterpolationStateParameter and the frame the data is defined in. Its evaluator gets
 * an InterpolationEvaluationInformation from the parameter's evaluator at each time and calls
 * interpolateArchive on it. Setters fail once the object is frozen, and copying goes through a
 * CopyContext so the parameter, frame and nested evaluator can be remapped together.
 */
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.IEvaluator;
import agi.foundation.Motion1;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ObjectHelper;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ParameterEvaluator;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

import javax.annotation.Nonnull;

@Deprecated
@Internal
public final class ArchivedPoint extends Point
{
	public ArchivedPoint(@Nonnull final CartesianInterpolationStateParameter stateParameter, final ReferenceFrame definedInFrame)
	{
		m_stateParameter = stateParameter;
		m_frame = definedInFrame;
	}

	/**
	 * Each reference passes through context.updateReference, so a deep copy can substitute its own
	 * parameter and frame.
	 */
	private ArchivedPoint(@Nonnull final ArchivedPoint other, @Nonnull final CopyContext context)
	{
		super(other, context);
		m_stateParameter = context.updateReference(other.m_stateParameter);
		m_frame = context.updateReference(other.m_frame);
	}

	@Override
	public Object clone(final CopyContext context)
	{
		return new ArchivedPoint(this, context);
	}

	@Override
	protected final boolean checkForSameDefinition(final Point other)
	{
		// A match needs another ArchivedPoint whose frame has the same definition and which holds
		// the very same state parameter instance; an equal but separate parameter object does not
		// match.
		final ArchivedPoint otherPoint = other instanceof ArchivedPoint ? (ArchivedPoint)other : null;
		return otherPoint != null && DefinitionalObject.areSameDefinition(m_frame, otherPoint.m_frame) && ObjectHelper.referenceEquals(otherPoint.m_stateParameter, m_stateParameter);
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		// Mixes in the definition hashes of the state parameter and the frame, so changing either
		// through a setter changes the hash.
		return HashCode.combine(-454836716, super.computeCurrentDefinitionHashCode(), DefinitionalObject.getDefinitionHashCode(m_stateParameter), DefinitionalObject.getDefinitionHashCode(m_frame));
	}

	@Override
	public void enumerateDependencies(final DependencyEnumerator enumerator)
	{
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_frame);
	}

	public final ReferenceFrame getReferenceFrame()
	{
		return m_frame;
	}

	public final void setReferenceFrame(final ReferenceFrame value)
	{
		// throwIfFrozen makes this setter fail on a frozen point; setStateParameter uses the same
		// guard.
		throwIfFrozen();
		m_frame = value;
	}

	private ReferenceFrame m_frame;

	public final CartesianInterpolationStateParameter getStateParameter()
	{
		return m_stateParameter;
	}

	public final void setStateParameter(final CartesianInterpolationStateParameter value)
	{
		throwIfFrozen();
		m_stateParameter = value;
	}

	@Nonnull
	private CartesianInterpolationStateParameter m_stateParameter;

	@Override
	public PointEvaluator getEvaluator(final EvaluatorGroup evaluatorGroup)
	{
		// Construction is routed through the group with a callback to the private createEvaluator,
		// so it runs under the group's control.
		return evaluatorGroup.createEvaluator(new EvaluatorGroup.Callback0<PointEvaluator>(this, "createEvaluator", EvaluatorGroup.class){@Override public PointEvaluator invoke(EvaluatorGroup evaluatorGroup){return createEvaluator(evaluatorGroup);} });
	}

	@Nonnull
	private PointEvaluator createEvaluator(@Nonnull final EvaluatorGroup evaluatorGroup)
	{
		// The state evaluator comes from the same group, and the frame is captured now, so a later
		// setReferenceFrame does not reach an evaluator already made.
		final ParameterEvaluator<InterpolationEvaluationInformation<Cartesian>> stateEvaluator = getStateParameter().getEvaluator(evaluatorGroup);
		return new Evaluator(evaluatorGroup, stateEvaluator, getReferenceFrame());
	}

	/**
	 * An implementation of an ArchivedPoint for a single evaluator group.
	 *
	 */
	private static final class Evaluator extends PointEvaluator
	{
		public Evaluator(@Nonnull final EvaluatorGroup evaluatorGroup, @Nonnull final ParameterEvaluator<InterpolationEvaluationInformation<Cartesian>> stateEvaluator, @Nonnull final ReferenceFrame frame)
		{
			super(evaluatorGroup);
			if (stateEvaluator == null)
			{
				throw new ArgumentNullException("stateEvaluator");
			}
			m_stateEvaluator = stateEvaluator;
			m_frame = frame;
		}

		/**
		 * Initializes a new instance by using another instance.
		 * @param other The other instance to initialize this instance with.
		 */
		private Evaluator(@Nonnull final Evaluator other, @Nonnull final CopyContext context)
		{
			super(other, context);
			// The state evaluator is first copied as is and then remapped by
			// updateEvaluatorReferences; the frame is remapped directly.
			m_stateEvaluator = other.m_stateEvaluator;
			m_frame = context.updateReference(other.m_frame);
			updateEvaluatorReferences(context);
		}

		@Override
		public void updateEvaluatorReferences(final CopyContext context)
		{
			m_stateEvaluator
				= context.updateReference(m_stateEvaluator);
		}

		@Override
		public Object clone(final CopyContext context)
		{
			return new Evaluator(this, context);
		}

		@Override
		protected void dispose(final boolean disposing)
		{
			// The flag makes disposal happen once: the first call with disposing true closes the
			// state evaluator, and later calls do nothing.
			if (!m_isDisposed && disposing)
			{
				m_isDisposed = true;
				m_stateEvaluator.close();
			}
		}

		private boolean m_isDisposed;

		@Override
		public TimeIntervalCollection getAvailabilityIntervals(final TimeIntervalCollection searchRange)
		{
			return m_stateEvaluator.getAvailabilityIntervals(searchRange);
		}

		@Override
		public boolean isAvailable(@Nonnull final JulianDate time)
		{
			return m_stateEvaluator.isAvailable(time);
		}

		/**
		 * Gets whether the evaluator returns values that are time varying or not. If not dependent upon time, the function
		 * {@link #evaluate(agi.foundation.time.JulianDate, int) evaluate} may be called with any valid time without regard to what was passed
		 * originally.
		 */
		@Override
		public boolean getIsTimeVarying()
		{
			// Always reports time varying, whatever the state evaluator says; this evaluator is
			// also not thread safe and is its own caching wrapper.
			return true;
		}

		@Override
		public boolean getIsThreadSafe()
		{
			return false;
		}

		@Override
		public IEvaluator getCachingWrapper()
		{
			return this;
		}

		@Override
		public TimeIntervalCollection1<ReferenceFrame> getDefinedInIntervals()
		{
			// The defined-in frame is the single frame captured at construction, constant for all
			// times.
			return createConstantDefinedIn(m_frame);
		}

		/**
		 * Returns the position at the specified time in the specified reference frame.
		 */
		@Nonnull
		@Override
		public Cartesian evaluate(@Nonnull final JulianDate time)
		{
			// The position-only result is the value of the zero-derivative motion.
			return evaluate(time, 0).getValue();
		}

		@Nonnull
		@Override
		public Motion1<Cartesian> evaluate(@Nonnull final JulianDate time, final int desiredDerivative)
		{
			// The state evaluator supplies the interpolation information for this time, and
			// interpolateArchive on it yields the whole motion.
			final InterpolationEvaluationInformation<Cartesian> ctx = m_stateEvaluator.evaluate(time);
			return ctx.interpolateArchive(time);
		}

		private ParameterEvaluator<InterpolationEvaluationInformation<Cartesian>> m_stateEvaluator;

		private ReferenceFrame m_frame;
	}
}
