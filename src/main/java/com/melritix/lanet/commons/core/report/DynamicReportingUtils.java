/*
 * Maps flow info element ids to total-data sort-by options and picks the flex aggregation
 * algorithm used for each id. The lookup maps and sets are static and built once when the class
 * loads. The reverse map is built by running every sort-by value, minus the skipped ones, through
 * getRemappedInfoElementId. Because of that, the override map and the skip set must be declared
 * above the reverse map, or they would still be null while it is being built.
 */
package com.melritix.lanet.commons.core.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
public class DynamicReportingUtils {
  private DynamicReportingUtils() {
  }

  /* Sort-by values left out of the info element id lookup map, so that each info element id
  maps to a single sort-by value.
   */
  private static final Set<TotalDataSortBy> DUPLICATE_VALUES_TO_SKIP = Collections.unmodifiableSet(EnumSet.of(
      TotalDataSortBy.AVC_TOTAL_ART,
      TotalDataSortBy.AVC_TOTAL_VOLUME,
      TotalDataSortBy.OUT_BYTE,
      TotalDataSortBy.OUT_BIT_RATE,
      TotalDataSortBy.PFR_LOSS_THRESHOLD_COUNT,
      TotalDataSortBy.PFR_DELAY_THRESHOLD_COUNT,
      TotalDataSortBy.PFR_JITTER_THRESHOLD_COUNT,
      TotalDataSortBy.TOTAL_ALERTS
  ));

  /**
   * Sort-by values whose info element id is replaced by an SNMP element id. For example, BIT_RATE
   * is keyed under LIVEACTION_BIT_RATE's id rather than its own getInfoElementId().
   */
  private static final ImmutableMap<TotalDataSortBy, InfoElementId> SORT_BY_INFO_ELEMENT_ID_OVERRIDE_MAP =
      CollectionUtils.toImmutableMap(
          ImmutablePair.makePair(TotalDataSortBy.BIT_RATE, SnmpInfoElements.LIVEACTION_BIT_RATE.getId()),
          ImmutablePair.makePair(TotalDataSortBy.IN_BIT_RATE, SnmpInfoElements.LIVEACTION_IN_BIT_RATE.getId()),
          ImmutablePair.makePair(TotalDataSortBy.PACKET_RATE, SnmpInfoElements.LIVEACTION_PACKET_RATE.getId())
      );

  /**
   * Reverse lookup from info element id to sort-by, read by getSortByOptions. Keys come from
   * getRemappedInfoElementId, so the overridden ids appear as keys in place of the values' own
   * ids.
   */
  private static final ImmutableMap<InfoElementId, TotalDataSortBy> INFO_ELEMENT_ID_TO_SORT_BY_MAP =
      Stream.of(TotalDataSortBy.values())
          .filter(totalDataSortBy -> !DUPLICATE_VALUES_TO_SKIP.contains(totalDataSortBy))
          .collect(ImmutableCollectors.toImmutableMap(DynamicReportingUtils::getRemappedInfoElementId, Function.identity()));

  /**
   * Ids whose values are combined by taking the maximum rather than summing. This set includes the
   * LIVEACTION_BIT_RATE and LIVEACTION_PACKET_RATE overrides, but not LIVEACTION_IN_BIT_RATE,
   * which therefore falls through to SUM.
   */
  private static final Set<InfoElementId> MAX_AGGREGATION_INFO_ELEMENT_IDS = CollectionUtils.toImmutableSet(
      SnmpInfoElements.BFD_ROUND_TRIP_DELAY_PEAK.getId(),
      SnmpInfoElements.FRACTION_LOST.getId(),
      SnmpInfoElements.FW_HALFOPEN_HIGH.getId(),
      SnmpInfoElements.FW_HALFOPEN_RATE.getId(),
      SnmpInfoElements.GIGAMON_BASE_JITTER.getId(),
      SnmpInfoElements.GIGAMON_HTTP_RTT.getId(),
      SnmpInfoElements.GIGAMON_MGCP_JITTER.getId(),
      SnmpInfoElements.GIGAMON_MGCP_LATENCY.getId(),
      SnmpInfoElements.GIGAMON_TCP_RTT.getId(),
      SnmpInfoElements.GIGAMON_TCP_RTT_APP.getId(),
      SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(),
      SnmpInfoElements.INTERARRIVAL_JITTER_MAX.getId(),
      SnmpInfoElements.LIVEACTION_BIT_RATE.getId(),
      SnmpInfoElements.LIVEACTION_PACKET_RATE.getId(),
      SnmpInfoElements.MAX_PKT_LENGTH.getId(),
      SnmpInfoElements.MEAN_MEDIA_BIT_RATE.getId(),
      SnmpInfoElements.MEASURED_RATE.getId(),
      SnmpInfoElements.MEDIA_PACKET_RATE.getId(),
      SnmpInfoElements.MOS_COUNT.getId(),
      SnmpInfoElements.NPROBE_APPL_LATENCY_SEC.getId(),
      SnmpInfoElements.NPROBE_APPL_LATENCY_USEC.getId(),
      SnmpInfoElements.NPROBE_CLIENT_NW_DELAY_SEC.getId(),
      SnmpInfoElements.NPROBE_CLIENT_NW_DELAY_USEC.getId(),
      SnmpInfoElements.NPROBE_SERVER_NW_DELAY_SEC.getId(),
      SnmpInfoElements.NPROBE_SERVER_NW_DELAY_USEC.getId(),
      SnmpInfoElements.NSIPFIX_APPLICATION_STARTUP_DURATION.getId(),
      SnmpInfoElements.NSIPFIX_CLIENT_RTT.getId(),
      SnmpInfoElements.NSIPFIX_ICA_APPLICATION_TERMINATION_TIME.getId(),
      SnmpInfoElements.NSIPFIX_ICA_CLIENTSIDE_DELAY.getId(),
      SnmpInfoElements.NSIPFIX_ICA_CLIENTSIDE_JITTER.getId(),
      SnmpInfoElements.NSIPFIX_ICA_CLIENTSIDE_RTT.getId(),
      SnmpInfoElements.NSIPFIX_ICA_CLIENTSIDE_SRTT.getId(),
      SnmpInfoElements.NSIPFIX_ICA_HOST_DELAY.getId(),
      SnmpInfoElements.NSIPFIX_ICA_L7_CLIENT_LATENCY.getId(),
      SnmpInfoElements.NSIPFIX_ICA_L7_SERVER_LATENCY.getId(),
      SnmpInfoElements.NSIPFIX_ICA_RTT.getId(),
      SnmpInfoElements.NSIPFIX_ICA_SERVERSIDE_DELAY.getId(),
      SnmpInfoElements.NSIPFIX_ICA_SERVERSIDE_JITTER.getId(),
      SnmpInfoElements.NSIPFIX_ICA_SERVERSIDE_RTT.getId(),
      SnmpInfoElements.NSIPFIX_ICA_SERVERSIDE_SRTT.getId(),
      SnmpInfoElements.NSIPFIX_ICA_SESSION_SETUP_TIME.getId(),
      SnmpInfoElements.NSIPFIX_MAX_LICENSE_COUNT.getId(),
      SnmpInfoElements.NSIPFIX_ROUND_TRIP_TIME.getId(),
      SnmpInfoElements.TRANS_PKTS_LOST_RATE.getId(),
      SnmpInfoElements.VELOCLOUD_AVG_LATENCY_RX_MS.getId(),
      SnmpInfoElements.VELOCLOUD_RX_LOSS_PCT.getId(),
      SnmpInfoElements.VELOCLOUD_TX_LOSS_PCT.getId()
  );

  /**
   * Ids combined by taking the minimum; checked only after the MAX set.
   */
  private static final Set<InfoElementId> MIN_AGGREGATION_INFO_ELEMENT_IDS = CollectionUtils.toImmutableSet(
      SnmpInfoElements.INTERARRIVAL_JITTER_MIN.getId(),
      SnmpInfoElements.LIVEACTION_MOS_LONG.getId(),
      SnmpInfoElements.MIN_PKT_LENGTH.getId()
  );

  /**
   * Translates ids to sort-by options, keeping input order and any duplicates. Ids with no entry
   * in the reverse map are dropped, so an empty or fully unknown list yields an empty list.
   */
  public static List<TotalDataSortBy> getSortByOptions(List<InfoElementId> infoElementIds) {
    ValidationUtils.checkNull(infoElementIds);

    // get returns null for an unmapped id, and the filter removes those nulls. For example,
    // [LIVEACTION_BIT_RATE id, unknown id] yields [BIT_RATE].
    List<TotalDataSortBy> sortByOptions = infoElementIds.stream()
        .map(INFO_ELEMENT_ID_TO_SORT_BY_MAP::get)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());

    return sortByOptions;
  }

  /**
   * Chooses how values of one id are merged across records.
   */
  public static FlexAggregationAlgorithms getAggregationAlgorithm(InfoElementId infoElementId) {
    ValidationUtils.checkNull(infoElementId);

    // MAX is tested first, so an id placed in both sets would get MAX.
    if (MAX_AGGREGATION_INFO_ELEMENT_IDS.contains(infoElementId)) {
      return FlexAggregationAlgorithms.MAX;
    }
    else if (MIN_AGGREGATION_INFO_ELEMENT_IDS.contains(infoElementId)) {
      return FlexAggregationAlgorithms.MIN;
    }
    else {
      // Default for every id in neither set, such as LIVEACTION_IN_BIT_RATE.
      return FlexAggregationAlgorithms.SUM;
    }
  }

  /**
   * Key function for the reverse map: an override wins, otherwise the sort-by's own info element
   * id is used.
   */
  private static InfoElementId getRemappedInfoElementId(TotalDataSortBy totalDataSortBy) {
    ValidationUtils.checkNull(totalDataSortBy);

    // A null from the override map means no override exists for this value, so the branch falls
    // back to the enum's own id.
    InfoElementId alternateInfoElementId = SORT_BY_INFO_ELEMENT_ID_OVERRIDE_MAP.get(totalDataSortBy);
    if (alternateInfoElementId != null) {
      return alternateInfoElementId;
    }
    else {
      return totalDataSortBy.getInfoElementId();
    }
  }
}
