package agi.foundation;

import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.ICloneWithContext;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

/**
 * Base of every evaluator: computes a value at a time, belongs to an {@link EvaluatorGroup},
 * and can be copied within a {@link CopyContext}.
 *
 * @param <T> The type of the result.
 */
public abstract class Evaluator<T> implements IEvaluator1<T>, ICloneWithContext {
    private EvaluatorGroup m_group;

    /**
     * Initializes a new instance.
     *
     * @param group The group the evaluator belongs to.
     */
    protected Evaluator(EvaluatorGroup group) {
        m_group = group;
    }

    /**
     * Initializes a copy of an existing instance.
     *
     * @param existingInstance The instance to copy.
     * @param context The copy context; it may map the group.
     */
    protected Evaluator(Evaluator<T> existingInstance, CopyContext context) {
        m_group = context.updateReference(existingInstance.m_group);
    }

    /**
     * Gets the group this evaluator belongs to.
     *
     * @return The group.
     */
    public EvaluatorGroup getGroup() {
        return m_group;
    }

    @Override
    public abstract T evaluate(JulianDate date);

    /**
     * Replaces the evaluators this one references by the ones the copy context maps them to.
     * This base holds no evaluators.
     *
     * @param context The copy context.
     */
    @Override
    public void updateEvaluatorReferences(CopyContext context) {
    }

    /**
     * Gets a version of this evaluator that caches its last result. This base returns itself.
     *
     * @return This evaluator.
     */
    @Override
    public IEvaluator getCachingWrapper() {
        return this;
    }

    @Override
    public abstract Object clone(CopyContext context);

    /**
     * Releases the resources of this evaluator by calling {@code dispose(true)}.
     */
    @Override
    public void close() {
        dispose(true);
    }

    /**
     * Releases resources. This base holds none.
     *
     * @param disposing true when called from {@link #close()}.
     */
    protected void dispose(boolean disposing) {
    }

    @Override
    public abstract boolean isAvailable(JulianDate date);

    @Override
    public abstract TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals);

    @Override
    public abstract boolean getIsTimeVarying();

    @Override
    public abstract boolean getIsThreadSafe();
}
