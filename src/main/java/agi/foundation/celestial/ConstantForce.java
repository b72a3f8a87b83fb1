package agi.foundation.celestial;

import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;

/**
 * A force model that computes a constant Newtonian force.
 */
public class ConstantForce extends ForceModel {
    public ConstantForce() {
        super(RoleOfForce.PRINCIPAL, KindOfForce.NEWTONIAN_FORCE);
        // Without explicit axes, the force is defined in the Earth's inertial axes from the
        // CentralBodiesFacet of the current context, and the force vector starts as a default
        // Cartesian.
        m_definedInAxes = agi.foundation.celestial.CentralBodiesFacet.getFromContext().getEarth().getInertialFrame().getAxes();
    }

    /**
     * Initializes the force with the axes it is defined in and the force vector.
     */
    public ConstantForce(agi.foundation.geometry.Axes definedInAxes, @Nonnull agi.foundation.coordinates.Cartesian force) {
        super(RoleOfForce.PRINCIPAL, KindOfForce.NEWTONIAN_FORCE);
        m_force = force;
        m_definedInAxes = definedInAxes;
    }

    /**
     * Copy constructor, for use in derived class clone implementations.
     * 
     * @param original The original object to be copied
     * @param context A context for ensuring copied objects maintain references to shared objects.
     */
    protected ConstantForce(@Nonnull ConstantForce original, @Nonnull CopyContext context) {
        super(original, context);
        // Axes are remapped through the context so copies that share axes keep sharing them. The
        // Cartesian force is assigned directly.
        m_definedInAxes = context.updateReference(original.m_definedInAxes);
        m_force = original.m_force;
    }

    /**
     * Creates a new copy of this object.
     * 
     * @param context A context for ensuring copied objects maintain references to shared objects.
     */
    public Object clone(CopyContext context) {
        return new ConstantForce(this, context);
    }

    @Override
    protected final boolean checkForSameDefinition(agi.foundation.celestial.ForceModel other) {
        ConstantForce typedOther = other instanceof ConstantForce ? (ConstantForce)other : null;

        // Requires the same force and axes, then defers to the ConstantForce overload so a derived
        // class can add its own checks.
        return typedOther != null &&
               DefinitionalObject.areSameDefinition(m_force, typedOther.m_force) &&
               DefinitionalObject.areSameDefinition(m_definedInAxes, typedOther.m_definedInAxes) && checkForSameDefinition(typedOther);
    }

    /**
     * Computes a hash code from the members that make up the definition of this force.
     */
    @Override
    protected int computeCurrentDefinitionHashCode() {
        return HashCode.combine(1889896184,
                                super.computeCurrentDefinitionHashCode(),
                                DefinitionalObject.getDefinitionHashCode(m_definedInAxes),
                                DefinitionalObject.getDefinitionHashCode(m_force));
    }

    /**
     * Returns false for any subclass, so a derived class must override this to be judged the same
     * as anything.
     */
    protected boolean checkForSameDefinition(ConstantForce other) {
        return other != null && other.getClass() == ConstantForce.class;
    }

    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);
        // Only the axes are enumerated as a dependency; the force vector is not.
        enumerator.enumerate(m_definedInAxes);
    }

    /**
     * Gets the constant force vector.
     */
    @Nonnull
    public final agi.foundation.coordinates.Cartesian getForce() {
        return m_force;
    }

    public final void setForce(@Nonnull agi.foundation.coordinates.Cartesian value) {
        throwIfFrozen();
        m_force = value;
    }

    /**
     * Gets the axes in which the force is defined.
     */
    public final agi.foundation.geometry.Axes getDefinedInAxes() {
        return m_definedInAxes;
    }

    public final void setDefinedInAxes(agi.foundation.geometry.Axes value) {
        throwIfFrozen();
        m_definedInAxes = value;
    }

    private @Nonnull agi.foundation.coordinates.Cartesian m_force = new agi.foundation.coordinates.Cartesian();
    private agi.foundation.geometry.Axes m_definedInAxes;

    /**
     * Builds a force evaluator for this force and adds it to the builder.
     * 
     * @param builder A builder to which the force evaluator will be added.
     * @param group The EvaluatorGroup that will include this force.
     */
    @Override
    public void buildForceEvaluator(agi.foundation.celestial.ResultantForceBuilder builder, agi.foundation.EvaluatorGroup group) {
        if (group == null) {
            throw new ArgumentNullException("group");
        }

        // A null DefinedInAxes is reported as an invalid property before any geometry is built.
        PropertyInvalidException.validateNonNull(this.getDefinedInAxes(), "DefinedInAxes");

        agi.foundation.geometry.VectorFixed vector = new agi.foundation.geometry.VectorFixed(this.getDefinedInAxes(), this.getForce());
        // The force becomes a fixed vector in its own axes and keeps this model's principal
        // Newtonian role and kind.
        builder.addForce(new agi.foundation.celestial.ForceFromVector(vector, this.getDefinedInAxes(), this.getKind(), this.getRole()).getForceEvaluator(group));
    }
}
