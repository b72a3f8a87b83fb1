package agi.foundation.celestial;

/** The kind of eclipse that an occluding body causes at a point, under the dual-cone shadow model. */
public enum EclipseType {
    /** The illuminating body is fully visible. */
    NONE,
    /** The occluding body hides part of the illuminating body's disc. */
    PENUMBRA,
    /** The occluding body hides the whole illuminating body. */
    UMBRA,
    /** The occluding body lies entirely inside the illuminating body's disc (annular eclipse). */
    ANTUMBRA
}
