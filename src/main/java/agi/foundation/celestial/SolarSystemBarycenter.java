package agi.foundation.celestial;

import agi.foundation.geometry.ReferenceFrame;

import javax.annotation.Nonnull;

/**
 * The barycenter of the solar system. The offset of the barycenter from the Sun's center, caused
 * by the planets, is left out (see {@link CentralBodiesFacet}), so its inertial frame is centered
 * at the Sun and uses the root (ICRF) axes.
 */
public class SolarSystemBarycenter {
    private final ReferenceFrame m_inertialFrame;

    SolarSystemBarycenter(@Nonnull ReferenceFrame inertialFrame) {
        m_inertialFrame = inertialFrame;
    }

    /** Gets the inertial frame centered at the barycenter, with ICRF axes. */
    @Nonnull
    public final ReferenceFrame getInertialFrame() {
        return m_inertialFrame;
    }
}
