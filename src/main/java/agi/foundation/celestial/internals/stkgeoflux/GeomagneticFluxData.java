package agi.foundation.celestial.internals.stkgeoflux;

import agi.foundation.compatibility.annotations.Internal;

import javax.annotation.Nonnull;

/**

 An interface for retrieving geomagnetic flux data.


 */

@Deprecated
@Internal
public interface GeomagneticFluxData extends IWholeDaysUTC {
    /**

     Returns the geomagnetic index ap as a floating-point number.


     @param tod The time of day in seconds.
     @return {@code double}
     */
    @SuppressWarnings("UnusedDeclaration")
    double ap(final double tod);

    /**

     Returns the daily Ap as a floating-point number.


     @return {@code double}
     */
    @SuppressWarnings("UnusedDeclaration")
    double apDaily();

    /**

     Returns the geomagnetic index kp as a floating-point number.


     @param tod The time of day in seconds.
     @return {@code double}
     */
    @SuppressWarnings("UnusedDeclaration")
    double kp(final double tod);

    /**

     Returns the daily Kp as a floating-point number.


     @return {@code double}
     */
    @SuppressWarnings("UnusedDeclaration")
    double kpDaily();

    /**

     Returns the array of three-hourly Ap values.


     @return {@code double[]}
     */
    @SuppressWarnings("UnusedDeclaration")
    double[] ap3Hourly();

    /**

     Returns the array of three-hourly Kp values.


     @return {@code double[]}
     */
    @SuppressWarnings("UnusedDeclaration")
    double[] kp3Hourly();

    /**

     Returns the flux data source of this instance.


     */
    @SuppressWarnings("UnusedDeclaration")
    @Nonnull
    FluxDataSource dataSource();
}
