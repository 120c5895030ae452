/*
 * Holds one result of alert dashboard aggregation: the aggregated flex datasets, their total
 * entries, the flow options manager used with them, and the start and end times they cover, all
 * fixed at construction and exposed through getters.
 */
package com.melritix.lanet.commons.core.alerts.dashboard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexentry.FlexEntryAggregatorDatasets;
import com.melritix.lanet.commons.core.flexentry.FlexEntryAggregatorTotalDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlertsData implements Serializable {

    private final FlexEntryAggregatorDatasets<FlexDataEntry> datasets;

    private final List<FlexEntryAggregatorTotalDataEntry<FlexDataEntry>> totalDataEntries = new ArrayList<>();

    private final FlexFlowOptionsManager flexFlowOptionsManager;

    private final long startTime;

    private final long endTime;

    /**
     * Constructor.
     *
     * @param datasets            The datasets.
     * @param totalDataEntries    The total data entries.
     * @param flexFlowOptionsManager  The flow options manager.
     * @param startTime           The datasets start time.
     * @param endTime             The datasets end time.
     */
    public AlertsData(FlexEntryAggregatorDatasets<FlexDataEntry> datasets,
                      List<FlexEntryAggregatorTotalDataEntry<FlexDataEntry>> totalDataEntries,
                      FlexFlowOptionsManager flexFlowOptionsManager, long startTime, long endTime) {
        // The three object arguments are passed to ValidationUtils.checkNull; the two times are
        // taken as given, with no check that start precedes end.
        ValidationUtils.checkNull(datasets);
        ValidationUtils.checkNull(totalDataEntries);
        ValidationUtils.checkNull(flexFlowOptionsManager);

        this.datasets = datasets;
        // Copies the entries into this object's own list, so later changes to the caller's list do
        // not show here.
        this.totalDataEntries.addAll(totalDataEntries);
        this.flexFlowOptionsManager = flexFlowOptionsManager;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public FlexEntryAggregatorDatasets<FlexDataEntry> getDatasets() {
        return datasets;
    }

    /**
     * Returns that internal list itself rather than a copy, so changes made through it change this
     * object's entries.
     */
    public List<FlexEntryAggregatorTotalDataEntry<FlexDataEntry>> getTotalDataEntries() {
        return totalDataEntries;
    }

    public FlexFlowOptionsManager getFlexFlowOptionsManager() {
        return flexFlowOptionsManager;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
