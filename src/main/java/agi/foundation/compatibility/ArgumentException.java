package agi.foundation.compatibility;

/**
 * Thrown when an argument passed to a method is not valid.
 */
public class ArgumentException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    /**
     * Initializes a new instance with a message and the name of the offending parameter.
     * @param message The message that describes the error.
     * @param paramName The name of the parameter that caused the exception.
     */
    public ArgumentException(String message, String paramName) {
        super(paramName == null ? message : message + " (Parameter '" + paramName + "')");
    }
}
