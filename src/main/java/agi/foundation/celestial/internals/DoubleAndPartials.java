package agi.foundation.celestial.internals;

import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Matrix;

/**
 * Holds a value and its partial derivatives.
 * @deprecated This type is for internal use only.
 */
@Deprecated
@Internal
public class DoubleAndPartials
{
	/**
	 * Initializes a new instance of the DoubleAndPartials class.
	 */
	public DoubleAndPartials(double value, Matrix partials)
	{
		// The value and partials are stored as given. partials is null when partial derivatives
		// were not requested.
		m_value = value;
		m_partials = partials;
	}

	public final double getValue()
	{
		return m_value;
	}

	public final Matrix getPartials()
	{
		return m_partials;
	}
	/**
	 * The value of the double.
	 */
	private double m_value;

	/** The partial derivatives, when they were requested. */
	private Matrix m_partials;
}
