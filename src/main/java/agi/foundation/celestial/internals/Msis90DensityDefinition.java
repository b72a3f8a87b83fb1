package agi.foundation.celestial.internals;

import agi.foundation.compatibility.annotations.Internal;

/**
 * The MSISE-90 model state with the published MSISE-90 coefficient tables (/LOWER/ and
 * /PARM/) installed.
 * Each instance holds its own copy of the tables and its own scratch blocks, so it must not serve
 * concurrent calls.
 * @deprecated This type is for internal use only.
 */
@Deprecated
@Internal
public class Msis90DensityDefinition extends MsisDensityDefinition {
    /**
     * Initializes a new instance.
     *
     * @param cswMode The value of switch 9: 1 uses the daily Ap, -1 the 3-hour Ap history.
     * @deprecated This is a non-public API that is subject to change without notice.
     */
    @Deprecated
    @Internal
    public Msis90DensityDefinition(int cswMode) {
        super(cswMode);
        setLower(new Msis90Lowertype());
        setParm(new Msis90Parmtype());
    }
}
