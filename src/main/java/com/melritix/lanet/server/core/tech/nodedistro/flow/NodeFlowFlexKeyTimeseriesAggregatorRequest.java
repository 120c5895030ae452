/*
 * Carries the parameters of a flex-key aggregation that is split into time intervals, sent to
 * nodes as a NodeFlowRequest. It shares most fields with the non-timeseries request. It adds a
 * single deviceSerial beside the deviceSerials list, an interval length in milliseconds and a
 * topNDatasetCount, and it has no maxTopReturnSize or application projection filter. The
 * constructor runs checkNull on seven arguments and stores every argument in a field. Each getter
 * returns its field unchanged, and nothing reads through to the report definition.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFilterPairs;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.OtherAggregationInfo;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreName;

import java.util.List;
import java.util.UUID;

import static com.melritix.commons.collection.CollectionUtils.toImmutableList;
import static com.melritix.commons.util.ValidationUtils.checkNull;

public class NodeFlowFlexKeyTimeseriesAggregatorRequest implements  NodeFlowRequest {
    private final UUID contextId;
    private final ReportDefinition reportDefinition;
    /**
     * A single serial held apart from deviceSerials. It is not passed to checkNull, so it can be
     * null even when the list is set, and no code here ties it to an entry of that list.
     */
    private final DeviceSerial deviceSerial;
    private final TotalDataSortBy totalDataSortBy;
    private final long startTime;
    private final long endTime;
    /**
     * Stored exactly as the caller gives it. The constructor does not compare it with the span
     * from startTime to endTime, so a value of 0 or one larger than that span is kept.
     */
    private final long intervalMilliseconds;
    private final ImmutableList<DeviceSerial> deviceSerials;
    private final FlowTechnologyType flowTechnologyType;
    private final List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions;
    private final Filter filter;
    private final String flexSearchString;
    private final String displayFilterName;
    private final DeviceToInterfaceInfoMap deviceTointerfaceInfoMap;
    private final FlexKeyMakerFilterPairs flexKeyMakerFilterPairs;
    private final FlowStoreName flowStoreName;
    private final OtherAggregationInfo otherAggregationInfo;
	private final FlowBinDuration flowBinDuration;
    /**
     * Plain int, so it can never be null. The constructor stores it without a range check, so 0 or
     * a negative count is kept as given.
     */
    private final int topNDatasetCount;
    private final ResolvedNFDisplayFilter originalDisplayFilter;
    private final NFDataDirectionMatchType dataDirectionMatchType;
    private final TimeFilter timeFilter;
    /**
     * Assigned only in the constructor, and no method here writes it afterwards.
     */
    private boolean isCancelled;

    public NodeFlowFlexKeyTimeseriesAggregatorRequest(UUID contextId,
            ReportDefinition reportDefinition,
            DeviceSerial deviceSerial,
            TotalDataSortBy totalDataSortBy,
            long startTime,
            long endTime,
            long intervalMilliseconds,
            List<DeviceSerial> deviceSerials,
            FlowTechnologyType flowTechnologyType,
            List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions,
            Filter filter,
            String flexSearchString,
            String displayFilterName,
            DeviceToInterfaceInfoMap deviceTointerfaceInfoMap,
            FlexKeyMakerFilterPairs flexKeyMakerFilterPairs,
            FlowStoreName flowStoreName,
            int topNDatasetCount,
            ResolvedNFDisplayFilter originalDisplayFilter,
            NFDataDirectionMatchType dataDirectionMatchType,
            TimeFilter timeFilter,
            boolean isCancelled,
            OtherAggregationInfo otherAggregationInfo,
			FlowBinDuration flowBinDuration) {
        // flexKeyMakerFilterPairs is checked here, but the constructor stores deviceSerial,
        // filter, flexSearchString, the interface map, the store name, the display, direction and
        // time filters, the other-aggregation info and the bin duration without a check.
        checkNull(contextId);
        checkNull(reportDefinition);
        checkNull(deviceSerials);
        checkNull(flowTechnologyTypeDefinitions);
        checkNull(totalDataSortBy);
        checkNull(flexKeyMakerFilterPairs);
        checkNull(displayFilterName);

        this.contextId = contextId;
        this.reportDefinition = reportDefinition;
        this.deviceSerial = deviceSerial;
        this.totalDataSortBy = totalDataSortBy;
        this.startTime = startTime;
        this.endTime = endTime;
        this.intervalMilliseconds = intervalMilliseconds;
        // deviceSerials goes through toImmutableList so it fits the ImmutableList field type.
        this.deviceSerials = toImmutableList(deviceSerials);
        this.flowTechnologyType = flowTechnologyType;
        this.flowTechnologyTypeDefinitions = flowTechnologyTypeDefinitions;
        this.filter = filter;
        this.flexSearchString = flexSearchString;
        this.displayFilterName = displayFilterName;
        this.deviceTointerfaceInfoMap = deviceTointerfaceInfoMap;
        this.flexKeyMakerFilterPairs = flexKeyMakerFilterPairs;
        this.flowStoreName = flowStoreName;
        this.topNDatasetCount = topNDatasetCount;
        this.originalDisplayFilter = originalDisplayFilter;
        this.dataDirectionMatchType = dataDirectionMatchType;
        this.timeFilter = timeFilter;
        this.otherAggregationInfo = otherAggregationInfo;
        this.isCancelled = isCancelled;
        this.flowBinDuration = flowBinDuration;
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        return deviceSerials;
    }

    public UUID getContextId() {
        return contextId;
    }

    public ReportDefinition getReportDefinition() {
        return reportDefinition;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public TotalDataSortBy getTotalDataSortBy() {
        return totalDataSortBy;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getIntervalMilliseconds() {
        return intervalMilliseconds;
    }

    public FlowTechnologyType getFlowTechnologyType() {
        return flowTechnologyType;
    }

    public List<FlowTechnologyTypeDefinition> getFlowTechnologyTypeDefinitions() {
        return flowTechnologyTypeDefinitions;
    }

    public Filter getFilter() {
        return filter;
    }

    public String getFlexSearchString() {
        return flexSearchString;
    }

    public String getDisplayFilterName() {
        return displayFilterName;
    }

    public DeviceToInterfaceInfoMap getDeviceTointerfaceInfoMap() {
        return deviceTointerfaceInfoMap;
    }

    public FlexKeyMakerFilterPairs getFlexKeyMakerFilterPairs() {
        return flexKeyMakerFilterPairs;
    }

    public FlowStoreName getFlowStoreName() {
        return flowStoreName;
    }

    public int getTopNDatasetCount() {
        return topNDatasetCount;
    }

    public ResolvedNFDisplayFilter getOriginalDisplayFilter() {
        return originalDisplayFilter;
    }

    public NFDataDirectionMatchType getDataDirectionMatchType() {
        return dataDirectionMatchType;
    }

    public TimeFilter getTimeFilter() {
        return timeFilter;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public OtherAggregationInfo getOtherAggregationInfo() {
        return otherAggregationInfo;
    }

    public FlowBinDuration getFlowBinDuration() {
        return flowBinDuration;
    }
}
