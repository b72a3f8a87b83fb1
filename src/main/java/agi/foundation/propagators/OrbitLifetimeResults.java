package agi.foundation.propagators;

import agi.foundation.coordinates.LifetimeElements;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.time.JulianDate;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Container class for the results from a LifetimeOrbitPropagator propagation.
 */
public class OrbitLifetimeResults
{
    /**
     * Gets or sets the low-level status of the propagation algorithm at termination.
     */
    @Nonnull
    public final LifetimeCalculationStatus getStatus()
    {
        return m_status;
    }

    public final void setStatus(@Nonnull LifetimeCalculationStatus value)
    {
        m_status = value;
    }

    /**
     * Gets or sets the number of complete orbital revolutions around the central body at termination.
     */
    public final int getRevolutionCount()
    {
        return m_revolutionCount;
    }

    public final void setRevolutionCount(int value)
    {
        m_revolutionCount = value;
    }

    /**
     * Gets or sets the reference epoch for the calculation.
     */
    @Nonnull
    public final JulianDate getReferenceEpoch()
    {
        return m_referenceEpoch;
    }

    public final void setReferenceEpoch(@Nonnull JulianDate value)
    {
        m_referenceEpoch = value;
    }

    /**
     * Gets or sets the epoch of the last propagation step at the calculated lifetime.
     */
    @Nonnull
    public final JulianDate getDateOfDecay()
    {
        return m_dateOfDecay;
    }

    public final void setDateOfDecay(@Nonnull JulianDate value)
    {
        m_dateOfDecay = value;
    }

    /**
     * Gets or sets the reference frame that the elements are expressed in.
     */
    public final ReferenceFrame getPropagationFrame()
    {
        return m_frame;
    }
    
    /**
     * Backs the PropagationFrame property. It stays null until setPropagationFrame is called.
     */
    private ReferenceFrame m_frame;

    public final void setPropagationFrame(ReferenceFrame value)
    {
        m_frame = value;
    }

    /**
     * Gets or sets the LifetimeElements list for this propagation.  For frequently spaced propgation points
     *  this list may be extremely large.
     */
    public final List<LifetimeElements> getElements()
    {
        return m_elements;
    }

    public final void setElements(List<LifetimeElements> value)
    {
        // The list is stored as given, not copied, so later changes the caller makes to it show
        // through getElements.
        m_elements = value;
    }

    /**
     * Defaults are CALCULATION_COMPLETE, a revolution count of 0, and default JulianDate values
     * for both epochs. The elements list stays null until it is set.
     */
    @Nonnull
    private LifetimeCalculationStatus m_status = LifetimeCalculationStatus.getDefault();
    private int m_revolutionCount;
    @Nonnull
    private JulianDate m_referenceEpoch = new JulianDate();
    @Nonnull
    private JulianDate m_dateOfDecay = new JulianDate();
    private List<LifetimeElements> m_elements;
}
