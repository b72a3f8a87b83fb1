package agi.foundation;

/**
 * The library's message texts.
 */
public final class Localization {
    private Localization() {
    }

    /**
     * Gets the message: The altitude cannot be negative.
     * @return The message.
     */
    public static String getAltitudeMustBeNonNegative() {
        return "The altitude cannot be negative.";
    }

    /**
     * Gets the message: Solar radiation boundary mitigation requires the force's occultation factor to be a ScalarOccultationRegulatedDualCone.
     * @return The message.
     */
    public static String getBoundaryMitigationRequiresRegulatedDualCone() {
        return "Solar radiation boundary mitigation requires the force's occultation factor to be a ScalarOccultationRegulatedDualCone.";
    }

    /**
     * Gets the message: A force evaluator cannot be built with the MIXED role; each force must have a definite role.
     * @return The message.
     */
    public static String getBuildMixedForceError() {
        return "A force evaluator cannot be built with the MIXED role; each force must have a definite role.";
    }

    /**
     * Gets the message: A Cartesian must be represented by an array of three elements.
     * @return The message.
     */
    public static String getCartesianMustBeRepresentedBySizeThreeArray() {
        return "A Cartesian must be represented by an array of three elements.";
    }

    /**
     * Gets the message: The CSSI space weather data are not in the expected format.
     * @return The message.
     */
    public static String getCssiGeoFluxFileBadFormat() {
        return "The CSSI space weather data are not in the expected format.";
    }

    /**
     * Gets the message: The CSSI space weather data have an unsupported version; version 1.1 or later is required.
     * @return The message.
     */
    public static String getCssiGeoFluxFileBadVersion() {
        return "The CSSI space weather data have an unsupported version; version 1.1 or later is required.";
    }

    /**
     * Gets the message: Data already exist at the given time.
     * @return The message.
     */
    public static String getDataAlreadyExistsAtTime() {
        return "Data already exist at the given time.";
    }

    /**
     * Gets the message: No data exist at the given time.
     * @return The message.
     */
    public static String getDataDoesntExistAtTime() {
        return "No data exist at the given time.";
    }

    /**
     * Gets the message: A double must be represented by an array of one element.
     * @return The message.
     */
    public static String getDoubleMustBeRepresentedBySizeOneArray() {
        return "A double must be represented by an array of one element.";
    }

    /**
     * Gets the message: All forces combined into one evaluator must be of the same kind.
     * @return The message.
     */
    public static String getForceNotOfSameKind() {
        return "All forces combined into one evaluator must be of the same kind.";
    }

    /**
     * Gets the message: The solar and geomagnetic flux data contain no entries.
     * @return The message.
     */
    public static String getGeoFluxDataNoContent() {
        return "The solar and geomagnetic flux data contain no entries.";
    }

    /**
     * Gets the message: No solar and geomagnetic flux data exist for the requested date.
     * @return The message.
     */
    public static String getGeoFluxDateNotFound() {
        return "No solar and geomagnetic flux data exist for the requested date.";
    }

    /**
     * Gets the message: Each third body can be added only once.
     * @return The message.
     */
    public static String getGravitationalThirdBodiesCannotBeDuplicates() {
        return "Each third body can be added only once.";
    }

    /**
     * Gets the message: Interpolation of the 3-hourly geomagnetic flux values is not supported.
     * @return The message.
     */
    public static String getHourlyGeoFluxInterpNotSupported() {
        return "Interpolation of the 3-hourly geomagnetic flux values is not supported.";
    }

    /**
     * Gets the message: Kepler's equation is used here only for elliptical orbits, not for parabolic or hyperbolic ones.
     * @return The message.
     */
    public static String getKeplerNotMeantForParabolicOrHyperbolic() {
        return "Kepler's equation is used here only for elliptical orbits, not for parabolic or hyperbolic ones.";
    }

    /**
     * Gets the message: The MSIS switch settings do not have the required number of elements.
     * @return The message.
     */
    public static String getMsisCommonArraySize() {
        return "The MSIS switch settings do not have the required number of elements.";
    }

    /**
     * Gets the message: The MSIS spline nodes must be in strictly increasing order.
     * @return The message.
     */
    public static String getMsisCommonSplineNotInOrder() {
        return "The MSIS spline nodes must be in strictly increasing order.";
    }

    /**
     * Gets the message: Each value must convert to an array whose length equals the dimension.
     * @return The message.
     */
    public static String getMustConvertToArrayOfDimensionLength() {
        return "Each value must convert to an array whose length equals the dimension.";
    }

    /**
     * Gets the message: A Newtonian point must have at least one applied force.
     * @return The message.
     */
    public static String getNewtonianPositionMustHaveForce() {
        return "A Newtonian point must have at least one applied force.";
    }

    /**
     * Gets the message: The occluding bodies cannot include the illuminating body.
     * @return The message.
     */
    public static String getOccludingCannotContainIlluminating() {
        return "The occluding bodies cannot include the illuminating body.";
    }

    /**
     * Gets the message: No valid licence is installed for the orbit propagation library.
     * @return The message.
     */
    public static String getOrbitPropagationLicenseMissing() {
        return "No valid licence is installed for the orbit propagation library.";
    }

    /**
     * Gets the message: It does not implement IPartialDifferentiable.
     * @return The message.
     */
    public static String getPropertyDoesNotImplementIPartialDifferentiable() {
        return "It does not implement IPartialDifferentiable.";
    }

    /**
     * Gets the message: The Sun cannot be the central body when the de Sitter correction is used.
     * @return The message.
     */
    public static String getSunCannotBeCentralBodyWithDeSitter() {
        return "The Sun cannot be the central body when the de Sitter correction is used.";
    }

    /**
     * Gets the message that an applied force has no partial derivatives.
     * @param index The index of the force.
     * @return The message.
     */
    public static String appliedForceMustImplementPartialDerivatives(Object index) {
        return "The applied force at index " + index + " does not implement IPartialDifferentiable, so partial derivatives cannot be computed.";
    }

    /**
     * Gets the message that a gravitational parameter is not positive.
     * @param gravitationalParameter The given gravitational parameter.
     * @return The message.
     */
    public static String gravitationalParameterMustBeAboveZero(double gravitationalParameter) {
        return "The gravitational parameter must be greater than zero, but is " + gravitationalParameter + ".";
    }

    /**
     * Gets the message that a degree exceeds the gravity file's degree.
     * @param degree The requested degree.
     * @param fileDegree The degree of the file.
     * @return The message.
     */
    public static String gravityDegreeGreaterThanFile(int degree, int fileDegree) {
        return "The degree " + degree + " is greater than the degree " + fileDegree + " of the gravity model file.";
    }

    /**
     * Gets the message that a degree is less than the order.
     * @param degree The degree.
     * @param order The order.
     * @return The message.
     */
    public static String gravityDegreeLessThanOrder(int degree, int order) {
        return "The degree " + degree + " is less than the order " + order + ".";
    }

    /**
     * Gets the message that a degree is negative.
     * @param degree The given degree.
     * @return The message.
     */
    public static String gravityDegreeLessThanZero(int degree) {
        return "The degree cannot be negative, but is " + degree + ".";
    }

    /**
     * Gets the message that an order exceeds the gravity file's order.
     * @param order The requested order.
     * @param fileOrder The order of the file.
     * @return The message.
     */
    public static String gravityOrderGreaterThanFile(int order, int fileOrder) {
        return "The order " + order + " is greater than the order " + fileOrder + " of the gravity model file.";
    }

    /**
     * Gets the message that an order is negative.
     * @param order The given order.
     * @return The message.
     */
    public static String gravityOrderLessThanZero(int order) {
        return "The order cannot be negative, but is " + order + ".";
    }

    /**
     * Gets the message that a central body name is not known.
     * @param centralBodyName The name of the central body.
     * @return The message.
     */
    public static String unknownCentralBody(String centralBodyName) {
        return "The central body \"" + centralBodyName + "\" is not known.";
    }

    /**
     * Gets the message that a point's velocity has no partial derivatives.
     * @param pointName The name of the point property.
     * @return The message.
     */
    public static String velocityOfPointIsNotIPartialDifferentiable(String pointName) {
        return "The velocity of the point " + pointName + " does not implement IPartialDifferentiable.";
    }
}
