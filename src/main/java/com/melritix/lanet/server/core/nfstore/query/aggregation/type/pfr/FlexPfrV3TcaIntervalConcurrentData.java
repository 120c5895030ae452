/*
 * Counts, per time interval, how often records report a loss, delay, jitter or unreachability
 * event, holding every figure in an AtomicLong so several threads can add to it at once. Records
 * enter through aggregateDataRecord, which either adds counts already stored in the record
 * (long-term store) or derives them from raw flow fields picked by the template's flow version.
 * Partial instances are merged with aggregateFlexIntervalData. The totals are read back by info
 * element id through getAggregatedValue or convertToFlexIntervalData, which write to and read from
 * the same five ids.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.type.pfr.Pfrv3Utils;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexPfrV3TcaIntervalConcurrentData implements Pfrv3FlexIntervalData {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The NetFlow v9 forms of the fields used by aggregateFlowstoreDataRecord, looked up once at
     * class load; the IPFIX forms are taken straight from SnmpInfoElements.
     */
    private static final InfoElement<UnsignedInteger> TRNS_CNT_BYTES_LOSS_RATE_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE);
    private static final InfoElement<UnsignedInteger> FRACTION_LOST_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.FRACTION_LOST);
    private static final InfoElement<UnsignedInteger> ONE_WAY_DELAY_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.ONE_WAY_DELAY);
    private static final InfoElement<UnsignedInteger> JITTER_INTERARRIVAL_MEAN_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN);
    private static final InfoElement<ByteBuffer> UNREACHABILITY_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.VENDOR4);

    /**
     * One counter per reason, each counting records in which that reason fired, or the stored
     * counts summed on the long-term path.
     */
    private AtomicLong reasonLossRateCount;
    private AtomicLong reasonDelayCount;
    private AtomicLong reasonJitterCount;
    private AtomicLong reasonUnreachCount;

    /**
     * On the flowstore path this grows once per reason matched, not once per record: a record with
     * both delay and jitter over zero adds 2. On the long-term path it adds the stored
     * TOTAL_FLOWS_EXP value.
     */
    private AtomicLong entryCount;

    /**
     * Interval bounds change only through the setters, and merging another instance leaves them
     * untouched.
     */
    private AtomicLong intervalStartTime;
    private AtomicLong intervalEndTime;

    public FlexPfrV3TcaIntervalConcurrentData() {
        reasonLossRateCount = new AtomicLong();
        reasonDelayCount = new AtomicLong();
        reasonJitterCount = new AtomicLong();
        reasonUnreachCount = new AtomicLong();

        entryCount = new AtomicLong();
        intervalStartTime = new AtomicLong();
        intervalEndTime = new AtomicLong();

    }

    /**
     * Each counter of the source is read on its own, so if the source is being updated meanwhile
     * the copy may mix values from before and after an update. The copy gets fresh AtomicLong
     * objects and shares no state with the source.
     */
    public FlexPfrV3TcaIntervalConcurrentData(FlexPfrV3TcaIntervalConcurrentData flexPfrV3Data) {
        reasonLossRateCount = new AtomicLong();
        reasonLossRateCount.set(flexPfrV3Data.reasonLossRateCount.get());
        reasonDelayCount = new AtomicLong();
        reasonDelayCount.set(flexPfrV3Data.reasonDelayCount.get());
        reasonJitterCount = new AtomicLong();
        reasonJitterCount.set(flexPfrV3Data.reasonJitterCount.get());
        reasonUnreachCount = new AtomicLong();
        reasonUnreachCount.set(flexPfrV3Data.reasonUnreachCount.get());

        entryCount = new AtomicLong();
        entryCount.set(flexPfrV3Data.entryCount.get());
        intervalStartTime = new AtomicLong();
        intervalStartTime.set(flexPfrV3Data.intervalStartTime.get());
        intervalEndTime = new AtomicLong();
        intervalEndTime.set(flexPfrV3Data.intervalEndTime.get());
    }

    @Override
    public FlexPfrV3TcaIntervalConcurrentData newInstance() {
        return new FlexPfrV3TcaIntervalConcurrentData();
    }

    @Override
    public FlexPfrV3TcaIntervalConcurrentData copy() {
        return new FlexPfrV3TcaIntervalConcurrentData(this);
    }

    @Override
    public void aggregateFlexIntervalData(FlexIntervalData flexIntervalData) {
        // Data of any other type is ignored rather than rejected, so mixing types in one merge
        // loses their counts silently.
        if (!(flexIntervalData instanceof FlexPfrV3TcaIntervalConcurrentData)) {
            return;
        }
        FlexPfrV3TcaIntervalConcurrentData flexPfrV3Data = (FlexPfrV3TcaIntervalConcurrentData) flexIntervalData;
        // Only the counters are summed; this instance keeps its own start and end times.
        entryCount.getAndAdd(flexPfrV3Data.entryCount.get());
        reasonLossRateCount.getAndAdd(flexPfrV3Data.reasonLossRateCount.get());
        reasonDelayCount.getAndAdd(flexPfrV3Data.reasonDelayCount.get());
        reasonJitterCount.getAndAdd(flexPfrV3Data.reasonJitterCount.get());
        reasonUnreachCount.getAndAdd(flexPfrV3Data.reasonUnreachCount.get());
    }

    @Override
    public void aggregate(InfoElementId infoElementId, long value) {
        // Do nothing here
        // do not count flows here
    }

    @Override
    public FlexIntervalData convertToFlexIntervalData(FlexAggregationAlgorithmDefinition flexAggregationDefinition) {
        FlexIntervalDataImpl flexIntervalData = new FlexIntervalDataImpl(flexAggregationDefinition);
        flexIntervalData.setEntryCount(getEntryCount());
        flexIntervalData.setIntervalStartTime(getIntervalStartTime());
        flexIntervalData.setIntervalEndTime(getIntervalEndTime());
        // The entry count is written twice, as the entry count and under TOTAL_FLOWS_EXP. The
        // latter is the field that aggregateDashboardCacheDataRecord adds up when such data is
        // read back.
        flexIntervalData.aggregate(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), getEntryCount());
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT.getId(), reasonLossRateCount.get());
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT.getId(), reasonDelayCount.get());
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT.getId(), reasonJitterCount.get());
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT.getId(), reasonUnreachCount.get());
        return flexIntervalData;
    }

    /**
     * Supports exactly the five ids written by convertToFlexIntervalData. Any other id, including
     * null, throws UnsupportedOperationException, since equals(null) is false for every check.
     */
    @Override
    public Long getAggregatedValue(final InfoElementId aggregatedInfoElementId) {
        // Loss
        if (SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT.getId().equals(aggregatedInfoElementId)) {
            return reasonLossRateCount.get();
        }
        // delay
        if (SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT.getId().equals(aggregatedInfoElementId)) {
            return reasonDelayCount.get();
        }
        // jitter
        if (SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT.getId().equals(aggregatedInfoElementId)) {
            return reasonJitterCount.get();
        }
        // unreach
        if (SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT.getId().equals(aggregatedInfoElementId)) {
            return reasonUnreachCount.get();
        }
        if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(aggregatedInfoElementId)) {
            return entryCount.get();
        }
        throw new UnsupportedOperationException("not supported: " + aggregatedInfoElementId);
    }

    /**
     * Long-term records already hold counts, so each one is added as it stands and a missing field
     * adds nothing. If a read throws InvalidDataException, the error is logged and counters added
     * before the failing field stay added, so a record can count in part.
     */
    private void aggregateDashboardCacheDataRecord(FlexDataRecord dataRecord) {
        try {
            // total flows
            final UnsignedLong entryCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.TOTAL_FLOWS_EXP);
            if (entryCount != null) {
                this.entryCount.getAndAdd(entryCount.longValue());
            }

            // loss
            final UnsignedInteger lossCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT);
            if (lossCount != null) {
                reasonLossRateCount.getAndAdd(lossCount.longValue());
            }

            // delay
            final UnsignedInteger delayCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT);
            if (delayCount != null) {
                reasonDelayCount.getAndAdd(delayCount.longValue());
            }

            // jitter
            final UnsignedInteger jitterCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT);
            if (jitterCount != null) {
                reasonJitterCount.getAndAdd(jitterCount.longValue());
            }

            // unreach
            final UnsignedInteger unreachCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT);
            if (unreachCount != null) {
                reasonUnreachCount.getAndAdd(unreachCount.longValue());
            }
        } catch (InvalidDataException e1) {
            LOGGER.error("unable to read data", e1);
        }

    }

    @Override
    public void aggregateDataRecord(FlexDataRecord dataRecord, boolean isUsingLongTermStore, Integer samplerMultiplier, MutableBoolean samplerMultiplierUsed) {

        // Picks the path by store type only; the sampler arguments do not affect the result.
        if (isUsingLongTermStore) {
            aggregateDashboardCacheDataRecord(dataRecord);
        } else {
            aggregateFlowstoreDataRecord(dataRecord);
        }
    }

    private void aggregateFlowstoreDataRecord(FlexDataRecord dataRecord) {
        // Only IPFIX selects the IPFIX elements; every other version falls through to the v9
        // elements.
        final FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        try {
            final InfoElement<UnsignedInteger> lossByteRateInfoElement;
            final InfoElement<UnsignedInteger> lossPktRateInfoElement;
            final InfoElement<UnsignedInteger> oneWayDelayInfoElement;
            final InfoElement<UnsignedInteger> jitterInfoElement;
            final InfoElement<ByteBuffer> unreachInfoElement;
            if (flowVersion == FlowVersion.IPFIX) {
                lossByteRateInfoElement = SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE;
                lossPktRateInfoElement = SnmpInfoElements.FRACTION_LOST;
                oneWayDelayInfoElement = SnmpInfoElements.ONE_WAY_DELAY;
                jitterInfoElement = SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN;
                unreachInfoElement = SnmpInfoElements.VENDOR4;
            } else {
                // version 9
                lossByteRateInfoElement = TRNS_CNT_BYTES_LOSS_RATE_V9;
                lossPktRateInfoElement = FRACTION_LOST_V9;
                oneWayDelayInfoElement = ONE_WAY_DELAY_V9;
                jitterInfoElement = JITTER_INTERARRIVAL_MEAN_V9;
                unreachInfoElement = UNREACHABILITY_V9;
            }

            // loss
            final UnsignedInteger bytesLoss = dataRecord.readFieldValueOrNull(lossByteRateInfoElement);
            final UnsignedInteger packetLoss = dataRecord.readFieldValueOrNull(lossPktRateInfoElement);
            // Loss counts at most once per record even when both rates qualify. A rate qualifies
            // when it is present, above zero and not flagged by Pfrv3Utils.isInvalidValue. For
            // example, bytesLoss 0 and packetLoss 5 adds 1 to the loss counter and 1 to
            // entryCount; bytesLoss 3 and packetLoss 5 also adds just 1 to each.
            if ((bytesLoss != null && bytesLoss.longValue() > 0 && !Pfrv3Utils.isInvalidValue(bytesLoss.longValue())) ||
                    (packetLoss != null && packetLoss.longValue() > 0 && !Pfrv3Utils.isInvalidValue(packetLoss.longValue()))) {
                // loss reach the threshold
                reasonLossRateCount.getAndIncrement();
                entryCount.getAndIncrement();
            }

            // delay
            final UnsignedInteger delay = dataRecord.readFieldValueOrNull(oneWayDelayInfoElement);
            // Same test as loss for a single field: present, positive and not flagged invalid.
            if (delay != null && delay.longValue() > 0 && !Pfrv3Utils.isInvalidValue(delay.longValue())) {
                // delay rate
                reasonDelayCount.getAndIncrement();
                entryCount.getAndIncrement();
            }

            // jitter
            final UnsignedInteger jitterMean = dataRecord.readFieldValueOrNull(jitterInfoElement);
            // Uses the mean inter-arrival jitter, with the same present, positive and valid test.
            if (jitterMean != null && jitterMean.longValue() > 0 && !Pfrv3Utils.isInvalidValue(jitterMean.longValue())) {
                // jitter rate
                reasonJitterCount.getAndIncrement();
                entryCount.getAndIncrement();
            }

            // unreach
            final ByteBuffer unreachByteBuffer = dataRecord.readFieldValueOrNull(unreachInfoElement);
            if (unreachByteBuffer != null) {
                // The raw buffer is decoded to an int and counts when above zero. Unlike the other
                // reasons, it is not passed through Pfrv3Utils.isInvalidValue.
                int unreach = FFDataHelper.byteBufferToInt(unreachByteBuffer);
                if (unreach > 0) {
                    // vendor4
                    reasonUnreachCount.getAndIncrement();
                    entryCount.getAndIncrement();
                }
            }
        } catch (InvalidDataException e1) {
            // Reasons checked before the failing read keep their increments, so a bad record may
            // add to some counters and not others.
            LOGGER.error("unable to read data", e1);
        }
    }

    /**
     * A plain overwrite: with concurrent callers, the last write wins.
     */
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

    /**
     * Intentionally empty: entryCount changes only in the constructors, aggregateFlexIntervalData
     * and the two record paths.
     */
    @Override
    public void addEntryCount() {
    }

    @Override
    public long getEntryCount() {
        return entryCount.get();
    }

    /**
     * Orders by entryCount alone. Data of another type compares as equal (0), so in a mixed set
     * such entries do not sort against this type.
     */
    @Override
    public int compareTo(FlexIntervalData object) {
        if (!(object instanceof FlexPfrV3TcaIntervalConcurrentData)) {
            return 0;
        }
        FlexPfrV3TcaIntervalConcurrentData thatObject = (FlexPfrV3TcaIntervalConcurrentData) object;
        return Long.compare(entryCount.get(), thatObject.entryCount.get());
    }

}
