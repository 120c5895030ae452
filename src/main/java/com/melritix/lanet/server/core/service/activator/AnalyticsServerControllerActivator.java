/*
 * Wires the analytics gRPC controller into the server's service registry. doStart reads eleven
 * required services and builds six service controller resolvers from them and a new system-info
 * coordinator. Those resolvers are wrapped in one GrpcController. The controller and the
 * AnalyticsChannelManager then get a client channel built from the current connection properties,
 * and a nested listener repeats that step whenever the properties change. The controller and an
 * AnalyticsSystemInfoManager built on the same coordinator are registered last, and doStop
 * detaches the listener, shuts the controller down and clears the three fields.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.grpc.controller.GrpcController;
import com.melritix.commons.grpc.controller.ServiceControllerResolver;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.analytics.AnalyticsReportServiceProxy;
import com.melritix.lanet.server.analytics.RequestHandlerServiceControllerResolver;
import com.melritix.lanet.server.analytics.applicationgroup.ApplicationGroupManagerServiceControllerResolver;
import com.melritix.lanet.server.analytics.config.AnalyticsChannelManager;
import com.melritix.lanet.server.analytics.config.AnalyticsServerConnectionProperties;
import com.melritix.lanet.server.analytics.config.AnalyticsServerConnectionPropertiesChangeListener;
import com.melritix.lanet.server.analytics.config.AnalyticsServerConnectionPropertiesManager;
import com.melritix.lanet.server.analytics.customapp.CustomApplicationManagerServiceControllerResolver;
import com.melritix.lanet.server.analytics.datasource.AnalyticsDataSourceManager;
import com.melritix.lanet.server.analytics.device.DeviceManagerServiceControllerResolver;
import com.melritix.lanet.server.analytics.monitors.AnalyticsMonitoredApplicationGroupManager;
import com.melritix.lanet.server.analytics.snmp.bandwidth.SnmpBandwidthSource;
import com.melritix.lanet.server.analytics.snmp.bandwidth.SnmpDataSubscriptionManagerServiceControllerResolver;
import com.melritix.lanet.server.analytics.systeminfo.AnalyticsSystemInfoCoordinator;
import com.melritix.lanet.server.analytics.systeminfo.AnalyticsSystemInfoManager;
import com.melritix.lanet.server.analytics.systeminfo.AnalyticsSystemInfoManagerImpl;
import com.melritix.lanet.server.analytics.systeminfo.SystemInfoManagerServiceControllerResolver;
import com.melritix.lanet.server.core.node.services.ServerStartTimeService;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManager;

import io.grpc.ManagedChannel;

import java.util.Arrays;
import java.util.List;

public class AnalyticsServerControllerActivator extends AutoBundleActivator {

    /**
     * Kept after start so doStop removes the listener from the same manager it was added to.
     */
    private AnalyticsServerConnectionPropertiesManager connectionPropertiesManager; // set in doStart(BundleContext)
    /**
     * Held so the exact instance added in doStart is the one removed in doStop.
     */
    private GrpcConnectionPropertiesListener grpcConnectionPropertiesListener; // set in doStart(BundleContext)
    /**
     * Also handed to the listener, which keeps pushing new channels into it until doStop removes
     * the listener.
     */
    private GrpcController grpcController; // set in doStart(BundleContext)

    public AnalyticsServerControllerActivator() {
        // The first list matches every service doStart reads through get, and the second list
        // matches the two services it registers.
        super(sids(
                ServerServicesSids.CONFIG_MANAGER_SID,
                ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID,
                ServerServicesSids.ANALYTICS_REPORT_SERVICE_PROXY_SID,
                ServerServicesSids.ANALYTICS_SERVER_CONNECTION_PROPERTIES_MANAGER_SID,
                ServerServicesSids.CUSTOM_APPLICATIONS_MANAGER_SID,
                ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID,
                ServerServicesSids.ANALYTICS_CHANNEL_MANAGER_SID,
                ServerServicesSids.ANALYTICS_APP_GROUP_MANAGER_SID,
                ServerServicesSids.SNMP_BANDWIDTH_SOURCE_SID,
                ServerServicesSids.ANALYTICS_DATA_SOURCE_MANAGER_SID,
                ServerServicesSids.SERVER_START_TIME_SERVICE_SID),
                sids(
                        ServerServicesSids.GRPC_CONTROLLER_SID,
                        ServerServicesSids.ANALYTICS_SYSTEM_INFO_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final ReplicateSdfConfigManager configManager = get(ServerServicesSids.CONFIG_MANAGER_SID);
        final HierarchyMonitorModel hierarchyMonitorModel = get(ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID);
        final CustomApplicationsManager customApplicationsManager = get(ServerServicesSids.CUSTOM_APPLICATIONS_MANAGER_SID);
        final UserDefinedEntityProperties userDefinedEntityProperties = get(ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID);
        final AnalyticsReportServiceProxy analyticsReportServiceProxy = get(ServerServicesSids.ANALYTICS_REPORT_SERVICE_PROXY_SID);
        final AnalyticsChannelManager analyticsChannelManager = get(ServerServicesSids.ANALYTICS_CHANNEL_MANAGER_SID);
        final AnalyticsMonitoredApplicationGroupManager analyticsAppGroupManager = get(ServerServicesSids.ANALYTICS_APP_GROUP_MANAGER_SID);
        final SnmpBandwidthSource snmpBandwidthSource = get(ServerServicesSids.SNMP_BANDWIDTH_SOURCE_SID);
        final AnalyticsDataSourceManager analyticsDataSourceManager = get(ServerServicesSids.ANALYTICS_DATA_SOURCE_MANAGER_SID);
        this.connectionPropertiesManager = get(ServerServicesSids.ANALYTICS_SERVER_CONNECTION_PROPERTIES_MANAGER_SID);
        final ServerStartTimeService serverStartTimeService = get(ServerServicesSids.SERVER_START_TIME_SERVICE_SID);

        // One coordinator instance is shared: the registered AnalyticsSystemInfoManagerImpl wraps
        // it and SystemInfoManagerServiceControllerResolver is built on it, so both work on the
        // same object.
        final AnalyticsSystemInfoCoordinator systemInfoCoordinator = new AnalyticsSystemInfoCoordinator();
        final AnalyticsSystemInfoManager systemInfoManager = new AnalyticsSystemInfoManagerImpl(systemInfoCoordinator);
        final List<ServiceControllerResolver> serviceControllerFactories = createServiceControllerResolvers(
                systemInfoCoordinator,
                configManager,
                hierarchyMonitorModel,
                customApplicationsManager,
                userDefinedEntityProperties,
                analyticsAppGroupManager,
                analyticsReportServiceProxy,
                snmpBandwidthSource,
                analyticsDataSourceManager,
                serverStartTimeService);
        // The controller is created without a channel; its channel is supplied just below through
        // setManagedChannel.
        this.grpcController = new GrpcController(serviceControllerFactories);

        // Client channel connected?
        final AnalyticsServerConnectionProperties connectionProperties = this.connectionPropertiesManager.getProperties();
        // Done before the listener is added, so the controller starts with a channel matching the
        // properties as they are now; null properties leave both objects with a null channel.
        updateServicesWithNewConnectionProperties(connectionProperties, grpcController, analyticsChannelManager);

        // Listen for any property change
        this.grpcConnectionPropertiesListener = new GrpcConnectionPropertiesListener(grpcController, analyticsChannelManager);
        // From here on each properties change rebuilds the channel through
        // onConnectionPropertiesChanged.
        this.connectionPropertiesManager.addPropertiesChangeListener(this.grpcConnectionPropertiesListener);

        // Registration happens only after the controller has its first channel and its listener is
        // in place.
        register(grpcController, ServerServicesSids.GRPC_CONTROLLER_SID);
        register(systemInfoManager, ServerServicesSids.ANALYTICS_SYSTEM_INFO_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        try {
            // The listener goes first, so later property changes no longer push a channel into a
            // controller that is being shut down.
            this.connectionPropertiesManager.removePropertiesChangeListener(this.grpcConnectionPropertiesListener);
            this.grpcController.shutdownAndWait();
        } finally {
            // Clearing in finally leaves all three fields null even when removal or
            // shutdownAndWait throws; the exception still propagates to the caller.
            this.grpcController = null;
            this.connectionPropertiesManager = null;
            this.grpcConnectionPropertiesListener = null;
        }
    }

    /**
     * Builds the six resolvers the GrpcController serves. configManager and
     * analyticsDataSourceManager each feed two of them, the device and SNMP subscription
     * resolvers.
     */
    private static List<ServiceControllerResolver> createServiceControllerResolvers(
            AnalyticsSystemInfoCoordinator systemInfoCoordinator,
            ReplicateSdfConfigManager configManager,
            HierarchyMonitorModel hierarchyMonitorModel,
            CustomApplicationsManager customApplicationsManager,
            UserDefinedEntityProperties userDefinedEntityProperties,
            AnalyticsMonitoredApplicationGroupManager applicationGroupManager,
            AnalyticsReportServiceProxy analyticsReportServiceProxy,
            SnmpBandwidthSource snmpBandwidthSource,
            AnalyticsDataSourceManager analyticsDataSourceManager,
            ServerStartTimeService serverStartTimeService) {

        // Eight arguments go through ValidationUtils.checkNull; systemInfoCoordinator and
        // userDefinedEntityProperties are passed on without it.
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(hierarchyMonitorModel);
        ValidationUtils.checkNull(customApplicationsManager);
        ValidationUtils.checkNull(applicationGroupManager);
        ValidationUtils.checkNull(analyticsReportServiceProxy);
        ValidationUtils.checkNull(snmpBandwidthSource);
        ValidationUtils.checkNull(analyticsDataSourceManager);
        ValidationUtils.checkNull(serverStartTimeService);

        // getServerStartTime is called once, here, so the SNMP resolver keeps the value returned
        // when this activator started.
        return Arrays.asList(
                new SystemInfoManagerServiceControllerResolver(systemInfoCoordinator),
                new DeviceManagerServiceControllerResolver(configManager, hierarchyMonitorModel, userDefinedEntityProperties, analyticsDataSourceManager),
                new CustomApplicationManagerServiceControllerResolver(customApplicationsManager),
                new ApplicationGroupManagerServiceControllerResolver(applicationGroupManager),
                new RequestHandlerServiceControllerResolver(analyticsReportServiceProxy),
                new SnmpDataSubscriptionManagerServiceControllerResolver(configManager, snmpBandwidthSource, analyticsDataSourceManager, serverStartTimeService.getServerStartTime())
        );
    }

    /**
     * Used by doStart and by the listener alike. It builds one ManagedChannel from the properties,
     * or uses null when there are none, and hands that same instance first to the controller and
     * then to the channel manager.
     */
    private static void updateServicesWithNewConnectionProperties(
            AnalyticsServerConnectionProperties newProperties,
            GrpcController grpcController,
            AnalyticsChannelManager analyticsChannelManager) {
        ValidationUtils.checkNull(grpcController);
        ValidationUtils.checkNull(analyticsChannelManager);

        ManagedChannel clientChannel = null;
        if (newProperties != null) {
            clientChannel = analyticsChannelManager.buildManagedChannel(newProperties);
        }
        grpcController.setManagedChannel(clientChannel);
        analyticsChannelManager.updateChannel(clientChannel);
    }

    /**
     * Bound to one controller and channel manager for its lifetime; each notification, including
     * one with null properties, reruns the shared update step.
     */
    private static class GrpcConnectionPropertiesListener implements AnalyticsServerConnectionPropertiesChangeListener {

        private final GrpcController grpcController;
        private final AnalyticsChannelManager analyticsChannelManager;

        public GrpcConnectionPropertiesListener(GrpcController grpcController, AnalyticsChannelManager analyticsChannelManager) {
            ValidationUtils.checkNull(grpcController);
            ValidationUtils.checkNull(analyticsChannelManager);
            this.grpcController = grpcController;
            this.analyticsChannelManager = analyticsChannelManager;
        }

        @Override
        public void onConnectionPropertiesChanged(AnalyticsServerConnectionProperties newProperties) {
            updateServicesWithNewConnectionProperties(newProperties, grpcController, analyticsChannelManager);
        }
    }
}
