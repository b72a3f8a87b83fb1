package agi.foundation.celestial;

import agi.foundation.geometry.Point;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;

import javax.annotation.Nonnull;

/** The Sun as a central body. Obtain it from {@link CentralBodiesFacet#getSun()}. */
public class SunCentralBody extends CentralBody {
    SunCentralBody(double gravitationalParameter, @Nonnull Ellipsoid shape, @Nonnull Point centerOfMassPoint,
            @Nonnull ReferenceFrame inertialFrame, @Nonnull ReferenceFrame fixedFrame) {
        super("Sun", gravitationalParameter, shape, centerOfMassPoint, inertialFrame, fixedFrame);
    }

    /**
     * Initializes a new instance as a copy of an existing instance.
     *
     * @param existingInstance The existing instance to copy.
     * @param context The context in which the copy is made.
     */
    protected SunCentralBody(@Nonnull SunCentralBody existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
    }

    @Override
    public Object clone(CopyContext context) {
        return new SunCentralBody(this, context);
    }

    @Override
    protected boolean checkForSameDefinition(CentralBody other) {
        return other != null && other.getClass() == SunCentralBody.class;
    }
}
