package com.melritix.commons.collection;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.RandomAccess;

import net.jcip.annotations.NotThreadSafe;

/**
 * A mutable {@link List} that is turned into an {@link ImmutableList} by {@link #freeze()}.
 * Freezing does not copy the elements: the frozen list takes over the builder's storage, and the
 * builder copies it first if it is changed again afterwards.
 *
 * @param <E> the type of the elements of the list
 * @see ImmutableCollectors#toImmutableList()
 */
@NotThreadSafe
public class ImmutableListBuilder<E> extends AbstractList<E> implements RandomAccess {

    private ArrayList<E> list;
    /**
     * True once the current storage belongs to a frozen list.
     */
    private boolean frozen;

    public ImmutableListBuilder() {
        this.list = new ArrayList<>();
    }

    public ImmutableListBuilder(final int initialCapacity) {
        this.list = new ArrayList<>(initialCapacity);
    }

    /**
     * Starts with the elements of the given collection, in its iteration order.
     */
    public ImmutableListBuilder(final Collection<? extends E> elements) {
        this.list = new ArrayList<>(elements);
    }

    /**
     * Returns an immutable list holding the current elements. The builder stays usable; later
     * changes do not reach lists frozen before.
     */
    public ImmutableList<E> freeze() {
        if (list.isEmpty()) {
            return CollectionUtils.emptyImmutableList();
        }
        frozen = true;
        return new ImmutableListImpl<>(list);
    }

    private ArrayList<E> mutable() {
        if (frozen) {
            list = new ArrayList<>(list);
            frozen = false;
        }
        return list;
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
    public E set(final int index, final E element) {
        return mutable().set(index, element);
    }

    @Override
    public boolean add(final E element) {
        modCount++;
        return mutable().add(element);
    }

    @Override
    public void add(final int index, final E element) {
        modCount++;
        mutable().add(index, element);
    }

    @Override
    public boolean addAll(final Collection<? extends E> elements) {
        modCount++;
        return mutable().addAll(elements);
    }

    @Override
    public E remove(final int index) {
        modCount++;
        return mutable().remove(index);
    }

    @Override
    public void clear() {
        modCount++;
        mutable().clear();
    }

    @Override
    public void sort(final Comparator<? super E> comparator) {
        modCount++;
        mutable().sort(comparator);
    }
}
