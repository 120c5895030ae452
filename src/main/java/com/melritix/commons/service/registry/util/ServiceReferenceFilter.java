/*
 * Selects a single service reference: match compares by identity, so only the same
 * ServiceReference object passes, while equals and hashCode delegate to the reference's own equals
 * and hashCode.
 */
package com.melritix.commons.service.registry.util;

import com.melritix.commons.service.registry.ServiceFilter;
import com.melritix.commons.service.registry.ServiceReference;

import net.jcip.annotations.Immutable;

@Immutable
public final class ServiceReferenceFilter implements ServiceFilter {
	private final ServiceReference reference;

	public ServiceReferenceFilter(ServiceReference reference) {
		// A null reference is rejected here, so match and equals never meet a null field.
		if (reference == null)
			throw new IllegalArgumentException("reference is null");

		this.reference = reference;
	}

	@Override
	public boolean match(ServiceReference reference) {
		return reference == this.reference;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ServiceReferenceFilter))
			return false;

		ServiceReferenceFilter srf = (ServiceReferenceFilter) o;

		return reference.equals(srf.reference);
	}

	@Override
	public int hashCode() {
		return reference.hashCode();
	}

	@Override
	public String toString() {
		return "ServiceReferenceFilter[reference=" + reference + "]";
	}
}
