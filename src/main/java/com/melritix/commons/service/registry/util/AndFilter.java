/*
 * Combines filters with logical AND: match walks the list in order and stops at the first filter
 * that rejects the reference, so an empty list matches every reference. Equality and hash code
 * follow the list's, so two instances are equal only with the same filters in the same order.
 */
package com.melritix.commons.service.registry.util;

import com.melritix.commons.service.registry.ServiceFilter;
import com.melritix.commons.service.registry.ServiceReference;

import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class AndFilter implements ServiceFilter {
	private final List<ServiceFilter> filters;

	public AndFilter(ServiceFilter... filters) {
		this(Arrays.asList(filters));
	}

	public AndFilter(List<ServiceFilter> filters) {
		if (filters == null)
			throw new IllegalArgumentException("filters is null");

		this.filters = filters;
	}

	@Override
	public boolean match(ServiceReference reference) {
		for (ServiceFilter filter : filters) {
			if (!filter.match(reference))
				return false;
		}

		return true;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AndFilter))
			return false;

		AndFilter af = (AndFilter) o;

		return filters.equals(af.filters);
	}

	@Override
	public int hashCode() {
		return filters.hashCode();
	}
}
