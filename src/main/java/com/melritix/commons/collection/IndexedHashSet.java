/*
 * A set that also exposes its elements by position, with indexes in insertion order. Each element
 * is stored as a key of an IndexedHashMap with a fixed placeholder value, and every operation,
 * index lookups included, is delegated to that map.
 */
package com.melritix.commons.collection;

import com.melritix.commons.util.ValidationUtils;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public final class IndexedHashSet<E> extends AbstractSet<E> implements IndexedSet<E> {

    /**
     * Placeholder stored for every element; because it is non-null, a null from put or remove
     * means the key was absent.
     */
    private static final Object DUMMY_VALUE = 0;

    private final IndexedMap<E, Object> map;

    public IndexedHashSet() {
        this.map = new IndexedHashMap<>();
    }

    public IndexedHashSet(Set<E> set) {
        ValidationUtils.checkNull(set);

        this.map = new IndexedHashMap<>();
        addAll(set);
    }

    @Override
    public E get(int index) throws IndexOutOfBoundsException {
        return map.getKey(index);
    }

    @Override
    public boolean add(E element) {
        ValidationUtils.checkNull(element);
        Object oldValue = map.put(element, DUMMY_VALUE);
        return oldValue == null;
    }

    @Override
    public boolean remove(Object o) {
        ValidationUtils.checkNull(o);
        Object oldValue = map.remove(o);
        return oldValue != null;
    }

    @Override
    public E remove(int index) throws IndexOutOfBoundsException {
        // The key is read before removal because the map's remove(int) returns only the value.
        E element = map.getKey(index);
        map.remove(index);
        return element;
    }

    @Override
    public boolean contains(Object o) {
        ValidationUtils.checkNull(o);
        return map.containsKey(o);
    }

    @Override
    public int indexOf(E element) {
        ValidationUtils.checkNull(element);
        return map.indexOfKey(element);
    }

    @Override
    public Iterator<E> iterator() {
        // Iterates keys in index order; removing through this iterator updates both structures of
        // the backing map.
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public void clear() {
        map.clear();
    }

}
