package agi.foundation.celestial.internals;

import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Matrix;

import javax.annotation.Nonnull;

/**
 * Contains a value of Cartesian coordinates and their partial derivatives.
 * @deprecated This type is for internal use only.
 */
@Deprecated
@Internal
public class CartesianAndPartials
{
	/**
	 * Initializes a new instance of the CartesianAndPartials class.
	 */
	public CartesianAndPartials(@Nonnull Cartesian value, Matrix partials)
	{
		// Both arguments are stored as given. partials may be null when partial derivatives were
		// not requested.
		m_value = value;
		m_partials = partials;
	}

	@Nonnull
	public final Cartesian getValue()
	{
		return m_value;
	}

	public final Matrix getPartials()
	{
		return m_partials;
	}

	/**
	 * Determines whether this CartesianAndPartials is equal to another (within a maximum allowed drift for each component).
	 */
	public final boolean equalsEpsilon(CartesianAndPartials other, double maxAbsoluteDrift)
	{
		// The partials match only when both are null, or when this one is non-null and
		// Matrix.equalsEpsilon accepts the other within the same drift.
		return m_value.equalsEpsilon(other.m_value, maxAbsoluteDrift)
				&& (m_partials == null && other.m_partials == null ||
				m_partials != null && m_partials.equalsEpsilon(other.m_partials, maxAbsoluteDrift));
	}

	/**
	 * The Cartesian value.
	 */
	@Nonnull private Cartesian m_value = new Cartesian();

	/** The partial derivatives, when they were requested. */
	private Matrix m_partials;

}
