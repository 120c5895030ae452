package com.melritix.commons.collection;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A {@link List List} that guarantees that it will not change.
 * Instances of this class are thus completely thread-safe.
 *
 * @param <E> the type of the elements of this list
 */
@Immutable
public interface ImmutableList<E> extends List<E>, ImmutableCollection<E> {

    /**
     * Awaited to be overridden to return a subList of type {@code ImmutableList<E>}.
     */
    @Override
    ImmutableList<E> subList(int inclusiveStart, int exclusiveEnd);

}
