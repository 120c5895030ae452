package com.melritix.commons.collection;

import java.util.SortedMap;

import net.jcip.annotations.Immutable;

/**
 * A {@link java.util.SortedMap SortedMap} that guarantees that it will not change.
 * Instances of this class are thus completely thread-safe.
 *
 * @param <K> the type of the keys in this map
 * @param <V> the type of the values in this map
 */
@Immutable
public interface ImmutableSortedMap<K, V> extends ImmutableMap<K, V>, SortedMap<K, V> {

	/**
	 * Narrowed return types keep the range views of an immutable sorted map immutable.
	 */
	@Override
	ImmutableSortedMap<K, V> subMap(K fromKey, K toKey);

	@Override
	ImmutableSortedMap<K, V> headMap(K toKey);

	@Override
	ImmutableSortedMap<K, V> tailMap(K fromKey);
}
