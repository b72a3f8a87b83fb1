package agi.foundation.propagators;

import agi.foundation.compatibility.ArgumentException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.ICloneWithContext;
import agi.foundation.infrastructure.ParameterEvaluator;
import agi.foundation.numericalmethods.DerivativeMode;
import agi.foundation.numericalmethods.NumericalIntegrator;
import agi.foundation.propagators.advanced.PropagationEvaluationInformation;
import agi.foundation.propagators.advanced.PropagationStateCorrectionEvaluator;
import agi.foundation.propagators.advanced.PropagationStateElementConverter;
import agi.foundation.propagators.advanced.PropagationStateElementEvaluator;
import agi.foundation.propagators.advanced.PropagationStepInformation;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Integrates the state defined by a {@link NumericalPropagatorDefinition}. The propagator keeps
 * a current date and state; {@link #propagate(Duration)} advances them with adaptive steps of
 * the integrator, ending exactly at the requested date. Before each step the derivatives are
 * evaluated in the stage {@link PropagationStage#UPDATE_PRIOR_TO_STEP}, within the step in
 * {@link PropagationStage#PROPAGATION_STEP}; after each accepted step the state correctors run
 * in {@link PropagationStage#CORRECTION_AFTER_STEP} and the propagation continues from the
 * corrected state.
 */
public class NumericalPropagator implements ICloneWithContext {
    NumericalPropagator(@Nonnull NumericalIntegrator integrator, @Nonnull JulianDate epoch, @Nonnull double[] initialState,
                        @Nonnull ParameterEvaluator<PropagationEvaluationInformation> stateEvaluator,
                        @Nonnull ParameterEvaluator<PropagationStage> stageEvaluator,
                        @Nonnull List<PropagationStateElementConverter> converters,
                        @Nonnull List<PropagationStateElementEvaluator> derivatives,
                        @Nonnull List<PropagationStateCorrectionEvaluator> correctors) {
        m_integrator = integrator;
        m_initialState = initialState;
        m_stateEvaluator = stateEvaluator;
        m_stageEvaluator = stageEvaluator;
        m_converters = converters;
        m_derivatives = new ArrayList<PropagationStateElementEvaluator>(derivatives);
        m_correctors = new ArrayList<PropagationStateCorrectionEvaluator>(correctors);

        // Lower derivatives of each element are entries of the state; the highest comes from the
        // element's evaluator.
        int copies = 0;
        for (PropagationStateElementConverter converter : converters) {
            copies += converter.getIndices().getOrder() * converter.getIndices().get(0).length;
        }
        m_copyTo = new int[copies];
        m_copyFrom = new int[copies];
        m_highestIndices = new ArrayList<int[]>();
        int copy = 0;
        for (PropagationStateElementConverter converter : converters) {
            int order = converter.getIndices().getOrder();
            for (int k = 0; k < order; k++) {
                int[] to = converter.getIndices().get(k);
                int[] from = converter.getIndices().get(k + 1);
                for (int i = 0; i < to.length; i++) {
                    m_copyTo[copy] = to[i];
                    m_copyFrom[copy++] = from[i];
                }
            }
            m_highestIndices.add(converter.getIndices().get(order));
        }
        m_correctorIndices = new ArrayList<int[]>();
        for (PropagationStateCorrectionEvaluator corrector : correctors) {
            m_correctorIndices.add(findIndices(corrector.getIdentifications()));
        }
        m_converter = new PropagationStateConverter(this, converters);
        reset(epoch, initialState);
    }

    private NumericalPropagator(@Nonnull NumericalPropagator existingInstance, @Nonnull CopyContext context) {
        m_integrator = existingInstance.m_integrator;
        m_initialState = existingInstance.m_initialState;
        m_converters = existingInstance.m_converters;
        m_copyTo = existingInstance.m_copyTo;
        m_copyFrom = existingInstance.m_copyFrom;
        m_highestIndices = existingInstance.m_highestIndices;
        m_correctorIndices = existingInstance.m_correctorIndices;
        m_epoch = existingInstance.m_epoch;
        m_time = existingInstance.m_time;
        m_state = existingInstance.m_state.clone();
        m_stepSize = existingInstance.m_stepSize;
        m_stateEvaluator = context.updateReference(existingInstance.m_stateEvaluator);
        m_stageEvaluator = context.updateReference(existingInstance.m_stageEvaluator);
        m_derivatives = new ArrayList<PropagationStateElementEvaluator>(existingInstance.m_derivatives);
        EvaluatorHelper.updateCollectionReferences(m_derivatives, context);
        m_correctors = new ArrayList<PropagationStateCorrectionEvaluator>(existingInstance.m_correctors);
        EvaluatorHelper.updateCollectionReferences(m_correctors, context);
        m_converter = new PropagationStateConverter(this, m_converters);
    }

    @Override
    public Object clone(CopyContext context) {
        return new NumericalPropagator(this, context);
    }

    /**
     * Gets the converter from an overall state to the values of the elements.
     */
    @Nonnull
    public final PropagationStateConverter getConverter() {
        return m_converter;
    }

    /**
     * Gets a copy of the initial state defined by the elements.
     */
    @Nonnull
    public final double[] getInitialState() {
        return m_initialState.clone();
    }

    /**
     * Makes a date and state the current ones and restarts the step size from the integrator's
     * initial step size.
     *
     * @param epoch The date of the state.
     * @param state The overall state (copied).
     */
    public final void reset(@Nonnull JulianDate epoch, @Nonnull double[] state) {
        if (state.length != m_initialState.length) {
            throw new ArgumentException("The state must have " + m_initialState.length + " entries.", "state");
        }
        m_epoch = epoch;
        m_time = 0.0;
        m_state = state.clone();
        m_stepSize = m_integrator.getInitialStepSize();
    }

    /**
     * Propagates the current state over a duration (backwards when it is negative).
     *
     * @param duration The duration.
     * @return A copy of the overall state at the end, which becomes the current state.
     */
    @Nonnull
    public final double[] propagate(@Nonnull Duration duration) {
        double target = m_time + duration.getTotalSeconds();
        double direction = duration.getTotalSeconds() < 0.0 ? -1.0 : 1.0;
        int n = m_state.length;
        double[] derivatives = new double[n];
        double[] stepSize = new double[1];
        NumericalIntegrator.DerivativeFunction function = this::computeDerivatives;
        PropagationEvaluationInformation previousInformation = m_stateEvaluator.getValue();
        PropagationStage previousStage = m_stageEvaluator.getValue();
        try {
            while (direction * (target - m_time) > 0.0) {
                double remaining = target - m_time;
                double step = direction * m_stepSize;
                boolean lastStep = Math.abs(step) >= Math.abs(remaining);
                if (lastStep) {
                    step = remaining;
                }
                m_stageEvaluator.setValue(PropagationStage.UPDATE_PRIOR_TO_STEP);
                computeDerivatives(m_time, m_state, derivatives);
                m_stageEvaluator.setValue(PropagationStage.PROPAGATION_STEP);
                stepSize[0] = step;
                double[] next = new double[n];
                double suggested = m_integrator.step(function, m_time, m_state, derivatives, stepSize, next);
                boolean reachedTarget = lastStep && stepSize[0] == step;
                double end = reachedTarget ? target : m_time + stepSize[0];
                correct(next, end);
                m_state = next;
                m_time = end;
                if (!reachedTarget) {
                    m_stepSize = Math.abs(suggested);
                }
            }
        } finally {
            m_stateEvaluator.setValue(previousInformation);
            m_stageEvaluator.setValue(previousStage);
        }
        return m_state.clone();
    }

    /**
     * Evaluates the derivatives of an overall state at the current date, as within a step.
     */
    @Nonnull
    final double[] evaluateDerivatives(@Nonnull double[] state) {
        return evaluateDerivatives(state, PropagationStage.PROPAGATION_STEP);
    }

    /**
     * Evaluates the derivatives at the current date and state, as before a step.
     */
    final void evaluateInitialConditions() {
        evaluateDerivatives(m_state, PropagationStage.UPDATE_PRIOR_TO_STEP);
    }

    @Nonnull
    private double[] evaluateDerivatives(@Nonnull double[] state, @Nonnull PropagationStage stage) {
        double[] derivatives = new double[state.length];
        PropagationEvaluationInformation previousInformation = m_stateEvaluator.getValue();
        PropagationStage previousStage = m_stageEvaluator.getValue();
        try {
            m_stageEvaluator.setValue(stage);
            computeDerivatives(m_time, state, derivatives);
        } finally {
            m_stateEvaluator.setValue(previousInformation);
            m_stageEvaluator.setValue(previousStage);
        }
        return derivatives;
    }

    private void computeDerivatives(double time, @Nonnull double[] state, @Nonnull double[] derivatives) {
        Arrays.fill(derivatives, 0.0);
        for (int i = 0; i < m_copyTo.length; i++) {
            derivatives[m_copyTo[i]] = state[m_copyFrom[i]];
        }
        m_stateEvaluator.setValue(new PropagationEvaluationInformation(DerivativeMode.FULL_EVALUATION, m_epoch, time, state, derivatives));
        JulianDate date = m_epoch.addSeconds(time);
        for (int i = 0; i < m_derivatives.size(); i++) {
            m_derivatives.get(i).addDerivatives(date, DerivativeMode.FULL_EVALUATION, new PropagationStateArray(derivatives, m_highestIndices.get(i)));
        }
    }

    /**
     * Runs the state correctors on a step from the current date and state to {@code end} and
     * {@code state}, adding their corrections to {@code state}.
     */
    private void correct(@Nonnull double[] state, double end) {
        if (m_correctors.isEmpty()) {
            return;
        }
        m_stageEvaluator.setValue(PropagationStage.CORRECTION_AFTER_STEP);
        m_stateEvaluator.setValue(new PropagationEvaluationInformation(DerivativeMode.FULL_EVALUATION, m_epoch, end, state, new double[state.length]));
        JulianDate initialTime = m_epoch.addSeconds(m_time);
        JulianDate finalTime = m_epoch.addSeconds(end);
        for (int i = 0; i < m_correctors.size(); i++) {
            int[] indices = m_correctorIndices.get(i);
            PropagationStepInformation information = new PropagationStepInformation(initialTime, finalTime,
                    new PropagationStateArray(m_state, indices), new PropagationStateArray(state, indices));
            PropagationStateArray correction = m_correctors.get(i).correctAfterStep(information, null);
            if (correction != null) {
                for (int k = 0; k < correction.getLength(); k++) {
                    state[indices[k]] += correction.get(k);
                }
            }
        }
    }

    /**
     * Gives the indices of the named elements: for each element in turn, its value components,
     * then its first derivative and so on.
     */
    @Nonnull
    private int[] findIndices(@Nonnull List<String> identifications) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (String identification : identifications) {
            PropagationStateElementConverter found = null;
            for (PropagationStateElementConverter converter : m_converters) {
                if (converter.getIdentification().equals(identification)) {
                    found = converter;
                }
            }
            if (found == null) {
                throw new ArgumentException("No integration element has the identification '" + identification + "'.", "identifications");
            }
            for (int k = 0; k <= found.getIndices().getOrder(); k++) {
                for (int index : found.getIndices().get(k)) {
                    result.add(index);
                }
            }
        }
        int[] indices = new int[result.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = result.get(i);
        }
        return indices;
    }

    private final NumericalIntegrator m_integrator;
    private final double[] m_initialState;
    private final ParameterEvaluator<PropagationEvaluationInformation> m_stateEvaluator;
    private final ParameterEvaluator<PropagationStage> m_stageEvaluator;
    private final List<PropagationStateElementConverter> m_converters;
    private final ArrayList<PropagationStateElementEvaluator> m_derivatives;
    private final ArrayList<PropagationStateCorrectionEvaluator> m_correctors;
    private final int[] m_copyTo;
    private final int[] m_copyFrom;
    private final List<int[]> m_highestIndices;
    private final List<int[]> m_correctorIndices;
    private final PropagationStateConverter m_converter;
    private JulianDate m_epoch;
    private double m_time;
    private double[] m_state;
    private double m_stepSize;
}
