/*
 * Snapshot of a time series aggregation for listeners: per-dataset chart data, per-dataset totals
 * keyed by a Long, top N entries, dataset names, metadata, options manager, bin interval, job
 * execution time, an optional user warning and pivot reports. The constructor null-checks the
 * source, the collections and the metadata, then copies or wraps each map so that the getters
 * expose read-only maps. The options manager and the warning are not checked and may be null.
 */
package com.melritix.lanet.client.core.netflow.event;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDatasets;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.util.pubsub.BasicPublishedEvent;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.server.core.tech.netflow.task.UserWarningMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
* Time Series aggregation event
*/
public class NFTimeSeriesEvent implements ModelEvent {

    private final BasicPublishedEvent event;
    private final Map<Integer, FlexAggregatorDatasets> flexDatasets; // data sets to chart
    private final Map<Integer, Map<Long, FlexDataEntry>> flexTotalDatasets; // total data sets to chart
    private final Map<Integer, List<FlexDataEntry>> topNNetflowEntries;

    private final FlexMetadata metadata;
    private final FlexFlowOptionsManager flexFlowOptionsManager;

    private final long binInterval; // time delta per bin
    private final UserWarningMessage userWarningMessage; // warning to communicate to the user
    private final Map<Integer, String> datasetNamesMap;

    private final long jobExecutionTime;

    // the reports created from the netflow event.
    private final List<ReportDefinition> pivotReports;


    public NFTimeSeriesEvent(Object source, Map<Integer, FlexAggregatorDatasets> flexDatasets, Map<Integer, Map<Long, FlexDataEntry>> flexTotalDatasets, Map<Integer, List<FlexDataEntry>> topNNetflowEntries, Map<Integer, String> datasetNamesMap, FlexFlowOptionsManager flexFlowOptionsManager, final long jobExecutionTime, long binInterval, UserWarningMessage warning, List<ReportDefinition> pivotReports, FlexMetadata metadata) {
        checkNull(source);
        checkNull(flexDatasets);
        checkNull(flexTotalDatasets);
        checkNull(topNNetflowEntries);
        checkNull(datasetNamesMap);
        checkNull(pivotReports);
        checkNull(metadata);

        this.event = new BasicPublishedEvent(source);
        // Copied into a LinkedHashMap, which keeps the caller's iteration order, and then wrapped
        // read-only, so later edits to the caller's map do not reach this event; the
        // FlexAggregatorDatasets values themselves are shared.
        this.flexDatasets = Collections.unmodifiableMap(new LinkedHashMap<>(flexDatasets));

        // Copies two levels deep: each inner Long-keyed map is copied and wrapped on its own. For
        // example, an input of {1 -> {100L -> a, 200L -> b}} becomes a read-only outer map whose
        // entry 1 is a read-only copy holding a then b, and neither level can be changed through
        // the getter.
        Map<Integer, Map<Long, FlexDataEntry>> flexTotalDatasetsCopy = new LinkedHashMap<>(flexTotalDatasets.size());
        for (final Map.Entry<Integer, Map<Long, FlexDataEntry>> entry : flexTotalDatasets.entrySet()) {
            final Integer integer = entry.getKey();
            final Map<Long, FlexDataEntry> map = entry.getValue();
            flexTotalDatasetsCopy.put(integer, Collections.unmodifiableMap(new LinkedHashMap<>(map)));
        }

        this.flexTotalDatasets = Collections.unmodifiableMap(flexTotalDatasetsCopy);
        // Only the outer map is copied here; the lists inside are still the caller's, so a change
        // to one of those lists shows in this event.
        this.topNNetflowEntries = Collections.unmodifiableMap(new LinkedHashMap<>(topNNetflowEntries));
        // Wrapped without copying, so this read-only view still reflects any later changes the
        // caller makes to its own map.
        this.datasetNamesMap = Collections.unmodifiableMap(datasetNamesMap);

        this.metadata = metadata;
        this.flexFlowOptionsManager = flexFlowOptionsManager;
        this.jobExecutionTime = jobExecutionTime;
        this.binInterval = binInterval;
        // Stored as given; getPivotReports returns copies instead of this list.
        this.pivotReports = pivotReports;
        this.userWarningMessage = warning;
    }

    public Map<Integer, String> getDatasetNameMap() {
        return datasetNamesMap;
    }

    public Map<Integer, FlexAggregatorDatasets> getFlexDatasets() {
        return flexDatasets;
    }

    public Map<Integer, Map<Long, FlexDataEntry>> getFlexTotalDatasets() {
        return flexTotalDatasets;
    }

    public Map<Integer, List<FlexDataEntry>> getTopNNetflowEntries() {
        return topNNetflowEntries;
    }

    public FlexMetadata getMetadata() {
        return metadata;
    }

    public FlexFlowOptionsManager getFlexFlowOptionsManager() {
        return flexFlowOptionsManager;
    }

    /**
     * @return a copy of the pivot reports
     */
    public List<ReportDefinition> getPivotReports() {
        // A new ArrayList is built on each call, so callers may edit the returned list without
        // touching the event, although the ReportDefinition elements are shared.
        return new ArrayList<>(pivotReports);
    }

    @Override
    public Object getSource() {
        return event.getSource();
    }

    public long getJobExecutionTime() {
        return jobExecutionTime;
    }

    /**
     * @return the bin interval
     */
    public long getBinInterval() {
        return binInterval;
    }

    public UserWarningMessage getUserMessage() {
        return userWarningMessage;
    }

}
