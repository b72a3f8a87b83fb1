package agi.foundation;

/**
 * Receives progress reports from a long calculation and can ask it to stop.
 */
public interface ITrackCalculationProgress {
    /**
     * Gets whether the calculation should stop as soon as possible.
     * @return <code>true</code> if cancellation was requested.
     */
    boolean getCancellationPending();

    /**
     * Reports the progress of the calculation.
     * @param percentComplete The percentage complete, 0 to 100.
     * @param message A description of the current state.
     */
    void reportProgress(int percentComplete, String message);
}
