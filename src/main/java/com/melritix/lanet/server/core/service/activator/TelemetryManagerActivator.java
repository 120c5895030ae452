/*
 * Assembles the telemetry manager from sixteen registry services, attaches two streaming sources
 * to it and registers it under the telemetry manager id. Whether telemetry is on is fixed once per
 * class load from the telemetry.enabled application property and passed to the manager's
 * constructor. doStart fetches every dependency, builds a telemetry logger, constructs the
 * manager, adds the reporting and device discovery streamers, and only then registers it. doStop
 * shuts down the reporting streamer before the manager and clears both references.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.user.OobReplicableUserAccountManager;
import com.melritix.lanet.server.core.devicediscovery.ServerDiscoveryManager;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.scheduler.JobScheduler;
import com.melritix.lanet.server.core.schedulereports.SavedReportsManager;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManager;
import com.melritix.lanet.server.core.services.ReplicateUserDefinedEntityProperties;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.node.OobReplicableNodeManager;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.telemetry.TelemetryManager;
import com.melritix.lanet.server.telemetry.deviceDiscovery.DeviceDiscoveryTelemetryStreamer;
import com.melritix.lanet.server.telemetry.logging.TelemetryLogger;
import com.melritix.lanet.server.telemetry.reporting.ReportingTelemetryStreamer;

public final class TelemetryManagerActivator extends AutoBundleActivator {

    /**
     * Static, so the property is read once when the class is initialised, not on each start, with
     * true passed as the fallback. A change to the property takes effect only after the class is
     * loaded again.
     */
    private static final boolean TELEMETRY_ENABLED = ApplicationProperties.getBooleanProperty("telemetry.enabled", true);

    /**
     * Set in doStart; doStop shuts down and clears the manager and the reporting streamer.
     */
    private TelemetryManager telemetryManager;
    private ReportingTelemetryStreamer reportTelemetryStreamer;
    private DeviceDiscoveryTelemetryStreamer deviceDiscoveryTelemetryStreamer;

    public TelemetryManagerActivator() {
        super(
                sids(ServerServicesSids.CONFIG_MANAGER_SID,
                        ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID,
                        ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID,
                        ServerServicesSids.USER_ACCOUNT_MANAGER_SID,
                        ServerServicesSids.REPORT_EXECUTION_MANAGER_SID,
                        ServerServicesSids.GENERAL_JOB_SCHEDULER_SID,
                        ServerServicesSids.APP_VERSION_MANAGER_SID,
                        ServerServicesSids.REPORTS_FACTORY_SID,
                        ServerServicesSids.INTERNET_PROXY_MANAGER_SID,
                        ServerServicesSids.SAVED_REPORTS_MANAGER_SID,
                        ServerServicesSids.FILE_LOCATIONS_SID,
                        ServerServicesSids.NODE_MANAGER_SID,
                        ServerServicesSids.CUSTOM_APPLICATIONS_MANAGER_SID,
                        ServerServicesSids.REMOTE_SERVER_SERVICES_SID,
                        ServerServicesSids.ALERT_STORE_MANAGER_SID,
                        ServerServicesSids.DISCOVERY_MANAGER_SID,
                        ServerServicesSids.DATA_MANAGEMENT_SERVICE_SID),
                sids(ServerServicesSids.TELEMETRY_MANAGER_SID));
    }

    @SuppressWarnings("squid:S1192")
    @Override
    public void doStart(BundleContext context) throws Exception {
        // Each get returns the service registered under an id from the constructor's first list,
        // and the local variable type fixes how the result is used; for example, the config
        // manager id is read as a ReplicateSdfConfigManager.
        ReplicateSdfConfigManager sdfConfigManager = get(ServerServicesSids.CONFIG_MANAGER_SID);
        ReplicateUserDefinedEntityProperties userDefinedEntityProperties = get(ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID);
        ServerLicensePropertiesService serverLicensePropertiesService = get(ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID);
        OobReplicableUserAccountManager oobReplicableUserAccountManager = get(ServerServicesSids.USER_ACCOUNT_MANAGER_SID);
        ReportExecutionManager reportExecutionManager = get(ServerServicesSids.REPORT_EXECUTION_MANAGER_SID);
        JobScheduler jobScheduler = get(ServerServicesSids.GENERAL_JOB_SCHEDULER_SID);
        AppVersionManager appVersionManager = get(ServerServicesSids.APP_VERSION_MANAGER_SID);
        ReportFactory reportFactory = get(ServerServicesSids.REPORTS_FACTORY_SID);
        InternetProxyManager proxyConfigManger = get(ServerServicesSids.INTERNET_PROXY_MANAGER_SID);
        SavedReportsManager savedReportsManager = get(ServerServicesSids.SAVED_REPORTS_MANAGER_SID);
        FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
        OobReplicableNodeManager oobReplicableNodeManager = get(ServerServicesSids.NODE_MANAGER_SID);
        CustomApplicationsManager customApplicationsManager = get(ServerServicesSids.CUSTOM_APPLICATIONS_MANAGER_SID);
        RemoteServerServices remoteServerServices = get(ServerServicesSids.REMOTE_SERVER_SERVICES_SID);
        AlertStoreManager alertStoreManager = get(ServerServicesSids.ALERT_STORE_MANAGER_SID);
        ServerDiscoveryManager discoveryManager = get(ServerServicesSids.DISCOVERY_MANAGER_SID);

        // The logger is built only from file locations, license properties and the app version
        // manager, and it is handed to the manager; the activator keeps no reference to it.
        TelemetryLogger telemetryLogger = new TelemetryLogger(fileLocations, serverLicensePropertiesService, appVersionManager);

        // The enabled flag comes first, followed by fifteen further arguments including the
        // logger. fileLocations and the discovery manager are not passed directly and reach
        // telemetry only through the logger and the discovery streamer.
        this.telemetryManager = new TelemetryManager(TELEMETRY_ENABLED,
                sdfConfigManager,
                userDefinedEntityProperties,
                serverLicensePropertiesService,
                oobReplicableUserAccountManager,
                appVersionManager,
                savedReportsManager,
                reportFactory,
                telemetryLogger,
                jobScheduler,
                proxyConfigManger,
                oobReplicableNodeManager,
                customApplicationsManager,
                reportExecutionManager,
                remoteServerServices,
                alertStoreManager);

        // The reporting streamer shares the report execution manager and report factory that the
        // manager itself also receives.
        this.reportTelemetryStreamer = new ReportingTelemetryStreamer(reportExecutionManager, reportFactory);
        this.telemetryManager.addStreamingService(this.reportTelemetryStreamer);
        this.deviceDiscoveryTelemetryStreamer = new DeviceDiscoveryTelemetryStreamer(discoveryManager);
        this.telemetryManager.addStreamingService(this.deviceDiscoveryTelemetryStreamer);
        // Registering after both addStreamingService calls means the manager is published with
        // both streamers already attached.
        this.register(this.telemetryManager, ServerServicesSids.TELEMETRY_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The reporting streamer is shut down before the manager it was added to. This requires
        // both fields to be non-null, so a stop after a failed start throws NullPointerException.
        this.reportTelemetryStreamer.shutdown();
        this.telemetryManager.shutdown();

        this.telemetryManager = null;
        this.reportTelemetryStreamer = null;
    }
}
