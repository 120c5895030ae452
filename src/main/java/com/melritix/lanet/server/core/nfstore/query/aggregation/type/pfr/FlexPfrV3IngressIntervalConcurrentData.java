/*
 * Accumulates loss, packet loss, delay and jitter measurements for one ingress interval in
 * AtomicLong counters, so several threads can feed records into the same instance. Records enter
 * through aggregateDataRecord. Long-term records have their stored sums added. Flow-store records
 * are checked one value at a time and matched by DSCP against the shared application group mapping
 * to count threshold errors and warnings. Other instances of this class are merged in with
 * aggregateFlexIntervalData, which adds sums and keeps the larger peak. Results are read either
 * one element at a time through getAggregatedValue or all at once through
 * convertToFlexIntervalData, and both use the same element ids for the same counters.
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
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each counter is its own AtomicLong, so a single update is atomic but the group of updates for
 * one record or one merge is not; a reader running alongside a writer can see a total that does
 * not yet match its record count. Totals, record counts and error/warning counts only grow, and
 * peaks only rise from their starting value of 0.
 */
public class FlexPfrV3IngressIntervalConcurrentData implements Pfrv3FlexIntervalData {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * NetFlow v9 forms of the same SNMP elements, resolved once when the class loads; the flow-store
   * path uses them for every template whose version is not IPFIX.
   */
  private static final InfoElement<UnsignedInteger> TRNS_CNT_BYTES_LOSS_RATE_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE);
  private static final InfoElement<UnsignedInteger> FRACTION_LOST_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.FRACTION_LOST);
  private static final InfoElement<UnsignedInteger> ONE_WAY_DELAY_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.ONE_WAY_DELAY);
  private static final InfoElement<UnsignedInteger> NETWORK_DELAY_AVG_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.NETWORK_DELAY_AVG);
  private static final InfoElement<UnsignedInteger> JITTER_INTERARRIVAL_MEAN_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN);
  private static final InfoElement<UnsignedByte> DSCP_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS);

  /**
   * Each metric group works the same way: the total sums accepted values, the record count counts
   * them, the peak keeps the largest, and the error and warning counts record threshold crossings.
   * Dividing a total by its record count gives a mean, e.g. delayTotal 300 over delayRecordCount 3
   * is 100.
   */
  private AtomicLong delayTotal = new AtomicLong();
  private AtomicLong delayRecordCount = new AtomicLong();
  private AtomicLong delayPeak = new AtomicLong();
  private AtomicLong delayErrorCount = new AtomicLong();
  private AtomicLong delayWarningCount = new AtomicLong();

  private AtomicLong jitterTotal = new AtomicLong();
  private AtomicLong jitterRecordCount = new AtomicLong();
  private AtomicLong jitterPeak = new AtomicLong();
  private AtomicLong jitterErrorCount = new AtomicLong();
  private AtomicLong jitterWarningCount = new AtomicLong();

  /**
   * On the flow-store path, the error and warning counts of this group are also raised by packet
   * loss, and each record adds at most one loss error or warning.
   */
  private AtomicLong lossTotal = new AtomicLong();
  private AtomicLong lossRecordCount = new AtomicLong();
  private AtomicLong lossPeak = new AtomicLong();
  private AtomicLong lossErrorCount = new AtomicLong();
  private AtomicLong lossWarningCount = new AtomicLong();

  /**
   * Packet loss has no error or warning counters of its own; its threshold crossings land in
   * lossErrorCount or lossWarningCount.
   */
  private AtomicLong lossPktTotal = new AtomicLong();
  private AtomicLong lossPktRecordCount = new AtomicLong();
  private AtomicLong lossPktPeak = new AtomicLong();

  /**
   * The flow-store path never changes this; it grows only through addEntryCount, long-term records
   * and merges, and compareTo orders instances by it.
   */
  private AtomicLong entryCount = new AtomicLong();
  /**
   * The interval bounds are set only through their setters and the copy constructor; merging and
   * record aggregation leave them untouched.
   */
  private AtomicLong intervalStartTime = new AtomicLong();
  private AtomicLong intervalEndTime = new AtomicLong();

  /**
   * Groups whose definitions are scanned for a DSCP match. It is shared by reference with every
   * instance made by newInstance or copy, and nothing here modifies it.
   */
  private final Map<ApplicationGroupKey, ApplicationGroupDefinition> appGroupMapping;

  public FlexPfrV3IngressIntervalConcurrentData(Map<ApplicationGroupKey, ApplicationGroupDefinition> appGroupMapping) {
    this.appGroupMapping = appGroupMapping;
  }

  /**
   * Each counter of the source is read separately, so if the source is being updated at the same
   * time, the copy can mix values from before and after an update.
   */
  public FlexPfrV3IngressIntervalConcurrentData(FlexPfrV3IngressIntervalConcurrentData flexPfrV3Data) {
    delayTotal.set(flexPfrV3Data.delayTotal.get());
    jitterTotal.set(flexPfrV3Data.jitterTotal.get());
    lossTotal.set(flexPfrV3Data.lossTotal.get());
    lossPktTotal.set(flexPfrV3Data.lossPktTotal.get());

    lossRecordCount.set(flexPfrV3Data.lossRecordCount.get());
    lossPktRecordCount.set(flexPfrV3Data.lossPktRecordCount.get());
    delayRecordCount.set(flexPfrV3Data.delayRecordCount.get());
    jitterRecordCount.set(flexPfrV3Data.jitterRecordCount.get());

    lossPeak.set(flexPfrV3Data.lossPeak.get());
    lossPktPeak.set(flexPfrV3Data.lossPktPeak.get());
    delayPeak.set(flexPfrV3Data.delayPeak.get());
    jitterPeak.set(flexPfrV3Data.jitterPeak.get());

    entryCount.set(flexPfrV3Data.entryCount.get());
    intervalStartTime.set(flexPfrV3Data.intervalStartTime.get());
    intervalEndTime.set(flexPfrV3Data.intervalEndTime.get());

    lossErrorCount.set(flexPfrV3Data.lossErrorCount.get());
    lossWarningCount.set(flexPfrV3Data.lossWarningCount.get());
    delayErrorCount.set(flexPfrV3Data.delayErrorCount.get());
    delayWarningCount.set(flexPfrV3Data.delayWarningCount.get());
    jitterErrorCount.set(flexPfrV3Data.jitterErrorCount.get());
    jitterWarningCount.set(flexPfrV3Data.jitterWarningCount.get());

    this.appGroupMapping = flexPfrV3Data.appGroupMapping;
  }

  @Override
  public FlexPfrV3IngressIntervalConcurrentData newInstance() {
    // Counters start at zero but keep the same mapping, so a fresh interval applies the same
    // application thresholds.
    return new FlexPfrV3IngressIntervalConcurrentData(appGroupMapping);
  }

  /**
   * Create a copy of the instance; the counters are copied, the application group mapping is shared.
   */
  @Override
  public FlexPfrV3IngressIntervalConcurrentData copy() {
    return new FlexPfrV3IngressIntervalConcurrentData(this);
  }

  @Override
  public void aggregateFlexIntervalData(FlexIntervalData flexIntervalData) {
    // Any other FlexIntervalData type is ignored without an error, and this instance is left
    // unchanged.
    if (!(flexIntervalData instanceof FlexPfrV3IngressIntervalConcurrentData)) {
      return;
    }

    // The interval start and end times are not merged; the receiving instance keeps its own.
    FlexPfrV3IngressIntervalConcurrentData flexPfrV3Data = (FlexPfrV3IngressIntervalConcurrentData) flexIntervalData;

    // Add new count
    entryCount.getAndAdd(flexPfrV3Data.entryCount.get());

    // Add new totals
    lossTotal.getAndAdd(flexPfrV3Data.lossTotal.get());
    lossPktTotal.getAndAdd(flexPfrV3Data.lossPktTotal.get());
    delayTotal.getAndAdd(flexPfrV3Data.delayTotal.get());
    jitterTotal.getAndAdd(flexPfrV3Data.jitterTotal.get());

    // Add new record counts
    lossRecordCount.getAndAdd(flexPfrV3Data.lossRecordCount.get());
    lossPktRecordCount.getAndAdd(flexPfrV3Data.lossPktRecordCount.get());
    delayRecordCount.getAndAdd(flexPfrV3Data.delayRecordCount.get());
    jitterRecordCount.getAndAdd(flexPfrV3Data.jitterRecordCount.get());

    // Add new peak
    lossPeak.accumulateAndGet(flexPfrV3Data.lossPeak.get(), Math::max);
    // Peaks merge by maximum, atomically even under concurrent merges, e.g. a peak of 40 here and
    // 55 in the other instance leaves 55.
    lossPktPeak.accumulateAndGet(flexPfrV3Data.lossPktPeak.get(), Math::max);
    delayPeak.accumulateAndGet(flexPfrV3Data.delayPeak.get(), Math::max);
    jitterPeak.accumulateAndGet(flexPfrV3Data.jitterPeak.get(), Math::max);

    // Add error and warning counts
    lossErrorCount.getAndAdd(flexPfrV3Data.lossErrorCount.get());
    lossWarningCount.getAndAdd(flexPfrV3Data.lossWarningCount.get());
    delayErrorCount.getAndAdd(flexPfrV3Data.delayErrorCount.get());
    delayWarningCount.getAndAdd(flexPfrV3Data.delayWarningCount.get());
    jitterErrorCount.getAndAdd(flexPfrV3Data.jitterErrorCount.get());
    jitterWarningCount.getAndAdd(flexPfrV3Data.jitterWarningCount.get());
  }

  /**
   * Values pushed by element id are dropped; this class only takes whole records or merged
   * instances.
   */
  @Override
  public void aggregate(InfoElementId infoElementId, long value) {
    // Not implemented
  }

  /**
   * Builds a generic interval holding raw sums, record counts, peaks and error/warning counts
   * under the same ids that getAggregatedValue answers to; no averages are worked out here. Byte
   * loss is stored under TRNS_CNT_BYTES_LOST_RATE and packet loss under FRACTION_LOST.
   */
  @Override
  public FlexIntervalData convertToFlexIntervalData(FlexAggregationAlgorithmDefinition flexAggregationDefinition) {
    FlexIntervalDataImpl flexIntervalData = new FlexIntervalDataImpl(flexAggregationDefinition);

    flexIntervalData.setEntryCount(getEntryCount());
    flexIntervalData.setIntervalStartTime(getIntervalStartTime());
    flexIntervalData.setIntervalEndTime(getIntervalEndTime());

    // The entry count is written both as the interval's own entry count and under TOTAL_FLOWS_EXP,
    // which is the field aggregateLongTermDataRecord reads back as its entry count.
    flexIntervalData.aggregate(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), getEntryCount());
    flexIntervalData.aggregate(SnmpInfoElements.ONE_WAY_DELAY.getId(), delayTotal.get());
    flexIntervalData.aggregate(SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN.getId(), jitterTotal.get());
    flexIntervalData.aggregate(SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE.getId(), lossTotal.get());
    flexIntervalData.aggregate(SnmpInfoElements.FRACTION_LOST.getId(), lossPktTotal.get());

    flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_RECORD_COUNT.getId(), lossRecordCount.get());
    flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_RECORD_COUNT.getId(), lossPktRecordCount.get());
    flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_RECORD_COUNT.getId(), delayRecordCount.get());
    flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_RECORD_COUNT.getId(), jitterRecordCount.get());

    flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_PEAK.getId(), lossPktPeak.get());
    flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_PEAK.getId(), lossPeak.get());
    flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_PEAK.getId(), jitterPeak.get());
    flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_PEAK.getId(), delayPeak.get());

    flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_ERROR_RECORD_COUNT.getId(), lossErrorCount.get());
    flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_WARNING_RECORD_COUNT.getId(), lossWarningCount.get());
    flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_ERROR_RECORD_COUNT.getId(), jitterErrorCount.get());
    flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_WARNING_RECORD_COUNT.getId(), jitterWarningCount.get());
    flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_ERROR_RECORD_COUNT.getId(), delayErrorCount.get());
    flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_WARNING_RECORD_COUNT.getId(), delayWarningCount.get());
    return flexIntervalData;
  }

  /**
   * Checks the ids one by one and returns the matching counter. The ids are the same set that
   * convertToFlexIntervalData writes. Any other id, including null, ends in
   * UnsupportedOperationException rather than a zero.
   */
  @Override
  public Long getAggregatedValue(InfoElementId aggregatedInfoElementId) {
    if (SnmpInfoElements.ONE_WAY_DELAY.getId().equals(aggregatedInfoElementId)) {
      return delayTotal.get();
    }
    if (SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN.getId().equals(aggregatedInfoElementId)) {
      return jitterTotal.get();
    }
    if (SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE.getId().equals(aggregatedInfoElementId)) {
      return lossTotal.get();
    }
    if (SnmpInfoElements.FRACTION_LOST.getId().equals(aggregatedInfoElementId)) {
      return lossPktTotal.get();
    }

    if (SnmpInfoElements.LIVEACTION_PFRV3_LOSS_RECORD_COUNT.getId().equals(aggregatedInfoElementId)) {
      return lossRecordCount.get();
    }
    if (SnmpInfoElements.LIVEACTION_PFRV3_DELAY_RECORD_COUNT.getId().equals(aggregatedInfoElementId)) {
      return delayRecordCount.get();
    }
    if (SnmpInfoElements.LIVEACTION_PFRV3_JITTER_RECORD_COUNT.getId().equals(aggregatedInfoElementId)) {
      return jitterRecordCount.get();
    }
    if (SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_RECORD_COUNT.getId().equals(aggregatedInfoElementId)) {
      return lossPktRecordCount.get();
    }

    if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(aggregatedInfoElementId)) {
      return entryCount.get();
    }

    if (SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_PEAK.getId().equals(aggregatedInfoElementId)) {
      return lossPktPeak.get();
    }
    if (SnmpInfoElements.LIVEACTION_PFRV3_LOSS_PEAK.getId().equals(aggregatedInfoElementId)) {
      return lossPeak.get();
    }
    if (SnmpInfoElements.LIVEACTION_PFRV3_JITTER_PEAK.getId().equals(aggregatedInfoElementId)) {
      return jitterPeak.get();
    }
    if (SnmpInfoElements.LIVEACTION_PFRV3_DELAY_PEAK.getId().equals(aggregatedInfoElementId)) {
      return delayPeak.get();
    }

    if (SnmpInfoElements.LIVEACTION_PFRV3_LOSS_ERROR_RECORD_COUNT.getId().equals(aggregatedInfoElementId)) {
      return lossErrorCount.get();
    }
    if (SnmpInfoElements.LIVEACTION_PFRV3_LOSS_WARNING_RECORD_COUNT.getId().equals(aggregatedInfoElementId)) {
      return lossWarningCount.get();
    }
    if (SnmpInfoElements.LIVEACTION_PFRV3_DELAY_ERROR_RECORD_COUNT.getId().equals(aggregatedInfoElementId)) {
      return delayErrorCount.get();
    }
    if (SnmpInfoElements.LIVEACTION_PFRV3_DELAY_WARNING_RECORD_COUNT.getId().equals(aggregatedInfoElementId)) {
      return delayWarningCount.get();
    }
    if (SnmpInfoElements.LIVEACTION_PFRV3_JITTER_ERROR_RECORD_COUNT.getId().equals(aggregatedInfoElementId)) {
      return jitterErrorCount.get();
    }
    if (SnmpInfoElements.LIVEACTION_PFRV3_JITTER_WARNING_RECORD_COUNT.getId().equals(aggregatedInfoElementId)) {
      return jitterWarningCount.get();
    }
    throw new UnsupportedOperationException("not supported: " + aggregatedInfoElementId);
  }

  /**
   * Adds one pre-aggregated record: its sums, record counts and error/warning counts are added,
   * and its peaks are merged by maximum. It reads the same element ids that
   * convertToFlexIntervalData writes.
   */
  private void aggregateLongTermDataRecord(FlexDataRecord dataRecord) {
    try {
      UnsignedLong entryCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.TOTAL_FLOWS_EXP);
      // The this prefix is needed because the local entryCount shadows the field; the local value
      // is reused below as the fallback record count.
      this.entryCount.getAndAdd(entryCount.longValue());

      // Calculate loss (number of octets lost)
      UnsignedInteger lossRecord = dataRecord.readFieldValueOrNull(SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE);
      lossTotal.getAndAdd(lossRecord.longValue());
      UnsignedInteger lossPeakRecord = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_PEAK);
      // Stored peaks merge by maximum, e.g. records with loss peaks 40 and then 55 leave lossPeak
      // at 55.
      lossPeak.accumulateAndGet(lossPeakRecord.longValue(), Math::max);

      // Calculate packet loss
      UnsignedInteger lossPktRecord = dataRecord.readFieldValueOrNull(SnmpInfoElements.FRACTION_LOST);
      lossPktTotal.getAndAdd(lossPktRecord.longValue());
      UnsignedInteger lossPktPeakRecord = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_PEAK);
      lossPktPeak.accumulateAndGet(lossPktPeakRecord.longValue(), Math::max);

      // Calculate Delay
      UnsignedInteger delayRecord = dataRecord.readFieldValueOrNull(SnmpInfoElements.ONE_WAY_DELAY);
      delayTotal.getAndAdd(delayRecord.longValue());
      UnsignedInteger delayPeakRecord = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_PEAK);
      delayPeak.accumulateAndGet(delayPeakRecord.longValue(), Math::max);

      // Calculate jitter
      // jitter is in microseconds
      UnsignedInteger jitterRecord = dataRecord.readFieldValueOrNull(SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN);
      jitterTotal.getAndAdd(jitterRecord.longValue());
      UnsignedInteger jitterPeakRecord = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_PEAK);
      jitterPeak.accumulateAndGet(jitterPeakRecord.longValue(), Math::max);

      // Error / Warning counts
      UnsignedInteger lossErrorRecordCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_ERROR_RECORD_COUNT);
      lossErrorCount.getAndAdd(lossErrorRecordCount.longValue());
      UnsignedInteger lossWarningRecordCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_WARNING_RECORD_COUNT);
      lossWarningCount.getAndAdd(lossWarningRecordCount.longValue());
      UnsignedInteger delayErrorRecordCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_ERROR_RECORD_COUNT);
      delayErrorCount.getAndAdd(delayErrorRecordCount.longValue());
      UnsignedInteger delayWarningRecordCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_WARNING_RECORD_COUNT);
      delayWarningCount.getAndAdd(delayWarningRecordCount.longValue());
      UnsignedInteger jitterErrorRecordCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_ERROR_RECORD_COUNT);
      jitterErrorCount.getAndAdd(jitterErrorRecordCount.longValue());
      UnsignedInteger jitterWarningRecordCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_WARNING_RECORD_COUNT);
      jitterWarningCount.getAndAdd(jitterWarningRecordCount.longValue());

      // Calculate the total number of records (sum of the flow counts)
      // If not present, just use the entry count as a proxy
      UnsignedInteger lossRecordCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_RECORD_COUNT);
      this.lossRecordCount.getAndAdd(lossRecordCount == null ? entryCount.longValue() : lossRecordCount.longValue());
      UnsignedInteger lossPktRecordCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_RECORD_COUNT);
      this.lossPktRecordCount.getAndAdd(lossPktRecordCount == null ? entryCount.longValue() : lossPktRecordCount.longValue());
      UnsignedInteger delayRecordCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_RECORD_COUNT);
      // E.g. a record with entry count 12 and no delay record count field adds 12 to
      // delayRecordCount, while a stored field value of 9 adds 9.
      this.delayRecordCount.getAndAdd(delayRecordCount == null ? entryCount.longValue() : delayRecordCount.longValue());
      UnsignedInteger jitterRecordCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_RECORD_COUNT);
      this.jitterRecordCount.getAndAdd(jitterRecordCount == null ? entryCount.longValue() : jitterRecordCount.longValue());

    } catch (InvalidDataException e) {
      // A failed read stops the record partway through; counters already added for it stay, the
      // rest of the record is skipped, and the caller gets no exception.
      LOGGER.error("unable to read data", e);
    }
  }

  /**
   * Picks the path by store: long-term records carry summed fields, while flow-store records carry
   * one raw measurement per metric. The sampler multiplier arguments are not used, so no sampling
   * scale is applied.
   */
  @Override
  public void aggregateDataRecord(FlexDataRecord dataRecord, boolean isUsingLongTermStore, Integer samplerMultiplier, MutableBoolean samplerMultiplierUsed) {
    if (isUsingLongTermStore) {
      aggregateLongTermDataRecord(dataRecord);
    } else {
      aggregateFlowStoreDataRecord(dataRecord);
    }
  }

  /**
   * Handles one raw flow record. It picks the element forms for the template version and finds the
   * application definition for the record's DSCP. Then, for each of byte loss, packet loss, delay
   * and jitter, it adds a valid value to the total, adds one to the record count, raises the peak
   * and checks any enabled threshold. Metrics are counted independently, so a record can add to
   * delay but not to jitter.
   */
  private void aggregateFlowStoreDataRecord(FlexDataRecord dataRecord) {
    FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
    try {
      InfoElement<UnsignedInteger> lossRateInfoElement;
      InfoElement<UnsignedInteger> lossPktRateInfoElement;
      InfoElement<UnsignedInteger> oneWayDelayInfoElement;
      InfoElement<UnsignedInteger> networkDelayInfoElement;
      InfoElement<UnsignedInteger> jitterInfoElement;
      InfoElement<UnsignedByte> dscpInfoElement;
      // IPFIX uses the SnmpInfoElements forms; every other version, not only NetFlow v9, gets the
      // v9 forms.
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

      // Find the application definition matching the DSCP value
      ApplicationDefinition<?> applicationGroupSlaProperties = null;
      // Without a DSCP value, or with no matching definition, no thresholds apply and only totals,
      // record counts and peaks change.
      UnsignedByte dscpValue = dataRecord.readFieldValueOrNull(dscpInfoElement);
      if (dscpValue != null) {
        for (ApplicationGroupDefinition appGroupProps : appGroupMapping.values()) {
          for (ApplicationDefinition<?> definition : appGroupProps.getDefinitions()) {
            // Only definitions whose element is DSCP take part in the match; other kinds of
            // definition in a group are passed over.
            if (definition.getInfoElement().getId().equals(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId())&& definition.getValue().equals(dscpValue)) {
              applicationGroupSlaProperties = definition;
              break;
            }
          }
        }
      }

      // Calculate loss (if invalid value, do not try to count)
      boolean isLossError = false;
      // Byte loss and packet loss share these flags, so one record adds at most one loss error or
      // warning.
      boolean isLossWarning = false;
      UnsignedInteger bytesLoss = dataRecord.readFieldValueOrNull(lossRateInfoElement);
      // A value that is null, negative or rejected by Pfrv3Utils.isInvalidValue is left out of the
      // total, the record count and the peak alike, so it cannot skew the mean.
      if (isValidStat(bytesLoss)){
        long byteLoss = bytesLoss.longValue();
        lossTotal.getAndAdd(byteLoss);
        // The record count grows by one per accepted value, whereas the long-term path adds a
        // stored count.
        lossRecordCount.getAndIncrement();
        lossPeak.accumulateAndGet(bytesLoss.longValue(), Math::max);

        // Check threshold if thresholding is enabled
        if (applicationGroupSlaProperties != null) {
          ApplicationThreshold<UnsignedInteger> threshold = getThreshold(applicationGroupSlaProperties, SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE);
          // The threshold must exist and be enabled. The comparison is strictly greater, so a loss
          // equal to the error value is not an error. E.g. with warning 10 and error 20, a loss of
          // 15 sets only the warning flag and a loss of 25 sets both.
          if (threshold != null && threshold.getThreshold() != null && threshold.getThreshold().isEnabled()) {
            UnsignedInteger errorValue = threshold.getThreshold().getErrorValue();
            UnsignedInteger warningValue = threshold.getThreshold().getWarningValue();
            if (byteLoss > errorValue.longValue()) {
              isLossError = true;
            }
            if (byteLoss > warningValue.longValue()) {
              isLossWarning = true;
            }
          }
        }
      }

      // Count packet loss if the value is valid
      // Compare to threshold if provided and enabled
      UnsignedInteger packetLoss = dataRecord.readFieldValueOrNull(lossPktRateInfoElement);
      if (isValidStat(packetLoss)){
        long pktLoss = packetLoss.longValue();
        lossPktTotal.getAndAdd(pktLoss);
        lossPktRecordCount.getAndIncrement();
        lossPktPeak.accumulateAndGet(packetLoss.longValue(), Math::max);

        if (applicationGroupSlaProperties != null) {
          // Packet loss is checked against the FRACTION_LOST threshold but raises the same flags
          // as byte loss.
          ApplicationThreshold<UnsignedInteger> threshold = getThreshold(applicationGroupSlaProperties, SnmpInfoElements.FRACTION_LOST);
          if (threshold != null && threshold.getThreshold() != null && threshold.getThreshold().isEnabled()) {
            UnsignedInteger errorValue = threshold.getThreshold().getErrorValue();
            UnsignedInteger warningValue = threshold.getThreshold().getWarningValue();
            if (pktLoss > errorValue.longValue()) {
              isLossError = true;
            }
            if (pktLoss > warningValue.longValue()) {
              isLossWarning = true;
            }
          }
        }
      }

      // If either loss says it is an error, consider it an error
      if (isLossError) {
        // Error takes precedence over warning: when both flags are set, only lossErrorCount grows.
        // E.g. byte loss over its warning value and packet loss over its error value count as one
        // error.
        lossErrorCount.getAndIncrement();
      } else if (isLossWarning) {
        lossWarningCount.getAndIncrement();
      }

      // Calculate Delay
      // When OWD is invalid (negative), read out the network delay and use half of it
      UnsignedInteger delay = dataRecord.readFieldValueOrNull(oneWayDelayInfoElement);
      // Only a negative one-way delay triggers the fallback; a null one stays null and is not
      // counted. If the network delay is also absent, nothing is counted. E.g. a network delay of
      // 25 gives Math.round(12.5) = 13, which then goes through isValidStat like any other value.
      if (delay != null && delay.getUnsignedValue() < 0) {
        delay = dataRecord.readFieldValueOrNull(networkDelayInfoElement);
        if (delay != null) {
          delay = new UnsignedInteger((int)Math.round((double)delay.longValue()/2.0));
        }
      }
      if (isValidStat(delay)){
        long delayValue = delay.longValue();
        delayTotal.getAndAdd(delayValue);
        delayRecordCount.getAndIncrement();
        delayPeak.accumulateAndGet(delay.longValue(), Math::max);

        // Check threshold if thresholding is enabled
        if (applicationGroupSlaProperties != null) {
          ApplicationThreshold<UnsignedInteger> threshold = getThreshold(applicationGroupSlaProperties, SnmpInfoElements.ONE_WAY_DELAY);
          if (threshold != null && threshold.getThreshold() != null && threshold.getThreshold().isEnabled()) {
            UnsignedInteger errorValue = threshold.getThreshold().getErrorValue();
            UnsignedInteger warningValue = threshold.getThreshold().getWarningValue();
            // Unlike loss, delay error and warning are exclusive per record: a value above the
            // error limit counts as an error, otherwise a value above the warning limit counts as
            // a warning, and a value equal to a limit counts as neither.
            if (delayValue > errorValue.longValue()) {
              delayErrorCount.getAndIncrement();
            } else if (delayValue > warningValue.longValue()) {
              delayWarningCount.getAndIncrement();
            }
          }
        }
      }

      // Calculate jitter (in microseconds)
      UnsignedInteger jitter = dataRecord.readFieldValueOrNull(jitterInfoElement);
      if (isValidStat(jitter)) {
        long longValue = jitter.longValue();
        jitterTotal.getAndAdd(longValue);
        jitterRecordCount.getAndIncrement();
        jitterPeak.accumulateAndGet(jitter.longValue(), Math::max);

        // Check threshold if thresholding is enabled
        if (applicationGroupSlaProperties != null) {
          ApplicationThreshold<UnsignedInteger> threshold = getThreshold(applicationGroupSlaProperties, SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN);
          if (threshold != null && threshold.getThreshold() != null && threshold.getThreshold().isEnabled()) {
            UnsignedInteger errorValue = threshold.getThreshold().getErrorValue();
            UnsignedInteger warningValue = threshold.getThreshold().getWarningValue();
            // Threshold values are multiplied by 1000 before being compared with the microsecond
            // jitter. E.g. with error 30 and warning 20, a jitter of 30001 exceeds 30000 and
            // counts as an error, while 25000 exceeds only 20000 and counts as a warning.
            if (longValue > errorValue.longValue() * 1000) {
              jitterErrorCount.getAndIncrement();
            } else if (longValue > warningValue.longValue() * 1000) {
                jitterWarningCount.getAndIncrement();
            }
          }
        }
      }
    } catch (InvalidDataException e) {
      LOGGER.error("unable to read data", e);
    }
  }

  /**
   * Returns the first threshold of the definition that contains the element, or null if none does.
   * The cast is unchecked, so callers depend on thresholds for these elements holding
   * UnsignedInteger limits.
   */
  private ApplicationThreshold<UnsignedInteger> getThreshold(ApplicationDefinition<?> applicationDefinition, InfoElement<UnsignedInteger> infoElement) {
    for (ApplicationThreshold<?> threshold : applicationDefinition.getThresholds()) {
      if (threshold.contains(infoElement)) {
        return (ApplicationThreshold<UnsignedInteger>) threshold;
      }
    }
    return null;
  }

  /**
   * Every flow-store metric passes through this before it is counted: the value must be present,
   * not negative by getUnsignedValue, and not flagged by Pfrv3Utils.isInvalidValue.
   */
  private static boolean isValidStat(UnsignedInteger value) {
    return value != null && value.getUnsignedValue() >= 0 && !Pfrv3Utils.isInvalidValue(value.longValue());
  }

  /**
   * Stored exactly as given; neither merging nor record aggregation changes the interval bounds.
   */
  @Override
  public void setIntervalStartTime(final long intervalStartTime) {
    this.intervalStartTime.set(intervalStartTime);
  }

  @Override
  public long getIntervalStartTime() {
    return intervalStartTime.get();
  }

  @Override
  public void setIntervalEndTime(final long intervalEndTime) {
    this.intervalEndTime.set(intervalEndTime);
  }

  @Override
  public long getIntervalEndTime() {
    return intervalEndTime.get();
  }

  /**
   * aggregateFlowStoreDataRecord never touches entryCount, so entries on that path are counted
   * only through this method.
   */
  @Override
  public void addEntryCount() {
    entryCount.getAndIncrement();
  }

  @Override
  public long getEntryCount() {
    return entryCount.get();
  }

  /**
   * Orders instances by entry count alone; any other FlexIntervalData type, and null, compares as
   * equal and returns 0.
   */
  @Override
  public int compareTo(final FlexIntervalData object) {
    if (!(object instanceof FlexPfrV3IngressIntervalConcurrentData)) {
      return 0;
    }
    FlexPfrV3IngressIntervalConcurrentData thatObject = (FlexPfrV3IngressIntervalConcurrentData) object;
    return Long.compare(entryCount.get(), thatObject.entryCount.get());
  }

}
