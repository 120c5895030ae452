/*
 * Holds log message prefixes and on/off switches for debug output in the LAN services: STP,
 * detailed polling, the resolver, distribution, reports and bandwidth. Every switch here is false.
 * Each one is a static final field set from a literal, which makes it a compile-time constant that
 * is inlined into the classes reading it, so flipping one means recompiling those readers as well
 * as this class.
 */
package com.melritix.lanet.commons.core.lan;

public class LanDebugLogging {

    // stp
    public static final String LAN_STP_DEBUG_LOGGING_ID = "***LanStpService*** ";
    // lan detailed polling
    public static final String LAN_DETAILED_POLLING_DEBUG_LOGGING_ID = "***LanDetailedPolling*** ";
    // lan resolver
    public static final String LAN_RESOLVER_DEBUG_LOGGING_ID = "***LanResolverService*** ";
    /**
     * Each prefix ends with a space so message text can be appended directly. The two distribution
     * prefixes differ, so their lines can be told apart when filtering output.
     */
    public static final String LAN_DISTRIBUTION_DEBUG_LOGGING_ID = "***LanDistributionService*** ";
    public static final String LAN_DISTRIBUTION_MSG_DEBUG_LOGGING_ID = "***LanDistributionServiceMsg*** ";
    // lan report
    public static final String LAN_REPORT_SERVICE_ID = "***LanReportService*** ";
    // lan bandwidth
    public static final String LAN_BANDWIDTH_LOGGING_ID = "***LanBandwidth*** ";

    /**
     * Switches are independent of one another and of the prefixes; turning one on affects only
     * code that tests that exact field.
     */
    public static final boolean SHOW_LAN_RESOLVER_DEVICE_QUERY_STATS = false;
    public static final boolean SHOW_IP_TO_MAC_MAPPING_INSERTION = false;

    public static final boolean SHOW_MAC_FORWARDING_TABLE_ENTRY = false;

    public static final boolean SHOW_QUERY_DELAY_FOR_LAN_RESOLVER_POLLING = false;

    //
    // STP
    //

    // stp polling / refresh
    public static final boolean SHOW_STP_VLAN_POLLING_PERIOD_AND_TOPOLOGY_CHANGE_MILLIS = false;
    /**
     * Like every switch in the class, these default to false, so none of the output they guard
     * appears unless the field is edited and its readers are rebuilt.
     */
    public static final boolean SHOW_ROOT_BRIDGE_ID_WHEN_CHECKING_WHETHER_TO_POLL = false;
    public static final boolean SHOW_STP_SNMP_QUERY = false;
    public static final boolean SHOW_STP_POLLING_EXECUTION_TIME = false;
    public static final boolean SHOW_NO_STP_DATA_PRESENT = false;
    // stp topology data changes
    public static final boolean SHOW_STP_CHANGES = false;
    // stp data sent to the buffer list
    public static final boolean SHOW_STP_BUFFERLIST_VALIDATION_ERRORS = false;
    public static final boolean SHOW_ALERT_DATA = false;
    public static final boolean SHOW_SAMPLE_BASE_SAMPLE_CREATION = false;
    public static final boolean SHOW_STP_DATA_EVENT = false;

    /**
     * Switches that sit together in a group are still separate fields, so enabling one leaves its
     * neighbours off.
     */
    public static final boolean SHOW_STP_QUERY_TIMES = false;
    public static final boolean SHOW_MODIFIED_KEY_SPEC_FOR_QUERY = false;
    public static final boolean SHOW_STP_SAMPLE_TIME_FOR_QUERY = false;
    public static final boolean SHOW_STP_VLAN_DETAIL_CHANGES = false;

    public static final boolean SHOW_INTERFACE_CONNECTION_CREATION = false;
    public static final boolean SHOW_INTERFACE_CONNECTION_RESOLUTION = false;

    public static final boolean SHOW_STP_POLL_COUNTS = false;

    public static final boolean SHOW_STP_POLLING_ENABLED_RANGES_FOR_QUERIES = false;
    public static final boolean SHOW_STP_CHANGED_DATA_RANGES_FOR_QUERIES = false;

    public static final boolean SHOW_STP_DATA_ADDED_TO_CACHE = false;

    public static final boolean SHOW_STP_RECORD_COUNT = false;
    public static final boolean SHOW_STP_QUERY_RESULTS = false;

    public static final boolean SHOW_STP_ACTOR_INVOCATIONS = false;
    public static final boolean SHOW_STP_SERVICE_INVOCATIONS = false;

    public static final boolean SHOW_BUNDLE_ACTIVATOR_STATES = false;

    //
    // LAN Detailed polling
    //
    public static final boolean SHOW_LAN_DETAILED_POLLING_ACTOR_INVOCATIONS = false;
    public static final boolean SHOW_LAN_DETAILED_POLLING_SERVICE_INVOCATIONS = false;

    //
    // LAN Resolver
    //
    public static final boolean SHOW_LAN_RESOLVER_SERVICE_ACTOR_INVOCATIONS = false;
    public static final boolean SHOW_LAN_RESOLVER_SERVICE_INVOCATIONS = false;

    //
    // LAN Lan distribution
    //
    public static final boolean SHOW_NODE_LAN_DISTRIBUTION_SEVICE_INVOCATIONS = false;
    public static final boolean SHOW_LAN_DISTRIBUTION_SERVICE_ACTOR_INVOCATIONS = false;

    //
    // LAN Report Service
    //
    public static final boolean SHOW_LAN_REPORT_SERVICE_REPORT_STATS = false;
    public static final boolean SHOW_LAN_REPORT_SERVICE_INVOCATIONS = false;

    //
    // LAN Bandwidth
    //
    public static final boolean SHOW_LAN_BANDWIDTH_INVOCATIONS = false;

    /**
     * The private constructor keeps the class from being instantiated; it only carries static
     * constants.
     */
    private LanDebugLogging() {
    }
}
