package agi.foundation.celestial.internals;

import agi.foundation.IEvaluator;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.geometry.Axes;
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
public final class CachingCartesianAndPartialDerivativeEvaluator extends CartesianAndPartialDerivativeEvaluator
		implements ICachingEvaluator
{
	/** The evaluator used to generate values when a cache miss occurs. */
	@Nonnull
	private CartesianAndPartialDerivativeEvaluator m_evaluator;

	/** Initializes a new instance of this type. */
	public CachingCartesianAndPartialDerivativeEvaluator(@Nonnull CartesianAndPartialDerivativeEvaluator innerCartesianAndPartialDerivativeEvaluatorUnsynced)
	{
		// The wrapped evaluator is held by reference and closed when this wrapper is disposed, so
		// the wrapper owns it from here on.
		super(innerCartesianAndPartialDerivativeEvaluatorUnsynced.getGroup());
		m_evaluator = innerCartesianAndPartialDerivativeEvaluatorUnsynced;
		m_lastValue = null;
	}

	/**
	 * The copy starts with an empty cache. m_lastValue is null and m_lastDate keeps its field
	 * initializer, so the copy's first evaluate calls the inner evaluator.
	 */
	private CachingCartesianAndPartialDerivativeEvaluator(
			@Nonnull CachingCartesianAndPartialDerivativeEvaluator original,
			@Nonnull CopyContext context)
	{
		super(original, context);
		m_evaluator = original.m_evaluator;
		m_lastValue = null;

		// Update all internal references from the old object being copied to the new one.
		updateEvaluatorReferences(context);
	}

	public void updateEvaluatorReferences(CopyContext context)
	{
		// The context may map the inner evaluator to a copy made in the same copy operation, so
		// the copy caches its own inner evaluator.
		m_evaluator = context.updateReference(m_evaluator);
	}

	public Object clone(CopyContext context)
	{
		return new CachingCartesianAndPartialDerivativeEvaluator(this, context);
	}

	/**
	 * Releases the unmanaged resources used by this instance and optionally releases the managed resources.
	 */
	@Override
	protected void dispose(boolean disposing)
	{
		// The inner evaluator is closed only on an explicit dispose, not during finalization.
		if (disposing)
		{
			m_evaluator.close();
		}
	}

	/**
	 * Calls getAvailabilityIntervals for the wrapped evaluator.
	 */
	public TimeIntervalCollection getAvailabilityIntervals(
			TimeIntervalCollection requested)
	{
		return m_evaluator.getAvailabilityIntervals(requested);
	}

	/**
	 * Calls isAvailable for the wrapped evaluator.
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
		// This is already a caching wrapper, so it returns itself rather than wrapping again.
		return this;
	}

	public CartesianAndPartials evaluate(@Nonnull JulianDate date)
	{
		// A hit returns the same object as the previous call, so callers share it.
		if (date.isIdentical(m_lastDate))
		{
			return m_lastValue;
		}

		// If the inner evaluate throws, neither cached field changes and the earlier entry stays
		// usable.
		m_lastValue = m_evaluator.evaluate(date);

		m_lastDate = date;

		return m_lastValue;
	}

	/**
	 * The inner evaluator is switched first and the cache cleared after, so no value computed
	 * without partials survives.
	 */
	public void useForPartials()
	{
		m_evaluator.useForPartials();
		// Invalidate the cache because we know our inner evaluator has had its behavior changed.
		clearCache();
	}

	public Axes getDefinedIn()
	{
		return m_evaluator.getDefinedIn();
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
	private CartesianAndPartials m_lastValue;
	//endregion
}
