package agi.foundation.celestial.internals.stkgeoflux;

import agi.foundation.compatibility.annotations.Internal;

/**

 从 IWholeDaysUTC 继承以捕获原始数据数组之间的共性


 */
@Deprecated
@Internal
public interface IWholeDaysUTC {
    //     原始数据数组第一个元素的 UTC 天数。 
    int wholeDaysUTC();
}
