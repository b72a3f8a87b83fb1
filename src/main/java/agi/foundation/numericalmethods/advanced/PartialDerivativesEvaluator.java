package agi.foundation.numericalmethods.advanced;

import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.DenseMatrix;
import agi.foundation.coordinates.Matrix;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Evaluates the partial derivatives of a dependent variable with respect to a list of
 * independent variables. Subclasses evaluate, in {@link #evaluatePartialsOfChildren}, the
 * partials with respect to the independent variables of their children (the chain rule through
 * the children is theirs to apply); {@link #evaluate} places those columns under the
 * independent variables of this evaluator, matched by definition, with zero columns for
 * variables the children do not know.
 */
public abstract class PartialDerivativesEvaluator extends Evaluator<Matrix> {
    /**
     * Initializes a new instance.
     *
     * @param group The group that contains this evaluator.
     * @param independentVariables The independent variables of the result, in column order.
     * @param dependentVariable The variable whose partials are evaluated.
     * @param childIndependentVariables The independent variables of the columns that
     *        {@link #evaluatePartialsOfChildren} returns.
     */
    protected PartialDerivativesEvaluator(EvaluatorGroup group, @Nonnull List<IPartialDifferentiable> independentVariables,
                                          IPartialDifferentiable dependentVariable, @Nonnull List<IPartialDifferentiable> childIndependentVariables) {
        super(group);
        if (independentVariables == null) {
            throw new ArgumentNullException("independentVariables");
        }
        if (childIndependentVariables == null) {
            throw new ArgumentNullException("childIndependentVariables");
        }
        m_independentVariables = independentVariables;
        m_dependentVariable = dependentVariable;
        m_columnMap = createColumnMap(independentVariables, childIndependentVariables);
    }

    /**
     * Initializes a copy of an existing instance.
     *
     * @param existingInstance The instance to copy.
     * @param context The context of the copy.
     */
    protected PartialDerivativesEvaluator(@Nonnull PartialDerivativesEvaluator existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
        m_independentVariables = existingInstance.m_independentVariables;
        m_dependentVariable = existingInstance.m_dependentVariable;
        m_columnMap = existingInstance.m_columnMap;
    }

    /**
     * Gets the independent variables, in column order.
     */
    public final List<IPartialDifferentiable> getIndependentVariables() {
        return m_independentVariables;
    }

    /**
     * Gets the number of columns of the result: the sum of the dimensions of the independent
     * variables.
     */
    protected final int getColumnCount() {
        return countColumns(m_independentVariables);
    }

    /**
     * Gets the variable whose partials this evaluator evaluates.
     */
    protected final IPartialDifferentiable getDependentVariable() {
        return m_dependentVariable;
    }

    /**
     * Evaluates the partial derivatives of the dependent variable with respect to the
     * independent variables.
     *
     * @param date The date of evaluation.
     * @return The matrix of partials, one row per component of the dependent variable.
     */
    @Override
    public Matrix evaluate(@Nonnull JulianDate date) {
        Matrix children = evaluatePartialsOfChildren(date);
        if (m_columnMap == null) {
            return children;
        }
        int rows = children.getRowCount();
        DenseMatrix result = new DenseMatrix(rows, m_columnMap.length);
        for (int column = 0; column < m_columnMap.length; column++) {
            int source = m_columnMap[column];
            if (source >= 0) {
                for (int row = 0; row < rows; row++) {
                    result.set(row, column, children.get(row, source));
                }
            }
        }
        return result;
    }

    /**
     * Evaluates the partial derivatives of the dependent variable with respect to the independent
     * variables of the children given to the constructor.
     *
     * @param date The date of evaluation.
     * @return The matrix of partials.
     */
    public abstract Matrix evaluatePartialsOfChildren(@Nonnull JulianDate date);

    /**
     * Gives, for every column of the result, the column of the children's partials it is taken
     * from (-1 for zero), or null when the two lists give the same columns.
     */
    private static int[] createColumnMap(List<IPartialDifferentiable> variables, List<IPartialDifferentiable> childVariables) {
        boolean identical = variables.size() == childVariables.size();
        for (int i = 0; identical && i < variables.size(); i++) {
            identical = isSame(variables.get(i), childVariables.get(i));
        }
        if (identical) {
            return null;
        }
        int[] map = new int[countColumns(variables)];
        int column = 0;
        for (IPartialDifferentiable variable : variables) {
            int source = -1;
            int childColumn = 0;
            for (IPartialDifferentiable child : childVariables) {
                if (source < 0 && isSame(variable, child)) {
                    source = childColumn;
                }
                childColumn += child.getDimension();
            }
            for (int i = 0; i < variable.getDimension(); i++) {
                map[column++] = source < 0 ? -1 : source + i;
            }
        }
        return map;
    }

    private static int countColumns(List<IPartialDifferentiable> variables) {
        int columns = 0;
        for (IPartialDifferentiable variable : variables) {
            columns += variable.getDimension();
        }
        return columns;
    }

    private static boolean isSame(IPartialDifferentiable first, IPartialDifferentiable second) {
        return first == second || (first != null && first.isSameDefinition(second));
    }

    private final List<IPartialDifferentiable> m_independentVariables;
    private final IPartialDifferentiable m_dependentVariable;
    private final int[] m_columnMap;
}
