/*
 * Carries the outcome of a top-N aggregation grab, or else a single error. On success it holds
 * per-Integer-key lists of FlexDataEntry, dataset names, metadata, a FlowStoreName, the queried
 * device serials and a cancelled flag. newInstance copies the entry lists into unmodifiable form
 * and copies the device serials into a list owned by the object. newErrorInstance leaves the data
 * fields null and records the Throwable. isError and getErrorList forward to the NFErrorResult
 * chosen in the constructor, so callers test isError before trusting the data getters.
 */
package com.melritix.lanet.remote.netflow.dto.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.dto.NFErrorResult;
import com.melritix.lanet.commons.remote.netflow.dto.NFErrorResultImpl;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreName;
import com.melritix.lanet.server.core.tech.netflow.task.UserWarningMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NFTopAggregationGrabResult implements CommandResult, NFErrorResult, Serializable {

    /**
     * Created at declaration; the error constructor never adds to it, so it is an empty list
     * rather than null in error instances.
     */
    private final List<DeviceSerial> deviceSerialsQueried = new ArrayList<>();
    private final Map<Integer, List<FlexDataEntry>> topNNetFlowEntry;
    private final Map<Integer, String> datasetNamesMap;
    private final FlexMetadata metadata;
    private final FlexFlowOptionsManager flexFlowOptionsManager;
    private final NFErrorResult errorResult;
    private final FlowStoreName flowStoreName;
    private final long jobExecutionTime;
    private final UserWarningMessage userMessage;
    private final List<ReportDefinition> pivotReports;
    /**
     * False in error instances; otherwise whatever the caller passed.
     */
    private final boolean isCancelled;

    private NFTopAggregationGrabResult(List<DeviceSerial> deviceSerialsQueried,
                                       Map<Integer, List<FlexDataEntry>> topNNetFlowEntry,
                                       Map<Integer, String> datasetNamesMap,
                                       FlexMetadata metadata,
                                       FlexFlowOptionsManager flexFlowOptionsManager,
                                       long jobExecutionTime, UserWarningMessage userMessage, FlowStoreName flowStoreName,
                                       List<ReportDefinition> pivotReports, boolean isCancelled) {
        // Only pivotReports is passed to ValidationUtils.checkNull. topNNetFlowEntry,
        // datasetNamesMap and deviceSerialsQueried are dereferenced below through size,
        // unmodifiableMap and addAll, so a null for any of them ends in a NullPointerException.
        ValidationUtils.checkNull(pivotReports);
        // Kept as passed; getPivotReports copies on each read.
        this.pivotReports = pivotReports;

        // Copies each list into an unmodifiable ArrayList inside an order-keeping LinkedHashMap.
        // For {5:[a,b,c]} the result has key 5 with its own three-element list, unaffected by
        // later edits to the caller's list.
        Map<Integer, List<FlexDataEntry>> topNNetFlowEntryCopy = new LinkedHashMap<>(topNNetFlowEntry.size());

        for (Map.Entry<Integer, List<FlexDataEntry>> entry : topNNetFlowEntry.entrySet()) {
            Integer integer = entry.getKey();
            List<FlexDataEntry> netFlowEntryList = entry.getValue();
            topNNetFlowEntryCopy.put(integer, Collections.unmodifiableList(new ArrayList<FlexDataEntry>(netFlowEntryList)));
        }

        // A read-only view of the caller's map, not a copy.
        this.datasetNamesMap = Collections.unmodifiableMap(datasetNamesMap);
        // Copies the serials into the field list, so later changes to the caller's list have no
        // effect here.
        this.deviceSerialsQueried.addAll(deviceSerialsQueried);
        this.topNNetFlowEntry = Collections.unmodifiableMap(topNNetFlowEntryCopy);
        // Stored as given and may be null, unlike NFTimeSeriesGrabResult, which substitutes an
        // empty FlexMetadata.
        this.metadata = metadata;
        this.flexFlowOptionsManager = flexFlowOptionsManager;
        this.errorResult = NFErrorResultImpl.newNoErrorInstance();
        this.jobExecutionTime = jobExecutionTime;
        this.userMessage = userMessage;
        this.flowStoreName = flowStoreName;
        this.isCancelled = isCancelled;
    }

    /**
     * Error-only state: the data maps, metadata, manager and message are null, the time is 0 and
     * pivotReports is empty. flowStoreName defaults to RAW_FLOW_STORE, so getFlowStoreName does
     * not yield null on this path.
     */
    private NFTopAggregationGrabResult(List<Throwable> errorList) {
        ValidationUtils.checkNull(errorList);
        this.flexFlowOptionsManager = null;
        this.errorResult = NFErrorResultImpl.newErrorInstance(errorList);
        this.jobExecutionTime = 0;
        this.pivotReports = new ArrayList<>();
        this.datasetNamesMap = null;
        this.topNNetFlowEntry = null;
        this.userMessage = null;
        this.metadata = null;
        this.flowStoreName = FlowStoreName.RAW_FLOW_STORE;
        this.isCancelled = false;
    }

    public static NFTopAggregationGrabResult newInstance(List<DeviceSerial> deviceSerialsQueried,
                                                         Map<Integer, List<FlexDataEntry>> topNNetFlowEntry,
                                                         Map<Integer, String> datasetNamesMap,
                                                         FlexMetadata metadata,
                                                         FlexFlowOptionsManager flexFlowOptionsManager,
                                                         long jobExecutionTime,
                                                         UserWarningMessage userMessage, FlowStoreName flowStoreName, List<ReportDefinition> pivotReports,
                                                         boolean isCancelled) {
        return new NFTopAggregationGrabResult(deviceSerialsQueried, topNNetFlowEntry, datasetNamesMap, metadata, flexFlowOptionsManager, jobExecutionTime, userMessage, flowStoreName, pivotReports, isCancelled);
    }

    /**
     * Wraps the single Throwable in a one-element list for the error constructor.
     */
    public static NFTopAggregationGrabResult newErrorInstance(Throwable error) {
        ValidationUtils.checkNull(error);

        List<Throwable> errorList = new ArrayList<>();

        errorList.add(error);

        return new NFTopAggregationGrabResult(errorList);
    }

    @Override
    public boolean isError() {
        return this.errorResult.isError();
    }

    @Override
    public List<Throwable> getErrorList() {
        return this.errorResult.getErrorList();
    }

    public List<ReportDefinition> getPivotReports() {
        // A new ArrayList on each call.
        return new ArrayList<>(pivotReports);
    }

    public Map<Integer, List<FlexDataEntry>> getTopNFlexDataEntries() {
        return this.topNNetFlowEntry;
    }

    public FlowStoreName getFlowStoreName() {
        return flowStoreName;
    }

    public Map<Integer, String> getDatasetNameMap() {
        return datasetNamesMap;
    }

    public FlexMetadata getMetadata() {
        return metadata;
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

    /**
     * Returns the field list itself rather than a copy, unlike getPivotReports.
     */
    public List<DeviceSerial> getDeviceSerialsQueried() {
        return deviceSerialsQueried;
    }

    public boolean isCancelled() {
        return isCancelled;
    }
}
