/*
 * Holds at most the capacity given at construction in a binary min-heap, and it never grows. Once
 * the heap is full, a new element replaces the heap root only when it compares greater than that
 * root, so the buffer keeps the largest elements seen.
 */
package com.melritix.commons.collection;

import com.melritix.commons.util.ValidationUtils;

import org.apache.commons.collections.buffer.PriorityBuffer;

public class FixedCapacityPriorityBuffer extends PriorityBuffer {

	private static final int START_INDEX = 1;

	public FixedCapacityPriorityBuffer(int capacity) {
		super(capacity);
	}

	@Override
	public boolean add(Object element) {
		ValidationUtils.checkNull(element);
		if (!isAtCapacity()) {
			return super.add(element);
		}

		if (isQualified(element)) {
			// Slot 1 holds the heap root in this one-based array, and percolating down restores
			// heap order after the swap.
			elements[START_INDEX] = element;
			percolateDownMinHeap(START_INDEX);
			return true;
		}
		return false;
	}

	private boolean isQualified(Object element) {
		ValidationUtils.checkNull(element);
		if (elements[START_INDEX] == null) {
			return true;
		}
		return compare(elements[START_INDEX], element) < 0;
	}

	@Override
	protected void grow() {
		throw new java.lang.UnsupportedOperationException("FixedCapacityPriorityBuffer does not allow changing capacity");
	}

}
