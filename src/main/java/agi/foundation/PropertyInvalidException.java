package agi.foundation;

/**
 * Thrown when a property of an object holds a value that is not valid for the requested operation.
 */
public class PropertyInvalidException extends IllegalStateException {
    private static final long serialVersionUID = 1L;

    /**
     * Message: the property must have at least one element.
     */
    public static final String PropertyCannotHaveZeroElements = "It must contain at least one element.";

    /**
     * Message: the property must be set.
     */
    public static final String PropertyMustBeSet = "It must be set.";

    /**
     * Message: the property cannot be negative.
     */
    public static final String PropertyCannotBeNegative = "It cannot be negative.";

    private static final String PropertyMustBeGreaterThanZero = "It must be greater than zero.";

    /**
     * Initializes a new instance naming the property and the problem.
     * @param propertyName The name of the invalid property.
     * @param message The message that describes the problem.
     */
    public PropertyInvalidException(String propertyName, String message) {
        super("The " + propertyName + " property is invalid. " + message);
    }

    /**
     * Throws if a property is null.
     * @param property The property value.
     * @param propertyName The name of the property.
     */
    public static void validateNonNull(Object property, String propertyName) {
        validateNonNull(property, propertyName, PropertyMustBeSet);
    }

    /**
     * Throws with the given message if a property is null.
     * @param property The property value.
     * @param propertyName The name of the property.
     * @param message The message that describes the problem.
     */
    public static void validateNonNull(Object property, String propertyName, String message) {
        if (property == null) {
            throw new PropertyInvalidException(propertyName, message);
        }
    }

    /**
     * Throws if a property is negative.
     * @param property The property value.
     * @param propertyName The name of the property.
     */
    public static void validateNonNegative(double property, String propertyName) {
        if (property < 0.0) {
            throw new PropertyInvalidException(propertyName, PropertyCannotBeNegative);
        }
    }

    /**
     * Throws if a property is not greater than zero (NaN included).
     * @param property The property value.
     * @param propertyName The name of the property.
     */
    public static void validateGreaterThanZero(double property, String propertyName) {
        if (!(property > 0.0)) {
            throw new PropertyInvalidException(propertyName, PropertyMustBeGreaterThanZero);
        }
    }
}
