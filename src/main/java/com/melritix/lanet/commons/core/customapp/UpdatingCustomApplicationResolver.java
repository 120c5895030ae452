/*
 * Resolves flows with a delegate that is rebuilt from the manager's full current list whenever the
 * manager reports a change, and passes every query to the latest delegate. The caller supplies the
 * factory that builds each delegate. close detaches the listener, after which the last delegate
 * stays in use.
 */
package com.melritix.lanet.commons.core.customapp;

import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.util.List;
import java.util.function.Function;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class UpdatingCustomApplicationResolver implements CustomApplicationResolver {

	private final CustomApplicationsManager manager;
	private final CustomApplicationChangeListener listener;
	/**
	 * volatile so that a delegate built on the listener's thread becomes visible to query threads
	 * without locking.
	 */
	private volatile CustomApplicationResolver resolver;


	public UpdatingCustomApplicationResolver(
			CustomApplicationsManager manager,
			Function<List<CustomApplication>, CustomApplicationResolver> createDelegate
	) {
		if (manager == null) {
			throw new IllegalArgumentException("manager is null");
		}
		if (createDelegate == null) {
			throw new IllegalArgumentException("createDelegate is null");
		}
		this.manager = manager;
		// The event's contents are ignored; each change rebuilds from the whole list.
		listener = event -> resolver = createDelegate.apply(manager.getCustomApplications());
		// Built once before registration so resolver is never null when queries begin.
		resolver = createDelegate.apply(manager.getCustomApplications());
		this.manager.addCustomApplicationChangeListener(listener);
	}


	@Override
	public List<CustomApplication> getCustomApplications() {
		return resolver.getCustomApplications();
	}

	@Override
	public boolean hasUrls() {
		return resolver.hasUrls();
	}

	@Override
	public boolean hasIpAddressRanges() {
		return resolver.hasIpAddressRanges();
	}

	@Override
	public boolean hasPorts() {
		return resolver.hasPorts();
	}

	@Override
	public boolean hasNbarIds() {
		return resolver.hasNbarIds();
	}


	@Override
	public CustomApplication resolveCustomApplication(
			Ipv4Address sourceAddress,
			Ipv4Address destAddress,
			Integer sourcePort,
			Integer destPort,
			Integer protocol,
			Long nbarId,
			String url
	) {
		// The field is read once per query, so a rebuild mid-call does not affect the call in
		// progress.
		return resolver.resolveCustomApplication(sourceAddress, destAddress, sourcePort, destPort, protocol, nbarId, url);
	}

	public void close() {
		manager.removeCustomApplicationChangeListener(listener);
	}
}
