package com.melritix.commons.collection;

import java.util.NoSuchElementException;

/**
 * Wraps a {@link ResourceIterator} but only iterates over its first <code>count</code> elements.
 * 
 * @param <E> type of elements in source {@link ResourceIterator}
 * 
 */
public class LimitResourceIterator<E> implements ResourceIterator<E> {
	
	private final ResourceIterator<E> iterator;
	/**
	 * Number of elements still allowed. It counts down with each next().
	 */
	private int count;
	
	/**
	 * Instantiates object to wrap {@link ResourceIterator}. Calls to {@link #next()} are limited to
	 * <code>count</code> total.
	 * 
	 * @param iterator {@link ResourceIterator} to yield elements from
	 * @param count maximum number of elements to yield
	 * 
	 * @throws IllegalArgumentException if <code>iterator</code> is null or <code>count</code> is negative
	 */
	public LimitResourceIterator(ResourceIterator<E> iterator, int count) {
		if (iterator == null) throw new IllegalArgumentException("iterator is null");
		// A count of zero is allowed: the first hasNext() disposes the source and returns false.
		if (count < 0) throw new IllegalArgumentException("count is negative: " + count);
		
		this.iterator = iterator;
		this.count = count;
	}
	
	@Override
	public boolean hasNext() {
		if (count <= 0) { // limit reached: release the wrapped iterator
			// Every call at the limit disposes again, so the source's dispose must tolerate
			// repeated calls.
			iterator.dispose();
			return false;
		}
		return iterator.hasNext();
	}
	
	@Override
	public E next() {
		if (count <= 0) { // limit reached: release the wrapped iterator
			iterator.dispose();
			throw new NoSuchElementException();
		}
		// The count is spent before delegating, so a next() that throws in the source still uses
		// one up.
		--count;
		return iterator.next();
	}
	
	@Override
	public void remove() {
		iterator.remove();
	}
	
	/**
	 * Calls {@link ResourceIterator#dispose()} on wrapped iterator.
	 */
	@Override
	public void dispose() {
		iterator.dispose();
	}
	
	/**
	 * Calls {@link ResourceIterator#isDisposed()} on wrapped iterator.
	 */
	@Override
	public boolean isDisposed() {
		return iterator.isDisposed();
	}
	
	/**
	 * Calls {@link ResourceIterator#close()} on wrapped iterator.
	 */
	@Override
	public void close() {
		iterator.close();
	}
	
}
