/*
 * Defines, in display order, the 33 columns of the TCP report table, each carrying the header
 * label that the table model shows and writes to CSV. A map built once at class load turns a label
 * back into its constant.
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.tcp;

import com.melritix.commons.util.Labeled;

import java.util.HashMap;
import java.util.Map;

public enum MsiPerfmonTCPReportsTableColumn implements Labeled
{
	/**
	 * Ordinal position is the column index, because the table model maps a column number to a
	 * constant with values()[index]; reordering constants reorders the columns and the CSV fields.
	 */
	SEQ_NUM("Seq Num"),
	START_TIME("Start Time"),
	END_TIME("End Time"),
	LOSS_OF_CONFIDENCE("Loss of Confidence"),
	
	DSCP("DSCP"),
	DSCP_NUM("DSCP Num"),
	DSCP_MASK("DSCP Mask"),
	TTL("TTL"),
	TTL_MIN("TTL Min"),
	TTL_MAX("TTL Max"),
	OCTETS_COUNT("Octets Count"),
	BIT_RATE("Bit Rate (kbps)"),
	PACKET_COUNT("Pkt Count"),
	PACKET_RATE("Pkt Rate"),
	
	DATA_OCTETS_COUNT("Data Octets Count"),
	DATA_PACKET_COUNT("Data Pkt Count"),
	TCP_PACKET_COUNT("TCP Packet Count"), 
	OCTETS_RETRANS("Octets Retrans"),
	PACKET_RETRANS("Pkt Retrans"),
	RTT_SMOOTHED_MS("RTT Smoothed (ms)"),
	RTT_SAMPLE_MS("RTT Sample (ms)"),
	RTT_SUM_MS("RTT Sum (ms)"),
	RTT_COUNT("RTT Count"),
	RTT_AVERAGE_MS("RTT Avg (ms)"),
	RTT_MIN_MS("RTT Min (ms)"),
	RTT_MAX_MS("RTT Max (ms)"),
	RTT_VAR_MS("RTT Var (ms)"),
	PACKET_REORDERED("Pkt Reordered"),
	OCTETS_REORDERED("Octets Reordered"),
	PACKET_LOST("Pkt Lost"),
	OCTETS_LOST("Octets Lost"),
	OCTETS_OUT_OF_ORDER("Octets Out of Order"),
	LOST_EVENT_COUNT("Lost Event Count");
	
	private final String displayName;
	
	MsiPerfmonTCPReportsTableColumn(final String displayName) {
		this.displayName = displayName;
	}
	@Override
	public String getDisplayName() {
		return displayName;
	}
	
	/**
	 * Enum static fields initialize after the constants, so values() is complete when the block
	 * below fills this map.
	 */
	private static final Map<String, MsiPerfmonTCPReportsTableColumn> displayNameToEnumMap = new HashMap<>();

	static {
		for (MsiPerfmonTCPReportsTableColumn endPointType : values()) {
			displayNameToEnumMap.put(endPointType.getDisplayName(), endPointType);
		}
	}

	/**
	 * Returns null for a label with no match. Matching is exact and case-sensitive: "Pkt Count"
	 * gives PACKET_COUNT, but "pkt count" gives null.
	 */
	public static MsiPerfmonTCPReportsTableColumn getEnumFromDisplayName(final String displayName) {
		return displayNameToEnumMap.get(displayName);
	}
}
