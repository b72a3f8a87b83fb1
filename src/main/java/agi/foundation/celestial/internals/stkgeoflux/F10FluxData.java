package agi.foundation.celestial.internals.stkgeoflux;

import agi.foundation.compatibility.annotations.Internal;

import javax.annotation.Nonnull;

/**

 Interface for F10 flux data 

 */
@Deprecated
@Internal
public interface F10FluxData extends IWholeDaysUTC {
    /**
     Returns the F10 flux from the locally stored F10 data.

     
     */
    @SuppressWarnings("UnusedDeclaration")
    double f10Daily(@Nonnull F10MeasurementType type);

    /**
     Returns the F10 average from the locally stored F10 data.


     */
    @SuppressWarnings("UnusedDeclaration")
    double f10Mean(@Nonnull F10MeasurementType type, @Nonnull F10AveragingMethod averaging);

    /**
     Returns the flux data source of this instance.


     
     */
    @SuppressWarnings("UnusedDeclaration")
    @Nonnull
    FluxDataSource dataSource();

    /**
     Returns the daily F10 observation at sigmaLevel.


     */
    @SuppressWarnings("UnusedDeclaration")
    double f10DailySigma(double sigmaLevel);

    /**
     Returns the average F10 observation at sigmaLevel.


     */
    @SuppressWarnings("UnusedDeclaration")
    double f10MeanSigma(double sigmaLevel);
}
