/*
 * Gathers string names for remote services, plus one JMS receiver identifier and two
 * utility-service names, as public static final String constants. The private constructor means
 * the class only serves as a namespace and is never instantiated. The string value, not the
 * constant name, is the name the service carries. Several values differ from their constant names,
 * or differ from related values only in capitalization. No two values here are equal, so each
 * constant picks out one name.
 */
package com.melritix.lanet.commons.core.transport;

public final class RemoteServiceNames {
    // REMOTE SERVICE NAMES
    public static final String MOUSE_EVENT_SOURCE = "MouseEventSource";
    public static final String TIME_SERVICE = "TimeService";
    public static final String HIERARCHY_MONITOR_MODEL_SERVICE = "HierarchyMonitorModelService";
    public static final String SDF_CONFIG_MANAGER_SERVICE = "SdfConfigManagerService";
    public static final String LICENSE_PROPERTIES_SERVICE = "LicensePropertiesService";
    public static final String NF_SERVICE = "NFService";
    public static final String NF_SYSTEM_DASHBOARD_SERVICE = "NFSystemDashboardService";
    public static final String ALERTS_DASHBOARD_SERVICE = "AlertsDashboardService";
    /**
     * Spelled QoSService with a capital S, while the other Qos values below use Qos; Java string
     * comparison is case-sensitive, so copy the value exactly rather than retyping it.
     */
    public static final String QOS_SERVICE = "QoSService";
    public static final String ANNOTATION_MANAGER_SERVICE = "AnnotationManagerService";
    public static final String QOS_DATA_SERVICE = "QosDataService";
    public static final String QOS_DESTINATION_REPORT_DATA_SERVICE = "QosDestinationReportDataService";
    public static final String QOS_CLASS_DATA_SERVICE = "QosClassDataService";
    public static final String IPSLA_DATA_SERVICE = "IpslaDataService";
    public static final String MISC_POLLING_DATA_SERVICE = "MiscPollingDataService";
    /**
     * IpslaManager here and IpSlaSystemTestManager further down capitalize the same prefix
     * differently, so the two spellings do not match as strings.
     */
    public static final String IPSLA_MANAGER = "IpslaManager";
    public static final String BANDWIDTH_SERVICE = "BandwidthService";
    public static final String DEVICE_DATA_SERVICE = "DeviceDataService";
    public static final String CONNECTION_SETTINGS_MANAGER = "ConnectionSettingsManager";
    public static final String DISCOVERY_MANAGER = "DiscoveryManager";
    public static final String REMOTE_PROPERTIES_SERVICE = "RemotePropertiesService";
    public static final String IWAN_SEMANTICS_SERVICE = "IwanSemanticsService";
    public static final String MEDIATRACE_MANAGER = "MediatraceManager";
    public static final String LAN_DETAILED_POLLING_MANAGER = "LanDetailedPollingManager";

    public static final String IP_ADDRESS_PROPERTIES_SERVICE = "IpAddressPropertiesService";
    public static final String APPLICATION_GROUP_PROPERTIES_SERVICE = "ApplicationGroupPropertiesService";
    public static final String USER_DEFINED_ENTITY_PROPERTIES_SERVICE = "UserDefinedEntityPropertiesService";
    public static final String HISTORICAL_DEVICE_INFO_SERVICE = "HistoricalDeviceInfoService";
    public static final String FLOW_COLOR_MAPPING_MANAGER_SERVICE = "FlowColorMappingManagerService";
    public static final String FLOW_COLLECTOR_BUFFER_STATUS_MANAGER_SERVICE = "FlowCollectorBufferStatusManagerService";
    public static final String DATA_MANAGEMENT_SERVICE = "DataManagementService";
    public static final String DATA_MANAGEMENT_JOB_SERVICE = "DataManagementJobService";
    public static final String APP_MAILER_SERVICE = "AppMailerService";
    public static final String CUSTOM_APPLICATIONS_MANAGER = "CustomApplicationsManager";
    public static final String NBAR_PORT_MANAGER_SERVICE = "NbarPortManagerService";
    public static final String ALERTS_MANAGER_SERVICE = "AlertsManagerService";
    public static final String FORWARDING_TABLE_MANAGER = "ForwardingTableManager";
    public static final String DEVICE_CONFIG_MANAGER = "DeviceConfigManager";
    /**
     * The constant ends in _SERVICE, but the value ConfigModelCache has no Service suffix; search
     * by the value when tracing where the name is used.
     */
    public static final String CONFIG_MODEL_CACHE_SERVICE = "ConfigModelCache";
    /**
     * The value NFDisplayFilterManager likewise drops the Service suffix that the constant name
     * carries.
     */
    public static final String NF_DISPLAY_FILTER_MANAGER_SERVICE = "NFDisplayFilterManager";
    public static final String DEVICE_CACHE_MANAGER = "DeviceCacheManager";
    public static final String CURRENT_USER_CONNECTION_SETTINGS_MANAGER = "CurrentUserConnectionSettingsManager";
    public static final String ADVISORY_SOURCE = "AdvisorySource";

    public static final String ROUTING_MANAGER = "RoutingManager";
    public static final String SNMP_DATA_RETRIEVER = "SnmpDataRetriever";
    public static final String LOGIN_SETTINGS_MANAGER = "LoginSettingsManager";
    public static final String SHOW_COMMAND_MANAGER = "ShowCommandManager";
    /**
     * Here it is the other way round: the value adds a Service suffix that SYSTEM_TOPOLOGY_LAYOUT
     * lacks.
     */
    public static final String SYSTEM_TOPOLOGY_LAYOUT = "SystemTopologyLayoutService";
    /**
     * The value is the same text as the simple name of the UserAccountManager interface that
     * OobReplicableUserAccountManager extends.
     */
    public static final String USER_ACCOUNT_MANAGER = "UserAccountManager";
    /**
     * The value is the same text as the simple name of the CurrentUserManager interface in the
     * user package.
     */
    public static final String CURRENT_USER_MANAGER = "CurrentUserManager";
    public static final String GNO_IMAGE_MANAGER = "GnoImageManager";
    public static final String STORED_AUTHENTICATION_MANAGER = "StoredAuthenticationManager";
    public static final String LOGIN_MANAGER = "LoginManager";
    public static final String SESSION_MANAGER = "SessionManager";
    public static final String SESSION_SETTINGS_MANAGER = "SessionSettingsManager";
    /**
     * The value CBQoSController shares no words with the constant name
     * MIB_VIEWER_CONTROLLER_MANAGER, so a text search for one will not find the other.
     */
    public static final String MIB_VIEWER_CONTROLLER_MANAGER = "CBQoSController";
    public static final String SHUTDOWN_SERVICE = "ShutdownService";
    public static final String SERVER_BACKUP_SERVICE = "ServerBackupService";
    public static final String SESSION_CONNECTION_ID_SERVICE = "SessionConnectionIdService";
    public static final String DNS_SETTINGS_MANAGER = "DnsSettingsManager";
    public static final String COUNTRY_SETTINGS_MANAGER = "CountrySettingsManager";
    public static final String IN_APP_ALERT_SOURCE = "InAppAlertSource";

    /**
     * Capitalized IpSla, unlike the Ipsla values on the lines around it.
     */
    public static final String IPSLA_SYSTEM_TEST_MANAGER = "IpSlaSystemTestManager";
    public static final String IPSLA_DASHBOARD_MANAGER = "IpslaDashboardManager";
    public static final String IPSLA_REPORT_SERVICE = "IpslaReportService";
    public static final String QOS_REPORTING_SERVICE = "QosReportingService";
    public static final String NETFLOW_REPORT_SERVICE = "NetFlowReportService";
    public static final String QOS_REPORT_SERVICE = "QosReportService";
    public static final String ROUTING_REPORT_SERVICE = "RoutingReportService";
    public static final String ROUTING_NEIGHBOR_SERVICE = "RoutingNeighborService";
    /**
     * The constant says QUERY_ENGINE but the value says QosQueryService.
     */
    public static final String QOS_QUERY_ENGINE = "QosQueryService";
    /**
     * The constant REPORT_SCHEDULE maps to the value ReportScheduler, not to a string built from
     * the constant name.
     */
    public static final String REPORT_SCHEDULE = "ReportScheduler";
    public static final String WIDGET_DASHBOARD_SERVICE = "WidgetDashboardService";
    public static final String MANAGEMENT_DEBUG_SERVICE = "ManagementDebugService";
    public static final String MANAGEMENT_TO_SERVER_DATA_SERVICE = "ManagementToServerDataService";
    public static final String LAN_REPORT_SERVICE = "LanReportService";
    public static final String LAN_SERVICE = "LanService";
    public static final String LAN_RESOLVER_SERVICE = "LanResolverService";
    public static final String LAN_STP_SERVICE = "LanStpService";
    /**
     * The value ColorsService has none of the NBAR or PROTOCOL words from the constant name.
     */
    public static final String NBAR_PROTOCOL_COLORS_SERVICE = "ColorsService";
    public static final String ROUTING_SERVICE = "RoutingService";
    public static final String MSI_ENDPOINT_SERVICE = "MsiEndpointService";
    public static final String VSOM_ENDPOINT_SERVICE = "VsomEndpointService";
    /**
     * The value AlertStoreService drops the Endpoint word found in the constant name;
     * SNMP_STORE_ENDPOINT_SERVICE below follows the same pattern.
     */
    public static final String ALERT_STORE_ENDPOINT_SERVICE = "AlertStoreService";
    public static final String SNMP_STORE_ENDPOINT_SERVICE = "SnmpStoreService";
    public static final String FLOW_STORE_MANAGER = "FlowStoreManager";
    public static final String NODE_MANAGER = "NodeManager";
    /**
     * The value orders its words differently from the constant: RemotingCertServerManager, not
     * ServerRemotingCertManager.
     */
    public static final String SERVER_REMOTING_CERT_MANAGER = "RemotingCertServerManager";
    public static final String CAPABILITY_ACCESS_SERVICE = "CapabilityAccessService";

    // JMS receiver identifiers
    public static final String FLOW_STORE_MOUNT = "FlowStoreMount";

    // utility services
    public static final String GROUP_SERVICE = "GroupService";
    public static final String CLIENT_TO_SERVER_RTT = "ClientToServerRtt";

    /**
     * Empty and private, so only the static constants are ever used.
     */
    private RemoteServiceNames() {
    }
}
