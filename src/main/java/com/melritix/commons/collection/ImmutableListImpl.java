package com.melritix.commons.collection;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;

import net.jcip.annotations.Immutable;

/**
 * {@link ImmutableList} over a list that nothing else changes any more. All mutators inherited from
 * {@link AbstractList} throw {@link UnsupportedOperationException}.
 *
 * @param <E> the type of the elements of this list
 */
@Immutable
final class ImmutableListImpl<E> extends AbstractList<E> implements ImmutableList<E>, RandomAccess, Serializable {

    private static final long serialVersionUID = 1L;

    static final ImmutableListImpl<Object> EMPTY = new ImmutableListImpl<>(new ArrayList<>(0));

    private final List<E> list;

    /**
     * The list is taken over as it is, so the caller must not keep a way to change it.
     */
    ImmutableListImpl(final List<E> list) {
        this.list = list;
    }

    @Override
    public E get(final int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public boolean contains(final Object o) {
        return list.contains(o);
    }

    @Override
    public int indexOf(final Object o) {
        return list.indexOf(o);
    }

    @Override
    public int lastIndexOf(final Object o) {
        return list.lastIndexOf(o);
    }

    @Override
    public Object[] toArray() {
        return list.toArray();
    }

    @Override
    public <T> T[] toArray(final T[] a) {
        return list.toArray(a);
    }

    /**
     * A wrapped view that cannot be serialized itself is written as a copy.
     */
    private Object writeReplace() {
        return list instanceof Serializable ? this : new ImmutableListImpl<>(new ArrayList<>(list));
    }

    /**
     * The sub list is a copy, so it does not keep this list's whole backing store reachable.
     */
    @Override
    public ImmutableList<E> subList(final int inclusiveStart, final int exclusiveEnd) {
        return new ImmutableListImpl<>(new ArrayList<>(list.subList(inclusiveStart, exclusiveEnd)));
    }
}
