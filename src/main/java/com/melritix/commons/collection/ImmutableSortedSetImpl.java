package com.melritix.commons.collection;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;

import net.jcip.annotations.Immutable;

/**
 * {@link ImmutableSortedSet} over a sorted set that nothing else changes any more. Range views are
 * immutable views of the wrapped set's range views.
 *
 * @param <E> the type of the elements of this set
 */
@Immutable
final class ImmutableSortedSetImpl<E> extends AbstractSet<E> implements ImmutableSortedSet<E>, Serializable {

    private static final long serialVersionUID = 1L;

    private final SortedSet<E> set;

    ImmutableSortedSetImpl(final SortedSet<E> set) {
        this.set = set;
    }

    @Override
    public Iterator<E> iterator() {
        return new UnmodifiableIterator<>(set.iterator());
    }

    @Override
    public int size() {
        return set.size();
    }

    @Override
    public boolean contains(final Object o) {
        return set.contains(o);
    }

    @Override
    public Comparator<? super E> comparator() {
        return set.comparator();
    }

    @Override
    public ImmutableSortedSet<E> subSet(final E fromElement, final E toElement) {
        return new ImmutableSortedSetImpl<>(set.subSet(fromElement, toElement));
    }

    @Override
    public ImmutableSortedSet<E> headSet(final E toElement) {
        return new ImmutableSortedSetImpl<>(set.headSet(toElement));
    }

    @Override
    public ImmutableSortedSet<E> tailSet(final E fromElement) {
        return new ImmutableSortedSetImpl<>(set.tailSet(fromElement));
    }

    @Override
    public E first() {
        return set.first();
    }

    @Override
    public E last() {
        return set.last();
    }
}
