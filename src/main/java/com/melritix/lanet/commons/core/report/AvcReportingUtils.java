/*
 * Holds fixed configuration for AVC response-time reports: the sort options offered, how each
 * metric is merged across rows, the template of collected fields and the default lists of
 * displayed elements. The lookup map is built from SORT_BY_OPTIONS when the class loads.
 * getSortByOptions filters that map by the element ids a caller actually has, keeping the
 * SORT_BY_OPTIONS order. Static fields initialize in textual order, so the map must stay below
 * SORT_BY_OPTIONS and the extended display list must stay below the common one. If either pair is
 * reordered, the later field reads null during class loading.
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

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

public final class AvcReportingUtils {

    /**
     * Only static members are used, so instances are blocked.
     */
    private AvcReportingUtils() { }

    /**
     * This order is the order getSortByOptions returns, because the lookup map below is built from
     * this list with an ordered collector.
     */
    public static final ImmutableList<TotalDataSortBy> SORT_BY_OPTIONS = CollectionUtils.toImmutableList(
        TotalDataSortBy.AVC_NETWORK_DELAY_MAX,
        TotalDataSortBy.AVC_NETWORK_DELAY,
        TotalDataSortBy.AVC_SERVER_DELAY_MAX,
        TotalDataSortBy.AVC_SERVER_DELAY,
        TotalDataSortBy.AVC_CLIENT_DELAY_MAX,
        TotalDataSortBy.AVC_CLIENT_DELAY,
        TotalDataSortBy.AVC_APP_DELAY_MAX,
        TotalDataSortBy.AVC_APP_DELAY,
        TotalDataSortBy.AVC_RETRANS,
        TotalDataSortBy.AVC_LIVEACTION_CONNECTION_LOST,
        TotalDataSortBy.AVC_LIVEACTION_CONNECTION_REFUSED,
        TotalDataSortBy.AVC_LIVEACTION_ZERO_WINDOW,
        TotalDataSortBy.AVC_LIVEACTION_LOW_WINDOW);

    /**
     * Maps each option's info element id to the option itself. It is kept in insertion order so
     * that filtering preserves the SORT_BY_OPTIONS order.
     */
    private static final ImmutableMap<InfoElementId, TotalDataSortBy> INFO_ELEMENT_ID_TO_SORT_BY_MAP = SORT_BY_OPTIONS.stream()
        .collect(ImmutableCollectors.toOrderedImmutableMap(TotalDataSortBy::getInfoElementId, Function.identity()));

    /**
     * Counters and sums are merged with SUM and maxima with MAX. The elements named AVG also use
     * MAX, so merging rows keeps the largest average rather than adding averages together.
     * Template fields such as IN_BYTES, OUT_BYTES, TOTAL_FLOWS_EXP, ART_TOTAL_TRANSACTION_TIME_SUM
     * and LIVEACTION_AVG_PERF_RATE have no entry in this definition.
     */
    public static final FlexAggregationAlgorithmDefinition AVC_AGGREGATION_ALGORITHM_DEFINITION = FlexAggregationAlgorithmDefinition.builder()
        .addOrUpdateAggregationMethod(SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId(), FlexAggregationAlgorithms.SUM)
        .addOrUpdateAggregationMethod(SnmpInfoElements.ART_SERVER_RESPONSE_TIME_SUM.getId(), FlexAggregationAlgorithms.SUM)
        .addOrUpdateAggregationMethod(SnmpInfoElements.ART_SERVER_RESPONSE_TIME_MAX.getId(), FlexAggregationAlgorithms.MAX)
        .addOrUpdateAggregationMethod(SnmpInfoElements.ART_COUNT_RESPONSES.getId(), FlexAggregationAlgorithms.SUM)
        .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(), FlexAggregationAlgorithms.MAX)
        .addOrUpdateAggregationMethod(SnmpInfoElements.ART_CLIENT_NETWORK_TIME_SUM.getId(), FlexAggregationAlgorithms.SUM)
        .addOrUpdateAggregationMethod(SnmpInfoElements.ART_CLIENT_NETWORK_TIME_MAX.getId(), FlexAggregationAlgorithms.MAX)
        .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_ART_CLIENT_NETWORK_TIME_AVG.getId(), FlexAggregationAlgorithms.MAX)
        .addOrUpdateAggregationMethod(SnmpInfoElements.ART_SERVER_NETWORK_TIME_SUM.getId(), FlexAggregationAlgorithms.SUM)
        .addOrUpdateAggregationMethod(SnmpInfoElements.ART_SERVER_NETWORK_TIME_MAX.getId(), FlexAggregationAlgorithms.MAX)
        .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_ART_SERVER_NETWORK_TIME_AVG.getId(), FlexAggregationAlgorithms.MAX)
        .addOrUpdateAggregationMethod(SnmpInfoElements.ART_NETWORK_TIME_SUM.getId(), FlexAggregationAlgorithms.SUM)
        .addOrUpdateAggregationMethod(SnmpInfoElements.ART_NETWORK_TIME_MAX.getId(), FlexAggregationAlgorithms.MAX)
        .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId(), FlexAggregationAlgorithms.MAX)
        .addOrUpdateAggregationMethod(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS.getId(), FlexAggregationAlgorithms.SUM)
        .addOrUpdateAggregationMethod(SnmpInfoElements.ART_LONGLIVED_CLIENT_NETWORK_TIME_NUMSAMPLES.getId(), FlexAggregationAlgorithms.SUM)
        .addOrUpdateAggregationMethod(SnmpInfoElements.ART_LONGLIVED_SERVER_NETWORK_TIME_NUMSAMPLES.getId(), FlexAggregationAlgorithms.SUM)
        .addOrUpdateAggregationMethod(SnmpInfoElements.ART_LONGLIVED_NETWORK_TIME_NUMSAMPLES.getId(), FlexAggregationAlgorithms.SUM)
        .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_CONNECTION_LOST.getId(), FlexAggregationAlgorithms.SUM)
        .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_CONNECTION_REFUSED.getId(), FlexAggregationAlgorithms.SUM)
        .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_ZERO_WINDOW.getId(), FlexAggregationAlgorithms.SUM)
        .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_LOW_WINDOW.getId(), FlexAggregationAlgorithms.SUM)
        .build();

    /**
     * Lists the fields gathered for aggregation, each at its maximum length, in the order they are
     * added. Besides the response-time metrics it includes byte totals and exported flow totals.
     */
    public static final Template AVC_REPORT_AGGREGATION_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
        .addFieldWithMaxLength(SnmpInfoElements.ART_COUNT_RESPONSES)
        .addFieldWithMaxLength(SnmpInfoElements.ART_TOTAL_TRANSACTION_TIME_SUM)
        .addFieldWithMaxLength(SnmpInfoElements.ART_COUNT_RETRANSMISSIONS)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG)
        .addFieldWithMaxLength(SnmpInfoElements.ART_SERVER_RESPONSE_TIME_MAX)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_ART_CLIENT_NETWORK_TIME_AVG)
        .addFieldWithMaxLength(SnmpInfoElements.ART_CLIENT_NETWORK_TIME_MAX)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_ART_SERVER_NETWORK_TIME_AVG)
        .addFieldWithMaxLength(SnmpInfoElements.ART_SERVER_NETWORK_TIME_MAX)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_AVG_PERF_RATE)
        .addFieldWithMaxLength(SnmpInfoElements.ART_NETWORK_TIME_MAX)
        .addFieldWithMaxLength(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS)
        .addFieldWithMaxLength(SnmpInfoElements.ART_SERVER_RESPONSE_TIME_SUM)
        .addFieldWithMaxLength(SnmpInfoElements.ART_CLIENT_NETWORK_TIME_SUM)
        .addFieldWithMaxLength(SnmpInfoElements.ART_SERVER_NETWORK_TIME_SUM)
        .addFieldWithMaxLength(SnmpInfoElements.ART_NETWORK_TIME_SUM)
        .addFieldWithMaxLength(SnmpInfoElements.ART_LONGLIVED_SERVER_NETWORK_TIME_NUMSAMPLES)
        .addFieldWithMaxLength(SnmpInfoElements.ART_LONGLIVED_CLIENT_NETWORK_TIME_NUMSAMPLES)
        .addFieldWithMaxLength(SnmpInfoElements.ART_LONGLIVED_NETWORK_TIME_NUMSAMPLES)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_CONNECTION_LOST)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_CONNECTION_REFUSED)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_ZERO_WINDOW)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_LOW_WINDOW)
        .addFieldWithMaxLength(SnmpInfoElements.IN_BYTES)
        .addFieldWithMaxLength(SnmpInfoElements.OUT_BYTES)
        .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
        .build();

    /**
     * Lists nine default columns: the average and maximum of server response time, client network
     * time, server network time and network time, plus the retransmission count.
     */
    public static final ImmutableList<InfoElementId> COMMON_DISPLAY_INFO_ELEMENT_IDS = CollectionUtils.toImmutableList(
        SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(),
        SnmpInfoElements.ART_SERVER_RESPONSE_TIME_MAX.getId(),
        SnmpInfoElements.LIVEACTION_ART_CLIENT_NETWORK_TIME_AVG.getId(),
        SnmpInfoElements.ART_CLIENT_NETWORK_TIME_MAX.getId(),
        SnmpInfoElements.LIVEACTION_ART_SERVER_NETWORK_TIME_AVG.getId(),
        SnmpInfoElements.ART_SERVER_NETWORK_TIME_MAX.getId(),
        SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId(),
        SnmpInfoElements.ART_NETWORK_TIME_MAX.getId(),
        SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId());

    /**
     * Appends the four LIVEACTION connection-lost, connection-refused, zero-window and low-window
     * counters after the nine common ids, giving 13 ids with the common ones first.
     */
    public static final ImmutableList<InfoElementId> COMMON_WITH_LIVEWIRE_DISPLAY_INFO_ELEMENT_IDS = Stream
        .concat(COMMON_DISPLAY_INFO_ELEMENT_IDS.stream(),
            Stream.of(SnmpInfoElements.LIVEACTION_CONNECTION_LOST.getId(),
                SnmpInfoElements.LIVEACTION_CONNECTION_REFUSED.getId(),
                SnmpInfoElements.LIVEACTION_ZERO_WINDOW.getId(),
                SnmpInfoElements.LIVEACTION_LOW_WINDOW.getId()))
        .collect(ImmutableCollectors.toImmutableList());

    /**
     * Returns the sort options whose info element id is in the given set, in SORT_BY_OPTIONS
     * order, not in set order. For example, a set holding the ids of AVC_RETRANS and
     * AVC_SERVER_DELAY yields [AVC_SERVER_DELAY, AVC_RETRANS]. Ids with no matching option are
     * ignored, and an empty set yields an empty list.
     */
    public static ImmutableList<TotalDataSortBy> getSortByOptions(Set<InfoElementId> infoElementIds) {
        // A null set is rejected here, before the stream would dereference it.
        ValidationUtils.checkNull(infoElementIds);
        return INFO_ELEMENT_ID_TO_SORT_BY_MAP.entrySet().stream()
            .filter(entry -> infoElementIds.contains(entry.getKey()))
            .map(Map.Entry::getValue)
            .collect(ImmutableCollectors.toImmutableList());
    }
}
