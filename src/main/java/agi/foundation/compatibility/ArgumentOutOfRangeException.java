package agi.foundation.compatibility;

/**
 * Thrown when an argument is outside the range of values the method accepts.
 */
public class ArgumentOutOfRangeException extends ArgumentException {
    private static final long serialVersionUID = 1L;

    /**
     * Initializes a new instance with the name of the offending parameter and a message.
     * @param paramName The name of the parameter that caused the exception.
     * @param message The message that describes the error.
     */
    public ArgumentOutOfRangeException(String paramName, String message) {
        super(message, paramName);
    }
}
