package com.melritix.commons.collection;

import com.melritix.commons.util.OrderedPosition;

import java.util.Collection;

/**
 * Collection interface with support for ordered elements. The collection is assumed to keep its elements
 * in order, using either an Array or a Position (that is comparable to other positions).
 * <p>
 * For this purpose, each element is assigned an {@link OrderedPosition} in the list -- such positions
 * can be obtained via {@link #positionAt(int)} and {@link #positionOf(Object)}
 */
public interface OrderedCollection<E> extends Collection<E> {
	
	/**
	 * Inserts the specified element at the specified position in this list (optional operation).
	 * 
	 * @param index index to add at
	 * @param element element to add
	 */
	void add(int index, E element);
	
	/**
	 * Inserts the specified element at the specified position in this list (optional operation).
	 * 
	 * @param index index to add at
	 * @param element element to add
	 */
	boolean add(E element, int index);
	
	/**
	 * Inserts the specified element at the specified position in this list (optional operation).
	 * 
	 * @param position position to add at
	 * @param element element to add
	 */
	boolean add(E element, OrderedPosition position);
	
	/**
	 * Returns the element at the specified position in this list.
	 * 
	 * @param index index to retrieve element
	 */
	E get(int index);
	
	/**
	 * Removes the element at the specified position in this list (optional operation).
	 * 
	 * @param index index to remove element
	 */
	E remove(int index);
	
	/**
	 * Moves the element, from the specified position in this list, to the specified position (optional operation).
	 * 
	 * @param fromIndex index to move from
	 * @param toIndex index to move to
	 */
	void move(int fromIndex, int toIndex);
	
	/**
	 * Moves the element, from the specified position in this list, to the specified position (optional operation).
	 * 
	 * @param fromPosition position to move from
	 * @param toPosition position to move to
	 */
	boolean move(OrderedPosition fromPosition, OrderedPosition toPosition);
	
	/**
	 * Returns the index in this list of the specified element (first occurrence), or -1 if this list does not contain this element.
	 * 
	 * @param element element to find index for
	 * 
	 * @return index in this list of the specified element if present, -1 otherwise
	 */
	int indexOf(Object element);
	
	/**
	 * Returns the index in this list of the specified position, or -1 if this list does not contain this position
	 * 
	 * @param position position to find index for
	 * 
	 * @return index in this list of the specified position if present, -1 otherwise
	 */
	int indexOf(OrderedPosition position);
	
	/**
	 * Returns the position for the element at the specified index
	 * 
	 * @param index of element
	 * 
	 * @return position of element
	 */
	OrderedPosition positionAt(int index);
	
	/**
	 * Returns the position for the specified element, or <code>null</code> if <code>element</code> is not in this {@link OrderedList}
	 * 
	 * @param element element to find position for
	 * 
	 * @return position of element or <code>null</code> if not in this {@link OrderedList}
	 */
	OrderedPosition positionOf(E element);
	
}
