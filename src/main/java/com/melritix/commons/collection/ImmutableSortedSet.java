package com.melritix.commons.collection;

import java.util.SortedSet;

import net.jcip.annotations.Immutable;

/**
 * A {@link java.util.SortedSet SortedSet} that guarantees that it will not change.
 * Instances of this class are thus completely thread-safe.
 *
 * @param <E> the type of the elements of this set
 */
@Immutable
public interface ImmutableSortedSet<E> extends ImmutableSet<E>, SortedSet<E> {

	/**
	 * Narrowed return types keep the range views of an immutable sorted set immutable.
	 */
	@Override
	ImmutableSortedSet<E> subSet(final E fromElement, final E toElement);

	@Override
	ImmutableSortedSet<E> headSet(final E toElement);

	@Override
	ImmutableSortedSet<E> tailSet(final E fromElement);

}
