package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.extractor.GeneralExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

/**
 * Functions that allow to reference some global aggregated values from {@link FlexIntervalData} instances.
 */
public final class FlexIntervalDataExtractors {

  private FlexIntervalDataExtractors() {
  }

  /**
   * Returns a function that allows to extract some value as double as used in sorting.
   * Some info elements are not sorted by their own aggregated value, but by a value derived from other fields.
   * @param infoElementId the info element for which extraction is requested.
   *
   * @return an extractor that allows to extract double values for some applicable standard sort cases.
   */
  public static Extractor<FlexIntervalData, Double> extractDoubleForSorting(InfoElementId infoElementId) {
    // A null id is rejected here, before any of the equals comparisons below run.
    ValidationUtils.checkNull(infoElementId);
    // Each branch is tested in order and the first matching id wins. Ids with no branch of their
    // own fall through to extractValidNetFlowDouble at the end.
    if (infoElementId.equals(SnmpInfoElements.LIVEACTION_DISSEMINATION.getId())) {
      // Try to sort by destinationAddressesSize number, with the aggregated value itself as fallback.
      return Extractor.firstSuccessful(
              DESTINATION_ADDRESSES_SIZE.andThen(GeneralExtractors.INTEGER_TO_DOUBLE),
              extractLong(infoElementId).andThen(GeneralExtractors.LONG_TO_DOUBLE)
              );
    } else if (infoElementId.equals(SnmpInfoElements.LIVEACTION_CAPACITY_UTILIZATION.getId())) {
      // Capacity utilization is a complex function wrapped in a utility function, compute it here on the fly.
      return Extractor.<FlexIntervalData, Long, Long, Long, Long>tuple4(
          INTERVAL_START_TIME_MILLIS,
          INTERVAL_END_TIME_MILLIS,
          extractLong(SnmpInfoElements.OUT_BYTES.getId()),
          extractLong(SnmpInfoElements.LIVEACTION_CAPACITY.getId())
      ).andThen(Extractor.forFunction(tuple -> NFUtils.computeCapacityUtilization(tuple.getThird(), tuple.getSecond(), tuple.getFirst(), tuple.getFourth())));
    } else if (infoElementId.equals(SnmpInfoElements.LIVEACTION_PFRV3_COMBINED_LOSS_AVERAGE.getId())) {
      // Loss average is a combination of trnsCntBytesLostRate and fractionLost, so compute combined average here.
      return Extractor.max(
          extractRatio(SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE.getId(), SnmpInfoElements.LIVEACTION_PFRV3_LOSS_RECORD_COUNT.getId()),
          extractRatio(SnmpInfoElements.FRACTION_LOST.getId(), SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_RECORD_COUNT.getId())
      );
    } else if (infoElementId.equals(SnmpInfoElements.LIVEACTION_PFRV3_COMBINED_LOSS_PEAK.getId())) {
      // Combined loss peak is the highest of the packet loss peak and the loss peak.
      return Extractor.max(
          extractDouble(SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_PEAK.getId()),
          extractDouble(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_PEAK.getId())
      );
    } else if (infoElementId.equals(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_AVERAGE.getId())) {
      // Requested loss average is just trnsCntBytesLostRate, so compute averaging from the raw values.
      return extractRatio(SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE.getId(), SnmpInfoElements.LIVEACTION_PFRV3_LOSS_RECORD_COUNT.getId());
    } else if (infoElementId.equals(SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_AVERAGE.getId())) {
      // Requested loss average is just fractionLost, so compute averaging from the raw values.
      return extractRatio(SnmpInfoElements.FRACTION_LOST.getId(), SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_RECORD_COUNT.getId());
    } else if (infoElementId.equals(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_AVERAGE.getId())) {
      // Delay average needs to be computed from the raw values.
      return extractRatio(SnmpInfoElements.ONE_WAY_DELAY.getId(), SnmpInfoElements.LIVEACTION_PFRV3_DELAY_RECORD_COUNT.getId());
    } else if (infoElementId.equals(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_AVERAGE.getId())) {
      // Jitter average needs to be computed from the raw values.
      return extractRatio(SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN.getId(), SnmpInfoElements.LIVEACTION_PFRV3_JITTER_RECORD_COUNT.getId());
    } else if (infoElementId.equals(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_ERROR_RECORD_COUNT.getId())) {
      // Sorting by the delay error count actually sorts by the combined scaled rate. Errors and
      // warnings are both divided by totalFlowsExp, and errors are weighted by
      // ERROR_RATE_SCALE_FACTOR.
      return extractScaledErrorWarningRate(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_ERROR_RECORD_COUNT.getId(),
              SnmpInfoElements.LIVEACTION_PFRV3_DELAY_WARNING_RECORD_COUNT.getId(),
              SnmpInfoElements.TOTAL_FLOWS_EXP.getId());
    } else if (infoElementId.equals(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_ERROR_RECORD_COUNT.getId())) {
      // Same combination as the delay case, using the loss error and loss warning counts.
      return extractScaledErrorWarningRate(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_ERROR_RECORD_COUNT.getId(),
              SnmpInfoElements.LIVEACTION_PFRV3_LOSS_WARNING_RECORD_COUNT.getId(),
              SnmpInfoElements.TOTAL_FLOWS_EXP.getId());
    } else if (infoElementId.equals(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_ERROR_RECORD_COUNT.getId())) {
      // Same combination as the delay case, using the jitter error and jitter warning counts.
      return extractScaledErrorWarningRate(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_ERROR_RECORD_COUNT.getId(),
              SnmpInfoElements.LIVEACTION_PFRV3_JITTER_WARNING_RECORD_COUNT.getId(),
              SnmpInfoElements.TOTAL_FLOWS_EXP.getId());
    } else if (infoElementId.equals(SnmpInfoElements.LIVEACTION_VALUE_INTEGER.getId())) {
      // Integer value is sorted with totalFlowsExp.
      return extractValidNetFlowDouble(SnmpInfoElements.TOTAL_FLOWS_EXP.getId());
    } else if (infoElementId.equals(SnmpInfoElements.TOTAL_FLOWS_EXP.getId())) {
      // Use the entry count as a fall back when no valid totalFlowsExp value is available.
      return extractValidNetFlowDouble(infoElementId).orElse(ENTRY_COUNT.andThen(GeneralExtractors.LONG_TO_DOUBLE));
    } else if (infoElementId.equals(SnmpInfoElements.LIVEACTION_MOS.getId())) {
      // Needed to divide MOS value by the MOS count.
      return extractRatio(SnmpInfoElements.LIVEACTION_MOS_LONG.getId(), SnmpInfoElements.MOS_COUNT.getId());
    } else {
      // But most of the time, just fall back to the default value for the info element ID.
      return extractValidNetFlowDouble(infoElementId);
    }
  }

  /**
   * Returns a function that allows to extract some value as double from an aggregated value as used in sorting.
   * @param infoElementId the info element for which extraction is requested.
   *
   * @return an extractor that allows to extract double values from a {@link FlexIntervalData}.
   */
  public static Extractor<FlexIntervalData, Double> extractDouble(InfoElementId infoElementId) {
    // The value is read as a long and only then widened to double. Info elements aggregated as
    // longs therefore sort the same way in both forms.
    ValidationUtils.checkNull(infoElementId);
    return extractLong(infoElementId).andThen(GeneralExtractors.LONG_TO_DOUBLE);
  }

  /**
   * Returns a function that allows to extract some value as long from an aggregated value as used in sorting.
   * @param infoElementId the info element for which extraction is requested.
   *
   * @return an extractor that allows to extract long values from a {@link FlexIntervalData}.
   */
  public static Extractor<FlexIntervalData, Long> extractLong(InfoElementId infoElementId) {
    ValidationUtils.checkNull(infoElementId);
    return Extractor.extractOrNull(data -> data.getAggregatedValue(infoElementId));
  }

  /**
   * Returns a function that allows to extract some net flow value as double from an aggregated value as used in sorting,
   * filtering out values that are not valid NetFlow packet values.
   * @param infoElementId the info element for which extraction is requested.
   *
   * @return an extractor that allows to extract double values from a {@link FlexIntervalData}.
   */
  public static Extractor<FlexIntervalData, Double> extractValidNetFlowDouble(InfoElementId infoElementId) {
    ValidationUtils.checkNull(infoElementId);
    return extractValidNetFlowLong(infoElementId).andThen(GeneralExtractors.LONG_TO_DOUBLE);
  }

  /**
   * Returns a function that allows to extract some net flow value as long from an aggregated value as used in sorting,
   * filtering out values that are not valid NetFlow packet values.
   * @param infoElementId the info element for which extraction is requested.
   *
   * @return an extractor that allows to extract long values from a {@link FlexIntervalData}.
   */
  public static Extractor<FlexIntervalData, Long> extractValidNetFlowLong(InfoElementId infoElementId) {
    ValidationUtils.checkNull(infoElementId);
    // Values rejected by VALID_NF_PACKET_VALUE_FILTER yield no result. This is what lets the
    // totalFlowsExp branch fall back to ENTRY_COUNT through orElse.
    return extractLong(infoElementId).filterAccept(DataRecordExtractors.VALID_NF_PACKET_VALUE_FILTER);
  }

  /**
   * Extractor for the number of destination addresses in the flow interval, if available (applies only to
   * {@link FlexIntervalDataImpl} and {@link FlexIntervalConcurrentDataImpl} instances).
   */
  public static final Extractor<FlexIntervalData, Integer> DESTINATION_ADDRESSES_SIZE =
          Extractor.<FlexIntervalData, Integer>extractOrNull(data -> {
            // Only these two implementations expose a destination address count; every other
            // implementation yields null. In the dissemination sort, that null makes
            // firstSuccessful fall back to the aggregated value. A new implementation that tracks
            // destinations needs its own branch here.
            return data instanceof FlexIntervalDataImpl ? ((FlexIntervalDataImpl) data).getDestinationAddressesSize()
                    : data instanceof FlexIntervalConcurrentDataImpl ? ((FlexIntervalConcurrentDataImpl) data).getDestinationAddressesSize()
                    : null;
          }).optimize();
  /**
   * Extractor for the entry count in the flow interval.
   */
  public static final Extractor<FlexIntervalData, Long> ENTRY_COUNT =
          Extractor.extractOrNull(FlexIntervalData::getEntryCount).optimize();
  /**
   * Extractor for the start time of the flow interval data.
   */
  public static final Extractor<FlexIntervalData, Long> INTERVAL_START_TIME_MILLIS =
          Extractor.extractOrNull(FlexIntervalData::getIntervalStartTime).optimize();
  /**
   * Extractor for the end time of the flow interval data.
   */
  public static final Extractor<FlexIntervalData, Long> INTERVAL_END_TIME_MILLIS =
          Extractor.extractOrNull(FlexIntervalData::getIntervalEndTime).optimize();

  /**
   * Extractor for a ratio value.
   * @param ie1 The numerator info element ID
   * @param ie2 The denominator info element ID
   * @return the ratio extractor
   */
  public static Extractor<FlexIntervalData, Double> extractRatio(InfoElementId ie1, InfoElementId ie2) {
    ValidationUtils.checkNull(ie1);
    ValidationUtils.checkNull(ie2);
    // Numerator and denominator are read independently as doubles. Swapping ie1 and ie2 inverts
    // the ratio, so callers must pass the value first and the record count second.
    return GeneralExtractors.divideDouble(extractDouble(ie1), extractDouble(ie2));
  }

  /**
   * Factor by which the error rate is multiplied so that errors outweigh warnings when sorting.
   */
  private static final double ERROR_RATE_SCALE_FACTOR = Math.pow(2.0, 26);

  /**
   * Utility method to add an extractor for error and warning counts that combines them: the error rate,
   * scaled by {@link #ERROR_RATE_SCALE_FACTOR}, plus the warning rate.
   *
   * @param errorInfoElementId the error info element ID.
   * @param warningInfoElementId the warning info element ID.
   * @param countInfoElementId the count info element ID.
   *
   * @return an errors count extractor.
   */
  public static Extractor<FlexIntervalData, Double> extractScaledErrorWarningRate(InfoElementId errorInfoElementId,
                                                                                  InfoElementId warningInfoElementId, InfoElementId countInfoElementId) {
    ValidationUtils.checkNull(errorInfoElementId);
    ValidationUtils.checkNull(warningInfoElementId);
    ValidationUtils.checkNull(countInfoElementId);
    // The error and warning rates share the same count as denominator, so the two are directly
    // comparable before scaling.
    Extractor<FlexIntervalData, Double> extractErrorRate = extractRatio(errorInfoElementId, countInfoElementId);
    Extractor<FlexIntervalData, Double> extractWarningRate = extractRatio(warningInfoElementId, countInfoElementId);
    // The scale is 2^26 = 67,108,864. One error in 100 flows gives 0.01 * 67,108,864 = 671,088.64.
    // With no errors and 100 warnings in 100 flows the result is only 1.0. Any error therefore
    // outranks warnings unless the warning rate is more than 2^26 times the error rate.
    return GeneralExtractors.addDouble(extractErrorRate.andThen(GeneralExtractors.multiply(ERROR_RATE_SCALE_FACTOR)), extractWarningRate);
  }

}
