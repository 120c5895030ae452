/*
 * Defines a TCP report column set that splits octets, bit rate, packets, packet rate, data octets
 * and data segments into separate In and Out columns. It uses labels such as "DSCP In" and "Rcvr
 * Lost Event Count". Each constant carries its header label, and a static map built at class load
 * finds a constant by its label.
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.tcp;

import com.melritix.commons.util.Labeled;

import java.util.HashMap;
import java.util.Map;

public enum MsiPerfmonTCPReportsTableColumnv4 implements Labeled
{
	SEQ_NUM("Seq Num"),
	START_TIME("Start Time"),
	END_TIME("End Time"),
	LOSS_OF_CONFIDENCE("Loss of Confidence"),
	
	/**
	 * Some constant names match the other TCP column enum while their labels differ, so a lookup
	 * here needs "DSCP In"; plain "DSCP" returns null.
	 */
	DSCP("DSCP In"),
	DSCP_NUM("DSCP Num In"),
	DSCP_MASK("DSCP Mask In"),
	TTL("TTL"),
	TTL_MIN("TTL Min"),
	TTL_MAX("TTL Max"),
	OCTETS_COUNT_IN("Octets In"),
	OCTETS_COUNT_OUT("Octets Out"),
	BIT_RATE_IN("Bit Rate In (kbps)"),
	BIT_RATE_OUT("Bit Rate Out (kbps)"),
	PACKET_COUNT_IN("Pkts In"),
	PACKET_COUNT_OUT("Pkts Out"),
	PACKET_RATE_IN("Pkt In Rate"),
	PACKET_RATE_OUT("Pkt Out Rate"),
	
	DATA_OCTETS_COUNT_IN("Data Octets In"),
	DATA_OCTETS_COUNT_OUT("Data Octets Out"),
	DATA_SEG_COUNT_IN("Data Segs In"),
	DATA_SEG_COUNT_OUT("Data Segs Out"),
	OCTETS_RETRANS("Octets Retrans"),
	SEGS_RETRANS("Segs Retrans"),
	RTT_SMOOTHED_MS("RTT Smoothed (ms)"),
	RTT_SAMPLE_MS("RTT Sample (ms)"),
	RTT_SUM_MS("RTT Sum (ms)"),
	RTT_COUNT("RTT Count"),
	RTT_AVERAGE_MS("RTT Avg (ms)"),
	RTT_MIN_MS("RTT Min (ms)"),
	RTT_MAX_MS("RTT Max (ms)"),
	RTT_VAR_MS("RTT Var (ms)"),
	SEGS_IN("Segs In"),
	SEGS_OUT("Segs Out"),

	OCTETS_OUT_OF_ORDER("Rcvr Octets Out of Order"),
	LOST_EVENT_COUNT("Rcvr Lost Event Count");
	
	private final String displayName;
	
	MsiPerfmonTCPReportsTableColumnv4(final String displayName) {
		this.displayName = displayName;
	}
	@Override
	public String getDisplayName() {
		return displayName;
	}
	
	/**
	 * Filled after all constants exist, because enum statics initialize after the constants;
	 * labels are unique here, so no entry overwrites another.
	 */
	private static final Map<String, MsiPerfmonTCPReportsTableColumnv4> displayNameToEnumMap = new HashMap<>();

	static {
		for (MsiPerfmonTCPReportsTableColumnv4 endPointType : values()) {
			displayNameToEnumMap.put(endPointType.getDisplayName(), endPointType);
		}
	}

	/**
	 * Returns null for a label that is not an exact, case-sensitive match.
	 */
	public static MsiPerfmonTCPReportsTableColumnv4 getEnumFromDisplayName(final String displayName) {
		return displayNameToEnumMap.get(displayName);
	}
}
