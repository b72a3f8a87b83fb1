/*
 * Models a point whose position and velocity are integrated under a list of force models, and
 * builds the pieces a propagator needs: a state converter, an acceleration evaluator and a
 * partial-derivatives evaluator. Forces given as total force are scaled by the inverse of the mass
 * to become specific force (acceleration). Each resulting force evaluator is rotated into the
 * integration frame's axes when needed, and is tagged as fast (principal) or slow (perturbation).
 * Partial derivatives are the sum of each force's partials, with a rotation wrapped around any
 * force defined in other axes. Building the converter or the derivatives requires an
 * identification, at least one force, a mass and an integration frame.
 */
package agi.foundation.propagators;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.UnsupportedCaseException;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.ForceEvaluator;
import agi.foundation.celestial.ForceModel;
import agi.foundation.celestial.ForceScaled;
import agi.foundation.celestial.KindOfForce;
import agi.foundation.celestial.ResultantForceBuilder;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.CultureInfoHelper;
import agi.foundation.compatibility.IntHelper;
import agi.foundation.compatibility.ObjectHelper;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Matrix;
import agi.foundation.coordinates.Matrix3By3;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.AxesEvaluator;
import agi.foundation.geometry.AxesInAxes;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointPropagationParameter;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.geometry.Scalar;
import agi.foundation.geometry.ScalarExponent;
import agi.foundation.geometry.Vector;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.DerivativeMode;
import agi.foundation.numericalmethods.advanced.IPartialDifferentiable;
import agi.foundation.numericalmethods.advanced.PartialDerivativesEvaluator;
import agi.foundation.numericalmethods.advanced.PartialDerivativesSum;
import agi.foundation.propagators.advanced.CartesianStateElementConverter;
import agi.foundation.propagators.advanced.PropagationPointElement;
import agi.foundation.propagators.advanced.PropagationStateElementConverter;
import agi.foundation.propagators.advanced.PropagationStateElementEvaluator;
import agi.foundation.propagators.advanced.PropagationStateParameter;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeConstants;
import agi.foundation.time.TimeIntervalCollection;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Defines the dynamics of a point that experiences Newtonian forces.
 */
public class PropagationNewtonianPoint extends PropagationPointElement implements IPartialDifferentiable {
    //region Constructors

    /**
     * Initializes a new instance of the {@link PropagationNewtonianPoint} class.
     */
    public PropagationNewtonianPoint() {
        // Chains with a null identification, the Earth inertial frame of the current
        // central-bodies context, and zero position and velocity.
        this(null, CentralBodiesFacet.getFromContext().getEarth().getInertialFrame(), Cartesian.getZero(), Cartesian.getZero());
        // Replaces the null identification with the type name plus the hash code, so getConverter
        // and getDerivatives do not reject this instance for an empty identification.
        setIdentification(StringHelper.concat("PropagationNewtonianPoint", IntHelper.toString(this.hashCode(), CultureInfoHelper.getInvariantCulture())));
    }

    /**
     * Initializes a new instance of the {@link PropagationNewtonianPoint} class.
     *
     * @param identification Identification for the point.
     * @param frame The frame in which to define this points results.
     * @param initialPosition Initial position for this point.
     * @param initialVelocity Initial velocity for this point.
     */
    public PropagationNewtonianPoint(String identification, ReferenceFrame frame, @Nonnull Cartesian initialPosition, @Nonnull Cartesian initialVelocity) {
        // The license check runs before any field is assigned.
        ComponentLibrary.getOrbitPropagation().validateLicense();

        setIdentification(identification);
        // The list starts empty, but at least one force must be added before getConverter,
        // getDerivatives or getAccelerationVector is called.
        m_appliedForces = new ArrayList<ForceModel>();
        // The integration frame and state parameter are stored on this point parameter rather than
        // on this element, and their getters and setters delegate to it.
        m_point = new PointPropagationParameter();
        m_point.setIntegrationFrame(frame);
        setInitialPosition(initialPosition);
        setInitialVelocity(initialVelocity);
    }

    /**
     * Initializes a new instance of the {@link PropagationNewtonianPoint} class with the specified source instance. This is the constructor used by {@link #clone(CopyContext)}.
     *
     * @param source The instance to copy.
     * @param context The current copying context. Contains the data and logic necessary to ensure a proper copy.
     */
    protected PropagationNewtonianPoint(@Nonnull PropagationNewtonianPoint source, @Nonnull CopyContext context) {
        super(source, context);
        // Reference-type members go through the copy context, while the Cartesian values are
        // assigned directly.
        m_point = context.updateReference(source.m_point);
        m_initialPosition = source.m_initialPosition;
        m_initialVelocity = source.m_initialVelocity;
        m_mass = context.updateReference(source.m_mass);
        // A new list is created so that adding forces to the copy does not change the source, and
        // then each force reference is updated through the context.
        m_appliedForces = new ArrayList<ForceModel>(source.m_appliedForces);
        EvaluatorHelper.updateCollectionReferences(m_appliedForces, context);
    }

    @Override
    public Object clone(CopyContext context) {
        return new PropagationNewtonianPoint(this, context);
    }

    //endregion

    //region Public Methods
    //region Overrides

    @Override
    protected final boolean checkForSameDefinition(PropagationPointElement other) {
        // Compares every defining field and then defers to the typed overload, so a subclass can
        // add its own checks.
        PropagationNewtonianPoint casted = other instanceof PropagationNewtonianPoint ? (PropagationNewtonianPoint)other : null;
        return
            casted != null
            && areSameDefinition(m_initialVelocity, casted.m_initialVelocity)
            && areSameDefinition(m_initialPosition, casted.m_initialPosition)
            && collectionItemsAreSameDefinition(m_appliedForces, casted.m_appliedForces)
            && areSameDefinition(m_mass, casted.m_mass)
            && areSameDefinition(m_point, casted.m_point)
            && checkForSameDefinition(casted);
    }

    /**
     * Determines if this instance and another instance represent the same definition.
     *
     * @param other The other instance to check for equality. This parameter will never be null (use areSameDefinition(other) if the instance being checked could be null) and
     *        will always be of the same type or a derived type as this instance.
     * @return true if this instance and the other instance represent the same definition; otherwise, false.
     */
    protected boolean checkForSameDefinition(PropagationNewtonianPoint other) {
        // Returns true only when the other object is exactly this class, so a subclass must
        // override this to be considered equal to another instance.
        return other != null && other.getClass() == PropagationNewtonianPoint.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        // Combines a type-specific seed with the base hash and every field compared in
        // checkForSameDefinition, so equal definitions give equal hashes.
        return HashCode.combine(
            239869410, //Explicit type to force unique results
            super.computeCurrentDefinitionHashCode(),
            getDefinitionHashCode(m_initialPosition),
            getDefinitionHashCode(m_initialVelocity),
            getCollectionHashCode(m_appliedForces),
            getDefinitionHashCode(m_mass),
            getDefinitionHashCode(m_point));
    }

    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator) {
        // The point parameter, the forces and the mass are reported as dependencies, while the
        // initial position and velocity are plain values.
        super.enumerateDependencies(enumerator);
        enumerator.enumerate(m_point);
        enumerator.enumerateCollection(m_appliedForces);
        enumerator.enumerate(m_mass);
    }

    @Override
    protected void freezeAggregatedObjects() {
        super.freezeAggregatedObjects();
        // setIntegrationFrame and setStateParameter delegate to the point parameter without
        // calling throwIfFrozen, so freezing the point parameter is what stops them from changing
        // a frozen element.
        m_point.freeze();
    }

    /**
     * Gets the number of degrees of freedom for this element.
     */
    @Override
    public int getDimension() {
        // Three degrees of freedom, one per Cartesian axis; with getOrder returning 2, the element
        // carries both position and velocity for each axis.
        return 3;
    }

    /**
     * Gets the order of the derivatives used to define this Newtonian point. This value is always
     * 2 (i.e. position and velocity).
     */
    @Override
    public int getOrder() {
        return 2;
    }

    //endregion

    /**
     * Gets the initial position of the integration point.
     */
    @Nonnull
    public final Cartesian getInitialPosition() {
        return m_initialPosition;
    }
    /**
     * Sets the initial position of the integration point.
     *
     * @param value Position of the point.
     */
    public final void setInitialPosition(@Nonnull Cartesian value) {
        throwIfFrozen();
        m_initialPosition = value;
    }

    /**
     * Gets the initial velocity of the integration point.
     */
    @Nonnull
    public final Cartesian getInitialVelocity() {
        return m_initialVelocity;
    }
    /**
     * Sets the initial velocity of the integration point.
     *
     * @param value Velocity of the point.
     */
    public final void setInitialVelocity(@Nonnull Cartesian value) {
        throwIfFrozen();
        m_initialVelocity = value;
    }

    /**
     * Gets the point that is being integrated.
     */
    public Point getIntegrationPoint() {
        // The point parameter returned here must also implement IPartialDifferentiable when
        // createPartialEvaluator runs.
        return m_point;
    }

    @Override
    public PropagationStateParameter getStateParameter() {
        return m_point.getStateParameter();
    }

    @Override
    public void setStateParameter(PropagationStateParameter value) {
        m_point.setStateParameter(value);
    }

    /**
     * Gets the set of forces to be applied to the integration point.
     */
    public final List<ForceModel> getAppliedForces() {
        // Returns the stored list itself, so forces are added by mutating this list.
        return m_appliedForces;
    }

    /**
     * Gets the mass of the integration point.
     */
    public final Scalar getMass() {
        return m_mass;
    }
    /**
     * Sets the mass of the integration point.
     */
    public final void setMass(Scalar value) {
        // The mass may be left null here; getConverter and getDerivatives reject a null mass.
        throwIfFrozen();
        m_mass = value;
    }

    @Override
    public ReferenceFrame getIntegrationFrame() {
        return m_point.getIntegrationFrame();
    }
    public void setIntegrationFrame(ReferenceFrame value) {
        m_point.setIntegrationFrame(value);
    }

    /**
     * Gets the total acceleration(s) due to all applied forces.
     */
    public final Vector getAccelerationVector() {
        // An empty force list is rejected up front, because the first force seeds the sum below.
        if (getAppliedForces().size() == 0) throw new PropertyInvalidException("AppliedForces", PropertyInvalidException.PropertyCannotHaveZeroElements);

        // A specific force is already an acceleration and is used as is; any other kind is divided
        // by the mass. For example, a force of 10 with a mass of 2 contributes 5.
        Vector value = null;
        switch (getAppliedForces().get(0).getKind()) {
            case NEWTONIAN_SPECIFIC_FORCE:
                value = getAppliedForces().get(0).getForceVector();
                break;
            case NEWTONIAN_FORCE:
            case NEWTONIAN_REACTION_FORCE:
            default:
                value = Vector.divide(getAppliedForces().get(0).getForceVector(), getMass());
                break;
        }
        // The remaining forces follow the same rule. Unlike createEvaluator, an unrecognized kind
        // is treated as a total force and divided by the mass rather than rejected.
        for (int forceAppliedIndex = 1; forceAppliedIndex < getAppliedForces().size(); forceAppliedIndex++) {
            switch (getAppliedForces().get(forceAppliedIndex).getKind()) {
                case NEWTONIAN_SPECIFIC_FORCE:
                    value = Vector.add(value, getAppliedForces().get(forceAppliedIndex).getForceVector());
                    break;
                case NEWTONIAN_FORCE:
                case NEWTONIAN_REACTION_FORCE:
                default:
                    value = Vector.add(value, Vector.divide(getAppliedForces().get(forceAppliedIndex).getForceVector(), getMass()));
                    break;
            }
        }
        return value;
    }
    //endregion

    //region Package Internal Methods

    @Override
    public PropagationStateElementConverter getConverter(EvaluatorGroup group, @Nonnull Motion1<int[]> indices) {
        // The checks run in this order: identification, forces, mass, frame. getDerivatives
        // repeats them.
        if (StringHelper.isNullOrEmpty(getIdentification())) {
            throw new PropertyInvalidException("Identification", PropertyInvalidException.PropertyMustBeSet);
        }

        if (getAppliedForces().size() == 0) {
            throw new PropertyInvalidException("AppliedForces", Localization.getNewtonianPositionMustHaveForce());
        }

        PropertyInvalidException.validateNonNull(getMass(), "Mass");
        PropertyInvalidException.validateNonNull(getIntegrationFrame(), "IntegrationFrame");

        // Registers the state indices with the point parameter in this group before the converter
        // is built.
        PointPropagationParameter.configureIndicesOnEvaluator(group, m_point, indices);

        // The converter is seeded with the initial position as the value and the initial velocity
        // as its first derivative.
        return new CartesianStateElementConverter(getIdentification(), indices,
                new Motion1<Cartesian>(getInitialPosition(), getInitialVelocity()));
    }

    @Override
    public PropagationStateElementEvaluator getDerivatives(EvaluatorGroup group) {
        if (StringHelper.isNullOrEmpty(getIdentification())) {
            throw new PropertyInvalidException("Identification", PropertyInvalidException.PropertyMustBeSet);
        }

        if (getAppliedForces().size() == 0) {
            throw new PropertyInvalidException("AppliedForces", Localization.getNewtonianPositionMustHaveForce());
        }

        PropertyInvalidException.validateNonNull(getMass(), "Mass");
        PropertyInvalidException.validateNonNull(getIntegrationFrame(), "IntegrationFrame");

        // The evaluator is built through the group callback, so the group controls when
        // createEvaluator actually runs.
        return group.createEvaluator(new EvaluatorGroup.Callback0<PropagationStateElementEvaluator>(this, "createEvaluator", EvaluatorGroup.class) {
            @Override
            public PropagationStateElementEvaluator invoke(EvaluatorGroup group) {
                return createEvaluator(group);
            }
        });
    }

    @Nonnull
    private final PropagationStateElementEvaluator createEvaluator(@Nonnull EvaluatorGroup group) {
        // These three lists stay parallel: entry i of each holds a force evaluator, its rotation
        // into the integration axes (or null) and its fast flag, all appended together.
        ArrayList<ForceEvaluator> specificForces = new ArrayList<ForceEvaluator>();

        ArrayList<AxesEvaluator> specificForceTransform = new ArrayList<AxesEvaluator>();

        ArrayList<Boolean> fastForce = new ArrayList<Boolean>();

        for (ForceModel model : m_appliedForces) {
            ForceModel itemToEvaluate = model;

            switch (model.getKind()) {
                case NEWTONIAN_SPECIFIC_FORCE:
                    //No need to convert
                    itemToEvaluate = model;
                    break;
                case NEWTONIAN_FORCE:
                case NEWTONIAN_REACTION_FORCE:
                    // A total force becomes a specific force by scaling it with the mass raised to
                    // the power -1. For example, a mass of 4 gives a factor of 0.25.
                    itemToEvaluate = new ForceScaled(model, new ScalarExponent(getMass(), Scalar.toScalar(-1.0)), KindOfForce.NEWTONIAN_SPECIFIC_FORCE);
                    break;
                default:
                    // Unlike getAccelerationVector, any kind other than the three handled ones is
                    // rejected here.
                    throw new UnsupportedCaseException();
            }

            // A fresh builder for each model keeps its principal and perturbation parts separate
            // from those of the other models.
            ResultantForceBuilder builder = new ResultantForceBuilder();

            itemToEvaluate.buildForceEvaluator(builder, group);

            // Principal parts are integrated on the fast path, and perturbation parts in the loop
            // below on the slow path.
            for (ForceEvaluator eval : builder.getPrincipalForces()) {
                //Principal forces are marked as fast.
                fastForce.add(true);
                specificForces.add(eval);
                addSpecificTransform(group, eval, specificForceTransform);
            }

            for (ForceEvaluator eval : builder.getPerturbationForces()) {
                //Perturbation forces are marked as slow.
                fastForce.add(false);
                specificForces.add(eval);
                addSpecificTransform(group, eval, specificForceTransform);
            }
        }

        //Can't have all slow forces, so if none of the forces are fast assume they are all fast.
        if (!fastForce.contains(true)) {
            // For example, flags [false, false] from two perturbation parts become [true, true],
            // so a principal evaluation still includes them.
            for (int fastForceIndex = 0; fastForceIndex < fastForce.size(); fastForceIndex++) {
                fastForce.set(fastForceIndex, true);
            }
        }

        // The lists are handed over directly; the evaluator's copy constructor is the only place
        // they are duplicated.
        return new AccelerationEvaluator(group, fastForce, specificForces, specificForceTransform);

    }

    private final void addSpecificTransform(@Nonnull EvaluatorGroup group, @Nonnull ForceEvaluator force, @Nonnull ArrayList<AxesEvaluator> specificForceTransform) {
        // Gets the rotation from the axes the force is defined in to the integration axes.
        AxesEvaluator transform = GeometryTransformer.getAxesTransformation(force.getDefinedIn(), getIntegrationFrame().getAxes(), group);
        // A rotation that does not vary in time and equals identity at J2000 is the identity at
        // every time, so one sample suffices. It is then stored as null, letting addDerivatives
        // skip the rotation.
        if (!transform.getIsTimeVarying() && UnitQuaternion.equals(transform.evaluate(TimeConstants.J2000), UnitQuaternion.getIdentity())) {
            transform = null;
        }

        specificForceTransform.add(transform);
    }

    /**
     * Sums the enabled specific forces into the three acceleration slots of the derivative array,
     * filtered by derivative mode.
     */
    private static final class AccelerationEvaluator extends PropagationStateElementEvaluator {

        public AccelerationEvaluator(@Nonnull EvaluatorGroup group, @Nonnull ArrayList<Boolean> fastForce, @Nonnull ArrayList<ForceEvaluator> force, @Nonnull ArrayList<AxesEvaluator> transformers) {
            super(group);
            m_isFast = fastForce;
            m_specificForces = force;
            m_specificForceTransform = transformers;
        }

        private AccelerationEvaluator(@Nonnull AccelerationEvaluator source, @Nonnull CopyContext context) {
            super(source, context);

            // The lists are duplicated so the copy's reference updates do not alter the source's
            // lists.
            m_isFast = new ArrayList<Boolean>(source.m_isFast);
            m_specificForces = new ArrayList<ForceEvaluator>(source.m_specificForces);
            m_specificForceTransform = new ArrayList<AxesEvaluator>(source.m_specificForceTransform);

            updateEvaluatorReferences(context);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context) {
            EvaluatorHelper.updateCollectionReferences(m_specificForces, context);
            EvaluatorHelper.updateCollectionReferences(m_specificForceTransform, context);
        }

        @Override
        public Object clone(CopyContext context) {
            return new AccelerationEvaluator(this, context);
        }

        @Override
        protected void dispose(boolean disposing) {
            // The flag makes a repeated dispose a no-op.
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;

                EvaluatorHelper.dispose(m_specificForces);
                EvaluatorHelper.dispose(m_specificForceTransform);
            }
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals) {
            // The intervals pass first through the force evaluators and then through the
            // transforms, each step working on the previous result.
            intervals = EvaluatorHelper.getAvailabilityIntervals(intervals, m_specificForces);
            intervals = EvaluatorHelper.getAvailabilityIntervals(intervals, m_specificForceTransform);
            return intervals;
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate time) {
            return EvaluatorHelper.allEvaluatorsAreAvailable(time, m_specificForces) && EvaluatorHelper.allEvaluatorsAreAvailable(time, m_specificForceTransform);
        }

        @Override
        public boolean getIsTimeVarying() {
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_specificForces) || EvaluatorHelper.anyEvaluatorIsTimeVarying(m_specificForceTransform);
        }

        @Override
        public boolean getIsThreadSafe() {
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_specificForces) && EvaluatorHelper.allEvaluatorsAreThreadSafe(m_specificForceTransform);
        }

        /**
         * PERTURBATION_EVALUATION sums only slow entries, PRINCIPAL_EVALUATION only fast ones, and
         * any other mode sums all of them. With flags [true, false], a principal call uses only
         * entry 0.
         */
        public void addDerivatives(@Nonnull JulianDate time, @Nonnull DerivativeMode mode, @Nonnull PropagationStateArray derivativesToUpdate) {
            Cartesian force = Cartesian.getZero();
            for (int i = 0; i < m_specificForces.size(); i++) {
                boolean isFast = m_isFast.get(i);
                if (isFast && mode == DerivativeMode.PERTURBATION_EVALUATION) {
                    continue;//fast, but we only are evaluating slow
                }
                if (!isFast && mode == DerivativeMode.PRINCIPAL_EVALUATION) {
                    continue;//slow, but only evaluate fast
                }

                ForceEvaluator eval = m_specificForces.get(i);
                AxesEvaluator axes = m_specificForceTransform.get(i);

                // A null transform means the force is already expressed in the integration axes.
                if (axes == null) {
                    force = Cartesian.add(force, eval.evaluate(time));
                } else {
                    UnitQuaternion transform = axes.evaluate(time);
                    // The force vector is rotated from its own axes into the integration axes
                    // before it is accumulated.
                    force = Cartesian.add(force, eval.evaluate(time).rotate(transform));
                }
            }

            // Adds to whatever the array already holds at indices 0 to 2 (x, y, z acceleration)
            // instead of overwriting it.
            derivativesToUpdate.set(0, derivativesToUpdate.get(0) + force.getX());
            derivativesToUpdate.set(1, derivativesToUpdate.get(1) + force.getY());
            derivativesToUpdate.set(2, derivativesToUpdate.get(2) + force.getZ());
        }

        @Nonnull
        private ArrayList<Boolean> m_isFast;
        @Nonnull
        private ArrayList<ForceEvaluator> m_specificForces;
        @Nonnull
        private ArrayList<AxesEvaluator> m_specificForceTransform;
        private boolean m_isDisposed;
    }

    //endregion

    //region IPartialDifferentiable Members

    /**
     * {@inheritDoc}
     */
    @Override
    public final PartialDerivativesEvaluator getPartialDerivativesEvaluator(List<IPartialDifferentiable> independentVariables, EvaluatorGroup group) {
        // Both arguments are checked before the group is used.
        if (independentVariables == null) {
            throw new ArgumentNullException("independentVariables");
        }

        if (group == null) {
            throw new ArgumentNullException("group");
        }

        // The independent variables are passed through the callback, so the group can build a
        // separate evaluator for each set.
        return group.createEvaluator(new EvaluatorGroup.Callback1<PartialDerivativesEvaluator, List<IPartialDifferentiable>>(this, "createPartialEvaluator",
            EvaluatorGroup.class, List.class) {
            @Override
            public PartialDerivativesEvaluator invoke(EvaluatorGroup group, List<IPartialDifferentiable> independentVariables) {
                return createPartialEvaluator(group, independentVariables);
            }
        }, independentVariables);
    }

    @Nonnull
    private final PartialDerivativesEvaluator createPartialEvaluator(@Nonnull EvaluatorGroup group, @Nonnull List<IPartialDifferentiable> independentVariables) {
        // Each force's partials are added to this sum, with this element as its subject.
        PartialDerivativesSum sum = new PartialDerivativesSum();

        sum.setSubject(this);

        // The integration point must support partial derivatives; otherwise this fails before any
        // force is examined.
        IPartialDifferentiable point = getIntegrationPoint() instanceof IPartialDifferentiable ? (IPartialDifferentiable)getIntegrationPoint() : null;
        if (point == null) {
            throw new PropertyInvalidException("IntegrationPoint", Localization.getPropertyDoesNotImplementIPartialDifferentiable());
        }

        for (int forceAppliedIndex = 0; forceAppliedIndex < getAppliedForces().size(); forceAppliedIndex++) {
            ForceModel force = getAppliedForces().get(forceAppliedIndex);
            // Non-specific forces are scaled by 1/mass, the same factor as the exponent form in
            // createEvaluator. For example, a mass of 2 gives 0.5.
            if (getAppliedForces().get(forceAppliedIndex).getKind() != KindOfForce.NEWTONIAN_SPECIFIC_FORCE) {
                //Convert force to specific force
                force = new ForceScaled(force, Scalar.divide(Scalar.toScalar(1.0), getMass()), KindOfForce.NEWTONIAN_SPECIFIC_FORCE);
            }

            // The force evaluator is created only to read the axes the force is defined in. It is
            // then dropped from the group's dependency tracking.
            ForceEvaluator forceEval = force.getForceEvaluator(group);
            Axes forceAxes = forceEval.getDefinedIn();
            group.forgetDependency(forceEval);

            IPartialDifferentiable partials = force instanceof IPartialDifferentiable ? (IPartialDifferentiable)force : null;

            // Each force must implement partial derivatives itself; the error reports the index of
            // the first force that does not.
            if (partials == null) {
                throw new IllegalStateException(Localization.appliedForceMustImplementPartialDerivatives(Integer.valueOf(forceAppliedIndex)));
            }

            // This compares axes by definition, unlike addSpecificTransform, which compares the
            // evaluated rotation with identity.
            if (!areSameDefinition(forceAxes, getIntegrationFrame().getAxes())) {
                //Need to transform the force to our integration axes frame
                partials = new TransformedPartial(partials, partials, new AxesInAxes(getIntegrationFrame().getAxes(), forceAxes));
            }

            sum.getPartialsToSum().add(partials);
        }

        // The summed partials are evaluated with respect to the requested independent variables.
        return sum.getPartialDerivativesEvaluator(independentVariables, group);
    }

    /**
     * Wraps a force's partials so that its 3-row partial matrix is rotated into other axes before
     * use.
     */
    private static final class TransformedPartial implements IPartialDifferentiable {
        public TransformedPartial(IPartialDifferentiable subject, IPartialDifferentiable id, Axes transformation) {
            m_forceID = id;
            m_subject = subject;
            m_transformation = transformation;
        }

        /**
         * Equal when the subject, the id and the axes all match by definition.
         */
        public final boolean isSameDefinition(Object other) {
            if (ObjectHelper.referenceEquals(this, other)) {
                return true;
            }
            TransformedPartial casted = other instanceof TransformedPartial ? (TransformedPartial)other : null;
            return casted != null
                && DefinitionalObject.areSameDefinition(m_subject, casted.m_subject)
                && DefinitionalObject.areSameDefinition(m_forceID, casted.m_forceID)
                && DefinitionalObject.areSameDefinition(m_transformation, casted.m_transformation);
        }

        public final int getDefinitionHashCode() {
            // The hash is computed lazily and cached; 0 marks "not computed", so a combined hash
            // of exactly 0 is recomputed on every call.
            if (m_hashCode == 0) {
                m_hashCode = HashCode.combine(
                    1298374821,
                    DefinitionalObject.getDefinitionHashCode(m_subject),
                    DefinitionalObject.getDefinitionHashCode(m_forceID),
                    DefinitionalObject.getDefinitionHashCode(m_transformation));
            }

            return m_hashCode;
        }

        /**
         * Three rows, one per acceleration component.
         */
        public final int getDimension() {
            return 3;
        }

        @Override
        public final PartialDerivativesEvaluator getPartialDerivativesEvaluator(List<IPartialDifferentiable> independentVariables, EvaluatorGroup group) {
            return group.createEvaluator(new EvaluatorGroup.Callback1<PartialDerivativesEvaluator, List<IPartialDifferentiable>>(this, "createPartialEvaluator",
                EvaluatorGroup.class, List.class) {
                @Override
                public PartialDerivativesEvaluator invoke(EvaluatorGroup group, List<IPartialDifferentiable> independentVariables) {
                    return createPartialEvaluator(group, independentVariables);
                }
            }, independentVariables);
        }

        private final PartialDerivativesEvaluator createPartialEvaluator(@Nonnull EvaluatorGroup group, @Nonnull List<IPartialDifferentiable> independentVariables) {
            // The evaluator takes the subject, the id's own partials evaluator and the evaluator
            // of the axes transformation.
            return new TransformedPartial.PartialsEvaluator(group, m_subject, m_forceID.getPartialDerivativesEvaluator(independentVariables, group), m_transformation.getEvaluator(), independentVariables);
        }

        private IPartialDifferentiable m_subject;
        private static final class PartialsEvaluator extends PartialDerivativesEvaluator {
            public PartialsEvaluator(
                    @Nonnull EvaluatorGroup group,
                    @Nonnull IPartialDifferentiable id,
                    @Nonnull PartialDerivativesEvaluator partialEvaluator,
                    AxesEvaluator transform,
                    @Nonnull List<IPartialDifferentiable> independentVariables) {
                    // The base class receives the independent variables reported by the wrapped
                    // evaluator.
                    super(group, independentVariables, id, partialEvaluator.getIndependentVariables());
                m_originalForce = partialEvaluator;
                m_transformation = transform;
            }

            private PartialsEvaluator(@Nonnull PartialsEvaluator source, @Nonnull CopyContext context) {
                super(source, context);
                m_originalForce = source.m_originalForce;
                m_transformation = source.m_transformation;

                updateEvaluatorReferences(context);
            }

            @Override
            public void updateEvaluatorReferences(CopyContext context) {
                m_originalForce = context.updateReference(m_originalForce);
                m_transformation = context.updateReference(m_transformation);
            }

            @Override
            public Object clone(CopyContext context) {
                return new PartialsEvaluator(this, context);
            }

            @Override
            protected void dispose(boolean disposing) {
                if (!m_isDisposed && disposing) {
                    m_isDisposed = true;
                    // Closes both wrapped evaluators, which this evaluator treats as owned.
                    m_originalForce.close();
                    m_transformation.close();
                }
            }

            @Override
            public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals) {
                return EvaluatorHelper.getAvailabilityIntervals(intervals, m_originalForce, m_transformation);
            }

            @Override
            public boolean isAvailable(@Nonnull JulianDate time) {
                return EvaluatorHelper.allEvaluatorsAreAvailable(time, m_originalForce, m_transformation);
            }

            @Override
            public boolean getIsTimeVarying() {
                return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_originalForce, m_transformation);
            }

            @Override
            public boolean getIsThreadSafe() {
                return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_originalForce, m_transformation);
            }

            public Matrix evaluatePartialsOfChildren(@Nonnull JulianDate time) {
                UnitQuaternion transform = m_transformation.evaluate(time);
                // The quaternion is turned into a 3 by 3 rotation matrix and left-multiplies the
                // force's 3 by n partial matrix. Every column is rotated, so a 3 by 6 input gives
                // a 3 by 6 result.
                return Matrix.multiply(new Matrix3By3(transform), m_originalForce.evaluate(time));
            }

            private PartialDerivativesEvaluator m_originalForce;
            private AxesEvaluator m_transformation;
            private boolean m_isDisposed;
        }

        private IPartialDifferentiable m_forceID;

        private Axes m_transformation;

        private int m_hashCode;
    }
    /**
     * These defaults are replaced in both constructors.
     */
    @Nonnull private Cartesian m_initialPosition = new Cartesian();

    @Nonnull private Cartesian m_initialVelocity = new Cartesian();
    @Nonnull private ArrayList<ForceModel> m_appliedForces;
    /**
     * Stays null until setMass is called or it is copied from a source.
     */
    private Scalar m_mass;
    private PointPropagationParameter m_point;

    //endregion
}
