package agi.foundation.celestial.internals.stkgeoflux;

import agi.foundation.compatibility.ICloneable;
import agi.foundation.compatibility.ValueType;
import agi.foundation.compatibility.annotations.Internal;

import javax.annotation.Nonnull;

/**

 保存地磁通量参数


 */

@Deprecated
@Internal
public final class GeomagneticFluxParameters implements ValueType, ICloneable {
    /**
     地磁通源


     */
    public
    @Nonnull
    GeomagneticFluxSource m_GeoFluxSrc  = GeomagneticFluxSource.getDefault();

    /**

     地磁通量类型


     */
    public
    @Nonnull
    GeomagneticFluxType m_GeoFluxType  = GeomagneticFluxType.getDefault();

    /**

     数据点的数量


     */
    public
    int m_numDiv;

    /**
     克隆参数


     */
    @Override
    @Nonnull
    public final GeomagneticFluxParameters clone() {
        try {
            // All fields are enums or an int, so the copy shares nothing that can change.
            return (GeomagneticFluxParameters) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }

    /**
     返回此 GeomagneticFluxParameters 实例是否与另一个实例相同


     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GeomagneticFluxParameters)) {
            return false;
        }
        GeomagneticFluxParameters other = (GeomagneticFluxParameters) obj;
        // Enum constants are singletons, so comparing them with == is enough.
        return this.m_GeoFluxSrc == other.m_GeoFluxSrc
                && this.m_GeoFluxType == other.m_GeoFluxType
                && this.m_numDiv == other.m_numDiv;
    }

    /**

     返回该实例的哈希代码


     */
    @Override
    public int hashCode() {
        int hash = 17;
        // The fixed codes keep the hash stable across runs. A field that was set to null makes
        // this throw NullPointerException.
        hash = hash * 31 + this.m_GeoFluxSrc.getValue();
        hash = hash * 31 + this.m_GeoFluxType.getValue();
        hash = hash * 31 + this.m_numDiv;
        return hash;
    }

}
