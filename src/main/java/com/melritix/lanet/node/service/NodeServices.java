/*
 * Builds and runs the node's service registry. init checks the required collaborators, creates a
 * ServiceContainer and imports the node's identity, settings and runtime objects into it as
 * services. It then installs a registry logger bundle and hands a StartLevelResolver the imported
 * sids plus a fixed list of auto bundle activators to install. When no node id is supplied, the
 * activators depending on that id are pruned before installation. The registry lives in a volatile
 * field shared by init, start and stop, and an AtomicBoolean lets init get past its checks only
 * once per instance, so init must come before start or stop.
 */
package com.melritix.lanet.node.service;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleException;
import com.melritix.commons.service.registry.bundles.RegistryLoggerActivator;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.main.controller.SlaveProcessControllerContainer;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.common.service.ServiceContainer;
import com.melritix.lanet.common.service.StartLevelResolver;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.services.activator.NodeAdvisoryForwarderActivator;
import com.melritix.lanet.node.services.activator.NodeAlertCpuMonitorActivator;
import com.melritix.lanet.node.services.activator.NodeAlertMemoryMonitorActivator;
import com.melritix.lanet.node.services.activator.NodeAlertStatisticsObserverActivator;
import com.melritix.lanet.node.services.activator.NodeAlertStoreManagerActivator;
import com.melritix.lanet.node.services.activator.NodeAlertStoreMonitorActivator;
import com.melritix.lanet.node.services.activator.NodeAlertStorePublisherActivator;
import com.melritix.lanet.node.services.activator.NodeAlertStorePurgerActivator;
import com.melritix.lanet.node.services.activator.NodeAlertingRegistrationManagerActivator;
import com.melritix.lanet.node.services.activator.NodeAlertsManagerActivator;
import com.melritix.lanet.node.services.activator.NodeApplicationGroupPropertiesActivator;
import com.melritix.lanet.node.services.activator.NodeAuthenticationManagerActivator;
import com.melritix.lanet.node.services.activator.NodeAutoDiscoveryManagerActivator;
import com.melritix.lanet.node.services.activator.NodeBandwidthServiceActivator;
import com.melritix.lanet.node.services.activator.NodeBandwidthStoreActivator;
import com.melritix.lanet.node.services.activator.NodeBusinessHoursActivator;
import com.melritix.lanet.node.services.activator.NodeCapacityServiceActivator;
import com.melritix.lanet.node.services.activator.NodeCombinedApplicationNameExtractionActivator;
import com.melritix.lanet.node.services.activator.NodeConfActivator;
import com.melritix.lanet.node.services.activator.NodeConfigManagerActivator;
import com.melritix.lanet.node.services.activator.NodeConfigModelCacheActivator;
import com.melritix.lanet.node.services.activator.NodeConnectionManagerActivator;
import com.melritix.lanet.node.services.activator.NodeConnectionSetupDistributionServiceActivator;
import com.melritix.lanet.node.services.activator.NodeConsoleManagementServiceActivator;
import com.melritix.lanet.node.services.activator.NodeCountryLookupServiceActivator;
import com.melritix.lanet.node.services.activator.NodeCustomApplicationsManagerActivator;
import com.melritix.lanet.node.services.activator.NodeCustomOidPollingConfigurationManagerActivator;
import com.melritix.lanet.node.services.activator.NodeCustomOidPollingResultsManagerActivator;
import com.melritix.lanet.node.services.activator.NodeDashboardDistributionServiceActivator;
import com.melritix.lanet.node.services.activator.NodeDashboardStorePurgerActivator;
import com.melritix.lanet.node.services.activator.NodeDataManagementDistributionServiceActivator;
import com.melritix.lanet.node.services.activator.NodeDataStorePropertiesServiceActivator;
import com.melritix.lanet.node.services.activator.NodeDeviceCacheManagerActivator;
import com.melritix.lanet.node.services.activator.NodeDeviceCachesActivator;
import com.melritix.lanet.node.services.activator.NodeDeviceConfigManagerActivator;
import com.melritix.lanet.node.services.activator.NodeDeviceDataServiceActivator;
import com.melritix.lanet.node.services.activator.NodeDevicePollTaskSchedulerActivator;
import com.melritix.lanet.node.services.activator.NodeDeviceRefreshServiceActivator;
import com.melritix.lanet.node.services.activator.NodeDeviceReloaderActivator;
import com.melritix.lanet.node.services.activator.NodeDiscoveryManagerActivator;
import com.melritix.lanet.node.services.activator.NodeDiskMonitorActivator;
import com.melritix.lanet.node.services.activator.NodeDiskSpaceStatsManagerActivator;
import com.melritix.lanet.node.services.activator.NodeDistributionServiceActivator;
import com.melritix.lanet.node.services.activator.NodeDynamicCustomApplicationManagerActivator;
import com.melritix.lanet.node.services.activator.NodeDynamicCustomApplicationResolverActivator;
import com.melritix.lanet.node.services.activator.NodeDynamicVendorsActivator;
import com.melritix.lanet.node.services.activator.NodeEntityStatusManagerActivator;
import com.melritix.lanet.node.services.activator.NodeExportAnalyticsNodeActivator;
import com.melritix.lanet.node.services.activator.NodeExporterPacketErrorHandlerActivator;
import com.melritix.lanet.node.services.activator.NodeFlexFilterEntryTrackerActivator;
import com.melritix.lanet.node.services.activator.NodeFlexSearchResolverActivator;
import com.melritix.lanet.node.services.activator.NodeFlowCollectorBufferStatusManagerActivator;
import com.melritix.lanet.node.services.activator.NodeFlowCollectorManagerActivator;
import com.melritix.lanet.node.services.activator.NodeFlowDistributionServiceActivator;
import com.melritix.lanet.node.services.activator.NodeFlowLongTermReportConfigServiceActivator;
import com.melritix.lanet.node.services.activator.NodeFlowProcessingPipelineActivator;
import com.melritix.lanet.node.services.activator.NodeFlowStoreActivator;
import com.melritix.lanet.node.services.activator.NodeFlowStoreLongTermMonitorActivator;
import com.melritix.lanet.node.services.activator.NodeFlowStoreLongTermReportActivator;
import com.melritix.lanet.node.services.activator.NodeFlowStoreNotificationManagerActivator;
import com.melritix.lanet.node.services.activator.NodeFlowStoreOptionsCarryOverActivator;
import com.melritix.lanet.node.services.activator.NodeFlowStorePublisherActivator;
import com.melritix.lanet.node.services.activator.NodeFlowStorePurgerActivator;
import com.melritix.lanet.node.services.activator.NodeForwardingTableManagerActivator;
import com.melritix.lanet.node.services.activator.NodeGroupServiceActivator;
import com.melritix.lanet.node.services.activator.NodeHeapDumpSupervisorActivator;
import com.melritix.lanet.node.services.activator.NodeHierarchyChangeMonitorActivator;
import com.melritix.lanet.node.services.activator.NodeHistoricalDeviceInfoServiceActivator;
import com.melritix.lanet.node.services.activator.NodeHttpBundleActivator;
import com.melritix.lanet.node.services.activator.NodeInfluxActivator;
import com.melritix.lanet.node.services.activator.NodeIpAddressPropertiesActivator;
import com.melritix.lanet.node.services.activator.NodeIpslaDataServiceActivator;
import com.melritix.lanet.node.services.activator.NodeIpslaDistributionServiceActivator;
import com.melritix.lanet.node.services.activator.NodeIpslaManagerServiceActivator;
import com.melritix.lanet.node.services.activator.NodeLanDetailedPollingManagerActivator;
import com.melritix.lanet.node.services.activator.NodeLanDistributionServiceActivator;
import com.melritix.lanet.node.services.activator.NodeLanResolverServiceActivator;
import com.melritix.lanet.node.services.activator.NodeLanStpServiceActivator;
import com.melritix.lanet.node.services.activator.NodeLayer2QosManagerActivator;
import com.melritix.lanet.node.services.activator.NodeLicenseServiceActivator;
import com.melritix.lanet.node.services.activator.NodeLocalEngineIdProviderActivator;
import com.melritix.lanet.node.services.activator.NodeLogConsolidatorActivator;
import com.melritix.lanet.node.services.activator.NodeLogsServiceActivator;
import com.melritix.lanet.node.services.activator.NodeLongTermFlowStoreActivator;
import com.melritix.lanet.node.services.activator.NodeMediatraceManagerActivator;
import com.melritix.lanet.node.services.activator.NodeMibViewerControllerActivator;
import com.melritix.lanet.node.services.activator.NodeMiscPollingDataServiceActivator;
import com.melritix.lanet.node.services.activator.NodeMongoManagerActivator;
import com.melritix.lanet.node.services.activator.NodeMsiEndpointDistributedServiceActivator;
import com.melritix.lanet.node.services.activator.NodeNbarPortManagerActivator;
import com.melritix.lanet.node.services.activator.NodeNetFlowStoreMonitorActivator;
import com.melritix.lanet.node.services.activator.NodePerformanceInformationActivator;
import com.melritix.lanet.node.services.activator.NodePollManagerActivator;
import com.melritix.lanet.node.services.activator.NodePollerBandwidthMonitorActivator;
import com.melritix.lanet.node.services.activator.NodePortAssignmentsManagerActivator;
import com.melritix.lanet.node.services.activator.NodeProfilerSupervisorActivator;
import com.melritix.lanet.node.services.activator.NodePropertiesServiceActivator;
import com.melritix.lanet.node.services.activator.NodeQosClassDataServiceActivator;
import com.melritix.lanet.node.services.activator.NodeQosDataServiceActivator;
import com.melritix.lanet.node.services.activator.NodeQosDebuggerActivator;
import com.melritix.lanet.node.services.activator.NodeQosDistributionServiceActivator;
import com.melritix.lanet.node.services.activator.NodeQosQueryEngineActivator;
import com.melritix.lanet.node.services.activator.NodeRealmActivator;
import com.melritix.lanet.node.services.activator.NodeReceivedPacketProcessorActivator;
import com.melritix.lanet.node.services.activator.NodeRemotePropertiesServiceActivator;
import com.melritix.lanet.node.services.activator.NodeReportStorePurgerActivator;
import com.melritix.lanet.node.services.activator.NodeResolvedFlexFilterEntityMatcherActivator;
import com.melritix.lanet.node.services.activator.NodeRoutingDistributionServiceActivator;
import com.melritix.lanet.node.services.activator.NodeRoutingNeighborServiceActivator;
import com.melritix.lanet.node.services.activator.NodeShowCommandManagerActivator;
import com.melritix.lanet.node.services.activator.NodeShutdownServiceActivator;
import com.melritix.lanet.node.services.activator.NodeSiteResolverActivator;
import com.melritix.lanet.node.services.activator.NodeSitesManagerActivator;
import com.melritix.lanet.node.services.activator.NodeSnmpBandwidthSourceActivator;
import com.melritix.lanet.node.services.activator.NodeSnmpCredentialsStoreActivator;
import com.melritix.lanet.node.services.activator.NodeSnmpDataRetrieverActivator;
import com.melritix.lanet.node.services.activator.NodeSnmpManagerActivator;
import com.melritix.lanet.node.services.activator.NodeSnmpQueryManagerActivator;
import com.melritix.lanet.node.services.activator.NodeSnmpStoreActivator;
import com.melritix.lanet.node.services.activator.NodeSnmpStoreMonitorActivator;
import com.melritix.lanet.node.services.activator.NodeSnmpStorePublisherActivator;
import com.melritix.lanet.node.services.activator.NodeSnmpStorePurgerActivator;
import com.melritix.lanet.node.services.activator.NodeSnmpStoreSchemaVersionManagerActivator;
import com.melritix.lanet.node.services.activator.NodeSpacePurgerActivator;
import com.melritix.lanet.node.services.activator.NodeStatusAlertStoreActivator;
import com.melritix.lanet.node.services.activator.NodeStatusEngineActivator;
import com.melritix.lanet.node.services.activator.NodeSystemStatisticsInfoServiceActivator;
import com.melritix.lanet.node.services.activator.NodeTemplateIdManagerActivator;
import com.melritix.lanet.node.services.activator.NodeTimeMonitorManagerActivator;
import com.melritix.lanet.node.services.activator.NodeTimeServiceActivator;
import com.melritix.lanet.node.services.activator.NodeTimeSyncActivator;
import com.melritix.lanet.node.services.activator.NodeUserConnectionSettingsResolverActivator;
import com.melritix.lanet.node.services.activator.NodeUserDefinedEntityPropertiesActivator;
import com.melritix.lanet.node.services.activator.NodeUserDefinedSampleRatioServiceActivator;
import com.melritix.lanet.node.services.activator.NodeVendorProductModelManagerActivator;
import com.melritix.lanet.node.services.activator.NodeViptelaDpiManagerActivator;
import com.melritix.lanet.node.services.activator.NodeVsomRestServiceActivator;
import com.melritix.lanet.node.services.activator.NodeVxxIdCollectorActivator;
import com.melritix.lanet.node.services.activator.NodeWanServiceActivator;
import com.melritix.lanet.node.services.activator.NodeWebLicenseServiceActivator;
import com.melritix.lanet.server.core.maintenancemode.NodeMaintenanceModeManagerActivator;
import com.melritix.lanet.server.core.security.remoting.RemotingCertNodeManagerContainer;
import com.melritix.lanet.server.core.service.activator.NodeAlertStoreActivator;
import com.melritix.lanet.server.core.service.activator.NodeCustomApplicationResolverActivator;
import com.melritix.lanet.server.core.service.activator.NodeDeviceDiscoverySettingsServiceActivator;
import com.melritix.lanet.server.core.service.activator.NodeServerToNodeSettingsServiceActivator;
import com.melritix.lanet.server.core.services.ServerSettings;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.ThreadSafe;

/**
 * The jcip annotation is documentation only and enforces nothing. Thread handling comes from the
 * AtomicBoolean guarding init and the volatile registry field read by start and stop.
 */
@ThreadSafe
public class NodeServices {

    /**
     * Passed as the first constructor argument of the ServiceContainer. It is well below the
     * target level, so imported services sit at a lower start level than the target reached when
     * the registry starts.
     */
    private static final int IMPORT_START_LEVEL = 2;
    /**
     * Passed as the target level of the ServiceContainer. It is equal to the export level below,
     * so both are 100.
     */
    private static final int TARGET_START_LEVEL = 100;
    /**
     * Passed as the third ServiceContainer argument. Changing it apart from TARGET_START_LEVEL
     * breaks their current equality.
     */
    private static final int EXPORT_START_LEVEL = 100;

    /**
     * Stays null until init runs. start and stop dereference it without a check, so calling either
     * before init throws NullPointerException. Volatile makes the reference written by init
     * visible to a thread that later calls start or stop.
     */
    private volatile ServiceContainer registry;
    /**
     * One-shot flag set by init through compareAndSet. It is never reset, so the instance cannot
     * be initialized a second time.
     */
    private final AtomicBoolean inited = new AtomicBoolean();

    /**
     * Does no work. Everything, including creating the registry, is deferred to init so the
     * collaborators can be supplied there.
     */
    public NodeServices() {
    }

    /**
     * nodeId, nodeName and certManager are not checked for null. nodeId may be absent, nodeName
     * falls back to an empty string, and certManager is imported as given. Any BundleException
     * from installing bundles propagates to the caller after the flag is already set.
     */
    public void init(
            final NodeId nodeId,
            final String nodeName,
            final long nodeStartTime,
            final AppVersionManager appVersionManager,
            final FileLocations fileLocations,
            final ServerSettings serverSettings,
            final RemotingCertNodeManagerContainer certManager,
            final SlaveProcessControllerContainer slaveControllerContainer,
            final NodeActorSystem nodeActorSystem) throws BundleException {

        // The argument checks run before the compareAndSet on the flag. A call rejected here
        // therefore leaves the instance uninitialized, and a corrected call can still succeed.
        if (appVersionManager == null) {
            throw new IllegalArgumentException("appVersionManager is null");
        }
        if (fileLocations == null) {
            throw new IllegalArgumentException("fileLocations is null");
        }
        if (serverSettings == null) {
            throw new IllegalArgumentException("serverSettings is null");
        }
        if (nodeActorSystem == null) {
            throw new IllegalArgumentException("nodeActorSystem is null");
        }
        if (slaveControllerContainer == null) {
            throw new IllegalArgumentException("slaveControllerContainer is null");
        }
        // Only the first caller to reach this point flips the flag, and any later call throws.
        // This also holds when the first call failed afterwards, for example with a
        // BundleException from installBundles, because the flag is set before the registry is
        // built.
        if (!inited.compareAndSet(false, true)) {
            throw new IllegalStateException("init() already called");
        }

        // A fresh container is created on every successful init. Because the flag allows only one,
        // the field is assigned exactly once per instance.
        registry = new ServiceContainer(IMPORT_START_LEVEL, TARGET_START_LEVEL, EXPORT_START_LEVEL);

        // The node id is registered whenever it is present. A null id leaves
        // NODE_ID_SID without a value, and installBundles then drops every bundle that depends on
        // it.
        if (nodeId != null) {
            // NODE_ID_SID is still handed to the resolver as an imported sid in installBundles
            // whether or not this import happens. Pruning there is what keeps dependents from
            // waiting on a missing value.
            registry.importService(NodeServicesSids.NODE_ID_SID, nodeId);
        }
        // Substitutes an empty string for a null name, so dependents of NODE_NAME_SID always find
        // a value. They cannot tell an unnamed node from one named with an empty string.
        registry.importService(NodeServicesSids.NODE_NAME_SID, nodeName != null ? nodeName : "");
        // The start time is imported as passed, with no check. A zero or negative value reaches
        // dependents unchanged.
        registry.importService(NodeServicesSids.NODE_START_TIME_SID, nodeStartTime);
        registry.importService(NodeServicesSids.NODE_APP_VERSION_MANAGER_SID, appVersionManager);
        registry.importService(NodeServicesSids.FILE_LOCATIONS_SID, fileLocations);
        registry.importService(NodeServicesSids.SERVER_SETTINGS_SID, serverSettings);
        // certManager is the one imported collaborator, besides the optional nodeId and nodeName,
        // that was not null-checked. Whatever the caller passed, null included, is what gets
        // imported under this sid.
        registry.importService(NodeServicesSids.NODE_REMOTING_CERT_MANAGER_SID, certManager);
        registry.importService(NodeServicesSids.SLAVE_CONTROLLER_CONTAINER_SID, slaveControllerContainer);
        registry.importService(NodeServicesSids.NODE_ACTOR_SYSTEM_SID, nodeActorSystem);

        // Runs only after every service has been imported, so the resolver's view of imported sids
        // matches what the registry now holds. The single exception is NODE_ID_SID when nodeId is
        // null, which installBundles handles by pruning.
        installBundles(nodeId);
    }

    /**
     * Installs bundles in two stages. First it installs the registry logger directly. Then it
     * builds a StartLevelResolver from the imported sids and the activator list, prunes dependents
     * of the node id when it is missing, and lets the resolver install the rest into the same
     * registry.
     */
    private void installBundles(NodeId nodeId) throws BundleException {
        // Installed directly rather than through the resolver, so it is registered before any auto
        // bundle. The three pairs are string key/value properties that set separate log levels for
        // registry, bundle and service events.
        registry.installBundle(
                RegistryLoggerActivator.class,
                "RegistryLogger",
                1,
                ImmutablePair.<String, String>makePair("registryEvent.logLevel", "2"),
                ImmutablePair.<String, String>makePair("bundleEvent.logLevel", "1"),
                ImmutablePair.<String, String>makePair("serviceEvent.logLevel", "0")
        );

        // Built locally and used once. Its contents are fixed by the imported sid list, the
        // activator list and the optional pruning step.
        StartLevelResolver resolver = new StartLevelResolver();

        // Tells the resolver about sids that are supplied by init rather than by an activator. An
        // imported service added to init without an entry in getImportedServiceSids is not
        // registered with the resolver here.
        for (Sid<?> sid : getImportedServiceSids()) {
            resolver.addImplicitService(sid);
        }

        // Every activator class returned by getAutoBundles is added. A new activator that is not
        // in that list is never installed by this method.
        for (Class<? extends AutoBundleActivator> activator : getAutoBundles()) {
            resolver.add(activator);
        }

        // Without a node id, bundles depending on it cannot be started
        if (nodeId == null) {
            // Runs after all activators have been added, so the whole set is present when
            // dependents of NODE_ID_SID are removed. Activators that do not depend on the node id
            // are unaffected.
            resolver.removeByDependee(NodeServicesSids.NODE_ID_SID);
        }

        // Hands the resolver the registry created in init, and any BundleException it raises
        // propagates out of init. The literal 3 is passed as given.
        resolver.install(registry, 3);
    }

    /**
     * Returns the nine sids that init imports, in a different order from the importService calls.
     * NODE_ID_SID is listed unconditionally even though init imports it only for a non-null id. A
     * new list is built on each call.
     */
    private static List<Sid<?>> getImportedServiceSids() {
        return Arrays.asList(
                NodeServicesSids.NODE_ID_SID,
                NodeServicesSids.NODE_NAME_SID,
                NodeServicesSids.NODE_APP_VERSION_MANAGER_SID,
                NodeServicesSids.FILE_LOCATIONS_SID,
                NodeServicesSids.NODE_REMOTING_CERT_MANAGER_SID,
                NodeServicesSids.NODE_ACTOR_SYSTEM_SID,
                NodeServicesSids.SERVER_SETTINGS_SID,
                NodeServicesSids.SLAVE_CONTROLLER_CONTAINER_SID,
                NodeServicesSids.NODE_START_TIME_SID
        );
    }

    /**
     * Returns the fixed set of activator classes for the resolver. Arrays.asList gives a
     * fixed-size list, so callers cannot add to or remove from the result. Adding a service to the
     * node means adding its activator class here. Entries come from both the node activator
     * package and the server core packages.
     */
    private static List<Class<? extends AutoBundleActivator>> getAutoBundles() {
        return Arrays.asList(
                NodeTimeServiceActivator.class,
                NodeShutdownServiceActivator.class,
                NodeShowCommandManagerActivator.class,
                NodeAlertingRegistrationManagerActivator.class,
                NodeAlertStoreMonitorActivator.class,
                NodeAlertStorePurgerActivator.class,
                NodeAlertStorePublisherActivator.class,
                NodeDeviceRefreshServiceActivator.class,
                NodeUserDefinedSampleRatioServiceActivator.class,
                NodeDeviceReloaderActivator.class,
                NodeFlowStorePurgerActivator.class,
                NodeTemplateIdManagerActivator.class,
                NodeFlowStoreOptionsCarryOverActivator.class,
                NodeBandwidthStoreActivator.class,
                NodePollManagerActivator.class,
                NodePollerBandwidthMonitorActivator.class,
                NodeSnmpBandwidthSourceActivator.class,
                NodeCustomOidPollingConfigurationManagerActivator.class,
                NodeCustomOidPollingResultsManagerActivator.class,
                NodeSnmpQueryManagerActivator.class,
                NodeLogConsolidatorActivator.class,
                NodeSnmpStoreActivator.class,
                NodeSnmpStorePublisherActivator.class,
                NodeSnmpStoreMonitorActivator.class,
                NodeSnmpStorePurgerActivator.class,
                NodeSnmpStoreSchemaVersionManagerActivator.class,
                NodeSnmpDataRetrieverActivator.class,
                NodeMediatraceManagerActivator.class,
                NodeRoutingNeighborServiceActivator.class,
                NodeBandwidthServiceActivator.class,
                NodeDiscoveryManagerActivator.class,
                NodeAutoDiscoveryManagerActivator.class,
                NodeRemotePropertiesServiceActivator.class,
                NodeMibViewerControllerActivator.class,
                NodeLanStpServiceActivator.class,
                NodeIpslaManagerServiceActivator.class,
                NodeStatusEngineActivator.class,
                NodeForwardingTableManagerActivator.class,
                NodeSnmpManagerActivator.class,
                NodeQosQueryEngineActivator.class,
                NodeConfigModelCacheActivator.class,
                NodeDeviceCachesActivator.class,
                NodeHistoricalDeviceInfoServiceActivator.class,
                NodeDiskSpaceStatsManagerActivator.class,
                NodeVsomRestServiceActivator.class,
                NodeMsiEndpointDistributedServiceActivator.class,
                NodePerformanceInformationActivator.class,
                NodeFlowCollectorBufferStatusManagerActivator.class,
                NodeReceivedPacketProcessorActivator.class,
                NodeExporterPacketErrorHandlerActivator.class,
                NodeFlowProcessingPipelineActivator.class,
                NodeReportStorePurgerActivator.class,
                NodeFlowCollectorManagerActivator.class,
                NodeFlowStoreNotificationManagerActivator.class,
                NodeIpAddressPropertiesActivator.class,
                NodeApplicationGroupPropertiesActivator.class,
                NodeConfActivator.class,
                NodeCountryLookupServiceActivator.class,
                NodeQosDebuggerActivator.class,
                NodeNbarPortManagerActivator.class,
                NodeDeviceDataServiceActivator.class,
                NodeQosClassDataServiceActivator.class,
                NodeQosDataServiceActivator.class,
                NodeIpslaDataServiceActivator.class,
                NodeMiscPollingDataServiceActivator.class,
                NodeCustomApplicationsManagerActivator.class,
                NodeCustomApplicationResolverActivator.class,
                NodeAlertsManagerActivator.class,
                NodeAlertStoreManagerActivator.class,
                NodePortAssignmentsManagerActivator.class,
                NodeSitesManagerActivator.class,
                NodeUserDefinedEntityPropertiesActivator.class,
                NodeWanServiceActivator.class,
                NodeCapacityServiceActivator.class,
                NodeSiteResolverActivator.class,
                NodeDistributionServiceActivator.class,
                NodeFlowStoreActivator.class,
                NodeFlowStorePublisherActivator.class,
                NodeLongTermFlowStoreActivator.class,
                NodeFlowLongTermReportConfigServiceActivator.class,
                NodeFlowDistributionServiceActivator.class,
                NodeFlowStoreLongTermReportActivator.class,
                NodeDynamicCustomApplicationManagerActivator.class,
                NodeDynamicCustomApplicationResolverActivator.class,
                NodeDashboardStorePurgerActivator.class,
                NodeConfigManagerActivator.class,
                NodeQosDistributionServiceActivator.class,
                NodeLanDetailedPollingManagerActivator.class,
                NodeIpslaDistributionServiceActivator.class,
                NodeRoutingDistributionServiceActivator.class,
                NodeDashboardDistributionServiceActivator.class,
                NodeLanResolverServiceActivator.class,
                NodeAdvisoryForwarderActivator.class,
                NodeProfilerSupervisorActivator.class,
                NodeLanDistributionServiceActivator.class,
                NodeDataManagementDistributionServiceActivator.class,
                NodeConnectionSetupDistributionServiceActivator.class,
                NodeDataStorePropertiesServiceActivator.class,
                NodeNetFlowStoreMonitorActivator.class,
                NodeHierarchyChangeMonitorActivator.class,
                NodeFlowStoreLongTermMonitorActivator.class,
                NodeDeviceCacheManagerActivator.class,
                NodeDeviceConfigManagerActivator.class,
                NodeUserConnectionSettingsResolverActivator.class,
                NodeConnectionManagerActivator.class,
                NodeLicenseServiceActivator.class,
                NodeConsoleManagementServiceActivator.class,
                NodeVendorProductModelManagerActivator.class,
                NodeTimeSyncActivator.class,
                NodeAlertStoreActivator.class,
                NodeSpacePurgerActivator.class,
                NodeServerToNodeSettingsServiceActivator.class,
                NodeDeviceDiscoverySettingsServiceActivator.class,
                NodeGroupServiceActivator.class,
                NodeAlertMemoryMonitorActivator.class,
                NodeAlertCpuMonitorActivator.class,
                NodeTimeMonitorManagerActivator.class,
                NodeDynamicVendorsActivator.class,
                NodeSystemStatisticsInfoServiceActivator.class,
                NodeInfluxActivator.class,
                NodeExportAnalyticsNodeActivator.class,
                NodeHttpBundleActivator.class,
                NodeRealmActivator.class,
                NodeAuthenticationManagerActivator.class,
                NodePropertiesServiceActivator.class,
                NodeDiskMonitorActivator.class,
                NodeMongoManagerActivator.class,
                NodeDevicePollTaskSchedulerActivator.class,
                NodeViptelaDpiManagerActivator.class,
                NodeVxxIdCollectorActivator.class,
                NodeLocalEngineIdProviderActivator.class,
                NodeWebLicenseServiceActivator.class,
                NodeLayer2QosManagerActivator.class,
                NodeEntityStatusManagerActivator.class,
                NodeStatusAlertStoreActivator.class,
                NodeLogsServiceActivator.class,
                NodeCombinedApplicationNameExtractionActivator.class,
                NodeMaintenanceModeManagerActivator.class,
                NodeHeapDumpSupervisorActivator.class,
                NodeFlexSearchResolverActivator.class,
                NodeFlexFilterEntryTrackerActivator.class,
                NodeResolvedFlexFilterEntityMatcherActivator.class,
                NodeAlertStatisticsObserverActivator.class,
                NodeSnmpCredentialsStoreActivator.class,
                NodeBusinessHoursActivator.class
        );
    }

    /**
     * Delegates entirely to the registry created by init, so init must have completed first. Any
     * exception from the registry propagates unchanged.
     */
    public void start() throws Exception {
        registry.start();
    }

    /**
     * Delegates to the same registry as start, with no check of the flag or of whether start ran.
     * Exceptions from the registry propagate to the caller.
     */
    public void stop() throws Exception {
        registry.stop();
    }
}
