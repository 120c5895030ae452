/*
 * Wraps another service map so that lookups see only the sids in a visible set, while register and
 * remove pass straight through unfiltered. The set is kept by reference, so later changes to it
 * change what is visible.
 */
package com.melritix.commons.service;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.util.ValidationUtils;

import java.util.Set;

public final class FilteredServiceMap implements ServiceMap {
	private static final String DEFAULT_FILTERED_ERROR_MESSAGE = "no such service: ";

	private final ServiceMap serviceMap;
	private final Set<Sid<?>> visibleServices;
	private final String filteredErrorMessage;

	public FilteredServiceMap(ServiceMap serviceMap, Set<Sid<?>> visibleServices) {
		this(serviceMap, visibleServices, null);
	}

	public FilteredServiceMap(ServiceMap serviceMap, Set<Sid<?>> visibleServices, String filteredErrorMessage) {
		ValidationUtils.checkNull(serviceMap);
		ValidationUtils.checkNull(visibleServices);

		this.serviceMap = serviceMap;
		this.visibleServices = visibleServices;
		this.filteredErrorMessage = filteredErrorMessage != null ?
				filteredErrorMessage : DEFAULT_FILTERED_ERROR_MESSAGE;
	}

	@Override
	public <T> void register(Sid<T> sid, T service) {
		ValidationUtils.checkNull(sid);
		ValidationUtils.checkNull(service);

		this.serviceMap.register(sid, service);
	}

	@Override
	public void remove(Sid<?> sid) {
		ValidationUtils.checkNull(sid);

		this.serviceMap.remove(sid);
	}

	@Override
	public <T> T get(Sid<T> sid) throws NoSuchObjectException {
		ValidationUtils.checkNull(sid);

		// The inner lookup runs first, so an absent sid fails with the inner map's exception even
		// when it is not visible. A registered but hidden sid fails with the filtered message.
		T service = this.serviceMap.get(sid);
		if (!this.visibleServices.contains(sid)) {
			throw new NoSuchObjectException(this.filteredErrorMessage + sid);
		}
		return service;
	}

	@Override
	public <T> T getOrNull(Sid<T> sid) {
		ValidationUtils.checkNull(sid);
		return this.visibleServices.contains(sid) ? this.serviceMap.getOrNull(sid) : null;
	}
}
