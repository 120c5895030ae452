/*
 * Gives each column constant a fixed header text that getDisplayName returns. Compared with the
 * 3.1 RTP column set, only the IP block differs; the report, RTP and video constants keep the same
 * names, titles and relative order.
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.rtp;

import com.melritix.commons.util.Labeled;

/**
 * Columns of the version-4 RTP report table, with IP counts and rates split into in and out. The
 * model looks columns up by ordinal, so the order here is the on-screen and CSV column order.
 */
public enum MsiPerfmonRTPReportsTableColumnv4 implements Labeled
{
	/**
	 * Ordinals 0 to 3, the same four report fields, by name and title, that lead the host and 3.1
	 * RTP column sets.
	 */
	SEQ_NUM("Seq Num"),
	START_TIME("Start Time"),
	END_TIME("End Time"),
	LOSS_OF_CONFIDENCE("Loss of Confidence"),

	/**
	 * Ordinals 4 to 17: fourteen IP constants where the 3.1 set has ten, which shifts every later
	 * ordinal up by four.
	 */
	DSCP_IN("DSCP In"),
	DSCP_NUM("DSCP Num In"),
	DSCP_MASK_IN("DSCP Mask In"),
	TTL_IN("TTL"),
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

	/**
	 * Ordinals 18 to 46, twenty-nine RTP constants identical to the 3.1 set, where SSRC sits at 14
	 * instead of 18.
	 */
	SSRC("SSRC"),
	PAYLOAD_TYPE("Payload Type"),
	CSRC_COUNT("CSRC Count"),
	CSRC("CSRC"),
	RTP_PACKET_COUNT("RTP Pkt Count"),
	RTP_EXPECTED_PACKET_COUNT("RTP Expected Pkt Count"),
	RTP_OCTETS_COUNT("RTP Octets Count"),
	RTP_BIT_RATE("RTP Bit Rate (kbps)"),
	RTP_PACKET_RATE("RTP Pkt Rate"),
	RTP_PACKETS_LOST("RTP Pkts Lost"),
	FRACTION_LOST("Fraction Lost"),
	OUT_OF_ORDER_PACKET_COUNT("Out of Order Pkt Count"),
	LOST_EVENT_COUNT("Lost Event Count"),
	JITTER_CONTINUOUS_US("Jitter Continuous (us)"),
	JITTER_US("Jitter (us)"),
	JITTER_COUNT("Jitter Count"),
	JITTER_MIN_US("Jitter Min (us)"),
	JITTER_MAX_US("Jitter Max (us)"),
	RTT_AVG_MS("RTT Avg (ms)"),
	RTT_MIN_MS("RTT Min (ms)"),
	RTT_MAX_MS("RTT Max (ms)"),
	OWD_AVG_MS("OWD Avg (ms)"),
	OWD_COUNT("OWD Count"),
	OWD_MIN_MS("OWD Min (ms)"),
	OWD_MAX_MS("OWD Max (ms)"),
	DISCARDED_PACKET_COUNT("Discarded Pkt Count"),
	DISCARDED_PACKET_RATE("Discarded Pkt Rate"),
	DUPLICATED_PACKET_COUNT("Duplicated Pkt Count"),
	POST_REPAIR_PACKET_LOSS_COUNT("Post Repair Pkt Loss Count"),

	/**
	 * Ordinals 47 to 57, the last of 58 constants; a constant appended after VIDEO_REFRESH_REQUEST
	 * leaves every earlier ordinal unchanged.
	 */
	FRAME_COUNT("Frame Count"),
	FRAME_RATE("Frame Rate"),
	FRAME_IDR_COUNT("Frame IDR Count"),
	FRAME_GDR_COUNT("Frame GDR Count"),
	FRAME_LOST_COUNT("Frame Lost Count"),
	FRAME_DISCARDED_COUNT("Frame Discarded Count"),
	FRAME_REPAIRED_COUNT("Frame Repaired Count"),
	FRAME_MAX_JITTER_MS("Frame Max Jitter (ms)"),
	INTRA_REQUEST("Intra Request"),
	PICTURE_LOSS("Picture Loss"),
	VIDEO_REFRESH_REQUEST("Video Refresh Request");

	private final String displayName;

	MsiPerfmonRTPReportsTableColumnv4(final String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}
}
