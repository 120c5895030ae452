package com.melritix.commons.collection;

import com.melritix.commons.collection.tuple.ImmutableSingleton;

import java.util.NoSuchElementException;

/**
 * Wraps an {@link ResourceIterator} to provide way to peek at the next element to be returned.
 */
public final class LookaheadResourceIterator<E> extends AbstractResourceIterator<E> {
	
	private final ResourceIterator<E> iterator;
	
	/**
	 * Instantiates {@link ResourceIterator} wrapper. {@link #next()} and {@link #peekNext()} will give the
	 * same values.
	 * 
	 * @param iterator iterator to wrap
	 * 
	 * @throws IllegalArgumentException if <code>iterator</code> is null
	 */
	public LookaheadResourceIterator(ResourceIterator<E> iterator) {
		if (iterator == null) throw new IllegalArgumentException("iterator is null");
		
		this.iterator = iterator;
	}
	
	/**
	 * Returns the next element. Invoked without a previous call to {@link #peekNext()} or {@link #next()}, this
	 * method is equivalent to a {@link #next()} call on the underlying {@link ResourceIterator}. Invoked after a call to
	 * {@link #peekNext()} but before {@link #next()}, it simply returns the previously peeked element.
	 * 
	 * @throws NoSuchElementException If the iteration has no next element
	 */
	public E peekNext() {
		// A peeked element is kept in the inherited next field. The following next() returns it
		// without reading the source again, so repeated peeks cost one read.
		if (next == null)
			next = fetchNext();
		if (next != null)
			return next.get();
		// Reached only when the source is exhausted.
		throw new NoSuchElementException();
	}
	
	@Override
	protected ImmutableSingleton<E> fetchNext() {
		// A null return marks the end of the source.
		return iterator.hasNext() ? ImmutableSingleton.makeSingleton(iterator.next()) : null;
	}
	
}
