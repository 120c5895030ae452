/*
 * Accumulates per-interval flow totals from flex data records: ingress and egress byte sums, a
 * flow count, the latest timestamp, AVC statistics, and Medianet jitter and packet-loss figures,
 * all in mutable fields. Each record enters through aggregateDataRecord, which tries AVC first and
 * Medianet second. Only a record matching neither falls back to direction-based byte counting.
 * Partial results of the same class are merged with aggregateFlexIntervalData, and copy builds an
 * independent instance from the current sums. Results leave one id at a time through
 * getAggregatedValue, or all at once through convertToFlexIntervalData, which writes the same id
 * set whether or not AVC or Medianet data was seen.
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
import com.melritix.lanet.server.core.nfstore.query.aggregation.avc.AvcStatsAggregatorImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FlexIntervalDataAggregator;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Aggregates bytes by flow direction: records with direction 0 (ingress) go to the ingress total, records with
 * direction 1 (egress) go to the egress total, and records without a known direction go to both.
 * AVC and Medianet records are aggregated separately, see {@link #aggregateDataRecord}.
 */
@NotThreadSafe
public class FlexFastDirectionalByteCombinedIntervalData implements FlexIntervalData {

    /**
     * Shared by every read path; invalid field data is logged here, and the affected value is
     * skipped or treated as absent.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The ten AVC statistics tracked here. aggregateAvcDataRecord compares the size of the
     * returned missing set against this set's size, and the copy constructor and merge carry over
     * exactly these ten fields.
     */
    public static final Set<AvcStatistic> SUPPORTED_AVC_STATISTICS = Collections.unmodifiableSet(EnumSet.of(
            AvcStatistic.COUNT_RESPONSES_SUM,
            AvcStatistic.SERVER_RESPONSE_TIME_SUM,
            AvcStatistic.COUNT_RETRANSMISSIONS_SUM,
            AvcStatistic.CLIENT_NETWORK_TIME_SUM,
            AvcStatistic.CLIENT_NETWORK_TIME_NUM_SAMPLES,
            AvcStatistic.SERVER_NETWORK_TIME_SUM,
            AvcStatistic.SERVER_NETWORK_TIME_NUM_SAMPLES,
            AvcStatistic.NETWORK_TIME_SUM,
            AvcStatistic.NETWORK_TIME_NUM_SAMPLES,
            AvcStatistic.NEW_CONNECTIONS_SUM));

    /**
     * Template for every AvcStatistics built in this class. The copy constructor and
     * aggregateFlexIntervalData start from it and override only the ten supported sums, so any
     * other statistic keeps the value passed to this builder.
     */
    public static final AvcStatistics DEFAULT_AVC_STATS =  new AvcStatistics.Builder(4294967295L).build();
    /**
     * Version-specific byte elements resolved once. getBytesBaseOnDirectionByte picks the IPFIX or
     * NetFlow v9 variant from the record's template.
     */
    private static final InfoElement<UnsignedLong> IPFIX_OUT_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.OUT_BYTES);
    private static final InfoElement<UnsignedLong> NETFLOW_OUT_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUT_BYTES);

    private static final InfoElement<UnsignedLong> IPFIX_IN_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.IN_BYTES);
    private static final InfoElement<UnsignedLong> NETFLOW_IN_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IN_BYTES);

    /**
     * Flow-total element in both flow versions; aggregateBasicDataRecord adds whatever value it
     * reads to entryCount.
     */
    private static final InfoElement<UnsignedLong> NETFLOW_TOTAL_FLOWS_EXP = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.TOTAL_FLOWS_EXP);
    private static final InfoElement<UnsignedLong> IPFIX_TOTAL_FLOWS_EXP = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.TOTAL_FLOWS_EXP);


    /**
     * Combined with each new value through FlexIntervalDataUtils.maxValidIntegerLongOrInvalid in
     * setLatestTimestamp, both per record and when merging.
     */
    private long latestTimestamp;
    /**
     * Raised by one in addEntryCount, and also by the TOTAL_FLOWS_EXP value of basic records and
     * by aggregate calls for that id, so its meaning depends on which of these paths the caller
     * uses.
     */
    private long entryCount;

    /**
     * Byte sums per direction. A record with no usable direction adds the same value to both, so
     * ingress plus egress can exceed the bytes actually read.
     */
    private long ingressBytesAggregate;
    private long egressByteAggregate;

    /**
     * Not touched by aggregation. It comes from a constructor or setIntervalEndTime and is passed
     * into FlexIntervalDataImpl on conversion.
     */
    private long intervalEndTime;

    /**
     * Set once any record or merged instance contributes AVC data. It decides whether
     * convertToFlexIntervalData writes real AVC values or the fixed value for each AVC id.
     */
    private boolean hasAvc;
    /**
     * Owned per instance and never reassigned; the copy constructor builds a fresh aggregator
     * rather than sharing the source's one.
     */
    private final AbstractAvcStatsAggregator avcStats;
    /**
     * Set when aggregateMedianetDataRecord accepts a record, or ORed in on merge; it controls the
     * Medianet half of convertToFlexIntervalData.
     */
    private boolean hasMedianet;

    /**
     * Starting values of the Medianet fields. The setters and adders always combine with the
     * stored value through FlexIntervalDataUtils helpers, so these are what those helpers see
     * before the first record.
     */
    private long ingressMaxJitterMean = 4294967295L;
    private long egressMaxJitterMean = 4294967295L;
    private int ingressPacketLossCount = -1;
    private int ingressPacketExpectedCount = -1;
    private int egressPacketLossCount = -1;
    private int egressPacketExpectedCount = -1;

    /**
     * Used by newInstance; the interval end time stays 0 until setIntervalEndTime is called.
     */
    public FlexFastDirectionalByteCombinedIntervalData() {
        avcStats = new AvcStatsAggregatorImpl(DEFAULT_AVC_STATS, 4294967295L);
    }

    /**
     * The int end time widens into the long field.
     */
    public FlexFastDirectionalByteCombinedIntervalData(int intervalEndTime) {
        this.intervalEndTime = intervalEndTime;
        avcStats = new AvcStatsAggregatorImpl(DEFAULT_AVC_STATS, 4294967295L);
    }

    /**
     * Copies every scalar field directly. The AVC sums are read from the source aggregator and
     * seeded into a new aggregator, so later additions to either instance leave the other
     * unchanged.
     */
    public FlexFastDirectionalByteCombinedIntervalData(FlexFastDirectionalByteCombinedIntervalData flexIntervalData) {
        ValidationUtils.checkNull(flexIntervalData);

        this.latestTimestamp = flexIntervalData.latestTimestamp;
        this.entryCount = flexIntervalData.entryCount;
        this.ingressBytesAggregate = flexIntervalData.ingressBytesAggregate;
        this.egressByteAggregate = flexIntervalData.egressByteAggregate;
        this.intervalEndTime = flexIntervalData.intervalEndTime;

        this.hasAvc = flexIntervalData.hasAvc;
        // Only the ten supported statistics are carried over; every other statistic comes from
        // DEFAULT_AVC_STATS.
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
        // Every constructor passes the same value as the aggregator's second argument.
        this.avcStats = new AvcStatsAggregatorImpl(initialValues, 4294967295L);

        this.hasMedianet = flexIntervalData.hasMedianet;

        this.ingressMaxJitterMean = flexIntervalData.ingressMaxJitterMean;
        this.egressMaxJitterMean = flexIntervalData.egressMaxJitterMean;
        this.ingressPacketExpectedCount = flexIntervalData.ingressPacketExpectedCount;
        this.ingressPacketLossCount = flexIntervalData.ingressPacketLossCount;
        this.egressPacketExpectedCount = flexIntervalData.egressPacketExpectedCount;
        this.egressPacketLossCount = flexIntervalData.egressPacketLossCount;
    }

    /**
     * Returns an empty instance; unlike copy, it does not keep this instance's interval end time
     * or any totals.
     */
    @Override
    public FlexFastDirectionalByteCombinedIntervalData newInstance() {
        return new FlexFastDirectionalByteCombinedIntervalData();
    }

    /**
     * The result can keep aggregating without affecting this instance; see the copy constructor.
     */
    @Override
    public FlexFastDirectionalByteCombinedIntervalData copy() {
        return new FlexFastDirectionalByteCombinedIntervalData(this);
    }

    /**
     * Builds a generic FlexIntervalDataImpl for the given definition. The four mandatory values
     * always go in. The twelve AVC ids and the eight Medianet ids each get either real values or
     * 4294967295L, so consumers always find the same id set.
     */
    @Override
    public FlexIntervalData convertToFlexIntervalData(FlexAggregationAlgorithmDefinition flexAggregationDefinition) {
        ValidationUtils.checkNull(flexAggregationDefinition);
        FlexIntervalDataImpl flexIntervalDataImpl = new FlexIntervalDataImpl(flexAggregationDefinition, true, intervalEndTime);

        // Mandatory aggregation
        flexIntervalDataImpl.aggregate(SnmpInfoElements.LIVEACTION_TIME.getId(), latestTimestamp);
        // Egress goes under OUT_BYTES and ingress under IN_BYTES, the same pairing
        // getAggregatedValue uses.
        flexIntervalDataImpl.aggregate(SnmpInfoElements.OUT_BYTES.getId(), egressByteAggregate);
        flexIntervalDataImpl.aggregate(SnmpInfoElements.IN_BYTES.getId(), ingressBytesAggregate);
        // entryCount is exported as the flow total, whichever mix of addEntryCount and
        // TOTAL_FLOWS_EXP values built it.
        flexIntervalDataImpl.aggregate(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), entryCount);

        // AVC aggregation
        if (hasAvc) {
            // These values come straight from the AVC aggregator. They are only written here when
            // hasAvc is set.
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
            // The two averages are doubles from the aggregator, rounded to the nearest long; for
            // example 12.5 becomes 13.
            flexIntervalDataImpl.aggregate(SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(), Math.round(getAvgServerResponseTime()));
            flexIntervalDataImpl.aggregate(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId(), Math.round(getAvgNetworkDelay()));
        } else {
            // Without AVC data, each AVC id, the two averages included, gets the same fixed value
            // instead of being left out.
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

        // Medianet aggregation
        if (hasMedianet) {
            // Egress jitter is exported under the plain INTERARRIVAL_JITTER_MEAN id and ingress
            // jitter under the LIVEACTION ingress id. The same split applies to expected count,
            // loss count and fraction lost.
            flexIntervalDataImpl.aggregate(SnmpInfoElements.LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS.getId(), getIngressMaxJitterMean());
            flexIntervalDataImpl.aggregate(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(), getEgressMaxJitterMean());
            flexIntervalDataImpl.aggregate(SnmpInfoElements.LIVEACTION_PACKET_EXPECTED_COUNT_INGRESS.getId(), getIngressPacketExpectedCount());
            flexIntervalDataImpl.aggregate(SnmpInfoElements.LIVEACTION_PACKET_LOSS_COUNT_INGRESS.getId(), getIngressPacketLossCount());
            // Fraction lost is the loss percentage in hundredths of a percent, rounded; see
            // getIngressAvgPacketLossPercentage.
            flexIntervalDataImpl.aggregate(SnmpInfoElements.LIVEACTION_FRACTION_LOST_INGRESS.getId(), Math.round(getIngressAvgPacketLossPercentage()));
            flexIntervalDataImpl.aggregate(SnmpInfoElements.PACKET_EXPECTED_COUNT.getId(), getEgressPacketExpectedCount());
            flexIntervalDataImpl.aggregate(SnmpInfoElements.PACKET_LOSS_COUNT.getId(), getEgressPacketLossCount());
            flexIntervalDataImpl.aggregate(SnmpInfoElements.FRACTION_LOST.getId(), Math.round(getEgressAvgPacketLossPercentage()));
        } else {
            // Without Medianet data, each of the eight Medianet ids still gets the fixed value.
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
     * Per-record entry point. The timestamp is always combined first, even when the record
     * contributes nothing else. AVC is tried before anything else; Medianet and basic aggregation
     * follow in that order.
     */
    @Override
    public void aggregateDataRecord(FlexDataRecord dataRecord, boolean isUsingLongTermStore,
            Integer samplerMultiplier, MutableBoolean samplerMultiplierUsed) {
        setLatestTimestamp(dataRecord.getTimeMillis());

        boolean isAvcData = aggregateAvcDataRecord(dataRecord);

        Byte direction = null;
        // readDirection records whether processDirection already ran, so this method parses the
        // direction at most once; a null result is passed on as it is.
        boolean readDirection = false;

        boolean isMedianetData = false;
        // A record accepted as AVC never reaches Medianet or basic aggregation, so its bytes and
        // flow total are not counted.
        if (!isAvcData) {
            direction = processDirection(dataRecord);
            readDirection = true;
            // Forced aggregation is off on this path, so a Medianet record must carry a usable
            // jitter mean, and outside the long-term store a usable RTP SSRC.
            isMedianetData = aggregateMedianetDataRecord(dataRecord, direction, isUsingLongTermStore, false);
        }

        // Basic byte counting is the fallback for records that matched neither AVC nor Medianet.
        if(!isMedianetData && !isAvcData) {
            if (!readDirection) {
                direction = processDirection(dataRecord);
            }
            aggregateBasicDataRecord(dataRecord, direction, isUsingLongTermStore);
        }
    }

    /**
     * Reads the direction byte through the IPFIX or NetFlow v9 element chosen from the template.
     * It returns null both when the field is absent and when its data is invalid (which is
     * logged), so callers treat both cases as no direction.
     */
    public Byte processDirection(FlexDataRecord dataRecord) {
        FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        InfoElement<UnsignedByte> directionInfoElementToGet = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.DIRECTION : SnmpInfoElementsV9.DIRECTION;

        try {
            UnsignedByte readFieldOrNull = dataRecord.readFieldValueOrNull(directionInfoElementToGet);
            if (readFieldOrNull == null) {
                return null;
            }

            return readFieldOrNull.getUnsignedValue();
        } catch (InvalidDataException e) {
            LOGGER.error("invalid byte data", e);
            return null;
        }
    }

    /**
     * Adds a non-AVC, non-Medianet record to the byte and flow totals. A null direction triggers
     * one more read of the direction field. Direction 0 reads the IN_BYTES chain into ingress, and
     * 1 reads the OUT_BYTES chain into egress. Anything else, null or for example 2, reads the
     * OUT_BYTES chain and adds the value to both: 500 bytes with no direction gives ingress +500
     * and egress +500.
     */
    public void aggregateBasicDataRecord(FlexDataRecord dataRecord, Byte processedDirection, boolean isUsingLongTermStore) {
        FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        boolean isIpfix = flowVersion == FlowVersion.IPFIX;

        Byte direction = processedDirection;
        if(direction == null) {

            InfoElement<UnsignedByte> directionInfoElementToGet = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.DIRECTION : SnmpInfoElementsV9.DIRECTION;

            try {
                UnsignedByte readFieldOrNull = dataRecord.readFieldValueOrNull(directionInfoElementToGet);
                if (readFieldOrNull != null) {
                    direction = readFieldOrNull.getUnsignedValue();
                }
            } catch (InvalidDataException e) {
                LOGGER.error("invalid byte data", e);
            }
        }

        if (direction != null && direction == 0) {
            aggregateIngressByte(getBytesBaseOnDirectionByte(flowVersion, dataRecord, SnmpInfoElements.IN_BYTES.getId()));
        }
        else if (direction != null && direction == 1) {
            aggregateEgressByte(getBytesBaseOnDirectionByte(flowVersion, dataRecord, SnmpInfoElements.OUT_BYTES.getId()));
        } else {
            long byteValue = getBytesBaseOnDirectionByte(flowVersion, dataRecord, SnmpInfoElements.OUT_BYTES.getId());
            aggregateIngressByte(byteValue);
            aggregateEgressByte(byteValue);
        }

        // Netflow v9
        InfoElement<UnsignedLong> infoElementToGet =  NETFLOW_TOTAL_FLOWS_EXP;
        // IPFIX overrides the NetFlow v9 default for the flow-total element.
        if (isIpfix) {
            // Ipfix
            infoElementToGet = IPFIX_TOTAL_FLOWS_EXP;
        }

        // A missing flow total adds nothing, and invalid data is logged and skipped, so the byte
        // totals above are kept either way.
        try {
            UnsignedLong longValue = dataRecord.readFieldValueOrNull(infoElementToGet);
            if (longValue != null) {
                aggregateFlows(longValue.longValue());
            }
        } catch (InvalidDataException e) {
            LOGGER.error("invalid byte data", e);
        }
    }

    // forceAggregationWithMissing aggregates the record even when jitter or RTP SSRC values are missing,
    // reading the ingress-specific elements for direction 0
    public boolean aggregateMedianetDataRecord(FlexDataRecord dataRecord, Byte direction, boolean isUsingLongTermStore, boolean forceAggregationWithMissing) {
        // Returns true when the record was taken as Medianet data and added to the jitter and
        // packet counters, false otherwise. Without forced aggregation, a record is rejected when
        // its jitter mean is absent or equals 4294967295L. Outside the long-term store it is also
        // rejected when its RTP SSRC is absent, zero or equals 4294967295L.
        FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        boolean isIpfix = flowVersion == FlowVersion.IPFIX;

        // The ingress-specific jitter element is chosen only in forced mode for direction 0, and
        // only stays for IPFIX, because the non-IPFIX branch below replaces it with the NetFlow v9
        // jitter element.
        InfoElement<UnsignedInteger> jitterMeanInfoElement = (forceAggregationWithMissing && (direction != null && direction == 0)) ? SnmpInfoElements.LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS : SnmpInfoElements.INTERARRIVAL_JITTER_MEAN;
        InfoElement<UnsignedInteger> rtpSsrcInfoElement = SnmpInfoElements.RTP_SSRC;

        if (!isIpfix) {
            jitterMeanInfoElement = SnmpInfoElementsV9.INTERARRIVAL_JITTER_MEAN;
            rtpSsrcInfoElement = SnmpInfoElementsV9.RTP_SSRC;
        }

        try {
            UnsignedInteger jitterMeanUnsignedInteger = dataRecord.readFieldValueOrNull(jitterMeanInfoElement);
            if (!forceAggregationWithMissing && (jitterMeanUnsignedInteger == null || jitterMeanUnsignedInteger.longValue() == 4294967295L)) {
                return false;
            }

            UnsignedInteger rtpSsrcUnsignedInteger = dataRecord.readFieldValueOrNull(rtpSsrcInfoElement);
            // Records from the long-term store skip the SSRC test, so only the jitter test applies
            // to them.
            if (!isUsingLongTermStore && !forceAggregationWithMissing &&(rtpSsrcUnsignedInteger == null || rtpSsrcUnsignedInteger.intValue() == 0 || rtpSsrcUnsignedInteger.longValue() == 4294967295L)) {
                return false;
            }

            int packetLossCount;

            // Set before the counts are read; from here on the record counts as Medianet.
            hasMedianet = true;
            // In forced mode with direction 0, the loss count comes from the ingress-specific
            // element. Otherwise NetFlowEntryBusinessLogic derives it from the record. Both
            // results are narrowed to int.
            if (forceAggregationWithMissing && (direction != null && direction == 0)) {
                packetLossCount = (int) FlexIntervalDataAggregator.getIntValue(dataRecord, SnmpInfoElements.getInfoElement(flowVersion, SnmpInfoElements.LIVEACTION_PACKET_LOSS_COUNT_INGRESS));
            } else {
                packetLossCount = (int) NetFlowEntryBusinessLogic.getPacketLossCount(dataRecord).longValue();
            }

            // Expected count follows the same ingress-or-plain choice, resolved for the record's
            // flow version.
            InfoElement<UnsignedInteger> packetExpectedCountElement = (forceAggregationWithMissing && (direction != null && direction == 0)) ? SnmpInfoElements.LIVEACTION_PACKET_EXPECTED_COUNT_INGRESS : SnmpInfoElements.PACKET_EXPECTED_COUNT;
            int packetExpectedCount = (int)FlexIntervalDataAggregator.getIntValue(dataRecord, SnmpInfoElements.getInfoElement(flowVersion, packetExpectedCountElement));

            // An absent jitter, which can only get this far in forced mode, is passed on as
            // 4294967295L.
            long jitterMean = jitterMeanUnsignedInteger != null ? jitterMeanUnsignedInteger.longValue() : 4294967295L;
            // Direction 0 feeds ingress and 1 feeds egress; a missing or other direction feeds
            // both sides the same jitter and counts.
            if (direction != null && direction == 0) {
                setIngressMaxJitterMean(jitterMean);
                addIngressPacketLossCount(packetLossCount);
                addIngressPacketExpectedCount(packetExpectedCount);
            }
            else if (direction != null && direction == 1) {
                setEgressMaxJitterMean(jitterMean);
                addEgressPacketLossCount(packetLossCount);
                addEgressPacketExpectedCount(packetExpectedCount);
            }
            else {
                setIngressMaxJitterMean(jitterMean);
                setEgressMaxJitterMean(jitterMean);
                addIngressPacketLossCount(packetLossCount);
                addIngressPacketExpectedCount(packetExpectedCount);
                addEgressPacketLossCount(packetLossCount);
                addEgressPacketExpectedCount(packetExpectedCount);
            }
        } catch (InvalidDataException e) {
            LOGGER.error("invalid byte data", e);
            return false;
        }

        return true;
    }

    /**
     * Offers the record to the AVC aggregator and treats it as AVC when at least one supported
     * statistic was found. With ten supported statistics, a record carrying two of them yields a
     * missing set of eight; 8 < 10, so hasAvc is set and true is returned. A record with none
     * yields all ten missing and returns false.
     */
    public boolean aggregateAvcDataRecord(FlexDataRecord dataRecord) {
        ValidationUtils.checkNull(dataRecord);
        Set<AvcStatistic> missingStatistics = avcStats.addAvcStatisticsFromDataRecord2(dataRecord.getDataRecord(), SUPPORTED_AVC_STATISTICS);
        if (missingStatistics.size() < SUPPORTED_AVC_STATISTICS.size()) {
            hasAvc = true;
            return true;
        }

        return false;
    }

    /**
     * Returns the byte count for the requested direction, falling back to other byte fields when
     * the preferred one is absent. For OUT_BYTES the order is out bytes, in bytes, permanent in
     * bytes, then ART client plus server bytes. IN_BYTES tries in bytes first and out bytes
     * second, then the same last two. Example: an IPFIX record with only ART client 300 and server
     * 700 yields 1000.
     */
    private long getBytesBaseOnDirectionByte(FlowVersion flowVersion, FlexDataRecord dataRecord, InfoElementId infoElementId) {
        if (SnmpInfoElements.OUT_BYTES.getId().equals(infoElementId)) {
            InfoElement<UnsignedLong> infoElementToGet = NETFLOW_OUT_BYTES;
            if (flowVersion == FlowVersion.IPFIX) {
                infoElementToGet = IPFIX_OUT_BYTES;
            }

            if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
                infoElementToGet = NETFLOW_IN_BYTES;
                if (FlowVersion.IPFIX.equals(flowVersion)) {
                    infoElementToGet = IPFIX_IN_BYTES;
                }

                if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
                    infoElementToGet = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.IN_PERMANENT_BYTES : SnmpInfoElementsV9.IN_PERMANENT_BYTES;
                    if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
                        InfoElement<UnsignedLong> artClientBytesInfoElement = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.ART_CLIENT_BYTES : SnmpInfoElementsV9.ART_CLIENT_BYTES;
                        InfoElement<UnsignedLong> artServerBytesInfoElement = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.ART_SERVER_BYTES : SnmpInfoElementsV9.ART_SERVER_BYTES;
                        // Both ART fields must be present; one alone is not used and the result is
                        // 0.
                        if (!dataRecord.hasInfoElementId(artClientBytesInfoElement.getId())
                                || !dataRecord.hasInfoElementId(artServerBytesInfoElement.getId())) {
                            return 0;
                        }
                        try {
                            UnsignedLong clientBytesValue = dataRecord.readFieldValue(artClientBytesInfoElement);
                            UnsignedLong serverBytesValue = dataRecord.readFieldValue(artServerBytesInfoElement);
                            // The two unsigned values are added as plain longs.
                            return clientBytesValue.longValue() + serverBytesValue.longValue();
                        } catch (InvalidDataException | NoSuchFieldException e) {
                            LOGGER.error("invalid byte data", e);
                        }
                    }

                }
            }

            // Reads whichever single field the checks above settled on; a failed read is logged
            // and the method ends with 0.
            try {
                UnsignedLong longValue = dataRecord.readFieldValue(infoElementToGet);
                return longValue.longValue();
            } catch (InvalidDataException | NoSuchFieldException e) {
                LOGGER.error("invalid byte data", e);
            }

        } else if (SnmpInfoElements.IN_BYTES.getId().equals(infoElementId)) {
            InfoElement<UnsignedLong> infoElementToGet = NETFLOW_IN_BYTES;
            if (flowVersion == FlowVersion.IPFIX) {
                infoElementToGet = IPFIX_IN_BYTES;
            }

            // Mirror of the OUT_BYTES chain with in and out bytes swapped in the first two steps.
            if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
                infoElementToGet = NETFLOW_OUT_BYTES;
                if (FlowVersion.IPFIX.equals(flowVersion)) {
                    infoElementToGet = IPFIX_OUT_BYTES;
                }

                if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
                    infoElementToGet = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.IN_PERMANENT_BYTES : SnmpInfoElementsV9.IN_PERMANENT_BYTES;

                    if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
                        InfoElement<UnsignedLong> artClientBytesInfoElement = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.ART_CLIENT_BYTES : SnmpInfoElementsV9.ART_CLIENT_BYTES;
                        InfoElement<UnsignedLong> artServerBytesInfoElement = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.ART_SERVER_BYTES : SnmpInfoElementsV9.ART_SERVER_BYTES;
                        if (!dataRecord.hasInfoElementId(artClientBytesInfoElement.getId())
                                || !dataRecord.hasInfoElementId(artServerBytesInfoElement.getId())) {
                            return 0;
                        }
                        try {
                            UnsignedLong clientBytesValue = dataRecord.readFieldValue(artClientBytesInfoElement);
                            UnsignedLong serverBytesValue = dataRecord.readFieldValue(artServerBytesInfoElement);
                            return clientBytesValue.longValue() + serverBytesValue.longValue();
                        } catch (InvalidDataException | NoSuchFieldException e) {
                            LOGGER.error("invalid byte data", e);
                        }
                    }
                }
            }

            try {
                UnsignedLong longValue = dataRecord.readFieldValue(infoElementToGet);
                return longValue.longValue();
            } catch (InvalidDataException | NoSuchFieldException e) {
                LOGGER.error("invalid byte data", e);
            }
        }

        // Reached after a logged read failure, or for any id other than IN_BYTES and OUT_BYTES.
        return 0;
    }

    /**
     * Merges another partial result of this class into this one; any other FlexIntervalData is
     * ignored without error. Sums are added and flags ORed. Timestamp and Medianet values go
     * through the same setters and adders as per-record aggregation, so merging follows the same
     * combination rules.
     */
    @Override
    public void aggregateFlexIntervalData(FlexIntervalData flexIntervalData) {
        if(!(flexIntervalData instanceof FlexFastDirectionalByteCombinedIntervalData)) {
            return;
        }

        FlexFastDirectionalByteCombinedIntervalData flexIntervalDataImpl = (FlexFastDirectionalByteCombinedIntervalData) flexIntervalData;
        setLatestTimestamp(flexIntervalDataImpl.latestTimestamp);
        // Merge adds the raw fields directly rather than through aggregateFlows and the byte
        // helpers; the effect is the same addition.
        entryCount += flexIntervalDataImpl.entryCount;

        // Byte direction aggregation
        ingressBytesAggregate += flexIntervalDataImpl.ingressBytesAggregate;
        egressByteAggregate += flexIntervalDataImpl.egressByteAggregate;

        // AVC and Medianet aggregation
        hasAvc = hasAvc || flexIntervalDataImpl.hasAvc;
        hasMedianet = hasMedianet || flexIntervalDataImpl.hasMedianet;
        // The other side's ten supported sums are snapshotted into a fresh AvcStatistics and added
        // to this aggregator.
        this.avcStats.addAvcStatistics(new AvcStatistics.Builder(DEFAULT_AVC_STATS)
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
                .build());

        setIngressMaxJitterMean(flexIntervalDataImpl.ingressMaxJitterMean);
        setEgressMaxJitterMean(flexIntervalDataImpl.egressMaxJitterMean);

        addIngressPacketExpectedCount(flexIntervalDataImpl.ingressPacketExpectedCount);
        addIngressPacketLossCount(flexIntervalDataImpl.ingressPacketLossCount);

        addEgressPacketExpectedCount(flexIntervalDataImpl.egressPacketExpectedCount);
        addEgressPacketLossCount(flexIntervalDataImpl.egressPacketLossCount);
    }

    /**
     * Overwrites the count, discarding anything added from TOTAL_FLOWS_EXP values or earlier
     * addEntryCount calls.
     */
    public void setEntryCount(long entryCount) {
        this.entryCount = entryCount;
    }

    /**
     * Adds one per call, on top of any flow totals added by aggregateFlows.
     */
    @Override
    public void addEntryCount() {
        this.entryCount++;
    }

    @Override
    public long getEntryCount() {
        return entryCount;
    }

    /**
     * The start time is not stored: this setter does nothing and the getter below always returns
     * 0.
     */
    @Override
    public void setIntervalStartTime(long intervalStartTime) {

    }

    @Override
    public long getIntervalStartTime() {
        return 0;
    }

    @Override
    public void setIntervalEndTime(long intervalEndTime) {
        this.intervalEndTime = intervalEndTime;
    }

    @Override
    public long getIntervalEndTime() {
        return intervalEndTime;
    }

    /**
     * Plain long additions, used by basic-record aggregation and by aggregate.
     */
    private void aggregateIngressByte(long value) {
        this.ingressBytesAggregate += value;
    }

    private void aggregateEgressByte(long value) {
        this.egressByteAggregate += value;
    }

    private void aggregateFlows(long value) {
        this.entryCount += value;
    }

    /**
     * Combines with the stored timestamp through
     * FlexIntervalDataUtils.maxValidIntegerLongOrInvalid instead of assigning it.
     */
    public void setLatestTimestamp(long timestamp) {
        latestTimestamp = FlexIntervalDataUtils.maxValidIntegerLongOrInvalid(latestTimestamp, timestamp);
    }

    /**
     * The AVC getters delegate to the aggregator and report its values whether or not hasAvc is
     * set, while convertToFlexIntervalData substitutes the fixed value when hasAvc is false.
     */
    public long getSumCountRetransmission() {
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
     * The average comes from the aggregator as a double; getAggregatedValue and
     * convertToFlexIntervalData round it.
     */
    public double getAvgNetworkDelay() {
        return avcStats.getNetworkDelayAvg();
    }

    public long getSumServerResponseTime() {
        return avcStats.getServerResponseTimeSum();
    }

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
     * The jitter setters combine with the stored value through maxValidIntegerLongOrInvalid
     * instead of replacing it, on both the record and merge paths.
     */
    public void setEgressMaxJitterMean(long egressMaxJitterMean) {
        this.egressMaxJitterMean = FlexIntervalDataUtils.maxValidIntegerLongOrInvalid(this.egressMaxJitterMean, egressMaxJitterMean);
    }

    public long getEgressMaxJitterMean() {
        return this.egressMaxJitterMean;
    }

    public void setIngressMaxJitterMean(long ingressMaxJitterMean) {
        this.ingressMaxJitterMean = FlexIntervalDataUtils.maxValidIntegerLongOrInvalid(this.ingressMaxJitterMean, ingressMaxJitterMean);
    }

    public long getIngressMaxJitterMean() {
        return this.ingressMaxJitterMean;
    }

    /**
     * The packet counters accumulate through sumValidIntsOrInvalid, starting from -1; the getters
     * widen the int to long.
     */
    public void addIngressPacketLossCount(int ingressPacketLossCount) {
        this.ingressPacketLossCount = FlexIntervalDataUtils.sumValidIntsOrInvalid(this.ingressPacketLossCount, ingressPacketLossCount);
    }

    public long getIngressPacketLossCount() {
        return this.ingressPacketLossCount;
    }

    public void addIngressPacketExpectedCount(int ingressPacketExpectedCount) {
        this.ingressPacketExpectedCount = FlexIntervalDataUtils.sumValidIntsOrInvalid(this.ingressPacketExpectedCount, ingressPacketExpectedCount);
    }

    public long getIngressPacketExpectedCount() {
        return this.ingressPacketExpectedCount;
    }

    /**
     * Loss ratio scaled by 10,000, that is, in hundredths of a percent. If NFNumberUtils reports
     * either count as invalid, the result is 4294967295.0. Example: 3 lost of 200 expected gives
     * 0.015 * 100 * 100 = 150.0; 0 expected gives 0.0 and avoids dividing by zero.
     */
    public double getIngressAvgPacketLossPercentage() {
        long thisIngressPacketExpectedCount = getIngressPacketExpectedCount();
        long thisIngressPacketLossCount = getIngressPacketLossCount();

        boolean isInvalid = NFNumberUtils.isInvalid(thisIngressPacketLossCount);
        isInvalid |= NFNumberUtils.isInvalid(thisIngressPacketExpectedCount);
        if (isInvalid) {
            return 4294967295.0;
        }

        double ingressAvgPacketLossPercentage = (thisIngressPacketExpectedCount == 0) ? 0 : ((double) thisIngressPacketLossCount / thisIngressPacketExpectedCount);
        return (ingressAvgPacketLossPercentage * 100 * 100);
    }

    public void addEgressPacketLossCount(int egressPacketLossCount) {
        this.egressPacketLossCount = FlexIntervalDataUtils.sumValidIntsOrInvalid(this.egressPacketLossCount, egressPacketLossCount);
    }

    public long getEgressPacketLossCount() {
        return this.egressPacketLossCount;
    }

    public void addEgressPacketExpectedCount(int egressPacketExpectedCount) {
        this.egressPacketExpectedCount = FlexIntervalDataUtils.sumValidIntsOrInvalid(this.egressPacketExpectedCount, egressPacketExpectedCount);
    }

    public long getEgressPacketExpectedCount() {
        return this.egressPacketExpectedCount;
    }

    /**
     * Same computation as the ingress version, over the egress counters.
     */
    public double getEgressAvgPacketLossPercentage() {
        long thisEgressPacketExpectedCount = getEgressPacketExpectedCount();
        long thisEgressPacketLossCount = getEgressPacketLossCount();

        boolean isInvalid = NFNumberUtils.isInvalid(thisEgressPacketLossCount);
        isInvalid |= NFNumberUtils.isInvalid(thisEgressPacketExpectedCount);
        if (isInvalid) {
            return 4294967295.0;
        }

        double egressAvgPacketLossPercentage = (thisEgressPacketExpectedCount == 0) ? 0 : ((double) thisEgressPacketLossCount / thisEgressPacketExpectedCount);
        return (egressAvgPacketLossPercentage * 100 * 100);
    }

    /**
     * Adds a raw value for one of four ids: IN_BYTES to ingress, OUT_BYTES to egress,
     * TOTAL_FLOWS_EXP to entryCount, and ART_COUNT_RETRANSMISSIONS to the AVC retransmission sum.
     * Other ids are ignored. This path does not set hasAvc.
     */
    @Override
    public void aggregate(InfoElementId infoElementId, long value) {
        if (SnmpInfoElements.IN_BYTES.getId().equals(infoElementId)) {
            aggregateIngressByte(value);
            return;
        }
        if (SnmpInfoElements.OUT_BYTES.getId().equals(infoElementId)) {
            aggregateEgressByte(value);
            return;
        }
        if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(infoElementId)) {
            aggregateFlows(value);
            return;
        }
        if (SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId().equals(infoElementId)) {
            avcStats.addCountRetransmissions(value);
            return;
        }
    }

    /**
     * Looks up one aggregated value. The id is first remapped through
     * NFConstants.AVC_INFO_ELEMENT_AGGREGATION_MAPPING, with unmapped ids kept as they are, then
     * matched in order. Ids not listed return null.
     */
    @Override
    public Long getAggregatedValue(InfoElementId aggregatedInfoElementId) {
        ValidationUtils.checkNull(aggregatedInfoElementId);

        InfoElementId remappedInfoElementId = NFConstants.AVC_INFO_ELEMENT_AGGREGATION_MAPPING.getOrDefault(aggregatedInfoElementId, aggregatedInfoElementId);

        if (SnmpInfoElements.LIVEACTION_TIME.getId().equals(remappedInfoElementId)) {
            return latestTimestamp;
        }
        if (SnmpInfoElements.IN_BYTES.getId().equals(remappedInfoElementId)) {
            return ingressBytesAggregate;
        }
        if (SnmpInfoElements.OUT_BYTES.getId().equals(remappedInfoElementId)) {
            return egressByteAggregate;
        }
        if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(remappedInfoElementId)) {
            return entryCount;
        }
        if (AvcStatistic.COUNT_RESPONSES_SUM.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return getSumCountResponses();
        }
        if (AvcStatistic.SERVER_RESPONSE_TIME_SUM.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return getSumServerResponseTime();
        }
        if (AvcStatistic.COUNT_RETRANSMISSIONS_SUM.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return getSumCountRetransmission();
        }
        if (AvcStatistic.CLIENT_NETWORK_TIME_SUM.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return getClientDelay();
        }
        if (AvcStatistic.CLIENT_NETWORK_TIME_NUM_SAMPLES.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return getClientNetworkTimeNumSamples();
        }
        if (AvcStatistic.SERVER_NETWORK_TIME_SUM.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return getServerDelay();
        }
        if (AvcStatistic.SERVER_NETWORK_TIME_NUM_SAMPLES.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return getServerNetworkTimeNumSamples();
        }
        if (AvcStatistic.NETWORK_TIME_SUM.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return getNetworkDelay();
        }
        if (AvcStatistic.NETWORK_TIME_NUM_SAMPLES.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return getNetworkTimeNumSamples();
        }
        if (AvcStatistic.NEW_CONNECTIONS_SUM.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return getNumSessions();
        }
        // Averages and, further down, fractions lost are rounded to long, as in
        // convertToFlexIntervalData.
        if (SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId().equals(remappedInfoElementId)) {
            return Math.round(getAvgServerResponseTime());
        }
        if (SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId().equals(remappedInfoElementId)) {
            return Math.round(getAvgNetworkDelay());
        }

        // Medianet
        if (SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId().equals(remappedInfoElementId)) {
            // The unqualified Medianet ids report the egress side; the LIVEACTION ingress ids
            // report the ingress side.
            return getEgressMaxJitterMean();
        }
        if (SnmpInfoElements.LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS.getId().equals(remappedInfoElementId)) {
            return getIngressMaxJitterMean();
        }

        if (SnmpInfoElements.PACKET_LOSS_COUNT.getId().equals(remappedInfoElementId)) {
            return getEgressPacketLossCount();
        }
        if (SnmpInfoElements.PACKET_EXPECTED_COUNT.getId().equals(remappedInfoElementId)) {
            return getEgressPacketExpectedCount();
        }
        if (SnmpInfoElements.FRACTION_LOST.getId().equals(remappedInfoElementId)) {
            return Math.round(getEgressAvgPacketLossPercentage());
        }

        if (SnmpInfoElements.LIVEACTION_PACKET_LOSS_COUNT_INGRESS.getId().equals(remappedInfoElementId)) {
            return getIngressPacketLossCount();
        }
        if (SnmpInfoElements.LIVEACTION_PACKET_EXPECTED_COUNT_INGRESS.getId().equals(remappedInfoElementId)) {
            return getIngressPacketExpectedCount();
        }

        if (SnmpInfoElements.LIVEACTION_FRACTION_LOST_INGRESS.getId().equals(remappedInfoElementId)) {
            return Math.round(getIngressAvgPacketLossPercentage());
        }

        return null;
    }

    /**
     * Orders by the OUT_BYTES value from getAggregatedValue, which is the egress byte total unless
     * the mapping remaps that id. Comparing with another FlexIntervalData type returns 0, and a
     * present value sorts above a null one.
     */
    @Override
    public int compareTo(FlexIntervalData object) {
        if (!(object instanceof FlexFastDirectionalByteCombinedIntervalData)) {
            return 0;
        }

        FlexFastDirectionalByteCombinedIntervalData flexIntervalData = (FlexFastDirectionalByteCombinedIntervalData) object;
        InfoElementId comparableInfoElementId = SnmpInfoElements.OUT_BYTES.getId();
        Long thisVal = this.getAggregatedValue(comparableInfoElementId);
        Long anotherVal = flexIntervalData.getAggregatedValue(comparableInfoElementId);

        if (thisVal == null && anotherVal == null) {
            if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(comparableInfoElementId)) {
                return Long.valueOf(this.getEntryCount()).compareTo(object.getEntryCount());
            }
            return 0;
        }

        if (thisVal != null && anotherVal == null) {
            return 1;
        } else if (thisVal == null && anotherVal != null) {
            return -1;
        }

        // Both values are present here, so ordering is plain Long comparison, for example 100
        // against 250 gives a negative result.
        return thisVal.compareTo(anotherVal);
    }


}
