/*
 * Gathers fixed settings for reports over the jitter, loss and MOS elements: the sort options
 * offered, how each element is combined when records are aggregated, the record template for
 * aggregated output, and the element ids shown in common and performance views. getSortByOptions
 * narrows SORT_BY_OPTIONS to the options whose info element appears in a given set. It does this
 * through a map keyed by info element id, built once when the class loads. Every member is static
 * and final, so all callers share the same values.
 */
package com.melritix.lanet.commons.core.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class MedianetReportingUtils {

    /**
     * Holds only static members, so the private constructor keeps the class from being
     * instantiated.
     */
    private MedianetReportingUtils() {
    }

    /**
     * The order listed here is the order in which getSortByOptions returns its matches.
     */
    public static final ImmutableList<TotalDataSortBy> SORT_BY_OPTIONS = CollectionUtils.toImmutableList(
            TotalDataSortBy.PACKET_LOST,
            TotalDataSortBy.JITTER_MEAN,
            TotalDataSortBy.JITTER_MAX,
            TotalDataSortBy.LOSS_EVENT_COUNT,
            TotalDataSortBy.MEDIANET_LIVEACTION_MOS);

    /**
     * Built from SORT_BY_OPTIONS during class initialisation, so it must stay below that field:
     * static fields initialise in text order, and moving this one above would stream a still-null
     * list. Keys are each option's info element id, kept in SORT_BY_OPTIONS order.
     */
    private static final ImmutableMap<InfoElementId, TotalDataSortBy> INFO_ELEMENT_ID_TO_SORT_BY_MAP = MedianetReportingUtils.SORT_BY_OPTIONS.stream()
            .collect(ImmutableCollectors.toOrderedImmutableMap(
                    TotalDataSortBy::getInfoElementId,
                    Function.identity()));

    /** Returns the sort options whose info element is among the given ones, in SORT_BY_OPTIONS order. */
    public static List<TotalDataSortBy> getSortByOptions(final Set<InfoElementId> infoElementIds) {
        // A null set is rejected here; an empty set yields an empty list.
        ValidationUtils.checkNull(infoElementIds);
        // Walks the map rather than the input set, so the output follows SORT_BY_OPTIONS order and
        // ids with no matching option are ignored. For example, given the ids of JITTER_MEAN and
        // PACKET_LOST in any order, the result is [PACKET_LOST, JITTER_MEAN]. A new list is built
        // on each call.
        return INFO_ELEMENT_ID_TO_SORT_BY_MAP.entrySet().stream()
            .filter(entry -> infoElementIds.contains(entry.getKey()))
            .map(Map.Entry::getValue)
            .collect(Collectors.toList());
    }

    /**
     * Sets how each element is combined when records are merged. Jitter max and mean, the loss
     * fraction, the loss rate and MOS_COUNT keep the largest value. Jitter min and
     * LIVEACTION_MOS_LONG keep the smallest. Loss event, exported flow and lost packet counts are
     * summed. So merging mean jitters of 4 and 9 gives 9, not an average.
     */
    public static final FlexAggregationAlgorithmDefinition MEDIANET_AGGREGATION_ALGORITHM_DEFINITION = FlexAggregationAlgorithmDefinition
            .builder()
            .addOrUpdateAggregationMethod(SnmpInfoElements.INTERARRIVAL_JITTER_MAX.getId(), FlexAggregationAlgorithms.MAX)
            .addOrUpdateAggregationMethod(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(), FlexAggregationAlgorithms.MAX)
            .addOrUpdateAggregationMethod(SnmpInfoElements.INTERARRIVAL_JITTER_MIN.getId(), FlexAggregationAlgorithms.MIN)
            .addOrUpdateAggregationMethod(SnmpInfoElements.LOSS_EVENT_COUNT.getId(), FlexAggregationAlgorithms.SUM)
            .addOrUpdateAggregationMethod(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM)
            .addOrUpdateAggregationMethod(SnmpInfoElements.PACKET_LOSS_COUNT.getId(), FlexAggregationAlgorithms.SUM)
            .addOrUpdateAggregationMethod(SnmpInfoElements.FRACTION_LOST.getId(), FlexAggregationAlgorithms.MAX)
            .addOrUpdateAggregationMethod(SnmpInfoElements.TRANS_PKTS_LOST_RATE.getId(), FlexAggregationAlgorithms.MAX)
            .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_MOS_LONG.getId(), FlexAggregationAlgorithms.MIN)
            .addOrUpdateAggregationMethod(SnmpInfoElements.MOS_COUNT.getId(), FlexAggregationAlgorithms.MAX)
            .build();

    /**
     * An IPFIX template holding the same ten elements as the aggregation definition above, in a
     * different order, each added at its maximum length.
     */
    public static final Template MEDIANET_WITH_LIVEWIRE_REPORT_AGGREGATION_TEMPLATE = new Template.Builder(
            FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.LOSS_EVENT_COUNT)
            .addFieldWithMaxLength(SnmpInfoElements.INTERARRIVAL_JITTER_MAX)
            .addFieldWithMaxLength(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN)
            .addFieldWithMaxLength(SnmpInfoElements.INTERARRIVAL_JITTER_MIN)
            .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
            .addFieldWithMaxLength(SnmpInfoElements.PACKET_LOSS_COUNT)
            .addFieldWithMaxLength(SnmpInfoElements.FRACTION_LOST)
            .addFieldWithMaxLength(SnmpInfoElements.TRANS_PKTS_LOST_RATE)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_MOS_LONG)
            .addFieldWithMaxLength(SnmpInfoElements.MOS_COUNT)
            .build();

    /**
     * Nine ids for display; unlike the template, this list uses LIVEACTION_MOS rather than
     * LIVEACTION_MOS_LONG and leaves out MOS_COUNT.
     */
    public static final ImmutableList<InfoElementId> COMMON_DISPLAY_INFO_ELEMENT_IDS = CollectionUtils.toImmutableList(
            SnmpInfoElements.INTERARRIVAL_JITTER_MIN.getId(),
            SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(),
            SnmpInfoElements.INTERARRIVAL_JITTER_MAX.getId(),
            SnmpInfoElements.LOSS_EVENT_COUNT.getId(),
            SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
            SnmpInfoElements.PACKET_LOSS_COUNT.getId(),
            SnmpInfoElements.FRACTION_LOST.getId(),
            SnmpInfoElements.TRANS_PKTS_LOST_RATE.getId(),
            SnmpInfoElements.LIVEACTION_MOS.getId());

    /**
     * A seven-id subset of the list above that drops the loss event and exported flow counts and
     * uses its own order, with the loss metrics first.
     */
    public static final ImmutableList<InfoElementId> COMMON_PERF_DISPLAY_INFO_ELEMENT_IDS = CollectionUtils.toImmutableList(
            SnmpInfoElements.PACKET_LOSS_COUNT.getId(),
            SnmpInfoElements.FRACTION_LOST.getId(),
            SnmpInfoElements.TRANS_PKTS_LOST_RATE.getId(),
            SnmpInfoElements.INTERARRIVAL_JITTER_MIN.getId(),
            SnmpInfoElements.INTERARRIVAL_JITTER_MAX.getId(),
            SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(),
            SnmpInfoElements.LIVEACTION_MOS.getId());
}
