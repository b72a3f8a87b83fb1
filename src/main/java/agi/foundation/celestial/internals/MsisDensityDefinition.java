/*
 * Groups the model's state objects into one definition whose getters return the same instances
 * each time, so every caller shares and mutates one set of objects. cswMode is the only value
 * passed on to a component constructor.
 */
package agi.foundation.celestial.internals;

import agi.foundation.compatibility.annotations.Internal;

@Deprecated
@Internal
public class MsisDensityDefinition {
    private Gts3ctype m_gts3c;
    private Mesotype m_meso;
    private Lowertype m_lower;
    private Parmtype m_parm;
    private Cswtype m_csw;
    private Dmixtype m_dmix;
    private Parmbtype m_parmb;
    private Metseltype m_metsel;

    @Deprecated
    @Internal
    public MsisDensityDefinition(int cswMode) {
        // Six of the eight parts are created here; lower and parm stay null until a subclass calls
        // setLower and setParm.
        this.m_csw = new Cswtype(cswMode);
        this.m_gts3c = new Gts3ctype();
        this.m_meso = new Mesotype();
        this.m_dmix = new Dmixtype();
        this.m_parmb = new Parmbtype();
        this.m_metsel = new Metseltype();
    }

    public final Gts3ctype getGts3c() {
        return m_gts3c;
    }

    public final Mesotype getMeso() {
        return m_meso;
    }

    public final Lowertype getLower() {
        return m_lower;
    }

    protected final void setLower(Lowertype value) {
        this.m_lower = value;
    }

    public final Parmtype getParm() {
        return m_parm;
    }

    protected final void setParm(Parmtype value) {
        this.m_parm = value;
    }

    public final Cswtype getCsw() {
        return m_csw;
    }

    public final Dmixtype getDmix() {
        return m_dmix;
    }

    public final Parmbtype getParmb() {
        return m_parmb;
    }

    public final Metseltype getMetsel() {
        return m_metsel;
    }
}
