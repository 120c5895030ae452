/*
 * Runs one filtered "first N" flow query for a single device through the server's node
 * distribution service and packages the flows, their metadata and the totals as an
 * NFTopAnalysisTaskReturn. The constructor checks and stores the time range, markers, device and
 * filter arrays, and builds the color-mapping aggregate map from the first original task filter.
 * call() merges the paging filters with one of the two task filter sets into a Filter, sends a
 * NodeFlowFilteredFirstNRequest capped at maxFlows, and picks one NetFlowQueryResult from the node
 * replies. cancel() may run on another thread and cancels the node request in flight, if there is
 * one.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.util.NFAggregationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.report.NFTopAnalysisDisplayType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.AggregateFilterData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedColorMappingDefinitionAlternateLabelWrapper;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAnalysisTaskReturn;
import com.melritix.lanet.server.core.nfstore.query.NetFlowQueryResult;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata.FlexMetadataProcessorImpl;
import com.melritix.lanet.server.core.nfstore.query.filter.FastExporterIdInterfaceFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.node.services.NFServerServices;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowFilteredFirstNRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFTopAnalysisPagingTask implements Cancellable<NFTopAnalysisTaskReturn> {
    private static final Logger LOGGER = LogManager.getLogger();
    public static final int DEFAULT_MAX_FLOWS = 5_000;
    public static final int PAGE_SIZE = 5_000;

    private final NFServerServices serverServices;

    private final long endTime;
    private final NetFlowEntry endMarker;

    private final long startTime;
    private final NetFlowEntry startMarker;

    private final DeviceSerial deviceSerial;
    private final ImmutableList<DeviceSerial> deviceSerials;
    private final String deviceInfoSystemName;
    private final InterfaceInfoMap interfaceInfoMap;

    private final ResolvedNFDisplayFilter[] taskFiltersForFastInterfaceFilter;
    private final FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter;
    private final ResolvedNFDisplayFilter[] taskFiltersOriginal;
    private final ResolvedNFDisplayFilter[] pagingFilters;

    private final FlowTechnologyTypeDefinition flowTechnologyTypeDefinition;

    private final NFTopAnalysisDisplayType nfTopAnalysisDisplayType;
    private final int maxFlows;

    /**
     * Filled once by call(). getEntries() hands out copies, so callers never see this list change.
     */
    private final List<NetFlowEntry> entries = new LinkedList<>();
    /**
     * Starts empty so that a cancelled or failed run still returns metadata. It is replaced by the
     * processed metadata after a query.
     */
    private FlexMetadata metadata = new FlexMetadata();
    private final Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> aggregateData;

    /**
     * These stay 0 and false unless a NetFlowQueryResult comes back from the nodes.
     */
    private long totalFilteredDataEntries = 0;
    private boolean hasMoreResults = false;

    private final AtomicBoolean isCancelled = new AtomicBoolean(false);
    
    /**
     * Volatile because processFirstN() writes these fields on the calling thread while cancel()
     * reads them from another thread. Both are non-null only while a node request is being built
     * or processed.
     */
    private volatile UUID requestId;
    private volatile NodeRequest nodeRequest;

    public NFTopAnalysisPagingTask(
        long startTime,
        NetFlowEntry startMarker,
        long endTime, NetFlowEntry endMarker,
        DeviceSerial deviceSerial, String deviceInfoSystemName,
        FlowTechnologyTypeDefinition flowTechnologyTypeDefinition,
        InterfaceInfoMap interfaceInfoMap,
        NFServerServices serverServices,
        NFTopAnalysisDisplayType nfTopAnalysisDisplayType,
        ResolvedNFDisplayFilter[] pagingFilters,
        ResolvedNFDisplayFilter[] taskFiltersForFastInterfaceFilter,
        FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter,
        ResolvedNFDisplayFilter[] taskFiltersOriginal,
        int maxFlows
    ) {
        // startTime and endTime must not be negative, and the device, system name, paging filters
        // and interface map must not be null. The markers and both task filter arrays are not
        // checked here.
        ValidationUtils.checkNegative(startTime);
        ValidationUtils.checkNegative(endTime);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(deviceInfoSystemName);
        ValidationUtils.checkNull(pagingFilters);
        ValidationUtils.checkNull(interfaceInfoMap);

        this.startTime = startTime;
        this.startMarker = startMarker;
        this.endTime = endTime;
        this.endMarker = endMarker;
        this.deviceSerial = deviceSerial;
        this.deviceSerials = CollectionUtils.toImmutableList(deviceSerial);
        this.deviceInfoSystemName = deviceInfoSystemName;
        this.flowTechnologyTypeDefinition = flowTechnologyTypeDefinition;

        this.nfTopAnalysisDisplayType = nfTopAnalysisDisplayType;

        this.pagingFilters = pagingFilters;
        this.taskFiltersForFastInterfaceFilter = taskFiltersForFastInterfaceFilter;
        this.fastExporterIdInterfaceFilter = fastExporterIdInterfaceFilter;
        this.taskFiltersOriginal = taskFiltersOriginal;

        // Reads element 0, so taskFiltersOriginal must be non-null and hold at least one filter.
        // The aggregate map comes from that filter's color mapping.
        this.aggregateData = NFAggregationUtils.getBaseColorMappingAggregateDataMapForFilterColorMapping(taskFiltersOriginal[0]);

        this.interfaceInfoMap = interfaceInfoMap;

        this.serverServices = serverServices;

        this.maxFlows = maxFlows;
    }

    @Override
    public NFTopAnalysisTaskReturn call() {
        // A cancel before this point skips the query. Exceptions from the query are logged and
        // swallowed. In both cases getTaskReturn() still builds a return from whatever state is
        // set.
        if (!isCancelled.get()) {
            try {
                List<NetFlowEntry> entries = retrieveNetFlowEntries();

                this.entries.addAll(entries);
                metadata = processMetadata(this.entries);
            } catch (Exception e) {
                LOGGER.error("", e);
            }
        }

        return getTaskReturn();
    }

    @Override
    public void cancel() {
        isCancelled.set(true);
        // Copies both volatile fields to locals so they cannot turn null between the check and the
        // cancelRequest call while processFirstN() clears them.
        UUID currentRequestId = requestId;
        NodeRequest currentNodeRequest = nodeRequest;
        if (currentRequestId != null && currentNodeRequest != null) {
            LOGGER.debug("cancelling current running task");
            serverServices.getServerNodeDistributionService().cancelRequest(currentRequestId, currentNodeRequest);
        }
    }

    private List<NetFlowEntry> retrieveNetFlowEntries() throws Exception {
        // Chooses the filter array for the query. With paging filters and no fast-interface task
        // filters, only the paging filters are used. With fast-interface task filters, the paging
        // filters plus those are used. With neither, the list becomes null and the branch below
        // uses the paging filters plus the original task filters. For example, 0 paging filters,
        // null fast filters and 2 original filters give an array of the 2 original filters.
        List<ResolvedNFDisplayFilter> pagingAndTaskFiltersForFastInterfaceFilter = new ArrayList<>(Arrays.asList(pagingFilters));
        if (pagingFilters.length == 0 && taskFiltersForFastInterfaceFilter == null) {
            pagingAndTaskFiltersForFastInterfaceFilter = null;
        } else if (taskFiltersForFastInterfaceFilter != null) {
            pagingAndTaskFiltersForFastInterfaceFilter.addAll(Arrays.asList(taskFiltersForFastInterfaceFilter));
        }

        ResolvedNFDisplayFilter[] pagingAndTaskFiltersForFastInterfaceFilterArray = null;
        if (pagingAndTaskFiltersForFastInterfaceFilter != null) {
            pagingAndTaskFiltersForFastInterfaceFilterArray = pagingAndTaskFiltersForFastInterfaceFilter.toArray(new ResolvedNFDisplayFilter[pagingAndTaskFiltersForFastInterfaceFilter.size()]);
        }

        if (pagingAndTaskFiltersForFastInterfaceFilter == null) {
            List<ResolvedNFDisplayFilter> pagingAndTaskFiltersOriginal = new ArrayList<>(Arrays.asList(pagingFilters));
            if (taskFiltersOriginal != null) {
                pagingAndTaskFiltersOriginal.addAll(Arrays.asList(taskFiltersOriginal));
            }

            ResolvedNFDisplayFilter[] pagingAndTaskFiltersOriginalArray = pagingAndTaskFiltersOriginal.toArray(new ResolvedNFDisplayFilter[pagingAndTaskFiltersOriginal.size()]);
            pagingAndTaskFiltersForFastInterfaceFilterArray = pagingAndTaskFiltersOriginalArray;
        }

        DeviceToInterfaceInfoMap deviceToInterfaceInfoMap = new DeviceToInterfaceInfoMap.Builder(deviceSerial, interfaceInfoMap).build();
        // Combines the chosen array with the fast exporter/interface filter and a
        // device-to-interface map for this one device into a single Filter.
        final NFFlexTaskFilterSetup tasksFilterPrep = new NFFlexTaskFilterSetup(pagingAndTaskFiltersForFastInterfaceFilterArray, fastExporterIdInterfaceFilter, deviceToInterfaceInfoMap, null);
        final Filter filter = tasksFilterPrep.getFilter();

        List<NetFlowEntry> entries = new LinkedList<>();

        // An invalid filter skips the node query entirely, which leaves an empty list and the
        // totals at 0 and false.
        if (filter.isValid()) {
            NetFlowQueryResult netflowQueryResult = queryExtractedData(
                filter,
                startTime,
                endTime
            );

            if (netflowQueryResult != null) {
                entries.addAll(netflowQueryResult.getEntries());
                totalFilteredDataEntries = netflowQueryResult.getTotalFilteredDataRead();
                hasMoreResults = netflowQueryResult.hasMoreResults();
            }
        }

        return entries;
    }

    private NetFlowQueryResult queryExtractedData(
        Filter displayNetFlowfilter,
        long startTime,
        long endTime
    ) throws Exception {
        NetFlowQueryResult netFlowCollectorResult = processFirstN(
            displayNetFlowfilter,
            flowTechnologyTypeDefinition,
            interfaceInfoMap,
            startTime,
            endTime
        );

        if (netFlowCollectorResult != null) {
            // The log arguments are suppliers, so the sizes are computed only when debug logging
            // is enabled.
            LOGGER.debug("retrieved {} records", () -> netFlowCollectorResult.getEntries().size());
            LOGGER.debug("TotalUnfilteredRawDataRead: {}", () -> netFlowCollectorResult.getTotalUnfilteredRawDataRead());
        }

        return netFlowCollectorResult;
    }

    private NetFlowQueryResult processFirstN(Filter filter, final FlowTechnologyTypeDefinition flowTechnologyTypeDefinition, final InterfaceInfoMap interfaceInfoMap, long startTime, long endTime) {
        LOGGER.printf(Level.DEBUG, "query: %s, %tc, %tc", deviceInfoSystemName, startTime, endTime);

        NetFlowQueryResult collectorData = null;
        
        // Both fields are published before the cancel check. A cancel() that lands after this
        // point sees them and cancels the request. One that landed earlier is caught by the check
        // below.
        requestId = serverServices.getServerNodeDistributionService().generateRequestId();
        nodeRequest = new NodeFlowFilteredFirstNRequest(
            nfTopAnalysisDisplayType,
            maxFlows,
            deviceSerials,
            startTime,
            startMarker,
            endTime,
            endMarker,
            filter,
            flowTechnologyTypeDefinition,
            interfaceInfoMap,
            false);
        // Clears the fields so that a later cancel() finds no request to cancel.
        if (isCancelled.get()) {
            requestId = null;
            nodeRequest = null;
            return null;
        }
        // The replies are copied into a list. The fields are cleared once process() returns, so a
        // later cancel() does not target a finished request.
        List<NodeResult> nodeResults = new ArrayList<>(serverServices.getServerNodeDistributionService().process(requestId, nodeRequest));
        requestId = null;
        nodeRequest = null;
        // Keeps the last reply that is a NetFlowQueryResult with entries. For replies with 0, 3
        // and 5 entries in that order, the one with 5 is kept because it comes last.
        for (NodeResult nodeResult : nodeResults) {
            if (nodeResult instanceof NetFlowQueryResult && ((NetFlowQueryResult) nodeResult).getEntries().size() > 0) {
                collectorData = (NetFlowQueryResult) nodeResult;
            }
        }

        // When no reply has entries, the first reply is still used if it is a NetFlowQueryResult,
        // which keeps its totals and hasMoreResults flag. Otherwise null is returned and the
        // task's totals stay at their defaults.
        if (collectorData == null && nodeResults.size() >= 1 && nodeResults.get(0) instanceof NetFlowQueryResult) {
            collectorData = (NetFlowQueryResult) nodeResults.get(0);
        }

        return collectorData;
    }

    /**
     * Runs a new metadata processor over all collected entries and returns its metadata.
     */
    private static FlexMetadata processMetadata(List<NetFlowEntry> entries) {
        FlexMetadataProcessorImpl metadataProcessor = new FlexMetadataProcessorImpl();
        metadataProcessor.process(entries);
        return metadataProcessor.getMetadata();
    }

    public List<NetFlowEntry> getEntries() {
        // Returns an unmodifiable copy taken at call time, so later changes to the internal list
        // do not show through.
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }

    public Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> getAggregateData() {
        // The LinkedHashMap copy keeps the iteration order of aggregateData.
        return Collections.unmodifiableMap(new LinkedHashMap<>(aggregateData));
    }

    /**
     * Builds the return from the current fields. If it is called before call() finishes, the
     * entries, metadata and totals may still be empty or at their defaults.
     */
    public NFTopAnalysisTaskReturn getTaskReturn() {
        NFTopAnalysisTaskReturn taskReturn = new NFTopAnalysisTaskReturn(
            startTime,
            startTime,
            endTime,
            deviceSerial,
            deviceInfoSystemName,
            interfaceInfoMap,
            getEntries(),
            metadata,
            totalFilteredDataEntries,
            new ArrayList<>(aggregateData.values()),
            hasMoreResults
        );

        return taskReturn;
    }
}
