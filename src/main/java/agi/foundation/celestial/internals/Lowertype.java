/*
 * Holds two parameter tables, one flat and one two-dimensional, which subclasses assign through
 * protected setters and any caller can read.
 */
package agi.foundation.celestial.internals;

import agi.foundation.compatibility.annotations.Internal;

/** Common block /LOWER/ parameter arrays. */
@Deprecated @Internal public abstract class Lowertype
{
	private double[] m_ptm;
	/**
	 * Returns the stored array itself rather than a copy, so edits made through it are seen by
	 * every reader.
	 */
	public final double[] getPtm()
	{
		return m_ptm;
	}
	protected final void setPtm(double[] value)
	{
		m_ptm = value;
	}
	private double[][] m_pdm;
	public final double[][] getPdm()
	{
		return m_pdm;
	}
	protected final void setPdm(double[][] value)
	{
		m_pdm = value;
	}
}
