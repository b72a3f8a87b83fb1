package agi.foundation.propagators.advanced;

import agi.foundation.Motion1;
import agi.foundation.coordinates.Cartesian;

import javax.annotation.Nonnull;

/**
 * Converts the state of a three-dimensional element (a position or a vector, with derivatives)
 * to a {@link Motion1} of {@link Cartesian}.
 */
public class CartesianStateElementConverter extends PropagationStateElementConverter {
    /**
     * Initializes a new instance.
     *
     * @param identification The identification of the element.
     * @param indices For each integrated order, the indices of the x, y and z components in the
     *        overall state.
     * @param initialState The initial value and derivatives of the element; missing orders are
     *        zero.
     */
    public CartesianStateElementConverter(String identification, @Nonnull Motion1<int[]> indices, @Nonnull Motion1<Cartesian> initialState) {
        super(identification, indices);
        m_initialState = initialState;
    }

    @Override
    public void setInitialState(@Nonnull double[] overallState) {
        for (int order = 0; order <= getIndices().getOrder(); order++) {
            Cartesian value = order <= m_initialState.getOrder() ? m_initialState.get(order) : Cartesian.getZero();
            int[] indices = getIndices().get(order);
            overallState[indices[0]] = value.getX();
            overallState[indices[1]] = value.getY();
            overallState[indices[2]] = value.getZ();
        }
    }

    @Nonnull
    @Override
    public Motion1<Cartesian> convertState(@Nonnull double[] overallState, double[] overallDerivatives) {
        int orders = getIndices().getOrder() + 1;
        Cartesian[] result = new Cartesian[getIncludeHighestDerivative() ? orders + 1 : orders];
        for (int order = 0; order < orders; order++) {
            result[order] = read(overallState, getIndices().get(order));
        }
        if (getIncludeHighestDerivative()) {
            result[orders] = read(overallDerivatives, getIndices().get(orders - 1));
        }
        return new Motion1<Cartesian>(result);
    }

    private static Cartesian read(double[] values, int[] indices) {
        return new Cartesian(values[indices[0]], values[indices[1]], values[indices[2]]);
    }

    private final Motion1<Cartesian> m_initialState;
}
