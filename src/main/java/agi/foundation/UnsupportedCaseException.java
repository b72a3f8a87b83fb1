package agi.foundation;

/**
 * Thrown when code reaches a case it does not handle.
 */
public class UnsupportedCaseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Initializes a new instance with a default message.
     */
    public UnsupportedCaseException() {
        super("The case is not supported.");
    }

    /**
     * Initializes a new instance with a message.
     * @param message The message that describes the error.
     */
    public UnsupportedCaseException(String message) {
        super(message);
    }
}
