package agi.foundation.infrastructure;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Walks the dependencies of definitional objects. Each distinct dependency is handed once to
 * {@link #enumerateObject(Object)}; the dependencies of a {@link DefinitionalObject} are then
 * walked in turn.
 */
public abstract class DependencyEnumerator {
    private final Set<Object> m_visited = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Initializes a new instance.
     */
    protected DependencyEnumerator() {
    }

    /**
     * Receives each distinct dependency once.
     *
     * @param dependency The dependency, never null.
     */
    protected abstract void enumerateObject(@Nonnull Object dependency);

    /**
     * Enumerates a dependency and, if it is a {@link DefinitionalObject}, its own dependencies.
     *
     * @param dependency The dependency; null is ignored.
     */
    public void enumerate(Object dependency) {
        if (dependency == null || !m_visited.add(dependency)) {
            return;
        }
        enumerateObject(dependency);
        if (dependency instanceof DefinitionalObject) {
            ((DefinitionalObject) dependency).enumerateDependencies(this);
        }
    }

    /**
     * Enumerates each item of a collection with {@link #enumerate(Object)}.
     *
     * @param dependencies The dependencies; null is ignored.
     */
    public void enumerateCollection(Iterable<?> dependencies) {
        if (dependencies != null) {
            for (Object dependency : dependencies) {
                enumerate(dependency);
            }
        }
    }

    /**
     * Enumerates an object that need not be a {@link DefinitionalObject}.
     *
     * @param dependency The dependency; null is ignored.
     */
    public void enumerateAnyObject(Object dependency) {
        enumerate(dependency);
    }

    /**
     * Enumerates each item of a collection of objects that need not be definitional objects.
     *
     * @param dependencies The dependencies; null is ignored.
     */
    public void enumerateAnyObjectCollection(Iterable<?> dependencies) {
        enumerateCollection(dependencies);
    }
}
