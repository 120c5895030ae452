/*
 * Collects index numbers for statistics of each IP SLA operation kind, together with default and
 * limit values for building tests, plus two helpers. getTypeByInt maps a number to IpSla.Type and
 * falls back to UNKNOWN when the lookup throws. getRandomNumber draws an int from 1 to
 * Integer.MAX_VALUE, the same span as MIN_ID to MAX_ID. Every member is static, and the private
 * constructor keeps the class from being instantiated.
 */
package com.melritix.lanet.commons.domain.qos;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.JitterIpSla;

import java.util.Random;

public class IpSlaConstants {

	// Enum Values for CISCO Stuff
	public static final int MIN_ID = 1;
	/**
	 * MIN_ID and MAX_ID bound the values getRandomNumber can return, so a random id always falls
	 * inside this range.
	 */
	public static final int MAX_ID = Integer.MAX_VALUE;

	/**
	 * The OPER_ constants follow one numbering and the unprefixed ones from NUM_OF_OW on follow
	 * another. The same statistic therefore carries different numbers, e.g. the sum of RTT is 2
	 * here and 5 below, so take the constant from the group that matches the data being read.
	 */
	public static final Integer OPER_NUM_OF_RTT = 1;
	public static final Integer OPER_NUM_OF_OW = 41;
	//UDP JITTER STATS
	public static final Integer OPER_SUM_OF_RTT = 2;
	public static final Integer OPER_ROW_SUM_SD = 33;
	public static final Integer OPER_ROW_SUM_DS = 37;
	//Stats for packet loss source to dest & dest to source
	public static final Integer OPER_PACKET_LOSS_SD = 26;
	public static final Integer OPER_PACKET_LOSS_DS = 27;
	public static final Integer OPER_AVG_JITTER = 46;
	//Stats for UDP Jitter
	public static final Integer OPER_AVG_SDJ = 47;
	public static final Integer OPER_AVG_DSJ = 48;

	//NTP State Stats
	public static final Integer OPER_NTP_STATE = 51;
	public static final Integer OPER_MOS = 42;

	/**
	 * Shares 51 with OPER_NTP_STATE, so a value alone does not identify a statistic across groups.
	 */
	public static final Integer NUM_OF_OW = 51;

	public static final Integer SUM_OF_RTT = 5;
	public static final Integer OW_SUM_SD = 41;
	public static final Integer OW_SUM_DS = 46;
	//Additional Vars for source to dest and dest to source jitter
	public static final Integer OW_MIN_SD_NEW = 52;
	public static final Integer OW_MIN_DS_NEW = 54;
	public static final Integer OW_MAX_SD_NEW = 53;
	public static final Integer OW_MAX_DS_NEW = 55;
	//Stats for packet loss source to dest & dest to source
	public static final Integer PACKET_LOSS_SD = 34;
	public static final Integer PACKET_LOSS_DS = 35;
	public static final Integer AVG_JITTER = 62;
	//Stats for UDP Jitter
	public static final Integer AVG_SDJ = 63;
	public static final Integer AVG_DSJ = 64;

	public static final Integer MIN_MOS = 56;
	public static final Integer MAX_MOS = 57;

	//RTPJITTER STATS
	public static final Integer COLLECT_NUM_DISCONNECTS = 1;
	public static final Integer COLLECT_TIMEOUTS = 2;
	public static final Integer COLLECT_BUSIES = 3;
	public static final Integer COLLECT_NO_CONNECTIONS = 4;
	public static final Integer COLLECT_DROPS = 5;
	public static final Integer COLLECT_SEQUENCE_ERRORS = 6;
	public static final Integer COLLECT_VERIFY_ERRORS = 7;

	//RTPECHO STATS
	public static final Integer ECHO_TARGET_ADDRESS = 2;
	public static final Integer ECHO_TARGET_ADDRESS_STRING = 11;

	//VOICE STATS
	public static final Integer CAPTURE_COMPLETIONS = 5;
	public static final Integer CAPTURE_SUM_COMPLETION_TIME = 7;
	public static final Integer CAPTURE_COMPLETION_TIME_MAX = 10;
	public static final Integer CAPTURE_COMPLETION_TIME_MIN = 11;

	//ENUM CONTROL FOR FTP
	public static final Integer CTRL_CONNECTIONS_LOST = 5;
	public static final Integer CTRL_TIME_OUT = 6;
	public static final Integer CTRL_OVER_THRESHOLD = 7;
	public static final Integer CTRL_NUM_OF_RTTS = 8;
	public static final Integer CTRL_OPER_STATE = 10;

	public static final Integer DNS_OPERATION_TIMEOUT = 9000;
	public static final Integer HTTP_OPERATION_TIMEOUT = 60000;

	public static final Integer HTTP_LATEST_OPER_RTT = 1;
	public static final Integer HTTP_LATEST_DNS_OPER_RTT = 2;
	public static final Integer HTTP_LATEST_TCP_CONNECT_RTT = 3;
	public static final Integer HTTP_LATEST_TRANSACTION_RTT = 4;
	/**
	 * The averaged HTTP indexes restart the numbering, e.g. HTTP_AVG_STAT_COMPLETIONS and
	 * HTTP_LATEST_DNS_OPER_RTT are both 2.
	 */
	public static final Integer HTTP_AVG_STAT_COMPLETIONS = 2;
	public static final Integer HTTP_AVG_STAT_RTT_SUM = 4;
	public static final Integer HTTP_AVG_STAT_RTT_SUM_MIN = 7;
	public static final Integer HTTP_AVG_STAT_RTT_SUM_MAX = 8;
	public static final Integer HTTP_AVG_STAT_DNS_RTT_SUM = 9;
	public static final Integer HTTP_AVG_STAT_TCP_CONNECT_RTT_SUM = 10;
	public static final Integer HTTP_AVG_STAT_TRANSACTION_RTT_SUM = 11;
	public static final Integer HTTP_AVG_STAT_DNS_SERVER_TO = 13;
	public static final Integer HTTP_AVG_STAT_TCP_CONNECT_TO = 14;
	public static final Integer HTTP_AVG_STAT_TRANSACTION_TO = 15;
	public static final Integer HTTP_AVG_STAT_DNS_QUERY_ERROR = 16;
	public static final Integer HTTP_AVG_STAT_HTTP_ERROR = 17;

	// Internal Values for building SLAs and assigning defaults to tests

	public static final Integer FREQUENCY_DEFAULT = 60;
	public static final Integer FREQUENCY_DEFAULT_VIDEO = 900; // 15 minutes

	/**
	 * FREQUENCY_DEFAULT (60) and FREQUENCY_DEFAULT_VIDEO (900) both lie between FREQUENCY_MIN and
	 * FREQUENCY_MAX.
	 */
	public static final Integer FREQUENCY_MIN = 1;
	public static final Integer FREQUENCY_MAX = 12604800;

	public static final Integer STATS_DIST_INTERVAL = 20;
	public static final Integer DIST_OF_STATS_KEPT = 1;
	public static final Integer HOURS_OF_STATS_KEPT = 2;
	public static final Integer LIVES_KEPT = 0;
	public static final Integer BUCKETS_KEPT = 15;

	public static final Integer TIMEOUT = 5000;    // default timeout
	public static final Integer THRESHOLD = 5000;   // default threshold
	public static final Integer TIMEOUT_FTP = 3000;    // default timeout for FTP
	public static final Integer THRESHOLD_FTP = 3000;   // default threshold for FTP

	/**
	 * Each default lies within its own limits: jitter 32 in 16–1500, plain size 28 in 0–16384, and
	 * UDP echo 16 in 4–1500.
	 */
	public static final Integer JITTER_SIZE_DEFAULT = 32;
	public static final Integer JITTER_SIZE_MIN = 16;
	public static final Integer JITTER_SIZE_MAX = 1500;
	public static final Integer JITTER_PACKET_INTERVAL = 20;
	public static final Integer JITTER_NUMBER_OF_PACKETS = 10;
	/**
	 * Null means no preset source port; unboxing this constant into an int throws
	 * NullPointerException.
	 */
	public static final Integer JITTER_DEFAULT_SOURCE_PORT = null;
	public static final Integer JITTER_ADVANTAGE_FACTOR = 0;

	public static final Integer PRESET_DEST_PORT = 5000;
	public static final Integer PRESET_SOURCE_PORT = 6000;
	/**
	 * Both preset ports, 5000 and 6000, lie within DEST_PORT_MIN to DEST_PORT_MAX, which covers
	 * every 16-bit port except 0.
	 */
	public static final Integer DEST_PORT_MIN = 1;
	public static final Integer DEST_PORT_MAX = 65535;

	public static final Integer SIZE_DEFAULT = 28;
	public static final Integer SIZE_MIN = 0;
	public static final Integer SIZE_MAX = 16384;

	public static final Integer UDP_ECHO_SIZE_DEFAULT = 16;

	public static final Integer UDP_ECHO_SIZE_MIN = 4;
	public static final Integer UDP_ECHO_SIZE_MAX = 1500;

	public static final JitterIpSla.CodecType JITTER_DEFAULT_CODEC = JitterIpSla.CodecType.G729A;

	// Path jitter default settings:
	public static final Integer PATH_JITTER_PACKETS = 10;
	public static final Integer PATH_JITTER_INTERVAL = 20;
	public static final Integer PATH_JITTER_THRESHOLD = 0;

	// Path echo default settings:
	public static final Integer PATH_ECHO_HOPS_OF_STATS_KEPT = 16;
	public static final Integer PATH_ECHO_PATHS_OF_STATS_KEPT = 5;
	public static final Integer PATH_ECHO_SAMPLES_OF_HISTORY_KEPT = 16;

	// Video Default Settings:
	public static final Integer VIDEO_DURATION = 20;
	public static final Integer VIDEO_TIMEOUT = 60000;

	/**
	 * These hold the same numbers as ECHO_TARGET_ADDRESS and ECHO_TARGET_ADDRESS_STRING but are
	 * typed int, so they are compile-time constants that can serve as switch case labels, which
	 * the Integer versions cannot.
	 */
	public static final int ECHO_ADMIN_TARGET_ADDRESS = 2;
	public static final int ECHO_ADMIN_TARGET_ADDRESS_STRING = 11;
	public static final int ECHO_ADMIN_URL = 15;

	private IpSlaConstants() {
	}

	public static final IpSla.Type getTypeByInt(Integer typeNumber) {

		if (typeNumber == null) {
			// Checked before the try so that null reaches the caller as NullPointerException;
			// inside the try, any exception, including one caused by null, would become UNKNOWN.
			throw new NullPointerException("typeNumber should not be null.");
		}

		IpSla.Type typeOut = null;

		try {

			typeOut = IpSla.Type.getEnumFromId(typeNumber);

		} catch (Exception e) {
			// Every exception from the lookup is mapped here, not only an unknown id, so this
			// method itself never fails for a non-null number.
			typeOut = IpSla.Type.UNKNOWN;
		}

		return typeOut;
	}


	public static  int getRandomNumber(){
		Random rand = new Random();
		long range = Integer.MAX_VALUE;
		// nextDouble lies in [0, 1), so the truncated product runs from 0 to MAX_VALUE−1, and
		// adding 1 gives 1 to MAX_VALUE; e.g. 0.5 gives 1073741823, then 1073741824.
		long fraction = (long)(range * rand.nextDouble());
		int randomNumber =  (int)(fraction + 1);

		return randomNumber;
	}

}
