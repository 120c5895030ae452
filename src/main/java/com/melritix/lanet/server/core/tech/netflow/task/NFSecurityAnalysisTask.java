/*
 * Runs one security-analysis flow query across the node distribution service and packages the
 * outcome as an NFSecurityAnalysisTaskReturn. call() combines the paging, task and fallback
 * display filters into one query Filter, sends a first-N request to the nodes, and merges the
 * per-node results. It then deduplicates the entries, cuts them off at the earliest point where
 * any node was truncated, and derives flex metadata from them. cancel() may run on another thread
 * while call() is blocked in the node request, so the request handles are volatile and the cancel
 * flag is atomic. getTaskReturn() reads whatever state is present, so it also yields a result
 * after a failure or cancellation.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.util.NFAggregationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.report.NFTopAnalysisDisplayType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.AggregateFilterData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.tech.netflow.deduplication.FlowDeduplicator;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedColorMappingDefinitionAlternateLabelWrapper;
import com.melritix.lanet.remote.netflow.dto.report.NFSecurityAnalysisTaskReturn;
import com.melritix.lanet.server.core.nfstore.query.NetFlowQueryResult;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata.FlexMetadataProcessorImpl;
import com.melritix.lanet.server.core.nfstore.query.filter.AcceptAllFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.DisplayNetFlowMultipleFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.FastExporterIdInterfaceFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.nfstore.query.filter.MultipleFilter;
import com.melritix.lanet.server.core.node.services.NFServerServices;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowFilteredFirstNRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFSecurityAnalysisTask implements Cancellable<NFSecurityAnalysisTaskReturn> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Upper bound on flows requested in each node request; it is passed to
     * NodeFlowFilteredFirstNRequest rather than applied locally.
     */
    public static final int MAX_FLOWS = 5000;

    private final NFServerServices serverServices;
    private final long endTime;
    private final NetFlowEntry endMarker;
    private final long startTime;
    private final NetFlowEntry startMarker;

    private final DeviceSerial deviceSerial;
    private final List<DeviceSerial> deviceSerials;
    private final String deviceInfoSystemName;
    private final InterfaceInfoMap interfaceInfoMap;
    private final ResolvedNFDisplayFilter[] taskFiltersForFastInterfaceFilter;
    private final FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter;
    private final ResolvedNFDisplayFilter[] taskFiltersOriginal;
    private final ResolvedNFDisplayFilter[] pagingFilters;
    private final FlowTechnologyTypeDefinition flowTechnologyTypeDefinition;

    private final NFTopAnalysisDisplayType nfTopAnalysisDisplayType;

    /**
     * Accumulates deduplicated entries; call() appends to it instead of replacing it, so calling
     * call() twice would add a second batch.
     */
    private final List<NetFlowEntry> entries = new LinkedList<>();

    /**
     * Starts as an empty FlexMetadata so getTaskReturn() has a value when call() is cancelled or
     * fails; call() replaces it after a successful query.
     */
    private FlexMetadata metadata = new FlexMetadata();

    /**
     * Built once from the first original task filter's color mapping and never updated from node
     * results, so the aggregate data merged in mergeResults does not reach the return value.
     */
    private final Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> aggregateData;

    private long totalFilteredDataEntries = 0L;
    private boolean hasMoreResults = false;

    private final AtomicBoolean isCancelled = new AtomicBoolean(false);

    /**
     * Set only while a node request is being prepared or is in flight; it is volatile because
     * cancel() reads it from another thread.
     */
    private volatile UUID requestId;

    private volatile NodeRequest nodeRequest;

    /**
     * Null means no node reported truncated results; otherwise it is the smallest last-entry time
     * among the nodes that had more results.
     */
    private Long earliestIncompleteInsertionTimeMillis = null;


    /**
     * Preconditions: deviceSerials must be non-empty, since the first element is read directly,
     * and taskFiltersOriginal must hold at least one element, since index 0 is read here.
     */
    public NFSecurityAnalysisTask(final long offset, final NetFlowEntry markerOffset, final long limit,
                                  NetFlowEntry markerLimit, final Set<DeviceSerial> deviceSerials,
                                  final String deviceInfoSystemName,
                                  final FlowTechnologyTypeDefinition flowTechnologyTypeDefinition, final InterfaceInfoMap interfaceInfoMap,
                                  final NFServerServices serverServices, final NFTopAnalysisDisplayType nfTopAnalysisDisplayType,
                                  final ResolvedNFDisplayFilter[] pagingFilters, final ResolvedNFDisplayFilter[] taskFilters,
                                  final ResolvedNFDisplayFilter[] taskFiltersOriginal,
                                  final FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter) {

        ValidationUtils.checkNegative(offset);
        ValidationUtils.checkNegative(limit);
        ValidationUtils.checkNull(deviceSerials);
        ValidationUtils.checkNull(deviceInfoSystemName);
        ValidationUtils.checkNull(pagingFilters);
        ValidationUtils.checkNull(interfaceInfoMap);

        this.startTime = offset;
        this.startMarker = markerOffset;
        this.endTime = limit;
        this.endMarker = markerLimit;
        // For an unordered set, the serial reported in the task return is whichever one the
        // iterator yields first.
        this.deviceSerial = deviceSerials.iterator().next();
        this.deviceSerials = CollectionUtils.toImmutableList(deviceSerials);
        this.deviceInfoSystemName = deviceInfoSystemName;
        this.flowTechnologyTypeDefinition = flowTechnologyTypeDefinition;
        this.nfTopAnalysisDisplayType = nfTopAnalysisDisplayType;
        this.pagingFilters = pagingFilters;
        this.taskFiltersForFastInterfaceFilter = taskFilters;
        this.fastExporterIdInterfaceFilter = fastExporterIdInterfaceFilter;

        this.taskFiltersOriginal = taskFiltersOriginal;
        this.aggregateData = NFAggregationUtils.getBaseColorMappingAggregateDataMapForFilterColorMapping(taskFiltersOriginal[0]);
        this.interfaceInfoMap = interfaceInfoMap;
        this.serverServices = serverServices;
    }
    @Override
    public NFSecurityAnalysisTaskReturn call() {
        List<NetFlowEntry> entries;

        // A task cancelled before it starts skips the query entirely but still returns a result
        // built from the empty initial state.
        if (!isCancelled.get()) {
            try {
                entries = retrieveNetFlowEntries();

                FlowDeduplicator<NetFlowEntry> flowDeduplicator = new FlowDeduplicator<>();

                List<NetFlowEntry> deduplicatedEntries = flowDeduplicator.deduplicate(entries);

                //Filter data inserted after earliestIncompleteInsertionTimeMillis
                if (earliestIncompleteInsertionTimeMillis != null) {
                    // Example: if node A stopped with more results at last entry time 1000 and
                    // node B at 1500, the cutoff is 1000 and an entry at 1200 is dropped. Past
                    // that time at least one node's results are missing, so entries beyond it
                    // would not form a complete view.
                    deduplicatedEntries = deduplicatedEntries.stream()
                            .filter(entry -> entry.getTime() <= earliestIncompleteInsertionTimeMillis)
                            .collect(Collectors.toList());
                }

                this.entries.addAll(deduplicatedEntries);
                this.metadata = processMetadata(this.entries);
            } catch (Exception e) {
                // Any failure is only logged, so the caller still gets a return built from
                // whatever state was set before the exception.
                LOGGER.error("", e);
            }
        }

        // Returned on every path, including cancellation and exceptions.
        return getTaskReturn();
    }

    @Override
    public void cancel() {
        this.isCancelled.set(true);
        
        // The volatile fields are copied into locals because processFirstNMultipleNode may clear
        // them between the null check and the call. The flag is set before the fields are read,
        // and the worker sets the fields before it checks the flag. So either the remote request
        // is cancelled here or the worker sees the flag and never sends it.
        UUID currentRequestId = requestId;
        NodeRequest currentNodeRequest = nodeRequest;
        if(currentRequestId != null && currentNodeRequest != null) {
            LOGGER.debug("cancelling current running task");
            serverServices.getServerNodeDistributionService().cancelRequest(currentRequestId, currentNodeRequest);
        }
    }

    private List<NetFlowEntry> retrieveNetFlowEntries() throws Exception {
        ResolvedNFDisplayFilter[] combineDisplayFilters = combineDisplayFilters(pagingFilters, taskFiltersForFastInterfaceFilter, taskFiltersOriginal);
        Filter filter = generateFilter(combineDisplayFilters, fastExporterIdInterfaceFilter);

        List<NetFlowEntry> entries = new LinkedList<>();
        NetFlowQueryResult netflowQueryResult = queryExtractedData(filter, startTime, endTime);

        // A null result means nothing was found or the task was cancelled before sending. In that
        // case the counters are reset, so a previous run's values do not leak into the return.
        if (netflowQueryResult != null) {
            if (netflowQueryResult.getEntries() != null) {
                entries.addAll(netflowQueryResult.getEntries());
            }
            this.totalFilteredDataEntries = netflowQueryResult.getTotalFilteredDataRead();
            this.hasMoreResults = netflowQueryResult.hasMoreResults();
        } else {
            LOGGER.info("No security analysis result found");
            this.totalFilteredDataEntries = 0L;
            this.hasMoreResults = false;
        }
        
        return entries;
    }

    /**
     * Paging and task filters are concatenated. The original task filters are a fallback used only
     * when that list is empty. For example, no paging filters and a null taskFilters gives exactly
     * taskFiltersOriginal.
     */
    private ResolvedNFDisplayFilter[] combineDisplayFilters(final ResolvedNFDisplayFilter[] pagingFilters, final ResolvedNFDisplayFilter[] taskFilters, final ResolvedNFDisplayFilter[] taskFiltersOriginal) {
        ValidationUtils.checkNull(pagingFilters);

        List<ResolvedNFDisplayFilter> allTaskFiltersList = new ArrayList<>(Arrays.asList(pagingFilters));
        if (taskFilters != null) {
            allTaskFiltersList.addAll(Arrays.asList(taskFilters));
        }

        ResolvedNFDisplayFilter[] allTaskFiltersArray = null;
        if (allTaskFiltersList.isEmpty() && taskFiltersOriginal != null) {
            allTaskFiltersList.addAll(Arrays.asList(taskFiltersOriginal));
        }
        allTaskFiltersArray = allTaskFiltersList.toArray(new ResolvedNFDisplayFilter[allTaskFiltersList.size()]);
        return allTaskFiltersArray;
    }

    /**
     * Filters with no entries are dropped because they constrain nothing. The flag stays true when
     * taskFilters is null, empty, or holds only empty filters.
     */
    private Filter generateFilter(ResolvedNFDisplayFilter[] taskFilters, FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter) {

        ResolvedNFDisplayFilter[] nonEmptyTaskFiltersWithInterface = null;
        boolean isTaskFiltersWithInterfaceEmpty = true;

        if (taskFilters != null) {
            ArrayList<ResolvedNFDisplayFilter> nonEmptyTaskFiltersWithInterfaceList = new ArrayList<>();
            for (ResolvedNFDisplayFilter filter : taskFilters) {
                isTaskFiltersWithInterfaceEmpty &= (filter.getFilterEntries().size() == 0);
                if (filter.getFilterEntries().size() > 0) {
                    nonEmptyTaskFiltersWithInterfaceList.add(filter);
                }
            }
            nonEmptyTaskFiltersWithInterface = new ResolvedNFDisplayFilter[nonEmptyTaskFiltersWithInterfaceList.size()];
            nonEmptyTaskFiltersWithInterface = nonEmptyTaskFiltersWithInterfaceList.toArray(nonEmptyTaskFiltersWithInterface);
        }

        Filter filter = null;

        // Four outcomes: interface filter alone, interface filter combined with the display
        // filters, display filters alone, or accept-all when neither is present.
        if (fastExporterIdInterfaceFilter != null) {
            if (isTaskFiltersWithInterfaceEmpty) {
                filter = fastExporterIdInterfaceFilter;
            } else {
                filter = new MultipleFilter(fastExporterIdInterfaceFilter, new DisplayNetFlowMultipleFilter(nonEmptyTaskFiltersWithInterface));
            }
        } else {
            if (isTaskFiltersWithInterfaceEmpty) {
                filter = new AcceptAllFilter();
            } else {
                filter = new DisplayNetFlowMultipleFilter(nonEmptyTaskFiltersWithInterface);
            }
        }

        return filter;
    }

    private NetFlowQueryResult queryExtractedData(final Filter displayNetFlowfilter, final long startTime, final long endTime) throws Exception {

        NetFlowQueryResult netFlowCollectorResult = processFirstNMultipleNode(displayNetFlowfilter, flowTechnologyTypeDefinition, interfaceInfoMap, startTime, endTime);
        if (netFlowCollectorResult != null) {
            // The lambdas defer the size and count lookups so they are evaluated only when debug
            // logging is enabled.
            LOGGER.debug("retrieved {} records", () -> netFlowCollectorResult.getEntries().size());
            LOGGER.debug("TotalUnfilteredRawDataRead: {}", () -> netFlowCollectorResult.getTotalUnfilteredRawDataRead());
        }

        return netFlowCollectorResult;
    }
    
    private NetFlowQueryResult processFirstNMultipleNode(Filter filter, FlowTechnologyTypeDefinition flowTechnologyTypeDefinition, InterfaceInfoMap interfaceInfoMap, long startTime, long endTime) {
        // The %tc conversions format the long start and end values as epoch-millisecond
        // date-times.
        LOGGER.printf(Level.DEBUG, "query: %s, %tc, %tc", deviceInfoSystemName, startTime, endTime);

        NetFlowQueryResult collectorData = null;
        // The request id and request are published before the cancel check so that a concurrent
        // cancel() can target the in-flight request.
        requestId = serverServices.getServerNodeDistributionService().generateRequestId();
        
        nodeRequest = new NodeFlowFilteredFirstNRequest(nfTopAnalysisDisplayType, MAX_FLOWS, deviceSerials, startTime, startMarker, endTime, endMarker, filter, flowTechnologyTypeDefinition, interfaceInfoMap, true);
        // Cancellation after the handles were published but before sending is caught here, and the
        // request is never dispatched.
        if (isCancelled.get()) {
            requestId = null;
            nodeRequest = null;
            return null;
        }
        List<NodeResult> nodeResults = new ArrayList<NodeResult>(serverServices.getServerNodeDistributionService().process(requestId, nodeRequest));
        // Cleared after process returns so a later cancel() does not try to cancel a finished
        // request. The cutoff is reset so it reflects only this run's node results.
        requestId = null;
        nodeRequest = null;
        earliestIncompleteInsertionTimeMillis = null;
        
        for(NodeResult nodeResult : nodeResults) {
            
            if (nodeResult instanceof NetFlowQueryResult) {
                // Results with no entries are skipped entirely, so their counts and more-results
                // flags take no part in the merge.
                if (((NetFlowQueryResult) nodeResult).getEntries().size() > 0) {
                    NetFlowQueryResult currentResult = (NetFlowQueryResult) nodeResult;

                    if (currentResult.hasMoreResults() && !currentResult.getEntries().isEmpty()) {
                        // The time of the last returned entry marks where that node's truncated
                        // results stop.
                        NetFlowEntry lastNetFlowEntry = currentResult.getEntries().get(currentResult.getEntries().size() - 1);
                        long insertionTimeMillis = lastNetFlowEntry.getTime();


                        if (earliestIncompleteInsertionTimeMillis == null) {
                            earliestIncompleteInsertionTimeMillis = insertionTimeMillis;
                        } else {
                            earliestIncompleteInsertionTimeMillis = Math.min(earliestIncompleteInsertionTimeMillis, insertionTimeMillis);
                        }
                    }

                    // Results are folded pairwise: the first non-empty result is taken as is, and
                    // each later one is merged into the running total.
                    if (collectorData == null) {
                        collectorData = currentResult;
                    } else {
                        collectorData = mergeResults(collectorData, currentResult);
                    }
                }
            }
        }
        
        return collectorData;
    }

    private NetFlowQueryResult mergeResults(NetFlowQueryResult result1, NetFlowQueryResult result2) {
        List<NetFlowEntry> entries = new ArrayList<>();
        if (result1.getEntries() != null) {
            entries.addAll(result1.getEntries());
        }
        if (result2.getEntries() != null) {
            entries.addAll(result2.getEntries());
        }

        // Counts add up. The total count succeeded only if both sides did, and more results remain
        // if either side has more. For example, counts 10 and 5 with success true and false give
        // 15, not succeeded.
        long totalDataCount = result1.getTotalDataCount() + result2.getTotalDataCount();
        boolean hasTotalCountSucceeded = result1.hasTotalCountSucceeded() && result2.hasTotalCountSucceeded();
        boolean hasMoreResults = result1.hasMoreResults() || result2.hasMoreResults();

        // On duplicate keys, result2's aggregate value overwrites result1's, since its map is
        // added second.
        Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> aggregateData = new HashMap<>();
        if (result1.getAggregateData() != null) {
            aggregateData.putAll(result1.getAggregateData());
        }
        if (result2.getAggregateData() != null) {
            aggregateData.putAll(result2.getAggregateData());
        }

        return new NetFlowQueryResult(entries, totalDataCount, hasTotalCountSucceeded, hasMoreResults, aggregateData);
    }

    /**
     * A fresh processor per call keeps metadata from one run from carrying into the next.
     */
    private static FlexMetadata processMetadata(final List<NetFlowEntry> entries) {
        FlexMetadataProcessorImpl metadataProcessor = new FlexMetadataProcessorImpl();
        metadataProcessor.process(entries);
        return metadataProcessor.getMetadata();
    }

    /**
     * Returns a snapshot copy that callers cannot modify, so later appends to the internal list do
     * not show through.
     */
    public List<NetFlowEntry> getEntries() {
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }

    public Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> getAggregateData() {
        // Copying into a LinkedHashMap keeps the iteration order of the backing map in the
        // snapshot.
        return Collections.unmodifiableMap(new LinkedHashMap<>(aggregateData));
    }

    /**
     * Can be called at any time and reflects the current state. Before call() completes it carries
     * no entries, zero filtered entries, no more results, and a null cutoff.
     */
    public NFSecurityAnalysisTaskReturn getTaskReturn() {
        NFSecurityAnalysisTaskReturn taskReturn = new NFSecurityAnalysisTaskReturn(startTime,
                startTime,
                endTime,
                this.deviceSerial, 
                deviceInfoSystemName,
                interfaceInfoMap, 
                getEntries(),
                metadata, 
                this.totalFilteredDataEntries, 
                new ArrayList<>(aggregateData.values()), this.hasMoreResults, earliestIncompleteInsertionTimeMillis);

        return taskReturn;
    }
}
