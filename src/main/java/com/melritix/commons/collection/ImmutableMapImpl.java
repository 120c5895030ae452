package com.melritix.commons.collection;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * {@link ImmutableMap} over a map that nothing else changes any more. Iteration follows the order of
 * the wrapped map; the entries handed out refuse {@link Map.Entry#setValue(Object)}.
 *
 * @param <K> the type of the keys in this map
 * @param <V> the type of the values in this map
 */
@Immutable
final class ImmutableMapImpl<K, V> extends AbstractMap<K, V> implements ImmutableMap<K, V>, Serializable {

    private static final long serialVersionUID = 1L;

    static final ImmutableMapImpl<Object, Object> EMPTY = new ImmutableMapImpl<>(Collections.emptyMap());

    private final Map<K, V> map;

    /**
     * The map is taken over as it is, so the caller must not keep a way to change it.
     */
    ImmutableMapImpl(final Map<K, V> map) {
        this.map = map;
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
    public ImmutableSet<K> keySet() {
        return new ImmutableSetImpl<>(map.keySet());
    }

    @Override
    public ImmutableCollection<V> values() {
        return new ImmutableCollectionImpl<>(map.values());
    }

    @Override
    public ImmutableSet<Entry<K, V>> entrySet() {
        return new ImmutableSetImpl<>(new EntrySet<>(map.entrySet()));
    }

    /**
     * Entry set whose entries are read-only copies of the wrapped entries.
     */
    private static final class EntrySet<K, V> extends AbstractSet<Entry<K, V>> {

        private final Set<Entry<K, V>> entries;

        EntrySet(final Set<Entry<K, V>> entries) {
            this.entries = entries;
        }

        @Override
        public Iterator<Entry<K, V>> iterator() {
            final Iterator<Entry<K, V>> iterator = entries.iterator();
            return new Iterator<Entry<K, V>>() {
                @Override
                public boolean hasNext() {
                    return iterator.hasNext();
                }

                @Override
                public Entry<K, V> next() {
                    return new SimpleImmutableEntry<>(iterator.next());
                }
            };
        }

        @Override
        public int size() {
            return entries.size();
        }

        @Override
        public boolean contains(final Object o) {
            return entries.contains(o);
        }
    }
}
