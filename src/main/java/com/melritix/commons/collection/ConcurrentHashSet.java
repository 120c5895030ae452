/*
 * Stores each set member as a key of a ConcurrentHashMap with Boolean.TRUE as its value, so every
 * set operation becomes one map call. AbstractSet builds addAll, equals and hashCode from these
 * overrides.
 */
package com.melritix.commons.collection;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * A thread-safe {@link java.util.Set} backed by a {@link ConcurrentHashMap}. Iterators are weakly
 * consistent and never throw {@link java.util.ConcurrentModificationException}. Null elements are
 * not allowed.
 *
 * @param <E> the type of the elements of this set
 */
@ThreadSafe
public class ConcurrentHashSet<E> extends AbstractSet<E> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ConcurrentHashMap<E, Boolean> map;

    public ConcurrentHashSet() {
        this.map = new ConcurrentHashMap<>();
    }

    public ConcurrentHashSet(final Collection<? extends E> elements) {
        // The capacity is twice the collection size, but never below 16: 100 elements give 200, 3
        // give 16.
        this.map = new ConcurrentHashMap<>(Math.max(16, elements.size() * 2));
        // Each element goes through add, so duplicates in the source collapse to one member.
        addAll(elements);
    }

    public ConcurrentHashSet(final int initialCapacity, final float loadFactor, final int concurrencyLevel) {
        this.map = new ConcurrentHashMap<>(initialCapacity, loadFactor, concurrencyLevel);
    }

    @Override
    public Iterator<E> iterator() {
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean contains(final Object o) {
        return map.containsKey(o);
    }

    @Override
    public boolean add(final E element) {
        // putIfAbsent returns null only when the key was absent, so true means this call added it.
        return map.putIfAbsent(element, Boolean.TRUE) == null;
    }

    @Override
    public boolean remove(final Object o) {
        // Every stored value is TRUE, so a non-null result means the element was present.
        return map.remove(o) != null;
    }

    @Override
    public void clear() {
        map.clear();
    }
}
