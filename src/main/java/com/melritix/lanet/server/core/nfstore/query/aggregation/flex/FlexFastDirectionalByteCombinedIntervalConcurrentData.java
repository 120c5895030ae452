/*
 * Accumulates flow records for one aggregation interval into directional byte totals, a flow
 * count, application response-time (AVC) sums and media quality figures (jitter and packet loss).
 * All of its fields are atomics, so several threads can feed one instance. Each record goes
 * through aggregateDataRecord, which tries the AVC path first, then the media path, and only when
 * both decline adds bytes and exported flows through the basic path. The direction byte decides
 * whether a value counts as ingress, egress or both. Partial results are merged with
 * aggregateFlexIntervalData and read back one at a time through getAggregatedValue or all at once
 * through convertToFlexIntervalData. Each field is updated atomically on its own, but no lock
 * spans several fields, so a reader running alongside writers may see one counter updated and
 * another not yet.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.NFConstants;
import com.melritix.lanet.commons.core.netflow.NFNumberUtils;
import com.melritix.lanet.commons.core.netflow.avc.AvcStatistic;
import com.melritix.lanet.commons.core.netflow.avc.AvcStatistics;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataUtils;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.server.core.nfstore.query.aggregation.avc.AbstractAvcStatsAggregator;
import com.melritix.lanet.server.core.nfstore.query.aggregation.avc.AvcStatsAggregatorConcurrentImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FlexIntervalDataAggregator;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An instance starts empty, or with only an interval end time, and grows through the aggregate and
 * merge methods; copy gives a snapshot with its own AVC aggregator.
 */
public class FlexFastDirectionalByteCombinedIntervalConcurrentData implements FlexIntervalData {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Both AVC constants come from FlexFastDirectionalByteCombinedIntervalData, so the two classes
     * recognise the same statistics and start from the same default values.
     */
    private static final Set<AvcStatistic> SUPPORTED_AVC_STATISTICS = FlexFastDirectionalByteCombinedIntervalData.SUPPORTED_AVC_STATISTICS;
    private static final AvcStatistics DEFAULT_AVC_STATS = FlexFastDirectionalByteCombinedIntervalData.DEFAULT_AVC_STATS;

    /**
     * Each byte element is looked up once per flow version because IPFIX and NetFlow v9 records
     * carry it under version-specific definitions; getBytesBaseOnDirectionByte picks from these
     * pairs by the record template's version.
     */
    private static final InfoElement<UnsignedLong> IPFIX_OUT_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.OUT_BYTES);
    private static final InfoElement<UnsignedLong> NETFLOW_OUT_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUT_BYTES);

    private static final InfoElement<UnsignedLong> IPFIX_IN_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.IN_BYTES);
    private static final InfoElement<UnsignedLong> NETFLOW_IN_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IN_BYTES);
    /**
     * The exported-flow elements are read in aggregateBasicDataRecord, and their values are added
     * to entryCount rather than to a separate total.
     */
    private static final InfoElement<UnsignedLong> NETFLOW_TOTAL_FLOWS_EXP = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.TOTAL_FLOWS_EXP);
    private static final InfoElement<UnsignedLong> IPFIX_TOTAL_FLOWS_EXP = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.TOTAL_FLOWS_EXP);

    /**
     * Starting value of the four packet counters, before any media record or merge adds to them.
     */
    private static final int INVALID_INTEGER = -1;

    /**
     * Latest record time seen, updated through MaxValidIntegerLongOrInvalidFunction in
     * setLatestTimestamp; it starts at 0.
     */
    private final AtomicLong latestTimestamp = new AtomicLong();
    /**
     * Receives addEntryCount increments, each record's exported-flow total and the counts of
     * merged instances, so one value serves as both the entry count and the TOTAL_FLOWS_EXP total.
     */
    private final AtomicLong entryCount = new AtomicLong();
    /**
     * Byte totals per direction. A record with no usable direction adds the same value to both, so
     * the two totals can overlap.
     */
    private final AtomicLong ingressBytesAggregate = new AtomicLong();
    private final AtomicLong egressByteAggregate = new AtomicLong();
    /**
     * Set only by the int constructor, setIntervalEndTime or the copy constructor, and handed to
     * FlexIntervalDataImpl as its end time.
     */
    private final AtomicLong intervalEndTime = new AtomicLong();

    /**
     * Becomes true once any record or merged instance carried at least one supported AVC
     * statistic; convertToFlexIntervalData writes real AVC values only when it is true.
     */
    private final AtomicBoolean hasAvc = new AtomicBoolean();
    /**
     * Concurrent aggregator that owns all AVC sums; this class only forwards records to it and
     * reads its totals.
     */
    private final AbstractAvcStatsAggregator avcStats;

    /**
     * Becomes true once a record passes the checks in aggregateMedianetDataRecord or a merged
     * instance had it set; it gates the jitter and loss output of convertToFlexIntervalData.
     */
    private final AtomicBoolean hasMedianet = new AtomicBoolean();
    /**
     * The jitter maxima start at 4294967295L. aggregateMedianetDataRecord treats that same value
     * like an absent jitter field and substitutes it when jitter is missing under forced
     * aggregation.
     */
    private final AtomicLong ingressMaxJitterMean = new AtomicLong(4294967295L);
    private final AtomicLong egressMaxJitterMean = new AtomicLong(4294967295L);
    private final AtomicInteger ingressPacketLossCount = new AtomicInteger(INVALID_INTEGER);
    private final AtomicInteger ingressPacketExpectedCount = new AtomicInteger(INVALID_INTEGER);
    private final AtomicInteger egressPacketLossCount = new AtomicInteger(INVALID_INTEGER);
    private final AtomicInteger egressPacketExpectedCount = new AtomicInteger(INVALID_INTEGER);

    /**
     * Leaves intervalEndTime at 0; newInstance uses this constructor.
     */
    public FlexFastDirectionalByteCombinedIntervalConcurrentData() {
        avcStats = new AvcStatsAggregatorConcurrentImpl(DEFAULT_AVC_STATS, 4294967295L);
    }

    /**
     * The int end time is widened to long when it is stored.
     */
    public FlexFastDirectionalByteCombinedIntervalConcurrentData(final int intervalEndTime) {
        this.intervalEndTime.set(intervalEndTime);
        avcStats = new AvcStatsAggregatorConcurrentImpl(DEFAULT_AVC_STATS, 4294967295L);
    }

    /**
     * Snapshot copy. Each atomic is read separately, so copying while other threads write can
     * capture fields from slightly different moments.
     */
    public FlexFastDirectionalByteCombinedIntervalConcurrentData(final FlexFastDirectionalByteCombinedIntervalConcurrentData flexIntervalData) {
        this.latestTimestamp.set(flexIntervalData.latestTimestamp.get());
        this.entryCount.set(flexIntervalData.entryCount.get());
        this.ingressBytesAggregate.set(flexIntervalData.ingressBytesAggregate.get());
        this.egressByteAggregate.set(flexIntervalData.egressByteAggregate.get());
        this.intervalEndTime.set(flexIntervalData.intervalEndTime.get());
        this.hasAvc.set(flexIntervalData.hasAvc.get());

        // The AVC totals are rebuilt from the source's ten sums on top of DEFAULT_AVC_STATS and
        // placed in a new aggregator, so later writes to the source's aggregator do not reach the
        // copy.
        AvcStatistics initialValues = new AvcStatistics.Builder(DEFAULT_AVC_STATS)
            .withCountResponsesSum(flexIntervalData.avcStats.getCountResponsesSum())
            .withServerResponseTimeSum(flexIntervalData.avcStats.getServerResponseTimeSum())
            .withCountRetransmissionsSum(flexIntervalData.avcStats.getCountRetransmissionsSum())
            .withClientNetworkTimeSum(flexIntervalData.avcStats.getClientNetworkTimeSum())
            .withClientNetworkTimeNumSamples(flexIntervalData.avcStats.getClientNetworkTimeNumSamples())
            .withServerNetworkTimeSum(flexIntervalData.avcStats.getServerNetworkTimeSum())
            .withServerNetworkTimeNumSamples(flexIntervalData.avcStats.getServerNetworkTimeNumSamples())
            .withNetworkTimeSum(flexIntervalData.avcStats.getNetworkTimeSum())
            .withNetworkTimeNumSamples(flexIntervalData.avcStats.getNetworkTimeNumSamples())
            .withNewConnectionsSum(flexIntervalData.avcStats.getNewConnectionsSum())
            .build();
        avcStats = new AvcStatsAggregatorConcurrentImpl(initialValues, 4294967295L);
        // Media fields are copied raw, bypassing the set and add helpers, so the copy starts with
        // exactly the source's values, including untouched starting values.
        this.hasMedianet.set(flexIntervalData.hasMedianet.get());
        this.ingressMaxJitterMean.set(flexIntervalData.ingressMaxJitterMean.get());
        this.egressMaxJitterMean.set(flexIntervalData.egressMaxJitterMean.get());
        this.ingressPacketExpectedCount.set(flexIntervalData.ingressPacketExpectedCount.get());
        this.ingressPacketLossCount.set(flexIntervalData.ingressPacketLossCount.get());
        this.egressPacketExpectedCount.set(flexIntervalData.egressPacketExpectedCount.get());
        this.egressPacketLossCount.set(flexIntervalData.egressPacketLossCount.get());
    }

    @Override
    public FlexFastDirectionalByteCombinedIntervalConcurrentData newInstance() {
        // Returns an empty instance whose end time is 0; this instance's end time is not carried
        // over.
        return new FlexFastDirectionalByteCombinedIntervalConcurrentData();
    }

    @Override
    public FlexFastDirectionalByteCombinedIntervalConcurrentData copy() {
        return new FlexFastDirectionalByteCombinedIntervalConcurrentData(this);
    }

    /**
     * Builds a generic FlexIntervalDataImpl that holds every value this class tracks, keyed by
     * info element id. Timestamp, both byte totals and the flow count are always written, and are
     * 0 if nothing was aggregated.
     */
    @Override
    public FlexIntervalData convertToFlexIntervalData(FlexAggregationAlgorithmDefinition flexAggregationDefinition) {
        final FlexIntervalDataImpl flexIntervalDataImpl = new FlexIntervalDataImpl(flexAggregationDefinition, true, intervalEndTime.get());
        flexIntervalDataImpl.aggregate(SnmpInfoElements.LIVEACTION_TIME.getId(), this.latestTimestamp.get());
        flexIntervalDataImpl.aggregate(SnmpInfoElements.OUT_BYTES.getId(), this.egressByteAggregate.get());
        flexIntervalDataImpl.aggregate(SnmpInfoElements.IN_BYTES.getId(), this.ingressBytesAggregate.get());
        flexIntervalDataImpl.aggregate(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), getEntryCount());

        // Without AVC data, every AVC slot gets 4294967295L instead of the aggregator's sums, so
        // an interval with no AVC records never shows a computed total there.
        if (hasAvc.get()) {
            flexIntervalDataImpl.aggregate(AvcStatistic.COUNT_RESPONSES_SUM.getAggregationInfoElementId(), getSumCountResponses());
            flexIntervalDataImpl.aggregate(AvcStatistic.SERVER_RESPONSE_TIME_SUM.getAggregationInfoElementId(), getSumServerResponseTime());
            flexIntervalDataImpl.aggregate(AvcStatistic.COUNT_RETRANSMISSIONS_SUM.getAggregationInfoElementId(), getSumCountRetransmission());
            flexIntervalDataImpl.aggregate(AvcStatistic.CLIENT_NETWORK_TIME_SUM.getAggregationInfoElementId(), getClientDelay());
            flexIntervalDataImpl.aggregate(AvcStatistic.CLIENT_NETWORK_TIME_NUM_SAMPLES.getAggregationInfoElementId(), getClientNetworkTimeNumSamples());
            flexIntervalDataImpl.aggregate(AvcStatistic.SERVER_NETWORK_TIME_SUM.getAggregationInfoElementId(), getServerDelay());
            flexIntervalDataImpl.aggregate(AvcStatistic.SERVER_NETWORK_TIME_NUM_SAMPLES.getAggregationInfoElementId(), getServerNetworkTimeNumSamples());
            flexIntervalDataImpl.aggregate(AvcStatistic.NETWORK_TIME_SUM.getAggregationInfoElementId(), getNetworkDelay());
            flexIntervalDataImpl.aggregate(AvcStatistic.NETWORK_TIME_NUM_SAMPLES.getAggregationInfoElementId(), getNetworkTimeNumSamples());
            flexIntervalDataImpl.aggregate(AvcStatistic.NEW_CONNECTIONS_SUM.getAggregationInfoElementId(), getNumSessions());
            // The averages come from the aggregator as doubles and are rounded to the nearest
            // long, so 12.5 becomes 13 with Math.round.
            flexIntervalDataImpl.aggregate(SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(), Math.round(getAvgServerResponseTime()));
            flexIntervalDataImpl.aggregate(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId(), Math.round(getAvgNetworkDelay()));
        } else {
            flexIntervalDataImpl.aggregate(AvcStatistic.COUNT_RESPONSES_SUM.getAggregationInfoElementId(), 4294967295L);
            flexIntervalDataImpl.aggregate(AvcStatistic.SERVER_RESPONSE_TIME_SUM.getAggregationInfoElementId(), 4294967295L);
            flexIntervalDataImpl.aggregate(AvcStatistic.COUNT_RETRANSMISSIONS_SUM.getAggregationInfoElementId(), 4294967295L);
            flexIntervalDataImpl.aggregate(AvcStatistic.CLIENT_NETWORK_TIME_SUM.getAggregationInfoElementId(), 4294967295L);
            flexIntervalDataImpl.aggregate(AvcStatistic.CLIENT_NETWORK_TIME_NUM_SAMPLES.getAggregationInfoElementId(), 4294967295L);
            flexIntervalDataImpl.aggregate(AvcStatistic.SERVER_NETWORK_TIME_SUM.getAggregationInfoElementId(), 4294967295L);
            flexIntervalDataImpl.aggregate(AvcStatistic.SERVER_NETWORK_TIME_NUM_SAMPLES.getAggregationInfoElementId(), 4294967295L);
            flexIntervalDataImpl.aggregate(AvcStatistic.NETWORK_TIME_SUM.getAggregationInfoElementId(), 4294967295L);
            flexIntervalDataImpl.aggregate(AvcStatistic.NETWORK_TIME_NUM_SAMPLES.getAggregationInfoElementId(), 4294967295L);
            flexIntervalDataImpl.aggregate(AvcStatistic.NEW_CONNECTIONS_SUM.getAggregationInfoElementId(), 4294967295L);
            flexIntervalDataImpl.aggregate(SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(), 4294967295L);
            flexIntervalDataImpl.aggregate(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId(), 4294967295L);
        }

        // Jitter and loss follow the same rule as AVC: real values only once hasMedianet is set,
        // otherwise 4294967295L in every slot. Unprefixed elements carry the egress figures and
        // the LIVEACTION ingress elements carry the ingress ones, as in getAggregatedValue.
        if (hasMedianet.get()) {
            flexIntervalDataImpl.aggregate(SnmpInfoElements.LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS.getId(), getIngressMaxJitterMean());
            flexIntervalDataImpl.aggregate(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(), getEgressMaxJitterMean());
            flexIntervalDataImpl.aggregate(SnmpInfoElements.LIVEACTION_PACKET_EXPECTED_COUNT_INGRESS.getId(), getIngressPacketExpectedCount());
            flexIntervalDataImpl.aggregate(SnmpInfoElements.LIVEACTION_PACKET_LOSS_COUNT_INGRESS.getId(), getIngressPacketLossCount());
            // Loss fractions are stored as percent times 100, rounded; 3 lost out of 200 expected
            // gives 150.
            flexIntervalDataImpl.aggregate(SnmpInfoElements.LIVEACTION_FRACTION_LOST_INGRESS.getId(), Math.round(getIngressAvgPacketLossPercentage()));
            flexIntervalDataImpl.aggregate(SnmpInfoElements.PACKET_EXPECTED_COUNT.getId(), getEgressPacketExpectedCount());
            flexIntervalDataImpl.aggregate(SnmpInfoElements.PACKET_LOSS_COUNT.getId(), getEgressPacketLossCount());
            flexIntervalDataImpl.aggregate(SnmpInfoElements.FRACTION_LOST.getId(), Math.round(getEgressAvgPacketLossPercentage()));
        } else {
            flexIntervalDataImpl.aggregate(SnmpInfoElements.LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS.getId(), 4294967295L);
            flexIntervalDataImpl.aggregate(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(), 4294967295L);
            flexIntervalDataImpl.aggregate(SnmpInfoElements.LIVEACTION_PACKET_EXPECTED_COUNT_INGRESS.getId(), 4294967295L);
            flexIntervalDataImpl.aggregate(SnmpInfoElements.LIVEACTION_PACKET_LOSS_COUNT_INGRESS.getId(), 4294967295L);
            flexIntervalDataImpl.aggregate(SnmpInfoElements.LIVEACTION_FRACTION_LOST_INGRESS.getId(), 4294967295L);
            flexIntervalDataImpl.aggregate(SnmpInfoElements.PACKET_EXPECTED_COUNT.getId(), 4294967295L);
            flexIntervalDataImpl.aggregate(SnmpInfoElements.PACKET_LOSS_COUNT.getId(), 4294967295L);
            flexIntervalDataImpl.aggregate(SnmpInfoElements.FRACTION_LOST.getId(), 4294967295L);
        }
        return flexIntervalDataImpl;
    }

    /**
     * Sends one record down exactly one of three paths after always taking its timestamp. A record
     * with any supported AVC statistic counts only toward AVC. A record that passes the media
     * checks counts only toward jitter and loss. Only a record that is neither adds bytes and
     * exported flows. So the bytes of an AVC or media record never reach the byte totals.
     */
    @Override
    public void aggregateDataRecord(FlexDataRecord dataRecord, boolean isUsingLongTermStore, Integer samplerMultiplier, MutableBoolean samplerMultiplierUsed) {
        this.setLatestTimestamp(dataRecord.getTimeMillis());

        // AVC is tried first because its result decides whether the other two paths run at all.
        boolean isAvcData = aggregateAvcDataRecord(dataRecord);
        Byte direction = null;
        boolean readDirection = false;
        boolean isMedianetData = false;

        // Direction is read once for the media path and reused for the basic path. Media
        // aggregation always runs unforced from here, so the ingress-only elements in
        // aggregateMedianetDataRecord are not read through this path.
        if (!isAvcData) {
            direction = processDirection(dataRecord);
            readDirection = true;
            isMedianetData = aggregateMedianetDataRecord(dataRecord, direction, isUsingLongTermStore, false);
        }

        if (!isMedianetData && !isAvcData) {
            if (!readDirection) {
                direction = processDirection(dataRecord);
            }
            aggregateBasicDataRecord(dataRecord, direction, isUsingLongTermStore);
        }
    }

    /**
     * Reads the direction element that matches the record's flow version and returns its unsigned
     * value. It returns null when the field is absent or cannot be decoded, and the decode error
     * is logged rather than thrown.
     */
    public Byte processDirection(final FlexDataRecord dataRecord) {
        final FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        final InfoElement<UnsignedByte> directionInfoElementToGet = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.DIRECTION : SnmpInfoElementsV9.DIRECTION;
        try {
            final UnsignedByte readFieldOrNull = dataRecord.readFieldValueOrNull(directionInfoElementToGet);
            if (readFieldOrNull == null) {
                return null;
            } else {
                return readFieldOrNull.getUnsignedValue();
            }
        } catch (final InvalidDataException e1) {
            LOGGER.error("invalid byte data", e1);
            // cannot read direction value
            return null;
        }
    }

    /**
     * Adds a plain record's bytes to the totals chosen by direction and its exported-flow count to
     * entryCount. Direction 0 adds to ingress using the IN-first lookup, and 1 adds to egress
     * using the OUT-first lookup. Null or any other value, such as 2, adds the OUT-first value to
     * both, so OUT_BYTES 1000 with no direction raises ingress and egress by 1000 each.
     */
    public void aggregateBasicDataRecord(FlexDataRecord dataRecord, final Byte processedDirection, boolean isUsingLongTermStore) {
        FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        boolean isIpfix = flowVersion == FlowVersion.IPFIX;
        Byte direction = processedDirection;
        // A null direction is read again from the record, so callers may pass null instead of
        // calling processDirection first.
        if (direction == null) {
            final InfoElement<UnsignedByte> directionInfoElementToGet = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.DIRECTION : SnmpInfoElementsV9.DIRECTION;
            try {
                final UnsignedByte readFieldOrNull = dataRecord.readFieldValueOrNull(directionInfoElementToGet);
                if (readFieldOrNull != null) {
                    direction = readFieldOrNull.getUnsignedValue();
                }
            } catch (final InvalidDataException e1) {
                LOGGER.error("invalid byte data", e1);
                // cannot read direction value
            }
        }

        if (direction != null && (direction == 0)) {
            aggregateIngressByte(getBytesBaseOnDirectionByte(flowVersion, dataRecord, SnmpInfoElements.IN_BYTES.getId()));
        } else if (direction != null && (direction == 1)) {
            aggregateEgressByte(getBytesBaseOnDirectionByte(flowVersion, dataRecord, SnmpInfoElements.OUT_BYTES.getId()));
        } else {
            final long byteValue = getBytesBaseOnDirectionByte(flowVersion, dataRecord, SnmpInfoElements.OUT_BYTES.getId());
            aggregateIngressByte(byteValue);
            aggregateEgressByte(byteValue);
        }

        // NetFlow v9 is the default and only IPFIX switches the element, so any other flow version
        // reads the v9 exported-flow element.
        InfoElement<UnsignedLong> infoElementToGet;
        infoElementToGet = NETFLOW_TOTAL_FLOWS_EXP;
        if (isIpfix) {
            infoElementToGet = IPFIX_TOTAL_FLOWS_EXP;
        }

        try {
            UnsignedLong longValue = dataRecord.readFieldValueOrNull(infoElementToGet);
            // A record without the exported-flow field leaves entryCount unchanged. On a decode
            // error the error is logged and the bytes already added stay in the totals.
            if (longValue != null) {
                this.aggregateFlows(longValue.longValue());
            }
        } catch (InvalidDataException e) {
            LOGGER.error("invalid byte data", e);
        }

    }

    /**
     * Adds one record's jitter and packet loss figures to the media fields for its direction and
     * returns whether it did. Unforced, the record must carry a jitter value other than
     * 4294967295L. Unless isUsingLongTermStore is set, it must also carry an RTP SSRC that is
     * nonzero and not 4294967295L. A record that fails either check changes nothing and returns
     * false. forceAggregationWithMissing skips both checks and, for direction 0, reads the
     * ingress-specific elements.
     */
    public boolean aggregateMedianetDataRecord(FlexDataRecord dataRecord, final Byte direction, boolean isUsingLongTermStore, final boolean forceAggregationWithMissing) {
        FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        boolean isIpfix = flowVersion == FlowVersion.IPFIX;

        // The ingress jitter element is chosen only under forcing with direction 0, and the
        // NetFlow v9 branch below replaces it with the v9 jitter element, so for v9 records the
        // ingress jitter element is not read here.
        InfoElement<UnsignedInteger> jitterMeanInfoElement = forceAggregationWithMissing && direction != null && direction == 0 ? SnmpInfoElements.LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS
                : SnmpInfoElements.INTERARRIVAL_JITTER_MEAN;
        InfoElement<UnsignedInteger> rtpSsrcInfoElement = SnmpInfoElements.RTP_SSRC;
        if (!isIpfix) {
            jitterMeanInfoElement = SnmpInfoElementsV9.INTERARRIVAL_JITTER_MEAN;
            rtpSsrcInfoElement = SnmpInfoElementsV9.RTP_SSRC;
        }

        try {
            UnsignedInteger jitterMeanUnsignedInteger = dataRecord.readFieldValueOrNull(jitterMeanInfoElement);

            if (!forceAggregationWithMissing) {
                if (jitterMeanUnsignedInteger == null || jitterMeanUnsignedInteger.longValue() == 4294967295L) {
                    return false;
                }
            }

            UnsignedInteger rtpSsrcUnsignedInteger = dataRecord.readFieldValueOrNull(rtpSsrcInfoElement);
            if (!isUsingLongTermStore && !forceAggregationWithMissing) {
                if (rtpSsrcUnsignedInteger == null || (rtpSsrcUnsignedInteger.intValue() == 0) || rtpSsrcUnsignedInteger.longValue() == 4294967295L) {
                    return false;
                }
            }

            // Passing the checks is enough to mark the interval as having media data.
            hasMedianet.set(true);

            // Each count is narrowed to int by a cast, which keeps only the low 32 bits of the
            // long the helper returns.
            int packetLossCount;
            if (forceAggregationWithMissing && direction != null && direction == 0) {
                packetLossCount = (int) FlexIntervalDataAggregator.getIntValue(dataRecord, SnmpInfoElements.getInfoElement(flowVersion, SnmpInfoElements.LIVEACTION_PACKET_LOSS_COUNT_INGRESS));
            } else {
                packetLossCount = (int) NetFlowEntryBusinessLogic.getPacketLossCount(dataRecord).longValue();
            }

            InfoElement<UnsignedInteger> packetExpectedCountElement = forceAggregationWithMissing && direction != null && direction == 0 ? SnmpInfoElements.LIVEACTION_PACKET_EXPECTED_COUNT_INGRESS
                    : SnmpInfoElements.PACKET_EXPECTED_COUNT;

            int packetExpectedCount = (int) FlexIntervalDataAggregator.getIntValue(dataRecord, SnmpInfoElements.getInfoElement(flowVersion, packetExpectedCountElement));
            // Under forcing, a missing jitter field becomes 4294967295L, the same value the jitter
            // maxima start from.
            long jitterMean = jitterMeanUnsignedInteger != null ? jitterMeanUnsignedInteger.longValue() : 4294967295L;
            // Direction splits the same way as in the byte path: 0 feeds ingress, 1 feeds egress,
            // and null or any other value feeds both sides with the same figures.
            if (direction != null && direction == 0) {
                setIngressMaxJitterMean(jitterMean);
                addIngressPacketLossCount(packetLossCount);
                addIngressPacketExpectedCount(packetExpectedCount);
            } else if (direction != null && direction == 1) {
                setEgressMaxJitterMean(jitterMean);
                addEgressPacketLossCount(packetLossCount);
                addEgressPacketExpectedCount(packetExpectedCount);
            } else {
                setIngressMaxJitterMean(jitterMean);
                setEgressMaxJitterMean(jitterMean);
                addIngressPacketLossCount(packetLossCount);
                addIngressPacketExpectedCount(packetExpectedCount);
                addEgressPacketLossCount(packetLossCount);
                addEgressPacketExpectedCount(packetExpectedCount);

            }
        } catch (InvalidDataException e) {
            // A decode error is logged and reported as not aggregated, so aggregateDataRecord then
            // sends the same record down the basic byte path.
            LOGGER.error("invalid byte data", e);
            return false;
        }
        return true;
    }

    /**
     * Hands the raw record to the AVC aggregator, which returns the supported statistics it did
     * not find. The record counts as AVC when at least one was found. With N supported statistics,
     * N missing returns false, while N-1 missing returns true and sets hasAvc.
     */
    public boolean aggregateAvcDataRecord(final FlexDataRecord dataRecord) {
        ValidationUtils.checkNull(dataRecord);

        final Set<AvcStatistic> missingStatistics = avcStats.addAvcStatisticsFromDataRecord2(dataRecord.getDataRecord(), SUPPORTED_AVC_STATISTICS);

        if (missingStatistics.size() < SUPPORTED_AVC_STATISTICS.size()) {
            hasAvc.set(true);
            return true;
        }
        return false;
    }

    /**
     * Reads a byte count for the requested side with fallbacks. For OUT_BYTES it tries out bytes,
     * then in bytes, then in-permanent bytes, then the sum of ART client and server bytes;
     * IN_BYTES swaps the first two. A v9 record asked for OUT_BYTES that holds only in bytes of
     * 500 returns 500. The result is 0 when none is present, when only one of the two ART elements
     * is present, or when the id matches neither side.
     */
    private long getBytesBaseOnDirectionByte(FlowVersion flowVersion, final FlexDataRecord dataRecord, final InfoElementId infoElementId) {

        if (SnmpInfoElements.OUT_BYTES.getId().equals(infoElementId)) {
            InfoElement<UnsignedLong> infoElementToGet = NETFLOW_OUT_BYTES;
            if (flowVersion == FlowVersion.IPFIX) {
                infoElementToGet = IPFIX_OUT_BYTES;
            }
            // Each fallback step checks presence with hasInfoElementId before moving on, so the
            // element read at the end of the branch is the first one in the chain that the record
            // carries.
            if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
                infoElementToGet = NETFLOW_IN_BYTES;
                if (FlowVersion.IPFIX.equals(flowVersion)) {
                    infoElementToGet = IPFIX_IN_BYTES;
                }
                if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
                    infoElementToGet = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.IN_PERMANENT_BYTES : SnmpInfoElementsV9.IN_PERMANENT_BYTES;
                    if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
                        final InfoElement<UnsignedLong> artClientBytesInfoElement = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.ART_CLIENT_BYTES : SnmpInfoElementsV9.ART_CLIENT_BYTES;
                        final InfoElement<UnsignedLong> artServerBytesInfoElement = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.ART_SERVER_BYTES : SnmpInfoElementsV9.ART_SERVER_BYTES;
                        if (!dataRecord.hasInfoElementId(artClientBytesInfoElement.getId()) || !dataRecord.hasInfoElementId(artServerBytesInfoElement.getId())) {
                            return 0L;
                        } else {
                            // The ART client and server values are added as longs. If either read
                            // fails, the error is logged and control falls to the read below with
                            // the in-permanent element, which the presence check above found
                            // missing.
                            try {
                                final UnsignedLong clientBytesValue = dataRecord.readFieldValue(artClientBytesInfoElement);
                                final UnsignedLong serverBytesValue = dataRecord.readFieldValue(artServerBytesInfoElement);
                                return (clientBytesValue.longValue()) + (serverBytesValue.longValue());
                            } catch (InvalidDataException | NoSuchFieldException e) {
                                LOGGER.error("invalid byte data", e);
                            }
                        }
                    }
                }
            }

            // If this read fails, the error is logged and control passes the IN_BYTES branch,
            // whose id test is false, to the final return of 0.
            try {
                final UnsignedLong longValue = dataRecord.readFieldValue(infoElementToGet);
                return longValue.longValue();
            } catch (InvalidDataException | NoSuchFieldException e) {
                LOGGER.error("invalid byte data", e);
            }
        }
        // Mirror of the OUT_BYTES branch with in bytes tried first; here a failed final read
        // returns 0 directly.
        if (SnmpInfoElements.IN_BYTES.getId().equals(infoElementId)) {
            InfoElement<UnsignedLong> infoElementToGet = NETFLOW_IN_BYTES;
            if (flowVersion == FlowVersion.IPFIX) {
                infoElementToGet = IPFIX_IN_BYTES;
            }
            if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
                infoElementToGet = NETFLOW_OUT_BYTES;
                if (FlowVersion.IPFIX.equals(flowVersion)) {
                    infoElementToGet = IPFIX_OUT_BYTES;
                }
                if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
                    infoElementToGet = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.IN_PERMANENT_BYTES : SnmpInfoElementsV9.IN_PERMANENT_BYTES;
                    if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
                        final InfoElement<UnsignedLong> artClientBytesInfoElement = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.ART_CLIENT_BYTES : SnmpInfoElementsV9.ART_CLIENT_BYTES;
                        final InfoElement<UnsignedLong> artServerBytesInfoElement = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.ART_SERVER_BYTES : SnmpInfoElementsV9.ART_SERVER_BYTES;
                        if (!dataRecord.hasInfoElementId(artClientBytesInfoElement.getId()) || !dataRecord.hasInfoElementId(artServerBytesInfoElement.getId())) {
                            return 0L;
                        } else {
                            try {
                                final UnsignedLong clientBytesValue = dataRecord.readFieldValue(artClientBytesInfoElement);
                                final UnsignedLong serverBytesValue = dataRecord.readFieldValue(artServerBytesInfoElement);
                                return (clientBytesValue.longValue()) + (serverBytesValue.longValue());
                            } catch (InvalidDataException | NoSuchFieldException e) {
                                LOGGER.error("invalid byte data", e);
                            }
                        }
                    }
                }
            }
            try {
                final UnsignedLong longValue = dataRecord.readFieldValue(infoElementToGet);
                return longValue.longValue();
            } catch (InvalidDataException | NoSuchFieldException e) {
                LOGGER.error("invalid byte data", e);
                return 0;
            }
        }
        return 0L;
    }

    /**
     * Merges another instance of this class into this one and silently ignores any other
     * FlexIntervalData type. Byte and entry totals are summed and flags are ORed. The timestamp
     * and jitter maxima go through the same update functions as single records, and the packet
     * counters through the same add functions. The other instance is read field by field without a
     * lock, so merging a source that is still being written can mix old and new values.
     */
    @Override
    public void aggregateFlexIntervalData(final FlexIntervalData flexIntervalData) {
        if (!(flexIntervalData instanceof FlexFastDirectionalByteCombinedIntervalConcurrentData)) {
            return;
        }

        final FlexFastDirectionalByteCombinedIntervalConcurrentData flexIntervalDataImpl = (FlexFastDirectionalByteCombinedIntervalConcurrentData) flexIntervalData;
        this.setLatestTimestamp(flexIntervalDataImpl.latestTimestamp.get());
        this.entryCount.getAndAdd(flexIntervalDataImpl.entryCount.get());
        this.ingressBytesAggregate.getAndAdd(flexIntervalDataImpl.ingressBytesAggregate.get());
        this.egressByteAggregate.getAndAdd(flexIntervalDataImpl.egressByteAggregate.get());
        // Flags only go from false to true; a merge never clears them.
        if (!hasAvc.get() && flexIntervalDataImpl.hasAvc.get()) {
            hasAvc.set(true);
        }
        if (!hasMedianet.get() && flexIntervalDataImpl.hasMedianet.get()) {
            hasMedianet.set(true);
        }
        // The other side's ten AVC sums are packed onto DEFAULT_AVC_STATS and added through
        // addAvcStatistics, the same shape the copy constructor builds.
        avcStats.addAvcStatistics(new AvcStatistics.Builder(DEFAULT_AVC_STATS)
                .withCountResponsesSum(flexIntervalDataImpl.avcStats.getCountResponsesSum())
                .withServerResponseTimeSum(flexIntervalDataImpl.avcStats.getServerResponseTimeSum())
                .withCountRetransmissionsSum(flexIntervalDataImpl.avcStats.getCountRetransmissionsSum())
                .withClientNetworkTimeSum(flexIntervalDataImpl.avcStats.getClientNetworkTimeSum())
                .withClientNetworkTimeNumSamples(flexIntervalDataImpl.avcStats.getClientNetworkTimeNumSamples())
                .withServerNetworkTimeSum(flexIntervalDataImpl.avcStats.getServerNetworkTimeSum())
                .withServerNetworkTimeNumSamples(flexIntervalDataImpl.avcStats.getServerNetworkTimeNumSamples())
                .withNetworkTimeSum(flexIntervalDataImpl.avcStats.getNetworkTimeSum())
                .withNetworkTimeNumSamples(flexIntervalDataImpl.avcStats.getNetworkTimeNumSamples())
                .withNewConnectionsSum(flexIntervalDataImpl.avcStats.getNewConnectionsSum())
                .build()
        );
        setIngressMaxJitterMean(flexIntervalDataImpl.ingressMaxJitterMean.get());
        setEgressMaxJitterMean(flexIntervalDataImpl.egressMaxJitterMean.get());
        addIngressPacketExpectedCount(flexIntervalDataImpl.ingressPacketExpectedCount.get());
        addIngressPacketLossCount(flexIntervalDataImpl.ingressPacketLossCount.get());
        addEgressPacketExpectedCount(flexIntervalDataImpl.egressPacketExpectedCount.get());
        addEgressPacketLossCount(flexIntervalDataImpl.egressPacketLossCount.get());
    }

    /**
     * Overwrites the count, discarding any entries and exported flows already added to it.
     */
    public void setEntryCount(final long entryCount) {
        this.entryCount.set(entryCount);
    }

    @Override
    public void addEntryCount() {
        // One increment per entry; exported-flow totals arrive separately through aggregateFlows
        // and aggregate.
        this.entryCount.getAndIncrement();
    }

    @Override
    public long getEntryCount() {
        return entryCount.get();
    }

    @Override
    public void setIntervalStartTime(long intervalStartTime) {
        // start time is not tracked
    }

    /**
     * Always 0 because setIntervalStartTime discards its value.
     */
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

    /**
     * Plain atomic adds with no range check, so a sum past Long.MAX_VALUE wraps to a negative
     * value.
     */
    private void aggregateIngressByte(final long value) {
        this.ingressBytesAggregate.getAndAdd(value);
    }

    private void aggregateEgressByte(final long value) {
        this.egressByteAggregate.getAndAdd(value);
    }

    private void aggregateFlows(long value) {
        this.entryCount.getAndAdd(value);
    }

    public void setLatestTimestamp(final long timestamp) {
        // Records and merges both update the timestamp through
        // MaxValidIntegerLongOrInvalidFunction, so the stored value follows that function's rule
        // rather than simply the last call.
        this.latestTimestamp.getAndUpdate(new FlexIntervalDataUtils.MaxValidIntegerLongOrInvalidFunction(timestamp));
    }

    public long getSumCountRetransmission() {
        // These AVC getters read avcStats directly and return whatever the aggregator holds,
        // including its starting values when no AVC record arrived.
        return avcStats.getCountRetransmissionsSum();
    }

    public long getNumSessions() {
        return avcStats.getNewConnectionsSum();
    }

    public long getSumCountResponses() {
        return avcStats.getCountResponsesSum();
    }

    public long getClientDelay() {
        return avcStats.getClientNetworkTimeSum();
    }

    public long getNetworkDelay() {
        return avcStats.getNetworkTimeSum();
    }

    public long getServerDelay() {
        return avcStats.getServerNetworkTimeSum();
    }

    /**
     * Averages are computed by the aggregator; convertToFlexIntervalData and getAggregatedValue
     * round them to whole numbers.
     */
    public double getAvgNetworkDelay() {
        return avcStats.getNetworkDelayAvg();
    }

    public long getSumServerResponseTime() {
        return avcStats.getServerResponseTimeSum();
    }

    /**
     * The aggregator's application-delay average is the value reported under the
     * server-response-time average element.
     */
    public double getAvgServerResponseTime() {
        return avcStats.getApplicationDelayAvg();
    }

    public long getServerNetworkTimeNumSamples() {
        return avcStats.getServerNetworkTimeNumSamples();
    }

    public long getClientNetworkTimeNumSamples() {
        return avcStats.getClientNetworkTimeNumSamples();
    }

    public long getNetworkTimeNumSamples() {
        return avcStats.getNetworkTimeNumSamples();
    }

    /**
     * Jitter setters combine values through getAndUpdate with
     * MaxValidIntegerLongOrInvalidFunction, which reapplies the function on contention, so
     * concurrent calls from several threads do not overwrite each other.
     */
    public void setEgressMaxJitterMean(final long egressMaxJitterMean) {
        this.egressMaxJitterMean.getAndUpdate(new FlexIntervalDataUtils.MaxValidIntegerLongOrInvalidFunction(egressMaxJitterMean));
    }

    public long getEgressMaxJitterMean() {
        return egressMaxJitterMean.get();
    }

    public void setIngressMaxJitterMean(final long ingressMaxJitterMean) {
        this.ingressMaxJitterMean.getAndUpdate(new FlexIntervalDataUtils.MaxValidIntegerLongOrInvalidFunction(ingressMaxJitterMean));
    }

    public long getIngressMaxJitterMean() {
        return ingressMaxJitterMean.get();
    }

    public void addIngressPacketLossCount(final int ingressPacketLossCount) {
        // Packet counters combine values through SumValidIntsOrInvalidFunction inside
        // getAndUpdate; because the parameter is an int, callers narrow larger counts before
        // calling.
        this.ingressPacketLossCount.getAndUpdate(new FlexIntervalDataUtils.SumValidIntsOrInvalidFunction(ingressPacketLossCount));
    }

    /**
     * Getters widen the int counter to long for the generic interface.
     */
    public long getIngressPacketLossCount() {
        return ingressPacketLossCount.get();
    }


    public void addIngressPacketExpectedCount(final int ingressPacketExpectedCount) {
        this.ingressPacketExpectedCount.getAndUpdate(new FlexIntervalDataUtils.SumValidIntsOrInvalidFunction(ingressPacketExpectedCount));
    }

    public long getIngressPacketExpectedCount() {
        return ingressPacketExpectedCount.get();
    }

    /**
     * Returns loss as percent times 100, computed as loss divided by expected, times 100, times
     * 100. With 3 lost out of 200 expected, 0.015 becomes 150.0. If NFNumberUtils.isInvalid flags
     * either counter, the result is 4294967295.0. An expected count of 0 gives 0 instead of
     * dividing.
     */
    public double getIngressAvgPacketLossPercentage() {
        long thisIngressPacketExpectedCount = getIngressPacketExpectedCount();
        long thisIngressPacketLossCount = getIngressPacketLossCount();

        boolean isInvalid = NFNumberUtils.isInvalid(thisIngressPacketLossCount);
        isInvalid |= NFNumberUtils.isInvalid(thisIngressPacketExpectedCount);
        if (isInvalid) {
            return 4294967295.0;
        }

        double ingressAvgPacketLossPercentage = thisIngressPacketExpectedCount == 0 ? 0 : ((double) thisIngressPacketLossCount / (double) thisIngressPacketExpectedCount);
        return ingressAvgPacketLossPercentage * 100 * 100; // *100 to convert to percentage and *100 to round out
    }


    public void addEgressPacketLossCount(final int egressPacketLossCount) {
        this.egressPacketLossCount.getAndUpdate(new FlexIntervalDataUtils.SumValidIntsOrInvalidFunction(egressPacketLossCount));
    }

    public long getEgressPacketLossCount() {
        return egressPacketLossCount.get();
    }

    public void addEgressPacketExpectedCount(final int egressPacketExpectedCount) {
        this.egressPacketExpectedCount.getAndUpdate(new FlexIntervalDataUtils.SumValidIntsOrInvalidFunction(egressPacketExpectedCount));
    }

    public long getEgressPacketExpectedCount() {
        return egressPacketExpectedCount.get();
    }

    /**
     * Same computation over the egress counters.
     */
    public double getEgressAvgPacketLossPercentage() {
        long thisEgressPacketExpectedCount = getEgressPacketExpectedCount();
        long thisEgressPacketLossCount = getEgressPacketLossCount();

        boolean isInvalid = NFNumberUtils.isInvalid(thisEgressPacketLossCount);
        isInvalid |= NFNumberUtils.isInvalid(thisEgressPacketExpectedCount);
        if (isInvalid) {
            return 4294967295.0;
        }
        double egressAvgPacketLossPercentage = thisEgressPacketExpectedCount == 0 ? 0 : ((double) thisEgressPacketLossCount / (double) thisEgressPacketExpectedCount);
        return egressAvgPacketLossPercentage * 100 * 100; // *100 to convert to percentage and *100 to round out
    }

    @Override
    public void aggregate(final InfoElementId infoElementId, final long value) {
        if (SnmpInfoElements.IN_BYTES.getId().equals(infoElementId)) {
            this.aggregateIngressByte(value);
        } else if (SnmpInfoElements.OUT_BYTES.getId().equals(infoElementId)) {
            this.aggregateEgressByte(value);
        } else if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(infoElementId)) {
            this.aggregateFlows(value);
        } else if (SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId().equals(infoElementId)) {
            avcStats.addCountRetransmissions(value);
        }
    }

    @Override
    public Long getAggregatedValue(final InfoElementId aggregatedInfoElementId) {
        ValidationUtils.checkNull(aggregatedInfoElementId);

        final InfoElementId remappedInfoElementId = NFConstants.AVC_INFO_ELEMENT_AGGREGATION_MAPPING.getOrDefault(aggregatedInfoElementId, aggregatedInfoElementId);

        if (SnmpInfoElements.LIVEACTION_TIME.getId().equals(remappedInfoElementId)) {
            return latestTimestamp.get();
        } else if (SnmpInfoElements.IN_BYTES.getId().equals(remappedInfoElementId)) {
            return ingressBytesAggregate.get();
        } else if (SnmpInfoElements.OUT_BYTES.getId().equals(remappedInfoElementId)) {
            return egressByteAggregate.get();
        } else if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(remappedInfoElementId)) {
            return entryCount.get();
        } else if (AvcStatistic.COUNT_RESPONSES_SUM.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return getSumCountResponses();
        } else if (AvcStatistic.SERVER_RESPONSE_TIME_SUM.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return getSumServerResponseTime();
        } else if (AvcStatistic.COUNT_RETRANSMISSIONS_SUM.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return getSumCountRetransmission();
        } else if (AvcStatistic.CLIENT_NETWORK_TIME_SUM.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return getClientDelay();
        } else if (AvcStatistic.CLIENT_NETWORK_TIME_NUM_SAMPLES.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return getClientNetworkTimeNumSamples();
        } else if (AvcStatistic.SERVER_NETWORK_TIME_SUM.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return getServerDelay();
        } else if (AvcStatistic.SERVER_NETWORK_TIME_NUM_SAMPLES.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return getServerNetworkTimeNumSamples();
        } else if (AvcStatistic.NETWORK_TIME_SUM.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return getNetworkDelay();
        } else if (AvcStatistic.NETWORK_TIME_NUM_SAMPLES.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return getNetworkTimeNumSamples();
        } else if (AvcStatistic.NEW_CONNECTIONS_SUM.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return getNumSessions();
        } else if (SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId().equals(remappedInfoElementId)) {
            return Math.round(getAvgServerResponseTime());
        } else if (SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId().equals(remappedInfoElementId)) {
            return Math.round(getAvgNetworkDelay());
        } else if (SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId().equals(remappedInfoElementId)) {
            return getEgressMaxJitterMean();
        } else if (SnmpInfoElements.LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS.getId().equals(remappedInfoElementId)) {
            return getIngressMaxJitterMean();
        } else if (SnmpInfoElements.PACKET_LOSS_COUNT.getId().equals(remappedInfoElementId)) {
            return getEgressPacketLossCount();
        } else if (SnmpInfoElements.PACKET_EXPECTED_COUNT.getId().equals(remappedInfoElementId)) {
            return getEgressPacketExpectedCount();
        } else if (SnmpInfoElements.FRACTION_LOST.getId().equals(remappedInfoElementId)) {
            return Math.round(getEgressAvgPacketLossPercentage());
        } else if (SnmpInfoElements.LIVEACTION_PACKET_LOSS_COUNT_INGRESS.getId().equals(remappedInfoElementId)) {
            return getIngressPacketLossCount();
        } else if (SnmpInfoElements.LIVEACTION_PACKET_EXPECTED_COUNT_INGRESS.getId().equals(remappedInfoElementId)) {
            return getIngressPacketExpectedCount();
        } else if (SnmpInfoElements.LIVEACTION_FRACTION_LOST_INGRESS.getId().equals(remappedInfoElementId)) {
            return Math.round(getIngressAvgPacketLossPercentage());
        }
        return null;
    }

    @Override
    public int compareTo(final FlexIntervalData object) {
        if (!(object instanceof FlexFastDirectionalByteCombinedIntervalConcurrentData)) {
            return 0;
        }

        final FlexFastDirectionalByteCombinedIntervalConcurrentData flexIntervalData = (FlexFastDirectionalByteCombinedIntervalConcurrentData) object;

        final InfoElementId comparableInfoElementId = SnmpInfoElements.OUT_BYTES.getId();
        // When both values are present, the result is Long.compareTo of the two egress totals, so
        // 500 against 800 gives a negative result. A present value ranks above a missing one.
        final Long thisVal = getAggregatedValue(comparableInfoElementId);
        final Long anotherVal = flexIntervalData.getAggregatedValue(comparableInfoElementId);

        if (thisVal == null && anotherVal == null) {
            if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(comparableInfoElementId)) {
                return Long.valueOf(getEntryCount()).compareTo(object.getEntryCount());
            }
            return 0;
        } else if (thisVal != null && anotherVal == null) {
            return 1;
        } else if (thisVal == null && anotherVal != null) {
            return -1;
        }
        return thisVal.compareTo(anotherVal);
    }
}
