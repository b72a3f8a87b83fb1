package agi.foundation.celestial;

import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.geometry.Scalar;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.HashCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Base of the occultation scalars. The value is the fraction of the illuminating body's light that
 * the occluding bodies block at the target point: 0 in full light, 1 in full shadow. The fraction
 * of light that arrives is therefore one minus the value.
 */
public abstract class ScalarOccultation extends Scalar {
    private CentralBody m_illuminatingBody;
    private Point m_targetPoint;
    private final List<CentralBody> m_occludingBodies;
    @Nonnull
    private RadiationVectorType m_vectorType = RadiationVectorType.CORRECT_FOR_LIGHT_TIME_DELAY_AND_ABERRATION;

    /** Initializes an instance with no bodies and no target point. */
    protected ScalarOccultation() {
        m_occludingBodies = new ArrayList<CentralBody>();
    }

    /**
     * Initializes an instance.
     *
     * @param illuminatingBody The body that emits the light.
     * @param targetPoint The point at which the occultation is measured.
     * @param occludingBodies The bodies that may block the light.
     */
    protected ScalarOccultation(CentralBody illuminatingBody, Point targetPoint, CentralBody... occludingBodies) {
        m_illuminatingBody = illuminatingBody;
        m_targetPoint = targetPoint;
        m_occludingBodies = new ArrayList<CentralBody>(Arrays.asList(occludingBodies));
    }

    /**
     * Initializes a new instance as a copy of an existing instance.
     *
     * @param existingInstance The existing instance to copy.
     * @param context The context in which the copy is made.
     */
    protected ScalarOccultation(@Nonnull ScalarOccultation existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
        m_illuminatingBody = context.updateReference(existingInstance.m_illuminatingBody);
        m_targetPoint = context.updateReference(existingInstance.m_targetPoint);
        m_occludingBodies = new ArrayList<CentralBody>();
        for (CentralBody body : existingInstance.m_occludingBodies) {
            m_occludingBodies.add(context.updateReference(body));
        }
        m_vectorType = existingInstance.m_vectorType;
    }

    @Override
    protected final boolean checkForSameDefinition(Scalar other) {
        ScalarOccultation o = other instanceof ScalarOccultation ? (ScalarOccultation) other : null;
        return o != null
                && areSameDefinition(m_illuminatingBody, o.m_illuminatingBody)
                && areSameDefinition(m_targetPoint, o.m_targetPoint)
                && collectionItemsAreSameDefinition(m_occludingBodies, o.m_occludingBodies)
                && m_vectorType == o.m_vectorType
                && checkForSameDefinition(o);
    }

    /**
     * Returns whether another occultation has the same definition as this one.
     *
     * @param other The other occultation.
     * @return {@code true} if the definitions are the same.
     */
    protected abstract boolean checkForSameDefinition(ScalarOccultation other);

    @Override
    protected int computeCurrentDefinitionHashCode() {
        return HashCode.combine(739201177, super.computeCurrentDefinitionHashCode(),
                getDefinitionHashCode(m_illuminatingBody), getDefinitionHashCode(m_targetPoint),
                getCollectionHashCode(m_occludingBodies), m_vectorType.hashCode());
    }

    /** Gets the body that emits the light. */
    public final CentralBody getIlluminatingBody() {
        return m_illuminatingBody;
    }

    /** Gets the point at which the occultation is measured. */
    public final Point getTargetPoint() {
        return m_targetPoint;
    }

    /** Gets the bodies that may block the light (a modifiable list). */
    @Nonnull
    public final List<CentralBody> getOccludingBodies() {
        return m_occludingBodies;
    }

    /**
     * Gets the inertial frame in which the vectors to the bodies are computed: the illuminating
     * body's inertial frame, or {@code null} while there is no illuminating body.
     */
    public final ReferenceFrame getInertialFrame() {
        return m_illuminatingBody == null ? null : m_illuminatingBody.getInertialFrame();
    }

    /** Gets the corrections applied to the vectors from the target point to the bodies. */
    @Nonnull
    public final RadiationVectorType getVectorType() {
        return m_vectorType;
    }

    /** Sets the corrections applied to the vectors from the target point to the bodies. */
    public final void setVectorType(@Nonnull RadiationVectorType value) {
        throwIfFrozen();
        m_vectorType = value;
    }

    /**
     * Gets one evaluator per occluding body, in the order of {@link #getOccludingBodies()}, that
     * reports the kind of eclipse the body causes at the target point.
     *
     * @param group The group to which the evaluators belong.
     * @return The evaluators.
     */
    public abstract List<Evaluator<EclipseType>> getEclipseTypeEvaluators(EvaluatorGroup group);

    /**
     * Computes the angles of the dual-cone model as seen from the target point, treating both
     * bodies as spheres with the radius of their shape's semimajor axis.
     *
     * @param occludingShape The shape of the occluding body.
     * @param platformToOccluding The vector from the target point to the occluding body's center.
     * @param platformToIlluminating The vector from the target point to the illuminating body's center.
     * @param illuminatingShape The shape of the illuminating body.
     * @return {separation angle, occluding angle, illuminating angle} in radians: the angle
     *         between the two centers, the apparent angular radius of the occluding body, and the
     *         apparent angular radius of the illuminating body. The separation less the occluding
     *         angle falls from +illuminating angle at the penumbra's edge to -illuminating angle at
     *         the umbra's.
     */
    @Nonnull
    protected static double[] eclipseAngles(@Nonnull Ellipsoid occludingShape, @Nonnull Cartesian platformToOccluding,
            @Nonnull Cartesian platformToIlluminating, @Nonnull Ellipsoid illuminatingShape) {
        double occluding = apparentRadius(occludingShape, platformToOccluding.getMagnitude());
        double illuminating = apparentRadius(illuminatingShape, platformToIlluminating.getMagnitude());
        double separation = Math.atan2(platformToOccluding.cross(platformToIlluminating).getMagnitude(),
                platformToOccluding.dot(platformToIlluminating));
        return new double[] { separation, occluding, illuminating };
    }

    private static double apparentRadius(Ellipsoid shape, double distance) {
        double ratio = shape.getSemimajorAxisLength() / distance;
        return ratio >= 1.0 ? Math.PI / 2.0 : Math.asin(ratio);
    }
}
