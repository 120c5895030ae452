package com.melritix.lanet.common.core.netflow.report.field.dep;

import net.jcip.annotations.Immutable;

/**
 * A dependency that cannot be fulfilled.
 */

@Immutable
public final class UnsatisfiableDep<E> extends Dep<E> {

	/**
	 * One shared instance serves every E, since the class holds no state that depends on E.
	 */
	private static final UnsatisfiableDep<?> INSTANCE = new UnsatisfiableDep<>();

	private UnsatisfiableDep() {
	}

	/**
	 * @return Returns an instance of this class which will automatically cast
	 *         to the desired type
	 */
	@SuppressWarnings("unchecked")
	public static <E> UnsatisfiableDep<E> getInstance() {
		return (UnsatisfiableDep<E>) INSTANCE;
	}

	@Override
	public boolean equals(Object o) {
		// Any UnsatisfiableDep equals any other, so equality does not rest on there being one
		// instance.
		return this == o || (o instanceof UnsatisfiableDep);
	}

	@Override
	public int hashCode() {
		// A fixed value, which keeps the hash consistent with equals treating all instances alike.
		return 743343;
	}

	@Override
	public String toString() {
		return "UnsatisfiableDep";
	}

	@Override
	public Dep<E> simplify() {
		// Nothing here can be reduced, so it returns itself.
		return this;
	}
}
