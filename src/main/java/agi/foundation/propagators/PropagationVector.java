/*
 * Integrates a three-component vector, in chosen axes, as one element of a numerical propagation.
 * The initial-state array fixes how many levels (value, first derivative and so on) are
 * integrated, and the vector derivative supplies the rate of the last level. When a propagator is
 * created, getConverter hands this element's slots in the overall state both to a Cartesian
 * converter and to the group's integration-value evaluator; getDerivatives then observes the
 * vector derivative in the propagation axes and adds it into the derivative array. The integration
 * value reads the state parameter's current state, so it works only while the propagator is
 * evaluating.
 */
package agi.foundation.propagators;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentException;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.Vector;
import agi.foundation.geometry.VectorEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ParameterEvaluator;
import agi.foundation.numericalmethods.DerivativeMode;
import agi.foundation.propagators.advanced.CartesianStateElementConverter;
import agi.foundation.propagators.advanced.PropagationEvaluationInformation;
import agi.foundation.propagators.advanced.PropagationStateElement;
import agi.foundation.propagators.advanced.PropagationStateElementConverter;
import agi.foundation.propagators.advanced.PropagationStateElementEvaluator;
import agi.foundation.propagators.advanced.PropagationStateParameter;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * A propagation element that integrates a vector in the propagation axes: the initial state gives
 * the vector and its integrated derivatives, and {@link #setVectorDerivative(Vector)} gives the
 * next derivative (for example, with a value and a first derivative, the vector derivative is the
 * second derivative).
 */
public class PropagationVector extends PropagationStateElement {
    /**
     * Initializes a new instance.
     *
     * @param initialState The initial value of the vector followed by its integrated derivatives.
     */
    public PropagationVector(@Nonnull Cartesian[] initialState) {
        // An empty array would mean order zero: no slots would be allocated and there would be no
        // value to read back.
        if (initialState.length == 0) {
            throw new ArgumentException("The initial state must hold at least the value.", "initialState");
        }
        // Cloned so that later changes to the caller's array cannot alter the order or the initial
        // values.
        m_initialState = initialState.clone();
        // Each instance starts with its own parameter; NumericalPropagatorDefinition replaces it
        // with the definition's parameter when the two differ.
        m_stateParameter = new PropagationStateParameter();
        // The integration value keeps this owner so that its evaluator can read the owner's state
        // parameter and axes when the evaluator is created.
        m_integrationValue = new IntegrationValue(this);
    }

    /**
     * Initializes a copy of an existing instance. The copy has its own integration value.
     *
     * @param existingInstance The instance to copy.
     * @param context The context of the copy.
     */
    protected PropagationVector(@Nonnull PropagationVector existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
        // The array is shared with the original, not copied.
        m_initialState = existingInstance.m_initialState;
        m_includeHighestDerivativeInOutput = existingInstance.m_includeHighestDerivativeInOutput;
        m_stateParameter = existingInstance.m_stateParameter;
        // updateReference lets a deep copy substitute the copied axes.
        m_propagationAxes = context.updateReference(existingInstance.m_propagationAxes);
        m_integrationValue = new IntegrationValue(this);
        // The copy gets its own integration value, and the mapping must be registered before the
        // vector derivative is updated below: a derivative built from the original's integration
        // value then refers to this copy's value instead.
        context.addObjectMapping(existingInstance.m_integrationValue, m_integrationValue);
        m_vectorDerivative = context.updateReference(existingInstance.m_vectorDerivative);
    }

    @Override
    public Object clone(CopyContext context) {
        return new PropagationVector(this, context);
    }

    @Override
    protected boolean checkForSameDefinition(DefinitionalObject other) {
        PropagationVector o = other instanceof PropagationVector ? (PropagationVector) other : null;
        // Any other type gives null and fails. The state parameter is compared by reference, so
        // two vectors match only if they hold the same parameter object.
        return o != null
            && areSameDefinition(getIdentification(), o.getIdentification())
            && Arrays.equals(m_initialState, o.m_initialState)
            && m_includeHighestDerivativeInOutput == o.m_includeHighestDerivativeInOutput
            && m_stateParameter == o.m_stateParameter
            && areSameDefinition(m_propagationAxes, o.m_propagationAxes)
            && areSameDefinition(m_vectorDerivative, o.m_vectorDerivative);
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        // The state parameter is left out of the hash, which keeps equal definitions hashing
        // equally.
        return HashCode.combine(super.computeCurrentDefinitionHashCode(), Arrays.hashCode(m_initialState),
                getDefinitionHashCode(m_includeHighestDerivativeInOutput), getDefinitionHashCode(m_propagationAxes),
                getDefinitionHashCode(m_vectorDerivative));
    }

    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);
        // Both may be null here; they are validated only when a propagator is built.
        enumerator.enumerate(m_propagationAxes);
        enumerator.enumerate(m_vectorDerivative);
    }

    /**
     * Sets whether the propagator's output for this element includes the evaluated vector
     * derivative after the integrated orders.
     *
     * @param value true to include it.
     */
    public final void setIncludeHighestDerivativeInOutput(boolean value) {
        // Like the other setters, this fails once the object is frozen.
        throwIfFrozen();
        m_includeHighestDerivativeInOutput = value;
    }

    /**
     * Sets the axes in which the vector is integrated.
     *
     * @param value The axes.
     */
    public final void setPropagationAxes(Axes value) {
        throwIfFrozen();
        m_propagationAxes = value;
    }

    /**
     * Sets the vector derivative: the derivative of the highest integrated order.
     *
     * @param value The vector; it is observed in the propagation axes.
     */
    public final void setVectorDerivative(Vector value) {
        throwIfFrozen();
        m_vectorDerivative = value;
    }

    /**
     * Gets the vector being integrated: during propagation its evaluator (in the propagator's
     * group) gives the current value and integrated derivatives, in the propagation axes.
     */
    @Nonnull
    public final Vector getIntegrationValue() {
        return m_integrationValue;
    }

    @Override
    public PropagationStateParameter getStateParameter() {
        return m_stateParameter;
    }

    @Override
    public void setStateParameter(PropagationStateParameter value) {
        throwIfFrozen();
        m_stateParameter = value;
    }

    @Override
    public int getDimension() {
        // Each level of the vector takes three slots: X, Y and Z.
        return 3;
    }

    @Override
    public int getOrder() {
        // For example, a position and a velocity give order 2, so six slots are allocated for this
        // element.
        return m_initialState.length;
    }

    @Override
    public PropagationStateElementConverter getConverter(EvaluatorGroup group, @Nonnull Motion1<int[]> indices) {
        // The indices are then stored on this group's integration-value evaluator. For example,
        // after an element of order 1, this element of order 2 receives {{3,4,5},{6,7,8}}.
        validate();
        ((IntegrationValueEvaluator) m_integrationValue.getEvaluator(group)).m_indices = indices;
        CartesianStateElementConverter converter = new CartesianStateElementConverter(getIdentification(), indices, new Motion1<Cartesian>(m_initialState));
        // When true, PropagationStateConverter evaluates the derivatives at the state so that the
        // converter can append the vector derivative.
        converter.setIncludeHighestDerivative(m_includeHighestDerivativeInOutput);
        return converter;
    }

    @Override
    public PropagationStateElementEvaluator getDerivatives(EvaluatorGroup group) {
        validate();
        // Required only here, so a converter can be obtained without a vector derivative.
        PropertyInvalidException.validateNonNull(m_vectorDerivative, "VectorDerivative");
        // The derivative is transformed into the propagation axes, the same axes in which the
        // integrated slots are held.
        return new DerivativeEvaluator(group, GeometryTransformer.observeVector(m_vectorDerivative, m_propagationAxes, group));
    }

    private void validate() {
        // An identification must be set because PropagationStateConverter looks up converters by
        // it.
        if (StringHelper.isNullOrEmpty(getIdentification())) {
            throw new PropertyInvalidException("Identification", PropertyInvalidException.PropertyMustBeSet);
        }
        PropertyInvalidException.validateNonNull(m_propagationAxes, "PropagationAxes");
        PropertyInvalidException.validateNonNull(m_stateParameter, "StateParameter");
    }

    /**
     * The vector being integrated. Every instance is a distinct variable, so two instances never
     * have the same definition.
     */
    private static final class IntegrationValue extends Vector {
        IntegrationValue(@Nonnull PropagationVector owner) {
            m_owner = owner;
        }

        private IntegrationValue(@Nonnull IntegrationValue existingInstance, @Nonnull CopyContext context) {
            super(existingInstance, context);
            m_owner = existingInstance.m_owner;
        }

        @Override
        public Object clone(CopyContext context) {
            return new IntegrationValue(this, context);
        }

        @Override
        protected boolean checkForSameDefinition(Vector other) {
            // Identity equality: each instance is its own variable.
            return other == this;
        }

        @Override
        protected int computeCurrentDefinitionHashCode() {
            // An identity hash matches the identity equality above.
            return System.identityHashCode(this);
        }

        @Override
        public VectorEvaluator getEvaluator(EvaluatorGroup group) {
            // The evaluator is requested through the group, the same route getConverter uses
            // before it sets the indices on it.
            return group.createEvaluator(new EvaluatorGroup.Callback0<VectorEvaluator>(this, "createEvaluator", EvaluatorGroup.class) {
                @Override
                public VectorEvaluator invoke(EvaluatorGroup group) {
                    // The owner's state parameter and axes are read when the evaluator is created,
                    // so the definition must already have set its parameter on the owner.
                    return new IntegrationValueEvaluator(group, m_owner.m_stateParameter.getEvaluator(group), m_owner.m_propagationAxes);
                }
            });
        }

        private final PropagationVector m_owner;
    }

    /**
     * Reads the vector and its integrated derivatives from the current propagation state.
     */
    private static final class IntegrationValueEvaluator extends VectorEvaluator {
        IntegrationValueEvaluator(EvaluatorGroup group, ParameterEvaluator<PropagationEvaluationInformation> state, Axes axes) {
            super(group);
            m_state = state;
            m_axes = axes;
        }

        private IntegrationValueEvaluator(@Nonnull IntegrationValueEvaluator existingInstance, @Nonnull CopyContext context) {
            super(existingInstance, context);
            m_state = existingInstance.m_state;
            m_axes = existingInstance.m_axes;
            m_indices = existingInstance.m_indices;
            updateEvaluatorReferences(context);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context) {
            m_state = context.updateReference(m_state);
        }

        @Override
        public Object clone(CopyContext context) {
            return new IntegrationValueEvaluator(this, context);
        }

        @Override
        public Motion1<Cartesian> evaluate(JulianDate date, int order) {
            PropagationEvaluationInformation information = m_state.evaluate(date);
            // There is no information outside propagation, and there are no indices until
            // getConverter has run.
            if (information == null || m_indices == null) {
                throw new IllegalStateException("The integration value is only available while its propagator evaluates derivatives or corrections.");
            }
            double[] state = information.getState();
            // The result never holds more levels than are integrated; requesting order 0 gives
            // only the value.
            Cartesian[] result = new Cartesian[Math.min(order, m_indices.getOrder()) + 1];
            for (int k = 0; k < result.length; k++) {
                int[] indices = m_indices.get(k);
                // Each level's three components come from wherever its indices point in the
                // overall state, not necessarily from consecutive slots.
                result[k] = new Cartesian(state[indices[0]], state[indices[1]], state[indices[2]]);
            }
            return new Motion1<Cartesian>(result);
        }

        @Override
        public TimeIntervalCollection1<Axes> getDefinedInIntervals() {
            return createConstantDefinedIn(m_axes);
        }

        @Override
        public boolean isAvailable(JulianDate date) {
            // Always reported available; evaluating outside propagation fails in evaluate instead.
            return true;
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            return consideredIntervals;
        }

        @Override
        public boolean getIsTimeVarying() {
            return true;
        }

        @Override
        public boolean getIsThreadSafe() {
            // The indices are assigned after construction and the state comes from a shared
            // parameter.
            return false;
        }

        private ParameterEvaluator<PropagationEvaluationInformation> m_state;
        private final Axes m_axes;
        private Motion1<int[]> m_indices;
    }

    /**
     * Adds the vector derivative, observed in the propagation axes, as a principal contribution.
     */
    private static final class DerivativeEvaluator extends PropagationStateElementEvaluator {
        DerivativeEvaluator(EvaluatorGroup group, VectorEvaluator vector) {
            super(group);
            m_vector = vector;
        }

        private DerivativeEvaluator(@Nonnull DerivativeEvaluator existingInstance, @Nonnull CopyContext context) {
            super(existingInstance, context);
            m_vector = existingInstance.m_vector;
            updateEvaluatorReferences(context);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context) {
            m_vector = context.updateReference(m_vector);
        }

        @Override
        public Object clone(CopyContext context) {
            return new DerivativeEvaluator(this, context);
        }

        @Override
        protected void dispose(boolean disposing) {
            if (disposing) {
                // The observed vector evaluator is owned by this evaluator and is closed along
                // with it.
                m_vector.close();
            }
        }

        @Override
        public void addDerivatives(@Nonnull JulianDate date, @Nonnull DerivativeMode mode, @Nonnull PropagationStateArray derivativesToUpdate) {
            // In perturbation evaluation nothing is added, because the vector derivative counts as
            // a principal contribution.
            if (mode == DerivativeMode.PERTURBATION_EVALUATION) {
                return;
            }
            // The evaluation happens at the propagator's date, so the vector may itself depend on
            // the current state through the integration value.
            Cartesian value = m_vector.evaluate(date);
            // The values are added rather than set, which keeps whatever is already in entries 0
            // to 2 of the view.
            derivativesToUpdate.set(0, derivativesToUpdate.get(0) + value.getX());
            derivativesToUpdate.set(1, derivativesToUpdate.get(1) + value.getY());
            derivativesToUpdate.set(2, derivativesToUpdate.get(2) + value.getZ());
        }

        @Override
        public boolean getIsTimeVarying() {
            // Time variation, availability and thread safety are all those of the observed vector.
            return m_vector.getIsTimeVarying();
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
            return m_vector.isAvailable(date);
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            return m_vector.getAvailabilityIntervals(consideredIntervals);
        }

        @Override
        public boolean getIsThreadSafe() {
            return m_vector.getIsThreadSafe();
        }

        private VectorEvaluator m_vector;
    }

    /**
     * Shared with copies, one entry per integrated level.
     */
    private final Cartesian[] m_initialState;
    /**
     * Final: the variable's identity is fixed for the life of this element.
     */
    private final IntegrationValue m_integrationValue;
    private boolean m_includeHighestDerivativeInOutput;
    /**
     * Replaced with the definition's parameter when a propagator is created.
     */
    private PropagationStateParameter m_stateParameter;
    private Axes m_propagationAxes;
    /**
     * The rate of the highest integrated level, observed in the propagation axes.
     */
    private Vector m_vectorDerivative;
}
