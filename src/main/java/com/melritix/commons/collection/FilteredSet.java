package com.melritix.commons.collection;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A {@link Set Set} that differ from the underlying set by filtering some of its elements.
 * It updates in real time as its underlying set is changed.
 */
public final class FilteredSet<E> extends AbstractSet<E> implements Set<E> {

	private final Set<E> set;
	private final Predicate<E> test;

	/**
	 * Constructs a new filtered set the given set, for the given predicate.
	 *
	 * @param set the set to filter.
	 * @param test the predicate used to filter this set.
	 * @throws IllegalArgumentException if the set is null.
	 * @throws IllegalArgumentException if the test is null.
	 */
	public FilteredSet(Set<E> set, Predicate<E> test) {
		if (set == null) {
			throw new IllegalArgumentException("set is null");
		}
		if (test == null) {
			throw new IllegalArgumentException("test is null");
		}

		this.set = set;
		this.test = test;
	}

	/**
	 * Walks the whole underlying set on every call, so the count always reflects its current
	 * contents and costs time proportional to its size.
	 */
	@Override
	public int size() {
		int size = 0;
		for (E e : set) {
			if (test.test(e)) size++;
		}
		return size;
	}

	/**
	 * The cast is unchecked, so a wrong type only fails inside the set or the predicate; that
	 * ClassCastException is reported as not contained. The predicate only runs on members.
	 */
	@Override
	public boolean contains(final Object o) {
		try {
			@SuppressWarnings("unchecked") final E e = (E) o;
			return set.contains(o) && test.test(e);
		} catch (final ClassCastException cce) {
			return false;
		}
	}

	@Override
	public Iterator<E> iterator() {
		return new FilteredIterator<E>(set.iterator(), test);
	}

	/**
	 * The predicate is tested first, so an element hidden by the filter is never removed from the
	 * underlying set.
	 */
	@Override
	public boolean remove(final Object o) {
		try {
			@SuppressWarnings("unchecked") final E e = (E) o;
			return test.test(e) && set.remove(o);
		} catch (final ClassCastException cce) {
			return false;
		}
	}

	@Override
	public boolean isEmpty() {
		for (E e : set) {
			if (test.test(e)) return false;
		}
		return true;
	}

	/**
	 * An element rejected by the predicate is not added, and false is returned.
	 */
	@Override
	public boolean add(final E object) {
		return test.test(object) && set.add(object);
	}

	@Override
	public boolean equals(final Object o) {
		return super.equals(o);

	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
