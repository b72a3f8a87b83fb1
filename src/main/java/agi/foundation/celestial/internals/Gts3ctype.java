package agi.foundation.celestial.internals;

import agi.foundation.compatibility.annotations.Internal;

/**
 * Common block /GTS3C/.
 * @deprecated This type is for internal use only.
 */
@Deprecated
@Internal
public class Gts3ctype
{
	/**
	 * The two-digit density suffixes follow the AtmosphericConstituent values, so Db28 pairs with
	 * NITROGEN_DIATOMIC(28) and Db48 with ALL(48).
	 */
	public double Tlb;
	/** Temperature Shape Parameter. */
	public double S;
	/** He density at base altitude. */
	public double Db04;
	/** Oxygen density at base altitude*/
	public double Db16;
	/** Diatomic Nitrogen density at base altitude. */
	public double Db28;
	/** Diatomic Oxygen density at base altitude.*/
	public double Db32;
	/** Monatomic Argon density at base altitude.*/
	public double Db40;
	/** Total mass density at base altitude. */
	public double Db48;
	/** Monatomic hydrogen density at base altitude. */
	public double Db01;
	public double Za;
	/** Lower Boundary Temperature. */
	public double T0;
	/** Lower Boundary Height. */
	public double Z0;
	/** Temperature gradient at base altitude. */
	public double G0;
	public double Rl;
	public double Dd;
	/** Monatomic Nitrogen at base altitude. */
	public double Db14;
	public double Tr12;
}
