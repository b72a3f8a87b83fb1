package agi.foundation.compatibility;

/**
 * Thrown when a null reference is passed to a method that does not accept it.
 */
public class ArgumentNullException extends ArgumentException {
    private static final long serialVersionUID = 1L;

    /**
     * Initializes a new instance with the name of the parameter that was null.
     * @param paramName The name of the parameter that caused the exception.
     */
    public ArgumentNullException(String paramName) {
        super("Value cannot be null.", paramName);
    }
}
