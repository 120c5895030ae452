/*
 * Carries the outcome of a query back to its caller, either as data or as a single error, and is
 * Serializable so it can be sent as a whole. The two static factories are the only way to build
 * it. newInstance copies the top-N entry lists, the per-key aggregations and the Long-keyed totals
 * into unmodifiable LinkedHashMaps. newErrorInstance leaves those maps null and records the
 * failure instead. isError and getErrorList forward to an NFErrorResult chosen by whichever
 * constructor ran, so callers test isError before reading the data getters.
 */
package com.melritix.lanet.remote.netflow.dto.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDatasets;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.dto.NFErrorResult;
import com.melritix.lanet.commons.remote.netflow.dto.NFErrorResultImpl;
import com.melritix.lanet.server.core.tech.netflow.task.UserWarningMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements both CommandResult and NFErrorResult, but keeps no error fields of its own; the error
 * side is forwarded to the held errorResult.
 */
public class NFTimeSeriesGrabResult implements CommandResult, NFErrorResult, Serializable {

    private final Map<Integer, List<FlexDataEntry>> newTopNTotalData;
    private final FlexMetadata newMetadata;
    private final Map<Integer, FlexAggregatorDatasets> newDataSets;
    /**
     * For each Integer key, a map from Long key to entry; both levels are copied at construction.
     */
    private final Map<Integer, Map<Long, FlexDataEntry>> newTotalDataSets;
    private final Map<Integer, String> datasetNamesMap;
    private final FlexFlowOptionsManager flexFlowOptionsManager;
    /**
     * Set by the constructor that ran: newNoErrorInstance for data, newErrorInstance with the list
     * for failures. isError and getErrorList only forward to it.
     */
    private final NFErrorResult errorResult;
    private final long jobExecutionTime;
    private final List<ReportDefinition> pivotReports;
    private final UserWarningMessage userWarningMessage;
    private final long binInterval;

    private NFTimeSeriesGrabResult(Map<Integer, List<FlexDataEntry>> newTopNTotalData,
                                   FlexMetadata newMetadata,
                                   Map<Integer, FlexAggregatorDatasets> newDataSets,
                                   Map<Integer, Map<Long, FlexDataEntry>> newTotalDataSets,
                                   Map<Integer, String> datasetNamesMap,
                                   FlexFlowOptionsManager flexFlowOptionsManager,
                                   long jobExecutionTime, long binInterval, UserWarningMessage userWarningMessage, List<ReportDefinition> pivotReports) {
        // Only these five arguments go through ValidationUtils.checkNull; newMetadata,
        // flexFlowOptionsManager and userWarningMessage may be null and are substituted or stored
        // as given below.
        ValidationUtils.checkNull(newTopNTotalData);
        ValidationUtils.checkNull(newDataSets);
        ValidationUtils.checkNull(datasetNamesMap);
        ValidationUtils.checkNull(newTotalDataSets);
        ValidationUtils.checkNull(pivotReports);

        // Stored as passed, without a copy; getPivotReports copies on every read instead.
        this.pivotReports = pivotReports;

        // Copies each list into its own unmodifiable ArrayList, so later changes to the caller's
        // map or lists do not reach this result, though the FlexDataEntry objects are shared. The
        // LinkedHashMap keeps the caller's iteration order, e.g. keys 3 then 1 still iterate 3, 1.
        Map<Integer, List<FlexDataEntry>> newTopNTotalDataCopy = new LinkedHashMap<>(newTopNTotalData.size());

        for (Map.Entry<Integer, List<FlexDataEntry>> entry : newTopNTotalData.entrySet()) {
            Integer integer = entry.getKey();
            List<FlexDataEntry> netFlowEntryList = entry.getValue();
            newTopNTotalDataCopy.put(integer, Collections.unmodifiableList(new ArrayList<>(netFlowEntryList)));
        }

        this.newTopNTotalData = Collections.unmodifiableMap(newTopNTotalDataCopy);
        // A null metadata becomes an empty FlexMetadata, so getMetadata does not return null from
        // either constructor.
        this.newMetadata = newMetadata != null ? newMetadata : new FlexMetadata();

        // One-level copy: the key set is fixed here, but the FlexAggregatorDatasets values are the
        // caller's own objects.
        this.newDataSets = Collections.unmodifiableMap(new LinkedHashMap<>(newDataSets));

        // Two-level copy like the top-N lists: each inner map is copied and wrapped, so {1:{100:a,
        // 200:b}} keeps both inner keys in order and rejects put at either level.
        Map<Integer, Map<Long, FlexDataEntry>> newTotalDataSetsCopy = new LinkedHashMap<>();

        for (Map.Entry<Integer, Map<Long, FlexDataEntry>> entry : newTotalDataSets.entrySet()) {
            Integer integer = entry.getKey();
            Map<Long, FlexDataEntry> netFlowEntryMap = entry.getValue();
            newTotalDataSetsCopy.put(integer, Collections.unmodifiableMap(new LinkedHashMap<>(netFlowEntryMap)));
        }

        this.newTotalDataSets = Collections.unmodifiableMap(newTotalDataSetsCopy);

        // Wrapped but not copied, so this is a read-only view over the caller's map and shows any
        // later changes the caller makes to it.
        this.datasetNamesMap = Collections.unmodifiableMap(datasetNamesMap);

        this.flexFlowOptionsManager = flexFlowOptionsManager;
        this.errorResult = NFErrorResultImpl.newNoErrorInstance();
        this.jobExecutionTime = jobExecutionTime;

        this.binInterval = binInterval;

        this.userWarningMessage = userWarningMessage;
    }

    /**
     * Error-only state: the four data maps and flexFlowOptionsManager are null, both numbers are 0
     * and pivotReports is an empty list, so the data getters return null on this path.
     */
    private NFTimeSeriesGrabResult(List<Throwable> errorList) {
        ValidationUtils.checkNull(errorList);
        this.newTopNTotalData = null;
        this.newMetadata = new FlexMetadata();
        this.newDataSets = null;
        this.newTotalDataSets = null;
        this.datasetNamesMap = null;
        this.errorResult = NFErrorResultImpl.newErrorInstance(errorList);
        this.flexFlowOptionsManager = null;
        this.jobExecutionTime = 0;
        this.binInterval = 0;
        this.pivotReports = new ArrayList<>();
        this.userWarningMessage = null;
    }

    public static NFTimeSeriesGrabResult newInstance(Map<Integer, List<FlexDataEntry>> newTopNTotalData,
                                                     FlexMetadata newMetadata,
                                                     Map<Integer, FlexAggregatorDatasets> newDataSets,
                                                     Map<Integer, Map<Long, FlexDataEntry>> newTotalDataSets,
                                                     Map<Integer, String> datasetNamesMap,
                                                     FlexFlowOptionsManager flexFlowOptionsManager,
                                                     long jobExecutionTime, long binInterval, UserWarningMessage userWarningMessage, List<ReportDefinition> pivotReports) {
        return new NFTimeSeriesGrabResult(newTopNTotalData, newMetadata, newDataSets, newTotalDataSets, datasetNamesMap, flexFlowOptionsManager, jobExecutionTime, binInterval, userWarningMessage, pivotReports);
    }

    /**
     * Wraps the one Throwable in a new one-element list for the error constructor.
     */
    public static NFTimeSeriesGrabResult newErrorInstance(Throwable error) {
        ValidationUtils.checkNull(error);

        List<Throwable> errorList = new ArrayList<>();

        errorList.add(error);

        return new NFTimeSeriesGrabResult(errorList);
    }

    @Override
    public boolean isError() {
        return errorResult.isError();
    }

    @Override
    public List<Throwable> getErrorList() {
        return errorResult.getErrorList();
    }

    public List<ReportDefinition> getPivotReports() {
        // A fresh ArrayList on each call, so callers can edit the result without touching this
        // object.
        return new ArrayList<>(pivotReports);
    }

    public Map<Integer, List<FlexDataEntry>> getTopNTotalData() {
        return newTopNTotalData;
    }

    public FlexMetadata getMetadata() {
        return newMetadata;
    }

    public Map<Integer, FlexAggregatorDatasets> getDataSets() {
        return newDataSets;
    }

    public Map<Integer, Map<Long, FlexDataEntry>> getTotalDataSets() {
        return newTotalDataSets;
    }

    public Map<Integer, String> getDatasetNameMap() {
        return datasetNamesMap;
    }

    public FlexFlowOptionsManager getFlexFlowOptionsManager() {
        return flexFlowOptionsManager;
    }

    /**
     * 0 on error instances.
     */
    public long getJobExecutionTime() {
        return jobExecutionTime;
    }

    public long getBinInterval() {
        return binInterval;
    }

    /**
     * Null when the caller passed none, and on every error instance.
     */
    public UserWarningMessage getUserMessage() {
        return userWarningMessage;
    }
}
