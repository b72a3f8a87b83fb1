package agi.foundation.infrastructure;

/**
 * An evaluator that keeps the last value it computed.
 */
public interface ICachingEvaluator {
    /**
     * Forgets the cached value, so that the next evaluation computes it again.
     */
    void clearCache();
}
