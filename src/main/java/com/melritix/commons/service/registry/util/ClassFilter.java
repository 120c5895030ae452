/*
 * Matches service references by exact class equality within the set of classes each reference
 * lists, not by assignability. Two filters on the same class are equal and hash alike, so they can
 * serve as map keys.
 */
package com.melritix.commons.service.registry.util;

import com.melritix.commons.service.registry.ServiceFilter;
import com.melritix.commons.service.registry.ServiceReference;

import net.jcip.annotations.Immutable;

/**
 * Matches references to services registered under the given class. As with
 * BundleContext.getServiceReference(Class), only an exact registered class counts.
 */
@Immutable
public final class ClassFilter implements ServiceFilter {
	private final Class<?> clazz;

	public ClassFilter(Class<?> clazz) {
		if (clazz == null)
			throw new IllegalArgumentException("clazz is null");

		this.clazz = clazz;
	}

	@Override
	public boolean match(ServiceReference reference) {
		// Class.equals is identity, so a filter on an interface matches only when that interface
		// itself is among the reference's classes.
		return reference.getClasses().contains(clazz);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ClassFilter))
			return false;

		ClassFilter cf = (ClassFilter) o;

		return clazz.equals(cf.clazz);
	}

	@Override
	public int hashCode() {
		return clazz.hashCode();
	}

	@Override
	public String toString() {
		return "ClassFilter[clazz=" + clazz.getName() + "]";
	}
}
