package agi.foundation.infrastructure;

import java.util.IdentityHashMap;

/**
 * Remaps references while objects are copied: a reference for which a mapping was added is
 * replaced by the mapped object, any other reference is kept.
 */
public class CopyContext {
    private final IdentityHashMap<Object, Object> m_mappings = new IdentityHashMap<>();

    /**
     * Initializes a context without mappings.
     */
    public CopyContext() {
    }

    /**
     * Gets the object that should replace the given reference in a copy.
     *
     * @param <T> The type of the reference.
     * @param objectToUpdate The reference held by the original object.
     * @return The mapped object if a mapping was added for {@code objectToUpdate}; otherwise
     *         {@code objectToUpdate} itself.
     */
    @SuppressWarnings("unchecked")
    public <T> T updateReference(T objectToUpdate) {
        if (objectToUpdate != null && m_mappings.containsKey(objectToUpdate)) {
            return (T) m_mappings.get(objectToUpdate);
        }
        return objectToUpdate;
    }

    /**
     * Adds a mapping, so that {@link #updateReference} returns {@code newObject} for
     * {@code oldObject}.
     *
     * @param <T> The type of the objects.
     * @param oldObject The object referenced by originals.
     * @param newObject The object that copies should reference instead.
     */
    public <T> void addObjectMapping(T oldObject, T newObject) {
        m_mappings.put(oldObject, newObject);
    }
}
