package com.melritix.lanet.common.core.netflow.report.field.dep;

import com.melritix.commons.collection.CollectionUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A tree of dependencies on elements (for example the info elements a field extractor needs).
 * A tree is one of: none (already complied), unsatisfiable, a single element, an AND of sub-trees
 * (all are needed) or an OR of sub-trees (any one is enough). The factory methods return the
 * simplified form of the tree they build. Trees are serializable because field extractor
 * definitions holding them are sent to other nodes.
 *
 * @param <E> the element type
 */
@Immutable
public abstract class Dep<E> implements Serializable {

	private static final long serialVersionUID = 1L;

	Dep() {
	}

	/**
	 * @return a dependency which is already complied
	 */
	public static <E> Dep<E> none() {
		return NoneDep.getInstance();
	}

	/**
	 * @return a dependency which can never be fulfilled
	 */
	public static <E> Dep<E> unsatisfiable() {
		return UnsatisfiableDep.getInstance();
	}

	/**
	 * @param element must not be null
	 * @return a dependency on the single element
	 */
	public static <E> Dep<E> simple(E element) {
		return new SimpleDep<>(element);
	}

	/**
	 * @return a dependency on the element, or an unsatisfiable dependency if the element is null
	 */
	public static <E> Dep<E> of(E element) {
		return (element != null) ? simple(element) : unsatisfiable();
	}

	/**
	 * @return a dependency fulfilled when all the specified dependencies are
	 */
	@SafeVarargs
	public static <E> Dep<E> and(Dep<E>... deps) {
		return and(Arrays.asList(deps));
	}

	public static <E> Dep<E> and(List<Dep<E>> deps) {
		return new AndDep<>(deps).simplify();
	}

	/**
	 * @return a dependency fulfilled when any one of the specified dependencies is
	 */
	@SafeVarargs
	public static <E> Dep<E> or(Dep<E>... deps) {
		return or(Arrays.asList(deps));
	}

	public static <E> Dep<E> or(List<Dep<E>> deps) {
		return new OrDep<>(deps).simplify();
	}

	/**
	 * @return an equivalent dependency in its simplest form
	 */
	public abstract Dep<E> simplify();

	public boolean isNone() {
		return this instanceof NoneDep;
	}

	public boolean isUnsatisfiable() {
		return this instanceof UnsatisfiableDep;
	}

	public boolean isSimple() {
		return this instanceof SimpleDep;
	}

	public boolean isAnd() {
		return this instanceof AndDep;
	}

	public boolean isOr() {
		return this instanceof OrDep;
	}

	/**
	 * @return true if this is an AND whose sub-dependencies are all single elements
	 */
	public boolean isSimpleAnd() {
		return isAnd() && getDeps().stream().allMatch(Dep::isSimple);
	}

	/**
	 * @return the element of a simple dependency
	 * @throws UnsupportedOperationException if this is not a simple dependency
	 */
	public E getElement() {
		throw new UnsupportedOperationException(this + " has no single element");
	}

	/**
	 * @return the sub-dependencies of an AND or an OR dependency, an empty list for the others
	 */
	public List<Dep<E>> getDeps() {
		return CollectionUtils.emptyImmutableList();
	}
}
