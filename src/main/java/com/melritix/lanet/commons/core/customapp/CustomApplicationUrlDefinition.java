package com.melritix.lanet.commons.core.customapp;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * <p>
 * This class defines Custom Application URLs.
 * </p>
 * <p>
 * URL list is declared as immutable
 * ({@link ImmutableSet}) and stored in lower case.
 * </p>
 *
 */
@Immutable
public final class CustomApplicationUrlDefinition implements Serializable {

    /**
     * List of URLs defined for a Custom Application. Each URL is described by a string locator.
     */
    private final ImmutableSet<String> urls;

    /**
     * URLs are lowercased once here, so equality and lookups ignore case, and inputs differing
     * only in case collapse into one entry.
     */
    public CustomApplicationUrlDefinition(Set<String> urls) {
        ValidationUtils.checkEmptyCollection(urls);
        this.urls = urls.stream().map(String::toLowerCase).collect(ImmutableCollectors.toImmutableSet());
    }

    /**
     * Returns the lowercased set built by the constructor, not the set the caller passed in.
     */
    public Set<String> getUrls() {
        return this.urls;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CustomApplicationUrlDefinition that = (CustomApplicationUrlDefinition) o;
        // Compares the lowercased sets, so definitions built from differently cased URLs are
        // equal.
        return Objects.equals(urls, that.urls);
    }

    @Override
    public int hashCode() {
        return Objects.hash(urls);
    }

    @Override
    public String toString() {
        return "CustomApplicationUrlDefinition{" +
                "urls=" + urls +
                '}';
    }
}
