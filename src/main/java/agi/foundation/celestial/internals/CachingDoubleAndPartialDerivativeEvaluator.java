package agi.foundation.celestial.internals;

import agi.foundation.IEvaluator;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.ICachingEvaluator;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;

/**
 * An evaluator that caches the last known value and returns it if the same JulianDate is requested again.
 * @deprecated This type is for internal use only.
 */
@Deprecated
@Internal
public final class CachingDoubleAndPartialDerivativeEvaluator extends DoubleAndPartialDerivativeEvaluator
		implements ICachingEvaluator
{
	/** The evaluator used to generate values when a cache miss occurs. */
	@Nonnull
	private DoubleAndPartialDerivativeEvaluator m_evaluator;

	/** Initializes a new instance of this type. */
	public CachingDoubleAndPartialDerivativeEvaluator(@Nonnull DoubleAndPartialDerivativeEvaluator evaluator)
	{
		// The wrapper holds the given evaluator by reference, joins its group, and closes it on
		// dispose.
		super(evaluator.getGroup());
		m_evaluator = evaluator;
		m_lastValue = null;
	}

	/**
	 * A copy always starts with an empty cache, whatever the original had cached.
	 */
	private CachingDoubleAndPartialDerivativeEvaluator(
			@Nonnull CachingDoubleAndPartialDerivativeEvaluator original, @Nonnull CopyContext context)
	{
		super(original, context);
		m_evaluator = original.m_evaluator;
		m_lastValue = null;
		// Update all internal references from the old object being copied to the new one.
		updateEvaluatorReferences(context);
	}

	public void updateEvaluatorReferences(CopyContext context)
	{
		// The context may map the inner evaluator to its counterpart in the same copy.
		m_evaluator = context.updateReference(m_evaluator);
	}

	public Object clone(CopyContext context)
	{
		return new CachingDoubleAndPartialDerivativeEvaluator(this, context);
	}

	/**
	 * Releases the unmanaged resources used by this instance and optionally releases the managed resources.
	 */
	@Override
	protected void dispose(boolean disposing)
	{
		// The inner evaluator is closed only on explicit disposal.
		if (disposing)
		{
			m_evaluator.close();
		}
	}

	/**
	 * Calls {@link #getAvailabilityIntervals(TimeIntervalCollection)} for the wrapped evaluator.
	 */
	public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection requested)
	{
		return m_evaluator.getAvailabilityIntervals(requested);
	}

	/**
	 * Calls {@link #isAvailable(JulianDate)} for the wrapped evaluator.
	 */
	public boolean isAvailable(@Nonnull JulianDate date)
	{
		return m_evaluator.isAvailable(date);
	}

	public boolean getIsTimeVarying()
	{
		return m_evaluator.getIsTimeVarying();
	}

	/** Always returns false because this evaluator is not thread-safe. */
	public boolean getIsThreadSafe()
	{
		return false;
	}

	public IEvaluator getCachingWrapper()
	{
		// It already caches, so it returns itself rather than a second wrapper.
		return this;
	}

	public DoubleAndPartials evaluate(@Nonnull JulianDate date)
	{
		// On a hit the previously returned object is returned again.
		if (date.isIdentical(m_lastDate))
		{
			return m_lastValue;
		}

		// If this call throws, the cached date and value are both left unchanged.
		m_lastValue = m_evaluator.evaluate(date);

		m_lastDate = date;

		return m_lastValue;
	}

	public void useForPartials()
	{
		// The cache is cleared only after the inner switch, so a result without partials is never
		// served afterwards.
		m_evaluator.useForPartials();

		// Invalidate the cache because we know our inner evaluator has had its behavior changed.
		clearCache();
	}

	/**
	 * Clears the cached last value.
	 */
	public final void clearCache()
	{
		// Resetting the date forces the next evaluation to miss the cache.
		m_lastDate = new JulianDate();
	}

	//region Members
	/** The time at which the cached value was generated. */
	@Nonnull
	private JulianDate m_lastDate = new JulianDate();

	/** The last cached value, to be returned if the same JulianDate is requested again.*/
	private DoubleAndPartials m_lastValue;
	//endregion
}
