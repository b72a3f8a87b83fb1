package agi.foundation.celestial.internals;

import agi.foundation.compatibility.annotations.Internal;

	/**
	 * Common block DMIX (internal MSIS density mixing ratios).
	 * @deprecated This type is for internal use only.
	 */
	@Deprecated @Internal public class Dmixtype
	{
		/**
		 * The two-digit suffixes match the AtmosphericConstituent values, such as Dm04 with
		 * HELIUM(4) and Dm28 with NITROGEN_DIATOMIC(28).
		 */
		public double Dm04; //Monatomic density of Helium
		public double Dm16; //Monatomic density of Oxygen
		public double Dm28; //Diatomic density of N2
		public double Dm32; //Diatomic density of O2
		public double Dm40;//Monatomic density of Argon
		public double Dm01; //Monatomic density of Hydrogen
		public double Dm14; //Monatomic density of N
	}
