package com.melritix.commons.collection;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Comparator;
import java.util.SortedMap;

import net.jcip.annotations.Immutable;

/**
 * {@link ImmutableSortedMap} over a sorted map that nothing else changes any more. Views and range
 * views are immutable.
 *
 * @param <K> the type of the keys in this map
 * @param <V> the type of the values in this map
 */
@Immutable
final class ImmutableSortedMapImpl<K, V> extends AbstractMap<K, V> implements ImmutableSortedMap<K, V>, Serializable {

    private static final long serialVersionUID = 1L;

    private final SortedMap<K, V> map;
    /**
     * Holds the unsorted views; the map order still comes from the sorted map.
     */
    private final ImmutableMapImpl<K, V> view;

    ImmutableSortedMapImpl(final SortedMap<K, V> map) {
        this.map = map;
        this.view = new ImmutableMapImpl<>(map);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean containsKey(final Object key) {
        return map.containsKey(key);
    }

    @Override
    public V get(final Object key) {
        return map.get(key);
    }

    @Override
    public ImmutableSet<K> keySet() {
        return view.keySet();
    }

    @Override
    public ImmutableCollection<V> values() {
        return view.values();
    }

    @Override
    public ImmutableSet<Entry<K, V>> entrySet() {
        return view.entrySet();
    }

    @Override
    public Comparator<? super K> comparator() {
        return map.comparator();
    }

    @Override
    public ImmutableSortedMap<K, V> subMap(final K fromKey, final K toKey) {
        return new ImmutableSortedMapImpl<>(map.subMap(fromKey, toKey));
    }

    @Override
    public ImmutableSortedMap<K, V> headMap(final K toKey) {
        return new ImmutableSortedMapImpl<>(map.headMap(toKey));
    }

    @Override
    public ImmutableSortedMap<K, V> tailMap(final K fromKey) {
        return new ImmutableSortedMapImpl<>(map.tailMap(fromKey));
    }

    @Override
    public K firstKey() {
        return map.firstKey();
    }

    @Override
    public K lastKey() {
        return map.lastKey();
    }
}
