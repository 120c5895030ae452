/*
 * Accumulates one interval's mitigation event totals from flow records in atomic counters: a
 * record count, a corrected-event count, and bandwidth and performance uncorrected-event counts,
 * plus the latest record time. Records enter through aggregateDataRecord, which either adds totals
 * already stored in a long-term-store record or counts a raw flowstore record by testing which
 * elements it carries. Partial accumulators merge through aggregateFlexIntervalData. The results
 * are read back by info element id through getAggregatedValue, or copied into a generic interval
 * object by convertToFlexIntervalData.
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

import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexPfrV3MitigationIntervalConcurrentData implements Pfrv3FlexIntervalData {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * NetFlow v9 forms of the four elements that the flowstore path reads, resolved once when the
     * class loads; IPFIX records use the base constants directly.
     */
    private static final InfoElement<Ipv4Address> IPV4_DST_PREFIX_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV4_DST_PREFIX);
    private static final InfoElement<String> INTERFACE_DESCRIPTION_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.INTERFACE_DESCRIPTION);
    private static final InfoElement<UnsignedInteger> REASON_BW_COUNT_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.REASON_BW_COUNT);
    private static final InfoElement<UnsignedInteger> REASON_PERFORMANCE_COUNT_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.REASON_PERFORMANCE_COUNT);

    /**
     * Holds the most recently applied record time; every path overwrites it rather than summing.
     */
    private final AtomicLong recordTime = new AtomicLong();
    private final AtomicLong correctedCount = new AtomicLong();
    private final AtomicLong uncorrectedBwCount = new AtomicLong();
    private final AtomicLong uncorrectedPerfCount = new AtomicLong();
    /**
     * The flowstore path adds one per record, while the long-term-store path adds the record's
     * stored total-flows value.
     */
    private final AtomicLong entryCount = new AtomicLong();
    /**
     * The interval bounds change only through their setters and the copy constructor; merging and
     * record aggregation leave them untouched.
     */
    private final AtomicLong intervalStartTime = new AtomicLong();
    private final AtomicLong intervalEndTime = new AtomicLong();

    public FlexPfrV3MitigationIntervalConcurrentData() {
    }

    /**
     * Copies each counter with its own read, so the values are not taken as one atomic snapshot of
     * the source.
     */
    public FlexPfrV3MitigationIntervalConcurrentData(final FlexPfrV3MitigationIntervalConcurrentData flexPfrV3Data) {
        recordTime.set(flexPfrV3Data.recordTime.get());
        correctedCount.set(flexPfrV3Data.correctedCount.get());
        uncorrectedBwCount.set(flexPfrV3Data.uncorrectedBwCount.get());
        uncorrectedPerfCount.set(flexPfrV3Data.uncorrectedPerfCount.get());
        entryCount.set(flexPfrV3Data.entryCount.get());
        intervalStartTime.set(flexPfrV3Data.intervalStartTime.get());
        intervalEndTime.set(flexPfrV3Data.intervalEndTime.get());
    }

    @Override
    public FlexPfrV3MitigationIntervalConcurrentData newInstance() {
        // Returns an empty accumulator with every counter at zero.
        return new FlexPfrV3MitigationIntervalConcurrentData();
    }

    @Override
    public FlexPfrV3MitigationIntervalConcurrentData copy() {
        return new FlexPfrV3MitigationIntervalConcurrentData(this);
    }

    @Override
    public void aggregateFlexIntervalData(final FlexIntervalData flexIntervalData) {
        // Any other implementation is ignored without error, so merging a different type leaves
        // this object unchanged.
        if (!(flexIntervalData instanceof FlexPfrV3MitigationIntervalConcurrentData)) {
            return;
        }

        final FlexPfrV3MitigationIntervalConcurrentData flexPfrV3Data = (FlexPfrV3MitigationIntervalConcurrentData) flexIntervalData;

        // The counts add together, while recordTime takes the merged object's value; for example,
        // corrected counts of 3 here and 2 there give 5.
        entryCount.getAndAdd(flexPfrV3Data.entryCount.get());
        recordTime.set(flexPfrV3Data.recordTime.get());
        correctedCount.getAndAdd(flexPfrV3Data.correctedCount.get());
        uncorrectedBwCount.getAndAdd(flexPfrV3Data.uncorrectedBwCount.get());
        uncorrectedPerfCount.getAndAdd(flexPfrV3Data.uncorrectedPerfCount.get());
    }

    @Override
    public void aggregate(InfoElementId infoElementId, long value) {

    }

    @Override
    public FlexIntervalData convertToFlexIntervalData(final FlexAggregationAlgorithmDefinition flexAggregationDefinition) {
        // Builds a detached snapshot in which the entry count appears both as the entry count and
        // under the total-flows element.
        final FlexIntervalDataImpl flexIntervalData = new FlexIntervalDataImpl(flexAggregationDefinition);
        flexIntervalData.setEntryCount(getEntryCount());
        flexIntervalData.setIntervalStartTime(getIntervalStartTime());
        flexIntervalData.setIntervalEndTime(getIntervalEndTime());

        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_TIMESERIES_INTERVALTIME.getId(), recordTime.get());
        flexIntervalData.aggregate(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), getEntryCount());
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_CORRECTED_EVENT_COUNT.getId(), correctedCount.get());
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_UNCORRECTED_BW_EVENT_COUNT.getId(), uncorrectedBwCount.get());
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_UNCORRECTED_PERF_EVENT_COUNT.getId(), uncorrectedPerfCount.get());

        return flexIntervalData;
    }

    @Override
    public Long getAggregatedValue(InfoElementId aggregatedInfoElementId) {
        // Each supported id maps to one counter; any id not tested below throws
        // UnsupportedOperationException, so callers may ask only for these five.
        if (SnmpInfoElements.LIVEACTION_TIMESERIES_INTERVALTIME.getId().equals(aggregatedInfoElementId)) {
            return recordTime.get();
        }
        if (SnmpInfoElements.LIVEACTION_PFRV3_CORRECTED_EVENT_COUNT.getId().equals(aggregatedInfoElementId)) {
            return correctedCount.get();
        }
        if (SnmpInfoElements.LIVEACTION_PFRV3_UNCORRECTED_BW_EVENT_COUNT.getId().equals(aggregatedInfoElementId)) {
            return uncorrectedBwCount.get();
        }
        if (SnmpInfoElements.LIVEACTION_PFRV3_UNCORRECTED_PERF_EVENT_COUNT.getId().equals(aggregatedInfoElementId)) {
            return uncorrectedPerfCount.get();
        }
        if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(aggregatedInfoElementId)) {
            return entryCount.get();
        }

        throw new UnsupportedOperationException("not supported: " + aggregatedInfoElementId);
    }

    /**
     * Long-term-store records already hold per-interval totals, so each value is added to its
     * counter, except the time, which replaces recordTime.
     */
    private void aggregateDashboardCacheDataRecord(final FlexDataRecord dataRecord) {

        // Fields are applied one at a time, so an InvalidDataException partway keeps the earlier
        // ones; if the corrected count fails to read, the entry count and time are already
        // applied.
        try {
            final UnsignedLong entryCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.TOTAL_FLOWS_EXP);
            this.entryCount.getAndAdd(entryCount.longValue());

            final UnsignedLong recordTime = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_TIMESERIES_INTERVALTIME);
            this.recordTime.set(recordTime.longValue());

            final UnsignedInteger correctedCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_CORRECTED_EVENT_COUNT);
            this.correctedCount.getAndAdd(correctedCount.longValue());

            final UnsignedInteger uncorrectedBwCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_UNCORRECTED_BW_EVENT_COUNT);
            this.uncorrectedBwCount.getAndAdd(uncorrectedBwCount.longValue());

            final UnsignedInteger uncorrectedPerfCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_UNCORRECTED_PERF_EVENT_COUNT);
            this.uncorrectedPerfCount.getAndAdd(uncorrectedPerfCount.longValue());
        } catch (InvalidDataException e) {
            LOGGER.error("unable to read data", e);
        }
    }

    @Override
    public void aggregateDataRecord(final FlexDataRecord dataRecord, boolean isUsingLongTermStore, final Integer samplerMultiplier, final MutableBoolean samplerMultiplierUsed) {

        // The flag selects the record layout: stored totals versus raw per-event flow records.
        if (isUsingLongTermStore) {
            aggregateDashboardCacheDataRecord(dataRecord);
        } else {
            aggregateFlowstoreDataRecord(dataRecord);
        }
    }

    /**
     * Handles raw flow records: each call is one record, which may add to the corrected, bandwidth
     * and performance counters.
     */
    private void aggregateFlowstoreDataRecord(FlexDataRecord dataRecord) {
        // The template's flow version decides which element set to test, because IPFIX and v9
        // records identify the same fields differently.
        final FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();

        // Set before the try block, so the time advances even when a later field read fails.
        recordTime.set(dataRecord.getTimeMillis());
        try {
            {
                final InfoElement<Ipv4Address> correctedTestInfoElement;
                final InfoElement<String> correctedTestInfoElement2;
                final InfoElement<UnsignedInteger> uncorrectedBwElement;
                final InfoElement<UnsignedInteger> uncorrectedPerfElement;
                // IPFIX takes the base elements; every other version falls to the v9 lookups.
                if (flowVersion == FlowVersion.IPFIX) {
                    correctedTestInfoElement = SnmpInfoElements.IPV4_DST_PREFIX;
                    correctedTestInfoElement2 = SnmpInfoElements.INTERFACE_DESCRIPTION;
                    uncorrectedBwElement = SnmpInfoElements.REASON_BW_COUNT;
                    uncorrectedPerfElement = SnmpInfoElements.REASON_PERFORMANCE_COUNT;
                } else {
                    correctedTestInfoElement = IPV4_DST_PREFIX_V9;
                    correctedTestInfoElement2 = INTERFACE_DESCRIPTION_V9;
                    uncorrectedBwElement = REASON_BW_COUNT_V9;
                    uncorrectedPerfElement = REASON_PERFORMANCE_COUNT_V9;
                }

                // Counted before any field is read, so a record whose reads fail still adds to the
                // entry count.
                entryCount.getAndIncrement();
                // A record counts as corrected only when it carries both the destination-prefix
                // and interface-description elements; their values are never read.
                if (dataRecord.hasInfoElementId(correctedTestInfoElement.getId()) && dataRecord.hasInfoElementId(correctedTestInfoElement2.getId())) {
                    correctedCount.getAndIncrement();
                }

                final UnsignedInteger uncorrectedBwCount = dataRecord.readFieldValueOrNull(uncorrectedBwElement);
                // A missing or zero count is skipped; a record carrying a bandwidth reason count
                // of 4 adds 4.
                if (uncorrectedBwCount != null && uncorrectedBwCount.longValue() > 0) {
                    this.uncorrectedBwCount.getAndAdd(uncorrectedBwCount.longValue());
                }

                final UnsignedInteger uncorrectedPerfCount = dataRecord.readFieldValueOrNull(uncorrectedPerfElement);
                // Same rule for performance reasons: only a present, positive value is added.
                if (uncorrectedPerfCount != null && uncorrectedPerfCount.longValue() > 0) {
                    this.uncorrectedPerfCount.getAndAdd(uncorrectedPerfCount.longValue());
                }
            }

        } catch (InvalidDataException e) {
            LOGGER.error("unable to read data", e);
        }
    }

    @Override
    public void setIntervalStartTime(long intervalStartTime) {
        this.intervalStartTime.set(intervalStartTime);
    }

    @Override
    public long getIntervalStartTime() {
        return intervalStartTime.get();
    }

    @Override
    public void setIntervalEndTime(long intervalEndTime) {
        this.intervalEndTime.set(intervalEndTime);
    }

    @Override
    public long getIntervalEndTime() {
        return intervalEndTime.get();
    }

    @Override
    public void addEntryCount() {
    }

    @Override
    public long getEntryCount() {
        return entryCount.get();
    }

    @Override
    public int compareTo(final FlexIntervalData object) {
        // Objects of another type compare as equal, so a sort keeps them in their input order.
        if (!(object instanceof FlexPfrV3MitigationIntervalConcurrentData)) {
            return 0;
        }

        final FlexPfrV3MitigationIntervalConcurrentData thatObject = (FlexPfrV3MitigationIntervalConcurrentData) object;
        // Orders by entry count alone; 5 against 8 gives a negative result, placing the smaller
        // count first.
        return Long.compare(entryCount.get(), thatObject.entryCount.get());
    }
}
