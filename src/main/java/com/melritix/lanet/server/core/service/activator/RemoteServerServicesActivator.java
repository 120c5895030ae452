/*
 * Builds one RemoteServerServicesImpl out of a long set of server services, each fetched by
 * identifier. It publishes that object under REMOTE_SERVER_SERVICES_SID and then adds the object's
 * report scheduler as a listener on the license properties service. The constructor gives
 * AutoBundleActivator two identifier lists: the identifiers doStart reads from, and the one
 * identifier it registers under. doStart works in a fixed order: it fetches the dependencies with
 * get, passes them all by position to the implementation's constructor, registers the result, and
 * then attaches the listener. doStop detaches that listener through the two fields doStart saved,
 * so it expects doStart to have run through to the end.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.cbqosviewer.service.MibViewerControllerService;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.alerts.AlertSource;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.colors.ColorsService;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.customapp.OobReplicableCustomApplicationsManager;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.dns.OobReplicableDnsSettingsManager;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.ip.IpAddressNameResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestManagerService;
import com.melritix.lanet.commons.core.ipsla.IpslaManagerService;
import com.melritix.lanet.commons.core.lan.LanReportService;
import com.melritix.lanet.commons.core.lan.NodeLanDetailedPollingManager;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManager;
import com.melritix.lanet.commons.core.msi.MsiEndpointImplService;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.routing.ForwardingTableManager;
import com.melritix.lanet.commons.core.routing.RoutingManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.services.ReplicateIpAddressProperties;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.showcommand.ShowCommandManager;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.snmp.SnmpDataRetriever;
import com.melritix.lanet.commons.core.user.OobReplicableUserAccountManager;
import com.melritix.lanet.commons.core.vsom.VsomService;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.core.widget.CurrentUserWidgetDashboardService;
import com.melritix.lanet.commons.email.AppMailer;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.remote.service.DataStreamQueryService;
import com.melritix.lanet.commons.remote.service.DeviceCacheManager;
import com.melritix.lanet.commons.remote.service.LanStpService;
import com.melritix.lanet.commons.remote.service.RoutingNeighborService;
import com.melritix.lanet.commons.remote.service.ShutdownService;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.node.services.NodeBandwidthService;
import com.melritix.lanet.remote.netflow.listener.FlowCollectorBufferStatusManager;
import com.melritix.lanet.remote.service.NbarPortManager;
import com.melritix.lanet.server.analyticsnode.connection.ConnectionFileExport;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryManager;
import com.melritix.lanet.server.core.alerts.AlertsServerConfigManager;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.deviceconfig.manager.OobReplicableNodeDeviceConfigManager;
import com.melritix.lanet.server.core.devicediscovery.DeviceDiscoveryConfigurationManager;
import com.melritix.lanet.server.core.lan.ServerLanResolverService;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionStorageManager;
import com.melritix.lanet.server.core.remote.properties.RemotePropertiesService;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.resources.GnoImageManager;
import com.melritix.lanet.server.core.scheduler.JobScheduler;
import com.melritix.lanet.server.core.sdaccess.SdAccessManager;
import com.melritix.lanet.server.core.security.authc.ApiTokenManager;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManager;
import com.melritix.lanet.server.core.security.authc.ldap.LdapAuthenticationManager;
import com.melritix.lanet.server.core.security.login.LoginManager;
import com.melritix.lanet.server.core.security.remoting.RemotingCertServerManager;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.RemoteServerServicesImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.ReplicateAnnotationManager;
import com.melritix.lanet.server.core.services.ReplicateFlowColorMappingManager;
import com.melritix.lanet.server.core.services.ReplicateHistoricalDeviceInfoService;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManager;
import com.melritix.lanet.server.core.services.ReplicateSitesManager;
import com.melritix.lanet.server.core.services.ReplicateUserDefinedEntityProperties;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.session.ReplicableSessionManager;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicableApplicationGroupProperties;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreMount;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.flow.ServerFlowLongTermReportConfigService;
import com.melritix.lanet.server.core.topology.ServerGroupService;
import com.melritix.lanet.server.core.topology.SystemTopologyLayoutWriter;
import com.melritix.lanet.server.core.user.UserConnectionSettingsManager;
import com.melritix.lanet.server.core.user.UserManager;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.log.LogConsolidator;
import com.melritix.lanet.server.monitor.clientstats.ClientStatisticsService;
import com.melritix.lanet.server.node.OobReplicableNodeManager;

/**
 * Only what doStop needs is kept between start and stop. Every other service lives in doStart's
 * locals and reaches the outside only through the implementation object built there.
 */
public class RemoteServerServicesActivator extends AutoBundleActivator {

    /**
     * The implementation built and registered in doStart. It is kept so that doStop can ask it for
     * the same report scheduler that doStart attached as a listener. It stays null until doStart
     * reaches the construction step.
     */
    private RemoteServerServices remote;
    /**
     * Unlike the other dependencies, this one is a field because doStop must call removeListener
     * on the very service that received addListener in doStart. It is set during doStart's
     * lookups, before the implementation is constructed.
     */
    private ServerLicensePropertiesService serverLicensePropertiesService;

    /**
     * The first sids list holds the identifiers of the services that doStart reads with get; each
     * get call below uses a constant from it. The second list holds only
     * REMOTE_SERVER_SERVICES_SID, the identifier that doStart passes to register. A new
     * collaborator of RemoteServerServicesImpl therefore needs three matching edits: its
     * identifier in the first list, a get call in doStart, and the value in the constructor call.
     */
    public RemoteServerServicesActivator() {
        super(
                sids(
                        ServerServicesSids.CLIENT_STREAM_SENDER_SID,
                        ServerServicesSids.USER_MANAGER_SID,
                        ServerServicesSids.STORED_AUTHENTICATION_MANAGER_SID,
                        ServerServicesSids.LOGIN_MANAGER_SID,
                        ServerServicesSids.LDAP_AUTHENTICATION_MANAGER_SID,
                        ServerServicesSids.CONFIG_MANAGER_SID,
                        ServerServicesSids.CONFIG_MODEL_CACHE_SID,
                        ServerServicesSids.FORWARDING_TABLE_MANAGER_SID,
                        ServerServicesSids.ROUTING_MANAGER_SID,
                        ServerServicesSids.SESSION_MANAGER_SID,
                        ServerServicesSids.COLORS_SERVICE_SID,
                        ServerServicesSids.NF_DISPLAY_FILTER_SERVER_MANAGER_SID,
                        ServerServicesSids.ANNOTATION_MANAGER_SID,
                        ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID,
                        ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID,
                        ServerServicesSids.TIME_SERVICE_SID,
                        ServerServicesSids.FILE_LOCATIONS_SID,
                        ServerServicesSids.GENERAL_JOB_SCHEDULER_SID,
                        ServerServicesSids.CUSTOM_APPLICATIONS_MANAGER_SID,
                        ServerServicesSids.CUSTOM_APPLICATION_RESOLVER_SID,
                        ServerServicesSids.PORT_ASSIGNMENTS_MANAGER_SID,
                        ServerServicesSids.NBAR_PORT_MANAGER_SID,
                        ServerServicesSids.SERVER_REMOTING_CERT_MGR_SID,
                        ServerServicesSids.LOG_CONSOLIDATOR_SID,
                        ServerServicesSids.DATASERVICE_DEVICE_SID,
                        ServerServicesSids.DATASERVICE_QOSCLASS_SID,
                        ServerServicesSids.DATASERVICE_QOSDATA_SID,
                        ServerServicesSids.DATASERVICE_IPSLADATA_SID,
                        ServerServicesSids.DATASERVICE_MISCPOLLDATA_SID,
                        ServerServicesSids.FLOW_COLLECTOR_BUFFER_STATUS_MANAGER_SID,
                        ServerServicesSids.IP_ADDRESS_PROPERTIES_SID,
                        ServerServicesSids.COUNTRY_LOOKUP_SID,
                        ServerServicesSids.SITE_MANAGER_SID,
                        ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID,
                        ServerServicesSids.SITE_RESOLVER_SID,
                        ServerServicesSids.REMOTE_PROPERTIES_SERVICE_SID,
                        ServerServicesSids.CAPABILITY_ACCESS_SERVICE_SID,
                        ServerServicesSids.LAN_RESOLVER_SERVER_SERVICE_SID,
                        ServerServicesSids.SNMP_DATA_RETRIEVER_SID,
                        ServerServicesSids.SHOW_COMMAND_MANAGER_SID,
                        ServerServicesSids.CONNECTION_SETTINGS_MANAGER_SID,
                        ServerServicesSids.SERVER_DEVICE_CONFIG_MANAGER_SID,
                        ServerServicesSids.USER_ACCOUNT_MANAGER_SID,
                        ServerServicesSids.DNS_SETTINGS_MANAGER_SID,
                        ServerServicesSids.SERVER_SETTINGS_SID,
                        ServerServicesSids.USER_CONNECTION_SETTINGS_MANAGER_SID,
                        ServerServicesSids.ADVISORY_MANAGER_SID,
                        ServerServicesSids.ADVISORY_FORWARDER_SID,
                        ServerServicesSids.DISCOVERY_MANAGER_SID,
                        ServerServicesSids.MEDIATRACE_MANAGER_SID,
                        ServerServicesSids.NODE_LAN_DETAILED_POLLING_MANAGER_SID,
                        ServerServicesSids.APP_PROP_NODE_STORE_SID,
                        ServerServicesSids.ALERTS_MANAGER_SID,
                        ServerServicesSids.ALERT_STORE_MANAGER_SID,
                        ServerServicesSids.IPSLA_MANAGER_SID,
                        ServerServicesSids.BANDWIDTH_SERVICE_SID,
                        ServerServicesSids.FLOW_COLOR_MAPPING_MANAGER_SID,
                        ServerServicesSids.APP_MAILER_SID,
                        ServerServicesSids.INAPP_ALERT_SOURCE_SID,
                        ServerServicesSids.MIB_VIEW_CONTROLLER_SID,
                        ServerServicesSids.SYSTEM_TOPOLOGY_LAYOUT_WRITER_SID,
                        ServerServicesSids.GNO_IMAGE_MANAGER_SID,
                        ServerServicesSids.SHUTDOWN_SERVICE_SID,
                        ServerServicesSids.IPSLA_SYSTEM_TEST_MANAGER_SID,
                        ServerServicesSids.ROUTING_NEIGHBOR_SERVICE_SID,
                        ServerServicesSids.QOS_QUERY_ENGINE_SID,
                        ServerServicesSids.VSOM_SERVICE_SID,
                        ServerServicesSids.MSI_ENDPOINT_SERVICE_SID,
                        ServerServicesSids.LAN_REPORT_SERVICE_SID,
                        ServerServicesSids.CURRENT_USER_WIDGET_DASHBOARD_SERVICE_SID,
                        ServerServicesSids.LAN_STP_SERVICE_SID,
                        ServerServicesSids.REPORT_JOB_SCHEDULER_SID,
                        ServerServicesSids.DATA_MANAGEMENT_SERVICE_SID,
                        ServerServicesSids.ALERT_SERVER_CONFIG_MANAGER_SID,
                        ServerServicesSids.SERVER_NODE_DISTRIBUTION_SERVICE_SID,
                        ServerServicesSids.SERVER_DEVICE_CACHE_MANAGER_SID,
                        ServerServicesSids.SERVER_FLOW_LONG_TERM_REPORT_CONFIG_SERVICE_SID,
                        ServerServicesSids.NODE_MANAGER_SID,
                        ServerServicesSids.APPLICATION_GROUP_PROPERTIES_SID,
                        ServerServicesSids.FLOW_STORE_MOUNT_SID,
                        ServerServicesSids.API_TOKEN_MANAGER_SID,
                        ServerServicesSids.SERVER_BUSINESS_HOURS_MANAGER_SID,
                        ServerServicesSids.GROUP_SERVICE_SID,
                        ServerServicesSids.REPORT_EXECUTION_MANAGER_SID,
                        ServerServicesSids.USER_ID_MANAGER_SID,
                        ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID,
                        ServerServicesSids.CLIENT_STATISTICS_SERVICE_SID,
                        ServerServicesSids.DEVICE_DISCOVERY_CONFIGURATION_MANAGER_SID,
                        ServerServicesSids.CONNECTION_FILE_EXPORT_SID,
                        ServerServicesSids.PX_GRID_SESSION_STORAGE_MANAGER_SID,
                        ServerServicesSids.WAN_SERVICE_SID,
                        ServerServicesSids.SD_ACCESS_MANAGER_SID,
                        ServerServicesSids.IP_ADDRESS_NAME_RESOLVER_SID,
                        ServerServicesSids.FLEX_FILTER_EVALUATOR_SID,
                        ServerServicesSids.FLEX_SEARCH_RESOLVER_SID,
                        ServerServicesSids.CAPACITY_SERVICE_SID
                ),
                sids(ServerServicesSids.REMOTE_SERVER_SERVICES_SID));
    }

    /**
     * The phases run in an order that matters: all lookups first, then construction, then
     * registration of the finished object, then listener attachment, which needs the built
     * object's report scheduler. If any lookup or the constructor throws, remote keeps its earlier
     * value and neither register nor addListener runs.
     */
    @Override
    public void doStart(BundleContext context) throws Exception {
        // No casts are written, so each local's declared type selects the result type of get. The
        // constant on the right and the type on the left must name the same service.
        ClientStreamSender sender = get(ServerServicesSids.CLIENT_STREAM_SENDER_SID);
        UserManager userManager = get(ServerServicesSids.USER_MANAGER_SID);
        StoredAuthenticationManager storedAuthenticationManager = get(ServerServicesSids.STORED_AUTHENTICATION_MANAGER_SID);
        LoginManager loginManager = get(ServerServicesSids.LOGIN_MANAGER_SID);
        LdapAuthenticationManager ldapAuthenticationManager = get(ServerServicesSids.LDAP_AUTHENTICATION_MANAGER_SID);
        ReplicateSdfConfigManager configManager = get(ServerServicesSids.CONFIG_MANAGER_SID);
        ConfigModelCache configModelCache = get(ServerServicesSids.CONFIG_MODEL_CACHE_SID);
        ForwardingTableManager forwardingTableManager = get(ServerServicesSids.FORWARDING_TABLE_MANAGER_SID);
        RoutingManager routingManager = get(ServerServicesSids.ROUTING_MANAGER_SID);
        ReplicableSessionManager sessionManager = get(ServerServicesSids.SESSION_MANAGER_SID);
        ColorsService colorsService = get(ServerServicesSids.COLORS_SERVICE_SID);
        NFDisplayFilterServerManager displayFilterManager = get(ServerServicesSids.NF_DISPLAY_FILTER_SERVER_MANAGER_SID);
        ReplicateAnnotationManager annotationManager = get(ServerServicesSids.ANNOTATION_MANAGER_SID);
        HierarchyMonitorModel hierarchyModel = get(ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID);
        ReplicateHistoricalDeviceInfoService historicalDeviceInfoService = get(ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID);
        TimeService timeService = get(ServerServicesSids.TIME_SERVICE_SID);
        FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
        // This is the general scheduler. reportJobScheduler further down has the same JobScheduler
        // type, so only the identifier tells the two apart here.
        JobScheduler jobScheduler = get(ServerServicesSids.GENERAL_JOB_SCHEDULER_SID);
        OobReplicableCustomApplicationsManager customApplicationsManager = get(ServerServicesSids.CUSTOM_APPLICATIONS_MANAGER_SID);
        CustomApplicationResolver customApplicationResolver = get(ServerServicesSids.CUSTOM_APPLICATION_RESOLVER_SID);
        PortAssignmentsManager portAssignmentsManager = get(ServerServicesSids.PORT_ASSIGNMENTS_MANAGER_SID);
        FlowCollectorBufferStatusManager flowCollectorBufferStatusManager = get(ServerServicesSids.FLOW_COLLECTOR_BUFFER_STATUS_MANAGER_SID);
        ReplicateIpAddressProperties ipAddressProperties = get(ServerServicesSids.IP_ADDRESS_PROPERTIES_SID);
        CountryLookup countryLookup = get(ServerServicesSids.COUNTRY_LOOKUP_SID);
        ReplicateSitesManager sitesManager = get(ServerServicesSids.SITE_MANAGER_SID);
        ReplicateUserDefinedEntityProperties userDefinedEntityProperties = get(ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID);
        SiteResolver siteResolver = get(ServerServicesSids.SITE_RESOLVER_SID);
        ServerLanResolverService lanResolverService = get(ServerServicesSids.LAN_RESOLVER_SERVER_SERVICE_SID);
        DeviceCacheManager deviceCacheManager = get(ServerServicesSids.SERVER_DEVICE_CACHE_MANAGER_SID);
        SnmpDataRetriever snmpDataRetriever = get(ServerServicesSids.SNMP_DATA_RETRIEVER_SID);
        ShowCommandManager showCommandManager = get(ServerServicesSids.SHOW_COMMAND_MANAGER_SID);
        ConnectionSettingsManager connectionSettingsManager = get(ServerServicesSids.CONNECTION_SETTINGS_MANAGER_SID);
        OobReplicableNodeDeviceConfigManager deviceConfigManager = get(ServerServicesSids.SERVER_DEVICE_CONFIG_MANAGER_SID);
        OobReplicableUserAccountManager userAccountManager = get(ServerServicesSids.USER_ACCOUNT_MANAGER_SID);
        OobReplicableDnsSettingsManager dnsSettingsManager = get(ServerServicesSids.DNS_SETTINGS_MANAGER_SID);
        ServerSettings serverSettings = get(ServerServicesSids.SERVER_SETTINGS_SID);
        UserConnectionSettingsManager userConnectionSettingsManager = get(ServerServicesSids.USER_CONNECTION_SETTINGS_MANAGER_SID);
        AdvisoryManager advisoryManager = get(ServerServicesSids.ADVISORY_MANAGER_SID);
        AdvisoryForwarder advisoryForwarder = get(ServerServicesSids.ADVISORY_FORWARDER_SID);
        DiscoveryManager discoveryManager = get(ServerServicesSids.DISCOVERY_MANAGER_SID);
        RemotePropertiesService remotePropertiesService = get(ServerServicesSids.REMOTE_PROPERTIES_SERVICE_SID);
        MediatraceManager mediatraceManager = get(ServerServicesSids.MEDIATRACE_MANAGER_SID);
        NodeLanDetailedPollingManager lanDetailedPollingManager = get(ServerServicesSids.NODE_LAN_DETAILED_POLLING_MANAGER_SID);
        AlertsManager alertsManager = get(ServerServicesSids.ALERTS_MANAGER_SID);
        AlertStoreManager alertStoreManager = get(ServerServicesSids.ALERT_STORE_MANAGER_SID);
        IpslaManagerService ipslaManager = get(ServerServicesSids.IPSLA_MANAGER_SID);
        NodeBandwidthService bandwidthService = get(ServerServicesSids.BANDWIDTH_SERVICE_SID);
        ReplicateFlowColorMappingManager flowColorMappingManager = get(ServerServicesSids.FLOW_COLOR_MAPPING_MANAGER_SID);
        AppMailer appMailer = get(ServerServicesSids.APP_MAILER_SID);
        AlertSource inAppAlertSource = get(ServerServicesSids.INAPP_ALERT_SOURCE_SID);
        MibViewerControllerService mibViewerController = get(ServerServicesSids.MIB_VIEW_CONTROLLER_SID);
        SystemTopologyLayoutWriter systemTopologyLayoutWriter = get(ServerServicesSids.SYSTEM_TOPOLOGY_LAYOUT_WRITER_SID);
        GnoImageManager gnoImageManager = get(ServerServicesSids.GNO_IMAGE_MANAGER_SID);
        ShutdownService shutdownService = get(ServerServicesSids.SHUTDOWN_SERVICE_SID);
        IpSlaSystemTestManagerService ipslaSystemTestManagerService = get(ServerServicesSids.IPSLA_SYSTEM_TEST_MANAGER_SID);
        RoutingNeighborService routingNeighborService = get(ServerServicesSids.ROUTING_NEIGHBOR_SERVICE_SID);
        QosQueryEngine qosQueryEngine = get(ServerServicesSids.QOS_QUERY_ENGINE_SID);
        VsomService vsomService = get(ServerServicesSids.VSOM_SERVICE_SID);
        MsiEndpointImplService msiEndpointService = get(ServerServicesSids.MSI_ENDPOINT_SERVICE_SID);
        LanReportService lanReportService = get(ServerServicesSids.LAN_REPORT_SERVICE_SID);
        CurrentUserWidgetDashboardService currentUserWidgetDashboardService = get(ServerServicesSids.CURRENT_USER_WIDGET_DASHBOARD_SERVICE_SID);
        LanStpService lanStpService = get(ServerServicesSids.LAN_STP_SERVICE_SID);
        // This has the same type as jobScheduler. The two are told apart only by identifier here
        // and by position in the constructor call, so swapping either pair would still compile but
        // would pass the wrong scheduler.
        JobScheduler reportJobScheduler = get(ServerServicesSids.REPORT_JOB_SCHEDULER_SID);
        ServerNodeDistributionService serverNodeDistributionService = get(ServerServicesSids.SERVER_NODE_DISTRIBUTION_SERVICE_SID);
        OobReplicableNodeManager nodeManager = get(ServerServicesSids.NODE_MANAGER_SID);
        AlertsServerConfigManager serverConfigManager = get(ServerServicesSids.ALERT_SERVER_CONFIG_MANAGER_SID);
        NbarPortManager nbarPortManager = get(ServerServicesSids.NBAR_PORT_MANAGER_SID);
        RemotingCertServerManager remotingCertServerManager = get(ServerServicesSids.SERVER_REMOTING_CERT_MGR_SID);
        LogConsolidator logConsolidator = get(ServerServicesSids.LOG_CONSOLIDATOR_SID);
        // The five data stream services all share the wildcard type DataStreamQueryService<?>. The
        // compiler therefore cannot catch a mix-up between their identifiers or their constructor
        // positions; for example, passing qosDataService where qosClassDataService belongs
        // compiles without complaint.
        DataStreamQueryService<?> deviceDataService = get(ServerServicesSids.DATASERVICE_DEVICE_SID);
        DataStreamQueryService<?> qosClassDataService = get(ServerServicesSids.DATASERVICE_QOSCLASS_SID);
        DataStreamQueryService<?> qosDataService = get(ServerServicesSids.DATASERVICE_QOSDATA_SID);
        DataStreamQueryService<?> ipslaDataService = get(ServerServicesSids.DATASERVICE_IPSLADATA_SID);
        DataStreamQueryService<?> miscPollingDataService = get(ServerServicesSids.DATASERVICE_MISCPOLLDATA_SID);
        ReplicableApplicationGroupProperties applicationGroupPropertiesService = get(ServerServicesSids.APPLICATION_GROUP_PROPERTIES_SID);
        ServerFlowLongTermReportConfigService flowLongTermReportConfigService = get(ServerServicesSids.SERVER_FLOW_LONG_TERM_REPORT_CONFIG_SERVICE_SID);
        FlowStoreMount flowStoreMount = get(ServerServicesSids.FLOW_STORE_MOUNT_SID);
        ApiTokenManager apiTokenManager = get(ServerServicesSids.API_TOKEN_MANAGER_SID);
        ServerBusinessHoursManager serverBusinessHoursManager = get(ServerServicesSids.SERVER_BUSINESS_HOURS_MANAGER_SID);
        ServerGroupService serverGroupService = get(ServerServicesSids.GROUP_SERVICE_SID);
        ReportExecutionManager reportExecutionManager = get(ServerServicesSids.REPORT_EXECUTION_MANAGER_SID);
        UserIdManager userIdManager = get(ServerServicesSids.USER_ID_MANAGER_SID);
        // This is assigned to the field rather than to a local, because doStop needs it later. It
        // is also read again after construction, for addListener.
        serverLicensePropertiesService = get(ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID);
        ClientStatisticsService clientStatisticsService = get(ServerServicesSids.CLIENT_STATISTICS_SERVICE_SID);
        DeviceDiscoveryConfigurationManager deviceDiscoveryConfigurationManager = get(ServerServicesSids.DEVICE_DISCOVERY_CONFIGURATION_MANAGER_SID);
        ConnectionFileExport connectionFileExport = get(ServerServicesSids.CONNECTION_FILE_EXPORT_SID);
        PxGridSessionStorageManager pxGridSessionStorageManager = get(ServerServicesSids.PX_GRID_SESSION_STORAGE_MANAGER_SID);
        WanService wanService = get(ServerServicesSids.WAN_SERVICE_SID);
        FlexFilterEvaluator flexFilterEvaluator = get(ServerServicesSids.FLEX_FILTER_EVALUATOR_SID);
        FlexSearchStringDeviceResolver flexSearchStringDeviceResolver = get(ServerServicesSids.FLEX_SEARCH_RESOLVER_SID);
        SdAccessManager sdAccessManager = get(ServerServicesSids.SD_ACCESS_MANAGER_SID);
        IpAddressNameResolver ipAddressNameResolver = get(ServerServicesSids.IP_ADDRESS_NAME_RESOLVER_SID);
        CapacityService capacityService = get(ServerServicesSids.CAPACITY_SERVICE_SID);

        // Arguments are passed by position and follow the RemoteServerServicesImpl constructor,
        // not the order of the lookups above. For example, flowLongTermReportConfigService is
        // fetched after nodeManager but passed before it, and serverConfigManager is fetched
        // before nbarPortManager but passed after the five data stream services. The compiler
        // checks parameters of distinct types, but not the two JobScheduler values or the five
        // DataStreamQueryService<?> values.
        remote = new RemoteServerServicesImpl(
                sender, userManager, storedAuthenticationManager, loginManager,
                ldapAuthenticationManager, configManager, configModelCache, forwardingTableManager,
                routingManager, sessionManager, colorsService, displayFilterManager,
                annotationManager, hierarchyModel, historicalDeviceInfoService, timeService,
                fileLocations, jobScheduler, customApplicationsManager, customApplicationResolver,
                portAssignmentsManager, flowCollectorBufferStatusManager, ipAddressProperties, countryLookup,
                sitesManager, userDefinedEntityProperties, siteResolver, lanResolverService,
                deviceCacheManager, snmpDataRetriever, showCommandManager, connectionSettingsManager,
                deviceConfigManager, userAccountManager, dnsSettingsManager, serverSettings,
                userConnectionSettingsManager, advisoryManager, advisoryForwarder, discoveryManager,
                mediatraceManager, lanDetailedPollingManager, alertsManager, alertStoreManager,
                ipslaManager, bandwidthService, flowColorMappingManager, appMailer,
                inAppAlertSource, mibViewerController, systemTopologyLayoutWriter, gnoImageManager,
                shutdownService, ipslaSystemTestManagerService, routingNeighborService, qosQueryEngine,
                vsomService, msiEndpointService, lanReportService, currentUserWidgetDashboardService,
                lanStpService, reportJobScheduler, serverNodeDistributionService, flowLongTermReportConfigService,
                nodeManager, nbarPortManager, deviceDataService, qosClassDataService, qosDataService,
                ipslaDataService, miscPollingDataService, serverConfigManager, remotingCertServerManager,
                logConsolidator, remotePropertiesService, applicationGroupPropertiesService,
                flowStoreMount, apiTokenManager, serverBusinessHoursManager, serverGroupService,
                reportExecutionManager, userIdManager, serverLicensePropertiesService, clientStatisticsService,
                deviceDiscoveryConfigurationManager, connectionFileExport, pxGridSessionStorageManager,
                wanService, sdAccessManager, ipAddressNameResolver, flexFilterEvaluator,
                flexSearchStringDeviceResolver, capacityService
        );


        // Publishes the instance held in remote under the one identifier from the constructor's
        // second list. doStop later uses that same instance to reach the report scheduler.
        register(remote, ServerServicesSids.REMOTE_SERVER_SERVICES_SID);

        // Attaches the implementation's report scheduler to the license properties service. doStop
        // detaches it by calling getReportScheduler again, so the removal only matches if that
        // getter returns the same object both times.
        serverLicensePropertiesService.addListener(remote.getReportScheduler());
    }

    /**
     * Reads both fields that doStart set, so it relies on doStart having passed the construction
     * step. After a doStart that stopped earlier, remote or serverLicensePropertiesService is
     * still null, and the calls below throw NullPointerException.
     */
    @Override
    public void doStop(BundleContext context) throws Exception {
        // Detaches the scheduler from the same license service instance that doStart attached it
        // to.
        serverLicensePropertiesService.removeListener(remote.getReportScheduler());
    }

}
