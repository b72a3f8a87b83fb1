package agi.foundation.propagators;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.numericalmethods.NumericalIntegrator;
import agi.foundation.numericalmethods.RungeKuttaFehlberg78Integrator;
import agi.foundation.propagators.advanced.PropagationStageParameter;
import agi.foundation.propagators.advanced.PropagationStateCorrectionEvaluator;
import agi.foundation.propagators.advanced.PropagationStateCorrector;
import agi.foundation.propagators.advanced.PropagationStateElement;
import agi.foundation.propagators.advanced.PropagationStateElementConverter;
import agi.foundation.propagators.advanced.PropagationStateElementEvaluator;
import agi.foundation.propagators.advanced.PropagationStateParameter;
import agi.foundation.time.JulianDate;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Defines a numerical propagation: the elements whose state is integrated, the integrator, the
 * epoch, the state correctors applied after every step, and the parameters through which
 * evaluators read the current state and stage. The elements are laid out one after the other in
 * one overall state, each as its value components followed by the components of each integrated
 * derivative (see {@link PropagationStateElement}).
 */
public class NumericalPropagatorDefinition {
    /**
     * Initializes a new instance with no elements, a {@link RungeKuttaFehlberg78Integrator}, a
     * new state parameter and the default stage parameter.
     */
    public NumericalPropagatorDefinition() {
        m_integrationElements = new ArrayList<PropagationStateElement>();
        m_stateCorrectors = new ArrayList<PropagationStateCorrector>();
        m_integrator = new RungeKuttaFehlberg78Integrator();
        m_stateParameter = new PropagationStateParameter();
        m_phaseParameter = PropagationStageParameter.getDefaultInstance();
        m_computeInitialConditionsOnCreation = true;
    }

    /**
     * Gets the live list of the elements to integrate, in the order of the overall state.
     */
    @Nonnull
    public final List<PropagationStateElement> getIntegrationElements() {
        return m_integrationElements;
    }

    /**
     * Gets the live list of the state correctors, run in this order after every accepted step.
     */
    @Nonnull
    public final List<PropagationStateCorrector> getStateCorrectors() {
        return m_stateCorrectors;
    }

    /**
     * Gets the integrator.
     */
    public final NumericalIntegrator getIntegrator() {
        return m_integrator;
    }

    /**
     * Sets the integrator.
     *
     * @param value The integrator.
     */
    public final void setIntegrator(NumericalIntegrator value) {
        m_integrator = value;
    }

    /**
     * Sets the epoch, the date of the initial state.
     *
     * @param value The epoch.
     */
    public final void setEpoch(JulianDate value) {
        m_epoch = value;
    }

    /**
     * Gets the parameter that holds the current state while derivatives and corrections are
     * evaluated. It is set on every element when a propagator is created.
     */
    public final PropagationStateParameter getStateParameter() {
        return m_stateParameter;
    }

    /**
     * Sets the parameter that holds the current state while derivatives and corrections are
     * evaluated.
     *
     * @param value The parameter.
     */
    public final void setStateParameter(PropagationStateParameter value) {
        m_stateParameter = value;
    }

    /**
     * Sets the parameter that holds the current {@link PropagationStage}.
     *
     * @param value The parameter.
     */
    public final void setPhaseParameter(PropagationStageParameter value) {
        m_phaseParameter = value;
    }

    /**
     * Sets whether creating a propagator evaluates the derivatives at the epoch and initial
     * state (in the stage {@link PropagationStage#UPDATE_PRIOR_TO_STEP}), so that an element that
     * cannot be evaluated fails at creation. It is true by default.
     *
     * @param value true to evaluate them.
     */
    public final void setComputeInitialConditionsOnCreation(boolean value) {
        m_computeInitialConditionsOnCreation = value;
    }

    /**
     * Creates a propagator of this definition. Its evaluators are created in the given group;
     * the definition's state parameter is set on each element first.
     *
     * @param group The group in which to create the evaluators.
     * @return The propagator, at the epoch and the initial state of the elements.
     */
    @Nonnull
    public final NumericalPropagator createPropagatorWithoutComputingAuxiliaryState(@Nonnull EvaluatorGroup group) {
        PropertyInvalidException.validateNonNull(m_integrator, "Integrator");
        PropertyInvalidException.validateNonNull(m_epoch, "Epoch");
        PropertyInvalidException.validateNonNull(m_stateParameter, "StateParameter");
        PropertyInvalidException.validateNonNull(m_phaseParameter, "PhaseParameter");
        if (m_integrationElements.isEmpty()) {
            throw new PropertyInvalidException("IntegrationElements", PropertyInvalidException.PropertyCannotHaveZeroElements);
        }

        ArrayList<PropagationStateElementConverter> converters = new ArrayList<PropagationStateElementConverter>();
        ArrayList<PropagationStateElementEvaluator> derivatives = new ArrayList<PropagationStateElementEvaluator>();
        int size = 0;
        for (PropagationStateElement element : m_integrationElements) {
            if (element.getStateParameter() != m_stateParameter) {
                element.setStateParameter(m_stateParameter);
            }
            int[][] indices = new int[element.getOrder()][element.getDimension()];
            for (int[] orderIndices : indices) {
                for (int i = 0; i < orderIndices.length; i++) {
                    orderIndices[i] = size++;
                }
            }
            converters.add(element.getConverter(group, new Motion1<int[]>(indices)));
        }
        double[] initialState = new double[size];
        for (PropagationStateElementConverter converter : converters) {
            converter.setInitialState(initialState);
        }
        for (PropagationStateElement element : m_integrationElements) {
            derivatives.add(element.getDerivatives(group));
        }
        ArrayList<PropagationStateCorrectionEvaluator> correctors = new ArrayList<PropagationStateCorrectionEvaluator>();
        for (PropagationStateCorrector corrector : m_stateCorrectors) {
            correctors.add(corrector.getCorrectionEvaluator(group));
        }

        NumericalPropagator propagator = new NumericalPropagator(m_integrator, m_epoch, initialState, m_stateParameter.getEvaluator(group),
                m_phaseParameter.getEvaluator(group), converters, derivatives, correctors);
        if (m_computeInitialConditionsOnCreation) {
            propagator.evaluateInitialConditions();
        }
        return propagator;
    }

    private final ArrayList<PropagationStateElement> m_integrationElements;
    private final ArrayList<PropagationStateCorrector> m_stateCorrectors;
    private NumericalIntegrator m_integrator;
    private JulianDate m_epoch;
    private PropagationStateParameter m_stateParameter;
    private PropagationStageParameter m_phaseParameter;
    private boolean m_computeInitialConditionsOnCreation;
}
