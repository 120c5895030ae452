package com.melritix.commons.collection;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * A mutable {@link Set} that is turned into an {@link ImmutableSet} by {@link #freeze()}. An ordered
 * builder keeps insertion order, and so does the set it freezes into. Unless an iterator has been
 * handed out, freezing does not copy the elements: the frozen set takes over the builder's storage,
 * and the builder copies it first if it is changed again afterwards.
 *
 * @param <E> the type of the elements of the set
 * @see ImmutableCollectors#toImmutableSet()
 */
@NotThreadSafe
public class ImmutableSetBuilder<E> extends AbstractSet<E> {

    private final boolean ordered;
    private Set<E> set;
    /**
     * True once the current storage belongs to a frozen set.
     */
    private boolean frozen;
    /**
     * True once an iterator of the current storage has been handed out.
     */
    private boolean viewed;

    public ImmutableSetBuilder() {
        this(false);
    }

    /**
     * @param ordered whether iteration follows insertion order
     */
    public ImmutableSetBuilder(final boolean ordered) {
        this.ordered = ordered;
        this.set = ordered ? new LinkedHashSet<>() : new HashSet<>();
    }

    public ImmutableSetBuilder(final int initialCapacity) {
        this.ordered = false;
        this.set = new HashSet<>(initialCapacity);
    }

    /**
     * Starts with the elements of the given collection. The builder is ordered, so the iteration
     * order of the collection is kept.
     */
    public ImmutableSetBuilder(final Collection<? extends E> elements) {
        this.ordered = true;
        this.set = new LinkedHashSet<>(elements);
    }

    /**
     * Returns an immutable set holding the current elements. The builder stays usable; later
     * changes do not reach sets frozen before.
     */
    public ImmutableSet<E> freeze() {
        if (set.isEmpty()) {
            return CollectionUtils.emptyImmutableSet();
        }
        if (viewed) {
            return new ImmutableSetImpl<>(ordered ? new LinkedHashSet<>(set) : new HashSet<>(set));
        }
        frozen = true;
        return new ImmutableSetImpl<>(set);
    }

    private Set<E> mutable() {
        if (frozen) {
            set = ordered ? new LinkedHashSet<>(set) : new HashSet<>(set);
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
    public boolean containsAll(final Collection<?> c) {
        return set.containsAll(c);
    }

    @Override
    public Iterator<E> iterator() {
        final Set<E> storage = mutable();
        viewed = true;
        return storage.iterator();
    }

    @Override
    public boolean add(final E element) {
        return mutable().add(element);
    }

    @Override
    public boolean addAll(final Collection<? extends E> elements) {
        return mutable().addAll(elements);
    }

    @Override
    public boolean remove(final Object o) {
        return mutable().remove(o);
    }

    @Override
    public boolean removeAll(final Collection<?> c) {
        return mutable().removeAll(c);
    }

    @Override
    public boolean retainAll(final Collection<?> c) {
        return mutable().retainAll(c);
    }

    @Override
    public void clear() {
        mutable().clear();
    }
}
