package com.melritix.commons.collection;

import java.util.NavigableMap;

import net.jcip.annotations.Immutable;

/**
 * A {@link java.util.NavigableMap NavigableMap} that guarantees that it will not change.
 * Instances of this class are thus completely thread-safe.
 *
 * @param <K> the type of the keys in this map
 * @param <V> the type of the values in this map
 */
@Immutable
public interface ImmutableNavigableMap<K, V> extends ImmutableSortedMap<K, V>, NavigableMap<K, V> {

	/**
	 * These overrides narrow the return types, so every view derived from an immutable navigable
	 * map is itself immutable.
	 */
	@Override
	ImmutableNavigableMap<K, V> descendingMap();

	@Override
	ImmutableNavigableSet<K> navigableKeySet();

	@Override
	ImmutableNavigableSet<K> descendingKeySet();

	/**
	 * Range views must also be immutable, whatever bounds or inclusiveness are requested.
	 */
	@Override
	ImmutableNavigableMap<K, V> subMap(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive);

	@Override
	ImmutableNavigableMap<K, V> headMap(K toKey, boolean inclusive);

	@Override
	ImmutableNavigableMap<K, V> tailMap(K fromKey, boolean inclusive);
}
