package agi.foundation.celestial.internals.stkgeoflux;

import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeStandard;

import javax.annotation.Nonnull;

/**

 Class for reasoning about a Julian date and the associated time standard 

 */
@Deprecated
@Internal
public class AgTDayCount {
    /**
     The stored date.


     */
    @Nonnull
    private
    JulianDate m_date  = new JulianDate();

    /**
     Private constructor.


     */
    private AgTDayCount(@Nonnull
                        final JulianDate date) {
        // Stores the date unconverted, in whatever time standard it already carries.
        m_date = date;
    }

    /**
     Constructs from a date and the time standard to use.


     */
    public AgTDayCount(@Nonnull
                       final JulianDate date, final TimeStandard standard) {
        // The stored date is always converted to the requested standard first, so later reads
        // report values in that standard.
        m_date = date.toTimeStandard(standard);
    }

    /**
     Constructs from whole days, seconds into the day and a time standard.


     */
    public AgTDayCount(final int wholeDays, final double secIntoDay, final TimeStandard standard) {
        m_date = new JulianDate(wholeDays, secIntoDay, standard);
    }

    /**
     The whole days (counted with a half-day offset).


     */
    @SuppressWarnings("UnusedDeclaration")
    public final int getwholeDays() {
        // Whole days are counted with the day boundary moved by half a day (43200 s). Day 100 at
        // 50000 s gives 93200, which is not below 86400, so this returns 101.
        double shiftedSeconds = m_date.getSecondsOfDay();
        shiftedSeconds = shiftedSeconds + 43200.0;
        if (shiftedSeconds < 86400.0) {
            return m_date.getDay();
        } else {
            return m_date.getDay() + 1;
        }
    }

    /**
     Sets the whole days.


     The value to set.
     */
    
    @SuppressWarnings("UnusedDeclaration")
    public final void setwholeDays(final int value) {
        m_date = new JulianDate(value, m_date.getSecondsOfDay(), m_date.getStandard());
    }

    /**
     The seconds into the day, without the whole days.


     */
    
    @SuppressWarnings("UnusedDeclaration")
    public final double getsecIntoDay() {
        // The paired seconds use the same half-day shift: 10000 s returns 53200, and 50000 s
        // returns 6800 of day 101.
        double shiftedSeconds = m_date.getSecondsOfDay();
        shiftedSeconds = shiftedSeconds + 43200.0;
        if (shiftedSeconds < 86400.0) {
            return shiftedSeconds;
        } else {
            return m_date.getSecondsOfDay() - 43200.0;
        }
    }

    /**
     Sets the seconds into the day, without the whole days.


     The value to set.
     */
    @SuppressWarnings("UnusedDeclaration")
    public final void setsecIntoDay(final double value) {
        m_date = new JulianDate(m_date.getDay(), value, m_date.getStandard());
    }

    /**
     Converts the day count set last to a Julian date.


     */
    
    @SuppressWarnings("UnusedDeclaration")
    @Nonnull
    public final JulianDate toJulianDate() {
        return m_date;
    }

    @SuppressWarnings("UnusedDeclaration")
    public final AgTDayCount convert(final TimeStandard toStandard) {
        // Returns a new instance; this one keeps its own standard.
        return new AgTDayCount(m_date, toStandard);
    }
}
