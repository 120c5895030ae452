package com.melritix.commons.collection;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A {@link java.util.Map Map} that guarantees that it will not change.
 * Instances of this class are thus completely thread-safe.
 * The keySet, values and entrySet views are returned as immutable collections.
 *
 * @param <K> the type of the keys in this map
 * @param <V> the type of the values in this map
 * @see ImmutableMapBuilder
 */
@Immutable
public interface ImmutableMap<K, V> extends Map<K, V> {

    /**
     * The set of keys in this map. This set is immutable and can't be changed without creating a new set.
     *
     * @return the set of keys
     */
    @Override
    ImmutableSet<K> keySet();

    /**
     * The collection of values in this map. This collection is immutable and can't be changed without creating a new collection.
     *
     * @return the collection of values
     */
    @Override
    ImmutableCollection<V> values();

    /**
     * The collection of entries in this map. This collection is immutable and can't be changed without creating a new collection.
     *
     * @return the set of entries
     */
    @Override
    ImmutableSet<Entry<K, V>> entrySet();

}
