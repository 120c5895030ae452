/*
 * Keeps two lists in lockstep, the elements and an OrderedPosition for each, so index i of both
 * describes one entry. Index-based inserts derive a fresh position from the neighbouring entries,
 * while position-based inserts binary-search the position list for their index and reject a
 * position already present. Moving by position removes and re-adds the entry, and modCount updates
 * feed AbstractList's fail-fast iterators.
 */
package com.melritix.commons.collection;

import com.melritix.commons.util.OrderedPosition;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * This list implementation keeps an {@link OrderedPosition} for each element to add/remove/move elements by position.
 * Operations like {@link #contains(Object)} or {@link #indexOf(Object)}, however, still rely on the {@link Object#equals(Object)}
 * implementation, which can be costly since it's unordered.
 */
@NotThreadSafe
public class OrderedArrayList<E> extends AbstractList<E> implements OrderedList<E> {
	
	private final List<E> elements = new ArrayList<>();
	/**
	 * Parallel to elements: same size, and each index pairs an element with its position.
	 */
	private final List<OrderedPosition> positions = new ArrayList<>();
	
	public OrderedArrayList() {
	}
	
	public OrderedArrayList(Collection<? extends E> collection) {
		// addAll goes through add(int, E), so each copied element gets a derived position.
		this.addAll(collection);
	}
	
	@Override
	public int size() {
		return elements.size();
	}
	
	@Override
	public void add(int index, E element) {
		add(element, index);
	}
	
	@Override
	public boolean add(E element, int index) {
		// Deriving the position first means an out-of-range index throws before either list
		// changes.
		OrderedPosition position = getInsertionPosition(index);
		elements.add(index, element);
		positions.add(index, position);
		modCount++;
		return true;
	}
	
	@Override
	public boolean add(E element, OrderedPosition position) {
		if (position == null) throw new IllegalArgumentException("position is null");
		// A duplicate position throws here, before either list changes.
		int index = getInsertionIndex(position);
		elements.add(index, element);
		positions.add(index, position);
		modCount++;
		return true;
	}
	
	@Override
	public E get(int index) {
		return elements.get(index);
	}
	
	@Override
	public E remove(int index) {
		positions.remove(index);
		E element = elements.remove(index);
		modCount++;
		return element;
	}
	
	@Override
	public void move(int fromIndex, int toIndex) {
		if (fromIndex < 0 || fromIndex >= size())
			throw new IndexOutOfBoundsException(String.format("%s not in range [0, %s]", fromIndex, positions.size()));
		if (toIndex < 0 || toIndex >= size())
			throw new IndexOutOfBoundsException(String.format("%s not in range [0, %s]", toIndex, positions.size()));
		if (fromIndex != toIndex) {
			E element = remove(fromIndex);
			add(element, toIndex);
		}
	}
	
	@Override
	public boolean move(OrderedPosition fromPosition, OrderedPosition toPosition) {
		if (fromPosition == null) throw new IllegalArgumentException("fromPosition is null");
		if (toPosition == null) throw new IllegalArgumentException("toPosition is null");
		int fromIndex = indexOf(fromPosition);
		if (fromIndex == -1)
			return false;
		E element = remove(fromIndex);
		try {
			add(element, toPosition);
		} catch (IllegalArgumentException e) {
			// fromPosition was just removed, so the element goes back where it was before the
			// exception is rethrown.
			add(element, fromPosition);
			throw e;
		}
		return true;
	}
	
	@Override
	public void clear() {
		elements.clear();
		positions.clear();
		modCount++;
	}
	
	@Override
	protected void removeRange(int fromIndex, int toIndex) {
		// Walking from the high index down keeps lower indices valid; for the range [1, 3) it
		// removes index 2, then index 1.
		for (int i = toIndex - 1; i >= fromIndex; i--) {
			elements.remove(i);
			positions.remove(i);
		}
	}
	
	@Override
	public OrderedPosition positionAt(int index) {
		return positions.get(index);
	}
	
	@Override
	public OrderedPosition positionOf(E element) {
		int index = indexOf(element);
		return (index != -1) ? positions.get(index) : null;
	}
	
	@Override
	public E set(int index, E element) {
		// Only the element is replaced; the entry keeps its existing position.
		E oldValue = elements.set(index, element);
		modCount++;
		return oldValue;
	}
	
	@Override
	public int indexOf(OrderedPosition position) {
		return positions.indexOf(position);
	}
	
	@Override
	public Object[] toArray() {
		return elements.toArray();
	}
	
	@Override
	public <T> T[] toArray(T[] a) {
		return elements.toArray(a);
	}
	
	private OrderedPosition getInsertionPosition(int index) {
		if (index < 0 || index > positions.size())
			throw new IndexOutOfBoundsException(String.format("%s not in range [0, %s]", index, positions.size()));
		// An empty list starts from a new position; otherwise index 0 takes a position before the
		// current first one.
		if (index == 0)
			return positions.isEmpty() ? new OrderedPosition() : positions.get(0).positionBefore();
		if (index == positions.size())
			return positions.get(positions.size() - 1).positionAfter();
		// For index 2 in a three-entry list, positions[1] yields a position between itself and
		// positions[2].
		return positions.get(index - 1).positionBetween(positions.get(index));
	}
	
	private int getInsertionIndex(OrderedPosition position) {
		int index = Collections.binarySearch(positions, position);
		if (index >= 0) { // this position already exists
			OrderedPosition p2 = positions.get(index);
			throw new IllegalArgumentException(String.format("duplicate position %s at index %s (in %s)", position, index, positions));
		}
		// binarySearch returns -(insertion point) - 1 when absent, so -3 gives index 2.
		return -index - 1; // compute index of new position
	}
	
}
