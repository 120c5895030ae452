/*
 * Defines every netflow report type as a constant that carries a display label and a numeric id,
 * and resolves stored ids and stored names back to constants. When the class initializes, the
 * constants are built first, then the removed-report set, then a check that rejects duplicate ids,
 * and last a name map that also sends removed or legacy names to current constants. Id lookups
 * scan the constants and throw on an unknown id. Name lookups go through the map and may return a
 * different constant than the name spells. expandToIncludeAllDevicesInSiteForSP marks a fixed
 * group of sixteen PFR report types.
 */
package com.melritix.lanet.commons.core.netflow.report;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Java serializes enum constants by name alone, so renaming or deleting a constant breaks reading
 * back serialized values. displayName and reportTypeId are not part of that form. Every enum is
 * already Serializable, so the explicit interface changes nothing.
 */
public enum ReportTypeDto implements Serializable {
    /**
     * Ids here run from 0 to 223 without gaps, so each one matches the constant's position in
     * declaration order. Lookups compare the reportTypeId field, not ordinal(), so a new constant
     * only needs an id that no other constant uses.
     */
    SECURITY_ANALYSIS("Security Analysis", 0),
    TOP_ANALYSIS("Top Analysis", 1),

    // 5Tuple Report
    IPS_AND_PORTS("IPs and Ports", 2),
    FIVE_TUPLE("5 Tuple", 3),
    NINE_TUPLE("NINE_TUPLE", 4),
    FLOW_PATH_ANALYSIS_BASIC("Flow Path Analysis (Basic)", 5),
    /**
     * Looking up this constant's name returns TOP_CONVERSATIONS through the name map. Looking up
     * id 6 still returns this constant.
     */
    @Deprecated ADDRESS_PAIR("Address Pair", 6),
    BIDIR_ADDRESS_PAIR("Bidirectional Source/Destination Pair", 7),
    DST_ADDRESS("Destination Address", 8),
    SRC_ADDRESS("Source Address", 9),
    SRC_OR_DST_ADDRESS("Source or Destination Address", 10),

    // Top Conversations Report
    TOP_CONVERSATIONS("Top Conversations", 11),

    // Address Popularity Report
    SRC_ADDRESS_POPULARITY("Source Address Popularity", 12),
    DST_ADDRESS_POPULARITY("Destination Address Popularity", 13),

    // Application Report
    DST_APPLICATION("Destination Application", 14),
    PROTOCOLS("Protocols", 15),
    PROTOCOLS_PORTS("Protocols and Ports", 16),
    SRC_DST_APPLICATION_NBAR("Applications Using NBAR by Source and Destination", 17),
    SRC_APPLICATION("Source Application", 18),
    SRC_OR_DST_APPLICATION("Source or Destination Application", 19),
    APPLICATION("Application", 20),
    NBAR_APPLICATION("NBAR Application", 21),
    AVC_NBAR_APPLICATION("Top Applications Performance", 22),
    AVC_ISSUES("Application Issues", 23),
    AVC_SITE_TO_SITE_ISSUES("AVC_SITE_TO_SITE_ISSUES", 24),
    AVC_SITE_TO_SITE_PERFORMANCE_ISSUES("AVC_SITE_TO_SITE_PERFORMANCE_ISSUES", 25),
    AVC_GROUP_ISSUES("Application Group Issues", 26),
    COMBINED_APPLICATION("Combined Application", 27),
    TOP_K_COMBINED_APPLICATION("Top K Combined Application", 28),
    SITE_TRAFFIC_APPLICATION("SITE_TRAFFIC_APPLICATION", 29),
    APPLICATION_FLOW_DURATION("Application Flow Duration", 30),
    TOP_WAN_APPLICATION("TOP_WAN_APPLICATION", 31),
    SITE_TO_SITE_APPLICATION("SITE_TO_SITE_APPLICATION", 32),
    BASIC_SITE_TO_SITE_APPLICATION("BASIC_SITE_TO_SITE_APPLICATION", 33),
    BASIC_SITE_TO_SITE_OUTBOUND_APPLICATION("BASIC_SITE_TO_SITE_OUTBOUND_APPLICATION", 34),
    BASIC_SITE_TO_SITE_OUTBOUND_DSCP("BASIC_SITE_TO_SITE_OUTBOUND_DSCP", 35),
    BASIC_SITE_TO_SITE_OUTBOUND_VPN("BASIC_SITE_TO_SITE_OUTBOUND_VPN", 36),
    BASIC_SITE_TO_SITE_OUTBOUND_SERVICE_PROVIDER("BASIC_SITE_TO_SITE_OUTBOUND_SERVICE_PROVIDER", 37),
    BASIC_SITE_SERVICE_PROVIDER_APPLICATION("BASIC_SITE_SERVICE_PROVIDER_APPLICATION", 38),
    BASIC_SITE_SERVICE_PROVIDER_DSCP("BASIC_SITE_SERVICE_PROVIDER_DSCP", 39),
    BASIC_DEVICE_INTERFACE_APPLICATION("BASIC_DEVICE_INTERFACE_APPLICATION", 40),
    BASIC_DEVICE_INTERFACE_DSCP("BASIC_DEVICE_INTERFACE_DSCP", 41),
    SITE_TO_SITE_APPLICATION_STATUS("SITE_TO_SITE_APPLICATION_STATUS", 42),
    SITE_TO_SITE("SITE_TO_SITE", 43),
    /**
     * Its display label is the same as TOP_WAN_APPLICATION's. Labels are not checked for
     * uniqueness, so a label cannot reliably identify a constant.
     */
    TOP_WAN_APPLICATION_TOPOLOGY("TOP_WAN_APPLICATION", 44),
    RAW_APPLICATION_FLOW_PATH("RAW_APPLICATION_FLOW_PATH", 45),
    RAW_APPLICATION_FLOW("RAW_APPLICATION_FLOW", 46),
    APPLICATION_PROJECTION("APPLICATION_PROJECTION", 47),

    // Policy/DSCP
    APPLICATION_GROUP("Application Group", 48),
    BUSINESS_RELEVANCE("Business Relevance", 49),
    TRAFFIC_CLASS("Traffic Class", 50),
    DSCP_AND_COMBINED_APPLICATION("Combined Application Plus", 51),
    TOP_K_DSCP("Top K DSCP", 52),
    DSCP("DSCP", 53),

    // TOS
    @Deprecated TYPE_OF_SERVICE("Type of Service", 54),

    // Top Autonomous System Report
    AS_PAIR("AS Pair", 55),
    BIDIR_AS_PAIR("Bidirectional AS Pair", 56),
    DST_AS("Destination AS", 57),
    SRC_AS("Source AS", 58),
    SRC_OR_DST_AS("Source or Destination AS", 59),

    // Top Networks Report
    BIDIR_NETWORK_PAIR("Bidirectional Network Pair", 60),
    DST_NETWORK("Destination Network", 61),
    NETWORK_PAIR("Network Pair", 62),
    SRC_NETWORK("Source Network", 63),
    SRC_OR_DST_NETWORK("Source or Destination Network", 64),

    TRAFFIC_VOLUME("Traffic Volume", 65),

    TRAFFIC_VOLUME_PAIR("Traffic Volume Pair", 66),

    /**
     * Its label is the same as AVC_NBAR_APPLICATION's, and name lookups for this constant return
     * AVC_NBAR_APPLICATION.
     */
    @Deprecated TOP_APPS_PERF("Top Applications Performance", 67),
    TOP_APPS_BY_USERS_PERF("Applications Performance By Users", 68),

    TOP_SITES_PERF("Top Sites Performance", 69),

    TOP_DEVICES_PERF("Performance by Devices", 70),

    APP_PERF("Application Performance", 71),
    APP_TROUBLESHOOTING_OVER_TIME("Application Troubleshooting Over Time", 72),

    //PFRv2 Reports
    @Deprecated POLICY_CLASSFICATION("Policy Classification", 73),
    @Deprecated TOP_POLICY_PERF("Top Policy Performance", 74),
    @Deprecated TOP_POLICY_APP_PERF("Top Policy Application Performance", 75),

    AVC_HOST("AVC Host", 76),
    APP_PREF_AUDIT("Application Performance Audit", 77),
    SERVICE_PROVIDER_PERF("Performance BY Service Provider", 78),
    PERF_BY_INTERFACE("Performance by Interface", 79),
    FLOW_DENIED_EVENTS("Denied Security Events", 80),
    ACL_PAIR("ACL Pair", 81),
    PFR_OUT_OF_POLICY_EVENTS("Out of Policy Events", 82),

    @Deprecated PFR_SITE_SP_UTILIZATION("Site Service Provider Utilization", 83),
    @Deprecated PFR_SITE_SP_RATE_DSCP("Site Service Provider Rate by DSCP", 84),
    @Deprecated PFR_SITE_SP_RATE_APP("Site Service Provider Rate by Application", 85),

    @Deprecated PFR_TCA_SITE_PAIR("TCA by Site Pair", 86),
    @Deprecated PFR_TCA_SITE_PAIR_BY_DSCP("TCA by Site Pair by DSCP", 87),

    @Deprecated PFR_TCA_UNCORRECTED_EVENTS("TCA Uncorrected Events", 88),
    @Deprecated PFR_TCA_UNCORRECTED_EVENTS_BY_DSCP("TCA Uncorrected Events by DSCP", 89),
    @Deprecated PFR_TCA_CORRECTED_EVENTS("TCA Corrected Events", 90),
    @Deprecated PFR_TCA_CORRECTED_EVENTS_BY_DSCP("TCA Corrected Events by DSCP", 91),
    @Deprecated PFR_TCA_CORRECTED_EVENTS_BY_APP("TCA Corrected Events by Application", 92),

    PFR_TCA_BY_SITE("PfRv3 TCA by Site", 93),
    PFR_TCA_BY_SITE_AND_SERVICE_PROVIDER("PfRv3 TCA by Site and Service Provider", 94),
    PFR_TCA_BY_SERVICE_PROVIDER("PfRv3 TCA by Service Provider", 95),
    PFR_TCA_BY_APP_GROUP("PfRv3 TCA by DSCP", 96),
    PFR_TCA_BY_APP_GROUP_AND_SERVICE_PROVIDER("PfRv3 TCA by DSCP and Service Provider", 97),
    PFR_TCA_BY_SITE_PAIR("PfRv3 TCA by Site Pair", 98),
    PFR_TCA_ALL("PfRv3 TCA All", 99),
    PFR_TCA_BY_SITE_PAIR_AND_SERVICE_PROVIDER("PfRv3 TCA by Site Pair and Service Provider", 100),
    PFR_TCA_BY_SITE_PAIR_APP_GROUP("PfRv3 TCA by Site Pair DSCP", 101),
    PFR_TCA_BY_SITE_AND_APP_GROUP("PfRv3 TCA by Site and DSCP", 102),

    PFR_MITIGATIONHANDLING_ALL("PfRv3 Mitigation Handling", 103),
    PFR_CORRECTED_ANALYSIS("PFR_CORRECTED_ANALYSIS", 104),
    PFR_UNCORRECTED_ANALYSIS("PFR_UNCORRECTED_ANALYSIS", 105),
    APP_GROUP_BW("App Group (DSCP) BW", 106),
    APP_GROUP_BY_SITE("App Group (DSCP) by Site", 107),
    APP_GROUP_BY_SP("App Group (DSCP) by Service Provider", 108),
    SITE_UTILIZATION("Site Capacity Utilization", 109),
    SITE_UTILIZATION_BY_APP_GROUP("Site Utilization by App Group (DSCP)", 110),
    SITE_UTILIZATION_BY_SP("Site Utilization by Service Provider", 111),
    SP_UTILIZATION("Service Provider Bandwidth", 112),
    SP_UTILIZATION_BY_APP_GROUP("Service Provider Bandwidth by DSCP", 113),
    SP_UTILIZATION_BY_SITE("Service Provider Bandwidth by Site", 114),

    VPN_ID("VPN ID", 115),
    VXX_ID("VRF", 116),

    //Top Performance Analysis Report
    PFR_PERFORMANCE_ALL("All Performance", 117),
    PFR_JITTER_BY_SITE("Jitter by Site", 118),
    PFR_DELAY_BY_SITE("Delay by Site", 119),
    PFR_LOSS_BY_SITE("Loss by Site", 120),
    PFR_REACHABILITY_BY_SITE("Unreachability by Site", 121),
    PFR_PERFORMANCE_BY_SITE("Performance by Site", 122),
    PFR_PERFORMANCE_BY_SITE_AND_APP_GROUP("Performance by Site and App Group (DSCP)", 123),
    PFR_PERFORMANCE_BY_SITE_AND_SERVICE_PROVIDER("Performance by Site and Service Provider", 124),
    PFR_PERFORMANCE_BY_SITE_PAIR("Performance by Site Pair", 125),
    PFR_PERFORMANCE_BY_SITE_PAIR_AND_APP_GROUP("Performance by Site Pair and App Group (DSCP)", 126),
    PFR_PERFORMANCE_BY_SITE_PAIR_AND_SERVICE_PROVIDER("Performance by Site Pair and Service Provider", 127),
    PFR_JITTER_BY_APP_GROUP("Jitter by App Group (DSCP)", 128),
    PFR_DELAY_BY_APP_GROUP("Delay by App Group (DSCP)", 129),
    PFR_LOSS_BY_APP_GROUP("Loss by App Group (DSCP)", 130),
    PFR_REACHABILITY_BY_APP_GROUP("Unreachability by App Group (DSCP)", 131),
    PFR_PERFORMANCE_BY_APP_GROUP("Performance by App Group (DSCP)", 132),
    PFR_JITTER_BY_SP("Jitter by Service Provider", 133),
    PFR_DELAY_BY_SP("Delay by Service Provider", 134),
    PFR_LOSS_BY_SP("Loss by Service Provider", 135),
    PFR_REACHABILITY_BY_SP("Unreachability by Service Provider", 136),
    PFR_PERFORMANCE_BY_SP("Performance by Service Provider", 137),

    PFR_LOSS_COUNT_BY_SITE("Loss Count by Site", 138),
    PFR_DELAY_COUNT_BY_SITE("Delay Count by Site", 139),
    PFR_JITTER_COUNT_BY_SITE("Jitter Count by Site", 140),
    PFR_LOSS_COUNT_BY_APP_GROUP("Loss Count by App Group (DSCP)", 141),
    PFR_DELAY_COUNT_BY_APP_GROUP("Delay Count by App Group (DSCP)", 142),
    PFR_JITTER_COUNT_BY_APP_GROUP("Jitter Count by App Group (DSCP)", 143),
    PFR_LOSS_COUNT_BY_SP("Loss Count by Service Provider", 144),
    PFR_DELAY_COUNT_BY_SP("Delay  Count by Service Provider", 145),
    PFR_JITTER_COUNT_BY_SP("Jitter Count by Service Provider", 146),

    PFR_BW_TEMPLATE("PfRv3 Bandwidth Templates", 147),
    PFR_EGRESS_TEMPLATE("PfRv3 Egress Templates", 148),

    // Simple Network Transport (Network Transport) Reports
    SRC_COUNTRY("Source Country", 149),
    DST_COUNTRY("Destination Country", 150),
    SOURCE_SITE_TRAFFIC("Source Site Traffic", 151),
    DESTINATION_SITE_TRAFFIC("Destination Site Traffic", 152),
    SITE_TRAFFIC("Site Traffic", 153),
    USER_FILTER("User Filter", 154),
    DSCP_FILTER("DSCP Filter", 155),
    APPLICATION_DSCP_AUDIT("Application DSCP Audit", 156),
    SITE_TO_SITE_DSCP_FILTER("Site to Site DSCP Filter", 157),
    SITE_TO_SITE_APPLICATION_DSCP_AUDIT("Site to Site Application DSCP Audit", 158),
    INTERFACE_BANDWIDTH("Interface Bandwidth", 159),
    BANDWIDTH_UTILIZATION("Bandwidth Utilization Aggregation", 160),

    BANDWIDTH_SUMMARY("Bandwidth Summary", 161),
    INTERFACE_INOUT_BANDWIDTH_SUMMARY("Interface Bandwidth In and Out Summary", 162),
    EXPORTER_SITE_BANDWIDTH("Exporter Site Bandwidth", 163),
    APPLICATION_IN_AND_OUT("Application w/ Group", 164),

    ANYCONNECT_USER("AnyConnect User", 165),
    ANYCONNECT_USER_SUMMARY("AnyConnect User Summary", 166),
    ANYCONNECT_APPLICATIONS("AnyConnect Applications", 167),
    ANYCONNECT_USER_DEVICES("AnyConnect User Devices", 168),
    ANYCONNECT_APPLICATION_VERSIONS("AnyConnect User Versions", 169),

    // Multimedia Report
    PERFMON_SSRC_JITTER_LOSS("Jitter/Loss", 170),
    FLOW_PATH_ANALYSIS_MEDIANET("Flow Path Analysis (Meidanet)", 171),
    PERFMON_SSRC_JITTER_LOSS_APPLICATION("Top Voice/Video Performance by SSRC", 172),
    TOP_PERFORMANCE_JITTER_LOSS_APPLICATION("Top Voice/Video Performance Summary", 173),
    MEDIANET_PERFORMANCE_BY_DEVICE("Medianet Performance By Device", 174),
    MEDIANET_PERFORMANCE_BY_SITE("Medianet Performance By Site", 175),
    MEDIANET_PERFORMANCE_BY_INTERFACE("Medianet Performance By Interface", 176),
    MEDIANET_PERFORMANCE_BY_USER("Medianet Performance By User", 177),
    SITE_TO_SITE_JITTER_LOSS_BY_SERVICE_PROVIDER("Site to Site Jitter/Loss by Service Provider", 178),
    PERFMON_SSRC_JITTER("Jitter", 179),
    PERFMON_SITE_TO_SITE_APPLICATION_JITTER("PERFMON_SITE_TO_SITE_APPLICATION_JITTER", 180),
    @Deprecated PERFMON_RTT("Round-Trip Time", 181),
    MEDIANET_AUDIT("Medianet Performance Audit", 182),

    // WLC Reports
    WIRELESS_SSID("Wireless SSID", 183),
    WIRELESS_SSID_DSCP("Wireless SSID DSCP", 184),
    WIRELESS_SSID_APP("Wireless SSID Application", 185),
    WIRELESS_SSID_CLIENT("Wireless SSID Unique Clients", 186),
    WIRELESS_ACCESS_POINT("Wireless Access Point", 187),
    WIRELESS_ACCESS_POINT_APP("Wireless Access Point Application", 188),
    WIRELESS_ACCESS_POINT_CLIENT("Wireless Access Point Unique Clients", 189),
    WIRELESS_CLIENT("Wireless Client", 190),
    WIRELESS_CLIENT_APPLICATION("Wireless Client Application", 191),

    DEVICE_FLOW_COUNT("Device Flow Count", 192),
    BROKEN_ON_PURPOSE_FOR_TESTING("Broken on purpose for testing", 193),

    /**
     * These four deprecated constants are members of REMOVED_REPORTS. The name map points each of
     * their names at one of the four LIVEAGENT constants declared below.
     */
    @Deprecated ZIFTEN_ACCOUNT("ZIFTEN_ACCOUNT", 194),
    @Deprecated ZIFTEN_INTERNAL_NAME("ZIFTEN_INTERNAL_NAME", 195),
    @Deprecated ZIFTEN_MACHINE_NAME("ZIFTEN_MACHINE_NAME", 196),
    @Deprecated ZIFTEN_OS_NAME("ZIFTEN_OS_NAME", 197),

    LIVEAGENT_USER_ACCOUNT_ID("LiveAgent User Account ID", 198),
    LIVEAGENT_PROCESS_COMMAND("LiveAgent Process Command", 199),
    LIVEAGENT_HOSTNAME("LiveAgent Hostname", 200),
    LIVEAGENT_OS_PLATFORM("LiveAgent OS Platform", 201),

    TOP_CONVERSATIONS_BY_LIVEAGENT_USER("Top Conversations By LiveAgent User", 202),
    TOP_APPLICATION_BY_LIVEAGENT_USER("Top Application By LiveAgent User", 203),
    TOP_DSCP_BY_LIVEAGENT_USER("Top DSCP By LiveAgent User", 204),

    SD_ACCESS("SD Access Flow Merging", 205),
    DYNAMIC("DYNAMIC_REPORT", 206),
    NETWORK_USERS_BANDWIDTH_SUMMARY("Network Users Bandwidth Summary", 207),
    NETWORK_USERS_APPLICATIONS_SUMMARY("Network Users Applications Summary", 208),
    NETWORK_USERS_BANDWIDTH_DETAIL("Network Users Bandwidth Detail", 209),
    NETWORK_USERS_APPLICATIONS_DETAIL("Network Users Applications Detail", 210),
    NETWORK_USERS_SUMMARY("Network Users Summary", 211),
    NETWORK_USERS_ENDPOINT_PROFILE_SUMMARY("Network Users Endpoint Profile Summary", 212),
    NETWORK_USERS_ENDPOINT_PROFILE_DETAIL("Network Users Endpoint Profile Detail", 213),
    
    // Application Troubleshooting
    NETWORK_USER_APPLICATION_AVC_ISSUES_SUMMARY("Network Users Application HTTP/TCP Issues Summary", 214),
    NETWORK_USER_APPLICATION_MEDIANET_ISSUES_SUMMARY("Network Users Application Audio/Video Issues Summary", 215),
    NETWORK_USER_APPLICATION_AVC_ISSUES_DETAIL("Network Users Applications HTTP/TCP Issues Detail", 216),
    NETWORK_USER_APPLICATION_MEDIANET_ISSUES_DETAIL("Network Users Applications Audio/Video Issues Detail", 217),
    TOP_WAN_APPLICATIONS_FOR_WEB("Top WAN Applications", 218),
    
    MULTICAST_AUDIT("Multicast Audit", 219),
    MEDIANET_PERFORMANCE_BY_SERVICE_PROVIDER("MEDIANET Performance By Service Provider", 220),

    SEARCH_BY_NUMBER("Search By Number", 221),
    
	FLOW_PATH_ANALYSIS_AVC("Flow Path Analysis (AVC)", 222),
	
	/**
	 * A constant added after this one needs an id that no other constant uses, such as 224. A
	 * reused id makes class initialization fail in validateUniqueReportTypeIds.
	 */
	PATH_ANALYSIS_SDA("Path Analysis (SDA)", 223);
    
    public final static Set<ReportTypeDto> REMOVED_REPORTS = Collections
            .unmodifiableSet(EnumSet.of(ADDRESS_PAIR,
                    TYPE_OF_SERVICE,
                    TOP_APPS_PERF,
                    POLICY_CLASSFICATION,
                    TOP_POLICY_PERF,
                    TOP_POLICY_APP_PERF,
                    PFR_SITE_SP_UTILIZATION,
                    PFR_SITE_SP_RATE_DSCP,
                    PFR_SITE_SP_RATE_APP,
                    PFR_TCA_SITE_PAIR,
                    PFR_TCA_SITE_PAIR_BY_DSCP,
                    PFR_TCA_UNCORRECTED_EVENTS,
                    PFR_TCA_UNCORRECTED_EVENTS_BY_DSCP,
                    PFR_TCA_CORRECTED_EVENTS,
                    PFR_TCA_CORRECTED_EVENTS_BY_DSCP,
                    PFR_TCA_CORRECTED_EVENTS_BY_APP,
                    ZIFTEN_ACCOUNT,
                    ZIFTEN_INTERNAL_NAME,
                    ZIFTEN_MACHINE_NAME,
                    ZIFTEN_OS_NAME,
                    PERFMON_RTT
            ));
    /**
     * Label shown for the report. It is never null for the constants declared here, but it is not
     * unique, and for some constants it is simply the constant name.
     */
    private final String displayName;
    /**
     * Stable numeric key for storing a report type. The static check requires it to be unique
     * across all constants.
     */
    private final int reportTypeId;

    static {
        // Static initializers run in textual order after all constants exist, so values() is
        // complete here. A duplicate id throws, which surfaces as ExceptionInInitializerError and
        // leaves the whole enum unusable.
        validateUniqueReportTypeIds();
    }

    /**
     * Stores both values as given, without checks. Uniqueness of ids is checked once, after all
     * constants are built.
     */
    private ReportTypeDto(String displayName, int reportTypeId) {
        this.displayName = displayName;
        this.reportTypeId = reportTypeId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getReportTypeId() {
        return reportTypeId;
    }

    /**
     * Returns true for exactly the sixteen constants listed and false for every other constant.
     * For example, PFR_PERFORMANCE_BY_SITE_AND_SERVICE_PROVIDER gives true and
     * PFR_PERFORMANCE_BY_SITE gives false. equals on an enum compares identity, so this is a chain
     * of reference checks.
     */
    public boolean expandToIncludeAllDevicesInSiteForSP() {
        return equals(PFR_TCA_ALL) ||
                equals(PFR_TCA_BY_SERVICE_PROVIDER) ||
                equals(PFR_TCA_BY_APP_GROUP) ||
                equals(PFR_TCA_BY_SITE) ||
                equals(PFR_TCA_BY_SITE_PAIR) ||
                equals(PFR_MITIGATIONHANDLING_ALL) ||
                equals(PFR_CORRECTED_ANALYSIS) ||
                equals(PFR_UNCORRECTED_ANALYSIS) ||
                equals(PFR_OUT_OF_POLICY_EVENTS) ||
                equals(PFR_TCA_BY_SITE_PAIR_APP_GROUP) ||
                equals(PFR_PERFORMANCE_BY_SITE_AND_SERVICE_PROVIDER) ||
                equals(PFR_TCA_BY_SITE_PAIR_AND_SERVICE_PROVIDER) ||
                equals(PFR_PERFORMANCE_BY_SITE_PAIR_AND_SERVICE_PROVIDER) ||
                equals(PFR_TCA_BY_SITE_AND_APP_GROUP) ||
                equals(PFR_TCA_BY_SITE_AND_SERVICE_PROVIDER) ||
                equals(PFR_TCA_BY_APP_GROUP_AND_SERVICE_PROVIDER)
                ;
    }

    /**
     * Maps each constant's name() string, plus several legacy or removed names, to the constant a
     * name lookup should return. It is filled once in the static block below and not changed after
     * freeze.
     */
    private static final ImmutableMap<String, ReportTypeDto> NAME_TO_ENUM_MAP;
    static {
        ImmutableMapBuilder<String, ReportTypeDto> builder = new ImmutableMapBuilder<>();
        // This loop runs first, so every current constant name is a key, including the deprecated
        // ones that the puts below reuse as keys.
        for (ReportTypeDto reportTypeDto : ReportTypeDto.values()) {
            builder.put(reportTypeDto.name(), reportTypeDto);
        }

        // Legacy names mapped to current constants
        builder.put("ADDRESS_PAIR", TOP_CONVERSATIONS);
        // This key matches no constant name, so it adds an entry instead of reusing one.
        builder.put("PERFOM_SSRC_JITTER_LOSS_APPLICATION", PERFMON_SSRC_JITTER_LOSS_APPLICATION);

        // ZIFTEN report names resolve to the matching LIVEAGENT reports.
        builder.put("ZIFTEN_ACCOUNT", LIVEAGENT_USER_ACCOUNT_ID);
        // The loop already put each of these keys with its deprecated constant as the value. A
        // lookup returns the LIVEAGENT constant only if a later put for the same key replaces the
        // earlier one in the builder. The same applies to the ADDRESS_PAIR and TOP_APPS_PERF keys.
        builder.put("ZIFTEN_INTERNAL_NAME", LIVEAGENT_PROCESS_COMMAND);
        builder.put("ZIFTEN_MACHINE_NAME", LIVEAGENT_HOSTNAME);
        builder.put("ZIFTEN_OS_NAME", LIVEAGENT_OS_PLATFORM);
        
        // TOP_APPS_PERF resolves to AVC_NBAR_APPLICATION
        builder.put(TOP_APPS_PERF.name(), AVC_NBAR_APPLICATION);

        // freeze produces the map that all name lookups read. The builder is local and not kept
        // afterwards.
        NAME_TO_ENUM_MAP = builder.freeze();
    }

    /**
     * Resolves a stored name to the constant it should load as. For example, "TOP_CONVERSATIONS"
     * returns itself and "ADDRESS_PAIR" returns TOP_CONVERSATIONS. Unlike the id lookup, this
     * method throws nothing of its own for an unknown name, so its result depends on what the
     * map's get returns for a missing key.
     */
    public static ReportTypeDto getEnumOrRemappedEnumFromName(String name) {
        // A null name is rejected up front by ValidationUtils instead of being passed on to the
        // map.
        ValidationUtils.checkNull(name);
        // The match is exact on the key string, so only name() spellings and the legacy keys added
        // above resolve. Display labels do not.
        return NAME_TO_ENUM_MAP.get(name);
    }

    /**
     * Resolves a stored id by a linear scan over all 224 constants. For example, id 11 gives
     * TOP_CONVERSATIONS, id 6 gives the deprecated ADDRESS_PAIR with no remapping, and id 224 or
     * -1 throws IllegalArgumentException.
     */
    public static ReportTypeDto getEnumForReportTypeId(int reportTypeId) {
        // values() returns a fresh copy of the constant array on every call, so each lookup
        // allocates. findFirst is safe to use because the static check guarantees at most one
        // match.
        return Stream.of(ReportTypeDto.values())
                .filter(reportType -> reportType.reportTypeId == reportTypeId)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no ReportTypeDto for id: " + reportTypeId));
    }

    /**
     * Runs once during class initialization and relies on every constant already being
     * constructed. For example, two constants both declaring id 5 would make the second add return
     * false and stop initialization.
     */
    private static void validateUniqueReportTypeIds() throws IllegalArgumentException {
        Set<Integer> reportTypeIds = new HashSet<>();
        for (ReportTypeDto reportType : ReportTypeDto.values()) {
            // Set.add returns false when the id is already present, which detects the duplicate
            // without a separate contains call. The message reports the repeated id but not which
            // constants share it.
            if (!reportTypeIds.add(reportType.getReportTypeId())) {
                throw new IllegalArgumentException("duplicate report type id: " + reportType.getReportTypeId());
            }
        }
    }
}
