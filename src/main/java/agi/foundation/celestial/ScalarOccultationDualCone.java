package agi.foundation.celestial;

import agi.foundation.ComponentLibrary;
import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.SignalDirection;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.geometry.Vector;
import agi.foundation.geometry.VectorApparentDisplacement;
import agi.foundation.geometry.VectorEvaluator;
import agi.foundation.geometry.VectorTrueDisplacement;
import agi.foundation.geometry.VectorVelocity;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.advanced.IPartialDifferentiable;
import agi.foundation.numericalmethods.advanced.PartialDerivativesEvaluator;
import agi.foundation.numericalmethods.advanced.PartialDerivativesFixed;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Computes the occultation (the fraction of the illuminating body's light blocked at the target
 * point, 0 in full light and 1 in full shadow) with the dual-cone shadow model: the bodies are
 * spheres, and the fraction is the part of the illuminating disc covered by the occluding disc.
 * With several occluding bodies the largest single-body value is reported.
 * <p>
 * For partial derivatives the occultation is treated as independent of the state.
 */
public class ScalarOccultationDualCone extends ScalarOccultation implements IPartialDifferentiable {
    /** Initializes an instance with no bodies and no target point. */
    public ScalarOccultationDualCone() {
        ComponentLibrary.getOrbitPropagation().validateLicense();
    }

    /**
     * Initializes an instance.
     *
     * @param illuminatingBody The body that emits the light.
     * @param targetPoint The point at which the occultation is measured.
     * @param occludingBodies The bodies that may block the light.
     */
    public ScalarOccultationDualCone(CentralBody illuminatingBody, Point targetPoint, CentralBody... occludingBodies) {
        super(illuminatingBody, targetPoint, occludingBodies);
        ComponentLibrary.getOrbitPropagation().validateLicense();
    }

    /**
     * Initializes a new instance as a copy of an existing instance.
     *
     * @param existingInstance The existing instance to copy.
     * @param context The context in which the copy is made.
     */
    protected ScalarOccultationDualCone(@Nonnull ScalarOccultationDualCone existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
    }

    @Override
    public Object clone(CopyContext context) {
        return new ScalarOccultationDualCone(this, context);
    }

    @Override
    protected final boolean checkForSameDefinition(ScalarOccultation other) {
        return other instanceof ScalarOccultationDualCone && checkForSameDefinition((ScalarOccultationDualCone) other);
    }

    /**
     * Returns whether another dual-cone occultation has the same definition as this one.
     *
     * @param other The other occultation.
     * @return {@code true} if the definitions are the same.
     */
    protected boolean checkForSameDefinition(ScalarOccultationDualCone other) {
        return other != null && other.getClass() == ScalarOccultationDualCone.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        return HashCode.combine(-1120835367, super.computeCurrentDefinitionHashCode());
    }

    /** Gets the dimension of this scalar: 1. */
    public final int getDimension() {
        return 1;
    }

    /**
     * Creates an evaluator of the occultation at the target point.
     *
     * @param group The group to which the evaluator belongs.
     * @return The evaluator.
     */
    @Override
    public ScalarEvaluator getEvaluator(EvaluatorGroup group) {
        validate();
        return group.createEvaluator(new EvaluatorGroup.Callback0<ScalarEvaluator>(this, "createEvaluator", EvaluatorGroup.class) {
            @Override
            public ScalarEvaluator invoke(EvaluatorGroup g) {
                return createEvaluator(g);
            }
        });
    }

    @Nonnull
    @SuppressWarnings("unchecked")
    private ScalarEvaluator createEvaluator(@Nonnull EvaluatorGroup group) {
        ArrayList<VectorEvaluator>[] toOccluding = new ArrayList[] { null };
        ArrayList<VectorEvaluator>[] toIlluminating = new ArrayList[] { null };
        ArrayList<Ellipsoid>[] occludingShapes = new ArrayList[] { null };
        Ellipsoid[] illuminatingShape = new Ellipsoid[] { null };
        createEvaluatorHelper(group, getVectorType(), toOccluding, toIlluminating, occludingShapes, illuminatingShape);
        return new OccultationEvaluator(group, toOccluding[0], toIlluminating[0], occludingShapes[0], illuminatingShape[0]);
    }

    /**
     * Gets one evaluator per occluding body, in the order of the occluding bodies, that reports
     * the kind of eclipse the body causes at the target point.
     *
     * @param group The group to which the evaluators belong.
     * @return The evaluators.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Evaluator<EclipseType>> getEclipseTypeEvaluators(EvaluatorGroup group) {
        validate();
        ArrayList<VectorEvaluator>[] toOccluding = new ArrayList[] { null };
        ArrayList<VectorEvaluator>[] toIlluminating = new ArrayList[] { null };
        ArrayList<Ellipsoid>[] occludingShapes = new ArrayList[] { null };
        Ellipsoid[] illuminatingShape = new Ellipsoid[] { null };
        createEvaluatorHelper(group, getVectorType(), toOccluding, toIlluminating, occludingShapes, illuminatingShape);
        List<Evaluator<EclipseType>> result = new ArrayList<Evaluator<EclipseType>>();
        for (int i = 0; i < occludingShapes[0].size(); i++) {
            result.add(new EclipseTypeEvaluator(group, toOccluding[0].get(i), toIlluminating[0].get(i),
                    occludingShapes[0].get(i), illuminatingShape[0]));
        }
        return result;
    }

    private void validate() {
        PropertyInvalidException.validateNonNull(getIlluminatingBody(), "IlluminatingBody");
        PropertyInvalidException.validateNonNull(getTargetPoint(), "TargetPoint");
        if (getOccludingBodies().contains(getIlluminatingBody())) {
            throw new PropertyInvalidException("OccludingBodies", Localization.getOccludingCannotContainIlluminating());
        }
    }

    /**
     * Creates the evaluators and shapes the occultation needs. Entry i of each output list belongs
     * to occluding body i; every entry of the illuminating list gives the vector to the
     * illuminating body. The vectors are expressed in the axes of {@link #getInertialFrame()}.
     *
     * @param group The group to which the evaluators belong.
     * @param vectorType The corrections applied to the vectors.
     * @param platformToOccluding Receives (in element 0) the vectors from the target point to the occluding bodies.
     * @param platformToIlluminating Receives (in element 0) the vectors from the target point to the illuminating body.
     * @param occludingShapes Receives (in element 0) the shapes of the occluding bodies.
     * @param illuminatingShape Receives (in element 0) the shape of the illuminating body.
     */
    protected void createEvaluatorHelper(@Nonnull EvaluatorGroup group, @Nonnull RadiationVectorType vectorType,
            @Nonnull ArrayList<VectorEvaluator>[] platformToOccluding, @Nonnull ArrayList<VectorEvaluator>[] platformToIlluminating,
            @Nonnull ArrayList<Ellipsoid>[] occludingShapes, @Nonnull Ellipsoid[] illuminatingShape) {
        ReferenceFrame frame = getInertialFrame();
        Point target = getTargetPoint();
        VectorEvaluator toIlluminating = GeometryTransformer.observeVector(
                displacement(vectorType, target, getIlluminatingBody().getCenterOfMassPoint(), frame), frame.getAxes(), group);
        platformToOccluding[0] = new ArrayList<VectorEvaluator>();
        platformToIlluminating[0] = new ArrayList<VectorEvaluator>();
        occludingShapes[0] = new ArrayList<Ellipsoid>();
        for (CentralBody body : getOccludingBodies()) {
            platformToOccluding[0].add(GeometryTransformer.observeVector(
                    displacement(vectorType, target, body.getCenterOfMassPoint(), frame), frame.getAxes(), group));
            platformToIlluminating[0].add(toIlluminating);
            occludingShapes[0].add(body.getShape());
        }
        illuminatingShape[0] = getIlluminatingBody().getShape();
    }

    private static Vector displacement(RadiationVectorType vectorType, Point observer, Point target, ReferenceFrame frame) {
        if (vectorType == RadiationVectorType.CORRECT_FOR_LIGHT_TIME_DELAY_AND_ABERRATION) {
            VectorApparentDisplacement apparent = new VectorApparentDisplacement(observer, target, frame,
                    SignalDirection.RECEIVE, 5e-05, new VectorVelocity(observer, frame));
            apparent.setConserveDistanceForAberration(true);
            return apparent;
        }
        return new VectorTrueDisplacement(observer, target);
    }

    /**
     * Classifies the eclipse from the dual-cone angles (all in radians).
     *
     * @param separationAngle The angle between the centers of the two bodies.
     * @param occludingAngle The apparent angular radius of the occluding body.
     * @param illuminatingAngle The apparent angular radius of the illuminating body.
     * @return {@link EclipseType#NONE} if the discs do not overlap, {@link EclipseType#UMBRA} if the
     *         occluding disc covers the illuminating disc, {@link EclipseType#ANTUMBRA} if the
     *         occluding disc lies inside the illuminating disc, otherwise {@link EclipseType#PENUMBRA}.
     */
    @Nonnull
    public static EclipseType calculateEclipseType(double separationAngle, double occludingAngle, double illuminatingAngle) {
        if (separationAngle >= occludingAngle + illuminatingAngle) {
            return EclipseType.NONE;
        }
        if (occludingAngle >= illuminatingAngle && separationAngle <= occludingAngle - illuminatingAngle) {
            return EclipseType.UMBRA;
        }
        if (illuminatingAngle > occludingAngle && separationAngle <= illuminatingAngle - occludingAngle) {
            return EclipseType.ANTUMBRA;
        }
        return EclipseType.PENUMBRA;
    }

    /**
     * Computes the fraction of the illuminating disc hidden by the occluding disc (angles in radians).
     *
     * @param eclipseType The eclipse type from {@link #calculateEclipseType}.
     * @param separationAngle The angle between the centers of the two bodies.
     * @param occludingAngle The apparent angular radius of the occluding body.
     * @param illuminatingAngle The apparent angular radius of the illuminating body.
     * @param useCylindricalModel {@code true} to treat the discs as flat circles (their projection
     *            along the line of sight, the usual approximation); {@code false} to use the exact
     *            solid angles of the overlapping spherical caps.
     * @return 0 for {@link EclipseType#NONE}, 1 for {@link EclipseType#UMBRA}, the covered fraction otherwise.
     */
    public static double occultation(@Nonnull EclipseType eclipseType, double separationAngle, double occludingAngle,
            double illuminatingAngle, boolean useCylindricalModel) {
        double a = illuminatingAngle;
        double b = occludingAngle;
        double c = separationAngle;
        switch (eclipseType) {
            case NONE:
                return 0.0;
            case UMBRA:
                return 1.0;
            case ANTUMBRA:
                return useCylindricalModel ? (b * b) / (a * a) : (1.0 - Math.cos(b)) / (1.0 - Math.cos(a));
            default:
                break;
        }
        double covered;
        if (useCylindricalModel) {
            // Area of the lens where two circles of radii a and b, c apart, overlap.
            double x = (c * c + a * a - b * b) / (2.0 * c);
            double y = Math.sqrt(Math.max(a * a - x * x, 0.0));
            covered = (a * a * Math.acos(clamp(x / a)) + b * b * Math.acos(clamp((c - x) / b)) - c * y) / (Math.PI * a * a);
        } else {
            // Solid angle of the intersection of two spherical caps of angular radii a and b.
            double ca = Math.cos(a);
            double cb = Math.cos(b);
            double cc = Math.cos(c);
            double sc = Math.sin(c);
            double area = 2.0 * (Math.PI - Math.acos(clamp((cc - ca * cb) / (Math.sin(a) * Math.sin(b))))
                    - Math.acos(clamp((cb - cc * ca) / (sc * Math.sin(a)))) * ca
                    - Math.acos(clamp((ca - cc * cb) / (sc * Math.sin(b)))) * cb);
            covered = area / (2.0 * Math.PI * (1.0 - ca));
        }
        return Math.min(1.0, Math.max(0.0, covered));
    }

    private static double clamp(double value) {
        return Math.max(-1.0, Math.min(1.0, value));
    }

    /**
     * Gets the partial derivatives evaluator; the occultation is treated as independent of every variable.
     *
     * @param independentVariables The variables to differentiate with respect to.
     * @param group The group to which the evaluator belongs.
     * @return The evaluator of the (zero) partial derivatives.
     */
    @Override
    public PartialDerivativesEvaluator getPartialDerivativesEvaluator(@Nonnull List<IPartialDifferentiable> independentVariables,
            @Nonnull EvaluatorGroup group) {
        return PartialDerivativesFixed.createPartialDerivativesWithRespectToNothing(this).getPartialDerivativesEvaluator(independentVariables, group);
    }

    /** The occultation factor: the largest value over the occluding bodies. */
    private static final class OccultationEvaluator extends ScalarEvaluator {
        private final ArrayList<VectorEvaluator> m_toOccluding;
        private final ArrayList<VectorEvaluator> m_toIlluminating;
        private final ArrayList<Ellipsoid> m_occludingShapes;
        private final Ellipsoid m_illuminatingShape;

        OccultationEvaluator(@Nonnull EvaluatorGroup group, ArrayList<VectorEvaluator> toOccluding,
                ArrayList<VectorEvaluator> toIlluminating, ArrayList<Ellipsoid> occludingShapes, Ellipsoid illuminatingShape) {
            super(group);
            m_toOccluding = toOccluding;
            m_toIlluminating = toIlluminating;
            m_occludingShapes = occludingShapes;
            m_illuminatingShape = illuminatingShape;
        }

        private OccultationEvaluator(@Nonnull OccultationEvaluator existingInstance, @Nonnull CopyContext context) {
            super(existingInstance, context);
            m_toOccluding = new ArrayList<VectorEvaluator>(existingInstance.m_toOccluding);
            m_toIlluminating = new ArrayList<VectorEvaluator>(existingInstance.m_toIlluminating);
            m_occludingShapes = existingInstance.m_occludingShapes;
            m_illuminatingShape = existingInstance.m_illuminatingShape;
            updateEvaluatorReferences(context);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context) {
            EvaluatorHelper.updateCollectionReferences(m_toOccluding, context);
            EvaluatorHelper.updateCollectionReferences(m_toIlluminating, context);
        }

        @Override
        public Object clone(CopyContext context) {
            return new OccultationEvaluator(this, context);
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            return EvaluatorHelper.getAvailabilityIntervals(
                    EvaluatorHelper.getAvailabilityIntervals(consideredIntervals, m_toOccluding), m_toIlluminating);
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
            return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_toOccluding)
                    && EvaluatorHelper.allEvaluatorsAreAvailable(date, m_toIlluminating);
        }

        @Override
        public boolean getIsTimeVarying() {
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_toOccluding) || EvaluatorHelper.anyEvaluatorIsTimeVarying(m_toIlluminating);
        }

        @Override
        public boolean getIsThreadSafe() {
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_toOccluding) && EvaluatorHelper.allEvaluatorsAreThreadSafe(m_toIlluminating);
        }

        @Override
        public Double evaluate(@Nonnull JulianDate date) {
            double result = 0.0;
            for (int i = 0; i < m_occludingShapes.size() && result < 1.0; i++) {
                double[] angles = eclipseAngles(m_occludingShapes.get(i), m_toOccluding.get(i).evaluate(date),
                        m_toIlluminating.get(i).evaluate(date), m_illuminatingShape);
                EclipseType type = calculateEclipseType(angles[0], angles[1], angles[2]);
                result = Math.max(result, occultation(type, angles[0], angles[1], angles[2], true));
            }
            return result;
        }

        /** Only the value is given; no derivatives. */
        @Nonnull
        @Override
        public Motion1<Double> evaluate(@Nonnull JulianDate date, int order) {
            return new Motion1<Double>(evaluate(date));
        }

        @Override
        protected void dispose(boolean disposing) {
            if (disposing) {
                EvaluatorHelper.dispose(m_toOccluding);
                EvaluatorHelper.dispose(m_toIlluminating);
            }
        }
    }

    /** The eclipse type one occluding body causes. */
    private static final class EclipseTypeEvaluator extends Evaluator<EclipseType> {
        private VectorEvaluator m_toOccluding;
        private VectorEvaluator m_toIlluminating;
        private final Ellipsoid m_occludingShape;
        private final Ellipsoid m_illuminatingShape;

        EclipseTypeEvaluator(@Nonnull EvaluatorGroup group, VectorEvaluator toOccluding, VectorEvaluator toIlluminating,
                Ellipsoid occludingShape, Ellipsoid illuminatingShape) {
            super(group);
            m_toOccluding = toOccluding;
            m_toIlluminating = toIlluminating;
            m_occludingShape = occludingShape;
            m_illuminatingShape = illuminatingShape;
        }

        private EclipseTypeEvaluator(@Nonnull EclipseTypeEvaluator existingInstance, @Nonnull CopyContext context) {
            super(existingInstance, context);
            m_toOccluding = existingInstance.m_toOccluding;
            m_toIlluminating = existingInstance.m_toIlluminating;
            m_occludingShape = existingInstance.m_occludingShape;
            m_illuminatingShape = existingInstance.m_illuminatingShape;
            updateEvaluatorReferences(context);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context) {
            m_toOccluding = context.updateReference(m_toOccluding);
            m_toIlluminating = context.updateReference(m_toIlluminating);
        }

        @Override
        public Object clone(CopyContext context) {
            return new EclipseTypeEvaluator(this, context);
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            return EvaluatorHelper.getAvailabilityIntervals(consideredIntervals, m_toOccluding, m_toIlluminating);
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
            return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_toOccluding, m_toIlluminating);
        }

        @Override
        public boolean getIsTimeVarying() {
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_toOccluding, m_toIlluminating);
        }

        @Override
        public boolean getIsThreadSafe() {
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_toOccluding, m_toIlluminating);
        }

        @Nonnull
        @Override
        public EclipseType evaluate(@Nonnull JulianDate date) {
            double[] angles = eclipseAngles(m_occludingShape, m_toOccluding.evaluate(date), m_toIlluminating.evaluate(date), m_illuminatingShape);
            return calculateEclipseType(angles[0], angles[1], angles[2]);
        }
    }
}
