/*
 * Supplies the fixed string keys that monitoring code uses to label sample groups, poll types,
 * metric series and per-protocol fields, along with one int factor for peak checks. The class does
 * no work and holds no changing state; every member is a public static final field. All but
 * NO_POLICY and PEAK_PREDICATE_FACTOR are set from string literals, which makes them compile-time
 * constants that are copied into each class that reads them. Changing a value therefore means
 * recompiling every user, and any stored sample still labeled with the old string will stop
 * matching.
 */
package com.melritix.lanet.commons.monitor.samplebase.constants;

import com.melritix.lanet.commons.core.qos.QosStrings;

/**
 * Nothing here normalizes case or spacing, so any lookup through String.equals or a hash key
 * treats "Http" and "HTTP", or "Queueing" and "Queuing", as different keys. Compare by the exact
 * values below, not by the field names.
 */
public class SampleBaseConstants {

    //Group names
    public static final String DEVICE_MAPS = "Device Maps";
    public static final String DEVICE_NAME_GLOABAL_MAP = "Device Name Global Map";
    /**
     * The value is the upper-case token "TIME_TICK". That differs from the "Time Tick" held by
     * TIME_TICK below and from NETFLOW_TIME_TICK, so these are three separate keys even though
     * their names are alike.
     */
    public static final String DEVICE_MAP_TIME_TICK = "TIME_TICK";
    public static final String INTERFACE_STATS = "Interface Stats";
    public static final String CPU_USAGE = "CPU Usage";
    public static final String MEMORY_FREE = "Memory Free";
    public static final String MEMORY_USED = "Memory Used";
    public static final String MEMORY_USED_PERCENTAGE = "Memory Used Percentage";

    public static final String TIME_TICK = "Time Tick";
    public static final String PURGED_BEFORE = "Purged Before";
    /**
     * The field name mentions start or stop, but the value is only "Stop Poll", and a comparison
     * against this constant matches that exact string.
     */
    public static final String START_OR_STOP_POLL = "Stop Poll";

    //Poll types
    public static final String BASIC = "Basic Polling";
    public static final String DETAILED = "Detailed Polling";
    public static final String MISCELLANEOUS = "Miscellaneous Polling";

    //Routing Values
    public static final String ROUTING = "Routing";
    public static final String IPSLA = "IpSla";

    //Routing Sub-Values
    public static final String IPSLA_DNS = "Dns";
    public static final String IPSLA_DHCP = "Dhcp";
    public static final String IPSLA_HTTP = "Http";
    public static final String IPSLA_FTP = "Ftp";
    public static final String IPSLA_JITTER = "Jitter";
    public static final String IPSLA_VIDEO = "Video";
    public static final String IPSLA_PATH_JITTER = "Path Jitter";
    public static final String IPSLA_PATH_ECHO = "Path Echo";
    public static final String IPSLA_UDP_ECHO = "Udp Echo";
    public static final String IPSLA_ICMP_ECHO = "ICMP Echo";
    /**
     * Unlike the entries above them, these two fields carry no IPSLA_ prefix. ERROR ("Error") is
     * also a different key from IPSLA_ERROR ("Ip Sla Error").
     */
    public static final String REMOVE_PARENT_NODE = "Remove Parent Node";
    public static final String ERROR = "Error";

    //Policy interface uses Inbound and Outbound Connection Values
    public static final String INBOUND = "Inbound";
    public static final String OUTBOUND = "Outbound";

    // No Policy marker
    public static final String NO_POLICY = QosStrings.NO_POLICY;
    public static final String NBAR = "Nbar";

    /**
     * Keys in this family have the form [period] "Aggregate " ["Calculated "] "Inbitrate" or
     * "Outbitrate", and the period goes in front. For example, the five-minute inbound key is "5
     * min " followed by "Aggregate Calculated Inbitrate".
     */
    public static final String AGGREGATE_INBITRATE = "Aggregate Inbitrate";
    public static final String AGGREGATE_OUTBITRATE = "Aggregate Outbitrate";
    public static final String AGGREGATE_CALC_INBITRATE = "Aggregate Calculated Inbitrate";
    public static final String AGGREGATE_CALC_OUTBITRATE = "Aggregate Calculated Outbitrate";
    public static final String AGGREGATE_FIVE_MIN_CALC_INBITRATE = "5 min Aggregate Calculated Inbitrate";
    public static final String AGGREGATE_FIVE_MIN_CALC_OUTBITRATE = "5 min Aggregate Calculated Outbitrate";
    public static final String AGGREGATE_ONE_HOUR_CALC_INBITRATE = "One Hour Aggregate Calculated Inbitrate";
    public static final String AGGREGATE_ONE_HOUR_CALC_OUTBITRATE = "One Hour Aggregate Calculated Outbitrate";

    /**
     * Here the direction word comes last ("Interface Drops Inbound"). In the bitrate keys, In and
     * Out are joined into the word itself ("Inbitrate").
     */
    public static final String INTERFACE_IN_DROPS = "Interface Drops Inbound";
    public static final String INTERFACE_OUT_DROPS = "Interface Drops Outbound";
    public static final String INTERFACE_IN_ERRORS = "Interface Errors Inbound";
    public static final String INTERFACE_OUT_ERRORS = "Interface Errors Outbound";
    public static final String INTERFACE_IN_UNICAST = "Interface Unicast Inbound";
    public static final String INTERFACE_OUT_UNICAST = "Interface Unicast Outbound";
    public static final String INTERFACE_IN_NON_UNICAST = "Interface Non Unicast Inbound";
    public static final String INTERFACE_OUT_NON_UNICAST = "Interface Non Unicast Outbound";
    /**
     * Removing the leading "Aggregate " from AGGREGATE_CALC_INBITRATE gives exactly this value:
     * "Aggregate Calculated Inbitrate" becomes "Calculated Inbitrate".
     */
    public static final String CALC_INBITRATE = "Calculated Inbitrate";
    public static final String CALC_OUTBITRATE = "Calculated Outbitrate";
    /**
     * These values are lower case, unlike most keys here. FIVE_MIN_INSTANT equals "5 min " plus
     * INSTANT, and ONE_HOUR_INSTANT equals "One Hour " plus INSTANT.
     */
    public static final String LOAD = "load";
    public static final String INSTANT = "instantaneous";
    public static final String FIVE_MIN_INSTANT = "5 min instantaneous";
    public static final String ONE_HOUR_INSTANT = "One Hour instantaneous";
    /**
     * All three keys begin with "Current ". CURRENT_QUEUING_POLICY is the exact string "Current "
     * plus the value of QUEUING_POLICY.
     */
    public static final String CURRENT_POLICY = "Current Policy";
    public static final String CURRENT_QUEUING_POLICY = "Current Queuing Policy";
    public static final String CURRENT_OBJECT_LIST = "Current Object List";

    /**
     * The per-class bitrate words are run together with no space ("Droppedbitrate"). The
     * calculated, five-minute and one-hour keys add prefixes: "5 min " plus CALC_DROPPED_BITRATE
     * gives "5 min Calculated Droppedbitrate", which is exactly FIVE_MIN_CALC_DROPPED_BITRATE.
     */
    public static final String PREPOLICY_BITRATE = "Prepolicybitrate";
    public static final String POSTPOLICY_BITRATE = "Postpolicybitrate";
    public static final String DROPPED_BITRATE = "Droppedbitrate";
    public static final String CALC_PREPOLICY_BITRATE = "Calculated Prepolicybitrate";
    public static final String CALC_POSTPOLICY_BITRATE = "Calculated Postpolicybitrate";
    public static final String CALC_DROPPED_BITRATE = "Calculated Droppedbitrate";
    public static final String FIVE_MIN_CALC_PREPOLICY_BITRATE  = "5 min Calculated Prepolicybitrate";
    public static final String FIVE_MIN_CALC_POSTPOLICY_BITRATE = "5 min Calculated Postpolicybitrate";
    public static final String FIVE_MIN_CALC_DROPPED_BITRATE = "5 min Calculated Droppedbitrate";
    public static final String ONE_HOUR_CALC_PREPOLICY_BITRATE  = "One Hour Calculated Prepolicybitrate";
    public static final String ONE_HOUR_CALC_POSTPOLICY_BITRATE = "One Hour Calculated Postpolicybitrate";
    public static final String ONE_HOUR_CALC_DROPPED_BITRATE = "One Hour Calculated Droppedbitrate";

    /**
     * The aggregate drop keys spell "Dropped bitrate" with a space. Putting "Aggregate " in front
     * of CALC_DROPPED_BITRATE yields "Aggregate Calculated Droppedbitrate", which is not
     * AGGREGATE_CALC_DROP_BITRATE, so these keys cannot be derived by adding a prefix.
     */
    public static final String AGGREGATE_PREPOLICY_BITRATE = "Aggregate Prepolicybitrate";
    public static final String AGGREGATE_POSTPOLICY_BITRATE = "Aggregate Postpolicybitrate";
    public static final String AGGREGATE_CALC_PREPOLICY_BITRATE = "Aggregate Calculated Prepolicybitrate";
    public static final String AGGREGATE_CALC_POSTPOLICY_BITRATE = "Aggregate Calculated Postpolicybitrate";
    public static final String AGGREGATE_CALC_DROP_BITRATE = "Aggregate Calculated Dropped bitrate";
    /**
     * Each _CHILDREN value is its parent key plus " Children". For example, "Aggregate Calculated
     * Dropped bitrate" becomes "Aggregate Calculated Dropped bitrate Children".
     */
    public static final String AGGREGATE_CALC_PREPOLICY_BITRATE_CHILDREN = "Aggregate Calculated Prepolicybitrate Children";
    public static final String AGGREGATE_CALC_POSTPOLICY_BITRATE_CHILDREN = "Aggregate Calculated Postpolicybitrate Children";
    public static final String AGGREGATE_CALC_DROP_BITRATE_CHILDREN = "Aggregate Calculated Dropped bitrate Children";

    /**
     * Each value here is "5 min " followed by the matching key from the block above, including the
     * " Children" variants.
     */
    public static final String AGGREGATE_FIVE_MIN_CALC_PREPOLICY_BITRATE = "5 min Aggregate Calculated Prepolicybitrate";
    public static final String AGGREGATE_FIVE_MIN_CALC_POSTPOLICY_BITRATE = "5 min Aggregate Calculated Postpolicybitrate";
    public static final String AGGREGATE_FIVE_MIN_CALC_DROP_BITRATE = "5 min Aggregate Calculated Dropped bitrate";
    public static final String AGGREGATE_FIVE_MIN_CALC_PREPOLICY_BITRATE_CHILDREN = "5 min Aggregate Calculated Prepolicybitrate Children";
    public static final String AGGREGATE_FIVE_MIN_CALC_POSTPOLICY_BITRATE_CHILDREN = "5 min Aggregate Calculated Postpolicybitrate Children";
    public static final String AGGREGATE_FIVE_MIN_CALC_DROP_BITRATE_CHILDREN = "5 min Aggregate Calculated Dropped bitrate Children";

    /**
     * Each value here is "One Hour " followed by the matching aggregate key. The period text comes
     * before "Aggregate", as it does in the five-minute block.
     */
    public static final String AGGREGATE_ONE_HOUR_CALC_PREPOLICY_BITRATE = "One Hour Aggregate Calculated Prepolicybitrate";
    public static final String AGGREGATE_ONE_HOUR_CALC_POSTPOLICY_BITRATE = "One Hour Aggregate Calculated Postpolicybitrate";
    public static final String AGGREGATE_ONE_HOUR_CALC_DROP_BITRATE = "One Hour Aggregate Calculated Dropped bitrate";
    public static final String AGGREGATE_ONE_HOUR_CALC_PREPOLICY_BITRATE_CHILDREN = "One Hour Aggregate Calculated Prepolicybitrate Children";
    public static final String AGGREGATE_ONE_HOUR_CALC_POSTPOLICY_BITRATE_CHILDREN = "One Hour Aggregate Calculated Postpolicybitrate Children";
    public static final String AGGREGATE_ONE_HOUR_CALC_DROP_BITRATE_CHILDREN = "One Hour Aggregate Calculated Dropped bitrate Children";

    //Interface stats
    public static final String CONGESTION = "Congestion";
    public static final String INTERFACE_ADMINISTERED = "Interface Administered";
    public static final String INTERFACE_OPERATIONAL = "Interface Operational";

    /**
     * This is a separate key from the two just above and is not formed by joining them. The router
     * fields hold "Device" wording, so search by value rather than by field name.
     */
    public static final String INTERFACE_OPER_ADMIN = "Interface Oper and Admin Status";
    public static final String ROUTER_STATUS = "Device Status";
    public static final String ROUTER_ID = "Device Id";

    /**
     * TRAFFIC_SHAPING_UNIT and TRAFFIC_SHAPING below are different keys, "Traffic Shaping Unit"
     * and "Traffic Shaping".
     */
    public static final String TRAFFIC_SHAPING_UNIT = "Traffic Shaping Unit";

    //NetFlow Category Values
    public static final String NETFLOW = "NetFlow";
    public static final String NETFLOW_TIME_TICK = "NetFlow Time Tick";
    /**
     * "Match Statement" and MATCH_PRE_POLICY ("Match Prepolicy") share the word "Match" but are
     * not prefix-related keys.
     */
    public static final String MATCH = "Match Statement";

    public static final String POLICE = "Policing";
    public static final String TRAFFIC_SHAPING = "Traffic Shaping";
    /**
     * "Queueing" is spelled with an extra e, while QUEUING_POLICY and CURRENT_QUEUING_POLICY use
     * "Queuing". A match or search on one spelling misses the other.
     */
    public static final String QUEUEING = "Queueing";
    public static final String POLICY = "Policy";
    public static final String TUNNEL_DST_IP = "Tunnel Destination IP";

    public static final String QUEUING_POLICY = "Queuing Policy";
    public static final String HIER_POLICY = "Hier Policy";
    public static final String MATCH_PRE_POLICY = "Match Prepolicy";
    /**
     * The value is "Current Database" even though the field name differs. The final static
     * modifier order has the same meaning as static final.
     */
    public final static String CURRENT_SAMPLEBASE = "Current Database";
    public static final String NETFLOW_IS_COLLECTOR = "Netflow isCollector";

    //NetFlow SubCategories
    public static final String NETFLOW_SOURCE_IP_ADDRESS = "Source IP Address";
    public static final String NETFLOW_DEST_IP_ADDRESS = "Dest IP Address";
    public static final String NETFLOW_PROTOCOL = "Protocol";
    public static final String NETFLOW_SOURCE_PORT = "Source Port";
    public static final String NETFLOW_DEST_PORT = "Dest Port";
    public static final String NETFLOW_TOS = "TOS";
    public static final String NETFLOW_DSCP = "DSCP";
    public static final String NETFLOW_SOURCE_IFINDEX = "Source IfIndex";
    public static final String NETFLOW_DEST_IFINDEX = "Dest IfIndex";
    /**
     * "Direction" is a key on its own and is unrelated to the INBOUND and OUTBOUND values above.
     */
    public static final String NETFLOW_DIRECTION = "Direction";
    public static final String NETFLOW_BYTE_COUNT = "Byte Count";
    public static final String NETFLOW_DELTA_TIME = "Delta Time";
    public static final String NETFLOW_KILOBITS_PER_SECOND = "NetFlow Kilobits Per Second";
    public static final String NETFLOW_PACKET_COUNT = "Packet Count";

    //Netflow Time Strings
    public static final String NETFLOW_FIRST_SWITCHED_TIME = "First Switched";
    public static final String NETFLOW_LAST_SWITCHED_TIME = "Last Switched";
    public static final String NETFLOW_SWITCHED_TIME_DURATION = "Switched Duration";

    public static final String NETFLOW_TCP_FLAGS = "TCP Flags";
    /**
     * The ASN values spell the phrase out in full ("Source Autonomous System Number"), so they do
     * not contain the letters ASN.
     */
    public static final String NETFLOW_SOURCE_ASN = "Source Autonomous System Number";
    public static final String NETFLOW_DESTINATION_ASN = "Destination Autonomous System Number";
    public static final String NETFLOW_NEXT_HOP_IP_ADDRESS = "Next Hop IP Address";

    public static final String DETAIL_TIME_BAND = "Detail Time Band";

    //NetFlowDevice Discovery
    public static final String FORWARDING_TABLE = "Forwarding Table";
    public static final String FORWARDING_TABLE_FULL = "Forwarding Table Full";
    public static final String FORWARDING_TABLE_ABBREVIATED = "Forwarding Table Abbreviated";
    public static final String FORWARDING_TABLE_TRUNCATED = "Forwarding Table Truncated";
    public static final String FORWARDING_TABLE_RETRIEVE_SUCCESSFUL = "Forwarding Table Retrieve Successful";
    public static final String FORWARDING_TABLE_IS_CLASSLESS = "Forwarding Table isClassless";
    public static final String FORWARDING_TABLE_DEFAULT_NEXT_HOP = "Forwarding Table Default Next Hop";
    /**
     * Per-entry keys begin with "Forwarding Table Entry ", while table-wide keys such as FULL or
     * TRUNCATED do not contain "Entry".
     */
    public static final String FORWARDING_TABLE_NETWORK_ADDRESS = "Forwarding Table Entry Network Address";
    public static final String FORWARDING_TABLE_NETWORK_MASK = "Forwarding Table Entry Network Mask";
    public static final String FORWARDING_TABLE_ROUTING_PROTOCOL = "Forwarding Table Entry Routing Protocol";
    public static final String FORWARDING_TABLE_TYPE_OF_ROUTE = "Forwarding Table Entry Type of Route";
    public static final String FORWARDING_TABLE_ADMIN_DISTANCE = "Forwarding Table Entry Admin Distance";
    public static final String FORWARDING_TABLE_ROUTE_METRIC = "Forwarding Table Entry Route Metric";
    public static final String FORWARDING_TABLE_NEXT_HOP_ADDRESS = "Forwarding Table Entry Next Hop Address";
    public static final String FORWARDING_TABLE_LAST_UPDATE_TIME = "Forwarding Table Entry Last Update Time";
    public static final String FORWARDING_TABLE_NEXT_HOP_INTERFACE = "Forwarding Entry Table Next Hop Interface";
    public static final String FORWARDING_TABLE_CANDIDATE_DEFAULT_ROUTE = "Forwarding Table Entry Candidate Default Route";
    public static final String FORWARDING_TABLE_ENTRY_INDEX = "Forwarding Table Entry Index";

    // IPSLA Jitter Stats
    public static final String JITTER_LATEST_NUM_OF_RTT = "Jitter Latest Num of RTT";
    public static final String JITTER_LATEST_RTT_SUM = "Jitter Latest Sum of RTT";

    public static final String JITTER_LATEST_LATENCY = "Jitter Latest Latency";
    public static final String JITTER_LATEST_LATENCY_SD = "Jitter Latest Latency S to D";
    public static final String JITTER_LATEST_LATENCY_DS = "Jitter Latest Latency D to S";
    public static final String JITTER_LATEST_PACKET_LOSS_SD = "Jitter Latest Packet Loss S to D";
    public static final String JITTER_LATEST_PACKET_LOSS_DS = "Jitter Latest Packet Loss D to S";
    public static final String JITTER_LATEST_MOS = "Jitter Latest MOS Score";

    /**
     * These values begin with "Latest Average Jitter" rather than "Jitter Latest", so a prefix
     * match on "Jitter Latest" misses them and JITTER_LATEST_IN_SYNC ("Latest Jitter In Sync").
     */
    public static final String JITTER_LATEST_AVG = "Latest Average Jitter in both directions";
    public static final String JITTER_LATEST_AVG_SD = "Latest Average Jitter from S to D";
    public static final String JITTER_LATEST_AVG_DS = "Latest Average Jitter from D to S";
    public static final String JITTER_LATEST_IN_SYNC = "Latest Jitter In Sync";
    /**
     * This block writes "avg" in lower case, but the packet-loss and MOS keys from
     * JITTER_AVG_PACKET_LOSS_SD onward use "Avg". Case-sensitive comparison sees these as
     * different.
     */
    public static final String JITTER_AVG_NUM_OF_RTT = "Jitter avg num of RTT";
    public static final String JITTER_AVG_RTT_SUM = "Jitter avg Sum of RTT";

    public static final String JITTER_AVG_LATENCY = "Jitter avg Latency";
    public static final String JITTER_AVG_LATENCY_SD = "Jitter avg Latency S to D";
    public static final String JITTER_AVG_LATENCY_DS = "Jitter avg Latency D to S";
    public static final String JITTER_AVG_MIN_LATENCY = "Jitter avg min Latency";
    public static final String JITTER_AVG_MIN_LATENCY_SD = "Jitter avg min Latency S to D";
    public static final String JITTER_AVG_MIN_LATENCY_DS = "Jitter avg min Latency D to S";
    public static final String JITTER_AVG_MAX_LATENCY = "Jitter avg max Latency";
    public static final String JITTER_AVG_MAX_LATENCY_SD = "Jitter avg max Latency S to D";
    public static final String JITTER_AVG_MAX_LATENCY_DS = "Jitter avg max Latency D to S";
    public static final String JITTER_AVG_PACKET_LOSS_SD = "Jitter Avg Packet Loss S to D";
    public static final String JITTER_AVG_PACKET_LOSS_DS = "Jitter Avg Packet Loss D to S";
    /**
     * The value includes "Avg" ("Jitter Avg Min MOS Score") even though the field name is just
     * JITTER_MIN_MOS. The same holds for JITTER_MAX_MOS.
     */
    public static final String JITTER_MIN_MOS = "Jitter Avg Min MOS Score";
    public static final String JITTER_MAX_MOS = "Jitter Avg Max MOS Score";
    /**
     * Removing the leading "Latest " from JITTER_LATEST_AVG gives this value: "Latest Average
     * Jitter in both directions" becomes "Average Jitter in both directions". The _SD and _DS
     * variants pair up the same way.
     */
    public static final String JITTER_AVG = "Average Jitter in both directions";
    public static final String JITTER_AVG_SD = "Average Jitter from S to D";
    public static final String JITTER_AVG_DS = "Average Jitter from D to S";

    // IPSLA HTTP Stats
    public static final String HTTP_LATEST_FAILURE = "HTTP Latest Failure";
    public static final String HTTP_LATEST_RTT = "HTTP Latest RTT";
    public static final String HTTP_LATEST_DNS_RTT = "HTTP Latest DNS RTT";
    public static final String HTTP_LATEST_TCP_CONNECT = "HTTP Latest TCP Connect";
    public static final String HTTP_LATEST_TRANSACTION_RTT = "Http Latest Transaction RTT";
    public static final String HTTP_LATEST_OPER_RTT = "Http Oper RTT";
    /**
     * The average keys start with "Average Http", except HTTP_AVG_RTT_MIN and HTTP_AVG_RTT_MAX,
     * which read "Average Minimum HTTP RTT" and "Average Maximum HTTP RTT".
     */
    public static final String HTTP_AVG_COMPLETIONS = "Average Http Completions";
    public static final String HTTP_AVG_RTT_SUM = "Average Http RTT Sum";
    public static final String HTTP_AVG_LATENCY = "Average Http latency";
    public static final String HTTP_AVG_RTT_MIN = "Average Minimum HTTP RTT";
    public static final String HTTP_AVG_RTT_MAX = "Average Maximum HTTP RTT";

    public static final String HTTP_AVG_DNS_LATENCY = "Average Http DNS Rtt latency";
    public static final String HTTP_AVG_TCP_CONNECT_LATENCY = "Average Http TCP Connect latency";
    public static final String HTTP_AVG_TRANSACTION_LATENCY = "Average Http Transaction latency";
    /**
     * The _TO fields have values that end in "Timeout", for example "Average Http DNS Server
     * Timeout".
     */
    public static final String HTTP_AVG_DNS_SERVER_TO = "Average Http DNS Server Timeout";
    public static final String HTTP_AVG_TCP_CONNECT_TO = "Average Http TCP Connect Timeout";
    public static final String HTTP_AVG_TRANSACTION_TO = "Average Http Transaction Timeout";
    public static final String HTTP_AVG_DNS_QUERY_ERROR = "Average Http DNS Query error";
    public static final String HTTP_AVG_HTTP_ERROR = "Average Http error";


    /**
     * The operational and collect keys start with "IpSla". The counter keys each begin with "IpSla
     * Collect ".
     */
    public static final String IPSLA_OPER_STATUS = "IpSla Operational State";
    public static final String IPSLA_LATEST_RTT_OPER_COMPLETION_TIME = "IpSla Latest completion time";
    public static final String IPSLA_COLLECT_NUM_DISCONNECTS = "IpSla Collect Num Disconnects";
    public static final String IPSLA_COLLECT_TIME_OUTS = "IpSla Collect Timeout";
    public static final String IPSLA_COLLECT_BUSIES = "IpSla Collect Busies";
    public static final String IPSLA_COLLECT_NO_CONNECTIONS = "IpSla Collect No Connect";
    public static final String IPSLA_COLLECT_DROPS = "IpSla Collect Drops";
    public static final String IPSLA_COLLECT_SEQ_ERRORS = "IpSla Collect Seq Errors";
    public static final String IPSLA_COLLECT_VERIFY_ERRORS = "IpSla Collect Verify Errors";
    /**
     * These four values carry no IpSla prefix ("RTT min", "RTT max", "Avg RTT", "Successes").
     * IPSLA_ATTEMPTS does carry one ("IpSla Attempts").
     */
    public static final String IPSLA_RTT_MIN = "RTT min";
    public static final String IPSLA_RTT_MAX = "RTT max";
    public static final String IPSLA_RTT_AVG = "Avg RTT";
    public static final String IPSLA_SUCCESSES = "Successes";
    public static final String IPSLA_ATTEMPTS = "IpSla Attempts";

    /**
     * These values write "Ip Sla" with a space, unlike "IpSla" in IPSLA and the keys above, so the
     * two spellings never compare equal.
     */
    public static final String IPSLA_TAG = "Ip Sla Tag";
    public static final String IPSLA_ERROR = "Ip Sla Error";



    // Video Stats
    public static final String VIDEO_PKT_LOSS_SD = "Video Packets Loss Src to Dest";
    public static final String VIDEO_PKT_OUT_SEQ = "Video Packets out of sequence";
    public static final String VIDEO_NUM_ONEWAY = "Successful one way time measurements";
    public static final String VIDEO_IA_JITTER = "Inter-Arrival Jitter";
    public static final String VIDEO_NTP_STATE = "Video Sync state for Src to Dest";
    public static final String VIDEO_IPDV_AVG_JIT = "IPDV average jitter";
    public static final String VIDEO_ONEWAY_AVE = "One way ave from Src to Dest";
    public static final String VIDEO_PKT_LATE_ARRIVAL = "Video packets arriving after timeout";


    // EIGRP Defines
    public static final String EIGRP = "EIGRP";
    public static final String EIGRP_LAST_NEIGHBOR_POLLTIME = "Eigrp Latest Neighbor Poll Time";
    public static final String EIGRP_NEIGHBOR_ADDRESS = "Eigrp Neighbor Address";
    public static final String EIGRP_NEIGHBOR_IF_INDEX = "Eigrp Neighbor ifIndex";
    public static final String EIGRP_NEIGHBOR_HOLD_TIME = "Eigrp Neighbor Hold Time";
    public static final String EIGRP_NEIGHBOR_UPTIME = "Eigrp Neighbor Uptime";
    public static final String EIGRP_NEIGHBOR_SRTT = "Eigrp Neighbor SRTT";
    public static final String EIGRP_NEIGHBOR_RTO = "Eigrp Neighbor RTO";
    public static final String EIGRP_NEIGHBOR_QCNT = "Eigrp Neighbor Q Count";
    public static final String EIGRP_NEIGHBOR_SEQ_NUM = "Eigrp Neighbor Seq Num";


    // ISIS Defines
    public static final String IS_IS = "IS_IS";
    public static final String ISIS_LAST_NEIGHBOR_POLLTIME = "Isis Latest Neighbor Poll Time";
    public static final String ISIS_NEIGHBOR_SYSTEM_TYPE = "Isis Neighbor System Type";
    public static final String ISIS_NEIGHBOR_SYSTEM_USAGE = "Isis Neighbor System Usage";
    public static final String ISIS_NEIGHBOR_STATE = "Isis Neighbor State";
    public static final String ISIS_NEIGHBOR_SYSTEM_ID = "Isis Neighbor System Id";
    public static final String ISIS_HOLD_TIME = "Isis Hold Time";

    public static final String ISIS_LAST_UPDATE_TIME = "Isis Last Update Time";
    public static final String ISIS_SNPA_ADDRESS = "Isis Snpa Address";
    public static final String ISIS_NEIGHBOR_IP_ADDRESS = "Isis Neighbor Ip Address";

    // OSPF Defines
    public static final String OSPF = "OSPF";
    public static final String OSPF_LAST_NEIGHBOR_POLLTIME = "Ospf Latest Neighbor Poll Time";
    /**
     * The value adds "Ip" ("Ospf Neighbor Ip Address"), which the field name does not show.
     */
    public static final String OSPF_NEIGHBOR_ADDRESS = "Ospf Neighbor Ip Address";
    public static final String OSPF_NEIGHBOR_ROUTER_ID = "Ospf Neighbor Router Id";
    public static final String OSPF_NEIGHBOR_STATE = "Ospf Neighbor State";

    // Routing Stats Defines
    public static final String EIGRP_INPUT_QUEUE_HIGH_WATER_MARK = "Eigrp Input Q HWM";
    public static final String EIGRP_INPUT_QUEUE_DROPS = "Eigrp Drops";
    public static final String EIGRP_AS_ROUTER_ID = "Eigrp Router ID";
    public static final String EIGRP_AS_ROUTER_ID_TYPE = "Eigrp Router ID Type";
    public static final String EIGRP_UPDATES_SENT = "Eigrp Updates Sent";
    public static final String EIGRP_UPDATES_RECEIVED = "Eigrp Updates Received";
    public static final String EIGRP_TOPOLOGY_ROUTES = "Number of Eigrp Routes";
    public static final String EIGRP_IS_ROUTE_ACTIVE = "Eigrp Route Active";
    public static final String EIGRP_ORIGIN_ADDRESS = "Eigrp Origin Address";
    public static final String EIGRP_NEXT_HOP_ADDRESS = "Eigrp Next Hop Address";
    public static final String EIGRP_NEXT_HOP_INTERFACE = "Eigrp Next Hop Interface";
    public static final String EIGRP_NEXT_HOP_DISTANCE = "Eigrp Next Hop Distance";


    // Config Stats Defines
    public static final String RAW_RUNNING_CONFIG_CHANGE = "CLI Raw Running Config Changed";
    public static final String RAW_RUNNING_CONFIG_SAVED = "CLI Raw Running Config Saved";
    public static final String RUNNING_CONFIG_CHANGE = "CLI Running Config Changed";
    public static final String RUNNING_CONFIG_SAVED = "CLI Running Config Saved";
    public static final String RUNNING_CONFIG_STARTUP_CHANGED = "CLI Running Config Startup Changed";
    //Poll PEAK SIGN CHECK FACTOR MULTIPLY WITH AVERAGE
    public static final int PEAK_PREDICATE_FACTOR = 5;

    /**
     * "ACCESS Interface" is in upper case while the other two are not, and an exact comparison
     * must keep that case.
     */
    public final static String ALL_INTERFACE = "All Interface";
    public final static String ACCESS_INTERFACE = "ACCESS Interface";
    public final static String TRUNK_INTERFACE = "Trunk Interface";

    //Spanning Tree Data
    public final static String SPANNING_TREE = "Spanning Tree";
    public final static String DATA = "Data";
}
