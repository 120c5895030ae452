/*
 * Accumulates per-interval Medianet quality figures (jitter mean, maximum and minimum, packet
 * loss, expected packets and MOS) from flow data records and from other instances of this class,
 * keeping each figure in an atomic field so every single update is one atomic operation. Records
 * enter through aggregateDataRecord, which always advances the latest timestamp and then passes
 * the record to aggregateMedianetDataRecord for filtering and extraction. Partial results from
 * other instances are merged through aggregateFlexIntervalData. The values 4294967295 (the largest
 * uint32) and -1 mark missing data in the long and int fields. Results are read back by info
 * element ID through getAggregatedValue, turned into a FlexIntervalDataImpl, or ordered by the
 * scaled loss percentage in compareTo.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.commons.core.netflow.NFNumberUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataUtils;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FlexIntervalDataAggregator;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexFastDirectionalMedianetIntervalConcurrentData implements FlexIntervalData {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final int INVALID_INTEGER = -1;

    /**
     * Starts at 0 and only changes through setLatestTimestamp, so an instance that has seen no
     * records reports 0.
     */
    private final AtomicLong latestTimestamp = new AtomicLong();
    private final AtomicLong entryCount = new AtomicLong();

    private final AtomicLong intervalEndTime = new AtomicLong();

    /**
     * Jitter and MOS fields start at the uint32 maximum, the same value
     * aggregateMedianetDataRecord treats as a missing jitter mean, so an untouched field reads as
     * invalid.
     */
    private final AtomicLong egressMaxJitterMean = new AtomicLong(4294967295L);
    private final AtomicInteger egressPacketLossCount = new AtomicInteger(INVALID_INTEGER);
    private final AtomicInteger egressPacketExpectedCount = new AtomicInteger(INVALID_INTEGER);

    private final AtomicLong jitterMax = new AtomicLong(4294967295L);
    private final AtomicLong jitterMin = new AtomicLong(4294967295L);
    private final AtomicLong livewireMos = new AtomicLong(4294967295L);
    /**
     * Counts the inputs that supplied a MOS value, kept beside the combined livewireMos; merged
     * instances add their counts.
     */
    private final AtomicLong mosCount = new AtomicLong(0);


    /**
     * Leaves the interval end time at 0; callers set it later with setIntervalEndTime.
     */
    public FlexFastDirectionalMedianetIntervalConcurrentData() {

    }

    public FlexFastDirectionalMedianetIntervalConcurrentData(int intervalEndTime) {
        this.intervalEndTime.set(intervalEndTime);
    }

    /**
     * Copies every field value one by one from the source, giving an independent instance with its
     * own atomics.
     */
    public FlexFastDirectionalMedianetIntervalConcurrentData(FlexFastDirectionalMedianetIntervalConcurrentData flexIntervalData) {
        this.latestTimestamp.set(flexIntervalData.latestTimestamp.get());
        this.entryCount.set(flexIntervalData.entryCount.get());
        this.intervalEndTime.set(flexIntervalData.intervalEndTime.get());

        this.egressMaxJitterMean.set(flexIntervalData.egressMaxJitterMean.get());
        this.egressPacketExpectedCount.set(flexIntervalData.egressPacketExpectedCount.get());
        this.egressPacketLossCount.set(flexIntervalData.egressPacketLossCount.get());

        this.jitterMax.set(flexIntervalData.jitterMax.get());
        this.jitterMin.set(flexIntervalData.jitterMin.get());
        this.livewireMos.set(flexIntervalData.livewireMos.get());
        this.mosCount.set(flexIntervalData.mosCount.get());
    }

    @Override
    public FlexFastDirectionalMedianetIntervalConcurrentData newInstance() {
        return new FlexFastDirectionalMedianetIntervalConcurrentData();
    }

    @Override
    public FlexFastDirectionalMedianetIntervalConcurrentData copy() {
        return new FlexFastDirectionalMedianetIntervalConcurrentData(this);
    }

    @Override
    public FlexIntervalData convertToFlexIntervalData(FlexAggregationAlgorithmDefinition flexAggregationDefinition) {
        // Create a FlexIntervalDataImpl that this would be compatible with...
        final FlexIntervalDataImpl flexIntervalDataImpl = new FlexIntervalDataImpl(flexAggregationDefinition, true, intervalEndTime.get());
        flexIntervalDataImpl.aggregate(SnmpInfoElements.LIVEACTION_TIME.getId(), latestTimestamp.get());
        flexIntervalDataImpl.aggregate(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(), getEgressMaxJitterMean());
        flexIntervalDataImpl.aggregate(SnmpInfoElements.PACKET_EXPECTED_COUNT.getId(), getEgressPacketExpectedCount());
        flexIntervalDataImpl.aggregate(SnmpInfoElements.PACKET_LOSS_COUNT.getId(), getEgressPacketLossCount());
        flexIntervalDataImpl.aggregate(SnmpInfoElements.FRACTION_LOST.getId(), Math.round(getEgressAvgPacketLossPercentage()));
        flexIntervalDataImpl.aggregate(SnmpInfoElements.INTERARRIVAL_JITTER_MAX.getId(), getJitterMax());
        flexIntervalDataImpl.aggregate(SnmpInfoElements.INTERARRIVAL_JITTER_MIN.getId(), getJitterMin());
        flexIntervalDataImpl.aggregate(SnmpInfoElements.LIVEACTION_MOS_LONG.getId(), getLivewireMos());
        flexIntervalDataImpl.aggregate(SnmpInfoElements.MOS_COUNT.getId(), getMosCount());
        return flexIntervalDataImpl;
    }

    @Override
    public void aggregateDataRecord(FlexDataRecord dataRecord, boolean isUsingLongTermStore, Integer samplerMultiplier, MutableBoolean samplerMultiplierUsed) {
        // Always need to set the latest timestamp regardless if data records are aggregated
        setLatestTimestamp(dataRecord.getTimeMillis());
        // The boolean result is dropped here, and the entry count is not touched; callers count
        // entries separately through addEntryCount.
        aggregateMedianetDataRecord(dataRecord, isUsingLongTermStore, false);
    }

    /**
     * Returns true when the record's values were folded in and false when it was filtered out or
     * could not be read. Passing forceAggregationWithMissing skips both filters, so missing fields
     * are folded in as their invalid markers.
     */
    public boolean aggregateMedianetDataRecord(FlexDataRecord dataRecord, boolean isUsingLongTermStore, boolean forceAggregationWithMissing) {
        final FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();

        final boolean isIpfix = flowVersion == FlowVersion.IPFIX;
        InfoElement<UnsignedInteger> jitterMeanInfoElement = SnmpInfoElements.INTERARRIVAL_JITTER_MEAN;
        InfoElement<UnsignedInteger> rtpSsrcInfoElement = SnmpInfoElements.RTP_SSRC;
        // Records that are not IPFIX use the NetFlow v9 element definitions for jitter mean and
        // RTP SSRC.
        if (!isIpfix) {
            jitterMeanInfoElement = SnmpInfoElementsV9.INTERARRIVAL_JITTER_MEAN;
            rtpSsrcInfoElement = SnmpInfoElementsV9.RTP_SSRC;
        }
        try {
            //Ignore missing or invalid uint32 jitter value
            final UnsignedInteger jitterMeanUnsignedInteger = dataRecord.readFieldValueOrNull(jitterMeanInfoElement);
            if (!forceAggregationWithMissing) {
                // A null or uint32-maximum jitter mean rejects the record before any field is
                // changed.
                if (jitterMeanUnsignedInteger == null || jitterMeanUnsignedInteger.longValue() == 4294967295L) {
                    return false;
                }
            }

            //Outside the long term store, ignore records without a valid RTP SSRC value.
            final UnsignedInteger rtpSsrcUnsignedInteger = dataRecord.readFieldValueOrNull(rtpSsrcInfoElement);

            // In the long-term store the SSRC check is skipped, so records without an SSRC still
            // count there.
            if (!isUsingLongTermStore && !forceAggregationWithMissing) {
                // The SSRC is rejected when its int value is 0 or its long value is the uint32
                // maximum.
                if (rtpSsrcUnsignedInteger == null || rtpSsrcUnsignedInteger.intValue() == 0 || rtpSsrcUnsignedInteger.longValue() == 4294967295L) {
                    return false;
                }
            }

            final UnsignedInteger packetLossCountUnsigneInteger = NetFlowEntryBusinessLogic.getPacketLossCount(dataRecord);

            final InfoElement<UnsignedInteger> packetExpectedCountElement = SnmpInfoElements.PACKET_EXPECTED_COUNT;
            // The expected-count element is resolved for the record's flow version, like the IPFIX
            // and v9 switch above.
            final InfoElement<UnsignedInteger> packetExpectedCountInfo = SnmpInfoElements.getInfoElement(flowVersion, packetExpectedCountElement);
            // read packet Expected Count if available
            final int packetExpectedCount = (int) FlexIntervalDataAggregator.getIntValue(dataRecord, packetExpectedCountInfo);

            // Only reached with a null jitter mean when forceAggregationWithMissing is set; the
            // null then becomes the uint32 maximum marker.
            final long jitterMean = jitterMeanUnsignedInteger != null ? jitterMeanUnsignedInteger.longValue() : 4294967295L;
            // A missing loss count becomes -1 so the summing function gets the same marker the
            // field starts with.
            final int packetLossCount = packetLossCountUnsigneInteger != null ? packetLossCountUnsigneInteger.intValue() : INVALID_INTEGER;

            setEgressMaxJitterMean(jitterMean);
            addEgressPacketLossCount(packetLossCount);
            addEgressPacketExpectedCount(packetExpectedCount);

            // The jitter max, jitter min and MOS values are optional; a null result leaves the
            // matching field untouched.
            Long jitterMax = DataRecordExtractors.INTERARRIVAL_JITTER_MAX_MICRO.extract(dataRecord.getDataRecord());
            if (jitterMax != null) {
                setJitterMax(jitterMax);
            }
            Long jitterMin = DataRecordExtractors.INTERARRIVAL_JITTER_MIN_MICRO.extract(dataRecord.getDataRecord());
            if (jitterMin != null) {
                setJitterMin(jitterMin);
            }
            final Long livewireMos = DataRecordExtractors.LIVEWIRE_MOS_LONG_DERIVED.extract(dataRecord.getDataRecord());
            if (livewireMos != null) {
                // The count rises once per record with a MOS value, so it matches the number of
                // values handed to setLivewireMos.
                mosCount.incrementAndGet();
                setLivewireMos(livewireMos);
            }
            return true;
        } catch (InvalidDataException e) {
            LOGGER.error("invalid byte data", e);
        }
        return false;
    }

    @Override
    public void aggregateFlexIntervalData(FlexIntervalData flexIntervalData) {
        // Inputs of any other FlexIntervalData type are ignored without error.
        if (!(flexIntervalData instanceof FlexFastDirectionalMedianetIntervalConcurrentData)) {
            return;
        }
        final FlexFastDirectionalMedianetIntervalConcurrentData flexIntervalDataImpl = (FlexFastDirectionalMedianetIntervalConcurrentData) flexIntervalData;
        setLatestTimestamp(flexIntervalDataImpl.latestTimestamp.get());
        // Entry and MOS counts are added directly, while the other fields are combined through the
        // same update functions used for single records.
        entryCount.getAndAdd(flexIntervalDataImpl.entryCount.get());

        // interval stats against interval stats
        setEgressMaxJitterMean(flexIntervalDataImpl.egressMaxJitterMean.get());

        addEgressPacketExpectedCount(flexIntervalDataImpl.egressPacketExpectedCount.get());
        addEgressPacketLossCount(flexIntervalDataImpl.egressPacketLossCount.get());

        setJitterMax(flexIntervalDataImpl.jitterMax.get());
        setJitterMin(flexIntervalDataImpl.jitterMin.get());
        setLivewireMos(flexIntervalDataImpl.livewireMos.get());
        mosCount.getAndAdd(flexIntervalDataImpl.mosCount.get());
    }

    public void setEntryCount(long entryCount) {
        this.entryCount.set(entryCount);
    }

    @Override
    public void addEntryCount() {
        entryCount.getAndIncrement();
    }

    @Override
    public long getEntryCount() {
        return entryCount.get();
    }

    /**
     * The start time is not stored: this setter does nothing and the getter always returns 0.
     */
    @Override
    public void setIntervalStartTime(long intervalStartTime) {
        return;
    }

    @Override
    public long getIntervalStartTime() {
        return 0;
    }

    @Override
    public void setIntervalEndTime(long intervalEndTime) {
        this.intervalEndTime.set(intervalEndTime);
    }

    @Override
    public long getIntervalEndTime() {
        return intervalEndTime.get();
    }

    public void setLatestTimestamp(long timestamp) {
        // getAndUpdate reapplies the function if another thread changed the value in between, so
        // the function must depend only on the current value and the argument.
        latestTimestamp.getAndUpdate(new FlexIntervalDataUtils.MaxValidIntegerLongOrInvalidFunction(timestamp));
    }

    public void setEgressMaxJitterMean(long egressMaxJitterMean) {
        this.egressMaxJitterMean.getAndUpdate(new FlexIntervalDataUtils.MaxValidIntegerLongOrInvalidFunction(egressMaxJitterMean));
    }

    public long getEgressMaxJitterMean() {
        return egressMaxJitterMean.get();
    }

    public void addEgressPacketLossCount(int egressPacketLossCount) {
        this.egressPacketLossCount.getAndUpdate(new FlexIntervalDataUtils.SumValidIntsOrInvalidFunction(egressPacketLossCount));
    }

    public long getEgressPacketLossCount() {
        return egressPacketLossCount.get();
    }

    public void addEgressPacketExpectedCount(int egressPacketExpectedCount) {
        this.egressPacketExpectedCount.getAndUpdate(new FlexIntervalDataUtils.SumValidIntsOrInvalidFunction(egressPacketExpectedCount));
    }

    public long getEgressPacketExpectedCount() {
        return egressPacketExpectedCount.get();
    }

    /**
     * Returns the loss-to-expected ratio as a percentage scaled by 100, e.g. 3 lost of 200
     * expected gives 0.015 × 100 × 100 = 150.0, i.e. 1.50 %.
     */
    public double getEgressAvgPacketLossPercentage() {
        long thisEgressPacketExpectedCount = getEgressPacketExpectedCount();
        long thisEgressPacketLossCount = getEgressPacketLossCount();
        boolean isInvalid = NFNumberUtils.isInvalid(thisEgressPacketLossCount);
        isInvalid |= NFNumberUtils.isInvalid(thisEgressPacketExpectedCount);
        // If either counter is judged invalid by NFNumberUtils.isInvalid, the invalid marker is
        // returned as a double; Math.round turns it back into 4294967295.
        if (isInvalid) {
            return 4.294967295E9;
        }

        final double egressAvgPacketLossPercentage;
        // Zero expected packets gives 0 % instead of dividing by zero.
        if (thisEgressPacketExpectedCount == 0) {
            egressAvgPacketLossPercentage = 0.0;
        } else {
            egressAvgPacketLossPercentage = ((double) thisEgressPacketLossCount) / ((double) thisEgressPacketExpectedCount);
        }

        //  convert to % and then to 2 decimal precision value.
        return egressAvgPacketLossPercentage * 100.0 * 100.0;
    }

    private long getJitterMax() {
        return jitterMax.get();
    }

    private void setJitterMax(long jitterMax) {
        this.jitterMax.getAndUpdate(new FlexIntervalDataUtils.MaxValidIntegerLongOrInvalidFunction(jitterMax));
    }

    private long getJitterMin() {
        return jitterMin.get();
    }

    private void setJitterMin(long jitterMin) {
        this.jitterMin.getAndUpdate(new FlexIntervalDataUtils.MinValidIntegerLongOrInvalidFunction(jitterMin));
    }

    private long getLivewireMos() {
        return livewireMos.get();
    }

    private void setLivewireMos(long livewireMos) {
        // The MOS values are combined with the summing unsigned function, not a max or min like
        // the jitter fields.
        this.livewireMos.getAndUpdate(new FlexIntervalDataUtils.SumValidUnsignedIntegerLongOrInvalid(livewireMos));
    }

    private long getMosCount() {
        return mosCount.get();
    }

    @Override
    public void aggregate(InfoElementId infoElementId, long value) {
        // Values are only aggregated from data records and other interval data
    }

    /**
     * Maps each supported info element ID to its field or computed value, with TOTAL_FLOWS_EXP
     * giving the entry count and FRACTION_LOST the rounded scaled loss percentage; any other ID
     * returns null.
     */
    @Override
    public Long getAggregatedValue(InfoElementId aggregatedInfoElementId) {
        if (SnmpInfoElements.LIVEACTION_TIME.getId().equals(aggregatedInfoElementId)) {
            return latestTimestamp.get();
        } else if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(aggregatedInfoElementId)) {
            return entryCount.get();
        } else if (SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId().equals(aggregatedInfoElementId)) {
            return getEgressMaxJitterMean();
        } else if (SnmpInfoElements.PACKET_LOSS_COUNT.getId().equals(aggregatedInfoElementId)) {
            return getEgressPacketLossCount();
        } else if (SnmpInfoElements.PACKET_EXPECTED_COUNT.getId().equals(aggregatedInfoElementId)) {
            return getEgressPacketExpectedCount();
        } else if (SnmpInfoElements.FRACTION_LOST.getId().equals(aggregatedInfoElementId)) {
            return Math.round(getEgressAvgPacketLossPercentage());
        } else if (SnmpInfoElements.INTERARRIVAL_JITTER_MAX.getId().equals(aggregatedInfoElementId)) {
            return getJitterMax();
        } else if (SnmpInfoElements.INTERARRIVAL_JITTER_MIN.getId().equals(aggregatedInfoElementId)) {
            return getJitterMin();
        } else if (SnmpInfoElements.LIVEACTION_MOS_LONG.getId().equals(aggregatedInfoElementId)) {
            return getLivewireMos();
        } else if (SnmpInfoElements.MOS_COUNT.getId().equals(aggregatedInfoElementId)) {
            return getMosCount();
        }
        return null;
    }

    @Override
    public int compareTo(FlexIntervalData object) {
        // Instances of other FlexIntervalData types compare as equal.
        if (!(object instanceof FlexFastDirectionalMedianetIntervalConcurrentData)) {
            return 0;
        }

        final FlexFastDirectionalMedianetIntervalConcurrentData flexIntervalData = (FlexFastDirectionalMedianetIntervalConcurrentData) object;

        // Ordering is by the rounded loss percentage times 100, so with 3 of 200 lost (150) this
        // sorts above 1 of 200 lost (50).
        final InfoElementId comparableInfoElementId = SnmpInfoElements.FRACTION_LOST.getId();

        final Long thisVal = getAggregatedValue(comparableInfoElementId);
        final Long anotherVal = flexIntervalData.getAggregatedValue(comparableInfoElementId);
        if (thisVal == null && anotherVal == null) {
            // Compare based on the number of entries
            return Long.valueOf(getEntryCount()).compareTo(object.getEntryCount());
        } else if (thisVal != null && anotherVal == null) {
            return 1;
        } else if (thisVal == null && anotherVal != null) {
            return -1;
        }
        // Long.compareTo gives ascending order of the scaled loss value.
        return thisVal.compareTo(anotherVal);
    }
}
