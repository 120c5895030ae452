/*
 * Turns flex aggregation query results into one time series per chart metric for the application
 * performance and troubleshooting reports. A requested sort-by value picks one of two fixed metric
 * lists through getChartComponents. createKeyedTimeSeriesDataMap then walks every result entry of
 * every dataset. For each metric in the chosen list, it extracts a value from the entry's data
 * record and merges it into that metric's time-keyed map. Each metric carries its own merge rule,
 * SUM or MAX, held in SortByAggregationComponents, which decides how values from several entries
 * with the same time combine. The class keeps only static constants and lists built once at class
 * load; each call builds its own result map.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDataset;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDatasets;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.extractor.GeneralExtractors;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ApplicationPerformanceReportUtils {
    /**
     * Private, so the class cannot be instantiated; every member is static.
     */
    private ApplicationPerformanceReportUtils() {
    }

    public static final String APPLICATION_PERFORMANCE_REPORT_NAME = "Application Performance Over Time";
    public static final String APPLICATION_TROUBLESHOOTING_REPORT_NAME = "Application Troubleshooting Over Time";
    public static final String PERFORMANCE_Y_AXIS_LABEL = "Network & Application Delay";
    /**
     * Built at class load from the AVC_RETRANS display string, so a change to that display string
     * also changes this label.
     */
    public static final String RETRANSMISSIONS_Y_AXIS_LABEL = "Total " + TotalDataSortBy.AVC_RETRANS.getDisplayString();
    public static final String APPLICATION_TROUBLESHOOTING_Y_AXIS_LABEL = "Total Counts";
    public static final String APPLICATION_TROUBLESHOOTING_GRAPH_TITLE = "Application Troubleshooting";

    /**
     * Metric list for the average-based over-time charts. The three delay series extract a double
     * and convert it to a long through DOUBLE_TO_LONG_TRUNCATED, then keep the largest value per
     * time bucket (MAX). The retransmission and connection counters are added together per bucket
     * (SUM). The list order is also the key order of the map that createKeyedTimeSeriesDataMap
     * returns.
     */
    private static final List<Pair<TotalDataSortBy, SortByAggregationComponents>> AVC_APPLICATION_PERFORMANCE_CHART_ITEMS = CollectionUtils.toImmutableList(
            ImmutablePair.makePair(TotalDataSortBy.AVC_CLIENT_DELAY,
                    new SortByAggregationComponents(DataRecordExtractors.AVC_ART_AVG_CLIENT_NETWORK_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE.andThen(GeneralExtractors.DOUBLE_TO_LONG_TRUNCATED), FlexAggregationAlgorithms.MAX)),

            ImmutablePair.makePair(TotalDataSortBy.AVC_SERVER_DELAY,
                    new SortByAggregationComponents(DataRecordExtractors.AVC_ART_AVG_SERVER_NETWORK_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE.andThen(GeneralExtractors.DOUBLE_TO_LONG_TRUNCATED), FlexAggregationAlgorithms.MAX)),

            ImmutablePair.makePair(TotalDataSortBy.AVC_APP_DELAY,
                    new SortByAggregationComponents(DataRecordExtractors.AVC_ART_AVG_APP_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE.andThen(GeneralExtractors.DOUBLE_TO_LONG_TRUNCATED), FlexAggregationAlgorithms.MAX)),

            ImmutablePair.makePair(TotalDataSortBy.AVC_RETRANS,
                    new SortByAggregationComponents(DataRecordExtractors.AVC_ART_COUNT_RETRANSMISSIONS, FlexAggregationAlgorithms.SUM)),

            ImmutablePair.makePair(TotalDataSortBy.AVC_LIVEACTION_CONNECTION_LOST,
                    new SortByAggregationComponents(DataRecordExtractors.AVC_LIVEACTION_CONNECTION_LOST, FlexAggregationAlgorithms.SUM)),

            ImmutablePair.makePair(TotalDataSortBy.AVC_LIVEACTION_CONNECTION_REFUSED,
                    new SortByAggregationComponents(DataRecordExtractors.AVC_LIVEACTION_CONNECTION_REFUSED, FlexAggregationAlgorithms.SUM)),

            ImmutablePair.makePair(TotalDataSortBy.AVC_LIVEACTION_ZERO_WINDOW,
                    new SortByAggregationComponents(DataRecordExtractors.AVC_LIVEACTION_ZERO_WINDOW, FlexAggregationAlgorithms.SUM)),

            ImmutablePair.makePair(TotalDataSortBy.AVC_LIVEACTION_LOW_WINDOW,
                    new SortByAggregationComponents(DataRecordExtractors.AVC_LIVEACTION_LOW_WINDOW, FlexAggregationAlgorithms.SUM))
    );

    /**
     * Metric list for the maximum charts: the delay series read the per-record maximum fields
     * directly as longs and keep the largest per bucket, while the same five counters as in the
     * other list are summed. AVC_APP_DELAY_MAX is filled from the server response time maximum.
     */
    private static final List<Pair<TotalDataSortBy, SortByAggregationComponents>> AVC_APPLICATION_PERFORMANCE_MAX_CHART_ITEMS = CollectionUtils.toImmutableList(
            ImmutablePair.makePair(TotalDataSortBy.AVC_CLIENT_DELAY_MAX,
                    new SortByAggregationComponents(DataRecordExtractors.AVC_ART_CLIENT_NETWORK_TIME_MAX, FlexAggregationAlgorithms.MAX)),

            ImmutablePair.makePair(TotalDataSortBy.AVC_SERVER_DELAY_MAX,
                    new SortByAggregationComponents(DataRecordExtractors.AVC_ART_SERVER_NETWORK_TIME_MAX, FlexAggregationAlgorithms.MAX)),

            ImmutablePair.makePair(TotalDataSortBy.AVC_APP_DELAY_MAX,
                    new SortByAggregationComponents(DataRecordExtractors.AVC_ART_SERVER_RESPONSE_TIME_MAX, FlexAggregationAlgorithms.MAX)),

            ImmutablePair.makePair(TotalDataSortBy.AVC_RETRANS,
                    new SortByAggregationComponents(DataRecordExtractors.AVC_ART_COUNT_RETRANSMISSIONS, FlexAggregationAlgorithms.SUM)),

            ImmutablePair.makePair(TotalDataSortBy.AVC_LIVEACTION_CONNECTION_LOST,
                    new SortByAggregationComponents(DataRecordExtractors.AVC_LIVEACTION_CONNECTION_LOST, FlexAggregationAlgorithms.SUM)),

            ImmutablePair.makePair(TotalDataSortBy.AVC_LIVEACTION_CONNECTION_REFUSED,
                    new SortByAggregationComponents(DataRecordExtractors.AVC_LIVEACTION_CONNECTION_REFUSED, FlexAggregationAlgorithms.SUM)),

            ImmutablePair.makePair(TotalDataSortBy.AVC_LIVEACTION_ZERO_WINDOW,
                    new SortByAggregationComponents(DataRecordExtractors.AVC_LIVEACTION_ZERO_WINDOW, FlexAggregationAlgorithms.SUM)),

            ImmutablePair.makePair(TotalDataSortBy.AVC_LIVEACTION_LOW_WINDOW,
                    new SortByAggregationComponents(DataRecordExtractors.AVC_LIVEACTION_LOW_WINDOW, FlexAggregationAlgorithms.SUM))
    );

    /**
     * Returns, for each metric of the list chosen by totalDataSortBy, a time series mapping entry
     * time to merged value. The keys of flexDatasetsMap are not read, only its datasets. An
     * unsupported totalDataSortBy throws IllegalArgumentException from getChartComponents before
     * any data is touched.
     */
    public static Map<TotalDataSortBy, TreeMap<Long, Number>> createKeyedTimeSeriesDataMap(TotalDataSortBy totalDataSortBy, Map<Integer, FlexAggregatorDatasets> flexDatasetsMap) {
        ValidationUtils.checkNull(totalDataSortBy);
        ValidationUtils.checkNull(flexDatasetsMap);

        final List<Pair<TotalDataSortBy, SortByAggregationComponents>> chartComponents = getChartComponents(totalDataSortBy);

        //populate data point nuggets into time-series per their keys
        Map<TotalDataSortBy, TreeMap<Long/*time*/, Number>> keyedTimeSeriesMap = new LinkedHashMap<>();

        // Entries from all datasets land in the same per-metric buckets, so entries with equal
        // time from different datasets merge; SUM and MAX give the same result in any visiting
        // order.
        for (FlexAggregatorDatasets datasets : flexDatasetsMap.values()) {
            for (FlexAggregatorDataset flexAggregatorDataset : datasets.getDatasets()) {
                for (FlexDataEntry flexDataEntry : flexAggregatorDataset.getResults()) {
                    for (Pair<TotalDataSortBy, SortByAggregationComponents> chartKeyEntry : chartComponents) {
                        // The series is created before the value is checked, so a metric whose
                        // values are all null still appears with an empty TreeMap, while no
                        // entries at all give an empty result. LinkedHashMap keeps metrics in list
                        // order and TreeMap keeps times ascending.
                        TreeMap<Long, Number> timeSeriesMap = keyedTimeSeriesMap.computeIfAbsent(chartKeyEntry.getFirst(),
                                (sortBy) -> new TreeMap<>());
                        long time = flexDataEntry.getTime();
                        SortByAggregationComponents sortByComponents = chartKeyEntry.getSecond();

                        Number existingValue = timeSeriesMap.get(time);

                        // A null value means the record has nothing for this metric; the entry is
                        // then skipped for it and any existing bucket value stays as it is.
                        Long value = sortByComponents.getDataRecordExtractor().extract(flexDataEntry.getDataRecord());
                        if (value != null) {

                            // if there's an existing value apply the aggregation algorithm
                            if (existingValue != null) {
                                // Example for time 1000 with two entries: retransmission counts 3
                                // then 4 give SUM 7, and client delays 12 then 30 give MAX 30.
                                // Values combine as long arithmetic.
                                switch (sortByComponents.getAggregationAlgorithm()) {
                                    case SUM:
                                        value += existingValue.longValue();
                                        break;

                                    case MAX:
                                        value = Math.max(value.longValue(), existingValue.longValue());
                                        break;

                                    default:
                                        // Both metric lists use only SUM and MAX, so this is
                                        // reached only if a list gains a component with another
                                        // algorithm.
                                        throw new IllegalArgumentException("Unhandled aggregation algorithm type " + sortByComponents.getAggregationAlgorithm());
                                }
                            }

                            // The first value for a time is stored as extracted; later ones
                            // replace it with the merged result.
                            timeSeriesMap.put(time, value);
                        }

                    }
                }

            }
        }

        return keyedTimeSeriesMap;
    }

    /**
     * Maps a requested sort-by to the metric list that makes up its chart. Every sort-by in a
     * group gets the whole list, not just its own metric; for example AVC_RETRANS yields all eight
     * average-based series.
     */
    private static List<Pair<TotalDataSortBy, SortByAggregationComponents>> getChartComponents(TotalDataSortBy totalDataSortBy) {
        ValidationUtils.checkNull(totalDataSortBy);
        switch (totalDataSortBy) {
            // "Over time" graphs
            case AVC_NETWORK_DELAY:
            case AVC_SERVER_DELAY:
            case AVC_CLIENT_DELAY:
            case AVC_APP_DELAY:
            case AVC_RETRANS:
            case AVC_LIVEACTION_CONNECTION_LOST:
            case AVC_LIVEACTION_CONNECTION_REFUSED:
            case AVC_LIVEACTION_ZERO_WINDOW:
            case AVC_LIVEACTION_LOW_WINDOW:
                return AVC_APPLICATION_PERFORMANCE_CHART_ITEMS;


            // Maximum graphs
            case AVC_NETWORK_DELAY_MAX:
            case AVC_SERVER_DELAY_MAX:
            case AVC_CLIENT_DELAY_MAX:
            case AVC_APP_DELAY_MAX:
                    return AVC_APPLICATION_PERFORMANCE_MAX_CHART_ITEMS;

            default:
                // Any other sort-by value is rejected; a new chart type needs a case here.
                throw new IllegalArgumentException("Unhandled type: " + totalDataSortBy.name());
        }
    }

    /**
     * Pairs the extractor that reads one metric from a data record as a Long with the rule for
     * merging two values that fall in the same time bucket. Both parts are fixed at construction.
     */
    private static final class SortByAggregationComponents {

        /**
         * May yield null for a record, in which case createKeyedTimeSeriesDataMap skips that
         * record for this metric.
         */
        private final Extractor<DataRecord, Long> dataRecordExtractor;
        private final FlexAggregationAlgorithms aggregationAlgorithm;

        public SortByAggregationComponents(Extractor<DataRecord, Long> dataRecordExtractor, FlexAggregationAlgorithms aggregationAlgorithm) {
            ValidationUtils.checkNull(dataRecordExtractor);
            ValidationUtils.checkNull(aggregationAlgorithm);
            this.dataRecordExtractor = dataRecordExtractor;
            this.aggregationAlgorithm = aggregationAlgorithm;
        }

        public Extractor<DataRecord, Long> getDataRecordExtractor() {
            return dataRecordExtractor;
        }

        public FlexAggregationAlgorithms getAggregationAlgorithm() {
            return aggregationAlgorithm;
        }

    }
}
