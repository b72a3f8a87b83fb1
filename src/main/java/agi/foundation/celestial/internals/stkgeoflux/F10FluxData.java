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
     从本地存储的F10数据返回F10通量信息。 

     
     */
    @SuppressWarnings("UnusedDeclaration")
    double f10Daily(@Nonnull F10MeasurementType type);

    /**
     从本地存储的F10数据返回F10平均值。


     */
    @SuppressWarnings("UnusedDeclaration")
    double f10Mean(@Nonnull F10MeasurementType type, @Nonnull F10AveragingMethod averaging);

    /**
     返回此实例的通量数据源


     
     */
    @SuppressWarnings("UnusedDeclaration")
    @Nonnull
    FluxDataSource dataSource();

    /**
     在 sigmaLevel 上返回每日 F10 观测值。


     */
    @SuppressWarnings("UnusedDeclaration")
    double f10DailySigma(double sigmaLevel);

    /**
     在 sigmaLevel 上返回平均 F10 观测值。 


     */
    @SuppressWarnings("UnusedDeclaration")
    double f10MeanSigma(double sigmaLevel);
}
