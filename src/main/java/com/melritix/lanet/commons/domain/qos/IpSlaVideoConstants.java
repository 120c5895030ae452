/*
 * Holds statistic index numbers for video IP SLA operations, numbered apart from IpSlaConstants;
 * e.g. the NTP state is 25 here but 51 there.
 */
package com.melritix.lanet.commons.domain.qos;

public class IpSlaVideoConstants {

	public static final Integer VIDEO_PKT_LOSS_SD = 11;
	public static final Integer VIDEO_PKT_OUT_SEQ = 12;
	public static final Integer VIDEO_NUM_ONEWAY_SD = 18;
	public static final Integer VIDEO_IA_JITTER = 20;
	public static final Integer VIDEO_NTP_STATE = 25;
	public static final Integer VIDEO_IPDV_AVE_JITTER = 26;
	public static final Integer VIDEO_ONEWAY_AVE_SD = 27;
	public static final Integer VIDEO_PKT_LATE_ARRIVAL = 28;
}
