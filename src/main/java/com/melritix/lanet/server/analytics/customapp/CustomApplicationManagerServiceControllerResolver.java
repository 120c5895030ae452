/*
 * Resolves the service names offered by a gRPC peer into controller factories for the custom
 * application manager v1 service. resolve checks that every required name is offered and otherwise
 * throws, listing the missing ones. On success it returns one factory, and every controller that
 * factory creates shares the injected manager.
 */
package com.melritix.lanet.server.analytics.customapp;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.grpc.controller.ServiceController;
import com.melritix.commons.grpc.controller.ServiceControllerFactory;
import com.melritix.commons.grpc.controller.ServiceControllerResolver;
import com.melritix.commons.grpc.controller.UnsupportedServicesException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class CustomApplicationManagerServiceControllerResolver implements ServiceControllerResolver {

    /**
     * The single required service name; the factory returns this same list, so the check and the
     * report use one definition.
     */
    private static final List<String> REQUIRED_SERVICE_NAMES_V1 = CollectionUtils.toImmutableList(
        "liveaction.analytics_api.custom_application_manager.v1.CustomApplicationManager"
    );

    private final CustomApplicationsManager customApplicationsManager;

    public CustomApplicationManagerServiceControllerResolver(final CustomApplicationsManager customApplicationsManager) {
        ValidationUtils.checkNull(customApplicationsManager);
        this.customApplicationsManager = customApplicationsManager;
    }

    @Override
    public List<ServiceControllerFactory> resolve(final Set<String> serviceNames) throws UnsupportedServicesException {
        ValidationUtils.checkNull(serviceNames);

        if (!serviceNames.containsAll(REQUIRED_SERVICE_NAMES_V1)) {
            // Only reached when some required name is absent; with the one v1 name missing, the
            // exception carries a one-element set holding it.
            final Set<String> missingServices = CollectionUtils.setDifference(REQUIRED_SERVICE_NAMES_V1, serviceNames);
            throw new UnsupportedServicesException(missingServices);
        }

        return Collections.singletonList(new FactoryV1());
    }

    /**
     * Inner class, so each controller it creates gets the enclosing resolver's manager.
     */
    private class FactoryV1 implements ServiceControllerFactory {

        @Override
        public ServiceController create() {
            return new CustomApplicationManagerServiceControllerV1(customApplicationsManager);
        }

        @Override
        public List<String> getRequiredServiceNames() {
            return REQUIRED_SERVICE_NAMES_V1;
        }

    }

}
