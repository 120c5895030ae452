/*
 * Carries the outcome of one system view refresh. It holds the query timestamp, per-device grab
 * results, the resolved color-mapping filter, flows keyed by id and by technology, and the legend
 * aggregate data after display filtering. Instances are made only through `newInstance`. Only the
 * grab result map is null-checked and copied, and the other maps are kept as the references passed
 * in. The error interface is answered by a no-error instance built in the constructor. The refresh
 * command publishes `getDisplayedAggregateData` as the filtered legend.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.AggregateFilterData;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.dto.NFErrorResult;
import com.melritix.lanet.commons.remote.netflow.dto.NFErrorResultImpl;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedColorMappingDefinitionAlternateLabelWrapper;
import com.melritix.lanet.remote.netflow.dto.device.NFGrabCommandResult;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class NFSystemViewRefreshResult implements CommandResult, NFErrorResult {

    private final long timestampId;
    private final Map<DeviceSerial, NFGrabCommandResult> grabCommandResults;
    private final ResolvedNFDisplayFilter colorMappingDisplayFilter;
    /**
     * Keyed by flow id. As a `LinkedHashMap`, it iterates in the order the caller inserted the
     * flows.
     */
    private final LinkedHashMap<UUID, SystemFlow> systemFlowsMap;
    private final LinkedHashMap<FlowTechnologyType, Collection<SystemFlow>> flowTechnologyMap;
    /**
     * Republished by the refresh command as the legend data after display filtering.
     */
    private final Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> displayedAggregateData;
    /**
     * Always the no-error instance created in the constructor, since no factory takes an error.
     */
    private final NFErrorResult errorResult;

    private NFSystemViewRefreshResult(long timestampId,
                                      Map<DeviceSerial, NFGrabCommandResult> grabCommandResults,
                                      ResolvedNFDisplayFilter colorMappingDisplayFilter,
                                      LinkedHashMap<UUID, SystemFlow> systemFlowsMap, LinkedHashMap<FlowTechnologyType, Collection<SystemFlow>> flowTechnologyMap,
                                      LinkedHashMap<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> displayedAggregateData) {
        ValidationUtils.checkNull(grabCommandResults);
        this.timestampId = timestampId;
        // The grab results are copied into an ordered, read-only map, so callers cannot change
        // them through the getter.
        this.grabCommandResults = Collections.unmodifiableMap(new LinkedHashMap<>(grabCommandResults));
        this.colorMappingDisplayFilter = colorMappingDisplayFilter;
        // These maps are stored without copying. Changes the caller makes after construction show
        // through the getters, and null values pass through unchecked.
        this.systemFlowsMap = systemFlowsMap;
        this.flowTechnologyMap = flowTechnologyMap;
        this.displayedAggregateData = displayedAggregateData;
        this.errorResult = NFErrorResultImpl.newNoErrorInstance();
    }

    /**
     * The only way to create an instance. It passes every argument straight to the private
     * constructor.
     */
    public static NFSystemViewRefreshResult newInstance(long timestampId, Map<DeviceSerial, NFGrabCommandResult> grabCommandResults,
                                                        ResolvedNFDisplayFilter colorMappingDisplayFilter, LinkedHashMap<UUID, SystemFlow> systemFlowsMap, LinkedHashMap<FlowTechnologyType, Collection<SystemFlow>> flowTechnologyMap,
                                                        LinkedHashMap<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> displayedAggregateData) {
        return new NFSystemViewRefreshResult(timestampId, grabCommandResults, colorMappingDisplayFilter, systemFlowsMap, flowTechnologyMap, displayedAggregateData);
    }

    public long getTimestampId() {
        return timestampId;
    }

    public Map<DeviceSerial, NFGrabCommandResult> getGrabCommandResultMap() {
        return grabCommandResults;
    }

    public ResolvedNFDisplayFilter getColorMappingDisplayFilter() {
        return colorMappingDisplayFilter;
    }

    public Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> getDisplayedAggregateData() {
        return displayedAggregateData;
    }

    /**
     * Returns the `LinkedHashMap` under the wider `Map` type, and iteration keeps insertion order.
     */
    public Map<UUID, SystemFlow> getSystemFlowsMap() {
        return systemFlowsMap;
    }

    /**
     * Unlike the other getters, this exposes the concrete `LinkedHashMap` type, which is not
     * wrapped as read-only.
     */
    public LinkedHashMap<FlowTechnologyType, Collection<SystemFlow>> getFlowTechnologyMap() {
        return flowTechnologyMap;
    }

    @Override
    public boolean isError() {
        return errorResult.isError();
    }

    @Override
    public List<Throwable> getErrorList() {
        return errorResult.getErrorList();
    }

}
