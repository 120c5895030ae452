/*
 * Event carrying the outcome of a top N aggregation: per-dataset entry lists, dataset names,
 * metadata, the device serials that were queried, options manager, job execution time, an optional
 * user message, the flow store name and pivot reports. Unlike NFTimeSeriesEvent, the result maps
 * are stored as given, so later changes by the caller show through the getters. The source, device
 * list, entries, names and pivot reports are null-checked. The other values may be null, except
 * metadata, which falls back to a default.
 */
package com.melritix.lanet.client.core.netflow.event;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.util.pubsub.BasicPublishedEvent;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreName;
import com.melritix.lanet.server.core.tech.netflow.task.UserWarningMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Top N Flex Aggregation
 */
public class NFTopAggregationEvent implements ModelEvent {
    private final BasicPublishedEvent event;
    /**
     * Filled once in the constructor from the caller's list, so the event owns this copy;
     * getDeviceSerialsQueried still returns the list itself rather than a copy.
     */
    private final List<DeviceSerial> deviceSerialsQueried = new ArrayList<>();
    private final Map<Integer, List<FlexDataEntry>> topNFlexDataEntries;
    private final Map<Integer, String> datasetNamesMap;
    private final FlexMetadata metadata;

    private final FlexFlowOptionsManager flexFlowOptionsManager;

    private final long jobExecutionTime;

    private final UserWarningMessage userMessage;
    private final FlowStoreName flowStoreName;

    // the pivot reports created from the event
    private final List<ReportDefinition> pivotReports;

    public NFTopAggregationEvent(Object source, List<DeviceSerial> deviceSerialsQueried, Map<Integer, List<FlexDataEntry>> topNFlexDataEntries,
                                 Map<Integer, String> datasetNamesMap, FlexMetadata metadata, FlexFlowOptionsManager flexFlowOptionsManager,
                                 long jobExecutionTime, UserWarningMessage userMessage, FlowStoreName flowStoreName, List<ReportDefinition> pivotReports) {
        checkNull(source);
        checkNull(deviceSerialsQueried);
        checkNull(topNFlexDataEntries);
        checkNull(datasetNamesMap);
        checkNull(pivotReports);

        this.event = new BasicPublishedEvent(source);

        // the devices associated with this report
        this.deviceSerialsQueried.addAll(deviceSerialsQueried);

        // the results
        this.topNFlexDataEntries = topNFlexDataEntries;
        this.datasetNamesMap = datasetNamesMap;

        this.flexFlowOptionsManager = flexFlowOptionsManager;
        // A null metadata is replaced with a new FlexMetadata, so getMetadata never returns null.
        this.metadata = (metadata != null) ? metadata : new FlexMetadata();
        this.jobExecutionTime = jobExecutionTime;
        this.userMessage = userMessage;
        this.flowStoreName = flowStoreName;

        this.pivotReports = pivotReports;
    }

    public List<ReportDefinition> getPivotReports() {
        // A new list on each call, so editing the returned list leaves the stored reports as they
        // were.
        return new ArrayList<>(pivotReports);
    }

    public FlowStoreName getFlowStoreName() {
        return flowStoreName;
    }

    public Map<Integer, List<FlexDataEntry>> getTopNFlexDataEntries() {
        return topNFlexDataEntries;
    }

    public Map<Integer, String> getDatasetNameMap() {
        return datasetNamesMap;
    }

    @Override
    public Object getSource() {
        return event.getSource();
    }

    public FlexFlowOptionsManager getFlexFlowOptionsManager() {
        return flexFlowOptionsManager;
    }

    public long getJobExecutionTime() {
        return jobExecutionTime;
    }

    public UserWarningMessage getUserMessage() {
        return userMessage;
    }

    public FlexMetadata getMetadata() {
        return metadata;
    }

    public List<DeviceSerial> getDeviceSerialsQueried() {
        // Returns the internal list, so any change made through it alters the event's own device
        // list.
        return deviceSerialsQueried;
    }
}
