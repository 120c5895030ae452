package com.melritix.commons.collection;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.jcip.annotations.NotThreadSafe;

/**
 * A {@link CacheMap} that holds at most a fixed number of entries and evicts the least recently
 * used one when a put goes past it. Both {@code get} and {@code put} count as a use.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
@NotThreadSafe
public class LruCacheMap<K, V> extends LinkedHashMap<K, V> implements CacheMap<K, V> {

    private static final long serialVersionUID = 1L;

    private int capacity;
    /**
     * Told of every evicted entry, with the key as first and the value as second element; may be
     * null.
     */
    private final transient Function<? super Pair<K, V>, ?> evictionListener;

    public LruCacheMap(final int capacity) {
        this(capacity, null);
    }

    /**
     * @param capacity the maximum number of entries
     * @param evictionListener called with each evicted key/value pair, or null
     */
    public LruCacheMap(final int capacity, final Function<? super Pair<K, V>, ?> evictionListener) {
        super(16, 0.75f, true);
        if (capacity < 0) {
            throw new IllegalArgumentException("capacity is negative");
        }
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    /**
     * Changes the maximum number of entries, evicting the least recently used entries that no
     * longer fit.
     */
    @Override
    public void resize(final int newCapacity) {
        if (newCapacity < 0) {
            throw new IllegalArgumentException("newCapacity is negative");
        }
        this.capacity = newCapacity;
        final Iterator<Map.Entry<K, V>> iterator = entrySet().iterator();
        while (size() > capacity && iterator.hasNext()) {
            final Map.Entry<K, V> eldest = iterator.next();
            iterator.remove();
            evicted(eldest);
        }
    }

    @Override
    protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
        if (size() > capacity) {
            evicted(eldest);
            return true;
        }
        return false;
    }

    private void evicted(final Map.Entry<K, V> entry) {
        if (evictionListener != null) {
            evictionListener.apply(new ImmutablePair<>(entry.getKey(), entry.getValue()));
        }
    }
}
