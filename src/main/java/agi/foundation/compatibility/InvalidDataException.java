package agi.foundation.compatibility;

/**
 * Thrown when a data stream is in an invalid format.
 */
public class InvalidDataException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Initializes a new instance with a message.
     * @param message The message that describes the error.
     */
    public InvalidDataException(String message) {
        super(message);
    }
}
