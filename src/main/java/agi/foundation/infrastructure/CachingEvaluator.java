package agi.foundation.infrastructure;

import agi.foundation.Evaluator;
import agi.foundation.IEvaluator;
import agi.foundation.IEvaluator1;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;

/**
 * Wraps an evaluator and keeps its last result: evaluating again at an identical time returns
 * the kept value without calling the wrapped evaluator.
 *
 * @param <T> The type of the result.
 */
public class CachingEvaluator<T> extends Evaluator<T> implements ICachingEvaluator {
    private IEvaluator1<T> m_evaluator;
    private JulianDate m_lastDate;
    private T m_lastValue;

    /**
     * Initializes a caching wrapper around an evaluator.
     *
     * @param evaluator The evaluator whose results are cached.
     */
    public CachingEvaluator(@Nonnull IEvaluator1<T> evaluator) {
        super(evaluator instanceof Evaluator ? ((Evaluator<?>) evaluator).getGroup() : null);
        m_evaluator = evaluator;
    }

    /**
     * Initializes a copy of an existing instance; the copy starts with an empty cache.
     *
     * @param existingInstance The instance to copy.
     * @param context The copy context.
     */
    protected CachingEvaluator(@Nonnull CachingEvaluator<T> existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
        m_evaluator = existingInstance.m_evaluator;
        updateEvaluatorReferences(context);
    }

    @Override
    public Object clone(CopyContext context) {
        return new CachingEvaluator<T>(this, context);
    }

    @Override
    public void updateEvaluatorReferences(CopyContext context) {
        m_evaluator = context.updateReference(m_evaluator);
    }

    @Override
    public T evaluate(JulianDate date) {
        if (m_lastDate == null || !m_lastDate.isIdentical(date)) {
            m_lastValue = m_evaluator.evaluate(date);
            m_lastDate = date;
        }
        return m_lastValue;
    }

    @Override
    public final void clearCache() {
        m_lastDate = null;
        m_lastValue = null;
    }

    @Override
    public IEvaluator getCachingWrapper() {
        return this;
    }

    @Override
    protected void dispose(boolean disposing) {
        if (disposing) {
            m_evaluator.close();
        }
    }

    @Override
    public boolean isAvailable(JulianDate date) {
        return m_evaluator.isAvailable(date);
    }

    @Override
    public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
        return m_evaluator.getAvailabilityIntervals(consideredIntervals);
    }

    @Override
    public boolean getIsTimeVarying() {
        return m_evaluator.getIsTimeVarying();
    }

    /**
     * The cache is shared state.
     *
     * @return false.
     */
    @Override
    public boolean getIsThreadSafe() {
        return false;
    }
}
