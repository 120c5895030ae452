package com.melritix.commons.collection;

import java.util.Map;

/**
 * A map whose entries also have positions from 0 to size()-1. Keys and values can be read, and
 * entries removed, by position as well as by key.
 */
public interface IndexedMap<K, V> extends Map<K, V> {

	/**
	 * Returns the key at the specified index.
	 *
	 * @param index the index of the key to return
	 * @return the key at the specified index
	 * @throws IndexOutOfBoundsException if the index is out of range (index < 0 || index >= size())
	 */
	K getKey(int index) throws IndexOutOfBoundsException;

	/**
	 * Returns the value at the specified index.
	 *
	 * @param index the index of the value to return
	 * @return the value at the specified index
	 * @throws IndexOutOfBoundsException if the index is out of range (index < 0 || index >= size())
	 */
	V getValue(int index) throws IndexOutOfBoundsException;

	/**
	 * Removes the entry at the specified index.
	 *
	 * @param index the index of the entry to remove
	 * @return the value previously associated with the removed entry
	 * @throws IndexOutOfBoundsException if the index is out of range (index < 0 || index >= size())
	 */
	V remove(int index) throws IndexOutOfBoundsException;

	/**
	 * Returns the index of the entry with the specified key.
	 *
	 * @param key the key of the entry to search for
	 * @return the index of the entry with the specified key
	 */
	int indexOfKey(K key);
}
