package agi.foundation.celestial.internals;

import agi.foundation.compatibility.annotations.Internal;

/**
 * Common block /CSWTYPE/ switch settings.
 * @deprecated This type is for internal use only.
 */
@Deprecated
@Internal
public class Cswtype
{
	public int Isw;

	public Cswtype(int cswMode)
	{
		// All switches on except the first; the tenth is set to cswMode.
		int[] switches = {0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
		switches[9] = cswMode;
		MsisCommon.tselec(this, switches);
	}

	public final int[] getSw()
	{
		return m_sw;
	}
	public final int[] getSwc()
	{
		return m_swc;
	}

	/**
	 * Both arrays use SETTINGS (26), the same length as the switch list passed to tselec.
	 */
	private int[] m_sw = new int[ArraySizes.SETTINGS.getValue()];
	private int[] m_swc = new int[ArraySizes.SETTINGS.getValue()];
}
