/*
 * Static helpers for flex flow records. Two of them fill in derived ghost values on a record's
 * FlexDataRecord, and one turns its counters into FlowData metrics. Each inject method first reads
 * the ghost values it manages and returns early only when all of them are present. Otherwise it
 * runs the supplied extractor and writes the results back, so a later call finds them already set.
 * getFlowData reads byte, delay, jitter, loss and retransmission fields and derives bit rates and
 * utilizations from the flow duration. It packs these into inbound, outbound and non-directional
 * metrics, and returns null when reading fails.
 */
package com.melritix.lanet.server.core.nfstore.flex.entry;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.extractor.TunnelTlocTable;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.rest.responses.topology.application.FlowData;
import com.melritix.lanet.server.rest.responses.topology.application.FlowDirectionalMetrics;
import com.melritix.lanet.server.rest.responses.topology.application.FlowNondirectionalMetrics;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetFlowEntryUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private NetFlowEntryUtils() {
	}

	public static void injectDerivedApplication(FlexFlowEntryFlowRecordImpl flexEntry, Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor) {

		// Both arguments go through ValidationUtils before the record is read.
		ValidationUtils.checkNull(flexEntry);
		ValidationUtils.checkNull(combinedApplicationExtractor);

		String appName = flexEntry.getFlexDataRecord().readGhostValue(SnmpInfoElements.LIVEACTION_APPLICATION_MATCH_NAME);
		String sourceType = flexEntry.getFlexDataRecord().readGhostValue(SnmpInfoElements.LIVEACTION_APPLICATION_SOURCE_TYPE);
		// Both values must be present to skip the work. If only one is set, the extractor runs and
		// both are overwritten.
		if (appName != null && sourceType != null) {
			// Both values are already computed, nothing to do
			return;
		}

		// The extractor gets the whole FlexDataRecord, not individual fields.
		DerivedApplication derivedApplication = combinedApplicationExtractor.extract(flexEntry.getFlexDataRecord());
		flexEntry.getFlexDataRecord().setGhostValue(SnmpInfoElements.LIVEACTION_APPLICATION_MATCH_NAME, derivedApplication.getName());
		// The source type is stored as the enum constant's name(), so readers of this ghost value
		// get a String.
		flexEntry.getFlexDataRecord().setGhostValue(SnmpInfoElements.LIVEACTION_APPLICATION_SOURCE_TYPE, derivedApplication.getSourceType().name());
	}

	public static void injectTunnelTlocTable(FlexFlowEntryFlowRecordImpl flexEntry, Extractor<FlexDataRecord, TunnelTlocTable> tunnelTlocTableExtractor) {

		ValidationUtils.checkNull(flexEntry);
		ValidationUtils.checkNull(tunnelTlocTableExtractor);

		Ipv4Address localIp = flexEntry.getFlexDataRecord().readGhostValue(SnmpInfoElements.TLOC_LOCAL_SYSTEM_IP_ADDRESS);
		UnsignedInteger localColor = flexEntry.getFlexDataRecord().readGhostValue(SnmpInfoElements.TLOC_LOCAL_COLOR);
		Ipv4Address remoteIp = flexEntry.getFlexDataRecord().readGhostValue(SnmpInfoElements.TLOC_REMOTE_SYSTEM_IP_ADDRESS);
		UnsignedInteger remoteColor = flexEntry.getFlexDataRecord().readGhostValue(SnmpInfoElements.TLOC_REMOTE_COLOR);
		UnsignedInteger protocol = flexEntry.getFlexDataRecord().readGhostValue(SnmpInfoElements.TLOC_TUNNEL_PROTOCOL);

		// All five values must be non-null to skip. A single missing value triggers a full
		// extraction that overwrites all five.
		if (localIp != null && localColor != null && remoteIp != null && remoteColor != null && protocol != null) {
			// Already computed
			return;
		}

		TunnelTlocTable tunnelTlocTable = tunnelTlocTableExtractor.extract(flexEntry.getFlexDataRecord());
		// When the extractor yields null, nothing is written, and any partial values already on
		// the record remain as they were.
		if (tunnelTlocTable != null){
			flexEntry.getFlexDataRecord().setGhostValue(SnmpInfoElements.TLOC_LOCAL_SYSTEM_IP_ADDRESS, tunnelTlocTable.getLocalSystemIpAddress());
			flexEntry.getFlexDataRecord().setGhostValue(SnmpInfoElements.TLOC_LOCAL_COLOR, tunnelTlocTable.getLocalColor());
			flexEntry.getFlexDataRecord().setGhostValue(SnmpInfoElements.TLOC_REMOTE_SYSTEM_IP_ADDRESS, tunnelTlocTable.getRemoteSystemIpAddress());
			flexEntry.getFlexDataRecord().setGhostValue(SnmpInfoElements.TLOC_REMOTE_COLOR, tunnelTlocTable.getRemoteColor());
			flexEntry.getFlexDataRecord().setGhostValue(SnmpInfoElements.TLOC_TUNNEL_PROTOCOL, tunnelTlocTable.getProtocol());
		}
	}

	/**
	 * A null inputCapacity or outputCapacity only leaves the matching utilization null. The rest
	 * of the metrics are still built.
	 */
	public static FlowData getFlowData(FlexDataRecord dataRecord, Long inputCapacity, Long outputCapacity){

		ValidationUtils.checkNull(dataRecord);

		try {
			// readFieldValueOrNull yields null for an absent field. Each null is carried through
			// to a null metric instead of a zero.
			UnsignedLong inBytes = dataRecord.readFieldValueOrNull(SnmpInfoElements.IN_BYTES);
			UnsignedLong outBytes = dataRecord.readFieldValueOrNull(SnmpInfoElements.OUT_BYTES);
			UnsignedInteger networkDelay = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG);
			UnsignedInteger applicationDelay = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG);
			UnsignedInteger inJitter = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS);
			UnsignedInteger outJitter = dataRecord.readFieldValueOrNull(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN);
			UnsignedInteger inPacketLossRate = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_FRACTION_LOST_INGRESS);
			UnsignedInteger outPacketLossRate = dataRecord.readFieldValueOrNull(SnmpInfoElements.FRACTION_LOST);
			UnsignedInteger retransmissions = dataRecord.readFieldValueOrNull(SnmpInfoElements.ART_COUNT_RETRANSMISSIONS);

			// One duration, taken from the underlying DataRecord, feeds both the inbound and the
			// outbound bit rate.
			Long durationInMillis = DataRecordExtractors.FLOW_DURATION_MILLIS.extract(dataRecord.getDataRecord());

			// A negative longValue is treated as unusable and becomes null, so only non-negative
			// byte counts reach the rate calculation.
			Long inBytesValue = inBytes == null ? null : inBytes.longValue() >= 0 ? inBytes.longValue() : null;
			Double inBitRateValue = NFUtils.computeBitsPerSecond(inBytesValue, durationInMillis);
			// Utilization is the bit rate as a percentage of capacity. For example, 8,000,000
			// against 100,000,000 gives 8.0. The division is done in double arithmetic, so a
			// capacity of 0 yields Infinity or NaN rather than an exception.
			Double inUtilization = inputCapacity != null && inBitRateValue != null ? inBitRateValue * 100 / inputCapacity : null;
			Long outBytesValue = outBytes == null ? null : outBytes.longValue() >= 0 ? outBytes.longValue() : null;
			Double outBitRateValue = NFUtils.computeBitsPerSecond(outBytesValue, durationInMillis);
			Double outUtilization = outputCapacity != null && outBitRateValue != null ? outBitRateValue * 100 / outputCapacity : null;
			Long inJitterValue = NFUtils.getLongFromUnsignedInteger(inJitter);
			Long outJitterValue = NFUtils.getLongFromUnsignedInteger(outJitter);
			Float inPacketLossRateValue = NFUtils.computePacketLossRatePercent(inPacketLossRate);
			Float outPacketLossRateValue = NFUtils.computePacketLossRatePercent(outPacketLossRate);
			Long networkDelayValue = NFUtils.getLongFromUnsignedInteger(networkDelay);
			Long applicationDelayValue = NFUtils.getLongFromUnsignedInteger(applicationDelay);
			Long retransmissionValue = NFUtils.getLongFromUnsignedInteger(retransmissions);

			// Jitter is divided by 1000.0 here, so a raw mean of 2500 becomes 2.5. The last
			// constructor argument is always passed as null by this method.
			FlowDirectionalMetrics in = new FlowDirectionalMetrics(inBytesValue, inBitRateValue, inUtilization,
					inJitterValue != null ? inJitterValue / 1000.0 : null, inPacketLossRateValue, null);

			FlowDirectionalMetrics out = new FlowDirectionalMetrics(outBytesValue, outBitRateValue, outUtilization,
					outJitterValue != null ? outJitterValue / 1000.0 : null, outPacketLossRateValue, null);

			// Network delay, application delay and retransmissions are not split by direction, so
			// they go into a single metrics object.
			FlowNondirectionalMetrics biDir = new FlowNondirectionalMetrics(networkDelayValue, applicationDelayValue,
					retransmissionValue, null);

			return new FlowData(in, out, biDir);
		}
		catch (InvalidDataException e) {
			// Any InvalidDataException raised inside the try is logged, and the method falls
			// through to return null, so callers must handle a null FlowData.
			LOGGER.error("An exception occurred while extracting a value from a data record.", e);
		}

		return null;
	}
}
