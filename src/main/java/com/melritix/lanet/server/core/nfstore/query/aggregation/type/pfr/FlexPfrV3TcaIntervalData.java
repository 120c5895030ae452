/*
 * Counts, per aggregation interval, how many records report loss, delay, jitter or unreachability.
 * Records arrive through aggregateDataRecord, which either tests each metric of a raw flow-store
 * record or adds counts already summed in a long-term store record. aggregateFlexIntervalData
 * merges partial results from other instances of this class. convertToFlexIntervalData and
 * getAggregatedValue expose the four reason counts and entryCount under the same info element IDs
 * that the long-term path reads. The interval start and end times are only set through their
 * setters and carried over by the copy constructor.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexPfrV3TcaIntervalData implements Pfrv3FlexIntervalData {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * NetFlow v9 variants of the elements the flow-store path reads; IPFIX records use the
   * SnmpInfoElements constants directly, and records of every other flow version use these.
   */
  private static final InfoElement<UnsignedInteger> TRNS_CNT_BYTES_LOSS_RATE_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE);

  private static final InfoElement<UnsignedInteger> FRACTION_LOST_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.FRACTION_LOST);

  private static final InfoElement<UnsignedInteger> ONE_WAY_DELAY_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.ONE_WAY_DELAY);

  private static final InfoElement<UnsignedInteger> JITTER_INTERARRIVAL_MEAN_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN);

  private static final InfoElement<ByteBuffer> UNREACHABILITY_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.VENDOR4);

  /**
   * Per-reason tallies; a single flow-store record adds at most one to each of them.
   */
  private long reasonLossRateCount;
  private long reasonDelayCount;
  private long reasonJitterCount;
  private long reasonUnreachCount;
  /**
   * entryCount counts reasons hit, not records: a flow-store record showing both loss and delay
   * adds 2 here and 1 to each of the two reason counts.
   */
  private long entryCount;

  // interval times
  private long intervalStartTime;
  private long intervalEndTime;

  public FlexPfrV3TcaIntervalData() {
  }

  /**
   * Copies all seven fields, interval times included; copy() relies on this.
   */
  public FlexPfrV3TcaIntervalData(FlexPfrV3TcaIntervalData flexPfrV3Data) {
    this.reasonLossRateCount = flexPfrV3Data.reasonLossRateCount;
    this.reasonDelayCount = flexPfrV3Data.reasonDelayCount;
    this.reasonJitterCount = flexPfrV3Data.reasonJitterCount;
    this.reasonUnreachCount = flexPfrV3Data.reasonUnreachCount;
    this.entryCount = flexPfrV3Data.entryCount;
    this.intervalStartTime = flexPfrV3Data.intervalStartTime;
    this.intervalEndTime = flexPfrV3Data.intervalEndTime;
  }

  @Override
  public FlexPfrV3TcaIntervalData newInstance() {
    return new FlexPfrV3TcaIntervalData();
  }

  @Override
  public FlexPfrV3TcaIntervalData copy() {
    return new FlexPfrV3TcaIntervalData(this);
  }

  @Override
  public void aggregateFlexIntervalData(FlexIntervalData flexIntervalData) {
    // Inputs of any other FlexIntervalData type are ignored without error.
    if (!(flexIntervalData instanceof FlexPfrV3TcaIntervalData)) {
      return;
    }
    FlexPfrV3TcaIntervalData flexPfrV3Data = (FlexPfrV3TcaIntervalData) flexIntervalData;
    // Only the five counts are summed; this instance keeps its own interval start and end times.
    this.entryCount += flexPfrV3Data.entryCount;
    this.reasonLossRateCount += flexPfrV3Data.reasonLossRateCount;
    this.reasonDelayCount += flexPfrV3Data.reasonDelayCount;
    this.reasonJitterCount += flexPfrV3Data.reasonJitterCount;
    this.reasonUnreachCount += flexPfrV3Data.reasonUnreachCount;
  }

  @Override
  public void aggregate(InfoElementId infoElementId, long value) {
    // nothing for now
  }

  @Override
  public FlexIntervalData convertToFlexIntervalData(FlexAggregationAlgorithmDefinition flexAggregationDefinition) {
    FlexIntervalDataImpl flexIntervalData = new FlexIntervalDataImpl(flexAggregationDefinition);
    flexIntervalData.setEntryCount(getEntryCount());
    flexIntervalData.setIntervalStartTime(getIntervalStartTime());
    flexIntervalData.setIntervalEndTime(getIntervalEndTime());
    // entryCount is both set as the entry count and aggregated under TOTAL_FLOWS_EXP. The reason
    // counts go under the same element IDs that aggregateDashboardCacheDataRecord reads and
    // getAggregatedValue answers for.
    flexIntervalData.aggregate(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), getEntryCount());
    flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT.getId(), reasonLossRateCount);
    flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT.getId(), reasonDelayCount);
    flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT.getId(), reasonJitterCount);
    flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT.getId(), reasonUnreachCount);
    return flexIntervalData;
  }

  @Override
  public Long getAggregatedValue(InfoElementId aggregatedInfoElementId) {
    if (SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT.getId().equals(aggregatedInfoElementId)) {
      return reasonLossRateCount;
    } else if (SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT.getId().equals(aggregatedInfoElementId)) {
      return reasonDelayCount;
    } else if (SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT.getId().equals(aggregatedInfoElementId)) {
      return reasonJitterCount;
    } else if (SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT.getId().equals(aggregatedInfoElementId)) {
      return reasonUnreachCount;
    } else if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(aggregatedInfoElementId)) {
      return entryCount;
    } else {
      // Any other element ID throws UnsupportedOperationException, so callers may ask only for
      // these five.
      throw new UnsupportedOperationException("not supported: " + aggregatedInfoElementId);
    }
  }

  /**
   * Adds totals already summed in a long-term store record, skipping each field that is absent. If
   * a read throws, the error is logged and counts taken from fields read earlier in the same
   * record stay added.
   */
  private void aggregateDashboardCacheDataRecord(FlexDataRecord dataRecord) {
    try {
      UnsignedLong entryCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.TOTAL_FLOWS_EXP);
      if (entryCount != null) {
        this.entryCount += entryCount.longValue();
      }
      UnsignedInteger lossCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT);
      if (lossCount != null) {
        reasonLossRateCount += lossCount.longValue();
      }
      UnsignedInteger delayCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT);
      if (delayCount != null) {
        reasonDelayCount += delayCount.longValue();
      }
      UnsignedInteger jitterCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT);
      if (jitterCount != null) {
        reasonJitterCount += jitterCount.longValue();
      }
      UnsignedInteger unreachCount = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT);
      if (unreachCount != null) {
        reasonUnreachCount += unreachCount.longValue();
      }
    } catch (InvalidDataException e1) {
      LOGGER.error("unable to read data", e1);
    }
  }

  @Override
  public void aggregateDataRecord(FlexDataRecord dataRecord, boolean isUsingLongTermStore, Integer samplerMultiplier, MutableBoolean samplerMultiplierUsed) {
    // The sampler arguments play no part here; only the store kind picks the path.
    if (isUsingLongTermStore) {
      aggregateDashboardCacheDataRecord(dataRecord);
    } else {
      aggregateFlowstoreDataRecord(dataRecord);
    }
  }

  private void aggregateFlowstoreDataRecord(FlexDataRecord dataRecord) {
    // The flow version of the record's template selects which element set is read below.
    FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
    try {
      InfoElement<UnsignedInteger> lossByteRateInfoElement;
      InfoElement<UnsignedInteger> lossPktRateInfoElement;
      InfoElement<UnsignedInteger> oneWayDelayInfoElement;
      InfoElement<UnsignedInteger> jitterInfoElement;
      InfoElement<ByteBuffer> unreachInfoElement;
      if (flowVersion == FlowVersion.IPFIX) {
        lossByteRateInfoElement = SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE;
        lossPktRateInfoElement = SnmpInfoElements.FRACTION_LOST;
        oneWayDelayInfoElement = SnmpInfoElements.ONE_WAY_DELAY;
        jitterInfoElement = SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN;
        unreachInfoElement = SnmpInfoElements.VENDOR4;
      } else {
        lossByteRateInfoElement = TRNS_CNT_BYTES_LOSS_RATE_V9;
        lossPktRateInfoElement = FRACTION_LOST_V9;
        oneWayDelayInfoElement = ONE_WAY_DELAY_V9;
        jitterInfoElement = JITTER_INTERARRIVAL_MEAN_V9;
        unreachInfoElement = UNREACHABILITY_V9;
      }
      // Loss check
      UnsignedInteger bytesLoss = dataRecord.readFieldValueOrNull(lossByteRateInfoElement);
      UnsignedInteger packetLoss = dataRecord.readFieldValueOrNull(lossPktRateInfoElement);
      // Loss counts once when either the byte loss rate or the packet loss fraction is positive
      // and not flagged by Pfrv3Utils.isInvalidValue. For example, bytesLoss 0 with an unflagged
      // packetLoss 5 adds one to reasonLossRateCount and one to entryCount, and two positive
      // values still add only one each.
      if ((bytesLoss != null && bytesLoss.longValue() > 0L && !Pfrv3Utils.isInvalidValue(bytesLoss.longValue()))
              || (packetLoss != null && packetLoss.longValue() > 0L && !Pfrv3Utils.isInvalidValue(packetLoss.longValue()))) {
        reasonLossRateCount++;
        entryCount++;
      }
      // Delay check
      UnsignedInteger delay = dataRecord.readFieldValueOrNull(oneWayDelayInfoElement);
      // Delay and jitter use the same test: present, positive and not flagged by
      // Pfrv3Utils.isInvalidValue.
      if ((delay != null) && (delay.longValue() > 0L) && !Pfrv3Utils.isInvalidValue(delay.longValue())) {
        reasonDelayCount++;
        entryCount++;
      }
      // Jitter check
      UnsignedInteger jitterMean = dataRecord.readFieldValueOrNull(jitterInfoElement);
      if ((jitterMean != null) && (jitterMean.longValue() > 0L) && !Pfrv3Utils.isInvalidValue(jitterMean.longValue())) {
        reasonJitterCount++;
        entryCount++;
      }

      // Unreach check
      ByteBuffer unreachByteBuffer = dataRecord.readFieldValueOrNull(unreachInfoElement);
      if (unreachByteBuffer != null) {
        // Unreachability arrives as a buffer and is turned into an int. Any positive result
        // counts, zero or negative is ignored, and no invalid-value check applies here.
        int unreach = FFDataHelper.byteBufferToInt(unreachByteBuffer);
        if (unreach > 0) {
          reasonUnreachCount++;
          entryCount++;
        }
      }
    } catch (InvalidDataException e1) {
      // A failed read stops the remaining checks for this record; reasons already counted for it
      // stay counted.
      LOGGER.error("unable to read data", e1);
    }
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
    // This is already done during aggregate method
  }

  @Override
  public long getEntryCount() {
    return entryCount;
  }

  @Override
  public int compareTo(FlexIntervalData object) {
    if (!(object instanceof FlexPfrV3TcaIntervalData)) {
      return 0;
    }

    FlexPfrV3TcaIntervalData thatObject = (FlexPfrV3TcaIntervalData) object;
    // Orders ascending by entryCount; an object of another FlexIntervalData type compares as equal
    // (0).
    return Long.compare(entryCount, thatObject.entryCount);
  }
}
