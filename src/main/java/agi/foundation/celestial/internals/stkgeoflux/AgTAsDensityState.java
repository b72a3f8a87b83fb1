package agi.foundation.celestial.internals.stkgeoflux;

import agi.foundation.compatibility.ICloneable;
import agi.foundation.compatibility.ValueType;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.time.JulianDate;

import java.util.Objects;

import javax.annotation.Nonnull;

/**

 Class for passing state information to and from the density provider service 

 */
@Deprecated
@Internal
public final class AgTAsDensityState implements ValueType, ICloneable {
    // Fixed time for position info
    public
    @Nonnull
    JulianDate pDayCountTDT  = new JulianDate();

    // Satellite vector to Earth center in X-fixed
    public
    @Nonnull
    Cartesian pToSatInFixed  = new Cartesian();

    // Sun vector to Earth center in X-fixed
    public
    @Nonnull
    Cartesian pToSunInFixed  = new Cartesian();

    /**
     Copies this instance.


     */
    @Override
    @Nonnull
    public final AgTAsDensityState clone() {
        try {
            // super.clone copies the three field references as they are; the date and vectors are
            // not cloned separately, so a change made through one of these objects shows in both
            // copies.
            return (AgTAsDensityState) super.clone();
        } catch (CloneNotSupportedException e) {
            // Treated as unreachable: this class is expected always to support clone, so a refusal
            // is reported as an internal failure, not a checked exception.
            throw new AssertionError();
        }
    }

    /**
     Returns whether this AgTAsDensityState instance is the same as another.


     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AgTAsDensityState)) {
            return false;
        }
        AgTAsDensityState other = (AgTAsDensityState) obj;
        // The fields are public and can be assigned null despite @Nonnull, so each one is compared
        // null-safely before equalsType is called.
        boolean equalPDayCountTDT = this.pDayCountTDT == null ? other.pDayCountTDT == null : this.pDayCountTDT.equalsType(other.pDayCountTDT);
        boolean equalPToSatInFixed = this.pToSatInFixed == null ? other.pToSatInFixed == null : this.pToSatInFixed.equalsType(other.pToSatInFixed);
        boolean equalPToSunInFixed = this.pToSunInFixed == null ? other.pToSunInFixed == null : this.pToSunInFixed.equalsType(other.pToSunInFixed);
        return equalPDayCountTDT
                && equalPToSatInFixed
                && equalPToSunInFixed;
    }

    /**
     Returns a hash code of an AgTAsDensityState instance


     */
    @Override
    public int hashCode() {
        // Fields are mixed in a fixed order with 17 and 31; changing the order or the seeds
        // changes every stored hash.
        int hash = 17;
        hash = hash * 31 + Objects.hashCode(this.pDayCountTDT);
        hash = hash * 31 + Objects.hashCode(this.pToSatInFixed);
        hash = hash * 31 + Objects.hashCode(this.pToSunInFixed);
        return hash;
    }

}
