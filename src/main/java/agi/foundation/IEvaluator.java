package agi.foundation;

import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.IIsTimeVarying;
import agi.foundation.infrastructure.IThreadAware;
import agi.foundation.time.IAvailability;

/**
 * An evaluator of any result type: availability, thread-safety, time variation, copying of its
 * references and release.
 */
public interface IEvaluator extends IAvailability, IThreadAware, IIsTimeVarying {
    /**
     * Replaces the evaluators this one references by the ones the copy context maps them to.
     *
     * @param context The copy context.
     */
    void updateEvaluatorReferences(CopyContext context);

    /**
     * Gets a version of this evaluator that caches its last result, or this evaluator itself.
     *
     * @return The caching wrapper.
     */
    IEvaluator getCachingWrapper();

    /**
     * Releases the resources held by this evaluator.
     */
    void close();
}
