package agi.foundation.celestial.internals;

import agi.foundation.IEvaluator;
import agi.foundation.celestial.ForceEvaluator;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.geometry.Axes;
import agi.foundation.infrastructure.CachingEvaluator;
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
public final class CachingForceEvaluator extends ForceEvaluator implements ICachingEvaluator
{
	/** The evaluator whose values we are caching. */
	private ForceEvaluator m_forceEvaluator;

	/** The evaluator used internally. */
	private CachingEvaluator<Cartesian> m_evaluator;

	/**
	 * Role and kind are taken from the wrapped force evaluator. Caching is delegated to a
	 * CachingEvaluator over that same evaluator.
	 */
	public CachingForceEvaluator(@Nonnull ForceEvaluator forceEvaluator)
	{
		super(forceEvaluator.getGroup(), forceEvaluator.getRole(), forceEvaluator.getKind());
		m_forceEvaluator = forceEvaluator;

		// m_forceEvaluator is still kept, because getDefinedIn reads it directly.
		m_evaluator = new CachingEvaluator<Cartesian>(forceEvaluator);
	}

	private CachingForceEvaluator(
			@Nonnull CachingForceEvaluator original,
			@Nonnull CopyContext context)
	{
		// Both references are first shared with the original, then remapped through the context so
		// they stay consistent with each other.
		super(original, context);
		m_forceEvaluator = original.m_forceEvaluator;
		m_evaluator = original.m_evaluator;

		// Update all internal references from the old object being copied to the new one.
		updateEvaluatorReferences(context);
	}

	public void updateEvaluatorReferences(CopyContext context)
	{
		 m_forceEvaluator = context.updateReference(m_forceEvaluator);
		 m_evaluator = context.updateReference(m_evaluator);
	}

	public Object clone(CopyContext context)
	{
		return new CachingForceEvaluator(this, context);
	}

	/**
	 * Releases the unmanaged resources used by this instance and optionally releases the managed resources.
	 */
	@Override
	protected void dispose(boolean disposing)
	{
		// Only m_evaluator is closed here. m_forceEvaluator is not closed directly.
		if (disposing && m_evaluator != null)
		{
			m_evaluator.close();
		}
	}

	/**
	 * Calls getAvailabilityIntervals for the wrapped evaluator.
	 */
	public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection requested)
	{
		// Availability and time variation come from the CachingEvaluator, not straight from
		// m_forceEvaluator.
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
		// It already caches, so it returns itself.
		return this;
	}

	public Axes getDefinedIn()
	{
		return m_forceEvaluator.getDefinedIn();
	}

	@Nonnull
	public Cartesian evaluate(@Nonnull JulianDate date)
	{
		return m_evaluator.evaluate(date);
	}

	/**
	 * Clears the cached last value.
	 */
	public final void clearCache()
	{
		// Delegates to the inner CachingEvaluator, which holds the cached state.
		m_evaluator.clearCache();
	}
}
