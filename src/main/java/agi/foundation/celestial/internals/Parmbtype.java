/*
 * Holds the surface gravity and radius that glatf overwrites and zeta, densu and densm read; the
 * initial values stay in effect until glatf runs.
 */
package agi.foundation.celestial.internals;

import agi.foundation.compatibility.annotations.Internal;

@Deprecated
@Internal
public class Parmbtype {
    public double Gsurf = 0.980665e3;
    public double Re = 0.635677e4;
}
