/*
 * Defines the fixed set of sort keys for totals, each pairing a flow information-element id with a
 * human-readable label. Every constant is built by one constructor that stores the id fetched from
 * a SnmpInfoElements constant through getId() plus a display string, and nothing changes them
 * after that. Callers read the id through getInfoElementId() to find the metric to order by, and
 * read the label through getDisplayString() or toString(), which return the same field. Neither
 * value is unique across constants: some ids repeat, one id is null, and some labels repeat, so
 * neither value reliably maps back to a single constant.
 */
package com.melritix.lanet.commons.core.netflow;

import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

/**
 * Each constant's ordinal(), and the order used by compareTo, EnumSet and EnumMap, follows
 * declaration order. Inserting a constant anywhere but the end therefore shifts the ordinals of
 * every constant after it. Because each initializer calls SnmpInfoElements, that class is
 * initialized no later than this enum.
 */
public enum TotalDataSortBy {
    /**
     * BYTE, BIT_RATE, OUT_BYTE and OUT_BIT_RATE all carry the OUT_BYTES id, and AVC_TOTAL_VOLUME
     * below carries it too. Nothing stored here tells a byte total from a bit rate, so any
     * difference between them comes only from the constant itself (its name or identity) and its
     * label.
     */
    BYTE(SnmpInfoElements.OUT_BYTES.getId(), "Bytes"),
    BIT_RATE(SnmpInfoElements.OUT_BYTES.getId(), "Bit Rate"),
    OUT_BYTE(SnmpInfoElements.OUT_BYTES.getId(), "Out Bytes"),
    OUT_BIT_RATE(SnmpInfoElements.OUT_BYTES.getId(), "Out Bit Rate"),
    /**
     * IN_BYTE and IN_BIT_RATE share the IN_BYTES id, and AVC_TOTAL_ART below shares it as well.
     * Looking a constant up by id alone cannot tell these apart.
     */
    IN_BYTE(SnmpInfoElements.IN_BYTES.getId(), "In Bytes"),
    IN_BIT_RATE(SnmpInfoElements.IN_BYTES.getId(), "In Bit Rate"),
    /**
     * PACKET and PACKET_RATE share the OUT_PKTS id, matching the byte and bit-rate pairs above,
     * while IN_PACKETS has no rate counterpart in this enum.
     */
    PACKET(SnmpInfoElements.OUT_PKTS.getId(), "Packets"),
    PACKET_RATE(SnmpInfoElements.OUT_PKTS.getId(), "Packet Rate"),
    IN_PACKETS(SnmpInfoElements.IN_PKTS.getId(), "In Packets"),
    /**
     * FLOW and TOTAL_ALERTS both hold the TOTAL_FLOWS_EXP id and differ only in name and label.
     */
    FLOW(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Flow"),
    TOTAL_ALERTS(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Total Alerts"),
    /**
     * The label "Unique IP Connections" is also used by UNIQUE_IP_CONNECTIONS three lines below.
     * Two entries in a list built from toString() therefore look identical even though only this
     * one carries an id.
     */
    DISSEMINATION(SnmpInfoElements.LIVEACTION_DISSEMINATION.getId(), "Unique IP Connections"),
    MAX_PKT_LENGTH(SnmpInfoElements.MAX_PKT_LENGTH.getId(), "Maximum Packet Length"),
    MIN_PKT_LENGTH(SnmpInfoElements.MIN_PKT_LENGTH.getId(), "Minimum Packet Length"),
    /**
     * This is the only constant whose id is null, so getInfoElementId() returns null for it. Any
     * code that dereferences the id or uses it as a map key has to handle this constant on its
     * own.
     */
    UNIQUE_IP_CONNECTIONS(null, "Unique IP Connections"),
    JITTER_MEAN(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(), "Jitter Mean"),
    IN_JITTER_MEAN(SnmpInfoElements.LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS.getId(), "In Jitter Mean"),
    JITTER_MAX(SnmpInfoElements.INTERARRIVAL_JITTER_MAX.getId(), "Jitter Max"),
    JITTER_MIN(SnmpInfoElements.INTERARRIVAL_JITTER_MIN.getId(), "Jitter Min"),
    LOSS_EVENT_COUNT(SnmpInfoElements.LOSS_EVENT_COUNT.getId(), "Loss Event Count"),
    ROUND_TRIP_TIME(SnmpInfoElements.ROUND_TRIP_TIME.getId(), "Round Trip Time"),
    PACKET_LOST(SnmpInfoElements.FRACTION_LOST.getId(), "Packet Lost Percentage"),
    IN_PACKET_LOST(SnmpInfoElements.LIVEACTION_FRACTION_LOST_INGRESS.getId(), "In Packet Lost Percentage"),
    ANYCONNECT_L4BYTESIN(SnmpInfoElements.NVZFLOW_L4_BYTE_COUNT_IN.getId(), "L4 In Bytes"),
    ANYCONNECT_L4BYTESOUT(SnmpInfoElements.NVZFLOW_L4_BYTE_COUNT_OUT.getId(), "L4 Out Bytes"),
    AVC_RETRANS(SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId(), "Retransmissions"),
    /**
     * AVC_TOTAL_VOLUME reuses OUT_BYTES and AVC_TOTAL_ART on the next line reuses IN_BYTES, so
     * each duplicates the id of a plain byte constant above under a different label.
     */
    AVC_TOTAL_VOLUME(SnmpInfoElements.OUT_BYTES.getId(), "Total Volume"),
    AVC_TOTAL_ART(SnmpInfoElements.IN_BYTES.getId(), "Total ART"),
    AVC_NETWORK_DELAY(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId(), "Network Delay Avg"),
    AVC_CLIENT_DELAY(SnmpInfoElements.LIVEACTION_ART_CLIENT_NETWORK_TIME_AVG.getId(), "Client Delay Avg"),
    AVC_SERVER_DELAY(SnmpInfoElements.LIVEACTION_ART_SERVER_NETWORK_TIME_AVG.getId(), "Server Delay Avg"),
    AVC_APP_DELAY(SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(), "Application Delay Avg"),
    AVC_NETWORK_DELAY_MAX(SnmpInfoElements.ART_NETWORK_TIME_MAX.getId(), "Network Delay Max"),
    AVC_CLIENT_DELAY_MAX(SnmpInfoElements.ART_CLIENT_NETWORK_TIME_MAX.getId(), "Client Delay Max"),
    AVC_SERVER_DELAY_MAX(SnmpInfoElements.ART_SERVER_NETWORK_TIME_MAX.getId(), "Server Delay Max"),
    AVC_APP_DELAY_MAX(SnmpInfoElements.ART_SERVER_RESPONSE_TIME_MAX.getId(), "Application Delay Max"),
    AVC_PERFORMANCE_RATE(SnmpInfoElements.LIVEACTION_AVG_PERF_RATE.getId(), "Performance Rate"),
    AVC_NEW_CONNECTIONS(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS.getId(), "New Connections"),
    AVC_LIVEACTION_CONNECTION_LOST(SnmpInfoElements.LIVEACTION_CONNECTION_LOST.getId(), "Connection Lost"),
    AVC_LIVEACTION_CONNECTION_REFUSED(SnmpInfoElements.LIVEACTION_CONNECTION_REFUSED.getId(), "Connection Refused"),
    AVC_LIVEACTION_ZERO_WINDOW(SnmpInfoElements.LIVEACTION_ZERO_WINDOW.getId(), "Zero Window"),
    AVC_LIVEACTION_LOW_WINDOW(SnmpInfoElements.LIVEACTION_LOW_WINDOW.getId(), "Low Window"),
    MEDIANET_LIVEACTION_MOS(SnmpInfoElements.LIVEACTION_MOS.getId(), "MOS"),
    PFR_JITTER_AVG(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_AVERAGE.getId(), "Avg Jitter"),
    PFR_DELAY_AVG(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_AVERAGE.getId(), "Avg Delay"),
    PFR_LOSS_AVG(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_AVERAGE.getId(), "Avg Loss Rate"),
    PFR_PKT_LOSS_AVG(SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_AVERAGE.getId(), "Avg Pkt Loss Rate"),
    PFR_COMBINED_LOSS_AVG(SnmpInfoElements.LIVEACTION_PFRV3_COMBINED_LOSS_AVERAGE.getId(), "Avg Combined Loss Rate"),
    /**
     * PFR_CHANGE_TIMESTAMP is labeled "Count" and refers to the interval-time element, and PIVOT
     * further down is also labeled "Count" with a different id. The two are indistinguishable by
     * label.
     */
    PFR_CHANGE_TIMESTAMP(SnmpInfoElements.LIVEACTION_TIMESERIES_INTERVALTIME.getId(), "Count"),
    PFR_JITTER_PEAK(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_PEAK.getId(), "Peak Jitter"),
    PFR_DELAY_PEAK(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_PEAK.getId(), "Peak Delay"),
    PFR_LOSS_PEAK(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_PEAK.getId(), "Peak Loss Rate"),
    PFR_PKT_LOSS_PEAK(SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_PEAK.getId(), "Peak Pkt Loss Rate"),
    PFR_COMBINED_LOSS_PEAK(SnmpInfoElements.LIVEACTION_PFRV3_COMBINED_LOSS_PEAK.getId(), "Peak Combined Loss Rate"),
    /**
     * Each THRESHOLD_COUNT constant shares its ERROR_RECORD_COUNT id with the matching ERROR_COUNT
     * constant: loss here, delay and jitter in the rows below. Only the WARNING_COUNT constants
     * point at a separate warning element.
     */
    PFR_LOSS_THRESHOLD_COUNT(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_ERROR_RECORD_COUNT.getId(), "Loss Threshold Count"),
    PFR_LOSS_ERROR_COUNT(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_ERROR_RECORD_COUNT.getId(), "Loss Error Count"),
    PFR_LOSS_WARNING_COUNT(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_WARNING_RECORD_COUNT.getId(), "Loss Warning Count"),
    PFR_DELAY_THRESHOLD_COUNT(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_ERROR_RECORD_COUNT.getId(), "Delay Threshold Count"),
    PFR_DELAY_ERROR_COUNT(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_ERROR_RECORD_COUNT.getId(), "Delay Error Count"),
    PFR_DELAY_WARNING_COUNT(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_WARNING_RECORD_COUNT.getId(), "Delay Warning Count"),
    PFR_JITTER_THRESHOLD_COUNT(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_ERROR_RECORD_COUNT.getId(), "Jitter Threshold Count"),
    PFR_JITTER_ERROR_COUNT(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_ERROR_RECORD_COUNT.getId(), "Jitter Error Count"),
    PFR_JITTER_WARNING_COUNT(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_WARNING_RECORD_COUNT.getId(), "Jitter Warning Count"),
    /**
     * PFR_LOSS refers to a different element than PFR_LOSS_AVG and PFR_LOSS_PEAK above, even
     * though the names look alike.
     */
    PFR_LOSS(SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE.getId(), "Loss Rate"),
    PFR_UNREACHABILITY(SnmpInfoElements.VENDOR4.getId(), "Unreachability Count"),
    PFR_TCA_BYTES_LOSS_COUNT(SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT.getId(), "Loss Rate Reason Count"),
    PFR_TCA_DELAY_COUNT(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT.getId(), "Delay Reason Count"),
    PFR_TCA_JITTER_COUNT(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT.getId(), "Jitter Reason Count"),
    PFR_TCA_UNREACH_COUNT(SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT.getId(), "Unreachable Reason Count"),
    /**
     * PIVOT is the second constant labeled "Count"; see PFR_CHANGE_TIMESTAMP.
     */
    PIVOT(SnmpInfoElements.LIVEACTION_VALUE_INTEGER.getId(), "Count"),
    CAPACITY_UTILIZATION(SnmpInfoElements.LIVEACTION_CAPACITY_UTILIZATION.getId(), "Capacity Utilization"),
    /**
     * BFD_JITTER_PEAK and BFD_LOSS_PEAK reuse the labels "Peak Jitter" and "Peak Loss Rate" from
     * PFR_JITTER_PEAK and PFR_LOSS_PEAK, but they hold different ids, so the labels alone do not
     * say which source a sort refers to.
     */
    BFD_JITTER_PEAK(SnmpInfoElements.BFD_JITTER_PEAK.getId(), "Peak Jitter"),
    BFD_LOSS_PEAK(SnmpInfoElements.BFD_LOSS_PEAK.getId(), "Peak Loss Rate"),
    BFD_ROUND_TRIP_DELAY_PEAK(SnmpInfoElements.BFD_ROUND_TRIP_DELAY_PEAK.getId(), "Peak Round Trip Delay"),
    CLOUD_ONRAMP_VQOE_MIN(SnmpInfoElements.CLOUD_ONRAMP_VQOE_MIN.getId(), "Worst vQoE Score"),
    /**
     * TIMESTAMP_INTERVAL and TIMESTAMP refer to two distinct elements, LIVEACTION_TIME and
     * LIVEACTION_TIMESTAMP.
     */
    TIMESTAMP_INTERVAL(SnmpInfoElements.LIVEACTION_TIME.getId(), "Timestamp Interval"),
    TIMESTAMP(SnmpInfoElements.LIVEACTION_TIMESTAMP.getId(), "Timestamp"),
    ART_CLIENT_BYTES(SnmpInfoElements.ART_CLIENT_BYTES.getId(), "ART Client Bytes"),
    ART_SERVER_BYTES(SnmpInfoElements.ART_SERVER_BYTES.getId(), "ART Server Bytes"),
    FW_HALFOPEN_CNT(SnmpInfoElements.FW_HALFOPEN_CNT.getId(), "Half-Open Session Count"),
    FW_BLACKOUT_SECS(SnmpInfoElements.FW_BLACKOUT_SECS.getId(), "FW Blackout Secs"),
    FW_HALFOPEN_HIGH(SnmpInfoElements.FW_HALFOPEN_HIGH.getId(), "Half-Open Max Rate"),
    FW_HALFOPEN_RATE(SnmpInfoElements.FW_HALFOPEN_RATE.getId(), "Half-Open Rate"),
    FW_MAX_SESSIONS(SnmpInfoElements.FW_MAX_SESSIONS.getId(), "FW Max Sessions"),
    FW_SUMMARY_PKT_CNT(SnmpInfoElements.FW_SUMMARY_PKT_CNT.getId(), "Drop/Pass Packets"),
    IXIA_REVERSE_OCTET_DELTA_COUNT(SnmpInfoElements.IXIA_REVERSE_OCTET_DELTA_COUNT.getId(), "Ixia Reverse Bytes Delta Cnt"),
    IXIA_REVERSE_PACKET_DELTA_COUNT(SnmpInfoElements.IXIA_REVERSE_PACKET_DELTA_COUNT.getId(), "Ixia Reverse Pkts Delta Cnt"),

    /**
     * The label "Round Trip Time" repeats the one on ROUND_TRIP_TIME above, but this constant
     * refers to its own NSIPFIX element, so the two sort on different ids under the same text.
     */
    NSIPFIX_ROUND_TRIP_TIME(SnmpInfoElements.NSIPFIX_ROUND_TRIP_TIME.getId(), "Round Trip Time"),
    NSIPFIX_SERVER_TTFB(SnmpInfoElements.NSIPFIX_SERVER_TTFB.getId(), "Server TTFB"),
    NSIPFIX_SERVER_TTLB(SnmpInfoElements.NSIPFIX_SERVER_TTLB.getId(), "Server TTLB"),
    NSIPFIX_HTTP_REQUEST_RECEIVED_FB(SnmpInfoElements.NSIPFIX_HTTP_REQUEST_RECEIVED_FB.getId(), "HTTP Request Received FB"),
    NSIPFIX_HTTP_REQUEST_FORWARDED_FB(SnmpInfoElements.NSIPFIX_HTTP_REQUEST_FORWARDED_FB.getId(), "HTTP Request Forwarded FB"),
    NSIPFIX_HTTP_RESPONSE_RECEIVED_FB(SnmpInfoElements.NSIPFIX_HTTP_RESPONSE_RECEIVED_FB.getId(), "HTTP Response Received FB"),
    NSIPFIX_HTTP_RESPONSE_FORWARDED_FB(SnmpInfoElements.NSIPFIX_HTTP_RESPONSE_FORWARDED_FB.getId(), "HTTP Response Forwarded FB"),
    NSIPFIX_HTTP_REQUEST_RECEIVED_LB(SnmpInfoElements.NSIPFIX_HTTP_REQUEST_RECEIVED_LB.getId(), "HTTP Request Received LB"),
    NSIPFIX_HTTP_REQUEST_FORWARDED_LB(SnmpInfoElements.NSIPFIX_HTTP_REQUEST_FORWARDED_LB.getId(), "HTTP Request Forwarded LB"),
    NSIPFIX_HTTP_RESPONSE_RECEIVED_LB(SnmpInfoElements.NSIPFIX_HTTP_RESPONSE_RECEIVED_LB.getId(), "HTTP Response Received LB"),
    NSIPFIX_HTTP_RESPONSE_FORWARDED_LB(SnmpInfoElements.NSIPFIX_HTTP_RESPONSE_FORWARDED_LB.getId(), "HTTP Response Forwarded LB"),
    NSIPFIX_CLIENT_RTT(SnmpInfoElements.NSIPFIX_CLIENT_RTT.getId(), "Client RTT"),
    NSIPFIX_CONNECTION_CHAIN_HOP_COUNT(SnmpInfoElements.NSIPFIX_CONNECTION_CHAIN_HOP_COUNT.getId(), "Connection Chain Hop Count"),
    NSIPFIX_ICA_SESSION_SETUP_TIME(SnmpInfoElements.NSIPFIX_ICA_SESSION_SETUP_TIME.getId(), "ICA Session Setup Time"),
    NSIPFIX_ICA_SESSION_RECONNECTS(SnmpInfoElements.NSIPFIX_ICA_SESSION_RECONNECTS.getId(), "ICA Session Reconnects"),
    NSIPFIX_ICA_RTT(SnmpInfoElements.NSIPFIX_ICA_RTT.getId(), "ICA RTT"),
    NSIPFIX_ICA_CLIENTSIDE_RX_BYTES(SnmpInfoElements.NSIPFIX_ICA_CLIENTSIDE_RX_BYTES.getId(), "ICA Clientside RX Bytes"),
    NSIPFIX_ICA_CLIENTSIDE_TX_BYTES(SnmpInfoElements.NSIPFIX_ICA_CLIENTSIDE_TX_BYTES.getId(), "ICA Clientside TX Bytes"),
    NSIPFIX_ICA_CLIENTSIDE_PACKETS_RETRANSMIT(SnmpInfoElements.NSIPFIX_ICA_CLIENTSIDE_PACKETS_RETRANSMIT.getId(), "ICA Clientside Packets Retransmit"),
    NSIPFIX_ICA_SERVERSIDE_PACKETS_RETRANSMIT(SnmpInfoElements.NSIPFIX_ICA_SERVERSIDE_PACKETS_RETRANSMIT.getId(), "ICA Serverside Packets Retransmit"),
    NSIPFIX_ICA_CLIENTSIDE_RTT(SnmpInfoElements.NSIPFIX_ICA_CLIENTSIDE_RTT.getId(), "ICA Clientside RTT"),
    NSIPFIX_ICA_SERVERSIDE_RTT(SnmpInfoElements.NSIPFIX_ICA_SERVERSIDE_RTT.getId(), "ICA Serverside RTT"),
    NSIPFIX_ICA_CHANNEL_ID1_BYTES(SnmpInfoElements.NSIPFIX_ICA_CHANNEL_ID1_BYTES.getId(), "ICA Channel Id1 Bytes"),
    NSIPFIX_ICA_CHANNEL_ID2_BYTES(SnmpInfoElements.NSIPFIX_ICA_CHANNEL_ID2_BYTES.getId(), "ICA Channel Id2 Bytes"),
    NSIPFIX_ICA_CHANNEL_ID3_BYTES(SnmpInfoElements.NSIPFIX_ICA_CHANNEL_ID3_BYTES.getId(), "ICA Channel Id3 Bytes"),
    NSIPFIX_ICA_CHANNEL_ID4_BYTES(SnmpInfoElements.NSIPFIX_ICA_CHANNEL_ID4_BYTES.getId(), "ICA Channel Id4 Bytes"),
    NSIPFIX_ICA_CHANNEL_ID5_BYTES(SnmpInfoElements.NSIPFIX_ICA_CHANNEL_ID5_BYTES.getId(), "ICA Channel Id5 Bytes"),
    NSIPFIX_APPLICATION_STARTUP_DURATION(SnmpInfoElements.NSIPFIX_APPLICATION_STARTUP_DURATION.getId(), "Application Startup Duration"),
    NSIPFIX_ICA_APPLICATION_TERMINATION_TIME(SnmpInfoElements.NSIPFIX_ICA_APPLICATION_TERMINATION_TIME.getId(), "ICA Application Termination Time"),
    NSIPFIX_ICA_CLIENTSIDE_JITTER(SnmpInfoElements.NSIPFIX_ICA_CLIENTSIDE_JITTER.getId(), "ICA Clientside Jitter"),
    NSIPFIX_ICA_SERVERSIDE_JITTER(SnmpInfoElements.NSIPFIX_ICA_SERVERSIDE_JITTER.getId(), "ICA Serverside Jitter"),
    NSIPFIX_MAX_LICENSE_COUNT(SnmpInfoElements.NSIPFIX_MAX_LICENSE_COUNT.getId(), "Max License Count"),
    NSIPFIX_CURRENT_LICENSE_CONSUMED(SnmpInfoElements.NSIPFIX_CURRENT_LICENSE_CONSUMED.getId(), "Current License Consumed"),
    NSIPFIX_ICA_CLIENTSIDE_SRTT(SnmpInfoElements.NSIPFIX_ICA_CLIENTSIDE_SRTT.getId(), "ICA Clientside SRTT"),
    NSIPFIX_ICA_SERVERSIDE_SRTT(SnmpInfoElements.NSIPFIX_ICA_SERVERSIDE_SRTT.getId(), "ICA Serverside SRTT"),
    NSIPFIX_ICA_CLIENTSIDE_DELAY(SnmpInfoElements.NSIPFIX_ICA_CLIENTSIDE_DELAY.getId(), "ICA Clientside Delay"),
    NSIPFIX_ICA_SERVERSIDE_DELAY(SnmpInfoElements.NSIPFIX_ICA_SERVERSIDE_DELAY.getId(), "ICA Serverside Delay"),
    NSIPFIX_ICA_HOST_DELAY(SnmpInfoElements.NSIPFIX_ICA_HOST_DELAY.getId(), "ICA Host Delay"),
    NSIPFIX_ICA_CLIENTSIDE_WINDOWSIZE(SnmpInfoElements.NSIPFIX_ICA_CLIENTSIDE_WINDOWSIZE.getId(), "ICA Clientside WindowSize"),
    NSIPFIX_ICA_SERVERSIDE_WINDOWSIZE(SnmpInfoElements.NSIPFIX_ICA_SERVERSIDE_WINDOWSIZE.getId(), "ICA Serverside WindowSize"),
    NSIPFIX_ICA_CLIENTSIDE_RTO_COUNT(SnmpInfoElements.NSIPFIX_ICA_CLIENTSIDE_RTO_COUNT.getId(), "ICA Clientside RTO Count"),
    NSIPFIX_ICA_SERVERSIDE_RTO_COUNT(SnmpInfoElements.NSIPFIX_ICA_SERVERSIDE_RTO_COUNT.getId(), "ICA Serverside RTO Count"),
    NSIPFIX_ICA_L7_CLIENT_LATENCY(SnmpInfoElements.NSIPFIX_ICA_L7_CLIENT_LATENCY.getId(), "ICA L7 Client Latency"),
    NSIPFIX_ICA_L7_SERVER_LATENCY(SnmpInfoElements.NSIPFIX_ICA_L7_SERVER_LATENCY.getId(), "ICA L7 Server Latency"),
    NSIPFIX_ICA_SESSION_RECONNECT_COUNT(SnmpInfoElements.NSIPFIX_ICA_SESSION_RECONNECT_COUNT.getId(), "ICA Session Reconnect Count"),
    NSIPFIX_ICA_SESSION_ACR_COUNT(SnmpInfoElements.NSIPFIX_ICA_SESSION_ACR_COUNT.getId(), "ICA Session ACR Count"),
    NPROBE_FRAGMENTS(SnmpInfoElements.NPROBE_FRAGMENTS.getId(), "nProbe Flow Fragments"),
    /**
     * Each nProbe measure comes as a SEC and a USEC constant with separate ids. The labels differ
     * only by the "(s)" suffix on the SEC variant, so a label with no suffix belongs to the USEC
     * element.
     */
    NPROBE_CLIENT_NW_DELAY_SEC(SnmpInfoElements.NPROBE_CLIENT_NW_DELAY_SEC.getId(), "nProbe Client Network Delay (s)"),
    NPROBE_CLIENT_NW_DELAY_USEC(SnmpInfoElements.NPROBE_CLIENT_NW_DELAY_USEC.getId(), "nProbe Client Network Delay"),
    NPROBE_SERVER_NW_DELAY_SEC(SnmpInfoElements.NPROBE_SERVER_NW_DELAY_SEC.getId(), "nProbe Server Network Delay (s)"),
    NPROBE_SERVER_NW_DELAY_USEC(SnmpInfoElements.NPROBE_SERVER_NW_DELAY_USEC.getId(), "nProbe Server Network Delay"),
    NPROBE_APPL_LATENCY_SEC(SnmpInfoElements.NPROBE_APPL_LATENCY_SEC.getId(), "nProbe Application Latency (s)"),
    NPROBE_APPL_LATENCY_USEC(SnmpInfoElements.NPROBE_APPL_LATENCY_USEC.getId(), "nProbe Application Latency"),

    /**
     * The Gigamon constants mostly reuse the element names as constant names. GIGAMON_LOSS_COUNT
     * is the exception: it refers to GIGAMON_TCP_LOSS_COUNT, so a search for the element name will
     * not find this constant by name.
     */
    GIGAMON_MGCP_JITTER(SnmpInfoElements.GIGAMON_MGCP_JITTER.getId(), "MGCP Jitter"),
    GIGAMON_MGCP_LATENCY(SnmpInfoElements.GIGAMON_MGCP_LATENCY.getId(), "MGCP Latency"),
    GIGAMON_MGCP_PACKETS_LOST(SnmpInfoElements.GIGAMON_MGCP_PACKETS_LOST.getId(), "MGCP Packets Lost"),
    GIGAMON_MGCP_PACKETS_SENT(SnmpInfoElements.GIGAMON_MGCP_PACKETS_SENT.getId(), "MGCP Packets Sent"),
    GIGAMON_MGCP_OCTETS_SENT(SnmpInfoElements.GIGAMON_MGCP_OCTETS_SENT.getId(), "MGCP Octets Sent"),
    GIGAMON_BASE_JITTER(SnmpInfoElements.GIGAMON_BASE_JITTER.getId(), "Base Jitter"),
    GIGAMON_RTP_LOST(SnmpInfoElements.GIGAMON_RTP_LOST.getId(), "RTP Lost"),
    GIGAMON_TCP_RTT(SnmpInfoElements.GIGAMON_TCP_RTT.getId(), "TCP RTT"),
    GIGAMON_TCP_RETRANSMISSION_BYTES(SnmpInfoElements.GIGAMON_TCP_RETRANSMISSION_BYTES.getId(), "TCP Retransmission Bytes"),
    GIGAMON_TCP_RTT_APP(SnmpInfoElements.GIGAMON_TCP_RTT_APP.getId(), "TCP App RTT"),
    GIGAMON_LOSS_COUNT(SnmpInfoElements.GIGAMON_TCP_LOSS_COUNT.getId(), "TCP Loss Count"),
    GIGAMON_HTTP_RTT(SnmpInfoElements.GIGAMON_HTTP_RTT.getId(), "HTTP RTT"),

    /**
     * The Velocloud constants keep the element names, but their labels drop the _MS and _PCT
     * suffixes that appear in the constant names.
     */
    VELOCLOUD_REPLICATED_PACKETS_RX_DELTA_COUNT(SnmpInfoElements.VELOCLOUD_REPLICATED_PACKETS_RX_DELTA_COUNT.getId(), "Replicated Packets RX Delta Count"),
    VELOCLOUD_REPLICATED_PACKETS_TX_DELTA_COUNT(SnmpInfoElements.VELOCLOUD_REPLICATED_PACKETS_TX_DELTA_COUNT.getId(), "Replicated Packets TX Delta Count"),
    VELOCLOUD_RETRANSMITTED_PACKETS_TX_DELTA_COUNT(SnmpInfoElements.VELOCLOUD_RETRANSMITTED_PACKETS_TX_DELTA_COUNT.getId(), "Retransmitted Packets TX Delta Count"),
    VELOCLOUD_PACKETS_LOST_RX_DELTA_COUNT(SnmpInfoElements.VELOCLOUD_PACKETS_LOST_RX_DELTA_COUNT.getId(), "Packets Lost RX Delta Count"),
    VELOCLOUD_PACKETS_LOST_TX_DELTA_COUNT(SnmpInfoElements.VELOCLOUD_PACKETS_LOST_TX_DELTA_COUNT.getId(), "Packets Lost TX Delta Count"),
    VELOCLOUD_JITTER_RX_MS(SnmpInfoElements.VELOCLOUD_JITTER_RX_MS.getId(), "Jitter RX"),
    VELOCLOUD_JITTER_TX_MS(SnmpInfoElements.VELOCLOUD_JITTER_TX_MS.getId(), "Jitter TX"),
    VELOCLOUD_AVG_LATENCY_RX_MS(SnmpInfoElements.VELOCLOUD_AVG_LATENCY_RX_MS.getId(), "Avg Latency RX"),
    VELOCLOUD_AVG_LATENCY_TX_MS(SnmpInfoElements.VELOCLOUD_AVG_LATENCY_TX_MS.getId(), "Avg Latency TX"),
    VELOCLOUD_RX_LOSS_PCT(SnmpInfoElements.VELOCLOUD_RX_LOSS_PCT.getId(), "RX Loss"),
    VELOCLOUD_TX_LOSS_PCT(SnmpInfoElements.VELOCLOUD_TX_LOSS_PCT.getId(), "TX Loss"),
    /**
     * REVERSE_OCTET_DELTA_COUNT and REVERSE_PACKET_DELTA_COUNT refer to elements distinct from the
     * IXIA_REVERSE constants above, despite their similar labels.
     */
    REVERSE_OCTET_DELTA_COUNT(SnmpInfoElements.REVERSE_OCTET_DELTA_COUNT.getId(), "Reverse Octet Delta Count"),
    REVERSE_PACKET_DELTA_COUNT(SnmpInfoElements.REVERSE_PACKET_DELTA_COUNT.getId(), "Reverse Packet Delta Count"),

    /**
     * The semicolon on its own line ends the constant list after a trailing comma, which Java
     * allows. New constants can be appended before it without editing the previous line.
     */
    ;

    /**
     * Label returned by both getDisplayString() and toString(). It is not unique across constants.
     */
    private final String displayString;
    /**
     * Id of the element a sort is keyed on. It may be null, as for UNIQUE_IP_CONNECTIONS, and may
     * be shared by several constants.
     */
    private final InfoElementId infoElementId;

    /**
     * The constructor takes the id first and the label second, the reverse of the field
     * declaration order. Each constant above passes its arguments in that id, label order, and
     * this constructor is its only initialization.
     */
    TotalDataSortBy(InfoElementId infoElementId, String displayString) {
        this.displayString = displayString;
        this.infoElementId = infoElementId;
    }

    /**
     * Returns the stored id as is. This is null for UNIQUE_IP_CONNECTIONS, and equal ids come back
     * for groups such as BYTE, BIT_RATE, OUT_BYTE, OUT_BIT_RATE and AVC_TOTAL_VOLUME, so callers
     * cannot invert this to a single constant.
     */
    public InfoElementId getInfoElementId() {
        return infoElementId;
    }

    /**
     * Returns the same string as toString(). Callers needing a stable identifier should use name()
     * instead, because labels such as "Count", "Round Trip Time" and "Peak Jitter" repeat.
     */
    public String getDisplayString() {
        return displayString;
    }

    /**
     * Overriding toString() does not affect name() or valueOf. Enum.valueOf still matches only the
     * constant name, so passing a label such as "Bytes" throws IllegalArgumentException instead of
     * returning BYTE.
     */
    @Override
    public String toString() {
        return displayString;
    }
}
