/*
 * Matches a service reference when each stored property name maps to an equal value on the
 * reference, compared with Objects.equals, so a stored null value matches where getProperty
 * returns null. Filters built from the same name-value pairs are equal and hash alike, which lets
 * them serve as map keys.
 */
package com.melritix.commons.service.registry.util;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.service.registry.ServiceFilter;
import com.melritix.commons.service.registry.ServiceReference;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

public class ServicePropertyFilter implements ServiceFilter {
	private final ImmutableMap<String, Object> propertyMap;

	public ServicePropertyFilter(String propertyName, Object propertyValue) {
		propertyMap = CollectionUtils.toImmutableMap(new ImmutablePair[] { ImmutablePair.makePair(propertyName,
				propertyValue) });
	}

	@SuppressWarnings("unchecked")
	public ServicePropertyFilter(ImmutablePair<String, Object>... properties) {
		propertyMap = CollectionUtils.toImmutableMap(Arrays.asList(properties));
	}

	public ServicePropertyFilter(Map<String, Object> propertyMap) {
		if (propertyMap == null)
			throw new IllegalArgumentException("propertyMap is null");

		this.propertyMap = CollectionUtils.toImmutableMap(propertyMap);
	}

	@Override
	public boolean match(ServiceReference reference) {
		// The order of entries does not change the result; the loop stops at the first property
		// whose value differs.
		for (Map.Entry<String, Object> entry : propertyMap.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();

			if (!Objects.equals(reference.getProperty(key), value))
				return false;
		}

		return true;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ServicePropertyFilter))
			return false;

		ServicePropertyFilter spf = (ServicePropertyFilter) o;

		return propertyMap.equals(spf.propertyMap);
	}

	@Override
	public int hashCode() {
		return propertyMap.hashCode();
	}

	@Override
	public String toString() {
		return "ServicePropertyFilter[propertyMap=" + propertyMap + "]";
	}
}
