package com.melritix.commons.collection;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A {@link java.util.Set Set} that guarantees that it will not change.
 * Instances of this class are thus completely thread-safe.
 *
 * @param <E> the type of the elements of this set
 * @see ImmutableSetBuilder
 */
@Immutable
public interface ImmutableSet<E> extends Set<E>, ImmutableCollection<E> {
}
