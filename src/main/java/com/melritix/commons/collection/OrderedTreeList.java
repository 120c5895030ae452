/*
 * Stores a list in which each element carries an OrderedPosition, using two parallel lists:
 * elements holds the values and positions holds the matching position at the same index, in
 * ascending order. Index inserts take a new position from the neighbouring ones, while position
 * inserts binary-search for their slot and reject a position already present. Inserts and removals
 * change both lists at the same index, and add, remove, set and clear also bump modCount so
 * AbstractList's fail-fast iterators notice the change. Equal elements may appear more than once,
 * each with its own position.
 */
package com.melritix.commons.collection;

import com.melritix.commons.util.OrderedPosition;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

import org.apache.commons.collections15.list.TreeList;

/**
 * An implementation of {@link List} that maintains consistent ordering between elements, similar to {@link OrderedHashSet}.
 * <p/>
 * Unlike {@link OrderedHashSet}, this implementation allows an element to be inserted multiple times (at different positions).
 * 
 * @param <E>
 *          element type
 */

@NotThreadSafe
public class OrderedTreeList<E> extends AbstractList<E> implements OrderedList<E> {

  private final List<E> elements;
  /**
   * Must stay sorted, because getInsertionIndex binary-searches it.
   */
  private final List<OrderedPosition> positions;

  /**
   * Constructs an empty {@link OrderedTreeList}.
   */
  public OrderedTreeList () {
    this.elements = new ArrayList<E> ();
    this.positions = new TreeList ();
  }

  /**
   * Constructs a {@link OrderedTreeList} containing the elements of the passed collection.
   * 
   * @param c
   *          collection whose elements are to be placed into this list
   */
  public OrderedTreeList (Collection<? extends E> c) {
    this ();
    addAll (c);
  }

  @Override
  public int size () {
    return elements.size ();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void add (int index, E element) {
    add (element, index);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean add (E element, int index) {
    // The position is computed before either list changes, so its neighbours are still the entries
    // at index - 1 and index.
    final OrderedPosition position = getInsertionPosition (index);
    elements.add (index, element);
    positions.add (index, position);
    modCount++;
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean add (E element, OrderedPosition position) {
    if (position == null) throw new IllegalArgumentException ("position is null");
    // A duplicate position throws here, before either list is touched.
    final int index = getInsertionIndex (position);
    elements.add (index, element);
    positions.add (index, position);
    modCount++;
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public E get (int index) {
    return elements.get (index);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public E remove (int index) {
    positions.remove (index);
    final E element = elements.remove (index);
    modCount++;
    return element;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void move (int fromIndex, int toIndex) {
    if (fromIndex < 0 || fromIndex >= size ()) throw new IndexOutOfBoundsException (
        String.format ("%s not in range [0, %s]", fromIndex, positions.size ()));
    if (toIndex < 0 || toIndex >= size ()) throw new IndexOutOfBoundsException (
        String.format ("%s not in range [0, %s]", toIndex, positions.size ()));
    // The element is reinserted by index, so it gets a new position in place of its old one.
    if (fromIndex != toIndex) {
      final E element = remove (fromIndex);
      add (element, toIndex);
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
    final E element = remove (fromIndex);
    try {
      // A rejected toPosition puts the element back at the freed fromPosition and then passes the
      // exception on.
      add (element, toPosition);
    } catch (IllegalArgumentException e) {
      add (element, fromPosition);
      throw e;
    }
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clear () {
    elements.clear ();
    positions.clear ();
    modCount++;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void removeRange (int fromIndex, int toIndex) {
    // Removing from the end backwards keeps the lower indices valid while the loop runs.
    for (int i = toIndex - 1; i >= fromIndex; i--) {
      elements.remove (i);
      positions.remove (i);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public OrderedPosition positionAt (int index) {
    return positions.get (index);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public OrderedPosition positionOf (E element) {
    // indexOf finds the first equal element, so with duplicates this gives the first occurrence's
    // position.
    final int index = indexOf (element);
    return index != -1 ? positions.get (index) : null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public E set (int index, E element) {
    // Only the element changes; its position stays the same.
    final E oldValue = elements.set (index, element);
    modCount++;
    return oldValue;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int indexOf (OrderedPosition position) {
    // A linear scan using equals, not a binary search.
    return positions.indexOf (position);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object[] toArray () {
    return elements.toArray ();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <T> T[] toArray (T[] a) {
    return elements.toArray (a);
  }

  private OrderedPosition getInsertionPosition (int index) {
    // Index 0 of an empty list gets a fresh position. Otherwise it gets one before the first
    // position, or after the last for index size(); any other index gets one between its two
    // neighbours.
    if (index < 0 || index > positions.size ()) throw new IndexOutOfBoundsException (
        String.format ("%s not in range [0, %s]", index, positions.size ()));
    else if (index == 0)
      return (positions.isEmpty () ? new OrderedPosition () : positions.get (0).positionBefore ());
    else if (index == positions.size ()) return positions.get (positions.size () - 1).positionAfter ();
    return positions.get (index - 1).positionBetween (positions.get (index));
  }

  private int getInsertionIndex (OrderedPosition position) {
    // A miss returns -(insertion point) - 1. For example, if the new position sorts between the
    // two entries of [a, c], the search returns -2, and -(-2) - 1 gives index 1.
    final int index = Collections.binarySearch (positions, position);
    if (index >= 0) {
      final OrderedPosition existing = positions.get (index);
      throw new IllegalArgumentException (String.format (
          "duplicate position %s at index %s (in %s)", position, index, positions));
    }
    return -index - 1;
  }
}
