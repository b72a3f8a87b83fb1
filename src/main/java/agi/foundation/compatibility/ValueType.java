package agi.foundation.compatibility;

/**
 * Marks a class that has value semantics: it is immutable or copied on assignment.
 */
public interface ValueType {
}
