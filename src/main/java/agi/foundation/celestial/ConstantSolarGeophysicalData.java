package agi.foundation.celestial;

import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;

import javax.annotation.Nonnull;

/**
 * Allows specification of constant values for solar geophysical data: the Kp and Ap indices
 * and the solar radio flux. Each value is used for every time.
 */
public class ConstantSolarGeophysicalData extends SolarGeophysicalData {

    /**
     * Initializes the data with a solar radio flux of 150.0 and a Kp of 3.0.
     */
    public ConstantSolarGeophysicalData() {
        // 150.0 is used for both the current and the average solar radio flux.
        this(150.0, 3.0);
    }

    /**
     * Initializes the data using the same value for the solar radio flux and its average.
     */
    public ConstantSolarGeophysicalData(double solarRadioFlux, double kp) {
        this(solarRadioFlux, solarRadioFlux, kp);
    }

    /**
     * Initializes the data; the Ap values are derived from the given Kp.
     */
    public ConstantSolarGeophysicalData(double averageSolarRadioFlux, double solarRadioFlux, double kp) {
        m_solarRadioFluxAvg = averageSolarRadioFlux;
        m_solarRadioFlux = solarRadioFlux;

        // Eight equal entries, one for each three hour interval of a day. Ap is derived once from
        // Kp here.
        m_kp = new double[] { kp, kp, kp, kp, kp, kp, kp, kp };
        double ap = SolarGeophysicalData.calculateApFromKp(kp);
        m_ap = new double[] { ap, ap, ap, ap, ap, ap, ap, ap };
    }

    /**
     * Copy constructor, for use in derived class clone implementations.
     */
    protected ConstantSolarGeophysicalData(@Nonnull ConstantSolarGeophysicalData original, @Nonnull CopyContext context) {
        super(original, context);
        m_solarRadioFluxAvg = original.m_solarRadioFluxAvg;
        m_solarRadioFlux = original.m_solarRadioFlux;
        // Arrays are cloned so the copy does not share storage with the original.
        m_kp = original.m_kp.clone();
        m_ap = original.m_ap.clone();
    }

    private double m_solarRadioFluxAvg;
    private double m_solarRadioFlux;
    private double[] m_kp;
    private double[] m_ap;

    /**
     * Returns the constant Ap (amplitude) value; the date is ignored.
     * 
     * @param date The date to compute Ap.
     */
    public double computeApValue(@Nonnull JulianDate date) {
        // The first entry stands for every time, since all eight entries are equal.
        return m_ap[0];
    }

    /**
     * Returns the eight three hour Ap (amplitude) values, all equal to the constant value.
     * 
     * @param date The date to compute Ap.
     */
    public double[] computeThreeHourApValues(@Nonnull JulianDate date) {
        // Returns the stored array itself, not a copy.
        return m_ap;
    }

    /**
     * Returns the constant Ap (amplitude) value as the daily average.
     * 
     * @param date The date to compute Ap.
     */
    public double computeApDailyAverage(@Nonnull JulianDate date) {
        return m_ap[0];
    }

    /**
     * Returns the constant Kp value; the date is ignored.
     * 
     * @param date The date to compute Kp.
     */
    public double computeKpValue(@Nonnull JulianDate date) {
        return m_kp[0];
    }

    /**
     * Returns the eight three hour Kp values, all equal to the constant value.
     * 
     * @param date The date to compute Kp.
     */
    public double[] computeThreeHourKpValues(@Nonnull JulianDate date) {
        return m_kp;
    }

    /**
     * Returns the constant Kp value as the daily average.
     * 
     * @param date The date to compute Kp.
     */
    public double computeKpDailyAverage(@Nonnull JulianDate date) {
        return m_kp[0];
    }

    /**
     * Returns the constant average F10.7 solar radio flux.
     * 
     * @param date The date to compute the average F10.7.
     */
    public double computeAverageSolarRadioFlux(@Nonnull JulianDate date) {
        return m_solarRadioFluxAvg;
    }

    /**
     * Returns the constant F10.7 solar radio flux.
     * 
     * @param date The date to compute F10.7.
     */
    public double computeSolarRadioFlux(@Nonnull JulianDate date) {
        return m_solarRadioFlux;
    }

    /**
     * Reports whether ComputeApValue, ComputeThreeHourApValues, ComputeKpValue, ComputeThreeHourKpValues, ComputeSolarRadioFlux,
     * and ComputeAverageSolarRadioFlux are thread-safe.
     */
    @Override
    public boolean getIsThreadSafe() {
        // Every compute method only reads fields that are set at construction.
        return true;
    }

    /**
     * Creates a new copy of this object.
     * 
     * @param context A context for ensuring copied objects maintain references to shared objects.
     */
    public Object clone(CopyContext context) {
        return new ConstantSolarGeophysicalData(this, context);
    }
}
