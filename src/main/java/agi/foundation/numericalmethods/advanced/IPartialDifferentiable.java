package agi.foundation.numericalmethods.advanced;

import agi.foundation.EvaluatorGroup;

import java.util.List;

/**
 * An object whose partial derivatives with respect to other objects (the independent variables)
 * can be evaluated. The partials form a matrix with {@link #getDimension()} rows and, for each
 * independent variable in turn, as many columns as that variable's dimension.
 */
public interface IPartialDifferentiable {
    /**
     * Gets an evaluator of the partial derivatives of this object with respect to the given
     * independent variables.
     *
     * @param independentVariables The independent variables, in the order of the columns.
     * @param group The group in which to create the evaluator.
     * @return The evaluator.
     */
    PartialDerivativesEvaluator getPartialDerivativesEvaluator(List<IPartialDifferentiable> independentVariables, EvaluatorGroup group);

    /**
     * Gets the number of components of this object (the rows of its partials, or the columns it
     * takes as an independent variable).
     */
    int getDimension();

    /**
     * Determines whether this object has the same definition as another one.
     *
     * @param other The other object.
     * @return true if both have the same definition; otherwise false.
     */
    boolean isSameDefinition(Object other);

    /**
     * Gets a hash code of the definition of this object.
     */
    int getDefinitionHashCode();
}
