package agi.foundation.propagators.advanced;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.DefinitionalObject;

import javax.annotation.Nonnull;

/**
 * An element of the state that a numerical propagator integrates: {@link #getDimension()}
 * components and their derivatives up to {@link #getOrder()} - 1 are integrated; an evaluator
 * gives the derivative of order {@link #getOrder()}. In the overall state the element takes
 * {@code getDimension() * getOrder()} consecutive entries: the value components, then the
 * components of the first derivative, and so on.
 */
public abstract class PropagationStateElement extends DefinitionalObject {
    /**
     * Initializes a new instance.
     */
    protected PropagationStateElement() {
    }

    /**
     * Initializes a copy of an existing instance.
     *
     * @param existingInstance The instance to copy.
     * @param context The context of the copy.
     */
    protected PropagationStateElement(@Nonnull PropagationStateElement existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
        m_identification = existingInstance.m_identification;
    }

    /**
     * Gets the identification of this element in the propagator's output.
     */
    public final String getIdentification() {
        return m_identification;
    }

    /**
     * Sets the identification of this element in the propagator's output.
     *
     * @param value The identification.
     */
    public final void setIdentification(String value) {
        throwIfFrozen();
        m_identification = value;
    }

    /**
     * Gets the parameter through which this element's evaluators read the current state.
     */
    public abstract PropagationStateParameter getStateParameter();

    /**
     * Sets the parameter through which this element's evaluators read the current state. The
     * propagator definition sets its own parameter on its elements.
     *
     * @param value The parameter.
     */
    public abstract void setStateParameter(PropagationStateParameter value);

    /**
     * Gets the number of components of this element.
     */
    public abstract int getDimension();

    /**
     * Gets the number of integrated orders (the value and derivatives below the highest one).
     */
    public abstract int getOrder();

    /**
     * Gets the converter between this element's part of the overall state and its output,
     * configuring the element's evaluators in the group with the element's indices.
     *
     * @param group The group of the propagator.
     * @param indices For each integrated order, the indices of the components in the overall
     *        state.
     * @return The converter.
     */
    public abstract PropagationStateElementConverter getConverter(EvaluatorGroup group, Motion1<int[]> indices);

    /**
     * Gets the evaluator of the highest derivative of this element.
     *
     * @param group The group of the propagator.
     * @return The evaluator.
     */
    public abstract PropagationStateElementEvaluator getDerivatives(EvaluatorGroup group);

    @Override
    protected int computeCurrentDefinitionHashCode() {
        return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_identification));
    }

    private String m_identification;
}
