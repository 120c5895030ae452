package com.melritix.commons.collection;

import java.util.AbstractSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import net.jcip.annotations.NotThreadSafe;

/**
 * A mutable sorted set that is turned into an {@link ImmutableSortedSet} by {@link #freeze()}.
 * Elements are ordered by their natural ordering or by the given comparator. Unless an iterator has
 * been handed out, freezing does not copy the elements: the frozen set takes over the builder's
 * storage, and the builder copies it first if it is changed again afterwards.
 *
 * @param <E> the type of the elements of the set
 */
@NotThreadSafe
public class ImmutableSortedSetBuilder<E> extends AbstractSet<E> {

    private TreeSet<E> set;
    /**
     * True once the current storage belongs to a frozen set.
     */
    private boolean frozen;
    /**
     * True once an iterator of the current storage has been handed out.
     */
    private boolean viewed;

    public ImmutableSortedSetBuilder() {
        this.set = new TreeSet<>();
    }

    public ImmutableSortedSetBuilder(final Comparator<? super E> comparator) {
        this.set = new TreeSet<>(comparator);
    }

    /**
     * Returns an immutable sorted set holding the current elements. The builder stays usable; later
     * changes do not reach sets frozen before.
     */
    public ImmutableSortedSet<E> freeze() {
        if (viewed) {
            return new ImmutableSortedSetImpl<>(new TreeSet<>(set));
        }
        frozen = true;
        return new ImmutableSortedSetImpl<>(set);
    }

    private TreeSet<E> mutable() {
        if (frozen) {
            set = new TreeSet<>(set);
            frozen = false;
            viewed = false;
        }
        return set;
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
    public Iterator<E> iterator() {
        final TreeSet<E> storage = mutable();
        viewed = true;
        return storage.iterator();
    }

    @Override
    public boolean add(final E element) {
        return mutable().add(element);
    }

    @Override
    public boolean remove(final Object o) {
        return mutable().remove(o);
    }
}
