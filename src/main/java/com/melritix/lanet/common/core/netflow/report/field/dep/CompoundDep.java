/*
 * Holds the ordered, non-null sub-dependencies of the AND and OR dependency kinds, and gives both
 * kinds list-based equality, hashing and a parenthesised text form that each subclass labels with
 * its operator.
 */
package com.melritix.lanet.common.core.netflow.report.field.dep;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Common part of the AND and OR dependencies: an ordered list of sub-dependencies.
 */
@Immutable
abstract class CompoundDep<E> extends Dep<E> {

	protected final List<Dep<E>> deps;

	/**
	 * Rejects a null collection and any null member, so the operator subclasses can simplify
	 * without null checks.
	 */
	CompoundDep(Collection<? extends Dep<E>> deps) {
		ValidationUtils.checkNull(deps);
		for (Dep<E> dep : deps) {
			ValidationUtils.checkNull(dep);
		}
		this.deps = CollectionUtils.toImmutableList(deps);
	}

	@Override
	public List<Dep<E>> getDeps() {
		return deps;
	}

	@Override
	public boolean equals(Object o) {
		// The exact class must match, so an AND and an OR over the same list differ; list equality
		// makes order count.
		return this == o || (o != null && o.getClass() == getClass() && deps.equals(((CompoundDep<?>) o).deps));
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() * 31 + deps.hashCode();
	}

	protected String toString(String operator) {
		// Sub-trees a and b with operator AND give "(a AND b)".
		return deps.stream().map(Object::toString).collect(Collectors.joining(" " + operator + " ", "(", ")"));
	}
}
