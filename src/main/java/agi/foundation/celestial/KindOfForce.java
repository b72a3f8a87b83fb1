package agi.foundation.celestial;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

/**
 * Each constant carries a fixed integer code. getFromValue must map every code back, so a new
 * constant needs a case there.
 */
public enum KindOfForce implements Enumeration {
		/**
		The force is found directly in Newton's law of motion: F = ma or a = F / m.
		*/
	NEWTONIAN_FORCE(0),
		/**
		A force per unit mass, i.e. an acceleration, such as that from Newton's law of gravitational attraction: a = -GM * r_vec / r ^ 3.
		*/
	NEWTONIAN_SPECIFIC_FORCE(1),
		/**
		A resultant internal force required to constrain a body's motion to be consistent with other Newtonian forces.
		*/
	NEWTONIAN_REACTION_FORCE(2),
	;

	private KindOfForce(int value) {
		m_value = value;
	}

	public int getValue() {
		return m_value;
	}

	private final int m_value;

	/**
	 * Codes other than 0, 1 or 2 throw IllegalArgumentException.
	 */
	@Nonnull
	public static KindOfForce getFromValue(int enumValue) {
		switch(enumValue) {
		case 0:
			return NEWTONIAN_FORCE;
		case 1:
			return NEWTONIAN_SPECIFIC_FORCE;
		case 2:
			return NEWTONIAN_REACTION_FORCE;
		default:
			throw new IllegalArgumentException("Undefined enum value.");
		}
	}

	@Nonnull
	public static KindOfForce getDefault() {
		return NEWTONIAN_FORCE;
	}
}
