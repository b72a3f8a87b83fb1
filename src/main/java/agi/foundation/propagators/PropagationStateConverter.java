package agi.foundation.propagators;

import agi.foundation.Motion1;
import agi.foundation.compatibility.ArgumentException;
import agi.foundation.propagators.advanced.PropagationStateElementConverter;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Converts the overall state of a {@link NumericalPropagator} into the values of its elements.
 */
public class PropagationStateConverter {
    PropagationStateConverter(@Nonnull NumericalPropagator propagator, @Nonnull List<PropagationStateElementConverter> converters) {
        m_propagator = propagator;
        m_converters = converters;
    }

    /**
     * Gets the value and derivatives of an element from an overall state. When the element
     * includes its highest derivative in the output, that derivative is evaluated at the state
     * and the propagator's current time.
     *
     * @param <T> The type of the element's values, for example {@code Cartesian}.
     * @param identification The identification of the element.
     * @param state The overall state.
     * @return The value and derivatives of the element.
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    public <T> Motion1<T> convertState(String identification, @Nonnull double[] state) {
        for (PropagationStateElementConverter converter : m_converters) {
            if (converter.getIdentification().equals(identification)) {
                double[] derivatives = converter.getIncludeHighestDerivative() ? m_propagator.evaluateDerivatives(state) : null;
                return (Motion1<T>) converter.convertState(state, derivatives);
            }
        }
        throw new ArgumentException("No integration element has the identification '" + identification + "'.", "identification");
    }

    private final NumericalPropagator m_propagator;
    private final List<PropagationStateElementConverter> m_converters;
}
