package com.melritix.lanet.common.core.netflow.report.field.dep;

import net.jcip.annotations.Immutable;

/**
 * A dep which is already complied.
 */

@Immutable
public final class NoneDep<E> extends Dep<E> {

	/**
	 * One shared instance serves every E, since the class holds no state that depends on E.
	 */
	private static final NoneDep<?> INSTANCE = new NoneDep<>();

	private NoneDep() {
	}

	/**
	 * @return Returns an instance of this class which will automatically cast
	 *         to the desired type
	 */
	@SuppressWarnings("unchecked")
	public static <E> NoneDep<E> getInstance() {
		return (NoneDep<E>) INSTANCE;
	}

	@Override
	public boolean equals(Object o) {
		// Any NoneDep equals any other, so equality does not rest on there being one instance.
		return this == o || (o instanceof NoneDep);
	}

	@Override
	public int hashCode() {
		// A fixed value, which keeps the hash consistent with equals treating all instances alike.
		return 643563456;
	}

	@Override
	public String toString() {
		return "NoneDep";
	}

	@Override
	public Dep<E> simplify() {
		// Already in its simplest form, so it returns itself.
		return this;
	}
}
