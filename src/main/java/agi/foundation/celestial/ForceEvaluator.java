package agi.foundation.celestial;

import agi.foundation.ComponentLibrary;
import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.IEvaluator;
import agi.foundation.Localization;
import agi.foundation.celestial.internals.CachingForceEvaluator;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.geometry.Axes;
import agi.foundation.infrastructure.CopyContext;

import javax.annotation.Nonnull;

/**
 * Base class for force evaluators. An evaluator returns the acceleration of an object due to a force.
 */
public abstract class ForceEvaluator extends Evaluator<Cartesian> {

	/**
	 * Initializes a new instance of this class with the specified EvaluatorGroup, RoleOfForce mode
	 * and KindOfForce mode.
	 *
	 * @param group The EvaluatorGroup used by this evaluator.
	 * @param role The role of this force.
	 * @param kind The kind of this force.
	 */
	protected ForceEvaluator(@Nonnull EvaluatorGroup group, @Nonnull RoleOfForce role, @Nonnull KindOfForce kind) {
		super(group);

		// A single evaluator must have one definite role. MIXED is rejected with
		// IllegalStateException before the license check runs.
		if (role == RoleOfForce.MIXED) {
			throw new IllegalStateException(Localization.getBuildMixedForceError());
		}

		// The license is checked on every construction from a group. The copy constructor does not
		// check it again.
		ComponentLibrary.getOrbitPropagation().validateLicense();

		m_role = role;
		m_kind = kind;
	}

	/**
	 * Initializes a new instance of this class from another instance. The clone is created in
	 * the context provided.
	 *
	 * @param toBeCloned The instance being cloned.
	 * @param context The context in which the instance is being cloned.
	 */
	protected ForceEvaluator(@Nonnull ForceEvaluator toBeCloned, @Nonnull CopyContext context) {
		super(toBeCloned, context);

		m_role = toBeCloned.m_role;
		m_kind = toBeCloned.m_kind;
	}

	/**
	 * Gets an evaluator that caches the results of this force evaluator.
	 */
	@Override
	public IEvaluator getCachingWrapper() {
		return new CachingForceEvaluator(this);
	}

	/**
	 * Gets the kind of force represented by this evaluator.
	 */
	@Nonnull
	public final KindOfForce getKind() {
		return m_kind;
	}

	/**
	 * Gets the role of force represented by this evaluator.
	 */
	@Nonnull
	public final RoleOfForce getRole() {
		return m_role;
	}

	/**
	 * Gets the axes in which the forces are defined.
	 */
	public abstract Axes getDefinedIn();

	/**
	 * Both constructors overwrite these initial defaults.
	 */
	@Nonnull
	private RoleOfForce m_role = RoleOfForce.getDefault();
	@Nonnull
	private KindOfForce m_kind = KindOfForce.getDefault();

}
