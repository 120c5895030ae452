/*
 * Accumulates one interval's jitter, packet-loss and MOS statistics, either record by record
 * through aggregateDataRecord or by merging another instance through aggregateFlexIntervalData. A
 * record adds nothing unless it carries a mean jitter value and, outside the long-term store, a
 * usable RTP SSRC. Each statistic is combined through a FlexIntervalDataUtils max, min or sum
 * helper, starting from a marker value (0xFFFFFFFFL or -1) rather than zero, while entryCount and
 * mosCount are plain counters. Results are read back per info element id by getAggregatedValue or
 * copied into a generic FlexIntervalDataImpl by convertToFlexIntervalData, and compareTo orders
 * instances by the rounded loss value.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.FRACTION_LOST;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.INTERARRIVAL_JITTER_MAX;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.INTERARRIVAL_JITTER_MEAN;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.INTERARRIVAL_JITTER_MIN;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_MOS_LONG;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_TIME;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.MOS_COUNT;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.PACKET_EXPECTED_COUNT;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.PACKET_LOSS_COUNT;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.TOTAL_FLOWS_EXP;

/**
 * No member here is synchronized, so callers that feed or merge one instance from several threads
 * need their own locking.
 */
public class FlexFastDirectionalMedianetIntervalData implements FlexIntervalData {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Marker that starts both packet counts and stands in for a missing packet-loss count; the
     * counts are only ever combined through sumValidIntsOrInvalid, never by plain addition.
     */
    private static final int INVALID_INTEGER = -1;

    private long latestTimestamp;
    private long entryCount;
    private long intervalEndTime;
    /**
     * Starts at 0xFFFFFFFFL, the same value aggregateMedianetDataRecord rejects as a missing mean
     * jitter; jitterMax, jitterMin and livewireMos start at it too, and the getters return it
     * unchanged if nothing replaced it.
     */
    private long egressMaxJitterMean = 0xFFFFFFFFL;
    private int egressPacketLossCount = INVALID_INTEGER;
    private int egressPacketExpectedCount = INVALID_INTEGER;
    private long jitterMax = 0xFFFFFFFFL;
    private long jitterMin = 0xFFFFFFFFL;
    private long livewireMos = 0xFFFFFFFFL;
    /**
     * Counts records whose MOS value was extracted and is added on merge, so it stays paired with
     * the total kept in livewireMos.
     */
    private long mosCount = 0;


    public FlexFastDirectionalMedianetIntervalData() {
    }

    /**
     * The int end time is widened into the long field; every other field keeps its initial marker
     * or zero.
     */
    public FlexFastDirectionalMedianetIntervalData(int intervalEndTime) {
        this.intervalEndTime = intervalEndTime;
    }

    /**
     * Copy FlexFastDirectionalMedianetIntervalData
     *
     * @param flexIntervalData the instance to copy
     */
    public FlexFastDirectionalMedianetIntervalData(FlexFastDirectionalMedianetIntervalData flexIntervalData) {
        // Copies all ten fields one by one; a field added to the class must be added here as well
        // or copy() will drop it.
        this.latestTimestamp = flexIntervalData.latestTimestamp;
        this.entryCount = flexIntervalData.entryCount;
        this.intervalEndTime = flexIntervalData.intervalEndTime;
        this.egressMaxJitterMean = flexIntervalData.egressMaxJitterMean;
        this.egressPacketExpectedCount = flexIntervalData.egressPacketExpectedCount;
        this.egressPacketLossCount = flexIntervalData.egressPacketLossCount;
        this.jitterMax = flexIntervalData.jitterMax;
        this.jitterMin = flexIntervalData.jitterMin;
        this.livewireMos = flexIntervalData.livewireMos;
        this.mosCount = flexIntervalData.mosCount;
    }

    @Override
    public FlexFastDirectionalMedianetIntervalData newInstance() {
        // Returns a blank instance with end time 0 and every marker reset, unlike copy(), which
        // keeps all values.
        return new FlexFastDirectionalMedianetIntervalData();
    }

    @Override
    public FlexFastDirectionalMedianetIntervalData copy() {
        return new FlexFastDirectionalMedianetIntervalData(this);
    }

    @Override
    public FlexIntervalData convertToFlexIntervalData(FlexAggregationAlgorithmDefinition flexAggregationDefinition) {
        // Each statistic is pushed once through aggregate under its info element id, using the
        // getters so that FRACTION_LOST is computed at this point rather than stored.
        FlexIntervalDataImpl flexIntervalDataImpl = new FlexIntervalDataImpl(flexAggregationDefinition, true, this.intervalEndTime);

        flexIntervalDataImpl.aggregate(LIVEACTION_TIME.getId(), this.latestTimestamp);
        flexIntervalDataImpl.aggregate(INTERARRIVAL_JITTER_MEAN.getId(), this.getEgressMaxJitterMean());
        flexIntervalDataImpl.aggregate(PACKET_EXPECTED_COUNT.getId(), this.getEgressPacketExpectedCount());
        flexIntervalDataImpl.aggregate(PACKET_LOSS_COUNT.getId(), this.getEgressPacketLossCount());
        // Loss goes in as a rounded whole number of hundredths of a percent: 3 lost of 400
        // expected gives 0.0075 × 10000 = 75.
        flexIntervalDataImpl.aggregate(FRACTION_LOST.getId(), Math.round(this.getEgressAvgPacketLossPercentage()));
        flexIntervalDataImpl.aggregate(INTERARRIVAL_JITTER_MAX.getId(), this.getJitterMax());
        flexIntervalDataImpl.aggregate(INTERARRIVAL_JITTER_MIN.getId(), this.getJitterMin());
        flexIntervalDataImpl.aggregate(LIVEACTION_MOS_LONG.getId(), this.getLivewireMos());
        flexIntervalDataImpl.aggregate(MOS_COUNT.getId(), this.getMosCount());

        return flexIntervalDataImpl;
    }

    @Override
    public void aggregateDataRecord(FlexDataRecord dataRecord, boolean isUsingLongTermStore, Integer samplerMultiplier,
                                    MutableBoolean samplerMultiplierUsed) {
        // The timestamp is taken before any filtering, so latestTimestamp is updated even when
        // aggregateMedianetDataRecord rejects the record; entryCount is left to addEntryCount.
        setLatestTimestamp(dataRecord.getTimeMillis());
        aggregateMedianetDataRecord(dataRecord, isUsingLongTermStore, false);
    }

    /**
     * Returns true once the record's values are added and false when a filter rejects it or its
     * bytes are invalid; forceAggregationWithMissing set to true bypasses both filters and lets
     * absent values enter as markers.
     */
    private boolean aggregateMedianetDataRecord(FlexDataRecord dataRecord, boolean isUsingLongTermStore, boolean forceAggregationWithMissing) {
        FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        // IPFIX templates use the SnmpInfoElements ids and every other flow version the
        // SnmpInfoElementsV9 ones, so the reads below must go through the elements chosen here.
        boolean isIpfix = flowVersion == FlowVersion.IPFIX;

        InfoElement<UnsignedInteger> jitterMeanInfoElement = SnmpInfoElements.INTERARRIVAL_JITTER_MEAN;
        InfoElement<UnsignedInteger> rtpSsrcInfoElement = SnmpInfoElements.RTP_SSRC;

        if (!isIpfix) {
            jitterMeanInfoElement = SnmpInfoElementsV9.INTERARRIVAL_JITTER_MEAN;
            rtpSsrcInfoElement = SnmpInfoElementsV9.RTP_SSRC;
        }

        try {
            UnsignedInteger jitterMeanUnsignedInteger = dataRecord.readFieldValueOrNull(jitterMeanInfoElement);
            // A record with no mean jitter, or with 0xFFFFFFFFL in it, is rejected before any
            // field is touched, so the accumulated state stays unchanged.
            if (!forceAggregationWithMissing && (jitterMeanUnsignedInteger == null || jitterMeanUnsignedInteger.longValue() == 0xFFFFFFFFL)) {
                return false;
            }

            UnsignedInteger rtpSsrcUnsignedInteger = dataRecord.readFieldValueOrNull(rtpSsrcInfoElement);
            // The RTP SSRC check applies only when not using the long-term store; there a zero,
            // 0xFFFFFFFFL or absent SSRC still lets the record through.
            if (!isUsingLongTermStore && !forceAggregationWithMissing && (
                    rtpSsrcUnsignedInteger == null ||
                            rtpSsrcUnsignedInteger.intValue() == 0 ||
                            rtpSsrcUnsignedInteger.longValue() == 0xFFFFFFFFL)) {
                return false;
            }

            UnsignedInteger packetLossCountUnsigneInteger = NetFlowEntryBusinessLogic.getPacketLossCount(dataRecord);
            InfoElement<UnsignedInteger> packetExpectedCountElement = SnmpInfoElements.PACKET_EXPECTED_COUNT;
            // The expected count is read through the element matching the record's flow version
            // and narrowed to int to fit the int accumulator.
            int packetExpectedCount = (int) FlexIntervalDataAggregator.getIntValue(dataRecord, SnmpInfoElements.getInfoElement(flowVersion, packetExpectedCountElement));
            // An absent mean jitter becomes the 0xFFFFFFFFL marker and an absent loss count
            // becomes -1, so the helpers always receive a value.
            long jitterMean = jitterMeanUnsignedInteger != null ? jitterMeanUnsignedInteger.longValue() : 0xFFFFFFFFL;
            int packetLossCount = packetLossCountUnsigneInteger != null ? packetLossCountUnsigneInteger.intValue() : INVALID_INTEGER;

            // Mean jitter, loss and expected counts are applied for every accepted record; the
            // three extracted values below apply only when their extractor returns one.
            setEgressMaxJitterMean(jitterMean);
            addEgressPacketLossCount(packetLossCount);
            addEgressPacketExpectedCount(packetExpectedCount);

            Long jitterMax = DataRecordExtractors.INTERARRIVAL_JITTER_MAX_MICRO.extract(dataRecord.getDataRecord());
            if (jitterMax != null) {
                setJitterMax(jitterMax);
            }

            Long jitterMin = DataRecordExtractors.INTERARRIVAL_JITTER_MIN_MICRO.extract(dataRecord.getDataRecord());
            if (jitterMin != null) {
                setJitterMin(jitterMin);
            }

            Long livewireMos = DataRecordExtractors.LIVEWIRE_MOS_LONG_DERIVED.extract(dataRecord.getDataRecord());
            if (livewireMos != null) {
                // mosCount rises only together with a MOS value being added, one per record.
                this.mosCount++;
                setLivewireMos(livewireMos);
            }

            return true;
        } catch (InvalidDataException e) {
            LOGGER.error("invalid byte data", e);
            return false;
        }
    }

    @Override
    public void aggregateFlexIntervalData(FlexIntervalData flexIntervalData) {
        // Only data of the same type can be merged
        if (!(flexIntervalData instanceof FlexFastDirectionalMedianetIntervalData)) {
            return;
        }

        // Merging uses the same per-field helpers as single records: the max helper for timestamp,
        // mean jitter and maximum jitter, the min helper for minimum jitter, the sum helpers for
        // packet counts and MOS, and plain addition for entryCount and mosCount.
        FlexFastDirectionalMedianetIntervalData flexIntervalDataImpl = (FlexFastDirectionalMedianetIntervalData) flexIntervalData;

        // Time
        this.setLatestTimestamp(flexIntervalDataImpl.latestTimestamp);

        // Entry count
        this.entryCount += flexIntervalDataImpl.entryCount;

        // Max mean jitter
        this.setEgressMaxJitterMean(flexIntervalDataImpl.egressMaxJitterMean);

        // Loss and expected
        this.addEgressPacketExpectedCount(flexIntervalDataImpl.egressPacketExpectedCount);
        this.addEgressPacketLossCount(flexIntervalDataImpl.egressPacketLossCount);

        this.setJitterMax(flexIntervalDataImpl.jitterMax);

        this.setJitterMin(flexIntervalDataImpl.jitterMin);

        this.setLivewireMos(flexIntervalDataImpl.livewireMos);

        this.mosCount += flexIntervalDataImpl.mosCount;
    }

    /**
     * Overwrites the count, whereas addEntryCount and merging only add to it.
     */
    public void setEntryCount(long entryCount) {
        this.entryCount = entryCount;
    }

    @Override
    public void addEntryCount() {
        this.entryCount++;
    }

    @Override
    public long getEntryCount() {
        return this.entryCount;
    }

    /**
     * Start time is not stored: the setter discards its argument and the getter always returns 0.
     */
    @Override
    public void setIntervalStartTime(long intervalStartTime) {
    }

    @Override
    public long getIntervalStartTime() {
        return 0L;
    }

    @Override
    public void setIntervalEndTime(long intervalEndTime) {
        this.intervalEndTime = intervalEndTime;
    }

    @Override
    public long getIntervalEndTime() {
        return intervalEndTime;
    }


    public void setLatestTimestamp(long timestamp) {
        // Combined through the same helper as the mean jitter rather than assigned, so each call
        // folds the new timestamp into the stored one.
        this.latestTimestamp = FlexIntervalDataUtils.maxValidIntegerLongOrInvalid(this.latestTimestamp, timestamp);
    }

    /**
     * Keeps the highest valid mean jitter
     *
     * @param egressMaxJitterMean
     */
    public void setEgressMaxJitterMean(long egressMaxJitterMean) {
        this.egressMaxJitterMean = FlexIntervalDataUtils.maxValidIntegerLongOrInvalid(this.egressMaxJitterMean,
                egressMaxJitterMean);
    }

    /**
     * Returns the max mean jitter
     *
     * @return
     */
    public long getEgressMaxJitterMean() {
        return this.egressMaxJitterMean;
    }

    /**
     * Add packet loss count
     *
     * @param count
     */
    public void addEgressPacketLossCount(int count) {
        this.egressPacketLossCount = FlexIntervalDataUtils.sumValidIntsOrInvalid(this.egressPacketLossCount, count);
    }

    /**
     * Returns the packet loss count
     *
     * @return
     */
    public long getEgressPacketLossCount() {
        // Returns the int field widened to long, so a -1 marker stays -1 for callers.
        return this.egressPacketLossCount;
    }

    /**
     * Add packet expected count
     *
     * @param count
     */
    public void addEgressPacketExpectedCount(int count) {
        this.egressPacketExpectedCount = FlexIntervalDataUtils.sumValidIntsOrInvalid(this.egressPacketExpectedCount, count);
    }

    /**
     * Returns the expected packet count
     *
     * @return
     */
    public long getEgressPacketExpectedCount() {
        return this.egressPacketExpectedCount;
    }


    /**
     * Compute and return the average packet loss percentage
     *
     * @return the average packet loss percentage
     */
    public double getEgressAvgPacketLossPercentage() {
        long thisEgressPacketExpectedCount = this.getEgressPacketExpectedCount();
        long thisEgressPacketLossCount = this.getEgressPacketLossCount();

        boolean isInvalid = NFNumberUtils.isInvalid(thisEgressPacketLossCount);
        isInvalid |= NFNumberUtils.isInvalid(thisEgressPacketExpectedCount);

        // If NFNumberUtils judges either count invalid, a fixed 4.294967295E9 is returned in place
        // of a ratio, numerically equal to the 0xFFFFFFFFL marker used by the other fields.
        if (isInvalid) {
            return 4.294967295E9;
        }

        // Zero expected packets gives 0 instead of a division by zero; otherwise the ratio is
        // scaled by 10000, so 5 lost of 200 expected gives 0.025 → 250.0, that is 2.5% in
        // hundredths of a percent.
        double egressAvgPacketLossPercentage = thisEgressPacketExpectedCount == 0 ? 0 : (double) thisEgressPacketLossCount / (double) thisEgressPacketExpectedCount;
        return egressAvgPacketLossPercentage * 100 * 100;
    }

    /**
     * These private accessors and combiners serve the aggregation paths and getAggregatedValue;
     * jitterMax goes through the max helper, jitterMin through the min helper and livewireMos
     * through the unsigned sum helper.
     */
    private long getJitterMax() {
        return this.jitterMax;
    }

    private void setJitterMax(long jitterMax) {
        this.jitterMax = FlexIntervalDataUtils.maxValidIntegerLongOrInvalid(this.jitterMax,
                jitterMax);
    }

    private long getJitterMin() {
        return this.jitterMin;
    }

    private void setJitterMin(long jitterMin) {
        this.jitterMin = FlexIntervalDataUtils.minValidIntegerLongOrInvalid(this.jitterMin,
                jitterMin);
    }

    private long getLivewireMos() {
        return this.livewireMos;
    }

    private void setLivewireMos(long livewireMos) {
        this.livewireMos = FlexIntervalDataUtils.sumValidUnsignedIntegerLongOrInvalid(this.livewireMos, livewireMos);
    }

    private long getMosCount() {
        return this.mosCount;
    }

    @Override
    public void aggregate(InfoElementId infoElementId, long value) {
        //Not handled
    }

    @Override
    public Long getAggregatedValue(InfoElementId aggregatedInfoElementId) {
        // Each id is tested in turn and the first match wins; FRACTION_LOST is recomputed on every
        // call, TOTAL_FLOWS_EXP maps to entryCount, and any id not listed returns null.
        if (LIVEACTION_TIME.getId().equals(aggregatedInfoElementId)) {
            return latestTimestamp;
        }

        if (TOTAL_FLOWS_EXP.getId().equals(aggregatedInfoElementId)) {
            return entryCount;
        }

        if (INTERARRIVAL_JITTER_MEAN.getId().equals(aggregatedInfoElementId)) {
            return getEgressMaxJitterMean();
        }

        if (PACKET_LOSS_COUNT.getId().equals(aggregatedInfoElementId)) {
            return getEgressPacketLossCount();
        }

        if (PACKET_EXPECTED_COUNT.getId().equals(aggregatedInfoElementId)) {
            return getEgressPacketExpectedCount();
        }

        if (FRACTION_LOST.getId().equals(aggregatedInfoElementId)) {
            return Math.round(getEgressAvgPacketLossPercentage());
        }

        if (INTERARRIVAL_JITTER_MAX.getId().equals(aggregatedInfoElementId)) {
            return getJitterMax();
        }

        if (INTERARRIVAL_JITTER_MIN.getId().equals(aggregatedInfoElementId)) {
            return getJitterMin();
        }

        if (LIVEACTION_MOS_LONG.getId().equals(aggregatedInfoElementId)) {
            return getLivewireMos();
        }

        if (MOS_COUNT.getId().equals(aggregatedInfoElementId)) {
            return getMosCount();
        }

        return null;
    }

    @Override
    public int compareTo(FlexIntervalData object) {
        // Any other FlexIntervalData type compares as equal, so a mixed list has no defined order
        // between the two kinds.
        if (!(object instanceof FlexFastDirectionalMedianetIntervalData)) {
            return 0;
        }

        FlexFastDirectionalMedianetIntervalData flexIntervalData = (FlexFastDirectionalMedianetIntervalData) object;
        InfoElementId comparableInfoElementId = FRACTION_LOST.getId();
        // Both sides use the rounded loss value from getAggregatedValue; for example 250 against
        // 75 gives a positive result, placing this instance after the other in ascending order.
        Long thisVal = this.getAggregatedValue(comparableInfoElementId);
        Long anotherVal = flexIntervalData.getAggregatedValue(comparableInfoElementId);

        // When both values are null the entry counts decide, and a null value ranks below any
        // number.
        if (thisVal == null && anotherVal == null) {
            return Long.valueOf(this.getEntryCount()).compareTo(object.getEntryCount());
        } else if (thisVal != null && anotherVal == null) {
            return 1;
        } else if (thisVal == null && anotherVal != null) {
            return -1;
        } else {
            return thisVal.compareTo(anotherVal);
        }
    }

}
