/*
 * Immutable, ordered sequence of non-null elements that names a node, with the empty sequence as
 * root. Every constructor funnels into the list constructor, which checks for nulls and keeps an
 * immutable copy. Prefix and suffix tests, parent and child derivation, and subpaths all work on
 * that list, and each derivation builds a new Path. Equality and hashing use only the element
 * list.
 */
package com.melritix.epic;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.text.StringUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import net.jcip.annotations.Immutable;

@Immutable
public final class Path<E> implements Iterable<E>, Serializable {

	/**
	 * Shared empty instance; root() casts it to any element type, which is sound because it holds
	 * no elements.
	 */
	private static final Path<?> ROOT = new Path<>();

	private final ImmutableList<E> elements;

	@SafeVarargs
	private Path(final E... elements) {
		this(Arrays.asList(elements));
	}

	/**
	 * A null list or any null element is rejected here, so no Path ever holds a null element.
	 */
	private Path(final List<E> elements) {
		if (elements == null) throw new IllegalArgumentException("elements is null");
		for (final E element : elements) {
			if (element == null) throw new IllegalArgumentException("element is null");
		}
		this.elements = CollectionUtils.toImmutableList(elements);
	}

	public static <E> Path<E> root() {
		return (Path<E>) ROOT;
	}

	@SafeVarargs
	public static <E> Path<E> of(final E... elements) {
		return new Path<>(elements);
	}

	/**
	 * An empty list returns the shared root instance, while the varargs form called with no
	 * arguments builds a new empty path that equals root but is a different object.
	 */
	public static <E> Path<E> of(final List<E> elements) {
		if (elements == null) throw new IllegalArgumentException("elements is null");
		return elements.isEmpty() ? root() : new Path<>(elements);
	}

	public boolean isRoot() {
		return elements.isEmpty();
	}

	public <F extends E> boolean startsWith(Path<F> subpath) {
		if (subpath == null) throw new IllegalArgumentException("subpath is null");
		final int subpathSize = subpath.elements.size();
		// Example: /a/b/c starts with /a/b because subList(0, 2) equals [a, b]; a longer subpath
		// fails the size check before any sublist is taken.
		return elements.size() >= subpathSize && elements.subList(0, subpathSize).equals(subpath.elements);
	}

	public <F extends E> boolean endsWith(Path<F> subpath) {
		if (subpath == null) throw new IllegalArgumentException("subpath is null");
		final int thisSize = elements.size();
		final int subpathSize = subpath.elements.size();
		// Example: for /a/b/c and /b/c, thisSize 3 minus subpathSize 2 gives subList(1, 3), which
		// is [b, c].
		return thisSize >= subpathSize && elements.subList(thisSize - subpathSize, thisSize).equals(subpath.elements);
	}

	public int getElementCount() {
		return elements.size();
	}

	public List<E> getElements() {
		return elements;
	}

	public E getElement(int index) {
		return elements.get(index);
	}

	public E getLastElement() {
		if (isRoot()) throw new NoSuchElementException("root has no elements");
		return elements.get(elements.size() - 1);
	}

	@Override
	public Iterator<E> iterator() {
		return elements.iterator();
	}

	public Path<E> getParent() {
		// Root has no parent and yields null, whereas getLastElement throws on root.
		return isRoot() ? null : new Path<>(CollectionUtils.immutableRemove(elements, elements.size() - 1));
	}

	public Path<E> getChild(final E element) {
		if (element == null) throw new IllegalArgumentException("element is null");
		return new Path<>(CollectionUtils.immutableAdd(elements, element));
	}

	public Path<E> subpath(final int startIndex, final int endIndex) {
		return new Path<>(elements.subList(startIndex, endIndex));
	}

	@Override
	public int hashCode() {
		return elements.hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (!(o instanceof Path<?>)) return false;
		final Path<?> p = (Path<?>) o;
		return elements.equals(p.elements);
	}

	@Override
	public String toString() {
		// Root renders as Path[/]; the path a, b renders as Path[/a/b].
		return "Path[/" + StringUtils.join(elements, "/") + "]";
	}
}
