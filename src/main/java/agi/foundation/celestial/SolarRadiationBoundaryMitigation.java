/*
 * Smooths numerically propagated trajectories across shadow boundaries by running, after each main
 * propagation step, a small auxiliary propagation of a correction vector. The public corrector
 * holds the configuration: state position element, central body, gravitational parameter, solar
 * radiation force and mass. Once validated, it builds an SRPBoundaryCorrectorEvaluator. That
 * evaluator archives the step's start and end states and masses, and classifies the eclipse type
 * at both step ends for each occluding body. It then locates boundary crossing times by false
 * position and integrates a correction whose derivative comes from SRPBoundaryCorrectionVector.
 * The per-body corrections are summed and returned as position and velocity offsets, while
 * velocity and acceleration offsets are written into an optional caller-supplied array.
 */
package agi.foundation.celestial;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.IEvaluator;
import agi.foundation.IEvaluator1;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Matrix3By3;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.geometry.ArchivedPoint;
import agi.foundation.geometry.ArchivedScalar;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.AxesEvaluator;
import agi.foundation.geometry.CartesianInterpolationEvaluationInformation;
import agi.foundation.geometry.CartesianInterpolationStateParameter;
import agi.foundation.geometry.CartesianParameter;
import agi.foundation.geometry.DoubleInterpolationEvaluationInformation;
import agi.foundation.geometry.DoubleInterpolationStateParameter;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.InterpolationEvaluationInformation;
import agi.foundation.geometry.ParameterizedPoint;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.PointVectorToPoint;
import agi.foundation.geometry.Scalar;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.geometry.Vector;
import agi.foundation.geometry.VectorEvaluator;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.IIsTimeVarying;
import agi.foundation.infrastructure.IParameterizedEvaluator1;
import agi.foundation.infrastructure.IThreadAware;
import agi.foundation.infrastructure.ParameterAction;
import agi.foundation.infrastructure.ParameterizedMotionEvaluator1;
import agi.foundation.numericalmethods.DerivativeMode;
import agi.foundation.numericalmethods.RungeKuttaFehlberg78Integrator;
import agi.foundation.numericalmethods.advanced.Interpolator;
import agi.foundation.numericalmethods.advanced.LagrangePolynomialApproximation;
import agi.foundation.propagators.NumericalPropagator;
import agi.foundation.propagators.NumericalPropagatorDefinition;
import agi.foundation.propagators.PropagationStateArray;
import agi.foundation.propagators.PropagationVector;
import agi.foundation.propagators.advanced.PropagationEvaluationInformation;
import agi.foundation.propagators.advanced.PropagationPointElement;
import agi.foundation.propagators.advanced.PropagationStageParameter;
import agi.foundation.propagators.advanced.PropagationStateCorrectionEvaluator;
import agi.foundation.propagators.advanced.PropagationStateCorrector;
import agi.foundation.propagators.advanced.PropagationStateParameter;
import agi.foundation.propagators.advanced.PropagationStepInformation;
import agi.foundation.time.Duration;
import agi.foundation.time.IAvailability;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeConstants;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Overrides the position change in a sequence of numerically propagated
 * <see cref="PropagationStateArray"/> samples that would move the state from the
 * sunlit region to shadow or vice-versa, relative to the occluding bodies on the specified state parameter.
 * <remarks>
 * This correction is designed to smoothen out and predict the sharp boundary transitions between
 * sunlight and the shadow regions during propagation from the current time step
 * to the next time step.  This object forces the position elements to change smoothly across the boundary.
 * </remarks>
 */
public class SolarRadiationBoundaryMitigation extends PropagationStateCorrector {

    /**
     * Propagation element being corrected; the evaluator reads its state parameter, integration
     * frame and identification, and its identification becomes the single entry reported by
     * getIdentifications.
     */
    private PropagationPointElement m_predictedPosition;

    /**
     * Time-varying mass; the evaluator parameterizes its evaluator with the main propagation state
     * so it can be sampled at both ends of each step.
     */
    private Scalar m_mass;
    /**
     * Body whose inertial axes define the correction vector and which is always placed first among
     * the occluding bodies considered.
     */
    private CentralBody m_centralBody;
    /**
     * Gravitational parameter passed to both two-body gravity models; it must be greater than zero
     * when an evaluator is requested.
     */
    private double m_gravitationalParameter;
    /**
     * Solar radiation force whose occultation factor supplies the illuminating body, vector type
     * and occluding bodies, and whose reflectivity, area and luminosity are copied into the
     * correction forces.
     */
    private SimpleSolarRadiationForce m_forceToCorrect;


    /**
     * Instantiates a new <see cref="SolarRadiationBoundaryMitigation"/> instance.
     *
     * @param statePosition The <see cref="PropagationPointElement"/> object whose current propagation position will be queried and corrected.
     * @param centralBody The <see cref="CentralBody"/> object whose gravitational force is used to span the boundary cone.
     * @param gravitationalParameter The gravitational parameter of <paramref name="centralBody"/>.
     * @param forceToCorrect The <see cref="SimpleSolarRadiationForce"/> object whose occluding bodies will be considered during correction.
     * @param mass The <see cref="Scalar"/> object whose time-varying value represents the mass used in force calculations.
     */
    public SolarRadiationBoundaryMitigation(PropagationPointElement statePosition, CentralBody centralBody, double gravitationalParameter, SimpleSolarRadiationForce forceToCorrect, Scalar mass) {
        // The license check runs before any field is assigned, so construction without an orbit
        // propagation license fails with nothing stored.
        ComponentLibrary.getOrbitPropagation().validateLicense();

        m_predictedPosition = statePosition;
        m_mass = mass;
        m_forceToCorrect = forceToCorrect;
        m_centralBody = centralBody;
        m_gravitationalParameter = gravitationalParameter;
    }

    /**
     * Initializes a new instance of the <see cref="SolarRadiationBoundaryMitigation"/> class
     * by performing a deep copy of an existing <see cref="SolarRadiationBoundaryMitigation"/> instance.
     *
     * @param source The existing <see cref="SolarRadiationBoundaryMitigation"/> instance to be copied.
     * @param context The copy context that controls how the object is copied.
     */
    protected SolarRadiationBoundaryMitigation(@Nonnull SolarRadiationBoundaryMitigation source, @Nonnull CopyContext context) {
        // Reference fields go through context.updateReference so that objects shared within one
        // copy operation map to the same copies; the gravitational parameter is a primitive and is
        // copied as is.
        super(source, context);
        m_centralBody = context.updateReference(source.m_centralBody);
        m_forceToCorrect = context.updateReference(source.m_forceToCorrect);
        m_gravitationalParameter = source.m_gravitationalParameter;
        m_mass = context.updateReference(source.m_mass);
        m_predictedPosition = context.updateReference(source.m_predictedPosition);
    }

    /**
     * Creates a duplicate of the current <see cref="SolarRadiationBoundaryMitigation"/> instance.
     *
     * @param context The copy context that controls how the object is cloned.
     * @return An object that is a duplicate of the current instance.
     */
    public Object clone(CopyContext context) {
        return new SolarRadiationBoundaryMitigation(this, context);
    }

    /**
     * Returns a value indicating whether the definition of another
     * <see cref="SolarRadiationBoundaryMitigation"/> matches the definition of the current instance.
     *
     * @param other Another object with which to compare definitions.
     * @return <c>true</c> if <paramref name="other"/> has the same definition as the current instance.
     */
    protected final boolean checkForSameDefinition(PropagationStateCorrector other) {
        // Matches only when every configured field has the same definition and the other object
        // passes the exact-class check in the overload below.
        SolarRadiationBoundaryMitigation rhs = other instanceof SolarRadiationBoundaryMitigation ? (SolarRadiationBoundaryMitigation) other : null;
        return rhs != null &&
                areSameDefinition(m_centralBody, rhs.m_centralBody) &&
                areSameDefinition(m_forceToCorrect, rhs.m_forceToCorrect) &&
                areSameDefinition(m_gravitationalParameter, rhs.m_gravitationalParameter) &&
                areSameDefinition(m_mass, rhs.m_mass) &&
                areSameDefinition(m_predictedPosition, rhs.m_predictedPosition) &&
                checkForSameDefinition(rhs);
    }

    /**
     * Requires the exact runtime class, so an instance of a subclass never matches this class
     * unless the subclass overrides this check.
     */
    protected boolean checkForSameDefinition(@Nullable SolarRadiationBoundaryMitigation rhs) {
        return rhs != null && rhs.getClass() == SolarRadiationBoundaryMitigation.class;
    }

    /**
     * Computes the definition hash code for the current instance.
     *
     * @return The definition hash code.
     */
    @Override
    protected int computeCurrentDefinitionHashCode() {
        // Combines a fixed seed with the base hash and the definition hash of each field compared
        // in checkForSameDefinition, so two instances with equal definitions get equal hashes.
        return HashCode.combine(1910957035, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_centralBody), getDefinitionHashCode(m_forceToCorrect), getDefinitionHashCode(m_gravitationalParameter), getDefinitionHashCode(m_mass), getDefinitionHashCode(m_predictedPosition));
    }

    /**
     * Enumerates via a callback method all of the direct dependencies of this object.
     *
     * @param enumerator A callback method that should be called for each direct dependency of this object.
     */
    public void enumerateDependencies(DependencyEnumerator enumerator) {
        // Only object-valued fields are enumerated; the gravitational parameter is a double and
        // has no dependencies.
        super.enumerateDependencies(enumerator);
        enumerator.enumerate(m_centralBody);
        enumerator.enumerate(m_forceToCorrect);
        enumerator.enumerate(m_mass);
        enumerator.enumerate(m_predictedPosition);
    }

    /**
     * Gets a reference to the <see cref="PropagationPointElement"/> object whose current propagation step
     * in <see cref="SolarRadiationBoundaryMitigation"/> is being queried and corrected.
     */
    public final PropagationPointElement getStatePosition() {
        return m_predictedPosition;
    }

    /**
     * Like every setter here, throwIfFrozen rejects changes once the object is frozen; no value is
     * validated until an evaluator is requested.
     */
    public final void setStatePosition(PropagationPointElement value) {
        throwIfFrozen();
        m_predictedPosition = value;
    }

    /**
     * Gets the gravitational parameter of <see cref="CentralBody"/>, for the boundary cone calculations.
     */
    public final double getGravitationalParameter() {
        return m_gravitationalParameter;
    }

    /**
     * Accepts any value here; zero or negative values are rejected later by
     * getCorrectionEvaluator.
     */
    public final void setGravitationalParameter(double value) {
        throwIfFrozen();
        m_gravitationalParameter = value;
    }

    /**
     * Gets the <see cref="SimpleSolarRadiationForce"/> instance on the trajectory whose behavior is being smoothened
     * (i.e., the propagating trajectory that is likely to encounter sharp boundaries during propagation).
     */
    public final SimpleSolarRadiationForce getForceToCorrect() {
        return m_forceToCorrect;
    }

    public final void setForceToCorrect(SimpleSolarRadiationForce value) {
        throwIfFrozen();
        m_forceToCorrect = value;
    }

    /**
     * Gets the <see cref="CentralBody"/> object on the trajectory whose behavior is being smoothened
     * (i.e., the propagating trajectory that is likely to encounter sharp boundaries during propagation).
     */
    public final CentralBody getCentralBody() {
        return m_centralBody;
    }

    public final void setCentralBody(CentralBody value) {
        throwIfFrozen();
        m_centralBody = value;
    }

    /**
     * Gets the <see cref="Scalar"/> object to be used in force calculations.
     */
    public final Scalar getMass() {
        return m_mass;
    }

    public final void setMass(Scalar value) {
        throwIfFrozen();
        m_mass = value;
    }

    /**
     * Creates the correction evaluator for this corrector.
     *
     * @return A new correction evaluator for this corrector.
     */
    @Nonnull
    public PropagationStateCorrectionEvaluator getCorrectionEvaluator() {
        // Uses a fresh group, so the returned evaluator shares no evaluators with any other group.
        return getCorrectionEvaluator(new EvaluatorGroup());
    }

    /**
     * Creates a correction evaluator for this corrector.
     *
     * @param group The EvaluatorGroup to place the evaluator in.
     * @return A new correction evaluator for this corrector.
     */
    public PropagationStateCorrectionEvaluator getCorrectionEvaluator(EvaluatorGroup group) {
        // Checks run in a fixed order: group, then each required property, then the occultation
        // factor type, then the gravitational parameter. The first failure decides which exception
        // the caller sees.
        if (group == null) {
            throw new ArgumentNullException("group");
        }

        PropertyInvalidException.validateNonNull(getStatePosition(), "StatePosition");
        PropertyInvalidException.validateNonNull(getCentralBody(), "CentralBody");
        PropertyInvalidException.validateNonNull(getMass(), "Mass");
        PropertyInvalidException.validateNonNull(getForceToCorrect(), "ForceToCorrect");

        // The boundary search needs the regulated dual cone's angle helpers and eclipse type
        // evaluators, so any other occultation factor type raises IllegalStateException.
        if (!(m_forceToCorrect.getOccultationFactor() instanceof ScalarOccultationRegulatedDualCone)) {
            throw new IllegalStateException(Localization.getBoundaryMitigationRequiresRegulatedDualCone());
        }

        PropertyInvalidException.validateGreaterThanZero(getGravitationalParameter(), "GravitationalParameter");
        // Construction is handed to the group through a callback that calls createEvaluator with
        // that group.
        return group.createEvaluator(new EvaluatorGroup.Callback0<PropagationStateCorrectionEvaluator>(this, "createEvaluator", new Class[]{EvaluatorGroup.class}) {
            @Override
            public PropagationStateCorrectionEvaluator invoke(EvaluatorGroup group) {
                return SolarRadiationBoundaryMitigation.this.createEvaluator(group);
            }
        });
    }

    @Nonnull
    private PropagationStateCorrectionEvaluator createEvaluator(@Nonnull EvaluatorGroup group) {
        // Reads the current property values at creation time; the evaluator holds those objects,
        // not this corrector.
        return new SRPBoundaryCorrectorEvaluator(group, getStatePosition(), getCentralBody(), getGravitationalParameter(), getForceToCorrect(), getMass());
    }

    /**
     * Vector whose value is the difference in acceleration between a corrected state and a
     * predicted state. The corrected state uses a plain dual cone occultation and two-body gravity
     * at the corrected position. The predicted state uses a regulated dual cone and two-body
     * gravity at the predicted position.
     */
    private static final class SRPBoundaryCorrectionVector extends Vector {
        private Axes m_axes;
        private Scalar m_mass;
        private TwoBodyGravity m_predicted2BodyForce;
        private TwoBodyGravity m_corrected2BodyForce;
        private SimpleSolarRadiationForce m_predictedSRPForce;
        private SimpleSolarRadiationForce m_correctedSRPForce;

        public SRPBoundaryCorrectionVector(Point predictedPosition,
                                           Point predictionSRPConePoint, Point correctedPosition, Scalar mass,
                                           CentralBody centralBody,
                                           double gravitationalParameter,
                                           SimpleSolarRadiationForce forceToCorrect,
                                           CentralBody[] occludingBodies,
                                           PropagationStageParameter stageParameter) {
            // The correction vector is expressed in the central body's inertial axes.
            m_axes = centralBody.getInertialFrame().getAxes();
            // The predicted occultation is evaluated at the prediction cone point. It is tied to
            // the stage parameter so its value can follow the auxiliary propagation's stage.
            ScalarOccultationRegulatedDualCone predictedOccultationFactor = new ScalarOccultationRegulatedDualCone(
                    forceToCorrect.getOccultationFactor().getIlluminatingBody(), predictionSRPConePoint, occludingBodies);
            predictedOccultationFactor.setVectorType(forceToCorrect.getOccultationFactor().getVectorType());
            predictedOccultationFactor.setPhaseParameter(stageParameter);

            // The corrected occultation is evaluated at the corrected position, which is the
            // archived start position plus the integrated correction.
            ScalarOccultationDualCone occultationFactor = new ScalarOccultationDualCone(
                    forceToCorrect.getOccultationFactor().getIlluminatingBody(), correctedPosition, occludingBodies);
            occultationFactor.setVectorType(forceToCorrect.getOccultationFactor().getVectorType());

            m_mass = mass;

            // Both forces copy reflectivity, area, luminosity and reflectivity type from the force
            // being corrected, so they differ only in their occultation factor.
            m_predictedSRPForce = new SimpleSolarRadiationForce(predictedOccultationFactor, forceToCorrect.getCoefficientOfReflectivity(), forceToCorrect.getReferenceArea());
            m_predictedSRPForce.setLuminosity(forceToCorrect.getLuminosity());
            m_predictedSRPForce.setCoefficientOfReflectivityType(forceToCorrect.getCoefficientOfReflectivityType());

            m_correctedSRPForce = new SimpleSolarRadiationForce(occultationFactor, forceToCorrect.getCoefficientOfReflectivity(), forceToCorrect.getReferenceArea());
            m_correctedSRPForce.setLuminosity(forceToCorrect.getLuminosity());
            m_correctedSRPForce.setCoefficientOfReflectivityType(forceToCorrect.getCoefficientOfReflectivityType());

            // Gravity at the predicted and corrected positions; their difference is added to the
            // solar pressure term in the evaluator.
            m_predicted2BodyForce = new TwoBodyGravity(predictedPosition, centralBody, gravitationalParameter);
            m_corrected2BodyForce = new TwoBodyGravity(correctedPosition, centralBody, gravitationalParameter);
        }

        /**
         * Initializes a new instance of the <see cref="SolarRadiationBoundaryMitigation.SRPBoundaryCorrectionVector"/> class
         * by performing a deep copy of an existing <see cref="SolarRadiationBoundaryMitigation.SRPBoundaryCorrectionVector"/>  instance.
         *
         * @param value The existing <see cref="SolarRadiationBoundaryMitigation.SRPBoundaryCorrectionVector"/>  instance to be copied.
         * @param context The copy context that controls how the object is copied.
         */
        private SRPBoundaryCorrectionVector(@Nonnull SRPBoundaryCorrectionVector value, @Nonnull CopyContext context) {
            // Each reference is remapped through the copy context so shared objects stay shared in
            // the copy.
            super(value, context);
            m_axes = context.updateReference(value.m_axes);
            m_mass = context.updateReference(value.m_mass);
            m_predicted2BodyForce = context.updateReference(value.m_predicted2BodyForce);
            m_corrected2BodyForce = context.updateReference(value.m_corrected2BodyForce);
            m_predictedSRPForce = context.updateReference(value.m_predictedSRPForce);
            m_correctedSRPForce = context.updateReference(value.m_correctedSRPForce);
        }

        /**
         * Creates a duplicate of the current <see cref="SolarRadiationBoundaryMitigation.SRPBoundaryCorrectionVector"/> instance.
         *
         * @param context The copy context that controls how the object is cloned.
         * @return An object that is a duplicate of the current instance.
         */
        public Object clone(CopyContext context) {
            return new SRPBoundaryCorrectionVector(this, context);
        }

        /**
         * Returns a value indicating whether the definition of another
         * <see cref="SolarRadiationBoundaryMitigation.SRPBoundaryCorrectionVector"/> matches the definition of the current instance.
         *
         * @param other Another object with which to compare definitions.
         * @return <c>true</c> if <paramref name="other"/> has the same definition as the current instance.
         */
        @Override
        protected final boolean checkForSameDefinition(Vector other) {
            // Compares all six fields, including mass, so two vectors match only if both force
            // pairs and both gravity models match.
            SRPBoundaryCorrectionVector rhs = other instanceof SRPBoundaryCorrectionVector ? (SRPBoundaryCorrectionVector) other : null;
            return rhs != null &&
                    areSameDefinition(m_axes, rhs.m_axes) &&
                    areSameDefinition(m_predicted2BodyForce, rhs.m_predicted2BodyForce) &&
                    areSameDefinition(m_corrected2BodyForce, rhs.m_corrected2BodyForce) &&
                    areSameDefinition(m_predictedSRPForce, rhs.m_predictedSRPForce) &&
                    areSameDefinition(m_correctedSRPForce, rhs.m_correctedSRPForce) &&
                    areSameDefinition(m_mass, rhs.m_mass);
        }

        /**
         * Computes the definition hash code for the current instance.
         *
         * @return The definition hash code.
         */
        @Override
        protected int computeCurrentDefinitionHashCode() {
            // Hashes the same fields compared in checkForSameDefinition, keeping equal definitions
            // at equal hashes.
            return HashCode.combine(-157547250, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_axes), getDefinitionHashCode(m_mass), getDefinitionHashCode(m_predicted2BodyForce), getDefinitionHashCode(m_corrected2BodyForce), getDefinitionHashCode(m_predictedSRPForce), getDefinitionHashCode(m_correctedSRPForce));
        }

        /**
         * Enumerates via a callback method all of the direct dependencies of this object.
         *
         * @param enumerator A callback method that should be called for each direct dependency of this object.
         */
        public void enumerateDependencies(DependencyEnumerator enumerator) {
            super.enumerateDependencies(enumerator);
            enumerator.enumerate(m_axes);
            enumerator.enumerate(m_mass);
            enumerator.enumerate(m_predicted2BodyForce);
            enumerator.enumerate(m_corrected2BodyForce);
            enumerator.enumerate(m_predictedSRPForce);
            enumerator.enumerate(m_correctedSRPForce);
        }

        /**
         * Freezes all aggregated objects of the current instance.
         */
        @Override
        protected void freezeAggregatedObjects() {
            // Freezes every aggregated object so that none can change once this vector is frozen.
            super.freezeAggregatedObjects();
            m_axes.freeze();
            m_corrected2BodyForce.freeze();
            m_correctedSRPForce.freeze();
            m_mass.freeze();
            m_predicted2BodyForce.freeze();
            m_predictedSRPForce.freeze();
        }

        /**
         * Creates an evaluator for this instance that is used during actual calculations.
         *
         * @param group The EvaluatorGroup to place the evaluator in.
         * @return A new evaluator for this instance.
         */
        @Override
        public VectorEvaluator getEvaluator(EvaluatorGroup group) {
            if (group == null) {
                throw new ArgumentNullException("group");
            }

            // Construction is deferred to the group through a callback that calls createEvaluator
            // with that group.
            return group.createEvaluator(new EvaluatorGroup.Callback0<VectorEvaluator>(this, "createEvaluator", new Class[]{EvaluatorGroup.class}) {
                @Override
                public VectorEvaluator invoke(EvaluatorGroup group) {
                    return SRPBoundaryCorrectionVector.this.createEvaluator(group);
                }
            });
        }

        private VectorEvaluator createEvaluator(EvaluatorGroup group) {
            // Hands over the stored axes, mass and the four force models; the evaluator builds its
            // own sub-evaluators from them.
            return new SRPCorrectionVectorEvaluator(group, m_axes, m_mass, m_predicted2BodyForce, m_corrected2BodyForce, m_predictedSRPForce, m_correctedSRPForce);
        }


        /**
         * Computes, at a given time, the rotated solar pressure difference plus the gravity
         * difference, from ten sub-evaluators created in the same group.
         */
        private static final class SRPCorrectionVectorEvaluator extends VectorEvaluator {
            @Nonnull
            private Axes m_definedIn;
            private boolean m_isDisposed;
            @Nonnull
            private ForceEvaluator m_predicted2BodyEvaluator;
            @Nonnull
            private ForceEvaluator m_corrected2BodyEvaluator;
            @Nonnull
            private ScalarEvaluator m_massEvaluator;
            @Nonnull
            private ScalarEvaluator m_occultationFactorEvaluator;
            @Nonnull
            private PointEvaluator m_positionEvaluator;
            @Nonnull
            private ScalarEvaluator m_coefficientEvaluator;
            @Nonnull
            private ScalarEvaluator m_referenceAreaEvaluator;
            @Nonnull
            private ScalarEvaluator m_luminosityEvaluator;
            /**
             * Evaluates the predicted (regulated) occultation factor; it is combined with the
             * corrected factor in evaluate.
             */
            @Nonnull
            private ScalarEvaluator m_startStepOccultationFactorEvaluator;
            /**
             * Rotation from the illuminating body's inertial axes to the axes of the corrected
             * gravity evaluator, applied to the solar pressure term.
             */
            @Nonnull
            private AxesEvaluator m_srpAxesTo2BodyAxesEvaluator;

            /**
             * Initializes a new instance.
             *
             * @param group The EvaluatorGroup to place the evaluator in.
             */
            public SRPCorrectionVectorEvaluator(@Nonnull EvaluatorGroup group, @Nonnull Axes definedIn,
                                                @Nonnull Scalar mass, @Nonnull TwoBodyGravity predicted2BodyForce,
                                                @Nonnull TwoBodyGravity corrected2BodyForce,
                                                @Nonnull SimpleSolarRadiationForce predictedSRPForce,
                                                @Nonnull SimpleSolarRadiationForce correctedSRPForce) {
                super(group);
                m_definedIn = definedIn;

                // All sub-evaluators are created in the same group as this evaluator, so copies
                // made with one context can remap them together.
                m_massEvaluator = mass.getEvaluator(group);
                m_predicted2BodyEvaluator = predicted2BodyForce.getForceEvaluator(group);
                m_corrected2BodyEvaluator = corrected2BodyForce.getForceEvaluator(group);

                m_occultationFactorEvaluator = correctedSRPForce.getOccultationFactor().getEvaluator(group);
                // The corrected position is observed from the illuminating body's inertial frame,
                // which is the input calculateUnOccultedForce takes.
                m_positionEvaluator = GeometryTransformer.observePoint(corrected2BodyForce.getTargetPoint(), correctedSRPForce.getOccultationFactor().getIlluminatingBody().getInertialFrame(), group);
                m_startStepOccultationFactorEvaluator = predictedSRPForce.getOccultationFactor().getEvaluator(group);

                // For the black body type the coefficient evaluator returns the configured
                // coefficient plus one; for example, a coefficient of 0.3 is evaluated as 1.3.
                if (correctedSRPForce.getCoefficientOfReflectivityType() == CoefficientOfReflectivityType.BLACK_BODY) {
                    m_coefficientEvaluator = Scalar.add(correctedSRPForce.getCoefficientOfReflectivity(), Scalar.toScalar(1.0)).getEvaluator(group);
                } else {
                    m_coefficientEvaluator = correctedSRPForce.getCoefficientOfReflectivity().getEvaluator(group);
                }

                m_referenceAreaEvaluator = correctedSRPForce.getReferenceArea().getEvaluator(group);
                m_luminosityEvaluator = correctedSRPForce.getLuminosity().getEvaluator(group);

                // Target axes come from the corrected gravity evaluator, so the solar term ends up
                // in the same axes as the gravity terms it is added to.
                m_srpAxesTo2BodyAxesEvaluator = GeometryTransformer.getAxesTransformation(correctedSRPForce.getOccultationFactor().getIlluminatingBody().getInertialFrame().getAxes(), m_corrected2BodyEvaluator.getDefinedIn(), group);
            }

            @SuppressWarnings({"SameParameterValue"})
            private SRPCorrectionVectorEvaluator(@Nonnull SRPCorrectionVectorEvaluator value, @Nonnull CopyContext context) {
                // Copies every evaluator reference first and then remaps them all through
                // updateEvaluatorReferences, so the clone uses the copies made in the same
                // context.
                super(value, context);
                m_definedIn = context.updateReference(value.m_definedIn);
                m_predicted2BodyEvaluator = value.m_predicted2BodyEvaluator;
                m_corrected2BodyEvaluator = value.m_corrected2BodyEvaluator;
                m_massEvaluator = value.m_massEvaluator;
                m_occultationFactorEvaluator = value.m_occultationFactorEvaluator;
                m_positionEvaluator = value.m_positionEvaluator;
                m_coefficientEvaluator = value.m_coefficientEvaluator;
                m_referenceAreaEvaluator = value.m_referenceAreaEvaluator;
                m_luminosityEvaluator = value.m_luminosityEvaluator;
                m_startStepOccultationFactorEvaluator = value.m_startStepOccultationFactorEvaluator;
                m_srpAxesTo2BodyAxesEvaluator = value.m_srpAxesTo2BodyAxesEvaluator;

                updateEvaluatorReferences(context);
            }

            /**
             * Updates references to other evaluators that have been copied with a clone context.
             *
             * @param context The context used to clone all the evaluator objects together.
             */
            public void updateEvaluatorReferences(CopyContext context) {
                m_predicted2BodyEvaluator = context.updateReference(m_predicted2BodyEvaluator);
                m_corrected2BodyEvaluator = context.updateReference(m_corrected2BodyEvaluator);
                m_massEvaluator = context.updateReference(m_massEvaluator);
                m_occultationFactorEvaluator = context.updateReference(m_occultationFactorEvaluator);
                m_positionEvaluator = context.updateReference(m_positionEvaluator);
                m_coefficientEvaluator = context.updateReference(m_coefficientEvaluator);
                m_referenceAreaEvaluator = context.updateReference(m_referenceAreaEvaluator);
                m_luminosityEvaluator = context.updateReference(m_luminosityEvaluator);
                m_startStepOccultationFactorEvaluator = context.updateReference(m_startStepOccultationFactorEvaluator);
                m_srpAxesTo2BodyAxesEvaluator = context.updateReference(m_srpAxesTo2BodyAxesEvaluator);
            }

            public Object clone(CopyContext context) {
                return new SRPCorrectionVectorEvaluator(this, context);
            }

            protected void dispose(boolean disposing) {
                // The flag makes disposal happen once; later calls, or calls with disposing false,
                // do nothing.
                if (!m_isDisposed && disposing) {
                    m_isDisposed = true;
                    m_predicted2BodyEvaluator.close();
                    m_corrected2BodyEvaluator.close();
                    m_massEvaluator.close();
                    m_occultationFactorEvaluator.close();
                    m_positionEvaluator.close();
                    m_coefficientEvaluator.close();
                    m_referenceAreaEvaluator.close();
                    m_luminosityEvaluator.close();
                    m_startStepOccultationFactorEvaluator.close();
                    m_srpAxesTo2BodyAxesEvaluator.close();
                }
            }

            /**
             * Gets the intervals of time over which the evaluator will return valid values.
             *
             * @param boundingInterval Specifies the bounding interval over which intervals are needed.  Intervals outside this interval are ignored.
             * @return The intervals of time over which the evaluator will return valid values.
             */
            public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection boundingInterval) {
                // The result is the intersection of the availability of all ten sub-evaluators
                // within the bounding interval.
                return EvaluatorHelper.getAvailabilityIntervals(boundingInterval,
                        new IAvailability[]{
                                m_predicted2BodyEvaluator, m_corrected2BodyEvaluator, m_massEvaluator,
                                m_occultationFactorEvaluator, m_positionEvaluator, m_coefficientEvaluator,
                                m_referenceAreaEvaluator, m_luminosityEvaluator, m_startStepOccultationFactorEvaluator,
                                m_srpAxesTo2BodyAxesEvaluator});
            }

            /**
             * Gets a value indicating whether evaluating the evaluator at a given time will result in a valid value.
             *
             * @param time The time to query.
             * @return <c>true</c> if the evaluator will return a valid value at the given time; otherwise, <c>false</c>.
             */
            @Override
            public boolean isAvailable(@Nonnull JulianDate time) {
                // True only when every one of the ten sub-evaluators is available at the time.
                return EvaluatorHelper.allEvaluatorsAreAvailable(time,
                        new IAvailability[]{
                                m_predicted2BodyEvaluator, m_corrected2BodyEvaluator, m_massEvaluator,
                                m_occultationFactorEvaluator, m_positionEvaluator, m_coefficientEvaluator,
                                m_referenceAreaEvaluator, m_luminosityEvaluator, m_startStepOccultationFactorEvaluator,
                                m_srpAxesTo2BodyAxesEvaluator});
            }

            /**
             * Gets a value indicating whether the evaluator's value changes with the passage of time.
             *
             * @return <c>true</c> if the evaluator's value changes with the passage of time; <c>false</c> if the evaluator always returns a single, constant value.
             */
            public boolean getIsTimeVarying() {
                // Time-varying if any sub-evaluator is time-varying.
                return EvaluatorHelper.anyEvaluatorIsTimeVarying(new IIsTimeVarying[]{
                        m_predicted2BodyEvaluator, m_corrected2BodyEvaluator, m_massEvaluator,
                        m_occultationFactorEvaluator, m_positionEvaluator, m_coefficientEvaluator,
                        m_referenceAreaEvaluator, m_luminosityEvaluator, m_startStepOccultationFactorEvaluator,
                        m_srpAxesTo2BodyAxesEvaluator});
            }

            /**
             * Gets a value indicating whether the evaluator methods may be called concurrently from multiple threads.
             *
             * @return <c>true</c> if evaluator methods may be called concurrently.  Otherwise, <c>false</c>.
             */
            public boolean getIsThreadSafe() {
                // Thread-safe only if all ten sub-evaluators are.
                return EvaluatorHelper.allEvaluatorsAreThreadSafe(new IThreadAware[]{
                        m_predicted2BodyEvaluator, m_corrected2BodyEvaluator, m_massEvaluator,
                        m_occultationFactorEvaluator, m_positionEvaluator, m_coefficientEvaluator,
                        m_referenceAreaEvaluator, m_luminosityEvaluator, m_startStepOccultationFactorEvaluator,
                        m_srpAxesTo2BodyAxesEvaluator});
            }

            /**
             * Evaluates the value at the given time.
             *
             * @param time The time to evaluate.
             * @return The corrected cartesian value.
             */
            @Nonnull
            public Cartesian evaluate(@Nonnull JulianDate time) {
                // Both gravity accelerations and the mass are sampled at the same time as the
                // occultation factors, so all terms describe one instant.
                Cartesian predictedGravity = m_predicted2BodyEvaluator.evaluate(time);
                Cartesian correctedGravity = m_corrected2BodyEvaluator.evaluate(time);
                double mass = m_massEvaluator.evaluate(time);
                // The predicted factor minus one, so a fully lit predicted factor of 1 contributes
                // 0 here.
                double startStepFactor = m_startStepOccultationFactorEvaluator.evaluate(time) - 1;
                // The scale is (predicted - 1) + (1 - corrected), which equals predicted minus
                // corrected. For example, predicted 1 and corrected 0.4 give 0 + 0.6 = 0.6 times
                // the unoccluded force divided by mass. Equal factors give zero, leaving only the
                // gravity difference.
                Cartesian correctionAcceleration = Cartesian.multiply(startStepFactor + (1 - m_occultationFactorEvaluator.evaluate(time)), Cartesian.divide(SimpleSolarRadiationForce.calculateUnOccultedForce(m_positionEvaluator.evaluate(time), m_coefficientEvaluator.evaluate(time), m_referenceAreaEvaluator.evaluate(time), m_luminosityEvaluator.evaluate(time)), mass));
                UnitQuaternion correctionDirection = m_srpAxesTo2BodyAxesEvaluator.evaluate(time);

                // Returns the rotated solar term plus corrected gravity minus predicted gravity.
                return Cartesian.subtract(Cartesian.add((new Matrix3By3(correctionDirection)).multiply(correctionAcceleration), correctedGravity), predictedGravity);
            }

            /**
             * Evaluates the derivative of the value with respect to time at the given time.
             *
             * @param time The time to evaluate.
             * @param parameterDerivativeOrder The derivative of the parameterized equations of motion which will be computed.
             * @return The derivative of the value with respect to time at the given time.
             */
            @Nonnull
            public Motion1<Cartesian> evaluate(@Nonnull JulianDate time, int parameterDerivativeOrder) {
                // The result carries only the value from evaluate(time); parameterDerivativeOrder
                // does not change it.
                return new Motion1<>(evaluate(time));
            }

            /**
             * Gets the axes in which this vector is defined, over time.
             */
            public TimeIntervalCollection1<Axes> getDefinedInIntervals() {
                // The vector is defined in the same axes at all times.
                return createConstantDefinedIn(m_definedIn);
            }
        }
    }

    /**
     * Propagation correction evaluator. After each main step it finds where the trajectory crosses
     * shadow boundaries of each occluding body and integrates a correction vector across those
     * times. The summed corrections are then returned.
     */
    private static final class SRPBoundaryCorrectorEvaluator extends PropagationStateCorrectionEvaluator {
        /**
         * Instantiates a new instance of <see cref="SolarRadiationBoundaryMitigation.SRPBoundaryCorrectorEvaluator()"/>
         *
         * @param group The group into which the correction evaluator will be placed.
         * @param predictedPosition The propagation element whose position is corrected.
         * @param centralBody The central body casting the shadow.
         * @param gravitationalParameter The gravitational parameter for <paramref name="centralBody"/>.
         * @param forceToCorrect The force being corrected.
         * @param mass The <see cref="Scalar"/> representing <paramref name="forceToCorrect"/>'s mass,
         */
        public SRPBoundaryCorrectorEvaluator(@Nonnull EvaluatorGroup group, @Nonnull PropagationPointElement predictedPosition,
                                             @Nonnull CentralBody centralBody, double gravitationalParameter,
                                             @Nonnull SimpleSolarRadiationForce forceToCorrect, @Nonnull Scalar mass) {
            super(group);
            // The state and stage parameters are shared by the auxiliary propagator, the
            // correction vector and the regulated cones, so all of them read the same auxiliary
            // propagation.
            PropagationStateParameter auxPar = new PropagationStateParameter();
            PropagationStageParameter phasePar = new PropagationStageParameter();
            // Exactly one identification is reported: that of the corrected position element.
            ArrayList<String> list = new ArrayList<>(1);
            list.add(predictedPosition.getIdentification());
            m_identifications = list;

            // Mass is parameterized by the main propagation's state parameter. Missing and surplus
            // parameters are allowed, so it can be evaluated from an evaluation information that
            // holds the step's whole overall state.
            m_timeStepMassEvaluator = group.parameterize(mass.getEvaluator(group), predictedPosition.getStateParameter(), ParameterAction.of(ParameterAction.ALLOW_MISSING_PARAMETERS, ParameterAction.ALLOW_SURPLUS_PARAMETERS));

            m_correctionVectorID = "correctionVector";
            // The start position is interpolated from m_archivedPointInfo, which correctAfterStep
            // refills with the step's two states.
            ArchivedPoint startPosition = new ArchivedPoint(new CartesianInterpolationStateParameter(), predictedPosition.getIntegrationFrame());
            // The end position is a point whose value is supplied as a parameter; it is the
            // prediction cone point of the correction vector.
            ParameterizedPoint endPosition = new ParameterizedPoint(new CartesianParameter(), predictedPosition.getIntegrationFrame());
            ArchivedScalar startMass = new ArchivedScalar(new DoubleInterpolationStateParameter());
            // Two zero Cartesians give a position and velocity correction that start at zero.
            PropagationVector correctionVector = new PropagationVector(new Cartesian[]{Cartesian.getZero(), Cartesian.getZero()});
            // Including the highest derivative makes the converted state carry acceleration as a
            // third entry, which correctAfterStep reads with get(2).
            correctionVector.setIncludeHighestDerivativeInOutput(true);
            correctionVector.setIdentification(m_correctionVectorID);
            correctionVector.setPropagationAxes(predictedPosition.getIntegrationFrame().getAxes());
            correctionVector.setStateParameter(auxPar);
            // The corrected position is the archived start position offset by the integrated
            // position correction, which couples the correction to its own derivative.
            PointVectorToPoint correctedPosition = new PointVectorToPoint(correctionVector.getIntegrationValue(), startPosition);
            CentralBody[] occludingBodies;
            // The array is sized so the central body appears once. For example, occluding bodies
            // {central, B} give length 2, and {B} alone gives length 2 as well (size 1 + 1).
            if (forceToCorrect.getOccultationFactor().getOccludingBodies().contains(centralBody)) {
                occludingBodies = new CentralBody[forceToCorrect.getOccultationFactor().getOccludingBodies().size()];
            } else {
                occludingBodies = new CentralBody[forceToCorrect.getOccultationFactor().getOccludingBodies().size() + 1];
            }
            // the central body always comes first, followed by the remaining occluding bodies
            occludingBodies[0] = centralBody;

            // i walks the configured occluding bodies, while j fills slots from 1 onward, skipping
            // any entry equal to the central body. With {B, central, C}, the result is [central,
            // B, C].
            for (int i = 0, j = 1; i < forceToCorrect.getOccultationFactor().getOccludingBodies().size(); i++) {
                if (!forceToCorrect.getOccultationFactor().getOccludingBodies().get(i).equals(centralBody)) {
                    occludingBodies[j] = forceToCorrect.getOccultationFactor().getOccludingBodies().get(i);
                    j++;
                }
            }

            // The correction vector's derivative is the acceleration difference. It is built from
            // the archived start, the parameterized end point, the corrected position, the
            // archived mass and the ordered occluding bodies.
            correctionVector.setVectorDerivative(new SRPBoundaryCorrectionVector(
                    startPosition, endPosition, correctedPosition, startMass,
                    centralBody, gravitationalParameter, forceToCorrect,
                    occludingBodies, phasePar));
            // The auxiliary propagator integrates only the correction vector, using a
            // Runge-Kutta-Fehlberg 7(8) integrator with a 60 second initial step and a J2000
            // epoch.
            NumericalPropagatorDefinition propagatorDef = new NumericalPropagatorDefinition();
            propagatorDef.getIntegrationElements().add(correctionVector);
            propagatorDef.setIntegrator(new RungeKuttaFehlberg78Integrator());
            propagatorDef.getIntegrator().setInitialStepSize(60.0);
            propagatorDef.setEpoch(TimeConstants.J2000);
            propagatorDef.setStateParameter(auxPar);
            propagatorDef.setPhaseParameter(phasePar);
            // Initial conditions are not computed on creation; correctAfterStep resets the
            // propagator to its stored initial state at each search start time.
            propagatorDef.setComputeInitialConditionsOnCreation(false);

            m_propagator = propagatorDef.createPropagatorWithoutComputingAuxiliaryState(group);

            // One Lagrange interpolator is shared by both archives. Each uses 7 points; positions
            // carry one derivative (velocity) and mass carries none.
            Interpolator interpolator = (new LagrangePolynomialApproximation()).getInterpolator();
            m_archivedPointInfo = new CartesianInterpolationEvaluationInformation(interpolator, 7, 1);
            m_archivedScalarInfo = new DoubleInterpolationEvaluationInformation(interpolator, 7, 0);
            // Starts as zero position and velocity; each call to correctAfterStep replaces it with
            // the step's initial state.
            m_previousInfo = new Motion1<>(new Cartesian[]{Cartesian.getZero(), Cartesian.getZero()});

            // This regulated cone at the start position is built only to obtain the per-body
            // geometry evaluators, shapes and eclipse type evaluators used by the boundary search.
            ScalarOccultationRegulatedDualCone occultation = new ScalarOccultationRegulatedDualCone(forceToCorrect.getOccultationFactor().getIlluminatingBody(), startPosition, occludingBodies);
            occultation.setVectorType(forceToCorrect.getOccultationFactor().getVectorType());
            occultation.setPhaseParameter(phasePar);
            // Single-element arrays serve as output slots for evaluatorCreationHelper, which fills
            // index 0 of each.
            ArrayList<VectorEvaluator>[] platformToOccluding = new ArrayList[]{null};
            ArrayList<VectorEvaluator>[] platformToIlluminating = new ArrayList[]{null};
            ArrayList<Ellipsoid>[] occludingShapes = new ArrayList[]{null};
            Ellipsoid[] illuminatingShape = new Ellipsoid[]{null};
            occultation.evaluatorCreationHelper(group, occultation.getVectorType(), platformToOccluding, platformToIlluminating, occludingShapes, illuminatingShape);

            m_illuminatingShape = illuminatingShape[0];
            m_occludingShapes = occludingShapes[0];
            m_platformToIlluminating = platformToIlluminating[0];
            m_platformToOccluding = platformToOccluding[0];

            m_eclipseTypeEvaluators = new ArrayList<>();
            List<?> eclipseTypeEvaluators = occultation.getEclipseTypeEvaluators(group);

            // One eclipse type evaluator per occluding body, in occludingBodies order. Index i
            // must address the same body in every per-body list used by correctAfterStep and
            // findShadowBounds.
            for (int i = 0; i < occludingBodies.length; i++) {
                // Each evaluator is parameterized by the start point's interpolation state, so it
                // is evaluated against m_archivedPointInfo.
                m_eclipseTypeEvaluators.add(group.parameterize((IEvaluator1<EclipseType>) eclipseTypeEvaluators.get(i), startPosition.getStateParameter()));
            }

            // Parameterized with a position and velocity Motion1; correctAfterStep feeds it the
            // step's initial state.
            m_previousPosition = group.parameterize(endPosition.getEvaluator(group), endPosition.getParameter());

            // Parameterized with the mass archive, so the mass follows the interpolated samples of
            // the current step.
            m_massEvaluator = group.parameterize(startMass.getEvaluator(group), startMass.getStateParameter());
        }

        private SRPBoundaryCorrectorEvaluator(@Nonnull SRPBoundaryCorrectorEvaluator value, @Nonnull CopyContext context) {
            super(value, context);

            // The body count is taken from the shape list; the other per-body lists are copied to
            // the same length.
            int numberOfOccludingBodies = value.m_occludingShapes.size();
            m_platformToOccluding = new ArrayList<>();
            m_platformToIlluminating = new ArrayList<>();
            m_occludingShapes = new ArrayList<>();
            m_eclipseTypeEvaluators = new ArrayList<>();

            // The auxiliary propagator and both archives are cloned, because they hold state that
            // changes on each call.
            m_propagator = (NumericalPropagator) value.m_propagator.clone(context);
            m_previousPosition = value.m_previousPosition;
            m_massEvaluator = value.m_massEvaluator;
            m_timeStepMassEvaluator = value.m_timeStepMassEvaluator;

            // Builds new lists so the copy's lists are independent; their entries are remapped
            // afterwards by updateEvaluatorReferences.
            for (int i = 0; i < numberOfOccludingBodies; i++) {
                m_platformToOccluding.add(value.m_platformToOccluding.get(i));
                m_platformToIlluminating.add(value.m_platformToIlluminating.get(i));
                m_occludingShapes.add(value.m_occludingShapes.get(i));
                m_eclipseTypeEvaluators.add(value.m_eclipseTypeEvaluators.get(i));
            }

            m_identifications = value.m_identifications;
            m_correctionVectorID = value.m_correctionVectorID;
            m_previousTime = value.m_previousTime;
            m_previousInfo = value.m_previousInfo;
            m_illuminatingShape = value.m_illuminatingShape;
            m_isCylindricalModel = value.m_isCylindricalModel;
            m_archivedPointInfo = (CartesianInterpolationEvaluationInformation) value.m_archivedPointInfo.clone(context);
            m_archivedScalarInfo = (DoubleInterpolationEvaluationInformation) value.m_archivedScalarInfo.clone(context);

            updateEvaluatorReferences(context);
        }

        /**
         * Updates references to other evaluators that have been copied with a clone context.
         *
         * @param context The context used to clone all the evaluator objects together.
         */
        public void updateEvaluatorReferences(CopyContext context) {
            // Remaps every per-body evaluator list and the three parameterized evaluators to their
            // copies in the given context.
            EvaluatorHelper.updateCollectionReferences(m_platformToOccluding, context);
            EvaluatorHelper.updateCollectionReferences(m_platformToIlluminating, context);
            EvaluatorHelper.updateCollectionReferences(m_eclipseTypeEvaluators, context);
            m_previousPosition = context.updateReference(m_previousPosition);
            m_massEvaluator = context.updateReference(m_massEvaluator);
            m_timeStepMassEvaluator = context.updateReference(m_timeStepMassEvaluator);
        }

        public Object clone(CopyContext context) {
            return new SRPBoundaryCorrectorEvaluator(this, context);
        }

        protected void dispose(boolean disposing) {
            // The flag makes disposal happen once; later calls, or calls with disposing false, do
            // nothing.
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;
                EvaluatorHelper.dispose(m_platformToOccluding);
                EvaluatorHelper.dispose(m_platformToIlluminating);
                EvaluatorHelper.dispose(m_eclipseTypeEvaluators);
                m_archivedPointInfo.close();
                m_archivedScalarInfo.close();
            }
        }

        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection boundingInterval) {
            // Availability is the intersection of the three per-body evaluator lists, nested so
            // that each narrows the previous result.
            return EvaluatorHelper.getAvailabilityIntervals(EvaluatorHelper.getAvailabilityIntervals(EvaluatorHelper.getAvailabilityIntervals(boundingInterval,
                    m_platformToOccluding),
                    m_platformToIlluminating),
                    m_eclipseTypeEvaluators);
        }

        public boolean isAvailable(@Nonnull JulianDate time) {
            // Available only when every per-body geometry and eclipse type evaluator is available
            // at the time.
            return EvaluatorHelper.allEvaluatorsAreAvailable(time, m_platformToOccluding) &&
                    EvaluatorHelper.allEvaluatorsAreAvailable(time, m_platformToIlluminating) &&
                    EvaluatorHelper.allEvaluatorsAreAvailable(time, m_eclipseTypeEvaluators);
        }

        public boolean getIsThreadSafe() {
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_platformToOccluding) &&
                    EvaluatorHelper.allEvaluatorsAreThreadSafe(m_platformToIlluminating) &&
                    EvaluatorHelper.allEvaluatorsAreThreadSafe(m_eclipseTypeEvaluators);
        }

        public IEvaluator getCachingWrapper() {
            // Returns itself, so callers get no separate caching wrapper.
            return this;
        }

        public List<String> getIdentifications() {
            return m_identifications;
        }

        private ArrayList<String> m_identifications;

        @Nonnull
        public PropagationStateArray correctAfterStep(@Nonnull PropagationStepInformation information, @Nullable PropagationStateArray correctedStateToUpdate) {
            // The initial step time is kept in a field because it seeds the search brackets below.
            m_previousTime = information.getInitialTime();
            JulianDate currentTime = information.getFinalTime();
            // Tolerance, in seconds, on the change between successive false-position estimates in
            // findShadowBounds.
            double precision = m_isCylindricalModel ? 0.001 : 0.01;
            double seconds = 0;
            // Indices 0-2 of each state are read as position and 3-5 as velocity.
            Cartesian predictedPosition = new Cartesian(information.getFinalState().get(0), information.getFinalState().get(1), information.getFinalState().get(2));
            Cartesian predictedVelocity = new Cartesian(information.getFinalState().get(3), information.getFinalState().get(4), information.getFinalState().get(5));
            Cartesian initialPosition = new Cartesian(information.getInitialState().get(0), information.getInitialState().get(1), information.getInitialState().get(2));
            Cartesian initialVelocity = new Cartesian(information.getInitialState().get(3), information.getInitialState().get(4), information.getInitialState().get(5));
            m_previousInfo = new Motion1<>(initialPosition, initialVelocity);
            // Samples at the step's two times are added or replaced, so the start point and
            // eclipse evaluators interpolate this step's states.
            m_archivedPointInfo.addOrReplaceElement(m_previousTime, initialPosition, initialVelocity);
            m_archivedPointInfo.addOrReplaceElement(currentTime, predictedPosition, predictedVelocity);
            // Both evaluation informations use full evaluation with zero-filled derivative arrays,
            // since they only feed the mass evaluator.
            PropagationEvaluationInformation initialEvaluationInfo = new PropagationEvaluationInformation(DerivativeMode.FULL_EVALUATION, information.getInitialTime(), seconds, information.getInitialState().getOverallState(), new double[information.getInitialState().getOverallState().length]);
            PropagationEvaluationInformation currentEvaluationInfo = new PropagationEvaluationInformation(DerivativeMode.FULL_EVALUATION, information.getFinalTime(), seconds, information.getFinalState().getOverallState(), new double[information.getFinalState().getOverallState().length]);
            double initialMass = m_timeStepMassEvaluator.evaluate(m_previousTime, initialEvaluationInfo);
            double currentMass = m_timeStepMassEvaluator.evaluate(currentTime, currentEvaluationInfo);
            m_archivedScalarInfo.addOrReplaceElement(m_previousTime, initialMass);
            m_archivedScalarInfo.addOrReplaceElement(currentTime, currentMass);
            // Supplies the step's initial position and velocity as the end point's parameter; the
            // returned value is discarded.
            m_previousPosition.evaluate(m_previousTime, m_previousInfo);
            m_massEvaluator.evaluate(m_previousTime, m_archivedScalarInfo);
            Cartesian correctedPosition = Cartesian.getZero();
            Cartesian correctedVelocity = Cartesian.getZero();
            Cartesian correctedAcceleration = Cartesian.getZero();

            // Corrections from all occluding bodies are summed into one position, velocity and
            // acceleration.
            for (int i = 0; i < m_occludingShapes.size(); i++) {
                EclipseType currentEclipseType = m_eclipseTypeEvaluators.get(i).evaluate(information.getFinalTime(), m_archivedPointInfo);
                EclipseType previousEclipseType = m_eclipseTypeEvaluators.get(i).evaluate(information.getInitialTime(), m_archivedPointInfo);
                Motion1<Cartesian> correction = new Motion1<>(Cartesian.getZero(), Cartesian.getZero(), Cartesian.getZero());
                // Steps that stay in one eclipse type other than penumbra keep a zero correction
                // for this body.
                if (previousEclipseType != currentEclipseType || previousEclipseType == EclipseType.PENUMBRA) {
                    Cartesian illuminating02 = m_platformToIlluminating.get(i).evaluate(information.getFinalTime());
                    Cartesian illuminating01 = m_platformToIlluminating.get(i).evaluate(information.getInitialTime());
                    Cartesian occluding02 = m_platformToOccluding.get(i).evaluate(information.getFinalTime());
                    Cartesian occluding01 = m_platformToOccluding.get(i).evaluate(information.getInitialTime());
                    // eclipseAngleHelper is used for its three angles: index 0 minus index 1 gives
                    // the shadow angle at each step end, and index 2 gives the bound compared
                    // against it.
                    double[] eclipseAngles01 = ScalarOccultationRegulatedDualCone.eclipseAngleHelper(m_occludingShapes.get(i), occluding01, illuminating01, m_illuminatingShape);
                    double[] eclipseAngles02 = ScalarOccultationRegulatedDualCone.eclipseAngleHelper(m_occludingShapes.get(i), occluding02, illuminating02, m_illuminatingShape);
                    // getMinValue marks a boundary time not yet found. The max values start as the
                    // step's initial and final times and serve as the search brackets.
                    JulianDate umbraModeSearchTimeMin = JulianDate.getMinValue();
                    JulianDate antumbraModeSearchTimeMin = JulianDate.getMinValue();
                    JulianDate umbraModeSearchTimeMax = m_previousTime;
                    JulianDate antumbraModeSearchTimeMax = currentTime;
                    boolean umbraSearch = false;
                    boolean antumbraSearch = false;
                    // From no eclipse: entering umbra or antumbra needs both boundary times.
                    // Entering penumbra needs only the second, and so does the cylindrical
                    // setting.
                    if (previousEclipseType == EclipseType.NONE) {
                        if (m_isCylindricalModel) {
                            umbraSearch = false;
                            antumbraSearch = true;
                        } else if (currentEclipseType == EclipseType.UMBRA || currentEclipseType == EclipseType.ANTUMBRA) {
                            umbraSearch = true;
                            antumbraSearch = true;
                        } else {
                            umbraSearch = false;
                            antumbraSearch = true;
                        }
                    } else if (previousEclipseType == EclipseType.UMBRA || previousEclipseType == EclipseType.ANTUMBRA) {
                        if (m_isCylindricalModel) {
                            umbraSearch = false;
                            antumbraSearch = true;
                        } else if (currentEclipseType == EclipseType.NONE) {
                            umbraSearch = true;
                            antumbraSearch = true;
                        } else {
                            umbraSearch = true;
                            antumbraSearch = false;
                        }
                    } else {
                        if (currentEclipseType == EclipseType.NONE) {
                            umbraSearch = true;
                            antumbraSearch = true;
                            umbraModeSearchTimeMin = m_previousTime;
                        } else if (currentEclipseType == EclipseType.UMBRA || currentEclipseType == EclipseType.ANTUMBRA) {
                            umbraSearch = true;
                            antumbraSearch = true;
                            antumbraModeSearchTimeMin = m_previousTime;
                        } else {
                            umbraSearch = false;
                            antumbraSearch = false;
                        }
                    }

                    // The shadow angle at each end of the step; maxAngle from the start of the
                    // step is the initial bound for the search.
                    double shadowAngle01 = eclipseAngles01[0] - eclipseAngles01[1];
                    double shadowAngle02 = eclipseAngles02[0] - eclipseAngles02[1];
                    double maxAngle = eclipseAngles01[2];
                    // Only boundaries still at the sentinel are searched. When a single boundary
                    // is found, it also replaces umbraModeSearchTimeMax, which later becomes the
                    // start time of a one-segment propagation.
                    if (umbraSearch && JulianDate.equals(umbraModeSearchTimeMin, JulianDate.getMinValue())) {
                        if (antumbraSearch && JulianDate.equals(antumbraModeSearchTimeMin, JulianDate.getMinValue())) {
                            JulianDate[] foundTimes = findShadowBounds(shadowAngle01, shadowAngle02, maxAngle, umbraModeSearchTimeMax, antumbraModeSearchTimeMax, true, true, precision, i);
                            umbraModeSearchTimeMin = foundTimes[0];
                            antumbraModeSearchTimeMin = foundTimes[1];
                        } else {
                            JulianDate[] foundTimes = findShadowBounds(shadowAngle01, shadowAngle02, maxAngle, umbraModeSearchTimeMax, antumbraModeSearchTimeMax, true, false, precision, i);
                            umbraModeSearchTimeMin = foundTimes[0];
                            umbraModeSearchTimeMax = umbraModeSearchTimeMin;
                        }
                    } else {
                        if (antumbraSearch && JulianDate.equals(antumbraModeSearchTimeMin, JulianDate.getMinValue())) {
                            JulianDate[] foundTimes = findShadowBounds(shadowAngle01, shadowAngle02, maxAngle, umbraModeSearchTimeMax, antumbraModeSearchTimeMax, false, true, precision, i);
                            antumbraModeSearchTimeMin = foundTimes[1];
                            umbraModeSearchTimeMax = antumbraModeSearchTimeMin;
                        }
                    }

                    JulianDate startTime;
                    JulianDate endTime;

                    // With two boundaries, the correction is integrated from the first to the
                    // second boundary and then to the step's end. For a forward step the earlier
                    // time starts; for a backward step the later one does.
                    if (umbraSearch && antumbraSearch) {
                        if (JulianDate.greaterThan(currentTime, m_previousTime)) {
                            //use the earliest valid time as our start time
                            if (JulianDate.greaterThan(umbraModeSearchTimeMin, antumbraModeSearchTimeMin)) {
                                startTime = antumbraModeSearchTimeMin;
                                endTime = umbraModeSearchTimeMin;
                            } else {
                                startTime = umbraModeSearchTimeMin;
                                endTime = antumbraModeSearchTimeMin;
                            }
                        } else {
                            if (JulianDate.lessThan(umbraModeSearchTimeMin, antumbraModeSearchTimeMin)) {
                                startTime = antumbraModeSearchTimeMin;
                                endTime = umbraModeSearchTimeMin;
                            } else {
                                startTime = umbraModeSearchTimeMin;
                                endTime = antumbraModeSearchTimeMin;
                            }
                        }
                    } else {
                        // With one boundary, the propagation runs from umbraModeSearchTimeMax to
                        // the step's final time. If no search ran, that is the whole step from its
                        // initial time.
                        startTime = umbraModeSearchTimeMax;
                        endTime = currentTime;
                    }

                    // Each body's correction restarts from the propagator's initial state at the
                    // start time, so corrections from different bodies or steps do not build on
                    // each other.
                    m_propagator.reset(startTime, m_propagator.getInitialState());
                    double[] correctionStepEndState = m_propagator.propagate(JulianDate.subtract(endTime, startTime));
                    // The second segment carries the correction from the second boundary to the
                    // step's final time, so every correction ends at the same instant.
                    if (umbraSearch && antumbraSearch) {
                        correctionStepEndState = m_propagator.propagate(JulianDate.subtract(currentTime, endTime));
                    }
                    // Converts the raw end state into position, velocity and acceleration of the
                    // correction vector, looked up by its identification.
                    correction = m_propagator.getConverter().convertState(m_correctionVectorID, correctionStepEndState);
                }
                correctedPosition = Cartesian.add(correctedPosition, correction.get(0));
                correctedVelocity = Cartesian.add(correctedVelocity, correction.get(1));
                correctedAcceleration = Cartesian.add(correctedAcceleration, correction.get(2));
            }

            // The returned array holds position then velocity corrections at indices 0-5.
            double[] correctedState = new double[]{correctedPosition.getX(), correctedPosition.getY(), correctedPosition.getZ(), correctedVelocity.getX(), correctedVelocity.getY(), correctedVelocity.getZ()};
            int[] stateIndices = new int[]{0, 1, 2, 3, 4, 5};

            // When supplied, the array receives velocity then acceleration corrections at indices
            // 0-5, the derivative of the returned state.
            if (correctedStateToUpdate != null) {
                correctedStateToUpdate.set(0, correctedVelocity.getX());
                correctedStateToUpdate.set(1, correctedVelocity.getY());
                correctedStateToUpdate.set(2, correctedVelocity.getZ());
                correctedStateToUpdate.set(3, correctedAcceleration.getX());
                correctedStateToUpdate.set(4, correctedAcceleration.getY());
                correctedStateToUpdate.set(5, correctedAcceleration.getZ());
            }

            return new PropagationStateArray(correctedState, stateIndices);
        }

        /**
         * Uses linear interpolation between bracketing times (false position) to find the terminator times.
         *
         * @param occCone01 The occulting cone angle at the beginning of the propagation timestep.
         * @param occCone02 The occulting cone angle at the end of the propagation timestep.
         * @param illCone The illuminating cone angle for the timestep.
         * @param startTime The start time of the timestep.
         * @param stopTime The end time of the time step.
         * @param findFirstTime True to search for the first boundary time.
         * @param findSecondTime True to search for the second boundary time.
         * @param precision The precision.
         * @param bodyId The index of the occluding body.
         */
        private final JulianDate[] findShadowBounds(double occCone01, double occCone02, double illCone, @Nonnull JulianDate startTime, @Nonnull JulianDate stopTime, boolean findFirstTime, boolean findSecondTime, double precision, int bodyId) {
            // Entries not searched stay as default JulianDate values; callers read only the
            // entries they asked for.
            JulianDate[] returnTimes = new JulianDate[2];
            for (int i = 0; i < 2; i++) {
                returnTimes[i] = new JulianDate();
            }

            double currentConeAngle = 0;
            double cA;
            double cB;
            JulianDate timeA;
            JulianDate timeB;
            // The bracket is oriented so that timeA always holds the larger cone angle, whichever
            // end of the step that is.
            if (occCone02 > occCone01) {
                timeA = stopTime;
                timeB = startTime;
                cA = occCone02;
                cB = occCone01;
            } else {
                timeA = startTime;
                timeB = stopTime;
                cA = occCone01;
                cB = occCone02;
            }
            JulianDate currentTime;

            if (findFirstTime) {
                double error = precision + 1;
                // First false-position estimate of where the shadow angle reaches -illCone. For
                // example, with cB = -0.1, cA = 0.3, illCone = 0.05 and a 60 s bracket, the
                // fraction is 0.05 / 0.4 = 0.125, giving timeB + 7.5 s.
                JulianDate cT = JulianDate.add(timeB, Duration.divide(Duration.multiply(JulianDate.subtract(timeA, timeB), (-illCone - cB)), cA - cB));

                // Each pass samples the geometry at the estimate, replaces the bracket end on the
                // same side of the target, and recomputes the estimate. It stops when two
                // estimates differ by no more than precision seconds.
                while (error > precision) {
                    currentTime = cT;
                    Cartesian toOccluding = m_platformToOccluding.get(bodyId).evaluate(currentTime);
                    Cartesian toIlluminating = m_platformToIlluminating.get(bodyId).evaluate(currentTime);
                    double[] angles = ScalarOccultationRegulatedDualCone.eclipseAngleHelper(m_occludingShapes.get(bodyId), toOccluding, toIlluminating, m_illuminatingShape);
                    currentConeAngle = angles[0] - angles[1];
                    // The illuminating bound is refreshed at each sample, so the target follows
                    // the geometry at the estimated time.
                    illCone = angles[2];

                    // Angles above the target replace the high end of the bracket; the rest
                    // replace the low end, keeping the crossing inside the bracket.
                    if (currentConeAngle > -illCone) {
                        cA = currentConeAngle;
                        timeA = currentTime;
                    } else {
                        cB = currentConeAngle;
                        timeB = currentTime;
                    }

                    cT = JulianDate.add(timeB, Duration.divide(Duration.multiply(JulianDate.subtract(timeA, timeB), (-illCone - cB)), cA - cB));
                    error = Math.abs(cT.secondsDifference(currentTime));
                }

                returnTimes[0] = cT;
                // When both times are wanted, the second search brackets from the first boundary
                // and its final angle to the original high end.
                if (findSecondTime) {
                    // search for the second bound between the first bound and the original upper bracket
                    cB = currentConeAngle;
                    timeB = returnTimes[0];
                    if (occCone02 > occCone01) {
                        cA = occCone02;
                        timeA = stopTime;
                    } else {
                        cA = occCone01;
                        timeA = startTime;
                    }
                }
            }

            if (findSecondTime) {
                double error = precision + 1;
                // Same false-position scheme, targeting +illCone. With cB = -0.1, cA = 0.3,
                // illCone = 0.05 and a 60 s bracket, the fraction is 0.15 / 0.4 = 0.375, giving
                // timeB + 22.5 s.
                JulianDate cT = JulianDate.add(timeB, Duration.divide(Duration.multiply(JulianDate.subtract(timeA, timeB), (illCone - cB)), cA - cB));

                while (error > precision) {
                    currentTime = cT;
                    Cartesian toOccluding = m_platformToOccluding.get(bodyId).evaluate(currentTime);
                    Cartesian toIlluminating = m_platformToIlluminating.get(bodyId).evaluate(currentTime);
                    double[] angles = ScalarOccultationRegulatedDualCone.eclipseAngleHelper(m_occludingShapes.get(bodyId), toOccluding, toIlluminating, m_illuminatingShape);
                    currentConeAngle = angles[0] - angles[1];
                    illCone = angles[2];

                    // Angles above +illCone replace the high end of the bracket; the rest replace
                    // the low end.
                    if (currentConeAngle > illCone) {
                        cA = currentConeAngle;
                        timeA = currentTime;
                    } else {
                        cB = currentConeAngle;
                        timeB = currentTime;
                    }

                    cT = JulianDate.add(timeB, Duration.divide(Duration.multiply(JulianDate.subtract(timeA, timeB), (illCone - cB)), cA - cB));
                    error = Math.abs(cT.secondsDifference(currentTime));
                }
                returnTimes[1] = cT;
            }

            return returnTimes;
        }

        @Nonnull
        private JulianDate m_previousTime = new JulianDate();
        @Nonnull
        private Motion1<Cartesian> m_previousInfo = new Motion1<>();
        private Ellipsoid m_illuminatingShape;
        /**
         * Per-body lists of shapes, geometry evaluators and eclipse type evaluators, all indexed
         * in occludingBodies order with the central body first.
         */
        private ArrayList<Ellipsoid> m_occludingShapes;
        private ArrayList<VectorEvaluator> m_platformToOccluding;
        private ArrayList<VectorEvaluator> m_platformToIlluminating;
        private ArrayList<IParameterizedEvaluator1<InterpolationEvaluationInformation<Cartesian>, EclipseType>> m_eclipseTypeEvaluators;
        private ParameterizedMotionEvaluator1<Motion1<Cartesian>, Cartesian> m_previousPosition;
        /**
         * Auxiliary propagator for the correction vector; each copy owns its own clone, since it
         * is reset and advanced on every call.
         */
        private NumericalPropagator m_propagator;
        private String m_correctionVectorID;
        private boolean m_isDisposed;
        /**
         * Selects the tighter 0.001 s precision and the second-boundary-only searches when true.
         */
        private boolean m_isCylindricalModel;
        /**
         * Interpolation archives of the step's positions and masses, refilled by correctAfterStep
         * before any parameterized evaluator reads them.
         */
        private CartesianInterpolationEvaluationInformation m_archivedPointInfo;
        private DoubleInterpolationEvaluationInformation m_archivedScalarInfo;
        private ParameterizedMotionEvaluator1<InterpolationEvaluationInformation<Double>, Double> m_massEvaluator;
        private ParameterizedMotionEvaluator1<PropagationEvaluationInformation, Double> m_timeStepMassEvaluator;
    }
}
