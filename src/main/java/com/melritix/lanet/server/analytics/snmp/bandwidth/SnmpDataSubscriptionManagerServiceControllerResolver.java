package com.melritix.lanet.server.analytics.snmp.bandwidth;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.grpc.controller.ServiceController;
import com.melritix.commons.grpc.controller.ServiceControllerFactory;
import com.melritix.commons.grpc.controller.ServiceControllerResolver;
import com.melritix.commons.grpc.controller.UnsupportedServicesException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.server.analytics.datasource.AnalyticsDataSourceManager;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Resolves required SNMP data subscription manager service controllers.
 */
public class SnmpDataSubscriptionManagerServiceControllerResolver implements ServiceControllerResolver {

    /**
     * Fully qualified gRPC service name. resolve matches it exactly, and FactoryV1 reports the
     * same list as its required names.
     */
    private static final List<String> REQUIRED_SERVICE_NAMES_V1 = CollectionUtils.toImmutableList(new String[] {
            "liveaction.analytics_api.snmp_data_subscription_manager.v1.SnmpDataSubscriptionManager"
    });

    private final SdfConfigManager configManager;
    private final SnmpBandwidthSource snmpBandwidthSource;
    private final AnalyticsDataSourceManager analyticsDataSourceManager;
    /**
     * Not validated. It is passed unchanged to every controller the factory creates.
     */
    private final long serverStartTimeMillis;

    /**
     * Creates an {@link SnmpDataSubscriptionManagerServiceControllerResolver} that will create a controller for the SNMP data subscription
     * manager gRPC service using the specified source of bandwidth data.
     * @param configManager the required {@link SdfConfigManager} instance
     * @param snmpBandwidthSource the required source of bandwidth data
     * @param analyticsDataSourceManager the required {@link AnalyticsDataSourceManager}
     * @param serverStartTimeMillis the start time of the parent gRPC server
     */
    public SnmpDataSubscriptionManagerServiceControllerResolver(SdfConfigManager configManager,
                                                                SnmpBandwidthSource snmpBandwidthSource,
                                                                AnalyticsDataSourceManager analyticsDataSourceManager,
                                                                long serverStartTimeMillis) {
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(snmpBandwidthSource);
        ValidationUtils.checkNull(analyticsDataSourceManager);

        this.configManager = configManager;
        this.snmpBandwidthSource = snmpBandwidthSource;
        this.analyticsDataSourceManager = analyticsDataSourceManager;
        this.serverStartTimeMillis = serverStartTimeMillis;
    }

    @Override
    public List<ServiceControllerFactory> resolve(Set<String> serviceNames) throws UnsupportedServicesException {
        ValidationUtils.checkNull(serviceNames);

        // Extra names in the requested set are allowed; only the required name must be present. If
        // it is missing, an empty list is returned and no UnsupportedServicesException is thrown.
        if (serviceNames.containsAll(REQUIRED_SERVICE_NAMES_V1)) {
            // Each resolve call builds a new factory that holds the same shared dependencies.
            return Collections.singletonList(new FactoryV1(configManager, snmpBandwidthSource, analyticsDataSourceManager, serverStartTimeMillis));
        } else {
            return CollectionUtils.emptyImmutableList();
        }
    }

    /**
     * Static nested class, so it holds no reference to the resolver and keeps its own copies of
     * the dependencies.
     */
    private static class FactoryV1 implements ServiceControllerFactory {

        private final SdfConfigManager configManager;
        private final SnmpBandwidthSource snmpBandwidthSource;
        private final AnalyticsDataSourceManager analyticsDataSourceManager;
        private final long serverStartTimeMillis;

        /**
         * Creates an {@link SnmpDataSubscriptionManagerServiceControllerResolver.FactoryV1} that will create a controller for the SNMP data subscription
         * manager gRPC service using the specified source of bandwidth data.
         * @param configManager the required {@link SdfConfigManager} instance
         * @param snmpBandwidthSource the required source of bandwidth data
         * @param analyticsDataSourceManager the required {@link AnalyticsDataSourceManager}
         * @param serverStartTimeMillis the start time of the parent gRPC server
         */
        public FactoryV1(SdfConfigManager configManager,
                         SnmpBandwidthSource snmpBandwidthSource,
                         AnalyticsDataSourceManager analyticsDataSourceManager,
                         long serverStartTimeMillis) {
            ValidationUtils.checkNull(configManager);
            ValidationUtils.checkNull(snmpBandwidthSource);
            ValidationUtils.checkNull(analyticsDataSourceManager);

            this.configManager = configManager;
            this.snmpBandwidthSource = snmpBandwidthSource;
            this.analyticsDataSourceManager = analyticsDataSourceManager;
            this.serverStartTimeMillis = serverStartTimeMillis;
        }

        @Override
        public ServiceController create() {
            // Every call builds a new controller. Controllers share only the injected dependencies
            // and the server start time.
            return new SnmpDataSubscriptionManagerServiceControllerV1(configManager, snmpBandwidthSource, analyticsDataSourceManager, serverStartTimeMillis);
        }

        @Override
        public List<String> getRequiredServiceNames() {
            // Returns the shared static list. It is immutable, so callers cannot change what later
            // resolve calls match against.
            return REQUIRED_SERVICE_NAMES_V1;
        }

    }

}
