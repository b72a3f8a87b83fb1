package agi.foundation.celestial;

import agi.foundation.geometry.Point;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;

/**
 * A massive body (planet, moon or star) with a shape, a center of mass and the reference frames
 * attached to it. The bodies in use come from {@link CentralBodiesFacet}, whose class comment
 * describes the models behind them.
 */
public abstract class CentralBody extends DefinitionalObject {
    private final String m_name;
    private final double m_gravitationalParameter;
    private final Ellipsoid m_shape;
    private final Point m_centerOfMassPoint;
    private final ReferenceFrame m_inertialFrame;
    private final ReferenceFrame m_fixedFrame;

    /**
     * Initializes a central body from its parts.
     *
     * @param name The name of the body, for example "Earth".
     * @param gravitationalParameter The gravitational parameter, in m^3/s^2.
     * @param shape The shape of the body.
     * @param centerOfMassPoint The center of mass of the body.
     * @param inertialFrame The inertial frame centered at the body.
     * @param fixedFrame The body-fixed frame, which also serves as the principal frame.
     */
    protected CentralBody(@Nonnull String name, double gravitationalParameter, @Nonnull Ellipsoid shape,
            @Nonnull Point centerOfMassPoint, @Nonnull ReferenceFrame inertialFrame, @Nonnull ReferenceFrame fixedFrame) {
        m_name = name;
        m_gravitationalParameter = gravitationalParameter;
        m_shape = shape;
        m_centerOfMassPoint = centerOfMassPoint;
        m_inertialFrame = inertialFrame;
        m_fixedFrame = fixedFrame;
    }

    /**
     * Initializes a new instance as a copy of an existing instance.
     *
     * @param existingInstance The existing instance to copy.
     * @param context The context in which the copy is made.
     */
    protected CentralBody(@Nonnull CentralBody existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
        m_name = existingInstance.m_name;
        m_gravitationalParameter = existingInstance.m_gravitationalParameter;
        m_shape = existingInstance.m_shape;
        m_centerOfMassPoint = context.updateReference(existingInstance.m_centerOfMassPoint);
        m_inertialFrame = context.updateReference(existingInstance.m_inertialFrame);
        m_fixedFrame = context.updateReference(existingInstance.m_fixedFrame);
    }

    @Override
    protected final boolean checkForSameDefinition(DefinitionalObject other) {
        CentralBody o = other instanceof CentralBody ? (CentralBody) other : null;
        return o != null
                && m_name.equals(o.m_name)
                && m_gravitationalParameter == o.m_gravitationalParameter
                && m_shape == o.m_shape
                && areSameDefinition(m_centerOfMassPoint, o.m_centerOfMassPoint)
                && areSameDefinition(m_inertialFrame, o.m_inertialFrame)
                && areSameDefinition(m_fixedFrame, o.m_fixedFrame)
                && checkForSameDefinition(o);
    }

    /**
     * Returns whether another central body has the same definition as this one.
     *
     * @param other The other central body.
     * @return {@code true} if the definitions are the same.
     */
    protected abstract boolean checkForSameDefinition(CentralBody other);

    @Override
    protected int computeCurrentDefinitionHashCode() {
        return HashCode.combine(-1873492101, super.computeCurrentDefinitionHashCode(), m_name.hashCode(),
                getDefinitionHashCode(m_gravitationalParameter), getDefinitionHashCode(m_centerOfMassPoint),
                getDefinitionHashCode(m_inertialFrame), getDefinitionHashCode(m_fixedFrame));
    }

    /** Gets the gravitational parameter of the body, in m^3/s^2. */
    public final double getGravitationalParameter() {
        return m_gravitationalParameter;
    }

    /** Gets the shape of the body. */
    @Nonnull
    public final Ellipsoid getShape() {
        return m_shape;
    }

    /** Gets the point at the center of mass of the body. */
    @Nonnull
    public final Point getCenterOfMassPoint() {
        return m_centerOfMassPoint;
    }

    /** Gets the inertial frame centered at the body. */
    @Nonnull
    public final ReferenceFrame getInertialFrame() {
        return m_inertialFrame;
    }

    /** Gets the frame fixed to the rotating body. */
    @Nonnull
    public final ReferenceFrame getFixedFrame() {
        return m_fixedFrame;
    }

    /** Gets the principal frame of the body; here it is the body-fixed frame. */
    @Nonnull
    public final ReferenceFrame getPrincipalFrame() {
        return m_fixedFrame;
    }

    /**
     * Gets the true-equator true-equinox frame of the body. Precession and nutation are left out
     * (see {@link CentralBodiesFacet}), so this is the inertial frame.
     */
    @Nonnull
    public final ReferenceFrame getTrueEquatorTrueEquinoxFrame() {
        return m_inertialFrame;
    }
}
