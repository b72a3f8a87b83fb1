package agi.foundation.infrastructure;

/**
 * An object that can be copied within a {@link CopyContext}, which decides how the references
 * held by the object are carried over to the copy.
 */
public interface ICloneWithContext {
    /**
     * Clones this object using the given context.
     *
     * @param context The context that remaps references during the copy.
     * @return The new instance.
     */
    Object clone(CopyContext context);
}
