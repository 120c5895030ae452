/*
 * Accumulates PfR v3 ingress performance figures for one aggregation interval: byte loss, packet
 * loss, one-way delay and jitter. For each it keeps a running total, a per-metric record count, a
 * peak and SLA error and warning counts. Records enter through aggregateDataRecord, which either
 * reads raw flow-store fields and grades them against thresholds, or adds the fields of a
 * pre-aggregated long-term row. Thresholds are found by matching the record's DSCP in the shared
 * application-group map. Instances are merged with aggregateFlexIntervalData, read back per
 * element with getAggregatedValue, or exported whole through convertToFlexIntervalData. All state
 * lives in plain long fields with no locking.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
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
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationThreshold;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinition;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexPfrV3IngressIntervalData implements Pfrv3FlexIntervalData {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Lookups for the NetFlow v9 forms of the elements, resolved once when the class loads; the
     * flow-store path uses them for every record whose template is not IPFIX, while IPFIX records
     * use the SnmpInfoElements constants directly.
     */
    private static final InfoElement<UnsignedInteger> TRNS_CNT_BYTES_LOSS_RATE_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE);

    private static final InfoElement<UnsignedInteger> FRACTION_LOST_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.FRACTION_LOST);

    private static final InfoElement<UnsignedInteger> ONE_WAY_DELAY_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.ONE_WAY_DELAY);

    private static final InfoElement<UnsignedInteger> NETWORK_DELAY_AVG_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.NETWORK_DELAY_AVG);

    private static final InfoElement<UnsignedInteger> JITTER_INTERARRIVAL_MEAN_V9 =
            SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN);

    private static final InfoElement<UnsignedByte> DSCP_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS);

    /**
     * Delay sums one value per accepted record, so delayTotal divided by delayRecordCount gives
     * the mean, e.g. 120 plus 80 over 2 records gives 100; the error and warning counts count
     * records, not amounts.
     */
    private long delayTotal;
    private long delayRecordCount;
    private long delayPeak;
    private long delayErrorCount;
    private long delayWarningCount;

    /**
     * Jitter figures follow the same pattern as delay, but in the flow-store path their thresholds
     * are scaled by 1000 before comparison.
     */
    private long jitterTotal;
    private long jitterRecordCount;
    private long jitterPeak;
    private long jitterErrorCount;
    private long jitterWarningCount;

    /**
     * Byte-loss figures; lossErrorCount and lossWarningCount are shared with packet loss, since
     * each flow-store record is graded once on whichever of the two loss measures crosses its
     * threshold.
     */
    private long lossTotal;
    private long lossRecordCount;
    private long lossPeak;
    private long lossErrorCount;
    private long lossWarningCount;

    /**
     * Packet-loss figures have no error or warning counters of their own; their threshold breaches
     * feed the loss counters above.
     */
    private long lossPktTotal;
    private long lossPktRecordCount;
    private long lossPktPeak;

    /**
     * The interval start and end times are only set from outside; merges and record aggregation
     * never change them.
     */
    private long entryCount;
    private long intervalStartTime;
    private long intervalEndTime;

    /**
     * Application groups used for SLA lookup; the map is shared by reference with every instance
     * made by newInstance or copy, never copied.
     */
    private final Map<ApplicationGroupKey, ApplicationGroupDefinition> appGroupMapping;

    /**
     * Starts with every total, count and peak at zero, so the first Math.max against a peak keeps
     * any non-negative value read.
     */
    public FlexPfrV3IngressIntervalData(Map<ApplicationGroupKey, ApplicationGroupDefinition> appGroupMapping) {
        this.appGroupMapping = appGroupMapping;
    }

    /**
     * Copies each counter, peak and interval time field by field; a field added to the class has
     * to be added here and in aggregateFlexIntervalData, or copies and merges will carry its old
     * value or drop it.
     */
    public FlexPfrV3IngressIntervalData(FlexPfrV3IngressIntervalData flexPfrV3Data) {
        this.delayTotal = flexPfrV3Data.delayTotal;
        this.jitterTotal = flexPfrV3Data.jitterTotal;
        this.lossTotal = flexPfrV3Data.lossTotal;
        this.lossPktTotal = flexPfrV3Data.lossPktTotal;

        this.lossRecordCount = flexPfrV3Data.lossRecordCount;
        this.lossPktRecordCount = flexPfrV3Data.lossPktRecordCount;
        this.delayRecordCount = flexPfrV3Data.delayRecordCount;
        this.jitterRecordCount = flexPfrV3Data.jitterRecordCount;

        this.lossPeak = flexPfrV3Data.lossPeak;
        this.lossPktPeak = flexPfrV3Data.lossPktPeak;
        this.delayPeak = flexPfrV3Data.delayPeak;
        this.jitterPeak = flexPfrV3Data.jitterPeak;

        this.entryCount = flexPfrV3Data.entryCount;
        this.intervalStartTime = flexPfrV3Data.intervalStartTime;
        this.intervalEndTime = flexPfrV3Data.intervalEndTime;

        this.lossErrorCount = flexPfrV3Data.lossErrorCount;
        this.lossWarningCount = flexPfrV3Data.lossWarningCount;
        this.delayErrorCount = flexPfrV3Data.delayErrorCount;
        this.delayWarningCount = flexPfrV3Data.delayWarningCount;
        this.jitterErrorCount = flexPfrV3Data.jitterErrorCount;
        this.jitterWarningCount = flexPfrV3Data.jitterWarningCount;

        this.appGroupMapping = flexPfrV3Data.appGroupMapping;
    }

    @Override
    public FlexPfrV3IngressIntervalData newInstance() {
        // Returns an empty accumulator bound to the same application-group map, so SLA grading
        // stays consistent across the intervals it starts.
        return new FlexPfrV3IngressIntervalData(appGroupMapping);
    }

    @Override
    public FlexPfrV3IngressIntervalData copy() {
        // Produces separate counters that share only the map, so later aggregation on either
        // instance leaves the other's figures unchanged.
        return new FlexPfrV3IngressIntervalData(this);
    }

    @Override
    public void aggregateFlexIntervalData(FlexIntervalData flexIntervalData) {
        // Data of any other type is ignored without error, so merging mismatched interval types
        // leaves this instance unchanged.
        if (!(flexIntervalData instanceof FlexPfrV3IngressIntervalData)) {
            return;
        }

        final FlexPfrV3IngressIntervalData flexPfrV3Data = (FlexPfrV3IngressIntervalData) flexIntervalData;

        // Totals, record counts and error and warning counts add across intervals, while peaks
        // keep the larger side: merging peaks of 40 and 55 keeps 55, not 95. Interval times are
        // not merged and keep this instance's values.
        entryCount += flexPfrV3Data.entryCount;
        lossTotal += flexPfrV3Data.lossTotal;
        lossPktTotal += flexPfrV3Data.lossPktTotal;

        delayTotal += flexPfrV3Data.delayTotal;
        jitterTotal += flexPfrV3Data.jitterTotal;

        lossRecordCount += flexPfrV3Data.lossRecordCount;
        lossPktRecordCount += flexPfrV3Data.lossPktRecordCount;
        delayRecordCount += flexPfrV3Data.delayRecordCount;
        jitterRecordCount += flexPfrV3Data.jitterRecordCount;

        lossPeak = Math.max(lossPeak, flexPfrV3Data.lossPeak);
        lossPktPeak = Math.max(lossPktPeak, flexPfrV3Data.lossPktPeak);
        delayPeak = Math.max(delayPeak, flexPfrV3Data.delayPeak);
        jitterPeak = Math.max(jitterPeak, flexPfrV3Data.jitterPeak);

        lossErrorCount += flexPfrV3Data.lossErrorCount;
        lossWarningCount += flexPfrV3Data.lossWarningCount;
        delayErrorCount += flexPfrV3Data.delayErrorCount;
        delayWarningCount += flexPfrV3Data.delayWarningCount;
        jitterErrorCount += flexPfrV3Data.jitterErrorCount;
        jitterWarningCount += flexPfrV3Data.jitterWarningCount;
    }

    @Override
    public void aggregate(InfoElementId infoElementId, long value) {
    }

    @Override
    public FlexIntervalData convertToFlexIntervalData(FlexAggregationAlgorithmDefinition flexAggregationDefinition) {
        // Builds a fresh FlexIntervalDataImpl from the given definition and feeds every field
        // through aggregate, under the same nineteen element ids that getAggregatedValue answers
        // for, so both views expose the same figures.
        final FlexIntervalDataImpl flexIntervalData = new FlexIntervalDataImpl(flexAggregationDefinition);
        flexIntervalData.setEntryCount(getEntryCount());
        flexIntervalData.setIntervalStartTime(getIntervalStartTime());
        flexIntervalData.setIntervalEndTime(getIntervalEndTime());

        // Entry count is both set directly and fed as TOTAL_FLOWS_EXP, which is the field that
        // long-term rows are read back from in aggregateLongTermDataRecord.
        flexIntervalData.aggregate(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), getEntryCount());

        // Delay goes out under ONE_WAY_DELAY even where the flow-store path took a halved network
        // delay, so this total can mix both sources.
        flexIntervalData.aggregate(SnmpInfoElements.ONE_WAY_DELAY.getId(), delayTotal);
        flexIntervalData.aggregate(SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN.getId(), jitterTotal);
        flexIntervalData.aggregate(SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE.getId(), lossTotal);
        flexIntervalData.aggregate(SnmpInfoElements.FRACTION_LOST.getId(), lossPktTotal);

        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_RECORD_COUNT.getId(), lossRecordCount);
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_RECORD_COUNT.getId(), lossPktRecordCount);
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_RECORD_COUNT.getId(), delayRecordCount);
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_RECORD_COUNT.getId(), jitterRecordCount);

        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_PEAK.getId(), lossPktPeak);
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_PEAK.getId(), lossPeak);
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_PEAK.getId(), jitterPeak);
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_PEAK.getId(), delayPeak);

        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_ERROR_RECORD_COUNT.getId(), lossErrorCount);
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_WARNING_RECORD_COUNT.getId(), lossWarningCount);
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_ERROR_RECORD_COUNT.getId(), jitterErrorCount);
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_WARNING_RECORD_COUNT.getId(), jitterWarningCount);
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_ERROR_RECORD_COUNT.getId(), delayErrorCount);
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_WARNING_RECORD_COUNT.getId(), delayWarningCount);

        return flexIntervalData;
    }

    @Override
    public Long getAggregatedValue(InfoElementId aggregatedInfoElementId) {
        // Answers by a chain of id comparisons in which the first match wins; an id outside the
        // nineteen listed throws UnsupportedOperationException rather than returning null, and the
        // interval times cannot be read this way.
        if (SnmpInfoElements.ONE_WAY_DELAY.getId().equals(aggregatedInfoElementId)) {
            return delayTotal;
        }

        if (SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN.getId().equals(aggregatedInfoElementId)) {
            return jitterTotal;
        }

        if (SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE.getId().equals(aggregatedInfoElementId)) {
            return lossTotal;
        }

        if (SnmpInfoElements.FRACTION_LOST.getId().equals(aggregatedInfoElementId)) {
            return lossPktTotal;
        }

        if (SnmpInfoElements.LIVEACTION_PFRV3_LOSS_RECORD_COUNT.getId().equals(aggregatedInfoElementId)) {
            return lossRecordCount;
        }

        if (SnmpInfoElements.LIVEACTION_PFRV3_DELAY_RECORD_COUNT.getId().equals(aggregatedInfoElementId)) {
            return delayRecordCount;
        }

        if (SnmpInfoElements.LIVEACTION_PFRV3_JITTER_RECORD_COUNT.getId().equals(aggregatedInfoElementId)) {
            return jitterRecordCount;
        }

        if (SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_RECORD_COUNT.getId().equals(aggregatedInfoElementId)) {
            return lossPktRecordCount;
        }

        if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(aggregatedInfoElementId)) {
            return entryCount;
        }

        if (SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_PEAK.getId().equals(aggregatedInfoElementId)) {
            return lossPktPeak;
        }

        if (SnmpInfoElements.LIVEACTION_PFRV3_LOSS_PEAK.getId().equals(aggregatedInfoElementId)) {
            return lossPeak;
        }

        if (SnmpInfoElements.LIVEACTION_PFRV3_JITTER_PEAK.getId().equals(aggregatedInfoElementId)) {
            return jitterPeak;
        }

        if (SnmpInfoElements.LIVEACTION_PFRV3_DELAY_PEAK.getId().equals(aggregatedInfoElementId)) {
            return delayPeak;
        }

        if (SnmpInfoElements.LIVEACTION_PFRV3_LOSS_ERROR_RECORD_COUNT.getId().equals(aggregatedInfoElementId)) {
            return lossErrorCount;
        }

        if (SnmpInfoElements.LIVEACTION_PFRV3_LOSS_WARNING_RECORD_COUNT.getId().equals(aggregatedInfoElementId)) {
            return lossWarningCount;
        }

        if (SnmpInfoElements.LIVEACTION_PFRV3_DELAY_ERROR_RECORD_COUNT.getId().equals(aggregatedInfoElementId)) {
            return delayErrorCount;
        }

        if (SnmpInfoElements.LIVEACTION_PFRV3_DELAY_WARNING_RECORD_COUNT.getId().equals(aggregatedInfoElementId)) {
            return delayWarningCount;
        }

        if (SnmpInfoElements.LIVEACTION_PFRV3_JITTER_ERROR_RECORD_COUNT.getId().equals(aggregatedInfoElementId)) {
            return jitterErrorCount;
        }

        if (SnmpInfoElements.LIVEACTION_PFRV3_JITTER_WARNING_RECORD_COUNT.getId().equals(aggregatedInfoElementId)) {
            return jitterWarningCount;
        }

        throw new UnsupportedOperationException("not supported: " + aggregatedInfoElementId);
    }

    /**
     * Adds one pre-aggregated long-term row: totals and error and warning counts are summed, and
     * peaks take the max. The four record counts are summed too, or the row's entry count is used
     * in place of any that the row lacks. Reading stops at the first InvalidDataException, which
     * is logged; fields added before it stay added, so a row that fails can be partly counted.
     */
    private void aggregateLongTermDataRecord(FlexDataRecord dataRecord) {
        try {
            // This local holds the row's value and shadows the field, which is reached through
            // this.entryCount; it is reused below as the fallback record count.
            final UnsignedLong entryCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.TOTAL_FLOWS_EXP);
            this.entryCount += entryCount.longValue();

            final UnsignedInteger lossRecord = dataRecord.readFieldValueOrNull(SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE);
            lossTotal += lossRecord.longValue();

            final UnsignedInteger lossPeakRecord = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_PEAK);
            lossPeak = Math.max(lossPeak, lossPeakRecord.longValue());

            final UnsignedInteger lossPktRecord = dataRecord.readFieldValueOrNull(SnmpInfoElements.FRACTION_LOST);
            lossPktTotal += lossPktRecord.longValue();

            final UnsignedInteger lossPktPeakRecord = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_PEAK);
            lossPktPeak = Math.max(lossPktPeak, lossPktPeakRecord.longValue());

            final UnsignedInteger delayRecord = dataRecord.readFieldValueOrNull(SnmpInfoElements.ONE_WAY_DELAY);
            delayTotal += delayRecord.longValue();

            final UnsignedInteger delayPeakRecord = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_PEAK);
            delayPeak = Math.max(delayPeak, delayPeakRecord.longValue());

            final UnsignedInteger jitterRecord = dataRecord.readFieldValueOrNull(SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN);
            jitterTotal += jitterRecord.longValue();

            final UnsignedInteger jillterPeakRecord = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_PEAK);
            jitterPeak = Math.max(jitterPeak, jillterPeakRecord.longValue());

            final UnsignedInteger lossErrorRecordCount =
                    dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_ERROR_RECORD_COUNT);
            lossErrorCount += lossErrorRecordCount.longValue();

            final UnsignedInteger lossWarningRecordCount =
                    dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_WARNING_RECORD_COUNT);
            lossWarningCount += lossWarningRecordCount.longValue();

            final UnsignedInteger delayErrorRecordCount =
                    dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_ERROR_RECORD_COUNT);
            delayErrorCount += delayErrorRecordCount.longValue();

            final UnsignedInteger delayWarningRecordCount =
                    dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_WARNING_RECORD_COUNT);
            delayWarningCount += delayWarningRecordCount.longValue();

            final UnsignedInteger jitterErrorRecordCount =
                    dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_ERROR_RECORD_COUNT);
            jitterErrorCount += jitterErrorRecordCount.longValue();

            final UnsignedInteger jitterWarningRecordCount =
                    dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_WARNING_RECORD_COUNT);
            jitterWarningCount += jitterWarningRecordCount.longValue();

            // Record counts absent from the record fall back to the entry count
            final UnsignedInteger lossRecordCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_RECORD_COUNT);
            // Example: a row with entry count 12 and no loss record count adds 12 to
            // lossRecordCount, while a row carrying a loss record count of 9 adds 9.
            this.lossRecordCount += lossRecordCount == null ? entryCount.longValue() : lossRecordCount.longValue();

            final UnsignedInteger lossPktRecordCount =
                    dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_RECORD_COUNT);
            this.lossPktRecordCount += lossPktRecordCount == null ? entryCount.longValue() : lossPktRecordCount.longValue();

            final UnsignedInteger delayRecordCount =
                    dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_RECORD_COUNT);
            this.delayRecordCount += delayRecordCount == null ? entryCount.longValue() : delayRecordCount.longValue();

            final UnsignedInteger jitterRecordCount =
                    dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_RECORD_COUNT);
            this.jitterRecordCount += jitterRecordCount == null ? entryCount.longValue() : jitterRecordCount.longValue();
        } catch (InvalidDataException e) {
            LOGGER.error("unable to read data", e);
        }
    }

    @Override
    public void aggregateDataRecord(
            FlexDataRecord dataRecord,
            boolean isUsingLongTermStore,
            Integer samplerMultiplier,
            MutableBoolean samplerMultiplierUsed) {
        // The flag picks the reader: long-term rows already carry totals and counts, while
        // flow-store rows carry one raw measurement per metric and are graded against SLA
        // thresholds.
        if (isUsingLongTermStore) {
            aggregateLongTermDataRecord(dataRecord);
        } else {
            aggregateFlowStoreDataRecord(dataRecord);
        }
    }

    private void aggregateFlowStoreDataRecord(FlexDataRecord dataRecord) {
        // The template's flow version decides which element definitions are read; any version
        // other than IPFIX takes the v9 lookups.
        final FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();

        try {
            final InfoElement<UnsignedInteger> lossRateInfoElement;
            final InfoElement<UnsignedInteger> lossPktRateInfoElement;

            final InfoElement<UnsignedInteger> oneWayDelayInfoElement;
            final InfoElement<UnsignedInteger> networkDelayInfoElement;
            final InfoElement<UnsignedInteger> jitterInfoElement;

            final InfoElement<UnsignedByte> dscpInfoElement;

            if (flowVersion == FlowVersion.IPFIX) {
                lossRateInfoElement = SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE;
                lossPktRateInfoElement = SnmpInfoElements.FRACTION_LOST;

                oneWayDelayInfoElement = SnmpInfoElements.ONE_WAY_DELAY;
                networkDelayInfoElement = SnmpInfoElements.NETWORK_DELAY_AVG;
                jitterInfoElement = SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN;

                dscpInfoElement = SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS;
            } else {
                lossRateInfoElement = TRNS_CNT_BYTES_LOSS_RATE_V9;
                lossPktRateInfoElement = FRACTION_LOST_V9;

                oneWayDelayInfoElement = ONE_WAY_DELAY_V9;
                networkDelayInfoElement = NETWORK_DELAY_AVG_V9;
                jitterInfoElement = JITTER_INTERARRIVAL_MEAN_V9;

                dscpInfoElement = DSCP_V9;
            }

            // Stays null when the record has no DSCP or no definition matches it; then no metric
            // is graded, though totals, counts and peaks are still updated.
            ApplicationDefinition<?> applicationGroupSlaProperties = null;

            final UnsignedByte dscpValue = dataRecord.readFieldValueOrNull(dscpInfoElement);
            if (dscpValue != null) {
                // Looks for a definition keyed on the DSCP element whose value equals the record's
                // DSCP. The break leaves only the inner loop, so within one group the first match
                // is kept, but a match in a group visited later replaces an earlier one.
                for (final ApplicationGroupDefinition appGroupProps : appGroupMapping.values()) {
                    for (final ApplicationDefinition<?> definition : appGroupProps.getDefinitions()) {
                        if (definition.getInfoElement().getId().equals(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId())
                                && definition.getValue().equals(dscpValue)) {
                            applicationGroupSlaProperties = definition;
                            break;
                        }
                    }
                }
            }

            // A record raises at most one loss counter: these flags gather breaches from both byte
            // loss and packet loss, and the error flag wins over the warning flag when the
            // counters are bumped below.
            boolean isLossError = false;
            boolean isLossWarning = false;

            final UnsignedInteger bytesLoss = dataRecord.readFieldValueOrNull(lossRateInfoElement);
            // Values that Pfrv3Utils reports as invalid are skipped entirely: they are not summed,
            // counted, used for the peak or graded.
            if (bytesLoss != null && bytesLoss.getUnsignedValue() >= 0 && !Pfrv3Utils.isInvalidValue(bytesLoss.longValue())) {
                final long byteLoss = bytesLoss.longValue();

                lossTotal += byteLoss;
                lossRecordCount++;
                lossPeak = Math.max(lossPeak, bytesLoss.longValue());

                if (applicationGroupSlaProperties != null) {
                    final ApplicationThreshold<UnsignedInteger> threshold = getThreshold(
                            applicationGroupSlaProperties,
                            SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE);
                    // Grading needs a threshold for this element that exists and is enabled; its
                    // error and warning values must then be non-null, as both are unboxed through
                    // longValue.
                    if (threshold != null
                            && threshold.getThreshold() != null
                            && threshold.getThreshold().isEnabled()) {
                        @SuppressWarnings("unchecked")
                        final UnsignedInteger errorValue = threshold.getThreshold().getErrorValue();
                        @SuppressWarnings("unchecked")
                        final UnsignedInteger warningValue = threshold.getThreshold().getWarningValue();

                        // Both comparisons are strict: with an error value of 10 and a warning
                        // value of 5, a loss of 5 sets nothing, 7 sets only the warning flag, and
                        // 12 sets both flags.
                        if (byteLoss > errorValue.longValue()) {
                            isLossError = true;
                        }
                        if (byteLoss > warningValue.longValue()) {
                            isLossWarning = true;
                        }
                    }
                }
            }

            final UnsignedInteger packetLoss = dataRecord.readFieldValueOrNull(lossPktRateInfoElement);
            if (packetLoss != null
                    && packetLoss.getUnsignedValue() >= 0
                    && !Pfrv3Utils.isInvalidValue(packetLoss.longValue())) {
                final long pktLoss = packetLoss.longValue();

                lossPktTotal += pktLoss;
                lossPktRecordCount++;
                lossPktPeak = Math.max(lossPktPeak, packetLoss.longValue());

                // Packet loss is graded against its own FRACTION_LOST threshold but feeds the same
                // flags, so a packet-loss error alone still counts the record as a loss error.
                if (applicationGroupSlaProperties != null) {
                    final ApplicationThreshold<UnsignedInteger> threshold = getThreshold(
                            applicationGroupSlaProperties,
                            SnmpInfoElements.FRACTION_LOST);
                    if (threshold != null
                            && threshold.getThreshold() != null
                            && threshold.getThreshold().isEnabled()) {
                        @SuppressWarnings("unchecked")
                        final UnsignedInteger errorValue = threshold.getThreshold().getErrorValue();
                        @SuppressWarnings("unchecked")
                        final UnsignedInteger warningValue = threshold.getThreshold().getWarningValue();

                        if (pktLoss > errorValue.longValue()) {
                            isLossError = true;
                        }
                        if (pktLoss > warningValue.longValue()) {
                            isLossWarning = true;
                        }
                    }
                }
            }

            // Example: byte loss above only its warning value and packet loss above its error
            // value give this record one lossErrorCount and no lossWarningCount.
            if (isLossError) {
                lossErrorCount++;
            } else if (isLossWarning) {
                lossWarningCount++;
            }

            UnsignedInteger delay = dataRecord.readFieldValueOrNull(oneWayDelayInfoElement);
            if (delay != null && delay.getUnsignedValue() < 0) {
                // One way delay is invalid, fall back to the network delay
                delay = dataRecord.readFieldValueOrNull(networkDelayInfoElement);
                if (delay != null) {
                    // Network Delay is expected to be two times the one way delay
                    delay = new UnsignedInteger((int) Math.round(delay.longValue() / 2.0));
                }
            }

            // The fallback is tried only when a one-way delay is present but fails the sign check;
            // a missing one-way delay is not replaced, and a fallback value must pass this same
            // check before it is used.
            if (delay != null && delay.getUnsignedValue() >= 0) {
                final long delayValue = delay.longValue();

                delayTotal += delayValue;
                delayRecordCount++;
                delayPeak = Math.max(delayPeak, delay.longValue());

                if (applicationGroupSlaProperties != null) {
                    final ApplicationThreshold<UnsignedInteger> threshold = getThreshold(
                            applicationGroupSlaProperties,
                            SnmpInfoElements.ONE_WAY_DELAY);
                    if (threshold != null
                            && threshold.getThreshold() != null
                            && threshold.getThreshold().isEnabled()) {
                        @SuppressWarnings("unchecked")
                        final UnsignedInteger errorValue = threshold.getThreshold().getErrorValue();
                        @SuppressWarnings("unchecked")
                        final UnsignedInteger warningValue = threshold.getThreshold().getWarningValue();

                        // Unlike loss, delay is graded on its own with else-if, so a record adds
                        // to delayErrorCount or to delayWarningCount, never both: with an error
                        // value of 100 and a warning value of 50, a delay of 120 counts as one
                        // error only.
                        if (delayValue > errorValue.longValue()) {
                            delayErrorCount++;
                        } else if (delayValue > warningValue.longValue()) {
                            delayWarningCount++;
                        }
                    }
                }
            }

            final UnsignedInteger jitter = dataRecord.readFieldValueOrNull(jitterInfoElement);
            if (jitter != null && jitter.getUnsignedValue() >= 0) {
                final long longValue = jitter.longValue();

                jitterTotal += longValue;
                jitterRecordCount++;
                jitterPeak = Math.max(jitterPeak, jitter.longValue());

                if (applicationGroupSlaProperties != null) {
                    final ApplicationThreshold<UnsignedInteger> threshold = getThreshold(
                            applicationGroupSlaProperties,
                            SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN);
                    if (threshold != null
                            && threshold.getThreshold() != null
                            && threshold.getThreshold().isEnabled()) {
                        @SuppressWarnings("unchecked")
                        final UnsignedInteger errorValue = threshold.getThreshold().getErrorValue();
                        @SuppressWarnings("unchecked")
                        final UnsignedInteger warningValue = threshold.getThreshold().getWarningValue();

                        // Both threshold values are multiplied by 1000 before the strict
                        // comparison, so an error value of 30 needs jitter above 30000, and a
                        // warning value of 10 needs jitter above 10000.
                        if (longValue > errorValue.longValue() * 1000) {
                            jitterErrorCount++;
                        } else if (longValue > warningValue.longValue() * 1000) {
                            jitterWarningCount++;
                        }
                    }
                }
            }
        } catch (final InvalidDataException e) {
            // An InvalidDataException ends the record where it arose: metrics handled earlier keep
            // their additions, later ones are skipped, and the error is logged.
            LOGGER.error("unable to read data", e);
        }
    }

    private ApplicationThreshold<UnsignedInteger> getThreshold(
            ApplicationDefinition<?> applicationDefinition,
            InfoElement<UnsignedInteger> infoElement) {
        // Returns the first threshold of the definition that contains the element, or null when
        // none does; the cast is unchecked, so callers rely on thresholds for these elements
        // carrying UnsignedInteger values.
        for (final ApplicationThreshold<?> threshold : applicationDefinition.getThresholds()) {
            if (threshold.contains(infoElement)) {
                return (ApplicationThreshold<UnsignedInteger>) threshold;
            }
        }
        return null;
    }

    @Override
    public void setIntervalStartTime(long intervalStartTime) {
        this.intervalStartTime = intervalStartTime;
    }

    @Override
    public long getIntervalStartTime() {
        return intervalStartTime;
    }

    @Override
    public void setIntervalEndTime(long intervalEndTime) {
        this.intervalEndTime = intervalEndTime;
    }

    @Override
    public long getIntervalEndTime() {
        return intervalEndTime;
    }

    @Override
    public void addEntryCount() {
        // For flow-store records this is the only way entryCount grows, since
        // aggregateFlowStoreDataRecord never changes it; merges and long-term rows add to it in
        // bulk.
        entryCount++;
    }

    @Override
    public long getEntryCount() {
        return entryCount;
    }

    @Override
    public int compareTo(FlexIntervalData object) {
        // Orders by entryCount alone, so an instance with 4 entries sorts before one with 9; data
        // of any other type compares as equal and returns 0.
        if (!(object instanceof FlexPfrV3IngressIntervalData)) {
            return 0;
        }

        final FlexPfrV3IngressIntervalData thatObject = (FlexPfrV3IngressIntervalData) object;
        return Long.compare(entryCount, thatObject.entryCount);
    }
}
