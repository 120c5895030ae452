package com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.host;

import com.melritix.commons.util.Labeled;

/**
 * Columns of the host report table: the report's own fields, then the host's traffic and TCP
 * connection statistics. The model looks columns up by ordinal, so the order here is the
 * on-screen and CSV column order.
 */
public enum MsiPerfmonHostReportsTableColumn implements Labeled
{
	SEQ_NUM("Seq Num"),
	START_TIME("Start Time"),
	END_TIME("End Time"),
	LOSS_OF_CONFIDENCE("Loss of Confidence"),

	OCTETS_IN("Octets In"),
	OCTETS_OUT("Octets Out"),
	TCP_CURR_ESTAB("TCP Current Established"),
	TCP_ATTEMPTS_FAIL("TCP Attempts Failed"),
	TCP_SEGS_IN("TCP Segs In"),
	TCP_SEGS_OUT("TCP Segs Out"),
	TCP_SEGS_RETRANSMITTED("TCP Segs Retransmitted");

	private final String displayName;

	MsiPerfmonHostReportsTableColumn(final String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}
}
