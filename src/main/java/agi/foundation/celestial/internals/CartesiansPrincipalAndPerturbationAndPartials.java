package agi.foundation.celestial.internals;

import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Matrix;

import javax.annotation.Nonnull;

/**
 * The values of Cartesian coordinates (principal and perturbation) and their partial derivatives.
 * @deprecated This type is for internal use only.
 */
@Deprecated
@Internal
public class CartesiansPrincipalAndPerturbationAndPartials
{
	/**
	 * Initializes a new instance of the CartesiansPrincipalAndPerturbationAndPartials class.
	 */
	public CartesiansPrincipalAndPerturbationAndPartials(@Nonnull Cartesian principal, @Nonnull Cartesian perturbation, Matrix partials)
	{
		// The three arguments are stored as given. partials may be null when no partial
		// derivatives were requested.
		m_principal = principal;
		m_perturbation = perturbation;
		m_partials = partials;
	}

	@Nonnull
	public final Cartesian getPrincipal()
	{
		return m_principal;
	}

	@Nonnull
	public final Cartesian getPerturbation()
	{
		return m_perturbation;
	}

	public final Matrix getPartials()
	{
		return m_partials;
	}

	/**
	 * Determines whether this CartesiansPrincipalAndPerturbationAndPartials is equal to another (within a maximum allowed drift for each component).
	 */
	public final boolean equalsEpsilon(
			CartesiansPrincipalAndPerturbationAndPartials other,
			double maxAbsoluteDrift)
	{
		// The principal and perturbation values must each lie within maxAbsoluteDrift. The
		// partials match only if both are null, or if this one is non-null and
		// Matrix.equalsEpsilon accepts the other.
		return m_principal.equalsEpsilon(other.m_principal, maxAbsoluteDrift)
				&& m_perturbation.equalsEpsilon(other.m_perturbation, maxAbsoluteDrift)
				&& (m_partials == null && other.m_partials == null
				|| m_partials != null && m_partials.equalsEpsilon(other.m_partials, maxAbsoluteDrift));

	}
/**
 * The principal value.
 */
	@Nonnull private Cartesian m_principal = new Cartesian();

	/**
	 * The perturbation value.
	 */

	@Nonnull private Cartesian m_perturbation = new Cartesian();

	/** The partial derivatives, when they were requested. */
	private Matrix m_partials;
}
