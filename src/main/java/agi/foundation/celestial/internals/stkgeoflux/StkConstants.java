package agi.foundation.celestial.internals.stkgeoflux;

import agi.foundation.compatibility.annotations.Internal;

/**

 A set of constants specific to the geomagnetic data.


 */
@Deprecated
@Internal
public final class StkConstants {
    /**
     * Status codes are plain ints; every other code must differ from this no-error value.
     */
    @Deprecated
    @Internal
    public static final int AgCNoError = 0;

    private StkConstants() {
        // This class has static members only.
    }

    @Deprecated
    @Internal
    public static final int AgCAsBeforeEphem = 1021;

    @Deprecated
    @Internal
    public static final int AgCAsAfterEphem = 1022;
}
