package agi.foundation;

/**
 * The direction in which a signal travels relative to the observer.
 */
public enum SignalDirection {
    /**
     * The signal is received: it left the other end earlier.
     */
    RECEIVE,

    /**
     * The signal is transmitted: it reaches the other end later.
     */
    TRANSMIT
}
