/*
 * Keeps a map whose entries have a stable order that callers can steer, by pairing a hash lookup
 * with an ordered list. Each entry lives in entryList as a SimpleEntry tagged with an
 * OrderedPosition, and keyPositionMap maps each key to that position. A key lookup therefore goes
 * key, then position, then index through entryList.indexOf, then entry. Each put, removal, clear
 * and iterator removal updates both structures together, so their key sets must stay equal. The
 * entry-set, key-set and values views are field-less inner classes that send reads, removals and
 * moves back to the map, and their add methods always throw UnsupportedOperationException.
 */
package com.melritix.commons.collection;

import com.melritix.commons.util.OrderedPosition;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An implementation of {@link java.util.Map} that maintains consistent ordering between elements.
 * <p/>
 * The order can be manipulated on a per-element basis by constructing {@link OrderedPosition} instances and passing them to any of the
 * {@code put} methods. In addition, {@link #indexOf(OrderedPosition)}, {@link #positionAt(int)}, {@link #move(OrderedPosition, OrderedPosition)},
 * and {@link #move(int, int)} provide similar funtionality as positions become available to the user.
 * 
 * @param <K>
 *          key type
 * @param <V>
 *          value type
 */

public class OrderedHashMap<K, V> extends AbstractMap<K, V> implements
    OrderedMap<K, V> {

  /**
   * Used only by get to report a key whose stored position is not found in entryList.
   */
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Holds the position of every key's entry; keys follow HashMap rules, so their equals and
   * hashCode must stay stable while mapped.
   */
  private final Map<K, OrderedPosition> keyPositionMap;
  /**
   * Holds the entries in iteration order, each paired with the position that keyPositionMap stores
   * for its key.
   */
  private final OrderedList<Map.Entry<K, V>> entryList;

  public OrderedHashMap () {
    this.keyPositionMap = new HashMap<K, OrderedPosition> ();
    this.entryList = new OrderedTreeList<Map.Entry<K, V>> ();
  }

  @Override
  public int size () {
    return entryList.size ();
  }

  /**
   * {@inheritDoc}
   * <p/>
   * The associated entry will be appened to {@link #entrySet()}.
   */
  @Override
  public V put (K key, V value) {
    // Appending means inserting at index size(), the one index past the end that the indexed put
    // accepts.
    return put (key, value, size ());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public V put (K key, V value, int index) {
    // An existing key only has its value replaced through the entry, so the requested index is
    // ignored and the entry keeps its place.
    final OrderedPosition position = keyPositionMap.get (key);
    if (position != null) {
      final int entryIndex = entryList.indexOf (position);
      return entryList.get (entryIndex).setValue (value);
    }

    entryList.add (new AbstractMap.SimpleEntry<K, V> (key, value), index);

    // The list creates the position for an index insert, so it is read back after the add and
    // recorded for the key.
    final OrderedPosition newPosition = entryList.positionAt (index);
    keyPositionMap.put (key, newPosition);

    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public V put (K key, V value, OrderedPosition position) {
    // As in the indexed put, an existing key keeps its current position and the passed position is
    // ignored.
    final OrderedPosition currentPosition = keyPositionMap.get (key);
    if (currentPosition != null) {
      final int entryIndex = entryList.indexOf (currentPosition);
      return entryList.get (entryIndex).setValue (value);
    }

    // If the list rejects the position, it throws before the next line runs, so keyPositionMap is
    // left unchanged.
    entryList.add (new AbstractMap.SimpleEntry<K, V> (key, value), position);
    keyPositionMap.put (key, position);

    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public V get (Object key) {
    final OrderedPosition position = keyPositionMap.get (key);
    if (position == null) return null;

    // Finding the index is a scan of entryList's positions, so a key lookup costs more than a
    // plain hash lookup.
    final int entryIndex = entryList.indexOf (position);
    if (entryIndex == -1) { // should never happen
      LOGGER.error (String.format (
          "failed to find value for key %s; position=%s, keyPositionMap=%s, entryList=%s", key, position,
          keyPositionMap, entryList));

      final StringBuilder buf = new StringBuilder ();
      for (int i = 0; i < entryList.size (); i++) {
        final OrderedPosition pos = entryList.positionAt (i);
        buf.append (pos.toString () + ", ");
      }
      LOGGER.error (String.format ("entry positions: " + buf));
    }
    return entryList.get (entryIndex).getValue ();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public K getKey (int index) {
    // The index-based getters go straight to entryList and skip keyPositionMap entirely.
    return entryList.get (index).getKey ();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public V getValue (int index) {
    return entryList.get (index).getValue ();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map.Entry<K, V> getEntry (int index) {
    return entryList.get (index);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map.Entry<K, V> removeEntry (int index) {
    // Removing by index needs the entry's key to drop the matching position from keyPositionMap.
    final Map.Entry<K, V> entry = entryList.remove (index);
    keyPositionMap.remove (entry.getKey ());
    return entry;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public V remove (Object key) {
    // Removing the key first both tests membership and clears its position; the position is then
    // needed once more to find the entry's index.
    final OrderedPosition position = keyPositionMap.remove (key);
    if (position == null) return null;

    final int index = entryList.indexOf (position);
    final Map.Entry<K, V> entry = entryList.remove (index);
    return entry.getValue ();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void move (int fromIndex, int toIndex) {
    if (fromIndex < 0 || fromIndex >= size ()) throw new IndexOutOfBoundsException (
        String.format ("%s not in range [0, %s]", fromIndex, size ()));
    if (toIndex < 0 || toIndex >= size ()) throw new IndexOutOfBoundsException (
        String.format ("%s not in range [0, %s]", toIndex, size ()));
    // The entry is removed and then put back at toIndex in the shortened list, so it gets a new
    // position. For example, with 4 entries, move(0, 3) leaves 3 entries and inserts at index 3,
    // which is the end. Any position saved earlier for that key no longer matches it.
    if (fromIndex != toIndex) {
      final Map.Entry<K, V> entry = removeEntry (fromIndex);
      put (entry.getKey (), entry.getValue (), toIndex);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean move (OrderedPosition fromPosition, OrderedPosition toPosition) {
    if (fromPosition == null) throw new IllegalArgumentException ("fromPosition is null");
    if (toPosition == null) throw new IllegalArgumentException ("toPosition is null");

    final int fromIndex = indexOf (fromPosition);
    if (fromIndex == -1) return false;

    // Removing first frees fromPosition, so the restore below can reuse it without clashing.
    final Map.Entry<K, V> entry = removeEntry (fromIndex);
    try {
      put (entry.getKey (), entry.getValue (), toPosition);
    } catch (IllegalArgumentException e) {
      // A rejected toPosition, such as one already taken, puts the entry back at its old position
      // before the exception is passed on.
      put (entry.getKey (), entry.getValue (), fromPosition);
      throw e;
    }
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int indexOf (OrderedPosition position) {
    return entryList.indexOf (position);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public OrderedPosition positionAt (int index) {
    return entryList.positionAt (index);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public OrderedPosition positionOfKey (K key) {
    final OrderedPosition position = keyPositionMap.get (key);
    return (position != null ? position : null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public OrderedPosition positionOfValue (V value) {
    // Scans in order and returns the position of the first entry whose value equals the argument,
    // or null if none does.
    for (int i = 0; i < entryList.size (); i++)
      if (Objects.equals (entryList.get (i).getValue (), value)) return entryList.positionAt (i);
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean containsKey (Object key) {
    return keyPositionMap.containsKey (key);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clear () {
    // Both structures are emptied, keeping their key sets equal.
    keyPositionMap.clear ();
    entryList.clear ();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public OrderedSet<Map.Entry<K, V>> entrySet () {
    // Each call builds a new view that reads and writes this map, so changes show through in both
    // directions.
    return new OrderedEntrySet ();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public OrderedSet<K> keySet () {
    return new OrderedKeySet ();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public OrderedCollection<V> values () {
    return new OrderedValues ();
  }

  /**
   * Exposes entryList's entries in order; setValue on a returned entry changes the stored value.
   */
  private class OrderedEntrySet extends AbstractSet<Map.Entry<K, V>> implements
      OrderedSet<Map.Entry<K, V>> {

    @Override
    public int size () {
      return OrderedHashMap.this.size ();
    }

    @Override
    public void add (int index, Map.Entry<K, V> element) {
      throw new UnsupportedOperationException ();
    }

    @Override
    public boolean add (Map.Entry<K, V> element, int index) {
      throw new UnsupportedOperationException ();
    }

    @Override
    public boolean add (Map.Entry<K, V> element, OrderedPosition position) {
      throw new UnsupportedOperationException ();
    }

    @Override
    public Map.Entry<K, V> get (int index) {
      return OrderedHashMap.this.getEntry (index);
    }

    @Override
    public Map.Entry<K, V> remove (int index) {
      return OrderedHashMap.this.removeEntry (index);
    }

    @Override
    public boolean remove (Object o) {
      // Matches by SimpleEntry equality, so both the key and the value must be equal for the entry
      // to be removed.
      final int index = indexOf (o);
      if (index == -1) return false;
      remove (index);
      return true;
    }

    @Override
    public void move (int fromIndex, int toIndex) {
      OrderedHashMap.this.move (fromIndex, toIndex);
    }

    @Override
    public boolean move (OrderedPosition fromPosition, OrderedPosition toPosition) {
      return OrderedHashMap.this.move (fromPosition, toPosition);
    }

    @Override
    public int indexOf (Object o) {
      return entryList.indexOf (o);
    }

    @Override
    public int indexOf (OrderedPosition position) {
      return OrderedHashMap.this.indexOf (position);
    }

    @Override
    public OrderedPosition positionAt (int index) {
      return OrderedHashMap.this.positionAt (index);
    }

    @Override
    public OrderedPosition positionOf (Map.Entry<K, V> entry) {
      return entryList.positionOf (entry);
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator () {
      // Wraps entryList's iterator so that removal also drops the key from keyPositionMap;
      // currentEntry remembers the last entry returned for that purpose.
      final Iterator<Map.Entry<K, V>> iterator = entryList.iterator ();
      return new Iterator<Map.Entry<K, V>> () {
        private Map.Entry<K, V> currentEntry;

        @Override
        public boolean hasNext () {
          return iterator.hasNext ();
        }

        @Override
        public Map.Entry<K, V> next () {
          currentEntry = iterator.next ();
          return currentEntry;
        }

        @Override
        public void remove () {
          iterator.remove ();
          keyPositionMap.remove (currentEntry.getKey ());
        }
      };
    }

    @Override
    public void clear () {
      OrderedHashMap.this.clear ();
    }
  }

  private class OrderedKeySet extends AbstractSet<K> implements OrderedSet<K> {

    @Override
    public void add (int index, K element) {
      throw new UnsupportedOperationException ();
    }

    @Override
    public boolean add (K element, int index) {
      throw new UnsupportedOperationException ();
    }

    @Override
    public boolean add (K element, OrderedPosition position) {
      throw new UnsupportedOperationException ();
    }

    @Override
    public K get (int index) {
      return OrderedHashMap.this.getKey (index);
    }

    @Override
    public K remove (int index) {
      return OrderedHashMap.this.removeEntry (index).getKey ();
    }

    @Override
    public boolean remove (Object o) {
      final int index = indexOf (o);
      if (index == -1) return false;
      OrderedHashMap.this.removeEntry (index);
      return true;
    }

    @Override
    public void move (int fromIndex, int toIndex) {
      OrderedHashMap.this.move (fromIndex, toIndex);
    }

    @Override
    public boolean move (OrderedPosition fromPosition, OrderedPosition toPosition) {
      return OrderedHashMap.this.move (fromPosition, toPosition);
    }

    @Override
    public int indexOf (Object o) {
      // Keys are found by hash lookup and then turned into an index, with no scan of keys.
      final OrderedPosition position = keyPositionMap.get (o);
      if (position == null) return -1;
      return OrderedHashMap.this.indexOf (position);
    }

    @Override
    public int indexOf (OrderedPosition position) {
      return OrderedHashMap.this.indexOf (position);
    }

    @Override
    public OrderedPosition positionAt (int index) {
      return OrderedHashMap.this.positionAt (index);
    }

    @Override
    public OrderedPosition positionOf (K element) {
      // Reads the recorded position directly, and gives null for an absent key.
      return OrderedHashMap.this.keyPositionMap.get (element);
    }

    @Override
    public int size () {
      return OrderedHashMap.this.size ();
    }

    @Override
    public boolean contains (Object o) {
      return OrderedHashMap.this.containsKey (o);
    }

    @Override
    public Iterator<K> iterator () {
      final Iterator<Map.Entry<K, V>> iterator = entryList.iterator ();
      return new Iterator<K> () {
        private K currentKey;

        @Override
        public boolean hasNext () {
          return iterator.hasNext ();
        }

        @Override
        public K next () {
          currentKey = iterator.next ().getKey ();
          return currentKey;
        }

        @Override
        public void remove () {
          iterator.remove ();
          keyPositionMap.remove (currentKey);
        }
      };
    }

    @Override
    public void clear () {
      OrderedHashMap.this.clear ();
    }
  }

  /**
   * Values need not be unique, so lookups here scan entries in order and act on the first equal
   * value.
   */
  private class OrderedValues extends AbstractCollection<V> implements OrderedCollection<V> {

    @Override
    public void add (int index, V element) {
      throw new UnsupportedOperationException ();
    }

    @Override
    public boolean add (V element, int index) {
      throw new UnsupportedOperationException ();
    }

    @Override
    public boolean add (V element, OrderedPosition position) {
      throw new UnsupportedOperationException ();
    }

    @Override
    public V get (int index) {
      return OrderedHashMap.this.getValue (index);
    }

    @Override
    public V remove (int index) {
      return OrderedHashMap.this.removeEntry (index).getValue ();
    }

    @Override
    public boolean remove (Object o) {
      final int index = indexOf (o);
      if (index == -1) return false;
      remove (index);
      return true;
    }

    @Override
    public void move (int fromIndex, int toIndex) {
      OrderedHashMap.this.move (fromIndex, toIndex);
    }

    @Override
    public boolean move (OrderedPosition fromPosition, OrderedPosition toPosition) {
      return OrderedHashMap.this.move (fromPosition, toPosition);
    }

    @Override
    public int indexOf (Object o) {
      for (int i = 0; i < entryList.size (); i++)
        if (Objects.equals (entryList.get (i).getValue (), o)) return i;
      return -1;
    }

    @Override
    public int indexOf (OrderedPosition position) {
      return OrderedHashMap.this.indexOf (position);
    }

    @Override
    public OrderedPosition positionAt (int index) {
      return OrderedHashMap.this.positionAt (index);
    }

    @Override
    public OrderedPosition positionOf (V element) {
      final int index = indexOf (element);
      if (index == -1) return null;
      return positionAt (index);
    }

    @Override
    public int size () {
      return OrderedHashMap.this.size ();
    }

    @Override
    public boolean contains (Object o) {
      return indexOf (o) != -1;
    }

    @Override
    public Iterator<V> iterator () {
      final Iterator<Map.Entry<K, V>> iterator = entryList.iterator ();
      return new Iterator<V> () {
        Map.Entry<K, V> currentEntry;

        @Override
        public boolean hasNext () {
          return iterator.hasNext ();
        }

        @Override
        public V next () {
          currentEntry = iterator.next ();
          return currentEntry.getValue ();
        }

        @Override
        public void remove () {
          // Like the entry-set iterator, removal keeps keyPositionMap in step with entryList.
          iterator.remove ();
          keyPositionMap.remove (currentEntry.getKey ());
        }
      };
    }

    @Override
    public void clear () {
      OrderedHashMap.this.clear ();
    }
  }
}
