package agi.foundation.celestial.internals;

import agi.foundation.compatibility.annotations.Internal;

@Deprecated
@Internal
public abstract class Parmtype {
    /**
     * Only m_ptl and m_pma are allocated here; the other tables are null until a subclass setter
     * runs.
     */
    private double[] m_pt;
    private double[][] m_pd;
    private double[] m_ps;
    private double[][] m_pdl;

    public final double[] getPt() {
        return m_pt;
    }

    /**
     * The setters store the given reference without copying, and the getters return it, so edits
     * show in both places.
     */
    protected final void setPt(double[] m_pt) {
        this.m_pt = m_pt;
    }

    public final double[][] getPd() {
        return m_pd;
    }

    protected final void setPd(double[][] m_pd) {
        this.m_pd = m_pd;
    }

    public final double[] getPs() {
        return m_ps;
    }

    protected final void setPs(double[] m_ps) {
        this.m_ps = m_ps;
    }

    public final double[][] getPdl() {
        return m_pdl;
    }

    protected final void setPdl(double[][] m_pdl) {
        this.m_pdl = m_pdl;
    }

    public final double[][] getPtl() {
        return m_ptl;
    }

    protected final void setPtl(double[][] m_ptl) {
        this.m_ptl = m_ptl;
    }

    public final double[][] getPma() {
        return m_pma;
    }

    protected final void setPma(double[][] m_pma) {
        this.m_pma = m_pma;
    }

    public final double[] getSam() {
        return m_sam;
    }

    protected final void setSam(double[] m_sam) {
        this.m_sam = m_sam;
    }

    public final double[][] getPddav() {
        return m_pddav;
    }

    protected final void setPddav(double[][] m_pddav) {
        this.m_pddav = m_pddav;
    }

    public final double[][] getPtldav() {
        return m_ptldav;
    }

    protected final void setPtldav(double[][] m_ptldav) {
        this.m_ptldav = m_ptldav;
    }

    public final double[][] getPmadav() {
        return m_pmadav;
    }

    protected final void setPmadav(double[][] m_pmadav) {
        this.m_pmadav = m_pmadav;
    }

    /**
     * Preallocated as 101 by 5 and 101 by 11; setPtl and setPma replace these arrays rather than
     * filling them.
     */
    private double[][] m_ptl = new double[101][5];
    private double[][] m_pma = new double[101][11];
    private double[] m_sam;
    private double[][] m_pddav;
    private double[][] m_ptldav;
    private double[][] m_pmadav;
}
