package com.melritix.lanet.common.core.netflow.report.field.dep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A dependency fulfilled when any one of its sub-dependencies is.
 */
@Immutable
public final class OrDep<E> extends CompoundDep<E> {

	OrDep(Collection<? extends Dep<E>> deps) {
		super(deps);
	}

	@Override
	public Dep<E> simplify() {
		// Sub-trees are simplified first. A fulfilled sub-tree fulfils the whole OR, unsatisfiable
		// ones are dropped, nested ORs are flattened and repeats removed.
		Set<Dep<E>> simplified = new LinkedHashSet<>();
		for (Dep<E> dep : deps) {
			dep = dep.simplify();
			if (dep.isNone()) {
				return dep;
			} else if (dep.isUnsatisfiable()) {
				continue;
			} else if (dep.isOr()) {
				simplified.addAll(dep.getDeps());
			} else {
				simplified.add(dep);
			}
		}
		if (simplified.isEmpty()) {
			return Dep.unsatisfiable();
		} else if (simplified.size() == 1) {
			return simplified.iterator().next();
		}
		List<Dep<E>> list = new ArrayList<>(simplified);
		return list.equals(deps) ? this : new OrDep<>(list);
	}

	@Override
	public String toString() {
		return toString("OR");
	}
}
