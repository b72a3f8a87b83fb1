/*
 * Holds six fixed-size work arrays, of lengths 6, 5, 6, 3, 3 and 3, allocated once per instance;
 * each getter returns the array itself, so callers fill and read it in place and share it with
 * every other holder of the instance.
 */
package agi.foundation.celestial.internals;

import agi.foundation.compatibility.annotations.Internal;

@Deprecated
@Internal
public class Mesotype {
    public final double[] getTn1() {
        return m_tn1;
    }

    public final double[] getTn2() {
        return m_tn2;
    }

    public final double[] getTn3() {
        return m_tn3;
    }

    public final double[] getTgn1() {
        return m_tgn1;
    }

    public final double[] getTgn2() {
        return m_tgn2;
    }

    public final double[] getTgn3() {
        return m_tgn3;
    }

    private double[] m_tn1 = new double[6];
    private double[] m_tn2 = new double[5];
    private double[] m_tn3 = new double[6];
    private double[] m_tgn1 = new double[3];
    private double[] m_tgn2 = new double[3];
    private double[] m_tgn3 = new double[3];
}
