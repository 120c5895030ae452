/*
 * Assembles the chart and table resources for an application performance report out of per-metric
 * time series and summary entries. parseFlowTimeSeries first creates the chart resources, then
 * takes one series per TotalDataSortBy from ApplicationPerformanceReportUtils and routes it to a
 * chart by metric kind: retransmissions to one chart, the connection lost, connection refused, low
 * window and zero window kinds to the troubleshooting chart, and every other kind to the delay
 * chart. A summary table built from result index 0 is appended last. The returned list is ordered
 * delay, retransmissions, the troubleshooting chart when includeLiveWireFields is set, then the
 * summary.
 */
package com.melritix.lanet.server.rest.reports.parsers.flex;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParams;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexentry.util.FlexFieldMapper;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDatasets;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.server.core.tech.netflow.task.UserWarningMessage;
import com.melritix.lanet.server.rest.controllers.InfoElementsController;
import com.melritix.lanet.server.rest.flow.ApplicationPerformanceReportUtils;
import com.melritix.lanet.server.rest.reports.MetaDataGenerator;
import com.melritix.lanet.server.rest.reports.drilldowns.ApiDrillDownManager;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.InfoElementResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ApplicationPerfFlexDataEntryToResourceTimeSeriesParser implements FlexDataEntryToResourcesTimeSeriesParser {

    /**
     * Required by the constructor; it is handed to every value extractor built in
     * parseFlowTimeSeries.
     */
    private final PortAssignmentsManager portAssignmentsManager;
    /**
     * May be null, in which case the summary is parsed without a drill-down generator.
     */
    private final ApiDrillDownManager apiDrillDownManager;
    /**
     * Always empty, so the summary parser receives no metadata generators from this class.
     */
    private final List<MetaDataGenerator> generators = Collections.emptyList();
    /**
     * Gates both whether the troubleshooting chart appears in the output and whether the four
     * connection and window series are added to it.
     */
    private final boolean includeLiveWireFields;

    /**
     * Only portAssignmentsManager is checked here; a null apiDrillDownManager is allowed and turns
     * drill-downs off.
     */
    public ApplicationPerfFlexDataEntryToResourceTimeSeriesParser(PortAssignmentsManager portAssignmentsManager, ApiDrillDownManager apiDrillDownManager, boolean includeLiveWireFields) {
        ValidationUtils.checkNull(portAssignmentsManager);
        this.portAssignmentsManager = portAssignmentsManager;
        this.apiDrillDownManager = apiDrillDownManager;
        this.includeLiveWireFields = includeLiveWireFields;
    }

    /**
     * The time series come from totalDataSortBy and flexDatasets, and the summary table from the
     * per-result maps, of which only index 0 is read.
     */
    @Override
    public List<AggregationResultsResource> parseFlowTimeSeries(Map<Integer, String> datasetNameMap,
                                                                Map<Integer, Set<InfoElementId>> keyInfoElementIdsPerResult,
                                                                TotalDataSortBy totalDataSortBy,
                                                                Map<Integer, FlexAggregatorDatasets> flexDatasets,
                                                                Map<Integer, Map<Long, FlexDataEntry>> totalDataSets,
                                                                Map<Integer, List<InfoElementId>> displayInfoElementIdsMap,
                                                                Map<Integer, List<FlexDataEntry>> summaryData,
                                                                FlexFlowOptionsManager optionsManager,
                                                                List<FlexFieldMapper> additionalMappers,
                                                                ReportDefinition reportDefinition,
                                                                NetFlowReportParams netFlowReportParams,
                                                                UserWarningMessage userWarningMessage,
                                                                Long binIntervalMillis) {

        // optionsManager and netFlowReportParams are not checked, because a null value for either
        // is handled further down: the extractor substitutes a default options manager, and a
        // missing params object disables drill-downs.
        ValidationUtils.checkNull(datasetNameMap);
        ValidationUtils.checkNull(keyInfoElementIdsPerResult);
        ValidationUtils.checkNull(totalDataSortBy);
        ValidationUtils.checkNull(flexDatasets);
        ValidationUtils.checkNull(totalDataSets);
        ValidationUtils.checkNull(displayInfoElementIdsMap);
        ValidationUtils.checkNull(summaryData);
        ValidationUtils.checkNull(additionalMappers);
        ValidationUtils.checkNull(reportDefinition);

        final List<AggregationResultsResource> timeSeriesResources = new ArrayList<>();

        // Resources are added in the order they should appear in the response, so adding them
        // earlier or later changes the chart order clients see.
        final AggregationResultsResource networkAndApplicationDelayBaseResource = createNetworkAndApplicationDelayBaseResource();
        timeSeriesResources.add(networkAndApplicationDelayBaseResource);

        final AggregationResultsResource retransmissionsBaseResource = createRetransmissionsBaseResource();
        timeSeriesResources.add(retransmissionsBaseResource);

        // The resource is always built so the routing loop can refer to it, but it is returned
        // only when the flag is set.
        final AggregationResultsResource liveWireBaseResource = createApplicationTroubleshootingResource();
        if (includeLiveWireFields) timeSeriesResources.add(liveWireBaseResource);

        // Each TreeMap is ordered by its Long key, so a series keeps ascending time order once
        // copied into the LinkedHashMap that addTimeSeriesData takes.
        final Map<TotalDataSortBy, TreeMap<Long, Number>> keyedTimeSeriesMap = ApplicationPerformanceReportUtils.createKeyedTimeSeriesDataMap(totalDataSortBy, flexDatasets);

        for (Map.Entry<TotalDataSortBy, TreeMap<Long, Number>> entry : keyedTimeSeriesMap.entrySet()) {
            // For example, an AVC_RETRANS series lands in the retransmissions chart, while an
            // AVC_NETWORK_DELAY series falls through to the delay chart.
            if (entry.getKey() == TotalDataSortBy.AVC_RETRANS) {
                retransmissionsBaseResource.addTimeSeriesData(createAggregationKey(entry.getKey()), new LinkedHashMap<>(entry.getValue()));
            } else if (entry.getKey() == TotalDataSortBy.AVC_LIVEACTION_CONNECTION_LOST || entry.getKey() == TotalDataSortBy.AVC_LIVEACTION_CONNECTION_REFUSED ||
                    entry.getKey() == TotalDataSortBy.AVC_LIVEACTION_LOW_WINDOW || entry.getKey() == TotalDataSortBy.AVC_LIVEACTION_ZERO_WINDOW) {
                // With the flag off these four kinds are dropped instead of falling into the delay
                // chart.
                if (includeLiveWireFields) {
                    liveWireBaseResource.addTimeSeriesData(createAggregationKey(entry.getKey()), new LinkedHashMap<>(entry.getValue()));
                }
            } else {
                // Any kind not named above, including kinds added later to TotalDataSortBy, ends
                // up here.
                networkAndApplicationDelayBaseResource.addTimeSeriesData(createAggregationKey(entry.getKey()), new LinkedHashMap<>(entry.getValue()));
            }
        }

        //add summary Results
        final AggregationResultsResource summaryResource = new AggregationResultsResource();
        // The summary covers result index 0 only; other results in the maps are ignored.
        final FlexDataEntrySummaryResults summaryResults = createSummaryResults(datasetNameMap, keyInfoElementIdsPerResult, displayInfoElementIdsMap, summaryData);
        final FlexDataEntryJsonValueExtractor jsonValueExtractor = new FlexDataEntryJsonValueExtractor(portAssignmentsManager, optionsManager, additionalMappers);
        final FlexDataEntrySummaryParser summaryParser = new FlexDataEntrySummaryParser(jsonValueExtractor, false);
        // The summary table's sort column is derived from the report definition together with the
        // requested sort kind.
        final SortedByField sortedByField = FlexDataEntryParserUtils.getSortedByField(reportDefinition, totalDataSortBy);
        final Set<InfoElementId> hideInfoElementIds = reportDefinition.getHideInfoElementIds();
        // Stays null unless both the drill-down manager and the report params are present.
        FlowDrillDownGenerator drillDownGenerator = null;
        if (apiDrillDownManager != null && netFlowReportParams != null) {
            drillDownGenerator = new FlowDrillDownGenerator(apiDrillDownManager,
                    reportDefinition,
                    netFlowReportParams,
                    optionsManager);
        }
        // Fills summaryResource in place, omitting the definition's hidden info elements and
        // applying its display names.
        summaryParser.parseToResultsResource(summaryResource, summaryResults, sortedByField, hideInfoElementIds, reportDefinition.getDisplayNames(), generators, drillDownGenerator);
        // Added last so the summary follows all chart resources.
        timeSeriesResources.add(summaryResource);

        return timeSeriesResources;
    }

    /**
     * Creates a {@link FlexDataEntrySummaryResults} for the first result (index 0)
     *
     * @param datasetNameMap                the dataset names, per result
     * @param keyInfoElementIdsPerResult    the InfoElementIds used for keys, per result
     * @param displayInfoElementIdsMap      the InfoElementIds to display, per result
     * @param summaryData                   the summary entries, per result
     * @return the results for the summarized data provided
     */
    private static FlexDataEntrySummaryResults createSummaryResults(Map<Integer, String> datasetNameMap,
                                                                    Map<Integer, Set<InfoElementId>> keyInfoElementIdsPerResult,
                                                                    Map<Integer, List<InfoElementId>> displayInfoElementIdsMap,
                                                                    Map<Integer, List<FlexDataEntry>> summaryData) {

        // These repeat the caller's checks so that this method stays self-contained.
        ValidationUtils.checkNull(datasetNameMap);
        ValidationUtils.checkNull(keyInfoElementIdsPerResult);
        ValidationUtils.checkNull(displayInfoElementIdsMap);
        ValidationUtils.checkNull(summaryData);

        // Every lookup below uses this single index, so only the first result is summarized.
        final int magicNumber = 0;

        // Can be null when the map has no entry for index 0; it is passed on unchanged.
        final String name = datasetNameMap.get(magicNumber);
        List<FlexDataEntry> summaryDataList = summaryData.get(magicNumber);
        // Missing entries become empty lists so that FlexDataEntrySummaryResults never receives a
        // null collection.
        if (summaryDataList == null) {
            summaryDataList = Collections.EMPTY_LIST;
        }
        Collection<InfoElementId> keyInfoElementIds = FlexDataEntryParserUtils.getKeyInfoElementIds(magicNumber, keyInfoElementIdsPerResult);
        if (keyInfoElementIds == null) {
            keyInfoElementIds = Collections.EMPTY_LIST;
        }
        Collection<InfoElementId> displayInfoElementIds = FlexDataEntryParserUtils.getDisplayInfoElementIds(magicNumber, displayInfoElementIdsMap);
        if (displayInfoElementIds == null) {
            displayInfoElementIds = Collections.EMPTY_LIST;
        }
        return new FlexDataEntrySummaryResults(magicNumber, name, summaryDataList, keyInfoElementIds, displayInfoElementIds);
    }

    /**
     * The chart field is the network delay element, even though this chart also carries every
     * other series routed to the delay branch.
     */
    private static AggregationResultsResource createNetworkAndApplicationDelayBaseResource() {
        final AggregationResultsResource resultsResource = new AggregationResultsResource();
        resultsResource.setName("Network & Application Delay");
        resultsResource.setyAxisLabel("Network & Application Delay");
        final InfoElementResource chartItemInfoElementResource = InfoElementsController.generateInfoElementResource(FlexDataEntryParserUtils.getInfoElementIdForTotalDataSortBy(TotalDataSortBy.AVC_NETWORK_DELAY));
        resultsResource.setTimeSeriesChartableField(chartItemInfoElementResource);
        resultsResource.setTimeSeriesFieldData(Collections.singletonList(chartItemInfoElementResource));
        return resultsResource;
    }

    /**
     * Name and axis label share the retransmissions label constant.
     */
    private static AggregationResultsResource createRetransmissionsBaseResource() {
        final AggregationResultsResource resultsResource = new AggregationResultsResource();
        resultsResource.setName(ApplicationPerformanceReportUtils.RETRANSMISSIONS_Y_AXIS_LABEL);
        resultsResource.setyAxisLabel(ApplicationPerformanceReportUtils.RETRANSMISSIONS_Y_AXIS_LABEL);
        final InfoElementResource chartItemInfoElementResource = InfoElementsController.generateInfoElementResource(FlexDataEntryParserUtils.getInfoElementIdForTotalDataSortBy(TotalDataSortBy.AVC_RETRANS));
        resultsResource.setTimeSeriesChartableField(chartItemInfoElementResource);
        resultsResource.setTimeSeriesFieldData(Collections.singletonList(chartItemInfoElementResource));
        return resultsResource;
    }

    /**
     * The connection-lost element stands in as the chart field for all four troubleshooting
     * series, and the axis reads as total counts.
     */
    private static AggregationResultsResource createApplicationTroubleshootingResource() {
        final AggregationResultsResource resultsResource = new AggregationResultsResource();
        resultsResource.setName("Application Troubleshooting");
        resultsResource.setyAxisLabel("Total Counts");
        final InfoElementResource chartItemInfoElementResource = InfoElementsController.generateInfoElementResource(FlexDataEntryParserUtils.getInfoElementIdForTotalDataSortBy(TotalDataSortBy.AVC_LIVEACTION_CONNECTION_LOST));
        resultsResource.setTimeSeriesChartableField(chartItemInfoElementResource);
        resultsResource.setTimeSeriesFieldData(Collections.singletonList(chartItemInfoElementResource));
        return resultsResource;
    }

    /**
     * Builds a key with a single pair, mapping the metric's info element resource id to its
     * display string, so each series within a chart is labelled by its metric name.
     */
    private static AggregationKey createAggregationKey(TotalDataSortBy totalDataSortBy) {
        ValidationUtils.checkNull(totalDataSortBy);
        final AggregationKey aggregationKey = new AggregationKey();
        final String resourceId = InfoElementsController.getResourceIdFromInfoElementId(totalDataSortBy.getInfoElementId());
        aggregationKey.addInfoElementResourceIdValuePair(resourceId, totalDataSortBy.getDisplayString());
        return aggregationKey;
    }
}
