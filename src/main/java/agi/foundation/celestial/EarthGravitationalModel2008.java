package agi.foundation.celestial;

/**
 * Zonal harmonic coefficients of the Earth Gravitational Model 2008 (EGM2008), unnormalized:
 * J_n = -C_n0 = -sqrt(2n + 1) * Cbar_n0, from the published fully normalized Cbar_n0.
 */
public final class EarthGravitationalModel2008 {
    private EarthGravitationalModel2008() {}

    /** The unnormalized J2 coefficient (Cbar_20 = -0.484165143790815e-3). */
    public static final double J2UnnormalizedValue = 0.484165143790815e-3 * Math.sqrt(5.0);

    /** The unnormalized J3 coefficient (Cbar_30 = 0.957161207093473e-6). */
    public static final double J3UnnormalizedValue = -0.957161207093473e-6 * Math.sqrt(7.0);

    /** The unnormalized J4 coefficient (Cbar_40 = 0.539965866638991e-6). */
    public static final double J4UnnormalizedValue = -0.539965866638991e-6 * Math.sqrt(9.0);

    /** The unnormalized J5 coefficient (Cbar_50 = 0.686702913736681e-7). */
    public static final double J5UnnormalizedValue = -0.686702913736681e-7 * Math.sqrt(11.0);
}
