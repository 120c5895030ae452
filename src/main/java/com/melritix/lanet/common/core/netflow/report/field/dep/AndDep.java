package com.melritix.lanet.common.core.netflow.report.field.dep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A dependency fulfilled only when all of its sub-dependencies are.
 */
@Immutable
public final class AndDep<E> extends CompoundDep<E> {

	AndDep(Collection<? extends Dep<E>> deps) {
		super(deps);
	}

	@Override
	public Dep<E> simplify() {
		// Sub-trees are simplified first. An unsatisfiable sub-tree makes the whole AND
		// unsatisfiable, fulfilled ones are dropped, nested ANDs are flattened and repeats removed.
		Set<Dep<E>> simplified = new LinkedHashSet<>();
		for (Dep<E> dep : deps) {
			dep = dep.simplify();
			if (dep.isUnsatisfiable()) {
				return dep;
			} else if (dep.isNone()) {
				continue;
			} else if (dep.isAnd()) {
				simplified.addAll(dep.getDeps());
			} else {
				simplified.add(dep);
			}
		}
		if (simplified.isEmpty()) {
			return Dep.none();
		} else if (simplified.size() == 1) {
			return simplified.iterator().next();
		}
		List<Dep<E>> list = new ArrayList<>(simplified);
		return list.equals(deps) ? this : new AndDep<>(list);
	}

	@Override
	public String toString() {
		return toString("AND");
	}
}
