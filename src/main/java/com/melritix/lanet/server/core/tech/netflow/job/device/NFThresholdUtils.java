/*
 * Marks each NetFlow entry with the info-element IDs whose values trip enabled static alert
 * triggers in four trigger groups: perfmon, AVC, NSEL and PfR. checkFlowThresholds runs one
 * private loop per group. Each loop fetches that group's enabled trigger configs from
 * AlertsServerConfigManager and hands each trigger ID string to a per-group checker. The checkers
 * read fields from the entry's FlexDataRecord, mostly through getNumber, and test them against
 * zero or the configured threshold with isValueExceedingThreshold. The union of all hits replaces
 * the entry's exceedance set. The class keeps no state besides its logger, and the public checkers
 * can be called directly with a trigger ID string and threshold.
 */
package com.melritix.lanet.server.core.tech.netflow.job.device;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.netflow.NFConstants;
import com.melritix.lanet.commons.core.netflow.NFNumberUtils;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPfrReason;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.processor.ProcessesorSnmpInfoElements;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.server.core.alerts.AlertsServerConfigManager;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers only; trigger configuration is read from the config manager on every call rather
 * than cached, so config changes apply to the next batch.
 */
public final class NFThresholdUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Each entry gets a fresh set built as the union of the four group checks. An ID reported by
	 * several groups appears once, and the order of the four calls does not change the result.
	 */
	public static void checkFlowThresholds(List<NetFlowEntry> netFlowEntries,
			AlertsServerConfigManager alertsServerConfigManager, SdfConfigManager sdfConfigManager,
			HistoricalDeviceInfoService historicalDeviceInfoService, UserDefinedEntityProperties userDefinedEntityProperties)
	{
		for (NetFlowEntry netFlowEntry : netFlowEntries) {
			// gather InfoElements exceeding thresholds for easy checking by trigger module.
			Set<InfoElementId> allInfoElements = new HashSet<>();

			FlexDataRecord flexDataRecord = netFlowEntry.getFlexDataRecord();

			allInfoElements.addAll(getMedianetFieldsExceedingThreshold(flexDataRecord, alertsServerConfigManager));

			allInfoElements.addAll(getAvcFieldsExceedingThreshold(netFlowEntry, alertsServerConfigManager));

			allInfoElements.addAll(getNselFieldsExceedingThreshold(flexDataRecord, alertsServerConfigManager));

			allInfoElements.addAll(getPfrFieldsExceedingThreshold(netFlowEntry, alertsServerConfigManager, sdfConfigManager,
					historicalDeviceInfoService, userDefinedEntityProperties));

			// This overwrites any earlier set on the entry, so an entry with no hits ends up with
			// an empty set rather than keeping stale IDs.
			netFlowEntry.setInfoElementsExceedingThresholds(allInfoElements);

		}
	}

	/**
	 * Loops over the enabled perfmon triggers and merges the per-trigger results. Records are only
	 * examined when their template is an RTP media flow.
	 */
	private static Set<InfoElementId> getMedianetFieldsExceedingThreshold(FlexDataRecord flexDataRecord,
			AlertsServerConfigManager alertsServerConfigManager)
	{
		Set<InfoElementId> exceedingInfoElements = new HashSet<>();

		List<TriggerId> staticTriggerIds = alertsServerConfigManager.getStaticTriggerIds(TriggerGroup.NETFLOW_PERFMON);

		// The RTP SSRC field may appear under its SNMP ID or its V9 ID; a template with neither
		// yields an empty set without reading any trigger config.
		if (!flexDataRecord.getTemplate().getInfoElementIds().contains(SnmpInfoElements.RTP_SSRC.getId())
				&& !flexDataRecord.getTemplate().getInfoElementIds().contains(ProcessesorSnmpInfoElements.RTP_SSRC_V9.getId()))
		{
			return exceedingInfoElements;
		}

		for (TriggerId triggerId : staticTriggerIds) {
			TriggerConfig staticTriggerConfig = alertsServerConfigManager.getStaticTriggerConfig(triggerId);
			if (!staticTriggerConfig.isEnabled()) {
				continue;
			}

			String triggerIdString = triggerId.getIdString();

			// May be null. The per-trigger checker still evaluates the count-based triggers in
			// that case.
			Comparable thresholdValue = staticTriggerConfig.getThresholdValue();

			Set<InfoElementId> localExceedingFields = getMedianetFieldsExceedingThreshold(triggerIdString,
					flexDataRecord, thresholdValue);
			exceedingInfoElements.addAll(localExceedingFields);
		}

		return exceedingInfoElements;
	}

	/**
	 * Handles one perfmon trigger. Loss-event and dropped-packet counts fire on any positive value
	 * and ignore the threshold. Jitter, media rates and packet loss fire when the value is greater
	 * than or equal to the threshold. Jitter values arrive already divided by 1000 through
	 * getNumber. At most one trigger name matches, so the returned set holds zero or one ID.
	 */
	public static Set<InfoElementId> getMedianetFieldsExceedingThreshold(
			String triggerIdString,
			FlexDataRecord flexDataRecord,
			Comparable thresholdValue) {
		Set<InfoElementId> exceedingInfoElements = new HashSet<>();

		if (Triggers.NETFLOW_PERFMON_EVENT_LOSS_COUNT.name().equals(triggerIdString)) {
			if (isValueGreaterThanZero(getNumber(flexDataRecord, SnmpInfoElements.LOSS_EVENT_COUNT))) {
				exceedingInfoElements.add(SnmpInfoElements.LOSS_EVENT_COUNT.getId());
			}
		} else if (Triggers.NETFLOW_PERFMON_COUNTER_PACKETS_DROPPED.name().equals(triggerIdString)) {
			if (isValueGreaterThanZero(getNumber(flexDataRecord, SnmpInfoElements.PACKET_DROPS))) {
				exceedingInfoElements.add(SnmpInfoElements.PACKET_DROPS.getId());
			}
		}

		// Placed after the count checks so those two triggers still work when no threshold is
		// configured.
		if (thresholdValue == null) {
			return exceedingInfoElements;
		}

		if (Triggers.NETFLOW_PERFMON_JITTER_MIN.name().equals(triggerIdString)) {
			if (isValueExceedingThreshold(getNumber(flexDataRecord, SnmpInfoElements.INTERARRIVAL_JITTER_MIN),
					thresholdValue)) {
				exceedingInfoElements.add(SnmpInfoElements.INTERARRIVAL_JITTER_MIN.getId());
			}
		} else if (Triggers.NETFLOW_PERFMON_JITTER_MAX.name().equals(triggerIdString)) {
			if (isValueExceedingThreshold(getNumber(flexDataRecord, SnmpInfoElements.INTERARRIVAL_JITTER_MAX),
					thresholdValue)) {
				exceedingInfoElements.add(SnmpInfoElements.INTERARRIVAL_JITTER_MAX.getId());
			}
		} else if (Triggers.NETFLOW_PERFMON_JITTER_MEAN.name().equals(triggerIdString)) {
			if (isValueExceedingThreshold(getNumber(flexDataRecord, SnmpInfoElements.INTERARRIVAL_JITTER_MEAN),
					thresholdValue)) {
				exceedingInfoElements.add(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId());
			}
		} else if (Triggers.NETFLOW_PERFMON_MEDIA_BIT_RATE.name().equals(triggerIdString)) {
			// Convert from Kbits/sec to Bytes/sec
			double bytesRateThresholdValue =
					NFUtils.convertKbpsToBytesRate(((Number) thresholdValue).longValue());
			// The threshold is truncated to a long before conversion, so 1.9 Kbps is treated as 1.
			// The converted double is boxed as a Double, so isValueExceedingThreshold compares the
			// field through doubleValue.
			if (isValueExceedingThreshold(getNumber(flexDataRecord, SnmpInfoElements.MEAN_MEDIA_BIT_RATE),
					bytesRateThresholdValue)) {
				exceedingInfoElements.add(SnmpInfoElements.MEAN_MEDIA_BIT_RATE.getId());
			}
		} else if (Triggers.NETFLOW_PERFMON_MEDIA_PACKET_RATE.name().equals(triggerIdString)) {
			if (isValueExceedingThreshold(getNumber(flexDataRecord, SnmpInfoElements.MEDIA_PACKET_RATE),
					thresholdValue)) {
				exceedingInfoElements.add(SnmpInfoElements.MEDIA_PACKET_RATE.getId());
			}
		} else if (Triggers.NETFLOW_PERFMON_PACKET_LOSS_PERCENTAGE.name().equals(triggerIdString)) {
			// FRACTION_LOST takes getNumber's special path, which derives the value with
			// NetFlowEntryBusinessLogic.getFractionLostOrNull instead of reading the field
			// directly.
			if (isValueExceedingThreshold(getNumber(flexDataRecord, SnmpInfoElements.FRACTION_LOST),
					thresholdValue)) {
				exceedingInfoElements.add(SnmpInfoElements.FRACTION_LOST.getId());
			}
		}

		return exceedingInfoElements;
	}

	/**
	 * NSEL triggers take no threshold; only the enabled flag decides whether each one is checked.
	 */
	private static Set<InfoElementId> getNselFieldsExceedingThreshold(FlexDataRecord flexDataRecord,
			AlertsServerConfigManager alertsServerConfigManager) {
		Set<InfoElementId> exceedingInfoElements = new HashSet<>();

		List<TriggerId> staticTriggerIds = alertsServerConfigManager.getStaticTriggerIds(TriggerGroup.NETFLOW_NSEL);

		for (TriggerId triggerId : staticTriggerIds) {
			TriggerConfig staticTriggerConfig = alertsServerConfigManager.getStaticTriggerConfig(triggerId);
			if (!staticTriggerConfig.isEnabled()) {
				continue;
			}

			String triggerIdString = triggerId.getIdString();

			Set<InfoElementId> localExceedingFields = getNselFieldsExceedingThreshold(triggerIdString, flexDataRecord);
			exceedingInfoElements.addAll(localExceedingFields);
		}

		return exceedingInfoElements;
	}

	/**
	 * Only the denied-event trigger is recognised; any other trigger string, or a record without
	 * FW_EVENT, yields an empty set.
	 */
	public static Set<InfoElementId> getNselFieldsExceedingThreshold(
			String triggerIdString,
			FlexDataRecord flexDataRecord) {
		Set<InfoElementId> exceedingInfoElements = new HashSet<>();

		if (Triggers.NETFLOW_NSEL_DENIED_EVENT.name().equals(triggerIdString)) {
			Number fwEvent = getNumber(flexDataRecord, SnmpInfoElements.FW_EVENT);
			// firewall event code 3 marks a denied flow
			if (fwEvent != null && fwEvent.intValue() == 3) {
				exceedingInfoElements.add(SnmpInfoElements.FW_EVENT.getId());
			}
		}

		return exceedingInfoElements;
	}

	/**
	 * Unlike the other groups, this loop passes one shared set into the checker, which adds to it
	 * in place instead of returning a set to merge.
	 */
	private static Set<InfoElementId> getPfrFieldsExceedingThreshold(NetFlowEntry netFlowEntry, AlertsServerConfigManager alertsServerConfigManager, SdfConfigManager sdfConfigManager, HistoricalDeviceInfoService historicalDeviceInfoService, UserDefinedEntityProperties userDefinedEntityProperties)
	{
		HashSet<InfoElementId> exceedingInfoElements = new HashSet<>();

		List<TriggerId> staticTriggerIds = alertsServerConfigManager.getStaticTriggerIds(TriggerGroup.NETFLOW_PFR);
		for (TriggerId triggerId : staticTriggerIds) {
			TriggerConfig staticTriggerConfig = alertsServerConfigManager.getStaticTriggerConfig(triggerId);

			if (!staticTriggerConfig.isEnabled()) {
				continue;
			}

			String triggerIdString = triggerId.getIdString();
			checkForPfrThresholdExceedance(netFlowEntry, exceedingInfoElements, triggerIdString);
		}
		return exceedingInfoElements;
	}

	/**
	 * The out-of-policy trigger inspects the PfR reason field. Every other PfR trigger first
	 * requires the template to carry all four policy-event-change fields. The SNMP IDs are tried
	 * before the V9 IDs, and a template with neither set is skipped. TCA checks only test for a
	 * value above zero; the configured threshold is not consulted here.
	 */
	private static void checkForPfrThresholdExceedance(NetFlowEntry netFlowEntry, final HashSet<InfoElementId> exceedingInfoElements, final String triggerIdString)
	{
		if (Triggers.NETFLOW_PFR_OUT_OF_POLICY_EVENT.name().equals(triggerIdString)) {
			// fetch these out of the entry so that it can be checked for anything outside of a route change.
			FFPfrReason pfrReason = (FFPfrReason) netFlowEntry.getFieldValue(SnmpInfoElements.PFR_REASON_ID,
					(FlexFlowFieldValue) new FFPfrReason(new byte[0]));

			if (pfrReason != null && pfrReason.isRouteChangeOrOutOfPolicyEvent()) {
				exceedingInfoElements.add(SnmpInfoElements.PFR_REASON_ID.getId());
			}
		} else {
			// Check for TCA exceedance via Policy Event Change entry
			if (netFlowEntry.getTemplate().containsAll(Arrays.asList(
					SnmpInfoElements.VENDOR4.getId(),
					SnmpInfoElements.TIME_ABS_MONITOR_START.getId(),
					SnmpInfoElements.INTERFACE_DESCRIPTION.getId(),
					SnmpInfoElements.IPV4_BR_ADDR.getId()
			)))
			{
				// The drop-rate trigger can add two IDs, one for the bytes-lost rate and one for
				// fraction lost, each checked on its own.
				if (Triggers.NETFLOW_PFR_TCA_DROP_RATE.getId().getIdString().equals(triggerIdString)) {
					if (integerFieldExeedsZero(SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE, netFlowEntry)) {
						exceedingInfoElements.add(SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE.getId());
					}
					if (integerFieldExeedsZero(SnmpInfoElements.FRACTION_LOST, netFlowEntry)) {
						exceedingInfoElements.add(SnmpInfoElements.FRACTION_LOST.getId());
					}

				} else if (Triggers.NETFLOW_PFR_TCA_JITTER_INTER_ARRIVAL_MEAN.getId().getIdString().equals(triggerIdString)) {
					if (integerFieldExeedsZero(SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN, netFlowEntry)) {
						exceedingInfoElements.add(SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN.getId());
					}
				} else if (Triggers.NETFLOW_PFR_TCA_ONE_WAY_DELAY.getId().getIdString().equals(triggerIdString)) {
					if (integerFieldExeedsZero(SnmpInfoElements.ONE_WAY_DELAY, netFlowEntry)) {
						exceedingInfoElements.add(SnmpInfoElements.ONE_WAY_DELAY.getId());
					}
				} else if (Triggers.NETFLOW_PFR_TCA_TRANS_UNREACHABILITY.getId().getIdString().equals(triggerIdString)) {
					if (integerFieldExeedsZero(SnmpInfoElements.VENDOR4, netFlowEntry)) {
						exceedingInfoElements.add(SnmpInfoElements.VENDOR4.getId());
					}
				}
			} else if (netFlowEntry.getTemplate().containsAll(Arrays.asList(
					ProcessesorSnmpInfoElements.VENDOR4_V9.getId(),
					ProcessesorSnmpInfoElements.TIME_ABS_MONITOR_START_V9.getId(),
					ProcessesorSnmpInfoElements.INTERFACE_DESCRIPTION_V9.getId(),
					ProcessesorSnmpInfoElements.IPV4_BR_ADDR_V9.getId()
			)))
			{
				// V9 fields are read, but hits are recorded under the SNMP IDs. Downstream code
				// therefore sees one ID per metric regardless of flow version.
				if (Triggers.NETFLOW_PFR_TCA_DROP_RATE.getId().getIdString().equals(triggerIdString)) {
					if (integerFieldExeedsZero(ProcessesorSnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE_V9, netFlowEntry)) {
						exceedingInfoElements.add(SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE.getId());
					}
					if (integerFieldExeedsZero(ProcessesorSnmpInfoElements.FRACTION_LOST_V9, netFlowEntry)) {
						exceedingInfoElements.add(SnmpInfoElements.FRACTION_LOST.getId());
					}
				} else if (Triggers.NETFLOW_PFR_TCA_JITTER_INTER_ARRIVAL_MEAN.getId().getIdString().equals(triggerIdString)) {
					if (integerFieldExeedsZero(ProcessesorSnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN_V9, netFlowEntry)) {
						exceedingInfoElements.add(SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN.getId());
					}
				} else if (Triggers.NETFLOW_PFR_TCA_ONE_WAY_DELAY.getId().getIdString().equals(triggerIdString)) {
					if (integerFieldExeedsZero(ProcessesorSnmpInfoElements.ONE_WAY_DELAY_V9, netFlowEntry)) {
						exceedingInfoElements.add(SnmpInfoElements.ONE_WAY_DELAY.getId());
					}
				} else if (Triggers.NETFLOW_PFR_TCA_TRANS_UNREACHABILITY.getId().getIdString().equals(triggerIdString)) {
					if (integerFieldExeedsZero(ProcessesorSnmpInfoElements.VENDOR4_V9, netFlowEntry)) {
						exceedingInfoElements.add(SnmpInfoElements.VENDOR4.getId());
					}
				}
			}
		}
	}

	/**
	 * Same loop shape as the perfmon one, but with no template gate; missing fields are handled
	 * inside the checker.
	 */
	private static Set<InfoElementId> getAvcFieldsExceedingThreshold(NetFlowEntry netFlowEntry, AlertsServerConfigManager alertsServerConfigManager)
	{
		FlexDataRecord flexDataRecord = netFlowEntry.getFlexDataRecord();

		Set<InfoElementId> exceedingInfoElements = new HashSet<>();

		List<TriggerId> staticTriggerIds = alertsServerConfigManager.getStaticTriggerIds(TriggerGroup.NETFLOW_AVC);

		for (TriggerId triggerId : staticTriggerIds) {
			TriggerConfig staticTriggerConfig = alertsServerConfigManager.getStaticTriggerConfig(triggerId);
			if (!staticTriggerConfig.isEnabled()) {
				continue;
			}

			String triggerIdString = triggerId.getIdString();
			Comparable thresholdValue = staticTriggerConfig.getThresholdValue();

			Set<InfoElementId> localExceedingFields = getAvcFieldsExceedingThreshold(triggerIdString, flexDataRecord,
					thresholdValue);
			exceedingInfoElements.addAll(localExceedingFields);
		}

		return exceedingInfoElements;
	}

	public static Set<InfoElementId> getAvcFieldsExceedingThreshold(
			String triggerIdString,
			FlexDataRecord flexDataRecord,
			Comparable thresholdValue) {
		Set<InfoElementId> exceedingInfoElements = new HashSet<>();

		// Both AVC triggers compare against a threshold and are skipped when none is configured.
		if (thresholdValue == null) {
			return exceedingInfoElements;
		}

		// The network delay comes from the calculated-average extractor on the raw data record
		// rather than from a stored field, but hits are still reported under the ART network time
		// average ID.
		if (Triggers.NETFLOW_AVC_NETWORK_DELAY.name().equals(triggerIdString)) {
			Number avgNetworkDelay =
					(Number) DataRecordExtractors.AVC_ART_AVG_NETWORK_DELAY_CALCULATED_DOUBLE
							.extract(flexDataRecord.getDataRecord());

			if (avgNetworkDelay != null && isValueExceedingThreshold(avgNetworkDelay, thresholdValue)) {
				exceedingInfoElements.add(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId());
			}
		}

		if (Triggers.NETFLOW_AVC_RETRANS_COUNT.name().equals(triggerIdString)) {
			try {
				// Resolves the retransmission element for the record's flow version before
				// reading, since the element differs per version.
				InfoElement<UnsignedInteger> infoElement =
						SnmpInfoElements.getInfoElement(flexDataRecord.getTemplate().getFlowVersion(),
								SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId());
				// Null when the field is absent; isValueExceedingThreshold treats null as not
				// exceeding.
				UnsignedInteger artCountRetransmissions = flexDataRecord.readFieldValueOrNull(infoElement);
				if (isValueExceedingThreshold(artCountRetransmissions, thresholdValue)) {
					exceedingInfoElements.add(SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId());
				}
			} catch (InvalidDataException e) {
				// A parse failure is logged and the retransmission trigger simply reports nothing,
				// while any network-delay hit already added is kept.
				LOGGER.error("Problem parsing InfoElement " +
						"ART_COUNT_RETRANSMISSIONS value.", e);
			}
		}
		return exceedingInfoElements;
	}

	/**
	 * Returns true when the field is a Number whose long value is above zero, or a ByteBuffer
	 * whose int read at offset 0 is above zero. A null value, any other type, or an
	 * InvalidDataException (logged) gives false.
	 */
	private static boolean integerFieldExeedsZero(InfoElement<?> infoElement, NetFlowEntry netFlowEntry) {

		try {
			Object b = netFlowEntry.getFlexDataRecord().readFieldValueOrNull(infoElement);
			if (b != null && b instanceof Number) {
				return ((Number)b).longValue() > 0;
			} else if (b != null && b instanceof ByteBuffer) {
				return ((ByteBuffer)b).getInt(0) > 0;
			}
		} catch (InvalidDataException e) {
			LOGGER.error("", e);
		}
		return false;
	}

	/**
	 * Reads the first four bytes as a big-endian int, so the array must hold at least four bytes.
	 * Masking with 0xFF stops sign extension, and because the shifted bytes never overlap the
	 * additions act like a bitwise OR. For example {0x00,0x00,0x01,0x02} gives 258, and four 0xFF
	 * bytes give -1.
	 */
	public static int byteArrayToInt(byte[] b) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int shift = (4 - 1 - i) * 8;
			value += (b[i] & 0xFF) << shift;
		}
		return value;
	}


	/**
	 * Converts the value to the threshold's boxed type so compareTo receives a matching type. A
	 * Long threshold of 50 against a value of 50.7 compares 50 to 50 and returns true, while 49.9
	 * becomes 49 and returns false. Threshold types outside the four listed are compared against
	 * the raw Number.
	 */
	public static boolean isValueExceedingThreshold(Number value, Comparable thresholdValue) {
		// Null or invalid values never exceed the threshold
		if (value == null || NFNumberUtils.isInvalid(value)) {
			return false;
		}

		int result = 1;
		if (thresholdValue instanceof Double) {
			result = thresholdValue.compareTo(value.doubleValue());
		} else if (thresholdValue instanceof Float) {
			result = thresholdValue.compareTo(value.floatValue());
		} else if (thresholdValue instanceof Long) {
			result = thresholdValue.compareTo(value.longValue());
		} else if (thresholdValue instanceof Integer) {
			result = thresholdValue.compareTo(value.intValue());
		} else {
			result = thresholdValue.compareTo(value);
		}

		// compareTo gives threshold minus value in sign, so equality counts as exceeding.
		return result <= 0;
	}

	/**
	 * The value is truncated to an int first, so 0.5 is not counted as above zero.
	 */
	public static boolean isValueGreaterThanZero(Number value) {
		if (value == null || NFNumberUtils.isInvalid(value)) {
			return false;
		}

		return value.intValue() > 0;
	}

	/**
	 * Null is never invalid. A Short is invalid when it is -1, which is all sixteen bits set. Any
	 * other type is invalid when its int value is 65535, the same bit pattern read as unsigned.
	 */
	public static boolean isInvalidShort(Number x) {
		if (x == null) {
			return false;
		}
		if (x instanceof Short) {
			return x.shortValue() == -1;
		} else if (x instanceof Integer) {
			return x.intValue() == 65535L;
		} else {
			return x.intValue() == 65535L;
		}
	}

	/**
	 * A Float is rejected before the null check. An Integer is invalid only when it is -1, since
	 * an unsigned comparison equal to -1 means all 32 bits are set. Other types must equal
	 * 4294967295 as a long, so a Double of 4294967295.0 also counts.
	 */
	public static boolean isInvalidInteger(Number x) {
		if (x instanceof Float) {
			throw new IllegalArgumentException(
					"The float type not valid for storing invalid integer values due to loss of precision.");
		}

		if (x == null) {
			return false;
		}

		if (x instanceof Integer) {
			return Integer.compareUnsigned((Integer) x, -1) == 0;
		}

		return x.longValue() == 4294967295L;
	}

	/**
	 * Byte, Short, Integer and Float can never carry the long marker and return false. Other types
	 * are truncated with longValue and must equal NFConstants.INVALID_LONG_BIG exactly.
	 */
	public static boolean isInvalidLong(Number x) {
		if (x == null || x instanceof Byte || x instanceof Short || x instanceof Integer || x instanceof Float) {
			return false;
		}

		return NFConstants.INVALID_LONG_BIG.compareTo(BigInteger.valueOf(x.longValue())) == 0;
	}

	/**
	 * Resolves the element for the record's flow version before reading. The three interarrival
	 * jitter fields are divided by 1000, fraction lost is derived by NetFlowEntryBusinessLogic,
	 * and everything else is returned as read. An absent field gives null.
	 */
	public static Number getNumber(FlexDataRecord flexDataRecord, InfoElement<? extends Number> infoElement) {
		try {
			FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();

			if (SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.equals(infoElement)
					|| SnmpInfoElements.INTERARRIVAL_JITTER_MIN.equals(infoElement)
					|| SnmpInfoElements.INTERARRIVAL_JITTER_MAX.equals(infoElement)) {

				Number number = (Number) flexDataRecord.readFieldValueOrNull(
						SnmpInfoElements.getInfoElement(flowVersion, infoElement));
				if (number == null) {
					return null;
				}
				// Invalid markers are returned unscaled so that callers' NFNumberUtils.isInvalid
				// checks still recognise them.
				if (NFNumberUtils.isInvalid(number)) {
					return number;
				}
				// The raw value is truncated to an int and then divided as a double, so 2500 gives
				// 2.5.
				return number.intValue() / 1000.0;
			} else if (SnmpInfoElements.FRACTION_LOST.equals(infoElement)) {
				return NetFlowEntryBusinessLogic.getFractionLostOrNull(flexDataRecord);
			}

			return (Number) flexDataRecord.readFieldValueOrNull(
					SnmpInfoElements.getInfoElement(flowVersion, infoElement));
		} catch (Exception e) {
			LOGGER.error("", e);
		}

		return null;
	}
}
