/*
 * Models a scalar whose value is read by interpolating archived double data. It holds a
 * DoubleInterpolationStateParameter. Its evaluator asks that parameter's evaluator for an
 * InterpolationEvaluationInformation at each time and calls interpolateArchive on it. Unlike the
 * archived point, there is no frame, and time variation and thread safety are taken from the state
 * evaluator. Setting the parameter fails once the object is frozen, and copies remap it through a
 * CopyContext.
 */
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.IEvaluator;
import agi.foundation.Motion1;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ParameterEvaluator;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;

@Deprecated
@Internal
public final class ArchivedScalar extends Scalar
{
	public ArchivedScalar(@Nonnull final DoubleInterpolationStateParameter stateParameter)
	{
		m_stateParameter = stateParameter;
	}

	private ArchivedScalar(@Nonnull final ArchivedScalar other, @Nonnull final CopyContext context)
	{
		super(other, context);
		// The parameter is remapped through the context, so a deep copy can substitute its own
		// copy.
		m_stateParameter = context.updateReference(other.m_stateParameter);
	}

	@Override
	public Object clone(final CopyContext context)
	{
		return new ArchivedScalar(this, context);
	}

	@Override
	protected final boolean checkForSameDefinition(final Scalar other)
	{
		final ArchivedScalar otherScalar = other instanceof ArchivedScalar ? (ArchivedScalar)other : null;
		// Matches any ArchivedScalar whose state parameter has the same definition, so two
		// distinct parameter objects with equal definitions compare as the same.
		return otherScalar != null && DefinitionalObject.areSameDefinition(m_stateParameter, otherScalar.m_stateParameter);
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		// Mixes the parameter's definition hash into the base hash, consistent with the definition
		// check above.
		return HashCode.combine(1049552029, super.computeCurrentDefinitionHashCode(), DefinitionalObject.getDefinitionHashCode(m_stateParameter));
	}

	public final DoubleInterpolationStateParameter getStateParameter()
	{
		return m_stateParameter;
	}

	public final void setStateParameter(final DoubleInterpolationStateParameter value)
	{
		// Fails on a frozen scalar, so its definition and hash stay fixed.
		throwIfFrozen();
		m_stateParameter = value;
	}

	@Nonnull
	private DoubleInterpolationStateParameter m_stateParameter;

	/**
	 * Returns an Evaluator instance for this Scalar.
	 */
	@Override
	public ScalarEvaluator getEvaluator(final EvaluatorGroup evaluatorGroup)
	{
		// Construction runs through the group via a callback to the private createEvaluator.
		return evaluatorGroup.createEvaluator(new EvaluatorGroup.Callback0<ScalarEvaluator>(this, "createEvaluator", EvaluatorGroup.class){@Override public ScalarEvaluator invoke(EvaluatorGroup evaluatorGroup){return createEvaluator(evaluatorGroup);} });
	}

	@Nonnull
	private ScalarEvaluator createEvaluator(@Nonnull final EvaluatorGroup evaluatorGroup)
	{
		// The state evaluator is taken from the same group that the scalar evaluator belongs to.
		final ParameterEvaluator<InterpolationEvaluationInformation<Double>> stateEvaluator = m_stateParameter.getEvaluator(evaluatorGroup);
		return new Evaluator(evaluatorGroup, stateEvaluator);
	}

	/**
	 * An implementation of an ArchivedScalar for a single evaluator group.
	 *
	 */
	private static final class Evaluator extends ScalarEvaluator
	{
		public Evaluator(@Nonnull final EvaluatorGroup evaluatorGroup, @Nonnull final ParameterEvaluator<InterpolationEvaluationInformation<Double>> stateEvaluator)
		{
			super(evaluatorGroup);
			// A null state evaluator is rejected before anything is stored.
			if (stateEvaluator == null)
			{
				throw new ArgumentNullException("stateEvaluator");
			}
			m_stateEvaluator = stateEvaluator;
		}

		/**
		 * Initializes a new instance by using another instance.
		 * @param other The other instance to initialize this instance with.
		 */
		private Evaluator(@Nonnull final Evaluator other, @Nonnull final CopyContext context)
		{
			super(other, context);
			// The state evaluator is copied as is, then remapped by updateEvaluatorReferences, so
			// the copy points at whatever the context maps it to.
			m_stateEvaluator = other.m_stateEvaluator;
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
			// Disposal runs once: the first call with disposing true closes the state evaluator,
			// and later calls do nothing.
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
			// Both this answer and thread safety come from the state evaluator, unlike the
			// archived point, which always reports time varying and not thread safe.
			return m_stateEvaluator.getIsTimeVarying();
		}

		@Override
		public boolean getIsThreadSafe()
		{
			return m_stateEvaluator.getIsThreadSafe();
		}

		@Override
		public IEvaluator getCachingWrapper()
		{
			return this;
		}

		/**
		 * Returns the value at the specified time.
		 */
		@Nonnull
		@Override
		public Double evaluate(@Nonnull final JulianDate time)
		{
			return evaluate(time, 0).getValue();
		}

		@Nonnull
		@Override
		public Motion1<Double> evaluate(@Nonnull final JulianDate time, final int desiredDerivative)
		{
			final InterpolationEvaluationInformation<Double> ctx = m_stateEvaluator.evaluate(time);
			// The whole motion comes from interpolateArchive on the information the state
			// evaluator returns for this time.
			return ctx.interpolateArchive(time);
		}

		private ParameterEvaluator<InterpolationEvaluationInformation<Double>> m_stateEvaluator;
	}
}
