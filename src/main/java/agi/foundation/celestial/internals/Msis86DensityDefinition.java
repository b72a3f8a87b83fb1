package agi.foundation.celestial.internals;

import agi.foundation.compatibility.annotations.Internal;

/**
 * The MSIS-86 model state with the published MSIS-86 coefficient tables (/LOWER/ and /PARM/)
 * installed.
 * Each instance holds its own copy of the tables and its own scratch blocks, so it must not serve
 * concurrent calls.
 * @deprecated This type is for internal use only.
 */
@Deprecated
@Internal
public class Msis86DensityDefinition extends MsisDensityDefinition {
    /**
     * Initializes a new instance.
     *
     * @param cswMode The value of switch 9: 1 uses the daily Ap, -1 the 3-hour Ap history.
     * @deprecated This is a non-public API that is subject to change without notice.
     */
    @Deprecated
    @Internal
    public Msis86DensityDefinition(int cswMode) {
        super(cswMode);
        setLower(new Msis86Lowertype());
        setParm(new Msis86Parmtype());
    }
}
