package agi.foundation.celestial.internals.stkgeoflux;

import agi.foundation.compatibility.annotations.Internal;

/**

 Inherit from IWholeDaysUTC to capture what the raw data arrays have in common.


 */
@Deprecated
@Internal
public interface IWholeDaysUTC {
    //     The UTC day number of the first element of the raw data array.
    int wholeDaysUTC();
}
