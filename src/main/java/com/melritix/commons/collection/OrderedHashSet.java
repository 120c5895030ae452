package com.melritix.commons.collection;

import com.melritix.commons.util.OrderedPosition;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An implementation of {@link java.util.Set} that maintains consistent ordering between elements.
 * <p/>
 * The order can be manipulated on a per-element basis by constructing {@link OrderedPosition} instances and passing them to any of the
 * {@code add} methods. In addition, {@link #indexOf(OrderedPosition)}, {@link #positionAt(int)}, {@link #move(OrderedPosition, OrderedPosition)}, and
 * {@link #move(int, int)} provide similar funtionality as positions become available to the user.
 * 
 * @param <E>
 *          element type
 */

public class OrderedHashSet<E> extends AbstractSet<E> implements OrderedSet<E> {

  /**
   * Every element here maps to its OrderedPosition in elements; both structures must change
   * together.
   */
  private final Map<E, OrderedPosition> elementPositionMap;
  private final OrderedList<E> elements;

  /**
   * Constructs an empty {@link OrderedHashSet}.
   */
  public OrderedHashSet () {
    this.elementPositionMap = new HashMap<E, OrderedPosition> ();
    this.elements = new OrderedTreeList<E> ();
  }

  /**
   * Constructs an {@link OrderedHashSet} containing the elements of the passed collection.
   * 
   * @param c
   *          collection whose elements are to be placed into this set
   */
  public OrderedHashSet (Collection<? extends E> c) {
    this ();
    addAll (c);
  }

  @Override
  public int size () {
    return elements.size ();
  }

  /**
   * {@inheritDoc}
   * <p/>
   * The passed element will be appened to {@link #iterator()}.
   */
  @Override
  public boolean add (E element) {
    return add (element, size ());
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
    // Duplicates are refused: returns false and leaves the set unchanged.
    if (elementPositionMap.containsKey (element)) return false;
    elements.add (element, index);
    // The position is read back after insertion, because the list derives it from the neighbours
    // at that index.
    elementPositionMap.put (element, elements.positionAt (index));
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean add (E element, OrderedPosition position) {
    // The list throws for a null or already used position. The map is updated after it, so a
    // rejected add leaves the map unchanged.
    if (elementPositionMap.containsKey (element)) return false;
    elements.add (element, position);
    elementPositionMap.put (element, position);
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
    final E element = elements.remove (index);
    elementPositionMap.remove (element);
    return element;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void move (int fromIndex, int toIndex) {
    // Both indexes must lie in [0, size()). The element is re-inserted at toIndex of the shortened
    // list, so it ends at toIndex with a new position.
    if (fromIndex < 0 || fromIndex >= size ()) throw new IndexOutOfBoundsException (
        String.format ("%s not in range [0, %s]", fromIndex, size ()));
    if (toIndex < 0 || toIndex >= size ()) throw new IndexOutOfBoundsException (
        String.format ("%s not in range [0, %s]", toIndex, size ()));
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
    // Removing first frees fromPosition, so toPosition may equal it.
    final E element = remove (fromIndex);
    try {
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
  public int indexOf (Object o) {
    final OrderedPosition position = elementPositionMap.get (o);
    // Gives -1 for an absent element without scanning.
    return position != null ? elements.indexOf (position) : -1;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int indexOf (OrderedPosition position) {
    return elements.indexOf (position);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public OrderedPosition positionAt (int index) {
    return elements.positionAt (index);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public OrderedPosition positionOf (E element) {
    // This scans the list for an equal element instead of reading elementPositionMap.
    return elements.positionOf (element);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Iterator<E> iterator () {
    return new Iterator<E> () {
      private final Iterator<E> iterator = elements.iterator ();
      private E currentElement;

      @Override
      public boolean hasNext () {
        return iterator.hasNext ();
      }

      @Override
      public E next () {
        currentElement = iterator.next ();
        return currentElement;
      }

      @Override
      public void remove () {
        // The map entry is removed only after the list removal succeeds.
        iterator.remove ();
        elementPositionMap.remove (currentElement);
      }
    };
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

  /**
   * {@inheritDoc}
   */
  @Override
  public void clear () {
    // Both structures are cleared so no element keeps a stale position.
    elements.clear ();
    elementPositionMap.clear ();
  }
}
