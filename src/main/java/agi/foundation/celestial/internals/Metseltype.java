package agi.foundation.celestial.internals;

import agi.foundation.compatibility.annotations.Internal;

import javax.annotation.Nonnull;

@Deprecated
@Internal
public class Metseltype {
    /**
     * @deprecated This is a non-public API that is subject to change without notice.
     */
    @Deprecated
    @Nonnull
    @Internal
    public final OutputUnit getImr() {
        return m_imr;
    }

    /**
     * @deprecated This is a non-public API that is subject to change without notice.
     */
    @Deprecated
    @Internal
    public final void setImr(@Nonnull OutputUnit value) {
        // The annotation is not checked at run time; a null argument is stored as given.
        this.m_imr = value;
    }

    /**
     * Starts at kilogram per cubic meter, unlike OutputUnit.getDefault, which returns gram per
     * cubic centimeter.
     */
    @Nonnull
    private OutputUnit m_imr = OutputUnit.KILOGRAM_OVER_CUBIC_METER;
}
