package com.melritix.commons.collection;

import com.melritix.commons.util.OrderedPosition;

import java.util.Map;

/**
 * An interface that specifies the contract for an ordered {@link Map} implementation.
 * 
 * @param <K>
 *          key type
 * @param <V>
 *          value type
 */

public interface OrderedMap<K, V> extends Map<K, V> {

  /**
   * Adds a new mapping, inserting it at the specified index. If the passed key has an existing associated value, then the insertion will set the
   * value, but will not move the position of the injected entry.
   * 
   * @param key
   *          key with which the specified value is to be associated
   * @param value
   *          value to be associated with the specified key
   * @param index
   *          index at which specified value is to be injected
   * @return the previous value associated with the key, or {@code null} if there was no mapping for the key. (A {@code null} return can also
   *         indicate that the map previously associated {@code null} with the key.)
   * @throws IndexOutOfBoundsException
   *           if {@code index < 0} or {@code index > size()}
   * @see #put(Object, Object)
   */
  public V put (K key, V value, int index);

  /**
   * Maps the specified key to the specified value at the specified position. If the passed key has an existing associated value, then the insertion
   * will set the value, but will not move the position of the injected entry.
   * 
   * @param key
   *          key with which the specified value is to be associated
   * @param value
   *          value to be associated with the specified key
   * @param position
   *          position at which specified value is to be injected
   * @return the previous value associated with the key, or {@code null} if there was no mapping for the key. (A {@code null} return can also
   *         indicate that the map previously associated {@code null} with the key.)
   * @see #put(Object, Object)
   */
  public V put (K key, V value, OrderedPosition position);

  /**
   * Key of the entry at the given index in iteration order.
   */
  public K getKey (int index);

  public V getValue (int index);

  public Map.Entry<K, V> getEntry (int index);

  /**
   * Removes the entry at the given index, together with its key, and returns it.
   */
  public Map.Entry<K, V> removeEntry (int index);

  /**
   * Moves the entry at fromIndex so that it ends at toIndex.
   */
  public void move (int fromIndex, int toIndex);

  /**
   * Moves the entry holding fromPosition to toPosition. Returns false when no entry holds
   * fromPosition.
   */
  public boolean move (OrderedPosition fromPosition, OrderedPosition toPosition);

  /**
   * Index of the entry holding the position, or -1.
   */
  public int indexOf (OrderedPosition position);

  public OrderedPosition positionAt (int index);

  public OrderedPosition positionOfKey (K key);

  /**
   * Position of the first entry whose value equals the argument, or null.
   */
  public OrderedPosition positionOfValue (V value);

  @Override
  public OrderedSet<Map.Entry<K, V>> entrySet ();

  @Override
  public OrderedSet<K> keySet ();

  @Override
  public OrderedCollection<V> values ();

}
