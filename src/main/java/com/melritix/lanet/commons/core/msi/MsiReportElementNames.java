/*
 * Collects string constants that name the elements of a report: report-level status and hop
 * counts, per-hop fields, measured metrics and TCP metrics. The class has no state or methods and
 * is read only through its static fields.
 */
package com.melritix.lanet.commons.core.msi;

public class MsiReportElementNames {
	/**
	 * Only these first two values are lowercase and hyphenated; every later value is camel case
	 * starting with a capital letter.
	 */
	public static final String MT_REPORT = "mt-report";
	public static final String REPORT_INDEX = "report-index";
	public static final String REQUEST_TIMESTAMP = "RequestTimestamp";
	public static final String REQUEST_STATUS = "RequestStatus";
	public static final String TOTAL_HOP_RESPONDED = "TotalHopResponded";
	public static final String HOPS_WITH_VALID_REPORT = "HopsWithValidReport";
	public static final String HOPS_WITH_ERROR_REPORT = "HopsWithErrorReport";
	public static final String HOPS_WITH_NO_RECORD = "HopsWithNoDataRecord";
	public static final String TOTAL_MEDIATRACE_HOPS = "TotalMediatraceHops";
	public static final String MEDIATRACE_HOP = "MediatraceHop";
	public static final String HOP_NUM = "HopNum";
	public static final String HOP_NAME = "HopName";
	public static final String TTL = "TTL";
	public static final String METRICS_COLLECTION_STATUS = "MetricsCollectionStatus";
	public static final String REACHABILITY_ADDRESS = "ReachabilityAddress";
	public static final String INGRESS_INTERFACE = "IngressInterface";
	public static final String EGRESS_INTERFACE = "EgressInterface";

	/**
	 * The names from here on cover measured values such as counts, rates, timestamps and drop
	 * details.
	 */
	public static final String VMTCP_METRICS = "VMTCPMetrics";
	public static final String FLOW_SAMPLING_START_TIMESTAMP = "FlowSamplingStartTimestamp";
	public static final String LOSS_OF_MEASUREMENT_CONFIDENCE = "LossofMeasurementConfidence";
	public static final String MEDIA_STOP_EVENT_OCCURED = "MediaStopEventOccured";
	public static final String IP_PACKET_DROP_COUNT = "IPPacketDropCount";
	public static final String IP_BYTE_COUNT = "IPByteCount";
	public static final String IP_PACKET_COUNT = "IPPacketCount";
	public static final String IP_BYTE_RATE = "IPByteRate";
	public static final String PACKET_DROP_REASON = "PacketDropReason";
	public static final String IP_DSCP = "IPDSCP";
	/**
	 * The value is "IPTTL", so any use of this constant works with that string and not with the
	 * constant's own spelling.
	 */
	public static final String IP_TTYL = "IPTTL";
	public static final String MEDIA_BYTE_COUNT = "MediaByteCount";
	
	/**
	 * The two TCP-specific names close the list.
	 */
	public static final String TCP_CONNECT_RTD = "TCPConnectRoundTripDelay";
	public static final String TCP_LOST_EVENT_COUNT = "TCPLostEventCount";
	
}
