package com.melritix.commons.collection;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * A view of another map that allows reading and removing entries but not adding or replacing them:
 * {@code put} and {@link Map.Entry#setValue(Object)} throw {@link UnsupportedOperationException}.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
@NotThreadSafe
public final class RemoveOnlyMap<K, V> extends AbstractMap<K, V> {

    private final Map<K, V> map;

    public RemoveOnlyMap(final Map<K, V> map) {
        if (map == null) {
            throw new IllegalArgumentException("map is null"); //NOI18N
        }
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
    public V remove(final Object key) {
        return map.remove(key);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        final Set<Entry<K, V>> entries = map.entrySet();
        return new AbstractSet<Entry<K, V>>() {
            @Override
            public Iterator<Entry<K, V>> iterator() {
                // Removal goes through the source iterator; entries are read-only.
                return new ConvertingIterator<Entry<K, V>, Entry<K, V>>(entries.iterator(), SimpleImmutableEntry::new);
            }

            @Override
            public int size() {
                return entries.size();
            }
        };
    }
}
