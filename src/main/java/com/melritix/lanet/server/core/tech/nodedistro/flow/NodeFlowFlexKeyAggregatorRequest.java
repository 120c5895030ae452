/*
 * Carries the parameters of one flex-key aggregation query, sent to nodes as a NodeFlowRequest. It
 * holds the report definition, the key-maker and filter pairs, the device serials, the time range,
 * the sort order, the display, direction, time and projection filters, the bin duration and a
 * cancellation flag. The constructor runs checkNull on seven of its arguments and assigns every
 * field once, and all fields are final. Most getters return the stored field, but
 * getFlexAggregationDefinition and isAndProcessing read through to the report definition on each
 * call.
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
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFilterPairs;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.OtherAggregationInfo;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreName;

import java.util.List;
import java.util.UUID;

import static com.melritix.commons.collection.CollectionUtils.toImmutableList;
import static com.melritix.commons.util.ValidationUtils.checkNull;

public class NodeFlowFlexKeyAggregatorRequest implements NodeFlowRequest {
    private final UUID contextId;
    /**
     * Typed as ImmutableList even though the constructor accepts a plain List. The constructor
     * passes the argument through toImmutableList to get this type, and getDeviceSerials hands it
     * out through the List-typed interface method.
     */
    private final ImmutableList<DeviceSerial> deviceSerials;
    private final ReportDefinition reportDefinition;
    private final FlexKeyMakerFilterPairs flexKeyMakerPairs;
    private final Filter filter;
    private final String flexSearchString;
    private final String displayFilterName;
    private final FlowStoreName flowStoreName;
    private final FlowTechnologyType flowTechnologyType;
    private final List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions;
    private final TotalDataSortBy totalDataSortBy;
    private final long startTime;
    private final long endTime;
    private final DeviceToInterfaceInfoMap deviceTointerfaceInfoMap;
    /**
     * Boxed Integer that is not passed to checkNull, so it can be null. A caller that unboxes it
     * to int without a null test gets a NullPointerException.
     */
    private final Integer maxTopReturnSize;
    private final OtherAggregationInfo otherAggregationInfo;
    private final FlowBinDuration flowBinDuration;
    private final ResolvedNFDisplayFilter originalDisplayFilter;
    private final NFDataDirectionMatchType dataDirectionMatchType;
    private final TimeFilter timeFilter;
    private final ApplicationProjectionFilter applicationProjectionFilter;
    /**
     * Set only in the constructor and final, so the flag a request was built with is the flag it
     * reports for its whole life.
     */
    private final boolean isCancelled;

    public NodeFlowFlexKeyAggregatorRequest(final UUID contextId,
                                            final ReportDefinition reportDefinition,
                                            final FlexKeyMakerFilterPairs flexKeyMakerPairs,
                                            final Filter filter,
                                            final String flexSearchString,
                                            final String displayFilterName,
                                            final List<DeviceSerial> deviceSerials,
                                            final FlowStoreName flowStoreName,
                                            final FlowTechnologyType flowTechnologyType,
                                            final List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions,
                                            final long startTime,
                                            final long endTime,
                                            final TotalDataSortBy totalDataSortBy,
                                            final DeviceToInterfaceInfoMap deviceTointerfaceInfoMap,
                                            final Integer maxTopReturnSize,
                                            final ResolvedNFDisplayFilter originalDisplayFilter,
                                            final NFDataDirectionMatchType dataDirectionMatchType,
                                            final TimeFilter timeFilter,
                                            final ApplicationProjectionFilter applicationProjectionFilter,
                                            final boolean isCancelled,
                                            final OtherAggregationInfo otherAggregationInfo,
                                            final FlowBinDuration flowBinDuration) {
        // Only seven arguments go through checkNull: contextId, reportDefinition,
        // flexKeyMakerPairs, deviceSerials, flowTechnologyTypeDefinitions, totalDataSortBy and
        // displayFilterName. The constructor stores the other arguments without a check, so their
        // getters can return null. These are the filter, search string, store name, technology
        // type, interface map, display, direction, time and projection filters, the
        // other-aggregation info and the bin duration.
        checkNull(contextId);
        checkNull(reportDefinition);
        checkNull(flexKeyMakerPairs);
        checkNull(deviceSerials);
        checkNull(flowTechnologyTypeDefinitions);
        checkNull(totalDataSortBy);
        checkNull(displayFilterName);

        this.contextId = contextId;
        this.reportDefinition = reportDefinition;
        this.flexKeyMakerPairs = flexKeyMakerPairs;
        this.filter = filter;
        this.flexSearchString = flexSearchString;
        this.displayFilterName = displayFilterName;
        // The field takes the result of toImmutableList rather than the caller's list object. Both
        // list arguments are checked above before they reach toImmutableList.
        this.deviceSerials = toImmutableList(deviceSerials);
        this.flowStoreName = flowStoreName;
        this.flowTechnologyType = flowTechnologyType;
        this.flowTechnologyTypeDefinitions = toImmutableList(flowTechnologyTypeDefinitions);
        this.startTime = startTime;
        this.endTime = endTime;
        this.deviceTointerfaceInfoMap = deviceTointerfaceInfoMap;
        this.totalDataSortBy = totalDataSortBy;
        this.maxTopReturnSize = maxTopReturnSize;
        this.originalDisplayFilter = originalDisplayFilter;
        this.dataDirectionMatchType = dataDirectionMatchType;
        this.timeFilter = timeFilter;
        this.applicationProjectionFilter = applicationProjectionFilter;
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

    public FlowStoreName getFlowStoreName() {
        return flowStoreName;
    }

    public FlowTechnologyType getFlowTechnologyType() {
        return flowTechnologyType;
    }

    public List<FlowTechnologyTypeDefinition> getFlowTechnologyTypeDefinitions() {
        return flowTechnologyTypeDefinitions;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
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

    public ReportDefinition getReportDefinition() {
        return reportDefinition;
    }

    /**
     * Not a stored field: it asks reportDefinition on every call, so it always matches what
     * getReportDefinition returns. reportDefinition is one of the arguments passed to checkNull.
     */
    public FlexAggregationAlgorithmDefinition getFlexAggregationDefinition() {
        return reportDefinition.getFlexAggregationDefinition();
    }

    public TotalDataSortBy getTotalDataSortBy() {
        return totalDataSortBy;
    }

    /**
     * Also delegates to reportDefinition on every call instead of keeping its own flag, so the two
     * can never disagree.
     */
    public boolean isAndProcessing() {
        return reportDefinition.isAndProcessing();
    }

    public FlexKeyMakerFilterPairs getFlexKeyMakerPairs() {
        return flexKeyMakerPairs;
    }

    /**
     * May return null, because the constructor never checks maxTopReturnSize.
     */
    public Integer getMaxTopReturnSize() {
        return maxTopReturnSize;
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

    public ApplicationProjectionFilter getApplicationProjectionFilter() {
        return applicationProjectionFilter;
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
