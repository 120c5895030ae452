package com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.host;

import com.melritix.commons.util.Labeled;

/**
 * Columns of the version-4 host report table: the report's own fields, then the host's IP
 * traffic in and out. The model looks columns up by ordinal, so the order here is the on-screen
 * and CSV column order.
 */
public enum MsiPerfmonHostReportsTableColumnv4 implements Labeled
{
	SEQ_NUM("Seq Num"),
	START_TIME("Start Time"),
	END_TIME("End Time"),
	LOSS_OF_CONFIDENCE("Loss of Confidence"),

	OCTETS_COUNT_IN("Octets In"),
	OCTETS_COUNT_OUT("Octets Out"),
	BIT_RATE_IN("Bit Rate In (kbps)"),
	BIT_RATE_OUT("Bit Rate Out (kbps)"),
	PACKET_COUNT_IN("Pkts In"),
	PACKET_COUNT_OUT("Pkts Out"),
	PACKET_RATE_IN("Pkt In Rate"),
	PACKET_RATE_OUT("Pkt Out Rate");

	private final String displayName;

	MsiPerfmonHostReportsTableColumnv4(final String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}
}
