/*
 * Holds the fixed ActorId values that name the node-side actors, one public static final constant
 * for each. Every constant wraps a string name, and the string, not the constant's Java name, is
 * the value each ActorId carries. In several places the string differs from the constant name.
 * Code that matches these ids by text has to use the strings exactly as written.
 */
package com.melritix.lanet.node.actor;

import com.melritix.lanet.server.akka.ActorId;

public final class NodeActorIds {

    /**
     * Private and empty, so the class serves only as a holder of constants.
     */
    private NodeActorIds() {
    }

    /**
     * All constants are created once when the class is initialised and are shared by everything
     * that refers to them.
     */
    public static final ActorId NODE_CONFIG_MODEL_CACHE_AID = new ActorId("NodeConfigModelCache");
    public static final ActorId NODE_DEVICE_INFO_CACHE_AID = new ActorId("NodeDeviceInfoCache");
    public static final ActorId NODE_SHOW_COMMAND_MANAGER_AID = new ActorId("NodeShowCommandManager");
    public static final ActorId NODE_DEVICE_CACHE_MANAGER_AID = new ActorId("NodeDeviceCacheManager");
    public static final ActorId NODE_DEVICE_CONFIG_MANAGER_AID = new ActorId("NodeDeviceConfigManager");
    public static final ActorId NODE_SNMP_DATA_RETRIEVER_AID = new ActorId("NodeSnmpDataRetriever");
    public static final ActorId NODE_MEDIATRACE_MANAGER_AID = new ActorId("NodeMediatraceManager");
    public static final ActorId NODE_ROUTING_NEIGHBOR_SERVICE_AID = new ActorId("NodeRoutingNeighborService");
    public static final ActorId NODE_BANDWIDTH_SERVICE_AID = new ActorId("NodeBandwidthService");
    public static final ActorId NODE_DISCOVERY_MANAGER_AID = new ActorId("NodeDiscoveryManager");
    public static final ActorId NODE_AUTO_DISCOVERY_MANAGER_AID = new ActorId("NodeAutoDiscoveryManager");
    public static final ActorId NODE_REMOTE_PROPERTIES_SERVICE_AID = new ActorId("NodeRemotePropertiesService");
    /**
     * The string ends in "Service" although the constant name does not. The same is true for the
     * hierarchy monitor, forwarding table and alert manager ids below.
     */
    public static final ActorId NODE_IPSLA_MANAGER_AID = new ActorId("NodeIpslaManagerService");
    public static final ActorId NODE_LAN_RESOLVER_SERVICE_AID = new ActorId("NodeLanResolverService");
    public static final ActorId NODE_LAN_STP_SERVICE_AID = new ActorId("NodeLanStpService");
    public static final ActorId NODE_HIERARCHY_MONITOR_MODEL_AID = new ActorId("NodeHierarchyMonitorModelService");
    public static final ActorId NODE_FORWARDING_TABLE_MANAGER_AID = new ActorId("NodeForwardingTableManagerService");
    public static final ActorId NODE_QOS_QUERY_ENGINE_AID = new ActorId("NodeQosQueryEngine");
    public static final ActorId NODE_HISTORICAL_DEVICE_INFO_SERVICE_AID = new ActorId("NodeHistoricalDeviceInfoService");
    public static final ActorId NODE_VSOM_REST_SERVICE_AID = new ActorId("NodeVsomRestService");
    public static final ActorId NODE_MSI_DISTRIBUTED_SERVICE_AID = new ActorId("NodeMsiDistributedService");
    /**
     * The string shortens "Manager" to "Mgr", unlike the constant name.
     */
    public static final ActorId NODE_FLOW_COLLECTOR_BUFFER_STATUS_MANAGER_AID = new ActorId("NodeFlowCollectorBufferStatusMgr");
    public static final ActorId NODE_LAN_DETAILED_POLLING_MANAGER_AID = new ActorId("NodeLanDetailedPollingManager");
    public static final ActorId NODE_LAN_DISTRIBUTION_SERVICE_AID = new ActorId("NodeLanDistributionService");
    public static final ActorId NODE_LICENSE_SERVICE_AID = new ActorId("NodeLicenseService");
    public static final ActorId NODE_IP_ADDRESS_PROPERTIES_AID = new ActorId("NodeIpAddressProperties");
    /**
     * Unlike most entries, this string has no "Node" prefix.
     */
    public static final ActorId NODE_APPLICATION_GROUP_PROPERTIES_AID = new ActorId("ApplicationGroupProperties");
    /**
     * The data service strings put the subject before "DataService", for example
     * "NodeDeviceDataService" for NODE_DATASERVICE_DEVICE_AID. This order is the reverse of the
     * constant names.
     */
    public static final ActorId NODE_DATASERVICE_DEVICE_AID = new ActorId("NodeDeviceDataService");
    public static final ActorId NODE_DATASERVICE_QOSCLASS_AID = new ActorId("NodeQosClassDataService");
    public static final ActorId NODE_DATASERVICE_QOSDATA_AID = new ActorId("NodeQosDataService");
    public static final ActorId NODE_DATASERVICE_IPSLADATA_AID = new ActorId("NodeIpslaDataService");
    public static final ActorId NODE_DATASERVICE_MISCPOLLDATA_AID = new ActorId("NodeMiscPollDataService");
    public static final ActorId NODE_NBAR_PORT_MANAGER_AID = new ActorId("NodeNbarPortManager");
    public static final ActorId NODE_LOG_CONSOLIDATOR_AID = new ActorId("NodeLogConsolidator");
    public static final ActorId NODE_CUSTOM_APPLICATION_MANAGER_AID = new ActorId("NodeCustomApplicationManager");
    public static final ActorId NODE_ALERT_MANAGER_AID = new ActorId("NodeAlertManagerService");
    public static final ActorId NODE_SITES_MANAGER_AID = new ActorId("NodeSitesManager");
    /**
     * The string ends in "Properties" while the constant name says "MANAGER".
     */
    public static final ActorId NODE_USER_DEFINED_ENTITY_MANAGER_AID = new ActorId("NodeUserDefinedEntityProperties");
    public static final ActorId NODE_FLOW_DISTRIBUTION_SERVICE_AID = new ActorId("NodeFlowDistributionService");
    public static final ActorId NODE_FLOW_LONG_TERM_REPORT_CONFIG_SERVICE_AID = new ActorId("NodeFlowLongTermReportConfigService");
    public static final ActorId NODE_FLOW_DASHBOARD_EXECUTE_SERVICE_AID = new ActorId("NodeFlowDashboardExecuteService");
    public static final ActorId NODE_QOS_DISTRIBUTION_SERVICE_AID = new ActorId("NodeQosDistributionService");
    public static final ActorId NODE_IPSLA_DISTRIBUTION_SERVICE_AID = new ActorId("NodeIpslaDistributionService");
    public static final ActorId NODE_ROUTING_DISTRIBUTION_SERVICE_AID = new ActorId("NodeRoutingDistributionService");
    public static final ActorId NODE_DASHBOARD_DISTRIBUTION_SERVICE_AID = new ActorId("NodeDashboardDistributionService");
    public static final ActorId NODE_CONNECTION_SETUP_DISTRIBUTION_SERVICE_AID = new ActorId("NodeConnectionSetupDistributionService");
    public static final ActorId NODE_DISTRIBUTION_SERVICE_AID = new ActorId("NodeDistributionService");
    public static final ActorId NODE_ALERT_STORE_MANAGER_AID = new ActorId("NodeAlertStoreManager");
    public static final ActorId NODE_SDF_CONFIG_MANAGER_SERVICE_AID = new ActorId("NodeSdfConfigManagerService");
    public static final ActorId NODE_CONNECTION_SETTINGS_MANAGER_AID = new ActorId("NodeConnectionSettingsManager");
    /**
     * The string is spelled "NodeAdvsioryForwarder", which differs from how the constant name
     * reads. Text lookups must use this exact spelling.
     */
    public static final ActorId NODE_ADVISORY_FORWARDER_AID = new ActorId("NodeAdvsioryForwarder");
    public static final ActorId NODE_SERVER_REGISTRY_REFERENCE_AID = new ActorId("NodeServerRegistryReference");
    public static final ActorId NODE_ANALYTICS_NODE_REGISTRY_REFERENCE_AID = new ActorId("NodeAnalyticsNodeRegistryReference");
    public static final ActorId NODE_AGG_RX_HELPER_AID = new ActorId("NodeAggRxHelper");
    public static final ActorId NODE_ANALYTICS_NODE_REMOTE_SERVICES_AID = new ActorId("NodeAnalyticsNodeRemoteServices");
    public static final ActorId NODE_DATA_MANAGEMENT_DISTRIBUTION_SERVICE_AID = new ActorId("NodeDataManagementDistributionService");
    public static final ActorId NODE_DATA_STORE_PROPERTIES_SERVICE_AID = new ActorId("NodeDataStorePropertiesService");
    public static final ActorId NODE_USER_CONNECTION_SETTINGS_RESOLVER_AID = new ActorId("NodeUserConnectionSettingsResolver");
    public static final ActorId NODE_ALERTING_REGISTRATION_MANAGER_AID = new ActorId("NodeAlertingRegistrationManager");
    public static final ActorId NODE_ALERT_USER_STATUS_MANAGER_AID = new ActorId("NodeAlertUserStatusManager");
    public static final ActorId NODE_ALERT_RETRIEVAL_SERVICE_AID = new ActorId("NodeAlertRetrievalService");
    public static final ActorId NODE_MAINTENANCE_MODE_MANAGER_AID = new ActorId("NodeMaintenanceModeManager");
    public static final ActorId NODE_CUSTOM_OID_POLLING_CONFIGURATION_MANAGER_AID = new ActorId("NodeCustomOidPollingConfigurationManager");
    public static final ActorId NODE_CUSTOM_OID_POLLING_RESULTS_RETRIEVAL_SERVICE_AID = new ActorId("NodeCustomOidPollingResultsRetrievalService");
    public static final ActorId NODE_SNMP_QUERY_MANAGER_SERVICE_AID = new ActorId("NodeSnmpQueryManagerService");
    /**
     * The string begins with "NodesNode", which differs from the constant name.
     */
    public static final ActorId NODE_CONSOLE_MANAGEMENT_SERVICE_AID = new ActorId("NodesNodeConsoleManagementService");
    public static final ActorId NODE_MIB_VIEWER_CONTROLLER_AID = new ActorId("NodeMibViewerController");
    public static final ActorId NODE_CONNECTION_AID = new ActorId("NodeConnection");
    public static final ActorId NODE_TIME_SYNC_AID = new ActorId("NodeTimeSync");
    public static final ActorId NODE_SERVER_TO_NODE_SETTINGS_AID = new ActorId("NodeServerToNodeSettingsService");
    public static final ActorId NODE_DEVICE_REFRESH_AID = new ActorId("NodeDeviceRefreshService");
    public static final ActorId NODE_USER_DEFINED_SAMPLE_RATIO_AID = new ActorId("NodeUserDefinedSampleRatioService");
    public static final ActorId NODE_DEVICE_DISCOVERY_SETTINGS_AID = new ActorId("NodeDeviceDiscoverySettingsService");
    public static final ActorId NODE_GROUP_SERVICE_AID = new ActorId("NodeGroupService");
    public static final ActorId NODE_SYSTEM_STATISTICS_INFO_SERVICE_AID = new ActorId("NodeSystemStatisticsInfoService");
    public static final ActorId NODE_CONNECTION_FILE_EXPORT_AID = new ActorId("NodeConnectionFileExport");
    public static final ActorId NODE_VIPTELA_DPI_MANAGER_AID = new ActorId("NodeViptelaDpiManager");
    public static final ActorId NODE_VPN_ID_COLLECTOR_AID = new ActorId("NodeVpnIdCollector");
    public static final ActorId NODE_ENTITY_STATUS_MANAGER_AID = new ActorId("NodeEntityStatusManager");
    public static final ActorId NODE_PROFILER_SUPERVISOR_AID = new ActorId("NodeProfilerSupervisor");
    /**
     * Unlike the other strings, this one ends in "Actor".
     */
    public static final ActorId NODE_HEAP_DUMP_AID = new ActorId("NodeHeapDumpActor");
    /**
     * The string says "Credentials" and "Store" with no "Manager". Code that looks the id up by
     * text must use this form.
     */
    public static final ActorId NODE_SNMP_CREDENTIALS_STORE_AID = new ActorId("NodeSnmpCredentialsStore");
    public static final ActorId NODE_BUSINESS_HOURS_MANAGER_AID = new ActorId("NodeBusinessHoursManager");
    public static final ActorId NODE_SNMP_BANDWIDTH_SOURCE_AID = new ActorId("NodeSnmpBandwidthSource");
}
