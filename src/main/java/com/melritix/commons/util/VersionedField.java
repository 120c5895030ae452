package com.melritix.commons.util;

import net.jcip.annotations.NotThreadSafe;

/**
 * A versioned field can hold a value and keeps track of that value's
 * modification since a last synchronization.  The value may be a simple or a
 * complex type.  Modification are detected automatically if the values are not
 * null.
 * <br>
 * You can {@link #reset(Object)} the field with a new value (marking the field
 * as unmodified), {@link #set(Object)} a new value, or
 * {@link #commit() commit} the current value as the orignal value (marking the
 * field as unmodified), or {@link #revert() revert} the current value to the
 * original value (marking the field as unmodified).
 * @param <T> The value type.
 */
@NotThreadSafe
public final class VersionedField<T> {

    /**
     * Both start null with the no-argument constructor, which isModified reports as unmodified.
     */
    private T originalValue;
    private T currentValue;

    /**
     * Constructs a versioned field with null original and current value.
     */
    public VersionedField() {
    }

    /**
     * Constructs a versioned field with value.
     * @param value The initial value to both the original and current value.
     */
    public VersionedField(T value) {
        originalValue = value;
        currentValue = value;
    }

    /**
     * Gets the original value.
     * @return The original value (may be null).
     */
    public T getOriginal() {
        return originalValue;
    }

    /**
     * Gets the current value.
     * @return The current value (may be null).
     */
    public T get() {
        return currentValue;
    }

    /**
     * Sets the current value.
     * @param value The new current value.
     */
    public void set(T value) {
        currentValue = value;
    }

    /**
     * Commits changes by making the current value the original value.
     */
    public void commit() {
        // Only the reference is copied. A mutable value changed in place afterwards changes both
        // sides, and isModified stays false.
        originalValue = currentValue;
    }

    /**
     * Revert changes by restoring the original value as the current value.
     */
    public void revert() {
        // Like commit, this shares one reference between original and current.
        currentValue = originalValue;
    }

    /**
     * Reset with provided value.
     * <br />
     * This will set both original value and current value with provided value.
     * @param value New field value.
     */
    public void reset(T value) {
        // Unlike set, this makes isModified false again.
        originalValue = value;
        currentValue = value;
    }

    /**
     * Checks if field value was modified.  If
     * {@link #getOriginal() original value} is not null, checks that
     * {@link #getOriginal() original value} and {@link #get() current value}
     * are both equals. Otherwise, null {@link #get() current value} indicates
     * unmodified value.
     * @return true if field was modified; else false
     */
    public boolean isModified() {
        // A null original counts as modified only when current is non-null. Otherwise equals
        // decides, so a different but equal object counts as unmodified.
        return originalValue == null
                ? currentValue != null
                : !originalValue.equals(currentValue);
    }

}
