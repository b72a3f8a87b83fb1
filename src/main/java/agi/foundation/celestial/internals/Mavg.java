/*
 * Exposes one fixed eleven-entry table; getPavgm returns the shared static array itself, so a
 * write through it changes what every caller sees.
 */
package agi.foundation.celestial.internals;

import agi.foundation.compatibility.annotations.Internal;

@Deprecated
@Internal
public final class Mavg {
    private Mavg() {
    }

    public static double[] getPavgm() {
        return s_pavgm;
    }

    private static double[] s_pavgm = {0.0, 261.0, 264.0, 229.0, 217.0, 217.0, 223.0, 286.76, -2.9394, 2.5, 0.0};
}
