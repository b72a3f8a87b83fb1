package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.DenseMatrix;
import agi.foundation.coordinates.Matrix;
import agi.foundation.coordinates.Matrix3By3;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ParameterEvaluator;
import agi.foundation.numericalmethods.advanced.IPartialDifferentiable;
import agi.foundation.numericalmethods.advanced.PartialDerivativesEvaluator;
import agi.foundation.propagators.advanced.PropagationEvaluationInformation;
import agi.foundation.propagators.advanced.PropagationStateParameter;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The point being integrated by a propagation element. During propagation its evaluator (in the
 * propagator's group) reads the position and velocity from the current state of the
 * {@link #getStateParameter() state parameter}, at the indices given by
 * {@link #configureIndicesOnEvaluator}, defined in the integration frame. Every instance is a
 * distinct variable, so two instances never have the same definition; as an independent variable
 * its partial derivatives with respect to itself are the 3x3 identity (position), and zero with
 * respect to anything else.
 */
public class PointPropagationParameter extends Point implements IPartialDifferentiable {
    /**
     * Initializes a new instance with a new state parameter and no integration frame.
     */
    public PointPropagationParameter() {
        m_stateParameter = new PropagationStateParameter();
    }

    /**
     * Initializes a copy of an existing instance.
     *
     * @param existingInstance The instance to copy.
     * @param context The context of the copy.
     */
    protected PointPropagationParameter(@Nonnull PointPropagationParameter existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
        m_integrationFrame = context.updateReference(existingInstance.m_integrationFrame);
        m_stateParameter = existingInstance.m_stateParameter;
    }

    @Override
    public Object clone(CopyContext context) {
        return new PointPropagationParameter(this, context);
    }

    @Override
    protected boolean checkForSameDefinition(Point other) {
        return other == this;
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        return System.identityHashCode(this);
    }

    /**
     * Gets the frame in which the point is integrated.
     */
    public final ReferenceFrame getIntegrationFrame() {
        return m_integrationFrame;
    }

    /**
     * Sets the frame in which the point is integrated.
     *
     * @param value The frame.
     */
    public final void setIntegrationFrame(ReferenceFrame value) {
        throwIfFrozen();
        m_integrationFrame = value;
    }

    /**
     * Gets the parameter from which the point reads the current propagation state.
     */
    public final PropagationStateParameter getStateParameter() {
        return m_stateParameter;
    }

    /**
     * Sets the parameter from which the point reads the current propagation state.
     *
     * @param value The parameter.
     */
    public final void setStateParameter(PropagationStateParameter value) {
        throwIfFrozen();
        m_stateParameter = value;
    }

    /**
     * Sets the indices at which the evaluator of a point in a group reads the state.
     *
     * @param group The group of the propagator.
     * @param parameter The point.
     * @param indices The indices of the position components, then of the velocity components.
     */
    public static void configureIndicesOnEvaluator(@Nonnull EvaluatorGroup group, @Nonnull PointPropagationParameter parameter, @Nonnull Motion1<int[]> indices) {
        ((StateEvaluator) parameter.getEvaluator(group)).m_indices = indices;
    }

    @Override
    public PointEvaluator getEvaluator(@Nonnull EvaluatorGroup group) {
        return group.createEvaluator(new EvaluatorGroup.Callback0<PointEvaluator>(this, "createEvaluator", EvaluatorGroup.class) {
            @Override
            public PointEvaluator invoke(EvaluatorGroup group) {
                return createEvaluator(group);
            }
        });
    }

    @Nonnull
    private PointEvaluator createEvaluator(@Nonnull EvaluatorGroup group) {
        PropertyInvalidException.validateNonNull(m_integrationFrame, "IntegrationFrame");
        PropertyInvalidException.validateNonNull(m_stateParameter, "StateParameter");
        return new StateEvaluator(group, m_stateParameter.getEvaluator(group), m_integrationFrame);
    }

    /**
     * Gets the number of components of the point: 3.
     */
    @Override
    public int getDimension() {
        return 3;
    }

    @Override
    public PartialDerivativesEvaluator getPartialDerivativesEvaluator(@Nonnull List<IPartialDifferentiable> independentVariables, @Nonnull EvaluatorGroup group) {
        return new IdentityPartialsEvaluator(group, independentVariables, this);
    }

    /**
     * Creates the velocity of this point observed in a frame. It is also a variable: its partials
     * with respect to this point (position) and to {@code createVectorVelocity(getIntegrationFrame())}
     * (velocity) are -R [w x] and R, R the rotation from the integration axes to the frame's and w
     * the frame's angular velocity relative to them (in the integration axes).
     *
     * @param frame The frame in which the velocity is observed (and expressed).
     * @return The velocity.
     */
    @Override
    public Vector createVectorVelocity(ReferenceFrame frame) {
        return new Velocity(this, frame);
    }

    /**
     * The velocity of the integrated point in a frame, partially differentiable.
     */
    private static final class Velocity extends Vector implements IPartialDifferentiable {
        Velocity(PointPropagationParameter point, ReferenceFrame frame) {
            m_point = point;
            m_frame = frame;
        }

        private Velocity(@Nonnull Velocity existingInstance, @Nonnull CopyContext context) {
            super(existingInstance, context);
            m_point = context.updateReference(existingInstance.m_point);
            m_frame = context.updateReference(existingInstance.m_frame);
        }

        @Override
        public Object clone(CopyContext context) {
            return new Velocity(this, context);
        }

        @Override
        protected boolean checkForSameDefinition(Vector other) {
            Velocity o = (Velocity) other;
            return areSameDefinition(m_point, o.m_point) && areSameDefinition(m_frame, o.m_frame);
        }

        @Override
        protected int computeCurrentDefinitionHashCode() {
            return HashCode.combine(1732584193, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_point), getDefinitionHashCode(m_frame));
        }

        @Override
        public void enumerateDependencies(DependencyEnumerator enumerator) {
            super.enumerateDependencies(enumerator);
            enumerator.enumerate(m_point);
            enumerator.enumerate(m_frame);
        }

        @Override
        public VectorEvaluator getEvaluator(EvaluatorGroup group) {
            return new VectorVelocity(m_point, m_frame).getEvaluator(group);
        }

        @Override
        public int getDimension() {
            return 3;
        }

        @Override
        public PartialDerivativesEvaluator getPartialDerivativesEvaluator(@Nonnull List<IPartialDifferentiable> independentVariables, @Nonnull EvaluatorGroup group) {
            PropertyInvalidException.validateNonNull(m_frame, "ReferenceFrame");
            List<IPartialDifferentiable> children = List.of(m_point, new Velocity(m_point, m_point.getIntegrationFrame()));
            AxesEvaluator rotation = GeometryTransformer.getAxesTransformation(m_point.getIntegrationFrame().getAxes(), m_frame.getAxes(), group);
            return new VelocityPartials(group, independentVariables, this, children, rotation);
        }

        private final PointPropagationParameter m_point;
        private final ReferenceFrame m_frame;
    }

    /**
     * The partials of a {@link Velocity} with respect to the point's position and velocity.
     */
    private static final class VelocityPartials extends PartialDerivativesEvaluator {
        VelocityPartials(EvaluatorGroup group, List<IPartialDifferentiable> variables, Velocity velocity, List<IPartialDifferentiable> children, AxesEvaluator rotation) {
            super(group, variables, velocity, children);
            m_rotation = rotation;
        }

        private VelocityPartials(@Nonnull VelocityPartials existingInstance, @Nonnull CopyContext context) {
            super(existingInstance, context);
            m_rotation = existingInstance.m_rotation;
            updateEvaluatorReferences(context);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context) {
            m_rotation = context.updateReference(m_rotation);
        }

        @Override
        public Object clone(CopyContext context) {
            return new VelocityPartials(this, context);
        }

        @Override
        public Matrix evaluatePartialsOfChildren(@Nonnull JulianDate date) {
            Matrix3By3 r = new Matrix3By3(m_rotation.evaluate(date));
            Cartesian w = m_rotation.evaluateAngularVelocity(date);
            DenseMatrix result = new DenseMatrix(3, 6);
            for (int j = 0; j < 3; j++) {
                // Column j of -R [w x] is -R (w x e_j).
                Cartesian column = r.multiply(w.cross(new Cartesian(j == 0 ? 1.0 : 0.0, j == 1 ? 1.0 : 0.0, j == 2 ? 1.0 : 0.0))).invert();
                double[] values = { column.getX(), column.getY(), column.getZ() };
                for (int i = 0; i < 3; i++) {
                    result.set(i, j, values[i]);
                    result.set(i, j + 3, r.get(i, j));
                }
            }
            return result;
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
            return m_rotation.isAvailable(date);
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            return m_rotation.getAvailabilityIntervals(consideredIntervals);
        }

        @Override
        public boolean getIsTimeVarying() {
            return m_rotation.getIsTimeVarying();
        }

        @Override
        public boolean getIsThreadSafe() {
            return m_rotation.getIsThreadSafe();
        }

        private AxesEvaluator m_rotation;
    }

    /**
     * Reads the position and velocity from the current propagation state.
     */
    private static final class StateEvaluator extends PointEvaluator {
        StateEvaluator(EvaluatorGroup group, ParameterEvaluator<PropagationEvaluationInformation> state, ReferenceFrame frame) {
            super(group);
            m_state = state;
            m_frame = frame;
        }

        private StateEvaluator(@Nonnull StateEvaluator existingInstance, @Nonnull CopyContext context) {
            super(existingInstance, context);
            m_state = existingInstance.m_state;
            m_frame = existingInstance.m_frame;
            m_indices = existingInstance.m_indices;
            updateEvaluatorReferences(context);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context) {
            m_state = context.updateReference(m_state);
        }

        @Override
        public Object clone(CopyContext context) {
            return new StateEvaluator(this, context);
        }

        @Override
        public Motion1<Cartesian> evaluate(JulianDate date, int order) {
            PropagationEvaluationInformation information = m_state.evaluate(date);
            if (information == null || m_indices == null) {
                throw new IllegalStateException("The integration point is only available while its propagator evaluates derivatives or corrections.");
            }
            double[] state = information.getState();
            Cartesian[] result = new Cartesian[Math.min(order, m_indices.getOrder()) + 1];
            for (int k = 0; k < result.length; k++) {
                int[] indices = m_indices.get(k);
                result[k] = new Cartesian(state[indices[0]], state[indices[1]], state[indices[2]]);
            }
            return new Motion1<Cartesian>(result);
        }

        @Override
        public TimeIntervalCollection1<ReferenceFrame> getDefinedInIntervals() {
            return createConstantDefinedIn(m_frame);
        }

        @Override
        public boolean isAvailable(JulianDate date) {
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
            return false;
        }

        private ParameterEvaluator<PropagationEvaluationInformation> m_state;
        private final ReferenceFrame m_frame;
        private Motion1<int[]> m_indices;
    }

    /**
     * The partials of the point: the identity with respect to the point itself, which the base
     * places in the point's columns (zero when the point is not an independent variable).
     */
    private static final class IdentityPartialsEvaluator extends PartialDerivativesEvaluator {
        IdentityPartialsEvaluator(EvaluatorGroup group, List<IPartialDifferentiable> independentVariables, PointPropagationParameter point) {
            super(group, independentVariables, point, List.of(point));
        }

        private IdentityPartialsEvaluator(@Nonnull IdentityPartialsEvaluator existingInstance, @Nonnull CopyContext context) {
            super(existingInstance, context);
        }

        @Override
        public Object clone(CopyContext context) {
            return new IdentityPartialsEvaluator(this, context);
        }

        @Override
        public Matrix evaluatePartialsOfChildren(@Nonnull JulianDate date) {
            return new DenseMatrix(new double[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 }, 3);
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
            return true;
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            return consideredIntervals;
        }

        @Override
        public boolean getIsTimeVarying() {
            return false;
        }

        @Override
        public boolean getIsThreadSafe() {
            return true;
        }
    }

    private ReferenceFrame m_integrationFrame;
    private PropagationStateParameter m_stateParameter;
}
