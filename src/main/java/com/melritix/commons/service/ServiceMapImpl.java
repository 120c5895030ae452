/*
 * Stores services in a plain HashMap keyed by Sid. The Sid<T> taken by register ties each value's
 * type to its key, which is what the unchecked casts on lookup rely on.
 */
package com.melritix.commons.service;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.util.ValidationUtils;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public final class ServiceMapImpl implements ServiceMap {
	private final Map<Sid<?>, Object> serviceMap = new HashMap<Sid<?>, Object>();

	@Override
	public <T> void register(Sid<T> sid, T service) {
		ValidationUtils.checkNull(sid);
		ValidationUtils.checkNull(service);

		// Registering a sid again replaces the earlier service.
		this.serviceMap.put(sid, service);
	}

	@Override
	public void remove(Sid<?> sid) {
		ValidationUtils.checkNull(sid);

		this.serviceMap.remove(sid);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(Sid<T> sid) throws NoSuchObjectException {
		ValidationUtils.checkNull(sid);

		T service = (T) this.serviceMap.get(sid);
		// A null result can only mean absence, since register rejects null services.
		if (service == null) {
			throw new NoSuchObjectException("no such service: " + sid);
		}
		return service;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getOrNull(Sid<T> sid) {
		ValidationUtils.checkNull(sid);
		return (T) this.serviceMap.get(sid);
	}
}
