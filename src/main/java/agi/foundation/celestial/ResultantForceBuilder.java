package agi.foundation.celestial;

import agi.foundation.ComponentLibrary;
import agi.foundation.compatibility.ArgumentNullException;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Arranges, via the Builder pattern, separate sets of individual force models into principal and perturbation forces lists
 * for use in creating a composite ForceModel instance. ResultantForceBuilder is a utility class that should not normally
 * need to be used directly.
 */
public class ResultantForceBuilder
{
	private ArrayList<ForceEvaluator> m_principalForces;

	private ArrayList<ForceEvaluator> m_perturbationForces;

    /**
     * Initializes a new instance.
     */
    public ResultantForceBuilder()
    {
        // The license is checked before any state is set up, so an unlicensed call fails without
        // building anything.
        ComponentLibrary.getOrbitPropagation().validateLicense();
        m_principalForces = new ArrayList<ForceEvaluator>();
        m_perturbationForces = new ArrayList<ForceEvaluator>();
    }

    /**
     * Gets the principal forces.
     */
    public final ArrayList<ForceEvaluator> getPrincipalForces()
    {
        // This is the live list, not a copy, so changes made by the caller change the builder's
        // contents.
        return m_principalForces;
    }

    /**
     * Gets the perturbation forces.
     */
    public final ArrayList<ForceEvaluator> getPerturbationForces()
    {
        return m_perturbationForces;
    }

    /**
     * Adds an individual ForceModel evaluator to the set of forces. The caller should ensure that a ForceModel is not
     * added more than once.
     */
    public final void addForce(@Nonnull ForceEvaluator force)
    {
        // Duplicates are not detected, so adding the same evaluator twice puts it in a list twice.
        if (force == null)
        {
            throw new ArgumentNullException("force");
        }

        // A MIXED force is filed only with the principal forces, never in both lists. A null role
        // makes the switch throw NullPointerException.
        switch (force.getRole())
        {
            case PRINCIPAL:
            case MIXED:
                m_principalForces.add(force);
                break;
            case PERTURBATION:
                m_perturbationForces.add(force);
                break;
        }
    }
}
