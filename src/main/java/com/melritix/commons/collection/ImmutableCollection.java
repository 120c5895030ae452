package com.melritix.commons.collection;

import java.util.Collection;

import net.jcip.annotations.Immutable;

/**
 * A {@link java.util.Collection Collection} that guarantees that it will not change.
 * Instances of this class are thus completely thread-safe.
 * 
 * @param <E> the type of the elements of this collection
 * @see ImmutableList 
 * @see ImmutableSet
 */
@Immutable
public interface ImmutableCollection<E> extends Collection<E> {
}
