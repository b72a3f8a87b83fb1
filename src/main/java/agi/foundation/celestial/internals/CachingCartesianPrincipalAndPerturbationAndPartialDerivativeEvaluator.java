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
public final class CachingCartesianPrincipalAndPerturbationAndPartialDerivativeEvaluator extends
		CartesianPrincipalAndPerturbationAndPartialDerivativeEvaluator
		implements ICachingEvaluator
{
	/** The evaluator used to generate values when a cache miss occurs. */
	@Nonnull
	private CartesianPrincipalAndPerturbationAndPartialDerivativeEvaluator m_evaluator;

	/** Creates the cached Cartesian and derivative evaluator with the given underlying evaluator. */
	public CachingCartesianPrincipalAndPerturbationAndPartialDerivativeEvaluator(
			@Nonnull CartesianPrincipalAndPerturbationAndPartialDerivativeEvaluator evaluator)
	{
		// The evaluator passed in is kept by reference, shares its group, and is closed by this
		// wrapper's dispose.
		super(evaluator.getGroup());
		m_evaluator = evaluator;
		m_lastValue = null;
	}

	/**
	 * The copy begins with nothing cached, because m_lastDate is freshly initialized and
	 * m_lastValue is null.
	 */
	private CachingCartesianPrincipalAndPerturbationAndPartialDerivativeEvaluator(
			@Nonnull CachingCartesianPrincipalAndPerturbationAndPartialDerivativeEvaluator original,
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
		// The inner reference is remapped through the context so a copied wrapper wraps the copied
		// inner evaluator when one exists.
		m_evaluator = context.updateReference(m_evaluator);
	}

	public Object clone(CopyContext context)
	{
		return new CachingCartesianPrincipalAndPerturbationAndPartialDerivativeEvaluator(this, context);
	}

	/**
	 * Releases the unmanaged resources used by this instance and optionally releases the managed resources.
	 */
	@Override
	protected void dispose(boolean disposing)
	{
		// The wrapped evaluator is closed only when disposing is true.
		if (disposing)
		{
			m_evaluator.close();
		}
	}

	/**
	 * Calls getAvailabilityIntervals for the wrapped evaluator.
	 */
	public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection requested)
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
		// This object already caches, so it returns itself instead of nesting another wrapper.
		return this;
	}

	public CartesiansPrincipalAndPerturbationAndPartials evaluate(@Nonnull JulianDate date)
	{
		// A cache hit hands back the same result object as before.
		if (date.isIdentical(m_lastDate))
		{
			return m_lastValue;
		}

		// The value is assigned before the date. An exception from the inner evaluator leaves both
		// fields as they were.
		m_lastValue = m_evaluator.evaluate(date);

		m_lastDate = date;

		return m_lastValue;
	}

	public void useForPartials()
	{
		// The cache is cleared after the inner evaluator starts producing partials, so the next
		// evaluate recomputes.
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
	private CartesiansPrincipalAndPerturbationAndPartials m_lastValue;
	//endregion
}
