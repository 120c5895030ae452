/*
 * Ties each numeric report id used by the flow REST layer to a FlowRestReportType constant and the
 * ReportTypeDto it stands for. Each constant carries its own id and DTO, and both are fixed at
 * declaration. When the class initialises, SUPPORTED_REPORTS is built from values() keyed by id,
 * and it fails if two constants share an id. CONVERTED_REPORTS separately maps an id that no
 * constant owns onto an existing constant. Ids are set explicitly and differ from ordinal(), so an
 * id has to be resolved through these maps.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;

import java.util.Map;

public enum FlowRestReportType {
    /**
     * Ids are set by hand and are not the ordinal. BIDIR_ADDRESS_PAIR has id 0 at ordinal 0, but
     * DST_ADDRESS has id 2 at ordinal 1, and gaps such as 1 and 15 have no constant at all.
     * Reordering or inserting constants shifts ordinal() but leaves every id unchanged.
     */
    BIDIR_ADDRESS_PAIR(0, ReportTypeDto.BIDIR_ADDRESS_PAIR),
    DST_ADDRESS(2, ReportTypeDto.DST_ADDRESS),
    SRC_ADDRESS(3, ReportTypeDto.SRC_ADDRESS),
    SRC_OR_DST_ADDRESS(4, ReportTypeDto.SRC_OR_DST_ADDRESS),
    TOP_CONVERSATIONS(5, ReportTypeDto.TOP_CONVERSATIONS),
    SRC_ADDRESS_POPULARITY(6, ReportTypeDto.SRC_ADDRESS_POPULARITY),
    DST_ADDRESS_POPULARITY(7, ReportTypeDto.DST_ADDRESS_POPULARITY),
    COMBINED_APPLICATION(8, ReportTypeDto.COMBINED_APPLICATION),
    PROTOCOLS(9, ReportTypeDto.PROTOCOLS),
    PROTOCOLS_PORTS(10, ReportTypeDto.PROTOCOLS_PORTS),
    AVC_NBAR_APPLICATION(11, ReportTypeDto.AVC_NBAR_APPLICATION),
    APPLICATION_GROUP(12, ReportTypeDto.APPLICATION_GROUP),
    DSCP_AND_COMBINED_APPLICATION(13, ReportTypeDto.DSCP_AND_COMBINED_APPLICATION),
    DSCP(14, ReportTypeDto.DSCP),
    AS_PAIR(16, ReportTypeDto.AS_PAIR),
    BIDIR_AS_PAIR(17, ReportTypeDto.BIDIR_AS_PAIR),
    DST_AS(18, ReportTypeDto.DST_AS),
    SRC_AS(19, ReportTypeDto.SRC_AS),
    SRC_OR_DST_AS(20, ReportTypeDto.SRC_OR_DST_AS),
    BIDIR_NETWORK_PAIR(21, ReportTypeDto.BIDIR_NETWORK_PAIR),
    DST_NETWORK(22, ReportTypeDto.DST_NETWORK),
    NETWORK_PAIR(23, ReportTypeDto.NETWORK_PAIR),
    SRC_NETWORK(24, ReportTypeDto.SRC_NETWORK),
    SRC_OR_DST_NETWORK(25, ReportTypeDto.SRC_OR_DST_NETWORK),
    TRAFFIC_VOLUME_PAIR(26, ReportTypeDto.TRAFFIC_VOLUME_PAIR),
    /**
     * Ids 27 to 30 are skipped before this one, and no constant owns 27. That id still resolves,
     * through CONVERTED_REPORTS, to AVC_NBAR_APPLICATION.
     */
    AVC_HOST(31, ReportTypeDto.AVC_HOST),
    FLOW_DENIED_EVENTS(32, ReportTypeDto.FLOW_DENIED_EVENTS),
    ACL_PAIR(33, ReportTypeDto.ACL_PAIR),
    PFR_OUT_OF_POLICY_EVENTS(34, ReportTypeDto.PFR_OUT_OF_POLICY_EVENTS),
    PFR_TCA_BY_SITE(35, ReportTypeDto.PFR_TCA_BY_SITE),
    PFR_TCA_BY_SERVICE_PROVIDER(36, ReportTypeDto.PFR_TCA_BY_SERVICE_PROVIDER),
    PFR_TCA_BY_APP_GROUP(37, ReportTypeDto.PFR_TCA_BY_APP_GROUP),
    PFR_TCA_BY_SITE_PAIR(38, ReportTypeDto.PFR_TCA_BY_SITE_PAIR),
    PFR_TCA_ALL(39, ReportTypeDto.PFR_TCA_ALL),
    PFR_MITIGATIONHANDLING_ALL(40, ReportTypeDto.PFR_MITIGATIONHANDLING_ALL),
    APP_GROUP_BW(41, ReportTypeDto.APP_GROUP_BW),
    APP_GROUP_BY_SITE(42, ReportTypeDto.APP_GROUP_BY_SITE),
    APP_GROUP_BY_SP(43, ReportTypeDto.APP_GROUP_BY_SP),
    SITE_UTILIZATION(44, ReportTypeDto.SITE_UTILIZATION),
    SITE_UTILIZATION_BY_APP_GROUP(45, ReportTypeDto.SITE_UTILIZATION_BY_APP_GROUP),
    SITE_UTILIZATION_BY_SP(46, ReportTypeDto.SITE_UTILIZATION_BY_SP),
    SP_UTILIZATION(47, ReportTypeDto.SP_UTILIZATION),
    SP_UTILIZATION_BY_APP_GROUP(48, ReportTypeDto.SP_UTILIZATION_BY_APP_GROUP),
    SP_UTILIZATION_BY_SITE(49, ReportTypeDto.SP_UTILIZATION_BY_SITE),
    PFR_PERFORMANCE_BY_SITE(50, ReportTypeDto.PFR_PERFORMANCE_BY_SITE),
    PFR_PERFORMANCE_BY_APP_GROUP(51, ReportTypeDto.PFR_PERFORMANCE_BY_APP_GROUP),
    PFR_PERFORMANCE_BY_SP(52, ReportTypeDto.PFR_PERFORMANCE_BY_SP),
    SRC_COUNTRY(53, ReportTypeDto.SRC_COUNTRY),
    DST_COUNTRY(54, ReportTypeDto.DST_COUNTRY),
    SOURCE_SITE_TRAFFIC(55, ReportTypeDto.SOURCE_SITE_TRAFFIC),
    DESTINATION_SITE_TRAFFIC(56, ReportTypeDto.DESTINATION_SITE_TRAFFIC),
    SITE_TRAFFIC(57, ReportTypeDto.SITE_TRAFFIC),
    USER_FILTER(58, ReportTypeDto.USER_FILTER),
    INTERFACE_BANDWIDTH(59, ReportTypeDto.INTERFACE_BANDWIDTH),
    BANDWIDTH_UTILIZATION(60, ReportTypeDto.BANDWIDTH_UTILIZATION),
    BANDWIDTH_SUMMARY(61, ReportTypeDto.BANDWIDTH_SUMMARY),
    INTERFACE_INOUT_BANDWIDTH_SUMMARY(62, ReportTypeDto.INTERFACE_INOUT_BANDWIDTH_SUMMARY),
    PERFMON_SSRC_JITTER_LOSS(63, ReportTypeDto.PERFMON_SSRC_JITTER_LOSS),
    WIRELESS_SSID(65, ReportTypeDto.WIRELESS_SSID),
    WIRELESS_SSID_DSCP(66, ReportTypeDto.WIRELESS_SSID_DSCP),
    WIRELESS_SSID_APP(67, ReportTypeDto.WIRELESS_SSID_APP),
    WIRELESS_SSID_CLIENT(68, ReportTypeDto.WIRELESS_SSID_CLIENT),
    WIRELESS_ACCESS_POINT(69, ReportTypeDto.WIRELESS_ACCESS_POINT),
    WIRELESS_ACCESS_POINT_APP(70, ReportTypeDto.WIRELESS_ACCESS_POINT_APP),
    WIRELESS_ACCESS_POINT_CLIENT(71, ReportTypeDto.WIRELESS_ACCESS_POINT_CLIENT),
    WIRELESS_CLINET(72, ReportTypeDto.WIRELESS_CLIENT),
    DEVICE_FLOW_COUNT(73, ReportTypeDto.DEVICE_FLOW_COUNT),
    ANYCONNECT_USER(74, ReportTypeDto.ANYCONNECT_USER),
    ANYCONNECT_USER_SUMMARY(75, ReportTypeDto.ANYCONNECT_USER_SUMMARY),
    ANYCONNECT_USER_DEVICES(76, ReportTypeDto.ANYCONNECT_USER_DEVICES),
    ANYCONNECT_APPLICATIONS(77, ReportTypeDto.ANYCONNECT_APPLICATIONS),
    ANYCONNECT_APPLICATION_VERSIONS(78, ReportTypeDto.ANYCONNECT_APPLICATION_VERSIONS),
    IPS_AND_PORTS(79, ReportTypeDto.IPS_AND_PORTS),
    TRAFFIC_CLASS(80, ReportTypeDto.TRAFFIC_CLASS),
    BUSINESS_RELEVANCE(81, ReportTypeDto.BUSINESS_RELEVANCE),
    DSCP_FILTER(82, ReportTypeDto.DSCP_FILTER),
    APPLICATION_DSCP_AUDIT(83, ReportTypeDto.APPLICATION_DSCP_AUDIT),
    SITE_TO_SITE_APPLICATION(84, ReportTypeDto.SITE_TO_SITE_APPLICATION),
    LIVEAGENT_USER_ACCOUNT_ID(85, ReportTypeDto.LIVEAGENT_USER_ACCOUNT_ID),
    LIVEAGENT_PROCESS_COMMAND(86, ReportTypeDto.LIVEAGENT_PROCESS_COMMAND),
    LIVEAGENT_HOSTNAME(87, ReportTypeDto.LIVEAGENT_HOSTNAME),
    LIVEAGENT_OS_PLATFORM(88, ReportTypeDto.LIVEAGENT_OS_PLATFORM),
    TOP_ANALYSIS(90, ReportTypeDto.TOP_ANALYSIS),
    SITE_TO_SITE_JITTER_LOSS_BY_SERVICE_PROVIDER(91, ReportTypeDto.SITE_TO_SITE_JITTER_LOSS_BY_SERVICE_PROVIDER),
    AVC_SITE_TO_SITE_PERFORMANCE_ISSUES(92, ReportTypeDto.AVC_SITE_TO_SITE_PERFORMANCE_ISSUES),
    NINE_TUPLE(93, ReportTypeDto.NINE_TUPLE),
    /**
     * Constant names do not always match the DTO name. Here TOP_WAN_APPLICATIONS maps to
     * TOP_WAN_APPLICATIONS_FOR_WEB, and VPN below maps to VPN_ID. A lookup by constant name would
     * therefore miss them, so getReportTypeDto is the way to reach the DTO.
     */
    TOP_WAN_APPLICATIONS(94, ReportTypeDto.TOP_WAN_APPLICATIONS_FOR_WEB),
    BASIC_SITE_TO_SITE_OUTBOUND_APPLICATION(95, ReportTypeDto.BASIC_SITE_TO_SITE_OUTBOUND_APPLICATION),
    BASIC_SITE_TO_SITE_OUTBOUND_DSCP(96, ReportTypeDto.BASIC_SITE_TO_SITE_OUTBOUND_DSCP),
    BASIC_SITE_TO_SITE_OUTBOUND_VPN(97, ReportTypeDto.BASIC_SITE_TO_SITE_OUTBOUND_VPN),
    BASIC_SITE_TO_SITE_OUTBOUND_SERVICE_PROVIDER(98, ReportTypeDto.BASIC_SITE_TO_SITE_OUTBOUND_SERVICE_PROVIDER),
    VPN(99, ReportTypeDto.VPN_ID),
    BASIC_SITE_SERVICE_PROVIDER_APPLICATION(100, ReportTypeDto.BASIC_SITE_SERVICE_PROVIDER_APPLICATION),
    BASIC_DEVICE_INTERFACE_APPLICATION(101, ReportTypeDto.BASIC_DEVICE_INTERFACE_APPLICATION),
    BASIC_SITE_SERVICE_PROVIDER_DSCP(102, ReportTypeDto.BASIC_SITE_SERVICE_PROVIDER_DSCP),
    BASIC_DEVICE_INTERFACE_DSCP(103, ReportTypeDto.BASIC_DEVICE_INTERFACE_DSCP),
    EXPORTER_SITE_BANDWIDTH(104, ReportTypeDto.EXPORTER_SITE_BANDWIDTH),
    VRF(105, ReportTypeDto.VXX_ID),

    /**
     * This id lies outside both the 0 to 105 block above and the 7000-series block below. The
     * duplicate check in initSupportedReportsMap is what stops a later id from clashing with it.
     */
    SECURITY_ANALYSIS(67890, ReportTypeDto.SECURITY_ANALYSIS),

    /**
     * From here, ids run consecutively from 7000 to 7051. Several of these constants take a DTO
     * with a different name, for example USER_BANDWIDTH_SUMMARY uses
     * NETWORK_USERS_BANDWIDTH_SUMMARY.
     */
    USER_BANDWIDTH_SUMMARY(7000, ReportTypeDto.NETWORK_USERS_BANDWIDTH_SUMMARY),
    USER_APPLICATION_SUMMARY(7001, ReportTypeDto.NETWORK_USERS_APPLICATIONS_SUMMARY),
    USER_BANDWIDTH_DETAIL(7002, ReportTypeDto.NETWORK_USERS_BANDWIDTH_DETAIL),
    USER_ENTITY_SUMMARY(7003, ReportTypeDto.NETWORK_USERS_SUMMARY),
    USER_APPLICATION_DETAIL(7004, ReportTypeDto.NETWORK_USERS_APPLICATIONS_DETAIL),
    USER_APPLICATION_AVC_ISSUES_SUMMARY(7005, ReportTypeDto.NETWORK_USER_APPLICATION_AVC_ISSUES_SUMMARY),
    USER_APPLICATION_MEDIANET_ISSUES_SUMMARY(7006, ReportTypeDto.NETWORK_USER_APPLICATION_MEDIANET_ISSUES_SUMMARY),
    USER_APPLICATION_AVC_ISSUES_DETAIL(7007, ReportTypeDto.NETWORK_USER_APPLICATION_AVC_ISSUES_DETAIL),
    USER_APPLICATION_MEDIANET_ISSUES_DETAIL(7008, ReportTypeDto.NETWORK_USER_APPLICATION_MEDIANET_ISSUES_DETAIL),
    PERFMON_SSRC_JITTER_LOSS_APPLICATION(7009, ReportTypeDto.PERFMON_SSRC_JITTER_LOSS_APPLICATION),
    PFR_PERFORMANCE_BY_SITE_PAIR(7010, ReportTypeDto.PFR_PERFORMANCE_BY_SITE_PAIR),
    PFR_TCA_BY_SITE_PAIR_APP_GROUP(7011, ReportTypeDto.PFR_TCA_BY_SITE_PAIR_APP_GROUP),
    PFR_PERFORMANCE_BY_SITE_AND_SERVICE_PROVIDER(7012, ReportTypeDto.PFR_PERFORMANCE_BY_SITE_AND_SERVICE_PROVIDER),
    PFR_PERFORMANCE_BY_SITE_AND_APP_GROUP(7013, ReportTypeDto.PFR_PERFORMANCE_BY_SITE_AND_APP_GROUP),
    PFR_TCA_BY_APP_GROUP_AND_SERVICE_PROVIDER(7014, ReportTypeDto.PFR_TCA_BY_APP_GROUP_AND_SERVICE_PROVIDER),
    PFR_TCA_BY_SITE_AND_SERVICE_PROVIDER(7015, ReportTypeDto.PFR_TCA_BY_SITE_AND_SERVICE_PROVIDER),
    PFR_TCA_BY_SITE_AND_APP_GROUP(7016, ReportTypeDto.PFR_TCA_BY_SITE_AND_APP_GROUP),
    PFR_TCA_BY_SITE_PAIR_AND_SERVICE_PROVIDER(7017, ReportTypeDto.PFR_TCA_BY_SITE_PAIR_AND_SERVICE_PROVIDER),
    PFR_PERFORMANCE_BY_SITE_PAIR_AND_APP_GROUP(7018, ReportTypeDto.PFR_PERFORMANCE_BY_SITE_PAIR_AND_APP_GROUP),
    PFR_PERFORMANCE_BY_SITE_PAIR_AND_SERVICE_PROVIDER(7019, ReportTypeDto.PFR_PERFORMANCE_BY_SITE_PAIR_AND_SERVICE_PROVIDER),
    USERS_DEVICE_SUMMARY(7020, ReportTypeDto.NETWORK_USERS_ENDPOINT_PROFILE_SUMMARY),
    USERS_DEVICE_DETAIL(7021, ReportTypeDto.NETWORK_USERS_ENDPOINT_PROFILE_DETAIL),

    TOP_SITES_PERF(7022, ReportTypeDto.TOP_SITES_PERF),
    APPLICATION_PERFORMANCE(7023, ReportTypeDto.APP_PERF),
    TOP_CONVERSATIONS_BY_LIVEAGENT_USER(7024, ReportTypeDto.TOP_CONVERSATIONS_BY_LIVEAGENT_USER),
    APPLICATION_PERFORMANCE_AUDIT(7025, ReportTypeDto.APP_PREF_AUDIT),
    TOP_DEVICES_PERF(7026, ReportTypeDto.TOP_DEVICES_PERF),
    TOP_APPS_BY_USERS_PERF(7027, ReportTypeDto.TOP_APPS_BY_USERS_PERF),
    SERVICE_PROVIDER_PERF(7028, ReportTypeDto.SERVICE_PROVIDER_PERF),
    PERFORMANCE_BY_INTERFACE(7029, ReportTypeDto.PERF_BY_INTERFACE),
    TOP_APPLICATION_BY_LIVEAGENT_USER(7030, ReportTypeDto.TOP_APPLICATION_BY_LIVEAGENT_USER),
    TOP_DSCP_BY_LIVEAGENT_USER(7031, ReportTypeDto.TOP_DSCP_BY_LIVEAGENT_USER),

    MULTICAST_AUDIT(7032, ReportTypeDto.MULTICAST_AUDIT),

    // Medianet performance reports
    MEDIANET_PERFORMANCE_BY_DEVICE(7033, ReportTypeDto.MEDIANET_PERFORMANCE_BY_DEVICE),
    MEDIANET_AUDIT(7034, ReportTypeDto.MEDIANET_AUDIT),
    MEDIANET_PERFORMANCE_BY_SERVICE_PROVIDER(7035, ReportTypeDto.MEDIANET_PERFORMANCE_BY_SERVICE_PROVIDER),
    MEDIANET_PERFORMANCE_BY_SITE(7036, ReportTypeDto.MEDIANET_PERFORMANCE_BY_SITE),
    MEDIANET_PERFORMANCE_BY_INTERFACE(7037, ReportTypeDto.MEDIANET_PERFORMANCE_BY_INTERFACE),
    MEDIANET_PERFORMANCE_BY_USER(7038, ReportTypeDto.MEDIANET_PERFORMANCE_BY_USER),
    TOP_PERFORMANCE_JITTER_LOSS_APPLICATION(7039, ReportTypeDto.TOP_PERFORMANCE_JITTER_LOSS_APPLICATION),

    SEARCH_BY_NUMBER(7040, ReportTypeDto.SEARCH_BY_NUMBER),

    FLOW_PATH_ANALYSIS_BASIC(7041, ReportTypeDto.FLOW_PATH_ANALYSIS_BASIC),
    FLOW_PATH_ANALYSIS_AVC(7042, ReportTypeDto.FLOW_PATH_ANALYSIS_AVC),
    FLOW_PATH_ANALYSIS_MEDIANET(7043, ReportTypeDto.FLOW_PATH_ANALYSIS_MEDIANET),
    /**
     * The seven deprecated constants pass a null DTO, so getReportTypeDto returns null for them.
     * They still keep their ids and still appear in SUPPORTED_REPORTS, so resolving an id there
     * can yield a constant with no DTO.
     */
    @Deprecated
    ANALYTICS_APPLICATION_BANDWIDTH_INSIGHTS(7044,null),
    /**
     * This constant sits among the deprecated ones but is not deprecated, and it carries a real
     * DTO.
     */
    APPLICATION_TROUBLESHOOTING(7045, ReportTypeDto.APP_TROUBLESHOOTING_OVER_TIME),
    @Deprecated
    ANALYTICS_ANOMALIES_BY_DEVICE(7046,null),
    @Deprecated
    ANALYTICS_ANOMALIES_BY_SITE(7047,null),
    @Deprecated
    ANALYTICS_ANOMALIES_BY_APPLICATION(7048,null),
    @Deprecated
    ANALYTICS_LATEST_INSIGHTS_BY_APPLICATION_AND_DEVICE(7049,null),
    @Deprecated
    ANALYTICS_ANOMALIES_BY_SITE_TOPOLOGY(7050,null),
    @Deprecated
    ANALYTICS_NETWORK_DELAY_ANOMALIES(7051,null)

    ;

    /**
     * Key under which the constant is stored in SUPPORTED_REPORTS. It must differ from every other
     * constant's id, or class initialisation fails.
     */
    private int reportId;
    /**
     * DTO counterpart handed back by getReportTypeDto; it is null only for the deprecated
     * constants that pass null.
     */
    private ReportTypeDto reportTypeDto;

    /**
     * Stores both arguments without checks, so a null DTO is accepted as given.
     */
    private FlowRestReportType(int reportId, ReportTypeDto reportTypeDto) {
        this.reportId = reportId;
        this.reportTypeDto = reportTypeDto;
    }

    public int getReportId() {
        return this.reportId;
    }

    /**
     * Decimal text of the id, so 7045 gives "7045" and 0 gives "0".
     */
    public String getReportIdString() {
        return Integer.toString(getReportId());
    }

    public ReportTypeDto getReportTypeDto() {
        return this.reportTypeDto;
    }

    // Legacy report id 27 is served by AVC_NBAR_APPLICATION
    public static final Map<Integer, FlowRestReportType> CONVERTED_REPORTS =
            CollectionUtils.toImmutableMap(
                    ImmutablePair.makePair(27, AVC_NBAR_APPLICATION)
            );

    /**
     * Built once during class initialisation. Enum constants are created before any other static
     * field, so values() inside initSupportedReportsMap already sees all constants. Each key is a
     * constant's own id, so id 27 is absent here and only CONVERTED_REPORTS resolves it.
     */
    public static final Map<Integer, FlowRestReportType> SUPPORTED_REPORTS = initSupportedReportsMap();

    /**
     * Walks values() in declaration order, adds each id with its constant to the builder, and
     * freezes the result into the map that SUPPORTED_REPORTS holds. An exception thrown here
     * happens inside the static initialiser, so the JVM reports it as ExceptionInInitializerError
     * and the enum becomes unusable. For example, giving a new constant the id 7000 would break
     * every use of FlowRestReportType.
     */
    private static Map<Integer, FlowRestReportType> initSupportedReportsMap() throws IllegalArgumentException {
        ImmutableMapBuilder<Integer, FlowRestReportType> reportMapBuilder = new ImmutableMapBuilder<>();
        for (FlowRestReportType flowRestReportType : FlowRestReportType.values()) {
            // The check runs before put, so the second constant to reach an already-used id stops
            // initialisation, and the message names that id.
            if (reportMapBuilder.containsKey(flowRestReportType.getReportId())) {
                throw new IllegalArgumentException("Duplicate reportIds are not allowed and were found with id " + flowRestReportType.getReportId());
            }
            reportMapBuilder.put(flowRestReportType.getReportId(), flowRestReportType);
        }
        return reportMapBuilder.freeze();
    }

}
