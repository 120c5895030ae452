/*
 * Offers the system info gRPC controller only when the remote side lists the required v1 service.
 * Each factory it returns builds a controller bound to the same coordinator, so every controller's
 * responses land where AnalyticsSystemInfoManagerImpl reads them.
 */
package com.melritix.lanet.server.analytics.systeminfo;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.grpc.controller.ServiceController;
import com.melritix.commons.grpc.controller.ServiceControllerFactory;
import com.melritix.commons.grpc.controller.ServiceControllerResolver;
import com.melritix.commons.grpc.controller.UnsupportedServicesException;
import com.melritix.commons.util.ValidationUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Resolves the service controller for the {@code SystemInfoManager}.
 */
public class SystemInfoManagerServiceControllerResolver implements ServiceControllerResolver {

    private static final List<String> REQUIRED_SERVICE_NAMES_V1 = CollectionUtils.toImmutableList(
            new String[]{"liveaction.analytics_api.system_info_manager.v1.SystemInfoManager"});

    private final AnalyticsSystemInfoCoordinator systemInfoCoordinator;

    public SystemInfoManagerServiceControllerResolver(AnalyticsSystemInfoCoordinator systemInfoCoordinator) {
        ValidationUtils.checkNull(systemInfoCoordinator);
        this.systemInfoCoordinator = systemInfoCoordinator;
    }

    @Override
    public List<ServiceControllerFactory> resolve(Set<String> serviceNames) throws UnsupportedServicesException {
        ValidationUtils.checkNull(serviceNames);
        // With a single required name, a set such as {that name, "other.Service"} yields one
        // factory, while an empty set or a set lacking that name yields an empty list rather than
        // an exception.
        if (serviceNames.containsAll(REQUIRED_SERVICE_NAMES_V1)) {
            return Collections.singletonList(new FactoryV1());
        } else {
            return CollectionUtils.emptyImmutableList();
        }
    }

    /**
     * Non-static so that create() can reach the enclosing resolver's coordinator and pass it to
     * each new controller.
     */
    private class FactoryV1 implements ServiceControllerFactory {

        @Override
        public ServiceController create() {
            return new SystemInfoManagerServiceControllerV1(systemInfoCoordinator);
        }

        @Override
        public List<String> getRequiredServiceNames() {
            return REQUIRED_SERVICE_NAMES_V1;
        }

    }

}
