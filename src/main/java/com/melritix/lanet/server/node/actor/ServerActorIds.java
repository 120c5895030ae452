/*
 * Holds one shared ActorId constant per server service, used when the server starts those actors
 * and when node actors look them up. Each id is built once when the class is initialised and is
 * then read through the static fields; the class itself is never instantiated. The string given to
 * each ActorId follows from the constant name by a fixed rule. The constants are kept sorted by
 * name, so a new service gets its constant in sorted position and its string by the same rule.
 */
package com.melritix.lanet.server.node.actor;

import com.melritix.lanet.server.akka.ActorId;

/**
 * The ActorIds under which the server starts its service actors. Node actors look the server
 * services up by these ids, so a name must stay the same on both sides; each name is also the name
 * of the service actor, so all are distinct.
 */
public final class ServerActorIds {
    /**
     * The private constructor leaves the static fields as the only way in; nothing in the class
     * calls it.
     */
    private ServerActorIds() {
    }

    /**
     * Naming rule for the strings: drop the _AID suffix, write each underscore-separated word with
     * a capital first letter and the rest lower case, and put Server in front when the constant
     * does not already begin with SERVER_. Here APPLICATION_GROUP_PROPERTIES becomes
     * ApplicationGroupProperties and then ServerApplicationGroupProperties.
     */
    public static final ActorId APPLICATION_GROUP_PROPERTIES_AID = new ActorId("ServerApplicationGroupProperties");
    /**
     * Because the Server prefix is added when missing, DEVICE_DISCOVERY_AID already holds the
     * string a SERVER_DEVICE_DISCOVERY_AID constant would get, so a new constant has to be checked
     * against both forms to keep every actor name distinct.
     */
    public static final ActorId DEVICE_DISCOVERY_AID = new ActorId("ServerDeviceDiscovery");
    public static final ActorId DEVICE_REFRESH_AID = new ActorId("ServerDeviceRefresh");
    /**
     * Constants whose names begin with SERVER_ start here and run in plain character order of the
     * whole constant name.
     */
    public static final ActorId SERVER_ADVISORY_FORWARDER_AID = new ActorId("ServerAdvisoryForwarder");
    public static final ActorId SERVER_AGG_TX_HELPER_AID = new ActorId("ServerAggTxHelper");
    public static final ActorId SERVER_ALERTING_REGISTRATION_MANAGER_AID = new ActorId("ServerAlertingRegistrationManager");
    public static final ActorId SERVER_ALERT_CONFIG_MANAGER_AID = new ActorId("ServerAlertConfigManager");
    public static final ActorId SERVER_ALERT_FORWARDING_SOURCE_AID = new ActorId("ServerAlertForwardingSource");
    public static final ActorId SERVER_ALERT_MANAGER_AID = new ActorId("ServerAlertManager");
    public static final ActorId SERVER_ALERT_RETRIEVAL_SERVICE_AID = new ActorId("ServerAlertRetrievalService");
    public static final ActorId SERVER_ALERT_STORE_AID = new ActorId("ServerAlertStore");
    public static final ActorId SERVER_ALERT_USER_STATUS_SERVICE_AID = new ActorId("ServerAlertUserStatusService");
    public static final ActorId SERVER_AUTO_DISCOVERY_MANAGER_AID = new ActorId("ServerAutoDiscoveryManager");
    public static final ActorId SERVER_BANDWIDTH_SERVICE_AID = new ActorId("ServerBandwidthService");
    public static final ActorId SERVER_BUSINESS_HOURS_MANAGER_AID = new ActorId("ServerBusinessHoursManager");
    public static final ActorId SERVER_CONFIG_MODEL_CACHE_AID = new ActorId("ServerConfigModelCache");
    /**
     * SERVER_CONNECTION sorts before SERVER_CONNECTION_FILE_EXPORT because it is a prefix of it;
     * their strings ServerConnection and ServerConnectionFileExport are still distinct names.
     */
    public static final ActorId SERVER_CONNECTION_AID = new ActorId("ServerConnection");
    public static final ActorId SERVER_CONNECTION_FILE_EXPORT_AID = new ActorId("ServerConnectionFileExport");
    public static final ActorId SERVER_CONNECTION_SETTINGS_MANAGER_AID = new ActorId("ServerConnectionSettingsManager");
    public static final ActorId SERVER_CURRENT_NODES_AID = new ActorId("ServerCurrentNodes");
    public static final ActorId SERVER_CUSTOM_APPLICATION_MANAGER_AID = new ActorId("ServerCustomApplicationManager");
    public static final ActorId SERVER_CUSTOM_OID_POLLING_CONFIGURATION_MANAGER_AID = new ActorId("ServerCustomOidPollingConfigurationManager");
    public static final ActorId SERVER_CUSTOM_OID_POLLING_RESULTS_RETRIEVAL_SERVICE_AID = new ActorId("ServerCustomOidPollingResultsRetrievalService");
    public static final ActorId SERVER_DATASERVICE_DEVICE_AID = new ActorId("ServerDataserviceDevice");
    /**
     * Each underscore-separated word is capitalised on its own, so IPSLADATA yields Ipsladata as a
     * single word; the string must be copied from the constant name exactly, not re-spelled.
     */
    public static final ActorId SERVER_DATASERVICE_IPSLADATA_AID = new ActorId("ServerDataserviceIpsladata");
    public static final ActorId SERVER_DATASERVICE_MISCPOLLDATA_AID = new ActorId("ServerDataserviceMiscpolldata");
    public static final ActorId SERVER_DATASERVICE_QOSCLASS_AID = new ActorId("ServerDataserviceQosclass");
    public static final ActorId SERVER_DATASERVICE_QOSDATA_AID = new ActorId("ServerDataserviceQosdata");
    public static final ActorId SERVER_DATA_MANAGEMENT_SERVICE_AID = new ActorId("ServerDataManagementService");
    public static final ActorId SERVER_DEVICE_CACHE_MANAGER_AID = new ActorId("ServerDeviceCacheManager");
    public static final ActorId SERVER_DEVICE_CONFIG_MANAGER_AID = new ActorId("ServerDeviceConfigManager");
    public static final ActorId SERVER_DEVICE_INFO_CACHE_AID = new ActorId("ServerDeviceInfoCache");
    public static final ActorId SERVER_DEVICE_NODE_MAP_AID = new ActorId("ServerDeviceNodeMap");
    public static final ActorId SERVER_DISCOVERY_MANAGER_AID = new ActorId("ServerDiscoveryManager");
    public static final ActorId SERVER_ENTITY_STATUS_MANAGER_AID = new ActorId("ServerEntityStatusManager");
    public static final ActorId SERVER_FLOW_COLLECTOR_BUFFER_STATUS_MANAGER_AID = new ActorId("ServerFlowCollectorBufferStatusManager");
    public static final ActorId SERVER_FLOW_DASHBOARD_EXECUTE_QUERY_SERVICE_AID = new ActorId("ServerFlowDashboardExecuteQueryService");
    public static final ActorId SERVER_FORWARDING_TABLE_MANAGER_AID = new ActorId("ServerForwardingTableManager");
    public static final ActorId SERVER_GROUP_SERVICE_AID = new ActorId("ServerGroupService");
    public static final ActorId SERVER_HEAP_DUMP_AID = new ActorId("ServerHeapDump");
    public static final ActorId SERVER_HIERARCHY_MONITOR_MODEL_AID = new ActorId("ServerHierarchyMonitorModel");
    public static final ActorId SERVER_HISTORICAL_DEVICE_INFO_SERVICE_AID = new ActorId("ServerHistoricalDeviceInfoService");
    public static final ActorId SERVER_IPSLA_MANAGER_AID = new ActorId("ServerIpslaManager");
    /**
     * IP_ADDRESS is two words, so it gives IpAddress, while IPSLA above is one word and gives
     * Ipsla.
     */
    public static final ActorId SERVER_IP_ADDRESS_PROPERTIES_AID = new ActorId("ServerIpAddressProperties");
    public static final ActorId SERVER_LAN_DETAILED_POLLING_MANAGER_AID = new ActorId("ServerLanDetailedPollingManager");
    public static final ActorId SERVER_LAN_RESOLVER_SERVICE_AID = new ActorId("ServerLanResolverService");
    public static final ActorId SERVER_LAN_STP_SERVICE_AID = new ActorId("ServerLanStpService");
    public static final ActorId SERVER_LICENSE_SERVICE_AID = new ActorId("ServerLicenseService");
    public static final ActorId SERVER_LOG_CONSOLIDATOR_AID = new ActorId("ServerLogConsolidator");
    public static final ActorId SERVER_MAINTENANCE_MODE_MANAGER_AID = new ActorId("ServerMaintenanceModeManager");
    public static final ActorId SERVER_MEDIATRACE_MANAGER_AID = new ActorId("ServerMediatraceManager");
    public static final ActorId SERVER_MIB_VIEWER_CONTROLLER_AID = new ActorId("ServerMibViewerController");
    public static final ActorId SERVER_MSI_DISTRIBUTED_SERVICE_AID = new ActorId("ServerMsiDistributedService");
    public static final ActorId SERVER_NBAR_PORT_MANAGER_AID = new ActorId("ServerNbarPortManager");
    public static final ActorId SERVER_NODE_DISTRIBUTION_SERVICE_AID = new ActorId("ServerNodeDistributionService");
    public static final ActorId SERVER_NODE_FLOW_LONG_TERM_REPORT_CONFIG_SERVICE_AID = new ActorId("ServerNodeFlowLongTermReportConfigService");
    public static final ActorId SERVER_NODE_REGISTRIES_AID = new ActorId("ServerNodeRegistries");
    public static final ActorId SERVER_NODE_SDF_CONFIG_MANAGER_AID = new ActorId("ServerNodeSdfConfigManager");
    public static final ActorId SERVER_PROFILER_SUPERVISOR_AID = new ActorId("ServerProfilerSupervisor");
    public static final ActorId SERVER_QOS_QUERY_ENGINE_AID = new ActorId("ServerQosQueryEngine");
    public static final ActorId SERVER_REMOTE_PROPERTIES_SERVICE_AID = new ActorId("ServerRemotePropertiesService");
    public static final ActorId SERVER_ROUTING_NEIGHBOR_SERVICE_AID = new ActorId("ServerRoutingNeighborService");
    public static final ActorId SERVER_SHOW_COMMAND_MANAGER_AID = new ActorId("ServerShowCommandManager");
    public static final ActorId SERVER_SITE_MANAGER_AID = new ActorId("ServerSiteManager");
    public static final ActorId SERVER_SNMP_BANDWIDTH_SOURCE_AID = new ActorId("ServerSnmpBandwidthSource");
    public static final ActorId SERVER_SNMP_CREDENTIALS_STORE_AID = new ActorId("ServerSnmpCredentialsStore");
    public static final ActorId SERVER_SNMP_DATA_RETRIEVER_AID = new ActorId("ServerSnmpDataRetriever");
    public static final ActorId SERVER_SNMP_QUERY_MANAGER_SERVICE_AID = new ActorId("ServerSnmpQueryManagerService");
    public static final ActorId SERVER_SYSTEM_STATISTICS_INFO_SERVICE_AID = new ActorId("ServerSystemStatisticsInfoService");
    public static final ActorId SERVER_TIME_SYNC_AID = new ActorId("ServerTimeSync");
    public static final ActorId SERVER_TO_NODE_SETTINGS_AID = new ActorId("ServerToNodeSettings");
    public static final ActorId SERVER_USER_CONNECTION_SETTINGS_RESOLVER_AID = new ActorId("ServerUserConnectionSettingsResolver");
    public static final ActorId SERVER_USER_DEFINED_ENTITY_PROPERTIES_AID = new ActorId("ServerUserDefinedEntityProperties");
    public static final ActorId SERVER_VPN_ID_MANAGER_AID = new ActorId("ServerVpnIdManager");
    /**
     * VSOM_REST follows the same rule, so each all-capital word in the constant becomes Vsom and
     * Rest in the string.
     */
    public static final ActorId SERVER_VSOM_REST_SERVICE_AID = new ActorId("ServerVsomRestService");
    /**
     * This constant lacks the SERVER_ prefix, so it sorts after every SERVER_ constant, while its
     * string still begins with Server by the naming rule: the actor is named
     * ServerUserDefinedSampleRatio, not UserDefinedSampleRatio.
     */
    public static final ActorId USER_DEFINED_SAMPLE_RATIO_AID = new ActorId("ServerUserDefinedSampleRatio");
}
