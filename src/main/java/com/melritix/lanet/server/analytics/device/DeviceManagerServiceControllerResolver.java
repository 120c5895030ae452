/*
 * Picks which device-manager controller version to build from the service names a peer offers.
 * resolve tries the v2 name first, then the v1 name, and returns a single factory, or throws
 * naming what is missing. Each factory is an inner class that reads the resolver's four
 * dependencies when its create method runs, so the resolver must be fully built before any factory
 * is used.
 */
package com.melritix.lanet.server.analytics.device;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.grpc.controller.ServiceController;
import com.melritix.commons.grpc.controller.ServiceControllerFactory;
import com.melritix.commons.grpc.controller.ServiceControllerResolver;
import com.melritix.commons.grpc.controller.UnsupportedServicesException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.analytics.datasource.AnalyticsDataSourceManager;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManager;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class DeviceManagerServiceControllerResolver implements ServiceControllerResolver {

    /**
     * The v1 controller needs only this one service name to be present in the offered set.
     */
    private static final List<String> REQUIRED_SERVICE_NAMES_V1 = CollectionUtils.toImmutableList(
        "liveaction.analytics_api.device_manager.v1.DeviceManager"
    );

    private static final List<String> REQUIRED_SERVICE_NAMES_V2 = CollectionUtils.toImmutableList(
        "liveaction.analytics_api.device_manager.v2.DeviceManager"
    );

    private final ReplicateSdfConfigManager configManager;
    private final HierarchyMonitorModel hierarchyMonitorModel;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final AnalyticsDataSourceManager analyticsDataSourceManager;

    /**
     * All four dependencies are checked here, even though the v1 controller uses only the config
     * manager and hierarchy model, so a bad wiring fails on construction rather than later inside
     * create.
     */
    public DeviceManagerServiceControllerResolver(ReplicateSdfConfigManager configManager,
                                                  HierarchyMonitorModel hierarchyMonitorModel,
                                                  UserDefinedEntityProperties userDefinedEntityProperties,
                                                  AnalyticsDataSourceManager analyticsDataSourceManager) {
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(hierarchyMonitorModel);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(analyticsDataSourceManager);

        this.configManager = configManager;
        this.hierarchyMonitorModel = hierarchyMonitorModel;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.analyticsDataSourceManager = analyticsDataSourceManager;
    }

    @Override
    public List<ServiceControllerFactory> resolve(Set<String> serviceNames) throws UnsupportedServicesException {
        ValidationUtils.checkNull(serviceNames);

        // The v2 check comes first on purpose: a peer offering both names, such as {v1, v2}, gets
        // only the v2 factory, never both.
        if (serviceNames.containsAll(REQUIRED_SERVICE_NAMES_V2)) {
            return Collections.singletonList(new FactoryV2());

        } else if (serviceNames.containsAll(REQUIRED_SERVICE_NAMES_V1)) {
            return Collections.singletonList(new FactoryV1());
        }

        // The missing set is built only from the v1 list and the offered names, so the v2 name
        // never appears in the exception. For example, an empty offer reports just the v1 name.
        Set<String> missingServices = CollectionUtils.setDifference(REQUIRED_SERVICE_NAMES_V1, serviceNames);
        throw new UnsupportedServicesException(missingServices);
    }

    /**
     * Not static, so create can reach the resolver's fields. Each call builds a new controller.
     */
    private class FactoryV1 implements ServiceControllerFactory {
        @Override
        public ServiceController create() {
            return new DeviceManagerServiceControllerV1(configManager, hierarchyMonitorModel);
        }

        @Override
        public List<String> getRequiredServiceNames() {
            return REQUIRED_SERVICE_NAMES_V1;
        }
    }

    /**
     * Unlike the v1 factory, this one also hands over the entity properties and the data source
     * manager.
     */
    private class FactoryV2 implements ServiceControllerFactory {
        @Override
        public ServiceController create() {
            return new DeviceManagerServiceControllerV2(configManager, hierarchyMonitorModel,
                userDefinedEntityProperties, analyticsDataSourceManager);
        }

        @Override
        public List<String> getRequiredServiceNames() {
            return REQUIRED_SERVICE_NAMES_V2;
        }
    }
}
