/*
 * Immutable event saying whether loading of a service is starting or finishing, with the service's
 * name.
 */
package com.melritix.lanet.client.util;

public class ServiceLoadingEvent {

	private final boolean isLoading;
	private final String serviceName;

	private ServiceLoadingEvent(String serviceName, boolean isLoading) {
		this.serviceName = serviceName;
		this.isLoading = isLoading;
	}

	/**
	 * The no-argument factories use an empty string as the service name; the named factories store
	 * the given name unchecked, null included.
	 */
	public static ServiceLoadingEvent startLoading() {
		return new ServiceLoadingEvent("", true);
	}

	public static ServiceLoadingEvent startLoading(String serviceName) {
		return new ServiceLoadingEvent(serviceName, true);
	}

	public static ServiceLoadingEvent finishLoading() {
		return new ServiceLoadingEvent("", false);
	}

	public static ServiceLoadingEvent finishLoading(String serviceName) {
		return new ServiceLoadingEvent(serviceName, false);
	}

	public boolean isLoading() {
		return this.isLoading;
	}

	public String getServiceName() {
		return this.serviceName;
	}

}
