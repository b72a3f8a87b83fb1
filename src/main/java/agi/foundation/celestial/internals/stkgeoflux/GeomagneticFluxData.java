package agi.foundation.celestial.internals.stkgeoflux;

import agi.foundation.compatibility.annotations.Internal;

import javax.annotation.Nonnull;

/**

 用于检索地磁通量数据的接口


 */

@Deprecated
@Internal
public interface GeomagneticFluxData extends IWholeDaysUTC {
    /**

     以浮点数形式返回地磁指数 ap。  


     @param tod The time of day in seconds.
     @return {@code double}
     */
    @SuppressWarnings("UnusedDeclaration")
    double ap(final double tod);

    /**

     将每日 AP 编号作为浮点数返回。 


     @return {@code double}
     */
    @SuppressWarnings("UnusedDeclaration")
    double apDaily();

    /**

     以浮点数形式返回地磁指数 kp。  


     @param tod The time of day in seconds.
     @return {@code double}
     */
    @SuppressWarnings("UnusedDeclaration")
    double kp(final double tod);

    /**

     将每日 Kp 编号作为浮点数返回。   


     @return {@code double}
     */
    @SuppressWarnings("UnusedDeclaration")
    double kpDaily();

    /**

     返回三小时一次的 AP 编号数组。


     @return {@code double[]}
     */
    @SuppressWarnings("UnusedDeclaration")
    double[] ap3Hourly();

    /**

     返回三小时一次的 KP 编号数组。 


     @return {@code double[]}
     */
    @SuppressWarnings("UnusedDeclaration")
    double[] kp3Hourly();

    /**

     返回此实例的通量数据源


     */
    @SuppressWarnings("UnusedDeclaration")
    @Nonnull
    FluxDataSource dataSource();
}
