package agi.foundation.celestial.internals.stkgeoflux;

import agi.foundation.compatibility.ICloneable;
import agi.foundation.compatibility.ValueType;
import agi.foundation.compatibility.annotations.Internal;

import javax.annotation.Nonnull;

/**

 The F10.7 interpolation parameters.

 */
@Deprecated
@Internal
public final class F10Parameters implements ValueType, ICloneable {
    /**
     The F10.7 interpolation method.


     */
    @Deprecated
    @Internal
    public
    @Nonnull
    F10InterpolationMethod m_F10InterpMethod  = F10InterpolationMethod.getDefault();

    /**
     The F10.7 observation time of day, in seconds.


     */
    @Deprecated
    @Internal
    public
    double m_F10ObsTimeOfDay;
    /**
     The F10.7 sigma level.

     */
    @Deprecated
    @Internal
    public
    double m_F10SigmaLevel;

    /**
     Clones the instance.


     */
    @Override
    @Nonnull
    public final F10Parameters clone() {
        try {
            // Every field is an enum or a double, so the shallow copy is already fully
            // independent.
            return (F10Parameters) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }

    /**

     Compares the values of both; returns true if they are the same.


     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof F10Parameters)) {
            return false;
        }
        F10Parameters other = (F10Parameters) obj;
        // Double.compare treats NaN as equal to NaN and keeps 0.0 apart from -0.0, which matches
        // Double.hashCode below.
        return this.m_F10InterpMethod == other.m_F10InterpMethod
                && Double.compare(this.m_F10ObsTimeOfDay, other.m_F10ObsTimeOfDay) == 0
                && Double.compare(this.m_F10SigmaLevel, other.m_F10SigmaLevel) == 0;
    }

    /**
     Returns the hash code of this instance.


     */
    @Override
    public int hashCode() {
        int hash = 17;
        // The enum's fixed code is hashed instead of its identity hash, so the result is the same
        // on every run.
        hash = hash * 31 + this.m_F10InterpMethod.getValue();
        hash = hash * 31 + Double.hashCode(this.m_F10ObsTimeOfDay);
        hash = hash * 31 + Double.hashCode(this.m_F10SigmaLevel);
        return hash;
    }

}
