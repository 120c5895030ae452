package com.melritix.commons.collection;

import java.util.Set;

/**
 * A set whose elements also have positions from 0 to size()-1, so they can be read, located or
 * removed by index.
 */
public interface IndexedSet<E> extends Set<E> {

	/**
	 * Returns the element at the specified index.
	 *
	 * @param index the index of the element to return
	 * @return the element at the specified index
	 * @throws IndexOutOfBoundsException if the index is out of range (index < 0 || index >= size())
	 */
	E get(int index) throws IndexOutOfBoundsException;

	/**
	 * Removes the element at the specified index.
	 *
	 * @param index the index of the element to remove
	 * @return the element previously at the specified index
	 * @throws IndexOutOfBoundsException if the index is out of range (index < 0 || index >= size())
	 */
	E remove(int index) throws IndexOutOfBoundsException;

	/**
	 * Returns the index of the specified element.
	 *
	 * @param element the element to search for
	 * @return the index of the specified element
	 */
	int indexOf(E element);
}
