package com.melritix.commons.collection;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.comparator.ComparableComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Contains utility methods for creating typical extensions to the standard
 * class.
 */
public final class IteratorUtils {
	
	private static final Logger LOGGER = LogManager.getLogger();
	
	// selects binary search to reinsert an advanced iterator while merging
	private static final boolean USE_BINARY_SEARCH_FOR_MERGE = true;
	
	private IteratorUtils() { // do not instantiate
	}
	
	/**
	 * Wraps <code>iterator</code> in an iterator that logs message when out-of-order elements are encountered
	 * 
	 * @return a new iterator equivalent to <code>iterator</code>
	 * 
	 * @throws IllegalArgumentException if <code>iterator</code> is null
	 */
	public static <T extends Comparable<T>> Iterator<T> debugOrdered(Iterator<T> iterator) {
		return debugOrdered(iterator, new ComparableComparator<T>(), null);
	}
	
	/**
	 * Wraps <code>iterator</code> in an iterator that logs message when out-of-order elements are encountered
	 * 
	 * @return a new iterator equivalent to <code>iterator</code>
	 * 
	 * @throws IllegalArgumentException if <code>iterator</code> is null
	 */
	public static <T> Iterator<T> debugOrdered(Iterator<T> iterator, Comparator<T> comparator) {
		return debugOrdered(iterator, comparator, null);
	}
	
	/**
	 * Wraps <code>iterator</code> in an iterator that logs message when out-of-order elements are encountered
	 * 
	 * @return a new iterator equivalent to <code>iterator</code>
	 * 
	 * @throws IllegalArgumentException if <code>iterator</code> is null
	 */
	public static <T> Iterator<T> debugOrdered(final Iterator<T> iterator, final Comparator<T> comparator, final String tag) {
		// Both checks run when the wrapper is created, not on the first iteration.
		if (iterator == null) throw new IllegalArgumentException("iterator is null");
		if (comparator == null) throw new IllegalArgumentException("comparator is null");
		
		return new AbstractIterator<T>() {
			// Holds the previous element. A null value means nothing has been read yet.
			private ImmutableSingleton<T> last;
			
			@Override
			protected ImmutableSingleton<T> fetchNext() {
				// A null return ends the iteration.
				if (!iterator.hasNext())
					return null;
				ImmutableSingleton<T> next = new ImmutableSingleton<>(iterator.next());
				// Only a strict descent is logged, and equal neighbours pass silently. last is
				// updated even after a descent, so 1, 5, 3, 4 logs only '5 > 3'.
				if ((last != null) && (comparator.compare(last.get(), next.get()) > 0)) {
					// The message is built only once a descent is found, so an in-order stream
					// costs no formatting.
					String name = (tag != null) ? String.format("iterator '%s'", tag) : "iterator";
					LOGGER.info(String.format("out-of-order elements for %s: %s > %s", name, last.get(), next.get()));
				}
				last = next;
				return next;
			}
		};
	}
	
	/**
	 * Wraps <code>iterator</code> in an iterator that logs message when out-of-order elements are encountered
	 * 
	 * @return a new iterator equivalent to <code>iterator</code>
	 * 
	 * @throws IllegalArgumentException if <code>iterator</code> is null
	 */
	public static <T extends Comparable<T>> ResourceIterator<T> debugOrdered(ResourceIterator<T> iterator) {
		return debugOrdered(iterator, new ComparableComparator<T>(), null);
	}
	
	/**
	 * Wraps <code>iterator</code> in an iterator that logs message when out-of-order elements are encountered
	 * 
	 * @return a new iterator equivalent to <code>iterator</code>
	 * 
	 * @throws IllegalArgumentException if <code>iterator</code> is null
	 */
	public static <T> ResourceIterator<T> debugOrdered(ResourceIterator<T> iterator, Comparator<T> comparator) {
		return debugOrdered(iterator, comparator, null);
	}
	
	/**
	 * Wraps <code>iterator</code> in an iterator that logs message when out-of-order elements are encountered
	 * 
	 * @return a new iterator equivalent to <code>iterator</code>
	 * 
	 * @throws IllegalArgumentException if <code>iterator</code> is null
	 */
	public static <T> ResourceIterator<T> debugOrdered(final ResourceIterator<T> iterator, final Comparator<T> comparator, final String tag) {
		if (iterator == null) throw new IllegalArgumentException("iterator is null");
		if (comparator == null) throw new IllegalArgumentException("comparator is null");
		
		return new AbstractResourceIterator<T>() {
			private ImmutableSingleton<T> last;
			
			@Override
			protected ImmutableSingleton<T> fetchNext() {
				if (!iterator.hasNext())
					return null;
				ImmutableSingleton<T> next = new ImmutableSingleton<>(iterator.next());
				// Same rule as the plain iterator: only a strict descent is logged, and last
				// always moves on to the newest element.
				if ((last != null) && (comparator.compare(last.get(), next.get()) > 0)) {
					String name = (tag != null) ? String.format("iterator '%s'", tag) : "iterator";
					LOGGER.info(String.format("out-of-order elements for %s: %s > %s", name, last.get(), next.get()));
				}
				last = next;
				return next;
			}
			
			@Override
			public void dispose() {
				// The wrapped iterator is released before this wrapper's own state.
				try {
					iterator.dispose();
				} finally { // ...even if iterator.dispose() threw an exception
					super.dispose();
				}
			}
		};
	}
	
	/**
	 * Wraps <code>iterator</code> in an iterator that only iterates over non-decreasing <code>T</code> elements
	 * 
	 * @return a new iterator equivalent to <code>iterator</code>
	 * 
	 * @throws IllegalArgumentException if <code>iterator</code> is null
	 */
	public static <T extends Comparable<T>> Iterator<T> filterOrdered(Iterator<T> iterator) {
		return filterOrdered(iterator, new ComparableComparator<T>());
	}
	
	/**
	 * Wraps <code>iterator</code> in an iterator that only iterates over non-decreasing <code>T</code> elements
	 * 
	 * @return a new iterator equivalent to <code>iterator</code>
	 * 
	 * @throws IllegalArgumentException if <code>iterator</code> is null
	 */
	public static <T> Iterator<T> filterOrdered(final Iterator<T> iterator, final Comparator<T> comparator) {
		if (iterator == null) throw new IllegalArgumentException("iterator is null");
		if (comparator == null) throw new IllegalArgumentException("comparator is null");
		
		return new AbstractIterator<T>() {
			// Holds the last element returned, not the last one read, so skipped elements never
			// raise the bar.
			private ImmutableSingleton<T> last;
			
			@Override
			protected ImmutableSingleton<T> fetchNext() {
				if (!iterator.hasNext())
					return null;
				ImmutableSingleton<T> next = new ImmutableSingleton<>(iterator.next());
				// Skips every element smaller than the last returned one and keeps equal ones. The
				// sequence 1, 5, 3, 4, 6 yields 1, 5, 6.
				while ((last != null) && (comparator.compare(last.get(), next.get()) > 0)) {
					// If the source runs out while skipping, the iteration ends here.
					if (!iterator.hasNext())
						return null;
					next = new ImmutableSingleton<>(iterator.next());
				}
				last = next;
				return next;
			}
		};
	}
	
	/**
	 * Wraps <code>iterator</code> in an iterator that only iterates over non-decreasing <code>T</code> elements
	 * 
	 * @return a new iterator equivalent to <code>iterator</code>
	 * 
	 * @throws IllegalArgumentException if <code>iterator</code> is null
	 */
	public static <T extends Comparable<T>> ResourceIterator<T> filterOrdered(ResourceIterator<T> iterator) {
		return filterOrdered(iterator, new ComparableComparator<T>());
	}
	
	/**
	 * Wraps <code>iterator</code> in an iterator that only iterates over non-decreasing <code>T</code> elements
	 * 
	 * @return a new iterator equivalent to <code>iterator</code>
	 * 
	 * @throws IllegalArgumentException if <code>iterator</code> is null
	 */
	public static <T> ResourceIterator<T> filterOrdered(final ResourceIterator<T> iterator, final Comparator<T> comparator) {
		if (iterator == null) throw new IllegalArgumentException("iterator is null");
		if (comparator == null) throw new IllegalArgumentException("comparator is null");
		
		return new AbstractResourceIterator<T>() {
			private ImmutableSingleton<T> last;
			
			@Override
			protected ImmutableSingleton<T> fetchNext() {
				if (!iterator.hasNext())
					return null;
				ImmutableSingleton<T> next = new ImmutableSingleton<>(iterator.next());
				// Same skipping rule as the plain iterator: 1, 5, 3, 4, 6 yields 1, 5, 6.
				while ((last != null) && (comparator.compare(last.get(), next.get()) > 0)) {
					if (!iterator.hasNext())
						return null;
					next = new ImmutableSingleton<>(iterator.next());
				}
				last = next;
				return next;
			}
			
			@Override
			public void dispose() {
				// The wrapped iterator is released before this wrapper's own state.
				try {
					iterator.dispose();
				} finally { // ...even if iterator.dispose() threw an exception
					super.dispose();
				}
			}
		};
	}
	
	/**
	 * Given {@link List} of {@link Iterator iterators} each yielding over increasing {@link T}s, returns
	 * an {@link Iterator} yielding over all the {@link T}s in <code>iterators</code> in increasing order.
	 * 
	 * @param iterators an ordered {@link List} of {@link T}s (or {@link Comparable}s)
	 * @return an {@link Iterator} yielding over the elements of <code>iterators</code> in order
	 * 
	 * @throws IllegalArgumentException if <code>iterators</code> is null
	 */
	public static <T extends Comparable<T>> Iterator<T> mergeOrdered(List<Iterator<T>> iterators) {
		return mergeOrdered(iterators, new ComparableComparator<T>(), false, false);
	}
	
	/**
	 * Given {@link List} of {@link Iterator iterators} each yielding over increasing {@link T}s, returns
	 * an {@link Iterator} yielding over all the {@link T}s in <code>iterators</code> in increasing order.
	 * 
	 * @param iterators an ordered {@link List} of {@link T}s (or {@link Comparable}s)
	 * @param filterIterators if true, only the increasing elements of sub iterators are kept (see {@link #filterOrdered(Iterator, Comparator)})
	 * @param debugIterators if true, out-of-order elements in sub iterators are logged (see {@link #debugOrdered(Iterator, Comparator, String)})
	 * @return an {@link Iterator} yielding over the elements of <code>iterators</code> in order
	 * 
	 * @throws IllegalArgumentException if <code>iterators</code> is null
	 */
	public static <T extends Comparable<T>> Iterator<T> mergeOrdered(List<Iterator<T>> iterators, boolean filterIterators, boolean debugIterators) {
		return mergeOrdered(iterators, new ComparableComparator<T>(), filterIterators, debugIterators);
	}
	
	/**
	 * Given {@link List} of {@link Iterator iterators} each yielding over increasing {@link T}s, returns
	 * an {@link Iterator} yielding over all the {@link T}s in <code>iterators</code> in increasing order.
	 * 
	 * @param iterators an ordered {@link List} of {@link T}s
	 * @param comparator an {@link Comparator} for {@link T}s
	 * @return an {@link Iterator} yielding over the elements of <code>iterators</code> in order
	 * 
	 * @throws IllegalArgumentException if <code>iterators</code> or <code>comparator</code> is null
	 */
	public static <T> Iterator<T> mergeOrdered(List<Iterator<T>> iterators, Comparator<T> comparator) {
		return mergeOrdered(iterators, comparator, false, false);
	}
	
	/**
	 * Given {@link List} of {@link Iterator iterators} each yielding over increasing {@link T}s, returns
	 * an {@link Iterator} yielding over all the {@link T}s in <code>iterators</code> in increasing order.
	 * 
	 * @param iterators an ordered {@link List} of {@link T}s
	 * @param comparator an {@link Comparator} for {@link T}s
	 * @param filterIterators if true, only the increasing elements of sub iterators are kept (see {@link #filterOrdered(Iterator, Comparator)})
	 * @param debugIterators if true, out-of-order elements in sub iterators are logged (see {@link #debugOrdered(Iterator, Comparator, String)})
	 * @return an {@link Iterator} yielding over the elements of <code>iterators</code> in order
	 * 
	 * @throws IllegalArgumentException if <code>iterators</code> or <code>comparator</code> is null
	 */
	public static <T> Iterator<T> mergeOrdered(final List<Iterator<T>> iterators, final Comparator<T> comparator, final boolean filterIterators, final boolean debugIterators) {
		if (iterators == null) throw new IllegalArgumentException("iterators is null");
		if (comparator == null) throw new IllegalArgumentException("comparator is null");
		
		// With no sources, an empty iterator is returned and the flags are never looked at.
		if (iterators.isEmpty())
			return CollectionUtils.emptyIterator();
		
		// One source needs no merging, so it is returned itself. It is wrapped only when a flag
		// asks for it, so otherwise its order passes through unchecked.
		if (iterators.size() == 1) {
			Iterator<T> iterator = iterators.get(0);
			// Debugging wraps first so the log reports the raw order, including elements the
			// filter is about to drop.
			if (debugIterators) iterator = debugOrdered(iterator, comparator);
			if (filterIterators) iterator = filterOrdered(iterator, comparator);
			return iterator;
		}
		
		// Sources with no elements are left out so that every peek() made by the comparator below
		// has an element to return.
		List<PeekingIterator<T>> peekingIterators = new ArrayList<>(iterators.size());
		for (Iterator<T> iterator : iterators) {
			if (debugIterators) iterator = debugOrdered(iterator, comparator);
			if (filterIterators) iterator = filterOrdered(iterator, comparator);
			if (iterator.hasNext())
				peekingIterators.add(Iterators.peekingIterator(iterator));
		}
		
		// All sources may turn out empty, possibly only after filtering.
		if (peekingIterators.isEmpty())
			return CollectionUtils.emptyIterator();
		
		// Orders sub iterators by their next element. This is valid only while each one still has
		// an element.
		final Comparator<PeekingIterator<T>> iterComparator = new Comparator<PeekingIterator<T>>() {
			@Override
			public int compare(PeekingIterator<T> o1, PeekingIterator<T> o2) {
				return comparator.compare(o1.peek(), o2.peek());
			}
		};
		// Establishes the invariant fetchNext keeps: the list is sorted by peeked element,
		// smallest first.
		Collections.sort(peekingIterators, iterComparator);
		return new AbstractIterator<T>() {
			@Override
			protected ImmutableSingleton<T> fetchNext() {
				if (peekingIterators.isEmpty())
					return null;
				// The front iterator holds the smallest pending element of all sources.
				PeekingIterator<T> iterator = peekingIterators.get(0);
				T element = iterator.next();
				// An exhausted iterator is dropped at once so the comparator never peeks into it.
				if (!iterator.hasNext()) {
					// the iterator is exhausted (no more elements to yield)
					peekingIterators.remove(0);
				} else if (peekingIterators.size() >= 2) {
					// With at least two left, the front moves only when its new element is
					// strictly greater than the second's. On a tie it stays in front and keeps
					// yielding.
					if (USE_BINARY_SEARCH_FOR_MERGE) {
						// move the advanced iterator back into sorted position
						if (iterComparator.compare(iterator, peekingIterators.get(1)) > 0) {
							peekingIterators.remove(0);
							// After removing the front, the rest is still sorted, as binarySearch
							// requires. Peeks 1, 3, 5 with the front advancing to 4: the removal
							// gives 3, 5, the search returns -2, and inserting at 1 gives 3, 4, 5.
							int insertIndex = Collections.binarySearch(peekingIterators, iterator, iterComparator);
							// A match returns its index, and the iterator goes in front of that
							// equal one. A miss returns -(insertion point) - 1.
							if (insertIndex < 0)
								insertIndex = -insertIndex - 1;
							peekingIterators.add(insertIndex, iterator);
						}
					}
				}
				return new ImmutableSingleton<T>(element);
			}
		};
	}
	
	/**
	 * Given {@link List} of {@link ResourceIterator iterators} each yielding over increasing {@link T}s,
	 * returns a {@link ResourceIterator} yielding over all the {@link T}s in <code>iterators</code> in
	 * increasing order.
	 * 
	 * @param iterators an ordered {@link List} of {@link T}s (or {@link Comparable}s)
	 * @return an {@link ResourceIterator} yielding over the elements of <code>iterators</code> in order
	 * 
	 * @throws IllegalArgumentException if <code>iterators</code> is null
	 */
	public static <T extends Comparable<T>> ResourceIterator<T> mergeOrderedResource(List<ResourceIterator<T>> iterators) {
		return mergeOrderedResource(iterators, new ComparableComparator<T>(), false, false);
	}
	
	/**
	 * Given {@link List} of {@link ResourceIterator iterators} each yielding over increasing {@link T}s,
	 * returns a {@link ResourceIterator} yielding over all the {@link T}s in <code>iterators</code> in
	 * increasing order.
	 * 
	 * @param iterators an ordered {@link List} of {@link T}s (or {@link Comparable}s)
	 * @param filterIterators if true, only the increasing elements of sub iterators are kept (see {@link #filterOrdered(ResourceIterator, Comparator)})
	 * @param debugIterators if true, out-of-order elements in sub iterators are logged (see {@link #debugOrdered(ResourceIterator, Comparator, String)})
	 * @return an {@link ResourceIterator} yielding over the elements of <code>iterators</code> in order
	 * 
	 * @throws IllegalArgumentException if <code>iterators</code> is null
	 */
	public static <T extends Comparable<T>> ResourceIterator<T> mergeOrderedResource(List<ResourceIterator<T>> iterators, boolean filterIterators, boolean debugIterators) {
		return mergeOrderedResource(iterators, new ComparableComparator<T>(), filterIterators, debugIterators);
	}
	
	/**
	 * Given {@link List} of {@link ResourceIterator iterators} each yielding over increasing {@link T}s,
	 * returns a {@link ResourceIterator} yielding over all the {@link T}s in <code>iterators</code> in
	 * increasing order.
	 * 
	 * @param iterators an ordered {@link List} of {@link T}s
	 * @param comparator an {@link Comparator} for {@link T}s
	 * @return an {@link ResourceIterator} yielding over the elements of <code>iterators</code> in order
	 * 
	 * @throws IllegalArgumentException if <code>iterators</code> or <code>comparator</code> is null
	 */
	public static <T> ResourceIterator<T> mergeOrderedResource(List<ResourceIterator<T>> iterators, Comparator<T> comparator) {
		return mergeOrderedResource(iterators, comparator, false, false);
	}
	
	/**
	 * Given {@link List} of {@link ResourceIterator iterators} each yielding over increasing {@link T}s,
	 * returns a {@link ResourceIterator} yielding over all the {@link T}s in <code>iterators</code> in
	 * increasing order.
	 * 
	 * @param iterators an ordered {@link List} of {@link T}s
	 * @param comparator an {@link Comparator} for {@link T}s
	 * @param filterIterators if true, only the increasing elements of sub iterators are kept (see {@link #filterOrdered(ResourceIterator, Comparator)})
	 * @param debugIterators if true, out-of-order elements in sub iterators are logged (see {@link #debugOrdered(ResourceIterator, Comparator, String)})
	 * @return an {@link ResourceIterator} yielding over the elements of <code>iterators</code> in order
	 * 
	 * @throws IllegalArgumentException if <code>iterators</code> or <code>comparator</code> is null
	 */
	public static <T> ResourceIterator<T> mergeOrderedResource(final List<ResourceIterator<T>> iterators, final Comparator<T> comparator, final boolean filterIterators, final boolean debugIterators) {
		if (iterators == null) throw new IllegalArgumentException("iterators is null");
		if (comparator == null) throw new IllegalArgumentException("comparator is null");
		
		if (iterators.isEmpty())
			return CollectionUtils.emptyResourceIterator();
		
		if (iterators.size() == 1) {
			ResourceIterator<T> iterator = iterators.get(0);
			if (debugIterators) iterator = debugOrdered(iterator, comparator);
			if (filterIterators) iterator = filterOrdered(iterator, comparator);
			return iterator;
		}
		
		List<PeekingIterator<T>> peekingIterators = new ArrayList<>(iterators.size());
		for (ResourceIterator<T> iterator : iterators) {
			// Same wrapping order as mergeOrdered. The list below holds the wrappers, while
			// dispose works on the list passed in.
			if (debugIterators) iterator = debugOrdered(iterator, comparator);
			if (filterIterators) iterator = filterOrdered(iterator, comparator);
			if (iterator.hasNext())
				peekingIterators.add(Iterators.peekingIterator(iterator));
		}
		
		final Comparator<PeekingIterator<T>> iterComparator = new Comparator<PeekingIterator<T>>() {
			@Override
			public int compare(PeekingIterator<T> o1, PeekingIterator<T> o2) {
				return comparator.compare(o1.peek(), o2.peek());
			}
		};
		Collections.sort(peekingIterators, iterComparator);
		return new AbstractResourceIterator<T>() {
			@Override
			protected ImmutableSingleton<T> fetchNext() {
				if (peekingIterators.isEmpty())
					return null;
				PeekingIterator<T> iterator = peekingIterators.get(0);
				T element = iterator.next();
				if (!iterator.hasNext()) {
					// the iterator is exhausted (no more elements to yield)
					peekingIterators.remove(0);
				} else if (peekingIterators.size() >= 2) {
					if (USE_BINARY_SEARCH_FOR_MERGE) {
						// move the advanced iterator back into sorted position
						if (iterComparator.compare(iterator, peekingIterators.get(1)) > 0) {
							peekingIterators.remove(0);
							int insertIndex = Collections.binarySearch(peekingIterators, iterator, iterComparator);
							if (insertIndex < 0)
								insertIndex = -insertIndex - 1;
							peekingIterators.add(insertIndex, iterator);
						}
					}
				}
				return new ImmutableSingleton<T>(element);
			}
			
			@Override
			public void dispose() {
				try {
					// The guard keeps a second dispose from disposing the sub iterators again.
					if (!isDisposed()) { // dispose not yet called
						// Iterates the list passed in, so empty sources left out of the merge are
						// disposed too.
						for (ResourceIterator<T> iterator : iterators) {
							try {
								// Each failure is logged and swallowed so the remaining sub
								// iterators are still disposed.
								iterator.dispose();
							} catch (Exception e) {
								LOGGER.error("Problem encountered while trying to dispose iterator.", e);
							}
						}
					}
				} finally { // ...even if disposing the sub iterators failed
					super.dispose();
				}
			}
		};
	}
	
}
