/*
 * Leaf of a dependency tree: holds one non-null element and is already in its simplest form.
 */
package com.melritix.lanet.common.core.netflow.report.field.dep;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

/**
 * A dependency on a single element.
 */
@Immutable
public final class SimpleDep<E> extends Dep<E> {

	private final E element;

	SimpleDep(E element) {
		ValidationUtils.checkNull(element);
		this.element = element;
	}

	@Override
	public E getElement() {
		return element;
	}

	@Override
	public Dep<E> simplify() {
		return this;
	}

	@Override
	public boolean equals(Object o) {
		// Compares only the elements, and the hash code is the element's own, so the two agree.
		return this == o || (o instanceof SimpleDep && element.equals(((SimpleDep<?>) o).element));
	}

	@Override
	public int hashCode() {
		return element.hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(element);
	}
}
