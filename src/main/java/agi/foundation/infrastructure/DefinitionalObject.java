package agi.foundation.infrastructure;

import agi.foundation.numericalmethods.advanced.IPartialDifferentiable;

import java.util.Iterator;
import java.util.Objects;

/**
 * Base of objects that define something (a point, a force, a density model...). They can be
 * frozen, after which they refuse changes; copied within a {@link CopyContext}; and compared by
 * definition: two objects with the same definition give the same results.
 */
public abstract class DefinitionalObject implements ICloneWithContext {
    private boolean m_isFrozen;
    private boolean m_hasFrozenHashCode;
    private int m_frozenHashCode;

    /**
     * Initializes a new, unfrozen instance.
     */
    protected DefinitionalObject() {
    }

    /**
     * Initializes a copy of an existing instance. The copy is not frozen, even if the original is.
     *
     * @param existingInstance The instance to copy.
     * @param context The context of the copy.
     */
    protected DefinitionalObject(DefinitionalObject existingInstance, CopyContext context) {
    }

    /**
     * Clones this object using the given context.
     *
     * @param context The context that remaps references during the copy.
     * @return The new instance.
     */
    @Override
    public abstract Object clone(CopyContext context);

    /**
     * Determines whether another object has the same definition as this one: it is of exactly the
     * same class and {@link #checkForSameDefinition(DefinitionalObject)} accepts it.
     *
     * @param other The object to compare; may be null.
     * @return true if both objects have the same definition.
     */
    public boolean isSameDefinition(Object other) {
        if (other == this) {
            return true;
        }
        return other != null && other.getClass() == getClass() && checkForSameDefinition((DefinitionalObject) other);
    }

    /**
     * Checks the definition of another object of the same class.
     *
     * @param other The other object, never null, of the same class as this one.
     * @return true if the definitions are the same.
     */
    protected abstract boolean checkForSameDefinition(DefinitionalObject other);

    /**
     * Computes the hash code of the current definition. Derived classes combine their fields with
     * the result of the base class.
     *
     * @return The hash code of the current definition.
     */
    protected int computeCurrentDefinitionHashCode() {
        return getClass().getName().hashCode();
    }

    /**
     * Gets a hash code of the definition, consistent with {@link #isSameDefinition(Object)}. It is
     * kept once the object is frozen.
     *
     * @return The definition hash code.
     */
    public int getDefinitionHashCode() {
        if (!m_isFrozen) {
            return computeCurrentDefinitionHashCode();
        }
        if (!m_hasFrozenHashCode) {
            m_frozenHashCode = computeCurrentDefinitionHashCode();
            m_hasFrozenHashCode = true;
        }
        return m_frozenHashCode;
    }

    /**
     * Reports the objects this definition depends on. The base class has none. Derived classes
     * call the base and then {@code enumerator.enumerate(...)} for each dependency.
     *
     * @param enumerator The enumerator receiving the dependencies.
     */
    public void enumerateDependencies(DependencyEnumerator enumerator) {
    }

    /**
     * Freezes this object and the objects it aggregates; a frozen object can never be unfrozen.
     */
    public void freeze() {
        if (!m_isFrozen) {
            m_isFrozen = true;
            freezeAggregatedObjects();
        }
    }

    /**
     * Freezes the objects aggregated by this one. Derived classes call the base and freeze
     * their children.
     */
    protected void freezeAggregatedObjects() {
    }

    /**
     * Throws if this object is frozen. Setters call it before changing the definition.
     *
     * @throws IllegalStateException The object is frozen.
     */
    protected void throwIfFrozen() {
        if (m_isFrozen) {
            throw new IllegalStateException("The " + getClass().getSimpleName() + " is frozen and cannot be changed.");
        }
    }

    /**
     * Determines whether two objects have the same definition: definitional objects and partial
     * derivative objects by their {@code isSameDefinition}, anything else (boxed numbers, enums,
     * value types) by {@code equals}. Two nulls are the same.
     *
     * @param first The first object; may be null.
     * @param second The second object; may be null.
     * @return true if both have the same definition.
     */
    public static boolean areSameDefinition(Object first, Object second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        if (first instanceof DefinitionalObject) {
            return ((DefinitionalObject) first).isSameDefinition(second);
        }
        if (first instanceof IPartialDifferentiable) {
            return ((IPartialDifferentiable) first).isSameDefinition(second);
        }
        return Objects.equals(first, second);
    }

    /**
     * Gets a hash code of an object consistent with {@link #areSameDefinition(Object, Object)}.
     *
     * @param item The object; may be null.
     * @return Its definition hash code, or 0 for null.
     */
    public static int getDefinitionHashCode(Object item) {
        if (item == null) {
            return 0;
        }
        if (item instanceof DefinitionalObject) {
            return ((DefinitionalObject) item).getDefinitionHashCode();
        }
        if (item instanceof IPartialDifferentiable) {
            return ((IPartialDifferentiable) item).getDefinitionHashCode();
        }
        return item.hashCode();
    }

    /**
     * Determines whether two collections hold items of the same definitions in the same order.
     *
     * @param <T> The type of the items.
     * @param first The first collection; may be null.
     * @param second The second collection; may be null.
     * @return true if both are null or have the same length and pairwise the same definitions.
     */
    public static <T> boolean collectionItemsAreSameDefinition(Iterable<T> first, Iterable<T> second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        Iterator<T> a = first.iterator();
        Iterator<T> b = second.iterator();
        while (a.hasNext() && b.hasNext()) {
            if (!areSameDefinition(a.next(), b.next())) {
                return false;
            }
        }
        return !a.hasNext() && !b.hasNext();
    }

    /**
     * Gets a hash code of a collection consistent with
     * {@link #collectionItemsAreSameDefinition(Iterable, Iterable)}.
     *
     * @param <T> The type of the items.
     * @param collection The collection; may be null.
     * @return The combined definition hash codes of the items, or 0 for null.
     */
    public static <T> int getCollectionHashCode(Iterable<T> collection) {
        if (collection == null) {
            return 0;
        }
        int result = 17;
        for (T item : collection) {
            result = HashCode.combine(result, getDefinitionHashCode(item));
        }
        return result;
    }
}
