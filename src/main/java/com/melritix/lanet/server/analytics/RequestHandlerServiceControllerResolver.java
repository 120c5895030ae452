/*
 * Chooses which request-handler service controller to build from the set of gRPC service names a
 * peer offers. resolve tries v3, then v2, then v1, and returns a single factory for the first
 * version whose required names are all present. Each factory creates a controller bound to the one
 * AnalyticsReportServiceProxy given at construction.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.grpc.controller.ServiceController;
import com.melritix.commons.grpc.controller.ServiceControllerFactory;
import com.melritix.commons.grpc.controller.ServiceControllerResolver;
import com.melritix.commons.grpc.controller.UnsupportedServicesException;
import com.melritix.commons.util.ValidationUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class RequestHandlerServiceControllerResolver implements ServiceControllerResolver {

    /**
     * Each version requires exactly one service name. These immutable lists are also what the
     * factories report through getRequiredServiceNames.
     */
    private static final List<String> REQUIRED_SERVICE_NAMES_V3 = CollectionUtils.toImmutableList(new String[]{"liveaction.analytics_api.request_handler.v3.RequestHandler"});
    private static final List<String> REQUIRED_SERVICE_NAMES_V2 = CollectionUtils.toImmutableList(new String[]{"liveaction.analytics_api.request_handler.v2.RequestHandler"});
    private static final List<String> REQUIRED_SERVICE_NAMES_V1 = CollectionUtils.toImmutableList(new String[]{"liveaction.analytics_api.request_handler.v1.RequestHandler"});

    private final AnalyticsReportServiceProxy proxy;

    public RequestHandlerServiceControllerResolver(AnalyticsReportServiceProxy proxy) {
        ValidationUtils.checkNull(proxy);
        this.proxy = proxy;
    }

    @Override
    public List<ServiceControllerFactory> resolve(Set<String> serviceNames) throws UnsupportedServicesException {
        ValidationUtils.checkNull(serviceNames);

        // Newest version first: if both the v2 and v3 names are offered, only FactoryV3 is
        // returned, so the order of these checks decides which version wins.
        if (serviceNames.containsAll(REQUIRED_SERVICE_NAMES_V3)) {
            return Collections.singletonList(new FactoryV3());
        }
        if (serviceNames.containsAll(REQUIRED_SERVICE_NAMES_V2)) {
            return Collections.singletonList(new FactoryV2());
        }
        if (serviceNames.containsAll(REQUIRED_SERVICE_NAMES_V1)) {
            return Collections.singletonList(new FactoryV1());
        }

        // Reached only when none of the three names is present. The missing set is computed
        // against the v1 list, so the exception reports the v1 name.
        Set<String> missingServices = CollectionUtils.setDifference(REQUIRED_SERVICE_NAMES_V1, serviceNames);
        throw new UnsupportedServicesException(missingServices);
    }

    /**
     * Inner, non-static classes, so create can reach the outer proxy; every controller made by
     * this resolver shares that proxy.
     */
    private class FactoryV3 implements ServiceControllerFactory {
        @Override
        public ServiceController create() {
            return new RequestHandlerServiceControllerV3(proxy);
        }

        @Override
        public List<String> getRequiredServiceNames() {
            return REQUIRED_SERVICE_NAMES_V3;
        }
    }

    private class FactoryV2 implements ServiceControllerFactory {
        @Override
        public ServiceController create() {
            return new RequestHandlerServiceControllerV2(proxy);
        }

        @Override
        public List<String> getRequiredServiceNames() {
            return REQUIRED_SERVICE_NAMES_V2;
        }
    }

    private class FactoryV1 implements ServiceControllerFactory {
        @Override
        public ServiceController create() {
            return new RequestHandlerServiceControllerV1(proxy);
        }

        @Override
        public List<String> getRequiredServiceNames() {
            return REQUIRED_SERVICE_NAMES_V1;
        }
    }
}
