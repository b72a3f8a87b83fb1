package agi.foundation.propagators.advanced;

import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;

import javax.annotation.Nonnull;

/**
 * A propagation element that is the position of a point (with its velocity) in an integration
 * frame.
 */
public abstract class PropagationPointElement extends PropagationStateElement {
    /**
     * Initializes a new instance.
     */
    protected PropagationPointElement() {
    }

    /**
     * Initializes a copy of an existing instance.
     *
     * @param existingInstance The instance to copy.
     * @param context The context of the copy.
     */
    protected PropagationPointElement(@Nonnull PropagationPointElement existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
    }

    @Override
    protected final boolean checkForSameDefinition(DefinitionalObject other) {
        return other instanceof PropagationPointElement
            && areSameDefinition(getIdentification(), ((PropagationPointElement) other).getIdentification())
            && checkForSameDefinition((PropagationPointElement) other);
    }

    /**
     * Determines whether another point element has the same definition as this one.
     *
     * @param other The other element, never null.
     * @return true if the definitions are the same.
     */
    protected abstract boolean checkForSameDefinition(PropagationPointElement other);

    /**
     * Gets the frame in which the point is integrated.
     */
    public abstract ReferenceFrame getIntegrationFrame();
}
