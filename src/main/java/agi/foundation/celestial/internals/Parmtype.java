/*
 * Holds the model's coefficient tables as arrays that a subclass installs through protected
 * setters and other code reads through public getters. The getters return the stored references,
 * so writes through them change the tables every reader sees.
 */
package agi.foundation.celestial.internals;

import agi.foundation.compatibility.annotations.Internal;

@Deprecated
@Internal
public abstract class Parmtype {
    private double[] m_pt;
    private double[][] m_pd;
    private double[] m_ps;
    private double[][] m_pdl;

    public final double[] getPt() {
        return m_pt;
    }

    protected final void setPt(double[] value) {
        this.m_pt = value;
    }

    public final double[][] getPd() {
        return m_pd;
    }

    protected final void setPd(double[][] value) {
        this.m_pd = value;
    }

    public final double[] getPs() {
        return m_ps;
    }

    protected final void setPs(double[] value) {
        this.m_ps = value;
    }

    public final double[][] getPdl() {
        return m_pdl;
    }

    protected final void setPdl(double[][] value) {
        this.m_pdl = value;
    }

    public final double[][] getPtl() {
        return m_ptl;
    }

    protected final void setPtl(double[][] value) {
        this.m_ptl = value;
    }

    public final double[][] getPma() {
        return m_pma;
    }

    protected final void setPma(double[][] value) {
        this.m_pma = value;
    }

    public final double[] getSam() {
        return m_sam;
    }

    protected final void setSam(double[] value) {
        this.m_sam = value;
    }

    public final double[][] getPddav() {
        return m_pddav;
    }

    protected final void setPddav(double[][] value) {
        this.m_pddav = value;
    }

    public final double[][] getPtldav() {
        return m_ptldav;
    }

    protected final void setPtldav(double[][] value) {
        this.m_ptldav = value;
    }

    public final double[][] getPmadav() {
        return m_pmadav;
    }

    protected final void setPmadav(double[][] value) {
        this.m_pmadav = value;
    }

    /**
     * Only ptl and pma are allocated up front, as 101 rows of 5 and 101 rows of 11; every other
     * table stays null until a subclass sets it, and a setter may replace these two as well.
     */
    private double[][] m_ptl = new double[101][5];
    private double[][] m_pma = new double[101][11];
    private double[] m_sam;
    private double[][] m_pddav;
    private double[][] m_ptldav;
    private double[][] m_pmadav;
}
