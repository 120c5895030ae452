package com.melritix.commons.collection;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.jcip.annotations.NotThreadSafe;

/**
 * A mutable {@link Map} that is turned into an {@link ImmutableMap} by {@link #freeze()}. An ordered
 * builder keeps insertion order, and so does the map it freezes into. Unless a key, value or entry
 * view has been handed out, freezing does not copy the entries: the frozen map takes over the
 * builder's storage, and the builder copies it first if it is changed again afterwards.
 *
 * @param <K> the type of the keys of the map
 * @param <V> the type of the values of the map
 * @see ImmutableCollectors#toImmutableMap(Function, Function)
 */
@NotThreadSafe
public class ImmutableMapBuilder<K, V> extends AbstractMap<K, V> {

    private final boolean ordered;
    private Map<K, V> map;
    /**
     * True once the current storage belongs to a frozen map.
     */
    private boolean frozen;
    /**
     * True once a view of the current storage has been handed out.
     */
    private boolean viewed;

    public ImmutableMapBuilder() {
        this(false);
    }

    /**
     * @param ordered whether iteration follows insertion order
     */
    public ImmutableMapBuilder(final boolean ordered) {
        this.ordered = ordered;
        this.map = ordered ? new LinkedHashMap<>() : new HashMap<>();
    }

    public ImmutableMapBuilder(final int initialCapacity) {
        this.ordered = false;
        this.map = new HashMap<>(initialCapacity);
    }

    /**
     * Starts with the entries of the given map. The builder is ordered, so the iteration order of
     * the map is kept.
     */
    public ImmutableMapBuilder(final Map<? extends K, ? extends V> entries) {
        this(entries, true);
    }

    public ImmutableMapBuilder(final Map<? extends K, ? extends V> entries, final boolean ordered) {
        this.ordered = ordered;
        this.map = ordered ? new LinkedHashMap<>(entries) : new HashMap<>(entries);
    }

    /**
     * Returns an immutable map holding the current entries. The builder stays usable; later changes
     * do not reach maps frozen before.
     */
    public ImmutableMap<K, V> freeze() {
        if (map.isEmpty()) {
            return CollectionUtils.emptyImmutableMap();
        }
        if (viewed) {
            return new ImmutableMapImpl<>(ordered ? new LinkedHashMap<>(map) : new HashMap<>(map));
        }
        frozen = true;
        return new ImmutableMapImpl<>(map);
    }

    private Map<K, V> mutable() {
        if (frozen) {
            map = ordered ? new LinkedHashMap<>(map) : new HashMap<>(map);
            frozen = false;
            viewed = false;
        }
        return map;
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
    public boolean containsKey(final Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(final Object value) {
        return map.containsValue(value);
    }

    @Override
    public V get(final Object key) {
        return map.get(key);
    }

    @Override
    public V getOrDefault(final Object key, final V defaultValue) {
        return map.getOrDefault(key, defaultValue);
    }

    @Override
    public V put(final K key, final V value) {
        return mutable().put(key, value);
    }

    @Override
    public void putAll(final Map<? extends K, ? extends V> entries) {
        mutable().putAll(entries);
    }

    @Override
    public V putIfAbsent(final K key, final V value) {
        return mutable().putIfAbsent(key, value);
    }

    @Override
    public V remove(final Object key) {
        return mutable().remove(key);
    }

    @Override
    public void clear() {
        mutable().clear();
    }

    @Override
    public V computeIfAbsent(final K key, final Function<? super K, ? extends V> mappingFunction) {
        return mutable().computeIfAbsent(key, mappingFunction);
    }

    @Override
    public V computeIfPresent(final K key, final BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
        return mutable().computeIfPresent(key, remappingFunction);
    }

    @Override
    public V compute(final K key, final BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
        return mutable().compute(key, remappingFunction);
    }

    @Override
    public V merge(final K key, final V value, final BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
        return mutable().merge(key, value, remappingFunction);
    }

    /**
     * The views write through to the builder.
     */
    @Override
    public Set<K> keySet() {
        final Map<K, V> storage = mutable();
        viewed = true;
        return storage.keySet();
    }

    @Override
    public Collection<V> values() {
        final Map<K, V> storage = mutable();
        viewed = true;
        return storage.values();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        final Map<K, V> storage = mutable();
        viewed = true;
        return storage.entrySet();
    }
}
