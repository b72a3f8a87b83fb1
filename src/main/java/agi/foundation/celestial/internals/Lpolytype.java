/*
 * Holds public mutable fields that callers read and write directly; Plg is allocated as a 10-by-5
 * table and Apt as five entries with each instance, and every scalar starts at zero.
 */
package agi.foundation.celestial.internals;

import agi.foundation.compatibility.annotations.Internal;

@Deprecated
@Internal
public class Lpolytype {
    public double[][] Plg = new double[10][5];
    public double Ctloc;
    public double Stloc;
    public double C2tloc;
    public double S2tloc;
    public double C3tloc;
    public double S3tloc;
    public double Day;
    public double Df;
    public double Dfa;
    public double Apd;
    public double Apdf;
    public double[] Apt = new double[5];
    public double Xlong;
    public double Clong;
    public double Slong;
    public int Iyr;
}
