/*
 * Runs a filtered flow-technology query over one device's raw flow records within a start–end time
 * range. Each entry is classified by technology, and only entries of requested technologies are
 * kept. Entries whose technology uses a top-N or top-active-and-bursty-N read algorithm go into
 * one kind of bounded container, and last-N entries go into another, each holding at most
 * maxValues entries. Containers are created per requested definition before the scan and read back
 * in the same definition order afterwards, one result per definition. The reported total adds the
 * entries stored in containers to the filter's skip count.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyReadAlgorithm;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeEntryMatcher;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.extractor.TunnelTlocTable;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.node.distribution.flow.RawFlowStoreSchemaManager;
import com.melritix.lanet.remote.netflow.dto.device.FilteredFlowTechnologyResult;
import com.melritix.lanet.remote.netflow.dto.device.FlowTechnologyQueryResult;
import com.melritix.lanet.server.core.nfstore.NFStoreIterable;
import com.melritix.lanet.server.core.nfstore.flex.entry.NetFlowEntryUtils;
import com.melritix.lanet.server.core.nfstore.impl.flowstore.LegacyFlowStoreUtils;
import com.melritix.lanet.server.core.nfstore.query.comparator.ByteCountComparator;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A single-use task: call() does the whole scan and builds the result, and cancel() may be called
 * from another thread to stop the scan early.
 */
public class FilteredFlexFlowTechnology1MinuteQuery implements Cancellable<FlowTechnologyQueryResult> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Checked once per entry in the scan loop. Clearing it stops the loop before the next entry,
     * and call() still returns results built from whatever was collected up to that point.
     */
    private final AtomicBoolean runProcess = new AtomicBoolean(true);

    private Cancellable currentRunningCancellable;

    private final FlowStore flowStore;
    private final ByteCountComparator comparator;
    private final int maxValues;
    private final Filter filter;
    private final InterfaceInfoMap allInterfaceInfoMap;

    private final TemplateFilter templateFilter;

    private final Set<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions;
    private final DeviceSerial deviceSerial;
    private final long startTime;
    private final long endTime;
    private final Extractor<FlexDataRecord, DerivedApplication> combinedAppExtractor;
    private final Extractor<FlexDataRecord, TunnelTlocTable> tunnelTlocTableExtractor;

    private final FlowTechnologyTypeEntryMatcher entryMatcher;

    @Override
    public void cancel() {
        // Setting the flag does not interrupt the entry being processed, so the scan stops only at
        // the next loop check.
        runProcess.set(false);
        if (currentRunningCancellable != null) {
            currentRunningCancellable.cancel();
        }
    }

    public FilteredFlexFlowTechnology1MinuteQuery(FlowStore flowStore,
                                                  int maxValues,
                                                  ByteCountComparator comparator,
                                                  DeviceSerial deviceSerial,
                                                  long startTime,
                                                  long endTime,
                                                  Filter filter,
                                                  InterfaceInfoMap allInterfaceInfoMap,
                                                  Set<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions,
                                                  TemplateFilter templateFilter,
                                                  Extractor<FlexDataRecord, DerivedApplication> combinedAppExtractor,
                                                  Extractor<FlexDataRecord, TunnelTlocTable> tunnelTlocTableExtractor) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(flowStore);
        ValidationUtils.checkNull(comparator);
        ValidationUtils.checkNull(filter);
        ValidationUtils.checkNull(allInterfaceInfoMap);

        ValidationUtils.checkNegative(maxValues);
        ValidationUtils.checkNegative(startTime);
        ValidationUtils.checkNegative(endTime);

        ValidationUtils.checkNull(combinedAppExtractor);
        ValidationUtils.checkNull(tunnelTlocTableExtractor);

        this.flowStore = flowStore;
        this.maxValues = maxValues;
        this.comparator = comparator;
        this.filter = filter;
        this.allInterfaceInfoMap = allInterfaceInfoMap;
        this.flowTechnologyTypeDefinitions = flowTechnologyTypeDefinitions;
        // The matcher is built from every definition the manager knows, not only the requested
        // ones, with UNKNOWN as its fallback. An entry can therefore match a technology that has
        // no container here; the null checks in the scan then drop it.
        this.entryMatcher = new FlowTechnologyTypeEntryMatcher(
                FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(),
                FlowTechnologyType.UNKNOWN.getDefinition()
        );
        this.templateFilter = templateFilter;
        this.deviceSerial = deviceSerial;
        this.startTime = startTime;
        this.endTime = endTime;

        this.combinedAppExtractor = combinedAppExtractor;
        this.tunnelTlocTableExtractor = tunnelTlocTableExtractor;
    }

    @Override
    public FlowTechnologyQueryResult call() throws Exception {
        // The query path comes from the device serial, so only that device's records are read.
        QueryPath queryPath = RawFlowStoreSchemaManager.resolveQueryPathForDevices(deviceSerial);

        // Both maps are keyed by technology type, so two requested definitions with the same type
        // would share one slot and the later one would replace the earlier container.
        Map<FlowTechnologyType, TopActiveBurstyNContainer> topNContainerMap = new HashMap<>();
        Map<FlowTechnologyType, LastNContainer> lastNContainerMap = new HashMap<>();

        // Counts every entry the filtered iterator returns, including ones later dropped by the
        // type checks; it is only logged.
        long count = 0;

        NFStoreIterable<NetFlowEntry> recordResourceIterator = LegacyFlowStoreUtils.recordResourceIteratorToEntryIterable(
                flowStore.queryFlowRecords(new FlowStoreQueryParams().setQueryPath(queryPath)
                        .setTemplateFilter(this.templateFilter)
                        .setTimeRange(this.startTime, this.endTime))
        );

        // Assigned inside the try so it is read from the iterator before the underlying resource
        // is closed in the finally block.
        long skipCount;
        try {
            FilteredNetFlowEntrySelection filtered = new FilteredNetFlowEntrySelection(
                    recordResourceIterator,
                    this.filter,
                    this.allInterfaceInfoMap
            );

            FilteredNetFlowEntryIterator entryIterator = filtered.iterator();
            // Definitions whose read algorithm is neither top-N, top-active-bursty-N nor last-N
            // get no container here, and later produce a result with an empty entry list.
            for (FlowTechnologyTypeDefinition flowTechType : flowTechnologyTypeDefinitions) {
                if (FlowTechnologyReadAlgorithm.TOP_N.equals(flowTechType.getReadAlgorithm()) ||
                        FlowTechnologyReadAlgorithm.TOP_ACTIVE_AND_BURSTY_N.equals(flowTechType.getReadAlgorithm())) {
                    topNContainerMap.put(
                            flowTechType.getTechnologyType(),
                            new TopActiveBurstyNContainer(
                                    flowTechType,
                                    this.comparator,
                                    this.maxValues
                            )
                    );
                } else if (FlowTechnologyReadAlgorithm.LAST_N.equals(flowTechType.getReadAlgorithm())) {
                    lastNContainerMap.put(
                            flowTechType.getTechnologyType(),
                            new LastNContainer(this.maxValues)
                    );
                }
            }

            Iterator<NetFlowEntry> iterator = entryIterator;
            // The iterator supplies entries that already passed the filter. Each one is
            // classified, then offered to at most one container, chosen by the read algorithm of
            // its matched definition.
            while (iterator.hasNext() && runProcess.get()) {
                count++;

                NetFlowEntry netFlowEntry = iterator.next();
                FlowTechnologyTypeDefinition flowTechnologyTypeDefinition = entryMatcher.getType(netFlowEntry);

                // When only UNKNOWN is requested, entries of known technologies are skipped
                if (null == flowTechnologyTypeDefinition ||
                        (1 == flowTechnologyTypeDefinitions.size()
                                && flowTechnologyTypeDefinitions.contains(FlowTechnologyType.UNKNOWN.getDefinition())
                                && flowTechnologyTypeDefinition.getTechnologyType() != FlowTechnologyType.UNKNOWN)) {
                    continue;
                }

                // Derived application and tunnel TLOC data are injected before the entry reaches a
                // container, so stored entries carry them. Entries of other implementations are
                // stored without this data.
                if (netFlowEntry instanceof FlexFlowEntryFlowRecordImpl) {
                    NetFlowEntryUtils.injectDerivedApplication(((FlexFlowEntryFlowRecordImpl) netFlowEntry), this.combinedAppExtractor);
                    NetFlowEntryUtils.injectTunnelTlocTable(((FlexFlowEntryFlowRecordImpl) netFlowEntry), this.tunnelTlocTableExtractor);
                }

                boolean isLastN = FlowTechnologyReadAlgorithm.LAST_N.equals(flowTechnologyTypeDefinition.getReadAlgorithm());
                boolean isTopN = FlowTechnologyReadAlgorithm.TOP_N.equals(flowTechnologyTypeDefinition.getReadAlgorithm());
                boolean isTopActiveBurstyN = FlowTechnologyReadAlgorithm.TOP_ACTIVE_AND_BURSTY_N.equals(flowTechnologyTypeDefinition.getReadAlgorithm());

                // Top-N and top-active-bursty-N entries share the same container type and the same
                // putActive call. The container is built with the definition itself, so any
                // difference between the two algorithms comes from there.
                if (isTopN || isTopActiveBurstyN) {
                    TopActiveBurstyNContainer topNContainer = topNContainerMap.get(flowTechnologyTypeDefinition.getTechnologyType());
                    // Missing when the matched technology was not requested; the entry is then
                    // silently dropped.
                    if (null != topNContainer) {
                        topNContainer.putActive(netFlowEntry);
                    }
                }

                LastNContainer lastNContainer;
                // The lookup runs only for last-N entries, and a missing container, meaning the
                // technology was not requested, drops the entry.
                if (isLastN && (lastNContainer = lastNContainerMap.get(flowTechnologyTypeDefinition.getTechnologyType())) != null) {
                    lastNContainer.put(netFlowEntry);
                }

            }

            skipCount = entryIterator.getSkipCount();

        } finally {
            // Closed on every path, including when the scan throws or is cancelled, so the flow
            // store resource is released before the results are assembled.
            recordResourceIterator.close();
        }

        List<FilteredFlowTechnologyResult> results = new ArrayList<>();
        long putCounts = 0;

        // Walks the requested definitions again in the same order as the first loop, so each
        // definition that got a container finds it here.
        for (FlowTechnologyTypeDefinition flowTechType : flowTechnologyTypeDefinitions) {
            List<NetFlowEntry> entries = new ArrayList<>();

            if (FlowTechnologyReadAlgorithm.TOP_N.equals(flowTechType.getReadAlgorithm()) ||
                    FlowTechnologyReadAlgorithm.TOP_ACTIVE_AND_BURSTY_N.equals(flowTechType.getReadAlgorithm())) {
                TopActiveBurstyNContainer topNContainer = topNContainerMap.get(flowTechType.getTechnologyType());
                entries.addAll(topNContainer.getEntries());
                // Each container's put count is summed across all technologies into one figure for
                // the whole query.
                putCounts += topNContainer.getPutCounts();
            } else if (FlowTechnologyReadAlgorithm.LAST_N.equals(flowTechType.getReadAlgorithm())) {
                LastNContainer lastNContainer = lastNContainerMap.get(flowTechType.getTechnologyType());
                entries.addAll(lastNContainer.getEntries());
                putCounts += lastNContainer.getPutCounts();
            }

            FilteredFlowTechnologyResult result = new FilteredFlowTechnologyResult(
                    flowTechType.getTechnologyType(),
                    entries
            );

            results.add(result);
        }

        // For example, 3 entries stored in containers plus 2 skipped by the filter give 5. Entries
        // dropped by the type checks are not included.
        long totalUnfiltered = putCounts + skipCount;

        LOGGER.debug("count: {}", count);
        LOGGER.debug("putCounts: {}", putCounts);
        LOGGER.debug("entryIterator.getSkipCount(): {}", skipCount);
        // The third constructor argument is passed as null.
        return new FlowTechnologyQueryResult(
                results,
                totalUnfiltered,
                null
        );
    }
}
