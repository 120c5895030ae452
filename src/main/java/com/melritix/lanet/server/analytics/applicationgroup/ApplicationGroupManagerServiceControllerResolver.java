/*
 * Decides whether a peer offering a set of gRPC service names supports the application group
 * manager protocol, and if so supplies a factory for the version 1 controller. The check is
 * all-or-nothing over the required names. Every controller the factory creates is handed the same
 * monitored manager that was given to the resolver.
 */
package com.melritix.lanet.server.analytics.applicationgroup;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.grpc.controller.ServiceController;
import com.melritix.commons.grpc.controller.ServiceControllerFactory;
import com.melritix.commons.grpc.controller.ServiceControllerResolver;
import com.melritix.commons.grpc.controller.UnsupportedServicesException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.analytics.monitors.AnalyticsMonitoredApplicationGroupManager;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ApplicationGroupManagerServiceControllerResolver implements ServiceControllerResolver {

	private static final List<String> REQUIRED_SERVICE_NAMES_V1 = CollectionUtils
			.toImmutableList("liveaction.analytics_api.application_group_manager.v1.ApplicationGroupManager");

	private final AnalyticsMonitoredApplicationGroupManager applicationGroupManager;

	public ApplicationGroupManagerServiceControllerResolver(
			AnalyticsMonitoredApplicationGroupManager applicationGroupManager) {
		ValidationUtils.checkNull(applicationGroupManager);
		this.applicationGroupManager = applicationGroupManager;
	}

	@Override
	public List<ServiceControllerFactory> resolve(Set<String> serviceNames) throws UnsupportedServicesException {
		ValidationUtils.checkNull(serviceNames);
		// If any required name is absent, the exception carries exactly the required names not
		// found in serviceNames; extra offered names are ignored.
		if (!serviceNames.containsAll(REQUIRED_SERVICE_NAMES_V1)) {
			Set<String> missingServices = CollectionUtils.setDifference(REQUIRED_SERVICE_NAMES_V1, serviceNames);
			throw new UnsupportedServicesException(missingServices);
		}
		return Collections.singletonList(new ApplicationGroupServiceControllerFactory());
	}

	/**
	 * Non-static so create can reach the resolver's applicationGroupManager field; each create
	 * call returns a new controller.
	 */
	private class ApplicationGroupServiceControllerFactory implements ServiceControllerFactory {

		@Override
		public ServiceController create() {
			return new ApplicationGroupManagerServiceControllerV1(applicationGroupManager);
		}

		@Override
		public List<String> getRequiredServiceNames() {
			return REQUIRED_SERVICE_NAMES_V1;
		}

	}

}
