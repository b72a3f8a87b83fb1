package agi.foundation.celestial;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.Matrix;
import agi.foundation.geometry.Scalar;
import agi.foundation.geometry.Vector;
import agi.foundation.geometry.VectorEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.advanced.IPartialDifferentiable;
import agi.foundation.numericalmethods.advanced.PartialDerivativesEvaluator;
import agi.foundation.numericalmethods.advanced.PartialDerivativesFixed;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A force model for a continuous thrust given by a thrust vector observed in the integration axes.
 */
public final class ContinuousThrustForceModel extends agi.foundation.celestial.ForceModel implements IPartialDifferentiable {
    /**
     * Returns a thrust vector built from mass flow rate and effective exhaust velocity.
     * 
     * @param massFlowRate is mass flow rate
     * @param effectiveExhaustVelocity is effective exhaust velocity
     * @param axes Axes in which the vector should be created
     * @param direction of the thrust (normalized if needed)
     * @return A vector representing the thrust
     */
    @Nonnull
    public static Vector createVeThrustVector(Scalar massFlowRate, Scalar effectiveExhaustVelocity, agi.foundation.geometry.Axes axes, agi.foundation.geometry.Vector direction) {
        // Compute the thrust
        agi.foundation.geometry.ScalarAbsoluteValue thrust =
                new agi.foundation.geometry.ScalarAbsoluteValue(
                Scalar.multiply(massFlowRate, effectiveExhaustVelocity));

        // Construct the vector in the axes
        agi.foundation.geometry.VectorNormalized unitDirection = new agi.foundation.geometry.VectorNormalized(new agi.foundation.geometry.VectorInAxes(direction, axes));

        // The magnitude is |massFlowRate * effectiveExhaustVelocity|, so the thrust points along
        // the direction even if the product is negative. For example, a rate of 2 and a velocity
        // of 3000 give a magnitude of 6000 along the unit direction.
        // Wrapping in VectorInAxes states the result in the requested axes.
        return new agi.foundation.geometry.VectorInAxes(Vector.multiply(unitDirection, thrust), axes);
    }

    /**
     * Constructs a Thrust Vector using standard gravity and specific impulse.
     * 
     * @param specificImpulse in seconds
     * @param massFlowRate the mass flow rate
     * @param axes Axes in which the vector should be created
     * @param direction of the thrust (normalized if needed)
     * @return A vector representing the thrust
     */
    @Nonnull
    public static Vector createIspThrustVector(Scalar specificImpulse, Scalar massFlowRate, agi.foundation.geometry.Axes axes, @Nonnull agi.foundation.coordinates.Cartesian direction) {
        // 9.80665 is standard gravity
        Scalar thrust = Scalar.multiply(Scalar.multiply(specificImpulse, Scalar.toScalar(9.80665)),
                                        massFlowRate);

        // The direction is a fixed Cartesian in the given axes and is normalized, so only its
        // orientation matters; (0, 0, 5) and (0, 0, 1) give the same thrust.
        agi.foundation.geometry.VectorNormalized unitDirection = new agi.foundation.geometry.VectorNormalized(
                new agi.foundation.geometry.VectorFixed(axes, direction));

        // The magnitude is |Isp * 9.80665 * massFlowRate|. An Isp of 300 s with a flow rate of 2
        // gives about 5884.
        return new agi.foundation.geometry.VectorInAxes(Vector.multiply(unitDirection, new agi.foundation.geometry.ScalarAbsoluteValue(thrust)), axes);
    }

    /**
     * Identifies the default constructor for this class.
     */
    public ContinuousThrustForceModel() {
        // Leaves the thrust vector and axes null. Both must be set before any evaluator is
        // requested, because the evaluator methods validate them.
        this(null, null, false);
    }

    /**
     * Initializes the force model with a thrust vector and integration axes, without ignoring partials.
     */
    public ContinuousThrustForceModel(agi.foundation.geometry.Vector ueThrust, agi.foundation.geometry.Axes integrationAxes) {
        this(ueThrust, integrationAxes, false);
    }

    /**
     * Initializes the force model with a thrust vector, integration axes and whether to ignore partials.
     */
    public ContinuousThrustForceModel(agi.foundation.geometry.Vector ueThrust, agi.foundation.geometry.Axes integrationAxes, boolean ignorePartials) {
        // Role and kind are fixed here and repeated by ThrustForceEvaluator.
        super(RoleOfForce.PERTURBATION, KindOfForce.NEWTONIAN_REACTION_FORCE);
        m_integrationAxes = integrationAxes;
        m_thrustVector = ueThrust;
        m_ignorePartials = ignorePartials;
    }

    /**
     * Copy constructor.
     */
    private ContinuousThrustForceModel(@Nonnull ContinuousThrustForceModel original, @Nonnull CopyContext context) {
        super(original, context);
        // Vector and axes are remapped so that copies sharing them keep sharing them.
        // ignorePartials is copied as a plain value.
        m_thrustVector = context.updateReference(original.m_thrustVector);
        m_integrationAxes = context.updateReference(original.m_integrationAxes);
        m_ignorePartials = original.m_ignorePartials;
    }

    /**
     * Creates a new copy of this object.
     * 
     * @param context A context for ensuring copied objects maintain references to shared objects.
     */
    public Object clone(CopyContext context) {
        return new ContinuousThrustForceModel(this, context);
    }

    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator) {
        enumerator.enumerate(m_integrationAxes);
        enumerator.enumerate(m_thrustVector);
        super.enumerateDependencies(enumerator);
    }

    /**
     * The definition hash code for a ContinuousThrustForceModel is a composite of all members that could affect the component or its output.
     */
    @Override
    protected int computeCurrentDefinitionHashCode() {
        // ignorePartials is included because it changes which partial derivatives evaluator is
        // produced.
        return HashCode.combine(super.computeCurrentDefinitionHashCode(),
                                DefinitionalObject.getDefinitionHashCode(m_thrustVector),
                                DefinitionalObject.getDefinitionHashCode(m_integrationAxes),
                                DefinitionalObject.getDefinitionHashCode(m_ignorePartials),
                                1697155762);
    }

    /**
     * Gets the thrust vector.
     */
    public final agi.foundation.geometry.Vector getThrustVector() {
        return m_thrustVector;
    }

    public final void setThrustVector(agi.foundation.geometry.Vector value) {
        throwIfFrozen();
        m_thrustVector = value;
    }

    /**
     * Gets the axes in which the thrust force is defined.
     */
    public final agi.foundation.geometry.Axes getIntegrationAxes() {
        return m_integrationAxes;
    }

    public final void setIntegrationAxes(agi.foundation.geometry.Axes value) {
        throwIfFrozen();
        m_integrationAxes = value;
    }

    private agi.foundation.geometry.Vector m_thrustVector;
    private agi.foundation.geometry.Axes m_integrationAxes;

    /**
     * The dimension of the accelerations and forces produced by this force model.
     */
    public final int getDimension() {
        // Three: the components of the thrust force vector.
        return 3;
    }

    /**
     * Checks whether another force model has the same thrust vector, integration axes and partials setting.
     */
    protected boolean checkForSameDefinition(agi.foundation.celestial.ForceModel other) {
        // The class is final, so any other ContinuousThrustForceModel is compared member by
        // member, and any other type is never the same.
        ContinuousThrustForceModel otherX = other instanceof ContinuousThrustForceModel ? (ContinuousThrustForceModel)other : null;

        if (otherX != null) {
            return DefinitionalObject.areSameDefinition(m_thrustVector, otherX.m_thrustVector) &&
                   DefinitionalObject.areSameDefinition(m_integrationAxes, otherX.m_integrationAxes) &&
                   DefinitionalObject.areSameDefinition(m_ignorePartials, otherX.m_ignorePartials);
        }
        else {
            return false;
        }
    }

    /**
     * Gets a force evaluator for the thrust.
     */
    public agi.foundation.celestial.ForceEvaluator getForceEvaluator(agi.foundation.EvaluatorGroup group) {
        if (group == null) {
            throw new ArgumentNullException("group");
        }
        // Checked before the evaluator is created so that a missing property is reported by name.
        PropertyInvalidException.validateNonNull(m_integrationAxes, "IntegrationAxes");
        PropertyInvalidException.validateNonNull(m_thrustVector, "ThrustVector");

        // The name and parameter types passed to the callback must match the private
        // createEvaluator method.
        return group.createEvaluator(new EvaluatorGroup.Callback0<ThrustForceEvaluator>(this, "createEvaluator", new Class[] { EvaluatorGroup.class }) {
            public ThrustForceEvaluator invoke(EvaluatorGroup group) {
                return ContinuousThrustForceModel.this.createEvaluator(group);
            }
        });
    }

    @Override
    public void buildForceEvaluator(agi.foundation.celestial.ResultantForceBuilder builder, agi.foundation.EvaluatorGroup group) {
        if (group == null) {
            throw new ArgumentNullException("group");
        }
        if (builder == null) {
            throw new ArgumentNullException("builder");
        }

        builder.getPrincipalForces().add(this.getForceEvaluator(group));
    }

    private final ThrustForceEvaluator createEvaluator(@Nonnull EvaluatorGroup group) {
        // The thrust is observed in the integration axes, so the evaluated vector and getDefinedIn
        // refer to the same axes.
        VectorEvaluator thrust = agi.foundation.geometry.GeometryTransformer.observeVector(this.getThrustVector(), this.getIntegrationAxes(), group);

        return new ThrustForceEvaluator(thrust, this.getIntegrationAxes(), group);
    }

    private static final class ThrustForceEvaluator extends agi.foundation.celestial.ForceEvaluator {
        private VectorEvaluator m_thrustVector;
        private agi.foundation.geometry.Axes m_definedIn;

        public ThrustForceEvaluator(VectorEvaluator ueThrust, agi.foundation.geometry.Axes definedIn, EvaluatorGroup group) {
            super(group, RoleOfForce.PERTURBATION, KindOfForce.NEWTONIAN_REACTION_FORCE);
            m_thrustVector = ueThrust;
            m_definedIn = definedIn;
        }

        private ThrustForceEvaluator(ThrustForceEvaluator original, CopyContext context) {
            super(original, context);
            // References are copied first and then remapped by updateEvaluatorReferences.
            m_thrustVector = original.m_thrustVector;
            m_definedIn = original.m_definedIn;
            updateEvaluatorReferences(context);
        }

        @Override
        public agi.foundation.geometry.Axes getDefinedIn() {
            return m_definedIn;
        }

        @Override
        @Nonnull
        public agi.foundation.coordinates.Cartesian evaluate(@Nonnull JulianDate date) {
            // The force is the observed thrust vector as it is, with no scaling applied.
            return m_thrustVector.evaluate(date);
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
            return m_thrustVector.isAvailable(date);
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection timeIntervals) {
            return m_thrustVector.getAvailabilityIntervals(timeIntervals);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context) {
            m_thrustVector = context.updateReference(m_thrustVector);
            m_definedIn = context.updateReference(m_definedIn);
        }

        @Override
        public boolean getIsTimeVarying() {
            return m_thrustVector.getIsTimeVarying();
        }

        @Override
        public boolean getIsThreadSafe() {
            return m_thrustVector.getIsThreadSafe();
        }

        @Override
        public Object clone(CopyContext context) {
            return new ThrustForceEvaluator(this, context);
        }

        @Override
        protected void dispose(boolean disposing) {
            // Only the thrust vector evaluator is closed; the axes are not.
            if (disposing) {
                m_thrustVector.close();
            }
        }
    }

    private boolean m_ignorePartials;

    /**
     * Gets an evaluator for the partial derivatives of this force with respect to the given independent variables.
     */
    public final PartialDerivativesEvaluator getPartialDerivativesEvaluator(List<IPartialDifferentiable> independentVariables, EvaluatorGroup group) {
        if (group == null) {
            throw new ArgumentNullException("group");
        }
        if (independentVariables == null) {
            throw new ArgumentNullException("independentVariables");
        }
        // The same property checks as getForceEvaluator, done before the group creates anything.
        PropertyInvalidException.validateNonNull(m_integrationAxes, "IntegrationAxes");
        PropertyInvalidException.validateNonNull(m_thrustVector, "ThrustVector");

        return group.createEvaluator(new EvaluatorGroup.Callback1<PartialDerivativesEvaluator, List<IPartialDifferentiable>>(this,
                                                                                                                                                         "createPartialEvaluator",
                                                                                                                                                         new Class[] { EvaluatorGroup.class,
                                                                                                                                                         List.class }) {
                public PartialDerivativesEvaluator invoke(EvaluatorGroup group, List<IPartialDifferentiable> independentVariables) {
                    return ContinuousThrustForceModel.this.createPartialEvaluator(group, independentVariables);
                }
            }, independentVariables);
    }

    @Nonnull
    private final PartialDerivativesEvaluator createPartialEvaluator(@Nonnull EvaluatorGroup group,
                                                                     @Nonnull List<IPartialDifferentiable> independentVariables) {
        // When partials are ignored, the thrust vector need not implement IPartialDifferentiable,
        // and a result with respect to nothing is returned.
        if (this.m_ignorePartials) {
            return PartialDerivativesFixed.createPartialDerivativesWithRespectToNothing(this)
                                          .getPartialDerivativesEvaluator(independentVariables, group);
        }

        // Otherwise the thrust vector must implement IPartialDifferentiable, or validation throws
        // with a property message saying so.
        IPartialDifferentiable thrustAsPartialDifferentiable = this.getThrustVector() instanceof IPartialDifferentiable
            ? (IPartialDifferentiable)this.getThrustVector()
            : null;

        PropertyInvalidException.validateNonNull(thrustAsPartialDifferentiable, "ThrustVector",
                                                 Localization.getPropertyDoesNotImplementIPartialDifferentiable());

        return new PartialsEvaluator(this, thrustAsPartialDifferentiable.getPartialDerivativesEvaluator(independentVariables, group),
                                     independentVariables, group);
    }

    private static final class PartialsEvaluator extends agi.foundation.numericalmethods.advanced.PartialDerivativesEvaluator {
        private PartialDerivativesEvaluator m_partials;

        public PartialsEvaluator(@Nonnull IPartialDifferentiable parent, @Nonnull PartialDerivativesEvaluator ueThrustPartials,
                                 @Nonnull List<IPartialDifferentiable> independentVariables, @Nonnull EvaluatorGroup group) {
            // The thrust vector's independent variables become the children whose partials feed
            // this force's partials.
            super(group, independentVariables, parent, ueThrustPartials.getIndependentVariables());
            m_partials = ueThrustPartials;
        }

        private PartialsEvaluator(@Nonnull PartialsEvaluator original, @Nonnull CopyContext context) {
            super(original, context);
            m_partials = original.m_partials;
            updateEvaluatorReferences(context);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context) {
            m_partials = context.updateReference(m_partials);
        }

        @Override
        public Object clone(CopyContext context) {
            return new PartialsEvaluator(this, context);
        }

        @Override
        protected void dispose(boolean disposing) {
            if (disposing) {
                m_partials.close();
            }
        }

        @Override
        public Matrix evaluatePartialsOfChildren(@Nonnull JulianDate date) {
            // The force partials are the thrust vector's partials, because the force equals the
            // thrust vector.
            return m_partials.evaluate(date);
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
            return m_partials.isAvailable(date);
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection timeIntervals) {
            return m_partials.getAvailabilityIntervals(timeIntervals);
        }

        @Override
        public boolean getIsThreadSafe() {
            return m_partials.getIsThreadSafe();
        }

        @Override
        public boolean getIsTimeVarying() {
            return m_partials.getIsTimeVarying();
        }
    }
}
