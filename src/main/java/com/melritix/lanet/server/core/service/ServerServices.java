/*
 * Builds and runs the server's service container. init checks its inputs once, imports six
 * externally created services into a ServiceContainer, and then installs bundles in three steps: a
 * registry logger, every activator listed in getAutoBundles placed through a StartLevelResolver,
 * and finally a LocalNodes bundle at the level the resolver hands back. start and stop pass
 * straight through to the container, and the typed getters read services from it through
 * exportService, so each of them needs init to have finished first. The registry field is the only
 * state the instance methods share, and the AtomicBoolean lets init succeed at most once per
 * instance. The static main and four generate methods reuse the same SID and activator lists with
 * a fresh resolver to write dependency documents to a file, without creating a container.
 */
package com.melritix.lanet.server.core.service;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleException;
import com.melritix.commons.service.registry.bundles.RegistryLoggerActivator;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.analyticsnode.services.activator.TimeRangeRestrictionManagerActivator;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.common.service.ServiceContainer;
import com.melritix.lanet.common.service.StartLevelResolver;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.license.LicenseCheckResult;
import com.melritix.lanet.commons.monitormodel.StatusEngine;
import com.melritix.lanet.node.services.activator.NodeFlowStoreNotificationManagerActivator;
import com.melritix.lanet.remote.service.bandwidth.BandwidthService;
import com.melritix.lanet.server.core.alerts2.AlertDefinitionManagerActivator;
import com.melritix.lanet.server.core.favorite.ReportFavoriteServiceActivator;
import com.melritix.lanet.server.core.license.LicenseCheckService;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesServiceImpl;
import com.melritix.lanet.server.core.maintenancemode.MaintenanceModeManagerActivator;
import com.melritix.lanet.server.core.node.NetworkNode;
import com.melritix.lanet.server.core.node.services.ColorsServiceActivator;
import com.melritix.lanet.server.core.node.services.ConnectionFileExportServerActivator;
import com.melritix.lanet.server.core.node.services.CurrentUserWidgetDashboardServiceActivator;
import com.melritix.lanet.server.core.node.services.CustomReportBaseFilterConverterActivator;
import com.melritix.lanet.server.core.node.services.DeviceDataServiceActivator;
import com.melritix.lanet.server.core.node.services.IpslaDataServiceActivator;
import com.melritix.lanet.server.core.node.services.LogConsolidatorServerActivator;
import com.melritix.lanet.server.core.node.services.MiscPollingDataServiceActivator;
import com.melritix.lanet.server.core.node.services.QosClassDataServiceActivator;
import com.melritix.lanet.server.core.node.services.QosDataServiceActivator;
import com.melritix.lanet.server.core.node.services.ServerHistoricalDeviceInfoServiceActivator;
import com.melritix.lanet.server.core.node.services.ServerStartTimeService;
import com.melritix.lanet.server.core.node.services.ServerSystemStatisticsInfoServiceActivator;
import com.melritix.lanet.server.core.node.services.WidgetDashboardServiceActivator;
import com.melritix.lanet.server.core.service.activator.AdvisoryForwarderActivator;
import com.melritix.lanet.server.core.service.activator.AdvisoryManagerActivator;
import com.melritix.lanet.server.core.service.activator.AlertCpuMonitorActivator;
import com.melritix.lanet.server.core.service.activator.AlertMemoryMonitorActivator;
import com.melritix.lanet.server.core.service.activator.AlertStatisticsObserverActivator;
import com.melritix.lanet.server.core.service.activator.AlertStoreManagerActivator;
import com.melritix.lanet.server.core.service.activator.AlertingRegistrationManagerActivator;
import com.melritix.lanet.server.core.service.activator.AlertingStorageManagerActivator;
import com.melritix.lanet.server.core.service.activator.AlertsManagerActivator;
import com.melritix.lanet.server.core.service.activator.AlertsServerConfigManagerActivator;
import com.melritix.lanet.server.core.service.activator.AnalyticsApplicationGroupManagerActivator;
import com.melritix.lanet.server.core.service.activator.AnalyticsChannelManagerActivator;
import com.melritix.lanet.server.core.service.activator.AnalyticsDataSourceManagerActivator;
import com.melritix.lanet.server.core.service.activator.AnalyticsPredictionsServiceActivator;
import com.melritix.lanet.server.core.service.activator.AnalyticsReportServiceActivator;
import com.melritix.lanet.server.core.service.activator.AnalyticsServerConnectionPropertiesManagerActivator;
import com.melritix.lanet.server.core.service.activator.AnalyticsServerControllerActivator;
import com.melritix.lanet.server.core.service.activator.AnalyticsTopInsightsServiceActivator;
import com.melritix.lanet.server.core.service.activator.ApiTokenManagerActivator;
import com.melritix.lanet.server.core.service.activator.ApicEmConfigManagerActivator;
import com.melritix.lanet.server.core.service.activator.ApicEmManagerActivator;
import com.melritix.lanet.server.core.service.activator.AppMailerActivator;
import com.melritix.lanet.server.core.service.activator.AppleFastlaneManagerActivator;
import com.melritix.lanet.server.core.service.activator.ApplicationGroupPropertiesActivator;
import com.melritix.lanet.server.core.service.activator.ApplicationGroupsManagerActivator;
import com.melritix.lanet.server.core.service.activator.ApplicationsManagerActivator;
import com.melritix.lanet.server.core.service.activator.AutoDiscoveryManagerActivator;
import com.melritix.lanet.server.core.service.activator.AutoSemanticEngineActivator;
import com.melritix.lanet.server.core.service.activator.BandwidthServiceActivator;
import com.melritix.lanet.server.core.service.activator.BusinessHoursActivator;
import com.melritix.lanet.server.core.service.activator.CapabilityAccessServiceActivator;
import com.melritix.lanet.server.core.service.activator.CapacityServiceActivator;
import com.melritix.lanet.server.core.service.activator.CentralServerCacheManagerActivator;
import com.melritix.lanet.server.core.service.activator.ClientStatisticsServiceActivator;
import com.melritix.lanet.server.core.service.activator.ClientStreamSenderMonitorActivator;
import com.melritix.lanet.server.core.service.activator.CloudLicenseFrameworkActivator;
import com.melritix.lanet.server.core.service.activator.CloudMonitorNodeConfigsManagerActivator;
import com.melritix.lanet.server.core.service.activator.CloudOnrampManagerActivator;
import com.melritix.lanet.server.core.service.activator.ConfigModelCacheActivator;
import com.melritix.lanet.server.core.service.activator.CountryLookupServiceActivator;
import com.melritix.lanet.server.core.service.activator.CustomApplicationResolverActivator;
import com.melritix.lanet.server.core.service.activator.CustomApplicationsManagerActivator;
import com.melritix.lanet.server.core.service.activator.CustomOidPollingConfigurationManagerActivator;
import com.melritix.lanet.server.core.service.activator.CustomOidPollingResultsRetrievalManagerActivator;
import com.melritix.lanet.server.core.service.activator.DataManagementServiceActivator;
import com.melritix.lanet.server.core.service.activator.DeviceDiscoveryActivator;
import com.melritix.lanet.server.core.service.activator.DeviceDiscoveryConfigurationManagerActivator;
import com.melritix.lanet.server.core.service.activator.DeviceDiscoveryManagerActivator;
import com.melritix.lanet.server.core.service.activator.DeviceInfoCacheActivator;
import com.melritix.lanet.server.core.service.activator.DeviceInfoUpdaterActivator;
import com.melritix.lanet.server.core.service.activator.DeviceNodeMapActivator;
import com.melritix.lanet.server.core.service.activator.DeviceRefreshServiceActivator;
import com.melritix.lanet.server.core.service.activator.DiscoveryManagerActivator;
import com.melritix.lanet.server.core.service.activator.DiskSpaceStatsManagerActivator;
import com.melritix.lanet.server.core.service.activator.DnsNameResolverServiceActivator;
import com.melritix.lanet.server.core.service.activator.DnsSettingsManagerActivator;
import com.melritix.lanet.server.core.service.activator.EntityStatusManagerActivator;
import com.melritix.lanet.server.core.service.activator.FileLocationsActivator;
import com.melritix.lanet.server.core.service.activator.FilterManagerActivator;
import com.melritix.lanet.server.core.service.activator.FlexFilterEntryTrackerActivator;
import com.melritix.lanet.server.core.service.activator.FlexSearchResolverActivator;
import com.melritix.lanet.server.core.service.activator.FlowCollectorBufferStatusManagerActivator;
import com.melritix.lanet.server.core.service.activator.FlowColorMappingManagerActivator;
import com.melritix.lanet.server.core.service.activator.ForwardingTableManagerActivator;
import com.melritix.lanet.server.core.service.activator.GhostUsersServiceActivator;
import com.melritix.lanet.server.core.service.activator.GnoImageManagerActivator;
import com.melritix.lanet.server.core.service.activator.HeapDumpManagerActivator;
import com.melritix.lanet.server.core.service.activator.HistoricalNodeStatusTrackingManagerActivator;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.core.service.activator.HttpServerBundleActivator;
import com.melritix.lanet.server.core.service.activator.IPAddressPropertiesActivator;
import com.melritix.lanet.server.core.service.activator.InternetProxyActivator;
import com.melritix.lanet.server.core.service.activator.IpAddressNameResolverActivator;
import com.melritix.lanet.server.core.service.activator.IpSlaSystemTestManagerActivator;
import com.melritix.lanet.server.core.service.activator.IpslaManagerActivator;
import com.melritix.lanet.server.core.service.activator.JobResultsServiceActivator;
import com.melritix.lanet.server.core.service.activator.JobSchedulerActivator;
import com.melritix.lanet.server.core.service.activator.LanReportServiceActivator;
import com.melritix.lanet.server.core.service.activator.LdapAuthenticationManagerActivator;
import com.melritix.lanet.server.core.service.activator.LdapPollerServiceActivator;
import com.melritix.lanet.server.core.service.activator.LegacyInterfaceConfigurationActivator;
import com.melritix.lanet.server.core.service.activator.LicenseCheckServiceActivator;
import com.melritix.lanet.server.core.service.activator.LicenseExpiryMailerActivator;
import com.melritix.lanet.server.core.service.activator.LiveActionRealmActivator;
import com.melritix.lanet.server.core.service.activator.LocalEngineIdProviderActivator;
import com.melritix.lanet.server.core.service.activator.LoginManagerActivator;
import com.melritix.lanet.server.core.service.activator.LoginSettingManagerActivator;
import com.melritix.lanet.server.core.service.activator.LogoManagerActivator;
import com.melritix.lanet.server.core.service.activator.MacToVendorLookupManagerActivator;
import com.melritix.lanet.server.core.service.activator.MediatraceManagerActivator;
import com.melritix.lanet.server.core.service.activator.MibViewerControllerActivator;
import com.melritix.lanet.server.core.service.activator.MongoBurstableRateCacheActivator;
import com.melritix.lanet.server.core.service.activator.MongoManagerActivator;
import com.melritix.lanet.server.core.service.activator.MsiEndpointDistributedServiceActivator;
import com.melritix.lanet.server.core.service.activator.MsiEndpointServiceActivator;
import com.melritix.lanet.server.core.service.activator.MspLicenseDeviceCountManagerActivator;
import com.melritix.lanet.server.core.service.activator.NFDisplayFilterManagerActivator;
import com.melritix.lanet.server.core.service.activator.NbarPortManagerActivator;
import com.melritix.lanet.server.core.service.activator.NodeManagerActivator;
import com.melritix.lanet.server.core.service.activator.NotificationServiceActivator;
import com.melritix.lanet.server.core.service.activator.OAuth2AdminAppClientCredentialsManagerActivator;
import com.melritix.lanet.server.core.service.activator.OAuth2ClientCredentialsManagerActivator;
import com.melritix.lanet.server.core.service.activator.OAuth2ClientCredentialsUserManagerActivator;
import com.melritix.lanet.server.core.service.activator.OltuOAuth2DataProviderActivator;
import com.melritix.lanet.server.core.service.activator.PersistentAnnotationManagerActivator;
import com.melritix.lanet.server.core.service.activator.PortAssignmentsManagerActivator;
import com.melritix.lanet.server.core.service.activator.ProfilerManagerActivator;
import com.melritix.lanet.server.core.service.activator.PxGridConnectionManagerActivator;
import com.melritix.lanet.server.core.service.activator.PxGridSessionStorageManagerActivator;
import com.melritix.lanet.server.core.service.activator.QosQueryEngineActivator;
import com.melritix.lanet.server.core.service.activator.RadiusAuthenticationManagerActivator;
import com.melritix.lanet.server.core.service.activator.RemotePropertiesServiceActivator;
import com.melritix.lanet.server.core.service.activator.RemoteServerServicesActivator;
import com.melritix.lanet.server.core.service.activator.ReportCacheManagerActivator;
import com.melritix.lanet.server.core.service.activator.ReportExecutionManagerActivator;
import com.melritix.lanet.server.core.service.activator.ReportJobSchedulerActivator;
import com.melritix.lanet.server.core.service.activator.ReportManagerActivator;
import com.melritix.lanet.server.core.service.activator.ReportResultFileGeneratorServiceActivator;
import com.melritix.lanet.server.core.service.activator.RoutingManagerActivator;
import com.melritix.lanet.server.core.service.activator.RoutingNeighborServiceActivator;
import com.melritix.lanet.server.core.service.activator.SavedReportsManagerActivator;
import com.melritix.lanet.server.core.service.activator.SdAccessManagerActivator;
import com.melritix.lanet.server.core.service.activator.SdfConfigManagerActivator;
import com.melritix.lanet.server.core.service.activator.SdwanDevicesManagerActivator;
import com.melritix.lanet.server.core.service.activator.ServerActorSystemActivator;
import com.melritix.lanet.server.core.service.activator.ServerApiPollManagerActivator;
import com.melritix.lanet.server.core.service.activator.ServerConfActivator;
import com.melritix.lanet.server.core.service.activator.ServerConfigBackupServiceActivator;
import com.melritix.lanet.server.core.service.activator.ServerDeviceCacheManagerActivator;
import com.melritix.lanet.server.core.service.activator.ServerDeviceConfigManagerActivator;
import com.melritix.lanet.server.core.service.activator.ServerDiscConfAdvisoryFwdActivator;
import com.melritix.lanet.server.core.service.activator.ServerDynamicVendorsActivator;
import com.melritix.lanet.server.core.service.activator.ServerFlowLongTermReportConfigServiceActivator;
import com.melritix.lanet.server.core.service.activator.ServerGroupServiceActivator;
import com.melritix.lanet.server.core.service.activator.ServerInfluxActivator;
import com.melritix.lanet.server.core.service.activator.ServerLanDetailedPollingManagerActivator;
import com.melritix.lanet.server.core.service.activator.ServerLanResolverServiceActivator;
import com.melritix.lanet.server.core.service.activator.ServerLanStpServiceActivator;
import com.melritix.lanet.server.core.service.activator.ServerLayer2QosManagerActivator;
import com.melritix.lanet.server.core.service.activator.ServerLicenseServiceActivator;
import com.melritix.lanet.server.core.service.activator.ServerNameServiceActivator;
import com.melritix.lanet.server.core.service.activator.ServerNodeConnectionAdvisoryActivator;
import com.melritix.lanet.server.core.service.activator.ServerNodeConnectionWatcherActivator;
import com.melritix.lanet.server.core.service.activator.ServerNodeDistributionServiceActivator;
import com.melritix.lanet.server.core.service.activator.ServerPropertiesServiceActivator;
import com.melritix.lanet.server.core.service.activator.ServerStatusActivator;
import com.melritix.lanet.server.core.service.activator.ServerToNodeSettingsServiceActivator;
import com.melritix.lanet.server.core.service.activator.ServiceNowCoordinatorActivator;
import com.melritix.lanet.server.core.service.activator.SessionManagerActivator;
import com.melritix.lanet.server.core.service.activator.ShowCommandManagerActivator;
import com.melritix.lanet.server.core.service.activator.ShutdownServiceActivator;
import com.melritix.lanet.server.core.service.activator.SiteResolverActivator;
import com.melritix.lanet.server.core.service.activator.SiteToSiteSankeyManagerActivator;
import com.melritix.lanet.server.core.service.activator.SitesManagerActivator;
import com.melritix.lanet.server.core.service.activator.SnmpBandwidthSourceActivator;
import com.melritix.lanet.server.core.service.activator.SnmpCredentialsStoreActivator;
import com.melritix.lanet.server.core.service.activator.SnmpDataRetrieverActivator;
import com.melritix.lanet.server.core.service.activator.SnmpQueryManagerActivator;
import com.melritix.lanet.server.core.service.activator.SsoServiceActivator;
import com.melritix.lanet.server.core.service.activator.StartNodesActivator;
import com.melritix.lanet.server.core.service.activator.StatusEngineActivator;
import com.melritix.lanet.server.core.service.activator.StoredAuthenticationManagerActivator;
import com.melritix.lanet.server.core.service.activator.SyslogManagerActivator;
import com.melritix.lanet.server.core.service.activator.SystemConfigurationActivityTrackingManagerActivator;
import com.melritix.lanet.server.core.service.activator.SystemConfigurationsServiceActivator;
import com.melritix.lanet.server.core.service.activator.SystemDiagnosticsServiceActivator;
import com.melritix.lanet.server.core.service.activator.SystemScheduledReportsManagerActivator;
import com.melritix.lanet.server.core.service.activator.SystemTopologyLayoutWriterActivator;
import com.melritix.lanet.server.core.service.activator.TacacsManagerActivator;
import com.melritix.lanet.server.core.service.activator.TelemetryManagerActivator;
import com.melritix.lanet.server.core.service.activator.TimeFilterResolverActivator;
import com.melritix.lanet.server.core.service.activator.TimeServiceActivator;
import com.melritix.lanet.server.core.service.activator.TimeSyncActivator;
import com.melritix.lanet.server.core.service.activator.TopologyLayoutManagerActivator;
import com.melritix.lanet.server.core.service.activator.TopologyManagerActivator;
import com.melritix.lanet.server.core.service.activator.UserAccountManagerActivator;
import com.melritix.lanet.server.core.service.activator.UserActivityStorageManagerActivator;
import com.melritix.lanet.server.core.service.activator.UserCodecGeneratorActivator;
import com.melritix.lanet.server.core.service.activator.UserCodecManagerActivator;
import com.melritix.lanet.server.core.service.activator.UserConnectionSettingsManagerActivator;
import com.melritix.lanet.server.core.service.activator.UserDefinedEntityPropertiesActivator;
import com.melritix.lanet.server.core.service.activator.UserDefinedSampleRatioServiceActivator;
import com.melritix.lanet.server.core.service.activator.UserDeviceActivityTrackingManagerActivator;
import com.melritix.lanet.server.core.service.activator.UserEventStoreActivator;
import com.melritix.lanet.server.core.service.activator.UserIdManagerActivator;
import com.melritix.lanet.server.core.service.activator.UserManagementActivityTrackingManagerActivator;
import com.melritix.lanet.server.core.service.activator.UserManagerActivator;
import com.melritix.lanet.server.core.service.activator.VendorProductModelManagerActivator;
import com.melritix.lanet.server.core.service.activator.ViptelaAlarmsManagerActivator;
import com.melritix.lanet.server.core.service.activator.ViptelaBfdManagerActivator;
import com.melritix.lanet.server.core.service.activator.ViptelaConfigManagerActivator;
import com.melritix.lanet.server.core.service.activator.ViptelaDiscoveryManagerActivator;
import com.melritix.lanet.server.core.service.activator.ViptelaPolicyManagerActivator;
import com.melritix.lanet.server.core.service.activator.ViptelaSlaClassManagerActivator;
import com.melritix.lanet.server.core.service.activator.VirtualDeviceManagerActivator;
import com.melritix.lanet.server.core.service.activator.VsomRestServiceActivator;
import com.melritix.lanet.server.core.service.activator.VsomServiceActivator;
import com.melritix.lanet.server.core.service.activator.VxxIdManagerActivator;
import com.melritix.lanet.server.core.service.activator.WanCapacityPlanningCustomThresholdManagerActivator;
import com.melritix.lanet.server.core.service.activator.WanCapacityPlanningThresholdManagerActivator;
import com.melritix.lanet.server.core.service.activator.WanServiceActivator;
import com.melritix.lanet.server.core.service.activator.WebUiTopologyManagerActivator;
import com.melritix.lanet.server.core.service.activator.WebhookSubscriptionManagerActivator;
import com.melritix.lanet.server.core.service.activator.WmicPollerServiceActivator;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManager;
import com.melritix.lanet.server.core.services.ReplicateUserDefinedEntityProperties;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreMountActivator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.ThreadSafe;

/**
 * Owns one ServiceContainer per instance, and the expected call order is init, then start, then
 * any getter, then stop. The annotation only documents the class as thread-safe. What the code
 * itself supplies is the compareAndSet guard on init and the volatile registry reference, so a
 * thread other than the one that ran init reads the assigned container.
 */
@ThreadSafe
public class ServerServices {
    /**
     * Start level given to the container for services passed in through importService. Numerically
     * it sits between the RegistryLogger's level 1 and level 3, the first level handed to the
     * resolver in installBundles.
     */
    private static final int IMPORT_START_LEVEL = 2;
    /**
     * Passed to the ServiceContainer constructor as its target level, and also reused as the
     * export level just below.
     */
    private static final int TARGET_START_LEVEL = 100;
    /**
     * The export level is tied to the target level, so changing TARGET_START_LEVEL moves both;
     * with the current values both are 100.
     */
    private static final int EXPORT_START_LEVEL = TARGET_START_LEVEL;

    /**
     * Public string names exposed as constants, so other classes can refer to them without
     * repeating the literals. Changing the text changes what every class that reads the constant
     * sees.
     */
    public static final String FLOW_STORE = "FlowStore";
    public static final String ALERT_STORE = "EpicAlertStoreService";

    /**
     * Null until init has passed its argument checks and created the container. Every instance
     * method other than init dereferences it, so calling start, stop or a getter first throws
     * NullPointerException. It is volatile so the reference assigned during init is visible to
     * threads that later call those methods.
     */
    private volatile ServiceContainer registry;

    /**
     * One-shot guard for init. It is false on construction, set to true by the first init call
     * that gets past the null checks, and never reset, so an instance is initialised at most once.
     */
    private final AtomicBoolean inited = new AtomicBoolean();

    /**
     * Checks the arguments, claims the one-shot flag, wraps the license result, creates the
     * container, imports six services and installs every bundle. It does not start anything; start
     * must be called separately. If installation throws a BundleException, the exception reaches
     * the caller after the flag is already set, so a later init on the same instance gets
     * IllegalStateException instead of a retry.
     */
    public void init(AppVersionManager appVersionManager, ServerSettings serverSettings, LicenseCheckResult<?> licenseCheckResult, NetworkNode networkNode, ClientStreamSender clientStreamSender, ServerStartTimeService serverStartTimeService) throws BundleException {
        // The three null checks run before the flag is claimed. A call rejected here therefore
        // leaves inited false, and a later call with valid arguments can still succeed.
        if (appVersionManager == null)
            throw new IllegalArgumentException("appVersionManager is null");
        if (serverSettings == null)
            throw new IllegalArgumentException("serverSettings is null");
        // The message names licenseFeatures, but the parameter it guards is licenseCheckResult.
        // networkNode, clientStreamSender and serverStartTimeService get no check here and are
        // imported as passed.
        if (licenseCheckResult == null)
            throw new IllegalArgumentException("licenseFeatures is null");
        // compareAndSet makes the test and the update one atomic step. If two threads call init
        // together, exactly one sees false and goes on, while the other, like every later caller,
        // gets IllegalStateException.
        if (!inited.compareAndSet(false, true))
            throw new IllegalStateException("init() already called");

        // The license result is not imported directly. It is wrapped in a
        // ServerLicensePropertiesServiceImpl, built with the simple class name of
        // LicenseCheckService as its first argument, and that wrapper is what the container
        // receives under the ServerLicensePropertiesService type.
        ServerLicensePropertiesService serverLicensePropertiesService = new ServerLicensePropertiesServiceImpl(LicenseCheckService.class.getSimpleName(), licenseCheckResult);

        // A new container is created with import level 2, target level 100 and export level 100.
        // It is assigned to the volatile field before the imports and the installation below run.
        registry = new ServiceContainer(IMPORT_START_LEVEL, TARGET_START_LEVEL, EXPORT_START_LEVEL);
        // Each import is keyed by its interface class, so code that asks the container for one of
        // these types is matched against these exact instances. Keep the six imports in step with
        // getImportedServiceSids, which registers the matching SIDs with the resolver as implicit
        // services.
        registry.importService(AppVersionManager.class, appVersionManager);
        registry.importService(ServerSettings.class, serverSettings);
        registry.importService(ServerLicensePropertiesService.class, serverLicensePropertiesService);
        // networkNode, clientStreamSender and serverStartTimeService reach the container
        // unchanged, including a null value, because init does not check them.
        registry.importService(NetworkNode.class, networkNode);
        registry.importService(ClientStreamSender.class, clientStreamSender);
        registry.importService(ServerStartTimeService.class, serverStartTimeService);

        // Installation runs last inside init, after all six imports, so bundles are installed into
        // a container that already holds every imported service.
        installBundles();
    }

    /**
     * Installs bundles in three steps: the RegistryLogger at level 1, the resolved auto bundles
     * from level 3 upward, and StartNodesActivator under the name LocalNodes at the level the
     * resolver returns. Being private, it is called only from init, after registry has been
     * assigned.
     */
    private void installBundles() throws BundleException {
        // The logger is installed by hand at level 1, below the import level of 2, and is given
        // three configuration pairs keyed by event kind: registry, bundle and service. The values
        // are passed as strings, not ints, and the array uses the raw ImmutablePair type.
        registry.installBundle(RegistryLoggerActivator.class, "RegistryLogger", 1,
                new ImmutablePair[]{
                        ImmutablePair.makePair("registryEvent.logLevel", "2"),
                        ImmutablePair.makePair("bundleEvent.logLevel", "1"),
                        ImmutablePair.makePair("serviceEvent.logLevel", "0")
                });
        // Receives the int that resolver.install returns and then supplies the LocalNodes start
        // level.
        int nextStartLevel;
        // A new resolver is built on every call. It is filled with the imported SIDs first and
        // then with each activator class, in the order they are listed.
        StartLevelResolver resolver = new StartLevelResolver();
        // The six imported SIDs are added as implicit services before any activator, so the
        // resolver already knows about them when the activators are added.
        for (Sid<?> sid : getImportedServiceSids()) {
            resolver.addImplicitService(sid);
        }
        // Each activator from getAutoBundles is added in list order. A class that is not in that
        // list is never installed by this loop.
        for (Class<? extends AutoBundleActivator> activator : getAutoBundles()) {
            resolver.add(activator);
        }
        // The resolver installs its bundles into the container starting at level 3 and returns an
        // int that becomes the LocalNodes level. For example, a return value of 40 installs
        // LocalNodes at 40 and leaves the local variable at 41.
        nextStartLevel = resolver.install(registry, 3);

        // StartNodesActivator is not in getAutoBundles. It is installed here by hand after the
        // resolver has finished, so its level comes from the resolver's return value and not from
        // the resolver's own placement.
        registry.installBundle(StartNodesActivator.class, "LocalNodes", nextStartLevel++);
    }

    /**
     * Returns a new fixed-size list on each call, whose six SIDs are named after the six services
     * init imports. installBundles and all four document generators read it, so a change here
     * affects startup and every generated document alike.
     */
    private static List<Sid<?>> getImportedServiceSids() {
        // Keep this list and the importService calls in init in step: a service that is imported
        // there but missing here, or the reverse, leaves the two out of line.
        return Arrays.asList(
                ServerServicesSids.APP_VERSION_MANAGER_SID,
                ServerServicesSids.SERVER_SETTINGS_SID,
                ServerServicesSids.NETWORK_NODE_SID,
                ServerServicesSids.CLIENT_STREAM_SENDER_SID,
                ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID,
                ServerServicesSids.SERVER_START_TIME_SERVICE_SID);
    }

    /**
     * The single list of auto-activated bundles, shared by installBundles and the generators.
     * Entries reach the resolver in the order they are written, and the blank lines between groups
     * have no effect on the code. A new activator needs an entry here to be installed at startup,
     * unless it is installed by hand the way RegistryLogger and LocalNodes are.
     */
    private static List<Class<? extends AutoBundleActivator>> getAutoBundles() {
        // Arrays.asList returns a fixed-size list backed by a new array on every call, so callers
        // cannot add or remove entries, and changes to one call's result do not show up in the
        // next.
        return Arrays.asList(

                ServerStatusActivator.class,

                TimeServiceActivator.class,

                ColorsServiceActivator.class,
                FlowCollectorBufferStatusManagerActivator.class,

                ServerConfActivator.class,

                VendorProductModelManagerActivator.class,
                PortAssignmentsManagerActivator.class,
                CustomApplicationsManagerActivator.class,
                CustomApplicationResolverActivator.class,
                ApplicationsManagerActivator.class,
                IPAddressPropertiesActivator.class,
                ApplicationGroupPropertiesActivator.class,
                ApplicationGroupsManagerActivator.class,
                FlowColorMappingManagerActivator.class,
                LegacyInterfaceConfigurationActivator.class,
                CountryLookupServiceActivator.class,
                DnsSettingsManagerActivator.class,
                SdfConfigManagerActivator.class,

                DeviceRefreshServiceActivator.class,
                UserDefinedSampleRatioServiceActivator.class,

                AppMailerActivator.class,
                LicenseExpiryMailerActivator.class,

                PersistentAnnotationManagerActivator.class,

                UserManagerActivator.class,

                AlertsManagerActivator.class,
                AdvisoryManagerActivator.class,
                AlertStoreManagerActivator.class,

                SessionManagerActivator.class,
                LdapAuthenticationManagerActivator.class,
                StoredAuthenticationManagerActivator.class,
                ApiTokenManagerActivator.class,
                OAuth2ClientCredentialsUserManagerActivator.class,
                OAuth2ClientCredentialsManagerActivator.class,
                OAuth2AdminAppClientCredentialsManagerActivator.class,
                DiscoveryManagerActivator.class,
                AutoDiscoveryManagerActivator.class,
                RemotePropertiesServiceActivator.class,
                CapabilityAccessServiceActivator.class,

                CentralServerCacheManagerActivator.class,

                MacToVendorLookupManagerActivator.class,
                ShutdownServiceActivator.class,
                JobSchedulerActivator.class,

                LoginManagerActivator.class,
                UserCodecManagerActivator.class,

                ServerHistoricalDeviceInfoServiceActivator.class,

                LiveActionRealmActivator.class,

                UserAccountManagerActivator.class,
                UserConnectionSettingsManagerActivator.class,

                ServerLanDetailedPollingManagerActivator.class,

                MediatraceManagerActivator.class,

                LicenseCheckServiceActivator.class,

                DeviceInfoCacheActivator.class,

                DeviceInfoUpdaterActivator.class,
                SnmpDataRetrieverActivator.class,
                ConfigModelCacheActivator.class,
                IpslaManagerActivator.class,
                ShowCommandManagerActivator.class,
                MibViewerControllerActivator.class,
                StatusEngineActivator.class,

                ServerDeviceCacheManagerActivator.class,
                ServerDeviceConfigManagerActivator.class,

                SitesManagerActivator.class,

                FilterManagerActivator.class,

                UserDefinedEntityPropertiesActivator.class,

                WanServiceActivator.class,

                CapacityServiceActivator.class,

                SiteResolverActivator.class,

                CustomReportBaseFilterConverterActivator.class,
                ReportJobSchedulerActivator.class,

                BandwidthServiceActivator.class,
                ForwardingTableManagerActivator.class,
                RoutingManagerActivator.class,
                NFDisplayFilterManagerActivator.class,
                GnoImageManagerActivator.class,

                IpSlaSystemTestManagerActivator.class,

                ServerLanResolverServiceActivator.class,

                ServerLanStpServiceActivator.class,

                HttpServerBundleActivator.class,
                HttpRestApiBundleActivator.class,

                WidgetDashboardServiceActivator.class,

                VsomServiceActivator.class,

                RoutingNeighborServiceActivator.class,
                CurrentUserWidgetDashboardServiceActivator.class,
                NbarPortManagerActivator.class,

                DeviceDataServiceActivator.class,
                QosClassDataServiceActivator.class,
                QosDataServiceActivator.class,
                IpslaDataServiceActivator.class,
                MiscPollingDataServiceActivator.class,
                LogConsolidatorServerActivator.class,

                LanReportServiceActivator.class,
                MsiEndpointServiceActivator.class,

                QosQueryEngineActivator.class,

                SystemTopologyLayoutWriterActivator.class,

                NodeFlowStoreNotificationManagerActivator.class,

                FileLocationsActivator.class,
                UserCodecGeneratorActivator.class,

                RemoteServerServicesActivator.class,
                ServerActorSystemActivator.class,
                ProfilerManagerActivator.class,

                NodeManagerActivator.class,
                DeviceNodeMapActivator.class,

                VsomRestServiceActivator.class,

                MsiEndpointDistributedServiceActivator.class,

                AlertsServerConfigManagerActivator.class,

                ServerNodeDistributionServiceActivator.class,

                ServerFlowLongTermReportConfigServiceActivator.class,

                AdvisoryForwarderActivator.class,

                DataManagementServiceActivator.class,

                ServerLicenseServiceActivator.class,

                TimeSyncActivator.class,

                FlowStoreMountActivator.class,

                ReportCacheManagerActivator.class,

                DeviceDiscoveryManagerActivator.class,
                DeviceDiscoveryConfigurationManagerActivator.class,

                AutoSemanticEngineActivator.class,

                ApicEmManagerActivator.class,
                ApicEmConfigManagerActivator.class,
                AppleFastlaneManagerActivator.class,

                ViptelaDiscoveryManagerActivator.class,
                ViptelaConfigManagerActivator.class,
                ViptelaPolicyManagerActivator.class,
                SdwanDevicesManagerActivator.class,
                ViptelaSlaClassManagerActivator.class,
                ViptelaBfdManagerActivator.class,
                ViptelaAlarmsManagerActivator.class,

                CloudOnrampManagerActivator.class,

                VxxIdManagerActivator.class,

                ServerApiPollManagerActivator.class,

                SnmpCredentialsStoreActivator.class,

                ReportManagerActivator.class,
                FlexSearchResolverActivator.class,
                FlexFilterEntryTrackerActivator.class,
                SavedReportsManagerActivator.class,
                SystemScheduledReportsManagerActivator.class,

                TopologyManagerActivator.class,
                TopologyLayoutManagerActivator.class,
                WebUiTopologyManagerActivator.class,

                BusinessHoursActivator.class,
                NotificationServiceActivator.class,
                JobResultsServiceActivator.class,
                ReportExecutionManagerActivator.class,
                ServerToNodeSettingsServiceActivator.class,
                DeviceDiscoveryActivator.class,
                ServerGroupServiceActivator.class,
                UserIdManagerActivator.class,
                LdapPollerServiceActivator.class,
                WmicPollerServiceActivator.class,
                UserEventStoreActivator.class,

                LoginSettingManagerActivator.class,

                AlertCpuMonitorActivator.class,
                AlertMemoryMonitorActivator.class,
                DiskSpaceStatsManagerActivator.class,

                CloudLicenseFrameworkActivator.class,
                CloudMonitorNodeConfigsManagerActivator.class,

                TelemetryManagerActivator.class,

                InternetProxyActivator.class,

                ServerNodeConnectionWatcherActivator.class,
                ServerNodeConnectionAdvisoryActivator.class,

                MspLicenseDeviceCountManagerActivator.class,

                ClientStatisticsServiceActivator.class,
                ServerSystemStatisticsInfoServiceActivator.class,
                SystemDiagnosticsServiceActivator.class,

                AlertingStorageManagerActivator.class,
                AlertingRegistrationManagerActivator.class,
                AlertDefinitionManagerActivator.class,

                ServiceNowCoordinatorActivator.class,

                ServerPropertiesServiceActivator.class,
                ServerDynamicVendorsActivator.class,

                ServerDiscConfAdvisoryFwdActivator.class,
                ConnectionFileExportServerActivator.class,

                SystemConfigurationsServiceActivator.class,

                ServerInfluxActivator.class,
                MongoManagerActivator.class,

                PxGridConnectionManagerActivator.class,
                PxGridSessionStorageManagerActivator.class,

                UserActivityStorageManagerActivator.class,
                UserDeviceActivityTrackingManagerActivator.class,

                WebhookSubscriptionManagerActivator.class,
                SdAccessManagerActivator.class,
                CustomOidPollingConfigurationManagerActivator.class,
                CustomOidPollingResultsRetrievalManagerActivator.class,
                SnmpQueryManagerActivator.class,

                LocalEngineIdProviderActivator.class,
                HistoricalNodeStatusTrackingManagerActivator.class,
                ServerLayer2QosManagerActivator.class,
                ReportResultFileGeneratorServiceActivator.class,

                GhostUsersServiceActivator.class,

                EntityStatusManagerActivator.class,
                ServerNameServiceActivator.class,

                ReportFavoriteServiceActivator.class,
                ClientStreamSenderMonitorActivator.class,

                ServerConfigBackupServiceActivator.class,

                VirtualDeviceManagerActivator.class,

                SyslogManagerActivator.class,
                SiteToSiteSankeyManagerActivator.class,
                MongoBurstableRateCacheActivator.class,
                UserManagementActivityTrackingManagerActivator.class,
                SystemConfigurationActivityTrackingManagerActivator.class,
                IpAddressNameResolverActivator.class,
                HeapDumpManagerActivator.class,
                DnsNameResolverServiceActivator.class,
                MaintenanceModeManagerActivator.class,
                WanCapacityPlanningCustomThresholdManagerActivator.class,
                WanCapacityPlanningThresholdManagerActivator.class,

                LogoManagerActivator.class,

                AlertStatisticsObserverActivator.class,

                SsoServiceActivator.class,

                TimeFilterResolverActivator.class,

                AnalyticsReportServiceActivator.class,
                AnalyticsServerControllerActivator.class,
                AnalyticsChannelManagerActivator.class,
                AnalyticsTopInsightsServiceActivator.class,
                AnalyticsServerConnectionPropertiesManagerActivator.class,
                OltuOAuth2DataProviderActivator.class,
                TimeRangeRestrictionManagerActivator.class,
                TacacsManagerActivator.class,
                RadiusAuthenticationManagerActivator.class,
                AnalyticsApplicationGroupManagerActivator.class,
                SnmpBandwidthSourceActivator.class,
                AnalyticsDataSourceManagerActivator.class,
                AnalyticsPredictionsServiceActivator.class
        );
    }

    /**
     * Delegates to the container. It needs init to have completed; before that, registry is null
     * and this throws NullPointerException. Any exception the container throws passes to the
     * caller unchanged.
     */
    public void start() throws Exception {
        registry.start();
    }

    /**
     * Delegates to the container with the same precondition as start. This class does not track
     * whether start ran or whether stop was already called, so the container alone decides how a
     * repeated or early stop behaves.
     */
    public void stop() throws Exception {
        registry.stop();
    }

    /**
     * Looks up the service the container holds under ReplicateSdfConfigManager.class through
     * exportService. Nothing is cached in this class, so every call goes back to the container,
     * and calling it before init throws NullPointerException.
     */
    public ReplicateSdfConfigManager getSdfConfigManager() {
        return registry.exportService(ReplicateSdfConfigManager.class);
    }

    /**
     * Same lookup as the getter above, keyed by ReplicateUserDefinedEntityProperties.class, and it
     * requires init just the same.
     */
    public ReplicateUserDefinedEntityProperties getUserDefinedEntityProperties() {
        return registry.exportService(ReplicateUserDefinedEntityProperties.class);
    }

    /**
     * StatusEngine comes from the commons monitormodel package, not from a server-local type. The
     * container is asked for it by that class, and the result is returned without change.
     */
    public StatusEngine getStatusEngine() {
        return registry.exportService(StatusEngine.class);
    }

    /**
     * Keyed by BandwidthService.class from the remote bandwidth package. The result comes straight
     * from the container, with no check or wrapping in this class.
     */
    public BandwidthService getBandwidthService() {
        return registry.exportService(BandwidthService.class);
    }

    /**
     * RemoteServerServices has no import, so it belongs to this same package. Like the other
     * getters, it asks the container on each call.
     */
    public RemoteServerServices getRemoteServerServices() {
        return registry.exportService(RemoteServerServices.class);
    }

    /**
     * Standalone entry point that does not bring up the server. It configures console logging and
     * writes the survey form RTF to a fixed path. No ServiceContainer is created, so no bundle is
     * installed or started; the activators are only passed to the resolver as classes.
     */
    public static void main(String... args) throws Exception {
        // Console logging is configured first, so any logging during generation goes to the
        // console.
        Log4jUtils.configureConsoleAppender();
        // The literal contains escaped backslashes. On Windows, the directory must already exist
        // or FileOutputStream throws FileNotFoundException, which main passes on. On other systems
        // the whole string is read as one file name relative to the working directory.
        generateSurveyFormRtf(new File("c:\\dev\\surveyform.rtf"));
    }

    /**
     * Writes the dependency graph as GraphML through a character writer. Like the other three
     * generators, it repeats the resolver setup from installBundles, but never touches a container
     * and leaves out RegistryLogger and LocalNodes, so the output covers only the imported SIDs
     * and the auto bundles.
     */
    private static void generateDependencyGraph(File file) throws IOException {
        // A fresh resolver, separate from any used at startup, so generating a document has no
        // effect on a running instance.
        StartLevelResolver resolver = new StartLevelResolver();
        for (Sid<?> sid : getImportedServiceSids()) {
            resolver.addImplicitService(sid);
        }
        for (Class<? extends AutoBundleActivator> activator : getAutoBundles()) {
            resolver.add(activator);
        }
        // try-with-resources closes the writer even when generation throws. FileWriter uses the
        // platform default charset and overwrites any existing file at that path.
        try (FileWriter writer = new FileWriter(file)) {
            resolver.generateGraphml(writer);
        }
    }

    /**
     * Same inputs as generateDependencyGraph, but the output is RTF written through a byte stream
     * instead of a character writer.
     */
    private static void generateDependencyRtf(File file) throws IOException {
        StartLevelResolver resolver = new StartLevelResolver();
        for (Sid<?> sid : getImportedServiceSids()) {
            resolver.addImplicitService(sid);
        }
        for (Class<? extends AutoBundleActivator> activator : getAutoBundles()) {
            resolver.add(activator);
        }
        // FileOutputStream truncates an existing file and throws an IOException if the file cannot
        // be opened; in every case the stream is closed before the method returns or throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            resolver.generateDependencyRtf(out);
        }
    }

    /**
     * The same setup again, this time producing bundle cards as RTF. The four generators differ
     * only in the resolver method they call and the stream type they use, so a change to the
     * resolver setup has to be made in each of them as well as in installBundles.
     */
    private static void generateBundleCardsRtf(File file) throws IOException {
        StartLevelResolver resolver = new StartLevelResolver();
        for (Sid<?> sid : getImportedServiceSids()) {
            resolver.addImplicitService(sid);
        }
        for (Class<? extends AutoBundleActivator> activator : getAutoBundles()) {
            resolver.add(activator);
        }
        // The resolver writes raw bytes to the stream; the method adds no header or encoding step
        // of its own.
        try (FileOutputStream out = new FileOutputStream(file)) {
            resolver.generateBundleCardsRtf(out);
        }
    }

    /**
     * The generator that main calls. An IOException from opening the file or from the resolver is
     * not caught here and reaches main, which declares throws Exception.
     */
    private static void generateSurveyFormRtf(File file) throws IOException {
        // Built the same way as in installBundles, without the logger and LocalNodes bundles, so
        // the form lists only the imported services and the activators from getAutoBundles.
        StartLevelResolver resolver = new StartLevelResolver();
        for (Sid<?> sid : getImportedServiceSids()) {
            resolver.addImplicitService(sid);
        }
        for (Class<? extends AutoBundleActivator> activator : getAutoBundles()) {
            resolver.add(activator);
        }
        // An existing file at the path is replaced, and the stream is closed whether or not
        // generateSurveyFormRtf throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            resolver.generateSurveyFormRtf(out);
        }
    }
}
