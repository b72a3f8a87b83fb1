package agi.foundation.celestial.internals.stkgeoflux;

import agi.foundation.compatibility.ICloneable;
import agi.foundation.compatibility.ValueType;
import agi.foundation.compatibility.annotations.Internal;

import javax.annotation.Nonnull;

/**

 Holds the geomagnetic flux parameters.


 */

@Deprecated
@Internal
public final class GeomagneticFluxParameters implements ValueType, ICloneable {
    /**
     The geomagnetic flux source.


     */
    public
    @Nonnull
    GeomagneticFluxSource m_GeoFluxSrc  = GeomagneticFluxSource.getDefault();

    /**

     The geomagnetic flux type.


     */
    public
    @Nonnull
    GeomagneticFluxType m_GeoFluxType  = GeomagneticFluxType.getDefault();

    /**

     The number of data points.


     */
    public
    int m_numDiv;

    /**
     Clones the parameters.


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
     Returns whether this GeomagneticFluxParameters instance is the same as another.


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

     Returns the hash code of this instance.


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
