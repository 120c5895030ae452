/*
 * Accumulates per-interval mitigation event counters from flex data records and exposes them as
 * aggregated values. Each record arrives through aggregateDataRecord, which takes one of two
 * paths. Long-term store records already carry totals, so those totals are summed. Raw flow store
 * records each count as one entry, and their fields decide the corrected and uncorrected tallies.
 * Partial results from several instances are merged with aggregateFlexIntervalData. The totals are
 * then read back with getAggregatedValue or packed into a generic FlexIntervalDataImpl. Interval
 * start and end times are only set from outside, through the setters.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexPfrV3MitigationIntervalData implements Pfrv3FlexIntervalData {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * The NetFlow v9 variants are resolved once here, so the flow store path can pick an element
	 * set per record without a lookup each time.
	 */
	private static final InfoElement<Ipv4Address> IPV4_DST_PREFIX_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV4_DST_PREFIX);
	private static final InfoElement<String> INTERFACE_DESCRIPTION_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.INTERFACE_DESCRIPTION);
	private static final InfoElement<UnsignedInteger> REASON_BW_COUNT_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.REASON_BW_COUNT);
	private static final InfoElement<UnsignedInteger> REASON_PERFORMANCE_COUNT_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.REASON_PERFORMANCE_COUNT);

	/**
	 * Unlike the counters, recordTime is overwritten rather than summed, so the last record or
	 * merged instance decides its value.
	 */
	private long recordTime;
	private long correctedCount;
	private long uncorrectedBwCount;
	private long uncorrectedPerfCount;
	private long entryCount;
	private long intervalStartTime;
	private long intervalEndTime;

	public FlexPfrV3MitigationIntervalData() {

	}

	/**
	 * Copies all seven fields, including the interval bounds, so copy() returns an independent
	 * snapshot holding the same values.
	 */
	public FlexPfrV3MitigationIntervalData(FlexPfrV3MitigationIntervalData flexPfrV3Data) {
		this.recordTime = flexPfrV3Data.recordTime;
		this.correctedCount = flexPfrV3Data.correctedCount;
		this.uncorrectedBwCount = flexPfrV3Data.uncorrectedBwCount;
		this.uncorrectedPerfCount = flexPfrV3Data.uncorrectedPerfCount;
		this.entryCount = flexPfrV3Data.entryCount;
		this.intervalStartTime = flexPfrV3Data.intervalStartTime;
		this.intervalEndTime = flexPfrV3Data.intervalEndTime;
	}

	/**
	 * Returns a zeroed instance with no counts or interval bounds, unlike copy().
	 */
	@Override
	public FlexPfrV3MitigationIntervalData newInstance() {
		return new FlexPfrV3MitigationIntervalData();
	}

	@Override
	public FlexPfrV3MitigationIntervalData copy() {
		return new FlexPfrV3MitigationIntervalData(this);
	}

	@Override
	public void aggregateFlexIntervalData(FlexIntervalData flexIntervalData) {
		// Interval data of any other type is ignored, leaving this instance unchanged.
		if (flexIntervalData instanceof FlexPfrV3MitigationIntervalData == false) {
			return;
		}

		FlexPfrV3MitigationIntervalData flexPfrV3Data = (FlexPfrV3MitigationIntervalData) flexIntervalData;
		// Counters are summed, while recordTime is replaced by the argument's, so merge order
		// decides which time survives; interval bounds stay as they are. For example, entry counts
		// 3 and 5 merge to 8.
		this.entryCount += flexPfrV3Data.entryCount;
		this.recordTime = flexPfrV3Data.recordTime;
		this.correctedCount += flexPfrV3Data.correctedCount;
		this.uncorrectedBwCount += flexPfrV3Data.uncorrectedBwCount;
		this.uncorrectedPerfCount += flexPfrV3Data.uncorrectedPerfCount;
	}

	@Override
	public void aggregate(InfoElementId infoElementId, long value) {
		// not implemented
	}

	@Override
	public FlexIntervalData convertToFlexIntervalData(FlexAggregationAlgorithmDefinition flexAggregationDefinition) {
		// The entry count is written both as the entry count and as the TOTAL_FLOWS_EXP value, so
		// readers of either see the same number.
		FlexIntervalDataImpl flexIntervalData = new FlexIntervalDataImpl(flexAggregationDefinition);
		flexIntervalData.setEntryCount(getEntryCount());
		flexIntervalData.setIntervalStartTime(getIntervalStartTime());
		flexIntervalData.setIntervalEndTime(getIntervalEndTime());
		flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_TIMESERIES_INTERVALTIME.getId(), recordTime);
		flexIntervalData.aggregate(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), getEntryCount());
		flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_CORRECTED_EVENT_COUNT.getId(), correctedCount);
		flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_UNCORRECTED_BW_EVENT_COUNT.getId(), uncorrectedBwCount);
		flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_UNCORRECTED_PERF_EVENT_COUNT.getId(), uncorrectedPerfCount);
		return flexIntervalData;
	}

	@Override
	public Long getAggregatedValue(InfoElementId aggregatedInfoElementId) {
		// Answers for the same five element ids that convertToFlexIntervalData writes; any other
		// id throws UnsupportedOperationException.
		if (SnmpInfoElements.LIVEACTION_TIMESERIES_INTERVALTIME.getId().equals(aggregatedInfoElementId)) {
			return recordTime;
		}

		if (SnmpInfoElements.LIVEACTION_PFRV3_CORRECTED_EVENT_COUNT.getId().equals(aggregatedInfoElementId)) {
			return correctedCount;
		}

		if (SnmpInfoElements.LIVEACTION_PFRV3_UNCORRECTED_BW_EVENT_COUNT.getId().equals(aggregatedInfoElementId)) {
			return uncorrectedBwCount;
		}

		if (SnmpInfoElements.LIVEACTION_PFRV3_UNCORRECTED_PERF_EVENT_COUNT.getId().equals(aggregatedInfoElementId)) {
			return uncorrectedPerfCount;
		}

		if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(aggregatedInfoElementId)) {
			return entryCount;
		}

		throw new UnsupportedOperationException("not supported: " + aggregatedInfoElementId);
	}

	/**
	 * Long-term store records hold totals that are already aggregated, so each value is added as
	 * read instead of counting one per record. If a read throws, the error is logged and the rest
	 * of that record is skipped, but any fields added before the failure stay added.
	 */
	private void aggregateDashboardCacheDataRecord(FlexDataRecord dataRecord) {
		try {
			// entry count
			UnsignedLong entryCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.TOTAL_FLOWS_EXP);
			this.entryCount += entryCount.longValue();

			// record time
			UnsignedLong recordTime = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_TIMESERIES_INTERVALTIME);
			this.recordTime = recordTime.longValue();

			// corrected count
			UnsignedInteger correctedCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_CORRECTED_EVENT_COUNT);
			this.correctedCount += correctedCount.longValue();

			// uncorrected count
			UnsignedInteger uncorrectedBwCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_UNCORRECTED_BW_EVENT_COUNT);
			this.uncorrectedBwCount += uncorrectedBwCount.longValue();

			// uncorrected count
			UnsignedInteger uncorrectedPerfCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_UNCORRECTED_PERF_EVENT_COUNT);
			this.uncorrectedPerfCount += uncorrectedPerfCount.longValue();
		} catch (InvalidDataException e1) {
			LOGGER.error("unable to read data", e1);
		}
	}

	@Override
	public void aggregateDataRecord(FlexDataRecord dataRecord,
			boolean isUsingLongTermStore,
			Integer samplerMultiplier,
			MutableBoolean samplerMultiplierUsed) {
		// The flag alone decides how the record is read; samplerMultiplier and
		// samplerMultiplierUsed are not used.
		if (isUsingLongTermStore) {
			aggregateDashboardCacheDataRecord(dataRecord);
		} else {
			aggregateFlowstoreDataRecord(dataRecord);
		}
	}

	private void aggregateFlowstoreDataRecord(FlexDataRecord dataRecord) {
		// The template's flow version selects the element set: IPFIX uses the SnmpInfoElements
		// constants directly, and every other version uses the v9 constants.
		FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
		try {
			final InfoElement<Ipv4Address> ipv4DstPrefixElement;
			final InfoElement<String> interfaceDescriptionElement;
			final InfoElement<UnsignedInteger> uncorrectedBwElement;
			final InfoElement<UnsignedInteger> uncorrectedPerfElement;

			if (flowVersion == FlowVersion.IPFIX) {
				ipv4DstPrefixElement = SnmpInfoElements.IPV4_DST_PREFIX;
				interfaceDescriptionElement = SnmpInfoElements.INTERFACE_DESCRIPTION;
				uncorrectedBwElement = SnmpInfoElements.REASON_BW_COUNT;
				uncorrectedPerfElement = SnmpInfoElements.REASON_PERFORMANCE_COUNT;
			} else {
				ipv4DstPrefixElement = IPV4_DST_PREFIX_V9;
				interfaceDescriptionElement = INTERFACE_DESCRIPTION_V9;
				uncorrectedBwElement = REASON_BW_COUNT_V9;
				uncorrectedPerfElement = REASON_PERFORMANCE_COUNT_V9;
			}

			//total entries
			this.entryCount += 1;

			// corrected
			if (dataRecord.hasInfoElementId(ipv4DstPrefixElement.getId()) && dataRecord.hasInfoElementId(interfaceDescriptionElement.getId())) {
				this.correctedCount += 1;
			}

			// uncorrected bw
			UnsignedInteger uncorrectedBwCount = dataRecord.readFieldValueOrNull(uncorrectedBwElement);
			// An absent or zero value adds nothing, while a positive value is added as is; for
			// example, a value of 4 adds 4.
			if (uncorrectedBwCount != null && uncorrectedBwCount.longValue() > 0) {
				this.uncorrectedBwCount += uncorrectedBwCount.longValue();
			}

			// uncorrected perf
			UnsignedInteger uncorrectedPerfCount = dataRecord.readFieldValueOrNull(uncorrectedPerfElement);
			if (uncorrectedPerfCount != null && uncorrectedPerfCount.longValue() > 0) {
				this.uncorrectedPerfCount += uncorrectedPerfCount.longValue();
			}

		} catch (InvalidDataException e1) {
			LOGGER.error("unable to read data", e1);
		}
	}

	@Override
	public void setIntervalStartTime(long intervalStartTime) {
		this.intervalStartTime = intervalStartTime;
	}

	@Override
	public long getIntervalStartTime() {
		return this.intervalStartTime;
	}

	@Override
	public void setIntervalEndTime(long intervalEndTime) {
		this.intervalEndTime = intervalEndTime;
	}

	@Override
	public long getIntervalEndTime() {
		return this.intervalEndTime;
	}

	@Override
	public void addEntryCount() {
		// not implemented
	}

	@Override
	public long getEntryCount() {
		return this.entryCount;
	}

	@Override
	public int compareTo(FlexIntervalData object) {
		// Ordering uses entryCount alone, and interval data of any other type compares as equal by
		// returning 0.
		if (object instanceof FlexPfrV3MitigationIntervalData == false) {
			return 0;
		}

		FlexPfrV3MitigationIntervalData thatObject = (FlexPfrV3MitigationIntervalData) object;
		return Long.compare(entryCount, thatObject.entryCount);
	}

}
