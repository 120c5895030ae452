package com.melritix.lanet.common.core.netflow.report.field;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

/**
 * Represents a field extractor scope. Field extraction scopes are used to allow different
 * versions of a field extractor to be created depending on where it is extracted. It is also
 * used by the {@link FieldExtractorResolver} to determine whether extractions may be cached.
 *
 * @see FieldDefId
 * @see FieldExtractorDefinition#getDependencies(FieldExtractorScope)
 */
public final class FieldExtractorScope {

    /** the root scope for field extractor context creation */
    private static final FieldExtractorScope ROOT = new FieldExtractorScope();

    /** the parent scope, or null for the root scope */
    private final FieldExtractorScope parentScope;

    /** the (non-null) scope identifier, or null for the root scope */
    private final Object scopeIdentifier;

    /** true if it is safe to cache extractions in this scope */
    private final boolean cacheable;

    /**
     * Used only for the single ROOT instance, which is the one scope with a null parent and
     * identifier. The root is always cacheable.
     */
    private FieldExtractorScope() {
        parentScope = null;
        scopeIdentifier = null;
        cacheable = true;
    }

    /**
     * Both values must be non-null, so only the root has nulls.
     */
    private FieldExtractorScope(FieldExtractorScope parentScope, Object scopeIdentifier, boolean cacheable) {
        ValidationUtils.checkNull(parentScope);
        ValidationUtils.checkNull(scopeIdentifier);
        this.parentScope = parentScope;
        this.scopeIdentifier = scopeIdentifier;
        this.cacheable = cacheable;
    }

    /**
     * Returns the root scope for field extractor context creation.
     *
     * @return the root scope
     */
    public static FieldExtractorScope root() {
        return ROOT;
    }

    /**
     * Creates a new child scope of this one.
     *
     * @param scopeIdentifier the scope identifier
     * @return the new child scope
     */
    public FieldExtractorScope child(Object scopeIdentifier) {
        return child(scopeIdentifier, true);
    }

    /**
     * Creates a new child scope of this one that will be marked as being uncacheable.
     *
     * @param scopeIdentifier the scope identifier
     * @return the new child scope
     */
    public FieldExtractorScope uncacheableChild(Object scopeIdentifier) {
        return child(scopeIdentifier, false);
    }

    private FieldExtractorScope child(Object scopeIdentifier, boolean cacheable) {
        ValidationUtils.checkNull(scopeIdentifier);
        // Cacheability is combined with the parent's. Once a scope is uncacheable, every
        // descendant is too, even one made with child.
        return new FieldExtractorScope(this, scopeIdentifier, this.cacheable && cacheable);
    }

    /**
     * Returns whether it is safe to cache extractions in this scope or not. Returns true by default. A child
     * scope of an uncacheable scope is uncacheable as well.
     *
     * @return true if it is safe to cache extractions in this scope, otherwise false
     */
    public boolean isCacheable() {
        return cacheable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FieldExtractorScope)) {
            return false;
        }
        FieldExtractorScope fes = (FieldExtractorScope) o;
        // Equality compares the whole parent chain. Chains built separately from equal identifiers
        // and flags are equal, and hashing likewise walks every ancestor.
        return
            Objects.equals(parentScope, fes.parentScope) &&
            Objects.equals(scopeIdentifier, fes.scopeIdentifier) &&
            cacheable == fes.cacheable;
    }

    @Override
    public int hashCode() {
        return Objects.hash(parentScope, scopeIdentifier, cacheable);
    }

    @Override
    public String toString() {
        return "FieldExtractorScope[parentScope=" + parentScope + ",scopeIdentifier=" + scopeIdentifier + ",cacheable=" + cacheable + "]";
    }
}
