package com.melritix.commons.collection;

import java.util.Iterator;
import java.util.NavigableSet;

import net.jcip.annotations.Immutable;

/**
 * A {@link java.util.NavigableSet NavigableSet} that guarantees that it will not change.
 * Instances of this class are thus completely thread-safe.
 *
 * @param <E> the type of the elements of this set
 * @see ImmutableSet
 */
@Immutable
public interface ImmutableNavigableSet<E> extends ImmutableSortedSet<E>, NavigableSet<E> {

	/**
	 * These overrides narrow the return types, so derived views of an immutable navigable set stay
	 * immutable.
	 */
	@Override
	ImmutableNavigableSet<E> descendingSet();

	/**
	 * Keeps the plain Iterator type, since Iterator has no immutable subtype.
	 */
	@Override
	Iterator<E> descendingIterator();

	@Override
	ImmutableNavigableSet<E> subSet(final E fromElement, final boolean fromInclusive, final E toElement, final boolean toInclusive);

	@Override
	ImmutableNavigableSet<E> headSet(final E toElement, final boolean inclusive);

	@Override
	ImmutableNavigableSet<E> tailSet(final E fromElement, final boolean inclusive);


}
